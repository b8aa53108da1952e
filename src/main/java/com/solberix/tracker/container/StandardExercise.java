/*
 * Represents one row of a reference exercise table: a standard id, a MET value, name, description,
 * keywords and a kind. It also provides SQLite access to that table through the database held by
 * ExercisesSqliteHelper. The constructor is private, so instances come only from the two
 * factories, one taking values and one a JSON object. save inserts a row. The static queries turn
 * rows back into new instances: all rows, rows whose name, description or keywords contain a
 * substring, or one column looked up by standard id. Each database method first checks for a null
 * database and then returns -1, an empty list, 0 or "" without running SQL.
 */
package com.solberix.tracker.container;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.utils.ExercisesSqliteHelper;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class StandardExercise implements Serializable {
    //Table name and columns
    private static final String TABLE_NAME = "exercises";
    public static final String STD_ID_COLUMN = "std_id";
    public static final String MET_COLUMN = "met";
    public static final String NAME_COLUMN = "name";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String KEYWORDS_COLUMN = "keywords";
    public static final String KIND_COLUMN = "kind";
    public static final String ID_COLUMN = "id";

    //Private Variables
    private int std_id = 0;
    private float met = 0;
    private String name = "";
    private String description = "";
    private String keywords = "";
    private int kind = 0;

    //Create Object using parameters
    public static StandardExercise createWithParams(final int std_id, final float met,
                                                    final String name, final String description,
                                                    final String keywords, final int kind){
        final StandardExercise standardExercise = new StandardExercise();
        standardExercise.setParameters(std_id, met, name, description, keywords, kind);
        return standardExercise;
    }

    //Create Object using JSON Object
    public static StandardExercise createWithJSONObject(final JSONObject detailsJSON){
        final StandardExercise standardExercise = new StandardExercise();
        standardExercise.setDetailsFromJSONObject(detailsJSON);
        return standardExercise;
    }

    //Hidden constructor
    private StandardExercise() { }

    //METHODS TO MODITY/SET/CHANGE ITEMS
    private void setParameters(final int std_id, final float met, final String name,
                              final String description, final String keywords, final int kind){
        this.std_id = std_id;
        this.met = met;
        this.name = name;
        this.description = description;
        this.keywords = keywords;
        this.kind = kind;
    }

    //Getter Methods
    public int getStdId(){ return std_id; }
    public float getMet(){ return met; }
    public String getName(){ return name; }
    public String getDescription(){ return description; }
    public String getKeywords(){ return keywords; }
    public int getKind() { return kind; }

    //Other Functions
    //Load details from JSON object
    public void setDetailsFromJSONObject(final JSONObject detailsJSON){
        // The JSON object must be non-null here. A missing met becomes NaN through optDouble,
        // missing strings become "", and missing ints become 0.
        setParameters(detailsJSON.optInt("std_id"),(float)detailsJSON.optDouble("met"),
                detailsJSON.optString("name"), detailsJSON.optString("description"),
                detailsJSON.optString("keywords"), detailsJSON.optInt("kind"));
    }

    /**
     * Values are keyed by the same column names the readers look up. insertOrThrow returns the new
     * row id and throws on a failed insert, so -1 here only means no database was available.
     */
    public long save(){
        final ContentValues values = new ContentValues();
        values.put(STD_ID_COLUMN, this.std_id);
        values.put(MET_COLUMN, this.met);
        values.put(NAME_COLUMN, this.name);
        values.put(DESCRIPTION_COLUMN, this.description);
        values.put(KEYWORDS_COLUMN, this.keywords);
        values.put(KIND_COLUMN, this.kind);

        // The database is fetched from the helper on every call rather than held by this class.
        final SQLiteDatabase database = ExercisesSqliteHelper.getInstance().getDatabase();
        if(database != null){
            long id = database.insertOrThrow(TABLE_NAME, null, values);
            return id;
        }
        return -1;
    }

    /**
     * Loads every row with no ordering clause, so list order is whatever SQLite returns.
     */
    public static ArrayList<StandardExercise> getAllList(){
        ArrayList<StandardExercise> results = new ArrayList<StandardExercise>();
        final SQLiteDatabase database = ExercisesSqliteHelper.getInstance().getDatabase();
        if(database != null){
            final String selectQuery = "SELECT * from "+TABLE_NAME;

            final Cursor cursor = database.rawQuery(selectQuery, null);
            if(cursor != null){
                while(cursor.moveToNext()){
                    // Column positions are looked up by name on each row, so the table's column
                    // order does not matter. The cursor is closed once the rows run out.
                    final StandardExercise exerciseInfo = StandardExercise.createWithParams(cursor.getInt(cursor.getColumnIndex(STD_ID_COLUMN)),
                            cursor.getFloat(cursor.getColumnIndex(MET_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(NAME_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(DESCRIPTION_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(KEYWORDS_COLUMN)),
                            cursor.getInt(cursor.getColumnIndex(KIND_COLUMN)));
                    results.add(exerciseInfo);
                }
                cursor.close();
            }
        }
        return results;
    }

    public static ArrayList<StandardExercise> searchExerciseNamesWithSearchText(String searchText){
        ArrayList<StandardExercise> nameSearchStandardExercise = new ArrayList<StandardExercise>();
        final SQLiteDatabase database = ExercisesSqliteHelper.getInstance().getDatabase();

        if(database != null) {
            // The text is wrapped as "%text%", so any name containing it matches. SQLite's LIKE
            // ignores ASCII letter case, and a % or _ in the text acts as a wildcard. The text is
            // a bound argument, not part of the SQL. The leading true makes the query DISTINCT
            // over all columns, so identical rows come back once, while the description and
            // keyword searches keep duplicates.
            Cursor cursor = database.query(true, TABLE_NAME, null, NAME_COLUMN + " LIKE ?", new String[]{"%" + searchText + "%"},
                    null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final StandardExercise exerciseInfo = StandardExercise.createWithParams(cursor.getInt(cursor.getColumnIndex(STD_ID_COLUMN)),
                            cursor.getFloat(cursor.getColumnIndex(MET_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(NAME_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(DESCRIPTION_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(KEYWORDS_COLUMN)),
                            cursor.getInt(cursor.getColumnIndex(KIND_COLUMN)));
                    nameSearchStandardExercise.add(exerciseInfo);
                }
                cursor.close();
            }
        }
        return nameSearchStandardExercise;
    }

    public static ArrayList<StandardExercise> searchExerciseDescriptionWithSearchText(String searchText){
        ArrayList<StandardExercise> descriptionSearchStandardExercise = new ArrayList<StandardExercise>();
        final SQLiteDatabase database = ExercisesSqliteHelper.getInstance().getDatabase();
        if(database != null) {
            // Uses the same substring matching as the name search, on the description column and
            // without DISTINCT.
            Cursor cursor = database.query(TABLE_NAME, null, DESCRIPTION_COLUMN + " like ?", new String[]{"%" + searchText + "%"},
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StandardExercise exerciseInfo = StandardExercise.createWithParams(cursor.getInt(cursor.getColumnIndex(STD_ID_COLUMN)),
                            cursor.getFloat(cursor.getColumnIndex(MET_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(NAME_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(DESCRIPTION_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(KEYWORDS_COLUMN)),
                            cursor.getInt(cursor.getColumnIndex(KIND_COLUMN)));
                    descriptionSearchStandardExercise.add(exerciseInfo);
                }
                cursor.close();
            }
        }
        return descriptionSearchStandardExercise;
    }

    public static ArrayList<StandardExercise> searchExerciseKeywordsWithSearchText(String searchText) {
        ArrayList<StandardExercise> keywordsSearchStandardExercise = new ArrayList<StandardExercise>();
        final SQLiteDatabase database = ExercisesSqliteHelper.getInstance().getDatabase();
        if (database != null) {
            // Works like the description search, on the keywords column. An empty search text
            // becomes "%%", which matches every row whose keywords are not NULL.
            Cursor cursor = database.query(TABLE_NAME, null, KEYWORDS_COLUMN + " like ?", new String[]{"%" + searchText + "%"},
                    null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    final StandardExercise exerciseInfo = StandardExercise.createWithParams(cursor.getInt(cursor.getColumnIndex(STD_ID_COLUMN)),
                            cursor.getFloat(cursor.getColumnIndex(MET_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(NAME_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(DESCRIPTION_COLUMN)),
                            cursor.getString(cursor.getColumnIndex(KEYWORDS_COLUMN)),
                            cursor.getInt(cursor.getColumnIndex(KIND_COLUMN)));
                    keywordsSearchStandardExercise.add(exerciseInfo);
                }
                cursor.close();
            }
        }
        return keywordsSearchStandardExercise;
    }

    /**
     * Returns 0.0 when no row has this standard id. If several rows do, the loop keeps
     * overwriting, so the last row returned wins.
     */
    public static float getMetValueForExercise(final int std_id){
        //Fetching met value from database table
        float metValue = 0.0f;
        final SQLiteDatabase database = ExercisesSqliteHelper.getInstance().getDatabase();
        if(database != null) {
            final String[] columns = new String[] { MET_COLUMN };
            final String whereClause = STD_ID_COLUMN + " = ?";
            Cursor cursor = database.query(TABLE_NAME, columns, whereClause, new String[]{Integer.toString(std_id)},
                    null, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()){
                    metValue = cursor.getFloat(cursor.getColumnIndex(MET_COLUMN));
                }
                cursor.close();
            }
        }
        return metValue;
    }

    /**
     * Does the same lookup as getMetValueForExercise for the name column. It returns "" when no
     * row matches, the last row's name when several do, and null if that name is NULL.
     */
    public static String getNameForExercise(final int std_id){
        // Fetching exercise name from standard exercise id
        String exerciseName = "";
        final SQLiteDatabase database = ExercisesSqliteHelper.getInstance().getDatabase();
        if(database != null) {
            final String[] columns = new String[] { NAME_COLUMN };
            final String whereClause = STD_ID_COLUMN + " = ?";
            Cursor cursor = database.query(TABLE_NAME, columns, whereClause, new String[]{Integer.toString(std_id)},
                    null, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()){
                    exerciseName = cursor.getString(cursor.getColumnIndex(NAME_COLUMN));
                }
                cursor.close();
            }
        }
        return exerciseName;
    }
}
