/*
 * Holds one member's profile as it arrives in a key/value map, and carries part of it between
 * Android components as a Parcelable. The Map constructor passes the map to setParameters. That
 * method copies each recognised key into a field and treats the literal text "null" as an absent
 * value. It also forwards the nested ttc_info, companion_info and fitbit_account_info text to the
 * shared TTCInfo, CompanionInfo and FitbitProfile instances. cleanup blanks most fields and clears
 * the TTCInfo and CompanionInfo instances, while accessors and getUserInfoMap read fields back.
 * The private Parcel constructor must read values in exactly the order writeToParcel writes them.
 */
package com.solberix.tracker.container;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.partner.CompanionInfo;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile implements Parcelable {
    private String uniqueID;
    private String lastName;
    private String email;
    private String firstName;
    private String country;
    private String city;
    private String state;
    /**
     * Filled only from a Parcel: setParameters never assigns it, and getDisplayName builds its
     * text from the name fields instead.
     */
    private String displayName;
    private Date birthDate;
    private String biography;
    private int gender;
    private int postsCount;
    private boolean canModerate;

    private String twitter;
    private String pinterest;
    private String instagram;
    private String tumblr;
    private String blog;

    private boolean isModerator;
    private int age;
    /**
     * One entry per comma-separated piece of age_filter; becomes null after cleanup.
     */
    private ArrayList<String> ageFilter;
    private boolean showAge;
    private int birthMonth;
    private int birthDay;

    private int followingCount;
    private int followersCount;

    private String photoURLString;
    private String photo196URLString;
    private String photo640URLString;
    /**
     * Set only through setPhotoBitmap; it is not written to a Parcel and cleanup does not clear
     * it.
     */
    private Bitmap photoBitmap = null;

    private int conversationsCount;

    private float qualityScore;

    /**
     * One RemoteDevice per object in the remote_devices JSON array; becomes null after cleanup.
     */
    private ArrayList<RemoteDevice> remoteDevices;

    private int ttcModeStatus;

    private int pregnancyModeStatus;

    private int companionStatus;
    private String companionDataTypesShared;
    private boolean companionRequirePasswordChange;
    private int companionMessagesUnreadCount;
    private String companionPhotoURLString;
    private String companionPhoto196URLString;
    private String companionPhoto640URLString;
    private String companionName;
    private boolean companionDisabled;

    private int backupsCount;

    public UserProfile(Map<Object, Object> userProfile) {
        DisplayLogger.instance().debugLog(false, "UserProfile","constructor->"+userProfile);

        setParameters(userProfile);
    }

    /**
     * A null map changes nothing. Some fields are reset to null, "" or false before their key is
     * checked, so a missing key clears them. The others, such as photo URLs, id, email, biography,
     * gender, counts and age, keep their previous value when the key is absent. A second call with
     * a partial map therefore merges into the existing profile.
     */
    public void setParameters(Map<Object, Object> dst) {
        if ( dst != null ) {
            // Values are compared as text, so a JSON null that reached the map as the string
            // "null", in any letter case, counts as absent.
            lastName = null;
            if ( dst.get("last_name") != null && !dst.get("last_name").toString().equalsIgnoreCase("null") )
                lastName = dst.get("last_name").toString();

            firstName = null;
            if ( dst.get("first_name") != null && !dst.get("first_name").toString().equalsIgnoreCase("null") )
                firstName = dst.get("first_name").toString();

            if ( dst.get("profile_thumbnail_url") != null )
                photoURLString = dst.get("profile_thumbnail_url").toString();

            if ( dst.get("profile_196_image_url") != null )
                photo196URLString = dst.get("profile_196_image_url").toString();

            if ( dst.get("profile_640_image_url") != null )
                photo640URLString = dst.get("profile_640_image_url").toString();

            // Location fields fall back to an empty string rather than null, so getCity,
            // getCountry and getState do not return null after this call.
            city = "";
            if ( dst.get("city") != null && !dst.get("city").toString().equalsIgnoreCase("null") )
                city = dst.get("city").toString();

            country = "";
            if ( dst.get("country") != null && !dst.get("country").toString().equalsIgnoreCase("null") )
                country = dst.get("country").toString();

            state = "";
            if ( dst.get("state") != null && !dst.get("state").toString().equalsIgnoreCase("null") )
                state = dst.get("state").toString();

            if ( dst.get("id") != null )
                uniqueID = dst.get("id").toString();

            if ( dst.get("email") != null )
                email = dst.get("email").toString();

            // birth_date must be integer text. A positive value such as "100" goes to
            // SocialUtility.convertStringTimeToDate, and zero or a negative value leaves birthDate
            // null. Non-numeric text throws NumberFormatException out of this method, so the
            // fields after it are not assigned.
            birthDate = null;
            if ( dst.get("birth_date") != null ) {
                String dateString = dst.get("birth_date").toString();
                if ( Integer.parseInt(dateString) > 0 )
                    birthDate = SocialUtility.convertStringTimeToDate(dateString);
                else
                    birthDate = null;
            }

            if ( dst.get("biography") != null && !dst.get("biography").toString().equalsIgnoreCase("null") )
                biography = dst.get("biography").toString();

            // Integer fields use Integer.parseInt, so any non-numeric text other than "null"
            // throws NumberFormatException and stops the remaining assignments.
            if ( dst.get("gender") != null && !dst.get("gender").toString().equalsIgnoreCase("null") )
                gender = Integer.parseInt(dst.get("gender").toString());

            if ( dst.get("followings_count") != null && !dst.get("followings_count").toString().equalsIgnoreCase("null") )
                followingCount = Integer.parseInt(dst.get("followings_count").toString());

            if ( dst.get("followers_count") != null && !dst.get("followers_count").toString().equalsIgnoreCase("null") )
                followersCount = Integer.parseInt(dst.get("followers_count").toString());

            if ( dst.get("public_posts_count") != null && !dst.get("public_posts_count").toString().equalsIgnoreCase("null") )
                postsCount = Integer.parseInt(dst.get("public_posts_count").toString());

            twitter = null;
            if ( dst.get("twitter_username") != null && !dst.get("twitter_username").toString().equalsIgnoreCase("null") )
                twitter = dst.get("twitter_username").toString();

            pinterest = null;
            if ( dst.get("pinterest_username") != null && !dst.get("pinterest_username").toString().equalsIgnoreCase("null") )
                pinterest = dst.get("pinterest_username").toString();

            instagram = null;
            if ( dst.get("instagram_username") != null && !dst.get("instagram_username").toString().equalsIgnoreCase("null") )
                instagram = dst.get("instagram_username").toString();

            tumblr = null;
            if ( dst.get("tumblr_username") != null && !dst.get("tumblr_username").toString().equalsIgnoreCase("null") )
                tumblr = dst.get("tumblr_username").toString();

            blog = null;
            if ( dst.get("blog_url") != null && !dst.get("blog_url").toString().equalsIgnoreCase("null") )
                blog = dst.get("blog_url").toString();

            // There is no "null" text guard here: the flag is true only when the value parses to
            // the integer 1, and other non-numeric text throws.
            if ( dst.get("moderator") != null )
                isModerator = Integer.valueOf(dst.get("moderator").toString()) == 1;
            DisplayLogger.instance().debugLog(false,"UserProfile","moderator->"+isModerator);

            if ( dst.get("age") != null && !dst.get("age").toString().equalsIgnoreCase("null") )
                age = Integer.parseInt(dst.get("age").toString());

            // A fresh list is made on every call, so filters from an earlier map do not linger.
            // For example, "18,25" becomes ["18", "25"]. Pieces are not trimmed, so "18, 25" keeps
            // the leading space in " 25".
            ageFilter = new ArrayList<String>();
            if ( dst.get("age_filter") != null && !dst.get("age_filter").toString().equalsIgnoreCase("null") ) {
                String[] filter = dst.get("age_filter").toString().split(",");
                for ( int i=0; i<filter.length; i++ ) {
                    String str = filter[i];
                    ageFilter.add(str);
                }
            }

            showAge = false;
            // The value may arrive as a Boolean object or as numeric text. A Boolean goes through
            // parseBoolean; anything else must parse as an integer, and only 1 means true.
            if ( dst.get("show_age") != null && !dst.get("show_age").toString().equalsIgnoreCase("null") ) {
                if ( dst.get("show_age").getClass() == Boolean.class )
                    showAge = Boolean.parseBoolean(dst.get("show_age").toString());
                else
                    showAge = Integer.valueOf(dst.get("show_age").toString()) == 1;
            }

            if ( dst.get("birth_month") != null && !dst.get("birth_month").toString().equalsIgnoreCase("null") )
                birthMonth = Integer.parseInt(dst.get("birth_month").toString());

            if ( dst.get("birth_day") != null && !dst.get("birth_day").toString().equalsIgnoreCase("null") )
                birthDay = Integer.parseInt(dst.get("birth_day").toString());

            if ( dst.get("conversations_count") != null && !dst.get("conversations_count").toString().equalsIgnoreCase("null") )
                conversationsCount = Integer.parseInt(dst.get("conversations_count").toString());

            if ( dst.get("quality_score") != null && !dst.get("quality_score").toString().equalsIgnoreCase("null") )
                qualityScore = Float.parseFloat(dst.get("quality_score").toString());

            // The nested value is passed on as text to the shared TTCInfo instance, so every
            // UserProfile writes into that same object.
            if ( dst.get("ttc_info") != null ) {
                String str = dst.get("ttc_info").toString();
                TTCInfo.getInstance().setParams(str);
            }

            // remote_devices is read as a JSON array of objects, each with a remote_device string.
            // For example, [{"remote_device":"a"}] yields one RemoteDevice built from "a". Text
            // that is not a valid array throws JSONException in the constructor, which leaves the
            // list empty and only prints the trace.
            remoteDevices = new ArrayList<RemoteDevice>();
            if ( dst.containsKey("remote_devices") ) {
                String str = dst.get("remote_devices").toString();
                try {
                    JSONArray devicesArr = new JSONArray(str);
                    for ( int i=0; i<devicesArr.length(); i++ ) {
                        JSONObject deviceObj = devicesArr.optJSONObject(i);
                        String device = deviceObj.optString("remote_device");
                        remoteDevices.add(new RemoteDevice(device));
                    }
                } catch (JSONException exp) {
                    exp.printStackTrace();
                }
            }

            if ( dst.get("companion_status") != null && !dst.get("companion_status").toString().equalsIgnoreCase("null") )
                companionStatus = Integer.parseInt(dst.get("companion_status").toString());

            companionDataTypesShared = "";
            if ( dst.get("shared_data_types") != null && !dst.get("shared_data_types").toString().equalsIgnoreCase("null") )
                companionDataTypesShared = dst.get("shared_data_types").toString();

            // Boolean.valueOf on text yields true only for "true" in any letter case; every other
            // value gives false.
            if ( dst.get("require_password_change") != null && !dst.get("require_password_change").toString().equalsIgnoreCase("null") )
                companionRequirePasswordChange = Boolean.valueOf(dst.get("require_password_change").toString());

            // Like ttc_info, this text is handed to one shared CompanionInfo instance rather than
            // stored on the profile.
            if ( dst.get("companion_info") != null ) {
                String str = dst.get("companion_info").toString();
                CompanionInfo.getInstance().setParameters(str);
            }

            // This is guarded by containsKey rather than a null check, so when the key is present
            // it must map to a non-null value.
            if ( dst.containsKey("companion_messages_unread_count") && !dst.get("companion_messages_unread_count").toString().equalsIgnoreCase("null") )
                companionMessagesUnreadCount = Integer.parseInt(dst.get("companion_messages_unread_count").toString());

            if ( dst.get("companion_profile_thumbnail_url") != null )
                companionPhotoURLString = dst.get("companion_profile_thumbnail_url").toString();

            if ( dst.get("companion_profile_196_image_url") != null )
                companionPhoto196URLString = dst.get("companion_profile_196_image_url").toString();

            if ( dst.get("companion_profile_640_image_url") != null )
                companionPhoto640URLString = dst.get("companion_profile_640_image_url").toString();

            companionName = null;
            if ( dst.get("companion_name") != null && !dst.get("companion_name").toString().equalsIgnoreCase("null") )
                companionName = dst.get("companion_name").toString();

            companionDisabled = false;
            // Uses the same Boolean-or-integer rule as show_age, but a present key with a "null"
            // text value is not skipped.
            if ( dst.containsKey("companion_disabled") ) {
                if ( dst.get("companion_disabled").getClass() == Boolean.class )
                    companionDisabled = Boolean.parseBoolean(dst.get("companion_disabled").toString());
                else
                    companionDisabled = Integer.valueOf(dst.get("companion_disabled").toString()) == 1;
            }

            // When the key is missing, backupsCount keeps its previous value; it is not reset by
            // cleanup either.
            if ( dst.containsKey("backups_count") )
                backupsCount = Integer.valueOf(dst.get("backups_count").toString());

            // The Fitbit text goes to the shared FitbitProfile instance, which cleanup does not
            // touch.
            if ( dst.containsKey("fitbit_account_info") ) {
                String fitbitStr = dst.get("fitbit_account_info").toString();
                FitbitProfile.getInstance().setFitbitInfo(fitbitStr);
            }

            canModerate = false;
            if ( dst.containsKey("can_moderate") ) {
                if ( dst.get("can_moderate").getClass() == Boolean.class )
                    canModerate = Boolean.parseBoolean(dst.get("can_moderate").toString());
                else
                    canModerate = Integer.valueOf(dst.get("can_moderate").toString()) == 1;
            }

            // ttc_mode and pregnancy_mode have no "null" text guard, so when present they must
            // hold integer text.
            if ( dst.get("ttc_mode") != null )
                ttcModeStatus = Integer.parseInt(dst.get("ttc_mode").toString());

            if ( dst.get("pregnancy_mode") != null )
                pregnancyModeStatus = Integer.parseInt(dst.get("pregnancy_mode").toString());
        }
    }

    /**
     * Resets the identity, location, social, age and companion fields, and clears the TTCInfo and
     * CompanionInfo instances. companionName, companionDisabled, backupsCount, both mode statuses
     * and photoBitmap keep their values. ageFilter and remoteDevices become null rather than
     * empty. getUserInfoMap calls toString on ageFilter, so it needs setParameters to run again
     * with a non-null map first.
     */
    public void cleanup() {
        lastName = null;

        firstName = null;
        photoURLString = null;
        photo196URLString = null;
        photo640URLString = null;

        city = "";
        country = "";
        state = "";

        uniqueID = null;
        email = null;
        birthDate = null;
        biography = null;
        gender = 0;
        followingCount = 0;
        followersCount = 0;
        postsCount = 0;

        twitter = null;
        pinterest = null;
        instagram = null;
        tumblr = null;
        blog = null;

        isModerator = false;
        age = 0;
        ageFilter = null;
        showAge = false;
        birthMonth = 0;
        birthDay = 0;
        conversationsCount = 0;
        qualityScore = 0;

        remoteDevices = null;

        TTCInfo.getInstance().cleanup();

        companionStatus = 0;
        companionDataTypesShared = "";
        companionRequirePasswordChange = false;
        companionMessagesUnreadCount = 0;
        companionPhotoURLString = null;
        companionPhoto196URLString = null;
        companionPhoto640URLString = null;
        CompanionInfo.getInstance().clearInfo();

        canModerate = false;
    }

    ///////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////
    public String getUniqueID()	{
        return uniqueID;
    }

    /**
     * Null becomes an empty string, so a missing last name never shows as "null". For example,
     * first name "Ann" with no last name gives "Ann " from getDisplayName.
     */
    public String getLastName()	{
        if ( lastName == null )
            return "";
        else
            return lastName;
    }

    public String getEmail() { return email; }

    public String getFirstName() {
        if ( firstName == null )
            return "";
        else
            return firstName;
    }

    public String getCity() { return city; }

    public String getCountry() { return country; }

    public String getState() { return state; }

    public String getBiography() { return biography; }

    public int getGender() { return gender; }

    public int getPostsCount() { return postsCount; }

    public String getTwitterName() { return twitter; }

    public String getPinterest() { return pinterest; }

    public String getInstagram() { return instagram; }

    public String getTumblr() { return tumblr; }

    public String getBlog() { return blog; }

    public int getAge() { return age; }

    /**
     * Returns the field itself rather than a copy, so a caller's changes show in this profile; it
     * is null after cleanup.
     */
    public ArrayList<String> getAgeFilter() { return ageFilter; }

    /** First and last name with a space between, as the community shows a member. */
    public String getDisplayName() { return String.format("%s %s", getFirstName(), getLastName()); }

    public boolean showAge() { return showAge; }

    public int getBirthMonth() { return birthMonth; }

    public int getBirthDay() { return birthDay; }

    public int getFollowingCount() { return followingCount; }

    public int getFollowersCount() { return followersCount; }

    public int getConversationsCount() { return conversationsCount; }

    public float getQualityScore() { return qualityScore; }

    public int getCompanionStatus() { return companionStatus; }

    /**
     * The next setParameters call replaces this value only if its map holds a usable
     * companion_status.
     */
    public void setCompanionStatus(int status) { companionStatus = status; }

    public String getCompanionDataTypesShared() { return companionDataTypesShared; }

    public void setCompanionDataTypesShared(String dataTypesShared) { companionDataTypesShared = dataTypesShared; }

    public boolean getCompanionRequirePasswordChange() { return companionRequirePasswordChange; }

    public int getCompanionMessagesUnreadCount() { return companionMessagesUnreadCount; }

    public String getCompanionPhotoURLString() { return companionPhotoURLString; }

    public String getCompanionName() { if ( companionName == null ) return ""; else return companionName; }

    public void setCompanionName(String name) { companionName = name; }

    public boolean isCompanionDisabled() { return companionDisabled; }

    /**
     * Returns the field itself rather than a copy; it is null after cleanup.
     */
    public ArrayList<RemoteDevice> getRemoteDevices() { return remoteDevices; }

    public boolean isCanModerate() { return canModerate; }

    ///////////////////////////////////////////////////
    // Parcelable support
    ///////////////////////////////////////////////////
    private UserProfile(Parcel in) {
        // Reads values in exactly the order writeToParcel writes them. Adding, removing or
        // reordering a field on one side only shifts every later read. Companion fields, the 196
        // and 640 photo URLs, backupsCount and photoBitmap are not carried, so a profile rebuilt
        // from a Parcel has their defaults.
        uniqueID = in.readString();
        lastName = in.readString();
        email = in.readString();
        firstName = in.readString();
        // writeValue stored the Date through serialization, and readValue restores it, including a
        // null date.
        birthDate = (Date)in.readValue(Date.class.getClassLoader());
        city = in.readString();
        country = in.readString();
        state = in.readString();
        biography = in.readString();
        gender = in.readInt();
        photoURLString = in.readString();
        followingCount = in.readInt();
        followersCount = in.readInt();
        postsCount = in.readInt();
        displayName = in.readString();
        twitter = in.readString();
        pinterest = in.readString();
        instagram = in.readString();
        tumblr = in.readString();
        blog = in.readString();
        // writeValue stored the boolean boxed, so it comes back as a Boolean and is unboxed here.
        isModerator = (Boolean)in.readValue(Boolean.class.getClassLoader());
        age = in.readInt();
        // ageFilter has no initializer, so in this constructor it is always null and a new list is
        // created before readList fills it.
        if ( ageFilter == null )
            ageFilter = new ArrayList<String>();
        in.readList(ageFilter,ArrayList.class.getClassLoader());
        showAge = (Boolean)in.readValue(Boolean.class.getClassLoader());
        birthMonth = in.readInt();
        birthDay = in.readInt();
        conversationsCount = in.readInt();
        qualityScore = in.readFloat();
        ttcModeStatus = in.readInt();
        pregnancyModeStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        // The order here must mirror the Parcel constructor; the flags argument is not used.
        out.writeString(uniqueID);
        out.writeString(lastName);
        out.writeString(email);
        out.writeString(firstName);
        out.writeValue(birthDate);
        out.writeString(city);
        out.writeString(country);
        out.writeString(state);
        out.writeString(biography);
        out.writeInt(gender);
        out.writeString(photoURLString);
        out.writeInt(followingCount);
        out.writeInt(followersCount);
        out.writeInt(postsCount);
        out.writeString(displayName);
        out.writeString(twitter);
        out.writeString(pinterest);
        out.writeString(instagram);
        out.writeString(tumblr);
        out.writeString(blog);
        out.writeValue(isModerator);
        out.writeInt(age);
        out.writeList(ageFilter);
        out.writeValue(showAge);
        out.writeInt(birthMonth);
        out.writeInt(birthDay);
        out.writeInt(conversationsCount);
        out.writeFloat(qualityScore);
        out.writeInt(ttcModeStatus);
        out.writeInt(pregnancyModeStatus);
    }

    /**
     * Android looks up this static field by name to rebuild profiles from a Parcel, so it must
     * stay public, static, final and named CREATOR.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * Flattens the profile fields to strings: ints go through Integer.toString, showAge becomes
     * "true" or "false", and ageFilter uses ArrayList.toString, so ["18", "25"] becomes "[18,
     * 25]". Names come through the empty-string getters, but biography and the social fields may
     * be null values in the map.
     */
    public Map<String, String> getUserInfoMap() {
        Map<String,String> profileInfo  = new HashMap<String, String>();
        profileInfo.put("firstName", getFirstName());
        profileInfo.put("lastName", getLastName());
        profileInfo.put("gender", Integer.toString(getGender()));
        profileInfo.put("city", getCity());
        profileInfo.put("country", getCountry());
        profileInfo.put("state", getState());
        profileInfo.put("biography", getBiography());
        profileInfo.put("twitter", getTwitterName());
        profileInfo.put("pinterest", getPinterest());
        profileInfo.put("instagram", getInstagram());
        profileInfo.put("tumblr", getTumblr());
        profileInfo.put("blog", getBlog());
        profileInfo.put("age", Integer.toString(getAge()));
        profileInfo.put("birthMonth", Integer.toString(birthMonth));
        profileInfo.put("showAge", Boolean.toString(showAge));
        profileInfo.put("ageFilter",getAgeFilter().toString());

        profileInfo.put("ttc_mode", Integer.toString(getTtcModeStatus()));
        profileInfo.put("pregnancy_mode", Integer.toString(getPregnancyModeStatus()));

        return profileInfo;
    }

    public int getBackupsCount() {
        return backupsCount;
    }

    public void setBackupsCount(int count) {
        backupsCount = count;
    }

    public int getTtcModeStatus() {
        return ttcModeStatus;
    }

    public int getPregnancyModeStatus() {
        return pregnancyModeStatus;
    }

    public String getPhotoURLString() {
        return photoURLString;
    }

    public void  setPhotoBitmap(Bitmap bitmap) {
        photoBitmap = bitmap;
    }

    public Bitmap getPhotoBitmap() {
        return photoBitmap;
    }
}
