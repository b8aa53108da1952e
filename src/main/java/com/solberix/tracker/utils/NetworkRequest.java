/*
 * Runs one GeneralHttpClient request off the main thread and hands the outcome to a Handler.
 * doInBackground calls executeRequest on the first client given to execute; onPostExecute then
 * sends a Message whose obj is the response map, while a cancelled task, cancelled by the caller
 * or after a failed request, reaches onCancelled and sends the REQUEST_CANCELLED code instead.
 */
package com.solberix.tracker.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Map;

public class NetworkRequest extends AsyncTask<GeneralHttpClient, Void, Map<String, Object>> {

    private Handler responseHandler = null;
    public NetworkRequest(Handler handler) {
        responseHandler = handler;

    }

    public Handler getHandler() {
        return responseHandler;
    }

    /**
     * Only httpClient[0] is used; any further clients are ignored.
     */
    @Override
    protected Map<String, Object> doInBackground(GeneralHttpClient... httpClient) {
        DisplayLogger.instance().debugLog(true, "NetworkRequest", "doInBackground->");
        Map<String, Object> mapResponse = null;
        if (isCancelled()) {
            return mapResponse;
        }
        try {
            mapResponse = httpClient[0].executeRequest();
        } catch(Exception e) {
            e.printStackTrace();
            // Cancelling here makes AsyncTask call onCancelled rather than onPostExecute, so the
            // handler gets REQUEST_CANCELLED instead of a null map.
            cancel(true);
            return null;
        }

        return mapResponse;
    }

    @Override
    protected void onPostExecute(Map<String, Object> response) {
        // we are in the main thread!
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DisplayLogger.instance().debugLog(true, "NetworkRequest", "doInBackground back in main thread->");
            DisplayLogger.instance().debugLog(true, "NetworkRequest", "doInBackground thread name->" + Looper.myLooper().getThread().getName());
        }

        // A null map returned by executeRequest without an exception is still sent, as a message
        // whose obj is null.
        Message handledMessage = new Message();
        handledMessage.obj = response;
        if (responseHandler != null) {
            responseHandler.sendMessage(handledMessage);
        }
    }

    @Override
    protected void onCancelled() {
        if (responseHandler != null) {
            responseHandler.sendEmptyMessage(GeneralHttpClient.REQUEST_CANCELLED);
        }
    }

}
