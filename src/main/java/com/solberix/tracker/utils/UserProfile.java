/*
 * Turns a loosely typed key/value map into a user profile and lets Android carry that profile
 * between components through Parcelable. The map constructor does all the parsing. For most keys
 * it treats a missing value or the text "null" as absent, and it turns numeric flags into
 * booleans. writeToParcel and the private Parcel constructor must keep exactly the same field
 * order and value types, or every later field is read from the wrong bytes. The remaining helpers
 * derive strings, counts and index-aligned lists from the stored fields, always checking the five
 * social fields in the fixed order twitter, pinterest, instagram, tumblr, blog.
 */
package com.solberix.tracker.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.social.activity.UtilitiesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UserProfile implements Parcelable {

    /**
     * Android needs this public static CREATOR to rebuild profiles. createFromParcel hands off to
     * the private Parcel constructor, and newArray returns an array of the requested size whose
     * slots are all null.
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
    private String uniqueID;
    private String lastName;
    private String email;
    private String firstName;
    private String token;
    private Date birthDate;
    private String city;
    private String country;
    private String state;
    private String biography;
    private int gender;
    private String photoURLString;
    private String photo196URLString;
    private String photo640URLString;
    private int followingCount;
    private int followersCount;
    private int postsCount;
    private String displayName;
    private String twitter;
    private String pinterest;
    private String instagram;
    private String tumblr;
    private String blog;
    private boolean isModerator;
    private int age;
    /**
     * Holds the comma-separated pieces of age_filter. The map constructor makes it non-null when
     * params is non-null, and the Parcel constructor always makes it non-null.
     */
    private ArrayList<String> ageFilter;
    private boolean showAge;
    private int birthMonth;
    private int birthDay;
    private int conversationsCount;
    private float qualityScore;
    /**
     * Comes from the same "id" key as uniqueID but is stricter: it becomes "" when the key is
     * missing or its text is "null". uniqueID instead stays null when the key is missing and
     * stores the text "null" as is.
     */
    private String userID;

    /**
     * Fields whose key is absent keep Java defaults (null, 0, false). If params is null, nothing
     * is assigned, so ageFilter also stays null. Integer and float keys go through parseInt or
     * parseFloat on the value's toString, so non-numeric or out-of-range text throws
     * NumberFormatException. A Double 3.0 gives the text "3.0" and also throws.
     */
    public UserProfile(Map<Object, Object> params) {

        DisplayLogger.instance().debugLog(true, "UserProfile", "constructor->" + params);
        if (params != null) {
            // Name and token are reset to null rather than ""; their getters turn null into ""
            // when read.
            this.lastName = null;
            if (params.get("last_name") != null && !params.get("last_name").toString().equalsIgnoreCase("null")) {
                this.lastName = params.get("last_name").toString();
            }

            this.firstName = null;
            if (params.get("first_name") != null && !params.get("first_name").toString().equalsIgnoreCase("null")) {
                this.firstName = params.get("first_name").toString();
            }

            this.token = null;
            if (params.get("token") != null && !params.get("token").toString().equalsIgnoreCase("null")) {
                this.token = params.get("token").toString();
            }

            // The photo URLs, id and email have no "null" text check, so a value whose text is
            // "null" is stored unchanged.
            if (params.get("profile_thumbnail_url") != null) {
                this.photoURLString = params.get("profile_thumbnail_url").toString();
            }

            if (params.get("profile_196_image_url") != null) {
                this.photo196URLString = params.get("profile_196_image_url").toString();
            }

            if (params.get("profile_640_image_url") != null) {
                this.photo640URLString = params.get("profile_640_image_url").toString();
            }

            // City, country and state default to "" instead of null, so their getters return ""
            // rather than null whenever the map is non-null.
            this.city = "";
            if (params.get("city") != null && !params.get("city").toString().equalsIgnoreCase("null")) {
                this.city = params.get("city").toString();
            }

            this.country = "";
            if (params.get("country") != null && !params.get("country").toString().equalsIgnoreCase("null")) {
                this.country = params.get("country").toString();
            }

            this.state = "";
            if (params.get("state") != null && !params.get("state").toString().equalsIgnoreCase("null")) {
                this.state = params.get("state").toString();
            }

            if (params.get("id") != null) {
                this.uniqueID = params.get("id").toString();
            }

            if (params.get("email") != null) {
                this.email = params.get("email").toString();
            }

            this.birthDate = null;
            // birth_date must be integer text. A positive value is converted through
            // UtilitiesHelper, while "0" or a negative value leaves birthDate null. Non-numeric
            // text throws before any conversion.
            if (params.get("birth_date") != null) {
                String bDayString = params.get("birth_date").toString();
                if (Integer.parseInt(bDayString) > 0) {
                    this.birthDate = UtilitiesHelper.convertStringTimeToDate(bDayString);
                } else {
                    this.birthDate = null;
                }
            }

            if (params.get("biography") != null && !params.get("biography").toString().equalsIgnoreCase("null"))
                this.biography = params.get("biography").toString();

            // Gender and the three counts are skipped when absent or when their text is "null";
            // otherwise the text must parse as an int.
            if (params.get("gender") != null && !params.get("gender").toString().equalsIgnoreCase("null"))
                this.gender = Integer.parseInt(params.get("gender").toString());

            if (params.get("followings_count") != null && !params.get("followings_count").toString().equalsIgnoreCase("null"))
                this.followingCount = Integer.parseInt(params.get("followings_count").toString());

            if (params.get("followers_count") != null && !params.get("followers_count").toString().equalsIgnoreCase("null"))
                this.followersCount = Integer.parseInt(params.get("followers_count").toString());

            if (params.get("public_posts_count") != null && !params.get("public_posts_count").toString().equalsIgnoreCase("null"))
                this.postsCount = Integer.parseInt(params.get("public_posts_count").toString());

            this.twitter = null;
            if (params.get("twitter_username") != null && !params.get("twitter_username").toString().equalsIgnoreCase("null"))
                this.twitter = params.get("twitter_username").toString();

            this.pinterest = null;
            if (params.get("pinterest_username") != null && !params.get("pinterest_username").toString().equalsIgnoreCase("null"))
                this.pinterest = params.get("pinterest_username").toString();

            this.instagram = null;
            if (params.get("instagram_username") != null && !params.get("instagram_username").toString().equalsIgnoreCase("null"))
                this.instagram = params.get("instagram_username").toString();

            this.tumblr = null;
            if (params.get("tumblr_username") != null && !params.get("tumblr_username").toString().equalsIgnoreCase("null"))
                this.tumblr = params.get("tumblr_username").toString();

            this.blog = null;
            if (params.get("blog_url") != null && !params.get("blog_url").toString().equalsIgnoreCase("null"))
                this.blog = params.get("blog_url").toString();

            // Only the value 1 sets moderator to true: "1" gives true and "0" or "2" gives false.
            // With no "null" text check, the text "null" throws NumberFormatException here.
            if (params.get("moderator") != null) {
                int m = Integer.valueOf(params.get("moderator").toString());
                this.isModerator = (m == 1);
            }
            DisplayLogger.instance().debugLog(true, "UserProfile", "moderator->" + this.isModerator);

            // Also has no "null" text check, so the text "null" throws.
            if (params.get("age") != null) {
                this.age = Integer.parseInt(params.get("age").toString());
            }

            // Splitting keeps surrounding spaces, so "18,25" gives ["18", "25"] but "18, 25" gives
            // ["18", " 25"].
            this.ageFilter = new ArrayList<>();
            if (params.get("age_filter") != null && !params.get("age_filter").toString().equalsIgnoreCase("null")) {
                String ageString = params.get("age_filter").toString();
                String[] ageArray = ageString.split(",");
                for (int i = 0; i < ageArray.length; i++) {
                    String item = ageArray[i];
                    ageFilter.add(item);
                }
            }

            this.showAge = false;
            if (params.get("show_age") != null) {
                // An actual Boolean object is read through its text. Any other type must be
                // integer text, where 1 means true. For example, Boolean.TRUE gives true and "1"
                // gives true, but the String "true" throws because its class is String, not
                // Boolean.
                if (params.get("show_age").getClass() == Boolean.class) {
                    this.showAge = Boolean.parseBoolean(params.get("show_age").toString());
                } else {
                    int s = Integer.valueOf(params.get("show_age").toString());
                    this.showAge = (s == 1);
                }
            }

            // Birth month and day are stored as plain ints, with no range check.
            if (params.get("birth_month") != null && !params.get("birth_month").toString().equalsIgnoreCase("null")) {
                this.birthMonth = Integer.parseInt(params.get("birth_month").toString());
            }

            if (params.get("birth_day") != null && !params.get("birth_day").toString().equalsIgnoreCase("null")) {
                this.birthDay = Integer.parseInt(params.get("birth_day").toString());
            }

            if (params.get("conversations_count") != null && !params.get("conversations_count").toString().equalsIgnoreCase("null")) {
                this.conversationsCount = Integer.parseInt(params.get("conversations_count").toString());
            }

            // Parsed as a float, so "4.5" gives 4.5f; it stays 0 when absent.
            if (params.get("quality_score") != null && !params.get("quality_score").toString().equalsIgnoreCase("null")) {
                this.qualityScore = Float.parseFloat(params.get("quality_score").toString());
            }

            userID = "";
            if (params.get("id") != null && !params.get("id").toString().equalsIgnoreCase("null")) {
                userID = params.get("id").toString();
            }
        }
    }

    public String getUniqueID() {
        return uniqueID;
    }

    public String getLastName() {
        // Returns "" instead of null, so callers can concatenate or compare without a null check.
        // getFirstName and getToken behave the same way.
        return lastName != null ? lastName : "";
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName != null ? firstName : "";
    }

    public String getToken() {
        return token != null ? token : "";
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getBiography() {
        return biography;
    }

    public int getGender() {
        return gender;
    }

    public String getPhotoURLString() {
        return photoURLString;
    }

    public String getPhoto196URLString() {
        return this.photo196URLString;
    }

    public String getPhoto640URLString() {
        return this.photo640URLString;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    /**
     * The only setter; every other field is fixed after construction.
     */
    public void setFollowingCount(int fc) { this.followingCount = fc; }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getPostsCount() {
        return postsCount;
    }

    /**
     * Builds the name from the first and last names, not from the displayName field. Missing parts
     * become "", so firstName "Ann" with no last name gives "Ann " with a trailing space, and two
     * missing parts give " ".
     */
    public String getDisplayName() {
        return String.format("%s %s", firstName != null ? firstName : "", lastName != null ? lastName : "");
    }

    public String getTwitterName() {
        return twitter;
    }

    public String getPinterest() {
        return pinterest;
    }

    public String getInstagram() {
        return instagram;
    }

    public String getTumblr() {
        return tumblr;
    }

    public String getBlog() {
        return blog;
    }

    public boolean isModerator() {
        return isModerator;
    }

    public int getAge() {
        return this.age;
    }

    public ArrayList<String> getAgeFilter() {
        // Returns the stored list itself, so a caller's changes alter this profile and anything
        // parceled from it afterwards.
        return this.ageFilter;
    }

    public boolean showAge() {
        return this.showAge;
    }

    public int getBirthMonth() {
        return this.birthMonth;
    }

    public int getBirthDay() {
        return this.birthDay;
    }

    public int getConversationsCount() {
        return this.conversationsCount;
    }

    public float getQualityScore() {
        return this.qualityScore;
    }

    @Override
    public int describeContents() {
        // Zero tells Android that the parcel holds no file descriptors.
        return 0;
    }

    public String getUserID() {
        return userID;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Strings are written with writeString, which accepts null. The Parcel constructor reads
        // them back in this same order.
        out.writeString(uniqueID);
        out.writeString(lastName);
        out.writeString(email);
        out.writeString(firstName);
        out.writeString(token);
        // writeValue records the type before the value, so a null birthDate survives the round
        // trip. Date is Serializable, so a non-null value is written in serialized form.
        out.writeValue(birthDate);
        out.writeString(city);
        out.writeString(country);
        out.writeString(state);
        out.writeString(biography);
        out.writeInt(gender);
        out.writeString(photoURLString);
        out.writeString(photo196URLString);
        out.writeString(photo640URLString);
        out.writeInt(followingCount);
        out.writeInt(followersCount);
        out.writeInt(postsCount);
        out.writeString(displayName);
        out.writeString(twitter);
        out.writeString(pinterest);
        out.writeString(instagram);
        out.writeString(tumblr);
        out.writeString(blog);
        // The primitive booleans are boxed by writeValue, so the reading side always gets a
        // non-null Boolean to unbox.
        out.writeValue(isModerator);
        out.writeInt(age);
        // writeList stores the element count followed by each string; readList in the Parcel
        // constructor appends them back in order.
        out.writeList(ageFilter);
        out.writeValue(showAge);
        out.writeInt(this.birthMonth);
        out.writeInt(this.birthDay);
        out.writeInt(this.conversationsCount);
        out.writeFloat(this.qualityScore);
        out.writeString(userID);
    }

    private UserProfile(Parcel in) {
        uniqueID = in.readString();
        lastName = in.readString();
        email = in.readString();
        firstName = in.readString();
        token = in.readString();
        // The Parcel constructor reads fields in exactly the order writeToParcel wrote them.
        // Adding or reordering a field on one side only shifts every later read.
        birthDate = (Date) in.readValue(Date.class.getClassLoader());
        city = in.readString();
        country = in.readString();
        state = in.readString();
        biography = in.readString();
        gender = in.readInt();
        photoURLString = in.readString();
        photo196URLString = in.readString();
        photo640URLString = in.readString();
        followingCount = in.readInt();
        followersCount = in.readInt();
        postsCount = in.readInt();
        displayName = in.readString();
        twitter = in.readString();
        pinterest = in.readString();
        instagram = in.readString();
        tumblr = in.readString();
        blog = in.readString();
        // The cast is safe only because writeToParcel always writes a boxed boolean here, never
        // null. The same holds for showAge below.
        isModerator = (Boolean) in.readValue(Boolean.class.getClassLoader());
        age = in.readInt();
        // ageFilter is always null at this point in a fresh object. readList appends into an
        // existing list, so the list is created first.
        if (ageFilter == null) {
            ageFilter = new ArrayList<>();
        }
        in.readList(ageFilter, ArrayList.class.getClassLoader());
        showAge = (boolean) in.readValue(Boolean.class.getClassLoader());
        birthMonth = in.readInt();
        birthDay = in.readInt();
        conversationsCount = in.readInt();
        qualityScore = in.readFloat();
        userID = in.readString();
    }

    /**
     * Flattens chosen fields into strings. First name, last name and token come through their
     * getters and so are "" rather than null, while biography and the social fields may map to
     * null. The ints become decimal text, and ageFilter uses List.toString, so ["18", "25"]
     * becomes "[18, 25]". birthDay, email, photo URLs and counts are not included.
     */
    public Map<String, String> getUserInfoMap() {
        Map<String, String> map = new HashMap<>();
        map.put("firstName", getFirstName());
        map.put("lastName", getLastName());
        map.put("token", getToken());
        map.put("gender", Integer.toString(getGender()));
        map.put("city", getCity());
        map.put("country", getCountry());
        map.put("state", getState());
        map.put("biography", getBiography());

        map.put("twitter", getTwitterName());
        map.put("pinterest", getPinterest());
        map.put("instagram", getInstagram());
        map.put("tumblr", getTumblr());
        map.put("blog", getBlog());
        map.put("age", Integer.toString(getAge()));
        map.put("birthMonth", Integer.toString(this.birthMonth));
        map.put("showAge", Boolean.toString(showAge));
        // Stores null rather than the text "null" when the list is missing.
        map.put("ageFilter", getAgeFilter() != null ? getAgeFilter().toString() : null);

        return map;
    }

    /**
     * Counts the social fields that are non-null and non-empty. Because it uses the same checks as
     * getSocialNetworkTitles and getsocialNetworkEntries, it always equals the size of both lists.
     * Only twitter "x" and blog "b" set gives 2.
     */
    public int getSocialNetworksCount() {
        int count = 0;
        if (this.twitter != null && this.twitter.length() > 0)
            count++;
        if (this.pinterest != null && this.pinterest.length() > 0)
            count++;
        if (this.instagram != null && this.instagram.length() > 0)
            count++;
        if (this.tumblr != null && this.tumblr.length() > 0)
            count++;
        if (this.blog != null && this.blog.length() > 0)
            count++;
        return count;
    }

    /**
     * Titles come out in the fixed social order and line up by index with getsocialNetworkEntries.
     * Only twitter and blog set gives ["Twitter", "Blog url"].
     */
    public ArrayList<String> getSocialNetworkTitles() {
        ArrayList<String> array = new ArrayList<>();
        if (this.twitter != null && this.twitter.length() > 0)
            array.add("Twitter");
        if (this.pinterest != null && this.pinterest.length() > 0)
            array.add("Pinterest");
        if (this.instagram != null && this.instagram.length() > 0)
            array.add("Instagram");
        if (this.tumblr != null && this.tumblr.length() > 0)
            array.add("Tumblr");
        if (this.blog != null && this.blog.length() > 0)
            array.add("Blog url");
        return array;
    }

    /**
     * Returns the raw stored values in the same order as the titles. For the example above, the
     * result is ["x", "b"], lined up with ["Twitter", "Blog url"].
     */
    public ArrayList<String> getsocialNetworkEntries() {
        ArrayList<String> array = new ArrayList<>();
        if (this.twitter != null && this.twitter.length() > 0)
            array.add(this.twitter);
        if (this.pinterest != null && this.pinterest.length() > 0)
            array.add(this.pinterest);
        if (this.instagram != null && this.instagram.length() > 0)
            array.add(this.instagram);
        if (this.tumblr != null && this.tumblr.length() > 0)
            array.add(this.tumblr);
        if (this.blog != null && this.blog.length() > 0)
            array.add(this.blog);
        return array;
    }
}
