package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.startToHome;
import static com.solberix.tracker.NoteJobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.activity.ActivityGeneral;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.charts.activity.SymptomSelectorManager;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Map;

/**
 * The charts the summary offers.
 * (Its own class: the app keeps its database in static state, and each class gets a fresh JVM.)
 */
@RunWith(RobolectricTestRunner.class)
// A tall phone, so what lies below the month or the charts fits on the screen.
@Config(qualifiers = "w400dp-h1600dp")
public class ChartsJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * The charts the summary lists, drawn from two cycles of stored notes. The cycle chart
     * is the summary's own; weight, temperature and steps open ActivityCharts with their links
     * to input and goals; the patron charts' data (their rows stop at the patron page, as
     * PeriodSummaryJobsTest checks) is checked as their screen would load it.
     */
    @Test
    public void chartsDrawStoredDataAndOpenTheirInputAndGoalScreens() {
        startToHome(phone);
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -2);
        logPeriod(day(month, 0));
        logPeriod(day(month, 28));
        int symptomId = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisibleSymptoms().get(1).getId();
        int dayA = day(month, 4), dayB = day(month, 33);
        saveLifestyleNote(dayA, 60f, 36.4f, symptomId + ":1", 8000, 7, 48, 1800f, 210f);
        saveLifestyleNote(dayB, 59f, 36.9f, symptomId + ":2", 11000, 8, 64, 2100f, 150f);

        phone.tap(R.id.textview_home_period_summary);
        ActivityPeriodSummary summary = phone.top(ActivityPeriodSummary.class);

        // Cycle chart: the first cycle's column (the last of seven, scrolled to) reads 28 days.
        View cycleRow = summaryRow(summary, R.string.activity_charts_menstrual_cycle);
        RecyclerView columns = cycleRow.findViewById(R.id.recyclerview_chart);
        columns.scrollToPosition(6);
        phone.settle();
        phone.tap(column(columns, 6));
        assertTrue(phone.texts(), phone.texts().contains(summary.getString(R.string.cycle_day_text, 28)));
        // Its period view: no end was logged, so the first period counts the default length.
        phone.tapText(summary.getString(R.string.period_chart_text));
        phone.tap(column(columns, 6));
        assertTrue(phone.texts(), phone.texts().contains(summary.getString(R.string.dayperiod_text,
                ApplicationPeriodTrackerLite.getDefaultPeriodLength())));

        // Weight: both notes' weights go to the chart page; "today" opens the day note's
        // lifestyle tab and "goal" the general settings.
        phone.tap(summaryRow(summary, R.string.activity_charts_weight));
        String chart = chartCall(phone, phone.top(ActivityCharts.class), R.id.webview_other_charts);
        assertTrue(chart, chart.contains("\"weight\":60,\"yyyymmdd\":" + dayA) || chart.contains("\"weight\":60.0,\"yyyymmdd\":" + dayA));
        assertTrue(chart, chart.contains("\"kind\":\"weight\""));
        phone.tap(R.id.text_view_chart_today_input);
        ActivityAddNote addNote = phone.top(ActivityAddNote.class);
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_lifestyle).getVisibility());
        phone.tap(R.id.button_add_note_back);
        phone.tap(R.id.text_view_chart_goal_input);
        phone.top(ActivityGeneral.class).onBackPressed();
        phone.top(ActivityCharts.class);
        phone.tap(R.id.button_charts_back);

        // Temperature.
        phone.tap(summaryRow(phone.top(ActivityPeriodSummary.class), R.string.activity_charts_temperature));
        chart = chartCall(phone, phone.top(ActivityCharts.class), R.id.webview_other_charts);
        assertTrue(chart, chart.contains("\"temp\":36.9") && chart.contains("\"kind\":\"temp\""));
        phone.tap(R.id.button_charts_back);

        // Steps: "today" opens the general settings (its goal), "import" the other sources.
        phone.tap(summaryRow(phone.top(ActivityPeriodSummary.class), R.string.steps_text));
        chart = chartCall(phone, phone.top(ActivityCharts.class), R.id.webview_other_charts);
        assertTrue(chart, chart.contains("\"total_steps\":8000,\"yyyymmdd\":" + dayA) && chart.contains("\"total_steps\":11000"));
        assertTrue(chart, chart.contains("\"max_value\":11000"));
        phone.tap(R.id.text_view_chart_today_input);
        phone.top(ActivityGeneral.class).onBackPressed();
        phone.top(ActivityCharts.class);
        phone.tap(R.id.text_view_chart_goal_input);
        phone.top(ActivityLifestyleOtherSources.class).onBackPressed();
        phone.top(ActivityCharts.class);
        phone.tap(R.id.button_charts_back);

        // The patron charts' data, as ActivityCharts gathers it for its chart page.
        summary = phone.top(ActivityPeriodSummary.class);
        ChartDataManager data = ChartDataManager.getInstance();
        SymptomSelectorManager selector = new SymptomSelectorManager(summary);
        data.setSymptomDataFromSelector(selector.getSelectedSymptomIds(), selector.getAllSymptomsColorJSON());
        String[][] expected = {
                {"symptoms", "\"symptoms\":\"" + symptomId + ":2\""},
                {"sleep", "\"total_sleep_secs\":28800"},
                {"water", "\"total_water_fl_oz\":64"},
                {"nutrition", "\"total_nutrition_kcals\":2100"},
                {"exercise", "\"total_exercise_kcals\":210"},
                {"exercise_min", "\"total_exercise_mins\":30"}};
        for (String[] kind : expected) {
            data.cleanup();
            data.gatherDataForChart(kind[0]);
            Map<String, Object> shown = data.getDataForDisplayInChart(kind[0], data.getPeriodsForStart(), 0);
            assertTrue(kind[0] + ": " + shown.get("params"), String.valueOf(shown.get("params")).contains(kind[1]));
            assertNotNull(kind[0], shown.get("options_object"));
        }
    }
}
