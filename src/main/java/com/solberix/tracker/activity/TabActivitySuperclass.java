package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * TabActivitySuperclass, base activity with click handlers that open
 * the main activities
 * 
 *
 */
public class TabActivitySuperclass extends Activity {


	/*
	 * open the Add Note Activity
	 * 
	 */
	public void addNoteClick(View view) {
		// Public methods with a View argument, so layouts can bind them by name. Each click starts
		// a new instance with no flags, so repeated taps stack activities.
		startActivity(new Intent(this, ActivityAddNote.class));
	}
	/*
	 * open the Settings Activity
	 * 
	 */
	public void settingsClick(View view) {
		startActivity(new Intent(this, ActivitySettings.class));
	}
	
	/*
	 * open the Calendar Activity
	 * 
	 */
	public void calendarClick(View view) {
		startActivity(new Intent(this, ActivityCalendar.class));
	}

	
	/*
	 * open the Period Log Activity
	 * 
	 */
	public void periodLogClick(View view) {
		startActivity(new Intent(this, ActivityPeriodLog.class));
	}
	

}
