/*
 * Schedules Android alarms that send broadcasts to AlarmReceiver for three kinds of reminder: each
 * enabled TTC method, the pregnancy test and fertility medicine. Each kind has a generate method
 * and a remove method. Generate parses saved settings text with TTCNotificationInfo and derives
 * alarm times from the last period start, the ovulation date or a fixed date. It then stores the
 * yyyymmdd of each alarm it set as a fire-date string. Remove reads that string back, rebuilds
 * each request code (yyyymmdd plus a per-kind ID), cancels the matching alarms and clears the
 * string. The refresh methods run remove before generate, and all methods are static and share
 * state only through the settings held by ApplicationPeriodTrackerLite.
 */
package com.solberix.tracker.ttc.other;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * Schedules and cancels alarms for TTC method, pregnancy test and fertility medicine notifications.
 */
public class TTCNotificationManager {

    /**
     * Returns true as soon as one reminder is switched on. It checks the pregnancy test status
     * first, then the fertility medicine status, then the status keyed by each enabled method's
     * "ttc_alert" string. It returns false only when all of these are off, or when the enabled
     * list is null or empty.
     */
    public static boolean hasEnabledNotification() {
        if (ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status")) {
            return true;
        } else {
            if (ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status")) {
                return true;
            } else {
                ArrayList<Map<String, String>> allTTCMethods = TTCManager.getAlertStringsForEnabledTTC();
                // The null check in the loop condition makes a null list behave like an empty one,
                // so the loop ends at once and the method returns false.
                for (int index = 0; allTTCMethods != null && index < allTTCMethods.size(); index++) {
                    Map<String, String> methodMap = allTTCMethods.get(index);
                    if (ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(methodMap.get("ttc_alert"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds every enabled TTC method alert, then rebuilds the pregnancy test alert while it is
     * on. Fertility medicine alarms are rebuilt only while that alert is
     * on.
     */
    public static void refreshAllEnabledTTCAlarms() {
        DisplayLogger.instance().debugLog(true, "TTCManager", "refreshAllEnabledTTCAlarms->");
        // Passing false rebuilds every enabled method alert whose status is on, not only those
        // whose range ends at ovulation.
        refreshTTCMethodEnabledAlert(false);
        if (ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status")) {
            // Cancels from the stored fire date first, then regenerates from the settings.
            refreshPregnancyTestAlert();
        }
        if (ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status")) {
            refreshFertilityTestAlert();
        }
    }

    /**
     * Rebuilds only the reminders whose timing can follow the ovulation date. These are method
     * alerts set to run until ovulation, the pregnancy test alert, which is counted from the
     * ovulation day, and the fertility medicine alarms when they also end at ovulation.
     */
    public static void refreshTTCOvulationRelatedAlerts() {
        DisplayLogger.instance().debugLog(true, "TTCManager", "refreshTTCOvulationRelatedAlerts->");
        refreshTTCMethodEnabledAlert(true);

        ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status");
        // refreshPregnancyTestAlert cancels the alarm recorded in the stored pregnancy fire date,
        // then schedules a new one from the saved pregnancy settings.
        refreshPregnancyTestAlert();

        if (isFertilityAlertUntilOvulationConfirmed()) {
            refreshFertilityTestAlert();
        }
    }

    /**
     * Returns true when the settings saved under the argument plus "_info" have
     * UNTIL_OVULATION_INDEX as their end. The argument acts as the settings key, and
     * refreshTTCMethodEnabledAlert passes the alert string. Insemination and IVF alerts always
     * give false because they fire once on a fixed date rather than over a range that ends at
     * ovulation.
     */
    public static boolean isTTCMethodOvulationConfirmed(String ttc_method) {
        DisplayLogger.instance().debugLog(true, "TTCManager", "isTTCMethodOvulationConfirmed->" + ttc_method);
        // This is a containment test, not an equality test, so any key that includes one of the
        // three fixed-date resource strings counts as fixed-date.
        if (!(ttc_method.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_artificial_insemination)) ||
                ttc_method.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_intrauterine_insemination)) ||
                ttc_method.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_in_vitro_fertilization)))) {
            String alarmInfo = ApplicationPeriodTrackerLite.getTTCMethodNotificationSettingsInfo(ttc_method + "_info");
            // An empty settings string means nothing was saved, so the method falls through to
            // false without parsing.
            if (alarmInfo.length() > 0) {
                TTCNotificationInfo notInfo = new TTCNotificationInfo(alarmInfo);
                if (notInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
                    DisplayLogger.instance().debugLog(false, "TTCManager", "isTTCMethodOvulationConfirmed true for->" + ttc_method);
                    return true;
                }
            }
        }
        DisplayLogger.instance().debugLog(false, "TTCManager", "isTTCMethodOvulationConfirmed false for->" + ttc_method);
        return false;
    }

    /**
     * For each enabled method whose alert status is on, this rebuilds the method's alarms. When
     * ovulationRelatedAlertOnly is true, it rebuilds only alerts whose end is until ovulation.
     * Each map supplies "ttc_alert", which keys the status, settings and fire-date record, and
     * "ttc_method", which selects the alert text, description and alarm ID.
     */
    public static void refreshTTCMethodEnabledAlert(boolean ovulationRelatedAlertOnly) {
        ArrayList<Map<String, String>> allTTCMethods = TTCManager.getAlertStringsForEnabledTTC();
        // Unlike hasEnabledNotification, this loop iterates the list directly.
        for (Map<String, String> stringsMap : allTTCMethods) {
            String ttc_alert = stringsMap.get("ttc_alert");
            String ttc_method = stringsMap.get("ttc_method");
            if (ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(ttc_alert)) {
                boolean refreshAlert;
                if (ovulationRelatedAlertOnly == false) {
                    refreshAlert = true;
                } else {
                    refreshAlert = isTTCMethodOvulationConfirmed(ttc_alert);
                }
                DisplayLogger.instance().debugLog(false, "TTCManager", "refreshTTCMethodEnabledAlert refresh->" + refreshAlert);
                if (refreshAlert) {
                    refreshTTCMethodAlert(ttc_alert, ttc_method);
                }
            }
        }
    }

    /**
     * Remove always runs first, so alarms listed in the previous fire-date record are cancelled
     * even when the alert is now off. Generate runs only while the status is on. Because generate
     * overwrites the fire-date record, running it before remove would lose the dates needed to
     * cancel the old alarms.
     */
    public static void refreshTTCMethodAlert(String ttc_alert, String ttc_method) {
        removeTTCMethodNotification(ttc_alert, ttc_method);
        if (ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(ttc_alert)) {
            generateTTCMethodNotification(ttc_alert, ttc_method);
        }
    }

    /*
     * Generate TTC method alerts
     */
    public static void generateTTCMethodNotification(String ttc_alert, String ttc_method) {
        // Settings are stored under the alert key plus "_info". When they are empty, nothing is
        // scheduled and the fire-date record stays as remove cleared it.
        String alarmInfo = ApplicationPeriodTrackerLite.getTTCMethodNotificationSettingsInfo(ttc_alert + "_info");
        if (alarmInfo.length() > 0) {
            TTCNotificationInfo notInfo = new TTCNotificationInfo(alarmInfo);
            AlarmManager alarmManager = (AlarmManager) TTCManager.getCommonContext().getSystemService(
                    Context.ALARM_SERVICE);
            String simpleAlarmInfo = "";
            // Insemination and IVF alerts are one-shot alarms on the exact date saved in their
            // settings. Every other method is scheduled relative to the last period start.
            if ((ttc_alert.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_artificial_insemination))) ||
                    (ttc_alert.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_intrauterine_insemination))) ||
                    (ttc_alert.contains(TTCManager.getCommonContext().getString(R.string.ttc_alert_in_vitro_fertilization)))) {
                Integer str_date = notInfo.getDate();
                Calendar alarmCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(str_date);
                // Calendar.HOUR is the 12-hour field, so the saved hour combines with the AM_PM
                // value set below to give the time of day.
                alarmCalendar.set(Calendar.HOUR, notInfo.getHour());
                alarmCalendar.set(Calendar.MINUTE, notInfo.getMinute());
                alarmCalendar.set(Calendar.SECOND, 0);
                alarmCalendar.set(Calendar.MILLISECOND, 0);
                alarmCalendar.set(Calendar.AM_PM, notInfo.getAmpm());
                long alarmTime = alarmCalendar.getTimeInMillis();

                //scheduling for alarm
                Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);
                intent.putExtra("title", TTCManager.getTTCMethodAlertText(ttc_method));
                intent.putExtra("text", TTCManager.getTTCMethodAlertDescription(ttc_method));
                intent.putExtra("not_id", TTCManager.getTTCMethodAlertID(ttc_method));
                // The request code is the alarm's yyyymmdd plus the method's alert ID, which
                // removeTTCMethodNotification recomputes from the stored fire date. PendingIntent
                // matching ignores extras, so the request code and the AlarmReceiver component
                // identify the alarm.
                PendingIntent Pending_intent = PendingIntent.getBroadcast(TTCManager.getCommonContext(), (CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + TTCManager.getTTCMethodAlertID(ttc_method)), intent, PendingIntent
                        .FLAG_IMMUTABLE);
                // A time that is not positive is not scheduled, but its date is still added to the
                // record below.
                if (Pending_intent != null && alarmTime > 0) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, Pending_intent);

                }

                // For this fixed-date case the record holds exactly one yyyymmdd; the trailing
                // comma is trimmed after the branches.
                simpleAlarmInfo = simpleAlarmInfo + CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + ",";
            } else {
                Calendar todayCalendar = Calendar.getInstance();
                // With no recorded period start, the relative methods schedule nothing and the
                // fire-date record is written as an empty string.
                Periods lastPeriod = Periods.getLastPeriodStart();
                if (lastPeriod != null) {
                    Calendar periodStartCalendarDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
                    // The start day is cloned because the range loop below advances it one day at
                    // a time.
                    Calendar fertFromDate = (Calendar) periodStartCalendarDate.clone();
                    // offset from last period start by the start index
                    fertFromDate.add(Calendar.DATE, notInfo.getSelectedStartIndex());

                    // Zero means no ovulation date could be computed for this period and method.
                    // The value decides whether an until-ovulation alert has an end, and when it
                    // is non-zero it becomes the end day in the range branch.
                    int ovulationFertDateInYYYYMMDD = TTCManager.getComputedOvulationDate(lastPeriod.getYyyymmdd(), ttc_method);

                    // no end date cases
                    if (notInfo.getSelectedEndIndex() == TTCNotificationInfo.LAST_DAY_CYCLE_INDEX ||
                            (notInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX &&
                                    ovulationFertDateInYYYYMMDD == 0)) {
                        // This branch is reached when the end is the last cycle day, or when the
                        // end is until ovulation but no ovulation date is known. It sets one alarm
                        // that repeats daily from the start day and records only that date, so
                        // cancelling it later stops the whole series.
                        Calendar alarmCalendar = (Calendar) fertFromDate.clone();
                        alarmCalendar.set(Calendar.HOUR, notInfo.getHour());
                        alarmCalendar.set(Calendar.MINUTE, notInfo.getMinute());
                        alarmCalendar.set(Calendar.SECOND, 0);
                        alarmCalendar.set(Calendar.MILLISECOND, 0);
                        alarmCalendar.set(Calendar.AM_PM, notInfo.getAmpm());
                        long alarmTime = alarmCalendar.getTimeInMillis();

                        //scheduling for alarm
                        Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);
                        intent.putExtra("title", TTCManager.getTTCMethodAlertText(ttc_method));
                        intent.putExtra("text", TTCManager.getTTCMethodAlertDescription(ttc_method));
                        intent.putExtra("not_id", TTCManager.getTTCMethodAlertID(ttc_method));
                        PendingIntent pending_intent = PendingIntent.getBroadcast(TTCManager.getCommonContext(), (CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + TTCManager.getTTCMethodAlertID(ttc_method)), intent, PendingIntent
                                .FLAG_IMMUTABLE);
                        if (pending_intent != null && alarmTime > 0) {
                            // set alarm for every day at same time
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pending_intent);
                            DisplayLogger.instance().debugLog(false, "TTCManager", "Alarm set for alarmTime " + alarmTime);
                        }
                        simpleAlarmInfo = simpleAlarmInfo + CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + ",";

                        DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification" + ttc_method);
                        DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification repeating");
                    } else {
                        // during end date
                        Calendar fertToDate;
                        // A computed ovulation date is used as the end whenever one exists,
                        // whatever the end index says. Otherwise the end is the period start plus
                        // the end index. For example, start index 8 and end index 14 give seven
                        // one-shot alarms, on cycle offsets 8 through 14.
                        if (ovulationFertDateInYYYYMMDD != 0) {
                            fertToDate = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationFertDateInYYYYMMDD);
                        } else {
                            fertToDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
                            fertToDate.add(Calendar.DATE, notInfo.getSelectedEndIndex());
                        }
                        DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification:" +
                                ttc_method + "endDate->" + CalendarViewUtils.getYyyymmddFromCalendar(fertToDate));
                        // Dates are compared as yyyymmdd integers, which sort in the same order as
                        // the days. The loop therefore covers start to end inclusive, and it sets
                        // no alarm if the start is already after the end.
                        int alarmStartDate = CalendarViewUtils.getYyyymmddFromCalendar(fertFromDate);
                        int alarmEndtDate = CalendarViewUtils.getYyyymmddFromCalendar(fertToDate);

                        Calendar alarmCalendar;
                        while (true) {
                            if (alarmStartDate <= alarmEndtDate) {
                                alarmCalendar = (Calendar) fertFromDate.clone();
                                alarmCalendar.set(Calendar.HOUR, notInfo.getHour());
                                alarmCalendar.set(Calendar.MINUTE, notInfo.getMinute());
                                alarmCalendar.set(Calendar.SECOND, 0);
                                alarmCalendar.set(Calendar.MILLISECOND, 0);
                                alarmCalendar.set(Calendar.AM_PM, notInfo.getAmpm());
                                // Days whose alarm time is not after the current moment are
                                // skipped and not recorded. After a refresh in the middle of a
                                // range, only the remaining days hold alarms.
                                if (alarmCalendar.after(todayCalendar)) {
                                    long alarmTime = alarmCalendar.getTimeInMillis();
                                    DisplayLogger.instance().debugLog(true, "**** alarm", ttc_method + "->" + CalendarViewUtils.getDateTimeString(alarmCalendar, true));
                                    //scheduling for alarm
                                    Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);
                                    intent.putExtra("title", TTCManager.getTTCMethodAlertText(ttc_method));
                                    intent.putExtra("text", TTCManager.getTTCMethodAlertDescription(ttc_method));
                                    intent.putExtra("not_id", TTCManager.getTTCMethodAlertID( ttc_method));
                                    // Each day gets its own request code (its yyyymmdd plus the
                                    // alert ID), so the one-shot alarms for different days do not
                                    // replace one another.
                                    PendingIntent sender = PendingIntent.getBroadcast(TTCManager.getCommonContext(), (CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + TTCManager.getTTCMethodAlertID(ttc_method)), intent, PendingIntent
                                            .FLAG_IMMUTABLE);
                                    if (sender != null && alarmTime > 0) {
                                        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
                                        DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime " + alarmTime);
                                    }
                                    // The date is recorded only for days actually scheduled, so
                                    // remove later cancels exactly these request codes.
                                    simpleAlarmInfo = simpleAlarmInfo + CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + ",";
                                } else {
                                    DisplayLogger.instance().debugLog(true, "TTCManager", "generateTTCMethodNotification" + ttc_method + "date is before today");
                                }
                            } else {
                                break;
                            }
                            // Adding to Calendar.DATE rolls over month and year ends. The yyyymmdd
                            // is then recomputed from the moved calendar for the next bound check.
                            fertFromDate.add(Calendar.DATE, 1);
                            alarmStartDate = CalendarViewUtils.getYyyymmddFromCalendar(fertFromDate);
                        }
                    }
                }
            }

            // This drops the trailing comma so the record splits cleanly into dates in
            // removeTTCMethodNotification.
            if (simpleAlarmInfo.length() > 0) {
                simpleAlarmInfo = simpleAlarmInfo.substring(0, simpleAlarmInfo.length() - 1);
            }
            DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCMethodNotification->" + ttc_method + "->" + simpleAlarmInfo);
            // The record is written even when empty, which happens when every day in the range had
            // passed or no period start exists.
            ApplicationPeriodTrackerLite.setTTCMethodNotificationFireDate(ttc_alert + "_firedate", simpleAlarmInfo);
        }
    }

    /**
     * Cancels one alarm for each yyyymmdd stored under the alert key plus "_firedate". It rebuilds
     * a PendingIntent with the same request code and receiver, because extras take no part in
     * matching. It then clears the record so that a second call cancels nothing.
     */
    public static void removeTTCMethodNotification(String ttc_alert, String ttc_method) {
        String fireInfo = ApplicationPeriodTrackerLite.getTTCMethodNotificationFireDate(ttc_alert + "_firedate");
        if (fireInfo.length() > 0) {
            String infoArray[] = fireInfo.split(",");
            for (int index = 0; index < infoArray.length; index++) {
                // Each entry must parse as an integer, and the sum must equal the request code
                // that generateTTCMethodNotification used for that day.
                int alarmID = Integer.valueOf(infoArray[index]) + TTCManager.getTTCMethodAlertID(ttc_method);
                DisplayLogger.instance().debugLog(false, "TTCManager", "removeTTCMethodNotification:" + ttc_method
                        + "->" + alarmID);
                Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
                Intent notificationReceiverIntent = new Intent(context, AlarmReceiver.class);
                notificationReceiverIntent.putExtra("title", TTCManager.getTTCMethodAlertText(ttc_method));
                notificationReceiverIntent.putExtra("text", TTCManager.getTTCMethodAlertText(ttc_method));
                notificationReceiverIntent.putExtra("not_id", TTCManager.getTTCMethodAlertID(ttc_method));
                PendingIntent pendingIntentNotification = PendingIntent.getBroadcast(context,
                        alarmID, notificationReceiverIntent, PendingIntent
                                .FLAG_IMMUTABLE);
                if (pendingIntentNotification != null) {
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    am.cancel(pendingIntentNotification);
                }
            }
        }
        ApplicationPeriodTrackerLite.setTTCMethodNotificationFireDate(ttc_alert + "_firedate", "");
    }

    /**
     * This follows the same remove-then-generate order as the method alerts, because the single
     * stored fire date is needed to rebuild the old request code before generate overwrites it.
     */
    public static void refreshPregnancyTestAlert() {
        // remove existing alert
        removePregnancyTestAlert();

        ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status");
        generatePregnancyTestAlert();
    }

    /*
     * Generate pregnancy test alert
     */
    public static void generatePregnancyTestAlert() {
        // Nothing is scheduled, and the fire date stays as removePregnancyTestAlert cleared it,
        // when there is no period start or no saved settings.
        Periods lastPeriod = Periods.getLastPeriodStart();
        if (lastPeriod != null) {
            String alarmInfo = ApplicationPeriodTrackerLite.getTTCPregnancyNotificationSettingsInfo();
            if (alarmInfo.length() > 0) {
                TTCNotificationInfo notInfo = new TTCNotificationInfo(alarmInfo);

                // pregnancy test date is the ovulation date of the last period plus startIndex + 1, at the selected hour minute ampm
                Calendar ovCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(PeriodUtils.getOvulationYyyymmddForPeriod(lastPeriod.getYyyymmdd(),
                        true));
                // For example, a start index of 13 puts the first reminder 14 days after the
                // ovulation day.
                ovCalendar.add(Calendar.DATE, notInfo.getSelectedStartIndex() + 1);
                ovCalendar.set(Calendar.HOUR, notInfo.getHour());
                ovCalendar.set(Calendar.MINUTE, notInfo.getMinute());
                ovCalendar.set(Calendar.SECOND, 0);
                ovCalendar.set(Calendar.MILLISECOND, 0);
                ovCalendar.set(Calendar.AM_PM, notInfo.getAmpm());
                DisplayLogger.instance().debugLog(false, "generateTTCPregnancyNotification", "ovulationCalendarDate->" +
                        CalendarViewUtils.getYyyymmddFromCalendar(ovCalendar));

                AlarmManager alarmManager = (AlarmManager) TTCManager.getCommonContext().getSystemService(
                        Context.ALARM_SERVICE);
                long alarmTime = ovCalendar.getTimeInMillis();

                //scheduling for alarm
                Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);
                intent.putExtra("title", TTCManager.getCommonContext().getString(R.string.pregnancy_alert_text));
                intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_preg_alert_message));
                intent.putExtra("not_id", 1100000000);
                // The request code is the yyyymmdd of the first reminder plus the fixed pregnancy
                // ID 1100000000, and removePregnancyTestAlert rebuilds it from the stored date. An
                // eight-digit yyyymmdd added to 1100000000 stays below Integer.MAX_VALUE.
                PendingIntent pending_intent = PendingIntent.getBroadcast(TTCManager.getCommonContext(), (CalendarViewUtils.getYyyymmddFromCalendar(ovCalendar) + 1100000000), intent,PendingIntent
                        .FLAG_IMMUTABLE);
                // The reminder repeats daily, and only its first date is stored, which is enough
                // to cancel the whole series.
                if (pending_intent != null && alarmTime > 0) {
                    // repeat at every day same time
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pending_intent);
                    DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime " + alarmTime);
                }

                String ovulation_date_reminder = "" + CalendarViewUtils.getYyyymmddFromCalendar(ovCalendar);
                DisplayLogger.instance().debugLog(false, "LOG", "notInfo-> " + ovulation_date_reminder);
                // The date is stored as a single yyyymmdd without commas, because
                // removePregnancyTestAlert parses the whole string as one integer.
                ApplicationPeriodTrackerLite.setTTCPregnancyNotificationFireDate(ovulation_date_reminder);
            }
        }
    }

    /*
     * remove pregnancy test alert
     */
    public static void removePregnancyTestAlert() {
        // cancel the scheduled pregnancy alarm if one was stored
        String fireInfo = ApplicationPeriodTrackerLite.getTTCPregnancyNotificationFireDate();
        // An empty record means there is no alarm to cancel. The record is cleared either way at
        // the end.
        if (fireInfo.length() > 0) {
            // This must equal the request code computed in generatePregnancyTestAlert for the same
            // date.
            int alarmID = Integer.valueOf(fireInfo) + 1100000000;
            Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
            Intent notificationReceiverIntent = new Intent(context, AlarmReceiver.class);
            notificationReceiverIntent.putExtra("title", TTCManager.getCommonContext().getString(R.string.pregnancy_alert_text));
            notificationReceiverIntent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_preg_alert_message));
            notificationReceiverIntent.putExtra("not_id", 1100000000);
            PendingIntent pendingIntentNotification = PendingIntent.getBroadcast(context,
                    alarmID, notificationReceiverIntent,PendingIntent
                            .FLAG_IMMUTABLE);
            if (pendingIntentNotification != null) {
                DisplayLogger.instance().debugLog(false, "TTCManager", "removePregnancyTestAlert alarmID: " + alarmID);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pendingIntentNotification);
            }
        }
        ApplicationPeriodTrackerLite.setTTCPregnancyNotificationFireDate("");
    }

    /**
     * Returns true only when the fertility medicine alert is on, has saved settings, and has until
     * ovulation as its end. refreshTTCOvulationRelatedAlerts uses it to decide whether those
     * alarms follow the ovulation date.
     */
    public static boolean isFertilityAlertUntilOvulationConfirmed() {
        if (ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status")) {
            String alarmInfo = ApplicationPeriodTrackerLite.getTTCFertilityMedsNotificationSettingsInfo();
            if (alarmInfo.length() > 0) {
                TTCNotificationInfo notInfo = new TTCNotificationInfo(alarmInfo);
                if (notInfo.getSelectedEndIndex() == TTCNotificationInfo.UNTIL_OVULATION_INDEX) {
                    DisplayLogger.instance().debugLog(false, "TTCManager", "isFertilityAlertUntilOvulationConfirmed true");
                    return true;
                }
            }
        }
        DisplayLogger.instance().debugLog(false, "TTCManager", "isFertilityAlertUntilOvulationConfirmed false");
        return false;
    }

    /**
     * Stored fertility alarms are cancelled first, and new ones are generated only while the
     * status is on, so switching the alert off leaves none scheduled.
     */
    public static void refreshFertilityTestAlert() {
        removeTTCFertilityNotification();
        if (ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status")) {
            generateTTCFertilityMedicineNotification();
        }
    }

    /* Generate notification for each alarm times */
    public static void generateTTCFertilityMedicineNotification() {
        Calendar todayCalendar = Calendar.getInstance();
        Periods lastPeriod = Periods.getLastPeriodStart();
        if (lastPeriod != null) {
            String alarmInfo = ApplicationPeriodTrackerLite.getTTCFertilityMedsNotificationSettingsInfo();
            DisplayLogger.instance().debugLog(false, "generateTTCFertilityMedicineNotification", "alarmInfo->" + alarmInfo);
            if (alarmInfo.length() > 0) {
                TTCNotificationInfo notInfo = new TTCNotificationInfo(alarmInfo);
                String simpleAlarmInfo = "";

                // This ovulation date comes from getOvMasterForDate instead of the per-method
                // computation used for method alerts. Zero means the date is unknown.
                int ovulationFertDateInYYYYMMDD = TTCManager.getOvMasterForDate(lastPeriod.getYyyymmdd());
                Calendar startDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
                // add startIndex to it for start date
                startDate.add(Calendar.DATE, notInfo.getSelectedStartIndex());

                DisplayLogger.instance().debugLog(false, "generateTTCFertilityMedicineNotification", "startDate->" + CalendarViewUtils.getYyyymmddFromCalendar(startDate));

                AlarmManager alarmManager = (AlarmManager) TTCManager.getCommonContext().getSystemService(
                        Context.ALARM_SERVICE);

                // The range case covers every end choice except the last cycle day, and excludes
                // until ovulation when the ovulation date is unknown. Those excluded cases fall to
                // the single repeating alarm below.
                if (notInfo.getSelectedEndIndex() != TTCNotificationInfo.LAST_DAY_CYCLE_INDEX && !(notInfo.getSelectedEndIndex() ==
                        TTCNotificationInfo.UNTIL_OVULATION_INDEX && ovulationFertDateInYYYYMMDD == 0)) {
                    // end date is the ovulation date when known, otherwise cycle day 1 plus the end index
                    Calendar endCalendar;
                    // A known ovulation date overrides the end index here too. For example, start
                    // index 5 with ovulation on cycle offset 13 gives one alarm per day on offsets
                    // 5 through 13, less any days already past.
                    if (ovulationFertDateInYYYYMMDD > 0) {
                        endCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationFertDateInYYYYMMDD);
                    } else {
                        endCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
                        endCalendar.add(Calendar.DATE, notInfo.getSelectedEndIndex());
                    }
                    DisplayLogger.instance().debugLog(false, "generateTTCFertilityMedicineNotification", "endDate->" + CalendarViewUtils.getYyyymmddFromCalendar(endCalendar));

                    // Start and end are compared as yyyymmdd integers, so a start after the end
                    // produces no alarms and an empty record.
                    int alarmStartDate = CalendarViewUtils.getYyyymmddFromCalendar(startDate);
                    int alarmEndtDate = CalendarViewUtils.getYyyymmddFromCalendar(endCalendar);

                    Calendar alarmCalendar;
                    while (true) {
                        if (alarmStartDate <= alarmEndtDate) {
                            alarmCalendar = (Calendar) startDate.clone();
                            alarmCalendar.set(Calendar.HOUR, notInfo.getHour());
                            alarmCalendar.set(Calendar.MINUTE, notInfo.getMinute());
                            alarmCalendar.set(Calendar.SECOND, 0);
                            alarmCalendar.set(Calendar.MILLISECOND, 0);
                            alarmCalendar.set(Calendar.AM_PM, notInfo.getAmpm());

                            // Past days are skipped without logging and left out of the record.
                            if (alarmCalendar.after(todayCalendar)) {
                                long alarmTime = alarmCalendar.getTimeInMillis();
                                DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCFertilityMedicineNotification" +
                                        " fireDate after adding hour day minute-->\n " + CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar));

                                //scheduling for alarm
                                Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);
                                intent.putExtra("title", TTCManager.getCommonContext().getString(R
                                        .string.fertility_alert_text));
                                intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_fert_alert_message));
                                intent.putExtra("not_id", 1200000000);
                                // The request code for each day is its yyyymmdd plus 1200000000,
                                // and removeTTCFertilityNotification adds the same constant to
                                // each stored date to cancel it.
                                PendingIntent pending_intent = PendingIntent.getBroadcast(TTCManager.getCommonContext(), (CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + 1200000000), intent, PendingIntent
                                        .FLAG_IMMUTABLE);
                                if (pending_intent != null && alarmTime > 0) {
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pending_intent);
                                    DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime " + alarmTime);
                                }
                                simpleAlarmInfo = simpleAlarmInfo + CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + ",";
                                DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCFertilityMedicineNotification notInfo-> " + simpleAlarmInfo);
                            }
                        } else {
                            break;
                        }
                        // The start calendar itself serves as the loop cursor and moves forward
                        // one day, with month and year rollover handled by Calendar.
                        startDate.add(Calendar.DATE, 1);
                        alarmStartDate = CalendarViewUtils.getYyyymmddFromCalendar(startDate);
                    }
                } else {
                    // no end date
                    Calendar alarmCalendar = (Calendar) startDate.clone();
                    // In the no-end case, one alarm repeating daily starts on the start day at the
                    // saved time, and only that date goes into the record.
                    alarmCalendar.set(Calendar.HOUR, notInfo.getHour());
                    alarmCalendar.set(Calendar.MINUTE, notInfo.getMinute());
                    alarmCalendar.set(Calendar.SECOND, 0);
                    alarmCalendar.set(Calendar.MILLISECOND, 0);
                    alarmCalendar.set(Calendar.AM_PM, notInfo.getAmpm());
                    long alarmTime = alarmCalendar.getTimeInMillis();
                    DisplayLogger.instance().debugLog(false, "no end date", "fireDate after adding hour day minute-->\n " + CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar));

                    Intent intent = new Intent(TTCManager.getCommonContext(), AlarmReceiver.class);
                    intent.putExtra("title", TTCManager.getCommonContext().getString(R.string.fertility_alert_text));
                    intent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_fert_alert_message));
                    intent.putExtra("not_id", 1200000000);
                    PendingIntent pending_intent = PendingIntent.getBroadcast(TTCManager.getCommonContext(), (CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + 1200000000), intent, PendingIntent
                            .FLAG_IMMUTABLE);
                    if (pending_intent != null && alarmTime > 0) {
                        // everyday same time
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pending_intent);
                        DisplayLogger.instance().debugLog(false, "LOG", "Alarm set for alarmTime " + alarmTime);
                    }
                    simpleAlarmInfo = simpleAlarmInfo + CalendarViewUtils.getYyyymmddFromCalendar(alarmCalendar) + ",";
                    DisplayLogger.instance().debugLog(false, "LOG", "notInfo-> " + simpleAlarmInfo);
                }
                // The trailing comma is trimmed so each entry parses as an integer during removal.
                if (simpleAlarmInfo.length() > 0) {
                    simpleAlarmInfo = simpleAlarmInfo.substring(0, simpleAlarmInfo.length() - 1);
                }
                DisplayLogger.instance().debugLog(false, "TTCManager", "generateTTCFertilityMedicineNotification notInfo-> " + simpleAlarmInfo);

                // The record is written even when empty, replacing whatever was cleared before.
                ApplicationPeriodTrackerLite.setTTCFertilityMedsNotificationFireDate(simpleAlarmInfo);
            }
        }
    }

    /**
     * Reads the stored comma-separated yyyymmdd list and cancels each alarm, using its date plus
     * 1200000000 as the request code. It then clears the record.
     */
    public static void removeTTCFertilityNotification() {
        // cancel every scheduled fertility medicine alarm that was stored
        String fertInfo = ApplicationPeriodTrackerLite.getTTCFertilityMedsNotificationFireDate();
        if (fertInfo.length() > 0) {
            if (fertInfo.length() > 0) {
                String infoArray[] = fertInfo.split(",");
                for (int index = 0; index < infoArray.length; index++) {
                    // Each entry must be a plain integer, and the sum reproduces the request code
                    // used in generateTTCFertilityMedicineNotification for that day.
                    int alarmID = Integer.valueOf(infoArray[index]) + 1200000000;
                    DisplayLogger.instance().debugLog(true, "TTCManager", "removeTTCFertilityNotification alarmID: " + alarmID);
                    Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
                    Intent notificationReceiverIntent = new Intent(context, AlarmReceiver.class);
                    notificationReceiverIntent.putExtra("title", TTCManager.getCommonContext().getString(R.string.fertility_alert_text));
                    notificationReceiverIntent.putExtra("text", TTCManager.getCommonContext().getString(R.string.ttc_fert_alert_message));
                    notificationReceiverIntent.putExtra("not_id", 1200000000);
                    PendingIntent pendingIntentNotification = PendingIntent.getBroadcast(context,
                            alarmID, notificationReceiverIntent,PendingIntent
                                    .FLAG_IMMUTABLE);
                    if (pendingIntentNotification != null) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        am.cancel(pendingIntentNotification);
                    }
                }
            }
        }
        // The record is cleared unconditionally, so a repeat call finds nothing to cancel.
        ApplicationPeriodTrackerLite.setTTCFertilityMedsNotificationFireDate("");
    }
}
