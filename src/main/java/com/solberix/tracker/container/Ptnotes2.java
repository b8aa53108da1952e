/*
 * Holds one day's note from the ptnotes2 SQLite table and moves it between three forms: the
 * table's own columns, the JSON text kept in its other_data column, and the XML or JSON text built
 * for export. Plain columns map straight onto fields. The TTC, intimacy, pregnancy and lifestyle
 * values are read from other_data by convertOtherData and written back by getOtherDataJSONString,
 * and both use the same keys. The static methods query the database held by
 * ApplicationPeriodTrackerLite and build either Ptnotes2 objects or raw column strings for each
 * row, closing their cursor when done; getOtherDataCursorFromDB is the exception and hands an open
 * cursor to its caller. The summary methods turn stored codes into display text through
 * TTCManager, FertilityData and string resources.
 */
package com.solberix.tracker.container;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ptnotes2 {

    /**
     * Value of the row's _id column when the note is loaded from the table; resetAllNoteData sets
     * it back to 0.
     */
    private int id;
    /**
     * Day of the note as a yyyymmdd integer. Every date query in this class compares this column
     * as a plain integer; that works because year, month and day take descending digit positions,
     * so integer order matches calendar order.
     */
    private int yyyymmdd;
    /**
     * Copied from the intimate column. A non-zero value makes isNoteEmpty false, and
     * getIntimacyNoteDatesBetween keeps a day only when this is above 0.
     */
    private int intimate;
    /**
     * Every path that assigns this field replaces null with an empty string, so isNoteEmpty and
     * dataToTTC can call length() on it.
     */
    private String remark;
    private float weight;
    private float temp;
    /**
     * Comma-separated entries of the form id:value, as parsed by getFlowValue and by the XML
     * export. Unlike remark, a null passed in is stored as null.
     */
    private String symptoms;
    /**
     * Comma-separated mood ids; the XML export turns each one into a name through
     * Moods.getMoodNameById.
     */
    private String moods;
    /**
     * Code for the cm column, with 0 meaning unset. getTTCNoteSummary turns it into text through
     * TTCManager.
     */
    private int cm;
    /**
     * The three cervical observation codes treat any value above 0 as set;
     * getCervicalObservationString turns each one into text through FertilityData.
     */
    private int coPosition;
    private int coTexture;
    private int coOpening;
    /**
     * Stored in the pill column. Neither reset method clears it, and isNoteEmpty does not check
     * it.
     */
    private int pill;
    /**
     * This field, the other ttc fields, pregTest, tempHHMMSS and tempDisregarded are not table
     * columns; they live in the other_data JSON under the keys used by getTTCAttributes and
     * getOtherDataJSONString.
     */
    private int ttcOPK;
    private int ttcFM;
    private int ttcFerning;
    private int ttcOVW;
    private int ttcArtiInsem;
    private int ttcIntraInsem;
    private int ttcVitro;
    private int pregTest;
    /**
     * Comma-separated pill ids; the XML export resolves each one through getPillNameById.
     */
    private String pills;
    private int tempHHMMSS;
    private int tempDisregarded;

    private int intimacyProtection; // 1=protected, 2=unprotected
    private int intimacyOrgasm; // 1=yes, 2=no
    private int intimacyPosition; // 1=bottom, 2=top, 3=front

    /**
     * Stays null unless other_data holds a pregnancy_info object or setPregnancyInfo is called.
     * The "except pregnancy" setters and resetNoteDataExceptPregnancy leave it unchanged.
     */
    private PregnancyInfo pregnancyInfo;
    /**
     * Created on demand by modifyLifestyleNote and getLifestyleInfoAttributes and set back to null
     * by both reset methods, so callers of getLifestyleNote must allow for null.
     */
    private Lifestyle lifestyleNote;

    /**
     * A flag that is only stored and returned here; neither reset method changes it.
     */
    private boolean processChangeOnce;

    /**
     * Resetting first gives every String field an empty value instead of null, so isNoteEmpty and
     * the summary methods can be called on a fresh note straight away.
     */
    public Ptnotes2() {
        resetAllNoteData();
    }

    /**
     * Used when a row is read: the named columns come in as arguments and otherData is the raw
     * other_data JSON, which is parsed for the TTC, intimacy, pregnancy and lifestyle values. When
     * otherData is null those fields keep their Java defaults: 0 for numbers and null for
     * pregnancyInfo and lifestyleNote.
     */
    public Ptnotes2(int id, int yyyymmdd, int intimate, String remark, float weight, float temp, String symptoms, String moods, String pills,
                    int cm, int coPosition, int coTexture, int coOpening, int pill, String otherData) {
        setAllProperties(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening, pill, otherData);
    }

    /**
     * Takes every value as a separate argument apart from pregnancy info, which stays null. The
     * lifestyle argument is copied into a Lifestyle owned by this note through
     * modifyLifestyleNote.
     */
    public Ptnotes2(int id, int yyyymmdd, int intimate, String remark, float weight, float temp, String symptoms, String moods, String pills, 
                    int cm, int coPosition, int coTexture, int coOpening, int pill, int ttcOPK, int ttcFM, int ttcFerning, int ttcOVW,
                    int ttcArtiInsem, int ttcIntraInsem, int ttcVitro, int pregTest, int tempHHMMSS, int tempDisregarded,
                    int intimate_protection, int intimate_orgasm, int intimate_position, Lifestyle lifestyleNote) {
        setNoteDataExceptPregnancy(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition,
                coTexture, coOpening, pill, ttcOPK, ttcFM, ttcFerning, ttcOVW, ttcArtiInsem, ttcIntraInsem, ttcVitro,
                pregTest, tempHHMMSS, tempDisregarded, intimate_protection, intimate_orgasm, intimate_position, lifestyleNote);
    }

    /************* SETTERS start here ********************/

    public void setAllProperties(int id, int yyyymmdd, int intimate, String remark, float weight, float temp,
                                 String symptoms, String moods, String pills, int cm, int coPosition, int coTexture,
                                 int coOpening, int pill, String otherData) {

        // Assigns the column values directly and then reads the other_data-backed fields from
        // otherData. With a null otherData those fields keep whatever they held before, so calling
        // this on a reused note does not clear its old TTC, intimacy, pregnancy or lifestyle
        // values.
        this.id = id;
        this.yyyymmdd = yyyymmdd;
        this.intimate = intimate;
        this.pill = pill;

        // Only remark is normalised; symptoms, moods and pills are stored exactly as given, null
        // included.
        if (remark == null) {
            remark = "";
        }
        this.remark = remark;
        this.weight = weight;
        this.temp = temp;
        this.symptoms = symptoms;
        this.moods = moods;
        this.pills = pills;
        this.cm = cm;
        this.coPosition = coPosition;
        this.coTexture = coTexture;
        this.coOpening = coOpening;

        // Runs last, so values parsed from the JSON are set after the plain columns. On a parse
        // failure the TTC and intimacy fields become 0 and pregnancyInfo becomes null.
        convertOtherData(otherData);
    }

    public void setNoteDataExceptPregnancy(int id, int yyyymmdd, int intimate, String remark, float weight, float temp,
                                           String symptoms, String moods, String pills, int cm, int coPosition, int coTexture,
                                           int coOpening, int pill, int ttcOPK, int ttcFM, int ttcFerning, int ttcOVW,
                                           int ttcArtiInsem, int ttcIntraInsem, int ttcVitro, int pregTest, int tempHHMMSS,
                                           int tempDisregarded,
                                           int intimate_protection, int intimate_orgasm, int intimate_position, Lifestyle lifestyleNote) {

        // Sets the row identity and delegates everything else, so the note's pregnancyInfo is
        // never replaced by this path.
        this.id = id;
        this.yyyymmdd = yyyymmdd;
        updateNoteDataExceptPregnancy(intimate, remark, weight, temp, symptoms, moods, pills, cm, coPosition, coTexture, coOpening,
                pill, ttcOPK, ttcFM, ttcFerning, ttcOVW, ttcArtiInsem, ttcIntraInsem, ttcVitro, pregTest, tempHHMMSS,
                tempDisregarded, intimate_protection, intimate_orgasm, intimate_position, lifestyleNote);
    }

    public void updateNoteDataExceptPregnancy(int intimate, String remark, float weight, float temp,
                                              String symptoms, String moods, String pills, int cm, int coPosition, int coTexture,
                                              int coOpening, int pill, int ttcOPK, int ttcFM, int ttcFerning, int ttcOVW,
                                              int ttcArtiInsem, int ttcIntraInsem, int ttcVitro, int pregTest, int tempHHMMSS,
                                              int tempDisregarded,
                                              int intimate_protection, int intimate_orgasm, int intimate_position, Lifestyle lifestyleNote) {
        // Replaces every field except id, yyyymmdd and pregnancyInfo, which lets a caller edit the
        // content of a note while keeping its row identity and pregnancy data.
        this.intimate = intimate;
        this.pill = pill;

        if (remark == null) {
            remark = "";
        }
        this.remark = remark;
        this.weight = weight;
        this.temp = temp;
        this.symptoms = symptoms;
        this.moods = moods;
        this.pills = pills;
        this.cm = cm;
        this.coPosition = coPosition;
        this.coTexture = coTexture;
        this.coOpening = coOpening;
        this.ttcOPK = ttcOPK;
        this.ttcFM = ttcFM;
        this.ttcFerning = ttcFerning;
        this.ttcOVW = ttcOVW;
        this.ttcArtiInsem = ttcArtiInsem;
        this.ttcIntraInsem = ttcIntraInsem;
        this.ttcVitro = ttcVitro;
        this.pregTest = pregTest;
        this.tempHHMMSS = tempHHMMSS;
        this.tempDisregarded = tempDisregarded;
        this.intimacyOrgasm = intimate_orgasm;
        this.intimacyPosition = intimate_position;
        this.intimacyProtection = intimate_protection;

       // Lifestyle values are merged into the note's own Lifestyle object, never stored by
       // reference.
       modifyLifestyleNote(lifestyleNote);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setYyyymmdd(int yyyymmdd) {
        this.yyyymmdd = yyyymmdd;
    }

    public void setIntimate(int intimate) {
        this.intimate = intimate;
    }

    /**
     * A null remark becomes an empty string, matching the constructors and update methods.
     */
    public void setRemark(String remark) {
        if (remark == null) {
            remark = "";
        }
        this.remark = remark;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public void setSymptoms(String symptoms) {
        this.symptoms = symptoms;
    }

    public void setMoods(String moods) {
        this.moods = moods;
    }

    public void setPills(String pills) {
        this.pills = pills;
    }

    public void setCm(int cm) {
        this.cm = cm;
    }

    public void setCoPosition(int coPosition) {
        this.coPosition = coPosition;
    }

    public void setCoTexture(int coTexture) {
        this.coTexture = coTexture;
    }

    public void setCoOpening(int coOpening) {
        this.coOpening = coOpening;
    }

    public void setTtcOPK(int ttcOPK) {
        this.ttcOPK = ttcOPK;
    }

    public void setTtcFM(int ttcFM) {
        this.ttcFM = ttcFM;
    }

    public void setTtcFerning(int ttcFerning) {
        this.ttcFerning = ttcFerning;
    }

    public void setTtcOVW(int ttcOVW) {
        this.ttcOVW = ttcOVW;
    }

    public void setTtcArtiInsem(int ttcArtiInsem) {
        this.ttcArtiInsem = ttcArtiInsem;
    }

    public void setTtcIntraInsem(int ttcIntraInsem) {
        this.ttcIntraInsem = ttcIntraInsem;
    }

    public void setTtcVitro(int ttcVitro) {
        this.ttcVitro = ttcVitro;
    }

    public void setPregTest(int pregTest) {
        this.pregTest = pregTest;
    }

    public void setTempHHMMSS(int tempHHMMSS) {
        this.tempHHMMSS = tempHHMMSS;
    }

    public void setTempDisregarded(int tempDisregarded) {
        this.tempDisregarded = tempDisregarded;
    }

    public void setPill(int pill) {
        this.pill = pill;
    }

    public void setIntimacyPosition(int intimacyPosition) {
        this.intimacyPosition = intimacyPosition;
    }

    public void setIntimacyProtection(int intimacyProtection) {
        this.intimacyProtection = intimacyProtection;
    }

    public void setIntimacyOrgasm(int intimacyOrgasm) {
        this.intimacyOrgasm = intimacyOrgasm;
    }

    public void setPregnancyInfo(PregnancyInfo pregnancyInfo) {
        this.pregnancyInfo = pregnancyInfo;
    }

    /**
     * The argument is passed to setProperties of this note's own Lifestyle rather than assigned to
     * the field, so later changes to the caller's object do not go through the field. What
     * setProperties does with a null argument is up to Lifestyle.
     */
    public void modifyLifestyleNote(Lifestyle lifestyleNote) {
        // Creates the target object on first use, so this method also works right after a reset
        // has set the field to null.
        if (this.lifestyleNote == null) {
            this.lifestyleNote = new Lifestyle();
        }

        this.lifestyleNote.setProperties(lifestyleNote);
    }

    public void setProcessChangeOnce(boolean processChangeOnce) {
        this.processChangeOnce = processChangeOnce;
    }

    /************* GETTERS start from here ********************/

    public boolean isProcessChangeOnce() {
        return processChangeOnce;
    }

    public int getId() {
        return id;
    }

    public int getYyyymmdd() {
        return yyyymmdd;
    }

    public int getIntimate() {
        return intimate;
    }

    public String getRemark() {
        return remark;
    }

    public float getWeight() {
        return weight;
    }

    public float getTemp() {
        return temp;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public String getMoods() {
        return moods;
    }

    public int getPill() {
        return pill;
    }

    public String getPills() {
        return pills;
    }

    public int getCm() {
        return cm;
    }

    public int getCoPosition() {
        return coPosition;
    }

    public int getCoTexture() {
        return coTexture;
    }

    public int getCoOpening() {
        return coOpening;
    }

    public int getTtcOPK() {
        return ttcOPK;
    }

    public int getTtcFM() {
        return ttcFM;
    }

    public int getTtcFerning() {
        return ttcFerning;
    }

    public int getTtcOVW() {
        return ttcOVW;
    }

    public int getTtcArtiInsem() {
        return ttcArtiInsem;
    }

    public int getTtcIntraInsem() {
        return ttcIntraInsem;
    }

    public int getTtcVitro() {
        return ttcVitro;
    }

    public int getPregTest() {
        return pregTest;
    }

    public int getTempHHMMSS() {
        return tempHHMMSS;
    }

    public int getTempDisregarded() {
        return tempDisregarded;
    }

    public int getIntimacyProtection() {
        return intimacyProtection;
    }

    public int getIntimacyOrgasm() {
        return intimacyOrgasm;
    }

    public int getIntimacyPosition() {
        return intimacyPosition;
    }

    public PregnancyInfo getPregnancyInfo() {
        return pregnancyInfo;
    }

    public Lifestyle getLifestyleNote() {
        return lifestyleNote;
    }

    /**
     * Clears the note's content but keeps id, yyyymmdd and pregnancyInfo, so the note still points
     * at the same row and day. pill and processChangeOnce are not touched.
     */
    public void resetNoteDataExceptPregnancy() {

        intimate = 0;
        remark = "";
        weight = 0;
        temp = 0;
        symptoms = "";
        moods = "";
        pills = "";
        cm = 0;
        coPosition = 0;
        coTexture = 0;
        coOpening = 0;
        ttcOPK = 0;
        ttcFM = 0;
        ttcFerning = 0;
        ttcOVW = 0;
        ttcArtiInsem = 0;
        ttcIntraInsem = 0;
        ttcVitro = 0;
        pregTest = 0;
        tempHHMMSS = 0;
        tempDisregarded = 0;
        intimacyOrgasm = 0;
        intimacyPosition = 0;
        intimacyProtection = 0;
        // The lifestyle object is dropped rather than emptied; modifyLifestyleNote or
        // getLifestyleInfoAttributes will create a new one when needed.
        lifestyleNote = null;
    }

    /**
     * Returns every field covered here to its empty state, including id, yyyymmdd and
     * pregnancyInfo. pill and processChangeOnce keep their values.
     */
    public void resetAllNoteData() {
        id = 0;
        yyyymmdd = 0;
        intimate = 0;
        remark = "";
        weight = 0;
        temp = 0;
        symptoms = "";
        moods = "";
        pills = "";
        cm = 0;
        coPosition = 0;
        coTexture = 0;
        coOpening = 0;
        ttcOPK = 0;
        ttcFM = 0;
        ttcFerning = 0;
        ttcOVW = 0;
        ttcArtiInsem = 0;
        ttcIntraInsem = 0;
        ttcVitro = 0;
        pregTest = 0;
        tempHHMMSS = 0;
        tempDisregarded = 0;
        intimacyOrgasm = 0;
        intimacyPosition = 0;
        intimacyProtection = 0;
        pregnancyInfo = null;
        lifestyleNote = null;
    }

    /**
     * A note is empty only when no field holds content; pill is not part of the test.
     */
    public boolean isNoteEmpty() {

        // intimate must be exactly 0, but the other numeric fields only need to be 0 or below, so
        // a negative weight still counts as empty. A lifestyle object with no contents also counts
        // as empty. Example: a note whose only value is remark "a" fails the length test and
        // returns false.
        if (intimate == 0 && remark.length() == 0 && weight <= 0.0 && temp <= 0.0 && symptoms.length() == 0 && moods.length() == 0 &&
                pills.length() == 0 && cm <= 0 && coPosition <= 0 && coTexture <= 0 && coOpening <= 0 && ttcOPK <= 0 && ttcFM <= 0 &&
                ttcFerning <= 0 && ttcOVW <= 0 && ttcArtiInsem <= 0 && ttcIntraInsem <= 0 && ttcVitro <= 0 && pregTest <= 0 &&
                tempHHMMSS <= 0 && tempDisregarded <= 0 && intimacyProtection <= 0 && intimacyOrgasm <= 0 && intimacyPosition <= 0 &&
                pregnancyInfo == null && (lifestyleNote == null || lifestyleNote.hasContents() == false))
            return true;

        return false;
    }

    /**
     * The insemination, monitoring and test codes count whenever they are above 0. The cm and
     * cervical observation codes count only while TTCManager reports TTC mode as enabled, so the
     * result for the same note can change with that setting.
     */
    public boolean hasTTCNote() {

        return (ttcOPK > 0 || ttcFM > 0 || ttcFerning > 0 || ttcOVW > 0 || ttcArtiInsem > 0 ||
                ttcIntraInsem > 0 || ttcVitro > 0 || (TTCManager.isTTCModeEnabled() && (cm > 0 || coPosition > 0 || coTexture > 0 || coOpening > 0)) ||
                pregTest > 0);
    }

    /**
     * Unlike hasTTCNote, this ignores TTC mode and reports any positive cm or cervical code.
     */
    public boolean hasCervicalNotes() {
        return (cm > 0 || coPosition > 0 || coTexture > 0 || coOpening > 0);
    }

    /**
     * Builds one comma-separated line from every TTC value above 0, in a fixed order: OPK, cm,
     * cervical observations, FM, ferning, OVW, the three insemination flags, and the pregnancy
     * test.
     */
    public String getTTCNoteSummary() {

        // Each part ends in ", " so they can be joined without tracking position. Coded values
        // show as "initial (choice)" using the stored code, while the three insemination values
        // show only their initial. Example: ttcOPK 2 and ttcArtiInsem 1 give "<OPK initial>
        // (<choice for 2>), <AI initial>, " before trimming. The cervical part is built in summary
        // mode, so unset codes are left out.
        String reBuilt = (ttcOPK > 0 ? String.format("%s (%s), ",
                TTCManager.getTTCMethodInitial("OPKTTCMethodKey"),
                TTCManager.getTTCMethodChoice("OPKTTCMethodKey", ttcOPK)) : "") +
                (cm > 0 ? String.format("%s (%s), ",
                        TTCManager.getTTCMethodInitial("CMTTCMethodKey"),
                        TTCManager.getTTCMethodChoice("CMTTCMethodKey", cm)) : "") +
                (getCervicalObservationString(true).length() > 0 ? String.format("%s (%s), ",
                        TTCManager.getTTCMethodInitial("COTTCMethodKey"),
                        getCervicalObservationString(true)) : "") +
                (ttcFM > 0 ? String.format("%s (%s), ",
                        TTCManager.getTTCMethodInitial("FMTTCMethodKey"),
                        TTCManager.getTTCMethodChoice("FMTTCMethodKey", ttcFM)) : "") +
                (ttcFerning > 0 ? String.format("%s (%s), ",
                        TTCManager.getTTCMethodInitial("FERNTTCMethodKey"),
                        TTCManager.getTTCMethodChoice("FERNTTCMethodKey", ttcFerning)) : "") +
                (ttcOVW > 0 ? String.format("%s (%s), ",
                        TTCManager.getTTCMethodInitial("OVWTTCMethodKey"),
                        TTCManager.getTTCMethodChoice("OVWTTCMethodKey", ttcOVW)) : "") +
                (ttcArtiInsem > 0 ? TTCManager.getTTCMethodInitial("AITTCMethodKey") + ", " : "") +
                (ttcIntraInsem > 0 ? TTCManager.getTTCMethodInitial("IUITTCMethodKey") + ", " : "") +
                (ttcVitro > 0 ? TTCManager.getTTCMethodInitial("IVFTTCMethodKey") + ", " : "") +
                (pregTest > 0 ? String.format("%s (%s), ",
                        ApplicationPeriodTrackerLite.getInstance().getApplicationContext().getString(R.string.ttc_pregnancy_test),
                        TTCManager.getTTCMethodChoice("OPKTTCMethodKey", pregTest)) : "");

        // Removes the last separator; when nothing is set the result stays an empty string.
        if (reBuilt.endsWith(", ")) {
            reBuilt = reBuilt.substring(0, reBuilt.length() - 2);
        }

        // Logs every summary built at debug level under the tag Ptnotes2.
        Log.d("Ptnotes2", "getTTCNoteSummary->" + reBuilt);
        return reBuilt;
    }

    // Builds the cervical observation string; summary mode skips unset values, otherwise they show as "None".
    public String getCervicalObservationString(boolean isSummary) {
        // Example in summary mode with coPosition 2 and the other two codes at 0: "<position 2>, "
        // is built and trimmed to "<position 2>". With all three at 0, summary mode gives "" and
        // full mode gives "None, None, None".
        String reBuilt = "";

        if (isSummary) {
            reBuilt += (coPosition > 0 ? String.format("%s", FertilityData.getCoPosition(coPosition)) + ", " : "");
            reBuilt += (coTexture > 0 ? String.format("%s", FertilityData.getCoTexture(coTexture)) + ", " : "");
            reBuilt += ((coOpening > 0) ? String.format("%s", FertilityData.getCoOpening(coOpening)) : "");

        } else {
            reBuilt += (coPosition > 0 ? (FertilityData.getCoPosition(coPosition)) : "None") + ", ";
            reBuilt += (coTexture > 0 ? (FertilityData.getCoTexture(coTexture)) : "None") + ", ";
            reBuilt += ((coOpening > 0) ? (FertilityData.getCoOpening(coOpening)) : "None");
        }

        // Needed only in summary mode, where the last part written can be a position or texture
        // followed by ", "; the full form always ends in an opening value or "None".
        if (reBuilt.endsWith(", ")) {
            reBuilt = reBuilt.substring(0, reBuilt.length() - 2);
        }
        return reBuilt;
    }

    //Lets convert the note data into a JSON string.
    public String dataToTTC() {
        // Writes the plain columns and the other_data fields flat into one object using snake_case
        // keys. pill, pregnancyInfo and the lifestyle data are left out. Floats are boxed before
        // being put.
        JSONObject json = new JSONObject();

        try {
            json.put("id", id);
            json.put("yyyymmdd", yyyymmdd);
            json.put("intimate", intimate);


            json.put("remark", remark.length() > 0 ? remark : "");
            json.put("weight", Float.valueOf(weight));
            json.put("temp", Float.valueOf(temp));
            json.put("cm", cm);
            json.put("co_position", coPosition);
            json.put("co_texture", coTexture);
            json.put("co_opening", coOpening);
            json.put("ttc_opk", ttcOPK);
            json.put("ttc_fm", ttcFM);
            json.put("ttc_ferning", ttcFerning);
            json.put("ttc_ovw", ttcOVW);
            json.put("ttc_artiinsem", ttcArtiInsem);
            json.put("ttc_intrainsem", ttcIntraInsem);
            json.put("ttc_vitro", ttcVitro);
            json.put("pregnancy_test", pregTest);


            json.put("temp_hhmmss", tempHHMMSS);
            json.put("temp_disregarded", tempDisregarded);


            json.put("intimacy_protection", intimacyProtection);
            json.put("intimacy_orgasm", intimacyOrgasm);
            json.put("intimacy_position", intimacyPosition);

            json.put("symptoms", symptoms);
            json.put("moods", moods);
            json.put("pills", pills);

        } catch (JSONException e) {
            // On failure the stack trace is printed and the keys written so far are still
            // returned, so the result may be partial rather than absent.
            e.printStackTrace();
        }

        String reBuilt = json.toString();
        return reBuilt;
    }

    // other_data holds a JSON object with the TTC, intimacy, pregnancy and lifestyle values.
    public void convertOtherData(String otherData) {
        // A null other_data, such as an SQL NULL in the column, leaves all dependent fields as
        // they were. An empty string is not caught here: it reaches the parsers, where it fails as
        // JSON.
        if (otherData == null) {
            return;
        }

        // Each helper parses the string again on its own, so a failure in one section only affects
        // that section's fields. After this call lifestyleNote is never null, because
        // getLifestyleInfoAttributes creates it before parsing.
        getTTCAttributes(otherData);
        getIntimacyAttributes(otherData);
        getPregnancyInfoAttributes(otherData);
        getLifestyleInfoAttributes(otherData);
    }

    /**
     * Reads the TTC and temperature values from the top level of the other_data object.
     */
    private void getTTCAttributes(String otherData) {
        try {
            JSONObject json = new JSONObject(otherData);

            // optInt yields 0 for a missing key, so an other_data string written before a field
            // existed loads that field as unset.
            ttcOPK = json.optInt("ttc_opk");
            ttcFM = json.optInt("ttc_fm");
            ttcFerning = json.optInt("ttc_ferning");
            ttcOVW = json.optInt("ttc_ovw");
            ttcArtiInsem = json.optInt("ttc_artiinsem");
            ttcIntraInsem = json.optInt("ttc_intrainsem");
            ttcVitro = json.optInt("ttc_vitro");
            pregTest = json.optInt("pregnancy_test");
            tempHHMMSS = json.optInt("temp_hhmmss");
            tempDisregarded = json.optInt("temp_disregarded");

        } catch (JSONException e) {
            // Text that does not parse as a JSON object, an empty string included, zeroes all ten
            // values rather than keeping older ones.
            ttcOPK = 0;
            ttcFM = 0;
            ttcFerning = 0;
            ttcOVW = 0;
            ttcArtiInsem = 0;
            ttcIntraInsem = 0;
            ttcVitro = 0;
            pregTest = 0;
            tempHHMMSS = 0;
            tempDisregarded = 0;
        }
    }

    /**
     * Reads the three intimacy codes from the top level of other_data; missing keys give 0, and a
     * string that fails to parse zeroes all three.
     */
    private void getIntimacyAttributes(String otherData) {
        try {
            JSONObject json = new JSONObject(otherData);

            intimacyProtection = json.optInt("intimacy_protection");
            intimacyOrgasm = json.optInt("intimacy_orgasm");
            intimacyPosition = json.optInt("intimacy_position");


        } catch (JSONException e) {
            intimacyProtection = 0;
            intimacyOrgasm = 0;
            intimacyPosition = 0;
        }
    }

    /**
     * Maps each intimacy code to a localized label. Codes other than those tested below add
     * nothing. Example: protection 2 and position 3 with orgasm 0 give "<unprotected>, <front>".
     */
    public String getIntimacyNoteSummary() {
        String reBuilt = "";

        if (intimacyProtection == 1) {
            reBuilt += CommonUtils.getCommonContext().getString(R.string.intimacy_protected) + ", ";
        } else if (intimacyProtection == 2) {
            reBuilt += CommonUtils.getCommonContext().getString(R.string.intimacy_unprotected) + ", ";
        }

        if (intimacyOrgasm == 1) {
            reBuilt += CommonUtils.getCommonContext().getString(R.string.intimacy_orgasm) + ", ";
        } else if (intimacyOrgasm == 2) {
            reBuilt += CommonUtils.getCommonContext().getString(R.string.intimacy_no_orgasm) + ", ";
        }

        if (intimacyPosition == 1) {
            reBuilt += CommonUtils.getCommonContext().getString(R.string.intimacy_bottom) + ", ";
        } else if (intimacyPosition == 2) {
            reBuilt += CommonUtils.getCommonContext().getString(R.string.intimacy_top) + ", ";
        } else if (intimacyPosition == 3) {
            reBuilt += CommonUtils.getCommonContext().getString(R.string.intimacy_front) + ", ";
        }

        // Drops the trailing separator; with no recognised code the result is "".
        if (reBuilt.endsWith(", ")) {
            reBuilt = reBuilt.substring(0, reBuilt.length() - 2);
        }

        Log.d("Ptnotes2", "getTTCNoteSummary->" + reBuilt);
        return reBuilt;
    }

    /**
     * Needs a nested object under pregnancy_info. getJSONObject throws when the key is missing or
     * holds something other than an object, so the catch below sets pregnancyInfo to null and any
     * earlier value is lost.
     */
    private void getPregnancyInfoAttributes(String otherData) {
        try {
            JSONObject json = new JSONObject(otherData);
            json = json.getJSONObject("pregnancy_info");
            // Logs the nested pregnancy JSON through DisplayLogger before the object is built.
            DisplayLogger.instance().debugLog(true, "**** Ptnotes2", "pregnancyinfo->" + json.toString());
            if (json != null) {
                // A new PregnancyInfo is built on every successful parse and fills itself from the
                // nested object.
                pregnancyInfo = new PregnancyInfo();
                pregnancyInfo.setDetailsFromJSONObject(json);
            }

        } catch (JSONException e) {
            pregnancyInfo = null;
        }
    }

    /**
     * Parsing is left to Lifestyle, which receives the whole other_data string. The object is
     * created first so the static step and sleep totals below can call getLifestyleNote() without
     * a null check.
     */
    private void getLifestyleInfoAttributes(String otherData) {

        if (lifestyleNote == null) {
            lifestyleNote = new Lifestyle();
        }

        lifestyleNote.getLifestyleAttributes(otherData);
    }

    /**
     * Looks up the symptom id for "Flow Notes", finds the entry for that id in the symptoms string
     * and returns its value, or -1 when there is no such entry.
     */
    public int getFlowValue() {

        // The prefix includes the colon so that an id cannot match a longer id that starts with
        // the same digits. Example: with id 5 the prefix is "5:". In "15:2,5:3" the entry "15:2"
        // does not start with it and "5:3" does, giving 3.
        String symprefix = Symptoms.getSymptomIdByName("Flow Notes") + ":";
        String[] symptomsList = getSymptoms().split(",");
        int flowVal = -1;
        for (String singleData : symptomsList) {
            if (singleData.startsWith(symprefix)) {
                String value = singleData.substring(singleData.indexOf(':') + 1);
                // Only the first matching entry is used. A value that is not a whole number makes
                // Integer.parseInt throw NumberFormatException, which is not caught here.
                flowVal = Integer.parseInt(value);
                break;
            }
        }
        return flowVal;
    }

    /**
     * Builds the other_data column text. It uses the same keys that getTTCAttributes,
     * getIntimacyAttributes and getPregnancyInfoAttributes read, so a note written with this and
     * loaded through convertOtherData keeps those values.
     */
    public String getOtherDataJSONString() {

        JSONObject json = new JSONObject();

        try {
            json.put("ttc_opk", ttcOPK);
            json.put("ttc_fm", ttcFM);
            json.put("ttc_ferning", ttcFerning);
            json.put("ttc_ovw", ttcOVW);
            json.put("ttc_artiinsem", ttcArtiInsem);
            json.put("ttc_intrainsem", ttcIntraInsem);
            json.put("ttc_vitro", ttcVitro);
            json.put("pregnancy_test", pregTest);
            json.put("temp_hhmmss", tempHHMMSS);
            json.put("temp_disregarded", tempDisregarded);
            json.put("intimacy_protection", intimacyProtection);
            json.put("intimacy_position", intimacyPosition);
            json.put("intimacy_orgasm", intimacyOrgasm);
            // The pregnancy_info key is written only when there is pregnancy data and it produced
            // an object; otherwise the key is absent, and reading back gives a null pregnancyInfo.
            if (pregnancyInfo != null) {
                JSONObject pregnancyinfo = pregnancyInfo.getJSONDetails();
                if (pregnancyinfo != null) {
                    json.put("pregnancy_info", pregnancyinfo);
                }
            }

            // Each lifestyle list is written as a JSON array, and only when it has at least one
            // entry, so an empty category adds no key at all.
            if (lifestyleNote != null) {
                JSONArray exercise_infos = lifestyleNote.getExerciseJSONObject();
                if (exercise_infos != null && exercise_infos.length() > 0) {
                    json.put("exercise_infos", exercise_infos);
                }

                JSONArray nutrition_infos = lifestyleNote.getNutritionJSONObject();
                if (nutrition_infos != null && nutrition_infos.length() > 0) {
                    json.put("nutrition_infos", nutrition_infos);
                }

                JSONArray sleep_infos = lifestyleNote.getSleepJSONObject();
                if (sleep_infos != null && sleep_infos.length() > 0) {
                    json.put("sleep_infos", sleep_infos);
                }

                JSONArray step_infos = lifestyleNote.getStepJSONObject();
                if (step_infos != null && step_infos.length() > 0) {
                    json.put("step_infos", step_infos);
                }

                JSONArray water_infos = lifestyleNote.getWaterJSONObject();
                if (water_infos != null && water_infos.length() > 0) {
                    json.put("water_infos", water_infos);
                }
            }
        } catch (JSONException e) {
            // A put failure is only printed, and whatever was built so far is still returned as
            // the column text.
            e.printStackTrace();
        }

        return json.toString();
    }

    /**
     * True when anything that getOtherDataJSONString writes beyond the always-present keys has
     * content. Because it relies on hasTTCNote, cervical codes count only while TTC mode is on.
     */
    public boolean hasOtherData() {
        return (hasTTCNote() || (pregnancyInfo != null) || (intimacyOrgasm != 0) || (intimacyPosition != 0) ||
                (intimacyProtection != 0) || hasLifestyleData());
    }

    /**
     * Requires both an existing lifestyle object and content in it, because
     * getLifestyleInfoAttributes creates the object even when other_data holds no lifestyle
     * entries.
     */
    public boolean hasLifestyleData() {
        return (lifestyleNote != null && lifestyleNote.hasContents());
    }

    /**
     * Returns "" when there is no lifestyle content, so callers never get null from this method.
     */
    public String getLifeStyleCalendarSummaryNote() {

        if (hasLifestyleData()) {
            return lifestyleNote.getLifeStyleCalendarSummaryNote();
        } else {
            return "";
        }
    }

    /***************************** All static methods start here ************************************************/

    //Backup data.
    public static String getBackupXMLString() {
        // Reads every row of ptnotes2 in database order and appends one note element per row. The
        // result holds only the note elements, each indented by two tabs; no enclosing element is
        // written here. With no database or no rows the result is "".
        StringBuilder reBuilt = new StringBuilder();

        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null) {
            // Selects every column so the per-column guards below can work against older table
            // layouts.
            Cursor cursor = database.rawQuery("SELECT * from ptnotes2", null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int yyyymmdd = 0;
                    int intimate = 0;
                    String remark = "";
                    float weight = 0.0f;
                    float temp = 0.0f;
                    String symptoms = "";
                    String moods = "";
                    String pills = "";
                    int cm = 0;
                    int co_position = 0;
                    int co_texture = 0;
                    int co_opening = 0;
                    int pill = 0;
                    String other_data = "";

                    // getColumnIndex returns -1 when a column is absent, in which case the default
                    // is kept instead of reading an invalid index.
                    yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    intimate = cursor.getColumnIndex("intimate") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("intimate"));
                    remark = cursor.getColumnIndex("remark") == -1 ? "" : cursor.getString(cursor.getColumnIndex("remark"));
                    weight = cursor.getColumnIndex("weight") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("weight"));
                    temp = cursor.getColumnIndex("temp") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("temp"));
                    symptoms = cursor.getColumnIndex("symptoms") == -1 ? "" : cursor.getString(cursor.getColumnIndex("symptoms"));
                    moods = cursor.getColumnIndex("moods") == -1 ? "" : cursor.getString(cursor.getColumnIndex("moods"));
                    pills = cursor.getColumnIndex("pills") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pills"));
                    cm = cursor.getColumnIndex("cm") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("cm"));
                    co_position = cursor.getColumnIndex("co_position") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_position"));
                    co_texture = cursor.getColumnIndex("co_texture") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_texture"));
                    co_opening = cursor.getColumnIndex("co_opening") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_opening"));
                    pill = cursor.getColumnIndex("pill") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("pill"));
                    other_data = cursor.getColumnIndex("other_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_data"));

                    // A throwaway note is used only to parse other_data; the plain columns are
                    // written from the local variables, not from this object.
                    Ptnotes2 resultObj = new Ptnotes2();
                    resultObj.convertOtherData(other_data);

                    // Numeric fields are always written, zeros included, so every note element has
                    // the same numeric children in the same order.
                    reBuilt.append("\t\t").append("<note>").append("\n");
                    reBuilt.append("\t\t\t").append("<yyyymmdd>").append(yyyymmdd).append("</yyyymmdd>").append("\n");
                    reBuilt.append("\t\t\t").append("<intimate>").append(intimate).append("</intimate>").append("\n");
                    reBuilt.append("\t\t\t").append("<intimate_protected>").append(resultObj.getIntimacyProtection()).append("</intimate_protected>").append("\n");
                    reBuilt.append("\t\t\t").append("<intimate_orgasm>").append(resultObj.getIntimacyOrgasm()).append("</intimate_orgasm>").append("\n");
                    reBuilt.append("\t\t\t").append("<intimate_position>").append(resultObj.getIntimacyPosition()).append("</intimate_position>").append("\n");
                    reBuilt.append("\t\t\t").append("<cm>").append(cm).append("</cm>").append("\n");
                    reBuilt.append("\t\t\t").append("<co_position>").append(co_position).append("</co_position>").append("\n");
                    reBuilt.append("\t\t\t").append("<co_texture>").append(co_texture).append("</co_texture>").append("\n");
                    reBuilt.append("\t\t\t").append("<co_opening>").append(co_opening).append("</co_opening>").append("\n");
                    reBuilt.append("\t\t\t").append("<weight>").append(weight).append("</weight>").append("\n");
                    reBuilt.append("\t\t\t").append("<temp>").append(temp).append("</temp>").append("\n");
                    reBuilt.append("\t\t\t").append("<pill>").append(pill).append("</pill>").append("\n");
                    reBuilt.append("\t\t\t").append("<ttc_opk>").append(resultObj.getTtcOPK()).append("</ttc_opk>").append("\n");
                    reBuilt.append("\t\t\t").append("<ttc_fm>").append(resultObj.getTtcFM()).append("</ttc_fm>").append("\n");
                    reBuilt.append("\t\t\t").append("<ttc_ferning>").append(resultObj.getTtcFerning()).append("</ttc_ferning>").append("\n");
                    reBuilt.append("\t\t\t").append("<ttc_ovw>").append(resultObj.getTtcOVW()).append("</ttc_ovw>").append("\n");
                    reBuilt.append("\t\t\t").append("<ttc_artiinsem>").append(resultObj.getTtcArtiInsem()).append("</ttc_artiinsem>").append("\n");
                    reBuilt.append("\t\t\t").append("<ttc_intrainsem>").append(resultObj.getTtcIntraInsem()).append("</ttc_intrainsem>").append("\n");
                    reBuilt.append("\t\t\t").append("<ttc_vitro>").append(resultObj.getTtcVitro()).append("</ttc_vitro>").append("\n");
                    reBuilt.append("\t\t\t").append("<pregnancy_test>").append(resultObj.getPregTest()).append("</pregnancy_test>").append("\n");
                    reBuilt.append("\t\t\t").append("<temp_hhmmss>").append(resultObj.getTempHHMMSS()).append("</temp_hhmmss>").append("\n");
                    reBuilt.append("\t\t\t").append("<temp_disregarded>").append(resultObj.getTempDisregarded()).append("</temp_disregarded>").append("\n");
                    // The remark is written only when it is not empty, and it goes through
                    // PregnancyInfo.splitCDataEnd before being placed inside the CDATA section.
                    if (remark.length() > 0) {
                        reBuilt.append("\t\t\t").append("<remark>").append("<![CDATA[").append(PregnancyInfo.splitCDataEnd(remark)).append("]]>").append("</remark>").append("\n");
                    }

                    //Build moods
                    if (!moods.equals("")) {
                        reBuilt.append("\t\t\t").append("<moods>").append("\n");
                        // Each stored mood id becomes one mood element holding the name returned
                        // by Moods.getMoodNameById.
                        String[] moodsArray = moods.split(",");
                        for (int i = 0; i < moodsArray.length; i++) {
                            reBuilt.append("\t\t\t\t").append("<mood>")
                                    .append("<![CDATA[").append(PregnancyInfo.splitCDataEnd(Moods.getMoodNameById(moodsArray[i]))).append("]]>")
                                    .append("</mood>").append("\n");
                        }
                        reBuilt.append("\t\t\t").append("</moods>").append("\n");
                    }

                    //Build symptoms
                    if (!symptoms.equals("")) {
                        reBuilt.append("\t\t\t").append("<symptoms>").append("\n");
                        String[] symptomsArray = symptoms.split(",");
                        for (int i = 0; i < symptomsArray.length; i++) {
                            // An entry is kept only when it splits on ':' into exactly two parts.
                            // Example: "3:2" becomes id 3 with value 2, while "3" or "3:2:1" is
                            // skipped.
                            String[] sArray = symptomsArray[i].split(":");
                            if (sArray == null || sArray.length != 2) {
                                continue;
                            }

                            String symptomid = sArray[0];
                            String symptomvalue = sArray[1];
                            String symptomname = Symptoms.getSymptomNameById(symptomid);
                            // Ids that yield an empty name are skipped, so no symptom element is
                            // written without a name.
                            if (symptomname.length() <= 0) {
                                continue;
                            }

                            reBuilt.append("\t\t\t\t").append("<symptom>").append("\n");
                            reBuilt.append("\t\t\t\t").append("<name>").append("<![CDATA[").append(PregnancyInfo.splitCDataEnd(symptomname)).append("]]>").append("</name>").append("\n");
                            reBuilt.append("\t\t\t\t").append("<value>").append(symptomvalue).append("</value>").append("\n");
                            reBuilt.append("\t\t\t\t").append("</symptom>").append("\n");
                        }
                        reBuilt.append("\t\t\t").append("</symptoms>").append("\n");
                    }

                    //Build pills
                    if (pills.length() > 0) {
                        reBuilt.append("\t\t\t").append("<pills>").append("\n");
                        // Each pill id is resolved to a name through the database utilities and
                        // written inside CDATA.
                        String[] pillsarray = pills.split(",");
                        for (int i = 0; i < pillsarray.length; i++) {
                            reBuilt.append("\t\t\t\t").append("<pill>").append("<![CDATA[")
                                    .append(PregnancyInfo.splitCDataEnd(ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pillsarray[i]))).append("]]>")
                                    .append("</pill>").append("\n");
                        }
                        reBuilt.append("\t\t\t").append("</pills>").append("\n");
                    }

                    // Pregnancy and lifestyle data add their own XML, taken from the parsed
                    // other_data, after the plain fields.
                    PregnancyInfo pregnancyInfo = resultObj.getPregnancyInfo();
                    if (pregnancyInfo != null) {
                        reBuilt.append(pregnancyInfo.getXMLBackupString());
                    }

                    Lifestyle lifestyleNote = resultObj.getLifestyleNote();
                    if (lifestyleNote != null) {
                        reBuilt.append(lifestyleNote.getXMLBackupString());
                    }

                    reBuilt.append("\t\t").append("</note>").append("\n");
                }
                cursor.close();
            }
        }

        return reBuilt.toString();
    }

    //Backup data limited to the selected note fields and date range.
    public static String getCompanionXMLString(String notesFields, int sTTCBackupDateFilterFrom, int sTTCBackupDateFilterTo) {
        // The localized labels are compared against notesFields with contains, so the caller must
        // pass text built from the same string resources and locale for a section to be included.
        String notesAdvancedFertility = CommonUtils.getCommonContext().getString(R.string.advanced_fertility_text);
        String notesIntimacy = CommonUtils.getCommonContext().getString(R.string.intimacy_text);
        String notesMoodsSymptoms = CommonUtils.getCommonContext().getString(R.string.text_symptoms) + "/" + CommonUtils.getCommonContext().getString(R.string.text_moods);
        String notesWeight = CommonUtils.getCommonContext().getString(R.string.text_weight);
        String notesPills = CommonUtils.getCommonContext().getString(R.string.activity_others_pills);
        String notesNotes = CommonUtils.getCommonContext().getString(R.string.notes_text);
        String notesLifestyle = CommonUtils.getCommonContext().getString(R.string.lifestyle_text);

        StringBuilder reBuilt = new StringBuilder();
        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null) {
            String[] columns = null;
            // Both bounds are inclusive, and notes come out in ascending date order.
            String selection = "yyyymmdd BETWEEN ? AND ?";
            String[] selectionArgs = new String[]{Integer.toString(sTTCBackupDateFilterFrom), Integer.toString(sTTCBackupDateFilterTo)};
            Cursor cursor = database.query("ptnotes2", columns, selection, selectionArgs, null, null, "yyyymmdd ASC");

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int yyyymmdd = 0;
                    int intimate = 0;
                    String remark = "";
                    float weight = 0.0f;
                    float temp = 0.0f;
                    String symptoms = "";
                    String moods = "";
                    String pills = "";
                    int cm = 0;
                    int co_position = 0;
                    int co_texture = 0;
                    int co_opening = 0;
                    int pill = 0;
                    String other_data = "";

                    // The date, the pill flag and other_data are read for every note whatever
                    // sections are selected.
                    yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    pill = cursor.getColumnIndex("pill") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("pill"));
                    other_data = cursor.getColumnIndex("other_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_data"));

                    Ptnotes2 resultObj = new Ptnotes2();
                    resultObj.convertOtherData(other_data);

                    reBuilt.append("\t\t").append("<note>").append("\n");
                    reBuilt.append("\t\t\t").append("<yyyymmdd>").append(yyyymmdd).append("</yyyymmdd>").append("\n");

                    // The three intimacy codes are always written as 0 in this export, even when
                    // the intimacy section is selected; only the intimate value itself follows
                    // that choice.
                    reBuilt.append("\t\t\t").append("<intimate_protected>").append(0).append("</intimate_protected>").append("\n");
                    reBuilt.append("\t\t\t").append("<intimate_orgasm>").append(0).append("</intimate_orgasm>").append("\n");
                    reBuilt.append("\t\t\t").append("<intimate_position>").append(0).append("</intimate_position>").append("\n");
                    reBuilt.append("\t\t\t").append("<pill>").append(pill).append("</pill>").append("\n");

                    // When advanced fertility is selected, the cm and cervical codes and
                    // temperature come from the row and the TTC values from the parsed other_data.
                    if (notesFields.contains(notesAdvancedFertility)) {
                        cm = cursor.getColumnIndex("cm") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("cm"));
                        co_position = cursor.getColumnIndex("co_position") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_position"));
                        co_texture = cursor.getColumnIndex("co_texture") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_texture"));
                        co_opening = cursor.getColumnIndex("co_opening") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_opening"));
                        temp = cursor.getColumnIndex("temp") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("temp"));

                        reBuilt.append("\t\t\t").append("<cm>").append(cm).append("</cm>").append("\n");
                        reBuilt.append("\t\t\t").append("<co_position>").append(co_position).append("</co_position>").append("\n");
                        reBuilt.append("\t\t\t").append("<co_texture>").append(co_texture).append("</co_texture>").append("\n");
                        reBuilt.append("\t\t\t").append("<co_opening>").append(co_opening).append("</co_opening>").append("\n");

                        reBuilt.append("\t\t\t").append("<temp>").append(temp).append("</temp>").append("\n");

                        reBuilt.append("\t\t\t").append("<ttc_opk>").append(resultObj.getTtcOPK()).append("</ttc_opk>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_fm>").append(resultObj.getTtcFM()).append("</ttc_fm>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_ferning>").append(resultObj.getTtcFerning()).append("</ttc_ferning>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_ovw>").append(resultObj.getTtcOVW()).append("</ttc_ovw>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_artiinsem>").append(resultObj.getTtcArtiInsem()).append("</ttc_artiinsem>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_intrainsem>").append(resultObj.getTtcIntraInsem()).append("</ttc_intrainsem>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_vitro>").append(resultObj.getTtcVitro()).append("</ttc_vitro>").append("\n");
                        reBuilt.append("\t\t\t").append("<pregnancy_test>").append(resultObj.getPregTest()).append("</pregnancy_test>").append("\n");
                        reBuilt.append("\t\t\t").append("<temp_hhmmss>").append(resultObj.getTempHHMMSS()).append("</temp_hhmmss>").append("\n");
                        reBuilt.append("\t\t\t").append("<temp_disregarded>").append(resultObj.getTempDisregarded()).append("</temp_disregarded>").append("\n");


                    } else {
                        // An unselected section still gets its elements, all set to 0, so each
                        // note keeps the same set of numeric children as a full backup.
                        reBuilt.append("\t\t\t").append("<cm>").append(0).append("</cm>").append("\n");
                        reBuilt.append("\t\t\t").append("<co_position>").append(0).append("</co_position>").append("\n");
                        reBuilt.append("\t\t\t").append("<co_texture>").append(0).append("</co_texture>").append("\n");
                        reBuilt.append("\t\t\t").append("<co_opening>").append(0).append("</co_opening>").append("\n");
                        reBuilt.append("\t\t\t").append("<temp>").append(0).append("</temp>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_opk>").append(0).append("</ttc_opk>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_fm>").append(0).append("</ttc_fm>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_ferning>").append(0).append("</ttc_ferning>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_ovw>").append(0).append("</ttc_ovw>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_artiinsem>").append(0).append("</ttc_artiinsem>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_intrainsem>").append(0).append("</ttc_intrainsem>").append("\n");
                        reBuilt.append("\t\t\t").append("<ttc_vitro>").append(0).append("</ttc_vitro>").append("\n");
                        reBuilt.append("\t\t\t").append("<pregnancy_test>").append(0).append("</pregnancy_test>").append("\n");
                        reBuilt.append("\t\t\t").append("<temp_hhmmss>").append(0).append("</temp_hhmmss>").append("\n");
                        reBuilt.append("\t\t\t").append("<temp_disregarded>").append(0).append("</temp_disregarded>").append("\n");
                    }

                    // The intimate column is read only when the intimacy section is selected;
                    // otherwise 0 is written.
                    if (notesFields.contains(notesIntimacy)) {
                        intimate = cursor.getInt(cursor.getColumnIndex("intimate"));
                        reBuilt.append("\t\t\t").append("<intimate>").append(intimate).append("</intimate>").append("\n");

                    } else {
                        intimate = 0;
                        reBuilt.append("\t\t\t").append("<intimate>").append(intimate).append("</intimate>").append("\n");
                    }


                    // Moods and symptoms form one section; when it is not selected neither element
                    // appears at all, rather than appearing empty.
                    if (notesFields.contains(notesMoodsSymptoms)) {
                        moods = cursor.getColumnIndex("moods") == -1 ? "" : cursor.getString(cursor.getColumnIndex("moods"));
                        //Build moods
                        if (!moods.equals("")) {
                            reBuilt.append("\t\t\t").append("<moods>").append("\n");
                            String[] moodsArray = moods.split(",");
                            for (int i = 0; i < moodsArray.length; i++) {
                                reBuilt.append("\t\t\t\t").append("<mood>")
                                        .append("<![CDATA[").append(PregnancyInfo.splitCDataEnd(Moods.getMoodNameById(moodsArray[i]))).append("]]>")
                                        .append("</mood>").append("\n");
                            }
                            reBuilt.append("\t\t\t").append("</moods>").append("\n");
                        }


                        symptoms = cursor.getColumnIndex("symptoms") == -1 ? "" : cursor.getString(cursor.getColumnIndex("symptoms"));
                        //Build symptoms
                        if (!symptoms.equals("")) {
                            reBuilt.append("\t\t\t").append("<symptoms>").append("\n");
                            String[] symptomsArray = symptoms.split(",");
                            for (int i = 0; i < symptomsArray.length; i++) {
                                String[] sArray = symptomsArray[i].split(":");
                                // Unlike the full backup, entries with more than two parts are
                                // kept here, using the first two. Example: "3:2:1" is written as
                                // id 3 with value 2, while "3" is still skipped.
                                if (sArray.length < 2) {
                                    continue;
                                }
                                String symptomid = sArray[0];
                                String symptomvalue = sArray[1];
                                String symptomname = Symptoms.getSymptomNameById(symptomid);
                                if (symptomname.length() <= 0) {
                                    continue;
                                }

                                reBuilt.append("\t\t\t\t").append("<symptom>").append("\n");
                                reBuilt.append("\t\t\t\t").append("<name>").append("<![CDATA[").append(PregnancyInfo.splitCDataEnd(symptomname)).append("]]>").append("</name>").append("\n");
                                reBuilt.append("\t\t\t\t").append("<value>").append(symptomvalue).append("</value>").append("\n");
                                reBuilt.append("\t\t\t\t").append("</symptom>").append("\n");
                            }
                            reBuilt.append("\t\t\t").append("</symptoms>").append("\n");
                        }
                    }

                    // An unselected weight is written as 0 so the element is always present.
                    if (notesFields.contains(notesWeight)) {
                        weight = cursor.getFloat(cursor.getColumnIndex("weight"));
                        reBuilt.append("\t\t\t").append("<weight>").append(weight).append("</weight>").append("\n");

                    } else {
                        reBuilt.append("\t\t\t").append("<weight>").append(0).append("</weight>").append("\n");
                    }


                    // Pills appear only when the section is selected and the column holds at least
                    // one id.
                    if (notesFields.contains(notesPills)) {
                        pills = cursor.getColumnIndex("pills") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pills"));
                        //Build pills
                        if (pills.length() > 0) {
                            reBuilt.append("\t\t\t").append("<pills>").append("\n");
                            String[] pillsarray = pills.split(",");
                            for (int i = 0; i < pillsarray.length; i++) {
                                reBuilt.append("\t\t\t\t").append("<pill>").append("<![CDATA[")
                                        .append(PregnancyInfo.splitCDataEnd(ApplicationPeriodTrackerLite.getDatabaseUtilities().getPillNameById(pillsarray[i]))).append("]]>")
                                        .append("</pill>").append("\n");
                            }
                            reBuilt.append("\t\t\t").append("</pills>").append("\n");
                        }
                    }

                    // Remark and pregnancy data are tied to the notes section: when it is not
                    // selected, neither is written, even if other_data holds pregnancy
                    // information.
                    if (notesFields.contains(notesNotes)) {

                        remark = cursor.getString(cursor.getColumnIndex("remark"));
                        if (remark.length() > 0) {
                            reBuilt.append("\t\t\t").append("<remark>").append("<![CDATA[").append(PregnancyInfo.splitCDataEnd(remark)).append("]]>").append("</remark>").append("\n");
                        }

                        PregnancyInfo pregnancyInfo = resultObj.getPregnancyInfo();
                        if (pregnancyInfo != null) {
                            reBuilt.append(pregnancyInfo.getXMLBackupString());
                        }
                    }

                    // Lifestyle XML is written only when the lifestyle section is selected and the
                    // parsed note has a lifestyle object.
                    Lifestyle lifestyleNote = resultObj.getLifestyleNote();
                    if (notesFields.contains(notesLifestyle) && lifestyleNote != null) {
                        reBuilt.append(lifestyleNote.getXMLBackupString());
                    }

                    reBuilt.append("\t\t").append("</note>").append("\n");

                }
                cursor.close();
            }
        }

        return reBuilt.toString();

    }

    //Lets return an object containing the information stored on a specific day in ptnotes2.
    public static Ptnotes2 getNotesForDay(int day) {

        // Returns null when there is no database or no row for the day. When several rows share
        // the day, only the first one returned is used.
        Ptnotes2 reBuilt = null;

        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null) {
            // The day is joined into the SQL text directly, which works only because it is an int.
            String selection = "yyyymmdd=" + day;
            Cursor cursor = database.rawQuery("SELECT * from ptnotes2 WHERE " + selection, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = 0;
                    int yyyymmdd = 0;
                    int intimate = 0;
                    String remark = "";
                    float weight = 0.0f;
                    float temp = 0.0f;
                    String symptoms = "";
                    String moods = "";
                    String pills = "";
                    int cm = 0;
                    int co_position = 0;
                    int co_texture = 0;
                    int co_opening = 0;
                    int pill = 0;
                    String other_data = "";
                    id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    intimate = cursor.getColumnIndex("intimate") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("intimate"));
                    remark = cursor.getColumnIndex("remark") == -1 ? "" : cursor.getString(cursor.getColumnIndex("remark"));
                    weight = cursor.getColumnIndex("weight") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("weight"));
                    temp = cursor.getColumnIndex("temp") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("temp"));
                    symptoms = cursor.getColumnIndex("symptoms") == -1 ? "" : cursor.getString(cursor.getColumnIndex("symptoms"));
                    moods = cursor.getColumnIndex("moods") == -1 ? "" : cursor.getString(cursor.getColumnIndex("moods"));
                    pills = cursor.getColumnIndex("pills") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pills"));
                    cm = cursor.getColumnIndex("cm") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("cm"));
                    co_position = cursor.getColumnIndex("co_position") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_position"));
                    co_texture = cursor.getColumnIndex("co_texture") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_texture"));
                    co_opening = cursor.getColumnIndex("co_opening") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_opening"));
                    pill = cursor.getColumnIndex("pill") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("pill"));
                    other_data = cursor.getColumnIndex("other_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_data"));

                    // The 15-argument constructor parses other_data, so the returned note carries
                    // TTC, intimacy, pregnancy and lifestyle values too.
                    reBuilt = new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills, cm, co_position,
                            co_texture, co_opening, pill, other_data);
                    break;
                }
                cursor.close();
            }
        }

        return reBuilt;
    }

    public static ArrayList<Integer> getIntimacyNoteDatesBetween(int startDate, int endDate) {

        // Returns the days in the inclusive range whose intimate value is above 0, newest first.
        // With no database the list is empty.
        ArrayList<Integer> resultList = new ArrayList<Integer>();
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (db.getDatabase() != null) {
            // The single entry holds both column names, and the query builder puts it into the
            // select list as written, so both intimate and yyyymmdd come back.
            String[] columns = new String[]{"intimate, yyyymmdd"};
            String selection = "yyyymmdd BETWEEN ? AND ?";
            String[] selectionArgs = new String[]{Integer.toString(startDate), Integer.toString(endDate)};
            String groupBy = null;
            String having = null;
            final String ORDERBY_DESC = "yyyymmdd DESC";

            Cursor cursor = db.getDatabase().query("ptnotes2", columns, selection, selectionArgs, groupBy, having, ORDERBY_DESC);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int intimatenote = 0;
                    int yyyymmdd = 0;
                    intimatenote = cursor.getColumnIndex("intimate") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("intimate"));
                    yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));

                    if (intimatenote > 0) {
                        resultList.add(yyyymmdd);
                    }
                }
                cursor.close();
            }
        }

        return resultList;
    }


    public static int getIntimacyNoteForDay(int day) {
        // Returns the intimate value of the first row for the day, or 0 when there is no row or no
        // database, so "no note" and "note with 0" give the same result.
        int reBuilt = 0;

        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT intimate from ptnotes2 WHERE yyyymmdd=" + day, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    int intimate = 0;
                    intimate = cursor.getColumnIndex("intimate") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("intimate"));
                    reBuilt = intimate;
                    break;
                }
                cursor.close();
            }
        }

        return reBuilt;
    }

    public static Ptnotes2 getNotesForToday() {
        // Today is taken from CommonUtils as a yyyymmdd integer.
        return getNotesForDay(CommonUtils.getTodayYyyyMmDd());
    }

    public static ArrayList<String> getSymptomsNotesForTheCurrentCycle() {
        // Returns the raw symptoms string of each day from the start of the most recent period
        // entry through today, skipping days with no symptoms.
        ArrayList<String> resultList = new ArrayList<String>();

        Periods nearestPast = Periods.getLastCycleOrPregnancy();
        // Nothing is returned when there is no period entry or when the latest entry has a type
        // other than 0.
        if (nearestPast == null || nearestPast.getType() != 0) {
            return resultList;
        }

        int from = nearestPast.getYyyymmdd();
        int to = CommonUtils.getTodayYyyyMmDd();
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        if (db.getDatabase() != null) {
            // Both bounds are inclusive, so the start day and today are included. No ORDER BY is
            // given, so row order is left to SQLite.
            Cursor cursor = db.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd BETWEEN ? AND ?",
                    new String[]{"" + from, "" + to});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String symptoms = "";
                    symptoms = cursor.getString(cursor.getColumnIndex("symptoms"));
                    if (symptoms != null && symptoms.length() > 0) {
                        resultList.add(symptoms);
                    }
                }
                cursor.close();
            }
        }

        return resultList;
    }

    public static ArrayList<String> getSymptomsNotesForTheLastCycle() {
        // Returns the raw symptoms strings between the two most recent period starts, using the
        // dates from getLast2PeriodStartsWithPregnancy.
        ArrayList<String> resultList = new ArrayList<String>();

        ArrayList<Periods> top2Periods = Periods.getLast2PeriodStartsWithPregnancy();
        // Needs exactly two entries, and the entry at index 1 must have type 0; otherwise the list
        // stays empty.
        if (top2Periods.size() != 2) {
            return resultList;
        }

        Periods topPeriod = top2Periods.get(1);
        if (topPeriod.getType() != 0) {
            return resultList;
        }

        int from = top2Periods.get(0).getYyyymmdd();
        int to = topPeriod.getYyyymmdd();
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        if (db.getDatabase() != null) {
            // The date of the entry at index 1 is passed as the lower bound and the date of the
            // entry at index 0 as the upper bound; BETWEEN returns nothing if the lower value is
            // the larger one. Both boundary days are included.
            Cursor cursor = db.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd BETWEEN ? AND ?",
                    new String[]{"" + to, "" + from});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String symptoms = "";
                    symptoms = cursor.getString(cursor.getColumnIndex("symptoms"));
                    if (symptoms != null && symptoms.length() > 0) {
                        resultList.add(symptoms);
                    }
                }
                cursor.close();
            }
        }

        return resultList;
    }

    public static ArrayList<String> getMoodsNotesForTheCurrentCycle() {

        // Same range and checks as getSymptomsNotesForTheCurrentCycle, but collects the raw moods
        // strings, one per day that has any.
        ArrayList<String> resultList = new ArrayList<String>();


        Periods nearestPast = Periods.getLastCycleOrPregnancy();
        if (nearestPast == null || nearestPast.getType() != 0) {
            return resultList;
        }

        int from = nearestPast.getYyyymmdd();
        int to = CommonUtils.getTodayYyyyMmDd();
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        if (db.getDatabase() != null) {
            Cursor cursor = db.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd BETWEEN ? AND ?",
                    new String[]{"" + from, "" + to});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String moods = "";
                    moods = cursor.getString(cursor.getColumnIndex("moods"));
                    if (moods != null && moods.length() > 0) {
                        resultList.add(moods);
                    }
                }
                cursor.close();
            }
        }

        return resultList;
    }

    public static ArrayList<String> getMoodsNotesForTheLastCycle() {
        // Same two-period range and checks as getSymptomsNotesForTheLastCycle, but collects the
        // raw moods strings.
        ArrayList<String> resultList = new ArrayList<String>();

        ArrayList<Periods> top2Periods = Periods.getLast2PeriodStartsWithPregnancy();
        if (top2Periods.size() != 2) {
            return resultList;
        }

        Periods topPeriod = top2Periods.get(1);
        if (topPeriod.getType() != 0) {
            return resultList;
        }

        int from = top2Periods.get(0).getYyyymmdd();
        int to = topPeriod.getYyyymmdd();
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        if (db.getDatabase() != null) {
            Cursor cursor = db.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd BETWEEN ? AND ?",
                    new String[]{"" + to, "" + from});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String moods = "";
                    moods = cursor.getString(cursor.getColumnIndex("moods"));
                    if (moods != null && moods.length() > 0) {
                        resultList.add(moods);
                    }
                }
                cursor.close();
            }
        }

        return resultList;
    }

    public static ArrayList<String> getAllSymptomNotes() {

        // Collects the non-empty symptoms string of every row in the table, in SQLite's row order.
        ArrayList<String> resultList = new ArrayList<String>();

        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        if (db.getDatabase() != null) {
            Cursor cursor = db.getDatabase().rawQuery("SELECT * from ptnotes2", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String symptoms = "";
                    symptoms = cursor.getString(cursor.getColumnIndex("symptoms"));
                    if (symptoms != null && symptoms.length() > 0) {
                        resultList.add(symptoms);
                    }
                }
                cursor.close();
            }
        }

        return resultList;

    }

    public static ArrayList<String> getSymptomNotesForPast30Days() {

        ArrayList<String> resultList = new ArrayList<String>();

        // The cutoff is today minus 30 calendar days; Calendar.add carries across month and year
        // ends before the value becomes a yyyymmdd integer.
        Calendar today = CommonUtils.getTodayCalendar();
        today.add(Calendar.DATE, -30);
        int acceptableYyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(today);

        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        if (db.getDatabase() != null) {
            // Uses >= with no upper bound, so rows dated after today are included as well.
            Cursor cursor = db.getDatabase().rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd >= ?",
                    new String[]{"" + acceptableYyyymmdd});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String symptoms = "";
                    symptoms = cursor.getString(cursor.getColumnIndex("symptoms"));
                    if (symptoms != null && symptoms.length() > 0) {
                        resultList.add(symptoms);
                    }
                }
                cursor.close();
            }
        }

        return resultList;

    }

    public static ArrayList<String> getSymptomNotesForTimeRange(final int startDate, final int endDate) {

        // Returns the non-empty symptoms strings for the inclusive range, newest first.
        ArrayList<String> resultList = new ArrayList<String>();
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (db.getDatabase() != null) {
            String[] columns = null;
            String selection = "yyyymmdd BETWEEN ? AND ?";
            String[] selectionArgs = new String[]{Integer.toString(startDate), Integer.toString(endDate)};

            final String ORDERBY_DESC = "yyyymmdd DESC";

            Cursor cursor = db.getDatabase().query("ptnotes2", columns, selection, selectionArgs, null, null, ORDERBY_DESC);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String symptoms = "";
                    symptoms = cursor.getString(cursor.getColumnIndex("symptoms"));

                    if (symptoms != null && symptoms.length() > 0) {
                        resultList.add(symptoms);
                    }
                }
                cursor.close();
            }
        }

        return resultList;

    }

    public static ArrayList<Ptnotes2> getPtnotes2Between(final int startDate, final int endDate) {

        // Loads full notes for the inclusive range in ascending date order, parsing other_data for
        // each. With no database the list is empty.
        ArrayList<Ptnotes2> resultList = new ArrayList<Ptnotes2>();


        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (db.getDatabase() != null) {
            String[] columns = null;
            String selection = "yyyymmdd BETWEEN ? AND ?";
            String[] selectionArgs = new String[]{Integer.toString(startDate), Integer.toString(endDate)};

            final String ORDERBY_ASC = "yyyymmdd ASC";

            Cursor cursor = db.getDatabase().query("ptnotes2", columns, selection, selectionArgs, null, null, ORDERBY_ASC);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Ptnotes2 resultObj = null;
                    int id;
                    int yyyymmdd;
                    int intimate;
                    String remark;
                    float weight;
                    float temp;
                    String symptoms;
                    String moods;
                    String pills;
                    int cm;
                    int coPosition;
                    int coTexture;
                    int coOpening;
                    int pill;
                    String otherData;

                    // Each column falls back to a default when it is absent, matching the backup
                    // reader.
                    id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    intimate = cursor.getColumnIndex("intimate") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("intimate"));
                    remark = cursor.getColumnIndex("remark") == -1 ? "" : cursor.getString(cursor.getColumnIndex("remark"));
                    weight = cursor.getColumnIndex("weight") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("weight"));
                    temp = cursor.getColumnIndex("temp") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("temp"));
                    symptoms = cursor.getColumnIndex("symptoms") == -1 ? "" : cursor.getString(cursor.getColumnIndex("symptoms"));
                    moods = cursor.getColumnIndex("moods") == -1 ? "" : cursor.getString(cursor.getColumnIndex("moods"));
                    pills = cursor.getColumnIndex("pills") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pills"));
                    cm = cursor.getColumnIndex("cm") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("cm"));
                    coPosition = cursor.getColumnIndex("co_position") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_position"));
                    coTexture = cursor.getColumnIndex("co_texture") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_texture"));
                    coOpening = cursor.getColumnIndex("co_opening") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_opening"));
                    pill = cursor.getColumnIndex("pill") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("pill"));
                    otherData = cursor.getColumnIndex("other_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_data"));

                    resultObj = new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills,
                            cm, coPosition, coTexture, coOpening, pill, otherData);

                    resultList.add(resultObj);
                }
                cursor.close();
            }
        }

        return resultList;

    }

    public static Map<Integer, Ptnotes2> getPtnotes2MapBetween(final int startDate, final int endDate) {

        // Same query as getPtnotes2Between, but keyed by yyyymmdd. When several rows share a day,
        // put keeps only the one read last.
        Map<Integer, Ptnotes2> resultList = new HashMap<Integer, Ptnotes2>();

        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (db.getDatabase() != null) {
            String[] columns = null;
            String selection = "yyyymmdd BETWEEN ? AND ?";
            String[] selectionArgs = new String[]{Integer.toString(startDate), Integer.toString(endDate)};

            final String ORDERBY_ASC = "yyyymmdd ASC";

            Cursor cursor = db.getDatabase().query("ptnotes2", columns, selection, selectionArgs, null, null, ORDERBY_ASC);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Ptnotes2 resultObj = null;
                    int id;
                    int yyyymmdd;
                    int intimate;
                    String remark;
                    float weight;
                    float temp;
                    String symptoms;
                    String moods;
                    String pills;
                    int cm;
                    int coPosition;
                    int coTexture;
                    int coOpening;
                    int pill;
                    String otherData;

                    id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    intimate = cursor.getColumnIndex("intimate") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("intimate"));
                    remark = cursor.getColumnIndex("remark") == -1 ? "" : cursor.getString(cursor.getColumnIndex("remark"));
                    weight = cursor.getColumnIndex("weight") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("weight"));
                    temp = cursor.getColumnIndex("temp") == -1 ? 0.0f : cursor.getFloat(cursor.getColumnIndex("temp"));
                    symptoms = cursor.getColumnIndex("symptoms") == -1 ? "" : cursor.getString(cursor.getColumnIndex("symptoms"));
                    moods = cursor.getColumnIndex("moods") == -1 ? "" : cursor.getString(cursor.getColumnIndex("moods"));
                    pills = cursor.getColumnIndex("pills") == -1 ? "" : cursor.getString(cursor.getColumnIndex("pills"));
                    cm = cursor.getColumnIndex("cm") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("cm"));
                    coPosition = cursor.getColumnIndex("co_position") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_position"));
                    coTexture = cursor.getColumnIndex("co_texture") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_texture"));
                    coOpening = cursor.getColumnIndex("co_opening") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("co_opening"));
                    pill = cursor.getColumnIndex("pill") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("pill"));
                    otherData = cursor.getColumnIndex("other_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_data"));

                    resultObj = new Ptnotes2(id, yyyymmdd, intimate, remark, weight, temp, symptoms, moods, pills,
                            cm, coPosition, coTexture, coOpening, pill, otherData);
                    resultList.put(yyyymmdd, resultObj);
                }
                cursor.close();
            }
        }

        return resultList;

    }

    public static ArrayList<Ptnotes2> getNotesWithLifestyleBetween(final int startDate, final int endDate) {

        // Loads only id, date and other_data and keeps only notes whose lifestyle data has
        // content, in ascending date order.
        ArrayList<Ptnotes2> resultList = new ArrayList<Ptnotes2>();

        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (db.getDatabase() != null) {
            String[] columns = null;
            String selection = "yyyymmdd BETWEEN ? AND ?";
            String[] selectionArgs = new String[]{Integer.toString(startDate), Integer.toString(endDate)};

            final String ORDERBY_ASC = "yyyymmdd ASC";

            Cursor cursor = db.getDatabase().query("ptnotes2", columns, selection, selectionArgs,
                    null, null, ORDERBY_ASC);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Ptnotes2 resultObj = null;
                    int id;
                    int yyyymmdd;
                    String otherData;

                    id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    yyyymmdd = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    otherData = cursor.getColumnIndex("other_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_data"));


                    // All plain fields are given empty values, so these notes carry only lifestyle
                    // data and isNoteEmpty or the summaries do not reflect the stored columns.
                    resultObj = new Ptnotes2(id, yyyymmdd, 0, "", 0.0f, 0.0f, "", "",
                            "", 0, 0, 0, 0, 0, otherData);

                    if (resultObj.hasLifestyleData()) {
                        resultList.add(resultObj);
                    }
                }
                cursor.close();
            }
        }

        return resultList;
    }

    public static ArrayList<Integer> getAllTotalStepNotes() {
        // Returns one step total for each row whose lifestyle data holds at least one step entry;
        // rows with null or empty other_data are skipped. Order is SQLite's row order.
        ArrayList<Integer> resultList = new ArrayList<Integer>();
        Cursor cursor = getOtherDataCursorFromDB();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Ptnotes2 resultObj = null;
                String otherData = "";

                otherData = cursor.getString(cursor.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0) {
                    resultObj = new Ptnotes2();
                    // Only the lifestyle section is parsed, which is enough here and leaves the
                    // other fields at their defaults. getLifestyleNote() is never null after this
                    // call.
                    resultObj.getLifestyleInfoAttributes(otherData);
                    if (resultObj.getLifestyleNote().getStepNoteList().size() > 0) {
                        resultList.add(resultObj.getLifestyleNote().getTotalSteps());
                    }
                }
            }
            cursor.close();
        }
        return resultList;
    }

    public static ArrayList<Long> getAllTotalSleepNotes() {
        // Same scan as getAllTotalStepNotes, returning the sleep total of each row that has at
        // least one sleep entry.
        ArrayList<Long> resultList = new ArrayList<Long>();

        Cursor cursor = getOtherDataCursorFromDB();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Ptnotes2 resultObj = null;
                String otherData = "";

                otherData = cursor.getString(cursor.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0) {
                    resultObj = new Ptnotes2();
                    resultObj.getLifestyleInfoAttributes(otherData);
                    if (resultObj.getLifestyleNote().getSleepNoteList().size() > 0) {
                        resultList.add(resultObj.getLifestyleNote().getTotalSleep());
                    }
                }
            }
            cursor.close();
        }
        return resultList;
    }

    public static ArrayList<Float> getAllTotalNutritionNotes() {
        // Same scan, returning total calories consumed for each row that has at least one
        // nutrition entry.
        ArrayList<Float> resultList = new ArrayList<Float>();

        Cursor cursor = getOtherDataCursorFromDB();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Ptnotes2 resultObj = null;
                String otherData = "";

                otherData = cursor.getString(cursor.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0) {
                    resultObj = new Ptnotes2();
                    resultObj.getLifestyleInfoAttributes(otherData);
                    if (resultObj.getLifestyleNote().getNutritionNoteList().size() > 0) {
                        resultList.add(resultObj.getLifestyleNote().getTotalCaloriesConsumed());
                    }
                }
            }
            cursor.close();
        }

        return resultList;
    }

    public static ArrayList<Integer> getAllTotalWaterNotes() {
        // Same scan, returning the total water amount for each row that has at least one water
        // entry.
        ArrayList<Integer> resultList = new ArrayList<Integer>();

        Cursor cursor = getOtherDataCursorFromDB();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Ptnotes2 resultObj = null;
                String otherData = "";

                otherData = cursor.getString(cursor.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0) {
                    resultObj = new Ptnotes2();
                    resultObj.getLifestyleInfoAttributes(otherData);
                    if (resultObj.getLifestyleNote().getWaterNoteList().size() > 0) {
                        resultList.add(resultObj.getLifestyleNote().getTotalWaterAmount());
                    }
                }
            }
            cursor.close();
        }
        return resultList;
    }

    public static ArrayList<Float> getAllTotalExerciseCaloriesBurnedNotes() {
        // Same scan, returning total calories burned for each row that has at least one exercise
        // entry.
        ArrayList<Float> resultList = new ArrayList<Float>();

        Cursor cursor = getOtherDataCursorFromDB();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Ptnotes2 resultObj = null;
                String otherData = "";

                otherData = cursor.getString(cursor.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0) {
                    resultObj = new Ptnotes2();
                    resultObj.getLifestyleInfoAttributes(otherData);
                    if (resultObj.getLifestyleNote().getExerciseNoteList().size() > 0) {
                        resultList.add(resultObj.getLifestyleNote().getTotalCaloriesBurned());
                    }
                }
            }
            cursor.close();
        }

        return resultList;
    }

    public static ArrayList<Float> getAllTotalExerciseMinutes() {
        // Same scan and exercise check as the calories method, returning total exercise minutes
        // instead.
        ArrayList<Float> resultList = new ArrayList<Float>();

        Cursor cursor = getOtherDataCursorFromDB();

        if (cursor != null) {
            while (cursor.moveToNext()) {

                Ptnotes2 resultObj = null;
                String otherData = "";

                otherData = cursor.getString(cursor.getColumnIndex("other_data"));
                if (otherData != null && otherData.length() > 0) {
                    resultObj = new Ptnotes2();
                    resultObj.getLifestyleInfoAttributes(otherData);
                    if (resultObj.getLifestyleNote().getExerciseNoteList().size() > 0) {
                        resultList.add(resultObj.getLifestyleNote().getTotalExerciseMinutes());
                    }
                }
            }
            cursor.close();
        }
        return resultList;
    }

    public static Ptnotes2 getLifestyleNotesForDay(int yyyymmdd) {

        // Returns the first row for the day whose lifestyle data has content, or null. Unlike
        // getNotesForDay, a row without lifestyle content is passed over in favour of a later row
        // for the same day.
        Ptnotes2 reBuilt = null;

        SQLiteDatabase database = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDatabase();
        if (database != null) {
            // The day is passed as a bound argument rather than joined into the SQL text.
            Cursor cursor = database.rawQuery("SELECT * from ptnotes2 WHERE yyyymmdd=?",
                    new String[]{"" + yyyymmdd});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int id = 0;
                    int yyyymmdd2 = 0;
                    String otherData = "";

                    id = cursor.getColumnIndex("_id") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("_id"));
                    yyyymmdd2 = cursor.getColumnIndex("yyyymmdd") == -1 ? 0 : cursor.getInt(cursor.getColumnIndex("yyyymmdd"));
                    otherData = cursor.getColumnIndex("other_data") == -1 ? "" : cursor.getString(cursor.getColumnIndex("other_data"));

                    Ptnotes2 note = new Ptnotes2(id, yyyymmdd2, 0, "", 0.0f, 0.0f, "", "", "",
                            0, 0, 0, 0, 0, otherData);
                    if (note.hasLifestyleData()) {
                        reBuilt = note;
                        break;
                    }
                }
                cursor.close();
            }
        }
        return reBuilt;
    }

    public static Cursor getOtherDataCursorFromDB() {
        // Returns an open cursor over every column of every row, or null when there is no
        // database. The caller owns the cursor and must close it, as the lifestyle total methods
        // do after their loops.
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        if (db.getDatabase() != null) {
            Cursor cursor = db.getDatabase().rawQuery("SELECT * from ptnotes2", null);
            return cursor;
        }
        return null;
    }

}
