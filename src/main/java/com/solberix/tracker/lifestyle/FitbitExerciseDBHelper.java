/*
 * Reads and writes rows of the fitbit_exercises table, which pairs an act_id with an exercise
 * name, and serializes the whole table as XML fragments for backup. Every method fetches the
 * database from the application on each call and falls back to -1, 0 or an empty string when none
 * is open; isExercisePresent builds on getExerciseNameForActId.
 */
package com.solberix.tracker.lifestyle;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

public class FitbitExerciseDBHelper {

    public static final String TABLE_NAME = "fitbit_exercises";

    /**
     * Returns the new row id, or -1 both when SQLiteDatabase.insert fails and when no database is
     * open; _id is left for the database to assign.
     */
    public static long insertExercise(String actId, String name) {
        ContentValues exerciseValues = new ContentValues();

        exerciseValues.put("act_id", actId);
        exerciseValues.put("name", name);

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (null != db) {
            return db.insert(TABLE_NAME, null, exerciseValues);
        }

        return -1;
    }

    /**
     * Writes the caller's _id instead of letting the database choose one, with the same -1 results
     * as insertExercise.
     */
    public static long insertExerciseWithId(int id, String actId, String name) {
        ContentValues exerciseValues = new ContentValues();
        exerciseValues.put("_id", id);
        exerciseValues.put("act_id", actId);
        exerciseValues.put("name", name);

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (null != db) {
            return db.insert(TABLE_NAME, null, exerciseValues);
        }

        return -1;
    }

    /**
     * Renames every row whose act_id matches and returns how many rows changed, so 0 means no
     * match or no database.
     */
    public static int updateExercise(String actId, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (null != db) {
            return db.update(TABLE_NAME, values, "act_id=?", new String[]{actId});
        }

        return 0;
    }

    /**
     * A row whose name is null or empty counts as absent, the same as a missing row.
     */
    public static boolean isExercisePresent(String actId) {
        String exerciseName = getExerciseNameForActId(actId);

        return exerciseName != null && exerciseName.length() > 0;
    }

    public static String getExerciseNameForActId(String actId) {
        String exerciseString = "";
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (null != db) {
            String selectStatement = "SELECT name from " + TABLE_NAME + " WHERE act_id = ?";
            Cursor cursor = db.rawQuery(selectStatement, new String[]{actId});

            if (null != cursor) {
                // Keeps the name from the last matching row, so duplicate act_ids resolve to
                // whichever row the query returns last; a NULL name comes back as null.
                while (cursor.moveToNext()) {
                    exerciseString = cursor.getString(cursor.getColumnIndex("name"));
                }

                cursor.close();
            }
        }

        return exerciseString;
    }

    public static String getBackupXMLString() {
        String backupString = "";
        StringBuilder builder = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        if (null != db) {
            String selectStatement = "SELECT * from " + TABLE_NAME;
            Cursor cursor = db.rawQuery(selectStatement, null);

            if (null != cursor) {
                while (cursor.moveToNext()) {
                    String actId = cursor.getString(cursor.getColumnIndex("act_id"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));

                    // keep stored text from breaking out of its element or CDATA section
                    if (actId != null)
                        actId = actId.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    if (name != null)
                        name = name.replace("]]>", "]]]]><![CDATA[>");

                    // Null columns are concatenated as the text "null". A name "a]]>b" becomes
                    // "a]]]]><![CDATA[>b", which closes and reopens CDATA so that a reader gets
                    // "a]]>b" back.
                    String xmlString = "<act_id>" + actId + "</act_id>" + "<name><![CDATA[" + name + "]]></name>";
                    builder.append("<fitbit_exercise>");
                        builder.append(xmlString);
                    builder.append("</fitbit_exercise>");
                }

                backupString = builder.toString();
                cursor.close();
            }
        }

        // Empty when the table has no rows or no database is open; the fragments have no enclosing
        // root element.
        return backupString;
    }
}
