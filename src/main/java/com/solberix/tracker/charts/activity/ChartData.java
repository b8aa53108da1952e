/*
 * Holds the inputs for one chart and hands them back unchanged: a type fixed at construction,
 * x-axis label and sub-label, the list of drawing objects and optional highlight data, each filled
 * through its own setter.
 */
package com.solberix.tracker.charts.activity;

import com.solberix.tracker.widgets.ChartDrawingObject;

import java.util.ArrayList;

public class ChartData {

    public static final String HIGHLIGHT_ALL = "highlight_all";

    /**
     * Set only by the constructor and no setter exists, so the type cannot change afterwards.
     */
    private ChartDrawingObject.TYPE chartType;
    private String xAxisLabel, xAxisSubLabel;
    /**
     * Stored by reference: setDrawingObjects keeps the caller's list and getDrawingObjects returns
     * that same list, so edits on either side show on both; null until the setter runs.
     */
    private ArrayList<ChartDrawingObject> drawingObjects;
    /**
     * Null until setHighlightData is called, so readers must handle a chart with no highlight.
     */
    private HighlightData highlightData;

    public ChartData(ChartDrawingObject.TYPE chartType) {
        this.chartType = chartType;
    }

    public void setXAxisParameters(String xAxisLabel, String xAxisSubLabel) {
        this.xAxisLabel = xAxisLabel;
        this.xAxisSubLabel = xAxisSubLabel;
    }

    public void setDrawingObjects(ArrayList<ChartDrawingObject> drawingObjects) {
        this.drawingObjects = drawingObjects;
    }

    public String getxAxisLabel() {
        return xAxisLabel;
    }

    public String getxAxisSubLabel() {
        return xAxisSubLabel;
    }

    public ArrayList<ChartDrawingObject> getDrawingObjects() {
        return drawingObjects;
    }

    public HighlightData getHighlightData() {
        return highlightData;
    }

    public void setHighlightData(HighlightData highlightData) {
        this.highlightData = highlightData;
    }

    public ChartDrawingObject.TYPE getChartType() {
        return chartType;
    }

    /**
     * Immutable text-and-colour pairs; all four fields are final and set once.
     */
    public static class HighlightData {
        private final String mainData, subData;
        private final int mainColor, subColor;

        /**
         * Arguments interleave text and colour (main text, main colour, sub text, sub colour),
         * unlike the field declarations.
         */
        public HighlightData(String mainData, int mainColor, String subData, int subColor) {
            this.mainData = mainData;
            this.mainColor = mainColor;
            this.subData = subData;
            this.subColor = subColor;
        }

        public String getMainData() {
            return mainData;
        }

        public int getMainColor() {
            return mainColor;
        }

        public String getSubData() {
            return subData;
        }

        public int getSubColor() {
            return subColor;
        }
    }
}
