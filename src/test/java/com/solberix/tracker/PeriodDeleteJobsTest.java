/*
 * Stores two periods as start and end rows, then opens the period log from home's summary. It
 * deletes the older period through the edit screen's confirmation dialog, which removes its start
 * and its end. It then deletes the newer start through the delete button a long press reveals,
 * which removes only that start. The table's rows and the home board are checked after each step.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import com.solberix.tracker.activity.ActivityEditPeriod;
import com.solberix.tracker.activity.ActivityPeriodLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeriodDeleteJobsTest extends PeriodJobsBase {
    @Test
    public void deletePeriodFromEditScreenAndByLongPressInLog() {
        int older = daysFromToday(-40);
        int newer = daysFromToday(-10);
        // `storePeriod` writes a type 0 row for the start and a type 1 row for the end.
        storePeriod(older, daysFromToday(-36));
        storePeriod(newer, daysFromToday(-6));
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_period_summary);
        phone.tap(R.id.button_view_all);
        showPeriodList();

        // The edit screen's delete removes the start and its end.
        phone.tap(periodLogRow(older));
        phone.top(ActivityEditPeriod.class);
        phone.tapText(str(R.string.ui_delete_period));
        assertEquals(str(R.string.delete_period_start_dialog_text), shadowOf(latestAlert()).getMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
        phone.top(ActivityPeriodLog.class);
        // `periodRows` lists rows newest first as "type:yyyymmdd", so the older start and end are
        // gone and the newer end at -6 comes first.
        assertEquals("[1:" + daysFromToday(-6) + ", 0:" + newer + "]", periodRows().toString());

        // A long press shows the row's delete button, which removes the start.
        showPeriodList();
        View row = periodLogRow(newer);
        // The long press must be handled before the row's delete button becomes visible.
        assertTrue(row.performLongClick());
        assertEquals(View.VISIBLE, row.findViewById(R.id.button_delete).getVisibility());
        phone.tap(row.findViewById(R.id.button_delete));
        // Only the newer end row is left, because the row's delete removed just its start.
        assertEquals("[1:" + daysFromToday(-6) + "]", periodRows().toString());
        // With no start left the board shows none and zero days.
        assertTrue(phone.texts(), phone.texts().contains(str(R.string.none) + "\n" + str(R.string.days_ago_text, 0)));
    }
}
