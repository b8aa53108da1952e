/*
 * Derives cycle predictions and period-day checks for a period tracker from stored period records,
 * app settings and ovulation data. Most predictions start from the latest period start:
 * getProjectedPeriodDateAfterPeriod gives the next period, the ovulation methods step back from
 * that projection unless a stored ovulation date overrides it, and the fertile date steps back
 * again. The list helpers scan Periods lists or yyyymmdd strings and stop early, so their results
 * depend on the order callers pass. The cycle-ignore checks compare cycle lengths with the DbInfo
 * bounds, and are skipped while the average cycle is locked to its default. The class keeps no
 * state of its own beyond two constants; everything else is read through static accessors on each
 * call.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PeriodUtils {
	/**
	 * Longest gap, in days from start to end, that a stored period end may have before
	 * getCorrectPeriodEndAfterCheckingCap replaces it with an estimate.
	 */
	public static final int PERIOD_CAP = 27;
	/**
	 * Only getNextFertileDate reads this flag; the other log calls pass literal true or false.
	 */
	private static final boolean enableLogger  = false;

	/**
	 * Returns null when no period start is stored; otherwise returns the projection from the
	 * latest start.
	 */
	public static Calendar getNextPeriodCalendar() {
		Calendar nextPeriodCalendar = null;
		Periods lastPeriodStartPeriodObject = Periods.getLastPeriodStart();
		if (lastPeriodStartPeriodObject != null) {
			nextPeriodCalendar = getProjectedPeriodDateAfterPeriod(lastPeriodStartPeriodObject.getYyyymmdd());
		}
		return nextPeriodCalendar;
	}
	
	
	/**
	 * Five days before the projected ovulation; for example, ovulation on day 14 of the cycle
	 * gives day 9. It stays null when no ovulation can be projected.
	 */
	public static Calendar getNextFertileDate(){
		Calendar calendar = getNextOvulationDate();
		if(calendar != null){
			calendar.add(Calendar.DATE, -5);
		}
		DisplayLogger.instance().debugLog(enableLogger, "PeriodUtils", "getNextFertileDate ->" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
		return calendar;
	}

	public static Calendar getNextOvulationDate() {
		Calendar calendar = null;
		Periods lastPeriodStartPeriodObject = Periods.getLastPeriodStart();
		if (lastPeriodStartPeriodObject != null) {
			// The TTC flag is read at call time, so the same stored data can give a different
			// ovulation date once TTC mode is switched.
			int ovulationYyyymmdd = PeriodUtils.getOvulationYyyymmddForPeriod(lastPeriodStartPeriodObject.getYyyymmdd(), TTCManager.isTTCModeEnabled());
			// Zero means no ovulation could be derived, so the calendar stays null.
			if (ovulationYyyymmdd > 0) {
				calendar = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationYyyymmdd);
			}
		}
		DisplayLogger.instance().debugLog(true, "PeriodUtils", "getNextOvulationDate ->" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
		return calendar;
	}
	/**
	 * return next period start YYYYmmdd calendar;
	 */
	public static Calendar getProjectedPeriodDateAfterPeriod(int periodStartYyyymmdd) {
		Calendar nextPeriodCalendar = null;
		if (periodStartYyyymmdd > 0) {
			// An ovulation-based projection is tried only for the latest cycle (a start on or
			// after the stored last start) and only when luteal prediction is switched on.
			if(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() && isYyyymmddLatestPeriodStart(periodStartYyyymmdd)){
				int ovMasterDate = 0;
				if(TTCManager.isTTCModeEnabled()){
					ovMasterDate = TTCManager.getOvMasterForDate(periodStartYyyymmdd);
				} else if(ApplicationPeriodTrackerLite.isLite()){
					Periods latestManualOvulation = Periods.getLastManualOvulation();
					// A manual ovulation logged before this period start belongs to an earlier
					// cycle, so it is ignored.
					if(latestManualOvulation != null && latestManualOvulation.getYyyymmdd() >= periodStartYyyymmdd){
						ovMasterDate = latestManualOvulation.getYyyymmdd();
					}
				}

				// Example: ovulation master on day 14 and getOvulation() of 14 give a next period
				// on day 28 after the start.
				if(ovMasterDate > 0){
					nextPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(ovMasterDate);
					nextPeriodCalendar.add(Calendar.DATE, ApplicationPeriodTrackerLite.getOvulation());
				}
			} 
			// Fallback when no ovulation source applied. Start plus the average cycle length, so a
			// 28-day average gives start + 28. A non-positive start skips both branches and
			// returns null.
			if(nextPeriodCalendar == null){
				nextPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(periodStartYyyymmdd);
				nextPeriodCalendar.add(Calendar.DATE, ApplicationPeriodTrackerLite.getAverageCycleLength());
			} 
		}
		DisplayLogger.instance().debugLog(false, "PeriodUtils", "getProjectedPeriodDateAfterPeriod: next period ->" + CalendarViewUtils.getYyyymmddFromCalendar(nextPeriodCalendar));
		return nextPeriodCalendar;
	}
	
	/**
	 * Returns a map holding "ovulation_type" (ov_master, manual or average) and "ovulation_date".
	 * The checks run in that order, so an ovulation master wins in TTC mode and a manual entry
	 * beats the average estimate.
	 */
	public static Map<String, Object> getOvulationCalendarForPeriod(int periodStartYyyymmdd, boolean isTTCModeEnabled){
		Map<String, Object> ov = new HashMap<>();
		Calendar calendar = null;

		// The master date is looked up even when TTC mode is off, but it is only used when the
		// flag passed in is true.
		int ovOfPeriod = TTCManager.getOvMasterForDate(periodStartYyyymmdd);
		DisplayLogger.instance().debugLog(true, "PeriodUtils", "getOvulationCalendarForPeriod:ov master->" + ovOfPeriod);
		if(isTTCModeEnabled && ovOfPeriod > 0){
			calendar = CalendarViewUtils.getCalendarFromYyyymmdd(ovOfPeriod);
			ov.put("ovulation_type", "ov_master");
			DisplayLogger.instance().debugLog(true, "PeriodUtils", "getOvulationCalendarForPeriod-> ov master");
		} else {
			Calendar nextPeriodCalendar = getProjectedPeriodDateAfterPeriod(periodStartYyyymmdd);
			// Manual ovulations are searched from the period start up to the projected next
			// period. If several are found, the first one in the returned list is used.
			ArrayList<Periods> manualOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities()
					.getManualOvulationBetween(periodStartYyyymmdd, CalendarViewUtils.getYyyymmddFromCalendar(nextPeriodCalendar));
			if(manualOvulation != null && manualOvulation.size() > 0){
				calendar = CalendarViewUtils.getCalendarFromYyyymmdd(manualOvulation.get(0).getYyyymmdd());
				ov.put("ovulation_type", "manual");
				DisplayLogger.instance().debugLog(true, "PeriodUtils", "getOvulationCalendarForPeriod-> manual");
			} else {
				// Cloned so that subtracting the ovulation offset does not change the projected
				// next-period calendar.
				calendar = (Calendar) nextPeriodCalendar.clone();
				calendar.add(Calendar.DATE, -ApplicationPeriodTrackerLite.getOvulation());
				ov.put("ovulation_type", "average");
				DisplayLogger.instance().debugLog(true, "PeriodUtils", "getOvulationCalendarForPeriod-> average");
			}
		} 
		DisplayLogger.instance().debugLog(true, "PeriodUtils", "getOvulationCalendarForPeriod->" + CalendarViewUtils.getYyyymmddFromCalendar(calendar));
		ov.put("ovulation_date", calendar);
		return ov;
	}

	/**
	 * get Ovulation Yyyymmdd for period start yyyymmdd
	 */
	public static int getOvulationYyyymmddForPeriod(int periodStartYyyymmdd, boolean isTTCModeEnabled) {
		int ovulationYyyymmdd = 0;

		int ovMaster = TTCManager.getOvMasterForDate(periodStartYyyymmdd);
		// A master date of zero or less, or TTC mode being off, drops through to the manual and
		// average sources.
		if(!isTTCModeEnabled || ovMaster <= 0) {
			Calendar nextPeriodCalendar = getProjectedPeriodDateAfterPeriod(periodStartYyyymmdd);
			DisplayLogger.instance().debugLog(true, "PeriodUtils", "getOvulationYYyymmdd nextPeriodCalendar-->" + CalendarViewUtils.getYyyymmddFromCalendar(nextPeriodCalendar));
			ArrayList<Periods> manualOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities()
					.getManualOvulationBetween(periodStartYyyymmdd, CalendarViewUtils.getYyyymmddFromCalendar(nextPeriodCalendar));
			if(manualOvulation != null && manualOvulation.size() > 0) {
				ovulationYyyymmdd = manualOvulation.get(0).getYyyymmdd();
			} else {
				Calendar calendar = (Calendar) nextPeriodCalendar.clone();
				calendar.add(Calendar.DATE, -ApplicationPeriodTrackerLite.getOvulation());
				ovulationYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendar);
			} 
		}  else {
			ovulationYyyymmdd = ovMaster;
		}



		return ovulationYyyymmdd;
	}

	/**
	 * return period of the given type on date yyyymmdd
	 */
	public static Periods periodExistOn(ArrayList<Periods> periodObjects, int yyyymmdd, int type) {
		Periods nearestAfterValue = null;
		int currentValue = yyyymmdd;
		if (periodObjects != null) {
			for(int i = 0; i < periodObjects.size(); i++){
				Periods p = periodObjects.get(i);
				if (p.getType() != type) {
					continue;
				}
				if (p.getYyyymmdd() == currentValue) {
					nearestAfterValue = p;
					break;
				} 
			}
		}

		return nearestAfterValue;
	}

	/**
	 * return first period before yyyymmdd value
	 * @param periodObjects
	 * @param yyyymmdd 
	 * @return
	 */
	public static Periods periodBefore(ArrayList<Periods> periodObjects, int yyyymmdd) {
		Periods nearestAfterValue = null;
		int currentValue = yyyymmdd;
		if (periodObjects != null) {
			for(int i = 0; i < periodObjects.size(); i++){
				Periods p = periodObjects.get(i);
				if (p.getYyyymmdd() < currentValue) {
					nearestAfterValue = p;
					break;
				}
			}
		}

		return nearestAfterValue;
	}
	/**
	 * return period after yyyymmdd value
	 * @param periodObjects
	 * @param yyyymmdd 
	 * @return
	 */
	public static Periods periodAfter(ArrayList<Periods> periodObjects, int yyyymmdd) {
		Periods nearestAfterValue = null;
		if (periodObjects != null) {
			for(int i = 0; i < periodObjects.size(); i++){
				Periods p = periodObjects.get(i);
				if (p.getYyyymmdd() > yyyymmdd) {
					nearestAfterValue = p;
					DisplayLogger.instance().debugLog(false, "PeriodCalendarView", "periodEnd nearestAfterValue-->" + nearestAfterValue.getYyyymmdd());
				} else {
					// An element on or before the date ends the scan, so later elements are never
					// examined.
					break;
				}
			}
		}

		return nearestAfterValue;
	}
	
	/**
	 * return period between two dates
	 * @param periodObjects
	 * @param dateStart 
	 * @param dateEnd
	 * @return
	 */
	public static Periods periodBetween(ArrayList<Periods> periodObjects, int dateStart, int dateEnd) {
		Periods betweenValue = null;
		DisplayLogger.instance().debugLog(false, "PeriodUtils", "periodBetween->dateStart" + dateStart);
		DisplayLogger.instance().debugLog(false, "PeriodUtils", "periodBetween->dateEnd" + dateEnd);
		if (periodObjects != null) {
			for(int i = 0; i < periodObjects.size(); i++){
				Periods p = periodObjects.get(i);
				DisplayLogger.instance().debugLog(false, "PeriodUtils", "periodBetween item->" + p.getYyyymmdd());

				if (p.getYyyymmdd() > dateStart && p.getYyyymmdd() < dateEnd) {
					betweenValue = p;
				} else if(p.getYyyymmdd() < dateStart){
					break;
				}
			}
		}
		DisplayLogger.instance().debugLog(false, "PeriodUtils", "periodBetween->null");
		return betweenValue;
	}
	/**
	 * return last period start value on or before date yyyymmdd
	 */
	public static int dateYyyymmddBefore(ArrayList<String> periodStartDateValues, int yyyymmdd) {
		int lowestValue = 0;
		int currentValue = yyyymmdd;
		if (periodStartDateValues != null) {
			Iterator<String> dates = periodStartDateValues.iterator();
			String next = "";
			while (dates.hasNext()) {
				next = dates.next();
				if (Integer.valueOf(next) <= currentValue) {
					lowestValue = Integer.valueOf(next);
					DisplayLogger.instance().debugLog(false, "PeriodUtils", "lowestValue->" + lowestValue);
				} else {
					break;
				}
			}
		}

		return lowestValue;
	}
	/**
	 * return period start after date
	 */
	public static int dateYyyymmddAfter(ArrayList<String> periodStartDateValues, int yyyymmdd) {
		int biggestValue = 0;
		int currentValue = yyyymmdd;
		if (periodStartDateValues != null) {
			Iterator<String> dates = periodStartDateValues.iterator();
			String next = "";
			while (dates.hasNext()) {
				next = dates.next();
				if (Integer.valueOf(next) >= currentValue) {
					biggestValue = Integer.valueOf(next);
					DisplayLogger.instance().debugLog(false, "PeriodUtils", "biggestValue->" + biggestValue);
				} else {
					break;
				}
			}
		}

		return biggestValue;
	}

	/**
	 * return true if default ovulation value is different than luteal value.
	 * @return
	 */
	public static boolean hasDifferenceInDefaultOvulationValue(){
		int ovulationDefault = ApplicationPeriodTrackerLite.getOvulation();
		int lutealMostRecent = TTCManager.getLutealWithTTC();
		if(lutealMostRecent != 0 && ovulationDefault != lutealMostRecent){
			return true;
		}
		return false;
	}

	/**
	 * Check if supplied yyyymmdd is latest period start date yyyymmdd.
	 */
	public static boolean isYyyymmddLatestPeriodStart(int yyyymmdd) {
		boolean isLastPeriod = false;

		Periods lastPeriodStart = Periods.getLastPeriodStart();
		if (lastPeriodStart != null && yyyymmdd >= lastPeriodStart.getYyyymmdd()) {
			isLastPeriod = true;
		}

		return isLastPeriod;
	}

	/**
	 * Inclusive range from the latest start through today. A future date or a missing start gives
	 * false.
	 */
	public static boolean isDateWithinCurrentCycle(int dateInYyyymmdd){
		DisplayLogger.instance().debugLog(false, "PeriodUtils", "isDateWithinCurrentCycle");
		Periods currentCyclePeriod = Periods.getLastPeriodStart();
		if(currentCyclePeriod != null){
			int todayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(Calendar.getInstance());
			if( dateInYyyymmdd >= currentCyclePeriod.getYyyymmdd() &&
					dateInYyyymmdd <= todayYyyymmdd){
				DisplayLogger.instance().debugLog(false, "PeriodUtils", "isDateWithinCurrentCycle->true");
				return true;
			}
		} 
		DisplayLogger.instance().debugLog(false, "PeriodUtils", "isDateWithinCurrentCycle->false");
		return false;
	}

	/**
	 * Uses the same rules as isDayPeriodDay, applied to today.
	 */
	public static boolean isTodayPeriodDay(){
		return isDayPeriodDay(CommonUtils.getTodayYyyyMmDd());
	}
	/**
	 * Check if today is a period end day
	 */
	public static boolean isTodayPeriodEndDay(){
		// Checks for a record with type code 1 dated today.
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(CommonUtils.getTodayYyyyMmDd(), 1);
	}
	/**
	 * Decides whether a past or present date lies inside a period: first by records on that exact
	 * day, then by the range from the preceding start to its end, stored or estimated.
	 */
	public static boolean isDayPeriodDay(int yyyymmdd){
		boolean isPeriodDay = false;
		int todayYyyymmdd = CommonUtils.getTodayYyyyMmDd();
		if (yyyymmdd > todayYyyymmdd) {
			return false;
		} 
		// A type 0 record on the day makes it a period day unless a type 1 record shares the same
		// date.
		if(ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 0)){
			return !ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 1);
		} 
		Periods periodStartTemp = Periods.getPeriodBeforePeriodStartDate(yyyymmdd);
		if (periodStartTemp != null) {
			int periodEndYyyymmdd = 0;
			Periods  periodEndTemp = getPeriodEndForPeriodStart(periodStartTemp.getYyyymmdd());
			if(periodEndTemp != null){
				periodEndYyyymmdd = periodEndTemp.getYyyymmdd();
			} else {
				// With no stored end, the end is estimated as start + default length - 1; a
				// default of 5 gives start + 4.
				Calendar periodEndCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(periodStartTemp.getYyyymmdd());
				int offsetDaysValue = ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1;
				Periods lastPeriodStart = Periods.getLastPeriodStart();
				if(lastPeriodStart != null && lastPeriodStart.getYyyymmdd() == periodStartTemp.getYyyymmdd()){
					// For the latest period, the current-length limit is used instead. If today is
					// already past that window, the estimate falls back to the default length.
					// Example: limit 10 and today at start + 6 give end start + 9, while today at
					// start + 12 gives start + 4.
					offsetDaysValue = ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit() - 1;
					if(CalendarViewUtils.getDifferenceInDays(CommonUtils.getTodayCalendar(), CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodStart.getYyyymmdd())) > offsetDaysValue){
						offsetDaysValue = ApplicationPeriodTrackerLite.getDefaultPeriodLength()-1;
					}
				}
				periodEndCalendar.add(Calendar.DATE, offsetDaysValue);
				periodEndYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(periodEndCalendar);
			} 
			isPeriodDay = PeriodUtils.isDateWithinPeriodStartAndPeriodEnd(yyyymmdd, periodStartTemp.getYyyymmdd(), periodEndYyyymmdd);
		}

		return isPeriodDay;
	}

	/**
	 * The period length is measured from the latest start to its capped end, or to the
	 * current-length limit when no end is stored. For example, an end 4 days after the start gives
	 * 5 valid day values.
	 */
	public static boolean isCycleDayWithinCurrentPeriodDays(int dayValue){
		Periods lastPeriod = Periods.getLastPeriodStart();
		if(lastPeriod != null){
			Periods periodEndPeriod = getCorrectPeriodEndAfterCheckingCap(lastPeriod.getYyyymmdd(), Periods.getLastPeriodEnd());
			Calendar lastPeriodEndCalendar = null;
			if(periodEndPeriod != null){
				lastPeriodEndCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(periodEndPeriod.getYyyymmdd());
			} else {
				lastPeriodEndCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
				lastPeriodEndCalendar.add(Calendar.DATE, ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit() - 1);
			}

			int periodDaysLength = CalendarViewUtils.getDifferenceInDays(lastPeriodEndCalendar, CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd())) + 1;
			// dayValue is 1-based and must fall within 1..the inclusive start-to-end day count.
			if(dayValue > 0 && dayValue <= periodDaysLength){
				return true;
			}

		}
		return false;
	}

	// get current cycle day number for latest period
	public static int getCycleDayNumber(){
		int cycleDay = 0;
		Periods latestPeriod = Periods.getLastPeriodStart();
		if(latestPeriod != null){
			Calendar latestPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(latestPeriod.getYyyymmdd());
			Calendar todayCalendar = Calendar.getInstance();
			// The time fields are cleared so that the day difference compares whole days against
			// the start calendar.
			todayCalendar.set(Calendar.HOUR, 0);
			todayCalendar.set(Calendar.MINUTE, 0);
			todayCalendar.set(Calendar.SECOND, 0);
			todayCalendar.set(Calendar.MILLISECOND, 0);
			cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(todayCalendar, latestPeriodCalendar)+1;
		}

		return cycleDay;
	}
	// get days left until next projected period
	public static int getDaysLeft(){
		Calendar nextPeriodCalendar = PeriodUtils.getNextPeriodCalendar();
		int daysLeft = 0;
		if(nextPeriodCalendar != null){
			Calendar todayCalendar = Calendar.getInstance();
			todayCalendar.set(Calendar.HOUR, 0);
			todayCalendar.set(Calendar.MINUTE, 0);
			todayCalendar.set(Calendar.SECOND, 0);
			todayCalendar.set(Calendar.MILLISECOND, 0);
			daysLeft = CalendarViewUtils.getDifferenceInDaysWithoutAbs(nextPeriodCalendar, todayCalendar);
		}

		return daysLeft;
	}

	/**
	 * The returned list is oldest first, so index 0 is the earliest start used for the average; an
	 * empty list gives 0.
	 */
	public static int getEarliestDateOfCycleForAverageCycleLength(){
		int date = 0;
		ArrayList<Periods> cycles = PeriodUtils.getCyclesForAverageCycleLength();
		int size = cycles.size();
		if(size > 0){
			date = cycles.get(0).getYyyymmdd();
		}
		return date;
	}
	/**
	 * Return average cycle start values;
	 */
	public static ArrayList<Periods> getCyclesForAverageCycleLength() {
		// get 4 cycles
		int cycleCount = 0;
		ArrayList<Periods> databasePeriodObjects = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
		Periods currentPeriod = null;
		Periods previousPeriod = null;
		ArrayList<Periods> returnPeriodObjects = new ArrayList<Periods>();
		for(int i = 0; i < databasePeriodObjects.size() && cycleCount < 4; i++){
			currentPeriod = databasePeriodObjects.get(i);
			if (currentPeriod.getType() == 3) {
				break;
			} 
			if (i > 0) {
				previousPeriod = databasePeriodObjects.get(i - 1);
				int currentCycleLength = getCycleLength(currentPeriod.getYyyymmdd(), previousPeriod.getYyyymmdd());
				// Out-of-range cycles are still added to the list but not counted, so the list can
				// hold more than four starts.
				if (!isCycleLengthOutsideValidRange(currentCycleLength)) {
					cycleCount++;
				}
				// add current period to first position
				returnPeriodObjects.add(0, currentPeriod);
			} else {
				// this is first period
				returnPeriodObjects.add(currentPeriod);
				// The newest start counts as one of the four, so a full run holds it plus three
				// in-range cycles, for example D, C, B, A.
				cycleCount++;
			}
		}

		return returnPeriodObjects;
	}
	
	/**
	 * Will return cycle length in days.
	 */
	public static int getCycleLength(int date1, int date2) {
		int cycleLength = 0;
		if (date1 != 0 && date2 != 0) {
			Calendar currentCycleStartDate = CalendarViewUtils.getCalendarFromYyyymmdd(date2);
			currentCycleStartDate.set(Calendar.HOUR, 0);
			currentCycleStartDate.set(Calendar.MINUTE, 0);
			currentCycleStartDate.set(Calendar.SECOND, 0);
			currentCycleStartDate.set(Calendar.MILLISECOND, 0);
			Calendar previousCycleStartDate = CalendarViewUtils.getCalendarFromYyyymmdd(date1);
			previousCycleStartDate.set(Calendar.HOUR, 0);
			previousCycleStartDate.set(Calendar.MINUTE, 0);
			previousCycleStartDate.set(Calendar.SECOND, 0);
			previousCycleStartDate.set(Calendar.MILLISECOND, 0);
			cycleLength = CalendarViewUtils.getDifferenceInDays(currentCycleStartDate, previousCycleStartDate);
		}

		return cycleLength;
	}
	
	/**
	 * Will return period end Periods object each period start.
	 */
	public static Periods getPeriodEndForPeriodStart(int periodStartDate) {
		// The stored end for this start is passed through the cap check, so callers never see an
		// end 27 or more days after its start.
		Periods periodEndObject = Periods.getEndPeriodForPeriodStartDate(periodStartDate);
		return getCorrectPeriodEndAfterCheckingCap(periodStartDate, periodEndObject);
	}



	/**
	 * Will return period end Periods object each period start.
	 */
	public static Periods getCorrectPeriodEndAfterCheckingCap(int periodStartDate, Periods periodEndObject) {
		Periods returnPeriodEnd = null;
		if (periodEndObject != null) {
			returnPeriodEnd = new Periods(periodEndObject.getId(), periodEndObject.getType(), periodEndObject.getDate(), periodEndObject.getYyyymmdd());
			Calendar dateLoopCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(periodStartDate);

			int days = PeriodUtils.PERIOD_CAP;
			// Example: an end 30 days after the start is at least 27, so with a default length of
			// 5 it becomes start + 4.
			if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils.getCalendarFromYyyymmdd(returnPeriodEnd.getYyyymmdd()), dateLoopCalendar) >= days) {
				Calendar c = (Calendar) dateLoopCalendar.clone();
				c.add(Calendar.DATE, ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1);
				returnPeriodEnd.setYyyymmdd(CalendarViewUtils.getYyyymmddFromCalendar(c));
			}
		}
		return returnPeriodEnd;
	}
	/**
	 * Checks if current cycle is ignored using cycle start day yyyymmdd.
	 */
	public static boolean isCycleIgnored(int periodStartYyyymmdd) {
		boolean isIgnored = false;
		if (!ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault()) {
			if (!isYyyymmddLatestPeriodStart(periodStartYyyymmdd)) {
				Periods nextPeriodStartPeriodObject = Periods.getPeriodStartAfterPeriodStartDate(periodStartYyyymmdd);
				isIgnored = isCycleIgnored(periodStartYyyymmdd, nextPeriodStartPeriodObject.getYyyymmdd());
			}
		}

		return isIgnored;
	}
	/**
	 * Checks if current cycle is ignored using cycle start days yyyymmdd.
	 */
	public static boolean isCycleIgnored(int currentCycleStartDate, int nextCycleStartDate) {
		boolean isIgnored = false;
		if (!ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault()) {
			int cycleLength = getCycleLength(currentCycleStartDate, nextCycleStartDate);
			isIgnored = isCycleDaysIgnored(cycleLength);
		}
		return isIgnored;
	}
	/**
	 * Checks if current cycle is ignored using cycle length in days.
	 */
	public static boolean isCycleDaysIgnored(int cycleLength) {
		boolean isIgnored = false;
		if (!ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault()) {
			isIgnored = isCycleLengthOutsideValidRange(cycleLength);
		}
		return isIgnored;
	}
	/**
	 * Check if cycle length is outside of valid range.
	 */
	public static boolean isCycleLengthOutsideValidRange(int cycleLength) {
		int ignoreLess = DbInfo.getIgnoreLessCycleDays();
		int ignoreMore = DbInfo.getIgnoreMoreCycleDays();
		if(DbInfo.hasSetNoneIgnoreMaxCycleValue() == 1){
			if (cycleLength < ignoreLess) {
				return true;
			}
		} else if (cycleLength >= ignoreLess && cycleLength <= ignoreMore) {
			// do none
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Always false while the average is locked or while no maximum is set; otherwise it compares
	 * the latest complete cycle against the maximum.
	 */
	public static boolean isLastCycleGreaterThanIgnoreMoreCycleThanSetting(){
		boolean returnValue = false;
		 
		if(ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault()){
			return returnValue;
		} else if(DbInfo.hasSetNoneIgnoreMaxCycleValue() == 1){
			return returnValue;
		}
		int ignoreMore = DbInfo.getIgnoreMoreCycleDays();
		int latestCycleLength = getLatestCycleLength();
		if(latestCycleLength > ignoreMore){
			returnValue = true;
		} 
		return returnValue;
	}
	
	/**
	 * Measures only when the preceding start has type code 0; otherwise, or with fewer than two
	 * starts, it returns 0.
	 */
	public static int getLatestCycleLength(){
		int length = 0;
		Periods latestPeriodStart = Periods.getLastPeriodStart();
		if(latestPeriodStart != null){
			Periods previousPeriodStart = Periods.getPeriodBeforePeriodStartDate(latestPeriodStart.getYyyymmdd());
			if(previousPeriodStart != null){
				if(previousPeriodStart.getType() == 0){
					length = getCycleLength(previousPeriodStart.getYyyymmdd(), latestPeriodStart.getYyyymmdd());
				}
			}
		}
		return length;
	}

	/**
	 * Average period length over up to 3 most recent periods
	 */
	public static int getAveragePeriodLength() {
		int periodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
		ArrayList<Periods> databasePeriodObjects = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
		Periods currentPeriod = null;
		int periodLimit = 3;
		ArrayList<Integer> periodLengthValuesList = new ArrayList<Integer>();
		for(int i = 0; i < databasePeriodObjects.size() && periodLengthValuesList.size() < periodLimit; i++){
			currentPeriod = databasePeriodObjects.get(i);
			if (currentPeriod.getType() == 3) {
				break;
			} 
			int currentPeriodLength = currentPeriod.getPeriodLength();
			
			periodLengthValuesList.add(currentPeriodLength);
		}
		float periodLengthTotal = 0;
		int numOfPeriod = periodLengthValuesList.size();
		for(Integer value :   periodLengthValuesList){
			periodLengthTotal += value;
		}
		if (numOfPeriod > 0) {
			periodLength = Math.round(periodLengthTotal / (float) numOfPeriod);
		}
		return periodLength;
	}
	
	/**
	 * return days left or days late string
	 * @param day
	 * @return
	 */
	public static String getPeriodProjectedDaysLeftString(int day){
		String periodProjectedDaysLeftValue = ""; 
		int periodLengthLeft = day;
		if(periodLengthLeft >= 0){
			periodProjectedDaysLeftValue = CommonUtils.getDaysLeftString(periodLengthLeft); 
		}else {  
			periodProjectedDaysLeftValue = CommonUtils.getDaysLateString(Math.abs(periodLengthLeft)); 
		}  
		return periodProjectedDaysLeftValue;
	}
	
	/**
	 * Both bounds are inclusive. Comparing yyyymmdd integers works because their numeric order
	 * matches calendar order.
	 */
	public static boolean isDateWithinPeriodStartAndPeriodEnd(int dateYyyymmdd, int periodStartYyyymmdd, int periodEndYyyymmdd){
		return dateYyyymmdd >= periodStartYyyymmdd && dateYyyymmdd <= periodEndYyyymmdd;
	}
}
