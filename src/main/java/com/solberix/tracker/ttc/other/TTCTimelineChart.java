/*
 * Builds the input for the fertility timeline bitmap: one cell per day of the average cycle, each
 * with a label and a colour, plus today's offset from the last period start. plotTimeline first
 * fills columnsArray and numberFactor, then processData sizes its colour list from columnsArray,
 * so that order must hold. The labels, colours and today's colour and type go into one map that
 * TTCTimelineView reads by key, and numberFactor is passed to the view along with it. The drawn
 * result is fetched afterwards through getChartBitmap.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class  TTCTimelineChart {

    /**
     * Draws into its own bitmap; created once in the constructor and reused for every plot.
     */
    private TTCTimelineView timelineView;
    /**
     * Per-day labels, rebuilt by getColumnsData; its size sets the number of cells and colours
     * everywhere else.
     */
    private ArrayList<String> columnsArray;
    /**
     * Label step from getColumnsData: 1 numbers every day, 2 or 3 every second or third day, 0
     * leaves all labels blank.
     */
    private int numberFactor = 0;

    public TTCTimelineChart(Context context, DisplayMetrics displayMetrics) {
        timelineView=new TTCTimelineView(context,displayMetrics);
        numberFactor = 0;
    }

    public void plotTimeline() {
        this.getColumnsData();

        Map<String, Object> data = this.processData();
        // The labels join the map here because processData only builds the colour and current-day
        // entries.
        data.put("columns", columnsArray);
        // setDrawingData must come before plotTimeline, since it creates the bitmap whose height
        // the layout reads.
        timelineView.setDrawingData(data, this.numberFactor);
        timelineView.plotTimeline();

    }

    public Bitmap getChartBitmap() {
        // Null until the first plotTimeline; the view recycles this bitmap on its next
        // setDrawingData call, so a bitmap fetched earlier must not be kept across plots.
        return timelineView.getBitmap();
    }

    /**
     * Maps the average cycle length to one label per cell. With numberFactor 2 or 3, only every
     * second or third cell is numbered, and the last cell always shows the cycle length, so there
     * is one cell per cycle day. Example: 28 gives counter 14, factor 2, and 28 cells labelled 1,
     * 3 ... 25, 28. Example: 40 gives counter 14, factor 3, and 40 cells labelled 1, 4 ... 37, 40.
     */
    private void getColumnsData() {
        columnsArray = new ArrayList<>();
        int columns = ApplicationPeriodTrackerLite.getAverageCycleLength();
        int counter = 16;
        // Up to 16 days, every day gets its own number.
        if (columns <= 16) {
            numberFactor = 1;
            counter = columns;
        } else if (columns >= 17 && columns <= 34) {
            // Example: 29 days gives ceil(14.5) = 15 loop steps; the first 14 add two cells each,
            // 28 in all, and the last adds the single "29" cell.
            counter = (int) Math.ceil((double)columns / 2.0);
            numberFactor = 2;
        } else if (columns >= 35 && columns <= 36) {
            numberFactor = 3;
            counter = 12;
        } else if (columns >= 37 && columns <= 38) {
            numberFactor = 3;
            counter = 13;
        } else if (columns >= 39 && columns <= 41) {
            numberFactor = 3;
            counter = 14;
        } else if (columns >= 42 && columns <= 44) {
            numberFactor = 3;
            counter = 15;
        } else if (columns >= 45 && columns <= 47) {
            numberFactor = 3;
            counter = 16;
        } else {
            // Cycles longer than 47 days get one blank cell per day and no numbers.
            numberFactor = 0;
            counter = columns;
        }

        DisplayLogger.instance().debugLog(false, "getColumnsData", "counter->" + counter);

        for (int i = 0; i < counter; i++) {
            if (numberFactor > 1) {

                // The last cell adds a single entry, not numberFactor entries, after blanks up to
                // the day before it.
                if (i == counter - 1) {
                    while (columnsArray.size() < columns - 1) columnsArray.add("");
                    columnsArray.add("" + columns);
                } else {
                    String value = "";
                    if ((i * numberFactor) + 1 > 0) {
                        value = Integer.toString((i * numberFactor) + 1);
                    }

                    columnsArray.add(value);
                    columnsArray.add("");

                    // Factor 3 adds a second blank so each numbered entry spans three days.
                    if (numberFactor == 3) {
                        columnsArray.add("");
                    }
                }

            } else if (numberFactor == 1) {
                columnsArray.add("" + (i + 1));
            } else {
                columnsArray.add("");
            }
        }
    }

    private Map<String, Object> processData() {
        // One cell per cycle day, so offsets from the last period start index straight into the
        // colour list.
        int totalDays = this.columnsArray.size();
        Calendar todayCalendar = Calendar.getInstance();
        int todayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(todayCalendar);
        float periodDays;
        float fertileLength = 7.0F;
        float ovulationDayStartLoc = 0;
        float fertileDayEndLoc = 0;

        Periods lastPeriod = Periods.getLastPeriodStart();
        Periods lastPeriodEnd = PeriodUtils.getPeriodEndForPeriodStart(lastPeriod.getYyyymmdd());

        DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: lastStart->" + lastPeriod.getYyyymmdd());

        // A recorded end only counts when it falls after the start; otherwise the period is
        // treated as still running.
        if (lastPeriodEnd != null && lastPeriod.getYyyymmdd() < lastPeriodEnd.getYyyymmdd()) {
            DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: lastEnd->" + lastPeriodEnd.getYyyymmdd());

            // Inclusive length: an end four days after the start gives 5.
            periodDays = (float)(CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodEnd.getYyyymmdd()), CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd())) + 1);

        } else {
            DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: lastEnd->null");
            int defaultPeriodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
            // Open period: the length runs from the start to today inclusive, then falls back to
            // the default when it is over the current limit or under the default; with a default
            // of 5 and a start two days ago, 3 becomes 5.
            periodDays = (float)(CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(todayYyyymmdd), CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd())) + 1);

            if (periodDays > ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit() || periodDays < (float)defaultPeriodLength) {
                periodDays = defaultPeriodLength;
            }
        }

        // Offset in days of the predicted ovulation date from the last period start; TTC mode is
        // passed through to the prediction.
        int days = CalendarViewUtils.getDifferenceInDays((Calendar) PeriodUtils.getOvulationCalendarForPeriod(lastPeriod.getYyyymmdd(), TTCManager.isTTCModeEnabled()).get("ovulation_date"), CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd()));

        DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: ovulationDay-> " + days);

        // The fertile window spans five days before ovulation to one after, inclusive: an
        // ovulation offset of 14 marks cells 9 to 15, seven cells, the same count as
        // fertileLength, which is only logged.
        ovulationDayStartLoc = days - 5;
        fertileDayEndLoc = days + 1;

        // Today's offset from the last start, 0 on the start day; it can run past the last cell
        // when the cycle is late.
        int toDaysDate = CalendarViewUtils.getDifferenceInDays(todayCalendar, CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd()));

        ArrayList<Integer> colorsArray = getColorsArray(totalDays, 0, (int) periodDays, (int) ovulationDayStartLoc, (int) fertileDayEndLoc);

        DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: after compute periodDays-> " + periodDays);
        DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: after compute fertileDayStartLoc-> " + ovulationDayStartLoc);
        DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: after compute fertileLength-> " + fertileLength);
        DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: after compute fertileDayEndLoc-> " + fertileDayEndLoc);
        DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "processData: after compute todayDate-> " + toDaysDate);

        Pair<String, Integer> currentDayData = getCurrentDayData(toDaysDate, 0, periodDays, ovulationDayStartLoc, fertileDayEndLoc);

        Map<String, Object> data = new HashMap<>();
        data.put("colors", colorsArray);
        data.put("currentday_color", currentDayData.second);
        data.put("currentday_type", currentDayData.first);
        data.put("currentday", toDaysDate);

        return data;
    }

    /**
     * Period cells are tested first, so where the period and fertile ranges overlap the cell stays
     * period-coloured; the period range has an exclusive end while the fertile end is inclusive.
     */
    private ArrayList<Integer> getColorsArray(int totalDays, int periodDayStart, int periodDays, int fertileDayStart, int fertileDayEnd) {

        ArrayList<Integer> colorArray = new ArrayList<>();

        for (int i = 0; i < totalDays; i++) {
            if (i >= periodDayStart && i < periodDayStart + periodDays) {
                DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "getColorsArray pink: i-> " + i);

                //230,103,122
                colorArray.add(Color.rgb(230, 103, 122));

            } else if (i >= fertileDayStart && i <= fertileDayEnd) {
                DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "getColorsArray green: i-> " + i);

                //66,111,17
                colorArray.add(Color.rgb(66, 111, 17));

            } else {
                DisplayLogger.instance().debugLog(false, "TTCTimelineChart", "getColorsArray brown: i-> " + i);

                //95,56,23
                colorArray.add(Color.rgb(95, 56, 23));

            }
        }

        return colorArray;
    }

    /**
     * Classifies one offset with the same ranges and precedence as getColorsArray, so today's
     * circle matches its cell; offsets outside both ranges, including negative ones and those past
     * the last cell, come back as normal.
     */
    private Pair<String, Integer> getCurrentDayData(int currentDay, int periodStartDay, float periodDaysCount, float fertileDayStartLoc, float fertileDayEndLoc) {

        int currentDayColor = 0;
        String currentDayType = "";

        if ((currentDay >= periodStartDay) && (currentDay < (periodStartDay + periodDaysCount))) {
            //230,103,122
            currentDayColor = Color.rgb(230, 103, 122);

            currentDayType = "period";

        } else if ((currentDay >= fertileDayStartLoc) && (currentDay <= fertileDayEndLoc)) {
            //66,111,17
            currentDayColor = Color.rgb(66, 111, 17);

            currentDayType = "fertile";
        } else {
            //95,56,23
            currentDayColor = Color.rgb(95, 56, 23);

            currentDayType = "normal";
        }

        Pair<String, Integer> dayData = new Pair<>(currentDayType, currentDayColor);

        return dayData;
    }
}
