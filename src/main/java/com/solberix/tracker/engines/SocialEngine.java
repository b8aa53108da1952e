/*
 * Holds social-service state in static fields: the result of the latest-version check, the result
 * of the service-status check, and cached lists of joined and blocked groups. Each check or fetch
 * starts an asynchronous call through SocialWebServiceManager. Its callback writes the static
 * fields and, for some results, sends a local broadcast so that listeners can read the new values
 * through the getters. start runs only the version check, and only when there is an internet
 * connection. Until a result arrives, the getters return the default or null that the request set
 * up.
 */
package com.solberix.tracker.engines;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public class SocialEngine {
    /**
     * Set only when an update is needed or the service is down, and never cleared afterwards, so
     * it holds the last such response.
     */
    private static Map<String, String> versionUpdateDescription;
    private static Map<String, String> serviceStatusDescription;

    /**
     * Reset to the default state at the start of each check, and null before the first one.
     */
    private static Version_Status versionStatus;
    private static Service_Status serviceStatus;

    /** Local broadcast actions of the joined and blocked group lists and of joining, leaving, blocking and unblocking a group. */
    public static final String GROUP_STATE_BROADCAST = "GroupStateFetched";
    public static final String DID_JOIN_GROUP_BROADCAST = "DidJoinGroup";
    public static final String DID_LEAVE_GROUP_BROADCAST = "DidLeaveGroup";
    public static final String DID_BLOCK_GROUP_BROADCAST = "DidBlockGroup";
    public static final String DID_UNBLOCK_GROUP_BROADCAST = "DidUnblockGroup";

    /**
     * Null before the first fetch, while a fetch is pending, and after a failed fetch.
     */
    private static ArrayList<SocialGroup> myGroups;
    private static ArrayList<SocialGroup> blockedGroups;

    /**
     * Does nothing in either case.
     */
    public static void stop() {
        if (CommonUtils.canShowSocial()) {
            // Nothing to stop
        }
    }

    /**
     * The version check needs an internet connection and then any of three conditions: social can
     * be shown, no user info is loaded, or the loaded user's companion status is 0.
     */
    public static void start() {
        DisplayLogger.instance().debugLog(true, "**** SocialEngine", "start entrance");
        if(ApplicationPeriodTrackerLite.hasInternetConnection()){
            if (CommonUtils.canShowSocial() || UserAccountEngine.userInfo == null || (UserAccountEngine.userInfo != null
                    && UserAccountEngine.userInfo.getCompanionStatus() == 0)) {
                DisplayLogger.instance().debugLog(true, "**** SocialEngine", "start starting...");
                checkServiceUpdate();
            }
        }

    }

    public static void receivedUserStateChange() {
    }
    /** Here we need to call the web service to get the latest version of the service*/
    public static void checkServiceUpdate() {
        // The status is reset to no-update before the request, so a failure, or a server version
        // not above the current one, leaves it there. For example, a server "version" of "12"
        // against a current 11 marks an update as needed, stores the response and broadcasts.
        versionStatus = Version_Status.PTSENGINE_VERSION_NOUPDATE;
        SocialWebServiceManager.checkLatestServiceVersion(new SocialWebServiceManagerCallback() {
            @Override
            public void requestComplete(Object response, String requestName) {
                if(requestName.equalsIgnoreCase("checkLatestServiceVersion") && response != null) {
                    int versionCode = Integer.valueOf((String)(((Map<String,String>)response).get("version")));
                    int currentVerCode = ApplicationPeriodTrackerLite.getSocialVersion();
                    DisplayLogger.instance().debugLog(true, "**** SocialEngine", "---comparing latest" + versionCode);
                    DisplayLogger.instance().debugLog(true, "**** SocialEngine", "---comparing current" + currentVerCode);
                    if(currentVerCode < versionCode) {
                        versionUpdateDescription = (Map<String, String>) response;
                        versionStatus = Version_Status.PTSENGINE_VERSION_UPDATE_NEEDED;
                        sendVersionStatusBroadcast();
                    }
                }
            }

            @Override
            public void requestFailed(Object response, String requestName) {
                if(requestName.equalsIgnoreCase("checkLatestServiceVersion")) {
                    // failed, do nothing
                }
            }
        });
    }

    public static void checkServiceStatus() {
        // The status is reset to up before the request. A response status of "0" keeps it up; any
        // other value marks the service down, stores the response as the description and
        // broadcasts. start does not call this check.
        serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
        SocialWebServiceManager.checkServiceStatus(new SocialWebServiceManagerCallback() {
            @Override
            public void requestComplete(Object response, String requestName) {
                if(requestName.equalsIgnoreCase("checkServiceStatus") && response != null) {
                    int status = Integer.valueOf((String)(((Map<String,String>)response).get("status")));
                    if(status == 0) {
                        serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
                    } else {
                        serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_DOWN;
                        serviceStatusDescription = (Map<String, String>) response;
                        sendServiceStatusBroadcast();
                    }
                }
            }

            @Override
            public void requestFailed(Object response, String requestName) {
                if(requestName.equalsIgnoreCase("checkServiceStatus")) {
                    // failed, do nothing
                }
            }
        });
    }

    public static Version_Status getVersionStatus() {
        return versionStatus;
    }

    public static Service_Status getServiceStatus() {
        return serviceStatus;
    }

    public static Map<String, String> getVersionUpdateDescription() {
        return versionUpdateDescription;
    }

    public static Map<String, String> getServiceStatusDescription() {
        return serviceStatusDescription;
    }

    public static ArrayList<SocialGroup> getMyGroups() {
        return myGroups;
    }

    /** Fetches the groups the user joined (deluxe mode only) and broadcasts GROUP_STATE_BROADCAST; on failure the list stays null. */
    public static void getMyGroupsList() {
        // The list is set to null before the request, so hasJoinedGroupWithID answers false until
        // a response arrives. The broadcast is sent on failure too, so listeners are told either
        // way. If fetchMyGroups throws UnsupportedEncodingException, the list stays null and
        // nothing is broadcast.
        if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
            myGroups = null;
            try {
                SocialWebServiceManager.fetchMyGroups(new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        if (reqType.equalsIgnoreCase("fetchMyGroups")) {
                            myGroups = (ArrayList<SocialGroup>) obj;
                            sendGroupStateBroadcast();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        if (reqType.equalsIgnoreCase("fetchMyGroups")) {
                            sendGroupStateBroadcast();
                        }
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /** Fetches the groups the user blocked (deluxe mode only); no broadcast. */
    public static void getBlockedGroupsList() {
        // The list is set to null before the request, so hasBlockedGroupWithID answers false until
        // a response arrives. A failure leaves it null without notice.
        if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
            blockedGroups = null;
            try {
                SocialWebServiceManager.fetchBlockedGroups(new SocialWebServiceManagerCallback() {
                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        if (reqType.equalsIgnoreCase("fetchBlockedGroups")) {
                            blockedGroups = (ArrayList<SocialGroup>) obj;
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasJoinedGroupWithID(String groupID) {
        return hasGroupWithID(myGroups, groupID);
    }

    public static boolean hasBlockedGroupWithID(String groupID) {
        return hasGroupWithID(blockedGroups, groupID);
    }

    /**
     * A null list or null id gives false. Otherwise the list is scanned in order and the first
     * group whose unique ID equals groupID gives true.
     */
    private static boolean hasGroupWithID(ArrayList<SocialGroup> groups, String groupID) {
        if (groups == null || groupID == null)
            return false;
        for (SocialGroup group : groups) {
            if (group.getUniqueID().equals(groupID))
                return true;
        }
        return false;
    }

    private static void sendGroupStateBroadcast() {
        // The action and the "message" extra carry the same string, and the same pattern is used
        // by the two status broadcasts below.
        Intent intent = new Intent(GROUP_STATE_BROADCAST);
        intent.putExtra("message", GROUP_STATE_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private static void sendVersionStatusBroadcast() {
        Intent intent = new Intent(SocialWebServiceManager.VERSION_STATUS_BROADCAST);
        intent.putExtra("message", SocialWebServiceManager.VERSION_STATUS_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private static void sendServiceStatusBroadcast() {
        Intent intent = new Intent(SocialWebServiceManager.SERVICE_STATUS_BROADCAST);
        intent.putExtra("message", SocialWebServiceManager.SERVICE_STATUS_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    public enum Version_Status {
        PTSENGINE_VERSION_NOUPDATE,
        PTSENGINE_VERSION_UPDATE_NEEDED
    }

    public enum Service_Status {
        PTSEGINE_SERVICE_STATUS_UP,
        PTSEGINE_SERVICE_STATUS_DOWN
    }
}
