package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Reports the post in "selected_post" to the moderators with the reason the member writes, then
 * closes.
 */
public class ActivityReportAbuse extends SuperActivity {

	private SocialPost post;
	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_abuse);
		post = getIntent().getParcelableExtra("selected_post");
		if (post != null) {
			((TextView) findViewById(R.id.textview_report_abuse_post)).setText(post.getPostStringByPostType());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (request != null) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.add(request);
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_report_abuse_titlebar);
		setBackgroundById(R.id.button_report_abuse_back);
		setBackgroundById(R.id.button_report_abuse_send);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void sendClick(View v) {
		String reason = ((EditText) findViewById(R.id.edittext_report_abuse_reason)).getText().toString();
		try {
			request = SocialWebServiceManager.reportAbuseForPostWithID(post.getUniqueID(), reason, new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					finish();
				}

				@Override
				public void requestFailed(Object obj, String reqType) {
					new AlertDialog.Builder(ActivityReportAbuse.this)
							.setMessage(R.string.social_activity_backup_custom_dialog_there_was)
							.setPositiveButton(R.string.dialog_delete_OK, null).show();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
