package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.DatePicker;

import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.activity.ActivityPregnancyMode;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The screen steps the pregnancy and TTC job tests share; each stateful job runs in its own class. */
public abstract class PregnancyTtcJobsBase {
    protected static final String PASSWORD = "secret12";

    protected final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** An account made on the server (a patron one when asked), logged in on the first start's log-in screen. */
    protected void logInAtStart(String email, boolean patron) throws Exception {
        Web.account(phone, email, PASSWORD, patron);
        AccountSteps.logInAtFirstStart(phone, email, PASSWORD);
    }

    protected void back() {
        phone.top().onBackPressed();
        phone.settle();
    }

    /** Adds a period start on the period summary screen and goes back home. */
    protected void logPeriodStart(int yyyymmdd) {
        phone.tap(R.id.textview_home_period_summary);
        phone.top(ActivityPeriodSummary.class);
        phone.tap(R.id.layout_add_period);
        pickDate(yyyymmdd);
        phone.tap(R.id.button_period_summary_back);
        phone.top(ActivityHome.class);
    }

    /** Home -> Settings -> Pregnancy. */
    protected void openPregnancyMode() {
        phone.tap(R.id.textview_home_settings);
        phone.top(ActivitySettings.class);
        phone.tapText(str(R.string.activity_pregnancy_mode_titlebar));
        phone.top(ActivityPregnancyMode.class);
    }

    /** Home -> Settings -> Trying to conceive. */
    protected ActivitySettingsTTC openTTCSettings() {
        phone.tap(R.id.textview_home_settings);
        phone.top(ActivitySettings.class);
        phone.tap(R.id.trying_to_conceive);
        return phone.top(ActivitySettingsTTC.class);
    }

    /** A cycle's temperatures, rising on day 16 (the coverline is 36.50), for the 28 days from a period start. */
    protected static final float[] TEMPS = {36.40f, 36.35f, 36.45f, 36.40f, 36.30f, 36.35f, 36.40f, 36.45f, 36.40f, 36.35f,
            36.40f, 36.45f, 36.40f, 36.45f, 36.30f, 36.75f, 36.80f, 36.85f, 36.80f, 36.90f,
            36.85f, 36.90f, 36.80f, 36.85f, 36.90f, 36.80f, 36.75f, 36.70f};

    /**
     * The day notes of a 28-day cycle (the note job is another job's): the temperatures, ovulation
     * tests negative on days 10 to 16 but positive on days 13 and 14, egg-white mucus on days 11 to 14.
     */
    protected static void logCycleNotes(int start) {
        for (int i = 0; i < TEMPS.length; i++) {
            Ptnotes2 note = new Ptnotes2();
            note.setYyyymmdd(addDays(start, i));
            note.setTemp(TEMPS[i]);
            note.setTtcOPK(i == 12 || i == 13 ? 2 : i >= 9 && i <= 15 ? 1 : 0);
            note.setCm(i >= 10 && i <= 13 ? 5 : i >= 16 ? 1 : 3);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
        }
    }

    /**
     * Turns TTC on in its settings (logged in; the first time it asks first), lets the script
     * compute every cycle (under Node, as the TTC web view would) and goes back home.
     */
    protected void turnOnTTC() throws Exception {
        openTTCSettings();
        phone.tap(R.id.switch_ttc_mode);
        phone.tapDialogButton(str(R.string.button_ok));
        TTCWebView web = TTCWebView.getInstance(RuntimeEnvironment.getApplication());
        answer(web, runInNode(ttcFolder(), "ttc.html", shadowOf(web).getLastLoadedUrl()));
        phone.tap(R.id.button_ttc_home);
        phone.tap(R.id.button_settings_home);
        phone.top(ActivityHome.class);
    }

    /** Logs today's ovulation test as positive on the day-note screen, and goes back home. */
    protected void logPositiveOvulationTestToday() {
        phone.tap(R.id.textview_home_add_note);
        phone.top(ActivityAddNote.class);
        phone.tap(R.id.button_add_note_notes);
        phone.tapText(TTCManager.getTTCMethodTitle(TTCManager.OK_KEY));
        chooseInDialog(2);
        phone.tap(R.id.button_add_note_save);
        phone.top(ActivityHome.class);
    }

    /** Sets the open date picker dialog to the date and taps its Save button. */
    protected void pickDate(int yyyymmdd) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no date picker open", dialog != null && dialog.isShowing());
        DatePicker picker = dialog.findViewById(R.id.id_dialog_date_picker);
        picker.updateDate(yyyymmdd / 10000, yyyymmdd / 100 % 100 - 1, yyyymmdd % 100);
        phone.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The app's copy of the TTC scripts. */
    protected static File ttcFolder() {
        return RuntimeEnvironment.getApplication().getDir("ttc", Context.MODE_PRIVATE);
    }

    /**
     * Runs a page of a TTC scripts folder under Node (src/test/resources/ttc_check.js) with the
     * "javascript:" calls the app loaded into its web view; returns what the page did, one JSON object
     * per bridge call ({"call", "args"}) and, for a canvas page, {"drawn"}.
     */
    protected static List<JSONObject> runInNode(File folder, String page, String... calls) throws Exception {
        File callsFile = File.createTempFile("ttc_calls", ".txt");
        callsFile.deleteOnExit();
        Files.write(callsFile.toPath(), String.join("\n", calls).getBytes(StandardCharsets.UTF_8));
        Process node = new ProcessBuilder("node", nodeScript(), folder.getPath(), page, callsFile.getPath())
                .redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, node.waitFor());
        List<JSONObject> result = new ArrayList<>();
        for (String line : out.split("\n")) {
            if (line.startsWith("{")) {
                result.add(new JSONObject(line));
            }
        }
        return result;
    }

    protected static String nodeScript() throws Exception {
        return new File(PregnancyTtcJobsBase.class.getResource("/ttc_check.js").toURI()).getPath();
    }

    /** Hands the bridge calls of a Node run to the "Android" object the app added to the web view, as the WebView does. */
    protected void answer(WebView webView, List<JSONObject> run) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("Android");
        for (JSONObject o : run) {
            if (!o.has("call")) {
                continue;
            }
            JSONArray args = o.getJSONArray("args");
            Object[] values = new Object[args.length()];
            Class<?>[] types = new Class<?>[args.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = args.getString(i);
                types[i] = String.class;
            }
            bridge.getClass().getMethod(o.getString("call"), types).invoke(bridge, values);
            phone.settle();
        }
    }

    /** Two cycles from these starts (the first with its notes), TTC on, and the TTC chart of the first cycle, from the summary. */
    protected WebView chartOfFirstCycle(int a, int b) throws Exception {
        logPeriodStart(a);
        logPeriodStart(b);
        logCycleNotes(a);
        turnOnTTC();
        phone.tap(R.id.textview_home_period_summary);
        phone.top(ActivityPeriodSummary.class);
        phone.tapText(str(R.string.trying_to_conceive));
        phone.top(ActivityTTCChart.class);
        phone.tap(R.id.textview_prev_period);
        return phone.top(ActivityTTCChart.class).findViewById(R.id.webview_ttc);
    }

    /** The chart page has loaded: the javascript: call by which the chart asks the page's script to draw. */
    protected String loadedChartCall(WebView web) {
        assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, TTCManager.TTC_CHART_HTML_URL);
        String call = shadowOf(web).getLastLoadedUrl();
        assertTrue(call.startsWith("javascript:TTCModule.load_chart("));
        return call;
    }

    /** Shares the chart (its page loaded with chartCall) this way: the page makes its images, as its script does under Node. */
    protected void shareChart(WebView web, String chartCall, int way) throws Exception {
        phone.tapText(str(R.string.ui_share));
        phone.tapText(str(way));
        String countCall = shadowOf(web).getLastLoadedUrl();
        answer(web, only(runInNode(ttcFolder(), "ttc_chart.html", chartCall, countCall), "set_chart_images_count"));
        String imageCall = shadowOf(web).getLastLoadedUrl();
        answer(web, only(runInNode(ttcFolder(), "ttc_chart.html", chartCall, countCall, imageCall), "set_chart_image"));
    }

    /** The calls of this name among a Node run's bridge calls. */
    private static List<JSONObject> only(List<JSONObject> run, String call) {
        List<JSONObject> calls = new ArrayList<>();
        for (JSONObject o : run) {
            if (call.equals(o.optString("call"))) {
                calls.add(o);
            }
        }
        return calls;
    }

    /** Chooses an item of the list on the dialog shown last. */
    protected void chooseInDialog(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no dialog open", dialog != null && dialog.isShowing());
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(position), position, position);
        phone.settle();
    }

    /** Every row of the periods table as "type:yyyymmdd", oldest first. */
    protected static List<String> periodRows() {
        List<String> rows = new ArrayList<>();
        for (Periods p : Periods.getAllPeriods()) {
            rows.add(p.getType() + ":" + p.getYyyymmdd());
        }
        return rows;
    }

    protected static int daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(c);
    }

    protected static int addDays(int yyyymmdd, int days) {
        Calendar c = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
        c.add(Calendar.DAY_OF_YEAR, days);
        return CalendarViewUtils.getYyyymmddFromCalendar(c);
    }
}
