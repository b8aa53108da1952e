/*
 * Groups calendar notes under a header, together with a display mode, and renders them for the UI.
 * Notes with a button become a grid list padded to even length, and the others become
 * newline-joined names; alternatively every note is joined as paragraphs or as comma-separated
 * text through each note's getListText. The category keeps its own copy of the notes passed in,
 * and the header flag and display type are fixed at construction.
 */
package com.solberix.tracker.container;

import java.util.ArrayList;

public class CalendarNoteCategory {
	
	public enum DISPLAY_TYPE {
		ALL_TEXT,
		TEXT_WITH_ONE_COLUMN_GRID,
		ONE_COLUMN_GRID_ONLY,
		TEXT_WITH_TWO_COLUMN_GRID,
		TWO_COLUMN_GRID_ONLY
	}
	
	public static final String SYMPTOM_HEADER_KEY = "symptoms_key";
	public static final String MOOD_HEADER_KEY = "moods_key";
	public static final String PILL_HEADER_KEY = "pills_key";
	public static final String PREGNANCY_HEADER_KEY = "pregnancy_key";
	public static final String FERTILITY_HEADER_KEY = "fertility_key";
	public static final String LIFESTYLE_HEADER_KEY = "lifestyle_key";
	public static final String EXERCISE_HEADER_KEY = "exercise_key";
	public static final String PERIOD_HEADER_KEY = "period_key";
	public static final String OTHER_NOTES_HEADER_KEY = "other_notes_key";

	
	private final String headerName;
	/**
	 * Filled once in the constructor by addAll, which copies the references, so later changes to
	 * the caller's list do not reach this category.
	 */
	private final ArrayList<CalendarNote> noteArrayList = new ArrayList<CalendarNote>();
	private final DISPLAY_TYPE displayType;
	private final boolean shouldShowHeaderName;

	public boolean shouldShowHeaderName() {
		return shouldShowHeaderName;
	}

	public CalendarNoteCategory(String headerName, ArrayList<CalendarNote> list, boolean showHeaderName, DISPLAY_TYPE display_type) {
		this.headerName = headerName;
		this.noteArrayList.addAll(list);
		shouldShowHeaderName = showHeaderName;
		displayType = display_type;
	}

	public String getHeaderName() {
		return headerName;
	}

	public DISPLAY_TYPE getDisplayType() {
		return displayType;
	}
	
	
	// --------------------------------------------------------------------------
	// Display methods 
	// --------------------------------------------------------------------------
	public ArrayList<CalendarNote> getNotesWithButton() {
		ArrayList<CalendarNote> gridNoteList = new ArrayList<CalendarNote>();
		for (CalendarNote note : noteArrayList) {
			if (note != null && note.hasButtonDisplay())
				gridNoteList.add(note);
		}
		
		// Pads an odd count with an empty note so the list length is always even, e.g. 3 button
		// notes give 4 entries.
		if (gridNoteList.size() % 2 == 1)
			gridNoteList.add(CalendarNote.CalendarNoteBuilder.buildEmptyNote());
		return gridNoteList;
	}
	
	/**
	 * Collects only notes whose image name is null, one display name per line, and cuts off the
	 * trailing newline.
	 */
	public String getGridNoteText() {
		StringBuilder text = new StringBuilder();
		for (CalendarNote note : noteArrayList) {
			if (!note.hasButtonDisplay())
				text.append(note.getDisplayName()).append("\n");
		}
		
		// remove the last new line
		if (text.length() > 0)
			text.setLength(text.length()-1);
		
		return text.toString();
	}

	/**
	 * Separates notes with a blank line and drops the final "\n\n", so two notes A and B give
	 * "A\n\nB"; no notes give "".
	 */
	public String getAllTextNoteText() {
		StringBuilder text = new StringBuilder();
		for (CalendarNote note : noteArrayList)
			text.append(note.getListText()).append("\n\n");
		
		// remove the last 2 new lines
		if (text.length() > 0)
			return text.substring(0, text.length()-2);
		else
			return "";
	}

	/**
	 * Joins list texts with ", " and drops the last separator, e.g. notes A and B give "A, B"; no
	 * notes give "".
	 */
	public String getListNoteText() {
		StringBuilder text = new StringBuilder();
		for (CalendarNote note : noteArrayList)
			text.append(note.getListText()).append(", ");
		
		// remove the last comma & space
		if (text.length() > 0)
			return text.substring(0, text.length()-2);
		else
			return "";
	}
}
