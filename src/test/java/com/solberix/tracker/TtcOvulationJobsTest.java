/*
 * Checks the ovulation dates the app stores from its TTC script. The test logs two period starts,
 * turns TTC on, takes the javascript call made on TTCWebView, runs it under Node against ttc.html
 * and answers the view with the result, then reads the ovulation rows from the database. A second
 * test runs a Node check script over the app's ttc assets and expects its summary to report no
 * failures.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCOvulation;
import com.solberix.tracker.ttc.other.TTCWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** The ovulations TTCManager gets from its script (ttc.html in the app's ttc folder). */
@RunWith(RobolectricTestRunner.class)
public class TtcOvulationJobsTest extends PregnancyTtcJobsBase {

    @Test
    public void theScriptComputesEachCycleAndTheOvulationsTableIsFilled() throws Exception {
        logInAtStart("ttc@example.com", false);
        int a = daysFromToday(-40);
        int b = daysFromToday(-12);
        logPeriodStart(a);
        logPeriodStart(b);
        logCycleNotes(a);

        // Turning TTC on sends every cycle to the script of the app's ttc folder.
        openTTCSettings();
        phone.tap(R.id.switch_ttc_mode);
        phone.tapDialogButton(str(R.string.button_ok));
        assertTrue(new File(ttcFolder(), "ttc.html").exists() && new File(ttcFolder(), "ttc.js").exists());
        TTCWebView web = TTCWebView.getInstance(RuntimeEnvironment.getApplication());
        String call = shadowOf(web).getLastLoadedUrl();
        // The first call sends an empty list and "all":1, so every cycle is computed.
        assertTrue(call.startsWith("javascript:TTCModule.get_ovulations([],") && call.endsWith("\"all\":1})"));
        answer(web, runInNode(ttcFolder(), "ttc.html", call));
        phone.tap(R.id.button_ttc_home);
        phone.tap(R.id.button_settings_home);

        TTCOvulation cycleA = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(a);
        // For cycle a, the temperature ovulation is day 15 (a + 14) with a 36.5 coverline, the OPK
        // is a day earlier, and the master date follows the temperature.
        assertEquals(addDays(a, 14), cycleA.getOvTemp());
        assertEquals(36.5f, cycleA.getOvTempCoverline(), 0.001f);
        assertEquals(addDays(a, 13), cycleA.getOvOpk());
        assertEquals(addDays(a, 14), cycleA.getOvMaster());
        // The current cycle b has no master ovulation yet, which is stored as 0.
        assertEquals(0, ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(b).getOvMaster());

        // A positive ovulation test logged today sends the current cycle again: its ovulation is tomorrow.
        logPositiveOvulationTestToday();
        call = shadowOf(web).getLastLoadedUrl();
        // This time only cycle b is sent.
        assertTrue(call.startsWith("javascript:TTCModule.get_ovulations([" + b + "],"));
        answer(web, runInNode(ttcFolder(), "ttc.html", call));
        TTCOvulation cycleB = ApplicationPeriodTrackerLite.getDatabaseUtilities().getTTCOvulationForDate(b);
        assertEquals(daysFromToday(1), cycleB.getOvOpk());
        assertEquals(daysFromToday(1), TTCManager.getOvMasterForDate(b));
    }

    /** The rules of the script's computation (src/test/resources/ttc_check.js), run under Node on the app's assets. */
    @Test
    public void theScriptsRulesHoldUnderNode() throws Exception {
        // nodeScript() gives the path of the check script; stderr is merged into stdout, so the
        // failure messages carry all of the output.
        Process node = new ProcessBuilder("node", nodeScript(), "src/main/assets/ttc").redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, node.waitFor());
        // Both exit code 0 and a summary that ends in " passed, 0 failed" are required.
        assertTrue(out, out.trim().endsWith(" passed, 0 failed"));
    }
}
