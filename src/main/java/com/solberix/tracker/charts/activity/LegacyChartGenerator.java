/*
 * Builds the shared frame for dashboard charts: a vertical container with a chart row above a row
 * for other views, plus sizing fields that subclasses fill before the first getDimension call. The
 * ChartDimension is built from those fields once and cached. A handler message whose text contains
 * "draw" runs drawChart, which subclasses override, and then posts a full scroll to the left or
 * right edge. Y-axis bitmaps come from a named pool and are drawn by the coordinate view when none
 * can be reused. It also estimates an ovulation date for a period start.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvalin.ChartDimension;
import com.zalvalin.YCoordinateViewLegacy;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.BitmapPool;
import com.solberix.tracker.utils.BitmapPoolsCreator;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class LegacyChartGenerator
{
	protected final MyHandler handler = new MyHandler(this);

	private LinearLayout mainLayout;
	protected LinearLayout chartLayout;
	protected RelativeLayout otherViewsLayout;

	protected ChartScrollView scroll;
	private ChartDimension dimension;
	protected YCoordinateViewLegacy coordView;
	
	/**
	 * Read only on the first getDimension call, so a change made after that call does not reach
	 * the cached dimension.
	 */
	protected int CHART_HEIGHT;
    protected int MARGIN;
    protected int YCOORD_WIDTH;
    protected int X_AXIS_LABEL_WIDTH;
    protected int Y_AXIS_FONT_SIZE;
    protected int X_AXIS_FONT_SIZE;
    protected int NUMBER_OF_BARS_PER_PAGE;
    
	private DisplayMetrics dm;
	protected Context context;
	
	public LegacyChartGenerator(Context context, DisplayMetrics dm)
	{
		DisplayLogger.instance().debugLog(true, "ChartGenerator", "constructor");
		
		this.dm = dm;
		this.context = context;

		// chartLayout gets no params of its own, so mainLayout supplies its default params when it
		// is added.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		chartLayout = new LinearLayout(context);
		otherViewsLayout = new RelativeLayout(context);
		otherViewsLayout.setLayoutParams(params);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mainLayout = new LinearLayout(context);
		mainLayout.setLayoutParams(params);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Added first, so the chart sits above the other views.
		mainLayout.addView(chartLayout);
		mainLayout.addView(otherViewsLayout);
	}
	
	public View getChartView()
	{		
		return mainLayout;
	}
	
	protected DisplayMetrics getDisplayMetrics()
	{
		return dm;
	}

	/**
	 * Built lazily on first use; later calls return the same object, even if the sizing fields
	 * have changed since.
	 */
	protected ChartDimension getDimension()
	{
		if(dimension == null)
			dimension = new ChartDimension(dm, CHART_HEIGHT, MARGIN, YCOORD_WIDTH, X_AXIS_LABEL_WIDTH, Y_AXIS_FONT_SIZE, X_AXIS_FONT_SIZE);
		return dimension;
	}
	
	/**
	 * Returns a yyyymmdd int. With isForTTC and a positive master value for startNew, that value
	 * wins. Otherwise the next period start after startNew is found, or a projected one if none is
	 * stored. The first manual ovulation between startNew and that date is used, or else the date
	 * moved back by the ovulation setting. For example, a next start on the 28th with a setting of
	 * 14 gives the 14th.
	 */
	protected int getOvulationYyyymmddForPeriod(int startNew, boolean isForTTC)
	{
		int ov = 0;
		int ovmaster = TTCManager.getOvMasterForDate(startNew);
		if(isForTTC && ovmaster > 0)
			ov = ovmaster;
		else
		{
			Periods period = Periods.getPeriodStartAfterPeriodStartDate(startNew);
			Calendar c = null;
			if(period == null)
				c = PeriodUtils.getProjectedPeriodDateAfterPeriod(startNew);
			else
				c = CalendarViewUtils.getCalendarFromYyyymmdd(period.getYyyymmdd());
			
			//find manual ovulations between start and new periods 
			ArrayList<Periods> manualOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getManualOvulationBetween(startNew, CalendarViewUtils.getYyyymmddFromCalendar(c)); 
			if(manualOvulations != null && manualOvulations.size() > 0)
				ov = manualOvulations.get(0).getYyyymmdd();
			else
			{
				// Cloned so that the window end c is not shifted; Calendar.add carries into the
				// previous month when needed.
				Calendar ovulationDate = (Calendar) c.clone();
				ovulationDate.add(Calendar.DAY_OF_MONTH, -ApplicationPeriodTrackerLite.getOvulation());
				ov = CalendarViewUtils.getYyyymmddFromCalendar(ovulationDate);
			}
		}
		return ov;
	}
	
	/**
	 * Reads the dimension field directly, so getDimension and coordView must already be set up. It
	 * first tries a pooled bitmap of y-axis width by chart height. If that is missing or recycled,
	 * it takes coordView's bitmap, creates a one-slot pool under poolName if needed, and hands the
	 * bitmap to the pool.
	 */
	public Bitmap getCoordBitmap(String poolName)
	{
		Bitmap yCoordBitmap = null;
		BitmapPool pool = BitmapPoolsCreator.getBitmapPool(poolName);
		
		if(pool != null)
		{
			yCoordBitmap = pool.getBitmap(dimension.getYAxisWidth(), dimension.getChartHeight());
			DisplayLogger.instance().debugLog(true, "ChartGenerator", "getBitmap yCoord- reuse");
		}
		if(yCoordBitmap == null || yCoordBitmap.isRecycled())
		{
			yCoordBitmap = coordView.getBitmap();	
			//create the pool if it doesnt exist and add the bitmap to it
			if(pool == null)
			{
				pool = BitmapPoolsCreator.createBitmapPool(dimension.getYAxisWidth(), dimension.getChartHeight(), 1, poolName);
				DisplayLogger.instance().debugLog(true, "ChartGenerator", "getBitmap yCoord - create fresh");
			}
			
			pool.returnBitmap(yCoordBitmap);
		}
		return yCoordBitmap;
	}
	
	public void drawCoordView(Bitmap bitmap)
	{
		coordView.drawCoordView(bitmap);
	}
	
	/**
	 * Empty here; subclasses put their gather-and-plot work in it, and the handler calls it.
	 */
	public void drawChart()
	{
	}
	
    /**
     * Holds the generator only weakly, so a queued message does not keep it alive; if it has been
     * collected, the message is dropped.
     */
    static class MyHandler extends Handler
    {
        private final WeakReference<LegacyChartGenerator> weakReference;

        public MyHandler(LegacyChartGenerator chartGen)
        {
        	weakReference = new WeakReference<LegacyChartGenerator>(chartGen);
        }

        @Override
        public void handleMessage(Message msg)
        {
            LegacyChartGenerator self = weakReference.get();
            if(self == null)
                return;

            // "draw,left" jumps to the leftmost bars; any other "draw" text jumps to the
            // rightmost. The jump is posted so it runs after drawChart returns.
            if(msg != null && msg.obj.toString().contains("draw"))
            {
                String str = msg.obj.toString();
                self.drawChart();
                
                if(str.contains("draw,left"))
				{
                	self.scroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							self.scroll.fullScroll(View.FOCUS_LEFT);
							// Smooth scrolling is turned off after the jump.
							self.scroll.setSmoothScrollingEnabled(false);
						}	
					});
				}
				else
				{
					self.scroll.post(new Runnable()
					{
						@Override
						public void run()
						{
							self.scroll.fullScroll(View.FOCUS_RIGHT);
							self.scroll.setSmoothScrollingEnabled(false);
						}	
					});
				}
            }
        }
    }

	/**
	 * A horizontal scroller that can be frozen through setScrollingEnabled.
	 */
	public class ChartScrollView extends HorizontalScrollView
	{
		private boolean mScrollable = true;
	
		public ChartScrollView(Context context)
		{
			super(context);
		}
	
		public void setScrollingEnabled(boolean enabled)
		{
			mScrollable = enabled;
		}
		
		public boolean isScrollable()
		{
			return mScrollable;
		}
	
		@Override
		public boolean onTouchEvent(MotionEvent ev)
		{
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// While disabled, ACTION_DOWN returns false, so this view does not take the
					// gesture; every other action still goes to the superclass.
					return mScrollable ? super.onTouchEvent(ev) : mScrollable;
				default:
					return super.onTouchEvent(ev);
			}
		}
	
		// Don't intercept touches while scrolling is disabled
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev)
		{
			if (!mScrollable)
				return false;
			else
				return super.onInterceptTouchEvent(ev);
		}
	}
}
