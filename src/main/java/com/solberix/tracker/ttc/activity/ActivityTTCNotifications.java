/*
 * Shows the alerts of the enabled TTC methods as rows built at run time, plus fixed pregnancy and
 * fertility-medication rows, each with its on/off value, and opens a details screen or the patron
 * sign-up screen when a row is tapped. The alert list is read once in onCreate. updateUI rebuilds
 * every row from it on each resume and whenever one of the two local broadcast receivers fires.
 * The receivers are registered in onResume and unregistered in onPause under the same app-mode
 * test, so the two calls stay paired.
 */
package com.solberix.tracker.ttc.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ActivityTTCNotifications extends SuperActivity 
{
    /**
     * Filled from TTCManager.getAlertStringsForEnabledTTC in onCreate. In each map, "ttc_alert"
     * gives both the row text and the key for its on/off status, and "ttc_method" is passed on to
     * the details screen. A row's index in this list is stored as its view tag so that a click can
     * find its map again.
     */
    ArrayList<Map<String, String>> alertInfo;
    
    /**
     * Rebuilds all rows so that the lock icons and values match the current patron status after
     * the user state changes.
     */
    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            //user state change
            updateUI();
        }
    };	
    
    /**
     * Does the same refresh once a patron purchase finishes, so the result shows without leaving
     * the screen.
     */
    private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            //patron purchase finished
            updateUI();
        }
    };	
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_notifications);		
        // Pads the title bar by the top system-bar inset so it sits below the status bar;
        // returning CONSUMED stops the inset from reaching its children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_not_titlebar), (v, windowInsets) ->
        {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

		// Loaded only here, so a change in the enabled methods appears only when the screen is
		// opened again.
		alertInfo = TTCManager.getAlertStringsForEnabledTTC();
		
		processNotificationPermission();
	}
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_ttc_not_titlebar);
		setBackgroundById(R.id.button_ttc_not_back);		
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Reapplied on every resume so that a skin chosen on another screen takes effect when the
		// user returns here.
		applySkin();
		
		updateUI();
		
    	// Receivers are used only when the app mode is not 2; onPause tests the same condition, so
    	// an unregister matches a register as long as the mode does not change in between.
    	if (ApplicationPeriodTrackerLite.getAppMode() != 2)
    	{
            LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
            // This broadcast is matched by a literal action name, which has to equal the name the
            // sender uses.
            LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver, new IntentFilter("PatronPurchaseFinishBroadcast"));
    	}	
	}


	@Override
	protected void onPause() 
	{
		super.onPause();
		
    	if (ApplicationPeriodTrackerLite.getAppMode() != 2) 
    	{
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
    		LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
    	}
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
		super.onBackPressed();
	}	

	
	/*********************************************************************************************************************************************************
	    Event Handlers
	*********************************************************************************************************************************************************/
	public void homeClick(View _view) 
	{
		onBackPressed();
	}	

	/**
	 * Patron subscribers go to the fertility-medication details and everyone else goes to the join
	 * screen; unlike the TTC rows, this gate ignores isLite. The alert_type extra tells the
	 * details screen which fixed alert to show.
	 */
	public void onClickFertilityAlert(View _view) 
	{
		if (PatronSubscriptionEngine.isPatronSubscriber())		
		{
	    	Intent detailsIntent = new Intent(this, ActivityTTCNonMethodAlertDetails.class);
	    	detailsIntent.putExtra("alert_type", "fertility_meds");
	    	startActivity(detailsIntent);	
		}
		else
		{			
            loadJoinPatron();
		}
	}	
	
	/**
	 * Same gate as the fertility row, with the "pregnancy" alert type.
	 */
	public void onClickPregnancyAlert(View _view) 
	{
		if (PatronSubscriptionEngine.isPatronSubscriber())		
		{
	    	Intent detailsIntent = new Intent(this, ActivityTTCNonMethodAlertDetails.class);
	    	detailsIntent.putExtra("alert_type", "pregnancy");
	    	startActivity(detailsIntent);
		}
		else
		{			
            loadJoinPatron();
		}
	}
	
	
	/**
	 * Shows the saved on/off state of the two fixed alerts through TTCManager's text and color
	 * helpers. Their lock icons appear only for non-subscribers, and this lock test does not check
	 * isLite, unlike the one in iterateTTCAlerts.
	 */
	private void updateNonTTCAlertsUI() 
	{
		boolean isOn = false;
		
		//pregnancy
		isOn = ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("pregnancy_notification_status");
		((TextView)findViewById(R.id.textview_pregnancy_test_alert_value)).setText(TTCManager.getOnOffValue(isOn));
		((TextView)findViewById(R.id.textview_pregnancy_test_alert_value)).setTextColor(TTCManager.getValueColor(isOn));
		
		//fertility
		isOn = ApplicationPeriodTrackerLite.getNonTTCMethodNotificationStatus("fert_meds_notification_status");
		((TextView)findViewById(R.id.textview_fertility_test_alert_value)).setText(TTCManager.getOnOffValue(isOn));
		((TextView)findViewById(R.id.textview_fertility_test_alert_value)).setTextColor(TTCManager.getValueColor(isOn));
		
	    //lock
		if (PatronSubscriptionEngine.isPatronSubscriber())
		{
			findViewById(R.id.imageView_lock_pregnancy).setVisibility(View.GONE);
			findViewById(R.id.imageView_lock_fertility).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.imageView_lock_pregnancy).setVisibility(View.VISIBLE);
			findViewById(R.id.imageView_lock_fertility).setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * Clears the container, adds a fresh vertical LinearLayout, and turns each map into an
	 * inflated row followed by a separator. If the list is null or empty, nothing is cleared, so
	 * any earlier rows stay as they were.
	 */
	private void iterateTTCAlerts() 
	{
		
	    if ((alertInfo != null) && alertInfo.size() > 0)
		{
	    	LinearLayout listLayout = (LinearLayout)findViewById(R.id.layout_for_inflate_static_ttc_alerts);
	    	LayoutInflater inflater = getLayoutInflater();

	    	LinearLayout layout = new LinearLayout(this);
	    	layout.setOrientation(LinearLayout.VERTICAL);
	    	layout.removeAllViews();	    	
	    	listLayout.removeAllViews();	    	
	    	listLayout.addView(layout);

	    	View v = null;
	    	
			Iterator<Map<String, String>> itr = alertInfo.iterator();
			int position = 0; 
			while(itr.hasNext()) 
			{
				Map<String, String> map = itr.next();
				
				// With a null root, attachToRoot has no effect; the row gets default layout params
				// when addView attaches it below.
				RelativeLayout layout_item = (RelativeLayout)inflater.inflate(R.layout.layout_ttc_notifications, null, true);

				layout_item.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						// The gate is checked at click time, not when the row is built, so it
						// follows the patron status at the moment of the tap.
						if (ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber())
						{			
				            loadJoinPatron();
						}
						else
						{
							onClickAlert(v);
						}
					}
				});	    	
				
				// The tag is the row's index in alertInfo; for example, the third map gets tag 2
				// and onClickAlert reads it back with alertInfo.get(2).
				layout_item.setTag(position);
				position++;
				
				// v keeps only the most recent separator, which is what lets the removeView after
				// the loop strip the last one.
				v = inflater.inflate(R.layout.separator_line_lightgray, null, true);			
				
				TextView text = (TextView)layout_item.findViewById(R.id.textview_notification_name);
				text.setText(map.get("ttc_alert"));
				
				// A row shows its lock only in the lite build for non-subscribers, the same test
				// that the click listener applies.
				if (ApplicationPeriodTrackerLite.isLite() && !PatronSubscriptionEngine.isPatronSubscriber())
				{			
					layout_item.findViewById(R.id.imageView_lock_notification).setVisibility(View.VISIBLE);
				}
				else
				{
					layout_item.findViewById(R.id.imageView_lock_notification).setVisibility(View.GONE);
				}			
				
				// Both the text and the color come from the stored status for this row's alert
				// string, looked up twice with the same key.
				layout_item.findViewById(R.id.textview_notification_value).setVisibility(View.VISIBLE);				
				((TextView)layout_item.findViewById(R.id.textview_notification_value)).setText(TTCManager.getOnOffValue(ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(map.get("ttc_alert"))));			
				((TextView)layout_item.findViewById(R.id.textview_notification_value)).setTextColor(TTCManager.getValueColor(ApplicationPeriodTrackerLite.getTTCMethodNotificationStatus(map.get("ttc_alert"))));					
				
				layout.addView(layout_item);
	    		layout.addView(v);
	        }
			
			//drop the trailing separator
			layout.removeView(v);			
		}
	}
	
	private void onClickAlert(View _view) 
	{
		// The tag holds the boxed position int; going through toString and Integer.valueOf gives
		// back the list index.
		int position = Integer.valueOf(_view.getTag().toString());
	
		Intent detailsIntent = new Intent(ActivityTTCNotifications.this, ActivityTTCMethodAlertDetails.class);
		Map<String, String> map = alertInfo.get(position);
		detailsIntent.putExtra("method_type", map.get("ttc_method"));
		detailsIntent.putExtra("method_string", map.get("ttc_alert"));
		startActivity(detailsIntent);
	}	
	
	/**
	 * Opens the patron sign-up screen with the URL that PatronSubscriptionEngine returns for the
	 * "ttc_notifications" source.
	 */
	private void loadJoinPatron()
    {
        Intent joinPatronIntent = new Intent(this, JoinPatronActivity.class);
        joinPatronIntent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ttc_notifications"));
        startActivity(joinPatronIntent);
    }
	
	
	/*********************************************************************************************************************************************************
	    UI Updaters
	*********************************************************************************************************************************************************/	
	private void updateUI()
	{	
		//main layout
		iterateTTCAlerts();
		// Both sections are refreshed together, so row values and lock icons stay consistent after
		// any status change.
		updateNonTTCAlertsUI();
	}	
}
