/*
 * Reads the tables of a separate SQLite database file, opened under the name given to the helper,
 * and turns each row into one of the app's container objects, which it then hands to the app's
 * database utilities for insertion. Each getAll method queries one table and fills a field only
 * when its column is present, so rows from a file that lacks a column still load, with defaults.
 * Each insertAll method calls the matching getAll and inserts every result. All queries go through
 * getDatabase, which opens the file once and caches the handle in myDatabase; closeDatabase closes
 * that handle. The helper never creates or upgrades any schema, so the tables must already exist
 * in the file. A missing table gives an empty list for pills, ovulations and Fitbit exercises.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.FitbitExercise;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.ttc.other.TTCOvulation;

import java.util.ArrayList;

public class BackupiOSEmailReader extends SQLiteOpenHelper {

    private SQLiteDatabase myDatabase;
	/**
	 * Lookup table for the stored DefaultOvulationKey, whose integer value is used as an index.
	 * Index 0 gives "13", 7 gives "1" and 19 gives "20". The table has 30 entries, so only indexes
	 * 0 to 29 are valid.
	 */
	private final String ovulationMap[] = {
			"13", "14", "15", "16", "17", "18", "19",
			"1", "2", "3", "4", "5", "6", "7",
			"8", "9", "10", "11", "12",
			"20", "21", "22", "23", "24", "25",
			"26", "27", "28", "29", "30" };

    /**
     * Opens the named file as schema version 1 with the default cursor factory.
     */
    public BackupiOSEmailReader(Context context, String databaseName) {
        super(context, databaseName, null, 1);
    }
    
    public BackupiOSEmailReader(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion)
    {
    	super(context, databaseName, factory,databaseVersion);
    }
    
    /**
     * Left empty, so a file newly created under this name has no tables, and the queries below
     * fail or return nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {  	
    	
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	//for version 1, there is nothing to do
    }

    //opens the database without localized collators
    public SQLiteDatabase openDatabase(String path) throws SQLException
    {
    	// The returned handle is separate from the cached myDatabase and is not stored anywhere,
    	// so the caller owns it and must close it.
    	SQLiteDatabase d = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

    	return d;
    	
    }
    
    public SQLiteDatabase getDatabase()
    {
        // Opens the database lazily, on first use; later calls reuse the cached handle.
        if (myDatabase == null)
        {
            try
    	    {
                myDatabase = this.getWritableDatabase();
    	    }
    	    catch (SQLiteException e)
    	    {
    		    // A first failure is only printed. The finally block below then makes one more
    		    // attempt.
    		    e.printStackTrace();
    	    }
            finally
            {
                // The second getWritableDatabase call is not guarded, so if it fails its
                // SQLiteException reaches the caller.
                if (myDatabase == null)
                {
                    //we couldn't open database, so just try again, this time allow for exception
                    myDatabase = this.getWritableDatabase();
                }
            }
        }

        return myDatabase;
    }
	
	public void closeDatabase(){
		// Does nothing when no handle was ever obtained.
		if(myDatabase != null) {
			myDatabase.close();
		}		
		
	}
	
	public boolean isSafeToTransfer(){
		boolean isSafe = true;
		// Calling getDatabase opens the file as a side effect. The result is true only when a
		// handle comes back.
		boolean db = getDatabase() != null;
		isSafe = isSafe && db;
		return isSafe;
	}
	
	/**
	 * Declared to throw because getAllDbInfo parses stored values with Integer.valueOf, which
	 * throws NumberFormatException on a non-numeric value for the keys it converts.
	 */
	public void insertAllDBInfoToDatabase() throws Exception{
		ArrayList<DbInfo> dbInfo = getAllDbInfo();
		for(int i = 0; i < dbInfo.size(); i++){
			DbInfo dbinfo = dbInfo.get(i);
			dbinfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbinfo);
			
		}
	}
	
	public ArrayList<DbInfo> getAllDbInfo() {
		ArrayList<DbInfo> dbInfo = new ArrayList<DbInfo>();;
		if(getDatabase() != null){
			// No ORDER BY, so entries come back in the table's own row order.
			Cursor cursor = getDatabase().rawQuery("SELECT * FROM db_info", null);			
			if(cursor != null){
				while(cursor.moveToNext()){
					int pk = 0;
					String key = "";
					String value = "";
					// A missing column leaves its default: pk 0, key "" or value "".
					if(cursor.getColumnIndex("pk") != -1){
						pk = cursor.getInt(cursor.getColumnIndex("pk"));
					}
					if(cursor.getColumnIndex("key") != -1){
						key = cursor.getString(cursor.getColumnIndex("key"));
					}
					if(cursor.getColumnIndex("value") != -1){
						value = cursor.getString(cursor.getColumnIndex("value"));
					}
					
					// Both keys are stored one lower than the value kept here. For example, a
					// stored "4" becomes "5".
					if (key.equalsIgnoreCase("PeriodDaysKey")
							|| key.equalsIgnoreCase("DefaultCycleKey"))
						value = Integer.toString(Integer.valueOf(value) + 1);
					else if (key.equalsIgnoreCase("DefaultOvulationKey")) {
						// The stored number picks an entry in ovulationMap. For example, "7" is
						// replaced by "1".
						int ovulationIntValue = Integer.valueOf(value);
						value = ovulationMap[ovulationIntValue];					
					}

					dbInfo.add(new DbInfo(pk, key, value));

				}
			}
			cursor.close();
		}
		return dbInfo;
	}
	public void insertAllMoodsToDatabase(){
		ArrayList<Moods> moods = getAllMoods();
		for(int i = 0; i < moods.size(); i++){
			Moods mood = moods.get(i);
			// The mood keeps its source pk as its id, and moods are inserted in name order.
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertMoodWithId(mood, mood.getId());
			
		}
	}
	
	public ArrayList<Moods> getAllMoods() {
		ArrayList<Moods> moods = new ArrayList<Moods>();;
		if(getDatabase() != null){
			// Each field keeps its default (0 or "") when its column is absent.
			Cursor cursor = getDatabase().rawQuery("SELECT * from moods ORDER BY name", null);
			if(cursor != null){
				while(cursor.moveToNext()){
					int pk = 0;
					String name = "";
					int hidden = 0;
					int custom = 0;
					String image_name = "";
					if(cursor.getColumnIndex("pk") != -1){
						pk = cursor.getInt(cursor.getColumnIndex("pk"));
					}
					if(cursor.getColumnIndex("name") != -1){
						name = cursor.getString(cursor.getColumnIndex("name"));
					}
					if(cursor.getColumnIndex("hidden") != -1){
						hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
					}
					if(cursor.getColumnIndex("custom") != -1){
						custom = cursor.getInt(cursor.getColumnIndex("custom"));
					}
					if(cursor.getColumnIndex("image_name") != -1){
						image_name = cursor.getString(cursor.getColumnIndex("image_name"));
					}
					moods.add(new Moods(pk, name, hidden, custom, image_name));
				}
			}
			cursor.close();
		}
		return moods;
	}
	
	public void insertAllPeriodsToDatabase(){
		ArrayList<Periods> periods = getAllPeriods();
		for(int i = 0; i < periods.size(); i++){
			Periods period = periods.get(i);
			period.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(period);
		}
	}
	
	public ArrayList<Periods> getAllPeriods() {
		ArrayList<Periods> periods = new ArrayList<Periods>();;
		if(getDatabase() != null){
			// Sorted by yyyymmdd ascending, so periods are inserted oldest first.
			Cursor cursor = getDatabase().rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
			if(cursor != null){
				while(cursor.moveToNext()){
					int pk = 0;
					int type = 0;
					double date = 0;
					int yyyymmdd = 0;
					if(cursor.getColumnIndex("pk") != -1){
						pk = cursor.getInt(cursor.getColumnIndex("pk"));
					}
					if(cursor.getColumnIndex("type") != -1){
						type = cursor.getInt(cursor.getColumnIndex("type"));
					}
					if(cursor.getColumnIndex("date") != -1){
						date = cursor.getDouble(cursor.getColumnIndex("date"));
					}
					if(cursor.getColumnIndex("yyyymmdd") != -1){
						yyyymmdd = cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
					}					
					Periods p = new Periods(pk, type, date, yyyymmdd);
					periods.add(p);
				}
			}
			cursor.close();
		}
		return periods;
	}
	
	public void insertAllPtNotes2ToDatabase(){
		ArrayList<Ptnotes2> ptnotes2 = getAllPtnotes2();
		for(int i = 0; i < ptnotes2.size(); i++){
			Ptnotes2 ptnote = ptnotes2.get(i);
			ptnote.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(ptnote);
			
		}
	}
	
	public ArrayList<Ptnotes2> getAllPtnotes2() {
		ArrayList<Ptnotes2> ptnotes2 = new ArrayList<Ptnotes2>();;
		if(getDatabase() != null){
			// Fields default to 0, 0.0 or "" when their columns are absent. The NULL text columns
			// are then set to "", so the length checks below cannot hit null.
			Cursor cursor = getDatabase().rawQuery("SELECT * from ptnotes2", null);
			if(cursor != null){
				while(cursor.moveToNext()){
					int pk = 0;
					int yyyymmdd = 0;
					int intimate = 0;
					String remark = "";
					float weight = 0.0f;
					float temperature = 0.f;
					String symptoms = "";
					String moods = "";
					String pills = "";
					int cm = 0;
					int co_position = 0;
					int co_texture = 0;
					int co_opening = 0;
					int pill = 0;
					String other_data = "";
					if(cursor.getColumnIndex("pk") != -1){
						pk = cursor.getInt(cursor.getColumnIndex("pk"));
					}
					if(cursor.getColumnIndex("yyyymmdd") != -1){
						yyyymmdd = cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
					}
					if(cursor.getColumnIndex("intimate") != -1){
						intimate = cursor.getInt(cursor.getColumnIndex("intimate"));
					}
					if(cursor.getColumnIndex("remark") != -1){
						remark = cursor.getString(cursor.getColumnIndex("remark"));
					}
					if(cursor.getColumnIndex("weight") != -1){
						weight = cursor.getFloat(cursor.getColumnIndex("weight"));
					}
					if(cursor.getColumnIndex("temp") != -1){
						temperature = cursor.getFloat(cursor.getColumnIndex("temp"));
					}
					if(cursor.getColumnIndex("symptoms") != -1){
						symptoms = cursor.getString(cursor.getColumnIndex("symptoms"));
					}
					if(cursor.getColumnIndex("moods") != -1){
						moods = cursor.getString(cursor.getColumnIndex("moods"));
					}
					// Any exception while reading the pills column is swallowed. pills then stays
					// "" and the row is still processed.
					try {
						if(cursor.getColumnIndex("pills") != -1){
							pills = cursor.getString(cursor.getColumnIndex("pills"));
						}
						if (pills == null)
							pills = "";

					} catch (Exception e){
					}

					if(cursor.getColumnIndex("cm") != -1){
						cm = cursor.getInt(cursor.getColumnIndex("cm"));
					}
					if(cursor.getColumnIndex("co_position") != -1){
						co_position = cursor.getInt(cursor.getColumnIndex("co_position"));
					}
					if(cursor.getColumnIndex("co_texture") != -1){
						co_texture = cursor.getInt(cursor.getColumnIndex("co_texture"));
					}
					if(cursor.getColumnIndex("co_opening") != -1){
						co_opening = cursor.getInt(cursor.getColumnIndex("co_opening"));
					}
					if(cursor.getColumnIndex("pill") != -1){
						pill = cursor.getInt(cursor.getColumnIndex("pill"));
					}
					if(cursor.getColumnIndex("other_data") != -1){
						other_data = cursor.getString(cursor.getColumnIndex("other_data"));
					}
					// NULL text columns are read as "", as pills is above
					if(remark == null) remark = "";
					if(symptoms == null) symptoms = "";
					if(moods == null) moods = "";
					if(other_data == null) other_data = "";
					// notes without any data are skipped
					if(intimate <= 0 && remark.length() <= 0 && !(weight > 0.0f) && !(temperature > 0.f) && symptoms.length() <= 0 && moods.length() <= 0 && pills.length() <= 0 && cm <= 0 && co_position <= 0 && co_texture <= 0 && co_opening <= 0 && other_data.length() <= 0){
					}else{					
						// The pill column is not part of the emptiness test above, so a row whose
						// only data is pill is dropped.
						ptnotes2.add(new Ptnotes2(pk, yyyymmdd, intimate, remark, weight, temperature, symptoms, moods, pills, cm, co_position, co_texture, co_opening, pill, other_data));
					}
				}
			}
			cursor.close();
		}
		return ptnotes2;
	}
	
	public void insertAllSymptomsToDatabase(){
		ArrayList<Symptoms> symptoms = getAllSymptoms();
		for(int i = 0; i < symptoms.size(); i++){
			Symptoms symptom = symptoms.get(i);
			// Keeps the source pk as the symptom's id.
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertSymptomId(symptom, symptom.getId());
			
		}
	}
	
	public ArrayList<Symptoms> getAllSymptoms() {
		ArrayList<Symptoms> symptoms = new ArrayList<Symptoms>();;
		if(getDatabase() != null){
			Cursor cursor = getDatabase().rawQuery("SELECT * from symptoms ORDER BY name", null);
			if(cursor != null){
				while(cursor.moveToNext()){
					int pk = 0;
					String name = "";
					String value_map = "";
					String icon_name = "";
					int icon_selected = 0;
					int custom = 0;
					if(cursor.getColumnIndex("pk") != -1){
						pk = cursor.getInt(cursor.getColumnIndex("pk"));
					}
					if(cursor.getColumnIndex("name") != -1){
						name = cursor.getString(cursor.getColumnIndex("name"));
					}
					if(cursor.getColumnIndex("value_map") != -1){
						value_map = cursor.getString(cursor.getColumnIndex("value_map"));
					}
					// The value comes from the image_name column. A value such as "abc-" comes out
					// as "abc_" after the next step.
					if(cursor.getColumnIndex("image_name") != -1){
						icon_name = cursor.getString(cursor.getColumnIndex("image_name"));
					}
					// a trailing '-' in the image name becomes '_'
					if (icon_name.length() > 0 && icon_name.charAt(icon_name.length() - 1) == '-')
						icon_name = icon_name.substring(0, icon_name.length() -1) + "_";

					// The source column hidden is what fills icon_selected.
					if(cursor.getColumnIndex("hidden") != -1){
						icon_selected = cursor.getInt(cursor.getColumnIndex("hidden"));
					}
					if(cursor.getColumnIndex("custom") != -1){
						custom = cursor.getInt(cursor.getColumnIndex("custom"));
					}
					symptoms.add(new Symptoms(pk, name, value_map, icon_name, icon_selected, custom));
				}
			}
			cursor.close();
		}
		return symptoms;
	}
	
	public void insertAllPillsToDatabase(){
		ArrayList<Pill> pills = getAllPills();
		for(int i = 0; i < pills.size(); i++){
			Pill pill = pills.get(i);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPillId(pill, pill.getId());
		}
	}
	
	public ArrayList<Pill> getAllPills() {
		ArrayList<Pill> pills = new ArrayList<Pill>();;
		if(getDatabase() != null){
			// Any exception, not only a missing table, stops reading. The rows collected before it
			// are still returned.
			try {
				Cursor cursor = getDatabase().rawQuery("SELECT * from pills ORDER BY name", null);
				if(cursor != null){
					while(cursor.moveToNext()){
						int pk = 0;
						String name = "";
						int hidden = 0;
						String image_name = "";
						if(cursor.getColumnIndex("pk") != -1){
							pk = cursor.getInt(cursor.getColumnIndex("pk"));
						}
						if(cursor.getColumnIndex("name") != -1){
							name = cursor.getString(cursor.getColumnIndex("name"));
						}
						if(cursor.getColumnIndex("image_name") != -1){
							image_name = cursor.getString(cursor.getColumnIndex("image_name"));
						}
						if(cursor.getColumnIndex("hidden") != -1){
							hidden = cursor.getInt(cursor.getColumnIndex("hidden"));
						}
						Pill pill = new Pill(pk, name, hidden, image_name);
						pills.add(pill);
					}
				}
				cursor.close();
			} catch (Exception e){
				// no pills table
			}
		}
		return pills;
	}
	
	public void insertAllTTCOvulationsToDatabase(){
		ArrayList<TTCOvulation> ttcOvs = getAllTTCOvulations();
		for(int i = 0; i < ttcOvs.size(); i++){
			TTCOvulation ov = ttcOvs.get(i);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertTTCOvulation(ov);
		}
	}

	public ArrayList<TTCOvulation> getAllTTCOvulations() {
		ArrayList<TTCOvulation> ovs = new ArrayList<TTCOvulation>();
		if(getDatabase() != null){
			try {
				// Every field keeps 0 or 0.0 when its column is absent.
				Cursor cursor = getDatabase().rawQuery("SELECT * FROM ovulations", null);
				if(cursor != null){
					while(cursor.moveToNext()){
						int pk = 0;
						int cycle = 0;
						int ov_master = 0;
						int ov_master_type = 0;
						int ov_temp = 0;
						float ov_temp_coverline = 0.0f;
						int ov_temp_type = 0;
						int ov_temp_manual = 0;
						float ov_temp_manual_coverline = 0.0f;
						int ov_watch = 0;
						int ov_fm = 0;
						int ov_opk = 0;
						int ov_ferning = 0;
						int ov_manual = 0;
						int dirty = 0;
						
						if(cursor.getColumnIndex("pk") != -1)
							pk = cursor.getInt(cursor.getColumnIndex("pk"));
						if(cursor.getColumnIndex("cycle") != -1)
							cycle = cursor.getInt(cursor.getColumnIndex("cycle"));
						if(cursor.getColumnIndex("ov_master") != -1)
							ov_master = cursor.getInt(cursor.getColumnIndex("ov_master"));
						if(cursor.getColumnIndex("ov_master_type") != -1)
							ov_master_type = cursor.getInt(cursor.getColumnIndex("ov_master_type"));
						if(cursor.getColumnIndex("ov_temp") != -1)
							ov_temp = cursor.getInt(cursor.getColumnIndex("ov_temp"));
						if(cursor.getColumnIndex("ov_temp_coverline") != -1)
							ov_temp_coverline = cursor.getFloat(cursor.getColumnIndex("ov_temp_coverline"));
						if(cursor.getColumnIndex("ov_temp_type") != -1)
							ov_temp_type = cursor.getInt(cursor.getColumnIndex("ov_temp_type"));
						if(cursor.getColumnIndex("ov_temp_manual") != -1)
							ov_temp_manual = cursor.getInt(cursor.getColumnIndex("ov_temp_manual"));
						if(cursor.getColumnIndex("ov_temp_manual_coverline") != -1)
							ov_temp_manual_coverline = cursor.getFloat(cursor.getColumnIndex("ov_temp_manual_coverline"));
						if(cursor.getColumnIndex("ov_watch") != -1)
							ov_watch = cursor.getInt(cursor.getColumnIndex("ov_watch"));
						if(cursor.getColumnIndex("ov_fm") != -1)
							ov_fm = cursor.getInt(cursor.getColumnIndex("ov_fm"));
						if(cursor.getColumnIndex("ov_opk") != -1)
							ov_opk = cursor.getInt(cursor.getColumnIndex("ov_opk"));
						if(cursor.getColumnIndex("ov_ferning") != -1)
							ov_ferning = cursor.getInt(cursor.getColumnIndex("ov_ferning"));
						if(cursor.getColumnIndex("ov_manual") != -1)
							ov_manual = cursor.getInt(cursor.getColumnIndex("ov_manual"));
						if(cursor.getColumnIndex("dirty") != -1)
							dirty = cursor.getInt(cursor.getColumnIndex("dirty"));
						
						ovs.add(new TTCOvulation(pk, cycle, ov_master, ov_master_type, ov_temp, ov_temp_coverline, ov_temp_type, ov_temp_manual, ov_temp_manual_coverline, ov_watch, ov_opk, ov_fm, ov_ferning, ov_manual, dirty));
					}
				}
				cursor.close();
			} catch (SQLiteException ex){
				// Only a missing table is tolerated, giving an empty list. Any other SQLite error
				// is logged and rethrown to the caller.
				if (ex.getMessage().contains("no such table"))
				{
					//ignore this exception, table may not exist
				}
				else
				{
					DisplayLogger.instance().debugLog(true, "BackupiOSEmailReader", "throwing " + ex.getMessage());
					throw ex;
				}
			}
		}
		return ovs;
	}
	
	public void insertAllFitbitExercises(){
		ArrayList<FitbitExercise> fitbitExercises = getAllFitbitExercises();
		// Each exercise inserts itself under its source id rather than going through the database
		// utilities.
		for(FitbitExercise fe : fitbitExercises){
			fe.insertWithId();
		}
	}

	public ArrayList<FitbitExercise> getAllFitbitExercises() {
		ArrayList<FitbitExercise> fitbitExercises = new ArrayList<FitbitExercise>();
		if(getDatabase() != null){
			try {
				Cursor cursor = getDatabase().rawQuery("SELECT * from fitbit_exercises", null);
				if(cursor != null){
					while(cursor.moveToNext()){
						// Reads pk, act_id and name with no check that the columns exist, unlike
						// the other readers.
						FitbitExercise fe = FitbitExercise.createFitbitExercise(cursor.getInt(cursor.getColumnIndex("pk")), cursor.getString(cursor.getColumnIndex("act_id")), cursor.getString(cursor.getColumnIndex("name")));
						fitbitExercises.add(fe);
					}
					cursor.close();
				}
			} catch (SQLiteException ex) {
				if (ex.getMessage().contains("no such table")) {
					// ignore this exception, table may not exist
				} else {
					DisplayLogger.instance().debugLog(true,"BackupiOSEmailReader","throwing " + ex.getMessage());
					throw ex;
				}
			}
		}
		return fitbitExercises;
	}
}
