/*
 * Holds one social user's profile built from a loosely typed key/value map, and passes it between
 * Android components as a Parcelable. The map constructor reads each key separately and turns its
 * value into a typed field, falling back to a default when the key is missing or holds the text
 * "null". writeToParcel and the private Parcel constructor must handle the same fields in the same
 * order. The other methods build flat views from the fields: a string map of profile info, and
 * parallel lists of the linked social accounts.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.utils.SocialUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SocialUserProfile implements Parcelable
{
    private String uniqueID = null;
    private String lastName = null;
    private String email = null;
    private String firstName = null;
    private Date birthDate = null;
    private String city = null;
    private String country = null;
    private String state = null;
    private String biography = null;
    private int gender = 0;
    private String photoURLString = null;
    private String photo196URLString = null;
    private String photo640URLString = null;
    private int followingCount = 0;
    private int followersCount = 0;
    private int postsCount = 0;
    /**
     * Set only when an instance is rebuilt from a Parcel; the map constructor leaves it null, and
     * getDisplayName builds its result from the names instead of reading this field.
     */
    private String displayName;
    private String twitter, pinterest, instagram, tumblr, blog;
    private boolean isModerator;

    /**
     * These stay 0 when their keys are absent, so 0 also means "unknown".
     */
    private int age, birthMonth, birthDay;
    private boolean showAge;
    /**
     * Holds one entry per comma-separated piece of "age_filter"; it is null only when the map
     * passed to the constructor was null.
     */
    private ArrayList<String> ageFilter;

    private int conversationsCount;
    private float qualityScore;

    /**
     * A null map leaves every field at its declared default. Each value is converted with
     * toString, so any object type is accepted. Numeric keys are parsed with Integer.parseInt, so
     * text such as "12.5" or "" throws NumberFormatException, and that exception stops
     * construction.
     */
    public SocialUserProfile(Map<Object, Object> profile)
    {
        if(profile != null)
        {
            this.lastName = null;
            // The "null" check ignores case, so "NULL" also counts as missing; the name then stays
            // null, and the getters turn it into "".
            if (profile.get("last_name") != null && !profile.get("last_name").toString().equalsIgnoreCase("null"))
            {
                this.lastName = profile.get("last_name").toString();
            }

            this.firstName = null;
            if (profile.get("first_name") != null && !profile.get("first_name").toString().equalsIgnoreCase("null"))
            {
                this.firstName = profile.get("first_name").toString();
            }

            // The photo URLs, id and email are only null-checked, so a value whose text is "null"
            // is stored as it stands.
            if (profile.get("profile_thumbnail_url") != null)
            {
                this.photoURLString = profile.get("profile_thumbnail_url").toString();
            }

            if (profile.get("profile_196_image_url") != null)
            {
                this.photo196URLString = profile.get("profile_196_image_url").toString();
            }

            if (profile.get("profile_640_image_url") != null)
            {
                this.photo640URLString = profile.get("profile_640_image_url").toString();
            }

            // City, country and state default to "" instead of null, so their getters return
            // non-null values whenever the map was non-null.
            this.city = "";
            if (profile.get("city") != null && !profile.get("city").toString().equalsIgnoreCase("null"))
            {
                this.city = profile.get("city").toString();
            }

            this.country = "";
            if (profile.get("country") != null && !profile.get("country").toString().equalsIgnoreCase("null"))
            {
                this.country = profile.get("country").toString();
            }

            this.state = "";
            if (profile.get("state") != null && !profile.get("state").toString().equalsIgnoreCase("null"))
            {
                this.state = profile.get("state").toString();
            }

            if (profile.get("id") != null)
            {
                this.uniqueID = profile.get("id").toString();
            }

            if (profile.get("email") != null)
            {
                this.email = profile.get("email").toString();
            }

            this.birthDate = null;
            // The value must be integer text. Zero or less, for example "0", gives a null birth
            // date. A positive value such as "12345" is passed on unchanged as a string to
            // SocialUtility.convertStringTimeToDate.
            if (profile.get("birth_date") != null)
            {
                String timestamp = profile.get("birth_date").toString();
                int timestampInt = Integer.parseInt(timestamp);
                if (timestampInt > 0)
                {
                    this.birthDate = SocialUtility.convertStringTimeToDate(timestamp);
                }
                else
                {
                    this.birthDate = null;
                }
            }

            if (profile.get("biography") != null && !profile.get("biography").toString().equalsIgnoreCase("null"))
            {
                this.biography = profile.get("biography").toString();
            }

            if (profile.get("gender") != null && !profile.get("gender").toString().equalsIgnoreCase("null"))
            {
                this.gender = Integer.parseInt(profile.get("gender").toString());
            }

            if (profile.get("followings_count") != null && !profile.get("followings_count").toString().equalsIgnoreCase("null"))
            {
                this.followingCount = Integer.parseInt(profile.get("followings_count").toString());
            }

            if (profile.get("followers_count") != null && !profile.get("followers_count").toString().equalsIgnoreCase("null"))
            {
                this.followersCount = Integer.parseInt(profile.get("followers_count").toString());
            }

            if (profile.get("public_posts_count") != null && !profile.get("public_posts_count").toString().equalsIgnoreCase("null"))
            {
                this.postsCount = Integer.parseInt(profile.get("public_posts_count").toString());
            }

            this.twitter = null;
            if (profile.get("twitter_username") != null && !profile.get("twitter_username").toString().equalsIgnoreCase("null"))
                this.twitter = profile.get("twitter_username").toString();

            this.pinterest = null;
            if (profile.get("pinterest_username") != null && !profile.get("pinterest_username").toString().equalsIgnoreCase("null"))
                this.pinterest = profile.get("pinterest_username").toString();

            this.instagram = null;
            if (profile.get("instagram_username") != null && !profile.get("instagram_username").toString().equalsIgnoreCase("null"))
                this.instagram = profile.get("instagram_username").toString();

            this.tumblr = null;
            if (profile.get("tumblr_username") != null && !profile.get("tumblr_username").toString().equalsIgnoreCase("null"))
                this.tumblr = profile.get("tumblr_username").toString();

            this.blog = null;
            if (profile.get("blog_url") != null && !profile.get("blog_url").toString().equalsIgnoreCase("null"))
                this.blog = profile.get("blog_url").toString();

            // Boolean.parseBoolean gives true only for "true" in any case; "1", "yes" or "null"
            // all give false.
            if (profile.get("moderator") != null)
            {
                this.isModerator = Boolean.parseBoolean(profile.get("moderator").toString());
            }

            if (profile.get("age") != null && !profile.get("age").toString().equalsIgnoreCase("null"))
            {
                this.age = Integer.parseInt(profile.get("age").toString());
            }

            // The list is created even when the key is missing, so it is empty rather than null in
            // that case.
            ageFilter = new ArrayList<String>();
            if (profile.get("age_filter") != null && !profile.get("age_filter").toString().equalsIgnoreCase("null"))
            {
                String joined = profile.get("age_filter").toString();
                // For example, "18,25" becomes ["18","25"]. Pieces are not trimmed, so "18, 25"
                // keeps " 25". Trailing empty pieces are dropped, so "18," gives ["18"], while ""
                // gives a single empty entry.
                String[] splited = joined.split(",");

                for (int i = 0; i < splited.length; i++)
                {
                    String str = splited[i];
                    ageFilter.add(str);
                }
            }

            this.showAge = false;
            if (profile.get("show_age") != null && !profile.get("show_age").toString().equalsIgnoreCase("null"))
            {
                this.showAge = Boolean.parseBoolean((profile.get("show_age").toString()));
            }

            if (profile.get("birth_month") != null && !profile.get("birth_month").toString().equalsIgnoreCase("null"))
            {
                this.birthMonth = Integer.parseInt(profile.get("birth_month").toString());
            }

            if (profile.get("birth_day") != null && !profile.get("birth_day").toString().equalsIgnoreCase("null"))
            {
                this.birthDay = Integer.parseInt(profile.get("birth_day").toString());
            }

            if (profile.get("conversations_count") != null && !profile.get("conversations_count").toString().equalsIgnoreCase("null"))
            {
                conversationsCount = Integer.parseInt(profile.get("conversations_count").toString());
            }

            if (profile.get("quality_score") != null && !profile.get("quality_score").toString().equalsIgnoreCase("null"))
            {
                // Float.parseFloat accepts decimal text such as "4.5", and also "NaN" and
                // "Infinity".
                qualityScore = Float.parseFloat(profile.get("quality_score").toString());
            }
        }
    }

    public String getUniqueID()
    {
        return uniqueID;
    }

    public String getLastName()
    {
        // Returns "" for a missing name, so callers can concatenate the result without a null
        // check.
        return lastName == null ? "" : lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public String getFirstName()
    {
        return firstName == null ? "" : firstName;
    }

    public Date getBirthDate()
    {
        return birthDate;
    }


    public String getCity()
    {
        // May be null only for an instance built from a null map or from a Parcel that carried
        // null.
        return city;
    }

    public String getCountry()
    {
        return country;
    }

    public String getState()
    {
        return state;
    }

    public String getBiography()
    {
        return biography;
    }

    public int getGender()
    {
        return gender;
    }

    public String getPhotoURLString()
    {
        return photoURLString;
    }

    public String getPhoto196URLString()
    {
        return photo196URLString;
    }

    public String getPhoto640URLString()
    {
        return photo640URLString;
    }

    public int getFollowingCount()
    {
        return followingCount;
    }

    public void setFollowingCount(int count)
    {
        this.followingCount = count;
    }

    public int getFollowersCount()
    {
        return followersCount;
    }

    public int getPostsCount()
    {
        return postsCount;
    }

    /**
     * Always joins the two names with one space. First name "Ana" with no last name gives "Ana ",
     * and two missing names give " ".
     */
    public String getDisplayName()
    {
        String fName = this.firstName == null ? "" : this.firstName; //$NON-NLS-1$
        String lName = this.lastName == null ? "" : this.lastName; //$NON-NLS-1$
        return String.format("%s %s", fName, lName); //$NON-NLS-1$
    }

    public String getTwitterName()
    {
        return twitter;
    }

    public String getPinterest()
    {
        return pinterest;
    }

    public String getInstagram()
    {
        return instagram;
    }

    public String getTumblr()
    {
        return tumblr;
    }

    public String getBlog()
    {
        return blog;
    }

    public boolean isModerator()
    {
        return isModerator;
    }

    public int getAge()
    {
        return age;
    }

    /**
     * Returns the field itself, so changes a caller makes to the list change this profile.
     */
    public ArrayList<String> getAgeFilter()
    {
        return ageFilter;
    }

    public boolean showAge()
    {
        return showAge;
    }

    public int getBirthMonth()
    {
        return birthMonth;
    }

    public int getBirthDay()
    {
        return birthDay;
    }

    public int getConversationsCount()
    {
        return conversationsCount;
    }

    public float getQualityScore()
    {
        return qualityScore;
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(this.uniqueID);
        out.writeString(this.lastName);
        out.writeString(this.email);
        out.writeString(this.firstName);
        // writeValue accepts null, and it stores a Date as a Serializable object.
        out.writeValue(this.birthDate);
        out.writeString(this.city);
        out.writeString(this.country);
        out.writeString(this.state);
        out.writeString(this.biography);
        out.writeInt(this.gender);
        out.writeString(this.photoURLString);
        out.writeInt(this.followingCount);
        out.writeInt(this.followersCount);
        out.writeInt(this.postsCount);
        out.writeString(this.displayName);
        out.writeString(this.twitter);
        out.writeString(this.pinterest);
        out.writeString(this.instagram);
        out.writeString(this.tumblr);
        out.writeString(this.blog);
        // The boolean is boxed to Boolean so that writeValue can store it; the reader casts it
        // back and unboxes it.
        out.writeValue(this.isModerator);
        out.writeInt(this.age);
        // Writes the list of strings, which the reader appends into a fresh list.
        out.writeList(this.ageFilter);
        out.writeValue(this.showAge);
        out.writeInt(this.birthMonth);
        out.writeInt(this.birthDay);
        out.writeInt(this.conversationsCount);
        out.writeFloat(this.qualityScore);
    }

    @SuppressWarnings("unchecked")
    private SocialUserProfile(Parcel in)
    {
        this.uniqueID = in.readString();
        this.lastName = in.readString();
        this.email = in.readString();
        this.firstName = in.readString();
        this.birthDate = (Date) in.readValue(Date.class.getClassLoader());
        this.city = in.readString();
        this.country = in.readString();
        this.state = in.readString();
        this.biography = in.readString();
        this.gender = in.readInt();
        this.photoURLString = in.readString();
        this.followingCount = in.readInt();
        this.followersCount = in.readInt();
        this.postsCount = in.readInt();
        this.displayName = in.readString();
        this.twitter = in.readString();
        this.pinterest = in.readString();
        this.instagram = in.readString();
        this.tumblr = in.readString();
        this.blog = in.readString();
        this.isModerator = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.age = in.readInt();
        // ageFilter has no field initializer, so at this point it is always null and a new list is
        // made; readList appends the parcelled items to it.
        ageFilter = ageFilter == null ? new ArrayList<>() : ageFilter;
        in.readList(ageFilter, ArrayList.class.getClassLoader());
        this.showAge = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.birthMonth = in.readInt();
        this.birthDay = in.readInt();
        this.conversationsCount = in.readInt();
        this.qualityScore = in.readFloat();
    }

    /**
     * Parcel and Bundle use this creator to rebuild instances; newArray supplies correctly typed
     * arrays for parcelled arrays of profiles.
     */
    public static final Parcelable.Creator<SocialUserProfile> CREATOR = new Parcelable.Creator<SocialUserProfile>()
    {
        public SocialUserProfile createFromParcel(Parcel in)
        {
            return new SocialUserProfile(in);
        }

        public SocialUserProfile[] newArray(int size)
        {
            return new SocialUserProfile[size];
        }
    };

    /**
     * Numbers are stored as decimal text, for example gender 2 as "2". The names are never null,
     * but biography and the social entries can be null values, which HashMap allows. ageFilter is
     * rendered with List.toString, so ["18","25"] becomes "[18, 25]".
     */
    public Map<String, String> getUserInfoMap()
    {
        Map<String, String> map = new HashMap<>();

        map.put("firstName", getFirstName());
        map.put("lastName", getLastName());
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
        map.put("birthMonth", Integer.toString(birthMonth));

        map.put("showAge", Boolean.toString(showAge));
        map.put("ageFilter", getAgeFilter().toString());

        return map;
    }

    /**
     * Counts each of the five account fields that is non-null and non-empty; the result equals the
     * size of both lists built below.
     */
    public int getSocialNetworksCount()
    {
        int socialNetworkscount = (twitter != null && twitter.length() > 0) ? 1 : 0;

        socialNetworkscount += (pinterest != null && pinterest.length() > 0) ? 1 : 0;

        socialNetworkscount += (instagram != null && instagram.length() > 0) ? 1 : 0;

        socialNetworkscount += (tumblr != null && tumblr.length() > 0) ? 1 : 0;

        socialNetworkscount += (blog != null && blog.length() > 0) ? 1 : 0;

        return socialNetworkscount;
    }

    /**
     * Adds titles in a fixed order, Twitter through Blog, using the same tests as
     * getsocialNetworkEntries, so index i of each list refers to the same account. For example,
     * twitter "x" and instagram "y" give ["Twitter","Instagram"] here and ["x","y"] there.
     */
    public ArrayList<String> getSocialNetworkTitles()
    {
        ArrayList<String> values = new ArrayList<>();

        if(twitter != null && twitter.length() > 0)
        {
            values.add("Twitter");
        }
        if(pinterest != null && pinterest.length() > 0)
        {
            values.add("Pinterest");
        }
        if(instagram != null && instagram.length() > 0)
        {
            values.add("Instagram");
        }

        if(tumblr != null && tumblr.length() > 0)
        {
            values.add("Tumblr");
        }

        if(blog != null && blog.length() > 0)
        {
            values.add("Blog url");
        }

        return values;
    }

    /**
     * Adds the raw handles and the blog URL in the same order as getSocialNetworkTitles, which
     * keeps the two lists aligned by index.
     */
    public ArrayList<String> getsocialNetworkEntries()
    {
        ArrayList<String> values = new ArrayList<>();

        if(twitter != null && twitter.length() > 0)
        {
            values.add(twitter);
        }
        if(pinterest != null && pinterest.length() > 0)
        {
            values.add(pinterest);
        }
        if(instagram != null && instagram.length() > 0)
        {
            values.add(instagram);
        }

        if(tumblr != null && tumblr.length() > 0)
        {
            values.add(tumblr);
        }

        if(blog != null && blog.length() > 0)
        {
            values.add(blog);
        }

        return values;
    }
}
