/*
 * Builds list rows for period dates from the list_item_date layout, filling a date field, a cycle
 * field and an extra info field. For a past period, the cycle field shows the cycle length from
 * the previous entry to this one. It adds an ignored note when PeriodUtils flags that length. With
 * no previous entry, it shows the average cycle length marked as expected instead. An entry of
 * type 3 shows the pregnant label in place of a date. A future period shows its start date and its
 * computed end date.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.Calendar;
import java.util.Locale;

public class PeriodListItemRowBuilder {

    public static View getPastPeriodsView(Context context, Periods mCurrentObj,
                                          Periods previousObject) {
        View v = ViewGenerator.inflateView(context, R.layout.list_item_date);
        String cycleLabel = "";
        String additionalInfo = "";
        // When mCurrentObj is null, only the extra info field is set, to an empty string.
        if (mCurrentObj != null) {

            // A type 3 entry gets no date or cycle text, and its extra info stays empty.
            if(mCurrentObj.getType() == 3) {
                String date = context.getString(R.string.pregnant);
                ((TextView) v.findViewById(R.id.textview_date)).setText(date);
                ((TextView) v.findViewById(R.id.textview_cycle)).setText("");
            }
            else{
                int date = mCurrentObj.getYyyymmdd();
                ((TextView) v.findViewById(R.id.textview_date)).setText(
                        CalendarViewUtils.getDateString(date, true));

                if(previousObject != null) {
                    // A previous entry of any type other than 0 leaves the cycle field and the
                    // extra info empty.
                    if(previousObject.getType() == 0) {
                        // The arguments are the previous date and then the current date, both in
                        // yyyymmdd form.
                        int cycleLength = PeriodUtils.getCycleLength
                                (previousObject.getYyyymmdd(), mCurrentObj.getYyyymmdd());
                        cycleLabel = context.getString(
                                R.string.cycle_day_text, cycleLength);

                        if (PeriodUtils.isCycleDaysIgnored(cycleLength)) {
                            // The note is wrapped in parentheses after the cycle text, and it is
                            // formatted with the device locale.
                            additionalInfo =
                                    String.format(Locale.getDefault(), "(%s)",
                                            context.getString(R.string.ignored_text));
                        }
                    }
                }
                else{ // last period get expected text
                    int defaultCycleLength = ApplicationPeriodTrackerLite.getAverageCycleLength();
                    cycleLabel = context.getString(
                            R.string.cycle_day_text, defaultCycleLength);

                    additionalInfo = String.format(Locale.getDefault(), "(%s)",
                            context.getString(R.string.expected_string));
                }

                ((TextView) v.findViewById(R.id.textview_cycle)).setText(cycleLabel);
            }
        }
        ((TextView) v.findViewById(R.id.textview_additional_info)).setText(additionalInfo);
        return v;
    }

    public static View getFuturePeriodView(Context context, Periods mCurrentObj) {
        View v = ViewGenerator.inflateView(context, R.layout.list_item_date);

        if (mCurrentObj != null) {
            // The same Calendar is shifted in place below, so the date field must be filled before
            // the add. For example, a start on the 10th with a default length of 5 shows the 14th
            // in the cycle field.
            Calendar mDateObj = CalendarViewUtils.getCalendarFromYyyymmdd(mCurrentObj.getYyyymmdd());
            ((TextView) v.findViewById(R.id.textview_date)).setText(
                    CalendarViewUtils.getDateString(mDateObj, true));

            // Shows the last day of the period: start plus the default period length minus one.
            mDateObj.add(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1);

            ((TextView) v.findViewById(R.id.textview_cycle)).setText(
                    CalendarViewUtils.getDateString(mDateObj, true));
        }
        return v;
    }

}
