/*
 * Shows the exercises logged for one note as tappable rows with their minutes and calories, plus a
 * calories-burned total or, when no weight is known, a prompt to enter one. The list and weight
 * arrive as intent extras and are edited in place as the add, detail, other-sources and
 * weight-input screens return results to onActivityResult. Every list change rebuilds all rows, so
 * each row's tag stays equal to its position in exerciseSavedList. onResume recomputes the total
 * and which calorie panel is visible, and the back button returns the edited list and weight to
 * the caller.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityExercisesSettings extends SuperActivity {

	/**
	 * Working copy of the note's exercises; child screen results are applied here, each position
	 * doubles as its row's tag, and the whole list is handed back on back press.
	 */
	private ArrayList<Exercise> exerciseSavedList;
	private LinearLayout exercisesRowLayout;
	/**
	 * One request code is shared by the add, edit and other-sources launches, so onActivityResult
	 * treats all three results the same way; the weight input screen uses the literal 200 instead.
	 */
	private final int INPUT_EXERCISE = 100;
	private int noteYyyymmdd;
	/**
	 * Zero means no weight known; together with no stored weight near the note date it makes
	 * onResume show the calculator prompt instead of the total.
	 */
	private float savedWeight;
	/**
	 * Assigned each time refreshAllExercises builds the other-sources row, and null until that
	 * first build.
	 */
	private TextView otherSourcesTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_exercises_settings);
		// Pads the title bar by the system bar top inset so it sits below the status bar, and
		// consumes the insets so child views receive none.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_exercises_titlebar), (v, insets) -> {
			int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
			v.setPadding(0, top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		exercisesRowLayout = (LinearLayout) findViewById(R.id.layout_exercises_section);

		exerciseSavedList = new ArrayList<Exercise>();
		savedWeight = 0.0f;
		// Without extras the list stays empty and noteYyyymmdd and savedWeight stay 0.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			exerciseSavedList.addAll((ArrayList<Exercise>) b.getSerializable("exercises"));
			noteYyyymmdd = b.getInt("note_yyyymmdd");
			savedWeight = b.getFloat("saved_weight");
		}
		refreshAllExercises();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// The calculator prompt is shown only when neither a stored weight within 30 days of the
		// note date nor savedWeight is positive. Android delivers onActivityResult before
		// onResume, so a weight returned from the input screen switches the panels as soon as this
		// screen returns.
		if (TemperatureWeightUtils.getWeightForPast30DaysFromDateGiven(noteYyyymmdd) <= 0 && savedWeight <= 0) {
			findViewById(R.id.layout_calorie_calculator).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_calories_burned).setVisibility(View.GONE);
		} else {
			findViewById(R.id.layout_calories_burned).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_calorie_calculator).setVisibility(View.GONE);
		}
		((TextView) findViewById(R.id.edittext_calories_burned_value)).setText(getTotalNumberOfCalories());

		setOtherSourcesValue();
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

		setBackgroundById(R.id.layout_exercises_titlebar);
		setBackgroundById(R.id.button_exercises_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Bundle.getFloat gives 0 for an absent key, so a result without a weight resets
		// savedWeight to 0.
		if (requestCode == INPUT_EXERCISE && resultCode == RESULT_OK) {
			int exerciseIndex = intent.getExtras().getInt("exercise_index");
			Exercise newExercise = (Exercise) intent.getExtras().getSerializable("exercise_info");

			if (newExercise != null) {
				// Index -1 marks a new exercise, which is inserted at position 0 so it renders as
				// the first row; for example, with two saved exercises the new one becomes index 0
				// and the others move to 1 and 2.
				if (exerciseIndex != -1) {
					// Zero minutes from the detail screen means delete that entry.
					if (newExercise.getMinutes() == 0.0f) {
						exerciseSavedList.remove(exerciseIndex);
					} else {
						Exercise e = (Exercise) exerciseSavedList.get(exerciseIndex);
						// The stored object is updated in place by copying its JSON details, so
						// the list keeps the same instance at that index.
						e.setDetailsFromJSONObject(newExercise.getJSONDetails());
					}
				} else {
					exerciseSavedList.add(0, newExercise);
				}
				// Rebuilding after any insert or removal keeps every row tag equal to the entry's
				// new position.
				refreshAllExercises();
			}
			savedWeight = intent.getExtras().getFloat("saved_weight");
		} else if (requestCode == 200 && resultCode == RESULT_OK) {
			savedWeight = intent.getExtras().getFloat("saved_weight_input");
		}
	}

	/*
	 * ON CLICK METHODS
	 */

	// Back button
	public void backClick(View v) {
		// Writes onto the launching intent and returns it as the result, carrying the edited list
		// and the weight under saved_weight_input.
		getIntent().putExtra("exercises", exerciseSavedList);
		getIntent().putExtra("saved_weight_input", savedWeight);
		setResult(RESULT_OK, getIntent());
		this.onBackPressed();
	}

	public void onClickActivateCalorieCalculator(View view) {
		Intent intent = new Intent(ActivityExercisesSettings.this, ActivityExercisesWeightInput.class);
		intent.putExtra("note_yyyymmdd", noteYyyymmdd);
		startActivityForResult(intent, 200);
	}
	/*
	 * CUSTOM CALL METHODS
	 */
	private void refreshAllExercises() {
		// Clears every row, including the add and other-sources rows, which are re-added below.
		exercisesRowLayout.removeAllViews();

		int id = 0;
		// The inner for-each renders each exercise once and advances id to the list size, so the
		// outer loop ends after one pass; with an empty list neither loop body runs.
		while (id < exerciseSavedList.size()) {

			for (Exercise e : exerciseSavedList) {
				// id is the exercise's list position and becomes the row tag.
				addToExercisesRow(e, id);
				View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray,
						"separator");
				exercisesRowLayout.addView(separatorView);
				id++;
			}
		}
		// Add exercise row
		View propertyView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "add");

		propertyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityExercisesSettings.this, ActivityExercises.class);
				intent.putExtra("exercises_selected", exerciseSavedList);
				intent.putExtra("note_yyyymmdd", noteYyyymmdd);
				intent.putExtra("saved_weight", savedWeight);
				startActivityForResult(intent, INPUT_EXERCISE);

			}
		});
		((TextView) propertyView.findViewById(R.id.textview_generic_name)).setText(getString(R.string.exercises_input));
		((TextView) propertyView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
		propertyView.findViewById(R.id.textview_generic_value).setVisibility(View.VISIBLE);
		exercisesRowLayout.addView(propertyView);

		View separatorView = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
		exercisesRowLayout.addView(separatorView);

		// other data sources
		propertyView = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");

		propertyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityExercisesSettings.this, ActivityLifestyleOtherSources.class);
				intent.putExtra("information_type","exercise");
				// Shares INPUT_EXERCISE, so its result goes through the same branch as add and
				// edit.
				startActivityForResult(intent, INPUT_EXERCISE);
			}
		});
		((TextView) propertyView.findViewById(R.id.textview_generic_name))
				.setText(getString(R.string.lifestyle_other));
		((TextView) propertyView.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
		// Kept so setOtherSourcesValue can fill in the value text on each resume.
		otherSourcesTextView = (TextView) propertyView.findViewById(R.id.textview_generic_value);
        otherSourcesTextView.setTypeface(null, Typeface.NORMAL);
        otherSourcesTextView.setVisibility(View.VISIBLE);
		exercisesRowLayout.addView(propertyView);
	}

	private void addToExercisesRow(Exercise exercise, int id) {

		// The position tag is what the click listener reads back to find the exercise.
		View propertyView = ViewGenerator.generateRowViewWithTag(this, R.layout.layout_exercise_info, id);

		// exercises of type 3 and 2 cannot be edited
		if (exercise.getType() == 3 || exercise.getType() == 2) {
			propertyView.setEnabled(false);
		} else {
			propertyView.setEnabled(true);
			propertyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Turns the tag back into a list index; it still matches because each list
					// change triggers a full rebuild.
					int exerciseIndex = Integer.valueOf(v.getTag().toString());
					Exercise ex = exerciseSavedList.get(exerciseIndex);
					openExerciseDetails(ex, exerciseIndex);
				}
			});
		}

		String minutes = "(" + exercise.getMinutesString() + ")";

		((TextView) propertyView.findViewById(R.id.textview_exercise_name)).setText(exercise.getName());
		((TextView) propertyView.findViewById(R.id.textview_exercise_minutes)).setText(minutes);
		((TextView) propertyView.findViewById(R.id.textview_exercise_calories)).setText(exercise.getCaloriesString());
		exercisesRowLayout.addView(propertyView);
	}

	private void openExerciseDetails(Exercise ex, int exerciseIndex) {
		Intent intent = new Intent(ActivityExercisesSettings.this, ActivityExerciseDetail.class);
		intent.putExtra("exercise_info", ex);
		intent.putExtra("exercise_index", exerciseIndex);
		intent.putExtra("note_yyyymmdd", noteYyyymmdd);
		intent.putExtra("saved_weight", savedWeight);
		startActivityForResult(intent, INPUT_EXERCISE);
	}

	private String getTotalNumberOfCalories(){
		float total = 0f;

		for(Exercise ex: exerciseSavedList){
			// Each exercise is rounded before summing, so 10.4 and 10.4 give 10 + 10 = 20 rather
			// than 20.8 rounded to 21.
			total += Math.round(ex.getCalories());
		}

		// Locale.ENGLISH keeps ASCII digits whatever the device locale.
		return String.format(Locale.ENGLISH,"%.0f",total);
	}

	private void setOtherSourcesValue(){
		// Skips the update while the row has not yet been built.
		if (otherSourcesTextView != null){
			otherSourcesTextView.setText(getOtherSourcesEnabled());
		}
	}

	private String getOtherSourcesEnabled(){
		String selectedOne = "";
		// Stays an empty string unless FitbitProfile reports the exercise type enabled, leaving
		// the value text blank.
		if (FitbitProfile.getInstance().isTypeEnabled("exercise")) {
			selectedOne = getString(R.string.fitbit_text);
		}
		return selectedOne;
	}
}
