/*
 * Reacts to saved changes in notes, period records, settings and ovulation data by refreshing the
 * state derived from them. Each public handler flags companion data for upload. It then chooses
 * which alarm groups to rebuild through updateAlarms, refreshes widget data and sends local
 * broadcasts. Finally it passes the same event to TTCManager's data change manager when one
 * exists. Records flagged with isProcessChangeOnce are skipped by the note and period handlers,
 * and by the setting handler for every key except the pregnancy key. The class holds no state of
 * its own; everything it touches lives in other classes.
 */
package com.solberix.tracker.utils;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.activity.ActivityAlert;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCOvulation;

/**
 *	DataChangeManager is to process data changes and to invoke corresponding events.
 */
public class DataChangeManager {
    
	/**
	 * Called after a note is saved; previousNote and actionStr go unchanged to the TTC manager,
	 * which decides what they mean.
	 */
	public static void noteHasUpdated(Ptnotes2 latestNote, Ptnotes2 previousNote, String actionStr) {
        DisplayLogger.instance().debugLog(false, "DataChangeManager", "noteHasUpdated isprocessonce->" + latestNote.isProcessChangeOnce());
		if (latestNote.isProcessChangeOnce() == false)
		{        	
	        //set CD data changes detected
	        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);

	        //note updated
	        if (TTCManager.getDataChangeManager() != null)
	        {
	        	TTCManager.getDataChangeManager().notesHasUpdated(latestNote, previousNote, actionStr);
	        }
		}
	}
	
	/**
	 * Dispatches on the record's type. Type 0 records rebuild every alarm when the change touches
	 * the latest period start. Type 4 records rebuild ovulation and fertility alarms when they
	 * fall in the current cycle outside TTC mode. Widget and homepage refreshes follow for every
	 * change that is not skipped, then either TTC or the non-TTC luteal prediction is updated.
	 */
	public static void periodHasUpdated(Periods latestPeriod, Periods previousPeriod, String actionStr) {
		if (latestPeriod.isProcessChangeOnce() == false)
		{
	        //set CD data changes detected
	        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
	        
			int type = latestPeriod.getType();
			if (type == 0)
			{
				// actionStr is matched case-insensitively; any value other than add or edit takes
				// the delete path, and a null actionStr throws NullPointerException here.
				if (actionStr.equalsIgnoreCase("add"))
				{
					if (latestPeriod.isLatestPeriodStart() == true)
					{
						//added a new latest period start
				        updateAlarms("all");		            			        	
					}
				}
				else if (actionStr.equalsIgnoreCase("edit"))
				{
										
					// Either side counts, so an edit that moves a start into the latest position
					// or out of it rebuilds alarms; previousPeriod must be non-null on edit.
					if ((latestPeriod.isLatestPeriodStart() == true) || (previousPeriod.isLatestPeriodStart() == true))
					{
				        updateAlarms("all");		            			        															
					}
				}
				else //delete
				{
					if (latestPeriod.isLatestPeriodStart() == true)
					{
				        updateAlarms("all");		            			        							
					}
					else
					{
						// When the deleted record was not the latest start, alarms are rebuilt
						// only if no period start remains at all.
						Periods lastPeriod = Periods.getLastPeriodStart();
						if (lastPeriod == null) {
					        updateAlarms("all");		            			        											
						}						
					}					
				}
			}
			else if (type == 4)
			{            
		        DisplayLogger.instance().debugLog(false, "DataChangeManager", "periodHasUpdated period type 4");
				if (TTCManager.isTTCModeEnabled() == false)
				{
					if (PeriodUtils.isDateWithinCurrentCycle(latestPeriod.getYyyymmdd()))
					{
						//a new ovulation is added within the current cycle: update ovulation alarms
						updateAlarms("ovulfertile");
					}
				}

			}
			
				
			// Widget data is written to shared preferences first, then the widget is asked to
			// refresh.
			WidgetUpdater.saveAllDataForWidgetToSharedPreferences(ApplicationPeriodTrackerLite.getSharedPreferences());
			WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());
			
			//refresh calendar
			updateCDHomepage();
			
			//period data has updated, any TTC need to be updated?
			if (TTCManager.getDataChangeManager() != null)
			{
				// When a TTC manager is present, it alone handles follow-up prediction; the
				// non-TTC branch below runs only when getDataChangeManager returns null.
				TTCManager.getDataChangeManager().periodHasUpdated(latestPeriod, previousPeriod, actionStr);
			}
			else
			{
				//update non-ttc users - advanced cycle prediction
				if (ApplicationPeriodTrackerLite.isLite() == true)
				{
					if (ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() == true)
					{
						if (type == 0)
						{
							// calculatedOvulationDate holds the luteal day count from
							// getLutealWithoutTTC and is compared with the stored value from
							// getOvulation. A broadcast goes out only for a positive result that
							// differs, e.g. stored 12 and computed 14 sends 14.
							int lastOvulationDateInData = ApplicationPeriodTrackerLite.getOvulation();
				        	int calculatedOvulationDate = getLutealWithoutTTC();
							if (calculatedOvulationDate > 0)
							{
								if (lastOvulationDateInData != calculatedOvulationDate)
								{
							        broadcastAdvancedCyclePredictionForNonTTCUsers(calculatedOvulationDate);
								}								
							}
						}
						else if (type == 4)
						{
							Periods lastPeriod = Periods.getLastPeriodStart();
							if (lastPeriod != null)
							{
								// A type 4 record dated on or after the latest start lies in the
								// current cycle, so both ovulation/fertility and period alarms are
								// rebuilt.
								if (latestPeriod.getYyyymmdd() >= lastPeriod.getYyyymmdd())
								{
									//added a date to the current cycle
									ovulationsInfoHasUpdatedForPredictPeriodNonTTC();
								}
							}
						}
						
					}
					else if (type == 0)
					{
						// Without luteal prediction, a new type 0 record may instead trigger the
						// ignore-more-cycles alert broadcast.
						if (PeriodUtils.isLastCycleGreaterThanIgnoreMoreCycleThanSetting() == true)
						{
							broadcastShouldIgnoreMoreCyclesAlert();
						}
					}
				}
			}
		}
	}
	
	/**
	 * The pregnancy key is handled before the process-once check, so it always refreshes widgets
	 * and flags upload, and it is never forwarded to TTC. Every other key is skipped when flagged
	 * process-once.
	 */
	public static void settingHasUpdated(DbInfo latestInfo) {
		String infoKey = latestInfo.getKey();
		if (infoKey.equalsIgnoreCase("PregnancyModeEnabledKey"))
		{
			// Only the value "1" disables TTC; other values just refresh, and a null value throws
			// here.
			if (latestInfo.getValue().equalsIgnoreCase("1"))
			{
				//pregnancy mode enabled
				TTCManager.disableTTC();
			}
			WidgetUpdater.saveAllDataForWidgetToSharedPreferences(ApplicationPeriodTrackerLite.getSharedPreferences());
			WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());			
	        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);  
		}
		else
		{
			if (latestInfo.isProcessChangeOnce() == true)
			{
				return;
			}
	        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);        
			// DefaultCycleKey matters only while the AlwaysDefaultCycleKey entry equals 1, whereas
			// a change to AlwaysDefaultCycleKey itself always does.
			if ((infoKey.equalsIgnoreCase("DefaultCycleKey") && (ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("AlwaysDefaultCycleKey") == 1)) || (infoKey.equalsIgnoreCase("AlwaysDefaultCycleKey")))
			{
				//update alarms: change period cycle will affect the period, ovulation and fertility alarms
		        if (TTCManager.isTTCModeEnabled() == true) {
		        	if (ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() == true)
		        	{
		        		updateAlarms("all");
		        	}
		        	else
		        	{
		        		// In TTC mode without luteal prediction, period alarms are rebuilt, and
		        		// ovulation/fertility alarms are rebuilt only when getLatestOvMaster
		        		// returns 0.
		        		updateAlarms("period");
		        		if (TTCManager.getLatestOvMaster() == 0)
		        		{
		        			updateAlarms("ovulfertile");
		        		}
		        	}        	
		        }
		        else
		        {
		        	updateAlarms("all");
		        }           
		        DisplayLogger.instance().debugLog(false, "DataChangeManager", "settingHasUpdated->" + infoKey);
		        WidgetUpdater.saveAllDataForWidgetToSharedPreferences(ApplicationPeriodTrackerLite.getSharedPreferences());
		        WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());
		        DisplayLogger.instance().debugLog(false, "DataChangeManager", "settingHasUpdated->" + infoKey);
			}
			else
			{
				// Ovulation/fertility alarms are always rebuilt here. Period alarms are also
				// rebuilt under luteal prediction when TTC has a positive getLatestOvMaster, or,
				// outside TTC with isLite true, when the last manual ovulation falls after the
				// last period start.
				if (infoKey.equalsIgnoreCase("DefaultOvulationKey"))
				{
					//update alarms: change ovulation date will affect the ovulation and fertility alarms
					updateAlarms("ovulfertile");
		        	if (ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() == true)
		        	{
			        	if (TTCManager.isTTCModeEnabled() == true) {
			        		if (TTCManager.getLatestOvMaster() > 0 )
			        		{
			        			updateAlarms("period");                	
				        	}
				        }
		        		else if (ApplicationPeriodTrackerLite.isLite() == true)
		        		{
				        	Periods lastOvulation = Periods.getLastManualOvulation();
				        	Periods lastPeriodStart = Periods.getLastPeriodStart();
				        	if (lastOvulation != null && lastPeriodStart != null)
				        	{
				        		if (lastOvulation.getYyyymmdd() > lastPeriodStart.getYyyymmdd())
				        		{
				        			updateAlarms("period");
				        		}
				        	}
		        		}
		        	}				
						
					WidgetUpdater.saveAllDataForWidgetToSharedPreferences(ApplicationPeriodTrackerLite.getSharedPreferences());
					WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());
				}
				else if (infoKey.equalsIgnoreCase("TTCPredictUsingLutealKey"))
				{
					//update alarms
					if (TTCManager.isTTCModeEnabled() == true) {
		        		if (TTCManager.getLatestOvMaster() > 0 )
		        		{
		        			updateAlarms("period");                	
			        	}
			        }
	        		else
	        		{
	        			// Outside TTC mode, the same manual-ovulation-after-last-start test as for
	        			// DefaultOvulationKey applies, here without the isLite check, and no
	        			// widget refresh follows for this key.
	        			Periods lastOvulation = Periods.getLastManualOvulation();
			        	Periods lastPeriodStart = Periods.getLastPeriodStart();
			        	if (lastOvulation != null && lastPeriodStart != null)
			        	{
			        		if (lastOvulation.getYyyymmdd() > lastPeriodStart.getYyyymmdd())
			        		{
			        			updateAlarms("period");
			        		}
			        	}	        			
	        		}
				}
			}
				
			//ttc may still need to be updated
			if (TTCManager.getDataChangeManager() != null)
			{
				// Every non-pregnancy key that passed the process-once check reaches the TTC
				// manager, including keys matched by none of the branches above.
				TTCManager.getDataChangeManager().settingHasUpdated(latestInfo);
			}
		}		
	}
	
	/**
	 * Called from periodHasUpdated for type 4 records in the current cycle; it rebuilds
	 * ovulation/fertility alarms, then period alarms.
	 */
	public static void ovulationsInfoHasUpdatedForPredictPeriodNonTTC() {
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
        updateAlarms("ovulfertile");		
        updateAlarms("period");
	}
	
	/**
	 * Alarms change only when a previous record exists and hasDifferenceInData reports a change.
	 * The TTC hand-off at the end happens regardless, including when previousOvluationInfo is
	 * null.
	 */
	public static void ovulationsInfoHasUpdated(TTCOvulation latestOvulationInfoInfo, TTCOvulation previousOvluationInfo) {
	    //set CD data changes detected
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
        if (previousOvluationInfo != null)
		{
        	if (previousOvluationInfo.hasDifferenceInData(latestOvulationInfoInfo) == true)
        	{
            	updateAlarms("ovulfertile");		

            	if (ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() == true)
            	{
            		if (ApplicationPeriodTrackerLite.isLite() == true)
            		{
            			updateAlarms("period");            			
            		}
            	}

        	}
		}        
		if (TTCManager.getDataChangeManager() != null)
		{
			TTCManager.getDataChangeManager().ovulationsInfoHasUpdated(latestOvulationInfoInfo, previousOvluationInfo);
		}
	}
	
	/**
	 * Refreshes everything unconditionally: widgets, the upload flag and every alarm, with no
	 * process-once check.
	 */
	public static void databaseHasUpdated() {
		
        DisplayLogger.instance().debugLog(false, "DataChangeManager", "databaseHasUpdated");
		
		WidgetUpdater.saveAllDataForWidgetToSharedPreferences(ApplicationPeriodTrackerLite.getSharedPreferences());
		WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());

		//set CD data changes detected
        ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
        
        updateAlarms("all");        
        if (TTCManager.getDataChangeManager() != null)
        {
        	TTCManager.getDataChangeManager().databaseHasUpdated();
        }
	}
	
	/**
	 * Returns the day count between the last manual ovulation and the latest period start, but
	 * only when the start returned by getPeriodStartAfterPeriodStartDate is that latest start. If
	 * getDifferenceInDays reports 14, the result is 14. The result is 0 when there is no manual
	 * ovulation, when no later start is found, or when a newer cycle began in between.
	 */
	private static int getLutealWithoutTTC()
	{
		int lutealDays = 0;
		int lastManualOvulationDate = 0;
		
		Periods lastManualOvulationPeriod = Periods.getLastManualOvulation();
		if (lastManualOvulationPeriod != null)
		{
			lastManualOvulationDate = lastManualOvulationPeriod.getYyyymmdd();
			Periods periodAfterOvulation = Periods.getPeriodStartAfterPeriodStartDate(lastManualOvulationDate);
			Periods lastPeriodStart= Periods.getLastPeriodStart();
			if (lastPeriodStart != null && periodAfterOvulation != null)
			{
				if (periodAfterOvulation.getYyyymmdd() == lastPeriodStart.getYyyymmdd())
				{
					//calculate luteal
					lutealDays = CalendarViewUtils.getDifferenceInDays(CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodStart.getYyyymmdd()), CalendarViewUtils.getCalendarFromYyyymmdd(lastManualOvulationDate));
				}
			}
		}
		
        DisplayLogger.instance().debugLog(true, "TTCManager", "lutealDays->" + lutealDays);

		return lutealDays;
	}
	
	/**
	 * Sends the value on local broadcast action TTCLutealChanged under extra luteal_value;
	 * LocalBroadcastManager delivers only within this app process.
	 */
	private static void broadcastAdvancedCyclePredictionForNonTTCUsers(int calculatedOvulationDate) {
		Intent nonTTCUserToBradcast = new Intent("TTCLutealChanged");
		nonTTCUserToBradcast.putExtra("luteal_value", calculatedOvulationDate);
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(nonTTCUserToBradcast);
	}
	
	private static void broadcastShouldIgnoreMoreCyclesAlert() {
		Intent shouldIgnoreMoreCyclesToBradcast = new Intent("ShouldIgnoreMoreCycleAlert");
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(shouldIgnoreMoreCyclesToBradcast);
	}
	
	/**
	 * alarmType is compared case-insensitively. "all" refreshes every alarm using the shared
	 * context, and "period" refreshes period alarms. Any other string, including "ovulfertile",
	 * refreshes ovulation alarms, then fertility alarms.
	 */
	private static void updateAlarms(String alarmType) {
    	if (alarmType.equalsIgnoreCase("all") == true)
    	{
    		//update all alarms
            ActivityAlert.CycleAlertManager.refreshAlarms(CommonUtils.getCommonContext());
    	}
    	else
    	{
    		if (alarmType.equalsIgnoreCase("period") == true)
    		{
                ActivityAlert.CycleAlertManager.refreshPeriodAlarms();    			
    		}
    		else
    		{
                ActivityAlert.CycleAlertManager.refreshOvulationAlarms(); 
                ActivityAlert.CycleAlertManager.refreshFertilityAlarms();  
    		}
    	}
	}
	
	/**
	 * Sends local broadcast UpdateCDHomepage with no extras after period changes, matching the
	 * refresh-calendar step in periodHasUpdated.
	 */
	private static void updateCDHomepage() {
	    Intent intentForProfileUserName = new Intent("UpdateCDHomepage");
	    LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intentForProfileUserName);		
	}
}
