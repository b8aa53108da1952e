/*
 * Shows a pregnancy-mode switch and, while the mode is on, the estimated delivery date. Every
 * onResume rebuilds the switch and layout from PregnancyModeManager, and notFromClickEvent keeps
 * that sync from firing the switch listener. Switching on computes a due date and refuses it if
 * the day already holds an entry of type 3. Otherwise it stores the date, turns the mode on and
 * requests articles. Switching off opens ActivityPregnancyDone; when that screen closes, the next
 * onResume shows whatever mode is stored. In app mode 2 the switch and date row are disabled and
 * no listener is attached. onClickDelivery lets the user move the due date.
 */
package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.SkinHelper;

/**
 * Screen showing pregnancy mode details
 **/
public class ActivityPregnancyMode extends SuperActivity {
	/**
	 * The same number ActivityPregnancyDone uses for its delivered request; onActivityResult here
	 * only logs, so the result itself is never read.
	 */
	public static final int PREGNANCY_REQUEST_CODE = 4500;
	private DatePickerFragment datePickerFragment;
	/**
	 * Raised around the programmatic setChecked in showPregnancyModeLayout so the listener ignores
	 * that change; the listener lowers it when it consumes one.
	 */
	private boolean notFromClickEvent;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pregnancy_mode);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_pregnancy_mode_titlebar),
				(v, insets) -> {v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0); return WindowInsetsCompat.CONSUMED;});

		RelativeLayout estDatelayout = (RelativeLayout) findViewById(R.id.layout_estimated_delivery);
		final Switch pregnancyStatus = (Switch) findViewById(R.id.toggle_temp);
		//if menopause mode is there, disable pregnancy mode stuff
		if(ApplicationPeriodTrackerLite.getAppMode() == 2) {
			estDatelayout.setEnabled(false);
			pregnancyStatus.setEnabled(false);
		} else {
			estDatelayout.setEnabled(true);
			pregnancyStatus.setEnabled(true);
			pregnancyStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Without this, syncing the switch from the stored state would add a pregnancy
					// entry or open the done screen as if the user had tapped.
					if (notFromClickEvent) {
						notFromClickEvent = false;
						return;
					}
					if (isChecked) {
						//check if period is already filed for that date
						//cannot add pregnancy there
						int date = CalendarViewUtils.getYyyymmddFromCalendar(PregnancyModeManager.calculateDateForBaby());
						if(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(date, 3)) {
							getDialogNeutral(getString(R.string.info),
									getString(R.string.activity_home_text_date_already_logged),
									getString(R.string.button_ok), null).show();
							pregnancyStatus.setChecked(false);
						} else {
							// show the date layout
							estDatelayout.setVisibility(View.VISIBLE);

							TextView t = (TextView) findViewById(R.id.textview_mode_text);
							t.setText(getString(R.string.pregnancy_mode_on_message));

							//launch a note for pregnancy start
							PregnancyModeManager.addPregnancyPeriodToDb(date);
							PregnancyModeManager.setPregnancyMode(isChecked);

							// -1 is treated as no date, as in displayDueDateFromDb, and leaves the
							// shown date unchanged.
							if (date != -1) {
								displayChosenDate(date);
							}
							//if user enabled pregnancy mode, try to fetch articles
							PregnancyModeManager.getInstance().getPregnancyArticles();
						}
					} else {
						// let the user choose how the pregnancy ended
						Intent i = new Intent(ActivityPregnancyMode.this, ActivityPregnancyDone.class);
						// If the user backs out of the done screen without ending the mode,
						// onResume reads isPregnancyMode as still true and sets the switch back
						// on, with the listener suppressed.
						startActivityForResult(i, PREGNANCY_REQUEST_CODE);
					}
				}
			});
		}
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
	protected void onResume() {
		applySkin();
		showPregnancyModeLayout();
		super.onResume();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		// master layout
		findViewById(R.id.root).setBackgroundColor(
				SkinHelper.getPageBackgroundColor(this));

		// button and textview title bar
		setBackgroundById(R.id.layout_pregnancy_mode_titlebar);
		setBackgroundById(R.id.button_pregnancy_mode_back);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ActivityNewAccount", "onActivityResult");
	}

	/**
	 * Builds the picker on the first call and presets it to the stored due date on every call.
	 */
	public void onClickDelivery(View view) {
		//show a date picker and once chosen revert to the chosen date
		final int oldDate = PregnancyModeManager.getEstimatedBabyDate();
		if(datePickerFragment == null) {
			datePickerFragment = new DatePickerFragment();
			datePickerFragment.setListeners(this,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int date = Integer.valueOf(datePickerFragment.getDate());
							//check if it crosses the period start date, then its not allowed
							if(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(date, 3)) {
									getDialogNeutral(getString(R.string.info),
											getString(R.string.activity_home_text_date_already_logged),
											getString(R.string.button_ok), null).show();
							} else {
								// the picker is reused, so read the current due date instead of the one captured at creation
								PregnancyModeManager.updatePregnancyPeriodToDb(date, PregnancyModeManager.getEstimatedBabyDate());
								//update the fetched articles if there are any for new pregnancy end date
								PregnancyModeManager.getInstance().getPregnancyArticles();
								// The label changes only after the new date has been stored.
								displayChosenDate(date);
							}
						}
					}, null);
			datePickerFragment.changeTitle(getString(R.string.pregnancy_choose_end_date));
		}
		datePickerFragment.setYYYYMMDD(""+oldDate);
		datePickerFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	public void backClick(View view) {
		onBackPressed();
	}

	private void displayChosenDate(int date) {
		TextView t = (TextView) findViewById(R.id.textview_estimated_deliverydate);
		t.setText(CalendarViewUtils.getDateString(date, true));
	}
	
	/**
	 * When no due date is stored (-1), the label keeps its previous text.
	 */
	private void displayDueDateFromDb() {
		int dueDate = PregnancyModeManager.getEstimatedBabyDate();
		if(dueDate != -1) {
			displayChosenDate(dueDate);
		}
	}
	
	private void showPregnancyModeLayout() {
		boolean pregnant = PregnancyModeManager.isPregnancyMode();
		// The flag is cleared again right after setChecked. When the switch already matches the
		// stored state, no change event fires, and without this reset the flag would stay set and
		// swallow the user's next tap.
		notFromClickEvent = true;
		((Switch)findViewById(R.id.toggle_temp)).setChecked(pregnant);
		notFromClickEvent = false;
		RelativeLayout estDatelayout = (RelativeLayout) findViewById(R.id.layout_estimated_delivery);
		Log.d("PregnancyMode", "pregnancy status->"+pregnant);
		if(pregnant) {
			// show the date layout
			estDatelayout.setVisibility(View.VISIBLE);

			TextView t = (TextView) findViewById(R.id.textview_mode_text);
			t.setText(getString(R.string.pregnancy_mode_on_message));
			
			displayDueDateFromDb();
		} else {
			TextView t = (TextView) findViewById(R.id.textview_mode_text);
			t.setText(getString(R.string.pregnancy_mode_message));
			
			estDatelayout.setVisibility(View.GONE);
		}
	}
}
