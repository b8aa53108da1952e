package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Pair;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

/**
 * This is for drawing the temperature data
 * Each point is represented by circle, with size depending on screen
 * Lines are drawn between points
 * is simiar to ChartViewWeight
 */

public class ChartViewTemperature extends ChartView {
	
	//Paint object for drawing the points
	private Paint paint = new Paint();
	
	//w.r.t to the x range, contains the Y values of the point for each range
	private ArrayList<Float> pointsArray = new ArrayList<>();
	
	//The center points in pixels for the plottable points
	private ArrayList<Pair<Float,Float>> dotsArray = new ArrayList<>();
	
	//The color of the dots plotted
	private int dotColor;
	
	//These values represent the status of their 
	//pervious point and future point from current dates
	//If one of these is true, then that point will not be plotted 
	//on the chart, only joined with lines to the other points
	private boolean hasPointFromPrev;
	private boolean hasPointFromNext;

	public ChartViewTemperature(Context context) {
		super(context);
	}
	
	/**
	 * Sets the prev and next points status, plotting of these points, if any w.r.t current date,
	 * will be avoided, but can be joined to other points with lines
	 * @param hasPrevPoint whether previous point exists
	 * @param hasNextPoint whther next point exists
	 */
	public void setPrevNextTempStatus(boolean hasPrevPoint, boolean hasNextPoint) {
		// The flags are only stored here. onDraw reads them and applies them to plotted dots,
		// after -1 values are dropped.
		hasPointFromNext = hasNextPoint;
		hasPointFromPrev = hasPrevPoint;
	}
	
	
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
		dotsArray.clear();
		for (int i=0; i< pointsArray.size(); i++) {
			float value = pointsArray.get(i);
			DisplayLogger.instance().debugLog(true, "TemperatureChart", "setupdrawingobjects-> value "+value);
			// Skipped values leave no entry, so dotsArray indexes differ from pointsArray and
			// lines join straight across gaps.
			if (value != -1.0f) {
					//stored values are ten times the temperature
					float temperValue = value / 10;
					DisplayLogger.instance().debugLog(true, "TemperatureChart", "setupdrawingobjects-> temperValue "+temperValue);
					// Every index of pointsArray needs a label in xAxisLabels.
					float rangeX = xCoordData.get(xAxisLabels.get(i)).first;
					float rangeXRight = xCoordData.get(xAxisLabels.get(i)).second;
					float centerX = rangeX + (rangeXRight - rangeX) / 2f;
					float pointY = getYLocOfPoint(temperValue);
					Pair<Float,Float> point = new Pair<>(centerX ,pointY);
					dotsArray.add(point);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setColor(dotColor);
		
		for (int i=0; i< dotsArray.size(); i++) {
			//draw the points
			Pair<Float,Float> currentPoint = dotsArray.get(i);
			// The first dot is hidden when hasPointFromPrev is set, and the last when
			// hasPointFromNext is set. Lines to them are still drawn.
			if (!(i==0 && hasPointFromPrev) && !((i == dotsArray.size() - 1) && hasPointFromNext)) {
				DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "onDraw draw: pCounter->"+i);
				paint.setStrokeWidth(1);
				canvas.drawCircle(currentPoint.first, currentPoint.second, 4 * dimension.getDensity(), paint);
			} else {
				DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "onDraw do not draw: pCounter->"+i);
			}
			
			//draw a line if the next value exists
			paint.setStrokeWidth(7);
			if (i < dotsArray.size() -1) {
				Pair<Float,Float> nextPoint = dotsArray.get(i+1);
				
				// Lines use the dot color.
				canvas.drawLine(currentPoint.first, currentPoint.second, nextPoint.first, nextPoint.second, paint);
			}
		}
	}
	
    /**
     * Sets the temperature points to be plotted, replacing the previous ones,
     * values of -1 are not plotted
     * @param points array of different points representing temperature data
     * @param color colors of dots plotted for the points
     */
	public void addPoints(ArrayList<Float> points, int color) {
		// The dots are rebuilt only in setupDrawingObjects, so new points appear only after that
		// runs again.
		pointsArray.clear(); //clear previous points
		pointsArray.addAll(points); //add the points to the array list
		this.dotColor = color;
		DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "pointsArray->"+pointsArray);
	}

}
