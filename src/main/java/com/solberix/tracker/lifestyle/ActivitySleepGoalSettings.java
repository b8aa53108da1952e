/*
 * Lets the user pick a daily sleep goal of 1 to 24 hours from a number picker dialog and stores it
 * when leaving through the back button. onCreate loads the current goal and sets up the picker,
 * whose confirmed index updates selectedGoalValue and the shown label; saveSettings writes the
 * value back through DbInfo and is called from backClick.
 */
package com.solberix.tracker.lifestyle;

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
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.utils.CustomNumberPickerFragment;
import com.solberix.tracker.utils.SkinHelper;

public class ActivitySleepGoalSettings extends SuperActivity {

    /**
     * Goal in whole hours, kept in 1 to 24 to match the picker's 24 labels; the picker index is
     * this value minus one.
     */
    private int selectedGoalValue;
    private CustomNumberPickerFragment pickerFragment;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_goal_settings);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_sleep_goal_settings_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Converted from the stored form into the hour count the picker works with.
        selectedGoalValue = Sleep.convertSecondsToHour(DbInfo.getSleepGoal());
        pickerFragment = new CustomNumberPickerFragment();
        pickerFragment.setParameters(this, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the first label, 1 hour, so index 7 becomes 8 hours.
                selectedGoalValue = pickerFragment.getSelectedValueIndex() + 1;
                updateGoalValue();

            }
        });
        pickerFragment.setDisplayValues(generateSelectionArray());

        updateUIValues();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        applySkin();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void applySkin(){
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_sleep_goal_settings_titlebar);
        setBackgroundById(R.id.button_sleep_goal_settings_back);
    }

    public void backClick(View view){
        saveSettings();
        setResult(RESULT_OK);
        onBackPressed();
    }

    public void onClickHours(View view){
        // Avoids showing the same fragment instance a second time, which the fragment manager
        // rejects, e.g. on a fast double tap.
        if (!pickerFragment.isAdded()) {
            // Preselects the current goal, e.g. 8 hours at index 7.
            pickerFragment.setSelectedValueIndex(selectedGoalValue - 1);
            pickerFragment.show(getSupportFragmentManager(), "numberPicker");
        }
    }

    private void updateUIValues(){
        updateGoalValue();
    }

    private void updateGoalValue(){
        String spinnerValueString = Sleep.getHourString(selectedGoalValue);
        ((TextView)findViewById(R.id.textview_sleep_goal_value)).setText(spinnerValueString);
    }

    private void saveSettings(){
        // Converts the hour count back to the stored unit before saving.
        DbInfo.setSleepGoal(Sleep.convertHourToSeconds(selectedGoalValue));
    }

    /**
     * Label i stands for i + 1 hours, so the array holds labels for 1 to 24 hours in picker-index
     * order.
     */
    private String[] generateSelectionArray(){
        String[] selectionArray = new String[24];
        for (int i = 0; i < 24; i++){
            selectionArray[i] = Sleep.getHourString(i + 1);
        }
        return selectionArray;
    }
}
