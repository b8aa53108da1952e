/*
 * Stand-in for the old AWS SDK's com.amazonaws.util.json.JSONObject (not in the AWS SDK served
 * here): an org.json JSONObject whose parsing constructor and put methods throw the stand-in
 * com.amazonaws.util.json.JSONException; toString() gives the JSON text.
 */
package com.amazonaws.util.json;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) throws JSONException {
        super(parse(json));
    }

    private static Map<String, Object> parse(String json) throws JSONException {
        try {
            org.json.JSONObject parsed = new org.json.JSONObject(json);
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            Iterator<String> keys = parsed.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, parsed.get(key));
            }
            return values;
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        try {
            super.put(name, value);
            return this;
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    @Override
    public JSONObject put(String name, int value) throws JSONException {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, boolean value) throws JSONException {
        return put(name, (Object) value);
    }
}
