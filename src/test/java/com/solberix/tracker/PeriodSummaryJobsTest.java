/*
 * Checks the period summary screen built from three stored starts 28 days apart. The test looks at
 * the cycle-length figure, the list of past periods, the mini chart and the rows of the chart
 * container. It then taps two of those rows and returns each time with back().
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodSummaryJobsTest extends PeriodJobsBase {
    @Test
    public void summaryShowsPeriodsCycleChartAndRowsOpeningTheirScreensWithPatronLocks() {
        storePeriod(daysFromToday(-60), 0);
        storePeriod(daysFromToday(-32), 0);
        storePeriod(daysFromToday(-4), 0);
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_period_summary);
        ActivityPeriodSummary summary = phone.top(ActivityPeriodSummary.class);

        // Both finished cycles (-60 to -32 and -32 to -4) are 28 days long, so the headline shows
        // 28 days.
        assertEquals("28 " + str(R.string.days), ((TextView) summary.findViewById(R.id.textview_day)).getText().toString());
        String cycle = str(R.string.cycle_day_text, 28);
        assertTrue(phone.texts(), phone.texts().contains(date(daysFromToday(-4)) + "\n" + cycle + "\n(" + str(R.string.expected_string) + ")\n"
                + date(daysFromToday(-32)) + "\n" + cycle + "\n" + date(daysFromToday(-60)) + "\n" + cycle + "\n"));
        // The mini chart: one bar per start, padded to seven.
        RecyclerView chart = summary.findViewById(R.id.recyclerview_chart);
        // Three starts give three bars, padded with empty ones to seven. Because the chart is not
        // empty, its empty-state text stays hidden.
        assertEquals(7, chart.getAdapter().getItemCount());
        assertEquals(View.GONE, summary.findViewById(R.id.textview_empty_chart).getVisibility());

        // The cycle row and ten chart rows (ChartsJobsTest opens the weight, temperature and steps
        // charts); with TTC off its row opens the TTC settings; in Lite a locked row (symptoms) opens
        // the join-patron page.
        ViewGroup rows = summary.findViewById(R.id.layout_chart_from_js_container);
        // Eleven children means the cycle row at index 0 plus ten chart rows.
        assertEquals(11, rows.getChildCount());
        // The row at index 5 is the TTC row. With TTC not turned on, it leads to the TTC settings
        // and not to a chart.
        phone.tap(rows.getChildAt(5));
        phone.top(ActivitySettingsTTC.class);
        back();
        phone.tap(rows.getChildAt(1));
        phone.top(JoinPatronActivity.class);
        // The lock icon on the symptoms row is what marks it as patron-only in Lite.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.imageview_lock).getVisibility());
        back();
        phone.top(ActivityPeriodSummary.class);
    }
}
