/*
 * Keeps one shared, lazily created record of the partner's status, email, name and shared data
 * types. setParameters fills it from a JSON string and the partner screens read it. getDisplayName
 * prefers the name over the email, and the two preference methods copy the name and email into the
 * app's stored settings or blank them there.
 */
package com.solberix.tracker.partner;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionInfo {

    // holds the partner information shown in various places of the app

    private int status = -1;
    private String email = "";
    private String name = "";
    private String sharedDataTypes = "";

    private static CompanionInfo _instance;

    public static CompanionInfo getInstance() {
        if (_instance == null)
            _instance = new CompanionInfo();
        return _instance;
    }

    /**
     * Missing keys fall back to optInt's 0 and optString's empty string. Input that is not a JSON
     * object resets every field, but leaves sharedDataTypes null rather than the empty string that
     * clearInfo uses.
     */
    public void setParameters(String info) {
        try {
            JSONObject jObject = new JSONObject(info);

            status = jObject.optInt("status");
            email = jObject.optString("email");
            name = jObject.optString("companion_name");
            sharedDataTypes = jObject.optString("shared_data_types");

        } catch (JSONException e) {
            status = -1;
            email = "";
            name = "";
            sharedDataTypes = null;
        }
    }

    public int getStatus() { return status; }
    public String getEmail() { return email; }
    public String getName() { return name; }
    public String getSharedDataTypes() { return sharedDataTypes; }

    public void clearInfo() {
        status = -1;
        email = "";
        name = "";
        sharedDataTypes = "";
    }

    public String getDisplayName() {
        if (name.length() > 0) {
            return name;
        } else {
            return email;
        }
    }

    public void savePartnerNameEmailToPreferences() {
        ApplicationPeriodTrackerLite.setCompanionPartnerEmail(email);
        ApplicationPeriodTrackerLite.setCompanionPartnerName(name);
    }

    public void clearPartnerNameEmailToPreferences() {
        ApplicationPeriodTrackerLite.setCompanionPartnerEmail("");
        ApplicationPeriodTrackerLite.setCompanionPartnerName("");
    }
}
