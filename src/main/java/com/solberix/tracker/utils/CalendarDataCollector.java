/*
 * Caches the period starts, period ends, notes, projected periods and ovulation dates for one
 * visible calendar range, and answers per-day questions from that cache. The range loaders and
 * computeProjectedPeriods fill the fields. resetOvulationDates followed by computeOvulationDates
 * then derives ovulation entries from periodStarts and projectedPeriodDates. fertilityStatus,
 * isProjectedPeriod, periodEndForPeriodStart and the nearest-period lookups only read what those
 * calls left behind. A second path turns one day's Ptnotes2 into CalendarNoteCategory groups under
 * fixed string keys, and getListViewData repeats that for each day of a month, wrapping non-empty
 * days in CalendarListItem, which can render them as email text.
 */
package com.solberix.tracker.utils;

import android.content.Context;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.CalendarNote;
import com.solberix.tracker.container.CalendarNoteCategory;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.SavedSymptom;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Each loader replaces the contents of its field instead of merging into it, so the per-day
 * queries answer only for the range that was loaded most recently.
 */
public class CalendarDataCollector {

    /**
     * Only the two fertile-window logs in fertilityStatus read this flag; every other log call in
     * the class passes false directly, so those stay off whatever this is set to.
     */
    private final boolean enableLogger = false;

    /**
     * Start rows for the loaded range, including pregnancy starts (type 3). computeOvulationDates
     * reads index i+1 as the earlier neighbour and i-1 as the later one, and its fallbacks at both
     * ends of the list show it as newest-first. Null until getPeriodStartsForRange first runs.
     */
    private ArrayList<Periods> periodStarts;

    /**
     * End rows for the loaded range, searched by periodEndForPeriodStart; null until
     * getPeriodEndsForRange first runs.
     */
    private ArrayList<Periods> periodEnds;

    /**
     * Maps a projected period start, as a yyyymmdd string, to a Calendar on that projection's last
     * day (start plus default period length minus one); built forward by computeProjectedForNext
     * and trimmed by computeProjectedForBack.
     */
    private Map<String, Calendar> projectedPeriodDates;

    /**
     * Notes for the loaded range keyed by the decimal string of their yyyymmdd, the same form
     * getNoteForDate builds for its lookup.
     */
    private Map<String, Ptnotes2> notes;

    /**
     * Keyed by a period or projected start string, or by that string plus "_first" for an averaged
     * ovulation placed before the start. fertilityStatus expects each value to map
     * "ovulation_date" to a Calendar and "ovulation_type" to the String it returns on the
     * ovulation day itself.
     */
    private Map<String, Map<String, Object>> ovulationDates;

    /**
     * Drops every cache. The loaders recreate their containers lazily, but resetOvulationDates
     * must run again before computeOvulationDates, because setOvulationInfo writes into
     * ovulationDates without creating it. Until a reload, getNoteForDate returns null and
     * isProjectedPeriod returns false.
     */
    public void clearData() {
        periodStarts = null;
        periodEnds = null;
        projectedPeriodDates = null;
        notes = null;
        ovulationDates = null;
    }

    /**
     * Loads period and pregnancy starts up to endYyyymmdd. When
     * getPeriodWithPregBeforePeriodStartDate returns a period for the range start, the lower bound
     * moves back to that period's date. The list then also holds that earlier entry, so lookups
     * such as periodBefore can find it for the first visible days.
     */
    public void getPeriodStartsForRange(int startYyyymmdd, int endYyyymmdd) {
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodStartsForRange endyyyymmdd->" + endYyyymmdd);
        if (periodStarts == null) {
            periodStarts = new ArrayList<Periods>();
        }
        int searchStartYyyymmdd = startYyyymmdd;
        Periods pregP = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodWithPregBeforePeriodStartDate(startYyyymmdd);
        if (pregP != null) {
            searchStartYyyymmdd = pregP.getYyyymmdd();
        }
        // Clearing and refilling the same list, instead of assigning a new one, keeps any list
        // already handed out by getPeriodStartsForEvaluation in step with the latest load.
        periodStarts.clear();
        periodStarts.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsWithPregBetweenDesc(searchStartYyyymmdd, endYyyymmdd));
    }

    /**
     * Returns the live field, not a copy, so callers see later reloads; it is null before the
     * first load.
     */
    public ArrayList<Periods> getPeriodStartsForEvaluation() {
        return periodStarts;
    }

    /**
     * Unlike the starts loader, this uses the bounds exactly as given, with no widening toward an
     * earlier period.
     */
    public void getPeriodEndsForRange(int startYyyymmdd, int endYyyymmdd) {
        if (periodEnds == null) {
            periodEnds = new ArrayList<Periods>();
        }
        periodEnds.clear();
        periodEnds.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getEndPeriodsBetweenDesc(startYyyymmdd, endYyyymmdd));
    }

    public ArrayList<Periods> getPeriodEndsForEvaluation() {
        return periodEnds;
    }

    public void getNotesForRange(int startYyyymmdd, int endYyyymmdd) {

        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getNotesForRange yyyymmddStart:" + startYyyymmdd + "...");
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getNotesForRange yyyymmddStart:" + endYyyymmdd + "...");

        // Same reuse-and-replace pattern as the period lists; notes outside the new range stop
        // being found by getNoteForDate.
        if (notes == null) {
            notes = new HashMap<String, Ptnotes2>();
        }
        notes.clear();
        notes.putAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getPtnotes2BetweenToMap(startYyyymmdd, endYyyymmdd));
    }

    /**
     * Looks up by the decimal string of the date. It returns null both when the loaded range has
     * no note for that day and when getNotesForRange has never run.
     */
    public Ptnotes2 getNoteForDate(int yyyymmdd) {
        if (notes != null) {
            return notes.get("" + yyyymmdd);
        }
        return null;
    }

    /**
     * Keeps projectedPeriodDates in step as the visible range moves. Direction 0 clears the map
     * and rebuilds it up to endDateCalendar, direction 2 extends it forward from the latest
     * projected start, and any other value trims projections after endDateCalendar. Only
     * endDateCalendar drives the result. For example, paging back with direction 1 to a range
     * ending on a month's last day removes every projected start later than that day and keeps the
     * rest.
     */
    public void computeProjectedPeriods(Calendar startDateCalendar, Calendar endDateCalendar, int whichDirection) {
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "computeProjectedPeriods end->" + CalendarViewUtils.getYyyymmddFromCalendar(endDateCalendar));
        if (whichDirection != 2 && whichDirection != 0) {
            computeProjectedForBack(endDateCalendar);
        } else {
            // Direction 0 starts the projection over
            if (whichDirection == 0 && projectedPeriodDates != null) {
                projectedPeriodDates.clear();
            }
            computeProjectedForNext(endDateCalendar);
        }
    }

    /**
     * Appends projected starts until the next one would fall after endCalendar. With an existing
     * map it resumes from the latest key. Otherwise it creates the map and starts from
     * Periods.getLastPeriodStart(), which must then exist, because its date is read without a
     * check.
     */
    private void computeProjectedForNext(Calendar endCalendar) {
        Calendar startCal = null;
        if (projectedPeriodDates != null && projectedPeriodDates.size() > 0) {
            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "projectedPeriodDates count->" + projectedPeriodDates.size());
            Set<String> keys = projectedPeriodDates.keySet();
            ArrayList<String> keyList = new ArrayList<String>(keys);
            // Sorting the yyyymmdd strings as text orders them by date because the keys all have
            // the same digit count, so the last element is the latest projection.
            Collections.sort(keyList);
            startCal = CalendarViewUtils.getCalendarFromYyyymmdd(Integer.valueOf(keyList.get(keyList.size() - 1)));
        } else {
            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "projectedPeriodDates recompute->");

            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "computeProjectedPeriods end->" + CalendarViewUtils.getYyyymmddFromCalendar(endCalendar));
            projectedPeriodDates = new HashMap<String, Calendar>();
            startCal = CalendarViewUtils.getCalendarFromYyyymmdd(Periods.getLastPeriodStart().getYyyymmdd());
        }
        if (startCal != null) {
            DisplayLogger.instance().debugLog(false, "PeriodCalendarView", "computeProjected next: latestProjectedDate->" + CalendarViewUtils.getYyyymmddFromCalendar(startCal));
            // The stored end is inclusive: with a default period length of 5 this adds 4 days, so
            // a projection starting on the 10th ends on the 14th.
            int daysToAddForEnd = ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1;
            Calendar date = startCal;
            Calendar periodDateCal = null;
            Calendar endPeriodDateCal;
            date = (Calendar) date.clone();
            // The first candidate is the projection after startCal, never startCal itself.
            // Resuming from an existing key therefore does not duplicate it, and a fresh build
            // never projects onto the real last period start.
            periodDateCal = PeriodUtils.getProjectedPeriodDateAfterPeriod(CalendarViewUtils.getYyyymmddFromCalendar(date));
            // getDifferenceInDaysWithoutAbs(a, b) is used throughout this class as a signed day
            // count that is zero or negative while a is on or before b. The loop therefore keeps
            // projections up to and including endCalendar, and each step feeds the last projected
            // start back in to get the next one.
            while (CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodDateCal, endCalendar) <= 0) {
                DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "computeProjectedForNext->" + CalendarViewUtils.getYyyymmddFromCalendar(periodDateCal));
                endPeriodDateCal = (Calendar) periodDateCal.clone();
                endPeriodDateCal.add(Calendar.DATE, daysToAddForEnd);
                projectedPeriodDates.put("" + CalendarViewUtils.getYyyymmddFromCalendar(periodDateCal), endPeriodDateCal);
                periodDateCal = PeriodUtils.getProjectedPeriodDateAfterPeriod(CalendarViewUtils.getYyyymmddFromCalendar(periodDateCal));
            }
        }
    }

    /**
     * Walks projected starts from latest to earliest, removing each one that lies after
     * endCalendar, and stops at the first one on or before it. Because the keys are sorted, every
     * earlier key also lies on or before it. A null or empty map leaves nothing to do.
     */
    private void computeProjectedForBack(Calendar endCalendar) {
        if (!(projectedPeriodDates != null && projectedPeriodDates.size() > 0)) {
            return;
        }
        Set<String> keys = projectedPeriodDates.keySet();
        ArrayList<String> keyList = new ArrayList<String>(keys);
        Collections.sort(keyList);
        for (int i = keyList.size() - 1; i >= 0; i--) {
            String key = keyList.get(i);
            Calendar c = CalendarViewUtils.getCalendarFromYyyymmdd(Integer.valueOf(key));
            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(c, endCalendar) <= 0) {
                DisplayLogger.instance().debugLog(false, "PeriodCalendarView", "projected remove stop->" + key);
                return;
            } else {
                projectedPeriodDates.remove(key);
                DisplayLogger.instance().debugLog(false, "PeriodCalendarView", "projected remove->" + key);
            }
        }
    }

    /**
     * Returns the live map, which stays null until a forward computation has run.
     * getNearestPeriodForDate(Calendar, ...) dereferences it when looking forward, so
     * computeProjectedPeriods must come first.
     */
    public Map<String, Calendar> getProjectedDatesForEvaluation() {
        return projectedPeriodDates;
    }

    /**
     * True only when yyyymmddString is itself a projected start key and date falls between that
     * start and its stored end, both inclusive. For a projection keyed on the 10th and ending on
     * the 14th, the 12th gives true and the 15th gives false. Passing a key that is not a start
     * gives false even for a day inside a projection.
     */
    public boolean isProjectedPeriod(Calendar date, String yyyymmddString) {
        if ((projectedPeriodDates != null && projectedPeriodDates.size() > 0)) {
            Calendar projectedDateCal = projectedPeriodDates.get(yyyymmddString);
            if (projectedDateCal != null
                    && CalendarViewUtils.getDifferenceInDaysWithoutAbs(date, CalendarViewUtils.getCalendarFromYyyymmdd(Integer.valueOf(yyyymmddString))) >= 0) {
                if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(projectedDateCal, date) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the recorded start that follows nearestYyyymmdd in the loaded periodStarts. When the
     * loaded list holds none, it returns the projected start computed from nearestYyyymmdd
     * instead, so a recorded period outside the loaded range is not seen. A zero input returns
     * null.
     */
    public Calendar getNextPeriodDateForPeriod(int nearestYyyymmdd) {
        Calendar nextPeriodDate = null;
        if (nearestYyyymmdd != 0) {
            // Get next period previous period or null
            Periods nextActualPeriod = PeriodUtils.periodAfter(periodStarts, nearestYyyymmdd);

            if (nextActualPeriod != null) {
                // Check next period in database
                nextPeriodDate = CalendarViewUtils.getCalendarFromYyyymmdd(nextActualPeriod.getYyyymmdd());
            } else {
                // Get projected date next period (no flag)
                nextPeriodDate = PeriodUtils.getProjectedPeriodDateAfterPeriod(nearestYyyymmdd);
            }
        }
        return nextPeriodDate;
    }

    /**
     * In TTC mode, a positive master date from TTCManager.getOvMasterForDate selects the TTC
     * ovulation for that cycle. Otherwise, including TTC mode with a zero or negative master date,
     * the ovulation is taken between nearestYyyymmdd and the next start from
     * getNextPeriodDateForPeriod, whether recorded or projected.
     */
    public Map<String, Object> getNextOvulationDateForPeriod(int nearestYyyymmdd, boolean isTTCModeEnabled) {
        DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getNextOvulationDateForPeriod: nearest yyyymmdd->" + nearestYyyymmdd);
        Map<String, Object> ovulationMap = null;
        boolean isNotTTC = true;
        if (isTTCModeEnabled) {
            int startYyyymmdd = TTCManager.getOvMasterForDate(nearestYyyymmdd);
            if (startYyyymmdd > 0) {
                isNotTTC = false;
                ovulationMap = CalendarViewUtils.getTTCOvulationForPeriod(startYyyymmdd);
            }
        }
        if (isNotTTC) {
            // Ovulation between this period and the next period date
            Calendar nextPeriod = getNextPeriodDateForPeriod(nearestYyyymmdd);
            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getNextOvulationDateForPeriod: nearest period->" + CalendarViewUtils.getYyyymmddFromCalendar(nextPeriod));
            ovulationMap = CalendarViewUtils.getNonTTCOvulationBetweenPeriods(nearestYyyymmdd, CalendarViewUtils.getYyyymmddFromCalendar(nextPeriod));
        }
        return ovulationMap;
    }

    /**
     * Finds the end for a period start in three steps: an end row on the start date itself;
     * otherwise the end between this start and the next loaded start; otherwise, for the latest
     * loaded start, any end after it. Both loaded lists are consulted, so both range loaders must
     * have run first.
     */
    public Periods periodEndForPeriodStart(int startYyyymmdd) {
        Periods p = null;
        // type 1: period end
        Periods endP = PeriodUtils.periodExistOn(periodEnds, startYyyymmdd, 1);
        if (endP == null) {
            //Get next period above
            Periods nextPeriodAbove = PeriodUtils.periodAfter(periodStarts, startYyyymmdd);
            if (nextPeriodAbove != null) {
                DisplayLogger.instance().debugLog(false, "PeriodCalendarView", "nextPeriod-->" + nextPeriodAbove.getYyyymmdd());
                p = PeriodUtils.periodBetween(periodEnds, startYyyymmdd, nextPeriodAbove.getYyyymmdd());
            } else {
                //latest date
                DisplayLogger.instance().debugLog(false, "PeriodCalendarView", "periodEnd-->latest period");
                p = PeriodUtils.periodAfter(periodEnds, startYyyymmdd);
            }
        } else {
            p = endP;
        }
        return p;
    }

    /**
     * Must run before computeOvulationDates, whose writes go through setOvulationInfo without
     * creating the map; clearing rather than replacing keeps the same instance.
     */
    public void resetOvulationDates() {
        if (ovulationDates == null) {
            ovulationDates = new HashMap<>();
        }
        ovulationDates.clear();
    }

    private void setOvulationInfo(String startDateString, Map<String, Object> params) {
        ovulationDates.put(startDateString, params);
    }

    /**
     * Fills ovulationDates for every loaded start that is not a pregnancy start (type 3), then for
     * every projected start. getPeriodStartsForRange, computeProjectedPeriods and
     * resetOvulationDates must therefore run before it, and periodStarts is read without a null
     * check.
     */
    public void computeOvulationDates() {
        for (int i = 0; i < periodStarts.size(); i++) {
            Periods p = periodStarts.get(i);
            Periods nextStartPeriod = null;

            // Index i+1 is the earlier neighbour in the newest-first list. Past the end of the
            // list, the database supplies the period before this one, which may lie outside the
            // loaded range.
            if (i < periodStarts.size() - 1) {
                nextStartPeriod = periodStarts.get(i + 1);
            } else {
                nextStartPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodWithPregBeforePeriodStartDate(p.getYyyymmdd());
            }

            Periods previousStartPeriod = null;
            // Index i-1 is the later neighbour. For the newest loaded start, the neighbour comes
            // from Periods.getPeriodPregAfterDate for this start's date instead.
            if (i > 0) {
                previousStartPeriod = periodStarts.get(i - 1);
            } else {
                //get next pregnancy date
                previousStartPeriod = Periods.getPeriodPregAfterDate(p.getYyyymmdd());
            }

            // type 3: pregnancy start
            if (p.getType() != 3) {
                String dateKey = "" + p.getYyyymmdd();
                int startYyyymmdd = Integer.valueOf(dateKey);
                // Average ovulation before the first period or a period next to a pregnancy start
                if (startYyyymmdd == ApplicationPeriodTrackerLite.getDatabaseUtilities().getFirstPeriodStart().getYyyymmdd()
                        || (nextStartPeriod != null && nextStartPeriod.getType() == 3)) {
                    // The averaged ovulation is placed getOvulation() days before the start: if
                    // that returns 14, a start on the 20th gives an ovulation on the 6th.
                    int ovOffset = ApplicationPeriodTrackerLite.getOvulation();
                    Calendar endPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(startYyyymmdd);
                    endPeriodCalendar.add(Calendar.DATE, -ovOffset);
                    Map<String, Object> ovMap = new HashMap<>();
                    ovMap.put("ovulation_date", endPeriodCalendar);
                    ovMap.put("ovulation_type", "average");
                    // The "_first" suffix keeps this backward estimate from overwriting the
                    // forward entry stored under the plain key for the same start.
                    setOvulationInfo(dateKey + "_first", ovMap);
                }

                // No forward ovulation is computed when the later neighbour is a pregnancy start,
                // so the cycle after this start gets no ovulation entry when it leads into a
                // pregnancy start.
                if (previousStartPeriod == null || previousStartPeriod.getType() != 3) {
                    DisplayLogger.instance().debugLog(false, "CalendarUtils", "computeOvulationDates: dateKey->" + dateKey);
                    int nearestOvulationPeriodYyyymmdd = Integer.valueOf(dateKey); //nearest above Period to compute ovulation
                    setOvulationInfo(
                            dateKey,
                            getNextOvulationDateForPeriod(nearestOvulationPeriodYyyymmdd, TTCManager.isTTCModeEnabled()));
                }
            }
        }

        // Projected starts get forward ovulations too, each keyed by its own start string, which
        // is why the projections must already be computed for the current range.
        if (projectedPeriodDates != null && projectedPeriodDates.keySet() != null) {
            Iterator<String> projectedIt = projectedPeriodDates.keySet().iterator();
            while (projectedIt != null && projectedIt.hasNext()) {
                String dateKey = projectedIt.next();
                DisplayLogger.instance().debugLog(false, "CalendarUtils", "computeOvulationDates: dateKey->" + dateKey);
                int nearestOvulationPeriodYyyymmdd = Integer.valueOf(dateKey); //nearest above Projected period to compute ovulation
                setOvulationInfo(
                        dateKey,
                        getNextOvulationDateForPeriod(nearestOvulationPeriodYyyymmdd, TTCManager.isTTCModeEnabled()));
            }
        }
    }

    /**
     * Returns the entry's ovulation_type when date is that entry's ovulation day, "fertile" for
     * the other days of the window, and an empty string otherwise, including when ovulationDates
     * is null. The window runs from five days before ovulation to one day after it, so an
     * ovulation on the 14th covers the 9th to the 15th.
     */
    public String fertilityStatus(Calendar date) {
        String status = "";
        Calendar ovulationDate = null;
        Map<String, Object> ovPeriodMap = null;

        boolean found = false;
        if (ovulationDates != null) {
            // The loop stops at the first matching window and leaves ovulationDate and ovPeriodMap
            // on that entry, which is why they are declared outside it. Where windows overlap, the
            // entry that wins depends on HashMap iteration order.
            for (Iterator<Map<String, Object>> i = ovulationDates.values().iterator(); i != null && i.hasNext() && !found; ) {
                ovPeriodMap = i.next();
                ovulationDate = (Calendar) ovPeriodMap.get("ovulation_date");

                final Calendar startFertileCalendar = (Calendar) ovulationDate.clone();
                final Calendar endFertileCalendar = (Calendar) ovulationDate.clone();

                // Fertile window: 5 days before to 1 day after ovulation
                startFertileCalendar.add(Calendar.DATE, -5);
                endFertileCalendar.add(Calendar.DATE, 1);
                DisplayLogger.instance().debugLog(enableLogger, "Calendar Utils",
                        "fertilityStatus:startFertileCalendar->" + CalendarViewUtils.getYyyymmddFromCalendar(startFertileCalendar));
                DisplayLogger.instance().debugLog(enableLogger, "Calendar Utils",
                        "fertilityStatus:endFertileCalendar->" + CalendarViewUtils.getYyyymmddFromCalendar(endFertileCalendar));

                // Comparing yyyymmdd integers orders dates correctly, so this is an inclusive
                // containment test: the window start is not after date and the window end is not
                // before it.
                if (!(CalendarViewUtils.getYyyymmddFromCalendar(startFertileCalendar) > CalendarViewUtils.getYyyymmddFromCalendar(date)
                        || CalendarViewUtils.getYyyymmddFromCalendar(endFertileCalendar) < CalendarViewUtils.getYyyymmddFromCalendar(date))) {
                    found = true;
                }
            }
        }

        if (found) {
            // Date is already known to lie inside this window, so a zero difference can only be
            // the ovulation day, whose label comes from the entry; computeOvulationDates stores
            // "average" for its backward estimates.
            final int diffInDays = CalendarViewUtils.getDifferenceInDays(date, ovulationDate);
            if (diffInDays == 0) { // Ovulation Date
                status = (String) ovPeriodMap.get("ovulation_type");
            } else {
                status = "fertile";
            }
        }

        DisplayLogger.instance().debugLog(false, "Calendar Utils", "fertilitystatus: status->" + status);
        return status;
    }

    //Array Return - Index 0: yyyymmdd, Index 1: type
    public int[] getNearestPeriodForDate(Calendar dateCalendar, boolean lookForwardForDate, boolean showClosestLastPeriod) {
        // Resolves which cycle start a date belongs to. A start (type 0) or pregnancy start (type
        // 3) on that very day is returned as is. When looking forward without
        // showClosestLastPeriod, days before the first projection after the last start map to the
        // last start, and later days map to a projection. In every other case the latest loaded
        // start before the day is returned with its type, or 0. No last period gives {0, 0}.
        int nearestYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dateCalendar);
        // Type stays 0 on the projection and last-period paths; only the pregnancy-start match and
        // the periodBefore fallback can change it.
        int type = 0;
        Periods lastPeriod = Periods.getLastPeriodStart();
        if (lastPeriod != null) {
            ArrayList<Periods> orderedStartPeriods = getPeriodStartsForEvaluation();
            // type 0: period start
            Periods periodDate = PeriodUtils.periodExistOn(orderedStartPeriods, nearestYyyymmdd, 0);
            if (periodDate != null) {
                DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: period exist here->" + nearestYyyymmdd);
            } else {
                // type 3: pregnancy start
                periodDate = PeriodUtils.periodExistOn(orderedStartPeriods, nearestYyyymmdd, 3);
                if (periodDate != null) {
                    type = 3;
                } else {
                    // Get projected date next period (no flag)
                    if (lookForwardForDate && !showClosestLastPeriod) {
                        int projectedDaysToLast = CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, PeriodUtils.getProjectedPeriodDateAfterPeriod(lastPeriod.getYyyymmdd()));
                        // Zero or positive means the day is on or after the first projection
                        // following the last recorded start; a day between the last start and that
                        // projection still belongs to the last real cycle.
                        if (projectedDaysToLast >= 0) {
                            // projectedPeriodDates is dereferenced without a null check here, so
                            // computeProjectedPeriods must have run before this overload looks
                            // forward.
                            Map<String, Calendar> projectedDates = getProjectedDatesForEvaluation();
                            Calendar toCal = projectedDates.get("" + nearestYyyymmdd);
                            if (toCal != null) {
                                DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection found->" + nearestYyyymmdd);
                            } else {
                                Set<String> keys = projectedDates.keySet();
                                ArrayList<String> keyList = new ArrayList<String>(keys);
                                Collections.sort(keyList);
                                // Find date in projected dates
                                int tempNearestYyyymmdd = PeriodUtils.dateYyyymmddBefore(keyList, nearestYyyymmdd);
                                // A result of 0 means no projected start precedes the day, so the
                                // cycle before the start returned by dateYyyymmddAfter is
                                // estimated: a projection on the 29th with a 28-day average cycle
                                // gives the 1st.
                                if (tempNearestYyyymmdd == 0) {
                                    Calendar tempPeriodStartCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(PeriodUtils.dateYyyymmddAfter(keyList, nearestYyyymmdd));
                                    tempPeriodStartCalendar.add(Calendar.DATE, -ApplicationPeriodTrackerLite.getAverageCycleLength());
                                    nearestYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(tempPeriodStartCalendar);
                                    DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection after today->" + nearestYyyymmdd);
                                } else {
                                    nearestYyyymmdd = tempNearestYyyymmdd;
                                    DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection before today->" + nearestYyyymmdd);
                                }
                            }
                        } else {
                            nearestYyyymmdd = lastPeriod.getYyyymmdd();
                            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd last period->" + nearestYyyymmdd);
                        }
                    } else {
                        // Looking backward, or staying with the last period, the latest loaded
                        // start before the day is used, so its type can be 3 for a pregnancy
                        // start.
                        Periods periods = PeriodUtils.periodBefore(orderedStartPeriods, nearestYyyymmdd);
                        if (periods != null) {
                            nearestYyyymmdd = periods.getYyyymmdd();
                            type = periods.getType();
                        } else {
                            nearestYyyymmdd = 0;
                        }
                    }
                }
            }
        } else {
            nearestYyyymmdd = 0;
        }
        return new int[]{nearestYyyymmdd, type};
    }

    /**
     * Follows the same resolution as the Calendar overload but takes a yyyymmdd and derives both
     * flags itself, building the Calendar that the projection comparison needs.
     */
    public int[] getNearestPeriodForDate(int nearestYyyymmdd) {
        int type = 0;
        Periods lastPeriod = Periods.getLastPeriodStart();
        if (lastPeriod != null) {
            Calendar dateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nearestYyyymmdd);
            ArrayList<Periods> orderedStartPeriods = getPeriodStartsForEvaluation();
            // type 0: period start
            Periods periodDate = PeriodUtils.periodExistOn(orderedStartPeriods, nearestYyyymmdd, 0);
            if (periodDate != null) {
                DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: period exist here->" + nearestYyyymmdd);
            } else {
                // type 3: pregnancy start
                periodDate = PeriodUtils.periodExistOn(orderedStartPeriods, nearestYyyymmdd, 3);
                if (periodDate != null) {
                    type = 3;
                } else {
                    // Looking forward applies only to days strictly after the last recorded start.
                    // showClosestLastPeriod can be true only then, and only when pregnancy mode is
                    // on or isFreshFromPregnancy holds for that start.
                    boolean lookForwardForDate = nearestYyyymmdd > lastPeriod.getYyyymmdd();
                    boolean showClosestLastPeriod = lookForwardForDate ? (PregnancyModeManager.isPregnancyMode() || CalendarViewUtils.isFreshFromPregnancy(lastPeriod.getYyyymmdd())) : false;
                    // Get projected date next period (no flag)
                    if (lookForwardForDate && !showClosestLastPeriod) {
                        int projectedDaysToLast = CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCalendar, PeriodUtils.getProjectedPeriodDateAfterPeriod(lastPeriod.getYyyymmdd()));
                        if (projectedDaysToLast >= 0) {
                            Map<String, Calendar> projectedDates = getProjectedDatesForEvaluation();
                            Calendar toCal = projectedDates != null ? projectedDates.get("" + nearestYyyymmdd) : null;
                            if (toCal != null) {
                                DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection found->" + nearestYyyymmdd);
                            } else {
                                Set<String> keys = projectedDates.keySet();
                                ArrayList<String> keyList = new ArrayList<String>(keys);
                                Collections.sort(keyList);
                                // Find date in projected dates
                                int tempNearestYyyymmdd = PeriodUtils.dateYyyymmddBefore(keyList, nearestYyyymmdd);
                                if (tempNearestYyyymmdd == 0) {
                                    Calendar tempPeriodStartCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(PeriodUtils.dateYyyymmddAfter(keyList, nearestYyyymmdd));
                                    tempPeriodStartCalendar.add(Calendar.DATE, -ApplicationPeriodTrackerLite.getAverageCycleLength());
                                    nearestYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(tempPeriodStartCalendar);
                                    DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection after today->" + nearestYyyymmdd);
                                } else {
                                    nearestYyyymmdd = tempNearestYyyymmdd;
                                    DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd from projection before today->" + nearestYyyymmdd);
                                }
                            }
                        } else {
                            nearestYyyymmdd = lastPeriod.getYyyymmdd();
                            DisplayLogger.instance().debugLog(false, "CalendarViewUtils", "getPeriodForDate: nearestYyyymmdd last period->" + nearestYyyymmdd);
                        }
                    } else {
                        Periods periods = PeriodUtils.periodBefore(orderedStartPeriods, nearestYyyymmdd);
                        if (periods != null) {
                            nearestYyyymmdd = periods.getYyyymmdd();
                            type = periods.getType();
                        } else {
                            nearestYyyymmdd = 0;
                        }
                    }
                }
            }
        } else {
            nearestYyyymmdd = 0;
        }
        return new int[]{nearestYyyymmdd, type};
    }

    /**
     * Builds a yyyymmdd-keyed map for the days of one cycle around current. It expands the start
     * found for current to its recorded end or to the default length. It adds the projected period
     * after the last start when no start was found or the found start is the last one. Returns
     * null when there is no last period.
     */
    public Map<String, PeriodDataInfo> getNearestPeriodDataForDay(Calendar current) {
        Map<String, PeriodDataInfo> periodDataInfoMap = null;
        Periods lastPeriod = Periods.getLastPeriodStart();
        if (lastPeriod != null) {
            periodDataInfoMap = new HashMap<String, PeriodDataInfo>();
            int search = CalendarViewUtils.getYyyymmddFromCalendar(current);
            int periodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
            // periodBefore is tried first. Only when it finds nothing is a start of type 0 on the
            // searched day accepted, then a pregnancy start of type 3 on that day.
            Periods periods = PeriodUtils.periodBefore(periodStarts, search);
            if (periods == null) {
                // type 0: period start, type 3: pregnancy start
                periods = PeriodUtils.periodExistOn(periodStarts, search, 0);
                if (periods == null) {
                    periods = PeriodUtils.periodExistOn(periodStarts, search, 3);
                }
            }

            boolean isLastPeriod = false;
            if (periods != null) {
                if (periods.getYyyymmdd() == lastPeriod.getYyyymmdd()) {
                    isLastPeriod = true;
                }
                // The last recorded start counts as a current period whatever its type. Other
                // starts map by type, and any other type leaves the status empty, so
                // getPeriodRangeForDates numbers no cycle days for it.
                String periodStatus = "";
                if (isLastPeriod) {
                    periodStatus = PeriodDataInfo.PERIOD_DAY_STATUS;
                } else if (periods.getType() == 0) {
                    periodStatus = PeriodDataInfo.PAST_PERIOD_STATUS;
                } else if (periods.getType() == 3) {
                    periodStatus = PeriodDataInfo.PREGNANCY_STATUS;
                }
                // The end comes from PeriodUtils.getPeriodEndForPeriodStart, not from this class's
                // periodEndForPeriodStart, so this lookup does not read the loaded periodEnds.
                Periods endPeriodDate = PeriodUtils.getPeriodEndForPeriodStart(periods.getYyyymmdd());
                if (endPeriodDate != null) {
                    periodDataInfoMap.putAll(getPeriodRangeForDates(periods.getYyyymmdd(), endPeriodDate.getYyyymmdd(), periodStatus));
                } else {
                    // An open last period covers the default length as numbered period days, then
                    // extension days. With length 5 and getCurrentPeriodExtensionDays() of 3, days
                    // 1 to 5 are period days and up to two more follow, each added only while it
                    // is not after today.
                    if (isLastPeriod) {
                        Calendar startPCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(periods.getYyyymmdd());
                        startPCalendar.add(Calendar.DATE, (periodLength - 1));
                        periodDataInfoMap.putAll(getPeriodRangeForDates(periods.getYyyymmdd(), CalendarViewUtils.getYyyymmddFromCalendar(startPCalendar), PeriodDataInfo.PERIOD_DAY_STATUS));
                        //Add extension days
                        Calendar todayCalendar = CommonUtils.getTodayCalendar();
                        int maxExtension = ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays() - 1;
                        // A maxExtension of zero or less adds no extension days.
                        for (int i = 0; i < (maxExtension); i++) {
                            startPCalendar.add(Calendar.DATE, 1);
                            if (startPCalendar.after(todayCalendar)) {
                                break;
                            }
                            periodDataInfoMap.put(String.valueOf(CalendarViewUtils.getYyyymmddFromCalendar(startPCalendar)), new PeriodDataInfo(PeriodDataInfo.EXTENSION_STATUS, 0));
                        }
                    } else {
                        Calendar startPCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(periods.getYyyymmdd());
                        startPCalendar.add(Calendar.DATE, (periodLength - 1));
                        periodDataInfoMap.putAll(getPeriodRangeForDates(periods.getYyyymmdd(), CalendarViewUtils.getYyyymmddFromCalendar(startPCalendar), periodStatus));
                    }
                }

            }
            // Projected days are merged last with putAll, so they replace any days already in the
            // map that they overlap.
            if (periods == null || isLastPeriod) {
                Calendar dateCalendar = PeriodUtils.getProjectedPeriodDateAfterPeriod(lastPeriod.getYyyymmdd());
                if (dateCalendar != null) {
                    Calendar dateCalendar2 = (Calendar) dateCalendar.clone();
                    dateCalendar2.add(Calendar.DATE, periodLength - 1);
                    periodDataInfoMap.putAll(getPeriodRangeForDates(CalendarViewUtils.getYyyymmddFromCalendar(dateCalendar), CalendarViewUtils.getYyyymmddFromCalendar(dateCalendar2), PeriodDataInfo.PROJECTED_STATUS));
                }
            }
        }
        return periodDataInfoMap;
    }

    /**
     * Fills every day from start to end inclusive with periodStatus. Only PERIOD_DAY_STATUS
     * numbers the days from 1; every other status stores 0. A start on the 10th and an end on the
     * 14th give five entries numbered 1 to 5; an end before the start gives an empty map.
     */
    private Map<String, PeriodDataInfo> getPeriodRangeForDates(int startYyyymmdd, int endYyyymmdd, String periodStatus) {
        Map<String, PeriodDataInfo> periodDataInfoMap = new HashMap<String, PeriodDataInfo>();
        Calendar startMap = CalendarViewUtils.getCalendarFromYyyymmdd(startYyyymmdd);
        Calendar endMap = CalendarViewUtils.getCalendarFromYyyymmdd(endYyyymmdd);

        int dayOfCycle = 0;
        while (startMap.before(endMap) || startMap.equals(endMap)) {
            int keyYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(startMap);
            if (periodStatus.equalsIgnoreCase(PeriodDataInfo.PERIOD_DAY_STATUS)) {
                dayOfCycle += 1;
            }
            periodDataInfoMap.put(String.valueOf(keyYyyymmdd), new PeriodDataInfo(periodStatus, dayOfCycle));
            startMap.add(Calendar.DATE, 1);
        }
        return periodDataInfoMap;
    }

    /**
     * Groups one day's data into categories under fixed keys that getEmailNote later recognises. A
     * null ptnote skips every note-based group, but the period category can still appear from
     * database start and end rows, and the other-notes step returns nothing.
     */
    public Map<String, CalendarNoteCategory> getNoteCategoriesMapForDay(Ptnotes2 ptnote, int dayYyyymmdd, Context context) {
        Map<String, CalendarNoteCategory> calendarNotesMap = new HashMap<String, CalendarNoteCategory>();

        // Set by the symptoms loop when a flow symptom is found and then handed to
        // getPeriodNoteItem, so the symptoms section must run before the period section.
        SavedSymptom periodSymptomNote = null;

        if (ptnote != null) {
            if (ptnote.getPregnancyInfo() != null) {
                CalendarNote pregnancyNote = CalendarNote.CalendarNoteBuilder.build(
                        "0",
                        CalendarNote.NOTE_TYPE.PREGNANCY_TYPE.getIntValue(),
                        ptnote.getPregnancyInfo().getPregnancyInfoSummary(context),
                        null
                );
                calendarNotesMap.put("pregnancy_key", new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.activity_pregnancy_mode_titlebar),
                        new ArrayList<CalendarNote>(Collections.singletonList(pregnancyNote)),
                        true, CalendarNoteCategory.DISPLAY_TYPE.ALL_TEXT));
            }

            // The whole fertility group, covering manual ovulation, cervical, TTC and temperature
            // entries, is skipped when isHideOvulAndFertility is set.
            if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
                ArrayList<CalendarNote> fertilityNotes = new ArrayList<>();
                boolean hasFertilityOrCervicalData = false;

                // type 4: manually entered ovulation
                if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dayYyyymmdd, 4)) {
                    fertilityNotes.add(CalendarNote.CalendarNoteBuilder.build("0",
                            CalendarNote.NOTE_TYPE.MANUAL_OVULATION_TYPE.getIntValue(),
                            CommonUtils.getStringOfId(R.string.activity_others_fertility_ovulated),
                            null
                    ));
                }

                // A TTC note replaces the cervical summary. It is also the only thing that sets
                // hasFertilityOrCervicalData, which switches the category title to the
                // trying-to-conceive string; manual ovulation, cervical or temperature entries
                // alone keep the plain fertility title.
                if (ptnote.hasTTCNote()) {
                    fertilityNotes.add(CalendarNote.CalendarNoteBuilder.build("0",
                            CalendarNote.NOTE_TYPE.TTC_TYPE.getIntValue(),
                            ptnote.getTTCNoteSummary(), null));
                    hasFertilityOrCervicalData = true;
                } else {
                    StringBuilder cervical = new StringBuilder();
                    if (ptnote.hasCervicalNotes()) {
                        cervical.append(CommonUtils.getStringOfId(R.string.activity_others_fertility_cervix));
                        cervical.append(": ");
                        // Each part is followed by a comma and space, and the trailing separator
                        // is trimmed below when nothing else was appended after it.
                        if (ptnote.getCm() != 0) {
                            cervical.append(ptnote.getCm() != 0 ? (FertilityData.getCervicalMucusOriginal(ptnote.getCm()) + ", ") : "");
                        }

                        if (ptnote.getCoPosition() > 0 || ptnote.getCoTexture() > 0 || ptnote.getCoOpening() > 0) {
                            cervical.append(ptnote.getCervicalObservationString(false));
                        }
                        String str = cervical.toString();
                        // For example, a text of label, colon, value and a trailing comma-space
                        // loses the final two characters; when an observation string was appended,
                        // the text is kept as is.
                        String note = str.endsWith(", ") ? str.substring(0, str.length() - 2) : str;
                        fertilityNotes.add(CalendarNote.CalendarNoteBuilder.build(
                                "0",
                                CalendarNote.NOTE_TYPE.FERTILITY_TYPE.getIntValue(),
                                note, null));
                    }
                }

                if (ptnote.getTemp() != 0) {
                    String temperatureString = TemperatureWeightUtils.getTemperatureStringForUI(ptnote.getTemp(), true) + " " + TemperatureWeightUtils.getTemperatureDegreesLabel();
                    CalendarNote b = CalendarNote.CalendarNoteBuilder.build("0",
                            CalendarNote.NOTE_TYPE.TEMPERATURE_TYPE.getIntValue(),
                            temperatureString, "temp");
                    b.setSubtextValue(CommonUtils.getStringOfId(R.string.text_temperature));
                    fertilityNotes.add(b);
                }
                if (fertilityNotes.size() > 0) {
                    if (hasFertilityOrCervicalData) {
                        calendarNotesMap.put("fertility_key",
                                new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.trying_to_conceive),
                                        fertilityNotes, true, CalendarNoteCategory.DISPLAY_TYPE.TEXT_WITH_TWO_COLUMN_GRID));
                    } else {
                        calendarNotesMap.put("fertility_key",
                                new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.activity_others_fertility),
                                        fertilityNotes, true, CalendarNoteCategory.DISPLAY_TYPE.TEXT_WITH_TWO_COLUMN_GRID));
                    }
                }
            }

            // The moods field holds comma-separated ids. Each id is translated and given an
            // upper-case first letter, and any whose translated name is empty is skipped.
            if (!ptnote.getMoods().equals("")) {
                String[] selectedMoods = ptnote.getMoods().split(",");
                ArrayList<CalendarNote> moodsNotes = new ArrayList<CalendarNote>();
                for (String moodId : selectedMoods) {
                    String nameMods = TranslationHelper.getTranslation(Moods.getMoodNameById(moodId), context);
                    if (nameMods.length() > 0) {
                        try {
                            nameMods = nameMods.length() > 1 ? nameMods.substring(0, 1).toUpperCase() + nameMods.substring(1) : nameMods.substring(0, 1).toUpperCase();
                        } catch (Exception e) {
                            //Do nothing
                        }
                        final String moodImageStripped = ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodImageNameById(moodId);
                        // An image name whose first underscore is its last character loses that
                        // underscore, then spaces become underscores: "calm_" gives "calm" and
                        // "very calm" gives "very_calm".
                        final String moodImageNamePref = moodImageStripped.indexOf('_') == moodImageStripped.length() - 1 ? moodImageStripped.replace("_", "") : moodImageStripped;
                        final String moodImageName = moodImageNamePref.replace(' ', '_');
                        moodsNotes.add(CalendarNote.CalendarNoteBuilder.build(moodId,
                                CalendarNote.NOTE_TYPE.MOOD_TYPE.getIntValue(),
                                nameMods, moodImageName));
                    }
                }
                calendarNotesMap.put("moods_key",
                        new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.activity_charts_moods),
                                moodsNotes, true,
                                CalendarNoteCategory.DISPLAY_TYPE.TWO_COLUMN_GRID_ONLY));
            }


            // Flow entries, matched case-insensitively on "flow notes" or "flow", are moved out of
            // this list into the period section; if several appear, the last one wins.
            if (ptnote != null && !ptnote.getSymptoms().equals("")) {
                String[] selectedSymptoms = ptnote.getSymptoms().split(",");
                ArrayList<CalendarNote> symptomsNotes = new ArrayList<CalendarNote>();
                for (String symptomString : selectedSymptoms) {
                    SavedSymptom symptom = SavedSymptom.buildSavedSymptom(symptomString);
                    if (symptom != null) {
                        String name = symptom.getName();
                        if (name.equalsIgnoreCase("flow notes") || name.equalsIgnoreCase("flow")) {
                            periodSymptomNote = symptom;
                        } else {
                            // Integer.parseInt throws NumberFormatException for a non-numeric
                            // saved state, which aborts building the whole day.
                            final String state = Symptoms.getStateTextOfValue(Integer.parseInt(symptom.getState()));
                            final String title = TranslationHelper.getTranslation(name, context);
                            String imageNamePrev = symptom.getImageName();
                            // Same trailing-underscore and space-to-underscore normalisation as
                            // the mood images.
                            imageNamePrev = imageNamePrev.indexOf('_') == imageNamePrev.length() - 1 ? imageNamePrev.replace("_", "") : imageNamePrev;

                            CalendarNote b = CalendarNote.CalendarNoteBuilder.build(symptom.getIdString(),
                                    CalendarNote.NOTE_TYPE.SYMPTOM_TYPE.getIntValue(),
                                    title, imageNamePrev.replace(' ', '_'));
                            b.setSubtextValue(state);
                            symptomsNotes.add(b);
                        }
                    }
                }
                if (symptomsNotes.size() > 0) {
                    calendarNotesMap.put("symptoms_key",
                            new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.activity_charts_symptoms),
                                    symptomsNotes, true,
                                    CalendarNoteCategory.DISPLAY_TYPE.TWO_COLUMN_GRID_ONLY));
                }
            }

            if (ptnote != null && ptnote.getPills() != null && !ptnote.getPills().equals("")) {
                ArrayList<CalendarNote> pillsNotes = new ArrayList<CalendarNote>();
                String[] pills = ptnote.getPills().split(",");
                for (String pillId : pills) {
                    // Pills that isPillVisible rejects are left out of the list.
                    if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isPillVisible(pillId)) {
                        String name = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pillId);
                        pillsNotes.add(CalendarNote.CalendarNoteBuilder.build(
                                pillId,
                                CalendarNote.NOTE_TYPE.PILL_TYPE.getIntValue(),
                                name,
                                "pill"));
                    }
                }
                calendarNotesMap.put("pills_key", new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.pills_caps),
                        pillsNotes, true, CalendarNoteCategory.DISPLAY_TYPE.TWO_COLUMN_GRID_ONLY));
            }

            // The weight, lifestyle and exercise groups are only built when isLite() is true.
            if (ApplicationPeriodTrackerLite.isLite()) {
                ArrayList<CalendarNote> lifestyleList = new ArrayList<CalendarNote>();


                if (ptnote.getWeight() != 0) {
                    String weightString = TemperatureWeightUtils.getWeightStringForUI(ptnote.getWeight(), true) + " " + TemperatureWeightUtils.getWeightMeasurementLabel(context);
                    CalendarNote b = CalendarNote.CalendarNoteBuilder.build("0",
                            CalendarNote.NOTE_TYPE.WEIGHT_TYPE.getIntValue(),
                            weightString, "weight");
                    b.setSubtextValue(CommonUtils.getStringOfId(R.string.text_weight));
                    lifestyleList.add(b);
                }

                if (ptnote.hasLifestyleData()) {
                    Lifestyle lifestyleNote = ptnote.getLifestyleNote();
                    if (lifestyleNote.getTotalSleep() > 0) {
                        lifestyleList.add(lifestyleNote.getSleepCalendarNote());
                    }
                    if (lifestyleNote.getTotalSteps() > 0) {
                        lifestyleList.add(lifestyleNote.getStepsCalendarNote());
                    }
                    if (lifestyleNote.getTotalCaloriesConsumed() > 0) {
                        lifestyleList.add(lifestyleNote.getCaloriesCalendarNote());
                    }
                    if (lifestyleNote.getTotalWaterAmount() > 0) {
                        lifestyleList.add(lifestyleNote.getWaterCalendarNote());
                    }

                    // Exercise gets its own category, and only when calories burned is positive
                    // and the language is English.
                    if (lifestyleNote.getTotalCaloriesBurned() > 0 && CommonUtils.isLanguageEnglish()) {
                        ArrayList<CalendarNote> exerciseList = lifestyleNote.getExerciseCalendarNotesList();
                        if (exerciseList.size() > 0) {
                            calendarNotesMap.put("exercise_key", new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.exercise_text),
                                    exerciseList, true, CalendarNoteCategory.DISPLAY_TYPE.ONE_COLUMN_GRID_ONLY));
                        }
                    }
                }

                if (lifestyleList.size() > 0) {
                    calendarNotesMap.put("lifestyle_key", new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.lifestyle_text),
                            lifestyleList, true, CalendarNoteCategory.DISPLAY_TYPE.TWO_COLUMN_GRID_ONLY));
                }
            }

        }
        // Runs for every day, with or without a note, because the period start and end markers
        // come from the database rather than from ptnote.
        ArrayList<CalendarNote> periodNotesList = getPeriodNoteItem(context, dayYyyymmdd, periodSymptomNote);
        if (periodNotesList.size() > 0) {
            calendarNotesMap.put("period_key", new CalendarNoteCategory(CommonUtils.getStringOfId(R.string.activity_calendar_period),
                    periodNotesList, true, CalendarNoteCategory.DISPLAY_TYPE.ALL_TEXT));
        }

        ArrayList<CalendarNote> otherNotes = getAllOtherNoteItem(ptnote);
        if (otherNotes.size() > 0) {
            calendarNotesMap.put("other_notes_key",
                    new CalendarNoteCategory("", otherNotes, false, CalendarNoteCategory.DISPLAY_TYPE.ALL_TEXT));
        }

        return calendarNotesMap;
    }

    /**
     * Lists, for one month, each day that has at least one note category. forMonth is a
     * Calendar.MONTH value, so January is 0.
     */
    public ArrayList<CalendarListItem> getListViewData(int forMonth, int forYear, Context context) {
        ArrayList<CalendarListItem> dataList = new ArrayList<CalendarListItem>();

        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.MONTH, forMonth);
        currentDate.set(Calendar.YEAR, forYear);

        // Day 1 is set before any field is read, so a current day such as the 31st cannot roll the
        // month forward when the target month is shorter.
        currentDate.set(Calendar.DAY_OF_MONTH, 1);
        int startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(currentDate);
        // Adding days to the integer is valid within one month: for a 30-day month the first day
        // yyyymm01 plus 29 gives yyyymm30, and the loop below never crosses into the next month.
        int endYyyymmdd = startYyyymmdd + currentDate.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;

        // This map is keyed by Integer, so the int loop variable autoboxes straight into the
        // lookup. Days without a note get null, which getNoteCategoriesMapForDay accepts.
        Map<Integer, Ptnotes2> monthlyNotesMap = Ptnotes2.getPtnotes2MapBetween(startYyyymmdd, endYyyymmdd);

        for (int yyyymmdd = startYyyymmdd; yyyymmdd <= endYyyymmdd; yyyymmdd += 1) {
            Ptnotes2 ptnote = monthlyNotesMap.get(yyyymmdd);
            Map<String, CalendarNoteCategory> calendarNotesMap = getNoteCategoriesMapForDay(ptnote, yyyymmdd, context);
            if (calendarNotesMap.size() > 0) {
                dataList.add(new CalendarListItem(yyyymmdd, calendarNotesMap));
            }
        }

        return dataList;
    }

    /**
     * Collects the free-text remark when it is non-empty. When intimate is 1 and intimacy is not
     * hidden, it adds an intimacy line that appends the summary in parentheses if that summary is
     * non-empty. A null note yields an empty list.
     */
    private ArrayList<CalendarNote> getAllOtherNoteItem(Ptnotes2 ptnote) {
        ArrayList<CalendarNote> otherNotes = new ArrayList<>();
        if (ptnote != null) {
            if (ptnote.getRemark().length() > 0) {
                otherNotes.add(CalendarNote.CalendarNoteBuilder.build("0",
                        CalendarNote.NOTE_TYPE.REMARK_TYPE.getIntValue(),
                        ptnote.getRemark(), null));
            }

            if (ptnote.getIntimate() == 1 && !ApplicationPeriodTrackerLite.isHideIntimacy()) { /* Check for visibility  */
                String intimacyString = ptnote.getIntimacyNoteSummary();
                String note = intimacyString.length() > 0 ? CommonUtils.getStringOfId(R.string.activity_legend_intimate) + " (" + ptnote.getIntimacyNoteSummary() + ") " : CommonUtils.getStringOfId(R.string.activity_legend_intimate);
                otherNotes.add(CalendarNote.CalendarNoteBuilder.build("0",
                        CalendarNote.NOTE_TYPE.INTIMACY_TYPE.getIntValue(),
                        note, null));
            }

        }
        return otherNotes;
    }

    /**
     * Adds markers for a period start (type 0) and a period end (type 1) recorded on the day, then
     * the flow symptom if the symptoms loop found one.
     */
    private ArrayList<CalendarNote> getPeriodNoteItem(Context context, int yyyymmdd, SavedSymptom periodSymptomNote) {
        ArrayList<CalendarNote> periodNotes = new ArrayList<CalendarNote>();
        // type 0: period start, type 1: period end
        final boolean isStartPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 0);
        // Both markers can be present at once when a period starts and ends on the same day.
        final boolean isEndPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 1);
        if (isStartPeriod) {
            periodNotes.add(CalendarNote.CalendarNoteBuilder.build("0",
                    CalendarNote.NOTE_TYPE.PERIOD_START_TYPE.getIntValue(),
                    CommonUtils.getStringOfId(R.string.period_started), null));
        }
        /*
	     * If EndPeriod String is not set then its just a day during a period
	     */
        if (isEndPeriod) {
            periodNotes.add(CalendarNote.CalendarNoteBuilder.build("0",
                    CalendarNote.NOTE_TYPE.PERIOD_END_TYPE.getIntValue(),
                    CommonUtils.getStringOfId(R.string.activity_calendar_summary_note_period_ended), null));
        }

        if (periodSymptomNote != null) {
            // The flow symptom is labelled as spotting unless CalendarViewUtils.isDayPeriodDay
            // says the day is a period day, in which case it reads as flow.
            String flowParamName = context.getString(R.string.activity_symptoms_spotting);
            if (CalendarViewUtils.isDayPeriodDay(yyyymmdd)) {
                flowParamName = context.getString(R.string.activity_symptoms_flow);
            }

            // Integer.parseInt throws on a non-numeric state, as in the symptoms section.
            int abnormalityValue = Integer.parseInt(periodSymptomNote.getState());
            CalendarNote b = CalendarNote.CalendarNoteBuilder.build(periodSymptomNote.getIdString(),
                    CalendarNote.NOTE_TYPE.SYMPTOM_TYPE.getIntValue(),
                    flowParamName, null);
            b.setSubtextValue(Symptoms.getStateTextOfValue(abnormalityValue));
            periodNotes.add(b);
        }
        return periodNotes;
    }

    /**
     * Parses a comma-separated symptom string into SavedSymptom objects, dropping every entry for
     * which buildSavedSymptom returns null.
     */
    public static ArrayList<SavedSymptom> getSavedSymptomsList(String symptomsListString) {
        ArrayList<SavedSymptom> savedSymptomsList = new ArrayList<SavedSymptom>();
        String[] selectedSymptoms = symptomsListString.split(",");
        for (String symptomString : selectedSymptoms) {
            SavedSymptom symptom = SavedSymptom.buildSavedSymptom(symptomString);
            if (symptom != null) {
                savedSymptomsList.add(symptom);
            }
        }
        return savedSymptomsList;
    }

    /**
     * Holds the status and cycle day for one calendar day in getNearestPeriodDataForDay. As a
     * non-static inner class it needs an enclosing CalendarDataCollector instance; its String
     * constants are compile-time constants, which an inner class may declare.
     */
    public class PeriodDataInfo {

        public static final String PERIOD_DAY_STATUS = "period_day";
        public static final String PAST_PERIOD_STATUS = "past_period_day";
        public static final String PREGNANCY_STATUS = "pregnancy_day";
        public static final String PROJECTED_STATUS = "projected_day";
        public static final String EXTENSION_STATUS = "period_day_extension";

        private String status;
        /**
         * A 1-based position within a PERIOD_DAY_STATUS range, and 0 for every other status.
         */
        private int cycleDay;

        public PeriodDataInfo(String status, int cycleDay) {
            super();
            this.status = status;
            this.cycleDay = cycleDay;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }

        public int getCycleDay() {
            return cycleDay;
        }

        public void setCycleDay(int cycleDay) {
            this.cycleDay = cycleDay;
        }


    }

    /**
     * Holds one day of getListViewData: its yyyymmdd and its category map.
     */
    public class CalendarListItem {
        private final int calDate;
        private final Map<String, CalendarNoteCategory> calNotes;

        /**
         * Private, so only code inside CalendarDataCollector creates these items.
         */
        private CalendarListItem(int calDate, Map<String, CalendarNoteCategory> calNotes) {
            this.calDate = calDate;
            this.calNotes = calNotes;
        }

        public int getCalDate() {
            return calDate;
        }

        public Map<String, CalendarNoteCategory> getCalNotes() {
            return calNotes;
        }

        /**
         * Renders the day's date, then each category followed by blank lines. The other-notes
         * category appears without a header, the known keys as header, colon and text, and any
         * unknown key as just a blank line. Categories appear in the map's iteration order, which
         * for the HashMap built by getNoteCategoriesMapForDay is unspecified.
         */
        public String getEmailNote() {
            StringBuilder emailBody = new StringBuilder();
            emailBody.append(CalendarViewUtils.getDateString(calDate, true));
            emailBody.append("\n\n");
            if (calNotes != null) {
                for (String key : calNotes.keySet()) {
                    CalendarNoteCategory cat = calNotes.get(key);
                    if (key.equalsIgnoreCase("other_notes_key")) {
                        emailBody.append(cat.getListNoteText());
                    } else if (key.equalsIgnoreCase("moods_key") ||
                            key.equalsIgnoreCase("symptoms_key") ||
                            key.equalsIgnoreCase("fertility_key") ||
                            key.equalsIgnoreCase("pills_key") ||
                            key.equalsIgnoreCase("lifestyle_key") ||
                            key.equalsIgnoreCase("pregnancy_key") ||
                            key.equalsIgnoreCase("exercise_key") ||
                            key.equalsIgnoreCase("period_key")) {
                        emailBody.append(cat.getHeaderName());
                        emailBody.append(": ");
                        emailBody.append(cat.getListNoteText());
                    }
                    emailBody.append("\n\n");
                }
            }
            return emailBody.toString();
        }
    }
}
