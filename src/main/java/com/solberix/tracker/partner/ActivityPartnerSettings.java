/*
 * Shows the partner account screen and keeps it in step with the user account engine. updateUI
 * reads UserAccountEngine's status and companion status and picks which texts, the loading view
 * and the delete section are visible. Three local broadcast receivers are registered in onResume
 * and removed in onPause, so status changes, partner logout and partner alerts only reach the
 * screen while it is in the foreground. The logout and delete dialogs show the loading view,
 * cancel partner data download and backup, then ask PartnerWebServiceEngine to log out or delete.
 * Leaving goes through finishActivity, which picks the next screen from whether the database is
 * empty.
 */
package com.solberix.tracker.partner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityPartnerSettings extends SuperActivity {

    /**
     * Overlay shown while a login, logout or delete is in progress. It is looked up in onCreate,
     * so it can only be used after that.
     */
    private View loadingView;
    /**
     * Label inside loadingView whose text names the operation that is running.
     */
    private TextView loadingTextView;

    /**
     * Redraws the screen on each UserAccountEngine.USER_STATE_BROADCAST, so status changes made
     * elsewhere show up without leaving the page.
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    /**
     * Closes the screen when the "PTCompanionLoggedOut" local broadcast arrives, through
     * finishActivity rather than plain finish.
     */
    private BroadcastReceiver companionHasLoggedOut = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishActivity();
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_partner_settings);

        View rootView = findViewById(R.id.layout_partner_settings_titlebar);
        // Pads only the title bar's top by the system bar inset so its content sits below the
        // status bar. Returning CONSUMED stops these insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (insetView, windowInsets) -> {
            Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            insetView.setPadding(0, systemBarsInsets.top, 0, 0); // status bar height

            return WindowInsetsCompat.CONSUMED;
        });

        // Both loading views are cached here because updateUI and the dialog handlers toggle them
        // repeatedly.
        loadingView = findViewById(R.id.layout_loading);
        loadingTextView = loadingView.findViewById(R.id.textView_loading);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // These registrations must stay paired with the unregister calls in onPause, so the
        // receivers only fire while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(companionHasLoggedOut, new IntentFilter("PTCompanionLoggedOut"));
        LocalBroadcastManager.getInstance(this).registerReceiver(homeCompanionAlertNotificationReceiver, new IntentFilter("PTCompanionAlertNotification"));

        // Called after registering so that a status change made while paused is shown. Any change
        // after this line is caught by userStateChangeReceiver.
        updateUI();

    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companionHasLoggedOut);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeCompanionAlertNotificationReceiver);
    }


    @Override
    protected void applySkin() {
        // Reads the current skin before recolouring the page background, title bar and back
        // button.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        View rootView = findViewById(R.id.root);
        rootView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        setBackgroundById(R.id.layout_partner_settings_titlebar);
        setBackgroundById(R.id.button_partner_settings_back);
    }

    public void onClickBack(View v) {
        onBackPressed();
    }

    /**
     * A null userInfo, or any companion status other than 1, takes the confirming dialog path.
     */
    public void onClickLogoutAccount(View v) {
        if (UserAccountEngine.userInfo == null || UserAccountEngine.userInfo.getCompanionStatus()!= 1)
            showLogoutAlert();
        else {
            // pending partner: log out of the account directly, without the alert
            UserAccountEngine.logoutFromAccount();
        }
    }

    public void onClickDeleteAccount(View v) {
        showDeleteAccountAlert();
    }


    /**
     * Rebuilds the screen from UserAccountEngine's status. It first resets every view to a
     * default: loading, account and data texts hidden; container, separator and delete section
     * shown. Each branch below then changes only what differs from that default.
     */
    private void updateUI() {
        TextView accountInfoTextView = findViewById(R.id.textview_partner_settings_accountinfo);
        TextView dataInfoTextView = findViewById(R.id.textview_partner_settings_datashare_info);

        loadingView.setVisibility(View.GONE);
        accountInfoTextView.setVisibility(View.GONE);
        dataInfoTextView.setVisibility(View.GONE);
        findViewById(R.id.layout_partner_settings_container).setVisibility(View.VISIBLE);
        findViewById(R.id.include_separator_delete).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_partner_delete_account).setVisibility(View.VISIBLE);

        // Connecting and unknown both mean the outcome is not known yet, so only the loading view
        // with the logging-in text is shown.
        if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_CONNECTING ||
                UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.logging_in_progress));

            findViewById(R.id.layout_partner_settings_container).setVisibility(View.GONE);
        } else {
            // Within the active status, companion status 2 shows the user's and the partner's
            // details. Any value other than 1 or 2 keeps the defaults from the reset above, with
            // both texts hidden.
            if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                if (UserAccountEngine.userInfo.getCompanionStatus() == 2) {
                    accountInfoTextView.setVisibility(View.VISIBLE);
                    accountInfoTextView.setText(getString(R.string.text_your_account, UserAccountEngine.userInfo.getEmail()));

                    // Partner details come from the CompanionInfo singleton, so they show whatever
                    // setParameters stored last.
                    dataInfoTextView.setVisibility(View.VISIBLE);
                    dataInfoTextView.setText(getString(R.string.partner_settings_active_info,
                            CompanionInfo.getInstance().getEmail(), CompanionInfo.getInstance().getSharedDataTypes()));

                } else if (UserAccountEngine.userInfo.getCompanionStatus() == 1) {
                    // pending partner: show the account and let the user accept or decline
                    accountInfoTextView.setVisibility(View.VISIBLE);
                    accountInfoTextView.setText(getString(R.string.text_your_account, UserAccountEngine.userInfo.getEmail()));

                    dataInfoTextView.setVisibility(View.GONE);

                    // The alert opens on every call of updateUI while the companion status stays
                    // 1, such as each resume or each user state broadcast.
                    showAcceptDeclineAlert();
                }

            } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
                // For an inactive account the email comes from getEmailForBackup instead of
                // userInfo, and the delete option is hidden.
                accountInfoTextView.setVisibility(View.VISIBLE);
                accountInfoTextView.setText(getString(R.string.text_your_account, UserAccountEngine.getEmailForBackup()));
                dataInfoTextView.setVisibility(View.GONE);

                findViewById(R.id.include_separator_delete).setVisibility(View.GONE);
                findViewById(R.id.layout_partner_delete_account).setVisibility(View.GONE);
            } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_INVALID) {
                // For an invalid login, the engine's loginError text is shown as the data line and
                // delete is hidden.
                String reason = UserAccountEngine.loginError;
                accountInfoTextView.setVisibility(View.VISIBLE);
                accountInfoTextView.setText(getString(R.string.text_your_account, UserAccountEngine.getEmailForBackup()));

                dataInfoTextView.setVisibility(View.VISIBLE);
                dataInfoTextView.setText(reason);

                findViewById(R.id.include_separator_delete).setVisibility(View.GONE);
                findViewById(R.id.layout_partner_delete_account).setVisibility(View.GONE);
            } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ERROR) {
                // The error status reads the email from userInfo directly, unlike the inactive and
                // invalid branches.
                accountInfoTextView.setVisibility(View.VISIBLE);
                accountInfoTextView.setText(getString(R.string.text_your_account, UserAccountEngine.userInfo.getEmail()));

                dataInfoTextView.setVisibility(View.VISIBLE);
                dataInfoTextView.setText(getString(R.string.activity_backup_custom_dialog_there_was));

                findViewById(R.id.include_separator_delete).setVisibility(View.GONE);
                findViewById(R.id.layout_partner_delete_account).setVisibility(View.GONE);
            } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {
                // No internet hides the account text and the whole settings container, leaving
                // only the generic error message.
                accountInfoTextView.setVisibility(View.GONE);
                dataInfoTextView.setVisibility(View.VISIBLE);
                dataInfoTextView.setText(getString(R.string.activity_backup_custom_dialog_there_was));

                findViewById(R.id.layout_partner_settings_container).setVisibility(View.GONE);
            } else if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
                // Logged out: nothing is drawn, and the screen closes through finishActivity.
                finishActivity();
            } else {
                // Any other status hides both texts and the container.
                accountInfoTextView.setVisibility(View.GONE);
                dataInfoTextView.setVisibility(View.GONE);
                this.findViewById(R.id.layout_partner_settings_container).setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds the logout confirmation. The message differs when userInfo reports at least one
     * backup; a null userInfo gets the plain message.
     */
    private void showLogoutAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // A null listener makes Cancel just dismiss the dialog.
        alertDialogBuilder.setNegativeButton(R.string.button_cancel, null);
        String alertText = "";
        if (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getBackupsCount() > 0) {
            alertText = getString((R.string.companion_logout_message_with_backup));
        } else {
            alertText = getString((R.string.partner_logout_message));
        }
        alertDialogBuilder.setMessage(alertText);
        alertDialogBuilder.setPositiveButton(R.string.button_backup_log_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shows the loading view, then cancels any partner data download and backup before
                // logging out, so no transfer runs during the logout. The loading view stays until
                // updateUI or homeCompanionAlertNotificationReceiver hides it.
                loadingView.setVisibility(View.VISIBLE);
                loadingTextView.setText(getString(R.string.logging_out_text));
                PartnerWebServiceEngine.getInstance().cancelDownloadCompanionData();
                PartnerWebServiceEngine.getInstance().cancelBackupCompanionData();
                PartnerWebServiceEngine.getInstance().logoutCompanion();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private void showDeleteAccountAlert() {
        // show a dialog asking user if they really want to delete their account
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        String alertText = "";

        // The same backup-count rule as in showLogoutAlert picks between the two delete warnings.
        if (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getBackupsCount() > 0) {
            alertText = getString(R.string.companion_delete_account_message_with_backup);
        } else {
            alertText = getString(R.string.partner_delete_account_message);
        }
        alertDialogBuilder.setMessage(alertText);
        alertDialogBuilder.setNegativeButton(R.string.button_cancel, null);

        alertDialogBuilder.setPositiveButton(R.string.button_backup_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same order as logout: loading view first, then cancel download and backup, then
                // send the delete request.
                loadingView.setVisibility(View.VISIBLE);
                loadingTextView.setText(getString(R.string.deleting_text));
                PartnerWebServiceEngine.getInstance().cancelDownloadCompanionData();
                PartnerWebServiceEngine.getInstance().cancelBackupCompanionData();
                PartnerWebServiceEngine.getInstance().deleteCompanion();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Shows a generic failure message with an OK button that only dismisses it.
     */
    public void showRequestFailureMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
        builder.setPositiveButton(getString(R.string.button_ok), null);
        AlertDialog dialog = builder.create();
        // Any exception from show, for example when the activity window is no longer valid, is
        // ignored, so the message is simply dropped.
        try {
            dialog.show();
        } catch (Exception e) {}
    }

    /**
     * Handles the "PTCompanionAlertNotification" broadcast. It logs, hides the loading view
     * started by a dialog action, and passes the intent to processErrorCompanionDownload.
     */
    protected final BroadcastReceiver homeCompanionAlertNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DisplayLogger.instance().debugLog(true, "**** Partner Engine", "companionAlertNotificationReceiver");
            loadingView.setVisibility(View.GONE);
            processErrorCompanionDownload(intent);
        }
    };

    /**
     * Ends the screen. With an empty database, jumpToGetStarted is called instead of finish.
     */
    private void finishActivity() {
        if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty())
            jumpToGetStarted();
        else
            finish();
    }

}
