/*
 * Lets the user edit the coverline temperature and the ovulation date in the TTC ovulation record
 * stored for one period start, passed as the "selected_period" extra. onCreate loads that record
 * and works out the date window for moving ovulation: from the selected start to the next period
 * start, or to the later of today and the predicted next period. It then fills the temperature
 * field and the ovulation label, preferring manual values over computed ones. saveClick hands the
 * new values to TTCOvulationsUpdateManager, and a local "OvulationComputationFinished" broadcast,
 * heard only between onResume and onPause, closes the screen.
 */
package com.solberix.tracker.ttc.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.Calendar;

public class ActivityTTCChartSettingsMoveCoverline extends SuperActivity {

	private DatePickerFragment datePickerFragment;

	private int ovulationDate;
	private int selectedYyyymmdd;
	/**
	 * Upper bound, as yyyymmdd, of the range offered by the ovulation date picker.
	 */
	private int nextYyyymmdd;
	private TTCOvulation ovulation;
	private float temperature;

	/**
	 * Closes the screen when the broadcast arrives; a save with an existing record relies on this,
	 * because saveClick does not go back in that branch.
	 */
	private final BroadcastReceiver ttcOvulationComputationFinished = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DisplayLogger.instance().debugLog(true, "ActivityTTCChart", "ttcOvulationComputationFinished");
			onBackPressed();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_chart_settings_move_coverline);

		Bundle extras;
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_chart_settings_move_titlebar), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		extras = getIntent().getExtras();
		if(extras != null){
			selectedYyyymmdd = extras.getInt("selected_period");
			ovulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(selectedYyyymmdd);
			Periods nextPeriod = Periods.getPeriodStartAfterPeriodStartDate(selectedYyyymmdd);
			if(nextPeriod != null){
				nextYyyymmdd = nextPeriod.getYyyymmdd();
			}
			else{
				Calendar calendarNow = Calendar.getInstance();
				Calendar calendarExpected = PeriodUtils.getNextPeriodCalendar();
				// If the predicted next period is already past, today becomes the upper bound so
				// the picker still reaches the current date.
				if(calendarNow.after(calendarExpected)){
					nextYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendarNow);
				}
				else{
					nextYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendarExpected);
				}
				DisplayLogger.instance().debugLog(true, "ActivityTTCChartSettingsMovecoverline", "onCreate nextYyyymmdd->"+nextYyyymmdd);
			}
		}

		if(ovulation != null) {
			// A positive manual value overrides the computed one, both for the date and for the
			// coverline.
			ovulationDate = ovulation.getOvTempManual() > 0 ? ovulation.getOvTempManual() : ovulation.getOvTemp();
			temperature = ovulation.getOvTempManualCoverline() > 0 ? ovulation.getOvTempManualCoverline() : ovulation.getOvTempCoverline();
			// The stored temperature is converted by TemperatureWeightUtils.getTemp for display,
			// while zero is left as is and shows as zero.
			if(temperature > 0)
				temperature = TemperatureWeightUtils.getTemp(temperature);
		}
		// Without a record or an ovulation date, the selected period start is used so the label
		// and the picker start inside the allowed range.
		if(ovulationDate == 0) {
			ovulationDate = selectedYyyymmdd;
		}

		EditText editText = findViewById(R.id.edittext_ttc_chart_move_coverline);
		// Formatted with the default locale, which may use a comma as the decimal mark; saveClick
		// turns commas into dots before parsing.
		editText.setText(String.format("%.2f", temperature));

		updateOvulationText();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		LocalBroadcastManager.getInstance(this).registerReceiver(ttcOvulationComputationFinished, new IntentFilter("OvulationComputationFinished"));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ttcOvulationComputationFinished);
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_ttc_chart_settings_move_titlebar);
		setBackgroundById(R.id.button_ttc_chart_settings_move_back);
	}

	public void homeClick(View v){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		onBackPressed();
	}

	public void saveClick(View v){
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		EditText et = findViewById(R.id.edittext_ttc_chart_move_coverline);
		if(et.getText().length() > 0){
			try {
				// For example "36,70" parses as 36.70, and text that can't be parsed returns
				// without saving or closing.
				temperature = Float.parseFloat(et.getText().toString().replace(",", "."));
			} catch (NumberFormatException e) {
				return;
			}
			// A positive value is converted back for storage, while zero or a negative value sends
			// an ovulation date of 0 with the update.
			if(temperature > 0)
				temperature = TemperatureWeightUtils.getTemperatureForDb(temperature);
			else{
				ovulationDate = 0;
			}
			// Without a record there is nothing to update, so the screen just closes.
			if(ovulation != null)
				TTCOvulationsUpdateManager.getInstance().coverlineHasChanged(ovulation.getJSONObject().toString(), temperature, ovulationDate);
			else
				onBackPressed();
		}
		else {
			onBackPressed();
		}
	}

	public void onClickMoveOvulation(View v){
		// The picker is built once and reused, and its OK listener stores the picked date and
		// refreshes the label.
		if(datePickerFragment == null){
			datePickerFragment = new DatePickerFragment();
			datePickerFragment.setListeners(this, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ovulationDate = Integer.valueOf(datePickerFragment.getDate());
					updateOvulationText();
				}
			}, null);
			Bundle args = new Bundle();
			args.putString("title", getString(R.string.time_picker_choose_start));
			datePickerFragment.setArguments(args);
		}
		// Each opening starts at the current ovulation date and limits choices to the span from
		// the selected period start to nextYyyymmdd.
		datePickerFragment.setYYYYMMDD(""+ovulationDate);
		datePickerFragment.setRange(selectedYyyymmdd, nextYyyymmdd);
		datePickerFragment.show(getSupportFragmentManager(), "datePicker");
	}

	private void updateOvulationText(){
		DisplayLogger.instance().debugLog(true, "ActivityTTCChartSettingsMoveCoverline", "updateOvulationText->"+ovulationDate);
		TextView tv = findViewById(R.id.textview_ttc_move_ovulation_value);
		tv.setText(CalendarViewUtils.getDateString(ovulationDate, true));
	}
}
