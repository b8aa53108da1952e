/*
 * Holds one nutrition entry, made of a calorie amount and a source type. It converts the entry to
 * and from JSON, writes an XML backup fragment and formats localized calorie strings. Lifestyle
 * creates entries through setDetailsFromJSONObject and writes them back through getOtherDataJSON.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Nutrition implements Serializable {
    private float calories = 0.0f;
    /**
     * The default type 1 equals NUTRITION_TYPE_CUSTOM.
     */
    private int type = 1;

    public final static int NUTRITION_TYPE_CUSTOM = 1;
    public final static int NUTRITION_TYPE_HEALTHKIT = 2;
    public final static int NUTRITION_TYPE_FITBIT = 3;
    public final static int NUTRITION_TYPE_RESERVED = 0;

    public static final String TYPE_NAME = "nutrition";

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setProperties(float calories, int type){
        this.calories = calories;
        this.type = type;
    }

    /**
     * With org.json's opt methods, a missing "calories" becomes NaN and a missing "type" becomes
     * 0, which equals NUTRITION_TYPE_RESERVED. A null object leaves both fields unchanged.
     */
    public void setDetailsFromJSONObject(JSONObject jsonObject){
        if(jsonObject != null) {
            setProperties((float)jsonObject.optDouble("calories"),
                    jsonObject.optInt("type"));
        }
    }

    public String getCaloriesString(){
        return getCaloriesShortcutString(calories) ;
    }


    public int getType() {
        return type;
    }

    /**
     * JSONObject.put rejects NaN and infinite numbers with a JSONException, so such calories make
     * this return null. Lifestyle then leaves the entry out of its JSON array.
     */
    public JSONObject getOtherDataJSON(){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("calories", calories);
            jsonObject.put("type", type);

        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }

        return jsonObject;
    }

    public String getXMLBackupString(){
        StringBuilder s = new StringBuilder();

        s.append("\t\t\t\t\t<calories>").append(calories).append("</calories>\n");
        s.append("\t\t\t\t\t<type>").append(type).append("</type>\n");

        return "\t\t\t\t<nutrition_info>\n" + s.toString() + "\t\t\t\t</nutrition_info>\n";
    }

    /**
     * The exact float checks pick empty text for 0, the singular string for exactly 1, and the
     * formatted plural string for anything else, including 0.5 or negative values.
     */
    public static String getCaloriesFullString(float calories) {
        if (calories == 0.0f) {
            return "";
        } else if (calories == 1.0f) {
            return CommonUtils.getCommonContext().getString(R.string.calorie_value);
        } else {
            return CommonUtils.getCommonContext().getString(R.string.calories_value, calories);
        }
    }

    /**
     * Makes the same three-way choice as getCaloriesFullString, using the shortcut strings
     * instead.
     */
    public static String getCaloriesShortcutString(float calories) {
        if (calories == 0.0f) {
            return "";
        } else if (calories == 1.0f) {
            return CommonUtils.getCommonContext().getString(R.string.nutrition_1_calorie_took_shortcut);
        } else {
            return CommonUtils.getCommonContext().getString(R.string.nutrition_calories_took_shortcut, calories);
        }
    }
}
