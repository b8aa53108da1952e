/*
 * A DbInfo is one key/value row of the db_info settings table, and the class also has static
 * helpers that read and write particular settings through the application's database utilities.
 * Values are kept as strings, and "true"/"false" become "1"/"0" whenever a value goes through the
 * constructor or setValue. Each getter asks the database for its key and returns a fixed default
 * when nothing is stored. Each setter looks up the existing row and either inserts a new DbInfo or
 * updates the fetched one. Two export methods read the whole table into XML fragments or into a
 * JSON object.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONException;
import org.json.JSONObject;

public class DbInfo {
	
	/**
	 * Keys of the cycle-length settings rows; CYCLE_IGNORE_LESS_DEFAULT and
	 * CYCLE_IGNORE_MORE_DEFAULT are returned when those rows are absent.
	 */
	private static final String CYCLE_IGNORE_MORE_KEY = "DefaultMaxCycleKey";
	private static final String CYCLE_IGNORE_LESS_KEY = "DefaultMinCycleKey";
	private static final String CYCLE_NONE_IGNORE_MORE_KEY = "HasNoneDefaultMaxCycleKey";
	private static final int CYCLE_IGNORE_LESS_DEFAULT = 10;
	private static final int CYCLE_IGNORE_MORE_DEFAULT = 60;
	
	private int id;
	private String key;
	private String value;
	/**
	 * Passed along with the row to insertDBInfo and updateDbInfo; the setters here take it from
	 * showDialog, or set it to true for the goal and unit settings.
	 */
	private boolean processChangeOnce;
	
	/**
	 * Leaves value null, so setValue must be called before convertValueToInt.
	 */
	public DbInfo() {
		
	}
	
	public DbInfo(int id, String key, String value) {
		this.id = id;
		this.key = key;
		// Routed through the filter so a boolean string is stored in its numeric form.
		filterValueFromBooleanToString(value);
	}
	
	public int getId() {
		return this.id;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setValue(String value) {
		filterValueFromBooleanToString(value);
	}
	
	public void setProcessChangeOnce(boolean processChangeOnce) {
		this.processChangeOnce = processChangeOnce;
	}
	
	public boolean isProcessChangeOnce() {
		return this.processChangeOnce;
	}
	
	/**
	 * "true"/"false" in any case give 1/0; anything else goes to parseInt, which throws
	 * NumberFormatException on non-numeric text such as "2.5".
	 */
	public int convertValueToInt() {
		
		if(this.value.equalsIgnoreCase("true")) {
			return 1;
		} else if(this.value.equalsIgnoreCase("false")) {
			return 0;
		} else {
			return Integer.parseInt(this.value);
		}
		
	}
	
	/**
	 * Normalises booleans ignoring case, e.g. "TRUE" becomes "1", and stores other text unchanged;
	 * a null value throws NullPointerException at equalsIgnoreCase.
	 */
	private void filterValueFromBooleanToString(String value) {
		if(value.equalsIgnoreCase("true")) {
			this.value = "1";
			return;
		} else if(value.equalsIgnoreCase("false")) {
			this.value = "0";
			return;
		} else {
			this.value = value;
		}
	}
	
	/**
	 * Insert-or-update: when no row exists, a new DbInfo with id 0 is inserted; otherwise the
	 * fetched row gets the new value and flag and is updated, keeping its id. The int is stored as
	 * decimal text, e.g. 12 becomes "12".
	 */
	public static void setIgnoreLessCycleDays(int minCycleDays, boolean showDialog) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(CYCLE_IGNORE_LESS_KEY);
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, CYCLE_IGNORE_LESS_KEY, ""+minCycleDays);
			dbInfo.setProcessChangeOnce(showDialog);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(""+minCycleDays);
			dbInfo.setProcessChangeOnce(showDialog);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * A result of -1 from getDbInfo is treated as no stored value, so 10 is returned; a stored -1
	 * would also map to this default.
	 */
	public static int getIgnoreLessCycleDays() {
		int days = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(CYCLE_IGNORE_LESS_KEY);
		if(days == -1) {
			//return default
			return CYCLE_IGNORE_LESS_DEFAULT;
		} else {
			return days;
		}
	}
	
	/**
	 * Same insert-or-update as setIgnoreLessCycleDays, for the upper cycle bound.
	 */
	public static void setIgnoreMoreCycleDays(int maxCycleDays, boolean showDialog) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(CYCLE_IGNORE_MORE_KEY);
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, CYCLE_IGNORE_MORE_KEY, ""+maxCycleDays);
			dbInfo.setProcessChangeOnce(showDialog);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(""+maxCycleDays);
			dbInfo.setProcessChangeOnce(showDialog);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Falls back to 60 when getDbInfo reports -1.
	 */
	public static int getIgnoreMoreCycleDays() {
		int days = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(CYCLE_IGNORE_MORE_KEY);
		if(days == -1) {
			//return default
			return CYCLE_IGNORE_MORE_DEFAULT;
		} else {
			return days;
		}
	}
	
	/**
	 * Returns getDbInfo's result unchanged, with no default substituted, so callers see -1 in the
	 * case the other getters treat as absent.
	 */
	public static int hasSetNoneIgnoreMaxCycleValue() {
		return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(CYCLE_NONE_IGNORE_MORE_KEY);
	}
	
	/**
	 * Same insert-or-update pattern, keyed on CYCLE_NONE_IGNORE_MORE_KEY.
	 */
	public static void setNoneIgnoreMaxCycleValue(int maxCycleDays, boolean showDialog) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(CYCLE_NONE_IGNORE_MORE_KEY);
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, CYCLE_NONE_IGNORE_MORE_KEY, ""+maxCycleDays);
			dbInfo.setProcessChangeOnce(showDialog);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(""+maxCycleDays);
			dbInfo.setProcessChangeOnce(showDialog);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Defaults to 5000 when getDbInfo reports -1.
	 */
	public static int getStepsGoal() {
		int goal = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("StepsGoalKey");
		if(goal != -1) {
			return goal;
		} else {
			return 5000;
		}
	}
	
	/**
	 * Inserts a new row with the flag set when none exists; an existing row is written through
	 * setDbInfo with the int and true, instead of updateDbInfo.
	 */
	public static void setStepsGoal(int goal) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("StepsGoalKey");
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, "StepsGoalKey", Integer.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			ApplicationPeriodTrackerLite.getDatabaseUtilities().setDbInfo("StepsGoalKey", goal, true);
		}
	}
	
	/**
	 * Reads the row object rather than calling getDbInfo because the value is a float; no row
	 * gives 0.0f, and Float.valueOf throws NumberFormatException on non-numeric text.
	 */
	public static float getWeightGoal() {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WeightGoalKey");
		if(dbInfo == null) {
			return 0.0f;
		} else {
			return Float.valueOf(dbInfo.getValue());
		}
	}
	
	public static void setWeightGoal(float goal) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WeightGoalKey");
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, "WeightGoalKey", Float.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(Float.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Tries an integer parse first, then falls back to a float parse truncated toward zero, so
	 * "170" gives 170 and "170.9" gives 170; text that is neither throws from the fallback, and no
	 * row gives 0.
	 */
	public static int getHeightGoal() {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("HeightKey");
		if(dbInfo == null) {
			return 0;
		} else {
			int height = 0;
			try {
				height = Integer.valueOf(dbInfo.getValue());
			} catch(NumberFormatException e) {
				height = (int) Float.valueOf(dbInfo.getValue()).floatValue();
			}
			
			return height;
		}
	}
	
	/**
	 * Stores the int as text, which the integer path of getHeightGoal reads back directly.
	 */
	public static void setHeightGoal(int goal) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("HeightKey");
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, "HeightKey", Integer.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(Integer.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Defaults to 28800 when getDbInfo reports -1.
	 */
	public static int getSleepGoal() {
		int goal = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("SleepGoalKey");
		if(goal != -1) {
			return goal;
		} else {
			return 28800;
		}
	}
	
	public static void setSleepGoal(int goal) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("SleepGoalKey");
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, "SleepGoalKey", Integer.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(Integer.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Both a missing row and an empty stored value give the 2000.0f default; any other text is
	 * parsed with Float.valueOf.
	 */
	public static float getCalorieIntakeGoal() {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("CalorieIntakeGoalKey");
		if(dbInfo == null || dbInfo.getValue().length() == 0) {
			return 2000.0f;
		} else {
			return Float.valueOf(dbInfo.getValue());
		}
	}
	
	/**
	 * Float.toString writes e.g. 1800 as "1800.0", which getCalorieIntakeGoal parses back as a
	 * float.
	 */
	public static void setCalorieIntakeGoal(float goal) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("CalorieIntakeGoalKey");
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, "CalorieIntakeGoalKey", Float.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(Float.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Defaults to 64 when getDbInfo reports -1.
	 */
	public static int getWaterIntakeGoal() {
		int goal = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("WaterIntakeGoalKey");
		if(goal != -1) {
			return goal;
		} else {
			return 64;
		}
	}
	
	public static void setWaterIntakeGoal(int goal) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WaterIntakeGoalKey");
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, "WaterIntakeGoalKey", Integer.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(Integer.toString(goal));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Defaults to 0 when getDbInfo reports -1.
	 */
	public static int getWaterIntakeUnit() {
		int unit = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("WaterIntakeUnitKey");
		if(unit != -1) {
			return unit;
		} else {
			return 0;
		}
	}
	
	public static void setWaterIntakeUnit(int unit) {
		DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("WaterIntakeUnitKey");
		if(dbInfo == null) {
			dbInfo = new DbInfo(0, "WaterIntakeUnitKey", Integer.toString(unit));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(dbInfo);
		} else {
			dbInfo.setValue(Integer.toString(unit));
			dbInfo.setProcessChangeOnce(true);
			ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
		}
	}
	
	/**
	 * Walks every db_info row and emits one tab-indented db_info element, with key and value
	 * children, per row; with no database or no rows the result is the empty string, and the
	 * cursor is closed after the loop.
	 */
	public static String getBackupXMLString() {
		StringBuilder str = new StringBuilder();
		SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if(db != null) {
			Cursor cursor = db.rawQuery("SELECT * FROM db_info", null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String key = cursor.getString(cursor.getColumnIndex("key"));
					String value = cursor.getString(cursor.getColumnIndex("value"));
					
					str.append("\t\t<db_info>\n");
					str.append("\t\t\t<key>").append(key).append("</key>\n");
					str.append("\t\t\t<value>").append(value).append("</value>\n");
					str.append("\t\t</db_info>\n");
				}
				cursor.close();
			}
		}
		
		return str.toString();
	}
	
	/**
	 * Puts every row's key and value into one JSONObject; a key that appears twice keeps the later
	 * row's value because put replaces an existing mapping, and a JSONException is printed and
	 * that row skipped.
	 */
	public static JSONObject getAllDbInfoJSONObject() {
		JSONObject mainObject = new JSONObject();
		SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		if(db != null) {
			Cursor cursor = db.rawQuery("SELECT * FROM db_info", null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String key = cursor.getString(cursor.getColumnIndex("key"));
					String value = cursor.getString(cursor.getColumnIndex("value"));
					
					try {
						mainObject.put(key, value);
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
				cursor.close();
			}
		}
		
		return mainObject;
	}

}
