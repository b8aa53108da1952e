/*
 * Lists moods in two sections that are rebuilt from the database on every resume. Built-in moods
 * get a switch that writes their hidden flag straight to the database. Below them sit an
 * add-new-mood row and one row per custom mood, and tapping any of these opens the mood editor.
 * Because fillViews queries again each time, edits made in the editor show up when this screen
 * resumes. db is set in onCreate, which runs before the onResume that calls fillViews, and
 * backClick reports RESULT_OK before closing.
 */
package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;

public class ActivityHideShowMoods extends SuperActivity {

	/**
	 * All moods from the last fillViews call; customMoods and nonCustomMoods split it by the
	 * custom flag.
	 */
	private ArrayList<Moods> arrayMoods;
	private ArrayList<Moods> customMoods;
	private ArrayList<Moods> nonCustomMoods;
	private NewDatabaseUtilities db;
	/**
	 * Container for the custom section, with the add row followed by the custom mood rows.
	 */
	private LinearLayout layoutForInflate;
	
    @SuppressLint("InflateParams")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_show_moods);
        
        // Adjust padding for status bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_hide_show_moods_titlebar), (view, windowInsets) -> {
            Insets statusbarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, statusbarInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Adjust padding for navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_hideshowmoods_content_container), (view, windowInsets) -> {
            Insets navigationbarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, 0, 0, navigationbarInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
    }
    
    @Override
    public void onDestroy()
	{
    	super.onDestroy();
	}
    
    @Override
	protected void onResume() {
    	super.onResume();
		applySkin();
	    fillViews();
	}


    @SuppressLint("InflateParams")
	private void fillViews() {
    	// A null or empty result leaves both lists empty, so the built-in section shows nothing
    	// and the custom section holds only the add row.
    	arrayMoods = db.getAllMoods();
    	customMoods = new ArrayList<Moods>();
    	
    	if(arrayMoods != null && !arrayMoods.isEmpty()) {
    		for(Moods m: arrayMoods) {
        		// A custom value of 1 marks a custom mood; the second loop uses != 1, so each mood
        		// lands in exactly one of the two lists.
        		if(m.getCustom() == 1) {
        			customMoods.add(m);
            	}
        	}
		}
		
    	nonCustomMoods = new ArrayList<Moods>();
    	
    	if(arrayMoods != null && !arrayMoods.isEmpty()) {
    		for(Moods m: arrayMoods) {
        		if(m.getCustom() != 1) {
        			nonCustomMoods.add(m);
            	}
        	}
		}
    	
    	LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
    	
    	LayoutInflater inflater = getLayoutInflater();
    	
    	// A new inner layout is built each time, and removeAllViews below drops the previous one,
    	// so repeated resumes do not duplicate rows.
    	LinearLayout innerLayoutForInflate = new LinearLayout(this);
    	innerLayoutForInflate.setOrientation(LinearLayout.VERTICAL);
    	innerLayoutForInflate.removeAllViews();
    	
    	layoutForInflateStatic.removeAllViews();
    	layoutForInflateStatic.addView(innerLayoutForInflate);
    	
    	View viewSeparator = null;
    	
    	for(final Moods mood : nonCustomMoods) {
    		View view = inflater.inflate(R.layout.list_add_new_symptom, null, true);
    		// Each row is followed by a separator; the last one is removed after the loop so the
    		// list does not end with a line.
    		viewSeparator = inflater.inflate(R.layout.separator_line_lightgray, null, true);
    		
    		TextView moodName = (TextView) view.findViewById(R.id.textview_symptom_name);
    		moodName.setText(TranslationHelper.getTranslation(mood.getName(), this));
    		
    		SwitchCompat moodSwitch = (SwitchCompat) view.findViewById(R.id.switch_button);
        	
    		// A hidden value of 0 means shown, so the switch is on; any other value turns it off.
    		if(mood.getHidden() ==  0) {
    			moodSwitch.setChecked(true);
    		}
    		else {
    			moodSwitch.setChecked(false);
    		}
    		
    		// The listener is attached after setChecked, so filling in the initial state does not
    		// write to the database.
    		moodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0,
						boolean isChecked) {
					// Each toggle is saved at once, writing 0 when the switch is on and 1 when it
					// is off; there is no separate save step.
					ApplicationPeriodTrackerLite.getDatabaseUtilities().setHiddenMood(mood, isChecked ? 0 : 1);
				}
    			
    		});
    		
    		innerLayoutForInflate.addView(view);
    		innerLayoutForInflate.addView(viewSeparator);
    	}
    	
    	innerLayoutForInflate.removeView(viewSeparator);
    	
    	layoutForInflate = (LinearLayout) findViewById(R.id.layout_for_inflate);
    	
    	LayoutInflater inflaterOverride = getLayoutInflater();
    	
    	LinearLayout innerLayoutForInflateOverride = new LinearLayout(this);
    	innerLayoutForInflateOverride.setOrientation(LinearLayout.VERTICAL);
    	innerLayoutForInflateOverride.removeAllViews();
    	
    	layoutForInflate.removeAllViews();
    	layoutForInflate.addView(innerLayoutForInflateOverride);
    	
    	View viewOverride = inflaterOverride.inflate(R.layout.list_override_add_new_mood, null, true);
    	TextView moodNameOverride = (TextView) viewOverride.findViewById(R.id.textview_mood_name);
		moodNameOverride.setText(R.string.activity_add_new_mood_titlebar);
		// addNewMoodClick reads a null tag as a request to create a new mood.
		viewOverride.setTag(null);
		innerLayoutForInflateOverride.addView(viewOverride);
		
		// The separator under the add row, and the custom rows themselves, appear only when custom
		// moods exist; the trailing separator is removed as in the built-in section.
		if(customMoods.size() > 0) {
			View viewSeparatorOverride = inflaterOverride.inflate(R.layout.separator_line_lightgray, null, true);
			innerLayoutForInflateOverride.addView(viewSeparatorOverride);
			
			for(Moods mood : customMoods) {
				viewOverride = inflaterOverride.inflate(R.layout.list_override_add_new_mood, null, true);
				viewSeparatorOverride = inflaterOverride.inflate(R.layout.separator_line_lightgray, null, true);
				
				// The tag carries the mood so that addNewMoodClick can pass its name, hidden flag
				// and id to the editor.
				viewOverride.setTag(mood);
				
				moodNameOverride = (TextView) viewOverride.findViewById(R.id.textview_mood_name);
				// Custom names are shown as stored, while built-in names pass through
				// TranslationHelper.
				moodNameOverride.setText(mood.getName());
	    		innerLayoutForInflateOverride.addView(viewOverride);
	    		innerLayoutForInflateOverride.addView(viewSeparatorOverride);
			}
			
			innerLayoutForInflateOverride.removeView(viewSeparatorOverride);
		}
    }
    
    public void backClick(View v) {
		// Sets the result before closing so the caller receives RESULT_OK.
		setResult(RESULT_OK);
    	super.onBackPressed();
    }
    
    public void addNewMoodClick(View v) {
		Intent i = new Intent(this, ActivityAddNewMood.class);
		// A tagged row opens the editor with that mood's name, hidden flag and id as extras; the
		// untagged add row opens it with no extras.
		if(v.getTag() != null) {
			
			Moods mood = (Moods) v.getTag();
			i.putExtra("mood_name", mood.getName());
			i.putExtra("mood_hidden", mood.getHidden());
			i.putExtra("mood_id", mood.getId());
		}
		startActivity(i);
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		// Set background color from skin
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		
		// The title bar and the back button take their background from the current skin.
		setBackgroundById(R.id.layout_hide_show_moods_titlebar);
		setBackgroundById(R.id.button_hide_show_moods_back);
	}
    
}
