/*
 * Checks that switching on the luteal-based prediction moves the home screen's next-period
 * estimate from cycle length to ovulation plus the luteal length. It also checks that a period
 * logged after a known ovulation offers to store the measured luteal length. The test writes rows
 * straight into the app's database, then drives settings, home and the period log through the
 * shared Phone helper. Each phone.top call names the screen that the following taps belong to.
 */
package com.solberix.tracker;

import static com.solberix.tracker.PeriodJobsBase.daysFromToday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.solberix.tracker.activity.ActivityGeneral;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityPeriodLog;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.ttc.activity.ActivityPredictPeriodWithLuteal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AdvancedPredictionTest {
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void switchedOnTheNextPeriodFollowsOvulationPlusLutealAndTheLogPromptsForANewLutealLength() {
        AccountSteps.startToHome(phone);
        // A period 26 days ago and an ovulation logged 10 days ago.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, daysFromToday(-26)));
        // This row differs from the period start above only in its second argument, 4, which makes
        // it the ovulation entry the comment above describes.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 4, 0, daysFromToday(-10)));

        phone.tap(R.id.textview_home_settings);
        phone.tapText(app.getString(R.string.ui_general));
        phone.tapText(app.getString(R.string.advanced_cycle_prediction));
        phone.top(ActivityPredictPeriodWithLuteal.class);
        // The switch only takes effect through the home button below; the General screen must then
        // read "on".
        phone.tap(R.id.switch_ttc_predict);
        phone.tap(R.id.button_ttc_predict_home);
        phone.top(ActivityGeneral.class);
        assertEquals(app.getString(R.string.on_text), phone.text(R.id.textview_advanced_predict_value));
        // Two backs return from General through Settings to the home screen.
        phone.tap(R.id.button_appearance_back);
        phone.tapText(app.getString(R.string.button_back));

        // Ovulation plus the 14-day luteal phase: in 4 days (the 28-day cycle would say 2).
        phone.top(ActivityHome.class);
        assertTrue(phone.texts(), phone.texts().contains("Next period: 4 days left\n"));

        // A period logged today after that ovulation shows a 10-day luteal phase: the log asks to use it.
        phone.tap(R.id.textview_home_period_summary);
        phone.tap(R.id.button_view_all);
        phone.top(ActivityPeriodLog.class);
        phone.tapText(app.getString(R.string.ui_add));
        AlertDialog picker = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        int today = daysFromToday(0);
        ((DatePicker) picker.findViewById(R.id.id_dialog_date_picker)).updateDate(today / 10000, today / 100 % 100 - 1, today % 100);
        phone.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Ovulation 10 days ago to a period today gives 10 days, and the message is formatted with
        // that 10 in both places.
        assertEquals(app.getString(R.string.ttc_luteal_change_text, 10, 10), shadowOf(prompt).getMessage().toString());
        phone.tap(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        // Confirming the prompt replaces the stored luteal setting, which getOvulation now returns
        // as 10.
        assertEquals(10, ApplicationPeriodTrackerLite.getOvulation());
    }
}
