/*
 * Builds the view tree a chart screen is drawn into and keeps the pieces reachable for further
 * work. The constructor inflates the chart_view layout and stacks it vertically between an empty
 * header container and an empty container for other views; getChartMainLayout returns that stack.
 * The protected size fields are read once by getDimension to build a cached ChartDimension, and
 * setLegendViews swaps the legend inside the inflated layout.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalin.ChartDimension;
import com.zalvalin.YCoordinateView;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.ViewGenerator;

public class ChartGenerator {

    /*
	 * Chart sizes
	 */
    protected int CHART_HEIGHT, MARGIN, YCOORD_WIDTH, X_AXIS_FONT_SIZE, Y_AXIS_FONT_SIZE;

    /**
     * These widths and counts, like the sizes declared above, start at zero and nothing here
     * assigns them; getDimension copies them only on its first call.
     */
    protected int X_AXIS_COLUMN_WIDTH, NUMBER_OF_BARS_PER_PAGE;

    protected final LinearLayout mainLayout;
    protected Context context;
    protected RecyclerView recyclerView;
    protected ChartDimension dimension;

    /**
     * Stacked by the constructor as header on top, inflated chart view in the middle, other views
     * at the bottom.
     */
    protected RelativeLayout chartLayout, otherViewsLayout, headerViewsLayout;
    protected YCoordinateView coordView;
    private DisplayMetrics dm;

    public ChartGenerator(Context context, DisplayMetrics dm) {
        DisplayLogger.instance().debugLog(true, "ChartGenerator", "constructor");
        this.dm = dm;
        this.context = context;

        // The inflated layout must contain a view with id layout_legend_container, which
        // setLegendViews looks up.
        chartLayout = (RelativeLayout) ViewGenerator.inflateView(context, R.layout.chart_view);
        LayoutParams layParams;
        layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        otherViewsLayout = new RelativeLayout(context);
        otherViewsLayout.setLayoutParams(layParams);

        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Margins of 20 above and below the header row, converted to pixels by CommonUtils.
        relParams.topMargin = CommonUtils.convertToPixels(20);
        relParams.bottomMargin = CommonUtils.convertToPixels(20);
        headerViewsLayout = new RelativeLayout(context);
        headerViewsLayout.setLayoutParams(relParams);
        headerViewsLayout.setBackgroundColor(Color.TRANSPARENT);
        // A fresh params object, because the earlier one is already attached to otherViewsLayout.
        layParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        mainLayout = new LinearLayout(context);
        mainLayout.setLayoutParams(layParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The add order here is the top-to-bottom order on screen.
        mainLayout.addView(headerViewsLayout);
        mainLayout.addView(chartLayout);
        mainLayout.addView(otherViewsLayout);
    }

    public View getChartMainLayout() {
        return mainLayout;
    }

    /**
     * Clears the container before adding, so after each call the container holds only the given
     * legend view.
     */
    protected void setLegendViews(View legendView) {
        RelativeLayout legendContainer;
        legendContainer = chartLayout.findViewById(R.id.layout_legend_container);
        legendContainer.removeAllViews();
        legendContainer.addView(legendView);
    }

    /**
     * Created lazily on the first call and then cached; later changes to the size fields never
     * reach it, so they must be set before that call. The last argument is 12 converted to pixels.
     */
    protected ChartDimension getDimension() {
        if (dimension == null) {
            dimension = new ChartDimension(CHART_HEIGHT, MARGIN, YCOORD_WIDTH, X_AXIS_COLUMN_WIDTH, Y_AXIS_FONT_SIZE, X_AXIS_FONT_SIZE, CommonUtils.convertToPixels(12));
        }
        return dimension;
    }

}
