/*
 * Holds process-wide state for health and health-community push notifications. This state is made
 * of flags for whether a notification was tapped, tag checks that sort incoming notifications, and
 * key/value data kept in two JSONObjects. Callers fill the data with the set...DataDetail methods
 * and read it back by key or, for community data, as a query string. The clear methods reset it.
 * The data objects are static, so they outlive any single use until they are cleared.
 */
package com.solberix.tracker.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteNotificationUtil {

    private static RemoteNotificationUtil instance;
    private boolean isHealthNotificationTapped;
    private boolean isHealthCommunityNotificationTapped;
    private static JSONObject healthFCMDataObject;
    private static JSONObject healthCommunityFCMDataObject;

    private RemoteNotificationUtil(){

    }

    /**
     * Created lazily on the first call; every later call returns the same instance.
     */
    public static RemoteNotificationUtil getInstance(){
        if (instance == null){
            instance = new RemoteNotificationUtil();
        }
        return instance;
    }

    public boolean isIsHealthNotificationTapped() {
        return isHealthNotificationTapped;
    }

    public void setIsHealthNotificationTapped(boolean isHealthNotificationTapped) {
        this.isHealthNotificationTapped = isHealthNotificationTapped;
    }

    /**
     * Case-insensitive match against a single tag. A null tag throws NullPointerException.
     */
    public boolean isTagHealthNotification(String tag){
        if (tag.equalsIgnoreCase("HC_DAILY_REMINDER")){
            return true;
        }

        return false;
    }

    /**
     * Creates the object on the first write. A failed put is logged and the value is not stored.
     */
    public void setHealthFCMDataDetail(String key, Object value){
        if (healthFCMDataObject == null){
            healthFCMDataObject = new JSONObject();
        }

        try {
            healthFCMDataObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null both when nothing has been stored yet and when the key is absent, because get
     * throws for a missing key.
     */
    public Object getHealthFCMDataDetail(String key){
        if (healthFCMDataObject == null){
            return null;
        }

        try {
            return healthFCMDataObject.get(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public void clearHealthFCMObject(){
        healthFCMDataObject = null;
    }

    public boolean isHealthCommunityNotificationTapped() {
        return isHealthCommunityNotificationTapped;
    }

    public void setHealthCommunityNotificationTapped(boolean healthCommunityNotificationTapped) {
        isHealthCommunityNotificationTapped = healthCommunityNotificationTapped;
    }

    public boolean isTagHealthCommunityNotification(String tag){
        if (tag.equalsIgnoreCase("HC_OWNPOST_NEWREPLY") || tag.equalsIgnoreCase("HC_FOLLOWEDPOST_NEWREPLIES") ||
                tag.equalsIgnoreCase("HC_OWNPOST_NEWMAINREPLY") || tag.equalsIgnoreCase("HC_FOLLOWEDPOST_NEWMAINREPLIES") ||
                tag.equalsIgnoreCase("HC_NEW_FOLLOWER") || tag.equalsIgnoreCase("HC_FOLLOWEDUSER_NEWPOST")){
            return true;
        }
        return false;
    }


    public void setHealthCommunityFCMDataDetail(String key, Object value){
        if (healthCommunityFCMDataObject == null){
            healthCommunityFCMDataObject = new JSONObject();
        }

        try {
            healthCommunityFCMDataObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Joins the entries as key=value pairs separated by &, then drops the trailing &. For example,
     * {postId:12, type:reply} gives "postId=12&type=reply", in the object's key order. With no
     * data the result is an empty string.
     */
    public String getQueryParametersFromCommunityNotification(){

        StringBuilder sb = new StringBuilder();
        if (healthCommunityFCMDataObject != null) {
            Iterator iterator = healthCommunityFCMDataObject.keys();
            while(iterator.hasNext()){
                String key = (String)iterator.next();
                String value = healthCommunityFCMDataObject.optString(key);
                sb.append(key).append("=").append(value).append("&");
            }

            if (sb.toString().length() > 0){
                sb.deleteCharAt(sb.length() - 1);
            }
        }

        return sb.toString();
    }

    public void clearHealthCommunityFCMObject(){
        healthCommunityFCMDataObject = null;
    }
}
