package com.solberix.tracker.social.activity;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.solberix.tracker.utils.DisplayLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge exposed to a WebView's JavaScript. Messages are parsed here and passed to a Handler,
 * which runs them on that handler's own thread.
 */
public class NativeAppInterface {

	/** The TAG. */
	private final String TAG = "**** NativeAppInterface";

	/** The handler receiving the messages posted from the WebView. */
	private volatile Handler handler;

	/**
	 * Set the handler to handle the messages sent from the WebView.
	 * 
	 * @param handler
	 */
	public void setResponseHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Parses the JSON message posted from JavaScript and forwards it to the
	 * handler when it is addressed to "menu_webview" or "native_app".
	 * 
	 * @param command
	 *            the JSON message
	 */
	@JavascriptInterface
	public void postMessage(String command) {
		DisplayLogger.instance().debugLog(true, TAG, "postMessage");
		/*
		 * "to" value menu_webview
		{"type":"message","to":"menu_webview","treatmentId":"REPLACE_THIS","active":false}
		"to" value native_app
		{"type":"message","to":"native_app","pageName":"affirmation","treatmentId":"REPLACE_THIS","affirmations":"REPLACE_THIS","lastClicked":"REPLACE_THIS"}
		*/
		final Handler responseHandler = handler;
		if (responseHandler != null) {
			DisplayLogger.instance().debugLog(true, TAG, "handler not null");
			Message toSocialWebService;
			try {
				JSONObject obj = new JSONObject(command);
				// A message with no "to" key throws JSONException here, so it is dropped with only
				// a stack trace.
				String toValue = obj.getString("to");
				DisplayLogger.instance().debugLog(true, TAG, "postMessage:toValue->"+toValue);
				// The target match ignores case. Any other target is ignored without notice.
				if( toValue != null && (toValue.equalsIgnoreCase("menu_webview")||
						toValue.equalsIgnoreCase("native_app"))){
					toSocialWebService = responseHandler.obtainMessage();
					toSocialWebService.obj = obj;
					responseHandler.sendMessage(toSocialWebService);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroy() {
		DisplayLogger.instance().debugLog(true, TAG, "destroy");
		// After this, postMessage finds no handler and does nothing.
		handler = null;
	}
}
