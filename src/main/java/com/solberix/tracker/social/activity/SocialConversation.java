/*
 * Holds one social conversation entry, built either from a key-value map of parsed JSON or
 * restored from an Android Parcel. The map constructor reads each field by key, turns strings into
 * numbers, booleans and dates, and re-parses the nested user, links and media values as JSON
 * objects. writeToParcel and the private Parcel constructor handle the same fields in the same
 * order, with included links written last as two lists. The getters only read fields; nothing here
 * changes an instance after construction.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialConversation implements Parcelable {
    private String uniqueID;
    private int totalVotesCount;
    private int helpfulVotesCount;
    private boolean isDeleted;
    private boolean isSuggestion;
    private String content;
    private Date createdDate;
    private Date updatedDate;
    private float score;
    private UserProfile userInfo;
    private String postID;
    private String commentID;
    private String answerID;
    private String questionID;
    private String userID;
    private boolean isClosed;
    private String closedReason;
    private int abusedReportCount;
    private boolean isLockedScore;
    private int privateConversationCount;
    private String largeImageURLString;
    private String smallImageURLString;
    private String mediumImageURLString;
    private boolean hasMediaItem;

    /**
     * Comes from "included_links" and is null when that value does not parse as JSON; after a
     * Parcel round trip it is an empty HashMap instead of null, because readParcelToMap always
     * returns a map.
     */
    private Map<String, String> includedLinks;

    /**
     * Android uses this to rebuild instances from a Parcel; createFromParcel hands off to the
     * private Parcel constructor.
     */
    public static final Creator<SocialConversation> CREATOR = new Creator<SocialConversation>() {
        @Override
        public SocialConversation createFromParcel(Parcel in) {
            return new SocialConversation(in);
        }

        @Override
        public SocialConversation[] newArray(int size) {
            return new SocialConversation[size];
        }
    };

    /**
     * Every key except media_item is read with toString, so a missing key throws
     * NullPointerException, and a non-numeric count throws NumberFormatException; a null map
     * resets fields through initializeToNull instead.
     */
    public SocialConversation(Map<Object, Object> jsonMap) {
        if(jsonMap != null) {
            uniqueID = jsonMap.get("id").toString();

            content = jsonMap.get("content").toString();

            Map<Object, Object> userInfoMap;
            // The user value is turned back into text and parsed again as a JSON object; a parse
            // failure leaves userInfo null rather than aborting construction.
            try {
                JSONObject userJsonObject = new JSONObject(jsonMap.get("user").toString());
                userInfoMap = SocialUtility.getMapOfJSonObject(userJsonObject);
                userInfo = new UserProfile(userInfoMap);
            }catch (JSONException e) {
                userInfo = null;
            }

            createdDate = SocialUtility.convertStringTimeToDate(jsonMap.get("created_at").toString());
            updatedDate = SocialUtility.convertStringTimeToDate(jsonMap.get("updated_at").toString());

            // Integer.parseInt accepts only whole-number text, so a value such as "12.0" would
            // throw here.
            totalVotesCount = Integer.parseInt(jsonMap.get("votes_count").toString());
            helpfulVotesCount = Integer.parseInt(jsonMap.get("helpful_votes_count").toString());
            // Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or "yes"
            // becomes false.
            isDeleted = Boolean.parseBoolean(jsonMap.get("deleted").toString());
            score = Float.parseFloat(jsonMap.get("quality_score").toString());

            // Same re-parse pattern as the user value: text that is not a JSON object leaves
            // includedLinks null.
            try {
                JSONObject linksJsonObject = new JSONObject(jsonMap.get("included_links").toString());
                includedLinks = SocialUtility.getMapOfJSonInStringKeys(linksJsonObject);
            }catch (JSONException e) {
                includedLinks = null;
            }

            postID= jsonMap.get("post_id").toString();
            answerID = jsonMap.get("answer_id").toString() ;
            commentID = jsonMap.get("comment_id").toString() ;
            questionID = jsonMap.get("question_id").toString();
            userID = jsonMap.get("user_id").toString();
            isClosed = Boolean.parseBoolean(jsonMap.get("closed").toString());
            closedReason = jsonMap.get("closed_reason").toString();
            abusedReportCount = Integer.parseInt(jsonMap.get("abuse_reports_count").toString());
            isLockedScore = Boolean.parseBoolean(jsonMap.get("locked_score").toString());
            privateConversationCount = Integer.parseInt(jsonMap.get("private_conversations_count").toString());

            // hasMediaItem turns true only when media_item is present, non-empty, not "{}", parses
            // as JSON and converts to a non-null map; for example "{}" skips parsing entirely, and
            // a map without "small_url" still sets the flag but leaves smallImageURLString null.
            hasMediaItem = false;
            if (jsonMap.get("media_item") != null && jsonMap.get("media_item").toString().length() > 0
                    && ! jsonMap.get("media_item").toString().equals("{}")) {
                try {
                    JSONObject mediaURLJsonObject = new JSONObject(jsonMap.get("media_item").toString());
                    Map<String, String> mediaURLMap = SocialUtility.getMapOfJSonInStringKeys(mediaURLJsonObject);
                    if(mediaURLMap != null) {
                        hasMediaItem = true;
                        largeImageURLString = mediaURLMap.get("large_url");
                        mediumImageURLString = mediaURLMap.get("medium_url");
                        smallImageURLString = mediaURLMap.get("small_url");
                    }
                }catch (JSONException e) {
                    largeImageURLString = null;
                    mediumImageURLString = null;
                    smallImageURLString = null;
                }
            }
        }else {
            initializeToNull();
        }
    }

    /**
     * make all the entries null or zero
     * */
    private void initializeToNull() {
        uniqueID = null;
        userInfo = null;
        createdDate = null;
        totalVotesCount = 0;
        helpfulVotesCount = 0;
        isDeleted = false;
        score = 0;
        includedLinks = null;
        updatedDate = null;
        questionID = null;
        userID = null;
        isClosed = false;
        closedReason = null;
        abusedReportCount = 0;
        isLockedScore = false;
        privateConversationCount = 0;

        largeImageURLString = null;
        mediumImageURLString = null;
        smallImageURLString = null;
        hasMediaItem = false;

    }

    /**
     * Getter functions
     * */
    public String getUniqueID() {
        return uniqueID;
    }

    public UserProfile getUserInfo() {
        return userInfo;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * The int field is boxed on return, so this and getHelpfulVotesCount never return null.
     */
    public Integer getTotalVotesCount() {
        return totalVotesCount;
    }

    public Integer getHelpfulVotesCount() {
        return helpfulVotesCount;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isSuggestion() {
        return isSuggestion;
    }

    public float getScore() {
        return score;
    }

    public Map<String, String> getIncludedLinks() {
        return includedLinks;
    }

    public String getPostId() {
        return postID;
    }

    public String getCommentId() {
        return commentID;
    }


    public String getAnswerId() {
        return answerID;
    }

    public String getContent() {
        return content;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public String getQuestionID() {
        return questionID;
    }

    public String getLargeImageURLString() {
        return largeImageURLString;
    }

    public String getSmallImageURLString() {
        return smallImageURLString;
    }

    public String getMediumImageURLString() {
        return mediumImageURLString;
    }

    public boolean hasMediaItem() {
        return hasMediaItem;
    }

    public String getUserID() {
        return userID;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public String getClosedReason() {
        return closedReason;
    }

    public int getAbusedReportCount() {
        return abusedReportCount;
    }

    public boolean isLockedScore() {
        return isLockedScore;
    }

    public int getPrivateConversationCount() {
        return privateConversationCount;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads values back purely by position, so any field added, removed or
     * reordered here needs the same change there. Booleans go through writeValue as boxed Booleans
     * and are cast back on read.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueID);
        dest.writeString(content);
        dest.writeValue(userInfo);
        dest.writeValue(createdDate);
        dest.writeValue(updatedDate);
        dest.writeInt(totalVotesCount);
        dest.writeInt(helpfulVotesCount);
        dest.writeValue(isDeleted);
        dest.writeFloat(score);

        dest.writeString(postID);
        dest.writeString(answerID);
        dest.writeString(commentID);
        dest.writeString(questionID);
        dest.writeString(userID);
        dest.writeValue(isClosed);
        dest.writeString(closedReason);
        dest.writeInt(abusedReportCount);
        dest.writeValue(isLockedScore);
        dest.writeInt(privateConversationCount);

        dest.writeString(largeImageURLString);
        dest.writeString(mediumImageURLString);
        dest.writeString(smallImageURLString);
        dest.writeValue(hasMediaItem);

        // Written last so the reader can finish with readParcelToMap after all scalar fields.
        writeMapToParcel(includedLinks, dest);

    }

    /**------------------------------------------------------------------------------------------
     * 												HELPER FUNCTIONS
     *------------------------------------------------------------------------------------------
     */

    private void writeMapToParcel(Map<String, String> map, Parcel dest) {
        ArrayList<Object> keys = new ArrayList<Object>();
        ArrayList<Object> values = new ArrayList<Object>();
        if(map != null && map.size() > 0) {
            Set<String> mapKeys = map.keySet();
            Collection<String> mapValues = map.values();
            keys.addAll(mapKeys);
            values.addAll(mapValues);
        }

        dest.writeList(keys);
        dest.writeList(values);
    }

    /**
     * Reads the key list, then the value list, and pairs them by index; for example keys [a, b]
     * and values [x, y] give {a=x, b=y}. Every element is cast to String, and the result is a new
     * map even when both lists are empty.
     */
    private Map<String, String> readParcelToMap(Parcel in) {
        ArrayList<Object> keys = new ArrayList<Object>();
        in.readList(keys, ArrayList.class.getClassLoader());

        ArrayList<Object> values = new ArrayList<Object>();
        in.readList(values, ArrayList.class.getClassLoader());

        Map<String, String> tempMap = new HashMap<String, String>();
        for (int i = 0; i < keys.size(); i++) {
            tempMap.put((String)keys.get(i), (String)values.get(i));
        }

        return tempMap;
    }

    /**
     * Mirrors writeToParcel step for step; reading out of order would assign values to the wrong
     * fields or fail a cast.
     */
    private SocialConversation(Parcel in) {
        uniqueID = in.readString();
        content  = in.readString();
        userInfo = (UserProfile)in.readValue(UserProfile.class.getClassLoader());
        createdDate = (Date)in.readValue(Date.class.getClassLoader());
        updatedDate = (Date)in.readValue(Date.class.getClassLoader());
        totalVotesCount = in.readInt();
        helpfulVotesCount = in.readInt();
        // readValue returns Object; the cast to Boolean is unboxed into the primitive field, which
        // would throw if the stored value were null.
        isDeleted = (Boolean)in.readValue(Boolean.class.getClassLoader());
        score = in.readFloat();

        postID = in.readString();
        answerID = in.readString();
        commentID = in.readString();
        questionID = in.readString();
        userID = in.readString();
        isClosed = (Boolean)in.readValue(Boolean.class.getClassLoader());
        closedReason = in.readString();
        abusedReportCount = in.readInt();
        isLockedScore = (Boolean)in.readValue(Boolean.class.getClassLoader());
        privateConversationCount = in.readInt();

        largeImageURLString = in.readString();
        mediumImageURLString = in.readString();
        smallImageURLString = in.readString();
        hasMediaItem = (Boolean)in.readValue(Boolean.class.getClassLoader());

        // Consumes the two lists written by writeMapToParcel, so this read must stay last.
        includedLinks = readParcelToMap(in);
    }
}
