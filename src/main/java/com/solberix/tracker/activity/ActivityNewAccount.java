/*
 * Runs the sign-up form: it checks the email, password and confirmation on the device, then sends
 * a sign-up request whose reply reaches signupHandler and is parsed by processSignupResponse.
 * Three launch extras decide whether the "already have an account" text is shown and how the
 * follow-up ActivityBackupAlmost screen is opened after a successful sign-up. If any of the three
 * flags is set, that screen is started with request code 8000, and an OK from it closes this
 * screen with RESULT_OK. Without a flag, this screen finishes with SIGNUP_CODE. onPause cancels a
 * pending request, and the terms text sends link clicks through clickHandler to loadLink.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNewAccount extends SuperActivity {

	private EditText email;
	private EditText password;
	private EditText confirmPass;
	private ProgressDialog progress;
	private NetworkRequest signupRequest;
	/**
	 * These flags come from the launch extras and stay false when an extra is absent or the intent
	 * has no extras at all.
	 */
	private boolean loadedFromFirstLaunchSignup;
	private boolean loadedFromNoBackupReminder;
	private boolean loadedFromSocialSignupLogin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_sign_up);
		// Pads the title bar by the top system-bar inset and consumes the insets, so its children
		// do not apply them again.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_backup_sign_up_titlebar), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, systemBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		email = (EditText) findViewById(R.id.edittext_email);
		password = (EditText) findViewById(R.id.edittext_password);
		confirmPass = (EditText) findViewById(R.id.edittext_confirm);

		Bundle b = getIntent().getExtras();
		if(b != null){
			loadedFromFirstLaunchSignup = b.getBoolean("loaded_from_firstlaunchsignup");
			loadedFromNoBackupReminder = b.getBoolean("loaded_from_no_backup_reminder");
			loadedFromSocialSignupLogin = b.getBoolean("from_social_signup");
		}

		TextView alreadyHaveTextView = (TextView) findViewById(R.id.textview_already_have);

		// Hidden by default and shown only for launches from the backup reminder or from social
		// sign-up.
		alreadyHaveTextView.setVisibility(View.GONE);

		if(loadedFromNoBackupReminder || loadedFromSocialSignupLogin) {
			String logInText = getString(R.string.settings_datashare_uninvited_message_blue);
			// Puts the text in sentence case: the first character upper case and the rest lower
			// case, so "LOG IN" becomes "Log in". This needs a non-empty resource string.
			logInText = logInText.substring(0, 1).toUpperCase()
					+ logInText.substring(1).toLowerCase();
			String fullText = getString(R.string.already_have_an_account_text) + " " + logInText;
			SpannableString spannableString = new SpannableString(fullText);
			// The pair's first and second values are the span bounds for the highlight. When the
			// pair is null, the text is shown without colour.
			Pair locationIndexes = CommonUtils.getStringLocationIndexes(logInText, fullText);
			if (locationIndexes != null)
				spannableString = CommonUtils.highlightWithColor(spannableString, Color.BLUE,
						(int) locationIndexes.first, (int) locationIndexes.second);
			((TextView) findViewById(R.id.textview_already_have)).setText(spannableString);
			((TextView) findViewById(R.id.textview_already_have)).setMovementMethod(LinkMovementMethod.getInstance());
			findViewById(R.id.textview_already_have).setVisibility(View.VISIBLE);
		}

		String termsOfService = getString(R.string.terms_of_service_small_text);
		String privacyPolicy = getString(R.string.privacy_policy_text);
		String fullText = getString(R.string.activity_backup_sign_up_terms_of_service_text);
		SpannableString spannableString = new SpannableString(fullText);
		// Both phrases are searched in the same full text. Each phrase that is found gets a blue
		// span and a clickable span that posts to clickHandler. A phrase that is not found (null
		// pair) stays plain.
		Pair tosLocation = CommonUtils.getStringLocationIndexes(termsOfService, spannableString.toString());
		Pair pplLocation = CommonUtils.getStringLocationIndexes(privacyPolicy, spannableString.toString());
		if (tosLocation != null) {
			spannableString = CommonUtils.highlightWithColor(spannableString, Color.BLUE,
					(int) tosLocation.first, (int) tosLocation.second);
			spannableString = CommonUtils.makeLinkClickable(spannableString,
					(int) tosLocation.first, (int) tosLocation.second, clickHandler);
		}
		if (pplLocation != null) {
			spannableString = CommonUtils.highlightWithColor(spannableString, Color.BLUE,
					(int) pplLocation.first, (int) pplLocation.second);
			spannableString = CommonUtils.makeLinkClickable(spannableString,
					(int) pplLocation.first, (int) pplLocation.second, clickHandler);
		}
		((TextView) findViewById(R.id.textview_terms)).setText(spannableString);
		((TextView) findViewById(R.id.textview_terms)).setMovementMethod(LinkMovementMethod.getInstance());

	}

	/**
	 * Checks run in this order: empty email, password shorter than 4 characters, confirmation
	 * mismatch. Only when all three pass are the progress dialog and the request started; for
	 * example, a 3-character password stops at the second check. If showing a dialog throws, the
	 * exception is ignored.
	 */
	public void nextClick(View view) {
		// Raw length is checked, so an email made only of spaces passes this check.
		if (email.getText().length() < 1) {
			try {
				getDialogNeutral(
						getString(R.string.error),
						getString(R.string.activity_log_in_email_cannot_be_empty),
						getString(R.string.button_ok),
						null).show();
			} catch (Exception e){}
		} else
		if (password.getText().toString().length() < 4) {
			try {
				getDialogNeutral(
						getString(R.string.signup_error),
						getString(R.string.activity_new_account_email_password_must),
						getString(R.string.button_ok),
						null).show();
			} catch (Exception e){}
		} else
		if (password.getText().toString().equals(confirmPass.getText().toString())) {
			// This dialog is dismissed in processSignupResponse, onPause, onDestroy, or when
			// performSignup catches an encoding error.
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.progress_bar_please_wait));
			progress.show();
			performSignup(email.getText().toString(), password.getText().toString(), signupHandler);
		} else {
			// do provide the custom message
			try {
				getDialogNeutral(
						getString(R.string.activity_new_account_email_password_mismatch),
						getString(R.string.activity_new_account_email_please_reenter),
						getString(R.string.button_ok),
						null).show();
			} catch (Exception e){}
		}
	}

	public void backClick(View view){
		// The result is set before going back, so the caller receives RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_backup_sign_up_titlebar);
		setBackgroundById(R.id.button_backup_sign_up_back);
		setBackgroundById(R.id.button_backup_sign_up_next);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The skin is reapplied on every resume, so a skin change made on another screen shows
		// when the user returns here.
		applySkin();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a pending request is cancelled here. Dropping the reference and dismissing the
		// dialog leaves the form ready for a new attempt, and SignupHandler ignores messages
		// marked REQUEST_CANCELLED.
		if (signupRequest != null) {
			signupRequest.cancel(true);
			signupRequest = null;
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog's window from outliving the activity.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
			progress = null;
		}
		super.onDestroy();
	}

	/**
	 * Result code returned to the caller when sign-up succeeds and no launch flag is set.
	 */
	private final int SIGNUP_CODE = 4000;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ActivityNewAccount", "onActivityResult");

		// 8000 is the request code used for the follow-up screen. An OK from it
		// closes this screen with RESULT_OK.
		if (requestCode == 8000 && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Holds the credentials between performSignup and the reply, because they are saved and used
	 * to log in only once status 200 arrives.
	 */
	private String emailString;
	private String passwordString;

	private void performSignup(String email, String password, Handler handler) {
		emailString = email;
		passwordString = password;
		try {
			// The password is passed twice, as password and confirmation, because nextClick has
			// already checked that they match.
			signupRequest = UserAccountEngine.signup(email, password, password, getUserInfoFromUI(), handler);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
		}
	}

	/**
	 * success is true only for HTTP 200 or 201. The body is expected as JSON with a "response"
	 * object holding an integer "status". A missing key throws JSONException, which ends in the
	 * generic error.
	 */
	private void processSignupResponse(boolean success, String body){
		if (progress != null && progress.isShowing()){
			progress.dismiss();
		}
		// The request is finished, so onPause no longer tries to cancel it.
		signupRequest = null;

		if(success){
			try {
				JSONObject mainResponse = new JSONObject(body);
				JSONObject response = mainResponse.getJSONObject("response");
				if (response != null) {
					int status = response.getInt("status");

					// A status other than 200 or 422 breaks out to the generic error dialog.
					switch (status) {
						case 200:
							UserAccountEngine.saveEmailForBackup(emailString);
							UserAccountEngine.saveUserPassword(passwordString);
							UserAccountEngine.loginToAccount(emailString, passwordString);
							Intent intent = new Intent(this, ActivityBackupAlmost.class);
							// The flags are checked in this order and only the first true one is
							// forwarded, so at most one extra is put on the intent.
							if (loadedFromFirstLaunchSignup) {
								intent.putExtra("loaded_from_firstlaunchsignup", loadedFromFirstLaunchSignup);
								startActivityForResult(intent, 8000);
							} else
							if (loadedFromNoBackupReminder) {
								intent.putExtra("loaded_from_no_backup_reminder", loadedFromNoBackupReminder);
								startActivityForResult(intent, 8000);
							} else
							if(loadedFromSocialSignupLogin){
								intent.putExtra("from_social_signup", loadedFromSocialSignupLogin);
								startActivityForResult(intent, 8000);
							} else {
								DisplayLogger.instance().debugLog(true, "ActivityNewAccount", "after signup");
								// With no flag set, the follow-up screen is started without
								// waiting for its result, and this screen ends at once with
								// SIGNUP_CODE.
								startActivity(intent);
								setResult(SIGNUP_CODE);
								finish();
							}
							// Returning skips the generic error dialog at the end.
							return;
						case 422:
							// "error" holds a JSON object as a string. Keys are tested in this
							// order: email, password, password_confirmation, device_id, and the
							// first key present picks the message. For example, {"password":["too
							// short"]} shows the password-rule message. No match, or a parse
							// failure, ends in the generic error.
							String errors = response.getString("error");
							if (errors != null) {
								try {
									JSONObject json = new JSONObject(errors);
									if (json.opt("email") != null) {
										showAlertDialog(getString(R.string.activity_new_account_email_account), getString(R.string.signup_error));
										return;
									}
									if (json.opt("password") != null) {
										showAlertDialog(getString(R.string.activity_new_account_email_password_must), getString(R.string.signup_error));
										return;
									}
									if (json.opt("password_confirmation") != null) {
										showAlertDialog(getString(R.string.pasword_confirmation_blank_text), getString(R.string.signup_error));
										return;
									}
									if (json.opt("device_id") != null) {
										// A device_id error reuses the account message and shows
										// no title.
										showAlertDialog(getString(R.string.activity_new_account_email_account), "");
										return;
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							break;
					}
				}
			} catch (JSONException e){
				// a malformed response falls through to the generic error below
			}
		}
		// Reached on HTTP failure, a malformed body, an unknown status, or a 422 with no
		// recognised key.
		showAlertDialog(getString(R.string.activity_backup_custom_dialog_there_was), getString(R.string.error));
	}

	/**
	 * Builds a form-encoded fragment from the default locale; an English locale gives
	 * "user[language]=en".
	 */
	private String getUserInfoFromUI(){
		String language = Locale.getDefault().getLanguage();
		String userInfo = "";
		userInfo += "user[language]=" + language;

		return userInfo;
	}

	private void showAlertDialog(String message, String title) {
		// Skipped while the activity is finishing, so a late reply does not open a dialog on a
		// closing screen.
		if (!isFinishing()) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(title);
			adb.setMessage(message);
			adb.setPositiveButton(getString(R.string.button_ok), null);
			adb.create().show();
		}
	}

	/**
	 * A static handler that holds the activity weakly, so queued messages do not keep a destroyed
	 * activity alive.
	 */
	private final SignupHandler signupHandler = new SignupHandler(this);

	private static class SignupHandler extends Handler {

		WeakReference<ActivityNewAccount> weakReference;

		private SignupHandler(ActivityNewAccount obj) {
			weakReference = new WeakReference<>(obj);
		}

		@Override
		public void handleMessage(Message msg) {
			// Null messages and cancelled requests are ignored. Otherwise msg.obj is a map with
			// "http_status" and "input_stream".
			if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
				String responseBody = "";
				boolean success = false;
				Map hashMap = (Map) msg.obj;
				// The status is parsed from its string form. Any status other than 200 or 201
				// leaves success false and the body empty.
				int httpStatus = Integer.valueOf(hashMap.get("http_status").toString());
				if (httpStatus == 200 || httpStatus == 201) {
					responseBody = hashMap.get("input_stream").toString();
					success = true;
				}

				// If the activity has already been collected, the reply is dropped.
				ActivityNewAccount activity = weakReference.get();
				if (activity != null) {
					activity.processSignupResponse(success, responseBody);
				}
			}
		}
	}

	public void loadLogin(View view) {
		Intent intent = new Intent(this, ActivityLogIn.class);
		intent.putExtra("loaded_from_no_backup_reminder", true);
		// FLAG_ACTIVITY_FORWARD_RESULT hands this screen's result target to the login screen.
		// Finishing then lets the login screen take this screen's place.
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}

	/**
	 * The clicked text is compared with both phrases, ignoring case. Any other text does nothing.
	 */
	private void loadLink(String location){
		if(location.equalsIgnoreCase(getString(R.string.terms_of_service_small_text))){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.tos_eula_url)));
			startActivity(browserIntent);
		} else if(location.equalsIgnoreCase(getString(R.string.privacy_policy_text))){
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)));
			startActivity(browserIntent);
		}
	}
	private static class ClickHandler extends Handler {
		WeakReference<ActivityNewAccount> parentReference;
		public ClickHandler(ActivityNewAccount parent) {
			parentReference = new WeakReference<>(parent);
		}
		@Override
		public void handleMessage(Message msg) {
			DisplayLogger.instance().debugLog(true, "ActivityNewAccount", "clickHere");
			// msg.obj's text is handed to loadLink only while the activity is still reachable.
			String link = msg.obj.toString();
			if (parentReference.get() != null) {
				parentReference.get().loadLink(link);
			}
		}
	}
	/**
	 * Although declared last, this field is set when the object is built, before onCreate passes
	 * it to the link spans.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);
}
