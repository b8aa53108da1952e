/*
 * Screen for creating, editing or deleting a named custom alarm that repeats daily, weekly,
 * monthly or every N days. onCreate wires the views, reads an optional "alarm_information" string
 * list when editing, and builds one value map for each repeat kind. Tapping a kind's row loads
 * that kind's map into the shared pickerSelected* fields and opens the picker panel, whose
 * listeners update those fields; the panel's save copies them back into the map and redraws the
 * row summary. saveClick rejects duplicate names, then saveAlarm cancels any old schedule and
 * preference entry, schedules a new alarm through NotificationsUtils and stores the seven-slot
 * alarmInfo list as a preference string.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ActivityCustomAlert extends SuperActivity {

    /**
     * Index of the alarm's scheduling ID inside alarmInfo; together with the six private indices
     * below it, the slots run from 0 to 6 of that list.
     */
    public final static int ALARM_ID = 1;



    /**
     * Slot indices into alarmInfo. Day, hour, minute and AM/PM hold picker indices as strings, not
     * calendar values: hour 0 means 1 o'clock and 11 means 12 o'clock, and AM/PM is 0 for AM and 1
     * for PM.
     */
    private final int ALARM_NAME = 0;
    private final int ALARM_TYPE = 2;
    private final int ALARM_DAY = 3;
    private final int ALARM_HOUR = 4;
    private final int ALARM_MIN = 5;
    private final int ALARM_AMPM = 6;


    private EditText alarmNameEditText;

    /**
     * One map per repeat kind, indexed by selectedRow (0 daily, 1 weekly, 2 monthly, 3 every N
     * days). Each holds string values under "day", "hour", "min" and "ampm", so each kind keeps
     * its own last committed picker values while the user switches between rows.
     */
    private ArrayList<Map<String, String>> pickerValuesArray;
    private TextView dailyValueTextView;
    private TextView weeklyValueTextView;
    private TextView monthlyValueTextView;
    private TextView xDaysValueTextView;
    private ImageView dailyCheckImageView;
    private ImageView weeklyCheckImageView;
    private ImageView monthlyCheckImageView;
    private ImageView xDaysCheckImageView;
    /**
     * Seven strings in ALARM_* slot order, loaded from the intent when editing and created empty
     * in saveAlarm otherwise. Its joined string form is also how the preference entry is found for
     * removal, so it must still match the stored entry when removeAlarmFromPreferences runs.
     */
    private ArrayList<String> alarmInfo;
    private boolean isEditing;
    /**
     * Name as loaded for editing; it is compared with the edited name, ignoring case, to decide
     * whether the name registry needs updating.
     */
    private String originalAlarmName;
    private Button deleteButton;

    /**
     * selectedRow is the kind whose picker is open or was last tapped; shownRow is the kind whose
     * summary is on screen, and onClickCancel uses it to undo a row tap.
     */
    private int selectedRow;
    private int shownRow;
    /**
     * Working picker values shared by all four kinds. They are overwritten from the row map each
     * time a row is tapped and then updated by the picker listeners.
     */
    private int pickerSelectedDay;
    private int pickerSelectedHour;
    private int pickerSelectedMin;
    private int pickerSelectedAMPM;

    private View timePickerLayout;
    private TimePicker timePicker;
    private NumberPicker weeklyPicker;
    private NumberPicker monthlyPicker;
    private NumberPicker everyPicker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_alert);

        // Pads the title bar by the status bar height and lifts the picker panel above the
        // navigation bar. Returning CONSUMED stops these insets from being passed on to the views'
        // children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_custom_alert_titlebar), (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.picker_custom_alarm), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = systemBars.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        dailyValueTextView = (TextView)findViewById(R.id.textview_daily_value);
        weeklyValueTextView = (TextView)findViewById(R.id.textview_weekly_value);
        monthlyValueTextView = (TextView)findViewById(R.id.textview_monthly_value);
        xDaysValueTextView = (TextView)findViewById(R.id.textview_xdays_value);
        dailyCheckImageView = (ImageView)findViewById(R.id.imageview_image_daily);
        weeklyCheckImageView = (ImageView)findViewById(R.id.imageview_image_weekly);
        monthlyCheckImageView = (ImageView)findViewById(R.id.imageview_image_monthly);
        xDaysCheckImageView = (ImageView)findViewById(R.id.imageview_image_xdays);
        //save button stays disabled until a name is entered
        findViewById(R.id.button_custom_alert_save).setEnabled(false);
        ((Button) findViewById(R.id.button_custom_alert_save)).setTextColor(Color.GRAY);
        // The watcher is attached before the editing path calls setText, so loading an existing
        // name also enables the save button.
        alarmNameEditText = (EditText)findViewById(R.id.edittext_alert_name);
        alarmNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, including spaces only, enables save with white text;
                // emptying the field returns it to disabled grey.
                if(alarmNameEditText.getText().length() > 0){
                    findViewById(R.id.button_custom_alert_save).setEnabled(true);
                    ((Button) findViewById(R.id.button_custom_alert_save)).setTextColor(Color.WHITE);
                }else{
                    findViewById(R.id.button_custom_alert_save).setEnabled(false);
                    ((Button) findViewById(R.id.button_custom_alert_save)).setTextColor(Color.GRAY);
                }
            }
        });
        deleteButton = (Button)findViewById(R.id.button_delete);
        // Hides the picker panel and sets up its pickers before any row can be tapped.
        initializePicker();

        //initialize values for picker
        pickerValuesArray = new ArrayList<Map<String, String>>();
        // Defaults stand for 7:00 AM (hour index 6, shown as 6 + 1) on the first day entry,
        // matching the TimePicker's initial 7:00.
        pickerSelectedDay= 0;
        pickerSelectedHour = 6;
        pickerSelectedMin = 0;
        pickerSelectedAMPM = 0;


        isEditing = false;


        // With no extras, nothing is shown in the rows and selectedRow stays 0, so a save without
        // picking a kind schedules a daily alarm.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {

            //get the data for editing
            alarmInfo = (ArrayList<String>) bundle.getSerializable("alarm_information");
            if(alarmInfo != null){
                // Editing path: the slots are parsed from strings, so a non-numeric slot throws
                // NumberFormatException here.
                originalAlarmName = alarmInfo.get(ALARM_NAME);
                alarmNameEditText.setText(alarmInfo.get(ALARM_NAME));
                isEditing = true;
                deleteButton.setVisibility(View.VISIBLE);

                pickerSelectedDay= Integer.valueOf(alarmInfo.get(ALARM_DAY));
                pickerSelectedHour = Integer.valueOf(alarmInfo.get(ALARM_HOUR));
                pickerSelectedMin = Integer.valueOf(alarmInfo.get(ALARM_MIN));
                pickerSelectedAMPM = Integer.valueOf(alarmInfo.get(ALARM_AMPM));
                selectedRow = Integer.valueOf(alarmInfo.get(ALARM_TYPE));
                // shownRow starts equal to the saved kind, so cancelling the first picker keeps
                // the saved kind selected.
                shownRow = selectedRow;
            }
            // Also runs when extras exist but lack alarm_information; selectedRow is then 0 and
            // the daily row shows the defaults as "07:00 AM".
            showAlarmValue();
        }
        // Must follow the editing block, since it copies alarmInfo's saved values into the map of
        // the saved kind.
        setPickerMapValues();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The skin is reapplied on every resume, so a skin change made on another screen shows on
        // return.
        applySkin();
    }

    @Override
    protected void applySkin() {
        // skinName is refreshed first, as the background helpers below are called after it.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        setBackgroundById(R.id.layout_custom_alert_titlebar);
        setBackgroundById(R.id.button_custom_alert_back);
        setBackgroundById(R.id.button_custom_alert_save);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void backClick(View v) {
        // The back button and both exits after save or delete use onBackPressed, which closes this
        // screen.
        onBackPressed();
    }

    public void saveClick(View v) {
        String alarmName = alarmNameEditText.getText().toString();
        Log.d("saveClick","alarmName" + alarmName);
        // Saves when an edited alarm keeps its name (ignoring case) or when the name is not yet
        // registered; a new alarm or a rename that reuses a registered name shows the dialog and
        // stays on screen. isEditing is tested first, so originalAlarmName is only read on the
        // path where it was set.
        if((isEditing && originalAlarmName.equalsIgnoreCase(alarmName)) || (!isAlarmNamePresent(alarmName))){
            saveAlarm();
            onBackPressed();
            return;
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Alarm is already present");
            builder.setPositiveButton(R.string.button_ok, null);
            AlertDialog alert = builder.create();
            alert.show();
            return;

        }


    }

    /**
     * Asks for confirmation. On confirm, it cancels the scheduled alarm by the ID in alarmInfo,
     * removes the matching preference entry and drops the original name from the registry. The
     * delete button is made visible only on the editing path of onCreate, which is also where
     * alarmInfo is loaded.
     */
    public void onClickDelete(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_custom_alert));
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Uses the ID stored in alarmInfo's slot 1, which saveAlarm replaces with each new
                // schedule.
                NotificationsUtils.deleteCustomAlarmFromManager(Integer.valueOf(alarmInfo.get(ALARM_ID)));
                removeAlarmFromPreferences();
                ApplicationPeriodTrackerLite.removeCustomAlarm(originalAlarmName, "tag_alarmname_custom");
                onBackPressed();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each row tap hides the keyboard, selects the row, loads that row's stored values into the
     * fields and pickers, chooses which number picker to show, and then opens the panel. Loading
     * comes before showing, so the panel never opens with another kind's values.
     */
    public void onClickDaily(View v){
        dismissInputKeys();
        selectedRow = 0;
        setPickerColumnValues();
        setDailyDataForPicker();
        showPicker();


    }

    /**
     * Same sequence as the daily row, with the weekday picker shown.
     */
    public void onClickWeekly(View v){
        dismissInputKeys();
        selectedRow = 1;
        setPickerColumnValues();
        setWeeklyDataForPicker();
        showPicker();
    }
    /**
     * Same sequence, with the day-of-month picker shown.
     */
    public void onClickMonthly(View v){
        dismissInputKeys();
        selectedRow = 2;
        setPickerColumnValues();
        setMonthlyDataForPicker();
        showPicker();
    }

    /**
     * Same sequence, with the interval picker shown.
     */
    public void onClickXDays(View v){
        dismissInputKeys();
        selectedRow = 3;
        setPickerColumnValues();
        setXDaysDataForPicker();
        showPicker();
    }
    /**
     * Closes the panel without touching the row map and reverts selectedRow, so saveAlarm still
     * uses the kind whose summary is shown. The working fields keep the unsaved edits until the
     * next row tap reloads them.
     */
    public void onClickCancel(View v){
        dismissPicker();
        selectedRow = shownRow;
    }
    /**
     * Commits the working values into the selected kind's map. showAlarmValue writes this row's
     * summary, then hideAlarmValue blanks the other three rows so only one kind shows as chosen.
     */
    public void onClickSave(View v){
        dismissPicker();
        Map<String, String> selectedMap = pickerValuesArray.get(selectedRow);

        shownRow = selectedRow;
        //Set the values of the picker to the respective map;
        selectedMap.put("day", "" + pickerSelectedDay);
        selectedMap.put("hour", "" + pickerSelectedHour);
        selectedMap.put("min", "" + pickerSelectedMin);
        selectedMap.put("ampm", "" + pickerSelectedAMPM);

        showAlarmValue();
        hideAlarmValue();

    }

    private void dismissInputKeys(){
        // Any view in this window supplies the window token needed to hide the keyboard.
        TextView editview = (TextView) findViewById(R.id.titlebar_custom_alert_text);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editview.getWindowToken(), 0);
    }

    /**
     * Builds the alarm from selectedRow's map rather than from the working fields, so only values
     * committed with the panel's save are used; a new alarm with no row picked uses the daily
     * defaults of 7:00 AM.
     */
    private void saveAlarm(){
        String alarmName = alarmNameEditText.getText().toString();
        Map<String, String> selectedMap = pickerValuesArray.get(selectedRow);
        int savedSelectedDay = Integer.valueOf(selectedMap.get("day"));
        int savedSelectedHour = Integer.valueOf(selectedMap.get("hour"));
        int savedSelectedMin = Integer.valueOf(selectedMap.get("min"));
        int savedSelectedAMPM = Integer.valueOf(selectedMap.get("ampm"));

        // Turns the hour index into a 0 to 11 clock hour sent together with the AM/PM flag. Index
        // 6 becomes 7, while index 11 (12 o'clock) becomes 0, so noon is sent as 0 with PM and
        // midnight as 0 with AM.
        int pickerHourMilitary;
        if(savedSelectedHour==11){
            pickerHourMilitary=0;
        }else{
            pickerHourMilitary=savedSelectedHour+1;
        }



        if(isEditing){
            // The old alarm is cancelled and its preference entry removed while alarmInfo still
            // holds the old values, because removal matches on the joined string; updating
            // alarmInfo first would leave the old entry stored.
            NotificationsUtils.deleteCustomAlarmFromManager(Integer.valueOf(alarmInfo.get(ALARM_ID)));//should first cancel the existing alarm
            removeAlarmFromPreferences();
            // The registry changes only when the name differs by more than letter case.
            if(!originalAlarmName.equalsIgnoreCase(alarmName)){
                ApplicationPeriodTrackerLite.removeCustomAlarm(originalAlarmName, "tag_alarmname_custom");
                ApplicationPeriodTrackerLite.addCustomAlarm(alarmName, "tag_alarmname_custom");
                originalAlarmName = alarmName;
            }
        }else {
            // Seven placeholder entries give the set calls below slots to replace; a capacity of 7
            // alone still leaves the size at zero, and set would throw.
            alarmInfo = new ArrayList<String>(7);
            alarmInfo.add("");
            alarmInfo.add("");
            alarmInfo.add("");
            alarmInfo.add("");
            alarmInfo.add("");
            alarmInfo.add("");
            alarmInfo.add("");

            ApplicationPeriodTrackerLite.addCustomAlarm(alarmName, "tag_alarmname_custom");
        }

        // A fresh ID is generated on every save, including edits, and written back into alarmInfo
        // below.
        int uniqueID = NotificationsUtils.generateCustomAlarmID();


        // Day arguments convert picker indices: weekly index 0 (Sunday) becomes 1, monthly index 0
        // (Day 1) becomes 1, and interval index 0 becomes 2 days, so index 88 becomes 90 days.
        switch ((selectedRow)){
            case 0:


                NotificationsUtils.dailyCustomAlert(uniqueID,pickerHourMilitary,savedSelectedMin, savedSelectedAMPM, alarmName, this);

                break;
            case 1:


                NotificationsUtils.weeklyCustomAlert(uniqueID,savedSelectedDay + 1, pickerHourMilitary,savedSelectedMin, savedSelectedAMPM, alarmName);
                break;
            case 2:
                // Month comes from Calendar, which numbers months from 0 for January.
                Calendar c = Calendar.getInstance();
                int month = c.get(Calendar.MONTH);
                NotificationsUtils.monthlyCustomAlert(uniqueID,month, savedSelectedDay +1, pickerHourMilitary,savedSelectedMin, savedSelectedAMPM, alarmName, this.getApplicationContext());
                break;
            case 3:

                NotificationsUtils.xdaysCustomAlert(uniqueID,savedSelectedDay + 2, pickerHourMilitary, savedSelectedMin, savedSelectedAMPM, alarmName);
                break;
            default:
                break;
        }



        /* update the values for editing or saving */
        alarmInfo.set(ALARM_ID, "" + uniqueID);
        // The slots store the picker indices and hour index, not the converted values, so
        // reopening for editing can feed them straight back into the pickers.
        alarmInfo.set(ALARM_NAME, "" + alarmName);
        alarmInfo.set(ALARM_TYPE,"" + selectedRow);
        alarmInfo.set(ALARM_DAY,"" + savedSelectedDay);
        alarmInfo.set(ALARM_HOUR,"" + savedSelectedHour);
        alarmInfo.set(ALARM_MIN,"" + savedSelectedMin);
        alarmInfo.set(ALARM_AMPM,"" + savedSelectedAMPM);


        Log.d("ActivityCustomAlarm","saveAlarm->alarm string for preferences" + NotificationsUtils.convertArrayToString(alarmInfo));
        // Persisted last, after scheduling and after every slot is updated, as one string built
        // from all seven slots.
        saveAlarmToPreferences();



    }

    /**
     * Builds four maps in row order, each starting at day 0, hour index 6, minute 0 and AM. When
     * editing, the map of the saved kind gets the saved values so reopening that row shows them,
     * while the other kinds keep the defaults.
     */
    private void setPickerMapValues(){
        Map<String, String> dailyValues = new HashMap<String, String>();
        dailyValues.put("day", "0");
        dailyValues.put("hour", "6");
        dailyValues.put("min", "0");
        dailyValues.put("ampm", "0");

        Map<String, String> weeklyValues = new HashMap<String, String>();
        weeklyValues.put("day", "0");
        weeklyValues.put("hour", "6");
        weeklyValues.put("min", "0");
        weeklyValues.put("ampm", "0");

        Map<String, String> monthlyValues = new HashMap<String, String>();
        monthlyValues.put("day", "0");
        monthlyValues.put("hour", "6");
        monthlyValues.put("min", "0");
        monthlyValues.put("ampm", "0");

        Map<String, String> xdaysValues = new HashMap<String, String>();
        xdaysValues.put("day", "0");
        xdaysValues.put("hour", "6");
        xdaysValues.put("min", "0");
        xdaysValues.put("ampm", "0");

        pickerValuesArray.add(dailyValues);
        pickerValuesArray.add(weeklyValues);
        pickerValuesArray.add(monthlyValues);
        pickerValuesArray.add(xdaysValues);

        if(alarmInfo != null){
            int type = Integer.parseInt(alarmInfo.get(ALARM_TYPE));

            try{
                Map<String, String> mapValues = pickerValuesArray.get(type);

                mapValues.put("day",alarmInfo.get(ALARM_DAY));
                mapValues.put("hour",alarmInfo.get(ALARM_HOUR));
                mapValues.put("min", alarmInfo.get(ALARM_MIN));
                mapValues.put("ampm", alarmInfo.get(ALARM_AMPM));
            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }


    }

    /**
     * Formats the summary for selectedRow from the working fields and adds one to the hour index
     * for display, so hour 6, minute 5 and AM show as "07:05 AM". It only fills this row; clearing
     * the other rows is left to hideAlarmValue.
     */
    private void showAlarmValue(){

        String am = "AM";
        if(pickerSelectedAMPM == 0){
            am = "AM";
        }else{
            am = "PM";
        }
        int dayValue;
        switch (selectedRow){
            case 0:
                //check the image
                String dailyValues = String.format("%02d:%02d %s",pickerSelectedHour + 1 , pickerSelectedMin, am);
                dailyValueTextView.setText(dailyValues);
                dailyCheckImageView.setVisibility(View.VISIBLE);
                break;
            case 1:
                //check the image
                String weeklyValues = String.format("%s, %02d:%02d %s",NotificationsUtils.getDayOfWeekStringWithInt(pickerSelectedDay + 1),pickerSelectedHour + 1, pickerSelectedMin, am);
                weeklyValueTextView.setText(weeklyValues);
                weeklyCheckImageView.setVisibility(View.VISIBLE);
                break;
            case 2:
                //check the image
                String monthlyValues = String.format("Day %d, %02d:%02d %s",pickerSelectedDay + 1, pickerSelectedHour + 1, pickerSelectedMin, am );
                monthlyValueTextView.setText(monthlyValues);
                monthlyCheckImageView.setVisibility(View.VISIBLE);
                break;
            case 3:
                //check the image
                dayValue = pickerSelectedDay + 2;
                String xDaysValues = String.format("Every %d Days, %02d:%02d %s",dayValue,pickerSelectedHour + 1, pickerSelectedMin, am);

                xDaysValueTextView.setText(xDaysValues);
                xDaysCheckImageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Blanks the text and hides the check mark of each row except selectedRow.
     */
    private void hideAlarmValue() {

        switch (selectedRow) {
            case 0:
                weeklyValueTextView.setText("");
                weeklyCheckImageView.setVisibility(View.GONE);
                monthlyValueTextView.setText("");
                monthlyCheckImageView.setVisibility(View.GONE);
                xDaysValueTextView.setText("");
                xDaysCheckImageView.setVisibility(View.GONE);
                break;
            case 1:
                dailyValueTextView.setText("");
                dailyCheckImageView.setVisibility(View.GONE);
                monthlyValueTextView.setText("");
                monthlyCheckImageView.setVisibility(View.GONE);
                xDaysValueTextView.setText("");
                xDaysCheckImageView.setVisibility(View.GONE);
                break;
            case 2:
                dailyValueTextView.setText("");
                dailyCheckImageView.setVisibility(View.GONE);
                weeklyValueTextView.setText("");
                weeklyCheckImageView.setVisibility(View.GONE);
                xDaysValueTextView.setText("");
                xDaysCheckImageView.setVisibility(View.GONE);
                break;
            case 3:
                dailyValueTextView.setText("");
                dailyCheckImageView.setVisibility(View.GONE);
                weeklyValueTextView.setText("");
                weeklyCheckImageView.setVisibility(View.GONE);
                monthlyValueTextView.setText("");
                monthlyCheckImageView.setVisibility(View.GONE);
        }
    }


    private void initializePicker(){

        // The panel starts hidden and opens only through a row tap.
        timePickerLayout = findViewById(R.id.picker_custom_alarm);
        timePickerLayout.setVisibility(View.GONE);

        //set up initial picker value

        initializeSystemPickers();
    }

    private void showPicker(){
        // Shows the panel only when it is hidden, so repeated row taps just swap its contents.
        if(timePickerLayout.getVisibility() == View.GONE){

            timePickerLayout.setVisibility(View.VISIBLE);
        }
    }

    private void dismissPicker(){
        // Hides the panel only when it is visible; both cancel and save go through here.
        if(timePickerLayout.getVisibility() == View.VISIBLE){

            timePickerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the selected row's stored strings into the shared working fields and pushes them into
     * the pickers, so each kind reopens with its own last committed values.
     */
    private void setPickerColumnValues(){
        Map<String, String> savedMap = pickerValuesArray.get(selectedRow);


        //day hour min ampm
        pickerSelectedDay = Integer.valueOf(savedMap.get("day"));
        pickerSelectedHour = Integer.valueOf(savedMap.get("hour"));
        pickerSelectedMin = Integer.valueOf(savedMap.get("min"));
        pickerSelectedAMPM = Integer.valueOf(savedMap.get("ampm"));

        setSystemPickerColumnValues();
    }

    /**
     * Thin wrappers that only choose which number picker the panel shows for each kind.
     */
    private void setDailyDataForPicker(){
        setDailyDataForSystemPicker();
    }

    private void setWeeklyDataForPicker(){
        setWeeklyDataForSystemPicker();
    }

    private void setMonthlyDataForPicker(){
        setMonthlyDataForSystemPicker();
    }

    private void setXDaysDataForPicker(){
        setXDaysDataForSystemPicker();
    }


    ///System Picker
    private void initializeSystemPickers(){


                /*To add all weekdays into the weeklyPicker as a NumberPicker*/

        weeklyPicker = (NumberPicker) this.findViewById(R.id.picker_weekly);
        // The weekday, day-of-month and interval pickers are each set up with index values
        // starting at 0 and shown through label arrays.
        weeklyPicker.setVisibility(View.VISIBLE);
        // Index 0 is Sunday; weekly scheduling adds one, so Sunday is sent as 1 and Saturday as 7.
        String[] weekdays=new String[7];

                /*Create array of week days*/

        weekdays[0] = "Sunday";
        weekdays[1] = "Monday";
        weekdays[2] = "Tuesday";
        weekdays[3] = "Wednesday";
        weekdays[4] = "Thursday";
        weekdays[5] = "Friday";
        weekdays[6] = "Saturday";

                /*Setting maximum picker-value of weeklyPicker  */
        weeklyPicker.setMaxValue(6);

                /*Setting minimum picker-value of weeklyPicker  */
        weeklyPicker.setMinValue(0);

                /*To start from 0 index only in weekdays[]  */
        weeklyPicker.setValue(0);

                /*Let the wheel wrap around from Saturday back to Sunday*/
        weeklyPicker.setWrapSelectorWheel(true);


                /*Finally setting array "weekdays" to the numberpicker weeklyPicker*/

        weeklyPicker.setDisplayedValues(weekdays);
        // Blocking descendant focus keeps the picker's text field from taking focus and bringing
        // up the keyboard.
        weeklyPicker.setDescendantFocusability(
                NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // All three number pickers write the same pickerSelectedDay, which holds because only the
        // picker for the selected kind is visible.
        weeklyPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                pickerSelectedDay = i2;
            }
        });

                /*To add monthly days into the monthlyPicker as a NumberPicker*/
        monthlyPicker =(NumberPicker)this.findViewById(R.id.picker_monthly);
        monthlyPicker.setVisibility(View.VISIBLE);

        // Picker indices 0 to 30 stand for Day 1 to Day 31; every month is offered all 31 choices.
        String[] monthlyDays=new String[31];
                /*This loop fills "Day 1" to "Day 31" into array monthlyDays[]*/
        for (int i=1; i<=monthlyDays.length; i++){
            monthlyDays[i-1] = "Day " + i;
        }

                /*Setting maximum picker-value of monthlyPicker  */
        monthlyPicker.setMaxValue(30);

                /*Setting minimum picker-value of monthlyPicker  */
        monthlyPicker.setMinValue(0);


        monthlyPicker.setWrapSelectorWheel(true);
                /*To start from 0 index only in monthlyDays[]  */
        monthlyPicker.setValue(0);

                /*Finally setting array "monthlyDays" to the numberpicker monthlyPicker*/
        monthlyPicker.setDisplayedValues(monthlyDays);
        monthlyPicker.setDescendantFocusability(
                NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        monthlyPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                pickerSelectedDay = i2;
            }
        });


                /*To add day intervals into the everyPicker as a NumberPicker*/
        everyPicker =(NumberPicker)this.findViewById(R.id.picker_every);
        everyPicker.setVisibility(View.VISIBLE);

        // 89 labels for intervals 2 to 90; the label index is the interval minus 2, which is why
        // the maximum value is 88.
        String[] everyDays=new String[89];
                /*This loop fills "Every 2 Days" to "Every 90 Days" into array everyDays[]*/
        for (int i=2; i<=90; i++){
            everyDays[i-2] = "Every " + i + " Days";
        }

                /*Setting maximum picker-value of everyPicker  */
        everyPicker.setMaxValue(88);

                /*Setting minimum picker-value of everyPicker  */
        everyPicker.setMinValue(0);


        everyPicker.setWrapSelectorWheel(true);
                /*To start from 0 index only in everyDays[]  */
        everyPicker.setValue(0);

                /*Finally setting array "everyDays" to the numberpicker everyPicker*/
        everyPicker.setDisplayedValues(everyDays);
        everyPicker.setDescendantFocusability(
                NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        everyPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                pickerSelectedDay = i2;
            }
        });



                /*TimePicker for the alarm time*/
        timePicker =(TimePicker)this.findViewById(R.id.timePicker);
        // 7:00 matches the default hour index 6 with AM.
        timePicker.setCurrentHour(7);
        timePicker.setCurrentMinute(0);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // stored hour is the 12-hour clock value minus one (0 = 1 o'clock, 11 = 12 o'clock)
                int hour =hourOfDay-1;
                int intAmPm = 0;
                // Converts the 24-hour value into the hour index and AM/PM flag: 13 becomes index
                // 0 PM (1 o'clock), 12 becomes 11 PM (noon), 0 becomes 11 AM (midnight), and 7
                // becomes index 6 AM.
                if(hourOfDay>=12){
                    intAmPm=1;

                    if(hourOfDay==12){
                        hour = hourOfDay-1;
                    }else{
                        hour = hourOfDay-13;
                    }

                }else if(hourOfDay==0){
                    hour = 11;
                    intAmPm=0;

                }else{

                    intAmPm=0;
                }

                pickerSelectedHour = hour;
                pickerSelectedAMPM = intAmPm;
                pickerSelectedMin = minute;
            }
        });

    }


    /**
     * Daily needs only a time, so the whole number picker area is hidden.
     */
    private void setDailyDataForSystemPicker(){

        findViewById(R.id.layout_numberpickers_container).setVisibility(View.GONE);
    }
    /**
     * Each of the other kinds shows the container with only its own number picker.
     */
    private void setWeeklyDataForSystemPicker(){
        findViewById(R.id.layout_numberpickers_container).setVisibility(View.VISIBLE);
        weeklyPicker.setVisibility(View.VISIBLE);
        monthlyPicker.setVisibility(View.GONE);
        everyPicker.setVisibility(View.GONE);
    }
    private void setMonthlyDataForSystemPicker(){
        findViewById(R.id.layout_numberpickers_container).setVisibility(View.VISIBLE);
        weeklyPicker.setVisibility(View.GONE);
        monthlyPicker.setVisibility(View.VISIBLE);
        everyPicker.setVisibility(View.GONE);
    }
    private void setXDaysDataForSystemPicker(){
        findViewById(R.id.layout_numberpickers_container).setVisibility(View.VISIBLE);
        weeklyPicker.setVisibility(View.GONE);
        monthlyPicker.setVisibility(View.GONE);
        everyPicker.setVisibility(View.VISIBLE);
    }
    private void setSystemPickerColumnValues(){
        // Only the selected kind's picker receives the day index; daily leaves all three as they
        // are.
        if(selectedRow == 1){
            weeklyPicker.setValue(pickerSelectedDay);
        }else if(selectedRow == 2){
            monthlyPicker.setValue(pickerSelectedDay);
        }else if(selectedRow == 3){
            everyPicker.setValue(pickerSelectedDay);
        }

        // Inverse of the time listener: index 11 with PM gives 12, other PM indices add 13 (0
        // becomes 13), index 11 with AM gives 0, and other AM indices add one. Passing the result
        // back through the listener returns the same index and flag.
        int hour =pickerSelectedHour+1;
        if(pickerSelectedAMPM==1){
            hour = pickerSelectedHour == 11 ? 12 : pickerSelectedHour+13;
        }else{
            if(pickerSelectedHour==11){
                hour = 0;
            }
        }


        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(pickerSelectedMin);
        timePicker.invalidate();
    }

    /**
     * Looks the name up under the same tag this screen uses when adding and removing names.
     */
    private boolean isAlarmNamePresent(String name){
        return NotificationsUtils.isAlarmNamePresent(name, "tag_alarmname_custom");
    }

    private void saveAlarmToPreferences(){
        //alarmName, uniqueID, selectedRow, pickerSelectedDay, pickerSelectedHour, pickerSelectedMin, pickerSelectedAMPM
        String alarmString = NotificationsUtils.convertArrayToString(alarmInfo);
        NotificationsUtils.saveCustomAlarmToPreferences(alarmString);

    }

    private void removeAlarmFromPreferences(){

        //search for the alarm to delete
        String alarmString = NotificationsUtils.convertArrayToString(alarmInfo);
        NotificationsUtils.removeAlarmFromPreferences(alarmString);
    }

}
