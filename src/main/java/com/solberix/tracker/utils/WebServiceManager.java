/*
 * Builds the addresses and form bodies for server, storage and backup calls, and starts each call
 * asynchronously. Every request method creates a NetworkRequest tied to the caller's Handler,
 * hands it a GeneralHttpClient holding the URL, optional body, HTTP verb and a tag, executes it at
 * once and returns the running request. Callers can keep those requests in a map through
 * addServerRequest, then cancel one by key or all at once. Each address built on the host server,
 * except the time check, carries the auth token from UserAccountEngine in its query string, and
 * convertServerStringTimeToDate turns an HTTP-style date string into a Date.
 */
package com.solberix.tracker.utils;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.solberix.tracker.engines.UserAccountEngine;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

public class WebServiceManager {

    /**
     * Evaluated once, when the class is initialised, so the time-check address keeps the host that
     * CommonUtils reported at that moment.
     */
    private static final String URL_GET_SERVER_TIME = CommonUtils.getHostServer() + "timecheck";

    public static NetworkRequest getExerciseListVersion(Handler handler) {
        // Assembled as storage host, slash, bucket, then the fixed object path; unlike most calls
        // here it uses neither the host server nor a token.
        final String urlToDownloadVersion = CommonUtils.getS3Host() + "/" + CommonUtils.getBucket() +
                "/exercise_list/info.json";
        DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getExerciseListVersion->");
        final NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(urlToDownloadVersion, null, "GET", "getExerciseListVersion");
        task.execute(theClient);

        return task;
    }

    /**
     * Logs, then delegates to downloadURL, so the address must already be complete, and the
     * request carries the downloadURL tag instead of its own.
     */
    public static NetworkRequest getExerciseList(String urlToDownload, Handler handler) {
        DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getExerciseList->");

        return downloadURL(urlToDownload, handler);
    }

    public static NetworkRequest requestCustomExercise(String name, float met, String metNote, Handler handler) {
        String tag = "requestCustomExercise";
        // The token is concatenated as returned, while name and metNote are percent-encoded with
        // Uri.encode; met goes through float-to-string conversion, so 3.5f is sent as "3.5".
        String urlToDownload = "api/v2/custom_exercise_requests.json?token=" + UserAccountEngine.getAuthToken();
        String completeUrl = CommonUtils.getHostServer() + urlToDownload;
        String payload = "custom_exercise_request[name]=" + Uri.encode(name) +
                "&custom_exercise_request[met]=" + met +
                "&custom_exercise_request[met_note]=" + Uri.encode(metNote);

        final NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(completeUrl, payload, "POST", tag);
        task.execute(theClient);

        return task;
    }

    public static NetworkRequest getDaysArticle(int days, Handler handler) {
        // %s formats the int through its string form, so days 45 produces until_day=45 in the
        // query.
        String urlToDownload = String.format("api/v2/recent_pregnancy_day_articles.json?token=%s&until_day=%s", UserAccountEngine.getAuthToken(), days);
        String completeUrl = CommonUtils.getHostServer() + urlToDownload;
        // Now we have built up the complete url lets make the request
        DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getDaysArticle->");
        final NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(completeUrl, null, "GET", "getDaysArticle");
        task.execute(theClient);

        return task;
    }

    public static NetworkRequest getCurrentWeekArticle(int week, Handler handler) {
        String urlToDownload;
        urlToDownload = String.format("api/v2/pregnancy_week_article.json?token=%s&week=%s", UserAccountEngine.getAuthToken(), week);
        final String completeUrl = CommonUtils.getHostServer() + urlToDownload;
        // Now we have built up the complete url lets make the request
        DisplayLogger.instance().debugLog(true, "WebServiceManager", "---getCurrentWeekArticle->");
        final NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(completeUrl, null, "GET", "getCurrentWeekArticle");
        task.execute(theClient);

        return task;
    }

    /**
     * Uses the address exactly as given, with no host prefix and no token, under a fixed tag.
     */
    public static NetworkRequest downloadURL(String urlToDownload, Handler handler) {
        final NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(urlToDownload, null, "GET", "downloadURL");
        task.execute(theClient);

        return task;
    }

    public static NetworkRequest getS3ServerTime(Handler handler) {
        return getS3ServerTime(handler, "getS3ServerTime");
    }

    public static NetworkRequest getS3ServerTime(Handler handler, String tag) {
        final NetworkRequest task = new NetworkRequest(handler);
        // A HEAD request against the timecheck address, so only the status and headers come back,
        // never a body.
        GeneralHttpClient theClient = new GeneralHttpClient(URL_GET_SERVER_TIME, null, "HEAD", tag);
        task.execute(theClient);

        return task;
    }

    /**
     * Same HEAD pattern as the time check, but against an address and tag chosen by the caller.
     */
    public static NetworkRequest pingServerIfReachable(Handler handler, String urlToPing, String tag) {
        final NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(urlToPing, null, "HEAD", tag);
        task.execute(theClient);

        return task;
    }

    public static NetworkRequest listBackups(Handler handler) {
        // The address already holds a query parameter, so the token is joined with '&';
        // getBackupUrl and postBackupInfo begin their query with '?' instead.
        String address = CommonUtils.getHostServer() + "backups.json?count15=1";
        String token = "token=" + UserAccountEngine.getAuthToken();

        address += '&';
        address += token;
        NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(address, null, "GET", "listBackups");
        task.execute(theClient);

        return task;
    }

    /**
     * Fetches whatever complete address the caller passes, under the caller's tag, without adding
     * a host or token.
     */
    public static NetworkRequest getBackup(String address, Handler handler, String tag) {
        NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(address, null, "GET", tag);
        task.execute(theClient);

        return task;
    }

    public static NetworkRequest getBackupUrl(String uuid, Handler handler, String tag) {
        // The uuid is inserted as given, between the backups path and the .json suffix.
        String address = CommonUtils.getHostServer() + "backups/" + uuid + ".json";
        String token = "token=" + UserAccountEngine.getAuthToken();
        // Append the auth token as the query string
        address += '?';
        address += token;

        NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(address, null, "GET", tag);
        task.execute(theClient);

        return task;
    }

    public static NetworkRequest getXmlFromCopycatFile(String address, Handler handler) {
        NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient client = new GeneralHttpClient(address, null, "GET", "getXmlFromCopycatFile");
        task.execute(client);

        return task;
    }

    public static NetworkRequest postBackupInfo(String backupLabel, String zipPath, Handler handler) throws UnsupportedEncodingException,
            IllegalCharsetNameException {
        // File.length() yields 0 when the path does not exist, so a missing zip is reported with
        // size 0 instead of failing here.
        File file = new File(zipPath);
        String mDevicemodel = Build.MANUFACTURER + " " + Build.MODEL;
        String address = CommonUtils.getHostServer() + "backups.json";
        String payload = "";
        String token = "token=" + UserAccountEngine.getAuthToken();
        // Each value is form-encoded as UTF-8, so spaces become '+' and a device name "Maker Phone
        // 5" is sent as "Maker+Phone+5"; fields are joined with '&', and the token travels in the
        // query string rather than the body.
        payload = "backup[item_file_size]=" + URLEncoder.encode(Long.toString(file.length()), "UTF-8") + '&';
        payload += "backup[name]=" + URLEncoder.encode(backupLabel, "UTF-8") + '&';
        payload += "backup[device_name]=" + URLEncoder.encode(mDevicemodel, "UTF-8");

        address += '?';
        address += token;
        NetworkRequest task = new NetworkRequest(handler);
        GeneralHttpClient theClient = new GeneralHttpClient(address, payload, "POST", "postBackupInfo");
        task.execute(theClient);

        return task;
    }

    public static NetworkRequest sendRemoteDevice(String gcmRegistrationId, String appId, Handler handler) {
        // Stays null if anything throws before the task is created; the exception is printed and
        // null is returned, so callers must check the result.
        NetworkRequest task = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "sendRemoteDevice->");
            String address = CommonUtils.getHostServer() + "api/v2/remote_devices.json";
            address += '?';
            address += "token=";
            address += UserAccountEngine.getAuthToken();
            String payload = "";
            // Only the registration id is URL-encoded; appId is appended as given, and the
            // operating system and environment fields are fixed values.
            payload += "remote_device[token]=" + URLEncoder.encode(gcmRegistrationId, "UTF-8");
            payload += "&remote_device[operating_system]=android";
            payload += "&remote_device[app_id]=" + appId;
            payload += "&remote_device[environment]=0";

            task = new NetworkRequest(handler);
            GeneralHttpClient theClient = new GeneralHttpClient(address, payload, "POST", "sendRemoteDevice");
            task.execute(theClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    public static NetworkRequest deleteRemoteDevice(String deviceAuth, Handler handler) {
        // Same contract as sendRemoteDevice: the exception is printed and null is returned when
        // building or starting the request fails.
        NetworkRequest task = null;
        try {
            DisplayLogger.instance().debugLog(true, "**** Partner Manager", "deleteRemoteDevice->");
            String address = CommonUtils.getHostServer() +
                    String.format("api/v2/remote_devices/%s.json?token=%s", deviceAuth, UserAccountEngine.getAuthToken());

            task = new NetworkRequest(handler);
            GeneralHttpClient theClient = new GeneralHttpClient(address, null, "DELETE", "deleteRemoteDevice");
            task.execute(theClient);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task;
    }

    public static void addServerRequest(Map<String, NetworkRequest> requestMap, String key, NetworkRequest request) {
        // Overwrites any request already stored under the key without cancelling it, so remove the
        // old one first if it must stop.
        requestMap.put(key, request);
    }

    public static void removeServerRequest(Map<String, NetworkRequest> requestMap, String key, boolean mayInterrupt) {
        // Only a key holding a non-null request is cancelled and removed; a key mapped to null
        // stays in the map.
        if (requestMap.containsKey(key)) {
            NetworkRequest request = requestMap.get(key);
            if (request != null) {
                request.cancel(mayInterrupt);
                requestMap.remove(key);
            }
        }
    }

    public static void cancelAllServerRequests(Map<String, NetworkRequest> requestMapRef) {
        // Cancels every non-null request with interruption allowed, then empties the map; the map
        // must not be modified while this loop iterates over it.
        for (NetworkRequest request : requestMapRef.values()) {
            if (request != null) {
                request.cancel(true);
            }
        }
        requestMapRef.clear();
    }

    public static Date convertServerStringTimeToDate(String serverTimeValue) {
        Date dateFound = null;
        // Null or empty input skips parsing and returns null.
        if (serverTimeValue != null && serverTimeValue.length() != 0) {
            // Locale.ENGLISH keeps day and month names parseable on devices set to other
            // languages; the pattern expects day name, comma, day, month abbreviation, year, time
            // and a zone name such as GMT.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            sdf.setTimeZone(new SimpleTimeZone(0, "GMT"));
            try {
                dateFound = sdf.parse(serverTimeValue);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }
        return dateFound;
    }
}
