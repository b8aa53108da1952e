/*
 * Shows one exercise entry for a given day and lets the user edit its minutes. Calories are either
 * computed automatically or typed in by hand, and the edited entry is handed back as the activity
 * result. onCreate reads the Exercise, its list index, the note date and any saved weight from the
 * launching intent, then fills the fields. After that, each change to the minutes, the compute
 * mode or the weight runs processMinutesInput, which recomputes calories in AUTO mode and sets the
 * Done button. If AUTO mode has no weight to use, the user is prompted and a weight-input screen
 * is launched with request code 200, and its result comes back through onActivityResult.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Exercise.ComputeMode;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.Locale;

public class ActivityExerciseDetail extends SuperActivity {

	/**
	 * The entry being edited. The minutes and calories watchers write into it directly, so it is
	 * what saveExerciseInfo returns.
	 */
	private Exercise 	exerciseInfo;
	/**
	 * Stays -1 when the caller passes no "exercise_index". It is returned unchanged so the caller
	 * can find the entry again.
	 */
	private int 		indexLocation;
	private TextView 	caloriesBurnedMessageTextView;
	private EditText 	editMinutes;
	private EditText 	caloriesBurnedEditText;
	/**
	 * Date of the note. It is used to look up a weight from the 30 days before it and is passed on
	 * to the weight-input screen.
	 */
	private int			noteYyyymmdd;
	/**
	 * Zero means no weight was supplied. Any other value is used directly for the calorie
	 * computation, and it is replaced by the weight-input result.
	 */
	private float		savedWeight;
	/**
	 * Minutes held by the entry when the screen opened. It keeps Done enabled after the minutes
	 * field is cleared.
	 */
	private float 		originalMinutesPerformed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_detail);

		// apply full-bleed to header bar
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_exercise_detail_titlebar), (v, insets) -> {
			Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, statusBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		// apply bottom system bar inset to input type container
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_input_type_container), (v, insets) -> {
			// Takes the system-bar insets, so the bottom margin lifts the container above the
			// navigation bar.
			Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.bottomMargin = imeInsets.bottom;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		// Defaults that stay in effect when the intent carries no extras.
		exerciseInfo = null;
		indexLocation = -1;
		savedWeight = 0.0f;
		originalMinutesPerformed = 0.0f;
		caloriesBurnedEditText = (EditText) findViewById(R.id.textview_calories_burned_value);
		caloriesBurnedMessageTextView = (TextView) findViewById(R.id.textview_calories_burned_message);
		editMinutes = (EditText) findViewById(R.id.edittext_detail_minutes_performed_value);
		
		Bundle ext = getIntent().getExtras();
		if (ext != null) {
			exerciseInfo = (Exercise) ext.getSerializable("exercise_info");
			indexLocation = ext.containsKey("exercise_index") ? ext.getInt("exercise_index") : -1;
			noteYyyymmdd = ext.getInt("note_yyyymmdd");
			savedWeight = ext.getFloat("saved_weight");
			// Captured before the watchers exist, so typing cannot change this starting value.
			originalMinutesPerformed = exerciseInfo.getMinutes();
		}

		// Fields are filled before the watchers are attached, so these setText calls do not write
		// back into exerciseInfo. updateCaloriesBurnedLayout then runs processMinutesInput once to
		// compute calories and set Done.
		updateUIFields();
		updateCaloriesBurnedLayout();

		editMinutes.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field counts as zero minutes. Any other text is parsed as a float.
				if (s.length() > 0)
					exerciseInfo.setMinutes(Float.valueOf(s.toString()));
				else
					exerciseInfo.setMinutes(0.0f);
				processMinutesInput();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		caloriesBurnedEditText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Typed calories are stored only in MANUAL mode. In AUTO mode,
				// displayCaloriesBurned also sets this field's text, and that change must not be
				// copied back.
				if (caloriesBurnedEditText.length() > 0 && exerciseInfo.getComputeMode() == ComputeMode.MANUAL.getIntValue())
					exerciseInfo.setCalories(Float.valueOf(caloriesBurnedEditText.getText().toString()));
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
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
	protected void onPostResume() {
		super.onPostResume();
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
		setBackgroundById(R.id.layout_exercise_detail_titlebar);
		setBackgroundById(R.id.button_exercise_detail_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 200 matches the weight-input launch in processMinutesInput. The calories
		// are computed with the new weight at once.
		if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
			// With a nonzero savedWeight, the next pass uses computeCaloriesWithWeight and does
			// not prompt again.
			savedWeight = data.getExtras().getFloat("saved_weight_input");
			processMinutesInput();
		}
	}

	public void backClick(View v) {
		// Cancelled result: the caller gets none of the edits.
		this.setResult(Activity.RESULT_CANCELED);
		onBackPressed();
	}	

	public void doneClick(View v) {
		// The result is set before onBackPressed finishes the activity.
		saveExerciseInfo();
		onBackPressed();
	}
	
	public void onClickAuto(View v) {
		this.exerciseInfo.setComputeMode(ComputeMode.AUTO.getIntValue());
		updateCaloriesBurnedLayout();
	}
	
	public void onClickManual(View v) {
		this.exerciseInfo.setComputeMode(ComputeMode.MANUAL.getIntValue());
		updateCaloriesBurnedLayout();
	}

	private void saveExerciseInfo() {
		// Build the result with the current exercise info
		Intent i = this.getIntent();
		// Reuses the launching intent, so its other extras, such as "note_yyyymmdd", go back along
		// with these.
		i.putExtra("exercise_info", exerciseInfo);
		i.putExtra("exercise_index", indexLocation);
		i.putExtra("saved_weight_input", savedWeight);
		
		this.setResult(Activity.RESULT_OK, i);
	}	
	
	private void updateUIFields() {
		if (exerciseInfo != null) {
			TextView exerciseTitle = (TextView)findViewById(R.id.textview_exercise_detail_title);
			exerciseTitle.setText(exerciseInfo.getName());
			// Minutes are shown rounded to whole numbers, e.g. 12.6 shows as "13". Zero or less
			// leaves the field empty.
			if (exerciseInfo.getMinutes() > 0)
				editMinutes.setText(String.format(Locale.ENGLISH, "%.0f", exerciseInfo.getMinutes()));
			if (exerciseInfo.getCalories() > 0)
				caloriesBurnedEditText.setText(exerciseInfo.getCaloriesString());
		}
	}
	
	private void displayCaloriesBurned() {
		// This is the same view as caloriesBurnedEditText, so this setText also fires its watcher.
		TextView caloriesText = (TextView)findViewById(R.id.textview_calories_burned_value);
		caloriesText.setText(exerciseInfo.getCaloriesString());
	}
	
	private void updateCaloriesBurnedLayout() {
		// AUTO selects the auto button and locks the calories field. MANUAL selects the manual
		// button and unlocks the field for typing.
		if (exerciseInfo.getComputeMode() == ComputeMode.AUTO.getIntValue()) {
			findViewById(R.id.button_input_auto).setSelected(true);
			findViewById(R.id.button_input_manual).setSelected(false);
			caloriesBurnedEditText.setEnabled(false);
			caloriesBurnedMessageTextView.setText(getString(R.string.exercises_calories_burned_details));
		}
		else {
			findViewById(R.id.button_input_auto).setSelected(false);
			findViewById(R.id.button_input_manual).setSelected(true);
			caloriesBurnedEditText.setEnabled(true);
			caloriesBurnedMessageTextView.setText(getString(R.string.exercises_calories_burned_manual));
		}
		// Switching mode recomputes at once and refreshes Done.
		processMinutesInput();
	}
	
	private void processMinutesInput() {
		// first ensure that if the user wants to compute calories automatically based on MET value
		if (exerciseInfo.getComputeMode() == ComputeMode.AUTO.getIntValue()) {
			// When no weight was passed in, it falls back to a weight recorded in the 30 days
			// before noteYyyymmdd. If none is found, OK in the dialog opens the weight input, and
			// Cancel leaves calories unchanged.
			if (savedWeight == 0.0f) {
				// we have no stored weight-- this could have been a previous weight or a new weight input
				float storedOrPreviousWeight = TemperatureWeightUtils.getWeightForPast30DaysFromDateGiven(noteYyyymmdd);
				if (!(storedOrPreviousWeight > 0.0f)) {
					getDialogPositiveNegative("", getString(R.string.exercises_input_weight_alert), 
							getString(R.string.button_ok), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent anIntent = new Intent(ActivityExerciseDetail.this,
				 					ActivityExercisesWeightInput.class);
							anIntent.putExtra("note_yyyymmdd", noteYyyymmdd);
							ActivityExerciseDetail.this.startActivityForResult(anIntent, 200);
						} }, getString(R.string.button_cancel), null).show();
				} else {
					// A past weight exists, so the calculation is driven by the note date.
					exerciseInfo.computeCalories(noteYyyymmdd);
					displayCaloriesBurned();
				}
			} else {
				exerciseInfo.computeCaloriesWithWeight(savedWeight);
				displayCaloriesBurned();
			}
		}
		
		// Done is enabled when the minutes field has text, or when the entry started with minutes.
		// For example, an entry opened at 30 minutes can still be saved after the field is
		// cleared, with 0 minutes.
		if (editMinutes.getText().length()>0)
			enableDisableDoneButton(true);
		else
			if (originalMinutesPerformed != 0.0f)
				enableDisableDoneButton(true);		
			else
				enableDisableDoneButton(false);
		
	}
	
	/**
	 * An enabled Done has white text and a disabled one has gray text.
	 */
	private void enableDisableDoneButton(boolean enable) {
		if (enable) {
			findViewById(R.id.button_exercise_detail_done).setEnabled(true);
			((Button)findViewById(R.id.button_exercise_detail_done)).setTextColor(Color.WHITE);
		} else {
			findViewById(R.id.button_exercise_detail_done).setEnabled(false);
			((Button)findViewById(R.id.button_exercise_detail_done)).setTextColor(Color.GRAY);	
		}
	}


}
