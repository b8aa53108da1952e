/*
 * Feeds a RecyclerView with a year-by-year calendar from 1970, in blocks of seven positions per
 * year: a header row with the year number, then six rows that each pair two consecutive months.
 * Every mapping between position, year and month is plain arithmetic on that block of seven,
 * shared by getYear, getEvenMonthNumber, getOddMonthNumber and getPosition. Event data lives in
 * the YearCalendarDataHandler singleton, which is loaded for a year the first time one of its
 * month rows is bound and then marked saved. Taps on either month view go to the hosting activity
 * through YearCalendarAdapterCallback.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.YearCalendarDataHandler;

import java.util.Calendar;
import java.util.Locale;

public class YearCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity parentActivity;
    private final YearCalendarAdapterCallback callback;
    /**
     * Slot of the year header within each block of seven; onBindViewHolder compares against it and
     * getPosition adds it.
     */
    private final int HEADER_TYPE = 0;
    /**
     * Captured once and only cloned, so binding never changes it; the clones keep its time of day
     * and zone while year, month and day are overwritten.
     */
    private final Calendar todayCalendar;

    public YearCalendarAdapter(Activity activity) {
        todayCalendar = CommonUtils.getTodayCalendar();
        parentActivity = activity;
        // The activity must implement YearCalendarAdapterCallback, or this cast throws
        // ClassCastException.
        callback = (YearCalendarAdapterCallback) parentActivity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parentActivity);
        // getItemViewType returns position % 7, so type 0 gets the header and types 1 to 6 all get
        // the two-month holder.
        if (viewType == HEADER_TYPE) {
            return new YearCalendarHeaderHolder(inflater, parent);
        } else {
            return new YearCalendarViewHolder(inflater, parent);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int year = getYear(position);

        // Same modulo as getItemViewType, so the cast below matches the holder created for this
        // type.
        if (position % 7 == HEADER_TYPE) {
            ((YearCalendarHeaderHolder) holder).bind(String.format(Locale.getDefault(),"%d",year));
        } else {
            YearCalendarViewHolder yearCalendarViewHolder = (YearCalendarViewHolder) holder;

            // Year, month and day 1 are all set before any read, leaving the clone on the first of
            // the month, whose weekday drawCell uses to place the dates. Example: position 16 is
            // year 1972 (16 / 7 = 2) in slot 2, giving zero-based months 2 and 3.
            Calendar evenMonthCal = (Calendar) todayCalendar.clone();
            evenMonthCal.set(Calendar.YEAR, year);
            evenMonthCal.set(Calendar.MONTH, getEvenMonthNumber(position));
            evenMonthCal.set(Calendar.DAY_OF_MONTH, 1);

            Calendar oddMonthCal = (Calendar) todayCalendar.clone();
            oddMonthCal.set(Calendar.YEAR, year);
            oddMonthCal.set(Calendar.MONTH, getOddMonthNumber(position));
            oddMonthCal.set(Calendar.DAY_OF_MONTH, 1);

            // Each year loads once, over the whole year plus the month on each side: for 2000 the
            // range runs from 1 December 1999 to 31 January 2001.
            if (!YearCalendarDataHandler.getInstance().isYearSaved(year)) {
                Calendar fromCalendar = Calendar.getInstance();
                fromCalendar.set(Calendar.YEAR, year - 1);
                fromCalendar.set(Calendar.MONTH, Calendar.DECEMBER);
                fromCalendar.set(Calendar.DAY_OF_MONTH, 1);

                Calendar toCalendar = Calendar.getInstance();
                toCalendar.set(Calendar.YEAR, year + 1);
                toCalendar.set(Calendar.MONTH, Calendar.JANUARY);
                toCalendar.set(Calendar.DAY_OF_MONTH, 31);

                int yyyymmdd1 = CalendarViewUtils.getYyyymmddFromCalendar(fromCalendar);
                int yyyymmdd2 = CalendarViewUtils.getYyyymmddFromCalendar(toCalendar);


                // The result is discarded; marking the year saved right after makes later binds
                // for it skip this block.
                YearCalendarDataHandler.getInstance().getSummarizedDataForRange(yyyymmdd1, yyyymmdd2);
                YearCalendarDataHandler.getInstance().setYearSaved(year);
            }

            yearCalendarViewHolder.bind(evenMonthCal, oddMonthCal, YearCalendarDataHandler.getInstance().getMonthString(getEvenMonthNumber(position)),
                    YearCalendarDataHandler.getInstance().getMonthString(getOddMonthNumber(position)));

        }
    }

    @Override
    public int getItemCount() {
        // One block per year from 1970 through the year after thisYear: with thisYear 2024 that is
        // 56 years, 392 positions, ending at 2025.
        return 7 * (YearCalendarDataHandler.getInstance().getThisYear() - 1968);
    }

    @Override
    public int getItemViewType(int position) {
        return position % 7;
    }

    /**
     * Calls resetData then getProjectedData on the handler; no notify call is made here, so
     * visible rows keep their drawing until they are bound again.
     */
    public void refreshData() {
        YearCalendarDataHandler.getInstance().resetData();
        YearCalendarDataHandler.getInstance().getProjectedData();
    }

    /**
     * Inverse of the position mapping for a zero-based month, with month / 2 picking the pair row.
     * Example: month 3 of 1971 gives 0 + 7 + 1 + 1 = 9, and 9 % 7 = 2 binds months 2 and 3.
     */
    public int getPosition(int month, int year) {

        return HEADER_TYPE + (year - 1970) * 7 + (1 + month / 2);
    }


    private int getYear(int position) {
        return 1970 + position / 7;
    }

    /**
     * Slots 1 to 6 give months 0, 2, up to 10; slot 0 would give -2, so this is only called for
     * non-header positions.
     */
    private int getEvenMonthNumber(int position) {
        return 2 * (position % 7) - 2;
    }

    /**
     * Always one past getEvenMonthNumber, so slot 6 gives 11, zero-based December.
     */
    private int getOddMonthNumber(int position) {
        return 2 * (position % 7) - 1;
    }

    private class YearCalendarHeaderHolder extends RecyclerView.ViewHolder {
        private String titleYear;
        private TextView titleTextView;

        private YearCalendarHeaderHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.year_calendar_header, parent, false));
            itemView.setBackgroundColor(SkinHelper.getPageBackgroundColor(parent.getContext()));
            titleTextView = itemView.findViewById(R.id.textview_year_title);
        }


        private void bind(String title) {
            titleYear = title;
            titleTextView.setText(title);
        }
    }

    private class YearCalendarViewHolder extends RecyclerView.ViewHolder {
        private final YearCalendarView evenCalendarView;
        private final YearCalendarView oddCalendarView;
        private final TextView evenMonthTextView;
        private final TextView oddMonthTextView;

        /**
         * Both month views send taps to the activity callback with the tapped YearCalendarView,
         * whose getMonthCalendar returns the month it was bound to.
         */
        private YearCalendarViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.year_calendar_view, parent, false));
            evenCalendarView = (YearCalendarView) itemView.findViewById(R.id.year_calendar_even);
            evenCalendarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) callback.onClickedYearCalendar(evenCalendarView);
                }
            });

            oddCalendarView = (YearCalendarView) itemView.findViewById(R.id.year_calendar_odd);
            oddCalendarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) callback.onClickedYearCalendar(oddCalendarView);
                }
            });

            evenMonthTextView = itemView.findViewById(R.id.textview_monthEven);
            oddMonthTextView = itemView.findViewById(R.id.textview_monthOdd);
        }


        /**
         * Order matters for each view: setMonth sets the month and its length, drawCell rebuilds
         * the grid and its day-to-cell map from them, and applyLegends reads that map to recolour
         * days and add icons.
         */
        private void bind(Calendar even, Calendar odd, String evenString, String oddString) {
            evenMonthTextView.setText(evenString);
            oddMonthTextView.setText(oddString);
            evenCalendarView.setMonth(even);
            evenCalendarView.drawCell();
            evenCalendarView.applyLegends();

            oddCalendarView.setMonth(odd);
            oddCalendarView.drawCell();
            oddCalendarView.applyLegends();
        }
    }

    public interface YearCalendarAdapterCallback {
        void onClickedYearCalendar(YearCalendarView yearCalendarView);
    }

}
