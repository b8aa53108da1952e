/*
 * Shows a summary board and a RecyclerView list of period entries, and the list switches between
 * logged starts and ten projected future starts. The data lives in contentList. The map at index 0
 * holds the summary rows, and the map at index 1 holds the periods plus a display type. Every
 * change rewrites these maps and then hands them to PeriodLogAdapter through
 * updateRecyclerViewContent. onResume reloads all data and registers local broadcast receivers
 * that onPause unregisters, so both are rebuilt each time the screen comes back. Adapter callbacks
 * send row taps to edit screens, deletes to deleteClick and past/future toggles to loadPast or
 * loadFuture, while new starts arrive from a date picker into dateSaveClick.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.adapter.PeriodLogAdapter;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.PeriodUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ActivityPeriodLog extends SuperActivity {

	/**
	 * Logged starts as returned by getStartPeriodsDesc; deleteClick indexes into it with adapter
	 * positions, so it must match what slot 1 shows in past mode.
	 */
	protected ArrayList<Periods> list;
	private boolean isLiteVersion;
	private AdManagerAdView adView;
	/**
	 * Selects what changeViewPastOrFuture writes into slot 1: false loads logged starts, true
	 * builds projections.
	 */
	private boolean isFutureListMode;
	/**
	 * Always has exactly two maps, seeded in onCreate, because every update method reads get(0) or
	 * get(1) directly.
	 */
	private ArrayList<Map<String, Object>> contentList;
	private PeriodLogAdapter periodLogAdapter;
	private boolean isInPregnancyMode;
	private DatePickerFragment datePickerFragment;
	/**
	 * Records which mode-specific receivers registerReceivers added, so unregisterReceivers
	 * removes only those.
	 */
	private boolean hasRegisteredCompanionReceivers;
	private boolean hasRegisteredStandardDataReceivers;
	/**
	 * Stays false until onResume finds a last period start, because it is only reassigned when one
	 * exists.
	 */
	private boolean isFreshFromPregnancy;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_period_log);
		// Pads the title bar by the system bar's top inset and consumes the insets so they are not
		// applied again below it.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.dummy_period_log_titlebar), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, systemBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		// Pads the ad container by the bottom system bar inset, keeping the banner above the
		// navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.include_ads), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, 0, 0, systemBars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		showLogs = true;
		Bundle b = getIntent().getExtras();
		// When opened with FROM_PREGNANCY, an info dialog is shown and the home button is
		// relabelled as back; the flag defaults to false when the extra is absent.
		if (b != null && b.getBoolean("FROM_PREGNANCY", false)) {
			AlertDialog dialog = AlertDialogMaker.getNeutralCustomDialog(this, getString(R.string.info),
					getString(R.string.activity_period_log_if_you) + getString(R.string.activity_period_log_please));
			dialog.show();
			Button homeButton = findViewById(R.id.button_period_log_back);
			homeButton.setText(getString(R.string.back));
		}
		list = new ArrayList<Periods>();
		isLiteVersion = ApplicationPeriodTrackerLite.isLite();
		isFutureListMode = false;

		contentList = new ArrayList<Map<String, Object>>();
		// Index 0 is the summary board and index 1 is the period list; both must exist before
		// onResume calls the update methods.
		contentList.add(0, new HashMap<String, Object>());
		contentList.add(1, new HashMap<String, Object>());

		// callbackListener is a field initializer, so it is already set when onCreate runs.
		periodLogAdapter = new PeriodLogAdapter(this, callbackListener);

		RecyclerView recyclerView = findViewById(R.id.recyclerview_content);
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(periodLogAdapter);
	}


	@Override
	public void onDestroy() {
		// adView is cleared only when the helper reports that it destroyed the view.
		if (DFPAdViewHelper.getSharedInstance().performDestroyAdView(adView)) {
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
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
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.dummy_period_log_titlebar);
		setBackgroundById(R.id.button_period_log_back);
		setBackgroundById(R.id.bg_time_picker);
		setBackgroundById(R.id.dummy_button_left_alarm);
		setBackgroundById(R.id.dummy_button_right_alarm);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-applies the skin on each resume so a skin changed elsewhere shows on return.
		applySkin();
		if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
			processAdView();
			DFPAdViewHelper.getSharedInstance().resumeAdView(adView);
		}
		// Purchase and user-state receivers are added only for the lite build outside app mode 2;
		// onPause removes them under a similar check.
		if (this.isLiteVersion && ApplicationPeriodTrackerLite.getAppMode() != 2) {
			if (ApplicationPeriodTrackerLite.isLite()) {
				LocalBroadcastManager.getInstance(this).registerReceiver(this.userStateChangeReceiver,
						new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
				LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver,
						new IntentFilter("PatronPurchaseFinishBroadcast"));
			}
		}
		// These two flags must be read before updateSummaryBoardContent, since the
		// projected-period and average-cycle rows depend on them.
		isInPregnancyMode = PregnancyModeManager.isPregnancyMode();
		Periods previousPeriod = Periods.getLastPeriodStart();
		if (previousPeriod != null) {
			isFreshFromPregnancy = CalendarViewUtils.isFreshFromPregnancy(previousPeriod.getYyyymmdd());
		}
		// Reloads slot 1 in the current mode, rebuilds the summary in slot 0, then pushes both
		// maps to the adapter.
		changeViewPastOrFuture();
		updateSummaryBoardContent();
		updateRecyclerViewContent();
		registerReceivers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceivers();
		if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
			if (ApplicationPeriodTrackerLite.isLite()) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(this.userStateChangeReceiver);
				LocalBroadcastManager.getInstance(this).unregisterReceiver(this.patronPurchaseResultReceiver);
			}
		}
		DFPAdViewHelper.getSharedInstance().pauseAdView(adView);
	}

	/**
	 * App mode 2 gets both the data-updated and alert receivers, while app mode 1 gets only the
	 * alert receiver. Any other mode gets neither, and its flags stay false.
	 */
	private void registerReceivers() {
		LocalBroadcastManager.getInstance(this).registerReceiver(this.companionLoggedOutReceiver,
				new IntentFilter("PTCompanionLoggedOut"));
		LocalBroadcastManager.getInstance(this).registerReceiver(this.ttcLutealChangeReceiver,
				new IntentFilter("TTCLutealChanged"));
		if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
			LocalBroadcastManager.getInstance(this).registerReceiver(this.companionDataUpdatedReceiver,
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

	/**
	 * Each flag is cleared after its receivers are removed, so a second call without a new
	 * registration does nothing for them.
	 */
	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.ttcLutealChangeReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(this.companionLoggedOutReceiver);
		if (hasRegisteredCompanionReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(this.companionDataUpdatedReceiver);
			LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
			hasRegisteredCompanionReceivers = false;
		}
		if (hasRegisteredStandardDataReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(getCompanionAlertNotificationReceiver());
			hasRegisteredStandardDataReceivers = false;
		}
	}

	private void loadPast() {
		isFutureListMode = false;
		changeViewPastOrFuture();
	}

	private void loadFuture() {
		isFutureListMode = true;
		changeViewPastOrFuture();
	}

	/**
	 * Writes projected periods into slot 1 with display type 1; show_projections is false when the
	 * list is empty, for example when the last start is not type 0.
	 */
	private void updateFuturePeriodList(ArrayList<Periods> periods) {
		// first get the map at the proper position, then put the new data
		Map<String, Object> m = contentList.get(1);
		m.put("display_type", 1);
		m.put("periods", periods);
		m.put("show_projections", (periods.size() > 0));
	}

	/**
	 * Points slot 1 at the shared list rather than a copy, so later changes to list show up after
	 * the next adapter refresh. App mode 2 uses display type 2, and all other modes use 0.
	 */
	private void updatePastPeriodList() {
		displayLogs("updatePeriodList list size=" + list.size());
		Map<String, Object> m = contentList.get(1);
		m.put("periods", list);
		if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
			m.put("display_type", 2);
		} else {
			m.put("display_type", 0);
		}
	}

	/**
	 * Indexes below zero are not checked here; only an empty list or an index at or past the end
	 * returns early.
	 */
	public void deleteClick(int index) {
		if (list.isEmpty() || index >= list.size()) {
			return;
		}
		// The entry is re-read from the database by date and type so the deletion acts on the
		// stored record.
		Periods period = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(
				list.get(index).getYyyymmdd(), list.get(index).getType());
		int periodYyyymmdd = period.getYyyymmdd();
		// Type 3 entries are pregnancies. If the entry's date is the estimated baby date,
		// pregnancy mode ends first and the board is refreshed right away. The pregnancy date is
		// then removed through PregnancyModeManager instead of deletePeriod.
		if (period.getType() == 3) {
			if (periodYyyymmdd == PregnancyModeManager.getEstimatedBabyDate()) {
				PregnancyModeManager.endPregnancyMode();
				isInPregnancyMode = false;
				updateSummaryBoardContent();
				// also need to update the board immediately
				periodLogAdapter.updateContents(contentList);
				periodLogAdapter.notifyDataSetChanged();
			}
			PregnancyModeManager.removePregnancyDate(periodYyyymmdd);
		} else {
			ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(period);
		}
		// regardless, need to delete it from the stored list.
		list.remove(index);
		// Order matters: the summary is rebuilt, slot 1 is re-pointed with the right display type,
		// and then the adapter is refreshed.
		updateSummaryBoardContent();
		updatePastPeriodList();
		updateRecyclerViewContent();
	}

	public void homeClick(View v) {
		onBackPressed();
	}

	/**
	 * Saves a new period start on the given yyyymmdd date.
	 */
	public void dateSaveClick(int date) {
		// In pregnancy mode, a chosen date whose difference from now is zero or more is not saved.
		// Instead a dialog offers to open the pregnancy screen, and the method returns whichever
		// button is pressed.
		if (isInPregnancyMode) {
			Calendar nowCal = Calendar.getInstance();
			Calendar dateCal = CalendarViewUtils.getCalendarFromYyyymmdd(date);
			int difference = CalendarViewUtils.getDifferenceInDaysWithoutAbs(dateCal, nowCal);
			if (difference >= 0) {
				AlertDialog.Builder popUpBox = new AlertDialog.Builder(this);
				popUpBox.setMessage(getString(R.string.pregnancy_over_message));
				popUpBox.setPositiveButton(getString(R.string.button_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(ActivityPeriodLog.this, ActivityPregnancyMode.class);
								startActivity(i);
							}
						});
				popUpBox.setNegativeButton(getString(R.string.button_cancel), null);
				AlertDialog dialog = popUpBox.create();
				dialog.show();
				return;
			}
		}
		// Dates that isDateFarFromFuture rejects are refused with an alert and nothing is written.
		if (ApplicationPeriodTrackerLite.isDateFarFromFuture(date)) {
			AlertDialog.Builder popUpBox = new AlertDialog.Builder(this);
			popUpBox.setMessage(getString(R.string.too_far_from_future_period_alert));
			popUpBox.setPositiveButton("OK", null);
			AlertDialog dialog = popUpBox.create();
			dialog.show();
			return;
		}
		// A start is inserted only when no type 0 period exists on that date, so picking the same
		// day twice shows the 'already exist' info dialog instead.
		if (!ApplicationPeriodTrackerLite.getDatabaseUtilities()
				.periodOnDateExists(date, 0)) {

			Periods selectedPeriod = new Periods(0, 0, date, date);
			//保存到数据库
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(selectedPeriod);
			//重新获取更新的数据，并刷新界面
			list.clear();
			// The list is reloaded from the database rather than appended to, so the new entry
			// lands in the position the database order gives it.
			list.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
			updatePastPeriodList();
			updateSummaryBoardContent();
			updateRecyclerViewContent();

		} else {
			AlertDialog alert = AlertDialogMaker.getNeutralCustomDialog(this, "Info",
					"Period for current date, already exist!");
			alert.show();
		}
	}

	private void changeViewPastOrFuture() {
		//更新数据组的面板内容，历史记录和将来的数据
		if (!isFutureListMode) {
			this.list.clear();
			this.list.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc());
			updatePastPeriodList();
		} else {
			// The projection starts only from a last entry of type 0; a null or other-type last
			// entry leaves futurePeriods empty.
			Periods lastPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();
			ArrayList<Periods> futurePeriods = new ArrayList<>();
			if (lastPeriod != null && lastPeriod.getType() == 0) {
				Calendar calendar = PeriodUtils.getProjectedPeriodDateAfterPeriod(lastPeriod.getYyyymmdd());
				// Each step projects from the date just added. The first entry is the projection
				// after the last start, the second is the projection after the first, and so on
				// until ten entries exist.
				for (int i = 0; i < 10; i++) {
					Periods period = new Periods(0, 0, 0.0,
							CalendarViewUtils.getYyyymmddFromCalendar(calendar));
					futurePeriods.add(period);
					int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendar);
					calendar = PeriodUtils.getProjectedPeriodDateAfterPeriod(yyyymmdd);
				}
			}
			updateFuturePeriodList(futurePeriods);
		}
	}

	/**
	 * 1, -1 and 0 map to tomorrow, yesterday and today. Any other value is shown by magnitude, so
	 * -14 and 14 both become 14 in days_ago_text.
	 */
	private String getDaysAgoText(int numberOfDays) {
		if (numberOfDays == 1) {
			return getString(R.string.tomorrow_text);
		} else if (numberOfDays == -1) {
			return getString(R.string.yesterday_text);
		} else if (numberOfDays == 0) {
			return getString(R.string.today_text);
		} else {
			int daysAgo = Math.abs(numberOfDays);
			return getString(R.string.days_ago_text, daysAgo);
		}
	}

	/**
	 * Matches getDaysAgoText for 1, -1 and 0, but leaves all other values, sign included, to
	 * PeriodUtils.
	 */
	private String getProjectedDaysString(int numberOfDays) {
		if (numberOfDays == 1) {
			return getString(R.string.tomorrow_text);
		} else if (numberOfDays == -1) {
			return getString(R.string.yesterday_text);
		} else if (numberOfDays == 0) {
			return getString(R.string.today_text);
		} else {
			return PeriodUtils.getPeriodProjectedDaysLeftString(numberOfDays);
		}
	}

	private void updateRecyclerViewContent() {
		periodLogAdapter.updateContents(contentList);
		periodLogAdapter.notifyDataSetChanged();
	}

	/**
	 * The local list shadows the contentList field. Its four rows are last period, projected
	 * period, average cycle and average period length, added in that order and stored under
	 * summary_contents in slot 0.
	 */
	private void updateSummaryBoardContent() {
		Map<String, Object> m = contentList.get(0);
		ArrayList<PeriodLogAdapter.SummaryContent> contentList = new ArrayList<PeriodLogAdapter.SummaryContent>();
		contentList.add(getLastPeriodContent());
		contentList.add(getProjectedPeriodContent());
		contentList.add(getAverageCycleDaysContent());
		contentList.add(getAveragePeriodLengthContent());
		m.put("summary_contents", contentList);
	}

	private PeriodLogAdapter.SummaryContent getLastPeriodContent() {
		String dateString = "";
		String daysAgo = "";
		Periods lastPeriodStart = Periods.getLastPeriodStart();
		// With no logged start, the row shows the none string and a zero-day count instead of a
		// date difference.
		if (lastPeriodStart != null) {
			int daysFromToday = CalendarViewUtils.getDifferenceInDaysWithoutAbs(CalendarViewUtils
					.getCalendarFromYyyymmdd(lastPeriodStart.getYyyymmdd()), CommonUtils.getTodayCalendar());
			dateString = CalendarViewUtils.getDateString(lastPeriodStart.getYyyymmdd(), true);
			daysAgo = getDaysAgoText(daysFromToday);
		} else {
			dateString = getString(R.string.none);
			daysAgo = getString(R.string.days_ago_text, 0);
		}
		return new PeriodLogAdapter.SummaryContent(getString(R.string.activity_notes_last_period), dateString, daysAgo);
	}

	private PeriodLogAdapter.SummaryContent getProjectedPeriodContent() {
		String dateString = "";
		String projectedDaysLeft = "";
		// During pregnancy, or when the last start is fresh from a pregnancy, no projection is
		// shown. The row gets the none string and a zero days-left string, the same as when no
		// next period can be computed.
		if (isInPregnancyMode || isFreshFromPregnancy) {
			dateString = getString(R.string.none);
			projectedDaysLeft = CommonUtils.getDaysLeftString(0);
		} else {
			Calendar calendar = PeriodUtils.getNextPeriodCalendar();
			if (calendar != null) {
				dateString = CalendarViewUtils.getDateString(calendar, true);
				int daysLeft = PeriodUtils.getDaysLeft();
				projectedDaysLeft = getProjectedDaysString(daysLeft);
			} else {
				dateString = getString(R.string.none);
				projectedDaysLeft = CommonUtils.getDaysLeftString(0);
			}
		}
		return new PeriodLogAdapter.SummaryContent(getString(R.string.projected_next_period_text), dateString,
				projectedDaysLeft);
	}

	private PeriodLogAdapter.SummaryContent getAverageCycleDaysContent() {
		int averageCycleDays;
		// The average is reported as 0 during or fresh from pregnancy, and when no start is
		// logged; otherwise it comes from the application.
		if (isInPregnancyMode || isFreshFromPregnancy) {
			averageCycleDays = 0;
		} else if (Periods.getLastPeriodStart() == null) {
			averageCycleDays = 0;
		} else {
			averageCycleDays = ApplicationPeriodTrackerLite.getAverageCycleLength();
		}
		return new PeriodLogAdapter.SummaryContent(getString(R.string.average_cycle_length_text),
				CommonUtils.getDaysString(averageCycleDays), "");
	}

	private PeriodLogAdapter.SummaryContent getAveragePeriodLengthContent() {
		int averagePeriodLength = PeriodUtils.getAveragePeriodLength();
		return new PeriodLogAdapter.SummaryContent(getString(R.string.average_period_length_text),
				CommonUtils.getDaysString(averagePeriodLength), "");
	}

	/**
	 * Shows the date picker for a new period start; the chosen date is saved by
	 * {@link #dateSaveClick(int)}.
	 */
	public void onAddClick(View view) {
		Calendar cal = Calendar.getInstance();
		// One fragment is created and reused, so its save listener is attached only once. The
		// listener parses the picked date as an int before passing it to dateSaveClick.
		if (datePickerFragment == null) {
			datePickerFragment = new DatePickerFragment();
			datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int date = Integer.valueOf(datePickerFragment.getDate());
					dateSaveClick(date);
				}
			}, null);
		}
		// The isAdded check keeps a second tap from showing the picker twice. Each time it is
		// shown, the title is reset and the date is preset to today.
		if(!datePickerFragment.isAdded()) {
			datePickerFragment.changeTitle(getString(R.string.time_picker_choose_start));
			datePickerFragment.setYYYYMMDD(CalendarViewUtils.getYyyymmddFromCalendar(cal)+"");
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}

	private void showLutealChangeAlert(final int lutealDays) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// lutealDays fills both placeholders of the message, and only the yes button stores it
		// through setOvulation.
		adb.setMessage(getString(R.string.ttc_luteal_change_text, lutealDays, lutealDays));
		adb.setNegativeButton(getString(R.string.no_text), null);
		adb.setPositiveButton(getString(R.string.yes_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationPeriodTrackerLite.setOvulation(lutealDays);
			}
		});
		AlertDialog ad = adb.create();
		ad.show();
	}

	private final BroadcastReceiver ttcLutealChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle intentData = intent.getExtras();
			if (intentData != null) {
				// Bundle.getInt returns 0 when the luteal_value key is missing, so the alert would
				// then offer 0 days.
				int lutealDays = intentData.getInt("luteal_value");
				showLutealChangeAlert(lutealDays);
			}
		}
	};

	private final BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes in the same order as onResume: reload slot 1, rebuild the summary, then
			// notify the adapter.
			changeViewPastOrFuture();
			updateSummaryBoardContent();
			updateRecyclerViewContent();
		}
	};

	private final BroadcastReceiver companionLoggedOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Jumps to the get-started flow only when the database has no data left.
			if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
				jumpToGetStarted();
			}
		}
	};

	public void onClickDownloadDeluxe(View v) {
		// Opens the store app's details page; if no activity handles the market scheme, it retries
		// with the web store address.
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe"));
			startActivity(i);
		}
	}

	/**
	 * Both subscription-related receivers only re-run the ad setup, which hides or builds the
	 * banner depending on patron status.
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

	private final PeriodLogAdapter.PeriodLogAdapterCallback callbackListener = new PeriodLogAdapter.PeriodLogAdapterCallback() {

		@Override
		public void OnClickPeriodRow(Periods period) {
			if (period != null) {
				int yyyymmdd = period.getYyyymmdd();
				// Pregnancy rows open pregnancy mode only for the current pregnancy, meaning
				// pregnancy mode is on and the row's date matches the last pregnancy; other
				// pregnancy rows open the edit screen with their date. All other types open the
				// period editor with date and id.
				if(period.getType() == 3){
					if (isInPregnancyMode
							&& ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy().getYyyymmdd()
							== yyyymmdd) {
						Intent i = new Intent(ActivityPeriodLog.this, ActivityPregnancyMode.class);
						startActivity(i);
					} else {
						Intent i = new Intent(ActivityPeriodLog.this, ActivityEditPregnancy.class);
						i.putExtra("pregnancy_yyyymmdd", yyyymmdd);
						startActivity(i);
					}
				} else {
					Intent intent = new Intent(ActivityPeriodLog.this, ActivityEditPeriod.class);
					intent.putExtra("yyyymmdd", yyyymmdd);
					intent.putExtra("id", period.getId());
					startActivity(intent);
				}
			}
		}

		@Override
		public void OnClickDeletePeriod(int position) {
			deleteClick(position);
		}

		@Override
		public void OnUpdatePeriodsList(int type) {
			// 0 switches to past and 1 to future, while any other value only refreshes the adapter
			// with unchanged contents.
			switch (type) {
			case 0:
				loadPast();
				break;
			case 1:
				loadFuture();
				break;
			default:
				break;
			}
			updateRecyclerViewContent();
		}

	};

	/**
	 * Passed to the remove-ads view, which can post a message to open the join page.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);

	private void loadJoinPatronPage() {
		Intent webIntent = new Intent(this, JoinPatronActivity.class);
		// The join URL is requested with the "ads" argument and passed to the web screen as
		// join_patron_url.
		String url = PatronSubscriptionEngine.getJoinPatronURL("ads");
		webIntent.putExtra("join_patron_url", url);
		this.startActivity(webIntent);
	}

	private void updateUIForPatronSubscription() {
		if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
			processAdView();
		}
	}

	private void processAdView() {
		final LinearLayout adsLayoutContainer = findViewById(R.id.include_ads);
		// Patrons get the container hidden and any existing banner removed and destroyed.
		// Non-patrons get a banner built only once, while adView is null, so repeated resumes do
		// not stack views.
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			// section 1: if has subscription
			adsLayoutContainer.setVisibility(View.GONE);
			if (adView != null) {
				adsLayoutContainer.removeAllViews();
				adView.destroy();
				adView = null;
			}
		} else {
			// section 2: if does not have subscription
			if (adView == null && adsLayoutContainer != null) {
				adView = DFPAdViewHelper.getSharedInstance().generateAdView(this,
						DFPAdViewHelper.getSharedInstance().getAdID(false));
				adView.setLayoutParams(adsLayoutContainer.getLayoutParams());
				// The container is shown only after an ad loads and hidden again on failure, so it
				// stays in its previous state until one of these callbacks fires.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adsLayoutContainer.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdFailedToLoad(LoadAdError errorCode) {
						adsLayoutContainer.setVisibility(View.GONE);
					}
				});
				adsLayoutContainer.addView(adView);
				// add the remove ads option view
				adsLayoutContainer.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));
				AdManagerAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();
				// Without an ad request the banner is added but never loaded, so its visibility is
				// left unchanged.
				if (adRequest != null) {
					adView.loadAd(adRequest);
				}
			}
		}
	}

	/**
	 * Holds the activity through a weak reference, so a pending message does not keep a destroyed
	 * screen in memory. Any message, whatever its contents, opens the join page if the activity is
	 * still reachable and is dropped otherwise.
	 */
	private static class ClickHandler extends Handler {

		WeakReference<ActivityPeriodLog> parentReference;

		public ClickHandler(ActivityPeriodLog parent) {
			parentReference = new WeakReference<ActivityPeriodLog>(parent);
		}

		@Override
		public void handleMessage(Message message) {
			ActivityPeriodLog parent = parentReference.get();
			if (parent != null) {
				parent.loadJoinPatronPage();
			}
		}
	}
}
