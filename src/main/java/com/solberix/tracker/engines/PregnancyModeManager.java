/*
 * Keeps a pregnancy-mode flag in a database info entry, keeps the pregnancy date as a period of
 * type 3 plus pregnancy details in that day's note, and fetches week and day articles from a web
 * service. getInstance lazily creates one shared instance. That instance owns the two outstanding
 * article requests and the two content collections they fill. start moves an older
 * shared-preference flag into the database and then sends both requests, and stop cancels them and
 * drops the callback. Responses reach ArticleRequestHandler, which routes them by request name to
 * the parsing or failure path, and both paths tell the callback. The static helpers read and write
 * the period, note and flag directly through the application's database utilities.
 */
package com.solberix.tracker.engines;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.PregnancyModeManagerCallback;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PregnancyModeManager {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static PregnancyModeManager instance = null;
    /**
     * Receives the responses of both article requests and reaches the manager only through a weak
     * reference. Because it uses the no-argument Handler constructor, it is bound to the Looper of
     * the thread that constructs the manager.
     */
    private final ArticleRequestHandler articleHandler = new ArticleRequestHandler(PregnancyModeManager.this);
    /**
     * Told when either article request completes or fails, identified by request name. stop sets
     * it to null, so responses that arrive afterwards notify no one.
     */
    private PregnancyModeManagerCallback callback;
    /**
     * Each field is non-null only while its request is outstanding. The handler clears it when the
     * response arrives, and cancelArticlesRequests clears it when the request is cancelled.
     */
    private NetworkRequest weekArticleRequest;
    private NetworkRequest daysArticleRequest;
    /**
     * Holds the keys title, body and photo for the current week. It is cleared and refilled in
     * place on every week response.
     */
    private final Map<String,String> weekArticleContent = new HashMap<>();
    /**
     * Holds one map per day article, with the keys title, body, section and subtitle.
     */
    private final ArrayList<Map<String,String>> daysArticlesContent = new ArrayList<>();

    /**
     * Older shared-preference keys. The mode key is moved into the database and then removed; the
     * date key is only ever removed.
     */
    private final static String TAG_PREGNANCY_DATE = "tag_pregnancy_date";
    private final static String TAG_PREGNANCY_MOD = "tag_pregnancy_mod";

    public static PregnancyModeManager getInstance() {
        if (instance == null)
            instance = new PregnancyModeManager();
        return instance;
    }

    /**
     * Skipped on the application's first start. Migration runs before the fetch because
     * canShowArticles reads the database flag that the migration may write.
     */
    public void start() {
        if (ApplicationPeriodTrackerLite.isFirstStart()) {
            return;
        }

        migratePregnancySettingToDB();
        getPregnancyArticles();
    }

    public void stop() {
        cancelArticlesRequests();
    }

    public void setCallback(PregnancyModeManagerCallback newCallback) {
        callback = newCallback;
    }

    /**
     * Returns the live map, so callers see it change when the next week response is processed.
     */
    public Map<String, String> getWeekArticleContent() {
        return weekArticleContent;
    }

    /**
     * Returns the live list, which is cleared and refilled by each days response.
     */
    public ArrayList<Map<String, String>> getDaysArticlesContent() {
        return daysArticlesContent;
    }

    /**
     * Cancels each outstanding request with interruption, then nulls the field.
     */
    private void cancelArticlesRequests() {
        if(weekArticleRequest != null) {
            weekArticleRequest.cancel(true);
            weekArticleRequest = null;
        }
        if(daysArticleRequest != null) {
            daysArticleRequest.cancel(true);
            daysArticleRequest = null;
        }
        callback = null;
    }

    /**
     * Articles are requested only when pregnancy mode is on and the language is English.
     */
    private boolean canShowArticles() {
        return isPregnancyMode() && CommonUtils.isLanguageEnglish();
    }

    /**
     * Days pregnant is the 280-day term minus the days left to the estimated baby date, clamped at
     * zero from below only. For example, a baby date 100 days ahead gives 180 days, which is week
     * 25 (180/7 with integer division). A baby date 5 days in the past gives 285 days, which is
     * week 40. With no pregnancy period, both values stay 0 and the requests are still sent.
     */
    public void getPregnancyArticles() {

        Log.d("PregnancyModeManager", "getPregnancyArticles");
        if(!canShowArticles()) {
            return;
        }

        displayLogs("getPregnancyArticles");

        int daysPregnant = 0;
        int weeksPregnant = 0;
        Periods pregStartPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy();
        if(pregStartPeriod != null) {
            daysPregnant = 40*7 - getDaysToBaby();
            if(daysPregnant < 0) {
                daysPregnant = 0;
            }
            weeksPregnant = daysPregnant/7;
        }

        getCurrentWeekArticle(weeksPregnant);
        getDaysArticle(daysPregnant);
    }

    /**
     * Stores the request so that stop can cancel it. A repeated call replaces the stored request,
     * so only the latest one remains reachable.
     */
    private void getCurrentWeekArticle(int weeksPregnant) {
        displayLogs("getCurrentWeekArticle->" + weeksPregnant);
        weekArticleRequest = WebServiceManager.getCurrentWeekArticle(weeksPregnant, articleHandler);
    }

    private void getDaysArticle(int daysPregnant) {
        displayLogs("getDaysArticle->" + daysPregnant);
        displayLogs("getDaysArticle->" + daysPregnant);
        daysArticleRequest = WebServiceManager.getDaysArticle(daysPregnant, articleHandler);
    }

    /**
     * A response of exactly "{}" (compared without case) empties the matching content. Otherwise
     * the week response is parsed as one object and the days response as an array, and each
     * element carries its fields under "cms_article". optString yields an empty string for a
     * missing key.
     */
    private void processCorrectResponse(String response, String requestName) {
        try {
            displayLogs("processCorrectResponse:content->" + response);
            displayLogs("processCorrectResponse:content->" + requestName);

            if (response.equalsIgnoreCase("{}")) {
                if (requestName.equalsIgnoreCase("getCurrentWeekArticle")) {
                    weekArticleContent.clear();
                } else if (requestName.equalsIgnoreCase("getDaysArticle")) {
                    daysArticlesContent.clear();
                }
            } else {
                if (requestName.equalsIgnoreCase("getCurrentWeekArticle")) {
                    weekArticleContent.clear();

                    JSONObject responseObject = new JSONObject(response);
                    JSONObject contentObject = responseObject.optJSONObject("cms_article");

                    weekArticleContent.put("title", contentObject.optString("title"));
                    weekArticleContent.put("body", contentObject.optString("body"));
                    weekArticleContent.put("photo", contentObject.optString("medium_url"));
                } else if (requestName.equalsIgnoreCase("getDaysArticle")) {
                    // The list is cleared before parsing. If a JSONException stops the loop
                    // partway, the list keeps only the entries parsed so far.
                    daysArticlesContent.clear();

                    JSONArray responseArray = new JSONArray(response);
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject responseObject = responseArray.optJSONObject(i);
                        JSONObject contentObject = responseObject.optJSONObject("cms_article");

                        displayLogs("dayContentObject->" + contentObject);

                        Map<String, String> dataMap = new HashMap<>();
                        dataMap.put("title", contentObject.optString("title"));
                        dataMap.put("body", contentObject.optString("body"));
                        dataMap.put("section", contentObject.optString("section"));
                        dataMap.put("subtitle", contentObject.optString("subtitle"));
                        daysArticlesContent.add(dataMap);
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // This sits outside the try, so the callback still reports completion after a
        // JSONException.
        if(callback != null) {
            callback.fetchingArticlesComplete(requestName);
        }
    }

    private void processErrorResponse(String requestName) {
        if(callback != null) {
            callback.fetchingArticlesFailed(requestName);
        }
    }

    /**
     * Reads the old boolean and stores it through the update path that does not inform the data
     * change manager. It then removes the preference, so the migration happens only once.
     */
    private void migratePregnancySettingToDB() {

        if (ApplicationPeriodTrackerLite.getSharedPreferences().contains(TAG_PREGNANCY_MOD)) {
            Log.d("PregnancyModeManager", "migratePregnancySettingToDB");
            boolean pregnancyStatus = ApplicationPeriodTrackerLite.getSharedPreferences().getBoolean(TAG_PREGNANCY_MOD, false);
            DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "isPregnancyMode->pregnancyStatus" + pregnancyStatus);
            setPregnancyModeWithoutUpdatingWidget(pregnancyStatus);
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().remove(TAG_PREGNANCY_MOD).apply();
        }
    }

    private static void displayLogs(String log) {
        DisplayLogger.instance().debugLog(true, "**** PregnancyModeManager", log);
    }

    /**
     * Inserts a period with the same date in both date arguments. The 3 is the type that this
     * class's lookups use for the pregnancy period.
     */
    public static void addPregnancyPeriodToDb(int calendarDate) {
        Periods pregnancyPeriod = new Periods(0, 3, calendarDate, calendarDate);
        pregnancyPeriod.setProcessChangeOnce(true);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(pregnancyPeriod);
    }

    /**
     * Finds the type-3 period on the old date and moves it to the new date. If no such period
     * exists, nothing changes.
     */
    public static void updatePregnancyPeriodToDb(int newDateInt, int oldDateInt) {
        Periods pregnancyPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(oldDateInt, 3);
        if (pregnancyPeriod != null) {
            pregnancyPeriod.setYyyymmdd(newDateInt);
            pregnancyPeriod.setProcessChangeOnce(false);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePeriod(pregnancyPeriod);
        }
    }

    /**
     * When the date moved, the pregnancy details are first removed from the old day's note and the
     * period is moved. The details are then written to the new day's note: a missing note is
     * created, and an existing note either receives the object or, if it already holds pregnancy
     * details, has them copied into its existing object.
     */
    public static void updatePregnancyInfoToDb(PregnancyInfo pregnancyInfo, int newDateInt, int oldDateInt) {
        displayLogs("newDate = " + newDateInt);
        displayLogs("oldDate = " + oldDateInt);

        if (newDateInt != oldDateInt) // pregnancy date was moved: clear the old note and move the period
        {
            displayLogs("newDate != oldDate");
            Ptnotes2 oldNoteForDay = Ptnotes2.getNotesForDay(oldDateInt);
            clearPregnancyInfoFromNote(oldNoteForDay);
            updatePregnancyPeriodToDb(newDateInt, oldDateInt);
        }

        Ptnotes2 newNoteDay = Ptnotes2.getNotesForDay(newDateInt);
        displayLogs("newNoteLocation = " + newNoteDay);
        // if note doesn't exist, create one, otherwise, update it.
        if (newNoteDay == null) {
            Ptnotes2 newNote = new Ptnotes2();
            newNote.setYyyymmdd(newDateInt);
            newNote.setPregnancyInfo(pregnancyInfo);
            newNote.setProcessChangeOnce(true);
            displayLogs("updated note = " + newNote.getOtherDataJSONString());
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(newNote);
        } else {
            PregnancyInfo newNotePregnancyInfo = newNoteDay.getPregnancyInfo();
            displayLogs("pregnancyInfo = " + newNotePregnancyInfo);
            if (newNotePregnancyInfo == null)
                newNoteDay.setPregnancyInfo(pregnancyInfo);
            else
                newNotePregnancyInfo.copyDetails(pregnancyInfo);
            displayLogs("updated note = " + newNoteDay.getPregnancyInfo().getJSONDetails().toString());
            newNoteDay.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNote(newNoteDay);
        }
    }

    /**
     * Removes the pregnancy details from that day's note and deletes the type-3 period on that
     * day.
     */
    public static void removePregnancyDate(int dateInt) {
        Ptnotes2 oldNoteForDay = Ptnotes2.getNotesForDay(dateInt);
        clearPregnancyInfoFromNote(oldNoteForDay);
        Periods pregnancyPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getPeriodForDayAndType(dateInt, 3);
        ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(pregnancyPeriod);
    }

    /**
     * Scans the start periods from newest to oldest. It returns the first one that is not of type
     * 3, plus 280 days. For example, a start 10 days ago gives a date 270 days from now. With no
     * such period, the result is today plus 280 days.
     */
    public static Calendar calculateDateForBaby() {
        ArrayList<Periods> periodStartDaysDesc = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc(); // sorted in descending order
        Calendar babyDate = Calendar.getInstance();
        if (!periodStartDaysDesc.isEmpty()) {
            for (Periods period : periodStartDaysDesc) {
                if (period.getType() != 3) {
                    Calendar periodDate = CalendarViewUtils.getCalendarFromYyyymmdd(period.getYyyymmdd());
                    periodDate.add(Calendar.DAY_OF_YEAR, 280);
                    return periodDate;
                }
            }
        }
        babyDate.add(Calendar.DAY_OF_YEAR, 280);
        return babyDate;
    }

    // method should only be called for start of pregnancies
    private static void clearPregnancyInfoFromNote(Ptnotes2 noteToClear) {
        // A null note is ignored. Once the pregnancy details are removed, a note with nothing left
        // is deleted and any other note is updated.
        if (noteToClear != null) {
            noteToClear.setPregnancyInfo(null);
            if (noteToClear.isNoteEmpty())
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deleteNote(noteToClear);
            else
                ApplicationPeriodTrackerLite.getDatabaseUtilities().updateNote(noteToClear);
        }
    }

    /**
     * Removes the older date preference synchronously with commit. Returns the date of the last
     * pregnancy period, or -1 when the mode is off or no such period exists.
     */
    public static int getEstimatedBabyDate() {
        if (ApplicationPeriodTrackerLite.getSharedPreferences().contains(TAG_PREGNANCY_DATE)) {
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().remove(TAG_PREGNANCY_DATE).commit();
        }
        if (isPregnancyMode()) {
            Periods pregnancySeedPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastPregnancy();
            if (pregnancySeedPeriod == null) {
                return -1;
            } else
                return pregnancySeedPeriod.getYyyymmdd();
        } else
            return -1;
    }

    /**
     * Divides the millisecond difference by 1000 in long arithmetic, which truncates to whole
     * seconds. Multiplying by 1.0 makes the rest double math, which converts to days before
     * rounding. For example, 36 hours ahead gives 1.5, which rounds to 2, while 36 hours behind
     * gives -1.5, which Math.round turns into -1.
     */
    public static int getDaysToBaby() {
        Calendar todayDate = Calendar.getInstance();
        Calendar babyDate = CalendarViewUtils.getCalendarFromYyyymmdd(getEstimatedBabyDate());
        return (int) Math.round((babyDate.getTimeInMillis() - todayDate.getTimeInMillis()) / 1000 * 1.0 / 60 / 60 / 24);
    }

    /**
     * Only clears the flag; the pregnancy period and note are left in place.
     */
    public static void endPregnancyMode() {
        setPregnancyMode(false);
    }

    /**
     * The mode counts as on only when the stored value equals 1.
     */
    public static boolean isPregnancyMode() {
        Log.d("PregnancyModeManager", "isPregnancyMode");
        return ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("PregnancyModeEnabledKey") == 1;
    }

    /**
     * Updates the existing entry, or inserts a new one with id 0 when it is missing. The value is
     * stored as the string "1" or "0".
     */
    public static void setPregnancyMode(boolean isPreg) {
        DbInfo pregnancyModeDbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("PregnancyModeEnabledKey");
        if (pregnancyModeDbInfo != null) {
            pregnancyModeDbInfo.setValue((isPreg ? 1 : 0) + "");
            pregnancyModeDbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfo(pregnancyModeDbInfo);
        } else {
            pregnancyModeDbInfo = new DbInfo(0, "PregnancyModeEnabledKey", (isPreg ? 1 : 0) + "");
            pregnancyModeDbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(pregnancyModeDbInfo);
        }
    }

    /**
     * Same as setPregnancyMode except on the update path, which does not inform the data change
     * manager. The insert path is identical.
     */
    public static void setPregnancyModeWithoutUpdatingWidget(boolean isPreg) {
        DbInfo pregnancyModeDbInfo = ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfoObject("PregnancyModeEnabledKey");
        if (pregnancyModeDbInfo != null) {
            pregnancyModeDbInfo.setValue((isPreg ? 1 : 0) + "");
            pregnancyModeDbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().updateDbInfoWithoutInformingDataChangeManager(pregnancyModeDbInfo);
        } else {
            pregnancyModeDbInfo = new DbInfo(0, "PregnancyModeEnabledKey", (isPreg ? 1 : 0) + "");
            pregnancyModeDbInfo.setProcessChangeOnce(true);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertDBInfo(pregnancyModeDbInfo);
        }
    }

    private static class ArticleRequestHandler extends Handler {
        private final WeakReference<PregnancyModeManager> parentRef;

        public ArticleRequestHandler(PregnancyModeManager parent) {
            super();
            parentRef = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg){
            PregnancyModeManager parent = parentRef.get();
            // Messages for cancelled requests are ignored. Otherwise msg.obj is read as a map that
            // holds http_status as a string, request_name, and the body under input_stream.
            if(msg != null && (msg.what != GeneralHttpClient.REQUEST_CANCELLED)) {
                Map<?, ?> responseMap = (Map<?, ?>) msg.obj;
                int httpStatus = Integer.valueOf((String)responseMap.get("http_status"));
                String requestName = (String)responseMap.get("request_name");
                // The matching request field is cleared before processing, so a later stop does
                // not cancel a finished request.
                if(requestName != null && requestName.equalsIgnoreCase("getCurrentWeekArticle")) {
                    parent.weekArticleRequest = null;
                } else if(requestName != null && requestName.equalsIgnoreCase("getDaysArticle")) {
                    parent.daysArticleRequest = null;
                }

                displayLogs("get article->" + httpStatus);

                // Status 200 or 201 goes to parsing; any other status goes to the failure
                // callback.
                if (httpStatus == HttpURLConnection.HTTP_OK || httpStatus == HttpURLConnection.HTTP_CREATED) { // it means success
                    // Process article
                    String response = (String)responseMap.get("input_stream");
                    parent.processCorrectResponse(response, requestName);
                } else {
                    parent.processErrorResponse(requestName);
                }
            }
        }
    }
}
