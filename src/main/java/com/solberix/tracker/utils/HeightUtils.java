/*
 * Converts heights between the unit shown to the user and the stored unit, inches. In imperial
 * mode (TemperatureWeightUtils.isLbs()) values pass through unchanged; otherwise centimetres are
 * divided or multiplied by 2.54. The class also formats heights and splits or joins feet and
 * inches.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.util.Pair;

import com.solberix.tracker.R;

import java.util.Locale;

public class HeightUtils {

    public static String getHeightUnitLabel(Context context) {
        return TemperatureWeightUtils.isLbs() ?
                context.getString(R.string.pregnancy_delivered_height_in) : context.getString(R.string.pregnancy_delivered_height_cm);
    }

    public static String getHeightUnitAbbr(Context context) {
        return TemperatureWeightUtils.isLbs() ?
                context.getString(R.string.in_text) : context.getString(R.string.cm_text);
    }

    /**
     * In metric mode 170 cm is stored as about 66.93, and getHeight turns it back into 170 within
     * float rounding.
     */
    public static float getHeightForDb(float heightInCm) {
        return TemperatureWeightUtils.isLbs() ? heightInCm : heightCmToInches(heightInCm);
    }

    public static float getHeight(float heightFromDb) {
        return TemperatureWeightUtils.isLbs() ? heightFromDb : heightInchesToCm(heightFromDb);
    }

    /**
     * Formats with two decimals in the default locale, so the decimal separator follows that
     * locale.
     */
    public static String getHeightForString(float heightFromDb) {
        return String.format(Locale.getDefault(), "%.2f", getHeight(heightFromDb));
    }
    public static String getFeetInchHeightString(int feet, int inch) {
        return getFeetHeightString(feet) + " " + getInchHeightString(inch);
    }

    public static String getInchHeightString(int inch) {
        return Integer.toString(inch) + "\"";
    }

    public static String getFeetHeightString(int feet) {
        return Integer.toString(feet) + "'";
    }

    /**
     * Example: 70 gives (5, 10); a negative input gives negative feet and inches.
     */
    public static Pair<Integer, Integer> convertHeightToFeetInches(int totalInches) {
        int feet = totalInches / 12;
        int inch =  totalInches % 12;
        return new Pair<>(feet, inch);
    }

    public static int convertHeightToInches(int feet, int inches) {
        return (feet * 12) + inches;
    }

    private static float heightInchesToCm(float heightInInch) {
        return (heightInInch * 2.54f);
    }

    private static float heightCmToInches(float heightInCm) {
        return (heightInCm / 2.54f);
    }
}
