/*
 * Lets the user move the start day of one stored period, set or move its end day, or delete the
 * period, and opens cycle settings from a link that shows when the cycle is ignored. onCreate
 * reads the period id and start day from the intent, then computePeriodEnd either loads a stored
 * end row or derives a default end from the default period length. The date pickers change only
 * the in-memory start and end fields and their labels. Nothing reaches the database until
 * backClick calls savePeriodStart and then savePeriodEnd, which compare against the prev values
 * captured at load. Deletion writes at once and leaves without saving.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;
import java.util.Calendar;

/**
 * Start and end days are ints that the code orders with < and >, so an earlier day must compare as
 * smaller; CalendarViewUtils converts them to and from Calendar.
 */
public class ActivityEditPeriod extends SuperActivity {
    /**
     * Kept for the activity's lifetime and handed to the ignore link in onCreate; it holds only a
     * weak reference back to this activity.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    private int startYyyymmdd;
    private int endYyyymmdd;
    private int periodID;
    /**
     * Row id of the stored end entry, or -1 when the end is only computed; savePeriodEnd uses -1
     * to choose insert over update.
     */
    private int endPeriodID;
    private DatePickerFragment startDatePickerFragment;
    private DatePickerFragment endDatePickerFragment;
    /**
     * True when the end came from a stored row rather than the default length; it decides whether
     * a start moved past the end forces an end edit or just recomputes the end.
     */
    private boolean hasInputtedPeriodEnd;
    /**
     * These hold the values as loaded, or as last recomputed for the end; the save methods write
     * only when the current value differs from them.
     */
    private int prevStartYyyymmdd;
    private int prevEndYyyymmdd;
    /**
     * Set when the start was moved past a stored end; while it is true, cancelling the end picker
     * reopens the alert, and only a valid end choice clears it.
     */
    private boolean mustEditPeriodEnd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_period);
        int layoutId = R.id.layout_editperiod_titlebar;
        // Pads the title bar by the system bar's top inset so it sits below the status bar, and
        // consumes the insets so they are not applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(layoutId), (v, insets) -> {
            int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, statusBarHeight, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });


        this.prevEndYyyymmdd = 0;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.periodID = extras.getInt("id");
            Log.d("ActivityEditPeriodLog", "period id->" + this.periodID);
            this.startYyyymmdd = extras.getInt("yyyymmdd");
            this.prevStartYyyymmdd = this.startYyyymmdd;
            // Must run after startYyyymmdd is set, since the end is looked up or derived from it;
            // it also sets prevEndYyyymmdd.
            computePeriodEnd();
        }

        TextView startTextView = findViewById(R.id.textview_edit_period_start);
        startTextView.setText(getString(R.string.activity_data_period_start) + ":");

        TextView endTextView = findViewById(R.id.textview_edit_period_end);
        endTextView.setText(getString(R.string.activity_data_period_end) + ":");

        updatePeriodDate();
        updatePeriodEndDate();

        // Finds where the clickable phrase sits inside the full ignore message; on null the text
        // view keeps its layout text and no link is added.
        Pair<Integer, Integer> linkIndexes = CommonUtils.getStringLocationIndexes(getString(R.string.edit_period_ignore_clickable), getString(R.string.edit_period_ignore));
        SpannableString text = new SpannableString(getString(R.string.edit_period_ignore));
        if (linkIndexes != null) {
            int from = linkIndexes.first;
            int to = linkIndexes.second;
            // Clicks on this span are routed to clickHandler, whose handleMessage opens the cycle
            // settings screen.
            CommonUtils.makeLinkClickable(text, from, to, this.clickHandler);
            int color = Color.BLUE;
            CommonUtils.highlightWithColor(text, color, from, to);
            CommonUtils.underlineText(text, from, to);
            TextView startGetStartView = this.findViewById(R.id.textview_edit_period_ignore);
            startGetStartView.setText(text);
            startGetStartView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        // The ignore message shows only when the start day's cycle is ignored.
        this.showHideIgnored();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        View rootView = this.findViewById(R.id.root);
        rootView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        this.setBackgroundById(R.id.button_about_back);
        this.setBackgroundById(R.id.layout_editperiod_titlebar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skin and app mode are applied again on every resume, so changes made in settings show
        // when the user returns here.
        this.applySkin();

        this.updateUIForAppMode();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClickLayout(View view) {
        // The tag on each tappable row picks the action: 0 edits the start, 1 edits the end, and
        // any other value asks to delete. A tag that is not an integer string makes
        // Integer.valueOf throw NumberFormatException.
        int tag = Integer.valueOf(view.getTag().toString());

        if (tag == 0) {
            this.editPeriodStart();
        } else if (tag == 1) {
            this.editPeriodEnd();
        } else {
            this.delete();
        }
    }

    public void savePeriodStart() {
        // Writes only when the start moved, by loading the row for periodID, changing its day and
        // updating that row.
        if (this.prevStartYyyymmdd != this.startYyyymmdd) {
            Log.d("ActivityEditPeriodLog", "savePeriodStart->" + this.startYyyymmdd);
            Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForID(this.periodID);
            Log.d("ActivityEditPeriodLog", "id->" + p.getId());
            p.setYyyymmdd(this.startYyyymmdd);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePeriod(p);
        }
    }

    public void savePeriodEnd() {
        // A stored end now lying before the start was never corrected, so its row is deleted
        // instead of saved. Example: the start moves from the 10th to the 20th with a stored end
        // on the 14th; since 14 < 20, the end row goes.
        if(this.hasInputtedPeriodEnd && this.endYyyymmdd < this.startYyyymmdd) {
            Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForID(this.endPeriodID);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(p);
        }
        else if (this.prevEndYyyymmdd != this.endYyyymmdd ) {
            Log.d("ActivityEditPeriodLog", "savePeriodEnd->" + this.endYyyymmdd);
            if (this.endPeriodID != -1) {
                Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForID(this.endPeriodID);
                p.setYyyymmdd(this.endYyyymmdd);
                ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePeriod(p);
            } else {
                // Turns a computed end into a stored row; the 1 matches the value editPeriodEnd
                // passes to periodOnDateExists, while start checks pass 0.
                Periods p = new Periods(0, 1, 0.0, this.endYyyymmdd);
                ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(p);
            }
        }
    }

    public void backClick(View view) {
        // Start is saved before end. The save methods are called only from here, so leaving
        // through the system back button, which reaches onBackPressed directly, discards the
        // edits.
        this.savePeriodStart();
        this.savePeriodEnd();
        onBackPressed();
    }

    private void updateUIForAppMode()
    {
        LinearLayout layoutNumPad = (LinearLayout)this.findViewById(R.id.layout_numpad);
        TextView textview_edit_period_title = (TextView)this.findViewById(R.id.textview_edit_period_title);
        // App mode 2 makes the screen read-only: the pickers can't be opened, and the numpad,
        // title, hint and ignore link are hidden. Other modes restore all but the ignore link,
        // whose visibility showHideIgnored controls.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            layoutNumPad.setVisibility(View.GONE);
            textview_edit_period_title.setVisibility(View.GONE);
            this.findViewById(R.id.textview_edit_period_log_tap_to).setVisibility(View.GONE);
            this.findViewById(R.id.layout_edit_start_button).setClickable(false);
            this.findViewById(R.id.layout_edit_end_button).setClickable(false);
            this.findViewById(R.id.textview_edit_period_ignore).setVisibility(View.GONE);
        }
        else {
            layoutNumPad.setVisibility(View.VISIBLE);
            textview_edit_period_title.setVisibility(View.VISIBLE);
            this.findViewById(R.id.textview_edit_period_log_tap_to).setVisibility(View.VISIBLE);
            this.findViewById(R.id.layout_edit_start_button).setClickable(true);
            this.findViewById(R.id.layout_edit_end_button).setClickable(true);
        }
    }

    private void editPeriodStart() {

        // The picker and its listener are created once and reused; only the date shown is reset
        // before each show.
        if (this.startDatePickerFragment == null) {
            this.startDatePickerFragment = new DatePickerFragment();

            this.startDatePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    // take date and set it to start
                    Integer selectedDate = Integer.valueOf(startDatePickerFragment.getDate());

                    // A day that already has a start entry is refused with an info dialog, and the
                    // fields stay unchanged.
                    if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(selectedDate, 0)) {
                        startYyyymmdd = selectedDate;

                        updatePeriodDate();

                        // If the new start passes the end, a stored end must be fixed by the user,
                        // so the alert opens the end picker and mustEditPeriodEnd is set. A
                        // computed end is simply recomputed from the new start.
                        if (startYyyymmdd > endYyyymmdd) {
                            if (hasInputtedPeriodEnd) {
                                ActivityEditPeriod.this.showPeriodStartPastPeriodEndAlert();
                                mustEditPeriodEnd = true;
                            } else {
                                computePeriodEnd();
                                updatePeriodEndDate();
                            }
                        }
                        // Whether the cycle is ignored depends on the start day, so it is checked
                        // again after each accepted change.
                        showHideIgnored();
                    }
                    else {
                        AlertDialog dlg = AlertDialogMaker.getNeutralCustomDialog(ActivityEditPeriod.this, "Info", "Period for current date, already exist!");
                        dlg.show();
                    }
                }
            }, null); // no cancel click action
            this.startDatePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));
        }

        this.startDatePickerFragment.setYYYYMMDD("" + this.startYyyymmdd);

        this.startDatePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void editPeriodEnd() {
        if (this.endDatePickerFragment == null) {
            this.endDatePickerFragment = new DatePickerFragment();
            this.endDatePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {
                    // take date and set it to end
                    Integer selectedDate = Integer.valueOf(endDatePickerFragment.getDate());
                    // An end before the start is refused and the alert's OK reopens this picker;
                    // an end equal to the start is accepted.
                    if (selectedDate < startYyyymmdd) {
                        showPeriodStartPastPeriodEndAlert();
                    } else if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(selectedDate, 1)) { // no periods already exist
                        endYyyymmdd = selectedDate;
                        updatePeriodEndDate();
                        mustEditPeriodEnd = false;
                    }
                    else{
                        AlertDialog dlg = AlertDialogMaker.getNeutralCustomDialog(ActivityEditPeriod.this, "Info", "Period for current date, already exist!");
                        dlg.show();
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling while the end still lies before a moved start reopens the alert,
                    // and its OK shows this picker again, pressing the user to choose a valid end.
                    if (mustEditPeriodEnd) {
                        ActivityEditPeriod.this.showPeriodStartPastPeriodEndAlert();
                    }
                }
            });
            this.endDatePickerFragment.changeTitle(this.getString(R.string.time_picker_choose_end));
        }
        this.endDatePickerFragment.setYYYYMMDD("" + this.endYyyymmdd);
        this.endDatePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void delete() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.delete_period_start_dialog_text));
        b.setPositiveButton(getString(R.string.button_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Deletes the start row, then the stored end row if there is one, and leaves
                // without calling the save methods, so pending date edits are dropped.
                Periods p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForID(periodID);
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(p);
                if (endPeriodID != -1) {
                    p = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForID(endPeriodID);
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(p);
                }

                onBackPressed();
            }
        });
        b.setNegativeButton(getString(R.string.button_cancel), null);
        AlertDialog d = b.create();
        d.show();
    }

    private void updatePeriodDate() {
        // update view to start
        Calendar startCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(this.startYyyymmdd);
        int day = startCalendar.get(Calendar.DAY_OF_MONTH);
        int monthInt = startCalendar.get(Calendar.MONTH);
        int year = startCalendar.get(Calendar.YEAR);
        TextView et = this.findViewById(R.id.edittext_edit_period_start);
        et.setText(String.format(
                "%s %d, %d",
                CalendarViewUtils.getMonth(monthInt),
                day,
                year));
    }

    private void updatePeriodEndDate() {
        DisplayLogger.instance().debugLog(true, "ActivityEditPeriod", "updatePeriodEndDate->");

        // update view to end
        Calendar endCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(this.endYyyymmdd);
        int day = endCalendar.get(Calendar.DAY_OF_MONTH);
        int monthInt = endCalendar.get(Calendar.MONTH);
        int year = endCalendar.get(Calendar.YEAR);
        TextView et = this.findViewById(R.id.edittext_edit_period_end);
        et.setText(String.format("%s %d, %d", CalendarViewUtils.getMonth(monthInt), day, year));
    }

    private void computePeriodEnd() {
        // A stored end entry for this start takes priority and is marked as inputted along with
        // its row id.
        Periods p = PeriodUtils.getPeriodEndForPeriodStart(this.startYyyymmdd);
        if (p != null) {
            this.endYyyymmdd = p.getYyyymmdd();
            this.endPeriodID = p.getId();
            this.hasInputtedPeriodEnd = true;
        } else {
            // computed period
            Calendar c = CalendarViewUtils.getCalendarFromYyyymmdd(this.startYyyymmdd);
            // Otherwise the end is derived from the default length. With a length of 5 the end is
            // start plus 4 days, so a start on the 28th of a 30-day month ends on the 2nd of the
            // next month, because Calendar.add rolls the month over.
            c.add(Calendar.DAY_OF_MONTH, (ApplicationPeriodTrackerLite.getDefaultPeriodLength() - 1));
            this.endYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(c);
            this.endPeriodID = -1;
            this.hasInputtedPeriodEnd = false;
        }
        // Resetting the baseline here keeps a recomputed end from counting as a user change in
        // savePeriodEnd.
        this.prevEndYyyymmdd = this.endYyyymmdd;
    }

    private void showPeriodStartPastPeriodEndAlert() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(getString(R.string.period_start_after));
        b.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The OK button opens the end picker, which is how every start and end conflict is
                // sent back for correction.
                ActivityEditPeriod.this.editPeriodEnd();
            }
        });
        AlertDialog d = b.create();
        d.show();
    }

    private void showHideIgnored() {
        boolean cycleIsIgnored = PeriodUtils.isCycleIgnored(this.startYyyymmdd);
        if (cycleIsIgnored) {
            this.findViewById(R.id.textview_edit_period_ignore).setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.textview_edit_period_ignore).setVisibility(View.GONE);
        }
    }

    private void loadCycleSettings() {
        // Opens the numbers settings screen with type 1; it is reached from the ignore link
        // through ClickHandler.
        Intent intent = new Intent(this, ActivitySettingsNumbers.class);
        intent.putExtra("type", 1);
        startActivity(intent);
    }

    /**
     * Static, with a weak reference to the activity, so the handler held by the link span does not
     * keep the activity in memory. handleMessage ignores the message contents and opens cycle
     * settings.
     */
    private static class ClickHandler extends Handler {
        WeakReference<ActivityEditPeriod> parentReference;

        public ClickHandler(ActivityEditPeriod activity) {
            this.parentReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            DisplayLogger.instance().debugLog(true, "ActivityGetStarted", "clickHere");
            this.parentReference.get().loadCycleSettings();
        }
    }
}
