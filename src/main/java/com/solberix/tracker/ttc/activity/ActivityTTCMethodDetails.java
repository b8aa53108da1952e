/*
 * Shows one TTC method's title, description and initial, looked up through TTCManager by the
 * method key passed in the launching intent, with a switch for whether that method is on. The
 * switch starts from the passed boolean, and each toggle writes the new state through
 * ApplicationPeriodTrackerLite at once, so leaving the screen needs no separate save step. The
 * skin is reapplied on every resume, and the home button only goes back.
 */
package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityTTCMethodDetails extends SuperActivity {
	
	private String methodType;
	private boolean typeValue;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_method_details);
        // Pads the title bar by the top system-bar inset so its content sits below the status bar;
        // returning CONSUMED stops the insets from being passed on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_titlebar),
                (v, windowInsets) -> {
                    Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(0, systemBars.top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });

        TextView methodTitle = (TextView)findViewById(R.id.textview_method_title);
        TextView methodDescription = (TextView)findViewById(R.id.textview_method_description);
        Switch methodSwitch = (Switch)findViewById(R.id.switch_method);
        TextView textviewTitle = (TextView)findViewById(R.id.textview_title);
        // Fallback key, kept only when the intent has no extras at all; if extras exist but lack
        // "method_type", getString returns null and that null replaces it.
        methodType = "BBTTTCMethodKey";
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	methodType = extras.getString("method_type");
        	// Without extras typeValue keeps its default of false, so the switch starts off.
        	typeValue = extras.getBoolean("type_value");
        }
        
        textviewTitle.setText(TTCManager.getTTCMethodInitial(methodType));
        methodSwitch.setChecked(typeValue);
        methodSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The field is updated before saving because saveMethodStatus reads typeValue
				// rather than taking the new state as an argument.
				typeValue = isChecked;
				saveMethodStatus();
			}
		});
        
        String title = TTCManager.getTTCMethodTitle(methodType);
        String description = TTCManager.getTTCMethodDescription(methodType);
        
        methodTitle.setText(title);
        methodDescription.setText(description);
    }
    
    @Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		View rootView = findViewById(R.id.root);
		rootView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_ttc_titlebar);
		setBackgroundById(R.id.button_ttc_home);
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	applySkin();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();    	
    }
	
    @Override
    public void onStop()
    {
    	super.onStop();
    }
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
	public void homeClick(View view) {
		onBackPressed();
	}
	
	private void saveMethodStatus()
	{
		// Writes the current key and on/off state; it runs on every switch change, not on exit.
		ApplicationPeriodTrackerLite.setTTCMethodStatus(methodType, typeValue, true);
	}
}
