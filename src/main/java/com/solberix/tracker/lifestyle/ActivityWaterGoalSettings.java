/*
 * Lets the user choose a daily water goal and a unit, and saves both to DbInfo when leaving. The
 * goal is held in selectedGoalValue as a multiple of 8 from 8 to 160, in the unit-0 amount shown
 * with the fl oz label. conversionMultiplier, which is 1 for unit 0 and 30 for unit 1, scales it
 * only for display. Switching units changes the shown number and label but not selectedGoalValue.
 */
package com.solberix.tracker.lifestyle;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.utils.CustomNumberPickerFragment;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityWaterGoalSettings extends SuperActivity {

    /**
     * selectedUnit is 0 or 1, and conversionMultiplier is always set to match it.
     */
    private int selectedUnit, selectedGoalValue, conversionMultiplier;
    private CustomNumberPickerFragment pickerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_water_goal_settings);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_water_goal_settings_titlebar), (v, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        selectedUnit = DbInfo.getWaterIntakeUnit();
        selectedGoalValue = DbInfo.getWaterIntakeGoal();
        conversionMultiplier = 1;
        // Any stored unit other than 1 keeps the multiplier at 1.
        if (selectedUnit == 1) {
            conversionMultiplier = 30;
        }

        pickerFragment = new CustomNumberPickerFragment();
        pickerFragment.setParameters(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int index = pickerFragment.getSelectedValueIndex();
                // Reverses the picker index: index 2 gives 8 * 3 = 24, which the ml unit shows as
                // 720.
                selectedGoalValue = 8 * (index + 1);

                updateGoalValue();
            }
        });

        // Sets the checkmarks and the goal label for the loaded unit and goal.
        updateUIValues();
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
    protected void applySkin () {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        View rootView = findViewById (R.id.root);
        rootView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_water_goal_settings_titlebar);
        setBackgroundById(R.id.button_water_goal_settings_back);
    }

    public void backClick(View v) {
        // Settings are saved on every back click, whether or not they changed.
        saveSettings();
        setResult(RESULT_OK);
        this.onBackPressed();
    }

    public void onClickSelectGoal(View view) {
        String[] selectArray = generateSelectionArray ();
        pickerFragment.setDisplayValues(selectArray);
        // Inverse of 8 * (index + 1): a goal of 64 selects index 7. A goal that is not a multiple
        // of 8 rounds down, so 60 selects index 6 (56).
        pickerFragment.setSelectedValueIndex(selectedGoalValue / 8 - 1);
        pickerFragment.show(getSupportFragmentManager(), "numberPicker");
    }

    public void onClickFluid(View view) {
        selectedUnit = 0;
        // Only the display factor changes, and selectedGoalValue keeps its unit-0 amount.
        conversionMultiplier = 1;
        updateUIValues();
    }

    public void onClickMilliliter(View view) {
        selectedUnit = 1;
        conversionMultiplier = 30;
        updateUIValues();
    }

    //
    // Private methods
    //
    private void updateUIValues () {
        updateUnit ();
        updateGoalValue ();
    }

    private void updateUnit () {

        if (selectedUnit == 0) {
            findViewById(R.id.imageview_fl_check).setVisibility(View.VISIBLE);
            findViewById(R.id.imageview_ml_check).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.imageview_fl_check).setVisibility(View.GONE);
            findViewById(R.id.imageview_ml_check).setVisibility(View.VISIBLE);
        }
    }

    private void updateGoalValue () {
        int goalValue = getCorrectValueForUnitSelected (selectedGoalValue);
        String goalValueDisplay = getSelectedUnitString(goalValue);
        ((TextView) findViewById(R.id.textview_water_goal_value)).setText(goalValueDisplay);
    }

    private void saveSettings () {
        DbInfo.setWaterIntakeUnit(selectedUnit);
        DbInfo.setWaterIntakeGoal(selectedGoalValue);
    }

    private String[] generateSelectionArray () {
        // Twenty choices covering 8 to 160; in ml these show as 240 to 4800.
        String[] displayValues = new String [20];
        for (int i = 0; i < displayValues.length; i++) {
            displayValues [i] = "" + getCorrectValueForUnitSelected(8 * (i + 1));
        }

        return displayValues;
    }

    private int getCorrectValueForUnitSelected (int value) {

        // For example 64 * 30 = 1920 when ml is selected.
        return (value * conversionMultiplier);
    }

    @SuppressLint("StringFormatInvalid")
    private String getSelectedUnitString (int value) {
        String title;

        if (selectedUnit == 1) {
            // The scaled value is passed as the format argument of the unit's string resource.
            title = getString(R.string.water_ml_shortcut, value);
        }
        else {
            title = getString(R.string.water_fl_oz_shortcut, value);
        }

        return title;
    }
}
