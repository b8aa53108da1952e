/*
 * Keeps process-wide static state for the social account login and broadcasts each change locally
 * under USER_STATE_BROADCAST. start uses the saved social state and connectivity to decide whether
 * to log in with the saved backup credentials. login stores the credentials in static fields and
 * sends the request in one of two ways. On API 14 and above it uses SocialWebServiceManager with a
 * callback; on older devices a background thread posts to a static handler. Both paths end in
 * processLoginResponse, which maps the HTTP status to a User_Status, saves the credentials and
 * login status, loads the profile and TTC/Deluxe data on success, and persists the social state.
 * logout goes through the web service and then logoutUser clears the stored account data.
 */
package com.solberix.tracker.utils;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DeluxeUnlockData;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.container.TTCPremiumEnableData;
import com.solberix.tracker.social.activity.SocialHttpResponse;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;
import com.solberix.tracker.social.activity.UtilitiesHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/*
 * Keeps track of the social account login state and broadcasts its changes.
 * 
 */
public class UserAccountEngine {

	/**
	 * Declaration order matches the integers 0 to 7 used by getIntOfCurrentStatus and
	 * getStatusOfIntValue.
	 */
	public enum User_Status {
		PTSGENGINE_USER_STATUS_UNKNOWN, PTSGENGINE_USER_STATUS_CONNECTING, PTSGENGINE_USER_STATUS_ACTIVE, PTSGENGINE_USER_STATUS_INACTIVE, PTSGENGINE_USER_STATUS_INVALID, PTSGENGINE_USER_STATUS_ERROR, PTSGENGINE_USER_STATUS_NOINTERNET, PTSGENGINE_USER_STATUS_LOGGED_OUT
	};

	/**
	 * Null until first assigned; getStatus substitutes UNKNOWN. Switching on a null enum throws
	 * NullPointerException, so getIntOfCurrentStatus needs this set first.
	 */
	private static User_Status status;

	public static UserProfile userInfo;
	/**
	 * Credentials of the latest login call, read later by the background thread and by
	 * processLoginResponse when saving them.
	 */
	private static String email;
	private static String password;

	/**
	 * Set to the server's error_message after a 401, emptied after a 403 or 200, and left alone
	 * otherwise.
	 */
	public static String loginError;

	/**
	 * Always broadcasts, unlike the direct assignments in stop and at the start of login.
	 */
	public static void setUserStatus(User_Status s) {
		status = s;
		DisplayLogger.instance().debugLog(true, "UserAccountEngine",
				"setUserStatus->" + status);
		sendUserStateBroadcast();
	}

	public static User_Status getStatus() {

		if (status == null) {
			status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
		}
		DisplayLogger.instance().debugLog(true, "UserAccountEngine",
				"getStatus->" + getIntOfCurrentStatus());
		return status;
	}

	public static void start() {

		// Does nothing unless social features can be shown.
		if (CommonUtils.canShowSocial()) {

			Log.d("UserAccountEngine", "start");
			if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
				// login

				int intVal = ApplicationPeriodTrackerLite.getSocialState();
				// Any saved value except 7 leads to a login attempt; login itself turns empty
				// saved credentials into LOGGED_OUT.
				if (getStatusOfIntValue(intVal) != User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
					DisplayLogger.instance().debugLog(true, "UserAccountEngine",
							"start->has user info");
					String email = ApplicationPeriodTrackerLite
							.getEmailForBackup();
					String password = ApplicationPeriodTrackerLite
							.getPasswordForBackup();
					login(email, password);

				} else {
					DisplayLogger.instance().debugLog(true, "UserAccountEngine", "start->user is logged out");
					userInfo = null;
					status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
					sendUserStateBroadcast();
				}
			} else {
				status = User_Status.PTSGENGINE_USER_STATUS_NOINTERNET;
				sendUserStateBroadcast();
			}
		}
	}

	public static void stop() {
		if (CommonUtils.canShowSocial()) {
			// Resets the status without broadcasting.
			status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
		}
	}

	public static void login(final String em, final String pa) {

		CustomLogger.saveLog("UserAccountEngine:login >> ");
		Log.d("UserAccountEngine", "login >>");
		userInfo = null;
		// CONNECTING is set without a broadcast; listeners hear only the final outcome.
		status = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
		try
		{
			email = em;
			password = pa;
			CustomLogger.saveLog("UserAccountEngine:login >> email=" + email);
			CustomLogger.saveLog("UserAccountEngine:login >> password set="
					+ (password != null && password.length() > 0));

			// A missing or empty email or password ends in LOGGED_OUT at once, and no request is
			// sent.
			if ((em == null) || (em.length() <= 0) || (pa == null)
					|| (pa.length() <= 0)) {

				DisplayLogger.instance().debugLog(true, "UserAccountEngine",
						"login->set to logged out");
				CustomLogger
						.saveLog("UserAccountEngine:login >> status set to PTSGENGINE_USER_STATUS_LOGGED_OUT ");
				status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
				userInfo = null;
				sendUserStateBroadcast();

			} else {

				DisplayLogger.instance().debugLog(true, "UserAccountEngine",
						"login->proceed");
				if (Build.VERSION.SDK_INT >= 14) {
					/* use SocialWebServiceManager */
					SocialWebServiceManagerCallback loginCallback = new SocialWebServiceManagerCallback() {

						// Only replies whose request type is "login" are handled; others are
						// ignored.
						public void requestComplete(Object obj, String reqType) {
							if (reqType.equalsIgnoreCase("login")) {
								CustomLogger
										.saveLog("UserAccountEngine:login >> SocialWebServiceManagerCallback request completed ");
								SocialHttpResponse resp = (SocialHttpResponse) obj;
								processLoginResponse(resp);
							}
						}

						public void requestFailed(Object obj, String reqType) {
							if (reqType.equalsIgnoreCase("login")) {
								CustomLogger
										.saveLog("UserAccountEngine:login >> SocialWebServiceManagerCallback request failed ");
								// A transport failure becomes ERROR, with no profile.
								status = User_Status.PTSGENGINE_USER_STATUS_ERROR;
								userInfo = null;
								sendUserStateBroadcast();
							}
						}
					};
					CustomLogger
							.saveLog("UserAccountEngine:login >> using socialwebservicemanager ");
					SocialWebServiceManager.login(em, pa, loginCallback);
					DisplayLogger.instance().debugLog(true,
							"UserAccountEngine",
							"SocialWebService->");
				} else {
					/* else use our httpclient */
					CustomLogger
							.saveLog("UserAccountEngine:login >> using old httpclient ");
					new Thread() {
						public void run() {
							CustomLogger
									.saveLog("UserAccountEngine:login >> using httpclient ");
							// Reads the static credential fields set at the top of login, not the
							// parameters.
							SocialHttpResponse response = HttpClient
									.loginUser(email, password);
							DisplayLogger.instance().debugLog(true,
									"UserAccountEngine",
									"HttpClient");
							// Hands the response to the static handler, so processLoginResponse
							// runs on that handler's thread rather than this worker thread.
							Message msg = handler.obtainMessage();

							msg.obj = response;

							handler.sendMessage(msg);

						}
					}.start();

				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
			CustomLogger.saveLog("UserAccountEngine:login >> exception message = " + e.getMessage());
		}
		CustomLogger.saveLog("UserAccountEngine:login << ");
	}

	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			CustomLogger.saveLog("UserAccountEngine:handleMessage >> ");

			SocialHttpResponse response = (SocialHttpResponse) msg.obj;
			processLoginResponse(response);

			CustomLogger.saveLog("UserAccountEngine:handleMessage << ");

		}
	}

	/**
	 * Bound to the looper of the thread that initialises this class.
	 */
	public final static MyHandler handler = new MyHandler();

	/**
	 * Reports to h with a Message whose obj is Boolean true once logoutUser has run, or false on
	 * failure. The email comes from saved backup settings. If UnsupportedEncodingException is
	 * thrown, nothing is sent to h.
	 */
	public static void logout(Handler h) {

		final Handler param = h;

		String email = ApplicationPeriodTrackerLite.getEmailForBackup();
		try {

			SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

				public void requestComplete(Object obj, String reqType) {
					if (reqType.equalsIgnoreCase("logout")) {
						logoutUser();
						Message msg = new Message();
						msg.obj = true;
						param.sendMessage(msg);
					}
				}

				public void requestFailed(Object obj, String reqType) {
					if (reqType.equalsIgnoreCase("logout")) {
						Message msg = new Message();
						msg.obj = false;
						param.sendMessage(msg);
					}
				}
			};
			SocialWebServiceManager.logout(email, callback);

		} catch (UnsupportedEncodingException e) {

		}

	}

	/**
	 * Clears the profile and the saved credentials, sets the last backup to "never", empties the
	 * schedule, clears the monthly backup, persists the social state and broadcasts, all without a
	 * server call.
	 */
	public static void logoutUser() {

		userInfo = null;
		status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
		ApplicationPeriodTrackerLite.setLastBackup("never");
		ApplicationPeriodTrackerLite.setBackupSchedule("");
		ApplicationPeriodTrackerLite.saveEmailForBackup("");
		ApplicationPeriodTrackerLite.savePasswordForBackup("");

		ApplicationPeriodTrackerLite.saveSocialState();
		ApplicationPeriodTrackerLite.clearMonthlyBackup();

		sendUserStateBroadcast();
	}

	public static boolean isCurrentUser(String uID) {
		if (userInfo != null) {
			DisplayLogger.instance().debugLog(true, "UserAccountEngine",
					"current user ID->" + userInfo.getUniqueID());
			// String.matches treats uID as a regular expression that must match the whole ID; this
			// returns false when no profile is loaded.
			if (userInfo.getUniqueID().matches(uID))
				return true;
		}

		return false;
	}

	public static int getIntOfCurrentStatus() {

		int intVal = 0;
		// Example: ACTIVE gives 2 and LOGGED_OUT gives 7.
		switch (status) {
		case PTSGENGINE_USER_STATUS_UNKNOWN:
			intVal = 0;
			break;
		case PTSGENGINE_USER_STATUS_CONNECTING:
			intVal = 1;
			break;
		case PTSGENGINE_USER_STATUS_ACTIVE:
			intVal = 2;
			break;
		case PTSGENGINE_USER_STATUS_INACTIVE:
			intVal = 3;
			break;
		case PTSGENGINE_USER_STATUS_INVALID:
			intVal = 4;
			break;
		case PTSGENGINE_USER_STATUS_ERROR:
			intVal = 5;
			break;
		case PTSGENGINE_USER_STATUS_NOINTERNET:
			intVal = 6;
			break;
		case PTSGENGINE_USER_STATUS_LOGGED_OUT:
			intVal = 7;
			break;
		default:
			break;
		}
		return intVal;
	}

	public static User_Status getStatusOfIntValue(int val) {

		// Values outside 0 to 7 fall through the default and stay LOGGED_OUT.
		User_Status statusVal = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
		switch (val) {
		case 0:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
			break;
		case 1:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
			break;
		case 2:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_ACTIVE;
			break;
		case 3:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_INACTIVE;
			break;
		case 4:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_INVALID;
			break;
		case 5:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_ERROR;
			break;
		case 6:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_NOINTERNET;
			break;
		case 7:
			statusVal = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
			break;
		default:
			break;
		}
		return statusVal;
	}

	private static void sendUserStateBroadcast() {

		DisplayLogger.instance().debugLog(true, "UserAccountEngine",
				"sendUserStateBroadcast->" + getIntOfCurrentStatus());
		// The intent carries no extras, so receivers call getStatus to learn the new state.
		Intent intent = new Intent(UtilitiesHelper.USER_STATE_BROADCAST);
		LocalBroadcastManager.getInstance(
				ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(
				intent);

	}

	private static void processLoginResponse(SocialHttpResponse resp) {

		CustomLogger.saveLog("UserAccountEngine:processLoginResponse >> ");
		Map<Object, Object> body = resp.getBody();

		// A response with no body becomes ERROR.
		if (body == null) {
			CustomLogger
					.saveLog("UserAccountEngine:processLoginResponse >> body is null ");
			status = User_Status.PTSGENGINE_USER_STATUS_ERROR;
			userInfo = null;
			sendUserStateBroadcast();

		} else {

			CustomLogger
					.saveLog("UserAccountEngine:processLoginResponse >> body is not null ");
			DisplayLogger.instance().debugLog(true, "UserAccountEngine",
					"login body->" + body);
			Object s = body.get("status");
			// The status entry must be an Integer; the cast fails on any other type.
			int requestStatus = (Integer) s;
			CustomLogger
					.saveLog("UserAccountEngine:processLoginResponse >> requestStatus = "
							+ requestStatus);

			// 403 becomes INACTIVE, yet the credentials are still saved, with login status "403".
			if (requestStatus == 403) {

				CustomLogger
						.saveLog("UserAccountEngine:processLoginResponse >> status set to INACTIVE");
				status = User_Status.PTSGENGINE_USER_STATUS_INACTIVE;
				Object emailObj = email;
				Object passObj = password;
				userInfo = null;
				loginError = "";

				ApplicationPeriodTrackerLite.saveEmailForBackup(
						(String) emailObj);
				ApplicationPeriodTrackerLite.savePasswordForBackup(
						(String) passObj);
				ApplicationPeriodTrackerLite.saveLoginStatusForBackup("403");

				sendUserStateBroadcast();

			} else if (requestStatus == 401) {

				CustomLogger
						.saveLog("UserAccountEngine:processLoginResponse >> status set to INVALID");
				DisplayLogger.instance().debugLog(true,
						"UserAccountEngine",
						"login 401");

				/*
				 * if user is logged out, stay logged out.
				 */
				if (getStatus() == User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
					status = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
				} else {
					status = User_Status.PTSGENGINE_USER_STATUS_INVALID;
				}
				// The credentials are not re-saved here; only login status "401" is stored.
				loginError = body.get("error_message").toString();
				userInfo = null;
				sendUserStateBroadcast();
				ApplicationPeriodTrackerLite.saveLoginStatusForBackup("401");

			} else if (requestStatus == 200) {

				DisplayLogger.instance().debugLog(true,
						"UserAccountEngine",
						"login successful");
				CustomLogger
						.saveLog("UserAccountEngine:processLoginResponse >> status set to ACTIVE");
				status = User_Status.PTSGENGINE_USER_STATUS_ACTIVE;
				Object emailObj = email;
				Object passObj = password;
				ApplicationPeriodTrackerLite.saveEmailForBackup((String) emailObj);
				ApplicationPeriodTrackerLite.savePasswordForBackup((String) passObj);
				ApplicationPeriodTrackerLite.saveLoginStatusForBackup("200");

				loginError = "";
				userInfo = new UserProfile(body);

				// ttc_info must be present, because toString is called on it directly.
				String paramsInfo = body.get("ttc_info").toString();
				TTCInfo info = TTCInfo.getInstance();
				info.setParams(paramsInfo);

				// Parsing TTC Unlock Info Starts
				boolean ttcLimit = Boolean.valueOf(body
						.get("ttc_enable_limit_exceeded") != null ? body.get(
						"ttc_enable_limit_exceeded").toString() : "false");

				String ttcIds = "";
				if (body.get("ttc_enable_device_ids") != null) {
					ttcIds = body.get("ttc_enable_device_ids").toString();
				}
				TTCPremiumEnableData.getInstance().setAttributes(ttcIds,
						ttcLimit);
				// Parsing TTC Unlock Info ends
				// Parsing Deluxe Unlock Info Starts Here
				boolean unlockLimit = Boolean.valueOf(body
						.get("ttc_enable_limit_exceeded") != null ? body.get(
						"ttc_enable_limit_exceeded").toString() : "false");

				String unlockIds = body.get("ttc_enable_device_ids") != null ? body.get(
						"ttc_enable_device_ids").toString() : "";

				DeluxeUnlockData.getInstance().setAttributes(unlockIds,
						unlockLimit);
				// Parsing Deluxe Unlock Info Ends Here
				sendUserStateBroadcast();
				CustomLogger
						.saveLog("UserAccountEngine:processLoginResponse >> set TTC and send userstate broadcast");

			}
		}

		// persist the social state
		ApplicationPeriodTrackerLite.saveSocialState();

		CustomLogger.saveLog("UserAccountEngine:processLoginResponse << ");

	}

}
