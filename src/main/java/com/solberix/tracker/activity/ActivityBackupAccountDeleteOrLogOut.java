/*
 * Shows the backup account screen and runs logout, password reset, email change and account
 * deletion. onCreate picks one of two layouts depending on whether the engine status is INVALID.
 * onResume applies the skin, fills the form through updateUI and starts listening for user-state
 * broadcasts, each of which calls updateUI again; onPause stops listening and cancels the requests
 * held in requestsMap. Each click handler starts a UserAccountEngine request with requestHandler
 * and stores it in requestsMap under its name. The handler hides the progress overlay, routes the
 * reply to processCorrectResponse or processErrorResponse by HTTP status and request_name, and
 * then removes the map entry.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBackupAccountDeleteOrLogOut extends ActivityBackupSupport {
    /**
     * Every request started from this screen reports back through this one handler, which holds
     * the activity only through a weak reference so a pending request does not keep it in memory.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);
    private RelativeLayout progress;
    private TextView progressText;
    private EditText email;
    /**
     * Set only by updateUI in the ACTIVE state; the change-password and change-email clicks refuse
     * to run while it is null or its email is empty.
     */
    private UserProfile user;

    /**
     * Pending requests keyed by name ("requestPassword", "resetEmail", "deleteAccount"); the
     * handler removes the entry named by the reply's request_name, and onPause cancels what is
     * left.
     */
    private Map<String, NetworkRequest> requestsMap;

    String resetPassResult;
    String resetEmailResult;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVALID gets the logout layout and every other status gets the delete layout; both
        // layouts use the same titlebar id, so the inset listener is attached the same way in
        // either branch.
        if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            this.setContentView(R.layout.activity_backup_account_logout);
            {
                View sm = findViewById(R.id.layout_backup_account_delete_titlebar);
                // Pads the titlebar top by the system-bar inset so it sits below the status bar,
                // and consumes the insets so its children receive none.
                ViewCompat.setOnApplyWindowInsetsListener(sm, (v, insets) -> {
                    Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(0, i.top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });
            }
        } else {
            this.setContentView(R.layout.activity_backup_account_delete);
            {
                View sm = findViewById(R.id.layout_backup_account_delete_titlebar);
                ViewCompat.setOnApplyWindowInsetsListener(sm, (v, insets) -> {
                    Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(0, i.top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });
            }
        }
        // Created here so the map exists before onResume and the click handlers start requests
        // against it.
        requestsMap = new HashMap<String, NetworkRequest>();
        progress = findViewById(R.id.layout_loading);
        progressText = findViewById(R.id.textView_loading);

    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(
                SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_backup_account_delete_titlebar);
        setBackgroundById(R.id.button_backup_account_delete_back);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both run on every resume, so a skin or account status change made on another screen
        // shows on return.
        applySkin();
        updateUI();
        // Registered only while resumed and paired with the unregister in onPause, so updateUI
        // never runs from a broadcast while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                userStateChangeReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
        // Cancelling here stops replies being handled after the screen leaves the foreground; the
        // handler drops any message whose what is REQUEST_CANCELLED.
        WebServiceManager.cancelAllServerRequests(requestsMap);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Maps the engine status to the form. ACTIVE shows the logged-in user's email read-only, and
     * INVALID shows the stored backup email and password. CONNECTING or UNKNOWN shows the progress
     * overlay, LOGGED_OUT returns result 1222 and goes back, and any other status just finishes.
     * The overlay is hidden first so that only the connecting states leave it visible.
     */
    private void updateUI() {
        progress.setVisibility(View.INVISIBLE);
        if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {

            email = ((EditText) findViewById(R.id.edittext_email));
            email.setEnabled(false);

            user = ApplicationPeriodTrackerLite.getLoggedUser();
            if (user != null)
                email.setText(user.getEmail());
        } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            email = ((EditText) findViewById(R.id.edittext_email));
            email.setEnabled(false);

            email.setText(UserAccountEngine.getEmailForBackup());
            ((TextView) findViewById(R.id.edittext_password)).setText(UserAccountEngine.getUserPassword());
        } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_CONNECTING
                || UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
            progress.setVisibility(View.VISIBLE);
        } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {

            // Result code 1222 is set before leaving; a successful account deletion sends the same
            // code.
            this.setResult(1222);
            onBackPressed();
        } else {
            this.finish();
        }
    }

    //------------ logout------------
    private void proceedWithLogout() {
        // Nothing here closes the screen; it leaves only when updateUI later sees LOGGED_OUT, for
        // example after a user-state broadcast.
        progress.setVisibility(View.VISIBLE);
        // App mode 0 logs out through UserAccountEngine; any other mode logs out the companion
        // through PartnerWebServiceEngine.
        if (ApplicationPeriodTrackerLite.getAppMode() != 0) {
            PartnerWebServiceEngine.getInstance().logoutCompanion();
        } else {
            UserAccountEngine.logoutFromAccount();
        }
    }

    public void cancelClick(View v) {
        onBackPressed();
    }

    public void logOutClick(View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The wording changes when TTC mode is on; only the positive button goes on to
        // proceedWithLogout, and cancel does nothing.
        if(TTCManager.isTTCModeEnabled()){
            builder.setMessage(getString(R.string.logging_out_message_with_ttc));
        }else {
            builder.setMessage(getString(R.string.logging_out_message));
        }
        builder.setPositiveButton(
                getString(R.string.logout_text),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        proceedWithLogout();
                    }
                });

        builder.setNegativeButton(getString(R.string.button_cancel), null);
        AlertDialog dialog = builder.create();
        // An exception from showing the dialog is swallowed, so a failed show leaves the screen as
        // it was and starts no logout.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }

    //--------------------------------------
    // Change password
    //--------------------------------------
    public void changePassClick(View v) {
        resetPassResult = null;
        resetEmailResult = null;
        // Stops with an error dialog before any request is made when there is no logged-in user or
        // its email is empty.
        if (user == null || user.getEmail().length() == 0) {
            AlertDialog dialog = this
                    .getDialogNeutral(
                            getString(R.string.error),
                            getString(R.string.activity_log_in_email_cannot_be_empty),
                            getString(R.string.button_ok), null);
            dialog.show();
            return;
        }
        try {
            // Registered as "requestPassword"; processCorrectResponse matches the reply's
            // request_name against "REQUESTPASSWORD" ignoring case. The overlay is shown only
            // after the request is created, so an encoding failure leaves it hidden.
            NetworkRequest resetPasswordTask = UserAccountEngine
                    .requestPassword(user.getEmail(), requestHandler);
            WebServiceManager.addServerRequest(requestsMap, "requestPassword",
                    resetPasswordTask);
            progress.setVisibility(View.VISIBLE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------
    // Change email
    //--------------------------------------
    public void changeEmailClick(View v) {
        resetPassResult = null;
        resetEmailResult = null;
        if (user == null || user.getEmail().length() == 0) {
            AlertDialog dialog = this
                    .getDialogNeutral(
                            getString(R.string.error),
                            getString(R.string.activity_log_in_email_cannot_be_empty),
                            getString(R.string.button_ok), null);
            dialog.show();
            return;
        }
        try {
            // Unlike requestPassword, this call takes no email argument; the user check above
            // still gates it.
            NetworkRequest resetEmailTask = UserAccountEngine
                    .resetEmail(requestHandler);
            WebServiceManager.addServerRequest(requestsMap, "resetEmail",
                    resetEmailTask);
            progress.setVisibility(View.VISIBLE);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    //--------------------------------------
    // Delete account
    //--------------------------------------
    public void deleteAcountClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.activity_backup_support_delete_account));
        builder.setMessage(getString(R.string.dialog_delete_account_text));
        builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The backup schedule is cleared only once deletion is confirmed.
                        ApplicationPeriodTrackerLite.setBackupSchedule("");
                        // Only the delete flow sets the overlay text; the other actions show the
                        // overlay with whatever text it already holds.
                        progressText.setText(getString(R.string.progress_bar_please_wait));
                        progress.setVisibility(View.VISIBLE);

                        NetworkRequest deleteAccountTask =
                                UserAccountEngine.deleteAccount(requestHandler);
                        WebServiceManager.addServerRequest(requestsMap, "deleteAccount", deleteAccountTask);
                    }
                });
        // Cancel only dismisses the dialog, so the schedule is kept and no request is sent.
        builder.setNeutralButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Receives each finished request as a Message and forwards its result to the activity's
     * response methods.
     */
    private static class RequestHandler extends Handler {
        WeakReference<ActivityBackupAccountDeleteOrLogOut> parentReference;

        public RequestHandler(ActivityBackupAccountDeleteOrLogOut context) {
            parentReference = new WeakReference<ActivityBackupAccountDeleteOrLogOut>(
                    context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cancelled requests are dropped before any UI or map work.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                return;

            ActivityBackupAccountDeleteOrLogOut context = parentReference.get();
            if (!context.isFinishing() && context.progress != null)
                context.progress.setVisibility(View.INVISIBLE);

            // msg.obj is a map with http_status, request_name and, on success, input_stream
            // holding the body text. For example, 201 is treated as success just like 200, while
            // 401 or 500 goes to processErrorResponse.
            Map resultMap = (Map) msg.obj;
            int statusCode = Integer.valueOf(resultMap.get("http_status").toString());
            String method_name = String.valueOf(resultMap.get("request_name"));
            if (statusCode == 200 || statusCode == 201) {
                String response = resultMap.get("input_stream").toString();
                context.processCorrectResponse(response, method_name);
            } else {
                context.processErrorResponse(method_name);
            }

            // The entry is removed by the reply's name after both success and failure, so
            // requestsMap holds only requests still pending.
            WebServiceManager.removeServerRequest(context.requestsMap, method_name, false);
        }

    }

    /**
     * Reads the "response" object from the body and branches on the request name. For password and
     * email, an inner status of 200 shows the returned email in an info dialog and 401 shows an
     * error. A deleteAccount reply logs the user out locally, returns 1222 and goes back without
     * reading the inner status. Malformed JSON, or a status of 200 with no email, falls back to
     * processErrorResponse.
     */
    private void processCorrectResponse(String response, String method_name) {
        try {
            JSONObject jObject = new JSONObject(response).getJSONObject("response");
            if (method_name.equalsIgnoreCase("REQUESTPASSWORD")) {
                // optInt reads a missing status as 0, which matches neither branch, so no dialog
                // is shown.
                int status = jObject.optInt("status");
                if (status == 200) {
                    String email = jObject.getString("email");
                    AlertDialog dialog = this
                            .getDialogNeutral(
                                    getString(R.string.info),
                                    getString(R.string.activity_log_in_please_check,
                                            email),
                                    getString(R.string.button_ok), null);
                    dialog.show();
                } else if (status == 401) {
                    AlertDialog dialog = this
                            .getDialogNeutral(
                                    getString(R.string.error),
                                    getString(R.string.activity_log_in_reset_password),
                                    getString(R.string.button_ok), null);
                    dialog.show();
                }
            } else if (method_name.equalsIgnoreCase("resetEmail")) {
                int status = jObject.optInt("status");
                if (status == 200) {
                    String email = jObject.getString("email");
                    AlertDialog dialog = this
                            .getDialogNeutral(
                                    getString(R.string.info),
                                    getString(R.string.account_change_email,
                                            email),
                                    getString(R.string.button_ok), null);
                    dialog.show();
                } else if (status == 401) {
                    AlertDialog dialog = this
                            .getDialogNeutral(
                                    getString(R.string.error),
                                    getString(R.string.reset_email_failed),
                                    getString(R.string.button_ok), null);
                    dialog.show();
                }
            } else if (method_name.equalsIgnoreCase("deleteAccount")) {
                UserAccountEngine.processLogoutResponse();
                this.setResult(1222);
                onBackPressed();
            }
        } catch (JSONException e) {
            processErrorResponse(method_name);
        }
    }

    /**
     * Shows the same generic error for each of the three known request names; any other name shows
     * nothing.
     */
    private void processErrorResponse(String method_name) {

        if (method_name.equalsIgnoreCase("REQUESTPASSWORD")) {
            AlertDialog dialog = this.getDialogNeutral(
                    getString(R.string.error),
                    getString(R.string.activity_backup_custom_dialog_there_was),
                    getString(R.string.button_ok), null);
            dialog.show();
        } else if (method_name.equalsIgnoreCase("resetEmail")) {
            AlertDialog dialog = this.getDialogNeutral(
                    getString(R.string.error),
                    getString(R.string.activity_backup_custom_dialog_there_was),
                    getString(R.string.button_ok), null);
            dialog.show();
        } else if (method_name.equalsIgnoreCase("deleteAccount")) {
            AlertDialog dialog = this.getDialogNeutral(
                    getString(R.string.error),
                    getString(R.string.activity_backup_custom_dialog_there_was),
                    getString(R.string.button_ok), null);
            dialog.show();
        }
    }

    /**
     * Reruns updateUI on each user-state broadcast while the screen is resumed, so a status change
     * refreshes the form or closes the screen.
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };
}
