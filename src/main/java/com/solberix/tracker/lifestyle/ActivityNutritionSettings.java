/*
 * Shows a list of calorie entries passed in by the caller, lets the user add, edit or remove them
 * and change the daily calorie goal, and hands the edited list back. The list arrives as the
 * "nutrition_list" extra in onCreate and is held in nutritionSavedList, from which
 * refreshNutritionLayout builds one row per entry. Each tap opens ActivityCommonNumberInput, and
 * onActivityResult applies the returned value and clears hasRefreshed so the following onResume
 * redraws the rows and total. The edited list is returned only when backClick calls saveList,
 * which sets this activity's own intent as the result.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityCommonNumberInput;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Locale;

public class ActivityNutritionSettings extends SuperActivity {

    private LinearLayout nutritionRowLayout;
    /**
     * False means the rows are stale; onResume rebuilds them only then, so a resume with nothing
     * changed keeps the existing views.
     */
    private boolean hasRefreshed;
    private ArrayList<Nutrition> nutritionSavedList;
    /**
     * Position in nutritionSavedList of the entry being edited, or -1 when the number input was
     * opened to add a new entry.
     */
    private int indexForModification;
    private float calorieIntakeGoal;
    /**
     * Value view of the "other sources" row; it stays null until the first rebuild, which
     * setOtherSourcesValue checks for.
     */
    private TextView otherSourcesTextView;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nutrition_settings);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_nutrition_settings_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        nutritionRowLayout = findViewById(R.id.layout_nutrition_settings_section);
        nutritionSavedList = new ArrayList<>();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            // Entries are added to the list created above, so when there are no extras the screen
            // starts with no entries.
            nutritionSavedList.addAll((ArrayList<Nutrition>) bundle.getSerializable("nutrition_list"));
        }
        indexForModification = -1;
        hasRefreshed = false;

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        applySkin();

        // Re-read on each resume so a goal stored in onActivityResult under request 2000 shows up
        // on returning from the number input.
        calorieIntakeGoal = DbInfo.getCalorieIntakeGoal();
        String goalTextAndValue = String.format(Locale.getDefault(), "%s: %s >",
                getString(R.string.goal_text),
                Nutrition.getCaloriesShortcutString(calorieIntakeGoal));
        ((TextView)findViewById(R.id.textview_calories_intake_goal)).setText(goalTextAndValue);

        // Rebuilds only when hasRefreshed is false, that is on first show or after an entry was
        // changed.
        refreshNutritionLayout();

        // Must run after the rebuild, because otherSourcesTextView is only assigned inside it.
        setOtherSourcesValue();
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
        setBackgroundById(R.id.layout_nutrition_settings_titlebar);
        setBackgroundById(R.id.button_nutrition_settings_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 is used both by the calorie entry input and by the other-sources
        // screen; the value is read as an int "input_value".
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {

                int calories = data.getExtras().getInt("input_value");
                // Editing an existing entry: zero deletes it, any other value replaces its
                // calories.
                if (indexForModification != -1){

                    if (calories == 0){
                        nutritionSavedList.remove(indexForModification);
                    }
                    else {
                        Nutrition nutrition = nutritionSavedList.get(indexForModification);
                        nutrition.setCalories(calories);
                    }

                    // Reset so a later result is not applied to the same row again.
                    indexForModification = -1;

                }
                else if (calories > 0){
                    // Adding: only a positive value creates an entry, inserted at position 0 so
                    // the newest appears first; zero or a negative value adds nothing.
                    Nutrition newNutrition = new Nutrition();
                    nutritionSavedList.add(0, newNutrition);
                    newNutrition.setCalories(calories);
                }

                // Forces a rebuild in onResume, which Android calls after onActivityResult, so the
                // rows and the consumed total reflect the change.
                hasRefreshed = false;

            }
        }
        else if (requestCode == 2000) {
            if (resultCode == RESULT_OK) {
                // Read as a float because onClickGoalSettings requested decimal input; it is
                // stored at once and shown by onResume.
                float goal = data.getExtras().getFloat("input_value");
                DbInfo.setCalorieIntakeGoal(goal);
            }
        }
    }

    public void backClick(View view){
        // The result must be set before leaving, otherwise the caller receives no edited list.
        saveList();
        super.onBackPressed();
    }

    public void saveList(){
        // Reuses the incoming intent as the result intent, replacing its "nutrition_list" extra
        // with the edited list.
        getIntent().putExtra("nutrition_list", nutritionSavedList);
        setResult(RESULT_OK, getIntent());
    }


    public void onClickGoalSettings(View view){
        Intent intent = new Intent(this, ActivityCommonNumberInput.class);

        intent.putExtra("title", "");
        intent.putExtra("input_label", getString(R.string.lifestyle_calorie_intake_goal));
        intent.putExtra("input_value", calorieIntakeGoal);
        intent.putExtra("input_value_number_decimal", true);
        intent.putExtra("input_hide_done_button", true);


        // Handled under request 2000 in onActivityResult.
        startActivityForResult(intent, 2000);
    }


    private void refreshNutritionLayout(){
        if (!hasRefreshed){

            ((TextView)findViewById(R.id.textview_calories_consumed_value)).setText(getTotalCaloriesConsumed());

            // Every row, including the add and other-sources rows, is recreated from scratch on
            // each rebuild.
            nutritionRowLayout.removeAllViews();

            // The inner loop walks the whole list once while advancing i, so each entry is added
            // once, tagged with its list position (three entries get tags 0, 1, 2); i then exceeds
            // the size and the outer loop ends, and an empty list adds no entry rows.
            for (int i = 0; i < nutritionSavedList.size(); i++){
                for (Nutrition nutrition : nutritionSavedList){
                    addToNutritionRow(nutrition, i);
                    View lineLayout = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
                    nutritionRowLayout.addView(lineLayout);
                    i++;
                }
            }

            //To add a row for adding calories
            View nutritionItemAdd = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "add");
            nutritionItemAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Index -1 tells onActivityResult to treat the returned value as a new entry.
                    openNutritionDetails(null, -1);
                }
            });
            ((TextView)nutritionItemAdd.findViewById(R.id.textview_generic_name)).setText(getString(R.string.nutrition_input_calories));
            ((TextView)nutritionItemAdd.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
            (nutritionItemAdd.findViewById(R.id.textview_generic_value)).setVisibility(View.GONE);
            nutritionRowLayout.addView(nutritionItemAdd);

            nutritionRowLayout.addView(ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator"));

            //To add a row for sources other than App
            View otherSources = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");
            otherSources.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityNutritionSettings.this, ActivityLifestyleOtherSources.class);
                    intent.putExtra("information_type", "nutrition");
                    startActivityForResult(intent, 100);
                }
            });
            ((TextView)otherSources.findViewById(R.id.textview_generic_name)).setText(getString(R.string.lifestyle_other));
            ((TextView)otherSources.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);

            // Kept in a field so setOtherSourcesValue can fill it after this rebuild and on later
            // resumes that skip the rebuild.
            otherSourcesTextView = otherSources.findViewById(R.id.textview_generic_value);
            otherSourcesTextView.setTypeface(null, Typeface.NORMAL);
            otherSourcesTextView.setVisibility(View.VISIBLE);
            nutritionRowLayout.addView(otherSources);

            hasRefreshed = true;
        }
    }

    private void addToNutritionRow(Nutrition nutrition, int index){
        // The tag holds the entry's list position; the click handler reads it back to find the
        // entry, so tags must match the current list order, which each rebuild restores.
        View nutritionItemLayout = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, index);
        nutritionItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = Integer.valueOf(v.getTag().toString());
                Nutrition nutritionRef = nutritionSavedList.get(index);
                openNutritionDetails(nutritionRef, index);
            }
        });
        ((TextView)nutritionItemLayout.findViewById(R.id.textview_generic_name)).setText(nutrition.getCaloriesString());
        ((TextView)nutritionItemLayout.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
        ((TextView)nutritionItemLayout.findViewById(R.id.textview_generic_value)).setText(getNutritionSource(nutrition.getType()));
        ((TextView)nutritionItemLayout.findViewById(R.id.textview_generic_value)).setTypeface(null, Typeface.NORMAL);
        (nutritionItemLayout.findViewById(R.id.textview_generic_value)).setVisibility(View.VISIBLE);
        // Only entries of type 1 can be edited
        if (nutrition.getType() != 1){
            // A disabled row ignores clicks, so entries of any type other than 1 cannot be opened
            // for editing.
            nutritionItemLayout.setEnabled(false);
        }
        else{
            nutritionItemLayout.setEnabled(true);
        }
        nutritionRowLayout.addView(nutritionItemLayout);
    }



    private void openNutritionDetails(Nutrition nutrition, int index){
        // Stored before launching so onActivityResult knows which entry the returned value belongs
        // to.
        indexForModification = index;

        Intent intent = new Intent(this, ActivityCommonNumberInput.class);

        intent.putExtra("title", "");
        intent.putExtra("input_label", getString(R.string.nutrition_calories_text));
        int calories = 0;
        if(nutrition != null){
            // Rounded because the input is opened in whole-number mode, e.g. 249.6 is shown as
            // 250.
            calories = Math.round(nutrition.getCalories());
        }
        intent.putExtra("input_value", calories);
        intent.putExtra("input_value_number_decimal", false);
        startActivityForResult(intent, 100);
    }

    /**
     * Each entry is rounded before summing, e.g. 120.4 and 80.6 give 120 + 81 = 201;
     * Locale.ENGLISH keeps the digits Western whatever the device locale.
     */
    private String getTotalCaloriesConsumed(){
        int caloriesTotal = 0;
        for (Nutrition nutrition : nutritionSavedList){
            caloriesTotal += Math.round(nutrition.getCalories());
        }

        return String.format(Locale.ENGLISH, "%d", caloriesTotal);
    }

    /**
     * Type 2 maps to the health app label and type 3 to the Fitbit label; any other type,
     * including the editable type 1, shows no source.
     */
    private String getNutritionSource(int sourceType){
        String sourceString = "";
        if (sourceType == 2){
            sourceString = getString(R.string.health_app_text);
        }
        else if (sourceType == 3){
            sourceString = getString(R.string.fitbit_text);
        }
        return sourceString;
    }

    private void setOtherSourcesValue(){
        if (otherSourcesTextView != null){
            otherSourcesTextView.setText(getOtherSourcesEnabled());
        }
    }

    /**
     * Shows the Fitbit label only when FitbitProfile reports nutrition as enabled, otherwise an
     * empty value.
     */
    private String getOtherSourcesEnabled(){
        if (FitbitProfile.getInstance().isTypeEnabled("nutrition")){
            return getString(R.string.fitbit_text);
        }
        else{
            return "";
        }
    }

}
