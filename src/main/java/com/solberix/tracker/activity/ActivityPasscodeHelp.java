/*
 * Shows the passcode help page and reapplies the current skin colours each time it resumes.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityPasscodeHelp extends SuperActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode_help);
    }

    /**
     * Wired to the layout's back button. It leaves the screen the same way as the system back
     * action.
     */
    public void backClick(View view) {
        onBackPressed();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_passcode_help_titlebar);
        setBackgroundById(R.id.button_passcode_hepl_back);
    }

    /**
     * Skinning here rather than in onCreate keeps colours current after a skin change elsewhere.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }
}
