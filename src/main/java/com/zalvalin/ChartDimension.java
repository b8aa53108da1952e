/*
 * Holds the fixed pixel sizes a chart is laid out with: its height, a spacing margin, y-axis label
 * and coordinate widths, x-axis column width and padding, the two axis font sizes, and the display
 * density. Both constructors pass their values to initialize, which only stores them. Nothing is
 * derived or range-checked, so zero or negative sizes pass through unchanged to whoever reads the
 * getters.
 */
package com.zalvalin;

import android.util.DisplayMetrics;

import com.solberix.tracker.utils.CommonUtils;

public class ChartDimension {
    private int chartHeight;
    private int marginForSpacing;
    private int yCoordinateWidth, yCoordFontSize, xAxisFontSize, yLabelWidth, xAxisPadding;
    private int xAxisColumnWidth;
    private DisplayMetrics dm;

    public ChartDimension(DisplayMetrics dm, int chartHeight,int marginForSpacing,
                          int yAxisWidthForLabels, int xAxisColumnWidth, int yAxisFontSize, int xAxisFontSize) {
        this.dm = dm;
        // The single label-width argument fills both yLabelWidth and yCoordinateWidth, and the
        // x-axis padding is fixed at 0.
        initialize(chartHeight,marginForSpacing,yAxisWidthForLabels,yAxisWidthForLabels,xAxisColumnWidth, 0,
                yAxisFontSize,xAxisFontSize);

    }

    public ChartDimension(int chartHeight,int marginForSpacing,
                          int yLabelWidth,int yCoordinateWidth, int xAxisColumnWidth, int xAxisPadding, int yAxisFontSize) {
        // Leaves dm unset and takes the x-axis font size from CommonUtils.getFontSize(10),
        // truncated to int.
        initialize(chartHeight,marginForSpacing,yLabelWidth,yCoordinateWidth,xAxisColumnWidth, xAxisPadding, yAxisFontSize,
                (int)CommonUtils.getFontSize(10));
    }
    private void initialize(int chartHeight, int marginForSpacing, int yLabelWidth, int yCoordinateWidth, int xAxisColumnWidth, int xAxisPadding, int yAxisFontSize, int xAxisFontSize) {
        this.chartHeight = chartHeight;
        this.marginForSpacing = marginForSpacing;
        this.yLabelWidth = yLabelWidth;
        this.yCoordinateWidth = yCoordinateWidth;
        this.xAxisColumnWidth = xAxisColumnWidth;
        this.xAxisPadding = xAxisPadding;
        this.yCoordFontSize = yAxisFontSize;
        this.xAxisFontSize = xAxisFontSize;
    }


    public int getChartHeight() {
        return chartHeight;
    }

    public int getMargin() {
        return marginForSpacing;
    }

    public int getYAxisWidth() {
        return yCoordinateWidth;
    }

    public int getYAxisFontSize() {
        return yCoordFontSize;
    }
    public int getXAxisFontSize(){return xAxisFontSize;}
    public int getxAxisPadding() {
        return xAxisPadding;
    }
    public int getxAxisColumnWidth() {
        return xAxisColumnWidth;
    }
    public int getYLabelWidth() {
        return yLabelWidth;
    }
    /**
     * Reads the density from the DisplayMetrics given to the first constructor; objects built with
     * the other constructor hold no metrics here.
     */
    public float getDensity()
    {
        return dm.density;
    }


}
