/*
 * Draws period, projected-period, fertility, cycle-day and note markers into the day cells of a
 * month grid. createData and setDataCollector must run before init, because init's drawLegends
 * reads the two calendars, the periodState map and the collector; clearData drops them again.
 * drawLegends loads the month's notes and, when a last period start exists, also loads period
 * starts, ends, projections and ovulation dates from the month before through the month after. It
 * then walks the cells in date order. For each day, drawPeriod or drawFuture first writes
 * current_state and cycle_day into periodState, and the later fertility, note and cycle-day steps
 * read that state, so a period begun on an earlier day carries into later cells. showHideNoteIcon
 * is a separate pass that gives each noted cell exactly one of a filtered image icon, a text value
 * or a plain dot.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.CalendarNote;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarDataCollector;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.DottedLineView;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Month view whose init hook rebuilds every day cell's markers from the data collector, the last
 * logged period start and the pregnancy-mode flag.
 */
public class PeriodCalendarView extends CalendarView {

    /**
     * Tag handed to setCellDrawable together with the manovulation drawable, used when the
     * fertility status is manual or ov_master.
     */
    public static final String OVULATED_TODAY = "ovulated_today";

    /**
     * Latches to true the first time an ovulation mark lands on a day whose state is in_period or
     * in_extension. Every later ovulation mark in the same month then uses the alternative attrs.
     * Only drawLegends resets it.
     */
    private boolean isOverlappingWithPeriod;

    public PeriodCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passed as the enable flag to the debugLog calls here, so with false those log lines are
     * suppressed.
     */
    private final boolean enableLogger = false;

    private final int PERIODFERTILE_LINEHEIGHT = 4; //in pixels after calculations with density

    private final int PERIODFERTILE_LINE_TOP_MARGIN = 7; //in pixels after calculations with density

    /**
     * Besides the overlap margin, drawExtensionLine also uses this value, after density scaling,
     * as the dotted line's height and as its third attribute.
     */
    private final int PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN = 8; //in pixels after calculations with density

    private final int DOT_RADIUS = 6; //in pixels after calculations with density

    private final int FERTILE_DOT_RADIUS = 9; //in pixels after calculations with density

    /**
     * Set by drawLegends to the first day of the shown month, and cloned as the base date for
     * every cell. It exists only between createData and clearData.
     */
    private Calendar calStartYyyymmdd;

    /**
     * Set by drawLegends to the last day of the shown month, so the note query covers the whole
     * month.
     */
    private Calendar calEndYyyymmdd;

    private CalendarDataCollector dataCollector;

    /**
     * Captured at the start of each drawLegends pass; drawPeriod measures extension days against
     * it.
     */
    private Calendar today;

    /**
     * Most recent logged period start, reloaded on every drawLegends. Nearest period dates up to
     * it count as logged, and later ones as projected.
     */
    private Periods lastPeriodStart;

    /**
     * Allocates the calendars and the state map and seeds the three state keys. It must run before
     * init, and again after clearData, before the next render.
     */
    public void createData() {
        calStartYyyymmdd = Calendar.getInstance();
        calEndYyyymmdd = Calendar.getInstance();

        periodState = new HashMap<>();

        periodState.put("current_state", "initial_state");
        periodState.put("cycle_day", 0);
        periodState.put("past_pregnancy", false);

    }

    /**
     * The collector supplies notes, period ranges, projections and fertility status. It must be
     * set before init, and clearData also calls into it.
     */
    public void setDataCollector(CalendarDataCollector dataCollector) {
        this.dataCollector = dataCollector;
    }

    /**
     * Nulls the calendars and state and clears the collector's cached data, so a later render
     * needs createData first.
     */
    public void clearData() {
        calStartYyyymmdd = null;
        calEndYyyymmdd = null;
        periodState = null;
        dataCollector.clearData();
    }

    /**
     * Every init repaints the whole month through drawLegends, with no partial update.
     */
    @Override
    protected void init() {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "init");
        drawLegends();
    }

    /**
     * Builds the data window, then paints each day cell in order. Per day, the period or
     * projection step always runs before fertility, notes and cycle day, because those steps read
     * the current_state it writes.
     */
    private void drawLegends() {
        today = Calendar.getInstance();
        lastPeriodStart = Periods.getLastPeriodStart();

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends");

        // Day 1 of the shown month. Year and month come from the view's current selection.
        int startDay = 1;

        calStartYyyymmdd.set(Calendar.YEAR, getCurrentYear());
        calStartYyyymmdd.set(Calendar.MONTH, getCurrentMonth());
        calStartYyyymmdd.set(Calendar.DAY_OF_MONTH, startDay);

        int monthStartYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calStartYyyymmdd);

        // getActualMaximum gives the real month length (28 to 31), including leap February.
        int endDay = calStartYyyymmdd.getActualMaximum(Calendar.DAY_OF_MONTH);

        calEndYyyymmdd.set(Calendar.YEAR, getCurrentYear());
        calEndYyyymmdd.set(Calendar.MONTH, getCurrentMonth());
        calEndYyyymmdd.set(Calendar.DAY_OF_MONTH, endDay);

        int monthEndYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calEndYyyymmdd);

        // Notes are loaded even when no period has been logged, so drawNotes still finds them in
        // that case.
        dataCollector.getNotesForRange(monthStartYyyymmdd, monthEndYyyymmdd);

        // Reseeding keeps the previous render's state out of day 1. initial_state lets drawPeriod
        // treat day 1 as possibly continuing a period that began in the previous month.
        periodState.put("current_state", "initial_state");
        periodState.put("cycle_day", 0);
        periodState.put("past_pregnancy", false);

        // Cleared per render, so an overlap found in one month does not shift the ovulation marks
        // of the next.
        isOverlappingWithPeriod = false;

        if(lastPeriodStart != null) {

            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends:lastPeriodStart->" + lastPeriodStart.getYyyymmdd());

            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends recompute all data");

            // Widening by one month on each side lets a period that starts in the previous month,
            // or a projection that spans into the next month, be found for days near the edges.
            Calendar calStartMinusOne = (Calendar)calStartYyyymmdd.clone();
            calStartMinusOne.add(Calendar.MONTH, -1);
            int monthStartMinusOne = CalendarViewUtils.getYyyymmddFromCalendar(calStartMinusOne);


            // Cloned from day 1, moved one month ahead, then set to that month's last day, so the
            // window ends at the end of the following month.
            Calendar calEndMaxPlusOne = (Calendar)calStartYyyymmdd.clone();
            calEndMaxPlusOne.add(Calendar.MONTH,1);
            endDay = calEndMaxPlusOne.getActualMaximum(Calendar.DAY_OF_MONTH);
            calEndMaxPlusOne.set(Calendar.DAY_OF_MONTH, endDay);
            int monthEndMaxPlusOne = CalendarViewUtils.getYyyymmddFromCalendar(calEndMaxPlusOne);

            // Starts and ends are both read from one month before the shown month's first day.
            dataCollector.getPeriodStartsForRange(monthStartMinusOne, monthEndMaxPlusOne);

            dataCollector.getPeriodEndsForRange(monthStartMinusOne, monthEndMaxPlusOne);

            // Projections are computed over the same widened window. movement is passed through
            // unchanged.
            dataCollector.computeProjectedPeriods(calStartMinusOne, calEndMaxPlusOne, movement);

            // Called as a pair, reset before compute, so the ovulation set is rebuilt for the
            // newly loaded period data.
            dataCollector.resetOvulationDates();
            dataCollector.computeOvulationDates();
        }

        ArrayList<RelativeLayout> cells = getCells();
        // Cell i holds day i+1, so the cell list is expected to begin at the month's first day.
        for (int i = 0; i < getDaysInCurrentMonth(); i++) {
            RelativeLayout cell = cells.get(i);
            Calendar day = (Calendar) calStartYyyymmdd.clone();
            day.add(Calendar.DAY_OF_MONTH, i);
            int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);

            // Every day starts as not-in-period. drawPeriod overwrites this key only for days it
            // handles.
            periodState.put("" + dayYyyymmdd, false);

            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "draw-->" + dayYyyymmdd);
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "nearestPeriodDate-->" + 0);

            // True for days after the last period start while pregnancy mode is on or the start is
            // fresh from pregnancy. drawFertility then draws nothing for those days.
            boolean isFertilePeriodOfFreshPostPregnancy = false;
            if (lastPeriodStart != null && dayYyyymmdd > lastPeriodStart.getYyyymmdd()
                    && (PregnancyModeManager.isPregnancyMode()
                            || CalendarViewUtils.isFreshFromPregnancy(lastPeriodStart.getYyyymmdd()))) {
                isFertilePeriodOfFreshPostPregnancy = true;
            }

            // The collector returns a pair: index 0 is the nearest period date as yyyymmdd, and
            // index 1 its type. A date of 0 or less means no period applies.
            int[] nearestPeriod = dataCollector.getNearestPeriodForDate(dayYyyymmdd);
            int nearestPeriodDate = nearestPeriod[0];
            int nearestPeriodType = nearestPeriod[1];

            if (nearestPeriodDate > 0) {

                DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawLegends nearestPeriodDate-->" + nearestPeriodDate);

                // Type 0 gets the full treatment. Any other type only gets pregnancy counting and
                // notes.
                if (nearestPeriodType == 0) {
                    // A nearest date at or before the last logged start is real history and is
                    // drawn with its logged end. A later date is a projection, drawn by
                    // drawFuture.
                    if (nearestPeriodDate <= lastPeriodStart.getYyyymmdd()) {
                        Periods current_period = PeriodUtils.getPeriodEndForPeriodStart(nearestPeriodDate);
                        drawPeriod(cell, day, nearestPeriodDate, current_period);
                    } else {
                        drawFuture(cell, day, nearestPeriodDate);
                    }

                    drawFertility(cell, day, isFertilePeriodOfFreshPostPregnancy);

                    drawNotes(cell, day);

                    // In pregnancy mode the day number outside a period is shown only for today
                    // and earlier days.
                    boolean isShowDayCycle = !PregnancyModeManager.isPregnancyMode();
                    drawCycleDay(cell, day, nearestPeriodDate, isShowDayCycle);
                } else {

                    // The pregnancy day count starts from the last logged period start, and only
                    // when the nearest date lies after it and pregnancy mode is on.
                    if (nearestPeriodDate > lastPeriodStart.getYyyymmdd() && PregnancyModeManager.isPregnancyMode()) {
                        drawCurrentPregnancy(cell, day, lastPeriodStart.getYyyymmdd());

                        drawFertility(cell, day, isFertilePeriodOfFreshPostPregnancy);
                    }
                    drawNotes(cell, day);
                }


            } else {
                DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "nearestPeriodDate-->" + nearestPeriodDate);
                // With no nearest period, no cycle number is drawn, only fertility and notes.
                drawFertility(cell, day, isFertilePeriodOfFreshPostPregnancy);

                drawNotes(cell, day);
            }
        }
    }


    /**
     * Repaints only cells that have a note. Cells without a note keep whatever icon views they
     * already had.
     */
    public void showHideNoteIcon() {
        DisplayLogger.instance().debugLog(false, "showHideNoteIcon", "showHideNoteIcon");

        Calendar day = Calendar.getInstance();
        day.set(Calendar.YEAR, getCurrentYear());
        day.set(Calendar.MONTH, getCurrentMonth());
        day.set(Calendar.DAY_OF_MONTH, 1);
        int monthStartYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);

        ArrayList<RelativeLayout> cells = getCells();
        for (int i = 0; i < getDaysInCurrentMonth(); i++) {

            RelativeLayout cell = cells.get(i);

            // Adding i to the first day's yyyymmdd changes only the day digits, which stays a
            // valid date because i never reaches the month's day count.
            Ptnotes2 currentNoteData = dataCollector.getNoteForDate(monthStartYyyymmdd + i);
            if (currentNoteData != null) {
                plotNoteIconsInCell(currentNoteData, cell);
            }
        }
    }

    /**
     * A matching filtered icon wins. Otherwise a gray dot appears if any kind of data is recorded
     * for the day, with intimacy and cervical data counted only when those features are not
     * hidden.
     */
    private void plotNoteIconsInCell(Ptnotes2 currentNoteData, RelativeLayout cell) {
        Map<String, String> iconInformation = getIconInformation(currentNoteData);
        if (!iconInformation.isEmpty()) {
            showNoteIconsInCell(iconInformation, cell);
        } else {

            //check for intimacy
            if ((!ApplicationPeriodTrackerLite.isHideIntimacy() && currentNoteData.getIntimate() == 1)
                    //check for cervical fluid
                    || (!ApplicationPeriodTrackerLite.isHideOvulAndFertility() && (currentNoteData.getCm()>0 || currentNoteData.getCoOpening()>0 || currentNoteData.getCoPosition()>0 || currentNoteData.getCoTexture()>0))
                    //check for pills
                    || (currentNoteData.getPills().length() > 0)
                    //check for symptoms
                    || (currentNoteData.getSymptoms().length() > 0)
                    //check for journal
                    || (currentNoteData.getRemark().length() > 0)
                    //check for mood
                    || (currentNoteData.getMoods().length() > 0)
                    //check for temperature
                    || currentNoteData.getTemp() > 0
                    //check for weight
                    || currentNoteData.getWeight() > 0
                    //check for period on that date
                    || ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(currentNoteData.getYyyymmdd(), 1)
                    //check if other data checked
                    || currentNoteData.hasOtherData()) {
                // Shows the dot and hides any image or text icon left from an earlier filter.
                showGrayDot(cell);
            }
        }
    }

    /**
     * Builds an icon_type / icon_info pair for the calendar icon the user last clicked. An empty
     * clicked name, an unparsable name, an unhandled type or no matching data yields an empty map.
     */
    private Map<String, String> getIconInformation(Ptnotes2 currentNoteData) {
        final String ICON_TYPE = "icon_type";
        final String ICON_INFO = "icon_info";
        Map<String, String> iconInfo = new HashMap<>();
        String filteredCalendarIconName = ApplicationPeriodTrackerLite.getClickedCalendarIconName();
        if (filteredCalendarIconName.length() > 0) {
            CalendarNote calendarNote = CalendarNote.CalendarNoteBuilder.buildNoteFromStringSummary(filteredCalendarIconName);
            if (calendarNote != null) {
                if (calendarNote.getType() == CalendarNote.NOTE_TYPE.SYMPTOM_TYPE.getIntValue()) {
                    String key = calendarNote.getItemID();
                    String symptomStr = currentNoteData.getSymptoms();
                    // Symptoms are stored as comma-separated id:value items. Spaces are stripped,
                    // and an item matches when it starts with the id plus a colon, so key 3
                    // matches "3:2" but not "31:2".
                    String[] items = symptomStr.replace(" ", "").split(",");
                    for (String item : items) {
                        if (item.startsWith(key + ":")) {
                            iconInfo.put(ICON_TYPE, "image");
                            iconInfo.put(ICON_INFO, calendarNote.getButtonImageName());
                            break;
                        }
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.MOOD_TYPE.getIntValue()) {
                    String key = calendarNote.getItemID();
                    String symptomStr = currentNoteData.getMoods();
                    // Moods are matched as whole items, ignoring case, after spaces are removed.
                    String[] items = symptomStr.replace(" ", "").split(",");
                    for (String item : items) {
                        if (item.equalsIgnoreCase(key)) {
                            iconInfo.put(ICON_TYPE, "image");
                            iconInfo.put(ICON_INFO, calendarNote.getButtonImageName());
                            break;
                        }
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.EXERCISE_TYPE.getIntValue()) {
                    // Exercise is matched by the note's display name, not its item id, and only
                    // when lifestyle data exists.
                    String key = calendarNote.getDisplayName();
                    if (currentNoteData.hasLifestyleData() && currentNoteData.getLifestyleNote().doesExerciseExist(key)) {
                        iconInfo.put(ICON_TYPE, "image");
                        iconInfo.put(ICON_INFO, calendarNote.getButtonImageName());
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.WEIGHT_TYPE.getIntValue()) {
                    // Weight and the other numeric types return text instead of an image, and only
                    // when the value is above zero.
                    if (currentNoteData.getWeight() > 0) {
                        iconInfo.put(ICON_TYPE, "text");
                        iconInfo.put(ICON_INFO, TemperatureWeightUtils.getWeightStringForUIInSingleDecimal(currentNoteData.getWeight(), true));
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.TEMPERATURE_TYPE.getIntValue()) {
                    if (currentNoteData.getTemp() > 0) {
                        iconInfo.put(ICON_TYPE, "text");
                        iconInfo.put(ICON_INFO, TemperatureWeightUtils.getTemperatureStringForUI(currentNoteData.getTemp(), true));
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.STEPS_TYPE.getIntValue()) {
                    if (currentNoteData.hasLifestyleData() && currentNoteData.getLifestyleNote().getTotalSteps() > 0) {
                        iconInfo.put(ICON_TYPE, "text");
                        iconInfo.put(ICON_INFO, "" + currentNoteData.getLifestyleNote().getTotalSteps());
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.SLEEP_TYPE.getIntValue()) {
                    if (currentNoteData.hasLifestyleData() && currentNoteData.getLifestyleNote().getTotalSleep() > 0) {
                        iconInfo.put(ICON_TYPE, "text");
                        iconInfo.put(ICON_INFO, Sleep.convertToHoursMinute(currentNoteData.getLifestyleNote().getTotalSleep()));
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.CALORIES_CONSUMED_TYPE.getIntValue()) {
                    if (currentNoteData.hasLifestyleData() && currentNoteData.getLifestyleNote().getTotalCaloriesConsumed() > 0) {
                        iconInfo.put(ICON_TYPE, "text");
                        // The cast drops any fraction before formatting, so 1234.9 calories is
                        // shown as 1234.
                        iconInfo.put(ICON_INFO, String.format(Locale.getDefault(), "%d", (int) currentNoteData.getLifestyleNote().getTotalCaloriesConsumed()));
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.WATER_TYPE.getIntValue()) {
                    if (currentNoteData.hasLifestyleData() && currentNoteData.getLifestyleNote().getTotalWaterAmount() > 0) {
                        iconInfo.put(ICON_TYPE, "text");
                        iconInfo.put(ICON_INFO, "" + currentNoteData.getLifestyleNote().getTotalWaterAmount());
                    }
                } else if (calendarNote.getType() == CalendarNote.NOTE_TYPE.PILL_TYPE.getIntValue()) {
                    String key = calendarNote.getItemID();
                    String pillsStr = currentNoteData.getPills();
                    String[] items = pillsStr.replace(" ", "").split(",");
                    for (String item : items) {
                        // Pill ids are matched whole, so key "1" does not match "12".
                        if (item.equals(key)) {
                            iconInfo.put(ICON_TYPE, "image");
                            iconInfo.put(ICON_INFO, calendarNote.getButtonImageName());
                            break;
                        }
                    }
                }
            }
        }

        return iconInfo;
    }

    /**
     * Reads the same literal keys that getIconInformation writes. A null or unknown type leaves
     * the cell unchanged.
     */
    private void showNoteIconsInCell(Map<String, String> iconInfo, RelativeLayout cell) {
        String type = iconInfo.get("icon_type");
        if (type != null) {
            if (type.equalsIgnoreCase("image")) {
                String imageName = iconInfo.get("icon_info");
                // The drawable name is built from the note's button image name plus the
                // _calendar_icon suffix and resolved in the app package. Android's getIdentifier
                // returns 0 when no such drawable exists.
                int resId = getResources().getIdentifier("drawable/" + imageName + "_calendar_icon", null, ApplicationPeriodTrackerLite.getInstance().getPackageName());
                showNoteIconWithImage(cell, resId);
            } else if (type.equalsIgnoreCase("text")) {
                String textInfo = iconInfo.get("icon_info");
                showNoteIconWithText(cell, textInfo);
            }

        }
    }

    /**
     * Decides whether a logged-period day is inside the period or in a trailing extension, and
     * computes its cycle day. The result is stored in periodState for the next cell and the later
     * steps, then a solid or dotted line is drawn. Days after the period are set to no_state, so
     * once a period has ended, later days in the same month fall through as not-in-period.
     */
    private void drawPeriod(RelativeLayout cell, Calendar day, int nearestPeriodDate, Periods currentPeriodEnd) {

        boolean isInPeriod = false;

        boolean isInExtension = false;

        int cycleDay = 1;

        int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "dayYyyymmdd-->" + dayYyyymmdd);
        // The start day itself is always in the period, whatever the previous state was.
        if (nearestPeriodDate == dayYyyymmdd) {

            isInPeriod = true;

            cycleDay = 1; // the period start itself is cycle day 1

        } else if (periodState.get("current_state").toString().equalsIgnoreCase("in_period")
                || periodState.get("current_state").toString().equalsIgnoreCase("in_extension")
                || periodState.get("current_state").toString().equalsIgnoreCase("initial_state")) {

            //calculate the day of the period
            Calendar periodStart = CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate);

            // With a logged end, a day up to that end is in the period. For a day 3 days after the
            // start, the cycle day is 3 + 1 = 4.
            if (currentPeriodEnd != null) {
                Calendar periodEnd = CalendarViewUtils.getCalendarFromYyyymmdd(currentPeriodEnd.getYyyymmdd());
                if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodEnd,day) >= 0) {
                    isInPeriod = true;
                    cycleDay = CalendarViewUtils.getDifferenceInDays(periodStart, day) + 1;
                }

            } else {
                //handle the missing end date scenario
                int maxPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1 + ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays();
                // With no logged end, the period is assumed to last the default length plus the
                // extension days. A default of 5 with 2 extension days gives 5 - 1 + 2 = 6, so the
                // assumed end is 6 days after the start.
                periodStart.add(Calendar.DAY_OF_MONTH, maxPeriodLength);
                int daysDiff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodStart, day);
                // Taking daysDiff as the days from this day forward to that assumed end, days with
                // at least the extension count left are in the period. Those are the first
                // default-length days. With the numbers above, a day 2 days after the start has
                // daysDiff 4 and cycle day 6 - 4 + 1 = 3.
                if (daysDiff >= ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays()) {
                    isInPeriod = true;
                    cycleDay = maxPeriodLength - daysDiff + 1;
                } else if (daysDiff < ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays() && daysDiff >= 0 && CalendarViewUtils.getDifferenceInDaysWithoutAbs(today,day) >= 0
                        && CalendarViewUtils.getDifferenceInDaysWithoutAbs(today,day) < ApplicationPeriodTrackerLite.getCurrentPeriodExtensionDays() && CalendarViewUtils.getDifferenceInDaysWithoutAbs(periodStart,today) >= 0) {
                    // The last extension days count only when the day is today or up to
                    // extension-1 days before today, and today has not passed the assumed end.
                    // Extension days in the future are therefore not drawn.
                    isInExtension = true;
                }
            }
        }

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawPeriod dayYyyymmdd->" + dayYyyymmdd);
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawPeriod-->" + isInPeriod);

        // The state is written for every day drawPeriod handles, including no_state, so a finished
        // period stops carrying over to the next cell.
        if (isInExtension) {
            periodState.put("current_state", "in_extension");
        } else if (isInPeriod) {
            periodState.put("current_state", "in_period");
        } else {
            periodState.put("current_state", "no_state");
        }

        // Records per day whether a line was drawn, and stores the cycle day for drawFuture's
        // margin on later cells.
        periodState.put("" + dayYyyymmdd, (isInPeriod || isInExtension));
        periodState.put("cycle_day", cycleDay);

        if (isInPeriod || isInExtension) {

            // The note is read only to pick the line color from its flow value.
            Ptnotes2 currentNoteData = dataCollector.getNoteForDate(dayYyyymmdd);

            // period line color depends on the logged flow
            int lineColor = -425577;
            int flow = 0;

            if (currentNoteData != null) {
                flow = currentNoteData.getFlowValue();

                // Only flow values 0 and 2 change the color. Any other flow, or no note at all,
                // keeps the default.
                switch (flow) {
                    case 0:
                        lineColor = -209967;
                        break;
                    case 2:
                        lineColor = -2817500;
                        break;
                }
            }


            // make line
            int leftMarginOffset = String.valueOf(cycleDay).length() * 10;
            // The left margin grows 10 per digit of the cycle day, so day 12 gives 20, and the
            // solid line then adds 2 for 22.
            if (isInPeriod) {

                drawPeriodLine(cell, lineColor, leftMarginOffset + 2);
            } else if (isInExtension) {
                drawExtensionLine(cell, lineColor, leftMarginOffset);
            }


        }

    }

    /**
     * For a day whose nearest period is projected, asks the collector whether the day falls inside
     * that projection. It sets in_projected or no_state and draws a line with a fixed color.
     */
    private void drawFuture(RelativeLayout cell, Calendar day, int nearestPeriodDate) {

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawFuture");
        boolean isInProjectedPeriod = dataCollector.isProjectedPeriod(day, nearestPeriodDate + "");

        if (isInProjectedPeriod) {
            periodState.put("current_state", "in_projected");
        } else {
            periodState.put("current_state", "no_state");
        }

        if (isInProjectedPeriod) {

            // cycle_day still holds the value from the most recent drawPeriod, or 0 from the
            // reseed. Its digit count only sets the margin: a value of 0 gives 10 + 4 = 14.
            int cycleDay = (Integer) periodState.get("cycle_day");
            int leftMarginOffset = String.valueOf(cycleDay).length() * 10;
            drawPeriodLine(cell, -6382693, leftMarginOffset + 4);
        }
    }

    /**
     * Adds spotting and intimacy marks from the day's note. For a day without a note that matches
     * a logged period end, it adds a dot instead.
     */
    private void drawNotes(RelativeLayout cell, Calendar day) {

        String currentState = periodState.get("current_state").toString();
        int flow = 0;
        int dayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);

        Ptnotes2 currentNoteData = dataCollector.getNoteForDate(dayYyyymmdd);

        if (currentNoteData != null) {
            flow = currentNoteData.getFlowValue();

            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNotes->currentState->" + currentState);
            // Flow above -1 outside a period or extension is drawn as spotting rather than as part
            // of a period line.
            if (!currentState.equalsIgnoreCase("in_period") && !currentState.equalsIgnoreCase("in_extension") && flow > -1) {
                // spotting box
                int[] spottingAttrs = new int[]{0, 0, 1, 0};
                setCellDrawable(cell, 4, spottingAttrs, R.drawable.spotting);
            }

            // Intimacy hearts respect the hide-intimacy setting.
            if (!ApplicationPeriodTrackerLite.isHideIntimacy() && currentNoteData.getIntimate() == 1) {
                int[] intimacyAttrs = new int[]{0, 0, 3, 2};
                setCellDrawable(cell, RelativeLayout.ALIGN_BOTTOM, intimacyAttrs, R.drawable.heart);
            }
        } else {
            // Marking the period end days without notes also
            if (PeriodUtils.periodExistOn(dataCollector.getPeriodEndsForEvaluation(), dayYyyymmdd, 1) != null) {
                drawNoteDot(cell);
            }

        }

        if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(dayYyyymmdd, 4);
        }

    }


    /**
     * Shows a fertile dot or an ovulation mark when fertility display is on and the day is not
     * suppressed by pregnancy. An empty status draws nothing.
     */
    private void drawFertility(RelativeLayout cell, Calendar day, boolean isFertilePeriodOfFreshPostPregnancy) {

        // No fertile window is desired in pregnancy mode.
        if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility() && !isFertilePeriodOfFreshPostPregnancy) {

            String fertilityStatus = dataCollector.fertilityStatus(day);
            if (fertilityStatus.length() > 0) {
                if (fertilityStatus.equalsIgnoreCase("fertile")) {
                    drawFertileDot(cell);
                } else {
                    // Because current_state was already set by this day's period step, an
                    // ovulation day that falls inside a period is detected here.
                    if (!isOverlappingWithPeriod) {
                        String currentState = periodState.get("current_state").toString();
                        if (currentState.equalsIgnoreCase("in_period") || currentState.equalsIgnoreCase("in_extension")) {
                            isOverlappingWithPeriod = true;
                        }
                    }

                    DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawFertility:isOverlappingWithPeriod->" + isOverlappingWithPeriod);
                    // The overlap latch switches every later ovulation mark in the month to the
                    // second attrs set.
                    int[] fertilityAttrs = new int[]{0, 3, 1, 0};
                    if (isOverlappingWithPeriod) {
                        fertilityAttrs = new int[]{0, 5, 1, 0};
                    }

                    // Manual and ov_master statuses share the manovulation drawable and tag. Any
                    // other non-fertile status gets the plain ovulation drawable.
                    if (fertilityStatus.equalsIgnoreCase("manual")) {
                        setCellDrawable(cell, 6, fertilityAttrs, R.drawable.manovulation, OVULATED_TODAY);
                    } else if (fertilityStatus.equalsIgnoreCase("ov_master")) {
                        setCellDrawable(cell, 6, fertilityAttrs, R.drawable.manovulation, OVULATED_TODAY);
                    } else {
                        setCellDrawable(cell, 6, fertilityAttrs, R.drawable.ovulation);
                    }
                }
            }
        }
    }

    /**
     * Within a period, extension or projection, the number counts from the nearest period date and
     * is highlighted. Outside those, it is drawn plain only when the app shows cycle days, and in
     * pregnancy mode only for today and earlier days.
     */
    private void drawCycleDay(RelativeLayout cell, Calendar day, int nearestPeriodDate, boolean isShowDayCycle) {
        int cycleDay = 0;
        boolean draw = false;
        boolean highlight = false;

        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay");
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay nearestPeriodDate->" + nearestPeriodDate);
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawCycleDay day->" + CalendarViewUtils.getYyyymmddFromCalendar(day));
        String currentState = periodState.get("current_state").toString();
        // Treating the difference as this day minus the period date, a day 5 days after the start
        // shows 5 + 1 = 6.
        if (currentState.equalsIgnoreCase("in_period") || currentState.equalsIgnoreCase("in_extension") || currentState.equalsIgnoreCase("in_projected")) {
            Calendar nearestPeriodDateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate);
            cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day, nearestPeriodDateCalendar) + 1;
            draw = true;
            highlight = true;

        } else {
            if (ApplicationPeriodTrackerLite.isShowDayCycle()) {
                draw = true;
                Calendar nearestPeriodDateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate);
                cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day, nearestPeriodDateCalendar) + 1;
                Calendar today = Calendar.getInstance();
                // The difference being 0 or less is read here as this day being today or earlier.
                if (isShowDayCycle || CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,today) <= 0) {
                    highlight = false;
                } else {
                    draw = false;
                }
            }
        }

        if (draw) {
            drawCycleDay(cell, cycleDay, highlight);
        }
    }

    /**
     * Shows the day count since the date passed in (the last period start from drawLegends), only
     * for today and earlier days and only when the app shows cycle days. The start day is day 1.
     */
    public void drawCurrentPregnancy(RelativeLayout cell, Calendar day, int nearestPeriodDate) {
        int cycleDay = 0;
        if (ApplicationPeriodTrackerLite.isShowDayCycle()) {

            Calendar today = Calendar.getInstance();
            // only past days and today show the pregnancy day number
            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(day,today) <= 0) {
                Calendar nearestPeriodDateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nearestPeriodDate);
                cycleDay = CalendarViewUtils.getDifferenceInDaysWithoutAbs(day, nearestPeriodDateCalendar) + 1;
                drawCycleDay(cell, cycleDay, false);
            }
        }
    }

    /**
     * Skips zero and negative values, so days before the period date get no number. The flag sets
     * corner-text highlighting and the 12 is passed as the text size argument.
     */
    private void drawCycleDay(RelativeLayout cell, int cycleDay, boolean isInOfficialSyncCycle) {
        if (cycleDay > 0) {
            int[] attrs = new int[]{1, 1, 0, 0};
            setCornerText(cell, cycleDay, isInOfficialSyncCycle, 12, attrs);
        }
    }


    private void drawFertileLine(RelativeLayout cell) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawFertileLine overlappingWithPeriod->" + isOverlappingWithPeriod);
        setCellLineView(cell, 1, new int[]{
                        0,
                        isOverlappingWithPeriod ? PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN : PERIODFERTILE_LINE_TOP_MARGIN,
                        0,
                        0
                },
                getPixelWithDensity(PERIODFERTILE_LINEHEIGHT),
                -11960319);
    }

    /**
     * Builds a new tagged view sized to the scaled fertile dot radius in both height and width, so
     * the dot is square before its background drawable applies.
     */
    private void drawFertileDot(RelativeLayout cell) {

        int[] attrs = new int[]{0, 5, 5, 0};
        int videmId = 6;
        final String TAG = "fertile_dot";
        View liview = new View(this.getContext());
        liview.setTag(TAG);
        liview.setBackgroundResource(R.drawable.bg_fertile_dot);
        RelativeLayout.LayoutParams layoutParams = getLayoutParams(videmId, attrs);
        int dotHeightPixels = getPixelWithDensity(FERTILE_DOT_RADIUS);
        layoutParams.height = dotHeightPixels;
        layoutParams.width = dotHeightPixels;

        setCellDrawable(cell, layoutParams, liview, TAG);

    }

    /**
     * A solid line at the fixed top margin, with its left margin shifted past the cycle-day
     * digits.
     */
    private void drawPeriodLine(RelativeLayout cell, int color, int leftMarginOffset) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawPeriodLine->");
        setCellLineView(cell, 6, new int[]{
                        leftMarginOffset, PERIODFERTILE_LINE_TOP_MARGIN, 0, 0
                },
                getPixelWithDensity(PERIODFERTILE_LINEHEIGHT),
                color
        );
    }

    /**
     * The same placement as the period line, but drawn as a DottedLineView that spans the full
     * cell width, to mark extension days.
     */
    private void drawExtensionLine(RelativeLayout cell, int color, int leftMarginOffset) {
        DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawExtensionLine");
        int pixelWithDensity = getPixelWithDensity(PERIODFERTILE_LINEHEIGHT_OVERLAP_MARGIN);

        DottedLineView liview = new DottedLineView(getContext());
        liview.setAttributes(color, 6, pixelWithDensity);
        RelativeLayout.LayoutParams layoutParams = getLayoutParams(6, new int[]{
                        leftMarginOffset, PERIODFERTILE_LINE_TOP_MARGIN, 0, 0
                }
        );
        layoutParams.height = pixelWithDensity;
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        setCellDrawable(cell, layoutParams, liview, null);
    }

    /**
     * The Id argument is used as the background color, not a view id. The width is set to the
     * device width, so the line runs across the whole cell.
     */
    public void setCellLineView(RelativeLayout cell, int videmId, int[] attrs, int pixelWithDensity, int Id) {
        View liview = new View(this.getContext());
        liview.setBackgroundColor(Id);
        RelativeLayout.LayoutParams layoutParams = getLayoutParams(videmId, attrs);
        layoutParams.height = pixelWithDensity;
        layoutParams.width = CommonUtils.getDeviceWidth();
        setCellDrawable(cell, layoutParams, liview, null);
    }

    /**
     * Reuses an existing note_dot child if one is present and makes it visible, so repeated
     * renders do not stack duplicate dots.
     */
    private void drawNoteDot(RelativeLayout cell) {
        final String TAG = "note_dot";
        View dot = getBottomViewFromCellWithTag(cell, TAG);
        if (dot == null) {
            dot = new View(this.getContext());
            dot.setTag(TAG);
            dot.setBackgroundResource(R.drawable.bg_black_dot);

            int videmId = 2;
            int[] attrs = new int[]{0, 0, 0, 5};

            RelativeLayout.LayoutParams layoutParams = getLayoutParams(videmId, attrs);
            int dotHeightPixels = getPixelWithDensity(DOT_RADIUS);
            layoutParams.height = dotHeightPixels;
            layoutParams.width = dotHeightPixels;
            setCellDrawable(cell, layoutParams, dot, TAG);
        } else {
            dot.setVisibility(VISIBLE);
        }
    }

    private void hideNoteDot(RelativeLayout cell) {
        hideViewFromCell(cell, "note_dot");
    }

    /**
     * Reuses the tagged ImageView when it exists. Otherwise it creates one through setCellDrawable
     * and looks it up again so it can be sized.
     */
    private void drawImageIcon(RelativeLayout cell, int drawableId) {
        final String TAG = "note_icon";
        ImageView dot = (ImageView) getBottomViewFromCellWithTag(cell, TAG);
        if (dot != null) {
            dot.setVisibility(VISIBLE);
            dot.setImageResource(drawableId);

        } else {

            int videmId = 2;
            int[] attrs = new int[]{0, 0, 0, 3};
            int res = drawableId;
            setCellDrawable(cell, videmId, attrs, res, TAG);
            dot = (ImageView) getBottomViewFromCellWithTag(cell, TAG);
        }

        if (dot != null) {
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNoteIcon icon " + dot);
            // Both branches end by forcing a square 12-unit size scaled by density.
            int dotHeightPixels = getPixelWithDensity(12);
            dot.getLayoutParams().height = dotHeightPixels;
            dot.getLayoutParams().width = dotHeightPixels;
        }
    }

    private void hideImageIcon(RelativeLayout cell) {
        hideViewFromCell(cell, "note_icon");
    }

    /**
     * Same reuse pattern as the image icon, with text. bringToFront keeps the text above the lines
     * and dots drawn earlier in the cell.
     */
    private void drawTextIcon(RelativeLayout cell, String textToDraw) {
        final String TAG = "text_view";
        TextView dot = (TextView) getBottomViewFromCellWithTag(cell, TAG);
        if (dot != null) {
            DisplayLogger.instance().debugLog(enableLogger, "PeriodCalendarView", "drawNoteIcon displaying icon view present");
            dot.setVisibility(VISIBLE);
            dot.setText(textToDraw);
        } else {
            int videmId = 7;
            int[] attrs = new int[]{0, 0, 0, 0};
            setCellDrawable(cell, videmId, attrs, textToDraw, TAG);
            dot = (TextView) getBottomViewFromCellWithTag(cell, TAG);
        }

        if (dot != null) {
            dot.bringToFront();
            int dotHeightPixels = getPixelWithDensity(20);
            dot.getLayoutParams().height = dotHeightPixels;
            // Height is fixed at 20 scaled units, while width wraps the text so longer values such
            // as step counts fit.
            dot.getLayoutParams().width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            int padding = getPixelWithDensity(2);
            dot.setPadding(padding, 0, padding, 0);
        }
    }

    private void hideTextIcon(RelativeLayout cell) {
        hideViewFromCell(cell, "text_view");
    }

    /**
     * Hides by setting GONE instead of removing, so the draw methods can find and reuse the view
     * later.
     */
    private void hideViewFromCell(RelativeLayout cell, String TAG) {
        View dot = getBottomViewFromCellWithTag(cell, TAG);
        if (dot != null) {
            dot.setVisibility(GONE);
        }
    }

    /**
     * Each show method makes one marker kind visible and hides the other two, so a cell never
     * displays more than one of image, text or dot.
     */
    private void showNoteIconWithImage(RelativeLayout cell, int drawableId) {
        drawImageIcon(cell, drawableId);
        hideTextIcon(cell);
        hideNoteDot(cell);
    }

    private void showNoteIconWithText(RelativeLayout cell, String textToDraw) {

        drawTextIcon(cell, textToDraw);
        hideImageIcon(cell);
        hideNoteDot(cell);
    }

    private void showGrayDot(RelativeLayout cell) {
        drawNoteDot(cell);
        hideImageIcon(cell);
        hideTextIcon(cell);
    }

    /**
     * Scans the children in index order and returns the first one whose tag matches, ignoring
     * case, or null when none does.
     */
    private View getBottomViewFromCellWithTag(RelativeLayout cell, String tag) {
        for (int i = 0; i < cell.getChildCount(); i++) {
            View child = cell.getChildAt(i);
            if (child.getTag() != null && child.getTag().toString().equalsIgnoreCase(tag)) {
                return child;
            }
        }

        return null;
    }
}
