/*
 * Lists the selectable skins as tappable rows, each with a name, an icon drawable found by the
 * skin's prefix, and a check on the skin that is currently stored. Tapping a row shows a full
 * preview image. In deluxe mode the tap also stores that prefix as the app skin, moves the check
 * and calls applySkin again. The preview flag is shared by the click handler, closeClick and
 * onBackPressed, so Back hides an open preview before it leaves the activity.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.ArrayList;

public class ActivitySelectSkin extends SuperActivity {

	/**
	 * Holds a display name and a resource-name prefix; drawables are found by appending "icon" or
	 * "preview" to the prefix.
	 */
	public class Skin {

		public String name;

		public String prefix;

		public Skin(String name, String prefix) {
			this.name = name;
			this.prefix = prefix;
		}
	}

	public class clickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The Skin comes from the row's tag, which is set in inflateSkinLayout.
			final Skin item = (Skin) v.getTag();
			final View layout = findViewById(R.id.skin_preview_image_layout);
			final ImageView imageView = (ImageView) layout
					.findViewById(R.id.skin_preview_image);
			// For example, the prefix "theme_luxg_" resolves the drawable named
			// theme_luxg_preview.
			imageView.setImageResource(getResources().getIdentifier(
					item.prefix + "preview", "drawable", getPackageName()));
			imageView.setAdjustViewBounds(true);
			layout.setVisibility(View.VISIBLE);
			isPreview = true;

			// Outside deluxe mode a tap only previews, and the stored skin and the check stay
			// unchanged.
			if(ApplicationPeriodTrackerLite.isDeluxeMode()) {
				ApplicationPeriodTrackerLite.setSkin(item.prefix);
				// Hides the previous row's check before pointing lastCheck at the tapped row's
				// check, so that one check stays visible.
				lastCheck.setVisibility(View.GONE);
				lastCheck = v.findViewById(R.id.imageview_check);
				lastCheck.setVisibility(View.VISIBLE);
				applySkin();
			}
		}
	}

	private View lastCheck;

	private ArrayList<Skin> skinList;

	/**
	 * True while the preview overlay is shown; closeClick and onBackPressed read it.
	 */
	private boolean isPreview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ApplicationPeriodTrackerLite.isDeluxeMode())
			setContentView(R.layout.activity_select_skin);
		else
			setContentView(R.layout.activity_select_skin_lite);

		skinList = new ArrayList<ActivitySelectSkin.Skin>();
		// Nature Girl is listed only in deluxe mode, so the lite list has eleven skins and the
		// deluxe list has twelve.
		if(ApplicationPeriodTrackerLite.isDeluxeMode())
			skinList.add(new Skin("Nature Girl", "theme_natureg_"));

		skinList.add(new Skin("Girly Girl", "theme_girlyg_"));
		skinList.add(new Skin("Beachy Girl", "theme_beachyg_"));
		skinList.add(new Skin("Retro Girl", "theme_retrog_"));
		skinList.add(new Skin("Glam Girl", "theme_glamg_"));
		skinList.add(new Skin("Glow Girl", "theme_glowg_"));
		skinList.add(new Skin("Holiday Girl", "theme_holidayg_"));
		skinList.add(new Skin("Lux Girl", "theme_luxg_"));
		skinList.add(new Skin("Outdoorsy Girl", "theme_outdoorsyg_"));
		skinList.add(new Skin("Party Girl", "theme_partyg_"));
		skinList.add(new Skin("Stage Girl", "theme_stageg_"));
		skinList.add(new Skin("Fantasy Girl", "theme_fantasyg_"));

		isPreview = false;

		inflateSkinLayout();

		applySkin();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Adds each skin row followed by a separator, then removes the trailing separator; with twelve
	 * skins it adds 24 views and drops the last one.
	 */
	private void inflateSkinLayout() {

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.skin_list_layout);

		for (Skin item : skinList) {
			View newItemLayout = inflater.inflate(R.layout.item_skin_item,
					null);
			TextView textView = (TextView) newItemLayout
					.findViewById(R.id.textview_skin_name);
			textView.setText(item.name);

			ImageView imageView = (ImageView) newItemLayout
					.findViewById(R.id.imageview_skin_image);
			imageView.setImageResource(getResources().getIdentifier(
					item.prefix + "icon", "drawable", getPackageName()));

			newItemLayout.setTag(item);

			// Compares each prefix with the stored skin so that the active row starts checked.
			if (ApplicationPeriodTrackerLite.getSkin().equals(item.prefix)) {
				lastCheck = newItemLayout.findViewById(R.id.imageview_check);
				lastCheck.setVisibility(View.VISIBLE);
			}

			newItemLayout.setOnClickListener(new clickListener());
			layout.addView(newItemLayout);
			inflater.inflate(R.layout.separator_line_lightgray, layout);
		}

		// drop the separator after the last item
		layout.removeViewAt(layout.getChildCount() - 1);
	}

	/**
	 * Hides an open preview and otherwise does nothing; v is never read, so onBackPressed can pass
	 * null.
	 */
	public void closeClick(View v) {
		if (isPreview) {
			findViewById(R.id.skin_preview_image_layout).setVisibility(
					View.GONE);
			isPreview = false;
		}

	}

	@Override
	protected void applySkin() {
		// Refreshes the inherited skinName from the stored skin before the title bar and back
		// button backgrounds are set.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_appearance_titlebar);
		setBackgroundById(R.id.button_appearance_back);
	}

	@Override
	public void onBackPressed() {
		// When a preview is open, Back only closes it; a second Back leaves the activity.
		if (isPreview)
			closeClick(null);
		else
			super.onBackPressed();
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
