/*
 * Shows a summary screen with the three most recent logged periods, the average cycle length and a
 * column of chart cards. Which cards appear depends on the lite build flag, the app mode and the
 * language. onCreate fixes the ordered list of chart keys and builds one card per key at the
 * matching child index. onResume reloads the periods and the per-chart summary texts, then
 * refreshes every card by that same index, so the key list and the layout's children must stay
 * aligned. Summary texts are SpannableStrings whose clickable parts carry string click codes; taps
 * reach ClickHandler, which maps each code to a note, goal, import, settings, chart or
 * subscription screen. Ads and lock icons follow the subscription state and are refreshed again
 * when the user-state or purchase local broadcasts arrive.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.CyclePeriodDaysChartGenerator;
import com.solberix.tracker.charts.activity.SymptomsChartCreator;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;
import com.solberix.tracker.widgets.PeriodListItemRowBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Uses the skinName field and the setBackgroundById, showLogs and displayLogs members it inherits
 * from SuperActivity. The chart cards are built once, in onCreate; everything else on screen is
 * reloaded on each onResume.
 */
public class ActivityPeriodSummary extends SuperActivity {

    /**
     * Link color for clickable summary parts, read from the action_item color resource in
     * onCreate. The field holds 0 until then, so no summary may be built before onCreate runs;
     * onResume always runs after it.
     */
    private int COLOR_BLUE;
    /**
     * Opaque orange for goal links and the steps goal. It is passed straight to
     * getClickWithHighlightSpannableString, not through the string-keyed focus maps.
     */
    private final int COLOR_ORANGE = Color.argb(255, 230, 118, 83);

    /**
     * Maps each ChartType key to its localized card title. onCreate fills it for all eleven keys,
     * including keys that the selected chart list leaves out.
     */
    private final Map<String, String> chartLocalizedNameMap = new HashMap<>();

    /**
     * Ordered ChartType keys of the cards shown. A key's position here equals the child index of
     * its card in chartSummaryLayout, and expandChart, updateAllChartContents and
     * updateChartLayouts all depend on that.
     */
    private ArrayList<String> chartNamesArray;

    /**
     * Summary text for each chart key, rebuilt by gatherChartSummaryInformation on every resume.
     * It never holds a CHART_CYCLE entry, and it holds CHART_EXERCISE only when the language is
     * English.
     */
    private Map<String, SpannableString> chartSummaryInformationMap;

    private LinearLayout chartSummaryLayout;
    /**
     * The single cycle-chart generator, created with a height of convertToPixels(150). expandChart
     * inserts its main layout into the cycle card once, and drawChart replots it.
     */
    private CyclePeriodDaysChartGenerator cycleGenerator;
    private SymptomsChartCreator symptomsChartCreator;

    /**
     * Up to three recent period entries from Periods.getPeriodsOfCount(3), reloaded on resume and
     * after a period is added. The log rows are built from it, and it decides whether the view-all
     * button is visible.
     */
    private ArrayList<Periods> periodList;
    private DatePickerFragment datePickerFragment;
    /**
     * Copied from PregnancyModeManager on each resume. dateSaveClick and rowViewClickListener read
     * this copy rather than querying again.
     */
    private boolean isPregnancyMode;


    /**
     * Ad view created on demand by manageDFPAdsForLite; null means none exists, and every ad
     * helper checks for null before using it.
     */
    private AdManagerAdView adView;

    /**
     * Builds what stays fixed for the activity's life: inset handling, colors, chart titles, the
     * chart list with its cards, and the date picker. Content that depends on data waits for
     * onResume, which follows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_period_summary);

        // The title bar takes the system-bar top inset as its top padding. Returning CONSUMED
        // stops the insets from being dispatched further down to its child views.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.layout_period_summary_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0 , 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // The ads container and the chart container both take the system-bar bottom inset as
        // bottom padding, so the last card and the ad clear the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.include_ads), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0 , insets.bottom);
            findViewById(R.id.layout_chart_from_js_container).setPadding(0, 0, 0, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        COLOR_BLUE = getResources().getColor(R.color.action_item);

        chartSummaryLayout = (LinearLayout) findViewById(R.id.layout_chart_from_js_container);
        // The capacity of 3 matches the count later requested from Periods.getPeriodsOfCount.
        periodList = new ArrayList<>(3);
        chartSummaryInformationMap = new HashMap<>();

        cycleGenerator = new CyclePeriodDaysChartGenerator(ActivityPeriodSummary.this, CommonUtils.getDisplayMetrics(ActivityPeriodSummary.this), CommonUtils.convertToPixels(150));

        // Titles are loaded for every key up front. createChartLayouts looks them up by key, and a
        // key missing here would produce a null title and therefore an invisible card.
        chartLocalizedNameMap.put(ChartType.CHART_STEPS, getString(R.string.steps_text));
        chartLocalizedNameMap.put(ChartType.CHART_WEIGHT, getString(R.string.activity_charts_weight));
        chartLocalizedNameMap.put(ChartType.CHART_TEMP, getString(R.string.activity_charts_temperature));
        chartLocalizedNameMap.put(ChartType.CHART_SYMPTOMS, getString(R.string.activity_charts_symptoms));
        chartLocalizedNameMap.put(ChartType.CHART_MOODS, getString(R.string.activity_charts_moods));
        chartLocalizedNameMap.put(ChartType.CHART_NUTRITION, getString(R.string.nutrition_calories_text));
        chartLocalizedNameMap.put(ChartType.CHART_EXERCISE, getString(R.string.exercise_text));
        chartLocalizedNameMap.put(ChartType.CHART_SLEEP, getString(R.string.sleep_text));
        chartLocalizedNameMap.put(ChartType.CHART_WATER, getString(R.string.water_text));
        chartLocalizedNameMap.put(ChartType.CHART_CYCLE, getString(R.string.activity_charts_menstrual_cycle));
        chartLocalizedNameMap.put(ChartType.CHART_TTC, getString(R.string.trying_to_conceive));

        // The chart list is chosen as follows. Lite, English and app mode other than 2 gets all
        // eleven charts. Lite, English and mode 2 gets the cycle chart only. Lite in other
        // languages drops exercise, leaving ten. Non-lite English drops temperature and TTC,
        // leaving nine. Non-lite in other languages also drops exercise, leaving eight. Every
        // branch puts CHART_CYCLE first, which expandChart relies on.
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (CommonUtils.isLanguageEnglish()) {
                if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                    chartNamesArray = new ArrayList<String>() {{
                        add(ChartType.CHART_CYCLE);
                        add(ChartType.CHART_SYMPTOMS);
                        add(ChartType.CHART_MOODS);
                        add(ChartType.CHART_WEIGHT);
                        add(ChartType.CHART_TEMP);
                        add(ChartType.CHART_TTC);
                        add(ChartType.CHART_STEPS);
                        add(ChartType.CHART_EXERCISE);
                        add(ChartType.CHART_SLEEP);
                        add(ChartType.CHART_WATER);
                        add(ChartType.CHART_NUTRITION);
                    }};
                } else {
                    chartNamesArray = new ArrayList<String>() {{
                        add(ChartType.CHART_CYCLE);
                    }};
                }
            } else {
                chartNamesArray = new ArrayList<String>() {{
                    add(ChartType.CHART_CYCLE);
                    add(ChartType.CHART_SYMPTOMS);
                    add(ChartType.CHART_MOODS);
                    add(ChartType.CHART_WEIGHT);
                    add(ChartType.CHART_TEMP);
                    add(ChartType.CHART_TTC);
                    add(ChartType.CHART_STEPS);
                    add(ChartType.CHART_SLEEP);
                    add(ChartType.CHART_WATER);
                    add(ChartType.CHART_NUTRITION);
                }};
            }
        } else {
            if (CommonUtils.isLanguageEnglish()) {
                chartNamesArray = new ArrayList<String>() {{
                    add(ChartType.CHART_CYCLE);
                    add(ChartType.CHART_SYMPTOMS);
                    add(ChartType.CHART_MOODS);
                    add(ChartType.CHART_WEIGHT);
                    add(ChartType.CHART_STEPS);
                    add(ChartType.CHART_EXERCISE);
                    add(ChartType.CHART_SLEEP);
                    add(ChartType.CHART_WATER);
                    add(ChartType.CHART_NUTRITION);
                }};
            } else {
                chartNamesArray = new ArrayList<String>() {{
                    add(ChartType.CHART_CYCLE);
                    add(ChartType.CHART_SYMPTOMS);
                    add(ChartType.CHART_MOODS);
                    add(ChartType.CHART_WEIGHT);
                    add(ChartType.CHART_STEPS);
                    add(ChartType.CHART_SLEEP);
                    add(ChartType.CHART_WATER);
                    add(ChartType.CHART_NUTRITION);
                }};
            }
        }

        // The picker's positive click parses the picker's yyyymmdd string to an int and passes it
        // to dateSaveClick. A non-numeric string would make Integer.parseInt throw
        // NumberFormatException.
        datePickerFragment = new DatePickerFragment();
        datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                int yearMonthDate = Integer.parseInt(datePickerFragment.getDate());

                dateSaveClick(yearMonthDate);
            }
        }, null);

        // Cards are built only here. Later passes reuse them by index and change only their
        // contents.
        createChartLayouts();
    }

    /**
     * Destroys the ad view before the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        deleteAdView();
        super.onDestroy();
    }

    /**
     * The reload order matters. periodList must be refreshed before the average-cycle layout and
     * the log rows read it, and the summary map must be gathered before updateAllChartContents
     * copies its entries into the cards.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        isPregnancyMode = PregnancyModeManager.isPregnancyMode();
        periodList.clear();
        periodList.addAll(Periods.getPeriodsOfCount(3));

        updateAverageCycle();
        updateAverageCycleLayout();

        fillInPeriodLogList();

        gatherChartSummaryInformation();
        updateAllChartContents();

        // Ad setup runs on every resume while shouldLoadAds holds. manageDFPAdsForLite creates a
        // view only when none exists, so later resumes reuse the view and resumeAdView restarts
        // it.
        if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
            manageDFPAdsForLite();
        }
        resumeAdView();

        // The receivers are registered only for lite builds with app mode other than 2, and
        // onPause unregisters them under the same two conditions, so each registration has a
        // matching removal. The add-period row is shown in that case and hidden in mode 2;
        // non-lite builds leave the row as the layout declares it.
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
                LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver, new IntentFilter("PatronPurchaseFinishBroadcast"));

                findViewById(R.id.layout_add_period).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layout_add_period).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pauses the ad before the superclass pause. Unregistering under the same conditions as
     * onResume keeps the receivers paired.
     */
    @Override
    protected void onPause() {
        pauseAdView();
        super.onPause();

        if (ApplicationPeriodTrackerLite.getAppMode() != 2 && ApplicationPeriodTrackerLite.isLite()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stores the current skin in skinName first, then restyles the title bar and back button. It
     * is called on every resume, so a skin changed on another screen shows on return.
     */
    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_period_summary_titlebar);
        setBackgroundById(R.id.button_period_summary_back);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler with the View parameter that layout onClick attributes require; it simply
     * delegates to onBackPressed.
     */
    public void homeClick(View v) {
        onBackPressed();
    }

    /**
     * Opens the full period log screen; this screen itself shows at most three periods.
     */
    public void onClickFullLog(View v) {
        Intent intent = new Intent(ActivityPeriodSummary.this, ActivityPeriodLog.class);
        startActivity(intent);
    }

    /**
     * Preloads the picker with today's yyyymmdd and a start-date title. The isAdded check stops a
     * second tap from showing the fragment while it is already attached.
     */
    public void onAddClick(View v) {
        Calendar calendar = Calendar.getInstance();

        if (!datePickerFragment.isAdded()) {
            datePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));
            datePickerFragment.setYYYYMMDD(String.valueOf(CalendarViewUtils.getYyyymmddFromCalendar(calendar)));

            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
        }
    }

    /**
     * Clears the map, then refills it. getLifestyleNotesSummary adds steps, sleep, water,
     * nutrition and, for English only, exercise. Weight, temperature and TTC follow, and symptoms
     * and moods share one lookup of today's notes.
     */
    private void gatherChartSummaryInformation() {
        chartSummaryInformationMap.clear();

        getLifestyleNotesSummary();

        chartSummaryInformationMap.put(ChartType.CHART_WEIGHT, getWeightSummary());
        chartSummaryInformationMap.put(ChartType.CHART_TEMP, getTemperatureSummary());
        // When TTC mode is on, the TTC summary is the temperature summary, so both cards then show
        // the same text.
        chartSummaryInformationMap.put(ChartType.CHART_TTC, getTTCNotesSummary());

        Ptnotes2 ptnotes2 = Ptnotes2.getNotesForToday();

        chartSummaryInformationMap.put(ChartType.CHART_SYMPTOMS, getSymptomsSummary(ptnotes2));
        chartSummaryInformationMap.put(ChartType.CHART_MOODS, getMoodsSummary(ptnotes2));
    }

    /**
     * Shows the view-all button and its separator only when at least one period is loaded. With an
     * empty list both become GONE and take no space.
     */
    private void updateAverageCycleLayout() {
        if (periodList.size() > 0) {
            findViewById(R.id.button_view_all).setVisibility(View.VISIBLE);
            findViewById(R.id.imageview_line_separator).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.button_view_all).setVisibility(View.GONE);
            findViewById(R.id.imageview_line_separator).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the rows from scratch on every call. Each row receives the period before it for
     * comparison, and the first row receives null. With periods P0, P1 and P2 the builder is
     * called with (P0, null), (P1, P0) and (P2, P1). A separator image of height
     * convertToPixels(5) follows every row, including the last.
     */
    private void fillInPeriodLogList() {
        LinearLayout periodsLayout = (LinearLayout) findViewById(R.id.layout_periods);
        periodsLayout.removeAllViews();

        View currentRowView;

        Periods period;
        for (int i = 0; i < periodList.size(); i++) {
            period = periodList.get(i);

            if (i > 0) {
                currentRowView = PeriodListItemRowBuilder.getPastPeriodsView(ActivityPeriodSummary.this, period, periodList.get(i - 1));
            } else {
                currentRowView = PeriodListItemRowBuilder.getPastPeriodsView(ActivityPeriodSummary.this, period, null);
            }

            currentRowView.setClickable(true);
            currentRowView.setEnabled(true);
            // The delete button is hidden; rows here only open editors through
            // rowViewClickListener.
            currentRowView.findViewById(R.id.button_delete).setVisibility(View.GONE);

            currentRowView.setBackgroundResource(R.drawable.bg_selector);
            currentRowView.setOnClickListener(rowViewClickListener);

            ((TextView) currentRowView.findViewById(R.id.textview_date)).setTextSize(13);
            ((TextView) currentRowView.findViewById(R.id.textview_cycle)).setTextSize(13);
            ((TextView) currentRowView.findViewById(R.id.textview_additional_info)).setTextSize(13);

            // The period is stored as the row's tag so rowViewClickListener can read it back on
            // tap. The three text sizes just above are forced to 13 for every row.
            currentRowView.setTag(period);

            periodsLayout.addView(currentRowView);

            ImageView lineImageView = new ImageView(this);
            lineImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommonUtils.convertToPixels(5)));
            lineImageView.setBackgroundResource(R.drawable.line_listview);
            periodsLayout.addView(lineImageView);
        }
    }

    /**
     * Adds one card per key at index i, so card order equals chartNamesArray order. The cycle card
     * gets no listener and is made non-clickable. Other cards open their chart page, except that
     * symptoms, moods, nutrition, exercise, sleep and water go to the subscription page when
     * isShowingLockButton is true and the app mode is not 2. The method ends by inserting the
     * cycle chart into its card.
     */
    private void createChartLayouts() {
        chartSummaryLayout.removeAllViews();

        for (int i = 0; i < chartNamesArray.size(); i++) {
            final String name = chartNamesArray.get(i);
            // A key without a title yields null here. getChartLayout then makes the card
            // invisible, but the card keeps its slot and index.
            String charTitle = chartLocalizedNameMap.get(name);

            View chartLayout;

            if (name.equalsIgnoreCase(ChartType.CHART_CYCLE)) {
                chartLayout = getChartLayout(charTitle, name, null, charTitle);
                chartLayout.setClickable(false);
            } else {
                String title = charTitle;

                chartLayout = getChartLayout(title, name, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The chart opens directly when it is outside the lockable set or when
                        // nothing is locked. Weight, temperature, steps and TTC always take this
                        // branch; the TTC lock is checked inside loadChartPage.
                        if ((!name.equalsIgnoreCase(ChartType.CHART_SYMPTOMS) &&
                                !name.equalsIgnoreCase(ChartType.CHART_MOODS) &&
                                !name.equalsIgnoreCase(ChartType.CHART_NUTRITION) &&
                                !name.equalsIgnoreCase(ChartType.CHART_EXERCISE) &&
                                !name.equalsIgnoreCase(ChartType.CHART_SLEEP) &&
                                !name.equalsIgnoreCase(ChartType.CHART_WATER)) || !isShowingLockButton()) {
                            loadChartPage(name, charTitle);
                        } else {
                            if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
                                loadJoinPatronPage();
                            } else {
                                loadChartPage(name, charTitle);
                            }
                        }
                    }
                }, charTitle);
            }

            // The explicit index i keeps child positions identical to list positions.
            chartSummaryLayout.addView(chartLayout, i);
        }

        expandChart();
    }

    /**
     * Inflates a card carrying the given tag. Only a card with a non-empty title gets the
     * listener, the state background, an icon, the title text and a link-capable summary; any
     * other card becomes INVISIBLE, which keeps its space and index. The icon's resource name is
     * built from the key: "steps" becomes "steps_chart_icon", and getIdentifier returns 0 when no
     * drawable has that name.
     */
    private View getChartLayout(String title, String chartName, View.OnClickListener clickListener, Object tag) {
        showLogs = true;
        displayLogs("addToChartLayout->" + chartName);

        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParameters.setMargins(0, CommonUtils.convertToPixels(10), 0, 0);

        View view = ViewGenerator.generateRowViewWithTag(ActivityPeriodSummary.this, R.layout.summary_chart_item, tag);
        view.setLayoutParams(layoutParameters);

        if (title != null && title.length() > 0) {
            view.setOnClickListener(clickListener);

            view.setBackground(getChartViewDrawable());
            view.setSelected(false);

            // The summary TextView gets LinkMovementMethod further down; without it, the clickable
            // spans made by addClickWithHighlightSpan would not respond to taps.
            final String iconName = chartName + "_chart_icon";

            ((ImageView) view.findViewById(R.id.imageview_icon)).setImageResource(getResources().getIdentifier(iconName, "drawable", getPackageName()));
            ((TextView) view.findViewById(R.id.textview_title)).setText(title);
            ((TextView) view.findViewById(R.id.textview_summary)).setMovementMethod(LinkMovementMethod.getInstance());

        } else {
            view.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Every chart list begins with CHART_CYCLE, so indexOf returns 0 and the first card receives
     * the cycle chart layout. That card's chart container is then made visible.
     */
    private void expandChart() {
        int position = chartNamesArray.indexOf(ChartType.CHART_CYCLE);

        View rowView = chartSummaryLayout.getChildAt(position);
        ((LinearLayout) rowView.findViewById(R.id.layout_chart_container)).addView(cycleGenerator.getChartMainLayout());
        ((LinearLayout) rowView.findViewById(R.id.layout_chart_container)).setVisibility(View.VISIBLE);
    }

    /**
     * Pairs each key with the card at the same index, refreshes the card's text and lock state,
     * then plots the chart. drawChart draws only the cycle chart.
     */
    private void updateAllChartContents() {
        for (int i = 0; i < chartNamesArray.size(); i++) {
            final String chartName = chartNamesArray.get(i);
            updateChartLayout(chartSummaryLayout.getChildAt(i), chartName);

            drawChart(chartName);
        }
    }

    /**
     * The same pass without drawing. It runs after subscription changes, when only lock state and
     * texts need refreshing, and it reuses the summary map from the last gather.
     */
    private void updateChartLayouts() {
        for (int i = 0; i < chartNamesArray.size(); i++) {
            final String chartName = chartNamesArray.get(i);

            updateChartLayout(chartSummaryLayout.getChildAt(i), chartName);
        }
    }

    /**
     * Four cases are checked in order. The six lockable charts show the lock and a PATRON link
     * when locked. TTC does the same, but only for languages other than English. The cycle card
     * hides its header, summary, lock and arrow. Any other card, including a lockable one that is
     * no longer locked, hides the lock and shows its map entry, so unlocking after a purchase
     * takes effect on the next refresh.
     */
    private void updateChartLayout(View chartView, String chartName) {
        if ((chartName.equalsIgnoreCase(ChartType.CHART_SYMPTOMS) || chartName.equalsIgnoreCase(ChartType.CHART_MOODS) ||
                chartName.equalsIgnoreCase(ChartType.CHART_NUTRITION) || chartName.equalsIgnoreCase(ChartType.CHART_EXERCISE) ||
                chartName.equalsIgnoreCase(ChartType.CHART_SLEEP) || chartName.equalsIgnoreCase(ChartType.CHART_WATER)) && isShowingLockButton()) {
            displayLogs("displayLock->" + chartName);
            chartView.findViewById(R.id.imageview_lock).setVisibility(View.VISIBLE);

            String lockText = CommonUtils.getStringOfId(R.string.patron_unlock_chart);
            // The whole lock sentence serves as both display text and focus text, so the entire
            // line becomes a black link carrying "PATRON", which ClickHandler routes to the
            // subscription page.
            SpannableString lockTextSpanString = getClickWithHighlightSpannableString(lockText, lockText, Color.BLACK, "PATRON");
            ((TextView) chartView.findViewById(R.id.textview_summary)).setText(lockTextSpanString);
        } else if (!CommonUtils.isLanguageEnglish() && chartName.equalsIgnoreCase(ChartType.CHART_TTC) && isShowingLockButton()) {
            displayLogs("displayLock->" + chartName);
            chartView.findViewById(R.id.imageview_lock).setVisibility(View.VISIBLE);

            String lockText = CommonUtils.getStringOfId(R.string.patron_unlock_chart);
            SpannableString lockTextSpanString = getClickWithHighlightSpannableString(lockText, lockText, Color.BLACK, "PATRON");
            ((TextView) chartView.findViewById(R.id.textview_summary)).setText(lockTextSpanString);
        } else if (chartName.equalsIgnoreCase(ChartType.CHART_CYCLE)) {
            chartView.findViewById(R.id.layout_chart_header).setVisibility(View.GONE);
            chartView.findViewById(R.id.textview_summary).setVisibility(View.GONE);

            ((TextView) chartView.findViewById(R.id.textview_summary)).setText("");

            chartView.findViewById(R.id.imageview_lock).setVisibility(View.GONE);
            chartView.findViewById(R.id.imageview_arrow_right).setVisibility(View.GONE);
        } else {
            chartView.findViewById(R.id.imageview_lock).setVisibility(View.GONE);

            // A key with no map entry yields null, and TextView.setText(null) shows empty text.
            SpannableString name = chartSummaryInformationMap.get(chartName);

            chartView.findViewById(R.id.textview_summary).setVisibility(View.VISIBLE);
            ((TextView) chartView.findViewById(R.id.textview_summary)).setText(name);
        }
    }

    /**
     * Only the cycle chart is drawn on this screen; other keys just have summary text.
     */
    private void drawChart(String chartName) {
        if (chartName.equalsIgnoreCase(ChartType.CHART_CYCLE)) {
            cycleGenerator.plotChart();
        }
    }

    /**
     * The TTC key is allowed through when the language is English or nothing is locked. TTC mode
     * then chooses: the TTC chart if a last period start exists, an explanatory dialog if not, or
     * TTC settings with a back-button title extra when the mode is off. Locked non-English users
     * go to the subscription page instead. The cycle key does nothing. Every other key opens
     * ActivityCharts with the key and its localized name.
     */
    private void loadChartPage(String chartName, String chartLocalizedName) {
        Intent chartIntent;

        if (chartName.equalsIgnoreCase(ChartType.CHART_TTC)) {
            if (CommonUtils.isLanguageEnglish() || !isShowingLockButton()) {
                if (TTCManager.isTTCModeEnabled()) {
                    if (Periods.getLastPeriodStart() != null) {
                        chartIntent = new Intent(ActivityPeriodSummary.this, ActivityTTCChart.class);
                        startActivity(chartIntent);
                    } else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityPeriodSummary.this);

                        alertDialog.setMessage(R.string.ttc_chart_icon_no_period_msg);
                        alertDialog.setNeutralButton(R.string.button_ok, null);
                        alertDialog.create().show();
                    }
                } else {
                    chartIntent = new Intent(ActivityPeriodSummary.this, ActivitySettingsTTC.class);
                    chartIntent.putExtra("back_button_title", getString(R.string.lifestyle_text));
                    startActivity(chartIntent);
                }
            } else {
                loadJoinPatronPage();
            }
        } else if (!chartName.equalsIgnoreCase(ChartType.CHART_CYCLE)) {
            chartIntent = new Intent(ActivityPeriodSummary.this, ActivityCharts.class);
            chartIntent.putExtra("chart_name", chartName);
            chartIntent.putExtra("localized_chart_name", chartLocalizedName);

            startActivity(chartIntent);
        }
    }

    /**
     * StateListDrawable uses the first state set that matches. Pressed and selected therefore
     * share the bordered fill, and the empty state set, added last, acts as the fallback. The
     * corner radius is 7 times the display density, so density 3.0 gives 21 pixels.
     */
    private StateListDrawable getChartViewDrawable() {
        GradientDrawable selectedGroupBorder = new GradientDrawable();

        selectedGroupBorder.setCornerRadius(7 * CommonUtils.getDensity());

        selectedGroupBorder.setStroke(CommonUtils.convertToPixels(1), SkinHelper.getColor(ActivityPeriodSummary.this, "calendar_border"));
        selectedGroupBorder.setColor(getResources().getColor(R.color.selected_state));

        StateListDrawable bg2 = new StateListDrawable();
        bg2.addState(new int[]{android.R.attr.state_pressed}, selectedGroupBorder);
        bg2.addState(new int[]{android.R.attr.state_selected}, selectedGroupBorder);
        bg2.addState(new int[]{}, getResources().getDrawable(R.drawable.bg_rounded_listview));

        return bg2;
    }

    /**
     * Adds a period starting on yearMonthDate after three checks in order. First, in pregnancy
     * mode, a picked date whose signed day difference to today is zero or more shows a dialog and
     * stops. Second, a date that isDateFarFromFuture flags is refused with an alert. Third, a date
     * that already has a period is refused with an info dialog. Otherwise the period is inserted
     * and the list, rows, average and cycle chart are refreshed.
     */
    public void dateSaveClick(int yearMonthDate) {
        if (isPregnancyMode) {
            Calendar todayCalendar = Calendar.getInstance();

            Calendar pickedDateCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(yearMonthDate);

            if (CalendarViewUtils.getDifferenceInDaysWithoutAbs(pickedDateCalendar, todayCalendar) >= 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityPeriodSummary.this);

                alertDialog.setMessage(getString(R.string.pregnancy_over_message));

                // The negative button is labelled OK and opens the pregnancy screen; the positive
                // button is labelled Cancel and only dismisses. In both cases no period is saved,
                // because of the return below.
                alertDialog.setNegativeButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent pregnancyIntent = new Intent(ActivityPeriodSummary.this, ActivityPregnancyMode.class);
                        startActivity(pregnancyIntent);
                    }
                });

                alertDialog.setPositiveButton(getString(R.string.button_cancel), null);

                alertDialog.create().show();

                return;
            }
        }

        if (ApplicationPeriodTrackerLite.isDateFarFromFuture(yearMonthDate)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityPeriodSummary.this);
            alertDialog.setMessage(getString(R.string.too_far_from_future_period_alert));
            alertDialog.setPositiveButton("OK", null);
            alertDialog.create().show();
        } else {
            // Duplicate guard: a second period is never inserted on a date that already has one.
            if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yearMonthDate, 0)) {
                // Start and end are both set to the picked date. The value returned by
                // insertPeriod is cast to int and becomes the period's id.
                Periods periods = new Periods(0, 0, yearMonthDate, yearMonthDate);
                periods.setId((int) ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(periods));

                // After the insert, the three newest periods are reloaded from the database rather
                // than added by hand. The list therefore keeps getPeriodsOfCount's order and its
                // limit of three.
                periodList.clear();
                periodList.addAll(Periods.getPeriodsOfCount(3));

                fillInPeriodLogList();

                updateAverageCycleLayout();
                updateAverageCycle();

                drawChart(ChartType.CHART_CYCLE);
            } else {
                AlertDialogMaker.getNeutralCustomDialog(ActivityPeriodSummary.this, "Info", "Period for current date, already exist!").show();
            }
        }
    }

    /**
     * An average of 28 shows "28 " followed by the localized word for days. Whatever
     * getAverageCycleLength returns is shown, 0 included.
     */
    private void updateAverageCycle() {
        int averageCycleLength = ApplicationPeriodTrackerLite.getAverageCycleLength();

        String averageString = averageCycleLength + " " + getString(R.string.days);

        ((TextView) findViewById(R.id.textview_day)).setText(averageString);
    }

    /**
     * Needs a last cycle-or-pregnancy entry of type 0; otherwise it returns a plain prompt to log
     * a period. It takes up to three most-used symptom ids from the current cycle's notes, or from
     * the last cycle when the current one has none, each with its own lead text. It then builds
     * "lead A, B and C." with each name as a blue SYMPTOMS_NOTE link. When no ids are found at
     * all, only the INPUT_SYMPTOMS link is returned.
     */
    private SpannableString getSymptomsSummary(Ptnotes2 ptnotes2) {
        Periods lastPeriodEvent = Periods.getLastCycleOrPregnancy();
        SpannableString symptomsSpannableString = null;
        ArrayList<String> symptomIdList;
        String leadText;

        if (lastPeriodEvent != null && lastPeriodEvent.getType() == 0) {
            ArrayList<String> symptomsNoteForTheCurrentCycle = Ptnotes2.getSymptomsNotesForTheCurrentCycle();

            if (symptomsNoteForTheCurrentCycle.size() > 0) {
                symptomIdList = Symptoms.getMostUsedSymptomIds(symptomsNoteForTheCurrentCycle, 3);
                leadText = getString(R.string.summary_chart_symptoms);
            } else {
                symptomIdList = Symptoms.getMostUsedSymptomIds(Ptnotes2.getSymptomsNotesForTheLastCycle(), 3);
                leadText = getString(R.string.frequent_symptoms_last_cycle_text) + ":";
            }

            if (symptomIdList.size() > 0) {
                StringBuilder displayLineBuilder = new StringBuilder();
                String symptomName;
                ArrayList<Map<String, String>> focusList = new ArrayList<>();
                displayLineBuilder.append(leadText).append(" ");

                // Before each index k greater than 0, the code adds " and " when k is the last
                // index and ", " otherwise. One name gives "A", two give "A and B", and three give
                // "A, B and C".
                for (int k = 0; k < symptomIdList.size(); k++) {
                    symptomName = TranslationHelper.getTranslation(Symptoms.getSymptomNameById(symptomIdList.get(k)), this);

                    if (k > 0) {
                        if (k == symptomIdList.size() - 1) {
                            displayLineBuilder.append(" ").append(getString(R.string.and_text)).append(" ");
                        } else {
                            displayLineBuilder.append(", ");
                        }
                    }

                    displayLineBuilder.append(symptomName);

                    // Parentheses in the focus text get backslashes, so "Cramps (mild)" is looked
                    // up as "Cramps \(mild\)". The displayed line keeps the plain name.
                    final String patternMatching = symptomName.replace("(", "\\(").replace(")", "\\)");
                    focusList.add(new HashMap<String, String>() {
                        {
                            put("focused_text", patternMatching);
                            put("click_code", "SYMPTOMS_NOTE");
                            put("color", "" + COLOR_BLUE);
                        }
                    });
                }

                // The final full stop is appended before the spans are located, so the span
                // indexes refer to the finished text.
                symptomsSpannableString = getSpannableString(displayLineBuilder.append(".").toString(), focusList);
            }

            if (symptomsSpannableString != null) {
                // When today's note is missing or has empty symptom text, the INPUT_SYMPTOMS link
                // follows after a blank line; otherwise only the frequency line is returned.
                if (ptnotes2 == null || ptnotes2.getSymptoms() == null || ptnotes2.getSymptoms().length() == 0) {
                    SpannableString questionSpannableString = getInputSpannableString(getString(R.string.log_symptoms_today_text), "INPUT_SYMPTOMS");
                    return new SpannableString(TextUtils.concat(symptomsSpannableString, "\n\n", questionSpannableString));
                } else {
                    return symptomsSpannableString;
                }
            } else {
                return getInputSpannableString(getString(R.string.log_symptoms_today_text), "INPUT_SYMPTOMS");
            }
        } else {
            return new SpannableString(getString(R.string.log_period_to_see_frequent_symptoms_text));
        }
    }

    /**
     * Same structure as getSymptomsSummary, using moods with the MOODS_NOTE and INPUT_MOODS codes.
     * Mood names are passed as focus text exactly as they are. The today-input link is added only
     * in the branch where mood ids were found.
     */
    private SpannableString getMoodsSummary(Ptnotes2 ptnotes2) {
        Periods lastPeriodEvent = Periods.getLastCycleOrPregnancy();
        SpannableString moodsSpannableString = null;
        ArrayList<String> moodIdList;
        String leadText;

        if (lastPeriodEvent != null && lastPeriodEvent.getType() == 0) {
            ArrayList<String> moodsNoteForTheCurrentCycle = Ptnotes2.getMoodsNotesForTheCurrentCycle();

            if (moodsNoteForTheCurrentCycle.size() > 0) {
                moodIdList = Moods.getMostUsedMoods(moodsNoteForTheCurrentCycle, 3);
                leadText = getString(R.string.summary_chart_moods);
            } else {
                moodIdList = Moods.getMostUsedMoods(Ptnotes2.getMoodsNotesForTheLastCycle(), 3);
                leadText = getString(R.string.frequent_moods_last_cycle_text) + ":";
            }

            if (moodIdList.size() > 0) {
                StringBuilder displayLineBuilder = new StringBuilder();
                String moodName;
                ArrayList<Map<String, String>> focusList = new ArrayList<>();
                displayLineBuilder.append(leadText).append(" ");

                for (int k = 0; k < moodIdList.size(); k++) {
                    moodName = TranslationHelper.getTranslation(Moods.getMoodNameById(moodIdList.get(k)), this);

                    if (k > 0) {
                        if (k == moodIdList.size() - 1) {
                            displayLineBuilder.append(" ").append(getString(R.string.and_text)).append(" ");
                        } else {
                            displayLineBuilder.append(", ");
                        }
                    }

                    displayLineBuilder.append(moodName);
                    final String patternMatching = moodName;
                    focusList.add(new HashMap<String, String>() {
                        {
                            put("focused_text", patternMatching);
                            put("click_code", "MOODS_NOTE");
                            put("color", "" + COLOR_BLUE);
                        }
                    });
                }

                moodsSpannableString = getSpannableString(displayLineBuilder.append(".").toString(), focusList);

                if (ptnotes2 == null || ptnotes2.getMoods() == null || ptnotes2.getMoods().length() == 0) {
                    SpannableString questionSpannableString = getInputSpannableString(getString(R.string.log_moods_today_text), "INPUT_MOODS");
                    return new SpannableString(TextUtils.concat(moodsSpannableString, "\n\n", questionSpannableString));
                } else {
                    return moodsSpannableString;
                }
            } else {
                return getInputSpannableString(getString(R.string.log_moods_today_text), "INPUT_MOODS");
            }
        } else {
            return new SpannableString(getString(R.string.log_period_to_see_frequent_moods_text));
        }
    }

    /**
     * A positive latest weight becomes the current-weight sentence with the value with unit linked
     * as WEIGHT_NOTE; zero or less gives the INPUT_WEIGHT prompt. A positive weight goal is then
     * appended after a space as an orange GOAL_WEIGHT link. The weight variable is reused for the
     * goal, so the current value is gone after that point.
     */
    private SpannableString getWeightSummary() {
        float weight = TemperatureWeightUtils.getLatestWeightSaved();

        SpannableString currentWeightTextSpan;

        if (weight > 0) {
            String withUnitWeightString = TemperatureWeightUtils.getWeightStringWithUnit(weight);
            currentWeightTextSpan = getClickWithHighlightSpannableString(getString(R.string.current_weight_text, withUnitWeightString), withUnitWeightString, COLOR_BLUE, "WEIGHT_NOTE");
        } else {
            currentWeightTextSpan = getInputSpannableString(getString(R.string.log_weight_today_text), "INPUT_WEIGHT");
        }

        weight = DbInfo.getWeightGoal();

        if (weight > 0) {
            SpannableString spannableString = getGoalSpannableString(ChartType.CHART_WEIGHT, TemperatureWeightUtils.getWeightStringWithUnit(weight));
            return new SpannableString(TextUtils.concat(currentWeightTextSpan, " ", spannableString));
        } else {
            return currentWeightTextSpan;
        }
    }

    /**
     * Tries today's temperature first, then yesterday's. Only values above 0 count, so a stored 0
     * on both days falls through to the INPUT_TEMPERATURE prompt. In both found cases the value
     * with unit is the linked part.
     */
    private SpannableString getTemperatureSummary() {
        float temperature = TemperatureWeightUtils.getTodayTemperature();

        if (temperature > 0) {
            String withUnitTemperatureString = TemperatureWeightUtils.getTemperatureStringWithUnit(temperature);
            return getClickWithHighlightSpannableString(getString(R.string.inputobject_today_text, withUnitTemperatureString), withUnitTemperatureString, COLOR_BLUE, "TEMPERATURE_NOTE");
        } else {
            temperature = TemperatureWeightUtils.getYesterdayTemperature();

            if (temperature > 0) {
                String withUnitTemperatureString = TemperatureWeightUtils.getTemperatureStringWithUnit(temperature);
                return getClickWithHighlightSpannableString(getString(R.string.inputobject_yesterday_text, withUnitTemperatureString), withUnitTemperatureString, COLOR_BLUE, "TEMPERATURE_NOTE");
            } else {
                return getInputSpannableString(getString(R.string.log_temperature_today_text), "INPUT_TEMPERATURE");
            }

        }
    }

    /**
     * With TTC mode off, the whole "turn on" sentence is an OPEN_TTC link that ClickHandler routes
     * to TTC settings.
     */
    private SpannableString getTTCNotesSummary() {
        if (!TTCManager.isTTCModeEnabled()) {
            String turnOnTTCText = getString(R.string.turn_on_ttc_text);
            return getClickWithHighlightSpannableString(turnOnTTCText, turnOnTTCText, COLOR_BLUE, "OPEN_TTC");
        } else {
            return getTemperatureSummary();
        }
    }

    /**
     * Fetches today's and yesterday's lifestyle notes, either of which may be null. It writes the
     * lifestyle entries straight into chartSummaryInformationMap instead of returning them.
     * Yesterday is derived from a clone of today's calendar, so subtracting a day leaves the
     * calendar from getTodayCalendar unchanged.
     */
    private void getLifestyleNotesSummary() {
        Ptnotes2 ptnotes2 = Ptnotes2.getNotesForToday();

        Lifestyle todayLifestyle = null;
        Lifestyle oneDayAgoLifestyle = null;

        if (ptnotes2 != null) {
            todayLifestyle = ptnotes2.getLifestyleNote();
        }

        Calendar oneDayAgoCalendar = (Calendar) CommonUtils.getTodayCalendar().clone();

        oneDayAgoCalendar.add(Calendar.DAY_OF_MONTH, -1);

        ptnotes2 = Ptnotes2.getNotesForDay(CalendarViewUtils.getYyyymmddFromCalendar(oneDayAgoCalendar));

        if (ptnotes2 != null) {
            oneDayAgoLifestyle = ptnotes2.getLifestyleNote();
        }

        chartSummaryInformationMap.put(ChartType.CHART_STEPS, getStepsSummary(todayLifestyle, oneDayAgoLifestyle));
        chartSummaryInformationMap.put(ChartType.CHART_SLEEP, getSleepSummary(todayLifestyle, oneDayAgoLifestyle));
        chartSummaryInformationMap.put(ChartType.CHART_WATER, getWaterSummary(todayLifestyle, oneDayAgoLifestyle));
        chartSummaryInformationMap.put(ChartType.CHART_NUTRITION, getNutritionSummary(todayLifestyle, oneDayAgoLifestyle));

        // Exercise text is built only for English, matching the chart lists, which include the
        // exercise card only in English.
        if (CommonUtils.isLanguageEnglish()) {
            chartSummaryInformationMap.put(ChartType.CHART_EXERCISE, getExerciseSummary(todayLifestyle, oneDayAgoLifestyle));
        }
    }

    /**
     * Falls back from today's calories to yesterday's only when today's total is 0 or less.
     * subStringId stays 0 only when neither day is positive, and in that case the INPUT_NUTRITION
     * prompt is used, so getString never receives 0. The calorie value is linked, and a positive
     * calorie goal is appended as an orange GOAL_NUTRITION link.
     */
    private SpannableString getNutritionSummary(Lifestyle todayLifestyle, Lifestyle oneDayAgoLifestyle) {
        float todayCalories = 0;
        int subStringId = 0;

        if (todayLifestyle != null) {
            todayCalories = todayLifestyle.getTotalCaloriesConsumed();
        }

        if (todayCalories > 0) {
            subStringId = R.string.your_calorie_consumed_today_text;
        } else if (oneDayAgoLifestyle != null) {
            todayCalories = oneDayAgoLifestyle.getTotalCaloriesConsumed();

            if (todayCalories > 0) {
                subStringId = R.string.your_calorie_consumed_yesterday_text;
            } else {
                todayCalories = 0;
            }
        }

        SpannableString calorieSpanString;

        if (todayCalories > 0) {
            String calorieString = Nutrition.getCaloriesShortcutString(todayCalories);
            calorieSpanString = getClickWithHighlightSpannableString(getString(subStringId, calorieString) + " ", calorieString, COLOR_BLUE, "NUTRITION_NOTE");
        } else {
            calorieSpanString = getInputSpannableString(getString(R.string.log_calorie_today_text), "INPUT_NUTRITION");
        }

        todayCalories = DbInfo.getCalorieIntakeGoal();

        if (todayCalories > 0) {
            SpannableString spannableString = getGoalSpannableString(ChartType.CHART_NUTRITION, Nutrition.getCaloriesShortcutString(todayCalories));
            return new SpannableString(TextUtils.concat(calorieSpanString, " ", spannableString));
        } else {
            return calorieSpanString;
        }
    }

    /**
     * Uses today's steps and distance when today's total is positive, otherwise yesterday's when
     * that is positive. With neither, the step part is an empty string rather than a prompt. The
     * step count and the distance each become a STEPS_NOTE link. A positive goal adds an orange
     * GOAL_STEPS link, and when step import is not enabled in the profile an IMPORT_STEPS link is
     * added.
     */
    public SpannableString getStepsSummary(Lifestyle todayLifestyle, Lifestyle oneDayAgoLifestyle) {
        int steps = 0;
        int subStringId = 0;
        float kmDist = 0;

        if (todayLifestyle != null) {
            steps = todayLifestyle.getTotalSteps();
        }

        if (steps > 0) {
            kmDist = todayLifestyle.getTotalDistance();
            subStringId = R.string.inputobject_today_text;
        } else if (oneDayAgoLifestyle != null && oneDayAgoLifestyle.getTotalSteps() > 0) {
            steps = oneDayAgoLifestyle.getTotalSteps();
            kmDist = oneDayAgoLifestyle.getTotalDistance();
            subStringId = R.string.inputobject_yesterday_text;
        } else {
            steps = 0;
        }

        SpannableString stepSpanString;

        if (steps > 0) {
            final String withUnitStepsString = Step.getStepsCountString(steps);
            final String withUnitDistString = Step.getDistanceCountString(kmDist);
            String viewString = getString(subStringId, withUnitStepsString + " " + withUnitDistString);

            ArrayList<Map<String, String>> focusList = new ArrayList<>();

            focusList.add(new HashMap<String, String>() {
                {
                    put("focused_text", withUnitStepsString);
                    put("click_code", "STEPS_NOTE");
                    put("color", "" + COLOR_BLUE);
                }
            });

            focusList.add(new HashMap<String, String>() {
                {
                    put("focused_text", withUnitDistString);
                    put("click_code", "STEPS_NOTE");
                    put("color", "" + COLOR_BLUE);
                }
            });

            stepSpanString = getSpannableString(viewString, focusList);
        } else {
            stepSpanString = new SpannableString("");
        }

        SpannableString goalSpannableString = null;
        steps = DbInfo.getStepsGoal();

        if (steps > 0) {
            String goalStepString = Step.getStepsCountString(steps);
            goalSpannableString = getClickWithHighlightSpannableString(getString(R.string.your_steps_goal_text, goalStepString), goalStepString, COLOR_ORANGE, "GOAL_STEPS");
        }

        SpannableString importSpanString = null;

        if (!FitbitProfile.getInstance().isTypeEnabled("step")) {
            String importString = getString(R.string.chart_import_steps);
            importSpanString = getClickWithHighlightSpannableString(importString, importString, COLOR_BLUE, "IMPORT_STEPS");
        }

        // Goal plus import gives "steps goal, blank line, import"; goal only gives "steps goal";
        // import only gives "steps, blank line, import". With neither, the steps part alone is
        // returned, and it may be empty.
        if (goalSpannableString != null && importSpanString != null) {
            return new SpannableString(TextUtils.concat(stepSpanString, " ", goalSpannableString, "\n\n", importSpanString));
        } else if (goalSpannableString != null) {
            return new SpannableString(TextUtils.concat(stepSpanString, " ", goalSpannableString));
        } else if (importSpanString != null) {
            return new SpannableString(TextUtils.concat(stepSpanString, "\n\n", importSpanString));
        } else {
            return stepSpanString;
        }
    }

    /**
     * Takes all of today's exercise entries, or yesterday's when today has none, and lists them as
     * "name (calories, minutes)" joined by ", " inside the today or yesterday sentence. Each
     * exercise name is an EXERCISE_NOTE link. With no entries on either day, the INPUT_EXERCISE
     * prompt is returned. getExerciseNoteList must be non-null whenever its lifestyle is.
     */
    public SpannableString getExerciseSummary(Lifestyle todayLifestyle, Lifestyle oneDayAgoLifestyle) {
        int stringId = R.string.inputobject_today_text;
        ArrayList<Exercise> notes = new ArrayList<>();
        StringBuilder stringBuilder = new StringBuilder();

        if (todayLifestyle != null && todayLifestyle.getExerciseNoteList().size() > 0) {
            notes.addAll(todayLifestyle.getExerciseNoteList());
        } else if (oneDayAgoLifestyle != null && oneDayAgoLifestyle.getExerciseNoteList().size() > 0) {
            stringId = R.string.inputobject_yesterday_text;
            notes.addAll(oneDayAgoLifestyle.getExerciseNoteList());
        }

        if (notes.size() > 0) {
            ArrayList<Map<String, String>> focusList = new ArrayList<>();

            for (final Exercise exercise : notes) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(", ");
                }

                stringBuilder.append(String.format(Locale.getDefault(), "%s (%s, %s)",
                        exercise.getName(), exercise.getCaloriesBurnedString(), exercise.getMinutesString()));

                focusList.add(new HashMap<String, String>() {
                    {
                        put("focused_text", exercise.getName());
                        put("click_code", "EXERCISE_NOTE");
                        put("color", "" + COLOR_BLUE);
                    }
                });
            }

            String exerciseText = stringBuilder.toString();

            exerciseText = getString(stringId, exerciseText);

            return getSpannableString(exerciseText, focusList);
        } else {
            return getInputSpannableString(getString(R.string.log_exercise_today_text), "INPUT_EXERCISE");
        }
    }

    /**
     * Picks today's sleep notes, or yesterday's when today has none, then sums only the entries
     * whose end time falls inside the chosen day's window. The shown value comes from
     * convertToHoursMinute, while the focus text is getHoursMinuteDisplay in lower case. A link
     * appears only where the second string is found within the first.
     */
    public SpannableString getSleepSummary(Lifestyle todayLifestyle, Lifestyle oneDayAgoLifestyle) {
        ArrayList<Sleep> notes = new ArrayList<>();
        int stringId = 0;
        boolean isInputForToday = false;

        if (todayLifestyle != null && todayLifestyle.getSleepNoteList().size() > 0) {
            isInputForToday = true;
            notes.addAll(todayLifestyle.getSleepNoteList());
            stringId = R.string.summary_chart_sleep_today;
        } else if (oneDayAgoLifestyle != null && oneDayAgoLifestyle.getSleepNoteList().size() > 0) {
            notes.addAll(oneDayAgoLifestyle.getSleepNoteList());
            stringId = R.string.summary_chart_sleep_yesterday;
        }

        SpannableString sleepSpanString;

        if (notes.size() > 0) {
            Calendar from = CommonUtils.getTodayCalendar();
            Calendar to = CommonUtils.getTodayCalendar();

            if (!isInputForToday) {
                from.add(Calendar.DAY_OF_MONTH, -1);
                to.add(Calendar.DAY_OF_MONTH, -1);
            }

            // "from" is set to hour 0 and "to" to 23:59; the remaining fields keep whatever
            // getTodayCalendar set. An end time equal to either bound still counts, because after
            // and before are each combined with equals.
            from.set(Calendar.HOUR_OF_DAY, 0);
            to.set(Calendar.HOUR_OF_DAY, 23);
            to.set(Calendar.MINUTE, 59);

            long sleepDurationInSeconds = 0;

            for (Sleep sleep : notes) {
                if ((sleep.getEndDateTime().after(from) || sleep.getEndDateTime().equals(from)) &&
                        (sleep.getEndDateTime().before(to) || sleep.getEndDateTime().equals(to))) {
                    sleepDurationInSeconds += sleep.getSleepDurationInSeconds();
                }
            }

            sleepSpanString = getClickWithHighlightSpannableString(getString(stringId, Sleep.convertToHoursMinute(sleepDurationInSeconds)), Sleep.getHoursMinuteDisplay(sleepDurationInSeconds).toLowerCase(), COLOR_BLUE, "SLEEP_NOTE");
        } else {
            sleepSpanString = getInputSpannableString(getString(R.string.log_sleep_today_text), "INPUT_SLEEP");
        }

        int sleepDuration = DbInfo.getSleepGoal();

        // A positive value from DbInfo.getSleepGoal is formatted with getHoursMinuteDisplay and
        // appended as an orange GOAL_SLEEP link.
        if (sleepDuration > 0) {
            String hourString = Sleep.getHoursMinuteDisplay(sleepDuration);
            SpannableString spannableString = getGoalSpannableString(ChartType.CHART_SLEEP, hourString);
            return new SpannableString(TextUtils.concat(sleepSpanString, " ", spannableString));
        } else {
            return sleepSpanString;
        }
    }

    /**
     * Uses today's total when positive. Otherwise yesterday's total is loaded and isForToday stays
     * false, so the yesterday sentence is used. The cups string is the shown value, and with its
     * parentheses escaped it is the focus text. A positive intake goal is appended as an orange
     * GOAL_WATER link.
     */
    public SpannableString getWaterSummary(Lifestyle todayLifestyle, Lifestyle oneDayAgoLifestyle) {
        int subStringId = 0;
        int waterAmount = 0;
        boolean isForToday = false;

        if (todayLifestyle != null) {
            waterAmount = todayLifestyle.getTotalWaterAmount();
        }

        if (waterAmount > 0) {
            isForToday = true;
        } else if (oneDayAgoLifestyle != null) {
            waterAmount = oneDayAgoLifestyle.getTotalWaterAmount();
        }

        SpannableString waterSpanString;

        if (waterAmount > 0) {
            String waterString = Water.getWaterIntakeWithCupsString(waterAmount);
            String forRegex = waterString.replace("(", "\\(").replace(")", "\\)");
            if (isForToday) {
                waterSpanString = getClickWithHighlightSpannableString(getString(R.string.drank_water_today, waterString), forRegex, COLOR_BLUE, "WATER_NOTE");
            } else {
                waterSpanString = getClickWithHighlightSpannableString(getString(R.string.drank_water_yesterday, waterString), forRegex, COLOR_BLUE, "WATER_NOTE");
            }
        } else {
            waterSpanString = getInputSpannableString(getString(R.string.log_water_today_text), "INPUT_WATER");
        }

        waterAmount = DbInfo.getWaterIntakeGoal();

        if (waterAmount > 0) {
            SpannableString spannableString = getGoalSpannableString(ChartType.CHART_WATER, Water.getWaterIntakeWithCupsString(waterAmount));
            return new SpannableString(TextUtils.concat(waterSpanString, " ", spannableString));
        } else {
            return waterSpanString;
        }
    }

    /**
     * Applies one clickable, colored span per focus map to the full text. Each map carries the
     * focus text, the click code and the color as a decimal string. Opaque colors are negative
     * ints: Color.BLACK is stored as "-16777216" and parseInt restores it. A missing color falls
     * back to black. Each focus text yields one range, since getStringLocationIndexes returns a
     * single pair.
     */
    private SpannableString getSpannableString(String fullText, ArrayList<Map<String, String>> focusList) {
        SpannableString spannableString = new SpannableString(fullText);

        if (focusList != null) {
            String focusText;
            String clickCode;
            int color;

            for (Map<String, String> map : focusList) {
                focusText = map.get("focused_text");
                clickCode = map.get("click_code");
                String colorString = map.get("color");

                if (colorString != null) {
                    color = Integer.parseInt(colorString);
                } else {
                    color = Color.BLACK;
                }

                addClickWithHighlightSpan(spannableString, CommonUtils.getStringLocationIndexes(focusText, fullText), color, clickCode);
            }
        }

        return spannableString;
    }

    /**
     * Single-focus form of getSpannableString. It links the one range where focusText is located
     * in fullText; when no range is returned, the string comes back unstyled.
     */
    private SpannableString getClickWithHighlightSpannableString(String fullText, String focusText, int color, String clickCode) {
        SpannableString spannableString = new SpannableString(fullText);

        addClickWithHighlightSpan(spannableString, CommonUtils.getStringLocationIndexes(focusText, fullText), color, clickCode);

        return spannableString;
    }

    /*
    start: inclusive value. start can be 0 (index 0) minimum. So, if start is 2, character having index 2, that would be inclusive in range.
    end: exclusive value. end can be spannable length maximum. So, if end is 25, character having index 25, that would be excluded in range.
     */
    private void addClickWithHighlightSpan(final SpannableString spannableString, Pair<Integer, Integer> locationRangePair, int color, String clickCode) {
        // Every span routes its tap to the shared clickHandler with the click code, and the same
        // range gets the highlight color. A null range adds nothing.
        if (locationRangePair != null) {
            CommonUtils.makeLinkClickable(spannableString, locationRangePair.first, locationRangePair.second, clickCode, clickHandler);
            CommonUtils.highlightWithColor(spannableString, color, locationRangePair.first, locationRangePair.second);
        }
    }

    /**
     * Builds the orange goal sentence for weight, sleep, water and nutrition, each with its own
     * GOAL_ click code; any other key leaves the text and code empty. For water, the value is
     * escaped after it has been formatted into the sentence, so the display keeps plain
     * parentheses and only the focus text is escaped.
     */
    private SpannableString getGoalSpannableString(String chartName, String goalValue) {
        String goalText = "";
        String clickCode = "";

        switch (chartName) {
            case ChartType.CHART_WEIGHT:
                goalText = getString(R.string.chart_weight_goal_text, goalValue);
                clickCode = "GOAL_WEIGHT";
                break;

            case ChartType.CHART_SLEEP:
                goalText = getString(R.string.your_sleep_goal_text, goalValue);
                clickCode = "GOAL_SLEEP";
                break;

            case ChartType.CHART_WATER:
                goalText = getString(R.string.your_water_goal_text, goalValue);
                goalValue = goalValue.replace("(", "\\(").replace(")", "\\)");
                clickCode = "GOAL_WATER";
                break;

            case ChartType.CHART_NUTRITION:
                goalText = getString(R.string.your_calorie_goal_text, goalValue);
                clickCode = "GOAL_NUTRITION";
                break;
        }

        return getClickWithHighlightSpannableString(goalText, goalValue, COLOR_ORANGE, clickCode);
    }

    /**
     * Makes the whole prompt one blue link with the range (0, length), end exclusive. A
     * 20-character prompt gets the span 0 to 20.
     */
    private SpannableString getInputSpannableString(String text, String clickCode) {
        SpannableString spannableString = new SpannableString(text);

        addClickWithHighlightSpan(spannableString, new Pair<>(0, text.length()), COLOR_BLUE, clickCode);

        return spannableString;
    }

    /*
    Following functions dedicated for ads
     */

    private void manageDFPAdsForLite() {
        // For patron subscribers the container is hidden, and any existing ad view is removed and
        // destroyed. Otherwise an ad view is made only when none exists and the container was
        // found. It copies the container's layout params, shows the container when an ad loads and
        // hides it when loading fails. The request is sent only when getAdRequest returns one.
        final LinearLayout adsLayoutContainer = (LinearLayout) findViewById(R.id.include_ads);

        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            adsLayoutContainer.setVisibility(View.GONE);

            if (adView != null) {
                adsLayoutContainer.removeAllViews();
                adView.destroy();
                adView = null;
            }
        } else if (adsLayoutContainer != null && adView == null) {
            String adID = DFPAdViewHelper.getSharedInstance().getAdID(false);
            adView = DFPAdViewHelper.getSharedInstance().generateAdView(this, adID);
            adView.setLayoutParams(adsLayoutContainer.getLayoutParams());

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adsLayoutContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    adsLayoutContainer.setVisibility(View.GONE);
                }
            });

            // The remove-ads view reports taps through clickHandler. It is added only when a new
            // ad view is created, so later resumes do not add it twice.
            adsLayoutContainer.addView(adView);
            adsLayoutContainer.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));

            AdManagerAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();
            if (adRequest != null) {
                adView.loadAd(adRequest);
            }
        }
    }

    /**
     * Pause, resume and destroy do nothing when ads are off or no view exists. Destroy also clears
     * the field, so a later manageDFPAdsForLite call builds a fresh view.
     */
    private void resumeAdView() {
        if (ApplicationPeriodTrackerLite.shouldLoadAds() && adView != null) {
            adView.resume();
        }
    }

    private void pauseAdView() {
        if (ApplicationPeriodTrackerLite.shouldLoadAds() && adView != null) {
            adView.pause();
        }
    }

    private void deleteAdView() {
        if (ApplicationPeriodTrackerLite.shouldLoadAds() && adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Opens the subscription page with the join URL that PatronSubscriptionEngine returns for the
     * "ads" source.
     */
    private void loadJoinPatronPage() {
        Intent intent = new Intent(ActivityPeriodSummary.this, JoinPatronActivity.class);
        intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
        startActivity(intent);
    }

    /**
     * The tab enum is stored as a Serializable extra under "selected_tab"; Java enums are
     * Serializable.
     */
    private void loadAddNotePage(ActivityAddNote.TAB_INDEX tab) {
        Intent intent = new Intent(ActivityPeriodSummary.this, ActivityAddNote.class);
        intent.putExtra("selected_tab", tab);
        startActivity(intent);
    }

    /**
     * Passes the full goal click code, for example "GOAL_WATER", as the "goal_page" extra.
     */
    private void loadGeneralPage(String pageType) {
        Intent intent = new Intent(ActivityPeriodSummary.this, ActivityGeneral.class);
        intent.putExtra("goal_page", pageType);
        startActivity(intent);
    }

    /**
     * Codes containing "STEP", such as "IMPORT_STEPS", request the "step" import; any other code
     * sends an empty information type.
     */
    private void loadImportPage(String pageType) {
        String infoType = "";

        if (pageType.contains("STEP")) {
            infoType = "step";
        }

        Intent intent = new Intent(ActivityPeriodSummary.this, ActivityLifestyleOtherSources.class);
        intent.putExtra("information_type", infoType);
        startActivity(intent);
    }

    private void loadTTCSettingsPage() {
        Intent intent = new Intent(ActivityPeriodSummary.this, ActivitySettingsTTC.class);
        startActivity(intent);
    }

    /**
     * Runs when either broadcast arrives. It re-evaluates ads, which removes them for new
     * subscribers, and refreshes card texts and locks from the current summary map without
     * replotting.
     */
    private void updateUIForPatronSubscription() {
        if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
            manageDFPAdsForLite();
        }
        updateChartLayouts();
    }

    /**
     * True only for lite builds in app mode other than 2 whose user has no subscription. It gates
     * the lock icons, the card click routing and TTC access.
     */
    private boolean isShowingLockButton() {
        return ApplicationPeriodTrackerLite.getAppMode() != 2 && ApplicationPeriodTrackerLite.isLite()
                && !PatronSubscriptionEngine.isPatronSubscriber();
    }

    /**
     * Reads the Periods tag set in fillInPeriodLogList. A type 3 entry opens the pregnancy screen
     * when pregnancy mode is on and the entry's date equals the last pregnancy's date; otherwise
     * it opens the pregnancy editor with that date. All other types open the period editor with
     * the date and id.
     */
    private final View.OnClickListener rowViewClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Periods period = (Periods) v.getTag();
            int dateInYYYYMMDD = period.getYyyymmdd();

            if (period.getType() == 3) {
                if (isPregnancyMode && ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd() == dateInYYYYMMDD) {
                    Intent pregnancyIntent = new Intent(ActivityPeriodSummary.this, ActivityPregnancyMode.class);
                    startActivity(pregnancyIntent);
                } else {
                    Intent pregnancyIntent = new Intent(ActivityPeriodSummary.this, ActivityEditPregnancy.class);
                    pregnancyIntent.putExtra("pregnancy_yyyymmdd", dateInYYYYMMDD);
                    startActivity(pregnancyIntent);
                }

            } else {
                Intent editPeriodIntent = new Intent(ActivityPeriodSummary.this, ActivityEditPeriod.class);
                editPeriodIntent.putExtra("yyyymmdd", dateInYYYYMMDD);
                editPeriodIntent.putExtra("id", period.getId());

                startActivity(editPeriodIntent);
            }
        }
    };

    /**
     * Both receivers perform the same refresh. They exist only between onResume and onPause, so
     * broadcasts sent while the screen is paused are missed, and the next onResume reloads the
     * screen anyway.
     */
    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    /**
     * One handler instance is shared by every span and by the remove-ads view.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    /**
     * Holds the activity through a WeakReference so a pending message cannot keep a finished
     * activity alive. When the reference is cleared, the message is dropped.
     */
    private static class ClickHandler extends Handler {

        WeakReference<ActivityPeriodSummary> parentReference;

        public ClickHandler(ActivityPeriodSummary activity) {
            parentReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ActivityPeriodSummary activityCalendar = parentReference.get();

            if (activityCalendar != null) {
                // Exact codes are matched first, then substring checks for GOAL, IMPORT, OPEN_TTC
                // and PATRON. "GOAL_STEPS" therefore reaches loadGeneralPage and "IMPORT_STEPS"
                // reaches loadImportPage. Any unmatched code is treated as a chart key. A message
                // without an object opens the subscription page.
                if (msg.obj != null) {
                    String clickCode = msg.obj.toString();

                    if (clickCode.equalsIgnoreCase("INPUT_SYMPTOMS") || clickCode.equalsIgnoreCase("SYMPTOMS_NOTE")) {
                        activityCalendar.loadAddNotePage(ActivityAddNote.TAB_INDEX.SYMPTOMS_INDEX);
                    } else if (clickCode.equalsIgnoreCase("INPUT_MOODS") || clickCode.equalsIgnoreCase("MOODS_NOTE")) {
                        activityCalendar.loadAddNotePage(ActivityAddNote.TAB_INDEX.MOODS_INDEX);
                    } else if (clickCode.equalsIgnoreCase("INPUT_WEIGHT") || clickCode.equalsIgnoreCase("WEIGHT_NOTE") ||
                            clickCode.equalsIgnoreCase("INPUT_EXERCISE") || clickCode.equalsIgnoreCase("EXERCISE_NOTE") ||
                            clickCode.equalsIgnoreCase("INPUT_SLEEP") || clickCode.equalsIgnoreCase("SLEEP_NOTE") ||
                            clickCode.equalsIgnoreCase("INPUT_WATER") || clickCode.equalsIgnoreCase("WATER_NOTE") ||
                            clickCode.equalsIgnoreCase("INPUT_NUTRITION") || clickCode.equalsIgnoreCase("NUTRITION_NOTE")) {
                        activityCalendar.loadAddNotePage(ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
                    } else if (clickCode.equalsIgnoreCase("INPUT_TEMPERATURE") || clickCode.equalsIgnoreCase("TEMPERATURE_NOTE")) {
                        // Temperature taps open the TTC notes tab while TTC mode is on, and the
                        // lifestyle tab otherwise.
                        if (TTCManager.isTTCModeEnabled()) {
                            activityCalendar.loadAddNotePage(ActivityAddNote.TAB_INDEX.NOTES_TTC_INDEX);
                        } else {
                            activityCalendar.loadAddNotePage(ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
                        }
                    } else if (clickCode.contains("GOAL")) {
                        activityCalendar.loadGeneralPage(clickCode);
                    } else if (clickCode.contains("IMPORT")) {
                        activityCalendar.loadImportPage(clickCode);
                    } else if (clickCode.contains("OPEN_TTC")) {
                        activityCalendar.loadTTCSettingsPage();
                    } else if (clickCode.contains("PATRON")) {
                        activityCalendar.loadJoinPatronPage();
                    } else {
                        activityCalendar.loadChartPage(clickCode, "");
                    }
                } else {
                    activityCalendar.loadJoinPatronPage();
                }
            }
        }
    }

    /**
     * The key strings serve as map keys, list entries, the "chart_name" extra and icon name
     * prefixes ("<key>_chart_icon"), so renaming a key also changes which drawable is looked up.
     * The private constructor prevents instances.
     */
    public static final class ChartType {
        public static final String CHART_STEPS = "steps";
        public static final String CHART_SYMPTOMS = "symptoms";
        public static final String CHART_MOODS = "moods";
        public static final String CHART_WEIGHT = "weight";
        public static final String CHART_TEMP = "temperature";
        public static final String CHART_CYCLE = "cycle_and_period";
        public static final String CHART_NUTRITION = "nutrition";
        public static final String CHART_WATER = "water";
        public static final String CHART_SLEEP = "sleep";
        public static final String CHART_EXERCISE = "exercise";
        public static final String CHART_TTC = "ttc";

        private ChartType() {}
    }

}
