/*
 * Holds one row of the ovulations table as a value object and converts it between explicit field
 * values, JSON objects and tab-indented XML blocks. The instance constructors fill the fields,
 * getJSONObject and getXMLBackupString write them back out, and hasDifferenceInData compares two
 * instances field by field. The static methods fetch the SQLite database from
 * ApplicationPeriodTrackerLite on every call and read the ovulations table (and, for the companion
 * export, the periods table). For each row they either append an <ovulation> XML block to a string
 * or add a JSON object to an array. Nothing is cached between calls, so each call reflects the
 * table as it is at that moment.
 */
package com.solberix.tracker.ttc.other;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Apart from id and cycle, fields are set only by a constructor, because only those two have
 * setters.
 */
public class TTCOvulation {
	
	/**
	 * Row key: getAllTTCOvulationsInJSONArray fills it from the _id column, and the JSON form
	 * carries it under "id".
	 */
	private int id;
	/**
	 * getXMLStringForDate matches this against a period's yyyymmdd value, so it holds a date
	 * packed into an integer, and the static readers sort by it ascending.
	 */
	private int cycle;
	private int ovMaster;
	private int ovMasterType;
	private int ovTemp;
	/**
	 * Coverlines are the only non-integer fields; they are stored as float and read from a cursor
	 * with getFloat.
	 */
	private float ovTempCoverline;
	private int ovTempType;
	private int ovTempManual;
	private float ovTempManualCoverline;
	private int ovWatch;
	private int ovOpk;
	private int ovFm;
	private int ovFerning;
	private int ovManual;
	/**
	 * Carried through JSON and compared in hasDifferenceInData, but never written to the XML
	 * backup blocks.
	 */
	private int dirty;
	
    /**
     * Explicitly zeroes every field; these match Java's defaults, so this gives the same state as
     * the null branch of the JSON constructor.
     */
    public TTCOvulation(){
    	id = 0;
    	cycle = 0;
    	ovMaster = 0;
    	ovMasterType = 0;
    	ovTemp = 0;
    	ovTempCoverline = 0.0f;
    	ovTempType = 0;
    	ovTempManual = 0;
    	ovTempManualCoverline = 0.0f;
    	ovWatch = 0;
    	ovOpk = 0;
    	ovFm = 0;
    	ovFerning = 0;
    	ovManual = 0;
    	dirty = 0;
    }
    
    /**
     * Takes the arguments in field order, with ovOpk before ovFm; getAllTTCOvulationsInJSONArray
     * passes cursor values positionally and relies on this order.
     */
    public TTCOvulation(int id, int cycle, int ovMaster, int ovMasterType, int ovTemp, float ovTempCoverline, int ovTempType,
    		int ovTempManual, float ovTempManualCoverline, int ovWatch, int ovOpk, int ovFm, int ovFerning, int ovManual, int dirty){
    	this.id = id;
    	this.cycle = cycle;
    	this.ovMaster = ovMaster;
    	this.ovMasterType = ovMasterType;
    	this.ovTemp = ovTemp;
    	this.ovTempCoverline = ovTempCoverline;
    	this.ovTempType = ovTempType;
    	this.ovTempManual = ovTempManual;
    	this.ovTempManualCoverline = ovTempManualCoverline;
    	this.ovWatch = ovWatch;
    	this.ovOpk = ovOpk;
    	this.ovFm = ovFm;
    	this.ovFerning = ovFerning;
    	this.ovManual = ovManual;
    	this.dirty = dirty;
    }
    
    /**
     * Reads each field with optInt/optDouble, so a missing key or a value that can't be read as a
     * number gives 0 instead of throwing. A null object returns at once and leaves every field at
     * 0.
     */
    public TTCOvulation(JSONObject joContact){

    	if(joContact==null){
    		return;
    	}
        
    	// optInt truncates a fractional number, so a JSON value of 3.7 becomes 3.
    	id = joContact.optInt("id");
    	cycle = joContact.optInt("cycle");
    	ovMaster = joContact.optInt("ov_master");
    	ovTemp = joContact.optInt("ov_temp");
    	// optDouble is given a fallback of 0, so a missing or non-numeric coverline becomes 0,
    	// the same as the optInt fields.
    	ovTempCoverline = (float)joContact.optDouble("ov_temp_coverline", 0);
    	ovTempType = joContact.optInt("ov_temp_type");
    	ovTempManual = joContact.optInt("ov_temp_manual");
    	// The double is narrowed to float, so the value keeps about seven significant digits.
    	ovTempManualCoverline = (float)joContact.optDouble("ov_temp_manual_coverline", 0);
    	ovWatch = joContact.optInt("ov_watch");
    	ovOpk = joContact.optInt("ov_opk");
    	ovFm = joContact.optInt("ov_fm");
    	ovFerning = joContact.optInt("ov_ferning");
    	ovManual = joContact.optInt("ov_manual");
    	dirty = joContact.optInt("dirty");
    }
    
	/**
	 * Only id and cycle can be changed after construction.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
	public void setCycle(int cycle) {
		this.cycle = cycle;
	}
	
	public int getId() {
		return id;
	}
	
	public int getCycle() {
		return cycle;
	}
	
	public int getOvMaster() {
		return ovMaster;
	}

	public int getOvMasterType() {
		return ovMasterType;
	}

	public int getOvTemp() {
		return ovTemp;
	}
	
    public float getOvTempCoverline() {
		return ovTempCoverline;
	}

    public int getOvTempType() {
		return ovTempType;
	}

    public int getOvTempManual() {
		return ovTempManual;
	}
    
	public float getOvTempManualCoverline() {
		return ovTempManualCoverline;
	}
	
	public int getOvWatch() {
		return ovWatch;
	}

	public int getOvOpk() {
		return ovOpk;
	}

	public int getOvFerning() {
		return ovFerning;
	}

	public int getOvFm() {
		return ovFm;
	}
    
    public int getOvManual() {
		return ovManual;
	}

	public int getDirty() {
		return dirty;
	}

	/**
	 * Builds a new object with the same key set the JSON constructor reads, so passing the result
	 * back through that constructor restores these fields. Floats are widened to double on put, so
	 * 36.6f is written as roughly 36.5999985; narrowing it back to float yields 36.6f again.
	 */
	public JSONObject getJSONObject(){
    	
        JSONObject jsonOvulation = new JSONObject();

        try {
        	
			// Integer puts cannot fail here; only the two float puts can raise JSONException.
			jsonOvulation.put("id", id);
			jsonOvulation.put("cycle", cycle);
			jsonOvulation.put("ov_master", ovMaster);
			jsonOvulation.put("ov_temp", ovTemp);
			// JSONObject.put rejects NaN and infinite doubles with JSONException. A NaN coverline
			// stops the puts here, and the object is returned holding only id, cycle, ov_master
			// and ov_temp.
			jsonOvulation.put("ov_temp_coverline", ovTempCoverline);
			jsonOvulation.put("ov_temp_type", ovTempType);
			jsonOvulation.put("ov_temp_manual", ovTempManual);
			jsonOvulation.put("ov_temp_manual_coverline", ovTempManualCoverline);
			jsonOvulation.put("ov_watch", ovWatch);
			jsonOvulation.put("ov_fm", ovFm);
			jsonOvulation.put("ov_ferning", ovFerning);
			jsonOvulation.put("ov_opk", ovOpk);
			jsonOvulation.put("ov_manual", ovManual);
			jsonOvulation.put("dirty", dirty);
			
		} catch (JSONException e) {
			// The exception is only printed, and the caller still receives a non-null object.
			e.printStackTrace();
		}
        
        return jsonOvulation;
    }
	
	/**
	 * Returns true when any of the fifteen fields differs and false for a null argument. Because
	 * id and dirty are included, two copies of the same data with different ids or dirty flags
	 * count as different.
	 */
	public boolean hasDifferenceInData(TTCOvulation uniqueOvulation){
		
		if(uniqueOvulation == null){
			return false;
		}
		
		// Floats are compared with !=, so two NaN coverlines count as different, while 0.0f and
		// -0.0f count as equal.
		if(id != uniqueOvulation.getId() ||
		   cycle != uniqueOvulation.getCycle() ||
		   ovMaster != uniqueOvulation.getOvMaster() ||
		   ovMasterType != uniqueOvulation.getOvMasterType() ||
		   ovTemp != uniqueOvulation.getOvTemp() ||
		   ovTempCoverline != uniqueOvulation.getOvTempCoverline() ||
		   ovTempType != uniqueOvulation.getOvTempType() ||
		   ovTempManual != uniqueOvulation.getOvTempManual() ||
		   ovTempManualCoverline != uniqueOvulation.getOvTempManualCoverline() ||
		   ovWatch != uniqueOvulation.getOvWatch() ||
		   ovOpk != uniqueOvulation.getOvOpk() ||
		   ovFm != uniqueOvulation.getOvFm() ||
		   ovFerning != uniqueOvulation.getOvFerning() ||
		   ovManual != uniqueOvulation.getOvManual() ||
		   dirty != uniqueOvulation.getDirty()){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Produces one <ovulation> element with two tabs of indentation and children at three tabs,
	 * with no enclosing root, so it has to be placed inside a larger XML document. id and dirty
	 * are not written.
	 */
	public String getXMLBackupString(){
		
		String strOvulationsForXML = "";
		
		strOvulationsForXML += "\t\t<ovulation>\n";
		strOvulationsForXML += "\t\t\t<cycle>" + cycle + "</cycle>\n";
		strOvulationsForXML += "\t\t\t<ov_master>" + ovMaster + "</ov_master>\n";
		strOvulationsForXML += "\t\t\t<ov_master_type>" + ovMasterType + "</ov_master_type>\n";
		strOvulationsForXML += "\t\t\t<ov_temp>" + ovTemp + "</ov_temp>\n";
		// Floats use Java's default string form, so 36.5f prints as 36.5 and a zero coverline as
		// 0.0.
		strOvulationsForXML += "\t\t\t<ov_temp_coverline>" + ovTempCoverline + "</ov_temp_coverline>\n";
		strOvulationsForXML += "\t\t\t<ov_temp_type>" + ovTempType + "</ov_temp_type>\n";
		strOvulationsForXML += "\t\t\t<ov_temp_manual>" + ovTempManual + "</ov_temp_manual>\n";
		strOvulationsForXML += "\t\t\t<ov_temp_manual_coverline>" + ovTempManualCoverline + "</ov_temp_manual_coverline>\n";
		strOvulationsForXML += "\t\t\t<ov_watch>" + ovWatch + "</ov_watch>\n";
		strOvulationsForXML += "\t\t\t<ov_opk>" + ovOpk + "</ov_opk>\n";
		strOvulationsForXML += "\t\t\t<ov_fm>" + ovFm + "</ov_fm>\n";
		strOvulationsForXML += "\t\t\t<ov_ferning>" + ovFerning + "</ov_ferning>\n";
		strOvulationsForXML += "\t\t\t<ov_manual>" + ovManual + "</ov_manual>\n";
		strOvulationsForXML += "\t\t</ovulation>\n";			
		
		return strOvulationsForXML;
	}

	/**
	 * Writes the getXMLBackupString layout for every ovulations row, ordered by cycle ascending,
	 * reading cursor columns directly instead of building TTCOvulation objects. Returns an empty
	 * string when the database or cursor is null or the table has no rows.
	 */
	public static String getBackupXMLString(){
		
		String strBackupXML = "";
		
		//get a database instance
		SQLiteDatabase sqlDB = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		
		if(sqlDB!=null){
			
			//query the database
			Cursor dataCursor = sqlDB.rawQuery("SELECT * FROM ovulations ORDER BY cycle ASC", null);
			if(dataCursor!=null){
							
				// moveToNext starts before the first row and returns false once past the last, so
				// an empty result skips the loop entirely.
				while(dataCursor.moveToNext()){
					
                    // A column absent from the result set gives index -1, and its value then stays
                    // 0, so a missing column exports as 0. Inside the branch, getColumnIndex is
                    // looked up again and returns the same index.
                    int indexForCycle = dataCursor.getColumnIndex("cycle");
                    int nDateForCycle = 0;
                    if(indexForCycle != -1){
                    	nDateForCycle = dataCursor.getInt(dataCursor.getColumnIndex("cycle"));
                    }
                    
                    int indexForMaster = dataCursor.getColumnIndex("ov_master");
                    int nDateForMaster = 0;
                    if(indexForMaster != -1){
                    	nDateForMaster = dataCursor.getInt(dataCursor.getColumnIndex("ov_master"));
                    }	
                    
                    int indexForMasterType = dataCursor.getColumnIndex("ov_master_type");
                    int nOvMasterType = 0;
                    if(indexForMasterType != -1){
                    	nOvMasterType = dataCursor.getInt(dataCursor.getColumnIndex("ov_master_type"));
                    }	
                    
                    int indexForTemp = dataCursor.getColumnIndex("ov_temp");
                    int nOvTemp = 0;
                    if(indexForTemp != -1){
                    	nOvTemp = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp"));
                    }	
                    
                    int indexForTempCoverline = dataCursor.getColumnIndex("ov_temp_coverline");
                    // The default is a float 0, which the XML block below prints as 0.0.
                    float nOvTempCoverline = 0;
                    if(indexForTempCoverline != -1){
                    	nOvTempCoverline = dataCursor.getFloat(dataCursor.getColumnIndex("ov_temp_coverline"));
                    }	
                    
                    int indexForTempType = dataCursor.getColumnIndex("ov_temp_type");
                    int nOvTempType = 0;
                    if(indexForTempType != -1){
                    	nOvTempType = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp_type"));
                    }	
                    
                    int indexForTempManual = dataCursor.getColumnIndex("ov_temp_manual");
                    int nOvTempManual = 0;
                    if(indexForTempManual != -1){
                    	nOvTempManual = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp_manual"));
                    }	
                    
                    int indexForTempManualCoverline = dataCursor.getColumnIndex("ov_temp_manual_coverline");
                    float nOvTempManualCoverline = 0;
                    if(indexForTempManualCoverline != -1){
                    	nOvTempManualCoverline = dataCursor.getFloat(dataCursor.getColumnIndex("ov_temp_manual_coverline"));
                    }	
                    
                    int indexForWatch = dataCursor.getColumnIndex("ov_watch");
                    int nOvWatch = 0;
                    if(indexForWatch != -1){
                    	nOvWatch = dataCursor.getInt(dataCursor.getColumnIndex("ov_watch"));
                    }	
                    
                    int indexForFm = dataCursor.getColumnIndex("ov_fm");
                    int nOvFm = 0;
                    if(indexForFm != -1){
                    	nOvFm = dataCursor.getInt(dataCursor.getColumnIndex("ov_fm"));
                    }
                    
                    int indexForOpk = dataCursor.getColumnIndex("ov_opk");
                    int nOvOpk = 0;
                    if(indexForOpk != -1){
                    	nOvOpk = dataCursor.getInt(dataCursor.getColumnIndex("ov_opk"));
                    }	
                    
                    int indexForFerning = dataCursor.getColumnIndex("ov_ferning");
                    int nOvFerning = 0;
                    if(indexForFerning != -1){
                    	nOvFerning = dataCursor.getInt(dataCursor.getColumnIndex("ov_ferning"));
                    }	
                    
                    int indexForManual = dataCursor.getColumnIndex("ov_manual");
                    int nOvManual = 0;
                    if(indexForManual != -1){
                    	nOvManual = dataCursor.getInt(dataCursor.getColumnIndex("ov_manual"));
                    }	
                     
                    // The element names and order match getXMLBackupString, including ov_opk
                    // before ov_fm, so blocks from either path have the same shape.
                    strBackupXML += "\t\t<ovulation>\n";
                    strBackupXML += "\t\t\t<cycle>" + nDateForCycle + "</cycle>\n";
                    strBackupXML += "\t\t\t<ov_master>" + nDateForMaster + "</ov_master>\n";
                    strBackupXML += "\t\t\t<ov_master_type>" + nOvMasterType + "</ov_master_type>\n";
                    strBackupXML += "\t\t\t<ov_temp>" + nOvTemp + "</ov_temp>\n";
                    strBackupXML += "\t\t\t<ov_temp_coverline>" + nOvTempCoverline + "</ov_temp_coverline>\n";
                    strBackupXML += "\t\t\t<ov_temp_type>" + nOvTempType + "</ov_temp_type>\n";
                    strBackupXML += "\t\t\t<ov_temp_manual>" + nOvTempManual + "</ov_temp_manual>\n";
                    strBackupXML += "\t\t\t<ov_temp_manual_coverline>" + nOvTempManualCoverline + "</ov_temp_manual_coverline>\n";
                    strBackupXML += "\t\t\t<ov_watch>" + nOvWatch + "</ov_watch>\n";
                    strBackupXML += "\t\t\t<ov_opk>" + nOvOpk + "</ov_opk>\n";
                    strBackupXML += "\t\t\t<ov_fm>" + nOvFm + "</ov_fm>\n";
                    strBackupXML += "\t\t\t<ov_ferning>" + nOvFerning + "</ov_ferning>\n";
                    strBackupXML += "\t\t\t<ov_manual>" + nOvManual + "</ov_manual>\n";
                    strBackupXML += "\t\t</ovulation>\n";		
				}
				
				// The cursor is closed only after every row has been read.
				dataCursor.close();
			}
		}	
		
		return strBackupXML;
	}
	
	/**
	 * Exports ovulation blocks tied to periods dated on or after the given yyyymmdd integer.
	 * Periods of type 0, 1 or 3 are visited newest first, and for each one getXMLStringForDate
	 * appends the ovulations whose cycle equals that period's date. Output order therefore follows
	 * the periods, not the ovulations table.
	 */
	public static String getCompanionXMLStringForRelatedPeriods(int nDateToCheckFromAndForward){
		
		String strPeriodsDataForXML = "";
		
		//get a database instance
		SQLiteDatabase sqlDB = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		
		if(sqlDB!=null){
			
			//query the database
        	String[] data = {""+nDateToCheckFromAndForward};
			// Periods of any type other than 0, 1 or 3 add nothing, and the argument is bound
			// through the ? placeholder rather than concatenated into the SQL.
			Cursor dataCursor = sqlDB.rawQuery("SELECT * from periods WHERE (type = 0 OR type = 1 OR type = 3) AND yyyymmdd >= ? ORDER BY yyyymmdd DESC", data);
			if(dataCursor!=null){
							
				while(dataCursor.moveToNext()){

                    int indexForDate = dataCursor.getColumnIndex("yyyymmdd");
                    int nDate = 0;
                    if(indexForDate != -1){
                    	// If the yyyymmdd column is missing, nDate stays 0 and the lookup below
                    	// searches for cycle = 0.
                    	nDate = dataCursor.getInt(dataCursor.getColumnIndex("yyyymmdd"));
                    }	
                    
                    // Opens a second query for each period while this cursor is still open; a
                    // period with no matching ovulation row contributes an empty string.
                    strPeriodsDataForXML += getXMLStringForDate(nDate);	
 				}
				
				dataCursor.close();
			}
		}	
		
		return strPeriodsDataForXML;
	}
	
	
	
	/**
	 * Returns one block for each ovulations row whose cycle equals nDate, in the order SQLite
	 * yields them, since there is no ORDER BY. No match gives an empty string, and duplicate
	 * cycles produce one block each.
	 */
	public static String getXMLStringForDate(int nDate){
		
    	String strOvulationsForXML = "";
		
		//get a database instance
		SQLiteDatabase sqlDB = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		
		if(sqlDB!=null){
			
			//query the database
        	String[] whereArgs = {""+nDate};
			// The date is bound as a string argument to the cycle comparison.
			Cursor dataCursor = sqlDB.rawQuery("SELECT * FROM ovulations WHERE cycle=?", whereArgs);
			if(dataCursor!=null){
							
				while(dataCursor.moveToNext()){
					
                    int indexForCycle = dataCursor.getColumnIndex("cycle");
                    int nDateForCycle = 0;
                    if(indexForCycle != -1){
                    	nDateForCycle = dataCursor.getInt(dataCursor.getColumnIndex("cycle"));
                    }
                    
                    int indexForMaster = dataCursor.getColumnIndex("ov_master");
                    int nDateForMaster = 0;
                    if(indexForMaster != -1){
                    	nDateForMaster = dataCursor.getInt(dataCursor.getColumnIndex("ov_master"));
                    }	
                    
                    int indexForMasterType = dataCursor.getColumnIndex("ov_master_type");
                    int nOvMasterType = 0;
                    if(indexForMasterType != -1){
                    	nOvMasterType = dataCursor.getInt(dataCursor.getColumnIndex("ov_master_type"));
                    }	
                    
                    int indexForTemp = dataCursor.getColumnIndex("ov_temp");
                    int nOvTemp = 0;
                    if(indexForTemp != -1){
                    	nOvTemp = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp"));
                    }	
                    
                    int indexForTempCoverline = dataCursor.getColumnIndex("ov_temp_coverline");
                    float nOvTempCoverline = 0;
                    if(indexForTempCoverline != -1){
                    	nOvTempCoverline = dataCursor.getFloat(dataCursor.getColumnIndex("ov_temp_coverline"));
                    }	
                    
                    int indexForTempType = dataCursor.getColumnIndex("ov_temp_type");
                    int nOvTempType = 0;
                    if(indexForTempType != -1){
                    	nOvTempType = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp_type"));
                    }	
                    
                    int indexForTempManual = dataCursor.getColumnIndex("ov_temp_manual");
                    int nOvTempManual = 0;
                    if(indexForTempManual != -1){
                    	nOvTempManual = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp_manual"));
                    }	
                    
                    int indexForTempManualCoverline = dataCursor.getColumnIndex("ov_temp_manual_coverline");
                    float nOvTempManualCoverline = 0;
                    if(indexForTempManualCoverline != -1){
                    	nOvTempManualCoverline = dataCursor.getFloat(dataCursor.getColumnIndex("ov_temp_manual_coverline"));
                    }	
                    
                    int indexForWatch = dataCursor.getColumnIndex("ov_watch");
                    int nOvWatch = 0;
                    if(indexForWatch != -1){
                    	nOvWatch = dataCursor.getInt(dataCursor.getColumnIndex("ov_watch"));
                    }	
                    
                    int indexForFm = dataCursor.getColumnIndex("ov_fm");
                    int nOvFm = 0;
                    if(indexForFm != -1){
                    	nOvFm = dataCursor.getInt(dataCursor.getColumnIndex("ov_fm"));
                    }
                    
                    int indexForOpk = dataCursor.getColumnIndex("ov_opk");
                    int nOvOpk = 0;
                    if(indexForOpk != -1){
                    	nOvOpk = dataCursor.getInt(dataCursor.getColumnIndex("ov_opk"));
                    }	
                    
                    int indexForFerning = dataCursor.getColumnIndex("ov_ferning");
                    int nOvFerning = 0;
                    if(indexForFerning != -1){
                    	nOvFerning = dataCursor.getInt(dataCursor.getColumnIndex("ov_ferning"));
                    }	
                    
                    int indexForManual = dataCursor.getColumnIndex("ov_manual");
                    int nOvManual = 0;
                    if(indexForManual != -1){
                    	nOvManual = dataCursor.getInt(dataCursor.getColumnIndex("ov_manual"));
                    }	
                     
                    strOvulationsForXML += "\t\t<ovulation>\n";
                    strOvulationsForXML += "\t\t\t<cycle>" + nDateForCycle + "</cycle>\n";
                    strOvulationsForXML += "\t\t\t<ov_master>" + nDateForMaster + "</ov_master>\n";
                    strOvulationsForXML += "\t\t\t<ov_master_type>" + nOvMasterType + "</ov_master_type>\n";
                    strOvulationsForXML += "\t\t\t<ov_temp>" + nOvTemp + "</ov_temp>\n";
                    strOvulationsForXML += "\t\t\t<ov_temp_coverline>" + nOvTempCoverline + "</ov_temp_coverline>\n";
                    strOvulationsForXML += "\t\t\t<ov_temp_type>" + nOvTempType + "</ov_temp_type>\n";
                    strOvulationsForXML += "\t\t\t<ov_temp_manual>" + nOvTempManual + "</ov_temp_manual>\n";
                    strOvulationsForXML += "\t\t\t<ov_temp_manual_coverline>" + nOvTempManualCoverline + "</ov_temp_manual_coverline>\n";
                    strOvulationsForXML += "\t\t\t<ov_watch>" + nOvWatch + "</ov_watch>\n";
                    strOvulationsForXML += "\t\t\t<ov_opk>" + nOvOpk + "</ov_opk>\n";
                    strOvulationsForXML += "\t\t\t<ov_fm>" + nOvFm + "</ov_fm>\n";
                    strOvulationsForXML += "\t\t\t<ov_ferning>" + nOvFerning + "</ov_ferning>\n";
                    strOvulationsForXML += "\t\t\t<ov_manual>" + nOvManual + "</ov_manual>\n";
                    strOvulationsForXML += "\t\t</ovulation>\n";		
				}
				
				dataCursor.close();
			}
		}	
		
		return strOvulationsForXML;
	}	
	
	/**
	 * Collects every ovulations row as a JSON object, ordered by cycle ascending. It builds a
	 * TTCOvulation from the columns and reuses getJSONObject, so the keys match what the JSON
	 * constructor reads. Unlike the XML readers, it also reads _id and dirty.
	 */
	public static JSONArray getAllTTCOvulationsInJSONArray(){
		
        JSONArray jsonArrayOvulations = new JSONArray();
		
		//get a database instance
		SQLiteDatabase sqlDB = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
		
		if(sqlDB!=null){
			
			//query the database
			Cursor dataCursor = sqlDB.rawQuery("SELECT * FROM ovulations ORDER BY cycle ASC", null);
			if(dataCursor!=null){
							
				while(dataCursor.moveToNext()){
					
                    // The table's _id column becomes the object's id and the JSON "id" key.
                    int indexForId = dataCursor.getColumnIndex("_id");
                    int nId = 0;
                    if(indexForId != -1){
                    	nId = dataCursor.getInt(dataCursor.getColumnIndex("_id"));
                    }	
					
                    int indexForCycle = dataCursor.getColumnIndex("cycle");
                    int nDateForCycle = 0;
                    if(indexForCycle != -1){
                    	nDateForCycle = dataCursor.getInt(dataCursor.getColumnIndex("cycle"));
                    }
                    
                    int indexForMaster = dataCursor.getColumnIndex("ov_master");
                    int nDateForMaster = 0;
                    if(indexForMaster != -1){
                    	nDateForMaster = dataCursor.getInt(dataCursor.getColumnIndex("ov_master"));
                    }	
                    
                    int indexForMasterType = dataCursor.getColumnIndex("ov_master_type");
                    int nOvMasterType = 0;
                    if(indexForMasterType != -1){
                    	nOvMasterType = dataCursor.getInt(dataCursor.getColumnIndex("ov_master_type"));
                    }	
                    
                    int indexForTemp = dataCursor.getColumnIndex("ov_temp");
                    int nOvTemp = 0;
                    if(indexForTemp != -1){
                    	nOvTemp = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp"));
                    }	
                    
                    int indexForTempCoverline = dataCursor.getColumnIndex("ov_temp_coverline");
                    float nOvTempCoverline = 0;
                    if(indexForTempCoverline != -1){
                    	nOvTempCoverline = dataCursor.getFloat(dataCursor.getColumnIndex("ov_temp_coverline"));
                    }	
                    
                    int indexForTempType = dataCursor.getColumnIndex("ov_temp_type");
                    int nOvTempType = 0;
                    if(indexForTempType != -1){
                    	nOvTempType = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp_type"));
                    }	
                    
                    int indexForTempManual = dataCursor.getColumnIndex("ov_temp_manual");
                    int nOvTempManual = 0;
                    if(indexForTempManual != -1){
                    	nOvTempManual = dataCursor.getInt(dataCursor.getColumnIndex("ov_temp_manual"));
                    }	
                    
                    int indexForTempManualCoverline = dataCursor.getColumnIndex("ov_temp_manual_coverline");
                    float nOvTempManualCoverline = 0;
                    if(indexForTempManualCoverline != -1){
                    	nOvTempManualCoverline = dataCursor.getFloat(dataCursor.getColumnIndex("ov_temp_manual_coverline"));
                    }	
                    
                    int indexForWatch = dataCursor.getColumnIndex("ov_watch");
                    int nOvWatch = 0;
                    if(indexForWatch != -1){
                    	nOvWatch = dataCursor.getInt(dataCursor.getColumnIndex("ov_watch"));
                    }	
                    
                    int indexForFm = dataCursor.getColumnIndex("ov_fm");
                    int nOvFm = 0;
                    if(indexForFm != -1){
                    	nOvFm = dataCursor.getInt(dataCursor.getColumnIndex("ov_fm"));
                    }
                    
                    int indexForOpk = dataCursor.getColumnIndex("ov_opk");
                    int nOvOpk = 0;
                    if(indexForOpk != -1){
                    	nOvOpk = dataCursor.getInt(dataCursor.getColumnIndex("ov_opk"));
                    }	
                    
                    int indexForFerning = dataCursor.getColumnIndex("ov_ferning");
                    int nOvFerning = 0;
                    if(indexForFerning != -1){
                    	nOvFerning = dataCursor.getInt(dataCursor.getColumnIndex("ov_ferning"));
                    }	
                    
                    int indexForManual = dataCursor.getColumnIndex("ov_manual");
                    int nOvManual = 0;
                    if(indexForManual != -1){
                    	nOvManual = dataCursor.getInt(dataCursor.getColumnIndex("ov_manual"));
                    }	
                     
                    int indexForDirty = dataCursor.getColumnIndex("dirty");
                    int nOvDirty = 0;
                    if(indexForDirty != -1){
                    	nOvDirty = dataCursor.getInt(dataCursor.getColumnIndex("dirty"));
                    }	
                    
                    // Arguments are positional: ovOpk comes before ovFm, matching the constructor
                    // signature, and swapping them would silently exchange the two values.
                    TTCOvulation uniqueOvulation = new TTCOvulation(nId, nDateForCycle, nDateForMaster, nOvMasterType, nOvTemp, nOvTempCoverline,
                    		nOvTempType, nOvTempManual, nOvTempManualCoverline, nOvWatch, nOvOpk, nOvFm, nOvFerning, nOvManual, nOvDirty);
                    
                    // A JSONException inside getJSONObject still yields an object, so each row
                    // always adds one element.
                    jsonArrayOvulations.put(uniqueOvulation.getJSONObject());	
				}
			}
			dataCursor.close();
		}	
		
		// An unavailable database or an empty table yields an empty array.
		return jsonArrayOvulations;
	}
}
