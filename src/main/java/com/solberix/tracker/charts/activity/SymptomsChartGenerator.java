/*
 * Builds a scrollable chart of symptom levels over a 35-day window, plus a list of toggles that
 * choose which symptoms are plotted. The constructor puts a fixed y-axis image beside a horizontal
 * scroll view that holds the chart image. It then loads notes, periods and symptoms from the
 * database, restores or defaults the selection, builds the toggle rows, and queues a delayed draw
 * message. Each draw runs getDates, which fills per-day lists that line up with the window's
 * dates, and then plotChart, which hands those lists to the chart view to render into a bitmap.
 * Scrolling to either edge moves the window by half a page and redraws, while a toggle adds or
 * removes one series without rebuilding the lists.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalvalin.ChartViewSymptoms;
import com.zalvalin.DataUtil;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.ttc.other.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DataCycleUtil;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SymptomsChartGenerator extends LegacyChartGenerator {

	/**
	 * Created by the first plotChart and reused for every later draw and toggle refresh; the
	 * scroll listener reads its chartWidth.
	 */
	private ChartViewSymptoms chartView;
	/**
	 * Palette of 39 RGB triplets. A symptom's color comes from its position in allSymptoms modulo
	 * this length, so the 40th symptom reuses the first color.
	 */
	private final int[][] COLORS = {{241,160,172},{215,199,145},{85,64,98},{248,223,223},{228,80,121},
									{96,73,65},{46,72,90},{249,205,211},{144,68,104},{133,113,78},
									{55,97,120},{196,78,109},{17,123,171},{85,71,60},{117,114,89},
									{133,105,125},{96,191,220},{186,164,146},{92,126,89},{109,168,192},
									{151,148,72},{208,197,175},{224,158,80},{209,225,247},{253,211,99},
									{253,248,234},{167,73,54},{156,192,197},{237,136,55},{179,63,77},
									{137,174,119},{233,106,72},{111,112,113},{147,50,51},{203,204,152},
									{196,34,56},{36,37,38},{125,64,69},{253,221,153}};
	
	/**
	 * Four level labels, one for each level 0 to 3 that getYAxisMap places on the axis; they are
	 * handed to the y-axis view once, when it is created.
	 */
	private final String[] YAXISLABEL = {CommonUtils.getCommonContext().getString(R.string.none),
										CommonUtils.getCommonContext().getString(R.string.light),
										CommonUtils.getCommonContext().getString(R.string.activity_others_fertility_med),
										CommonUtils.getCommonContext().getString(R.string.heavy)};
	/**
	 * The day before the first plotted bar. getDates advances a clone by one day before each bar,
	 * so the window is the 35 days after this date.
	 */
	private Calendar startDateForPlotting;
	/**
	 * Counts half-page shifts into the past. The right-edge shift runs only while this is above
	 * zero, so the view never moves past the first page, which ends today.
	 */
	private int pageNumber;
	
	/**
	 * Per-day lists that getDates rebuilds in step with dates: "Period" or null, "Fertile" or
	 * null, "intimate" or null, the cycle number as text or null, and the symptoms noted that day.
	 */
	private ArrayList<String> daysInPeriod;
	private ArrayList<String> fertileDays;
	private ArrayList<String> intimatePoints;
	private ArrayList<String> dataCycleArray;
	private ArrayList<TempArray> symptomsArray;
	/**
	 * Names of the symptoms to plot: restored from the saved value, or else the five most used,
	 * and then changed by the toggles.
	 */
	private ArrayList<String> selectedSymptoms;
	
	/**
	 * yyyymmdd strings of the plotted days, oldest first; they are also the keys of the x-axis
	 * map.
	 */
	private ArrayList<String> dates;
	/**
	 * Both note maps are keyed by yyyymmdd as text. A symptom value is parsed as comma-separated
	 * id:amount pairs, and an intimacy value of 1 marks an intimate day.
	 */
	private Map<String,String> symptomsNotes;
	private Map<String,String> intimacyNotes;
	/**
	 * Symptom name to every yyyymmdd that has a note for it, across all notes. It drives both the
	 * most-used ranking and the previous-status check.
	 */
	private Map<String,ArrayList<Integer>> selectedSymptomsDatesWithNotes;
	/**
	 * For each selected symptom, whether any of its notes falls before the visible window.
	 * getPointValues unboxes these entries directly, so every plotted symptom needs one.
	 */
	private Map<String,Boolean> symptomExistedPrev;
	
	private ImageView imageChart;
	private ImageView imageCoord;
	private View symptomsView;

	private ArrayList<DataUtil.Days> daysWithPeriod;
	private ArrayList<Symptoms> allSymptoms;
	
	public SymptomsChartGenerator(Context context, DisplayMetrics dm) {
		super(context,dm);
		
		DisplayLogger.instance().debugLog(true, "ChartGenerator", "constructor");
		// Base-class layout constants. X_AXIS_LABEL_WIDTH is the pixel width of one day column,
		// which getXAxisMap and the scroll offsets both use.
		super.NUMBER_OF_BARS_PER_PAGE = 35;
		super.YCOORD_WIDTH = 50;
		super.MARGIN = 20;
		super.CHART_HEIGHT = 250;
		
		super.X_AXIS_LABEL_WIDTH = 35;
		super.Y_AXIS_FONT_SIZE = 12;
		super.X_AXIS_FONT_SIZE = 12;
		
		// Going back 35 days makes the first page end on today, because the bars are the 35 days
		// after this date.
		startDateForPlotting = Calendar.getInstance();
		startDateForPlotting.add(Calendar.DATE, -NUMBER_OF_BARS_PER_PAGE);
		pageNumber = 0;
		daysInPeriod = new ArrayList<String>();
		fertileDays = new ArrayList<String>();
		intimatePoints = new ArrayList<String>();
		dataCycleArray = new ArrayList<String>();
		symptomsArray = new ArrayList<TempArray>();
		selectedSymptoms = new ArrayList<String>();
		dates = new ArrayList<String>();
		symptomsNotes = new HashMap<String,String>();
		intimacyNotes = new HashMap<String,String>();
		selectedSymptomsDatesWithNotes = new HashMap<String,ArrayList<Integer>>();
		symptomExistedPrev = new HashMap<String,Boolean>();
		
		imageChart = new ImageView(context);
		imageCoord = new ImageView(context);
		imageChart.setScaleType(ImageView.ScaleType.FIT_XY);

        final LinearLayout linMain = new LinearLayout(context);
        final LinearLayout linScroll = new LinearLayout(context);
        linMain.setOrientation(LinearLayout.HORIZONTAL);
        chartLayout.setOrientation(LinearLayout.HORIZONTAL);
        linScroll.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3f);
    	LinearLayout.LayoutParams paramsLinScroll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	linMain.setLayoutParams(paramsMain);
    	linScroll.setLayoutParams(paramsLinScroll);

		super.scroll = new ChartScrollView(context);
		scroll.setHorizontalScrollBarEnabled(false);
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
	        @Override
	        public void onScrollChanged() {
	            int scrollX = scroll.getScrollX();
	            // At the left edge, the window moves 17 days back (35/2 in integer division) and
	            // the chart is redrawn with the same 35 columns. The view then jumps 17 columns
	            // in, so the day that was at the left edge stays on screen; with 35-pixel columns
	            // the jump is to 595 pixels.
	            if(scrollX == 0){
	            	DisplayLogger.instance().debugLog(true, "scrolllistener", "first left");
	            	
	            	pageNumber++;
		            
	            	DisplayLogger.instance().debugLog(true, "scrolllistener", "first left");
		            
		            final Handler handler = new Handler();
		            handler.postDelayed(new Runnable() {
		                @Override
		                public void run() {
		                	startDateForPlotting.add(Calendar.DATE, -NUMBER_OF_BARS_PER_PAGE/2);

							drawChart();
		                    scroll.scrollTo(NUMBER_OF_BARS_PER_PAGE/2*getDimension().getXAxisLabelWidth(), scroll.getScrollY());
		                }
		            }, 50);
	            }
	            else if(scrollX == chartView.chartWidth - getDisplayMetrics().widthPixels + coordView.dimension.getYAxisWidth() && pageNumber > 0){
	            	DisplayLogger.instance().debugLog(true, "scrolllistener", "last left");
	            	
	            	pageNumber--;
		            
	            	final Handler handler = new Handler();
		           	handler.postDelayed(new Runnable() {
		               	@Override
		               	public void run() {
		               		// Moving 17 days forward and scrolling to 17 columns minus the visible
		               		// chart width keeps the old right edge at the right side of the
		               		// screen.
		               		startDateForPlotting.add(Calendar.DATE, NUMBER_OF_BARS_PER_PAGE/2);

							drawChart();
		               		scroll.scrollTo(NUMBER_OF_BARS_PER_PAGE/2*getDimension().getXAxisLabelWidth() - getDisplayMetrics().widthPixels + coordView.dimension.getYAxisWidth(), scroll.getScrollY());
		               	}
		            }, 50);
	            }
	        }
	    });
		   
	    // The y-axis image sits outside the scroll view, so the level labels stay fixed while the
	    // day columns scroll.
	    chartLayout.addView(linMain);
	    linMain.addView(imageCoord);
		linMain.addView(scroll);
		scroll.addView(linScroll);
		linScroll.addView(imageChart);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		symptomsView = inflater.inflate(R.layout.activity_choose_symptoms_charts, null);
		otherViewsLayout.addView(symptomsView);

		// Notes, periods and symptoms are read only here. Later draws reuse these copies, and
		// toggling only changes which of them are plotted.
		daysWithPeriod = DataUtil.getDaysInPeriod();
		symptomsNotes.putAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2WithSymptom());
		intimacyNotes.putAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2WithIntimacy());
		allSymptoms = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllSymptoms();
		
		DisplayLogger.instance().debugLog(true, "SymptomGenerator", "constructor allSymptoms->"+allSymptoms);

		// Order matters: gatherPlottingData builds the name-to-dates map that getMostUsedSymptoms
		// ranks, and the selection must be settled before fillSymptomViews sets each toggle's
		// state.
		gatherPlottingData();
		getSavedSelectedSymptoms();
		
		// An empty selection, whether from no saved value or from saved entries that matched
		// nothing, falls back to the five most used symptoms.
		if(selectedSymptoms.size() == 0)
			selectedSymptoms.addAll(getMostUsedSymptoms());
		
		fillSymptomViews();
		
		// The thread only queues a "draw" message on the inherited handler, to arrive 250 ms
		// later.
		Thread drawThread = new Thread(){
			public void run() {
				Message msg = new Message();
				msg.obj = "draw";
				handler.sendMessageDelayed(msg, 250);
			}
		};
		
		drawThread.start();

	}

	/**
	 * The lists must be rebuilt before plotting, because plotChart and the chart view read them by
	 * day index.
	 */
	@Override
	public void drawChart() {
		getDates();
		DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "drawChart->"+dates);
		plotChart();
		
	}

	/**
	 * Saves the selection first, then recycles the bitmaps behind both images. A recycled bitmap
	 * can no longer be drawn, so neither image may be shown again afterwards.
	 */
	public void cleanup() {
    	saveSelectedSymptoms();
    	
		if(imageChart.getDrawable() != null) {
			// The cast relies on the image having been set through setImageBitmap, as plotChart
			// does.
			Bitmap b = ((BitmapDrawable) imageChart.getDrawable()).getBitmap();
	    	if(b != null) {
	    		DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "cleanup bitmap");
	    		b.recycle();
	    	}
		}
		
		if(imageCoord.getDrawable() != null) {
			Bitmap b = ((BitmapDrawable) imageCoord.getDrawable()).getBitmap();
	    	if(b != null) {
	    		DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "cleanup coord bitmap");
	    		b.recycle();
	    	}
		}
	}
	
	private void plotChart() {
		Map<Float, Float> yAxisMap = getYAxisMap();

    	// The y-axis is built once because its levels never change. The chart view's parameters
    	// are set on every draw because the dates change.
    	if(coordView == null){
    		coordView = new YCoordinateView(context);
    		coordView.setYAxisLabelMap(YAXISLABEL);
    		coordView.setChartParameters(getDisplayMetrics(), yAxisMap, getDimension());
    		Bitmap coordBitmap = getCoordBitmap("Symptoms");
    		imageCoord.setImageBitmap(coordBitmap);
    		drawCoordView(coordBitmap);
		}
		
    	if(chartView == null) 
			chartView = new ChartViewSymptoms(context);
    	
    	chartView.setChartParameters(getXAxisMap(), true, yAxisMap, getDimension(), getDisplayMetrics());
    	chartView.addSymptomsPoints(getSymptomsDetailsForPlotting());
    	chartView.addBarsPeriod(daysInPeriod);
    	chartView.addBarsFertile(fertileDays);
    	chartView.addIntimatePoint(intimatePoints);
    	chartView.addCycleDataArray(dataCycleArray);
    	// The bitmap is attached to the image before drawChart paints into it, so the image shows
    	// what is drawn.
    	Bitmap chartBitmap = chartView.getBitmap();
    	imageChart.setImageBitmap(chartBitmap);
    	chartView.setupDrawingObjects();
    	chartView.drawChart(chartBitmap);
	}
	
	/**
	 * The previous-status map is rebuilt before getPointValues reads it. Its reference date is
	 * the first plotted day, the same as in getDates.
	 */
	private void refreshSymptomsPlotted(String symptomName, boolean isAdded){
		// Only the toggled series changes. Its values come from the per-day lists of the last
		// getDates, so they cover the window currently shown.
		if(isAdded) {
			Calendar curentCal = Calendar.getInstance();
			curentCal.setTime(startDateForPlotting.getTime());
    		curentCal.add(Calendar.DAY_OF_YEAR, 1);
    		savePreviousStatusOfVisibleSymptom(curentCal);
			int symptomIndex = getSymptomIndex(symptomName);
	    	int color = getSymptomColor(symptomIndex);
	    	chartView.addSymptomsPoint(symptomName, getPointValues(symptomName), color);
		} else {
			// Removing a series needs no previous-status data.
			chartView.removeSymptomPoint(symptomName);
		}
			
    	chartView.redrawChart();
		scroll.invalidate();

	}

    /**
     * Repaints the chart view and scroll view without rebuilding any per-day data.
     */
    public void redrawChart(){
        chartView.redrawChart();
        scroll.invalidate();
    }

	/**
	 * Builds one series per non-empty selected name, mapping the name to its per-day values and
	 * its color. A name selected twice ends up as a single map entry.
	 */
	private Map<String, Pair<ArrayList<Float>, Integer>> getSymptomsDetailsForPlotting() {
		Map<String, Pair<ArrayList<Float>, Integer>> symptomDetails = new HashMap<String, Pair<ArrayList<Float>, Integer>>();
		for (String name : selectedSymptoms) {
			if(name.length() > 0){
				DisplayLogger.instance().debugLog(true, "getSymptomsDetailsForPlotting", "symptom name->"+name);
				int symptomIndex = getSymptomIndex(name);
		    	int color = getSymptomColor(symptomIndex);
		    	Pair<ArrayList<Float>, Integer> value = new Pair<ArrayList<Float>, Integer>(getPointValues(name), color);
		    	symptomDetails.put(name, value);
			}
		}
		return symptomDetails;
	}

	/**
	 * Rebuilds every per-day list for the 35 days after startDateForPlotting, then marks fertile
	 * days. Each loop pass appends to each list for one day, which keeps their indexes aligned
	 * with dates.
	 */
	private void getDates() {
		daysInPeriod.clear();
		fertileDays.clear();
		intimatePoints.clear();
    	dataCycleArray.clear();
    	symptomsArray.clear();
		dates.clear();
		Calendar calendarToManipulate = (Calendar) startDateForPlotting.clone();
    	ArrayList<String> tempDates = new ArrayList<String>();
    	ArrayList<Integer> periodDaysInRange = new ArrayList<Integer>();
    	
    	// Cycle numbers come from two month tables: the month of the last plotted day (start plus
    	// 35 days) and the month before it. A day in any other month gets null.
    	Calendar daysInCurrentMonthCalendar = Calendar.getInstance();
		daysInCurrentMonthCalendar.setTime(calendarToManipulate.getTime());
		daysInCurrentMonthCalendar.add(Calendar.DAY_OF_YEAR, NUMBER_OF_BARS_PER_PAGE);
		
		Calendar daysInPreviousMonthCalendar = Calendar.getInstance();
		daysInPreviousMonthCalendar.setTime(daysInCurrentMonthCalendar.getTime());
		daysInPreviousMonthCalendar.add(Calendar.MONTH, -1);
		
		// Going to the 1st, adding a month and stepping back a day lands on the month's last day,
		// whose day-of-month is the month length. A window ending in March gives 31 here and 28 or
		// 29 for the previous month.
		daysInCurrentMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
		daysInCurrentMonthCalendar.add(Calendar.MONTH, 1);
		daysInCurrentMonthCalendar.add(Calendar.DAY_OF_MONTH, -1);
		int daysInCurrentMonth = daysInCurrentMonthCalendar.get(Calendar.DAY_OF_MONTH);
		
		daysInPreviousMonthCalendar.set(Calendar.DAY_OF_MONTH, 1);
		daysInPreviousMonthCalendar.add(Calendar.MONTH, 1);
		daysInPreviousMonthCalendar.add(Calendar.DAY_OF_MONTH, -1);
		int daysInPreviousMonth = daysInPreviousMonthCalendar.get(Calendar.DAY_OF_MONTH);
		
		ArrayList<DataCycleUtil.DataCycleContainer> dataCycleCurrentMonth = DataCycleUtil.getDayCycle(daysInCurrentMonth, daysInCurrentMonthCalendar.get(Calendar.MONTH), daysInCurrentMonthCalendar.get(Calendar.YEAR));
		ArrayList<DataCycleUtil.DataCycleContainer> dataCyclePreviousMonth = DataCycleUtil.getDayCycle(daysInPreviousMonth, daysInPreviousMonthCalendar.get(Calendar.MONTH), daysInPreviousMonthCalendar.get(Calendar.YEAR));
		
		
    	// Refreshed for this window before the loop, so that series computed after this draw see
    	// matching statuses.
    	Calendar firstPlottedDay = (Calendar) calendarToManipulate.clone();
    	firstPlottedDay.add(Calendar.DAY_OF_YEAR, 1);
    	savePreviousStatusOfVisibleSymptom(firstPlottedDay);
    	for (int x = 0 ; x < NUMBER_OF_BARS_PER_PAGE ; x++) {
    		calendarToManipulate.add(Calendar.DAY_OF_YEAR, 1);
    		boolean hasPeriod = false;
    		boolean hasDayCycle = false;
    		
    		// Each table is indexed by day of month minus one. The size, month and year checks
    		// stop days from another month reading it.
    		if(dataCycleCurrentMonth != null && !dataCycleCurrentMonth.isEmpty() && (calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) < dataCycleCurrentMonth.size()  && calendarToManipulate.get(Calendar.MONTH) == daysInCurrentMonthCalendar.get(Calendar.MONTH) && calendarToManipulate.get(Calendar.YEAR) == daysInCurrentMonthCalendar.get(Calendar.YEAR)){
        		if(dataCycleCurrentMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) != null){
        			dataCycleArray.add(dataCycleCurrentMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1).getNumber()+"");
            		hasDayCycle = true;
        		}
        	}
        	
        	if(dataCyclePreviousMonth != null && !dataCyclePreviousMonth.isEmpty() && (calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) < dataCyclePreviousMonth.size() && calendarToManipulate.get(Calendar.MONTH) == daysInPreviousMonthCalendar.get(Calendar.MONTH) && calendarToManipulate.get(Calendar.YEAR) == daysInPreviousMonthCalendar.get(Calendar.YEAR)){
        		if(dataCyclePreviousMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1) != null){
        			dataCycleArray.add(dataCyclePreviousMonth.get(calendarToManipulate.get(Calendar.DAY_OF_MONTH) - 1).getNumber()+"");
            		hasDayCycle = true;
        		}
        	}
        	
        	if(!hasDayCycle)
            	dataCycleArray.add(null);
    		
    		// A day is a period day when it falls between a period's start and start plus duration
    		// minus one, inclusive. For example, a 5-day period starting on the 10th covers the
    		// 10th through the 14th. Each matching start is recorded once for the fertile pass.
    		for (DataUtil.Days ds : daysWithPeriod) {
    			if(!hasPeriod) {
    				Calendar d = CalendarViewUtils.getCalendarFromYyyymmdd(ds.getStartDate());
    				Calendar endDate = (Calendar) d.clone();
    				endDate.add(Calendar.DAY_OF_YEAR, (ds.getDuration() - 1));
    				int startYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(d);
    				int endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(endDate);
					int currentYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate);
    				if(currentYyyymmdd >= startYyyymmdd && currentYyyymmdd <= endYyyymmdd){
    					if(periodDaysInRange.indexOf(startYyyymmdd) == -1)
	    					periodDaysInRange.add(startYyyymmdd);
    					daysInPeriod.add("Period");
    					hasPeriod = true;
    				}
    			}
    		}
    		
    		if(!hasPeriod) 
    			daysInPeriod.add(null);
    		
    		// Each pair is split at ':' into id and amount. An amount that is not a number is kept
    		// as -1, and each id is turned into a name to match against the selection.
    		String symptomValue = symptomsNotes.get(CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate)+"");
    		if(symptomValue != null){
    			String[] symplomS = symptomValue.split(",");
    			TempArray tm = new TempArray();
    			for(int i = 0; i < symplomS.length; i++){
    	    		String id = symplomS[i].split(":")[0];
        			String amount = symplomS[i].split(":")[1];
        			int amountInt = -1;
        			try{
        				amountInt = Integer.valueOf(amount);
        			}catch(NumberFormatException e){
        				e.printStackTrace();
        			}
    				String name = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomNameById(id);
    				DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getDates:symptom name->"+name);
    				tm.add(new DataUtil.SimpleSymptom(name, amountInt));
    			}
    			if(!tm.isEmpty())
    				symptomsArray.add(tm);
    		} else {
    			// A day without a note adds null, so the days after it keep their index.
    			symptomsArray.add(null);
    		}
    		
    		String intimateValue = intimacyNotes.get(CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate)+"");
    		// Only the value 1 marks the day; any other value gets null.
    		if(intimateValue != null && Integer.valueOf(intimateValue) == 1) 
    			intimatePoints.add("intimate");
    		else 
    			intimatePoints.add(null);
    		
    		String dateToBeAdded = CalendarViewUtils.getYyyymmddFromCalendar(calendarToManipulate) +"";
    		tempDates.add(dateToBeAdded);
        }
    	
    	dates.addAll(tempDates);
    	// Every day starts with a null fertile flag; the pass below sets some of them to
    	// "Fertile".
    	for(int x = 0; x < daysInPeriod.size(); x++)
    		fertileDays.add(null);
    	
    	// yyyymmdd integers compare in date order, so these two values bound the window for the
    	// fertile check.
    	int maxDateYyyymmdd = Integer.valueOf(dates.get(dates.size()-1));
    	int minDateYyyymmdd = Integer.valueOf(dates.get(0));
    	
    	//gather fertile days for the range visible
    	DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "getDates periodDaysInRange->"+periodDaysInRange);
    	// Adding the period before the first visible start and the one after the last lets fertile
    	// windows of neighbouring cycles show at the edges. With one visible period, both lookups
    	// use that period; with none, no fertile days are marked.
    	if(periodDaysInRange.size() == 1){
    		int firstRange = periodDaysInRange.get(0);
    		Periods period = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodBeforePeriodStartDate(firstRange);
    		if(period != null)
    			periodDaysInRange.add(0, period.getYyyymmdd());
    		
    		period = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodStartAfterPeriodStartDate(firstRange);
    		if(period != null)
    			periodDaysInRange.add(periodDaysInRange.size(), period.getYyyymmdd());
    	}else if(periodDaysInRange.size() > 1){
    		int firstRange = periodDaysInRange.get(0);
    		Periods period = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodBeforePeriodStartDate(firstRange);
    		if(period != null)
    			periodDaysInRange.add(0, period.getYyyymmdd());
    		
    		int lastRange = periodDaysInRange.get(periodDaysInRange.size() - 1);
    		
    		period = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodStartAfterPeriodStartDate(lastRange);
    		if(period != null)
    			periodDaysInRange.add(periodDaysInRange.size(), period.getYyyymmdd());
    	}
    	
    	DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "getDates periodDaysInRange->"+periodDaysInRange);
		// Each period's fertile window runs from five days before its ovulation date to one day
		// after, inclusive. Ovulation on the 14th marks the 9th through the 15th, wherever those
		// days fall in the window.
		for(int day : periodDaysInRange) {
			DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "getDates day->"+day);
    		int ovulationDateForPeriod = getOvulationYyyymmddForPeriod(day, TTCManager.isTTCModeEnabled());
    		DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "getDates ovulationDateForPeriod->"+ovulationDateForPeriod);
    		Calendar ovulationDay = CalendarViewUtils.getCalendarFromYyyymmdd(ovulationDateForPeriod);
    		Calendar fertileStartDay = (Calendar) ovulationDay.clone();
    		fertileStartDay.add(Calendar.DATE, -5);
    		Calendar fertileEndDay = (Calendar) ovulationDay.clone();
    		fertileEndDay.add(Calendar.DATE, 1);
    		int fertileEnd = CalendarViewUtils.getYyyymmddFromCalendar(fertileEndDay);
    		int fertileDayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(fertileStartDay);
    		DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "getDates getting fertile->"+fertileDayYyyymmdd);
    		// The walk advances a Calendar rather than the integer, so it rolls correctly over
    		// month ends.
    		while (fertileDayYyyymmdd <= fertileEnd) {
    			if(fertileDayYyyymmdd >= minDateYyyymmdd && fertileDayYyyymmdd <= maxDateYyyymmdd){
    				int dayIndex = dates.indexOf(fertileDayYyyymmdd+""); 
    				if(dayIndex > -1)
    					fertileDays.set(dayIndex, "Fertile");
    			}
    			fertileStartDay.add(Calendar.DATE, 1);
    			fertileDayYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(fertileStartDay);
    		}
    	}
	}
	
	/**
	 * Walks symptomsArray day by day. Each matching note adds its amount; a day without a match
	 * adds one gap marker.
	 */
	private ArrayList<Float> getPointValues(String symptomName) {
		ArrayList<Float> temp = new ArrayList<Float>();
		boolean hasPoints = false;
		DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getPointValues:symptomName->"+symptomName);
		for(TempArray tm : symptomsArray){
			boolean hasValue = false;
			if(tm != null){
				for(int c = 0; c < tm.size(); c++){
					DataUtil.SimpleSymptom ss = tm.get(c);
					if(ss != null && ss.getName().equals(symptomName)){
						DisplayLogger.instance().debugLog(true, "SymptomGenerator", "getPointValues:ss.getName()->"+ss.getName());
						temp.add((float)ss.getAmount());
						hasValue = true;
						hasPoints = true;
					}
				}
			}
			if(temp == null) 
				temp = new ArrayList<Float>();
			// Gap markers are -2 until the symptom has appeared, either earlier in the window or
			// before it, and -1 after that. With no earlier notes and notes on days 3 and 5, days
			// 1 and 2 get -2, while day 4 and the days after 5 get -1.
			if(!hasValue){
				boolean hasPrev = symptomExistedPrev.get(symptomName);
				if(hasPoints == false && hasPrev == false)
					temp.add(-2f);
				else
					temp.add(-1f);
			}
		}
		
		return temp;
	}
	
	/**
	 * Inverts the date-keyed notes into name to dates. A symptom repeated within one note adds
	 * that date twice, and dates follow HashMap key order rather than date order.
	 */
	private void gatherPlottingData() {
		selectedSymptomsDatesWithNotes.clear();
    	Set<String> keySet = symptomsNotes.keySet();
    	Iterator<String> iterator = keySet.iterator();
    	while(iterator != null && iterator.hasNext()) {
    		String keyDate = iterator.next();
    		String symptomValue = symptomsNotes.get(keyDate);
    		String[] symptomS = symptomValue.split(",");
    		
    		for(int i = 0; i < symptomS.length; i++){
    			String id = symptomS[i].split(":")[0];
    			String symptomName = ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomNameById(id);
    			ArrayList<Integer> datesList = selectedSymptomsDatesWithNotes.get(symptomName);
    			if(datesList == null) {
    				datesList = new ArrayList<Integer>();
    				selectedSymptomsDatesWithNotes.put(symptomName, datesList);
    			}
    			datesList.add(Integer.valueOf(keyDate));
    		}
    	}
	}
	
	/**
	 * Ranks symptoms by how many dates they were noted on, highest first, then pads and trims the
	 * list to five names.
	 */
	private ArrayList<String> getMostUsedSymptoms() {
		ArrayList<String> mostUsedSymptom =  new ArrayList<String>();
		ArrayList<Integer> mostUsedCount  =  new ArrayList<Integer>();
		
		Iterator<String> iterator = selectedSymptomsDatesWithNotes.keySet().iterator();
		while(iterator != null && iterator.hasNext()){
			String key = iterator.next();
			int numbers = selectedSymptomsDatesWithNotes.get(key).size();
			DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getMostUsed: mostUsedSymptom->"+ mostUsedSymptom);
			DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getMostUsed: mostUsedCount->"+ mostUsedCount);
			
			int counter = 0;
			// The search skips only strictly larger counts, so a tie puts the newer key first.
			// With A=4, B=7 and C=4 seen in that order, the list becomes B, C, A.
			while(counter < mostUsedCount.size()){
				if(mostUsedCount.get(counter) > numbers){
					counter++;
				}else{
					break;
				}
			}
			
			mostUsedSymptom.add(counter, key);
			mostUsedCount.add(counter,numbers);
			
			DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getMostUsed: mostUsedSymptom->"+ mostUsedSymptom);
			DisplayLogger.instance().debugLog(false, "SymptomGenerator", "getMostUsed: mostUsedCount->"+ mostUsedCount);
		}
		
		// With fewer than five, symptoms not yet listed are added in allSymptoms order until there
		// are five.
		if(mostUsedSymptom.size() < 5){
			for(Symptoms symp: allSymptoms){
				if(mostUsedSymptom.indexOf(symp.getName()) == -1){
					mostUsedSymptom.add(symp.getName());
					if(mostUsedSymptom.size() == 5){
						break;
					}
				}
			}
		}
		
		ArrayList<String> selected = new ArrayList<String>();
		selected.addAll(mostUsedSymptom.subList(0, Math.min(5, mostUsedSymptom.size())));
				
		return selected;
	}
	
	/**
	 * A saved value containing ';' is read as symptom ids. Otherwise it is read as comma-separated
	 * names, and an entry matching no name is tried as a single id. Entries that match no known
	 * symptom are dropped.
	 */
	private void getSavedSelectedSymptoms(){
		// For a single selected symptom, saveSelectedSymptoms writes a lone id with no ';'. That
		// value takes the comma branch and is resolved by its id fallback.
		String savedSelectedSymptoms = ApplicationPeriodTrackerLite.getSelectedSymptoms();
		if(savedSelectedSymptoms.length() > 0){
			DisplayLogger.instance().debugLog(true, "getSymptomsDetailsForPlotting", "savedSelectedSymptoms: ->"+savedSelectedSymptoms);
			
			if(savedSelectedSymptoms.contains(";")){
				List<String> idsArray = Arrays.asList(savedSelectedSymptoms.split(";"));
				for(String idString:idsArray){
					String symptomName =getSymptomName(idString);
					if(symptomName.length() > 0 && getSymptomIndex(symptomName) != -1)
						selectedSymptoms.add(symptomName);
				}
			} else {
				ArrayList<String> tempSelectedSymps = new ArrayList<String>();
				tempSelectedSymps.addAll(Arrays.asList(savedSelectedSymptoms.split(",")));
				for(String savedSymptom: tempSelectedSymps) {
					DisplayLogger.instance().debugLog(true, "getSymptomsDetailsForPlotting", "saved symptom: ->"+savedSymptom);
					if(getSymptomIndex(savedSymptom) != -1)
						selectedSymptoms.add(savedSymptom);
					else if(getSymptomName(savedSymptom).length() > 0)
						selectedSymptoms.add(getSymptomName(savedSymptom));
				}
			}
			DisplayLogger.instance().debugLog(true, "SymptomsGenerator", " getSavedSelectedSymptoms: selectedSymptoms->"+selectedSymptoms);
		}
	}
	
	/**
	 * Stores the selected ids joined by ';', so ids 3 and 7 become "3;7"; names with no id are
	 * skipped. An empty selection stores an empty string, which makes the next load fall back to
	 * the most used symptoms.
	 */
	private void saveSelectedSymptoms() {
		StringBuilder builder = new StringBuilder();
		String[] tempSelectedSympsArray = selectedSymptoms.toArray(new String[0]);
		if (tempSelectedSympsArray.length > 0) {
			for ( String symptom : tempSelectedSympsArray )
			{
				String idString = getSymptomIdString(symptom);
				if(idString.length() > 0){
					builder.append(idString);
					builder.append(";");
				}
			}
			// Drops the trailing separator left by the loop.
			builder.deleteCharAt(builder.length() - 1);
			DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "saveSelectedSymptoms: selectedSymptomsString->"+builder.toString());
		}
		
		ApplicationPeriodTrackerLite.setSelectedSymptoms(builder.toString());
	}

	/**
	 * Maps levels 3 down to 0 to y pixel positions, with the highest level at the top margin. For
	 * a chart height of 250 and a margin of 20, each step is about 63 pixels, giving roughly 20,
	 * 83, 146 and 210. The value drops by exactly 1 each time, so the loop runs four times.
	 */
	private Map<Float, Float> getYAxisMap() {
		Map<Float, Float> yAxisValues = new HashMap<Float, Float>();
		int maxYValue = 3;
		int minYValue = 0;
		int range = 3;
		
		float addend = ((float)maxYValue - (float)minYValue) / (float)(range);
		float dataHeight = (getDimension().getChartHeight() - (getDimension().getMargin() * 3)) / range;
		float yLoc = 0;
		int top = getDimension().getMargin();
		int counter =0;
		float yValue = maxYValue;
		while(yValue >= minYValue) {
    		yLoc = (top + counter * dataHeight);
			yAxisValues.put(yValue, yLoc);
			yValue -= addend;
			counter++;
		}
		return yAxisValues;
	}
	
	/**
	 * Each date key gets its column's left and right x edges; with 35-pixel columns, the third
	 * date spans 70 to 105.
	 */
	private Map<String, Pair<Float, Float>> getXAxisMap() {
		Map<String, Pair<Float, Float>> xAxisValues=new HashMap<String, Pair<Float,Float>>();
		
		int NUMBER_OF_BARS = dates.size(); 
		int barWidth = getDimension().getXAxisLabelWidth();
		
		for(int i = 0; i < NUMBER_OF_BARS; i++) {
			float xLoc1 = (i * barWidth);
			float xLoc2 = (i * barWidth) + barWidth;
			
			xAxisValues.put(dates.get(i), new Pair<Float, Float>(xLoc1, xLoc2));
		}
		return xAxisValues;	
	}
	
	/**
	 * Builds one row per known symptom, showing its translated name and a toggle in the symptom's
	 * color. The toggle's tag keeps the untranslated name, which is what the selection and chart
	 * use.
	 */
	private void fillSymptomViews(){
		LinearLayout layoutForInflateStatic = (LinearLayout) symptomsView.findViewById(R.id.layout_for_inflate_static);

		LayoutInflater inflaterStatic = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowViewStatic = null; 
		View separatorViewStatic = null;
		
		LinearLayout mainStatic = new LinearLayout(context);
		mainStatic.setOrientation(LinearLayout.VERTICAL); 
		mainStatic.removeAllViews();
		layoutForInflateStatic.removeAllViews();
		layoutForInflateStatic.addView(mainStatic);
		for(int i = 0; i < allSymptoms.size(); i++) {
			final Symptoms s = allSymptoms.get(i);
			String symptomName = s.getName();
			int symptomIndex = getSymptomIndex(symptomName);
			final int symptomColor = getSymptomColor(symptomIndex);
			
			rowViewStatic = inflaterStatic.inflate(R.layout.list_add_new_symptom, null, true);
			rowViewStatic.setClickable(false);
			
			separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
			
			TextView textView = (TextView) rowViewStatic.findViewById(R.id.textview_symptom_name);
			textView.setText(TranslationHelper.getTranslation(s.getName(), context));
			
			boolean symptomSelected = isSymptomSelected(symptomName);
			final ToggleButton toggle = (ToggleButton) rowViewStatic.findViewById(R.id.toggle);
			setSymptomButtonBackground(toggle, symptomColor, symptomSelected);
			// The checked state is set before the listener is attached. Building the rows
			// therefore does not call refreshSymptomsPlotted, which needs chartView.
			toggle.setChecked(symptomSelected);
			toggle.setTag(symptomName);
			toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					String symptomName = (String) buttonView.getTag();
					DisplayLogger.instance().debugLog(true, "SymptomsGenerator", "isChecked->"+isChecked);
					
					// The selection is updated before the refresh, so the rebuilt previous-status
					// map includes the new name.
					if(isChecked) {
						selectSymptom(symptomName);
						int index = getSymptomIndex(symptomName);
						int symptomColor = getSymptomColor(index);
						setSymptomButtonBackground((ToggleButton)buttonView, symptomColor, isChecked);
					} else {
						deselectSymptom(symptomName);
						setSymptomButtonBackground((ToggleButton)buttonView, 0, isChecked);
					}
					refreshSymptomsPlotted(symptomName, isChecked);
				}
			});
			
			mainStatic.addView(rowViewStatic);
			mainStatic.addView(separatorViewStatic);
		}
		// Removes the separator added after the last row.
		mainStatic.removeView(separatorViewStatic);
	}
	
	/**
	 * Matches names case-insensitively.
	 */
	private boolean isSymptomSelected(final String name) {
		for(final String sName : selectedSymptoms) {
			if(sName.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
	
	private void selectSymptom(final String name) {
		selectedSymptoms.add(name);
	}
	
	private void deselectSymptom(final String name) {
		selectedSymptoms.remove(name);
	}
	
	/**
	 * Returns the position in allSymptoms (case-insensitive), or -1 when absent. The same symptom
	 * therefore gets the same color in its toggle and on the chart.
	 */
	private int getSymptomIndex(final String name) {
		int index = 0;
		for(final Symptoms s : allSymptoms) {
			if(s.getName().equalsIgnoreCase(name))
				return index;
			index++;
		}
		return -1; 
	}
	
	/**
	 * Expects a non-negative index, since % keeps the sign of a negative one.
	 */
	private int getSymptomColor(final int symptomIndex) {
		final int colorIndex = (symptomIndex % COLORS.length);
		return Color.rgb(COLORS[colorIndex][0], COLORS[colorIndex][1], COLORS[colorIndex][2]);
	}
	

	/**
	 * An unchecked button gets the off background with a white fill, so the color passed in is not
	 * used then.
	 */
	private void setSymptomButtonBackground(final ToggleButton button, final int symptomColor, boolean isChecked) {
		if(isChecked) {
			button.setBackgroundResource(R.drawable.bg_custom_switch_on);
			LayerDrawable layer = (LayerDrawable) button.getBackground();
			GradientDrawable drawable1 = (GradientDrawable) layer.getDrawable(0);
			drawable1.setColor(symptomColor);
		} else {
			button.setBackgroundResource(R.drawable.bg_custom_switch_off);
			LayerDrawable layer = (LayerDrawable) button.getBackground();
			GradientDrawable drawable1 = (GradientDrawable) layer.getDrawable(0);
			drawable1.setColor(Color.WHITE);
		}
	}
	
	/**
	 * Steps the given calendar back a day and marks each selected symptom true when any of its
	 * note dates is on or before that day. It then steps forward again, so the caller's calendar
	 * is left as passed. The map is cleared first, so deselected names do not linger.
	 */
	private void savePreviousStatusOfVisibleSymptom(Calendar curentCal){
		curentCal.add(Calendar.DATE, -1);
		symptomExistedPrev.clear();
		for(int i = 0; i < selectedSymptoms.size(); i++){
			String symptomName = selectedSymptoms.get(i);
			symptomExistedPrev.put(symptomName, false);
			
			ArrayList<Integer> dateList = selectedSymptomsDatesWithNotes.get(symptomName);
			if(dateList != null){
				for(Integer yyyymmdd: dateList){
					if(yyyymmdd <= CalendarViewUtils.getYyyymmddFromCalendar(curentCal)){
						symptomExistedPrev.put(symptomName, true);
						break;
					}
				}
			}
		}
		curentCal.add(Calendar.DATE, 1);
	}
	
	/**
	 * Returns an empty string when no id matches. A non-numeric idString throws, and the exception
	 * is caught once for every symptom checked.
	 */
	private String getSymptomName(String idString){
		String name = "";
		for(Symptoms symptom: allSymptoms){
			try{
				if(symptom.getId() == Integer.valueOf(idString)){
					name = symptom.getName();
					break;
				}
			}catch(NumberFormatException ex){
				ex.printStackTrace();
			}
		}
			
		return name;
	}

	/**
	 * Matches names case-insensitively and returns an empty string when none match.
	 */
	private String getSymptomIdString(String symptomName){
		String s = "";
		for(Symptoms symptom: allSymptoms){
			if(symptom.getName().equalsIgnoreCase(symptomName)){
				s = symptom.getId()+"";
				break;
			}
		}
		
		return s;
	}
	/**
	 * The symptoms noted on one plotted day, each with the name and amount parsed in getDates.
	 */
	private class TempArray{
		
		private ArrayList<DataUtil.SimpleSymptom> ssArray;
		
		public TempArray(){
			ssArray = new ArrayList<DataUtil.SimpleSymptom>();
		}
		
		public void add(DataUtil.SimpleSymptom s){
			ssArray.add(s);
		}
		
		public DataUtil.SimpleSymptom get(int i){
			return ssArray.get(i);
		}
		
		public int size(){
			return ssArray.size();
		}
		
		public boolean isEmpty(){
			return ssArray.isEmpty();
		}
	}
}
