/*
 * Syncs a user's Fitbit nutrition, steps, distance, sleep and exercise into the app's per-day
 * notes, and asks the app's own server to authorize or disable import types. After login,
 * processUserStateChange checks the stored Fitbit status and, for an active link, issues one Web
 * API GET per enabled type. Each GET is registered in requestsMap under its request name, and
 * RequestHandler passes successful bodies to processCorrectResponse before unregistering that
 * name. Every type keeps a last-read date in shared preferences that sets where its next fetch
 * starts. Steps chain into a distance request before their date advances, and sleep and exercise
 * follow pagination links until none remain.
 */
package com.solberix.tracker.lifestyle;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as one shared object, so the cached header, the in-flight request map and the refresh-error
 * flag are seen by every caller.
 */
public class FitbitWebServiceEngine {
    /**
     * RequestHandler reaches processCorrectResponse, processErrorResponse and requestsMap through
     * getInstance, so every data response updates this one object.
     */
    private static FitbitWebServiceEngine instance = null;
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static FitbitWebServiceEngine getInstance(){
        if (instance == null){
            instance =  new FitbitWebServiceEngine();
        }
        return instance;
    }

    /**
     * Action string of the local broadcast that processAfterLogin sends when the stored Fitbit
     * status is 5 (refresh token error); receivers register for this string.
     */
    public static final String REFRESH_TOKEN_ERROR_NOTIFICATION = "PTFitbitRefreshTokenErrorNotification";

    /**
     * Shared handler for every data GET built in this class. The authorize and disable calls use
     * the caller's handler instead, so their responses never reach processCorrectResponse.
     */
    private final RequestHandler requestHandler = new RequestHandler();
    /**
     * Cached request headers holding the bearer token. Null means the map is rebuilt on next use,
     * which is how logout, going to background and disable-all make the next request pick up the
     * current token.
     */
    private Map<String, String> fitbitProperty=null;
    /**
     * In-flight data requests keyed by request name; RequestHandler removes by the same names and
     * processBeforeAppGoesBackground cancels them all.
     */
    private Map<String, NetworkRequest> requestsMap = new HashMap<>();
    /**
     * Becomes true only after a login that finds status 5; outside code reads or clears it through
     * the getter and setter.
     */
    private boolean shouldListenToRefreshErrorNotification = false;

    /**
     * Turns network results into engine calls. The message payload is a map with http_status and
     * request_name, plus input_stream on success.
     */
    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A message marked REQUEST_CANCELLED is dropped before the payload is cast, so a
            // cancelled request changes no notes and no last-read dates.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }

            Map payload = (Map) msg.obj;
            // http_status is read through toString, so it may arrive as a number or as a string; a
            // non-numeric value throws NumberFormatException here.
            int httpStatus = Integer.valueOf(payload.get("http_status").toString());

            String requestType = String.valueOf(payload.get("request_name"));

            // Only 200 and 201 count as success. Any other status goes to processErrorResponse and
            // leaves the type's last-read date unchanged, so the same range is fetched again on
            // the next sync.
            if( httpStatus != 200 && httpStatus != 201)

            {
                FitbitWebServiceEngine.getInstance().processErrorResponse(requestType, httpStatus);
            } else {
                String responseBody = payload.get("input_stream").toString();
                FitbitWebServiceEngine.getInstance().processCorrectResponse(responseBody, requestType);
            }

            // Runs for both outcomes so the name is freed in requestsMap. Paging requests reuse
            // the first page's name, so they end here under that name too.
            WebServiceManager.removeServerRequest(
                    FitbitWebServiceEngine.getInstance().requestsMap, requestType, false);
        }
    }

    /**
     * Builds the header map once and then reuses it. The token is read from FitbitProfile only at
     * build time, so a newer token is not used until fitbitProperty is set back to null.
     */
    private Map<String, String> getFitbitProperty(){
        if (fitbitProperty ==null){
            fitbitProperty = new HashMap<>();
            // Bearer scheme: the word Bearer, a space, then the access token.
            String tokenString = "Bearer " + FitbitProfile.getInstance().getToken();
            DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "constructor");
            fitbitProperty.put("Authorization", tokenString);
        }

        return fitbitProperty;
    }

    /**
     * Posts the set of types to enable to the app's server, authenticated by the account token in
     * the query string; the response goes to the caller's handler.
     */
    public NetworkRequest requestAuthorizeFitbit(Handler handler, String request_name, String newTypes) throws UnsupportedEncodingException {

        // The value "all" (in any case) means the full list from FitbitProfile joined by commas,
        // so sleep, step and exercise give "sleep,step,exercise"; a null list gives an empty
        // string.
        if (newTypes.equalsIgnoreCase("all") ){
            String[] allTypes = FitbitProfile.getInstance().getAllTypes();
            String fullTypes = "";
            if (allTypes != null){
                StringBuilder sb = new StringBuilder();
                int i = 0;
                for (String type : allTypes){
                    sb.append(type);
                    ++i;
                    // The comma goes only between items, so no comma follows the last type.
                    if (i<allTypes.length){
                        sb.append(",");
                    }
                }

                fullTypes = sb.toString();
            }

            newTypes = fullTypes;
        } else {
            // Any other value is appended after the types already enabled: enabled "sleep" plus
            // new "step" gives "sleep,step". Empty new types send just the enabled list, and an
            // empty enabled list sends the new types alone.
            String enabledTypesString = FitbitProfile.getInstance().getEnabledTypesString();
            if (newTypes.length() > 0){
                if (enabledTypesString.length() >0 ) {
                    newTypes = enabledTypesString + "," + newTypes;
                }
            } else {
                newTypes = enabledTypesString;
            }
        }

        String url = CommonUtils.getHostServer() + "api/v2/fitbit/authorize.json?token=" + UserAccountEngine.getAuthToken();
        // Form body with the joined types, the platform name and the package name as app id.
        String postData = "fitbit[enabled_types]="+newTypes+"&fitbit[operating_system]="+"Android"+"&fitbit[app_id]="+CommonUtils.getCommonContext().getPackageName();

        NetworkRequest httpRequest = new NetworkRequest(handler);
        httpRequest.execute(new GeneralHttpClient(url, postData, "POST", request_name));
        return httpRequest;
    }

    /**
     * Asks the app's server to disable one type, with the type URL-encoded as UTF-8. Local state
     * changes only when the caller later calls processDisableSuccessResponseFromUser.
     */
    public NetworkRequest requestDisableFitbitType(Handler handler, String request_name, String type) throws UnsupportedEncodingException {

        String url = CommonUtils.getHostServer() + "api/v2/fitbit/disable.json?token=" + UserAccountEngine.getAuthToken();
        String postData = "fitbit[disabled_types]="+URLEncoder.encode(type, "UTF-8");

        NetworkRequest httpRequest = new NetworkRequest(handler);
        httpRequest.execute(new GeneralHttpClient(url, postData, "POST", request_name));
        return httpRequest;
    }

    /**
     * Disables every type on the server with an empty POST body;
     * processDisableAllSuccessResponseFromUser is the local counterpart.
     */
    public NetworkRequest requestDisableFitbitAll(Handler handler, String request_name) throws UnsupportedEncodingException {

        String url = CommonUtils.getHostServer() + "api/v2/fitbit/disable/all.json?token=" + UserAccountEngine.getAuthToken();

        NetworkRequest httpRequest = new NetworkRequest(handler);
        httpRequest.execute(new GeneralHttpClient(url, null, "POST", request_name));
        return httpRequest;
    }

    /**
     * Daily calories-in series for a date range given as yyyy-MM-dd strings; the "-" in the path
     * stands for the user who owns the token.
     */
    public NetworkRequest getFitbitNutritionRequest(String startDate, String endDate){
        String url = String.format(CommonUtils.getFitbitApiHost() + "/1/user/-/foods/log/caloriesIn/date/%s/%s.json", startDate, endDate);
        NetworkRequest httpRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient gc = new GeneralHttpClient(url, null, "GET", "getFitbitNutritionRequest");
        gc.setAdditionalRequestProperty(getFitbitProperty());
        httpRequest.execute(gc);
        return httpRequest;
    }

    /**
     * Same date-range form as nutrition, returning the daily step series under activities-steps.
     */
    public NetworkRequest getFitbitStepsRequest(String startDate, String endDate){
        String url = String.format(CommonUtils.getFitbitApiHost() + "/1/user/-/activities/steps/date/%s/%s.json", startDate, endDate);
        NetworkRequest httpRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient gc = new GeneralHttpClient(url, null, "GET", "getFitbitStepsRequest");
        gc.setAdditionalRequestProperty(getFitbitProperty());
        httpRequest.execute(gc);
        return httpRequest;
    }
    /**
     * Sent only after a steps response and over the same range, so steps and distance land in the
     * same day entries.
     */
    public NetworkRequest getFitbitDistanceRequest(String startDate, String endDate){
        String url = String.format(CommonUtils.getFitbitApiHost() + "/1/user/-/activities/distance/date/%s/%s.json", startDate, endDate);
        NetworkRequest httpRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient gc = new GeneralHttpClient(url, null, "GET", "getFitbitDistanceRequest");
        gc.setAdditionalRequestProperty(getFitbitProperty());
        httpRequest.execute(gc);
        return httpRequest;
    }

    /**
     * Lists sleep logs after afterDate in ascending order, 20 per page from offset 0; later pages
     * come through the pagination next link.
     */
    public NetworkRequest getFitbitSleepRequest(String afterDate){
        String url = String.format(CommonUtils.getFitbitApiHost() + "/1.2/user/-/sleep/list.json?afterDate=%s&sort=asc&limit=20&offset=0", afterDate);
        NetworkRequest httpRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient gc = new GeneralHttpClient(url, null, "GET", "getFitbitSleepRequest");
        gc.setAdditionalRequestProperty(getFitbitProperty());
        httpRequest.execute(gc);
        return httpRequest;
    }

    /**
     * Follows a full next-page URL from a sleep response. It keeps the name getFitbitSleepRequest,
     * so its result goes through the same branch of processCorrectResponse and can ask for the
     * page after it.
     */
    public NetworkRequest getFitbitSleepNextLogsRequest(String url){

        NetworkRequest httpRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient gc = new GeneralHttpClient(url, null, "GET", "getFitbitSleepRequest");
        gc.setAdditionalRequestProperty(getFitbitProperty());
        httpRequest.execute(gc);
        return httpRequest;
    }

    /**
     * Same paging scheme as sleep: up to 20 activity logs after afterDate, oldest first.
     */
    public NetworkRequest getFitbitExerciseRequest(String afterDate){
        String url = String.format(CommonUtils.getFitbitApiHost() + "/1/user/-/activities/list.json?afterDate=%s&sort=asc&limit=20&offset=0", afterDate);
        NetworkRequest httpRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient gc = new GeneralHttpClient(url, null, "GET", "getFitbitExerciseRequest");
        gc.setAdditionalRequestProperty(getFitbitProperty());
        httpRequest.execute(gc);
        return httpRequest;
    }

    /**
     * Next-page exercise request; reusing the name getFitbitExerciseRequest sends its result back
     * into processExerciseData.
     */
    public NetworkRequest getFitbitExerciseNextRequest(String url){
        NetworkRequest httpRequest = new NetworkRequest(requestHandler);
        GeneralHttpClient gc = new GeneralHttpClient(url, null, "GET", "getFitbitExerciseRequest");
        gc.setAdditionalRequestProperty(getFitbitProperty());
        httpRequest.execute(gc);
        return httpRequest;
    }

    /**
     * Any status other than active or logged out changes nothing here.
     */
    public void processUserStateChange() {
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            processAfterLogin();
        } else if( UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT){
            processAfterLogout();
        }
    }

    /**
     * Decides what to do with the stored Fitbit link after login, based on its status code.
     */
    private void processAfterLogin(){
        // Reset first, so the flag is true only when this login finds status 5.
        shouldListenToRefreshErrorNotification = false;

        // 1 = activated, 5 = refresh token error, 0 = initial
        if (FitbitProfile.getInstance().getStatus() == 1) {

            // Active link: fetch every enabled type, each starting from its own last-read date.
            getLatestFitbitEnabledData();
        } else if (FitbitProfile.getInstance().getStatus() == 5){
            shouldListenToRefreshErrorNotification = true;

            // Lets any registered screen react to the refresh-token error; no data is fetched in
            // this case.
            Intent intent = new Intent (REFRESH_TOKEN_ERROR_NOTIFICATION);
            LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
        } else if (FitbitProfile.getInstance().getStatus() != 0){

            // Any other non-zero status turns imports off and clears the last-read dates, so a
            // later enable starts again from the 93-day window in getBaseDate.
            FitbitProfile.getInstance().disableFitbitImportSettings();
            clearAllFitbitLastReadDate();
        }


    }

    private void processAfterLogout(){
        clearFitbitCredentials();
    }


    /**
     * Drops the cached header, turns off imports in FitbitProfile and empties all four last-read
     * dates.
     */
    private void clearFitbitCredentials(){
        fitbitProperty = null;
        FitbitProfile.getInstance().disableFitbitImportSettings();

        clearAllFitbitLastReadDate();
    }

    /**
     * Drops the cached header and cancels every request registered in requestsMap. A cancelled
     * request that then reaches RequestHandler marked REQUEST_CANCELLED is ignored.
     */
    public void processBeforeAppGoesBackground(){
        fitbitProperty = null;
        WebServiceManager.cancelAllServerRequests(requestsMap);
    }

    /**
     * Called after the server confirms disable-all; does the same cleanup as logout.
     */
    public void processDisableAllSuccessResponseFromUser(){
        clearFitbitCredentials();
    }

    /**
     * Applies a successful server-side disable locally by removing the type from the profile and
     * emptying its last-read date, so re-enabling it fetches the full 93 days again. An unknown
     * name only reaches removeType.
     */
    public void processDisableSuccessResponseFromUser(String type){
        FitbitProfile.getInstance().removeType(type);
        if (type.equalsIgnoreCase("nutrition")){
            setNutritionLastDate("");
        } else if (type.equalsIgnoreCase("sleep")){
            setSleepLastDate("");
        } else if (type.equalsIgnoreCase("exercise")){
            setExerciseLastDate("");
        } else if (type.equalsIgnoreCase("step")){
            // Steps and distance share this one date, so resetting it covers both.
            setStepsLastDate("");
        }
    }

    public boolean isShouldListenToRefreshErrorNotification() {
        return shouldListenToRefreshErrorNotification;
    }

    public void setShouldListenToRefreshErrorNotification(boolean shouldListenToRefreshErrorNotification) {
        this.shouldListenToRefreshErrorNotification = shouldListenToRefreshErrorNotification;
    }

    /**
     * One fetch per enabled type; names that getFitbitData does not know are skipped.
     */
    private void getLatestFitbitEnabledData(){
        for(final String type: FitbitProfile.getInstance().getEnabledTypesList()){
            getFitbitData(type);
        }
    }

    /**
     * Type names match case-insensitively. "step" starts only the steps request; distance follows
     * from its response.
     */
    private void getFitbitData(final String type){
        if (type.equalsIgnoreCase("nutrition")){
            getFitbitNutrition();
        } else if (type.equalsIgnoreCase("sleep")) {
            getFitbitSleep();
        } else if (type.equalsIgnoreCase("exercise")) {
            getFitbitExercise();
        } else if (type.equalsIgnoreCase("step")) {
            getFitbitSteps();

        }
    }

    /**
     * The range runs from getBaseDate's start to today, in the Fitbit date-range form.
     */
    private void getFitbitNutrition(){
        String lastDate = getNutritionLastDate();
        Calendar today = CommonUtils.getTodayCalendar();

        NetworkRequest request= getFitbitNutritionRequest(getStringWithDashFromCalendar(getBaseDate(lastDate)), getStringWithDashFromCalendar(today));
        // Registered under the same name the request carries, so RequestHandler can remove it when
        // the answer arrives.
        WebServiceManager.addServerRequest(requestsMap, "getFitbitNutritionRequest", request);
    }

    private void getFitbitSleep(){
        NetworkRequest request= getFitbitSleepRequest(getStringWithDashFromCalendar(getBaseDate(getSleepLastDate())));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitSleepRequest", request);
    }

    private void getFitbitSteps(){
        String lastDate = getStepsLastDate();
        Calendar today = CommonUtils.getTodayCalendar();

        NetworkRequest request= getFitbitStepsRequest(getStringWithDashFromCalendar(getBaseDate(lastDate)), getStringWithDashFromCalendar(today));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitStepsRequest", request);
    }
    /**
     * Second half of the steps sync, called from processCorrectResponse after steps are saved. It
     * reads the steps last-read date, which has not moved yet, so its range matches the steps
     * request.
     */
    private void getFitbitDistance(){
        String lastDate = getStepsLastDate();
        Calendar today = CommonUtils.getTodayCalendar();

        NetworkRequest request= getFitbitDistanceRequest(getStringWithDashFromCalendar(getBaseDate(lastDate)), getStringWithDashFromCalendar(today));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitDistanceRequest", request);
    }

    private void getFitbitExercise(){
        NetworkRequest request= getFitbitExerciseRequest(getStringWithDashFromCalendar(getBaseDate(getExerciseLastDate())));
        WebServiceManager.addServerRequest(requestsMap, "getFitbitExerciseRequest", request);
    }

    /**
     * Start of the next fetch window. With no saved date it is 93 days before today. With a saved
     * date it is the earlier of that date and 30 days ago, so the last 30 days are fetched again
     * whenever a date is saved. For example, a last read 5 days ago gives 30 days ago, and one 40
     * days ago stays at 40 days ago.
     */
    private Calendar getBaseDate(final String lastDate){
        Calendar today = CommonUtils.getTodayCalendar();
        Calendar baseDate = null;
        // if no data has been saved
        if (lastDate.length() == 0){
            baseDate = (Calendar)today.clone();
            //set 93 days earlier
            baseDate.add(Calendar.DAY_OF_MONTH, -93);
        } else {
            //start day to be set to min(30 days ago, start date saved)
            baseDate = getDateCalendarFromStringWithDash(lastDate);

            Calendar oldestMonth = (Calendar)today.clone();
            oldestMonth.add(Calendar.DAY_OF_MONTH, -30);
            // True when the saved date is more recent than 30 days ago; the 30-day mark then wins.
            if (oldestMonth.before(baseDate)){
                baseDate = oldestMonth;
            }
        }

        return baseDate;
    }

    /**
     * Dispatches a successful body by request name. Every branch parses JSON; a malformed body is
     * printed and otherwise ignored, so that type's last-read date stays where it was.
     */
    private void processCorrectResponse(final String str, final String requestType){
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "processCorrectResponse requestType->"+requestType);

        if (requestType.equalsIgnoreCase("getFitbitNutritionRequest")){
            JSONObject response = null;
            try
            {
                response = new JSONObject(str);

                // opt returns null when the key is missing, so a body without the list still moves
                // the date forward below.
                JSONArray dataList = response.optJSONArray("foods-log-caloriesIn");

                if (dataList != null) {
                    saveNutritionDataToNotesDb(dataList);
                }

                Calendar today = CommonUtils.getTodayCalendar();
                // Today becomes the saved date, but getBaseDate still reaches back 30 days, so
                // recent days that change on the device are picked up again.
                setNutritionLastDate(getStringWithDashFromCalendar(today));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else if (requestType.equalsIgnoreCase("getFitbitSleepRequest")){
            JSONObject response = null;
            try
            {
                response = new JSONObject(str);
                JSONArray dataList = response.optJSONArray("sleep");

                // Both the list and pagination must be present; otherwise nothing is saved and the
                // sleep date does not move.
                if (dataList != null) {

                    JSONObject pagination = response.optJSONObject("pagination");
                    if (pagination != null) {
                        processSleepData(pagination, dataList);
                    }
                }


            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else if (requestType.equalsIgnoreCase("getFitbitStepsRequest")){
            JSONObject response = null;
            try
            {
                response = new JSONObject(str);

                JSONArray dataList = response.optJSONArray("activities-steps");

                // Distance is requested even when the step list is missing, because the steps
                // last-read date is set only in the distance branch.
                if (dataList != null){
                    saveStepsDataToNotesDb(dataList);
                }
                // step 2
                getFitbitDistance();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        } else if (requestType.equalsIgnoreCase("getFitbitDistanceRequest")){
            JSONObject response = null;
            try
            {
                response = new JSONObject(str);

                JSONArray dataList = response.optJSONArray("activities-distance");

                if (dataList != null){
                    saveStepsDistanceToNotesDb(dataList);
                }


                Calendar today = CommonUtils.getTodayCalendar();
                // Advancing the date only here, after distance, means a failed distance request
                // leaves both steps and distance to be fetched again from the old date.
                setStepsLastDate(getStringWithDashFromCalendar(today));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }  else if (requestType.equalsIgnoreCase("getFitbitExerciseRequest")){
            JSONObject response = null;
            try
            {
                response = new JSONObject(str);
                JSONObject pagination = response.optJSONObject("pagination");

                JSONArray dataList = response.optJSONArray("activities");

                //if there is data
                if (pagination != null && dataList != null) {
                    // Exercise, like sleep, needs both pagination and the activities list before
                    // anything is saved.
                    processExerciseData(pagination, dataList);
                }


            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only logs the request name; no saved state changes, so the next sync fetches the same range
     * again.
     */
    private void processErrorResponse(final String requestType, final int httpStatus){
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "processErrorResponse requestType->"+requestType);
    }


    /**
     * Writes each day's calories into that day's note as one entry of type 3, creating the
     * lifestyle part or the note itself when either is missing. Re-running over the same days
     * overwrites that entry instead of adding another.
     */
    private void saveNutritionDataToNotesDb(JSONArray dataList){
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "saveNutritionDataToNotesDb");

        NewDatabaseUtilities ndb = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        JSONObject calories;
        int nutrition_calories = 0;
        for (int i = 0; i < dataList.length(); i++) {
            calories = dataList.optJSONObject(i);
            // optInt also accepts numeric strings, so a value of "1850" becomes 1850; a missing or
            // non-numeric value gives 0.
            nutrition_calories = calories.optInt("value");
            String calendarStr = calories.optString("dateTime");
            // Days with 0 calories are skipped, so no empty note is created for them, and an
            // existing entry for such a day keeps its old value.
            if (calories.optInt("value") > 0) {
                Calendar dayCal = getDateCalendarFromStringWithDash(calendarStr);
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dayCal);
                Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
                if (note != null) {
                    Lifestyle l = note.getLifestyleNote();
                    if (l != null) {
                        boolean fbNutritionFound = false;
                        ArrayList<Nutrition> nutritionList = l.getNutritionNoteList();
                        // Only the first type-3 entry is updated; entries of other types in the
                        // same list stay untouched.
                        for (Nutrition nutrition : nutritionList) {
                            // type 3 is the Fitbit entry
                            if (nutrition.getType() == 3) {
                                nutrition.setCalories(nutrition_calories);
                                fbNutritionFound = true;
                                break;
                            }
                        }

                        if (!fbNutritionFound) {
                            Nutrition nn = new Nutrition();
                            nn.setProperties(nutrition_calories, 3);
                            nutritionList.add(nn);
                        }

                    } else {
                        // A note without a lifestyle part gets a new one attached before the entry
                        // is added to its list.
                        l = new Lifestyle();
                        note.modifyLifestyleNote(l);

                        Nutrition nn = new Nutrition();
                        nn.setProperties(nutrition_calories, 3);
                        ArrayList<Nutrition> nutritionNoteList = l.getNutritionNoteList();
                        nutritionNoteList.add(nn);
                    }

                    ndb.updateNote(note);
                } else {
                    // With no note for the day, the lifestyle part is built first, then a new note
                    // for yyyymmdd is inserted instead of updated.
                    Lifestyle l = new Lifestyle();
                    Nutrition nn = new Nutrition();
                    nn.setProperties( nutrition_calories, 3);
                    l.getNutritionNoteList().add(nn);

                    note = new Ptnotes2();
                    note.setYyyymmdd(yyyymmdd);
                    note.modifyLifestyleNote(l);
                    ndb.insertNote(note);
                }

            }
        }
    }

    /**
     * Same day-by-day upsert as nutrition, storing the daily step count in the single type-3 Step
     * entry.
     */
    private void saveStepsDataToNotesDb(JSONArray dataList){
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "saveStepsDataToNotesDb");

        NewDatabaseUtilities ndb = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        JSONObject responseDaySteps;
        int daySteps = 0;
        for (int i = 0; i < dataList.length(); i++) {
            responseDaySteps = dataList.optJSONObject(i);
            daySteps = responseDaySteps.optInt("value");
            String calendarStr = responseDaySteps.optString("dateTime");
            // Days with zero steps are skipped, so days with no recorded steps create no notes.
            if (responseDaySteps.optInt("value") > 0) {
                Calendar dayCal = getDateCalendarFromStringWithDash(calendarStr);
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dayCal);
                Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
                if (note != null) {
                    Lifestyle l = note.getLifestyleNote();
                    if (l != null) {
                        boolean fbStepsFound = false;
                        ArrayList<Step> stepList = l.getStepNoteList();
                        for (Step step : stepList) {
                            // The count goes into the same type-3 Step entry that
                            // saveStepsDistanceToNotesDb fills with distance, so a day ends with
                            // one entry holding both values.
                            if (step.getType() == 3) {
                                step.setCount(daySteps);
                                fbStepsFound = true;
                                break;
                            }
                        }

                        if (!fbStepsFound) {
                            Step nn = new Step();
                            nn.setProperties( daySteps, 3);
                            stepList.add(nn);
                        }

                    } else {
                        l = new Lifestyle();
                        note.modifyLifestyleNote(l);

                        Step nn = new Step();
                        nn.setProperties( daySteps, 3);
                        ArrayList<Step> stepNoteList = l.getStepNoteList();
                        stepNoteList.add(nn);
                    }

                    ndb.updateNote(note);
                } else {
                    Lifestyle l = new Lifestyle();
                    Step nn = new Step();
                    nn.setProperties( daySteps, 3);
                    l.getStepNoteList().add(nn);

                    note = new Ptnotes2();
                    note.setYyyymmdd(yyyymmdd);
                    note.modifyLifestyleNote(l);
                    ndb.insertNote(note);
                }

            }
        }
    }

    /**
     * Stores daily distance in the type-3 Step entry beside the step count; values arrive in
     * kilometres and are saved in miles.
     */
    private void saveStepsDistanceToNotesDb(JSONArray dataList){
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "saveStepsDistanceToNotesDb");

        NewDatabaseUtilities ndb = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        JSONObject responseDaySteps;
        double dayKms = 0;
        for (int i = 0; i < dataList.length(); i++) {
            responseDaySteps = dataList.optJSONObject(i);
            dayKms = responseDaySteps.optDouble("value");
            String calendarStr = responseDaySteps.optString("dateTime");
            // optDouble gives NaN for a missing value, and NaN > 0 is false, so such days are
            // skipped just like zero days.
            if (dayKms > 0) {
                // kilometres to miles
                double milesVal = dayKms*0.621371;
                // For example, 8 km gives a miles value of 8 × 0.621371 = 4.970968, which is saved
                // as a float.
                Calendar dayCal = getDateCalendarFromStringWithDash(calendarStr);
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dayCal);
                Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
                if (note != null) {
                    Lifestyle l = note.getLifestyleNote();
                    if (l != null) {
                        boolean fbStepsFound = false;
                        ArrayList<Step> stepList = l.getStepNoteList();
                        for (Step step : stepList) {
                            if (step.getType() == 3) {
                                step.setDistance((float)milesVal);
                                fbStepsFound = true;
                                break;
                            }
                        }

                        // A day with distance but no step entry yet gets a Step that carries only
                        // distance and type 3; a later steps sync fills in its count.
                        if (!fbStepsFound) {
                            Step nn = new Step();
                            nn.setDistance((float)milesVal);
                            nn.setType(3);
                            stepList.add(nn);
                        }

                    } else {
                        l = new Lifestyle();
                        note.modifyLifestyleNote(l);

                        Step nn = new Step();
                        nn.setDistance((float)milesVal);
                        nn.setType(3);
                        ArrayList<Step> stepNoteList = l.getStepNoteList();
                        stepNoteList.add(nn);
                    }

                    ndb.updateNote(note);
                } else {
                    Lifestyle l = new Lifestyle();
                    Step nn = new Step();
                    nn.setDistance((float)milesVal);
                    nn.setType(3);
                    l.getStepNoteList().add(nn);

                    note = new Ptnotes2();
                    note.setYyyymmdd(yyyymmdd);
                    note.modifyLifestyleNote(l);
                    ndb.insertNote(note);
                }

            }
        }
    }

    /**
     * Upserts one page of sleep logs into notes, matched by log id. It then either asks for the
     * next page or ends the sync by saving today as the sleep date.
     */
    private void processSleepData(final JSONObject pagination, final JSONArray dataList){
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "processSleepData");

        NewDatabaseUtilities ndb = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        String lastReadDate = "";
        JSONObject responseDaySleep;

        for (int i = 0; i < dataList.length(); i++) {
            responseDaySleep = dataList.optJSONObject(i);
            String dateOfSleepStr = responseDaySleep.optString("dateOfSleep");

            // With ascending order, the last item holds the newest date on this page; it is saved
            // as the restart point while more pages follow.
            if (i == dataList.length() - 1){
                //the last date to save to, then update when the pagination has no next value.
                lastReadDate = dateOfSleepStr;
            }

            String startTimeStr = responseDaySleep.optString("startTime");
            String endTimeStr = responseDaySleep.optString("endTime");
            String logId = responseDaySleep.optString("logId");
            int minutesAsleep = responseDaySleep.optInt("minutesAsleep");

            Calendar sleepStartCal = getDateTimeCalendarFromStringWithDash(startTimeStr);
            Calendar sleepEndCal = getDateTimeCalendarFromStringWithDash(endTimeStr);

            Sleep sleep = new Sleep(sleepStartCal, sleepEndCal, 3);
            // minutesAsleep is in minutes, so 420 becomes 25200 seconds.
            sleep.setFbDuration(minutesAsleep * 60); //in seconds
            sleep.setFbLogId(logId);

            // The note day comes from dateOfSleep, not from startTime, so a night that starts
            // before midnight is filed under the date the log reports.
            Calendar dayCal = getDateCalendarFromStringWithDash(dateOfSleepStr);
            int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(dayCal);
            Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
            if (note != null) {
                Lifestyle l = note.getLifestyleNote();
                if (l != null) {
                    //look for fitbit entries with same fb_log_id. If found, then replace it.
                    String key = sleep.getFbLogId();
                    boolean fbSleepLogIdFound = false;
                    ArrayList<Sleep> sleepNoteList = l.getSleepNoteList();
                    for (Sleep um_sleep : sleepNoteList) {
                        // A match needs type 3 and the same log id, ignoring case. The matched
                        // entry takes the new start, end and duration, so a repeated sync does not
                        // add the same night twice.
                        if (um_sleep.getType() == 3 && key.equalsIgnoreCase(um_sleep.getFbLogId())) {
                            um_sleep.setStartDateTime(sleep.getStartDateTime());
                            um_sleep.setEndDateTime(sleep.getEndDateTime());
                            um_sleep.setFbDuration(sleep.getFbDuration());
                            fbSleepLogIdFound = true;
                            break;
                        }
                    }

                    if (!fbSleepLogIdFound) {
                        sleepNoteList.add(sleep);
                    }

                } else {
                    l = new Lifestyle();
                    ArrayList<Sleep> sleepNoteList = l.getSleepNoteList();
                    sleepNoteList.add(sleep);
                    note.modifyLifestyleNote(l);
                }

                ndb.updateNote(note);
            } else {
                Lifestyle l = new Lifestyle();
                ArrayList<Sleep> sleepNoteList = l.getSleepNoteList();
                sleepNoteList.add(sleep);

                note = new Ptnotes2();
                note.modifyLifestyleNote(l);
                note.setYyyymmdd(yyyymmdd);

                ndb.insertNote(note);
            }
        }

        //process next
        //if there is next
        String nextHttp = pagination.optString("next");
        // A non-empty next URL means more pages: the next request is sent and this page's last
        // date is saved, so an interrupted sync resumes from there. With no next page, even after
        // an empty page, today is saved instead.
        if (nextHttp.length()>0){
            getFitbitSleepNextLogsRequest(nextHttp);
        } else {
            lastReadDate = getStringWithDashFromCalendar(CommonUtils.getTodayCalendar());
        }

        setSleepLastDate(lastReadDate);
    }

    /**
     * Records each activity's type id and name through FitbitExerciseDBHelper, then upserts the
     * activity, matched by log id, into the note for the day it started. Paging and the saved date
     * work as in processSleepData.
     */
    private void processExerciseData(final JSONObject pagination, final JSONArray dataList ){
        DisplayLogger.instance().debugLog(true, "***** FitbitServiceEngine", "processExerciseData");

        NewDatabaseUtilities ndb = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        //save to db
        String lastReadDate = "";

        for (int i=0; i<dataList.length(); i++){
            final JSONObject responseDayExercise = dataList.optJSONObject(i);
            String acivityTypeIdStr = responseDayExercise.optString("activityTypeId");
            String acivityTypeNameStr = responseDayExercise.optString("activityName");
            String logIdStr = responseDayExercise.optString("logId");
            float duration = (float)responseDayExercise.optDouble("duration");

            // The activity type is recorded for every log, whether or not its start time parses
            // further down.
            if (FitbitExerciseDBHelper.isExercisePresent(acivityTypeIdStr)){
                FitbitExerciseDBHelper.updateExercise(acivityTypeIdStr, acivityTypeNameStr);
            } else {
                FitbitExerciseDBHelper.insertExercise(acivityTypeIdStr, acivityTypeNameStr);
            }

            String startTimeStr = responseDayExercise.optString("startTime");

            // Unlike sleep, the saved value is the full startTime string.
            // getDateCalendarFromStringWithDash reads only its leading yyyy-MM-dd part, because
            // parse ignores text after the pattern.
            if (i == dataList.length() - 1){
                //the last date to save to, then update when the pagination has no next value.
                lastReadDate = startTimeStr;
            }

            Calendar excersizeStartCal = getDateTimeCalendarFromStringWithDash(startTimeStr);

            // A log whose start time cannot be parsed is not written to notes, though it still
            // counts for the last-read date above.
            if (excersizeStartCal != null){
                // For example, a duration of 1800000 ms gives 30 minutes; calories are read as a
                // double and cast to float.
                Exercise exercise = new Exercise();
                // duration is in milliseconds, stored as minutes
                exercise.setPropertiesForFitbit(logIdStr, acivityTypeIdStr, duration/60000.0F, (float)responseDayExercise.optDouble("calories"), 3);
                exercise.setName(acivityTypeNameStr);

                // The note day is the start time's calendar day in the device time zone.
                int yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(excersizeStartCal);
                Ptnotes2 note = Ptnotes2.getNotesForDay(yyyymmdd);
                if (note != null) {
                    Lifestyle l = note.getLifestyleNote();
                    if (l != null) {
                        //look for fitbit entries with same fb_log_id. If found, then replace it.
                        boolean fbSleepLogIdFound = false;
                        ArrayList<Exercise> exerciseNoteList = l.getExerciseNoteList();

                        for (Exercise um_exercise: exerciseNoteList){
                            // Same log-id match as sleep; the existing entry takes the new
                            // minutes, calories, activity id and name.
                            if (um_exercise.getType() == 3 && logIdStr.equalsIgnoreCase(um_exercise.getFbLogId())) {
                                um_exercise.setMinutes(exercise.getMinutes());
                                um_exercise.setCalories(exercise.getCalories());
                                um_exercise.setFbActId(exercise.getFbActId());
                                um_exercise.setName(exercise.getName());
                                fbSleepLogIdFound = true;
                                break;
                            }
                        }

                        if (!fbSleepLogIdFound) {
                            exerciseNoteList.add(exercise);
                        }

                    } else {
                        l = new Lifestyle();
                        l.getExerciseNoteList().add(exercise);
                    }

                    // Called whether the lifestyle part was found or newly made, so the note holds
                    // l before updateNote.
                    note.modifyLifestyleNote(l);

                    ndb.updateNote(note);
                } else {
                    Lifestyle l = new Lifestyle();
                    l.getExerciseNoteList().add(exercise);

                    note = new Ptnotes2();
                    note.modifyLifestyleNote(l);
                    note.setYyyymmdd(yyyymmdd);

                    ndb.insertNote(note);
                }
            }
        }

        //process next
        //if there is next
        String nextHttp = pagination.optString("next");
        // Same paging rule as sleep: request the next page and save the last start time, or save
        // today when no pages remain.
        if (nextHttp.length()>0){
            getFitbitExerciseNextRequest(nextHttp);
        } else {
            lastReadDate = getStringWithDashFromCalendar(CommonUtils.getTodayCalendar());
        }

        setExerciseLastDate(lastReadDate);
    }

    /**
     * Emptying all four dates makes every type start again from 93 days back on its next fetch.
     */
    public void clearAllFitbitLastReadDate(){
        setNutritionLastDate("");
        setSleepLastDate("");
        setExerciseLastDate("");
        setStepsLastDate("");
    }

    /**
     * Each type has its own preference key; an unset key reads as an empty string, which
     * getBaseDate treats as never read.
     */
    private String getNutritionLastDate(){
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_nutrition_last_read_date");
    }

    private void setNutritionLastDate (final String lastDate){
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_nutrition_last_read_date", lastDate);
    }

    private String getSleepLastDate(){
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_sleep_last_read_date");
    }

    private void setSleepLastDate (final String lastDate){
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_sleep_last_read_date", lastDate);
    }

    private String getExerciseLastDate(){
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_exercise_last_read_date");
    }

    private void setExerciseLastDate (final String lastDate){
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_exercise_last_read_date", lastDate);
    }

    /**
     * Read by both the steps request and the distance request that follows it.
     */
    private String getStepsLastDate(){
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("fitbit_steps_last_read_date");
    }

    private void setStepsLastDate (final String lastDate){
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("fitbit_steps_last_read_date", lastDate);
    }

    /**
     * Formats as yyyy-MM-dd with Locale.US, so the digits stay ASCII in API paths and saved dates.
     */
    public static String getStringWithDashFromCalendar(Calendar calendar){
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.DEFAULT, Locale.US);
        sdf.applyPattern("yyyy-MM-dd");
        return sdf.format(calendar.getTime());
    }

    /**
     * Parses yyyy-MM-dd in the default time zone into a Calendar at local midnight of that day.
     * Text after the date is ignored, and a string that cannot be parsed, including an empty one,
     * returns null.
     */
    public static Calendar getDateCalendarFromStringWithDash(final String strDate){
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance();
        sdf.applyPattern("yyyy-MM-dd");

        try {
            Date date = sdf.parse(strDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks a pattern by content: a string containing "Z" or "+08:00" uses the form with
     * milliseconds, and anything else uses the form with seconds only. The suffix is matched as
     * fixed text, not read as an offset.
     */
    public static Calendar getDateTimeCalendarFromStringWithDash(final String strDate){


        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateTimeInstance();
        if (strDate.contains("Z")) {
            sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        } else if (strDate.contains("+08:00")) {
            sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+08:00'");
        } else {
            sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ss");
        }

        // With the default zone set, the parsed wall-clock time is taken as the device's local
        // time.
        sdf.setTimeZone(TimeZone.getDefault());

        // A failed parse falls to a null return through either catch, so callers must handle null.
        try {
            Date date = sdf.parse(strDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        } catch (android.net.ParseException e) {
            e.printStackTrace();
            return null;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }
}
