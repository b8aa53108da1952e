/*
 * Parses the text of a JSON object into four read-only strings: id, app_id, operating_system and
 * token. A missing key reads as "" through optString, and text that is not a JSON object makes the
 * constructor throw JSONException.
 */
package com.solberix.tracker.container;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push device registered to the account, from the text of a "remote_device" JSON object.
 */
public class RemoteDevice {
    private final String id;
    private final String appId;
    private final String operatingSystem;
    private final String token;

    public RemoteDevice(String remoteDeviceJson) throws JSONException {
        JSONObject jsonObject = new JSONObject(remoteDeviceJson);
        id = jsonObject.optString("id");
        appId = jsonObject.optString("app_id");
        operatingSystem = jsonObject.optString("operating_system");
        token = jsonObject.optString("token");
    }

    public String getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getToken() {
        return token;
    }
}
