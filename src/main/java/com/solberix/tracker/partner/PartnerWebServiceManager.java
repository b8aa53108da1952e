/*
 * Builds authenticated requests for the partner-sharing web API (invitations, the sharing switch,
 * shared data items and messages) and hands each one, with the caller's Handler, to a new
 * NetworkRequest that is executed immediately. Most methods follow one pattern: log, build a URL
 * from CommonUtils.getHostServer() plus a path and the token from
 * UserAccountEngine.getAuthToken(), optionally URL-encode form fields, wrap them in a
 * GeneralHttpClient with an HTTP verb and the method's own name, then execute. The
 * service-description check reads from the S3 host without a token instead. The two upload methods
 * go through S3BackupUploader, and the two backup fetches delegate to WebServiceManager. No state
 * is kept between calls.
 */
package com.solberix.tracker.partner;

import android.os.Handler;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3BackupUploader;
import com.solberix.tracker.utils.WebServiceManager;

import java.net.URLEncoder;

/**
 * Has only static methods. Each network method returns the started NetworkRequest so the caller
 * can keep it, or null when an exception occurred before the NetworkRequest was constructed.
 */
public class PartnerWebServiceManager {

	/**
	 * Posts four form fields under companion_invitation[...], each value URL-encoded as UTF-8 and
	 * joined with '&'; for example, partner name "Sam B" becomes
	 * "companion_invitation[partner_name]=Sam+B". A null argument makes URLEncoder.encode throw.
	 * The exception is caught and printed, so the method returns null and nothing is sent.
	 */
	public static NetworkRequest createInvitation(String partnerNameParam, String partnerEmailParam, String userNameParam, String sharedDataTypesParam, Handler handlerParam) {
		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "createInvitation->");

			String postFields = "";

			String url = CommonUtils.getHostServer() + "api/v2/companion_invitations.json?token=" + UserAccountEngine.getAuthToken();
			postFields += "companion_invitation[partner_email]=" + URLEncoder.encode(partnerEmailParam, "UTF-8");
			postFields += "&companion_invitation[partner_name]=" + URLEncoder.encode(partnerNameParam, "UTF-8");
			postFields += "&companion_invitation[user_name]=" + URLEncoder.encode(userNameParam, "UTF-8");
			postFields += "&companion_invitation[shared_data_types]=" + URLEncoder.encode(sharedDataTypesParam, "UTF-8");

			GeneralHttpClient httpClient = new GeneralHttpClient(url, postFields, "POST", "createInvitation");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	/**
	 * Accept, decline and resend all send a POST with no body and no invitation ID; only the token
	 * in the query string identifies the caller.
	 */
	public static NetworkRequest acceptInvitation(Handler handlerParam) {
		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "acceptInvitation->");

			String url = CommonUtils.getHostServer() + "api/v2/companion_invitations/accept.json?token=" + UserAccountEngine.getAuthToken();

			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "POST", "acceptInvitation");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	public static NetworkRequest declineInvitation(Handler handlerParam) {
		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "declineInvitation->");

			String url = CommonUtils.getHostServer() + "api/v2/companion_invitations/decline.json?token=" + UserAccountEngine.getAuthToken();

			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "POST", "declineInvitation");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	public static NetworkRequest resendInvitation(Handler handlerParam) {
		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "resendInvitation->");

			String url = CommonUtils.getHostServer() + "api/v2/companion_invitations/resend.json?token=" + UserAccountEngine.getAuthToken();

			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "POST", "resendInvitation");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	/**
	 * Has the same bodiless POST shape as the invitation actions, but targets the companion path
	 * rather than companion_invitations.
	 */
	public static NetworkRequest disableSharing(Handler handlerParam) {
		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "disableSharing->");

			String url = CommonUtils.getHostServer() + "api/v2/companion/disable.json?token=" + UserAccountEngine.getAuthToken();

			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "POST", "disableSharing");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	/**
	 * Unlike the other methods, this one has no try/catch and returns nothing, so an exception
	 * from S3BackupUploader reaches the caller. The remote name and the "companion_data" tag go to
	 * the constructor, and the data path goes to execute.
	 */
	public static void uploadCompanionData(String enryptedDataPartialPath, String remoteName, Handler handlerParam) {
		DisplayLogger.instance().debugLog(true, "**** Partner Manager", "uploadCompanionData->");
		S3BackupUploader uploader = new S3BackupUploader(handlerParam, remoteName, "companion_data");
		uploader.execute(enryptedDataPartialPath);
	}

	/**
	 * fileSize is passed as a string and encoded like the name. For example, size "2048" and name
	 * "data.enc" give "companion_data_item[file_size]=2048&companion_data_item[name]=data.enc".
	 */
	public static NetworkRequest createCompanionDataItem(String fileName, String fileSize, Handler handlerParam) {
		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "createCompanionDataItem->");

			String postFields = "";

			String url = CommonUtils.getHostServer() + "api/v2/companion_data_items.json?token=" + UserAccountEngine.getAuthToken();
			postFields += "companion_data_item[file_size]=" + URLEncoder.encode(fileSize, "UTF-8");
			postFields += "&companion_data_item[name]=" + URLEncoder.encode(fileName, "UTF-8");

			GeneralHttpClient httpClient = new GeneralHttpClient(url, postFields, "POST", "createCompanionDataItem");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	public static NetworkRequest getLatestCompanionDataItem(Handler handlerParam) {
		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "getLatestCompanionDataItem->");

			String url = CommonUtils.getHostServer() + "api/v2/companion_data_items/latest.json?token=" + UserAccountEngine.getAuthToken();

			// A plain GET that sends nothing beyond the token.
			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "GET", "getLatestCompanionDataItem");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	public static NetworkRequest getCompanionMessages(String beforeID, String afterID, Handler handlerParam) {
		NetworkRequest networkRequest = null;

		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "getCompanionMessages->");

			// The IDs are appended as given, after the token. For example, beforeID "20" and
			// afterID "10" give "...companion_messages.json?token=T&after_id=10&before_id=20". A
			// null ID is concatenated as the text "null".
			String parameters = "&after_id=" + afterID + "&before_id=" + beforeID;

			String url = CommonUtils.getHostServer() + "api/v2/companion_messages.json?token=" + UserAccountEngine.getAuthToken() + parameters;

			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "GET", "getCompanionMessages");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	/**
	 * Uses the same path as getCompanionMessages, but with POST. messageContent must be non-null
	 * because it is always encoded.
	 */
	public static NetworkRequest sendCompanionMessage(String messageContent, String mediaName, String mediaFileSize, Handler handlerParam) {
		NetworkRequest networkRequest = null;

		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "sendCompanionMessage->");

			String url = CommonUtils.getHostServer() + "api/v2/companion_messages.json?token=" + UserAccountEngine.getAuthToken();
			String postFields = "";
			postFields += "companion_message[content]=" + URLEncoder.encode(messageContent, "UTF-8");

			// Media fields are added only when mediaName is set. mediaFileSize must then be
			// non-null too, otherwise encoding throws, the exception is caught, and null is
			// returned without anything being sent.
			if (mediaName != null) {
				postFields += "&media_item[name]=" + URLEncoder.encode(mediaName, "UTF-8");
				postFields += "&media_item[file_size]=" + URLEncoder.encode(mediaFileSize, "UTF-8");
			}

			GeneralHttpClient httpClient = new GeneralHttpClient(url, postFields, "POST", "sendCompanionMessage");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	public static NetworkRequest deleteCompanionMessage(String messageID, Handler handlerParam) {
		NetworkRequest networkRequest = null;

		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "deleteCompanionMessage->");

			// The message ID goes into the path; for example, ID "42" yields
			// "api/v2/companion_messages/42.json?token=T". editCompanionMessage uses the same path
			// with PUT.
			String path = String.format("api/v2/companion_messages/%s.json?token=%s", messageID, UserAccountEngine.getAuthToken());
			String url = CommonUtils.getHostServer() + path;

			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "DELETE", "deleteCompanionMessage");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	public static NetworkRequest editCompanionMessage(String messageContent, String messageID, Handler handlerParam) {
		NetworkRequest networkRequest = null;

		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "editCompanionMessage->");

			String path = String.format("api/v2/companion_messages/%s.json?token=%s", messageID, UserAccountEngine.getAuthToken());
			String url = CommonUtils.getHostServer() + path;
			String postFields = "";
			postFields += "companion_message[content]=" + URLEncoder.encode(messageContent, "UTF-8");

			// A PUT whose form body carries only the new content; the message ID travels in the
			// path built above.
			GeneralHttpClient httpClient = new GeneralHttpClient(url, postFields, "PUT", "editCompanionMessage");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	public static NetworkRequest checkPartnerLatestServiceVersion(Handler handlerParam) {

		String edition = "";
		// The edition is resolved outside the try block. When the build is neither deluxe nor
		// lite, edition stays empty and the file name becomes "service_desc_for_android_.json".
		if (ApplicationPeriodTrackerLite.isDeluxe()) {
			edition = "deluxe";
		} else if (ApplicationPeriodTrackerLite.isLite()) {
			edition = "lite";
		}

		NetworkRequest networkRequest = null;
		try {
			DisplayLogger.instance().debugLog(true, "**** Partner Manager", "checkPartnerLatestServiceVersion->");

			// This is fetched from the S3 host rather than getHostServer and carries no token.
			// For a "lite" build the file is service_desc_for_android_lite.json in the
			// bucket-prefixed datashare-service bucket.
			String url = String.format(CommonUtils.getS3Host() + "/%s-datashare-service/service_desc_for_android_%s.json", CommonUtils.getBucket(), edition);
			GeneralHttpClient httpClient = new GeneralHttpClient(url, null, "GET", "checkPartnerLatestServiceVersion");

			networkRequest = new NetworkRequest(handlerParam);
			networkRequest.execute(httpClient);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkRequest;
	}

	/**
	 * Returns the uploader so the caller keeps a reference. Here fileName goes to the constructor
	 * and remotePath to execute, unlike uploadCompanionData, which gives the remote name to the
	 * constructor and the data path to execute.
	 */
	public static S3BackupUploader backupCompanionExistingData(String remotePath, String fileName, Handler handlerParam) {
		DisplayLogger.instance().debugLog(true, "**** Partner Manager", "backupCompanionExistingData->");

		S3BackupUploader uploader = new S3BackupUploader(handlerParam, fileName);
		uploader.execute(remotePath);

		return uploader;
	}

	/**
	 * Both backup methods delegate to the shared WebServiceManager and differ from its other
	 * callers only in the request name they pass along; this one asks for the "latest" backup URL.
	 */
	public static NetworkRequest getBackupUrlForCompanion(Handler handlerParam) {
		return WebServiceManager.getBackupUrl("latest", handlerParam, "getBackupUrlForCompanion");
	}

	public static NetworkRequest getBackupDataForCompanionWithUrl(String backupUrl, Handler handler) {
		return WebServiceManager.getBackup(backupUrl, handler, "getBackupDataForCompanionWithUrl");
	}
}
