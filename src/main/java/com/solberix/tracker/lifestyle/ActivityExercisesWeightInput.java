/*
 * Asks for the user's current weight and hands it back as the result of this screen. The note date
 * comes in as an extra, and the typed value is parsed only when the back button is pressed. A
 * RESULT_OK result carrying the weight under saved_weight_input is set only when the field is
 * non-empty, the date is positive and the text parses as a number; otherwise no result is set.
 */
package com.solberix.tracker.lifestyle;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

public class ActivityExercisesWeightInput extends SuperActivity {

	/**
	 * Saving is skipped when this is not positive, which includes the 0 left when no extras
	 * arrive.
	 */
	private int noteYyyymmdd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exercises_weight_input);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_exercises_weight_input_titlebar), (v, insets) -> {
			int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
			v.setPadding(0, top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		Bundle b = getIntent().getExtras();
		if (b != null) {
			noteYyyymmdd = b.getInt("note_yyyymmdd");
		}

		String calorieComputationText = getString(R.string.exercises_calories_burned_details) + " "
				+ getString(R.string.exercises_enter_current_weight);
		((TextView) findViewById(R.id.textview_calorie_computation)).setText(calorieComputationText);
		((TextView) findViewById(R.id.textview_weight)).setText(TemperatureWeightUtils
				.getSavedWeightUnitLabel(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Focuses the weight field on every resume so it is ready for typing.
		findViewById(R.id.edittext_weight).requestFocus();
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

		setBackgroundById(R.id.layout_exercises_weight_input_titlebar);
		setBackgroundById(R.id.button_exercises_weight_input_back);
	}

	/*
	 * ON CLICK METHODS
	 */

	// Back button
	public void backClick(View v) {
		// The result must be set before onBackPressed finishes the screen, or the caller would not
		// receive it.
		saveInputtedWeight();
		this.onBackPressed();
	}

	/*
	 * CUSTOM CALL METHODS
	 */

	private void saveInputtedWeight() {
		String value = ((EditText) findViewById(R.id.edittext_weight)).getText().toString();
		if (value.length() > 0 && noteYyyymmdd > 0) {
			if (value.contains(",")) {
				// Accepts a comma decimal separator: "72,5" becomes "72.5" and parses to 72.5.
				// Every comma is replaced, so "1,2,3" becomes "1.2.3" and fails to parse.
				value = value.replace(",", ".");
			}

			float savedWeight;
			try {
				// On unparsable text the method returns before setResult, so no weight is sent
				// back.
				savedWeight = Float.valueOf(value);
			} catch (NumberFormatException e) {
				// input is not a number, nothing to save
				return;
			}
			
			// Uses the same key the exercises screen reads for request code 200.
			getIntent().putExtra("saved_weight_input", savedWeight);
			setResult(RESULT_OK, getIntent());
		}
	}
}
