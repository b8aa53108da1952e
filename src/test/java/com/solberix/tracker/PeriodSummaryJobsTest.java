package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityCharts;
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
        startToHome();
        phone.tap(R.id.textview_home_period_summary);
        ActivityPeriodSummary summary = phone.top(ActivityPeriodSummary.class);

        assertEquals("28 " + str(R.string.days), ((TextView) summary.findViewById(R.id.textview_day)).getText().toString());
        String cycle = str(R.string.cycle_day_text, 28);
        assertTrue(phone.texts(), phone.texts().contains(date(daysFromToday(-4)) + "\n" + cycle + "\n(" + str(R.string.expected_string) + ")\n"
                + date(daysFromToday(-32)) + "\n" + cycle + "\n" + date(daysFromToday(-60)) + "\n" + cycle + "\n"));
        // The mini chart: one bar per start, padded to seven.
        RecyclerView chart = summary.findViewById(R.id.recyclerview_chart);
        assertEquals(7, chart.getAdapter().getItemCount());
        assertEquals(View.GONE, summary.findViewById(R.id.textview_empty_chart).getVisibility());

        // Each row opens its screen; in Lite the locked rows open the join-patron page.
        String[] charts = {"symptoms", "moods", "weight", "temperature", "ttc", "steps", "exercise", "sleep", "water", "nutrition"};
        ViewGroup rows = summary.findViewById(R.id.layout_chart_from_js_container);
        assertEquals(charts.length + 1, rows.getChildCount());
        for (int i = 1; i < rows.getChildCount(); i++) {
            phone.tap(rows.getChildAt(i));
            Intent opened = phone.top().getIntent();
            String name = charts[i - 1];
            switch (name) {
                case "weight": case "temperature": case "steps":
                    phone.top(ActivityCharts.class);
                    assertEquals(name, opened.getStringExtra("chart_name"));
                    break;
                case "ttc":
                    phone.top(ActivitySettingsTTC.class);
                    break;
                default:
                    phone.top(JoinPatronActivity.class);
                    assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.imageview_lock).getVisibility());
            }
            back();
            phone.top(ActivityPeriodSummary.class);
        }

        // A row's link opens the note input on its tab.
        tapLink(rows.getChildAt(3).findViewById(R.id.textview_summary), str(R.string.log_weight_today_text));
        phone.settle();
        ActivityAddNote addNote = phone.top(ActivityAddNote.class);
        assertEquals(ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX, addNote.getIntent().getSerializableExtra("selected_tab"));
    }
}
