/*
 * Central static hub for the TTC feature. It reads a bundled JSON table of methods and resolves
 * the resource names stored there into localized titles, choices and alert texts. It serializes
 * every stored period, pill, mood, symptom, setting and ovulation into one JSON payload, and it
 * picks the home-page tip text from the last period and its stored ovulation. startTTC and stopTTC
 * bracket the feature's lifetime, while enableTTC and disableTTC switch the mode and start or tear
 * down ovulation computation. Network replies come back through one shared Handler and are routed
 * by request name; a version check can chain into a zip download that replaces the files in the
 * private "ttc" directory.
 */
package com.solberix.tracker.ttc.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.social.activity.UtilitiesHelper;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.UserAccountEngine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTCManager {
	
	public static final String TTC_MODE_KEY = "TTCModeKey";
	private static final boolean enableLogger = true;
	public static final String BB_KEY = "BBTTTCMethodKey";
	public static final String OK_KEY = "OPKTTCMethodKey";
	public static final String CM_KEY = "CMTTCMethodKey";
	public static final String FM_KEY = "FMTTCMethodKey";
	public static final String CO_KEY = "COTTCMethodKey";
	public static final String OW_KEY = "OVWTTCMethodKey";
	public static final String FE_KEY = "FERNTTCMethodKey";
	public static final String AI_KEY = "AITTCMethodKey";
	public static final String VF_KEY = "IVFTTCMethodKey";
	public static final String II_KEY = "IUITTCMethodKey";
	
	public static final String TTC_PREDICT_PERIODS_USING_LUTEAL = "TTCPredictUsingLutealKey";
	
	public static final String BROADCAST_OVULATION_COMPUTATION_BEGIN = "OvulationComputationBegin";
	public static final String BROADCAST_OVULATION_COMPUTATION_FINISHED = "OvulationComputationFinished";
	public static final String BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED = "TTCHomepageTipStateChanged";
	public static final String BROADCAST_TTC_CHART_IMAGE_COUNT = "TTCChartImageCount";
	public static final String BROADCAST_TTC_CHART_IMAGE_LOADED = "TTCChartImageLoaded";	
	public static final String BROADCAST_TTC_CHANGE_LUTEAL = "TTCLutealChanged";
	
	public static final String TTC_BUBBLE_STATE = "ttc_bubble_state";
	
	/**
	 * These URLs are built once, while the class initializes, through getTTCFilePath. That method
	 * calls getDir on the common context, so the context must already be available the first time
	 * TTCManager is touched. getDir also creates the "ttc" directory if it does not exist yet.
	 */
	public static final String TTC_CHART_HTML_URL = "file://"+getTTCFilePath("ttc_chart.html");
	public static final String TTC_CHART_PREVIEW_HTML_URL = "file://"+getTTCFilePath("ttc_chart_preview.html");
	public static final String TTC_HTML_URL = "file://"+getTTCFilePath("ttc.html");
	public static final String TTC_INFO_URL = getTTCFilePath("info.json");
	
	/**
	 * Parsed once from the raw ttc_methods resource when the class loads. It stays null if reading
	 * or parsing fails. Every per-method lookup below keys into it with a method key such as
	 * BB_KEY and reads fields like "title", "choices" or "alert_id".
	 */
	public static final JSONObject ttcMethodInformation = getTTCMethodsInformation();
	/**
	 * Each request field holds an in-flight task so that stopRequests can cancel it.
	 * processResponse clears jsUpdateRequest and getScriptRequest when their replies arrive.
	 */
	private static NetworkRequest netRequest;
	private static NetworkRequest jsUpdateRequest;
	private static NetworkRequest getScriptRequest;
	private static NetworkRequest ttcFirstTimeEnrollmentRequest;

	/**
	 * Both startTTC and stopTTC reset this flag to false.
	 */
	public static boolean hasSetupInApp;
	public static Uri screenshotUri;
	/**
	 * Read only by getTTC1YearSKU, where true swaps the real product IDs for a fixed test ID.
	 */
	private static boolean testPhase = false;
	public static final int TTC_FERTILITY_ALARM_ID = 1200000000;
	public static final int TTC_PREGNANCY_ALARM_ID = 1100000000;
    public static final String TTC_AVAILABE_FOR_REPURCHASE_TAG = "ttc_availabe_for_repurchase_tag";
    public static final String TTC_EXPIRATION_STATUS_TAG = "ttc_expiration_status_tag";
	public static final String PREGNANCY_NOTIFICATION_STATUS = "pregnancy_notification_status";
	public static final String PREGNANCY_NOTIFICATION_SETTINGS_INFO = "pregnancy_notification_info";
	public static final String PREGNANCY_NOTIFICATION_FIREDATE = "pregnancy_notification_firedate";
	public static final String FERTILITY_NOTIFICATION_STATUS = "fert_meds_notification_status";
	public static final String FERTILITY_NOTIFICATION_SETTINGS_INFO = "fert_meds_notification_info";
	public static final String FERTILITY_NOTIFICATION_FIREDATE = "fert_meds_notification_firedate";
	public static final String TTC_INTIMACY_NOT = "INTIMACY_NOTIFICATIONS";
	public static int INTIMACY_NOT_ALARM_ID = 1000;
	public static final String INTIMACY_NOTIFICATION_INFO = "intimacy_notification_info";
	public static final String INTIMACY_NOTIFICATION_INFO_TIME = "intimacy_notification_info_time";		
	
	/**
	 * Disables TTC when the user logs out.
	 */
	private static BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		// Registered in startTTC for UtilitiesHelper.USER_STATE_BROADCAST and unregistered in
		// stopTTC. The intent's contents are ignored; every broadcast simply re-reads the account
		// status through updateTTCWithUserStatus.
		@Override
		public void onReceive(Context context, Intent intent) {
			TTCManager.updateTTCWithUserStatus();
		}
	};
	/**
	 * Created during class initialization with Handler's no-argument constructor, so it is bound
	 * to the Looper of the thread that first loads TTCManager. Results of the version check, the
	 * script download and the enrollment request are all delivered to it.
	 */
	private static final TTCRequestHandler requestHandler = new TTCRequestHandler();
	
	public static String getTTC1YearSKU(){
		// While testPhase is true the fixed test product ID is returned. Otherwise the one-year
		// SKU is chosen by whether the deluxe build is running.
		if(testPhase) {
			return "android.test.purchased";
		} else {
			if(ApplicationPeriodTrackerLite.isDeluxe()) {
				return "com.gpapps.periodtracker.deluxe.ttcpremium1year";
			} else {
				return "com.gpapps.periodtracker.lite.ttcpremium1year";
			}
		}
	}

	/**
	 * Get common context.
	 */
	public static Context getCommonContext() {
		return CommonUtils.getCommonContext();
	}
	
	/**
	 * Check if ttc is enabled.
	 */
	public static boolean isTTCModeEnabled() {
		// The stored mode status is consulted only when TTC data exists; otherwise the result is
		// false. This makes getDataChangeManager, shouldDisplayHomepageTips and the start/stop
		// helpers treat a never-set-up install as disabled.
		boolean value = false;
		if(ApplicationPeriodTrackerLite.doesTTCExist()) {
			value = ApplicationPeriodTrackerLite.getTTCModeStatus();
		}
		return value;
	}
	
	/**
	 * Get title for ttc method.
	 */
	public static String getTTCMethodTitle(String ttc) {
		String title = "";
		// The table stores string resource names rather than text, and they are resolved at
		// runtime with getIdentifier against the app package. An unknown method key leaves the
		// result as the empty string.
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {
			String titleID = ttcObject.optString("title");
			int resourceId = getCommonContext().getResources().getIdentifier(titleID, "string", getCommonContext().getPackageName());
			title =  getCommonContext().getString(resourceId);
		}
		return title;
	}
	
	/**
	 * Get short version for ttc method.
	 */
	public static String getTTCMethodInitial(String ttc) {
		String initial = "";
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {
			// The "initial" field is returned as stored in the JSON and is not looked up as a
			// resource, unlike "title" and "desc".
			initial = ttcObject.optString("initial");
		}
		return initial;
	}
	
	/**
	 * Get description for ttc method.
	 */
	public static String getTTCMethodDescription(String ttc) {
		String description = "";
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {
			// Resolved the same way as the title, but from the "desc" field.
			String descID = ttcObject.optString("desc");
			int resourceId = getCommonContext().getResources().getIdentifier(descID, "string", getCommonContext().getPackageName());
			description =  getCommonContext().getString(resourceId);
		}
		return description;
	}
	
	/**
	 * Get all the ttc keys.
	 */
	public static ArrayList<String> getTTCMethodKeys() {
		ArrayList<String> ttcKeys = new ArrayList<String>();
		if(ttcMethodInformation != null) {
			// Keys come in whatever order JSONObject.keys() yields them. The list is empty when
			// the method table failed to load.
			Iterator<String> ids = ttcMethodInformation.keys();
			while(ids != null && ids.hasNext()) {
				String id = ids.next();
				ttcKeys.add(id);
			}
		}
		return ttcKeys;
	}
		
	/**
	 * Get all the values for a ttc method.
	 */
	public static String[] getTTCMethodChoices(String ttc) {
		// The result stays null when the method key is not in the table. For a known key the
		// "choices" array is expected to be present.
		String[] result = null;
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {
			JSONArray rawChoices = ttcObject.optJSONArray("choices");
			// The array length matches the JSON array. An entry that cannot be read as a string is
			// left null in its slot, so the positions of the remaining entries do not shift.
			result = new String[rawChoices.length()];
			for(int i=0; i<rawChoices.length(); i++) {
				try {
					String choice = rawChoices.getString(i);			
					int resourceId = getCommonContext().getResources().getIdentifier(choice, "string", getCommonContext().getPackageName());
					String localizedChoices =  getCommonContext().getString(resourceId);
					result[i] = localizedChoices;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		return result;
	}
	
	public static String getTTCMethodChoice(String ttc, int index) {
		// index must lie within the choices array. The empty string is returned only when the
		// method key is unknown.
		String choice = "";
		String[] choices = getTTCMethodChoices(ttc);
		if(choices != null) {
			choice = choices[index];
		}
		return choice;
	}
	
	/**
	 * Get shortened values for a ttc method.
	 */
	public static String[] getTTCMethodChoicesShorten(String ttc) {
		String[] result = null;
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {
			// Same resource resolution as getTTCMethodChoices, but over the "choices_shorten"
			// array of the method.
			JSONArray rawChoices = ttcObject.optJSONArray("choices_shorten");
			result = new String[rawChoices.length()];
			for(int i=0; i<rawChoices.length(); i++) {
				try {
					String choice = rawChoices.getString(i);	
					int resourceId = getCommonContext().getResources().getIdentifier(choice, "string", getCommonContext().getPackageName());
					String localizedChoices =  getCommonContext().getString(resourceId);
					result[i] = localizedChoices;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		return result;
	}	
	
	/**
	 * Get a String representative of all enabled ttc methods.
	 */
	public static String getEnabledTTCMethodInitial() {
		String methods = "";
		if(ttcMethodInformation != null) {
			StringBuilder stringBuilder = new StringBuilder();
			Iterator<String> keys = ttcMethodInformation.keys();
			while(keys != null && keys.hasNext()) {
				String key = keys.next();
				JSONObject ttcObject = ttcMethodInformation.optJSONObject(key);
				if(ttcObject != null) {
					String ini = ttcObject.optString("initial");
					// CM and CO share one label. When the loop reaches the CM key, the cervix
					// string is appended if either CM or CO is enabled. The CO key itself is
					// skipped, so the label appears at most once. For example, with only CO
					// enabled the result is just the cervix label.
					String coIni = getCommonContext().getString(R.string.activity_others_fertility_cervix);
					if(key.equalsIgnoreCase(CM_KEY)) {
						stringBuilder.append((ApplicationPeriodTrackerLite.getTTCMethodStatus(key) 
								|| ApplicationPeriodTrackerLite.getTTCMethodStatus(CO_KEY)) 
								? coIni + ", " : "");
					} 
					else if(!key.equalsIgnoreCase(CO_KEY)) {
						stringBuilder.append((ApplicationPeriodTrackerLite.getTTCMethodStatus(key) ? ini + ", " : ""));
					}
				}
			}
			methods = stringBuilder.toString();
			// Every appended entry ends with ", ", so only the final separator needs trimming.
			// With no method enabled, the builder is empty and "" is returned.
			if(methods.endsWith(", ")) {
				methods = methods.substring(0, methods.length() - 2);
			}
		}
		return methods;
	}
	
	/**
	 * Get notification title values for all enabled ttc methods.
	 */
	public static ArrayList<Map<String, String>> getAlertStringsForEnabledTTC() {
		// Null is returned only when the method table is missing. Otherwise each enabled method
		// contributes a map holding its key under "ttc_method" and its localized alert title under
		// "ttc_alert". The resource id is looked up for every method, but the string is only read
		// for enabled ones.
		ArrayList<Map<String, String>> ttcAlerts = null;
		if(ttcMethodInformation != null) {
			ttcAlerts = new ArrayList<Map<String, String>>();
			Iterator<String> keys = ttcMethodInformation.keys();
			while(keys != null && keys.hasNext()) {
				String key = keys.next();
				JSONObject ttcObject = ttcMethodInformation.optJSONObject(key);
				if(ttcObject != null) {
					String alertTitle = ttcObject.optString("alert_title");
					int resourceId = getCommonContext().getResources().getIdentifier(alertTitle, "string", getCommonContext().getPackageName());
					if(ApplicationPeriodTrackerLite.getTTCMethodStatus(key) == true) {
						Map<String, String> info = new HashMap<String, String>();
						info.put("ttc_method", key);
						info.put("ttc_alert",  getCommonContext().getString(resourceId));
						ttcAlerts.add(info);
					} 
				}
			}
		}
		return ttcAlerts;
	}
	
	/**
	 * Get the notification title for ttc method.
	 */
	public static String getTTCMethodAlertTitle(String ttc) {
		String alertTitle = "";
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {
			String alertString = ttcObject.optString("alert_title");
			// Uses the "alert_title" field of the method entry, the same one
			// getAlertStringsForEnabledTTC reads.
			int resourceId = getCommonContext().getResources().getIdentifier(alertString, "string", getCommonContext().getPackageName());
			alertTitle = getCommonContext().getString(resourceId);
		}
		return alertTitle;
	}
	
	/**
	 * Get the notification message for ttc method.
	 */
	public static String getTTCMethodAlertText(String ttc) {
		String alertText = "";
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {	
			// The notification body comes from the "alert_string" field, which is separate from
			// "alert_title".
			String alertString = ttcObject.optString("alert_string");
			int resourceId = getCommonContext().getResources().getIdentifier(alertString, "string", getCommonContext().getPackageName());
			alertText = getCommonContext().getString(resourceId);
		} 
		return alertText;
	}
	
	/**
	 * Get the notification id for ttc method.
	 */
	public static int getTTCMethodAlertID(String ttc) {
		int alertID = 0;
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {	
			// alert_id is stored as a string in the JSON and parsed here, so it must be a numeric
			// string for every method that is asked for. An unknown method key returns 0.
			String alertString = ttcObject.optString("alert_id");
			alertID = Integer.valueOf(alertString);
		} 
		return alertID;
	}
	
	/**
	 * Get the long description of a ttc method.
	 */
	public static String getTTCMethodAlertDescription(String ttc) {
		String alertDescription = "";
		JSONObject ttcObject = ttcMethodInformation.optJSONObject(ttc);
		if(ttcObject != null) {
			String alertString = ttcObject.optString("alert_desc");
			// The long text is taken from the "alert_desc" field.
			int resourceId = getCommonContext().getResources().getIdentifier(alertString, "string", getCommonContext().getPackageName());
			alertDescription =  getCommonContext().getString(resourceId);
		}
		return alertDescription;
	}
	
	/**
	 * Get string value based on boolean
	 */
	public static String getOnOffValue(boolean value) {
		String onOff = "";
		if(value == true) {
			onOff = getCommonContext().getString(R.string.on_text);
		} else {
			onOff = getCommonContext().getString(R.string.off_text);
		}
		return onOff;
	}
	
	/**
	 * Get a color based on boolean value
	 */
	public static int getValueColor(boolean value) {
		int color = Color.GRAY;
		if(value == true) {
			color = Color.BLUE;
		} else {
			color = Color.GRAY;
		}
		return color;
	}	
	
	/**
	 * Get the data change manager.
	 */
	public static TTCDataChangeManager getDataChangeManager() {
		// Returns null while TTC mode is off, so every caller must null-check before using the
		// manager.
		TTCDataChangeManager manager = null;
		if(isTTCModeEnabled()) {
			manager = TTCDataChangeManager.getInstance();
		}
		return manager;
	}
	
	/**
	 * Format the notes together with all other data into a JSON params string.
	 */
	public static String formatTTCDataParams(ArrayList<String> allNotes) {
		// Each note must itself be a JSON object string. Any failure is caught, logged, and turned
		// into "" — for example, a malformed note, or formatOtherData returning null so that the
		// put below throws. Example: two note strings yield a "notes" array of two objects, stored
		// next to the data sections.
		String paramString = "";
		try {
			JSONArray noteObjects = new JSONArray();
			for(int i=0; allNotes != null && i<allNotes.size(); i++) {
				String note = allNotes.get(i);				
				JSONObject noteObject = new JSONObject(note);
				noteObjects.put(noteObject);
			}
			JSONObject params = formatOtherData();
			params.put("notes", noteObjects);			
			paramString = params.toString();
		} catch(Exception e) {
			Log.e("TTCManager", "formatTTCDataParams", e);
			
		}
		return paramString;
	}
	
	/**
	 * Gathers every stored period, pill, symptom, mood, setting and ovulation into one object.
	 * Each record converts itself through dataToTTC or getJSONValue. Any exception discards the
	 * partial work, and null is returned.
	 */
	private static JSONObject formatOtherData() {
		JSONObject params = null;
		JSONArray periodObjects = new JSONArray();
		JSONArray pillObjects = new JSONArray();
		JSONArray moodObjects = new JSONArray();
		JSONArray symptomObjects = new JSONArray();
		JSONObject settingObjects = new JSONObject();
		JSONArray ovulationObjects = new JSONArray();
		try {
			ArrayList<Periods> allPeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriods();
			for(Periods p : allPeriods) {
				periodObjects.put(new JSONObject(p.dataToTTC()));
			}
			
			ArrayList<Pill> allPills = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPillsOrderByIDAsc();
			for(Pill pill : allPills) {
				pillObjects.put(new JSONObject(pill.dataToTTC()));
			}
			
			ArrayList<Symptoms> allSymptoms = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllSymptomsOrderByIDAsc();
			for(Symptoms s : allSymptoms) {
				symptomObjects.put(new JSONObject(s.dataToTTC()));
			}
			
			ArrayList<Moods> allMoods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllMoodsOrderByIDAsc();
			for(Moods m : allMoods) {
				moodObjects.put(new JSONObject(m.dataToTTC()));
			}
			
			ArrayList<DbInfo> allSettings = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllDbInfo();
			for(DbInfo info : allSettings) {
				settingObjects.put(info.getKey(), info.getValue());
			}
			
			// Method statuses and the luteal flag are written after the DbInfo pairs. Because
			// JSONObject.put replaces an existing name, these "1"/"0" values win over any settings
			// row that has the same key.
			ArrayList<String> ttcKeys = getTTCMethodKeys();
			for(String key : ttcKeys) {
				boolean status = ApplicationPeriodTrackerLite.getTTCMethodStatus(key);
				settingObjects.put(key, status ? "1" : "0");
			}
			settingObjects.put(TTC_PREDICT_PERIODS_USING_LUTEAL, ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() ? "1" : "0");
			
			ArrayList<TTCOvulation> allOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllTTCOvulations();
			for(TTCOvulation o : allOvulations) {
				ovulationObjects.put(new JSONObject(o.getJSONValue()));
			}
			
			params = new JSONObject();
			params.put("periods", periodObjects);
			params.put("moods", moodObjects);
			params.put("symptoms", symptomObjects);
			params.put("pills", pillObjects);
			params.put("settings", settingObjects);
			params.put("ovulations", ovulationObjects);			
		} catch(Exception e) {
			params = null;
		}
		return params;
	}
	
	/**
	 * Get the computed ovulation dates for the given periods.
	 */
	public static ArrayList<Integer> getDatesWithOvMasterForPeriods(ArrayList<Periods> periods) {
		// Periods with no stored ovulation, where getOvMasterForDate returns 0, are dropped. The
		// output can therefore be shorter than the input, and positions do not line up. Example:
		// three periods with none stored for the middle one give two values.
		ArrayList<Integer> ovMasters = new ArrayList<Integer>();
		for(int i=0; periods != null && i<periods.size(); i++) {
			Periods p = periods.get(i);
			int ovMaster = getOvMasterForDate(p.getYyyymmdd());
			if(ovMaster > 0) {
				ovMasters.add(ovMaster);
			}
		}
		return ovMasters;
	}
	
	/**
	 * Broadcast message, instruct app to compute ovulation for this period.
	 */
	public static void broadcastTTCUpdate(String dataType, int newDate, int oldDate, int periodType, String triggerType) {
		// The receiver for this action is registered in enableTTC and startupTTCOvulations. When
		// TTC is not running, nothing is registered and the broadcast has no effect. The
		// period_type extra is added only when dataType equals "Period", ignoring case.
		DisplayLogger.instance().debugLog(true, "TTCManager", "broadcastTTCUpdate");
		Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
		intent.putExtra("data_type", dataType);
		intent.putExtra("trigger_type",triggerType);
		intent.putExtra("new_date", newDate);
		intent.putExtra("old_date", oldDate);
		if(dataType.equalsIgnoreCase("Period")) {
			intent.putExtra("period_type", periodType);
		}
		LocalBroadcastManager.getInstance(getCommonContext()).sendBroadcast(intent);
	}
	
	/**
	 * Broadcast message, instruct app to compute ovulation for the given data type.
	 */
	public static void broadcastForAllTTCUpdate(String dataType) {
		DisplayLogger.instance().debugLog(true, "TTCManager", "broadcastForAllTTCUpdate");
		// Sends the same action with only a data type and no dates. enableTTC sends "all" through
		// this method to request computation across all data.
		Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
		intent.putExtra("data_type", dataType);
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).
			sendBroadcast(intent);
	}
	
	/**
	 * Text to display in the TTC Home Page Tip.
	 */
	public static String getBubbleText() {
		String bubbleText = "";
		// With no recorded period start there is nothing to measure from, so the empty string is
		// returned.
		Periods lastPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPeriodStart();
		if(lastPeriod == null) {
			//do nothing
		} else {
			Calendar lastPeriodCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
			Calendar projectedPeriodCalendar = PeriodUtils.getNextPeriodCalendar();
			
			// Uses the first pregnancy-test value recorded between the last period start and the
			// projected next period. The value stays 0 when none is recorded.
			int pregTestValue = 0;
			ArrayList<Integer> pregTestValues = ApplicationPeriodTrackerLite.getDatabaseUtilities()
					.getPregTestForDates(lastPeriod.getYyyymmdd(), CalendarViewUtils.getYyyymmddFromCalendar(projectedPeriodCalendar));
			if(pregTestValues.size() > 0) {
				pregTestValue = pregTestValues.get(0);
			}
			DisplayLogger.instance().debugLog(true, "TTCManager", "getBubbleText: pregTest->" + pregTestValue);
			Calendar today = Calendar.getInstance();
			// The millisecond gap is divided by 1000 in long arithmetic, giving whole seconds,
			// then by 60, 60 and 24 as doubles, and the result is rounded. Example: 3.6 days until
			// the projected period gives 4. The value turns negative once the projected date has
			// passed, which sends the later branches to the take-a-test text.
			double timeDiff = (projectedPeriodCalendar.getTimeInMillis() - today.getTimeInMillis()) / 1000L;
			timeDiff = timeDiff*1.0/60*1.0/60*1.0/24; 				
			int daysLeft = (int)Math.round(timeDiff );
			// A value of 2 selects the positive-test text. A value of 1 selects the negative-test
			// text, filled with the cycle day and daysLeft. Any other value, including 0, falls
			// through to the ovulation-based tips.
			if(pregTestValue == 2) {
				bubbleText = getCommonContext().getString(R.string.ttc_bubble_pregnancy_test_positive);
			} else if(pregTestValue == 1) {
				// One is added so that the day of the period start counts as cycle day 1.
				int cycleDayNumber = CalendarViewUtils.getDifferenceInDays(today, lastPeriodCalendar) + 1;
				bubbleText = getCommonContext().getString(R.string.ttc_bubble_pregnancy_test_negative, cycleDayNumber, daysLeft);
			} else {
				Map<String, Object> ovulationInfo = PeriodUtils.getOvulationCalendarForPeriod(lastPeriod.getYyyymmdd(), true);
				Calendar ovulationDay = (Calendar)ovulationInfo.get("ovulation_date");
				boolean hasOvMaster = false;
				// The ovulation type decides which message set is used below. Only the "ov_master"
				// type, compared ignoring case, selects the first set.
				if(ovulationInfo.get("ovulation_type").toString().equalsIgnoreCase("ov_master")) {
					hasOvMaster = true;
				}		
				// The fertile window spans from five days before the ovulation day to one day
				// after it. With ovulation on cycle day 14, the window runs from day 9 to day 15.
				Calendar fertileStart = (Calendar)ovulationDay.clone();
				fertileStart.add(Calendar.DAY_OF_MONTH, -5);
				Calendar fertileEnd = (Calendar)ovulationDay.clone();
				fertileEnd.add(Calendar.DAY_OF_MONTH, 1);
				
				Calendar endOfPeriodDays = (Calendar)lastPeriodCalendar.clone();
				endOfPeriodDays.add(Calendar.DATE, ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit());
	
				// These three signed differences drive every branch below. The code treats a
				// negative daysAfterFertileStart as today falling before the window.
				int daysAfterFertileStart = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, fertileStart);
				int daysAfterOvul = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, ovulationDay);
				int daysAfterFertileEnd = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, fertileEnd);
	
				if(daysAfterFertileStart < 0) {
					int periodDayCount = CalendarViewUtils.getDifferenceInDays(lastPeriodCalendar, today) + 1;
					int daysBeforeFertile = CalendarViewUtils.getDifferenceInDays(fertileStart, today);		
					// Before the window, the text shows the current cycle day and the days
					// remaining until the window opens. A separate singular resource is used when
					// exactly one day remains.
					if(daysBeforeFertile == 1) {
						bubbleText = String.format(
								ApplicationPeriodTrackerLite.getInstance().getApplicationContext().getString(R.string.ttc_bubble_day1tofertile_sing),
								periodDayCount, daysBeforeFertile);	
					} else {
						bubbleText = String.format(
								ApplicationPeriodTrackerLite.getInstance().getApplicationContext().getString(R.string.ttc_bubble_day1tofertile),
								periodDayCount, daysBeforeFertile);	
					}
				} 
				else {			
					if(hasOvMaster) {
						// With an ov_master ovulation, the messages run in sequence. Fertile-days
						// text shows until the ovulation day. A dedicated text shows on the
						// ovulation day itself, then a one-day-after text through the window end.
						// Next comes days-since-ovulation with daysLeft while the period is still
						// ahead, and the take-a-test text otherwise.
						if(daysAfterFertileStart >= 0 && daysAfterOvul < 0) {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_fertiledays);
						} else if(daysAfterOvul == 0) {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_ovmasterday);
						} else if(daysAfterFertileEnd <= 0) {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_1dayafterovmasterday);
						} else if(daysAfterFertileEnd >= 1 && daysLeft > 0) {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_2daysafterovmasterday, daysAfterOvul, daysLeft);
						} else {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_take_pregnancy);
						}						
					} else {
						// Without an ov_master ovulation, the sequence is different. Fertile text
						// shows through the window end, then a fixed text for 1 to 5 days past it.
						// From 6 days past, a text with daysLeft shows while the period is still
						// ahead, and the take-a-test text follows.
						if(daysAfterFertileStart >= 0 && daysAfterFertileEnd <= 0) {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_fertiledays);
						} else if(daysAfterFertileEnd >= 1 && daysAfterFertileEnd < 6) {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_noovmaster_1to5dayspastfertile);
						} else if(daysAfterFertileEnd >= 6 && daysLeft > 0) {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_noovmaster_6dayspastfertile, daysLeft);
						} else {
							bubbleText = getCommonContext().getString(R.string.ttc_bubble_take_pregnancy);
						}
					}
				}
			}
		}
		return bubbleText;
	}

	/**
	 * Change state of TTC bubble.
	 */
	public static void setTTCBubbleState(boolean status) {
		// The state is stored before the broadcast, so listeners that re-read it on
		// BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED see the new value.
		ApplicationPeriodTrackerLite.setTTCBubbleState(status);
		broadcastUpdateForTTCHomepageTip();
	}
	
	/**
	 * Broadcast message that tells app that bubble has been updated
	 */
	public static void broadcastUpdateForTTCHomepageTip() {		
		Intent intent = new Intent(BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED);
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).
			sendBroadcast(intent);
	}

	/**
	 * Get ttc home page tip state.
	 */
	public static boolean shouldDisplayHomepageTips() {
		// The answer is false whenever TTC mode is off, regardless of the stored bubble state.
		boolean userState = false;
		if(isTTCModeEnabled()) {
			userState = ApplicationPeriodTrackerLite.getTTCBubbleState();
		} 
		return userState;
	}
	
	/**
	 * Get the computed ovulation date for the given period.
	 */
	public static int getComputedOvulationDate(int yyyymmdd, String ttcMethod) {
		DisplayLogger.instance().debugLog(true, "TTCManager", "getComputedOvulationDate:yyyymmdd->" + yyyymmdd);
		DisplayLogger.instance().debugLog(true, "TTCManager", "getComputedOvulationDate:ttcMethod->" + ttcMethod);
		int ovulationValue = 0;
		// The stored ovulation is looked up by the cycle's period-start date. The result is 0 when
		// nothing is stored for that date.
		TTCOvulation ttcOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(yyyymmdd);
		if(ttcOvulation != null) {
			DisplayLogger.instance().debugLog(true, "TTCManager", "getComputedOvulationDate:ttcOvulation" + ttcOvulation.getJSONValue());			
			ovulationValue = ttcOvulation.getOvMaster();
		}
		return ovulationValue;
	}
	
	/**
	 * Get latest luteal with ttc
	 */
	public static int getLutealWithTTC() {
		// Luteal length is the day gap between the latest stored ovulation and the last period
		// start. It stays 0 when the mode is off, no ovulation is stored, or no period exists.
		// Example: ovulation on cycle day 14 and a next period starting 13 days later give 13.
		int lutealDays = 0;
		if(isTTCModeEnabled()) {
			int latestOvMaster = getLatestOvMaster();
			if(latestOvMaster > 0) {
				Periods newPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPeriodStart();
				if(newPeriod != null) {
					lutealDays = CalendarViewUtils.getDifferenceInDays(
						CalendarViewUtils.getCalendarFromYyyymmdd(newPeriod.getYyyymmdd()),
						CalendarViewUtils.getCalendarFromYyyymmdd(latestOvMaster));
				}
			}
		}
		DisplayLogger.instance().debugLog(true, "TTCManager", "lutealDays->" + lutealDays);
		return lutealDays;
	}
	
	/**
	 * Get the users most latest computed ovulation date.
	 */
	public static int getLatestOvMaster() {
		int ovulationMaster = 0;
		TTCOvulation latestOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastTTCOvulation();
		if(latestOvulation != null) {
			ovulationMaster = latestOvulation.getOvMaster();
		}
		return ovulationMaster;
	}
	
	/**
	 * Get the ovmaster for a particular date.
	 */
	public static int getOvMasterForDate(int yyyymmdd) {
		int ovMaster = 0;
		DisplayLogger.instance().debugLog(false, "TTCManager", "getOvMasterForDate period day: ->" + yyyymmdd);		
		TTCOvulation ttcOvulation = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(yyyymmdd);
		if(ttcOvulation != null) {
			DisplayLogger.instance().debugLog(false, "TTCManager", "getOvMasterForDate ovmaster: ->" + ttcOvulation.getOvMaster());
			ovMaster = ttcOvulation.getOvMaster();
		}
		return ovMaster;
	}
	
	/**
	 * Check if periods have dirty ovulations, and instruct computation to happen for them.
	 */
	private static void processOvulationsMarkedDirty() {
		// Each returned row whose dirty flag is still 1 has its cycle date passed to the update
		// manager for recomputation.
		ArrayList<TTCOvulation> allOvulations = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllTTCOvulationsMarkedDirty();
		for(int i=0; allOvulations != null && i<allOvulations.size(); i++) {
			TTCOvulation ovulation = allOvulations.get(i);
			if(ovulation.getDirty() == 1) {
				TTCOvulationsUpdateManager.getInstance().appHasResumed(ovulation.getCycle());
			}
		}
	}
	
	/**
	 * Check if there are any periods without ovulations and compute their ovulation data.
	 */
	private static void processOvulationsForNewPeriods() {
		// Every period start that has no stored ovulation is queued through appHasResumed, so
		// ovulations are computed for periods added since the last run.
		ArrayList<Periods> allPeriodStart = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartDesc();
		for(int i=0; allPeriodStart != null && i<allPeriodStart.size(); i++) {
			Periods period = allPeriodStart.get(i);
			if(ApplicationPeriodTrackerLite.getDatabaseUtilities().ttcOvulationForDateExist(period.getYyyymmdd()) == false) {
				TTCOvulationsUpdateManager.getInstance().appHasResumed(period.getYyyymmdd());
			}
		}
	}	
	
	/**
	 * Load preset json file with all ttc methods and their information.
	 */
	private static JSONObject getTTCMethodsInformation() {
		JSONObject information = null;
		// The whole resource is read line by line and joined without line breaks, which JSON
		// parsing tolerates. Any failure yields null, and the reader is closed in the finally
		// block either way.
		InputStream stream = getCommonContext().getResources().openRawResource(R.raw.ttc_methods);
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		StringBuilder builder = new StringBuilder();
		String line;
		try {
			line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			String readContents = builder.toString();
			information = new JSONObject(readContents);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return information;
	}
	
	/**
	 * Check whether we should enable ttc or not
	 */
	public static boolean canShowTTC() {
		// TTC is offered only when the app language is English. startTTC calls disableTTC in every
		// other case.
		boolean result = true;
		if(CommonUtils.isLanguageEnglish()) {
			DisplayLogger.instance().debugLog(true, "TTCManager", "canShowTTC true");
		} else {
			DisplayLogger.instance().debugLog(true, "TTCManager", "canShowTTC false");
			result = false;
		}
		return result;
	}	
	
	/**
	 * Do TTC startup stuff
	 */
	public static void startTTC() {
		// The steps run in order: bundled files are copied into the private directory first, then
		// the remote version check is started. The version check's reply is compared against
		// info.json, which is read from that same directory. Ovulation startup only happens when
		// TTC data already exists.
		DisplayLogger.instance().debugLog(true, "TTCManager", "startTTC");
		if(canShowTTC()) {
			hasSetupInApp = false;			
			addTTCFiles();
			getTTCScriptVersionUpdate();
			LocalBroadcastManager.getInstance(TTCManager.getCommonContext()).
				registerReceiver(userStateChangeReceiver, new IntentFilter(UtilitiesHelper.USER_STATE_BROADCAST));
			if(ApplicationPeriodTrackerLite.doesTTCExist()) {
				startupTTCOvulations();
			}
		} else {
			disableTTC();
		}
	}
	
	
	/**
	 * Stop ttc stuff
	 */
	public static void stopTTC() {
		DisplayLogger.instance().debugLog(true, "TTCManager", "stopTTC");
		// Runs its cleanup only under the same canShowTTC condition that startTTC used to register
		// the receiver and start the ovulation machinery.
		if(TTCManager.canShowTTC()) {
			hasSetupInApp = false;
			LocalBroadcastManager.getInstance(TTCManager.getCommonContext()).
			unregisterReceiver(userStateChangeReceiver);
			pauseTTCOvulations();
			stopRequests();
		}
	}
	
	/**
	 * Enable TTC mode and start ovulation computation
	 */
	public static void enableTTC() {
		// Default methods are seeded first, and only while doesTTCExist is false. The trigger
		// listener is registered before broadcasting "all", because LocalBroadcastManager only
		// delivers to receivers registered when the broadcast is sent.
		addTTCRelatedInfo();
		DisplayLogger.instance().debugLog(true, "TTCManager", "enableTTC");
		ApplicationPeriodTrackerLite.setTTCModeStatus(true);
		ApplicationPeriodTrackerLite.setTTCCycleTimelineStatus(true);
		ApplicationPeriodTrackerLite.setTTCPredictPeriodLuteal(false, true);
		ApplicationPeriodTrackerLite.setShowDayCycle(true);
		TTCOvulationsUpdateManager.getInstance().startupInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
		LocalBroadcastManager.getInstance(getCommonContext()).
		registerReceiver(TTCOvulationsTriggerListener.getInstance(), 
			new IntentFilter("OvulationComputationBegin"));
		broadcastForAllTTCUpdate("all");
	}
	
	private static void addTTCRelatedInfo() {
		// Runs only on the first enable. Later enables keep whatever method choices the user has
		// made.
		if(!ApplicationPeriodTrackerLite.doesTTCExist()) {
			DisplayLogger.instance().debugLog(true, "TTCManager", "addTTCRelatedInfo");
			setupTTCMethods();
		}
	}
	
	private static void setupTTCMethods() {
		ArrayList<String> ttcKeys = getTTCMethodKeys();
		for(String key : ttcKeys) {
			// Only the BB, OK and CM methods are switched on by default. All other methods keep
			// their current status.
			if(	key.equalsIgnoreCase(BB_KEY) ||
				key.equalsIgnoreCase(OK_KEY) ||
				key.equalsIgnoreCase(CM_KEY)) {
				ApplicationPeriodTrackerLite.setTTCMethodStatus(key, true, false);
			}
		}
	}
	
	/**
	 * Disable TTC if open
	 */
	public static void disableTTC() {
		// The guard pairs this unregister with the registration done in enableTTC or
		// startupTTCOvulations, both of which happen only while the mode is on.
		if(isTTCModeEnabled()) {
			DisplayLogger.instance().debugLog(true, "TTCManager", "disableTTC");
			ApplicationPeriodTrackerLite.setTTCModeStatus(false);
			TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
			LocalBroadcastManager.getInstance(getCommonContext()).
				unregisterReceiver(TTCOvulationsTriggerListener.getInstance());
		}
	}

	private static void updateTTCWithUserStatus() {
		// Only the logged-out status disables TTC. Every other status leaves it as it is.
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
			disableTTC();
		}
	}
	
	/**
	 * Make request for ttc enrollment
	 */
	public static void requestTTCFirstTimeEnrollment() {
		DisplayLogger.instance().debugLog(true, "TTCManager", "requestTTCFirstTimeEnrollment");
		String device_id = ApplicationPeriodTrackerLite.getDeviceId_2();		
		// Sent as a form-style POST body carrying the device id. The reply is handled in
		// processResponse under the TTC_FIRST_TIME_ENROLLMENT name.
		String params = "device_id="+device_id;
		try {
			String requestUri = CommonUtils.getHostServer() + "api/v2/ttc/enroll.json";
			ttcFirstTimeEnrollmentRequest = new NetworkRequest(requestHandler);
			ttcFirstTimeEnrollmentRequest.execute(new GeneralHttpClient[] {
					new GeneralHttpClient(requestUri, params, "POST", "TTC_FIRST_TIME_ENROLLMENT") });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void startupTTCOvulations() {
		DisplayLogger.instance().debugLog(true, "TTCManager", "startupTTCOvulations");
		// The listener is registered before any pending work is queued. Dirty ovulations are
		// processed first, then periods that lack an ovulation.
		if(isTTCModeEnabled()) {
			TTCOvulationsUpdateManager.getInstance().startupInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
			LocalBroadcastManager.getInstance(getCommonContext()).
				registerReceiver(TTCOvulationsTriggerListener.getInstance(), 
					new IntentFilter("OvulationComputationBegin"));
			processOvulationsMarkedDirty();
			processOvulationsForNewPeriods();
		}		
	}
	
	private static void pauseTTCOvulations() {
		DisplayLogger.instance().debugLog(true, "TTCManager", "pauseTTCOvulations");
		if(isTTCModeEnabled()) {
			DisplayLogger.instance().debugLog(true, "TTCManager", "ttc enabled pause");
			TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
			LocalBroadcastManager.getInstance(getCommonContext()).
				unregisterReceiver(TTCOvulationsTriggerListener.getInstance());
		}
		
	}

	private static String getTTCFilePath(String filename) {
		// getDir returns the app-private "ttc" directory, creating it if needed, and the file path
		// inside it is returned in absolute form.
		File ttcDirectory = getCommonContext().getDir("ttc",Context.MODE_PRIVATE);
		File ttcFile = new File(ttcDirectory, filename);
		return  ttcFile.getAbsolutePath();
	}
	
	private static int getCurrentTTCScriptVersion() {
		// Only the first line of info.json is read and parsed as a JSON object. The version stays
		// 0 when the file is missing, empty, unparseable or lacks "version". In that case any
		// positive remote version triggers a download.
		int version = 0;	
		DisplayLogger.instance().debugLog(false, "TTCManager", "getCurrentTTCScriptVersion->exists");
		BufferedReader reader = null;
		try {
			String line = "";
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(TTC_INFO_URL)));
			line = reader.readLine();
			DisplayLogger.instance().debugLog(false, "TTCManager", "getCurrentTTCScriptVersion->" + line);
			if(line != null) {
				JSONObject ttcJsonObject = new JSONObject(line);
				version = ttcJsonObject.optInt("version");
				DisplayLogger.instance().debugLog(true, "TTCManager", "getCurrentTTCScriptVersion->" + version);
			}
			reader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return version;
	}
	
	private static void getTTCScriptVersionUpdate() {
		try {
			String requestUri = "https://ttc-scripts.example/service_desc.json";
			String params = null;
			DisplayLogger.instance().debugLog(true, "TTCManager", "getTTCScriptVersionUpdate->");			
			// The reply arrives in TTCRequestHandler as TTC_JS_UPDATE, and processResponse
			// compares the remote version with the local one.
			jsUpdateRequest = new NetworkRequest(requestHandler);
			jsUpdateRequest.execute(new GeneralHttpClient[] { new GeneralHttpClient(requestUri,
					params, "GET", "TTC_JS_UPDATE") });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static void getTTCScript(String url) {
		String requestUri = url;
		String params = null;
		try {
			DisplayLogger.instance().debugLog(true, "TTCManager", "getTTCScript->" + requestUri);	
			// The result is routed back as GET_TTC_SCRIPT and ends in updateTTCFiles.
			getScriptRequest = new NetworkRequest(requestHandler);
			getScriptRequest.execute(new GeneralHttpClient[] { new GeneralHttpClient(requestUri,
					params, "GET", "GET_TTC_SCRIPT") });
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private static class TTCRequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Null and cancelled messages are ignored. msg.obj is expected to be a map carrying
			// "http_status", "request_name" and "input_stream".
			if (msg == null || msg.what == UtilitiesHelper.REQUEST_CANCELLED)
				return;
			@SuppressWarnings("unchecked")
			Map<String, Object> resp = (Map<String, Object>) msg.obj;
			Object line = null;
			int status = Integer.valueOf(resp.get("http_status").toString());
			String requestType = String.valueOf(resp.get("request_name"));
			DisplayLogger.instance().debugLog(true, "ActivitySettings", "sendEmailHandler result->" + status);			
			// Only 200 and 201 are processed, and both take their payload from "input_stream". Any
			// other status is dropped without calling processResponse.
			if (status == 200 || status == 201) {
				switch (status) {
					default:
						line = resp.get("input_stream");
						break;
				}
				processResponse(line, requestType);
			}
		};
	}
	
	private static void processResponse(Object line, String requestType) {
		DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:line->" + line);
		DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:requestType->" + requestType);
		// Dispatch is by request name, ignoring case. The version check can chain into a script
		// download, whose reply comes back through this method again.
		if(requestType.equalsIgnoreCase("TTC_JS_UPDATE")) {
			jsUpdateRequest = null;
			try {
				JSONObject object = new JSONObject(line.toString());
				if (object != null) {
					// The service description must be a JSON object under
					// "ttcjs_service_description"; if it is absent, nothing further happens.
					JSONObject retObject = (JSONObject)object.opt("ttcjs_service_description"); 
					if(retObject != null) {
						int scriptVersion = retObject.optInt("version");
						String url = retObject.optString("url");
						int currentVersion = getCurrentTTCScriptVersion();
						DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:url->" + url);
						DisplayLogger.instance().debugLog(true, "TTCManager", "processResponse:scriptVersion->" + scriptVersion);
						// Only a strictly newer remote version starts a download. An equal or
						// lower version leaves the local files untouched.
						if(scriptVersion > currentVersion) {
							getTTCScript(url);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		} else if(requestType.equalsIgnoreCase("GET_TTC_SCRIPT")) {
			getScriptRequest = null;
			// For a script download, the response value's string form is used as the name of a
			// file in the app's private files directory. updateTTCFiles opens that file as a zip
			// and deletes it afterwards.
			if(line != null) {
				updateTTCFiles(line.toString());
			}
		} else if(requestType.equalsIgnoreCase("TTC_FIRST_TIME_ENROLLMENT")) {
			if(line != null) {
				try {
					JSONObject object = new JSONObject(line.toString());
					TTCInfo info = TTCInfo.getInstance();
					// The enrollment reply's "ttc_info" field is stored in the TTCInfo singleton;
					// a missing field stores "".
					info.setParams(object.optString("ttc_info"));
				} catch (JSONException e) {
					e.printStackTrace();
				}						
			}			
		}
	}

	private static void addTTCFiles() {
		DisplayLogger.instance().debugLog(true, "TTCManager", "addTTCFiles->");
		File ttcDirectory = getCommonContext().getDir("ttc",Context.MODE_PRIVATE);
		if(ttcDirectory != null) {
			// Assets are copied only into an empty directory. Files written by a later script
			// update are therefore not replaced by the bundled copies on the next start.
			if(ttcDirectory.list().length == 0) {
				//directory ttc is empty
				try {
					String[] ttcListPath = getCommonContext().getAssets().list("ttc");
					if (ttcListPath.length > 0) {
						// copy all files in ttc folder
						for (String ttcFile : ttcListPath) {
							
							DisplayLogger.instance().debugLog(true, "TTCManager",
									"addTTCFiles ->file" + ttcFile);
							File ttcFileDestination = new File(ttcDirectory, ttcFile);
							DisplayLogger.instance().debugLog(true, "TTCManager", "filename->" + 
							ttcFileDestination.getAbsolutePath());
							FileOutputStream fout = new FileOutputStream(ttcFileDestination.getAbsoluteFile());
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
						    byte[] buffer = new byte[1024];
						    int count;
						    DisplayLogger.instance().debugLog(true, "TTCManager","copying during add" + ttcFileDestination.getAbsolutePath());
						    // Each asset is read fully into memory and then written to its
						    // destination. Both streams are closed after each file.
						    InputStream is =  getCommonContext().getAssets().open("ttc/"+ttcFile);
						    while ((count = is.read(buffer)) != -1) {
						        baos.write(buffer, 0, count);
						    }						    
						    byte[] bytes = baos.toByteArray();
							fout.write(bytes);
							fout.close();
							is.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void updateTTCFiles(String fileName) {
		File ttcDirectory = getCommonContext().getDir("ttc",Context.MODE_PRIVATE);
		
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new BufferedInputStream(getCommonContext().openFileInput(fileName.toString())));
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[1024];
			// All entries are read into memory before anything is deleted. An error while reading
			// the archive therefore jumps to the catch block and leaves the current files in
			// place.
			Map<File, byte[]> extracted = new HashMap<File, byte[]>();
			while ((ze = zis.getNextEntry()) != null) {
				String filename = ze.getName();
				File ttcFile = new File(ttcDirectory, filename);
				// skip entries that would be written outside the ttc directory
				if (!ttcFile.getCanonicalPath().startsWith(ttcDirectory.getCanonicalPath() + File.separator)) {
					continue;
				}
				// Directory entries carry no data and are skipped. Files inside them still get
				// their parent folders through mkdirs below.
				if (ze.isDirectory()) {
					continue;
				}
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    while ((count = zis.read(buffer)) != -1) {
			        baos.write(buffer, 0, count);
			    }						    
				extracted.put(ttcFile, baos.toByteArray());
			}
			//delete existing files
			if (ttcDirectory.exists() && ttcDirectory.isDirectory()){
		        // Only top-level children are deleted. File.delete fails on a directory that is
		        // not empty, so such subdirectories stay behind and are merged with the new files.
		        String[] children = ttcDirectory.list();
		        for (int i = 0; i < children.length; i++){new File(ttcDirectory, children[i]).delete();}
			}
			for (Map.Entry<File, byte[]> entry : extracted.entrySet()) {
				File ttcFile = entry.getKey();
				DisplayLogger.instance().debugLog(true, "TTCManager", "copying during update->" + ttcFile.getAbsolutePath());
				ttcFile.getParentFile().mkdirs();
				FileOutputStream fout = new FileOutputStream(ttcFile.getAbsoluteFile());
				try {
					fout.write(entry.getValue());
				} finally {
					fout.close();
				}
			}
		} catch (Exception ioe) {
			Log.e("Decompress", "unzip", ioe);
		}
		finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The downloaded archive is removed in the finally block, whether extraction succeeded
			// or not.
			File tempFile = getCommonContext().getFileStreamPath(fileName.toString());
			if(tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}
		
	private static void stopRequests() {
		// Each tracked request is cancelled and its field cleared, so a later startTTC starts from
		// a clean state.
		if(netRequest != null) {
			netRequest.cancel(true);
			netRequest = null;
		}
		if(jsUpdateRequest != null) {
			jsUpdateRequest.cancel(true);
			jsUpdateRequest = null;
		}
		if(getScriptRequest != null) {
			getScriptRequest.cancel(true);
			getScriptRequest = null;
		}		
	}
	
	public static String getKey1(boolean isDeluxe){
		String bKey = "";
		// Assembles the value from a fixed prefix, the first-middle and second-middle helpers, and
		// a fixed suffix. The helper pair is chosen by isDeluxe.
		if(isDeluxe)
			bKey = "MIIBIjANBg"+getDeluxeFirstMiddle()+getDeluxeSecondMiddle()+"AmYR33evagdXe0ZCYA/ftF0Nd7ekQIDAQAB";
		else
			bKey = "MIIBIjANBg"+getLiteFirstMiddle()+getLiteSecondMiddle()+"AmYR33evagdXe0ZCYA/ftF0Nd7ekQIDAQAB";
		
		return bKey;
	}
	
	public static String getDeluxeFirstMiddle(){
		String p1 = "0kqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAla";
		String p2 = "1VVosdna1eDnYEfyl9II6401K9xeQFqUbph3/4vaboLqqbZfe2uK5f8";
		String p3 = "2HnCCJSZXaBSP7J9ljP9B0M/VvUjBXa4gp4Qk6rwXoC1aokLhq/3ck77tf1kAK7";
		String p4 = "3HAVJSosbEJl+Ex26/mWxkYejdWvrgtAMn/pwNRBGVXHB";
		String p5 = "4b2rhE8St3DKVo0bmyGcv+in2F5cGukJNWHV+zlMst327CAsBrjfVzWPBa/lPR7z63okd9r0nhcHZjDRjlT";
		String p6 = "50HJa8KaBhTiCTh/oKd9jM8mopmLATSzPIB7a2S9";

		// The first character of each of the six parts is dropped before they are joined.
		String firstMiddle = p1.substring(1) + p2.substring(1) + p3.substring(1) + p4.substring(1) + p5.substring(1) + p6.substring(1);
		return firstMiddle;
	}
	
	public static String getLiteFirstMiddle(){
		String p1 = "0kqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAla";
		String p2 = "1VVosdna1eDnYEfyl9II6401K9xeQFqUbph3/4vaboLqqbZfe2uK5f8";
		String p3 = "2HnCCJSZXaBSP7J9ljP9B0M/VvUjBXa4gp4Qk6rwXoC1aokLhq/3ck77tf1kAK7";
		String p4 = "3HAVJSosbEJl+Ex26/mWxkYejdWvrgtAMn/pwNRBGVXHB";
		String p5 = "4b2rhE8St3DKVo0bmyGcv+in2F5cGukJNWHV+zlMst327CAsBrjfVzWPBa/lPR7z63okd9r0nhcHZjDRjlT";
		String p6 = "50HJa8KaBhTiCTh/oKd9jM8mopmLATSzPIB7a2S9";

		String firstMiddle = p1.substring(1) + p2.substring(1) + p3.substring(1) + p4.substring(1) + p5.substring(1) + p6.substring(1);
		return firstMiddle;
	}
	
	public static String getDeluxeSecondMiddle(){
		String temp = "AApjOjQbk8LLYGPLGpHlqFyfEAiQmqCpaB9p15KjQbk8HHmAIMGpHlkFslWx";
		
		// Only the first 30 characters of the fixed string are returned.
		return temp.substring(0, 30);
	}
	
	public static String getLiteSecondMiddle(){
		String temp = "AApjOjQbk8LLYGPLGpHlqFyfEAiQmqCpaB9p15KjQbk8HHmAIMGpHlkFslWx";
					 											
		return temp.substring(0, 30);
	}
}
