/*
 * Holds one activity-feed entry built from a map of server fields, and passes it between Android
 * components as a Parcelable. The map constructor reads each field by its JSON key. Nested values
 * ("from", "group", "included_links", "media_item") are turned back into JSONObjects from their
 * string form and parsed through SocialUtility; a missing or unparsable nested value leaves its
 * fields null. The content type is an enum in memory but an int code in parcels, converted by
 * getContentTypeWithInt and getIntOfContentType. writeToParcel and the private Parcel constructor
 * must handle fields in the same order.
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

public class SocialFeed implements Parcelable {
	/**
	 * The int codes used by the parcel and the server are mapped explicitly in
	 * getContentTypeWithInt, not by declaration order. UNDEFINED is declared eighth here but has
	 * code 9.
	 */
	public enum PTFEED_CONTENT_TYPE {
        PTFEED_CONTENT_ANSWER_TYPE, PTFEED_CONTENT_QUESTION_TYPE, PTFEED_CONTENT_SURVEY_QUESTION_TYPE, PTFEED_CONTENT_TIP_TYPE, PTFEED_CONTENT_COMMENT_TYPE,
        PTFEED_CONTENT_FOLLOWUSER_TYPE, PTFEED_CONTENT_CONVERSATION_TYPE, PTFEED_CONTENT_UNDEFINED_TYPE, PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE, PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE
    }

    private UserProfile userInfo;
    private PTFEED_CONTENT_TYPE contentType;
    private String title;
    private String message;
    private int ageGroup;
    private float score;
    private String groupName;
    private String sourceID;
    private String targetID;
    private Date createdDate;
    private Date updatedDate;
    private Date rankedDate;
    /**
     * Link map parsed from "included_links". After a parcel round trip it is never null: a null
     * map comes back as an empty HashMap.
     */
    private Map<String,String> includedLinks;
    private SocialGroup group;
    /**
     * True only when "media_item" parsed into a non-null map. The image URL fields can still be
     * null when that map lacks their keys.
     */
    private boolean hasMediaItem;
    private String smallImageURLString;
    private String largeImageURLString;
    private String mediumImageURLString;

    public SocialFeed() {
        initializeToNull();
    }

    /**
     * Defaults for the no-arg constructor and for a null body. The map constructor with a non-null
     * body does not call this, so any key missing there leaves Java defaults: contentType null and
     * message null, not "".
     */
    private void initializeToNull() {
        userInfo = null;
        // Code 7 maps to PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE, so a blank feed starts with
        // that type.
        contentType = getContentTypeWithInt(7);
        title = null;
        message = "";
        ageGroup = 0;
        score = 0;
        groupName = null;
        sourceID = null;
        targetID = null;
        createdDate = null;
        updatedDate = null;
        rankedDate = null;
        includedLinks = null;
        group = null;
        largeImageURLString = null;
        mediumImageURLString = null;
        smallImageURLString = null;
        hasMediaItem = false;
    }


    /**
     * Each top-level key is optional. Nested parts that throw JSONException or
     * NullPointerException fall back to null. Plain numeric fields are parsed without a guard, so
     * a non-numeric "content_type" or "age_group" raises NumberFormatException to the caller.
     */
    public SocialFeed(Map<Object, Object> body) {
        if (body != null) {
            try {
                // A missing "from" key makes get return null, and the toString call throws a
                // NullPointerException; the catch turns that into a null userInfo.
                Map<Object, Object> from = SocialUtility.getMapOfJSonObject(new JSONObject(body.get("from").toString()));
                this.userInfo = new UserProfile(from);
            } catch (JSONException | NullPointerException e) {
                this.userInfo = null;
            }
            // The value arrives as any object, so it is stringified and then parsed. For example
            // "3" becomes code 3, which is TIP_TYPE; out-of-range codes fall to ANSWER_TYPE.
            if (body.get("content_type") != null)  this.contentType = getContentTypeWithInt(Integer.parseInt(body.get("content_type").toString()));
            if (body.get("title") != null) this.title = body.get("title").toString();
            if (body.get("message") != null) this.message = body.get("message").toString();
            if (body.get("age_group") != null) this.ageGroup = Integer.parseInt(body.get("age_group").toString());
            // A missing or non-numeric score becomes 0. For example "4.5" gives 4.5f and "high"
            // gives 0.
            if (body.get("quality_score") != null && body.get("quality_score").toString() != null) {
                try {
                    this.score = Float.parseFloat(body.get("quality_score").toString());
                }catch (NumberFormatException nfe) {
                    this.score = 0;
                }
            }
            else {
                this.score = 0;
            }
            if (body.get("source_id") != null) this.sourceID = body.get("source_id").toString();
            if (body.get("target_id") != null) this.targetID = body.get("target_id").toString();
            if (body.get("created_at") != null) this.createdDate = SocialUtility.convertStringTimeToDate(body.get("created_at").toString());
            if (body.get("updated_at") != null) this.updatedDate = SocialUtility.convertStringTimeToDate(body.get("updated_at").toString());
            if (body.get("ranked_at") != null) this.rankedDate = SocialUtility.convertStringTimeToDate(body.get("ranked_at").toString());
            try {
                // A missing key or bad JSON leaves includedLinks null here, unlike the parcel
                // path, which yields an empty map.
                this.includedLinks = SocialUtility.getMapOfJSonInStringKeys(new JSONObject(body.get("included_links").toString()));
            } catch (JSONException | NullPointerException e) {
                this.includedLinks = null;
            }
            try {
                // The group map is re-parsed and handed to SocialGroup. That constructor needs
                // "name" and "id", and its NullPointerException on a missing key is also caught
                // below.
                Map<Object, Object> groupBody = SocialUtility.getMapOfJSonObject(new JSONObject(body.get("group").toString()));
                this.group = new SocialGroup(groupBody);
                this.groupName = this.group.getName();
            } catch (JSONException | NullPointerException e) {
                this.group = null;
                // Without a group, groupName is the empty string, not null, so callers can display
                // it directly.
                this.groupName = "";
            }
            this.hasMediaItem = false;
            // An absent value, an empty string or an empty JSON object "{}" is treated as no
            // media, so hasMediaItem stays false.
            if (body.get("media_item") != null && body.get("media_item").toString().length() > 0 && !body.get("media_item").toString().equals("{}")){
            	Map<String,String> mediaItem = null;
                try {
					// Example: {"large_url":"a"} sets hasMediaItem true and large "a", while the
					// medium and small URLs are null because those keys are absent.
					mediaItem = SocialUtility.getMapOfJSonInStringKeys(new JSONObject(body.get("media_item").toString()));
					if (mediaItem != null) {
						this.hasMediaItem = true;
						this.largeImageURLString = mediaItem.get("large_url");
						this.mediumImageURLString = mediaItem.get("medium_url");
						this.smallImageURLString = mediaItem.get("small_url");
					}
				} catch (JSONException e) {
					this.largeImageURLString = null;
					this.mediumImageURLString = null;
					this.smallImageURLString = null;
				}
            }
        } else {
           initializeToNull();
        }
    }
    public String getTitle() {return this.title;}
    public String getMessage() {return this.message;}
    public UserProfile getUserInfo() {return this.userInfo;}
    public PTFEED_CONTENT_TYPE getContentType() {return this.contentType;}
    public String getGroupName() {return this.groupName;}
    public Date getCreatedDate() {return this.createdDate;}
    public String getSourceId(){return this.sourceID;}
    public String getTargetId() {return this.targetID;}
    public Map<String, String> getLinks(){return this.includedLinks;}
    public float getScore(){return this.score;}
    public Date getUpdatedDate(){return this.updatedDate;}
    public Date getRankedDate(){return this.rankedDate;}
    public int getAgeGroup(){return this.ageGroup;}
    public SocialGroup getGroup(){return this.group;}
    public String getLargeImageURLString(){return this.largeImageURLString;}
    public String getSmallImageURLString(){return this.smallImageURLString;}
    public String getMediumImageURLString(){return this.mediumImageURLString;}
    public boolean hasMediaItem(){return this.hasMediaItem;}

    public void setTitle(String newTitle) {this.title = newTitle;}
    public void setMessage(String newMessage) {this.message = newMessage;}
    public void setUserInfo(UserProfile newUserInfo) {this.userInfo = newUserInfo;}
    public void setContentType(PTFEED_CONTENT_TYPE newType) {this.contentType = newType;}
    public void setGroupName(String newGroupName) {this.groupName = newGroupName;}
    public void setCreatedDate(Date newCreatedDate) {this.createdDate = newCreatedDate;}
    public void setSourceId(String newSourceId) {this.sourceID = newSourceId;}
    public void setTargetId(String newTargetId) {this.targetID = newTargetId;}
    public void setLinks(Map<String, String> newLinks) {this.includedLinks = newLinks;}
    public void setScore(float newScore) {this.score = newScore;}

    /**
     * Builds display text as a type prefix followed by the body. Answer, comment and survey-style
     * answer types use message; every other type uses title. Example: TIP_TYPE with title
     * "Hydrate" gives "Tip: Hydrate". Types without a prefix show the title alone, and a null
     * title formats as "null".
     */
    public String getFeedStringWithFeedType() {
        String type = "";
        if (this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE) {
            type = "Survey: ";
        } else if (this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE) {
            type = "Survey answer: ";
        } else if (this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE) {
            type = "Tip: ";
        } else if (this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE) {
            type = "Tip comment: ";
        } else if (this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE) {
            type = "Answer: ";
        }
        String contentString = "";
        if ((this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE) || (this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE) || (this.contentType == PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE)) {
            contentString = String.format("%s%s", type, this.message);
        } else {
            contentString = String.format("%s%s", type, this.title);
        }
        return contentString;
    }

    /**
     * Converts a server or parcel code to the enum. Codes 0 to 9 each map to one constant, and
     * anything else, including negatives, defaults to ANSWER_TYPE.
     */
    public PTFEED_CONTENT_TYPE getContentTypeWithInt(int theInt) {
    	switch (theInt) {
    	case 0:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE;
    	case 1:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE;
    	case 2:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE;
    	case 3:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE;
    	case 4:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE;
    	case 5:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE;
    	case 6:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_CONVERSATION_TYPE;
    	case 7:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE;
    	case 8:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE;
    	case 9:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE;
    	default:
    		return PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE;
    	}
    }

    /**
     * Inverse of getContentTypeWithInt for all ten constants. A null type returns 0, which reads
     * back as ANSWER_TYPE.
     */
    public int getIntOfContentType(PTFEED_CONTENT_TYPE type) {
    	if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_ANSWER_TYPE == type) {
    		return 0;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_QUESTION_TYPE == type) {
    		return 1;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_QUESTION_TYPE == type) {
    		return 2;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_TIP_TYPE == type) {
    		return 3;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_COMMENT_TYPE == type) {
    		return 4;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_FOLLOWUSER_TYPE == type) {
    		return 5;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_CONVERSATION_TYPE == type) {
    		return 6;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE == type) {
    		return 7;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE == type) {
    		return 8;
    	} else if (PTFEED_CONTENT_TYPE.PTFEED_CONTENT_UNDEFINED_TYPE == type) {
    		return 9;
    	}
    	return 0;
    }

    //Parcelable

     
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format, and the Parcel constructor reads it back in exactly
     * this order. Adding, removing or reordering a field on only one side corrupts every field
     * after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(userInfo);
        dest.writeInt(getIntOfContentType(contentType));
        dest.writeString(title);
        dest.writeString(message);
        dest.writeInt(ageGroup);
        dest.writeFloat(score);
        dest.writeString(groupName);
        dest.writeString(sourceID);
        dest.writeString(targetID);
        dest.writeValue(createdDate);
        dest.writeValue(updatedDate);
        dest.writeValue(rankedDate);
        // The map is written as two parallel lists rather than with writeValue; readParcelToMap
        // must consume both lists at this same position.
        writeMapToParcel(includedLinks,dest);
        dest.writeValue(group);
        dest.writeString(largeImageURLString);
        dest.writeString(mediumImageURLString);
        dest.writeString(smallImageURLString);
        // Written boxed through writeValue; the reader casts it back to Boolean and unboxes it.
        dest.writeValue(hasMediaItem);
    }
    
    /**
     * Android uses this creator to rebuild feeds and feed arrays from parcels, delegating to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<SocialFeed> CREATOR = new Parcelable.Creator<SocialFeed>() {
        public SocialFeed createFromParcel(Parcel in) {
            return new SocialFeed(in);
        }

        public SocialFeed[] newArray(int size) {
            return new SocialFeed[size];
        }
    };
    
    /**
     * Reads fields in the order writeToParcel wrote them. The content type is restored from its
     * int code through getContentTypeWithInt.
     */
    private SocialFeed(Parcel in) {
        this.userInfo = (UserProfile) in.readValue(UserProfile.class.getClassLoader());
        this.contentType = getContentTypeWithInt(in.readInt());
        this.title = in.readString();
        this.message = in.readString();
        this.ageGroup = in.readInt();
        this.score = in.readFloat();
        this.groupName = in.readString();
        this.sourceID = in.readString();
        this.targetID = in.readString();
        this.createdDate = (Date) in.readValue(Date.class.getClassLoader());
        this.updatedDate = (Date) in.readValue(Date.class.getClassLoader());
        this.rankedDate = (Date) in.readValue(Date.class.getClassLoader());
        this.includedLinks = readParcelToMap(in);
        this.group = (SocialGroup) in.readValue(SocialGroup.class.getClassLoader());
        this.largeImageURLString = in.readString();
        this.mediumImageURLString = in.readString();
        this.smallImageURLString = in.readString();
        this.hasMediaItem = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Flattens the map into a list of keys and a list of values. Pairs line up by index because
     * keySet and values iterate the same map in the same order. A null or empty map writes two
     * empty lists.
     */
    private void writeMapToParcel(Map<String, String> val, Parcel dest) {
    	ArrayList<String> keys = new ArrayList<String>();
    	ArrayList<String> values = new ArrayList<String>();
    	if ((val != null) && (val.size() > 0)) {
    		Set<String> keySet = val.keySet();
    		Collection<String> valsSet = val.values();
    		keys.addAll(keySet);
    		values.addAll(valsSet);
    	}
    	dest.writeList(keys);
    	dest.writeList(values);
    }
    
    /**
     * Rebuilds the map by pairing the key and value at each index. Two empty lists produce an
     * empty HashMap, never null.
     */
    private Map<String,String> readParcelToMap(Parcel in) {
    	ArrayList<String> arrayKeys = new ArrayList<String>();
    	in.readList(arrayKeys, ArrayList.class.getClassLoader());
    	ArrayList<String> arrayValue = new ArrayList<String>();
    	in.readList(arrayValue, ArrayList.class.getClassLoader());
    	Map<String,String> retMap = new HashMap<String,String>();
    	for (int i = 0; i<arrayKeys.size(); i++) {
    		retMap.put(arrayKeys.get(i), arrayValue.get(i));
    	}
    	return retMap;
    }
    /**
     * Formats a feed as "[label:id]". Answer, comment and survey-style answer types use the target
     * ID; the other linked types use the source ID. Example: TIP_TYPE with source ID "42" gives
     * "[Tip_Link:42]". A null feed, or a null content type, throws a NullPointerException at the
     * switch.
     */
    public static String getLinkStringFromFeed(SocialFeed feed) {
    	String label, id;
    	switch(feed.getContentType()) {
    	case PTFEED_CONTENT_ANSWER_TYPE:
    		label = "Answer_Link";
    		id = feed.getTargetId();
    		break;
    	case PTFEED_CONTENT_QUESTION_TYPE:
    		label = "Question_Link";
    		id = feed.getSourceId();
    		break;
    	case PTFEED_CONTENT_SURVEY_QUESTION_TYPE:
    		label = "Survey_Link";
    		id = feed.getSourceId();
    		break;
    	case PTFEED_CONTENT_TIP_TYPE:
    		label = "Tip_Link";
    		id = feed.getSourceId();
    		break;
    	case PTFEED_CONTENT_COMMENT_TYPE:
    		label = "Comment_Link";
    		id = feed.getTargetId();
    		break;
    	case PTFEED_CONTENT_CONVERSATION_TYPE:
    		label = "Conversation_Link";
    		id = feed.getSourceId();
    		break;
    	case PTFEED_CONTENT_SURVEY_STYLE_QUESTION_TYPE:
    		label = "SQuestion_Link";
    		id = feed.getSourceId();
    		break;
    	case PTFEED_CONTENT_SURVEY_STYLE_QUESTION_ANSWER_TYPE:
    		label = "SQAnswer_Link";
    		id = feed.getTargetId();
    		break;
    	default:
    		// FOLLOWUSER_TYPE and UNDEFINED_TYPE fall here, so their result is "[:]".
    		label = "";
    		id = "";
    	}
    	return String.format("[%s:%s]", label, id);
    }
}
