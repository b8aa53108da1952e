package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.XmlGenerator;

/**
 * Sponsor activity: previews of the deluxe features, a link to download the
 * deluxe app and an export of the data to it
 * 
 *
 */
public class ActivitySponsor extends SuperActivity {

	private RelativeLayout previewLayout;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the literal result code 1000 also closes this screen.
		if(resultCode == 1000){
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			extras.getBoolean("from_settings");
		}


		setContentView(R.layout.activity_sponsor);

		// do not show buy links for kindlefire non-market store
		View llDD = findViewById(R.id.layout_download_export);
		// Shown by default and hidden only when both manufacturer and model match,
		// case-insensitively.
		llDD.setVisibility(View.VISIBLE);

		if(Build.MANUFACTURER.equalsIgnoreCase("Amazon")){
			if(Build.MODEL.equalsIgnoreCase("Kindle Fire")){

				llDD.setVisibility(View.GONE);

			}
		}
		previewLayout = (RelativeLayout)findViewById(R.id.preview_image_layout);
	}

	public void homeClick(View v){
		this.onBackPressed();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.titlebar);
		setBackgroundById(R.id.button_home);

	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		applySkin();
	}

	public void onClickChart(View v){
		Log.i("Sponsor", "clickchart");
		// need to get id from tag and load a new view....
		String resourceName = (String) v.getTag();
		loadPreviewViewWithTag(resourceName);
	}

	public void onClickCalendar(View v){
		String resourceName = (String) v.getTag();
		Log.i("Sponsor", "onClickCalendar" + resourceName);
		loadPreviewViewWithTag(resourceName);
	}

	public void onClickSkin(View v){
		String resourceName = (String) v.getTag();
		loadPreviewViewWithTag(resourceName);
		
	}
	public void onClickPregnancy(View v){
		String resourceName = (String) v.getTag();
		loadPreviewViewWithTag(resourceName);
	}

	
	public void onClickTTC(View v){
		String resourceName = (String) v.getTag();
		loadPreviewViewWithTag(resourceName);
	}
	
	public void closeClick(View v){
		previewLayout.setVisibility(View.GONE);
	}

	public void onClickDownloadDeluxe(View v){
		try {
			startActivity(new Intent(
					Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.solberix.tracker.deluxe")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse ("https://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
		}
	}

	

	public void onClickExport(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.activity_export_to_deluxe_would_you_like));
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				XmlGenerator xmlg = new XmlGenerator();
				// The full backup is built before checking whether the deluxe app is installed.
				String exportString = xmlg.getBackupString();
				new Intent("android.intent.action.MAIN");

				PackageManager manager = getPackageManager();
				// Null when the deluxe package is not installed or has no launcher activity.
				Intent launchIntent = manager.getLaunchIntentForPackage("com.solberix.tracker.deluxe");
				if (launchIntent == null) {
					// A duration of 1 is Toast.LENGTH_LONG.
					Toast.makeText(ActivitySponsor.this, getString(R.string.activity_export_to_deluxe_looks_like), 1).show();
				} else {
					launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					// The receiving app reads these two extra keys, so they must keep these exact
					// names.
					launchIntent.putExtra("deluxe_export", true);
					launchIntent.putExtra("export", exportString);
					dialog.dismiss();
					ActivitySponsor.this.startActivity(launchIntent);
					// Closing here means back from the deluxe app does not return to this screen.
					finish();
				}
			}

		});
		builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	private void loadPreviewViewWithTag(String resourceNameTag) {
		// The overlay is shown before the image is set. closeClick hides it again.
		previewLayout.setVisibility(View.VISIBLE);
		String packageName = getPackageName();
		// The tag is looked up as a drawable in this app's own package.
		int resId = getResources().getIdentifier(resourceNameTag, "drawable", packageName);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId);
		ImageView iv = (ImageView) findViewById(R.id.preview_image);
		iv.setImageBitmap(bmp);
		// Keeps the preview's aspect ratio when the view is sized to the bitmap.
		iv.setAdjustViewBounds(true);
	}

	
	public void onClickDownloadPremium(View v){
	}
}
