package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

/**
 * Tells ApplicationPeriodTrackerLite when the app comes to the foreground (its first activity
 * starts, and at launch) and when it goes to the background (its last started activity stops).
 * A stop for a configuration change, such as a rotation, is not a trip to the background.
 */
public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {
    private int startedActivities;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && ApplicationPeriodTrackerLite.isFromBackground()) {
            ApplicationPeriodTrackerLite.performResumeOperation();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            ApplicationPeriodTrackerLite.performToBackgroundOperation();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
