/*
 * Reads optional social settings from a key-value map and carries them across Android components
 * as a Parcelable; the settings are openness levels for surveys, questions, survey-style questions
 * and tips, several feed and notification flags, a daily post limit, and a post-type group. Each
 * key is read only when it is present, and a missing key leaves its field at the Java default of 0
 * or false. writeToParcel and the public Parcel constructor must write and read the thirteen
 * fields in the same order, using writeInt with readInt for numbers and writeValue with readValue
 * for flags.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

public class SocialPostSettings implements Parcelable{
    /**
     * The map itself must not be null, since it is dereferenced without a check. Integer fields
     * use Integer.valueOf on the text, which throws NumberFormatException for text like "3.5" or
     * "". Boolean fields use Boolean.valueOf, so "TRUE" reads as true but "1" reads as false.
     */
    public SocialPostSettings(Map<Object, Object> post_body) {
        if (post_body.get("survey_openness") != null) {
            // For example, a value of 2 or "2" gives its text "2" and stores 2; a missing key
            // leaves surveyOpenness at 0.
            surveyOpenness = Integer.valueOf(post_body.get("survey_openness").toString());
        }

        if (post_body.get("hide_from_following_feed") != null) {
            hideFromFollowingFeed = Boolean.valueOf(post_body.get("hide_from_following_feed").toString());
        }

        if (post_body.get("block_chat_notifications") != null) {
            blockChatNotifications = Boolean.valueOf(post_body.get("block_chat_notifications").toString());
        }

        if (post_body.get("hide_new_post") != null) {
            hideNewPost = Boolean.valueOf(post_body.get("hide_new_post").toString());
        }

        if (post_body.get("question_openness") != null) {
            questionOpenness = Integer.valueOf(post_body.get("question_openness").toString());
        }

        if (post_body.get("server_error_follow") != null) {
            serverErrorFollow = Boolean.valueOf(post_body.get("server_error_follow").toString());
        }

        if (post_body.get("survey_style_question_openness") != null) {
            surveyStyleQuestionOpenness = Integer.valueOf(post_body.get("survey_style_question_openness").toString());
        }

        if (post_body.get("hide_follow_group") != null) {
            hideFollowGroup = Boolean.valueOf(post_body.get("hide_follow_group").toString());
        }

        if (post_body.get("max_posts_per_day") != null) {
            maxPostsPerDay = Integer.valueOf(post_body.get("max_posts_per_day").toString());
        }

        if (post_body.get("tip_openness") != null) {
            tipOpenness = Integer.valueOf(post_body.get("tip_openness").toString());
        }

        if (post_body.get("server_error_on_new_post") != null) {
            serverErrorOnNewPost = Boolean.valueOf(post_body.get("server_error_on_new_post").toString());
        }

        if (post_body.get("delete_post_after_1_week") != null) {
            deletePostAfter1Week = Boolean.valueOf(post_body.get("delete_post_after_1_week").toString());
        }

        if (post_body.get("post_types_group") != null) {
            postTypesGroup = Integer.valueOf(post_body.get("post_types_group").toString());
        }
    }


    //GENERAL SOCIAL SETTINGS
    private int surveyOpenness;
    private boolean hideFromFollowingFeed;
    private boolean blockChatNotifications;
    private boolean hideNewPost;
    private int questionOpenness;
    private boolean serverErrorFollow;
    private int surveyStyleQuestionOpenness;
    private boolean hideFollowGroup;
    private int maxPostsPerDay;
    private int tipOpenness;
    private boolean serverErrorOnNewPost;
    private boolean deletePostAfter1Week;
    private int postTypesGroup;


    //-------------------------------- GETTERS ------
    public int getSurveyOpenness() {
        return surveyOpenness;
    }

    public boolean getHideFromFollowingFeed() {
        return hideFromFollowingFeed;
    }

    public boolean getBlockChatNotifications() {
        return blockChatNotifications;
    }

    public boolean getHideNewPost() {
        return hideNewPost;
    }

    public int getQuestionOpenness() {
        return questionOpenness;
    }

    public boolean getServerErrorFollow() {
        return serverErrorFollow;
    }

    public int getSurveyStyleQuestionOpenness() {
        return surveyStyleQuestionOpenness;
    }

    public boolean getHideFollowGroup() {
        return hideFollowGroup;
    }

    public int getMaxPostsPerDay() {
        return maxPostsPerDay;
    }

    public int getTipOpenness() {
        return tipOpenness;
    }

    public boolean getServerErrorOnNewPost() {
        return serverErrorOnNewPost;
    }

    public boolean getDeletePostAfter1Week() {
        return deletePostAfter1Week;
    }

    public int getPostTypesGroup() {
        return postTypesGroup;
    }

    //------------------------ PARCELABLE ---------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // The Parcel constructor reads in exactly this order, so any change here must be mirrored
        // there, or later fields will be read from the wrong positions.
        parcel.writeInt(this.surveyOpenness);
        // Flags are boxed by writeValue and must be read back with readValue and a Boolean class
        // loader.
        parcel.writeValue(this.hideFromFollowingFeed);
        parcel.writeValue(this.blockChatNotifications);
        parcel.writeValue(this.hideNewPost);
        parcel.writeInt(this.questionOpenness);
        parcel.writeValue(this.serverErrorFollow);
        parcel.writeInt(this.surveyStyleQuestionOpenness);
        parcel.writeValue(this.hideFollowGroup);
        parcel.writeInt(this.maxPostsPerDay);
        parcel.writeInt(this.tipOpenness);
        parcel.writeValue(this.serverErrorOnNewPost);
        parcel.writeValue(this.deletePostAfter1Week);
        parcel.writeInt(this.postTypesGroup);


    }


    /**
     * Public, unlike SocialPost's Parcel constructor, so it can be called directly with a Parcel
     * that writeToParcel filled. Each boolean read is unboxed by its cast.
     */
    public SocialPostSettings(Parcel parcel) {
        super();
        this.surveyOpenness = parcel.readInt();
        this.hideFromFollowingFeed = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.blockChatNotifications = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.hideNewPost = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.questionOpenness = parcel.readInt();
        this.serverErrorFollow = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.surveyStyleQuestionOpenness = parcel.readInt();
        this.hideFollowGroup = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.maxPostsPerDay = parcel.readInt();
        this.tipOpenness = parcel.readInt();
        this.serverErrorOnNewPost = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.deletePostAfter1Week = (boolean) parcel.readValue(Boolean.class.getClassLoader());
        this.postTypesGroup = parcel.readInt();

    }

    /**
     * Android uses this CREATOR to rebuild single settings objects and arrays of them from a
     * Parcel.
     */
    public static final Creator<SocialPostSettings> CREATOR = new Creator<SocialPostSettings>() {
        @Override
        public SocialPostSettings createFromParcel(Parcel source) {
            return new SocialPostSettings(source);
        }

        @Override
        public SocialPostSettings[] newArray(int size) {
            return new SocialPostSettings[size];
        }
    };
}
