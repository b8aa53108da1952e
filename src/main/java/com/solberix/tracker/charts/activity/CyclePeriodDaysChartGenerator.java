/*
 * Builds a scrollable bar chart of either cycle lengths or period lengths from the stored period
 * starts, switched by a two-segment control in the header. plotChart reloads the start list and
 * both axis maxima through getDates, then updateChart rebuilds the y-axis scale, turns each entry
 * into a ChartData bar through getCycleChartData or getPeriodChartData, and hands the list to the
 * RecyclerView adapter. Bar tops are placed by interpolating against the y-axis points, so the
 * axis must be generated before the bars. Tapping a bar tints it and shows a floating highlight
 * box with its dates and day count; tapping it again, scrolling or switching charts hides it.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalin.ChartDimension;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.ChartViewAdapter;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.ViewGenerator;
import com.solberix.tracker.widgets.ChartDrawingObject;
import com.solberix.tracker.widgets.CustomSegmentControl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Entries in the loaded list whose type is 3 get no bar of their own and are left out of both axis
 * maxima, but they still occupy list positions, so neighbouring entries can see them as their
 * newer or older neighbour.
 */
public class CyclePeriodDaysChartGenerator extends ChartGenerator {
    private final int X_AXIS_GAP = CommonUtils.convertToPixels(5);
    private final int barsCycle_COLOR = -15443092;
    private final int barsPeriod_COLOR = -52429;
    private final int barProjected_COLOR = -8355712;
    private final int barsPregnancy_COLOR = -2146149524;
    private final int barWidth = CommonUtils.convertToPixels(20);
    private final int barSpace = CommonUtils.convertToPixels(3);
    private final int CHARTHIGHLIGHT_BG = 0xFFF4F4F4;
    private int YAXIS_COLUMN_WIDTH;
    private final int HIGHLIGHT_WIDTH;
    /**
     * Filled by getDates and read by index everywhere else; index - 1 is treated as the newer
     * start and index + 1 as the older one.
     */
    private final ArrayList<Periods> allPeriodStartPregSortedDesc;
    /**
     * Rebuilt by generateYAxisData: the first entry holds the top value at the smallest y location
     * and the last holds the minimum (0) at the baseline, which generateChartData uses as the
     * bottom edge of every bar.
     */
    private final ArrayList<YCoordinateView.YData> yCoordData;
    private final TextView emptyChartTextView;
    private final CustomSegmentControl chartSegmentControl;
    /**
     * Both pairs hold (rounded maximum, 0), set only in getDates, so updateChart fails until
     * plotChart has run once.
     */
    private Pair<Integer, Integer> maxMinCycleValue;
    private Pair<Integer, Integer> maxMinPeriodValue;
    private final ChartViewAdapter adapter;
    /**
     * 0 selects the cycle chart and 1 the period chart; any other value leaves the axis data as it
     * was and shows the period legend.
     */
    private int selectedChartIndex;
    private LinearLayout chartHighlight;
    /**
     * The row view currently tinted as selected, or null when no highlight is shown; hideHighlight
     * and the click listener keep it in step with the visibility of chartHighlight.
     */
    private View selectedChartView;
    /**
     * Toggles the highlight: a second tap on the same row clears it, and a tap on another row
     * moves the tint and the box there.
     */
    private final View.OnClickListener chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            if (selectedChartView == clickedView) {
                selectedChartView.findViewById(R.id.chartview).setBackgroundColor(0);
                chartHighlight.setVisibility(View.GONE);
                selectedChartView = null;
            } else {
                if (selectedChartView != null) selectedChartView.findViewById(R.id.chartview).setBackgroundColor(0);
                // The tag, when set, pairs the adapter position used to find the view holder with
                // the ChartData whose highlight text is shown; a row without a tag only loses the
                // previous tint.
                Pair<Integer, ChartData> pair = (Pair<Integer, ChartData>) clickedView.getTag();
                if (pair != null) {
                    int index = pair.first;
                    fillInHighlight(pair.second);
                    showHighlight(index);
                    selectedChartView = clickedView;
                    selectedChartView.findViewById(R.id.chartview).setBackgroundColor(CHARTHIGHLIGHT_BG);
                }
            }
        }
    };

    public CyclePeriodDaysChartGenerator(Context context, DisplayMetrics metrics, int height) {
        super(context, metrics);

        // Field values are assigned before the first getDimension call below, because getDimension
        // caches the ChartDimension built from them and later changes would not reach it.
        YCOORD_WIDTH = metrics.widthPixels - CommonUtils.convertToPixels(50);
        MARGIN = CommonUtils.convertToPixels(15);
        CHART_HEIGHT = height;
        YAXIS_COLUMN_WIDTH = CommonUtils.convertToPixels(80);
        X_AXIS_COLUMN_WIDTH = CommonUtils.convertToPixels(63);
        // The product is truncated once, so a scaled density of 2.75 gives 33.
        Y_AXIS_FONT_SIZE = (int) (metrics.scaledDensity * 12);
        HIGHLIGHT_WIDTH = X_AXIS_COLUMN_WIDTH * 4;
        allPeriodStartPregSortedDesc = new ArrayList<>();
        yCoordData = new ArrayList<>();
        adapter = new ChartViewAdapter(getDimension(), chartClickListener);
        selectedChartIndex = 0;
        // The list takes the y-coordinate width minus the y-axis column and sits against the
        // parent's end, leaving the axis column free for coordView.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(YCOORD_WIDTH - YAXIS_COLUMN_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        recyclerView = chartLayout.findViewById(R.id.recyclerview_chart);
        // A horizontal manager with reverse layout set, so adapter position 0 is laid out from the
        // far end rather than the start.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);
        // The highlight box is placed from a row's x position at tap time, so any scroll would
        // leave it pointing at the wrong bar; it is hidden instead.
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                hideHighlight();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        emptyChartTextView = chartLayout.findViewById(R.id.textview_empty_chart);
        params = new RelativeLayout.LayoutParams(YCOORD_WIDTH / 2, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyChartTextView.setLayoutParams(params);
        coordView = chartLayout.findViewById(R.id.ycoordinateview);
        // The axis view is as tall as the chart plus a margin above and below, matching the y
        // locations generateYAxisData produces.
        coordView.setLayoutParams(new RelativeLayout.LayoutParams(getDimension().getYAxisWidth(), getDimension().getChartHeight() + (getDimension().getMargin() * 2)));
        coordView.setChartParameters(CommonUtils.getStringOfId(R.string.days), getDimension(), Y_AXIS_FONT_SIZE);
        initializeChartHighlightView();
        GradientDrawable selectedIndexDrawable = new GradientDrawable();
        selectedIndexDrawable.setCornerRadius(8 * CommonUtils.getDensity());
        selectedIndexDrawable.setColor(context.getResources().getColor(R.color.selected_state));
        ColorDrawable unselectedIndexDrawable = new ColorDrawable();
        unselectedIndexDrawable.setColor(Color.TRANSPARENT);
        // State order matters: a StateListDrawable uses the first matching entry, so pressed or
        // selected rows get the rounded colour and the empty state set, which matches anything,
        // must come last.
        StateListDrawable customDrawable = new StateListDrawable();
        customDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedIndexDrawable);
        customDrawable.addState(new int[]{android.R.attr.state_selected}, selectedIndexDrawable);
        customDrawable.addState(new int[]{}, unselectedIndexDrawable);
        Drawable unselectedSegmentDrawable = customDrawable;
        Drawable selectedSegmentDrawable = context.getResources().getDrawable(R.drawable.bg_round_social);

        chartSegmentControl = new CustomSegmentControl(context);
        chartSegmentControl.setListener(new CustomSegmentControl.CustomSegmentControlListener() {
            @Override
            public void onSegmentSelected(int index) {
                // Only one of the two segments carries the selected background at any time; the
                // other gets the state-list drawable.
                switch (index) {
                    case 0:
                        chartSegmentControl.setSegmentBackground(0, selectedSegmentDrawable);
                        chartSegmentControl.setSegmentBackground(1, unselectedSegmentDrawable);
                        break;

                    case 1:
                        chartSegmentControl.setSegmentBackground(0, unselectedSegmentDrawable);
                        chartSegmentControl.setSegmentBackground(1, selectedSegmentDrawable);
                        break;

                    default:
                        break;
                }

                // The index is stored before updateChart, which reads it to choose the axis range,
                // bar builder, empty message and legend.
                selectedChartIndex = index;
                updateChart();
                hideHighlight();
            }
        });

        chartSegmentControl.setTextLabel(0, context.getString(R.string.cycle_chart_text));
        chartSegmentControl.setTextLabel(1, context.getString(R.string.period_chart_text));
        chartSegmentControl.setSegmentBackground(0, selectedSegmentDrawable);
        chartSegmentControl.setSegmentBackground(1, customDrawable);
        chartSegmentControl.selectSegmentIndex(selectedChartIndex);
        // The control is seven x-axis columns wide and centred in the header.
        int width = X_AXIS_COLUMN_WIDTH * 7;
        int controlHeight = CommonUtils.convertToPixels(45);
        params = new RelativeLayout.LayoutParams(width, controlHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        chartSegmentControl.setLayoutParams(params);
        chartSegmentControl.setBackgroundResource(R.drawable.bg_gray_round_edge);
        headerViewsLayout.addView(chartSegmentControl);
    }

    /**
     * Entry point for a full refresh; the order matters because updateChart needs the pairs and
     * the list that getDates fills.
     */
    public void plotChart() {
        // Hide highlight view
        hideHighlight();

        // Get dates from the database
        getDates();

        // Update chart
        updateChart();
    }

    /**
     * Redraws from the already loaded data without touching the database, which is why switching
     * segments only calls this method.
     */
    private void updateChart() {
        // Generate y-axis data
        switch (selectedChartIndex) {
            case 0:
                // The pair is (max, 0), so second is passed as the minimum and first as the
                // maximum.
                generateYAxisData(maxMinCycleValue.second, maxMinCycleValue.first);
                break;

            case 1:
                generateYAxisData(maxMinPeriodValue.second, maxMinPeriodValue.first);
                break;

            default:
                break;
        }

        // Update data source of Y Coordinate View
        coordView.updateData(yCoordData);

        // Refresh Y Coordinate View contents
        coordView.invalidate();

        // generateChartData reads the last y-axis point for the bar baseline, so it has to run
        // after the axis data above is rebuilt.
        adapter.updateContents(generateChartData());
        adapter.notifyDataSetChanged();

        // The empty message depends only on the loaded list; a list holding only type 3 entries
        // still hides the message while producing no bars.
        if (allPeriodStartPregSortedDesc.size() > 0) {
            emptyChartTextView.setVisibility(View.GONE);
        } else {
            switch(selectedChartIndex) {
                case 0:
                    emptyChartTextView.setText(R.string.empty_cycle_chart);
                    break;

                case 1:
                    emptyChartTextView.setText(R.string.empty_period_chart);
                    break;

                default:
                    break;
            }

            emptyChartTextView.setVisibility(View.VISIBLE);
        }

        // Set legend views
        setLegendView();
    }

    /**
     * Built once on first use and reused; the constructor's first call fixes chart height, margin,
     * column widths, gap and the 12 dp value for the object's lifetime.
     */
    @Override
    protected ChartDimension getDimension() {
        if (dimension == null) dimension = new ChartDimension(CHART_HEIGHT, MARGIN, YAXIS_COLUMN_WIDTH, YCOORD_WIDTH, X_AXIS_COLUMN_WIDTH, X_AXIS_GAP, CommonUtils.convertToPixels(12));
        return dimension;
    }

    /**
     * Inflates a fresh legend row on every call, coloured and labelled for the chart in view, and
     * passes it to setLegendViews.
     */
    public void setLegendView() {
        if (selectedChartIndex == 0) {
            View legendView = ViewGenerator.inflateView(context, R.layout.chart_legend);
            legendView.findViewById(R.id.view_legend_view).setBackgroundColor(barsCycle_COLOR);
            TextView textview = legendView.findViewById(R.id.textview_legend_name);
            textview.setText(context.getString(R.string.activity_data_cycle));
            setLegendViews(legendView);
        } else {
            View legendView = ViewGenerator.inflateView(context, R.layout.chart_legend);
            legendView.findViewById(R.id.view_legend_view).setBackgroundColor(barsPeriod_COLOR);
            TextView textview = legendView.findViewById(R.id.textview_legend_name);
            textview.setText(context.getString(R.string.activity_period_length));
            setLegendViews(legendView);
        }
    }

    /**
     * Reloads the start list and recomputes both axis maxima from it; no chart view is touched
     * here.
     */
    private void getDates() {
        allPeriodStartPregSortedDesc.clear();
        allPeriodStartPregSortedDesc.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
        maxMinCycleValue = getMaxMinCycleDays();
        maxMinPeriodValue = getMaxMinPeriodDays();
    }

    /**
     * Produces one ChartData per entry that is not type 3, newest first, each with a date label
     * and, where needed, a year label.
     */
    private ArrayList<ChartData> generateChartData() {
        ArrayList<ChartData> result = new ArrayList<>();
        int size = allPeriodStartPregSortedDesc.size(), startX, endX;
        float startY = yCoordData.get(yCoordData.size() - 1).getyLocation();
        // Centres the bar within its x-axis column: half the column width minus half the bar width
        // gives the left edge.
        startX = (int)((getDimension().getxAxisColumnWidth() / 2) - (barWidth / 2));
        endX = startX + barWidth;

        for (int index = 0; index < size; index++) {
            Periods periods = allPeriodStartPregSortedDesc.get(index);

            // Pregnancy is ignored
            if (periods.getType() == 3) continue;

            ChartData chartData;
            Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(periods.getYyyymmdd());

            switch (selectedChartIndex) {
                case 0:
                    Periods prevPeriod;

                    // The newest entry has no newer start, so getCycleChartData treats it as the
                    // current cycle and draws a projected bar.
                    if (index > 0) {
                        prevPeriod = allPeriodStartPregSortedDesc.get(index - 1);
                    } else {
                        prevPeriod = null;
                    }

                    chartData = getCycleChartData(periods, prevPeriod, startX, endX, startY);
                    break;

                default:
                    // Only the first list position is treated as the current period, so if that
                    // entry is type 3 no bar is marked current.
                    chartData = getPeriodChartData(calendar, index == 0, startX, endX, startY);
                    break;
            }

            int year = calendar.get(Calendar.YEAR);
            int nextIndex = index + 1;
            String toAppend;

            // The year is shown only where the year changes towards the older neighbour, and
            // always on the oldest entry, so each year label marks the end of a run of same-year
            // bars; the neighbour is compared even when it is type 3.
            if (nextIndex < size) {
                Periods nextPeriod = allPeriodStartPregSortedDesc.get(nextIndex);
                int nextYear = CalendarViewUtils.getCalendarFromYyyymmdd(nextPeriod.getYyyymmdd()).get(Calendar.YEAR);

                if (year != nextYear) {
                    toAppend = String.valueOf(year);
                } else {
                    // Do not append year if its the same as the next one
                    toAppend = "";
                }
            } else {
                toAppend = String.valueOf(year);
            }

            chartData.setXAxisParameters(CalendarViewUtils.getShortMonthDayFormat(calendar), toAppend);
            result.add(chartData);
        }

        // Fill up empty spaces for the chart to be right-aligned
        if (result.size() > 0) {
            while (result.size() < 7) result.add(0, getEmptyChartData());
        }

        return result;
    }

    /**
     * Builds one period-length bar: the primary highlight text is the date range (or the start
     * date marked current) and the secondary text is the day count in the bar's colour.
     */
    private ChartData getPeriodChartData(Calendar startCalendar, boolean latest, int startX, int endX, float startY) {
        ChartData chartData;

        int dayDifference;
        String period;
        int barColor, textColor;
        ChartDrawingObject.Bar bar;
        String highlightPrimaryText, highlightSecondaryText;
        int highlightPeriodColor;
        Periods nextStartPeriod;
        Calendar endPeriodCalendar;

        // The lookup returns the matching end record, or null when the period has no recorded end.
        nextStartPeriod = PeriodUtils.getPeriodEndForPeriodStart(CalendarViewUtils.getYyyymmddFromCalendar(startCalendar));

        if (nextStartPeriod != null) {
            endPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nextStartPeriod.getYyyymmdd());

            // Increase day difference by 1 to compensate for inclusive end date
            dayDifference = CalendarViewUtils.getDifferenceInDays(endPeriodCalendar, startCalendar) + 1;
        } else {
            // No ending date, take "average period length" as days
            dayDifference = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
            // With a default length of 5 and a start on the 1st, the end date becomes the 5th,
            // since the start day itself counts as day one.
            endPeriodCalendar = (Calendar) startCalendar.clone();
            endPeriodCalendar.add(Calendar.DATE, dayDifference - 1);
        }

        // The newest period is drawn in the projected colour with the expected-length text,
        // whichever branch above set its length.
        if (latest) {
            // Latest cycle
            period = String.format(Locale.getDefault(), "%s (%s)", CalendarViewUtils.getDateString(startCalendar, true), context.getString(R.string.current_text));
            highlightPrimaryText = context.getString(R.string.expected_dayperiod_text, dayDifference);
            barColor = barProjected_COLOR;
            textColor = barProjected_COLOR;
        } else {
            // Previous cycles, with an ending date
            period = context.getString(R.string.text_to_text, CalendarViewUtils.getDateString(startCalendar, true), CalendarViewUtils.getDateString(endPeriodCalendar, true));
            highlightPrimaryText = context.getString(R.string.dayperiod_text, dayDifference);
            barColor = barsPeriod_COLOR;
            textColor = barsPeriod_COLOR;
        }

        bar = new ChartDrawingObject.Bar();
        // The bar runs from the interpolated height of the day count at its top down to the
        // baseline passed in as startY.
        float endY = getYLocOfPoint(dayDifference);
        bar.setProperties(barColor, new Rect(startX, (int) endY, endX, (int) startY));
        // The texts are swapped here so the date label becomes the main line and the day-count
        // text becomes the coloured sub line.
        highlightSecondaryText = highlightPrimaryText;
        highlightPeriodColor = textColor;
        highlightPrimaryText = period;

        final ChartDrawingObject.Bar barObject = bar;

        final int highlightTextColor = Color.BLACK;

        ChartData.HighlightData highlightData = new ChartData.HighlightData(highlightPrimaryText, highlightTextColor, highlightSecondaryText, highlightPeriodColor);
        chartData = new ChartData(ChartDrawingObject.TYPE.BAR);
        chartData.setHighlightData(highlightData);
        chartData.setDrawingObjects(new ArrayList<ChartDrawingObject>() {
            {
                add(barObject);
            }
        });

        return chartData;
    }

    /**
     * Builds one cycle-length bar for startPeriod, where previousPeriod is the next newer start in
     * the list or null for the newest entry.
     */
    private ChartData getCycleChartData(Periods startPeriod, Periods previousPeriod, int startX, int endX, float startY) {
        ChartData chartData;
        Calendar startCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod.getYyyymmdd());
        int cycleCount;
        String highlightPrimaryText, highlightSecondaryText;
        int highlightPeriodColor;
        ChartDrawingObject.Bar bar;

        if (previousPeriod != null) {
            // Only a type 0 neighbour closes the cycle normally: for a start on Mar 1 and a newer
            // start on Mar 29 the range shown is Mar 1 to Mar 28, one day before the newer start.
            if (previousPeriod.getType() == 0) {
                Calendar prevCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(previousPeriod.getYyyymmdd());
                cycleCount = CalendarViewUtils.getDifferenceInDays(startCalendar, prevCalendar);
                prevCalendar.add(Calendar.DATE, -1);
                highlightPrimaryText = context.getString(R.string.text_to_text, CalendarViewUtils.getDateString(startCalendar, true), CalendarViewUtils.getDateString(prevCalendar, true));
                highlightSecondaryText = context.getString(R.string.cycle_day_text, cycleCount);
                highlightPeriodColor = barsCycle_COLOR;
            } else {
                // Any other neighbour type, for example a skipped type 3 entry, gives the rounded
                // axis maximum, so the bar reaches the top of the axis, with the pregnancy colour
                // and no sub text.
                cycleCount = getMaxMinCycleDays().first;
                highlightPrimaryText = context.getString(R.string.to_pregnancy_text, CalendarViewUtils.getDateString(startCalendar, true));
                highlightSecondaryText = "";
                highlightPeriodColor = barsPregnancy_COLOR;
            }
        } else {
            // The current cycle has no closing start, so its height is the average cycle length,
            // drawn in the projected colour.
            cycleCount = ApplicationPeriodTrackerLite.getAverageCycleLength();
            highlightPrimaryText = String.format(Locale.getDefault(), "%s (%s)", CalendarViewUtils.getDateString(startCalendar, true), context.getString(R.string.current_text));
            highlightSecondaryText = context.getString(R.string.expected_daycycle_text, cycleCount);
            highlightPeriodColor = barProjected_COLOR;
        }

        bar = new ChartDrawingObject.Bar();
        final ChartDrawingObject.Bar barObject = bar;
        float endY = getYLocOfPoint(cycleCount);
        // The highlight colour doubles as the bar colour, so the bar and its sub text always
        // match.
        bar.setProperties(highlightPeriodColor, new Rect(startX, (int) endY, endX, (int) startY));

        final int highlightTextColor = Color.BLACK;

        ChartData.HighlightData highlightData = new ChartData.HighlightData(highlightPrimaryText, highlightTextColor, highlightSecondaryText, highlightPeriodColor);
        chartData = new ChartData(ChartDrawingObject.TYPE.BAR);
        chartData.setHighlightData(highlightData);
        chartData.setDrawingObjects(new ArrayList<ChartDrawingObject>() {
            {
                add(barObject);
            }
        });

        return chartData;
    }

    /**
     * Placeholder column with an empty drawing list and no highlight data, used only for padding.
     */
    private ChartData getEmptyChartData() {
        ChartData chartData = new ChartData(ChartDrawingObject.TYPE.BAR);
        chartData.setDrawingObjects(new ArrayList<ChartDrawingObject>());
        return chartData;
    }

    /**
     * Maps a day value to a y pixel by walking the axis points from the top and interpolating
     * linearly between the first pair that brackets the value.
     */
    protected float getYLocOfPoint(float yValue) {
        // Simple linear interpolation
        float result = -1f;

        for (int index = 0; index < yCoordData.size(); index++) {
            YCoordinateView.YData data = yCoordData.get(index);

            // Return y location if found
            if (data.getyValue() == yValue) {
                result = data.getyLocation();
                break;
            }

            YCoordinateView.YData nextData = yCoordData.get(index + 1);
            boolean stop = false;

            // Stop if the next item is the last one or the next value is less than the
            // threshold
            if (index + 1 == yCoordData.size() - 1 || nextData.getyValue() < yValue) {
                stop = true;
            }

            if (stop) {
                // Linear interpolation
                float x1 = data.getyValue();
                float x2 = nextData.getyValue();
                float y1 = data.getyLocation();
                float y2 = nextData.getyLocation();
                // In that example the slope is (21 - 121) / (28 - 21) = -14.29 and the result 21 +
                // 14.29 * 3 = 63.86, cut down to 63 by the int cast below.
                float slope = (y1 - y2) / (x1 - x2);
                result = y1 - (slope * (x1 - yValue));
                result = (int) result;
                break;
            }
        }

        DisplayLogger.instance().debugLog(false, "ChartView", "getYLocOfPoint->" + yValue);
        DisplayLogger.instance().debugLog(false, "ChartView", "getYLocOfPoint->" + result);
        return result;
    }

    /**
     * Builds the y-axis points from maxValue down to minValue in quarter steps, spreading them
     * evenly over the chart height and shifting them down by 70 percent of twice the margin.
     */
    private void generateYAxisData(int minValue, int maxValue) {
        yCoordData.clear();
        // The maximum is always rounded to a multiple of 4, so with min 0 the step is a whole
        // number: max 32 gives steps of 8 and the five points 32, 24, 16, 8, 0.
        float difference = (float) (maxValue - minValue) / 4;
        float heightDiffBetweenPoints = getDimension().getChartHeight() / 4;
        float factor = (getDimension().getMargin() * 2) * 0.7f;
        int count = 0;

        // The float counter includes minValue itself, so normally exactly five points are added
        // and count runs from 0 to 4.
        for (float index = maxValue; index >= minValue; index -= difference, count++) {
            yCoordData.add(new YCoordinateView.YData(index, (count * heightDiffBetweenPoints) + factor));
        }
    }

    /**
     * Finds the longest cycle between consecutive starts that are both not type 3, comparing each
     * entry with its newer neighbour; the newest entry has no neighbour and adds nothing.
     */
    private Pair<Integer, Integer> getMaxMinCycleDays() {
        int max = 0;

        for (int index = 0; index < allPeriodStartPregSortedDesc.size(); index++) {
            Periods currentPeriod = allPeriodStartPregSortedDesc.get(index);

            // Pregnancy is ignored
            if (currentPeriod.getType() == 3) continue;

            // Get difference
            int difference;

            if ((index - 1) >= 0) {
                Periods prevPeriod = allPeriodStartPregSortedDesc.get(index - 1);

                // Pregnancy is ignored
                if (prevPeriod.getType() == 3) continue;

                difference = PeriodUtils.getCycleLength(currentPeriod.getYyyymmdd(), prevPeriod.getYyyymmdd());

                // Set new maximum cycle count
                if (difference > max) max = difference;
            }
        }

        // Falls back to the average cycle length when no pair gave a positive length, for example
        // with fewer than two starts.
        if (max == 0) max = ApplicationPeriodTrackerLite.getAverageCycleLength();

        // Round up max if not divisible by 4
        if (max % 4 != 0) max += 4 - (max % 4);

        // Returned as (max, 0); first is the top of the axis and second the bottom.
        return new Pair<>(max, 0);
    }

    /**
     * Takes the longest stored period length of any entry that is not type 3, falling back to the
     * default period length when none is positive, then rounds it up to a multiple of 4 so that 5
     * becomes 8.
     */
    private Pair<Integer, Integer> getMaxMinPeriodDays() {
        int max = 0;

        for (int index = 0; index < allPeriodStartPregSortedDesc.size(); index++) {
            Periods currentPeriod = allPeriodStartPregSortedDesc.get(index);
            int periodLength;

            // Pregnancy is ignored
            if (currentPeriod.getType() == 3) continue;

            periodLength = currentPeriod.getPeriodLength();

            // Set new maximum period count
            if (periodLength > max) max = periodLength;
        }

        if (max == 0) max = ApplicationPeriodTrackerLite.getDefaultPeriodLength();

        // Round up max if not divisible by 4
        if (max % 4 != 0) max += 4 - (max % 4);

        return new Pair<>(max, 0);
    }

    /**
     * Creates the floating highlight box once, inside chartLayout, with rounded corners in the
     * same colour used to tint the selected row; fillInHighlight and showHighlight later only
     * change its text and position.
     */
    private void initializeChartHighlightView() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(7 * CommonUtils.getDensity());
        drawable.setColor(CHARTHIGHLIGHT_BG);
        chartHighlight = (LinearLayout) ViewGenerator.inflateView(context, R.layout.chart_highlight);
        chartHighlight.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        chartHighlight.setX(0);
        chartHighlight.setY(chartLayout.getY());
        chartHighlight.setBackground(drawable);

        chartLayout.addView(chartHighlight);

        // Set visibility to gone by default
        chartHighlight.setVisibility(View.GONE);
    }

    /**
     * Clears the tint and hides the box only when a row is selected, so calling it with nothing
     * selected does nothing.
     */
    private void hideHighlight() {
        if (selectedChartView != null) {
            selectedChartView.findViewById(R.id.chartview).setBackgroundColor(0);
            chartHighlight.setVisibility(View.GONE);
            selectedChartView = null;
        }
    }

    private void showHighlight(int elementIndex) {
        // Measured with unspecified bounds so its natural width is known before placing it; the
        // measure runs before setX, so the width reflects the text just filled in.
        chartHighlight.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = chartHighlight.getMeasuredWidth();
        // A holder is found only for a position that is currently laid out; otherwise the box
        // stays hidden.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(elementIndex);

        if (holder == null) return;

        View view = holder.itemView;
        float viewX = view.getX();
        float endX = recyclerView.getX() + recyclerView.getWidth();
        // The centre of the tapped column, in the recycler's coordinates, before shifting by the
        // recycler's own x into the parent's coordinates.
        float newX = viewX + (X_AXIS_COLUMN_WIDTH / 2f);

        // Center the highlight to the chart view
        newX = newX - (width / 2f) + recyclerView.getX();

        // Re-adjust the X-position if out of bounds
        if (newX < 0) {
            newX = 0;
        } else if (newX + width > endX) {
            newX = endX - width;
        }

        chartHighlight.setX(newX);
        // Vertically the box takes the segment control's y, placing it over the header instead of
        // over the bars.
        chartHighlight.setY(chartSegmentControl.getY());
        chartHighlight.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the main and sub text and colours from the row's highlight data into the box, and
     * returns without changes for padding rows that carry none.
     */
    private void fillInHighlight(ChartData chartData) {
        if (chartData == null) return;

        ChartData.HighlightData highlightData = chartData.getHighlightData();

        if (highlightData == null) return;

        ((TextView)chartHighlight.findViewById(R.id.textview_information)).setText(highlightData.getMainData());
        ((TextView)chartHighlight.findViewById(R.id.textview_information)).setTextColor(highlightData.getMainColor());
        ((TextView)chartHighlight.findViewById(R.id.textview_subinfo1)).setText(highlightData.getSubData());
        ((TextView)chartHighlight.findViewById(R.id.textview_subinfo1)).setTextColor(highlightData.getSubColor());
    }
}
