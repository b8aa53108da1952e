/*
 * Shows the page a user reaches when a backup account is almost ready, and sends them on from
 * there. On creation it stores "Monthly" as the backup schedule. It also reads three boolean
 * extras that record which flow opened the page. Done either returns RESULT_OK to that caller or,
 * when no flag is set, opens ActivityBackupAccountWait; both paths then close this page. The skin
 * is re-applied on every resume.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityBackupAlmost extends SuperActivity {

    // Where this page was opened from
    private boolean loadedFromFirstLaunchSignupPage, loadedFromNoBackupReminder, loadedFromSocialSignupLogin;


    // --------------------------
    // Activity event handlers
    // --------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_almost);

        // Pads only the top of the title bar by the system-bar inset so it sits below the status
        // bar; returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_backup_almost_titlebar), (v, insets) -> {
            Insets topSystemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, topSystemBar.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Store the default backup schedule preference
        ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");

        // With no extras all three flags stay false, so Done takes the wait-page branch.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loadedFromFirstLaunchSignupPage = extras.getBoolean("loaded_from_firstlaunchsignup");
            loadedFromNoBackupReminder = extras.getBoolean("loaded_from_no_backup_reminder");
            loadedFromSocialSignupLogin = extras.getBoolean("from_social_signup");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

	// --------------------------
	// UI event handlers
	// --------------------------

    public void doneClick(View view) {
        // Any one flag means a caller is waiting for a result, so no new page is opened here.
        if (loadedFromFirstLaunchSignupPage || loadedFromNoBackupReminder || loadedFromSocialSignupLogin) {
            setResult(RESULT_OK);
        } else {
            DisplayLogger.instance().debugLog(true, "ActivityBackupAccountAlmost", "PTSGENGINE_USER_STATUS_INACTIVE -- loading Wait");
            startActivity(new Intent(this, ActivityBackupAccountWait.class));
        }
        // Runs in both branches, so this page never stays on the back stack.
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    // --------------------------
    // UI methods
    // --------------------------

    @Override
    protected void applySkin() {
        // Runs from onResume, so a skin changed on another page shows when the user comes back
        // here.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_backup_almost_titlebar);
        setBackgroundById(R.id.button_backup_almost_done);
    }

}
