/*
 * Holds a group category's ID, name and premium flag, parsed from a server map and passed between
 * components as a Parcelable. The constructor needs "name", "id" and "premium". Parcel write and
 * read use the order ID, name, flag.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.utils.DisplayLogger;

import java.util.Map;

public class SocialGroupCategory implements Parcelable {

    private String uniqueID;
    private String name;
    private boolean premium;

    /**
     * A missing "name", "id" or "premium" key throws a NullPointerException. Premium is true only
     * for the text "true" in any letter case.
     */
    public SocialGroupCategory(Map<Object, Object> body) {
        DisplayLogger.instance().debugLog(false,"SocialGroupCategory", "constructor->"+body);
        this.name = body.get("name").toString();
        this.uniqueID = body.get("id").toString();
        this.premium = Boolean.valueOf(body.get("premium").toString());
    }

    public String getName() {return this.name;}
    public String getUniqueID() {return this.uniqueID;}
    public boolean isPremium() {return this.premium;}

    //Parcelable

     
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The ID is written before the name, the reverse of the constructor, and the Parcel
     * constructor must read them back in this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueID);
        dest.writeString(name);
        dest.writeValue(premium);
    }

    
    public static final Parcelable.Creator<SocialGroupCategory> CREATOR = new Parcelable.Creator<SocialGroupCategory>() {
        public SocialGroupCategory createFromParcel(Parcel in) {
            return new SocialGroupCategory(in);
        }

        public SocialGroupCategory[] newArray(int size) {
            return new SocialGroupCategory[size];
        }
    };
    
    private SocialGroupCategory(Parcel in) {
    	this.uniqueID = in.readString();
        this.name = in.readString();
        // The flag was written boxed with writeValue, so it is cast to Boolean and unboxed.
        this.premium = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }
}
