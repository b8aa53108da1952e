package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.awaitAlert;
import static com.solberix.tracker.AccountSteps.logInAtFirstStart;
import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.AccountSteps.tapAccountRow;
import static com.solberix.tracker.Web.api;
import static com.solberix.tracker.Web.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solberix.tracker.activity.ActivityBackup;
import com.solberix.tracker.activity.ActivityBackupSchedule;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.UserAccountEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The monthly backup made when it is due and "back up now" upload XmlGenerator's XML of
 * the data to S3 (credentials from the token vending machine) and record it with backups.json; the
 * weekly schedule stays patron-only in Lite.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupJobsTest {
    private static final String EMAIL = "dora@example.org";
    private static final String PASSWORD = "secret12";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    private static JSONArray backups() throws Exception {
        return new JSONObject(http("GET", api("backups.json?token=" + UserAccountEngine.getAuthToken()), null))
                .getJSONObject("response").getJSONArray("items");
    }

    private static String backupXml(JSONObject item) throws Exception {
        String id = item.getJSONObject("backup").getString("id");
        String url = new JSONObject(http("GET", api("backups/" + id + ".json?token=" + UserAccountEngine.getAuthToken()), null))
                .getJSONObject("response").getString("url");
        return http("GET", url, null);
    }

    @Test
    public void dueMonthlyBackupAndBackUpNowUploadTheDataAndWeeklyIsPatronOnly() throws Exception {
        Web.account(phone, EMAIL, PASSWORD, false);
        logInAtFirstStart(phone, EMAIL, PASSWORD);
        assertEquals("Monthly", ApplicationPeriodTrackerLite.getBackupSchedule());
        assertEquals(0, backups().length());

        // Her periods and a note (logged as the period and note jobs do).
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, 20250105));
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, 20250202));
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(new Ptnotes2(0, 20250110, 1, "cramps today",
                0, 0, "", "", "", 0, 0, 0, 0, 0, ""));

        // Back in the app, the account engine finds the monthly backup due (there was none yet).
        phone.pressHomeAndReturn();
        phone.settleUntil(() -> !ApplicationPeriodTrackerLite.getLastBackup().contains("never"));
        JSONArray backups = backups();
        assertEquals(1, backups.length());
        String xml = backupXml(backups.getJSONObject(0));
        assertTrue(xml.contains("<backup version=\"1.0\">"));
        assertTrue(xml.contains("20250105") && xml.contains("20250202") && xml.contains("cramps today"));

        phone.tap(R.id.textview_home_settings);
        tapAccountRow(phone);
        phone.top(ActivityBackup.class);
        phone.tapText(str(R.string.ui_back_up_now));
        awaitAlert(phone, str(R.string.backup_successful));
        phone.tapDialogButton(str(R.string.button_ok));
        backups = backups();
        assertEquals(2, backups.length());
        assertTrue(backupXml(backups.getJSONObject(0)).contains("cramps today"));

        // Weekly backups are for patrons: the row does not take taps, and its link leads to joining.
        phone.tapText(str(R.string.ui_backup_schedule));
        phone.top(ActivityBackupSchedule.class);
        View weekly = phone.top().findViewById(R.id.layout_weekly);
        assertFalse(weekly.isClickable());
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.textview_item_patron_only).getVisibility());
        phone.tapLink(R.id.textview_weekly_message);
        phone.top(JoinPatronActivity.class);
        assertEquals("Monthly", ApplicationPeriodTrackerLite.getBackupSchedule());
    }
}
