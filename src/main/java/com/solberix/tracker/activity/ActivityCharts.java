/*
 * Shows one chart, chosen by the "chart_name" intent extra. The chart is either an HTML chart in a
 * ChartWebView, fed by the ChartDataManager singleton, or native views built by the mood or
 * cycle/period generators. onCreate calls loadChart, which sets up the input row and picks the web
 * or generator route. updateChartSummaryInformation fills the message text and, for symptoms,
 * creates the selector whose choices it hands to ChartDataManager before data is gathered. Web
 * charts answer through two Handler subclasses, which load earlier or later ranges and unlock
 * dragging after "chart_loaded". Receivers exist only between onResume and onPause, and onRestart
 * and some broadcasts redraw from fresh data.
 */
package com.solberix.tracker.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.charts.activity.ChartDataManager;
import com.solberix.tracker.charts.activity.ChartWebView;
import com.solberix.tracker.charts.activity.CyclePeriodDaysChartGenerator;
import com.solberix.tracker.charts.activity.MoodsChartGenerator;
import com.solberix.tracker.charts.activity.PeriodDaysChartGenerator;
import com.solberix.tracker.charts.activity.SymptomSelectorManager;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * chartName steers every branch below. The if chains compare it with equalsIgnoreCase, while the
 * switch statements in loadChartFromGenerator, refreshChartFromGenerator and getInputRowHeightSize
 * match it exactly.
 */
public class ActivityCharts extends SuperActivity {

	/**
	 * Both come from the launching intent's extras; localizedChartName only fills the title text,
	 * and chartName selects data, layout and input actions.
	 */
	private String
			chartName,
			localizedChartName;
	/**
	 * Request code passed to every startActivityForResult call in this class.
	 */
	private final int
			INPUT_DATA_CODE = 5;
	/**
	 * Sizes passed to CommonUtils.convertToPixels and subtracted from the screen height when
	 * sizing chart containers. The single-row height matches the charts where updateInputDataText
	 * hides the goal entry.
	 */
	private final int
			INPUT_DATA_HEIGHT_DOUBLE_ROW = CommonUtils.convertToPixels(80),
			INPUT_DATA_HEIGHT_SINGLE_ROW = CommonUtils.convertToPixels(38),
			STATUS_BAR_HEIGHT_DEF = CommonUtils.convertToPixels(25),
			INPUT_DATA_MARGIN_HEIGHT = CommonUtils.convertToPixels(40);
	/**
	 * statusBarHeight stays 0 until getStatusBarHeight first fills it; topNavBarHeight is read
	 * once in onCreate from the title bar's layout params.
	 */
	private int
			statusBarHeight,
			topNavBarHeight;

	/**
	 * Each generator is assigned only on the loadChartFromGenerator route for its chart and stays
	 * null otherwise, which is why refresh and cleanup check for null first.
	 */
	private PeriodDaysChartGenerator periodGenerator;
	private MoodsChartGenerator moodsGenerator;
	private CyclePeriodDaysChartGenerator cycleGenerator;

	/**
	 * exerciseMinuteWebView is only assigned for the exercise chart in the lite build. Elsewhere
	 * it stays null, so refreshChartFromJS skips it.
	 */
	private ChartWebView
			chartWebView,
			exerciseMinuteWebView;
	/**
	 * Shown before each web chart request; the handlers hide it when the page reports
	 * "chart_loaded".
	 */
	private View loadingView;
	/**
	 * Built lazily by updateChartSummaryInformation for the symptoms chart and released and nulled
	 * in cleanup.
	 */
	private SymptomSelectorManager selectorManager;

	/**
	 * Installed while a web chart is loading data. It returns true only for ACTION_MOVE, which
	 * consumes drags so the chart cannot be scrolled into a range still being fetched. Taps and
	 * other events still reach the WebView, and performClick runs for every event.
	 */
	private final View.OnTouchListener disableClickListener = new View.OnTouchListener () {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			view.performClick();
			return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
		}
	};

	/**
	 * Installed 400 ms after a chart reports "chart_loaded"; returning false lets every event,
	 * drags included, reach the WebView.
	 */
	private final View.OnTouchListener enabledClickListener = new View.OnTouchListener () {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			view.performClick();
			return false;
		}
	};

	/**
	 * Set by registerReceivers in app mode 2. It tells unregisterReceivers to remove the
	 * data-updated and alert receivers that were actually added.
	 */
	private boolean hasRegisteredCompanionReceivers;

	/**
	 * Redraws the chart when a partner database update is broadcast; it is only registered in app
	 * mode 2.
	 */
	private BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshChart();
		}
	};

	/**
	 * Set by registerReceivers in app mode 1, where only the alert receiver is added, so
	 * unregisterReceivers removes just that one.
	 */
	private boolean hasRegisteredStandardDataReceivers;

	/**
	 * Registered in every app mode. On the logged-out broadcast it leaves for the get-started
	 * screen, but only when the database holds no data.
	 */
	private BroadcastReceiver companionLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty())
				jumpToGetStarted();
		}
	};

	/**
	 * One handler per WebView, so each message acts on the chart that sent it. responseHandler
	 * serves chartWebView, and responseHandler2 serves the exercise minutes chart.
	 */
	private final JSResponseHandler responseHandler = new JSResponseHandler(this);
	private final JSResponseHandler2 responseHandler2 = new JSResponseHandler2(this);

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charts);

		// The title bar takes the top system-bar inset as padding, and returning CONSUMED stops
		// the inset reaching its children a second time.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_charts_titlebar), (v, windowInsets) -> {
			Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, systemBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		// The chart area keeps clear of the bottom system bar through its bottom margin rather
		// than padding, so the chart's own sizing is unchanged.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_chart_views_container), (v, windowsInsets) -> {
			Insets systemBars = windowsInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.bottomMargin = systemBars.bottom;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});

		// Defaults to an empty string for when the intent carries no extras. In that case
		// loadChart takes its last branch and web-chart setup runs with an empty name.
		chartName = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			chartName = extras.getString("chart_name");
			localizedChartName = extras.getString("localized_chart_name");
		}

		((TextView) findViewById(R.id.textview_charts_date)).setText(localizedChartName);

		loadingView = findViewById(R.id.include_chart_loading_view);
		// Alpha 90 out of 255 makes the loading view a translucent black overlay over the chart.
		loadingView.setBackgroundColor(Color.argb(90, 0, 0, 0));

		// This is the height declared in the layout params, not a measured one;
		// getTopBarStatusBarHeight adds it to the status bar height for every chart sizing.
		topNavBarHeight = ((RelativeLayout.LayoutParams) findViewById(R.id.layout_charts_titlebar).getLayoutParams()).height;

		// Runs after topNavBarHeight is set, because every chart container's height is computed
		// from it.
		loadChart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed () {
		// cleanup runs before the activity finishes, so the ChartDataManager singleton, the
		// generators and the selector are released. Only the back paths, this and backClick, call
		// it.
		cleanup();
		super.onBackPressed();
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
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

		findViewById(R.id.layout_input_exercise_container).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

		setBackgroundById(R.id.layout_charts_titlebar);
		setBackgroundById(R.id.button_charts_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applied on every resume, so a skin changed on another screen shows when the user
		// comes back.
		applySkin();
		// Paired with unregisterReceivers in onPause, so broadcasts only reach this screen while
		// it is in the foreground.
		registerReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceivers();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from any screen started here passes through onRestart, so values entered
		// there appear in the redrawn chart.
		refreshChart();
	}

	/**
	 * Public and taking a View, so it can serve as a layout click handler; it goes through
	 * onBackPressed so that cleanup runs.
	 */
	public void backClick (View view) {
		onBackPressed();
	}
	
	/**
	 * App mode 2 adds the data-updated and alert receivers, app mode 1 adds only the alert
	 * receiver, and other modes get only the logged-out receiver. The flags record which case ran,
	 * so the unregister calls match.
	 */
	private void registerReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(companionLoggedOutReceiver,
			new IntentFilter("PTCompanionLoggedOut"));

		if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
			LocalBroadcastManager.getInstance(this).registerReceiver(companionDataUpdatedReceiver,
			new IntentFilter("PTPartnerDBUpdatedNotification"));

			LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
			new IntentFilter("PTCompanionAlertNotification"));

			hasRegisteredCompanionReceivers = true;
		} else if (ApplicationPeriodTrackerLite.getAppMode() == 1) {
			LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionAlertNotificationReceiver(),
			new IntentFilter("PTCompanionAlertNotification"));

			hasRegisteredStandardDataReceivers = true;
		}
	}
	
	private void unregisterReceivers() {
		// The logged-out receiver is registered in every mode, so it is removed unconditionally.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(companionLoggedOutReceiver);

		if (hasRegisteredCompanionReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(companionDataUpdatedReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
			hasRegisteredCompanionReceivers = false;
		}

		if (hasRegisteredStandardDataReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
			hasRegisteredStandardDataReceivers = false;
		}
	}

	private boolean isCompanionAppMode() {
		return ApplicationPeriodTrackerLite.getAppMode() == 2;
	}
	
	/**
	 * Routing: in app mode 2 with the lite build, "cycle_and_period" uses a generator and "steps",
	 * "weight" and "temperature" use web charts. Any other name, "moods" included, only shows the
	 * companion layout. In every other case "moods" and "cycle_and_period" use generators and all
	 * other names use web charts.
	 */
	private void loadChart() {

		// Runs first on every route, including the companion layout, so the input row is set or
		// hidden before any chart is built.
		updateInputDataText();

		if (isCompanionAppMode()) {
			if (ApplicationPeriodTrackerLite.isLite()) {
				if (chartName.equalsIgnoreCase("cycle_and_period")) {
					loadChartFromGenerator();
				} else if (chartName.equalsIgnoreCase("steps") ||
					chartName.equalsIgnoreCase("weight") ||
					chartName.equalsIgnoreCase("temperature")) {
					loadChartFromJS();
				} else {
					// loadChartForCompanion only reveals a prepared layout; refreshChart later
					// skips these charts too, since they have no web chart to redraw.
					loadChartForCompanion();
				}
			} else {
				if (chartName.equalsIgnoreCase("moods") || chartName.equalsIgnoreCase("cycle_and_period")) {
					loadChartFromGenerator();
				} else {
					loadChartFromJS();
				}
			}
		} else {
			if (chartName.equalsIgnoreCase("moods") || chartName.equalsIgnoreCase("cycle_and_period")) {
				loadChartFromGenerator();
			} else {
				loadChartFromJS();
			}
		}
	}

	private void loadChartFromJS() {

		// Gather chart data.
		updateChartSummaryInformation();
		// updateChartSummaryInformation must run before gatherDataForChart. For symptoms it
		// creates selectorManager, which is used further down, and pushes the selected symptom ids
		// and colours into ChartDataManager before data is gathered.
		ChartDataManager.getInstance().gatherDataForChart(chartName);

		// Stays visible until the handler for this WebView receives "chart_loaded".
		loadingView.setVisibility(View.VISIBLE);

		// Display the proper chart based on the chart name from the intent.
		if (chartName.equalsIgnoreCase("exercise")) {

			// The exercise layout fills the screen below the title and status bars. No input row
			// height is subtracted, because updateInputDataText hides the input row for exercise.
			findViewById(R.id.include_exercise_chart).setVisibility(View.VISIBLE);
			((RelativeLayout.LayoutParams) findViewById (R.id.include_exercise_chart).getLayoutParams()).height =
					CommonUtils.getScreenHeight() - getTopBarStatusBarHeight();

			chartWebView = (ChartWebView) findViewById(R.id.webview_chart_exercise_calories);
			// Dragging stays blocked until the page reports "chart_loaded" to responseHandler.
			chartWebView.setOnTouchListener(disableClickListener);
			chartWebView.setupWebView(responseHandler);

			if (ApplicationPeriodTrackerLite.isLite()) {

				// Split the screen height between the calories and minutes webviews.
				((LinearLayout.LayoutParams) chartWebView.getLayoutParams()).height = CommonUtils.getScreenHeight() / 2;

				// The minutes chart gets its own handler, so its scroll and load messages act on
				// this WebView with the "exercise_min" data set.
				exerciseMinuteWebView = (ChartWebView) findViewById(R.id.webview_chart_exercise_minutes);
				exerciseMinuteWebView.setOnTouchListener(disableClickListener);
				exerciseMinuteWebView.setupWebView(responseHandler2);

				((LinearLayout.LayoutParams) exerciseMinuteWebView.getLayoutParams()).height = CommonUtils.getScreenHeight() / 2;

				// Generate week indicator labels
				LinearLayout weekIndicatorParent = (LinearLayout) findViewById(R.id.layout_weekdays_exercise_indicator);

				// Each weekday gets a seventh of the screen width. For example, a width of 1080
				// gives an interval of 154, a margin of (int)(154 * 0.33) = 50 and a circle width
				// of 104.
				int deviceWidth = CommonUtils.getDeviceWidth(),
					devideWidthInterval = deviceWidth / 7;

				int
					horizontalMargin = (int) (devideWidthInterval * 0.33),
					indicatorWidth = devideWidthInterval - horizontalMargin;

				// Set up the week indicator labels
				String[] weekDays = new String[] {"S", "M", "T", "W", "T", "F", "S"};

				// Circles are square (width equals height) and are appended in weekday order, so
				// child index i is the day index that updateChartSummaryInformation looks up as
				// the key "" + i.
				for (int i = 0; i < 7; i++) {

					TextView indicatorText = new TextView(this);
					indicatorText.setWidth(indicatorWidth);
					indicatorText.setHeight(indicatorWidth);
					// With a margin of 50, the value passed to setX is 25 for i = 0, 75 for i = 1
					// and so on up to 325 for i = 6, that is (i + 1) * 50 - 25.
					indicatorText.setX(((i + 1) * horizontalMargin) - (horizontalMargin / 2));
					indicatorText.setBackgroundResource(R.drawable.bg_circle_white_fill_green_border);
					indicatorText.setText(weekDays[i]);
					indicatorText.setGravity(Gravity.CENTER);
					indicatorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					weekIndicatorParent.addView(indicatorText);
				}

				// Highlight the days with exercise now that the day circles exist.
				updateChartSummaryInformation();

				// Call javascript to show the chart
				displayChart(exerciseMinuteWebView, "exercise_min");

			} else {
				// Hide extra exercise views.
				findViewById(R.id.layout_weekdays_exercise_indicator).setVisibility(View.GONE);
				// Without the lite build only the calories chart is shown, so the minutes chart,
				// its labels, the weekday circles and the input container are hidden.
				findViewById(R.id.textview_minutes_label).setVisibility(View.GONE);
				findViewById(R.id.webview_chart_exercise_minutes).setVisibility(View.GONE);
				findViewById(R.id.textview_calories_label).setVisibility(View.GONE);
				findViewById(R.id.layout_input_exercise_container).setVisibility(View.GONE);

				TextView chartMsg = (TextView) findViewById(R.id.textview_chart_exercise_message);

				// The exercise message was filled, or left empty, by updateChartSummaryInformation
				// at the start of this method. When it has text, its height and top margin are
				// also taken from the chart height; with a screen of 2000, bars of 300 and a
				// message of 100 plus 20, the chart gets 1580.
				if (chartMsg.length() > 0) {
					LinearLayout.LayoutParams textviewParams = (LinearLayout.LayoutParams) chartMsg.getLayoutParams();
					((LinearLayout.LayoutParams) chartWebView.getLayoutParams()).height =
							CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() - textviewParams.height - textviewParams.topMargin;
				} else {
					((LinearLayout.LayoutParams) chartWebView.getLayoutParams()).height =
							CommonUtils.getScreenHeight() - getTopBarStatusBarHeight();
				}
			}
		} else {

			// Every web chart other than exercise shares this one WebView inside the generic
			// container.
			chartWebView = (ChartWebView) findViewById(R.id.webview_other_charts);
			chartWebView.setOnTouchListener(disableClickListener);
			chartWebView.setupWebView(responseHandler);

			LinearLayout chartContainer = (LinearLayout) findViewById(R.id.layout_chart_from_js_container);
			chartContainer.setVisibility(View.VISIBLE);

			if (chartName.equalsIgnoreCase("symptoms")) {

				LinearLayout symptomsHeaderContainer = (LinearLayout) findViewById(R.id.layout_other_container);
				symptomsHeaderContainer.setVisibility(View.VISIBLE);

				// selectorManager is non-null here, because updateChartSummaryInformation created
				// it for symptoms at the top of this method. Toggling a symptom updates the drawn
				// chart directly, without gathering data again.
				selectorManager.setCallback(new SymptomSelectorManager.SymptomSelectorManagerCallback() {
					@Override
					public void onSymptomSelectionChanged(String itemId, boolean selected) {
						chartWebView.updateSymptomChart(itemId, selected);
					}
				});
				symptomsHeaderContainer.addView(selectorManager.getSymptomsView());
			}

			// Adjust the chart container height.
			((RelativeLayout.LayoutParams) chartContainer.getLayoutParams()).height =
					CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() - getInputRowHeightSize();
		}

		// Draws the main chart at offset 0. For the lite exercise chart this is the calories
		// chart, drawn after the minutes chart above.
		displayChart(chartWebView, chartName);
	}

	private void loadChartFromGenerator() {

		// The container is revealed before the switch, so a name that matches no case leaves it
		// visible and empty.
		LinearLayout chartContainer = (LinearLayout) findViewById(R.id.layout_chart_from_generator);
		chartContainer.setVisibility(View.VISIBLE);

		switch (chartName) {
			case "moods":
				// The mood chart gets the screen height less the title and status bars and less
				// the input row, whose height getInputRowHeightSize gives for "moods".
				int chartHeight = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() - getInputRowHeightSize();
				moodsGenerator = new MoodsChartGenerator(
					this,
					CommonUtils.getDisplayMetrics(this),
					chartHeight
				);

				moodsGenerator.drawChart();
				chartContainer.addView(moodsGenerator.getChartView());

				break;

			case "cycle_and_period":

				// Each label is 40 units high with a 10-unit top margin, measured as passed to
				// convertToPixels; both values are subtracted when the two charts are sized.
				LinearLayout.LayoutParams textParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					CommonUtils.convertToPixels(40));
				textParams1.setMargins(CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(10),
					CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(0));

				TextView dataCycleDescTV = new TextView(this);
				dataCycleDescTV.setTextColor(Color.BLACK);
				dataCycleDescTV.setLayoutParams(textParams1);
				dataCycleDescTV.setGravity(Gravity.CENTER_VERTICAL);
				dataCycleDescTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				dataCycleDescTV.setText(CommonUtils.getCommonContext().getString(R.string.activity_data_cycle));

				LinearLayout.LayoutParams textParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					CommonUtils.convertToPixels(40));
				textParams2.setMargins(CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(10),
					CommonUtils.convertToPixels(20), CommonUtils.convertToPixels(0));

				TextView periodLengthDescTV = new TextView(this);
				periodLengthDescTV.setTextColor(Color.BLACK);
				periodLengthDescTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				periodLengthDescTV.setLayoutParams(textParams2);
				periodLengthDescTV.setGravity(Gravity.CENTER_VERTICAL);
				periodLengthDescTV.setText(CommonUtils.getCommonContext().getString(R.string.activity_period_length));

				// Both charts split what is left evenly. For example, a screen of 2000, bars of
				// 300 and labels totalling 200 give (2000 - 300 - 200) / 2 = 750 each.
				int availableHeight = CommonUtils.getScreenHeight() - getTopBarStatusBarHeight() -
					(textParams1.height + textParams1.topMargin + textParams2.height + textParams2.topMargin);

				availableHeight /= 2;

				// cycleGenerator is only asked for its layout. periodGenerator is initialized and
				// drawn here, and refreshChartFromGenerator repeats those two calls for it.
				cycleGenerator = new CyclePeriodDaysChartGenerator(
					this,
					CommonUtils.getDisplayMetrics(this),
					availableHeight
				);

				periodGenerator = new PeriodDaysChartGenerator(this,
					CommonUtils.getDisplayMetrics(this),
					availableHeight
				);

				// initializeChartProperties comes before drawChart, the same order
				// refreshChartFromGenerator uses.
				periodGenerator.initializeChartProperties();
				periodGenerator.drawChart();

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

				// A white vertical wrapper stacks the cycle label, the cycle chart, the period
				// label and the period chart in that order.
				LinearLayout mainWrapper = new LinearLayout(this);
				mainWrapper.setOrientation(LinearLayout.VERTICAL);
				mainWrapper.setBackgroundColor(Color.WHITE);

				mainWrapper.setLayoutParams(layoutParams);

				mainWrapper.addView(dataCycleDescTV);
				mainWrapper.addView(cycleGenerator.getChartMainLayout());
				mainWrapper.addView(periodLengthDescTV);
				mainWrapper.addView(periodGenerator.getChartView());

				chartContainer.addView(mainWrapper);

				break;
		}
	}

	private void loadChartForCompanion() {
		findViewById(R.id.layout_chart_content_lite).setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the message above the chart with a summary for the current chart name, and the
	 * exercise message and weekday circles for exercise. It runs before data is gathered, both on
	 * load and on refresh; names with no branch here get no message.
	 */
	private void updateChartSummaryInformation() {

		if (chartName.equalsIgnoreCase("symptoms")) {

			// The first call builds the selector; later calls, from refreshChartFromJS, reload it
			// instead of replacing it.
			if (selectorManager == null)
				selectorManager = new SymptomSelectorManager(this);
			else
				selectorManager.refresh();

			LinearLayout symptomsHeader = (LinearLayout) findViewById(R.id.layout_other_container);

			String severeMsg = selectorManager.getSevereSymptomsForPast30Days();

			// An empty string means no severe symptoms were found, so the message stays hidden and
			// the header container gets the other weight sum.
			if (severeMsg.length() > 0) {
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_chart_message)).setText(
						getString(R.string.chart_symptoms_severe, severeMsg));

				symptomsHeader.setWeightSum(0.2f);
			} else {
				symptomsHeader.setWeightSum(0.6f);
			}

			// Pass the symptom selection to the chart data manager.

			ChartDataManager.getInstance().setSymptomDataFromSelector(
					selectorManager.getSelectedSymptomIds(),
					selectorManager.getAllSymptomsColorJSON());

		} else if (chartName.equalsIgnoreCase("weight")) {

			StringBuilder chartMsg = new StringBuilder();

			// weightGainedChange is the latest weight less the weight from 30 days back. For
			// example, 65 now and 67 then gives -2, which the lost branch reports as 2.
			float
					currWeightGoal = DbInfo.getWeightGoal(),
					currWeight = TemperatureWeightUtils.getLatestWeightSaved(),
					monthBack = TemperatureWeightUtils.getWeightFromPast30Days(),
					weightGainedChange = currWeight - monthBack;

			// Weight goal set statement.
			if (currWeightGoal > 0)
				chartMsg.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_goal_text,
						TemperatureWeightUtils.getWeightStringWithUnit(currWeightGoal)));

			// Current weight logged statement.
			if (currWeight > 0) {
				// A separating space is added only when an earlier sentence is already in the
				// builder, so the message never starts with a space.
				if (chartMsg.length() > 0)
					chartMsg.append(" ");
				chartMsg.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_current_text,
						TemperatureWeightUtils.getWeightStringWithUnit(currWeight)));
			}

			// Weight gained statement.
			if (weightGainedChange > 0) {
				if (chartMsg.length() > 0)
					chartMsg.append(" ");
				chartMsg.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_gained_text,
						TemperatureWeightUtils.getWeightStringWithUnit(weightGainedChange)));
			} else if (weightGainedChange < 0) {
				if (chartMsg.length() > 0)
					chartMsg.append(" ");

				// Flipped to a positive amount, because the lost wording already carries the
				// direction.
				weightGainedChange *= -1;

				chartMsg.append(CommonUtils.getStringOfIdWithParams(R.string.chart_weight_lost_text,
						TemperatureWeightUtils.getWeightStringWithUnit(weightGainedChange)));
			}

			// The message view is only made visible here and is never hidden, so on refresh it
			// keeps any text set earlier.
			if (chartMsg.length() > 0) {
				findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_chart_message)).setText(chartMsg.toString());
			}

		} else if (chartName.equalsIgnoreCase("steps")) {
			// Joins the daily goal sentence and the average sentence with one space; sleep,
			// nutrition and water below follow the same pattern.
			String impStatement = getString(R.string.summary_chart_steps_daily_goal,
					ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
					getString(R.string.summary_chart_steps_average,
							ChartDataManager.getInstance().getAverageStepsForPeriod());

			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(impStatement);
		} else if (chartName.equalsIgnoreCase("sleep")) {

			String impStatement = getString(R.string.chart_sleep_daily_goal,
					ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
					getString(R.string.chart_sleep_average,
							"" + ChartDataManager.getInstance().getAverageSleepForPastMonth());

			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(impStatement);

		} else if (chartName.equalsIgnoreCase("nutrition")) {

			String impStatement = getString(R.string.chart_nutrition_daily_goal,
					ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " " +
					getString(R.string.chart_nutrition_average,
							"" + ChartDataManager.getInstance().getAverageCalorieIntakeForPastMonth());

			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(impStatement);

		} else if (chartName.equalsIgnoreCase("water")) {

			String
					waterString = "",
					averageWaterDrank = getString(R.string.chart_water_daily_goal,
						ChartDataManager.getInstance().getLifestyleGoalString(chartName)) + " ";

			// An average of zero or less shows Water.getZeroWaterString instead of a formatted
			// amount.
			int averageWaterInOz = ChartDataManager.getInstance().getAverageWaterForPastMonth();

			if (averageWaterInOz > 0)
				waterString = Water.getWaterIntakeString(averageWaterInOz);
			else
				waterString = Water.getZeroWaterString();

			averageWaterDrank += getString(R.string.chart_water_average, waterString);

			findViewById(R.id.textview_chart_message).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.textview_chart_message)).setText(averageWaterDrank);

		} else if (chartName.equalsIgnoreCase("exercise")) {

			Map<String, Pair<Integer, Float>> exerciseData;
			exerciseData = ChartDataManager.getInstance().getExerciseInformationForCurrentWeek();

			// Values are summed across days: for example, pairs (1, 120.5) and (2, 300) give 3
			// exercises and 420.5 calories. A map whose pairs are all null still reaches the else
			// branch inside, because the count stays 0.
			if (exerciseData.keySet().size() > 0) {

				int exerciseCount = 0;
				float calorieCount = 0.0f;

				for (Pair<Integer, Float> pair : exerciseData.values()) {
					if (pair != null) {
						exerciseCount += pair.first;
						calorieCount += pair.second;
					}
				}

				if (exerciseCount > 0) {
					// The singular strings are used only when the count or the calorie total
					// equals exactly 1; the total is a float, so 1.5 calories takes the plural
					// string.
					String
							exercise = exerciseCount == 1 ? CommonUtils.getStringOfId(R.string.exercise_1_count) :
								CommonUtils.getStringOfIdWithParams(R.string.exercises_count, exerciseCount),
							calories = calorieCount == 1 ? CommonUtils.getStringOfId(R.string.calorie_value) :
								CommonUtils.getStringOfIdWithParams(R.string.calories_value, calorieCount),
							caloriesBurned = CommonUtils.getStringOfId(R.string.this_week_text) + " " + exercise + ", " + calories;

					((TextView) findViewById(R.id.textview_chart_exercise_message)).setText(caloriesBurned);
					findViewById(R.id.textview_chart_exercise_message).setVisibility(View.VISIBLE);
				} else {
					((TextView) findViewById(R.id.textview_chart_exercise_message)).setText("");
					findViewById(R.id.textview_chart_exercise_message).setVisibility(View.GONE);
				}
			} else {
				findViewById(R.id.textview_chart_exercise_message).setVisibility(View.GONE);
			}

			LinearLayout weekIndicatorParent = (LinearLayout) findViewById(R.id.layout_weekdays_exercise_indicator);

			if (ApplicationPeriodTrackerLite.isLite()) {
				weekIndicatorParent.setVisibility(View.VISIBLE);
				// Child i is marked when the map holds the key "" + i. On the first lite call,
				// made before the circles are created, the parent has no children and nothing is
				// marked.
				for (int i = 0; i < weekIndicatorParent.getChildCount(); i++) {
					TextView dayView = (TextView) weekIndicatorParent.getChildAt(i);

					if (dayView != null) {
						if (exerciseData.containsKey("" + i)) {
							// Days with exercise are set selected and pressed and get one text
							// colour; days without keep their state and get another.
							dayView.setSelected(true);
							dayView.setPressed(true);

							dayView.setTextColor(Color.parseColor("#4a8001"));
						} else {
							dayView.setTextColor(Color.parseColor("#d0d0d0"));
						}
					}
				}
			} else {
				// Outside the lite build the weekday circles are not used, so the whole row is
				// hidden.
				weekIndicatorParent.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Generator charts redraw natively. Web charts regather their data unless app mode 2 runs with
	 * the lite build, in which case nothing happens, matching loadChart, which shows only the
	 * companion layout there.
	 */
	private void refreshChart() {

		displayLogs("refreshChart");

		if (chartName.equalsIgnoreCase("moods") ||
			chartName.equalsIgnoreCase("cycle_and_period")) {
			refreshChartFromGenerator();
		} else {
			if (ApplicationPeriodTrackerLite.getAppMode() == 2 &&
				ApplicationPeriodTrackerLite.isLite()) {
				// Do nothing.
			} else {
				refreshChartFromJS();
			}
		}
	}

	private void refreshChartFromJS() {

		// Shown for the whole reload and hidden by the handlers on "chart_loaded".
		loadingView.setVisibility(View.VISIBLE);

		// Regather all the data from the database.
		updateChartSummaryInformation();
		// Min and max values are reset before gathering, so ranges from the previous data do not
		// carry into the redrawn chart.
		ChartDataManager.getInstance().resetMaxMinValues();
		ChartDataManager.getInstance().gatherDataForChart(chartName);

		// Refresh data.
		if (exerciseMinuteWebView != null) {
			displayChart(exerciseMinuteWebView, "exercise_min");
		}

		if (chartWebView != null) {
			displayChart(chartWebView, chartName);
		}
	}

	private void refreshChartFromGenerator() {
		// An exact-match switch; refreshChart accepts these names case-insensitively, so other
		// casings reach here and match no case.
		switch (chartName) {
			case "cycle_and_period":
				if (periodGenerator != null) {
					periodGenerator.initializeChartProperties();
					periodGenerator.drawChart();
				}

				break;

			case "moods":
				if (moodsGenerator != null)
					moodsGenerator.drawChart();
				break;
		}
	}

	private void cleanupChartGenerators() {
		if (periodGenerator != null)
			periodGenerator.cleanup();

		if (moodsGenerator != null)
			moodsGenerator.cleanup();
	}

	private void cleanup() {
		// Releases the ChartDataManager singleton's data first, then the generators, then the
		// selector.
		ChartDataManager.getInstance().cleanup();
		cleanupChartGenerators();
		if (selectorManager != null) {
			selectorManager.finish();
			// Nulled so that a later updateChartSummaryInformation builds a new selector instead
			// of refreshing the finished one.
			selectorManager = null;
		}
	}

	/**
	 * Opens the store listing through the market scheme on a device app.
	 */
	public void onClickDownloadDeluxe(View view) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe")));

		} catch (ActivityNotFoundException anfe) {
			// When no app handles the market scheme, the same listing opens as a web page instead.
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
		}
	}

	/**
	 * Computed once and cached, with 0 meaning not computed yet. When the platform dimension is
	 * missing or reads 0, STATUS_BAR_HEIGHT_DEF is used, so the result is never 0.
	 */
	private int getStatusBarHeight() {
		if (statusBarHeight == 0) {
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			statusBarHeight = 0;
			if (resourceId > 0) {
				statusBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
			statusBarHeight = statusBarHeight > 0 ? statusBarHeight : STATUS_BAR_HEIGHT_DEF;
		}
		return statusBarHeight;
	}

	private int getTopBarStatusBarHeight() {
		// Total height taken by the status bar and the title bar; every chart height calculation
		// subtracts it from the screen height.
		return topNavBarHeight + getStatusBarHeight();
	}

	/**
	 * Returns 0 in app mode 2 or the deluxe build, where updateInputDataText hides the input row.
	 * Otherwise "symptoms", "moods" and "temperature" return the single-row height plus the
	 * margin, and other names return the double-row height plus the margin; with units of 38, 80
	 * and 40 that is 78 or 120.
	 */
	private int getInputRowHeightSize() {

		if (ApplicationPeriodTrackerLite.getAppMode() == 2 ||
			ApplicationPeriodTrackerLite.isDeluxe())
			return 0;

		int
			marginHeight = INPUT_DATA_MARGIN_HEIGHT,
			rowHeight;

		switch (chartName) {
			case "symptoms":
			case "moods":
			case "temperature":
				rowHeight = INPUT_DATA_HEIGHT_SINGLE_ROW;
				break;

			default:
				rowHeight = INPUT_DATA_HEIGHT_DOUBLE_ROW;
				break;
		}

		return rowHeight + marginHeight;
	}

	private void updateInputDataText() {

		// The same conditions make getInputRowHeightSize return 0, so hiding the row here keeps
		// the chart sizing consistent.
		if (ApplicationPeriodTrackerLite.getAppMode() == 2 ||
				ApplicationPeriodTrackerLite.isDeluxe()) {
			findViewById(R.id.layout_input_data_settings).setVisibility(View.GONE);
			return;
		}

		// Cycle and exercise charts never show an input row; exercise content is sized without it
		// in loadChartFromJS.
		if (chartName.equalsIgnoreCase("cycle_and_period") || chartName.equalsIgnoreCase("exercise")) {
			findViewById(R.id.layout_input_data_settings).setVisibility(View.GONE);
			return;
		}

		TextView todayValueTV = (TextView) findViewById(R.id.text_view_chart_today_input);
		TextView goalValueTV = (TextView) findViewById(R.id.text_view_chart_goal_input);

		// For steps, the first entry shows the steps-goal text and the second the import text,
		// matching onClickTodayData, which opens ActivityGeneral, and onClickGoalData, which opens
		// the other-sources screen.
		if (chartName.equalsIgnoreCase("steps")) {
			todayValueTV.setText(getString(R.string.chart_input_goal_steps));
			goalValueTV.setText(getString(R.string.chart_import_steps));
		} else if (chartName.equalsIgnoreCase("weight")) {
			todayValueTV.setText(getString(R.string.chart_input_today_weight));
			goalValueTV.setText(getString(R.string.chart_input_goal_weight));
		} else if (chartName.equalsIgnoreCase("nutrition")) {
			todayValueTV.setText(getString(R.string.chart_input_today_calories));
			goalValueTV.setText(getString(R.string.chart_input_goal_calories));
		} else if (chartName.equalsIgnoreCase("sleep")) {
			todayValueTV.setText(getString(R.string.chart_input_today_sleep));
			goalValueTV.setText(getString(R.string.chart_input_goal_sleep));
		} else if (chartName.equalsIgnoreCase("water")) {
			todayValueTV.setText(getString(R.string.chart_input_today_water));
			goalValueTV.setText(getString(R.string.chart_input_goal_water));
		} else {
			// Moods, symptoms, temperature and any other name keep only the first entry, which
			// getInputRowHeightSize sizes as a single row.
			findViewById(R.id.include_chart_input_line).setVisibility(View.GONE);
			goalValueTV.setVisibility(View.GONE);

			if (chartName.equalsIgnoreCase("moods")) {
				todayValueTV.setText(getString(R.string.chart_input_today_moods));
			} else if (chartName.equalsIgnoreCase("symptoms")) {
				todayValueTV.setText(getString(R.string.chart_input_today_symptoms));
			} else if (chartName.equalsIgnoreCase("temperature")) {
				todayValueTV.setText(getString(R.string.chart_input_today_temperature));
			}
		}
	}

	/**
	 * Opens the entry screen for the current chart; every add-note intent also carries whether
	 * today is a period day. The result code is INPUT_DATA_CODE, and onRestart redraws the chart
	 * on return.
	 */
	public void onClickTodayData(View view) {

		if (chartName.equalsIgnoreCase("moods")) {
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod",PeriodUtils.isTodayPeriodDay());
			intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.MOODS_INDEX);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if (chartName.equalsIgnoreCase("symptoms")) {
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod",PeriodUtils.isTodayPeriodDay());
			intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.SYMPTOMS_INDEX);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if (chartName.equalsIgnoreCase("steps")) {
			startActivityForResult(new Intent(this, ActivityGeneral.class), INPUT_DATA_CODE);
		} else if (chartName.equalsIgnoreCase("weight") ||
			chartName.equalsIgnoreCase("nutrition") ||
			chartName.equalsIgnoreCase("sleep") ||
			chartName.equalsIgnoreCase("water") ||
			chartName.equalsIgnoreCase("exercise")) {
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod",PeriodUtils.isTodayPeriodDay());
			intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
			startActivityForResult(intent, INPUT_DATA_CODE);
		} else if (chartName.equalsIgnoreCase("temperature")) {
			Intent intent = new Intent(this, ActivityAddNote.class);
			intent.putExtra("inperiod",PeriodUtils.isTodayPeriodDay());
			// With TTC mode on, temperature opens the TTC notes tab; otherwise it opens the
			// lifestyle tab.
			if (TTCManager.isTTCModeEnabled()) {
				intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.NOTES_TTC_INDEX);
			} else {
				intent.putExtra("selected_tab", ActivityAddNote.TAB_INDEX.LIFESTYLE_INDEX);
			}
			startActivityForResult(intent, INPUT_DATA_CODE);
		}
	}

	/**
	 * Weight, nutrition, sleep and water goals open ActivityGeneral; steps opens the other-sources
	 * screen with the "step" type; any other chart does nothing.
	 */
	public void onClickGoalData(View view) {

		if (chartName.equalsIgnoreCase("weight") ||
				chartName.equalsIgnoreCase("nutrition") ||
				chartName.equalsIgnoreCase("sleep") ||
				chartName.equalsIgnoreCase("water")) {
			startActivityForResult(new Intent(this, ActivityGeneral.class), INPUT_DATA_CODE);
		} else if (chartName.equalsIgnoreCase("steps")) {
			Intent intent = new Intent(this, ActivityLifestyleOtherSources.class);
			intent.putExtra("information_type", "step");
			startActivityForResult(intent, INPUT_DATA_CODE);
		}
	}

	public void displayChart(ChartWebView webView, String chartName) {

		// Initial load: periods come from getPeriodsForStart, and offset 0 is passed both to the
		// data builder and to the WebView.
		ArrayList<Periods> periods = ChartDataManager.getInstance().getPeriodsForStart();

		webView.displayChart(ChartDataManager.getInstance().getDataForDisplayInChart(chartName, periods, 0), 0);
	}

	private void displayChartForLeftScrollEvent(ChartWebView webView, String chartName, int previousStartDate,
												int previousEndDate) {

		// Fetches periods that fall before the range the page reported, and passes its start date
		// as the new offset to both the data builder and the WebView.
		ArrayList<Periods> periods = ChartDataManager.getInstance().getPeriodsForLeft(previousStartDate, previousEndDate);

		webView.displayChart(ChartDataManager.getInstance().getDataForDisplayInChart(chartName, periods, previousStartDate), previousStartDate);
	}

	public void displayChartForRightScrollEvent(ChartWebView webView, String chartName, int nextStartDate,
											    int nextEndDate) {

		// The mirror of the left-scroll path: it fetches periods after the reported range and
		// offsets the chart by nextStartDate.
		ArrayList<Periods> periods = ChartDataManager.getInstance().getPeriodsForRight(nextStartDate, nextEndDate);

		webView.displayChart(ChartDataManager.getInstance().getDataForDisplayInChart(chartName, periods, nextStartDate), nextStartDate);
	}

	public boolean canScrollToLeft(int periodStartDate) {
		// Only the left-scroll handlers call this; a right-scroll request always loads data.
		return Periods.hasPeriodBeforePeriodStartDate(periodStartDate);
	}

	/**
	 * Handles messages from chartWebView. Each message's obj is a map whose "type" is
	 * "left_end_of_chart_reached", "right_end_of_chart_reached" or "chart_loaded"; the two scroll
	 * types also carry eight-digit year-month-day "from_yyyymmdd" and "to_yyyymmdd" values.
	 */
	private static class JSResponseHandler extends Handler {

		/**
		 * A weak reference, so messages still queued do not keep the activity in memory after it
		 * is gone.
		 */
		private WeakReference<ActivityCharts> parentRefView;

		public JSResponseHandler (ActivityCharts parent) {
			parentRefView = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			if (inputMessage != null) {

				@SuppressWarnings("unchecked")
				Map<String, String> responseMap = (Map<String, String>) inputMessage.obj;

				if (responseMap != null) {
					final ActivityCharts parent = parentRefView.get();
					int startDate, endDate;
					if (responseMap.get("type").equalsIgnoreCase("left_end_of_chart_reached")) {
						try {
							startDate = Integer.valueOf(responseMap.get("from_yyyymmdd"));
							endDate = Integer.valueOf(responseMap.get("to_yyyymmdd"));

							// When no earlier period exists nothing changes: the overlay stays
							// hidden and dragging remains enabled.
							if (parent.canScrollToLeft(startDate)) {
								// Dragging is locked and the overlay shown before the request,
								// because the data is replaced while the page still shows the old
								// range.
								parent.chartWebView.setOnTouchListener(parent.disableClickListener);
								parent.loadingView.setVisibility(View.VISIBLE);
								parent.displayChartForLeftScrollEvent(parent.chartWebView, parent.chartName, startDate,
										endDate);
							}
						}
						catch (NumberFormatException e)
						{
							// Malformed dates are ignored.
						}

					} else if (responseMap.get("type").equalsIgnoreCase("right_end_of_chart_reached")) {
						try {
							// Both values are parsed before any view changes, so a malformed date
							// leaves the chart and its touch state as they were.
							startDate = Integer.valueOf(responseMap.get("from_yyyymmdd"));
							endDate = Integer.valueOf(responseMap.get("to_yyyymmdd"));
							parent.chartWebView.setOnTouchListener(parent.disableClickListener);
							parent.loadingView.setVisibility(View.VISIBLE);
							parent.displayChartForRightScrollEvent(parent.chartWebView, parent.chartName, startDate,
									endDate);
						}
						catch (NumberFormatException e)
						{
							// Malformed dates are ignored.
						}

					} else if (responseMap.get("type").equalsIgnoreCase("chart_loaded")) {
						parent.loadingView.setVisibility(View.GONE);
						// Dragging is unlocked after a 400 ms delay rather than right away; until
						// then disableClickListener keeps consuming moves.
						parent.chartWebView.postDelayed(new Runnable() {
							@Override
							public void run() {
								parent.chartWebView.setOnTouchListener(parent.enabledClickListener);
							}
						}, 400);
					}
				}
			}
		}
	}

	/**
	 * Follows the same message protocol as JSResponseHandler, but each action applies to
	 * exerciseMinuteWebView and loads the "exercise_min" data set.
	 */
	private static class JSResponseHandler2 extends Handler {

		private WeakReference<ActivityCharts> parentRefView;

		public JSResponseHandler2 (ActivityCharts parent) {
			parentRefView = new WeakReference<>(parent);
		}

		@Override
		public void handleMessage(Message inputMessage) {
			if (inputMessage != null) {

				@SuppressWarnings("unchecked")
				Map<String, String> responseMap = (Map<String, String>) inputMessage.obj;

				if (responseMap != null) {
					final ActivityCharts parent = parentRefView.get();
					int startDate, endDate;
					if (responseMap.get("type").equalsIgnoreCase("left_end_of_chart_reached")) {
						try {
							startDate = Integer.valueOf(responseMap.get("from_yyyymmdd"));
							endDate = Integer.valueOf(responseMap.get("to_yyyymmdd"));

							if (parent.canScrollToLeft(startDate)) {
								// Uses the same lock, overlay and load order as the main chart,
								// but against the minutes WebView, so the calories chart stays
								// usable.
								parent.exerciseMinuteWebView.setOnTouchListener(parent.disableClickListener);
								parent.loadingView.setVisibility(View.VISIBLE);
								parent.displayChartForLeftScrollEvent(parent.exerciseMinuteWebView, "exercise_min", startDate,
										endDate);
							}
						}
						catch (NumberFormatException e)
						{
							// Malformed dates are ignored.
						}

					} else if (responseMap.get("type").equalsIgnoreCase("right_end_of_chart_reached")) {
						try {
							startDate = Integer.valueOf(responseMap.get("from_yyyymmdd"));
							endDate = Integer.valueOf(responseMap.get("to_yyyymmdd"));
							parent.exerciseMinuteWebView.setOnTouchListener(parent.disableClickListener);
							parent.loadingView.setVisibility(View.VISIBLE);
							parent.displayChartForRightScrollEvent(parent.exerciseMinuteWebView, "exercise_min", startDate,
									endDate);
						}
						catch (NumberFormatException e)
						{
							// Malformed dates are ignored.
						}

					} else if (responseMap.get("type").equalsIgnoreCase("chart_loaded")) {
						parent.loadingView.setVisibility(View.GONE);
						parent.exerciseMinuteWebView.postDelayed(new Runnable() {
							@Override
							public void run() {
								parent.exerciseMinuteWebView.setOnTouchListener(parent.enabledClickListener);
							}
						}, 400);
					}
				}
			}
		}
	}
}
