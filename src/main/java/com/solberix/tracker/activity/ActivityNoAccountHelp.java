/*
 * Shows help text read line by line from a raw resource, applies skin backgrounds on each resume,
 * and goes back when the home button is pressed.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;

public class ActivityNoAccountHelp extends SuperActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_no_account_help);
		super.onCreate(savedInstanceState);

		StringBuilder builder = new StringBuilder();

		TextView textView_messageBody = (TextView)findViewById(R.id.textView_message);

		// Read the help text from the raw resource
		InputStream rawResource = getResources().openRawResource(R.raw.android_help);
		//Wrap the input stream into a buffered reader so you don't
		//have to manage all the buffering etc
		BufferedReader reader = new BufferedReader(new InputStreamReader(rawResource));
		String line;

		try {
			line = reader.readLine();
			Log.d("ActivityNoAccountHelp"  , "line->"    + URLEncoder.encode(line, "UTF-8"));
			// readLine strips line endings, so every line, blank or not, gets a "\n" added back.
			// The lines "a", "", "b" become "a\n\nb\n".
			while (line != null) {
				if(line.length() == 0){
					builder.append("\n");
				}
				else {
					builder.append(line);
					builder.append("\n");
				}
				line = reader.readLine();
			}
			Log.d("ActivityNoAccountHelp"  , "messageBuilder.toString()->"    + builder.toString());
			textView_messageBody.setText(builder.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_help_titlebar);
		setBackgroundById(R.id.button_help_back);


	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Behaves the same as the system back action.
	 */
	public void homeClick(View view) {
		onBackPressed();
	}


}
