package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of Comment's details
 * 
 */
public class SocialComment implements Parcelable {

    /** The content. */
    private String content;
    
    /** The unique id. */
    private String uniqueID;
    
    /** The user info. */
    private UserProfile userInfo;
    
    /** The post id. */
    private String postID;
    
    /** The rating. */
    private int rating;
    
    /** The created date. */
    private Date createdDate;
    
    /** The rank date. */
    private Date rankDate;
    
    /** The total votes count. */
    private int totalVotesCount;
    
    /** The helpful votes count. */
    private int helpfulVotesCount;
    
    /** The is close. */
    private boolean isClosed;
    
    /** The is answered. */
    private boolean isAnswered;
    
    /** The reason closed. */
    private String reasonClosed;
    
    /** The is deleted. */
    private boolean isDeleted;
    
    /** The is bumped down alot. */
    private boolean isBumpedDownALot;
    
    /** The score. */
    private float score;
    
    /** The large image url string. */
    private String largeImageURLString;

    /** The medium image url string. */
    private String mediumImageURLString;

    /** The small image url string. */
    private String smallImageURLString;

    /** The has media item. */
    private boolean hasMediaItem;

    /** The included link. */
    private Map<String, String> includedLinks;

    /** The premium. */
    private boolean premium;
    
    /** The openness */
    private int openness;

    /**
     * Instantiates a new comment details.
     * 
     * @param commentMap the comment map
     */
    public SocialComment(Map<Object, Object> commentMap) {
        // The keys id, post_id, content, user, created_at, ranked_at, votes_count,
        // helpful_votes_count, closed, closed_reason, deleted, bumped_down_alot, quality_score,
        // included_links and premium must be present. Each is read through toString(), so a
        // missing key throws NullPointerException, and that exception is not caught by the
        // JSONException handlers below. Count fields must be integers and quality_score a number,
        // or NumberFormatException is thrown. Boolean.parseBoolean treats anything but "true" in
        // any case as false.
        if(commentMap != null){
            // Getting Comment's Unique Id
            uniqueID = commentMap.get("id").toString();

            // Getting Comment's Post Id
            postID = commentMap.get("post_id").toString();

            // Getting Comment's Content
            content = commentMap.get("content").toString();

            // This is for "user" object 
            try {
                // The user value is turned into a string and parsed again. If it is not a JSON
                // object, userInfo is left null.
                JSONObject objectFromString = new JSONObject(commentMap.get("user").toString());		
                Map<Object, Object> userMap = SocialUtility.getMapOfJSonObject(objectFromString);

                // Getting "User" object details
                userInfo = new UserProfile(userMap);

            } catch (JSONException e) {
                userInfo = null;
            }

            // Getting Comment Created Date
            createdDate = SocialUtility.convertStringTimeToDate(commentMap.get("created_at").toString());

            // Getting Comment Rank Date
            rankDate = SocialUtility.convertStringTimeToDate(commentMap.get("ranked_at").toString());

            // Getting Comment Total Votes Count
            totalVotesCount = Integer.parseInt(commentMap.get("votes_count").toString());

            // Getting Comment Helpful Votes Count
            helpfulVotesCount = Integer.parseInt(commentMap.get("helpful_votes_count").toString());

            // Getting boolean value of whether comment is closed or not
            isClosed = Boolean.parseBoolean(commentMap.get("closed").toString());

            // Getting boolean value of whether comment is answered or not
            if (commentMap.get("answered") != null && 
                    (commentMap.get("answered").toString().equalsIgnoreCase("true") ||
                            commentMap.get("answered").toString().equalsIgnoreCase("false"))) {
                // Only reached when the text is "true" or "false" in any case. Unlike
                // SocialAnswer, both a Boolean and a String are accepted. Any other value leaves
                // the field false.
                isAnswered = Boolean.parseBoolean(commentMap.get("answered").toString());
            }

            // Getting Reason of why comment was closed
            reasonClosed = commentMap.get("closed_reason").toString();

            // Getting boolean value of whether comment is deleted or not
            isDeleted = Boolean.parseBoolean(commentMap.get("deleted").toString());

            // Getting boolean value of whether comment was bumped down a lot or not
            isBumpedDownALot = Boolean.parseBoolean(commentMap.get("bumped_down_alot").toString());

            // Getting Score for the Comment
            score = Float.parseFloat(commentMap.get("quality_score").toString());

            // Getting all the Included Links
            try {
                // Unlike SocialAnswer, both a parse failure and an empty object leave
                // includedLinks null here.
                JSONObject objectFromString = new JSONObject(commentMap.get("included_links").toString());
                includedLinks = SocialUtility.getMapOfJSonInStringKeys(objectFromString);
                if(includedLinks.size()==0){
                    includedLinks = null;
                }
            } catch (JSONException e) {
                includedLinks = null;
            }

            // initializing images to null

            hasMediaItem = false;

            // Getting all image URls

            if (commentMap.get("media_item") != null && commentMap.get("media_item").toString().length() > 0 && 
                    !commentMap.get("media_item").toString().equals("{}")) {
                // Only reached when media_item is non-null, not an empty string and not "{}".
                // Otherwise hasMediaItem stays false.
                try {
                    JSONObject objectFromString = new JSONObject(commentMap.get("media_item").toString());			
                    Map<String, String> imageMap = SocialUtility.getMapOfJSonInStringKeys(objectFromString);

                    // Getting all the Included Images
                    if (imageMap != null) {
                        // Set as soon as the object parses, even when none of the three URL keys
                        // exist. Each URL can still be null.
                        hasMediaItem = true;
                        largeImageURLString = imageMap.get("large_url"); 
                        mediumImageURLString = imageMap.get("medium_url");
                        smallImageURLString = imageMap.get("small_url");
                    }

                } catch (JSONException e) {
                    // hasMediaItem keeps the false assigned above.
                    largeImageURLString = null;
                    mediumImageURLString = null;
                    smallImageURLString = null;
                }
            }

            // Boolean.valueOf(String) is true only for "true", ignoring case.
            premium = Boolean.valueOf(commentMap.get("premium").toString());

            // If the key is absent, openness stays 0.
            if (commentMap.get("openness") != null) {
                openness = Integer.parseInt(commentMap.get("openness").toString());
            }

        } else {
            // With no map, content, postID, rating and premium are not set and keep their Java
            // defaults.
            initializeToNull();         
        }
    }

    /**
     * Initialize to null.
     */
    private void initializeToNull() {
        uniqueID = null;
        userInfo = null;
        createdDate = null;
        rankDate = null;
        totalVotesCount = 0;
        helpfulVotesCount = 0;
        isClosed = false;
        isAnswered = false;
        reasonClosed = null;
        isDeleted = false;
        isBumpedDownALot = false;   
        score = 0.0f;
        // Null here, matching the failure paths of the map constructor.
        includedLinks = null;
        largeImageURLString = null;
        mediumImageURLString = null;
        smallImageURLString = null;
        hasMediaItem = false;
        openness = 0;
    }

    /**
     * Get Unique Id of the Comment.
     * 
     * @return Unique Id of the Comment
     */
    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * Get Information of User who posted Comment.
     * 
     * @return Information of User who posted Comment
     */
    public UserProfile getUserInfo() {
        return userInfo;
    }

    /**
     * Get Post Id of the Comment.
     * 
     * @return Post Id of the Comment
     */
    public String getPostId() {
        return postID;
    }

    /**
     * Get Created Date of the Comment.
     * 
     * @return Created Date of the Comment
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Get Rank Date of the Comment.
     * 
     * @return Rank Date of the Comment
     */
    public Date geRankDate() {
        return rankDate;
    }

    /**
     * Get Total Votes Count of the Comment.
     * 
     * @return Total Votes Count of the Comment
     */
    public Integer getTotalVotesCount() {
        // Autoboxed from an int, so this never returns null.
        return totalVotesCount;
    }

    /**
     * Set Total Votes Count of the Comment.
     * 
     * @param totalVotesCount of the Comment
     */
    public void setTotalVotesCount(Integer totalVotesCount) {
        // Unboxed on assignment, so passing null throws NullPointerException.
        this.totalVotesCount = totalVotesCount;
    }

    /**
     * Get Helpful Votes Count of the Comment.
     * 
     * @return Helpful Votes Count of the Comment
     */
    public Integer getHelpfulVotesCount() {
        return helpfulVotesCount;
    }

    /**
     * Set Helpful Votes Count of the Comment.
     * 
     * @param helpfulVotesCount of the Comment
     */
    public void setHelpfulVotesCount(Integer helpfulVotesCount) {
        // Passing null throws NullPointerException on unboxing.
        this.helpfulVotesCount = helpfulVotesCount;
    }

    /**
     * Boolean Value of whether Comment is closed or not.
     * 
     * @return true, if Comment is closed;
     *         <p>false, otherwise.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Boolean Value of whether Comment is answered or not.
     * 
     * @return true, if question is answered;
     *         <p>false, otherwise.
     */
    public boolean isAnswered() {
        return isAnswered;  
    }

    /**
     * Set the Close State of the comment
     * 
     * @param closeState
     */
    public void setIsClosed(Boolean closeState) {
        // Passing null throws NullPointerException on unboxing.
        this.isClosed = closeState;
    }

    /**
     * Set the Answered State of the comment
     * 
     * @param answeredState
     */
    public void setIsAnswered(Boolean answeredState) {
        // Passing null throws NullPointerException on unboxing.
        this.isAnswered = answeredState;
    }

    /**
     * Get Reason why Comment was closed.
     * 
     * @return s why Comment was closed
     */
    public String getReasonClosed() {
        return reasonClosed;
    }

    /**
     * Boolean Value of whether Comment is deleted or not.
     * 
     * @return true, if Comment is deleted;
     *         <p>false, otherwise.
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Boolean Value of whether Comment is bumbped down a lot or not.
     * 
     * @return boolean Value
     */
    public boolean isBumpedDownALot() {
        return isBumpedDownALot;
    }

    /**
     * Get Score of the Comment.
     * 
     * @return Score of the Comment
     */
    public float getScore() {
        return score;
    }

    /**
     * Get All Links as HashMap which is included in Comment Content .
     * 
     * @return All Included Links as HashMap
     */
    public Map<String, String> getIncludedLinks() {
        // Null when included_links was empty or did not parse. After a parcel round trip it is an
        // empty map instead.
        return includedLinks;
    }

    /**
     * Get Content of the Comment.
     * 
     * @return Content of the Comment
     */
    public String getContent() {
        return content;
    }

    /**
     * Get Large Url of the Image which is included in Comment.
     * 
     * @return Large Url String Image which is included in Comment 
     */
    public String getLargeImageURLString() {
        return largeImageURLString;
    }

    /**
     * Get Small Url of the Image which is included in Comment.
     * 
     * @return Small Url String Image which is included in Comment
     */
    public String getSmallImageURLString() {
        return smallImageURLString;
    }

    /**
     * Get Medium Url of the Image which is included in Comment.
     * 
     * @return Medium Url String Image which is included in Comment
     */
    public String getMediumImageURLString() {
        return mediumImageURLString;
    }

    /**
     * Boolean Value of whether Comment has Media Item or not.
     * 
     * @return true, if Comment has Media Item;
     *         <p>false, otherwise.
     */
    public boolean hasMediaItem() {
        return hasMediaItem;
    }

    /**
     * Boolean value to check if user is Premium
     * 
     * @return true, if user is Premium; false otherwise
     */
    public boolean isPremium() {
        return premium;
    } 

    /**
     * Get Openness
     * 
     * @return Int value
     */
    public int getOpenness() {
        return openness;
    }

    
    @Override
    public int describeContents() {
            // No file descriptors are written.
            return 0;
    }

    /**
     * The write order must match SocialComment(Parcel) field for field. Booleans go through
     * writeValue as tagged Boolean objects, while ints, floats and strings are written raw. A
     * change on one side only shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dst, int flag) {
        // writing content
        dst.writeString(content);

        // writing Extra
        dst.writeString(uniqueID);

        // writeValue records a null marker, so a null userInfo or date comes back as null.
        dst.writeValue(userInfo);

        dst.writeString(postID);

        // Written between postID and createdDate, and read back at the same position.
        dst.writeInt(rating);

        dst.writeValue(createdDate);

        dst.writeValue(rankDate);

        dst.writeInt(totalVotesCount);

        dst.writeInt(helpfulVotesCount);

        dst.writeValue(isClosed);

        dst.writeValue(isAnswered);

        dst.writeString(reasonClosed);

        dst.writeValue(isDeleted);

        dst.writeValue(isBumpedDownALot);

        dst.writeFloat(score);

        dst.writeString(largeImageURLString);

        dst.writeString(mediumImageURLString);

        dst.writeString(smallImageURLString);

        dst.writeValue(hasMediaItem);

        // Written as two lists, keys first and then values. readParcelToMap reads them in that
        // order.
        writeMapToParcel(includedLinks, dst);

        dst.writeValue(premium);

        dst.writeInt(openness);
    }

    /**
     * Parcelable requires a public static field named CREATOR to rebuild instances.
     */
    public static final Creator<SocialComment> CREATOR = new Creator<SocialComment>() {   
            public SocialComment createFromParcel(Parcel src) {
                    return new SocialComment(src);
            }

            public SocialComment[] newArray(int size) {
                    return new SocialComment[size];
            }
    };
    
    /**
     * Writes the map to the parcel as a list of keys followed by a list of values
     * @param startPageLinks
     * @param destination
     */
    private void writeMapToParcel(Map<String, String> startPageLinks, Parcel destination) {
        
        List<String> startPageDataListValue = new ArrayList<String>();
        List<String> startPageDataListKey = new ArrayList<String>();
        
        // A null or empty map is written as two empty lists.
        if(startPageLinks != null && startPageLinks.size()>0){
        Set<String> startPageKeySet = startPageLinks.keySet();
        Collection<String> startPageValueCollection = startPageLinks.values();

        // Pairing depends on keySet() and values() of the same unchanged map iterating in the same
        // order, so index i of each list forms one entry. For example, {a=x, b=y} is written as
        // [a, b] then [x, y].
        startPageDataListKey.addAll(startPageKeySet);
        startPageDataListValue.addAll(startPageValueCollection);
        }

        // writing startPageDataList
        destination.writeList(startPageDataListKey);
        
        destination.writeList(startPageDataListValue);
        
    }
    
    /**
     * Reads a map written by writeMapToParcel from the parcel
     * @param source
     * @return the map read
     */
    private Map<String, String> readParcelToMap(Parcel source) {
		// / reading startPageDataList
        List<String> startPageDataListKey = new ArrayList<String>();
        // The elements are Strings, so the class loader only has to resolve platform types.
        source.readList(startPageDataListKey, ArrayList.class.getClassLoader());
        
        // / reading startPageDataList
        List<String> startPageDataListValue = new ArrayList<String>();
        source.readList(startPageDataListValue, ArrayList.class.getClassLoader());

        Map<String, String> startPageLinks = new HashMap<String, String>();
        
        // The loop runs over the key count, and value i is paired with key i.
        for(int i=0; i< startPageDataListKey.size(); i++){
        	startPageLinks.put(startPageDataListKey.get(i), startPageDataListValue.get(i)); 
        }
        
        // Never null, so a comment whose includedLinks was null comes back from a parcel with an
        // empty map.
        return startPageLinks;
    }
    
    /**
     * Reads in exactly the order writeToParcel writes. A Boolean read back as null would throw
     * NullPointerException when assigned to a primitive field.
     */
    private SocialComment(Parcel src){
            // Reading content
            content = src.readString();

            // Reading UniqueID
            uniqueID = src.readString();

            // Reading userInfo Object
            userInfo = (UserProfile) src.readValue(UserProfile.class.getClassLoader());

            // Reading PostId String
            postID = src.readString();

            // Reading rating Value
            rating = src.readInt();

            // Reading createdDate Value
            createdDate = (Date) src.readValue(Date.class.getClassLoader());

            // Reading RankDate Value
            rankDate = (Date) src.readValue(Date.class.getClassLoader());

            // Reading total votes counte Value
            totalVotesCount = src.readInt();

            // Reading helpful vote count Value
            helpfulVotesCount = src.readInt();

            // Reading isClosed Value
            isClosed = (Boolean) src.readValue(Boolean.class.getClassLoader());

            // Reading isAnswer Value
            isAnswered = (Boolean) src.readValue(Boolean.class.getClassLoader());

            // Reading Reason closed String
            reasonClosed = src.readString();

            // Reading isDeleted Value
            isDeleted = (Boolean) src.readValue(Boolean.class.getClassLoader());

            // Reading is Bumped Down Alot Value
            isBumpedDownALot = (Boolean) src.readValue(Boolean.class.getClassLoader());

            // Reading Score
            score = src.readFloat();

            // Reading largeImageString
            largeImageURLString = src.readString();

            // Reading MediumImageString
            mediumImageURLString = src.readString();

            // Reading SmallImageString
            smallImageURLString = src.readString();

            // Reading hasMediaItem Value
            hasMediaItem = (Boolean) src.readValue(Boolean.class.getClassLoader());

            // Reading Includes Links Data
            includedLinks = readParcelToMap(src);

            // Reading boolean premiumState
            premium = (Boolean) src.readValue(Boolean.class.getClassLoader());

            // Reading int openness
            openness = src.readInt();

    }




}
