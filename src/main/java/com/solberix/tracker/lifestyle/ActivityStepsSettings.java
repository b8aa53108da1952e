/*
 * Shows the step entries passed in through the "step_list" extra, with step and distance totals,
 * the steps goal and an other-sources row. The entries are only displayed here, and clicking an
 * entry row does nothing. The layout is rebuilt on every onResume, so the goal title and the
 * source status reflect changes made in child screens. The goal is edited through
 * ActivityCommonNumberInput with request code 1000, and onActivityResult writes the returned value
 * to DbInfo before the next onResume shows it.
 */
package com.solberix.tracker.lifestyle;

import android.annotation.SuppressLint;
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
import com.solberix.tracker.container.Step;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;

public class ActivityStepsSettings extends SuperActivity {

    /**
     * Cached in onResume and passed as the starting value to the number input.
     */
    private int stepsGoal;
    private LinearLayout stepsLayout;
    /**
     * Filled once in onCreate and not changed afterwards.
     */
    private ArrayList<Step> stepArrayList;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_steps_settings);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_step_settings_titlebar), (v, windowInsets) -> {
            Insets systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        stepArrayList = new ArrayList<>();
        stepsLayout = (LinearLayout) this.findViewById(R.id.layout_steps_section);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Unchecked cast of the serialized list; its elements are copied into stepArrayList.
            ArrayList<Step> stepList = (ArrayList<Step>) bundle.getSerializable("step_list");
            stepArrayList.addAll(stepList);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // Read again on each resume, so a goal saved in onActivityResult appears here.
        stepsGoal = DbInfo.getStepsGoal();
        // With a goal of 10000 the title is the goal label, ": 10000 ", the steps label and a
        // trailing " >".
        String title = getString(R.string.goal_text) + ": " + stepsGoal + " " + getString(R.string.steps_text) + " >";
        ((TextView) findViewById(R.id.textview_step_goal)).setText(title);

        // Called on every resume; removeAllViews inside the rebuild keeps rows from being
        // duplicated.
        refreshStepLayout ();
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
        setBackgroundById(R.id.layout_step_settings_titlebar);
        setBackgroundById(R.id.button_step_settings_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the goal input result (1000) is handled; results for the other-sources request
        // (100) are ignored.
        if ((requestCode == 1000) && (resultCode == RESULT_OK) ) {
            // Only saves the value; the title is refreshed in onResume, which runs after
            // onActivityResult.
            DbInfo.setStepsGoal(data.getExtras().getInt("input_value"));
        }
    }

    public void backClick(View v) {
        super.onBackPressed();
    }

    @SuppressLint("StringFormatInvalid")
    public void onClickGoalSettings(View view) {
        Intent intent = new Intent(ActivityStepsSettings.this, ActivityCommonNumberInput.class);
        intent.putExtra("title", "");
        intent.putExtra("input_label", getString(R.string.lifestyle_steps_goal));
        intent.putExtra("input_value", stepsGoal);
        // Requests whole-number input starting at the current goal, with the done button hidden.
        intent.putExtra("input_value_number_decimal", false);
        intent.putExtra("input_hide_done_button", true);
        startActivityForResult(intent, 1000);
    }

    //
    // Private methods
    //
    private void refreshStepLayout () {
        View view;
        TextView nameTextview, statusTextView;

        int totalStepCount = getTotalStep();
        float totalDistance = getTotalDistance();
        // Both totals are gated on the step count, so with zero steps neither view is set, even
        // when the distance is not zero.
        if (totalStepCount > 0) {
            TextView stepTotalTextview = this.findViewById(R.id.textview_steps_total_value);
            stepTotalTextview.setText("" + totalStepCount);

            TextView distanceTotalTextview = this.findViewById(R.id.textview_distance_total_value);
            distanceTotalTextview.setText(Step.getDistanceCountString(totalDistance));
        }

        // Each entry row is followed by a separator; the other-sources row goes last without one.
        stepsLayout.removeAllViews();
        for (int i = 0; i < stepArrayList.size(); i++) {
            Step step = stepArrayList.get(i);
            addToStepRow (step, i);
            view = ViewGenerator.generateRowViewWithTag(this, R.layout.separator_line_lightgray, "separator");
            stepsLayout.addView(view);
        }

        // Add other sources row
        view = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, "other_sources");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityStepsSettings.this, ActivityLifestyleOtherSources.class);
                intent.putExtra("information_type", "step");
                startActivityForResult(intent, 100);
            }
        });
        nameTextview = view.findViewById(R.id.textview_generic_name);
        nameTextview.setText(getString(R.string.lifestyle_other));
        nameTextview.setTypeface(null, Typeface.NORMAL);
        statusTextView = view.findViewById(R.id.textview_generic_value);
        // Set at build time, which stays current because the layout is rebuilt on every resume.
        statusTextView.setText(getOtherSourcesEnabled());
        statusTextView.setTypeface(null, Typeface.NORMAL);
        statusTextView.setVisibility(View.VISIBLE);
        stepsLayout.addView(view);
    }

    private void addToStepRow (Step step, int index) {
        String text;

        // Tagged with the list index; the click listener is empty.
        View view = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, index);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        text = getStepsInfoString(step);
        ((TextView) view.findViewById(R.id.textview_generic_name)).setText(text);
        ((TextView) view.findViewById(R.id.textview_generic_value)).setText(getStepSource(step.getType()));
        ((TextView) view.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
        ((TextView) view.findViewById(R.id.textview_generic_value)).setTypeface(null, Typeface.NORMAL);
        TextView statusTextView = view.findViewById(R.id.textview_generic_value);
        statusTextView.setVisibility(View.VISIBLE);
        // Only manually entered step rows are enabled
        if (step.getType() == 1) {
            view.setEnabled(true);
        }
        else {
            view.setEnabled(false);
        }
        stepsLayout.addView(view);
    }

    /**
     * Sums the step counts of all entries into an int.
     */
    private int getTotalStep () {

        int totalCount = 0;
        for (Step step : stepArrayList) {
            totalCount += step.getCount();
        }

        return totalCount;
    }

    /**
     * Sums distances as a float; the result is formatted by Step.getDistanceCountString.
     */
    private float getTotalDistance () {

        float totalDistance = 0;
        for (Step step : stepArrayList) {
            totalDistance += step.getDistance();
        }

        return totalDistance;
    }

    private String getStepsInfoString (Step step) {
        StringBuilder builder = new StringBuilder();

        // Steps with distance, only when there is a step count
        String countString = Step.getStepsCountString(step.getCount());
        // An empty count string yields an empty label, leaving out the distance as well.
        if (countString.length() > 0) {
            builder.append(countString);
            builder.append(" (");
            String distanceString = Step.getDistanceCountString(step.getDistance());
            builder.append(distanceString);
            builder.append(")");
        }

        return builder.toString();
    }

    /**
     * Type 3 maps to Fitbit and type 2 to the health-app label; any other type, including 1, gets
     * an empty string.
     */
    private String getStepSource (int type) {

        String value = "";
        if (type == 3) {
            value = getString(R.string.fitbit_text);
        }
        else if (type == 2) {
            value = getString(R.string.health_app_text);
        }

        return value;
    }

    private String getOtherSourcesEnabled () {
        String enabledSettings = "";
        // Only Fitbit is checked; the value is an empty string when it is not enabled for steps.
        if (FitbitProfile.getInstance().isTypeEnabled("step")) {
            enabledSettings = getString(R.string.fitbit_text);
        }

        return enabledSettings;
    }
}
