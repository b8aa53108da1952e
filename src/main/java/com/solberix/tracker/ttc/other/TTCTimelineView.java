/*
 * Renders the timeline off screen into a full-width bitmap: a horizontal strip of coloured day
 * cells with labels, and a circle showing today's cycle day. setDrawingData stores the map and
 * creates a fresh bitmap bound to the shared canvas; plotTimeline then lays out cell rectangles
 * and the circle position from that map and bitmap, and draws through View.draw onto the bitmap.
 * The map must hold "colors", "columns", "currentday_color" and "currentday", with at least as
 * many colours as labels.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Map;

public class TTCTimelineView extends View {

    /**
     * Sizes in dp, multiplied by displayMetrics.density before use.
     */
    private final int ROW_FONT = 14;
    private final int TIMELINE_HEIGHT = 22;
    private final int CIRCLE_FONT = 18;
    private final int CIRCLE_RADIUS_DEFAULT = 16;
    private final int VIEW_HEIGHT = 54;

    /**
     * Bound to the current bitmap in setDrawingData; plotTimeline draws through it rather than
     * through a window.
     */
    private Canvas canvas;
    private Bitmap bitmap;
    private DisplayMetrics displayMetrics;
    private Map<String, Object> drawingData;
    private int viewHeight;
    private int colorCurrentDay;

    private float centerXCurrentDay;
    private float centerYCurrentDay;
    private int circleRadius;
    private Rect textBounds;
    private String currentDayString;
    private int currentDay;
    /**
     * Cell rectangles and label paths, one of each per label, rebuilt on each layout.
     */
    private ArrayList<Rect> columns = new ArrayList<>();
    private Paint paint = new Paint();
    private int colDividerCount;
    private ArrayList<Path> paths = new ArrayList<>();
    private Path currentDayPath;


    public TTCTimelineView(Context context, DisplayMetrics displayMetrics) {
        super(context);
        this.displayMetrics = displayMetrics;
        this.viewHeight = (int) (VIEW_HEIGHT * displayMetrics.density);
        canvas = new Canvas();
    }

    /**
     * The previous bitmap is recycled before a new one replaces it, so any bitmap fetched earlier
     * through getBitmap is unusable after this call.
     */
    public void setDrawingData(Map<String, Object> data, int colFactor) {
        drawingData = data;
        colDividerCount = colFactor;

        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, viewHeight, Bitmap.Config.ARGB_8888);

        canvas.setBitmap(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void plotTimeline() {
        this.setupDrawingObjects();
        // View.draw runs onDraw against the bitmap-backed canvas, so nothing appears on screen;
        // the result is read through getBitmap.
        draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Colours and labels are paired with cells by index.
        ArrayList<Integer> colorsArray = (ArrayList<Integer>) this.drawingData.get("colors");
        ArrayList<String> colsArray = (ArrayList<String>) this.drawingData.get("columns");

        this.paint.setStyle(Paint.Style.FILL);

        for (int i = 0; i < columns.size(); i++) {

            Integer currentColor = colorsArray.get(i);
            Rect col = columns.get(i);

            paint.setColor(currentColor);
            paint.setStrokeWidth(1);
            canvas.drawRect(col, paint);

            DisplayLogger.instance().debugLog(false, "TTCTimelineView", "draw---j->" + i);
            DisplayLogger.instance().debugLog(false, "TTCTimelineView", "draw---parsedColor->" + currentColor);


            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1);
            // White hairlines just above the top edge and on the bottom row frame each cell.
            canvas.drawLine(col.left, col.top - 1, col.right, col.top - 1, paint);
            canvas.drawLine(col.left, col.bottom - 1, col.right, col.bottom - 1, paint);

            //draw labels on timeline
            float fontSize = ROW_FONT * displayMetrics.density;
            paint.setTextSize(fontSize);
            int posX = (col.left + col.right) / 2;
            int posY = (col.top + col.bottom) / 2;
            float textWidth = paint.measureText((String) colsArray.get(i));
            int numOfLetter = ((String) colsArray.get(i)).length();

            // Half the average glyph width, used as the downward offset that puts the baseline
            // near the cell's middle.
            float textCenternPos = textWidth / (numOfLetter * 2);

            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(1);
            paint.setFakeBoldText(true);

            Path path = paths.get(i);

            float startPosX;
            float endPosX;

            // The first label starts at its cell's left edge and the last ends at its cell's right
            // edge, since both end cells are only half wide; the rest are centred on their cell.
            if (i == 0) {
                startPosX = col.left;
                endPosX = col.left + textWidth;

            } else if (i == columns.size() - 1) {
                startPosX = col.right - textWidth;
                endPosX = col.right;
            } else {
                startPosX = posX - textWidth / 2;
                endPosX = posX + textWidth / 2;
            }

            // The path runs 4 px past the text on each side so drawTextOnPath has room for the
            // whole label.
            path.moveTo(startPosX - 4, posY + textCenternPos);
            path.lineTo(endPosX + 4, posY + textCenternPos);

            canvas.drawTextOnPath((String) colsArray.get(i), path, 0, 0, paint);
        }

        //End of columns

        //Draw Current day label circle
        paint.setColor(colorCurrentDay);
        paint.setStrokeWidth(5);
        // White glow slightly wider than the circle; cleared right after so the label text does
        // not get it.
        paint.setShadowLayer(circleRadius + 2, 0, 0, Color.WHITE);
        canvas.drawCircle(centerXCurrentDay, centerYCurrentDay, circleRadius, paint);
        paint.clearShadowLayer();

        //Draw Current day label text
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setFakeBoldText(true);
        float fontSize = CIRCLE_FONT * displayMetrics.density;
        paint.setTextSize(fontSize);
        float textWidth = paint.measureText(currentDayString);
        paint.getTextBounds(currentDayString, 0, currentDayString.length(), textBounds);

        int textHeight = textBounds.bottom - textBounds.top;

        float dayLabelPathStartX = centerXCurrentDay - textWidth / 2;
        float dayLabelPathEndX = centerXCurrentDay + textWidth / 2;
        // The label is centred on the circle using its measured width and the bound height from
        // getTextBounds at the circle font size.
        float dayLabelPathStartY = centerYCurrentDay + textHeight / 2;
        float dayLabelPathEndY = centerYCurrentDay + textHeight / 2;

        if (currentDay > 10) {
            dayLabelPathStartX = centerXCurrentDay - textWidth / 2;
            dayLabelPathEndX = centerXCurrentDay + textWidth / 2;
            dayLabelPathStartY = centerYCurrentDay + textHeight / 2;
            dayLabelPathEndY = centerYCurrentDay + textHeight / 2;
        }
        currentDayPath.moveTo(dayLabelPathStartX, dayLabelPathStartY);
        currentDayPath.lineTo(dayLabelPathEndX, dayLabelPathEndY);
        canvas.drawTextOnPath(currentDayString, currentDayPath, 0, 0, paint);

    }

    private void setupDrawingObjects() {
        currentDayPath = new Path();

        int prevRight;
        int currentRight;

        columns.clear();
        paths.clear();

        ArrayList<String> colsArray = (ArrayList<String>) this.drawingData.get("columns");
        DisplayLogger.instance().debugLog(true, "TTCTimelineView", "-----columnsData->" + colsArray);

        int w;

        try {
            // n labels give n-1 widths because the first and last cells are half wide, which
            // centres cell i at i*w; with 1080 px and 28 labels, w is 40, the first cell spans 0
            // to 20 and cell 1 spans 20 to 60, centred at 40.
            w = displayMetrics.widthPixels / (colsArray.size() - 1);
        } catch (ArithmeticException e) {
            e.printStackTrace();
            w = 1;
        }
        int h = (int) (TIMELINE_HEIGHT * displayMetrics.density);
        currentRight = 0;
        int i = 0;
        prevRight = 0;
        for (i = 0; i < colsArray.size(); i++) {

            if (i == 0) {
                currentRight = (w / 2) + prevRight;
            } else if (i == colsArray.size() - 1) {
                // The last cell stretches to the right edge, taking up the remainder of the
                // integer division.
                currentRight = displayMetrics.widthPixels;
            } else {
                currentRight = prevRight + w;
            }
            DisplayLogger.instance().debugLog(false, "TTCTimelineView", "setupDrawingObjects---prevRight->" + prevRight);
            DisplayLogger.instance().debugLog(false, "TTCTimelineView", "setupDrawingObjects---right->" + currentRight);

            // Strip of height h, centred vertically in the bitmap.
            Rect col = new Rect(prevRight, (bitmap.getHeight() - h) / 2, currentRight, (bitmap.getHeight() - h) / 2 + h);
            columns.add(col);
            DisplayLogger.instance().debugLog(false, "TTCTimelineView", "setupDrawingObjects---i->" + i);

            Path path = new Path();
            paths.add(path);
            prevRight = currentRight;
        }

        circleRadius = (int) (displayMetrics.density * (CIRCLE_RADIUS_DEFAULT));

        colorCurrentDay = Integer.valueOf(drawingData.get("currentday_color").toString()).intValue();
        currentDay = Integer.valueOf(drawingData.get("currentday").toString()).intValue();
        // The stored offset counts from 0; the circle shows the cycle day counted from 1.
        currentDayString = "" + (currentDay + 1);

        textBounds = new Rect(0, 0, 0, 0);
        paint.getTextBounds(currentDayString, 0, currentDayString.length(), textBounds);

        // On the start day, and at or past the last cell, the circle is pulled in from the edge by
        // its radius; other days sit at the centre of their cell, i*w.
        if (currentDay == 0) {
            centerXCurrentDay = circleRadius;
        } else if (currentDay >= colsArray.size() - 1) {
            centerXCurrentDay = displayMetrics.widthPixels - circleRadius;
        } else {
            centerXCurrentDay = currentDay * w;
        }

        centerYCurrentDay = bitmap.getHeight() / 2 - 1;
    }
}
