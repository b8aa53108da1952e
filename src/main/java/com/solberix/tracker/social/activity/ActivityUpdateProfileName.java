/*
 * Collects a first and last name and hands them to ActivityAgeOptions, waiting for its result.
 * When that screen answers 3000, this one closes as well, so both steps leave together.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Asks for the first and last name a member needs before she posts. The names go on to
 * ActivityAgeOptions, which saves them with the age and answers 3000 once the profile is updated.
 */
public class ActivityUpdateProfileName extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profile_name);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked. A 3000 from ActivityAgeOptions means the profile was
		// updated, and finishing here keeps Back from returning to the name form.
		if (resultCode == 3000) {
			finish();
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_update_profile_name_titlebar);
		setBackgroundById(R.id.button_update_profile_name_back);
		setBackgroundById(R.id.button_update_profile_name_next);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void nextClick(View v) {
		String firstName = ((EditText) findViewById(R.id.edittext_update_profile_first_name)).getText().toString().trim();
		String lastName = ((EditText) findViewById(R.id.edittext_update_profile_last_name)).getText().toString().trim();
		// A first name is required. If it is empty or only spaces, nothing happens and no message
		// appears. The last name may be empty.
		if (firstName.length() > 0) {
			Intent intent = new Intent(this, ActivityAgeOptions.class);
			intent.putExtra("firstName", firstName);
			intent.putExtra("lastName", lastName);
			// Uses request code 3001, but onActivityResult ignores the request code.
			startActivityForResult(intent, 3001);
		}
	}
}
