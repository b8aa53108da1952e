package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.Pair;

import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Map;

/**
 * The chart view for the periods data
 * Draws the bars for the period data - projected/estimated period data, menstrual days, cycle days
 * and pregnancy days
 */
public class ChartViewPeriodAndCycle extends ChartView {
	
	//The colors values for the different days
	private final int barsCycle_COLOR = 0xff145b6c;
	private final int barsPeriod_COLOR = 0xffff3333;
	private final int barProjected_COLOR = 0xff808080;
	private final int barsPregnancy_COLOR = 0x80145b6c;
	
	//Widths of the different bars
	private final int barWidth = CommonUtils.convertToPixels(8);
	private final int barSpace = CommonUtils.convertToPixels(2);
	
	//Days string identifiers
	//the chart data list holds each bar drawn, so if it has period
	//enetered for the day, and pregnent days, it will have two
	//entries - period bar and pregnency bar
	public static final String CYCLE_DATA = "Cycle";
	public static final String MENSTRUAL_DATA = "Menstrual";
	public static final String PROJECTED_CYCLE_DATA = "Projected Cycle";
	public static final String PROJECTED_MENSTRUAL_DATA = "Projected Menstrual";
	public static final String PREGNANCY_DATA = "Pregnancy";
	
	//The paint object for drawing the bars
	private Paint paint = new Paint();
	
	//The paths along the top of each bar
	private ArrayList<Path> periodPath = new ArrayList<>();
	
	//The data for the period, cycle and pregnency bars, each Map in the
	//list represents data for one date, and has entries:
	//PROJECTED_CYCLE_DATA->cycle projected FLAG(bar height)
	//PROJECTED_MENSTRUAL_DATA->period projected FLAG(bar height)
	//CYCLE_DATA->cycle FLAG(bar height),
	//MENSTRUAL_DATA->menstrual FLAG(bar height)
	//PREGNANCY_DATA->pregnent FLAG(always drawn at full height)
	private ArrayList<Map<String, Float>> barsPeriodCycleData = new ArrayList<>();
	
	//This the list for the actual bars, for each bar, it has the Rect
	//to draw for it, and the color for it
	//similar to list barsPeriodCycleData, this contains an entry for each
	//bar that has to be drawn, including the pregnency bars of each day
	private ArrayList<Pair<Integer,Rect>> chartData = new ArrayList<>();

	public ChartViewPeriodAndCycle(Context context) {
		super(context);
	}
	
	
	/**
	 * Sets up the paths and the bars that will be drawn onto the chart,
	 * The bars drawn have a width of 8, height according to the value
	 */
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
		chartData.clear();
		periodPath.clear();
		
		// This is the highest axis value, not a pixel position. It goes through getYLocOfPoint so
		// that pregnancy bars reach the top of the chart.
		float maxBarHeightYLocation = yLocValues.get(yLocValues.size()-1);
		float minBarHeightYLocation = yLocValues.get(0);
		// The pixel row of the lowest axis value is the bottom edge of every bar.
		float lineFY = yCoordData.get(minBarHeightYLocation);
		
		// For example, with barWidth 16 and barSpace 4, the pair of bars is 36 px wide.
		int barsTotalWidth = 2 * barWidth + barSpace;
		
		DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "bottomKey->"+minBarHeightYLocation);
		DisplayLogger.instance().debugLog(true, "ChartViewPeriodAndCycle", "setupdrawingobjects:bottomLineY->"+lineFY);
		DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: xAxisLabels->"+xAxisLabels);
		// Index i ties each day's map to xAxisLabels, which must hold at least as many labels as
		// there are days.
		for (int i=0; i< barsPeriodCycleData.size(); i++) {
			//get the x1 and x2 value for current days bars
			String currentXLabel = xAxisLabels.get(i);
			float x1 = xCoordData.get(currentXLabel).first;
			float x2 = xCoordData.get(currentXLabel).second;
			float barsCenter = (x1+x2)/2;
			
			//get the data for the current days needed
			Map<String, Float> daysData = barsPeriodCycleData.get(i);
			float barLeftX = 0;
			int dataColor = barsCycle_COLOR;
			
			//Iterate on all drawable data for the current days
			for (String dataName : daysData.keySet()) {
				float barYLoc = 0;
				barLeftX = 0;
				//Get the value for the drawable data
				float yValue = daysData.get(dataName);
				// Pregnancy is matched ignoring case. The other keys must equal the constants
				// exactly to reach their cases.
				if (dataName.equalsIgnoreCase(PREGNANCY_DATA)) {
					//Drawable data is pregnancy, its bar spans the full
					//chart height behind both day bars
					barYLoc = getYLocOfPoint(maxBarHeightYLocation);
					barLeftX = barsCenter - (barsTotalWidth / 2.0f);
					dataColor = barsPregnancy_COLOR;
				} else {
					//set up the bar according to the value
					barYLoc = getYLocOfPoint(yValue);
					//other period and cycle data, set up the bars accordingly
					switch (dataName) {
					case MENSTRUAL_DATA:
						// Menstrual bars take the right slot. For example, center 100, barWidth 16
						// and barSpace 4 give a left slot of 82–98 and a right slot of 102–118.
						barLeftX = barsCenter + barSpace / 2.0f;
						dataColor = barsPeriod_COLOR;
						break;
					case CYCLE_DATA:
						barLeftX = barsCenter - (barsTotalWidth / 2.0f);
						dataColor = barsCycle_COLOR;
						break;
					case PROJECTED_CYCLE_DATA:
						barLeftX = barsCenter - (barsTotalWidth / 2.0f);
						dataColor = barProjected_COLOR;
						break;
					case PROJECTED_MENSTRUAL_DATA:
						barLeftX = barsCenter + barSpace / 2.0f;
						dataColor = barProjected_COLOR;
						break;
					}
				}
				// Every bar, pregnancy included, is one barWidth wide.
				float barRightX = barLeftX + barWidth;
				DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: x1->"+x1);
				DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: x2->"+x2);
				DisplayLogger.instance().debugLog(false, "ChartViewPeriodAndCycle", "setupdrawingobjects: yLoc->"+barYLoc);
				
				Rect r = new Rect((int)barLeftX, (int)barYLoc, (int)barRightX, (int)lineFY);
				chartData.add(new Pair<Integer,Rect>(dataColor, r));
				
				Path p = new Path();
				p.moveTo(x1, barYLoc + dimension.getMargin());
				p.lineTo(x2, barYLoc + dimension.getMargin());
				periodPath.add(p);
				
				
			}
			
			
			
			
		}
		
	}
	
	//methods overridden to return the required format of string
	@Override
	protected String getStringFormatForDate(int position, boolean withDayName) {
		String dateStr;
		if (withDayName) {
			dateStr = CalendarViewUtils.getDateString(position, true);
		} else {
			dateStr = CalendarViewUtils.getDateString(position, false);
		}
		return dateStr;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: periodRects->"+chartData.size());
		// Paint's default fill style makes drawRect fill each bar. The list order decides which
		// bar ends up on top.
		for (int i=0; i< chartData.size(); i++) {
			
			Pair<Integer,Rect> pairData = chartData.get(i);
			paint.setColor(pairData.first);
			paint.setStrokeWidth(1);
			//Draw the bar for the current data
			canvas.drawRect(pairData.second, paint);
		}
	}
	
	
	/**
	 * Add the required period and cycle data to the chart
	 * @param periodCycleData list of Map items, each item for entered date, each item
	 * consists of map items for the different types of days' data - projected/estimated
	 * Period data days,
	 * Projected/estimated Cycle days,
	 * Period days
	 * Cycle days
	 * Pregnancy days
	 * each item has a String identifier for the different types of days
	 */
	public void addPeriodCycleData(ArrayList<Map<String, Float>> periodCycleData) {
		// Only the list is copied; the day maps stay shared with the caller. setupDrawingObjects
		// must run again to rebuild the bars.
		barsPeriodCycleData.clear();
		barsPeriodCycleData.addAll(periodCycleData);
		DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addBarsPeriod->"+periodCycleData);
	}
	

}
