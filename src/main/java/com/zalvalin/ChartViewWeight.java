package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Pair;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

/**
 * The chart view for drawing the weight data
 * Each point is represented by circle, with size depending on screen
 * Lines are drawn between adjacent points
 */
public class ChartViewWeight extends ChartView {
	
	//The points to be plotted, value w.r.t to the x range
	private ArrayList<Float> pointsArray = new ArrayList<>();
	
	//The Paint object for drawing the points
	private Paint paint = new Paint();
	
	//The center points in pixels for the plottable points
	private ArrayList<Pair<Float, Float>> dotsArray = new ArrayList<>();

	//Color for the points
	private int dotColor;
	
	//These values represent the status of their 
	//pervious point and future point from current dates
	//If one of these is true, then that point will not be plotted 
	//on the chart, only joined with lines to the other points
	private boolean hasPointFromPrev;
	private boolean hasPointFromNext;
	
	public ChartViewWeight(Context context) {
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
	
	/**
	 * Sets up the different points and paths between points, which
	 * will be plotted
	 */
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
		dotsArray.clear();
		for (int i=0; i< pointsArray.size(); i++) {
			float value = pointsArray.get(i);
			//only for values other than -1, a corresponding
			//point will be generated
			if (value != -1.0f) {
					// Every index of pointsArray needs a label in xAxisLabels.
					float rangeX = xCoordData.get(xAxisLabels.get(i)).first;
					float rangeXRight = xCoordData.get(xAxisLabels.get(i)).second;
					float centerX = rangeX + (rangeXRight - rangeX) / 2.0f;
					// The weight is plotted as stored, without scaling.
					float pointY = getYLocOfPoint(value);
					Pair<Float, Float> point = new Pair<>(centerX ,pointY);
					dotsArray.add(point);
			}
		}
	}
	/**
	 * Draws the points and the lines joining them onto the given canvas
	 * @param canvas the canvas to render the points on 
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		paint.setColor(dotColor);
		
		for (int i=0; i< dotsArray.size(); i++) {
			//draw the points
			Pair<Float, Float> currentPoint = dotsArray.get(i);
			//If the daata being drawn is at boundary of current date, and
			//has points from previous/next, then dont draw the
			//points, may be joined with lines though
			if (!(i==0 && hasPointFromPrev) && !((i == dotsArray.size() - 1) && hasPointFromNext)) {
				paint.setStrokeWidth(1);
				canvas.drawCircle(currentPoint.first, currentPoint.second, 4 * dimension.getDensity(), paint);
			} else {
				DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "onDraw do not draw: pCounter->"+i);
			}
			
			//draw a line if the next point exists
			paint.setStrokeWidth(6);
			if (i < dotsArray.size() -1) {
				Pair<Float, Float> nextPoint = dotsArray.get(i+1);
				
				// Lines use the dot color.
				canvas.drawLine(currentPoint.first, currentPoint.second, nextPoint.first, nextPoint.second, paint);
			}
		}

	}
	
	/**
     * Sets the weight points to be plotted, replacing the previous ones,
     * values of -1 are not plotted
     * @param points array of different points representing weight data
     * @param color colors of dots plotted for the points
     */
	public void addPoints(ArrayList<Float> points, int color) {
		// The dots are rebuilt only in setupDrawingObjects, so new points appear only after that
		// runs again.
		pointsArray.clear(); //clear previous points
		pointsArray.addAll(points); //add the points to the array list
		DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addPoints->"+this.pointsArray);
		dotColor = color;
	}
	
	
}
