/*
 * Checks the TTC chart from end to end. The load call the chart page makes in its WebView is run
 * under Node, and the drawn record that comes back is counted by colour and text; that record
 * holds lists of texts, lines and dots, and element 0 of each entry is its text or colour. The
 * test logs in, opens the chart of a cycle that started 40 days ago, and moves its coverline and
 * ovulation, answering the TTC script's call with Node's result. It then buys patron status to
 * compare two cycles and shares the chart by e-mail.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.ttc.chart.ActivityTTCChartSettingsCompare;
import com.solberix.tracker.ttc.chart.ActivityTTCChartSettingsKey;
import com.solberix.tracker.ttc.chart.ActivityTTCChartSettingsMoveCoverline;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The TTC chart of a cycle, its key, moved coverline, comparison (patrons) and sharing as an image. */
@RunWith(RobolectricTestRunner.class)
public class TtcChartJobsTest extends PregnancyTtcJobsBase {
    /**
     * These are the colours for the first cycle and the compared cycle; the counts below match
     * entries by these exact strings.
     */
    private static final String CYCLE_COLOR = "#0800d6", SECOND_CYCLE_COLOR = "#ff7f00";
    /**
     * These are the colours of the normal coverline, the moved coverline (drawn dashed) and the
     * ovulation mark.
     */
    private static final String COVERLINE_COLOR = "#d0021b", MOVED_COVERLINE_COLOR = "#bd10e0", OVULATION_COLOR = "#2e9e3e";

    @Test
    public void theChartDrawsACycleMovesItsCoverlineComparesForPatronsAndIsSharedAsAnImage() throws Exception {
        logInAtStart("chart@example.com", false);
        // a and b are yyyymmdd integers 40 and 12 days back, so the cycle from a to b spans 28
        // days, which gives the 28 temperature dots expected below.
        int a = daysFromToday(-40);
        int b = daysFromToday(-12);
        // The chart of the previous cycle: temperatures, coverline, ovulation and the method rows.
        WebView web = chartOfFirstCycle(a, b);
        JSONObject drawn = drawnChart(web);
        assertEquals(28, marks(drawn, "dots", CYCLE_COLOR));
        assertEquals(1, lines(drawn, COVERLINE_COLOR, false));
        assertEquals(1, texts(drawn, "O", OVULATION_COLOR));
        assertTrue(texts(drawn).containsAll(List.of("OPK", "CM", "Cervix", "Sex")));
        // A null colour counts matching texts of any colour.
        assertEquals(2, texts(drawn, "+", null));
        assertEquals(4, texts(drawn, "E", null));

        // The key.
        phone.tapText(str(R.string.ui_key));
        phone.top(ActivityTTCChartSettingsKey.class);
        assertTrue(phone.texts().contains(str(R.string.text_temperature)));
        phone.tap(R.id.button_ttc_chart_settings_key_back);

        // The coverline moved up to 97.9 F, the ovulation to day 16: the script recomputes the cycle.
        phone.tapText(str(R.string.ui_move_coverline));
        ActivityTTCChartSettingsMoveCoverline move = phone.top(ActivityTTCChartSettingsMoveCoverline.class);
        // The move screen starts from the current coverline, written with two decimals.
        assertEquals("97.70", ((EditText) move.findViewById(R.id.edittext_ttc_chart_move_coverline)).getText().toString());
        phone.type(R.id.edittext_ttc_chart_move_coverline, "97.9");
        // A day before the cycle can't be picked: the picker stops at the cycle's first day.
        phone.tapText(str(R.string.activity_calendar_ovulation));
        // addDays(a, -3) lies before the cycle, so the check below expects a to be shown.
        pickDate(addDays(a, -3));
        assertEquals(CalendarViewUtils.getDateString(a, true), phone.text(R.id.textview_ttc_move_ovulation_value));
        // The phone turns while the picker is open: the screen comes back without it.
        phone.tapText(str(R.string.activity_calendar_ovulation));
        // rotate returns the recreated activity; after the rotation its fragment manager must hold
        // no fragment tagged datePicker.
        assertNull(((ActivityTTCChartSettingsMoveCoverline) phone.rotate()).getSupportFragmentManager().findFragmentByTag("datePicker"));
        phone.tapText(str(R.string.activity_calendar_ovulation));
        // a is cycle day 1, so addDays(a, 15) is cycle day 16, the new ovulation.
        pickDate(addDays(a, 15));
        phone.tapText(str(R.string.button_save));
        TTCWebView ttc = TTCWebView.getInstance(RuntimeEnvironment.getApplication());
        // Saving loads a javascript: URL into the shared TTCWebView. The test runs that exact call
        // under Node against ttc.html and passes the result back with answer.
        String call = shadowOf(ttc).getLastLoadedUrl();
        assertTrue(call.startsWith("javascript:TTCModule.get_ovulation_with_coverline("));
        answer(ttc, runInNode(ttcFolder(), "ttc.html", call));
        phone.top(ActivityTTCChart.class);
        // Once the answer is in, TTCManager reports the chosen day as the master ovulation of the
        // cycle that starts at a.
        assertEquals(addDays(a, 15), TTCManager.getOvMasterForDate(a));
        drawn = drawnChart(web);
        assertEquals(1, lines(drawn, MOVED_COVERLINE_COLOR, true));
        assertEquals(1, texts(drawn, "moved", MOVED_COVERLINE_COLOR));

        // Comparing is for patrons: the join page, a purchase, then both cycles in one chart.
        phone.tapText(str(R.string.ui_compare));
        // The first compare tap reaches the join page, and buyPatron completes the purchase, so
        // the second tap opens the compare settings.
        AccountSteps.buyPatron(phone);
        phone.top(ActivityTTCChart.class);
        phone.tapText(str(R.string.ui_compare));
        phone.top(ActivityTTCChartSettingsCompare.class);
        // The second cycle is picked by the label of its start date.
        phone.tapText(CalendarViewUtils.getDateString(b, true));
        phone.tap(R.id.button_ttc_chart_settings_compare_back);
        phone.top(ActivityTTCChart.class);
        String compareCall = loadedChartCall(web);
        // The compare call lists the newer cycle b before a and passes "mode":"compare" in its
        // options.
        assertTrue(compareCall.startsWith("javascript:TTCModule.load_chart([" + b + ", " + a + "],") && compareCall.contains("\"mode\":\"compare\""));
        // Here the drawn record is read from the second entry of the Node run.
        drawn = runInNode(ttcFolder(), "ttc_chart.html", compareCall).get(1).getJSONObject("drawn");
        // b / 100 % 100 is the month and b % 100 the day, so cycle b's label is month/day in the
        // main colour, while the 28 dots in the second colour belong to the 28-day cycle a.
        assertTrue(texts(drawn, (b / 100 % 100) + "/" + b % 100, CYCLE_COLOR) > 0);
        assertEquals(28, marks(drawn, "dots", SECOND_CYCLE_COLOR));

        // Shared by e-mail: the page's image goes out through ACTION_SEND.
        shareChart(web, compareCall, R.string.ui_share_by_email);
        Intent chooser = phone.lastExternalIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) instanceof Uri);
    }

    /** The page has loaded: the chart asks the script to draw; what Node's run of that call draws. */
    private JSONObject drawnChart(WebView web) throws Exception {
        // Runs the page's current load call under Node and takes the drawn record from the last
        // entry that the run returns.
        List<JSONObject> run = runInNode(ttcFolder(), "ttc_chart.html", loadedChartCall(web));
        return run.get(run.size() - 1).getJSONObject("drawn");
    }

    /**
     * Collects element 0 of every entry in texts, in the order drawn.
     */
    private static List<String> texts(JSONObject drawn) throws Exception {
        List<String> texts = new ArrayList<>();
        JSONArray all = drawn.getJSONArray("texts");
        for (int i = 0; i < all.length(); i++) {
            texts.add(all.getJSONArray(i).getString(0));
        }
        return texts;
    }

    /**
     * Counts the texts equal to text; a null color matches any colour, otherwise element 1 must
     * equal it exactly.
     */
    private static int texts(JSONObject drawn, String text, String color) throws Exception {
        int count = 0;
        JSONArray all = drawn.getJSONArray("texts");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONArray(i).getString(0).equals(text) && (color == null || all.getJSONArray(i).getString(1).equals(color))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts lines whose element 0 is the colour and element 1 the dashed flag, so solid and
     * dashed lines of one colour are counted apart.
     */
    private static int lines(JSONObject drawn, String color, boolean dashed) throws Exception {
        int count = 0;
        JSONArray all = drawn.getJSONArray("lines");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONArray(i).getString(0).equals(color) && all.getJSONArray(i).getBoolean(1) == dashed) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the entries of the named list, such as dots, whose element 0 is the colour; the other
     * elements are not looked at.
     */
    private static int marks(JSONObject drawn, String kind, String color) throws Exception {
        int count = 0;
        JSONArray all = drawn.getJSONArray(kind);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONArray(i).getString(0).equals(color)) {
                count++;
            }
        }
        return count;
    }
}
