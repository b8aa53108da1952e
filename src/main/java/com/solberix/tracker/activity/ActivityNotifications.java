package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;

/**
 * Class for managing notifications screen.
 */
public class ActivityNotifications extends SuperActivity {

    /**
     * Shows the on/off state of the period, fertility and ovulation alerts and lists saved custom
     * alarms, rebuilding both on every resume.
     */
    private static final String TAG = "ActivityNotifications";
    private TextView periodAlertValue;
    private TextView fertilityAlertValue;
    private TextView ovulationAlertValue;
    private ArrayList<String> alarmsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        //  This logic will take care of screen notch
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_notification_titlebar), (v, insets) -> {
            // Pads the title bar by the system bar top inset so it sits below the status bar or
            // notch; returning CONSUMED stops the insets reaching child views.
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        //The list of alarms. To be fetched from the Shared preferences.
        alarmsList = new ArrayList<String>();

        periodAlertValue = (TextView) findViewById(R.id.text_period_alert_value);
        fertilityAlertValue = (TextView) findViewById(R.id.text_fertility_alert_value);
        ovulationAlertValue = (TextView) findViewById(R.id.text_ovulation_alert_value);
        /**
         * Call the function to apply necessary permissions for notifications in the application.
         */
        processNotificationPermission();
    }

    /**
     * Click listener for XMl onclick for back button.
     *
     * @param v Click object
     */
    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * This method sets the respective UI component colors based on selected skin.
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_notification_titlebar);
        setBackgroundById(R.id.button_notification_back);
    }

    /**
     * Runs on every return from the alert and custom alert screens, so on/off labels and the
     * custom list reflect whatever was saved there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        setAlarmValuesText();
        refreshCustomAlarmListData();
    }

    /**
     * The function which will process the custom alerts that has to be displayed.
     */
    private void iterateCustomAlerts() {
        final LinearLayout layoutForInflate = (LinearLayout) findViewById(R.id.layout_custom_alerts_for_inflating);
        LayoutInflater inflater = getLayoutInflater();

        LinearLayout layout;
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.removeAllViews();
        // The container is emptied first because this runs on every resume; without it each resume
        // would append another copy of the list.
        layoutForInflate.removeAllViews();
        layoutForInflate.addView(layout);

        View addLine = inflater.inflate(R.layout.list_item_generic, null, true);
        addLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addClick();
            }
        });
        // Tag 0 marks the add row; custom alarm rows get tags 1..n, which loadAlarmSelected turns
        // back into list indexes.
        addLine.setTag(0);
        ((TextView) addLine.findViewById(R.id.textview_generic_name)).setTypeface(Typeface.DEFAULT);
        ((TextView) addLine.findViewById(R.id.textview_generic_name)).setText(R.string.add_custom_alert_text);
        layout.addView(addLine);
        /**
         * If the custom alarms list has items, then they need to be shown in the new LinearLayout.
         * Inflate a seperator line to the Linearlayout in the current position.
         */
        if (alarmsList != null && 0 < alarmsList.size()) {
            // Pre-incremented inside the loop, so the first alarm gets tag 1, the second tag 2,
            // and so on.
            int counter = 0;
            View separatorLine = inflater.inflate(R.layout.separator_line_lightgray, null, true);
            layout.addView(separatorLine);
            for (String alarmInfo : alarmsList) {
                counter++;
                addLine = inflater.inflate(R.layout.list_item_generic, null, true);
                addLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadAlarmSelected(v);
                    }
                });
                addLine.setTag(counter);
                TextView alarmName = (TextView) addLine
                        .findViewById(R.id.textview_generic_name);
                alarmName.setTypeface(Typeface.DEFAULT);
                /**
                 * Fetch the alarm information from the alarm string. Fetch the first element from the comma separated string.
                 */
                Log.d(TAG, "getView->alarmString" + alarmInfo);
                if (alarmInfo != null && 0 < alarmInfo.length()) {
                    Log.d(TAG, "getView->alarmString--" + alarmInfo);
                    // Only the text before the first comma is shown, e.g. "a,b,c" shows "a"; an
                    // empty or null entry keeps the row's default text but still gets a tag and a
                    // click handler.
                    alarmName.setText(alarmInfo.split(",")[0]);
                }

                layout.addView(addLine);
                separatorLine = inflater.inflate(R.layout.separator_line_lightgray, null, true);
                layout.addView(separatorLine);

            }
            // Every row is followed by a separator, so the last one is removed to leave no line
            // under the final alarm.
            layout.removeView(separatorLine);
        }
    }

    /**
     * This onClick listener is attached to items in the Custom alarm list.
     */
    private void loadAlarmSelected(View v) {
        // Tags start at 1 for alarm rows, so tag 3 loads alarmsList index 2.
        int itemIndex = Integer.valueOf(v.getTag().toString());
        loadCustomAlert(itemIndex - 1);
    }

    /**
     * This method fetches the saved custom alarm information to the list.
     */
    private void refreshCustomAlarmListData() {
        // Cleared before refilling so the list always matches preferences; a null result leaves it
        // empty and only the add row is shown.
        alarmsList.clear();
        final ArrayList<String> customAlarms = NotificationsUtils.getCustomAlarmsFromPreferences();
        Log.d(TAG, "refreshCustomAlarmListData->customAlarms-->" + customAlarms);
        if (customAlarms != null) {
            alarmsList.addAll(customAlarms);
        }
        iterateCustomAlerts();
    }

    /**
     * The function which will set the ON/OFF for the alarms as per their previous selection.
     */
    private void setAlarmValuesText() {
        // Each label depends only on whether that alert has a saved value, not on its settings.
        if (NotificationsUtils.hasSavedPeriodAlert()) {
            periodAlertValue.setText(getString(R.string.on_text));
        } else {
            periodAlertValue.setText(getString(R.string.off_text));
        }
        if (NotificationsUtils.hasSavedFertilityAlert()) {
            fertilityAlertValue.setText(getString(R.string.on_text));
        } else {
            fertilityAlertValue.setText(getString(R.string.off_text));
        }
        if (NotificationsUtils.hasSavedOvulationAlert()) {
            ovulationAlertValue.setText(getString(R.string.on_text));
        } else {
            ovulationAlertValue.setText(getString(R.string.off_text));
        }
    }

    /**
     * The OnClick listener for Period Alert menu item.
     * This will create the Activity for Period alert.
     *
     * @param v Click object
     */
    public void periodAlertClick(View v) {
        // The three alert handlers differ only in the "activity_name" and "activity_title" extras
        // sent to ActivityAlert.
        Intent openActivityAlert = new Intent(this, ActivityAlert.class);
        openActivityAlert.putExtra("activity_name", "Period");
        openActivityAlert.putExtra("activity_title", getString(R.string.period_alert_title));
        startActivity(openActivityAlert);
    }

    /**
     * The OnClick listener for Fertility Alert menu item.
     * This will create the Activity for Fertility alert.
     *
     * @param v Click object
     */
    public void fertilityAlertClick(View v) {
        Intent openActivityAlert = new Intent(this, ActivityAlert.class);
        openActivityAlert.putExtra("activity_name", "Fertility");
        openActivityAlert.putExtra("activity_title", getString(R.string.fertility_alert_title));
        startActivity(openActivityAlert);
    }

    /**
     * The OnClick listener for Ovulation Alert menu item.
     * This will create the Activity for Ovulation alert.
     *
     * @param v Click object
     */
    public void ovulationAlertClick(View v) {
        Intent openActivityAlert = new Intent(this, ActivityAlert.class);
        openActivityAlert.putExtra("activity_name", "Ovulation");
        openActivityAlert.putExtra("activity_title", getString(R.string.ovulation_alert_title));
        startActivity(openActivityAlert);
    }

    /**
     * Opens the custom alert screen with no "alarm_information" extra, unlike loadCustomAlert.
     */
    private void addClick() {
        Intent openActivityCustomAlert = new Intent(this, ActivityCustomAlert.class);
        startActivity(openActivityCustomAlert);
    }

    /**
     * viewIndex must be a valid index into alarmsList; it holds because the rows and this list are
     * rebuilt together in refreshCustomAlarmListData.
     */
    private void loadCustomAlert(int viewIndex) {
        final String alarmInfoString = alarmsList.get(viewIndex);
        Log.d("ActivityCustomAlert", "loadCustomAlert->alarmInfoString" + alarmInfoString);
        /**
         *  The alarmInfoString will be a comma separated string.
         *  Create an array using the string.
         */
        final ArrayList<String> alarmInfoInArray = NotificationsUtils.getArrayFromCommaSeparatedString(alarmInfoString);
        Log.d("ActivityCustomAlert", "loadCustomAlert->alarmInfoInArray" + alarmInfoInArray);
        Intent openActivityCustomAlert = new Intent(this, ActivityCustomAlert.class);
        openActivityCustomAlert.putExtra("alarm_information", alarmInfoInArray);
        startActivity(openActivityCustomAlert);
    }
}
