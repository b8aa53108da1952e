/*
 * Stores one step record as a count, a distance and a source type. It moves to and from JSON and
 * an XML backup under the keys count, distance and type. The static helpers render a count or
 * distance as localized display text, with singular texts for exactly one.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONException;
import org.json.JSONObject;

public class Step implements Serializable {

    public static final String TYPE_NAME = "step";

    //STEP RECORD TYPES
    public static final int STEP_TYPE_RESERVED = 0;
    public static final int STEP_TYPE_CUSTOM = 1;
    public static final int STEP_TYPE_HEALTHKIT = 2;
    public static final int STEP_TYPE_FITBIT = 3;

    //Private Variables
    private int count = 0;
    private float distance;
    /**
     * New records default to the Fitbit type, unlike records read from JSON without a type.
     */
    private int type = STEP_TYPE_FITBIT;

    /**
     * Sets count and type but leaves distance untouched, which is why the JSON reader sets
     * distance afterwards.
     */
    public void setProperties(final int count, final int type) {
        this.count = count;
        this.type = type;
    }

    public void setCount(final int count){
        this.count = count;
    }

    public void setDistance(final float distance){
        this.distance = distance;
    }

    public void setType(final int type){
        this.type = type;
    }

    //Backup and import related
    public String getXMLBackupString(){
        String countStr = "\t\t\t\t\t<count>" + this.count + "</count>\n";
        String distanceStr = "\t\t\t\t\t<distance>"+this.distance+"</distance>\n";
        String typeStr = "\t\t\t\t\t<type>"+this.type+"</type>\n";
        return "\t\t\t\t<step_info>\n" + countStr + distanceStr + typeStr + "\t\t\t\t</step_info>\n";
    }

    public void setDetailsFromJSONObject(final JSONObject detailsJSON){
        if(detailsJSON != null) {
            // A missing type reads as 0, the reserved type. A missing distance reads as 0.
            setProperties(detailsJSON.optInt("count"), detailsJSON.optInt("type"));
            // The fallback 0 also applies when the value is present but not numeric.
            this.distance = (float)detailsJSON.optDouble("distance", 0);
        }
    }

    public JSONObject getOtherDataJSON(){
        try{
            JSONObject detailsJSON = new JSONObject();
            detailsJSON.put("count", this.count);
            detailsJSON.put("distance", this.distance);
            detailsJSON.put("type", this.type);
            return detailsJSON;
        } catch(final JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    public int getType() {
        return type;
    }

    public int getCount(){
        return this.count;
    }

    public float getDistance(){
        return this.distance;
    }

    public static String getStepsCountString(final int count){
        // A zero count gives "", one gives the singular text, and any other count, negatives
        // included, is formatted into the plural text.
        if(count == 0){
            return "";
        } else if(count == 1){
            return CommonUtils.getCommonContext().getString(R.string.steps_1_took_value);
        } else {
            return CommonUtils.getCommonContext().getString(R.string.steps_took_value, count);
        }
    }

    public static String getDistanceCountString(final float distance){
        // A zero distance is still formatted, passing 0 as a double, while exactly 1 uses the
        // singular text.
        if(distance == 0f){
            return CommonUtils.getCommonContext().getString(R.string.steps_miles_took_value, (double)0);
        } else if(distance == 1){
            return CommonUtils.getCommonContext().getString(R.string.steps_1_mile_took_value);
        } else {
            // The BigDecimal takes the float's exact binary value, then rounds to one decimal half
            // to even. 2.25f is exact and rounds to 2.2, while 2.35f is stored just below 2.35 and
            // rounds to 2.3.
            BigDecimal bigDecimal = new BigDecimal(distance);
            bigDecimal = bigDecimal.setScale(1, RoundingMode.HALF_EVEN);
            float roundedFloat = (float)bigDecimal.doubleValue();
            return CommonUtils.getCommonContext().getString(R.string.steps_miles_took_value, roundedFloat);
        }
    }
}
