/*
 * Holds one set of lifestyle notes in five lists: exercise, nutrition, sleep, step and water
 * entries. From them it derives totals, localized calendar summary strings, CalendarNote objects,
 * an XML backup fragment and JSON arrays. The total methods feed every summary and note builder,
 * so what a note shows depends only on the current list contents. Lists are filled by the setters,
 * by setProperties copying another instance, or by getLifestyleAttributes parsing a JSON string,
 * and each of these clears a list before filling it. String building goes through
 * CommonUtils.getCommonContext(), so those methods need that context to be available.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lifestyle {
    /**
     * The five lists are never reassigned. Setters and parsing clear and refill them in place, so
     * a list returned by a getter stays the live list and reflects later changes.
     */
    private final ArrayList<Exercise> exerciseNoteList = new ArrayList<>();
    private final ArrayList<Nutrition> nutritionNoteList = new ArrayList<>();
    private final ArrayList<Sleep> sleepNoteList = new ArrayList<>();
    private final ArrayList<Step> stepNoteList = new ArrayList<>();
    private final ArrayList<Water> waterNoteList = new ArrayList<>();

    public static final int WATER_UNIT = 0;

    public static final float CALORIE_GOAL = 2000.0f;
    public static final int STEPS_GOAL = 5000;
    public static final int SLEEP_GOAL = 28_800;
    public static final int WATER_GOAL = 64;

    public Lifestyle() {}

    /**
     * Clears every list first, then copies the element references from the other instance's lists,
     * so the note objects are shared by both instances rather than duplicated.
     */
    public void setProperties(Lifestyle lifestyle){
        resetAllContents();

        exerciseNoteList.addAll(lifestyle.getExerciseNoteList());
        nutritionNoteList.addAll(lifestyle.getNutritionNoteList());
        sleepNoteList.addAll(lifestyle.getSleepNoteList());
        stepNoteList.addAll(lifestyle.getStepNoteList());
        waterNoteList.addAll(lifestyle.getWaterNoteList());
    }

    public void resetAllContents(){
        exerciseNoteList.clear();
        nutritionNoteList.clear();
        sleepNoteList.clear();
        stepNoteList.clear();
        waterNoteList.clear();
    }
    /**
     * Returns the internal list itself, so adding or removing through it changes this Lifestyle's
     * totals, notes and backups.
     */
    public ArrayList<Exercise> getExerciseNoteList() {
        return exerciseNoteList;
    }

    public ArrayList<Nutrition> getNutritionNoteList() {
        return nutritionNoteList;
    }

    public ArrayList<Sleep> getSleepNoteList() {
        return sleepNoteList;
    }

    public ArrayList<Step> getStepNoteList() {
        return stepNoteList;
    }

    public ArrayList<Water> getWaterNoteList() {
        return waterNoteList;
    }

    /**
     * Clear-then-addAll keeps the same list object: the argument's elements are copied by
     * reference and the argument list itself is not kept.
     */
    public void setExerciseNoteList(ArrayList<Exercise> exerciseNotes){
        this.exerciseNoteList.clear();
        this.exerciseNoteList.addAll(exerciseNotes);
    }

    public void setNutritionNoteList(ArrayList<Nutrition> nutritionNotes){
        this.nutritionNoteList.clear();
        this.nutritionNoteList.addAll(nutritionNotes);
    }

    public void setSleepNoteList(ArrayList<Sleep> sleepNotes){
        this.sleepNoteList.clear();
        this.sleepNoteList.addAll(sleepNotes);
    }

    public void setStepNoteList(ArrayList<Step> stepNotes){
        this.stepNoteList.clear();
        this.stepNoteList.addAll(stepNotes);
    }

    public void setWaterNoteList(ArrayList<Water> waterNotes){
        this.waterNoteList.clear();
        this.waterNoteList.addAll(waterNotes);
    }

    /**
     * Builds the combined one-line summary in the order sleep, calories, steps with distance, each
     * exercise, then water. A part is added only when its formatted value is non-empty, and
     * calories only when above zero. Every added part, the last included, is followed by ", ", so
     * 351 calories plus one exercise gives the calories text, ", ", the exercise text and a
     * closing ", ".
     */
    public String getLifeStyleCalendarSummaryNote(){
        StringBuilder s = new StringBuilder();
        String sleepData = Sleep.convertToHoursMinute(getTotalSleep());
        if(sleepData.length() > 0) {
            s.append(CommonUtils.getCommonContext().getString(R.string.sleep_hours_calendar_display, sleepData));
            s.append(", ");
        }

        float totalCaloriesConsumed = getTotalCaloriesConsumed();
        if(totalCaloriesConsumed > 0.0f) {
            s.append(CommonUtils.getCommonContext().getString(R.string.nutrition_calories_consumed_calendar_display, totalCaloriesConsumed));
            s.append(", ");
        }

        // Steps and distance are shown together, so the distance appears only when the step count
        // string is non-empty.
        String totalSteps = Step.getStepsCountString(getTotalSteps());
        if(totalSteps.length() > 0) {
            s.append(totalSteps);
            s.append(" ");
            s.append("(");
            s.append(Step.getDistanceCountString(getTotalDistance()));
            s.append(")");
            s.append(", ");
        }

        // Exercises have no emptiness check; every entry contributes its display text and a
        // separator.
        for(int i = 0; i < exerciseNoteList.size(); i++){
            s.append(exerciseNoteList.get(i).getCalendarDisplay());
            s.append(", ");
        }

        String totalWater = Water.getWaterIntakeString(getTotalWaterAmount());
        if (totalWater.length() > 0) {
            s.append(totalWater);
            s.append(" ");
            s.append(CommonUtils.getCommonContext().getString(R.string.water_text));
            s.append(", ");
        }

        return s.toString();
    }

    /**
     * Gives the same sleep text as the combined summary but without a separator, or an empty
     * string when the formatted duration is empty.
     */
    public String getSleepCalendarSummaryNote(){
        StringBuilder s = new StringBuilder();
        String sleepData = Sleep.convertToHoursMinute(getTotalSleep());
        if(sleepData.length() > 0) {
            s.append(CommonUtils.getCommonContext().getString(R.string.sleep_hours_calendar_display, sleepData));
        }

        return s.toString();
    }

    /**
     * Unlike the summary string, the note is built even when the duration text is empty, so a note
     * is always returned.
     */
    public CalendarNote getSleepCalendarNote(){
        CalendarNote calendarNote;

        String sleepData = Sleep.convertToHoursMinute(getTotalSleep());
        calendarNote = CalendarNote.CalendarNoteBuilder.build("0", CalendarNote.NOTE_TYPE.SLEEP_TYPE.getIntValue(), CommonUtils.getCommonContext().getString(R.string.sleep_hours_value, sleepData), "sleep");
        calendarNote.setSubtextValue(CommonUtils.getCommonContext().getString(R.string.sleep_text));

        return calendarNote;
    }

    public String getCaloriesConsumedCalendarSummaryNote(){
        StringBuilder s = new StringBuilder();

        float totalCaloriesConsumed = getTotalCaloriesConsumed();
        if(totalCaloriesConsumed > 0.0f) {
            s.append(CommonUtils.getCommonContext().getString(R.string.nutrition_calories_consumed_calendar_display, totalCaloriesConsumed));
        }

        return s.toString();
    }

    public CalendarNote getCaloriesCalendarNote(){
        CalendarNote calendarNote;

        // The value text is the float total concatenated with "", so a total of 351 becomes
        // "351.0".
        calendarNote = CalendarNote.CalendarNoteBuilder.build("0", CalendarNote.NOTE_TYPE.CALORIES_CONSUMED_TYPE.getIntValue(), getTotalCaloriesConsumed() + "", "calories");

        calendarNote.setSubtextValue(CommonUtils.getStringOfId(R.string.nutrition_calories_consumed_text));
        return calendarNote;
    }

    public String getStepsCalendarSummaryNote(){
        StringBuilder s = new StringBuilder();

        String totalSteps = Step.getStepsCountString(getTotalSteps());
        if(totalSteps.length() > 0) {
            s.append(totalSteps);
            s.append(" ");
            s.append("(");
            s.append(Step.getDistanceCountString(getTotalDistance()));
            s.append(")");
        }

        return s.toString();
    }

    /**
     * Built even with no step entries, with the formatted distance as its subtext.
     */
    public CalendarNote getStepsCalendarNote(){
        CalendarNote calendarNote;

        String totalSteps = Step.getStepsCountString(getTotalSteps());
        calendarNote = CalendarNote.CalendarNoteBuilder.build("0", CalendarNote.NOTE_TYPE.STEPS_TYPE.getIntValue(), totalSteps, "steps");
        calendarNote.setSubtextValue(Step.getDistanceCountString(getTotalDistance()));

        return calendarNote;
    }

    /**
     * Each exercise display is followed by ", " and the final two characters are then deleted, so
     * "Run, Swim, " becomes "Run, Swim". With no exercises the builder is empty and nothing is
     * deleted.
     */
    public String getExerciseCalendarSummaryNote(){
        StringBuilder s = new StringBuilder();

        for(int i = 0; i < exerciseNoteList.size(); i++){
            s.append(exerciseNoteList.get(i).getCalendarDisplay());
            s.append(", ");
        }

        if(s.length() > 0)
            s.delete(s.length()-2, s.length());

        return s.toString();
    }

    /**
     * Creates one CalendarNote per exercise in list order, titled with the exercise name and
     * subtitled with its calories text. An empty list gives an empty result.
     */
    public ArrayList<CalendarNote> getExerciseCalendarNotesList(){
        ArrayList<CalendarNote> calendarNotes = new ArrayList<>();
        CalendarNote calendarNote;
        Exercise exercise;
        int size = exerciseNoteList.size();
        for(int i = 0; i < size; i++){
            exercise = exerciseNoteList.get(i);
            calendarNote = CalendarNote.CalendarNoteBuilder.build("0", CalendarNote.NOTE_TYPE.EXERCISE_TYPE.getIntValue(), exercise.getName(), "exercise");
            calendarNote.setSubtextValue(exercise.getCaloriesValueWithCaloriesString());
            calendarNotes.add(calendarNote);
        }

        return calendarNotes;
    }

    /**
     * Compares names ignoring case, so "run" finds "Run", and returns on the first match. A null
     * caption never matches.
     */
    public boolean doesExerciseExist(String caption){
        for(Exercise exercise : exerciseNoteList){
            if(exercise.getName().equalsIgnoreCase(caption))
                return true;
        }

        return false;
    }

    public String getWaterCalendarSummaryNote(){
        StringBuilder s = new StringBuilder();

        String totalWater = Water.getWaterIntakeString(getTotalWaterAmount());
        if(totalWater.length() > 0) {
            s.append(totalWater);
            s.append(" ");
            s.append(CommonUtils.getCommonContext().getString(R.string.water_text));
        }

        return s.toString();
    }

    /**
     * Like the other single notes, this is created even when the water total formats to an empty
     * string.
     */
    public CalendarNote getWaterCalendarNote(){
        CalendarNote calendarNote;

        String totalWater = Water.getWaterIntakeString(getTotalWaterAmount());
        calendarNote = CalendarNote.CalendarNoteBuilder.build("0", CalendarNote.NOTE_TYPE.WATER_TYPE.getIntValue(), totalWater, "water");
        calendarNote.setSubtextValue(CommonUtils.getCommonContext().getString(R.string.water_text));

        return calendarNote;
    }

    /**
     * Emits one wrapper element per non-empty list in the fixed order sleep, nutrition, exercise,
     * step, water. Each wrapper sits at three tabs of indent around the entries' own XML. An
     * instance with no notes yields an empty string.
     */
    public String getXMLBackupString(){
        StringBuilder s = new StringBuilder();

        if(sleepNoteList.size() > 0) {
            s.append("\t\t\t<sleep_infos>\n");
            for (Sleep sleep : sleepNoteList) {
                s.append(sleep.getXMLBackupString());
            }
            s.append("\t\t\t</sleep_infos>\n");
        }

        if(nutritionNoteList.size() > 0) {
            s.append("\t\t\t<nutrition_infos>\n");
            for (Nutrition nutrition : nutritionNoteList) {
                s.append(nutrition.getXMLBackupString());
            }
            s.append("\t\t\t</nutrition_infos>\n");
        }

        if(exerciseNoteList.size() > 0) {
            s.append("\t\t\t<exercise_infos>\n");
            for(Exercise exercise : exerciseNoteList){
                s.append(exercise.getXMLBackupString());
            }
            s.append("\t\t\t</exercise_infos>\n");
        }

        if(stepNoteList.size() > 0) {
            s.append("\t\t\t<step_infos>\n");
            for (Step step : stepNoteList) {
                s.append(step.getXMLBackupString());
            }
            s.append("\t\t\t</step_infos>\n");
        }

        if(waterNoteList.size() > 0) {
            s.append("\t\t\t<water_infos>\n");
            for (Water water : waterNoteList) {
                s.append(water.getXMLBackupString());
            }
            s.append("\t\t\t</water_infos>\n");
        }

        return s.toString();
    }

    /**
     * Runs the five section parsers on the same text, in order. Each parses the whole string on
     * its own, so a failure in one section does not stop the others.
     */
    public void getLifestyleAttributes(String detailJSON){
        getExerciseInfoAttributes(detailJSON);
        getNutritionInfoAttributes(detailJSON);
        getSleepInfoAttributes(detailJSON);
        getStepInfoAttributes(detailJSON);
        getWaterInfoAttributes(detailJSON);
    }

    /**
     * Entries whose JSON form is null are skipped, so the array can be shorter than the list.
     */
    public JSONArray getExerciseJSONObject() {
        JSONArray jsonArray = new JSONArray();
        for(Exercise exercise : exerciseNoteList) {
            if (exercise.getJSONDetails() != null)
                jsonArray.put(exercise.getJSONDetails());
        }

        return jsonArray;
    }

    public JSONArray getNutritionJSONObject() {
        JSONArray jsonArray = new JSONArray();
        for(Nutrition nutrition : nutritionNoteList) {
            JSONObject otherDataJSON = nutrition.getOtherDataJSON();
            if (otherDataJSON != null)
                jsonArray.put(otherDataJSON);
        }

        return jsonArray;
    }

    public JSONArray getSleepJSONObject() {
        JSONArray jsonArray = new JSONArray();
        for(Sleep sleep : sleepNoteList) {
            JSONObject otherDataJSON = sleep.getOtherDataJSON();
            if (otherDataJSON != null) {
                DisplayLogger.instance().debugLog(false, "Lifestyle", "getSleepJSONObject-> " + otherDataJSON.toString());
                jsonArray.put(otherDataJSON);
            }
        }

        return jsonArray;
    }

    public JSONArray getStepJSONObject() {
        JSONArray jsonArray = new JSONArray();
        for(Step step : stepNoteList) {
            JSONObject otherDataJSON = step.getOtherDataJSON();
            if (otherDataJSON != null)
                jsonArray.put(otherDataJSON);
        }

        return jsonArray;
    }

    public JSONArray getWaterJSONObject() {
        JSONArray jsonArray = new JSONArray();
        for(Water water : waterNoteList) {
            JSONObject otherDataJSON = water.getOtherDataJSON();
            if (otherDataJSON != null)
                jsonArray.put(otherDataJSON);
        }

        return jsonArray;
    }

    /**
     * True as soon as any one of the five lists has at least one entry.
     */
    public boolean hasContents(){
        return (exerciseNoteList.size() > 0 || nutritionNoteList.size() > 0 || sleepNoteList.size() > 0 ||
                stepNoteList.size() > 0 || waterNoteList.size() > 0);
    }

    /**
     * Each entry's calories are rounded to the nearest whole number before adding. For example,
     * 250.4 and 100.4 give 250 + 100 = 350, not the raw 350.8.
     */
    public float getTotalCaloriesConsumed(){
        float sum = 0.0f;

        for (Nutrition nutrition : nutritionNoteList){
            sum += Math.round(nutrition.getCalories());
        }

        return sum;
    }

    /**
     * Durations are added as seconds into a long.
     */
    public long getTotalSleep(){
        long sum = 0L;
        for(Sleep sleep : sleepNoteList)
            sum += sleep.getSleepDurationInSeconds();

        return sum;
    }

    public int getTotalSteps(){
        int sum = 0;
        for(Step step : stepNoteList)
            sum += step.getCount();

        return sum;
    }

    /**
     * Adds each step entry's distance independently of its count.
     */
    public float getTotalDistance(){
        float sum = 0.0f;
        for(Step step : stepNoteList)
            sum += step.getDistance();

        return sum;
    }

    public int getTotalWaterAmount(){
        int sum = 0;
        for(Water water : waterNoteList)
            sum += water.getAmountIntake();

        return sum;
    }

    public float getTotalCaloriesBurned(){
        float sum = 0.0f;
        for(Exercise exercise : exerciseNoteList)
            sum += exercise.getCalories();

        return sum;
    }

    public float getTotalExerciseMinutes(){
        float sum = 0.0f;
        for(Exercise exercise : exerciseNoteList)
            sum += exercise.getMinutes();

        return sum;
    }

    /**
     * Touches the exercise list only when the text contains "exercise_infos" anywhere; otherwise
     * the list keeps its earlier contents. When the key is present, the text is parsed, the list
     * is cleared and each array element becomes a new Exercise. A JSONException is printed and
     * swallowed. If it comes before the clear, the list is unchanged; if it comes inside the loop,
     * the list holds only the entries read before it. A null string throws NullPointerException
     * from contains, which is not caught.
     */
    private void getExerciseInfoAttributes(String detailJSON){
        int i;
        try {
            if(detailJSON.contains("exercise_infos")) {
                JSONObject jsonObj = new JSONObject(detailJSON);
                JSONArray jsonArray = jsonObj.getJSONArray("exercise_infos");
                JSONObject jObj;
                Exercise exercise;

                this.exerciseNoteList.clear();

                for (i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    jObj = jsonArray.getJSONObject(i);
                    exercise = new Exercise();
                    exercise.setDetailsFromJSONObject(jObj);

                    this.exerciseNoteList.add(exercise);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the exercise parser, keyed on "nutrition_infos" and building Nutrition
     * entries.
     */
    private void getNutritionInfoAttributes(String detailJSON){
        int i;
        try {
            if(detailJSON.contains("nutrition_infos")) {
                JSONObject jsonObj = new JSONObject(detailJSON);
                JSONArray jsonArray = jsonObj.getJSONArray("nutrition_infos");
                JSONObject jObj;
                Nutrition nutrition;

                this.nutritionNoteList.clear();

                for (i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    jObj = jsonArray.getJSONObject(i);
                    nutrition = new Nutrition();
                    nutrition.setDetailsFromJSONObject(jObj);

                    this.nutritionNoteList.add(nutrition);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the exercise parser, keyed on "sleep_infos" and building Sleep entries.
     */
    private void getSleepInfoAttributes(String detailJSON){
        int i;
        try {
            if(detailJSON.contains("sleep_infos")) {
                JSONObject jsonObj = new JSONObject(detailJSON);
                JSONArray jsonArray = jsonObj.getJSONArray("sleep_infos");
                JSONObject jObj;
                Sleep sleep;

                this.sleepNoteList.clear();

                for (i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    jObj = jsonArray.getJSONObject(i);
                    sleep = new Sleep();
                    sleep.setDetailsFromJSONObject(jObj);

                    this.sleepNoteList.add(sleep);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the exercise parser, keyed on "step_infos" and building Step entries.
     */
    private void getStepInfoAttributes(String detailJSON){
        int i;
        try {
            if(detailJSON.contains("step_infos")) {
                JSONObject jsonObj = new JSONObject(detailJSON);
                JSONArray jsonArray = jsonObj.getJSONArray("step_infos");
                JSONObject jObj;
                Step step;

                this.stepNoteList.clear();

                for (i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    jObj = jsonArray.getJSONObject(i);
                    step = new Step();
                    step.setDetailsFromJSONObject(jObj);

                    this.stepNoteList.add(step);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as the exercise parser, keyed on "water_infos" and building Water entries.
     */
    private void getWaterInfoAttributes(String detailJSON){
        int i;
        try {
            if(detailJSON.contains("water_infos")) {
                JSONObject jsonObj = new JSONObject(detailJSON);
                JSONArray jsonArray = jsonObj.getJSONArray("water_infos");
                JSONObject jObj;
                Water water;

                this.waterNoteList.clear();

                for (i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    jObj = jsonArray.getJSONObject(i);
                    water = new Water();
                    water.setDetailsFromJSONObject(jObj);

                    this.waterNoteList.add(water);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
