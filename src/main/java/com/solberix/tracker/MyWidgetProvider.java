package com.solberix.tracker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.solberix.tracker.utils.WidgetUpdater;

/**
 * Home screen period widget. The views come from WidgetUpdater, built from the widget data saved
 * in the preferences.
 */
public class MyWidgetProvider extends AppWidgetProvider {

    /**
     * The first update also fills the widget data once. The long pending WidgetWorker request
     * keeps WorkManager's own receivers enabled: their enabling and disabling would otherwise send
     * the widget a fresh update each time, over and over. It is enqueued with KEEP, so asking again
     * on every update leaves the queued one in place.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetWorker.startWorkaroundPendingWork(context);
        WidgetUpdater.applyWidgetUpgradeOnce(context);
        WidgetUpdater.updateWidgetViews(context, appWidgetIds);
    }

    /**
     * The last widget was removed.
     */
    @Override
    public void onDisabled(Context context) {
        WidgetWorker.cancelWorkaroundPendingWork(context);
    }
}
