/*
 * A BaseAdapter that shows a list of Periods entries, one row each. Each row shows the entry's
 * date, the cycle length measured from the previous row, and an optional ignored or expected
 * label. The caller supplies rows through updateList and click handlers through setListeners.
 * getView reads the current list and binds each row and its delete button to those handlers. Row
 * order matters, because each row's cycle length is computed from the entry just before it in the
 * list.
 */
package com.solberix.tracker.container;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Locale;

public class PeriodAdapter extends BaseAdapter {
    private Activity parentsContext = null;
    private ArrayList<Periods> list = new ArrayList<>();
    private View.OnClickListener deleteViewClickListener;
    private View.OnClickListener rowViewClickListener;
    private View.OnLongClickListener rowLongViewClickListener;

    private boolean isFromSummaryView;

    /**
     * The row click handler starts as null, so rows bound before setListeners or
     * setFromSummaryViewListeners get no click handler.
     */
    public PeriodAdapter(Activity context) {
        parentsContext = context;
        rowViewClickListener = null;
        isFromSummaryView = false;
    }

    public void setListeners(View.OnClickListener rowViewClickListener, View.OnClickListener deleteViewClickListener, View.OnLongClickListener rowLongViewClickListener) {
        this.rowViewClickListener = rowViewClickListener;
        this.deleteViewClickListener = deleteViewClickListener;
        this.rowLongViewClickListener = rowLongViewClickListener;
    }

    /**
     * Copies the element references into the adapter's own list. No change notification is sent
     * here.
     */
    public void updateList(ArrayList<Periods> li) {
        list.clear();
        list.addAll(li);
    }

    public int getCount() {
        return list.size();
    }

    /**
     * Positions at or past the end return null instead of throwing, and getView then skips binding
     * that row.
     */
    public Periods getItem(int position) {
        Periods period = null;
        if (position < list.size())
            period = list.get(position);

        return period;
    }

    /**
     * Every row reports id 0.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // Both strings start empty and stay empty unless a case below fills them, which overwrites
        // old cycle and info text on a recycled row.
        String cycleString = "";
        String additionalInfoString = "";

        LayoutInflater inflater = LayoutInflater.from(parentsContext);

        // Only newly inflated rows get the clickable, enabled and background setup; recycled rows
        // keep what they already have.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_date, null);
            view.setClickable(true);
            view.setEnabled(true);
            view.setBackgroundResource(R.drawable.bg_selector);
        }

        // Summary mode shrinks the three text views to size 13, while the other mode adds 3 units
        // of converted vertical padding instead.
        if(isFromSummaryView){
            ((TextView)(view.findViewById(R.id.textview_date))).setTextSize(13.0f);
            ((TextView)(view.findViewById(R.id.textview_cycle))).setTextSize(13.0f);
            ((TextView)(view.findViewById(R.id.textview_additional_info))).setTextSize(13.0f);
        }
        else{
            view.setPadding(0, CommonUtils.convertToPixels(3), 0, CommonUtils.convertToPixels(3));
        }

        // A recycled row may still show its delete button, so the button is hidden on every bind.
        if (view.findViewById(R.id.button_delete).getVisibility() == View.VISIBLE)
            view.findViewById(R.id.button_delete).setVisibility(View.GONE);

        Periods period = getItem(position);
        if (period != null) {
            // type 3 marks a pregnancy entry
            if (period.getType() == 3) {
                ((TextView) (view.findViewById(R.id.textview_date))).setText(getStringOfId(R.string.pregnant));
                ((TextView) (view.findViewById(R.id.textview_cycle))).setText("");
            } else {
                int dateYYYYMMDD = period.getYyyymmdd();
                ((TextView) (view.findViewById(R.id.textview_date))).setText(CalendarViewUtils.getDateString(dateYYYYMMDD, true));

                // Any row after the first gets cycle text only when the previous entry's type is
                // 0. The day count comes from PeriodUtils.getCycleLength, with the previous date
                // first and this date second. A count that PeriodUtils.isCycleDaysIgnored accepts
                // adds the ignored label.
                if (position > 0) {
                    Periods periodPrevious = getItem(position - 1);
                    if (periodPrevious != null) {
                        if (periodPrevious.getType() == 0) {
                            int days = PeriodUtils.getCycleLength(periodPrevious.getYyyymmdd(), period.getYyyymmdd());

                            cycleString = getStringOfIdWithParameter(R.string.cycle_day_text, days);
                            if (PeriodUtils.isCycleDaysIgnored(days)) {
                                additionalInfoString = String.format(Locale.getDefault(), "(%s)", getStringOfId(R.string.ignored_text));
                            }
                        }
                    }
                } else {
                    // The first row has no predecessor, so it shows the app's average cycle length
                    // marked with the expected label.
                    int averageCycleLength = ApplicationPeriodTrackerLite.getAverageCycleLength();
                    cycleString = getStringOfIdWithParameter(R.string.cycle_day_text, averageCycleLength);
                    additionalInfoString = String.format(Locale.getDefault(), "(%s)", getStringOfId(R.string.expected_string));
                }

                ((TextView) (view.findViewById(R.id.textview_cycle))).setText(cycleString);
            }

            // The row carries its Periods entry and the delete button carries its position as a
            // string, so the shared listeners can tell which entry was tapped.
            view.setTag(period);
            (view.findViewById(R.id.button_delete)).setTag(position + "");
            view.setOnClickListener(rowViewClickListener);
            view.setOnLongClickListener(rowLongViewClickListener);
            view.findViewById(R.id.button_delete).setOnClickListener(deleteViewClickListener);
        }

        ((TextView)(view.findViewById(R.id.textview_additional_info))).setText(additionalInfoString);

        return view;
    }
    private String getStringOfId(int id) {
        return parentsContext.getString(id);
    }
    private String getStringOfIdWithParameter(int id, Object theParameter) {
        return parentsContext.getString(id, theParameter);
    }

    public void setIsFromSummaryView(boolean isFromSummaryView){
        this.isFromSummaryView = isFromSummaryView;
    }

    /**
     * Replaces only the row click handler; the delete and long-click handlers stay as they were.
     */
    public void setFromSummaryViewListeners(View.OnClickListener rowViewClickListener){
        this.rowViewClickListener = rowViewClickListener;
    }
}
