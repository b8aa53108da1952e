/*
 * A calendar note holds an item id, a numeric type code from NOTE_TYPE, a display name, optional
 * sub text and a button image name, and can also be written as a semicolon-separated summary
 * string. Notes are made through CalendarNoteBuilder from explicit fields, from a summary string,
 * or as an empty placeholder. getStringSummary writes the same five-field order that the summary
 * constructor reads back. getListText and isEmpty read the stored type and strings to decide how a
 * note is shown or whether it counts as empty.
 */
package com.solberix.tracker.container;

public class CalendarNote {
	/**
	 * Each note type has a fixed int code; notes store only that int, so a summary string carries
	 * the code and getListText compares against getIntValue().
	 */
	public enum NOTE_TYPE {
        SYMPTOM_TYPE(0),
        MOOD_TYPE(1),
        PILL_TYPE(2),
        PREGNANCY_TYPE(3),
        MANUAL_OVULATION_TYPE(4),
        FERTILITY_TYPE(5),
        TEMPERATURE_TYPE(6),
        WEIGHT_TYPE(7),
        SLEEP_TYPE(8),
        STEPS_TYPE(9),
        CALORIES_CONSUMED_TYPE(10),
        WATER_TYPE(11),
        EXERCISE_TYPE(12),
        REMARK_TYPE(13),
        INTIMACY_TYPE(14),
        PERIOD_START_TYPE(15),
        PERIOD_END_TYPE(16),
        TTC_TYPE(17);

        private final int intValue;
		NOTE_TYPE(int i) {
			intValue = i;
		}
		
		public int getIntValue() {
			return intValue;
		}
    }
	
	/**
	 * Holds a NOTE_TYPE code, or -1 for an empty note; it is not checked against the enum, so any
	 * int parsed from a summary is kept.
	 */
	private int type;
	private String itemID;
	
	private String displayName;
	private String subText;
	private String buttonImageName;
	
	/**
	 * Sets exactly the sentinel values isEmpty tests for: type -1 and every string empty.
	 */
	private CalendarNote() {
		type = -1;
		itemID = "";
		displayName = "";
		subText = "";
		buttonImageName = "";
	}
	
	private CalendarNote(String itemID,int type, String displayName, String imageName) {
		this.type = type;
		this.itemID = itemID;
		this.displayName = displayName;
		this.subText = "";
		this.buttonImageName = imageName;
	}

	private CalendarNote(String summary) {
		// sample summary is itemID;buttonImagePath;Type;displayname;subText
		if (summary == null || summary.length() <= 0)
			return;
		
		// split drops trailing empty parts, so "a;b;3;Name;" gives 4 parts and takes the 4-part
		// branch with empty sub text; any other count leaves every field at its Java default (type
		// 0, strings null), and a ';' inside a field changes the count.
		String[] parts = summary.split(";");
		if (parts.length == 5) {
			itemID = parts[0];
			buttonImageName = parts[1];
			// A non-numeric third part makes parseInt throw NumberFormatException out of the
			// constructor.
			type = Integer.parseInt(parts[2]);
			displayName = parts[3];
			subText = parts[4];
		}  else if (parts.length == 4) {
			itemID = parts[0];
			buttonImageName = parts[1];
			type = Integer.parseInt(parts[2]);
			displayName = parts[3];
			subText = "";
		}

	}
	
	// All accessed should be from this builder
	public static class CalendarNoteBuilder {

		public static CalendarNote build(String itemID,int type, String displayName, String imageName) {
			return new CalendarNote(itemID, type, displayName, imageName);
		}
		
		public static CalendarNote buildNoteFromStringSummary(String summary) {
			if (summary.length() > 0)
				return new CalendarNote(summary);
			else
				return null;
		}

		public static CalendarNote buildEmptyNote() {
			return new CalendarNote();
		}
	}
	
	
	/**
	 * Writes itemID;buttonImageName;type;displayName;subText, the order the summary constructor
	 * parses, so a note with no ';' in its fields round-trips.
	 */
	public String getStringSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append(itemID);
		sb.append(";");
		sb.append(buttonImageName);
		sb.append(";");
		sb.append(type);
		sb.append(";");
		sb.append(displayName);
		sb.append(";");
		sb.append(subText);
		return sb.toString();
	}

	public String getDisplayName() {
		return displayName;
	}

	public int getType() {
		return type;
	}
	
	public String getItemID() {
		return itemID;
	}
	
	public String getSubText() {
		return subText;
	}
	
	public void setSubtextValue(String subText) {
		this.subText = subText;
	}

	public String getButtonImageName() {
		return buttonImageName;
	}
	
	/**
	 * True for any non-null image name, including the empty string, so an empty note from
	 * buildEmptyNote counts as having a button.
	 */
	public boolean hasButtonDisplay() {
		return buttonImageName != null;
	}
	
	/**
	 * Symptoms show the sub text in brackets, e.g. "Cramps" with "mild" gives "Cramps (mild)"; the
	 * six measured types append it after a space; every other type shows the name alone.
	 */
	public String getListText() {
		if (type == NOTE_TYPE.SYMPTOM_TYPE.getIntValue()) {
			return displayName + " (" + subText + ")";
		} else if (type == NOTE_TYPE.SLEEP_TYPE.getIntValue() || type == NOTE_TYPE.WEIGHT_TYPE.getIntValue() ||
				type == NOTE_TYPE.STEPS_TYPE.getIntValue() || type == NOTE_TYPE.WATER_TYPE.getIntValue() ||
				type == NOTE_TYPE.CALORIES_CONSUMED_TYPE.getIntValue() || type == NOTE_TYPE.EXERCISE_TYPE.getIntValue()){
			return displayName + " " + subText;
		} else {
			return displayName;
		}
	}

	/**
	 * True only for the state the no-argument constructor creates; a note whose sub text was later
	 * set is no longer empty.
	 */
	public boolean isEmpty() {
		return (type == -1) && (itemID.length() == 0)
				&& (displayName.length() == 0) && (subText.length() == 0)
				&& (buttonImageName.length() == 0);
	}
	
}
