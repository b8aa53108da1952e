/*
 * Keeps stored TTC ovulation rows in step with edits to periods, notes, settings and manual
 * ovulations. Each change handler works out which cycle ranges are affected, flags their stored
 * ovulation rows dirty or deletes them, and passes an ordered list of ranges to
 * sendNotesForEvaluation. That method gathers the notes in those ranges and calls a JavaScript
 * function in a shared WebView. Results arrive as JSON in saveOvulationData, which writes them in
 * one database transaction, clears the dirty flags and reports the last ovulation before and after
 * the write to DataChangeManager. startupInstance must run before any call that reaches the
 * WebView.
 */
package com.solberix.tracker.ttc.other;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each range is a map whose "before" key holds the period start that opens a cycle and whose
 * optional "after" key holds the next period start, which closes it.
 */
public class TTCOvulationsUpdateManager {

    /**
     * Created lazily by getInstance with no locking; every caller shares the one WebView and asset
     * loader below.
     */
    private static TTCOvulationsUpdateManager instance = null;

    /**
     * Set by startupInstance and cleared by cleanUpInstance; the methods that run JavaScript
     * dereference it without a null check.
     */
    private TTCWebView ttcWebView;
    /**
     * Built in startupInstance before the client below is installed, so the intercept callbacks
     * find it set.
     */
    private WebViewAssetLoader assetLoader;

    /**
     * Routes WebView resource requests through the asset loader so the TTC page can load bundled
     * files under the /assets/ path.
     */
    private final WebViewClient webviewClient = new WebViewClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request) {
            return assetLoader.shouldInterceptRequest(request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Older WebView versions call this string-based overload instead of the request-based
            // one, so it parses the URL and uses the same loader.
            return assetLoader.shouldInterceptRequest(Uri.parse(url));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url.equalsIgnoreCase(TTCManager.TTC_HTML_URL)) {
            }
        }
    };

    /**
     * Returns the shared instance, creating it on first use; creating it does not start the
     * WebView.
     */
    public static TTCOvulationsUpdateManager getInstance() {
        if (instance == null) {
            instance = new TTCOvulationsUpdateManager();
        }
        return instance;
    }

    /**
     * The asset loader must exist before the client is attached and the page is loaded, because
     * page loading triggers the intercept callbacks that use it.
     */
    public void startupInstance(Context context) {
        assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(context))
                .build();
        ttcWebView = TTCWebView.getInstance(context);
        ttcWebView.setWebViewClient(webviewClient);
        ttcWebView.startupWebView(TTCManager.TTC_HTML_URL);
    }

    /**
     * Only the WebView reference is dropped; a later evaluation call would need startupInstance to
     * run again first.
     */
    public void cleanUpInstance() {
        ttcWebView = null;
    }

    /**
     * Marks every stored period start dirty and sends ranges built from the period list in
     * ascending start order.
     */
    public void settingHasChanged() {
        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<Map<String, Periods>>();
        ArrayList<Periods> allPeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartAsc();
        Map<String, Periods> periods = null;
        Periods endPeriod = null;
        for (int i = 0; allPeriods != null && i < allPeriods.size(); i++) {
            Periods start = allPeriods.get(i);
            // Every start is flagged, so the later saveOvulationData can clear the flags for the
            // results it receives.
            updateOvulationsTableWithChanges(start.getYyyymmdd(), "mark_dirty");
            // Even indexes open a new range as "before" and odd indexes close it as "after". With
            // four starts A, B, C, D this gives {A,B} and {C,D}.
            if (i%2 == 0) {
                periods = new HashMap<String, Periods>();
                periods.put("before", start);
                periodsInfo.add(periods);
            } else {
                periods.put("after", start);
            }

            if (i+1 == allPeriods.size()) {
                endPeriod = start;
            }
        }
        // With an even count the last start only closed a range, so it is added again as an
        // open-ended range; in the example above {D} is appended. With an odd count the last start
        // already sits alone in its own map.
        if (endPeriod != null && (allPeriods.size()%2)==0 ) {
            periods = new HashMap<String, Periods>();
            periods.put("before", endPeriod);
            periodsInfo.add(periods);
        }
        sendNotesForEvaluation(periodsInfo);
    }

    /**
     * Re-evaluates only the cycle that contains the note's date.
     */
    public void noteHasChanged(int yyyymmddNote) {
        //note is changed - look for the period it belongs to
        // then send the entire period
        Map<String, Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(yyyymmddNote);
        Periods beforePeriod = periods != null ? periods.get("before") : null;
        // With no cycle containing the date there is nothing to send, so listeners are notified
        // with nulls for both ovulations.
        if (periods == null || beforePeriod == null) {
            DataChangeManager.ovulationsInfoHasUpdated(null, null);
            return;
        }

        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<Map<String, Periods>>();
        periodsInfo.add(periods);

        //mark TTCOvulation as dirty for the start of the period
        updateOvulationsTableWithChanges(beforePeriod.getYyyymmdd(), "mark_dirty");

        sendNotesForEvaluation(periodsInfo);
    }

    /**
     * Looks up the cycle for the old and the new date, because a moved note can leave one cycle
     * and join another.
     */
    public void noteHasMoved(int oldNoteyyyymmddDate, int newNoteyyyymmddDate) {
        // note has moved to a new date -- could have move into the same range
        // or over 2 different ranges - just check both
        Map<String, Periods> oldPeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(oldNoteyyyymmddDate);
        Map<String, Periods> newPeriods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(newNoteyyyymmddDate);
        // A failed lookup for either date ends the call with a null notification; no row is marked
        // and nothing is sent.
        if (oldPeriods == null || newPeriods == null) {
            DataChangeManager.ovulationsInfoHasUpdated(null, null);
            return;
        }

        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<Map<String, Periods>>();

        Periods oldBeforePeriod = oldPeriods.get("before");
        Periods newBeforePeriod = newPeriods.get("before");
        if (oldBeforePeriod != null && newBeforePeriod != null) {
            // The cycles differ, so both are flagged and both ranges are sent, the earlier start
            // first so the list stays in date order.
            if ( oldBeforePeriod.getYyyymmdd() != newBeforePeriod.getYyyymmdd()) {
                //note has moved over two periods
                if (oldPeriods.get("before").getYyyymmdd() < newPeriods.get("before").getYyyymmdd()) {
                    periodsInfo.add(oldPeriods);
                    periodsInfo.add(newPeriods);
                } else {
                    periodsInfo.add(newPeriods);
                    periodsInfo.add(oldPeriods);
                }

                //mark both TTCOvulations as dirty
                updateOvulationsTableWithChanges(oldBeforePeriod.getYyyymmdd(), "mark_dirty");
                updateOvulationsTableWithChanges(newBeforePeriod.getYyyymmdd(), "mark_dirty");
            } else {
                //mark TTCOvulation as dirty
                updateOvulationsTableWithChanges(oldBeforePeriod.getYyyymmdd(), "mark_dirty");
                periodsInfo.add(oldPeriods);
            }
        } else if (oldBeforePeriod == null && newBeforePeriod != null) {
            updateOvulationsTableWithChanges(newBeforePeriod.getYyyymmdd(), "mark_dirty");
            periodsInfo.add(newPeriods);
        } else if (oldBeforePeriod != null && newBeforePeriod == null) {
            updateOvulationsTableWithChanges(oldBeforePeriod.getYyyymmdd(), "mark_dirty");
            periodsInfo.add(oldPeriods);
        }

        sendNotesForEvaluation(periodsInfo);
    }

    /**
     * Dispatches on a numeric change code: 0 added, 1 edited, any other value deleted.
     * oldYyyymmddDate is used only for edits.
     */
    public void periodHasChanged(int typeChanged, int yyyymmddDate, int oldYyyymmddDate) {
        // 0 = added, 1 = edited, anything else = deleted
        if (typeChanged == 0) {
            periodIsAdded(yyyymmddDate);
        } else if (typeChanged == 1) {
            periodIsEdited(yyyymmddDate, oldYyyymmddDate);
        } else {
            periodIsDeleted(yyyymmddDate);
        }
    }

    /**
     * A null list makes sendNotesForEvaluation send every note with the "all" flag set to 1
     * instead of per-cycle ranges.
     */
    public void allDataHasChanged() {
        sendNotesForEvaluation(null);
    }

    /**
     * Asks the page to recompute one ovulation against a new coverline; no rows are marked dirty
     * here.
     */
    public void coverlineHasChanged(String ovulationObject, float newCoverline, int ovulationYyyymmdd) {
        DisplayLogger.instance().debugLog(true, "OvulationsUpdateManager", "coverlineHasChanged ovulation->"+ovulationObject);
        DisplayLogger.instance().debugLog(true, "OvulationsUpdateManager", "coverlineHasChanged newCoverline->"+newCoverline);
        DisplayLogger.instance().debugLog(true, "OvulationsUpdateManager", "coverlineHasChanged newOvulationDate->"+ovulationYyyymmdd);

        JSONObject paramsInfo = new JSONObject();
        try {
            paramsInfo.put("platform", "android");
            paramsInfo.put("all", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Argument order must match the JavaScript function: ovulation JSON string, coverline,
        // ovulation date, then the platform options.
        Object[] params = new Object[] {ovulationObject, newCoverline, ovulationYyyymmdd, paramsInfo};
        ttcWebView.runJavascriptFunction("TTCModule.get_ovulation_with_coverline", params);
    }


    /**
     * Same flow as noteHasChanged: finds the cycle containing the date, flags its start dirty and
     * sends only that range.
     */
    public void manualOvulationHasChanged(int yyyymmddOvulation) {
        Map<String, Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodRangeForDate(yyyymmddOvulation);
        Periods beforePeriod = periods != null ? periods.get("before") : null;
        if (periods == null || beforePeriod == null) {
            DataChangeManager.ovulationsInfoHasUpdated(null, null);
            return;
        }

        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<Map<String, Periods>>();
        periodsInfo.add(periods);

        //mark TTCOvulation as dirty for the start of the period
        updateOvulationsTableWithChanges(beforePeriod.getYyyymmdd(), "mark_dirty");

        sendNotesForEvaluation(periodsInfo);
    }

    /**
     * Builds one range from the period of type 0 on the given day to the next period start, if
     * there is one, without marking anything dirty.
     */
    public void appHasResumed(int yyyymmdd) {
        //check to see if the current period has not changed
        Periods currentPeriodInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(yyyymmdd, 0);
        Periods nextPeriodInfo = Periods.getPeriodStartAfterPeriodStartDate(yyyymmdd);

        Map<String, Periods> periodsInfo = new HashMap<String, Periods>();
        periodsInfo.put("before", currentPeriodInfo);
        if (nextPeriodInfo != null) {
            periodsInfo.put("after", nextPeriodInfo);
        }

        ArrayList<Map<String, Periods>> periods = new ArrayList<Map<String, Periods>>();
        periods.add(periodsInfo);

        sendNotesForEvaluation(periods);
    }

    /**
     * Each range becomes a note query. Its start date is also collected in yyyymmddDates, so the
     * page gets the cycle starts and the concatenated notes in list order.
     */
    private void sendNotesForEvaluation(ArrayList<Map<String, Periods>> periodsInfo) {
        DisplayLogger.instance().debugLog(true, "TTCOvulationsUpdateManager", "sendNotesForEvaluation->periodsInfo"+periodsInfo);

        ArrayList<String> notesData = new ArrayList<String>();
        ArrayList<Integer> yyyymmddDates = new ArrayList<Integer>();

        // get the notes for either all or start with yyyymmdd
        JSONObject paramsInfo = new JSONObject();
        String formattedNotes = null;
        if (periodsInfo != null) {
            for(Map<String, Periods> periods : periodsInfo) {
                Periods beforePeriodRange = periods.get("before");
                Periods afterPeriodRange = periods.get("after");
                // Zero means no bound. A range with no "before" queries from the start of the
                // data, and one with no "after" queries to the end.
                int yyyymmddStart = 0;
                if (beforePeriodRange != null) {
                    yyyymmddStart = beforePeriodRange.getYyyymmdd();
                    yyyymmddDates.add(yyyymmddStart);
                }
                int yyyymmddEnd = 0;
                if (afterPeriodRange != null) {
                    // The cycle ends the day before the next period starts. A next start on the
                    // first of a month gives the last day of the previous month as the end date.
                    Calendar endCalendar = CalendarViewUtils.getCalendarFromYyyymmdd(afterPeriodRange.getYyyymmdd());
                    endCalendar.add(Calendar.DATE, -1);
                    yyyymmddEnd = CalendarViewUtils.getYyyymmddFromCalendar(endCalendar);
                }
                // Notes from all ranges go into one list; duplicates are not removed when ranges
                // overlap.
                ArrayList<String> notes = notesForTTCEvaluation(yyyymmddStart, yyyymmddEnd);
                if (notes != null) {
                    notesData.addAll(notes);
                }
            }

            formattedNotes = TTCManager.formatTTCDataParams(notesData);
            try {
                paramsInfo.put("platform", "android");
                paramsInfo.put("all", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Object[] params = new Object[] {yyyymmddDates, formattedNotes, paramsInfo};
            ttcWebView.runJavascriptFunction("TTCModule.get_ovulations", params);
        } else {
            notesData = notesForTTCEvaluation(0, 0);
            formattedNotes = TTCManager.formatTTCDataParams(notesData);
            try {
                paramsInfo.put("platform", "android");
                paramsInfo.put("all", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Object[] params = new Object[] {yyyymmddDates, formattedNotes, paramsInfo};
            ttcWebView.runJavascriptFunction("TTCModule.get_ovulations", params);
        }

    }

    /**
     * A new start can split an existing cycle. The earlier cycle now ends at the new period, and
     * the new period opens its own cycle up to the next start.
     */
    private void periodIsAdded(int yyyymmddDate) {
        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<Map<String, Periods>>();

        Periods newPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(yyyymmddDate, 0);
        // The earlier cycle's stored ovulation is flagged dirty because its range has shrunk; the
        // new period's cycle has no row yet to flag.
        Periods midBeforePeriod = Periods.getPeriodBeforePeriodStartDate(yyyymmddDate);
        if (midBeforePeriod != null) {
            //mark the old ttcOvulation dirty
            updateOvulationsTableWithChanges(midBeforePeriod.getYyyymmdd(), "mark_dirty");

            Map<String, Periods> oldPeriodsInfo = new HashMap<String, Periods>();
            oldPeriodsInfo.put("before", midBeforePeriod);
            oldPeriodsInfo.put("after", newPeriod);
            periodsInfo.add(oldPeriodsInfo);
        }

        //update the new period
        Map<String, Periods> newPeriodsInfo = new HashMap<String, Periods>();
        newPeriodsInfo.put("before", newPeriod);
        // The neighbours are looked up from the new period's date, so the range added before this
        // one comes first and the list is in date order.
        Periods nextPeriodInfo = Periods.getPeriodStartAfterPeriodStartDate(yyyymmddDate);
        if (nextPeriodInfo != null) {
            newPeriodsInfo.put("after", nextPeriodInfo);
        }
        periodsInfo.add(newPeriodsInfo);

        sendNotesForEvaluation(periodsInfo);
    }
    /**
     * Treats an edit as removing the period at the old date and adding it at the new date, then
     * also re-evaluates the cycle the old date used to split.
     */
    private void periodIsEdited(int newPeriodyyyymmddDate, int oldPeriodyyyymmddDate) {
        // The ovulation keyed by the old start is deleted outright, since no cycle starts on that
        // date any more.
        updateOvulationsTableWithChanges(oldPeriodyyyymmddDate, "delete");

        ArrayList<Map<String, Periods>> periodsInfo = new ArrayList<Map<String, Periods>>();

        Periods newPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDay(newPeriodyyyymmddDate);
        Periods newPeriodDividedPeriod1 = Periods.getPeriodBeforePeriodStartDate(newPeriodyyyymmddDate);
        Periods newPeriodDividedPeriod2 = Periods.getPeriodStartAfterPeriodStartDate(newPeriodyyyymmddDate);
        if (newPeriodDividedPeriod1 != null) {
            //mark the old ttcOvulation dirty
            updateOvulationsTableWithChanges(newPeriodDividedPeriod1.getYyyymmdd(), "mark_dirty");

            Map<String, Periods> newDividedPeriod1Info = new HashMap<String, Periods>();
            newDividedPeriod1Info.put("before", newPeriodDividedPeriod1);
            newDividedPeriod1Info.put("after", newPeriod);
            periodsInfo.add(newDividedPeriod1Info);
        }
        Map<String, Periods> newDividedPeriod2Info = new HashMap<String, Periods>();
        newDividedPeriod2Info.put("before", newPeriod);
        if (newPeriodDividedPeriod2 != null) {
            newDividedPeriod2Info.put("after", newPeriodDividedPeriod2);
        }
        periodsInfo.add(newDividedPeriod2Info);

        //update the oldperiod
        boolean oldPeriodChange = false;
        Periods oldPeriod1 = Periods.getPeriodBeforePeriodStartDate(oldPeriodyyyymmddDate);
        // The cycle before the old date is re-evaluated only when it differs from the moved period
        // and from the cycle already added before the new date. Moving a period within its
        // neighbours therefore adds no third range.
        if (oldPeriod1 != null && (oldPeriod1.getYyyymmdd() != newPeriodyyyymmddDate)) {
            oldPeriodChange = true;
            if (newPeriodDividedPeriod1 != null && oldPeriod1.getYyyymmdd() == newPeriodDividedPeriod1.getYyyymmdd()) {
                oldPeriodChange = false;
            }
        }
        Map<String, Periods> oldPeriodInfo = null;
        if (oldPeriodChange) {
            //mark the old ttcOvulation dirty
            updateOvulationsTableWithChanges(oldPeriod1.getYyyymmdd(), "mark_dirty");
            oldPeriodInfo = new HashMap<String, Periods>();
            oldPeriodInfo.put("before", oldPeriod1);

            Periods oldPeriod2 = Periods.getPeriodStartAfterPeriodStartDate(oldPeriodyyyymmddDate);
            if (oldPeriod2 != null) {
                oldPeriodInfo.put("after", oldPeriod2);
            }
        }

        //add the periodsInfo in order coming in
        if (oldPeriodInfo != null) {
            boolean inserted = false;
            for(int i = 0; i < periodsInfo.size(); i++) {
                Map<String, Periods> item = periodsInfo.get(i);
                if (item.get("before").getYyyymmdd() > oldPeriodInfo.get("before").getYyyymmdd()) {
                    periodsInfo.add(i, oldPeriodInfo);
                    inserted = true;
                    break;
                }
            }

            if (!inserted) {
                periodsInfo.add(oldPeriodInfo);
            }
        }


        sendNotesForEvaluation(periodsInfo);

    }

    /**
     * Deletes the ovulation stored for the removed start, then re-evaluates the preceding cycle,
     * which now runs to the following start.
     */
    private void periodIsDeleted(int yyyymmddDate) {
        updateOvulationsTableWithChanges(yyyymmddDate, "delete");
        DisplayLogger.instance().debugLog(true, "TTCOvulationsUpdateManager", "periodIsDeleted yyyymmddDate->"+yyyymmddDate);
        Periods beforePeriod = Periods.getPeriodBeforePeriodStartDate(yyyymmddDate);
        Periods afterPeriod = Periods.getPeriodStartAfterPeriodStartDate(yyyymmddDate);
        // If no period precedes the deleted one, nothing is sent and no listener is notified.
        if (beforePeriod != null) {
            DisplayLogger.instance().debugLog(true, "TTCOvulationsUpdateManager", "periodIsDeleted beforePeriod->"+beforePeriod.getYyyymmdd());
            //mark the old ttcOvulation dirty
            updateOvulationsTableWithChanges(beforePeriod.getYyyymmdd(), "mark_dirty");
            Map<String, Periods> periodsInfo = new HashMap<String, Periods>();
            periodsInfo.put("before", beforePeriod);
            if (afterPeriod != null) {
                periodsInfo.put("after", afterPeriod);
            }
            ArrayList<Map<String, Periods>> periodsToSend = new ArrayList<Map<String, Periods>>();
            periodsToSend.add(periodsInfo);
            sendNotesForEvaluation(periodsToSend);
        }
    }

    /**
     * Expects a JSON object holding an "ovulations" array and a "status" number, and applies it
     * atomically.
     */
    public void saveOvulationData(String ovulationData) {
        NewDatabaseUtilities ndb = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        // Read before the transaction so listeners can compare the last ovulation before and after
        // this write.
        TTCOvulation oldLastOvulation = ndb.getLastTTCOvulation();
        try {
            ndb.getDatabase().beginTransaction();
            JSONObject jsonObj = new JSONObject(ovulationData);
            // A missing "ovulations" key yields an empty string, which org.json rejects as an
            // array and throws; the exception path below handles it.
            JSONArray arrayOvulations = new JSONArray(jsonObj.optString("ovulations"));

            // A missing status reads as 0. Above 0 the results are stored, and 2 first removes
            // every stored ovulation so the array replaces them all.
            int status = jsonObj.optInt("status");
            if (status > 0) {
                if (status == 2) {
                    ndb.removeAllTTCOvulations();
                }

                //parse the ovulations and update the database
                for(int i = 0; i < arrayOvulations.length(); i++) {
                    JSONObject ovulationObjInfo = arrayOvulations.optJSONObject(i);
                    TTCOvulation newOvulationInfo = new TTCOvulation(ovulationObjInfo);
                    int ovulationDate = newOvulationInfo.getCycle();

                    // Each result clears the dirty flag on the row for its cycle start before that
                    // row is updated or inserted.
                    updateOvulationsTableWithChanges(ovulationDate, "mark_clean");

                    if (ndb.ttcOvulationForDateExist(ovulationDate)) {
                        ndb.updateTTCOvulationWithDate(ovulationDate, newOvulationInfo);
                    } else {
                        ndb.insertTTCOvulation(newOvulationInfo);
                    }
                }
            } else {
                //clear the dirty bit
                for(int i = 0; i < arrayOvulations.length(); i++) {
                    JSONObject ovulationObjInfo = arrayOvulations.optJSONObject(i);
                    TTCOvulation newOvulationInfo = new TTCOvulation(ovulationObjInfo);
                    int ovulationDate = newOvulationInfo.getCycle();
                    updateOvulationsTableWithChanges(ovulationDate, "mark_clean");
                }
            }
            // Only reached when every step succeeded; endTransaction in the finally block then
            // commits.
            ndb.getDatabase().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the transaction ends without being marked successful and listeners
            // are not notified.
            return;
        } finally {
            ndb.getDatabase().endTransaction();
        }
        // Re-read after the commit so listeners get the state as it now stands.
        TTCOvulation newLastOvulation = ndb.getLastTTCOvulation();
        DataChangeManager.ovulationsInfoHasUpdated(oldLastOvulation, newLastOvulation);
    }

    /**
     * Maps an action word, matched without regard to case, to a database call on the row keyed by
     * cycle start; any other word does nothing.
     */
    private void updateOvulationsTableWithChanges(int yyyymmddDate, String changeInfo) {
        if (changeInfo.equalsIgnoreCase("delete")) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteTTCOvulationForCycle(yyyymmddDate);
        } else if (changeInfo.equalsIgnoreCase("mark_dirty")) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateTTCOvulationDirtyColumn(yyyymmddDate, 1);
        } else if (changeInfo.equalsIgnoreCase("mark_clean")) {
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateTTCOvulationDirtyColumn(yyyymmddDate, 0);
        }
    }

    private ArrayList<String> notesForTTCEvaluation(int yyyymmddDateStart, int yyyymmddDateEnd) {
        return notesForTTCEvaluation(yyyymmddDateStart, yyyymmddDateEnd, false);
    }

    /**
     * The two dates select one of three queries, and allNotes is passed to each unchanged.
     */
    public ArrayList<String> notesForTTCEvaluation(int yyyymmddDateStart, int yyyymmddDateEnd, boolean allNotes) {
        DisplayLogger.instance().debugLog(false, "TTCManager", "notesForTTCEvaluation:start->"+yyyymmddDateStart + "--end->"+yyyymmddDateEnd);
        // Both bounds zero means the whole note history.
        if (yyyymmddDateStart == 0 && yyyymmddDateEnd == 0) {
            return ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCDataForAllNotesOrderByYYYYMMDDAsc(allNotes);
        } else if (yyyymmddDateEnd == 0 && yyyymmddDateStart != 0) {
            return ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCDataForNotesFromDateOrderByYYYYMMDDAsc(yyyymmddDateStart, allNotes);
        } else {
            return ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCDataForNotesBetween(yyyymmddDateStart, yyyymmddDateEnd, allNotes);
        }
    }

}
