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
 * Holder of Answer's details
 * 
 */
public class SocialAnswer implements Parcelable {

    /** The content. */
    private String content;
    
    /** The unique id. */
    private String uniqueID;
    
    /** The user info. */
    private UserProfile userInfo;
    
    /** The post id. */
    private String postID;
    
    /** The created date. */
    private Date createdDate;
    
    /** The rank date. */
    private Date rankDate;
    
    /** The is suggestion. */
    private boolean isSuggestion;
    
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

    /** The answerType */
    private int answerType;

    /**
     * 0 is also the value answerType keeps when "answer_type" is absent or the map is null.
     */
    public static final int SURVEY_ANSWER = 0;
    public static final int SURVEY_STYLE_ANSWER = 1;

    /** The chosenBestAnswer */
    private boolean chosenBestAnswer;

    /**
     * Instantiates a new answer details.
     * 
     * @param answerMap
     *            detail of answer as map
     */
    public SocialAnswer(Map<Object, Object> answerMap) {
        // The keys id, post_id, content, user, created_at, ranked_at, votes_count,
        // helpful_votes_count, closed, is_suggestion, closed_reason, deleted, bumped_down_alot,
        // quality_score, included_links and premium must be present. Each is read through
        // toString(), so a missing key throws NullPointerException, and that exception is not
        // caught by the JSONException handlers below. votes_count and helpful_votes_count must be
        // integers and quality_score a number, or NumberFormatException is thrown.
        // Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" reads as
        // false.
        if (answerMap != null) {
            // Getting Answer's Unique Id
            uniqueID = answerMap.get("id").toString();

            // Getting Answer's Post Id
            postID = answerMap.get("post_id").toString();

            // Getting Answer's Content
            content = answerMap.get("content").toString();

            // This is for "user" object
            try {
                // The user value is turned into a string and parsed again. If it is not a JSON
                // object, userInfo is left null.
                JSONObject objectFromString = new JSONObject(answerMap
                        .get("user").toString());
                Map<Object, Object> userMap = SocialUtility
                        .getMapOfJSonObject(objectFromString);

                // Getting "User" object details
                userInfo = new UserProfile(userMap);

            } catch (JSONException e) {
                userInfo = null;
            }

            // Getting Answer Created Date
            createdDate = SocialUtility.convertStringTimeToDate(answerMap.get(
                    "created_at").toString());

            // Getting Answer's Rank Date
            rankDate = SocialUtility.convertStringTimeToDate(answerMap.get(
                    "ranked_at").toString());

            // Getting Answer's Total Votes Count
            totalVotesCount = Integer.parseInt(answerMap.get("votes_count")
                    .toString());

            // Getting Answer's Helpful Votes Count
            helpfulVotesCount = Integer.parseInt(answerMap
                    .get("helpful_votes_count").toString());

            // Getting boolean value of whether answer is closed or not
            isClosed = Boolean.parseBoolean(answerMap.get("closed").toString());

            // Getting boolean value of whether answer is answered or not
            if (answerMap.get("answered") != null) {
                // The value must be a Boolean object. A string such as "true" throws
                // ClassCastException. If the key is absent, the field stays false.
                isAnswered = (Boolean) answerMap.get("answered");
            }

            // Getting boolean value of whether answer is a suggestion or not
            isSuggestion = Boolean.parseBoolean(answerMap.get("is_suggestion")
                    .toString());

            // Getting Reason of why answer was closed
            reasonClosed = answerMap.get("closed_reason").toString();

            // Getting boolean value of whether answer is deleted or not
            isDeleted = Boolean
                    .parseBoolean(answerMap.get("deleted").toString());

            // Getting boolean value of whether answer was bumped down a lot or
            // not
            isBumpedDownALot = Boolean.parseBoolean(answerMap.get(
                    "bumped_down_alot").toString());

            // Getting Score for the Answer
            score = Float
                    .parseFloat(answerMap.get("quality_score").toString());

            // Getting all the Included Links
            try {
                // Two outcomes callers must handle: text that is not a JSON object gives an empty
                // map, and an empty object gives null.
                JSONObject objectFromString = new JSONObject(answerMap.get(
                        "included_links").toString());
                includedLinks = SocialUtility
                        .getMapOfJSonInStringKeys(objectFromString);
                if (includedLinks.size() == 0) {
                    includedLinks = null;
                }
            } catch (JSONException e) {
                includedLinks = new HashMap<>();
            }

            // initializing images to null

            hasMediaItem = false;

            // Getting all image URls

            if (answerMap.get("media_item") != null
                    && answerMap.get("media_item").toString().length() > 0
                    && !answerMap.get("media_item").toString().equals("{}")) {
                // The block is skipped when media_item is null, an empty string or "{}". In that
                // case hasMediaItem stays false and the URLs stay null.
                try {
                    JSONObject objectFromString = new JSONObject(
                            answerMap.get("media_item").toString());
                    Map<String, String> imageMap = SocialUtility
                            .getMapOfJSonInStringKeys(objectFromString);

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
            premium = Boolean.valueOf(answerMap.get("premium").toString());

            // If the key is absent, openness stays 0.
            if (answerMap.get("openness") != null) {
                openness = Integer.parseInt(answerMap.get("openness")
                        .toString());
            }

            if (answerMap.get("answer_type") != null) {
                answerType = Integer.parseInt(answerMap.get("answer_type")
                        .toString());
            }

            // Must be a Boolean object, as with "answered". A string throws ClassCastException.
            if (answerMap.get("chosen_best_answer") != null) {
                chosenBestAnswer = (Boolean) answerMap.get("chosen_best_answer");
            }

        } else {
            // With no map, content, postID, isSuggestion and premium are not set here and keep
            // their Java defaults of null and false.
            initializeMembers();
        }
    }

    /**
     * Initializing all the members in class to their empty values
     */
    private void initializeMembers() {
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
        score = 0.0F;
        // Here includedLinks is an empty map, not null. When parsed from a map it can also be
        // null.
        includedLinks = new HashMap<>();
        largeImageURLString = null;
        mediumImageURLString = null;
        smallImageURLString = null;
        hasMediaItem = false;
        openness = 0;
        chosenBestAnswer = false;
        answerType = 0;
    }

    /**
     * Get Unique Id of the Answer.
     * 
     * @return Unique Id of the Answer
     */
    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * Get Information of User who posted Answer.
     * 
     * @return Information of User who posted Answer
     */
    public UserProfile getUserInfo() {
        return userInfo;
    }

    /**
     * Get Post Id of the Answer.
     * 
     * @return Post Id of the Answer
     */
    public String getPostId() {
        return postID;
    }

    /**
     * Get Created Date of the Answer.
     * 
     * @return Created Date of the Answer
     */
    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Get Rank Date of the Answer.
     * 
     * @return Rank Date of the Answer
     */
    public Date geRankDate() {
        return rankDate;
    }

    /**
     * Get Total Votes Count of the Answer.
     * 
     * @return Total Votes Count of the Answer
     */
    public Integer getTotalVotesCount() {
        // Autoboxed from an int, so this never returns null.
        return totalVotesCount;
    }

    /**
     * Set Total Votes Count of the Answer.
     * 
     * @param totalVotesCount
     *            of the Answer
     */
    public void setTotalVotesCount(Integer totalVotesCount) {
        // Unboxed on assignment, so passing null throws NullPointerException.
        this.totalVotesCount = totalVotesCount;
    }

    /**
     * Get Helpful Votes Count of the Answer.
     * 
     * @return Helpful Votes Count of the Answer
     */
    public Integer getHelpfulVotesCount() {
        return helpfulVotesCount;
    }

    /**
     * Set Helpful Votes Count of the Answer.
     * 
     * @param helpfulVotesCount
     *            of the Answer
     */
    public void setHelpfulVotesCount(Integer helpfulVotesCount) {
        // Passing null throws NullPointerException on unboxing.
        this.helpfulVotesCount = helpfulVotesCount;
    }

    /**
     * Set the Best Answer of the Question with this Answer
     * 
     * @param chooseAsBestAnswer
     */
    public void setChooseAsBestAnswer(boolean chooseAsBestAnswer) {
        this.chosenBestAnswer = chooseAsBestAnswer;
    }

    /**
     * Boolean Value of whether Answer is closed or not.
     * 
     * @return true, if Answer is closed;
     *         <p>
     *         false, otherwise.
     */
    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Boolean Value of whether Answer is answered or not.
     * 
     * @return true, if question is answered;
     *         <p>
     *         false, otherwise.
     */
    public boolean isAnswered() {
        return isAnswered;
    }

    /**
     * Set the Close State of the answer
     * 
     * @param closeState
     */
    public void setIsClosed(Boolean closeState) {
        // Passing null throws NullPointerException on unboxing.
        isClosed = closeState;
    }

    /**
     * Set the Answered State of the answer
     * 
     * @param answeredState
     */
    public void setIsAnswered(Boolean answeredState) {
        // Passing null throws NullPointerException on unboxing.
        isAnswered = answeredState;
    }

    /**
     * Get Reason why Answer was closed.
     * 
     * @return s why Answer was closed
     */
    public String getReasonClosed() {
        return reasonClosed;
    }

    /**
     * Boolean Value of whether Answer is deleted or not.
     * 
     * @return true, if Answer is deleted;
     *         <p>
     *         false, otherwise.
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Boolean Value of whether Answer is suggested or not.
     * 
     * @return true, if Answer is suggested;
     */
    public boolean isSuggestion() {
        return isSuggestion;
    }

    /**
     * Boolean Value of whether Answer is bumbped down a lot or not.
     * 
     * @return boolean Value
     */
    public boolean isBumpedDownALot() {
        return isBumpedDownALot;
    }

    /**
     * Get Score of the Answer.
     * 
     * @return Score of the Answer
     */
    public float getScore() {
        return score;
    }

    /**
     * Get All Links as HashMap which is included in Answer Content .
     * 
     * @return All Included Links as HashMap
     */
    public Map<String, String> getIncludedLinks() {
        // May be null, empty or filled, depending on how included_links parsed. After a parcel
        // round trip it is never null.
        return includedLinks;
    }

    /**
     * Get Content of the Answer.
     * 
     * @return Content of the Answer
     */
    public String getContent() {
        return content;
    }

    /**
     * Get Large Url of the Image which is included in Answer.
     * 
     * @return Large Url String Image which is included in Answer
     */
    public String getLargeImageURLString() {
        return largeImageURLString;
    }

    /**
     * Get Small Url of the Image which is included in Answer.
     * 
     * @return Small Url String Image which is included in Answer
     */
    public String getSmallImageURLString() {
        return smallImageURLString;
    }

    /**
     * Get Medium Url of the Image which is included in Answer.
     * 
     * @return Medium Url String Image which is included in Answer
     */
    public String getMediumImageURLString() {
        return mediumImageURLString;
    }

    /**
     * Boolean Value of whether Answer has Media Item or not.
     * 
     * @return true, if Answer has Media Item;
     *         <p>
     *         false, otherwise.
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

    /**
     * Get whether the answer was chosen as best.
     * 
     * @return true, if AnswerChosen as best; false otherwise
     */
    public boolean isChosenBestAnswer() {
        return chosenBestAnswer;
    }

    /**
     * Get Answer Type
     * 
     * @return the answer type
     */
    public int getAnswerType() {
        return answerType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * The write order here must match SocialAnswer(Parcel) field for field. Booleans go through
     * writeValue as tagged Boolean objects and are read back with readValue and a cast. Ints,
     * floats and strings are written raw. Adding, removing or reordering a field on one side only
     * shifts every later read.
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

        dst.writeValue(createdDate);

        dst.writeValue(rankDate);

        dst.writeValue(isSuggestion);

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

        dst.writeValue(chosenBestAnswer);

        dst.writeInt(answerType);
    }

    /**
     * Parcelable requires a public static field named CREATOR to rebuild instances.
     */
    public static final Creator<SocialAnswer> CREATOR = new Creator<SocialAnswer>() {
        public SocialAnswer createFromParcel(Parcel src) {
            return new SocialAnswer(src);
        }

        public SocialAnswer[] newArray(int size) {
            return new SocialAnswer[size];
        }
    };

    /**
     * Writes the map to the parcel as a list of keys followed by a list of values
     * 
     * @param startPageLinks
     * @param destination
     */
    private void writeMapToParcel(Map<String, String> startPageLinks,
            Parcel destination) {

        // A null or empty map is written as two empty lists.
        List<String> startPageDataListValue = new ArrayList<>();
        List<String> startPageDataListKey = new ArrayList<>();

        if (startPageLinks != null && startPageLinks.size() > 0) {
            Set<String> startPageKeySet = startPageLinks.keySet();
            Collection<String> startPageValueCollection = startPageLinks
                    .values();

            // Pairing depends on keySet() and values() of the same unchanged map iterating in the
            // same order, so index i of each list forms one entry. For example, {a=x, b=y} is
            // written as [a, b] then [x, y].
            startPageDataListKey.addAll(startPageKeySet);
            startPageDataListValue.addAll(startPageValueCollection);
        }

        // writing startPageDataList
        destination.writeList(startPageDataListKey);

        destination.writeList(startPageDataListValue);

    }

    /**
     * Reads a map written by writeMapToParcel from the parcel
     * 
     * @param source
     * @return the map read
     */
    private Map<String, String> readParcelToMap(Parcel source) {
        // / reading startPageDataList
        List<String> startPageDataListKey = new ArrayList<>();
        // The elements are Strings, so the class loader only has to resolve platform types.
        source.readList(startPageDataListKey, ArrayList.class.getClassLoader());

        // / reading startPageDataList
        List<String> startPageDataListValue = new ArrayList<>();
        source.readList(startPageDataListValue, ArrayList.class
                .getClassLoader());

        Map<String, String> startPageLinks = new HashMap<>();

        // The loop runs over the key count, and value i is paired with key i.
        for (int i = 0; i < startPageDataListKey.size(); i++) {
            startPageLinks.put(startPageDataListKey.get(i),
                    startPageDataListValue.get(i));
        }

        // Never null. A null includedLinks is written as empty lists and so comes back as an empty
        // map.
        return startPageLinks;
    }

    /**
     * Reads in exactly the order writeToParcel writes. A Boolean read back as null would throw
     * NullPointerException when assigned to a primitive field.
     */
    private SocialAnswer(Parcel src) {
        // Reading content
        content = src.readString();

        // Reading UniqueID
        uniqueID = src.readString();

        // Reading userInfo Object
        userInfo = (UserProfile) src.readValue(UserProfile.class
                .getClassLoader());

        // Reading PostId String
        postID = src.readString();

        // Reading createdDate Value
        createdDate = (Date) src.readValue(Date.class.getClassLoader());

        // Reading RankDate Value
        rankDate = (Date) src.readValue(Date.class.getClassLoader());

        // Reading isSuggestion Value
        isSuggestion = (Boolean) src.readValue(Boolean.class.getClassLoader());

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
        isBumpedDownALot = (Boolean) src
                .readValue(Boolean.class.getClassLoader());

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

        // Reading Boolean chosenBestAnswer
        chosenBestAnswer = (Boolean) src.readValue(Boolean.class
                .getClassLoader());

        // Reading int answerType
        answerType = src.readInt();

    }

}
