/*
 * Runs a scheduled account backup: it checks whether a backup is due, writes the local data to an
 * XML file, uploads it to S3, then posts the upload's names to the web service and records the
 * server's creation time. Control passes through two handlers that reach the manager through the
 * singleton. s3BackupHandler receives the S3 upload result, and RequestHandler receives
 * web-service replies and routes them by request name to processCorrectResponse or
 * processErrorResponse. If an upload fails with a 408 or 403 error, it asks once for the S3 server
 * time and uploads again with it. The pending-request fields are shared with stop(), which cancels
 * whatever is still in flight.
 */
package com.solberix.tracker.utils;

import android.os.Handler;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.BackupInfo;
import com.solberix.tracker.engines.UserAccountEngine;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountBackupManager {
	
	/**
	 * Single shared instance; both handler classes call getInstance() instead of holding a
	 * reference to the manager.
	 */
	private static AccountBackupManager instance;
	private final s3BackupHandler s3Handler;
	private S3BackupUploader uploader;
	/**
	 * Static result map of the latest backup-info post. It holds either "backup_date" (the
	 * server's created_at string) or "error_message", and is cleared on each successful
	 * postBackupInfo reply.
	 */
	private static Map<String, String> backupInfoUploadResult;
	private final RequestHandler requestHandler;
	private NetworkRequest s3ServerTimeRequest;
	private NetworkRequest postBackupRequest;
	/**
	 * Limits each backup run to one server-time retry. performBackup clears it, and the
	 * getS3ServerTime reply sets it, so a second 403/408 failure does not request the time again.
	 */
	private boolean hasRequestedServerTime;
	
	/**
	 * Both handlers use Handler's no-argument constructor, so they bind to the looper of the
	 * thread that first calls getInstance().
	 */
	private AccountBackupManager() {
		s3Handler = new s3BackupHandler();
		requestHandler = new RequestHandler();
		backupInfoUploadResult = new HashMap<String, String>();
	}

	public static AccountBackupManager getInstance() {
		if (instance == null)
			instance = new AccountBackupManager();
		return instance;
	}

	/**
	 * Starts a backup only when all three checks pass: the user account is active,
	 * isScheduleForBackup() says a backup is due, and the companion status is 0. Otherwise nothing
	 * happens.
	 */
	public void start() {
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "start");

		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			if (isScheduleForBackup()) {
				if(UserAccountEngine.userInfo.getCompanionStatus() == 0){
					ApplicationPeriodTrackerLite.setDidUserLoginFromLogout(false);
					performBackup();
				}
			}
		}
	}

	/**
	 * Cancels each outstanding task (upload, server-time request, backup-info post) and drops its
	 * reference, so late handler callbacks find nothing pending.
	 */
	public void stop() {
		if (uploader != null) {
			uploader.cancel(true);
			uploader = null;
		}

		if (s3ServerTimeRequest != null) {
			s3ServerTimeRequest.cancel(true);
			s3ServerTimeRequest = null;
		}

		if (postBackupRequest != null) {
			postBackupRequest.cancel(true);
			postBackupRequest = null;
		}
	}

	/**
	 * Returns true only if the database has data, the app mode is not 2, and the schedule text
	 * contains "Monthly" or "Weekly" with the interval since the stored last-backup day already
	 * elapsed. Any other schedule text yields false.
	 */
	private boolean isScheduleForBackup() {
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "isScheduleForBackup");

		boolean scheduleForBackup = false;

		if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()){
			return false;
		}

		if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
			return false;
		}

		if (ApplicationPeriodTrackerLite.getBackupSchedule().contains("Monthly")
				|| ApplicationPeriodTrackerLite.getBackupSchedule().contains("Weekly")) {
			DisplayLogger.instance().debugLog(true, "**** AccountBM", "Db is not empty");
			int addedDays =0;

			// "Monthly" is tested first, so a schedule string containing both words uses 30 days.
			if(ApplicationPeriodTrackerLite.getBackupSchedule().contains("Monthly")) {
				addedDays = 30;
			} else if (ApplicationPeriodTrackerLite.getBackupSchedule().contains("Weekly")){
				DisplayLogger.instance().debugLog(true, "**** AccountBM", "weekly");
				addedDays = 7;
			}

			int prevDayOfYear = ApplicationPeriodTrackerLite.getMonthlyBackupDayOfYear();
			int prevYear = ApplicationPeriodTrackerLite.getMonthlyBackupYear();
			
			// Builds the due date from the stored day-of-year and year plus the interval; Calendar
			// rolls over years. Example: day 350 of a non-leap year plus 30 gives day 15 of the
			// next year.
			Calendar calendar = CommonUtils.getTodayCalendar();
			calendar.set(Calendar.DAY_OF_YEAR, prevDayOfYear);
			calendar.set(Calendar.YEAR, prevYear);
			calendar.add(Calendar.DAY_OF_YEAR, addedDays);

			Calendar today = CommonUtils.getTodayCalendar();
			
			DisplayLogger.instance().debugLog(true, "**** AccountBM", "backup date->"+CalendarViewUtils.getYyyymmddFromCalendar(calendar));
			DisplayLogger.instance().debugLog(true, "**** AccountBM", "today->"+CalendarViewUtils.getYyyymmddFromCalendar(today));
			// Due when today is on or after the computed date. A computed year of 2002 also counts
			// as due.
			if (today.compareTo(calendar) >= 0 || calendar.get(Calendar.YEAR) == 2002) {
				DisplayLogger.instance().debugLog(true, "**** AccountBM", "after added days->"+addedDays);
				scheduleForBackup = true;
			}
		}
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "isScheduleForBackup->"+scheduleForBackup);
		return scheduleForBackup;
	}

	/**
	 * Starts the first upload attempt with no server time. On success, s3BackupHandler continues
	 * the flow.
	 */
	private void performBackup() {
		
		hasRequestedServerTime = false;
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "performing backup");
		// 1. Generate the XML file
		XmlGenerator generator = new XmlGenerator();
		// The backup is always written to the same file name, so each attempt overwrites the
		// previous temporary file. A failed generation ends the attempt silently.
		AppStorageHelper.Result generateResult = generator.generateXMLFile("temp_backup.xml");
		if (generateResult.isSuccessful()) {
				
				// 2. upload to s3
				String fileNames[] = { generateResult.getFilePath() };
				uploader = new S3BackupUploader(s3Handler, null);
				uploader.execute(fileNames);
		}
	}

	/**
	 * Sends the uploaded file's unique and original names; the reply arrives in RequestHandler. If
	 * the call throws, the exception class and message are stored under "error_message" and no
	 * request is kept.
	 */
	private void postBackupInfo(String uniqueName, String fileName) {
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "postBackupInfo");
		String errorMessage = "";
		try {
			postBackupRequest = WebServiceManager.postBackupInfo(uniqueName, fileName, requestHandler);
		} catch (Exception e) {
			errorMessage = e.getClass().toString() + "\n" + e.getMessage();
		}
		if (errorMessage.length() > 0)
			backupInfoUploadResult.put("error_message", errorMessage);
	}

	/**
	 * Dispatches a 200/201 reply by its request name, compared case-insensitively.
	 * "getS3ServerTime" triggers a retry upload, and "postBackupInfo" records the backup date.
	 */
	private void processCorrectResponse(String response, String responseTag) {
		if (responseTag.equalsIgnoreCase("getS3ServerTime")) {
			s3ServerTimeRequest = null;
			
			// Set before the null check, so even a null time reply uses up the single retry.
			hasRequestedServerTime = true;

			if (response != null) {
				
				// Regenerates the XML rather than reusing the earlier file, then uploads it with
				// the server time string passed to the uploader.
				XmlGenerator generator = new XmlGenerator();
				AppStorageHelper.Result generateResult = generator.generateXMLFile("temp_backup.xml");
				if (generateResult.isSuccessful()) {
						
						// 2. upload to s3
						String fileNames[] = { generateResult.getFilePath() };
						uploader = new S3BackupUploader(s3Handler, response);
						uploader.execute(fileNames);
				}

			} else
				processErrorResponse(responseTag);
		} else if (responseTag.equalsIgnoreCase("postBackupInfo")) {
			DisplayLogger.instance().debugLog(true, "**** AccountBM", "processCorrectResponse postbackupinfo");
			postBackupRequest = null;
			backupInfoUploadResult.clear();

			try {
				// Expected reply shape: response.item.backup.created_at. A missing level or
				// non-JSON text throws JSONException, which is stored as the error instead.
				JSONObject jsonObject = new JSONObject(response);
				jsonObject = jsonObject.getJSONObject("response");
				jsonObject = jsonObject.getJSONObject("item");
				jsonObject = jsonObject.getJSONObject("backup");
				String dateTimeStr = jsonObject.getString("created_at");
				backupInfoUploadResult.put("backup_date", dateTimeStr);
			} catch (JSONException e) {
				String errorMessage = e.getClass().toString() + "\n" + e.getMessage();
				backupInfoUploadResult.put("error_message", errorMessage);
			} finally {
				// Runs whether or not parsing succeeded. processBackupResult only acts when
				// "backup_date" was stored.
				processBackupResult();
			}
		}
	}

	/**
	 * Only forgets the finished request; there is no retry. On a failed post the schedule tags
	 * stay unchanged, so the next start() finds the backup still due.
	 */
	private void processErrorResponse(String responseTag) {
		if (responseTag.equalsIgnoreCase("getS3ServerTime"))
			s3ServerTimeRequest = null;
		else if (responseTag.equalsIgnoreCase("postBackupInfo"))
			postBackupRequest = null;
	}

	/**
	 * Records the schedule anchor from the device's current year and day-of-year, not from
	 * created_at. created_at is converted and stored as the last-backup time.
	 */
	private void processBackupResult() {
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "processBackupResult");

		String dateTimeStr = backupInfoUploadResult.get("backup_date");
		DisplayLogger.instance().debugLog(true, "**** AccountBM", "backup date ->"+dateTimeStr);

		if (dateTimeStr != null) {
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

			ApplicationPeriodTrackerLite.setMonthlyBackupTAGS(year,
					dayOfYear);
			ApplicationPeriodTrackerLite.setLastBackup(BackupInfo.convertDateTime(dateTimeStr));
		}
	}

	/**
	 * Receives the upload result map in msg.obj with keys "fileName", "uniqueName", "s3_result"
	 * ("true" on success) and "errorMessage". Cancelled uploads are ignored.
	 */
	private static class s3BackupHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					AccountBackupManager parentActivity = AccountBackupManager.getInstance();
					if (parentActivity != null) {
						// Clears the finished uploader so stop() does not cancel it.
						parentActivity.uploader = null;
						Map<String, String> s3Result = (Map<String, String>) msg.obj;
						String filename = (String)s3Result.get("fileName");
						String uniqueName = (String)s3Result.get("uniqueName");
						String result = s3Result.get("s3_result");
						DisplayLogger.instance().debugLog(true, "**** AccountBM", "handleMessage->"+result);

						if (result.equals("true")) {
								parentActivity.postBackupInfo(uniqueName, filename);
						} else {
							DisplayLogger.instance().debugLog(true, "**** AccountBM", "handleMessage do something for the error");
							String errorMessage = s3Result.get("errorMessage");
							// Only 408/403 upload errors lead to the server-time request, and only
							// if it was not already made this run. Other errors are just logged.
							if (errorMessage.contains("408 Error") || errorMessage.contains("403 Error")) {
								
								if(parentActivity.hasRequestedServerTime){
									try {
										String refreshedMessage = CommonUtils.getCommonContext().getString(R.string.backup_error_message_text);
										DisplayLogger.instance().debugLog(true, "**** AccountBM", "error->"+refreshedMessage);
									} catch (Exception e) {
									}
						
								} else {
									 parentActivity.s3ServerTimeRequest = WebServiceManager.getS3ServerTime(parentActivity.requestHandler);
									}
							} else {
								try {
									DisplayLogger.instance().debugLog(true, "**** AccountBM", "handleMessage:there was problem backing up");
								} catch (Exception e) {
									
								}	
							}
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Turns a web-service reply map into a call on the manager, using its "http_status",
	 * "request_name" and "input_stream" entries. Cancelled requests are ignored.
	 */
	private static class RequestHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
					AccountBackupManager parentActivity = AccountBackupManager.getInstance();
					DisplayLogger.instance().debugLog(true, "**** RequestHandler", "parentActivity->"+parentActivity);

					if (parentActivity != null) {
						Map<String, String> responseMap = (Map<String, String>) msg.obj;
						int httpStatus = Integer.valueOf(responseMap.get("http_status").toString());
						String responseTag = String.valueOf(responseMap.get("request_name"));

						// Both 200 and 201 count as success, and the body text is passed on. Any
						// other status only clears the pending request.
						if ((httpStatus == 200) || (httpStatus == 201)) {
							String requestResult = responseMap.get("input_stream").toString();
							DisplayLogger.instance().debugLog(true, "**** RequestHandler", "handleMessage->"+requestResult);

							parentActivity.processCorrectResponse(requestResult, responseTag);
						} else {
							DisplayLogger.instance().debugLog(true, "**** RequestHandler", "handleMessage->201");

							parentActivity.processErrorResponse(responseTag);
						}
					}
				}
			}
		}
	}

}
