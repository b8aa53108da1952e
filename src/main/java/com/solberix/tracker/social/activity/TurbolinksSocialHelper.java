/*
 * Static helpers for a web view that handles push notifications. One helper tells whether the page
 * now loaded already shows what a notification points to. Others turn notification data into a
 * query string, append a query string to a URL, and remove "token" parameters from a URI. The
 * methods share no state and need no call order.
 */
package com.solberix.tracker.social.activity;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class TurbolinksSocialHelper {
    
    public static boolean isCurrentLocationShowingNotification(Map<String, String> notificationMap, String currentLocation) {
        if (currentLocation == null || notificationMap== null)
            return false;
        
        boolean isVisiting = false;
        try {
            // A location that cannot be parsed as a URL throws MalformedURLException, which is
            // caught below, so the method returns false.
            URL objURL = new URL(currentLocation);
            String parameters = objURL.getQuery();

            if (notificationMap.get("type").equalsIgnoreCase("profile")) {
                if (currentLocation.contains("profile.php") && parameters != null && queryHasParameter(parameters, "user_id=" + notificationMap.get("user_id")))
                    isVisiting = true;
            } else {
                if (currentLocation.contains("post.php") || currentLocation.contains("comment.php") ||currentLocation.contains("answer.php") || currentLocation.contains("open_page")) {
                    if (parameters != null && queryHasParameter(parameters, "post_id=" + notificationMap.get("post_id")))
                        isVisiting = true;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return isVisiting;
    }

    /**
     * Compares whole pairs as raw, undecoded text, so "user_id=70" does not match "user_id=7" and
     * "user_id=%37" does not match either.
     */
    private static boolean queryHasParameter(String query, String pair) {
        for (String part : query.split("&")) {
            if (part.equals(pair))
                return true;
        }
        return false;
    }
    
    /**
     * Writes key=value pairs in the map's keySet order, joined by "&" with no URL encoding. For
     * example, {a=1, b=2} gives "a=1&b=2" (or "b=2&a=1", depending on the map). A null or empty
     * map gives "".
     */
    public static String getQueryParametersForNotificationVisit(Map<String, String> pushNotification) {
        StringBuilder builder = new StringBuilder();
        
        if (pushNotification != null) {
            for (String key : pushNotification.keySet()) {
                String value = pushNotification.get(key);

                builder.append(key);
                builder.append("=");
                builder.append(value);
                builder.append("&");
            }

            // drop the trailing "&"
            if (builder.toString().length() > 0) {
                // Skipped when nothing was appended, so an empty map cannot cause
                // deleteCharAt(-1).
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        return builder.toString();
    }
    
    public static String getDisconnectPusherJSString() {
        return "javascript: disconnectPusher()";
    }
    
    /**
     * Picks the separator by whether the URL already has a "?". "p.php?x=1" plus "y=2" gives
     * "p.php?x=1&y=2", and "p.php" plus "y=2" gives "p.php?y=2".
     */
    public static String urlStringByAddingQueryString(String urlString, String queryString) {
        if (urlString.contains("?"))
            urlString = urlString + "&" + queryString;
        else
            urlString = urlString + "?" + queryString;

        return urlString;
    }

    /** A builder of the URI with its "token" query parameters taken out; the other parameters stay as they are. */
    public static Uri.Builder uriBuilderWithoutToken(Uri uri) {
        StringBuilder query = new StringBuilder();
        if (uri.getEncodedQuery() != null) {
            for (String pair : uri.getEncodedQuery().split("&")) {
                // Only the text before the first "=" is compared, ignoring case and still in
                // encoded form, so "TOKEN=abc" and a bare "token" are both dropped.
                if (!pair.split("=", 2)[0].equalsIgnoreCase("token")) {
                    query.append(query.length() > 0 ? "&" : "").append(pair);
                }
            }
        }
        // Passing null instead of an empty string means a URI whose only parameter was the token
        // ends up with no query at all.
        return uri.buildUpon().encodedQuery(query.length() > 0 ? query.toString() : null);
    }
}
