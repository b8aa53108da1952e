/*
 * Builds the JSON payloads that a chart view needs for one of nine metric kinds, and works out
 * summary figures and period windows for paging between charts. A caller first runs
 * gatherDataForChart to snapshot periods, settings, moods, symptoms, pills and ovulations.
 * getDataForDisplayInChart then merges that snapshot with notes fetched for the ranges between
 * period starts and with per-kind axis options. Axis bounds and symptom labels are cached in the
 * single shared instance and reused until resetMaxMinValues or cleanup clears them. The other
 * public methods read notes directly to compute averages, a goal string, an exercise sentence and
 * a per-day exercise summary for the current week.
 */
package com.solberix.tracker.charts.activity;

import androidx.core.util.Pair;

import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartDataManager {

    /**
     * The single shared instance, created on the first getInstance call. All cached bounds, labels
     * and selector data below live on it, so they persist across uses until they are cleared.
     */
    private static ChartDataManager instance;

    /**
     * Options template used by each chart kind. Each get*Options method copies it by reparsing its
     * string form, so the per-kind keys put on the copy never reach the template.
     */
    private final JSONObject commonOptionsObject;
    /**
     * Snapshot built by gatherDataForChart and reused by every getDataForDisplayInChart call until
     * cleanup sets it to null. Notes are added only to per-call copies of it.
     */
    private JSONObject paramsExceptForNotes;
    /**
     * Labels for symptom levels 0 to 3, built once from string resources and kept until cleanup.
     */
    private JSONObject yLabelsObject;

    /**
     * Set only by setSymptomDataFromSelector. It must be set before a symptoms chart is requested,
     * because getSymptomsOptions iterates it.
     */
    private ArrayList<String> selectedSymptomIds;
    private JSONObject symptomIdColorMap;

    /**
     * -1 marks a bound as not yet computed. maxValueFloat is shared by nutrition, exercise and
     * exercise_min, so whichever of these runs first fixes the bound the others read until a
     * reset.
     */
    private float minWeight, maxWeight, minTemp, maxTemp, maxValueFloat;
    /**
     * Shared in the same way by steps, sleep and water.
     */
    private int maxValueInt;

    private ChartDataManager() {
        commonOptionsObject = new JSONObject();
        try {
            commonOptionsObject.put("platform", "android");
            commonOptionsObject.put("mode", "continuous");
            commonOptionsObject.put("max_date_today", true);
            commonOptionsObject.put("fixed_height", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Bounds start at -1 so that the first options call for each kind computes them from
        // stored data.
        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
    }

    /**
     * Creates the instance on first use. Later calls return the same object, together with
     * whatever caches it already holds.
     */
    public static ChartDataManager getInstance() {
        if (instance == null) {
            instance = new ChartDataManager();
        }
        return instance;
    }

    /**
     * Clears the bounds, the labels and the params snapshot but keeps the symptom selection. The
     * next chart must therefore call gatherDataForChart again before getDataForDisplayInChart.
     */
    public void cleanup() {
        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
        yLabelsObject = null;
        paramsExceptForNotes = null;
    }

    /**
     * Clears only the axis bounds, so they are recomputed on the next options call while the
     * params snapshot and the symptom labels stay.
     */
    public void resetMaxMinValues(){
        minWeight = -1;
        maxWeight = -1;
        minTemp = -1;
        maxTemp = -1;
        maxValueFloat = -1;
        maxValueInt = -1;
    }

    /**
     * Must run before getDataForDisplayInChart, because it rebuilds the params snapshot that
     * getDataParams copies.
     */
    public void gatherDataForChart(String kind) {
        gatherParamsDataExceptNotes(kind);
    }

    /**
     * Returns a map with three keys: params is the snapshot plus notes as a JSON string,
     * options_object holds the per-kind axis options, and period_dates_array holds the sorted
     * start dates. A kind outside the switch leaves options_object null, and its notes then carry
     * only their dates.
     */
    public Map<String, Object> getDataForDisplayInChart(String kind, ArrayList<Periods> periods, int startChartOn) {

        JSONObject mOptionsObject = null;
        switch (kind) {
            case "weight":
                mOptionsObject = getWeightOptions(startChartOn);
                break;

            case "temperature":
                mOptionsObject = getTemperatureOptions(startChartOn);
                break;

            case "symptoms":
                mOptionsObject = getSymptomsOptions(startChartOn);
                break;

            case "steps":
                mOptionsObject = getStepsOptions(startChartOn);
                break;

            case "sleep":
                mOptionsObject = getSleepOptions(startChartOn);
                break;

            case "nutrition":
                mOptionsObject = getNutritionOptions(startChartOn);
                break;

            case "water":
                mOptionsObject = getWaterOptions(startChartOn);
                break;

            case "exercise":
                mOptionsObject = getExerciseOptions(startChartOn);
                break;

            case "exercise_min":
                mOptionsObject = getExerciseMinOptions(startChartOn);
                break;
        }

        //need to display only those notes which are for periods, not all notes
        ArrayList<Integer> datesArrayForYyyymmddForPeriods = new ArrayList<>(periods.size());
        // The dates are collected and sorted in ascending order because getNotesParams treats each
        // date as the start of a range that ends the day before the next date.
        for (Periods period : periods) {
            datesArrayForYyyymmddForPeriods.add(period.getYyyymmdd());
        }

        if (datesArrayForYyyymmddForPeriods.size() > 1) {
            Collections.sort(datesArrayForYyyymmddForPeriods);
        }

        String params = getDataParams(kind, datesArrayForYyyymmddForPeriods);

        Map<String, Object> valuesMap = new HashMap<>();
        valuesMap.put("params", params);
        // Stored as a JSONObject, not a string, unlike params.
        valuesMap.put("options_object", mOptionsObject);
        valuesMap.put("period_dates_array", datesArrayForYyyymmddForPeriods);

        return valuesMap;
    }

    /**
     * Copies the cached snapshot through its string form and adds a notes array, so the snapshot
     * itself never holds per-call notes. paramsExceptForNotes must already be built. On a
     * JSONException the result is the empty string.
     */
    private String getDataParams(String kind, ArrayList<Integer> datesArrayForYyyymmddForPeriods) {
        String jsonStr = "";

        JSONArray notesArrayForAllPeriods = getNotesParams(kind, datesArrayForYyyymmddForPeriods);
        try {
            JSONObject mPrimaryObject = new JSONObject(paramsExceptForNotes.toString());
            mPrimaryObject.put("notes", notesArrayForAllPeriods);

            jsonStr = mPrimaryObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Walks the sorted start dates in pairs. For each start it collects the notes from that start
     * up to the day before the next start, and all of them go into one flat array. An empty date
     * list gives an empty array.
     */
    private JSONArray getNotesParams(String kind, ArrayList<Integer> datesArrayForYyyymmddForPeriods) {
        JSONArray notesArrayForCurrentPeriod = new JSONArray();
        int subsequentIndex;
        int indexSize = datesArrayForYyyymmddForPeriods.size();

        int nextDate;
        int currentDate, nextDateForDb;
        for (int i = 0; i < indexSize; i++) {
            currentDate = datesArrayForYyyymmddForPeriods.get(i);
            subsequentIndex = i + 1;
            if (subsequentIndex < indexSize) {
                nextDate = datesArrayForYyyymmddForPeriods.get(subsequentIndex);
            } else {
                nextDate = 0;
            }

            // A zero date has no real start, so its range runs from 60 days before today up to
            // today.
            if (currentDate == 0) {
                nextDateForDb = CommonUtils.getTodayYyyyMmDd();
                Calendar mCalendar = CommonUtils.getTodayCalendar();
                // The range starts 60 days before today.
                mCalendar.add(Calendar.DATE, -60);
                currentDate = CalendarViewUtils.getYyyymmddFromCalendar(mCalendar);
            } else if (nextDate == 0) {
                Calendar mCalendar = CommonUtils.getTodayCalendar();
                mCalendar.set(Calendar.DAY_OF_MONTH, +60);
                nextDateForDb = CalendarViewUtils.getYyyymmddFromCalendar(mCalendar);
            } else {
                // Example: starts on the 1st and the 29th of a month give a first range from the
                // 1st to the 28th, so a note on the 29th falls only into the second range.
                Calendar mCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(nextDate);
                mCalendar.add(Calendar.DATE, -1);
                nextDateForDb = CalendarViewUtils.getYyyymmddFromCalendar(mCalendar);
            }

            // Each note becomes one object holding the metric for this kind plus its yyyymmdd. The
            // lifestyle kinds add the metric only when the note has lifestyle data.
            ArrayList<Ptnotes2> notesArrayForCurrentPeriodInDB = Ptnotes2.getPtnotes2Between(currentDate, nextDateForDb);
            JSONObject jsonObject;
            for (Ptnotes2 note : notesArrayForCurrentPeriodInDB) {
                jsonObject = new JSONObject();

                try {
                    switch (kind) {
                        case "weight":
                            jsonObject.put("weight", note.getWeight());
                            break;

                        case "temperature":
                            jsonObject.put("temp", note.getTemp());
                            break;

                        case "symptoms":
                            jsonObject.put("symptoms", note.getSymptoms());
                            break;

                        case "steps":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_steps", note.getLifestyleNote().getTotalSteps());
                            }
                            break;

                        case "sleep":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_sleep_secs", note.getLifestyleNote().getTotalSleep());
                            }
                            break;

                        case "nutrition":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_nutrition_kcals", note.getLifestyleNote().getTotalCaloriesConsumed());
                            }
                            break;

                        case "water":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_water_fl_oz", note.getLifestyleNote().getTotalWaterAmount());
                            }
                            break;

                        case "exercise":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_exercise_kcals", note.getLifestyleNote().getTotalCaloriesBurned());
                            }
                            break;

                        case "exercise_min":
                            if (note.hasLifestyleData()) {
                                jsonObject.put("total_exercise_mins", note.getLifestyleNote().getTotalExerciseMinutes());
                            }
                            break;
                    }

                    // Put after the switch, so an object carries its day even when no metric was
                    // added.
                    jsonObject.put("yyyymmdd", note.getYyyymmdd());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DisplayLogger.instance().debugLog(true, "CDM", "jsonObject->" + jsonObject.toString());

                notesArrayForCurrentPeriod.put(jsonObject);
            }
        }
        return notesArrayForCurrentPeriod;
    }

    private void gatherParamsDataExceptNotes(String kind) {
        // Replaced on each call. If a JSONException is thrown partway, the keys added before it
        // stay in place.
        paramsExceptForNotes = new JSONObject();

        try {
            JSONObject dbInfoParams = DbInfo.getAllDbInfoJSONObject();

            // The TTC flag is stored as 1 or 0 rather than as a boolean.
            int ttcMode = TTCManager.isTTCModeEnabled() ? 1 : 0;
            dbInfoParams.put("TTCModeKey", ttcMode);

            // For water, the intake unit is filled in only when the stored settings lack it, so a
            // stored value is never overwritten.
            if (kind.equalsIgnoreCase("water")) {
                if(!dbInfoParams.has("WaterIntakeUnitKey")) {
                    dbInfoParams.put("WaterIntakeUnitKey", DbInfo.getWaterIntakeUnit());
                }
            }

            paramsExceptForNotes.put("periods", Periods.getAllPeriodsJSONArrayAsc());
            paramsExceptForNotes.put("settings", dbInfoParams);
            paramsExceptForNotes.put("moods", Moods.getAllMoodsInJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("symptoms", Symptoms.getAllSymptomsJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("pills", Pill.getAllPillsJSONArrayOrderByIDAsc());
            paramsExceptForNotes.put("ovulations", TTCOvulation.getAllTTCOvulationsInJSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the caller's list and map references as given. getSymptomsOptions reads them on each
     * call.
     */
    public void setSymptomDataFromSelector(ArrayList<String> selectedSymptomIds, JSONObject symptomIdColorMap) {
        this.selectedSymptomIds = selectedSymptomIds;
        this.symptomIdColorMap = symptomIdColorMap;
    }

    //return the last 2 period starts
    public ArrayList<Periods> getPeriodsForStart() {
        return Periods.getLatestPeriodsStartOfCount(2);
    }

    /**
     * Finds the start before currentDate and the cycle at or before startDate, falling back to the
     * last start, then returns the start periods between those two. The list is empty when no
     * start comes before currentDate or no end period is found.
     */
    public ArrayList<Periods> getPeriodsForLeft(int currentDate, int startDate) {
        ArrayList<Periods> mPeriodsData = new ArrayList<>(2);

        //clicking on 'left' should display 2 charts before the left chart
        //so find the latest period before currentDate and the last period before the end of that chart
        Periods prePeriod = Periods.getPeriodBeforePeriodStartDate(currentDate);
        if (prePeriod != null) {
            Periods previousPeriod = Periods.getImmediateCycleBeforeOrEqual(startDate);
            if (previousPeriod == null) {
                previousPeriod = Periods.getLastPeriodStart();
            }

            if (previousPeriod != null) {
                mPeriodsData.addAll(Periods.getStartPeriodsBetween(prePeriod.getYyyymmdd(), previousPeriod.getYyyymmdd()));
            }
        }

        return mPeriodsData;
    }

    /**
     * Mirrors getPeriodsForLeft going forward. It runs from the cycle at or before currentDate to
     * the first start after endDate, or to the last start when none follows. It is empty when no
     * cycle covers currentDate.
     */
    public ArrayList<Periods> getPeriodsForRight(int currentDate, int endDate) {
        ArrayList<Periods> mPeriodsData = new ArrayList<>(2);
        Periods currentPeriod = Periods.getImmediateCycleBeforeOrEqual(currentDate);
        if (currentPeriod != null) {
            Periods nextPeriod = Periods.getPeriodStartAfterPeriodStartDate(endDate);
            if (nextPeriod == null) {
                nextPeriod = Periods.getLastPeriodStart();
            }

            if (nextPeriod != null) {
                mPeriodsData.addAll(Periods.getStartPeriodsBetween(currentPeriod.getYyyymmdd(), nextPeriod.getYyyymmdd()));
            }
        }

        return mPeriodsData;
    }

    /**
     * Bounds come from all saved weights, computed once and then cached. Example: weights 58 and
     * 71 with goal 65 give 58 to 71, and with goal 75 they give 58 to 75. With no weights, min
     * stays -1 and max becomes the goal, so the next call computes them again.
     */
    private JSONObject getWeightOptions(int startChartOn) {
        float weightGoal = DbInfo.getWeightGoal();
        if (minWeight == -1 || maxWeight == -1) {
            ArrayList<Float> temperaturesArrayInDb = TemperatureWeightUtils.getAllWeightSaved();
            if (temperaturesArrayInDb.size() > 1) {
                Collections.sort(temperaturesArrayInDb);
                minWeight = temperaturesArrayInDb.get(0);
                maxWeight = temperaturesArrayInDb.get(temperaturesArrayInDb.size() - 1);
            } else if (temperaturesArrayInDb.size() == 1) {
                minWeight = temperaturesArrayInDb.get(0);
                maxWeight = temperaturesArrayInDb.get(0);
            }

            // Raising the max to the goal keeps the goal line inside the axis.
            maxWeight = maxWeight > weightGoal ? maxWeight : weightGoal;
        }

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "weight");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", minWeight);
            mOptionsObject.put("max_value", maxWeight);
            mOptionsObject.put("goal", weightGoal);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    /**
     * Uses the same caching as weight but with no goal adjustment. With no saved temperatures both
     * bounds stay -1 and are sent as -1.
     */
    private JSONObject getTemperatureOptions(int startChartOn) {
        if (minTemp == -1 || maxTemp == -1) {
            ArrayList<Float> temperaturesArrayInDb = TemperatureWeightUtils.getAllTemperaturesSaved();
            Collections.sort(temperaturesArrayInDb);

            if (temperaturesArrayInDb.size() > 1) {
                Collections.sort(temperaturesArrayInDb);
                minTemp = temperaturesArrayInDb.get(0);
                maxTemp = temperaturesArrayInDb.get(temperaturesArrayInDb.size() - 1);
            } else if (temperaturesArrayInDb.size() == 1) {
                minTemp = temperaturesArrayInDb.get(0);
                maxTemp = temperaturesArrayInDb.get(0);
            }
        }

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "temp");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", minTemp);
            mOptionsObject.put("max_value", maxTemp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    /**
     * Builds the labels only while yLabelsObject is null, then turns each selected symptom ID
     * string into an integer.
     */
    private JSONObject getSymptomsOptions(int startChartOn) {
        if (yLabelsObject == null) {
            yLabelsObject = new JSONObject();
            try {
                yLabelsObject.put("0", CommonUtils.getStringOfId(R.string.none));
                yLabelsObject.put("1", CommonUtils.getStringOfId(R.string.light));
                yLabelsObject.put("2", CommonUtils.getStringOfId(R.string.medium));
                yLabelsObject.put("3", CommonUtils.getStringOfId(R.string.heavy));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        JSONObject mOptionsObject = null;
        JSONArray symptomsToShowArray;
        try {
            symptomsToShowArray = new JSONArray();
            for (String symptomId : selectedSymptomIds) {
                // Integer.valueOf throws NumberFormatException on an ID that is not a number, and
                // the JSONException catch below does not handle that.
                symptomsToShowArray.put(Integer.valueOf(symptomId));
            }

            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "symptoms");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("y_labels_map", yLabelsObject);
            mOptionsObject.put("symptoms_to_show", symptomsToShowArray);
            mOptionsObject.put("symptoms_colors_map", symptomIdColorMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    private JSONObject getStepsOptions(int startChartOn) {

        int stepGoal = DbInfo.getStepsGoal();

        //do not calculate maxStep if it has already been calculated just switch the period
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "maxValueInt->" + maxValueInt);
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "stepGoal->" + stepGoal);

        // The max is computed only while maxValueInt is -1. Example: totals 4000 and 12000 with
        // goal 10000 give 12000, and no totals give the goal. The axis starts at 0 and steps by
        // 1000.
        if (maxValueInt == -1) {
            ArrayList<Integer> stepsList = Ptnotes2.getAllTotalStepNotes();

            Collections.sort(stepsList);
            if (stepsList.size() > 1) {

                int lastStep = stepsList.get(stepsList.size() - 1);
                maxValueInt = lastStep > stepGoal ? lastStep : stepGoal;
            } else if (stepsList.size() == 1) {
                int lastStep = stepsList.get(0);
                maxValueInt = lastStep > stepGoal ? lastStep : stepGoal;
            } else {
                maxValueInt = stepGoal;
            }
        }

        DisplayLogger.instance().debugLog(true, "ChartDataManager", "after assigning maxStep->" + maxValueInt);

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "step");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", 0);
            mOptionsObject.put("max_value", maxValueInt);
            mOptionsObject.put("goal", stepGoal);
            mOptionsObject.put("yincrement", 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    private JSONObject getSleepOptions(int startChartOn) {

        int sleepGoal = DbInfo.getSleepGoal();

        //do not calculate maxSleep if it has already been calculated just switch the period
        DisplayLogger.instance().debugLog(true, "ChartDataManager", "maxValueInt->" + maxValueInt);

        if (maxValueInt == -1) {
            // Sleep totals are seconds stored as longs and narrowed with intValue. The max is the
            // larger of the top total and the goal, and getLifestyleGoalString also treats that
            // goal as seconds.
            ArrayList<Long> sleepList = Ptnotes2.getAllTotalSleepNotes();
            Collections.sort(sleepList);

            if (sleepList.size() > 1) {
                int lastSleep = sleepList.get(sleepList.size() - 1).intValue();
                maxValueInt = lastSleep > sleepGoal ? lastSleep : sleepGoal;
            } else if (sleepList.size() == 1) {
                int lastSleep = sleepList.get(0).intValue();
                maxValueInt = lastSleep > sleepGoal ? lastSleep : sleepGoal;
            } else {
                maxValueInt = sleepGoal;
            }
        }

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "sleep");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", 0);
            mOptionsObject.put("max_value", maxValueInt);
            mOptionsObject.put("goal", sleepGoal);
            mOptionsObject.put("yincrement", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    private JSONObject getNutritionOptions(int startChartOn) {

        float calorieGoal = DbInfo.getCalorieIntakeGoal();

        // Same rule as steps, applied to calories as floats. The bound is stored in maxValueFloat,
        // which the exercise charts also read.
        if (maxValueFloat == -1) {
            ArrayList<Float> nutritionList = Ptnotes2.getAllTotalNutritionNotes();
            Collections.sort(nutritionList);

            if (nutritionList.size() > 1) {
                float lastCalorie = nutritionList.get(nutritionList.size() - 1);
                maxValueFloat = lastCalorie > calorieGoal ? lastCalorie : calorieGoal;
            } else if (nutritionList.size() == 1) {
                float lastCalorie = nutritionList.get(0);
                maxValueFloat = lastCalorie > calorieGoal ? lastCalorie : calorieGoal;
            } else {
                maxValueFloat = calorieGoal;
            }
        }

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "nutrition");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", 0);
            mOptionsObject.put("max_value", maxValueFloat);
            mOptionsObject.put("goal", calorieGoal);
            mOptionsObject.put("yincrement", 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    private JSONObject getWaterOptions(int startChartOn) {

        int waterGoal = DbInfo.getWaterIntakeGoal();

        // Same rule applied to stored water totals. The axis steps by 8.
        if (maxValueInt == -1) {

            ArrayList<Integer> waterList = Ptnotes2.getAllTotalWaterNotes();
            Collections.sort(waterList);

            if (waterList.size() > 1) {
                int lastWater = waterList.get(waterList.size() - 1);
                maxValueInt = lastWater > waterGoal ? lastWater : waterGoal;
            } else if (waterList.size() == 1) {
                int lastWater = waterList.get(0);
                maxValueInt = lastWater > waterGoal ? lastWater : waterGoal;
            } else {
                maxValueInt = waterGoal;
            }
        }

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "water");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", 0);
            mOptionsObject.put("max_value", maxValueInt);
            mOptionsObject.put("goal", waterGoal);
            mOptionsObject.put("yincrement", 8);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    private JSONObject getExerciseOptions(int startChartOn) {

        // No goal applies here, so the max is simply the highest stored calories burned, or 0 when
        // there are none.
        if (maxValueFloat == -1) {
            ArrayList<Float> exerciseList = Ptnotes2.getAllTotalExerciseCaloriesBurnedNotes();
            Collections.sort(exerciseList);

            if (exerciseList.size() > 1) {
                maxValueFloat = exerciseList.get(exerciseList.size() - 1);
            } else if (exerciseList.size() == 1) {
                maxValueFloat = exerciseList.get(0);
            } else {
                maxValueFloat = 0;
            }

        }

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "exercise");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", 0);
            mOptionsObject.put("max_value", maxValueFloat);
            mOptionsObject.put("goal", 0);//not applicable for exercise
            mOptionsObject.put("yincrement", 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    private JSONObject getExerciseMinOptions(int startChartOn) {

        // Same as getExerciseOptions but over stored exercise minutes, with an axis step of 15.
        if (maxValueFloat == -1) {
            ArrayList<Float> exerciseList = Ptnotes2.getAllTotalExerciseMinutes();
            Collections.sort(exerciseList);

            if (exerciseList.size() > 1) {
                maxValueFloat = exerciseList.get(exerciseList.size() - 1);
            } else if (exerciseList.size() == 1) {
                maxValueFloat = exerciseList.get(0);
            } else {
                maxValueFloat = 0;
            }
        }

        JSONObject mOptionsObject = null;

        try {
            mOptionsObject = new JSONObject(commonOptionsObject.toString());
            mOptionsObject.put("kind", "exercise_min");
            mOptionsObject.put("start_chart_on", startChartOn);
            mOptionsObject.put("min_value", 0);
            mOptionsObject.put("max_value", maxValueFloat);
            mOptionsObject.put("goal", 0);//not applicable for exercise
            mOptionsObject.put("yincrement", 15);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return mOptionsObject;
    }

    /**
     * Formats the stored goal for display. Nutrition drops its fraction through the int cast.
     * Sleep turns seconds into whole hours by integer division, so 27000 becomes 7 followed by a
     * space. Kinds not listed, such as temperature, return an empty string.
     */
    public String getLifestyleGoalString(String kind) {

        switch (kind) {
            case "weight":
                return DbInfo.getWeightGoal() + "";

            case "steps":
                return DbInfo.getStepsGoal() + "";

            case "nutrition":
                return (int) DbInfo.getCalorieIntakeGoal() + "";

            case "water":
                return Water.getWaterIntakeString(DbInfo.getWaterIntakeGoal());

            case "sleep":
                return (DbInfo.getSleepGoal() / 3600) + " ";
        }

        return "";
    }

    public int getAverageStepsForPeriod() {
        Periods lastPeriod = Periods.getLastPeriodStart();
        int totalSteps = 0;
        if (lastPeriod != null) {
            Calendar mCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
            Calendar todayCalendar = CommonUtils.getTodayCalendar();
            // The +1 counts today, so a start nine days ago divides by ten. Days without notes
            // still count in the divisor.
            int daysBetween = CalendarViewUtils.getDifferenceInDaysWithoutAbs(todayCalendar, mCalendar) + 1;//difference should include today

            int today = CommonUtils.getTodayYyyyMmDd();

            ArrayList<Ptnotes2> mNotes = Ptnotes2.getPtnotes2Between(lastPeriod.getYyyymmdd(), today);
            Lifestyle lifestyleNote;
            for (Ptnotes2 note : mNotes) {
                lifestyleNote = note.getLifestyleNote();
                if (lifestyleNote != null) {
                    totalSteps += lifestyleNote.getTotalSteps();
                }
            }

            if (daysBetween > 0) {
                // Integer division truncates the average. With no period on record the method
                // returns 0.
                totalSteps /= daysBetween;
            }
        }

        return totalSteps;
    }

    /**
     * Sums the calories from lifestyle notes between 30 days ago and today, then always divides by
     * 30, so days without data lower the average.
     */
    public int getAverageCalorieIntakeForPastMonth() {
        int totalCalories = 0;
        Calendar todayCalendar = CommonUtils.getTodayCalendar();
        todayCalendar.add(Calendar.DATE, -30);
        int previousMonthDate = CalendarViewUtils.getYyyymmddFromCalendar(todayCalendar);
        int today = CommonUtils.getTodayYyyyMmDd();

        ArrayList<Ptnotes2> notesList = Ptnotes2.getNotesWithLifestyleBetween(previousMonthDate, today);
        Lifestyle lifestyleInDay;
        for (Ptnotes2 note : notesList) {
            lifestyleInDay = note.getLifestyleNote();
            if (lifestyleInDay != null) {
                totalCalories += lifestyleInDay.getTotalCaloriesConsumed();
            }
        }

        return totalCalories / 30;
    }

    public int getAverageSleepForPastMonth() {
        int totalSleep = 0;
        Calendar todayCalendar = CommonUtils.getTodayCalendar();
        todayCalendar.add(Calendar.DATE, -30);
        int previousMonthDate = CalendarViewUtils.getYyyymmddFromCalendar(todayCalendar);
        int today = CommonUtils.getTodayYyyyMmDd();

        ArrayList<Ptnotes2> notesList = Ptnotes2.getNotesWithLifestyleBetween(previousMonthDate, today);
        Lifestyle lifestyleInDay;
        for (Ptnotes2 note : notesList) {
            lifestyleInDay = note.getLifestyleNote();
            if (lifestyleInDay != null) {
                totalSleep += lifestyleInDay.getTotalSleep();
            }
        }

        // Sleep totals are in seconds. The sum becomes whole hours first and is then divided by
        // 30. Example: 756000 seconds is 210 hours, which gives 7.
        return (totalSleep / (60 * 60)) / 30;
    }

    /**
     * Uses the same 30-day window and fixed divisor of 30 as the calorie average.
     */
    public int getAverageWaterForPastMonth() {
        int totalWater = 0;
        Calendar todayCalendar = CommonUtils.getTodayCalendar();
        todayCalendar.add(Calendar.DATE, -30);
        int previousMonthDate = CalendarViewUtils.getYyyymmddFromCalendar(todayCalendar);
        int today = CommonUtils.getTodayYyyyMmDd();

        ArrayList<Ptnotes2> notesList = Ptnotes2.getNotesWithLifestyleBetween(previousMonthDate, today);
        Lifestyle lifestyleInDay;
        for (Ptnotes2 note : notesList) {
            lifestyleInDay = note.getLifestyleNote();
            if (lifestyleInDay != null) {
                totalWater += lifestyleInDay.getTotalWaterAmount();
            }
        }

        return totalWater / 30;
    }

    /**
     * Builds a sentence giving the average calories burned per day since the last period start and
     * the distinct exercise names. It returns an empty string when no period exists or no exercise
     * was logged.
     */
    public String getExerciseChartDataForCurrentCycle() {
        StringBuilder exercisePerformedList = new StringBuilder();
        String displayTV = "";
        Periods lastPeriod = Periods.getLastPeriodStart();
        if (lastPeriod != null) {
            Calendar mCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
            Calendar todayCalendar = CommonUtils.getTodayCalendar();
            int daysBetween = CalendarViewUtils.getDifferenceInDaysWithoutAbs(todayCalendar, mCalendar) + 1;//difference should include today

            int today = CommonUtils.getTodayYyyyMmDd();

            float totalKcal = 0;

            ArrayList<Ptnotes2> mNotes = Ptnotes2.getPtnotes2Between(lastPeriod.getYyyymmdd(), today);
            Lifestyle lifestyleNote;
            for (Ptnotes2 note : mNotes) {
                lifestyleNote = note.getLifestyleNote();
                if (lifestyleNote != null) {
                    for (Exercise exercise : lifestyleNote.getExerciseNoteList()) {
                        totalKcal += exercise.getCalories();

                        String exerciseName = exercise.getName();
                        // A name that is already listed as a whole entry is not added again.
                        if (!(", " + exercisePerformedList).contains(", " + exerciseName + ", ")) {
                            exercisePerformedList.append(exerciseName).append(", ");
                        }
                    }
                }
            }

            // The calories are averaged over every day since the start, including today, not only
            // over days with exercise.
            if (daysBetween > 0) {
                totalKcal /= daysBetween;
            }

            if (exercisePerformedList.length() > 0) {
                // Drops the trailing separator, then swaps the last comma for the localized word
                // for and. Example: "Yoga, Run, " becomes "Yoga, Run" and then "Yoga and Run". A
                // single name has no comma and stays as it is.
                exercisePerformedList.delete(exercisePerformedList.length() - 2, exercisePerformedList.length());
                int index = exercisePerformedList.lastIndexOf(",");
                if (index != -1) {
                    String and = " " + CommonUtils.getStringOfId(R.string.and_text);
                    exercisePerformedList.replace(index, index + 1, "").insert(index, and);
                }

                // The average is shown with two decimals, formatted in the device locale.
                displayTV = CommonUtils.getCommonContext().getString(
                        R.string.chart_exercise_burned_calories,
                        String.format(Locale.getDefault(), "%.2f", totalKcal),
                        exercisePerformedList.toString());
            }
        }

        return displayTV;
    }

    /**
     * Gets day of week, total burnt calories, total exercises for each day
     */
    public Map<String, Pair<Integer, Float>> getExerciseInformationForCurrentWeek() {
        // Entries are keyed "0" to "6" by day offset from the locale's first day of the week. Each
        // holds the exercise count and the calories burned. Days with no lifestyle note or no
        // exercises get no entry.
        Map<String, Pair<Integer, Float>> mMap = new HashMap<>();

        Calendar currentCalendar = Calendar.getInstance();
        // Truncating to midnight before moving to the first weekday keeps the millisecond
        // comparison in the loop lined up with the end day, which is six days later at the same
        // time.
        currentCalendar.set(Calendar.HOUR_OF_DAY, 0);
        currentCalendar.clear(Calendar.MINUTE);
        currentCalendar.clear(Calendar.SECOND);
        currentCalendar.clear(Calendar.MILLISECOND);
        currentCalendar.set(Calendar.DAY_OF_WEEK, currentCalendar.getFirstDayOfWeek());

        Calendar lastWeekCalendar = (Calendar) currentCalendar.clone();
        lastWeekCalendar.add(Calendar.DAY_OF_WEEK, 6);

        int dayCounter = 0;
        do {
            DisplayLogger.instance().debugLog(true, "CDM", "saving for daycounter->" + dayCounter);
            DisplayLogger.instance().debugLog(true, "CDM", "dayofweek->" + CalendarViewUtils.getYyyymmddFromCalendar(currentCalendar));
            Ptnotes2 ptNoteForLifestyle = Ptnotes2.getLifestyleNotesForDay(CalendarViewUtils.getYyyymmddFromCalendar(currentCalendar));

            if (ptNoteForLifestyle != null) {
                float totalBurnt = 0;
                int count = 0;

                for (Exercise exercise : ptNoteForLifestyle.getLifestyleNote().getExerciseNoteList()) {
                    totalBurnt += exercise.getCalories();
                    count++;
                }

                if (count > 0) {
                    mMap.put("" + dayCounter, new Pair<>(count, totalBurnt));
                }
            }

            // Moving ahead one day at a time until the end day is passed gives seven passes,
            // offsets 0 to 6.
            currentCalendar.add(Calendar.DAY_OF_WEEK, 1);
            dayCounter++;
        } while (currentCalendar.getTimeInMillis() <= lastWeekCalendar.getTimeInMillis());

        return mMap;
    }
}
