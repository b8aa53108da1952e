/*
 * Draws a prepared chart on a canvas. A caller hands in a ChartData through setChartParameters,
 * and onDraw walks its drawing objects. It fills a rectangle for each bar, and draws a segment for
 * each line, with an optional dot at the segment's start. The one Paint is reused on every draw.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalvalin.ChartPoint;
import com.solberix.tracker.charts.activity.ChartData;
import com.solberix.tracker.utils.DisplayLogger;

public class ChartView extends View {

    private Paint paint ;
    /**
     * This must be set before the view first draws, because onDraw reads it with no null check.
     */
    private ChartData chartData ;


    public ChartView(Context context) {
        super(context);
        initialize();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize(){
        paint = new Paint();
    }

    public void setChartParameters(ChartData data){
        chartData = data ;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        DisplayLogger.instance().debugLog(false, "ChartBar", "onDraw");
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(1);

        for(ChartDrawingObject iter : chartData.getDrawingObjects()){
            // The type is read from chartData, not from each object, so every object in the list
            // must be of the matching subclass or the cast throws.
            if(chartData.getChartType() == ChartDrawingObject.TYPE.BAR){
                ChartDrawingObject.Bar obj = (ChartDrawingObject.Bar) iter;
                paint.setColor(obj.getChartColor());
                canvas.drawRect(obj.getBarRect(), paint);
            } else if(chartData.getChartType() == ChartDrawingObject.TYPE.LINE){
                ChartDrawingObject.Line obj = (ChartDrawingObject.Line) iter;
                ChartPoint point1 = obj.getPoint1();
                ChartPoint point2 = obj.getPoint2();
                if(obj.isShouldDrawPoint()) {
                    paint.setColor(point1.getColor());
                    canvas.drawCircle(point1.getX(), point1.getY(), point1.getRadius(), paint);
                }
                // The line uses the paint's current color: point1's color when the dot was drawn,
                // otherwise whatever color the paint last held.
                canvas.drawLine(point1.getX(), point1.getY(), point2.getX(), point2.getY(), paint);
            }
        }
    }
}
