/*
 * Shows two switches that turn the app-wide hide-intimacy and hide-ovulation-and-fertility
 * settings on and off, writing each change straight to ApplicationPeriodTrackerLite. The switches
 * start from the saved values, and the skin is reapplied on every resume.
 */
package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityAbstinenceMode extends SuperActivity {

    private Switch btnHideIntimacy, btnHideOvul;

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abstinence_mode);

        View titleBar = findViewById(R.id.layout_abstinence_mode_titlebar);
        // Pads only the title bar's top, by the status bar height. Returning CONSUMED stops the
        // insets from reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(titleBar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);  // Apply padding at the top for status bar
            return WindowInsetsCompat.CONSUMED;
        });

        // The saved values are loaded into the switches before any listener is attached, so
        // loading them writes nothing back.
        btnHideIntimacy = findViewById(R.id.toggle_hide_intimacy);
        btnHideOvul = findViewById(R.id.toggle_hide_ovul_fert);

        // Get saved preferences for Abstinence Mode
        btnHideIntimacy.setChecked(ApplicationPeriodTrackerLite.isHideIntimacy());
        btnHideOvul.setChecked(ApplicationPeriodTrackerLite.isHideOvulAndFertility());

        // Set listeners for switches
        btnHideIntimacy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once, so there is no separate save step, and leaving the
                // screen keeps the change.
                ApplicationPeriodTrackerLite.setHideIntimacy(isChecked);
            }
        });

        btnHideOvul.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ApplicationPeriodTrackerLite.setHideOvulAndFertility(isChecked);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Applies the current skin to the page background and title bar.
     */
    @Override
    protected void applySkin() {
        // skinName is refreshed first, then the page color and the title bar and back button
        // backgrounds are redrawn for that skin.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_abstinence_mode_titlebar);
        setBackgroundById(R.id.button_abstinence_mode_back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplying the skin on every resume picks up a skin that was changed on another screen.
        applySkin();
    }
}
