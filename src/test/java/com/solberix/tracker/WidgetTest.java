/*
 * Checks the home-screen widget under Robolectric. With the app at its home screen and a period
 * stored, a widget is created through the shadow AppWidgetManager and read back as a days-left
 * count, and its WorkManager job is checked as queued. A more recent period then switches it to
 * the period-day view, whose root is clicked to reach the splash activity.
 */
package com.solberix.tracker;

import static com.solberix.tracker.PeriodJobsBase.daysFromToday;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.container.Periods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void widgetShowsDaysLeftThenThePeriodDayAfterADataChangeAndItsTapOpensTheApp() throws Exception {
        AccountSteps.startToHome(phone);
        // Stores a period that started 20 days ago before the widget exists, so the widget's first
        // draw is based on it.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, daysFromToday(-20)));

        // The widget is placed on the home screen.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout_nonperioddays);
        phone.settle();
        // Read from the non-period layout the widget was created with.
        assertEquals("8", ((TextView) widgets.getViewFor(id).findViewById(R.id.text_appwidget_day)).getText().toString());
        // Its long pending WidgetWorker request is queued with WorkManager, which the app sets up on first use.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pending_work").get().get(0).getState());

        // A period logged two days ago: the widget shows its third day.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, daysFromToday(-2)));
        // Fetched again because the widget now shows its period-day layout. No settle() runs after
        // the insert, so the test needs the widget redrawn by the time insertPeriod returns.
        View view = widgets.getViewFor(id);
        assertEquals("3", ((TextView) view.findViewById(R.id.text_appwidget_periodday)).getText().toString());

        view.findViewById(R.id.root_appwidget_perioddays).performClick();
        phone.settle();
        phone.top(ActivitySplash.class);
    }
}
