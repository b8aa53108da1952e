/*
 * Shows the community description layout and recolours its title bar and back button for the
 * current skin.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * What the community is, from the profile's "About" row.
 */
public class ActivityAboutSocial extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_social);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only in onCreate, so a skin chosen on another screen shows
		// when the member comes back.
		applySkin();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_about_social_titlebar);
		setBackgroundById(R.id.button_about_social_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
