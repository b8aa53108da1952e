/*
 * Turns change events for notes, periods, settings, ovulation results and the whole database into
 * local broadcasts, mostly through TTCManager. It keeps no state beyond one lazily created shared
 * instance. The note, period and setting handlers return without broadcasting when the changed
 * record's isProcessChangeOnce() is true. periodHasUpdated also decides whether the homepage tip
 * should refresh, and after an added start-of-period it can send a luteal-change broadcast through
 * the private helper.
 */
package com.solberix.tracker.ttc.other;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.WidgetUpdater;

public class TTCDataChangeManager {
    private static TTCDataChangeManager instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static TTCDataChangeManager getInstance(){
        if(instance == null){
            instance = new TTCDataChangeManager();
        }
        return instance;
    }

    /**
     * newNote must be non-null, but oldNote may be null (a new note), in which case 0 is passed as
     * the old date and the period-type slot is -1.
     */
    public void notesHasUpdated(Ptnotes2 newNote, Ptnotes2 oldNote, String action){
        DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "notesHasUpdated->");
        int oldNoteDate=0;
        if(oldNote != null){
            oldNoteDate = oldNote.getYyyymmdd();
        }
        //if process change once flag is on
        if(newNote.isProcessChangeOnce()){
            return;
        }

        TTCManager.broadcastTTCUpdate("Note", newNote.getYyyymmdd(), oldNoteDate, -1, action);
        // The tip refreshes when the test value changed or the new value is positive: old 2 to new
        // 0 refreshes, old 0 to new 0 does not, and new 3 always does.
        if((oldNote!= null && newNote.getPregTest() != oldNote.getPregTest() ) || newNote.getPregTest()>0){
            DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "pregTestChange pregTest->" + newNote.getPregTest());
            TTCManager.broadcastUpdateForTTCHomepageTip();
        }
    }

    /**
     * The action is compared case-insensitively, and "edit" needs a non-null oldPeriod because its
     * date is read.
     */
    public void periodHasUpdated(Periods newPeriod, Periods oldPeriod, String action){
        DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "periodHasUpdated->");
        boolean isChangeOnce = newPeriod.isProcessChangeOnce();
        int periodDate = newPeriod.getYyyymmdd();
        int oldPeriodDate = 0;
        int periodType = newPeriod.getType();
        boolean latestPeriodStart = false;
        if(action.equalsIgnoreCase("add")) {
            // only types 0 and 4 are processed when added
            if (isChangeOnce || (periodType != 0 && periodType != 4)) {
               isChangeOnce = true;
            }else{
                isChangeOnce = false;
            }
            latestPeriodStart = newPeriod.isLatestPeriodStart();
        }else if(action.equalsIgnoreCase("edit")){
            oldPeriodDate = oldPeriod.getYyyymmdd();
            // An edit counts as touching the latest start if the record was the latest start
            // before or after the edit.
            latestPeriodStart = newPeriod.isLatestPeriodStart() || oldPeriod.isLatestPeriodStart();
        }else{
            // For any other action (such as a removal), this holds when the record is the latest
            // start or when no last period start remains.
            latestPeriodStart = newPeriod.isLatestPeriodStart() || ((!newPeriod.isLatestPeriodStart()) && (Periods.getLastPeriodStart() == null));
        }

        if(isChangeOnce){
            return;
        }
        TTCManager.broadcastTTCUpdate("Period", periodDate, oldPeriodDate, periodType, action);
        // Only type 0 can refresh the tip, and only on add does it reach the luteal helper,
        // passing type 0 so the helper's type test always holds.
        if(periodType == 0 && latestPeriodStart){
            TTCManager.broadcastUpdateForTTCHomepageTip();
            if(action.equalsIgnoreCase("add")) {
                this.updateLutealDefaultOvulationWithLuteal(periodType);
            }
        }
    }

    public void settingHasUpdated(DbInfo newDbInfo){
        DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "settingHasUpdated->" + newDbInfo.getKey());
        if(newDbInfo.isProcessChangeOnce()){
            return;
        }
        TTCManager.broadcastForAllTTCUpdate("Settings");
    }

    public void ovulationsInfoHasUpdated(TTCOvulation newOvulation, TTCOvulation oldTTCOvulation){
        DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "ovulationsInfoHasUpdated->");
        // Widget data is saved and redrawn only when a previous result exists and differs, but the
        // finished broadcast below is sent on every call.
        if(oldTTCOvulation != null && oldTTCOvulation.hasDifferenceInData(newOvulation)) { //only if there is a difference in ovulation
            WidgetUpdater.saveAllDataForWidgetToSharedPreferences(ApplicationPeriodTrackerLite.getSharedPreferences());
            WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());
        }
        Intent intent = new Intent("OvulationComputationFinished");
        LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(intent);
    }

    /**
     * No change-once check applies here, so every call broadcasts a full update.
     */
    public void databaseHasUpdated(){
        DisplayLogger.instance().debugLog(true, "TTCDataChangeManager", "databaseHasUpdated->");
        TTCManager.broadcastForAllTTCUpdate("all_data");
    }

    /**
     * The broadcast is sent only when PeriodUtils reports that the default ovulation value
     * differs, and it carries TTCManager's current luteal value.
     */
    private void updateLutealDefaultOvulationWithLuteal(int period_type){
        if((period_type == 0  || period_type == 1) && PeriodUtils.hasDifferenceInDefaultOvulationValue()) {
            Intent intent = new Intent("TTCLutealChanged");
            intent.putExtra("luteal_value", TTCManager.getLutealWithTTC());
            LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
        }
    }
}
