/*
 * Keeps one shared SQLite helper for a local table of standard exercises, which is created
 * together with a unique index on std_id. getInstance builds the helper from the application
 * context, and getDatabase opens and caches one writable handle that close releases.
 * replaceContentsWithDataFromServer clears the table and refills it from a JSON array inside one
 * transaction, turning each element into a StandardExercise that is stored through that class's
 * own save. isDBEmpty and clearDatabase go through the same cached handle, so they run inside that
 * open transaction.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.StandardExercise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExercisesSqliteHelper extends SQLiteOpenHelper {

    private static final String dbNameFromAssets = "empty_exercises_android.db";
    private static final String DB_NAME = "standard_exercises.db";
    private static final int DB_VERSION = 1;

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static ExercisesSqliteHelper instance;

    public static ExercisesSqliteHelper getInstance() {
        if (instance == null) {
            instance = new ExercisesSqliteHelper(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
        }
        return instance;
    }

    private final Context myContext;

    /**
     * Cached by getDatabase; it stays null if opening failed, so each later getDatabase call tries
     * again.
     */
    private SQLiteDatabase sqLiteDatabase;

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The table and its index are created in one transaction, so a failure leaves neither
            // behind; the unique index makes a second row with the same std_id fail to insert.
            db.beginTransaction();
            db.execSQL("CREATE TABLE exercises (_id integer PRIMARY KEY,\n" +
                    "                std_id integer,\n" +
                    "                met float,\n" +
                    "        kind integer,\n" +
                    "        name text,\n" +
                    "        description text,\n" +
                    "        keywords text\n" +
                    "        );");
            db.execSQL("CREATE UNIQUE INDEX idx_exercises_std_id ON exercises (std_id);");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void close() {
        // The cached handle is closed before the helper's own close runs.
        if (sqLiteDatabase != null) sqLiteDatabase.close();
        super.close();
    }

    /**
     * Returns null when opening throws SQLiteException; clearDatabase and
     * replaceContentsWithDataFromServer check for that null before they use the handle.
     */
    public SQLiteDatabase getDatabase() {
        if (sqLiteDatabase == null) {
            try {
                sqLiteDatabase = this.getWritableDatabase();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return sqLiteDatabase;
    }

    private ExercisesSqliteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.myContext = context;
    }

    /**
     * Any failure counts as empty, including a null handle or a missing table; a COUNT of 0 also
     * returns true.
     */
    public boolean isDBEmpty() {
        SQLiteDatabase db = getDatabase();
        try {
            Cursor mCursor = db.rawQuery("SELECT COUNT(*) from exercises", null);
            mCursor.moveToFirst();
            int icount = mCursor.getInt(0);
            mCursor.close();

            return icount <= 0;
        } catch (Exception e) {
            return true;
        }
    }

    public void clearDatabase() {
        if (getDatabase() == null) return;
        getDatabase().delete( "exercises", null, null);
    }

    /**
     * An empty string stores nothing. Each element's "id" is copied to "std_id" so the server id
     * lands in the uniquely indexed column; a missing "id" makes get throw JSONException, which
     * the caller catches.
     */
    private void saveServerDataAsDBEntries(String resultFromServer) throws JSONException {
        if (resultFromServer.length() <= 0) return;

        JSONArray jArray = new JSONArray(resultFromServer);
        for (int i = 0; i < jArray.length(); i++) {
            JSONObject jsonObject = jArray.optJSONObject(i);
            jsonObject.put("std_id", jsonObject.get("id"));

            StandardExercise standardExercise = StandardExercise.createWithJSONObject(jsonObject);
            standardExercise.save();
        }
    }

    /**
     * Returns true only when the transaction is marked successful; on a JSON or SQLite error
     * endTransaction rolls back, so the old rows remain. Example: "[]" or "" clears the table,
     * inserts nothing and returns true.
     */
    public boolean replaceContentsWithDataFromServer(String resultFromServer) {
        DisplayLogger.instance().debugLog(true, "**** ExercisesSqliteHelper", "replaceContentsWithDataFromServer");
        SQLiteDatabase db = getDatabase();
        if(db == null) return false;
        boolean fail = false;
        try {
            db.beginTransaction();

            // The delete is skipped when the table already reads as empty.
            if (!isDBEmpty()) clearDatabase();
            saveServerDataAsDBEntries(resultFromServer);
            db.setTransactionSuccessful();
        } catch (SQLiteException | JSONException e) {
            DisplayLogger.instance().debugLog(true, "ExerciseSqliteHelper", "replaceContentsWithDataFromServer exception->" + e.getMessage());
            // Error in between database transaction
            fail = true;
        } finally {
            db.endTransaction();
        }

        return !fail;
    }
}
