/*
 * Shows the country, state and city in three fields. Save returns the current text of all three
 * with result code 2001 and closes. Back leaves without setting a result, so the caller gets no
 * location data.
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
 * Edits the "country", "state" and "city" of the profile; Save hands them back with result code
 * 2001.
 */
public class ActivityManualLocation extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_location);
		// A missing extra gives null, and setText(null) leaves that field empty.
		Intent intent = getIntent();
		((EditText) findViewById(R.id.edittext_location_country)).setText(intent.getStringExtra("country"));
		((EditText) findViewById(R.id.edittext_location_state)).setText(intent.getStringExtra("state"));
		((EditText) findViewById(R.id.edittext_location_city)).setText(intent.getStringExtra("city"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_manual_location_titlebar);
		setBackgroundById(R.id.button_manual_location_back);
		setBackgroundById(R.id.button_manual_location_save);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void saveClick(View v) {
		Intent intent = new Intent();
		// The values go back untrimmed and may be empty strings; all three are returned even if
		// only one was changed.
		intent.putExtra("country", ((EditText) findViewById(R.id.edittext_location_country)).getText().toString());
		intent.putExtra("state", ((EditText) findViewById(R.id.edittext_location_state)).getText().toString());
		intent.putExtra("city", ((EditText) findViewById(R.id.edittext_location_city)).getText().toString());
		setResult(2001, intent);
		finish();
	}
}
