/*
 * Lets the user record water intake by tapping glass icons, one per 8 units of the daily goal in
 * rows of three, and hands the amount back to the launching screen. onCreate takes the incoming
 * amount from the "water_list" extra and the goal and unit from DbInfo, then draws the goal label,
 * the grid and the consumed text. Taps change only the selection and that text; backClick parses
 * the text into a single Water and sets it as the result. lastIndexSelected must match the
 * selected glasses in selectedImageViews for the tap handlers to work.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;

public class ActivityWaterIntakeSettings extends SuperActivity {
    /**
     * Goal and unit as read when the screen opened or was last rebuilt; onActivityResult compares
     * against them to decide whether the grid must be redrawn.
     */
    private int              originalWaterGoal;
    private int              originalWaterUnit;
    private LinearLayout     waterLayout;
    /**
     * Only its first element is ever read; saveWaterInputted replaces the contents with one Water.
     */
    private ArrayList<Water> waterSavedList = new ArrayList<>();
    /**
     * Index of the highest selected glass, or -1 when none is selected; the selected glasses
     * always form the run 0..lastIndexSelected.
     */
    private int              lastIndexSelected;
    private final int WATER_GOAL_SETTINGS = 10;
    /**
     * Glass views in creation order, so a view's position in this list equals the index stored in
     * its tag.
     */
    private ArrayList<ImageView> selectedImageViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_water_intake_settings);

        // Pads the title bar by the system bars' top inset so it sits below the status bar;
        // returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.layout_water_settings_titlebar),
                (v, insets) -> {
                    androidx.core.graphics.Insets barsInsets =
                            insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(0, barsInsets.top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });

        // Reset before the grid is built because updateGlassLayout only sets it when an amount was
        // passed in.
        lastIndexSelected = -1;
        waterLayout = findViewById(R.id.layout_water_settings_section);
        waterSavedList = new ArrayList<>();
        selectedImageViews = new ArrayList<>();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ArrayList<Water> tempWaterList = (ArrayList<Water>) bundle.getSerializable("water_list");
            waterSavedList.addAll(tempWaterList);
        }

        originalWaterGoal = DbInfo.getWaterIntakeGoal();
        originalWaterUnit = DbInfo.getWaterIntakeUnit();

        updateGoalInformation();
        updateGlassLayout();

        if (waterSavedList.size() > 0)
            updateWaterAmount(waterSavedList.get(0).getAmountIntake());
        else
            updateWaterAmount(0);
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
        setBackgroundById(R.id.layout_water_settings_titlebar);
        setBackgroundById(R.id.button_water_settings_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == WATER_GOAL_SETTINGS && resultCode == RESULT_OK) {
            int newWaterGoal = DbInfo.getWaterIntakeGoal();
            int newUnitGoal = DbInfo.getWaterIntakeUnit();

            // The grid and text are rebuilt from waterSavedList, so glass taps made before opening
            // the goal screen are replaced by the amount received at launch.
            if (newWaterGoal != originalWaterGoal || newUnitGoal != originalWaterUnit) {
                originalWaterGoal = newWaterGoal;
                originalWaterUnit = newUnitGoal;
                // Cleared so that, with no saved amount, the old index cannot point past the new
                // glass count.
                lastIndexSelected = -1;

                updateGoalInformation();
                updateGlassLayout();

                if (waterSavedList.size() > 0)
                    updateWaterAmount(waterSavedList.get(0).getAmountIntake());
                else
                    updateWaterAmount(0);
            }
        }
    }

    /**
     * The result must be set before onBackPressed finishes the activity, or the caller would not
     * receive the new amount.
     */
    public void backClick(View view) {
        saveWaterInputted();
        onBackPressed();
    }

    public void onClickGoalSettings(View view) {
        Intent intent = new Intent(this, ActivityWaterGoalSettings.class);
        startActivityForResult(intent, WATER_GOAL_SETTINGS);
    }

    /**
     * Reverses updateWaterAmount by reading the characters before the first space of the displayed
     * text as the integer amount; empty text means 0.
     */
    private void saveWaterInputted() {
        String valueStr = ((TextView) findViewById(R.id.textview_water_consumed_value)).getText().toString();
        int value = 0;
        if (valueStr.length() > 0)
            value = Integer.valueOf(valueStr.substring(0, valueStr.indexOf(" ")));

        // unit 1 is fluid ounces
        if (DbInfo.getWaterIntakeUnit() == 1)
            value = Water.getWaterInFlOz(value);

        Water water = new Water();
        water.setAmountIntake(value);

        waterSavedList.clear();
        waterSavedList.add(water);

        // The launching intent is reused as the result, so its other extras go back to the caller
        // too.
        getIntent().putExtra("water_list", waterSavedList);
        setResult(RESULT_OK, getIntent());
    }

    /**
     * Values of zero or below show the dedicated zero text instead of a formatted amount.
     */
    private void updateWaterAmount(int value) {
        if (value > 0)
            ((TextView) findViewById(R.id.textview_water_consumed_value)).setText(Water.getWaterIntakeString(value));
        else
            ((TextView) findViewById(R.id.textview_water_consumed_value)).setText(Water.getZeroWaterString());
    }

    private void updateGoalInformation() {
        String goalString = getString(R.string.goal_text) + ": " + Water.getWaterIntakeString(DbInfo.getWaterIntakeGoal()) + " >";
        ((TextView) findViewById(R.id.textview_water_intake_goal)).setText(goalString);
    }

    private void updateGlassLayout() {
        waterLayout.removeAllViews();
        selectedImageViews.clear();

        // each glass stands for 8 units of water
        int waterGoal = DbInfo.getWaterIntakeGoal();
        // Integer division drops any remainder: a goal of 70 gives 8 glasses, and a goal below 8
        // gives none.
        int numberOfRows = waterGoal / 8;
        int waterConsumed = 0;

        if (waterSavedList.size() > 0) {
            waterConsumed = waterSavedList.get(0).getAmountIntake();
            // Converts the saved amount to whole glasses. For example, 20 becomes 2, so
            // lastIndexSelected is min(2, glasses) - 1 = 1, while an amount of 0 gives -1.
            waterConsumed /= 8;
            lastIndexSelected = (Math.min(waterConsumed, numberOfRows) - 1);
        }

        LinearLayout.LayoutParams params;
        LinearLayout llLayout = null;
        for (int i = 0; i < numberOfRows; i++) {
            // Starts a new row at glasses 0, 3, 6 and so on; because i starts at 0, llLayout is
            // set before the first addView.
            if (i % 3 == 0) {
                llLayout = new LinearLayout(this);
                llLayout.setOrientation(LinearLayout.HORIZONTAL);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(100, 50, 100, 50);
                llLayout.setLayoutParams(params);

                waterLayout.addView(llLayout);
            }

            int itemsInRows = 3;
            // The 200 matches the row's two 100-pixel side margins and the 60 matches the glass's
            // two 30-pixel margins; on a 1080-pixel-wide screen each glass is 880 / 3 - 60 = 233
            // pixels wide.
            int buttonSize = (CommonUtils.getDeviceWidth() - 200) / itemsInRows;
            buttonSize-= 60;

            ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.water));
            imageView.setBackgroundResource(R.drawable.bg_round_white);
            imageView.setTag(Integer.toString(i));
            llLayout.addView(imageView);

            selectedImageViews.add(imageView);

            params = new LinearLayout.LayoutParams(buttonSize, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(30, 30, 30, 30);
            imageView.setLayoutParams(params);

            // Selects the first waterConsumed glasses; if the amount covers more glasses than
            // exist, all of them are selected.
            if (waterConsumed > 0) {
                imageView.setSelected(true);
                waterConsumed--;
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClickingOfWater(v);
                }
            });
        }
    }

    /**
     * Tapping a selected glass i clears it and every glass above it, giving i * 8 units; tapping
     * an unselected one fills glasses 0..i, giving (i + 1) * 8. With glasses 0 to 2 selected,
     * tapping 1 leaves 8 units, and tapping 4 adds glasses 3 and 4 for 40.
     */
    private void performClickingOfWater(View v) {
        int numberClicked = Integer.valueOf(v.getTag().toString());
        int numberOfwater = 0;
        if (v.isSelected()) {
            numberOfwater = (1 * numberClicked * 8);
            deselectButtons(numberClicked);
        }
        else {
            numberOfwater = ((numberClicked + 1) * 1 * 8);
            selectButtons(numberClicked);
        }

        updateWaterAmount(numberOfwater);
    }

    private void deselectButtons(int startingPosition) {
        for (int i = lastIndexSelected;i >= startingPosition; i--) {
            selectedImageViews.get(i).setSelected(false);
        }

        lastIndexSelected = startingPosition - 1;
    }

    private void selectButtons(int endingPosition) {
        // Fills only the gap between the current selection and the tapped glass, which keeps the
        // run contiguous.
        for (int i = endingPosition;i > lastIndexSelected; i--) {
            selectedImageViews.get(i).setSelected(true);
        }

        lastIndexSelected = endingPosition;
    }
}
