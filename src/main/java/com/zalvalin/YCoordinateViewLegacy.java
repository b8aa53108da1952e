/*
 * Draws a chart's y-axis strip: a white rectangle, then for each map entry a grid stub at the
 * entry's pixel y with a label, then a title rotated to read upward. Entries map a data value to
 * its pixel y, and getYLabel turns the value into text: a plain integer, an integer with a single
 * suffix, or a capitalised name chosen by index. The strip can also be painted into a bitmap
 * through getBitmap or drawCoordView. setChartParameters has to run before any of these, because
 * drawing reads the stored ChartDimension.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class YCoordinateViewLegacy extends View {
    private final int LEFT = 0, TOP = 0;
    private final Paint paint;
    private final Rect coordinateRect;
    private final Map<Float, Float> data;
    public ChartDimension dimension;
    private float yFontSize;
    private String yCoordinateTitle;
    private String[] yAxisLabelMap;

    public YCoordinateViewLegacy(Context context) {
        super(context);
        paint = new Paint();
        data = new HashMap<>();
        coordinateRect = new Rect();
    }

    public YCoordinateViewLegacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        data = new HashMap<>();
        coordinateRect = new Rect();
    }

    public void setChartParameters(ChartDimension chartDimension) {
        // Uses an empty title and the font size held by the dimension object.
        setupDrawingProperties("", chartDimension, chartDimension.getYAxisFontSize());
    }

    public void setChartParameters(String yCoordinateTitle, ChartDimension chartDimension, float yFontSize) {
        setupDrawingProperties(yCoordinateTitle, chartDimension, yFontSize);
    }

    private void setupDrawingProperties(String yTitle, ChartDimension chartDimension, float yFontSize) {
        this.yCoordinateTitle = yTitle;
        this.yFontSize = yFontSize;
        this.dimension = chartDimension;
        coordinateRect.set(LEFT, TOP, chartDimension.getYAxisWidth(), chartDimension.getChartHeight() + chartDimension.getMargin() * 2);
    }

    /**
     * Clearing first makes each call replace all entries; equal values collapse into one key. No
     * invalidate is issued here.
     */
    public void updateData(Map<Float, Float> yData) {
        data.clear();
        data.putAll(yData);
    }

    public int getYCoordinateHeight() {
        return dimension.getChartHeight() + dimension.getMargin() * 2;
    }

    /**
     * Renders offscreen through draw, which calls onDraw. The bitmap is only yAxisWidth by
     * chartHeight, so anything drawn in the bottom margin band falls outside it.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(dimension.getYAxisWidth(),dimension.getChartHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        return bitmap;
    }

    /**
     * Draws the strip at the origin of a bitmap the caller supplies, keeping whatever else is
     * already on it.
     */
    public void drawCoordView(Bitmap result) {
        Canvas canvas = new Canvas(result);
        draw(canvas);
    }

    public void setYAxisLabelMap(String[] yAxisLabelMap) {
        this.yAxisLabelMap = yAxisLabelMap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DisplayLogger.instance().debugLog(true, "YCoordinateView", "onDraw->");

        // Draw Chart Area
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1f);
        // Paints the area set in setupDrawingProperties: axis width by chart height plus two
        // margins.
        canvas.drawRect(coordinateRect, paint);

        // Set Chart Data
        paint.setStrokeWidth(1f);
        paint.setTextSize((int) yFontSize);

        // HashMap iteration order is unspecified, but each entry draws at its own y, so the order
        // does not change the result.
        for (Float yValue : data.keySet()) {
            String label = getYLabel(yValue);
            Rect textRect = getTextRect(label);

            float yPixels = data.get(yValue);
            // Here the stubs start exactly at the label column's right edge, and labels are
            // right-aligned half a margin to its left.
            float startX = dimension.getYLabelWidth();
            float startY = yPixels;

            // Draw horizontal grid line
            paint.setStrokeWidth(1);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(startX, startY, dimension.getYAxisWidth(), startY, paint);

            // Draw vertical label
            paint.setColor(Color.parseColor("#A19F9F"));
            canvas.drawText(label,
                    startX - textRect.width() - dimension.getMargin() / 2f,
                    startY + textRect.height() / 2f, paint);
        }

        // Draw Chart Vertical Label
        Rect coordRect = getTextRect(yCoordinateTitle);
        paint.setColor(Color.parseColor("#A19F9F"));
        canvas.save();
        // Rotating 270° about the text origin makes the title read upward; starting it half its
        // width below the strip's centre keeps it centred.
        canvas.rotate(270f, dimension.getMargin(), getYCoordinateHeight() / 2f + coordRect.width() / 2f);

        canvas.drawText(yCoordinateTitle, dimension.getMargin(),
                getYCoordinateHeight() / 2f + coordRect.width() / 2f, paint);
        canvas.restore();
    }

    /**
     * Three cases. With no map the value's integer part is shown. A one-entry map appends that
     * entry, so 3.7 with "x" gives "3 x". Otherwise the value picks an entry by index, shown with
     * its first letter capitalised and the rest lowercased, so 2 selecting "MONDAY" gives
     * "Monday".
     */
    private String getYLabel(float yValue) {
        String label;

        if (this.yAxisLabelMap != null) {
            if(this.yAxisLabelMap.length == 1) {
                label = String.format(Locale.getDefault(), "%d %s", (int) yValue,
                        this.yAxisLabelMap[0]);
            } else {
                // The cast truncates toward zero, so 1.9 selects entry 1. The index must be within
                // the array and the entry non-empty, or substring and the lookup throw.
                String string = this.yAxisLabelMap[(int) yValue];
                label = string.substring(0, 1).toUpperCase(Locale.getDefault()) +
                        string.substring(1).toLowerCase(Locale.getDefault());
            }
        } else {
            label = String.format(Locale.getDefault(), "%d", (int) yValue);
        }

        return label;
    }

    /**
     * Null text yields an empty rect, so label offsets fall back to zero; bounds use a fresh Paint
     * at the strip's font size.
     */
    private Rect getTextRect(String xLegend) {
        Rect rect = new Rect();

        if (xLegend != null) {
            Paint tempP = new Paint();
            tempP.setTextSize(yFontSize);
            tempP.getTextBounds(xLegend, 0, xLegend.length(), rect);
        }

        return rect;
    }
}
