package com.solberix.tracker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.ViewGenerator;
import com.solberix.tracker.widgets.CustomSegmentControl;
import com.solberix.tracker.widgets.PeriodListItemRowBuilder;

import java.util.ArrayList;
import java.util.Map;

public class PeriodLogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int SECTION_TYPE_SUMMARY = 0;
    public static final int SECTION_TYPE_PERIOD = 1;

    public static final int DISPLAY_PAST = 0;
    public static final int DISPLAY_FUTURE = 1;
    public static final int DISPLAY_PAST_COMPANION = 2;

    private final ArrayList<Map<String, Object>> list;
    private final Context context;
    private final PeriodLogAdapterCallback callbackListener;
    /**
     * This is shared by every holder, so at most one row in the whole list keeps its delete button
     * open. Each click or long click first hides the button on the previous row.
     */
    private View selectedView;

    /**
     * Index meanings differ by method. OnUpdatePeriodsList receives a segment index, where 0 is
     * past and 1 is projected by the labels set below. OnClickDeletePeriod receives the row's
     * index within its section's periods list.
     */
    public interface PeriodLogAdapterCallback {
        void OnUpdatePeriodsList(int index);
        void OnClickPeriodRow(Periods period);
        void OnClickDeletePeriod(int index);
    }

    public PeriodLogAdapter(Context context, PeriodLogAdapterCallback callbacklistener) {
        this.context = context;
        this.callbackListener = callbacklistener;
        this.list = new ArrayList<>();
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list
     * are not seen here.
     */
    public void updateContents(ArrayList<Map<String, Object>> list) {
        this.list.clear();
        this.list.addAll(list);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_periodlog, parent, false);
        // Match the width with LayoutParams.MATCH_PARENT and height with LayoutParams.WRAP_CONTENT
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (viewType == SECTION_TYPE_SUMMARY) {
            // Set top margin to 10dp for SECTION_TYPE_SUMMARY
            layoutParams.setMargins(CommonUtils.convertToPixels(10), CommonUtils.convertToPixels(10), CommonUtils.convertToPixels(10), CommonUtils.convertToPixels(10));
        } else {
            // Set top margin to 0dp for other section types (SECTION_TYPE_PERIOD)
            layoutParams.setMargins(CommonUtils.convertToPixels(10), 0, CommonUtils.convertToPixels(10), CommonUtils.convertToPixels(10));
        }
        view.setLayoutParams(layoutParams);
        return new PeriodLogViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Map<String, Object> mapObject = list.get(position);
        // The type is recomputed from the position rather than read from the holder, so position 0
        // always binds as the summary.
        int viewType = getItemViewType(position);
        ((PeriodLogViewHolder) viewHolder).bind(mapObject, viewType);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is a summary, whatever its map holds. The list passed to updateContents
        // must therefore start with the summary entry, followed by one entry per periods section.
        return (position == 0) ? SECTION_TYPE_SUMMARY : SECTION_TYPE_PERIOD;
    }

    private class PeriodLogViewHolder extends RecyclerView.ViewHolder {
        LinearLayout contentLayout;
        TextView titleTextView;
        LinearLayout periodsSectionContainerLayout;
        RelativeLayout addPeriodLayout;
        View lineSeparator;
        TextView projectedTextView;
        private CustomSegmentControl pastFutureSegmentControl;
        private StateListDrawable unselectedSegmentDrawable;
        private Drawable selectedSegmentDrawable;


        private PeriodLogViewHolder(View itemView, int viewType) {
            super(itemView);
            // Initialize UI elements
            contentLayout = itemView.findViewById(R.id.layout_content);
            titleTextView = itemView.findViewById(R.id.textview_summarytitle);
            periodsSectionContainerLayout = itemView.findViewById(R.id.layout_periodssection);
            addPeriodLayout = itemView.findViewById(R.id.layout_add_period);
            lineSeparator = itemView.findViewById(R.id.imageview_line_separator);
            projectedTextView = itemView.findViewById(R.id.textview_projected_message);

            // The view type is fixed when the holder is created. Only period holders build the
            // segment control, so its fields stay null in summary holders.
            if (viewType == SECTION_TYPE_SUMMARY) {
                // Show the title and hide the periods section for SECTION_TYPE_SUMMARY
                titleTextView.setVisibility(View.VISIBLE);
                periodsSectionContainerLayout.setVisibility(View.GONE);
            } else {
                // Hide the title and show the periods section for other section types
                titleTextView.setVisibility(View.GONE);
                periodsSectionContainerLayout.setVisibility(View.VISIBLE);

                // Set up the background drawable for selected state
                GradientDrawable rectangleShape = new GradientDrawable();
                // Eight dp converted to pixels. For example, at a density of 2.0 the radius is 16
                // px.
                rectangleShape.setCornerRadius(8f * CommonUtils.getDensity());
                rectangleShape.setColor(itemView.getResources().getColor(R.color.selected_state));

                // Set up the background drawable for unselected state
                ColorDrawable transparentDrawable = new ColorDrawable();
                transparentDrawable.setColor(Color.TRANSPARENT);

                // Set up the StateListDrawable for the segment control
                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, rectangleShape);
                stateListDrawable.addState(new int[]{android.R.attr.state_selected}, rectangleShape);
                // StateListDrawable uses the first state set that matches. The empty set matches
                // every state, so it must stay last as the fallback, or it would hide the pressed
                // and selected states.
                stateListDrawable.addState(new int[]{}, transparentDrawable);

                unselectedSegmentDrawable = stateListDrawable;
                // Segment backgrounds alternate between this drawable and the state list.
                // updateCustomSegmentControlBackground reapplies them whenever the selection
                // changes.
                selectedSegmentDrawable = context.getResources().getDrawable(R.drawable.bg_round_social);

                // Set up custom segment control for past/future periods
                pastFutureSegmentControl = itemView.findViewById(R.id.segmentcontrol_pastfuture);

                pastFutureSegmentControl.setListener(new CustomSegmentControl.CustomSegmentControlListener() {
                    @Override
                    public void onSegmentSelected(int segmentIndex) {
                        // Update the background of all segments based on the selected one
                        updateCustomSegmentControlBackground();

                        if (callbackListener != null) {
                            // Notify the listener to update the periods list based on the selected segment
                            callbackListener.OnUpdatePeriodsList(segmentIndex);
                        }
                    }
                });

                // Set labels for the segments
                pastFutureSegmentControl.setTextLabel(0, context.getString(R.string.past_periods_text));
                pastFutureSegmentControl.setTextLabel(1, context.getString(R.string.projected_periods_text));

                // Set the initial background drawables for the segments
                pastFutureSegmentControl.setSegmentBackground(0, selectedSegmentDrawable);
                pastFutureSegmentControl.setSegmentBackground(1, unselectedSegmentDrawable);

                // Set the initial selected segment
                pastFutureSegmentControl.selectSegmentIndex(0);
            }
        }


        /**
         * A null map leaves the holder showing whatever it displayed last.
         */
        private void bind(Map<String, Object> mapObject, int viewType) {
            // Check if mapObject is not null
            if (mapObject != null) {
                // Check if viewType is SECTION_TYPE_SUMMARY
                if (viewType == SECTION_TYPE_SUMMARY) {
                    // Populate the summary with ArrayList<SummaryContent> from the mapObject
                    populateSummary((ArrayList) mapObject.get("summary_contents"));
                } else {
                    // Get the display type and periods list from the mapObject
                    int displayFrom = (int) mapObject.get("display_type");
                    // Period entries must hold an Integer "display_type" and a non-null "periods"
                    // list. A missing "display_type" throws on unboxing. populatePeriods skips a
                    // null list, but the size check below would throw.
                    ArrayList<Periods> periods = (ArrayList) mapObject.get("periods");

                    // Populate the periods with PeriodList from the mapObject
                    populatePeriods(periods, displayFrom);

                    // Check the display type and show/hide the addPeriodLayout accordingly
                    if (displayFrom == DISPLAY_FUTURE || displayFrom == DISPLAY_PAST_COMPANION) {
                        addPeriodLayout.setVisibility(View.GONE);
                        // The projected-periods message shows only when "show_projections" is
                        // present and false. A missing key counts as showing projections, so the
                        // message stays hidden.
                        if (mapObject.containsKey("show_projections") ? !(boolean) mapObject.get("show_projections") : false) {
                            projectedTextView.setVisibility(View.VISIBLE);
                        } else {
                            projectedTextView.setVisibility(View.GONE);
                        }
                    } else {
                        addPeriodLayout.setVisibility(View.VISIBLE);
                        projectedTextView.setVisibility(View.GONE);
                    }

                    // Check the size of the periods list and show/hide the lineSeparator accordingly
                    if (periods.size() > 0) {
                        lineSeparator.setVisibility(View.VISIBLE);
                    } else {
                        lineSeparator.setVisibility(View.GONE);
                    }
                }
            }
        }


        private void populateSummary(ArrayList<SummaryContent> summaryContentList) {
            // Check if summaryContentList is not null
            if (summaryContentList != null) {
                // Remove all child views from the contentLayout
                contentLayout.removeAllViews();

                // Loop through each SummaryContent item and inflate a view
                for (SummaryContent item : summaryContentList) {
                    View view = ViewGenerator.inflateView(context, R.layout.item_periodlog_summary);
                    contentLayout.addView(view);

                    // Set the summary label, value, and subValue from the SummaryContent item
                    ((TextView) view.findViewById(R.id.textview_label)).setText(item.getLabel());
                    ((TextView) view.findViewById(R.id.textview_value)).setText(item.getValue());
                    String subValue = item.getSubValue();
                    TextView subValueTextView = view.findViewById(R.id.textview_subvalue);
                    // The sub-value must be non-null. An empty string hides the field instead of
                    // leaving a blank line.
                    if (subValue.length() > 0) {
                        subValueTextView.setText(subValue);
                        subValueTextView.setVisibility(View.VISIBLE);
                    } else {
                        subValueTextView.setText("");
                        subValueTextView.setVisibility(View.GONE);
                    }
                }
            }
        }



        private void populatePeriods(ArrayList<Periods> periodsList, int displayFrom) {
            // Check if periodsList is not null
            if (periodsList != null) {
                // Remove all child views from the contentLayout
                contentLayout.removeAllViews();

                // Loop through each Periods item
                for (int i = 0; i < periodsList.size(); i++) {
                    View listItemView = null;

                    // Check the display type and get the appropriate view for the period
                    if (displayFrom == DISPLAY_FUTURE) {
                        Periods period = periodsList.get(i);
                        listItemView = PeriodListItemRowBuilder.getFuturePeriodView(context, period);

                        // Hide the delete button and disable the view for future periods
                        listItemView.findViewById(R.id.button_delete).setVisibility(View.GONE);
                        listItemView.setClickable(false);
                        listItemView.setEnabled(false);
                    } else {
                        Periods currentPeriod = periodsList.get(i);
                        // Each past row is built against the row before it. The first row has no
                        // predecessor and gets null.
                        if (i > 0) {
                            // Get the previous period for comparison
                            Periods previousPeriod = periodsList.get(i - 1);
                            listItemView = PeriodListItemRowBuilder.getPastPeriodsView(context, currentPeriod, previousPeriod);
                        } else {
                            listItemView = PeriodListItemRowBuilder.getPastPeriodsView(context, currentPeriod, null);
                        }

                        // Enable the view and set background for past periods
                        listItemView.setClickable(true);
                        listItemView.setEnabled(true);
                        listItemView.setBackgroundResource(R.drawable.bg_selector);
                        listItemView.setPadding(0, CommonUtils.convertToPixels(3), 0, CommonUtils.convertToPixels(3));
                        // The click handler reads the period back from this tag instead of
                        // capturing the loop variable.
                        listItemView.setTag(currentPeriod);

                        // Set OnClickListener for when a period is clicked
                        listItemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Hide the delete button for the previously selected period
                                if (selectedView != null && selectedView.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
                                    selectedView.findViewById(R.id.button_delete).setVisibility(View.GONE);
                                }
                                selectedView = v;

                                Periods selectedPeriod = (Periods) v.getTag();
                                if (callbackListener != null) {
                                    callbackListener.OnClickPeriodRow(selectedPeriod);
                                }
                            }
                        });

                        // Check if the view needs to be displayed from the past
                        if (displayFrom == DISPLAY_PAST) {
                            // Hide the delete button for the period view
                            if (listItemView.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
                                listItemView.findViewById(R.id.button_delete).setVisibility(View.GONE);
                            }
                            // Set OnLongClickListener for when a period is long-clicked
                            listItemView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Hide the delete button for the previously selected period
                                    if (selectedView != null && selectedView.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE) {
                                        selectedView.findViewById(R.id.button_delete).setVisibility(View.GONE);
                                    }
                                    selectedView = v;
                                    // Show the delete button for the long-clicked period
                                    selectedView.findViewById(R.id.button_delete).setVisibility(View.VISIBLE);
                                    // Returning true consumes the long press, so the row's click
                                    // listener does not also fire.
                                    return true;
                                }
                            });

                            // Set OnClickListener for delete button
                            listItemView.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (callbackListener != null) {
                                        String tag = v.getTag().toString();
                                        int index = Integer.parseInt(tag);
                                        // Notify the listener that a period is clicked for deletion
                                        callbackListener.OnClickDeletePeriod(index);
                                    }
                                }
                            });
                            // Set a tag for the delete button
                            listItemView.findViewById(R.id.button_delete).setTag("" + i);
                        }
                    }
                    // Add the inflated view to the contentLayout
                    contentLayout.addView(listItemView);
                    // Add a line separator (ImageView) after the view
                    ImageView lineView = new ImageView(context);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.convertToPixels(5));
                    // If it's the last view, add margin at the bottom
                    if (i == periodsList.size() - 1) {
                        lp.setMargins(0, 0, 0, CommonUtils.convertToPixels(20));
                    }
                    lineView.setLayoutParams(lp);
                    lineView.setBackgroundResource(R.drawable.line_listview);
                    contentLayout.addView(lineView);
                }
            }
        }


        /**
         * The selected segment gets the selected drawable and every other segment the state list.
         * This keeps the look in step with getSelectedSegmentIndex.
         */
        private void updateCustomSegmentControlBackground() {
            for (int i = 0; i < pastFutureSegmentControl.getNumberOfSegments(); i++) {
                if (i == pastFutureSegmentControl.getSelectedSegmentIndex()) {
                    // Set the selected segment's background
                    pastFutureSegmentControl.setSegmentBackground(i, selectedSegmentDrawable);
                } else {
                    // Set the unselected segment's background
                    pastFutureSegmentControl.setSegmentBackground(i, unselectedSegmentDrawable);
                }
            }
        }

    }

    public static class SummaryContent {
        private final String label;
        private final String value;
        private final String subValue;

        public SummaryContent(String label, String value, String subValue) {
            this.label = label;
            this.value = value;
            this.subValue = subValue;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public String getSubValue() {
            return subValue;
        }
    }
}
