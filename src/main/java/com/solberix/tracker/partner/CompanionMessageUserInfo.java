/*
 * Parses the sender or recipient block of a partner message from JSON into name, thumbnail URL,
 * email and id. Empty or zero defaults are used when keys are missing or the text is not valid
 * JSON.
 */
package com.solberix.tracker.partner;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionMessageUserInfo {

    private String companionName;
    private String companionProfileThumbnailUrl;
    private String email;
    private long id;

    public CompanionMessageUserInfo(String response) {
        try {
            JSONObject obj = new JSONObject(response);

            // optString returns the text "null" for a JSON null, so that text in any letter case
            // becomes an empty name. getDisplayName then falls back to the email.
            this.companionName = obj.optString("companion_name").equalsIgnoreCase("null")? "": obj.optString("companion_name");
            this.companionProfileThumbnailUrl = obj.has("companion_profile_thumbnail_url") ? obj.optString("companion_profile_thumbnail_url") : "";
            this.email = obj.has("email") ? obj.optString("email") : "";
            this.id = obj.has("id") ? obj.optLong("id") : 0;
        } catch (JSONException e) {
            companionName = "";
            companionProfileThumbnailUrl = "";
            email = "";
            id = 0;
        }
    }

    public String getCompanionName() { return this.companionName; }

    public String getCompanionProfileThumbnailUrl() { return this.companionProfileThumbnailUrl; }
    public String getEmail() { return this.email; }
    public long getId() { return this.id; }

    public String getDisplayName() {
        if (companionName.length() > 0) {
            return companionName;
        } else {
            return email;
        }
    }
}
