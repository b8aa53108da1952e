/*
 * Refreshes the app's home-screen widgets from data kept in SharedPreferences. saveWidgetData
 * gathers the current pregnancy or period state from the app and stores it. updateWidgetViews
 * reads that store, computes one WidgetPeriodInfo for today and builds a RemoteViews for each
 * widget id, choosing the layout by mode. A save has to come before a refresh, because the refresh
 * reads only the stored values; applyWidgetUpgradeOnce runs both once, behind a preference flag.
 */
package com.solberix.tracker.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.MyWidgetProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivitySplash;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PregnancyModeManager;

import java.util.Calendar;

public class WidgetUpdater {
  private static final String LOG_TAG = "--WidgetUpdater";

  /**
   * Builds the RemoteViews for a single widget id in its constructor. The instance is used only to
   * hand the finished views to AppWidgetManager.
   */
  private static class Widget {
    private final int widgetID;
    private final Context context;
    private final RemoteViews remoteViewsInstance;

    private Widget(Context context, int widgetID, WidgetPeriodInfo widgetPeriodInfo) {
      this.widgetID = widgetID;
      this.context = context;
      WidgetPeriodInfo.Mode mode = widgetPeriodInfo.getPeriodMode();
      // Each mode picks its own layout and root view for the tap action. REGULAR_DAY, and any mode
      // not listed, falls to the default non-period layout.
      switch (mode) {
        case PERIOD_DAY:
          remoteViewsInstance =
                  new RemoteViews(context.getPackageName(), R.layout.widget_layout_perioddays);
          //Tapping the widget opens ActivitySplash
          remoteViewsInstance.setOnClickPendingIntent(R.id.root_appwidget_perioddays,
                  createPendingIntent());
          updateRemoteViewWithPeriodDaysData(WidgetPeriodInfo.getPeriodDay(widgetPeriodInfo));
          break;
        case PREGNANCY:
          remoteViewsInstance =
                  new RemoteViews(context.getPackageName(), R.layout.widget_layout_pregnancy);
          //Tapping the widget opens ActivitySplash
          remoteViewsInstance.setOnClickPendingIntent(R.id.root_appwidget_pregnancy,
                  createPendingIntent());
          updateRemoteViewWithPregnancy(WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfo),
                  WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfo));
          break;
        case FERTILE:
          remoteViewsInstance =
                  new RemoteViews(context.getPackageName(), R.layout.widget_layout_fertiledays);
          //Tapping the widget opens ActivitySplash
          remoteViewsInstance.setOnClickPendingIntent(R.id.root_appwidget_fertiledays,
                  createPendingIntent());
          updateRemoteViewWithFertileDaysData(WidgetPeriodInfo.getDaysLeft(widgetPeriodInfo));
          break;
        default:
          remoteViewsInstance =
                  new RemoteViews(context.getPackageName(), R.layout.widget_layout_nonperioddays);
          //Tapping the widget opens ActivitySplash
          remoteViewsInstance.setOnClickPendingIntent(R.id.root_appwidget_nonperioddays,
                  createPendingIntent());
          updateRemoteViewWithNonPeriodDaysData(WidgetPeriodInfo.getDaysLeft(widgetPeriodInfo));
          break;
      }
    }

    private void updateRemoteViewWithPregnancy(int pregnancyDays, int pregnancyWeeks) {
      Log.d(LOG_TAG, "updateRemoteViewWithPregnancy pregnancyDays->" + pregnancyDays);
      Log.d(LOG_TAG, "updateRemoteViewWithPregnancy pregnancyWeeks->" + pregnancyWeeks);
      remoteViewsInstance.setTextViewText(R.id.text_appwidget_pregnancy_weeks, "W" + pregnancyWeeks);
      remoteViewsInstance.setTextViewText(R.id.text_appwidget_pregnancy_days, "D" + pregnancyDays);
    }

    private void updateRemoteViewWithPeriodDaysData(int periodDay) {
      Log.d(LOG_TAG, "updateRemoteViewWithPeriodDaysData->" + periodDay);
      remoteViewsInstance.setTextViewText(R.id.text_appwidget_periodday, String.valueOf(periodDay));
      int textColor;
      textColor = -12775936;
      remoteViewsInstance.setTextColor(R.id.text_appwidget_periodday, textColor);
    }

    private void updateRemoteViewWithFertileDaysData(int daysLeft) {
      Log.d(LOG_TAG, "updateRemoteViewWithFertileDaysData->" + daysLeft);
      remoteViewsInstance.setTextViewText(R.id.text_appwidget_fertile_day, String.valueOf(daysLeft));
    }

    private void updateRemoteViewWithNonPeriodDaysData(int daysLeft) {
      Log.d(LOG_TAG, "updateRemoteViewWithNonPeriodDaysData->" + daysLeft);
      int textColor;
      // Non-negative counts and negative counts get different fixed colors.
      if (daysLeft>=0) {
        textColor = -12775936;
      } else {
        textColor = -6094579;
      }
      remoteViewsInstance.setTextColor(R.id.text_appwidget_day, textColor);
      remoteViewsInstance.setTextViewText(R.id.text_appwidget_day, String.valueOf(daysLeft));
    }

    /**
     * Both branches make the same request code 0 and the same intent, so every widget shares one
     * PendingIntent, and FLAG_UPDATE_CURRENT refreshes it. From API 31 Android requires an
     * explicit mutability flag, hence FLAG_IMMUTABLE.
     */
    private PendingIntent createPendingIntent() {
      Intent activityIntent;
      PendingIntent mvLayoutPendingIntent;
      if( android.os.Build.VERSION.SDK_INT < 31){
        activityIntent = new Intent(context, ActivitySplash.class);
        mvLayoutPendingIntent = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      }else{

        activityIntent = new Intent(context, ActivitySplash.class);

        mvLayoutPendingIntent = PendingIntent.getActivity(context,0,activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

      }

      return mvLayoutPendingIntent;
    }

    public int getWidgetID() {
      return widgetID;
    }

    public RemoteViews getRemoteViewInstance() {
      return remoteViewsInstance;
    }
  }

  public static void updateWidgetViews(Context context, int[] appWidgetIds) {
    Log.d(LOG_TAG,"updateWidgetViews");
    // This preferences name must match the one applyWidgetUpgradeOnce writes to, or the widget
    // reads only defaults.
    SharedPreferences sp = context.getSharedPreferences("PeriodTrackerLite", Context.MODE_PRIVATE);
    PeriodCountdownData periodCountdownData = WidgetSharedPreferencesData.getCountdownData(sp);
    // The same info is shown on every widget instance
    Calendar todayCalendar = Calendar.getInstance();
    // Replaces the shared generator's data before use. Today's Calendar is then altered by
    // generateDataForDay.
    WidgetPeriodInfo widgetPeriodInfo = WidgetPeriodInfoGenerator.getInstance(periodCountdownData).generateDataForDay(todayCalendar);
    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    // An empty id array updates nothing.
    for (int appWidgetId : appWidgetIds) {
      Widget w = new Widget(
              context,
              appWidgetId,
              widgetPeriodInfo
              );
      // Instruct the widget manager to update the widget
      appWidgetManager.updateAppWidget(appWidgetId, w.getRemoteViewInstance());
    }
  }

  public static void updateWidgetAfterDataChanges(Context context) {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
    // Collects the ids of every placed widget of this provider so all of them refresh.
    int[] appWidgetIds = widgetManager.getAppWidgetIds(
            new ComponentName(context, MyWidgetProvider.class));
    updateWidgetViews(context, appWidgetIds);
  }

  public static void applyWidgetUpgradeOnce(Context context) {
    SharedPreferences sp = context.getSharedPreferences("PeriodTrackerLite", Context.MODE_PRIVATE);
    // The flag is set only after the save and the refresh finish. If either throws, the flag stays
    // false and the next call tries again.
    if (!sp.getBoolean("HAS_SAVED_WIDGET_DATA_IN_SP", false)) {
      Log.d(LOG_TAG, "saving to shared preferences");
      saveAllDataForWidgetToSharedPreferences(sp);
      updateWidgetAfterDataChanges(context);
      sp.edit().putBoolean("HAS_SAVED_WIDGET_DATA_IN_SP", true).apply();
    }
  }

  public static void saveAllDataForWidgetToSharedPreferences(SharedPreferences sp) {
    Log.d(LOG_TAG, "saveAllDataForWidgetToSharedPreferences");
    saveWidgetData(sp);
  }

  //Call whenever the widget info in shared preferences needs to be updated
  public static void saveWidgetData(SharedPreferences sp) {
    Log.d(LOG_TAG, "saveWidgetInfoToSharedPreferences");
    // Pregnancy mode stores only the due date; every other widget field is reset to -1.
    if (PregnancyModeManager.isPregnancyMode()) {
      WidgetSharedPreferencesData.saveWithPregnancyInfo(sp, PregnancyModeManager.getEstimatedBabyDate());
    } else {
      Periods lastPeriod = Periods.getLastPeriodStart();
      Periods lastPeriodEnd = Periods.getLastPeriodEnd();
      // A missing start or end period becomes -1, the sentinel the generator checks.
      int lastPeriodStartYYYYMMDD = (lastPeriod != null) ? lastPeriod.getYyyymmdd() : -1;
      int lastPeriodEndYYYYMMDD = (lastPeriodEnd != null) ? lastPeriodEnd.getYyyymmdd() : -1;
      int ovulationYYYYMMDD = -1;
      // Ovulation is computed only when a last period start exists; otherwise it stays -1 and no
      // day counts as fertile.
      if (lastPeriod!=null) {
        ovulationYYYYMMDD =
                PeriodUtils.getOvulationYyyymmddForPeriod(
                        Periods.getLastPeriodStart().getYyyymmdd(),
                        ApplicationPeriodTrackerLite.isTTCModeEnabled());
      }
      Calendar nextCalendar = PeriodUtils.getNextPeriodCalendar();
      int nextPeriodStartYYYYMMDD =
              (nextCalendar!=null)? CalendarViewUtils.getYyyymmddFromCalendar(nextCalendar) : -1;
      WidgetSharedPreferencesData.
              saveWithPeriodInfo(sp, lastPeriodStartYYYYMMDD,
                      ApplicationPeriodTrackerLite.getDefaultPeriodLength(),
                      ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit(),
                      lastPeriodEndYYYYMMDD, ovulationYYYYMMDD,
                      nextPeriodStartYYYYMMDD);
    }
  }

}
