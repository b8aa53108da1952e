package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.solberix.tracker.activity.ActivityPeriodLog;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Calendar;

/** The screen steps the period job tests share; each job runs in its own class (fresh JVM). */
public abstract class PeriodJobsBase {
    protected final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    protected static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    protected static int daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(c);
    }

    protected static String date(int yyyymmdd) {
        return CalendarViewUtils.getDateString(yyyymmdd, true);
    }

    protected void back() {
        phone.top().onBackPressed();
        phone.settle();
    }

    /** The report is built on a thread: waits until the given number of intents has left the app. */
    protected Intent awaitExternalIntent(int count) {
        phone.settleUntil(() -> phone.started.size() >= count);
        assertEquals(count, phone.started.size());
        return phone.lastExternalIntent();
    }

    /** Sets the open date picker dialog to the date and presses its button, as a user does. */
    protected void pickDate(int yyyymmdd) {
        DialogFragment picker = (DialogFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("datePicker");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertTrue(dialog.isShowing());
        ((DatePicker) dialog.findViewById(R.id.id_dialog_date_picker)).updateDate(yyyymmdd / 10000, yyyymmdd / 100 % 100 - 1, yyyymmdd % 100);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The rows of the periods table, as "type:yyyymmdd", newest first. */
    protected static ArrayList<String> periodRows() {
        ArrayList<String> rows = new ArrayList<>();
        for (Periods p : Periods.getAllPeriods()) {
            rows.add(p.getType() + ":" + p.getYyyymmdd());
        }
        rows.sort((a, b) -> b.substring(2).compareTo(a.substring(2)));
        return rows;
    }

    protected static void storePeriod(int start, int end) {
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0.0, start));
        if (end > 0) ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 1, 0.0, end));
    }

    /** Scrolls the period log down to its list of periods. */
    protected void showPeriodList() {
        RecyclerView list = phone.top(ActivityPeriodLog.class).findViewById(R.id.recyclerview_content);
        list.scrollToPosition(1);
        phone.settle();
    }

    /** The row of the period log's list that shows the date (the board above may show it too). */
    protected View periodLogRow(int yyyymmdd) {
        RecyclerView list = phone.top(ActivityPeriodLog.class).findViewById(R.id.recyclerview_content);
        View row = Phone.findText(list.findViewHolderForAdapterPosition(1).itemView, date(yyyymmdd));
        while (!row.isClickable()) row = (View) row.getParent();
        return row;
    }
}
