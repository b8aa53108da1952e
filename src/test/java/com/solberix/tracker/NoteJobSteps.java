package com.solberix.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.activity.ActivityCharts;
import com.solberix.tracker.activity.ActivityGeneral;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

/**
 * Steps the note, calendar and chart job tests share: the preconditions other
 * tests drive through their screens, and reading the summary's rows and the chart pages' calls.
 */
final class NoteJobSteps {
    private NoteJobSteps() {
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Home -> Settings -> General. */
    static void openGeneral(Phone phone) {
        phone.tap(R.id.textview_home_settings);
        phone.tapText(string(R.string.ui_general));
        phone.top(ActivityGeneral.class);
    }

    /** Back through the list screens, General and Settings to home. */
    static void backToHome(Phone phone) {
        while (!(phone.top() instanceof ActivityHome)) {
            phone.top().onBackPressed();
            phone.settle();
        }
    }

    static int day(Calendar first, int plusDays) {
        Calendar c = (Calendar) first.clone();
        c.add(Calendar.DATE, plusDays);
        return CalendarViewUtils.getYyyymmddFromCalendar(c);
    }

    /** A period start as the period log stores it (its own test drives that screen). */
    static void logPeriod(int yyyymmdd) {
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, yyyymmdd, yyyymmdd));
    }

    /** A day note with a remark, as ActivityAddNote stores it (its own test drives that screen). */
    static void saveNote(int yyyymmdd, String remark) {
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(yyyymmdd);
        note.setRemark(remark);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
    }

    /** A day note with lifestyle entries, as ActivityAddNote and its lifestyle screens store it. */
    static void saveLifestyleNote(int yyyymmdd, float weight, float temp, String symptoms, int steps, int sleepHours,
                                          int waterOz, float kcalIn, float kcalOut) {
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(yyyymmdd);
        note.setWeight(weight);
        note.setTemp(temp);
        note.setSymptoms(symptoms);
        Lifestyle lifestyle = new Lifestyle();
        Step step = new Step();
        step.setProperties(steps, Step.STEP_TYPE_CUSTOM);
        lifestyle.setStepNoteList(new ArrayList<>(Collections.singletonList(step)));
        Calendar start = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.HOUR_OF_DAY, sleepHours);
        lifestyle.setSleepNoteList(new ArrayList<>(Collections.singletonList(new Sleep(start, end, Sleep.SLEEP_TYPE_CUSTOM))));
        Water water = new Water();
        water.setAmountIntake(waterOz);
        lifestyle.setWaterNoteList(new ArrayList<>(Collections.singletonList(water)));
        Nutrition nutrition = new Nutrition();
        nutrition.setProperties(kcalIn, Nutrition.NUTRITION_TYPE_CUSTOM);
        lifestyle.setNutritionNoteList(new ArrayList<>(Collections.singletonList(nutrition)));
        Exercise exercise = new Exercise();
        exercise.setPropertiesForStandard(1, 0, 30, kcalOut, Exercise.EXERCISE_TYPE_STANDARD);
        lifestyle.setExerciseNoteList(new ArrayList<>(Collections.singletonList(exercise)));
        note.modifyLifestyleNote(lifestyle);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
    }

    /** The chart column bound to the given adapter position. */
    static View column(RecyclerView columns, int position) {
        for (int i = 0; i < columns.getChildCount(); i++) {
            Object tag = columns.getChildAt(i).getTag();
            if (tag != null && ((android.util.Pair<?, ?>) tag).first.equals(position)) return columns.getChildAt(i);
        }
        throw new AssertionError("no column " + position);
    }

    /** The summary's chart row with the given title. */
    static View summaryRow(ActivityPeriodSummary summary, int title) {
        ViewGroup rows = summary.findViewById(R.id.layout_chart_from_js_container);
        String text = summary.getString(title);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.textview_title);
            if (t != null && text.equals(String.valueOf(t.getText()))) return rows.getChildAt(i);
        }
        throw new AssertionError("no summary row " + text);
    }

    /**
     * The chart screen's call into its chart page: the page's JavaScript does not run here, so
     * the page is reported loaded and the javascript: call the Java then makes is returned.
     */
    static String chartCall(Phone phone, ActivityCharts charts, int webViewId) {
        WebView web = charts.findViewById(webViewId);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        phone.settle();
        return shadowOf(web).getLastLoadedUrl();
    }
}
