/*
 * Shows a switch for passcode protection: turning it on opens the passcode setup screen, and
 * turning it off clears protection at once. Each resume sets the switch from the stored setting
 * while isFromResume is true, so the listener ignores that change; onPostResume clears the flag
 * afterwards.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.SkinHelper;

public class ActivitySecurity extends SuperActivity {
	
	
	/**
	 * True only between onResume and onPostResume, while the switch is being set from the stored
	 * state.
	 */
	private boolean isFromResume; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);

		ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.layout_security_titlebar), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, 0);
			// Consume the insets.
			return WindowInsetsCompat.CONSUMED;
		});
		Switch toggle = findViewById(R.id.toggle_password);
		
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				
				if (isFromResume) {
					return;
				}
				// Enabling only opens the setup screen with state 1; the switch is set again from
				// the stored setting when this screen resumes.
				if (isChecked) {
					Intent intent = new Intent(ActivitySecurity.this, ActivitySetPasscode.class); 
					intent.putExtra("state", 1);
					startActivity(intent);
				} else {
					ApplicationPeriodTrackerLite.setPasswordProtect(false, "");
				}
			}
		});
	}
	
	public void backClick(View view) {
		onBackPressed();
	}
	
	public void passcodeHelpClick(View view) {
		Intent intent = new Intent(ActivitySecurity.this, ActivityPasscodeHelp.class);
		startActivity(intent);
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_security_titlebar);
		setBackgroundById(R.id.button_security_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		isFromResume = true;
		Switch toggle = findViewById(R.id.toggle_password);
		// setChecked fires the listener when the value changes, and the flag set above turns that
		// call into a no-op.
		toggle.setChecked(ApplicationPeriodTrackerLite.isPasswordProtected());
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		isFromResume = false;
	}
}
