/*
 * Draws the y-axis strip of a chart: a white background, then for each YData entry a light grey
 * grid stub and a rounded value label, then the axis title rotated to read upward.
 * setChartParameters must run before the first draw, because onDraw reads the ChartDimension it
 * stores. Each YData already carries its pixel y, so this view does no scaling of values to
 * pixels. updateData replaces the entries without invalidating, so the caller has to trigger the
 * redraw.
 */
package com.zalvalin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

public class YCoordinateView extends View {
    private final int LEFT = 0, TOP = 0;
    private final Paint paint;
    private final Rect coordinateRect;
    private final ArrayList<YData> data;
    public ChartDimension dimension;
    private float yFontSize;
    private String yCoordinateTitle;

    public YCoordinateView(Context context) {
        super(context);
        paint = new Paint();
        data = new ArrayList<>();
        coordinateRect = new Rect();
    }

    public YCoordinateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        data = new ArrayList<>();
        coordinateRect = new Rect();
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
     * Clearing first makes repeated calls replace the entries, and copying keeps later changes to
     * the caller's list from reaching the drawing.
     */
    public void updateData(ArrayList<YData> yData) {
        data.clear();
        data.addAll(yData);
    }

    /**
     * Chart height plus one margin above and below, e.g. 300 + 2·16 = 332.
     */
    public int getYCoordinateHeight() {
        return dimension.getChartHeight() + dimension.getMargin() * 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DisplayLogger.instance().debugLog(true, "YCoordinateView", "onDraw->");

        // Draw Background
        canvas.drawColor(Color.WHITE);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setDither(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1f);

        // Set Chart Data
        paint.setStrokeWidth(1f);
        paint.setTextSize((int) yFontSize);
        // Grid stubs start 15 units, converted to pixels, left of the label column's right edge,
        // and run to the full axis width.
        float startX = dimension.getYLabelWidth() - CommonUtils.convertToPixels(15);

        for (YData data : this.data) {
            String label = data.getLabel();
            Rect textRect = getTextRect(label);

            float startY = data.yLocation;

            // Draw horizontal grid line
            paint.setStrokeWidth(1);
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(startX, startY, dimension.getYAxisWidth(), startY, paint);

            // Draw vertical label
            paint.setColor(Color.parseColor("#A19F9F"));
            // Subtracting the text width and half a margin right-aligns the label just left of the
            // stub; adding half the text height moves the baseline down so the label roughly
            // centres on the line.
            canvas.drawText(label,
                    startX - textRect.width() - dimension.getMargin() / 2f,
                    startY + textRect.height() / 2f, paint);
        }

        // Draw Chart Vertical Label
        Rect coordRect = getTextRect(yCoordinateTitle);
        paint.setColor(Color.parseColor("#A19F9F"));
        // save and restore confine the rotation to the title, so later drawing on this canvas is
        // not rotated.
        canvas.save();
        // Rotating 270 degrees about the drawing point makes the title read bottom to top, centred
        // on the strip height.
        canvas.rotate(270f, dimension.getMargin(), getYCoordinateHeight() / 2f + coordRect.width() / 2f);

        // After the rotation the text runs upward from this point. With height 332 and a title 100
        // px wide it starts at y 216 and ends at 116, centred on 166.
        canvas.drawText(yCoordinateTitle, dimension.getMargin(),
                getYCoordinateHeight() / 2f + coordRect.width() / 2f, paint);
        canvas.restore();
    }

    /**
     * Returns an empty rect for null text, so offsets computed from it become zero. Bounds are
     * measured with a fresh Paint at the same font size as the drawing paint.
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

    /**
     * Pairs a data value with the pixel y where its grid line is drawn.
     */
    public static class YData {
        private final float yLocation;
        private final float yValue;

        public YData(float yValue, float yLocation) {
            this.yValue = yValue;
            this.yLocation = yLocation;
        }

        public float getyLocation() {
            return yLocation;
        }

        public float getyValue() {
            return yValue;
        }

        /**
         * Math.round rounds halves upward, so 2.5 becomes "3" and −2.5 becomes "−2".
         */
        public String getLabel() {
            return String.valueOf(Math.round(yValue));
        }
    }
}
