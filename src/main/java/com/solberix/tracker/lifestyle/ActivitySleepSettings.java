/*
 * Shows one day's sleep entries, passed in through the "sleep_list" extra, with their total, the
 * sleep goal and an other-sources row. Manually entered entries can be opened in
 * ActivityAddEditSleep, and new ones can be added there. onCreate copies the entries into
 * sleepSavedList and builds the rows once. Each entry row is tagged with its list index, and
 * openSleepDetails stores that index in selectedSleepIndex so onActivityResult can delete or
 * replace the right entry. Every list change clears hasRefreshed before calling
 * refreshSleepLayout, otherwise the rows are not rebuilt. backClick puts the edited list into the
 * result before leaving.
 */
package com.solberix.tracker.lifestyle;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * This class displays all (one day) saved sleep information
 */
public class ActivitySleepSettings extends SuperActivity {

    private LinearLayout sleepLayout;
    private ArrayList<Sleep> sleepSavedList;
    /**
     * noteYyyymmdd comes from the "note_yyyymmdd" extra and is forwarded unchanged to the add and
     * edit screens. selectedSleepIndex is the list position of the entry being edited, and it is
     * reset to -1 after an edit result.
     */
    private int noteYyyymmdd, selectedSleepIndex;
    /**
     * Request codes tell onActivityResult which child screen returned; only EDIT_SLEEP_CODE and
     * ADD_SLEEP_CODE results change the list.
     */
    private final int EDIT_SLEEP_CODE = 100, OTHER_SLEEP_CODE = 200, ADD_SLEEP_CODE = 300;
    /**
     * While true, refreshSleepLayout returns at once; it is set after a full rebuild and cleared
     * whenever sleepSavedList changes.
     */
    private boolean hasRefreshed;
    /**
     * Value view of the other-sources row, kept so onResume can update its text without rebuilding
     * rows; it stays null until the first refreshSleepLayout.
     */
    private TextView otherSourcesTextView;

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sleep_settings);

        // Pads the title bar by the top system-bar inset so it sits below the status bar;
        // returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_sleep_settings_titlebar), (v, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        hasRefreshed = false;
        sleepSavedList = new ArrayList<>();
        sleepLayout = (LinearLayout) this.findViewById(R.id.layout_sleep_settings_section);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Unchecked cast of the serialized list; its elements are copied into sleepSavedList,
            // which this screen then edits.
            ArrayList<Sleep> sleep = (ArrayList<Sleep>) bundle.getSerializable("sleep_list");
            sleepSavedList.addAll(sleep);
            noteYyyymmdd = bundle.getInt("note_yyyymmdd");
        }

        // Rows are built here only; onResume refreshes just the goal title and the other-sources
        // text.
        refreshSleepLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // The goal is read in seconds, converted to hours and formatted, and then placed into "%s:
        // %s >" after the goal label.
        String goalDisplay = Sleep.getHourString(Sleep.convertSecondsToHour(DbInfo.getSleepGoal()));
        String title = String.format(Locale.getDefault(), "%s: %s >", getString(R.string.goal_text), goalDisplay);
        ((TextView) findViewById(R.id.textview_sleep_goal)).setText(title);

        // Runs after onCreate has built the rows, so the view exists, and it also picks up changes
        // made in ActivityLifestyleOtherSources after returning from it.
        setOtherSourcesValue();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void applySkin () {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        View rootView = findViewById (R.id.root);
        rootView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_sleep_settings_titlebar);
        setBackgroundById(R.id.button_sleep_settings_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An edit result carries a "status" of "deleted" or "updated"; any other status leaves the
        // list as it is but still resets the index.
        if ((requestCode == EDIT_SLEEP_CODE) && (resultCode == RESULT_OK)) {
            String status = data.getStringExtra("status");
            if (status.equalsIgnoreCase("deleted")) {
                // Removing shifts the later entries down one place, and the rebuild that follows
                // retags every row with its new index so tags keep matching positions.
                sleepSavedList.remove(selectedSleepIndex);
                // Without clearing the flag, refreshSleepLayout would skip the rebuild and the
                // deleted row would stay on screen.
                hasRefreshed = false;
                refreshSleepLayout();
            }
            else if (status.equalsIgnoreCase("updated")) {
                Sleep sleep = (Sleep) data.getSerializableExtra("sleep_info");
                if (sleep != null) {
                    sleepSavedList.set(selectedSleepIndex, sleep);
                    DisplayLogger.instance().debugLog(true, "SleepSetting", "onActivityResult-> updated ->" + sleep);
                }
                hasRefreshed = false;
                refreshSleepLayout();
            }
            // -1 marks that no entry is being edited.
            selectedSleepIndex = -1;
        }
        else if ((requestCode == ADD_SLEEP_CODE) && (resultCode == RESULT_OK)) {
            Sleep sleep = (Sleep) data.getSerializableExtra("sleep_info");
            // New entries go to the end, so the next add uses this entry's end time as its last
            // inputted end.
            sleepSavedList.add(sleepSavedList.size(), sleep);
            hasRefreshed = false;
            refreshSleepLayout();
        }
    }

    public void backClick(View v) {
        // The result has to be set before the activity finishes, or the caller would not receive
        // the edited list.
        saveList();
        super.onBackPressed();
    }

    public void saveList() {
        Intent intent = this.getIntent();
        // Reuses the launching intent as the result, so its other extras go back too, with
        // "sleep_list" replaced.
        intent.putExtra("sleep_list", sleepSavedList);
        this.setResult(RESULT_OK, intent);
    }

    public void onClickGoalSettings(View view) {
        Intent intent = new Intent(ActivitySleepSettings.this, ActivitySleepGoalSettings.class);
        startActivity(intent);
    }


    //
    // Private methods
    //
    private void refreshSleepLayout () {
        if (!hasRefreshed) {
            View view;
            TextView nameTextview, statusTextView;

            DisplayLogger.instance().debugLog(true, "SleepSetting", "refreshSleepLayout->");
            // Total is recomputed from the whole list on each rebuild.
            String totalAmountString = getTotalSleepAmount();
            TextView amountTextview = this.findViewById(R.id.textview_sleep_amount_value);
            amountTextview.setText(totalAmountString);

            // Rebuild order: each entry row with its separator, then the add row and a separator,
            // then the other-sources row last.
            sleepLayout.removeAllViews();
            for (int i = 0; i < sleepSavedList.size(); i++) {
                Sleep sleep = sleepSavedList.get(i);
                addToSleepRow (sleep, i);
            }

            // Add sleep row
            view = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "add");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addSleep ();
                }
            });
            nameTextview = view.findViewById(R.id.textview_generic_name);
            nameTextview.setText(getString(R.string.sleep_settings_input));
            nameTextview.setTypeface(null, Typeface.NORMAL);
            statusTextView = view.findViewById(R.id.textview_generic_value);
            // The add row shows only its label, with no value text.
            statusTextView.setVisibility(View.GONE);
            sleepLayout.addView(view);
            view = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
            sleepLayout.addView(view);

            // Add other sources row
            view = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivitySleepSettings.this, ActivityLifestyleOtherSources.class);
                    intent.putExtra("information_type", "sleep");
                    startActivityForResult(intent, OTHER_SLEEP_CODE);
                }
            });
            nameTextview = view.findViewById(R.id.textview_generic_name);
            nameTextview.setText(getString(R.string.lifestyle_other));
            nameTextview.setTypeface(null, Typeface.NORMAL);
            statusTextView = view.findViewById(R.id.textview_generic_value);
            statusTextView.setTypeface(null, Typeface.NORMAL);
            statusTextView.setVisibility(View.VISIBLE);
            // The old value view was removed with the other rows, so the reference is updated to
            // the new one.
            otherSourcesTextView = statusTextView;
            sleepLayout.addView(view);

            hasRefreshed = true;
        }
    }

    private void addToSleepRow (Sleep sleep, int index) {
        TextView durationTextview, statusTextView;
        String text, durationText;

        // The tag is the int index; the click handler turns it back into a number through
        // toString.
        View view = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, index);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is read from the tag at click time, and the entry is fetched from the
                // current list.
                int index = Integer.valueOf(v.getTag().toString());
                Sleep sleep = sleepSavedList.get(index);
                openSleepDetails (sleep, index);
            }
        });
        text = sleep.getStartEndTime();
        ((TextView) view.findViewById(R.id.textview_generic_name)).setText(text);
        durationText = Sleep.getHoursMinuteDisplay(sleep.getSleepDurationInSeconds());
        ((TextView) view.findViewById(R.id.textview_generic_value)).setText(durationText);
        ((TextView) view.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.textview_generic_value)).setTypeface(null, Typeface.NORMAL);
        statusTextView = view.findViewById(R.id.textview_generic_value);
        statusTextView.setVisibility(View.VISIBLE);
        // Only manually entered sleep rows can be edited
        if (sleep.getType() == 1) {
            view.setEnabled(true);
        }
        else {
            // A disabled row does not fire its click listener, so entries of other types never
            // reach the edit screen.
            view.setEnabled(false);
        }
        sleepLayout.addView(view);

        // Separator view
        view = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
        sleepLayout.addView(view);
    }

    private void addSleep () {
        Intent intent = new Intent(ActivitySleepSettings.this, ActivityAddEditSleep.class);
        intent.putExtra("note_yyyymmdd", noteYyyymmdd);
        // Passes a copy of the last entry's end time, or null when the list is empty.
        intent.putExtra("last_inputted_end_sleep", getLastInputtedEndSleep ());
        startActivityForResult(intent, ADD_SLEEP_CODE);
    }

    private void openSleepDetails (Sleep sleep, int index) {
        // Stored so onActivityResult can find the entry this edit refers to.
        selectedSleepIndex = index;
        Intent intent = new Intent(ActivitySleepSettings.this, ActivityAddEditSleep.class);
        intent.putExtra("sleep_info", sleep);
        intent.putExtra("note_yyyymmdd", noteYyyymmdd);
        startActivityForResult(intent, EDIT_SLEEP_CODE);
    }

    /**
     * Sums durations in seconds into a long; for example 27000 + 3600 = 30600 seconds, which
     * getHoursMinuteDisplay then formats.
     */
    private String getTotalSleepAmount () {
        String amount;
        long totalSleepAmount = 0;
        for (Sleep sleep : sleepSavedList) {
            totalSleepAmount += sleep.getSleepDurationInSeconds();
        }
        DisplayLogger.instance().debugLog(true, "SleepSettings", "getTotalSleepAmount-> " + totalSleepAmount);
        // A zero total, which includes an empty list, uses the string resource filled with "0:00"
        // instead of getHoursMinuteDisplay.
        if (totalSleepAmount == 0) {
            amount = getString(R.string.sleep_hours_value, "0:00");
        }
        else {
            amount = Sleep.getHoursMinuteDisplay(totalSleepAmount);
        }

        return amount;
    }

    private Calendar getLastInputtedEndSleep () {
        Calendar calendar = null;
        if (sleepSavedList.size() > 0) {
            Sleep sleep = sleepSavedList.get(sleepSavedList.size() - 1);
            // Cloned so that changes made to the Calendar later do not alter the stored entry's
            // end time.
            calendar = (Calendar) sleep.getEndDateTime().clone();
        }

        return calendar;
    }

    private void setOtherSourcesValue () {

        // Null before the first layout build, in which case nothing is set.
        if (otherSourcesTextView != null) {
            otherSourcesTextView.setText(getOtherSourcesEnabled());
        }
    }

    private String getOtherSourcesEnabled () {
        String enabledSettings = "";
        // Only Fitbit is checked; the value is an empty string when it is not enabled for sleep.
        if (FitbitProfile.getInstance().isTypeEnabled("sleep")) {
            enabledSettings = getString(R.string.fitbit_text);
        }

        return enabledSettings;
    }
}
