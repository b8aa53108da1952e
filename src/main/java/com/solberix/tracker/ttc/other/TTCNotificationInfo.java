/*
 * Holds one fertility notification's settings: a yyyymmdd date, a time string, and the selected
 * alert start and end indexes, along with year, month, day, hour, minute and am/pm fields derived
 * from them. The constructors and setDate/setTime keep both forms in step, while the single-field
 * setters change only the derived field. getSharedPrefString writes "date,time,start,end", and the
 * String constructor reads that format back. The time string is "hour:minute:0:ampm", with a
 * 12-hour hour and ampm 1 meaning PM.
 */
package com.solberix.tracker.ttc.other;

import com.solberix.tracker.utils.CalendarViewUtils;

import java.util.Calendar;
import java.util.Locale;

public class TTCNotificationInfo {
	private int date;
	private String time;
	private int alertStartIndex;
	private int alertEndIndex;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private int ampm;

	public static int UNTIL_OVULATION_INDEX = -1;
	public static int LAST_DAY_CYCLE_INDEX = -2;

	public TTCNotificationInfo(){
		date = 0;
		time = "";
		alertStartIndex = 0;
		alertEndIndex = 0;

		year = 0;
		month = 0;
		day = 0;

		hour = 0;
		minute=0;
		ampm=0;
	}

	public TTCNotificationInfo(int _date, String _time, int _alertStartIndex, int _alertEndIndex) {
		this.date = _date;
		this.time = _time;
		this.alertStartIndex = _alertStartIndex;
		this.alertEndIndex = _alertEndIndex;

		breakDownDate();
		breakDownTime();
	}

	/**
	 * An empty string gives all zeros. Otherwise at least four comma-separated pieces are
	 * required, with numeric date and indexes, or the parse throws.
	 */
	public TTCNotificationInfo(String object) {
		if(object.length() > 0) {
			String []pieces = object.split(",");
			this.date = Integer.valueOf(pieces[0]);
			breakDownDate();
			this.time = pieces[1];

			breakDownTime();

			this.alertStartIndex = Integer.valueOf(pieces[2]);
			this.alertEndIndex = Integer.valueOf(pieces[3]);
		}else{
			date = 0;
			time = "";
			alertStartIndex = 0;
			alertEndIndex = 0;

			year = 0;
			month = 0;
			day = 0;

			hour = 0;
			minute=0;
			ampm=0;
		}
	}

	public int getDate(){
		return date;
	}

	public int getMonth(){
		return month;
	}
	public int getYear(){
		return year;
	}
	public int getDay(){
		return day;
	}

	public String getTime(){
		return time;
	}

	public int getHour(){
		return hour;
	}

	/* return hour object in 24 military time */
	public int getHourMilitary(){
		int militaryHour = hour;
		//convert from 12 to 24 hours
		if(ampm == 1) {
			if (militaryHour < 12) {
				militaryHour = militaryHour + 12;
			}
		}else{ //AM
			if(militaryHour == 12){
				militaryHour = 0; //convert 12AM to 24 hours
			}
		}
		return militaryHour;
	}

	public int getMinute(){
		return minute;
	}

	public int getAmpm(){
		return ampm;
	}

	public int getSelectedStartIndex(){
		return alertStartIndex;
	}

	public int getSelectedEndIndex(){
		return alertEndIndex;
	}

	/**
	 * Only the stored date, time string and indexes are compared, so single-field setter changes
	 * that did not rebuild those fields go unnoticed.
	 */
	public boolean hasDifference(TTCNotificationInfo info){
		if(info.getDate() != date){
			return true;
		}
		if(!info.getTime().equalsIgnoreCase(time)){
			return true;
		}
		if(info.getSelectedStartIndex() != alertStartIndex){
			return true;
		}
		if(info.getSelectedEndIndex() != alertEndIndex){
			return true;
		}
		return false;
	}

	public void setDate(int _date){
		date = _date;
		breakDownDate();
	}

	/**
	 * _hour is on a 24-hour clock. Any hour of 12 or more forces PM, so 15 becomes 3 PM and 12
	 * stays 12 PM, while 0 becomes 12 AM. Below 12 the passed _ampm is kept, so (9, 0, 1) gives 9
	 * PM.
	 */
	public void setTime(int _hour, int _minute, int _ampm){
		hour = _hour;
		minute = _minute;
		ampm = _ampm;
		if(hour >= 12){
			ampm = 1;
			if(hour > 12) {
				hour = hour - 12;
			}
		}else{ //AM
			//convert from 24 hours to 12
			if(hour==0){
				hour=12;
			}
		}
		formTime();
	}

	public void setYear(int _year){
		year = _year;
	}

	public void setMonth(int _month){
		month = _month;
	}

	public void setDay(int _day){
		day = _day;
	}

	public void setHour(int _hour){
		hour = _hour;
	}

	public void setMinute(int _minute){
		minute = _minute;
	}

	public void setSelectedStartIndex(int _alertStartIndex){
		alertStartIndex = _alertStartIndex;
	}

	public void setSelectedEndIndex(int _alertEndIndex){
		alertEndIndex = _alertEndIndex;
	}

	public String formatTime(){

		String amPM = "AM";
		if (ampm == 1) {
			amPM = "PM";
		}

		// Minutes are zero-padded, so hour 3, minute 5, PM prints "3:05 PM".
		return String.format(Locale.getDefault(), "%d:%02d %s", hour, minute, amPM);
	}

	public String formatDate(){
		return CalendarViewUtils.getDateString(date,true);
	}

	public String getSharedPrefString(){
		// The field order matches what the String constructor reads back.
		return String.format(Locale.getDefault(), "%s,%s,%d,%d", date, time, alertStartIndex, alertEndIndex);
	}

	private void breakDownDate(){
		// A date of 0 means unset, and month comes from Calendar.MONTH, so it is 0-based.
		if(date != 0) {

			Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(date);

			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
		}else{
			year = 0;
			month = 0;
			day = 0;
		}
	}

	private void formDate(){
		Calendar temp = Calendar.getInstance();
	    // month is expected 0-based, as breakDownDate produces it, and the current time of day is
	    // left on the calendar.
	    temp.set(Calendar.MONTH, month);
		temp.set(Calendar.DAY_OF_MONTH, day);
		temp.set(Calendar.YEAR, year);
		date = CalendarViewUtils.getYyyymmddFromCalendar(temp);
	}

	// time is stored as hour:minute:0:ampm
	private void breakDownTime(){
		if(time != null && time.length() > 0) {
			// The third part is always 0 and is skipped, while a null or empty time leaves hour,
			// minute and ampm unchanged.
			String[] parts = time.split(":");
			hour = Integer.valueOf(parts[0]);
			minute = Integer.valueOf(parts[1]);
			ampm = Integer.valueOf(parts[3]);
		}
	}

	private void formTime(){
		time = String.format(Locale.getDefault(), "%d:%d:%d:%d", hour, minute, 0, ampm);
	}

}
