/*
 * Keeps one integer water intake amount and converts it for display. An instance writes that
 * amount to an XML backup fragment and to or from JSON. The static helpers read the unit from
 * DbInfo.getWaterIntakeUnit on each call and format text through CommonUtils.getCommonContext().
 * The FL unit shows the stored amount unchanged, and the ML unit multiplies it by 30.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Water implements Serializable {

    public static final int FO_ML_CONVERSION_VALUE = 30;
    public static final int FO_PER_GLASS = 8;

    public static final int FL_TYPE = 0;
    public static final int ML_TYPE = 1;

    private int amountIntake;

    public int getAmountIntake() {
        return amountIntake;
    }

    public void setAmountIntake(int intake) {
        amountIntake = intake;
    }

    /**
     * Builds a fixed-indent fragment: amount 12 gives <water_info>, <amount>12</amount> and
     * </water_info> on three tab-indented lines.
     */
    public String getXMLBackupString() {
        String xml = "\t\t\t\t<water_info>\n";
        String value = "\t\t\t\t\t<amount>"+amountIntake+"</amount>\n";
        xml = xml + value;
        xml = xml + "\t\t\t\t</water_info>\n";

        return xml;
    }

    /**
     * optInt yields 0 when amount is missing or not numeric; a null object leaves the current
     * amount unchanged.
     */
    public void setDetailsFromJSONObject(JSONObject obj) {
        if ( obj != null )
            amountIntake = obj.optInt("amount");
    }

    public JSONObject getOtherDataJSON() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("amount",amountIntake);
            return obj;
        } catch (JSONException exp) {
            exp.printStackTrace();
        }
        return null;
    }

    /**
     * For example, 8 stored becomes 240 in ML mode and stays 8 in FL mode.
     */
    public static int getConvertedWater(int amount) {
        if ( DbInfo.getWaterIntakeUnit() == Water.ML_TYPE ) { // millilitres
            return amount * Water.FO_ML_CONVERSION_VALUE;
        } else {
            return amount;
        }
    }

    /**
     * Reverses the ML conversion with integer division, so 250 becomes 8 and any remainder under
     * 30 is dropped.
     */
    public static int getWaterInFlOz(int convertedValue) {
        return convertedValue / Water.FO_ML_CONVERSION_VALUE;
    }

    /**
     * Zero or negative intake gives an empty string; getZeroWaterString shows an explicit zero
     * instead.
     */
    public static String getWaterIntakeString(int waterIntake) {
        if (waterIntake > 0)
        {
            int displayAmount = getConvertedWater(waterIntake);
            if(DbInfo.getWaterIntakeUnit()==Water.ML_TYPE)//millilitres
                return CommonUtils.getCommonContext().getString(R.string.water_ml_shortcut, displayAmount);
            else
                return CommonUtils.getCommonContext().getString(R.string.water_fl_oz_shortcut, displayAmount);

        } else {
            return "";
        }
    }

    public static String getWaterIntakeWithCupsString(int waterIntake) {
        if (waterIntake > 0) {
            int amountInUnits = getConvertedWater (waterIntake);
            // Cups are computed from the unconverted amount, so the count is the same in both
            // units.
            int cups = getWaterInCups(waterIntake);
            if ( DbInfo.getWaterIntakeUnit() == Water.ML_TYPE) { //millilitres
                return CommonUtils.getCommonContext().getString(R.string.ml_cups_text ,amountInUnits, cups);
            } else {
                return CommonUtils.getCommonContext().getString(R.string.fl_oz_cups_text ,amountInUnits, cups);
            }

        } else {
            return "";
        }
    }

    public static String getZeroWaterString() {
        if (DbInfo.getWaterIntakeUnit() == Water.ML_TYPE) { //millilitres
            return CommonUtils.getCommonContext().getString(R.string.water_ml_shortcut, 0);
        }
        else {
            return CommonUtils.getCommonContext().getString(R.string.water_fl_oz_shortcut, 0);

        }

    }

    /**
     * 0.125 is one eighth, matching FO_PER_GLASS, and the cast truncates, so 20 gives 2.
     */
    public static int getWaterInCups(int waterIntake) {
        // one cup is 8 fl oz
        return (int) (waterIntake * 0.125);
    }
}
