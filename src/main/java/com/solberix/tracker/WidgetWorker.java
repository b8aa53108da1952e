/*
 * Runs WidgetWorker jobs through WorkManager in two ways: one-off widget update requests that each
 * carry an app widget id, and a single unique request named pending_work that can be started,
 * cancelled and queried. doWork only checks that an id was supplied and reports success or
 * failure. The pending_work request uses KEEP, so the first enqueued request stays in place until
 * it is cancelled or finishes.
 */
package com.solberix.tracker;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class WidgetWorker extends Worker {

    public static String LOG_TAG = "--WidgetWorker";

    public WidgetWorker(Context context,
                        WorkerParameters workerParams) {
        super(context, workerParams);
    }
    @Override
    public Result doWork() {

        Log.d(LOG_TAG, "doWork()");
        int appWidgetId = getInputData().getInt("app_widget_id", -1);
        // -1 is the default when app_widget_id is absent, as in the pending_work request, which is
        // built without input data.
        if (appWidgetId == -1) {
            return Result.failure();
        }

        return Result.success();
    }

    public static void startWorkaroundPendingWork(Context context) {
        Log.d(LOG_TAG, "startWorkaroundPendingWork()");
        // The 5000-day delay keeps this request waiting rather than running. With KEEP, later
        // calls change nothing while the unique work is unfinished.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WidgetWorker.class)
                .setInitialDelay(5000, TimeUnit.DAYS)
                .build();

        WorkManager
                .getInstance(context)
                .enqueueUniqueWork("pending_work", ExistingWorkPolicy.KEEP, request);
    }

    public static void cancelWorkaroundPendingWork(Context context) {
        Log.d(LOG_TAG, "cancelWorkaroundPendingWork()");
        WorkManager
                .getInstance(context)
                .cancelUniqueWork("pending_work");
    }

    public static boolean hasPendingWork(Context context) {
        Log.d(LOG_TAG, "cancelWorkaroundPendingWork()");
        try {
            // get() blocks the calling thread until WorkManager answers. Any state that is not
            // finished, such as enqueued, blocked or running, counts as pending, and a failed
            // query returns false.
            List<WorkInfo> infos = WorkManager
                    .getInstance(context)
                    .getWorkInfosForUniqueWork("pending_work")
                    .get();
            for (WorkInfo info : infos) {
                if (!info.getState().isFinished()) {
                    return true;
                }
            }
            return false;
        } catch (ExecutionException e) {
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void enqueueWidgetUpdate(Context context, int[] appWidgetId) {
        // Each id gets its own request that is not unique, so two calls with the same id enqueue
        // two requests, and an empty array enqueues nothing.
        for (int i: appWidgetId) {
            Log.d(LOG_TAG, "enqueueWidgetUpdate() " + i);

            Data inputData = new Data.Builder()
                    .putInt("app_widget_id", i)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WidgetWorker.class)
                    .setConstraints(Constraints.NONE)
                    .setInputData(inputData)
                    .build();

            WorkManager
                    .getInstance(context)
                    .enqueue(request);
        }
    }
}
