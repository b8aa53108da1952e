/*
 * Draws a horizontally scrollable bar chart of period lengths, with one column per recorded period
 * start, rendered into a bitmap shown in an ImageView inside a ChartScrollView. Start dates load
 * newest first. A window startIndex..endIndex over that list becomes ascending date labels, an
 * x-axis map of column spans and a y-axis scale from zero to the longest period found. Reaching
 * either scroll edge slides the window by half a page, redraws after a short delay and repositions
 * the scroll. initializeChartProperties must run before drawChart, since it fills periods and
 * creates the chart view.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvalin.ChartViewPeriodAndCycle;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PeriodDaysChartGenerator extends LegacyChartGenerator {

    private final int PERIOD_CHART = 1;

    /**
     * Pixels left free at the end of each column; it is scaled by screen density, so at density 2
     * it is 12 px.
     */
    private float X_AXIS_GAP;

    /**
     * Period start dates as yyyymmdd integers, newest first as loaded from the database, so index
     * 0 is the most recent start.
     */
    private ArrayList<Integer> periods;
    private ArrayList<String> dates;
    /**
     * Current window into periods: entries from startIndex up to but not including endIndex are
     * drawn.
     */
    private int startIndex;
    private int endIndex;

    private ImageView periodChartImageView;
    private TextView periodTitleTextView;

    private ChartViewPeriodAndCycle periodChartView;

    public PeriodDaysChartGenerator(Context context, DisplayMetrics metrics, int chartH) {
        super(context, metrics);
        NUMBER_OF_BARS_PER_PAGE = 7;
        YCOORD_WIDTH = 50;
        MARGIN = 20;
        CHART_HEIGHT = chartH;
        Y_AXIS_FONT_SIZE = 12;
        X_AXIS_FONT_SIZE = 12;

        X_AXIS_GAP = 6 * metrics.density;

        // A page holds three screen widths of columns: a 1080 px wide screen with 120 px columns
        // fits 9 columns, so 27 bars load per page, replacing the 7 set above.
        int currentDateSpan = metrics.widthPixels / getDimension().getxAxisColumnWidth();

        NUMBER_OF_BARS_PER_PAGE = currentDateSpan * 3;

        periods = new ArrayList<>();
        dates = new ArrayList<>();

        periodChartImageView = new ImageView(context);
        periodTitleTextView = new TextView(context);
        periodTitleTextView.setTextColor(Color.BLACK);
        periodTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));

        LinearLayout horizontalLayout = new LinearLayout(context);
        LinearLayout verticalLayout = new LinearLayout(context);

        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                3);

        LinearLayout.LayoutParams verticalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        horizontalLayout.setLayoutParams(horizontalParams);
        verticalLayout.setLayoutParams(verticalParams);

        // Nesting is chartLayout > horizontalLayout > scroll > verticalLayout > image, so the
        // whole bitmap scrolls sideways as one wide image.
        scroll = new ChartScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int x = scroll.getScrollX();

                //Load left
                if (x == 0 && endIndex < periods.size()) {
                    startIndex = startIndex + (NUMBER_OF_BARS_PER_PAGE / 2);
                    endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;

                    DisplayLogger.instance().debugLog(true, "scrolllistener", "first left");

                    // Redraw is deferred 50 ms instead of running inside the scroll callback.
                    // Afterwards, with a full page, the scroll jumps to the column now holding the
                    // date that was at the left edge, so the view leaves the edge and does not
                    // trigger again at once.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawChart();
                            int half = (dates.size() - (NUMBER_OF_BARS_PER_PAGE / 2));
                            scroll.scrollTo((half * getDimension().getxAxisColumnWidth()), scroll.getScrollY());
                        }
                    }, 50);
                }
                //Load right
                else if (x == periodChartView.chartWidth - getDisplayMetrics().widthPixels && startIndex > 0) {

                    DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");

                    startIndex = startIndex - (NUMBER_OF_BARS_PER_PAGE / 2);
                    endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;

                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawChart();
                            int half = (NUMBER_OF_BARS_PER_PAGE / 2);
                            // The view scrolls back so its right side sits half a page of columns
                            // in from the left.
                            scroll.scrollTo((half * getDimension().getxAxisColumnWidth()) - (getDisplayMetrics().widthPixels), scroll.getScrollY());
                        }
                    }, 50);
                }
            }
        });
        chartLayout.addView(horizontalLayout);

        horizontalLayout.addView(scroll);
        scroll.addView(verticalLayout);
        verticalLayout.addView(periodChartImageView);
        periodChartImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        initializeChartProperties();

        // The first draw is requested by queuing a message with obj "draw" on the inherited
        // handler, delayed 250 ms. The background thread only posts that message.
        new Thread() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.obj = "draw";
                handler.sendMessageDelayed(msg, 250);
            }
        }.start();
    }

    /**
     * Reloads every period start and resets the window to the newest page. The chart view is
     * created on the first call only and is reused after that.
     */
    public void initializeChartProperties() {
        DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "initializeChartProperties");
        periods.clear();
        periods.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsYyyymmddDesc());
        DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "initializeChartProperties periods->" + periods);

        this.startIndex = 0;
        this.endIndex = NUMBER_OF_BARS_PER_PAGE;

        if (null == periodChartView) {
            periodChartView = new ChartViewPeriodAndCycle(this.context);
            periodChartView.addYear(true);
        }
    }

    @Override
    public void drawChart() {
        // Labels for the current window are built first because both axis maps read dates. The
        // bitmap is attached to the image view before it is drawn into.
        getDates();
        DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "drawChart dates->" + dates);

        periodChartView.setChartParameters(getXAxisMap(), true, getYAxisMap(1), getDimension());
        Bitmap cb = periodChartView.getBitmap("1");
        periodChartImageView.setImageBitmap(cb);

        periodChartView.setupDrawingObjects();
        periodChartView.drawChart(cb);
    }

    public void redrawChart() {
        periodChartView.redrawChart();
        scroll.invalidate();
    }

    public void cleanup() {
        // The cast relies on the drawable being a BitmapDrawable, which holds when it was set
        // through setImageBitmap in drawChart.
        if (periodChartImageView.getDrawable() != null) {
            Bitmap bm = ((BitmapDrawable) periodChartImageView.getDrawable()).getBitmap();
            if (null != bm) {
                DisplayLogger.instance().debugLog(true, "PeriodGenerator", "cleanup bitmap");
                // A recycled bitmap can't be drawn again, so drawChart has to set a fresh one
                // before the view is shown.
                bm.recycle();
            }
        }
    }

    /**
     * Copies the window, clipped to the list size, into strings and sorts them ascending.
     * Equal-length yyyymmdd strings sort in date order, so periods [20240310, 20240210, 20240112]
     * with window 0..2 give [20240210, 20240310], oldest on the left.
     */
    private void getDates() {
        dates.clear();
        dates.ensureCapacity(NUMBER_OF_BARS_PER_PAGE);

        for (int dateIndex = startIndex; dateIndex < endIndex && dateIndex < periods.size(); dateIndex++)
            dates.add("" + periods.get(dateIndex));

        Collections.sort(dates);
    }

    /**
     * Maps each label to its column's left x and the x where its bar ends, leaving X_AXIS_GAP
     * free. With 100 px columns and a 12 px gap, the second label gets (100, 188). Equal dates
     * share a key, so a duplicate start becomes one entry.
     */
    private Map<String, Pair<Float, Float>> getXAxisMap() {
        Map<String, Pair<Float, Float>> xAxisValues = new HashMap<>();
        int numberOfLabels = dates.size();
        int colWidth = getDimension().getxAxisColumnWidth();
        for (int i = 0; i < numberOfLabels; i++) {
            float x = (float) (i * colWidth);
            float xStr = colWidth - X_AXIS_GAP + x;
            xAxisValues.put(dates.get(i), new Pair<Float, Float>(x, xStr));
        }
        DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "getXAxisMap() xAxisValues->" + xAxisValues);
        return xAxisValues;
    }

    /**
     * Places ticks from max down to min at evenly spaced y values starting at the top margin, so
     * larger values sit higher. With max 8 and min 0 the step is 2, which gives keys 8, 6, 4, 2
     * and 0. The step is an integer divided by 4, which floats hold exactly, so the loop lands on
     * min and yields five keys.
     */
    private Map<Float, Float> getYAxisMap(int arraySize) {
        Map<Float, Float> yAxisValues = new HashMap<>();

        Pair<Integer, Integer> maxMin = getMaxMinPeriodDays();
        int max = maxMin.first;
        int min = maxMin.second;

        float vc = (float) (max - min) / 4;

        float hd = (getDimension().getChartHeight() - getDimension().getMargin() * 3) / 4;
        int mg = getDimension().getMargin();
        int index = 0;
        for (float vkey = max; vkey >= min; vkey = vkey - vc) {
            yAxisValues.put(vkey, (mg + index * hd));
            index++;
        }

        DisplayLogger.instance().debugLog(true, "CycleAndPeriodGenerator", "getYAxisMap() yAxisValues->" + yAxisValues);
        return yAxisValues;
    }

    /**
     * Scans every recorded period, not just the visible window, and returns the longest length as
     * max, with min fixed at 0.
     */
    private Pair<Integer, Integer> getMaxMinPeriodDays() {
        int max = 0;

        ArrayList<Integer> periodsCopy = new ArrayList<>(periods);
        // Ascending order lets each start's end search run up to the following start, or up to
        // today for the newest start.
        Collections.sort(periodsCopy);

        int l = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
        for (int i = 0; i < periodsCopy.size(); i++) {
            Calendar c1 = Calendar.getInstance();
            int pc = periodsCopy.get(i);
            Calendar c2 = CalendarViewUtils.getCalendarFromYyyymmdd(pc);

            boolean wasNext = false;
            if ((i + 1) < periodsCopy.size()) {
                wasNext = true;
                c1 = CalendarViewUtils.getCalendarFromYyyymmdd(periodsCopy.get(i + 1));
            }

            ArrayList<Periods> periodsList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getEndPeriodsBetween(pc, CalendarViewUtils.getYyyymmddFromCalendar(c1));

            // When no matching end is found, the default period length is used.
            int pdiff = l;
            if (periodsList != null && periodsList.size() > 0) {
                Periods np = periodsList.get(0);
                Calendar c = CalendarViewUtils.getCalendarFromYyyymmdd(np.getYyyymmdd());

                // The first end found is used unless it falls exactly on the next start date. Even
                // then it is used when that next start equals this start. For the newest period,
                // any end found is used.
                if ((CalendarViewUtils.getYyyymmddFromCalendar(c1) != np.getYyyymmdd() || !wasNext || (pc == CalendarViewUtils.getYyyymmddFromCalendar(c1))) && c != null)
                    pdiff = CalendarViewUtils.getDifferenceInDays(c, c2) + 1;
            }

            if (pdiff > max)
                max = pdiff;
        }

        // With no periods, or only lengths of zero or less, the scale falls back to 0..5, which
        // keeps the tick step above zero.
        if (max == 0)
            max += 5;

        int min = 0;
        return new Pair<>(max, min);
    }

    /**
     * Builds one length string per visible label, in the same order as dates, using PeriodUtils to
     * find each start's end. The default length is used when no end is found.
     */
    private ArrayList<String> getPeriodDaysForDates() {
        ArrayList<String> periodDays = new ArrayList<>();
        int l = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
        for (int i = 0; i < dates.size(); i++) {
            int n = Integer.parseInt(dates.get(i));
            Calendar c2 = CalendarViewUtils.getCalendarFromYyyymmdd(n);

            Periods np = PeriodUtils.getPeriodEndForPeriodStart(n);

            int pdiff = l;
            if (np != null) {
                Calendar c = CalendarViewUtils.getCalendarFromYyyymmdd(np.getYyyymmdd());
                if (c != null) {
                    pdiff = CalendarViewUtils.getDifferenceInDays(c, c2) + 1;
                    DisplayLogger.instance().debugLog(false, "ChartView", "getPeriodDaysForDates: periodLength->");
                }
            }
            periodDays.add("" + pdiff);
        }
        return periodDays;
    }
}
