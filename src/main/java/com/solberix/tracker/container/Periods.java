/*
 * Wraps one row of the SQLite "periods" table (id, type code, a numeric date and a yyyymmdd day
 * key) and gives static helpers that read that table. Each static reader gets the database from
 * ApplicationPeriodTrackerLite, and returns nothing when it is null. Otherwise it runs one query
 * filtered by type code and yyyymmdd, copies each cursor row into a new Periods or into an XML or
 * JSON fragment, and closes the cursor. The yyyymmdd integer is the ordering key throughout:
 * queries sort on it, range bounds compare against it, and compareTo subtracts it. Some lookups
 * chain: finding a period end first looks up the next period start to bound the search.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are plain value holders built from cursor rows. Ordering and all lookups go by
 * yyyymmdd, not by the double date.
 */
public class Periods implements Comparable<Periods> {
    private int id;
    private int type;
    /**
     * Read from the "date" column and carried through the constructor, but not written by
     * getJSONObject or the XML helpers, and not used in any comparison here.
     */
    private double date;
    public static final int PERIOD_START_TYPE = 0;
    public static final int PERIOD_END_TYPE = 1;
    public static final int PREGNANCY_TYPE = 3;
    /**
     * Day key as an eight-digit integer in year, month, day order, so numeric order matches
     * calendar order. Stays 0 when built with the no-argument constructor.
     */
    private int yyyymmdd = 0;
    /**
     * Only stored and returned by its setter and getter; nothing in this class reads it.
     */
    private boolean processChangeOnce;

    /**
     * Leaves every field at its default: id, type and yyyymmdd are 0 and date is 0.0, so the type
     * reads as PERIOD_START_TYPE until it is set.
     */
    public Periods() {
    }

    public Periods(int id, int type, double date, int yyyymmdd) {
        this.id = id;
        this.type = type;
        this.date = date;
        this.yyyymmdd = yyyymmdd;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public double getDate() {
        return date;
    }

    public int getYyyymmdd() {
        return yyyymmdd;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDate(double date) {
        this.date = date;
    }

    public void setYyyymmdd(int yyyymmdd) {
        this.yyyymmdd = yyyymmdd;
    }

    public void setProcessChangeOnce(boolean processChangeOnce) {
        this.processChangeOnce = processChangeOnce;
    }

    public boolean isProcessChangeOnce() {
        return processChangeOnce;
    }

    /**
     * Sorts ascending by day key: a negative result means this entry is on an earlier day. Two
     * entries on the same day compare as equal whatever their type.
     */
    @Override
    public int compareTo(Periods o) {
        return this.yyyymmdd - o.yyyymmdd;
    }

    /**
     * Writes only id, yyyymmdd and type, the last under the key "period_type"; date and the
     * processChangeOnce flag are left out. If a put throws, the exception is printed and the
     * object is returned with whatever keys were already added.
     */
    public JSONObject getJSONObject() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("yyyymmdd", yyyymmdd);
            object.put("period_type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The decision is made entirely in PeriodUtils from this entry's day key; the type field is
     * not checked here.
     */
    public boolean isLatestPeriodStart() {
        //If not latest period start, return false . If latest period start, return true
        return PeriodUtils.isYyyymmddLatestPeriodStart(yyyymmdd);
    }

    /**
     * Length in days counted inclusively from this start to its matching end. For example, an end
     * four days after the start gives a difference of 4, plus 1, so 5 days.
     */
    public int getPeriodLength() {
        // Only start entries have a length; end, pregnancy and other types fall through and return
        // 0.
        if (type == PERIOD_START_TYPE) {
            Periods period = PeriodUtils.getPeriodEndForPeriodStart(yyyymmdd);
            // A start with no matching end falls back to the app-wide default length instead of 0,
            // so an open period still has a usable length.
            if (period != null) {
                Calendar periodEnd = CalendarViewUtils.getCalendarFromYyyymmdd(period.getYyyymmdd());
                Calendar periodStart = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
                return CalendarViewUtils.getDifferenceInDays(periodEnd, periodStart) + 1;
            } else {
                //If there is no period end, fall back to the default period length
                return ApplicationPeriodTrackerLite.getDefaultPeriodLength();
            }
        }
        return 0;
    }

    /**
     * Passes this start's day key and the previous one's to PeriodUtils. prevPeriod must not be
     * null, because its getter is called without a check.
     */
    public int getCycleLength(Periods prevPeriod) {
        return PeriodUtils.getCycleLength(yyyymmdd, prevPeriod.getYyyymmdd());
    }


    /**
     * Builds one period element with the day key and type as child elements. Both values are ints,
     * so nothing in the text needs escaping. The tabs and newlines set a fixed indent, so
     * fragments from the methods below can be joined one after another.
     */
    public static String convertToXMLString(int yyyymmdd, int type) {
        String xml = "";
        xml += "\t\t<period>\n";
        xml += "\t\t\t<yyyymmdd>" + yyyymmdd + "</yyyymmdd>\n";
        xml += "\t\t\t<type>" + type + "</type>\n";
        xml += "\t\t</period>\n";
        return xml;
    }

    /**
     * Returns an empty string if there is no database or no matching row.
     */
    public static String getCompanionPeriodsXMLString(int uptoYyyymmdd) {

        StringBuilder result = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor cursor = null;
        if (db != null) {
            // Keeps start, end and pregnancy rows, and only those on or after the given day, so
            // the bound is a lower bound. Results are newest first. The day is passed as a bound
            // argument, while the type codes are joined into the SQL text from the constants.
            cursor = db.rawQuery("SELECT * from periods WHERE (type = " + PERIOD_START_TYPE + " OR type = " + PERIOD_END_TYPE + " OR type = " + PREGNANCY_TYPE + ") AND yyyymmdd >= ? ORDER BY yyyymmdd DESC", new String[]{uptoYyyymmdd + ""});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // A missing column gives 0 instead of reading from index -1.
                    int type = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
                    int yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    result.append(convertToXMLString(yyyymmdd, type));
                }
                cursor.close();
            }
        }
        return result.toString();

    }

    /**
     * Collects rows whose type is 4 with a day key in the inclusive range minDate to maxDate,
     * newest first. If minDate is greater than maxDate, BETWEEN matches nothing and the result is
     * empty.
     */
    public static String getCompanionManualOvulationXMLString(int minDate, int maxDate) {
        StringBuilder result = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.rawQuery("SELECT * from periods WHERE type = 4 AND yyyymmdd BETWEEN ? AND ? ORDER BY yyyymmdd DESC", new String[]{ Integer.toString(minDate), Integer.toString(maxDate)});
            if (c != null) {
                while (c.moveToNext()) {
                    // Unlike the method above, the column indexes are used directly, with no -1
                    // fallback.
                    int type = c.getInt(c.getColumnIndex("type"));
                    int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
                    result.append(convertToXMLString(yyyymmdd, type));
                }
                c.close();
            }
        }
        return result.toString();
    }

    /**
     * Dumps every row of every type, oldest first, as one concatenated XML fragment. The id and
     * date columns are not included.
     */
    public static String getBackupXMLString() {
        StringBuilder result = new StringBuilder();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
            if (c != null) {
                while (c.moveToNext()) {
                    int type = c.getInt(c.getColumnIndex("type"));
                    int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));
                    result.append(convertToXMLString(yyyymmdd, type));
                }
                c.close();
            }
        }
        return result.toString();
    }

    /**
     * Returns up to count of the newest start or pregnancy rows, newest first. count is joined
     * straight into LIMIT: 0 gives an empty list, and a negative value means no limit in SQLite.
     */
    public static ArrayList<Periods> getPeriodsOfCount(int count) {

        ArrayList<Periods> periodList = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.rawQuery("SELECT * from periods WHERE type=" + PERIOD_START_TYPE + " OR type=" + PREGNANCY_TYPE + " ORDER BY yyyymmdd DESC LIMIT " + count, null);
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
                    int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
                    double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
                    Periods period = new Periods(id, type, date, yyyymmdd);
                    periodList.add(period);
                }
                c.close();
            }
        }
        return periodList;
    }

    /**
     * Same as getPeriodsOfCount but keeps only start rows, so pregnancy entries never appear in
     * this list.
     */
    public static ArrayList<Periods> getLatestPeriodsStartOfCount(int count) {

        ArrayList<Periods> periodList = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.rawQuery("SELECT * from periods WHERE type=" + PERIOD_START_TYPE + " ORDER BY yyyymmdd DESC LIMIT " + count, null);
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
                    int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
                    double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));
                    Periods period = new Periods(id, type, date, yyyymmdd);
                    periodList.add(period);
                }
                c.close();
            }
        }
        return periodList;
    }

    /**
     * Finds the end that belongs to the start on the given day. This is the earliest end on or
     * after that day, and if a later start exists, it must also come before that start. Example:
     * with a start on day 5 and the next start on day 33, ends on day 10 and day 35 exist, and
     * only day 10 qualifies. Without a later start, any end from day 5 onward qualifies.
     */
    public static Periods getEndPeriodForPeriodStartDate(int yyyymmdd){
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor cursor = null;
        Periods result = null;
        if(db != null){
            // This lookup uses a strictly greater comparison, so a second start on the same day
            // does not become the upper bound.
            Periods periodStartAfterYyyymmdd = getPeriodStartAfterPeriodStartDate(yyyymmdd);
            // The literal 1 in both queries equals PERIOD_END_TYPE. The upper bound is exclusive,
            // so an end on the same day as the next start is not matched.
            if(periodStartAfterYyyymmdd!=null)
                cursor = db.rawQuery("SELECT * from periods WHERE type = "+1+" AND yyyymmdd >= ? AND yyyymmdd < ? ORDER BY yyyymmdd ASC LIMIT 1",new String[]{""+yyyymmdd,""+periodStartAfterYyyymmdd.yyyymmdd});
            else cursor = db.rawQuery("SELECT * from periods WHERE type = "+1+" AND yyyymmdd >= ? ORDER BY yyyymmdd ASC LIMIT 1",new String[]{""+yyyymmdd});

            if(cursor!=null){
                // LIMIT 1 means this loop runs at most once. result stays null when nothing
                // matches or the database is missing.
                while(cursor.moveToNext()){
                    int id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    int type = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
                    double date = cursor.getColumnIndex("date") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("date"));
                    int yyyymm = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    result = new Periods(id,type,date,yyyymm);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the latest start strictly before the given day, or null. A start on that same day is
     * not returned, unlike getImmediateCycleBeforeOrEqual.
     */
    public static Periods getPeriodBeforePeriodStartDate(int yyyymmdd){
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor cursor = null;
        Periods result = null;
        if(db != null){

            cursor = db.rawQuery("SELECT * from periods WHERE type = "+PERIOD_START_TYPE+" AND yyyymmdd < ? ORDER BY yyyymmdd DESC LIMIT 1",new String[]{""+yyyymmdd});

            if(cursor!=null){
                while(cursor.moveToNext()){
                    int id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    int type = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
                    double date = cursor.getColumnIndex("date") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("date"));
                    int yyyymm = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    result = new Periods(id,type,date,yyyymm);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the latest start on or before the given day. This is the start of the cycle that
     * contains that day, provided a start exists at or before it; otherwise null.
     */
    public static Periods getImmediateCycleBeforeOrEqual(int yyyymmdd){
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor cursor = null;
        Periods result = null;
        if(db != null){

            cursor = db.rawQuery("SELECT * from periods WHERE type = "+PERIOD_START_TYPE+" AND yyyymmdd <= ? ORDER BY yyyymmdd DESC LIMIT 1",new String[]{""+yyyymmdd});

            if(cursor!=null){
                while(cursor.moveToNext()){
                    int id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    int type = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
                    double date = cursor.getColumnIndex("date") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("date"));
                    int yyyymm = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    result = new Periods(id,type,date,yyyymm);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Runs the same query as getPeriodBeforePeriodStartDate but only reports whether a row came
     * back, so it is true exactly when that method would return non-null.
     */
    public static boolean hasPeriodBeforePeriodStartDate(int yyyymmdd){
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor cursor = null;
        boolean hasPeriod=false;
        if(db != null){
            cursor = db.rawQuery("SELECT * from periods WHERE type = "+PERIOD_START_TYPE+" AND yyyymmdd < ? ORDER BY yyyymmdd DESC LIMIT 1",new String[]{""+yyyymmdd});

            if(cursor!=null){
                while(cursor.moveToNext()){
                    hasPeriod = true;
                }
                cursor.close();
            }
        }
        return hasPeriod;
    }

    /**
     * Returns the earliest start strictly after the given day, or null.
     * getEndPeriodForPeriodStartDate relies on this to close its search window.
     */
    public static Periods getPeriodStartAfterPeriodStartDate(int yyyymmdd){
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor cursor = null;
        Periods result = null;
        if(db != null){
            cursor = db.rawQuery("SELECT * from periods WHERE type = "+PERIOD_START_TYPE+" AND yyyymmdd > ? ORDER BY yyyymmdd ASC LIMIT 1",new String[]{""+yyyymmdd});

            if(cursor!=null){
                while(cursor.moveToNext()){
                    int id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    int type = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
                    double date = cursor.getColumnIndex("date") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("date"));
                    int yyyymm = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    result = new Periods(id,type,date,yyyymm);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Loads every row of every type, oldest first. The list is empty when there is no database or
     * the table has no rows.
     */
    public static ArrayList<Periods> getAllPeriods() {

        ArrayList<Periods> periodsList = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
                    int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
                    double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));

                    Periods period = new Periods(id, type, date, yyyymmdd);
                    periodsList.add(period);
                }
                c.close();
            }
        }
        return periodsList;
    }

    /**
     * Same rows and order as getAllPeriods, but each row is turned into JSON by getJSONObject, so
     * date is dropped. Column indexes are used without the -1 fallback.
     */
    public static JSONArray getAllPeriodsJSONArrayAsc() {

        JSONArray periodsJsonArray = new JSONArray();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.rawQuery("SELECT * from periods ORDER BY yyyymmdd ASC", null);
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getInt(c.getColumnIndex("_id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    double date = c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));

                    Periods period = new Periods(id, type, date, yyyymmdd);
                    periodsJsonArray.put(period.getJSONObject());
                }
                c.close();
            }
        }
        return periodsJsonArray;
    }

    /**
     * Returns the earliest pregnancy row strictly after the given day, or null.
     */
    public static Periods getPeriodPregAfterDate(int yyyymmdd){
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor cursor = null;
        Periods result = null;
        if(db != null){
            cursor = db.rawQuery("SELECT * from periods WHERE type = "+PREGNANCY_TYPE+" AND yyyymmdd > ? ORDER BY yyyymmdd ASC LIMIT 1",new String[]{""+yyyymmdd});

            if(cursor!=null){
                while(cursor.moveToNext()){
                    int id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    int type = cursor.getColumnIndex("type") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("type"));
                    double date = cursor.getColumnIndex("date") == -1 ? 0 : cursor.getDouble(cursor.getColumnIndex("date"));
                    int yyyymm = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    result = new Periods(id,type,date,yyyymm);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Newest start row by day key, or null if none. Uses query() with a limit of "1" rather than
     * raw SQL, and reads the columns without the -1 fallback.
     */
    public static Periods getLastPeriodStart() {
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;

        Periods result = null;
        if (db != null) {

            c = db.query("periods",
                    null,
                    "type=" + PERIOD_START_TYPE,
                    null,
                    null,
                    null,
                    "yyyymmdd DESC",
                    "1");
            if (c != null) {
                while (c.moveToNext()) {

                    int id = c.getInt(c.getColumnIndex("_id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    double date = c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));

                    result = new Periods(id, type, date, yyyymmdd);
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Like getLastPeriodStart, but a pregnancy row counts too, so whichever of the two types has
     * the latest day key wins.
     */
    public static Periods getLastCycleOrPregnancy() {
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;

        Periods result = null;
        if (db != null) {

            c = db.query("periods",
                    null,
                    "type=" + PERIOD_START_TYPE + " OR type=" + PREGNANCY_TYPE,
                    null,
                    null,
                    null,
                    "yyyymmdd DESC",
                    "1");
            if (c != null) {
                while (c.moveToNext()) {

                    int id = c.getInt(c.getColumnIndex("_id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    double date = c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));

                    result = new Periods(id, type, date, yyyymmdd);
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Returns at most two rows, newest first, mixing start and pregnancy types. Callers get zero,
     * one or two entries depending on how many exist.
     */
    public static ArrayList<Periods> getLast2PeriodStartsWithPregnancy() {
        ArrayList<Periods> list = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.query("periods",
                    null,
                    "type=" + PERIOD_START_TYPE + " OR type=" + PREGNANCY_TYPE,
                    null,
                    null,
                    null,
                    "yyyymmdd DESC",
                    "2");
            if (c != null) {
                while (c.moveToNext()) {

                    int id = c.getInt(c.getColumnIndex("_id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    double date = c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));

                    list.add(new Periods(id,type,date,yyyymmdd));
                }
                c.close();
            }
        }
        return list;
    }


    /**
     * Newest row whose type is 4, or null.
     */
    public static Periods getLastManualOvulation() {
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        Periods result = null;
        if (db != null) {

            c = db.query("periods",
                    null,
                    "type=4",
                    null,
                    null,
                    null,
                    "yyyymmdd DESC",
                    "1");
            if (c != null) {
                while (c.moveToNext()) {

                    int id = c.getInt(c.getColumnIndex("_id"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    double date = c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getInt(c.getColumnIndex("yyyymmdd"));

                    result = new Periods(id, type, date, yyyymmdd);
                }
                c.close();
            }
        }
        return result;
    }

    /**
     * Start rows with day keys in the inclusive range between the two arguments, oldest first,
     * since the order clause has no direction and SQL sorts ascending by default. The range is not
     * reordered, so passing the later day first returns an empty list.
     */
    public static ArrayList<Periods> getStartPeriodsBetween(int yyyymmdd1, int yyyymmdd2) {
        ArrayList<Periods> list = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        Cursor c = null;
        if (db != null) {
            c = db.query("periods",
                    null,
                    "type=" + PERIOD_START_TYPE + " AND yyyymmdd BETWEEN ? AND ?",
                    new String[]{Integer.toString(yyyymmdd1), Integer.toString(yyyymmdd2)},
                    null,
                    null,
                    "yyyymmdd");
            if (c != null) {
                while (c.moveToNext()) {

                    int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
                    int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
                    double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));

                    list.add(new Periods(id, type, date, yyyymmdd));
                }
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns the first end recorded on or after the latest start, up to the next predicted period
     * start from PeriodUtils, with both bounds inclusive. If there is no start, or no prediction
     * is available, it returns null before touching the database.
     */
    public static Periods getLastPeriodEnd() {
        Periods lastPeriodStart = getLastPeriodStart();
        Calendar nextPeriod = PeriodUtils.getNextPeriodCalendar();

        if (lastPeriodStart == null || nextPeriod == null)
            return null;


        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();

        Cursor c = null;
        Periods result = null;
        if (db != null) {

            // The upper bound is the predicted calendar turned into a day key, so ends logged
            // after the predicted next start are not found.
            c = db.query("periods",
                    null,
                    "type=" + PERIOD_END_TYPE + " AND yyyymmdd BETWEEN ? AND ?",
                    new String[]{Integer.toString(lastPeriodStart.getYyyymmdd()), Integer.toString(CalendarViewUtils.getYyyymmddFromCalendar(nextPeriod))},
                    null,
                    null,
                    "yyyymmdd ASC",
                    "1");
            if (c != null) {
                while (c.moveToNext()) {
                    int id = c.getColumnIndex("_id") == -1 ? 0 : c.getInt(c.getColumnIndex("_id"));
                    int type = c.getColumnIndex("type") == -1 ? 0 : c.getInt(c.getColumnIndex("type"));
                    double date = c.getColumnIndex("date") == -1 ? 0 : c.getDouble(c.getColumnIndex("date"));
                    int yyyymmdd = c.getColumnIndex("yyyymmdd") == -1 ? 0 : c.getInt(c.getColumnIndex("yyyymmdd"));

                    result = new Periods(id, type, date, yyyymmdd);

                    // Logs the day key of the end that was found, under the tag
                    // "NewDatabaseUtilities".
                    DisplayLogger.instance().debugLog(true, "NewDatabaseUtilities", "getLastPeriodEnd: result->" + result.getYyyymmdd());
                }
            }
            c.close();
        }
        return result;
    }

}
