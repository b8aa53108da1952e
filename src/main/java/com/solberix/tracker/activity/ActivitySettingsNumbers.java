/*
 * Lets the user edit one group of day-count settings, chosen by the intent's "type" extra: the
 * cycle group (default cycle length, a lower and an upper ignore threshold, and an average-lock
 * switch), the default period length, or the default ovulation day. onCreate loads the stored
 * values into fields and shows the matching layout. Every row opens the same
 * CustomNumberPickerFragment, whose OK listener turns the chosen index back into a value and
 * refreshes the label. All edited values except the lock switch are written back only in
 * backClick, which the system back press also runs. cycleType tells the picker list, the OK
 * listener and the label refresh which cycle row is being edited, so it must be set before the
 * picker opens.
 */
package com.solberix.tracker.activity;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.utils.CustomNumberPickerFragment;
import com.solberix.tracker.utils.SkinHelper;

import java.util.Locale;

public class ActivitySettingsNumbers extends SuperActivity {
	
	/**
	 * Values of the "type" extra; they choose the layout, the picker range, the label format and
	 * what backClick saves.
	 */
	public static final int CYCLE = 1;
	public static final int PERIOD = 2;
	public static final int OVULATION = 3;

	/**
	 * Picker range for the default cycle length; the list runs from MIN to MAX, so list index i
	 * stands for MIN_DEFAULT_CYCLE + i days.
	 */
	private static final int MIN_DEFAULT_CYCLE = 1;
	private static final int MAX_DEFAULT_CYCLE = 90;
	/**
	 * A cycleType value, not a day count: 0 marks the default-cycle row, alongside
	 * IGNORE_LESS_CYCLE 1 and IGNORE_MORE_CYCLE 2 below.
	 */
	private static final int DEFAULT_CYCLE = 0;
	/**
	 * Period and ovulation lists start at 1, so only their upper ends are kept as constants.
	 */
	private static final int MAX_PERIOD = 15;
    private static final int MAX_OVULATION = 30;

	private static final int IGNORE_LESS_CYCLE = 1;
	private static final int MIN_IGNORE_LESS = 1;
	private static final int MAX_IGNORE_LESS = 20;
	
	private static final int IGNORE_MORE_CYCLE = 2;
	/**
	 * The ignore-longer list holds 40 to 90 days, followed by one extra "none" entry.
	 */
	private static final int MIN_IGNORE_MORE = 40;
	private static final int MAX_IGNORE_MORE = 90;

	/**
	 * 0 when the extra is missing; then no layout is made visible and backClick saves nothing.
	 */
	private int type;
	/**
	 * Holds the period or ovulation value; onCreate replaces this start value for those two types.
	 */
	private int settingsValue = 5;
	/**
	 * Starts at DEFAULT_CYCLE and is reassigned by each cycle row click.
	 */
	private int cycleType;

	private int defaultCycleValue;
	private int ignoreLessCycleValue;
	private int ignoreMoreCycleValue;
    /**
     * True means there is no upper ignore threshold: the row shows "none" and backClick stores the
     * none flag.
     */
    private boolean hasSelectedIgnoreMoreNone;
    
	/**
	 * One picker is reused for every row; the isAdded checks keep it from being shown twice.
	 */
	private CustomNumberPickerFragment pickerFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings_numbers);
		// Pads the title bar down by the system bar height so it is not drawn under the status
		// bar; returning CONSUMED stops the insets from being passed on to child views.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_settings_numbers_titlebar), (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, bars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		View layoutCycle = findViewById(R.id.layout_cycle_day_settings);
		View layoutCommon = findViewById(R.id.layout_common_settings);
		// Both layouts start hidden; the switch below reveals the one for this type.
		layoutCycle.setVisibility(View.GONE);
		layoutCommon.setVisibility(View.GONE);
		
		Intent myIntent = getIntent();
		type = myIntent.getIntExtra("type", 0);
		switch (type){
			case CYCLE:{
				layoutCycle.setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(R.string.cycle_setting_message);
				((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_data_cycle);
				
				defaultCycleValue = ApplicationPeriodTrackerLite.getDefaultCycleLength();
				ignoreLessCycleValue = DbInfo.getIgnoreLessCycleDays();
				ignoreMoreCycleValue = DbInfo.getIgnoreMoreCycleDays();
                // The none choice is stored as an int, with 1 meaning set.
                hasSelectedIgnoreMoreNone = DbInfo.hasSetNoneIgnoreMaxCycleValue() == 1;
                
				((TextView)findViewById(R.id.textview_default_value)).setText(getDayString(defaultCycleValue));
				((TextView)findViewById(R.id.textview_ignore_less_value)).setText(getDayString(ignoreLessCycleValue));
				((TextView)findViewById(R.id.textview_ignore_more_value)).setText(getIgnoreMoreValueString());
				// set the toggle for avg cycle locking
				if (ApplicationPeriodTrackerLite.isAverageCycleLockedToDefault()) {
					((Switch)findViewById(R.id.toggle_default_cycle)).setChecked(true);
				}
				((Switch)findViewById(R.id.toggle_default_cycle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					// toggle the setting
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The lock is saved as soon as the switch changes, unlike the other
						// values, which wait for backClick.
						ApplicationPeriodTrackerLite.lockAverageCycleLengthToDefault(isChecked);
					}
					
				});
			}break;
			case PERIOD:{
				layoutCommon.setVisibility(View.VISIBLE);
				
				((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_period_length);
				((TextView)findViewById(R.id.textview_setting_label)).setText(R.string.activity_default_period_length);
				((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(R.string.activity_period_and_fertility_period_length);
				settingsValue = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
				
				updateSettingsValue();
			}break;
			case OVULATION:{
				layoutCommon.setVisibility(View.VISIBLE);
				
				((TextView)findViewById(R.id.textview_setting_label)).setText(R.string.activity_default_ovulation);
				((TextView)findViewById(R.id.textview_cycle_ovulation_message)).setText(String.format(Locale.getDefault(),"%s\n\n%s", getString(R.string.activity_period_and_fertility_default_ovulation), getString(R.string.ovulation_setting_message)));
				((TextView)findViewById(R.id.titlebar)).setText(R.string.activity_default_ovulation);
				settingsValue = ApplicationPeriodTrackerLite.getOvulation();
                updateSettingsValue();
			}break;
		}
		
		pickerFragment = new CustomNumberPickerFragment();
		pickerFragment.setParameters(this, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
			// Index into the list last built by generateStringsForPicker, whose first entry is the
			// range minimum.
			int chosenValueIndex = pickerFragment.getSelectedValueIndex();

            if (type == CYCLE) {
                switch (cycleType) {
                    case DEFAULT_CYCLE:{
                        // For example, index 27 gives 28 days.
                        defaultCycleValue = chosenValueIndex + MIN_DEFAULT_CYCLE;
                    }break;
                    case IGNORE_LESS_CYCLE:{
                        ignoreLessCycleValue = chosenValueIndex + MIN_IGNORE_LESS;
                    }break;
                    case IGNORE_MORE_CYCLE:{
                        // Index 0 gives 40 days and index 50 gives 90; the trailing "none" entry
                        // is index 51, which gives 91 and so sets the none flag.
                        int val = chosenValueIndex + MIN_IGNORE_MORE;
                        if (val > MAX_IGNORE_MORE)
                            hasSelectedIgnoreMoreNone = true;
                        else
                            hasSelectedIgnoreMoreNone = false;
                        // The value is kept even when it is 91; in the none case backClick writes
                        // MAX_IGNORE_MORE instead.
                        ignoreMoreCycleValue = val;
                    }break;
                }
                // Only the row named by cycleType is redrawn.
                updateCycleSettingsValue();
            } else {
                // Period and ovulation lists start at 1, so index 4 means 5 days.
                settingsValue = chosenValueIndex + 1;
                updateSettingsValue();
            }
		} });
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	protected void applySkin(){
		// Records the current skin in the inherited skinName before colouring the page and the
		// title bar.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		View main = findViewById(R.id.root);
		main.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_settings_numbers_titlebar);
		setBackgroundById(R.id.button_settings_numbers_back);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Reapplied on every resume so a skin changed on another screen shows on return.
		applySkin();
	}
	
	@Override
	public void onBackPressed(){
		// Routed through backClick so leaving by the system back still saves the edits; the null
		// sender is never read.
		backClick(null);
	}
	
	/**
	 * Writes the values held for the current type and then runs the default back navigation; an
	 * unknown type only navigates back.
	 */
	public void backClick(View sender){
		switch(type){
			// update value to settings
			case OVULATION:{
				ApplicationPeriodTrackerLite.setOvulation(settingsValue);
			}break;
			case PERIOD:{
				ApplicationPeriodTrackerLite.setDefaultPeriodLength(settingsValue);
			}break;
			case CYCLE:{
				ApplicationPeriodTrackerLite.setDefaultCycleLength(defaultCycleValue);
				DbInfo.setIgnoreLessCycleDays(ignoreLessCycleValue, false);
                // In the none case the flag is set and the upper threshold is stored as 90 days
                // rather than the 91 held in ignoreMoreCycleValue; otherwise the flag is cleared
                // and the chosen value is stored.
                if (hasSelectedIgnoreMoreNone){
                    DbInfo.setNoneIgnoreMaxCycleValue(1, false);
                    DbInfo.setIgnoreMoreCycleDays(MAX_IGNORE_MORE, true);
                } else {
                    DbInfo.setNoneIgnoreMaxCycleValue(0, false);
                    DbInfo.setIgnoreMoreCycleDays(ignoreMoreCycleValue, true); 
                }
			}break;
		}
		// go back
		super.onBackPressed();
	}
	
	// generic click
	public void onClickSetting(View sender){
		// Opens the picker for period or ovulation, preselecting settingsValue - 1 because both
		// lists start at 1; for example, 5 days selects index 4.
		if (!pickerFragment.isAdded())	{
			pickerFragment.setDisplayValues(generateStringsForPicker());
			pickerFragment.setSelectedValueIndex(settingsValue - 1);
			pickerFragment.show(getSupportFragmentManager(), "numberPicker");
		}
	}
	
	// default cycle number clicked
	public void clickDefaultCycle(View sender){
        // Set before the list is built, since generateStringsForPicker and the OK listener both
        // read it.
        cycleType = DEFAULT_CYCLE;
        if (!pickerFragment.isAdded())
        {
            pickerFragment.setDisplayValues(generateStringsForPicker());
            // The list starts at 1 day, so 28 days selects index 27.
            pickerFragment.setSelectedValueIndex(defaultCycleValue - 1);
            pickerFragment.show(getSupportFragmentManager(), "numberPicker");
        }
	}
	
	// ignore less cycle clicked
	public void clickIgnoreLess(View sender){
        cycleType = IGNORE_LESS_CYCLE;
        if (!pickerFragment.isAdded())
        {
            pickerFragment.setDisplayValues(generateStringsForPicker());
            // The list starts at MIN_IGNORE_LESS, which is 1, so value - 1 is the index.
            pickerFragment.setSelectedValueIndex(ignoreLessCycleValue - 1);
            pickerFragment.show(getSupportFragmentManager(), "numberPicker");
        }
	}
	
	// ignore more cycle clicked
	public void clickIgnoreMore(View sender){
        cycleType = IGNORE_MORE_CYCLE;
        if (!pickerFragment.isAdded())
        {
            pickerFragment.setDisplayValues(generateStringsForPicker());
            // The list starts at 40, so 45 days selects index 5.
            pickerFragment.setSelectedValueIndex(ignoreMoreCycleValue - MIN_IGNORE_MORE);
            pickerFragment.show(getSupportFragmentManager(), "numberPicker");
        }
	}
	
	// show day number string
	private void updateSettingsValue(){
		((TextView)findViewById(R.id.textview_setting_value)).setText(getDayString(settingsValue));
	}
	
	// show the changed cycle value
	private void updateCycleSettingsValue(){
		switch(cycleType){
			case DEFAULT_CYCLE:{
				((TextView)findViewById(R.id.textview_default_value)).setText(getDayString(defaultCycleValue));
			}break;
			case IGNORE_LESS_CYCLE:{
				((TextView)findViewById(R.id.textview_ignore_less_value)).setText(getDayString(ignoreLessCycleValue));
			}break;
			case IGNORE_MORE_CYCLE:{
                ((TextView)findViewById(R.id.textview_ignore_more_value)).setText(getIgnoreMoreValueString());
			}break;
		}
	}
	
	// generate strings for the picker
	private String[] generateStringsForPicker(){
        // Builds a label for every value from the range minimum to the maximum, plus a final
        // "none" label for the ignore-longer row; each label's index is its value minus the
        // minimum, which the OK listener relies on.
        int minValue = 0, maxValue = 0;
        boolean includeNone = false;
        
        switch(type){
            case CYCLE:{
                switch(cycleType){
                    case DEFAULT_CYCLE:{
                        minValue = MIN_DEFAULT_CYCLE;
                        maxValue = MAX_DEFAULT_CYCLE;
                    }break;
                    case IGNORE_LESS_CYCLE:{
                        minValue = MIN_IGNORE_LESS;
                        maxValue = MAX_IGNORE_LESS;
                    }break;
                    case IGNORE_MORE_CYCLE:{
                        minValue = MIN_IGNORE_MORE;
                        maxValue = MAX_IGNORE_MORE;
                        includeNone = true;
                    }break;
                }
            }break;
            case PERIOD:{
                minValue = 1;
                maxValue = MAX_PERIOD;    
            }break;
            case OVULATION:{
                minValue = 1;
                maxValue = MAX_OVULATION;
            }break;
        }

	    int count = 0;
	    // Sizes for example: default cycle 90, ignore-shorter 20, ignore-longer 51 + 1 = 52,
	    // period 15, ovulation 30.
	    int maxCount = maxValue - minValue + 1;
	    if(includeNone){
	        maxCount += 1;
	    }
	    
	    String[] days = new String[maxCount];
	    // minValue is used up as the loop counter, while count tracks the array slot.
	    while (minValue <= maxValue){
	            days[count] = getDayString(minValue);
	            count++;
	            minValue++;
	    }
	    
	    if(includeNone){
	        // The none label fills the spare last slot added by the extra count.
	        days[days.length - 1] = getString(R.string.none);
	    }
	    
	    return days;
	}
	
	/**
	 * The format depends on the activity type, not the row: period and cycle screens show "n
	 * day(s)", singular only for 1, while the ovulation screen uses the before-period strings.
	 */
	private String getDayString(int day){
		if (type==PERIOD || type==CYCLE){
			return day + " " + getString(day == 1 ? R.string.day : R.string.days);
		}
		
		// Formats the number with the default locale's digits before it is put into the string.
		String stringInNumber = String.format(Locale.getDefault(), "%d", day);
		if (day == 1)
			return getString(R.string.day_before_period, stringInNumber);
		return getString(R.string.days_before_period, stringInNumber);
	}

    /**
     * Shows "none" while no upper threshold is chosen, and the day count otherwise.
     */
    private String getIgnoreMoreValueString(){
        if(hasSelectedIgnoreMoreNone){
            return getString(R.string.none);
        }
        
        return getDayString(ignoreMoreCycleValue);
    }
}
