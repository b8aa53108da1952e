/*
 * Sends one HTTP request per executeRequest call, configured through the constructor and setters:
 * URL, method name, body, multipart text and image parts, and extra headers. executeRequest opens
 * the connection, sets a User-agent and any extra headers, and hands off to a per-method helper
 * that writes the body and returns the status. It then reads the response according to
 * formatForRequest into a map holding "input_stream" (body text, file name, header value or error
 * body), "http_status" as a string, and "request_name", with decoded images under
 * "bitmap_downloaded". When redirect mode is set, it only logs the redirect target and returns
 * null. In the lite build the constructor installs a shared cookie manager as the process-wide
 * default.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Pair;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.engines.UserAccountEngine;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class GeneralHttpClient {

    public static int REQUEST_CANCELLED = 1;
    public static int REQUEST_FAILED = 2;
    public static int IMPORT_XML_DATABASE = 3;
    public static int S3_BACKUP_UPLOADER = 4;
    public static int S3_COMPANION_BACKUP_UPLOADER = 5;


    /**
     * Compared with matches, which for these plain words acts as exact equality; a value outside
     * the handled set leaves the status at 500.
     */
    private String requestType;
    private String params;
    private String urlString;
    /**
     * Chooses how a successful body is read and is echoed back under "request_name"; it must be
     * non-null for 200 and 201 responses.
     */
    private String formatForRequest;
    private Map<String, String> userParams;
    private Map<String, Object> imageParams;
    private boolean withRedirect;
    private Map<String, String> additionalRequestProperty;

    /**
     * Optional inputs start as null or false, so setters must run before executeRequest;
     * CookieHandler.setDefault changes the cookie handling of every later connection in the
     * process.
     */
    public GeneralHttpClient(String urlString, String params, String requestType, String formatForRequest) {
        this.params = params;
        this.requestType = requestType;
        this.urlString = urlString;
        this.formatForRequest = formatForRequest;
        this.imageParams = null;
        this.userParams = null;
        this.withRedirect = false;
        this.additionalRequestProperty = null;
        if(ApplicationPeriodTrackerLite.isLite()){
            CookieHandler.setDefault(UserAccountEngine.globalCookieManager);

        }
    }

    public void setRedirect(boolean withRedirect) {
        this.withRedirect = withRedirect;
    }

    public void setImageParams(Map<String, Object> imageParams) {
        this.imageParams = imageParams;
    }

    public void setUserParams(Map<String, String> userParams) {
        this.userParams = userParams;
    }

    public void setParameters(String xmlAsString) {
        this.params = xmlAsString;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public void setAdditionalRequestProperty(Map<String, String> additionalRequestProperty) {
        this.additionalRequestProperty = additionalRequestProperty;
    }

    /**
     * Redirect mode casts to HttpsURLConnection, so the URL must be https here; redirects are not
     * followed so the Location header of a 3xx reply can be read and logged.
     */
    public Map<String, Object> executeRequest() throws IOException {
       if(withRedirect){
           HttpsURLConnection connection = (HttpsURLConnection) new URL(urlString).openConnection();

           connection.setInstanceFollowRedirects(false);

           connection.connect();

           int responseCode=connection.getResponseCode();
           String url1 = connection.getHeaderField(0);
           String url2 = connection.getHeaderField("Location");
           DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "response url->" + responseCode);
           DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "header url->" + url1);
           DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "header url->" + url2);

           connection.disconnect();
           return null;
       }
        URL url = new URL(urlString);
        HttpURLConnection urlConnection;

        // Both branches yield an HttpURLConnection; the check looks for "https" anywhere in the
        // URL string and only narrows the cast.
        if (urlString.contains("https")) {
            urlConnection = (HttpsURLConnection) url.openConnection();
        } else {
            urlConnection = (HttpURLConnection) url.openConnection();
        }

        // The app name picks the prefix: one containing "D" or "d" gives "P%20Tracker", otherwise
        // "P%20Tracker%20Lite". The version and a space follow, then the platform's http.agent
        // property, e.g. "P%20Tracker%20Lite/2.1 " plus that property.
        Pair<String, String> titleAndVersion = CommonUtils.getAppSpecificAppNameVersion();
        if (titleAndVersion != null) {
            String titleFormatted = "P%20Tracker%20Lite";
            if (titleAndVersion.first.contains("D") || titleAndVersion.first.contains("d")) {
                titleFormatted = "P%20Tracker";
            }
            String resultString = titleFormatted + "/" + titleAndVersion.second + " ";
            urlConnection.setRequestProperty("User-agent", (resultString + System.getProperty("http.agent")));
        }

        // set additional properties if needed to
        if(additionalRequestProperty != null) {
            // Extra headers are applied after the User-agent and before any helper writes the
            // body.
            Iterator<String> keys = additionalRequestProperty.keySet().iterator();
            while (keys != null && keys.hasNext()) {
                String key = keys.next();
                urlConnection.setRequestProperty(key, additionalRequestProperty.get(key));
            }
        }

        // Only the connect timeout is 30 seconds; no read timeout is set, so reads wait as long as
        // the platform default allows.
        urlConnection.setConnectTimeout(30000);

        Map<String, Object> net_return_data = new HashMap<>();
        // Starts at 500 so an IOException or an unmatched requestType is handled below like a
        // server failure.
        int httpStatus = 500;

        try {
            if (requestType.matches("GET")) {
                httpStatus = getRequest(urlConnection);
            } else if (requestType.matches("HEAD")) {
                httpStatus = headRequest(urlConnection);
            } else if (requestType.matches("POST")) {
                httpStatus = postRequest(urlConnection);
            } else if (requestType.matches("DELETE")) {
                httpStatus = deleteRequest(urlConnection);
            } else if (requestType.matches("PUT")) {
                httpStatus = putRequest(urlConnection);
            } else if (requestType.matches("PUT_IMAGE")) {
                httpStatus = putRequestInMultipart(urlConnection);
            }

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest->" + urlString);
        DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest->" + httpStatus);

        if (this.requestType.matches("HEAD")) {
            // a HEAD request only succeeds when a Date header was returned
            httpStatus = 500;
            // The real response code is discarded; several Date values are joined with no
            // separator.
            for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Date")) {
                    List<String> values = entry.getValue();
                    StringBuilder data = new StringBuilder();
                    for (String value : values) {
                        data.append(value);
                    }
                    net_return_data.put("input_stream", data.toString());
                    httpStatus = 200;
                    break;
                }
            }
            urlConnection.disconnect();
        } else if (httpStatus == 500) {
            urlConnection.disconnect();
            net_return_data.put("input_stream", null);
        } else if (httpStatus == 200 || httpStatus == 201) {
            try {
                InputStream in = urlConnection.getInputStream();
                // The body goes to "temp.zip" in the files dir, replacing any earlier file. The
                // map carries the file name only when writing succeeds.
                if(formatForRequest.equalsIgnoreCase("GET_TTC_SCRIPT")){
                    FileOutputStream outputStream = null;
                    File file = new File(CommonUtils.getCommonContext().getFilesDir().getAbsolutePath()
                            + "/" + "temp.zip");
                    if (file.exists()) {
                        file.delete();
                    }

                    try {
                        outputStream = CommonUtils.getCommonContext().openFileOutput("temp.zip",
                                Context.MODE_PRIVATE);

                        // The body is copied in 1024-byte chunks; a write failure is logged and
                        // rethrown to the outer catch, which stores a null body.
                        byte[] buffer = new byte[1024];

                        int c;
                        while ((c = in.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, c);
                        }
                        outputStream.close();
                        in.close();
                    } catch (IOException e) {
                        Log.e("Exception", "File write failed: " + e.toString());
                        throw e;
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                    net_return_data.put("input_stream", "temp.zip");
                }else if(formatForRequest.equalsIgnoreCase("downloadBitmap")) {
                    // The content is read as a stream and decoded; a stream that cannot be decoded
                    // yields a null bitmap, which is stored as is.
                    Bitmap bitmap = BitmapFactory.decodeStream((InputStream) urlConnection.getContent());
                    net_return_data.put("bitmap_downloaded", bitmap);
                }
                else if(formatForRequest.equalsIgnoreCase("downloadURL") ||
                        formatForRequest.equalsIgnoreCase("getBackup")
                        || formatForRequest.equalsIgnoreCase("getBackupDataForCompanionWithUrl")
                        || formatForRequest.equalsIgnoreCase("getXmlFromCopycatFile")){
                    // These formats keep line breaks by appending "\n" after each line, so "a\nb"
                    // becomes "a\nb\n"; the default branch below joins lines with nothing between
                    // them, giving "ab".
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder data = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        data.append(line); data.append("\n"); line = reader.readLine();
                        DisplayLogger.instance().debugLog(false, "**** GeneralHttpClient", "formatForRequest:line="+line);
                    }
                    net_return_data.put("input_stream", data.toString());
                } else{
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: in=->" + in);
                    StringBuilder data = new StringBuilder();
                    String line = reader.readLine();
                    DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: line=->" + line);
                    while (line != null) {
                        data.append(line);
                        line = reader.readLine();
                    }
                    DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: line=->" + data.toString());
                    net_return_data.put("input_stream", data.toString());
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                net_return_data.put("input_stream", null);
            } catch (IOException e) {
                e.printStackTrace();
                net_return_data.put("input_stream", null);
            } finally {
                urlConnection.disconnect();
            }
        } else {
            // Any other status returns the error body text, or null when the server sent none.
            InputStream errorStream = urlConnection.getErrorStream();
            String errorString = null;
            try {
                if (errorStream != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder data = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        data.append(line);
                        line = reader.readLine();
                    }
                    errorString = data.toString();
                    DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "executeRequest: error stream=->" + errorString);
                }
            } finally {
                urlConnection.disconnect();
                if (errorStream != null) {
                    errorStream.close();
                }
            }
            net_return_data.put("input_stream", errorString);
        }

        // The status is stored as a string, e.g. "404".
        net_return_data.put("http_status", "" + httpStatus);
        net_return_data.put("request_name", formatForRequest);
        return net_return_data;
    }

    /**
     * The body is always sent form-urlencoded. Content-Length comes from params.getBytes() in the
     * platform default charset, and the same bytes are written; with no params it connects without
     * a body, and setDoOutput(true) makes the request a POST.
     */
    private int postRequest(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (params != null) {
            urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));

            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(params.getBytes());
            os.close();
        } else {
            urlConnection.connect();
        }
        int httpStatus = urlConnection.getResponseCode();
        DisplayLogger.instance().debugLog(true, "GeneralHttpClient", "postRequest->" + httpStatus);
        return httpStatus;
    }

    /**
     * connect sends the request, and getResponseCode blocks until the status line arrives.
     */
    private int getRequest(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("GET");
        urlConnection.connect();
        return urlConnection.getResponseCode();
    }

    private int headRequest(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setDoInput(true);
        urlConnection.setRequestMethod("HEAD");
        urlConnection.connect();
        return urlConnection.getResponseCode();
    }

    /**
     * Output is enabled only when a body exists, so a DELETE with null params sends no body.
     */
    private int deleteRequest(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setDoOutput(params != null);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        urlConnection.setRequestMethod("DELETE");
        if (params != null) {
            urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(params.getBytes());
            os.close();
        } else {
            urlConnection.connect();
        }
        return urlConnection.getResponseCode();
    }

    /**
     * Same as postRequest but with method PUT.
     */
    private int putRequest(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setRequestMethod("PUT");
        urlConnection.setDoOutput(true);
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (params != null) {
            urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
            OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
            os.write(params.getBytes());
            os.close();
        } else {
            urlConnection.connect();
        }
        return urlConnection.getResponseCode();
    }

    /**
     * Writes the text parts first, then the image part, then the closing boundary. The boundary is
     * the literal "*****", so no part may contain that line; imageParams must be set with
     * "imageType", "imageFilename" and a Bitmap under "photoData".
     */
    private int putRequestInMultipart(HttpURLConnection urlConnection) throws IOException {
        urlConnection.setUseCaches(false);
        urlConnection.setDoOutput(true);

        urlConnection.setRequestMethod("PUT");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        urlConnection.setRequestProperty("Cache-Control", "no-cache");
        urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + "*****");

        OutputStream os = urlConnection.getOutputStream();

        DataOutputStream request = new DataOutputStream(os);

        uploadText(request);
        uploadImage(request);

        request.writeBytes("--" + "*****" + "--\r\n");
        request.flush();
        request.close();
        return urlConnection.getResponseCode();
    }

    /**
     * The bitmap is compressed to JPEG at quality 90; imageType becomes the form field name, and
     * the part carries no Content-Type of its own.
     */
    private void uploadImage(DataOutputStream request) throws IOException {
        String imageType = (String) imageParams.get("imageType");
        String imageFilename = (String) imageParams.get("imageFilename");
        Bitmap photo = (Bitmap) imageParams.get("photoData");

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        byte[] data = bos.toByteArray();

        request.writeBytes("--" + "*****" + "\r\n");
        request.writeBytes("Content-Disposition: form-data; name=\"" +
                imageType + "\"; filename=\"" +
                imageFilename + "\"" + "\r\n");
        request.writeBytes("\r\n");
        request.write(data);
        request.writeBytes("\r\n");
    }

    /**
     * Each entry becomes its own part with its value as UTF-8 bytes, while writeBytes keeps only
     * the low byte of each character in the key. Null userParams writes no text parts.
     */
    private void uploadText(DataOutputStream request) throws IOException {
        if (userParams != null) {
            for (String key : userParams.keySet()) {
                String value = userParams.get(key);
                request.writeBytes("--" + "*****" + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.write(value.getBytes("utf-8"));
                request.writeBytes("\r\n");
            }
        }
    }
}
