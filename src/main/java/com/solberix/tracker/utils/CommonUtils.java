package com.solberix.tracker.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.social.activity.SocialWebServiceManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * App-wide static helpers: context and resources, sizes, dates, server settings, JSON, text spans
 * and photo permissions.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    //<editor-fold desc="Context and resources">
    public static Context getCommonContext() {
        return ApplicationPeriodTrackerLite.getInstance();
    }

    public static String getStringOfId(int resId) {
        return getCommonContext().getString(resId);
    }

    public static String getStringOfIdWithParams(int resId, Object... args) {
        return getCommonContext().getString(resId, args);
    }

    /**
     * Reads a res/raw text file line by line, ending every line with "\n". Returns "" when the
     * file cannot be read.
     */
    public static String readRawFileContentInsertLineBreak(int rawResId) {
        StringBuilder content = new StringBuilder();
        try {
            InputStream stream = getCommonContext().getResources().openRawResource(rawResId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    public static boolean isLanguageEnglish() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("en");
    }

    public static String getCAPSOfString(String text) {
        return text.toUpperCase(Locale.getDefault());
    }
    //</editor-fold>

    //<editor-fold desc="Display, sizes and keyboard">
    public static int convertToPixels(int dp) {
        return Math.round(dp * getDensity());
    }

    public static float getDensity() {
        return getCommonContext().getResources().getDisplayMetrics().density;
    }

    public static float getFontSize(int sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getCommonContext().getResources().getDisplayMetrics());
    }

    public static int getDeviceWidth() {
        return getCommonContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getCommonContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    public static void hideSoftKeys(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    //</editor-fold>

    //<editor-fold desc="Dates">
    /**
     * A new Calendar at the current moment on every call, so callers may change it. The time of
     * day is kept, like CalendarViewUtils.getCalendarFromYyyymmdd, so day differences between the
     * two round the same way.
     */
    public static Calendar getTodayCalendar() {
        return Calendar.getInstance();
    }

    public static int getTodayYyyyMmDd() {
        return CalendarViewUtils.getYyyymmddFromCalendar(getTodayCalendar());
    }

    /**
     * For example "1 day" or "28 days".
     */
    public static String getDaysString(int days) {
        return days + " " + getStringOfId(days == 1 ? R.string.day : R.string.days);
    }

    public static String getDaysLeftString(int days) {
        return getStringOfIdWithParams(R.string.days_left_text, getDaysString(days));
    }

    public static String getDaysLateString(int days) {
        return getStringOfIdWithParams(R.string.days_late_text, getDaysString(days));
    }
    //</editor-fold>

    //<editor-fold desc="Server settings and app identity">
    /**
     * A host setting: the system property "tracker." + name when it is set, otherwise the string
     * resource of that name. Returns null when neither exists.
     */
    public static String getSetting(String name) {
        String value = System.getProperty("tracker." + name);
        if (value != null) {
            return value;
        }
        Context context = getCommonContext();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return resId != 0 ? context.getString(resId) : null;
    }

    /**
     * Ends with "/", since callers append paths such as "sessions.json".
     */
    public static String getHostServer() {
        return getSetting("host_server");
    }

    /**
     * No trailing slash: callers append "/page.php".
     */
    public static String getWebSocialUrlHost() {
        return getSetting("web_social_url_host");
    }

    public static String getWebSocialUrlStringWithMethod(String method) {
        return getWebSocialUrlHost() + "/" + method;
    }

    public static String getBucket() {
        return getSetting("bucket");
    }

    /**
     * Stands for https://s3.amazonaws.com in object URLs, which are path style:
     * getS3Host() + "/" + bucket + "/" + key.
     */
    public static String getS3Host() {
        return getSetting("s3_host");
    }

    public static String getFitbitApiHost() {
        return getSetting("fitbit_api_host");
    }

    public static String getTTCScriptHost() {
        return getSetting("ttc_script_host");
    }

    public static String getPusherHost() {
        return getSetting("pusher_host");
    }

    public static int getPusherPort() {
        return Integer.parseInt(getSetting("pusher_port"));
    }

    public static String getAppSpecificPackageName() {
        return getCommonContext().getPackageName();
    }

    /**
     * The edition name ("Deluxe" or "Lite") and the version name. Returns null when the package
     * info cannot be read.
     */
    public static Pair<String, String> getAppSpecificAppNameVersion() {
        try {
            PackageInfo packageInfo = getCommonContext().getPackageManager().getPackageInfo(getAppSpecificPackageName(), 0);
            String appName = ApplicationPeriodTrackerLite.isDeluxe() ? "Deluxe" : "Lite";
            return new Pair<>(appName, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The community is offered in English only, as the settings screen shows it.
     */
    public static boolean canShowSocial() {
        return isLanguageEnglish();
    }

    public static boolean isAppDataEmpty() {
        return (Periods.getAllPeriods().size() == 0)
                && (ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPills().size() == 0)
                && (ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2().size() == 0);
    }
    //</editor-fold>

    //<editor-fold desc="Logging, streams, JSON and collections">
    public static void displayLogs(boolean enabled, String tag, String message) {
        DisplayLogger.instance().debugLog(enabled, tag, message);
    }

    /**
     * Reads the whole stream as UTF-8 text, line breaks included. The stream is not closed.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * Returns null when the text is null or not a JSON object.
     */
    public static JSONObject convertToJSONObject(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the pair cannot be put.
     */
    public static JSONObject createJSONObject(String key, String value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, value);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * "" when the object is null or has no such key. A nested object comes back as its JSON text.
     */
    public static String getStringValue(String key, JSONObject jsonObject) {
        if (jsonObject == null) {
            return "";
        }
        return jsonObject.optString(key, "");
    }

    public static Map<Object, Object> getMapOfJSonObject(JSONObject jsonObject) {
        return SocialWebServiceManager.getMapOfJSonObject(jsonObject);
    }

    /**
     * Top-level keys with their values as text, so nested objects become JSON text. A null
     * argument gives null.
     */
    public static Map<String, String> getMapOfJSonInStringKeys(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, jsonObject.optString(key));
        }
        return map;
    }

    /**
     * Highest value first. Entries with equal values keep the map's order.
     */
    public static <K, V extends Comparable<? super V>> List<Map.Entry<K, V>> entriesSortedByValues(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                return e2.getValue().compareTo(e1.getValue());
            }
        });
        return entries;
    }
    //</editor-fold>

    //<editor-fold desc="Spannable text">
    /**
     * Start (inclusive) and end (exclusive) of the first focusText in fullText, or null when it is
     * not there.
     */
    public static Pair<Integer, Integer> getStringLocationIndexes(String focusText, String fullText) {
        if (focusText == null || fullText == null) {
            return null;
        }
        // The focus text is a pattern: callers escape the parentheses they want matched literally.
        Matcher matcher = Pattern.compile(focusText).matcher(fullText);
        if (!matcher.find()) {
            return null;
        }
        return new Pair<>(matcher.start(), matcher.end());
    }

    public static SpannableString highlightWithColor(SpannableString spannableString, int color, int start, int end) {
        spannableString.setSpan(new ForegroundColorSpan(color), start, end, 0);
        return spannableString;
    }

    public static void boldText(SpannableString spannableString, int start, int end) {
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
    }

    public static void underlineText(SpannableString spannableString, int start, int end) {
        spannableString.setSpan(new UnderlineSpan(), start, end, 0);
    }

    public static SpannableString strikeThroughText(SpannableString spannableString, int start, int end) {
        spannableString.setSpan(new StrikethroughSpan(), start, end, 0);
        return spannableString;
    }

    /**
     * A tap sends the tapped text in msg.obj to the handler.
     */
    public static SpannableString makeLinkClickable(SpannableString spannableString, int start, int end, Handler clickHandler) {
        return makeLinkClickable(spannableString, start, end, spannableString.subSequence(start, end).toString(), clickHandler);
    }

    /**
     * A tap sends clickCode in msg.obj to the handler. The span draws nothing itself, so the
     * colour set by highlightWithColor stays.
     */
    public static SpannableString makeLinkClickable(SpannableString spannableString, int start, int end, final String clickCode, final Handler clickHandler) {
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint textPaint) {
            }

            @Override
            public void onClick(View widget) {
                Message msg = new Message();
                msg.obj = clickCode;
                clickHandler.sendMessage(msg);
            }
        };
        spannableString.setSpan(clickableSpan, start, end, 0);
        return spannableString;
    }
    //</editor-fold>

    //<editor-fold desc="Photos and permissions">
    /**
     * The file path of a picked image. When the provider has no file path for it (photo picker),
     * the image is copied into the cache folder and that copy's path is returned. Null when the
     * image cannot be read.
     */
    public static String getStringPhotoPathFromURI(Uri uri, ContentResolver contentResolver) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        try {
            Cursor cursor = contentResolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column != -1 && cursor.moveToFirst()) {
                    path = cursor.getString(column);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (path == null) {
            try {
                InputStream in = contentResolver.openInputStream(uri);
                if (in != null) {
                    File copy = new File(getCommonContext().getCacheDir(), "picked_image.jpg");
                    OutputStream out = new FileOutputStream(copy);
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                    path = copy.getAbsolutePath();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    public static boolean hasCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * From Android 13 on, images are read with READ_MEDIA_IMAGES.
     */
    public static boolean isReadExternalPermissionGranted(Context context) {
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWriteExternalPermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the system says a rationale should be shown, it is shown first and the permission is
     * requested after OK. The result arrives in the activity's onRequestPermissionsResult.
     */
    public static void showPermissionRequest(final Activity activity, final String permission, final int requestCode, String rationale) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(rationale);
            builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static void showPermissionRequestForImageAccess(Activity activity, int requestCode, String rationale) {
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        showPermissionRequest(activity, permission, requestCode, rationale);
    }
    //</editor-fold>
}
