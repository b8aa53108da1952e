/*
 * Android screen that adds, edits or deletes one sleep record belonging to a note day. onCreate
 * reads the note day, an optional existing Sleep and an optional previous end time from the intent
 * extras, seeds the working start and end calendars, and bounds the date pickers with lazily built
 * minimum and maximum calendars. Each picker change goes through a processInputted method, which
 * either snaps the picker back into range or commits the value with saveValuesFromPickers,
 * refreshes the row text and calls evaluateEndDateWithStartDate to block Done while the start is
 * after the end. Done and delete write the result into the launching intent with RESULT_OK and
 * then go back.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.utils.CalendarUtils;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

import java.util.Calendar;

public class ActivityAddEditSleep extends SuperActivity
{
	/**
	 * Note day as a yyyymmdd int, compared directly against CommonUtils.getTodayYyyyMmDd() and
	 * against picker dates converted to the same form.
	 */
	private int noteYyyymmdd;
	/**
	 * Record being edited, or null when adding; the delete confirmation also sets it to null so
	 * saveEditedSleep reports a deletion.
	 */
	private Sleep sleepInfo;
	/**
	 * End of an earlier sleep, when supplied; it becomes the lower bound for both start and end
	 * and the default start.
	 */
	private Calendar lastInputtedEndSleep;

	private View startEndRowViewContainer;
	private View startPickerContainer;
	private View endPickerContainer;

	private DatePicker startDatePicker;
	private DatePicker endDatePicker;
	private TimePicker startTimePicker;
	private TimePicker endTimePicker;

	/**
	 * Bounds built on first use by their getters and cached, so a bound taken from "now" is fixed
	 * at that first call for the life of the screen.
	 */
	private Calendar minStartCalendar;
	private Calendar minEndCalendar;
	private Calendar maxStartCalendar;
	private Calendar maxEndCalendar;
	/**
	 * Working values the pickers commit into; they are edited in place by
	 * CalendarUtils.updateCalendarValues and are clones, so the incoming Sleep is only changed on
	 * save.
	 */
	private Calendar newStartDateTime;
	private Calendar newEndDateTime;
	private boolean isAddingNewSleep;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_edit_sleep);

		// These lines are needed for edge to edge layout
		final View addEditSleepTitleBar = findViewById(R.id.layout_add_edit_sleep_titlebar);
		// Pads the title bar by the status bar height so its content sits below it in the edge to
		// edge layout.
		ViewCompat.setOnApplyWindowInsetsListener(addEditSleepTitleBar, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		// These lines are needed for edge to edge layout
		final View sleepInfoContainer = findViewById(R.id.layout_sleep_info);
		// Base margins are read once, outside the listener, so each inset pass sets margin to base
		// plus inset instead of adding the inset again on every pass.
		final int sleepInfoBaseBottomMargin = ((ViewGroup.MarginLayoutParams) sleepInfoContainer.getLayoutParams()).bottomMargin;
		final int deleteBaseBottomMargin = ((ViewGroup.MarginLayoutParams) findViewById(R.id.layout_add_edit_sleep_delete).getLayoutParams()).bottomMargin;
		ViewCompat.setOnApplyWindowInsetsListener(sleepInfoContainer, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.bottomMargin = sleepInfoBaseBottomMargin + insets.bottom;
			v.setLayoutParams(mlp);

			// The delete row receives the same bottom inset inside this listener, so both move
			// together.
			final View editDeleteSleep = findViewById(R.id.layout_add_edit_sleep_delete);
			mlp = (ViewGroup.MarginLayoutParams) editDeleteSleep.getLayoutParams();
			mlp.bottomMargin = deleteBaseBottomMargin + insets.bottom;
			editDeleteSleep.setLayoutParams(mlp);

			return WindowInsetsCompat.CONSUMED;
		});

		minStartCalendar = null;
		minEndCalendar = null;
		maxStartCalendar = null;
		maxEndCalendar = null;
		newStartDateTime = null;
		newEndDateTime = null;
		isAddingNewSleep = false;

		LayoutInflater inflater = getLayoutInflater();
		// Start and end input row is inflated and appended to the sleep info container; its two
		// picker containers are shown and hidden by clickStartPicker and clickEndPicker.
		startEndRowViewContainer = inflater.inflate(R.layout.layout_sleep_start_end_input, null, true);
		startPickerContainer = startEndRowViewContainer.findViewById(R.id.layout_start_picker_container);
		endPickerContainer = startEndRowViewContainer.findViewById(R.id.layout_end_picker_container);

		((LinearLayout) findViewById(R.id.layout_sleep_info)).addView(startEndRowViewContainer);

		startDatePicker = (DatePicker) startEndRowViewContainer.findViewById(R.id.datePicker_start);
		endDatePicker = (DatePicker) startEndRowViewContainer.findViewById(R.id.datePicker_end);
		startTimePicker = (TimePicker) startEndRowViewContainer.findViewById(R.id.timePicker_start);
		endTimePicker = (TimePicker) startEndRowViewContainer.findViewById(R.id.timePicker_end);

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			noteYyyymmdd = extras.getInt("note_yyyymmdd");
			sleepInfo = (Sleep) extras.getSerializable("sleep_info");
			lastInputtedEndSleep = (Calendar) extras.getSerializable("last_inputted_end_sleep");

			// Editing: the working values are clones of the record's times, and the delete row and
			// summary of the stored times are shown.
			if (sleepInfo != null)
			{
				newStartDateTime = (Calendar) sleepInfo.getStartDateTime().clone();
				newEndDateTime = (Calendar) sleepInfo.getEndDateTime().clone();
				findViewById(R.id.layout_add_edit_sleep_delete).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_edit_sleep_summary).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_sleep_info_start_end_time)).setText(sleepInfo.getStartEndTime());
				((TextView) findViewById(R.id.textview_sleep_info_hours)).setText(Sleep.getHoursMinuteDisplay(sleepInfo.getSleepDurationInSeconds()));
			}
			else
			{
				// Adding: defaults come from getDefaultStartCalendar and getDefaultEndCalendar,
				// and the delete row, summary and start line are hidden.
				isAddingNewSleep = true;
				newStartDateTime = getDefaultStartCalendar();
				newEndDateTime = getDefaultEndCalendar();
				findViewById(R.id.layout_add_edit_sleep_delete).setVisibility(View.GONE);
				findViewById(R.id.layout_edit_sleep_summary).setVisibility(View.GONE);
				startEndRowViewContainer.findViewById(R.id.include_start_line).setVisibility(View.GONE);
			}
		}

		// Bounds are applied before the values so the pickers hold their allowed range when the
		// initial date is set.
		setMinimumDate(startDatePicker, getMinStartCalendar());
		setMaximumDate(startDatePicker, getMaxStartCalendar());
		setMinimumDate(endDatePicker, getMinEndCalendar());
		setMaximumDate(endDatePicker, getMaxEndCalendar());
		setDateTimeForPicker(startDatePicker, startTimePicker, newStartDateTime);
		setDateTimeForPicker(endDatePicker, endTimePicker, newEndDateTime);

		// init sets the date again and attaches the listener; all listeners are attached only
		// after the initial values are set, so that setup is not routed through the
		// processInputted methods.
		startDatePicker.init(newStartDateTime.get(Calendar.YEAR), newStartDateTime.get(Calendar.MONTH), newStartDateTime.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				DisplayLogger.instance().debugLog(true, "SleepSettings", "onDateChanged-> " + year + monthOfYear + dayOfMonth);
				processInputtedStartDate(year, monthOfYear, dayOfMonth);
			}
		});

		endDatePicker.init(newEndDateTime.get(Calendar.YEAR), newEndDateTime.get(Calendar.MONTH), newEndDateTime.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
		{
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				processInputtedEndDate(year, monthOfYear, dayOfMonth);
			}
		});

		startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				processInputtedStartTime(hourOfDay, minute);
			}
		});

		endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				processInputtedEndTime(hourOfDay, minute);
			}
		});

		// Both rows start with their formatted values in black, the non editing colour.
		displaySelectedTime(true);
		displaySelectedTime(false);
		setSelectedTimeInFinalMode(true);
		setSelectedTimeInFinalMode(false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void applySkin()
	{
		// Reads the current skin and recolours the page background, title bar and both buttons;
		// run on every resume so a skin change takes effect on return.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_add_edit_sleep_titlebar);
		setBackgroundById(R.id.button_add_edit_sleep_cancel);
		setBackgroundById(R.id.button_add_edit_sleep_done);
	}

	public void cancelClick(View v)
	{
		onBackPressed();
	}

	/**
	 * Done goes through the add or edit save path; evaluateEndDateWithStartDate disables this
	 * button while start is after end.
	 */
	public void doneClick(View v)
	{
		if (isAddingNewSleep)
			saveAddedSleep();
		else
			saveEditedSleep();

		onBackPressed();
	}

	public void clickDelete(View v)
	{
		// Cancel only dismisses the dialog; OK clears sleepInfo so saveEditedSleep puts status
		// "deleted" in the result, then leaves the screen.
		getDialogPositiveNegative("",
			getString(R.string.dialog_delete_confirm),
			getString(R.string.button_cancel),
			new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			},
			getString(R.string.button_ok),
			new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					sleepInfo = null;
					saveEditedSleep();
					onBackPressed();
				}
			}).show();
	}

	private void setMinimumDate(DatePicker p, Calendar startDate)
	{
		p.setMinDate(startDate.getTimeInMillis());
	}

	private void setMaximumDate(DatePicker p, Calendar endDate)
	{
		p.setMaxDate(endDate.getTimeInMillis());
	}

	/**
	 * Earliest allowed start: the previous end if supplied, else noon of the day before the note
	 * day, so a night beginning the previous afternoon can be entered.
	 */
	private Calendar getMinStartCalendar()
	{
		if (minStartCalendar == null)
		{
			if (lastInputtedEndSleep != null)
				minStartCalendar = (Calendar) lastInputtedEndSleep.clone();
			else
			{
				minStartCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(noteYyyymmdd, 12, 0);
				minStartCalendar.add(Calendar.DATE, -1);
			}
		}

		return minStartCalendar;
	}

	/**
	 * Latest allowed start: 23:59 of the note day for past days, or the current moment when the
	 * note day is today.
	 */
	private Calendar getMaxStartCalendar()
	{
		if (maxStartCalendar == null)
		{
			if (noteYyyymmdd != CommonUtils.getTodayYyyyMmDd())
				maxStartCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(noteYyyymmdd, 23, 59);
			else
				maxStartCalendar = Calendar.getInstance();
		}

		return maxStartCalendar;
	}

	/**
	 * Earliest allowed end: the previous end if supplied, else midnight at the start of the note
	 * day.
	 */
	private Calendar getMinEndCalendar()
	{
		if (minEndCalendar == null)
		{
			if (lastInputtedEndSleep != null)
				minEndCalendar = (Calendar) lastInputtedEndSleep.clone();
			else
				minEndCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(noteYyyymmdd, 0, 0);
		}

		return minEndCalendar;
	}

	/**
	 * Latest allowed end uses the same rule as the latest start: 23:59 for past note days, now for
	 * today.
	 */
	private Calendar getMaxEndCalendar()
	{
		if (maxEndCalendar == null)
		{
			if (noteYyyymmdd != CommonUtils.getTodayYyyyMmDd())
				maxEndCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(noteYyyymmdd, 23, 59);
			else
				maxEndCalendar = Calendar.getInstance();
		}

		return maxEndCalendar;
	}

	/**
	 * Fills both pickers of one row from a calendar: the date from year, month and day, the time
	 * from hour of day and minute.
	 */
	private void setDateTimeForPicker(DatePicker dp, TimePicker tp, Calendar theCalendar)
	{
		DisplayLogger.instance().debugLog(true, "SleepSettings", "setDateTimeForPicker-> ");
		setDatePicker(dp, theCalendar);
		setTimePicker(tp, theCalendar.get(Calendar.HOUR_OF_DAY), theCalendar.get(Calendar.MINUTE));
	}

	private void setDatePicker(DatePicker dp, Calendar theCalendar)
	{
		DisplayLogger.instance().debugLog(true, "SleepSettings", "setDatePicker-> " + theCalendar.get(Calendar.DAY_OF_MONTH));
		dp.updateDate(theCalendar.get(Calendar.YEAR), theCalendar.get(Calendar.MONTH), theCalendar.get(Calendar.DAY_OF_MONTH));
	}

	private void setTimePicker(TimePicker tp, int initHourOfDay, int initMinute)
	{
		tp.setCurrentHour(initHourOfDay);
		tp.setCurrentMinute(initMinute);
	}

	/**
	 * Default start for a new record: the previous end if supplied, else 22:00 on the day before
	 * the note day.
	 */
	private Calendar getDefaultStartCalendar()
	{
		if (lastInputtedEndSleep != null)
			return (Calendar) lastInputtedEndSleep.clone();
		else
		{
			Calendar defaultStartCalendar = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(noteYyyymmdd, 22, 0);
			defaultStartCalendar.add(Calendar.DATE, -1);
			return defaultStartCalendar;
		}
	}

	/**
	 * Default end for a new record. With a previous end it is now when the note day is today,
	 * otherwise a copy of the previous end. Without one it is 07:00 on the note day unless now is
	 * earlier; opened at 06:30 on that day, the end is 06:30.
	 */
	private Calendar getDefaultEndCalendar()
	{
		if (lastInputtedEndSleep != null)
		{
			if (noteYyyymmdd == CommonUtils.getTodayYyyyMmDd())
				return Calendar.getInstance();
			else
				return (Calendar) lastInputtedEndSleep.clone();
		}
		else
		{
			Calendar now = Calendar.getInstance();
			Calendar momentYouWokeUp = CalendarViewUtils.getCalendarFromYyyymmddTimeComponents(noteYyyymmdd, 7, 0);
			if (now.after(momentYouWokeUp))
				return momentYouWokeUp;
			else
				return now;
		}
	}

	/**
	 * Builds a candidate from the chosen date and the start picker's current time, with seconds at
	 * 0. The day is checked first and an out of range day snaps the date picker to the bound's
	 * day; with the day in range, an out of range time is moved to the bound's time. For example,
	 * with a minimum of 12:00 on the previous day and a picker time of 10:00, choosing that day
	 * sets the time to 12:00. Only a fully valid value is committed.
	 */
	private void processInputtedStartDate(int year, int monthOfYear, int dayOfMonth)
	{
		DisplayLogger.instance().debugLog(true, "SleepSettings", "processInputtedStartDate-> " + year + monthOfYear + dayOfMonth);
		Calendar userInputtedStartDate = Calendar.getInstance();
		userInputtedStartDate.set(year, monthOfYear, dayOfMonth);
		userInputtedStartDate.set(Calendar.HOUR_OF_DAY, startTimePicker.getCurrentHour());
		userInputtedStartDate.set(Calendar.MINUTE, startTimePicker.getCurrentMinute());
		userInputtedStartDate.set(Calendar.SECOND, 0);

		Calendar minStartCalendar = getMinStartCalendar();
		Calendar maxStartCalendar = getMaxStartCalendar();
		int minStartDate = CalendarViewUtils.getYyyymmddFromCalendar(minStartCalendar);
		int maxStartDate = CalendarViewUtils.getYyyymmddFromCalendar(maxStartCalendar);
		int inputtedStartDate = CalendarViewUtils.getYyyymmddFromCalendar(userInputtedStartDate);

		if (inputtedStartDate < minStartDate)
			setDatePicker(startDatePicker, minStartCalendar);
		else if (inputtedStartDate > maxStartDate)
			setDatePicker(startDatePicker, maxStartCalendar);
		else if (userInputtedStartDate.before(minStartCalendar))
			setTimePicker(startTimePicker, minStartCalendar.get(Calendar.HOUR_OF_DAY), minStartCalendar.get(Calendar.MINUTE));
		else if (userInputtedStartDate.after(maxStartCalendar))
			setTimePicker(startTimePicker, maxStartCalendar.get(Calendar.HOUR_OF_DAY), maxStartCalendar.get(Calendar.MINUTE));
		else
		{
			saveValuesFromPickers(true);
			displaySelectedTime(true);
			evaluateEndDateWithStartDate();
		}
	}

	/**
	 * Unlike a date change, an out of range start time is not clamped to the bound; the time
	 * picker returns to the last committed start time.
	 */
	private void processInputtedStartTime(int hourOfDay, int minute)
	{
		Calendar minStartCalendar = getMinStartCalendar();
		Calendar maxStartCalendar = getMaxStartCalendar();
		Calendar userInputtedStartTime = Calendar.getInstance();
		userInputtedStartTime.set(startDatePicker.getYear(), startDatePicker.getMonth(), startDatePicker.getDayOfMonth());
		userInputtedStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		userInputtedStartTime.set(Calendar.MINUTE, minute);
		userInputtedStartTime.set(Calendar.SECOND, 0);

		if (userInputtedStartTime.before(minStartCalendar) || userInputtedStartTime.after(maxStartCalendar))
			setTimePicker(startTimePicker, newStartDateTime.get(Calendar.HOUR_OF_DAY), newStartDateTime.get(Calendar.MINUTE));
		else
		{
			saveValuesFromPickers(true);
			displaySelectedTime(true);
			evaluateEndDateWithStartDate();
		}
	}

	/**
	 * The end date is locked to the note day. Any other day puts the picker back to the stored
	 * end. The note day is saved and checked against the start.
	 */
	private void processInputtedEndDate(int year, int monthOfYear, int dayOfMonth)
	{
		Calendar userInputtedEndDate = Calendar.getInstance();
		userInputtedEndDate.set(year, monthOfYear, dayOfMonth);
		// Compared as yyyymmdd ints, so only the day matters here; the time is checked in
		// processInputtedEndTime.
		if (CalendarViewUtils.getYyyymmddFromCalendar(userInputtedEndDate) != noteYyyymmdd)
			setDatePicker(endDatePicker, newEndDateTime);
		else
		{
			saveValuesFromPickers(false);
			displaySelectedTime(false);
			evaluateEndDateWithStartDate();
		}
	}

	/**
	 * Same check as for the start time but against the end bounds; a rejected time restores the
	 * last committed end time.
	 */
	private void processInputtedEndTime(int hourOfDay, int minute)
	{
		Calendar minEndCalendar = getMinEndCalendar();
		Calendar maxEndCalendar = getMaxEndCalendar();
		Calendar userInputtedEndTime = Calendar.getInstance();
		userInputtedEndTime.set(endDatePicker.getYear(), endDatePicker.getMonth(), endDatePicker.getDayOfMonth());
		userInputtedEndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
		userInputtedEndTime.set(Calendar.MINUTE, minute);
		userInputtedEndTime.set(Calendar.SECOND, 0);

		if (userInputtedEndTime.before(minEndCalendar) || userInputtedEndTime.after(maxEndCalendar))
			setTimePicker(endTimePicker, newEndDateTime.get(Calendar.HOUR_OF_DAY), newEndDateTime.get(Calendar.MINUTE));
		else
		{
			saveValuesFromPickers(false);
			displaySelectedTime(false);
			evaluateEndDateWithStartDate();
		}
	}

	/**
	 * Start strictly after end marks the entry invalid: the end text is struck through, Done is
	 * disabled and greyed, and in edit mode the summary is struck through too. A start equal to
	 * the end is accepted because after() is strict.
	 */
	private void evaluateEndDateWithStartDate()
	{
		if (newStartDateTime.after(newEndDateTime))
		{
			strikeThroughEndTime((TextView) findViewById(R.id.textview_end_value));
			findViewById(R.id.button_add_edit_sleep_done).setEnabled(false);
			((Button) findViewById(R.id.button_add_edit_sleep_done)).setTextColor(Color.GRAY);
			if (!isAddingNewSleep)
				strikeThroughEndTime((TextView) findViewById(R.id.textview_sleep_info_start_end_time));
		}
		else
		{
			// Setting the text from getText().toString() drops the strike-through span, restoring
			// plain text when the entry becomes valid again.
			String endTime = ((TextView) findViewById(R.id.textview_end_value)).getText().toString();
			((TextView) findViewById(R.id.textview_end_value)).setText(endTime);
			findViewById(R.id.button_add_edit_sleep_done).setEnabled(true);
			((Button) findViewById(R.id.button_add_edit_sleep_done)).setTextColor(Color.WHITE);
			if (!isAddingNewSleep)
			{
				String startEndTextToDisplay = ((TextView) findViewById(R.id.textview_sleep_info_start_end_time)).getText().toString();
				((TextView) findViewById(R.id.textview_sleep_info_start_end_time)).setText(startEndTextToDisplay);
			}
		}
	}

	/**
	 * Copies one row's date and time picker values into its working calendar in place, with
	 * seconds at 0.
	 */
	private void saveValuesFromPickers(boolean isDatePickerStart)
	{
		DisplayLogger.instance().debugLog(true, "SleepSettings", "saveValuesFromPickers-> " + isDatePickerStart);
		if (isDatePickerStart)
		{
			CalendarUtils.updateCalendarValues(newStartDateTime,
				startDatePicker.getYear(),
				startDatePicker.getMonth(),
				startDatePicker.getDayOfMonth(),
				startTimePicker.getCurrentHour(),
				startTimePicker.getCurrentMinute(),
				0);
		}
		else
		{
			CalendarUtils.updateCalendarValues(newEndDateTime,
				endDatePicker.getYear(),
				endDatePicker.getMonth(),
				endDatePicker.getDayOfMonth(),
				endTimePicker.getCurrentHour(),
				endTimePicker.getCurrentMinute(),
				0);
		}
	}

	/**
	 * Rewrites a row's text from its working calendar, which also removes any strike-through; that
	 * is why each commit calls evaluateEndDateWithStartDate afterwards.
	 */
	private void displaySelectedTime(boolean isDatePickerStart)
	{
		String time;
		if (isDatePickerStart)
		{
			time = CalendarViewUtils.getDateTimeString(newStartDateTime, true);
			((TextView) findViewById(R.id.textview_start_value)).setText(time);
		}
		else
		{
			time = CalendarViewUtils.getDateTimeString(newEndDateTime, true);
			((TextView) findViewById(R.id.textview_end_value)).setText(time);
		}
	}

	/**
	 * Wraps the whole current text of the view in a strike-through from index 0 to its length.
	 */
	private void strikeThroughEndTime(TextView tv)
	{
		SpannableString end = new SpannableString(tv.getText());
		tv.setText(CommonUtils.strikeThroughText(end, 0, end.length()));
	}

	/**
	 * Toggles the start pickers and hides the end ones; the start text turns red and the end text
	 * black, even when this tap hides the picker.
	 */
	public void clickStartPicker(View v)
	{
		showHideTimePicker(true);
		setSelectedTimeInEditingMode(true);
		setSelectedTimeInFinalMode(false);
	}

	public void clickEndPicker(View v)
	{
		showHideTimePicker(false);
		setSelectedTimeInEditingMode(false);
		setSelectedTimeInFinalMode(true);
	}

	/**
	 * At most one picker container is visible: the other side is always hidden and the chosen side
	 * toggles between VISIBLE and GONE.
	 */
	private void showHideTimePicker(boolean boolStartPicker)
	{
		if (boolStartPicker)
		{
			endPickerContainer.setVisibility(View.GONE);
			if (startPickerContainer.getVisibility() == View.GONE)
				startPickerContainer.setVisibility(View.VISIBLE);
			else
				startPickerContainer.setVisibility(View.GONE);
		}
		else
		{
			startPickerContainer.setVisibility(View.GONE);
			if (endPickerContainer.getVisibility() == View.GONE)
				endPickerContainer.setVisibility(View.VISIBLE);
			else
				endPickerContainer.setVisibility(View.GONE);
		}
	}

	private void setSelectedTimeInEditingMode(boolean isDatePickerStart)
	{
		if (isDatePickerStart)
			((TextView) findViewById(R.id.textview_start_value)).setTextColor(Color.RED);
		else
			((TextView) findViewById(R.id.textview_end_value)).setTextColor(Color.RED);
	}

	private void setSelectedTimeInFinalMode(boolean isDatePickerStart)
	{
		if (isDatePickerStart)
			((TextView) findViewById(R.id.textview_start_value)).setTextColor(Color.BLACK);
		else
			((TextView) findViewById(R.id.textview_end_value)).setTextColor(Color.BLACK);
	}

	/**
	 * A new Sleep gets the working calendars and goes back as "sleep_info" in the launching
	 * intent, which is reused as the result.
	 */
	private void saveAddedSleep()
	{
		sleepInfo = new Sleep();
		sleepInfo.setStartDateTime(newStartDateTime);
		sleepInfo.setEndDateTime(newEndDateTime);
		getIntent().putExtra("sleep_info", sleepInfo);
		setResult(Activity.RESULT_OK, getIntent());
	}

	/**
	 * The "status" extra tells the caller whether the record was deleted or updated; only an
	 * update also carries the record.
	 */
	private void saveEditedSleep()
	{
		if (sleepInfo == null)
			getIntent().putExtra("status", "deleted");
		else
		{
			sleepInfo.setStartDateTime(newStartDateTime);
			sleepInfo.setEndDateTime(newEndDateTime);
			getIntent().putExtra("status", "updated");
			getIntent().putExtra("sleep_info", sleepInfo);
		}

		setResult(Activity.RESULT_OK, getIntent());
	}
}
