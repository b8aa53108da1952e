/*
 * Converts and formats body temperature and weight between the units kept in the database and the
 * unit the user chose, and reads saved values from the ptnotes2 table. Temperatures are stored in
 * Celsius and weights in pounds. The getTemp/getWeight and *ForDb methods convert on the way out
 * and in, using the unit preference that the set methods write and the is methods read back as an
 * integer DbInfo row under the TEMPERATURE or WEIGHT key. The query methods return 0 or an empty
 * list when there is no database or no row, and the summary and baby-weight helpers treat 0 or
 * less as no reading.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class TemperatureWeightUtils {

    private static final String TAG = "**** TemperatureWeightUtils:";
    /**
     * Stored DbInfo values for the temperature unit; isCelsius treats only 0 as Celsius, so any
     * other stored value reads as Fahrenheit.
     */
    public final static int TEMPERATURE_C_UNIT = 0;
    public final static int TEMPERATURE_F_UNIT = 1;

    /**
     * DbInfo keys under which the temperature and weight unit preferences are saved and read back.
     */
    public final static String TEMPERATURE = "TempUnitKey";
    public final static String WEIGHT = "WeightUnitKey";
    /**
     * Single-character Unicode degree Celsius and degree Fahrenheit symbols, returned by
     * getTemperatureDegreesLabel.
     */
    public final static String DEGREE_CELSIUS_CHAR = "\u2103";
    public final static String DEGREE_FAHRENHEIT_CHAR = "\u2109";

    /**
     * Stored DbInfo values for the weight unit; isLbs treats only 0 as pounds, so any other stored
     * value reads as kilograms.
     */
    public final static int WEIGHT_LBS_UNIT = 0;
    public final static int WEIGHT_KG_UNIT = 1;


    //M// TemperatureWeight
    public static float getTemp(float temperatureFromDatabase)
    {
        // Database temperatures are Celsius, so the value is converted only when the preference is
        // not Celsius, e.g. 37 becomes 37 * 9 / 5 + 32 = 98.6.
        float temp = temperatureFromDatabase;
        if (isCelsius() == false)
        {
            temp = celsiusToFahrenheit(temp);
        }
        return temp;
    }
    public static String getTemperatureStringForUI(float temperatureFromDatabase, boolean withLabelDegree)
    {
        // Only the true branch converts to the preferred unit; the false branch formats the stored
        // Celsius value as it is. Both round to two decimals with the default locale, so the
        // decimal separator may be a comma.
        if(withLabelDegree) {
            float tempF = getTemp(temperatureFromDatabase);
            return String.format(Locale.getDefault(),"%.2f", tempF);
        }else{

            return String.format(Locale.getDefault(),"%.2f", temperatureFromDatabase);
        }
    }
    public static String getTemperatureStringForUI(float temperatureFromDatabase)
    {
        // The one-argument form takes the unconverted branch, so it shows the stored value.
        return getTemperatureStringForUI(temperatureFromDatabase,false);

    }

    public static String getTemperatureStringWithUnit(float temperatureFromDatabase)
    {
        // Converted two-decimal value, a space, then the symbol for the current preference; with
        // Fahrenheit chosen, 37 shows as 98.60 followed by the Fahrenheit symbol.
        String text = getTemperatureStringForUI(temperatureFromDatabase,true) + " " + getTemperatureDegreesLabel();
        return text;
    }
    public static float getTemperatureForDb(float temperatureEnteredFromUI)
    {
        // Reads the preference once and hands it to the two-argument form.
        float result = getTemperatureForDb(temperatureEnteredFromUI,isCelsius());
        return result;
    }
    public static float getTemperatureForDb(float temperatureEnteredFromUI, boolean celsiusPreferred)
    {

        float fahrenheitTemp = temperatureEnteredFromUI;
        // celsiusPreferred false means the input is Fahrenheit and is turned into Celsius before
        // storage, e.g. 98.6 gives (98.6 - 32) * 5 / 9, about 37; Celsius input is returned
        // unchanged.
        if (celsiusPreferred == false)
        {
            fahrenheitTemp = fahrenheitToCelsius(fahrenheitTemp);
            return fahrenheitTemp;
        }
        else
        {
            return temperatureEnteredFromUI;
        }
    }



    //M// Temperature
    public static boolean isCelsius()
    {
        // Each call reads the stored unit again, so the conversion and label helpers follow the
        // most recently saved preference.
        int currentUnit = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(TEMPERATURE);
        if (currentUnit == TEMPERATURE_C_UNIT)
        {
            return true;
        }
        return false;
    }
    public static void setCelsius()

    {
        setCelsius(false);
    }
    public static void setCelsius(boolean needHidden)
    {
        // Reuses the existing row when there is one; otherwise a new row is built with the
        // TEMPERATURE key before the value is written.
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(TEMPERATURE);
        if (dbInfo == null)
        {
            dbInfo = new DbInfo();
            dbInfo.setKey(TEMPERATURE);
        }
        dbInfo.setValue(String.valueOf(TEMPERATURE_C_UNIT));
        // needHidden is stored as the row's process-change-once flag; the no-argument setters pass
        // false.
        dbInfo.setProcessChangeOnce(needHidden);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
    }
    public static void setFahrenheit()
    {
        setFahrenheit(false);
    }
    public static void setFahrenheit(boolean needHidden)
    {
        // Same load-or-create and write steps as setCelsius, but with the Fahrenheit value.
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(TEMPERATURE);
        if (dbInfo == null)
        {
            dbInfo = new DbInfo();
            dbInfo.setKey(TEMPERATURE);
        }
        dbInfo.setValue(String.valueOf(TEMPERATURE_F_UNIT));
        dbInfo.setProcessChangeOnce(needHidden);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
    }
    public static String getTemperatureDegreesLabel()
    {

        // Defaults to the Celsius symbol and switches only when the preference is not Celsius.
        String label = DEGREE_CELSIUS_CHAR;
        if (isCelsius() == false)
        {
            label = DEGREE_FAHRENHEIT_CHAR;
        }
        return label;
    }
    public static String getSavedTemperatureUnitLabel(Context context)
    {
        // Returns a localized unit name from string resources, unlike getTemperatureDegreesLabel,
        // which returns a bare symbol.
        if (isCelsius() == true)
        {
            return context.getString(R.string.activity_others_temperature_c);
        }
        else
        {
            return context.getString(R.string.activity_others_temperature_f);
        }
    }

    public static String getChartSummaryTemperature(Context context)
    {
        String NewLine = "";

        // Today's reading wins; yesterday's is used only when today has none (0 or less), and with
        // neither the result is an empty string. The value found goes through
        // getTemperatureStringWithUnit, so it shows in the preferred unit.
        float todaysTemperature = getTodayTemperature();
        if (todaysTemperature > 0)
        {
            NewLine = context.getString(R.string.inputobject_today_text, TemperatureWeightUtils.getTemperatureStringWithUnit(todaysTemperature));
        }
        else
        {
            float yesterdaysTemperature = getYesterdayTemperature();
            if (yesterdaysTemperature > 0)
            {
                NewLine = context.getString(R.string.inputobject_yesterday_text, TemperatureWeightUtils.getTemperatureStringWithUnit(yesterdaysTemperature));
            }
        }
        return NewLine;
    }
    public static int getSavedTemperatureUnit()
    {
        // Returns the raw stored integer, for comparison with TEMPERATURE_C_UNIT and
        // TEMPERATURE_F_UNIT.
        int currentUnit = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(TEMPERATURE);
        return currentUnit;
    }



    //M// Weight
    public static float getWeight(float weightFromDatabase)
    {
        // Database weights are pounds; a kilogram preference divides by 2.20462262, e.g. 150 lbs
        // gives about 68.04 kg.
        float weight = weightFromDatabase;
        if (isLbs() == false)
        {
            weight = lbsToKg(weight);
        }
        return weight;
    }

    public static String getWeightStringForUI(float weightFromDatabase, boolean withLabel)
    {

        // As with temperature, only the true branch converts; the false branch formats the stored
        // pound value to two decimals.
        if(withLabel) {
            float weightF = getWeight(weightFromDatabase);
            return String.format(Locale.getDefault(), "%.2f", weightF);
        }else {
            return String.format(Locale.getDefault(), "%.2f", weightFromDatabase);
        }
    }
    public static String getWeightStringForUI(float weightFromDatabase)
    {
        return getWeightStringForUI(weightFromDatabase,false);

    }
    public static String getWeightStringForUIInSingleDecimal(float weightFromDatabase, boolean withLabel)
    {

        // Same split as getWeightStringForUI but rounded to one decimal, so a converted 68.039
        // shows as 68.0.
        if(withLabel) {
            float weightF = getWeight(weightFromDatabase);
            return String.format(Locale.getDefault(), "%.1f", weightF);
        }else {
            return String.format(Locale.getDefault(), "%.1f", weightFromDatabase);
        }
    }
    public static String getWeightStringWithUnit(float weightFromDatabase)
    {
        // The unit label comes from getWeightMeasurementLabel using the shared context from
        // CommonUtils, so callers pass no context.
        String text = getWeightStringForUI(weightFromDatabase, true)+ " " + getWeightMeasurementLabel(CommonUtils.getCommonContext());
        return text;
    }
    public static float getWeightForDb(float weightEnteredFromUI)
    {
        float result = getWeightForDb(weightEnteredFromUI, isLbs());
        return result;
    }
    public static float getWeightForDb(float weightEnteredFromUI, boolean isLbsPref)
    {

        float lbsWeight = weightEnteredFromUI;
        // isLbsPref false means the input is kilograms and is multiplied by 2.20462262 before
        // storage, e.g. 60 kg gives about 132.28 lbs; pound input is stored unchanged.
        if (isLbsPref == false)
        {
            lbsWeight = kgToLbs(lbsWeight);
            return lbsWeight;
        }
        else
        {
            return weightEnteredFromUI;
        }
    }
    public static boolean isLbs()
    {
        int currentUnit = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(WEIGHT);
        if (currentUnit == WEIGHT_LBS_UNIT)
        {
            return true;
        }
        return false;
    }

    public static void setLbs(boolean needHidden)
    {
        // Same load-or-create and write steps as setCelsius, with the WEIGHT key and the pounds
        // value.
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(WEIGHT);
        if (dbInfo == null)
        {
            dbInfo = new DbInfo();
            dbInfo.setKey(WEIGHT);
        }
        dbInfo.setValue(String.valueOf(WEIGHT_LBS_UNIT));
        dbInfo.setProcessChangeOnce(needHidden);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
    }


    public static void setLbs()
    {
        setLbs(false);
    }
    public static void setKg(boolean needHidden)
    {
        // Same as setLbs but writes the kilograms value.
        DbInfo dbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject(WEIGHT);
        if (dbInfo == null)
        {
            dbInfo = new DbInfo();
            dbInfo.setKey(WEIGHT);
        }
        dbInfo.setValue(String.valueOf(WEIGHT_KG_UNIT));
        dbInfo.setProcessChangeOnce(needHidden);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(dbInfo);
    }

    public static void setKg()
    {
        setKg(false);
    }
    public static String getWeightMeasurementLabel(Context context)
    {

        String label = "";
        if (isLbs() == true)
        {
            // Data-screen weight labels; getSavedWeightUnitLabel below picks from a separate pair
            // of resources for the same preference.
            label = context.getString(R.string.activity_data_weight_lbs);
        }
        else
        {
            label = context.getString(R.string.activity_data_weight_kg);
        }
        return label;
    }
    public static String  getSavedWeightUnitLabel(Context context)
    {
        if (isLbs() == true)
        {
            return context.getString(R.string.activity_others_weight_lbs);
        }
        else
        {
            return context.getString(R.string.activity_others_weight_kg);
        }
    }
    public static int getSavedWeightUnit()
    {
        int currentUnit = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo(WEIGHT);
        return currentUnit;
    }

    public static String getBabyWeightStringForUI(float weight)
    {

        // A weight of 0 or less is shown as zero in the preferred unit and is not converted.
        if(weight > 0) {
            if (TemperatureWeightUtils.isLbs() == true) {


                // The stored value is already pounds, so it is split without conversion: whole
                // pounds by truncation, then the fraction times 16, truncated, as ounces. For 7.5,
                // lbs is 7 and oz is 8; for 7.99, oz is 15 because 15.84 is cut, not rounded.
                int lbs = (int) ((float) 1 * weight);
                float dec = weight - (float) lbs;

                int oz = (int) (dec * 16);
                // Exactly one pound uses the singular resource, which takes only the ounce count.
                if (lbs == 1) {
                    return CommonUtils.getCommonContext().getString(R.string.baby_weight_lb_oz, "" + oz);

                } else {
                    return CommonUtils.getCommonContext().getString(R.string.baby_weight_lbs_oz, "" + lbs, "" + oz);
                }
            } else {

                // With a kilogram preference the weight is converted and shown to one decimal,
                // followed by the kilogram label.
                return String.format(Locale.getDefault(), "%.1f %s", TemperatureWeightUtils.getWeight(weight), CommonUtils.getStringOfId(R.string.activity_data_weight_kg));
            }
        }else{
            if (TemperatureWeightUtils.isLbs() == true) {
                return CommonUtils.getCommonContext().getString(R.string.baby_weight_lbs_oz, "0", "0");
            } else {
                return String.format(Locale.getDefault(), "%s %s", "0",CommonUtils.getStringOfId(R.string.activity_data_weight_kg));
            }
        }
    }

    public static String getChartSummaryWeight()
    {
        String NewLine = "";
        // Uses the newest dated positive weight; an empty string comes back when none is saved.
        float latestWeightSaved = getLatestWeightSaved();

        if (latestWeightSaved > 0)
        {
            NewLine = TemperatureWeightUtils.getWeightStringWithUnit(latestWeightSaved);
        }
        return NewLine;
    }
    public static float getWeightFromPast30Days()
    {
        // The cutoff is today minus 30 days, and the query keeps rows dated on or before it,
        // newest first. The result is therefore the latest weight recorded at least 30 days ago,
        // or 0 when there is none.
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        int startYyyyMMdd = CalendarViewUtils.getYyyymmddFromCalendar(calendar);
        float patientWeight = 0;


        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null)
        {
            Cursor cursor = db.rawQuery("SELECT * from ptnotes2 WHERE weight > 0 AND yyyymmdd <= ? ORDER BY yyyymmdd DESC LIMIT 1", new String[]
                    {
                            startYyyyMMdd + ""
                    });
            if (cursor != null)
            {


                // LIMIT 1 leaves at most one row; the loop reads its weight column and stops. The
                // value is returned in stored pounds.
                while (cursor.moveToNext())
                {
                    int colValue = cursor.getColumnIndex("weight");
                    if (colValue > -1)
                    {
                        patientWeight = cursor.getFloat(cursor.getColumnIndex("weight"));
                        break;
                    }
                }
                cursor.close();
            }
        }

        return patientWeight;


    }

    public static float getLatestWeightSaved()
    {
        float patientWeight = 0;
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null)
        {
            // Newest row by yyyymmdd with a positive weight; when several rows share that date,
            // the query does not fix which one comes first.
            Cursor cursor = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery("SELECT * from ptnotes2 WHERE weight > 0 ORDER BY yyyymmdd DESC LIMIT 1", null);
            if (cursor != null)
            {
                if (cursor.moveToNext())
                {
                    patientWeight = cursor.getFloat(cursor.getColumnIndex("weight"));

                }
                cursor.close();
            }
        }

        return patientWeight;


    }
    public static float getWeightForPast30DaysFromDateGiven(int givenYyyyMMdd)
    {
        float patientWeight = 0;
        // The window runs from 30 days before the given date up to the given date, with both ends
        // included by BETWEEN. The newest positive weight in it is returned, or 0.
        Calendar givenDate = CalendarViewUtils.getCalendarFromYyyymmdd(givenYyyyMMdd);
        givenDate.add(Calendar.DAY_OF_MONTH, -30);
        int startYyyyMMdd = CalendarViewUtils.getYyyymmddFromCalendar(givenDate);
        DisplayLogger.instance().debugLog(true,"NewDatabaseUtilities","getWeightForPast30DaysFromDateGiven : startYyyymmdd = " + startYyyyMMdd);
        DisplayLogger.instance().debugLog(true,"NewDatabaseUtilities","getWeightForPast30DaysFromDateGiven : dateSelected = " + givenYyyyMMdd);

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null)
        {
            Cursor cursor = db.rawQuery("SELECT * from ptnotes2 WHERE weight > 0 AND yyyymmdd BETWEEN ? AND ? ORDER BY yyyymmdd DESC LIMIT 1", new String[]{
                    startYyyyMMdd + "", givenYyyyMMdd + ""
            });
            if (cursor != null)
            {


                while (cursor.moveToNext())
                {
                    int colValue = cursor.getColumnIndex("weight");
                    if (colValue > -1)
                    {
                        patientWeight = cursor.getFloat(cursor.getColumnIndex("weight"));
                        break;
                    }
                }
                cursor.close();
            }
        }
        return patientWeight;


    }
    public static ArrayList<Float> getAllWeightSaved()
    {

        ArrayList<Float> allWeights = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null)
        {
            // There is no ORDER BY, so the list comes in whatever order SQLite returns, and the
            // values stay in stored pounds.
            Cursor cursor = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery("SELECT * from ptnotes2 WHERE weight > 0", null);
            if (cursor != null)
            {


                while (cursor.moveToNext())
                {
                    allWeights.add(cursor.getFloat(cursor.getColumnIndex("weight")));


                }
                cursor.close();
            }
        }
        return allWeights;
    }

    //M// Get Temp
    public static float getTodayTemperature() {
        // Today's date as a yyyymmdd string for the bound parameter. Only the first matching row
        // is read, so with several readings for today the query does not fix which one is
        // returned; 0 means no reading.
        String todayString = "" + CommonUtils.getTodayYyyyMmDd();
        float patientTemperature = 0;

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            Cursor cursor = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery("SELECT * from ptnotes2 WHERE temp > 0 AND yyyymmdd = ?", new String[]
                    {
                            todayString
                    });
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    patientTemperature = cursor.getFloat(cursor.getColumnIndex("temp"));
                }
                cursor.close();
            }
        }
        return patientTemperature;
    }

    public static float getYesterdayTemperature() {
        // Moves the calendar back one day, letting Calendar handle month and year boundaries, then
        // reads yesterday's row the same way as getTodayTemperature.
        Calendar calendar = CommonUtils.getTodayCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int yesterdayYyyyMmdd = CalendarViewUtils.getYyyymmddFromCalendar(calendar);
        String yesterdayString = yesterdayYyyyMmdd + "";
        float patientTemperature = 0;

        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            Cursor cursor = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery("SELECT * from ptnotes2 WHERE temp > 0 AND yyyymmdd = ?", new String[]
                    {
                            yesterdayString
                    });
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    patientTemperature = cursor.getFloat(cursor.getColumnIndex("temp"));
                }
                cursor.close();
            }
        }
        return patientTemperature;
    }

    public static ArrayList<Float> getAllTemperaturesSaved() {
        ArrayList<Float> allTemperatures = new ArrayList<>();
        SQLiteDatabase db = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (db != null) {
            // As in getAllWeightSaved, the list is unordered and the values stay in stored
            // Celsius.
            Cursor cursor = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase().rawQuery("SELECT * from ptnotes2 WHERE temp > 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    allTemperatures.add(cursor.getFloat(cursor.getColumnIndex("temp")));
                }
                cursor.close();
            }
        }
        return allTemperatures;
    }








    public static float celsiusToFahrenheit(float celsius)
    {
        // Float arithmetic: 37 becomes 37 * 9 / 5 + 32 = 98.6.
        float fahrenheit = celsius * 9 / 5 + 32;
        return fahrenheit;
    }
    public static float fahrenheitToCelsius(float fahrenheit)
    {
        // Inverse of celsiusToFahrenheit: 212 becomes (212 - 32) * 5 / 9 = 100.
        float celsius = (fahrenheit - 32) * 5 / 9;
        return celsius;
    }
    public static float kgToLbs(float kg)
    {
        // The factor is a double literal, so the product is computed in double and then narrowed
        // to float; 1 kg gives about 2.2046 lbs.
        float lbs = (float) (kg * 2.20462262);
        return lbs;
    }
    public static float lbsToKg(float lbs)
    {
        // Divides by the same factor, so lbsToKg(kgToLbs(x)) gives back x up to float rounding.
        float kg = (float) (lbs / 2.20462262);
        return kg;
    }



}
