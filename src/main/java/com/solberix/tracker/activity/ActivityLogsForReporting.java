/*
 * Lets the user switch custom logging on or off, clear the recorded log, and email it. While the
 * screen is open, the setting lives in the toggle button's selected flag. That flag is saved back
 * to the application on pause and on the back button. Turning logging off hides the log controls
 * and deletes the log. Sending writes the log to a text file on external storage, when it is
 * mounted, and offers a send intent with that file through a chooser.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CustomLogger;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ActivityLogsForReporting extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logs_for_reporting);
		
		boolean customLogsStatus = ApplicationPeriodTrackerLite.getCustomLogsEnabled();
		// The button's selected flag is the working copy of the setting; it is written back in
		// backClick and whenever the screen pauses.
		findViewById(R.id.button_custom_logs_status).setSelected(customLogsStatus);
		updateUI(customLogsStatus);		
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_logs_reporting_titlebar);
		setBackgroundById(R.id.button_logs_reporting_back);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here covers every way of leaving the screen, not only the back button; backClick
		// saves the same value just before onBackPressed.
		ApplicationPeriodTrackerLite.setCustomLogsEnabled(findViewById(R.id.button_custom_logs_status).isSelected());
	}
	
	@Override 
	public void onStart() {
	  super.onStart();
	  EasyTracker.getInstance().activityStart(this);
	}

	@Override 
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
	// Back click
	public void backClick(View v) {
		ApplicationPeriodTrackerLite.setCustomLogsEnabled(findViewById(R.id.button_custom_logs_status).isSelected());
		onBackPressed();
	}
	
	// Logging On/Off
	public void onClickLogs(View v) {
		Button button = (Button) v;
		boolean isSelected = button.isSelected();
		// The flag is flipped first so that updateUI receives the new state; switching off clears
		// the log at once, not when the screen closes.
		button.setSelected(!isSelected);
		updateUI(button.isSelected());
	}
	
	// Send Logs
	public void clickSendLogs(View v) {
		String logsRecorded = CustomLogger.getLog();
		sendEmail(logsRecorded);
	}
	
	// Cleanup Logs
	public void clickCleanupLogs(View v) {
		CustomLogger.clearLog();
		// The log is now empty, so this greys out the clean row again.
		updateCleanRow();
	}
	
	private void updateUI(boolean isSelected) {
		if(isSelected) {
			findViewById(R.id.layout_container_logs).setVisibility(View.VISIBLE);
			updateCleanRow();
		}else {
			findViewById(R.id.layout_container_logs).setVisibility(View.GONE);
			// This also runs from onCreate when the stored setting is off, so opening the screen
			// with logging disabled deletes any existing log.
			CustomLogger.clearLog();
		}
	}
	
	private void updateCleanRow() {
		TextView cleanTextView = (TextView)findViewById(R.id.textview_clean);
		// The clean row is black and clickable only while a log exists; otherwise it is grey and
		// ignores taps.
		if(CustomLogger.doesLogExist()) {
			cleanTextView.setClickable(true);
			cleanTextView.setTextColor(Color.BLACK);
		}else {
			cleanTextView.setClickable(false);
			cleanTextView.setTextColor(Color.GRAY);	
		}
	}
	
	private void sendEmail(String emailText) {
		DisplayLogger.instance().debugLog(true, "ActivityLogsForReporting:", "sendEmail->emailText" + emailText);
		try {
			String subject;
			if(ApplicationPeriodTrackerLite.isDeluxe()) {
				subject = "P Tracker Deluxe Logs";
			}
			else {
				subject = "P Tracker Lite Logs";
			}
			
			String body = "List issues tracked here (Login/Widget/Notifications):\n";
			
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, body);
			String fileName = "logs.txt";
			
			File file = null;
			
			// When storage is not mounted, a dialog is shown but the chooser still opens, with no
			// attachment, because file stays null.
			if(isExternalStorageWritable()){
				File folder = new File(
						Environment.getExternalStorageDirectory(),
						"ptracker_notes/");
				if (!folder.exists()) {
					folder.mkdirs();
				}
				file = new File(folder, fileName);
				// If logs.txt already exists, createNewFile leaves it in place and FileWriter
				// truncates it, so each send replaces the previous log file.
				file.createNewFile();
				BufferedWriter fileWriter = new BufferedWriter(
						new FileWriter(file));
				try {
					fileWriter.write(emailText);
				} finally {
					fileWriter.close();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.export_notes_error);
				builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				Dialog dialog = builder.create();
				dialog.show();
			}
			if(file != null) {
				Uri uri = Uri.fromFile(file);
				email.putExtra(Intent.EXTRA_STREAM, uri);
			}

			startActivity(Intent.createChooser(email, ""));
		
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		// Only the read-write mounted state counts; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}
}
