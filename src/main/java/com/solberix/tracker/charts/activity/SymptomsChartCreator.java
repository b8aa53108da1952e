/*
 * Builds a vertical stack of three chart rows that chart how often the most-recorded symptoms were
 * noted over up to six recent date ranges. processChartData reads the symptom notes for each
 * range, keeps the three top symptom ids, turns each into a dated count series and derives one
 * shared set of y-axis labels; drawChart then pushes those labels and one line item per range into
 * each row's axis view and horizontal list. getYLocOfPoint converts a count into a vertical pixel
 * position using those labels, so processChartData must run before drawChart.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvalin.ChartDimension;
import com.zalvalin.ChartPoint;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.ChartViewAdapter;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;
import com.solberix.tracker.widgets.ChartDrawingObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SymptomsChartCreator
{
	/**
	 * Base tag for the rows; the three rows built in the constructor are tagged 1000, 1001 and
	 * 1002.
	 */
	private final int INDEX_TAG = 1000;
	int CHART_HEIGHT ;
	private final int LINE_COLOR = 0xFF145B6C;
	int MARGIN = CommonUtils.convertToPixels(15);
	private final float X_AXIS_GAP = CommonUtils.convertToPixels(5);//space between two indicators on X axis
	int X_AXIS_COLUMN_WIDTH;
	/**
	 * Extremes across every series, which the y-axis labels are spread between; both start at zero
	 * and are only widened, never reset, by extractDataForPlotting.
	 */
	private int maxSymptomCount;
	private int minSymptomCount;
	int Y_AXIS_FONT_SIZE;
	private Context context;
	private LinearLayout chartLayout;
	int YCOORD_WIDTH;
	int HIGHLIGHT_WIDTH;
	/**
	 * One label set shared by all rows, so every symptom is drawn on the same scale.
	 */
	private ArrayList<YCoordinateView.YData> yCoordData;

	/**
	 * Series in the order given by getTop3SymptomIds; entry i is drawn into child row i of
	 * chartLayout.
	 */
	private ArrayList<SymptomChartData> mostFrequentUsedSymptoms;

	public SymptomsChartCreator(Context context,DisplayMetrics metrics, int chartHeight)
	{
		this.context = context;
		DisplayLogger.instance().debugLog(true,"**** SymptomsGenerator","constructor");
		YCOORD_WIDTH = metrics.widthPixels -  CommonUtils.convertToPixels(50);
		CHART_HEIGHT = chartHeight;
		// A width of 960 pixels gives 120-pixel columns; the list in each row is six columns wide.
		X_AXIS_COLUMN_WIDTH  = YCOORD_WIDTH/8;
		// The product is truncated once, so a scaled density of 2.625 gives 34.
		Y_AXIS_FONT_SIZE = (int) (metrics.scaledDensity * 13);
		HIGHLIGHT_WIDTH = X_AXIS_COLUMN_WIDTH * 4;


		yCoordData = new ArrayList<>();
		mostFrequentUsedSymptoms = new ArrayList<>();
		chartLayout = new LinearLayout(context);
		chartLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		chartLayout.setOrientation(LinearLayout.VERTICAL);
		// The rows exist before any data is loaded, so getChartView can be attached right after
		// construction.
		for(int i = 0; i < 3 ;i++)
		{
			chartLayout.addView(getChartLayout(INDEX_TAG+i), i);
		}


	}

	/**
	 * A new dimension object is built on each call from the current size fields, so all callers
	 * see the same geometry.
	 */
	private ChartDimension getDimension(){
		return new ChartDimension(CHART_HEIGHT,MARGIN,X_AXIS_COLUMN_WIDTH - (MARGIN/2), YCOORD_WIDTH ,X_AXIS_COLUMN_WIDTH,(int)X_AXIS_GAP,CommonUtils.convertToPixels(12));
	}

	private View getChartLayout(int tag)
	{
		ChartDimension dimension = getDimension();
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				dimension.getChartHeight());
		final View chartView = ViewGenerator.inflateView(context, R.layout.chart_view);
		chartView.setTag(tag);

		RelativeLayout.LayoutParams linearparams  = new RelativeLayout.LayoutParams(
				X_AXIS_COLUMN_WIDTH * 6,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The list is six columns wide and pinned to the row's end edge.
		linearparams.addRule(RelativeLayout.ALIGN_PARENT_END);

		YCoordinateView ycoordinateView = (YCoordinateView)chartView.findViewById(R.id.ycoordinateview);
		ViewGroup.MarginLayoutParams params1 = new RelativeLayout.LayoutParams(
				dimension.getYAxisWidth(),
				dimension.getChartHeight() + (dimension.getMargin()*2));
		ycoordinateView.setLayoutParams(params1);
		ycoordinateView.setBackgroundColor(Color.YELLOW);

		ChartViewAdapter chartViewAdapter = new ChartViewAdapter(dimension,null);
		RecyclerView chartRecyclerView = (RecyclerView) chartView.findViewById(R.id.recyclerview_chart);
		// With reverseLayout set on a horizontal list, item 0, the newest range, sits at the end
		// edge and older ranges extend toward the start.
		chartRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
		chartRecyclerView.setLayoutParams(linearparams);

		chartRecyclerView.setAdapter(chartViewAdapter);
		RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		};
		return chartView;
	}

	public void processChartData()
	{
		ArrayList<Map<String,Object>> symptomsData = getSymptomsRecordedForCharting();
		ArrayList<String> top3Symptoms = Symptoms.getTop3SymptomIds(symptomsData);
		extractDataForPlotting(symptomsData, top3Symptoms);
		generateYAxisData();
	}

	private void extractDataForPlotting(ArrayList<Map<String,Object>> symptomData , ArrayList<String> top3SymptomsId)
	{
		// Only the series list is cleared here; the min and max counts keep their earlier values.
		mostFrequentUsedSymptoms.clear();

		for(String id : top3SymptomsId)
		{
			ArrayList<Map<String,Integer>> values = new ArrayList<>();
			for(Map<String,Object> item : symptomData)
			{
				// Each item holds the per-symptom count map built in
				// getSymptomsRecordedForCharting and the range's end date.
				Map<String,Integer> symptomsRecorded = (Map<String,Integer>)item.get("symptoms");
				Set<String> symptoms = symptomsRecorded.keySet();
				int count = 0;
				for(String symptomId : symptoms)
				{
					// Ids are matched ignoring case, and counts from keys that differ only in case
					// are added together.
					if(id.equalsIgnoreCase(symptomId))
					{
						count = count+symptomsRecorded.get(symptomId);
					}
				}
				Map<String,Integer> correctedData = new HashMap<>();
				correctedData.put("date",(Integer)item.get("date"));
				correctedData.put("count",count);
				// Every range gets an entry, with a count of zero when the symptom was not noted,
				// so all series have the same length and date order.
				values.add(correctedData);
				if(count > maxSymptomCount)
				{
					maxSymptomCount = count;
				}
				if(count < minSymptomCount)
				{
					minSymptomCount = count;
				}

			}
			mostFrequentUsedSymptoms.add(new SymptomChartData(id,values));
		}
	}

	private void generateYAxisData()
	{
		yCoordData.clear();
		int numOfRows = 4;
		// With max 8 and min 0 the step is 2, giving the labels 8, 6, 4, 2 and 0, from the top
		// down.
		float labelDifference = (float)(maxSymptomCount - minSymptomCount)/numOfRows;
		float spaceBetweenLabel = getDimension().getChartHeight()/numOfRows;
		float currLabel =  maxSymptomCount;
		int i = 0;
		// The top label is shifted down by 70% of two margins from the top of the axis view.
		float offset = (getDimension().getMargin()*2) * 0.7f;

		// If max equals min the step is zero, so a single label is added before the break below.
		while ((currLabel >= minSymptomCount))
		{
			yCoordData.add(new YCoordinateView.YData(currLabel, ((i * spaceBetweenLabel)+offset)));
			currLabel = currLabel - labelDifference;
			i++;
			// a zero step would never leave the loop
			if (labelDifference <= 0)
			{
				break;
			}
		}
	}

	// Maps a count to its vertical position by interpolating between the y-axis labels
	protected float getYLocOfPoint(float record){
		float loc = -1;
		// Labels are in descending order, so the walk stops at the first exact match or at the
		// first pair that brackets the record.
		for(int i = 0; i < yCoordData.size(); i++){
			YCoordinateView.YData data = yCoordData.get(i);
			if(data.getyValue() == record){
				loc = data.getyLocation();
				break;
			}
			else{
				// This is reached only when there is a single label and it does not match, so the
				// result stays -1; an empty label list also returns -1.
				if (i + 1 >= yCoordData.size()) {
					break;
				}
				YCoordinateView.YData nextData = yCoordData.get(i+1);
				// When the next label is the last one, its pair is used even when the record lies
				// outside it, so the position is extrapolated.
				if (i + 1 == yCoordData.size() - 1 || nextData.getyValue() < record) {
					float pointValue = data.getyValue();
					float nextY = nextData.getyLocation();
					float thisY = data.getyLocation();
					// With label 8 at 100 px and label 6 at 150 px, a record of 7 gives 100 - (-50
					// / 2) * 1 = 125; the result is truncated to a whole pixel.
					loc = (int) (thisY - ((thisY - nextY) / (pointValue - nextData.getyValue()) * (pointValue - record)));
					break;
				}

			}
		}
		DisplayLogger.instance().debugLog(false,"ChartView","getYLocOfPoint->"+record);
		DisplayLogger.instance().debugLog(false,"ChartView","getYLocOfPoint->"+loc);
		return loc;
	}

	private ArrayList<Map<String,Object>> getSymptomsRecordedForCharting()
	{
		Calendar currentCal = CommonUtils.getTodayCalendar();
		final int NUMBER_OF_BANKS = 6;
		ArrayList<Pair<Calendar,Calendar>> calendarPair = new ArrayList<>();

		// Period starts arrive newest first, so each range ends where the newer period began.
		ArrayList<Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();
		if (periods.size() > 0) {
			for (int i = 0; i < Math.min(periods.size(), NUMBER_OF_BANKS); i++) {
				Calendar highCal = null;
				Calendar lowCal = null;
				// The first range runs from today back to the day before the latest period start;
				// each later range runs from the previous start back to the day before its own
				// start.
				if (i == 0) {
					highCal = currentCal;
					lowCal = CalendarViewUtils.getCalendarFromYyyymmdd(periods.get(i).getYyyymmdd());
					lowCal.add(Calendar.DATE, -1);
				} else {
					highCal = CalendarViewUtils.getCalendarFromYyyymmdd(periods.get(i - 1).getYyyymmdd());
					lowCal = CalendarViewUtils.getCalendarFromYyyymmdd(periods.get(i).getYyyymmdd());
					lowCal.add(Calendar.DATE, -1);
				}

				calendarPair.add(new Pair<>(highCal, lowCal));
			}
		}
		else {
			// Without any periods, six month-long windows are used: the first goes from today back
			// to one month and one day ago, and the second from one month ago back to two months
			// and one day ago.
			for (int i = 0; i < NUMBER_OF_BANKS; i++) {
				int startMonthOffset;
				int endMonthOffset;
				if (i == 0) {
					startMonthOffset = 0;
					endMonthOffset = -1;
				} else {
					startMonthOffset = -(i);
					endMonthOffset = startMonthOffset - 1;
				}
				// Each bound is a clone, because add changes a Calendar in place and currentCal is
				// reused on every pass.
				Calendar highCal = (Calendar) currentCal.clone();
				highCal.add(Calendar.MONTH, startMonthOffset);

				Calendar lowcal = (Calendar) currentCal.clone();
				lowcal.add(Calendar.MONTH, endMonthOffset);
				lowcal.add(Calendar.DAY_OF_MONTH, -1);


				calendarPair.add(new Pair<>(highCal, lowcal));
			}
		}
		ArrayList<Map<String,Object>> result = new ArrayList<>();

		for(Pair<Calendar,Calendar> calPair : calendarPair)
		{
			Map<String, Integer> res = Symptoms.getSymptomsCountMap(Ptnotes2.getSymptomNotesForTimeRange(
					CalendarViewUtils.getYyyymmddFromCalendar(calPair.second),
					CalendarViewUtils.getYyyymmddFromCalendar(calPair.first)));

			// Ranges with no symptom notes are dropped, so there may be fewer than six entries and
			// the gaps between them can be uneven.
			if(res.size() > 0)
			{
				Map<String,Object> temp = new HashMap<>();
				temp.put("symptoms",res);
				// The entry is dated by the newer end of its range, and the list keeps
				// newest-first order.
				temp.put("date",CalendarViewUtils.getYyyymmddFromCalendar(calPair.first));
				result.add(temp);
			}

		}
		return result;
	}

	private ArrayList<ChartData> generateChartData(SymptomChartData symptomChartData)
	{
		// Both ends of each line sit half a column in from the item's edge.
		final int borderGap = getDimension().getxAxisColumnWidth()/2;
		ArrayList<ChartData> chartData = new ArrayList<>();
		if(symptomChartData != null)
		{
			final ArrayList<Map<String, Integer>> pointRecords = symptomChartData.getData();
			int size = pointRecords.size();
			int i = 0;
			while (i < size)
			{
				final Map<String, Integer> record = pointRecords.get(i);
				float pointLine = getYLocOfPoint((record.get("count")));
				int yearOffset = 1;


				float divideLine = 0.0f;
				Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(record.get("date"));
				String yearString = "";
				int yearValue = calendar.get(Calendar.YEAR);
				final String label = CalendarViewUtils.getDateString(calendar, false);
				// The next record is the next older range; its count gives the line's second end
				// point.
				if (i + yearOffset < size) {
					Map<String, Integer> _record = pointRecords.get(i + yearOffset);
					divideLine = getYLocOfPoint((_record.get("count")));
					int newYearValue = CalendarViewUtils.getCalendarFromYyyymmdd(_record.get("date")).get(Calendar.YEAR);
					// The year is shown only on the record where the year changes to the next
					// older range, and on the oldest record.
					if (yearValue != newYearValue) {
						yearString = String.valueOf(yearValue);
					}

				} else {
					yearString = String.valueOf(yearValue);
				}

				// The start point is at this range's count and the end point is at the next
				// range's count, or at 0 for the last record.
				final ChartPoint start = new ChartPoint(borderGap,pointLine,LINE_COLOR,CommonUtils.convertToPixels(2));
				final ChartPoint end = new ChartPoint(borderGap,divideLine,LINE_COLOR,CommonUtils.convertToPixels(2));
				Map<String, Object> changeData = new HashMap<>();

				ChartData chartInfo = new ChartData(ChartDrawingObject.TYPE.LINE);
				chartInfo.setXAxisParameters(label, yearString);
				ArrayList<ChartDrawingObject> drawingObjects = new ArrayList<ChartDrawingObject>()
				{
					{
						add(new ChartDrawingObject.Line(start, end, true));
					}
				};
				chartInfo.setDrawingObjects(drawingObjects);
				chartData.add(chartInfo);
				i ++;
			}
		}
		return  chartData;
	}

	public void drawChart()
	{

		// Series i is drawn into row i, each with the same y labels.
		for(int i = 0; i < mostFrequentUsedSymptoms.size(); i++)
		{
			SymptomChartData chartData = mostFrequentUsedSymptoms.get(i);
			String symptomName = Symptoms.getSymptomNameById(chartData.getSymptomID());
			View view = chartLayout.getChildAt(i);
			YCoordinateView ycoordinateView = (YCoordinateView) view.findViewById(R.id.ycoordinateview);
			// The axis title is the translated name of the symptom.
			ycoordinateView.setChartParameters(TranslationHelper.getTranslation(symptomName,context),getDimension(),Y_AXIS_FONT_SIZE);
			ycoordinateView.updateData(yCoordData);
			ycoordinateView.invalidate();
			RecyclerView recyclerView = view.findViewById(R.id.recyclerview_chart);
			ChartViewAdapter adapter = ((ChartViewAdapter)recyclerView.getAdapter());
			// The adapter is replaced with this series' line items and the list is fully redrawn.
			if(adapter != null)
			{
				adapter.updateContents(generateChartData(chartData));
				adapter.notifyDataSetChanged();
			}

		}
	}
	/**
	 * The rows are created in the constructor, so this view can be shown before drawChart fills
	 * it.
	 */
	public View getChartView()
	{
		return chartLayout;
	}



	/**
	 * Pairs a symptom id with its dated count records, newest range first, each map holding the
	 * keys "date" and "count".
	 */
	private class SymptomChartData
	{
		private String symptomID;
		private ArrayList<Map<String,Integer>> data;

		private SymptomChartData(String symptomId , ArrayList<Map<String,Integer>> data)
		{
			this.symptomID = symptomId;
			this.data = data;
		}

		private ArrayList<Map<String,Integer>> getData()
		{
			return data;
		}

		private String getSymptomID() {
			return symptomID;
		}
	}

}
