/*
 * Drives two ways a pregnancy ends and the pregnancy editor, and checks the periods table and the
 * day notes after each step. A pregnancy is a type-3 row in periodRows beside the type-0 period
 * start. In the steps below, the first tap on toggle_temp turns pregnancy on and the second tap
 * offers the ways to end it. The miscarried pregnancy is deleted from the summary before the
 * second pregnancy starts, so each check sees only one pregnancy row.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.solberix.tracker.activity.ActivityEditPregnancy;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.activity.ActivityPregnancyMode;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The other ways a pregnancy ends (miscarried, not pregnant) and its editor. */
@RunWith(RobolectricTestRunner.class)
public class PregnancyEndJobsTest extends PregnancyTtcJobsBase {

    @Test
    public void pregnancyEndedAsMiscarriedThenDeletedAndEndedAsNotPregnant() {
        AccountSteps.startToHome(phone);
        int periodStart = daysFromToday(-40);
        logPeriodStart(periodStart);

        // miscarried three days ago: the pregnancy row moves to that day, with a note saying so
        openPregnancyMode();
        // The first tap starts the pregnancy and the second brings up the end choices that tapText
        // then picks from.
        phone.tap(R.id.toggle_temp);
        phone.tap(R.id.toggle_temp);
        phone.tapText(str(R.string.pregnancy_miscarried));
        int miscarried = daysFromToday(-3);
        pickDate(miscarried);
        phone.top(ActivityPregnancyMode.class);
        assertFalse(PregnancyModeManager.isPregnancyMode());
        // The type-3 row now sits on the miscarriage day instead of on the due date.
        assertEquals("[0:" + periodStart + ", 3:" + miscarried + "]", periodRows().toString());
        // The day note records the ending, with delivery status 1 for a miscarriage.
        assertEquals(1, Ptnotes2.getNotesForDay(miscarried).getPregnancyInfo().getDeliveryStatus());

        // the pregnancy row of the summary opens the editor, which deletes it
        phone.tap(R.id.button_pregnancy_mode_back);
        phone.tap(R.id.button_settings_home);
        phone.tap(R.id.textview_home_period_summary);
        // The summary lists the pregnancy under the pregnant label, and tapping that text opens
        // its editor.
        phone.tapText(str(R.string.pregnant));
        phone.top(ActivityEditPregnancy.class);
        assertFalse(phone.top().findViewById(R.id.layout_pregnancy_info_row).isShown());
        phone.tap(R.id.layout_delete_row);
        phone.tapDialogButton(str(R.string.button_ok));
        phone.top(ActivityPeriodSummary.class);
        assertEquals("[0:" + periodStart + "]", periodRows().toString());
        // Deleting the pregnancy removes both its type-3 row and the note it wrote.
        assertNull(Ptnotes2.getNotesForDay(miscarried));

        // not pregnant after all: the due-date row goes again
        phone.tap(R.id.button_period_summary_back);
        openPregnancyMode();
        phone.tap(R.id.toggle_temp);
        // Turning pregnancy on again puts the due-date row at the period start plus 280 days.
        assertEquals("[0:" + periodStart + ", 3:" + addDays(periodStart, 280) + "]", periodRows().toString());
        phone.tap(R.id.toggle_temp);
        phone.tapText(str(R.string.ui_not_pregnant));
        phone.top(ActivityPregnancyMode.class);
        assertFalse(PregnancyModeManager.isPregnancyMode());
        // Ending as not pregnant deletes the due-date row outright and does not move it, leaving
        // only the period start.
        assertEquals("[0:" + periodStart + "]", periodRows().toString());
    }
}
