package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solberix.tracker.activity.ActivityPeriodLog;
import com.solberix.tracker.activity.ActivityPeriodSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodJobsTest extends PeriodJobsBase {
    @Test
    public void logPeriodStartFromSummaryAndLogRefusingDuplicateAndFarFuture() {
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_period_summary);
        phone.top(ActivityPeriodSummary.class);

        int first = daysFromToday(-30);
        phone.tap(R.id.layout_add_period);
        pickDate(first);
        assertEquals("[0:" + first + "]", periodRows().toString());
        assertTrue(phone.texts().contains(date(first)));

        // The same day again is refused with the code's notice; nothing is written.
        phone.tap(R.id.layout_add_period);
        pickDate(first);
        assertEquals("Period for current date, already exist!", shadowOf(latestAlert()).getMessage());
        // More than 30 days ahead is refused too.
        phone.tap(R.id.layout_add_period);
        pickDate(daysFromToday(60));
        assertEquals(str(R.string.too_far_from_future_period_alert), shadowOf(latestAlert()).getMessage());
        assertEquals("[0:" + first + "]", periodRows().toString());

        // The log's "Add" button logs a second start, which the board shows as the last period.
        phone.tap(R.id.button_view_all);
        phone.top(ActivityPeriodLog.class);
        int second = daysFromToday(-2);
        phone.tapText(str(R.string.ui_add));
        pickDate(second);
        assertEquals("[0:" + second + ", 0:" + first + "]", periodRows().toString());
        assertTrue(phone.texts().contains(date(second) + "\n" + str(R.string.days_ago_text, 2)));
    }
}
