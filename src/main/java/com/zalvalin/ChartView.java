/*
 * Draws a horizontally scrollable cycle chart into a bitmap: x labels along the bottom, an
 * optional cycle-day row, coloured PERIOD and FERTILE bands, gray horizontal grid lines and heart
 * icons. Callers hand in coordinates through setChartParameters and per-column lists through the
 * add methods, then call setupDrawingObjects, which turns them into cached rectangles, text paths
 * and points. onDraw only paints those caches. drawChart binds a Canvas to a bitmap, such as one
 * from getBitmap's pool, and triggers drawing, and redrawChart repaints onto that same canvas.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Pair;
import android.view.View;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.BitmapPool;
import com.solberix.tracker.utils.BitmapPoolsCreator;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ChartView extends View {
    /**
     * Colours are ARGB ints. The two _FONT values are multiplied by dimension.getDensity() before
     * use, for example 11 × 2.0 = 22 px.
     */
    private final int barsPeriod_COLOR = 0xffeac33d, barsFertile_COLOR = 0xff90b165, cycleday_FONT = 11, cycleday_COLOR = 0xff6d6c6b, barsPeriodFertile_FONT = 10,
            barsPeriodFertile_COLOR = 0xffffffff;
    /**
     * isXAxisDate makes each x key parse as an integer and print as M/D; includeYear, set through
     * addYear, appends /YY.
     */
    private boolean isXAxisDate, includeYear = false;
    protected ChartDimension dimension;
    /**
     * Set by setChartParameters to columns × column width, but never below the device width; it is
     * also the right edge of the white background and of every grid line.
     */
    public int chartWidth;
    /**
     * Kept between calls so redrawChart can repaint; drawChart replaces it when the next bitmap
     * has a different width.
     */
    private Canvas chartCanvas;
    private Paint paint = new Paint();
    private ArrayList<Path> xAxisLabelPathArray = new ArrayList<Path>();
    private ArrayList<Path> cycleDayLabelPathArray = new ArrayList<Path>();
    private ArrayList<Point> intimateLocations = new ArrayList<Point>();
    private ArrayList<Rect> fertileRects = new ArrayList<Rect>(), periodRects = new ArrayList<Rect>();
    private ArrayList<Path> fertilePath = new ArrayList<Path>(), periodPath = new ArrayList<Path>();
    private Bitmap intimateBitmap;
    private int NUMBER_OF_BARS,BAR_WIDTH;
    private ArrayList<Pair<Point,Point>> grayLines = new ArrayList<Pair<Point,Point>>();
    private Rect chartRect = new Rect();


    protected ArrayList<String> xAxisLabels = new ArrayList<String>();
    protected ArrayList<Float> yLocValues = new ArrayList<Float>();
    /**
     * Maps each x label to a pair: first is the column's left x, and second is added to it for the
     * right edge and is also used directly as the end x of label and band paths.
     */
    protected Map<String, Pair<Float,Float>> xCoordData = new HashMap<String, Pair<Float,Float>>();
    /**
     * Maps a y-axis value to its pixel y; yLocValues holds these keys sorted ascending.
     */
    protected Map<Float,Float> yCoordData = new HashMap<Float,Float>();

    /**
     * Per-column lists, indexed like the sorted xAxisLabels. When a list is non-empty it needs at
     * least as many entries as there are labels, or setupDrawingObjects throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<String> dataCycleArray = new ArrayList<String>();
    private  ArrayList<String> barsPeriod = new ArrayList<String>();
    private ArrayList<String> barsFertile = new ArrayList<String>();
    private ArrayList<String> intimateArray = new ArrayList<String>();

    public ChartView(Context context) {
        super(context);
        // Decoded once per view; its width and height place each heart so that its bottom touches
        // the bottom grid line.
        intimateBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.heart);
    }

    /**
     * Copies the caller's maps, so later changes to them don't reach the chart. Must run before
     * setupDrawingObjects and getBitmap, which read dimension and chartWidth.
     */
    public void setChartParameters(Map<String,Pair<Float,Float>> xAxisCoordMap, boolean isXAxisDate, Map<Float,Float> yCoordMap, ChartDimension dimension){
        xCoordData.clear();
        xCoordData.putAll(xAxisCoordMap);
        yCoordData.clear();
        yCoordData.putAll(yCoordMap);

        xAxisLabels.clear();
        xAxisLabels.addAll(xCoordData.keySet());
        // Sorts the keys as strings, so fixed-length numeric keys come out in numeric order but
        // mixed lengths do not: "10" sorts before "9".
        Collections.sort(xAxisLabels);

        yLocValues.clear();
        yLocValues.addAll(yCoordData.keySet());
        // Ascending numeric order, so index 0 is the smallest y value, which setupDrawingObjects
        // treats as the bottom line.
        Collections.sort(yLocValues);

        this.dimension = dimension;
        this.isXAxisDate = isXAxisDate;

        NUMBER_OF_BARS =  xAxisCoordMap.size();
        BAR_WIDTH = dimension.getxAxisColumnWidth();
        // Example: 20 columns of 30 px give 600, and on a 1080 px wide device chartWidth becomes
        // 1080.
        chartWidth = NUMBER_OF_BARS * BAR_WIDTH ;

        if (chartWidth < CommonUtils.getDeviceWidth()){
            chartWidth = CommonUtils.getDeviceWidth();
        }

    }

    public void addYear(boolean isDate)
    {
        includeYear = isDate;
    }

    /**
     * Rebuilds every cached drawing object from the current parameters and lists, clearing the old
     * ones first. It must run after setChartParameters and the add methods and before drawing,
     * because onDraw reads only these caches.
     */
    public void setupDrawingObjects(){
        chartRect.left = 0;
        chartRect.top = 0;
        chartRect.right = chartWidth;
        chartRect.bottom = dimension.getChartHeight();
        xAxisLabelPathArray.clear();
        cycleDayLabelPathArray.clear();
        intimateLocations.clear();
        fertileRects.clear();
        periodRects.clear();
        fertilePath.clear();
        periodPath.clear();
        grayLines.clear();

        float bottomKey, bottomLineY = 0;
        // Throws if yLocValues is empty. The smallest y key gives the pixel y that the labels sit
        // below and that the bands end at.
        bottomKey = yLocValues.get(0);
        bottomLineY = yCoordData.get(bottomKey);
        int index;
        String xAxisData;
        DisplayLogger.instance().debugLog(false, "ChartView", "bottomKey->" + bottomKey);
        DisplayLogger.instance().debugLog(false, "ChartView", "setupdrawingobjects:bottomLineY->" + bottomLineY);


        Rect xAxisStringRect;
        boolean addPeriodRect = false;
        // A value of -1 marks no open run. X1 is the left x of a run's first column, and X2 is the
        // second pair value of its latest column.
        float periodX1 = -1.f,periodX2 = -1.f,fertileX1 = -1.f,fertileX2 = -1.f;
        boolean addFertileRect = false;
        DisplayLogger.instance().debugLog(true, "ChartView", "setupdrawingobjects: xAxisLabels->" + xAxisLabels);
        for(index = 0; index < xAxisLabels.size(); index++){
            xAxisData = xAxisLabels.get(index);
            // Empty keys skip date formatting; a non-numeric key makes Integer.valueOf throw
            // NumberFormatException.
            if(isXAxisDate && xAxisData.length() > 0)
            {
                xAxisData = getStringFormatForDate(Integer.valueOf(xAxisData), includeYear);
            }
            xAxisStringRect = getTextRect(xAxisData, dimension.getXAxisFontSize());
            Path path = new Path();
            float xLoc = xCoordData.get(xAxisLabels.get(index)).first;
            float width = xCoordData.get(xAxisLabels.get(index)).second;
            float right = width + xLoc;
            // Example: xLoc 60, a second value of 30 and text 20 px wide give right 90 and labelX
            // (90 − 20) / 2 = 35.
            float labelX = (right - xAxisStringRect.width()) / 2;
            // The text baseline sits one margin below the bottom grid line.
            float y = bottomLineY + dimension.getMargin();
            path.moveTo(labelX,y);
            path.lineTo(width, y);

            xAxisLabelPathArray.add(path);

            if(dataCycleArray.size() > 0){
                xAxisStringRect = getTextRect(dataCycleArray.get(index),(int)(cycleday_FONT * dimension.getDensity()));
                labelX = (right - xAxisStringRect.width()) / 2;
                y = bottomLineY + dimension.getMargin();
                // The cycle-day row sits a further margin minus 5 dp lower, so margin 40 at
                // density 2 puts it at bottomLineY + 70.
                y = y + (dimension.getMargin() - (5 * dimension.getDensity()));
                path = new Path();
                path.moveTo(labelX,y);
                path.lineTo(width, y);
                cycleDayLabelPathArray.add(path);
            }


            // A non-null entry extends the open period run. The first null after a run flags the
            // run to be closed on this same pass.
            if(!barsPeriod.isEmpty())
            {
                if (barsPeriod.get(index)!= null)
                {
                    if (periodX1 <= -1.f) {
                        periodX1 = xLoc;
                    }
                    periodX2 = width;
                }
                else if (periodX1 > -1.f) {
                    addPeriodRect = true;
                }
            }

            // && binds tighter than ||, so a run closes when it has just ended, or at the last
            // column while it is still open. Example: entries [x, x, null, x] give two bands,
            // columns 0–1 closed at index 2 and column 3 closed at the end.
            if (addPeriodRect || index >= xAxisLabels.size() - 1 && periodX1 > -1.f)
            {
                DisplayLogger.instance().debugLog(true, "ChartView", "periodX1->" + fertileX1);
                DisplayLogger.instance().debugLog(true, "ChartView", "periodX2->" + fertileX1);

                // The band spans from one margin below the top down to the bottom grid line; the
                // float x values are truncated to int.
                Rect rect = new Rect((int)periodX1, dimension.getMargin(), (int)periodX2, (int)bottomLineY);
                periodRects.add(rect);
                addPeriodRect = false;
                Path p = new Path();
                // The PERIOD text baseline sits at twice the margin, near the band's top.
                y = 2 * dimension.getMargin();

                p.moveTo(periodX1, y);
                p.lineTo(periodX2, y);
                periodPath.add(p);
                periodX1 = -1.f;
                periodX2 = -1.f;
            }

            if(!barsFertile.isEmpty())
            {
                String str = barsFertile.get(index);
                // Unlike the period entries, only the text Fertile in any case counts; any other
                // non-null text closes a run just as null does.
                if((str != null) && (str.equalsIgnoreCase("Fertile")))
                {
                    if (fertileX1 <= -1.f) {
                        fertileX1 = xLoc;
                    }
                    fertileX2 = width;
                }
                else if (fertileX1 > -1.f) {
                    addFertileRect = true;
                }
            }

            if (addFertileRect || index >= xAxisLabels.size() - 1 && fertileX1 > -1.f)
            {
                DisplayLogger.instance().debugLog(true, "ChartView", "adding to fertile->");

                Rect rect = new Rect((int)fertileX1, dimension.getMargin(), (int)fertileX2, (int)bottomLineY);
                fertileRects.add(rect);
                addFertileRect = false;
                Path p = new Path();
                y = 2 * dimension.getMargin();

                p.moveTo(fertileX1, y);
                p.lineTo(fertileX2, y);
                fertilePath.add(p);
                fertileX1 = -1.f;
                fertileX2 = -1.f;
            }

            if(!intimateArray.isEmpty())
            {

                String str = intimateArray.get(index);
                // Only entries equal to intimate, ignoring case, get a heart. Its x is half of
                // right minus half the bitmap width, and the bitmap width is halved in integer
                // arithmetic.
                if((str != null) && (str.equalsIgnoreCase("intimate")))
                {
                    labelX = (right / 2) - (intimateBitmap.getWidth() / 2);
                    y = bottomLineY - intimateBitmap.getHeight();
                    intimateLocations.add(new Point((int)labelX, (int)y));
                }

            }
        }

        // Adds one full-width gray line per y key, at that key's pixel y.
        for(index = 0; index < yLocValues.size(); index++){
            float yValue = yLocValues.get(index);
            float yCoordinateValue = yCoordData.get(yValue);
            Point start = new Point(0, (int)yCoordinateValue);
            Point end = new Point(chartWidth, (int)yCoordinateValue);
            Pair<Point, Point> pair = new Pair<Point, Point>(start,end);
            grayLines.add(pair);
        }
    }

    /**
     * Reuses the cached Canvas unless the new bitmap's width differs; View.draw then calls onDraw
     * with that canvas.
     */
    public void drawChart(Bitmap b){
        if(chartCanvas == null || b.getWidth() != chartCanvas.getWidth()){
            chartCanvas = new Canvas();
        }

        chartCanvas.setBitmap(b);
        draw(chartCanvas);
    }

    /**
     * Needs an earlier drawChart, the only place chartCanvas is created; it repaints the same
     * bitmap with the current caches.
     */
    public void redrawChart(){
        draw(chartCanvas);
    }

    @Override
    protected void onDraw(Canvas chartCanvas){
        int lpc0;
        DisplayLogger.instance().debugLog(false, "ChartView", "onDraw");
        // Black goes first, then the white chartRect, so parts of a larger bitmap outside
        // chartRect stay black.
        chartCanvas.drawColor(Color.BLACK);
        paint.setColor(Color.WHITE);
        chartCanvas.drawRect(chartRect, paint);

        paint.setStrokeWidth(1.f);
        paint.setColor(Color.BLACK);
        String xAxisData;
        paint.setTextSize(dimension.getXAxisFontSize());
        DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: xAxisLabelPathArray->" + xAxisLabelPathArray.size());

        // Labels are reformatted here the same way as in setupDrawingObjects, so the drawn text
        // matches the width that was used to place its path.
        for(lpc0 = 0; lpc0 < xAxisLabelPathArray.size(); lpc0++){
            xAxisData = xAxisLabels.get(lpc0);
            if (isXAxisDate && xAxisData.length() > 0){
                xAxisData = getStringFormatForDate(Integer.valueOf(xAxisData),includeYear);
            }
            DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: plotting x axis data->" + xAxisLabels.get(lpc0));

            chartCanvas.drawTextOnPath(xAxisData, xAxisLabelPathArray.get(lpc0), 0.f, 0.f, paint);
        }

        paint.setColor(0xff6d6c6b);
        paint.setTextSize(cycleday_FONT * dimension.getDensity());
        for(int index = 0; index <  cycleDayLabelPathArray.size(); index++){
            xAxisData = dataCycleArray.get(index);

            // A null cycle-day entry is drawn as blank text.
            if(xAxisData == null)
            {
                xAxisData = "";
            }
            chartCanvas.drawTextOnPath(xAxisData, cycleDayLabelPathArray.get(index), 0.f, 0.f, paint);
        }

        Rect xLoc;
        int rectx1,rectx2;
        DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: periodRects->" + periodRects.size());
        // The order sets the layering: grid lines and hearts are painted after the bands and so
        // appear over them.
        for(int indexRects = 0; indexRects < periodRects.size(); indexRects++){
            {
                paint.setColor(Color.TRANSPARENT);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(barsPeriod_COLOR);
                paint.setStrokeWidth(3.f);
                xLoc = periodRects.get(indexRects);
                rectx1 = xLoc.left;
                rectx2 = xLoc.right;
                chartCanvas.drawRect(xLoc, paint);
                paint.setColor(barsPeriodFertile_COLOR);
                paint.setStrokeWidth(0.f);
                paint.setTextSize(barsPeriodFertile_FONT * dimension.getDensity());
                // The text width is measured at the truncated int size while the paint uses the
                // unrounded size, for example 26 px against 26.25 at density 2.625.
                Rect r = getTextRect( "PERIOD", (int) ((int) barsPeriodFertile_FONT * dimension.getDensity()));
                Path periodxAxisData = periodPath.get(indexRects);
                // hOffset centres the word along a path that starts at the band's left edge: a
                // band from 100 to 220 with 40 px text gives 60 − 20 = 40.
                chartCanvas.drawTextOnPath("PERIOD", periodxAxisData, ((rectx2-rectx1) /2)-(r.width() /2), 0.f, paint);
            }

        }

        DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: fertileRects->" + fertileRects.size());
        for(int indexRects = 0; indexRects < fertileRects.size(); indexRects++){
            {
                paint.setColor(Color.TRANSPARENT);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(barsFertile_COLOR);
                paint.setStrokeWidth(3.f);
                xLoc = fertileRects.get(indexRects);
                rectx1 = xLoc.left;
                rectx2 = xLoc.right;
                chartCanvas.drawRect(xLoc, paint);
                paint.setColor(barsPeriodFertile_COLOR);
                paint.setStrokeWidth(0.f);
                paint.setTextSize(barsPeriodFertile_FONT * dimension.getDensity());
                Path fertilexAxisData = fertilePath.get(indexRects);
                // Measured the same way as PERIOD, so the same truncation applies to the centring.
                Rect r = getTextRect("FERTILE", (int) ((int) barsPeriodFertile_FONT * dimension.getDensity()));
                chartCanvas.drawTextOnPath("FERTILE", fertilexAxisData, ((rectx2-rectx1) /2)-(r.width() /2), 0.f, paint);
            }

        }

        paint.setStrokeWidth(1.f);
        paint.setColor(Color.LTGRAY);
        Pair<Point,Point> pair;
        Point p0,p1;
        DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: grayLines->" + grayLines.size());
        // Each pair holds a line's two end points, built in setupDrawingObjects.
        for(lpc0 = 0; lpc0 < grayLines.size(); lpc0++){
            pair = grayLines.get(lpc0);
            p0 = pair.first;
            p1 = pair.second;
            chartCanvas.drawLine(p0.x, p0.y, p1.x, p1.y, paint);
        }

        Point location;
        DisplayLogger.instance().debugLog(false, "ChartView", "onDraw: intimateLocations->" + intimateLocations.size());
        for(lpc0 = 0; lpc0 < intimateLocations.size(); lpc0++){
            location = intimateLocations.get(lpc0);
            // A null Paint draws the heart bitmap with default settings.
            chartCanvas.drawBitmap(intimateBitmap, location.x, location.y, null);
        }
    }



    /**
     * Replaces the list. Entries are matched by index with xAxisLabels, and setupDrawingObjects
     * must run again before the change appears.
     */
    public void addIntimatePoint(ArrayList<String> intimate)
    {
        intimateArray.clear();
        intimateArray.addAll(intimate);
    }

    /**
     * Any non-null entry marks a period day. Replacing the list takes effect only after
     * setupDrawingObjects runs again.
     */
    public void addBarsPeriod(ArrayList<String> bp)
    {
        barsPeriod.clear();
        barsPeriod.addAll(bp);
        DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addBarsPeriod->" + bp);

    }


    public void addBarsFertile(ArrayList<String> bF)
    {
        barsFertile.clear();
        barsFertile.addAll(bF);
        DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "addBarsFertile->" + bF);
    }

    /**
     * Supplies the text for the second label row; when it is empty, no cycle-day paths are built.
     */
    public void addCycleDataArray(ArrayList<String> day)
    {
        dataCycleArray.clear();
        dataCycleArray.addAll(day);
        DisplayLogger.instance().debugLog(true, "ChartViewTemperature", "dataCycleArray->" + dataCycleArray);
    }

    /**
     * Pools are looked up by the string of width × height, so equal areas share a key: 1080×300
     * and 540×600 both give 324000. When no usable pooled bitmap comes back, an ARGB_8888 bitmap
     * is created, a pool is created for the key if there is none, and the new bitmap is passed to
     * returnBitmap before it is handed back.
     */
    public Bitmap getBitmap(){
        String poolKey = Integer.toString(chartWidth * dimension.getChartHeight());
        BitmapPool bp = BitmapPoolsCreator.getBitmapPool(poolKey);
        Bitmap bitmap = null;

        if(bp != null){
            bitmap = bp.getBitmap(chartWidth, dimension.getChartHeight());
            DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap - reuse" + (bitmap != null ? bitmap.getWidth() : "null"));
        }

        if(bitmap == null || bitmap.isRecycled()){
            bitmap = Bitmap.createBitmap(chartWidth, dimension.getChartHeight(), Bitmap.Config.ARGB_8888);
            DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap - created freshs" + bitmap.getWidth());

            if(bp == null){
                bp = BitmapPoolsCreator.createBitmapPool(chartWidth, dimension.getChartHeight(), 1, poolKey);
            }
            bp.returnBitmap(bitmap);
        }

        return bitmap;
    }

    /**
     * Same as getBitmap() except that append is added to the pool key, giving separate pools for
     * charts with the same area.
     */
    public Bitmap getBitmap(String append){

        String poolKey = Integer.toString(chartWidth * dimension.getChartHeight()) + append;
        BitmapPool bp = BitmapPoolsCreator.getBitmapPool(poolKey);
        Bitmap bitmap = null;

        if(bp != null){
            bitmap = bp.getBitmap(chartWidth, dimension.getChartHeight());
            DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap with key - reuse" + (bitmap != null ? bitmap.getWidth() : "null"));
        }

        if(bitmap == null || bitmap.isRecycled()){
            bitmap = Bitmap.createBitmap(chartWidth, dimension.getChartHeight(), Bitmap.Config.ARGB_8888);
            DisplayLogger.instance().debugLog(true, "ChartView", "getBitmap with key - created freshs" + bitmap.getWidth());

            if(bp == null){
                bp = BitmapPoolsCreator.createBitmapPool(chartWidth, dimension.getChartHeight(), 1, poolKey);
            }
            bp.returnBitmap(bitmap);
        }

        return bitmap;
    }

    public void cleanupBitmap()
    {

    }

    // Linearly interpolates the pixel position of a value between the neighbouring y-axis keys.
    protected float getYLocOfPoint(float value){
        // Returns -1 when no key matches and there are fewer than two keys, which includes an
        // empty key set.
        float intVal = 0.f, maxVal = 0.f;
        int lpc0 = 0, lpc1;
        float yCoord = -1;
        boolean index = false;

        for(lpc0 = 0; lpc0 < yLocValues.size(); lpc0++){
            intVal = yLocValues.get(lpc0);
            // An exact key match returns that key's pixel directly without interpolating.
            if(intVal == value){
                yCoord = yCoordData.get(intVal);
                break;
            }else{
                if(lpc0 + 1 >= yLocValues.size()){
                    break;
                }
                maxVal = yLocValues.get(lpc0 + 1);
                lpc1 = yLocValues.size();
                // Stops at the first pair whose upper key exceeds value, or at the last pair.
                // Values outside the key range are therefore extrapolated from the first or the
                // last pair.
                if(lpc0 + 1 == lpc1 - 1 || maxVal > value){
                    index = true;
                    break;
                }
            }
        }

        if(index){
            float chartValue1 = yCoordData.get(intVal);
            float chartValue2 = yCoordData.get(maxVal);
            float firstPixel = chartValue1;
            float lastPixel= chartValue2;
            float delta = firstPixel - lastPixel;
            float difference =  intVal - maxVal;

            float differenceBetweenMinCoordAndThis = intVal - value;
            float pixelDiff = delta / difference;
            float pixelShift = pixelDiff * differenceBetweenMinCoordAndThis;
            // Example: keys 36→200 px and 37→100 px with value 36.4 give delta 100, difference −1,
            // pixelDiff −100, a shift of 40 and a result of 160. The result is truncated to int
            // even though the method returns a float.
            yCoord = (int)(firstPixel - pixelShift);
        }
        DisplayLogger.instance().debugLog(false, "ChartView", "getYLocOfPoint->" + value);
        DisplayLogger.instance().debugLog(false, "ChartView", "getYLocOfPoint->" + yCoord);
        return yCoord;
    }

    protected String getStringFormatForDate(int time, boolean isYear){
        Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(time);
        // Calendar months count from 0, so one is added; the result is M/D without leading zeros.
        String formattedDate = "" + (1 + calendar.get(Calendar.MONTH));
        formattedDate += "/" + calendar.get(Calendar.DAY_OF_MONTH);
        if(isYear)
        {
            String yyyy = ""+ calendar.get(Calendar.YEAR);
            // Drops the first two characters, so a four-digit year keeps its last two digits.
            String tmp = yyyy.substring(2,yyyy.length());
            formattedDate += "/"+tmp;
        }
        return formattedDate;
    }

    /**
     * Measures with a fresh Paint at the given integer size. Null text yields an empty 0×0 rect
     * instead of throwing.
     */
    protected Rect getTextRect(String text, int size){
        Paint paint = new Paint();
        Rect bounds = new Rect(0,0,0,0);
        if(text != null)
        {
            paint.setTextSize(size);
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        return bounds;
    }
}
