/*
 * Holds a day's fertility observations: cervical mucus, position, texture and opening as integer
 * codes, plus an ovulation flag. Each code is NONE_VALUE (0) when nothing is recorded. The static
 * helpers turn codes into localized labels from the app's string resources for display. The
 * constructor and clearData put every field back to that empty state.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.io.Serializable;

public class FertilityData implements Serializable {
    /**
     * Code meaning "not recorded"; every code field starts at this value and returns to it in
     * clearData.
     */
    public static final int NONE_VALUE = 0;

    private int cervicalMucus;
	private boolean isOvulatedToday;
	private int cervicalPosition;
	private int cervicalTexture;
	private int cervicalOpening;
	
	public FertilityData() {
		cervicalMucus = NONE_VALUE;
		isOvulatedToday = false;
		cervicalPosition = NONE_VALUE;
		cervicalTexture = NONE_VALUE;
		cervicalOpening = NONE_VALUE;
	}
	
	public int getCervicalMucus() {
		return cervicalMucus;
	}
	public void setCervicalMucus(int cervicalMucus) {
		this.cervicalMucus = cervicalMucus;
	}
	public boolean isOvulatedToday() {
		return isOvulatedToday;
	}
	public void setOvulatedToday(boolean isOvulatedToday) {
		this.isOvulatedToday = isOvulatedToday;
	}
	public int getCervicalPosition() {
		return cervicalPosition;
	}
	public void setCervicalPosition(int cervicalPosition) {
		this.cervicalPosition = cervicalPosition;
	}
	public int getCervicalTexture() {
		return cervicalTexture;
	}
	public void setCervicalTexture(int cervicalTexture) {
		this.cervicalTexture = cervicalTexture;
	}
	public int getCervicalOpening() {
		return cervicalOpening;
	}
	public void setCervicalOpening(int cervicalOpening) {
		this.cervicalOpening = cervicalOpening;
	}
	
	/**
	 * Puts every field back to the same values the constructor sets, so a reused object looks
	 * freshly created.
	 */
	public void clearData() {
		cervicalMucus = NONE_VALUE;
		isOvulatedToday = false;
		cervicalPosition = NONE_VALUE;
		cervicalTexture = NONE_VALUE;
		cervicalOpening = NONE_VALUE;
	}


	
	/**
	 * Returns the ovulation label when the flag is set and an empty string otherwise, so callers
	 * can concatenate without a check.
	 */
	public static String getOvulatedString(boolean isOvulatedToday) {
		if (isOvulatedToday) {
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_ovul);
		}
		else {
			return "";
		}
	}
	
	/**
	 * Static counterpart to the getter of the same name: it maps codes 1 to 5 to a mucus label cut
	 * before its first "(", so a resource "A (b)" becomes "A ". Any other code, including 0, gives
	 * an empty string.
	 */
	public static String getCervicalMucus(int value) {
		switch (value) {
        case 1:
        	return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_dry).substring(0, ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_dry).indexOf("("));
            
        case 2: 
            return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_sticky).substring(0, ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_sticky).indexOf("("));
            
        case 3:
            return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_creamy).substring(0, ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_creamy).indexOf("("));

        case 4:
            return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_watery).substring(0, ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_watery).indexOf("("));
            
        case 5:
            return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_egg_white).substring(0, ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_egg_white).indexOf("("));
            
		default:
			return "";
        }
	}
	
	/**
	 * Same codes as getCervicalMucus(int), but returns the full resource text, with the
	 * parenthesised part kept.
	 */
	public static String getCervicalMucusOriginal(int value) {
		switch (value) {
		case 1:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_dry);

		case 2:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_sticky);

		case 3:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_creamy);

		case 4:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_watery);

		case 5:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_egg_white);

		default:
			return "";
		}
	}
	
	/**
	 * Codes 1 to 3 map to low, medium and high; any other code, including NONE_VALUE, returns the
	 * localized "none" label rather than an empty string.
	 */
	public static String getCoPosition(int value) {
		switch (value) {
		case 1:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_low);

		case 2:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_med);
			
		case 3:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_high);

		default:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_none);
		}
	}
	
	/**
	 * Codes 1 to 3 map to firm, medium and soft, with code 2 sharing the medium label used for
	 * position and opening; other codes give "none".
	 */
	public static String getCoTexture(int value) {
		switch (value) {
		case 1:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_firm);
			
		case 2:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_med);
			
		case 3:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_soft);

		default:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_none);
		}
	}
	
	/**
	 * Codes 1 to 3 map to closed, medium and open; other codes give "none".
	 */
	public static String getCoOpening(int value) {
		switch (value) {
		case 1:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_closed);

		case 2:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_med);
		
		case 3:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_open);
			

		default:
			return ApplicationPeriodTrackerLite.getStrFromStringsXML(R.string.activity_others_fertility_none);
		}
	}
	
}
