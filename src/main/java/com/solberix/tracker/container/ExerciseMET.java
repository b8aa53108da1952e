/*
 * Holds one MET catalogue row: a code, a whole-number MET value, a category and an activity. It is
 * Parcelable so rows can travel in Android bundles and intents. CREATOR rebuilds an instance
 * through the protected Parcel constructor, and setProperties fills all four fields for other
 * callers.
 */
package com.solberix.tracker.container;

import android.os.Parcel;
import android.os.Parcelable;

public class ExerciseMET implements Parcelable {
    private int code, mets;
    private String category, activity;
    /**
     * Reads in exactly the order writeToParcel writes (code, mets, category, activity); changing
     * either order would swap values between fields.
     */
    protected ExerciseMET(Parcel in) {
        code = in.readInt();
        mets = in.readInt();
        category = in.readString();
        activity = in.readString();
    }

    public void setProperties(int code, int mets, String category, String activity) {
        this.code = code;
        this.mets = mets;
        this.activity = activity;
        this.category = category;
    }

    public int getCode() {
        return code;
    }

    public int getMets() {
        return mets;
    }

    public String getActivity() {
        return activity;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeInt(mets);
        dest.writeString(category);
        dest.writeString(activity);
    }

    public static final Creator<ExerciseMET> CREATOR = new Creator<ExerciseMET>() {
        @Override
        public ExerciseMET createFromParcel(Parcel in) {
            return new ExerciseMET(in);
        }

        @Override
        public ExerciseMET[] newArray(int size) {
            return new ExerciseMET[size];
        }
    };
}
