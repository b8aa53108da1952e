/*
 * Models one logged exercise entry. The entry comes from the standard catalogue, a custom entry,
 * HealthKit or Fitbit, and the type field records which. That type decides which id fields mean
 * anything, how the name is resolved, and which keys go into the JSON and XML backup forms. An
 * entry is filled by one of the setPropertiesFor* methods or by setDetailsFromJSONObject, and
 * getJSONDetails writes back the same keys, so the two round-trip. Calories are either stored as
 * given or derived by computeCalories from MET, body weight and duration. Name and MET are looked
 * up on first use and cached in their fields.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.lifestyle.FitbitExerciseDBHelper;
import com.solberix.tracker.lifestyle.HealthKitWorkoutInfo;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Exercise implements Serializable {
    public static final String LIFESTYLE_TYPE_NAME = "exercise";
    public static final String CALORIES_KEY = "calories";
    public static final String MINUTES_KEY = "minutes";
    public static final String NAME_KEY = "name";
    public static final String TYPE_KEY = "type";
    public static final String COMPUTE_MODE_KEY = "compute_mode";
    public static final String HK_KEY = "hk_type";

    public static final int EXERCISE_TYPE_STANDARD = 0;
    public static final int EXERCISE_TYPE_CUSTOM = 1;
    public static final int EXERCISE_TYPE_HEALTHKIT = 2;
    public static final int EXERCISE_TYPE_FITBIT = 3;

    private float calories;
    private float minutes;
    /**
     * MET intensity; zero or below means it has not been looked up yet, which is the trigger
     * getMet checks.
     */
    private float met;
    /**
     * Stays null until set or first resolved by getName; a custom entry stays null unless setName
     * is called.
     */
    private String name = null;
    private String fbLogId, fbActId;

    private int stdId, hkType;
    /**
     * One of the EXERCISE_TYPE_* constants; it selects the branch taken in the JSON, XML and name
     * methods.
     */
    private int type;
    private int computeMode = ComputeMode.AUTO.getIntValue();

    public void setPropertiesForStandard(int stdId, int computeMode, float minutes, float calories, int type) {
        this.stdId = stdId;
        this.computeMode = computeMode;
        this.minutes = minutes;
        this.calories = calories;
        this.type = type;
        // Fills met from the standard catalogue now, because computeCaloriesWithWeight reads the
        // field directly and would otherwise multiply by 0.
        getMet();
    }

    /**
     * Leaves met untouched, so unless setMet is called, computeCaloriesWithWeight gives 0 calories
     * for a HealthKit entry.
     */
    public void setPropertiesForHealthKit(int hkType, float minutes, float calories, int type) {
        this.hkType = hkType;
        this.minutes = minutes;
        this.calories = calories;
        this.type = type;
    }

    public void setPropertiesForFitbit(String fbLogId, String fbActId, float minutes, float calories, int type) {
        this.fbLogId = fbLogId;
        this.fbActId = fbActId;
        this.minutes = minutes;
        this.calories = calories;
        this.type = type;
    }

    public void setDetailsFromJSONObject(JSONObject exercise) {
        if (exercise == null) {
            return;
        }

        // optInt returns 0 for a missing key, so an object without a type is read as a standard
        // entry.
        int type = exercise.optInt(TYPE_KEY);

        // optDouble yields NaN for a missing minutes or calories key, and the cast keeps NaN; a
        // custom-type object matches no branch and leaves every field unchanged.
        if(type == Exercise.EXERCISE_TYPE_STANDARD) {
            setPropertiesForStandard(exercise.optInt("std_id"), exercise.optInt(COMPUTE_MODE_KEY), (float)exercise.optDouble(MINUTES_KEY), (float)exercise.optDouble(CALORIES_KEY), type);
        } else if(type == Exercise.EXERCISE_TYPE_HEALTHKIT) {
            setPropertiesForHealthKit(exercise.optInt(HK_KEY), (float)exercise.optDouble(MINUTES_KEY), (float)exercise.optDouble(CALORIES_KEY), type);
        } else if(type == Exercise.EXERCISE_TYPE_FITBIT) {
            setPropertiesForFitbit(exercise.optString(FitbitExercise.LOG_ID_KEY), exercise.optString(FitbitExercise.ACT_ID_KEY), (float)exercise.optDouble(MINUTES_KEY), (float)exercise.optDouble(CALORIES_KEY), type);
        }
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public void setMinutes(float minutes) {
        this.minutes = minutes;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMet(float met) {
        this.met = met;
    }

    public void setComputeMode(int computeMode) {
        this.computeMode = computeMode;
    }

    /**
     * Writes the type-specific ids first, then minutes, calories and type for every entry, so a
     * custom entry carries only those three keys; the keys mirror what setDetailsFromJSONObject
     * reads.
     */
    public JSONObject getJSONDetails() {
        try {
            JSONObject exerciseDetails = new JSONObject();

            if(type == EXERCISE_TYPE_STANDARD) {
                exerciseDetails.put("std_id", stdId);
                exerciseDetails.put(COMPUTE_MODE_KEY, computeMode);
            } else if(type == EXERCISE_TYPE_HEALTHKIT) {
                exerciseDetails.put(HK_KEY, hkType);
            } else if(type == EXERCISE_TYPE_FITBIT) {
                exerciseDetails.put(FitbitExercise.LOG_ID_KEY, fbLogId);
                exerciseDetails.put(FitbitExercise.ACT_ID_KEY, fbActId);
            }

            exerciseDetails.put(MINUTES_KEY, minutes);
            exerciseDetails.put(CALORIES_KEY, calories);
            exerciseDetails.put(TYPE_KEY, type);

            return exerciseDetails;
        } catch(JSONException e) {
            e.printStackTrace();
            // A failed put yields null instead of a partial object, so callers must handle null.
            return null;
        }
    }

    /**
     * Wraps the fields in an exercise_info element indented four tabs, with children at five tabs;
     * a custom entry matches no branch and produces only the empty wrapper.
     */
    public String getXMLBackupString() {
        String minutesXML = "\t\t\t\t\t<" + MINUTES_KEY + ">" + minutes + "</" + MINUTES_KEY + ">\n";
        String calorieXML = "\t\t\t\t\t<" + CALORIES_KEY + ">" + calories + "</" + CALORIES_KEY + ">\n";
        String typeXML = "\t\t\t\t\t<" + TYPE_KEY + ">" + type + "</" + TYPE_KEY + ">\n";

        StringBuilder exerciseXMLBuilder = new StringBuilder("\t\t\t\t<" + LIFESTYLE_TYPE_NAME + "_info>\n");

        if(type == EXERCISE_TYPE_STANDARD) {
            String stdIdXML = "\t\t\t\t\t<std_id>" + stdId + "</std_id>\n";
            String computeModeXML = "\t\t\t\t\t<" + COMPUTE_MODE_KEY + ">" + computeMode + "</" + COMPUTE_MODE_KEY + ">\n";
            exerciseXMLBuilder.append(minutesXML);
            exerciseXMLBuilder.append(calorieXML);
            exerciseXMLBuilder.append(typeXML);
            exerciseXMLBuilder.append(stdIdXML);
            exerciseXMLBuilder.append(computeModeXML);
        } else if(type == EXERCISE_TYPE_HEALTHKIT) {
            String hkTypeXML = "\t\t\t\t\t<" + HK_KEY + ">" + hkType + "</" + HK_KEY + ">\n";
            exerciseXMLBuilder.append(minutesXML);
            exerciseXMLBuilder.append(calorieXML);
            exerciseXMLBuilder.append(typeXML);
            exerciseXMLBuilder.append(hkTypeXML);
        } else if(type == EXERCISE_TYPE_FITBIT) {
            // The Fitbit ids are wrapped in CDATA so they are written verbatim without XML
            // escaping.
            String logIdXml = "\t\t\t\t\t<" + FitbitExercise.LOG_ID_KEY + "><![CDATA[" + fbLogId + "]]></" + FitbitExercise.LOG_ID_KEY + ">\n";
            String actIdXml = "\t\t\t\t\t<" + FitbitExercise.ACT_ID_KEY + "><![CDATA[" + fbActId + "]]></" + FitbitExercise.ACT_ID_KEY + ">\n";
            exerciseXMLBuilder.append(minutesXML);
            exerciseXMLBuilder.append(calorieXML);
            exerciseXMLBuilder.append(typeXML);
            exerciseXMLBuilder.append(logIdXml);
            exerciseXMLBuilder.append(actIdXml);
        }

        return exerciseXMLBuilder.append("\t\t\t\t</" + LIFESTYLE_TYPE_NAME + "_info>\n").toString();
    }

    public void computeCalories(int date) {
        // Picks a weight from the 30 days before the given date and delegates, so the result
        // depends on logged weight history.
        computeCaloriesWithWeight(TemperatureWeightUtils.getWeightForPast30DaysFromDateGiven(date));
    }

    public void computeCaloriesWithWeight(float weight) {
        DisplayLogger.instance().debugLog(true, "Exercise", "computeCalories weight given = " + weight);

        // The weight is taken in the user's chosen unit and converted to kilograms when that unit
        // is pounds.
        if(TemperatureWeightUtils.isLbs()) {
            weight = TemperatureWeightUtils.lbsToKg(weight);
        }
        // Calories = MET × kg × hours; for example, MET 8, 60 kg and 30 minutes give 8 × 60 × 0.5
        // = 240.
        calories = met * weight * (minutes / 60.0f);
    }

    public String getCaloriesString() {
        // Rounds to a whole number, so 240.6 becomes "241"; zero or negative calories give "0".
        if(calories > 0) {
            return String.format(Locale.ENGLISH, "%.0f", calories);
        }

        return "0";
    }

    public float getCalories() {
        return calories;
    }

    public String getCaloriesValueWithCaloriesString() {
        // The value is rounded before it is inserted, so 240.6 is shown as 241, while exactly 1
        // calorie selects the singular string.
        float calToStr = Float.valueOf(String.format(Locale.ENGLISH, "%.0f", calories)).floatValue();

        if (calories == 1) {
            return CommonUtils.getStringOfId(R.string.calorie_value);
        }

        return CommonUtils.getStringOfIdWithParams(R.string.calories_value, calToStr);
    }

    public String getCaloriesBurnedString() {

        if (calories == 1) {
            return CommonUtils.getStringOfId(R.string.exercise_1_calorie_burned_value);
        }

        // An entry with no calories shows nothing; other values are passed unrounded to the format
        // string.
        if (calories == 0) { // show nothing
            return "";
        }

        return CommonUtils.getStringOfIdWithParams(R.string.exercise_calories_burned_value, calories);
    }

    public float getMinutes() {
        return minutes;
    }

    public String getMinutesString() {
        // Exactly 1 uses the singular string; any other value is rounded to an int first, so 29.6
        // shows as 30.
        if(minutes == 1) {
            return CommonUtils.getStringOfId(R.string.exercise_1_minute_value);
        } else {
            int minToStr = Integer.valueOf(String.format(Locale.ENGLISH, "%.0f", minutes)).intValue();
            return CommonUtils.getStringOfIdWithParams(R.string.exercise_minutes_value, minToStr);
        }
    }

    public int getType() {
        return type;
    }

    public String getCalendarDisplay() {
        String exerciseDisplay;

        // Exactly 1 calorie pairs the name with the singular label; other values go through
        // getCaloriesValueWithCaloriesString.
        if (calories == 1) {
            exerciseDisplay = getName() + " - " + CommonUtils.getStringOfId(R.string.calorie_value);
        } else {
            exerciseDisplay = getName() + " - " + getCaloriesValueWithCaloriesString();
        }

        return exerciseDisplay;
    }

    public float getMet() {
        // Looks up by stdId whatever the type, and caches the result unless the lookup also
        // returns a non-positive value.
        if(met <= 0) {
            met = StandardExercise.getMetValueForExercise(stdId);
        }
        return met;
    }

    public String getName() {
        // Resolves the name once from the lookup matching type; later calls return the cached
        // value even after setFbActId changes the id.
        if(name == null) {
            if(type == EXERCISE_TYPE_STANDARD) {
                name = StandardExercise.getNameForExercise(stdId);
            } else if(type == EXERCISE_TYPE_HEALTHKIT) {
                name = HealthKitWorkoutInfo.getNameWithHkType(hkType);
            } else if(type == EXERCISE_TYPE_FITBIT) {
                name = FitbitExerciseDBHelper.getExerciseNameForActId(fbActId);
            }
        }

        return name;
    }

    public int getComputeMode() { return computeMode; }

    public String getFbActId() {
        return fbActId;
    }

    public String getFbLogId() {
        return fbLogId;
    }

    public void setFbActId(String fbActId) {
        this.fbActId = fbActId;
    }

    /**
     * Stored as its int value (AUTO 0, MANUAL 1) in computeMode, which defaults to AUTO and is
     * serialized only for standard entries.
     */
    public enum ComputeMode {
        AUTO(0),
        MANUAL(1);

        private int intValue;

        ComputeMode(int intValue) {
            this.intValue = intValue;
        }

        public int getIntValue() {
            return intValue;
        }
    }
}
