/*
 * Caches which calendar days to highlight in a year view, in one shared instance.
 * getSummarizedDataForRange fills recorded period days, intimacy-note days and fertile days from
 * stored period starts. getProjectedData adds forecast period and fertile days after the last
 * recorded start. The is and get lookup methods then answer per day. Every set and map is keyed by
 * the decimal string of a yyyymmdd or year number, and resetData clears the cached days before a
 * reload.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class YearCalendarDataHandler {
	/**
	 * Created lazily by getInstance without locking; all callers share its cached days.
	 */
	private static YearCalendarDataHandler instance;
	/**
	 * Captured once when the instance is created and never reassigned here, so getThisYear and the
	 * projection limit keep that day even after midnight passes.
	 */
	private Calendar todayCalendar = CommonUtils.getTodayCalendar();
	/**
	 * Indexed by Calendar month number, 0 for January through 11 for December.
	 */
	private final String[] monthString = new String[]{
			CommonUtils.getStringOfId(R.string.short_january),CommonUtils.getStringOfId(R.string.short_february),CommonUtils.getStringOfId(R.string.short_march),
			CommonUtils.getStringOfId(R.string.short_april),CommonUtils.getStringOfId(R.string.short_may),CommonUtils.getStringOfId(R.string.short_june),CommonUtils.getStringOfId(R.string.short_july),
			CommonUtils.getStringOfId(R.string.short_august),CommonUtils.getStringOfId(R.string.short_september),CommonUtils.getStringOfId(R.string.short_october),
			CommonUtils.getStringOfId(R.string.short_november),CommonUtils.getStringOfId(R.string.short_december)
	};
	private Set<String> periodDataSet = new HashSet<>();
	private Set<String> projectedPeriodDataSet = new HashSet<>();
	private Set<String> yearSavedSet = new HashSet<>();
	/**
	 * Maps a fertile day either to the ovulation type of that cycle's ovulation day or to
	 * "fertile" for the days around it.
	 */
	private Map<String,String> fertilityData = new HashMap<>();
	private Set<String> intimacyNoteSet = new HashSet<>();


	private YearCalendarDataHandler() {
	}

	public static YearCalendarDataHandler getInstance() {
		if (instance == null) {
			instance = new YearCalendarDataHandler();
		}
		return instance;
	}

	/**
	 * todayCalendar is not reset, so clearing does not move the captured current date.
	 */
	public void resetData() {
		this.projectedPeriodDataSet.clear();
		this.periodDataSet.clear();
		this.yearSavedSet.clear();
		this.fertilityData.clear();
		this.intimacyNoteSet.clear();
	}

	/**
	 * Projects periods and fertile days after the last period start,
	 * up to January 31 two years after the current year.
	 */
	public void getProjectedData() {
		Periods lastPeriod = Periods.getLastPeriodStart();
		if(lastPeriod == null) {
			return;
		}
		// The limit is January 31 two years after the captured year; the day and month are set
		// before the years are added.
		Calendar endLimitCal = (Calendar) todayCalendar.clone();
		endLimitCal.set(Calendar.DAY_OF_MONTH, 31);
		endLimitCal.set(Calendar.MONTH, 0);
		endLimitCal.add(Calendar.YEAR, 2);
		Calendar projectedCal;
		int pregStartYyyymmdd = lastPeriod.getYyyymmdd();
		// Each pass projects the next start after the previous one, marks its period days and the
		// fertile days between the two starts, then moves on. The projected start that first
		// reaches the limit is still recorded before the loop stops, and a null projection ends
		// the loop at once.
		do {
			projectedCal = PeriodUtils.getProjectedPeriodDateAfterPeriod(pregStartYyyymmdd);
			if (projectedCal != null) {
				int yyyyMmDd = CalendarViewUtils.getYyyymmddFromCalendar(projectedCal);
				this.saveProjectedDays(yyyyMmDd);
				this.saveOvulationAndFertilityDays(pregStartYyyymmdd, yyyyMmDd);
				pregStartYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(projectedCal);
			} else {
				break;
			}
		}while(projectedCal.before(endLimitCal));

	}

	/**
	 * Collects intimacy notes, period days and fertile days between the given dates (yyyymmdd).
	 */
	public void getSummarizedDataForRange(int timeMilliStart, int timeMilliEnd) {
		DisplayLogger.instance().debugLog(true, "YearCalendarDataHandler", "getPeriodStartsForRange"
						+ " endyyyymmdd->" + timeMilliEnd);
		for (Integer date : Ptnotes2.getIntimacyNoteDatesBetween(timeMilliStart, timeMilliEnd)) {
			this.intimacyNoteSet.add("" + date);
		}
		ArrayList<Periods> pregnancyStartsBetween = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsWithPregBetweenDesc(timeMilliStart, timeMilliEnd);
		Periods pregnancy;
		int pregStartYyyymmdd;
		// The entry at index i - 1 supplies the next start for entry i, so fertile days are
		// computed only from index 1 on, and only index 0 can be passed as the current period.
		// Entries whose type is not 0 are skipped but still act as that neighbour for the entry
		// after them.
		for (int i = 0; i < pregnancyStartsBetween.size(); i++) {
			pregnancy = pregnancyStartsBetween.get(i);
			if (pregnancy.getType() == 0) {
				pregStartYyyymmdd = pregnancy.getYyyymmdd();
				this.savePeriodDays(pregStartYyyymmdd, (i == 0));
				if (i > 0) {
					Periods preg = pregnancyStartsBetween.get(i - 1);
					this.saveOvulationAndFertilityDays(pregnancy.getYyyymmdd(), preg.getYyyymmdd());
				}
			}
		}
		DisplayLogger.instance().debugLog(true, "**** YCDH",
				"getPeriodStartsForRange:periodDataSet->" + this.periodDataSet);
	}

	public int getThisYear(){
		return todayCalendar.get(Calendar.YEAR);
	}

	/**
	 * Marks the start and every following day through the period end. The end is the recorded one
	 * if PeriodUtils finds it. Otherwise it is start plus default length minus one, moved to today
	 * for the latest period when that default end has passed but the end widened by the extension
	 * days has not. Example: length 5, extension 3, start six days ago: the default end is two
	 * days ago and the widened end is tomorrow, so the end becomes today and seven days are
	 * marked.
	 */
	private void savePeriodDays(int pregStartYyyymmdd, boolean isCurrentPeriod) {
		/* add period days */
		this.periodDataSet.add("" + pregStartYyyymmdd);
		Calendar startCal = CalendarViewUtils.getCalendarFromYyyymmdd(pregStartYyyymmdd);
		int yyyymmdd;
		Periods pregond = PeriodUtils.getPeriodEndForPeriodStart(pregStartYyyymmdd);
		if (pregond != null) {
			yyyymmdd = pregond.getYyyymmdd();
		} else {
			int periodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
			Calendar endCal = (Calendar) startCal.clone();
			endCal.add(Calendar.DAY_OF_MONTH, periodLength - 1);
			yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(endCal);
			/* if the default end is before today but the extended end reaches today, mark today as period end */
			if (isCurrentPeriod &&
					CalendarViewUtils.getYyyymmddFromCalendar(startCal) == Periods.getLastPeriodStart().getYyyymmdd()) {
				Calendar projEndCal = (Calendar) startCal.clone();
				int dayExtension = periodLength + ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays();
				projEndCal.add(Calendar.DAY_OF_MONTH, dayExtension - 1);
				int projEndYyyymmDd = CalendarViewUtils.getYyyymmddFromCalendar(projEndCal);

				if (yyyymmdd < CommonUtils.getTodayYyyyMmDd() &&
						projEndYyyymmDd >= CommonUtils.getTodayYyyyMmDd()) {
					yyyymmdd = CommonUtils.getTodayYyyyMmDd();
				}
			}
		}
		int currYyyymmdd = pregStartYyyymmdd;
		// Days after the start are added only while the end has not been reached.
		while (currYyyymmdd < yyyymmdd) {
			startCal.add(Calendar.DAY_OF_MONTH, 1);
			currYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(startCal);
			this.periodDataSet.add("" + currYyyymmdd);
		}
	}

	/**
	 * Marks the start plus default length minus one following days, so a length of 5 marks five
	 * days and a length of 1 or less marks only the start.
	 */
	private void saveProjectedDays(int pregStartYyyymmdd) {
		this.projectedPeriodDataSet.add("" + pregStartYyyymmdd);
		Calendar startCal = CalendarViewUtils.getCalendarFromYyyymmdd(pregStartYyyymmdd);
		int pregLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1;
		int yyyymmdd;
		for (int i = 0; i < pregLength; i++) {
			startCal.add(Calendar.DAY_OF_MONTH, 1);
			yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(startCal);
			this.projectedPeriodDataSet.add("" + yyyymmdd);
		}
	}

	/**
	 * The ovulation day gets its type, and the five days before it and the one after it get
	 * "fertile", giving seven days per cycle. putAll overwrites earlier entries, so where cycles
	 * overlap the later call decides a day's value.
	 */
	private void saveOvulationAndFertilityDays(int pregStartYyyymdd, int nextPregStartYyyymmdd) {
		String key = "" + pregStartYyyymdd;
		DisplayLogger.instance().debugLog(true, "**** YCDH", "saveOvulationAndFertilityDays:dateKey->" + key);
		Map<String, String> fertility = new HashMap<>();
		/* add ovulation day */

		Map<String, Object> ovulation = this.getNextOvulationDateForPeriod(Integer.valueOf(key), TTCManager.isTTCModeEnabled(), nextPregStartYyyymmdd);
		// The returned map must carry a Calendar under "ovulation_date" and a value under
		// "ovulation_type".
		Calendar ovCal = (Calendar) ovulation.get("ovulation_date");
		String ovulationType = ovulation.get("ovulation_type").toString();
		fertility.put("" + CalendarViewUtils.getYyyymmddFromCalendar(ovCal), ovulationType);
		/* add five previous days */
		Calendar fertileCal = (Calendar) ovCal.clone();
		for (int i = 0; i < 5; i++) {
			fertileCal.add(Calendar.DAY_OF_MONTH, -1);
			fertility.put("" + CalendarViewUtils.getYyyymmddFromCalendar(fertileCal), "fertile");
		}
		/* add 1 after ov day */
		fertileCal = (Calendar) ovCal.clone();
		fertileCal.add(Calendar.DAY_OF_MONTH, 1);
		fertility.put("" + CalendarViewUtils.getYyyymmddFromCalendar(fertileCal), "fertile");
		/* put fertile days into fertilityData map */
		this.fertilityData.putAll(fertility);
		DisplayLogger.instance().debugLog(true, "**** YCDH",
				"saveOvulationAndFertilityDays:fertilityData->" + fertility);

	}

	/**
	 * The TTC ovulation is used only when TTC mode is on and TTCManager finds an ov master id
	 * above zero for the start. Otherwise CalendarViewUtils computes a non-TTC ovulation between
	 * the two starts.
	 */
	private Map<String, Object> getNextOvulationDateForPeriod(int yyyyMmDd, boolean isTTCModeEnabled, int nextPregnancyStartYyyyMmdd) {
		DisplayLogger.instance().debugLog(false, "CalendarViewUtils",
				"getNextOvulationDateForPeriod: nearest yyyymmdd->" + yyyyMmDd);

		boolean isTTCMode;
		Map<String, Object> ovulationInitial = null;
		int ovMasterId;
		isTTCMode = false;

		if (isTTCModeEnabled) {
			if ((ovMasterId = TTCManager.getOvMasterForDate(yyyyMmDd)) > 0) {
				isTTCMode = true;
				ovulationInitial = CalendarViewUtils.getTTCOvulationForPeriod(ovMasterId);
			}
		}

		if (!isTTCMode) {
			ovulationInitial = CalendarViewUtils.getNonTTCOvulationBetweenPeriods(yyyyMmDd, nextPregnancyStartYyyyMmdd);
		}

		return ovulationInitial;
	}


	/**
	 * Records a year as loaded under the same string key that isYearSaved checks; resetData clears
	 * it.
	 */
	public void setYearSaved(int year) {
		this.yearSavedSet.add("" + year);
	}

	public boolean isPeriodDay(int yyyymmdd) {
		String key = "" + yyyymmdd;
		return this.periodDataSet.contains(key);
	}

	public boolean isProjectedPeriodDay(int yyyymmdd) {
		String key = "" + yyyymmdd;
		return this.projectedPeriodDataSet.contains(key);
	}

	public boolean isFertileDay(int yyyymmdd) {
		String key = "" + yyyymmdd;
		return this.fertilityData.containsKey(key);
	}

	public boolean hasIntimacyNote(int yyyymmdd) {
		String key = "" + yyyymmdd;
		return this.intimacyNoteSet.contains(key);
	}

	/**
	 * Returns the ovulation type or "fertile", or null for a day with no fertility entry.
	 */
	public String getFertileData(int yyyymmdd) {
		String key = "" + yyyymmdd;
		return this.fertilityData.get(key);
	}

	public boolean isYearSaved(int year) {
		String key = "" + year;
		return this.yearSavedSet.contains(key);
	}

	/**
	 * Expects 0 to 11; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public String getMonthString(int monthValue) {
		return this.monthString[monthValue];
	}
}
