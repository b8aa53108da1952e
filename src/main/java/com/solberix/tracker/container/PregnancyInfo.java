/*
 * Holds the outcome recorded for one pregnancy: the baby's name, weight, height, gender code, a
 * note, and a delivery status where 1 means miscarried. Values come in through setDetails, the
 * setters, copyDetails or a JSON object. They go out as JSON with the same six keys, as an XML
 * backup fragment, or as a localized one-line summary. The JSON reader and writer share key names,
 * so a change to one must be matched in the other. No method checks ranges, and only the summary
 * treats zero or empty values as not recorded.
 */
package com.solberix.tracker.container;

import android.content.Context;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.HeightUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PregnancyInfo {

    private float babyWeight;
    private float babyHeight;
    private int babyGender;
    private String babyNote;
    private String babyName;
    private int deliveryStatus; //0: delivered successfully, 1: miscarried

    public PregnancyInfo(){
        setDetails("", 0.0F,
                0.0F, 0, "", 0);
    }

    /**
     * Each key is read with an opt method, so a missing key never throws. Absent strings become
     * "", absent ints become 0, and absent numbers become NaN, which the summary's "> 0" tests
     * then skip. A null object leaves every field unchanged.
     */
    public void setDetailsFromJSONObject(final JSONObject detailsJSON){
        if(detailsJSON != null){
            this.babyName = detailsJSON.optString("baby_name");
            this.babyWeight = (float) detailsJSON.optDouble("baby_weight");
            this.babyHeight = (float) detailsJSON.optDouble("baby_height");
            this.babyGender = detailsJSON.optInt("baby_gender");
            this.babyNote = detailsJSON.optString("baby_note");
            this.deliveryStatus = detailsJSON.optInt("delivery_status");
        }
    }

    public void  setDetails(final String name, final float weight, final float height,
                            final int gender, final String note, final int deliveryStatus){
        this.babyName = name;
        this.babyWeight = weight;
        this.babyHeight = height;
        this.babyGender = gender;
        this.babyNote = note;
        this.deliveryStatus = deliveryStatus;
    }

    /**
     * Copies every field through the source's getters, and the strings are shared references. A
     * null source leaves this object unchanged.
     */
    public void copyDetails(final PregnancyInfo copyUserPregnancyDetails){
        if(copyUserPregnancyDetails != null){
            this.babyName = copyUserPregnancyDetails.getBabyName();
            this.babyWeight = copyUserPregnancyDetails.getBabyWeight();
            this.babyHeight = copyUserPregnancyDetails.getBabyHeight();
            this.babyGender = copyUserPregnancyDetails.getBabyGender();
            this.babyNote = copyUserPregnancyDetails.getBabyNote();
            this.deliveryStatus = copyUserPregnancyDetails.getDeliveryStatus();
        }
    }

    /**
     * Writes the keys that setDetailsFromJSONObject reads, so the two round-trip. The floats are
     * widened to double on put. A NaN weight or height, as left by reading JSON without that key,
     * makes put throw, and the method then prints the trace and returns null.
     */
    public JSONObject getJSONDetails(){
        try {
            JSONObject detailsJSON = new JSONObject();
            detailsJSON.put("baby_weight", this.babyWeight);
            detailsJSON.put("baby_gender", this.babyGender);
            detailsJSON.put("baby_note", this.babyNote);
            detailsJSON.put("baby_height", this.babyHeight);
            detailsJSON.put("baby_name", this.babyName);
            detailsJSON.put("delivery_status", this.deliveryStatus);
            return detailsJSON;
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPregnancyInfoSummary(final Context mContext){
        // A miscarriage returns only the miscarried text, ignoring all other fields.
        if(this.deliveryStatus == 1){
            return mContext.getString(R.string.pregnancy_miscarried);
        }
        final String babyNameText = this.babyName;
        // Each recorded part carries a trailing ", " and is dropped when zero, empty or an unknown
        // gender code. Name "Ann", gender 2, no weight or height and an empty note gives the name
        // heading, ": ", then the boy text and ", ".
        final String babyGenderText = (this.babyGender > 0 ? getGenderString(mContext)+", " : "");
        final String babyWeightText = (this.babyWeight > 0 ?
                TemperatureWeightUtils.getBabyWeightStringForUI(this.babyWeight)+", " : "");
        final String babyHeightText = (this.babyHeight > 0 ?
                HeightUtils.getHeightForString(this.babyHeight) + " " + HeightUtils.getHeightUnitAbbr(mContext)+", " : "");
        final String babyNoteText = (this.babyNote.length() > 0 ? this.babyNote : "");
        // Picks the separator after the heading: ": " when at least one part follows, otherwise a
        // single space.
        final boolean isWithDetails = (babyGenderText.length() > 0 || babyWeightText.length() > 0 ||
                babyHeightText.length() > 0 || babyNoteText.length() > 0);
        String finalPregnancyText = babyNameText != null && babyNameText.length() > 0 ?
                CommonUtils.getCommonContext().getString(R.string.name_birthday_text, babyNameText) :
                CommonUtils.getCommonContext().getString(R.string.birthday_text);
        finalPregnancyText += (isWithDetails ? ": " : " ");
        finalPregnancyText += (babyGenderText + babyWeightText + babyHeightText + babyNoteText);
        return finalPregnancyText;
    }

    //Getter Setter Methods
    public float getBabyWeight() {
        return babyWeight;
    }

    public float getBabyHeight() {
        return babyHeight;
    }

    public int getBabyGender() {
        return babyGender;
    }

    public String getBabyName() {
        return babyName;
    }

    public String getBabyNote() {
        return babyNote;
    }

    public int getDeliveryStatus() {
        return deliveryStatus;
    }

    public void setBabyWeight(final float babyWeight) {
        this.babyWeight = babyWeight;
    }

    public void setBabyHeight(final float babyHeight) {
        this.babyHeight = babyHeight;
    }

    public void setBabyGender(final int babyGender) {
        this.babyGender = babyGender;
    }

    public void setBabyName(final String babyName) {
        this.babyName = babyName;
    }

    public void setBabyNote(final String babyNote) {
        this.babyNote = babyNote;
    }

    public void setDeliveryStatus(final int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    /**
     * Measurements are written in their plain Java string form. Name and note go in CDATA
     * sections, so markup characters in them need no escaping. A null name or note is appended as
     * the text "null".
     */
    public String getXMLBackupString(){
        String pregnancyInfoString = "\t\t\t<pregnancy_info>\n";
        String babyWeightString = "\t\t\t\t<baby_weight>"+this.babyWeight+"</baby_weight>\n";
        String babyGenderString = "\t\t\t\t<baby_gender>"+this.babyGender+"</baby_gender>\n";
        String babyNoteString = "\t\t\t\t<baby_note><![CDATA["+splitCDataEnd(this.babyNote)+"]]></baby_note>\n";
        String babyHeightString = "\t\t\t\t<baby_height>"+this.babyHeight+"</baby_height>\n";
        String babyNameString = "\t\t\t\t<baby_name><![CDATA["+splitCDataEnd(this.babyName)+"]]></baby_name>\n";
        String deliveryStatusString = "\t\t\t\t<delivery_status>"+this.deliveryStatus+"</delivery_status>\n";
        String pregnancyInfoCloseString = "\t\t\t</pregnancy_info>\n";
        return pregnancyInfoString+babyWeightString+babyGenderString+babyNoteString+babyHeightString+babyNameString+deliveryStatusString+pregnancyInfoCloseString;
    }

    //Split any CDATA terminator in the text across two CDATA sections
    static String splitCDataEnd(final String value){
        // A CDATA section ends at the first "]]>", so that sequence is broken up. "a]]>b" becomes
        // "a]]]]><![CDATA[>b", which a parser reads back as "a]]>b".
        return value == null ? null : value.replace("]]>", "]]]]><![CDATA[>");
    }

    //Fetch string for baby gender based on index
    private String getGenderString(final Context mContext){
        // Codes 1, 2 and 3 map to the girl, boy and both texts, and any other code yields "".
        switch(this.babyGender){
            case 3:
                return mContext.getString(R.string.pregnancy_gender_both);
            case 2:
                return mContext.getString(R.string.pregnancy_gender_boy);
            case 1:
                return mContext.getString(R.string.pregnancy_gender_girl);
            default:
                return "";
        }
    }

}
