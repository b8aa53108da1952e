/*
 * Drives a login screen: the email and password fields enable the login button only when both are
 * non-empty, and a login attempt hands the credentials to UserAccountEngine.
 * receivedUserStateChanged then reads the engine's status and does one of three things: it opens
 * the partner login screen, shows an error dialog, or sets a result and leaves. The
 * forgot-password path starts a separate request whose reply comes back through RequestHandler,
 * which passes it to processCorrectResponse or processErrorResponse. onResume registers the
 * state-broadcast receiver and onPause unregisters it, cancels pending requests and sets
 * hasExited, so state broadcasts are handled only between those two callbacks.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySocialLogin extends SuperActivity {

    private EditText emailEditText;
    private EditText passwordEditText;
    private String email;
    private String password;
    private View loadingView;
    private TextView loadingTextView;
    /**
     * Read from the "from_signup_login" extra; when true, an ACTIVE status first sets result code
     * 8000 before the screen decides whether to close.
     */
    private boolean isFromSignupLoginPage;
    private Button loginButton;
    /**
     * Read from the "presented" extra; it only chooses which exit animation onBackPressed uses.
     */
    private boolean isPresented;
    /**
     * True from onPause until the next onResume; an ACTIVE status arriving in that window sets no
     * RESULT_OK and does not close the screen.
     */
    private boolean hasExited;
    /**
     * Read from the "for_ttc" extra; makes the cancel button return result code 10000 instead of
     * RESULT_CANCELED.
     */
    private boolean isForTTC;

    /**
     * Pending social web requests keyed by request name; onPause cancels every value held here.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    /**
     * Handle of the forgot-password request in flight; cleared when RequestHandler finishes with
     * it or when onPause cancels it.
     */
    NetworkRequest requestPasswordRequest;
    SocialWebServiceManagerCallback requestPassCallback;

    /**
     * Registered in onResume for UserAccountEngine.USER_STATE_BROADCAST, so every user-state
     * change routes to receivedUserStateChanged while the screen is resumed.
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            receivedUserStateChanged();
        }

    };

    /**
     * Receives the forgot-password reply; the handler keeps only a weak reference to this
     * activity.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_in);

        View layout = findViewById(R.id.layout_log_in_titlebar);
        // Pads the title bar by the system-bar top inset so it is not drawn under the status bar;
        // returning CONSUMED stops the inset from reaching the children.
        ViewCompat.setOnApplyWindowInsetsListener(layout, (v, windowInsets) -> {
            Insets systemBarsInset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0,
                    systemBarsInset.top,
                    0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        hasExited = false;

        // Created here because onPause reads its size even when no request was ever made.
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        loginButton = (Button) findViewById(R.id.button_log_in_login);
        // Starts disabled because both fields are empty; each field's text watcher calls
        // enableDisableLogin on every edit to re-evaluate it.
        loginButton.setEnabled(false);
        loginButton.setTextColor(Color.GRAY);

        emailEditText = (EditText) findViewById(R.id.edittext_email);
        emailEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableLogin();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        passwordEditText = (EditText) findViewById(R.id.edittext_password);
        passwordEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableDisableLogin();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        loadingView = (View) findViewById(R.id.layout_loading);
        // Returning true swallows every touch on the overlay, so the form underneath can't be used
        // while the overlay is shown.
        loadingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);

        loadingTextView = (TextView) findViewById(R.id.textView_loading);

        // With no extras, isPresented, isFromSignupLoginPage and isForTTC all keep their default
        // of false.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isPresented = extras.getBoolean("presented");
            isFromSignupLoginPage = extras.getBoolean("from_signup_login");
            isForTTC = extras.getBoolean("for_ttc");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset so that an ACTIVE status received after returning to this screen can close it
        // again.
        hasExited = false;
        applySkin();
        // Paired with the unregister in onPause, which keeps registration balanced across resume
        // and pause cycles.
        LocalBroadcastManager.getInstance(this).registerReceiver((userStateChangeReceiver),
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
        hasExited = true;
        requestPassCallback = null;
        // Hides the overlay so that returning to the screen after requests were cancelled does not
        // show a stale spinner.
        loadingView.setVisibility(View.INVISIBLE);

        if (requestsPerformed.size() > 0) {
            // Cancel all performed network requests;
            ArrayList<PerformNetworkRequest> requestList = new ArrayList<PerformNetworkRequest>();
            // The map's values are copied into a list because cancelNetworkRequest takes a list.
            requestList.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requestList);
        }

        if (requestPasswordRequest != null) {
            requestPasswordRequest.cancel(true);
            requestPasswordRequest = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_log_in_titlebar);
        setBackgroundById(R.id.button_log_in_cancel);
        setBackgroundById(R.id.button_log_in_login);
    }

    @Override
    public void onBackPressed() {

        // A presented screen leaves with the dismiss animation and a pushed one with the pop
        // animations; both are set before super.onBackPressed finishes the activity.
        if (isPresented) {

            overridePendingTransition(0, R.anim.dismiss_out);

        } else {

            overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
        }
        super.onBackPressed();
    }

    private void enableDisableLogin() {

        // Counts characters as typed, so a field holding only spaces still counts as filled.
        if (emailEditText.length() > 0 && passwordEditText.length() > 0) {

            loginButton.setEnabled(true);
            loginButton.setTextColor(Color.WHITE);

        } else {

            loginButton.setEnabled(false);
            loginButton.setTextColor(Color.GRAY);
        }
    }

    public void cancelClick(View view) {

        if (isForTTC) {
            // Returns the custom code 10000 with the launching intent instead of RESULT_CANCELED.
            setResult(10000, getIntent());
        } else {
            setResult(RESULT_CANCELED);

        }
        onBackPressed();
    }

    public void loginClick(View view) {

        attemptLogin();
    }

    public void onClickForgotPass(View view) {
        requestForPassword();
    }

    private void requestForPassword() {
        Log.d("ActivitySocialLogin", "requestForPassword");
        EditText emailEditText = (EditText) findViewById(R.id.edittext_email);
        email = emailEditText.getText().toString();

        // If the email field is empty, the user is asked for an address in a dialog instead of a
        // request being sent.
        if (email.length() > 0) {
            if (ApplicationPeriodTrackerLite.hasInternetConnection()) {

                try {
                    loadingView.setVisibility(View.VISIBLE);
                    // The overlay's text is cleared so the spinner shows no login message during
                    // this request.
                    loadingTextView.setText("");
                    // The reply is delivered to requestHandler, which hides the overlay and shows
                    // the outcome.
                    requestPasswordRequest = UserAccountEngine.requestPassword(email, requestHandler);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If encoding fails, the overlay is hidden again and no dialog is shown.
                    loadingView.setVisibility(View.INVISIBLE);

                }
            } else {

                // The engine's status is set to NOINTERNET before the error dialog appears.
                UserAccountEngine.updateUserStatus(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
                showAlertDialog(getString(R.string.no_internet_text), getString(R.string.error));

            }
        } else {
            showInputAlertForgotPassword();
        }
    }

    private void attemptLogin() {
        Log.d("ActivitySocialLogin", "attemptLogin");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {

            // The overlay is shown before the fields are read; a later state broadcast from the
            // engine hides it or closes the screen.
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.logging_in_progress));

            EditText emailEditText = (EditText) findViewById(R.id.edittext_email);
            email = emailEditText.getText().toString();

            EditText passwordEditText = (EditText) findViewById(R.id.edittext_password);
            password = passwordEditText.getText().toString();

            if (email != null && email.length() > 0 && password != null && password.length() > 0) {

                // The manual-login flag is set before the call; this screen learns the outcome
                // only through the state broadcast handled by receivedUserStateChanged.
                UserAccountEngine.setIsManualLogin(true);
                UserAccountEngine.loginToAccount(email, password);
            }

        } else {

            UserAccountEngine.updateUserStatus(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
            showAlertDialog(getString(R.string.no_internet_text), getString(R.string.error));
        }
    }

    private void receivedUserStateChanged() {

        // App mode 2, or a companion status of 1 on a loaded userInfo, sends the user to the
        // partner login screen with "loaded_from_login" set, and this screen finishes with
        // RESULT_OK.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2 || (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 1)) {
            setResult(RESULT_OK);
            Intent intent = new Intent(this, ActivityPartnerLogin.class);
            intent.putExtra("loaded_from_login", true);
            startActivity(intent);
            finish();
        } else {
            User_Status status = UserAccountEngine.getStatus();
            if (status == User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {

                loadingView.setVisibility(View.INVISIBLE);
                DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "inactive");
                showAlertDialog(getString(R.string.dialog_inactive_account_text), getString(R.string.dialog_inactive_account));

            } else if (status == User_Status.PTSGENGINE_USER_STATUS_INVALID) {

                loadingView.setVisibility(View.INVISIBLE);
                DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "invalid");
                // The engine's error text is matched by substring: an error containing "Invalid
                // Email" or "Invalid Password" gets its own message, and any other error gets the
                // generic invalid-email text.
                if (UserAccountEngine.loginError.contains("Invalid Email")) {
                    showAlertDialog(getString(R.string.account_no_email_error), getString(R.string.login_error));
                } else if (UserAccountEngine.loginError.contains("Invalid Password")) {
                    showAlertDialog(getString(R.string.account_wrong_password_error), getString(R.string.login_error));
                } else {
                    showAlertDialog(getString(R.string.activity_log_in_invalid_email), getString(R.string.login_error));
                }

            } else if (status == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {

                // setResult keeps only the last value it is given. With isFromSignupLoginPage true
                // and hasExited false, 8000 is set and then replaced by RESULT_OK before leaving.
                // With hasExited true, 8000 stays and the screen stays open.
                if (isFromSignupLoginPage) {
                    DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "from signup");
                    setResult(8000, getIntent());
                }
                if (!hasExited) {
                    DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "not from signup");
                    setResult(RESULT_OK);
                    onBackPressed();
                }
            } else if (status == User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {

                // CONNECTING hides the overlay without showing a dialog.
                loadingView.setVisibility(View.INVISIBLE);

            } else {

                // Any status not handled above gets the generic login-failed dialog.
                loadingView.setVisibility(View.INVISIBLE);
                DisplayLogger.instance().debugLog(true, "ActivitySocialLogin", "among others");
                showAlertDialog(getString(R.string.login_failed_error), getString(R.string.error));
            }

        }

    }

    private void showAlertDialog(String message, String title) {
        // Skips the dialog while the activity is finishing, since the screen is already going
        // away.
        if (!isFinishing()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setPositiveButton(getString(R.string.button_ok), null);
            dialog.create().show();
        }
    }

    private void showInputAlertForgotPassword() {
        // get the forgot password dialog view
        LayoutInflater li = LayoutInflater.from(this);
        final View textEntryView = li.inflate(R.layout.dialog_forgot_pass, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getString(R.string.enter_account_email_text));
        alertDialogBuilder.setIcon(0);

        // use it as the layout of the alert dialog
        alertDialogBuilder.setView(textEntryView);

        // Cancel just dismisses the dialog and sends nothing.
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialogBuilder.setPositiveButton("Send",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText eMail = (EditText) textEntryView.findViewById(R.id.edit_mail);

                        // An empty address shows an error dialog, and the keyboard is hidden in
                        // both branches.
                        if (eMail.getText().toString().length() < 1) {
                            Dialog errorDialog = AlertDialogMaker
                                    .getNeutralCustomDialog(ActivitySocialLogin.this, getString(R.string.error),
                                            getString(R.string.activity_log_in_email_cannot_be_empty));
                            errorDialog.show();
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(eMail.getWindowToken(), 0);
                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(eMail.getWindowToken(), 0);
                        }

                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog can't be dismissed with back or an outside tap; only its two buttons close
        // it.
        alertDialog.setCancelable(false);
        alertDialog.show();

    }

    /**
     * Expects JSON whose "response" object holds an integer "status". Status 200 shows a
     * check-your-mail message built from "email", and 401 shows a reset-password message. Any
     * other status, including the 0 that optInt returns when "status" is absent, shows nothing. A
     * JSON parse error falls back to the generic error dialog.
     */
    private void processCorrectResponse(String response, String requestMade) {

        if (requestMade.equalsIgnoreCase("REQUESTPASSWORD")) {
            JSONObject object = null;
            try {
                object = new JSONObject(response);
                object = object.getJSONObject("response");
                int status = object.optInt("status");
                String message = "";

                switch (status) {
                    case 200:
                        message = object.getString("email");
                        String infoMessage = getString(R.string.activity_log_in_please_check, message);
                        Dialog infoDialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.info), infoMessage);
                        infoDialog.show();
                        break;
                    case 401:
                        message = getString(R.string.activity_log_in_reset_password);
                        Dialog errorDialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error), message);
                        errorDialog.show();
                        break;
                }
            } catch (JSONException e) {
                processErrorResponse(requestMade);
            }
        }
    }

    /**
     * Process the incorrect request
     */
    private void processErrorResponse(String requestMade) {

        // Only the REQUESTPASSWORD request name produces a dialog; any other name is ignored.
        if (requestMade.equalsIgnoreCase("REQUESTPASSWORD")) {
            Dialog errorDialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error),
                    getString(R.string.activity_backup_custom_dialog_there_was));
            errorDialog.show();
        }
    }

    /**
     * Static, with a weak reference to the activity, so queued messages don't hold an implicit
     * reference to the activity.
     */
    private static class RequestHandler extends Handler {

        WeakReference<ActivitySocialLogin> parentReference;

        public RequestHandler(ActivitySocialLogin social) {

            this.parentReference = new WeakReference<ActivitySocialLogin>(social);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            // Messages marked REQUEST_CANCELLED are dropped before the overlay or any dialog is
            // touched.
            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }

            ActivitySocialLogin parent = parentReference.get();
            parent.loadingView.setVisibility(View.GONE);

            // msg.obj is treated as a map that carries "http_status", "request_name" and
            // "input_stream".
            Map<?, ?> result = (Map<?, ?>) msg.obj;

            // The status is parsed from its string form. For example, 200 or 201 passes the body
            // on as a success, while 404 shows the error dialog.
            int request_code = Integer.valueOf(result.get("http_status").toString());

            String request_name = String.valueOf(result.get("request_name"));

            if (request_code == 200 || request_code == 201) {
                parent.processCorrectResponse(result.get("input_stream").toString(),
                        request_name);
            } else {
                parent.processErrorResponse(request_name);
            }
            // Cleared so that onPause doesn't try to cancel a request that has already completed.
            parent.requestPasswordRequest = null;
        }

    }

}
