/*
 * Base background task for S3 uploads that carries the result handler and the server time string.
 * On the UI thread, onPreExecute loads the application's shared client manager into s3ClientMgr
 * and sets its clock offset. Subclass doInBackground methods rely on that field, so they are
 * null-dependent on the base onPreExecute having run first. onPostExecute wraps the result map in
 * a Message for the handler.
 */
package com.solberix.tracker.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.util.Date;
import java.util.Map;

public abstract class S3Uploader extends AsyncTask<Object, Void, Map<String, String>>
{
    protected AmazonClientManager s3ClientMgr;
    protected Handler resultHandler;
    protected String serverTime;

    public S3Uploader(Handler h, String sTime)
    {
        resultHandler = h;
        serverTime = sTime;
    }

    protected void onPreExecute ()
    {
        s3ClientMgr = ApplicationPeriodTrackerLite.getAmazonClientMgr();
        Date serverDate = convertStringTimeToDate(serverTime);
        // The offset is in milliseconds, device time minus server time, and is 0 when the server
        // time does not parse.
        int timeOffset = (int)timeDifference(new Date(), serverDate);
        s3ClientMgr.setTimeOffset(timeOffset);
    }

    // This is now running in a background thread, this is the actual method to run in the background.
    protected abstract Map<String, String> doInBackground(Object... params);

    protected void onPostExecute(Map<String, String> result)
    {
        // Only obj is set and what stays 0, so the handler must tell results apart by the map
        // contents.
        Message msg = new Message();
        msg.obj = result;
        resultHandler.sendMessage(msg);
    }

    protected Date convertStringTimeToDate(String serverTime)
    {
        return WebServiceManager.convertServerStringTimeToDate(serverTime);
    }

    /**
     * Returns date1 minus date2 in milliseconds, positive when date1 is later, and 0 if either
     * date is null.
     */
    protected long timeDifference (Date date1, Date date2)
    {
        long result = 0;
        if (date1 != null && date2 != null)
        {
            result = (date1.getTime() - date2.getTime());
        }

        return result;
    }
}
