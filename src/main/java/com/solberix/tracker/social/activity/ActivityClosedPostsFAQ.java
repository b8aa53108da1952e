/*
 * Asks the server for the FAQ text on each resume and puts the String reply into its text view.
 * Pausing cancels the request.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Why posts get closed: the FAQ text from the server.
 */
public class ActivityClosedPostsFAQ extends SuperActivity {

	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_closed_posts_faq);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// The request is made again on every resume, so returning to the screen reloads the text.
		request = SocialWebServiceManager.getClosedPostsFAQ(new SocialWebServiceManagerCallback() {
			@Override
			public void requestComplete(Object obj, String reqType) {
				((TextView) findViewById(R.id.textview_closed_posts_faq)).setText((String) obj);
			}

			// On failure the text view keeps whatever it already showed.
			@Override
			public void requestFailed(Object obj, String reqType) {
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		request.cancel(true);
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_closed_posts_faq_titlebar);
		setBackgroundById(R.id.button_closed_posts_faq_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
