package com.solberix.tracker.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/**
 * Legend activity, mostly static; shows the second disclaimer text in italics
 * 
 *
 */
public class ActivityLegend extends SuperActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legend);
		
		String s = getString(R.string.legend_disclaimer_text2); // we need to change the text to italic
		TextView tv = (TextView) findViewById(R.id.textview_disclaimer_text2);
		SpannableString ss = new SpannableString(s); 
		StyleSpan italicSpan = new StyleSpan(android.graphics.Typeface.ITALIC); // BOLD_ITALIC or ITALIC or BOLD or NORMAL
		// The span runs from 0 to the string's full length, so all of the text is italic; an empty
		// string gets an empty span.
		ss.setSpan(italicSpan, 0, s.length(), 0); 
		tv.setText(ss);
		
		
	}
	
	public void doneClick(View v){
		// Done and home both only go back.
		this.onBackPressed();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_legend_titlebar);
		setBackgroundById(R.id.button_add_note_cancel);

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so a skin chosen elsewhere shows on return.
		applySkin();
	}

	public void homeClick(View v) {
		this.onBackPressed();
	}

}
