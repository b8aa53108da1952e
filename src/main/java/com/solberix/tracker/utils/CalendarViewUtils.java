/*
 * Converts between Calendar objects and packed integers (yyyymmdd for dates, hhmmss for times),
 * measures the gaps between calendars, and formats dates and times using month and weekday names
 * from the app's string resources. It also derives ovulation dates from stored records and builds
 * the rounded backgrounds for calendar views. The packed forms let dates be stored and compared as
 * plain ints. Most formatters accept either a Calendar or a packed date, which they unpack through
 * getCalendarFromYyyymmdd first. In most helpers a null calendar gives 0 or an empty string
 * instead of throwing.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Custom Calendar View Utilities
 */
public class CalendarViewUtils {

    public static final int COLOR_PERIOD_DAY_MEDIUM = 0xFFF98197;
    public static final int COLOR_FERTILE_DAY = 0xFF498001;
    public static final int COLOR_FUTURE_PERIOD_DAY = 0xFF9E9B9B;


    /**
     * Builds the day through getCalendarFromYyyymmdd, then sets the time argument as HOUR_OF_DAY
     * and period as MINUTE with seconds zeroed; the milliseconds keep the current clock value.
     */
    public static Calendar getCalendarFromYyyymmddTimeComponents(int date, int time, int period) {
        Calendar calendar = getCalendarFromYyyymmdd(date);
        calendar.set(Calendar.HOUR_OF_DAY, time);
        calendar.set(Calendar.MINUTE, period);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Unpacks by integer division: year = date / 10000 strips the leading digits, so a value
     * ending in 0315 leaves 315, giving month 3 and day 15. Fields that are not set keep the
     * moment getInstance was called, so two calls give different times of day for the same date.
     */
    public static Calendar getCalendarFromYyyymmdd(int date) {
        int year = date / 10000;
        date -= year * 10000;
        int month = date / 100;
        date -= month * 100;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // Calendar months are zero-based, so a packed month of 3 becomes 2.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date);
        return calendar;
    }

    /**
     * Unpacks the date part like getCalendarFromYyyymmdd, then splits hms the same way: 143512
     * gives hour 14 and minute 35. The seconds digits are dropped and SECOND is set to 0.
     */
    public static Calendar getCalendarFromYmdAndHms(int date, int hms) {
        int year = date / 10000;
        date -= year * 10000;
        int month = date / 100;
        date -= month * 100;
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, date);

        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getCalendarFromYmdAndHms-> hms " + hms);
        int hour = hms / 10000;
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getCalendarFromYmdAndHms-> hour" + hour);
        hms -= hour * 10000;
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getCalendarFromYmdAndHms->  hms" + hour);
        int minute = hms / 100;
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getCalendarFromYmdAndHms->  minute" + minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Inverse of getCalendarFromYyyymmdd: a MONTH of 0 with day 7 packs as a value ending in 0107,
     * so integer order matches date order. A null calendar gives 0.
     */
    public static int getYyyymmddFromCalendar(Calendar calendar) {
        return (calendar != null ? calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DATE) : 0);
    }

    /**
     * Packs only the hour and minute, so the seconds digits are always 00; for example, 14:35
     * gives 143500. A null calendar gives 0.
     */
    public static int getHhmmssFromCalendar(Calendar calendar) {
        return (calendar != null ? calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar
                .get(Calendar.MINUTE) * 100 : 0);
    }

    /**
     * The integer division by 1000 drops the sub-second part, and the multiply by 1.0 switches to
     * double so the day count can be fractional before rounding. For example, 36 hours apart is
     * 1.5 days and rounds to 2, and a 23-hour day across a daylight-saving change still rounds to
     * 1. The absolute value makes argument order irrelevant, and a null on either side gives 0.
     */
    public static int getDifferenceInDays(Calendar startDate, Calendar endDate) {
        return startDate != null && endDate != null ?
                (int) Math
                        .abs(Math.round((startDate.getTimeInMillis() - endDate.getTimeInMillis())
                                / 1000 * 1.0 / 60 / 60 / 24)) : 0;
    }

    /**
     * Uses the same rounding as getDifferenceInDays but keeps the sign, which is positive when
     * startDate is later. Math.round rounds halves toward positive infinity, so -1.5 days gives
     * -1.
     */
    public static int getDifferenceInDaysWithoutAbs(Calendar startDate, Calendar endDate) {
        return startDate != null && endDate != null ?
                (int) Math
                        .round((startDate.getTimeInMillis() - endDate.getTimeInMillis())
                                / 1000 * 1.0 / 60 / 60 / 24) : 0;
    }

    /**
     * The order is the reverse of the day helpers: the result is positive when endDate is later.
     * The long division truncates toward zero, so 1999 ms gives 1.
     */
    public static long getSecondsBetweenCalendars(Calendar startDate, Calendar endDate) {
        return startDate != null && endDate != null ?
                (endDate.getTimeInMillis() - startDate.getTimeInMillis()) / 1000 : 0;
    }

    public static String getDateString(int date, boolean includeYear) {
        Calendar calendar = getCalendarFromYyyymmdd(date);
        return getDateString(calendar, includeYear);
    }

    /**
     * DAY_OF_WEEK counts from 1 for Sunday, so subtracting 1 matches getDayShort, where 0 is
     * Sunday. The output is the short day, the short month and the day of month, followed by ", "
     * and the year when includeYear is set.
     */
    public static String getDateStringWithDay(int date, boolean includeYear) {
        Calendar calendar = getCalendarFromYyyymmdd(date);
        DisplayLogger.instance().debugLog(true, "CalendarViewUtils", "getDateStringWithDay->" + date);
        StringBuilder sb = new StringBuilder();

        if (calendar != null) {
            sb.append(getDayShort(calendar.get(Calendar.DAY_OF_WEEK) - 1));
            sb.append(' ');
            sb.append(getShortMonth(calendar.get(Calendar.MONTH)));
            sb.append(' ');
            sb.append(calendar.get(Calendar.DAY_OF_MONTH));
            if (includeYear) {
                sb.append(", ");
                sb.append(calendar.get(Calendar.YEAR));
            }
        }
        return sb.toString();
    }

    /**
     * Writes the short month, a space and the day of month, plus ", " and the year when
     * includeYear is set; a null calendar gives an empty string.
     */
    public static String getDateString(Calendar calendar, boolean includeYear) {
        StringBuilder sb = new StringBuilder();
        if (calendar != null) {

            sb.append(getShortMonth(calendar.get(Calendar.MONTH)));
            sb.append(' ');
            sb.append(calendar.get(Calendar.DAY_OF_MONTH));
            if (includeYear) {
                sb.append(", ");
                sb.append(calendar.get(Calendar.YEAR));
            }
        }
        return sb.toString();
    }

    /**
     * Unlike the other formatters, this one needs a non-null calendar. The MMM d pattern takes
     * month abbreviations from the default locale's date symbols rather than from the app's string
     * resources.
     */
    public static String getShortMonthDayFormat(Calendar calendar) {
        SimpleDateFormat formatter = (SimpleDateFormat) SimpleDateFormat
                .getDateInstance();
        formatter.applyPattern("MMM d");
        String dateString = formatter.format(calendar.getTime());
        return dateString;
    }

    /**
     * The separator is " , " with a space on each side, unlike the ", " used before the year in
     * the other formatters.
     */
    public static String getMonthYearString(Calendar calendar) {
        StringBuilder sb = new StringBuilder();
        if (calendar != null) {
            sb.append(getShortMonth(calendar.get(Calendar.MONTH)));
            sb.append(" , ");
            sb.append(calendar.get(Calendar.YEAR));
        }
        return sb.toString();
    }

    /**
     * Calendar.HOUR runs from 0 to 11, so 0 is printed as 12; minutes are zero-padded, and an
     * AM_PM value of 0 means AM. A time of 13:05 appends "1:05 PM".
     */
    public static String getDateTimeString(Calendar calendar, boolean includeYear) {
        StringBuilder sb = new StringBuilder();
        if (calendar != null) {
            sb.append(getShortMonth(calendar.get(Calendar.MONTH)));
            sb.append(' ');
            sb.append(calendar.get(Calendar.DAY_OF_MONTH));
            if (includeYear) {
                sb.append(", ");
                sb.append(calendar.get(Calendar.YEAR));
            }

            sb.append(" ");
            int hour = calendar.get(Calendar.HOUR);
            sb.append((hour == 0 ? 12 : hour));
            sb.append(":");
            sb.append(String.format("%02d", calendar.get(Calendar.MINUTE)));
            sb.append(" ");
            int meridiem = calendar.get(Calendar.AM_PM);
            String meridiemString = "AM";
            if (meridiem != 0) {
                meridiemString = "PM";
            }
            sb.append(meridiemString);
        }
        return sb.toString();
    }

    /**
     * When hr12 is set, this uses the same 12-hour form as getDateTimeString. Otherwise
     * HOUR_OF_DAY is printed unpadded, so 9:05 stays "9:05" and 21:05 is "21:05".
     */
    public static String getTimeString(Calendar calendar, boolean hr12) {
        StringBuilder sb = new StringBuilder();
        if (calendar != null) {
            if (hr12) {
                int hour = calendar.get(Calendar.HOUR);
                sb.append((hour == 0 ? 12 : hour));
                sb.append(":");
                sb.append(String.format("%02d", calendar.get(Calendar.MINUTE)));
                sb.append(" ");
                String meridiemString = "AM";
                int meridiem = calendar.get(Calendar.AM_PM);
                if (meridiem != 0) {
                    meridiemString = "PM";
                }
                sb.append(meridiemString);
            } else {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                sb.append(hour);
                sb.append(":");
                sb.append(String.format("%02d", calendar.get(Calendar.MINUTE)));
            }
        }
        return sb.toString();
    }

    /**
     * mon is a zero-based Calendar.MONTH value, and anything outside 0 to 11 falls to the default,
     * which gives January. The labels 00 to 07 are octal literals with the same values as decimal
     * 0 to 7.
     */
    public static String getShortMonth(int mon) {

        String month = null;
        switch (mon) {
            case 00:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_january);
                break;
            case 01:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_february);
                break;
            case 02:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_march);
                break;
            case 03:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_april);
                break;
            case 04:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_may);
                break;
            case 05:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_june);
                break;
            case 06:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_july);
                break;
            case 07:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_august);
                break;
            case 8:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_september);
                break;
            case 9:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_october);
                break;
            case 10:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_november);
                break;
            case 11:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_december);
                break;

            default:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.short_january);
                break;
        }
        return month;
    }

    /**
     * Full-name counterpart of getShortMonth, with the same zero-based input and the same January
     * fallback.
     */
    public static String getMonth(int mon) {

        String month = null;
        switch (mon) {
            case 00:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.january);
                break;
            case 01:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.february);
                break;
            case 02:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.march);
                break;
            case 03:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.april);
                break;
            case 04:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.may);
                break;
            case 05:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.june);
                break;
            case 06:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.july);
                break;
            case 07:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.august);
                break;
            case 8:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.september);
                break;
            case 9:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.october);
                break;
            case 10:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.november);
                break;
            case 11:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.december);
                break;

            default:
                month = ApplicationPeriodTrackerLite.getInstance().getResources().
                        getString(R.string.january);
                break;
        }
        return month;
    }

    /**
     * The % 7 wraps larger values, so 8 gives 1 (Monday). A negative input keeps a negative
     * remainder, falls to the default and gives Sunday.
     */
    public static String getDayShort(int dayOfWeek) {
        String day = null;
        int val = dayOfWeek % 7;
        switch (val) {
            case 0:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_short);
                break;
            case 1:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.monday_short);
                break;
            case 2:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.tuesday_short);
                break;
            case 3:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.wednesday_short);
                break;
            case 4:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.thursday_short);
                break;
            case 5:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.friday_short);
                break;
            case 6:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.saturday_short);
                break;

            default:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_short);
                break;
        }
        DisplayLogger.instance().debugLog(true, "CalendarViewUtils", "getDayShort->" + dayOfWeek);
        DisplayLogger.instance().debugLog(true, "CalendarViewUtils", "getDayShort->" + day);
        return day;
    }

    /**
     * Same mapping and fallback as getDayShort, but returns the day's initial string resource
     * instead of the short name.
     */
    public static String getDayInitial(int dayOfWeek) {
        String day = null;
        int val = dayOfWeek % 7;
        switch (val) {
            case 0:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_initial);
                break;
            case 1:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.monday_initial);
                break;
            case 2:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.tuesday_initial);
                break;
            case 3:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.wednesday_initial);
                break;
            case 4:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.thursday_initial);
                break;
            case 5:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.friday_initial);
                break;
            case 6:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.saturday_initial);
                break;

            default:
                day = ApplicationPeriodTrackerLite.getInstance().getResources().getString(R.string.sunday_initial);
                break;
        }
        return day;
    }


    /**
     * Delegates to PeriodUtils; the argument is a packed yyyymmdd date.
     */
    public static boolean isDayPeriodDay(int yyyyMMDD) {
        return PeriodUtils.isDayPeriodDay(yyyyMMDD);
    }

    /**
     * True when the most recent pregnancy record is dated after the given day, since packed dates
     * compare correctly as ints. With no pregnancy record the result is false.
     */
    public static boolean isFreshFromPregnancy(int yyyyMMDD) {
        Periods pregnancy = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy();
        return (pregnancy != null && pregnancy.getYyyymmdd() > yyyyMMDD);
    }

    /**
     * Uses the given packed date itself as the ovulation date. The map holds a Calendar under
     * "ovulation_date" and a type string under "ovulation_type", the same keys that
     * getNonTTCOvulationBetweenPeriods fills.
     */
    public static Map<String, Object> getTTCOvulationForPeriod(int yyyymmdd) {
        Map<String, Object> resultMap = new HashMap<>();
        Calendar ovulationDate = getCalendarFromYyyymmdd(yyyymmdd);
        resultMap.put("ovulation_date", ovulationDate);
        resultMap.put("ovulation_type", "ov_master");
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getNextOvulationDateForPeriod: ovmaster ovulationDate->" + getYyyymmddFromCalendar(ovulationDate));
        return resultMap;
    }

    /**
     * A manually recorded ovulation between the two periods takes precedence, using the first one
     * the database returns. Otherwise the date is counted back from nextPeriodDate by the app's
     * average ovulation value, so an average of 14 lands 14 days before it. The "ovulation_type"
     * entry tells callers which rule produced the date.
     */
    public static Map<String, Object> getNonTTCOvulationBetweenPeriods(int previousPeriodDate, int nextPeriodDate) {
        Map<String, Object> resultMap = new HashMap<>();
        ArrayList<Periods> manualOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getManualOvulationBetween(previousPeriodDate, nextPeriodDate);
        Calendar ovulationDate=null;
        if (manualOvulations != null && manualOvulations.size() > 0) {
            Periods manualOvulation = manualOvulations.get(0);
            ovulationDate = getCalendarFromYyyymmdd(manualOvulation.getYyyymmdd());
            resultMap.put("ovulation_type", "manual");

            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getNonTTCOvulationBetweenPeriods: manual ovulationDate->" + manualOvulation);
        } else {
            int avgOvulation =ApplicationPeriodTrackerLite.getOvulation();
            ovulationDate = getCalendarFromYyyymmdd(nextPeriodDate);
            ovulationDate.add(Calendar.DATE, (-avgOvulation));
            resultMap.put("ovulation_type", "average");

            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getNonTTCOvulationBetweenPeriods: average ovulationDate->" + CalendarViewUtils.getYyyymmddFromCalendar(ovulationDate));
        }
        resultMap.put("ovulation_date", ovulationDate);
        return resultMap;
    }

    /**
     * The corner radius is 7 multiplied by CommonUtils.getDensity(). The stroke is 1 passed
     * through CommonUtils.convertToPixels, drawn in the skin's calendar_border color over a white
     * fill.
     */
    public static Drawable  getCalendarViewBackground(Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(7*CommonUtils.getDensity());
        shape.setStroke(CommonUtils.convertToPixels(1), SkinHelper.getColor(context, "calendar_border"));
        shape.setColor(Color.parseColor("#ffffff"));
        return shape;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed and selected entries
     * must come before the empty set. The empty set matches every state and supplies the plain
     * background. Pressed and selected share one shape object.
     */
    public static Drawable getStateListCalendarBackground(Context context){
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(7*CommonUtils.getDensity());
        shape.setStroke(CommonUtils.convertToPixels(1), SkinHelper.getColor(context, "calendar_border"));
        shape.setColor(context.getResources().getColor(R.color.selected_state));
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] {android.R.attr.state_pressed}, shape);
        sld.addState(new int[] {android.R.attr.state_selected}, shape);
        sld.addState(new int[] {}, getCalendarViewBackground(context));
        return sld;
    }
}
