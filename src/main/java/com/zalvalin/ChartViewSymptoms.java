package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Pair;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A chart view that adds points for its data
 * Lines are drawn between points that can be plotted between the X_range of the graph
 * Even missing values indicated by -1 are joined by lines
 * some points can have value -2, these weill not be plotted, and lines wont be joined
 * to these
 */


public class ChartViewSymptoms extends ChartView {
	
	//The paint object, used to draw points and lines
	private Paint paint = new Paint();
	
	//The symptom->array of points mapping - used to draw circles for points
	private Map<String, ArrayList<ChartPoint>> symptomsPoints = new HashMap<>();
	
	//The symptomName->ChartPoint mapping - used to draw lines between points
	private Map<String, ArrayList<ChartPoint>> symptomsLinePoints = new HashMap<>();
	
	Canvas chartCanvas;

	public ChartViewSymptoms(Context context) {
		super(context);
	}
	
	/**
	 * Adds a single point for the symptom, point is plotted as the center of each x-range
	 * @param symptomName the name of the symptom
	 * @param symptoms points to be plotted
	 * @param color the color to be applied to the points
	 */
	public void addSymptomsPoint(String symptomName, ArrayList<Float> symptoms, int color) {
		DisplayLogger.instance().debugLog(true, "ChartViewSymptoms", "addSymptomPoints: symptomName->"+symptomName);
		DisplayLogger.instance().debugLog(true, "ChartViewSymptoms", "addSymptomPoints: symptoms->"+symptoms);
		ArrayList<ChartPoint> points = new ArrayList<>();
		ArrayList<ChartPoint> linePoints = new ArrayList<>();
		for (int i=0; i < symptoms.size(); i++) {
			float currentPoint = symptoms.get(i);
			//If point has value -2, then it will not
			//be plotted, and lines will not be joined to it
			if (currentPoint == -2.0f) {
				continue;
			}
			//Get the X and Y values of the point 
			float currentXPoint = xCoordData.get(xAxisLabels.get(i)).first;
			float currentXPoint2 = xCoordData.get(xAxisLabels.get(i)).second;
			float xValue = currentXPoint + (currentXPoint2 - currentXPoint)/2;
			// Values are plotted one unit up, so a missing value (-1) sits at level 0 and a value
			// of 2 at level 3.
			float yValue = getYLocOfPoint(currentPoint+1);
			
			ChartPoint cp = new ChartPoint(xValue, yValue, color);
			if (currentPoint != -1.0f) {
				//for non missing values, add the point
				//and add a corresponding point in the list for joing
				//lines between points
				points.add(cp);
				linePoints.add(cp);
			} else {
				//for points with missing values, add point only 
				//if either of its adjacent points also exist,
				//otherwise just add a data for joining ends of lines
				int previousIndex = i-1;
				int nextIndex = i+1;
				// A neighbour counts only if it is above -1, so 0 counts but -1 and -2 do not. For
				// example, [-1, 3, -1, -1] shows indexes 0 and 2 as dots, while index 3 becomes
				// only a line vertex.
				if ((previousIndex >=0 && symptoms.get(previousIndex) >-1) || (nextIndex<symptoms.size() && symptoms.get(nextIndex) >-1)) {
					points.add(cp);
					linePoints.add(cp);
				} else {
					float prevPointX = cp.getX();
					//if the index is the first value, then start the line from
					//start of the graph
					if (i==0) {
						// A hidden first value starts its line at the left edge rather than at the
						// slot center.
						prevPointX = 0;
					}
					//the points added to linePoints is just to later
					//draw a line from two adjacent points that have values 
					ChartPoint cp2 = new ChartPoint(prevPointX, cp.getY(), cp.getColor());
					linePoints.add(cp2);
				}
			}
		}
		
		//add the symptom point data to map against the symptom name
		symptomsPoints.put(symptomName, points);
		symptomsLinePoints.put(symptomName, linePoints);
	}
	
	/**
	 * Adds multiple symptom points for multiple symptoms,
	 * @param symptoms the map containing symptomName->(symptom points, symptom color) against each symptom name
	 */
	public void addSymptomsPoints(Map<String, Pair<ArrayList<Float>,Integer>> symptoms) {
		symptomsPoints.clear();
		symptomsLinePoints.clear();
		for (String symptomName : symptoms.keySet()) {
			Pair<ArrayList<Float> , Integer> symptomData = symptoms.get(symptomName);
			addSymptomsPoint(symptomName, symptomData.first, symptomData.second);
		}
	}
	
	/**
	 * removes the symptom points data for a particular symptom
	 * @param symptomName the name of the symptom
	 */
	public void removeSymptomPoint(String symptomName) {
		DisplayLogger.instance().debugLog(true, "ChartViewSymptom", "removeSymptomPoint->"+symptomsPoints);
		symptomsPoints.remove(symptomName);
		symptomsLinePoints.remove(symptomName);
		DisplayLogger.instance().debugLog(true, "ChartViewSymptom", "removeSymptomPoint->"+symptomsPoints);
	}
	
	@Override
	public void setupDrawingObjects() {
		super.setupDrawingObjects();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		DisplayLogger.instance().debugLog(true, "ChartViewSymptom", "onDraw");
		// The background is filled black first, so the base chart and the points draw over it.
		canvas.drawColor(0xFF000000);
		
		super.onDraw(canvas);
		
		// HashMap order is unspecified, so which symptom draws on top where they overlap is not
		// fixed.
		for (String symptomName : symptomsPoints.keySet()) {
			paint.setStrokeWidth(1);
			//Draw the points that represented by the symptom
			ArrayList<ChartPoint> points = symptomsPoints.get(symptomName);
			for (int i=0; i< points.size(); i++) {
				ChartPoint cp = points.get(i);
				paint.setColor(cp.getColor());
				canvas.drawCircle(cp.getX(), cp.getY(), 4.0f * dimension.getDensity(), paint);
			}
			paint.setStrokeWidth(5);
			//join adjacent points with line that are to be joined
			//The linePoints can contain hidden points whose values are to be avoided,
			//but joining line to them is to be  drawn 
			ArrayList<ChartPoint> linePoints = symptomsLinePoints.get(symptomName);
			// Each segment takes its start point's color. Fewer than two vertices draw no line.
			for (int i=0; i<linePoints.size()-1; i++) {
				ChartPoint cpStart = linePoints.get(i);
				ChartPoint cpEnd = linePoints.get(i+1);
				paint.setColor(cpStart.getColor());
				canvas.drawLine(cpStart.getX(), cpStart.getY(), cpEnd.getX(), cpEnd.getY(), paint);
			}
			
		}
	}

}
