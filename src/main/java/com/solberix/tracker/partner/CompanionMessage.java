/*
 * Parses one partner message from a JSON string into its text, timestamps, optional media URLs,
 * sender and recipient ids, and nested user details; the getters then read these parsed fields.
 */
package com.solberix.tracker.partner;

import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionMessage {
    private Date createdAt;
    private long id;
    private Date updatedAt;
    private String content;
    private Map<String, String> mediaItem;
    private long fromUserId;
    private long toUserId;
    private CompanionMessageUserInfo fromUser;
    private CompanionMessageUserInfo toUser;

    public CompanionMessage(String response) {

        try {
            JSONObject obj = new JSONObject(response);

            // Each key is read only if present, with "", 0 or null as the default. Any
            // JSONException resets every field, including those already parsed, so a message is
            // never left half-filled.
            this.content = obj.has("content") ? obj.optString("content"): "";
            DisplayLogger.instance().debugLog(true, "CompanionMessage", "message content->" + content);

            this.createdAt = obj.has("created_at") ? SocialUtility.convertStringTimeToDate(obj.optString("created_at")): null;
            this.updatedAt = obj.has("updated_at") ? SocialUtility.convertStringTimeToDate(obj.optString("updated_at")): null;


            // isNull is true both for a missing key and for a JSON null, so either case leaves
            // mediaItem null. A value that is not an object throws, which triggers the full reset
            // below.
            this.mediaItem = !obj.isNull("media_item") ? SocialUtility.getMapOfJSonInStringKeys(new JSONObject(obj.optString("media_item"))): null;

            this.id = obj.has("id") ? obj.optLong("id"): 0;
            DisplayLogger.instance().debugLog(true, "CompanionMessage", "message id->" + id);

            this.fromUserId = obj.has("from_user_id") ? obj.optLong("from_user_id") : 0;
            this.toUserId = obj.has("to_user_id") ? obj.optLong("to_user_id") : 0;

            // Nested users are parsed from their string form by CompanionMessageUserInfo, which
            // handles its own parse errors instead of throwing.
            this.fromUser = obj.has("from_user")? new CompanionMessageUserInfo(obj.optString("from_user")) : null;
            this.toUser = obj.has("to_user") ? new CompanionMessageUserInfo(obj.optString("to_user")) : null;

        } catch (JSONException e) {
            content = "";
            createdAt = null;
            updatedAt = null;
            mediaItem = null;

            id = 0;
            fromUserId = 0;
            toUserId = 0;

            fromUser = null;
            toUser = null;
        }
    }

    // properties setter and getter
    public String getContent() { return this.content; }
    public void setContent(String content) { this.content = content; }
    public Date getCreatedAt() { return this.createdAt; }
    public Date getUpdatedAt() { return this.updatedAt; }

    /**
     * Each URL getter returns null both when there is no media item and when the map lacks that
     * key.
     */
    public String getMediaItemSmallURL() { return this.mediaItem != null ? mediaItem.get("small_url"): null; }
    public String getMediaItemMediumURL() { return this.mediaItem != null ? mediaItem.get("medium_url"): null; }
    public String getMediaItemLargeURL() { return this.mediaItem != null ? mediaItem.get("large_url"): null; }

    public long getFromUserId() { return this.fromUserId; }
    public long getId() { return this.id; }
    public CompanionMessageUserInfo getFromUser() { return this.fromUser; }
    public CompanionMessageUserInfo getToUser() { return this.toUser; }
}
