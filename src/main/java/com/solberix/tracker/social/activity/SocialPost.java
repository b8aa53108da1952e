/*
 * Turns one post's key-value map, as parsed from JSON, into typed fields and lets the post travel
 * between Android components as a Parcelable. The map constructor converts text values into dates,
 * counts, flags, a post type, an optional author profile, a link map and three image URLs, and
 * falls back to defaults when the map is null. Getters expose the result, a few setters adjust
 * vote counts and closed or answered state, and getPostStringByPostType builds a display title
 * with a type prefix. writeToParcel and the private Parcel constructor must handle the same fields
 * in the same order; the raw map is not written, so a post rebuilt from a parcel has a null body.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialPost implements Parcelable{
    /**
     * Keeps the map as postBody, then reads each field from it. The keys title, id, group_id,
     * created_at, ranked_at, post_type, votes_count, helpful_votes_count, closed, closed_reason,
     * deleted, bumped_down_alot, included_links and premium must be present, because toString on a
     * missing value throws NullPointerException. Only answered, openness, best_answer_id, user and
     * media_item are checked for null first.
     */
    public SocialPost(Map<Object, Object> post_body) {
        if(post_body != null) {
            postBody = post_body;
            title = post_body.get("title").toString();
            uniqueID = post_body.get("id").toString();

            try {
                if (post_body.get("user") != null) {
                    // The user value is turned back into text and parsed as a JSONObject. On a
                    // JSONException userInfo becomes null, and if the key is absent userInfo keeps
                    // its default of null.
                    JSONObject userQuiz = new JSONObject(post_body.get("user").toString());
                    Map<Object, Object> userMap = SocialUtility.getMapOfJSonObject(userQuiz);
                    userInfo = new UserProfile(userMap);
                }
            } catch (JSONException e) {
                userInfo = null;
            }

            groupID = post_body.get("group_id").toString();

            //CREATED
            String createdTimeString = post_body.get("created_at").toString();
            createdDate = SocialUtility.convertStringTimeToDate(createdTimeString);


            //RANKED
            String rankTimeString = post_body.get("ranked_at").toString();
            rankDate = SocialUtility.convertStringTimeToDate(rankTimeString);


            //POST TYPE
            String typeString = post_body.get("post_type").toString();
            // The text must be an integer; for example "2" maps to PTPOST_TYPE_TIP, while an
            // unknown code such as 7 falls back to PTPOST_TYPE_STANDARD_QUESTION.
            int typeInt = Integer.parseInt(typeString);
            type = getContentTypeWithInt(typeInt);


            //TOTAL VOTES COUNT
            String totalVotesCountString = post_body.get("votes_count").toString();
            totalVotesCount = Integer.parseInt(totalVotesCountString);

            //HELPFUL VOTES COUNT
            String helpfulVotesCountString = post_body.get("helpful_votes_count").toString();
            helpfulVotesCount = Integer.parseInt(helpfulVotesCountString);

            //CLOSED
            String closedString = post_body.get("closed").toString();
            // parseBoolean gives true only for "true" in any letter case, so values such as "1" or
            // "yes" read as false.
            isClosed = Boolean.parseBoolean(closedString);



            //ANSWERED (optional)
            Object answeredString = post_body.get("answered");
            if (answeredString != null) {
                // Unlike the other flags, this value is cast rather than parsed, so it must
                // already be a Boolean object. When the key is absent, isAnswered keeps its
                // default of false.
                isAnswered = (boolean)post_body.get("answered");
            }


            //REASON CLOSED
            String reasonClosedString = post_body.get("closed_reason").toString();
            reasonClosed = reasonClosedString;


            //DELETED
            String deletedString = post_body.get("deleted").toString();
            isDeleted = Boolean.parseBoolean(deletedString);

            //BUMPED DOWN A LOT
            String bumpedDownALotString = post_body.get("bumped_down_alot").toString();
            isBumpedDownALot = Boolean.parseBoolean(bumpedDownALotString);


            //QUALITY SCORE
            try {
                String scoreString = post_body.get("quality_score").toString();
                // Only NumberFormatException is caught, so non-numeric text such as an empty
                // string gives a score of 0.
                score = Float.parseFloat(scoreString);

            } catch (NumberFormatException nfe) {
                score = 0;
            }



            //INCLUDED LINKS
            try {
                String includedLinksString = post_body.get("included_links").toString();
                JSONObject includedLinksJson = new JSONObject(includedLinksString);
                Map<String,String> includedLinksMap = SocialUtility.getMapOfJSonInStringKeys(includedLinksJson);
                // An empty link object is stored as null, so callers see null both when there are
                // no links and when parsing fails.
                if (includedLinksMap.size() == 0) {
                    includedLinks = null;
                } else {
                    includedLinks = includedLinksMap;
                }

            } catch (JSONException e) {
                includedLinks = null;
            }




            //MEDIA ITEM
            hasMediaItem = false;

            // hasMediaItem becomes true only when every step passes: the value is present, not
            // empty, not "{}", parses as JSON, and yields a non-null map. Any URL key missing from
            // that map leaves its field null.
            if ( (post_body.get("media_item") != null) &&(post_body.get("media_item").toString().length()>0)) {
                String mediaString = post_body.get("media_item").toString();
                if (!mediaString.equals("{}")) {
                    try{
                        JSONObject mediaJson = new JSONObject(mediaString);
                        Map<String,String> mediaMap = SocialUtility.getMapOfJSonInStringKeys(mediaJson);
                        if (mediaMap != null) {
                            hasMediaItem = true;
                            largeImageURLString = mediaMap.get("large_url");
                            mediumImageURLString = mediaMap.get("medium_url");
                            smallImageURLString = mediaMap.get("small_url");
                        }
                    }
                    catch (JSONException e) {
                        // A parse failure clears all three URLs and leaves hasMediaItem false.
                        largeImageURLString = null;
                        mediumImageURLString = null;
                        smallImageURLString = null;
                    }
                }
            }

            //PREMIUM
            String premiumString = post_body.get("premium").toString();
            // Boolean.valueOf follows the same rule as parseBoolean: only "true", ignoring case,
            // gives true.
            premium = Boolean.valueOf(premiumString);

            // OPENNESS
            if(post_body.get("openness") != null){
                // openness and bestAnswerId are optional and stay 0 when their keys are absent.
                openness = Integer.parseInt(post_body.get("openness").toString());
            }

            // BEST ANSWER ID
            if(post_body.get("best_answer_id") != null){
                bestAnswerId = Integer.parseInt(post_body.get("best_answer_id").toString());
            }


        }else {
            initializeToNull();
        }
    }

    /**
     * Used for a null map. The type is set through code 0, so it becomes
     * PTPOST_TYPE_STANDARD_QUESTION rather than null, while postBody stays null.
     */
    private void initializeToNull() {
        title = null;
        uniqueID = null;
        userInfo = null;
        groupID = null;
        createdDate = null;
        rankDate = null;
        type = getContentTypeWithInt(0);
        totalVotesCount = helpfulVotesCount = 0;
        isClosed = isAnswered = isDeleted = isBumpedDownALot = false;
        reasonClosed = null;
        score = 0;
        includedLinks = null;
        largeImageURLString = null;
        mediumImageURLString = null;
        smallImageURLString = null;
        hasMediaItem = false;
        premium = false;
        openness = 0;
        bestAnswerId = 0;
    }

    //Map data | does contain JSON representation of Post.
    private Map<Object, Object> postBody;

    //General post
    private String title;
    private String uniqueID;
    private UserProfile userInfo;
    private String groupID;
    private Date createdDate;
    private Date rankDate;
    private PTPOST_TYPE type;
    private Integer totalVotesCount;
    private Integer helpfulVotesCount;
    private boolean isClosed;
    private boolean isAnswered;
    private String reasonClosed;
    private boolean isDeleted;
    private boolean isBumpedDownALot;
    private float score;
    /**
     * Null when the map constructor found no links, but after a parcel round trip it is an empty
     * HashMap, because readParcelToMap always builds a map.
     */
    private Map<String,String> includedLinks;

    //Media item
    private boolean hasMediaItem;
    private String largeImageURLString;
    private String smallImageURLString;
    private String mediumImageURLString;

    private boolean premium;
    private int openness;
    private int bestAnswerId;

    //-------------------------------- GETTERS ------
    public Map<Object,Object> getBody(){
        return postBody;
    }

    public String getTitle() {
        return title;
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public UserProfile getUserInfo() {
        return userInfo;
    }

    public String getGroupID() {
        return groupID;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Date geRankDate() {
        return rankDate;
    }

    public PTPOST_TYPE getType() {
        return type;
    }

    public Integer getTotalVotesCount() {
        return totalVotesCount;
    }

    /**
     * Changes only the parsed field; the map returned by getBody still holds the value it was
     * built from.
     */
    public void setTotalVotesCount(Integer count) {
        totalVotesCount = count;
    }

    public Integer getHelpfulVotesCount() {
        return helpfulVotesCount;
    }

    public void setHelpfulVotesCount(Integer count) {
        helpfulVotesCount = count;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean isAnswered() {
        return isAnswered;
    }

    public void setIsClosed(Boolean closed) {
        isClosed = closed;
    }

    public void setIsAnswered(Boolean answered) {
        isAnswered = answered;
    }

    public String getReasonClosed() {
        return reasonClosed;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public boolean isBumpedDownALot() {
        return isBumpedDownALot;
    }

    public float getScore() {
        return score;
    }

    public Map<String,String> getIncludedLinks() {
        return includedLinks;
    }

    /**
     * Prefixes the title by type. For example, a tip titled "Best foods" gives "Tip: Best foods",
     * a survey question gives "Survey: …", and any other type returns the bare title.
     */
    public String getPostStringByPostType(){
        DisplayLogger.instance().debugLog(false, "SocialPost","getPostStringByPostType->"+this.type);
        if(this.type == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION){
            return String.format("Survey: %s",this.title);
        }else if(this.type == PTPOST_TYPE.PTPOST_TYPE_TIP){
            return String.format("Tip: %s", this.title);
        }
        return this.title;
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

    public boolean isPremium() {
        return premium;
    }

    public int getOpenness() { return openness; }

    public int getBestAnswerId() { return bestAnswerId; }

    /**
     * Codes 0 to 3 map to these constants through getContentTypeWithInt and back through
     * getIntOfContentType.
     */
    enum PTPOST_TYPE {
        PTPOST_TYPE_STANDARD_QUESTION,
        PTPOST_TYPE_SURVEY_QUESTION,
        PTPOST_TYPE_TIP,
        PTPOST_TYPE_SURVEY_STYLE_QUESTION
    }

    /**
     * Codes outside 0 to 3 keep the initial PTPOST_TYPE_STANDARD_QUESTION.
     */
    private PTPOST_TYPE getContentTypeWithInt(int type) {
        PTPOST_TYPE contentType = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;

        switch (type) {
            case 0:
                contentType = PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION;
                break;

            case 1:
                contentType = PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION;
                break;

            case 2:
                contentType = PTPOST_TYPE.PTPOST_TYPE_TIP;
                break;

            case 3:
                contentType = PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION;
                break;
        }

        return contentType;
    }


    //------------------------ PARCELABLE ---------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The private Parcel constructor reads fields in exactly this order, so adding, removing
        // or reordering a write requires the same change there.
        parcel.writeString(this.title);
        parcel.writeString(this.uniqueID);
        parcel.writeValue(this.userInfo);
        parcel.writeString(this.groupID);
        parcel.writeValue(this.createdDate);
        parcel.writeValue(this.rankDate);
        // The type is stored as its integer code, and reading it back passes that code through
        // getContentTypeWithInt.
        parcel.writeInt(getIntOfContentType(this.type));
        parcel.writeInt(this.totalVotesCount);
        parcel.writeInt(this.helpfulVotesCount);
        // Booleans are written with writeValue, which boxes them, and are read back with readValue
        // plus an unboxing cast.
        parcel.writeValue(this.isClosed);
        parcel.writeValue(this.isAnswered);
        parcel.writeString(this.reasonClosed);
        parcel.writeValue(this.isDeleted);
        parcel.writeValue(this.isBumpedDownALot);
        parcel.writeFloat(this.score);
        parcel.writeString(this.largeImageURLString);
        parcel.writeString(this.mediumImageURLString);
        parcel.writeString(this.smallImageURLString);
        parcel.writeValue(this.hasMediaItem);
        // The link map is written as two lists between hasMediaItem and premium, and
        // readParcelToMap must be called at the same point when reading.
        writeMapToParcel(this.includedLinks, parcel);
        parcel.writeValue(this.premium);
        parcel.writeInt(this.openness);
        parcel.writeInt(this.bestAnswerId);
    }

    /**
     * Writes keys and values as two lists matched by position. A null or empty map writes two
     * empty lists.
     */
    private void writeMapToParcel(Map<String, String> map, Parcel dest) {
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> vals = new ArrayList<String>();
        if(map != null && map.size()>0) {
            Set<String> keySets = map.keySet();
            Collection<String> valSets = map.values();
            keys.addAll(keySets);
            vals.addAll(valSets);
        }
        dest.writeList(keys);
        dest.writeList(vals);
    }

    /**
     * Reads the two lists in the order writeMapToParcel wrote them and pairs them by index, so two
     * empty lists produce an empty map.
     */
    private Map<String, String > readParcelToMap(Parcel inputP) {
        ArrayList<String> keys = new ArrayList<String>();
        inputP.readList(keys, ArrayList.class.getClassLoader());
        ArrayList<String> vals = new ArrayList<String>();
        inputP.readList(vals, ArrayList.class.getClassLoader());
        Map<String,String> map = new HashMap<String, String>();

        for(int i = 0; i<keys.size(); i++) {
            map.put(keys.get(i), vals.get(i));
        }
        return map;
    }

    /**
     * Reached only through CREATOR. It fills every parceled field but leaves postBody null.
     */
    private SocialPost(Parcel parcel) {
        super();
        this.title = parcel.readString();
        this.uniqueID = parcel.readString();
        this.userInfo = (UserProfile) parcel.readValue(UserProfile.class.getClassLoader());
        this.groupID = parcel.readString();
        this.createdDate = (Date) parcel.readValue(Date.class.getClassLoader());
        this.rankDate = (Date) parcel.readValue(Date.class.getClassLoader());
        this.type = getContentTypeWithInt(parcel.readInt());
        this.totalVotesCount = parcel.readInt();
        this.helpfulVotesCount = parcel.readInt();
        this.isClosed = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.isAnswered = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.reasonClosed = parcel.readString();
        this.isDeleted = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.isBumpedDownALot = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.score = parcel.readFloat();
        this.largeImageURLString = parcel.readString();
        this.mediumImageURLString = parcel.readString();
        this.smallImageURLString = parcel.readString();
        this.hasMediaItem = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.includedLinks = readParcelToMap(parcel);
        this.premium = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.openness = parcel.readInt();
        this.bestAnswerId = parcel.readInt();
    }

    /**
     * Reverses getContentTypeWithInt; a null type returns 0.
     */
    public static int getIntOfContentType(PTPOST_TYPE type){
        if( type == PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION){
            return 0;
        }else if( type == PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION) {
            return 1;
        }else if( type == PTPOST_TYPE.PTPOST_TYPE_TIP) {
            return 2;
        }else if( type == PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION) {
            return 3;
        }
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild posts and arrays of posts from a Parcel.
     */
    public static final Creator<SocialPost> CREATOR = new Creator<SocialPost>() {
        @Override
        public SocialPost createFromParcel(Parcel source) {
            return new SocialPost(source);
        }

        @Override
        public SocialPost[] newArray(int size) {
            return new SocialPost[size];
        }
    };
}
