/*
 * Runs the partner-sharing flows: inviting, accepting, uploading shared data, fetching a partner's
 * data, the one-time backup, restore before logout or delete, and the service version check. One
 * lazily created singleton holds the session flags and a map of pending network requests, keyed by
 * request name. Public entry points start requests through the manager classes and pass them the
 * one static requestHandler. The handler sends each reply to processCorrectResponse,
 * processErrorResponse or processCompanionUploadResult, and these start the next step of the
 * chain. Outcomes reach the UI only as local broadcasts.
 */
package com.solberix.tracker.engines;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.partner.CompanionInfo;
import com.solberix.tracker.partner.PartnerWebServiceManager;
import com.solberix.tracker.utils.AppStorageHelper;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3BackupUploader;
import com.solberix.tracker.utils.WebServiceManager;
import com.solberix.tracker.utils.WidgetUpdater;
import com.solberix.tracker.utils.XmlGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State stays in instance fields, but the static handler always looks the engine up through
 * getInstance(). A reply that arrives after destroy() therefore lands on a new instance with
 * default flags.
 */
public class PartnerWebServiceEngine {
    /**
     * The constructor sets no state, so serviceStatus stays null until start() or cleanupFlags()
     * assigns it.
     */
    protected PartnerWebServiceEngine() { }
    /**
     * Each of these strings is either an Intent action sent through LocalBroadcastManager or an
     * "alert_name" extra. Receivers must match the exact text.
     */
    public static final String COMPANION_NOTIFICATION_PENDING =
            "PTCompanionPendingNotification";
    public static final String PARTNER_NOTIFICATION_SERVICE_UPDATE =
            "PTPartnerServiceUpdateNotification";
    public static final String BADGE_UPDATE_NOTIFICATION =
            "PTPartnerBadgeUpdateNotification";
    public static final String COMPANION_DB_UPDATED_NOTIFICATION =
            "PTPartnerDBUpdatedNotification";
    /**
     * COMPANION_ALERT_ERROR, the one-time backup/restore constant and the disabled-account
     * constant are not actions. They go in the "alert_name" extra of a
     * COMPANION_ALERT_NOTIFICATION intent.
     */
    public static final String COMPANION_ALERT_ERROR =
            "PTPartnerErrorNotification";
    public static final String COMPANION_ALERT_NON_ENGLISH_LOGIN_ERROR_NOTIFICATION =
            "PTNonEnglishCompanionLoginErrorNotification";
    public static final String COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL =
            "PTPartnerOneTimeBackupRestoreCompanionDataSuccessful";
    public static final String COMPANION_LOGGED_OUT = "PTCompanionLoggedOut";
    public static final String COMPANION_ALERT_NOTIFICATION =
            "PTCompanionAlertNotification";
    public static final String COMPANION_ALERT_DISABLED_ACCOUNT =
            "PTCompanionDisabledAccountNotification";
    public static final String COMPANION_GETTING_DATA_NOTIFICATION =
            "PTPartnerGettingDataNotification";

    /**
     * NO_UPDATE is the only status under which uploadCompanionData and getCompanionData do any
     * work. UPDATE_NEEDED is set only when the server reports a higher service version, and it
     * stays until cleanupFlags() or the next start() resets it.
     */
    public enum PartnerAPIServiceStatus {
        PT_PARTNER_SERVICE_NO_UPDATE,
        PT_PARTNER_SERVICE_UPDATE_NEEDED
    }

    /**
     * Fixed English detail texts for error alerts, added after a localized line. There is one
     * group each for the sharing (upload), downloading and logout/delete flows.
     */
    private static final String SHARING_100 =
            "Error generating XML data for uploading";
    private static final String SHARING_200 =
            "Error uploading companion data to S3";
    private static final String SHARING_300 =
            "Error, your date/time is incorrect";
    private static final String SHARING_400 =
            "Error creating companion data item";

    private static final String DOWNLOADING_100 =
            "Error getting latest companion data item";
    private static final String DOWNLOADING_200 =
            "Error downloading companion data";
    private static final String DOWNLOADING_300 =
            "Error converting XML to DB";

    private static final String LOGOUT_DELETE_100 =
            "Error getting getting backup url";
    private static final String LOGOUT_DELETE_200 =
            "Error downloading backup data";
    private static final String LOGOUT_DELETE_300 =
            "Error converting XML to DB";
    private static final String LOGOUT_DELETE_400 =
            "Error deregister token from device";
    private static final String LOGOUT_DELETE_500 =
            "Error logging out of device";
    private static final String LOGOUT_DELETE_600 =
            "Error deleting account";

    private static PartnerWebServiceEngine instance;

    /**
     * Creates the instance on first use; nothing here guards against concurrent first calls.
     */
    public static PartnerWebServiceEngine getInstance() {
        if (null == instance) {
            instance = new PartnerWebServiceEngine();
        }

        return instance;
    }

    /**
     * Only drops the static reference. Pending requests and the backup uploader are not cancelled
     * here; stop() is what cancels them.
     */
    public void destroy() {
        instance = null;
    }

    /**
     * Does nothing unless the language is English, so the version check and the badge restore
     * happen only under an English locale.
     */
    public void start() {
        if (CommonUtils.isLanguageEnglish()) {
            // Clears any update-needed state left from the last session before the new version
            // check can set it again.
            serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
            DisplayLogger.instance().debugLog(showLogs,
                    "***** Partner Engine", "start->");

            // 2 = companion mode, 1 = data share mode
            if (ApplicationPeriodTrackerLite.getAppMode() == 2 ||
                    ApplicationPeriodTrackerLite.getAppMode() == 1) {
                checkServiceUpdate();
            }

            // The persisted unread count becomes the in-memory badge. stop() writes it back, so
            // the two calls must be paired.
            badgeNumber = ApplicationPeriodTrackerLite.getCompanionUnreadCount();
        }
    }

    /**
     * Mirrors start(). It clears the version-check guard so the next start() checks again, cancels
     * every tracked request and the backup uploader, and saves the badge count.
     */
    public void stop() {
        if (CommonUtils.isLanguageEnglish()) {
            hasCheckedService = false;
            DisplayLogger.instance().debugLog(showLogs,
                    "***** Partner Engine", "stop->");
            // This runs before the upload below, so the upload's follow-up requests start with an
            // empty map.
            cancelAllServerRequests(requestsMap);

            if (null != companionBackupUploader) {
                companionBackupUploader.cancel(true);
                companionBackupUploader = null;
            }

            ApplicationPeriodTrackerLite.setCompanionUnreadCount(badgeNumber);

            // In data share mode (1) with changes still pending and a logged-in user, the changes
            // are pushed as the engine stops. Companion mode (2) never uploads from here.
            if (ApplicationPeriodTrackerLite.getAppMode() == 1 &&
                    ApplicationPeriodTrackerLite.getCompanionDataChangesDetectedForUpload()) {
                if (null != UserAccountEngine.userInfo) {
                    DisplayLogger.instance().debugLog(showLogs,
                            "**** Engine", "uploading companion data->");
                    PartnerWebServiceEngine.getInstance().uploadCompanionData();
                }
            }
        }
    }

    public PartnerAPIServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    /**
     * For the "message" key the stored value is a JSON text with per-language entries, and the
     * "en" entry is returned. If the text is not valid JSON, the raw string is returned as it is.
     * Any other key returns the raw map value, or null when the key is absent. descriptionKey must
     * not be null.
     */
    public String getServiceDescription(String descriptionKey) {
        String message = "";
        if (descriptionKey.equalsIgnoreCase("message")) {
            message = serviceStatusDescription.get(descriptionKey);
            JSONObject jsonObjectMessage = null;
            try {
                jsonObjectMessage = new JSONObject(message);
                // optString returns an empty string when the JSON has no "en" entry.
                message = jsonObjectMessage.optString("en");
            } catch (JSONException e) {
                // Do Nothing
            }

        } else {
            message = serviceStatusDescription.get(descriptionKey);
        }
        return message;
    }

    /**
     * Sends at most one version request per session. hasCheckedService is set right after the
     * request is queued, so start() and processActiveStatus() both calling this produce one
     * request. stop() and cleanupFlags() reset it.
     */
    public void checkServiceUpdate() {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "checkServiceUpdate->hasCheckedService=" + hasCheckedService);

        if (!hasCheckedService) {
            NetworkRequest companionServiceVersionRequest =
                    PartnerWebServiceManager.checkPartnerLatestServiceVersion(requestHandler);
            addServerRequest(requestsMap, "checkPartnerLatestServiceVersion",
                    companionServiceVersionRequest);
            hasCheckedService = true;
        }
    }

    /**
     * Returns to standard mode 0. It dereferences UserAccountEngine.userInfo without a check, so a
     * logged-in user is required. cleanupFlags() also clears the latest companion data name and
     * the backed-up marker.
     */
    public void hasDisabledSharing() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "hasDisabledSharing->");
        // User disabled sharing, clear companion info
        CompanionInfo.getInstance().clearInfo();
        UserAccountEngine.userInfo.setCompanionDataTypesShared("");
        UserAccountEngine.userInfo.setCompanionStatus(0);
        ApplicationPeriodTrackerLite.setAppMode(0);
        cleanupFlags();
    }

    /**
     * Puts the app in data share mode 1 and stores the partner name/email string. When a user is
     * present, it records which data types will be shared; generateXMLForUpload reads these later.
     */
    public void hasInvitedPartner(String partnerNameEmailString,
                                  String dataTypesShared) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "hasInvitedPartner->");

        CompanionInfo.getInstance().setParameters(partnerNameEmailString);
        ApplicationPeriodTrackerLite.setAppMode(1);
        if (null != UserAccountEngine.userInfo) {
            UserAccountEngine.userInfo.setCompanionDataTypesShared(dataTypesShared);
        }
        // Register device to user account
        UserAccountEngine.registerDeviceToServer();
    }

    /**
     * Throws JSONException before any state changes if jsonString is not a JSON object. A missing
     * "companion_status" becomes 0 through optInt. Like processStepsForAccept, this needs a
     * non-null userInfo.
     */
    public void hasAcceptedInvitationFromPartner(String jsonString)
            throws JSONException {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "hasAcceptedInvitationFromPartner->");

        JSONObject jsonObject = new JSONObject(jsonString);
        UserAccountEngine.userInfo.setCompanionStatus(
                jsonObject.optInt("companion_status"));
        ApplicationPeriodTrackerLite.setAppMode(2);
        UserAccountEngine.registerDeviceToServer();
        processStepsForAccept();
    }

    /**
     * Shared by acceptance and by companion login. It restores the unread badge, announces that
     * data is being fetched, and then picks a path. If companion data was never backed up and the
     * local DB has rows, the user's own data is backed up first, and the postBackupInfo reply then
     * calls getCompanionData. If the DB is empty, the backup is marked done and the fetch starts
     * at once. Otherwise the fetch starts directly.
     */
    private void processStepsForAccept() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processStepsForAccept->");
        setBadgeNumber(UserAccountEngine.userInfo.getCompanionMessagesUnreadCount());
        sendGettingCompanionDataStatus();

        if (!ApplicationPeriodTrackerLite.hasBackedUpCompanionData()) {
            if (!ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
                // A null server time lets the uploader run without one. If S3 answers 403 or 408,
                // processCompanionUploadResult fetches the server time and this method runs again
                // with it.
                performOneTimeBackupForCompanionData(null);
            } else {
                // An empty database has nothing to back up, so it is marked as backed up. The
                // later restore/logout branches then see no backup and skip restoring.
                ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(true);
                PartnerWebServiceEngine.getInstance().getCompanionData();
                PartnerWebServiceEngine.getInstance().sendBadgeNotification();
            }
        } else {
            getCompanionData();
            sendBadgeNotification();
        }
    }

    public void hasDeclinedInvitationFromPartner() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "hasDeclinedInvitationFromPartner->");
        // User declined share, logout
        UserAccountEngine.logoutFromAccount();
    }

    /**
     * Increments and broadcasts. setBadgeNumber changes the count silently, so its callers must
     * send the badge broadcast themselves.
     */
    public void updateBadgeNumber() {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "updateBadgeNumber->");
        badgeNumber++;
        sendBadgeNotification();
    }

    public void clearBadgeNumber() {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "clearBadgeNumber->");
        badgeNumber = 0;
        sendBadgeNotification();
    }

    public void setBadgeNumber(int count) {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "setBAdgeNumber->");
        badgeNumber = count;
    }

    public int getBadgeNumber() {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "getBadgeNumber->");
        return badgeNumber;
    }

    /**
     * There are three outcomes. With no user, the DB is flagged for cleanup and the logout starts
     * at once. If partner data was downloaded (a stored latest name) and a backup exists, the
     * user's own backup is restored first; the importXMLToDB success branch then calls
     * deregisterDeviceAndLogout. If partner data exists without a backup, the DB is flagged for
     * wiping and the logout follows.
     */
    public void logoutCompanion() {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "logoutCompanion->");
        if (null == UserAccountEngine.userInfo) {
            // Need to cleanup before logout
            cleanupDB = true;
            UserAccountEngine.logoutFromAccount();
        } else if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0) {
            if (UserAccountEngine.userInfo.getBackupsCount() > 0) {
                restoreBackupForCompanion();
            } else {
                cleanupDB = true;
                UserAccountEngine.deregisterDeviceAndLogout();
            }
        } else {
            UserAccountEngine.deregisterDeviceAndLogout();
        }
    }

    /**
     * A success reply goes to the "deleteAccount" branch, which handles it like a logout response.
     * Failure raises the delete-account error alert.
     */
    public void deleteAccount() {
        NetworkRequest deleteAccountRequest =
                UserAccountEngine.deleteAccount(requestHandler);
        PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap,
                "deleteAccount", deleteAccountRequest);
    }

    /**
     * deletingAccount tells the restore-success branch to call deleteAccount() instead of logging
     * out. The branching on latest name and backup count matches logoutCompanion.
     */
    public void deleteCompanion() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "deleteCompanion->");
        deletingAccount = true;
        if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0) {
            if (null != UserAccountEngine.userInfo &&
                    UserAccountEngine.userInfo.getBackupsCount() > 0) {
                restoreBackupForCompanion();
            } else {
                cleanupDB = true;
                deleteAccount();
            }
        } else {
            deleteAccount();
        }
    }

    /**
     * isCompanion is true when called from an active login whose profile is flagged disabled, and
     * false when login failed with "Invalid Email". The broadcast's alert_type tells the UI which
     * case applies. Only the restore-success branch reads disabledAccountWithBackup; it makes a
     * successful restore send the restore notification instead of logging out.
     */
    public void disableCompanionAccount(boolean isCompanion) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "disableAcompanionAccount->");
        if (isCompanion) {
            if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0) {
                if (null != UserAccountEngine.userInfo &&
                        UserAccountEngine.userInfo.getBackupsCount() > 0) {
                    sendBroadcastDisabledAccount("disabled_with_backup");
                    disabledAccountWithBackup = true;
                } else {
                    cleanupDB = true;
                    sendBroadcastDisabledAccount("disabled_without_backup");
                }
            } else {
                sendBroadcastDisabledAccount("disabled_without_backup");
            }
        } else {
            // In the already-deleted case any downloaded partner data is marked for wiping at
            // logout, whatever the backup count.
            if (ApplicationPeriodTrackerLite.getLatestCompanionDataName().length() > 0){
                cleanupDB = true;
            }
            sendBroadcastDisabledAccount("already_deleted");
        }
    }

    /**
     * Dispatches on the account status. An invalid status matters here only in modes 1 and 2, and
     * only when the login error text contains "Invalid Email"; that case is treated as an account
     * that no longer exists.
     */
    public void processUserStateChange() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processUserStateChange->");

        if (UserAccountEngine.getStatus() ==
                UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            processActiveStatus();
        } else if (UserAccountEngine.getStatus() ==
                UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            if (ApplicationPeriodTrackerLite.getAppMode() == 2 ||
                    ApplicationPeriodTrackerLite.getAppMode() == 1) {
                if (UserAccountEngine.loginError.contains("Invalid Email")) {
                    disableCompanionAccount(false);
                }
            }
        } else if (UserAccountEngine.getStatus() ==
                UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
            processLogoutStatus();
        }
    }

    /**
     * Maps the profile's companion status to an app mode. 2 means the invitation was accepted:
     * companion mode plus the fetch flow, English only. 1 means the user is still waiting for the
     * partner. Any other value means data share mode when a partner email is stored, and standard
     * mode 0 otherwise.
     */
    private void processActiveStatus() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processActiveStatus->");
        UserProfile userProfile = UserAccountEngine.userInfo;
        if (null != userProfile) {
            if (userProfile.isCompanionDisabled()) {
                // Disabled account, notify user
                disableCompanionAccount(true);
            } else {
                if (userProfile.getCompanionStatus() == 2) {
                    if (CommonUtils.isLanguageEnglish()) {
                        // Check for service version updates
                        PartnerWebServiceEngine.getInstance().checkServiceUpdate();

                        ApplicationPeriodTrackerLite.setAppMode(2);
                        DisplayLogger.instance().debugLog(true, "***** Partner Engine",
                                "processLogin-> COMPANION_APP_MODE");
                        CompanionInfo.getInstance().savePartnerNameEmailToPreferences();
                        processStepsForAccept();
                    } else {
                        // Companion login with non-english locale, broadcast error
                        DisplayLogger.instance().debugLog(showLogs,
                                "**** PartnerWebServiceEngine",
                                "non english logout and broadcast login error");
                        sendBroadcastForCompanionLoginWithNonEnglishLocale();
                    }
                } else if (userProfile.getCompanionStatus() == 1) {
                    if (CommonUtils.isLanguageEnglish()) {
                        // User logged in after having been invited by partner,
                        // wait for partner to join
                        CompanionInfo.getInstance().savePartnerNameEmailToPreferences();
                        sendBroadcastForCompanionPendingStatus();
                    } else {
                        sendBroadcastForCompanionLoginWithNonEnglishLocale();
                    }
                } else {
                    // A stored partner email is the only sign, in this branch, that this user is
                    // the one sharing data.
                    if (CompanionInfo.getInstance().getEmail().length() > 0) {
                        // Check for service version updates
                        PartnerWebServiceEngine.getInstance().checkServiceUpdate();

                        ApplicationPeriodTrackerLite.setAppMode(1);
                        DisplayLogger.instance().debugLog(true, "***** Partner Engine",
                                "processLogin-> DATA_SHARE_APP_MODE");
                        // Restore unread companion messages count
                        setBadgeNumber(userProfile.getCompanionMessagesUnreadCount());

                        // Upload pending companion data changes now
                        if (ApplicationPeriodTrackerLite.
                                getCompanionDataChangesDetectedForUpload()) {
                            PartnerWebServiceEngine.getInstance().uploadCompanionData();
                        }

                        // On manual login, force the next upload of companion data
                        if (UserAccountEngine.getIsManualLogin()) {
                            // The flag set here is cleared again only when a
                            // createCompanionDataItem reply succeeds. An upload started just above
                            // can therefore reset it when its reply comes back.
                            ApplicationPeriodTrackerLite.
                                    setCompanionDataChangesDetectedForUpload(true);
                            UserAccountEngine.setIsManualLogin(false);
                        }
                    } else {
                        DisplayLogger.instance().debugLog(showLogs,
                                "***** Partner Engine", "processLogin-> STANDARD_APP_MODE");
                        // The server is told to forget the device only when the app was in a
                        // sharing mode, so a plain user does not send a deregister request.
                        if (ApplicationPeriodTrackerLite.getAppMode() != 0) {
                            UserAccountEngine.deregisterDeviceFromServer();
                        }
                        ApplicationPeriodTrackerLite.setAppMode(0);
                    }
                }
            }
        }
    }

    /**
     * The logged-out broadcast is sent only in companion mode, and it must come before the mode is
     * reset to 0. The database is wiped only when an earlier flow set cleanupDB, and the flag is
     * cleared so the wipe runs once.
     */
    private void processLogoutStatus() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processLogoutStatus->");
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            sendLoggedOutPartnerBroadcast();
        }
        ApplicationPeriodTrackerLite.setAppMode(0);

        if (cleanupDB) {
            // Clean companion database
            ApplicationPeriodTrackerLite.cleanupApp();
            cleanupDB = false;
        }
        cleanupFlags();
    }

    /**
     * Resets the session fields and the persisted sharing markers. Clearing the latest data name
     * makes the next companion session download again. Clearing the backed-up marker makes
     * processStepsForAccept repeat the one-time backup when the DB is not empty.
     */
    private void cleanupFlags() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "cleanupFlags->");
        hasCheckedService = false;
        badgeNumber = 0;
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(false);
        serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
        serviceStatusDescription.clear();
        ApplicationPeriodTrackerLite.setLatestCompanionDataName("");
        ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);
        CompanionInfo.getInstance().clearPartnerNameEmailToPreferences();
    }

    public void uploadCompanionData() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "uploadCompanionData null->");
        uploadCompanionData(null);
    }

    /**
     * Runs only when the status equals NO_UPDATE. A null status before start() or UPDATE_NEEDED
     * both skip it silently. The shared data is written to companion.xml in the app files
     * directory and handed to the uploader. The returned request is not stored in requestsMap, so
     * stop() cannot cancel it.
     */
    public void uploadCompanionData(String formserverTime) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "uploadCompanionData servertime->" + formserverTime);
        PartnerAPIServiceStatus mServiceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;

        if (PartnerWebServiceEngine.getInstance().getServiceStatus() == mServiceStatus) {
            String fileName = new File(CommonUtils.getCommonContext().getFilesDir(),
                    "companion.xml").getAbsolutePath();

            if (generateXMLForUpload(fileName)) {
                PartnerWebServiceManager.uploadCompanionData(fileName,
                        formserverTime, requestHandler);

            } else {
                // Only an IOException from the XML writer gets here, and it shows the SHARING_100
                // alert.
                processErrorResponse("generateXMLForUpload");
            }
        }
    }

    /**
     * Reports the uploaded file to the server by name and size. The size is read before the delete
     * below, because a deleted file reports length 0.
     */
    public void postInfoCompanionData(String fileName, String uniqueName) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "postInfoCompanionData->" + fileName);
        File uploadedFile = new File(fileName);
        NetworkRequest createCompanionDataRequest =
                PartnerWebServiceManager.createCompanionDataItem(uniqueName,
                        Long.toString(uploadedFile.length()), requestHandler);
        addServerRequest(requestsMap, "createCompanionDataItem", createCompanionDataRequest);
        // Need to delete local file when complete
        uploadedFile.delete();
    }

    /**
     * Writes only the data types the user chose to share. Without a user the type list is empty.
     * Returns false only when the writer throws IOException; other exceptions propagate.
     */
    private boolean generateXMLForUpload(String fileName) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "generateXMLForUpload->" + fileName);
        boolean isSuccess = true;
        try {
            String types = "";
            if (null != UserAccountEngine.userInfo) {
                types = UserAccountEngine.userInfo.getCompanionDataTypesShared();
            }
            XmlGenerator xmlGenerator = new XmlGenerator();
            xmlGenerator.saveXMLFile(fileName, true, types);

        } catch (IOException e) {
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Fetches partner data only for an accepted companion (status 2) while no service update is
     * pending. userInfo must be non-null because it is dereferenced first.
     */
    public void getCompanionData() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "getCompanionData->");
        PartnerAPIServiceStatus mServiceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;

        if (UserAccountEngine.userInfo.getCompanionStatus() == 2 &&
                PartnerWebServiceEngine.getInstance().getServiceStatus() == mServiceStatus) {
            DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                    "getCompanionData->");
            NetworkRequest getCompanionDataRequest =
                    PartnerWebServiceManager.getLatestCompanionDataItem(requestHandler);
            PartnerWebServiceEngine.getInstance().addServerRequest(
                    requestsMap, "getLatestCompanionDataItem", getCompanionDataRequest);
        }
    }

    /**
     * The reply comes back as "downloadURL", and processCorrectResponse then imports the XML into
     * the database.
     */
    public void downloadCompanionData(String url) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "downloadCompanionData->");
        NetworkRequest downloadUrl = WebServiceManager.downloadURL(url, requestHandler);
        addServerRequest(requestsMap, "downloadURL", downloadUrl);
    }

    /**
     * Continues each flow by request name, compared without case. For example, the
     * getLatestCompanionDataItem reply leads to downloadURL, then to an asynchronous XML import,
     * then to importXMLToDB. Malformed JSON in most branches is turned into the matching error
     * alert.
     */
    private void processCorrectResponse(String requestName, String response) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processCorrectResponse->" + requestName);
        DisplayLogger.instance().debugLog(false, "***** Partner Engine",
                "processCorrectResponse->" + response);

        if (requestName.equalsIgnoreCase("createCompanionDataItem")) {
            try {
                // TODO - Is there a need to remember companion data name for later use?
                JSONObject object = new JSONObject(response);
                JSONObject companionDataItem = object.optJSONObject("companion_data_item");
                String name = companionDataItem.optString("name");
                // Clearing the pending flag here keeps stop() and the next login from uploading
                // the same changes again.
                ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(false);

            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(requestName);
            }

        } else if (requestName.equalsIgnoreCase("getLatestCompanionDataItem")) {
            try {
                JSONObject object = new JSONObject(response);
                String latestName = ApplicationPeriodTrackerLite.getLatestCompanionDataName();
                newCompanionDataName = object.optString("name");
                DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine",
                        "processCorrectResponse->latestName=" + latestName);
                DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine",
                        "processCorrectResponse->newCompanionDataName=" + newCompanionDataName);

                // Compares the server's newest item name with the last one imported, ignoring
                // case. For example, stored "a" and server "a" means no download, and listeners
                // get has_data=false; server "b" starts the download.
                if (!latestName.equalsIgnoreCase(newCompanionDataName)) {
                    downloadCompanionData(object.optString("url"));
                } else {
                    sendCompanionDataUpdateNotification(false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(requestName);
            }

        } else if (requestName.equalsIgnoreCase("downloadURL")) {
            // xmlToDatabase runs with requestHandler. The handler maps the IMPORT_XML_DATABASE
            // message back to "importXMLToDB" with a true/false string.
            response = Pill.addPillsRestoreWithCData(response);

            BufferedReader reader = new BufferedReader(new StringReader(response));
            ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);

        } else if (requestName.equalsIgnoreCase("importXMLToDB")) {
            // Boolean.valueOf is true only for "true" in any letter case; any other text,
            // including "null", counts as failure.
            Boolean result = Boolean.valueOf(response);

            if (result) {
                // The restore flag separates a restore of the user's own backup (before logout,
                // delete or disable) from an ordinary partner-data download.
                if (restoreBackupForCompanionInProgress) {
                    restoreBackupForCompanionInProgress = false;
                    DataChangeManager.databaseHasUpdated();
                    sendCompanionDataUpdateNotification(true);
                    // Exactly one follow-up runs, in this order: the pending delete, then the
                    // disabled-with-backup notice, and otherwise the logout.
                    if (deletingAccount) {
                        deletingAccount = false;
                        deleteAccount();
                    } else if (disabledAccountWithBackup) {
                        disabledAccountWithBackup = false;
                        sendRestoreCompanionDataNotification();
                     } else {
                        UserAccountEngine.deregisterDeviceAndLogout();
                    }
                } else {
                    WidgetUpdater.saveAllDataForWidgetToSharedPreferences(
                            ApplicationPeriodTrackerLite.getSharedPreferences());
                    WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());
                    sendCompanionDataUpdateNotification(true);
                    // The new name is stored only after a successful import. A failed import
                    // therefore leaves the old name, and the next lookup downloads the same item
                    // again.
                    ApplicationPeriodTrackerLite.setLatestCompanionDataName(newCompanionDataName);
                }
            } else {
                // The failure is reported before the restore flag is cleared, so processErrorResponse
                // picks the restore error text at 807 for a failed restore.
                processErrorResponse("importXMLToDB");
                restoreBackupForCompanionInProgress = false;
            }

        } else if (requestName.equalsIgnoreCase("getS3ServerTime")) {
            // The flag is set before the retry. A second 403/408 on this upload path then raises
            // the date/time error instead of asking for the server time again.
            hasRequestedServerTime = true;
            if (null != response) {
                uploadCompanionData(response);

            } else {
                processErrorResponse("getS3ServerTime");
            }

        } else if (requestName.equalsIgnoreCase("getS3ServerTimeBackupForCompanionData")) {
            hasRequestedBackupForCompanionServerTime = true;
            if (null != response) {
                performOneTimeBackupForCompanionData(response);
            } else {
                processErrorResponse("getS3ServerTimeBackupForCompanionData");
            }

        } else if (requestName.equalsIgnoreCase("checkPartnerLatestServiceVersion")) {
            try {
                JSONObject object = new JSONObject(response);
                JSONObject descriptionObject =
                        object.optJSONObject("datashare_service_description");
                // The JSON text is handled by whole-number comparison. For example, installed
                // version 3 against server version 4 sets UPDATE_NEEDED, which blocks uploads and
                // downloads. A server version of 3 or lower leaves the status unchanged.
                int latestVersion = descriptionObject.optInt("version");

                int currentVersion = ApplicationPeriodTrackerLite.getPTDataShareServiceVersion();
                int newVersion = latestVersion;

                // Send notification if a newer service version is available
                if (currentVersion < newVersion) {
                    // Keeps the description fields so getServiceDescription can give the UI the
                    // update text.
                    serviceStatusDescription.putAll(CommonUtils.getMapOfJSonInStringKeys(
                            object.optJSONObject("datashare_service_description")));

                    serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_UPDATE_NEEDED;
                    sendCompanionServiceUpdate();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(requestName);
            }
        } else if (requestName.equalsIgnoreCase("postBackupInfo")) {
            // The one-time backup is now recorded on the server. It is marked done, and the backup
            // count is set to 1, so a later logout, delete or disable restores it. The
            // partner-data fetch then starts, as processStepsForAccept expects.
            try {
                JSONObject object = new JSONObject(response);
                JSONObject backupObject =
                        object.optJSONObject("response").optJSONObject("item").optJSONObject("backup");

                String createdAt = backupObject.optString("created_at");
                sendBackupCompanionDataNotification();
                ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(true);

                if (null != UserAccountEngine.userInfo) {
                    // One time backup so save one time
                    UserAccountEngine.userInfo.setBackupsCount(1);
                }

                // If we got here, then we have backed up companion data, so let's download it now
                getCompanionData();
            } catch (JSONException e) {
                // A malformed reply is reported with the exception class and message as the alert
                // text.
                String errorMessage = e.getClass().toString() + "\n" + e.getMessage();
                processPostBackupInfoError(errorMessage);
            }

        } else if (requestName.equalsIgnoreCase("getBackupUrlForCompanion")) {
            try {
                JSONObject responseObject = new JSONObject(response);

                // A reply without a "response" object ends the restore: the error is reported and
                // the restore flag is cleared. Later imports then count as normal downloads.
                if (responseObject.has("response")) {
                    JSONObject backupObject = responseObject.optJSONObject("response");
                    String backupUrl = backupObject.optString("url");

                    if (null != backupUrl) {
                        NetworkRequest requestUrl =
                                PartnerWebServiceManager.getBackupDataForCompanionWithUrl(
                                        backupUrl, requestHandler);
                        // The backup data reply goes to the "getBackupDataForCompanionWithUrl"
                        // branch, which starts the same XML import used for downloads.
                        WebServiceManager.addServerRequest(requestsMap,
                                "getBackupDataForCompanionWithUrl", requestUrl);

                    } else {
                        processErrorResponse(requestName);
                    }
                } else {
                    processErrorResponse(requestName);
                    restoreBackupForCompanionInProgress = false;
                }
            } catch (JSONException e) {
                processErrorResponse(requestName);
                restoreBackupForCompanionInProgress = false;
            }

        } else if (requestName.equalsIgnoreCase("getBackupDataForCompanionWithUrl")) {
            // restoreBackupForCompanionInProgress is still true here, so the import result takes
            // the restore branch of importXMLToDB.
            response = Pill.addPillsRestoreWithCData(response);
            BufferedReader reader = new BufferedReader(new StringReader(response));
            ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);

        } else if (requestName.equalsIgnoreCase("deleteAccount")) {
            UserAccountEngine.processLogoutResponse();
        }
    }

    /**
     * Handles the uploader's result map ("fileName", "uniqueName", "s3_result", optional
     * "errorMessage"). msg.obj must be that map, and "s3_result" must be present. A 403 or 408
     * answer gets one retry with the S3 server time. For example: first 403, the time is fetched,
     * the retry runs; a second 403 finds the request flag set and raises the date/time error.
     */
    private void processCompanionUploadResult(Object uploadResult, int uploaderType) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processCompanionUploadResult->" + uploaderType);
        Map<String, Object> map = (Map<String, Object>) uploadResult;
        String fileName = (String) map.get("fileName");
        String key = (String) map.get("uniqueName");
        String result = (String) map.get("s3_result");

        UserProfile userProfile = UserAccountEngine.userInfo;
        // S3_BACKUP_UPLOADER marks the one-time backup of the user's own data. Any other uploader
        // type is treated as a shared-data upload.
        if (uploaderType == GeneralHttpClient.S3_BACKUP_UPLOADER) {
            // Cleanup the backup uploader
            companionBackupUploader = null;

            // Check if we are authenticated with the server
            if (result.equals("true") && null != userProfile) {
                // File was uploaded to S3, now tell the server
                PartnerWebServiceEngine.getInstance().postBackupInfo(key, fileName);
            } else {
                String errorMessage = (String) map.get("errorMessage");

                if (null != errorMessage && (errorMessage.contains("408 Error") ||
                        errorMessage.contains("403 Error"))) {
                    // Need to check if we have received a server time
                    // if not, get it and send request to uploader
                    if (PartnerWebServiceEngine.getInstance().hasRequestedBackupForCompanionServerTime) {
                        processErrorResponse("getS3ServerTimeBackupForCompanionData");

                    } else {
                        NetworkRequest getS3ServerTimeBackupCompanionDataRequest =
                                WebServiceManager.getS3ServerTime(requestHandler,
                                        "getS3ServerTimeBackupForCompanionData");
                        addServerRequest(requestsMap,
                                "getS3ServerTimeBackupForCompanionData",
                                getS3ServerTimeBackupCompanionDataRequest);
                    }
                } else {
                    // Other backup upload error
                    processErrorResponse("backupForCompanionData");
                }
            }

        } else {
            // Check if we are authenticated with the server
            if (result.equals("true") && null != userProfile) {
                // File was uploaded to S3, now tell the server
                PartnerWebServiceEngine.getInstance().postInfoCompanionData(fileName, key);
            } else {
                String errorMessage = (String) map.get("errorMessage");
                if (null != errorMessage && (errorMessage.contains("408 Error") ||
                        errorMessage.contains("403 Error"))) {
                    // Need to check if we have received a server time
                    // if not, get it and send request to uploader
                    if (PartnerWebServiceEngine.getInstance().hasRequestedServerTime) {
                        processErrorResponse("getS3ServerTime");

                    } else {
                        NetworkRequest getS3ServerTimeRequest =
                                WebServiceManager.getS3ServerTime(requestHandler);
                        addServerRequest(requestsMap,
                                "getS3ServerTime", getS3ServerTimeRequest);
                    }
                } else {
                    // Some unknown error
                    processErrorResponse("uploadCompanionData");
                }
            }
        }
    }

    /**
     * Turns a failed request name into a user alert. Names not listed (including
     * "sendRemoteDevice") produce nothing. A failed version check only resets the status to
     * NO_UPDATE, so sharing carries on.
     */
    private void processErrorResponse(String requestName) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processErrorResponse->" + requestName);

        if (requestName.equalsIgnoreCase("sendRemoteDevice")) {
            // Do Nothing
        } else if (requestName.equalsIgnoreCase("deleteRemoteDevice")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.error),
                    CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) +
                            "\n" + LOGOUT_DELETE_400);
        } else if (requestName.equalsIgnoreCase("getLatestCompanionDataItem")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.error),
                    CommonUtils.getCommonContext().getString(R.string.companion_downloading_error) +
                            "\n" + DOWNLOADING_100);
        } else if (requestName.equalsIgnoreCase("downloadURL")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.error),
                    CommonUtils.getCommonContext().getString(R.string.companion_downloading_error) +
                            "\n" + DOWNLOADING_200);
        } else if (requestName.equalsIgnoreCase("importXMLToDB")) {
            if (restoreBackupForCompanionInProgress) {
                sendCompanionErrorNotification(
                        CommonUtils.getCommonContext().getString(R.string.button_restore) +
                                CommonUtils.getCommonContext().getString(R.string.error),
                        CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) +
                                "\n" + LOGOUT_DELETE_300);
            } else {
                sendCompanionErrorNotification(
                        CommonUtils.getCommonContext().getString(R.string.error),
                        CommonUtils.getCommonContext().getString(R.string.companion_downloading_error) + ":" +
                                DOWNLOADING_300);
            }
        } else if (requestName.equalsIgnoreCase("generateXMLForUpload")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.error),
                    CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) +
                            "\n" + SHARING_100);
        } else if (requestName.equalsIgnoreCase("uploadCompanionData")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.error),
                    CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) +
                            "\n" + SHARING_200);
        } else if (requestName.equalsIgnoreCase("getS3ServerTime")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.error),
                    CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) +
                            "\n" + SHARING_300);
        } else if (requestName.equalsIgnoreCase("createCompanionDataItem")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.error),
                    CommonUtils.getCommonContext().getString(R.string.companion_sharing_error) +
                            "\n" + SHARING_400);
        } else if (requestName.equalsIgnoreCase("getS3ServerTimeBackupForCompanionData")) {
            processPostBackupInfoError(CommonUtils.getCommonContext()
                    .getString(R.string.backup_companion_data_date_time_error));
        } else if (requestName.equalsIgnoreCase("backupForCompanionData")) {
            processPostBackupInfoError(CommonUtils.getCommonContext()
                    .getString(R.string.backup_companion_data_error));
        } else if (requestName.equalsIgnoreCase("postBackupInfo")) {
            processPostBackupInfoError(CommonUtils.getCommonContext()
                    .getString(R.string.activity_backup_custom_dialog_there_was));
        } else if (requestName.equalsIgnoreCase("getBackupUrlForCompanion")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.button_restore) +
                            CommonUtils.getCommonContext().getString(R.string.error),
                    LOGOUT_DELETE_100);
            // The backed-up marker is cleared so the next companion login backs the local data up
            // again.
            ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);
        } else if (requestName.equalsIgnoreCase("getBackupDataForCompanionWithUrl")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.button_restore) +
                            CommonUtils.getCommonContext().getString(R.string.error),
                    LOGOUT_DELETE_200);
            ApplicationPeriodTrackerLite.setHasBackedUpCompanionData(false);
        } else if (requestName.equalsIgnoreCase("logout")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.logout_text) +
                            CommonUtils.getCommonContext().getString(R.string.error),
                    LOGOUT_DELETE_500);
        } else if (requestName.equalsIgnoreCase("deleteAccount")) {
            sendCompanionErrorNotification(
                    CommonUtils.getCommonContext().getString(R.string.dialog_delete_account) +
                            CommonUtils.getCommonContext().getString(R.string.error),
                    LOGOUT_DELETE_600);
        } else if (requestName.equalsIgnoreCase("checkPartnerLatestServiceVersion")) {
            serviceStatus = PartnerAPIServiceStatus.PT_PARTNER_SERVICE_NO_UPDATE;
        }
    }

    /**
     * Carries no count. Receivers read getBadgeNumber().
     */
    private void sendBadgeNotification() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendBadgeNotification->");
        Intent intent = new Intent(BADGE_UPDATE_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * has_data is false when the server item matches the last import, and true after a successful
     * import or restore.
     */
    private void sendCompanionDataUpdateNotification(boolean hasValue) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendCompanionDatUpdateNotification->");
        Intent intent = new Intent(COMPANION_DB_UPDATED_NOTIFICATION);
        intent.putExtra("has_data", hasValue);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * All error alerts share one action. The "error_title" and "error_message" extras carry the
     * already composed text.
     */
    private void sendCompanionErrorNotification(String errorTitle, String errorMessage) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendCompanionErrorNotification->" + errorTitle);
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendCompanionErrorNotification->" + errorMessage);
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        intent.putExtra("alert_name", COMPANION_ALERT_ERROR);
        intent.putExtra("error_title", errorTitle);
        intent.putExtra("error_message", errorMessage);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Backup and restore success share one alert_name. The "is_backup" extra tells them apart:
     * true after the one-time backup, false after a restore.
     */
    private void sendBackupCompanionDataNotification() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendBackupCompanionDataNotification->");
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        intent.putExtra("alert_name", COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL);
        intent.putExtra("is_backup", true);

        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendRestoreCompanionDataNotification() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendRestoreCompanionDataNotification->");
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        intent.putExtra("alert_name", COMPANION_ALERT_ONE_TIME_BACKUP_RESTORE_SUCCESSFUL);
        intent.putExtra("is_backup", false);

        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendCompanionServiceUpdate() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendCompanionServiceUpdate->");
        Intent intent = new Intent(PARTNER_NOTIFICATION_SERVICE_UPDATE);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendBroadcastForCompanionLoginWithNonEnglishLocale() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendBroadcastForCompanionLoginWithNonEnglishLocale->");
        Intent intent = new Intent(COMPANION_ALERT_NON_ENGLISH_LOGIN_ERROR_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendBroadcastForCompanionPendingStatus() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendBroadcastForCompanionPendingStatus->");
        Intent intent = new Intent(COMPANION_NOTIFICATION_PENDING);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * type is one of "disabled_with_backup", "disabled_without_backup" or "already_deleted", as
     * chosen by disableCompanionAccount.
     */
    private void sendBroadcastDisabledAccount(String type) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "sendBroadcastDisabledAccount->" + type);
        Intent intent = new Intent(COMPANION_ALERT_NOTIFICATION);
        intent.putExtra("alert_name", COMPANION_ALERT_DISABLED_ACCOUNT);
        intent.putExtra("alert_type", type);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendLoggedOutPartnerBroadcast() {
        DisplayLogger.instance().debugLog(showLogs,"***** Partner Engine",
                "sendLoggedOutPartnerBroadcast->");
        Intent intent = new Intent(COMPANION_LOGGED_OUT);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private void sendGettingCompanionDataStatus() {
        DisplayLogger.instance().debugLog(showLogs,"**** Partner Engine",
                "sendGettingCompanionDataStatus->");
        Intent intent = new Intent(COMPANION_GETTING_DATA_NOTIFICATION);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.
                getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * The flag must be set before the request starts, so the later import result is sent to the
     * restore branch rather than treated as a partner-data download.
     */
    public void restoreBackupForCompanion() {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "restoreBackupForCompanion->");
        restoreBackupForCompanionInProgress = true;
        NetworkRequest getBackupUrlRequest =
                PartnerWebServiceManager.getBackupUrlForCompanion(requestHandler);
        WebServiceManager.addServerRequest(requestsMap,
                "getBackupUrlForCompanion", getBackupUrlRequest);
    }

    /**
     * Writes the whole local data set to temp_backup.xml and starts the S3 backup upload. The
     * uploader is kept so stop() and cancelBackupCompanionData can cancel it. formServerTime is
     * null on the first try and holds the S3 time on the retry.
     */
    public void performOneTimeBackupForCompanionData(String formServerTime) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "performOneTimeBackupForCompanionData->" + formServerTime);
        XmlGenerator xmlGenerator = new XmlGenerator();

        AppStorageHelper.Result result =
                xmlGenerator.generateXMLFile("temp_backup.xml");

        if (result.isSuccessful()) {
            companionBackupUploader =
                    PartnerWebServiceManager.backupCompanionExistingData(result.getFilePath(),
                            formServerTime, requestHandler);
        } else {
            // The XML failure is reported straight away, because no upload was started.
            processPostBackupInfoError("Error generating XML file");
        }
    }

    /**
     * The only immediate failure is UnsupportedEncodingException while building the request.
     * Otherwise the outcome arrives as the "postBackupInfo" reply.
     */
    private void postBackupInfo(String fileName, String url) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "postBackupInfo->" + fileName);
        String errorMessage = "";
        try {
            NetworkRequest networkRequest =
                    WebServiceManager.postBackupInfo(fileName, url, requestHandler);
            WebServiceManager.addServerRequest(requestsMap, "postBackupInfo", networkRequest);
        } catch (UnsupportedEncodingException e) {
            errorMessage = e.getClass().toString() + "\n" + e.getMessage();
        }

        if (errorMessage.length() > 0) {
            processPostBackupInfoError(errorMessage);
        }
    }

    private void processPostBackupInfoError(String errorMessage) {
        DisplayLogger.instance().debugLog(showLogs, "***** Partner Engine",
                "processPostBackupInfoError->" + errorMessage);
        sendCompanionErrorNotification(CommonUtils.getCommonContext().getString(R.string.error),
                errorMessage);
    }

    /**
     * Keyed by name. A second request with the same name replaces the entry without cancelling the
     * first one, which then keeps running outside the map.
     */
    public void addServerRequest(Map<String, NetworkRequest> requests,
                                 String requestName, NetworkRequest request) {
        requests.put(requestName, request);
    }

    /**
     * Cancels and removes only a non-null entry. A name that is absent, or mapped to null, leaves
     * the map as it is.
     */
    public void removeServerRequest(Map<String, NetworkRequest> requests,
                                    String requestName, boolean mayInterruptIfRunning) {
        if (requests.containsKey(requestName)) {
            NetworkRequest request = requests.get(requestName);
            if (null != request) {
                request.cancel(mayInterruptIfRunning);
                requests.remove(requestName);
            }
        }
    }

    /**
     * Cancels every tracked request with interruption and then empties the map. Requests never
     * added, such as the shared-data upload, are not reached.
     */
    public void cancelAllServerRequests(Map<String, NetworkRequest> requests) {
        Iterator iterator = requests.values().iterator();
        NetworkRequest request = null;

        while (iterator.hasNext()) {
            request = (NetworkRequest) iterator.next();

            if (null != request) {
                request.cancel(true);
            }
        }
        requests.clear();
    }

    /**
     * The handler calls this after every HTTP reply, so finished requests do not pile up in
     * requestsMap.
     */
    public void removeServerRequest(String requestName, boolean mayInterruptIfRunning) {
        removeServerRequest(requestsMap, requestName, mayInterruptIfRunning);
    }

    /**
     * Cancels only the lookup and the download. An XML import already in progress is not tracked
     * in the map and keeps running.
     */
    public void cancelDownloadCompanionData() {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "cancelDownloadCompanionData->");
        PartnerWebServiceEngine.getInstance().removeServerRequest("getLatestCompanionDataItem", true);
        PartnerWebServiceEngine.getInstance().removeServerRequest("downloadURL", true);
    }

    public void cancelBackupCompanionData() {
        DisplayLogger.instance().debugLog(showLogs,
                "***** Partner Engine", "cancelBackupCompanionData->");
        if (null != companionBackupUploader) {
            companionBackupUploader.cancel(true);
            companionBackupUploader = null;
        }
        PartnerWebServiceEngine.getInstance().removeServerRequest("postBackupInfo", true);
    }

    /**
     * Set only while the one-time backup upload is in progress, and nulled when its result arrives
     * or it is cancelled.
     */
    private S3BackupUploader companionBackupUploader;
    /**
     * Null until start() or cleanupFlags(). Because null is not NO_UPDATE, uploads and downloads
     * are skipped before then.
     */
    private PartnerAPIServiceStatus serviceStatus;
    private boolean hasCheckedService;
    private int badgeNumber;
    /**
     * Maps request names to pending requests, so replies and cancellations can find them by the
     * same name.
     */
    private Map<String, NetworkRequest> requestsMap = new HashMap<String, NetworkRequest>();
    /**
     * These four flags carry a decision across asynchronous steps. Each is read when a later reply
     * (logout status or import success) arrives.
     */
    private boolean cleanupDB;
    private boolean deletingAccount;
    private boolean disabledAccountWithBackup;
    private boolean restoreBackupForCompanionInProgress;
    /**
     * Holds the server item name from the lookup until the import succeeds, and only then is it
     * saved as the latest name.
     */
    private String newCompanionDataName;
    private Map<String, String> serviceStatusDescription = new HashMap<String, String>();
    /**
     * These two guards limit each upload path to one server-time retry. Neither is reset in this
     * class, so only a new instance re-enables the retry.
     */
    private boolean hasRequestedServerTime;
    private boolean hasRequestedBackupForCompanionServerTime;

    /**
     * When false, most debug logging is silenced. A few calls pass true and always log.
     */
    private boolean showLogs = false;

    /**
     * Handler() binds to the Looper of the thread that builds it. That is the thread that first
     * initializes this class, and it must have a Looper.
     */
    private static final RequestHandler requestHandler = new RequestHandler();

    /**
     * A static nested class with no reference to an engine. It reaches the current singleton
     * through getInstance() for every message.
     */
    private static class RequestHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // A cancelled request is only logged; no error alert is shown and requestsMap is not
            // changed.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                if (msg.what == GeneralHttpClient.IMPORT_XML_DATABASE) {
                    PartnerWebServiceEngine.getInstance().
                            processCorrectResponse("importXMLToDB", msg.obj.toString());
                } else if (msg.what == GeneralHttpClient.S3_BACKUP_UPLOADER ||
                            msg.what == GeneralHttpClient.S3_COMPANION_BACKUP_UPLOADER) {
                    PartnerWebServiceEngine.getInstance().processCompanionUploadResult(msg.obj, msg.what);
                } else {
                    int httpStatus;
                    String requestName;
                    // Every other message is expected to carry a map with "http_status",
                    // "request_name" and, on success, "input_stream".
                    Map<String, Object> messageQueue = (Map<String, Object>) msg.obj;
                    httpStatus = Integer.valueOf(messageQueue.get("http_status").toString());
                    requestName = String.valueOf(messageQueue.get("request_name"));
                    String response;

                    // 200 = OK, 201 = Created
                    if (httpStatus != 200 && httpStatus != 201) {
                        PartnerWebServiceEngine.getInstance().processErrorResponse(requestName);
                    } else {
                        response = messageQueue.get("input_stream").toString();
                        PartnerWebServiceEngine.getInstance().
                                processCorrectResponse(requestName, response);
                    }
                    // The finished request's own entry is removed last. A follow-up request added
                    // under a different name, such as downloadURL, stays in the map.
                    PartnerWebServiceEngine.getInstance().removeServerRequest(requestName, true);
                }
            } else {
                DisplayLogger.instance().debugLog(true,"***** Partner Engine",
                        "request has been cancelled->");
            }
        }
    }
}
