/*
 * Builds a scrollable 35-day chart of daily temperature or weight readings, with a fixed y-axis
 * image beside a horizontally scrolling chart image. Each drawChart call rebuilds index-aligned
 * per-day lists (readings, period days, fertile days, intimate days, cycle labels) in getDates. It
 * then fills missing edge readings by linear interpolation with the nearest readings outside the
 * window, and hands the lists and axis maps to a ChartViewTemperature or ChartViewWeight, which
 * draw into bitmaps. The window start date is shared state that the scroll listener moves by 17
 * days when either scroll edge is reached. drawChart must run before redrawChart or getChartWidth,
 * since both use the views it creates.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalvalin.ChartViewTemperature;
import com.zalvalin.ChartViewWeight;
import com.zalvalin.DataUtil;
import com.zalvalin.YCoordinateViewLegacy;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DataCycleUtil;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemperatureAndWeightChartGenerator extends LegacyChartGenerator {
	/**
	 * Plotted days as yyyymmdd strings in order, rebuilt by getDates with exactly DATES_ITEMS
	 * entries; the per-day lists below each get one entry per plotted day at the same index.
	 */
	private ArrayList<String> dates;
	/**
	 * Temperatures multiplied by 10, weights as returned by TemperatureWeightUtils.getWeight, and
	 * -1 for a day without a reading.
	 */
	private ArrayList<Float> temperatureOrWeightArray;
	private ArrayList<String> daysInPeriod;
	private ArrayList<String> fertileDays;
	private ArrayList<String> intimatePoints;	
	private ArrayList<String> dataCycleArray;
	private ArrayList<DataUtil.Days> daysWithPeriod;	
	/**
	 * Notes keyed by yyyymmdd string, loaded in the constructor with the "temperature" or "weight"
	 * selector; every reading lookup in this class reads this map.
	 */
	private Map<String, Ptnotes2> temperatureWeightNotesMap;
	private ImageView imageChart, imageCoord;
	/**
	 * Keys "prev" and "next" map to a two-item list: the nearest positive reading outside the
	 * window on that side, and its distance in days from the window's edge day. Cleared at the
	 * start of every getDates.
	 */
	private Map<String, ArrayList<Float>> prevNextTempWeightValues;
	
	private ChartViewTemperature chartView;
	private ChartViewWeight weightChartView;
	
	/**
	 * Temperature axis bounds in degrees; the weight axis computes its own range.
	 */
	private int minYValue, maxYValue;	
	/**
	 * Cached axis map from value to y pixel; see getYAxisMapForTemperature and
	 * getYAxisMapForWeight for when it is rebuilt.
	 */
	Map<Float, Float> yAxisValues;
	
	private final int DATES_ITEMS = 35;
	
	/**
	 * hasPrevTemp and hasNextTemp are true exactly when the matching entry exists in
	 * prevNextTempWeightValues; both are reset in getDates.
	 */
	private boolean isTemperatureChart, hasPrevTemp, hasNextTemp;
	/**
	 * Set by scroll paging so that the next getYAxisMapForWeight call returns the cached weight
	 * axis instead of rescaling; that method clears it.
	 */
	private boolean useComputedYWeightValues;
	/**
	 * Number of 17-day steps the window has moved back from its initial position; right-edge
	 * paging stops at 0.
	 */
	private int pageNumber;
	/**
	 * The day before the first plotted day: getDates plots the DATES_ITEMS days that follow it.
	 * Initially today minus 35, so the last plotted day is today.
	 */
	private Calendar startDateForPlotting;
	
	private float previousValueComputed;
	private float nextValueComputed;
	
	public TemperatureAndWeightChartGenerator(Context context, DisplayMetrics metrics, boolean isTemp) {
		super(context, metrics);		
		DisplayLogger.instance().debugLog(false, "TemperatureAndWeightChartGenerator", "constructor");

		YCOORD_WIDTH  = 50;
		MARGIN = 20;
		CHART_HEIGHT = 450;
		Y_AXIS_FONT_SIZE = 12;
		X_AXIS_FONT_SIZE = 12;


		this.isTemperatureChart = isTemp;
		
		startDateForPlotting = Calendar.getInstance(); 		
		startDateForPlotting.add(Calendar.DATE, -DATES_ITEMS);  // set 35 days ago from current date, as starting date for graph.
		
		pageNumber = 0;
		prevNextTempWeightValues = new HashMap<>();
		
		// The coordinate image sits to the left of the scroll view, so the y-axis stays put while
		// only the chart image scrolls.
		LinearLayout allViews = new LinearLayout(context);
		LinearLayout chartViews = new LinearLayout(context);
		imageChart = new ImageView(context);
		imageCoord = new ImageView(context);
		
		allViews.setOrientation(LinearLayout.HORIZONTAL);
		chartViews.setOrientation(LinearLayout.HORIZONTAL);
		
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3);
		LinearLayout.LayoutParams lldParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		allViews.setLayoutParams(llParams);
		chartViews.setLayoutParams(lldParams);       
		
		scroll = new ChartScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);
		chartLayout.addView(allViews);
		allViews.addView(imageCoord);
		allViews.addView(scroll);
		scroll.addView(chartViews);
		chartViews.addView(imageChart);

		
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {           

	        public void onScrollChanged() {
	            int xPos = scroll.getScrollX();	
	            	
	            // At the left edge the window moves 17 days earlier, and the view scrolls to half
	            // the chart width, away from offset 0.
	            if( xPos == 0)
	            {	 
	            	DisplayLogger.instance().debugLog(true, "scrolllistener", "first left");				 
				 
						 pageNumber++;
						 
							// The redraw is posted 50 ms later on a Handler created on the thread
							// running the listener, so it runs after this scroll callback has
							// returned.
							final Handler h = new Handler();
			        		h.postDelayed(new Runnable(){ public void run(){				        		

			        			// Moving the start date shifts every plotted day; getDates reads
			        			// it during the drawChart that follows.
			        			startDateForPlotting.add(Calendar.DATE, -17);
			        			useComputedYWeightValues = true;
			        			drawChart();
			    				scroll.scrollTo((getChartWidth())/2, scroll.getScrollY());
			        		}},50);	

	            }
	            else if (xPos == getChartWidth() -(getDisplayMetrics().widthPixels-coordView.dimension.getYAxisWidth()))
	            {
					 // This branch fires when xPos equals the largest scroll offset: the chart
					 // width minus the visible width, which is the screen width less the y-axis
					 // image. The pageNumber > 0 check keeps the window from moving past its
					 // initial end at today.
					 if(pageNumber >  0)
					 {
						 DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");
						 
						 pageNumber--;
						 
						 final Handler h = new Handler();
			        		h.postDelayed(new Runnable(){ public void run(){			        			
			        			
			        			startDateForPlotting.add(Calendar.DATE, +17);
			        			useComputedYWeightValues = true;
			        			drawChart();
		        				  scroll.scrollTo((getChartWidth()/3) - coordView.dimension.getYAxisWidth(), scroll.getScrollY());
			        		}},50);	
					 }
	                
	                }
	           
	        }
	    });
		
	
		temperatureOrWeightArray = new ArrayList<>();
		daysInPeriod = new ArrayList<>();
		fertileDays = new ArrayList<>();
		intimatePoints = new ArrayList<>();	
		dataCycleArray = new ArrayList<>();
		dates = new ArrayList<>();
		daysWithPeriod  = DataUtil.getDaysInPeriod();
		String dataToSave = "temperature";
		if(!isTemp)
		{
			dataToSave = "weight";
		}
		temperatureWeightNotesMap = DataUtil.saveAllNotesInMap(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2(), dataToSave);
		
		
		// The temperature axis spans three degrees: 35 to 38 for Celsius, 96 to 99 otherwise. The
		// unit is read once, here.
		if(TemperatureWeightUtils.isCelsius())
		{
			minYValue = 35;
			maxYValue = 38;
		}
		else
		{
			minYValue = 96;
			maxYValue = 99;
		}

		// The first draw is requested by posting a message whose obj is "draw" to the inherited
		// handler after 250 ms; the worker thread does nothing but post it.
		Thread launchPeriodTask = new Thread(){
            public void run() {            	
            	
            	Message msg = new Message();
            	msg.obj = "draw";
            	handler.sendMessageDelayed(msg, 250);
            	
            }
        };
        launchPeriodTask.start();
		
	}
	
	
	/**
	 * Rebuilds everything for the current window. getDates must fill the per-day lists before
	 * getTempOrWeightPoints reads their first and last index, and the axis map must exist before
	 * the coordinate view and the chart view are configured. dates is cleared inside getDates; the
	 * other lists are cleared here.
	 */
	public void drawChart()
	{
		DisplayLogger.instance().debugLog(false, "TemperatureAndWeight", "drawChart");	

		
		temperatureOrWeightArray.clear();
		daysInPeriod.clear();
		fertileDays.clear();
		intimatePoints.clear();
		dataCycleArray.clear();


		getDates();
		getTempOrWeightPoints();
		

		if(coordView == null)
			coordView = new YCoordinateViewLegacy(context);
		
		Map<Float, Float> yAxisValuesMap = null;

		if(isTemperatureChart)
			yAxisValuesMap = getYAxisMapForTemperature();
		else
			yAxisValuesMap = getYAxisMapForWeight();		
		
		
		coordView.setChartParameters(getDimension());
		coordView.updateData(yAxisValuesMap);

		Bitmap coordBitmap = getCoordBitmap("TempWeight");
		imageCoord.setImageBitmap(coordBitmap);			
		drawCoordView(coordBitmap);

		
		if(isTemperatureChart)
		{
			if(chartView == null)
				chartView = new ChartViewTemperature(context);

			// getXAxisMap is built from the dates just filled, and the prev/next flags tell the
			// view whether readings exist beyond either edge.
			chartView.setChartParameters(getXAxisMap(), true, yAxisValuesMap, getDimension());
			chartView.setPrevNextTempStatus(hasPrevTemp, hasNextTemp);
			chartView.addPoints(temperatureOrWeightArray, -16737315);
			chartView.addBarsPeriod(daysInPeriod);
			chartView.addBarsFertile(fertileDays);
			chartView.addIntimatePoint(intimatePoints);
			chartView.addCycleDataArray(dataCycleArray);
			// The bitmap is set into the ImageView first and drawn into afterwards by drawChart;
			// FIT_XY stretches it to the view bounds.
			Bitmap tempBitmap = chartView.getBitmap();
			imageChart.setImageBitmap(tempBitmap);
			
			imageChart.setScaleType(ImageView.ScaleType.FIT_XY);
			chartView.setupDrawingObjects();
			chartView.drawChart(tempBitmap);
		}
		else
		{
			if(weightChartView == null)
				weightChartView = new ChartViewWeight(context);

			weightChartView.setChartParameters(getXAxisMap(), true, yAxisValuesMap, getDimension());
			weightChartView.setPrevNextTempStatus(hasPrevTemp, hasNextTemp);
			weightChartView.addPoints(temperatureOrWeightArray, -16737315);
			weightChartView.addBarsPeriod(daysInPeriod);
			weightChartView.addBarsFertile(fertileDays);
			weightChartView.addIntimatePoint(intimatePoints);
			weightChartView.addCycleDataArray(dataCycleArray);
			Bitmap weightBitmap = weightChartView.getBitmap();
			imageChart.setImageBitmap(weightBitmap);
			imageChart.setScaleType(ImageView.ScaleType.FIT_XY);
			weightChartView.setupDrawingObjects();
			weightChartView.drawChart(weightBitmap);
		}
	}	
	

	
	/**
	 * Recomputes the axis and redraws the views with the data they already hold, without calling
	 * getDates; coordView and the chart view must already exist from a drawChart call. For weight,
	 * the axis is rescaled from all notes unless useComputedYWeightValues is set.
	 */
	public void redrawChart()
	{
		Map<Float, Float> yAxisValuesMap = null;
		
		if(isTemperatureChart)
			yAxisValuesMap = getYAxisMapForTemperature();
		else
			yAxisValuesMap = getYAxisMapForWeight();		

		
		coordView.setChartParameters(getDimension());
		coordView.updateData(yAxisValuesMap);

		Bitmap coordBitmap = getCoordBitmap("TempWeight");
		imageCoord.setImageBitmap(coordBitmap);			
		drawCoordView(coordBitmap);

		if(isTemperatureChart)
			chartView.redrawChart();
		else
			weightChartView.redrawChart();		
		        
		scroll.invalidate();
	}
	
	
	/**
	 * Finds the nearest positive reading strictly before fromDate (forDirection "prev") or
	 * strictly after it (any other direction), where fromDate is a yyyymmdd int. A value of "temp"
	 * reads temperatures times 10; anything else reads weights. On success it stores [reading,
	 * days between fromDate and the reading's date] under forDirection and sets the matching flag;
	 * otherwise nothing changes. Example: a reading 3 days before fromDate stores [reading, 3].
	 */
	public void getTempOrWeightValuesBetween(String value, String forDirection, int fromDate)
	{	
		List<String> keys = new ArrayList<>(temperatureWeightNotesMap.keySet());
		ArrayList<Float> valueDateNumDays = new ArrayList<>();
		int prevNextDate = 0;
		float prevNextVal = 0;
		
		// subList narrows the keys to those at or before, or at or after, fromDate. It treats the
		// key list as ascending yyyymmdd strings, the order both loops also rely on to meet the
		// nearest date first; hasReachedLimit then drops a key equal to fromDate.
		List<String> filtered = subList(new ArrayList<String>(keys), forDirection, fromDate, 0, keys.size()-1);			
		
		if(forDirection.equalsIgnoreCase("prev"))
		{
			for (int i = filtered.size() -1; i>=0;i--)
			{
				String stringDate = filtered.get(i);
				if(!hasReachedLimit(forDirection, fromDate, stringDate))
					continue;			

				Ptnotes2 notes = temperatureWeightNotesMap.get(stringDate);		
				
				// prevNextDate is overwritten for every examined key, but it is only used after a
				// positive reading has ended the loop, so at that point it holds that reading's
				// date.
				prevNextDate = notes.getYyyymmdd();		
				
				if(value.equalsIgnoreCase("temp"))
				{
					if(notes.getTemp() > 0)
					{
						float temp = TemperatureWeightUtils.getTemp(notes.getTemp()) * 10;
						prevNextVal = temp;
						break;
					}
				}
				else
				{
					if(notes.getWeight() > 0)
					{
						float temp = TemperatureWeightUtils.getWeight(notes.getWeight());
						prevNextVal = temp;
						break;
					}	
				}			
	
			}
		}
		else
		{			
			for (int i = 0; i<filtered.size(); i++)
			{
				String stringDate = filtered.get(i);		
				
				if(!hasReachedLimit(forDirection, fromDate, stringDate))
					continue;				
				
				Ptnotes2 notes = temperatureWeightNotesMap.get(stringDate);			
				
				prevNextDate = notes.getYyyymmdd();		
				
				if(value.equalsIgnoreCase("temp"))
				{
					if(notes.getTemp() > 0)
					{
						float temp = TemperatureWeightUtils.getTemp(notes.getTemp()) * 10;
						prevNextVal = temp;
						break;
					}
				}
				else
				{
					if(notes.getWeight() > 0)
					{
						float temp = TemperatureWeightUtils.getWeight(notes.getWeight());
						prevNextVal = temp;
						break;
					}		
				}			

			}
		}
		
		if(prevNextVal > 0)
		{
			// The absolute day gap gives both directions a positive distance, which the
			// interpolation methods use as the span from the edge day.
			int numDays = Math.abs(CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(fromDate),CalendarViewUtils.getCalendarFromYyyymmdd(prevNextDate)));
			valueDateNumDays.add(prevNextVal);
			valueDateNumDays.add((float)numDays); 
			prevNextTempWeightValues.put(forDirection, valueDateNumDays);
			if(forDirection.equalsIgnoreCase("prev"))
			{
				hasPrevTemp = true;
			}
			else
			{
				hasNextTemp = true;
			}
		}
	}


	/**
	 * Recycles the bitmaps shown by the chart and coordinate images. A recycled bitmap can no
	 * longer be drawn, so call this only once the views are no longer displayed. Both drawables
	 * are cast to BitmapDrawable, the type that setImageBitmap installs.
	 */
	public void cleanup() {
		if(imageChart.getDrawable() != null)
		{
			Bitmap tempBitmap = ((BitmapDrawable)imageChart.getDrawable()).getBitmap();
			if(tempBitmap != null)
			{
				DisplayLogger.instance().debugLog(true, "TempWeightGenerator", "cleanup bitmap");
				tempBitmap.recycle();
			}
		}
		
		if(imageCoord.getDrawable() != null)
		{
			Bitmap tempBitmap = ((BitmapDrawable)imageCoord.getDrawable()).getBitmap();
			if(tempBitmap != null)
			{
				DisplayLogger.instance().debugLog(true, "TempWeightGenerator", "cleanup coord bitmap");
				tempBitmap.recycle();
			}
		}
		
	}


	/**
	 * True when stringDate lies strictly before fromDate for "prev", or strictly after it for any
	 * other direction; equal dates give false. Keys must parse as integers, or Integer.valueOf
	 * throws NumberFormatException.
	 */
	private boolean hasReachedLimit(String forDirection, int fromDate, String stringDate) {
		if(forDirection.equalsIgnoreCase("prev"))
		{
			if(Integer.valueOf(stringDate) < fromDate)				
			{
				return true;
			}
		}
		else
		{
			if(Integer.valueOf(stringDate) > fromDate)	
			{
				return true;
			}
		}
		
		return false;
	}


	// Binary search over the sorted date keys: returns the part before (prev) or after (next) fromDate
	private ArrayList<String> subList(ArrayList<String> original, String forDirection, int fromDate, int start, int end) {
		ArrayList<String> newList = new ArrayList<>();
		
		// mid is floored, so in an exhausted range (end = start - 1) it equals start - 1, and mid
		// + 1 in the "next" case below is start; for an empty key list, start 0 and end -1 give
		// mid -1 and an empty result.
		int mid = (int) Math.floor((start+end)/2.0);
		
		// Once the range is empty, start is the first index whose key is greater than fromDate
		// (prev) or at least fromDate (next).
		if(end<start)
		{
			List<String> temp;
			if(forDirection.equalsIgnoreCase("prev"))
					temp = original.subList(0, start);
			else
					temp = original.subList(mid+1, original.size());
			
			if(temp != null)
				newList.addAll(temp);
			
			return newList;
		}
		
		// Example for "prev" with keys 10, 20, 30 and fromDate 25: mid 1 holds 20 ≤ 25, so the
		// search moves to 2..2; 30 > 25 narrows it to 2..1, which returns indexes 0..1, the keys
		// 10 and 20.
		if(forDirection.equalsIgnoreCase("prev"))
		{
			if(Integer.valueOf(original.get(mid)) <= fromDate)
			{
				if(mid ==end || Integer.valueOf(original.get(mid))>fromDate)
				{
						List<String> temp = original.subList(0, mid + 1);
						if(temp != null)
							newList.addAll(temp);
						
						return newList;
				}
				else
					return subList(original, forDirection, fromDate, mid+1, end);
			}
			else
				return subList(original, forDirection, fromDate, start, mid-1);
		}
		else
		{
			// Example for "next" with the same keys and fromDate 15: 20 ≥ 15 narrows the range to
			// 0..0, 10 < 15 moves it to 1..0, and the exhausted case returns from index 1: 20 and
			// 30.
			if(Integer.valueOf(original.get(mid)) >= fromDate)
			{
				if(mid ==end || Integer.valueOf(original.get(mid))<fromDate)
				{
						List<String> temp = original.subList(mid, original.size());
						if(temp != null)
							newList.addAll(temp);
						
						return newList;
				}
				else
					return subList(original, forDirection, fromDate, start, mid-1);
			}
			else
				return subList(original, forDirection, fromDate, mid+1, end);
		}
		
		
	}


	/**
	 * Replaces only the first and last values, when they are -1, with values interpolated from
	 * readings outside the window; inner gaps stay -1. It relies on getDates having added exactly
	 * DATES_ITEMS values. A compute method returns -1 when it can't interpolate, which leaves that
	 * edge at -1.
	 */
	private void getTempOrWeightPoints()
	{
		float firstPointValue = -1;
		float lastPointValue = -1;
		
		if(temperatureOrWeightArray.get(0) == -1)
			firstPointValue = computeLeftMostTempOrWeight();
		if(temperatureOrWeightArray.get(temperatureOrWeightArray.size() - 1) == -1)
			lastPointValue = computeRightMostTempOrWeight();
		
		if(firstPointValue != -1)
			temperatureOrWeightArray.set(0, firstPointValue);
		if(lastPointValue != -1)
			temperatureOrWeightArray.set(DATES_ITEMS - 1, lastPointValue);
	}



	/**
	 * Interpolates index 0 between the nearest reading before the window (prevValue, prevDate days
	 * before index 0) and the first reading inside it at index i; their gap is prevDate + i days,
	 * which equals totalDays - 1 after the loop. Example: 365 three days back and 368 at index 2
	 * give totalDays 6 and 365 + 3*3/5 = 366.8. With no reading inside the window, the span runs
	 * to the reading after it. Returns -1 without a prev reading.
	 */
	private float computeLeftMostTempOrWeight() {
		float prevValue = 0, prevDate = 0;
		ArrayList<Float> temp2 = prevNextTempWeightValues.get("prev");
		if(temp2 != null && temp2.size() > 0)
		{
			prevValue = temp2.get(0);
			prevDate = temp2.get(1);
		}
		
		float nextValue = 0, nextDate = 0;
		ArrayList<Float> temp1 = prevNextTempWeightValues.get("next");
		if(temp1 != null && temp1.size() > 0)
		{
			nextValue = temp1.get(0);
			nextDate = temp1.get(1);
		}
		
		float computedValue = -1;
		int i = 0;
		float valueInList = 0;
		float totalDays = prevDate;
		
		if(hasPrevTemp)
		{
			for(i = 0; i < temperatureOrWeightArray.size(); i++)
			{
				valueInList = temperatureOrWeightArray.get(i);
				
				++totalDays;
				
				if(valueInList != -1)
					break;
			}
			if(valueInList == -1)
			{
				if(hasNextTemp)
				{
					totalDays = totalDays + nextDate;
					valueInList = nextValue;
				}					
			}
			if(valueInList != -1)
				computedValue = prevValue + ((valueInList - prevValue)*prevDate/(float)(totalDays-1));
			
		}
		return computedValue;
	}

	
	
	/**
	 * Mirror of computeLeftMostTempOrWeight for the last index: it walks back from index 34, and
	 * nextDate is the gap from the last plotted day to the reading after the window. Example: 150
	 * two days after, and 148 at index 33, give totalDays 4 and 150 + (148 - 150)*2/3 ≈ 148.67.
	 */
	private float computeRightMostTempOrWeight() {
		float prevValue = 0, prevDate = 0;
		ArrayList<Float> temp2 = prevNextTempWeightValues.get("prev");
		if(temp2 != null && temp2.size() > 0)
		{
			prevValue = temp2.get(0);
			prevDate = temp2.get(1);
		}
		
		float nextValue = 0, nextDate = 0;
		ArrayList<Float> temp1 = prevNextTempWeightValues.get("next");
		if(temp1 != null && temp1.size() > 0)
		{
			nextValue = temp1.get(0);
			nextDate = temp1.get(1);
		}
		float computedValue = -1;
		int i = 0;
		float valueInList = 0;
		float totalDays = nextDate;
		
		if(hasNextTemp)
		{
			for(i= DATES_ITEMS-1; i>=0; i--)
			{
				valueInList = temperatureOrWeightArray.get(i);
				
				++totalDays;
				
				if(valueInList != -1)
					break;
			}
			if(valueInList == -1)
			{
				if(hasPrevTemp)
				{
					totalDays = totalDays + prevDate;
					valueInList = prevValue;
				}					
			}
			
			if(valueInList != -1)
				computedValue = nextValue + ((valueInList - nextValue)*nextDate/(float)(totalDays-1));
		}
		return computedValue;
	}

	/**
	 * Reads the width from whichever view drawChart created, so at least one drawChart call must
	 * come first.
	 */
	private int getChartWidth() {
		if(isTemperatureChart)
			return chartView.chartWidth;
		else
			return weightChartView.chartWidth;
	}


	/**
	 * Rebuilds the per-day lists for the DATES_ITEMS days after startDateForPlotting. Each loop
	 * pass appends exactly one entry to dataCycleArray, daysInPeriod, intimatePoints and
	 * temperatureOrWeightArray, keeping them aligned with dates; fertile markers are set
	 * afterwards by index. It also reruns the prev/next reading lookups used for edge
	 * interpolation.
	 */
	private void getDates()
	{
		dates.clear();
		
		DisplayLogger.instance().debugLog(true, "TemperatureWeightGenerator", "getDates-> startDateForPlotting: " + CalendarViewUtils.getYyyymmddFromCalendar(startDateForPlotting));
		
		Calendar nowDate = (Calendar)startDateForPlotting.clone();
		
		ArrayList<String> datesTemp = new ArrayList<>();
		ArrayList<Integer> periodDaysInRange = new ArrayList<>();

		// Cycle labels come from two months only: the month of the last plotted day (start + 35)
		// and the month before it, so in a window touching three months the earliest month's days
		// get null. Example: a start on the 1st of a 31-day month plots through the 5th of the
		// next month, which uses that next month and the start's month.
		Calendar dataCycleCalendarNext = Calendar.getInstance();
		dataCycleCalendarNext.setTime(nowDate.getTime());
		dataCycleCalendarNext.add(Calendar.DAY_OF_YEAR, DATES_ITEMS);
		Calendar dataCycleCalendarPrevious = Calendar.getInstance();
		dataCycleCalendarPrevious.setTime(dataCycleCalendarNext.getTime());
		dataCycleCalendarPrevious.add(Calendar.MONTH, -1);
		
		// last day of the month = number of days in the month
		dataCycleCalendarNext.set(Calendar.DAY_OF_MONTH, 1);
		dataCycleCalendarNext.add(Calendar.MONTH, 1);
		dataCycleCalendarNext.add(Calendar.DAY_OF_MONTH, -1);
		int monthDaysNext = dataCycleCalendarNext.get(Calendar.DAY_OF_MONTH);
		
		
		dataCycleCalendarPrevious.set(Calendar.DAY_OF_MONTH, 1);
		dataCycleCalendarPrevious.add(Calendar.MONTH, 1);
		dataCycleCalendarPrevious.add(Calendar.DAY_OF_MONTH, -1);
		int monthDaysPrev = dataCycleCalendarPrevious.get(Calendar.DAY_OF_MONTH);
		
		
		ArrayList<DataCycleUtil.DataCycleContainer> dataCyclePrev = null;
		ArrayList<DataCycleUtil.DataCycleContainer> dataCycleNext = null;
		// The getDayCycle results are indexed by day of month minus 1, which the loop checks
		// against their size.
		dataCycleNext = DataCycleUtil.getDayCycle(monthDaysNext, dataCycleCalendarNext.get(Calendar.MONTH), dataCycleCalendarNext.get(Calendar.YEAR));
		dataCyclePrev = DataCycleUtil.getDayCycle(monthDaysPrev, dataCycleCalendarPrevious.get(Calendar.MONTH), dataCycleCalendarPrevious.get(Calendar.YEAR));
		
		hasNextTemp = false;
		hasPrevTemp = false;
		prevNextTempWeightValues.clear();
		
		nowDate.add(Calendar.DATE, 1); //Adding 1 because getTempOrWeightValuesBetween calculates from date next to init date to end date
		
		String value = "temp";
		if(!isTemperatureChart)
		{
			value = "weight";
		}
		
		// The "prev" lookup starts from the first plotted day (start + 1), so it finds readings
		// strictly before the window; after the date is restored, "next" starts from the last
		// plotted day, start + 35.
		getTempOrWeightValuesBetween(value, "prev", CalendarViewUtils.getYyyymmddFromCalendar(nowDate));
		
		nowDate.add(Calendar.DATE, -1);
		nowDate.add(Calendar.DATE, DATES_ITEMS);
		getTempOrWeightValuesBetween(value, "next", CalendarViewUtils.getYyyymmddFromCalendar(nowDate));
		
		// Back to startDateForPlotting; the loop adds a day before each use, so it plots start + 1
		// through start + 35.
		nowDate.add(Calendar.DATE, -DATES_ITEMS);
		
		for(int i=0; i<DATES_ITEMS; i++)
		{
			nowDate.add(Calendar.DATE, 1);
			
			boolean done = false;
			// The two months differ, so at most one of them matches a given day, and each day gets
			// one label or null.
			if(dataCycleNext != null && !dataCycleNext.isEmpty() && (nowDate.get(Calendar.DAY_OF_MONTH)-1)<dataCycleNext.size() && nowDate.get(Calendar.MONTH) == dataCycleCalendarNext.get(Calendar.MONTH) && nowDate.get(Calendar.YEAR) == dataCycleCalendarNext.get(Calendar.YEAR))
			{
				DataCycleUtil.DataCycleContainer cycleTemp = dataCycleNext.get(nowDate.get(Calendar.DAY_OF_MONTH)-1);
							if(cycleTemp != null)
							{
								dataCycleArray.add(""+cycleTemp.getNumber());	
								done = true;
							}
			}
			if(dataCyclePrev != null && !dataCyclePrev.isEmpty() && (nowDate.get(Calendar.DAY_OF_MONTH)-1)<dataCyclePrev.size() && nowDate.get(Calendar.MONTH) == dataCycleCalendarPrevious.get(Calendar.MONTH)&& nowDate.get(Calendar.YEAR) == dataCycleCalendarPrevious.get(Calendar.YEAR))
			{
				DataCycleUtil.DataCycleContainer cycleTemp = dataCyclePrev.get(nowDate.get(Calendar.DAY_OF_MONTH)-1);
							if(cycleTemp != null)
							{
								dataCycleArray.add(""+cycleTemp.getNumber());	
								done = true;
							}
			}
			if(!done)
			{
				dataCycleArray.add(null);
			}
			
			done = false;
			
			// A day is marked from the first period whose span, start to start + duration - 1,
			// contains it; yyyymmdd ints compare in date order. Each matching period's start is
			// recorded once for the fertile pass.
			for(DataUtil.Days d : daysWithPeriod)
			{				
				if(!done)
				{
					Calendar start = (Calendar)CalendarViewUtils.getCalendarFromYyyymmdd(d.getStartDate());
					
					Calendar end = (Calendar)start.clone();
					end.add(Calendar.DATE, d.getDuration()-1);
					
					int periodStart = CalendarViewUtils.getYyyymmddFromCalendar(start);
					int periodEnd = CalendarViewUtils.getYyyymmddFromCalendar(end);
					
					
					int todayDate = CalendarViewUtils.getYyyymmddFromCalendar(nowDate);
					
					if(todayDate>=periodStart && todayDate <= periodEnd)
					{									
						if(periodDaysInRange.indexOf(periodStart) == -1)
							periodDaysInRange.add(periodStart);	
						
						daysInPeriod.add("Period");						
						done = true;	
					}
				}
			}
			
			if(!done)
				daysInPeriod.add(null);
			
			
			done = false;
			// done switches back to false when the note isn't intimate, so intimatePoints gets
			// "intimate" or null for each day. For temperature, a missing note or a temp not
			// positive after int truncation leaves done2 false, and -1 is added below; for weight,
			// an existing note always sets done2 and adds its weight or -1.
			Ptnotes2 notesOnTheDay = temperatureWeightNotesMap.get(""+CalendarViewUtils.getYyyymmddFromCalendar(nowDate));		
			boolean done2 = false;
					
			if(notesOnTheDay != null)
			{	
				done = true;
				
				if(isTemperatureChart)
				{
					if((int)notesOnTheDay.getTemp() > 0)
					{						
						float temp = TemperatureWeightUtils.getTemp(notesOnTheDay.getTemp()) * 10;
						temperatureOrWeightArray.add(temp);
						done2 = true;
					}
				}
				else
				{
					if(notesOnTheDay.getWeight() > 0)
					{
						float temp = TemperatureWeightUtils.getWeight(notesOnTheDay.getWeight());
						temperatureOrWeightArray.add(temp);
					}
					else
					{
						temperatureOrWeightArray.add(-1.0f);
					}
					done2 = true;
				}
				
				if(1 == notesOnTheDay.getIntimate())
				{
					intimatePoints.add("intimate");
				}
				else
				{
					done = false;
				}					
			}
			
			if(!done)
				intimatePoints.add(null);
			
			if(!done2)
				temperatureOrWeightArray.add(-1.0f);
			
			
			
			String  dateStr=String.valueOf(CalendarViewUtils.getYyyymmddFromCalendar(nowDate));
			DisplayLogger.instance().debugLog(false, "TemperatureWeightGenerator", "getDates-> dateItem: " + dateStr);
			datesTemp.add(dateStr);			
		}		
		
		dates.addAll(datesTemp);
		
		// Fertile entries start as one null per day and are overwritten by index below.
		for(int i=0;i<daysInPeriod.size();i++)
		{
			fertileDays.add(null);
		}		
		
		//INPUT: last date to first date range
		int max = Integer.valueOf(dates.get(dates.size()-1));
		// min and max bound the fertile marks to the plotted days; yyyymmdd order lets plain int
		// comparison do this.
		int min = Integer.valueOf(dates.get(0));	
		
		DisplayLogger.instance().debugLog(false, "SymptomsGenerator", "getDates periodDaysInRange->" + periodDaysInRange);

		// Adds whatever Periods returns before the earliest and after the latest period start in
		// the window, so a fertile range derived from a period outside the plotted days can still
		// mark days inside them.
		if(periodDaysInRange.size() == 1)
		{
			int day = periodDaysInRange.get(0);
			Periods p = Periods.getPeriodBeforePeriodStartDate(day);
			if(p != null)
				periodDaysInRange.add(0, p.getYyyymmdd());
			p = Periods.getPeriodStartAfterPeriodStartDate(day);
			if(p!=null)
				periodDaysInRange.add(periodDaysInRange.size(), p.getYyyymmdd());
		}
		else if (periodDaysInRange.size() >1)
		{
			Periods p = Periods.getPeriodBeforePeriodStartDate(periodDaysInRange.get(0));
			if(p != null)
				periodDaysInRange.add(0, p.getYyyymmdd());
			p = Periods.getPeriodStartAfterPeriodStartDate(periodDaysInRange.get(periodDaysInRange.size() - 1));
			if(p!=null)
				periodDaysInRange.add(periodDaysInRange.size(), p.getYyyymmdd());
		}
		
		DisplayLogger.instance().debugLog(false, "SymptomsGenerator", "getDates periodDaysInRange->" + periodDaysInRange);
		
		// For each period start, the days from ovulation - 5 through ovulation + 1 (seven days)
		// are marked "Fertile" where they are plotted. Example: ovulation on the 14th marks the
		// 9th through the 15th.
		for(Integer day : periodDaysInRange)
		{
			DisplayLogger.instance().debugLog(false, "SymptomsGenerator", "getDates day->" + day);
			int ovulationDateForPeriod = this.getOvulationYyyymmddForPeriod(day, TTCManager.isTTCModeEnabled());
			DisplayLogger.instance().debugLog(false, "SymptomsGenerator", "getDates ovulationDateForPeriod->" + ovulationDateForPeriod);
			
			
			Calendar oCal = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationDateForPeriod);
			
			Calendar prevDay = (Calendar)oCal.clone();
			prevDay.add(Calendar.DATE, -5);
			
			
			Calendar nextDay = (Calendar)oCal.clone();
			nextDay.add(Calendar.DATE, 1);
			
			
			int nextDate = CalendarViewUtils.getYyyymmddFromCalendar(nextDay);
			
			int itr = CalendarViewUtils.getYyyymmddFromCalendar(prevDay);
			
			DisplayLogger.instance().debugLog(false, "SymptomsGenerator", "getDates getting fertile->" + itr);

			// itr is recomputed from prevDay each time, so the loop follows real calendar days
			// across month ends instead of adding 1 to the int.
			for(;itr<=nextDate; itr = CalendarViewUtils.getYyyymmddFromCalendar(prevDay))
			{		
				if(itr>=min && itr <= max)
				{
					int indexInDates = dates.indexOf(""+itr);
					if(indexInDates > -1)
						fertileDays.set(indexInDates, "Fertile");
					
				}				
				prevDay.add(Calendar.DATE, 1);
			}
		}
	}	

	
	/**
	 * Built once and then reused: 12 equal steps from maxYValue down to minYValue, with the value
	 * at step j mapped to y = margin + j*(chartHeight - 3*margin)/12. Celsius gives 38, 37.75, ...
	 * 35; steps of 0.25 are exact in float, so all 13 labels appear.
	 */
	public Map<Float, Float> getYAxisMapForTemperature()
	{
		if(yAxisValues == null)
		{
			yAxisValues = new HashMap<>();
			
			
			float multiplyFactor = (float)(maxYValue - minYValue)/12;
			float diffY = (getDimension().getChartHeight() - 3*getDimension().getMargin()) / 12;
			float startY = getDimension().getMargin();
			int j=0;		
			
			for (float i= maxYValue; i>=minYValue; i-=multiplyFactor)
			{
				float currYCoord = startY + (j*diffY);
				yAxisValues.put(i, currYCoord);
				j++;
			}			
		}
		return yAxisValues;
	}
	
	
	
	/**
	 * Returns the cached map when useComputedYWeightValues is set, which scroll paging sets so the
	 * axis stays the same between pages. Otherwise it rescales from every weight note, not only
	 * the plotted ones: min - 1 to max + 1, or 120 to 150 when no positive weight exists, divided
	 * by 2.2 when isLbs is false. Example: weights 130 to 140 give labels 141 down to 129 in steps
	 * of 1.
	 */
	public Map<Float, Float> getYAxisMapForWeight()
	{
		float minValue=-1, maxValue = -1;		
		
		if(yAxisValues == null)
		{
			yAxisValues = new HashMap<>();
		}
		else
		{
			if(useComputedYWeightValues)
			{
				// The flag is cleared before returning, so only one rescale is skipped per paging
				// step.
				useComputedYWeightValues = false;				
				return yAxisValues;
			}
			
			yAxisValues.clear();	
		}
		
		
		
		Collection<Ptnotes2> nValues = temperatureWeightNotesMap.values();
			if(nValues != null)
			{
				List<Ptnotes2> notesValues = new ArrayList<>(nValues);
			
				for(int i=0; i<notesValues.size(); i++)
				{
					Ptnotes2 notes =notesValues.get(i);
					float temp = notes.getWeight();
					if(temp <= 0)
						continue;
									
					
					if(maxValue == -1)
					{
						maxValue = temp;
						minValue = maxValue;
					}
					else
					{
						if(temp > maxValue)
							maxValue = temp;
						if(temp < minValue)
							minValue = temp;
					}
				}	
			}
			
			
			
			if(maxValue == -1)
			{
				maxValue = 150;
				minValue = 120;
			}
			else
			{
				minValue = minValue - 1;
				maxValue = maxValue + 1;	
			}
			
			if(!TemperatureWeightUtils.isLbs())
			{
				maxValue = maxValue/2.2f;
				minValue = minValue/2.2f;
			}		
			float multiplyFactor = (maxValue - minValue)/12;
			float diffY = (getDimension().getChartHeight() - 3*getDimension().getMargin()) / 12;
			float startY = getDimension().getMargin();
			int j=0;		
			
			for (float i= maxValue; i>=minValue; i-=multiplyFactor)
			{
				float currYCoord = startY + (j*diffY);
				yAxisValues.put(i, currYCoord);
				j++;
			}				
		
		useComputedYWeightValues = false;
		return yAxisValues;
	}
	
	/**
	 * Maps each plotted date to its column's left and right x: index i spans i*w to (i + 1)*w,
	 * where w is the dimension's column width. Example: w = 30 puts index 2 at (60, 90).
	 */
	public Map<String, Pair<Float, Float>> getXAxisMap()
	{
		Map<String, Pair<Float, Float>> xAxis = new HashMap<>();
		
		int seriesLength = dates.size();
		int x = getDimension().getxAxisColumnWidth();
		
		for(int i=0;i<seriesLength;i++)
		{		
			int offsetX = i*x;		
			
			String dateKey = dates.get(i);	
			
			xAxis.put(dateKey, new Pair<> (0.0f+offsetX , 0.0f+offsetX+x));
			
		}
		return xAxis;
	}
}
