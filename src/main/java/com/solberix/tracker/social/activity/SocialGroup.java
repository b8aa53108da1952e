/*
 * Holds a social group parsed from a server field map, including optional nested post settings,
 * and passes it between components as a Parcelable. SocialFeed builds one from its "group" value.
 * The map constructor requires "name" and "id". The parcel write and read methods must use the
 * same field order.
 */
package com.solberix.tracker.social.activity;

import android.os.Parcel;
import android.os.Parcelable;

import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SocialGroup implements Parcelable {
    private String name;
    private String uniqueID;
	private boolean moderatorApplicationOpen;
	private boolean premium;
    private SocialPostSettings postSettings;


	/**
	 * A missing "name" or "id" throws a NullPointerException. The two flags stay false unless
	 * their keys are present, and they become true only for the text "true" in any letter case.
	 */
	public SocialGroup(Map<Object, Object> body) {
        DisplayLogger.instance().debugLog(false,"SocialGroup", "SocialGroup:body->"+body);
		this.name = body.get("name").toString();
		this.uniqueID = body.get("id").toString();
		if (body.get("application_open")!= null) this.moderatorApplicationOpen = Boolean.parseBoolean(body.get("application_open").toString());
		if (body.get("premium") != null) this.premium = Boolean.valueOf(body.get("premium").toString());
        if (body.get("post_settings") != null) {
            String postSettingsString = body.get("post_settings").toString();
            try {
                // Post settings are re-parsed from their string form. Bad JSON is printed and
                // leaves postSettings null, so the group is still built.
                Map<Object, Object> postSettingsMap = SocialUtility.getMapOfJSonObject(new JSONObject(postSettingsString));
                if (postSettingsMap != null) {
                    this.postSettings = new SocialPostSettings(postSettingsMap);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
	}

	public String getName() {return this.name;}
    public String getUniqueID() {return this.uniqueID;}
    public boolean isModeratorApplicationOpen() {return this.moderatorApplicationOpen;}
    public boolean isPremium() {return this.premium;}
    public SocialPostSettings getPostSettings() {return this.postSettings;}

    //Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is name, id, the two flags, then post settings. writeParcelable also accepts a null
     * postSettings, and the Parcel constructor must read in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(name);
        dest.writeString(uniqueID);
        dest.writeValue(moderatorApplicationOpen);
        dest.writeValue(premium);
        dest.writeParcelable(postSettings, flags);

    }


    public static final Parcelable.Creator<SocialGroup> CREATOR = new Parcelable.Creator<SocialGroup>() {
        public SocialGroup createFromParcel(Parcel in) {
            return new SocialGroup(in);
        }

        public SocialGroup[] newArray(int size) {
            return new SocialGroup[size];
        }
    };

    private SocialGroup(Parcel in) {
        this.name = in.readString();
        this.uniqueID = in.readString();
        // The flags were written boxed with writeValue, so they are cast back to Boolean and
        // unboxed here.
        this.moderatorApplicationOpen = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.premium = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.postSettings = (SocialPostSettings) in.readParcelable(SocialPostSettings.class.getClassLoader());
    }
}
