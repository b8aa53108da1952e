/*
 * Screen with one switch for the TTCPredictPeriodLuteal setting. The switch starts from
 * ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal(), and each toggle changes only
 * isPredictionEnabled. The value is saved only in onBackPressed, which homeClick also calls. The
 * description text depends on language, the lite flag and TTC state, and the skin is applied again
 * on every resume.
 */
package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityPredictPeriodWithLuteal extends SuperActivity {
    /**
     * Holds the switch value that has not been saved yet; onBackPressed writes it to
     * ApplicationPeriodTrackerLite.
     */
    private boolean isPredictionEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predictperiodwithluteal);

        // Pads the title bar's top by the system-bar inset so it sits below the status bar.
        // Returning CONSUMED stops child views from also receiving the insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_predict_titlebar), (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, statusBarInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Pads the bottom bar by the system-bar bottom inset so its content stays above the
        // navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_predict_title_bar), (v, insets) -> {
            Insets navBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, navBarInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Non-English users always see the generic description; only English text varies by lite
        // flag and TTC state.
        if (!CommonUtils.isLanguageEnglish())
		{
			((TextView)findViewById(R.id.textview_ttc_predict_description)).setText(getString(R.string.ttc_predict_period_desc));
		}
		else {
			boolean hasEnabledTTC = false;
			// An extras bundle from the caller wins over TTCManager; ActivitySettingsTTC passes
			// its not-yet-saved switch state this way. A bundle without the key yields false.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				hasEnabledTTC = bundle.getBoolean("has_enabled_ttc");
			} else {
				hasEnabledTTC = TTCManager.isTTCModeEnabled();
			}
			// Only the lite build shows the non-TTC description; the full build always uses the
			// TTC wording.
			if (ApplicationPeriodTrackerLite.isLite()) {
				if (hasEnabledTTC) {
					((TextView)findViewById(R.id.textview_ttc_predict_description)).setText(this.getString(R.string.ttc_predict_period_desc_eng));
				}
				else {
					((TextView)findViewById(R.id.textview_ttc_predict_description)).setText(this.getString(R.string.non_ttc_predict_period_desc_eng));
				}
			}
			else {
				((TextView)findViewById(R.id.textview_ttc_predict_description)).setText(this.getString(R.string.ttc_predict_period_desc_eng));
			}
		}

        isPredictionEnabled = ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal();
        Switch predictSwitch = (Switch) findViewById(R.id.switch_ttc_predict);
        predictSwitch.setChecked(isPredictionEnabled);
        // The listener only records the choice; nothing is saved until the user goes back.
        predictSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isPredictionEnabled = isChecked;
            }
        });
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_ttc_predict_titlebar);
        setBackgroundById(R.id.button_ttc_predict_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This is the one place the switch value is saved, so ending the activity without
        // onBackPressed loses the toggle.
        ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(isPredictionEnabled, false);
    }

    /**
     * Lets the layout's home button share the save-on-back path.
     */
    public void homeClick(View v) {
        onBackPressed();
    }
}
