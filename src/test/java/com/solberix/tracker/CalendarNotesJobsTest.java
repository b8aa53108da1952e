package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.startToHome;
import static com.solberix.tracker.NoteJobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.activity.ActivityCalendar;
import com.solberix.tracker.activity.YearCalendarView;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.widgets.PeriodCalendarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The calendar from the program's start.
 * (Its own class: the app keeps its database in static state, and each class gets a fresh JVM.)
 */
@RunWith(RobolectricTestRunner.class)
// A tall phone, so what lies below the month or the charts fits on the screen.
@Config(qualifiers = "w400dp-h1600dp")
public class CalendarNotesJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** The calendar's month, year and list views from two logged periods and two notes. */
    @Test
    public void calendarMarksPeriodFertileAndOvulationDaysListsNotesAndMovesDeletesAndMailsThem() {
        startToHome(phone);
        // Two periods 27 days apart, the first on the 1st of the month two months back: that
        // month holds both starts, the first period, its fertile days and its ovulation (the
        // next start less the ovulation setting, 14 days).
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -2);
        logPeriod(day(month, 0));
        logPeriod(day(month, 27));
        int ovulation = day(month, 27 - ApplicationPeriodTrackerLite.getOvulation());
        saveNote(day(month, 19), "Headache after running");
        saveNote(day(month, 21), "Blood test results");

        phone.tap(R.id.textview_home_calendar);
        ActivityCalendar calendar = phone.top(ActivityCalendar.class);
        PeriodCalendarView monthView = calendar.findViewById(R.id.calendarview_calendar);
        phone.tap(monthView.findViewById(R.id.imagebutton_cal_back));
        phone.tap(monthView.findViewById(R.id.imagebutton_cal_back));
        assertEquals(month.get(Calendar.MONTH), monthView.getCurrentMonth());

        // Month view: the period days get the period line, the fertile window its dots and the
        // ovulation day its icon.
        int periodLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
        for (int d = 1; d <= 24; d++) {
            RelativeLayout cell = monthView.getCells().get(d - 1);
            int offset = d - (ovulation % 100);
            assertEquals("period line on day " + d, d <= periodLength, hasPeriodLine(cell));
            assertEquals("ovulation on day " + d, offset == 0, hasImage(cell, R.drawable.ovulation));
            assertEquals("fertile dot on day " + d, offset != 0 && offset >= -5 && offset <= 1, cell.findViewWithTag("fertile_dot") != null);
        }

        // A day's notes are listed under the month.
        phone.tap(monthView.getCells().get(19));
        assertTrue(phone.texts(), phone.texts().contains("Headache after running"));

        // Year view: the same ovulation day carries the year view's ovulation icon; a tap on the
        // month goes back to that month.
        tapSegment(calendar, 1);
        YearCalendarView yearMonth = findYearMonth(calendar, month);
        assertEquals(1, countImages(yearMonth, R.drawable.year_ovulation));
        phone.tap(yearMonth);
        assertEquals(View.VISIBLE, calendar.findViewById(R.id.layout_calendar).getVisibility());
        assertEquals(month.get(Calendar.MONTH), monthView.getCurrentMonth());

        // List view: the noted days and the period starts are listed.
        tapSegment(calendar, 2);
        ListView list = calendar.findViewById(R.id.listview_calendar_list);
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(phone.texts().contains("Headache after running"));
        assertTrue(phone.texts().contains("Blood test results"));

        // Move the first note to the 25th.
        Dialog options = openListRow(list, "Headache after running");
        phone.tap(options.findViewById(R.id.btn_change_note));
        DialogFragment picker = (DialogFragment) calendar.getSupportFragmentManager().findFragmentByTag("datePicker");
        Calendar target = (Calendar) month.clone();
        target.add(Calendar.DATE, 24);
        ((DatePicker) picker.getDialog().findViewById(R.id.id_dialog_date_picker)).updateDate(
                target.get(Calendar.YEAR), target.get(Calendar.MONTH), target.get(Calendar.DAY_OF_MONTH));
        phone.tap(((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // (The move leaves an empty row behind for the day's pregnancy info, if any.)
        Ptnotes2 left = Ptnotes2.getNotesForDay(day(month, 19));
        assertTrue(left == null || left.isNoteEmpty());
        assertEquals("Headache after running", Ptnotes2.getNotesForDay(day(month, 24)).getRemark());

        // E-mail the other note.
        options = openListRow(list, "Blood test results");
        phone.tap(options.findViewById(R.id.btn_email_note));
        Intent chooser = phone.lastExternalIntent();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Blood test results"));

        // Delete it.
        options = openListRow(list, "Blood test results");
        phone.tap(options.findViewById(R.id.btn_delete_note));
        phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(Ptnotes2.getNotesForDay(day(month, 21)));
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(phone.texts().contains("Blood test results"));

        // The phone turns while the month picker is open: the screen comes back without it.
        phone.tap(calendar.findViewById(R.id.layout_month_container));
        assertNull(((ActivityCalendar) phone.rotate()).getSupportFragmentManager().findFragmentByTag("monthYearPicker"));
    }


    /*---------------------------------------------------------------------------------------
     * Helpers
     */

    private static boolean hasPeriodLine(RelativeLayout cell) {
        for (int i = 0; i < cell.getChildCount(); i++) {
            View v = cell.getChildAt(i);
            if (v.getBackground() instanceof ColorDrawable) {
                int color = ((ColorDrawable) v.getBackground()).getColor();
                // The period line colours of drawPeriod (no flow, light flow, heavy flow).
                if (color == -425577 || color == -209967 || color == -2817500) return true;
            }
        }
        return false;
    }

    private static boolean hasImage(ViewGroup cell, int drawable) {
        for (int i = 0; i < cell.getChildCount(); i++) {
            View v = cell.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) return true;
        }
        return false;
    }

    private void tapSegment(ActivityCalendar calendar, int index) {
        ViewGroup segments = calendar.findViewById(R.id.layout_calendar_lite_options);
        phone.tap(segments.findViewWithTag(index));
    }

    private static int countImages(View v, int drawable) {
        int n = 0;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable) n++;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += countImages(((ViewGroup) v).getChildAt(i), drawable);
        }
        return n;
    }

    private static YearCalendarView findYearMonth(ActivityCalendar calendar, Calendar month) {
        RecyclerView years = calendar.findViewById(R.id.year_recycler_view);
        List<View> found = new ArrayList<>();
        collect(years, found);
        for (View v : found) {
            Calendar c = ((YearCalendarView) v).getMonthCalendar();
            if (c.get(Calendar.YEAR) == month.get(Calendar.YEAR) && c.get(Calendar.MONTH) == month.get(Calendar.MONTH)) {
                return (YearCalendarView) v;
            }
        }
        throw new AssertionError("month not shown in the year view");
    }

    private static void collect(View v, List<View> found) {
        if (v instanceof YearCalendarView) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
        }
    }

    private Dialog openListRow(ListView list, String text) {
        phone.settle();
        View row = null;
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            if (Phone.findText(list.getChildAt(i), text) != null) row = list.getChildAt(i);
        }
        phone.tap(row.findViewById(R.id.layout_item_container));
        return ShadowDialog.getLatestDialog();
    }
}
