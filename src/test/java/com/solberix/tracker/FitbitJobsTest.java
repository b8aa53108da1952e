package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Step;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;
import com.solberix.tracker.lifestyle.FitbitExerciseDBHelper;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/** Fitbit import; its own class, as the app keeps the Fitbit and account engines in static fields. */
@RunWith(RobolectricTestRunner.class)
public class FitbitJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void connectingFitbitImportsItsDaysIntoTheNotesAndDisconnectingStopsIt() throws Exception {
        Web.account(phone, "fit@example.com", "secret1", false);
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_settings);
        phone.top(ActivitySettings.class);
        phone.tapText(AccountSteps.str(R.string.ui_connected_health));
        phone.top(ActivityLifestyleOtherSources.class);

        // Not signed in: the switch asks for the account first.
        phone.tap(R.id.toggle_fitbit);
        phone.tapDialogButton(AccountSteps.str(R.string.sign_in_text));
        AccountSteps.logIn(phone, "fit@example.com", "secret1");
        phone.tap(R.id.button_backup_schedule_back);
        phone.top(ActivityLifestyleOtherSources.class);

        // Signed in: the server's authorise call gives the page the browser opens.
        phone.tap(R.id.toggle_fitbit);
        phone.settleUntil(() -> phone.lastExternalIntent() != null);
        Intent browser = phone.lastExternalIntent();
        assertTrue(browser.getDataString().startsWith(System.getProperty("tracker.fitbit_api_host") + "/oauth2/authorize"));
        phone.pressHome();
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        String back = page.getHeaderField("Location");
        assertTrue(back, back.startsWith("ptracker://fitbit?status=1&"));

        // The server's page sends the browser back into the app; the app comes back from the background and imports.
        phone.openLink(back);
        // The last of the import: today's distance (after its steps) and the last pages of the nights and the walks.
        phone.settleUntil(() -> {
            Ptnotes2 note = Ptnotes2.getNotesForDay(CommonUtils.getTodayYyyyMmDd());
            return note != null && note.getLifestyleNote().getTotalDistance() > 0 && note.getLifestyleNote().getTotalSleep() > 0
                    && FitbitExerciseDBHelper.getExerciseNameForActId("90013") != null && walksInLast31Days() >= 15;
        });
        assertTrue(((Switch) phone.top(ActivityLifestyleOtherSources.class).findViewById(R.id.toggle_fitbit)).isChecked());
        // The same return after the system ended the app meanwhile, which took the kept type with it.
        ActivityLifestyleOtherSources.currentlySelectedInformationType = null;
        assertTrue(((Switch) phone.openLink(back).findViewById(R.id.toggle_fitbit)).isChecked());
        phone.tap(R.id.button_other_sources_back);

        Calendar day = CommonUtils.getTodayCalendar();
        String today = FitbitWebServiceEngine.getStringWithDashFromCalendar(day);
        String token = FitbitProfile.getInstance().getToken();
        JSONObject fitbitToday = new JSONObject(fitbit("/1/user/-/activities/steps/date/" + today + "/" + today + ".json", token));
        int stepsToday = fitbitToday.getJSONArray("activities-steps").getJSONObject(0).getInt("value");
        Lifestyle todays = Ptnotes2.getNotesForDay(CommonUtils.getTodayYyyyMmDd()).getLifestyleNote();
        assertEquals(stepsToday, todays.getTotalSteps());
        // The last 30 days and today: steps with distance, calories eaten and a night each, a walk every other day.
        for (int i = 0; i <= 30; i++, day.add(Calendar.DATE, -1)) {
            Lifestyle l = Ptnotes2.getNotesForDay(CalendarViewUtils.getYyyymmddFromCalendar(day)).getLifestyleNote();
            assertEquals(Step.STEP_TYPE_FITBIT, l.getStepNoteList().get(0).getType());
            assertTrue(l.getTotalSteps() > 0 && l.getTotalDistance() > 0 && l.getTotalCaloriesConsumed() > 0 && l.getTotalSleep() > 0);
        }
        assertTrue(walksInLast31Days() >= 15);
        assertEquals("Walk", FitbitExerciseDBHelper.getExerciseNameForActId("90013"));

        // The summary shows today's imported steps.
        phone.tap(R.id.button_other_sources_back);
        phone.tap(R.id.button_settings_home);
        phone.tap(R.id.textview_home_period_summary);
        assertTrue(phone.texts().contains("Today: " + stepsToday + " steps"));
        phone.tap(R.id.button_period_summary_back);

        // Disconnecting: the switch goes off, the app forgets the link and the server no longer takes its token.
        phone.tap(R.id.textview_home_settings);
        phone.tapText(AccountSteps.str(R.string.ui_connected_health));
        phone.tap(R.id.toggle_fitbit);
        phone.settleUntil(() -> !FitbitProfile.getInstance().isTypeEnabled("all"));
        assertFalse(FitbitProfile.getInstance().isTypeEnabled("all"));
        fitbit("/1/user/-/activities/steps/date/" + today + "/" + today + ".json", token);
        assertEquals(401, status);

        // After a failed token refresh, whose screen was closed unanswered, the steps alone are
        // connected and switched off again: that disconnects the steps.
        phone.tap(R.id.button_other_sources_back);
        phone.top().startActivity(new Intent(phone.top(), ActivityLifestyleOtherSources.class).putExtra("triggered_refresh_token_failed", true));
        phone.top(ActivityLifestyleOtherSources.class);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        phone.settle();
        phone.top().startActivity(new Intent(phone.top(), ActivityLifestyleOtherSources.class).putExtra("information_type", "step"));
        phone.top(ActivityLifestyleOtherSources.class);
        int sent = phone.started.size();
        phone.tap(R.id.toggle_fitbit);
        phone.settleUntil(() -> phone.started.size() > sent);
        phone.pressHome();
        page = (HttpURLConnection) new URL(phone.lastExternalIntent().getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        phone.openLink(page.getHeaderField("Location"));
        phone.settleUntil(() -> FitbitProfile.getInstance().isTypeEnabled("step"));
        assertTrue(FitbitProfile.getInstance().isTypeEnabled("step"));
        phone.tap(R.id.toggle_fitbit);
        phone.settleUntil(() -> !FitbitProfile.getInstance().isTypeEnabled("step"));
        assertFalse(FitbitProfile.getInstance().isTypeEnabled("step"));
    }

    private int status;

    private static int walksInLast31Days() {
        int walks = 0;
        Calendar day = CommonUtils.getTodayCalendar();
        for (int i = 0; i <= 30; i++, day.add(Calendar.DATE, -1)) {
            Ptnotes2 note = Ptnotes2.getNotesForDay(CalendarViewUtils.getYyyymmddFromCalendar(day));
            walks += note == null ? 0 : note.getLifestyleNote().getExerciseNoteList().size();
        }
        return walks;
    }

    /** What Fitbit's API answers another client holding the token. */
    private String fitbit(String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("tracker.fitbit_api_host") + path).openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        status = c.getResponseCode();
        return new String((status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
    }
}
