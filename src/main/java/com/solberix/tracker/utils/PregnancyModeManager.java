/*
 * Fetches two kinds of pregnancy article, one for the current week and a list for the elapsed
 * days, and keeps the parsed results in a shared singleton. getPregnancyArticles works out week
 * and day counts from the days left to the due date and starts both web requests, which report
 * back through one shared handler. The handler clears the matching pending-request field and sends
 * each reply to either the success path or the failure path, chosen by request name and HTTP
 * status. The success path fills the week map or the day list and then notifies the callback.
 * cancelRequests also drops the callback, so setCallback must be called again before results are
 * heard.
 */
package com.solberix.tracker.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.social.activity.UtilitiesHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>PregnancyModeManager<code/> class is the Manager class which has all
 * the logic to fetch and also show pregnancy article
 * 
 */
public class PregnancyModeManager {

	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static PregnancyModeManager instance;

	/**
	 * Non-null only while a request is in flight; the handler clears it when the reply arrives,
	 * and cancelRequests clears it too.
	 */
	private NetworkRequest weekArticleRequest;
	private NetworkRequest daysArticleRequest;

	/**
	 * One handler serves both requests; replies are told apart by their request_name entry.
	 */
	private final ArticleRequestHandler articleHandler = new ArticleRequestHandler(
			this);

	/**
	 * The week map holds title, body and photo; the day list holds one map per article with title,
	 * body, section and subtitle. The getters return these same objects, which are cleared and
	 * refilled on each reply.
	 */
	private Map<String, String> weekArticleContent = new HashMap<String, String>();
	private ArrayList<Map<String, String>> daysArticlesContent = new ArrayList<Map<String, String>>();

	private PregnancyModeManagerCallback callback;

	public static PregnancyModeManager getInstance() {

		if (instance == null) {
			instance = new PregnancyModeManager();
		}
		return instance;
	}

	/**
	 * Used to set the CallBack
	 * 
	 * @param c
	 *            CallBack
	 */
	public void setCallback(PregnancyModeManagerCallback c) {
		this.callback = c;
	}

	public Map<String, String> getWeekArticleContent() {
		return weekArticleContent;
	}

	public ArrayList<Map<String, String>> getDaysArticlesContent() {
		return daysArticlesContent;
	}

	public void cancelRequests() {

		if (weekArticleRequest != null) {
			weekArticleRequest.cancel(true);
			weekArticleRequest = null;
		}

		if (daysArticleRequest != null) {
			daysArticleRequest.cancel(true);
			daysArticleRequest = null;
		}

		callback = null;
	}

	public void getPregnancyArticles() {
		DisplayLogger.instance().debugLog(true, "PregnancyModeManager",
				"getPregnancyArticles");
		if (ApplicationPeriodTrackerLite.isPregnancyMode()) {

			Periods pregnancy = ApplicationPeriodTrackerLite
					.getDatabaseUtilities().getLastPregnancy();
			int weeks = 0;
			int days = 0;

			// With no pregnancy record both counts stay 0, so the week 0 and day 0 articles are
			// requested.
			if (pregnancy != null) {
				int daysUntilbaby = ApplicationPeriodTrackerLite
						.getDaysToBaby();
				Log.d("Home", "daysUntilbaby->" + daysUntilbaby);

				// a full pregnancy is counted as 280 days
				int pregnantdays = 280 - daysUntilbaby;
				// Example: 100 days until the baby gives 180 pregnant days, so weeks = 180 / 7 =
				// 25 and days = 180. More than 280 days left is clamped to 0.
				if (pregnantdays < 0) {
					pregnantdays = 0;
				}

				weeks = pregnantdays / 7;
				days = pregnantdays;

			}

			getCurrentWeekArticle(weeks);
			getDaysArticle(days);

		}
	}

	private void getCurrentWeekArticle(int week) {
		DisplayLogger.instance().debugLog(true, "PregnancyModeManager",
				"getCurrentWeekArticle->" + week);
		weekArticleRequest = WebServiceManager.getCurrentWeekArticle(week,
				articleHandler);

	}

	private void getDaysArticle(int day) {
		DisplayLogger.instance().debugLog(true, "PregnancyModeManager",
				"getDaysArticle->" + day);
		daysArticleRequest = WebServiceManager.getDaysArticle(day,
				articleHandler);
	}

	private void processCorrectResponse(String content, String requestName) {

		try {
			DisplayLogger.instance().debugLog(true, "PregnancyModeManager",
					"processCorrectResponse:content->" + content);
			DisplayLogger.instance().debugLog(true, "PregnancyModeManager",
					"processCorrectResponse:content->" + requestName);
			// A reply of exactly "{}" (compared ignoring case) means there is no article: the
			// matching content is cleared and completion is still reported.
			if (!content.equalsIgnoreCase("{}")) {
				if (requestName.equalsIgnoreCase("getCurrentWeekArticle")) {

					weekArticleContent.clear();
					// The week reply is one object wrapping the article under cms_article.
					JSONObject contentObject = new JSONObject(content)
							.optJSONObject("cms_article");
					weekArticleContent.put("title",
							contentObject.optString("title"));
					weekArticleContent.put("body",
							contentObject.optString("body"));
					weekArticleContent.put("photo",
							contentObject.optString("medium_url"));

				} else if (requestName.equalsIgnoreCase("getDaysArticle")) {

					daysArticlesContent.clear();
					// The days reply is a JSON array; each element wraps its article under
					// cms_article.
					JSONArray contentArray = new JSONArray(content);

					if (contentArray != null) {
						for (int i = 0; i < contentArray.length(); i++) {
							JSONObject dayContentObject = contentArray
									.optJSONObject(i).optJSONObject(
											"cms_article");
							DisplayLogger.instance().debugLog(true,
									"processCorrectResponse",
									"dayContentObject->" + dayContentObject);
							Map<String, String> dayContent = new HashMap<String, String>();
							dayContent.put("title",
									dayContentObject.optString("title"));
							dayContent.put("body",
									dayContentObject.optString("body"));
							dayContent.put("section",
									dayContentObject.optString("section"));
							dayContent.put("subtitle",
									dayContentObject.optString("subtitle"));

							daysArticlesContent.add(dayContent);
						}
					}

				}

			} else {
				if (requestName.equalsIgnoreCase("getCurrentWeekArticle")) {

					weekArticleContent.clear();

				} else if (requestName.equalsIgnoreCase("getDaysArticle")) {

					daysArticlesContent.clear();
				}
			}

		} catch (JSONException e) {
			// A malformed reply is reported through fetchingArticlesFailed, and no completion is
			// sent.
			Log.e("PregnancyModeManager", "processCorrectResponse", e);
			processErrorResponse(requestName);
			return;
		}
		// Completion is reported only when parsing succeeded. A parse error is reported as a
		// failure instead.
		if (callback != null) {
			callback.fetchingArticlesComplete(requestName);
		}

	}

	private void processErrorResponse(String requestName) {

		if (callback != null) {
			callback.fetchingArticlesFailed(requestName);
		}

	}

	private static class ArticleRequestHandler extends Handler {

		private final WeakReference<PregnancyModeManager> parentRef;

		public ArticleRequestHandler(PregnancyModeManager ref) {
			parentRef = new WeakReference<PregnancyModeManager>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			final PregnancyModeManager parentActivity = parentRef.get();

			if (msg != null) {
				// Cancelled messages are ignored completely, so the pending-request fields are
				// left as they are.
				if (msg.what != UtilitiesHelper.REQUEST_CANCELLED) {
					@SuppressWarnings("unchecked")
					final Map<String, String> resp = (Map<String, String>) msg.obj;
					// msg.obj must be a String map, and its http_status entry must hold an integer
					// string.
					final int status = Integer.valueOf(resp
							.get("http_status"));

					String requestName = resp.get("request_name");

					// The pending field is cleared before processing, so a fetch started from
					// inside the callback keeps its new handle.
					if ((requestName != null)
							&& (requestName
									.equalsIgnoreCase("getCurrentWeekArticle"))) {
						parentActivity.weekArticleRequest = null;
					} else if ((requestName != null)
							&& (requestName
									.equalsIgnoreCase("getDaysArticle"))) {
						parentActivity.daysArticleRequest = null;

					}

					DisplayLogger.instance().debugLog(true, "Home",
							"get article->" + status);
					// Only 200 and 201 count as success; the input_stream entry carries the raw
					// reply text.
					if ((status == 200) || (status == 201)) {
						final String line = resp.get("input_stream");

						parentActivity.processCorrectResponse(line,
								requestName);

					} else {
						parentActivity.processErrorResponse(requestName);
					}
				}
			}
		}

	}

}
