/*
 * Lets the user pick how often backups run: Monthly, Manual, and in the Lite build also Weekly.
 * Each tap marks one option with its check image and bold text, and writes the choice to the
 * app-wide setting at once. The stored setting restores the marking in onCreate. The Weekly row
 * accepts taps only for patron subscribers; others see a message with a tappable span. That span
 * posts to ClickHandler, which opens JoinPatronActivity. Done starts a pending backup after a
 * re-login, then either returns a result to the caller or opens ActivityBackup.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;

public class ActivityBackupSchedule extends SuperActivity {

    // UI variables
    private ImageView imageMonthly, imageManual, imageWeekly;
    /**
     * Each option has a check image and a label; exactly one pair is shown marked, and the weekly
     * pair is used only in the Lite build.
     */
    private TextView monthlyTextView, manualTextView, weeklyTextView;
    /**
     * Built along with the activity and handed to the clickable span in highlightLearnMore; it
     * holds the activity only weakly.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);
    /**
     * Either flag means a caller expects RESULT_OK back from Done instead of a new page.
     */
    private boolean loadedFromFirstLaunchSignup, loadedFromNoBackupReminder;


    // --------------------------
    // Activity event handlers
    // --------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_schedule);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_backup_schedule_titlebar), (v, insets) -> {
            Insets topSystemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, topSystemBar.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        imageMonthly = findViewById(R.id.image_monthly);
        imageManual = findViewById(R.id.image_manual);
        imageWeekly = findViewById(R.id.image_weekly);
        monthlyTextView = findViewById(R.id.textview_monthly_schedule);
        manualTextView = findViewById(R.id.textview_manual_schedule);
        weeklyTextView = findViewById(R.id.textview_weekly_schedule);
        Button backupButton = findViewById(R.id.button_backup_schedule_back);
        Button doneButton = findViewById(R.id.button_backup_schedule_done);

        // Defaults to empty, so with no extras the Done button is shown, not the back button.
        String from = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getString("from");
            loadedFromFirstLaunchSignup = extras.getBoolean("loaded_from_firstlaunchsignup");
            loadedFromNoBackupReminder = extras.getBoolean("loaded_from_no_backup_reminder");
        }
        // String.matches must match the whole string, so only a value of exactly "backup" shows
        // the back button; every other case shows Done.
        if (from != null && from.matches("backup")) {
            backupButton.setVisibility(View.VISIBLE);
        } else {
            doneButton.setVisibility(View.VISIBLE);
        }
        // The weekly row, its separator and its message are shown or hidden together.
        if (ApplicationPeriodTrackerLite.isLite()) {
            findViewById(R.id.layout_weekly).setVisibility(View.VISIBLE);
            findViewById(R.id.include_separator_weekly).setVisibility(View.VISIBLE);
            findViewById(R.id.textview_weekly_message).setVisibility(View.VISIBLE);
        } else {
            // Hide weekly schedule in Full App
            findViewById(R.id.layout_weekly).setVisibility(View.GONE);
            findViewById(R.id.include_separator_weekly).setVisibility(View.GONE);
            findViewById(R.id.textview_weekly_message).setVisibility(View.GONE);
        }

        // Marks whichever option is already stored, before the user has tapped anything.
        updateUIChange();

    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        // Patron status is checked again on every resume, so joining in JoinPatronActivity unlocks
        // the weekly row once the user returns.
        if (ApplicationPeriodTrackerLite.isLite()) {
            updateWeeklyUIChange();
        }
    }

    // --------------------------
    // UI event handlers
    // --------------------------

    public void backClick(View view) {
        onBackPressed();
    }

    public void onClickMonthly(View view) {
        highlightMonthly();
        // The choice is saved on the tap itself; Done does not need to run for it to persist.
        ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
    }

    public void onClickManual(View view) {
        highlightManually();
        ApplicationPeriodTrackerLite.setBackupSchedule("Manual");
    }

    public void onClickDone(View view) {
        // Process the off-session backup, if any
        processScheduledBackupAfterLogout();

        // Return to the caller when opened from signup or the reminder, otherwise open the backup page
        if (loadedFromFirstLaunchSignup || loadedFromNoBackupReminder) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Opened as if from login when the page is not in a caller's flow.
        Intent intent = new Intent(this, ActivityBackup.class);
        intent.putExtra("from", "login");
        startActivity(intent);
        finish();
    }

    private void processScheduledBackupAfterLogout() {
        showLogs = true;
        displayLogs("processScheduledBackupAfterLogout");

        // Process the off-session backup, if any
        boolean didUserLoginFromLogout = ApplicationPeriodTrackerLite.didUserLoginFromLogout();
        // The flag is cleared before the backup starts, so a later Done does not start a second
        // one.
        if (didUserLoginFromLogout) {
            ApplicationPeriodTrackerLite.setDidUserLoginFromLogout(false);

            // We need to backup
            AccountBackupManager.getInstance().start();
        }
    }

    // UI  methods
    private void updateUIChange() {
        // The match ignores case. Any value other than Monthly or Manual marks Weekly, but only in
        // Lite; in the full app such a value leaves nothing marked. For example, a stored "weekly"
        // in Lite marks the weekly row.
        if (ApplicationPeriodTrackerLite.getBackupSchedule().equalsIgnoreCase("Monthly")) {
            highlightMonthly();
        } else if (ApplicationPeriodTrackerLite.getBackupSchedule().equalsIgnoreCase("Manual")) {
            highlightManually();
        } else if (ApplicationPeriodTrackerLite.isLite()) {
            highlightWeekly();
        }
    }

    private void highlightMonthly() {
        imageMonthly.setVisibility(View.VISIBLE);
        imageManual.setVisibility(View.GONE);
        monthlyTextView.setTypeface(null, Typeface.BOLD);
        manualTextView.setTypeface(null, Typeface.NORMAL);
        // The weekly views are reset only in Lite, where that row is visible.
        if (ApplicationPeriodTrackerLite.isLite()) {
            imageWeekly.setVisibility(View.GONE);
            weeklyTextView.setTypeface(null, Typeface.NORMAL);
        }
    }

    private void highlightManually() {
        imageMonthly.setVisibility(View.GONE);
        imageManual.setVisibility(View.VISIBLE);
        monthlyTextView.setTypeface(null, Typeface.NORMAL);
        manualTextView.setTypeface(null, Typeface.BOLD);
        if (ApplicationPeriodTrackerLite.isLite()) {
            imageWeekly.setVisibility(View.GONE);
            weeklyTextView.setTypeface(null, Typeface.NORMAL);
        }
    }

    public void onClickWeekly(View view) {
        highlightWeekly();
        ApplicationPeriodTrackerLite.setBackupSchedule("Weekly");
    }

    /**
     * Touches the weekly views without a Lite check; its callers are the weekly row's tap and
     * updateUIChange's Lite branch.
     */
    private void highlightWeekly() {
        imageMonthly.setVisibility(View.GONE);
        imageManual.setVisibility(View.GONE);
        imageWeekly.setVisibility(View.VISIBLE);

        monthlyTextView.setTypeface(null, Typeface.NORMAL);
        manualTextView.setTypeface(null, Typeface.NORMAL);
        weeklyTextView.setTypeface(null, Typeface.BOLD);
    }

    private void updateWeeklyUIChange() {
        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            findViewById(R.id.layout_weekly).setClickable(true);
            findViewById(R.id.textview_item_patron_only).setVisibility(View.GONE);
            hideLearnMoreText();
        } else {
            // Making the row non-clickable keeps taps from reaching onClickWeekly, so non-patrons
            // cannot select Weekly.
            findViewById(R.id.layout_weekly).setClickable(false);
            findViewById(R.id.textview_item_patron_only).setVisibility(View.VISIBLE);
            highlightLearnMore();
        }
    }

    private void highlightLearnMore() {
        String message = getString(R.string.weekly_backup_message);
        String highlight = getString(R.string.weekly_backup_highlight);
        SpannableString spannableString = new SpannableString(message);
        // Finds where the highlight phrase sits inside the message. A null result means it was not
        // found, and the message is shown without a link.
        Pair<Integer, Integer> indexes = CommonUtils.getStringLocationIndexes(highlight, message);
        if (indexes != null) {
            // make link clickable
            CommonUtils.makeLinkClickable(spannableString, indexes.first, indexes.second, clickHandler);
            // The link, the colour and the bold all cover the same start-to-end range.
            CommonUtils.highlightWithColor(spannableString, Color.rgb(86, 126, 35), indexes.first, indexes.second);
            CommonUtils.boldText(spannableString, indexes.first, indexes.second);
        }
        TextView tvMessage = findViewById(R.id.textview_weekly_message);
        tvMessage.setText(spannableString);
        // LinkMovementMethod is needed for the clickable span to receive taps at all.
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void hideLearnMoreText() {
        String message = getString(R.string.weekly_backup_message);
        String highlight = getString(R.string.weekly_backup_highlight);
        // Removes every occurrence of the highlight phrase, so patrons see the message without the
        // join prompt.
        message = message.replace(highlight, "");
        TextView tvMessage = findViewById(R.id.textview_weekly_message);
        tvMessage.setText(message);
    }

    private void loadJoinPatron() {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        // The join URL is requested with the "settings" key, and the from_settings flag is sent
        // along with it.
        intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
        intent.putExtra("from_settings", true);
        startActivity(intent);
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_backup_schedule_titlebar);
        setBackgroundById(R.id.button_backup_schedule_back);
        setBackgroundById(R.id.button_backup_schedule_done);
    }

    /**
     * Static, holding only a WeakReference, so a queued message does not keep the activity alive.
     * Any message it receives opens the join page.
     */
    private static class ClickHandler extends Handler {
        WeakReference<ActivityBackupSchedule> parentReference;

        public ClickHandler(ActivityBackupSchedule activity) {
            parentReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            parentReference.get().loadJoinPatron();
        }
    }
}
