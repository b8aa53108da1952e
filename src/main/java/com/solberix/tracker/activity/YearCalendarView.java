/*
 * Draws one month as a grid of day cells, sized so two months fit side by side across the screen.
 * setMonth records the month, drawCell rebuilds a GridLayout with one YearCalendarViewCell per
 * slot and keys the dated cells by day number, and applyLegends then asks the shared
 * YearCalendarDataHandler about each day to recolour its number or add small icons. The icon
 * helpers build ImageViews and place them in a cell with RelativeLayout rules picked by the
 * position constants. The first weekday comes from an app-wide setting and is kept in a static
 * field shared by every instance.
 */
package com.solberix.tracker.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.YearCalendarDataHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class YearCalendarView extends LinearLayout {
    /**
     * Tag placed on the manual and ov_master ovulation icons; every other icon gets a null tag.
     */
    public static final String OVULATED_TODAY = "ovulated_today";

    /**
     * Position codes for getLayoutParams; each maps to RelativeLayout alignment rules, and any
     * other value centres the view.
     */
    public static final int TOP = 1; //center top
    public static final int BOTTOM = 2; //center bottom
    public static final int LEFT = 3; //center left
    public static final int RIGHT = 4; //center right
    public static final int TOP_LEFT = 5; //top left
    public static final int TOP_RIGHT = 6; //top right
    public static final int BOTTOM_LEFT = 7; //bottom left
    public static final int BOTTOM_RIGHT = 8; //bottom right
    public static final int CENTER = 9; //center
    public static final int CORNER_TEXT = 10; //top left text
    public static final int CORNER_LEFT_BOTTOM_TEXT = 11; //bottom left text
    public static final int CORNER_LEFT_TOP_TEXT = 12; //top left text


    protected Map<String, Object> periodState;
    private final boolean enableLogger = false;
    private final int DAYS_OF_WEEK = 7;
    /**
     * Static, so every instance uses the value set by the most recent constructor; 0 puts Sunday
     * in the first column, 1 puts Monday there.
     */
    private static int weekStartDayOffset;
    /**
     * Length of the bound month, from setMonth; drawCell and applyLegends both loop over it.
     */
    private int daysOfTheMonth;
    private Calendar monthCalendar;
    private Calendar todayCalendar;

    /**
     * Side of each square cell in pixels, fixed at construction.
     */
    private int cellSize;
    float fontRatioWithCellSize;

    private GridLayout calendarContent;
    /**
     * Maps a day number as a string to the cell showing it. drawCell overwrites keys but never
     * removes them, and applyLegends only reads keys 1 up to the current month's length.
     */
    private Map<String, RelativeLayout> cells;

    private Context context;


    public YearCalendarView(Context context) {
        super(context);
    }


    /**
     * Only this constructor sets up the context, grid and cell map, so the view has to be created
     * with attributes, as when inflated from a layout.
     */
    public YearCalendarView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);


        if (ApplicationPeriodTrackerLite.isMonSunCalendar()) {
            setWeekStartsOnDay(1);
        } else {
            setWeekStartsOnDay(0);
        }

        cells = new HashMap<>();
        // Half the screen width minus 20 converted units, which the two 10-unit side margins below
        // take up, split into seven columns. Example: with width 1080 and convertToPixels(20)
        // giving 60, cellSize is (540 - 60) / 7 = 68 pixels, the remainder dropped.
        int width = CommonUtils.getDeviceWidth() / 2 - CommonUtils.convertToPixels(20);
        cellSize = width / 7;
        fontRatioWithCellSize = cellSize * 0.35f;
        calendarContent = new GridLayout(context);
        calendarContent.setBackground(CalendarViewUtils.getStateListCalendarBackground(context));
        calendarContent.setColumnCount(7);
        // Seven rows is a ceiling: a month needs at most six weeks, since an offset of 6 plus 31
        // days is 37 cells.
        calendarContent.setRowCount(7);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(CommonUtils.convertToPixels(10), 0, CommonUtils.convertToPixels(10), 0);
        calendarContent.setLayoutParams(layoutParams);

        todayCalendar = CommonUtils.getTodayCalendar();
        periodState = new HashMap<>();
        addView(calendarContent);

    }

    /**
     * Returns the Calendar passed to setMonth, not a copy, so a caller changing it also changes
     * what later draws show.
     */
    public Calendar getMonthCalendar() {
        return this.monthCalendar;
    }


    /**
     * Must run before drawCell and applyLegends; getActualMaximum gives 28 to 31, for example 29
     * for February 2024.
     */
    public void setMonth(Calendar monthCalendar) {
        this.monthCalendar = monthCalendar;
        daysOfTheMonth = monthCalendar.getActualMaximum((Calendar.DAY_OF_MONTH));
    }


    public void setCalendarBackground(Drawable drawable) {
        calendarContent.setBackground(drawable);
    }

    /**
     * Brings any int into 0 to 6: -1 becomes 6 and 8 becomes 1.
     */
    private void setWeekStartsOnDay(int dayOfWeek) {
        //shift negative values into the range of a week
        while (dayOfWeek < 0) {
            dayOfWeek += DAYS_OF_WEEK;
        }

        weekStartDayOffset = dayOfWeek % DAYS_OF_WEEK;
    }

    /**
     * Rebuilds the grid from scratch each call; the old cells go with any icons applyLegends
     * added, so icons do not pile up across rebinds.
     */
    public void drawCell() {
        int dayOfWeek;
        int dateCounter;
        int weekCount;
        int totalCells;

        calendarContent.removeAllViews();

        // Column of the 1st, with Calendar.SUNDAY as 1. Example: a Wednesday first (4) with a
        // Monday start gives (4 - 1 - 1 + 7) % 7 = 2, the third column; adding 7 keeps the value
        // non-negative before the modulo.
        dayOfWeek = (monthCalendar.get(Calendar.DAY_OF_WEEK) - 1 - weekStartDayOffset + DAYS_OF_WEEK) % DAYS_OF_WEEK;
        totalCells = dayOfWeek + daysOfTheMonth;
        // Rows needed, rounded up: offset 2 plus 31 days is 33 cells, so 5 weeks.
        weekCount = (int) Math.ceil(totalCells * 1.0 / DAYS_OF_WEEK);
        dateCounter = 0;
        boolean foundToday = false;

        for (int y = 0; y < weekCount; y++) {
            for (int x = 0; x < DAYS_OF_WEEK; x++) {
                final YearCalendarViewCell calendarCell = new YearCalendarViewCell(context);
                int index = y * DAYS_OF_WEEK + x;
                // Day this slot would show: 0 or less before the 1st and above the month length
                // after the last day, and those slots get an empty label and no map entry.
                dateCounter = index - dayOfWeek + 1;
                String labelString = "";
                if (index >= dayOfWeek && dateCounter <= daysOfTheMonth) {
                    cells.put("" + dateCounter, calendarCell);
                    labelString = dateCounter + "";
                }

                GridLayout.LayoutParams cellGridLayoutLayoutParam =
                        new GridLayout.LayoutParams();
                cellGridLayoutLayoutParam.height = cellSize;
                cellGridLayoutLayoutParam.width = cellSize;
                cellGridLayoutLayoutParam.setGravity(android.view.Gravity.CENTER);
                cellGridLayoutLayoutParam.columnSpec = GridLayout.spec(x);
                cellGridLayoutLayoutParam.rowSpec = GridLayout.spec(y);

                // The left line is dropped in column 0 and the top line in row 0.
                calendarCell.drawCellWithData(cellSize, labelString, x != 0, y != 0);
                calendarCell.setLayoutParams(cellGridLayoutLayoutParam);
                // Padding slots cannot match, because their dateCounter falls outside 1 to the
                // month length while today's day lies inside it; foundToday stops after the first
                // hit.
                if (!foundToday && isDayToday(dateCounter)) {
                    calendarCell.setBackgroundColor(SkinHelper.getColor(context, "calendarColor"));
                    foundToday = true;
                } else {
                    calendarCell.setBackgroundColor(Color.TRANSPARENT);
                }


                calendarContent.addView(calendarCell);
            }
        }
    }


    /**
     * Needs drawCell to have run for the same month, since it looks cells up by day number.
     */
    public void applyLegends() {
        // Works on a clone so the bound month calendar stays on day 1.
        Calendar cal = (Calendar) monthCalendar.clone();
        RelativeLayout cell;
        int celcal;
        for (int x = 0; x < daysOfTheMonth; x++) {
            int k = x + 1;
            cell = cells.get("" + k);
            cal.set(Calendar.DATE, k);
            celcal = CalendarViewUtils.getYyyymmddFromCalendar(cal);
            // The three colour cases are checked in order and are exclusive, so a recorded period
            // day never gets fertility markings; the colour values passed on are fixed ints.
            if (YearCalendarDataHandler.getInstance().isPeriodDay(celcal)) {
                ((YearCalendarViewCell) cell).updateTextColor(-425577);
            } else if (YearCalendarDataHandler.getInstance().isProjectedPeriodDay(celcal)) {
                ((YearCalendarViewCell) cell).updateTextColor(-6382693);
            } else if (YearCalendarDataHandler.getInstance().isFertileDay(celcal)) {
                // Reached only when neither period check matched; the handler's fertile type for
                // the day picks the marker.
                drawFertility(cell, YearCalendarDataHandler.getInstance().getFertileData(celcal));
            }


            // Independent of the branch above, so the heart can share a cell with any colour case,
            // unless the app-wide setting hides it.
            if (!ApplicationPeriodTrackerLite.isHideIntimacy() && YearCalendarDataHandler.getInstance().hasIntimacyNote(celcal)) {
                drawIntimacy(cell);
            }
        }
    }

    private void drawIntimacy(RelativeLayout cell) {
        // Margins run left, top, right, bottom in density units, setting the heart 2 units in from
        // the bottom-right corner.
        setCellDrawable(cell, BOTTOM_RIGHT, new int[]{0, 0, 2, 2}, R.drawable.year_heart);
    }

    /**
     * Does nothing while the app-wide hide setting is on. fertileType must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    private void drawFertility(RelativeLayout cell, String fertileType) {
        if (!ApplicationPeriodTrackerLite.isHideOvulAndFertility()) {
            ((YearCalendarViewCell) cell).updateTextColor(-11960319);
            // Plain fertile only recolours the number; manual and ov_master add the
            // manual-ovulation icon tagged OVULATED_TODAY, and any other type adds the ovulation
            // icon untagged.
            if (!fertileType.equalsIgnoreCase("fertile")) {
                int[] margin = new int[]{0, 2, 2, 0};
                if (fertileType.equalsIgnoreCase("manual")) {
                    setCellDrawable(cell, TOP_RIGHT, margin, R.drawable.year_manovulation, OVULATED_TODAY);

                } else if (fertileType.equalsIgnoreCase("ov_master")) {
                    setCellDrawable(cell, TOP_RIGHT, margin, R.drawable.year_manovulation, OVULATED_TODAY);

                } else
                    setCellDrawable(cell, TOP_RIGHT, margin, R.drawable.year_ovulation);

            }
        }
    }


    /**
     * Compares only year, month and day-of-month fields, so time of day plays no part.
     */
    private boolean isDayToday(int day) {
        return todayCalendar.get(Calendar.YEAR) == (monthCalendar.get(Calendar.YEAR)) &&
                todayCalendar.get(Calendar.MONTH) == (monthCalendar.get(Calendar.MONTH)) &&
                (todayCalendar.get(Calendar.DAY_OF_MONTH)) == day;
    }


    /**
     * Margins are scaled by density first; CORNER_TEXT and CORNER_LEFT_TOP_TEXT apply the same
     * rules as TOP_LEFT.
     */
    private RelativeLayout.LayoutParams getLayoutParams(int position, int[] margin) {
        int left = getPixelWithDensity(margin[0]);
        int top = getPixelWithDensity(margin[1]);
        int right = getPixelWithDensity(margin[2]);
        int bottom = getPixelWithDensity(margin[3]);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(left, top, right, bottom);
        switch (position) {
            case YearCalendarView.TOP:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case YearCalendarView.BOTTOM:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case YearCalendarView.LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case YearCalendarView.RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case YearCalendarView.TOP_LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case YearCalendarView.TOP_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case YearCalendarView.BOTTOM_LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case YearCalendarView.BOTTOM_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case YearCalendarView.CENTER:
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
            case YearCalendarView.CORNER_TEXT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case YearCalendarView.CORNER_LEFT_TOP_TEXT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case YearCalendarView.CORNER_LEFT_BOTTOM_TEXT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            // Unknown codes fall back to centring.
            default:
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
        }

        return layoutParams;
    }



    /**
     * Each overload supplies one more step: resource id to ImageView, position code to layout
     * params, then the view is tagged and added to the cell.
     */
    public void setCellDrawable(RelativeLayout cell, int position, int[] margin, int myDrawable) {
        setCellDrawable(cell, position, margin, myDrawable, null);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margin, int myDrawable, Object tag) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(myDrawable);
        setCellDrawable(cell, position, margin, imageView, tag);
    }

    private void setCellDrawable(RelativeLayout cell, int position, int[] margin, View view, Object tag) {
        RelativeLayout.LayoutParams layoutParams = getLayoutParams(position, margin);
        setCellDrawable(cell, layoutParams, view, tag);

    }

    /**
     * Adds the view as a child of the cell; repeated calls stack more views in the same cell.
     */
    public void setCellDrawable(RelativeLayout cell, RelativeLayout.LayoutParams layoutParams, View view, Object tag) {
        view.setTag(tag);
        cell.addView(view, layoutParams);
    }

    /**
     * Truncates toward zero: 2 units at density 2.75 gives 5 pixels.
     */
    protected int getPixelWithDensity(int i) {
        return (int) (i * CommonUtils.getDensity());
    }


}
