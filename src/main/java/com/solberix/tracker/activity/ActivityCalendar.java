/*
 * Drives the calendar screen: a month grid, a month list of notes and, in lite builds, a year
 * overview, switched by two nav buttons or by a three-way segment control. Tapping a day asks
 * CalendarDataCollector for that day's note categories, stores them in summaryRowsMap and shows
 * them in a summary RecyclerView. The list view asks the same collector for a whole month and
 * draws rows through MyArrayAdapter, which also offers edit, move, delete and email actions per
 * row. The displayed date lives in periodCalendarView, and the flags isListView and listViewUpdate
 * decide which view onResume and the navigation handlers refresh. Lifecycle methods pair their
 * work: onResume requests ads and registers local broadcast receivers, onPause pauses ads,
 * unregisters the receivers and folds the legend, and onDestroy destroys the ad view.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.adapter.CalendarNotesSummaryAdapter;
import com.solberix.tracker.common.CalendarSegmentControl;
import com.solberix.tracker.container.CalendarNote;
import com.solberix.tracker.container.CalendarNoteCategory;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarDataCollector;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.widgets.ArrowImageButton;
import com.solberix.tracker.widgets.CalendarView;
import com.solberix.tracker.widgets.CustomSegmentControl;
import com.solberix.tracker.widgets.PeriodCalendarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementing YearCalendarAdapterCallback lets the year overview report a tapped month back
 * through onClickedYearCalendar, which reuses the month view's navigation.
 */
public class ActivityCalendar extends SuperActivity implements YearCalendarAdapter.YearCalendarAdapterCallback {
    /**
     * One collector instance is shared by the month grid (handed over in onCreate), the day
     * summary in getData and the month list in populateList, so all three read notes the same way.
     */
    private CalendarDataCollector dataCollector;
    private PeriodCalendarView periodCalendarView;

    private RecyclerView summaryNotesRecyclerView;
    private CalendarNotesSummaryAdapter summaryNotesAdapter;
    /**
     * Holds the note categories of the last selected day, keyed by strings such as "period_key".
     * getData clears and refills it on each day tap, and getSummaryKeys reads it to decide which
     * rows to show and in what order.
     */
    private Map<String, CalendarNoteCategory> summaryRowsMap;

    private TextView calendarMonthTextView;
    private MyArrayAdapter arrayAdapter;

    /**
     * Set in onCreate and consumed by canHighlightFirstNote, so the first-note highlight can
     * happen at most once per created activity.
     */
    private boolean isPageJustCreated;
    /**
     * True while the legend is fully open. onPause and addEditNote read it to fold the legend
     * before leaving the screen.
     */
    private boolean isLegendShowing;
    /**
     * False while a legend slide animation runs. nextLegendClick ignores taps until onAnimationEnd
     * sets it back, so two animations never stack their Y shifts.
     */
    private boolean isLegendDoneMoving;
    /**
     * True when the month list is the visible view. onResume, onPostResume, the picker callback
     * and the partner data receiver read it to choose between refreshing the list and
     * re-navigating the grid.
     */
    private boolean isListView;
    /**
     * Date, as yyyymmdd, of the list row whose note is being moved. The date picker callback has
     * no access to the row, so dateSaveClick reads the row's date from here, and 0 makes it skip
     * the move.
     */
    private int dateForChange;
    /**
     * Marks that the list changed the calendar's month or data, so the next showMonthCalendarView
     * must call goToDate to redraw the grid before showing it.
     */
    private boolean listViewUpdate;

    private MonthYearPickerFragment monthYearFragment;
    private DatePickerFragment datePickerFragment;
    private CalendarSegmentControl calendarSegmentControl;
    private AdManagerAdView adView;
    /**
     * Height of the calendar content container before an ad shrinks it, captured when the ad view
     * is created and used to restore or reduce the height in the ad listener.
     */
    private int calendarContentContainerHeight;
    /**
     * Record which receiver groups registerReceivers added, so unregisterReceivers removes only
     * those.
     */
    private boolean hasRegisteredCompanionReceivers, hasRegisteredStandardDataReceivers;
    private YearCalendarAdapter yearCalendarAdapter;

    private RecyclerView yearRecyclerView;
    /**
     * Request code for ActivityAddNote started from addEditNote; onActivityResult matches on it to
     * move the grid to the day the note screen returns.
     */
    public final int ADD_NOTE_CODE = 40;

    /**
     * Passed to the remove-ads view built in requestForAds. Any message it gets opens the join
     * patron page, and it holds the activity only weakly.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        // Pads the title bar down by the top system bar inset so the title is not drawn under the
        // status bar; consuming the insets stops them reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.dummy_calendar_titlebar), (v, insets) -> {
            Insets insetsSystemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insetsSystemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        View adsContainer = findViewById(R.id.layout_ads_container);
        if (adsContainer != null){
            // Same idea for the ad banner, but padded at the bottom so it sits above the
            // navigation bar.
            ViewCompat.setOnApplyWindowInsetsListener(adsContainer, (v, insets) -> {
                Insets insetsSystemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(0, 0, 0, insetsSystemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        dataCollector = new CalendarDataCollector();
        isLegendDoneMoving = true;
        isPageJustCreated = true;
        // Clears the globally stored clicked-icon name so no note icon stays highlighted from an
        // earlier visit to the screen.
        ApplicationPeriodTrackerLite.setClickedCalendarIconName("");
        summaryRowsMap = new HashMap<>();

        // Deluxe mode has no ads and no legend button, so the banner is removed from layout and
        // the legend key button is hidden; placeLegendLayout is never called in this branch.
        if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
            //hide the legend button and show normal title
            findViewById(R.id.textview_calendar_title).setVisibility(View.INVISIBLE);
            //Hide the ad banner
            adsContainer = findViewById(R.id.layout_ads_container);
            if (adsContainer != null) {
                adsContainer.setVisibility(View.GONE);
            }
            findViewById(R.id.image_button_calendar_key).setVisibility(View.GONE);
        } else {
            // Other modes show the legend key button and lay the legend out above the ads or at
            // the bottom.
            findViewById(R.id.textview_calendar_title).setVisibility(View.INVISIBLE);
            findViewById(R.id.image_button_calendar_key).setVisibility(View.VISIBLE);
            placeLegendLayout();
            // On the very first calendar visit the legend is left at its full, unshifted position
            // and marked as showing; on later visits it is pushed down so only its header peeks
            // out.
            if (ApplicationPeriodTrackerLite.isCalendarOpenedFirstTime()) {
                //set the flag so that the next opened calendar won't show the whole legend again
                ApplicationPeriodTrackerLite.setIsCalendarOpenedFirstTime(false);
                //user just opened the calendar, set the flag to true
                isLegendShowing = true;
            } else {
                adjustLegendsWithHeaderShowing();
            }
        }
        // The month grid gets its data and both listeners here, before the user can tap anything,
        // so a first tap always reaches calendarListener and a month title tap opens the
        // month/year picker.
        periodCalendarView = findViewById(R.id.calendarview_calendar);
        periodCalendarView.createData();
        periodCalendarView.setDataCollector(dataCollector);
        periodCalendarView.setOnDateSelectedListener(calendarListener);
        periodCalendarView.setOnMonthClickedListener(monthClickedListener);
        setupListViewNavigationBar();
        ListView listView = findViewById(R.id.listview_calendar_list);
        // The list adapter starts empty and is filled by populateList when the list view is shown.
        arrayAdapter = new MyArrayAdapter(this);
        listView.setAdapter(arrayAdapter);
        // Only lite builds get the three-way segment control (month, year, list); its selection is
        // routed into clickedNavigationOptions and starts on the month segment.
        if (ApplicationPeriodTrackerLite.isLite()) {
            calendarSegmentControl = new CalendarSegmentControl(this);
            calendarSegmentControl.setListener(new CustomSegmentControl.CustomSegmentControlListener() {
                @Override
                public void onSegmentSelected(int position) {
                    clickedNavigationOptions(position);
                }
            });
            calendarSegmentControl.selectSegmentIndex(0);
            ((LinearLayout) findViewById(R.id.layout_calendar_lite_options)).addView(calendarSegmentControl);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the ad view and the grid's cached data, empties the day summary and clears the
        // highlighted icon name so nothing carries into the next calendar screen.
        super.onDestroy();
        manipulateAdsView("destroy");
        periodCalendarView.clearData();
        summaryRowsMap.clear();
        ApplicationPeriodTrackerLite.setClickedCalendarIconName("");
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
    public void onPause() {
        super.onPause();
        // Receivers are unregistered here because onResume registers them again, keeping each
        // registration matched with one removal.
        displayLogs("onPause");
        unregisterReceivers();
        manipulateAdsView("pause");
        // Folds an open legend with its animation so the screen comes back with only the header
        // showing.
        if (isLegendShowing) {
            hideCompleteLegend();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: the skin is applied first so later refreshes draw with its colours, ads
        // are requested only when the application allows them, and receivers come before the view
        // refresh so updates arriving afterwards are not missed.
        applySkin();
        if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
            requestForAds();
        }
        manipulateAdsView("resume");
        registerReceivers();
        updateUIForAppMode();
        // In lite builds the selected segment is replayed; setting listViewUpdate first makes the
        // month segment call goToDate and redraw data that may have changed while the screen was
        // away.
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (calendarSegmentControl != null) {
                listViewUpdate = true;
                clickedNavigationOptions(calendarSegmentControl.getSelectedSegmentIndex());
            }
        } else {
            // Other builds refresh whichever view was last visible, list or month grid.
            if (isListView) {
                populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
            } else {
                periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the screen returns from another activity in lite builds: it clears the summary
        // list's pressed state set by onClickSummaryRow, re-places the legend because the ad
        // banner may have changed, and reloads the year data, leaving didRefreshYearData set so
        // the year view notifies its adapter when next shown.
        if (ApplicationPeriodTrackerLite.isLite()) {
            summaryNotesRecyclerView.setPressed(false);
            //update the size of legend layout (for example, the user may close the ad when the legend is showing up)
            placeLegendLayout();
            if (yearCalendarAdapter != null) {
                yearCalendarAdapter.refreshData();
                didRefreshYearData = true;
            }
        }
    }

    @Override
    protected void applySkin() {
        // Re-reads the skin each time so a skin changed on another screen takes effect on resume;
        // the selected day colour is set on PeriodCalendarView itself, not on this instance.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.layout_calendar_list).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.dummy_calendar_titlebar);
        setBackgroundById(R.id.button_calendar_home);
        setBackgroundById(R.id.button_calendar);
        setBackgroundById(R.id.button_list);
        PeriodCalendarView.setSelectedDayColor(SkinHelper.getColor(this, "calendarColor"));
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Syncs the calendar/list toggle images with isListView after the skin has been applied in
        // onResume, since applySkin resets those button backgrounds.
        if (isListView) {
            pressNavButton(1);
        } else {
            pressNavButton(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from ActivityAddNote moves the grid. The note screen may report
        // a different day in "current_yyyymmdd"; when it does not, the grid's current day is
        // reused.
        if (requestCode == ADD_NOTE_CODE && resultCode == RESULT_OK) {
            int yyyymmdd = data.getIntExtra("current_yyyymmdd", periodCalendarView.getCurrentYyyymmdd());
            Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
            periodCalendarView.setCurrentDay(cal);
        }
    }

    public void homeClick(View v) {
        onBackPressed();
    }

    public void onClickNotifications(View v) {
        Intent i = new Intent(this, ActivityNotifications.class);
        startActivity(i);
    }

    public void onClickPlusButton(View v) {
        // App mode 2 opens no note editor from this button.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            //partner mode cannot make any changes.
            return;
        }
        addEditNote();
    }

    public void addClick(View view) {
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            //partner mode cannot make any changes.
            return;
        }
        addEditNote();
    }

    public void nextLegendClick(View v) {
        // Taps while the legend is still sliding are ignored; otherwise the tap toggles between
        // fully open and header-only.
        if (!isLegendDoneMoving) {
            return;
        }
        //open the new section "menu"
        if (isLegendShowing) {
            //close all
            hideCompleteLegend();
        } else {
            showCompleteLegend();
        }
    }

    /*-----------------------------------------------------
     *  CALENDAR VIEW LISTENERS
     */
    private final CalendarView.OnDateSelectedListener calendarListener = new CalendarView.OnDateSelectedListener() {
        @Override
        public void onDateSelected(RelativeLayout keyView, int clickedOnDate) {
            displayLogs("calendarListener");
            getData(clickedOnDate);
            // A day with notes hides the hint text; an empty day shows it except in app mode 2,
            // where no note can be added.
            if (summaryRowsMap.size() > 0) {
                //hide the note and update Notes
                findViewById(R.id.textview_note).setVisibility(View.GONE);
            } else {
                if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                    findViewById(R.id.textview_note).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.textview_note).setVisibility(View.GONE);
                }
            }
            // Passes whether the tapped day is today, which is the only case in which the first
            // note row may be auto-highlighted.
            updateIconButtonsDisplay(clickedOnDate == CommonUtils.getTodayYyyyMmDd());
            periodCalendarView.showHideNoteIcon();
        }
    };

    private final CalendarView.OnMonthClickedListener monthClickedListener = new CalendarView.OnMonthClickedListener() {
        @Override
        public void onMonthClicked() {
            // Tapping the month title in the grid opens the same month/year picker as the list's
            // title bar.
            showMonthYearPicker();
        }
    };

    /*-----------------------------------------------------
     * LIST VIEW NAV OPTIONS CLICK
     */

    private void setupListViewNavigationBar() {
        // Wires the list view's own title bar: the month text opens the picker, and the two arrows
        // step the shared calendar one month back or forward.
        View listTitlebarView = findViewById(R.id.include_bar_calendar_month);
        calendarMonthTextView = listTitlebarView.findViewById(R.id.textview_cal_monthyear);
        calendarMonthTextView.setTextColor(SkinHelper.getSelectedThemeSkinColor());
        listTitlebarView.findViewById(R.id.layout_month_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonthYearPicker();
            }
        });
        ArrowImageButton backButton = listTitlebarView.findViewById(R.id.imagebutton_cal_back);
        backButton.setSkinColor(SkinHelper.getSelectedThemeSkinColor());
        backButton.setDirection(0);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayLogs("onClickMonthPrevious");
                // The calendar moves by a month even though the grid is hidden, so the grid and
                // the list share one current month; listViewUpdate makes the grid redraw when
                // shown again.
                periodCalendarView.loadPreviousMonth(false);
                listViewUpdate = true;
                calendarMonthTextView.setText(getMonthYearText());
                populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
            }
        });
        ArrowImageButton nextButton = listTitlebarView.findViewById(R.id.imagebutton_cal_next);
        nextButton.setSkinColor(SkinHelper.getSelectedThemeSkinColor());
        nextButton.setDirection(1);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                periodCalendarView.loadNextMonth(false);
                listViewUpdate = true;
                calendarMonthTextView.setText(getMonthYearText());
                populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
            }
        });
    }

    private void addEditNote() {
        // Opens the note editor for the grid's current day, also telling it whether that day is a
        // period day; startActivityForResult lets onActivityResult move the grid afterwards.
        int yyyymmdd = periodCalendarView.getCurrentYyyymmdd();
        Intent i = new Intent(ActivityCalendar.this, ActivityAddNote.class);
        i.putExtra("yyyymmdd", yyyymmdd);
        i.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(yyyymmdd));
        startActivityForResult(i, ADD_NOTE_CODE);
        //hide legend if the user clicked on + button.
        if (isLegendShowing) {
            hideCompleteLegend();
        }
    }

    /*-----------------------------------------------------
     *  SHOWING/HIDING LEGEND LAYOUT
     */

    private void placeLegendLayout() {
        // Returns early when the layout has no legend container. Patron subscribers have no ad
        // banner, so the legend is bottom-aligned and kept above the navigation bar by a bottom
        // margin equal to the system bar inset; everyone else gets the legend placed above the ads
        // container.
        if (findViewById(R.id.layout_legends_container) == null) {
            return;
        }
        RelativeLayout legendsContainer = findViewById(R.id.layout_legends_container);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) legendsContainer.getLayoutParams();
        //place legend above the ads and the system bar
        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            //place the legend layout on the bottom of the screen if it's patron subscriber. (Ads container will be hid)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The inset listener sets a margin instead of padding so the legend itself moves up
            // rather than growing.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_legends_container), (v, insets) -> {
                Insets insetsSystemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                marginParams.bottomMargin= insetsSystemBars.bottom;
                v.setLayoutParams(marginParams);
                return WindowInsetsCompat.CONSUMED;
            });
        } else if (findViewById(R.id.layout_ads_container) != null){
            //place the legend layout above the ads container
            params.addRule(RelativeLayout.ABOVE, R.id.layout_ads_container);
        }
        legendsContainer.setLayoutParams(params);
        legendsContainer.setVisibility(View.VISIBLE);
    }

    /*
     Show the legend layout with the header showing on top
     */
    private void adjustLegendsWithHeaderShowing() {
        // Moves the legend down by its height minus the header height, leaving only the header and
        // divider on screen.
        RelativeLayout legendLayout = findViewById(R.id.layout_legends);
        //shift the legend layout down to hide the legend layout, except the header
        float legendsY = legendLayout.getY();
        legendLayout.setY(legendsY + getLegendHeightChange());
    }

    /**
     * Distance the legend slides between open and header-only, for example a 400 px legend with a
     * 60 px header and a 10 converted by convertToPixels to 30 px gives 400 - 90 = 310 px.
     */
    private int getLegendHeightChange() {
        View legendLayout = findViewById(R.id.layout_legends);
        ViewGroup.LayoutParams params = legendLayout.getLayoutParams();
        return params.height - getLegendHeaderHeight();
    }

    private int getLegendHeaderHeight() {
        View legendHeaderLayout = findViewById(R.id.layout_legends_header);
        ViewGroup.LayoutParams params = legendHeaderLayout.getLayoutParams();
        // The divider below the header counts as part of the visible header strip.
        int dividerHeight = CommonUtils.convertToPixels(10);
        return params.height + dividerHeight;
    }

    /*
    Show the legend layout with all legend details showing
     */
    private void showCompleteLegend() {
        // Flags are set before the animation so nextLegendClick ignores further taps until it
        // finishes.
        isLegendDoneMoving = false;
        isLegendShowing = true;
        // Negative distance, so the legend slides up; with the 310 px example it goes from y to y
        // - 310.
        int diffPixels = -getLegendHeightChange();
        final RelativeLayout legendsLayout = findViewById(R.id.layout_legends);
        final float startYLocation = legendsLayout.getY();
        final float endYLocation = startYLocation + diffPixels;
        // A TranslateAnimation only shifts drawing, not the view's real position, so the final Y
        // is applied in onAnimationEnd.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, diffPixels);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is cleared before setY; without that the translation would still
                // be applied on top of the new Y and the legend would be drawn twice the distance
                // away.
                legendsLayout.clearAnimation();
                legendsLayout.setY(endYLocation);
                isLegendDoneMoving = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        legendsLayout.startAnimation(anim);
    }

    private void hideCompleteLegend() {
        //Animate the legend layout and hide it.
        isLegendShowing = false;
        // Same guard as showCompleteLegend, but the distance is positive so the legend slides back
        // down by the same amount.
        isLegendDoneMoving = false;
        int diffPixels = getLegendHeightChange();
        final RelativeLayout legendsLayout = findViewById(R.id.layout_legends);
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0, 0, 0, 0, diffPixels);
        anim.setDuration(400);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                //scroll the scrollview back to the top, so when user opens the legend again,
                //it will be starting from the top
                ((ScrollView) findViewById(R.id.scrollview_legends)).scrollTo(0, 0);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                legendsLayout.clearAnimation();
                // The end position is read from the current Y at the end of the animation rather
                // than captured up front, and the shift is added once after clearing the
                // animation.
                legendsLayout.setY(legendsLayout.getY() + diffPixels);
                isLegendDoneMoving = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        legendsLayout.startAnimation(anim);
    }

    /*-----------------------------------------------------
     *  MOVING A NOTE TO ANOTHER DATE
     */
    public void dateSaveClick(int newYyyymmdd) {
        // Moves the note of the row chosen in the list (dateForChange) to newYyyymmdd. Nothing
        // moves when no row was chosen, no note exists for it, or the target day already has a
        // note, which shows an error dialog instead; the list is redrawn in every case.
        if (dateForChange != 0) {
            Ptnotes2 oldNote = Ptnotes2.getNotesForDay(dateForChange);
            if (oldNote != null) {
                if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().noteOnDateExists(newYyyymmdd)) {
                    //change the yyyymmdd in old note
                    PregnancyInfo pregInfo = null;
                    // Pregnancy info is copied before it is cleared on the note, because it must
                    // stay on the original day.
                    if (oldNote.getPregnancyInfo() != null) {
                        pregInfo = new PregnancyInfo();
                        pregInfo.copyDetails(oldNote.getPregnancyInfo());
                    }

                    // The note is given the new date and stripped of pregnancy info, then its
                    // database row is updated using the old date to find it.
                    oldNote.setYyyymmdd(newYyyymmdd);
                    //remove the pregnancy object in oldNote
                    oldNote.setPregnancyInfo(null);
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNoteWithNewYyyymmdd(oldNote, dateForChange);
                    //the pregnancy info stays on the old date, so restore it there
                    Ptnotes2 oldYyyymmddNote = Ptnotes2.getNotesForDay(dateForChange);
                    // Rebuilds a note for the old day that carries only the saved pregnancy info,
                    // which is null when the moved note had none, and inserts it.
                    if (oldYyyymmddNote == null) {
                        oldYyyymmddNote = new Ptnotes2();
                    }
                    oldYyyymmddNote.setYyyymmdd(dateForChange);
                    oldYyyymmddNote.setPregnancyInfo(pregInfo);
                    oldYyyymmddNote.setProcessChangeOnce(true);
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(oldYyyymmddNote);
                } else {
                    AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.error), getString(R.string.choose_note_error)).show();
                }
            }
        }
        // Redrawn from the calendar's current month, so a note moved to another month disappears
        // from the list.
        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    private void getData(int yyyymmdd) {
        displayLogs("getData");
        // Looks up the stored note for the day and turns it into display categories, replacing the
        // map's whole contents so categories from a previously tapped day never linger.
        Ptnotes2 notesForDay = dataCollector.getNoteForDate(yyyymmdd);
        summaryRowsMap.clear();
        summaryRowsMap.putAll(dataCollector.getNoteCategoriesMapForDay(notesForDay, yyyymmdd, this));
    }

    /*-----------------------------------------------------
     *  MONTH/LIST/CALENDAR BUTTONS CLICK LISTENERS
     */
    private void showMonthYearPicker() {
        // The picker fragment and its Go listener are built once and reused; the listener reads
        // the picked value back from the fragment when pressed.
        if (monthYearFragment == null) {
            monthYearFragment = new MonthYearPickerFragment();
            monthYearFragment.setListeners(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //go to month/year date
                    int yyyymmdd = monthYearFragment.getYYYYMMDD();
                    // The grid's current day is set first, so getMonthYearText and populateList
                    // below see the new month.
                    Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
                    periodCalendarView.setCurrentDay(cal);
                    //update list view
                    if (isListView) {
                        // In list view the title and rows are rebuilt and listViewUpdate makes the
                        // hidden grid redraw later; in grid view goToDate redraws straight away.
                        listViewUpdate = true;
                        calendarMonthTextView.setText(getMonthYearText());
                        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
                    } else {
                        periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd), true);
                    }
                    hideMonthYearPicker();
                }
            }, null);
        }

        // Showing an already added fragment again would fail, so a second tap while the picker is
        // open does nothing.
        if (monthYearFragment.isAdded() == false) {
            // The picker always opens on today's month, not on the month currently displayed.
            int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(Calendar.getInstance());
            monthYearFragment.setYYYYMMDD(yyyymmdd);
            monthYearFragment.show(getSupportFragmentManager(), "monthYearPicker");
        }
    }

    private void hideMonthYearPicker() {
        if (monthYearFragment != null) {
            monthYearFragment.dismiss();
        }
    }

    public void onClickCalendar(View v) {
        showMonthCalendarView();
        pressNavButton(0);
    }

    private void showMonthCalendarView() {
        // Redraws the grid only if the list changed the month or data since it was last shown,
        // then hides the list and, in lite builds, the year view.
        isListView = false;
        if (listViewUpdate) {
            listViewUpdate = false;
            periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
        }
        findViewById(R.id.layout_calendar_list).setVisibility(View.GONE);
        findViewById(R.id.layout_calendar).setVisibility(View.VISIBLE);
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (yearRecyclerView != null) {
                yearRecyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Index 0 marks the calendar button pressed and 1 marks the list button; other values change
     * nothing. Icon images change for every skin, while backgrounds change only when the skin name
     * contains one of the listed theme tags, each of which sets a pressed left or right container
     * background.
     */
    private void pressNavButton(int buttonNo) {
        displayLogs("pressNavButton");
        String theme = ApplicationPeriodTrackerLite.getSkin();
        if (buttonNo == 0) {
            displayLogs("0");
            ((ImageButton) findViewById(R.id.button_list)).setImageResource(R.drawable.icon_list_transparent);
            ((ImageButton) findViewById(R.id.button_calendar)).setImageResource(R.drawable.icon_calendar_transparent_pressed);
            if (theme.contains("theme_natureg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_right);
            }
            if (theme.contains("theme_girlyg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_right);
            }
            if (theme.contains("theme_beachyg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_right);
            }
            if (theme.contains("theme_retrog_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_right);
            }
            if (theme.contains("theme_glamg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_right);
            }
            if (theme.contains("theme_glowg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_right);
            }
            if (theme.contains("theme_holidayg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_right);
            }
            if (theme.contains("theme_luxg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_right);
            }
            if (theme.contains("theme_outdoorsyg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_right);
            }
            if (theme.contains("theme_partyg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_right);
            }
            if (theme.contains("theme_stageg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_right);
            }
            if (theme.contains("theme_fantasyg_")) {
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_right);
            }
        } else if (buttonNo == 1) {
            // Mirror of the branch above: the list icon and the right-hand container get the
            // pressed look.
            displayLogs("1");
            ((ImageButton) findViewById(R.id.button_list)).setImageResource(R.drawable.icon_list_transparent_pressed);
            ((ImageButton) findViewById(R.id.button_calendar)).setImageResource(R.drawable.icon_calendar_transparent);
            if (theme.contains("theme_natureg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_natureg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_girlyg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_girlyg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_beachyg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_beachyg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_retrog_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_retrog_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_glamg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glamg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_glowg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_glowg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_holidayg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_holidayg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_luxg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_luxg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_outdoorsyg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_outdoorsyg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_partyg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_partyg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_stageg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_stageg_btn_past_and_future_pressed_right);
            }
            if (theme.contains("theme_fantasyg_")) {
                findViewById(R.id.button_calendar).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                findViewById(R.id.button_list).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future);
                findViewById(R.id.relative_calendar_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_left);
                findViewById(R.id.relative_list_container).setBackgroundResource(R.drawable.theme_fantasyg_btn_past_and_future_pressed_right);
            }
        }
    }

    /**
     * Builds the summary rows' order: other notes, period, pregnancy, fertility, symptoms, moods,
     * pills, lifestyle, exercise. Keys in the map that are not in this sequence are not shown, and
     * an empty map gives an empty list.
     */
    private ArrayList<String> getSummaryKeys() {
        //get all keys
        ArrayList<String> arr = new ArrayList<>();
        if (summaryRowsMap.size() > 0) {
            Set<String> keys = summaryRowsMap.keySet();
            if (keys.contains("other_notes_key")) {
                arr.add("other_notes_key");
            }
            if (keys.contains("period_key")) {
                arr.add("period_key");
            }
            if (keys.contains("pregnancy_key")) {
                arr.add("pregnancy_key");
            }
            if (keys.contains("fertility_key")) {
                arr.add("fertility_key");
            }
            if (keys.contains("symptoms_key")) {
                arr.add("symptoms_key");
            }
            if (keys.contains("moods_key")) {
                arr.add("moods_key");
            }
            if (keys.contains("pills_key")) {
                arr.add("pills_key");
            }
            if (keys.contains("lifestyle_key")) {
                arr.add("lifestyle_key");
            }
            if (keys.contains("exercise_key")) {
                arr.add("exercise_key");
            }
        }
        return arr;
    }

    private void updateIconButtonsDisplay(boolean didClickToday) {
        displayLogs("updateIconButtonsDisplay");
        // The summary RecyclerView is set up on the first day tap; the add option inside the
        // adapter is disabled in app mode 2.
        if (summaryNotesRecyclerView == null) {
            summaryNotesRecyclerView = findViewById(R.id.recyclerview_summary_notes);
            summaryNotesRecyclerView.setHasFixedSize(true);
            summaryNotesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            summaryNotesRecyclerView.setBackgroundResource(R.drawable.bg_selector);
            boolean isAddEnabled = ApplicationPeriodTrackerLite.getAppMode() != 2;
            summaryNotesAdapter = new CalendarNotesSummaryAdapter(calendarSummaryCallback, isAddEnabled);
            summaryNotesRecyclerView.setAdapter(summaryNotesAdapter);
        }
        // The lock button flag comes from isShowingLockButton, so locked rows appear only for lite
        // users who are not patron subscribers.
        summaryNotesAdapter.updateData(getSummaryKeys(), summaryRowsMap, isShowingLockButton());
        // Because of the short-circuit, canHighlightFirstNote only runs, and only uses up its
        // one-shot flag, on a tap of today; any other case reselects the row matching the stored
        // clicked-icon name, so the highlight survives a refresh.
        if (didClickToday && canHighlightFirstNote()) {
            summaryNotesAdapter.highlightFirstTappableView();
        } else {
            //Set the highlight to correct selected note (from the RecyclerView). Resume back to correct state.
            summaryNotesAdapter.setSelectedNote(CalendarNote.CalendarNoteBuilder.buildNoteFromStringSummary(ApplicationPeriodTrackerLite.getClickedCalendarIconName()));
        }
        summaryNotesAdapter.notifyDataSetChanged();
    }

    /**
     * Set in onRestart after reloading year data and cleared by showYearCalendarView once it has
     * notified the year adapter.
     */
    private boolean didRefreshYearData = false;

    /**
     * Summary list events: highlighting stores the note's summary string globally and asks the
     * grid to redraw its note icons, unhighlighting stores an empty name, and tapping a row opens
     * the editor unless the app is in mode 2.
     */
    private final CalendarNotesSummaryAdapter.CalendarNotesSummaryAdapterCallback calendarSummaryCallback = new CalendarNotesSummaryAdapter.CalendarNotesSummaryAdapterCallback() {
        @Override
        public void onLoadJoinPatronPage() {
            loadJoinPatronPage();
        }

        @Override
        public void highlightCalendarIcons(CalendarNote calendarNote) {
            ApplicationPeriodTrackerLite.setClickedCalendarIconName(calendarNote.getStringSummary());
            periodCalendarView.showHideNoteIcon();
        }

        @Override
        public void unhighlightCalendarIcons() {
            ApplicationPeriodTrackerLite.setClickedCalendarIconName("");
            periodCalendarView.showHideNoteIcon();
        }

        @Override
        public void onClickSummaryRow() {
            if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
                return;
            }
            // The pressed state is cleared again in onRestart when the user comes back from the
            // editor.
            summaryNotesRecyclerView.setPressed(true);
            addEditNote();
        }
    };

    /*-----------------------------------------------------
     *  LIST VIEW RELATED FUNCTIONS
     */

    public void onClickList(View v) {
        // Shows the month list and marks the list button pressed.
        showListView();
        pressNavButton(1);
    }

    private void showListView() {
        // Hides the grid and, in lite builds, the year view, then rebuilds the title and rows for
        // the calendar's current month.
        isListView = true;
        findViewById(R.id.layout_calendar_list).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_calendar).setVisibility(View.GONE);
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (yearRecyclerView != null) {
                yearRecyclerView.setVisibility(View.GONE);
            }
        }
        calendarMonthTextView.setText(getMonthYearText());
        populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
    }

    private void populateList(int month, int year) {
        displayLogs("populateList");
        // Fetches the month's list items from the shared collector; an empty result shows the
        // no-notes text while the adapter is still given the empty list, clearing any old rows.
        ArrayList<CalendarDataCollector.CalendarListItem> arr = dataCollector.getListViewData(month, year, this);
        if (arr.size() > 0) {
            //there are notes
            findViewById(R.id.textview_no_notes).setVisibility(View.GONE);
        } else {
            findViewById(R.id.textview_no_notes).setVisibility(View.VISIBLE);
        }
        //refresh UI
        arrayAdapter.setItemsArray(arr);
    }

    /*-----------------------------------------------------
     *  LIST VIEW ARRAY ADAPTER AND VIEWHOLDER
     */
    public class MyArrayAdapter extends ArrayAdapter<CalendarDataCollector.CalendarListItem> {
        /**
         * Keeps its own item list and overrides getCount instead of using ArrayAdapter's storage;
         * setItemsArray copies the given items into it and notifies the list view.
         */
        private final Activity context;
        private final ArrayList<CalendarDataCollector.CalendarListItem> calItemsArray;

        /**
         * Caches one row's views so a recycled row skips repeated findViewById calls.
         */
        private class ViewHolder {
            private LinearLayout itemContainerLayout;
            private TextView dayOfWeek, textDate;
            private LinearLayout textNotesLayout;
        }

        private MyArrayAdapter(Activity context) {
            super(context, R.layout.list_item_calendar_list);
            this.context = context;
            calItemsArray = new ArrayList<>();
        }

        private void setItemsArray(ArrayList<CalendarDataCollector.CalendarListItem> arr) {
            calItemsArray.clear();
            calItemsArray.addAll(arr);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return calItemsArray.size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            final LayoutInflater inflater = context.getLayoutInflater();
            // New rows are inflated and given their click listener once; recycled rows reuse both,
            // and the row position is read from the container's tag at click time.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_calendar_list, null, true);
                holder = new ViewHolder();
                holder.textDate = view.findViewById(R.id.textview_calendar_list_date);
                holder.dayOfWeek = view.findViewById(R.id.textview_calendar_list_day);
                holder.textNotesLayout = view.findViewById(R.id.layout_list_text);
                holder.itemContainerLayout = view.findViewById(R.id.layout_item_container);
                holder.itemContainerLayout.setBackground(CalendarViewUtils.getStateListCalendarBackground(parent.getContext()));
                holder.itemContainerLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The tag is the position set on the last bind, so a recycled row opens
                        // the options for the item it currently shows.
                        int clickedIndex = (int) view.getTag();
                        // If the list shrank after the row was bound, the index can fall outside
                        // calItemsArray; the exception is caught and no dialog appears.
                        try {
                            final CalendarDataCollector.CalendarListItem item = calItemsArray.get(clickedIndex);
                            final Dialog dialog = new Dialog(ActivityCalendar.this);
                            dialog.setContentView(R.layout.option_dialog);
                            dialog.setCancelable(true);
                            dialog.findViewById(R.id.btn_edit_note).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // The editor is started without a result code, so
                                    // listViewUpdate is what makes the grid redraw the edited day
                                    // when shown again.
                                    listViewUpdate = true;
                                    int yyyymmdd = item.getCalDate();
                                    Intent intent = new Intent(ActivityCalendar.this, ActivityAddNote.class);
                                    intent.putExtra("yyyymmdd", yyyymmdd);
                                    intent.putExtra("inperiod", CalendarViewUtils.isDayPeriodDay(yyyymmdd));
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_change_note).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // The row's date is parked in dateForChange because the shared
                                    // date picker's listener, created once below, cannot capture a
                                    // particular row.
                                    dateForChange = item.getCalDate();
                                    //get the new date
                                    if (datePickerFragment == null) {
                                        // Built once; later moves reuse the same fragment and
                                        // listener and only update its starting date.
                                        datePickerFragment = new DatePickerFragment();

                                        datePickerFragment.setListeners(context, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                //selection was good
                                                listViewUpdate = true;
                                                // The picker returns its date as a yyyymmdd string,
                                                // parsed into the int that dateSaveClick expects.
                                                int selectedYYYYMMMDD = Integer.parseInt(datePickerFragment.getDate());
                                                dateSaveClick(selectedYYYYMMMDD);
                                            }
                                        }, null);
                                        datePickerFragment.changeTitle(getString(R.string.choose_note_to_move));
                                    }
                                    // Seeds the picker with the note's current date so the user
                                    // starts from where the note is now.
                                    datePickerFragment.setYYYYMMDD("" + dateForChange);
                                    datePickerFragment.show(getSupportFragmentManager(), "datePicker");
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_delete_note).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // Asks for confirmation before deleting; only the positive
                                    // button changes data.
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ActivityCalendar.this);
                                    alertBuilder.setMessage(getString(R.string.dialog_delete_confirm))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.dialog_delete_OK), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    listViewUpdate = true;
                                                    // A note holding pregnancy info is not removed:
                                                    // everything except the pregnancy info is reset and
                                                    // the row updated; any other note is passed to
                                                    // deleteNote.
                                                    Ptnotes2 noteToDelete = Ptnotes2.getNotesForDay(item.getCalDate());
                                                    if (noteToDelete != null && noteToDelete.getPregnancyInfo() != null) {
                                                        displayLogs("there is pregnancy, reset only");
                                                        noteToDelete.resetNoteDataExceptPregnancy();
                                                        ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNote(noteToDelete);
                                                    } else {
                                                        if (ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteNote(noteToDelete)) {
                                                            displayLogs("Delete note-> something went wrong");
                                                        }
                                                    }
                                                    //update the list.
                                                    populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
                                                }
                                            })
                                            .setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    //do nothing
                                                    dialog.cancel();
                                                }
                                            });
                                    AlertDialog alert = alertBuilder.create();
                                    alert.show();
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_email_note).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    // Shares the row's note text through a chooser; the
                                    // message/rfc822 type narrows it to email-capable apps.
                                    Intent email = new Intent(android.content.Intent.ACTION_SEND);
                                    email.setType("message/rfc822");
                                    email.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_notes));
                                    email.putExtra(android.content.Intent.EXTRA_TEXT, item.getEmailNote());
                                    startActivity(Intent.createChooser(email, ""));
                                    dialog.dismiss();
                                }
                            });
                            dialog.findViewById(R.id.btn_cancel_note).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The holder sits on the row's root view, while the position tag sits on the
                // clickable container, so the two tags never overwrite each other.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            //rows get recycled, so the tag must follow the current position
            holder.itemContainerLayout.setTag(position);
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); subtracting 1 gives the 0
            // to 6 index passed to getDayShort, so Sunday is 0 and Saturday is 6.
            Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(calItemsArray.get(position).getCalDate());        holder.dayOfWeek.setText(CalendarViewUtils.getDayShort(cal.get(Calendar.DAY_OF_WEEK) - 1));
            holder.textDate.setText(CalendarViewUtils.getDateString(cal, false));
            // Recycled rows still hold the previous item's note views, so they are removed before
            // this item's categories are added.
            holder.textNotesLayout.removeAllViews();
            Map<String, CalendarNoteCategory> noteCategories = calItemsArray.get(position).getCalNotes();

            // The first category shown gets no top padding; each later one gets 16 converted by
            // convertToPixels, so spacing appears only between categories.
            int topMargin = 0;
            // Free-text notes come first and have their type header hidden, showing only the text.
            CalendarNoteCategory otherNotes = noteCategories.get("other_notes_key");
            if (otherNotes != null) {
                //add text view to text container
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, 0, 0, 0);
                calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type).setVisibility(View.GONE);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(otherNotes.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }

            // The categories follow in a fixed order: period, symptoms, moods, fertility, pills,
            // lifestyle, pregnancy, exercise; a missing key skips its block without changing the
            // spacing logic.
            CalendarNoteCategory periods = noteCategories.get("period_key");
            if (periods != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                // The period block sets its header visible explicitly; the blocks below rely on
                // the freshly inflated layout's own visibility.
                calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type).setVisibility(View.VISIBLE);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(periods.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(periods.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }
            CalendarNoteCategory symptoms = noteCategories.get("symptoms_key");
            if (symptoms != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(symptoms.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(symptoms.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }
            CalendarNoteCategory moods = noteCategories.get("moods_key");
            if (moods != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(moods.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(moods.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }
            CalendarNoteCategory fertility = noteCategories.get("fertility_key");
            if (fertility != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(fertility.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(fertility.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }
            CalendarNoteCategory pills = noteCategories.get("pills_key");
            if (pills != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(pills.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(pills.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }
            CalendarNoteCategory lifestyle = noteCategories.get("lifestyle_key");
            if (lifestyle != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(lifestyle.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(lifestyle.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }
            CalendarNoteCategory pregnancy = noteCategories.get("pregnancy_key");
            if (pregnancy != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(pregnancy.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(pregnancy.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
                topMargin = CommonUtils.convertToPixels(16);
            }
            CalendarNoteCategory exercise = noteCategories.get("exercise_key");
            // Exercise is last, so topMargin is not updated after it.
            if (exercise != null) {
                LinearLayout calPageNoteTitle = (LinearLayout) inflater.inflate(R.layout.item_notes_calendar_list, null, true);
                calPageNoteTitle.setPadding(0, topMargin, 0, 0);
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_note_type)).setText(exercise.getHeaderName());
                ((TextView) calPageNoteTitle.findViewById(R.id.textview_calendar_list_text)).setText(exercise.getListNoteText());
                holder.textNotesLayout.addView(calPageNoteTitle);
            }
            return view;
        }
    }

    /*-----------------------------------------------------
     *  BROADCAST RECEIVERS FOR SYNCING DATABASE
     */
    private void registerReceivers() {
        // The logged-out receiver is registered in every mode and is the one registration
        // unregisterReceivers removes without checking a flag.
        LocalBroadcastManager.getInstance(this).registerReceiver(companionHasLoggedOut,
                new IntentFilter("PTCompanionLoggedOut"));
        //CALENDAR SHOULD ONLY RESPOND TO DATABASE UPDATE BROADCASTS IF THE APP IS IN PARTNER MODE.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            // App mode 2 gets data update and alert receivers, mode 1 gets the alert receiver, and
            // in lite builds modes other than 2 also listen for user state and patron purchase
            // results.
            LocalBroadcastManager.getInstance(this).registerReceiver(companionDataUpdatedReceiver,
                    new IntentFilter("PTPartnerDBUpdatedNotification"));
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification"));
            // Each flag is set only in its branch, so pause removes exactly the alert and data
            // receivers that were added.
            hasRegisteredCompanionReceivers = true;
        } else if (ApplicationPeriodTrackerLite.getAppMode() == 1) {
            hasRegisteredStandardDataReceivers = true;
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
                    new IntentFilter("PTCompanionAlertNotification"));
            if (ApplicationPeriodTrackerLite.isLite()) {
                LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
                        new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
                LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver,
                        new IntentFilter("PatronPurchaseFinishBroadcast"));
            }
        } else {
            // Modes other than 1 and 2 register no alert receiver, only the lite receivers.
            if (ApplicationPeriodTrackerLite.isLite()) {
                LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
                        new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
                LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver,
                        new IntentFilter("PatronPurchaseFinishBroadcast"));
            }
        }
    }

    private void unregisterReceivers() {
        // Removal mirrors registerReceivers through the two flags; the lite receivers are removed
        // based on the app mode and build read at pause time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(companionHasLoggedOut);
        if (hasRegisteredCompanionReceivers) {
            hasRegisteredCompanionReceivers = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
        }
        if (hasRegisteredStandardDataReceivers) {
            hasRegisteredStandardDataReceivers = false;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
        }
        // Same mode and build test as registration, so the user state and purchase receivers are
        // removed whenever they would have been added.
        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
            if (ApplicationPeriodTrackerLite.isLite()) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
            }
        }
    }

    /**
     * Lite builds show the segment control and hide the two-button toggle; other builds do the
     * reverse.
     */
    private void showNavigationBarOptionView() {
        if (ApplicationPeriodTrackerLite.isLite()) {
            findViewById(R.id.layout_calendar_lite_options).setVisibility(View.VISIBLE);
            findViewById(R.id.relative_calendar_buttons).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_calendar_lite_options).setVisibility(View.GONE);
            findViewById(R.id.relative_calendar_buttons).setVisibility(View.VISIBLE);
        }
    }

    private final BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //update partner with new data changes
            if (isListView) {
                // Redraws the visible view from the current month so data pushed to the app shows
                // without leaving the screen.
                populateList(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
            } else {
                periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
            }
        }
    };

    /**
     * Leaves the calendar for the get started screen, but only if the database is now empty.
     */
    private final BroadcastReceiver companionHasLoggedOut = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //leave the calendar if the database was emptied while the user is using it
            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
                jumpToGetStarted();
            }
        }
    };

    /**
     * Both patron-related receivers call updateUIForPatronSubscription, which re-evaluates ads,
     * legend placement and lock icons.
     */
    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Show/hide the request for ads because the user state has changed
            updateUIForPatronSubscription();
        }
    };

    private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Patron purchase transaction finished, check if the user is still a patron subscriber or not to see if we should show the ads
            updateUIForPatronSubscription();
        }
    };

    @Override
    public void onClickedYearCalendar(YearCalendarView yearCalendarView) {
        // Moves the shared calendar to the tapped month and updates the list title, then selects
        // the month segment and shows the grid.
        Calendar selectedCalendar = yearCalendarView.getMonthCalendar();
        periodCalendarView.setCurrentDay(selectedCalendar);
        calendarMonthTextView.setText(getMonthYearText());
        //Navigate to the month view and highlight the calendar segment
        calendarSegmentControl.selectSegmentIndex(0);
        // showMonthCalendarView may already call goToDate when listViewUpdate is set; the explicit
        // goToDate below makes sure the grid lands on the tapped month either way.
        clickedNavigationOptions(0);
        periodCalendarView.goToDate(selectedCalendar, true);
    }

    private String getMonthYearText() {
        // Month name in upper case, a space, then the year, built from the calendar's current
        // month and year.
        return CalendarViewUtils.getMonth(periodCalendarView.getCurrentMonth()).toUpperCase() + " " + periodCalendarView.getCurrentYear();
    }

    private void updateUIForAppMode() {
        ImageButton addButton = findViewById(R.id.button_calendar_plus);
        ImageButton notificationButton = findViewById(R.id.icon_notification);
        TextView titleTextView = findViewById(R.id.textview_calendar_title);
        // App mode 2 hides the plus button, both navigation controls and notifications, shows the
        // title text and makes the summary area unclickable; other modes restore all of these and
        // pick the navigation control for the build.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            //partner mode - can't make changes so hide the plus icon, lite options, notifications button and title text view should be visible now
            findViewById(R.id.layout_calendar_lite_options).setVisibility(View.GONE);
            findViewById(R.id.relative_calendar_buttons).setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            if (notificationButton != null) {
                notificationButton.setVisibility(View.GONE);
            }
            titleTextView.setVisibility(View.VISIBLE);
            findViewById(R.id.layout_summary_container).setClickable(false);
        } else {
            addButton.setVisibility(View.VISIBLE);
            if (notificationButton != null) {
                notificationButton.setVisibility(View.VISIBLE);
            }
            titleTextView.setVisibility(View.GONE);
            showNavigationBarOptionView();
            findViewById(R.id.layout_summary_container).setClickable(true);
        }
    }

    /*-----------------------------------------------------
     * GOOGLE ADS VIEW LIFECYCLE
     */

    private void manipulateAdsView(String task) {
        // Does nothing until requestForAds has created an ad view. The task string is matched
        // ignoring case, and unrecognised tasks are ignored; destroy also drops the reference so a
        // later requestForAds builds a new view.
        if (adView == null) {
            //no ad view has been created yet
            return;
        }
        if (task.equalsIgnoreCase("destroy")) {
            adView.destroy();
            adView = null;
        } else if (task.equalsIgnoreCase("pause")) {
            adView.pause();
        } else if (task.equalsIgnoreCase("resume")) {
            adView.resume();
        }
    }

    /*-----------------------------------------------------
     * OPTIONAL GOOGLE ADS
     */

    private void requestForAds() {
        // Layouts without an ads container get no ads at all.
        if (findViewById(R.id.layout_ads_container) == null) {
            return;
        }
        final LinearLayout layoutAds = findViewById(R.id.layout_ads_container);
        final RelativeLayout.LayoutParams calendarContainer = (RelativeLayout.LayoutParams) findViewById(R.id.layout_calendar_content_container).getLayoutParams();
        // A patron subscriber's banner is hidden and any existing ad view is removed and
        // destroyed, so ads stop even if the subscription started while the screen was open.
        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            //user already payed for patron subscription.
            layoutAds.setVisibility(View.INVISIBLE);
            if (adView != null) {
                layoutAds.removeAllViews();
                adView.destroy();
                adView = null;
            }
            return;
        }
        // Builds the ad view only once; later resumes keep the loaded ad instead of requesting
        // another.
        if (adView == null) {
            // The container height is saved before any ad shrinks it, so the listener can compute
            // the shrunk height and restore it.
            calendarContentContainerHeight = calendarContainer.height;
            if (layoutAds != null) {
                // The new ad view copies the ads container's layout params so it fills the same
                // slot.
                adView = DFPAdViewHelper.getSharedInstance().generateAdView(this, DFPAdViewHelper.getSharedInstance().getAdID(true));
                adView.setLayoutParams(layoutAds.getLayoutParams());
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // On load the banner becomes visible and the calendar container is placed
                        // above it and reduced by 50 converted by convertToPixels, so content is
                        // not covered by the ad.
                        layoutAds.setVisibility(View.VISIBLE);
                        calendarContainer.addRule(RelativeLayout.ABOVE, R.id.layout_ads_container);
                        calendarContainer.height = calendarContentContainerHeight - CommonUtils.convertToPixels(50);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // On failure the banner is hidden and the saved height is restored.
                        layoutAds.setVisibility(View.INVISIBLE);
                        calendarContainer.addRule(RelativeLayout.ABOVE, R.id.layout_ads_container);
                        calendarContainer.height = calendarContentContainerHeight;
                    }
                });
                layoutAds.addView(adView);
                //Add remove ads button
                layoutAds.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));
                // Loads only when the application supplies an ad request; without one the view
                // stays empty.
                AdManagerAdRequest request = ApplicationPeriodTrackerLite.getCalendarAdRequest();
                if (request != null){
                    adView.loadAd(request);
                }
            }
        }
    }

    private void clickedNavigationOptions(int position) {
        // Maps segment positions to views: 0 month, 1 year, 2 list, each highlighting its own
        // segment and unhighlighting the others; other positions do nothing. It relies on
        // calendarSegmentControl, which exists only in lite builds.
        switch (position) {
            case 0:
                calendarSegmentControl.highlightMonthSegment();
                calendarSegmentControl.unhighlightYearSegment();
                calendarSegmentControl.unhighlightListSegment();
                showMonthCalendarView();
                break;
            case 1:
                calendarSegmentControl.unhighlightMonthSegment();
                calendarSegmentControl.highlightYearSegment();
                calendarSegmentControl.unhighlightListSegment();
                showYearCalendarView();
                break;
            case 2:
                calendarSegmentControl.unhighlightMonthSegment();
                calendarSegmentControl.unhighlightYearSegment();
                calendarSegmentControl.highlightListSegment();
                showListView();
                break;
        }
    }

    private void showYearCalendarView() {
        // The year RecyclerView and its adapter are built and filled on first use.
        if (yearRecyclerView == null) {
            //Initialize
            yearRecyclerView = findViewById(R.id.year_recycler_view);
            yearRecyclerView.setHasFixedSize(true);
            yearRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            yearCalendarAdapter = new YearCalendarAdapter(this);
            yearRecyclerView.setAdapter(yearCalendarAdapter);
            yearCalendarAdapter.refreshData();
        }
        yearRecyclerView.setVisibility(View.VISIBLE);
        //Scroll to the correct year/month based on current calendar
        LinearLayoutManager layoutManager = (LinearLayoutManager) yearRecyclerView.getLayoutManager();
        // Scrolls to the entry for the calendar's current month and year so the year view opens
        // where the month view was.
        int position = yearCalendarAdapter.getPosition(periodCalendarView.getCurrentMonth(), periodCalendarView.getCurrentYear());
        layoutManager.scrollToPosition(position);
        // Applies the reload done in onRestart once, then clears the flag.
        if (didRefreshYearData) {
            didRefreshYearData = false;
            yearCalendarAdapter.notifyDataSetChanged();
        }
        findViewById(R.id.layout_calendar_list).setVisibility(View.GONE);
        findViewById(R.id.layout_calendar).setVisibility(View.GONE);
        // Leaving list mode means onResume and the picker treat the screen as not showing the
        // list.
        isListView = false;
    }

    /*---------------------------------------------------
    TO OPEN JOIN PATRON PAGE
     */
    private static class ClickHandler extends Handler {
        /**
         * A weak reference so a queued message does not keep a finished activity in memory;
         * messages arriving after it is gone are dropped.
         */
        WeakReference<ActivityCalendar> parentReference;

        public ClickHandler(ActivityCalendar activity) {
            parentReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            ActivityCalendar activity = parentReference.get();
            if (activity != null) {
                activity.loadJoinPatronPage();
            }
        }
    }

    private void loadJoinPatronPage() {
        Intent i = new Intent(this, JoinPatronActivity.class);
        // The page is opened with a join URL built for the "ads" entry point.
        i.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
        startActivity(i);
    }

    private void updateUIForPatronSubscription() {
        // Requests ads only when allowed (requestForAds itself hides them for subscribers),
        // re-places the legend for the changed banner, and redraws the grid so lock icons match
        // the new subscription state.
        if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
            requestForAds();
        }
        placeLegendLayout();
        //Refresh calendar month view and lock icon visibility
        if (!isListView) {
            periodCalendarView.goToDate(CalendarViewUtils.getCalendarFromYyyymmdd(periodCalendarView.getCurrentYyyymmdd()), true);
        }
    }

    /**
     * Check if we should be showing lock button in the calendar
     *
     * @return boolean showLock
     */
    private boolean isShowingLockButton() {
        // True only for lite builds that are not in app mode 2 and whose user is not a patron
        // subscriber.
        return ApplicationPeriodTrackerLite.getAppMode() != 2 &&
                ApplicationPeriodTrackerLite.isLite()
                && !PatronSubscriptionEngine.isPatronSubscriber();
    }

    /**
     * Highlight first note if the user just opened the page
     *
     * @return boolean canHighlightFirstNote
     */
    private boolean canHighlightFirstNote() {
        // Highlighting needs the page to be fresh and the user to be a patron subscriber or a
        // deluxe user. The first call clears isPageJustCreated whatever it returns, so later calls
        // always give false.
        boolean canHighlight = isPageJustCreated && (PatronSubscriptionEngine.isPatronSubscriber() || ApplicationPeriodTrackerLite.isDeluxe());
        if (isPageJustCreated) {
            isPageJustCreated = false;
        }
        return canHighlight;
    }

    /*-----------------------------------------------------
     *  MONTH/YEAR DATE PICKER FRAGMENT
     */
    public static class MonthYearPickerFragment extends DialogFragment {
        /**
         * Set by the activity through setListeners before showing; a dialog rebuilt by the system
         * lacks them.
         */
        private DialogInterface.OnClickListener saveListener, cancelListener;
        /**
         * Picker state: year, zero-based month as in Calendar.MONTH, and day, kept in step with
         * the picker by onDateChanged.
         */
        private int pickerDay, pickerYear, pickerMonth;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // A restored fragment without a Go listener could not act on a choice, so it removes
            // itself instead of showing an empty dialog.
            super.onCreate(savedInstanceState);
            // Recreated by the system (for example on rotation) without setListeners, the picker
            // has no listener to go through, so the restored dialog is closed.
            if (saveListener == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the stored year/month as the default date in the picker
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), null, pickerYear, pickerMonth, pickerDay) {
                @Override
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    // Stores each change so getYYYYMMDD can read the choice when Go is pressed,
                    // since the dialog has no date-set callback.
                    pickerYear = year;
                    pickerMonth = month;
                    pickerDay = day;
                }

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // Hides the platform picker's day spinner, found by the "android:id/day"
                    // identifier, so only month and year can be chosen; if the identifier or view
                    // is not found the day spinner stays visible.
                    int daySpinnerId = getContext().getResources().getIdentifier("android:id/day", null, null);
                    if (daySpinnerId != 0) {
                        View daySpinner = findViewById(daySpinnerId);
                        if (daySpinner != null) {
                            daySpinner.setVisibility(View.GONE);
                        }
                    }
                }
            };
            // Go and Cancel run the listeners passed to setListeners; a null cancel listener just
            // closes the dialog.
            datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.button_go), saveListener);
            datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel), cancelListener);
            return datePickerDialog;
        }

        public void setListeners(DialogInterface.OnClickListener saveListener, DialogInterface.OnClickListener cancelListener) {
            // Must be called before show so onCreateDialog attaches the listeners to its buttons.
            this.saveListener = saveListener;
            this.cancelListener = cancelListener;
        }

        public void setYYYYMMDD(int yyyymmdd) {
            Calendar cal = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
            // The day is forced to 1, so only month and year come from the given date.
            pickerDay = 1;
            pickerMonth = cal.get(Calendar.MONTH);
            pickerYear = cal.get(Calendar.YEAR);
        }

        public int getYYYYMMDD() {
            // Pads month and day to two digits and joins them after the year, e.g. zero-based
            // month 2 and day 1 give "03" and "01", so year Y becomes Y * 10000 + 301.
            String monthString = "" + (pickerMonth + 1);
            if (pickerMonth + 1 < 10) {
                monthString = "0" + (pickerMonth + 1);
            }
            String dayString = "" + pickerDay;
            if (pickerDay < 10) {
                dayString = "0" + pickerDay;
            }
            return Integer.parseInt(pickerYear + monthString + dayString);
        }
    }
}
