/*
 * Reuses the editor screen for an abuse report. It retitles the screen and relabels Save as Send.
 * Its send reports the post's id with the typed reason, and its sent only closes the screen,
 * returning no result.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.R;

import java.io.UnsupportedEncodingException;

/**
 * Reports the post in "selected_post" to the moderators with the reason the member writes, then
 * closes.
 */
public class ActivityReportAbuse extends ActivityEditor {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.textview_editor_title)).setText(R.string.ui_report);
		((Button) findViewById(R.id.button_editor_save)).setText(R.string.button_send);
		((EditText) findViewById(R.id.edittext_editor)).setHint(R.string.social_report_abuse_hint);
	}

	@Override
	protected PerformNetworkRequest send(String reason, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		// The starting Intent must carry a SocialPost under "selected_post".
		SocialPost post = getIntent().getParcelableExtra("selected_post");
		return SocialWebServiceManager.reportAbuseForPostWithID(post.getUniqueID(), reason, callback);
	}

	@Override
	protected void sent(Object reply) {
		finish();
	}
}
