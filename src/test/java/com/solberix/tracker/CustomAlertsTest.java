/*
 * Drives the custom-alert screens through the Phone helper on Robolectric, then checks what ends
 * up in preferences, in the shadow AlarmManager and in posted notifications. addAlert fills in
 * ActivityCustomAlert's name, row choice, optional day picker and time, then taps the picker's own
 * save. save() taps the screen's save button, so each alert needs both calls. alarmFor finds a
 * scheduled alarm by its PendingIntent's "text" extra, and assertAt accepts a trigger up to a
 * minute after the expected time. dayAt builds expected times from the real clock, so the expected
 * dates depend on the day the test runs.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.solberix.tracker.activity.ActivityCustomAlert;
import com.solberix.tracker.activity.ActivityNotifications;
import com.solberix.tracker.utils.NotificationsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertsTest {
    /**
     * A new Phone comes with each test instance, and tearDown shuts it down after each test.
     */
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();
    /** 11:59 PM, so the first alarm is still ahead today. */
    private static final int LATE = 23 * 60 + 59;

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void monthlyAndEveryXDaysAlertsAreStoredScheduledAndTheMonthlyOneReArmsItself() throws Exception {
        // startToHome brings the app to its home screen, which is where the settings link is
        // tapped.
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_settings);
        phone.tapText(app.getString(R.string.ui_notifications));

        // Going by the asserted labels, monthly picker index 30 shows as day 31, and every-x-days
        // index 1 shows as every 3 days.
        addAlert("Refill pills", R.string.ui_monthly, R.id.picker_monthly, 30, LATE);
        assertEquals("Day 31, 11:59 PM", phone.text(R.id.textview_monthly_value));
        save();
        addAlert("Vitamins", R.string.ui_every_x_days, R.id.picker_every, 1, LATE);
        assertEquals("Every 3 Days, 11:59 PM", phone.text(R.id.textview_xdays_value));
        save();
        phone.top(ActivityNotifications.class);
        assertTrue(phone.texts().contains("Refill pills\n"));
        assertTrue(phone.texts().contains("Vitamins\n"));
        // Two alerts are stored now. Stretch and Check bring the count to 4, and the refused
        // duplicate at the end must leave it at 4.
        assertEquals(2, NotificationsUtils.getCustomAlarmsFromPreferences().size());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm monthly = alarmFor(alarms, "Refill pills");
        // dayAt asks for day 31 of this month. In a 30-day month the lenient Calendar runs on to
        // the 1st of the next month, so this expectation follows the calendar in use.
        assertAt(dayAt(0, 31, LATE), monthly.triggerAtTime);
        ShadowAlarmManager.ScheduledAlarm xdays = alarmFor(alarms, "Vitamins");
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // The every-x-days alert first fires today at 11:59 PM, which is still ahead, and it then
        // repeats every three days.
        assertAt(dayAt(0, today, LATE), xdays.triggerAtTime);
        assertEquals(3 * AlarmManager.INTERVAL_DAY, xdays.interval);

        // The monthly alarm goes off: its notification is posted and the same day of the next month is set.
        alarms.fireAlarm(monthly);
        // settle runs pending work so that the fired intent's receiver posts its notification and
        // re-arms before the checks.
        phone.settle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Monthly Alarm", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Refill pills", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        // alarmFor is searched again because the re-arm puts a new entry in the scheduled list,
        // with its trigger one month on.
        assertAt(dayAt(1, 31, LATE), alarmFor(alarms, "Refill pills").triggerAtTime);

        // Alerts whose first time has passed (12:00 AM) are armed at the next one: tomorrow, next month.
        addAlert("Stretch", R.string.ui_daily, 0, 0, 0);
        save();
        addAlert("Check", R.string.ui_monthly, R.id.picker_monthly, 0, 0);
        save();
        // 12:00 AM today has passed, so Stretch starts tomorrow. If today is the month's last day,
        // dayAt runs today + 1 into the next month.
        assertAt(dayAt(0, today + 1, 0), alarmFor(alarms, "Stretch").triggerAtTime);
        ShadowAlarmManager.ScheduledAlarm pastMonthly = alarmFor(alarms, "Check");
        // Day index 0 is day 1, and its 12:00 AM has passed, so the expectation is the 1st of next
        // month.
        assertAt(dayAt(1, 1, 0), pastMonthly.triggerAtTime);
        // It goes off twelve times in a row: the month it carries stays in 0..11 and is the month of its alarm.
        // The clock stands still here, so a re-arm that falls before today is not set; its intent keeps the month.
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The same PendingIntent object is kept across every send below, so its saved intent shows
        // the month the receiver last wrote.
        PendingIntent check = pastMonthly.operation;
        assertCarriesItsMonth(alarms, check);
        for (int i = 0; i < 12; i++) {
            // Cancelling first means that any alarm left for this intent afterwards comes from the
            // re-arm that send triggers.
            manager.cancel(check);
            // send delivers the intent directly, as if the alarm had fired.
            check.send();
            phone.settle();
            assertCarriesItsMonth(alarms, check);
        }

        // A second alert under a name already taken is refused.
        addAlert("Vitamins", R.string.ui_daily, 0, 0, LATE);
        phone.tap(R.id.button_custom_alert_save);
        // Refusal shows as a dialog, and no row is stored.
        assertEquals("Alarm is already present", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The four alerts are Refill pills, Vitamins, Stretch and Check.
        assertEquals(4, NotificationsUtils.getCustomAlarmsFromPreferences().size());
    }

    @Test
    public void anAlertAtNoonKeepsItsTimeWhenItsRowIsPickedAgainAndSaved() {
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_settings);
        phone.tapText(app.getString(R.string.ui_notifications));
        addAlert("Lunch", R.string.ui_daily, 0, 0, 12 * 60);
        save();

        // Tapping the saved row reopens ActivityCustomAlert with that alert.
        phone.tapText("Lunch");
        ActivityCustomAlert screen = phone.top(ActivityCustomAlert.class);
        // Picking the daily row again opens the picker. Saving it without touching the time must
        // keep 12:00 PM.
        phone.tapText(app.getString(R.string.ui_daily));
        phone.tap(Phone.findText(screen.findViewById(R.id.picker_custom_alarm), app.getString(R.string.button_save)));
        assertEquals("12:00 PM", phone.text(R.id.textview_daily_value));
        save();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmFor(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)), "Lunch").triggerAtTime);
        // 12 * 60 = 720, so the alarm must be at 12:00 and not shifted by twelve hours.
        assertEquals(12 * 60, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
    }

    /**
     * A dayPicker of 0 means the row has no day picker, as with daily. minuteOfDay is split, e.g.
     * 1439 gives hour 23, minute 59.
     */
    private void addAlert(String name, int rowText, int dayPicker, int dayIndex, int minuteOfDay) {
        phone.tapText(app.getString(R.string.add_custom_alert_text));
        ActivityCustomAlert screen = phone.top(ActivityCustomAlert.class);
        ((EditText) screen.findViewById(R.id.edittext_alert_name)).setText(name);
        phone.tapText(app.getString(rowText));
        if (dayPicker != 0) {
            NumberPicker days = screen.findViewById(dayPicker);
            days.setValue(dayIndex);
            // NumberPicker.setValue does not call the change listener, so the listener is invoked
            // by hand with 0 as the old value.
            shadowOf(days).getOnValueChangeListener().onValueChange(days, 0, dayIndex);
        }
        TimePicker time = screen.findViewById(R.id.timePicker);
        time.setHour(minuteOfDay / 60);
        time.setMinute(minuteOfDay % 60);
        // This save is the picker's button inside picker_custom_alarm, found by its text. It is
        // not button_custom_alert_save.
        phone.tap(Phone.findText(screen.findViewById(R.id.picker_custom_alarm), app.getString(R.string.button_save)));
    }

    private void save() {
        phone.tap(R.id.button_custom_alert_save);
    }

    /**
     * Returns the first scheduled alarm whose intent has the given "text" extra, and fails the
     * test when none has it.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(ShadowAlarmManager alarms, String text) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (text.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("text"))) return a;
        }
        throw new AssertionError("no alarm " + text);
    }

    private static void assertCarriesItsMonth(ShadowAlarmManager alarms, PendingIntent operation) {
        // A missing "month" extra reads as -1 and fails the range check.
        int month = shadowOf(operation).getSavedIntent().getIntExtra("month", -1);
        assertTrue("month " + month, month >= 0 && month <= 11);
        // Only entries with this exact PendingIntent instance are compared. With no such entry,
        // only the range check applies.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != operation) continue;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.triggerAtTime);
            assertEquals(month, at.get(Calendar.MONTH));
        }
    }

    /** The minute of the day on the given day of this month plus the given months (days past the month's end run on). */
    private static long dayAt(int months, int dayOfMonth, int minuteOfDay) {
        // December + 1 gives month 12, which the lenient Calendar rolls into January of the next
        // year.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) + months);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
        c.set(Calendar.MINUTE, minuteOfDay % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The code counts the delay from the current minute, so an alarm goes off within a minute after its time. */
    private static void assertAt(long expected, long triggerAtTime) {
        // A late value in [0, 60000) passes silently. For example, expected 23:59:00 and trigger
        // 23:59:42 give 42000. Anything else fails through assertEquals, which shows both times.
        long late = triggerAtTime - expected;
        if (late < 0 || late >= 60_000) assertEquals(expected, triggerAtTime);
    }
}
