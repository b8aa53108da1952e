/*
 * Edits one of two TTC reminders, chosen by the "alert_type" extra: a pregnancy-test alert (a day
 * past ovulation plus a time) or a fertility-medication alert (start and end cycle days plus a
 * time). onCreate loads the stored settings string into a TTCNotificationInfo or builds defaults,
 * fills the label arrays for the pickers and shows the matching rows. Picker and time callbacks
 * change only that in-memory object and the labels on screen. Nothing is written until homeClick,
 * which stores the settings string (or clears it when the switch is off), saves the on/off status
 * and refreshes the alert through TTCNotificationManager before going back; the back key alone
 * leaves without saving.
 */
package com.solberix.tracker.ttc.activity;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.other.TTCNotificationInfo;
import com.solberix.tracker.ttc.other.TTCNotificationManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PickerFragment;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TimePickerFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class ActivityTTCNonMethodAlertDetails extends SuperActivity implements TimePickerDialog.OnTimeSetListener
{
    /**
     * Created once per activity and handed to the time picker; a message whose object reads
     * "save_time" makes it call saveTimeFromPicker.
     */
    private final ClickHandler clickHandler;
    /**
     * Created on first use and reused for every later time selection.
     */
    private TimePickerFragment timePicker;
	/**
	 * One picker serves all three day lists; its display values and selected index are replaced
	 * before each show.
	 */
	private PickerFragment pickerFragment;
    private TTCNotificationInfo notificationInfo;
    /**
     * Mirrors the on/off switch; it is only persisted in homeClick.
     */
    private boolean alertStatus;
    private String alertType;
    /**
     * Pregnancy labels where index 0 means 1 day past ovulation; only filled in pregnancy mode.
     */
    private String[] ovulationValues; 
    private String[] startCycleValues;
    private String[] endCycleValues;
    /**
     * Tells the shared picker's save listener whether the fertility picker was opened for the
     * start day or the end day.
     */
    private boolean isStartSelected;
    /**
     * Fixed in onCreate from alertType; it selects the visible rows, the label arrays, the storage
     * keys and which alert is refreshed.
     */
    private boolean isPregnancyTest;
    private boolean hasChanges;
    
    /**
     * Holds the activity through a WeakReference so a queued message does not keep a finished
     * activity alive; messages arriving after it is gone are dropped.
     */
    private static class ClickHandler extends Handler
    {
		WeakReference<ActivityTTCNonMethodAlertDetails> parentReference;
		public ClickHandler(ActivityTTCNonMethodAlertDetails parentHandler){
			parentReference = new WeakReference<ActivityTTCNonMethodAlertDetails>(parentHandler);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ActivityTTCNonMethodAlertDetails parentHandler = parentReference.get();
			if (parentHandler != null) {
				// msg.obj must be non-null because toString is called on it; any text other than
				// "save_time", in any letter case, is ignored.
				String handlerMessage = msg.obj.toString();
				if (handlerMessage.equalsIgnoreCase("save_time")) {
					parentHandler.saveTimeFromPicker();
				}
			}
		}
	}
    
    public ActivityTTCNonMethodAlertDetails()
    {
    	super();
    	// Created in the constructor with no Looper argument, so the handler uses the looper of
    	// the thread that constructs the activity.
    	this.clickHandler = new ClickHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_ttc_nonmethod_alert_details);
    	ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_nonmethod_alert_details_titlebar),
                (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(0, systemBars.top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });
    	
    	Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	// The launching intent must supply "alert_type", since contains is called on it below.
        	alertType = extras.getString("alert_type");
        }
        
        alertStatus = false;
        LinearLayout layoutNonPregnancyView = (LinearLayout)findViewById(R.id.layout_alert_setting_rows);
        LinearLayout layoutPregnancyView = (LinearLayout)findViewById(R.id.layout_alert_day_time_rows);
        TextView textviewAlertName = (TextView)findViewById(R.id.textview_ttc_alert_name);
        // Any type containing "pregnancy" gives pregnancy mode; every other value gives
        // fertility-medication mode.
        if (alertType.contains("pregnancy"))
        {
        	// Fifteen labels for 1 through 15 days past ovulation; a stored index of 4 shows the
        	// label for day 5.
        	int choiceCount = 15;
        	ovulationValues = new String[choiceCount];
        	for (int index = 0; index < choiceCount; index++)
        	{
        		int day = index + 1;
        		if (day > 1)
        		{
        			ovulationValues[index] = getString(R.string.ttc_alert_days_past_ovulation, Integer.valueOf(day));
        		}
        		else
        		{
        			// Day 1 gets a hard-coded singular label in English only; other languages use
        			// the resource string for every day.
        			if (CommonUtils.isLanguageEnglish())
        			{
        				ovulationValues[index] = day + " Day Past Ovulation";
        			}
        			else
        			{
        				ovulationValues[index] = getString(R.string.ttc_alert_days_past_ovulation, Integer.valueOf(day));
        			}
        		}
        	}
        	isPregnancyTest = true;
        	textviewAlertName.setText(R.string.pregnancy_alert_text);
        	layoutPregnancyView.setVisibility(LinearLayout.VISIBLE);
        	layoutNonPregnancyView.setVisibility(LinearLayout.GONE);
        	String notificationSettings = ApplicationPeriodTrackerLite.getTTCPregnancyNotificationSettingsInfo();
        	// An empty string means nothing is stored, which is also what homeClick writes when
        	// the alert is switched off, so defaults are used.
        	if (notificationSettings.length() > 0)
        	{
        		notificationInfo = new TTCNotificationInfo(notificationSettings);
        	}
        	else
        	{
        		// defaults used when nothing has been stored yet
				String defaultSettings = String.format(Locale.getDefault(), "%d:%d:%d:%d",
                        7, 0, 0, 0);
        		notificationInfo = new TTCNotificationInfo(0, defaultSettings,
						8, 0);
        	}
        	// The on/off status is stored under its own key, separate from the settings string.
        	alertStatus = ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status");
        	updateDayText();
        }
        else
        {
        	isPregnancyTest = false;
        	textviewAlertName.setText(R.string.fertility_alert_text);
        	layoutPregnancyView.setVisibility(LinearLayout.GONE);
        	layoutNonPregnancyView.setVisibility(LinearLayout.VISIBLE);
        	// Starts the day lists at the average cycle length; the checks below may enlarge it.
        	int selectionLength = ApplicationPeriodTrackerLite.getAverageCycleLength();
        	String notificationSettings = ApplicationPeriodTrackerLite.getTTCFertilityMedsNotificationSettingsInfo();
        	if (notificationSettings.length() > 0)
        	{
        		notificationInfo = new TTCNotificationInfo(notificationSettings);
        	}
        	else
        	{
        		// defaults used when nothing has been stored yet, starting from today
        		int today = CalendarViewUtils.getYyyymmddFromCalendar(Calendar.getInstance());
        		String defaultSettings = String.format(Locale.getDefault(), "%d:%d:%d:%d",
						7, 0, 0, 0);
        		notificationInfo = new TTCNotificationInfo(today, defaultSettings,
						5, 9);
        	}
        	// Widens the day lists so a stored start or end day past the current average cycle length
        	// can still be shown and chosen. For example, an average of 28 with a stored end index of
        	// 30 gives 31 cycle days.
        	int selectedIndex = notificationInfo.getSelectedEndIndex();
        	//selectionLength is the average cycle length value
        	if (selectedIndex >= selectionLength)
        	{
        		selectionLength = selectedIndex + 1;
        	}
        	int startIndex = notificationInfo.getSelectedStartIndex();
        	// The start check runs after the end check, so the larger index wins: an average of 28
        	// with end index 10 and start index 29 gives 30 cycle days.
        	if (startIndex >= selectionLength)
        	{
        		selectionLength = startIndex + 1;
        	}
        	DisplayLogger.instance().debugLog(true, "ActivityTTCNonMethod", "selectedIndex->" + selectedIndex);
        	DisplayLogger.instance().debugLog(true, "ActivityTTCNonMethod", "selectionLength->" + selectionLength);
        	startCycleValues = new String[selectionLength];
        	// Two extra slots follow the cycle days; with 28 days, indices 0 to 27 are days, 28 is
        	// "until ovulation" and 29 is the last-day option.
        	endCycleValues = new String[selectionLength + 2];
        	int index;
        	// index is declared outside the loop so that afterwards it equals selectionLength, the
        	// first of the two extra slots.
        	for (index = 0; index < selectionLength; index++)
        	{
        		startCycleValues[index] = getString(R.string.ttc_alert_cycle_day, Integer.valueOf(index+1));
        		endCycleValues[index] = getString(R.string.ttc_alert_cycle_day, Integer.valueOf(index+1));
        	}
    		endCycleValues[index] = getString(R.string.ttc_alert_until_ovulation);
    		endCycleValues[index+1] = getString(R.string.ttc_alert_last_day_option);
    		alertStatus = ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status");
        	updateEndText();
        	updateStartText();
        }
        
        Log.d("ActivityTTCNonMethod", "alertStatus->"+alertStatus);
        
        Switch onOffSwitch = (Switch)findViewById(R.id.button_ttc_alert_status);
        onOffSwitch.setChecked(alertStatus);
        // Toggling only updates the field; the status is saved and the alert refreshed in
        // homeClick.
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				alertStatus = isChecked;
			}
		});
        
        // Runs in both modes; updateTimeText picks the time view that belongs to the current mode.
        updateTimeText();
    }
    
    /**
     * Handles the save button of the shared day picker, routing the choice by isPregnancyTest
     * first and then by isStartSelected.
     */
    private final DialogInterface.OnClickListener pickerSaveClickListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// A copy rebuilt from the settings string is taken before any change, so hasDifference
			// compares the old and new settings.
			TTCNotificationInfo copyInfo = new TTCNotificationInfo(notificationInfo.getSharedPrefString());
			if (isPregnancyTest)
			{
				notificationInfo.setSelectedStartIndex(pickerFragment.getSelectedValueIndex());
				updateDayText();
			}
			else
			{
				if (isStartSelected)
				{
					int selectedIndex = pickerFragment.getSelectedValueIndex();
					notificationInfo.setSelectedStartIndex(selectedIndex);
					updateStartText();
				}
				else
				{
					int selectedIndex = pickerFragment.getSelectedValueIndex();
					// The end position is turned back into a value by label text: the last two
					// labels are stored as the sentinel constants, so the stored end index does
					// not depend on the list length.
					String selectedValue = endCycleValues[selectedIndex];
					if (selectedValue.equalsIgnoreCase(getString(R.string.ttc_alert_until_ovulation)))
					{
						selectedIndex = TTCNotificationInfo.UNTIL_OVULATION_INDEX;
					}
					else if (selectedValue.equalsIgnoreCase(getString(R.string.ttc_alert_last_day_option)))
					{
						selectedIndex = TTCNotificationInfo.LAST_DAY_CYCLE_INDEX;
					}
					notificationInfo.setSelectedEndIndex(selectedIndex);
					updateEndText();
				}
			}
			if (copyInfo.hasDifference(notificationInfo))
			{
				hasChanges = true;
			}
			else
			{
				hasChanges = false;
			}
		}
    };
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		View rootView = findViewById(R.id.root);
		rootView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_ttc_nonmethod_alert_details_titlebar);
		setBackgroundById(R.id.button_ttc_nonmethod_alert_details_back);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Reapplied on each resume so a skin changed on another screen shows on return.
		applySkin();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();    	
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void homeClick(View view)
	{
		Log.d("homeClick", "alertStatus->"+alertStatus);
		if (isPregnancyTest)
		{
			// With the switch on, settings are stored only if a last period start exists;
			// otherwise the stored settings stay as they were while the status is still saved as
			// on.
			if (alertStatus)
			{
				if (Periods.getLastPeriodStart() != null)
				{
					String alertSettingsInfo = notificationInfo.getSharedPrefString();
					Log.d("homeClick", "alertSettingsInfo->" + alertSettingsInfo);
					ApplicationPeriodTrackerLite.setTTCPregnancyNotificationSettingsInfo(alertSettingsInfo);
				}
			}
			else
			{
				// Switching off clears the settings to an empty string, so the next onCreate falls
				// back to defaults.
				ApplicationPeriodTrackerLite.setTTCPregnancyNotificationSettingsInfo("");
			}
			ApplicationPeriodTrackerLite.setNonTTCMethodNotificationStatus("pregnancy_notification_status", alertStatus);
			// The refresh is called only after the settings and status have both been written.
			TTCNotificationManager.refreshPregnancyTestAlert();
		}
		else
		{
			if (alertStatus)
			{
				if (Periods.getLastPeriodStart() != null)
				{
					String alertSettingsInfo = notificationInfo.getSharedPrefString();
					Log.d("homeClick", "alertSettingsInfo->" + alertSettingsInfo);
					ApplicationPeriodTrackerLite.setTTCFertilityMedsNotificationSettingsInfo(alertSettingsInfo);
				}
			}
			else
			{
				ApplicationPeriodTrackerLite.setTTCFertilityMedsNotificationSettingsInfo("");
			}
			ApplicationPeriodTrackerLite.setNonTTCMethodNotificationStatus("fert_meds_notification_status", alertStatus);
			TTCNotificationManager.refreshFertilityTestAlert();
		}
		
		onBackPressed();
	}

	/* Start cycle day choice for the fertility alert */
	public void onClickStartDaySelection(View view) {
    	// Set before showing so the save listener writes the choice to the start index.
    	isStartSelected = true;
    	if (pickerFragment == null)
    	{
    		pickerFragment = new PickerFragment();
    		pickerFragment.setParameters(this, pickerSaveClickListener);
    	}
    	pickerFragment.setDisplayValues(startCycleValues);
    	pickerFragment.setSelectedValueIndex(notificationInfo.getSelectedStartIndex());
    	pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
    }
	
	/**
	 * Opens the end picker; the stored sentinel values are mapped to the last two positions (28
	 * and 29 for a 28-day list) so the picker opens on the matching option, the reverse of the
	 * save listener's mapping.
	 */
	public void onClickEndDaySelection(View view) {
    	isStartSelected = false;
    	if (pickerFragment == null)
    	{
    		pickerFragment = new PickerFragment();
    		pickerFragment.setParameters(this, pickerSaveClickListener);
    	}
    	pickerFragment.setDisplayValues(endCycleValues);
    	int selectionIndex = notificationInfo.getSelectedEndIndex();
		if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX)
		{
			selectionIndex = endCycleValues.length - 2;
		}
		else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX)
		{
			selectionIndex = endCycleValues.length - 1;
		}
    	pickerFragment.setSelectedValueIndex(selectionIndex);
    	pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
    }
	
	public void onClickTimeSelection(View view) {
		loadTimer();
	}
	
	/* 
	 * Day choice for Pregnancy Test notification
	 */
	public void onClickDaySelection(View view) {
    	// The pregnancy day is kept in the start index; isStartSelected is left alone because the
    	// save listener checks isPregnancyTest first.
    	if (pickerFragment == null)
    	{
    		pickerFragment = new PickerFragment();
    		pickerFragment.setParameters(this, pickerSaveClickListener);
    	}
    	pickerFragment.setDisplayValues(ovulationValues);
    	pickerFragment.setSelectedValueIndex(notificationInfo.getSelectedStartIndex());
    	pickerFragment.show(getSupportFragmentManager(), "ttcPicker");
    }

	public void onClickDayTimeSelection(View view) {
		loadTimer();
	}
	
	/**
	 * Time dialog callback; it passes the 24-hour hourOfDay with 0 as the third value, while
	 * saveTimeFromPicker passes the picker's own AM/PM value.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		Log.d("onTimeSet","picker event");
		TTCNotificationInfo copyInfo = new TTCNotificationInfo(notificationInfo.getSharedPrefString());
		notificationInfo.setTime(hourOfDay, minute, 0);
		if (copyInfo.hasDifference(notificationInfo))
		{
			hasChanges = true;
		}
		else
		{
			hasChanges = false;
		}
		updateTimeText();
	}
	
	private void loadTimer()
	{
		// The picker is created once, but its time is reset from notificationInfo on each open so
		// it shows the latest choice.
		if (timePicker == null)
    	{
			timePicker = new TimePickerFragment();
    		timePicker.setParameters(this, clickHandler);
    	}
		timePicker.setTime(notificationInfo.getHour(), notificationInfo.getMinute(), notificationInfo.getAmpm());
		timePicker.show(getSupportFragmentManager(), "timePicker");
	}
	
	/**
	 * Reached through ClickHandler on "save_time"; unlike onTimeSet it does not recompute
	 * hasChanges.
	 */
	private void saveTimeFromPicker()
	{
		notificationInfo.setTime(timePicker.getHour(), timePicker.getMinute(), timePicker.getAMPM());
		updateTimeText();
	}
	
	private void updateTimeText()
	{
		String timeVal = notificationInfo.formatTime();
		if (isPregnancyTest)
		{
			TextView textViewTime = (TextView)findViewById(R.id.textview_ttc_alert_day_time_value);
			textViewTime.setText(timeVal);
		}
		else
		{
			TextView textViewTime = (TextView)findViewById(R.id.textview_ttc_alert_time_value);
			textViewTime.setText(timeVal);
		}
		
	}
	
	private void updateStartText()
	{
		TextView textViewDayChoice = (TextView)findViewById(R.id.textview_ttc_alert_start_day_value);
		int selectionIndex = notificationInfo.getSelectedStartIndex();
		// Assumes the start index fits startCycleValues, which onCreate ensures by widening the
		// list to cover it.
		textViewDayChoice.setText(startCycleValues[selectionIndex]);
	}
	
	private void updateEndText()
	{
		TextView textViewDayChoice = (TextView)findViewById(R.id.textview_ttc_alert_end_day_value);
		int selectionIndex = notificationInfo.getSelectedEndIndex();
		// Same sentinel-to-position mapping as onClickEndDaySelection, so the label matches what
		// the picker shows.
		if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX)
		{
			selectionIndex = endCycleValues.length - 2;
		}
		else if (notificationInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX)
		{
			selectionIndex = endCycleValues.length - 1;
		}
		textViewDayChoice.setText(endCycleValues[selectionIndex]);
	}
	
	private void updateDayText()
	{
		TextView textViewDayChoice = (TextView)findViewById(R.id.textview_ttc_alert_day_value);
		int selectionIndex = notificationInfo.getSelectedStartIndex();
		// Assumes the stored start index is within the 15 pregnancy labels; unlike the fertility
		// lists, this array is never widened.
		textViewDayChoice.setText(ovulationValues[selectionIndex]);
	}
}
