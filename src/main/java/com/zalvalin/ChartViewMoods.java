package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The chart view drawing view for moods
 * This will be a bar graph, with percentage of entries and number of entries for each mood
 */
public class ChartViewMoods extends ChartView{
	
	//The color of the text drawn above the bars
	private final int percentagetext_COLOR = 0xff989898;
	
	//The color of the bars
	private final int moodbar_COLOR = 0xff819f5a;
	
	//The font size of the percentage and count text drawn above the bars
	private final int percentagetext_FONT = 12;
	
	//The distance between the top of the bar and the baseline of the percentage text
	private final float whitebar_GAP = 7.0f;
	
	//The paint object
	private Paint paint = new Paint();
	
	//The rectangles for the moodbars
	private ArrayList<Rect> barRects = new ArrayList<>();
	
	//The paths to draw the percentage text into, this the baseline for the text on the moodbars
	private ArrayList<Path> percentPaths = new ArrayList<>();
	
	//The moods to percentage of entries map
	private Map<String, Float> valuesMap = new HashMap<>();
	
	//The moods to number of moods entries map
	private Map<String, Integer> moodsCountMap = new HashMap<>();
	
	public ChartViewMoods(Context context) {
		super(context);
	}

	/**
	 * Adds the moods to number of entries map and percentage of entries map
	 * @param moodsCount moods to number of moods entries map
	 * @param values moods to percentage of entries map
	 */
	public void addMoodsData(Map<String, Integer> moodsCount, Map<String, Float> values) {
		// Entries are copied, so later changes to the caller's maps do not reach the chart until
		// they are added again.
		moodsCountMap.clear();
		moodsCountMap.putAll(moodsCount);
		DisplayLogger.instance().debugLog(true, "ChartViewMoods", "addMoodsData: moodsCountMap->" + this.moodsCountMap);
		valuesMap.clear();
		valuesMap.putAll(values);
		DisplayLogger.instance().debugLog(true, "ChartViewMoods", "addMoodsData: valuesMap->" + this.valuesMap);
	}

	/**
	 * Includes setting up rectangles for the bars of each mood, and paths for drawing the percentage text
	 */
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
		barRects.clear();
		percentPaths.clear();
		// The pixel row of the lowest axis value is the common baseline that every bar rises from.
		Float barBottom = yLocValues.get(0);
		Float lineY = yCoordData.get(barBottom);
		float lineFY = lineY;
		
		for (String moodName : xAxisLabels) {
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: moodName->" + moodName);
			float barLeft = xCoordData.get(moodName).first;
			float barRight = xCoordData.get(moodName).second;
			// Every label in xAxisLabels needs an entry in valuesMap, otherwise unboxing null
			// throws NullPointerException.
			float moodPercentage = valuesMap.get(moodName);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: percentValue->" + moodPercentage);
			float barTop = getYLocOfPoint(moodPercentage);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: yLoc->" + barTop);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: x1->" + barLeft);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "setupDrawingObjects: x2->" + barRight);
			
			// Screen y grows downward, so the bar's top is the smaller y. Coordinates are
			// truncated to whole pixels.
			Rect r = new Rect((int)barLeft, (int)barTop, (int)barRight, (int)lineFY);
			barRects.add(r);
			
			Path p = new Path();
			//horizontal line above the mood bar, at configured gap, percentage text is drawn on this line
			p.moveTo(barLeft, barTop - (dimension.getDensity() * whitebar_GAP));
			p.lineTo(barRight, barTop - (dimension.getDensity() * whitebar_GAP));
			percentPaths.add(p);
			
		}
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Index i must refer to the same mood in barRects, percentPaths and xAxisLabels, so
		// setupDrawingObjects must run after the labels and data are set.
		for (int i=0; i< barRects.size(); i++) {
			paint.setColor(moodbar_COLOR);
			paint.setStrokeWidth(3);
			Rect barRect = barRects.get(i);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect top->" + barRect.top);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect bottom->" + barRect.bottom);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect left->" + barRect.left);
			DisplayLogger.instance().debugLog(true, "ChartViewMoods", "onDraw: barRect right->" + barRect.right);
			
			//draw the bar for the mood, the rect is fill rectangle
			canvas.drawRect(barRect, paint);
			Path pp = new Path();
			pp.moveTo(barRect.left, barRect.top);
			pp.lineTo(barRect.left, barRect.bottom);
			pp.lineTo(barRect.right, barRect.bottom);
			pp.lineTo(barRect.right, barRect.top);
			
			paint.setStrokeWidth(0);
			paint.setColor(percentagetext_COLOR);
			
			paint.setTextSize(dimension.getDensity() * percentagetext_FONT);
			
			// Each label also needs an entry in moodsCountMap, or the unboxing below throws.
			Integer moodCount = moodsCountMap.get(xAxisLabels.get(i));
			int moodC = moodCount;
			
			Float moodPercentage = valuesMap.get(xAxisLabels.get(i));
			float moodPercentageF = moodPercentage;
			
			Path p = percentPaths.get(i);
			
			// For example, 33.333 and 4 give "33.3 (4)". The default locale may use a comma as the
			// decimal separator.
			String valueString = String.format("%.1f (%d)", moodPercentageF, moodC);
			Rect r = getTextRect(valueString, (int)(dimension.getDensity() * percentagetext_FONT));
			//center the text horizontally over the bar
			int baseLineOffset = (barRect.width() - r.width()) / 2;
			canvas.drawTextOnPath(valueString, p, baseLineOffset, 0, paint);
		}
	}

}
