/*
 * Lists symptoms in two sections that are rebuilt on every resume. Built-in symptoms get a switch
 * that writes their hidden flag to the database as soon as it is toggled. Below them sit an
 * add-new-symptom row and one row per custom symptom, each opening the symptom editor. Because
 * fillViews reloads all symptoms each time, changes made in the editor show up on return, and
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
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;

public class ActivityHideShowSymptoms extends SuperActivity {
	
    @SuppressLint("InflateParams")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_show_symptoms);
		
        // Adjust padding for status bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_hide_show_symptoms_titlebar), (view, windowInsets) -> {
            Insets statusbarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, statusbarInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Adjust padding for navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_hideshow_symptoms_container), (view, windowInsets) -> {
            Insets navigationbarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, 0, 0, navigationbarInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }
	
	@Override
    public void onDestroy()
	{
    	super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		applySkin();
		fillViews();
    }

    @SuppressLint("InflateParams")
	private void fillViews()
	{
		// A null or empty result leaves both lists empty, so only the add row is shown.
		final ArrayList<Symptoms> arraySymptoms = Symptoms.getAllSymptoms();
    	ArrayList<Symptoms> customSymptoms = new ArrayList<Symptoms>();
    	ArrayList<Symptoms> nonCustomSymptoms = new ArrayList<Symptoms>();
    	
    	if(arraySymptoms != null && !arraySymptoms.isEmpty()) {
    		for(Symptoms s: arraySymptoms) {
        		// A custom value of 1 puts a symptom in the custom section, and every other value
        		// puts it in the built-in section, so each symptom appears once.
        		if(s.getCustom() == 1) {
        			customSymptoms.add(s);
            	}
        		else {
        			nonCustomSymptoms.add(s);
            	}
        	}
		}
    	
    	LinearLayout layoutForInflate = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
    	
    	LayoutInflater inflater = getLayoutInflater();
    	
    	// A fresh inner layout replaces the old one, which removeAllViews drops, so resuming again
    	// does not stack up duplicate rows.
    	LinearLayout innerLayoutForInflate = new LinearLayout(this);
    	innerLayoutForInflate.setOrientation(LinearLayout.VERTICAL);
    	innerLayoutForInflate.removeAllViews();
    	
    	layoutForInflate.removeAllViews();
    	layoutForInflate.addView(innerLayoutForInflate);
    	
    	View viewSeparator = null;
    	
    	for(final Symptoms symptom : nonCustomSymptoms) {
    		View view = inflater.inflate(R.layout.list_add_new_symptom, null, true);
    		// Each row gets a separator after it; the last separator is removed after the loop so
    		// the list does not end with a line.
    		viewSeparator = inflater.inflate(R.layout.separator_line_lightgray, null, true);
    		
	    		TextView symptomName = (TextView) view.findViewById(R.id.textview_symptom_name);
	    		// Built-in names pass through TranslationHelper, while custom names below are
	    		// shown as stored.
	    		symptomName.setText(TranslationHelper.getTranslation(symptom.getName(), this));
	    		SwitchCompat symptomSwitch = (SwitchCompat) view.findViewById(R.id.switch_button);
	    		
	    		// A hidden value of 0 means the symptom is shown, so the switch starts on.
	    		if(symptom.getHidden() ==  0) {
	    			symptomSwitch.setChecked(true);
	    		}
	    		else {
	    			symptomSwitch.setChecked(false);
	    		}
	    		
	    		// The listener is attached after setChecked, so setting the initial state does not
	    		// trigger a database write.
	    		symptomSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						// Saves at once on each toggle, writing 0 when the switch is on and 1 when
						// it is off.
						ApplicationPeriodTrackerLite.getDatabaseUtilities().setHiddenSymptom(symptom, isChecked ? 0 : 1);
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
    	
    	View viewOverride = inflaterOverride.inflate(R.layout.list_override_add_new_symptom, null, true);
		// A null tag marks the add row, which addNewSymptomClick treats as creating a new symptom.
		viewOverride.setTag(null);
		TextView symptomNameOverride = (TextView) (viewOverride).findViewById(R.id.text_view_title);
		symptomNameOverride.setText(R.string.activity_add_new_symptom_titlebar);
		
		innerLayoutForInflateOverride.addView(viewOverride);
		
		// The separator under the add row and the custom rows appear only when custom symptoms
		// exist; the last separator is then removed as above.
		if(customSymptoms.size() > 0) {
			View viewSeparatorOverride = inflaterOverride.inflate(R.layout.separator_line_lightgray, null, true);
			innerLayoutForInflateOverride.addView(viewSeparatorOverride);
			
			for(Symptoms symp : customSymptoms) {
				viewOverride = inflaterOverride.inflate(R.layout.list_override_add_new_symptom, null, true);
				
				// The tag carries the symptom so addNewSymptomClick can pass its name, hidden flag
				// and id to the editor.
				viewOverride.setTag(symp);
				
				innerLayoutForInflateOverride.addView(viewOverride);
				symptomNameOverride = (TextView) viewOverride.findViewById(R.id.text_view_title);
				symptomNameOverride.setText(symp.getName());
				
				viewSeparatorOverride = inflaterOverride.inflate(R.layout.separator_line_lightgray, null, true);
				
	    		innerLayoutForInflateOverride.addView(viewSeparatorOverride);
			}

			innerLayoutForInflateOverride.removeView(viewSeparatorOverride);
		}
    }
    
    public void backClick(View v) {
		// Sets RESULT_OK for the caller before closing the screen.
		setResult(RESULT_OK);
		super.onBackPressed();
    }
    
    public void addNewSymptomClick(View v)
    {
		// With a tagged row the editor receives that symptom's name, hidden flag and id as extras;
		// the add row's null tag starts it with none.
		Symptoms symp = (Symptoms) v.getTag();
		Intent i = new Intent(this, ActivityAddNewSymptom.class);
		if(symp != null)
		{
			i.putExtra("symp_name", symp.getName());
			i.putExtra("symp_hidden", symp.getHidden());
			i.putExtra("symp_id", symp.getId());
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
		setBackgroundById(R.id.layout_hide_show_symptoms_titlebar);
		setBackgroundById(R.id.button_hide_show_symptoms_back);
	}
    
}
