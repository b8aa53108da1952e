/*
 * Signs a partner into an account and offers a password-reset request. The login button is enabled
 * only while both email and password are non-empty; loginClick marks the login as manual and calls
 * loginToAccount. The outcome is read in processLoginResult, which runs whenever a user-state
 * broadcast arrives (receiver registered in onCreate, unregistered in onDestroy), or at once when
 * the screen is opened with "loaded_from_login". processLoginResult maps the engine status to
 * going home, the companion accept/decline flow, or an error alert. The forgot-password dialog
 * sends a request held in resetPasswordRequest, whose reply RequestHandler passes to
 * processChangePasswordResponse; onPause cancels it if still pending.
 */
package com.solberix.tracker.partner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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

public class ActivityPartnerLogin extends SuperActivity {
    // Variables used throughout the class
    private boolean isLogginIn;

    private View loadingView;

    /**
     * The reset request in flight, or null when none. It is set by the dialog's send button and
     * cleared by the handler or onPause.
     */
    private NetworkRequest resetPasswordRequest;

    private final RequestHandler requestHandler = new RequestHandler(this);

    /**
     * Inner, non-static class, so handleMessage reaches loadingView, resetPasswordRequest and the
     * enclosing activity's methods directly.
     */
    private class RequestHandler extends Handler {

        WeakReference<ActivityPartnerLogin> parentReference;

        public RequestHandler(ActivityPartnerLogin rf) {
            this.parentReference = new WeakReference<ActivityPartnerLogin>(rf);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;
            // Cancelled replies are ignored; onPause has already hidden the overlay and cleared
            // the request.
            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) return;

            // Hidden before the status check, so it disappears on success and on failure alike.
            loadingView.setVisibility(View.GONE);

            Map<String, Object> headers = (Map<String, Object>) msg.obj;
            int httpStatus = Integer.valueOf(headers.get("http_status").toString());
            String requestName = String.valueOf(headers.get("request_name"));
            // Only 200 and 201 lead to parsing the body; any other status shows the generic
            // change-password error.
            if ((httpStatus == 200 || httpStatus == 201)) {

                String inputStream = headers.get("input_stream").toString();
                processChangePasswordResponse(inputStream);
            } else {
                showErrorMessage(getString(R.string.activity_backup_custom_dialog_there_was),
                        getString(R.string.change_password) + " " + getString(R.string.error));
            }

            // Cleared so a later onPause does not try to cancel a finished request.
            resetPasswordRequest = null;

        }
    }

    /**
     * Every user-state broadcast re-runs processLoginResult, whatever status it reports.
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            processLoginResult();
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_log_in);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_log_in_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets as padding to the view so the header sits below the status bar
            v.setPadding(0, insets.top, 0, 0);
            // Return CONSUMED so the window insets aren't delivered to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // Starts unlocked so the first login tap is accepted.
        isLogginIn = false;

        loadingView = findViewById(R.id.layout_loading);

        ((TextView) findViewById(R.id.textview_date)).setText(getString(R.string.partner_login_title));
        ((TextView) findViewById(R.id.textview_login_message)).setText(getString(R.string.partner_login_message));
        findViewById(R.id.textview_login_message).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.textview_login_forgot_password)).setTextColor(Color.rgb(52, 116, 182));

        ((TextView) findViewById(R.id.textview_login_forgot_password)).setTypeface(Typeface.DEFAULT);

        EditText editText_password = (EditText) findViewById(R.id.edittext_password);

        // One watcher is shared by both the email and password fields, so an edit in either
        // re-evaluates the login button.
        TextWatcher loginFieldsWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                enableDisableLogin();
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        };
        editText_password.addTextChangedListener(loginFieldsWatcher);
        ((EditText) findViewById(R.id.edittext_email)).addTextChangedListener(loginFieldsWatcher);

        // Register to "user state" changes
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

        Bundle extras = getIntent().getExtras();
        // Without extras, or with the flag false, both fields start empty and nothing is checked.
        if (extras != null) {
            boolean loadedFromLogin = extras.getBoolean("loaded_from_login");
            if (loadedFromLogin) {
                // The fields are prefilled from stored credentials, and processLoginResult then
                // reads the engine's current status without sending a new login.
                editText_password.setText(UserAccountEngine.getUserPassword());
                ((EditText) findViewById(R.id.edittext_email)).setText(UserAccountEngine.getEmailForBackup());
                processLoginResult();

            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop receiving further "user state" changes
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only acts while a reset is pending; the resulting cancelled message is ignored by the
        // handler.
        if (resetPasswordRequest != null) {
            resetPasswordRequest.cancel(true);
            resetPasswordRequest = null;
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        // The page background comes from SkinHelper, set before the title bar and button
        // backgrounds.
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        setBackgroundById(R.id.layout_log_in_titlebar);
        setBackgroundById(R.id.button_log_in_cancel);
        setBackgroundById(R.id.button_log_in_login);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void cancelClick(View v) {
        onBackPressed();
    }

    public void loginClick(View v) {
        String email = ((EditText) findViewById(R.id.edittext_email)).getText().toString();
        String password = ((EditText) findViewById(R.id.edittext_password)).getText().toString();

        // Email and password are read on every tap, but only used when no login is already
        // running.
        if (!isLogginIn) {
            loadingView.setVisibility(View.VISIBLE);
            isLogginIn = true;
            // Flag the login as started by the user before calling loginToAccount()
            UserAccountEngine.setIsManualLogin(true);
            // Nothing is returned here; this screen reacts to the outcome in processLoginResult
            // through the user-state receiver.
            UserAccountEngine.loginToAccount(email, password);
        }
    }

    public void onClickForgotPass(View v) {
        LayoutInflater factory = LayoutInflater.from(this);

        // dialog_forgot_pass is a layout having an EditText for the user to enter his mail
        final View textEntryView = factory.inflate(R.layout.dialog_forgot_pass, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_account_email_text));
        // No icon
        builder.setIcon(0);

        // Add the text-entry layout as the dialog view
        builder.setView(textEntryView);

        // The cancel button
        builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        // The send button
        builder.setPositiveButton(getString(R.string.button_send),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText editText_mail = (EditText) textEntryView.findViewById(R.id.edit_mail);
                        // An empty address shows an error and hides the keyboard; AlertDialog
                        // buttons close the dialog on click, so the user must reopen it to try
                        // again.
                        if (editText_mail.getText().toString().length() < 1) {

                            AlertDialog dialog2 = AlertDialogMaker.getNeutralCustomDialog(ActivityPartnerLogin.this, getString(R.string.error),
                                    getString(R.string.activity_log_in_email_cannot_be_empty));
                            dialog2.show();

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText_mail.getWindowToken(), 0);

                        } else {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText_mail.getWindowToken(), 0);
                            try {
                                // If this throws, the stack trace is printed, no overlay is shown
                                // and resetPasswordRequest is not assigned.
                                resetPasswordRequest = UserAccountEngine.requestPassword(editText_mail.getText().toString(), requestHandler);
                                loadingView.setVisibility(View.VISIBLE);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        // Back and outside taps do not close the dialog; only Cancel or Send do.
        builder.setCancelable(false);
        builder.show();

    }

    private void enableDisableLogin() {
        EditText editText_password = (EditText) findViewById(R.id.edittext_password);
        EditText editText_email = (EditText) findViewById(R.id.edittext_email);
        Button buttonLogin = (Button) findViewById(R.id.button_log_in_login);
        // Both fields must be non-empty. For example, email "a" with an empty password gives a
        // disabled button with grey text rgb(84, 84, 84); filling both gives an enabled button
        // with white text.
        if ((editText_email.length() > 0) && (editText_password.length() > 0)) {
            buttonLogin.setEnabled(true);
            buttonLogin.setTextColor(Color.rgb(255, 255, 255));
        } else {
            buttonLogin.setEnabled(false);
            buttonLogin.setTextColor(Color.rgb(84, 84, 84));
        }

    }

    private void processLoginResult() {
        // Cleared before the status check, so every branch, including CONNECTING, ends the loading
        // state and allows another login tap.
        isLogginIn = false;
        loadingView.setVisibility(View.GONE);

        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            // In app mode 2 the user goes home whatever the companion status is.
            if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
                setResult(RESULT_OK);
                jumpToHome();
            } else if (UserAccountEngine.userInfo.getCompanionStatus() == 1) {
                DisplayLogger.instance().debugLog(true, "**** ActivityPartnerLogin", "calling showPasswordOrAcceptDecline()");
                showPasswordOrAcceptDecline();
                return;
            } else {
                setResult(RESULT_OK);
                jumpToHome();
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            // loginError is matched by substring; a message containing neither "Invalid Email" nor
            // "Invalid Password" shows no alert.
            String errorMessage = UserAccountEngine.loginError;
            DisplayLogger.instance().debugLog(true, "PartnerLogin", "processLoginResult INVALID errorMessage->" + errorMessage);

            if (errorMessage.contains("Invalid Email")) {
                //show no_email error message
                showErrorMessage(getString(R.string.account_no_email_error), getString(R.string.login_error));
            } else if (errorMessage.contains("Invalid Password")) {
                //show no_password error message
                showErrorMessage(getString(R.string.account_wrong_password_error), getString(R.string.login_error));
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            // An inactive account still counts as a successful login and goes home.
            setResult(RESULT_OK);
            jumpToHome();
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {

        } else {
            // Any status not handled above is logged and shows a generic login error.
            DisplayLogger.instance().debugLog(true, "UserAccountEngine", "setUserStatus->" + "OTHER");
            showErrorMessage(getString(R.string.activity_backup_custom_dialog_there_was),
                    getString(R.string.login_error));
        }
    }


    /**
     * Shows the result of the password reset request. If the response can't be parsed, shows an error message.
     *
     */
    private void processChangePasswordResponse(String string) {
        try {
            JSONObject jsonObj = new JSONObject(string);
            // The reply is expected as {"response": {"status": ..., "email": ...}}; a missing
            // "response" object, or a missing "email" with status 200, throws into the catch.
            JSONObject responseJson = jsonObj.getJSONObject("response");
            // optInt gives 0 when "status" is absent, and a status other than 200 or 401 shows no
            // dialog at all.
            int httpStatus = responseJson.optInt("status");
            if (httpStatus == 200) {
                String mail = responseJson.getString("email");
                AlertDialog dialog2 = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.info), getString(R.string.activity_log_in_please_check, mail));
                dialog2.show();
            } else if (httpStatus == 401) {
                // A 401 tells the user the reset could not be done for that address.
                AlertDialog dialog2 = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error), getString(R.string.activity_log_in_reset_password));
                dialog2.show();
            }
        } catch (JSONException e) {
            showErrorMessage(getString(R.string.activity_backup_custom_dialog_there_was),
                    getString(R.string.change_password) + " " + getString(R.string.error));
        }
    }

    private void showErrorMessage(String errorMessage, String title) {
        // The callee takes the title first, so the arguments are passed in reverse order from this
        // method's parameters.
        showFailureAlertWithTitleAndMessage(title, errorMessage);
    }
}
