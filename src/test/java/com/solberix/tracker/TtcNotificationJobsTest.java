package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.NumberPicker;

import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.activity.ActivityTTCMethodAlertDetails;
import com.solberix.tracker.ttc.activity.ActivityTTCNonMethodAlertDetails;
import com.solberix.tracker.ttc.activity.ActivityTTCNotifications;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** TTC smart notifications, scheduled from the predicted ovulation, for patrons. */
@RunWith(RobolectricTestRunner.class)
public class TtcNotificationJobsTest extends PregnancyTtcJobsBase {
    @Test
    public void patronsGetMethodAndPregnancyTestAlarmsFromThePredictedOvulation() throws Exception {
        logInAtStart("alerts@example.com", false);
        int start = daysFromToday(-12);
        logPeriodStart(start);
        turnOnTTC();
        // A positive ovulation test today: the script puts this cycle's ovulation tomorrow.
        logPositiveOvulationTestToday();
        TTCWebView ttc = TTCWebView.getInstance(RuntimeEnvironment.getApplication());
        answer(ttc, runInNode(ttcFolder(), "ttc.html", shadowOf(ttc).getLastLoadedUrl()));
        int ovulation = daysFromToday(1);

        // Not a patron: the alerts are locked and lead to the join page, where she buys.
        openTTCSettings();
        phone.tapText(str(R.string.ui_notifications));
        phone.top(ActivityTTCNotifications.class);
        String opkAlert = str(R.string.ttc_method_opk_alert_title);
        phone.tapText(opkAlert);
        AccountSteps.buyPatron(phone);

        // The ovulation test alert, from cycle day 6 until the ovulation, every morning at 7.
        phone.top(ActivityTTCNotifications.class);
        phone.tapText(opkAlert);
        phone.top(ActivityTTCMethodAlertDetails.class);
        phone.tap(R.id.button_ttc_alert_status);
        phone.tap(R.id.button_ttc_alert_details_back);
        List<Long> opk = alarms(TTCManager.getTTCMethodAlertID(TTCManager.OK_KEY));
        assertTrue(opk.contains(at7(ovulation)));
        for (long time : opk) {
            assertTrue(time > System.currentTimeMillis() && time <= at7(ovulation));
        }

        // The pregnancy test alert, nine days after the ovulation.
        phone.tapText(str(R.string.ttc_pregnancy_test));
        phone.top(ActivityTTCNonMethodAlertDetails.class);
        // The phone turns while the day or the time picker is open: the screen comes back without it.
        for (int row : new int[]{R.string.ui_day, R.string.ui_time}) {
            phone.tapText(str(row));
            assertTrue(((ActivityTTCNonMethodAlertDetails) phone.rotate()).getSupportFragmentManager().getFragments().isEmpty());
        }
        phone.tap(R.id.button_ttc_alert_status);
        phone.tap(R.id.button_ttc_nonmethod_alert_details_back);
        assertEquals(List.of(at7(addDays(ovulation, 9))), alarms(TTCManager.TTC_PREGNANCY_ALARM_ID));
        assertTrue(phone.texts().contains(opkAlert + "\n" + str(R.string.on_text)));

        // Started on cycle day 25, the alert still opens so after a 21-day cycle is logged before this one.
        phone.tapText(opkAlert);
        phone.tapText(str(R.string.ui_end_day));
        pickOnWheel(str(R.string.ttc_alert_until_ovulation));
        phone.tapText(str(R.string.ui_start_day));
        pickOnWheel("Cycle day 25");
        phone.tap(R.id.button_ttc_alert_details_back);
        back();
        phone.tap(R.id.button_ttc_home);
        phone.tap(R.id.button_settings_home);
        logPeriodStart(addDays(start, -21));
        openTTCSettings();
        phone.tapText(str(R.string.ui_notifications));
        phone.tapText(opkAlert);
        phone.top(ActivityTTCMethodAlertDetails.class);
        assertEquals("Cycle day 25", phone.text(R.id.textview_ttc_alert_start_day_value));
    }

    /** Turns the number wheel of the picker dialog to the row showing this text and saves. */
    private void pickOnWheel(String row) {
        NumberPicker wheel = ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        int index = List.of(wheel.getDisplayedValues()).indexOf(row);
        assertTrue(row, index >= 0);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, wheel.getValue(), index);
        wheel.setValue(index);
        phone.tapDialogButton(str(R.string.button_save));
    }

    /** The trigger times of the scheduled alarms whose notification has this id. */
    private static List<Long> alarms(int notificationId) {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("not_id", 0) == notificationId) {
                times.add(alarm.getTriggerAtMs());
            }
        }
        return times;
    }

    private static long at7(int yyyymmdd) {
        Calendar c = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
