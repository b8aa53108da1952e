/*
 * Draws a horizontally scrolling bar chart of cycle lengths, one bar per recorded period start.
 * ChartViewPeriodAndCycle renders the chart into a bitmap, which is shown in an ImageView inside a
 * ChartScrollView. Two descending lists come from the database: period start dates as yyyymmdd
 * ints, and the full entries including pregnancy ones. getIndex maps each date in the first list
 * to its position in the second. Only a window of NUMBER_OF_BARS_PER_PAGE dates starting at
 * startIndex is drawn. Scrolling to either edge shifts that window by half a page and redraws. The
 * first draw is requested by posting a "draw" message 250 ms after construction.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CycleDaysChartGenerator extends LegacyChartGenerator {

	private ArrayList<Integer> periods;
	private ArrayList<Periods> periodStartWithPreg;
	private TextView cycleTitleTextView;
	private ImageView cycleChartImageView;
	private ArrayList<Pair<String, Integer>> dates;
	private ChartViewPeriodAndCycle cycleChartView;
	private final int CYCLE_CHART = 0;
	private float X_AXIS_GAP;
	/**
	 * This label replaces the day count for bars whose following entry is not a plain period.
	 */
	private final String PREG = CommonUtils.getCommonContext().getString(R.string.cycle_chart_preg_text);

	/**
	 * startIndex and endIndex bound the half-open range of periods drawn on the current page;
	 * endIndex may run past the list, and getDates stops at its size.
	 */
	private int startIndex;
	private int endIndex;

	public CycleDaysChartGenerator(Context context, DisplayMetrics dm) {
		super(context, dm);
		YCOORD_WIDTH = 50;
		MARGIN = 20;
		CHART_HEIGHT = 210;
		X_AXIS_LABEL_WIDTH = 55;
		Y_AXIS_FONT_SIZE = 12;
		X_AXIS_FONT_SIZE = 12;
		// Scaled by screen density, so a density of 2.0 leaves a 12 px gap at the right of each
		// bar.
		X_AXIS_GAP = 6 * dm.density;

		// Evaluated left to right: a width of 1080 and a label width of 55 give 1080/55 = 19,
		// times 3 = 57 bars, about three screens' worth.
		NUMBER_OF_BARS_PER_PAGE = dm.widthPixels / getDimension().getXAxisLabelWidth() * 3; 

		periods = new ArrayList<Integer>();
		periodStartWithPreg = new ArrayList<Periods>();
		dates = new ArrayList<Pair<String, Integer>>();

		// Cycle Chart
		cycleChartImageView = new ImageView(context);
		cycleTitleTextView = new TextView(context);
		cycleTitleTextView.setTextColor(Color.BLACK);
		cycleTitleTextView.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));

		LinearLayout linMain = new LinearLayout(context);
		LinearLayout linScroll = new LinearLayout(context);
		linMain.setOrientation(LinearLayout.HORIZONTAL);
		chartLayout.setOrientation(LinearLayout.HORIZONTAL);
		linScroll.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
		LinearLayout.LayoutParams paramsLinScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		linMain.setLayoutParams(paramsMain);
		linScroll.setLayoutParams(paramsLinScroll);
		
		// Horizontal Scroll
		scroll = new ChartScrollView(context);
		
		scroll.setHorizontalScrollBarEnabled(false);
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			
        	@Override
			public void onScrollChanged() {
				
				int x = scroll.getScrollX();

				// Scroll position 0 is the left edge, where the oldest bars sit, so the window
				// moves deeper into the descending list; endIndex < size stops this once the
				// oldest period is on the page.
				if(x == 0 && endIndex < periods.size()) {
					// With 57 bars per page the step is 28, so startIndex goes from 0 to 28 and
					// endIndex from 57 to 85.
					startIndex = startIndex + NUMBER_OF_BARS_PER_PAGE/2;
					endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							drawChart();
							int numberOfBarsLeftAfterScroll = dates.size() - NUMBER_OF_BARS_PER_PAGE/2;
							// Moves the view away from the left edge, to (bars drawn minus half a
							// page) label widths; with 57 bars drawn and a half page of 28, that
							// is 29 label widths.
							scroll.scrollTo(getDimension().getXAxisLabelWidth()*numberOfBarsLeftAfterScroll, scroll.getScrollY());
						}
					}, 50);


				}else if(x == cycleChartView.chartWidth - getDisplayMetrics().widthPixels && startIndex > 0) {

					// startIndex starts at 0 and only moves in steps of half a page, so it cannot
					// drop below 0 here.
					startIndex = startIndex - NUMBER_OF_BARS_PER_PAGE/2;
					endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							drawChart();
							// With a half page of 28, a label width of 55 and a screen width of
							// 1080, this scrolls to 1540 − 1080 = 460.
							scroll.scrollTo(NUMBER_OF_BARS_PER_PAGE/2 * getDimension().getXAxisLabelWidth() - getDisplayMetrics().widthPixels, scroll.getScrollY());
						}
					}, 50);

				}
			}

		});
		
		chartLayout.addView(linMain);
		linMain.addView(scroll);
		scroll.addView(linScroll);
		linScroll.addView(cycleChartImageView);
		
		cycleChartImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		// Initialization
		initializeChartProperties();
		
		// Draw Chart
		new Thread(){
			public void run() {
				// The thread only posts a delayed "draw" message; the drawing itself runs wherever
				// the inherited handler processes that message.
				Message msg = new Message();
				msg.obj = "draw";
				handler.sendMessageDelayed(msg, 250);
			}
		}.start();
		
	}


	public void initializeChartProperties() {
		periods.clear();
		// Both lists are read in descending date order; getIndex needs every date here to also
		// appear in periodStartWithPreg at the same position or a later one.
		periods.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsYyyymmddDesc());
		
		periodStartWithPreg.clear();
		periodStartWithPreg.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());

		startIndex = 0;
		endIndex = NUMBER_OF_BARS_PER_PAGE;

		// The chart view is created only once; later calls reuse it, and addYear(true) is applied
		// only at creation.
		if(cycleChartView == null) {
			cycleChartView = new ChartViewPeriodAndCycle(context);
			cycleChartView.addYear(true);
		}
	}

	@Override
	public void drawChart() {

		// Dates
		getDates();

		// Chart - Cycle
		cycleChartView.setChartParameters(getXAxisMap(), true, getYAxisMap(CYCLE_CHART), getDimension(), getDisplayMetrics());
		// The cycle values are built in the same reversed order as the x-axis map, so value k
		// belongs to bar k.
		cycleChartView.addPeriodCycleData(getCycleDays());
		
		// Draw Cycle Chart
		Bitmap cycleBitmap = cycleChartView.getBitmap("" + CYCLE_CHART);
		// The bitmap is put into the ImageView before it is drawn on, so the view shows whatever
		// drawChart paints into that same bitmap.
		cycleChartImageView.setImageBitmap(cycleBitmap);
		cycleChartView.setupDrawingObjects();
		cycleChartView.drawChart(cycleBitmap);

	}

	public void redrawChart() {
		cycleChartView.redrawChart();
		scroll.invalidate();
	}

	// Cleanup
	public void cleanup() {
		if(cycleChartImageView.getDrawable() != null) {
			// The cast relies on the image having been set with setImageBitmap, which produces a
			// BitmapDrawable.
			Bitmap b = ((BitmapDrawable)cycleChartImageView.getDrawable()).getBitmap();
			if(b!=null) {
				DisplayLogger.instance().debugLog(true, "CycleGenerator", "cleanup bitmap");
				b.recycle();
			}
		}
	}

	// Get Dates
	private void getDates() {
		dates.clear();
		// The below loop loads one page of bars, starting from the latest period
		for(int i=startIndex; i<endIndex && i<periods.size(); i++) {
			Pair<String,Integer> p = new Pair<String,Integer>(
					"" + String.valueOf(periods.get(i)), 
					getIndex(i, periods.get(i)));
			dates.add(p);
		}
	}


	// Get index for Pregnancy included
	private int getIndex(int periodIndex, int periodData) {
		int index = -1;
		// The scan starts at periodIndex and moves forward with no upper bound of its own, so the
		// date must exist at that position or later.
		while(index == -1) {
			Periods p = periodStartWithPreg.get(periodIndex);
			if(p.getYyyymmdd() == periodData) {
				index = periodIndex;
				break;
			}else {
				periodIndex++;
			}
		}
		
		return index;
	}
	
	// Get X Axis Map
	private Map<String,Pair<Float,Float>> getXAxisMap() {
		Map<String,Pair<Float,Float>> xAxisValues = null;
		// CYCLE_CHART is fixed at 0, so this branch always runs.
		if(CYCLE_CHART == 0) { // Date Values

			xAxisValues = new HashMap<String,Pair<Float,Float>>();

			int numberOfBars = dates.size();
			int barWidth = getDimension().getXAxisLabelWidth();
			// i runs left to right while datesIndex starts at the oldest date, so the oldest bar
			// is at x = 0; with a width of 55 and a gap of 12, bar 0 spans 0–43 and bar 1 spans
			// 55–98.
			for(int i=0, datesIndex= numberOfBars-1; i<numberOfBars; i++, datesIndex--) {
				float xLoc1 = i*barWidth;
				float xLoc2 = i*barWidth + (barWidth - X_AXIS_GAP);
				xAxisValues.put(
						dates.get(datesIndex).first, 
						new Pair<Float,Float>(xLoc1, xLoc2));
			}
		} 
		return xAxisValues;
	}

	// Get Y Axis Map
	private Map<Float,Float> getYAxisMap(int chartType) {
		Map<Float,Float> yAxisValues = null;		
			

		if(chartType == CYCLE_CHART) { // Cycle Chart
			if(yAxisValues == null) {
				yAxisValues = new HashMap<Float,Float>();

				Pair<Integer,Integer> maxMinValueForY = getMaxMinCycleDays();
				int maxYValue = maxMinValueForY.first; 
				int minYValue = maxMinValueForY.second;

				int range = 4;
				// Four steps give five labels: with a max of 35 and a min of 0, the labels are 35,
				// 26.25, 17.5, 8.75 and 0, each placed one dataHeight lower.
				float addend = (float)(maxYValue - minYValue)/range;

				float dataHeight = (getDimension().getChartHeight() - getDimension().getMargin()*3)/range;
				int top = getDimension().getMargin();

				float yValue = maxYValue;
				// getMaxMinCycleDays always returns max > min, so addend is positive and the loop
				// ends.
				for(int i=0;  yValue >= minYValue; i++) { 
					float yLoc = top + i*dataHeight;
					yAxisValues.put(yValue, yLoc);
					yValue = yValue - addend;
				}
			}
		} 

		return yAxisValues;

	}

	// Get Max and Min
	private Pair<Integer,Integer> getMaxMinCycleDays() {

		int max = 0; // Upper Range for Y Axis
		int min = 0; // Lower Range for Y Axis

		// Compares each entry with the next older one, newest pair first.
		for(int i=0; i<periodStartWithPreg.size()-1; i++) {

			int index1 = i;
			int index2 = i+1;

			int startPeriodType1 = periodStartWithPreg.get(index1).getType();
			int startPeriodType2 = periodStartWithPreg.get(index2).getType();

			// If either one is Pregnancy data, ignore them
			if(startPeriodType1 == 3 || startPeriodType2 == 3) {
				continue;
			}


			Calendar cal = Calendar.getInstance();
			int startPeriod1 = periodStartWithPreg.get(index1).getYyyymmdd();

			Calendar startPerCal = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod1);
			
			int startPeriod2 = periodStartWithPreg.get(index2).getYyyymmdd();
			Calendar startPerCal2 = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod2);

			
			int cycleDays = CalendarViewUtils.getDifferenceInDays(startPerCal, startPerCal2); // Periods are in descending order

			if(cycleDays > max) {
				max = cycleDays;
			}

		}

		// max starts at 0, so with fewer than two entries or only pregnancy pairs it stays 0 and
		// is raised to 5 to give the axis a nonzero range.
		if(max == min) {
			max = max + 5;
		}

		return new Pair<Integer,Integer>(max, min);
	}

	// Cycle Days
	private ArrayList<String> getCycleDays() {
		ArrayList<String> values = new ArrayList<String>();
		for(int i=dates.size()-1; i>=0; i--) {
			
			String cycleDays = "0";
			
			int dateIndex = dates.get(i).second;
			int startPeriod1 = Integer.valueOf(dates.get(i).first);
			
			// In the descending list, dateIndex − 1 is the next newer start; the newest entry has
			// no successor and keeps "0".
			if(dateIndex-1 >= 0) {
				Periods periodItem = periodStartWithPreg.get(dateIndex-1);
				
				// Only type 0 entries give a day count; any other type shows the pregnancy label
				// instead.
				if(periodItem.getType() == 0) {
					
					Calendar startPerCal = CalendarViewUtils.getCalendarFromYyyymmdd(startPeriod1);
					Calendar startPerCal2 = CalendarViewUtils.getCalendarFromYyyymmdd(periodItem.getYyyymmdd());
					
					cycleDays = "" + CalendarViewUtils.getDifferenceInDays(startPerCal, startPerCal2);
				} else {
					// Following entry is not a period
					cycleDays = PREG;
				}
			}
			
			values.add(cycleDays);
		}

		return values;
	}
}
