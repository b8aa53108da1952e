package com.solberix.tracker.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * Custom Calendar View (Widget)
 * <p/>
 * <p>It is highly configurable. You can set and insert drawables to each cell, customize text sizes,
 * text positions, etc.
 */
public class CalendarView extends LinearLayout {

    /**
     * Static, so every CalendarView shares one selection color. It stays 0, transparent, until
     * setSelectedDayColor is called.
     */
    private static int COLOR_SELECTED_DAY;

    /**
     * Resolved once at class load, so the common context must be available before any CalendarView
     * is first used.
     */
    private static final int CALENDAR_GRID = SkinHelper.getColor(CommonUtils.getCommonContext(), "calendar_grid");

    private static final int COLOR_BLACK = 0xff000000;

    /**
     * Light grey color for corner text that is not dark
     */
    private static final int COLOR_LIGHT_GREY_TEXT = 0xff888888;

    private static final int COLOR_OF_CURRENT_DAY = 0xffcdcdcd;

    protected static final int COLOR_PERIOD_DAY_LIGHT = 0xfffccbd1;

    protected static final int COLOR_PERIOD_DAY_HEAVY = 0xffd50224;

    protected static final int CYCLE_DAY_FONT = 10;

    /**
     * Corner Position to add text to the corners of the cells. Please look at getLayoutParams() for more details
     */
    public static final int CORNER_TEXT = 10;

    /**
     * Corner Position to add text to the bottom of the cells. Please look at getLayoutParams() for more details
     */
    public static final int CORNER_LEFT_BOTTOM_TEXT = 11;

    public static final int CORNER_LEFT_TOP_TEXT = 12;

    /**
     * Position to add a drawable to the left of the cell. Please look at getLayoutParams() for more details
     */
    public static final int LEFT = 3;

    /**
     * Position to add a drawable to the right of the cell. Please look at getLayoutParams() for more details
     */
    public static final int RIGHT = 4;

    /**
     * Position to add a drawable to the bottom of the cell. Please look at getLayoutParams() for more details
     */
    public static final int BOTTOM = 2;

    /**
     * Position to add a drawable to the bottom-left corner of the cell. Please look at getLayoutParams() for more details
     */
    public static final int BOTTOM_LEFT = 7;

    /**
     * Position to add a drawable to the bottom-right corner of the cell. Please look at getLayoutParams() for more details
     */
    public static final int BOTTOM_RIGHT = 8;

    /**
     * Position to add a drawable to the top of the cell. Please look at getLayoutParams() for more details
     */
    public static final int TOP = 1;

    /**
     * * Position to add a drawable to the top-left corner of the cell. Please look at getLayoutParams() for more details
     */
    public static final int TOP_LEFT = 5;

    /**
     * * Position to add a drawable to the top-right corner of the cell. Please look at getLayoutParams() for more details
     */
    public static final int TOP_RIGHT = 6;

    /**
     * Position to add a drawable to the center of the cell. Please look at getLayoutParams() for more details
     */
    public static final int CENTER = 9;

    /**
     * Tag used to identify corner text components on cells
     */
    public static final String TAG_CORNER_TEXT = "tag_corner_text";

    /**
     * Id of the header component of the cell: the day of month
     */
    private static final int ID_DAY_OF_MONTH = 0;

    /**
     * Offset of the week start day from sunday (0=Sunday, 1=Monday, ...)
     */
    private static int weekStartDayOffset = 0;

    private int currentYyyymmdd;

    private final int DAYS_OF_WEEK = 7;

    private final float CELL_LINE_SEPARATOR_THICKNESS = CommonUtils.getDensity();

    private LinearLayout calendarContent;

    private int rowsInCalendar;
    private int screenWidth;

    private OnDateSelectedListener dateSelectedListener;

    private OnMonthClickedListener monthClickedListener;

    private ArrayList<RelativeLayout> cells;

    private TextView monthYear;

    /**
     * Column of the first day of the month in the first week row (0..6)
     */
    private int firstDayOfMonth;

    /**
     * How many days are for the current month
     */
    private int daysInCurrentMonth;

    private float scale;
    private Context context;
    /**
     * Just nice to remember last position so we can remove styling stuff there
     */
    private int previousCell;
    private int currentMonth;
    private int currentYear;
    private int initDay, initMonth, initYear;

    /**
     * Current day of month
     */
    protected int currentDay;

    protected Map<String, Object> periodState;

    /**
     * Set before each draw so the init() hook can tell whether the grid came from a direct load or
     * from stepping back or forward.
     */
    protected final int MOVE_LOAD = 0;
    protected final int MOVE_BACK = 1;
    protected final int MOVE_NEXT = 2;
    protected int movement;

    public static void setSelectedDayColor(int color) {
        COLOR_SELECTED_DAY = color;
    }

    public CalendarView(Context c, AttributeSet attrs) {
        super(c, attrs);
        context = c;
        setOrientation(LinearLayout.VERTICAL);
        setBackground(CalendarViewUtils.getCalendarViewBackground(c));

        // Must run before the weekday labels are built, since their loop starts at the static
        // weekStartDayOffset. Because it is static, this also changes the offset for every other
        // instance.
        if (ApplicationPeriodTrackerLite.isMonSunCalendar()) {
            setWeekStartsOnDay(1);
        } else {
            setWeekStartsOnDay(0);
        }

        // calculate screen width
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // screenWidth is also used for the cell height. It is capped at half the
        // screen height so the calendar won't be as big on landscape mode
        screenWidth = dm.widthPixels;
        if (screenWidth > CommonUtils.getScreenHeight() / 2)
            screenWidth = CommonUtils.getScreenHeight() / 2;

        scale = dm.density;
        if (dm.heightPixels < 321)
            // dirty hack for square, small screens.
            scale *= 0.75;
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        // Add the navigation bar to the headerLayout
        View calView = ViewGenerator.inflateView(c, R.layout.layout_calendar_navbar);

        monthYear = ((TextView) calView.findViewById(R.id.textview_cal_monthyear));
        monthYear.setTextColor(SkinHelper.getSelectedThemeSkinColor());

        calView.findViewById(R.id.layout_month_container).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CalendarView.this.monthClickedListener != null)
                    CalendarView.this.monthClickedListener.onMonthClicked();
            }
        });

        ArrowImageButton backView = (ArrowImageButton) calView.findViewById(R.id.imagebutton_cal_back);
        backView.setSkinColor(SkinHelper.getSelectedThemeSkinColor());
        backView.setDirection(ArrowImageButton.LEFT_DIRECTION);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPreviousMonth(true);
            }
        });

        ArrowImageButton nextView = (ArrowImageButton) calView.findViewById(R.id.imagebutton_cal_next);
        nextView.setSkinColor(SkinHelper.getSelectedThemeSkinColor());
        nextView.setDirection(ArrowImageButton.RIGHT_DIRECTION);
        nextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextMonth(true);
            }
        });
        // Now add the days layout to the headerLayout
        LinearLayout dayLayout = new LinearLayout(context);
        LayoutParams dayLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        dayLayoutParams.setMargins(0, 0, 0, 7);
        dayLayout.setLayoutParams(dayLayoutParams);

        // add day of week labels
        for (int i = weekStartDayOffset; i < weekStartDayOffset + DAYS_OF_WEEK; i++) {
            TextView day = new TextView(context);
            LayoutParams dayParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            day.setLayoutParams(dayParams);
            day.setGravity(Gravity.CENTER);
            day.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            day.setTextColor(COLOR_BLACK);
            // With a Monday start, i runs 1..7, so getDayShort receives 7 for the last label.
            day.setText(CalendarViewUtils.getDayShort(i));
            dayLayout.addView(day);
        }

        headerLayout.addView(calView);
        headerLayout.addView(dayLayout);

        calendarContent = new LinearLayout(context);
        calendarContent.setOrientation(LinearLayout.VERTICAL);
        // add layout with days and weeks to the main layout
        addView(headerLayout);
        addView(calendarContent);
        // setup initial date
        Calendar c1 = Calendar.getInstance();
        initDay = c1.get(Calendar.DAY_OF_MONTH);
        initMonth = c1.get(Calendar.MONTH);
        initYear = c1.get(Calendar.YEAR);
        // Only the date fields are set here. No grid exists yet, so cells stays null until
        // goToDate, or a month step with selectDate true, draws one.
        setCurrentDay(c1);
    }


    /**
     * Sets the offset from Sunday for the day that is the first day of the week.
     * Default is 0, which is Sunday
     *
     * @param weekStartDayOffset 0=Sunday, 1=Monday, 2=Tuesday, ...
     */
    private void setWeekStartsOnDay(int weekStartDayOffset) {
        // get weekStartDay in range 0..6
        while (weekStartDayOffset < 0)
            weekStartDayOffset += 7;

        CalendarView.weekStartDayOffset = weekStartDayOffset % 7;
    }

    public void loadPreviousMonth(boolean selectDate) {
        // go to the previous month
        // be careful: for january, we have to get december from previous year
        movement = MOVE_BACK;
        // Anchoring on the 1st before moving a month avoids day overflow (day 31 cannot land in a
        // 30-day month). It also leaves currentDay at 1, so the 1st gets selected.
        Calendar c1 = Calendar.getInstance();
        c1.set(getCurrentYear(), getCurrentMonth(), 1);// sets month, year, day
        c1.add(Calendar.MONTH, -1);
        setCurrentDay(c1);
        // With selectDate false, the fields move to the new month but neither the grid nor the
        // header is redrawn.
        if (selectDate) {
            // First draw then select
            draw(c1);
            // Passing false keeps currentDay at the 1st, yet selectCell still notifies the date
            // listener.
            selectCell(currentDay - 1, false);
        }
    }

    public void loadNextMonth(boolean selectDate) {
        // go to the next month
        // be careful: for december, we have to get january from next year
        movement = MOVE_NEXT;
        // Same anchoring on the 1st as loadPreviousMonth. December rolls into January of the next
        // year through Calendar.add.
        Calendar c1 = Calendar.getInstance();
        c1.set(getCurrentYear(), getCurrentMonth(), 1);// sets month, year, day
        c1.add(Calendar.MONTH, 1);
        setCurrentDay(c1);

        if (selectDate) {
            // First draw then select
            draw(c1);
            selectCell(currentDay - 1, false);
        }
    }

    private void draw(Calendar c) {

        calendarContent.removeAllViews();

        // The header, the day count and the today check read the current month fields, not c.
        // Those fields must therefore already describe the same month as c.
        String lastMonthText =CalendarViewUtils.getMonth(getCurrentMonth()) + " " + getCurrentYear();
        monthYear.setText(lastMonthText);

        // get the first day that will be on the list
        // 1 is the first day of month here
        c.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar returns 1=sunday, 2=monday, 3=tuesday, ... so we subtract 1
        int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        // column of the first day in a week that starts at weekStartDayOffset
        firstDayOfMonth = (day - weekStartDayOffset + 7) % 7;
        // Example: 31 days starting in column 6 need ceil(37 / 7) = 6 rows. 28 days starting in
        // column 0 need exactly 4.
        rowsInCalendar = (int) Math.ceil(((getDaysInCurrentMonth() + firstDayOfMonth) * 1.0) / 7.0);

        // Also used as the row height, which gives near-square cells because screenWidth is capped
        // at half the screen height.
        int cellLength = screenWidth / 7;
        cells = new ArrayList<>();
        // From here on, day counts the cells already numbered, running 0..daysInCurrentMonth.
        day = 0;
        for (int row = 0; row < rowsInCalendar; row++) {
            LinearLayout weekLayout = new LinearLayout(context);
            LayoutParams weekLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, cellLength);
            weekLayout.setLayoutParams(weekLayoutParams);

            for (int column = 0; column < DAYS_OF_WEEK; column++) {
                RelativeLayout cell = new RelativeLayout(context);
                LayoutParams cellParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
                cell.setBackgroundColor(Color.TRANSPARENT);
                cell.setLayoutParams(cellParams);

                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only real day cells carry a tag (their 0-based index), so taps on the
                        // blank leading and trailing cells are ignored.
                        Object tag = v.getTag();
                        if (tag != null)
                            selectCell((Integer) tag, true);
                    }
                });

                TextView h1 = new TextView(context);
                // center header horizontally and vertically
                RelativeLayout.LayoutParams hParams = new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                h1.setLayoutParams(hParams);
                h1.setId(ID_DAY_OF_MONTH);
                h1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                h1.setTypeface(Typeface.DEFAULT_BOLD);
                h1.setTextColor(COLOR_BLACK);
                h1.setGravity(Gravity.CENTER);
                cell.addView(h1);

                // Add line separators
                // Add top line separator
                View cellLineSeparator = new View(context);
                // Need to addRule with RelativeLayout.TOP because the view is added to a RelativeLayout
                cellLineSeparator.setBackgroundColor(CALENDAR_GRID);
                RelativeLayout.LayoutParams cellLineSeparatorParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        CommonUtils.convertToPixels(1));
                cellLineSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                cellLineSeparator.setLayoutParams(cellLineSeparatorParams);
                cell.addView(cellLineSeparator);

                // Add right line separator - Don't display it in last column
                if (column < 6) {
                    cellLineSeparator = new View(context);
                    cellLineSeparator.setBackgroundColor(CALENDAR_GRID);
                    cellLineSeparatorParams = new RelativeLayout.LayoutParams(CommonUtils.convertToPixels(1), LayoutParams.MATCH_PARENT);
                    cellLineSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    cellLineSeparator.setLayoutParams(cellLineSeparatorParams);
                    cell.addView(cellLineSeparator);
                }

                weekLayout.addView(cell);

                // The linear index row * 7 + column skips the leading blanks. cells therefore
                // holds only real days in order, and list index, tag and day - 1 always match.
                if (row * DAYS_OF_WEEK + column >= firstDayOfMonth && day < daysInCurrentMonth) {
                    cells.add(cell);
                    cell.setTag(day);
                    // Pre-increment: the tag holds the 0-based index, the label the 1-based day.
                    h1.setText(String.format(Locale.getDefault(), "%d", (++day)));
                }
            }

            calendarContent.addView(weekLayout);
        }

        // Subclass hook, run after the grid is built and before the today highlight. That
        // highlight therefore overwrites any background init() gives today's cell.
        init();
        // Draw the current to help the user
        if (getCurrentYear() == initYear && getCurrentMonth() == initMonth) {
            // initDay, initMonth and initYear are captured at construction, so "today" does not
            // advance past midnight while the view lives.
            RelativeLayout cell = cells.get(initDay - 1);
            cell.setBackgroundColor(COLOR_OF_CURRENT_DAY);
        }
    }

    protected void init() {

    }

    private void selectCell(int position, boolean selectDate) {
        // Positions beyond the last day of the month are ignored.
        if (position < cells.size()) {

            // previousCell may still index an earlier month's grid. The bound check covers a
            // shorter month, e.g. index 30 after moving to a 30-day month. The branch restores
            // today's shade or transparency before the selection moves.
            if (previousCell < cells.size()) {
                // Re-color the previous cell with its corresponding color.

                // If viewing the same month as now
                if (getCurrentYear() == initYear && getCurrentMonth() == initMonth) {
                    // If previous cell was today
                    if (previousCell == initDay - 1) {
                        cells.get(previousCell).setBackgroundColor(COLOR_OF_CURRENT_DAY);
                        // previous cell is different from today
                    } else {
                        cells.get(previousCell).setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    cells.get(previousCell).setBackgroundColor(Color.TRANSPARENT);

                }
            }

            previousCell = position;
            RelativeLayout cell = cells.get(position);

            // The selection color replaces the today shade while this cell is selected.
            cell.setBackgroundColor(COLOR_SELECTED_DAY);

            // Only taps pass true. Navigation and goToDate keep currentDay as already set.
            if (selectDate) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, getCurrentYear());
                c.set(Calendar.MONTH, getCurrentMonth());
                // Positions are 0-based, days of the month start at 1.
                c.set(Calendar.DAY_OF_MONTH, ((Integer) position) + 1);
                setCurrentDay(c);
            }

            // Fires on every selection, including those triggered by month navigation and
            // goToDate, not only taps.
            if (dateSelectedListener != null) {
                // Notify the listener that the date has changed
                dateSelectedListener.onDateSelected(cell, getCurrentYyyymmdd());
            }

        }
    }

    /**
     * margins must hold at least four values in dp, ordered left, top, right, bottom, and each is
     * scaled by density. Unknown positions fall back to centering. CORNER_TEXT and
     * CORNER_LEFT_TOP_TEXT place like TOP_LEFT.
     */
    protected RelativeLayout.LayoutParams getLayoutParams(int position, int[] margins) {
        int marginLeft = getPixelWithDensity(margins[0]);
        int marginTop = getPixelWithDensity(margins[1]);
        int marginRight = getPixelWithDensity(margins[2]);
        int marginBottom = getPixelWithDensity(margins[3]);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);

        switch (position) {
            case TOP:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case BOTTOM:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                break;
            case LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case TOP_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case TOP_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case BOTTOM_LEFT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case BOTTOM_RIGHT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case CENTER:
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
            case CORNER_TEXT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case CORNER_LEFT_BOTTOM_TEXT:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case CORNER_LEFT_TOP_TEXT:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            default:
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
        }

        return params;
    }

    public void setOnDateSelectedListener(OnDateSelectedListener dateSelectedListener) {
        this.dateSelectedListener = dateSelectedListener;
    }

    public void setOnMonthClickedListener(OnMonthClickedListener monthClickedListener) {
        this.monthClickedListener = monthClickedListener;
    }

    /**
     * The idea here is to load a specific calendar view to the user and color the date she selected
     *
     * @param c
     * @param selectDate
     */
    public void goToDate(Calendar c, boolean selectDate) {
        movement = MOVE_LOAD;
        // Read before draw, because draw resets c to the 1st of its month.
        int day = c.get(Calendar.DAY_OF_MONTH);
        setCurrentDay(c);
        // First draw then select
        draw(c);
        if (selectDate) {
            // day - 1 maps the day of the month to its index in cells.
            selectCell(day - 1, false);
        }
    }

    /**
     * Get a list that contains all drawn day cells. With this list you can do something more complex
     * with cells eg. apply drawables
     *
     * @return Cell list of type ArrayList&lt;RelativeLayout&gt;
     */
    public ArrayList<RelativeLayout> getCells() {
        // null before the first draw. Each draw replaces the list, so cells returned earlier are
        // no longer on screen.
        return cells;
    }

    public void setCellDrawables(RelativeLayout cell, int drawableTopLeft, int drawableTop,
                                 int drawableTopRight, int drawableRight, int drawableBottomRight,
                                 int drawableBottom, int drawableBottomLeft, int drawableLeft,
                                 int drawableCenter) {
        // Each call adds nine new child views. Repeated calls stack on top of earlier ones rather
        // than replacing them.
        int[] margins = new int[]{0, 0, 0, 0};

        setCellDrawable(cell, TOP_LEFT, margins, drawableTopLeft);
        setCellDrawable(cell, TOP, margins, drawableTop);
        setCellDrawable(cell, TOP_RIGHT, margins, drawableTopRight);
        setCellDrawable(cell, RIGHT, margins, drawableRight);
        setCellDrawable(cell, BOTTOM_RIGHT, margins, drawableBottomRight);
        setCellDrawable(cell, BOTTOM, margins, drawableBottom);
        setCellDrawable(cell, BOTTOM_LEFT, margins, drawableBottomLeft);
        setCellDrawable(cell, LEFT, margins, drawableLeft);
        setCellDrawable(cell, CENTER, margins, drawableCenter);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, int resource) {
        setCellDrawable(cell, position, margins, resource, null);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins,
                                Drawable drawable) {
        setCellDrawable(cell, position, margins, drawable, null);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, Bitmap bitmap) {
        setCellDrawable(cell, position, margins, bitmap, null);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, View view) {
        setCellDrawable(cell, position, margins, view, null);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, int resource,
                                Object tag) {
        ImageView image = new ImageView(context);
        image.setImageResource(resource);
        setCellDrawable(cell, position, margins, image, tag);
    }

    public void setCellDrawable(RelativeLayout relativeLayout, int position, int[] margins,
                                Drawable drawable, Object tag) {
        ImageView image = new ImageView(context);
        image.setImageDrawable(drawable);
        setCellDrawable(relativeLayout, position, margins, image, tag);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, String text,
                                Object tag) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setMaxLines(1);
        textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

        setCellDrawable(cell, position, margins, textView, tag);
    }

    public void setCellDrawable(RelativeLayout cell, int position, int[] margins, Bitmap bitmap,
                                Object tag) {
        ImageView image = new ImageView(context);
        image.setImageBitmap(bitmap);
        setCellDrawable(cell, position, margins, image, tag);
    }

    private void setCellDrawable(RelativeLayout cell, int position, int[] margins, View view,
                                 Object tag) {
        setCellDrawable(cell, getLayoutParams(position, margins), view, tag);
    }

    public void setCellDrawable(RelativeLayout cell, RelativeLayout.LayoutParams params, View view, Object tag) {
        // The tag goes on the added view. The cell keeps its own day index tag, so tap handling
        // still works.
        view.setTag(tag);
        cell.addView(view, params);
    }

    public void setCornerText(RelativeLayout cell, int text, boolean darkText, int position, int[] margins) {
        setCornerText(cell, Integer.toString(text), darkText, position, margins);
    }

    public void setCornerText(RelativeLayout cell, String text, boolean darkText,
                              int position, int[] margins) {
        // One corner text per cell: after the first call only the text changes. darkText, position
        // and margins from later calls are ignored.
        TextView textView = (TextView) cell.findViewWithTag(TAG_CORNER_TEXT);

        if (textView == null) {
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            textView.setTypeface(Typeface.DEFAULT);
            if (darkText)
                textView.setTextColor(COLOR_BLACK);
            else
                textView.setTextColor(COLOR_LIGHT_GREY_TEXT);
            textView.setTag(TAG_CORNER_TEXT);
            cell.addView(
                    textView,
                    getLayoutParams(position, margins));
        }
        // Moves the label to the end of the child list so it draws over drawables added after it.
        textView.bringToFront();
        textView.setText(text);
    }

    public int getCurrentMonth() {
        return currentMonth;
    }

    public void setCurrentMonth(int currentMonth) {
        this.currentMonth = currentMonth;
    }

    public int getCurrentYear() {
        return currentYear;
    }

    public int getDaysInCurrentMonth() {
        return daysInCurrentMonth;
    }

    public int getCurrentYyyymmdd() {
        return currentYyyymmdd;
    }

    public void setCurrentYear(int currentYear) {
        this.currentYear = currentYear;
    }

    public void setDaysInCurrentMonth(int currentDaysInMonth) {
        DisplayLogger.instance().debugLog(true, "**** CalendarView","setDaysInCurrentMonth->" + currentDaysInMonth);
        daysInCurrentMonth = currentDaysInMonth;
    }

    /**
     * Also refreshes the month's day count (e.g. 29 for February in a leap year) and the yyyymmdd
     * value reported to the listener.
     */
    public void setCurrentDay(Calendar calendarDate) {
        this.currentDay = calendarDate.get(Calendar.DAY_OF_MONTH);
        setCurrentMonth(calendarDate.get(Calendar.MONTH));
        setCurrentYear(calendarDate.get(Calendar.YEAR));
        setDaysInCurrentMonth(calendarDate.getActualMaximum(Calendar.DAY_OF_MONTH));
        currentYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendarDate);
        DisplayLogger.instance().debugLog(true, "**** CalendarView","setCurrentDay->" + currentYyyymmdd);
    }

    protected int getPixelWithDensity(int pixels) {
        // Truncates toward zero: 3 at density 2.625 gives 7, not 8.
        return (int) (pixels * CommonUtils.getDensity());
    }

    public interface OnDateSelectedListener {
        void onDateSelected(RelativeLayout cell, int yyyymmdd);
    }

    public interface OnMonthClickedListener {
        void onMonthClicked();
    }

}
