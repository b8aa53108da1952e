/*
 * First sign-up step: collects e-mail, password, first name and last name and passes them to
 * ActivityAgeOptions with "from_signup" set. When that screen answers 10000, this one closes as
 * well.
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
 * Sign-up to the community: e-mail, password and name. ActivityAgeOptions asks for the age and
 * makes the account; it answers 10000 once the sign-up is through.
 */
public class ActivitySignup extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked. Code 10000 closes the screen, and any other answer
		// leaves the form as filled in.
		if (resultCode == 10000) {
			finish();
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_signup_titlebar);
		setBackgroundById(R.id.button_signup_back);
		setBackgroundById(R.id.button_signup_next);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void nextClick(View v) {
		String email = ((EditText) findViewById(R.id.edittext_signup_email)).getText().toString().trim();
		String password = ((EditText) findViewById(R.id.edittext_signup_password)).getText().toString();
		// The e-mail is trimmed before the check but the password is not, so a password of spaces
		// counts as given; if either is empty, the tap does nothing.
		if (email.length() > 0 && password.length() > 0) {
			Intent intent = new Intent(this, ActivityAgeOptions.class);
			intent.putExtra("from_signup", true);
			intent.putExtra("email", email);
			intent.putExtra("password", password);
			// Both names are trimmed and may be empty.
			intent.putExtra("firstName", ((EditText) findViewById(R.id.edittext_signup_first_name)).getText().toString().trim());
			intent.putExtra("lastName", ((EditText) findViewById(R.id.edittext_signup_last_name)).getText().toString().trim());
			startActivityForResult(intent, 10001);
		}
	}
}
