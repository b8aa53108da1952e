/*
 * Schedules and cancels custom reminder alarms as AlarmManager broadcasts to AlarmReceiver, and
 * wraps the app-level lists of custom and birth-control alarms. The scheduling methods follow one
 * path: set a Calendar to the requested time, move it one period ahead if it is not after the
 * current minute, measure the gap with getAlarmInMilliseconds and arm a PendingIntent keyed by the
 * caller's alarm id. Daily, weekly and every-X-days alarms repeat; a monthly alarm fires once and
 * carries its date fields in the intent. Static fields also hold JSON notification details and a
 * tapped flag, and helpers handle the post-notifications permission.
 */
package com.solberix.tracker.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.AlarmReceiver;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsUtils {

    /**
     * Passed to AlarmReceiver as not_id; every alarm of one kind carries the same value, whatever
     * its alarm id.
     */
    private static final int WEEKLY_ALERT_NOT_ID = 2545;
    private static final int DAILY_ALERT_NOT_ID = 1545;
    private static final int MONTHLY_ALERT_NOT_ID = 3545;
    private static final int XDAYS_ALERT_NOT_ID = 4545;

    /**
     * Request code given to CommonUtils.showPermissionRequest for the post-notifications
     * permission.
     */
    public static final int PERMISSION_POST_NOTIFICATION = 1039;

    /**
     * Created on first use by setFCMDataDetail and set back to null by clearFCMObject; read
     * through getFCMDataDetail.
     */
    private static JSONObject socialFCMDataObject;
    private static boolean isSocialNotificationTapped;

    /**
     * Action of the local broadcast sent by sendNotificationPermissionBroadcast; receivers must
     * register for this same string.
     */
    public static String NOTIFICATION_PERMISSION_BROADCAST = "NotificationPermission";

    /**
     * Takes the hashCode of a random UUID, so the id can be any int, negative included, and two
     * calls can rarely return the same value.
     */
    public static int generateCustomAlarmID(){
        UUID idOne = UUID.randomUUID();
        return idOne.hashCode();
    }

    /**
     * hour goes into Calendar.HOUR, the 12-hour field, with amOrPM as Calendar.AM or Calendar.PM;
     * hour 12 rolls into the next half-day. Example: at 15:20, hour 3, minutes 0 and PM give 15:00
     * today, which is past, so the first alarm is 15:00 tomorrow, repeating every INTERVAL_DAY.
     */
    public static void dailyCustomAlert( int idAlarm, int hour, int minutes, int amOrPM, String message, Context context){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", "Daily Alarm");
        intent.putExtra("text", message);
        intent.putExtra("not_id", DAILY_ALERT_NOT_ID);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.set(Calendar.HOUR, hour);
        calendarCurrent.set(Calendar.MINUTE, minutes);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.AM_PM, amOrPM);
        // A first time already past is moved on to the next one.
        if (getAlarmInMilliseconds(calendarCurrent) <= 0) {
            calendarCurrent.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Recomputed after the shift so the trigger time reflects the moved date.
        long milliseconds = getAlarmInMilliseconds(calendarCurrent);

        // With idAlarm as request code this is the PendingIntent that deleteCustomAlarmFromManager
        // rebuilds to cancel the alarm; extras play no part in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idAlarm, intent, PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null && milliseconds > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    /**
     * dayOfWeek uses Calendar numbering, 1 for Sunday to 7 for Saturday, and the day is set within
     * the current week; a past time moves 7 days on and then repeats every 7 * INTERVAL_DAY.
     * Example: on a Thursday, dayOfWeek 2, Monday, is already past and first fires next Monday.
     */
    public static void weeklyCustomAlert(int idAlarm, int dayOfWeek, int hour, int minutes, int amOrPM, String message){
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", "Weekly Alarm");
        intent.putExtra("text", message);
        intent.putExtra("not_id", WEEKLY_ALERT_NOT_ID);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        calendarCurrent.set(Calendar.HOUR, hour);
        calendarCurrent.set(Calendar.MINUTE, minutes);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.AM_PM, amOrPM);
        // A first time already past is moved on to the next one.
        if (getAlarmInMilliseconds(calendarCurrent) <= 0) {
            calendarCurrent.add(Calendar.DAY_OF_YEAR, 7);
        }

        long milliseconds = getAlarmInMilliseconds(calendarCurrent);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idAlarm, intent, PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null && milliseconds > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
        }
    }

    /**
     * month is a Calendar month, 0 for January; the alarm fires once through set, and the intent
     * carries type, alarmID and the date and time fields for the receiver.
     */
    public static void monthlyCustomAlert(int idAlarm, int month, int day, int hour, int minutes, int amOrPM, String message, Context context){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", "Monthly Alarm");
        intent.putExtra("text", message);
        intent.putExtra("type", "2");
        intent.putExtra("alarmID", idAlarm);
        // The month is kept in 0..11 for AlarmReceiver's re-arm; the alarm's time below still
        // takes the number given, which Calendar rolls into the next year.
        intent.putExtra("month", month % 12);
        intent.putExtra("day", day);
        intent.putExtra("hour", hour);
        intent.putExtra("minute", minutes);
        intent.putExtra("ampm", amOrPM);
        intent.putExtra("not_id", MONTHLY_ALERT_NOT_ID);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

        Calendar calendarCurrent = Calendar.getInstance();
        // The date is set in the current year and Calendar is lenient, so a day beyond the month's
        // end rolls forward: month 1 with day 30 lands in early March.
        calendarCurrent.set(Calendar.MONTH, month);
        calendarCurrent.set(Calendar.DAY_OF_MONTH, day);
        calendarCurrent.set(Calendar.HOUR, hour);
        calendarCurrent.set(Calendar.MINUTE, minutes);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.AM_PM, amOrPM);
        // A first time already past is moved on to the next one, and the month that
        // AlarmReceiver re-arms from with it.
        if (getAlarmInMilliseconds(calendarCurrent) <= 0) {
            // Only one month is added. Example: asked on June 20 for month 4, May, day 10, the
            // date moves to June 10, which is still past, so the positive check below leaves the
            // alarm unarmed.
            calendarCurrent.add(Calendar.MONTH, 1);
            intent.putExtra("month", (month + 1) % 12);
        }

        long milliseconds = getAlarmInMilliseconds(calendarCurrent);

        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with this request
        // code, so re-arming an alarm id sends the new month and time.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idAlarm, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null && milliseconds > 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, pendingIntent);
        }
    }

    /**
     * The first alarm is today at the given time, or days later if that is past, and it then
     * repeats every days days. Example: days 3 at 08:00 with the clock at 09:00 first fires at
     * 08:00 three days on, then every three days.
     */
    public static void xdaysCustomAlert(int idAlarm, int days, int hour, int minutes, int amOrPM, String message){
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", "Every X Days Alarm");
        intent.putExtra("text", message);
        intent.putExtra("not_id", XDAYS_ALERT_NOT_ID);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);

        Calendar calendarCurrent = Calendar.getInstance();
        calendarCurrent.set(Calendar.HOUR, hour);
        calendarCurrent.set(Calendar.MINUTE, minutes);
        calendarCurrent.set(Calendar.SECOND, 0);
        calendarCurrent.set(Calendar.MILLISECOND, 0);
        calendarCurrent.set(Calendar.AM_PM, amOrPM);
        // A first time already past is moved on to the next one.
        if (getAlarmInMilliseconds(calendarCurrent) <= 0) {
            calendarCurrent.add(Calendar.DAY_OF_YEAR, days);
        }

        long milliseconds = getAlarmInMilliseconds(calendarCurrent);
        // 86400000 is 24 * 60 * 60 * 1000, the milliseconds in a day; the L suffix makes the
        // product long, so large day counts do not overflow int.
        long allMillis = days * 86400000L;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idAlarm, intent, PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null && milliseconds > 0) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + milliseconds, allMillis, pendingIntent);
        }
    }

    /**
     * Returns how far datetime lies after the start of the current minute; zero or less counts as
     * past for the scheduling methods. Example: at 14:05:37 a target of 14:05:00 gives 0, so a
     * target in the current minute is treated as past.
     */
    public static long getAlarmInMilliseconds(Calendar datetime){

        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        long miliseconds = currentDate.getTimeInMillis();
        return datetime.getTimeInMillis() - miliseconds;
    }

    /**
     * Rebuilds a PendingIntent with the same request code and an AlarmReceiver intent; intent
     * matching ignores extras, so this matches the scheduled one and cancel stops it. The stored
     * list entry is left to removeAlarmFromPreferences.
     */
    public static void deleteCustomAlarmFromManager(int idAlarm){
        Context context = ApplicationPeriodTrackerLite.getInstance().getBaseContext();
        PendingIntent pi = PendingIntent.getBroadcast(context, idAlarm, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        if(pi != null){
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE);
            alarmManager.cancel(pi);
        }


    }

    /**
     * The custom-alarm list lives in ApplicationPeriodTrackerLite under tag_alarm_custom; the
     * birth-control helpers below make the same calls with TAG_BIRTH_CONTROL_CUSTOM_ALARM.
     */
    public static void removeAlarmFromPreferences(String value){
        ApplicationPeriodTrackerLite.removeCustomAlarm(value, "tag_alarm_custom");
    }

    public static void saveCustomAlarmToPreferences(String id){
        ApplicationPeriodTrackerLite.addCustomAlarm(id, "tag_alarm_custom");
    }

    public static ArrayList<String> getCustomAlarmsFromPreferences(){
        return ApplicationPeriodTrackerLite.getCustomAlarmArray("tag_alarm_custom");
    }

    /**
     * Maps Calendar day numbers 1, Sunday, through 7, Saturday, to localized long names; any other
     * value gives an empty string.
     */
    public static String getDayOfWeekStringWithInt(int dayOfWeek){
        String strDay = "";
        switch (dayOfWeek) {
            case 1:
                strDay = ApplicationPeriodTrackerLite.getInstance().getString(R.string.sunday_long);
                break;
            case 2:
                strDay = ApplicationPeriodTrackerLite.getInstance().getString(R.string.monday_long);
                break;
            case 3:
                strDay = ApplicationPeriodTrackerLite.getInstance().getString(R.string.tuesday_long);
                break;
            case 4:
                strDay = ApplicationPeriodTrackerLite.getInstance().getString(R.string.wednesday_long);
                break;
            case 5:
                strDay = ApplicationPeriodTrackerLite.getInstance().getString(R.string.thursday_long);
                break;
            case 6:
                strDay = ApplicationPeriodTrackerLite.getInstance().getString(R.string.friday_long);
                break;
            case 7:
                strDay = ApplicationPeriodTrackerLite.getInstance().getString(R.string.saturday_long);
                break;
        }
        return strDay;
    }

    /**
     * Returns null for null input; otherwise String.split drops trailing empty parts and does no
     * trimming, so "a,b," gives [a, b] and "" gives a list holding one empty string.
     */
    public static ArrayList<String> getArrayFromCommaSeparatedString(String string) {
        ArrayList<String> list = null;
        if (string != null) {
            String[] split = string.split(",");
            if (split != null) {
                list = new ArrayList<String>();
                for (int i = 0; i < split.length; i++) {
                    list.add(split[i]);
                }
            }
        }
        return list;
    }

    /**
     * Joins with commas and no trailing comma: null gives null and an empty list gives "". An
     * element that contains a comma comes back as two after getArrayFromCommaSeparatedString.
     */
    public static String convertArrayToString(ArrayList<String> myList){
        String listString = null;
        if (myList != null) {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < myList.size(); k++) {
                sb.append(myList.get(k));
                if (k + 1 < myList.size()) {
                    sb.append(",");
                }
            }
            listString = sb.toString();
        }

        return listString;
    }

    public static boolean isAlarmNamePresent(String value, String field) {
        return ApplicationPeriodTrackerLite.isCustomAlarmPresent(value, field);
    }

    public static boolean hasSavedAlerts() {

        // Evaluates left to right and stops at the first true, so the alert slot checks run only
        // when no custom alarm is stored.
        boolean existSavedAlarm = ((getCustomAlarmsFromPreferences() != null && getCustomAlarmsFromPreferences().size() > 0) || hasSavedPeriodAlert() || hasSavedFertilityAlert() || hasSavedOvulationAlert());
        return existSavedAlarm;
    }

    public static boolean hasSavedPeriodAlert() {
        // Checks slots 0 through 5; each stored value must be non-null, since length() is called
        // on it directly.
        return ApplicationPeriodTrackerLite.getAlarmPeriod(0).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmPeriod(1).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmPeriod(2).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmPeriod(3).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmPeriod(4).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmPeriod(5).length() > 0;
    }

    public static boolean hasSavedFertilityAlert() {
        // Same six-slot check as hasSavedPeriodAlert, on the fertility alert slots.
        return ApplicationPeriodTrackerLite.getAlarmFertility(0).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmFertility(1).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmFertility(2).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmFertility(3).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmFertility(4).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmFertility(5).length() > 0;
    }

    public static boolean hasSavedOvulationAlert() {
        // Same six-slot check, on the ovulation alert slots.
        return ApplicationPeriodTrackerLite.getAlarmOvulation(0).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmOvulation(1).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmOvulation(2).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmOvulation(3).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmOvulation(4).length() > 0 ||
               ApplicationPeriodTrackerLite.getAlarmOvulation(5).length() > 0;
    }

    //BIRTH CONTROL

    public static String TAG_BIRTH_CONTROL_CUSTOM_ALARM = "birth_control_custom_alarm_key";

    public static void removeBirthControlCustomAlarmFromPreferences(String value){
        ApplicationPeriodTrackerLite.removeCustomAlarm(value, TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    public static void saveBirthControlCustomAlarmToPreferences(String id){
        ApplicationPeriodTrackerLite.addCustomAlarm(id, TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    public static ArrayList<String> getBirthControlCustomAlarmsFromPreferences(){
        return ApplicationPeriodTrackerLite.getCustomAlarmArray(TAG_BIRTH_CONTROL_CUSTOM_ALARM);
    }

    /**
     * Adds or overwrites key, creating the object on first use; a null value removes the key, and
     * a JSONException, thrown for example for a null key or a non-finite number, is printed and
     * ignored.
     */
    public static void setFCMDataDetail(String key, Object value) {
        if (socialFCMDataObject == null) {
            socialFCMDataObject = new JSONObject();
        }
        try {
            socialFCMDataObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null when no object exists or key is absent, since JSONObject.get throws for a
     * missing key.
     */
    private static Object getFCMDataDetail(String key) {
        if (socialFCMDataObject != null) {
            try {
                return socialFCMDataObject.get(key);
            } catch (JSONException jsonException) {
                return null;
            }
        }

        return null;
    }

    /**
     * After this every lookup returns null until setFCMDataDetail is called again.
     */
    public static void clearFCMObject() {
        socialFCMDataObject = null;
    }

    /**
     * Picks the id keys to copy by type: for example, post_comment copies post_id and comment_id.
     * An unknown type gives a map with only type, and a missing type gives an empty map; each id
     * key listed for the type must be present, as toString is called on the lookup directly.
     */
    public static Map<String, String> getSocialNotificationData() {
        Map<String, String> data = new HashMap<>();

        Object object = getFCMDataDetail("type");
        if (object != null) {
            String type = object.toString();
            data.put("type", type);
            switch(type) {
                case "post":
                    data.put("post_id", getFCMDataDetail("post_id").toString());
                    break;
                case "profile":
                    data.put("user_id", getFCMDataDetail("user_id").toString());
                    break;
                case "post_conversation":
                    data.put("post_id", getFCMDataDetail("post_id").toString());
                    data.put("conversation_id", getFCMDataDetail("conversation_id").toString());
                    break;
                case "post_answer":
                    data.put("post_id", getFCMDataDetail("post_id").toString());
                    data.put("answer_id", getFCMDataDetail("answer_id").toString());
                    break;
                case "post_comment":
                    data.put("post_id", getFCMDataDetail("post_id").toString());
                    data.put("comment_id", getFCMDataDetail("comment_id").toString());
                    break;
                case "post_answer_conversation":
                    data.put("post_id", getFCMDataDetail("post_id").toString());
                    data.put("answer_id", getFCMDataDetail("answer_id").toString());
                    data.put("conversation_id", getFCMDataDetail("conversation_id").toString());
                    break;
                case "post_comment_conversation":
                    data.put("post_id", getFCMDataDetail("post_id").toString());
                    data.put("comment_id", getFCMDataDetail("comment_id").toString());
                    data.put("conversation_id", getFCMDataDetail("conversation_id").toString());
                    break;
            }
        }
        return data;
    }

    /**
     * Matches against six fixed tag names, ignoring letter case; null gives false.
     */
    public static boolean isTagSocialWebTag(String tag) {
        return tag != null && (tag.equalsIgnoreCase("WS_OWNPOST_NEWREPLY") ||
        tag.equalsIgnoreCase("WS_OWNPOST_NEWMAINREPLY") ||
        tag.equalsIgnoreCase("WS_NEW_FOLLOWER") ||
        tag.equalsIgnoreCase("WS_FOLLOWEDPOST_NEWREPLIES") ||
        tag.equalsIgnoreCase("WS_FOLLOWEDPOST_NEWMAINREPLIES") ||
        tag.equalsIgnoreCase("WS_FOLLOWEDUSER_NEWPOST"));
    }

    /**
     * False when no tag detail is stored, otherwise true only for WS_NEW_FOLLOWER in any letter
     * case.
     */
    public static boolean isTagNewFollowerTag() {
        boolean isTagNewFollower = false;
        Object object = getFCMDataDetail("tag");
        if (object != null) {
            String tag = object.toString();
            return tag != null && tag.equalsIgnoreCase("WS_NEW_FOLLOWER");
        }
        return isTagNewFollower;
    }


    public static boolean isSocialNotificationTapped() {
        return isSocialNotificationTapped;
    }

    public static void setIsSocialNotificationTapped(boolean isTappedValue) {
        isSocialNotificationTapped = isTappedValue;
    }

    //POST PERMISSION
    public static void processNotificationPermission(Activity callerActivity, String message) {
        // Requests the permission only while it is not granted; callers can gate this with
        // shouldCheckForNotificationPermission.
        if (ContextCompat.checkSelfPermission(callerActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request the post notifications permission
            CommonUtils.showPermissionRequest(callerActivity,
                    Manifest.permission.POST_NOTIFICATIONS,
                    PERMISSION_POST_NOTIFICATION, message);
        }
    }

    public static boolean shouldCheckForNotificationPermission() {
        // True on API level 33, TIRAMISU, and above, where posting notifications needs this
        // runtime permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static void sendNotificationPermissionBroadcast() {
        Intent intent = new Intent(NOTIFICATION_PERMISSION_BROADCAST);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // for the same action get it; the intent carries no extras.
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
}
