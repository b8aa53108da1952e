/*
 * Offers three ways to leave pregnancy mode, and each one ends by closing this screen once it
 * succeeds. Not pregnant deletes the entry stored under the current estimated due date and ends
 * the mode. Delivered opens ActivityPregnancyDelivered under request code 4500 and closes this
 * screen only when that screen returns RESULT_OK. Miscarried opens a date picker, checks the
 * chosen date in validateChosenDeliveryDate, and then saves it through PregnancyModeManager before
 * ending the mode.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.SkinHelper;

import java.util.Calendar;

/**
 * Screen show options when user is to leave pregnancy mode
 **/
public class ActivityPregnancyDone extends SuperActivity {
	/**
	 * Created on the first miscarried tap and reused afterwards; its listener reads the picked
	 * date back from this same instance.
	 */
	private DatePickerFragment datePickerFragment;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pregnancy_done);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_pregnancy_done_titlebar),
				(v, insets) -> {v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0); return WindowInsetsCompat.CONSUMED;});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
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
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		// master layout
		findViewById(R.id.root).setBackgroundColor(
				SkinHelper.getPageBackgroundColor(this));

		// button and textview title bar
		setBackgroundById(R.id.layout_pregnancy_done_titlebar);
		setBackgroundById(R.id.button_pregnancy_done_back);
	}
	
	@Override
	protected void onResume() {
		applySkin();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to the delivered request closes this screen; any other result
		// leaves the three options showing.
		if(requestCode == 4500) {
			if(resultCode == RESULT_OK) {
				finish();
			}
		}
	}
	
	public void backClick(View view){
		onBackPressed();
	}
	
	public void clickNotPregnant(View view){
		removePregnancyNote();
	}
	
	public void clickDelivered(View view){
		Intent i = new Intent(this, ActivityPregnancyDelivered.class);
		i.putExtra("current_pregnancy_data", true);
		startActivityForResult(i, 4500);
	}
	
	public void clickMiscarried(View view){
		showDatePicker();
	}
	
	private void showDatePicker(){
		// The picker is preset to today on every opening, including when the existing instance is
		// reused.
		Calendar c = Calendar.getInstance();

		if(datePickerFragment == null) {
			datePickerFragment = new DatePickerFragment();
			datePickerFragment.setListeners(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picker's yyyymmdd string is parsed to an int so it can be
							// compared with the stored due date.
							int date = Integer.valueOf(datePickerFragment.getDate());
							validateChosenDeliveryDate(date);
						}
					}, null);
			datePickerFragment.changeTitle(getString(R.string.choose_note_to_move));
		}
		datePickerFragment.setYYYYMMDD(""+CalendarViewUtils.getYyyymmddFromCalendar(c));
		datePickerFragment.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * The checks run in order and the first match wins. A date equal to the current due date is
	 * saved at once, so the later checks never reject it. Otherwise, a day that already holds an
	 * entry of type 3 gets an info dialog, a date too far in the future gets an alert, and any
	 * other date is saved.
	 */
	private void validateChosenDeliveryDate(int date) {
		if(PregnancyModeManager.getEstimatedBabyDate() == date) {
			//this is fine
			saveMiscarriedDate(date);
		} else if(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(date, 3)) {
			getDialogNeutral(getString(R.string.info),
					getString(R.string.activity_home_text_date_already_logged),
					getString(R.string.button_ok), null).show();
		} else if(ApplicationPeriodTrackerLite.isDateFarFromFuture(date)) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(getString(R.string.too_far_from_future_period_alert));
			b.setNeutralButton("OK", null);
			b.create().show();
		} else {
			saveMiscarriedDate(date);
		}
	}

	private void saveMiscarriedDate(int date) {
		// The previous due date is read before the update so the manager receives both the new and
		// the old date.
		int oldDate = PregnancyModeManager.getEstimatedBabyDate();
		PregnancyInfo pregnancyInfo = new PregnancyInfo();
		// All details are blank or zero except the last argument, which is 1.
		pregnancyInfo.setDetails("", 0, 0, 0, "", 1);
		//update the state
		PregnancyModeManager.updatePregnancyInfoToDb(pregnancyInfo, date, oldDate);
		// The mode is ended only after the info is written, and then the screen closes.
		PregnancyModeManager.endPregnancyMode();
		finish();
	}

	private void removePregnancyNote(){
		//delete the note
		PregnancyModeManager.removePregnancyDate(PregnancyModeManager.getEstimatedBabyDate());
		PregnancyModeManager.endPregnancyMode();
		finish();
	}
}
