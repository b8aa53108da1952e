/*
 * Runs the account login screen: it reads the email and password fields, asks UserAccountEngine to
 * log in, and then waits for the engine's user-state broadcast to decide where to go next.
 * receiverUserStateChanged routes a successful login to the partner login, backup schedule,
 * resend, wait or restore screens, and turns a failure into an error dialog. A separate
 * password-reset flow starts a NetworkRequest whose reply comes back through RequestHandler and is
 * parsed as JSON. Launch extras choose both the layout and the routing. The broadcast receiver is
 * live only between onResume and onPause, and a pending reset request is cancelled in onPause.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogIn extends ActivityBackupSupport {

	/**
	 * Used as the request code when starting ActivityNewAccount and also as the result code that
	 * onActivityResult checks, so a sign-up screen returning this same value closes the login
	 * screen.
	 */
	private final int SIGNUP_CODE = 4000;
	/**
	 * These three flags are set from launch extras in onCreate and steer both the layout choice
	 * and the routing after login.
	 */
	private boolean loadedFromFirstLaunchSignup;
	private boolean isFromSettings;
	private boolean isLoadedFromNoAccountReminder;
	/**
	 * Shared by login and password reset; the receiver, RequestHandler, onPause and onDestroy each
	 * dismiss it.
	 */
	private ProgressDialog progress;
	private final RequestHandler requestHandler;
	/**
	 * Non-null only while a reset request is pending; onPause cancels it and RequestHandler clears
	 * it after a reply.
	 */
	private NetworkRequest resetPasswordRequest;

	/**
	 * Routes first and only then dismisses the spinner, so any dialog or screen started by routing
	 * appears as the wait ends.
	 */
	private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver () {
	    @Override
	    public void onReceive (Context context, Intent intent) {
	    	receiverUserStateChanged();
			if (progress != null && progress.isShowing())
				progress.dismiss();
	    }
	};

	public ActivityLogIn() {
		super();
		// Built in the constructor because the field is final; the handler holds the activity only
		// through a weak reference.
		requestHandler = new RequestHandler(this);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle.getBoolean returns false for absent keys, so a launch without these extras leaves
		// all three flags false.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isFromSettings = bundle.getBoolean("loaded_from_settings");
			this.loadedFromFirstLaunchSignup = bundle.getBoolean("loaded_from_firstlaunchsignup");
			isLoadedFromNoAccountReminder = bundle.getBoolean("loaded_from_no_backup_reminder");
		}

		// Only a plain launch gets the full layout with the restore hint and touch listeners;
		// launches from settings or the no-backup reminder use the settings layout.
		if (!isFromSettings && !isLoadedFromNoAccountReminder) {
			setContentView(R.layout.activity_log_in);
			// Lifts the restore hint above the system bars by setting its bottom margin to the
			// bottom inset, then consumes the insets.
			ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.textview_restore_from_backup), (android.view.View v, WindowInsetsCompat insets) -> {
				Insets innerPadding = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
				mlp.bottomMargin = innerPadding.bottom;
				v.setLayoutParams(mlp);
				return WindowInsetsCompat.CONSUMED;
			});
			EditText edittextPassword = (EditText) findViewById(R.id.edittext_password);
			EditText edittextEmail = (EditText) findViewById(R.id.edittext_email);

			if (loadedFromFirstLaunchSignup)
				((TextView) findViewById(R.id.textview_restore_from_backup)).setVisibility(View.VISIBLE);

			// Returning false lets the EditText still handle the touch for focus and cursor
			// placement; only ACTION_UP refreshes the restore hint.
			edittextPassword.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch (View v, MotionEvent event) {
					if (MotionEvent.ACTION_UP == event.getAction()){
						doEmailPasswordTouchEvent(v);
					}
					return false;
				}
			});
			edittextEmail.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch (View v, MotionEvent event) {
					if (MotionEvent.ACTION_UP == event.getAction()){
						doEmailPasswordTouchEvent(v);
					}
					return false;
				}
			});
		} else
			setContentView(R.layout.activity_log_in_settings);

		// The title bar exists in both layouts and gets top padding equal to the system-bar inset
		// so it sits below the status bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_log_in_titlebar), (android.view.View view, WindowInsetsCompat insets) -> {
			Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(0, statusBarInsets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		((EditText) findViewById(R.id.edittext_password)).addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged (Editable s) { }

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				// Each edit in either field re-checks whether login may be pressed.
				enableDisableLogin();
			}
		});
		((EditText) findViewById(R.id.edittext_email)).addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged (Editable s) { }

			@Override
			public void beforeTextChanged (CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged (CharSequence s, int start, int before, int count) {
				enableDisableLogin();
			}
		});

		// Created after the layout is set, so it exists before any click can call login() or start
		// a reset.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.progress_bar_please_wait));
	}

	@Override
	protected void applySkin () {
		// Records the current skin in the inherited field before the backgrounds are recoloured.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		View root = findViewById(R.id.root);
		root.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

		setBackgroundById(R.id.layout_log_in_titlebar);
		setBackgroundById(R.id.button_log_in_cancel);
		setBackgroundById(R.id.button_log_in_login);
	}

	@Override
	protected void onResume () {
		super.onResume();

		applySkin();

		// Pairs with the unregister call in onPause; a login result broadcast while the screen is
		// paused is not received here.
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
	}

	@Override
	protected void onPause () {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);

		// A pending reset is cancelled when the screen leaves the foreground; the spinner is
		// closed here because RequestHandler returns early on REQUEST_CANCELLED messages without
		// dismissing it.
		if (resetPasswordRequest != null) {
			resetPasswordRequest.cancel(true);
			resetPasswordRequest = null;
			progress.dismiss();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy () {
		// A dialog still showing is dismissed before the window is torn down.
		if (progress != null) {
			if (progress.isShowing()) {
				progress.dismiss();
				progress = null;
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every screen started by receiverUserStateChanged uses request code 8000; a RESULT_OK or
		// 1500 result is passed back to the caller as 1500, and this screen finishes whatever the
		// result.
		if (requestCode == 8000) {
			if (resultCode == RESULT_OK) {
				setResult(1500);
			} else if (resultCode == 1500) {
				setResult(1500);
			}

			finish();
		} else if (requestCode == SIGNUP_CODE) {
			// Only the matching sign-up result closes this screen; any other result leaves it
			// open.
			if (resultCode == SIGNUP_CODE) {
				finish();
			}
		}
	}

	public void cancelClick (View v) {
		// Marks the result as cancelled before the back press closes the screen.
		setResult(RESULT_CANCELED);
		onBackPressed();
	}

	public void onClickRestoreInstruction (View v) {
		showDialog(216);

		ApplicationPeriodTrackerLite.isFirstTemp();
		ApplicationPeriodTrackerLite.isFirstWeight();
	}

	/**
	 * Both click handlers start the same login.
	 */
	public void loginClick (View v) {
		login();
	}

	public void onClickSignIn(View v) {
		login();
	}

	public void getAccountClick (View v) {
		// Starts sign-up with SIGNUP_CODE and closes the login screen straight away.
		startActivityForResult(new Intent(this, ActivityNewAccount.class), SIGNUP_CODE);
		finish();
	}

	public void onClickForgotPass (View v) {

		final View textEntryView = LayoutInflater.from(this).inflate(R.layout.dialog_forgot_pass, null);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.enter_account_email_text));
		alert.setIcon(0);
		alert.setView(textEntryView);
		alert.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		// An empty email shows an error and sends nothing; otherwise the keyboard is hidden, the
		// request starts with requestHandler as its callback, and the spinner shows until the
		// reply.
		alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int whichButton) {
				EditText edittextMail = (EditText) textEntryView.findViewById(R.id.edit_mail);

				if (edittextMail.getText().toString().length() < 1) {
					AlertDialogMaker.getNeutralCustomDialog(ActivityLogIn.this,
							getString(R.string.error),
							getString(R.string.activity_log_in_email_cannot_be_empty)).show();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edittextMail.getWindowToken(), 0);
				} else {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(edittextMail.getWindowToken(), 0);
					try {
						resetPasswordRequest = UserAccountEngine.requestPassword(edittextMail.getText().toString(), requestHandler);
						progress.show();
					} catch (UnsupportedEncodingException e) {
						// If encoding fails the exception is only printed, and the spinner is
						// never shown.
						e.printStackTrace();
					}
				}
			}
		});

		// Not cancelable, so only the Cancel or Send buttons close it.
		alert.setCancelable(false);
		alert.show();
	}

	/**
	 * Login is allowed only when both fields hold at least one character; for example email "a"
	 * with an empty password disables it.
	 */
	private void enableDisableLogin () {
		EditText edittextPassword = (EditText) findViewById(R.id.edittext_password);
		EditText edittextEmail = (EditText) findViewById(R.id.edittext_email);

		// The settings layout uses a clickable view whose text colour signals its state: blue when
		// enabled, gray when disabled.
		if (isFromSettings) {
			View loginButton = findViewById(R.id.layout_sign_in);
			TextView loginTextView = findViewById(R.id.textview_sign_in);

			if (edittextEmail.length() > 0) {
				if (edittextPassword.length() > 0) {
					loginButton.setEnabled(true);
					loginButton.setClickable(true);
					loginTextView.setTextColor(Color.rgb(0, 122, 255));
					return;
				}
			}

			loginButton.setEnabled(false);
			loginButton.setClickable(false);
			loginTextView.setTextColor(Color.rgb(84, 84, 84));
		} else {
			Button doneButton = (Button) findViewById(R.id.button_log_in_login);

			// Null-checked because this button may not exist in the inflated layout.
			if (doneButton != null) {
				if (edittextEmail.length() > 0) {
					if (edittextPassword.length() > 0) {
						doneButton.setEnabled(true);
						return;
					}
				}

				doneButton.setEnabled(false);
			}
		}
	}

	private void login () {
		EditText edittextEmail = (EditText) findViewById(R.id.edittext_email);
		EditText edittextPassword = (EditText) findViewById(R.id.edittext_password);
		String username = edittextEmail.getText().toString();
		String password = edittextPassword.getText().toString();

		progress.show();
		// The result does not return here; it arrives later as USER_STATE_BROADCAST and is handled
		// by receiverUserStateChanged.
		UserAccountEngine.setIsManualLogin(true);
		UserAccountEngine.loginToAccount(username, password);
	}

	/**
	 * Partner mode is checked first and overrides every status; otherwise the engine status
	 * decides between routing onward, an error dialog, or doing nothing.
	 */
	private void receiverUserStateChanged () {

		// app mode 2 is partner mode
		if (ApplicationPeriodTrackerLite.getAppMode() == 2
				|| (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 1)) {
			setResult(RESULT_OK);
			Intent intent = new Intent(this, ActivityPartnerLogin.class);
			intent.putExtra("loaded_from_login", true);
			startActivity(intent);

			finish();
			return;
		}

		User_Status status = UserAccountEngine.getStatus();
		// With no extras, or with any of the three flags set, the user goes to the backup screens;
		// otherwise only the "from" extra decides.
		if (status == User_Status.PTSGENGINE_USER_STATUS_ACTIVE || status == User_Status.PTSGENGINE_USER_STATUS_INACTIVE){
			Bundle extras = getIntent().getExtras();
			if (extras == null || loadedFromFirstLaunchSignup || isFromSettings || isLoadedFromNoAccountReminder) {
				// ACTIVE opens the backup schedule under 8000; from first launch or the reminder
				// this screen stays open to receive that result, and from a plain launch it
				// finishes at once.
				if (status == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
					Intent intent = new Intent(this, ActivityBackupSchedule.class);
					intent.putExtra("from", "login");
					if (loadedFromFirstLaunchSignup) {
						intent.putExtra("loaded_from_firstlaunchsignup", loadedFromFirstLaunchSignup);
						startActivityForResult(intent, 8000);
					} else if (isLoadedFromNoAccountReminder){
						intent.putExtra("loaded_from_no_backup_reminder", isLoadedFromNoAccountReminder);
						startActivityForResult(intent, 8000);
					} else {
						startActivityForResult(intent, 8000);
						finish();
					}
				} else {
					// INACTIVE from the reminder or settings simply returns RESULT_OK; from first
					// launch the resend screen opens, and otherwise the wait screen opens and this
					// screen finishes.
					if (isLoadedFromNoAccountReminder || isFromSettings) {
						setResult(RESULT_OK);
						finish();
					} else {
						Intent intent = new Intent(this, ActivityBackupAccountResend.class);
						if (loadedFromFirstLaunchSignup) {
							intent.putExtra("loaded_from_firstlaunchsignup", loadedFromFirstLaunchSignup);
							startActivityForResult(intent, 8000);
						} else {
							DisplayLogger.instance().debugLog(true, "ActivityLogin", "PTSGENGINE_USER_STATUS_INACTIVE -- loading Wait");
							startActivityForResult(new Intent(this, ActivityBackupAccountWait.class), 8000);
							finish();
						}
					}
				}
			} else {
				// matches needs the whole string to equal "restore"; that value opens the restore
				// screen and backs out, and any other value just finishes.
				if (extras.getString("from") != null && extras.getString("from").matches("restore")) {
					startActivity(new Intent(this, ActivityRestore.class));
					onBackPressed();
				} else
					finish();
			}
		} else if (status == User_Status.PTSGENGINE_USER_STATUS_INVALID) {
			// The engine's error text is matched by substring: "Invalid Email" offers the help
			// dialog, "Invalid Password" shows the password error, and anything else shows a
			// generic invalid-email message.
			String errorMsg = UserAccountEngine.loginError;

			if (errorMsg.contains("Invalid Email"))
				showNoAccountForEmailDialog();
			else if (errorMsg.contains("Invalid Password"))
				AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.login_error), getString(R.string.account_wrong_password_error)).show();
			else
				AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.login_error), getString(R.string.activity_log_in_invalid_email)).show();
		} else if (status != User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT && status != User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
			AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error), getString(R.string.activity_backup_custom_dialog_login_error)).show();
		}
	}

	private void showNoAccountForEmailDialog () {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.login_error));
		builder.setMessage(getString(R.string.account_no_email_error));
		// The help button closes the dialog before opening the help screen; OK only closes it.
		builder.setPositiveButton(getString(R.string.account_help_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				dialog.dismiss();
				openHelpPage();
			}
		});
		builder.setNegativeButton(getString(R.string.button_ok), null);

		// present it:
		builder.show();
	}

	private void openHelpPage() {
		Intent intent = new Intent(this, ActivityNoAccountHelp.class);
		startActivity(intent);
	}

	private class RequestHandler extends Handler {

		WeakReference<ActivityLogIn> parentReference;

		public RequestHandler (ActivityLogIn parent) {
			parentReference = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage (Message msg) {
			
			// Null and cancelled messages are dropped before the activity is touched.
			if (msg == null)
				return;
			if (msg.what == GeneralHttpClient.REQUEST_CANCELLED)
				return;

			ActivityLogIn parent = parentReference.get();
			if (parent.progress != null) {
				if (parent.progress.isShowing()) {
					parent.progress.dismiss();
				}
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)msg.obj;
			// The message object is read as a map holding http_status, request_name and
			// input_stream; 200 or 201 parses the body, and any other code, for example "404",
			// goes to processErrorResponse.
			int responseCode = Integer.valueOf(map.get("http_status").toString());
			String name = String.valueOf(map.get("request_name"));
			
			if ((responseCode == 200) || (responseCode == 201)) {
				parent.processCorrectResponse(map.get("input_stream").toString(), name);
			} else {
				parent.processErrorResponse(name);
			}
			
			// Cleared after either path so that onPause no longer tries to cancel a finished
			// request.
			parent.resetPasswordRequest = null;
		}
	}

	/**
	 * The touched view is ignored; visibility depends only on whether the screen came from
	 * first-launch sign-up.
	 */
	private void doEmailPasswordTouchEvent (View v) {
		TextView restoreText = findViewById(R.id.textview_restore_from_backup);
		if (loadedFromFirstLaunchSignup) {
			restoreText.setVisibility(View.VISIBLE);
		} else {
			restoreText.setVisibility(View.GONE);
		}
	}

	/**
	 * Expects a body such as {"response":{"status":200,"email":...}}; for REQUESTPASSWORD, status
	 * 200 shows a check-your-email notice, 401 shows the reset error, and other statuses show
	 * nothing.
	 */
	private void processCorrectResponse (String jsonString, String name) {
		// convert String first to json object.
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonString);
			jsonObj = jsonObj.getJSONObject("response");

			if (name.equalsIgnoreCase("REQUESTPASSWORD")) {
				int status = jsonObj.optInt("status");
				if (status == 200) {
					String email = jsonObj.getString("email");
					AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.info),
							getString(R.string.activity_log_in_please_check,
							email)).show();
				} else if (status == 401) {
					AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error),
							getString(R.string.activity_log_in_reset_password)).show();
				}
			}
		} catch (JSONException e) {
			// Malformed JSON, or a missing response object or email field, is reported like an
			// HTTP error.
			processErrorResponse(name);
		}
	}

	private void processErrorResponse (String name) {
		// Only reset-request failures produce a dialog; other request names fail silently.
		if (name.equalsIgnoreCase("REQUESTPASSWORD")) {
			AlertDialogMaker
			.getNeutralCustomDialog(this, getString(R.string.error), getString(R.string.activity_backup_custom_dialog_there_was))
			.show();
		}
	}

}
