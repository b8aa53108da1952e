/*
 * Shows the backup account email and schedule while the account is not yet usable, and links to
 * the resend, schedule and logout actions. onCreate fills both texts and, when the engine status
 * is INVALID, replaces the schedule area with a status message and a logout section. Child screens
 * are started for a result: request 1222 opens ActivityBackupAccountResend and closes this screen
 * when it returns 1222, while ACTIVITY_SCHEDULE rereads the schedule text on return.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.UserAccountEngine;

public class ActivityBackupAccountWait extends SuperActivity {
    private TextView textAccount;
    private TextView textSchedule;
    /**
     * Request code for the schedule screen; the resend screen uses 1222 instead.
     */
    private static final int ACTIVITY_SCHEDULE = 1406;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_backup_account_wait);
        {
            View sm = findViewById(R.id.layout_backup_account_wait_titlebar);
            ViewCompat.setOnApplyWindowInsetsListener(sm, (v, insets) -> {
                Insets i = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, i.top, 0, 0);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        textAccount = (TextView) findViewById(R.id.text_account);
        textSchedule = (TextView) findViewById(R.id.text_backup_schedule);

        String email = UserAccountEngine.getEmailForBackup();
        textAccount.setText(email);
        textSchedule.setText(ApplicationPeriodTrackerLite.getBackupSchedule());

        // INVALID hides the restore text and schedule and shows logout; any other status shows the
        // schedule section.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            TextView tvStatus = (TextView) findViewById(R.id.textview_data_restore_status);
            tvStatus.setText(R.string.activity_backup_status_invalid);
            findViewById(R.id.textview_data_restore).setVisibility(View.GONE);
            findViewById(R.id.backup_schedule_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_logout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.backup_schedule_layout).setVisibility(View.VISIBLE);
        }

    }

    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_backup_account_wait_titlebar);
        setBackgroundById(R.id.button_backup_account_wait_data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The resend screen returns 1222 after a confirmed resend or a logout, and in either
            // case this screen closes too.
            case 1222:
                if (resultCode == 1222)
                    this.finish();
                break;
            // The schedule is reread for any result code, including a cancel.
            case ACTIVITY_SCHEDULE:
                ((TextView) findViewById(R.id.text_backup_schedule))
                        .setText(ApplicationPeriodTrackerLite.getBackupSchedule());
                break;
            default:
                break;
        }
    }

    public void backToDataClick(View v) {
        this.finish();
    }

    public void onClickAccountWait(View v) {
        // In the INVALID state the resend screen is not opened, so tapping the account does
        // nothing.
        if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID)
            this.startActivityForResult(new Intent(this, ActivityBackupAccountResend.class), 1222);
    }

    public void onClickBackupSchedule(View v) {
        Intent intent = new Intent(this, ActivityBackupSchedule.class);
        intent.putExtra("from", "backup");
        this.startActivityForResult(intent, ACTIVITY_SCHEDULE);
    }

    public void onClickLogout(View v) {
        Log.d("ActivityProfile", "logout");
        // Logs out locally through processLogoutResponse and closes without setting a result code.
        UserAccountEngine.processLogoutResponse();
        this.finish();
    }
}
