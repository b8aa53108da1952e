/*
 * Sets period, fertility and ovulation alert times through ActivityAlert's time picker dialogs,
 * then checks the alarms the app schedules. It also checks the notification a fired alarm posts
 * and the rescheduling after a newer period start is stored. setAlert opens an alert from the
 * notifications list, taps a row, and sets and confirms the TimePickerDialog, and the caller then
 * taps back. Expected trigger times come from at(), which adds days to a yyyymmdd date, and
 * assertAt accepts up to a minute late. alarmFor matches alarms by their "title" extra.
 */
package com.solberix.tracker;

import static com.solberix.tracker.PeriodJobsBase.daysFromToday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;

import com.solberix.tracker.activity.ActivityAlert;
import com.solberix.tracker.activity.ActivityNotifications;
import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CycleAlertsTest {
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void periodFertilityAndOvulationAlertsAreScheduledPostedAndReArmedWhenTheLatestPeriodChanges() {
        AccountSteps.startToHome(phone);
        // The period began three days ago, in the yyyymmdd form that at() reads back.
        int start = daysFromToday(-3);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, start));

        phone.tap(R.id.textview_home_settings);
        phone.tapText(app.getString(R.string.ui_notifications));
        phone.top(ActivityNotifications.class);
        // 20:30 set in the picker must show as 8:30 PM.
        setAlert(R.string.activity_notifications_period, R.id.layout_ontheday_row, 20, 30);
        assertEquals("8:30 PM", phone.text(R.id.textview_value_on_day));
        phone.tap(R.id.button_alert_back);
        setAlert(R.string.activity_notifications_fertility, R.id.layout_twodaysbefore_row, 7, 5);
        assertEquals("7:05 AM", phone.text(R.id.textview_value_two_day));
        phone.tap(R.id.button_alert_back);
        setAlert(R.string.activity_notifications_ovulation, R.id.layout_ontheday_row, 12, 15);
        assertEquals("12:15 PM", phone.text(R.id.textview_value_on_day));
        // The phone turns while the picker is open: the screen comes back without it, its time kept.
        phone.tap(R.id.layout_ontheday_row);
        // rotate returns the recreated activity. After it, no fragment tagged "datePicker" may be
        // present.
        assertNull(((ActivityAlert) phone.rotate()).getSupportFragmentManager().findFragmentByTag("datePicker"));
        assertEquals("12:15 PM", phone.text(R.id.textview_value_on_day));
        phone.tap(R.id.button_alert_back);
        phone.top(ActivityNotifications.class);
        // Each of the three alerts now shows the on text in the notifications list.
        assertEquals(app.getString(R.string.on_text), phone.text(R.id.text_period_alert_value));
        assertEquals(app.getString(R.string.on_text), phone.text(R.id.text_fertility_alert_value));
        assertEquals(app.getString(R.string.on_text), phone.text(R.id.text_ovulation_alert_value));

        // Default cycle 28 and luteal 14 days: period at start+28, ovulation at start+14, fertile window from start+9.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 28 days after the start at 20:30. For example, a start of the 10th gives the 7th or 8th
        // of the next month, depending on the month's length.
        assertAt(at(start, 28, 20, 30), alarmFor(alarms, "Period Alarm"));
        // The fertile window opens at start + 9, and the two-days-before row moves it to start + 7
        // at 7:05.
        assertAt(at(start, 9 - 2, 7, 5), alarmFor(alarms, "Fertility Alarm"));
        assertAt(at(start, 14, 12, 15), alarmFor(alarms, "Ovulation Alarm"));

        // The alarm goes off: AlarmReceiver posts the notification, whose tap opens the splash screen.
        alarms.fireAlarm(alarmFor(alarms, "Period Alarm"));
        // settle lets AlarmReceiver run before the notification manager is read.
        phone.settle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only the fired period alarm has posted; the other two alarms are still pending.
        assertEquals(1, posted.size());
        assertEquals("Period Alarm", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The alarm fires on the predicted start day, so the text counts 0 days left.
        assertEquals("0 days left to predicted p-start.", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification runs its contentIntent, whose saved intent targets
        // ActivitySplash.
        assertEquals(ActivitySplash.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // A new latest period start moves the alarms.
        int newStart = daysFromToday(0);
        // Only the insert happens here, with no screen visited, yet the alarms must already point
        // 28 and 14 days after today.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, newStart));
        assertAt(at(newStart, 28, 20, 30), alarmFor(alarms, "Period Alarm"));
        assertAt(at(newStart, 14, 12, 15), alarmFor(alarms, "Ovulation Alarm"));
    }

    /** The code counts the delay from the current minute, so an alarm goes off within a minute after its time. */
    private static void assertAt(long expected, ShadowAlarmManager.ScheduledAlarm alarm) {
        // Same one-minute tolerance as in the custom alert test: [0, 60000) ms late passes, and
        // anything else fails showing both times.
        long late = alarm.triggerAtTime - expected;
        if (late < 0 || late >= 60_000) assertEquals(expected, alarm.triggerAtTime);
    }

    /**
     * alertName is the string resource of the row in the notifications list, and hour is on the
     * 24-hour clock.
     */
    private void setAlert(int alertName, int row, int hour, int minute) {
        phone.tapText(app.getString(alertName));
        phone.top(ActivityAlert.class);
        phone.tap(row);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime only sets the dialog's fields. The positive button applies them, and settle
        // lets the screen update its label.
        picker.updateTime(hour, minute);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, String title) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (title.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("title"))) return a;
        }
        // The message gives the count of scheduled alarms, to show whether anything was scheduled
        // at all.
        throw new AssertionError("no alarm " + title + " in " + alarms.getScheduledAlarms().size());
    }

    private static long at(int yyyymmdd, int days, int hour, int minute) {
        Calendar c = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
        // add rolls across month ends, e.g. 20240320 plus 14 days gives 3 April 2024.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
