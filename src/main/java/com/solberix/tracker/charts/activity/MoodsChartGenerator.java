/*
 * Charts how often each mood appears in notes from the last 7, 14 or 30 days, as one bar per mood
 * giving its percentage of those days. The constructor builds a fixed y-axis image beside a
 * scrolling chart image and the three range buttons. It then sends "draw,left" from a new thread,
 * and the base handler calls drawChart, which gathers counts and plots. startIndex and endIndex
 * pick a window of NUMBER_OF_BARS_PER_PAGE moods in sorted name order. The scroll listener moves
 * that window by half a page at either edge and plots again. cleanup recycles the bitmaps held by
 * the two image views.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvalin.ChartViewMoods;
import com.zalvalin.YCoordinateViewLegacy;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MoodsChartGenerator extends LegacyChartGenerator
{
	private ImageView imageCoord;
	private ImageView imageChart;
	
	private ChartViewMoods chartView;
	
	private RelativeLayout pastWeekLayout;
	private RelativeLayout past2WeeksLayout;
	private RelativeLayout pastMonthLayout;
	
	private float X_AXIS_GAP;
	private int startIndex;
	private int endIndex;
	private int numberOfDays;
	
	private Map<String, Integer> moodsCountMap;
	private Map<String, Float> moodsPercentMap;
	private ArrayList<String> moodNotes;	
	
	public MoodsChartGenerator(Context context, DisplayMetrics dm, int dashHt)
	{
		super(context, dm);
		
		NUMBER_OF_BARS_PER_PAGE = 20;
		CHART_HEIGHT = dashHt;
		MARGIN = 30;
		// 50 density-independent pixels, converted to pixels by multiplying by density.
		YCOORD_WIDTH = (int) (50 * dm.density);
		X_AXIS_LABEL_WIDTH = (int) (65 * dm.density);
		// 12 scaled pixels, cut to an int after multiplying; 2.625 gives 31.
		Y_AXIS_FONT_SIZE = (int) (dm.scaledDensity * 12);
		X_AXIS_FONT_SIZE = (int) (dm.scaledDensity * 12);
		// Trimmed from the right of each bar in getXAxisMap, which leaves a gap between
		// neighbouring bars.
		X_AXIS_GAP = 6 * dm.density;

		DisplayLogger.instance().debugLog(true, "MoodsGenerator", "X_AXIS_GAP->" + X_AXIS_GAP);
		
		moodNotes = new ArrayList<String>();
		
		imageChart = new ImageView(context);
		imageChart.setScaleType(ImageView.ScaleType.FIT_XY);
		
		imageCoord = new ImageView(context);
		
		LinearLayout.LayoutParams params;
		LinearLayout yAxisAndScrollLayout = new LinearLayout(context);

		LinearLayout myLayoutForDash = new LinearLayout(context);

		yAxisAndScrollLayout.setOrientation(LinearLayout.HORIZONTAL);
		myLayoutForDash.setOrientation(LinearLayout.HORIZONTAL);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3.0f);
		yAxisAndScrollLayout.setLayoutParams(params);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		myLayoutForDash.setLayoutParams(params);

		scroll = new ChartScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);
		
		// Replots when the user reaches either end of the current window. startIndex starts at 0
		// and only moves in steps of half a page, so it stays a non-negative multiple of 10.
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
		{
			public void onScrollChanged()
			{
				int xPos = scroll.getScrollX();
					
				//first scroll
				if (xPos == 0 && startIndex > 0)
				{
					DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");
					// At the left edge with earlier moods, a window of 10 to 30 becomes 0 to 20.
					// After a 50 ms delay the chart is replotted, and the view scrolls to column
					// 10 so the same bars stay in view.
					startIndex -= NUMBER_OF_BARS_PER_PAGE / 2;
					endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
					
					new Handler().postDelayed(
						new Runnable() 
						{
							public void run()
							{
								plotChart();
								//reset the scroll view to middle
								scroll.scrollTo((NUMBER_OF_BARS_PER_PAGE / 2) * getDimension().getxAxisColumnWidth(), scroll.getScrollY());
							}
						}, 50);
				}
		
				//last scroll
				else if (xPos == chartView.chartWidth - getDisplayMetrics().widthPixels + (coordView.dimension != null ? coordView.dimension.getYAxisWidth() : 0) && endIndex < moodsCountMap.size())
				{
					// This branch is taken when the scroll position equals the chart width minus
					// the screen width plus the y-axis width, and moods remain past endIndex. With
					// 25 moods, a window of 0 to 20 becomes 10 to 30, and the page methods stop at
					// 25.
					startIndex += NUMBER_OF_BARS_PER_PAGE / 2;
					endIndex = startIndex + NUMBER_OF_BARS_PER_PAGE;
					
					DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");

					new Handler().postDelayed(
						new Runnable() 
						{
							public void run() 
							{
								plotChart();

								//reset the scroll view to middle
								scroll.scrollTo((NUMBER_OF_BARS_PER_PAGE / 2) * getDimension().getxAxisColumnWidth() - getDisplayMetrics().widthPixels + coordView.dimension.getYAxisWidth(), scroll.getScrollY());
							}
						}, 50);
				}
			}
		});

		chartLayout.addView(yAxisAndScrollLayout);
		yAxisAndScrollLayout.addView(imageCoord);
		yAxisAndScrollLayout.addView(scroll);
		scroll.addView(myLayoutForDash);
		myLayoutForDash.addView(imageChart);

		if (chartView == null)
			chartView = new ChartViewMoods(context);
	
		//inflate the buttons
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The buttons are inflated only when an inflater is available; otherwise the whole dashHt
		// goes to the chart.
		if(layoutInflater != null)
		{
			View buttonLayout = layoutInflater.inflate(R.layout.layout_inflate_moods, null);
			otherViewsLayout.addView(buttonLayout);

			//get the buttons and set listeners
			pastWeekLayout = (RelativeLayout) buttonLayout.findViewById(R.id.layout_pastweek);
			pastWeekLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					pastWeek();
				}
			});
			// Starts selected to match the initial numberOfDays of 7.
			pastWeekLayout.setSelected(true);
			
			past2WeeksLayout = (RelativeLayout) buttonLayout.findViewById(R.id.layout_past2weeks);
			past2WeeksLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					past2Weeks();
				}
			});
			
			pastMonthLayout = (RelativeLayout) buttonLayout.findViewById(R.id.layout_pastmonth);
			pastMonthLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					pastMonth();
				}
			});
			
			//determine the height of our new view
			LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) pastWeekLayout.getLayoutParams();
			// The button block gets its declared height plus 30 pixels of padding above and below.
			// The chart height is cut by that total so that chart and buttons together fit in
			// dashHt. This must happen before getDimension first caches the height.
			int p = CommonUtils.convertToPixels(30);
			int height = lparams.height + (p * 2);

			//create new layout params
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
			buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			buttonLayoutParams.setMargins(p, 0, p, 0);
			
			buttonLayout.setLayoutParams(buttonLayoutParams);
			CHART_HEIGHT = dashHt - height;
		}
		else
			CHART_HEIGHT = dashHt;
		
		moodsCountMap = new HashMap<String, Integer>();
		moodsPercentMap = new HashMap<String, Float>();
		numberOfDays = 7;
		
		// The message is sent from a separate thread after a delay of 250 ms. The handler was
		// created on the constructing thread, so drawChart runs there. "left" opens the chart at
		// the first bars.
		new Thread()
		{
			public void run()
			{
				Message msg=new Message();
				msg.obj = "draw,left";
				handler.sendMessageDelayed(msg, 250);
			}
		}.start();
	}

	/**
	 * Recounts for the current range, which also resets the window to the first page, then plots.
	 */
	public void drawChart()
	{
		gatherMoodsData();
		plotChart();
	}

	// Sets up the data to plot in on the graph
	private void plotChart()
	{
		//get our y axis co-ordinates & plot the y axis
		Map<Float, Float> yAxisMap = getYAxisMap();
	
		// The y axis is a fixed 0 to 100 percent scale, so the coordinate view and its bitmap from
		// the "Moods" pool are built only on the first plot.
		if (coordView == null)
		{
			coordView = new YCoordinateViewLegacy(context);
			coordView.setYAxisLabelMap(new String[]{"%"});
			coordView.setChartParameters(getDimension());
			coordView.updateData(yAxisMap);

			Bitmap yCoordBitmap = getCoordBitmap("Moods");
			imageCoord.setImageBitmap(yCoordBitmap);
			drawCoordView(yCoordBitmap);
		}
		
		// Built from the current page, so the bar count is at most NUMBER_OF_BARS_PER_PAGE.
		Map<String, Pair<Float, Float>> xAxisMap = getXAxisMap();
		
		chartView.setChartParameters(xAxisMap, false, yAxisMap, getDimension());
		chartView.addMoodsData(getMoodsMapByPage(), getMoodsPercentageByPage());
		
		//check if the existing bitmap is of different width ... remove it if so
		if(imageChart.getDrawable() != null)
		{
			DisplayLogger.instance().debugLog(true, "MoodsGenerator", "imagechart not null");
			// The expected width is bars times column width, but never less than the screen width.
			// For example, 5 bars of 100 px on a 1080 px screen give 1080. An old bitmap of
			// another width is recycled before the new one is fetched; one of the same width is
			// kept.
			int chartWidth = xAxisMap.size() * getDimension().getxAxisColumnWidth();
			chartWidth = chartWidth < getDisplayMetrics().widthPixels ? getDisplayMetrics().widthPixels : chartWidth;
			Bitmap tempBitmap = ((BitmapDrawable) imageChart.getDrawable()).getBitmap();
			if(tempBitmap != null)
				if(tempBitmap.getWidth() != chartWidth)
				{
					DisplayLogger.instance().debugLog(true, "MoodsGenerator", "getbitmap remove existing bitmap " + chartWidth);
					tempBitmap.recycle();
				}
		}
		
		Bitmap bitmap = chartView.getBitmap();

		// The bitmap is shown first; drawing objects are then set up and the chart is drawn into
		// it.
		imageChart.setImageBitmap(bitmap);
		chartView.setupDrawingObjects();
		chartView.drawChart(bitmap);
	}

	/**
	 * Delegates to the chart view, then invalidates the scroller so it repaints.
	 */
	public void redrawChart()
	{
		chartView.redrawChart();

		scroll.invalidate();
	}
	
	/**
	 * Recycles the chart and y-axis bitmaps held by the image views. The y-axis one also sits in
	 * the pool, and getCoordBitmap's isRecycled check replaces it on a later reuse.
	 */
	public void cleanup()
	{
		if(imageChart.getDrawable() != null)
		{
			Bitmap tempBitmap = ((BitmapDrawable) imageChart.getDrawable()).getBitmap();
			if(tempBitmap != null)
			{
				DisplayLogger.instance().debugLog(true, "MoodsGenerator", "cleanup bitmap");
				tempBitmap.recycle();
			}
		}
		
		if(imageCoord.getDrawable() != null)
		{
			Bitmap tempBitmap = ((BitmapDrawable) imageCoord.getDrawable()).getBitmap();
			if(tempBitmap != null)
			{
				DisplayLogger.instance().debugLog(true, "MoodsGenerator", "cleanup coord bitmap");
				tempBitmap.recycle();
			}
		}
	}

	// This function reads all the notes collected between the numberOfDays passed and gathers moods data
	private void gatherMoodsData()
	{
		// Each new gather starts on the first page.
		startIndex = 0;
		endIndex = NUMBER_OF_BARS_PER_PAGE;
		
		Calendar currentDate = Calendar.getInstance();
		Calendar pastDate = Calendar.getInstance();
		// The window runs from numberOfDays ago up to today.
		pastDate.add(Calendar.DAY_OF_YEAR, -numberOfDays);

		moodNotes.clear();
		
		moodNotes.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getMoodsNotesBetween(CalendarViewUtils.getYyyymmddFromCalendar(pastDate), CalendarViewUtils.getYyyymmddFromCalendar(currentDate)));
		DisplayLogger.instance().debugLog(true, "MoodsGenerator", "gatherMoodsData: moodNotes->" + moodNotes);
		String[] moods;
		String mood;
		int count;

		moodsCountMap.clear();
		for (int iObj = 0; iObj < moodNotes.size(); iObj++)
		{
			String moodNote = moodNotes.get(iObj);
			if (moodNote.length() > 0)
			{
				// A note holds comma-separated mood ids. Counts are keyed by translated name, so
				// ids that translate to the same name share one count, and an id listed twice in a
				// note counts twice. Empty notes are skipped.
				moods = moodNote.split(",");
				int iObj1 = 0;
				for (iObj1 = 0; iObj1 < moods.length; iObj1++)
				{
					mood = TranslationHelper.getTranslation(Moods.getMoodNameById(moods[iObj1]), context);
					Integer i = moodsCountMap.get(mood);
					count = (i == null) ? 1 : i + 1;
					moodsCountMap.put(mood, count);
				}
			}
		}
		DisplayLogger.instance().debugLog(true, "MoodsGenerator", "gatherMoodsData: moodsCountMap->" + moodsCountMap);
		
		//calculate percentages
		moodsPercentMap.clear();
		for (String modd1 : moodsCountMap.keySet())
		{
			// The cast happens before the division to avoid integer division. For example, 3
			// occurrences over 7 days give about 42.86.
			float percent = (float) moodsCountMap.get(modd1) / numberOfDays * 100f;
			moodsPercentMap.put(modd1, percent);
		}
		DisplayLogger.instance().debugLog(true, "MoodsGenerator", "gatherMoodsData: moodsPercentMap->" + moodsPercentMap);
	}

	/**
	 * Returns the counts for the moods at sorted positions startIndex up to endIndex minus 1,
	 * stopping at the last mood. The percent map has the same keys, so both page methods pick the
	 * same moods.
	 */
	private Map<String, Integer> getMoodsMapByPage()
	{
		ArrayList<String> moodKeys = new ArrayList<String>(moodsCountMap.keySet());
		Collections.sort(moodKeys);
		
		Map<String, Integer> myMap = new HashMap<String, Integer>();
		for (int iObj = startIndex; iObj < endIndex; iObj++)
		{
			if(iObj >= moodKeys.size())
				break;
			String mKey = moodKeys.get(iObj);
			myMap.put(mKey, moodsCountMap.get(mKey));
		}
		
		return myMap;
	}
	
	private Map<String, Float> getMoodsPercentageByPage()
	{
		ArrayList<String> moodKeys = new ArrayList<String>(moodsPercentMap.keySet());
		Collections.sort(moodKeys);
		
		Map<String, Float> myMap = new HashMap<String, Float>();
		for (int iObj = startIndex; iObj < endIndex; iObj++)
		{
			if(iObj >= moodKeys.size())
				break;
			String mKey = moodKeys.get(iObj);
			myMap.put(mKey, moodsPercentMap.get(mKey));
		}
		
		return myMap;
	}
	
	/**
	 * Maps each of the six labels 100, 80, …, 0 to a y position of margin plus i steps, where a
	 * step is (chart height minus three margins) / 5. With a height of 500 and a margin of 30, the
	 * step is 82, so 100 sits at 30 and 0 at 440.
	 */
	private Map<Float, Float> getYAxisMap()
	{
		Map<Float, Float> yAxisMap = new HashMap<Float, Float>();

		float max = 100f;
		float steps = 100f / 5;
		float yCoordSteps = (getDimension().getChartHeight() - getDimension().getMargin() * 3) / 5;

		int iObj = 0;
		while (max >= 0)
		{
			yAxisMap.put(max, getDimension().getMargin() + iObj * yCoordSteps);
			max = max - steps;
			iObj++;
		}
		
		return yAxisMap;
	}
	
	// Generates the x axis co-ordinates based on the number of columns needed 
	private Map<String, Pair<Float, Float>> getXAxisMap()
	{
		Map<String, Pair<Float, Float>> xAxisMap = new HashMap<String, Pair<Float, Float>>();

	    int barWidth = getDimension().getxAxisColumnWidth();
		int periodIndex = 0;
		float xLoc1 = 0, xLoc2 = 0;
		ArrayList<String> moodKeys = new ArrayList<String>(getMoodsPercentageByPage().keySet());
		Collections.sort(moodKeys);

		// Bar i runs from i times the width to (i+1) times the width minus the gap. With a width
		// of 100 and a gap of 15.75, the second bar spans 100 to 184.25.
		for (String mood : moodKeys)
		{
			// find the position of the x-spikee
			xLoc1 = periodIndex * (barWidth);
			xLoc2 = barWidth - X_AXIS_GAP + xLoc1;

			// We have the position, increment counter for the next spike
			periodIndex++;
			
			DisplayLogger.instance().debugLog(false, "MoodsGenerator", "getX mood->" + mood);
			DisplayLogger.instance().debugLog(false, "MoodsGenerator", "getX xLoc1->" + xLoc1);
			DisplayLogger.instance().debugLog(false, "MoodsGenerator", "getX xLoc2->" + xLoc2);

			xAxisMap.put(mood, new Pair<Float, Float>(xLoc1, xLoc2));
		}
		
		return xAxisMap;
	}

	/**
	 * A click on the already-selected range does nothing. Otherwise the selection moves to this
	 * range, the day count is set and the chart is redrawn from the first page; the same pattern
	 * holds for the two methods below.
	 */
	private void pastWeek()
	{
		if (pastWeekLayout.isSelected())
			return;
		
		clearButtons();
		pastWeekLayout.setSelected(true);
		numberOfDays = 7;
		
		drawChart();
	}

	private void past2Weeks()
	{
		if (past2WeeksLayout.isSelected())
			return;
		
		clearButtons();
		past2WeeksLayout.setSelected(true);
		numberOfDays = 14;
		
		drawChart();
	}

	private void pastMonth()
	{
		if (pastMonthLayout.isSelected())
			return;
		
		clearButtons();
		pastMonthLayout.setSelected(true);
		numberOfDays = 30;

		drawChart();
	}
	
	/**
	 * Deselects all three, so only the caller's button is selected afterwards.
	 */
	private void clearButtons()
	{
		pastWeekLayout.setSelected(false);
		past2WeeksLayout.setSelected(false);
		pastMonthLayout.setSelected(false);
	}
}
