/*
 * Loads the profile for the id in "selected_user" when the screen resumes without a profile yet,
 * and fills the name, location and biography views from it. Pausing cancels a pending request.
 * With no id nothing is fetched, and the views stay as laid out.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * The public profile of the member whose unique id is in "selected_user": name, age (when she
 * shows it), location and biography.
 */
public class ActivityPublicProfile extends SuperActivity {

	private String userID;
	private SocialUserProfile profile;
	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_public_profile);
		userID = getIntent().getStringExtra("selected_user");
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// A profile that has arrived is kept, so later resumes do not ask again; a failed request
		// leaves profile null, and the next resume retries.
		if (profile == null && userID != null) {
			request = SocialWebServiceManager.fetchUserProfileWithID(userID, new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					profile = (SocialUserProfile) obj;
					((TextView) findViewById(R.id.textview_public_profile_name)).setText(profile.getDisplayName());
					// Joins age, city and country with spaces and skips any part that is absent.
					// For example, age 29 with showAge() true, city "Oslo" and a null country give
					// "29 Oslo ", which trim turns into "29 Oslo". The age is left out when it is
					// 0 or less or when showAge() is false.
					String place = (profile.getAge() > 0 && profile.showAge() ? profile.getAge() + " " : "")
							+ (profile.getCity() != null ? profile.getCity() + " " : "")
							+ (profile.getCountry() != null ? profile.getCountry() : "");
					((TextView) findViewById(R.id.textview_public_profile_location)).setText(place.trim());
					((TextView) findViewById(R.id.textview_public_profile_biography)).setText(profile.getBiography());
				}

				@Override
				public void requestFailed(Object obj, String reqType) {
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (request != null) {
			request.cancel(true);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_public_profile_titlebar);
		setBackgroundById(R.id.button_public_profile_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
