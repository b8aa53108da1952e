/*
 * Runs the fertility-tracking mode. It decides whether the mode may be shown, starts and stops it,
 * and reads a catalogue of tracking methods from a raw JSON resource to build localized titles,
 * choices and alerts. It builds the homepage tip text from period, ovulation and pregnancy-test
 * data, and sends local broadcasts that start ovulation recomputation. It keeps a set of HTML and
 * JSON files in a private directory, copied from bundled assets. Those files are replaced from a
 * downloaded zip when a remote version is newer. Shared state is static: a cached method
 * catalogue, in-flight network requests, and a main-looper handler that routes each finished
 * request to processResponse by its request name.
 */
package com.solberix.tracker.engines;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.ttc.other.TTCDataChangeManager;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCOvulationsTriggerListener;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.PeriodUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTCManager {
    /**
     * Flag passed to most DisplayLogger.debugLog calls; a few calls pass a literal false instead
     * and so ignore it.
     */
    private static final boolean enableLogger = true;

    private static boolean hasSetupInApp = false;

    /**
     * These two keys name entries in the "settings" object built by formatOtherData, alongside the
     * per-method flags.
     */
    public static final String TTC_MODE_KEY = "TTCModeKey";
    public static final String TTC_PREDICT_PERIODS_USING_LUTEAL = "TTCPredictUsingLutealKey";
    public static final String COMPANION_TTC_MODE_KEY = "CompanionTTCModeKey";
    public static final String COMPANION_TTC_PREDICT_PERIODS_USING_LUTEAL
            = "CompanionTTCPredictUsingLutealKey";

    /**
     * Method keys must match the top-level keys of the raw ttc_methods JSON, because every lookup
     * below uses optJSONObject(key). setupTTCMethods turns on BB, OK, CM and CO by default.
     */
    public static final String BB_KEY = "BBTTTCMethodKey";
    public static final String OK_KEY = "OPKTTCMethodKey";
    public static final String CM_KEY = "CMTTCMethodKey";
    public static final String OW_KEY = "OVWTTCMethodKey";
    public static final String FM_KEY = "FMTTCMethodKey";
    public static final String FE_KEY = "FERNTTCMethodKey";

    /**
     * CO is folded into the CM cervix label in getEnabledTTCMethodInitial and shares the ovMaster
     * column with CM in getComputedOvulationDate.
     */
    public static final String CO_KEY = "COTTCMethodKey";
    public static final String VF_KEY = "IVFTTCMethodKey";
    public static final String II_KEY = "IUITTCMethodKey";
    public static final String AI_KEY = "AITTCMethodKey";
    public static final String TTC_BUBBLE_STATE = "ttc_bubble_state";
    /**
     * These paths are computed once, when the class is initialized, through getTTCFilePath. So the
     * common context must already be available the first time TTCManager is touched.
     */
    public static final String TTC_HTML_URL = "file://" + getTTCFilePath("ttc.html");
    public static final String TTC_CHART_HTML_URL = "file://" + getTTCFilePath("ttc_chart.html");
    public static final String TTC_CHART_PREVIEW_HTML_URL =
            "file://" + getTTCFilePath("ttc_chart_preview.html");
    public static final String TTC_INFO_URL = getTTCFilePath("info.json");

    /**
     * TTCOvulationsTriggerListener is registered for this action in enableTTC and
     * startupTTCOvulations, and both broadcast helpers below send it.
     */
    public static final String BROADCAST_OVULATION_COMPUTATION_BEGIN
            = "OvulationComputationBegin";
    public static final String BROADCAST_OVULATION_COMPUTATION_FINISHED
            = "OvulationComputationFinished";
    public static final String BROADCAST_TTC_CHANGE_LUTEAL = "TTCLutealChanged";
    public static final String BROADCAST_TTC_CHART_IMAGE_LOADED = "TTCChartImageLoaded";
    public static final String BROADCAST_TTC_CHART_IMAGE_COUNT = "TTCChartImageCount";
    public static final String BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED =
            "TTCHomepageTipStateChanged";

    public static final int TTC_PREGNANCY_ALARM_ID = 1100000000;
    public static final int TTC_FERTILITY_ALARM_ID = 1200000000;
    public static final String PREGNANCY_NOTIFICATION_STATUS = "pregnancy_notification_status";
    public static final String PREGNANCY_NOTIFICATION_FIREDATE = "pregnancy_notification_firedate";

    public static final String PREGNANCY_NOTIFICATION_SETTINGS_INFO =
            "pregnancy_notification_info";
    public static final String FERTILITY_NOTIFICATION_STATUS = "fert_meds_notification_status";
    public static final String FERTILITY_NOTIFICATION_FIREDATE = "fert_meds_notification_firedate";
    public static final String FERTILITY_NOTIFICATION_SETTINGS_INFO =
            "fert_meds_notification_info";

    public static Uri screenshotUri;
    private static boolean testPhase = false;
    /**
     * Bound to the main looper, so network results reach processResponse on the UI thread
     * whichever thread NetworkRequest finishes on.
     */
    private static final TTCRequestHandler requestHandler = new TTCRequestHandler(Looper.getMainLooper());

    /**
     * These fields hold the in-flight requests so stopRequests can cancel netRequest,
     * jsUpdateRequest and getScriptRequest. processResponse clears the last two when their
     * responses arrive.
     */
    private static NetworkRequest netRequest;
    private static NetworkRequest ttcFirstTimeEnrollmentRequest;
    private static NetworkRequest jsUpdateRequest;
    private static NetworkRequest getScriptRequest;
    /**
     * Lazily filled by getTtcMethodInformation and not reassigned afterwards.
     * readTTCMethodsInformation returns an empty object on failure, so a bad resource leaves an
     * empty catalogue rather than null.
     */
    private static JSONObject ttcMethodInformation;

    /**
     * Registered in startTTC and unregistered in stopTTC; each user-state broadcast re-checks the
     * account status and may turn the mode off.
     */
    private static BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTTCWithUserStatus();
        }
    };

    public static Context getCommonContext() {
        return CommonUtils.getCommonContext();
    }

    /**
     * App mode 2, which canShowTTC treats as the companion app, reads the stored mode flag
     * directly. Any other mode also requires doesTTCExist, and returns false when that is false.
     */
    public static boolean isTTCModeEnabled() {
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            return ApplicationPeriodTrackerLite.getTTCModeStatus();
        }
        if (ApplicationPeriodTrackerLite.doesTTCExist()) {
            return ApplicationPeriodTrackerLite.getTTCModeStatus();
        }
        return false;
    }

    /**
     * The first call reads and parses the raw resource; later calls return the cached object.
     */
    public static JSONObject getTtcMethodInformation() {
        if (ttcMethodInformation == null) {
            ttcMethodInformation = readTTCMethodsInformation();
            printLogs("startTTC->ttcMethodInformation =" + ttcMethodInformation);
        }
        return ttcMethodInformation;
    }

    /**
     * The catalogue's "title" holds a string-resource name, not display text, and is resolved
     * through getIdentifier. The name must exist, because getIdentifier returns 0 for an unknown
     * name and getString(0) throws Resources.NotFoundException. A key absent from the catalogue
     * yields "".
     */
    public static String getTTCMethodTitle(String key) {
        String title = "";
        JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
        if (jsonObject != null) {
            title = jsonObject.optString("title");
            int titleRID =
                    getCommonContext().getResources()
                            .getIdentifier(
                                    title, "string",
                                    getCommonContext().getPackageName());
            title = getCommonContext().getString(titleRID);
        }
        return title;
    }

    /**
     * Unlike the title, "initial" is returned as stored, without a resource lookup.
     */
    public static String getTTCMethodInitial(String key) {
        String title = "";
        JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
        if (jsonObject != null) {
            title = jsonObject.optString("initial");
        }
        return title;
    }

    /**
     * Resolved like getTTCMethodTitle: "desc" must name an existing string resource.
     */
    public static String getTTCMethodDescription(String key) {
        String desc = "";
        JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
        if (jsonObject != null) {
            desc = jsonObject.optString("desc");
            int descRID =
                    getCommonContext().getResources()
                            .getIdentifier(
                                    desc, "string",
                                    getCommonContext().getPackageName());
            desc = getCommonContext().getString(descRID);
        }
        return desc;
    }

    /**
     * Keys come in the iteration order of JSONObject.keys(), so this order drives both
     * formatOtherData and setupTTCMethods.
     */
    private static ArrayList<String> getTTCMethodKeys() {
        ArrayList<String> keys = new ArrayList<>();
        if (getTtcMethodInformation() != null) {
            Iterator<String> iterator = getTtcMethodInformation().keys();
            while (iterator != null && iterator.hasNext()) {
                String key = iterator.next();
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Returns null when the key is absent from the catalogue. A present entry must carry a
     * "choices" array, whose entries are string-resource names resolved one by one. A
     * JSONException on one index leaves that slot null and the loop continues.
     */
    public static String[] getTTCMethodChoices(String key) {
        String[] valuesArray = null;
        JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
        if (jsonObject != null) {
            JSONArray values = jsonObject.optJSONArray("choices");
            valuesArray = new String[values.length()];
            for (int index = 0; index < values.length(); index++) {
                try {
                    String choiceText = values.getString(index);
                    int titleRID =
                            getCommonContext().getResources()
                                    .getIdentifier(
                                            choiceText, "string",
                                            getCommonContext().getPackageName());
                    valuesArray[index] = getCommonContext().getString(titleRID);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return valuesArray;
    }

    /**
     * The index must be within the choices array; there is no bounds check. An unknown key returns
     * "".
     */
    public static String getTTCMethodChoice(String key, int index) {
        String result = "";
        String[] ttcMethodChoices = getTTCMethodChoices(key);
        if (ttcMethodChoices != null) {
            result = ttcMethodChoices[index];
        }
        return result;
    }

    /**
     * Builds a comma-separated list of enabled methods in catalogue order. CM contributes the
     * localized cervix label when either CM or CO is enabled, and CO adds nothing of its own, so
     * the label appears once. Each part carries a trailing ", " and the last one is cut off.
     * Example: with method A (initial "A") and CO enabled, the builder holds "A, cervix, " and the
     * result is "A, cervix".
     */
    public static String getEnabledTTCMethodInitial() {
        String result = "";
        if (getTtcMethodInformation() != null) {
            StringBuilder builder = new StringBuilder();
            Iterator<String> iterator = getTtcMethodInformation().keys();
            while (iterator != null && iterator.hasNext()) {
                String key = iterator.next();
                JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
                if (jsonObject != null) {
                    String title = jsonObject.optString("initial");
                    String cervix =
                            getCommonContext().getString(R.string.activity_others_fertility_cervix);
                    // Show cervix if either cervical method is enabled
                    if (key.equalsIgnoreCase(CM_KEY)) {
                        String string =
                                (ApplicationPeriodTrackerLite.getTTCMethodStatus(key) ||
                                        ApplicationPeriodTrackerLite.getTTCMethodStatus(CO_KEY)) ?
                                        cervix + ", " : "";
                        builder.append(string);
                    } else if (key.equalsIgnoreCase(CO_KEY)) {
                        // Already covered by the cervical mucus entry
                    } else {
                        String string = ApplicationPeriodTrackerLite.getTTCMethodStatus(key) ?
                                title + ", " : "";
                        builder.append(string);
                    }
                }
            }
            String temp = builder.toString();
            result = temp.endsWith(", ") ? temp.substring(0, temp.length() - 2) : temp;
        }
        return result;
    }

    public static String getOnOffValue(boolean state) {
        if (state) {
            return getCommonContext().getString(R.string.on_text);
        } else {
            return getCommonContext().getString(R.string.off_text);
        }
    }

    /**
     * Returns null when the mode is off, so callers must null-check before using the manager.
     */
    public static TTCDataChangeManager getDataChangeManager() {
        TTCDataChangeManager ttcDataChangeManager = null;
        if (isTTCModeEnabled()) {
            ttcDataChangeManager = TTCDataChangeManager.getInstance();
        }
        return ttcDataChangeManager;
    }


    /**
     * Every string in notesChanges must be JSON object text. One malformed note, or a null from
     * formatOtherData, lands in the catch and the method returns "" instead of partial JSON. The
     * result is the formatOtherData object with a "notes" array added.
     */
    public static String formatTTCDataParams(ArrayList<String> notesChanges) {
        String postArgs = "";
        try {
            JSONArray notesArray = new JSONArray();
            for (int index = 0; notesChanges != null && index < notesChanges.size(); index++) {
                String json = notesChanges.get(index);
                JSONObject jsonObject = new JSONObject(json);
                notesArray.put(jsonObject);
            }
            JSONObject otherInfoObject = formatOtherData();
            otherInfoObject.put("notes", notesArray);
            postArgs = otherInfoObject.toString();
        } catch (Exception e) {
            Log.e("TTCManager", "formatTTCDataParams", e);
        }
        return postArgs;
    }

    /**
     * Per-method flags are stored as the strings "1"/"0", and the luteal flag the same way, but
     * TTC_MODE_KEY is stored as the integer 1/0. Readers of this payload must accept both forms.
     * Any exception returns null, which formatTTCDataParams turns into an empty string.
     */
    private static JSONObject formatOtherData() {
        try {
            JSONObject dbInfoObject = DbInfo.getAllDbInfoJSONObject();
            for (String key : getTTCMethodKeys()) {
                String enableKey = ApplicationPeriodTrackerLite.getTTCMethodStatus(key) ? "1" : "0";
                dbInfoObject.put(key, enableKey);
            }
            dbInfoObject.put(TTC_MODE_KEY, (isTTCModeEnabled()) ? 1 : 0);
            String lutealPeriodKey =
                    ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() ? "1" : "0";
            dbInfoObject.put(TTC_PREDICT_PERIODS_USING_LUTEAL, lutealPeriodKey);

            JSONObject otherInfoObject = new JSONObject();
            otherInfoObject.put("periods", Periods.getAllPeriodsJSONArrayAsc());
            otherInfoObject.put("moods", Moods.getAllMoodsInJSONArrayOrderByIDAsc());
            otherInfoObject.put("symptoms", Symptoms.getAllSymptomsJSONArrayOrderByIDAsc());
            otherInfoObject.put("pills", Pill.getAllPillsJSONArrayOrderByIDAsc());
            otherInfoObject.put("settings", dbInfoObject);
            otherInfoObject.put("ovulations", TTCOvulation.getAllTTCOvulationsInJSONArray());
            return otherInfoObject;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * dataType must be non-null. The period_type extra is added only when dataType equals
     * "Period", ignoring case, so listeners must not expect it for other data types.
     */
    public static void broadcastTTCUpdate(String dataType, int newDate, int oldDate, int type, String trigger) {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "broadcastTTCUpdate");
        Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
        intent.putExtra("data_type", dataType);
        intent.putExtra("trigger_type", trigger);
        intent.putExtra("new_date", newDate);
        intent.putExtra("old_date", oldDate);
        if (dataType.equalsIgnoreCase("Period")) {
            intent.putExtra("period_type", type);
        }
        LocalBroadcastManager.getInstance(CommonUtils.getCommonContext()).sendBroadcast(intent);
    }

    /**
     * Sends the begin action with only data_type. enableTTC passes "all" to ask for recomputation
     * of every cycle.
     */
    public static void broadcastForAllTTCUpdate(String dataType) {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "broadcastForAllTTCUpdate");
        Intent intent = new Intent(BROADCAST_OVULATION_COMPUTATION_BEGIN);
        intent.putExtra("data_type", dataType);

        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance()
                .getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * Returns "" when there is no last start period or its type is 3. If the first pregnancy-test
     * note between the period start and the estimated next period is positive, and no later period
     * and no type-3 period exist on that note's date, the positive-test text wins. Otherwise the
     * text depends on where today falls relative to the fertile window and ovulation day. Separate
     * rules apply for an ovMaster ovulation and for any other kind.
     */
    public static String getBubbleText() {
        String text = "";
        Periods lastPeriodWithoutEnd = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                .getLastStartPregPeriod();
        if (lastPeriodWithoutEnd != null && lastPeriodWithoutEnd.getType() != 3) {
            Calendar startDate = CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriodWithoutEnd.getYyyymmdd());
            Calendar estimatedEndDate = PeriodUtils.getNextPeriodCalendar();
            boolean pregnancyTextShown = false;
            ArrayList<Ptnotes2> ptnotes2s =
                    ApplicationPeriodTrackerLite.getDatabaseUtilities()
                            .getPregTestNotesForDates(
                                    lastPeriodWithoutEnd.getYyyymmdd(),
                                    CalendarViewUtils.getYyyymmddFromCalendar(estimatedEndDate));
            // Only the first note in the range is examined; later notes in the same window are
            // ignored.
            if (ptnotes2s.size() > 0) {
                // Check if positive and do not display ttc period tooltip
                Ptnotes2 ptnotes2 = ptnotes2s.get(0);
                if (ptnotes2 != null && ptnotes2.getPregTest() == 2) {
                    Periods nextPeriodAfter =
                            Periods.getPeriodPregAfterDate(ptnotes2.getYyyymmdd());
                    boolean periodExistAfter = (nextPeriodAfter != null);
                    boolean periodExistOnSameDate =
                            ApplicationPeriodTrackerLite.getDatabaseUtilities()
                                    .periodOnDateExists(
                                            ptnotes2.getYyyymmdd(),
                                            3);
                    if (!periodExistAfter && !periodExistOnSameDate) {
                        pregnancyTextShown = true;
                    }
                }
            }
            Calendar todayCal = Calendar.getInstance();
            // diff/1000 is long division, so the sub-second part is dropped before the double
            // arithmetic. Example: 224,640,000 ms gives 224,640 s, 3,744 min, 62.4 h and 2.6 days,
            // which rounds to 3. A date already 1.4 days past rounds to -1.
            long diff = estimatedEndDate.getTimeInMillis() - todayCal.getTimeInMillis();
            double sec = diff / 1000;
            double min = sec * 1.0 / 60.0;
            double hr = min / 60.0;
            int differenceInDays = (int) Math.round(hr / 24.0);
            if (pregnancyTextShown) {
                text = getCommonContext().getString(R.string.ttc_bubble_pregnancy_test_positive);
            } else {
                String dayText = getCommonContext().getString(R.string.day);
                String daysText = getCommonContext().getString(R.string.days);
                // The map must contain "ovulation_date" and "ovulation_type". A missing
                // "ovulation_type" would throw on toString.
                Map<String, Object> map =
                        PeriodUtils.getOvulationCalendarForPeriod(
                                lastPeriodWithoutEnd.getYyyymmdd(), true);
                Calendar ovulationCal = (Calendar) map.get("ovulation_date");
                boolean ovMaster =
                        map.get("ovulation_type").toString().equalsIgnoreCase("ov_master");
                // Fertile Start
                Calendar fertileStartCal = (Calendar) ovulationCal.clone();
                fertileStartCal.add(Calendar.DATE, -5);
                // Post Ovulation
                Calendar postOvulationCal = (Calendar) ovulationCal.clone();
                postOvulationCal.add(Calendar.DATE, 1);
                Calendar endPeriodCal = (Calendar) startDate.clone();
                endPeriodCal.add(Calendar.DATE,
                        ApplicationPeriodTrackerLite.getCurrentPeriodLengthLimit());
                // These three are signed day counts from today to each landmark. Only their signs
                // and small values select the branch below; getDifferenceInDays is used for the
                // counts shown to the user.
                int differenceToFertileStart =
                        CalendarViewUtils.getDifferenceInDaysWithoutAbs(
                                todayCal, fertileStartCal);
                int differenceToOM =
                        CalendarViewUtils.getDifferenceInDaysWithoutAbs(todayCal, ovulationCal);
                int differenceToPostOM =
                        CalendarViewUtils.getDifferenceInDaysWithoutAbs(
                                todayCal, postOvulationCal);
                // Fertile Bubble Text
                if (differenceToFertileStart < 0) {
                    int differenceToDay1 =
                            CalendarViewUtils.getDifferenceInDays(startDate, todayCal) + 1;
                    int differenceInFertileStart =
                            CalendarViewUtils.getDifferenceInDays(fertileStartCal, todayCal);
                    if (differenceInFertileStart == 1) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_day1tofertile, differenceToDay1,
                                        differenceInFertileStart, dayText);
                    } else {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_day1tofertile, differenceToDay1,
                                        differenceInFertileStart, daysText);
                    }
                } else if (ovMaster) {
                    // Ovmaster Bubble Text
                    if (differenceToFertileStart >= 0 && differenceToOM < -1) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_fertiledays);
                    } else if (differenceToOM == -1) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_1daybeforeovmasterday);
                    } else if (differenceToOM == 0) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_ovmasterday);
                    } else if (differenceToPostOM <= 0) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_1dayafterovmasterday);
                    } else {
                        // Past the day after ovulation, while the estimated next period is still
                        // ahead, the text shows days since ovulation and days to the period. Once
                        // that date has passed, a take-a-pregnancy-test text replaces it.
                        if (differenceToPostOM >= 1 && differenceInDays > 0) {
                            if (differenceToOM == 1) {
                                text =
                                        getCommonContext().getString(
                                                R.string.ttc_bubble_2daysafterovmasterday,
                                                differenceToOM, dayText, differenceInDays,
                                                daysText);
                            } else {
                                text =
                                        getCommonContext().getString(
                                                R.string.ttc_bubble_2daysafterovmasterday,
                                                differenceToOM, daysText, differenceInDays,
                                                daysText);
                            }
                        } else if (differenceToOM == 1) {
                            text =
                                    getCommonContext().getString(
                                            R.string.ttc_bubble_take_pregnancy,
                                            differenceToOM, dayText);
                        } else {
                            text =
                                    getCommonContext().getString(
                                            R.string.ttc_bubble_take_pregnancy,
                                            differenceToOM, daysText);
                        }
                    }
                } else {
                    // NoOvmaster Bubble Text
                    if (differenceToFertileStart >= 0 && differenceToPostOM <= 0) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_fertiledays);
                    } else if (differenceToPostOM >= 1 && differenceToPostOM < 6) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_noovmaster_1to5dayspastfertile);
                    } else if (differenceToPostOM >= 6 && differenceInDays > 0) {
                        if (differenceInDays == 1) {
                            text =
                                    getCommonContext().getString(
                                            R.string.ttc_bubble_noovmaster_6dayspastfertile,
                                            differenceInDays, dayText);
                        } else {
                            text =
                                    getCommonContext().getString(
                                            R.string.ttc_bubble_noovmaster_6dayspastfertile,
                                            differenceInDays, daysText);
                        }
                    } else if (differenceToOM == 1) {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_take_pregnancy, differenceToOM,
                                        dayText);
                    } else {
                        text =
                                getCommonContext().getString(
                                        R.string.ttc_bubble_take_pregnancy,
                                        differenceToOM, daysText);
                    }
                }
            }
        }
        return text;
    }

    /**
     * The state is saved before the broadcast, so listeners that call shouldDisplayHomepageTips
     * read the new value.
     */
    public static void setTTCBubbleState(boolean state) {
        ApplicationPeriodTrackerLite.setTTCBubbleState(state);
        broadcastUpdateForTTCHomepageTip();
    }

    public static void broadcastUpdateForTTCHomepageTip() {
        Intent intent = new Intent(BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance()
                .getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Tips show only when the mode is on and the saved bubble state is true.
     */
    public static boolean shouldDisplayHomepageTips() {
        if (isTTCModeEnabled()) {
            return ApplicationPeriodTrackerLite.getTTCBubbleState();
        } else {
            return false;
        }
    }

    /**
     * Luteal days are the day difference between the last period start and the latest ovMaster
     * date, both yyyymmdd integers. Example: a start and an ovMaster 14 days apart give 14. The
     * result is 0 when the mode is off, no ovulation row exists, its ovMaster is 0, or there is no
     * period.
     */
    public static int getLutealWithTTC() {
        int lutealDays = 0;
        if (isTTCModeEnabled()) {
            int lastOvMaster = getLatestOvMaster();
            if (lastOvMaster > 0) {
                Periods lastPeriod = Periods.getLastPeriodStart();
                if (lastPeriod != null) {
                    Calendar startCal =
                            CalendarViewUtils.getCalendarFromYyyymmdd(lastPeriod.getYyyymmdd());
                    Calendar endCal =
                            CalendarViewUtils.getCalendarFromYyyymmdd(lastOvMaster);
                    lutealDays = CalendarViewUtils.getDifferenceInDays(startCal, endCal);
                }
            }
        }
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                "lutealDays->" + lutealDays);
        return lutealDays;
    }

    /**
     * Returns the ovMaster date of the newest ovulation row as a yyyymmdd integer, or 0 when there
     * is none.
     */
    public static int getLatestOvMaster() {
        int lastOvMaster = 0;
        TTCOvulation lastOvulation =
                ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .getLastTTCOvulation();
        if (lastOvulation != null) {
            lastOvMaster = lastOvulation.getOvMaster();
        }
        return lastOvMaster;
    }

    /**
     * Looks up the ovulation row keyed by the given date and returns its ovMaster, or 0 when no
     * row exists.
     */
    public static int getOvMasterForDate(int periodDay) {
        DisplayLogger.instance().debugLog(false, "TTCManager",
                "getOvMasterForDate period day: ->" + periodDay);
        int lastOvMaster = 0;
        TTCOvulation ovulation =
                ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .getTTCOvulationForDate(periodDay);
        if (ovulation != null) {
            DisplayLogger.instance().debugLog(false, "TTCManager",
                    "getOvMasterForDate ovmaster: ->" + ovulation.getOvMaster());
            lastOvMaster = ovulation.getOvMaster();
        }
        return lastOvMaster;
    }

    /**
     * The dirty flag is re-checked per row even though the query already selects dirty rows. Each
     * qualifying row's cycle is handed to the update manager through appHasResumed for
     * recomputation.
     */
    private static void processOvulationsMarkedDirty() {
        ArrayList<TTCOvulation> ovulations =
                ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .getAllTTCOvulationsMarkedDirty();
        for (int index = 0; ovulations != null && index < ovulations.size(); index++) {
            TTCOvulation ttcOvulation = ovulations.get(index);
            if (ttcOvulation.getDirty() == 1) {
                TTCOvulationsUpdateManager.getInstance()
                        .appHasResumed(ttcOvulation.getCycle());
            }
        }
    }

    /**
     * Walks period starts newest first and queues recomputation for each start that has no
     * ovulation row yet. Periods entered while the mode was paused still get ovulations on the
     * next start.
     */
    private static void processOvulationsForNewPeriods() {
        ArrayList<Periods> periods = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                .getAllPeriodsStartDesc();
        for (int index = 0; periods != null && index < periods.size(); index++) {
            Periods period = periods.get(index);
            boolean exists =
                    ApplicationPeriodTrackerLite.getDatabaseUtilities()
                            .ttcOvulationForDateExist(period.getYyyymmdd());
            if (!exists) {
                TTCOvulationsUpdateManager.getInstance()
                        .appHasResumed(period.getYyyymmdd());
            }
        }
    }

    /**
     * Truth table: on Lite with English, show unless app mode is 2. On Lite with another language,
     * show only for patron subscribers. On the full build with English, show unless app mode is 2.
     * On the full build with another language, never show.
     */
    public static boolean canShowTTC() {
        boolean show;
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (CommonUtils.isLanguageEnglish()) {
                // Do not enable for companion app
                if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
                    show = false;
                } else {
                    show = true;
                }
            } else {
                show = PatronSubscriptionEngine.isPatronSubscriber();
            }
        } else {
            if (CommonUtils.isLanguageEnglish()) {
                // Do not enable for companion app
                if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
                    show = false;
                } else {
                    show = true;
                }
            } else {
                show = false;
            }
        }
        return show;
    }

    /**
     * When allowed, method defaults are seeded first, then the user-state receiver is registered,
     * and ovulation processing starts only if TTC data exists. When not allowed, the mode is
     * switched off instead.
     */
    public static void startTTC() {
        boolean canShow = canShowTTC();
        if (canShow) {
            addTTCRelatedInfo();
            DisplayLogger.instance().debugLog(enableLogger, "**** TTCManager", "startTTC");
            hasSetupInApp = false;
            LocalBroadcastManager.getInstance(getCommonContext())
                    .registerReceiver(userStateChangeReceiver,
                            new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
            if (ApplicationPeriodTrackerLite.doesTTCExist()) {
                startupTTCOvulations();
            }
        } else {
            disableTTC();
        }
    }

    /**
     * Mirrors startTTC: unregisters the user-state receiver, pauses ovulation work, and cancels
     * pending downloads. If showing is no longer allowed, it turns the mode off instead.
     */
    public static void stopTTC() {
        boolean canShow = canShowTTC();
        if (canShow) {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "stopTTC");
            hasSetupInApp = false;
            LocalBroadcastManager.getInstance(getCommonContext())
                    .unregisterReceiver(userStateChangeReceiver);
            pauseTTCOvulations();
            stopRequests();
        } else {
            disableTTC();
        }
    }

    /**
     * The trigger listener is registered before broadcastForAllTTCUpdate("all").
     * LocalBroadcastManager delivers only to receivers registered at send time, so reversing the
     * order would lose the full recomputation. Day-cycle display is switched on along with the
     * mode.
     */
    public static void enableTTC() {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "enableTTC");
        ApplicationPeriodTrackerLite.setTTCModeStatus(true);
        ApplicationPeriodTrackerLite.setShowDayCycleHomePage(true);
        ApplicationPeriodTrackerLite.setShowDayCycle(true);
        TTCOvulationsUpdateManager.getInstance()
                .startupInstance(ApplicationPeriodTrackerLite.getInstance()
                        .getApplicationContext());
        LocalBroadcastManager.getInstance(getCommonContext())
                .registerReceiver(TTCOvulationsTriggerListener.getInstance(),
                        new IntentFilter(BROADCAST_OVULATION_COMPUTATION_BEGIN));
        broadcastForAllTTCUpdate("all");
    }

    /**
     * The presence of BB_KEY in shared preferences marks that method defaults were already
     * written. Defaults are seeded when TTC data does not exist or that marker is missing.
     */
    private static void addTTCRelatedInfo() {
        boolean gotMethods = ApplicationPeriodTrackerLite.doesTTCExist()
                && ApplicationPeriodTrackerLite.getSharedPreferences().contains(TTCManager.BB_KEY);
        if (!gotMethods) {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "addTTCRelatedInfo");
            setupTTCMethods();
        }
    }

    /**
     * Only BB, OK, CM and CO are switched on by default; other catalogue keys keep their stored
     * status.
     */
    private static void setupTTCMethods() {
        ArrayList<String> keys = getTTCMethodKeys();
        for (String key : keys) {
            if (key.equalsIgnoreCase(TTCManager.BB_KEY) ||
                    key.equalsIgnoreCase(TTCManager.OK_KEY) ||
                    key.equalsIgnoreCase(TTCManager.CM_KEY) ||
                    key.equalsIgnoreCase(TTCManager.CO_KEY)) {
                DisplayLogger.instance().debugLog(enableLogger, "**** TTCManager",
                        "setupTTCMethods:key=" + key);
                ApplicationPeriodTrackerLite.setTTCMethodStatus(key, true, false);
            }
        }
    }

    /**
     * Cleanup runs only while the mode is still on, because the listener is registered only on
     * that path. The flag is then cleared in every case, and the check must come before clearing
     * it.
     */
    public static void disableTTC() {
        if (isTTCModeEnabled()) {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "disableTTC");
            TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
            LocalBroadcastManager.getInstance(getCommonContext())
                    .unregisterReceiver(TTCOvulationsTriggerListener.getInstance());
        }
        ApplicationPeriodTrackerLite.setTTCModeStatus(false);
    }

    /**
     * Only the logged-out status turns the mode off; other status changes leave it as is.
     */
    private static void updateTTCWithUserStatus() {
        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
            disableTTC();
        }
    }

    /**
     * Posts the device id to the enrollment endpoint, with the auth token in the query string. The
     * reply arrives through requestHandler as TTC_FIRST_TIME_ENROLLMENT, and its "ttc_info" string
     * is stored into TTCInfo. Exceptions while building or starting the request are only printed.
     */
    public static void requestTTCFirstTimeEnrollment() {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                "requestTTCFirstTimeEnrollment");
        String postargs;
        postargs = "device_id=" + ApplicationPeriodTrackerLite.getUUIDDeviceID();
        String url1;
        try {
            url1 = CommonUtils.getHostServer() + "api/v2/ttc/enroll.json?token="
                    + UserAccountEngine.getAuthToken();
            ttcFirstTimeEnrollmentRequest = new NetworkRequest(requestHandler);
            ttcFirstTimeEnrollmentRequest.execute(new GeneralHttpClient(url1, postargs, "POST",
                    "TTC_FIRST_TIME_ENROLLMENT"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The update manager is started and the listener registered before the two processing passes,
     * so the appHasResumed calls they make reach a started manager. Dirty rows are handled before
     * periods that lack ovulations.
     */
    private static void startupTTCOvulations() {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "startupTTCOvulations");
        if (isTTCModeEnabled()) {
            TTCOvulationsUpdateManager.getInstance()
                    .startupInstance(ApplicationPeriodTrackerLite.getInstance()
                            .getApplicationContext());
            LocalBroadcastManager.getInstance(getCommonContext())
                    .registerReceiver(TTCOvulationsTriggerListener.getInstance(),
                            new IntentFilter(BROADCAST_OVULATION_COMPUTATION_BEGIN));
            processOvulationsMarkedDirty();
            processOvulationsForNewPeriods();
        }
    }

    /**
     * Skipped when the mode is off, matching startupTTCOvulations, which registers the listener
     * only in that case.
     */
    private static void pauseTTCOvulations() {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "pauseTTCOvulations");
        if (isTTCModeEnabled()) {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "ttc enabled pause");
            TTCOvulationsUpdateManager.getInstance().cleanUpInstance();
            LocalBroadcastManager.getInstance(getCommonContext())
                    .unregisterReceiver(TTCOvulationsTriggerListener.getInstance());
        }
    }

    /**
     * getDir creates the private "ttc" directory when it does not exist yet; the file itself need
     * not exist.
     */
    private static String getTTCFilePath(String filename) {
        File directory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);
        File gpttcFile = new File(directory, filename);
        return gpttcFile.getAbsolutePath();
    }

    /**
     * Reads only the first line of the installed info.json and expects the whole JSON object
     * there. A missing file, unreadable content or an absent "version" gives 0.
     */
    private static int getCurrentTTCScriptVersion() {
        int version = 0;
        DisplayLogger.instance().debugLog(false, "TTCManager",
                "getCurrentTTCScriptVersion->exists");
        BufferedReader reader = null;
        try {
            InputStream inputStream =
                    new FileInputStream(TTC_INFO_URL);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            DisplayLogger.instance().debugLog(false, "TTCManager",
                    "getCurrentTTCScriptVersion->" + line);
            if (line != null) {
                JSONObject jsonObject = new JSONObject(line);
                version = jsonObject.optInt("version");
                DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                        "getCurrentTTCScriptVersion->" + version);
            }
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * Same parsing as getCurrentTTCScriptVersion, but on the bundled asset copy. Comparing the two
     * versions decides whether bundled files replace installed ones.
     */
    private static int getAssetTTCScriptVersion() {
        int version = 0;
        DisplayLogger.instance().debugLog(false, "TTCManager",
                "getCurrentTTCScriptVersion->exists");
        BufferedReader reader = null;
        try {
            InputStream inputStream =
                    getCommonContext().getAssets().open("ttc/info.json");
            if (inputStream != null) {
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = reader.readLine();
                if (line != null) {
                    JSONObject jsonObject = new JSONObject(line);
                    version = jsonObject.optInt("version");
                }
                reader.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * Fetches the remote service description; processResponse handles the reply as TTC_JS_UPDATE.
     */
    public static void getTTCScriptVersionUpdate() {
        try {
            String jsonUrl = CommonUtils.getTTCScriptHost() + "/scripts/service_desc.json";
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                    "getTTCScriptVersionUpdate->");
            jsUpdateRequest = new NetworkRequest(requestHandler);
            jsUpdateRequest.execute(new GeneralHttpClient(jsonUrl, null, "GET",
                    "TTC_JS_UPDATE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply, tagged GET_TTC_SCRIPT, carries the name of a downloaded file, which
     * updateTTCFiles unpacks.
     */
    private static void getTTCScript(String scriptUrl) {
        try {
            DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                    "getTTCScript->" + scriptUrl);
            getScriptRequest = new NetworkRequest(requestHandler);
            getScriptRequest.execute(new GeneralHttpClient(scriptUrl, null, "GET",
                    "GET_TTC_SCRIPT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the request name given when the request was created; an unknown name is
     * ignored. Each branch clears its own request field, so stopRequests will not cancel a
     * finished request.
     */
    private static void processResponse(Object line, String requestName) {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                "processResponse:line->" + line);
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                "processResponse:requestType->" + requestName);
        if (requestName.equalsIgnoreCase("TTC_JS_UPDATE")) {
            jsUpdateRequest = null;
            if (line != null) {
                try {
                    // The reply must be JSON with a "ttcjs_service_description" object holding
                    // "version" and "url". A download starts only for a strictly newer version.
                    // Example: remote 5 over installed 4 fetches the url; 4 over 4 does nothing.
                    JSONObject jsonObject = new JSONObject(line.toString());
                    JSONObject serviceObject =
                            (JSONObject) jsonObject.opt("ttcjs_service_description");
                    if (serviceObject != null) {
                        int version = serviceObject.optInt("version");
                        String url = serviceObject.optString("url");
                        int currentVersion = getCurrentTTCScriptVersion();
                        DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                                "processResponse:url->" + url);
                        DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                                "processResponse:scriptVersion->" + version);
                        if (version > currentVersion) {
                            getTTCScript(url);
                        }
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } else if (requestName.equalsIgnoreCase("GET_TTC_SCRIPT")) {
            getScriptRequest = null;
            if (line != null) {
                // Here the response value is the name of a file in the app's files directory,
                // which updateTTCFiles opens with openFileInput.
                String filename = line.toString();
                updateTTCFiles(filename);
            }
        } else if (requestName.equalsIgnoreCase("TTC_FIRST_TIME_ENROLLMENT")) {
            if (line != null) {
                try {
                    JSONObject jsonObject = new JSONObject(line.toString());
                    String data = jsonObject.optString("ttc_info");
                    TTCInfo.getInstance().setParams(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An empty directory receives the bundled files. Otherwise they replace the installed ones
     * only when the bundled info.json version is strictly higher. Example: bundled 3 over
     * installed 2 deletes and recopies; 2 over 3 keeps the downloaded files.
     */
    public static void addTTCFiles() {
        DisplayLogger.instance().debugLog(enableLogger, "TTCManager", "addTTCFiles->");
        File ttcDirectory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);
        if (ttcDirectory != null && ttcDirectory.list().length == 0) {
            copyTTCFilesFromAssets(ttcDirectory);
        } else if (hasUpdatedInAssetVersion()) {
            deleteSavedTTCFiles(ttcDirectory);
            copyTTCFilesFromAssets(ttcDirectory);
        }
    }

    /**
     * Copies each name listed under the "ttc" asset folder into the directory, reading each file
     * fully into memory before writing it. An IOException stops the loop, so later files are not
     * copied.
     */
    private static void copyTTCFilesFromAssets(File directory) {
        AssetManager am = getCommonContext().getAssets();
        try {
            String fileNames[] = am.list("ttc");
            if (fileNames.length > 0) {
                // now that the directory is ready get file names from assets
                for (String mFileName : fileNames) {
                    DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                            "addTTCFiles ->file" + mFileName);
                    File file = new File(directory, mFileName);
                    DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                            "filename->" + file.getAbsolutePath());
                    FileOutputStream fo = new FileOutputStream(file.getAbsoluteFile());
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int num = 0;
                    byte[] b = new byte[1024];
                    DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                            "copying during add" + file.getAbsolutePath());
                    InputStream in = getCommonContext().getAssets().open("ttc/" + mFileName);
                    while ((num = in.read(b)) != -1) {
                        buffer.write(b, 0, num);
                    }
                    byte[] res = buffer.toByteArray();
                    fo.write(res);
                    fo.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the direct children of the directory, with no recursion.
     */
    private static void deleteSavedTTCFiles(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    /**
     * Replaces the installed files with the contents of a downloaded zip in the app's files
     * directory. Any exception while unpacking wipes the directory again and restores the bundled
     * assets, so a failed update falls back to the shipped version. The downloaded zip is removed
     * in every case.
     */
    private static void updateTTCFiles(String filename) {
        File directory = getCommonContext().getDir("ttc", Context.MODE_PRIVATE);
        deleteSavedTTCFiles(directory);
        ZipInputStream zin = null;
        try {
            zin = new ZipInputStream(new BufferedInputStream(
                    getCommonContext().openFileInput(filename)));
            ZipEntry zipfile = null;
            // The trailing separator stops a sibling such as ".../ttc2/x" from passing the prefix
            // check against ".../ttc". Entries whose canonical path leaves the directory are
            // skipped.
            String directoryPath = directory.getCanonicalPath() + File.separator;
            while ((zipfile = zin.getNextEntry()) != null) {
                String unzippedFileName = zipfile.getName();
                File file = new File(directory, unzippedFileName);
                if (!file.getCanonicalPath().startsWith(directoryPath)) {
                    continue;
                }
                DisplayLogger.instance().debugLog(enableLogger, "TTCManager",
                        "copying during update->" + file.getAbsolutePath());
                FileOutputStream fo = null;
                try {
                    fo = new FileOutputStream(file.getAbsoluteFile());
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    int num = 0;
                    byte[] b = new byte[1024];
                    // ZipInputStream.read returns -1 at the end of the current entry, so each file
                    // receives only its own entry's bytes.
                    while ((num = zin.read(b)) != -1) {
                        buffer.write(b, 0, num);
                    }
                    byte[] result = buffer.toByteArray();
                    fo.write(result);
                } finally {
                    if (fo != null) {
                        fo.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Decompress", "unzip", e);
            deleteSavedTTCFiles(directory);
            copyTTCFilesFromAssets(directory);
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
            // Runs in finally, so the archive is deleted after both success and fallback.
            File file = getCommonContext().getFileStreamPath(filename);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Each request is cancelled with interruption and its field cleared. The handler drops results
     * whose message is REQUEST_CANCELLED.
     */
    private static void stopRequests() {
        if (netRequest != null) {
            netRequest.cancel(true);
            netRequest = null;
        }
        if (jsUpdateRequest != null) {
            jsUpdateRequest.cancel(true);
            jsUpdateRequest = null;
        }
        if (getScriptRequest != null) {
            getScriptRequest.cancel(true);
            getScriptRequest = null;
        }
    }

    /**
     * True only when the bundled version is strictly greater than the installed one; equal
     * versions keep the installed files.
     */
    private static boolean hasUpdatedInAssetVersion() {
        return getAssetTTCScriptVersion() > getCurrentTTCScriptVersion();
    }

    private static void printLogs(String string) {
        DisplayLogger.instance().debugLog(enableLogger, "**** TTCManager", string);
    }

    /**
     * Joins every line of the raw resource and parses the result. On any failure the empty object
     * created at the start is returned, so callers never receive null from here.
     */
    private static JSONObject readTTCMethodsInformation() {
        JSONObject jsonObject = new JSONObject();
        String jsonLine;
        InputStream inputStream =
                getCommonContext().getResources().openRawResource(R.raw.ttc_methods);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder jsonString = new StringBuilder();
        try {
            while ((jsonLine = reader.readLine()) != null) {
                jsonString.append(jsonLine);
            }
            jsonObject = new JSONObject(jsonString.toString());
        } catch (Exception e) {
            e.printStackTrace();
            printLogs("getTTCMethodsInformation->exception =" + e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        return jsonObject;
    }

    /**
     * Returns one map per enabled method, with the method key under "ttc_method" and its localized
     * alert title under "ttc_alert". The list is empty when no method is enabled. "alert_title"
     * must name an existing string resource for enabled methods.
     */
    public static ArrayList<Map<String, String>> getAlertStringsForEnabledTTC() {
        ArrayList<Map<String, String>> alertList = null;
        if (getTtcMethodInformation() != null) {
            alertList = new ArrayList<>();
            Iterator<String> keys = getTtcMethodInformation().keys();
            while (keys != null && keys.hasNext()) {
                String key = keys.next();
                JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
                if (jsonObject != null) {
                    String title = jsonObject.optString("alert_title");
                    int titleRID =
                            getCommonContext().getResources()
                                    .getIdentifier(
                                            title, "string",
                                            getCommonContext().getPackageName());
                    if (ApplicationPeriodTrackerLite.getTTCMethodStatus(key)) {
                        Map<String, String> alert = new HashMap<>();
                        alert.put("ttc_method", key);
                        alert.put("ttc_alert", getCommonContext().getString(titleRID));
                        alertList.add(alert);
                    }
                }
            }
        }
        return alertList;
    }

    /**
     * Resolves "alert_string" as a string-resource name; an unknown key gives "".
     */
    public static String getTTCMethodAlertText(String key) {
        String result = "";
        JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
        if (jsonObject != null) {
            String title = jsonObject.optString("alert_string");
            int titleRID =
                    getCommonContext().getResources()
                            .getIdentifier(
                                    title, "string",
                                    getCommonContext().getPackageName());
            result = getCommonContext().getString(titleRID);
        }
        return result;
    }

    /**
     * "alert_id" is stored as text and parsed here. An entry without it gives "" from optString,
     * and Integer.valueOf throws NumberFormatException.
     */
    public static int getTTCMethodAlertID(String key) {
        int id = 0;
        JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
        if (jsonObject != null) {
            id = Integer.valueOf(jsonObject.optString("alert_id"));
        }
        return id;
    }

    /**
     * Resolves "alert_desc" as a string-resource name, like getTTCMethodDescription.
     */
    public static String getTTCMethodAlertDescription(String key) {
        String desc = "";
        JSONObject jsonObject = getTtcMethodInformation().optJSONObject(key);
        if (jsonObject != null) {
            desc = jsonObject.optString("alert_desc");
            int descRID =
                    getCommonContext().getResources()
                            .getIdentifier(
                                    desc, "string",
                                    getCommonContext().getPackageName());
            desc = getCommonContext().getString(descRID);
        }
        return desc;
    }

    /**
     * Picks the ovulation column that belongs to the method for the row keyed by periodDay; CM and
     * CO both read ovMaster. Any other key, such as VF_KEY, II_KEY or AI_KEY, returns 0, as does a
     * missing row.
     */
    public static int getComputedOvulationDate(int periodDay, String ttc_method) {
        int ovulationDay = 0;
        TTCOvulation ovulation =
                ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .getTTCOvulationForDate(periodDay);
        if (ovulation != null) {
            if (ttc_method.equalsIgnoreCase(BB_KEY)) {
                ovulationDay = ovulation.getOvTemp();
            } else if (ttc_method.equalsIgnoreCase(OK_KEY)) {
                ovulationDay = ovulation.getOvOpk();
            } else if (ttc_method.equalsIgnoreCase(CM_KEY) ||
                    ttc_method.equalsIgnoreCase(CO_KEY)) {
                ovulationDay = ovulation.getOvMaster();
            } else if (ttc_method.equalsIgnoreCase(FM_KEY)) {
                ovulationDay = ovulation.getOvFm();
            } else if (ttc_method.equalsIgnoreCase(FE_KEY)) {
                ovulationDay = ovulation.getOvFerning();
            } else if (ttc_method.equalsIgnoreCase(OW_KEY)) {
                ovulationDay = ovulation.getOvWatch();
            }
        }
        return ovulationDay;
    }

    public static int getValueColor(boolean isIndications) {
        if (isIndications) {
            return Color.BLUE;
        } else {
            return Color.GRAY;
        }
    }


    /**
     * Receives NetworkRequest results on the main looper. The message object is a map with
     * "http_status", "request_name" and "input_stream".
     */
    private static class TTCRequestHandler extends Handler {
        public TTCRequestHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Cancelled requests are dropped before the map is read, so a cancelled request never
            // reaches processResponse.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                return;
            }
            // "http_status" must be present and numeric, or toString or Integer.valueOf throws.
            Map<String, Object> response = (Map<String, Object>) msg.obj;
            int result =
                    Integer.valueOf(response.get("http_status").toString());
            String requestType = String.valueOf(response.get("request_name"));
            DisplayLogger.instance().debugLog(enableLogger, "ActivitySettings",
                    "sendEmailHandler result->" + result);
            if (result != HttpURLConnection.HTTP_NOT_FOUND &&
                    result != HttpURLConnection.HTTP_BAD_REQUEST &&
                    result != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // Only 200 and 201 are processed. Example: 201 from the enrollment POST is
                // handled, while 204 or 302 is silently ignored.
                if (result == HttpURLConnection.HTTP_OK ||
                        result == HttpURLConnection.HTTP_CREATED) {
                    processResponse(response.get("input_stream"), requestType);
                }
            }
        }
    }
}
