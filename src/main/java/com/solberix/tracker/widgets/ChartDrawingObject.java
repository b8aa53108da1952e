/*
 * Plain holders for chart elements, each of which keeps a color. Bar adds a rectangle, and Line
 * adds two ChartPoint endpoints and a flag for drawing points. TYPE names these two kinds.
 */
package com.solberix.tracker.widgets;

import android.graphics.Rect;

import com.zalvalin.ChartPoint;

public class ChartDrawingObject {
    protected int chartColor;

    public void setChartColor(int chartColor) {
        this.chartColor = chartColor;
    }

    public int getChartColor() {
        return chartColor;
    }

    public static class Bar extends ChartDrawingObject{
        private Rect barRect;

        /**
         * Overwrites both color and rectangle; until this is first called, barRect is null and the
         * color is 0.
         */
        public void setProperties(int color, Rect rect) {
            chartColor = color;
            barRect = rect;
        }

        public Rect getBarRect() {
            return barRect;
        }
    }

    public static class Line extends ChartDrawingObject{

        private ChartPoint point1;
        private ChartPoint point2;
        private boolean shouldDrawPoint;

        /**
         * Both endpoint references are stored exactly as passed, without null checks.
         */
        public Line(ChartPoint chartPoint1, ChartPoint chartPoint2, boolean shouldDrawPoint) {
            point1 = chartPoint1;
            point2 = chartPoint2;
            this.shouldDrawPoint = shouldDrawPoint;
        }

        public ChartPoint getPoint1() {
            return point1;
        }

        public ChartPoint getPoint2() {
            return point2;
        }

        public boolean isShouldDrawPoint() {
            return shouldDrawPoint;
        }
    }

    public enum TYPE {
        BAR,
        LINE
    }

}
