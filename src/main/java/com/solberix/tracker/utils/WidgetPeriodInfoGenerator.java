/*
 * Turns stored cycle or pregnancy data into the one value a widget shows for a given day.
 * generateDataForDay tests the cases in a fixed order: pregnancy, then whether the day falls
 * inside the last period, then the window around ovulation, and otherwise a regular day. The first
 * match wins and its number goes into a WidgetPeriodInfo map. Every helper reads the
 * PeriodCountdownData held by the shared instance, where -1 marks an unknown date, so getInstance
 * must be given fresh data before a day is generated.
 */
package com.solberix.tracker.utils;

import android.util.Log;

import java.util.Calendar;
import java.util.Map;

public class WidgetPeriodInfoGenerator {
  private static final String LOG_TAG = "--WidgetPeriodInfoGen";

  private PeriodCountdownData periodCountdownData;

  private static WidgetPeriodInfoGenerator instance;

  /**
   * Creates the one shared instance lazily and replaces its data on every call, so later
   * generateDataForDay calls use whatever data the most recent caller passed.
   */
  public static WidgetPeriodInfoGenerator getInstance(PeriodCountdownData periodCountdownData) {
    if (instance==null) {
      instance = new WidgetPeriodInfoGenerator();
    }
    instance.periodCountdownData = periodCountdownData;
    return instance;
  }

  private WidgetPeriodInfoGenerator(){
  }

  public WidgetPeriodInfo generateDataForDay(Calendar calendarDay) {
    WidgetPeriodInfo info;
    // This changes the caller's Calendar: it clears the HOUR, minute, second and millisecond
    // fields, so the caller no longer holds its original time.
    calendarDay.set(Calendar.HOUR, 0);
    calendarDay.set(Calendar.MINUTE, 0);
    calendarDay.set(Calendar.SECOND, 0);
    calendarDay.set(Calendar.MILLISECOND, 0);

    if (periodCountdownData.isPregnancyMode) {
      Log.d(LOG_TAG, "updating with pregnancy");
      final int TOTALDAYSOFPREGNANCY = 280;
      // Counts up from 280 days before the due date. With the baby due in 70 days, 280 - 70 = 210,
      // which gives week 30, day 0.
      int currentDayCount = TOTALDAYSOFPREGNANCY - getDaysToBaby(calendarDay);
      // A due date more than 280 days away would make the count negative, so it is held at 0.
      currentDayCount = (currentDayCount<0)? 0 : currentDayCount;
      int pregnancyDays = currentDayCount%7;
      int pregnancyWeeks = currentDayCount/7;
      info = new WidgetPeriodInfo(WidgetPeriodInfo.Mode.PREGNANCY,
              Map.of("PREGNANCY_DAYS_KEY", pregnancyDays,
                      "PREGNANCY_WEEKS_KEY", pregnancyWeeks));
      return info;
    }

    int cycleDayNumber = getCycleDayNumber(calendarDay);
    // A missing last period start gives cycle day 0, which fails the range check, so unknown data
    // falls through to the fertile and regular cases.
    if (isCycleDayWithinCurrentPeriodDays(cycleDayNumber)) {
      Log.d(LOG_TAG, "updating periods days");
      info = new WidgetPeriodInfo(WidgetPeriodInfo.Mode.PERIOD_DAY,
              Map.of("PERIOD_DAY_KEY", cycleDayNumber));
      return info;
    }

    // Computed once because the fertile and regular results carry the same countdown.
    int daysLeft = getDaysLeft(calendarDay);
    if (isFertileDay(calendarDay)) {
      Log.d(LOG_TAG, "updating fertile");
      info = new WidgetPeriodInfo(WidgetPeriodInfo.Mode.FERTILE,
              Map.of("DAYS_LEFT_KEY", daysLeft));
      return info;
    }

    Log.d(LOG_TAG, "updating regular days");
    info = new WidgetPeriodInfo(WidgetPeriodInfo.Mode.REGULAR_DAY,
            Map.of("DAYS_LEFT_KEY", daysLeft));
    return info;
  }

  private int getDaysToBaby(Calendar calendarDay) {
    // Signed difference from the given day to the stored due date, which becomes negative once
    // that date has passed.
    long diff = CalendarViewUtils.getCalendarFromYyyymmdd(periodCountdownData.estimatedBabyYMD).getTimeInMillis() - calendarDay.getTimeInMillis();
    // whole seconds, then converted to days
    double dd = diff/1000;
    dd = dd * 1;
    dd = dd/60/60/24;
    // Rounding absorbs the 23- or 25-hour days that a daylight-saving change puts between two
    // midnights; 0.96 and 1.04 both round to 1.
    int daysToBabyCount = (int)Math.round(dd);
    return daysToBabyCount;
  }

  private int getCycleDayNumber(Calendar calendarDay) {
    int cycleDay = 0;
    int lastPeriodStartYYYYMMDD = periodCountdownData.lastPeriodStartYMD;
    if (lastPeriodStartYYYYMMDD != -1) {
      Calendar lastPeriodStartCalendar =
              CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodStartYYYYMMDD);
      // Adding 1 makes the start day itself cycle day 1.
      cycleDay = CalendarViewUtils.
              getDifferenceInDaysWithoutAbs(calendarDay,
                      lastPeriodStartCalendar) + 1;
    }
    Log.d(LOG_TAG, "cycle day ->" + cycleDay);
    return cycleDay;
  }

  /**
   * True when the cycle day lies in 1 through the period length. The length comes from the capped
   * recorded end, or from periodLengthLimit when no end is known.
   */
  private boolean isCycleDayWithinCurrentPeriodDays(int cycleDayNumber) {
    int lastPeriodStartYYYYMMDD = periodCountdownData.lastPeriodStartYMD;
    if (lastPeriodStartYYYYMMDD == -1) {
      return false;
    }
    int lastPeriodEndYYYYMMDD = periodCountdownData.lastPeriodEndYMD;
    int periodEndYYYYMMDDdAfterCap =
            getCorrectPeriodEndAfterCheckingCap(lastPeriodStartYYYYMMDD,lastPeriodEndYYYYMMDD);
    Log.d(LOG_TAG, "isCycleDayWithinCurrentPeriodDays periodEndYYYYMMDDdAfterCap->" + periodEndYYYYMMDDdAfterCap);
    Calendar lastPeriodEndCalendar;
    Calendar lastPeriodStartCalendar =
            CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodStartYYYYMMDD);
    if (periodEndYYYYMMDDdAfterCap != -1) { //Period end is known
      lastPeriodEndCalendar =
              CalendarViewUtils.getCalendarFromYyyymmdd(periodEndYYYYMMDDdAfterCap);
      // The end date is inclusive, so the day after it bounds the length
      lastPeriodEndCalendar.add(Calendar.DATE, 1);
    } else {
      //No period end known: use the period length limit from the start
      lastPeriodEndCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodStartYYYYMMDD);
      lastPeriodEndCalendar.add(Calendar.DATE, periodCountdownData.periodLengthLimit);
    }
    int periodDayLength =
            CalendarViewUtils.
                    getDifferenceInDays(lastPeriodEndCalendar,
                            lastPeriodStartCalendar);

    Log.d(LOG_TAG, "cycle day ->" + cycleDayNumber);
    Log.d(LOG_TAG, "periodDayLength ->" + periodDayLength);
    // With a five-day length, cycle days 1 to 5 count. Day 0 (no start recorded) and days before
    // the start do not.
    if (cycleDayNumber>0 && cycleDayNumber<=periodDayLength) {
      return true;
    }
    return false;
  }

  /**
   * Replaces an implausible recorded end. If the end lies 27 or more days after the start, it
   * becomes the start plus defaultPeriodLength minus 1, an inclusive end; a length of 5 gives an
   * end four days after the start. An unknown end (-1) is returned unchanged.
   */
  private int getCorrectPeriodEndAfterCheckingCap(int start, int tentative) {
    Log.d(LOG_TAG, "getCorrectPeriodEndAfterCheckingCap tentative->" + tentative);
    if (tentative != -1) {
      Calendar calendarStart = CalendarViewUtils.getCalendarFromYyyymmdd(start);
      Calendar calendarTentative = CalendarViewUtils.getCalendarFromYyyymmdd(tentative);
      int diff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(calendarTentative, calendarStart);
      Log.d(LOG_TAG, "getCorrectPeriodEndAfterCheckingCap diff->" + diff);
      final int REALISTIC_CAP = 27;
      if (diff >= REALISTIC_CAP) {
        // Cloned so the start calendar is not shifted.
        Calendar calendarEnd = (Calendar) calendarStart.clone();
        calendarEnd.add(Calendar.DATE, (periodCountdownData.defaultPeriodLength - 1));
        Log.d(LOG_TAG, "getCorrectPeriodEndAfterCheckingCap calendarEnd->" + CalendarViewUtils.getYyyymmddFromCalendar(calendarEnd));
        return CalendarViewUtils.getYyyymmddFromCalendar(calendarEnd);
      }
    }
    return tentative;
  }

  private int getDaysLeft(Calendar calendarDay) {
    int nextPeriodStartYYYYMMDD = periodCountdownData.nextPeriodStartYMD;
    if (nextPeriodStartYYYYMMDD != -1) {
      Calendar nextPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nextPeriodStartYYYYMMDD);
      return CalendarViewUtils.getDifferenceInDaysWithoutAbs(nextPeriodCalendar, calendarDay);
    }
    // With no projected next start the result is 0, the same value as a period due that day.
    return 0;
  }

  private boolean isFertileDay(Calendar calendarDay) {
    int ovulationYYYYMMDD = periodCountdownData.ovulationYMD;
    if (ovulationYYYYMMDD != -1) {
      Calendar ovulationCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYYYYMMDD);
      int dayDiff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(calendarDay, ovulationCalendar);
      DisplayLogger.instance().debugLog(true, "Lite", "dayDiff->" + dayDiff);
      // Seven day offsets count as fertile, from -5 through 1 relative to ovulation.
      if (dayDiff>=-5 && dayDiff<=1) {
        return true;
      }
    }
    return false;
  }
}
