/*
 * Represents one Fitbit activity with its local row id, activity id and name, and forwards storage
 * to FitbitExerciseDBHelper. A new instance starts with empty strings and row id -1 until
 * setProperties or the factory fills it.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.lifestyle.FitbitExerciseDBHelper;

public class FitbitExercise {
    private int rowId;
    private String actId, name;
    public static final String LOG_ID_KEY = "fb_log_id", ACT_ID_KEY = "fb_act_id";

    public FitbitExercise() {
        actId = "";
        name = "";
        rowId = -1;
    }

    public static FitbitExercise createFitbitExercise(int rowId, String actId, String name) {
        FitbitExercise fitbitExercise = new FitbitExercise();
        fitbitExercise.setProperties(rowId, actId, name);
        return fitbitExercise;
    }

    public void setProperties(int rowId, String actId, String name) {
        this.rowId = rowId;
        this.actId = actId;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Leaves the row id to the helper, unlike insertWithId, which passes rowId explicitly.
     */
    public void insert() {
        FitbitExerciseDBHelper.insertExercise(actId, name);
    }

    public void insertWithId() {
        FitbitExerciseDBHelper.insertExerciseWithId(rowId, actId, name);
    }

    public void update() {
        FitbitExerciseDBHelper.updateExercise(actId, name);
    }
}
