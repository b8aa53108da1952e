/*
 * Placeholder that writes no XML, reads nothing from JSON and returns null other data.
 */
package com.solberix.tracker.container;

import org.json.JSONObject;

public class Trigger {
    public Trigger() {

    }

    public String getXMLBackupString() {
        return "";
    }

    public void setDetailsFromJSONObject(JSONObject jsonObject) {

    }

    public JSONObject getOtherDataJSON() {
        return null;
    }
}
