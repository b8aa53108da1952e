package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * After a sign-up: tells the member to confirm the address in "signup_email_address" from the mail
 * sent to it. OK answers 11000 to the sign-up screen.
 */
public class ActivityConfirmation extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmation);
		((TextView) findViewById(R.id.textview_confirmation)).setText(
				String.format(getString(R.string.social_confirmation_text), getIntent().getStringExtra("signup_email_address")));
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_confirmation_titlebar);
	}

	public void okClick(View v) {
		setResult(11000);
		finish();
	}
}
