/*
 * Lets the user edit either a companion's name or a first and last name, and returns the edited
 * values to the screen that opened it. The from_companion extra picks which form is used. onCreate
 * hides both input sections and then shows one. The text watchers of the shown section keep the
 * new* fields and each clear button in step with the text. backClick compares the new values with
 * the ones passed in, adds the result extras to the launching intent with result code 1000, and
 * leaves through onBackPressed, which adds the pop transition.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityEditName extends SuperActivity {

	/**
	 * Values received in the extras; backClick compares the edited text against these.
	 */
	private String firstName;
	private String lastName;
	/**
	 * Filled by the text watchers on every change, including the first setText in
	 * showSocialLayout.
	 */
	private String newFirstName;
	private String newLastName;
	private EditText firstNameEditText;
	private EditText lastNameEditText;
	
	/**
	 * Chooses which section is shown and which extras backClick writes; it stays false when no
	 * extras arrive.
	 */
	private boolean fromCompanion;
	private String companionName;
	private String newCompanionName;
	private EditText companionNameEditText;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_editname);
	    // Pads the title bar by the status bar height, then consumes the insets so its children do
	    // not apply them a second time.
	    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_edit_name_titlebar), (v, insets) -> {
	        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
	        v.setPadding(0, systemBars.top, 0, 0);
	        return WindowInsetsCompat.CONSUMED;
	    });
	    // Lifts the name section above the navigation bar by setting its bottom margin rather than
	    // its padding.
	    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_social), (v, insets) -> {
	        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
	        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        mlp.bottomMargin = systemBars.bottom;
	        v.setLayoutParams(mlp);
	        return WindowInsetsCompat.CONSUMED;
	    });
	    
	    // Both sections start hidden; the branch at the end of onCreate makes one of them visible.
	    fromCompanion = false;
	    findViewById(R.id.layout_companion).setVisibility(View.GONE);
	    findViewById(R.id.layout_social).setVisibility(View.GONE);
	    
	    Intent i = getIntent();
	    Bundle b = i.getExtras();
	    if(b != null) {
	    	// getBoolean returns false when the key is missing, so the first and last name form is
	    	// the default.
	    	fromCompanion = b.getBoolean("from_companion");
	    	if(fromCompanion) {
	    		companionName = b.getString("companion_name");
	    	} else {
	    		firstName = b.getString("first_name");
	    		lastName = b.getString("last_name");
	    		
	    		DisplayLogger.instance().debugLog(true, "EditName", "firstname=>" + firstName);
	    		DisplayLogger.instance().debugLog(true, "EditName", "lastname=>" + lastName);
	    	}
	    }
	    
	    if(fromCompanion) {
	    	showCompanionLayout();
	    } else {
	    	showSocialLayout();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The skin is applied again on every resume, so a skin change made on another screen shows
		// when the user comes back here.
		applySkin();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		// set background
		View rootLayout = findViewById(R.id.root);
		rootLayout.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		
		rootLayout = findViewById(R.id.layout_companion);
		rootLayout.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		
		// title bar
		setBackgroundById(R.id.layout_edit_name_titlebar);
		
		// title bar buttons
		setBackgroundById(R.id.button_edit_name_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}

	public void backClick(View v) {
		// The result is built on the launching intent itself, so the caller gets its own extras
		// back along with the edited_* keys.
		Intent returnIntent = getIntent();
		if(fromCompanion) {
			if(!companionName.equals(newCompanionName)) {
				returnIntent.putExtra("edited_companion_name", newCompanionName);
			} else {
				returnIntent.putExtra("edited_companion_name", companionName);
			}
		} else {
			
			// First and last names are compared without regard to case, so an edit that only
			// changes case returns the original. For example, first_name "anna" edited to "Anna"
			// gives edited_first_name "anna". The companion name above uses equals, so its case
			// changes are kept.
			if(!newFirstName.equalsIgnoreCase(firstName)) {
				returnIntent.putExtra("edited_first_name", newFirstName);
			} else {
				returnIntent.putExtra("edited_first_name", firstName);
			}
			if(!newLastName.equalsIgnoreCase(lastName)) {
				returnIntent.putExtra("edited_last_name", newLastName);
			} else {
				returnIntent.putExtra("edited_last_name", lastName);
			}
		}
		// The result is set before onBackPressed finishes the activity, so the caller receives it.
		setResult(1000, returnIntent);
		
		onBackPressed();
	}
	
	public void eraseLastClick(View v) {
		// Clearing the text fires the watcher, which empties newLastName and hides the clear
		// button.
		lastNameEditText.setText("");
	}
	
	public void eraseFirstClick(View v) {
		firstNameEditText.setText("");
	}
	
	public void eraseNameClick(View v) {
		companionNameEditText.setText("");
	}
	
	private void showSocialLayout() {
		findViewById(R.id.layout_social).setVisibility(View.VISIBLE);
		
		firstNameEditText = (EditText) findViewById(R.id.textView_first_name_value);
		// The watcher is attached before setText, so the initial text passes through
		// afterTextChanged. That fills newFirstName and sets the clear button's state before the
		// user edits anything.
		firstNameEditText.addTextChangedListener(new TextWatcher(){
			
			@Override
			public void afterTextChanged(Editable s) {
				newFirstName = firstNameEditText.getText().length()>0 ? firstNameEditText.getText().toString() : "";
				hideShowCloseButton(newFirstName.length(), findViewById(R.id.button_edit_first_close));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		firstNameEditText.setText(firstName);
		
		lastNameEditText = (EditText) findViewById(R.id.textView_last_name_value);
		// Same order as the first name: the watcher goes on before setText so newLastName starts
		// out set.
		lastNameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {
				newLastName = lastNameEditText.getText().length()>0 ? lastNameEditText.getText().toString() : "";
    			hideShowCloseButton(newLastName.length(), findViewById(R.id.button_edit_last_close));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		lastNameEditText.setText(lastName);
	}

	private void showCompanionLayout() {
		findViewById(R.id.layout_companion).setVisibility(View.VISIBLE);
		
		companionNameEditText = (EditText) findViewById(R.id.edittext_companion_name);
		// Attached before setText, so newCompanionName and the clear button reflect the passed-in
		// name from the start.
		companionNameEditText.addTextChangedListener(new TextWatcher(){
						
			@Override
			public void afterTextChanged(Editable s) {
				newCompanionName = companionNameEditText.getText().toString();
				hideShowCloseButton(newCompanionName.length(), findViewById(R.id.button_companion_clear));
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		companionNameEditText.setText(companionName);
	}
	
	/**
	 * INVISIBLE keeps the button's layout space, unlike GONE, so the row does not reflow as the
	 * button toggles; a null button is ignored.
	 */
	private void hideShowCloseButton(int length, View button){
		if(button != null) {
			if (length>0) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}
			button.invalidate();
		}
	}
}
