/*
 * Runs the reminder settings screen for one of three cycle reminder kinds (period, fertility or
 * ovulation), chosen by the intent extras, with six rows for zero to five days before the
 * predicted date. Each row's view tag carries its value label id, row index and caption. A row tap
 * opens TimePickerFragment, whose save or remove button calls back into the activity to update the
 * label and to schedule or cancel through CycleAlertManager. CycleAlertManager keeps each row's
 * time as an "H:MM AM" or "H:MM PM" string in ApplicationPeriodTrackerLite and registers one
 * AlarmManager broadcast to AlarmReceiver per kind and row. AlarmTime parses those stored strings
 * back, and the static refresh methods reschedule saved rows when predictions change.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ActivityAlert extends SuperActivity {

    // alarm types
    private static final String PERIOD = "Period";
    /**
     * These names are compared case-insensitively with the activity_name extra in onCreate and
     * getAlarmSchedDate, and with String.matches elsewhere; as regexes with no special characters
     * they accept only the exact spelling.
     */
    private static final String FERTILITY = "Fertility";
    private static final String OVULATION = "Ovulation";

    /**
     * Stays empty when the intent has no extras, so no title branch matches and every stored-time
     * lookup returns an empty string, leaving all six rows shown as off.
     */
    private String activityName = "";
    private String activityTitle = "";

    /**
     * Base request codes for the PendingIntents; the row index 0 to 5 is added, giving 1406 to
     * 1411, 1506 to 1511 and 1606 to 1611, so no two of the eighteen alarms share a code. The base
     * alone is also passed to the receiver as "not_id".
     */
    private static final int ALARM_ID_PERIOD = 1406;
    private static final int ALARM_ID_FERTILITY = 1506;
    private static final int ALARM_ID_OVULATION = 1606;

    /**
     * Both are set from the tapped row's tag in onClickSelectTime and read back when the picker
     * saves or removes, so they always describe the last row opened; the picker must therefore be
     * shown through onClickSelectTime.
     */
    private int selecedRowValueTextViewID = 0;
    private int selectedRowID = 0;

    /**
     * Created on the first row tap and reused for every later tap with fresh parameters.
     */
    private TimePickerFragment timePicker;

    /**
     * Value labels of the six rows, ordered from the predicted day itself to five days before it,
     * matching row indices 0 to 5.
     */
    private TextView textOnDay, textOneDay, textTwoDay, textThreeDay, textFourDay, textFiveDay;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        // Pads only the title bar by the status bar height so it sits below the system bars;
        // returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_alert_titlebar), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // activityName decides which stored times and alarms every later call touches, so it is
        // read before the views are filled.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            this.activityName = data.getString("activity_name");
            this.activityTitle = data.getString("activity_title");
        }

        // Sets the title bar text for a known kind; for any other name the layout's own title
        // stays.
        if (this.activityName.equalsIgnoreCase(PERIOD)) {
            ((TextView) findViewById(R.id.titlebar_text)).setText(getString(R.string.activity_notifications_period));
        } else if (this.activityName.equalsIgnoreCase(FERTILITY)) {
            ((TextView) findViewById(R.id.titlebar_text)).setText(getString(R.string.activity_notifications_fertility));
        } else if (this.activityName.equalsIgnoreCase(OVULATION)) {
            ((TextView) findViewById(R.id.titlebar_text)).setText(getString(R.string.activity_notifications_ovulation));
        }

        ((TextView) findViewById(R.id.textview_text)).setText(this.activityTitle);

        // initiateViews must run before showAlarms, because showAlarms writes into the label
        // fields it fills.
        this.initiateViews();

        this.showAlarms(this.activityName);
    }

    @Override
    protected void applySkin() {
        // Refreshes skinName from the stored preference before painting the page background and
        // the skinned bars and buttons.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_alert_titlebar);
        setBackgroundById(R.id.button_alert_back);
        setBackgroundById(R.id.bg_time_picker_alarm);
        setBackgroundById(R.id.bg_top_time_picker_alarm);
        setBackgroundById(R.id.dummy_button_left_alarm);
        setBackgroundById(R.id.dummy_button_right_alarm);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplied on every resume so that a skin changed on another screen shows when the user
        // returns here.
        applySkin();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    public void backClick(View view) {
        // Handler for the back button; it goes through onBackPressed so back-press handling stays
        // in one place.
        this.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Caches the six value labels and tags each row layout with a string map: "row_value_id" is
     * the label's view id, "row_id" is the days-before index and "row_label" is the dialog
     * caption. onClickSelectTime parses these back, so the numbers are stored as decimal strings.
     */
    private void initiateViews() {
        this.textOnDay = (TextView) findViewById(R.id.textview_value_on_day);
        this.textOneDay = (TextView) findViewById(R.id.textview_value_one_day);
        this.textTwoDay = (TextView) findViewById(R.id.textview_value_two_day);
        this.textThreeDay = (TextView) findViewById(R.id.textview_value_three_day);
        this.textFourDay = (TextView) findViewById(R.id.textview_value_four_day);
        this.textFiveDay = (TextView) findViewById(R.id.text_five_day);


        // Row 0 is the predicted day itself; rows 1 to 5 below follow the same pattern with one
        // more day before it each.
        RelativeLayout row1 = (RelativeLayout) findViewById(R.id.layout_ontheday_row);
        Map<String, String> map1 = new HashMap<>();
        map1.put("row_value_id", "" + this.textOnDay.getId());
        map1.put("row_id", "" + 0);
        map1.put("row_label", getString(R.string.activity_period_alert_on_the_day));
        row1.setTag(map1);

        RelativeLayout row2 = (RelativeLayout) findViewById(R.id.layout_onedaybefore_row);
        Map<String, String> map2 = new HashMap<>();
        map2.put("row_value_id", "" + this.textOneDay.getId());
        map2.put("row_id", "" + 1);
        map2.put("row_label", getString(R.string.activity_period_alert_1_day));
        row2.setTag(map2);

        RelativeLayout row3 = (RelativeLayout) findViewById(R.id.layout_twodaysbefore_row);
        Map<String, String> map3 = new HashMap<>();
        map3.put("row_value_id", "" + this.textTwoDay.getId());
        map3.put("row_id", "" + 2);
        map3.put("row_label", getString(R.string.activity_period_alert_2_days));
        row3.setTag(map3);

        RelativeLayout row4 = (RelativeLayout) findViewById(R.id.layout_threedaysbefore_row);
        Map<String, String> map4 = new HashMap<>();
        map4.put("row_value_id", "" + this.textThreeDay.getId());
        map4.put("row_id", "" + 3);
        map4.put("row_label", getString(R.string.activity_period_alert_3_days));
        row4.setTag(map4);

        RelativeLayout row5 = (RelativeLayout) findViewById(R.id.layout_fourdaysbefore_row);
        Map<String, String> map5 = new HashMap<>();
        map5.put("row_value_id", "" + this.textFourDay.getId());
        map5.put("row_id", "" + 4);
        map5.put("row_label", getString(R.string.activity_period_alert_4_days));
        row5.setTag(map5);

        RelativeLayout row6 = (RelativeLayout) findViewById(R.id.layout_fivedaysbefore_row);
        Map<String, String> map6 = new HashMap<>();
        map6.put("row_value_id", "" + this.textFiveDay.getId());
        map6.put("row_id", "" + 5);
        map6.put("row_label", getString(R.string.activity_period_alert_5_days));
        row6.setTag(map6);
    }


    /**
     * Loads the stored time of each of the six rows for the given kind and shows it, or "off"
     * where none is stored.
     */
    private void showAlarms(String activityName) {
        for (int i = 0; i < 6; i++) {
            updateAlarmDisplay(i, AlarmTime.getSavedAlarm(activityName, i));
        }
    }

    /**
     * Maps a row index to its value label; an index outside 0 to 5 changes nothing.
     */
    private void updateAlarmDisplay(int index, AlarmTime alarmTime) {
        switch (index) {
            case 0:
                updateSelectedAlarmTime(this.textOnDay, alarmTime);
                break;
            case 1:
                updateSelectedAlarmTime(this.textOneDay, alarmTime);
                break;
            case 2:
                updateSelectedAlarmTime(this.textTwoDay, alarmTime);
                break;
            case 3:
                updateSelectedAlarmTime(this.textThreeDay, alarmTime);
                break;
            case 4:
                updateSelectedAlarmTime(this.textFourDay, alarmTime);
                break;
            case 5:
                updateSelectedAlarmTime(this.textFiveDay, alarmTime);
        }
    }

    /**
     * A null time means the row has no alarm and is shown as the off text; otherwise the "H:MM AM"
     * text is shown in the current skin color.
     */
    private void updateSelectedAlarmTime(TextView view, AlarmTime alarmTime) {
        int textColor;
        String timeText;
        if (alarmTime != null) {
            textColor = SkinHelper.getSelectedThemeSkinColor();
            timeText = alarmTime.getAlarmString();
        } else {
            // Fixed grey for rows that are off, independent of the skin.
            textColor = Color.parseColor("#545454");
            timeText = getString(R.string.off_text);
        }
        // findViewById returns null for an id that is not in the layout, so the update is skipped
        // rather than failing.
        if (view != null) {
            view.setTextColor(textColor);
            view.setText(timeText);
        }
    }

    /**
     * Shows the new time first, then schedules; setupAlarm also stores the time string, which
     * later refreshes and showAlarms read back.
     */
    private void saveAlarmOfSelectedRow(int hour, int min, int ampm) {
        updateSelectedAlarmTime((TextView) findViewById(this.selecedRowValueTextViewID), new AlarmTime(hour, min, ampm));
        CycleAlertManager.setupAlarm(this, this.activityName, this.selectedRowID, hour, min, ampm);
    }

    /**
     * destroyAlarm both clears the stored string, so the row reads as off on the next load, and
     * cancels the pending broadcast for this row.
     */
    private void removeAlarmOfSelectedRow() {
        updateSelectedAlarmTime((TextView) findViewById(this.selecedRowValueTextViewID), null);
        CycleAlertManager.destroyAlarm(this, this.activityName, this.selectedRowID);
    }

    /**
     * Opens the time picker for a tapped row, starting at the row's stored time or at 7:00 AM when
     * none is stored. A view without a tag map does nothing.
     */
    public void onClickSelectTime(View view) {
        int hour = 7;
        int min = 0;
        int ampm = 0;

        Map<String, String> dataMap = (Map<String, String>) view.getTag();
        if (dataMap != null) {
            // Remembering the row here is what lets the picker callbacks know which label and
            // which alarm to change.
            this.selecedRowValueTextViewID = Integer.parseInt(Objects.requireNonNull(dataMap.get("row_value_id")));
            this.selectedRowID = Integer.parseInt(Objects.requireNonNull(dataMap.get("row_id")));
            String label = dataMap.get("row_label");

            // ampm comes back as 0 for AM and 1 for PM, the form setParameters expects.
            AlarmTime alarmTime = AlarmTime.getSavedAlarm(this.activityName, this.selectedRowID);
            if (alarmTime != null) {
                DisplayLogger.instance().debugLog(false, "ActivityAlert", "onClickSelectTime->" + alarmTime);
                hour = alarmTime.getHour();
                min = alarmTime.getMin();
                ampm = alarmTime.getAMPM();
            } else {
                DisplayLogger.instance().debugLog(false, "ActivityAlert", "onClickSelectTime");
            }

            // The fragment is kept once created; later taps only replace its title and start time.
            if (this.timePicker == null) {
                this.timePicker = new TimePickerFragment(this);
            }
            // Parameters must be set before show, since onCreateDialog builds the dialog from
            // them.
            this.timePicker.setParameters(label, hour, min, ampm);
            this.timePicker.show(this.getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Dialog fragment that wraps a TimePickerDialog: the positive button, relabelled as save,
     * reports the picked time through onTimeSet, and the negative button removes the row's alarm.
     * Both paths end in the parent activity.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        private String dialogTitle;
        private int pickedHour;
        private int pickedMinute;
        /**
         * Held weakly so the fragment does not keep the activity alive; it is null when the system
         * recreates the fragment through the no-argument constructor.
         */
        private final WeakReference<ActivityAlert> parentWeakReference;
        /**
         * Negative button handler: clears the alarm of the row last opened.
         */
        private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TimePickerFragment.this.removeSelectedAlarmTime();
            }
        };

        public TimePickerFragment(ActivityAlert activityAlert) {
            this.parentWeakReference = new WeakReference<>(activityAlert);

        }

        /**
         * Used by the system when it recreates the fragment, for example on rotation.
         */
        public TimePickerFragment() {
            this(null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Recreated without its activity, the picker no longer knows which row it sets, so
            // the restored dialog is closed.
            if (parentWeakReference.get() == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        /**
         * Takes a 12-hour time and stores it as the 24-hour value the picker needs;
         * checkedRadioButtonID 1 means PM. Example: 7 PM arrives as hour 7 with 1 and is kept as
         * 19, while 7 AM stays 7.
         */
        public void setParameters(String title, int hour, int minute, int checkedRadioButtonID) {
            this.dialogTitle = title;
            this.pickedHour = hour;
            this.pickedMinute = minute;
            if (checkedRadioButtonID == 1 && hour < 12) {
                this.pickedHour += 12;
            }
        }



        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity passed in the constructor supplies the dialog's context.
            ActivityAlert parentActivity = parentWeakReference.get();


            // The dialog shows a 12-hour clock (is24HourView false) but still takes and reports
            // hours from 0 to 23.
            final TimePickerDialog timePickerDialog = new TimePickerDialog(parentActivity, this, this.pickedHour, this.pickedMinute, false);


            // The dialog's buttons exist only once it is shown, so the positive button is
            // relabelled in the show listener rather than here.
            timePickerDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    Button savedButton = timePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    savedButton.setText(R.string.save_alarm);
                }
            });

            // Adds a remove button; the default cancel path is not used for removing.
            timePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.remove_alarm), cancelListener);
            timePickerDialog.setMessage(this.dialogTitle);

            return timePickerDialog;
        }

        /**
         * Called when save is pressed, with the hour in 24-hour form.
         */
        public void onTimeSet(TimePicker view, int hour, int minute) {
            this.pickedHour = hour;
            this.pickedMinute = minute;

            this.setSelectedAlarmTime();
        }

        /**
         * Converts the 24-hour pick back to 12 hours plus Calendar.AM or PM and hands it to the
         * parent. Examples: 0 becomes 12 AM, 9 stays 9 AM, 12 becomes 12 PM and 19 becomes 7 PM.
         */
        private void setSelectedAlarmTime() {
            ActivityAlert parentActivity = parentWeakReference.get();

            int hour = this.pickedHour;
            int minute = this.pickedMinute;
            int ampm = Calendar.AM;
            if (hour >= 12) {
                ampm = Calendar.PM;
                if (hour > 12) {
                    hour -= 12;
                }
            } else {
                if (hour == 0) {
                    hour = 12;
                }
            }
            // Keeps the 12-hour value in the field as well.
            this.pickedHour = hour;

            parentActivity.saveAlarmOfSelectedRow(hour, minute, ampm);
        }

        /**
         * Forwards the remove action to the parent, which clears the label and the alarm for the
         * selected row.
         */
        private void removeSelectedAlarmTime() {

            ActivityAlert parentActivity = parentWeakReference.get();

            parentActivity.removeAlarmOfSelectedRow();
        }
    }

    /**
     * Immutable 12-hour alarm time: hour 1 to 12, minute 0 to 59, and ampm 0 for AM or 1 for PM,
     * the same values as Calendar.AM and Calendar.PM.
     */
    private static class AlarmTime {
        private final int hour;
        private final int min;
        private final int ampm;

        public AlarmTime(int hour, int min, int ampm) {
            this.hour = hour;
            this.min = min;
            this.ampm = ampm;
        }

        public int getHour() {
            return this.hour;
        }

        public int getMin() {
            return this.min;
        }

        /**
         * Pads one-digit minutes with a leading zero, so 5 gives "05".
         */
        public String getMinuteString() {
            if (this.min < 10) {
                return "0" + this.min;
            } else {
                return String.valueOf(this.min);
            }
        }

        public int getAMPM() {
            return this.ampm;
        }

        /**
         * Any value other than 0 is shown as PM.
         */
        public String getAMPMString() {
            if (this.ampm == 0) {
                return "AM";
            } else {
                return "PM";
            }
        }

        /**
         * Builds the same "H:MM AM" form the stored strings use; hour 7, minute 5 and ampm 1 give
         * "7:05 PM".
         */
        public String getAlarmString() {
            return this.getHour() + ":" + this.getMinuteString() + " " + this.getAMPMString();
        }

        /**
         * Parses a stored string back into an AlarmTime, or returns null when the row has nothing
         * stored. The hour is the text before the first colon and the minute is the text between
         * that colon and the first space; "7:05 PM" gives 7, 5 and PM.
         */
        private static AlarmTime getSavedAlarm(String alarmType, int index) {
            String data = AlarmTime.getSavedAlarmInString(alarmType, index);
            if (data.length() > 0) {
                DisplayLogger.instance().debugLog(false, "ActivityAlert", "getHourAndMin data= " + data);
                String hourString = data.substring(0, data.indexOf(":"));
                String minString = data.substring(data.indexOf(":") + 1, data.indexOf(" "));
                int hourInt = Integer.parseInt(hourString);
                int minInt = Integer.parseInt(minString);
                // createAndStartAlarm writes Calendar.HOUR, which is 0 for twelve o'clock, so a
                // 12:30 PM alarm is stored as "0:30 PM" and is read back here as 12.
                if (hourInt == 0) {
                    hourInt = 12;
                }
                int dataInt;
                // Any string without "AM" is taken as PM.
                if (data.contains("AM")) {
                    dataInt=0;
                    return new AlarmTime(hourInt, minInt, dataInt);
                } else {
                    dataInt=1;
                    return new AlarmTime(hourInt, minInt, dataInt);
                }
            } else {
                return null;
            }
        }


        /**
         * Looks up the stored string for a kind and row; an unknown kind yields an empty string,
         * which getSavedAlarm treats as no alarm.
         */
        private static String getSavedAlarmInString(String alarmType, int index) {
            String data = "";
            if (alarmType.matches(PERIOD)) {
                data = ApplicationPeriodTrackerLite.getAlarmPeriod(index);
            } else if (alarmType.matches(FERTILITY)) {
                data = ApplicationPeriodTrackerLite.getAlarmFertility(index);
            } else if (alarmType.matches(OVULATION)) {
                data = ApplicationPeriodTrackerLite.getAlarmOvulation(index);
            }

            return data;
        }
    }

    /**
     * Static scheduling layer shared by this screen and by callers elsewhere: it turns a kind, a
     * days-before row and a 12-hour time into an AlarmManager broadcast, and keeps the stored time
     * strings in step with what is scheduled.
     */
    public static class CycleAlertManager {

        /**
         * Without a next predicted period all eighteen alarms are cancelled and their stored times
         * cleared; otherwise each row with a stored time is scheduled again, and setting the same
         * PendingIntent replaces the earlier alarm for that row.
         */
        public static void refreshAlarms(Context context) {
            if (PeriodUtils.getNextPeriodCalendar() == null) {
                CycleAlertManager.destroyPeriodFertilityOvulationAlarms(context);
                return;
            }

            for (int i = 0; i < 6; i++) {
                CycleAlertManager.refreshAlarmItem(context, PERIOD, i);
                CycleAlertManager.refreshAlarmItem(context, OVULATION, i);
                CycleAlertManager.refreshAlarmItem(context, FERTILITY, i);
            }
        }

        /**
         * Cancels each period row and then reschedules those that still have a stored time, so a
         * row without one stays cancelled. The ovulation and fertility variants below do the same
         * for their kind.
         */
        public static void refreshPeriodAlarms() {
            for (int i = 0; i < 6; i++) {
                CycleAlertManager.removePendingAlarmFromManager(CommonUtils.getCommonContext(), PERIOD, i);
                CycleAlertManager.refreshAlarmItem(CommonUtils.getCommonContext(), PERIOD, i);
            }
        }


        public static void refreshOvulationAlarms() {
            DisplayLogger.instance().debugLog(false, "ActivityAlert", "refreshOvulationAlarms");
            for (int i = 0; i < 6; i++) {
                CycleAlertManager.removePendingAlarmFromManager(CommonUtils.getCommonContext(), OVULATION, i);
                CycleAlertManager.refreshAlarmItem(CommonUtils.getCommonContext(), OVULATION, i);
            }
        }


        public static void refreshFertilityAlarms() {
            for (int i = 0; i < 6; i++) {
                CycleAlertManager.removePendingAlarmFromManager(CommonUtils.getCommonContext(), FERTILITY, i);
                CycleAlertManager.refreshAlarmItem(CommonUtils.getCommonContext(), FERTILITY, i);
            }
        }


        /**
         * Reschedules one row from its stored time; a row with no stored time is left alone.
         */
        private static void refreshAlarmItem(Context context, String alarmType, int index) {
            AlarmTime alarmTime = AlarmTime.getSavedAlarm(alarmType, index);
            DisplayLogger.instance().debugLog(false, "ActivityAlert", "refreshAlarmItem alarmtype->" + alarmType);
            DisplayLogger.instance().debugLog(false, "ActivityAlert", "refreshAlarmItem alarmInfo->" + alarmTime);
            if (alarmTime != null) {
                CycleAlertManager.setupAlarm(context, alarmType, index, alarmTime.getHour(), alarmTime.getMin(), alarmTime.getAMPM());
            }
        }

        /**
         * Finds the kind's next predicted date, moves it back by index days and sets the
         * wall-clock time, or returns null when there is no prediction for that kind. Example: a
         * period predicted for the 10th, row 3 and 7:30 PM give the 7th at 19:30:00.000.
         */
        private static Calendar getAlarmSchedDate(String alarmType, int index, int hour, int minute, int ampm) {
            Calendar fireDate = null;
            if (alarmType.equalsIgnoreCase(PERIOD)) {
                fireDate = PeriodUtils.getNextPeriodCalendar();
            } else if (alarmType.equalsIgnoreCase(FERTILITY)) {
                fireDate = PeriodUtils.getNextFertileDate();
            } else if (alarmType.equalsIgnoreCase(OVULATION)) {
                fireDate = PeriodUtils.getNextOvulationDate();
            }
            DisplayLogger.instance().debugLog(false, "ActivityAlert", "getAlarmSchedDate fireDate->" + fireDate);
            if (fireDate != null) {
                // The row index is the number of days before the predicted date.
                fireDate.add(Calendar.DAY_OF_MONTH, -index);
                int hour24Format = CycleAlertManager.get24HourFormat(hour, ampm);
                DisplayLogger.instance().debugLog(false, "ActivityAlert", "getAlarmSchedDate hour24Format->" + hour24Format);
                fireDate.set(Calendar.HOUR_OF_DAY, hour24Format);
                fireDate.set(Calendar.MINUTE, minute);
                fireDate.set(Calendar.SECOND, 0);
                fireDate.set(Calendar.MILLISECOND, 0);
                DisplayLogger.instance().debugLog(false, "setupAlarm", "fireDate after adding hour day minute-->"
                        + "\n " + fireDate.toString());
            }
            return fireDate;
        }

        /**
         * Computes the fire date and, only when one exists, schedules the alarm; with no predicted
         * date nothing is scheduled or stored.
         */
        private static void setupAlarm(Context context, String alarmType, int index, int hour, int minute, int ampm) {
            Calendar fireDate = CycleAlertManager.getAlarmSchedDate(alarmType, index, hour, minute, ampm);
            DisplayLogger.instance().debugLog(true, "**** ActivityAlert", "setupAlarm" + alarmType);
            DisplayLogger.instance().debugLog(true, "**** ActivityAlert", "setupAlarm dateForAlarmCalendar->" + CalendarViewUtils.getYyyymmddFromCalendar(fireDate));

            DisplayLogger.instance().debugLog(true, "ActivityAlert", "setupAlarm hour->" + hour);
            DisplayLogger.instance().debugLog(true, "ActivityAlert", "setupAlarm hour->" + minute);
            DisplayLogger.instance().debugLog(true, "ActivityAlert", "setupAlarm ampm->" + ampm);

            if (fireDate != null) {
                // The delay is added to the current time in createAndStartAlarm, so it is taken as
                // milliseconds from now.
                long delay = NotificationsUtils.getAlarmInMilliseconds(fireDate);
                createAndStartAlarm(context, index, delay, alarmType, fireDate);
            }
        }

        /**
         * Covers every kind and each row 0 to 5, eighteen alarms in all.
         */
        private static void destroyPeriodFertilityOvulationAlarms(Context context) {
            for (int i = 0; i < 6; i++) {
                CycleAlertManager.destroyAlarm(context, PERIOD, i);
                CycleAlertManager.destroyAlarm(context, FERTILITY, i);
                CycleAlertManager.destroyAlarm(context, OVULATION, i);
            }
        }


        /**
         * Clears the row's stored time and cancels its broadcast. Cancelling matches the scheduled
         * alarm because the request code and the receiver intent are the same; intent extras do
         * not take part in that match.
         */
        private static void destroyAlarm(Context context, String alarmType, int index) {
            Intent alarmReceiver = new Intent(context, AlarmReceiver.class);
            PendingIntent pi = null;

            if (alarmType.matches(PERIOD)) {
                pi = PendingIntent.getBroadcast(context, ALARM_ID_PERIOD + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
                ApplicationPeriodTrackerLite.setAlarmPeriod(index, "");
            } else if (alarmType.matches(FERTILITY)) {
                pi = PendingIntent.getBroadcast(context, ALARM_ID_FERTILITY + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
                ApplicationPeriodTrackerLite.setAlarmFertility(index, "");
            } else if (alarmType.matches(OVULATION)) {
                pi = PendingIntent.getBroadcast(context, ALARM_ID_OVULATION + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
                ApplicationPeriodTrackerLite.setAlarmOvulation(index, "");
            }

            if (pi != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
                am.cancel(pi);
            }
        }


        /**
         * Cancels the row's broadcast but keeps its stored time, so it can be rescheduled right
         * after.
         */
        private static void removePendingAlarmFromManager(Context context, String alarmType, int index) {
            Intent alarmReceiver = new Intent(context, AlarmReceiver.class);
            PendingIntent pi = null;


            pi = PendingIntent.getBroadcast(context, ALARM_ID_PERIOD + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
            if (alarmType.matches(PERIOD)) {
                pi = PendingIntent.getBroadcast(context, ALARM_ID_PERIOD + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
            } else if (alarmType.matches(FERTILITY)) {
                pi = PendingIntent.getBroadcast(context, ALARM_ID_FERTILITY + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
            } else if (alarmType.matches(OVULATION)) {
                pi = PendingIntent.getBroadcast(context, ALARM_ID_OVULATION + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
            }

            if (pi != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
                am.cancel(pi);
            }
        }

        /**
         * Stores the fire time as the row's "H:MM AM" string and schedules a wake-up broadcast to
         * AlarmReceiver carrying a title, a message and the kind's base id as "not_id".
         */
        private static void createAndStartAlarm(Context context, int index, long delay, String alarmType, Calendar scedDate) {
            Intent alarmReceiver = new Intent(context, AlarmReceiver.class);
            AlarmManager am = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
            String sharedTime = "", min = "";
            // Pads the minute so a fire time of 7:05 gives "05", matching what getSavedAlarm
            // parses.
            if (scedDate.get(Calendar.MINUTE) < 10) {
                min = "0" + scedDate.get(Calendar.MINUTE);
            } else {
                min = scedDate.get(Calendar.MINUTE) + "";
            }
            // HOUR_OF_DAY decides AM or PM while Calendar.HOUR gives the 12-hour digit, which is 0
            // at twelve o'clock; getSavedAlarm turns that 0 back into 12.
            if (scedDate.get(Calendar.HOUR_OF_DAY) >= 12) {
                sharedTime = scedDate.get(Calendar.HOUR) + ":" + min + " PM";
            } else {
                sharedTime = scedDate.get(Calendar.HOUR) + ":" + min + " AM";
            }

            PendingIntent pi = null;
            DisplayLogger.instance().debugLog(false, "ActivityAlert", "createAndStartAlarm-->createAndStartAlarm" + scedDate);
            DisplayLogger.instance().debugLog(true, "ActivityAlert", "createAndStartAlarm sharedTime-->" + sharedTime);
            if (alarmType.matches(PERIOD)) {
                DisplayLogger.instance().debugLog(true, "**** ActivityAlert", "createAndStartAlarm-->createAndStartAlarm" + scedDate);
                alarmReceiver.putExtra("title", "Period Alarm");
                alarmReceiver.putExtra("text", CycleAlertManager.getTextForAlarm(index, alarmType));
                // The same id is sent for every row of a kind; only the request code differs per
                // row.
                alarmReceiver.putExtra("not_id", ALARM_ID_PERIOD);
                pi = PendingIntent.getBroadcast(context, ALARM_ID_PERIOD + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
                // The time is stored even when the fire time has passed and nothing is scheduled
                // below, so the row still shows its time.
                ApplicationPeriodTrackerLite.setAlarmPeriod(index, sharedTime);
            } else if (alarmType.matches(FERTILITY)) {
                alarmReceiver.putExtra("title", "Fertility Alarm");
                alarmReceiver.putExtra("text", CycleAlertManager.getTextForAlarm(index, alarmType));
                alarmReceiver.putExtra("not_id", ALARM_ID_FERTILITY);
                pi = PendingIntent.getBroadcast(context, ALARM_ID_FERTILITY + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
                ApplicationPeriodTrackerLite.setAlarmFertility(index, sharedTime);
            } else if (alarmType.matches(OVULATION)) {
                alarmReceiver.putExtra("title", "Ovulation Alarm");
                alarmReceiver.putExtra("text", CycleAlertManager.getTextForAlarm(index, alarmType));
                alarmReceiver.putExtra("not_id", ALARM_ID_OVULATION);
                pi = PendingIntent.getBroadcast(context, ALARM_ID_OVULATION + index, alarmReceiver, PendingIntent.FLAG_IMMUTABLE);
                ApplicationPeriodTrackerLite.setAlarmOvulation(index, sharedTime);
            }

            // Only fire times still in the future are scheduled; RTC_WAKEUP wakes the device at
            // that wall-clock time.
            if (pi != null && delay > 0) {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pi);
                DisplayLogger.instance().debugLog(true, "ActivityAlert", "Alarm set for " + alarmType + index + ": " + delay + " minutes");
            }
        }

        /**
         * Builds the notification message for a row from the days-before count and the kind; an
         * index outside 0 to 5 gives an empty string and an unknown kind an empty ending.
         */
        public static String getTextForAlarm(int index, String alarmType) {
            String text = "";
            String middle;

            if (alarmType.matches(PERIOD)) {
                middle = "p-start.";
            } else if (alarmType.matches(FERTILITY)) {
                middle = "f-window.";
            } else if (alarmType.matches(OVULATION)) {
                middle = "o-day.";
            } else {
                middle = "";
            }
            switch (index) {
                case 0:
                    text = "0 days left to predicted " + middle;
                    break;
                case 1:
                    text = "One day left to predicted " + middle;
                    break;
                case 2:
                    text = "Two days left to predicted " + middle;
                    break;
                case 3:
                    text = "Three days left to predicted " + middle;
                    break;
                case 4:
                    text = "Four days left to predicted " + middle;
                    break;
                case 5:
                    text = "Five days left to predicted " + middle;
                    break;
            }
            return text;
        }


        /**
         * Calendar.AM is 0 and Calendar.PM is 1. Examples: 12 AM gives 0, 7 AM gives 7, 12 PM gives
         * 12, 3 PM gives 15.
         */
        public static int get24HourFormat(int hr, int ampm) {
            // Twelve is the edge in both halves: 12 AM maps to 0 and 12 PM stays 12, while other
            // PM hours add 12.
            if (ampm == Calendar.AM) {
                return (hr == 12) ? 0 : hr;
            } else {
                return (hr == 12) ? 12 : hr + 12;
            }
        }
    }
}
