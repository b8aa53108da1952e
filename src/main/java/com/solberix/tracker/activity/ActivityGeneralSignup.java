/*
 * Shows the account prompt for backups, choosing in onResume between an inactive-account view, a
 * no-backup view, or closing at once when the account is already active. The choice depends on the
 * "is_from_account" extra, the stored backup email and the account status. The create-account,
 * log-in and account buttons start child screens with request 8000, and onActivityResult maps
 * their result codes to finishing, staying, or offering a restore. Resending activation shows a
 * progress dialog and sends a request whose reply reaches RequestHandler on a Message. The handler
 * dismisses the dialog, parses the reply and shows a success or error dialog, and onPause cancels
 * a request still pending.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityGeneralSignup extends SuperActivity {
    /**
     * The same number 8000 also appears below as a literal request code and result code.
     */
    public static final int FINISH_GENERAL_SIGNUP_CODE = 8000;
    /**
     * Created in the constructor and handed to every resend request as the receiver of its reply.
     */
    private final ActivityGeneralSignup.RequestHandler requestHandler;
    private ProgressDialog progress;
    private TextView textAccount;
    private TextView noBackupMessageTextView;
    private TextView inactiveMessageTextView;
    private View noBackupContainer;
    private View inactiveContainer;
    private String email;
    private boolean isFromAccount;
    /**
     * Non-null only while a resend request is pending. It is cleared by the handler when a reply
     * is handled, or by onPause after cancelling.
     */
    private NetworkRequest resendActivationRequest;

    public ActivityGeneralSignup() {
        this.requestHandler = new ActivityGeneralSignup.RequestHandler(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_general_signup);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_general_signup_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            // When the extra is absent, getBoolean returns false, so the screen runs in normal
            // mode.
            this.isFromAccount = b.getBoolean("is_from_account");
        }

        this.textAccount = (TextView)this.findViewById(R.id.textview_general_signup_account_details);
        this.noBackupMessageTextView = (TextView)this.findViewById(R.id.textview_general_signup_message);
        this.inactiveMessageTextView = (TextView)this.findViewById(R.id.textview_general_signup_inactive_message);
        this.noBackupContainer = this.findViewById(R.id.layout_general_signup_no_backup_container);
        this.inactiveContainer = this.findViewById(R.id.layout_general_signup_inactive_container);
        this.progress = new ProgressDialog(this);
        this.progress.setMessage(this.getString(R.string.progress_bar_please_wait));
        // Marks the no-account notification as tapped each time this screen is created.
        ApplicationPeriodTrackerLite.setNoAccountNotificationStatusTapped(true);
    }

    protected void applySkin() {
        this.skinName = ApplicationPeriodTrackerLite.getSkin();
        this.findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        this.setBackgroundById(R.id.layout_general_signup_titlebar);
        this.setBackgroundById(R.id.button_general_signup_cancel);
        this.setBackgroundById(R.id.textview_general_signup);
    }

    protected void onResume() {
        super.onResume();
        this.applySkin();
        String activateExpiredMessage;
        if (this.isFromAccount) {
            this.inactiveContainer.setVisibility(View.GONE);
            this.noBackupContainer.setVisibility(View.VISIBLE);
            this.noBackupMessageTextView.setText(this.getString(R.string.account_message_4));
            this.findViewById(R.id.include_general_signup_login_line).setVisibility(View.GONE);
            this.findViewById(R.id.layout_general_signup_login).setVisibility(View.GONE);
        } else {
            this.email = UserAccountEngine.getEmailForBackup();
            // An inactive account with an email shows the inactive view, with the activation days
            // left inserted as text. An active account with an email closes the screen. Every
            // other case shows the no-backup view, and the login row is hidden when activation has
            // expired.
            if (this.email.length() > 0 && UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
                this.inactiveContainer.setVisibility(View.VISIBLE);
                this.noBackupContainer.setVisibility(View.GONE);
                this.textAccount.setText(this.email);
                activateExpiredMessage = this.getString(R.string.account_message_2, new Object[]{"" + UserAccountEngine.activationExpirationDaysLeft});
                this.inactiveMessageTextView.setText(activateExpiredMessage);
            } else if (this.email.length() > 0 && UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                // The screen finishes from onResume without setting a result, so the caller gets
                // the default result.
                this.finish();
            } else {
                this.inactiveContainer.setVisibility(View.GONE);
                this.noBackupContainer.setVisibility(View.VISIBLE);
                if (ApplicationPeriodTrackerLite.hasActivationExpired()) {
                    this.noBackupMessageTextView.setText(this.getString(R.string.account_message_3));
                    this.findViewById(R.id.include_general_signup_login_line).setVisibility(View.GONE);
                    this.findViewById(R.id.layout_general_signup_login).setVisibility(View.GONE);
                } else {
                    activateExpiredMessage = this.getString(R.string.no_account_text1) + "\n\n" + this.getString(R.string.no_account_text2);
                    this.noBackupMessageTextView.setText(activateExpiredMessage);
                    this.findViewById(R.id.include_general_signup_login_line).setVisibility(View.VISIBLE);
                    this.findViewById(R.id.layout_general_signup_login).setVisibility(View.VISIBLE);
                }
            }
        }

    }

    public void onPause() {
        // A pending request is cancelled and the progress dialog dismissed here. The handler drops
        // messages marked REQUEST_CANCELLED, so it would not dismiss the dialog itself.
        if (this.resendActivationRequest != null) {
            this.resendActivationRequest.cancel(true);
            this.resendActivationRequest = null;
            this.progress.dismiss();
        }

        super.onPause();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resultCode of -1 is RESULT_OK. It closes this screen with OK only in account mode; in
        // normal mode the screen stays open.
        if (requestCode == 8000) {
            if (resultCode == -1) {
                if (this.isFromAccount) {
                    this.setResult(-1);
                    this.finish();
                }
            } else {
                AlertDialog.Builder builder;
                // A child result of 8000 closes this screen with OK. A result of 1500 offers a
                // restore when the app holds no data, and otherwise also closes with OK.
                if (resultCode == 8000) {
                    this.setResult(-1);
                    this.finish();
                } else if (resultCode == 1500) {
                    if (CommonUtils.isAppDataEmpty()) {
                        builder = new AlertDialog.Builder(this);
                        builder.setMessage(this.getString(R.string.activity_backup_support_would_you_like));
                        builder.setPositiveButton(this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The restore screen is started with request 8000, so its result
                                // comes back through this same method.
                                Intent performRestoreIntent = new Intent(ActivityGeneralSignup.this, ActivityRestore.class);
                                performRestoreIntent.putExtra("loaded_from_no_backup_reminder", true);
                                ActivityGeneralSignup.this.startActivityForResult(performRestoreIntent, 8000);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent performBackupIntent = (new Intent(ActivityGeneralSignup.this, ActivityBackup.class)).putExtra("from", "login");
                                dialog.dismiss();
                                // Declining the restore closes the screen without setting a
                                // result.
                                ActivityGeneralSignup.this.finish();
                            }
                        });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    } else {
                        this.setResult(-1);
                        this.finish();
                    }
                }
            }
        } else if (resultCode == 8000) {
            this.setResult(-1);
            this.finish();
        }

    }

    public void cancelClick(View view) {
        this.onBackPressed();
    }

    public void clickCreateAccount(View view) {
        Intent intent = new Intent(this, ActivityNewAccount.class);
        intent.putExtra("loaded_from_no_backup_reminder", true);
        this.startActivityForResult(intent, 8000);
    }

    public void clickLogIn(View view) {
        Intent intent = new Intent(this, ActivityLogIn.class);
        intent.putExtra("loaded_from_settings", true);
        this.startActivityForResult(intent, 8000);
    }

    public void clickResendActivationEmail(View view) {
        try {
            // The progress dialog is shown before the request. It is dismissed by the handler, on
            // pause, or immediately if encoding fails.
            this.progress.show();
            // The reply is delivered to requestHandler, which dismisses the progress dialog and
            // clears this field.
            this.resendActivationRequest = UserAccountEngine.resendActivation(this.email, this.requestHandler);
        } catch (UnsupportedEncodingException e) {
            this.progress.dismiss();
            e.printStackTrace();
        }

    }

    public void clickAccount(View view) {
        Intent intent = new Intent(this, ActivityGeneralSignup.class);
        intent.putExtra("is_from_account", true);
        // Opens a second copy of this screen in account mode. An OK result from that copy reaches
        // the branch above with isFromAccount false, so this screen stays open.
        this.startActivityForResult(intent, 8000);
    }

    private void processCorrectResponse(String resp, String requestName) {
        try {
            // The reply must hold a top-level "response" object. If it is missing or the JSON is
            // malformed, the JSONException path shows the error dialog.
            JSONObject resobj = (new JSONObject(resp)).getJSONObject("response");
            if (requestName.equalsIgnoreCase("resendActivation")) {
                String text;
                // optInt returns 0 when "status" is absent, so a response without status shows the
                // error dialog just as a non-200 status does.
                if (resobj.optInt("status") == 200) {
                    text = String.format(this.getString(R.string.resend_activation_alert_text), this.email);
                    AlertDialogMaker.getNeutralCustomDialog(this, this.getString(R.string.info), text, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Result 1222 is set before going back, so the caller can tell that an
                            // activation email was sent.
                            ActivityGeneralSignup.this.setResult(1222);
                            ActivityGeneralSignup.this.onBackPressed();
                        }
                    }).show();
                } else {
                    this.processErrorResponse(requestName);
                }
            }
        } catch (JSONException e) {
            this.processErrorResponse(requestName);
        }

    }

    /**
     * Only the "resendActivation" request name produces a dialog. Any other name is ignored.
     */
    private void processErrorResponse(String requestName) {
        if (requestName.equalsIgnoreCase("resendActivation")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.social_resend_activation_error));
            // A null listener means the OK button only dismisses the dialog.
            builder.setPositiveButton(this.getString(R.string.button_ok), (DialogInterface.OnClickListener)null);
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    private static class RequestHandler extends Handler {
        /**
         * A weak reference, so a reply still in flight does not keep the activity alive.
         */
        WeakReference<ActivityGeneralSignup> parentReference;

        public RequestHandler(ActivityGeneralSignup parent) {
            this.parentReference = new WeakReference<>(parent);
        }

        public void handleMessage(Message message) {
            // Null messages and cancelled requests are ignored entirely, without dismissing the
            // dialog or clearing the request.
            if (message != null && message.what != GeneralHttpClient.REQUEST_CANCELLED) {
                ActivityGeneralSignup activity = this.parentReference.get();
                activity.progress.dismiss();
                Map<String, Object> extras = (Map)message.obj;
                // The message object is a map with "http_status", "request_name" and
                // "input_stream". Status 200 or 201 parses the body, while any other status, such
                // as 404, shows the error dialog.
                int http_status = Integer.valueOf(extras.get("http_status").toString());
                String requestName = String.valueOf(extras.get("request_name"));
                if (http_status == 200 || http_status == 201) {
                    String resp = extras.get("input_stream").toString();
                    activity.processCorrectResponse(resp, requestName);
                } else {
                    activity.processErrorResponse(requestName);
                }

                // Cleared after handling, so a later onPause does not try to cancel a finished
                // request.
                activity.resendActivationRequest = null;
            }
        }
    }
}
