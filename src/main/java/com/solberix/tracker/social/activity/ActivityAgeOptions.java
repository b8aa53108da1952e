/*
 * Lets the user pick an age on one wheel and a birth month and day on two more, with a toggle to
 * hide the age, then either signs up a new account or updates the current profile through
 * SocialWebServiceManager. The fields selectedAge, sel_month and sel_day hold wheel positions
 * rather than values. They are filled from the saved state, the intent extras or
 * UserAccountEngine.userInfo, and the wheel listeners keep them current. getUserInfoFromUI turns
 * them into the strings that are sent. Each request in progress is kept in requestsPerformed under
 * its request code, so onPause can cancel it and its callback can remove it.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAgeOptions extends SuperActivity {
	/**
	 * Sent back with the launching intent from backClick when isForTTC is set, and from onResume
	 * once the confirmation screen has returned.
	 */
	private final int TTC_CANCEL_CODE = 10000;

	/**
	 * Position 0 of this wheel shows minVal, so the age equals the position plus minVal.
	 */
	private WheelView age;
	private WheelView month;
	private WheelView day;
	private TextView textViewValue;

	/**
	 * True means the age is visible; the toggle holds the inverse, so a checked toggle means the
	 * age is hidden.
	 */
	private boolean shouldShowAge;

	private boolean isForTTC;

	private SocialWebServiceManagerCallback signupCallback;
	private SocialWebServiceManagerCallback updateUserInfoCallback;

	/**
	 * Keys are the request codes "signup" and "updateUserWithInfo". An entry is added after
	 * sending and removed in either callback, so onPause cancels only what is still pending.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;

	/**
	 * Age wheel bounds; onCreate sets them to 10 and 120 before any adapter is built.
	 */
	private int minVal;
	private int maxVal;
	/**
	 * All three are 0-based wheel positions: selectedAge is the age minus minVal, sel_month 0 is
	 * the first month-list entry and sel_day 0 is day 1.
	 */
	private int selectedAge;
	private int sel_day;
	private int sel_month;
	/**
	 * 0 sends a new account to the confirmation screen after signup; any other value goes straight
	 * to ActivitySocial.
	 */
	private int autoconfirm;

	private boolean isFromSignup;
	/**
	 * Set by onActivityResult and acted on in onResume.
	 */
	private boolean isFromConfirmation;

	// for image upload on signup
	private String email;
	private String password;
	/**
	 * Image part of the profile update; getUserInfoForImage rebuilds it when fromUpdateProfileName
	 * is set, and otherwise it keeps what was restored from saved state.
	 */
	private Map<String, Object> imageUserInfo;
	private Map<String, String> nameUserInfo;

	/**
	 * Kept as a field so updateDaysMaxValue can change the day range whenever the month changes.
	 */
	private NumericAdapter dayAdapter;

	private TextView loadingTextView;
	private View loadingView;
	/**
	 * True between onStart and onStop; the update callback uses it to choose between onBackPressed
	 * and finish.
	 */
	private boolean activityActive;

	private ToggleButton toggle;

	//Flag to upload default profile image
	private boolean fromUpdateProfileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_age_options);

		DisplayLogger.instance().debugLog(true, "ActivityAgeOptions", "onCreate-->-");

		// Reset on every creation and never restored from saved state, so only fresh extras can
		// set it.
		fromUpdateProfileName = false;
		
		minVal = 10;
		maxVal = 120;

		age = (WheelView) findViewById(R.id.age);
		month = (WheelView) findViewById(R.id.wheel_month);
		day = (WheelView) findViewById(R.id.wheel_day);

		// At this point selectedAge still holds its default, so the adapter highlights position 0;
		// the real position is applied later through setCurrentItem.
		updateAge(age);

		if (savedInstanceState != null) {
			Log.d("ActivityEditor", "getting saved instance");

			// Keys must match those written in onSaveInstanceState.
			minVal = savedInstanceState.getInt("minVal");
			maxVal = savedInstanceState.getInt("maxVal");
			selectedAge = savedInstanceState.getInt("selectedAge");
			sel_day = savedInstanceState.getInt("sel_day");
			sel_month = savedInstanceState.getInt("sel_month");
			autoconfirm = savedInstanceState.getInt("autoconfirm");
			isFromSignup = savedInstanceState.getBoolean("isFromSignup");
			isFromConfirmation = savedInstanceState.getBoolean("isFromConfirmation");
			shouldShowAge = savedInstanceState.getBoolean("shouldShowAge");
			isForTTC = savedInstanceState.getBoolean("isForTTC");

			Button rightButton = (Button) findViewById(R.id.button_ageoptions_right);
			// setContentView rebuilt the views, so the button label has to be derived again from
			// the restored flag.
			rightButton.setText(isFromSignup ? R.string.signup_complete_text : R.string.button_save);

			// signup data restoring
			email = savedInstanceState.getString("email");
			password = savedInstanceState.getString("password");
			// Unchecked casts of serialized maps; either one is null when it was null at save
			// time.
			imageUserInfo = (Map<String, Object>) savedInstanceState.getSerializable("imageUserInfo");
			nameUserInfo = (Map<String, String>) savedInstanceState.getSerializable("nameUserInfo");
		} else {
			UserProfile userProfile;
			Bundle extras = getIntent().getExtras();

			// Without extras every flag stays false and nameUserInfo stays null, so the screen
			// acts as a plain profile edit.
			if (extras != null) {
				isForTTC = extras.getBoolean("for_ttc");

				// siging up stuff
				isFromSignup = extras.getBoolean("from_signup");
				email = extras.getString("email");
				password = extras.getString("password");
				autoconfirm = extras.getInt("autoconfirm");

				// Name stuff
				String firstNamev = extras.getString("firstName");
				String lastNamev = extras.getString("lastName");
				nameUserInfo = new HashMap<String, String>();
				nameUserInfo.put("firstName",firstNamev);
				nameUserInfo.put("lastName",lastNamev);
				// A name given outside of signup marks a name update, and getUserInfoForImage then
				// attaches a default profile image.
				if (firstNamev != null && !isFromSignup) {
					fromUpdateProfileName = true;
				}
			}

			requestsPerformed = new HashMap<String, PerformNetworkRequest>();

			int monthBirthday = 0;
			int dayBirthday = 0;
			int ageAdjusted = 0;
			shouldShowAge = true;

			Button rightButton = (Button) findViewById(R.id.button_ageoptions_right);
			if (isFromSignup) {
				rightButton.setText(R.string.signup_complete_text);
			} else {
				rightButton.setText(R.string.button_save);

				// The stored profile is read only when not signing up; a signup starts at month 0,
				// day 0 and age position 0.
				userProfile = UserAccountEngine.userInfo;
				if (userProfile != null) {
					monthBirthday = userProfile.getBirthMonth();
					dayBirthday = userProfile.getBirthDay();

					// A non-positive age means none is stored, so the age is shown by default.
					if (userProfile.getAge() <= 0) {
						shouldShowAge = true;
					} else {
						shouldShowAge = userProfile.showAge();
					}
					
					ageAdjusted = userProfile.getAge();
				}
			}

			// Converts 1-based stored values to positions: month 3, day 15 and age 25 give
			// sel_month 2, sel_day 14 and selectedAge 15. A missing value of 0 maps to position 0.
			sel_month = monthBirthday > 0 ? monthBirthday - 1 : 0;
			sel_day = dayBirthday > 0 ? dayBirthday - 1 : 0;
			selectedAge = ageAdjusted > 0 ? ageAdjusted - minVal: 0;

			isFromConfirmation = false;
		}

		// Created on both paths, so requests never carry over a recreation.
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();

		// The range starts at 1..1; updateDaysMaxValue widens it when the month list is opened or
		// the month wheel moves.
		dayAdapter = new NumericAdapter(this, 1, 1, sel_day);
		day.setViewAdapter(dayAdapter);

		day.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				sel_day = newValue;
			}
		});
		
		String monthList[] = ApplicationPeriodTrackerLite.getMonthsList();
		month.setViewAdapter(new DateArrayAdapter(this, monthList,sel_month));

		month.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The day range follows the new month before sel_month is stored;
				// updateDaysMaxValue may pull sel_day down.
				int maxValue = getMonthMaxDays(newValue);
				updateDaysMaxValue(maxValue);
				sel_month = newValue;
			}
		});

		// selectedAge is an index, so setting it directly lines up with the adapter that starts at
		// minVal.
		age.setCurrentItem(selectedAge);

		age.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				selectedAge = newValue; // the current value is the index of
										// the array, i.e. the wheel position
			}
		});

		textViewValue = (TextView) findViewById(R.id.textView_age_filter_value);

		updateBirthdayText();

		toggle = (ToggleButton) findViewById(R.id.toggle_show_hide_age);
		DisplayLogger.instance().debugLog(true, "ActivityAgeOptions", "onCreate:shouldShowAge->" + shouldShowAge);
		// The toggle is inverted because it means "hide age".
		toggle.setChecked(!shouldShowAge);
		
		loadingView = findViewById(R.id.layout_loading);
		// Stays invisible until a request starts.
		loadingView.setVisibility(View.INVISIBLE);
		loadingTextView = (TextView) findViewById(R.id.textView_loading);

		DisplayLogger.instance().debugLog(true, "ActivityAgeOptions", "onCreate-->-");
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d("AgeOptions", "onSaveInstanceState");

		// Every key written here is read back under the same name in onCreate.
		savedInstanceState.putInt("minVal", minVal);
		savedInstanceState.putInt("maxVal", maxVal);
		savedInstanceState.putInt("selectedAge", selectedAge);
		savedInstanceState.putInt("sel_day", sel_day);
		savedInstanceState.putInt("sel_month", sel_month);
		savedInstanceState.putInt("autoconfirm", autoconfirm);
		savedInstanceState.putBoolean("isFromSignup", isFromSignup);
		savedInstanceState.putBoolean("isFromConfirmation", isFromConfirmation);
		savedInstanceState.putBoolean("shouldShowAge", shouldShowAge);
		savedInstanceState.putBoolean("isForTTC", isForTTC);

		// signup data to save
		savedInstanceState.putString("email", email);
		savedInstanceState.putString("password", password);
		// The casts need the maps to be serializable; the HashMaps built in this class are.
		savedInstanceState.putSerializable("imageUserInfo", (Serializable) imageUserInfo);
		savedInstanceState.putSerializable("nameUserInfo", (Serializable) nameUserInfo);
	}

	@Override
	protected void onResume() {
		super.onResume();

		applySkin();

		// Passes the launching intent back with TTC_CANCEL_CODE and leaves this screen.
		if (isFromConfirmation) {
			Intent extras = getIntent();
			setResult(TTC_CANCEL_CODE, extras);
			onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dropping the callbacks makes the next save build fresh ones.
		signupCallback = null;
		updateUserInfoCallback = null;

		if (requestsPerformed.size() > 0) {
			Log.d("AgeOptions", "onPause removing requests");

			// The pending requests are copied into a list because cancelNetworkRequest takes a
			// list.
			ArrayList<PerformNetworkRequest> requestsObjets = new ArrayList<PerformNetworkRequest>();
			requestsObjets.addAll(requestsPerformed.values());

			SocialWebServiceManager.cancelNetworkRequest(requestsObjets);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		activityActive = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("AgeOptions", "onStop");
		activityActive = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("AgeOptions", "onDestroy");
	}

	@Override
	protected void applySkin() {
		// Re-read on each resume so a skin change made elsewhere shows here.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_ageoptions_titlebar);
		setBackgroundById(R.id.button_ageoptions_back);
		setBackgroundById(R.id.button_ageoptions_right);
	}

	@Override
	public void onBackPressed() {
		Log.d("AgeOptions", "onBackPressed");
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 11000 is also the request code used when ActivityConfirmation is started after signup;
		// here it is compared with the result code.
		if (resultCode == 11000)
			isFromConfirmation = true; // postponed to be handled by onResume.
	}

	public void backClick(View view) {
		// A result is set only in the TTC case; otherwise back leaves without one.
		if (isForTTC) {
			Intent extras = getIntent();
			setResult(TTC_CANCEL_CODE, extras);
		}

		onBackPressed();
	}

	public void saveClick(View view) {
		// selectedAge holds a wheel position, not an age. Values below 3 (ages under 13) show the
		// under-age alert and send the user home instead of saving.
		if (selectedAge < 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String messageError = getString(R.string.age_below_13_alert_text);
			
			builder.setMessage(messageError);

			String okMess = getString(R.string.button_ok);

			builder.setPositiveButton(okMess, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent homeIntent = new Intent(ActivityAgeOptions.this, ActivityHome.class);
					// CLEAR_TOP brings back the existing home activity and closes those above it.
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(homeIntent);
					overridePendingTransition(0, R.anim.dismiss_out);

				}
			});

			AlertDialog alert = builder.create();

			alert.show();

		} else {

			// The path chosen depends only on isFromSignup: signup sends credentials and profile
			// together, while the update sends the profile and optional image.
			if (isFromSignup)
				performSignup();
			else
				updateUserInfo();
		}
	}

	public void hideMonthDaySelectionView(View view) {
		// Closing the picker refreshes the label from the positions the wheel listeners stored.
		LinearLayout layForm = (LinearLayout) findViewById(R.id.layout_month_day_selection);

		layForm.setVisibility(View.GONE);
		updateBirthdayText();
	}
	
	public void showMonthList(View view) {
		
		// The day range is reset for the stored month before the day is set, so the day position
		// fits inside the range.
		month.setCurrentItem(sel_month);
		//update maxValue day's number.
		int maxValue = getMonthMaxDays(sel_month);
		updateDaysMaxValue(maxValue);
		day.setCurrentItem(sel_day);

		LinearLayout layForm = (LinearLayout) findViewById(R.id.layout_month_day_selection);

		layForm.setVisibility(View.VISIBLE);
	}

	private void updateAge(final WheelView ageWheelView) {
		// Values run from minVal to maxVal, so position 0 shows 10.
		NumericAdapter startTimeAdapter = new NumericAdapter(this, minVal, maxVal, selectedAge);
		ageWheelView.setViewAdapter(startTimeAdapter);
		int currentItem = age.getCurrentItem();

		// With current position 0 this gives min(120, 1) = 1, and the wheel is set back to 0, so
		// the position is kept and capped at maxVal - 1.
		currentItem = Math.min(maxVal, currentItem + 1);

		age.setCurrentItem(currentItem - 1, true);
	}

	private void updateBirthdayText() {
		String[] monthList = ApplicationPeriodTrackerLite.getMonthsList();
		// sel_month has to index the month list; sel_month 2 and sel_day 14 show the third name
		// followed by "15".
		String montSelected = monthList[sel_month];
		int dayValue = this.sel_day + 1;
		textViewValue.setText(montSelected + " " + dayValue);
		textViewValue.invalidate();
	}


	private void showAlertDialog(String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAgeOptions.this);

		builder.setTitle(title);
		builder.setMessage(msg);

		builder.setPositiveButton(getString(R.string.button_ok), null);

		AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * Adapter for numeric wheels. Highlights the current value.
	 */
	private class NumericAdapter extends NumericWheelAdapter {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		/**
		 * Constructor
		 */
		public NumericAdapter(Context context, int minValue, int maxValue, int current) {
			// Wheel adapter that highlights the item at the index given at construction.
			super(context, minValue, maxValue);
			this.currentValue = current;
			setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// currentItem is set in getItem before the base class builds the view, which is what
			// lets this comparison match the item being drawn.
			if (this.currentItem == this.currentValue) {
				// Fixed highlight color for the item chosen at construction.
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}

		// to change min and max
		@Override
		public void setMaxValue(int max) {
			// Both overrides only delegate, which makes the range changeable through this type.
			super.setMaxValue(max);
		}

		@Override
		public void setMinValue(int min) {
			super.setMinValue(min);
		}

	}

	/**
	 * Adapter for text wheels. Highlights the current value.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		// Index of current item
		int currentItem;
		// Index of item to be highlighted
		int currentValue;

		/**
		 * Constructor
		 */
		public DateArrayAdapter(Context context, String[] items, int current) {
			// Text version of the same highlighting as NumericAdapter, used for the month names.
			super(context, items);
			this.currentValue = current;
			setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (this.currentItem == this.currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the index so configureTextView can tell which item it is styling.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}

	/**
	 * Sets the day range to 1..maxValue and clamps sel_day to it: sel_day 30 (day 31) with a
	 * 30-day month becomes 29.
	 */
	void updateDaysMaxValue(int maxValue) {
		
		DisplayLogger.instance().debugLog(true, "AgeOptions", "updateDaysMaxValue->maxValue" + maxValue);
		
		dayAdapter.setMaxValue(maxValue);
		
		// Redraws the day wheel so items beyond the new maximum disappear.
		day.invalidateWheel(true);
		
        if ((this.sel_day + 1) > maxValue){
        	this.sel_day = maxValue - 1;
        }
        
       // Moves the wheel to the clamped day with animation.
       day.setCurrentItem(this.sel_day, true);
	}

	// *************
	// Signup stuff
	// *************

	private Map<String, String> getUserInfoFromUI() {
		// Builds the string map sent for both signup and update; the name entries, when present,
		// are copied first.
		Map<String, String> userInfo = new HashMap<String, String>();

		if (nameUserInfo != null) {
			userInfo.putAll(nameUserInfo);
		}
		// Age is the wheel position plus minVal, e.g. position 15 sends 25. Month and day wheels
		// are 0-based, so each adds 1. Month and day come from the sel_ fields, which hold the
		// stored birthday until the wheel listeners change them.
		userInfo.put("age", Integer.toString(age.getCurrentItem() + minVal));
		userInfo.put("birthMonth", Integer.toString(sel_month + 1));
		userInfo.put("birthDay", Integer.toString(sel_day + 1));

		// Sent as the inverse of the toggle, matching shouldShowAge.
		userInfo.put("showAge", Boolean.toString(!toggle.isChecked()));
		DisplayLogger.instance().debugLog(true, "ActivityAgeOptions", "onCreate:shouldShowAge->" + Boolean.toString(!toggle.isChecked()));

		if (isFromSignup) {
			// Only signup sends the device language code.
			Locale locale = Locale.getDefault();
			String language = locale.getLanguage();
			userInfo.put("userLanguage", language);
		}

		return userInfo;

	}

	private Map<String, Object> getUserInfoForImage() {
		// A new map is built only for a name update; otherwise the existing imageUserInfo is
		// returned as is.
		if (fromUpdateProfileName) {
			final Bitmap defaultImage = getDefaultProfileBasedOnSkin();
			imageUserInfo = new HashMap<String, Object>();

			imageUserInfo.put("imageType", "user[photo]");
			imageUserInfo.put("imageFilename", "photo.jpeg");
			imageUserInfo.put("photoData", defaultImage);
		}
		
		return imageUserInfo;
	}

	private void updateUserInfo() {
		Log.d("ActivityAgeOptions", "updateUserInfo");
		// Without a connection only an alert is shown and no request is made.
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);

			// The callback is built once and reused until onPause clears it.
			if (updateUserInfoCallback == null) {
				updateUserInfoCallback = new SocialWebServiceManagerCallback() {

					@Override
					public void requestComplete(Object serverResponse, String requestCode) {
						// Removed before anything else so the map holds only pending requests.
						requestsPerformed.remove(requestCode);
						loadingView.setVisibility(View.INVISIBLE);

						if (requestCode.equalsIgnoreCase("updateUserWithInfo")) {
							Log.d("AgeOptions", "updateUserInfoCallback->requestComplete");
							final UserProfile userProfile = (UserProfile) serverResponse;

							// Stores the profile from the server globally, so the next opening of
							// this screen reads the updated values.
							UserAccountEngine.userInfo = userProfile;

							DisplayLogger.instance().debugLog(true, "ActivityAgeOptions",
									"requestUpdateComplete showAge->" + UserAccountEngine.userInfo.showAge());

							Intent extras = getIntent();
							
							// The result code depends on whether nameUserInfo exists, which is the
							// case only when extras were present.
							if (nameUserInfo != null)
							{
								setResult(3000, extras);
							}
							else {
								setResult(5000, extras);								
							}

							// When the activity is stopped it is finished instead of going back
							// with the animation.
							if (activityActive) {
								onBackPressed();
							} else {
								finish();
							}

						}
					}

					@Override
					public void requestFailed(Object serverResponse, String requestCode) {
						requestsPerformed.remove(requestCode);

						if (requestCode.equalsIgnoreCase("updateUserWithInfo")) {
							Log.d("AgeOptions", "updateUserInfoCallback->requestFailed");
							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityAgeOptions.this);

							String messageFailed = getString(R.string.social_activity_backup_custom_dialog_there_was);
							dialogBuilder.setMessage(messageFailed);
							dialogBuilder.setPositiveButton(getString(R.string.button_ok), null);
							AlertDialog alert = dialogBuilder.create();
							alert.show();
						}
					}

				};
			}

			PerformNetworkRequest newRequest = SocialWebServiceManager.updateUserWithInfo(getUserInfoFromUI(),
					getUserInfoForImage(), updateUserInfoCallback);
			
			// The key matches the request code the callbacks use to remove the entry.
			requestsPerformed.put("updateUserWithInfo", newRequest);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String messageError = getString(R.string.no_internet_text);
			builder.setMessage(messageError);

			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alert = builder.create();

			alert.show();
		}
	}

	private void performSignup() {
		try {
			// The loading overlay stays until a callback hides it.
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.progress_bar_please_wait));

			// Reused until onPause clears it.
			if (signupCallback == null) {
				signupCallback = new SocialWebServiceManagerCallback() {

					@Override
					public void requestComplete(Object serverResponse, String requestCode) {
						requestsPerformed.remove(requestCode);
						loadingView.setVisibility(View.INVISIBLE);

						// updating user account on app
						UserAccountEngine.saveEmailForBackup(email);
						UserAccountEngine.saveUserPassword(password);

						UserAccountEngine.loginToAccount(email, password);
						
						// autoconfirm 0 opens ActivityConfirmation under request code 11000, whose
						// result onActivityResult checks.
						if (autoconfirm == 0) {
							Intent intent = new Intent(ActivityAgeOptions.this, ActivityConfirmation.class);
							intent.putExtra("signup_email_address", email);
							startActivityForResult(intent, 11000);
							overridePendingTransition(R.anim.push_in, R.anim.push_out);
						} else {
							Intent intent = new Intent(ActivityAgeOptions.this, ActivitySocial.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(0, R.anim.dismiss_out);
						}
					}

					@Override
					public void requestFailed(Object serverResponse, String requestCode) {
						requestsPerformed.remove(requestCode);
						loadingView.setVisibility(View.INVISIBLE);

						// The failure response is expected to be a SocialHttpResponse whose body
						// may hold an "error" entry.
						SocialHttpResponse httpResponse = (SocialHttpResponse) serverResponse;

						Map<Object, Object> errorInfoArray = httpResponse.getBody();

						if (errorInfoArray != null) {
							Object errorInfo = errorInfoArray.get("error");

							try {

								if (errorInfo != null) {
									// The "error" value is parsed as JSON, and the first key found
									// among email, password, password_confirmation and device_id
									// chooses the message; if none is found, no dialog appears.
									JSONObject errorInfoInJsom = new JSONObject(errorInfo.toString());

									if (errorInfoInJsom != null) {
										if (errorInfoInJsom.opt("email") != null) {
											showAlertDialog(getString(R.string.activity_new_account_email_account),
													getString(R.string.signup_error));
										} else if (errorInfoInJsom.opt("password") != null) {
											showAlertDialog(getString(R.string.activity_new_account_email_password_must),
													getString(R.string.signup_error));
										} else if (errorInfoInJsom.opt("password_confirmation") != null) {
											showAlertDialog(getString(R.string.pasword_confirmation_blank_text),
													getString(R.string.signup_error));
										} else if (errorInfoInJsom.opt("device_id") != null) {
											showAlertDialog(getString(R.string.activity_new_account_email_account), "");
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							// An empty body gives the generic error dialog.
							showAlertDialog(getString(R.string.activity_backup_custom_dialog_there_was),
									getString(R.string.error));
						}

					}
				};
			}

			// The password is sent both as the password and as its confirmation.
			PerformNetworkRequest newRequest = SocialWebServiceManager.signup(email, password, password,
					getUserInfoFromUI(), signupCallback);
	
			requestsPerformed.put("signup", newRequest);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			// Hides the overlay because no request is pending.
			loadingView.setVisibility(View.INVISIBLE);
		}
	}

	private Bitmap getDefaultProfileBasedOnSkin() {

		// Maps the current skin name to a drawable name.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		String strIconDrw = "";

		if (skinName.equalsIgnoreCase("theme_beachyg_")) {
			strIconDrw = "@drawable/beachy_icon";
		} else if (skinName.equalsIgnoreCase("theme_girlyg_")) {
			strIconDrw = "@drawable/girly_icon";
		} else if (skinName.equalsIgnoreCase("theme_glamg_")) {
			strIconDrw = "@drawable/glam_icon";
		} else if (skinName.equalsIgnoreCase("theme_glowg_")) {
			strIconDrw = "@drawable/glow_icon";
		} else if (skinName.equalsIgnoreCase("theme_holidayg_")) {
			strIconDrw = "@drawable/holiday_icon";
		} else if (skinName.equalsIgnoreCase("theme_luxg_")) {
			strIconDrw = "@drawable/lux_icon";
		} else if (skinName.equalsIgnoreCase("theme_natureg_")) {
			strIconDrw = "@drawable/nature_icon";
		} else if (skinName.equalsIgnoreCase("theme_outdoorsyg_")) {
			strIconDrw = "@drawable/outdoorsy_icon";
		} else if (skinName.equalsIgnoreCase("theme_partyg_")) {
			strIconDrw = "@drawable/party_icon";
		} else if (skinName.equalsIgnoreCase("Period Tracker Original")) {
			strIconDrw = "@drawable/original_icon";
		} else if (skinName.equalsIgnoreCase("theme_retrog_")) {
			strIconDrw = "@drawable/retro_icon";
		} else if (skinName.equalsIgnoreCase("theme_stageg_")) {
			strIconDrw = "@drawable/stage_icon";
		}

		// Looks up the resource id by name at runtime.
		int myImageDrawable = getResources().getIdentifier(strIconDrw, null, getPackageName());

		Bitmap myImageBitmap = BitmapFactory.decodeResource(getResources(), myImageDrawable);
		return myImageBitmap;
	}

	/**
	 * Takes a 0-based month position: index 1 gets 29 so a leap-day birthday can be picked,
	 * indexes 0, 2, 4, 6, 7, 9 and 11 get 31, and all others get 30.
	 */
	private int getMonthMaxDays(int month) {
		int maxValue;
		
		switch (month) {
		case 1:
			maxValue = 29;
			break;
		case 0:
		case 2:
		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
			maxValue = 31;
			break;
		default:
			maxValue = 30;
			break;
		}
		 
		return maxValue;
	}
}
