/*
 * Receives broadcast intents about data changes and forwards each one to a
 * TTCOvulationsUpdateManager handler. The handler is chosen from the data_type, trigger_type and
 * period_type extras, all matched case-insensitively. getInstance lazily creates a static instance
 * and returns it until destroyInstance clears it.
 */
package com.solberix.tracker.ttc.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solberix.tracker.utils.DisplayLogger;

public class TTCOvulationsTriggerListener extends BroadcastReceiver {
	
	private static TTCOvulationsTriggerListener instance;
			
	public static TTCOvulationsTriggerListener getInstance(){
		
		if(instance==null){
			instance = new TTCOvulationsTriggerListener();
		}

		return instance;
	}

    public void destroyInstance(){
    	
    	instance=null;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents without extras are ignored.
		Bundle bundle = intent.getExtras();
		
		if(bundle!=null){
			processReceivedMessage(bundle);
		}		
	}

	private void processReceivedMessage(Bundle bundle){
		
    	String dataTypeName = bundle.getString("data_type");
    	String triggerTypeName = bundle.getString("trigger_type");
    	// Bundle.getInt returns 0 for a missing key, so absent dates or period types arrive as 0.
    	int newDate = bundle.getInt("new_date");
    	int oldDate = bundle.getInt("old_date");
    	int periodTypeName = bundle.getInt("period_type");
    	
    	//log
    	DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:datetype->" + dataTypeName);
    	DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:triggerType->" + triggerTypeName);
    	DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:periodType->" + periodTypeName);
    	DisplayLogger.instance().debugLog(true, "TTCOvulationsTriggerListener", "onReceive:newDate->" + newDate);
    	
    	if(dataTypeName.equalsIgnoreCase("Period")){
        	
    		// period type 4 is a manually set ovulation
    		if(periodTypeName == 4){
    			TTCOvulationsUpdateManager.getInstance().manualOvulationHasChanged(newDate);
    		}
    		else{
    	
        		// 0 = add, 1 = edit, 2 = anything else
        		int nEventValue = 2;
        		
        		if(triggerTypeName.equalsIgnoreCase("add")){
        			nEventValue = 0;
        		}else if(triggerTypeName.equalsIgnoreCase("edit")){
        			nEventValue = 1;
        		}        		
        		
	    		TTCOvulationsUpdateManager.getInstance().periodHasChanged(nEventValue, newDate, oldDate);            		
        	}
        	
    	}else if(dataTypeName.equalsIgnoreCase("Note")){
    		// Any other Note trigger name matches neither branch and calls nothing.
    		if(triggerTypeName.equalsIgnoreCase("add") || triggerTypeName.equalsIgnoreCase("edit") || triggerTypeName.equalsIgnoreCase("delete")){
	    		TTCOvulationsUpdateManager.getInstance().noteHasChanged(newDate);    		    		
    		}
        	else if(triggerTypeName.equalsIgnoreCase("move")){
        		TTCOvulationsUpdateManager.getInstance().noteHasMoved(newDate, oldDate);	
        	}
    		
    	}else if(dataTypeName.equalsIgnoreCase("Settings")){
    		TTCOvulationsUpdateManager.getInstance().settingHasChanged();

    	}else{
			// Every other data_type value, including an unrecognised one, falls through to
			// allDataHasChanged.
			TTCOvulationsUpdateManager.getInstance().allDataHasChanged();
    	}
	}
}
