/*
 * Menu screen for the period and fertility settings. Three rows open ActivitySettingsNumbers,
 * which differ only in the integer "type" extra they pass: 1, 2 or 3. Two other rows open the
 * abstinence mode and pregnancy mode screens. The pregnancy row is hidden unless deluxe mode is
 * on.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class ActivityPeriodAndFertility extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_period_and_fertility);
		// The separator is hidden together with the layout so that no stray divider is left when
		// the pregnancy row is removed.
		if(! ApplicationPeriodTrackerLite.isDeluxeMode()){
			findViewById(R.id.deluxe_pregnancy_separator).setVisibility(View.GONE);
			findViewById(R.id.deluxe_pregnancy_layout).setVisibility(View.GONE);
		}
	}

	// Set Cycle Length
	public void defaultCycleClick(View v) {
		Intent intent = new Intent(this, ActivitySettingsNumbers.class);
		// The receiving screen decides what to edit from this "type" value, so it must stay in
		// step with the numbers that screen expects.
		intent.putExtra("type", 1);
		startActivity(intent);
	}

	// Set Period Length
	public void periodLengthClick(View v) {
		Intent intent = new Intent(this, ActivitySettingsNumbers.class);
		intent.putExtra("type", 2);
		startActivity(intent);
	}

	// Set Ovulation Day
	public void defaultOvulationClick(View v) {
		Intent intent = new Intent(this, ActivitySettingsNumbers.class);
		intent.putExtra("type", 3);
		startActivity(intent);

	}

	public void backClick(View v) {
		super.onBackPressed();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	public void onClickAbstinenceMode(View v) {
		Intent intent = new Intent(this, ActivityAbstinenceMode.class);
		startActivity(intent);
	}

	public void onClickPregnancyMode(View v) {
		Intent intent = new Intent(this, ActivityPregnancyMode.class);
		startActivity(intent);
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_period_and_fertility_titlebar);
		setBackgroundById(R.id.button_period_and_fertility_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplying the skin on every resume makes a skin change made on another screen show up
		// when the user returns.
		applySkin();
	}

	@Override 
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override 
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
}
