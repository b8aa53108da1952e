/*
 * Builds a settings screen whose switches write display preferences straight to the application
 * settings, whose rows open other settings screens, and whose lifestyle section shows and edits
 * six goals. onResume reloads every goal from DbInfo into the fields and redraws them through
 * updateValues and loadLifestyleValues. Tapping a goal row stores its tag index in
 * lifestyleIndexSelected before starting an editor. Steps and calories use request 1000 and weight
 * uses 2000, and onActivityResult needs both the request code and that stored index to decide
 * which goal to save. Because the framework delivers results before onResume, each saved goal is
 * reloaded and shown on return.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.ActivityHeightGoalSettings;
import com.solberix.tracker.lifestyle.ActivitySleepGoalSettings;
import com.solberix.tracker.lifestyle.ActivityWaterGoalSettings;
import com.solberix.tracker.ttc.activity.ActivityPredictPeriodWithLuteal;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.HeightUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

public class ActivityGeneral extends ActivityBackupSupport {

    /**
     * Index of the goal row last tapped, taken from its view tag (1 to 6). The initial value 0
     * matches no case in onActivityResult, so a result arriving without a prior tap saves nothing.
     */
    private int lifestyleIndexSelected;
    /**
     * Cached goals, refilled from DbInfo on every onResume and read only for display and for
     * prefilling the editors. A weight or height of zero means no goal is set, and the screen then
     * shows an add prompt instead of a value.
     */
    private int steps;
    /**
     * Weight is kept in the database unit and is converted to the user's unit only for display and
     * input.
     */
    private float weight;
    private int height;
    /**
     * Sleep is passed to Sleep.convertSecondsToHour for display.
     */
    private int sleep;
    private float calorieIntake;
    private int waterIntake;
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_general);
        // The title bar takes the top system-bar inset and the content container takes the bottom
        // inset. Each listener returns CONSUMED, so the insets are not passed further down that
        // view's hierarchy.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_appearance_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_general_content_container), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Each switch starts from the stored preference, and its listener writes the new checked
        // state at once, passed as is, so no save step exists on this screen.
        Switch hideToggle = (Switch)findViewById(R.id.switch_cycle_day_calendar);
        hideToggle.setChecked(ApplicationPeriodTrackerLite.isShowDayCycle());
        hideToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean toHide)
            {
                ApplicationPeriodTrackerLite.setShowDayCycle(toHide);
            }
        });
        Switch monFirst = (Switch)findViewById(R.id.switch_mon_sun);
        monFirst.setChecked(ApplicationPeriodTrackerLite.isMonSunCalendar());
        monFirst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean toMonFirst)
            {
                ApplicationPeriodTrackerLite.setMonSunCalendar(toMonFirst);
            }
        });

        Switch english = (Switch)findViewById(R.id.switch_show_app_in_eng);
        english.setChecked(ApplicationPeriodTrackerLite.isLocaleLockedToEN());
        english.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean toEnglish)
            {
                ApplicationPeriodTrackerLite.lockLocaleToEN(toEnglish);
            }
        });

        ((TextView)findViewById(R.id.textview_lifestyle_section)).setText(CommonUtils.getCAPSOfString(getString(R.string.lifestyle_text)));

        Switch cycleDayHomePage = (Switch)findViewById(R.id.switch_cycle_day_homepage);
        cycleDayHomePage.setChecked(ApplicationPeriodTrackerLite.getShowDayCycleHomePage());
        cycleDayHomePage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean toShowOnHomeScreen)
            {
                ApplicationPeriodTrackerLite.setShowDayCycleHomePage(toShowOnHomeScreen);
            }
        });

        // The advanced-prediction row and its separator appear only when isLite() returns true.
        // Otherwise both are removed from the layout with GONE.
        if( ApplicationPeriodTrackerLite.isLite())
        {
            findViewById(R.id.include_ovulation_acp_separator).setVisibility(View.VISIBLE);
            findViewById(R.id.relative_advanced_predition).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.include_ovulation_acp_separator).setVisibility(View.GONE);
            findViewById(R.id.relative_advanced_predition).setVisibility(View.GONE);
        }

    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    public void backClick(View v)
    {
        // The result is set before going back, so the activity that started this screen receives
        // RESULT_OK.
        setResult(RESULT_OK);
        onBackPressed();
    }

    protected void applySkin()
    {
        // Stores the current skin in the inherited skinName before the title bar and back button
        // backgrounds are applied.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_appearance_titlebar);
        setBackgroundById(R.id.button_appearance_back);
    }

    protected void onResume()
    {
        super.onResume();
        // The skin is reapplied on every resume, so a skin chosen on another screen shows when the
        // user comes back here.
        applySkin();

        // Goals are re-read on each resume because the height, sleep and water editors are started
        // without a result and save on their own. For steps, calories and weight, onActivityResult
        // has already written the new value by this point.
        steps = DbInfo.getStepsGoal();
        weight = DbInfo.getWeightGoal();
        height = DbInfo.getHeightGoal();
        sleep = DbInfo.getSleepGoal();
        calorieIntake = DbInfo.getCalorieIntakeGoal();
        waterIntake = DbInfo.getWaterIntakeGoal();

        updateValues();

    }


    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1000 is shared by the steps and calorie editors, so the stored row index picks
        // the goal. The extras are read directly, so a RESULT_OK reply is expected to carry
        // "input_value".
        if( requestCode == 1000 && resultCode == RESULT_OK)
        {
            // The same integer input is used for whichever goal was selected, steps or calories.
            int stepsSent = data.getExtras().getInt("input_value");

            // 1 = steps goal, 5 = calorie intake goal
            switch (lifestyleIndexSelected) {

                case 1:
                {
                    DbInfo.setStepsGoal(stepsSent);
                }
                break;

                case 5:
                {
                    DbInfo.setCalorieIntakeGoal(stepsSent);
                }
                break;

            }
        }
        else if( requestCode == 2000 && resultCode == RESULT_OK)
        {
            // The value arrives in the user's chosen unit and is converted back to the database
            // unit before saving. This is the inverse of the getWeight conversion used when the
            // editor was launched.
            float weightSent = data.getExtras().getFloat("input_value");

            switch (lifestyleIndexSelected) {
                case 2:
                {
                    DbInfo.setWeightGoal(TemperatureWeightUtils.getWeightForDb(weightSent));
                }
                break;
            }
        }

    }

    public void hideShowSymptomsClick(View v)
    {
        Intent intent = new Intent(this, ActivityHideShowSymptoms.class);
        startActivity(intent);
    }

    public void hideShowMoodsClick(View v)
    {
        Intent intent = new Intent(this, ActivityHideShowMoods.class);
        startActivity(intent);
    }

    public void widgetClick(View v)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_widget_text);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * ActivitySettingsNumbers picks what it edits from the "type" extra: 2 here for period length,
     * 1 for cycle length and 3 for ovulation.
     */
    public void periodLengthClick(View v)
    {
        Intent intent = new Intent(this, ActivitySettingsNumbers.class);
        intent.putExtra( "type", 2);
        startActivity( intent );
    }

    public void cycleLengthClick(View v)
    {
        Intent intent = new Intent(this, ActivitySettingsNumbers.class);
        intent.putExtra( "type", 1);
        startActivity( intent );
    }

    public void ovulationClick(View v)
    {
        Intent intent = new Intent(this, ActivitySettingsNumbers.class);
        intent.putExtra( "type", 3);
        startActivity( intent );
    }
    public void weighTempUnitsClick(View v)
    {
        Intent intent = new Intent(this, ActivityUnits.class);
        startActivity( intent );

    }

    public void legacyRestoreiPhoneClick(View v)
    {
        showDialog(216);
        boolean hasSetFirstTemp = ApplicationPeriodTrackerLite.isFirstTemp();
        boolean hasSetFirstWeight = ApplicationPeriodTrackerLite.isFirstWeight();
    }

    public void abstinenceClick(View v)
    {
        Intent intent = new Intent(this, ActivityAbstinenceMode.class);
        startActivity( intent );
    }

    public void onClickLifestyleGoal(View v)
    {
        // The tag is parsed as an integer, so each lifestyle row needs a numeric tag. For example,
        // tag "5" selects the calorie goal, and a non-numeric tag throws NumberFormatException.
        lifestyleIndexSelected = Integer.valueOf(v.getTag().toString());

        // The view tag identifies the lifestyle goal: 1 steps, 2 weight, 3 height, 4 sleep, 5 calories, 6 water
        switch (lifestyleIndexSelected) {
            case 1:
            {
                Intent intentNumberInput = new Intent(this, ActivityCommonNumberInput.class);
                intentNumberInput.putExtra("title", "");
                intentNumberInput.putExtra("input_label", getString(R.string.lifestyle_steps_goal));
                intentNumberInput.putExtra("input_value", this.steps);
                intentNumberInput.putExtra("input_value_number_decimal", false);
                // The editor receives the current goal as its initial value and hides its done
                // button. Only integer input is allowed here.
                intentNumberInput.putExtra("input_hide_done_button", true);
                startActivityForResult(intentNumberInput, 1000);

            }
            break;
            case 2:
            {
                // The label has the current weight unit appended in parentheses, so the user knows
                // which unit to type.
                String weightLabel = getString(R.string.lifestyle_weight_goal) + " (" + TemperatureWeightUtils.getWeightMeasurementLabel(ActivityGeneral.this) + ") ";

                Intent intentDecimal = new Intent(this, ActivityCommonNumberInput.class);
                intentDecimal.putExtra("title", "");
                intentDecimal.putExtra("input_label", weightLabel);
                // The stored weight is converted to the display unit for prefilling, and decimal
                // input is enabled.
                intentDecimal.putExtra("input_value", TemperatureWeightUtils.getWeight(this.weight));
                intentDecimal.putExtra("input_value_number_decimal", true);
                intentDecimal.putExtra("input_hide_done_button", true);
                startActivityForResult(intentDecimal, 2000);
            }
            break;
            case 3:
            {
                // Height, sleep and water have their own editors, started without a result. Their
                // values are picked up by the reload in onResume.
                Intent intentSettings = new Intent( this, ActivityHeightGoalSettings.class);
                startActivity( intentSettings );
            }
            break;
            case 4:
            {
                Intent intentSleep = new Intent( this, ActivitySleepGoalSettings.class );
                startActivity( intentSleep );
            }
            break;
            case 5:
            {
                Intent intentNumberInput = new Intent( this, ActivityCommonNumberInput.class );
                intentNumberInput.putExtra( "title", "" );
                intentNumberInput.putExtra( "input_label", getString(R.string.lifestyle_calorie_intake_goal) );
                // The calorie goal is truncated to an int for the integer editor, so 1850.7 would
                // be prefilled as 1850.
                intentNumberInput.putExtra( "input_value", (int)calorieIntake );
                intentNumberInput.putExtra( "input_value_number_decimal", false );
                intentNumberInput.putExtra( "input_hide_done_button", true );
                startActivityForResult( intentNumberInput, 1000 );
            }
            break;
            case 6:
            {
                Intent intentSleep = new Intent( this, ActivityWaterGoalSettings.class );
                startActivity( intentSleep );
            }
            break;
        }
    }

    public void advancedPredictionClick( View view )
    {
        Intent intent = new Intent( this, ActivityPredictPeriodWithLuteal.class );
        startActivity( intent );
    }

    private void updateValues()
    {
        // Shows the luteal-based prediction setting as on/off text, coloured by TTCManager
        // according to the same flag.
        boolean isLutealOn = ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal();
        ((TextView)findViewById(R.id.textview_advanced_predict_value)).setText(TTCManager.getOnOffValue(isLutealOn));
        ((TextView)findViewById(R.id.textview_advanced_predict_value)).setTextColor(TTCManager.getValueColor(isLutealOn));

        loadLifestyleValues();
    }

    private void loadLifestyleValues() {
        ((TextView) findViewById(R.id.textview_steps_goal_value)).setText(Step.getStepsCountString(steps));

        // A zero weight shows the add-goal prompt in a fixed blue (ARGB 0xFF007AFF). The else
        // branch copies the steps value's colours back, so a value entered after the prompt does
        // not stay blue.
        if (weight == 0.0F) {
            ((TextView) findViewById(R.id.textview_weight_goal_value)).setTextColor(0xFF007AFF);
            ((TextView) findViewById(R.id.textview_weight_goal_value)).setText(getString(R.string.lifestyle_settings_add_goal));
        } else {
            String weightString = TemperatureWeightUtils.getWeightStringForUI(weight, true) + " " + TemperatureWeightUtils.getWeightMeasurementLabel(this);

            ((TextView) findViewById(R.id.textview_weight_goal_value)).setTextColor(((TextView) findViewById(R.id.textview_steps_goal_value)).getTextColors());
            ((TextView) findViewById(R.id.textview_weight_goal_value)).setText(weightString);
        }

        // Height works the same way: zero shows the add-height prompt in blue. A set height is
        // converted to a feet/inches pair and always formatted that way here.
        if (height == 0)
        {
            ((TextView) findViewById(R.id.textview_height_goal_value)).setTextColor(0xFF007AFF);
            ((TextView) findViewById(R.id.textview_height_goal_value)).setText(getString(R.string.lifestyle_settings_add_height));
        }
        else
        {
            Pair<Integer, Integer> height_feet_inch = HeightUtils.convertHeightToFeetInches(height);
            ((TextView) findViewById(R.id.textview_height_goal_value)).setTextColor(((TextView) findViewById(R.id.textview_steps_goal_value)).getTextColors());
            ((TextView) findViewById(R.id.textview_height_goal_value)).setText(HeightUtils.getFeetInchHeightString(height_feet_inch.first, height_feet_inch.second));
        }

        // Sleep is converted to whole hours as an int before formatting. Calories and water are
        // formatted directly from the cached values.
        int hoursSleep = Sleep.convertSecondsToHour( sleep);
        ((TextView) findViewById(R.id.textview_sleep_goal_value)).setText(Sleep.getHourString(hoursSleep));
        ((TextView)findViewById(R.id.textview_calorie_intake_goal_value)).setText(Nutrition.getCaloriesShortcutString(calorieIntake));
        ((TextView)findViewById(R.id.textview_water_intake_goal_value)).setText(Water.getWaterIntakeString(waterIntake));
    }

}
