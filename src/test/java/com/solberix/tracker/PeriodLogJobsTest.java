/*
 * Checks the period log screen against three stored periods four weeks apart. The test stores the
 * periods straight into the database, goes through home and the period summary to the log, and
 * compares the shown texts with dates from daysFromToday. It reads the board first, then the past
 * list, then the projected list.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.activity.ActivityPeriodLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodLogJobsTest extends PeriodJobsBase {
    @Test
    public void periodLogShowsPredictionsAveragesPastListAndProjectedStarts() {
        // The starts sit 28 days apart (-60 to -32 to -4), so both finished cycles are 28 days and
        // the average cycle is 28.
        int first = daysFromToday(-60);
        int second = daysFromToday(-32);
        int last = daysFromToday(-4);
        storePeriod(first, 0);
        storePeriod(second, daysFromToday(-28));
        storePeriod(last, daysFromToday(0));
        AccountSteps.startToHome(phone);
        // Today is the fifth day of the period that began four days ago (days -4, -3, -2, -1, 0),
        // so the home countdown reads day 5.
        assertEquals(str(R.string.home_period_day, 5), phone.text(R.id.textview_home_countdown));
        phone.tap(R.id.textview_home_period_summary);
        phone.tap(R.id.button_view_all);
        phone.top(ActivityPeriodLog.class);

        // Cycles of 28 and 28 days; periods of 5, 5 and the default 4 days (rounded 5).
        String board = phone.texts();
        assertTrue(board, board.contains(str(R.string.activity_notes_last_period) + "\n" + date(last) + "\n" + str(R.string.days_ago_text, 4)));
        // The next start is the last start plus the 28-day average: -4 + 28 = 24 days from today,
        // which is also the days-left figure.
        assertTrue(board, board.contains(str(R.string.projected_next_period_text) + "\n" + date(daysFromToday(24)) + "\n"
                + str(R.string.days_left_text, "24 " + str(R.string.days))));
        assertTrue(board, board.contains(str(R.string.average_cycle_length_text) + "\n28 " + str(R.string.days)));
        assertTrue(board, board.contains(str(R.string.average_period_length_text) + "\n5 " + str(R.string.days)));

        showPeriodList();
        String past = phone.texts();
        // The past list runs newest first. Only the newest row carries the expected marker after
        // its cycle length.
        assertTrue(past, past.contains(date(last) + "\n" + str(R.string.cycle_day_text, 28) + "\n(" + str(R.string.expected_string) + ")\n"
                + date(second) + "\n" + str(R.string.cycle_day_text, 28) + "\n" + date(first) + "\n" + str(R.string.cycle_day_text, 28)));

        // The projected segment lists the next ten starts, 28 days apart.
        phone.tapText(str(R.string.projected_periods_text));
        showPeriodList();
        RecyclerView list = phone.top().findViewById(R.id.recyclerview_content);
        // The list is scrolled far past its end and then settled, so the rows for the later
        // projections are laid out and their texts can be read.
        list.scrollBy(0, 100000);
        phone.settle();
        String projected = phone.texts();
        for (int k = 1; k <= 10; k++) {
            // Each row shows the start and the last day of the default period length.
            int start = -4 + 28 * k;
            // For k = 1 the row runs from day 24 to day 24 + default length - 1. Each later row
            // moves 28 days on.
            assertTrue(projected, projected.contains(date(daysFromToday(start)) + "\n"
                    + date(daysFromToday(start + ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1))));
        }
        // The eleventh start (day 304) must be missing, which shows the projection stops at ten.
        assertFalse(projected, projected.contains(date(daysFromToday(-4 + 28 * 11))));
    }
}
