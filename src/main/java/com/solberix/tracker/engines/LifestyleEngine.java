/*
 * Keeps the exercise list database current. When the language is English, start first imports the
 * bundled asset list if its version is higher than the stored one. It then asks the server for its
 * version and downloads the full list when that is newer. Requests are kept in requestsMap under
 * string tags. RequestHandler sends each successful body, by tag, to processCorrectResponse and
 * then removes the finished request from the map. The stored version in SharedPreferences advances
 * only after replaceContentsWithDataFromServer reports success. stop cancels all pending requests.
 */
package com.solberix.tracker.engines;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.ExercisesSqliteHelper;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestyleEngine {

    private static LifestyleEngine instance;

    /**
     * Maps tag to pending request. The tags "getExerciseListVersion" and "downloadURL" must match
     * the strings that processCorrectResponse checks.
     */
    private Map<String, NetworkRequest> requestsMap;

    private ExercisesSqliteHelper helperInstance;
    private Context context;
    private final static String EXERCISE_STANDARD_VER_INFO_KEY = "exercise_standard_ver_info_key";
    /**
     * Set when the version response arrives and read when the later download response completes,
     * to record which version was imported.
     */
    private int retrievedServerVersion;

    public static LifestyleEngine getInstance() {

        if (instance == null)
            instance = new LifestyleEngine();

        return instance;
    }

    public Map<String, NetworkRequest> getRequestsMap() {
        return requestsMap;
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs it.
     * The first getInstance call must therefore come from a thread that has a Looper, and
     * responses are handled on that thread.
     */
    private final RequestHandler requestHandler = new RequestHandler();

    private LifestyleEngine() {
        requestsMap = new HashMap<>();
        context = CommonUtils.getCommonContext();

        helperInstance = ExercisesSqliteHelper.getInstance();
        helperInstance.getDatabase();
    }

    /**
     * For any other language, neither the asset import nor the server check runs.
     */
    public void start(){
        if(CommonUtils.isLanguageEnglish())
            updateForExerciseList();
    }

    public void stop(){
        //cancel all requests and clean up the map
        WebServiceManager.cancelAllServerRequests(requestsMap);

    }

    /***
     * Imports the default exercise list from the assets into the database
     * @return true  for default exercise list imported
     *         false otherwise
     */
    private boolean importDefaultExerciseList(){

        String jsonContent = "";
        try {
            InputStream stream = context.getAssets().open("exercises/exercises_list.json");
            jsonContent = CommonUtils.convertInputStreamToString(stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return helperInstance.replaceContentsWithDataFromServer(jsonContent);
    }

    private void updateForExerciseList(){

        // import exercise list from assets
        int assetVersion = getAssetsStandardExerciseVersion();
        // Example: an asset version of 3 with a stored version of 2 triggers the import, and the
        // stored version becomes 3 only if the import succeeds. With 2 and 2 the import is
        // skipped. The server check below runs in either case.
        if((assetVersion > getCurrentExerciseVersion()))
        {
            //if import done,
            if(importDefaultExerciseList())
                setCurrentExerciseVersion(assetVersion);
        }

        // try and update from online
        getExerciseListVersionFromServer();

    }

    private void getExerciseListVersionFromServer(){

        DisplayLogger.instance().debugLog(true, "**** LifestyleEngine", "getExerciseListVersionFromServer");

        // When offline, no request is queued and nothing is retried until the next start.
        if(!ApplicationPeriodTrackerLite.hasInternetConnection())
            return;

        NetworkRequest request = WebServiceManager.getExerciseListVersion(requestHandler);
        WebServiceManager.addServerRequest(requestsMap, "getExerciseListVersion", request);

    }

    private void downloadExerciseListFromServer(String url){

        NetworkRequest request = WebServiceManager.getExerciseList(url, requestHandler);
        WebServiceManager.addServerRequest(requestsMap, "downloadURL", request);

    }

    // server could have newer exercise version
    private void processCorrectResponse(String requestTag, String responseString) {

        if (requestTag.equalsIgnoreCase("getExerciseListVersion")) {

            try {
                JSONObject jsonObject = new JSONObject(responseString);
                retrievedServerVersion = jsonObject.getInt("version");
                // Example: a server version of 5 against a stored 3 triggers the download; against
                // a stored 5, nothing happens. A response without "version" or "url" throws and is
                // only logged.
                if (retrievedServerVersion > getCurrentExerciseVersion())
                    downloadExerciseListFromServer(jsonObject.getString("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if (requestTag.equalsIgnoreCase("downloadURL")) {
            //if import done,
            if (helperInstance.replaceContentsWithDataFromServer(responseString))
                setCurrentExerciseVersion(retrievedServerVersion);
        }
        else if (requestTag.equalsIgnoreCase("requestCustomExercise")) {
            // not used
        }
    }

    private void processErrorResponse() {

    }

    /**
     *  Version of the exercise list file
     *  stored in the assets
     */
    private int getAssetsStandardExerciseVersion(){

        // Stays 0 if the asset cannot be opened or parsed, and optInt also gives 0 when "version"
        // is absent. With 0, no import happens unless the stored value is negative.
        int  ver = 0;
        try {
            InputStream stream = context.getAssets().open("exercises/exercises_list_info.json");
            String jsonContent = CommonUtils.convertInputStreamToString(stream);

            JSONObject jsonObject = new JSONObject(jsonContent);
            ver = jsonObject.optInt("version");

            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ver;
    }

    private void setCurrentExerciseVersion(int version){
        //it has been imported to app, then set the new version
        ApplicationPeriodTrackerLite.setIntValueToSharedPreferences(EXERCISE_STANDARD_VER_INFO_KEY, version);
    }

    private int getCurrentExerciseVersion(){
        return ApplicationPeriodTrackerLite.getIntValueFromSharedPreferencesWithEmptyDefault(EXERCISE_STANDARD_VER_INFO_KEY);
    }

    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null){
                return;
            }
            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED){
                return;
            }
            // The message object is expected to be a map that holds "http_status", "request_name"
            // and, on success, "input_stream".
            Map<String, Object> map = (Map<String, Object>) msg.obj;

            int statusCode = Integer.valueOf(map.get("http_status").toString());
            String tag = String.valueOf(map.get("request_name"));
            // Only 200 and 201 count as success. A success with a null body is dropped without
            // processing, but its request is still removed below.
            if (statusCode == 200 || statusCode == 201) {
                if (map.get("input_stream") != null) {
                    String responseString = map.get("input_stream").toString();
                    LifestyleEngine.getInstance().processCorrectResponse(tag, responseString);
                }
            } else {
                LifestyleEngine.getInstance().processErrorResponse();
            }
            // Runs for every message that was not cancelled, whatever the status, so the map keeps
            // only requests that are still pending.
            WebServiceManager.removeServerRequest(LifestyleEngine.getInstance().getRequestsMap(), tag, false);
        }
    }
}
