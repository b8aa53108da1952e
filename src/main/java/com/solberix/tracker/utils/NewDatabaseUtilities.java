/*
 * Wraps the app's SQLite database through SQLiteOpenHelper. It builds the schema from a bundled
 * SQL dump, migrates older schema versions step by step, and offers typed read and write helpers
 * for settings (db_info), moods, symptoms, pills, period rows, daily notes and ovulation rows.
 * Most queries and writes go through getDatabase(), which opens one writable handle on first use
 * and caches it. When no handle is available they fall back to an empty list, null, -1 or false.
 * Period and note writes report to DataChangeManager only after a row actually changed. Transfer
 * from an older file and XML import reuse the same insert helpers and skip periods and notes on
 * days that already hold a matching row.
 */
package com.solberix.tracker.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitExercise;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewDatabaseUtilities extends SQLiteOpenHelper {
	
	//The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.solberix.tracker.lite/databases/";   //for old database
 
    private static String DB_NAME_OLD = "ptracker_09-09-2011_android.jpg";
    private static String DB_NAME_OLD_OLD = "ptracker_09-09-2011_android.sqlite";
    
    /**
     * File name handed to SQLiteOpenHelper by the single-argument constructor; the helper creates
     * or opens it in the app's default database directory.
     */
    private static String DB_NAME = "ptracker_db_android.db";
    
    /**
     * SharedPreferences key that initDBTransfer sets to true once periods and notes from an older
     * file have been copied in.
     */
    public static final String DB_UPDATED = "DB_UPDATED1";
 
    //for old version 1.35+
    private static final int DB_VERSION_1_35 = 4;
    
    //for original version
    private static final int DB_VERSION_START = 3;
    
    
    /**
     * Schema versions that onUpgrade recognises as starting points; each is compared against the
     * version stored in the file before any upgrade step runs.
     */
    private static final int DB_VERSION_FIVE = 5;
    
    private static final int DB_VERSION_SEVEN = 7;

    private static final int DB_VERSION_EIGHT = 8;
    
    private static final int DB_VERSION_NINE = 9;
    
    /**
     * Version passed to SQLiteOpenHelper. When it is higher than the version stored in the file,
     * onUpgrade runs with the stored value. Raising it means adding the new step to the end of
     * every case in onUpgrade, so each starting version reaches the new schema.
     */
    private static final int CURRENT_DB_VERSION = DB_VERSION_NINE;
	
	/**
	 * Writable handle cached by getDatabase() and shared by every query and write in this class;
	 * it stays null until the first successful open.
	 */
	private SQLiteDatabase myDatabase; 

	/**
	 * Passes name, factory and version straight to SQLiteOpenHelper, so a caller can point this
	 * helper at a different file or version than the defaults.
	 */
	public NewDatabaseUtilities(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		Log.d("NewDatabaseUtilities", "constructor 1");
	}
	
	/**
	 * Uses DB_NAME and CURRENT_DB_VERSION. Nothing touches the file until getDatabase() or another
	 * open call.
	 */
	public NewDatabaseUtilities(Context context) {
		super(context, DB_NAME, null, CURRENT_DB_VERSION);
		
		Log.d("NewDatabaseUtilities", "constructor 2");
	}

	
	/**
	 * Copies periods and notes from an older database file into this one. The old rows are read
	 * fully into memory and the old handle is closed before anything is written, so only one
	 * database is open while inserting. A row is skipped when this database already holds a period
	 * of the same type on that day, or any note on that day, so running the transfer twice adds
	 * nothing. Each insert goes through insertPeriod or insertNote and so reaches
	 * DataChangeManager like a user edit.
	 */
	private void initDBTransfer(String oldDbName){
		Log.d("NewDatabaseUtilities", "initDBTransfer->" + oldDbName);
		//consolidate old periods and notes
		SQLiteDatabase oldDB = openDatabase(oldDbName);
		ArrayList<Periods> periods = getOldAllPeriods(oldDB);
		ArrayList<Ptnotes2> allPtnotes2 = getOldAllPtnotes2(oldDB);
		oldDB.close();
		
		
		//transfer each period and note
		for(Periods period : periods){
			//only attempt transfer if period does not already exist
			if(!periodOnDateExists(period.getYyyymmdd(), period.getType())){
				insertPeriod(period);
			}
		}
		
		for(Ptnotes2 ptnotes2 : allPtnotes2){
			//only attempt transfer if note does not already exist
			if(!noteOnDateExists(ptnotes2.getYyyymmdd())){
				insertNote(ptnotes2);
			}
		}
		
		//set db has been updated
		ApplicationPeriodTrackerLite.getSharedPreferences().edit().putBoolean(DB_UPDATED, true).apply();
	}
	
	//opens an old database by name
    public SQLiteDatabase openDatabase(String myOldDbName) throws SQLException {
    	// Resolves the name under DB_PATH rather than the helper's own directory.
    	// NO_LOCALIZED_COLLATORS is the only flag, so the file opens read-write. A missing or
    	// unreadable file throws SQLiteException, a subclass of SQLException, instead of returning
    	// null.
    	Log.d("NewDatabaseUtilities", "openDatabase->" + myOldDbName);
        return SQLiteDatabase.openDatabase(DB_PATH + myOldDbName, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
    
	

	/**
	 * Called by SQLiteOpenHelper when the file has no stored version. It first looks for any
	 * db_info row and returns without loading the dump when one is found, so a file that already
	 * holds settings is left as it is. If the table does not exist, the query throws
	 * SQLiteException; the exception is printed and setup proceeds.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//checks to see if the database already exists
	    Log.d("NewDatabaseUtilities", "onCreate->" + db.getPath());
	    try{
		    Cursor c = db.rawQuery("SELECT value from db_info", null);
		    if(c != null){
		    	if(c.moveToNext()){
		    		//database exists
		    		return;
		    	}else{
		    		c.close();
		    	}
		    }
	    }catch(SQLiteException e){
	    	e.printStackTrace();
	    }
	    
	    //add initial database setup
	    InputStream ins = ApplicationPeriodTrackerLite.getInstance().getResources().openRawResource(R.raw.database_dump);
	    // The dump is run one line at a time, so each line must hold one complete statement. Every
	    // semicolon on the line is removed, not just the trailing one, so a string literal
	    // containing a semicolon would be altered before execSQL sees it.
	    BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
	    String line;
	    // All dump statements share one transaction. On an IOException setTransactionSuccessful is
	    // never reached, so endTransaction rolls every statement back and the tables are not left
	    // half built.
	    db.beginTransaction();
	    try{
	    	line = reader.readLine();
		    while(line != null){
		    	db.execSQL(line.replace(";", ""));
		    	line = reader.readLine();
		    }
		    db.setTransactionSuccessful();
	    }catch(IOException e){
	    	e.printStackTrace();
	    }finally{
		    db.endTransaction();
	    }
	}
	
	/**
	 * Runs each time the helper opens the file, after any create or upgrade. It sends a local
	 * "DatabaseReady" broadcast, so receivers registered for that action in this process learn
	 * that the database can be read.
	 */
	@Override
	public void onOpen(SQLiteDatabase db){
		Log.d("NewDatabaseUtilities", "onOpen");
		Intent i = new Intent("DatabaseReady");
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(i);
	}

	/**
	 * Upgrades run as a chain keyed on the stored version: a case applies, in order, the steps
	 * between that version and CURRENT_DB_VERSION. Steps in one case share a try block, so an
	 * SQLiteException stops the remaining steps of that case. The exception is only printed,
	 * onUpgrade returns normally, and SQLiteOpenHelper still records the new version. Stored
	 * versions not listed as a case, such as 6, fall to the default case and get no step.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("NewDatabaseUtilities", "onUpgrade");
		switch(oldVersion){
		// Version 3 is the only path that also runs updateFrom135, which copies unit and cycle
		// preferences into db_info before the schema steps add columns and tables.
		case DB_VERSION_START:
			//update from oldest version with transfer/consolidate info
			//This means the period comes from a dump directly from old database
			//onCreate will not fire in this scenario
			try {
				updateFrom135(db);
				updateto135(db);
				updatetoVersion7(db);
				updatetoVersion8(db);
				updatetoVersion9(db);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
			break;
		case DB_VERSION_1_35:
			//update to new version 1.35
			//This means the period comes from a dump directly from old database
			//onCreate will not fire in this scenario
			try {
				updateto135(db);
				updatetoVersion7(db);
				updatetoVersion8(db);
				updatetoVersion9(db);
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		case DB_VERSION_FIVE:
			//fall through to next update step
			try{
				updatetoVersion7(db);
				updatetoVersion8(db);
				updatetoVersion9(db);
			}catch(SQLiteException e){
				e.printStackTrace();
			}
			break;
		// A version-7 file already has the pills table and column, so only the ovulations and
		// fitbit steps run.
		case DB_VERSION_SEVEN:
			try{
			    updatetoVersion8(db);
			    updatetoVersion9(db);
			}catch(SQLiteException e){
				e.printStackTrace();
			}
			break;
		// A version-8 file lacks only the fitbit_exercises table, so just the last step runs.
		case DB_VERSION_EIGHT:
		case DB_VERSION_NINE:
		    updatetoVersion9(db);
			break;
		default:
			//unable to update
			break;
		}
		
	}
	
	/**
	 * update db values
	 * This method is called when updating from old version 3 to version 4
	 */
	private void updateFrom135(SQLiteDatabase db) throws SQLiteException{
		// Moves settings that lived in SharedPreferences into db_info. The two unit keys are
		// inserted as new rows. The stored value is 1 when the preference is false, and 0 when it
		// is true or was never saved, because the preference lookup defaults to true. Example:
		// "temperature" saved as false gives TempUnitKey = 1.
		ContentValues cv = new ContentValues();
		cv.put("key", "TempUnitKey");
		cv.put("value", !ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("temperature", true) ? 1 : 0);
		db.insert("db_info", null, cv);
		
		cv = new ContentValues();
		cv.put("key", "WeightUnitKey");
		cv.put("value", !ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean("weight", true) ? 1 : 0);
		db.insert("db_info", null, cv);
		
		cv = new ContentValues();
		// These three keys are updated rather than inserted, so they take effect only if their
		// rows already exist; a missing key leaves db_info unchanged. When a preference was never
		// saved, the fallbacks 14, 28 and 4 are written.
		cv.put("value", ApplicationPeriodTrackerLite.getSharedPreferences().getInt("OVULATION", 14));
		db.update("db_info", cv, "key=?", new String[]{"DefaultOvulationKey"});
		cv = new ContentValues();
		cv.put("value", ApplicationPeriodTrackerLite.getSharedPreferences().getInt("DEFAULT_CYCLE_LENGTH", 28));
		db.update("db_info", cv, "key=?", new String[]{"DefaultCycleKey"});
		cv = new ContentValues();
		cv.put("value", ApplicationPeriodTrackerLite.getSharedPreferences().getInt("DEFAULT_PERIOD_LENGTH", 4));
		db.update("db_info", cv, "key=?", new String[]{"PeriodDaysKey"});
		
		//delete any custom entries
		db.execSQL("DELETE FROM moods WHERE custom=1");
		// Together with the moods delete just above, removes every row flagged custom=1 from both
		// lists, keeping only rows whose custom flag is not 1.
		db.execSQL("DELETE FROM symptoms WHERE custom=1");
	}
	
	/**
	 * This method assumes notes and period tables already exist
	 */
	private void updateto135(SQLiteDatabase db) throws SQLiteException{
		//add pill column
		db.execSQL("ALTER TABLE ptnotes2 ADD pill INTEGER");
	}
	
	/**
	 * This method is called when the user updates from the old version
	 */
	private void updatetoVersion7(SQLiteDatabase db) throws SQLiteException{
		//create new pills table
		db.execSQL("CREATE TABLE pills (_id INTEGER PRIMARY KEY, name TEXT, hidden INTEGER, image_name TEXT);");
		//add extra pills field to notes table
		db.execSQL("ALTER TABLE ptnotes2 ADD pills TEXT");
		//set default pills field to empty
		db.execSQL("UPDATE ptnotes2 set pills=''");
	}
	
	/**
	 * This method is called when the user updates from the old version
	 */
	private void updatetoVersion8(SQLiteDatabase db) throws SQLiteException{
		// Wraps the ovulations table and the other_data column in one transaction so the two
		// statements are committed together. If either throws, setTransactionSuccessful is skipped
		// and the exception propagates to onUpgrade after endTransaction.
		db.beginTransaction();
	    try {
	      Log.d("NewDatabaseUtilities", "updatetoVersion8");
	      // add tables for the database
	      db.execSQL("CREATE TABLE ovulations (_id INTEGER PRIMARY KEY, cycle INTEGER, ov_master INTEGER, ov_master_type INTEGER, ov_temp INTEGER, ov_temp_coverline FLOAT, ov_temp_type INTEGER, ov_temp_manual INTEGER, ov_temp_manual_coverline FLOAT, ov_watch INTEGER, ov_opk INTEGER, ov_fm INTEGER, ov_ferning INTEGER, ov_manual INTEGER, dirty INTEGER);");
	      //add other_data column to notes table
	      db.execSQL("ALTER TABLE ptnotes2 ADD other_data TEXT");
	      db.setTransactionSuccessful();
	    } finally {
	      db.endTransaction();
	    }
	}
	
	/**
	 * Adds the fitbit_exercises table that importXML fills and that emptyAllContents and
	 * emptyUserData clear; it uses the same transaction pattern as updatetoVersion8.
	 */
	private void updatetoVersion9(SQLiteDatabase db) throws SQLiteException{
		db.beginTransaction();
	    try {
	      Log.d("NewDatabaseUtilities", "updatetoVersion9");
	      // add tables for the database
	      db.execSQL("CREATE TABLE fitbit_exercises (_id INTEGER PRIMARY KEY, act_id TEXT, name TEXT);");
	      db.setTransactionSuccessful();
	    } finally {
	      db.endTransaction();
	    }
	}
    
 
	/**
	 * Reports whether a file under DB_PATH can be opened read-only. The result is true when
	 * opening succeeds and false when SQLiteException is thrown. The handle is closed at once and
	 * only the test result is kept.
	 */
	private boolean checkDatabase(String myOldDbName) {
    	Log.d("NewDatabaseUtilities", "checkDatabase->" + DB_PATH + myOldDbName);
		SQLiteDatabase checkDB = null;
 
		try{
			String myPath = DB_PATH + myOldDbName;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		}catch(SQLiteException e){
			//database does't exist yet.
		}
 
		if(checkDB != null){
			checkDB.close();
		}
 
		return checkDB != null ? true : false;
    }
	
	/**
	 * Returns the shared writable handle, opening it on first use; later calls return the cached
	 * handle without going back to SQLiteOpenHelper. If the first getWritableDatabase() throws
	 * SQLiteException, the finally block tries once more, and an exception from that second
	 * attempt reaches the caller. Opening can run onCreate, onUpgrade and onOpen, so the first
	 * caller pays for setup and triggers the DatabaseReady broadcast.
	 */
	public SQLiteDatabase getDatabase(){
		if(myDatabase == null){
			try{
				myDatabase = getWritableDatabase();
			}catch(SQLiteException e){
				e.printStackTrace();
			}finally{
				if(myDatabase == null){
					myDatabase = getWritableDatabase();
				}
			}
		}
		return myDatabase;
	}
	
	//db_info
	public int getDbInfo(String key){
		// Looks up one setting and returns it as an int via DbInfo.convertValueToInt. The result
		// is -1 when no handle is available or no row has that key. If several rows share the key,
		// only the first row returned is read. A missing value column passes the text "-1" for
		// conversion.
		int val = -1;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT value FROM db_info WHERE key= ?", new String[]{key});
			if(c != null){
				if(c.moveToNext()){
					String value = c.getColumnIndex("value") == -1 ? "-1" : c.getString(c.getColumnIndex("value"));
					c.close();
					DbInfo dbInfo = new DbInfo(0, key, value);
					return dbInfo.convertValueToInt();
				}else{
					c.close();
				}
			}
		}
		return val;
	}
	
	/**
	 * Same lookup as getDbInfo, but returns the row itself (id, key and raw text value). It
	 * returns null when the key has no row or no handle is available. Missing columns fall back to
	 * id 0 and an empty value.
	 */
	public DbInfo getDbInfoObject(String key){
		DbInfo dbInfo = null;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT * FROM db_info WHERE key=?", new String[]{key});
			if(c != null){
				int id;
				String value;
				if(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					value = c.getColumnIndex("value") == -1 ? "" : c.getString(c.getColumnIndex("value"));
					c.close();
					
					dbInfo = new DbInfo(id, key, value);
				}else{
					c.close();
				}
			}
		}
		return dbInfo;
	}
	
	public int setDbInfo(String key, int value){
		return setDbInfo(key, value, false);
	}
	
	/**
	 * Converts the int to its decimal text, so 5 becomes "5", and writes it through updateDbInfo.
	 * The change-once flag travels on the DbInfo object to DataChangeManager and is not written to
	 * the table.
	 */
	public int setDbInfo(String key, int value, boolean wasChangeOnce){
		DbInfo dbInfo = new DbInfo(0, key, "" + value);
		dbInfo.setProcessChangeOnce(wasChangeOnce);
		return updateDbInfo(dbInfo);
	}
	
	/**
	 * Writes by key with UPDATE only. A key with no existing row changes nothing and returns 0, so
	 * a new key must be added with insertDBInfo first. DataChangeManager is told only when at
	 * least one row changed. -1 means no handle was available.
	 */
	public int updateDbInfo(DbInfo dbInfo){
		int rowsUpdated = -1;
		if(getDatabase() != null){
			ContentValues cv = new ContentValues();
			cv.put("value", dbInfo.getValue());
			rowsUpdated = getDatabase().update("db_info", cv, "key=?", new String[]{dbInfo.getKey()});
		}
		if(rowsUpdated > 0){
			DataChangeManager.settingHasUpdated(dbInfo);
		}
		return rowsUpdated;
	}	
	
	/**
	 * Same write as updateDbInfo with no DataChangeManager call; the result is the updated row
	 * count, or -1 without a handle.
	 */
	public int updateDbInfoWithoutInformingDataChangeManager(DbInfo dbInfo){
		int rowsUpdated = -1;
		if(getDatabase() != null){
			ContentValues cv = new ContentValues();
			cv.put("value", dbInfo.getValue());
			rowsUpdated = getDatabase().update("db_info", cv, "key=?", new String[]{dbInfo.getKey()});
		}
		
		return rowsUpdated;
	}	
	
	/**
	 * Uses insertOrThrow, so a constraint failure reaches the caller as an SQLException rather
	 * than as the -1 that insert would give. -1 is returned only when no handle is available. In
	 * importXML such a failure is caught as SQLiteException and abandons the whole import.
	 */
	public long insertDBInfo(DbInfo dbInfo){
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("key", dbInfo.getKey());
		cv.put("value",dbInfo.getValue());
		if(getDatabase() != null){
			id = getDatabase().insertOrThrow("db_info", null, cv);
		}
		return id;
	}
	
	//moods
	public void setHiddenMood(Moods mood, int hiddenVal){
		// Sets the hidden column for the row with this mood's id. The row count is not checked, so
		// an unknown id changes nothing without any signal. getAllVisibleMoods returns only rows
		// where hidden is 0.
		ContentValues cv = new ContentValues();
		cv.put("hidden", hiddenVal);
		if(getDatabase() != null){
			getDatabase().update("moods", cv, "_id=?", new String[]{Integer.toString(mood.getId())});
		}
	}
	
	public ArrayList<Moods> getAllMoods(){
		ArrayList<Moods> moods = new ArrayList<Moods>();
		int id, hidden, custom;
		String name, imageName;
		if(getDatabase() != null){
			// Returns every mood, hidden ones included, sorted by name with SQLite's default
			// case-sensitive ordering, so "Zest" sorts before "angry". Missing columns fall back
			// to 0 or an empty string.
			Cursor c = getDatabase().rawQuery("SELECT * from moods ORDER BY name", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
					hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
					custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));
					imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c.getColumnIndex("image_name"));
					
					moods.add(new Moods(id, name, hidden, custom, imageName));
				}
				c.close();
			}
		}
		return moods;
	}

	public ArrayList<Moods> getAllVisibleMoods(){
		ArrayList<Moods> moods = new ArrayList<Moods>();
		int id, hidden, custom;
		String name, imageName;
		if(getDatabase() != null){
			// Keeps only rows with hidden = 0 and sorts case-insensitively, unlike getAllMoods, so
			// "angry" comes before "Zest" here.
			Cursor cursor = getDatabase().rawQuery("SELECT * from moods WHERE hidden=0 ORDER BY name COLLATE NOCASE", null);
			if(cursor != null){
				while(cursor.moveToNext()){
					id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
					name = cursor.getColumnIndex("name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("name"));
					hidden = cursor.getColumnIndex("hidden") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("hidden"));
					custom = cursor.getColumnIndex("custom") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("custom"));
					imageName = cursor.getColumnIndex("image_name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("image_name"));
					
					moods.add(new Moods(id, name, hidden, custom, imageName));
				}
				cursor.close();
			}
		}
		return moods;
	}
	
	/**
	 * 
	 * @param mood
	 * @return -1 if error occurred, other mood id if mood was successfully inserted
	 */
	public long insertMood(Moods mood){
		// Writes name, image, hidden and custom and lets SQLite assign _id. The documented -1
		// comes either from SQLiteDatabase.insert failing or from no handle being available.
		long moodId = -1;
		ContentValues cv = new ContentValues();
		cv.put("name", mood.getName());
		cv.put("image_name", mood.getImageName());
		cv.put("hidden", mood.getHidden());
		cv.put("custom", mood.getCustom());
		if(getDatabase() != null){
			moodId = getDatabase().insert("moods", null, cv);
		}
		
		
		return moodId;
	}
	
	/**
	 * Inserts with a caller-chosen _id instead of letting SQLite assign one. If that id already
	 * exists, insert fails with -1, and this method discards that result.
	 */
	public void insertMoodWithId(Moods mood, int id){
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", mood.getName());
		cv.put("image_name", mood.getImageName());
		cv.put("hidden", mood.getHidden());
		cv.put("custom", mood.getCustom());
		if(getDatabase() != null){
			getDatabase().insert("moods", null, cv);
		}
	}
	
	/**
	 * @return True if there are neither notes nor periods stored
	 */
	public boolean isDBEmpty(){
		// Counts all rows in ptnotes2 and periods. It returns false when either table has a row,
		// and true when both are empty or no handle is available. Both cursors are closed before
		// the result is decided.
		if(getDatabase() != null){
			Cursor notesCursor = getDatabase().rawQuery("SELECT * from ptnotes2", null);
			Cursor periodsCursor = getDatabase().rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
			boolean hasData = (notesCursor != null && notesCursor.getCount() > 0) || (periodsCursor != null && periodsCursor.getCount() > 0);
			if(notesCursor != null){
				notesCursor.close();
			}
			if(periodsCursor != null){
				periodsCursor.close();
			}
			if(hasData){
				return false;
			}
		}
		return true;
	}
	
	public boolean updateMood(Moods mood){
		// Rewrites name, image, hidden and custom for the row matching the mood's id. It returns
		// true only when a row changed, so an id not in the table gives false.
		Log.d("NewDatabaseUtilities", "updateMood:id->" + mood.getId());
		int rowsUpdated = 0;
		ContentValues cv = new ContentValues();
		cv.put("name", mood.getName());
		cv.put("image_name", mood.getImageName());
		cv.put("hidden", mood.getHidden());
		cv.put("custom", mood.getCustom());
		if(getDatabase() != null){
			rowsUpdated = getDatabase().update("moods", cv, "_id=?", new String[]{""+mood.getId()});
		}
		if(rowsUpdated > 0){
			Log.d("NewDatabaseUtilities", "updateMood->true");
			return true;
		}else{
			Log.d("NewDatabaseUtilities", "updateMood->false");
			return false;
		}
	}
	
	/**
	 * Removes only the moods row; notes that reference the id keep it until
	 * deleteCustomMoodsFromNotes strips it. Returns false for a null mood, a missing handle, or an
	 * id with no row.
	 */
	public boolean deleteMood(Moods mood){
		int rowsDeleted = 0;
		if(getDatabase() != null){
			if(mood != null){
				rowsDeleted = getDatabase().delete("moods", "_id=?", new String[]{""+mood.getId()});
				if(rowsDeleted > 0){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Removes one mood id from every note's comma-separated moods list. Each entry is compared as
	 * whole text with the id, so "15" is kept when removing 5. Example: moods "2,5,7" with id 5
	 * gives "2,7". A note whose list did not change is not written. A changed note that
	 * isNoteEmpty() reports as empty is deleted, otherwise it is updated; both paths notify
	 * DataChangeManager.
	 */
	public void deleteCustomMoodsFromNotes(int id) {
	    String idStr = "" + id;
	    for(Ptnotes2 ptnote : getAllPtnotes2()){
	      String moods = ptnote.getMoods();
	      if(moods.length() > 0){
	        StringBuilder newBuffer = new StringBuilder();
	        for(String moodId : moods.split(",")){
	          if(!moodId.equalsIgnoreCase(idStr)){
	            newBuffer.append(moodId + ",");
	          }
	        }
	        // Drops the trailing comma appended after the last kept id; when every id was removed,
	        // the list becomes "".
	        String newMoods = newBuffer.length() > 0 ? newBuffer.substring(0, newBuffer.length() - 1) : "";
	        if(!newMoods.equalsIgnoreCase(moods)){
	          ptnote.setMoods(newMoods);
	          if(ptnote.isNoteEmpty()){
	            deleteNote(ptnote);
	          }else{
	            updateNote(ptnote);
	          }
	        }
	      }
	    }
	}
	
	/**
	 * Returns the image_name for a mood id given as text, or "" when no row matches or no handle
	 * is available.
	 */
	public String getMoodImageNameById(String id){
		String imageName = "";
		String query;
		SQLiteDatabase db;
		Cursor c;
		db = getDatabase();
		if(db != null){
			
			query = "SELECT image_name from moods WHERE _id=?";
			c = getDatabase().rawQuery(query, new String[]{id});
			if(c != null){
				if (c.moveToNext()) {
			        imageName = c.getColumnIndex("image_name") == -1 ? imageName : c.getString(c.getColumnIndex("image_name"));
				}
				c.close();
			}	
		}
		return imageName;
	}
	
	/**
	 * When several moods share the name, the loop keeps the last row returned; -1 means no match,
	 * and 0 means the _id column was absent.
	 */
	public int getMoodIdByName(String name){
		int moodId = -1;
		String query;
		SQLiteDatabase db;
		Cursor c;
		db = getDatabase();
		if(db != null){
			query = "SELECT _id from moods WHERE name=?";
			c = getDatabase().rawQuery(query, new String[]{name});
			if(c != null){
				while(c.moveToNext()){
			        moodId = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
				}
				c.close();
			}	
		}
		return moodId;
	}
	
	/**
	 * The int id is built directly into the SQL text. Returns null when no mood has that id.
	 */
	public Moods getMoodByID(int id){
		Moods moodObj = null;
		int moodId, hidden, custom;
		String name, imageName;
		Cursor c;
		String query = "SELECT * from moods WHERE _id=" + id;
		if(getDatabase() != null){
			c = getDatabase().rawQuery(query, null);
			if(c != null){
				if(c.moveToNext()){
					moodId = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
					hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
					custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));
					imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c.getColumnIndex("image_name"));

					c.close();

					moodObj = new Moods(moodId, name, hidden, custom, imageName);
				}else{
					c.close();
				}
			}
		}
		return moodObj;
	}
	
	//periods
	public boolean updatePeriod(Periods period){
		// Only the yyyymmdd column is written, so a period's type cannot be changed here. The
		// stored row is read before the update, so DataChangeManager receives both the new and the
		// previous state. A null period, a missing handle, or an id with no row returns false
		// without notifying.
		SQLiteDatabase db;
		ContentValues cv;
		int rowsUpdated = 0;
		Periods previousPeriod = null;
		if(period != null){
			//get period from database before updating
			previousPeriod = getPeriodForID(period.getId());
			cv = new ContentValues();
			cv.put("yyyymmdd", period.getYyyymmdd());
			db = getDatabase();
			if(db != null){
				rowsUpdated = getDatabase().update("periods", cv, "_id=?", new String[]{Integer.toString(period.getId())});
			}
			
		}
		
		if(rowsUpdated > 0){
			//inform data change manager that period has been updated
			DataChangeManager.periodHasUpdated(period, previousPeriod, "edit");
			return true;
		}else{
			return false;
		}
	}
	
	public ArrayList<Periods> getAllPeriodsStartAsc(){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Type-0 rows, oldest first; the same rows as getStartPeriodsAsc, here with the type
			// passed as a bound argument.
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type=? ORDER BY yyyymmdd ASC", new String[]{Integer.toString(0)});
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	public ArrayList<Periods> getAllPeriodsStartDesc(){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Type-0 rows, newest first.
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type=0 ORDER BY yyyymmdd DESC", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	public ArrayList<Periods> getStartPeriodsWithPregBetweenDesc(int fromYyyymmdd, int toYyyymmdd){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Returns type 0 and type 3 rows whose day lies in the range, newest first. BETWEEN
			// includes both ends, and yyyymmdd values are compared as integers.
			Cursor c = getDatabase().query("periods", null, "(type=0 OR type=3) AND yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd DESC");
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
                    DisplayLogger.instance().debugLog(false, "NewDatabaseUtilities", "getStartPeriodsWithPregBetweenDesc yyyymmdd->" + yyyymmdd);
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	public Periods getLastStartPregPeriod(){
		Periods outputPeriod = null;
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Descending order with limit "1" yields only the latest row of type 0 or 3, so the
			// loop runs at most once; null means there is no such row.
			Cursor c = getDatabase().query("periods", null, "type=0 OR type=3", null, null, null, "yyyymmdd DESC", "1");
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					outputPeriod = new Periods(id, type, dte, yyyymmdd);
				}
				c.close();
			}
		}
		return outputPeriod;
	}
	
	public Periods getLastPregnancy(){
		Periods outputPeriod = null;
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Latest type-3 row only, or null when none exists.
			Cursor c = getDatabase().query("periods", null, "type=3", null, null, null, "yyyymmdd DESC", "1");
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					outputPeriod = new Periods(id, type, dte, yyyymmdd);
				}
				c.close();
			}
		}
		return outputPeriod;
	}
	
	public Periods getFirstPeriodStart(){
		Periods outputPeriod = null;
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Earliest type-0 row, or null when none exists.
			Cursor c = getDatabase().query("periods", null, "type=0", null, null, null, "yyyymmdd ASC", "1");
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					outputPeriod = new Periods(id, type, dte, yyyymmdd);
				}
				c.close();
			}
		}
		return outputPeriod;
	}
	
	public ArrayList<Periods> getStartPeriodsAsc(){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type = 0 ORDER BY yyyymmdd ASC", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	/**
	 * Returns only the day numbers of type-0 rows, newest first, skipping values of 0 or less.
	 */
	public ArrayList<Integer> getStartPeriodsYyyymmddDesc(){
		ArrayList<Integer> periods = new ArrayList<Integer>();
		int yyyymmdd;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type = 0 ORDER BY yyyymmdd DESC", null);
			if(c != null){
				while(c.moveToNext()){
					yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
					if(yyyymmdd > 0){
						periods.add(yyyymmdd);
					}
				}
				c.close();
			}
		}
		return periods;
	}
	
	public ArrayList<Periods> getStartPeriodsWithPregnancyAsc(){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Type 0 and type 3 rows together, oldest first.
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type = 0 OR type=3 ORDER BY yyyymmdd ASC", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	public ArrayList<Periods> getStartPeriodsDesc(){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Includes type 3 rows as well as type 0, newest first; getAllPeriodsStartDesc returns
			// the type-0 rows alone.
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type = 0 OR type=3 ORDER BY yyyymmdd DESC", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					DisplayLogger.instance().debugLog(false, "Database", "getStartPeriodsDesc periods->" + yyyymmdd + "type->" + type);
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	public ArrayList<Periods> getEndPeriodsBetween(int fromYyyymmdd, int toYyyymmdd){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Type-1 rows inside the inclusive range, oldest first; getEndPeriodsBetweenDesc
			// returns the same rows newest first.
			Cursor c = getDatabase().query("periods", null, "type=1 AND yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd");
				if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	public ArrayList<Periods> getEndPeriodsBetweenDesc(int fromYyyymmdd, int toYyyymmdd){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			Cursor c = getDatabase().query("periods", null, "type=1 AND yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd DESC");
				if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
					
					DisplayLogger.instance().debugLog(true, "PeriodCalendarView", "getEndPeriodsBetweenDesc-->" + yyyymmdd);
				}
				c.close();
			}
		}
		return periods;
	}
	
	public ArrayList<Periods> getManualOvulationBetween(int fromYyyymmdd, int toYyyymmdd){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Type-4 rows inside the inclusive range, oldest first.
			Cursor c = getDatabase().query("periods", null, "type=4 AND yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd");
				if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	public Periods getPeriodForDay(int yyyymmdd){
		Periods period = null;
		int id, type, periodYyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Matches the day regardless of type. With no ORDER BY, when several rows share the
			// day, which one comes back is left to SQLite; getPeriodForDayAndType narrows by type
			// as well.
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE yyyymmdd=" + yyyymmdd, null);
			if(c != null){
				if(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					periodYyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					period = new Periods(id, type, dte, periodYyyymmdd);
				}
				c.close();
			}
		}
		return period;	
	}
	
	public Periods getPeriodForDayAndType(int yyyymmdd, int type){
		Periods period = null;
		int id;
		double dte;
		if(getDatabase() != null){
			// Matches both day and type. The returned object takes type and yyyymmdd from the
			// arguments and reads only _id and date from the row.
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type=? AND yyyymmdd=?", new String[]{type +"", yyyymmdd + ""});
			if(c != null){
				if(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					period = new Periods(id, type, dte, yyyymmdd);
				}
				c.close();
			}
		}
		return period;
	}
	
	public Periods getPeriodForID(int periodId){
		Periods period = null;
		int type, yyyymmdd;
		double dte;
		if(getDatabase() != null){
			// Returns null when no row has this id; the id in the result comes from the argument.
			Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE _id=" + periodId, null);
			if(c != null){
				if(c.moveToNext()){
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					period = new Periods(periodId, type, dte, yyyymmdd);
				}
				c.close();
			}
		}
		return period;
	}
	
	/**
	 * Reads every period from another open database, oldest first, in the same shape as this
	 * database's rows. initDBTransfer calls it before closing that handle.
	 */
	public ArrayList<Periods> getOldAllPeriods(SQLiteDatabase oldDatabase){
		ArrayList<Periods> periods = new ArrayList<Periods>();
		int id, type, yyyymmdd;
		double dte;
		if(oldDatabase != null){
			Cursor c = oldDatabase.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
					dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					periods.add(new Periods(id, type, dte, yyyymmdd));
				}
				c.close();
			}
		}
		return periods;
	}
	
	/**
	 * True when at least one row has this day and type. Any returned row sets the flag, since _id
	 * is the selected column.
	 */
	public boolean periodOnDateExists(int yyyymmdd, int type){
		boolean periodExists = false;
		if(getDatabase() != null){
			Cursor cursor = getDatabase().rawQuery("SELECT _id from periods WHERE yyyymmdd=? AND type=?", new String[]{yyyymmdd + "", type + ""});
			if(cursor != null){
				while(cursor.moveToNext()){
					int id = cursor.getColumnIndex("_id");
					if(id != -1){
						periodExists = true;
					}
				}
				cursor.close();
			}
		}
		return periodExists;
	}
	
	/**
	 * Returns the nearest type-0 rows around a day. "before" is the latest one on or before it,
	 * and "after" is the earliest one strictly after it. A key is absent when no such row exists,
	 * so the map can be empty; null means no handle. A day that itself holds a type-0 row appears
	 * under "before".
	 */
	public Map<String, Periods> getPeriodRangeForDate(int yyyymmdd){
	  if(getDatabase() != null){
	    Map<String, Periods> periodMap = new HashMap<String, Periods>();
	    int id, yyyymmdd2, type;
	    double dte;
	    Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE type=0 AND yyyymmdd <= ? ORDER BY yyyymmdd DESC LIMIT 1", new String[]{yyyymmdd + ""});
	    if(c != null){
	      while(c.moveToNext()){
	        id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
	        type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
	        dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
	        yyyymmdd2 = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
	        periodMap.put("before", new Periods(id, type, dte, yyyymmdd2));
	      }
	      c.close();
	    }
	    c = getDatabase().rawQuery("SELECT * from periods WHERE type=0 AND yyyymmdd > ? ORDER BY yyyymmdd ASC LIMIT 1", new String[]{yyyymmdd + ""});
	    if(c != null){
	      while(c.moveToNext()){
	        id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
	        type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
	        dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
	        yyyymmdd2 = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
	        periodMap.put("after", new Periods(id, type, dte, yyyymmdd2));
	      }
	      c.close();
	    }
	    return periodMap;
	  }
	  return null;
	}
	
	public Periods getPeriodWithPregBeforePeriodStartDate(int yyyymmdd){
	  Periods period = null;
	  int id, type, yyyymmdd2;
    double dte;
    if(getDatabase() != null){
      // Latest row of type 0 or 3 strictly before the day, so a row on the day itself is never
      // returned; null when none exists.
      Cursor c = getDatabase().rawQuery("SELECT * from periods WHERE (type = 0 OR type=3) AND yyyymmdd < ? ORDER BY yyyymmdd DESC LIMIT 1", new String[]{yyyymmdd + ""});
      if(c != null){
        while(c.moveToNext()){
          id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
          type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
          dte = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
          yyyymmdd2 = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
          period = new Periods(id, type, dte, yyyymmdd2);
        }
        c.close();
      }
    }
    return period;
	}
	
	/**
	 * @param period
	 * @return -1 if period not inserted, other val if period was inserted
	 */
	public long insertPeriod(Periods period){
		// Only type and yyyymmdd are stored. _id comes from SQLite, so the id on the passed object
		// is neither used nor updated. DataChangeManager is told about an "add" only when the
		// insert succeeded.
		ContentValues cv = new ContentValues();
		cv.put("type", period.getType());
		cv.put("yyyymmdd", period.getYyyymmdd());
		long periodId = -1;
		if(getDatabase() != null){
			periodId = getDatabase().insert("periods", null, cv);
			if(periodId > -1L){
				//inform data change manager that period has been added
				DataChangeManager.periodHasUpdated(period, null, "add");
			}
		}
		return periodId;
	}

	/**
	 * Deletes by id and notifies DataChangeManager with the passed object only when a row was
	 * removed; null or an unknown id returns false.
	 */
	public boolean deletePeriod(Periods period){
		int rowsDeleted = 0;
		if(getDatabase() != null){
			if(period != null){
				rowsDeleted = getDatabase().delete("periods", "_id=?", new String[]{Integer.toString(period.getId())});
			}
		}
		
		if(rowsDeleted != 0){
			//inform data change manager that period has been deleted
			DataChangeManager.periodHasUpdated(period, null, "delete");
			return true;
		}
		return false;
	}
	
	//notes
	public boolean deleteNote(Ptnotes2 pt){
		// Same pattern as deletePeriod for notes: delete by id, and notify only when a row went
		// away.
		int rowsDeleted = 0;
		if(getDatabase() != null){
			if(pt != null){
				rowsDeleted = getDatabase().delete("ptnotes2", "_id=?", new String[]{Integer.toString(pt.getId())});
			}
		}
		
		if(rowsDeleted != 0){
			//inform data change manager that note has been deleted
			DataChangeManager.noteHasUpdated(pt, null, "delete");
			return true;
		}
		return false;
	}

	/**
	 * Loads every note with all fifteen fields; missing columns fall back to 0 or "". The mood,
	 * symptom and pill removal helpers iterate over this list.
	 */
	public ArrayList<Ptnotes2> getAllPtnotes2(){
		ArrayList<Ptnotes2> notes = new ArrayList<Ptnotes2>();

		int id, yyyymmdd, intimate, cm, coPosition, coTexture, coOpening, pill;
		float weight, temp;
		String remark, symptoms, moods, pills, otherData;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c.getColumnIndex("intimate"));
					remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c.getColumnIndex("remark"));
					weight = c.getColumnIndex("weight") == -1 ? 0 : c.getFloat(c.getColumnIndex("weight"));
					temp = c.getColumnIndex("temp") == -1 ? 0 : c.getFloat(c.getColumnIndex("temp"));
					symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c.getColumnIndex("symptoms"));
					moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c.getColumnIndex("moods"));
					pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c.getColumnIndex("pills"));
					cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c.getColumnIndex("co_position"));
					coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c.getColumnIndex("co_texture"));
					coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c.getColumnIndex("co_opening"));
					pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
					otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
					notes.add(new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData));
				}
				c.close();
			}
		}
		return notes;
	}
	
	/**
	 * Maps each day, written as text, to its non-empty symptoms string; when two notes share a
	 * day, the later row returned overwrites the earlier one.
	 */
	public Map<String, String> getAllPtnotes2WithSymptom(){
		Map<String, String> symptoms = new HashMap<String, String>();
		int yyyymmdd;
		String symptomStr;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2", null);
			if(c != null){
				while(c.moveToNext()){
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					symptomStr = c.getString(c.getColumnIndex("symptoms"));
					if(symptomStr.length() > 0){
						DisplayLogger.instance().debugLog(false, "getAllPtnotes2WithSymptom", "symptom->" + c.getString(c.getColumnIndex("symptoms")));
						symptoms.put(yyyymmdd + "", symptomStr);
					}
				}
				c.close();
			}
		}
		return symptoms;
	}
	
	/**
	 * Maps each day to its intimate value as text, so 1 becomes "1", for every note, including
	 * those with 0.
	 */
	public Map<String, String> getAllPtnotes2WithIntimacy(){
	  Map<String, String> intimacy = new HashMap<String, String>();
      int yyyymmdd;
      if(getDatabase() != null){
        Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2", null);
        if(c != null){
          while(c.moveToNext()){
            yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
            if(c.getColumnIndex("intimate") > -1){
              intimacy.put(yyyymmdd + "", c.getInt(c.getColumnIndex("intimate")) + "");
            }
          }
          c.close();
        }
      }
      return intimacy;
	}
	
	/**
	 * Reads every note oldest first and converts each row through processTTCDataCursor, which also
	 * closes the cursor.
	 */
	public ArrayList<String> getTTCDataForAllNotesOrderByYYYYMMDDAsc(boolean addExtraData){
	  ArrayList<String> notes = null;
	  if(getDatabase() != null){
	    Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2 ORDER BY yyyymmdd", null);
	    notes = processTTCDataCursor(c, addExtraData);
	  }
	  return notes;
	}
	
	/**
	 * Notes on or after the given day, oldest first, as full objects.
	 */
	public ArrayList<Ptnotes2> getAllPtnotes2FromDateOrderByYYYYMMDDAsc(int yyyymmdd){
	  ArrayList<Ptnotes2> notes = new ArrayList<Ptnotes2>();

      int id, yyyymmdd2, intimate, cm, coPosition, coTexture, coOpening, pill;
      float weight, temp;
      String remark, symptoms, moods, pills, otherData;
      if(getDatabase() != null){
        Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd >= ? ORDER BY yyyymmdd ASC", new String[]{"" + yyyymmdd});
        if(c != null){
          while(c.moveToNext()){
            id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
            yyyymmdd2 = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
            intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c.getColumnIndex("intimate"));
            remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c.getColumnIndex("remark"));
            weight = c.getColumnIndex("weight") == -1 ? 0 : c.getFloat(c.getColumnIndex("weight"));
            temp = c.getColumnIndex("temp") == -1 ? 0 : c.getFloat(c.getColumnIndex("temp"));
            symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c.getColumnIndex("symptoms"));
            moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c.getColumnIndex("moods"));
            pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c.getColumnIndex("pills"));
            cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
            coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c.getColumnIndex("co_position"));
            coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c.getColumnIndex("co_texture"));
            coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c.getColumnIndex("co_opening"));
            pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
            otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
            notes.add(new Ptnotes2(id, yyyymmdd2, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData));
          }
        }
        c.close();
      }
      return notes;
    }
	
	/**
	 * Same day filter as getAllPtnotes2FromDateOrderByYYYYMMDDAsc, but each row is returned as a
	 * processTTCDataCursor string.
	 */
	public ArrayList<String> getTTCDataForNotesFromDateOrderByYYYYMMDDAsc(int yyyymmdd, boolean addExtraData){
      ArrayList<String> notes = null;
      if(getDatabase() != null){
        Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd >= ? ORDER BY yyyymmdd ASC", new String[]{yyyymmdd + ""});
        notes = processTTCDataCursor(c, addExtraData);
      }
      return notes;
    }

    /**
     * Returns each note's raw moods string in day order, skipping empty ones. The strings are not
     * split, so "2,5" stays one entry.
     */
    public ArrayList<String> getMoodsNotesBetween(int fromYyyymmdd, int toYyyymmdd){
      ArrayList<String> moods = new ArrayList<String>();
      if(getDatabase() != null){
        String moodsStr;
        Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd ASC");
        if(c != null){
          while(c.moveToNext()){
            moodsStr = c.getString(c.getColumnIndex("moods"));
            if(moodsStr.length() > 0){
              moods.add(moodsStr);
            }
          }
          c.close();
        }
      }
      return moods;
    }
    
    /**
     * Full notes keyed by the day's integer written as text; a later row for the same day replaces
     * an earlier one.
     */
    public Map<String, Ptnotes2> getPtnotes2BetweenToMap(int fromYyyymmdd, int toYyyymmdd){
      Map<String, Ptnotes2> notes = new HashMap<String, Ptnotes2>();

      int id, yyyymmdd, intimate, cm, coPosition, coTexture, coOpening, pill;
      float weight, temp;
      String remark, symptoms, moods, pills, otherData;
      if(getDatabase() != null){
        Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd ASC");
        if(c != null){
          while(c.moveToNext()){
            id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
            yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
            intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c.getColumnIndex("intimate"));
            remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c.getColumnIndex("remark"));
            weight = c.getColumnIndex("weight") == -1 ? 0 : c.getFloat(c.getColumnIndex("weight"));
            temp = c.getColumnIndex("temp") == -1 ? 0 : c.getFloat(c.getColumnIndex("temp"));
            symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c.getColumnIndex("symptoms"));
            moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c.getColumnIndex("moods"));
            pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c.getColumnIndex("pills"));
            cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
            coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c.getColumnIndex("co_position"));
            coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c.getColumnIndex("co_texture"));
            coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c.getColumnIndex("co_opening"));
            pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
            otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
            DisplayLogger.instance().debugLog(true, "**** NewDatabaseUtilities", "getPtnotes2BetweenToMap-> yyyymmdd=" + yyyymmdd);
            DisplayLogger.instance().debugLog(true, "**** NewDatabaseUtilities", "getPtnotes2BetweenToMap-> symptoms=" + symptoms);
            notes.put(yyyymmdd + "", new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData));
          }
          c.close();
        }
      }
      return notes;
    }
	
	/**
	 * Range version of the TTC string readers, oldest first, with both ends included.
	 */
	public ArrayList<String> getTTCDataForNotesBetween(int fromYyyymmdd, int toYyyymmdd, boolean addExtraData){
	  ArrayList<String> notes = null;
	  if(getDatabase() != null){
	    Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd ASC");
        notes = processTTCDataCursor(c, addExtraData);
	  }
    return notes;
	}
	
	/**
	 * Builds a bare note from only the day and other_data of each row, so getPregTest() can read
	 * the stored value. Notes whose value is above 0 are kept, newest first. The returned notes
	 * carry id 0 and zeroed fields, so they are not suitable for updateNote or deleteNote, which
	 * match by id.
	 */
	public ArrayList<Ptnotes2> getPregTestNotesForDates(int fromYyyymmdd, int toYyyymmdd){
	  ArrayList<Ptnotes2> pregTestNotes = new ArrayList<Ptnotes2>();
	  
	  DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities", "getPregTestForDates: startYyyymmdd->" + fromYyyymmdd);
	  DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities", "getPregTestForDates: endYyyymmdd->" + toYyyymmdd);
	  
	  if(getDatabase() != null){
        Cursor c = getDatabase().query("ptnotes2", null, "yyyymmdd BETWEEN ? AND ?", new String[]{Integer.toString(fromYyyymmdd), Integer.toString(toYyyymmdd)}, null, null, "yyyymmdd DESC");
        int yyyymmdd;
        String otherData;
        if(c != null){
          while(c.moveToNext()){
            yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
            otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
            Ptnotes2 note = new Ptnotes2(0, yyyymmdd, 0, "", 0, 0, "", "", "", 0, 0, 0, 0, 0, otherData);
            int pregTestVal = note.getPregTest();
            
            DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities", "getPregTestForDates: getPregTestForDates->" + pregTestVal);
            
            if(pregTestVal > 0){
              pregTestNotes.add(note);
            }
          }
          c.close();
        }
      }
	  return pregTestNotes;
	}
	
	/**
	 * Loads one note by id, or null when none matches. updateNote uses it to capture the stored
	 * state before overwriting.
	 */
	public Ptnotes2 getNotesForID(int id){
		Ptnotes2 pt = null;
		int id2, yyyymmdd, intimate, cm, coPosition, coTexture, coOpening, pill;
		float weight, temp;
		String remark, symptoms, moods, pills, otherData;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT * from ptnotes2 WHERE _id=" + id, null);
			if(c != null){
				if(c.moveToNext()){
					id2 = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c.getColumnIndex("intimate"));
					remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c.getColumnIndex("remark"));
					weight = c.getColumnIndex("weight") == -1 ? 0 : c.getFloat(c.getColumnIndex("weight"));
					temp = c.getColumnIndex("temp") == -1 ? 0 : c.getFloat(c.getColumnIndex("temp"));
					symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c.getColumnIndex("symptoms"));
					moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c.getColumnIndex("moods"));
					pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c.getColumnIndex("pills"));
					cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c.getColumnIndex("co_position"));
					coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c.getColumnIndex("co_texture"));
					coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c.getColumnIndex("co_opening"));
					pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
					otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
					c.close();
					pt = new Ptnotes2(id2, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData);
				}else{
					c.close();
				}
			}
		}
		return pt;
	}
	
	/**
	 * Reads every note from another open database; initDBTransfer calls it before closing that
	 * handle.
	 */
	public ArrayList<Ptnotes2> getOldAllPtnotes2(SQLiteDatabase oldDatabase){
		ArrayList<Ptnotes2> notes = new ArrayList<Ptnotes2>();

		int id, yyyymmdd, intimate, cm, coPosition, coTexture, coOpening, pill;
		float weight, temp;
		String remark, symptoms, moods, pills, otherData;
		if(oldDatabase != null){
			Cursor c = oldDatabase.rawQuery("SELECT * from ptnotes2", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
					intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c.getColumnIndex("intimate"));
					remark = c.getColumnIndex("remark") == -1 ? "" : c.getString(c.getColumnIndex("remark"));
					weight = c.getColumnIndex("weight") == -1 ? 0 : c.getFloat(c.getColumnIndex("weight"));
					temp = c.getColumnIndex("temp") == -1 ? 0 : c.getFloat(c.getColumnIndex("temp"));
					symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c.getColumnIndex("symptoms"));
					moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c.getColumnIndex("moods"));
					pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c.getColumnIndex("pills"));
					cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
					coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c.getColumnIndex("co_position"));
					coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c.getColumnIndex("co_texture"));
					coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c.getColumnIndex("co_opening"));
					pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
					otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
					notes.add(new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData));
				}
				c.close();
			}
		}
		return notes;
	}
	
	/**
	 * Symptoms are stored as comma-separated "id:value" entries. The contains check on "id:" is
	 * only a quick filter, since "13:" also contains "3:"; the exact integer comparison decides.
	 * Example: id 3 and "3:2,13:1" give "13:1". An entry whose id part is not an integer is
	 * dropped from the rebuilt string. The note is deleted when isNoteEmpty() says so, otherwise
	 * it is updated.
	 */
	public void deleteCustomSymptomFromNotes(int id) {
	    for(Ptnotes2 ptnote : getAllPtnotes2()){
	      String symptomArray = ptnote.getSymptoms();
	      Log.d("PeriodTrackerLite", symptomArray);
	      if(symptomArray.length() > 0){
	        if(symptomArray.contains(id + ":"))
	        {
	          StringBuilder newSymptomBuffer = new StringBuilder();
	          for(String split : symptomArray.split(","))
	          {
	            try
	            {
	              int symptomId = Integer.parseInt(split.split(":")[0]);
	              if(symptomId != id)
	              {
	                newSymptomBuffer.append(split + ",");
	              }
	            }
	            catch(Exception e)
	            {
	              e.printStackTrace();
	            }

	          }
	          String newSymptoms = newSymptomBuffer.length() > 0 ? newSymptomBuffer.substring(0, newSymptomBuffer.length() - 1) : "";
	          ptnote.setSymptoms(newSymptoms);
	          if(ptnote.isNoteEmpty()){
	            deleteNote(ptnote);
	          }else{
	            updateNote(ptnote);
	          }
	        }
	      }
	    }
	  }
	
	/**
	 * True when any note exists on the day; the day is written into the SQL text.
	 */
	public boolean noteOnDateExists(int yyyymmdd){
		boolean noteExists = false;
		if(getDatabase() != null){
			Cursor cursor = getDatabase().rawQuery("SELECT _id from ptnotes2 WHERE yyyymmdd=" + yyyymmdd, null);
			if(cursor != null){
				while(cursor.moveToNext()){
					int id = cursor.getColumnIndex("_id");
					if(id != -1){
						noteExists = true;
					}
				}
				cursor.close();
			}
		}
		return noteExists;
	}
	
	/**
	 * 
	 * @param pt
	 * @return -1 if row was not inserted into database, other id if was successfully inserted
	 */
	public long insertNote(Ptnotes2 pt){
		// Writes every field, with other_data taken from getOtherDataJSONString(), and SQLite
		// assigns _id. Nothing here prevents a second note on a day that already has one;
		// initDBTransfer and importXML call noteOnDateExists first.
		ContentValues cv = new ContentValues();
		cv.put("yyyymmdd", pt.getYyyymmdd());
		cv.put("intimate", pt.getIntimate());
		cv.put("remark", pt.getRemark());
		cv.put("weight",  pt.getWeight());
		cv.put("temp", pt.getTemp());
		cv.put("symptoms", pt.getSymptoms());
		cv.put("moods", pt.getMoods());
		cv.put("pills", pt.getPills());
		cv.put("pill", pt.getPill());
		cv.put("cm", pt.getCm());
		cv.put("co_position", pt.getCoPosition());
		cv.put("co_texture", pt.getCoTexture());
		cv.put("co_opening", pt.getCoOpening());
        cv.put("other_data", pt.getOtherDataJSONString());
		
		long newRowId = -1;
		
		if(getDatabase() != null){
			newRowId = getDatabase().insert("ptnotes2", null, cv);
			if(newRowId != -1){
				//successfuly insert note into ptnotes2 - inform data change manager
				DataChangeManager.noteHasUpdated(pt, null, "add");
			}
		}
		
		return newRowId;
	}
	
	/**
	 * 
	 * @param pt
	 * @return True if row was successfully updated, false otherwise
	 */
	public boolean updateNote(Ptnotes2 pt){
		// Overwrites every field of the row with this note's id. The stored note is loaded first,
		// so DataChangeManager receives the previous state alongside the new one. A null note, a
		// missing handle, or an unknown id returns false with no notification.
		SQLiteDatabase db;
		ContentValues cv;
		int updateCount = 0;
		Ptnotes2 previousNote = null;
		if(pt != null){
			//need previous note data before updating
			previousNote = getNotesForID(pt.getId());
			
			cv = new ContentValues();
			cv.put("yyyymmdd", pt.getYyyymmdd());
			cv.put("intimate", pt.getIntimate());
			cv.put("remark", pt.getRemark());
			cv.put("weight",  pt.getWeight());
			cv.put("temp", pt.getTemp());
			cv.put("symptoms", pt.getSymptoms());
			cv.put("moods", pt.getMoods());
			cv.put("pills", pt.getPills());
			cv.put("pill", pt.getPill());
			cv.put("cm", pt.getCm());
			cv.put("co_position", pt.getCoPosition());
			cv.put("co_texture", pt.getCoTexture());
			cv.put("co_opening", pt.getCoOpening());
		    cv.put("other_data", pt.getOtherDataJSONString());
			db = getDatabase();
			if(db != null){
				updateCount = getDatabase().update("ptnotes2", cv, "_id=?", new String[]{Integer.toString(pt.getId())});
			}
		}
		
		
		if(updateCount > 0){
			//inform data change manager of note update
			DataChangeManager.noteHasUpdated(pt, previousNote, "edit");
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Moves note at oldYyyymmdd to newYyyymmdd
	 */
	public boolean updateNoteWithNewYyyymmdd(Ptnotes2 pt, int oldYyyymmdd){
		// Matches rows by the old day, not by id, and writes every field including the new day, so
		// every note stored on oldYyyymmdd is rewritten. The note read through
		// Ptnotes2.getNotesForDay before the update is passed to DataChangeManager as the previous
		// state of a "move".
		int updateCount = 0;
		
		Ptnotes2 oldNote = Ptnotes2.getNotesForDay(oldYyyymmdd);
		
		ContentValues cv;
		SQLiteDatabase db;
		if(pt != null){
			cv = new ContentValues();
			cv.put("yyyymmdd", pt.getYyyymmdd());
			cv.put("intimate", pt.getIntimate());
			cv.put("remark", pt.getRemark());
			cv.put("weight",  pt.getWeight());
			cv.put("temp", pt.getTemp());
			cv.put("symptoms", pt.getSymptoms());
			cv.put("moods", pt.getMoods());
			cv.put("pills", pt.getPills());
			cv.put("pill", pt.getPill());
			cv.put("cm", pt.getCm());
			cv.put("co_position", pt.getCoPosition());
			cv.put("co_texture", pt.getCoTexture());
			cv.put("co_opening", pt.getCoOpening());
		    cv.put("other_data", pt.getOtherDataJSONString());
			db = getDatabase();
			if(db != null){
				updateCount = getDatabase().update("ptnotes2", cv, "yyyymmdd=?", new String[]{"" + oldYyyymmdd});
			}
		}
		
		if(updateCount > 0){
			//note moved
			DataChangeManager.noteHasUpdated(pt, oldNote, "move");
			return true;
		}else{
			return false;
		}
	}
	
	//symptoms
	public void setHiddenSymptom(Symptoms symptom, int hiddenVal){
		// Sets hidden for one symptom id; getAllVisibleSymptoms filters on hidden = 0.
		ContentValues cv = new ContentValues();
		cv.put("hidden", hiddenVal);
		if(getDatabase() != null){
			getDatabase().update("symptoms", cv, "_id=?", new String[]{Integer.toString(symptom.getId())});
		}
	}
	
	/**
	 * 
	 * @param symptom
	 * @return newly inserted row id if row inserted correctly, -1 if unable to insert
	 */
	public long insertSymptom(Symptoms symptom){
		// Lets SQLite assign the id, and stores value_map as given.
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("name", symptom.getName());
		cv.put("value_map", symptom.getValueMap());
		cv.put("image_name", symptom.getImageName());
		cv.put("hidden", symptom.getHidden());
		cv.put("custom", symptom.getCustom());
		if(getDatabase() != null){
			id = getDatabase().insert("symptoms", null, cv);
		}
		return id;
	}
	
	public Symptoms getSymptomForID(int id){
		if(getDatabase() != null){
			// Returns null when no symptom has this id; the id of the result comes from the
			// argument.
			Cursor c = getDatabase().rawQuery("SELECT * from symptoms WHERE _id=?", new String[]{id + ""});
			if(c != null){
				String name, valueMap, imageName;
				int hidden, custom;
				
				if(c.moveToNext()){
					name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
					valueMap = c.getColumnIndex("value_map") == -1 ? "" : c.getString(c.getColumnIndex("value_map"));
					imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c.getColumnIndex("image_name"));
					hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
					custom = c.getColumnIndex("custom") == -1 ? 0 : c.getInt(c.getColumnIndex("custom"));
					
					c.close();
					
					return new Symptoms(id, name, valueMap, imageName, hidden, custom);
				}else{
					c.close();
				}
			}
		}
		return null;
	}
	
	/**
	 * Inserts with an explicit _id. A clash makes insert return -1, and this method discards that
	 * result.
	 */
	public void insertSymptomId(Symptoms symptom, int id){
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", symptom.getName());
		cv.put("value_map", symptom.getValueMap());
		cv.put("image_name", symptom.getImageName());
		cv.put("hidden", symptom.getHidden());
		cv.put("custom", symptom.getCustom());
		if(getDatabase() != null){
			getDatabase().insert("symptoms", null, cv);
		}
	}
	
	public ArrayList<Symptoms> getAllVisibleSymptoms(){
		ArrayList<Symptoms> symptoms = new ArrayList<Symptoms>();
		int id, hidden, custom;
		String name, valueMap, imageName;
		if(getDatabase() != null){
			// Visible symptoms only, sorted case-insensitively by name.
			Cursor cursor = getDatabase().rawQuery("SELECT * from symptoms WHERE hidden=0 ORDER BY name COLLATE NOCASE", null);
			if(cursor != null){
				while(cursor.moveToNext()){
					id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
					name = cursor.getColumnIndex("name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("name"));
					valueMap = cursor.getColumnIndex("value_map") == -1 ? "" : cursor.getString(cursor.getColumnIndex("value_map"));
					imageName = cursor.getColumnIndex("image_name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("image_name"));
					hidden = cursor.getColumnIndex("hidden") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("hidden"));
					custom = cursor.getColumnIndex("custom") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("custom"));
					symptoms.add(new Symptoms(id, name, valueMap, imageName, hidden, custom));
				}
				cursor.close();
			}
		}
		return symptoms;
	}
	
	/**
	 * Rewrites every column but _id; returns true only when a row changed.
	 */
	public boolean updateSymptom(Symptoms symptom){
		int rowsUpdated = 0;
		if(symptom != null){
			ContentValues cv = new ContentValues();
			cv.put("name", symptom.getName());
			cv.put("value_map", symptom.getValueMap());
			cv.put("image_name", symptom.getImageName());
			cv.put("hidden", symptom.getHidden());
			cv.put("custom", symptom.getCustom());
			if(getDatabase() != null){
				rowsUpdated = getDatabase().update("symptoms", cv, "_id=?", new String[]{symptom.getId()+""});
			}
			Log.d("Symptoms", "updateSymptom+rowsUpdated->" + rowsUpdated);
		}
		if(rowsUpdated > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Deletes only the symptoms row; deleteCustomSymptomFromNotes removes the id from notes.
	 */
	public boolean deleteSymptom(Symptoms symptom){
		if(getDatabase() != null){
			int rowsDeleted;
			if(symptom != null){
				rowsDeleted = getDatabase().delete("symptoms", "_id=?", new String[]{symptom.getId()+""});
				return rowsDeleted > 0;
			}
		}
		return false;
	}
	
	//pills
	public ArrayList<Pill> getAllPills(){
		// All pills, hidden ones included, ordered by name with the default case-sensitive
		// comparison.
		ArrayList<Pill> pills = new ArrayList<Pill>();
		int id, hidden;
		String name, imageName;
		if(getDatabase() != null){
			Cursor c = getDatabase().rawQuery("SELECT * from pills ORDER BY name", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
					imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c.getColumnIndex("image_name"));
					hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
					pills.add(new Pill(id, name, hidden, imageName));
				}
				c.close();
			}
		}
		return pills;
	}
	
	public ArrayList<Pill> getAllVisiblePill(){
		ArrayList<Pill> pills = new ArrayList<Pill>();
		int id, hidden;
		String name, imageName;
		if(getDatabase() != null){
			// Visible pills only, sorted case-insensitively.
			Cursor c = getDatabase().rawQuery("SELECT * from pills WHERE hidden=0 ORDER BY name COLLATE NOCASE", null);
			if(c != null){
				while(c.moveToNext()){
					id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
					name = c.getColumnIndex("name") == -1 ? "" : c.getString(c.getColumnIndex("name"));
					imageName = c.getColumnIndex("image_name") == -1 ? "" : c.getString(c.getColumnIndex("image_name"));
					hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
					pills.add(new Pill(id, name, hidden, imageName));
				}
				c.close();
			}
		}
		return pills;
	}
	
	/**
	 * Name for a pill id given as text, or "" when nothing matches.
	 */
	public String getPillNameById(String id){
		String pillName = "";
		String query;
		SQLiteDatabase db;
		Cursor c;
		db = getDatabase();
		if(db != null){
			query = "SELECT name from pills WHERE _id=?";
			c = getDatabase().rawQuery(query, new String[]{id});
			if(c != null){
				if (c.moveToNext()) {
					pillName = c.getColumnIndex("name") == -1 ? pillName : c.getString(c.getColumnIndex("name"));
				}
				c.close();
			}	
		}
		return pillName;
	}
	
	/**
	 * The last matching row wins when names repeat; -1 means none matched.
	 */
	public int getPillIdByName(String pillName){
		int pillId = -1;
		Cursor cursor;
		SQLiteDatabase db = getDatabase();
		String query = "SELECT _id from pills WHERE name= ?";
		if(db != null){
			cursor = getDatabase().rawQuery(query, new String[]{pillName});
			if(cursor != null){
				while(cursor.moveToNext()){
					pillId = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
				}
				cursor.close();
			}
		}
		return pillId;
	}

	/**
	 * Builds the pill from the last matching row, taking the name from the argument; null when
	 * none matches.
	 */
	public Pill getPillWithName(String pillName){
		Pill pill = null;
		String query;
		Cursor cursor;
		SQLiteDatabase db = getDatabase();
		if(db != null){
			
			query = "SELECT * FROM pills WHERE name=?";
			cursor = getDatabase().rawQuery(query, new String[]{pillName});
			if(cursor != null){
				int id, hidden;
				String imageName;
				
				while(cursor.moveToNext()){
					id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
					imageName = cursor.getColumnIndex("image_name") == -1 ? "" : cursor.getString(cursor.getColumnIndex("image_name"));
					hidden = cursor.getColumnIndex("hidden") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("hidden"));
					pill = new Pill(id, pillName, hidden, imageName);
				}
				cursor.close();
			}
		}
		return pill;
	}
	
	/**
	 * Deletes only the pill row; deletePillFromNotes strips the id from notes.
	 */
	public boolean deletePill(Pill pill){
		int rowsDeleted;
		if(getDatabase() != null){
			if(pill != null){
				rowsDeleted = getDatabase().delete("pills", "_id=?", new String[]{pill.getId() + ""});
				if(rowsDeleted > 0){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Removes one pill id from each note's comma-separated pills list. indexOf is only a
	 * prefilter; after spaces are stripped, each entry is compared exactly and empty entries are
	 * dropped. Example: id 3 with "13, 3,4" gives "13,4". A note that passes the prefilter is
	 * rewritten even when only spaces changed, and it is deleted when isNoteEmpty() says so. The
	 * method returns true in every case.
	 */
	public boolean deletePillFromNotes(int idToDelete){
		String notes, notePill, idString;
		for(Ptnotes2 ptnote : getAllPtnotes2()){
			notes = ptnote.getPills();
			if(notes != null){
				if(notes.indexOf(Integer.toString(idToDelete)) >= 0){
					idString = "" + idToDelete;
					Log.d("NewDatabaseUtilities", "idString->" + idString);
					StringBuilder newBuffer = new StringBuilder();
					for(String pillId : notes.replace(" ", "").split(",")){
						if(pillId.length() > 0 && !pillId.equals(idString)){
							newBuffer.append(pillId + ",");
						}
					}
					notePill = newBuffer.length() > 0 ? newBuffer.substring(0, newBuffer.length() - 1) : "";
					Log.d("NewDatabaseUtilities", "notePills->" + notePill);
					ptnote.setPills(notePill);
					if(ptnote.isNoteEmpty()){
						deleteNote(ptnote);
					}else{
						updateNote(ptnote);
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Updates name, image and hidden for the pill's id; false for a null pill, a missing handle,
	 * or no matching row.
	 */
	public boolean updatePill(Pill pill){
		int rowsUpdated;
		if(pill != null){
			ContentValues cv = new ContentValues();
			cv.put("name", pill.getName());
			cv.put("image_name", pill.getImageName());
			cv.put("hidden", pill.getHidden());
			if(getDatabase() != null){
				rowsUpdated = getDatabase().update("pills", cv, "_id=?", new String[]{""+pill.getId()});
			}else{
				rowsUpdated = 0;
			}
		}else{
			rowsUpdated = 0;
		}
		
		if(rowsUpdated > 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 
	 * @param pill
	 * @return -1 if unable to insert pill, > -1 if able to insert pill
	 */
	public long insertPill(Pill pill){
		// SQLite assigns the id; -1 when the insert fails or no handle is available.
		long id = -1;
		ContentValues cv = new ContentValues();
		cv.put("name", pill.getName());
		cv.put("image_name", pill.getImageName());
		cv.put("hidden", pill.getHidden());
		if(getDatabase() != null){
			id = getDatabase().insert("pills", null, cv);
		}
		return id;
	}
	
	/**
	 * Explicit _id insert; a clash is not reported to the caller.
	 */
	public void insertPillId(Pill pill, int id){
		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put("name", pill.getName());
		cv.put("image_name", pill.getImageName());
		cv.put("hidden", pill.getHidden());
		if(getDatabase() != null){
			getDatabase().insert("pills", null, cv);
		}
	}
	
	/**
	 * @return True if the last matching pill row is not hidden, false if hidden or not found
	 */
	public boolean isPillVisible(String id){
		String query;
		SQLiteDatabase db;
		Cursor c;
	    int hidden;
	    boolean isVisible = false;
		db = getDatabase();
		if(db != null){
			
			query = "SELECT hidden from pills WHERE _id= ?";
			c = getDatabase().rawQuery(query, new String[]{id});
			if(c != null){
				while(c.moveToNext()){
			        hidden = c.getColumnIndex("hidden") == -1 ? 0 : c.getInt(c.getColumnIndex("hidden"));
			        // A missing hidden column reads as 0, which counts as visible.
			        isVisible = hidden == 0;
				}
				c.close();
			}	
		}
		return isVisible;
	}
	
	/**
	 * Returns ovulation rows with dirty = 1, in ascending cycle order; rows with any other dirty
	 * value are left out.
	 */
	public ArrayList<TTCOvulation> getAllTTCOvulationsMarkedDirty(){
		Log.d("NewDatabaseUtilities", "getAllOvulationsMarkedDirty");
	      ArrayList<TTCOvulation> ovulationList = new ArrayList<TTCOvulation>();
	      int id, cycle, ovMaster, ovMasterType, ovTemp, ovTempType, ovTempManual, ovWatch, ovOpk, ovFm, ovFerning, ovManual, dirty;
	      float ovTempCoverline, ovTempManualCoverline;
	      if(getDatabase() != null){
	    	Log.d("NewDatabaseUtilities", "getAllOvulations");
	        Cursor c = getDatabase().rawQuery("SELECT * FROM ovulations WHERE dirty=1 ORDER BY cycle ASC", null);
	        if(c != null){
	          Log.d("NewDatabaseUtilities", "getAllOvulationsMarkedDirty: c not null");
	          while(c.moveToNext()){
	            id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
	            cycle = c.getColumnIndex("cycle") == -1 ? 0 : c.getInt(c.getColumnIndex("cycle"));
	            ovMaster = c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master"));
	            ovMasterType = c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master_type"));
	            ovTemp = c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp"));
	            ovTempCoverline = c.getColumnIndex("ov_temp_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_coverline"));
	            ovTempType = c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_type"));
	            ovTempManual = c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_manual"));
	            ovTempManualCoverline = c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_manual_coverline"));
	            ovWatch = c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_watch"));
	            ovFm = c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm"));
	            ovOpk = c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk"));
	            ovFerning = c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_ferning"));
	            ovManual = c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_manual"));
	            dirty = c.getColumnIndex("dirty") == -1 ? 0 : c.getInt(c.getColumnIndex("dirty"));
	            ovulationList.add(new TTCOvulation(id, cycle, ovMaster, ovMasterType, ovTemp, ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk, ovFm, ovFerning, ovManual, dirty));
	          }
	        }
	        c.close();
	      }
	      return ovulationList;
	}
	
	/**
	 * Matches the cycle column against cycleNum. If several rows share the cycle, the last one
	 * returned is kept, and the result's cycle is set from the argument; null when none matches.
	 */
	public TTCOvulation getTTCOvulationForDate(int cycleNum) {
	      TTCOvulation ovulation = null;
	      int id, cycle, ovMaster, ovMasterType, ovTemp, ovTempType, ovTempManual, ovWatch, ovOpk, ovFm, ovFerning, ovManual, dirty;
	      float ovTempCoverline, ovTempManualCoverline;
	      if(getDatabase() != null){
	        Cursor c = getDatabase().rawQuery("SELECT * FROM ovulations WHERE cycle=?", new String[]{cycleNum + ""});
	        if(c != null){
	          while(c.moveToNext()){
	            id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
	            cycle = cycleNum;
	            ovMaster = c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master"));
	            ovMasterType = c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master_type"));
	            ovTemp = c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp"));
	            ovTempCoverline = c.getColumnIndex("ov_temp_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_coverline"));
	            ovTempType = c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_type"));
	            ovTempManual = c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_manual"));
	            ovTempManualCoverline = c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_manual_coverline"));
	            ovWatch = c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_watch"));
	            ovFm = c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm"));
	            ovOpk = c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk"));
	            ovFerning = c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_ferning"));
	            ovManual = c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_manual"));
	            dirty = c.getColumnIndex("dirty") == -1 ? 0 : c.getInt(c.getColumnIndex("dirty"));
	            ovulation = new TTCOvulation(id, cycle, ovMaster, ovMasterType, ovTemp, ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk, ovFm, ovFerning, ovManual, dirty);
	          }
	        }
	        c.close();
	      }
	      return ovulation;
	    }
	
	public TTCOvulation getLastTTCOvulation(){
	      TTCOvulation ovulation = null;
	      int id, cycle, ovMaster, ovMasterType, ovTemp, ovTempType, ovTempManual, ovWatch, ovOpk, ovFm, ovFerning, ovManual, dirty;
	      float ovTempCoverline, ovTempManualCoverline;
	      if(getDatabase() != null){
	        // Row with the highest cycle value, or null when the table is empty.
	        Cursor c = getDatabase().query("ovulations", null, null, null, null, null, "cycle DESC", "1");
	        if(c != null){
	          while(c.moveToNext()){
	            id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
	            cycle = c.getColumnIndex("cycle") == -1 ? 0 : c.getInt(c.getColumnIndex("cycle"));
	            ovMaster = c.getColumnIndex("ov_master") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master"));
	            ovMasterType = c.getColumnIndex("ov_master_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_master_type"));
	            ovTemp = c.getColumnIndex("ov_temp") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp"));
	            ovTempCoverline = c.getColumnIndex("ov_temp_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_coverline"));
	            ovTempType = c.getColumnIndex("ov_temp_type") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_type"));
	            ovTempManual = c.getColumnIndex("ov_temp_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_temp_manual"));
	            ovTempManualCoverline = c.getColumnIndex("ov_temp_manual_coverline") == -1 ? 0 : c.getFloat(c.getColumnIndex("ov_temp_manual_coverline"));
	            ovWatch = c.getColumnIndex("ov_watch") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_watch"));
	            ovFm = c.getColumnIndex("ov_fm") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_fm"));
	            ovOpk = c.getColumnIndex("ov_opk") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_opk"));
	            ovFerning = c.getColumnIndex("ov_ferning") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_ferning"));
	            ovManual = c.getColumnIndex("ov_manual") == -1 ? 0 : c.getInt(c.getColumnIndex("ov_manual"));
	            dirty = c.getColumnIndex("dirty") == -1 ? 0 : c.getInt(c.getColumnIndex("dirty"));
	            ovulation = new TTCOvulation(id, cycle, ovMaster, ovMasterType, ovTemp, ovTempCoverline, ovTempType, ovTempManual, ovTempManualCoverline, ovWatch, ovOpk, ovFm, ovFerning, ovManual, dirty);
	          }
	        }
	        c.close();
	      }
	      return ovulation;
	}
	
	/**
	 * True when any row has this cycle.
	 */
	public boolean ttcOvulationForDateExist(int cycle){
	      boolean ttcOvulationForDateExist = false;
	      if(getDatabase() != null){
	        Cursor cursor = getDatabase().rawQuery("SELECT _id from ovulations WHERE cycle=?", new String[]{cycle + ""});
	        if(cursor != null){
	          while(cursor.moveToNext()){
	            int id = cursor.getColumnIndex("_id");
	            if(id != -1){
	              ttcOvulationForDateExist = true;
	            }
	          }
	          cursor.close();
	        }
	      }
	      return ttcOvulationForDateExist;
	}
	
	/**
	 * Inserts every field, including dirty. This method does not look for an existing row with the
	 * same cycle; ttcOvulationForDateExist is the check for that.
	 */
	public long insertTTCOvulation(TTCOvulation ovulation) {
	      Log.d("NewDatabaseUtilities", "insertTTCOvulation");
          ContentValues values = new ContentValues();
	      values.put("cycle", ovulation.getCycle());
	      values.put("ov_master", ovulation.getOvMaster());
	      values.put("ov_master_type", ovulation.getOvMasterType());
	      values.put("ov_temp", ovulation.getOvTemp());
	      values.put("ov_temp_coverline", ovulation.getOvTempCoverline());
	      values.put("ov_temp_type", ovulation.getOvTempType());
	      values.put("ov_temp_manual", ovulation.getOvTempManual());
	      values.put("ov_temp_manual_coverline", ovulation.getOvTempManualCoverline());
	      values.put("ov_watch", ovulation.getOvWatch());
	      values.put("ov_opk", ovulation.getOvOpk());
	      values.put("ov_fm", ovulation.getOvFm());
	      values.put("ov_ferning", ovulation.getOvFerning());
	      values.put("ov_manual", ovulation.getOvManual());
	      values.put("dirty", ovulation.getDirty());
	      long newRowId = -1;
	      if(getDatabase() != null){
	        newRowId = getDatabase().insert("ovulations", null, values);
	      }
	      return newRowId;
	}
	
	/**
	 * Matches its yyyymmdd argument against the cycle column and rewrites every field except cycle
	 * on each matching row; true when at least one row changed.
	 */
	public boolean updateTTCOvulationWithDate(int yyyymmdd, TTCOvulation ovulation){
	      Log.d("NewDatabaseUtilities", "updateOvulationWithDate->yyyymmdd");
	      int rowsUpdated = 0;
	      if(ovulation != null){
	        ContentValues values = new ContentValues();
	        values.put("ov_master", ovulation.getOvMaster());
	        values.put("ov_master_type", ovulation.getOvMasterType());
	        values.put("ov_temp", ovulation.getOvTemp());
	        values.put("ov_temp_coverline", ovulation.getOvTempCoverline());
	        values.put("ov_temp_type", ovulation.getOvTempType());
	        values.put("ov_temp_manual", ovulation.getOvTempManual());
	        values.put("ov_temp_manual_coverline", ovulation.getOvTempManualCoverline());
	        values.put("ov_watch", ovulation.getOvWatch());
	        values.put("ov_opk", ovulation.getOvOpk());
	        values.put("ov_fm", ovulation.getOvFm());
	        values.put("ov_ferning", ovulation.getOvFerning());
	        values.put("ov_manual", ovulation.getOvManual());
	        values.put("dirty", ovulation.getDirty());
	        if(getDatabase() != null){
	          rowsUpdated = getDatabase().update("ovulations", values, "cycle=?", new String[]{yyyymmdd + ""});
	        }
	      }
	      return rowsUpdated > 0;
	}

	/**
	 * Sets only dirty on the rows whose cycle equals the argument; getAllTTCOvulationsMarkedDirty
	 * selects the rows where it is 1.
	 */
	public void updateTTCOvulationDirtyColumn(int yyyymmdd, int newDirtyVal){
	      ContentValues values = new ContentValues();
	      values.put("dirty", newDirtyVal);
	      if(getDatabase() != null){
	        getDatabase().update("ovulations", values, "cycle=?", new String[]{yyyymmdd + ""});
	      }
	}
	
	public boolean deleteTTCOvulationForCycle(int cycleNum){
	      int rowsDeleted = 0;
	      if(getDatabase() != null){
	        rowsDeleted = getDatabase().delete("ovulations", "cycle=?", new String[]{"" + cycleNum});
	      }
	      return rowsDeleted > 0;
	}
	
	public boolean removeAllTTCOvulations(){
	    Log.d("NewDatabaseUtilities", "removeAllOvulations");
	      int rowsDeleted = 0;
	      if(getDatabase() != null){
	        // The where clause "1" matches every row and makes delete return how many rows were
	        // removed, so the result is false for a table that was already empty.
	        rowsDeleted = getDatabase().delete("ovulations", "1", null);
	      }
	      return rowsDeleted > 0;
	}
	
	/**
	 * Clears only periods and notes; settings, lists and ovulations stay.
	 */
	public void emptyDatabase(){
		if(getDatabase() != null){
			getDatabase().delete("periods", null, null);
		    getDatabase().delete("ptnotes2", null, null);
		}
	}

	/**
	 * Clears all eight tables one by one without a transaction, including db_info and non-custom
	 * moods and symptoms; true only means a handle was available. Afterwards db_info is empty, so
	 * setDbInfo updates nothing until its rows are inserted again.
	 */
	public boolean emptyAllContents(){
		boolean wasEmptied = false;
		if(getDatabase() != null){
			getDatabase().delete("periods", null, null);
		    getDatabase().delete("ptnotes2", null, null);
		    getDatabase().delete("pills", null, null);
		    getDatabase().delete("symptoms", null, null);
		    getDatabase().delete("moods", null, null);
		    getDatabase().delete("db_info", null, null);
		    getDatabase().delete("ovulations", null, null);
		    getDatabase().delete("fitbit_exercises", null, null);
		    wasEmptied = true;
		}
	    return wasEmptied;
	}
	
	/**
	 * Clears user data in one transaction, keeping db_info and the moods and symptoms whose custom
	 * flag is not 1; all pills are removed. If any delete throws, nothing is committed and false
	 * is returned, because wasEmptied is set only after every delete has run.
	 */
	public boolean emptyUserData(){
		boolean wasEmptied = false;
		if(getDatabase() != null){
			try{
				getDatabase().beginTransaction();
				getDatabase().delete("periods", null, null);
		        getDatabase().delete("ptnotes2", null, null);
		        getDatabase().delete("pills", null, null);
		        getDatabase().delete("symptoms", "custom=1", null);
		        getDatabase().delete("moods", "custom=1", null);
		        getDatabase().delete("ovulations", null, null);
		        getDatabase().delete("fitbit_exercises", null, null);
		        wasEmptied = true;
		        getDatabase().setTransactionSuccessful();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				getDatabase().endTransaction();
			}
		}
	    return wasEmptied;
	}
	
	/**
	 * Resets cycle length 28, period length 4 and ovulation 14 through
	 * ApplicationPeriodTrackerLite, the same fallbacks updateFrom135 uses. It also unlocks the
	 * average cycle length and ends pregnancy mode; no statement here touches the database
	 * directly.
	 */
	public void setDbInfoValuesToDefault(){
		ApplicationPeriodTrackerLite.setDefaultCycleLength(28, true);
		ApplicationPeriodTrackerLite.setDefaultPeriodLength(4, true);
		ApplicationPeriodTrackerLite.setOvulation(14, true);
		
		ApplicationPeriodTrackerLite.lockAverageCycleLengthToDefault(false, true);
		
		PregnancyModeManager.endPregnancyMode();
		
	}
	
	/**
	 * Returns a string identical to the "dangerous" string supplied, except
	 * with all single quotes escaped by a second single quote for safe
	 * insertion into a SQL statement.
	 *
	 * e.g. This's a test. -> This''s a test.
	 * @param dangerous possibly dangerous string representation
	 * @return safe string representation
	 */
	private String encodeSingleQuote(String dangerous)
	{
	    // A null input is returned as null; otherwise the text is copied character by character,
	    // with each quote doubled.
	    if(dangerous != null)
	    {
	    	StringBuilder safeBuffer = new StringBuilder();
	        for(int i = 0; i < dangerous.length(); i++)
	        {
	            safeBuffer.append(dangerous.charAt(i));
	            if(dangerous.charAt(i) == '\'')
	            {
	                safeBuffer.append("'");
	            }
	        }
	        Log.d("encodeSingleQuote", "new string->" + safeBuffer.toString());
	        return safeBuffer.toString();
	    }
	    else
	    {
	        return dangerous;
	    }
	}
	
	/**
	 * Turns each row of a ptnotes2 cursor into one string. With addExtraData, a Ptnotes2 is built
	 * with the remark left empty, and its dataToTTC() text is used. Otherwise other_data is parsed
	 * as JSON, with an empty or null value starting a fresh object. A row whose JSON fails to
	 * parse is skipped. The cursor is closed here, so callers must not use it afterwards.
	 */
	private ArrayList<String> processTTCDataCursor(Cursor c, boolean addExtraData){
      ArrayList<String> notes = new ArrayList<String>();
      int id, yyyymmdd, cm, coPosition, coTexture, coOpening;
      float temp;
      String otherData;
      int intimate, pill;
      float weight;
      String symptoms, moods, pills;
      JSONObject jsonObject;
      if(c != null){
        while(c.moveToNext()){
          id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
          yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
          temp = c.getColumnIndex("temp") == -1 ? 0 : c.getFloat(c.getColumnIndex("temp"));
          cm = c.getColumnIndex("cm") == -1 ? 0 : c.getInt(c.getColumnIndex("cm"));
          coPosition = c.getColumnIndex("co_position") == -1 ? 0 : c.getInt(c.getColumnIndex("co_position"));
          coTexture = c.getColumnIndex("co_texture") == -1 ? 0 : c.getInt(c.getColumnIndex("co_texture"));
          coOpening = c.getColumnIndex("co_opening") == -1 ? 0 : c.getInt(c.getColumnIndex("co_opening"));
          otherData = c.getColumnIndex("other_data") == -1 ? "" : c.getString(c.getColumnIndex("other_data"));
          
          if(addExtraData){
            intimate = c.getColumnIndex("intimate") == -1 ? 0 : c.getInt(c.getColumnIndex("intimate"));
            weight = c.getColumnIndex("weight") == -1 ? 0 : c.getFloat(c.getColumnIndex("weight"));
            symptoms = c.getColumnIndex("symptoms") == -1 ? "" : c.getString(c.getColumnIndex("symptoms"));
            moods = c.getColumnIndex("moods") == -1 ? "" : c.getString(c.getColumnIndex("moods"));
            pills = c.getColumnIndex("pills") == -1 ? "" : c.getString(c.getColumnIndex("pills"));
            pill = c.getColumnIndex("pill") == -1 ? 0 : c.getInt(c.getColumnIndex("pill"));
            notes.add(new Ptnotes2(id, yyyymmdd, intimate, "", weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData).dataToTTC());
          }else{
            try { 
                if(otherData != null && otherData.length() > 0){
                  jsonObject = new JSONObject(otherData);
                }else{
                  jsonObject = new JSONObject();
                }
                DisplayLogger.instance().debugLog(false, "NewDatabaseUtilities", "otherData->" + otherData);
                // These keys are put after other_data was parsed, so the column values replace any
                // same-named keys that other_data held.
                jsonObject.put("id", Integer.valueOf(id));
                jsonObject.put("yyyymmdd", Integer.valueOf(yyyymmdd));
                jsonObject.put("temp", Float.valueOf(temp));
                jsonObject.put("cm", Integer.valueOf(cm));
                jsonObject.put("co_position", Integer.valueOf(coPosition));
                jsonObject.put("co_texture", Integer.valueOf(coTexture));
                jsonObject.put("co_opening", Integer.valueOf(coOpening));
                DisplayLogger.instance().debugLog(false, "NewDatabaseUtilities", "jsonObject->" + jsonObject);
                notes.add(jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } 
          }
        }
      }
      c.close();
      return notes;
	}
	
	/**
	 * Runs the import on a new thread and reports through resultHandler: the message's what is
	 * GeneralHttpClient.IMPORT_XML_DATABASE, and its obj is the text "true" or "false". The
	 * finally block sends the message whether parsing succeeded or threw, so the handler is always
	 * told the outcome.
	 */
	public void xmlToDatabase(final BufferedReader bufReader, final Handler resultHandler){
		new Thread(){
			@Override
			public void run(){
				//stays true unless an exception is caught below
				boolean result = true;
				String toWriteToFile;
				Message message = resultHandler.obtainMessage();
				message.what = GeneralHttpClient.IMPORT_XML_DATABASE;
				try{
				  
				  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	              factory.setNamespaceAware(true);
	              XmlPullParser xpp = factory.newPullParser();
				  
	              // Namespace processing is switched off on this parser even though the factory
	              // was made namespace aware, so getName() returns tag names as written, prefix
	              // included.
	              xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	              xpp.setInput(bufReader);
	              // nextTag() moves to the root start tag, so the loop below starts with the
	              // events after it.
	              xpp.nextTag();
	              result = importXML(xpp);
				}catch(Exception e){
					e.printStackTrace();
					DisplayLogger.instance().debugLog(true, "DatabaseUtilities", "exception->" + e.getMessage());
					result = false;
				}finally{
					DisplayLogger.instance().debugLog(true, "DatabaseUtilities", "after import with result->" + result);
					
					toWriteToFile = Boolean.toString(result);
					message.obj = toWriteToFile;
					resultHandler.sendMessage(message);
				}
			}
		}.start();
	}
	
	/**
	 * Replaces the whole database with the XML contents inside one transaction. All eight tables
	 * are emptied first. Symptoms, moods and pills are inserted as their sections are parsed,
	 * while settings, periods, ovulations, fitbit exercises and notes are collected and inserted
	 * after the document ends. An SQLiteException returns false, and endTransaction rolls back the
	 * deletes too, leaving the previous data. Other exceptions propagate after the same rollback,
	 * and xmlToDatabase reports false.
	 */
	private boolean importXML(XmlPullParser xpp) throws Exception{
	  ArrayList<DbInfo> dbInfo = new ArrayList<DbInfo>();
	  ArrayList<Periods> periodsArray = new ArrayList<Periods>();
      ArrayList<TTCOvulation> ttcOvulationArray = new ArrayList<TTCOvulation>();
      ArrayList<FitbitExercise> fitbitExercisesArray = new ArrayList<FitbitExercise>();
      ArrayList<Ptnotes2> ptnotes2Array = new ArrayList<Ptnotes2>();
     

	  displayLogs("imporXML-> parsing XML");
      SQLiteDatabase database = getDatabase();
      if(database != null){
        try{
          database.beginTransaction();
          
          database.delete("db_info", null, null);
          database.delete("symptoms", null, null);
          database.delete("moods", null, null);
          database.delete("pills", null, null);
          database.delete("periods", null, null);
          database.delete("ptnotes2", null, null);
          database.delete("ovulations", null, null);
          database.delete("fitbit_exercises", null, null);
          
          
          displayLogs("imporXML-> parsing XML");
	      // Only START_TAG events are acted on. A known section name hands the parser to the
	      // matching XmlUtils reader, and any other tag or event is passed over.
	      while (xpp.next() != XmlPullParser.END_DOCUMENT) {
	          switch (xpp.getEventType()) {
	          // at a START_TAG, parse the section matching the tag name
	          case XmlPullParser.START_TAG:
	        	 String tagName = xpp.getName(); 
	             displayLogs("imporXML->tag name= " + tagName);
	             if (tagName.equals("db_infos")) {
	               dbInfo = XmlUtils.getDbInfoList(xpp);
	             }else if(tagName.equals("periods")){
	               periodsArray = XmlUtils.getPeriods(xpp);
	             }else if(tagName.equals("symptoms")){
	               for(Symptoms info : XmlUtils.getSymptoms(xpp)){
	                 insertSymptom(info);
	               }
	             }else if(tagName.equals("moods")){
	               for(Moods info : XmlUtils.getMoods(xpp)){
	                 insertMood(info);
	               }
	             }else if(tagName.equals("pills")){
	            	
	               for(Pill info : XmlUtils.getPills(xpp)){
	                 insertPill(info);
	               }
	             }else if(tagName.equals("ovulations")){
	               ttcOvulationArray = XmlUtils.getOvulations(xpp);
	             }else if(tagName.equals("fitbit_exercises")){
	               fitbitExercisesArray = XmlUtils.getFitbitExercises(xpp);
	             }else if(tagName.equals("notes")){
	               ptnotes2Array = XmlUtils.getNotes(xpp);
	             }
	             break;
	          }
	      }
	      
	      // Settings go in through insertDBInfo, whose insertOrThrow turns a constraint failure
	      // into an SQLiteException that ends the import.
	      for(DbInfo info : dbInfo){
            info.setProcessChangeOnce(true);
            insertDBInfo(info);
          }
          
          // periodOnDateExists sees rows inserted earlier in this loop, so when the XML holds the
          // same day and type twice, only the first is stored. setProcessChangeOnce(true) is set
          // on each stored period, and insertPeriod passes that object to DataChangeManager.
          for(Periods info : periodsArray){
            if(!periodOnDateExists(info.getYyyymmdd(), info.getType())){
              info.setProcessChangeOnce(true);
              insertPeriod(info);
            }
          }
          
          
          // Ovulations are inserted as parsed, without a per-cycle existence check; the table was
          // emptied above.
          for(TTCOvulation info : ttcOvulationArray){
            displayLogs("imporXML->info ovulation=" + info.getCycle());
            insertTTCOvulation(info);
          }
          
          // Each exercise is written through FitbitExercise.insert().
          for(FitbitExercise info : fitbitExercisesArray){
            info.insert();
          }
          
          // noteOnDateExists sees notes inserted earlier in this loop, so when the XML holds two
          // notes for one day, only the first is stored. Each kept note is flagged with
          // setProcessChangeOnce(true) before insertNote notifies DataChangeManager.
          for(Ptnotes2 info : ptnotes2Array){
            if(!noteOnDateExists(info.getYyyymmdd())){
              displayLogs("imporXML->info note=" + info.getYyyymmdd());
              info.setProcessChangeOnce(true);
              insertNote(info);
            }
          }
	      
          // Marking success here lets endTransaction commit the deletes and all inserts together.
          database.setTransactionSuccessful();
        
        }catch(SQLiteException e){
          //part of database insert failed, exit now
          DisplayLogger.instance().debugLog(true, "DatabaseUtilities", "importXML exception->" + e.getMessage());
          return false;
        }finally{
          database.endTransaction();
        }
      }

	  return true;
	}

	/**
	 * Sends one line to DisplayLogger under a fixed tag, with its first argument set to true.
	 */
	private void displayLogs(String output){
		DisplayLogger.instance().debugLog(true, "**** NewDatabaseUtilities", output);
	}
}
