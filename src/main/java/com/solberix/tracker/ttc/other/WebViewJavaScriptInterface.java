/*
 * Exposes the methods that page script may call on the bridge object. Each @JavascriptInterface
 * method copies its arguments into a new map whose type key names the event, then posts that map
 * as a message through the handler given to setResponseHandler, which moves handling off the
 * WebView's bridge thread. setResponseHandler has to be called before the page calls any of them.
 * Toasts, dialogs and logging use the context given at construction.
 */
package com.solberix.tracker.ttc.other;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.HashMap;
import java.util.Map;

public class WebViewJavaScriptInterface {
    private Context		mContext;
    /**
     * Set by TTCWebView.startupWebView; every bridge method posts through it.
     */
    private Handler		handler;

    /** Instantiate the interface and set the context */
    public WebViewJavaScriptInterface(Context c) {
        mContext = c;
    }

    public void setResponseHandler(Handler toSet) {
        this.handler = toSet;
    }

    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    public void openAndroidDialog(String string) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mContext);
        dlgAlert.setTitle("WORKING");
        dlgAlert.setMessage(string);
        dlgAlert.show();
    }

    public void processReturnValue(String s) {
        Log.d("MyJavaScriptInterface", "s->" + s);
    }

    @JavascriptInterface
    public void set_ovulations(String data) {
        DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "set_ovulations:data->" + data);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "all");
        dataMap.put("data", data);

        // obtainMessage takes a pooled Message already targeted at handler.
        Message m = handler.obtainMessage();
        m.obj = dataMap;
        handler.sendMessage(m);
    }

    @JavascriptInterface
    public void set_chart_images_count(String data) {

        DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "set_chart_images_count");

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "chart_image_count");
        dataMap.put("data", data);

        Message m = handler.obtainMessage();
        m.obj = dataMap;
        handler.sendMessage(m);
    }

    @JavascriptInterface
    public void set_chart_image(String data) {
        DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "set_chart_image");
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "chart_image");
        dataMap.put("data", data);

        Message m = handler.obtainMessage();
        m.obj = dataMap;
        handler.sendMessage(m);
    }

    @JavascriptInterface
    public void left_end_of_chart_reached(String startYyyymmdd, String endYyyymmdd) {
        DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "left_end_of_chart_reached");

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "left_end_of_chart_reached");
        dataMap.put("from_yyyymmdd", startYyyymmdd);
        dataMap.put("to_yyyymmdd", endYyyymmdd);

        Message m = handler.obtainMessage();
        m.obj = dataMap;
        handler.sendMessage(m);
    }

    @JavascriptInterface
    public void right_end_of_chart_reached(String startYyyymmdd, String endYyyymmdd) {
        DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "right_end_of_chart_reached");

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "right_end_of_chart_reached");
        dataMap.put("from_yyyymmdd", startYyyymmdd);
        dataMap.put("to_yyyymmdd", endYyyymmdd);

        Message m = handler.obtainMessage();
        m.obj = dataMap;
        handler.sendMessage(m);
    }

    @JavascriptInterface
    public void chart_loaded() {
        DisplayLogger.instance().debugLog(true, "WebViewJavaScriptInterface", "chart_loaded");

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("type", "chart_loaded");

        Message m = handler.obtainMessage();
        m.obj = dataMap;
        handler.sendMessage(m);
    }
}
