/*
 * Edits the alert settings for one TTC method and saves them when the user leaves through the home
 * button. onCreate reads the method_type and method_string extras, loads the settings saved under
 * methodString + "_info" into a TTCNotificationInfo (or builds defaults), and picks a layout. The
 * IUI, IVF and AI keys get a date-and-time form; every other key gets a time picker plus start and
 * end cycle-day pickers. The pickers only change notificationInfo and refresh its text views.
 * homeClick is the only place that persists the settings and switch state and calls
 * TTCNotificationManager.refreshTTCMethodAlert, so leaving through plain back discards the edits.
 */
package com.solberix.tracker.ttc.activity;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCNotificationInfo;
import com.solberix.tracker.ttc.other.TTCNotificationManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.PickerFragment;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TimePickerFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class ActivityTTCMethodAlertDetails extends SuperActivity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Created lazily in showTimePicker and reused for every later time selection.
     */
    private TimePickerFragment timePicker;
    private DatePickerFragment datePickerFragment;
    /**
     * A working copy of the alert settings that every picker writes into. It is persisted only in
     * homeClick.
     */
    private TTCNotificationInfo notificationInfo;
    /**
     * Tells the shared pickerSaveClickListener whether the open picker is editing the start day or
     * the end day.
     */
    private boolean isStartSelected;
    /**
     * Selects which text refresh onTimeSet performs, since the two layouts show different fields.
     */
    private boolean isInsem;
    private String methodString, methodType;
    /**
     * Mirrors the switch and starts from the stored status. It is written to storage only in
     * homeClick.
     */
    private boolean isAlertEnable;
    private PickerFragment pickerFragment;

    /**
     * Built only for the cycle-day layout and left null in the insem layout. endCycleValues has
     * two extra trailing entries, for the until-ovulation and last-day options.
     */
    private String[] startCycleValues;
    private String[] endCycleValues;

    /**
     * Receives messages from the time picker. It holds the activity through a weak reference so
     * that a pending message does not keep a finished activity alive, and it acts only on the
     * "save_time" message.
     */
    private static class ClickHandler extends Handler {
        WeakReference<ActivityTTCMethodAlertDetails> parentReference;

        public ClickHandler(ActivityTTCMethodAlertDetails parent) {
            parentReference = new WeakReference<ActivityTTCMethodAlertDetails>(parent);
        }

        @Override
        public void handleMessage (Message message){
            ActivityTTCMethodAlertDetails parent = parentReference.get();
            if (parent == null)
                return;

            String handler=message.obj.toString();
            if(handler.equalsIgnoreCase("save_time")){
                parent.saveTimeFromPicker();
            }
        }
    }

    /**
     * Created together with the activity and handed to the time picker in showTimePicker.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            methodType = extras.getString("method_type");
            methodString = extras.getString("method_string");
        }
        String notificationSettingsInfoStr = ApplicationPeriodTrackerLite.getTTCMethodNotificationSettingsInfo(methodString + "_info");
        // An empty string means no settings are saved. homeClick stores an empty string when the
        // alert is disabled, so turning the alert off discards the saved settings.
        if (notificationSettingsInfoStr.length() > 0) {
            notificationInfo = new TTCNotificationInfo(notificationSettingsInfoStr);
        }

        // These three keys get the date-and-time layout and a default whose last constructor
        // argument is 0 instead of the cycle length.
        if (methodType.contains("IUITTCMethodKey") || methodType.contains("IVFTTCMethodKey") || methodType.contains("AITTCMethodKey")) {
            setContentView(R.layout.activity_ttc_alert_details_insem_ui);
            String descriptionTextView = TTCManager.getTTCMethodAlertText(methodType);
            TextView nameTextView = (TextView) findViewById(R.id.textview_ttc_alert_name);
            nameTextView.setText(descriptionTextView);

            if (notificationInfo == null) {
                // The default is today's date as a yyyymmdd int, a time string that formats to
                // "7:0:0:0", and an endDaysAfter of 5.
                int date = CalendarViewUtils.getYyyymmddFromCalendar(Calendar.getInstance());
                String timeVal = String.format(Locale.getDefault(), "%d:%d:%d:%d", 7, 0, 0, 0);
                int endDaysAfter = 5;
                notificationInfo = new TTCNotificationInfo(date, timeVal, endDaysAfter, 0);
            }
            isInsem=true;
            updateDayTimeText();
        } else {
            setContentView(R.layout.activity_ttc_alert_details);
            TextView nameTextView = (TextView) findViewById(R.id.textview_ttc_alert_name);
            nameTextView.setText(methodString);
            String descriptionTextview = TTCManager.getTTCMethodAlertDescription(methodType);

            TextView alertMessageTextView = (TextView) findViewById(R.id.textview_ttc_alert_message);
            alertMessageTextView.setText(descriptionTextview);

            // The average cycle length sets how many cycle-day labels are offered, unless the
            // saved indexes need more.
            int cycleLength = ApplicationPeriodTrackerLite.getAverageCycleLength();
            if (notificationInfo == null) {
                int date = CalendarViewUtils.getYyyymmddFromCalendar(Calendar.getInstance());
                String timeVal = String.format(Locale.getDefault(), "%d:%d:%d:%d", 7, 0, 0, 0);
                int endDaysAfter = 5;
                notificationInfo = new TTCNotificationInfo(date, timeVal, endDaysAfter, cycleLength);
            } else {
                // Grows the list so a saved start or end day still has a label. For example, an
                // average of 28 with a saved end index of 30 gives cycleLength 31.
                int selectedEndPosition = notificationInfo.getSelectedEndIndex();
                if (selectedEndPosition >= cycleLength) {
                    cycleLength = selectedEndPosition + 1;
                }
                int selectedStartPosition = notificationInfo.getSelectedStartIndex();
                if (selectedStartPosition >= cycleLength) {
                    cycleLength = selectedStartPosition + 1;
                }
            }
            // For example, a cycleLength of 28 gives 28 start labels and 30 end labels, with index
            // 28 holding until-ovulation and index 29 holding the last-day option. The loop leaves
            // index equal to cycleLength, which the two assignments after it rely on.
            startCycleValues = new String[cycleLength];
            endCycleValues = new String[cycleLength + 2];
            int index = 0;
            for (index = 0; index < cycleLength; index++) {
                startCycleValues[index] = getString(R.string.ttc_alert_cycle_day, (index + 1));
                endCycleValues[index] = getString(R.string.ttc_alert_cycle_day, (index + 1));
            }
            endCycleValues[index] = getString(R.string.ttc_alert_until_ovulation);
            endCycleValues[index + 1] = getString(R.string.ttc_alert_last_day_option);
            isInsem=false;
            updateTimeText();
            updateEndText();
            updateStartText();

        }
        // Pads the title bar below the system bars and consumes the insets, the same way in both
        // layouts.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_alert_details_titlebar), (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        // Read after setContentView because the switch exists in both layouts and must be found in
        // whichever one was inflated.
        isAlertEnable = ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(methodString);
        Switch alertSwitch = (Switch) findViewById(R.id.button_ttc_alert_status);
        alertSwitch.setChecked(isAlertEnable);
        // Only updates the field, so toggling has no effect until homeClick saves it.
        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean status) {
                isAlertEnable = status;
            }
        });
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        View root = findViewById(R.id.root);
        root.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_ttc_alert_details_titlebar);
        setBackgroundById(R.id.button_ttc_alert_details_back);
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the alert is enabled, settings are saved only if a last period start exists; otherwise
     * the previously saved string is kept. The status is always stored and the alert refreshed
     * before going back, in that order.
     */
    public void homeClick(View view) {
        if (isAlertEnable){
                if (Periods.getLastPeriodStart() != null) {
                    String notificationDataStr = notificationInfo.getSharedPrefString();
                    ApplicationPeriodTrackerLite.setTTCMethodNotificationSettingsInfo(methodString + "_info", notificationDataStr);
                }
        } else {
            ApplicationPeriodTrackerLite.setTTCMethodNotificationSettingsInfo(methodString + "_info", "");
        }
        ApplicationPeriodTrackerLite.setTTCMethodNotificationStatus(methodString, isAlertEnable);
        TTCNotificationManager.refreshTTCMethodAlert(methodString, methodType);
        onBackPressed();
    }

    /**
     * For the end day, the two trailing positions are turned into the sentinel constants by
     * comparing label text, and any other position is stored as is. For example, with 28 cycle
     * days, picking position 28 stores UNTIL_OVULATION_INDEX.
     */
    private final DialogInterface.OnClickListener pickerSaveClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (isStartSelected) {
                notificationInfo.setSelectedStartIndex(pickerFragment.getSelectedValueIndex());
                updateStartText();
            } else {
                int selectedIndex = pickerFragment.getSelectedValueIndex();
                String end = endCycleValues[selectedIndex];
                if (end.equalsIgnoreCase(getString(R.string.ttc_alert_until_ovulation))) {
                    selectedIndex = TTCNotificationInfo.UNTIL_OVULATION_INDEX;
                } else if (end.equalsIgnoreCase(getString(R.string.ttc_alert_last_day_option))) {
                    selectedIndex = TTCNotificationInfo.LAST_DAY_CYCLE_INDEX;
                }
                notificationInfo.setSelectedEndIndex(selectedIndex);
                updateEndText();
            }
        }
    };

    public void onClickTimeSelection(View view) {
        showTimePicker();
    }

    public void onClickStartDaySelection(View view) {
        // Set before the picker is shown because the shared save listener reads it when the user
        // confirms.
        isStartSelected = true;
        if (pickerFragment == null) {
            pickerFragment = new PickerFragment();
            pickerFragment.setParameters(this, pickerSaveClickListener);
        }
        pickerFragment.setDisplayValues(startCycleValues);
        pickerFragment.setSelectedValueIndex(notificationInfo.getSelectedStartIndex());
        pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
    }

    public void onClickEndDaySelection(View view) {
        isStartSelected = false;
        if (pickerFragment == null) {
            pickerFragment = new PickerFragment();
            pickerFragment.setParameters(this, pickerSaveClickListener);
        }
        // Reverses the sentinel mapping so the picker opens on the matching trailing label:
        // UNTIL_OVULATION_INDEX maps to length minus 2, and LAST_DAY_CYCLE_INDEX maps to length
        // minus 1.
        pickerFragment.setDisplayValues(endCycleValues);
        int selectedIndex = notificationInfo.getSelectedEndIndex();
        if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
            selectedIndex = endCycleValues.length - 2;
        } else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX) {
            selectedIndex = endCycleValues.length - 1;
        }
        pickerFragment.setSelectedValueIndex(selectedIndex);
        pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
    }

    /**
     * Stores the chosen hour and minute with a third setTime argument of 0, then refreshes the
     * fields of the current layout.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        notificationInfo.setTime(hourOfDay, minute, 0);
        if (isInsem)
        {
            updateDayTimeText();
        } else {
            updateTimeText();
        }
    }

    /**
     * The dialog, its save listener and its title are set up only once. Each show reseeds it with
     * the stored date, and the picker's date string is parsed to an int on save.
     */
    public void onClickInsemDaySelection(View view) {
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notificationInfo.setDate(Integer.valueOf(datePickerFragment.getDate()));
                    updateDayTimeText();
                }
            }, null);
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.time_picker_choose_start));
            datePickerFragment.setArguments(bundle);
        }
        datePickerFragment.setYYYYMMDD("" + notificationInfo.getDate());
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    public void onClickInsemTimeSelection(View view) {
        showTimePicker();
    }

    /**
     * Used by both layouts. Each show seeds the dialog with the stored hour, minute and AM/PM
     * value.
     */
    private void showTimePicker() {
        if (timePicker == null) {
            timePicker = new TimePickerFragment();
            timePicker.setParameters(this, clickHandler);
        }
        timePicker.setTime(notificationInfo.getHour(), notificationInfo.getMinute(), notificationInfo.getAmpm());
        timePicker.show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Reached through ClickHandler on "save_time". It refreshes only the time view, which uses the
     * same id in both layouts.
     */
    private void saveTimeFromPicker() {
        notificationInfo.setTime(timePicker.getHour(), timePicker.getMinute(), timePicker.getAMPM());
        updateTimeText();
    }

    private void updateTimeText() {
        TextView timeTextView = (TextView) findViewById(R.id.textview_ttc_alert_time_value);
        timeTextView.setText(notificationInfo.formatTime());
    }

    private void updateStartText() {
        TextView startCyleTextView = (TextView) findViewById(R.id.textview_ttc_alert_start_day_value);
        // Indexes the array directly. onCreate grows cycleLength so that a saved start index stays
        // inside the array.
        startCyleTextView.setText(startCycleValues[notificationInfo.getSelectedStartIndex()]);
    }

    private void updateEndText() {
        TextView endCyleTextView = (TextView) findViewById(R.id.textview_ttc_alert_end_day_value);
        // Applies the same sentinel-to-position mapping as onClickEndDaySelection so that the two
        // trailing options show their labels.
        int selectedIndex = notificationInfo.getSelectedEndIndex();
        if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
            selectedIndex = endCycleValues.length - 2;
        } else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX) {
            selectedIndex = endCycleValues.length - 1;
        }
        endCyleTextView.setText(endCycleValues[selectedIndex]);
    }

    /**
     * Used only by the insem layout, which shows the date and the time together.
     */
    private void updateDayTimeText(){
        TextView dayTextView=(TextView) findViewById(R.id.textview_ttc_insem_alert_day_value);
        dayTextView.setText(notificationInfo.formatDate());
        TextView timeTextView = (TextView) findViewById(R.id.textview_ttc_alert_time_value);
        timeTextView.setText(notificationInfo.formatTime());
    }
}
