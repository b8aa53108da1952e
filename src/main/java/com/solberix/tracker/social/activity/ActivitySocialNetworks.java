/*
 * Lets the member edit her five social network entries and returns them to the screen that opened
 * it. onCreate fills each field from the intent extra of the same key. Save puts every field back
 * under that key with result code 3000 and closes the screen.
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
 * Edits the member's "twitter", "instagram", "pinterest" and "tumblr" names and "blog" address;
 * Save hands them back with result code 3000.
 */
public class ActivitySocialNetworks extends SuperActivity {

	/**
	 * KEYS and FIELDS are parallel arrays, so entry i of each belongs together. They must stay the
	 * same length, since both loops index FIELDS by KEYS.length.
	 */
	private static final String[] KEYS = {"twitter", "instagram", "pinterest", "tumblr", "blog"};
	private static final int[] FIELDS = {R.id.edittext_social_networks_twitter, R.id.edittext_social_networks_instagram,
			R.id.edittext_social_networks_pinterest, R.id.edittext_social_networks_tumblr, R.id.edittext_social_networks_blog};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social_networks);
		for (int i = 0; i < KEYS.length; i++) {
			((EditText) findViewById(FIELDS[i])).setText(getIntent().getStringExtra(KEYS[i]));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_social_networks_titlebar);
		setBackgroundById(R.id.button_social_networks_back);
		setBackgroundById(R.id.button_social_networks_save);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void saveClick(View v) {
		Intent intent = new Intent();
		for (int i = 0; i < KEYS.length; i++) {
			// Each text is returned as typed, untrimmed. A blank field comes back as an empty
			// string.
			intent.putExtra(KEYS[i], ((EditText) findViewById(FIELDS[i])).getText().toString());
		}
		// Back leaves without this result, so the opener receives code 3000 only when Save is
		// pressed.
		setResult(3000, intent);
		finish();
	}
}
