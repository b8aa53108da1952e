/*
 * Edits a height goal in feet and inches with two wheel pickers. The stored goal, a single inch
 * count from DbInfo, is split into feet and inches on open, and each picker change updates the
 * selected values and the goal label at once. The picker panel is shown with the current selection
 * and hidden again by the done button. The goal is written back in inches only when the back
 * button is pressed.
 */
package com.solberix.tracker.lifestyle;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.utils.CustomNumberPicker;
import com.solberix.tracker.utils.HeightUtils;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityHeightGoalSettings extends SuperActivity {

	/**
	 * Its selected index equals the number of feet, because the range starts at 0 and the labels
	 * are built by index.
	 */
	private CustomNumberPicker numberPickerFeet;
	private CustomNumberPicker numberPickerInch;
	/**
	 * Current selection, kept in step by the picker listeners; it is the source for both the label
	 * and the saved value.
	 */
	private int selectedFeetValue;
	private int selectedInchValue;
	/**
	 * Container holding both pickers, shown or hidden by onClickHeight and onClickDone.
	 */
	private View heightSelectorView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_height_goal_settings);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_height_goal_settings_titlebar), (v, insets) -> {
			int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
			v.setPadding(0, top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		// Retrieve saved height
		int savedHeight = DbInfo.getHeightGoal();
		// A goal of 0 or below starts the selection at 0 ft 0 in.
		if (savedHeight > 0) {
			Pair<Integer, Integer> feetInchHeight = HeightUtils.convertHeightToFeetInches(savedHeight);
			selectedFeetValue = feetInchHeight.first;
			selectedInchValue = feetInchHeight.second;
		} else {
			selectedFeetValue = 0;
			selectedInchValue = 0;
		}

		// FEET / INCH SELECTOR
		heightSelectorView = (View) findViewById(R.id.include_height_pickers);

		String[] feetValues = generateFeetSelectionArray();
		String[] inchValues = generateInchSelectionArray();

		numberPickerFeet = (CustomNumberPicker) ((View) heightSelectorView.findViewById(R.id.numberPickerFeet))
				.findViewById(R.id.numberPicker);

		numberPickerFeet.setWrapSelectorWheel(true);
		// Ten labels give values 0 to 9, and each value is also the foot count.
		numberPickerFeet.setMaxValue(feetValues.length - 1);
		numberPickerFeet.setMinValue(0);
		numberPickerFeet.setDisplayedValues(feetValues);
		numberPickerFeet.setDescendantFocusability(CustomNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPickerFeet.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				selectedFeetValue = newVal;
				updateGoalValue();
			}
		});

		numberPickerInch = (CustomNumberPicker) ((View) heightSelectorView.findViewById(R.id.numberPickerInch))
				.findViewById(R.id.numberPicker);

		numberPickerInch.setWrapSelectorWheel(true);
		// Twelve labels give values 0 to 11, and each value is also the inch count.
		numberPickerInch.setMaxValue(inchValues.length - 1);
		numberPickerInch.setMinValue(0);
		numberPickerInch.setDisplayedValues(inchValues);
		numberPickerInch.setDescendantFocusability(CustomNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPickerInch.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				selectedInchValue = newVal;
				updateGoalValue();
			}
		});

		// Fills the label from the loaded goal before any picker is touched.
		updateGoalValue();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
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
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

		setBackgroundById(R.id.layout_height_goal_settings_titlebar);
		setBackgroundById(R.id.button_height_goal_settings_back);
	}

	/*
	 * ON CLICK METHODS
	 */
	// Back button
	public void backClick(View v) {
		// Saves on every back press, even when nothing changed, so with no stored goal and no
		// change the 0 ft 0 in selection is converted and written.
		saveSettings();
		setResult(RESULT_OK);
		this.onBackPressed();
	}
	
	// Set Goal Height Button
	public void onClickHeight(View v) {
		// onCreate sets the ranges but no current value, so the wheels are moved to the loaded or
		// last picked values before they are shown.
		updatePickerValues();
		heightSelectorView.setVisibility(View.VISIBLE);
	}
	
	// Done Selecting Height Button
	public void onClickDone(View v) {
		// Only hides the pickers; the value is saved on back press.
		heightSelectorView.setVisibility(View.GONE);
	}

	/*
	 * CUSTOM CALL METHODS
	 */
	private void updatePickerValues() {
		numberPickerFeet.setValue(selectedFeetValue);
		numberPickerInch.setValue(selectedInchValue);
	}

	private void updateGoalValue() {
		((TextView) findViewById(R.id.textview_height_goal_value)).setText(HeightUtils.getFeetInchHeightString(selectedFeetValue,
				selectedInchValue));
	}

	private void saveSettings() {
		int selectedHeightInInches = HeightUtils.convertHeightToInches(selectedFeetValue,
				selectedInchValue);
		// Stored as a single inch count and split back into feet and inches on the next open.
		DbInfo.setHeightGoal(selectedHeightInInches);
	}


	private String[] generateFeetSelectionArray() {
		// Labels for 0 to 9 feet, one per picker value.
		int numberOfFeet = 10;
		String[] numbers = new String[numberOfFeet];
		for (int i = 0; i < numberOfFeet; i++) {
			numbers[i] = HeightUtils.getFeetHeightString(i);
		}
		return numbers;
	}

	private String[] generateInchSelectionArray() {
		// Only 0 to 11 inches, since 12 inches make up a foot.
		int numberOfInches = 12;
		String[] numbers = new String[numberOfInches];
		for (int i = 0; i < numberOfInches; i++) {
			numbers[i] = HeightUtils.getInchHeightString(i);
		}
		return numbers;
	}
}
