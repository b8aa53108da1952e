/*
 * Models one sleep record as start and end Calendars plus a source type, with a Fitbit log id and
 * duration used only for the Fitbit type. JSON stores each end as two integers, a yyyymmdd date
 * and an hhmmss time, and the XML backup uses the same split. Both writers add the Fitbit fields
 * only for that type. Duration is the stored Fitbit value for Fitbit records and the span between
 * the Calendars otherwise. The static helpers turn second counts into hour and hour:minute text.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Sleep implements Serializable{

    //Constant Variables
    public static final String TYPE_NAME = "sleep";
    /**
     * These codes are written as plain integers to JSON and XML, so their values must stay fixed.
     */
    public static final int SLEEP_TYPE_RESERVED = 0;
    public static final int SLEEP_TYPE_CUSTOM = 1;
    public static final int SLEEP_TYPE_HEALTHKIT = 2;
    public static final int SLEEP_TYPE_FITBIT = 3;

    //Private Variables
    private Calendar startDateTime = null, endDateTime = null;
    /**
     * Records from the no-argument constructor start as the custom type.
     */
    private int type = SLEEP_TYPE_CUSTOM;
    private String fbLogId;
    private long fbDuration;

    public Sleep(){}

    public Sleep(final Calendar startDateTime, final Calendar endDateTime, final int type){
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        this.type = type;
    }

    //Setter and Getters
    public int getType() {
        return type;
    }

    public Calendar getStartDateTime() {
        return startDateTime;
    }

    public Calendar getEndDateTime() {
        return endDateTime;
    }

    public void setStartDateTime(final Calendar startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setEndDateTime(final Calendar endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public void setFbLogId(final String fbLogId) {
        this.fbLogId = fbLogId;
    }

    public void setFbDuration(final long fbDuration) {
        this.fbDuration = fbDuration;
    }

    //Other Functions
    //Get total sleep duration in seconds.
    //For sleep imported from Fitbit the stored Fitbit duration is returned.
    public long getSleepDurationInSeconds(){
        // For Fitbit records the Calendars are ignored, so fbDuration must have been set,
        // otherwise this returns 0.
        if(type == SLEEP_TYPE_FITBIT){
            return fbDuration;
        } else {
            return CalendarViewUtils.getSecondsBetweenCalendars(this.startDateTime, this.endDateTime);
        }
    }

    public String getStartEndTime(){
        // If either end is missing the result is an empty string rather than a half-filled range.
        if(this.startDateTime != null && this.endDateTime != null) {
            return CalendarViewUtils.getTimeString(this.startDateTime, true) + " - " +
                    CalendarViewUtils.getTimeString(this.endDateTime, true);
        } else {
            return "";
        }
    }

    public String getFbLogId() {
        return fbLogId;
    }

    public long getFbDuration() {
        return fbDuration;
    }

    /**
     * Each end's date and time are written as separate elements by the same helpers the JSON
     * writer uses. The Fitbit elements, when present, come before the type element.
     */
    public String getXMLBackupString(){
        String startYYYYMMDDstr = "\t\t\t\t\t<start_yyyymmdd>"+CalendarViewUtils.getYyyymmddFromCalendar(this.startDateTime)+"</start_yyyymmdd>\n";
        String startHHMMSSstr = "\t\t\t\t\t<start_hhmmss>"+CalendarViewUtils.getHhmmssFromCalendar(this.startDateTime)+"</start_hhmmss>\n";
        String endYYYYMMDDstr = "\t\t\t\t\t<end_yyyymmdd>"+CalendarViewUtils.getYyyymmddFromCalendar(this.endDateTime)+"</end_yyyymmdd>\n";
        String endHHMMSSstr = "\t\t\t\t\t<end_hhmmss>"+CalendarViewUtils.getHhmmssFromCalendar(this.endDateTime)+"</end_hhmmss>\n";
        String typeStr = "\t\t\t\t\t<type>"+this.type+"</type>\n";
        StringBuilder sleepInfoXML = new StringBuilder("\t\t\t\t<sleep_info>\n");
        sleepInfoXML.append(startYYYYMMDDstr);
        sleepInfoXML.append(startHHMMSSstr);
        sleepInfoXML.append(endYYYYMMDDstr);
        sleepInfoXML.append(endHHMMSSstr);
        if(this.type == SLEEP_TYPE_FITBIT) {
            String metStr = "\t\t\t\t\t<fb_log_id>" + this.fbLogId + "</fb_log_id>\n";
            String nameStr = "\t\t\t\t\t<fb_duration>" + this.fbDuration + "</fb_duration>\n";
            sleepInfoXML.append(metStr).append(nameStr);
        }
        sleepInfoXML.append(typeStr).append("\t\t\t\t</sleep_info>\n");
        return sleepInfoXML.toString();
    }

    public JSONObject getOtherDataJSON(){
        try{
            JSONObject otherInfoJSON = new JSONObject();
            otherInfoJSON.put("start_yyyymmdd", CalendarViewUtils.getYyyymmddFromCalendar(this.startDateTime));
            otherInfoJSON.put("start_hhmmss", CalendarViewUtils.getHhmmssFromCalendar(this.startDateTime));
            otherInfoJSON.put("end_yyyymmdd", CalendarViewUtils.getYyyymmddFromCalendar(this.endDateTime));
            otherInfoJSON.put("end_hhmmss", CalendarViewUtils.getHhmmssFromCalendar(this.endDateTime));
            if(this.type == SLEEP_TYPE_FITBIT) {
                otherInfoJSON.put("fb_log_id", this.fbLogId);
                otherInfoJSON.put("fb_duration", this.fbDuration);
            }
            otherInfoJSON.put("type", this.type);
            return otherInfoJSON;
        } catch (final JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Missing dates and times read as 0 and go to the Calendar helper as 0. A missing type reads
     * as 0, the reserved type. Fitbit fields are read only for the Fitbit type, so for other types
     * any earlier fbLogId and fbDuration on this object stay as they were.
     */
    public void setDetailsFromJSONObject(final JSONObject otherInfoJSON){
        if(otherInfoJSON != null){
            DisplayLogger.instance().debugLog(false, "Sleep", "setDetailsFromJSONObject-> "+otherInfoJSON.toString());
            int start_yyyymmdd = otherInfoJSON.optInt("start_yyyymmdd"), start_hhmmss = otherInfoJSON.optInt("start_hhmmss");
            int end_yyyymmdd = otherInfoJSON.optInt("end_yyyymmdd"), end_hhmmss = otherInfoJSON.optInt("end_hhmmss");

            convertToStartDateTime(start_yyyymmdd, start_hhmmss);
            convertToEndDateTime(end_yyyymmdd, end_hhmmss);

            this.type = otherInfoJSON.optInt("type");
            if(this.type == SLEEP_TYPE_FITBIT) {
                this.fbLogId = otherInfoJSON.optString("fb_log_id");
                this.fbDuration = otherInfoJSON.optLong("fb_duration");
            }
        }
    }

    public void convertToStartDateTime(final int startYyyymmdd, final int startHhmmss){
        this.startDateTime = CalendarViewUtils.getCalendarFromYmdAndHms(startYyyymmdd, startHhmmss);
    }

    public void convertToEndDateTime(final int endYyyymmdd, final int endHhmmss){
        this.endDateTime = CalendarViewUtils.getCalendarFromYmdAndHms(endYyyymmdd, endHhmmss);
    }

    /** convert time duration of seconds to hours and minutes format;
     * @param timeDuration - time duration in seconds that needs to be converted
     * @return return hours and minute(ex. 2:15) or return empty string if duration < 1
     * */
    public static String convertToHoursMinute(final long timeDuration){
        if(timeDuration > 0L){
            // The duration is rounded to whole minutes, then split into hours and minutes. For
            // example, 8100 seconds gives 135 minutes, so "2:15".
            final long totalMinutes = Math.round(timeDuration / 60.0);
            // Rounding happens before the split, so 3599 seconds rounds to 60 minutes and shows
            // "1:00". 29 seconds rounds to 0 and shows "0:00".
            final int hour = (int) (totalMinutes / 60);
            final int minute = (int) (totalMinutes % 60);

            return String.format(Locale.getDefault(), "%d:%02d", hour, minute);
        } else {
            return "";
        }
    }

    //Get time display with hours and minute
    public static String getHoursMinuteDisplay(final long durationSeconds){
        DisplayLogger.instance().debugLog(true, "Sleep", "getHoursMinuteDisplay-> "+durationSeconds);
        final String hoursMinuteText = convertToHoursMinute(durationSeconds);
        // The empty text for non-positive durations is returned as is, without the hours wrapper.
        if(hoursMinuteText.length() > 0){
            return CommonUtils.getCommonContext().getString(R.string.sleep_hours_value, hoursMinuteText);
        } else {
            return hoursMinuteText;
        }
    }

    public static String getHourString(final int hourValue) {
        // One hour gets its own singular text, and every other value, including 0, is formatted
        // into the plural text.
        if(hourValue == 1){
            return CommonUtils.getCommonContext().getString(R.string.sleep_1_hour_value);
        } else {
            return CommonUtils.getCommonContext().getString(R.string.sleep_hours_value, ""+hourValue);
        }
    }

    public static int convertSecondsToHour(final int durationSeconds){
        // Integer division drops the remainder, so 5400 seconds gives 1 and 3599 gives 0.
        return durationSeconds/3600;
    }

    public static int convertHourToSeconds(final int durationHour){
        return durationHour*3600;
    }

}
