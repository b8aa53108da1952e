/*
 * Lets a user whose account is waiting for activation resend the activation email, log out, or
 * cancel. onCreate fills the email field from UserAccountEngine's backup email and reads two
 * launch flags from the intent extras. resendActivationEmailClick shows a progress dialog and
 * stores the pending request, which onPause cancels. RequestHandler dismisses the dialog, sends
 * the reply on by HTTP status, and clears the stored request. Both a confirmed resend and logout
 * return result 1222, and ActivityBackupAccountWait closes itself on that code.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBackupAccountResend extends SuperActivity {

    private final RequestHandler requestHandler = new RequestHandler(this);
    private TextView textAccount;
    private ProgressDialog progress;
    private NetworkRequest resendActivationRequest;
    /**
     * Read once in onCreate and used by both the resend request and the success message, not taken
     * from the field's text; it may be null.
     */
    private String email;

    /**
     * Both flags come from intent extras; if either is true, cancelClick returns RESULT_OK,
     * otherwise it finishes with no result set.
     */
    private boolean loadedFromFirstLaunchSignup;
    private boolean loadedFromNoAccountReminder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_backup_account_resend);
        {
            View sm = findViewById(R.id.layout_backup_account_resend_titlebar);
            ViewCompat.setOnApplyWindowInsetsListener(sm, (v, insets) -> {
                Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, i.top, 0, 0);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        textAccount = findViewById(R.id.edittext_email);

        // A single dialog is reused for each resend; the handler, onPause and an encoding failure
        // all dismiss it.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.progress_bar_please_wait));

        email = UserAccountEngine.getEmailForBackup();
        if (email != null) {
            textAccount.setText(email);
        }

        Bundle b = getIntent().getExtras();
        if (b != null) {
            loadedFromFirstLaunchSignup = b.getBoolean("loaded_from_firstlaunchsignup");
            loadedFromNoAccountReminder = b.getBoolean("loaded_from_no_backup_reminder");
        }
    }


    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_backup_account_resend_titlebar);
        setBackgroundById(R.id.button_backup_account_resend_cancel);
        setBackgroundById(R.id.button_backup_account_resend);
        setBackgroundById(R.id.button_backup_account_log_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler clears the stored request when a reply arrives, so only an unfinished
        // request is cancelled here along with its dialog.
        if (resendActivationRequest != null) {
            resendActivationRequest.cancel(true);
            resendActivationRequest = null;
            progress.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void cancelClick(View v) {
        if (loadedFromNoAccountReminder)
            setResult(Activity.RESULT_OK);
        else if (loadedFromFirstLaunchSignup)
            setResult(Activity.RESULT_OK);
        this.finish();
    }

    public void resendActivationEmailClick(View v) {
        try {
            progress.show();
            // Replaces any earlier stored request, so onPause cancels only the latest one.
            resendActivationRequest = UserAccountEngine.resendActivation(email, requestHandler);
        } catch (UnsupportedEncodingException e) {
            progress.dismiss();
            e.printStackTrace();
        }
    }

    public void logOutClick(View v) {
        // Clears the client manager's credentials and the engine's login state before returning
        // 1222, so the waiting screen that started this one closes as well.
        ApplicationPeriodTrackerLite.getAmazonClientMgr().clearCredentials();
        UserAccountEngine.processLogoutResponse();
        this.setResult(1222);
        this.finish();
    }

    private static class RequestHandler extends Handler {
        WeakReference<ActivityBackupAccountResend> parentReference;

        public RequestHandler(ActivityBackupAccountResend context) {
            parentReference = new WeakReference<ActivityBackupAccountResend>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cancelled requests are ignored, so no dialog appears after onPause.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                return;

            ActivityBackupAccountResend context = parentReference.get();
            context.progress.dismiss();
            Map resultMap = (Map) msg.obj;
            int statusCode = Integer.valueOf(resultMap.get("http_status")
                    .toString());
            String method_name = String.valueOf(resultMap.get("request_name"));
            // HTTP 200 or 201 counts as success; any other status shows the resend error.
            if (statusCode == 200 || statusCode == 201) {
                String response = resultMap.get("input_stream").toString();
                context.processCorrectResponse(response, method_name);
            } else {
                context.processErrorResponse(method_name);
            }
            // Clearing the field marks that nothing is pending, so a later onPause neither cancels
            // nor dismisses again.
            context.resendActivationRequest = null;
        }
    }

    /**
     * Handles only "resendActivation". An inner status other than 200, or unparsable JSON, shows
     * the same error as an HTTP failure; on 200, confirming the dialog returns 1222 and goes back.
     */
    private void processCorrectResponse(String response, String method_name) {
        try {
            JSONObject jObject = new JSONObject(response).getJSONObject("response");
            if (method_name.equalsIgnoreCase("resendActivation")) {
                int status = jObject.optInt("status");
                if (status == 200) {
                    AlertDialog dialog = this.getDialogNeutral(
                            getString(R.string.info),
                            getString(R.string.resend_activation_alert_text, email),
                            getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityBackupAccountResend.this.setResult(1222);
                                    onBackPressed();
                                }
                            });
                    dialog.show();
                } else {
                    processErrorResponse(method_name);
                }
            }
        } catch (JSONException e) {
            processErrorResponse(method_name);
        }
    }

    private void processErrorResponse(String method_name) {
        if (method_name.equalsIgnoreCase("resendActivation")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.social_resend_activation_error));
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
