/*
 * Collects a MET value and an explanation, and returns them to the screen that launched it.
 * Leaving through the back button parses the fields and sends them as "met_value" and
 * "met_explanation" with RESULT_OK on the launching intent.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityExerciseMetInput extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_met_input);

		// apply full-bleed to header bar
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_exercise_met_input_titlebar), (v, insets) -> {
			Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, statusBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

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
		setBackgroundById(R.id.layout_exercise_met_input_titlebar);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void backClick(View v) {
		EditText metValue = (EditText)findViewById(R.id.edittext_met_value);
		EditText metExplanation = (EditText)findViewById(R.id.edittext_met_explanation);
		
		// Defaults returned when a field is empty. An unparsable MET value also falls back to 0.
		float mv = 0.0f;
		String me = "";
		
		if (metValue.length() > 0) {
			try {
				mv = Float.valueOf(metValue.getText().toString());
			} catch (NumberFormatException e) {
				mv = 0.0f;
			}
		}
		
		if (metExplanation.length() > 0)
			me = metExplanation.getText().toString();

		// Both extras are always sent with RESULT_OK, even when empty. The caller reads them under
		// request code 200.
		getIntent().putExtra("met_value", mv);
		getIntent().putExtra("met_explanation", me);
		this.setResult(RESULT_OK, getIntent());
		// The result is already set, so finishing here delivers it.
		onBackPressed();
	}
}
