/*
 * Shows charts drawn by JavaScript in the page at TTCManager.TTC_CHART_HTML_URL. setupWebView
 * attaches a Java bridge under the name "Android" and enables scripting and file access.
 * displayChart then either loads the page and draws once loading finishes, or calls the drawing
 * function on the page already shown. All calls into the page, including showing or hiding a
 * symptom series, go through runJavascriptFunction, which turns a function name and arguments into
 * a javascript: URL.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.WebViewJavaScriptInterface;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class ChartWebView extends WebView {
    /**
     * Called from both constructors, so the bridge exists before setupWebView uses it.
     */
    private void init(Context context) {
        jsInterface = new WebViewJavaScriptInterface(context);
    }

    public ChartWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChartWebView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The bridge is registered on the WebView, and Android exposes it to pages loaded afterwards,
     * so this should run before displayChart with loadMode 0.
     */
    public void setupWebView(final Handler handler) {
        addJavascriptInterface(jsInterface, "Android");
        jsInterface.setResponseHandler(handler);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
    }

    /**
     * Each argument is written with its toString form and no added quotes, so callers pass values
     * whose text is already valid JavaScript. Example: name f with args {a, 3} gives "a,3," then
     * "a,3", then javascript:f(a,3). With null or empty args the call is f().
     */
    public void runJavascriptFunction(String functionName, Object[] args) {
        String params = "";
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                params += args[i] + ",";
                DisplayLogger.instance().debugLog(true, "ChartWebView", "params->" + args[i]);
            }
            params = params.substring(0, params.length() - 1);
        }
        String urlString = "javascript:" + functionName + "(" + params + ")";
        DisplayLogger.instance().debugLog(true, "ChartWebView", "urlString->" + urlString);
        loadUrl(urlString);
    }

    /**
     * Does nothing for null options; otherwise the map must hold a non-null "params" entry.
     * loadMode 0 loads the page first, any other value redraws on the current page.
     */
    public void displayChart(Map<String, Object> options, int loadMode) {
        if (options != null) {
            ArrayList<Integer> dates = (ArrayList<Integer>) options.get("period_dates_array");
            String sqlParams = options.get("params").toString();
            JSONObject obj = (JSONObject) options.get("options_object");

            if (loadMode == 0) {
                loadAndDrawChart(dates, sqlParams, obj);

            } else {//to just show completely updated chart
                updateChartInWebView(dates, sqlParams, obj);
            }
        }
    }

    public void updateSymptomChart(String functionName, boolean isActive) {
        Object[] args = new Object[]{functionName};
        if (isActive) {
            runJavascriptFunction("chart.show_symptom", args);
        } else {
            runJavascriptFunction("chart.hide_symptom", args);
        }
    }

    /**
     * The client stays installed, so every later finish of the chart URL (compared ignoring case)
     * redraws with the same captured data.
     */
    private void loadAndDrawChart(final ArrayList<Integer> dates, final String sqlParams, final JSONObject obj) {
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "onPageFinished options->" + obj);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                DisplayLogger.instance().debugLog(true, "ChartDataManager", "onPageFinished options->" + obj);
                if (url.equalsIgnoreCase(TTCManager.TTC_CHART_HTML_URL)) {
                    updateChartInWebView(dates, sqlParams, obj);
                }

            }
        });
        loadUrl(TTCManager.TTC_CHART_HTML_URL);
    }

    private void updateChartInWebView(ArrayList<Integer> dates, String sqlParams, JSONObject obj) {
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "updateChartInWebView options->" + obj);
        // ArrayList.toString yields text such as [1, 2] and JSONObject.toString yields JSON, so
        // both read as JavaScript literals; sqlParams is inserted as-is.
        runJavascriptFunction("TTCModule.load_chart", new Object[]{dates, sqlParams, obj});
    }

    private WebViewJavaScriptInterface jsInterface;
}
