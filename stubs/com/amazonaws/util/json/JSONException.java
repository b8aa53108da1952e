/*
 * Stand-in for the old AWS SDK's com.amazonaws.util.json.JSONException (not in the AWS SDK served
 * here): the org.json JSONException thrown by the stand-in com.amazonaws.util.json.JSONObject.
 */
package com.amazonaws.util.json;

public class JSONException extends org.json.JSONException {
    public JSONException(String message) {
        super(message);
    }
}
