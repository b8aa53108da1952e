/*
 * Feeds a RecyclerView with one chart column per ChartData item. updateContents replaces the
 * adapter's own list. onCreateViewHolder inflates item_chart, sizes the chart from the shared
 * ChartDimension and attaches the single click listener to every item. onBindViewHolder tags the
 * item view with its position and data, then hands the data to the holder, which sets both labels
 * and redraws the chart.
 */
package com.solberix.tracker.container;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvalin.ChartDimension;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.ChartData;
import com.solberix.tracker.widgets.ChartView;

import java.util.ArrayList;

public class ChartViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own copy of the items; positions passed in by RecyclerView index into it.
     */
    private final ArrayList<ChartData> list = new ArrayList<>();

    private final ChartDimension dimension;
    private final View.OnClickListener chartClickListener;

    public ChartViewAdapter(ChartDimension dimension, View.OnClickListener listener) {
        super();
        this.dimension = dimension;
        chartClickListener = listener;
    }

    /**
     * Clears, then refills from contentList, so the adapter does not share the caller's list
     * object.
     */
    public void updateContents(ArrayList<ChartData> contentList) {
        list.clear();
        list.addAll(contentList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootV = inflater.inflate(R.layout.item_chart, parent, false);
        rootV.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The same listener is attached to every item; the Pair tag set in onBindViewHolder is
        // what identifies which position and data a click came from.
        rootV.setOnClickListener(chartClickListener);
        return new ChartViewHolder(rootV, dimension);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder,
                                 final int position) {
        ChartData data = list.get(position);
        Pair<Integer, ChartData> pair = new Pair<>(position, data);
        // The tag is reset on every bind because recycled views move between positions; the Pair
        // carries the current position and its ChartData.
        holder.itemView.setTag(pair);
        ((ChartViewHolder) holder).bind(data);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private class ChartViewHolder extends RecyclerView.ViewHolder {
        private final ChartView chartView;
        private final TextView labelTextView;
        private final TextView subLabelTextView;

        private ChartViewHolder(final View itemView, final ChartDimension dimension) {
            super(itemView);

            chartView = itemView.findViewById(R.id.chartview);
            // Width is one x-axis column; height adds a margin above and below the chart, e.g.
            // chart height 200 and margin 10 give 220.
            chartView.setLayoutParams(new LinearLayout.LayoutParams(
                    dimension.getxAxisColumnWidth(),
                    dimension.getChartHeight() + 2 * dimension.getMargin()));
            labelTextView = itemView.findViewById(R.id.textview_xaxis_label);
            subLabelTextView = itemView.findViewById(R.id.textview_xaxis_sublabel);
        }

        /**
         * Null data leaves the previous labels and chart in place; otherwise invalidate makes the
         * chart redraw with the new parameters.
         */
        private void bind(ChartData data) {
            if( null != data ) {
                labelTextView.setText(data.getxAxisLabel());
                subLabelTextView.setText(data.getxAxisSubLabel());
                chartView.setChartParameters(data);
                chartView.invalidate();
            }
        }
    }
}
