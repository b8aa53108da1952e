/*
 * Edits one temperature reading: its value text, its time of day and a disregarded flag. These
 * arrive as the "temp_value", "temp_hhmmss" and "temp_disregarded" extras and go back under the
 * same keys with RESULT_OK when homeClick runs. The time is kept in hh and mm; the time-picker
 * fragment writes these straight into the activity and then redisplays them in 12-hour form.
 * Leaving with back alone sets no result here.
 */
package com.solberix.tracker.ttc.activity;

import android.app.Dialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ActivityTTCTemperature extends SuperActivity
{
	/**
	 * Hour and minute of the reading. Both start at 0 and are replaced from the incoming time or
	 * by the picker, which gives hours 0 to 23.
	 */
	private int hh;
	private int mm;
	private String tempValue;
	/**
	 * Time as an integer in HHMMSS form; for example, 143015 means 14:30:15.
	 */
	private int tempHHMMSS;
	private boolean isDisregarded;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_temperature);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_titlebar), (v, windowInsets) ->
        {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

		hh = 0;
		mm = 0;		
		
	    Bundle bundle = getIntent().getExtras();
	    if(bundle != null) 
	    {
	    	tempValue = bundle.getString("temp_value");
	    	tempHHMMSS = bundle.getInt("temp_hhmmss");
	    	isDisregarded = bundle.getBoolean("temp_disregarded");

	    	Log.d("onCreate", "tempHHMMSS->" + tempHHMMSS);
	    	Log.d("onCreate", "tempValue->" + tempValue);
	    	
			//strip the seconds, then split HHMM into hours and minutes
			String strHHMMSS = String.format(Locale.US, "%06d", tempHHMMSS);
	    	// Pads to six digits, drops seconds, then splits: 73000 -> "0730" -> hh 7, mm 30;
	    	// 143015 -> "1430" -> hh 14, mm 30; 3000 -> "0030" -> hh 0, mm 30.
	    	int len = strHHMMSS.length();
	    	if (len >= 5)
	    	{
	    		strHHMMSS = strHHMMSS.substring(0, (len - 2));
	    		
	    		len = strHHMMSS.length();
	    		// The last two remaining digits are the minutes and everything before them is the
	    		// hour.
	    		mm = Integer.valueOf(strHHMMSS.substring(len - 2));
	    		hh = Integer.valueOf(strHHMMSS.substring(0, len - 2));
	    	}
	    }
	    
		((EditText)findViewById(R.id.edittext_temperature)).setText(tempValue);
	    ((Switch)findViewById(R.id.switch_disregarded)).setChecked(isDisregarded);
	    ((Switch)findViewById(R.id.switch_disregarded)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean _isChecked) 
			{
				isDisregarded = _isChecked;
			}
	    });
	    
		displayTime();
	}
	
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_titlebar);
		setBackgroundById(R.id.button_ttc_temperature_home);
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
	public void onBackPressed()
	{
		// Hides the soft keyboard before closing so it does not stay open over the previous
		// screen.
		EditText editText = (EditText)findViewById(R.id.edittext_temperature);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);		
		
		super.onBackPressed();
	}	

	
	/*********************************************************************************************************************************************************
	    Event Handlers
	*********************************************************************************************************************************************************/
	public void homeClick(View _view) 
	{
		Intent intent = getIntent();

		intent.putExtra("temp_value", ((EditText)findViewById(R.id.edittext_temperature)).getText().toString());
		// Sends the time back as an HHMM00 string with zero seconds; for example, hh 7 and mm 5
		// give "070500".
		intent.putExtra("temp_hhmmss", String.format(Locale.getDefault(), "%02d%02d00", hh, mm));
		intent.putExtra("temp_disregarded", isDisregarded);
		// The result rides on the intent that started this activity, and it is set before
		// onBackPressed finishes the activity so that it is delivered.
		setResult(RESULT_OK, intent);		
		
		onBackPressed();
	}
	
	
	public void onClickTimeSelection(View _view)
	{
		TimePickerFragment fragment = new TimePickerFragment();
		fragment.setParentActivity(this);
		// Passes in the current time so the picker opens on it.
		fragment.setTime(hh, mm);
		fragment.show(getSupportFragmentManager(), "ttc_temperature");		
	}	
	
	
	/*********************************************************************************************************************************************************
	    Inner Classes
	*********************************************************************************************************************************************************/
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener
	{
		/**
		 * Held weakly so that the dialog fragment does not keep a finished activity alive.
		 */
		private WeakReference<ActivityTTCTemperature> parentWeakReference;
		private int hh;
		private int mm;
		
		public void setParentActivity(ActivityTTCTemperature _parent)
		{
			parentWeakReference = new WeakReference<ActivityTTCTemperature>(_parent);
		}
		
		public void setTime(int _hh, int _mm)
		{
			hh = _hh;
			mm = _mm;			
		}
		
		
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
	    	if (parentWeakReference == null)
	    	{
	    		// Falls back to the hosting activity when setParentActivity was not called on this
	    		// instance.
	    		setParentActivity((ActivityTTCTemperature) getActivity());
	    	}
	    	ActivityTTCTemperature parent = parentWeakReference.get();
	    	// The false argument makes the picker use 12-hour AM/PM input.
	    	return new TimePickerDialog(parent, this, hh, mm, false);
	    }
	    
	    
	    @Override
	    public void onTimeSet(TimePicker view, int hour, int minute) 
	    {
	    	// Writes the chosen time straight into the parent's fields; it reaches the caller only
	    	// when homeClick runs.
	    	ActivityTTCTemperature parent = parentWeakReference.get();
	    	parent.hh = hour;
	    	parent.mm = minute;
	    	parent.displayTime();
	    }		
	}	
	
	
	/*********************************************************************************************************************************************************
	    UI Updaters
	*********************************************************************************************************************************************************/	
	private void displayTime()
	{
		((TextView)findViewById(R.id.textview_time)).setText(getTimeString());
	}	
	
	
	/**
	 * Converts the 24-hour hh to 12-hour text: 13:05 gives "01:05 PM", 12:30 gives "12:30 PM",
	 * 0:15 gives "12:15 AM" and 9:00 gives "09:00 AM".
	 */
	private String getTimeString()
	{
		String timeStr = "";
				
		if(hh > 12)
		{
			timeStr = String.format("%02d:%02d %s", (hh - 12), mm, "PM");
		}
		else if(hh == 12)
		{
			timeStr = String.format("%02d:%02d %s", hh, mm, "PM");
		}
		else if(hh == 0)
		{
			timeStr = String.format("12:%02d %s", mm, "AM");
		}
		else
		{
			timeStr = String.format("%02d:%02d %s", hh, mm, "AM");
		}		
		
		return timeStr;
	}
}
