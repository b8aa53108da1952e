/*
 * Shows a one-time greeting screen styled with the current skin. OK simply closes it.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Greets a member the first time she is logged in to the community.
 */
public class ActivityWelcome extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin() {
		// Reads the skin again on every resume, so a skin change made elsewhere shows here.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_welcome_titlebar);
	}

	/**
	 * Closing returns to whatever screen started this one.
	 */
	public void okClick(View v) {
		finish();
	}
}
