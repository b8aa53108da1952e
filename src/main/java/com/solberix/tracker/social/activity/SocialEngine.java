/*
 * Keeps app-wide static state for the social feature: joined groups, blocked groups, group
 * categories, version and service status, and one Pusher client. start() checks connectivity and
 * CommonUtils.canShowSocial(), then starts async requests through SocialWebServiceManager. Each
 * request's callback fills a static field, sets a status enum and, for most requests, sends a
 * local broadcast so screens can re-read state through the getters. A receiver registered in
 * start() reacts to user log-in and log-out by refetching or clearing the group lists. stop()
 * unregisters that receiver and disconnects Pusher.
 */
package com.solberix.tracker.social.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.UserAccountEngine;
import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

public class SocialEngine 
{
	/**
	 * Tracks one async fetch: NOGROUPS before any request or after a reset, FETCHING while a
	 * request is out, then FETCHED or ERROR once its callback runs.
	 */
	public enum Group_Status {
		PTSGENGINE_GROUPS_STATUS_NOGROUPS,
		PTSGENGINE_GROUPS_STATUS_FETCHING,
		PTSGENGINE_GROUPS_STATUS_FETCHED,
		PTSGENGINE_GROUPS_STATUS_ERROR
	}
	
	public enum Version_Status {
		PTSEGINE_VERSION_NOUPDATE,
		PTSEGINE_VERSION_UPDATE_NEEDED
	}
	
	public enum Service_Status {
		PTSEGINE_SERVICE_STATUS_UP,
		PTSEGINE_SERVICE_STATUS_DOWN
	}
	

    /**
     * Null means not loaded or cleared, because each fetch nulls its list before sending the
     * request, so readers must check for null.
     */
    private static ArrayList<SocialGroup> myGroups;
    private static ArrayList<SocialGroup> blockedGroups;
    private static ArrayList<SocialGroupCategory> myGroupsCategories;
    /**
     * groupStatus goes with myGroups, groupCategoryStatus with myGroupsCategories, and
     * blockedGroupStatus with blockedGroups. Each one changes on its own.
     */
    private static Group_Status groupStatus, groupCategoryStatus, blockedGroupStatus;
    private static Version_Status versionStatus;
    private static Service_Status serviceStatus; 
    /**
     * Holds the full response map from the last check that reported the service down. It is
     * written only in that case, so it can be stale after the service comes back up.
     */
    private static Map<String,String> serviceStatusDescription;
    private static Map<String,String> versionUpdateDescription;
    private static Pusher pusher;
    
    /**
     * getPusherServer picks one of these three keys to build the Pusher client.
     */
    private static String PRODUCTION_PUSHER_KEY = "YOUR_PRODUCTION_PUSHER_KEY";
    private static String STAGING_PUSHER_KEY = "YOUR_STAGING_PUSHER_KEY";
    private static String DEVELOPMENT_PUSHER_KEY = "YOUR_DEVELOPMENT_PUSHER_KEY";
    
    
    /**
     * start() does not fetch joined or blocked groups itself. Those lists load in
     * receivedUserStateChange once the user becomes active.
     */
    public static void start()
    {
    	Log.d("SocialEngine", "start");
    	if (ApplicationPeriodTrackerLite.hasInternetConnection()) {		
	    	if (CommonUtils.canShowSocial()) {
	           	checkServiceUpdate();
	    		// Clearing the lists here makes hasJoinedGroupWithID and hasBlockedGroupWithID
	    		// return false until fresh lists arrive.
	    		myGroups = null;
	    		blockedGroups = null;
	    		groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
	    		getMyGroupsCategoriesList();
	    		connectToPusher();
	    		
	    		LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).
				registerReceiver(userStateChangeReceiver,
						new IntentFilter(UtilitiesHelper.USER_STATE_BROADCAST));
	    	} else {
	    		// Categories are still requested when social can't be shown, although the deluxe
	    		// check inside may skip the request. No receiver is registered and Pusher is not
	    		// started on this path.
	    		getMyGroupsCategoriesList();
	    		groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
	    	}
		} else {
			// When offline only the status is reset, and any lists already cached are kept.
			groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
		}
    }
 
    /**
     * Uses the same canShowSocial() guard as start(). pusher is nulled so that the next
     * connectToPusher() builds a new client.
     */
    public static void stop()
    {
    	if (CommonUtils.canShowSocial()) {
	    	LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).
	    	unregisterReceiver(userStateChangeReceiver);
	    	
	    	if (pusher != null) {
	    		pusher.disconnect();
	    		pusher = null;
	    	}
    	}
    }


    private static BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			receivedUserStateChange();
			return;
		}
	};
    
    /**
     * Reads the current status from UserAccountEngine instead of the intent. Log-out clears both
     * lists and broadcasts group state, and log-in starts both fetches. Any other status is
     * ignored.
     */
    private static void receivedUserStateChange() {
		if (UserAccountEngine.getStatus() ==
				UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
			//user log out. Clear groups
			myGroups = null;
			blockedGroups = null;
			groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_NOGROUPS;
			sendGroupStateBroadcast();
		} else if (UserAccountEngine.getStatus() ==
				UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			//user log in. fetch groups
			getMyGroupsList();
			getBlockedGroupsList();
		}
	}
    
    
    /* Getters/Setter - Start */
    public static ArrayList<SocialGroup> getMyGroups() {
		return myGroups;
	}

	/**
	 * Replaces the cached list without touching groupStatus, so a caller that needs the status
	 * changed sets it with setGroupStatus.
	 */
	public static void setMyGroups(ArrayList<SocialGroup> myGroups) {
		SocialEngine.myGroups = myGroups;
	}
	
	public static ArrayList<SocialGroupCategory> getGroupCategory() {
		return myGroupsCategories;
	}
	
	public static Group_Status getGroupStatus() {
		return groupStatus;
	}
	
	public static void setGroupStatus(Group_Status gStatus)
	{
		groupStatus =  gStatus;
	}
	
	public static Group_Status getGroupCategoryStatus() {
		return groupCategoryStatus;
	}

	public static Pusher getPusherInstance() {
		return pusher;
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
	
	public static ArrayList<SocialGroup> getBlockedGroups() {
		return blockedGroups;
	}

	public static void setBlockedGroups(ArrayList<SocialGroup> blockedGroups) {
		SocialEngine.blockedGroups = blockedGroups;
	}

	public static Group_Status getBlockedGroupStatus() {
		return blockedGroupStatus;
	}
    
	/* Getters/Setter - End */
	
	
	
	public static void getMyGroupsList()
    {
		// Nothing happens outside deluxe mode, and groupStatus keeps its old value. Setting
		// FETCHING and nulling the list before the request means readers never see the old list
		// labelled as in progress.
		if (ApplicationPeriodTrackerLite.isDeluxeMode() == true) {
			DisplayLogger.instance().debugLog(true, "SocialEngine", "getMyGroupsList->");
			myGroups = null;
			groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
	        
			try {
				SocialWebServiceManagerCallback fetchMyGroupsCallback = new SocialWebServiceManagerCallback() {
		            @Override
		            public void requestComplete(Object obj, String reqType) {
		            	// The reqType check makes this callback ignore results tagged for any
		            	// other request.
		            	if (reqType.equalsIgnoreCase("fetchMyGroups")) {
		            		// Unchecked cast: a null obj leaves myGroups null while the status
		            		// still becomes FETCHED.
		            		SocialEngine.myGroups = (ArrayList<SocialGroup>)obj;
		            		groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
		            		sendGroupStateBroadcast();
		            	}
		            }
		            
		            @Override
		            public void requestFailed(Object obj, String reqType) {
		            	if (reqType.equalsIgnoreCase("fetchMyGroups")) {
		            		groupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
		            		sendGroupStateBroadcast();
		            	}
		            }
		        };
		        
		        SocialWebServiceManager.fetchMyGroups(fetchMyGroupsCallback);
	         } catch (UnsupportedEncodingException e) {
	             // If the request can't be built, the status stays FETCHING and no broadcast is
	             // sent.
	             e.printStackTrace();
	         }
		}
    }
	
	/**
	 * Follows the same pattern as getMyGroupsList but sends no broadcast on success or failure.
	 * Callers find the outcome through getBlockedGroupStatus or hasBlockedGroupWithID.
	 */
	public static void getBlockedGroupsList()
    {
		if (ApplicationPeriodTrackerLite.isDeluxeMode() == true) {
			blockedGroups = null;
			blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
	        
			try {
				SocialWebServiceManagerCallback fetchBlockedGroupsCallback = new SocialWebServiceManagerCallback() {
		            @Override
		            public void requestComplete(Object obj, String reqType) {
		            	if (reqType.equalsIgnoreCase("fetchBlockedGroups")) {
		            		SocialEngine.blockedGroups = (ArrayList<SocialGroup>)obj;
		            		blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
		            	}
		            }
		            
		            @Override
		            public void requestFailed(Object obj, String reqType) {
		            	if (reqType.equalsIgnoreCase("fetchBlockedGroups")) {
		            		blockedGroupStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
		            	}
		            }
		        };
		        
		        SocialWebServiceManager.fetchBlockedGroups(fetchBlockedGroupsCallback);
	         } catch (UnsupportedEncodingException e) {
	             e.printStackTrace();
	         }
		}
    }
	
	/**
	 * Same request pattern for categories. Both outcomes send the category-state broadcast, which
	 * carries no payload, so listeners read getGroupCategory and getGroupCategoryStatus.
	 */
	public static void getMyGroupsCategoriesList()
    {
		if (ApplicationPeriodTrackerLite.isDeluxeMode() == true) {
			myGroupsCategories = null;
			groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHING;
			
		
			try {
				
				SocialWebServiceManagerCallback fetchCategoryCallback = new SocialWebServiceManagerCallback() {
					@Override
					public void requestComplete(Object obj, String reqType) {
						if (reqType.equalsIgnoreCase("fetchGroupCategories")) {
							SocialEngine.myGroupsCategories = (ArrayList<SocialGroupCategory>)obj;
							groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_FETCHED;
							sendGroupCategoryStateBroadcast();
						}
					}
			            
					@Override
					public void requestFailed(Object obj, String reqType) {
						if (reqType.equalsIgnoreCase("fetchGroupCategories")) {
							groupCategoryStatus = Group_Status.PTSGENGINE_GROUPS_STATUS_ERROR;
				            sendGroupCategoryStateBroadcast();
						}
					}
				};
				
				SocialWebServiceManager.fetchGroupCategories(fetchCategoryCallback);
			} catch (UnsupportedEncodingException e) {
	             e.printStackTrace();
	        } 
		}
    }
	
	public static void checkServiceUpdate()
    {
    	// Reset before the request, so the status reads NOUPDATE while it is pending, after a
    	// failure, and when the app is current.
    	versionStatus = Version_Status.PTSEGINE_VERSION_NOUPDATE;
    	
    	SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
            @Override
            public void requestComplete(Object obj, String reqType) {
            	if (reqType.equalsIgnoreCase("checkLatestServiceVersion")) {
            		if (obj != null) {
            			Map<String, String> data = (Map<String, String>)obj;
            			// Integer.valueOf throws NumberFormatException if "version" is missing or
            			// not numeric.
            			int latestServiceVersion = Integer.valueOf(data.get("version"));
            			int currentServiceVersion = ApplicationPeriodTrackerLite.getSocialVersion();
            			
            			DisplayLogger.instance().debugLog(true, "SocialEngine", "---comparing latest"+latestServiceVersion);
            			DisplayLogger.instance().debugLog(true, "SocialEngine", "---comparing current"+currentServiceVersion);
            			
            			// Example: current 3 and latest 5 sets UPDATE_NEEDED, stores the map and
            			// broadcasts. Current 5 and latest 5 leaves NOUPDATE with no broadcast.
            			if (currentServiceVersion < latestServiceVersion) {
            				versionUpdateDescription = data;
            				versionStatus = Version_Status.PTSEGINE_VERSION_UPDATE_NEEDED;
            				sendVersionStatusBroadcast();
            			}
            		}
            	}
            }
            
            @Override
            public void requestFailed(Object obj, String reqType) {
            	if (reqType.equalsIgnoreCase("checkLatestServiceVersion")) {
            		
            	}
            }
        };
        
        Log.d("SocialEngine", "checkServiceUpdate");
        SocialWebServiceManager.checkLatestServiceVersion(callback);
    }
	
	
	public static void checkServiceStatus()
    {
    	// Assumed up until a response says otherwise, so a pending or failed request reads as UP.
    	serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
    	SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
            @Override
            public void requestComplete(Object obj, String reqType) {
            	if (reqType.equalsIgnoreCase("checkServiceStatus")) {
            		if (obj != null) {
            			Map<String, String> data = (Map<String, String>)obj;
            			int status = Integer.valueOf(data.get("status"));
            			Log.d("checkServiceStatus", "status->"+status);
            			// Status 0 means up, and any other value such as 2 means down. Only the
            			// down case stores the map and broadcasts. Returning to up sends no
            			// broadcast.
            			if (status == 0) {
            				serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_UP;
            			} else {
            				serviceStatus = Service_Status.PTSEGINE_SERVICE_STATUS_DOWN;
            				serviceStatusDescription = data;
            				sendServiceStatusBroadcast();
            			}
            		}
            	}
            }
            
            @Override
            public void requestFailed(Object obj, String reqType) {
            	if (reqType.equalsIgnoreCase("checkServiceStatus")) {
            	}
            }
        };
        
        SocialWebServiceManager.checkServiceStatus(callback);
    }
	
	/**
	 * Linear scan comparing unique IDs with equals, so the match is case-sensitive. Returns false
	 * while the list is not loaded or when groupID is null.
	 */
	public static boolean hasJoinedGroupWithID(String groupID)
    {
        if (SocialEngine.myGroups == null || groupID == null)
            return false;
        
        for (SocialGroup group : myGroups)
        {
            if (group.getUniqueID().equals(groupID))
                return true;
        }
        
        return false;
    }
	
	/**
	 * Same lookup as hasJoinedGroupWithID, over the blocked list.
	 */
	public static boolean hasBlockedGroupWithID(String groupID)
    {
        if (SocialEngine.blockedGroups == null || groupID == null)
            return false;
        
        for (SocialGroup group : blockedGroups)
        {
            if (group.getUniqueID().equals(groupID))
                return true;
        }
        
        return false;
    }
	
	
	/* Notifications */
	private static void sendGroupStateBroadcast() {
		// Each notification puts its action string in the "message" extra and carries no data.
		// Receivers read the new state through the getters.
		Intent intent = new Intent(UtilitiesHelper.GROUP_STATE_BROADCAST);
		intent.putExtra("message", UtilitiesHelper.GROUP_STATE_BROADCAST);
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().
			getApplicationContext()).sendBroadcast(intent);
	}
	
	private static void sendGroupCategoryStateBroadcast() {
		Intent intent = new Intent(UtilitiesHelper.GROUP_CATEGORY_STATE_BROADCAST);
		intent.putExtra("message", UtilitiesHelper.GROUP_CATEGORY_STATE_BROADCAST);
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().
			getApplicationContext()).sendBroadcast(intent);
	}
	
	private static void sendVersionStatusBroadcast() {
		Intent intent = new Intent(UtilitiesHelper.VERSION_STATUS_BROADCAST);
		intent.putExtra("message", UtilitiesHelper.VERSION_STATUS_BROADCAST);
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().
			getApplicationContext()).sendBroadcast(intent);
	}
	
	private static void sendServiceStatusBroadcast() {
		Intent intent = new Intent(UtilitiesHelper.SERVICE_STATUS_BROADCAST);
		intent.putExtra("message", UtilitiesHelper.SERVICE_STATUS_BROADCAST);
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().
			getApplicationContext()).sendBroadcast(intent);
	}
	
	/* Pusher */
	public static void connectToPusher() {
		// Only runs in deluxe mode. An existing client is reused, so repeated calls call connect
		// on the same instance. The listener is registered for every connection state but takes no
		// action on any of them.
		if (ApplicationPeriodTrackerLite.isDeluxeMode() == true) {
			if (pusher == null) {
				pusher = new Pusher(getPusherServer());
			}
			
			pusher.connect(new ConnectionEventListener() {
			    @Override
			    public void onConnectionStateChange(ConnectionStateChange change) {
			    	if (change.getCurrentState().equals(ConnectionState.CONNECTED)) {
			        }
			    }
			 
			    @Override
			    public void onError(String message, String code, Exception e) {
			    	
			    }

			}, ConnectionState.ALL); 
		}
    }
	
	public static String getPusherServer() {
		String serverIP = "";
    	// Matching ignores case: "Production" or "PRODUCTION" selects the production key. Any
    	// value other than the two names, including an empty string, falls through to the
    	// development key.
    	if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Production")) {
    		serverIP = PRODUCTION_PUSHER_KEY;
    	} else if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Staging")) {
    		serverIP = STAGING_PUSHER_KEY;
    	} else {
        	serverIP = DEVELOPMENT_PUSHER_KEY;
        }
    	return serverIP;
    }
	
}
