/*
 * Hosts the page that renders TTC charts and relays its callbacks back into the app.
 * startupWebView registers the WebViewJavaScriptInterface bridge, hands it the ResponseHandler,
 * enables script and file access and loads the page; page script then calls bridge methods, which
 * post maps to ResponseHandler. That handler turns chart image results into local broadcasts and
 * stores other payloads as ovulation data. runJavascriptFunction is the reverse path, calling
 * named page functions.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.DisplayLogger;

import java.lang.ref.WeakReference;
import java.util.Map;

public class TTCWebView extends WebView {

    /**
     * Shared instance from getInstance; once it exists, the context passed on later calls is
     * ignored.
     */
    private static TTCWebView instance;

    private final WebViewJavaScriptInterface jsInterface;
    private Handler responseHandler;

    public TTCWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Built on the constructing thread, so bridge callbacks, which arrive on a WebView
        // background thread, are handled on this thread's looper.
        responseHandler = new ResponseHandler(this);
        this.jsInterface = new WebViewJavaScriptInterface(context);
    }

    public TTCWebView(Context context) {
        super(context);
        responseHandler = new ResponseHandler(this);
        this.jsInterface = new WebViewJavaScriptInterface(context);
    }

    public static TTCWebView getInstance(Context context) {

        if (instance == null) {
            instance = new TTCWebView(context);
        }

        return instance;
    }


    public void startupWebView(String pageAssetName) {
        // Registered before loadUrl so the page finds the object named Android when it loads.
        this.addJavascriptInterface(this.jsInterface, "Android");
        this.jsInterface.setResponseHandler(responseHandler);

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setAllowFileAccessFromFileURLs(true);

        this.loadUrl(pageAssetName);
    }

    public void runJavascriptFunction(String funcName, Object[] parameters) {

        String paramsString = "";

        if (parameters != null && parameters.length > 0) {
            for (int i = 0; i < parameters.length; i++) {
                // Parameters are joined through toString with no quoting, so strings must arrive
                // as JavaScript literals: funcName draw with {1, "'a'"} runs
                // javascript:draw(1,'a'); null or empty parameters give draw().
                paramsString = paramsString + parameters[i] + ",";

            }

            // Drops the trailing comma.
            paramsString = paramsString.substring(0, (paramsString.length() - 1));
        }

        this.loadUrl("javascript:" + funcName + "(" + paramsString + ")");
    }

    private static class ResponseHandler extends Handler {
        private final WeakReference<TTCWebView> parentRefView;

        public ResponseHandler(TTCWebView parentView) {
            parentRefView = new WeakReference<>(parentView);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                Map<String, String> data = (Map<String, String>) msg.obj;

                DisplayLogger.instance().debugLog(true, "TTCWebView", "after response handleMessage->" + data);

                if (data != null) {

                    // Only the two chart image types are broadcast, each under its own action with
                    // the payload in response_data.
                    if (data.get("type").equalsIgnoreCase("chart_image")) {

                        Intent intent = new Intent("TTCChartImageLoaded");
                        intent.putExtra("response_data", data.get("data"));

                        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);

                    } else if (data.get("type").equalsIgnoreCase("chart_image_count")) {

                        Intent intent = new Intent("TTCChartImageCount");
                        intent.putExtra("response_data", data.get("data"));

                        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);

                    } else if (data.containsKey("data")) {

                        // Reached by the all type from set_ovulations; the chart end and
                        // chart_loaded messages carry no data key and match none of these
                        // branches.
                        TTCOvulationsUpdateManager.getInstance().saveOvulationData(data.get("data"));
                    }
                }
            }
        }
    }



}
