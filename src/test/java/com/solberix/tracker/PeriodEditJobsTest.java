/*
 * Edits periods from the summary screen. The newer period, stored with no end, has its start moved
 * from -10 to -12 days and gets an end at -8. The older period's start is then moved to -34 days,
 * after its stored end at -36. That raises an alert asking for an end; the alert is cancelled, and
 * leaving the screen drops the stored end. Each outcome is read back from the periods table.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.solberix.tracker.activity.ActivityEditPeriod;
import com.solberix.tracker.activity.ActivityPeriodSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodEditJobsTest extends PeriodJobsBase {
    @Test
    public void editPeriodFromSummaryMovesStartSetsEndAndClearsEnd() {
        int older = daysFromToday(-40);
        int newer = daysFromToday(-10);
        storePeriod(older, daysFromToday(-36));
        // An end of 0 stores no end row, so the newer period starts out open.
        storePeriod(newer, 0);
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_period_summary);

        // Move the newer start two days back and give it an end.
        phone.tapText(date(newer));
        phone.top(ActivityEditPeriod.class);
        phone.tap(R.id.layout_edit_start_button);
        pickDate(daysFromToday(-12));
        phone.tap(R.id.layout_edit_end_button);
        pickDate(daysFromToday(-8));
        phone.tap(R.id.button_about_back);
        phone.top(ActivityPeriodSummary.class);
        // Newest first: the new end at -8, the moved start at -12, then the older end at -36 and
        // start at -40.
        assertEquals("[1:" + daysFromToday(-8) + ", 0:" + daysFromToday(-12) + ", 1:" + daysFromToday(-36) + ", 0:" + older + "]",
                periodRows().toString());

        // Moving the older start past its stored end asks for a new end; leaving without one
        // clears the stored end.
        phone.tapText(date(older));
        phone.top(ActivityEditPeriod.class);
        phone.tap(R.id.layout_edit_start_button);
        // -34 lies after the stored end at -36, which triggers the alert checked below.
        pickDate(daysFromToday(-34));
        assertEquals(str(R.string.period_start_after), shadowOf(latestAlert()).getMessage());
        // The alert is cancelled, so no new end is picked before leaving.
        latestAlert().cancel();
        phone.tap(R.id.button_about_back);
        // The end row at -36 is gone and the older start now reads -34, with no end.
        assertEquals("[1:" + daysFromToday(-8) + ", 0:" + daysFromToday(-12) + ", 0:" + daysFromToday(-34) + "]",
                periodRows().toString());
    }
}
