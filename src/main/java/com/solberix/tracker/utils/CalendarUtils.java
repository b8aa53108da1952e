/*
 * Overwrites the date and time fields of an existing Calendar in place, either from separate
 * values or from another Calendar. The month is zero-based, as in Calendar.set, and the
 * milliseconds keep whatever value they had.
 */
package com.solberix.tracker.utils;

import java.util.Calendar;

/**
 * Custom Calendar Utilities
 */
public class CalendarUtils {


    public static void updateCalendarValues(Calendar calendar, int year, int month, int day, int hour, int minutes, int seconds) {
        calendar.set(year, month, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
    }
    public static void copyCalendarValues(Calendar sourceDate, Calendar calendar) {
        calendar.set(sourceDate.get(Calendar.YEAR), sourceDate.get(Calendar.MONTH), sourceDate.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, sourceDate.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, sourceDate.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, sourceDate.get(Calendar.SECOND));
    }
}
