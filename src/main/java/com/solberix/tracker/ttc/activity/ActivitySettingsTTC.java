/*
 * Settings screen for TTC mode. Turning the switch on is guarded: pregnancy mode blocks it with a
 * dialog that turns the switch back off, and a signed-out user is asked to sign in. The switch
 * only updates the pending isTTCEnabled. onBackPressed turns it into a TTCManager enable or
 * disable call, and only when it differs from the value read at creation. onResume refreshes the
 * summary rows from saved settings, so changes made on the child screens appear on return.
 */
package com.solberix.tracker.ttc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCNotificationManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

public class ActivitySettingsTTC extends SuperActivity {
    /**
     * Pending TTC state that follows the switch; it is committed only in onBackPressed.
     */
    private boolean isTTCEnabled;
    private Switch ttcModeSwitch;
    private View loadingView;
    /**
     * TTC state captured once in onCreate, so going back calls TTCManager only when the user
     * actually changed the mode.
     */
    private boolean oldTTCStatusValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_settings);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_titlebar), (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, statusBarInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        loadingView = findViewById(R.id.include_loading_ttc_setting);
        // Returning true consumes every touch, so views under the loading overlay cannot be tapped
        // while it is visible. performClick keeps accessibility click handling working.
        loadingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });
        loadingView.setVisibility(View.GONE);

        this.oldTTCStatusValue = TTCManager.isTTCModeEnabled();
        isTTCEnabled = TTCManager.isTTCModeEnabled();
        ttcModeSwitch = (Switch) findViewById(R.id.switch_ttc_mode);
        ttcModeSwitch.setChecked(isTTCEnabled);
        ttcModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // In this branch the switch stays checked and isTTCEnabled stays unchanged
                    // until the non-cancelable dialog's OK unchecks it. That unchecking runs this
                    // listener again with isChecked false.
                    if (PregnancyModeManager.isPregnancyMode()) {
                        showShouldTurnOffPregnancy();
                    } else if (!ApplicationPeriodTrackerLite.isUserLoggedInStatus()) {
                        showShouldSignedIn();
                        // Unchecking runs the listener again through the else branch, so
                        // isTTCEnabled ends up false. A sign-in started from the dialog does not
                        // turn the switch back on.
                        ttcModeSwitch.setChecked(false);
                    } else {
                        isTTCEnabled = true;

                        // First-time enrollers using English get an explanation dialog. Its OK
                        // button enables TTC right away instead of waiting for the back press.
                        if (!TTCInfo.getInstance().hasEnabledTTC() && CommonUtils.isLanguageEnglish()) {
                            showShould7PartMessage();
                        }

                        updateUIWithStatus();
                    }
                } else {
                    isTTCEnabled = false;
                }
            }
        });

        // Only the lite build shows the notifications row and its separator, and labels the
        // predict row as advanced cycle prediction.
        if (ApplicationPeriodTrackerLite.isLite()) {
            ((TextView) findViewById(R.id.textview_ttc_predict_label)).setText(getString(R.string.advanced_cycle_prediction));
            findViewById(R.id.layout_ttc_notifications).setVisibility(View.VISIBLE);
            findViewById(R.id.include_ttc_notifications_separator).setVisibility(View.VISIBLE);

        } else {
            ((TextView) findViewById(R.id.textview_ttc_predict_label)).setText(getString(R.string.ttc_predict_period_luteal));
            findViewById(R.id.layout_ttc_notifications).setVisibility(View.GONE);
            findViewById(R.id.include_ttc_notifications_separator).setVisibility(View.GONE);
        }
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_ttc_titlebar);
        setBackgroundById(R.id.button_ttc_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        // Re-reads saved values each time the screen returns to the foreground, for example after
        // the method, predict or notifications screen closes.
        updateUIWithStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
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
        // If the user toggled on and then off again, the two flags match and neither TTCManager
        // call is made.
        if (oldTTCStatusValue != isTTCEnabled) {
            if (isTTCEnabled)
                TTCManager.enableTTC();
            else
                TTCManager.disableTTC();
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10001 matches the sign-in request in showShouldSignedIn. A successful sign-in closes
        // this screen with RESULT_OK for the caller, and TTC mode is not switched on here.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    public void homeClick(View v) {
        onBackPressed();
    }

    public void onClickLearnMoreTTC(View v) {
        startActivity(new Intent(this, ActivityTTCLearnMore.class));
    }

    public void onClickTTCMethod(View v) {
        startActivity(new Intent(this, ActivityTTCMethod.class));
    }

    public void onClickTTCNotifications(View v) {
        startActivity(new Intent(this, ActivityTTCNotifications.class));
    }

    /**
     * Sends the pending switch state, not the saved one, so the predict screen's description
     * follows what the user has just chosen.
     */
    public void onClickPredict(View v) {
        Intent i = new Intent(this, ActivityPredictPeriodWithLuteal.class);
        i.putExtra("has_enabled_ttc", isTTCEnabled);
        startActivity(i);
    }

    private void showShouldSignedIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.ttc_turn_on_not_signed_up_message));
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        // Opens ActivityLogIn with request code 10001, which onActivityResult handles; Cancel only
        // closes the dialog.
        builder.setPositiveButton(getString(R.string.sign_in_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ActivitySettingsTTC.this, ActivityLogIn.class);
                i.putExtra("loaded_from_settings", true);
                startActivityForResult(i, 10001);
            }
        });
        AlertDialog alertDone = builder.create();
        alertDone.show();
    }

    private void showShouldTurnOffPregnancy() {
        // An empty title gives a message-only dialog. Because it cannot be cancelled, OK is the
        // only way out, and OK unchecks the switch.
        AlertDialog alert = getDialogNeutral("", getString(R.string.pregnancy_ttc_mode_conflict_alert), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ttcModeSwitch.setChecked(false);
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    private void showShould7PartMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.ttc_first_time_text));
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Requests enrollment first, then enables TTC, then refreshes the rows so the
                // method summary shows the new state.
                TTCManager.requestTTCFirstTimeEnrollment();
                TTCManager.enableTTC();
                updateUIWithStatus();
            }
        });
        AlertDialog alertDone = builder.create();
        alertDone.show();
    }

    /**
     * Fills the summary rows from TTCManager and saved preferences, not from the pending
     * isTTCEnabled. On each call, setChecked runs before a new listener replaces the old one, so
     * restoring the saved tips state is not written back by the listener attached in this same
     * call.
     */
    private void updateUIWithStatus() {
        String ttcMethods = TTCManager.getEnabledTTCMethodInitial();
        printLogs("updateUIWithStatus->ttcMethods=" + ttcMethods);
        ((TextView) findViewById(R.id.textview_ttc_method_value)).setText(ttcMethods);
        ((TextView) findViewById(R.id.textview_ttc_predict_value)).setText(TTCManager.getOnOffValue(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()));
        ((TextView) findViewById(R.id.textview_ttc_predict_value)).setTextColor(TTCManager.getValueColor(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal()));

        boolean hasEnabledNotification = TTCNotificationManager.hasEnabledNotification();
        ((TextView) findViewById(R.id.textview_ttc_notifications_value)).setText(TTCManager.getOnOffValue(hasEnabledNotification));
        ((TextView) findViewById(R.id.textview_ttc_notifications_value)).setTextColor(TTCManager.getValueColor(hasEnabledNotification));

        final Switch switchButton = (Switch) findViewById(R.id.switch_homepage_tips);
        switchButton.setChecked(ApplicationPeriodTrackerLite.getTTCBubbleState());
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The homepage tips toggle is saved at once, unlike the TTC mode switch.
                TTCManager.setTTCBubbleState(isChecked);
            }
        });
    }

    private void printLogs(String details) {
        DisplayLogger.instance().debugLog(true, "**** ActivitySettingsTTC", details);
    }
}
