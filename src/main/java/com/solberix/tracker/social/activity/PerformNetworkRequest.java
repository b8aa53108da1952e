/*
 * Runs one SocialHttpClient request off the main thread and delivers its SocialHttpResponse to a
 * SocialWebServiceHandler as a message payload. doInBackground runs the request, onPostExecute
 * forwards the result, and onCancelled clears the handler's callback instead.
 */
package com.solberix.tracker.social.activity;

import android.os.AsyncTask;
import android.os.Message;

import com.solberix.tracker.utils.DisplayLogger;

/** The NetworkRequest. */
public class PerformNetworkRequest extends AsyncTask<SocialHttpClient , Void, SocialHttpResponse> {
	
	/** The response handler. */
	private SocialWebServiceHandler responeHandler;
	
	/**
	 * Instantiates a new network request.
	 *
	 * @param responeHandler the response handler
	 */
	public PerformNetworkRequest(SocialWebServiceHandler responeHandler){
		this.responeHandler = responeHandler;
	}
	
	/**
	 * Get SocialWebServiceHandler
	 *
	 * @return SocialWebServiceHandler
	 */
	public SocialWebServiceHandler getHandler(){
		return this.responeHandler;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	
	@Override
	protected SocialHttpResponse doInBackground(SocialHttpClient... httpClients) {
		// execute must receive at least one client; only the first is run and any others are
		// ignored.
		SocialHttpClient httpClient = httpClients[0];
		SocialHttpResponse result = httpClient.executeRequest();
		 // The request is not interrupted; cancellation is checked only after it returns, so a
		 // cancelled task still finishes the call and then discards the response.
		 if (isCancelled()) {
             DisplayLogger.instance().debugLog(true,"**** PerformNetworkRequest",
                     "request cancelled->");
             result = null;
         }
		 return result;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(SocialHttpResponse result) {
		DisplayLogger.instance().debugLog(true,"**** PerformNetworkRequest",
                "onPostExecute-> result: " + result);

		Message msg = new Message();
		// The handler reads the response from msg.obj.
		msg.obj = result;
		this.responeHandler.sendMessage(msg);
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		DisplayLogger.instance().debugLog(true,"**** PerformNetworkRequest",
                "onCancelled->");
		// After cancel, AsyncTask calls this instead of onPostExecute, so no response message is
		// sent; the handler's callback is set to null.
		this.responeHandler.setSocialWebServiceManagerCallback(null);
	}
}
