/*
 * Stands in for com.amazonaws.tvmclient.AmazonTVMClient of the AWS token vending machine client (not
 * served by a registry), with the members AmazonClientManager calls: registers this install with the
 * token vending machine (a random device id and secret key), then asks it for temporary S3 credentials
 * with a request signed by that key, and keeps them in the given SharedPreferences.
 */
package com.amazonaws.tvmclient;

import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AmazonTVMClient {

    private final SharedPreferences sharedPreferences;
    private final String endpoint;
    private String uid;
    private String key;

    public AmazonTVMClient(SharedPreferences sharedPreferences, String endpoint, boolean useSSL) {
        this.sharedPreferences = sharedPreferences;
        this.endpoint = useSSL && endpoint.startsWith("http://") ? "https://" + endpoint.substring(7) : endpoint;
    }

    /**
     * The device id and key live only in this object's fields, and a new pair is registered on
     * every call. The token vending machine client instead keeps them in the SharedPreferences and
     * skips registration once they are stored. getToken on an instance that was never registered
     * fails with a 500 Response.
     */
    public Response anonymousRegister() {
        uid = randomHex();
        key = randomHex();
        return get("/registerdevice?uid=" + uid + "&key=" + key);
    }

    /** timeOffset: device time minus server time, in milliseconds. */
    public Response getToken(long timeOffset) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = format.format(new Date(new Date().getTime() - timeOffset));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(timestamp.getBytes("UTF-8"))) {
                signature.append(String.format("%02x", b));
            }
            Response response = get("/gettoken?uid=" + uid + "&timestamp=" + URLEncoder.encode(timestamp, "UTF-8")
                    + "&signature=" + signature);
            if (response.requestWasSuccessful()) {
                JSONObject credentials = new JSONObject(response.getResponseMessage());
                SimpleDateFormat expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                expiration.setTimeZone(TimeZone.getTimeZone("UTC"));
                AmazonSharedPreferencesWrapper.storeCredentialsInSharedPreferences(sharedPreferences,
                        credentials.getString("accessKey"), credentials.getString("secretKey"),
                        credentials.getString("securityToken"),
                        expiration.parse(credentials.getString("expirationDate")).getTime());
            }
            return response;
        } catch (Exception e) {
            return new Response(500, e.toString());
        }
    }

    private Response get(String request) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint + request).openConnection();
            connection.setConnectTimeout(30000);
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new Response(code, body.toString("UTF-8"));
        } catch (Exception e) {
            return new Response(500, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String randomHex() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
