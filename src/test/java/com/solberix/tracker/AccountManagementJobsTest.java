/*
 * Starts with an account already on the server and marks the patron products as paid in the
 * billing client. Then it logs in at first start and checks that the phone's push token is on the
 * server. The change-password and change-email links from the mails are opened over HTTP. After
 * that come a log-out, a log-in with the new e-mail and password, and the account's deletion.
 * Throughout, the server store, the server JSON and the app's static UserAccountEngine and
 * preferences are checked against one another.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.awaitAlert;
import static com.solberix.tracker.AccountSteps.logIn;
import static com.solberix.tracker.AccountSteps.logInAtFirstStart;
import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.AccountSteps.tapAccountRow;
import static com.solberix.tracker.Web.api;
import static com.solberix.tracker.Web.enc;
import static com.solberix.tracker.Web.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.solberix.tracker.activity.ActivityBackup;
import com.solberix.tracker.activity.ActivityBackupAccountDeleteOrLogOut;
import com.solberix.tracker.activity.ActivityGeneralSignup;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A patron's phone registers its push token; the password and the e-mail are changed
 * through the links of the mails the account screen has sent; log-out, log-in with the new ones, and
 * the account deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagementJobsTest {
    private static final String EMAIL = "cleo@example.org";
    private static final String PASSWORD = "secret12";
    /**
     * Used only after the mailed links have changed the account, so logging in with them shows
     * that both changes were saved.
     */
    private static final String NEW_EMAIL = "cleo.new@example.org";
    private static final String NEW_PASSWORD = "better34";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * Reads the token at call time, so after the second log-in it asks about the new session.
     */
    private static JSONObject profile() throws Exception {
        return new JSONObject(http("GET", api("users/my_profile.json?token=" + UserAccountEngine.getAuthToken()), null));
    }

    @Test
    public void patronDeviceRegisteredPasswordAndEmailChangedLogOutLogInAndAccountDeleted() throws Exception {
        Web.account(phone, EMAIL, PASSWORD, false);
        // Set before the first start; the test then expects exactly one remote device registered
        // for the account.
        BillingClient.setTestPaidSku(Constants.patron_product_ids);
        logInAtFirstStart(phone, EMAIL, PASSWORD);
        JSONArray devices = profile().getJSONObject("user").getJSONArray("remote_devices");
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0).getJSONObject("remote_device");
        // The token the app keeps under FB_CURRENT_TOKEN must match the server's device token, and
        // app_id must be the app's package name.
        assertEquals(ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("FB_CURRENT_TOKEN"), device.getString("token"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), device.getString("app_id"));

        phone.tap(R.id.textview_home_settings);
        tapAccountRow(phone);
        phone.top(ActivityBackup.class);
        phone.tapText(str(R.string.activity_backup_account));
        phone.top(ActivityBackupAccountDeleteOrLogOut.class);
        phone.tapText(str(R.string.change_password));
        awaitAlert(phone, RuntimeEnvironment.getApplication().getString(R.string.activity_log_in_please_check, EMAIL));
        phone.tapDialogButton(str(R.string.button_ok));
        // The last mail still goes to the old address. The new password is letters and digits
        // only, so it is sent unencoded.
        assertTrue(http("POST", phone.server.getStore().lastMailTo(EMAIL).link, "password=" + NEW_PASSWORD).contains("saved"));
        phone.tapText(str(R.string.ui_change_email));
        awaitAlert(phone, RuntimeEnvironment.getApplication().getString(R.string.account_change_email, EMAIL));
        phone.tapDialogButton(str(R.string.button_ok));
        // The mail still goes to EMAIL because the change takes effect only when the link is
        // posted. The new address goes through enc because "@" must be form-encoded.
        assertTrue(http("POST", phone.server.getStore().lastMailTo(EMAIL).link, "email=" + enc(NEW_EMAIL)).contains("saved"));

        // Kept before the log-out; the server must then reject it, with 401 inside the JSON
        // "response" object, not as the HTTP status.
        String oldToken = UserAccountEngine.getAuthToken();
        phone.tapText(str(R.string.button_backup_log_out));
        phone.tapDialogButton(str(R.string.logout_text));
        phone.waitFor(ActivitySettings.class);
        assertEquals(401, new JSONObject(http("GET", api("users/my_profile.json?token=" + oldToken), null))
                .getJSONObject("response").getInt("status"));

        tapAccountRow(phone);
        phone.top(ActivityGeneralSignup.class);
        phone.tapText(str(R.string.login_to_existing));
        // This log-in uses both new values, so it proves the password and the e-mail changes
        // together.
        logIn(phone, NEW_EMAIL, NEW_PASSWORD);
        phone.tap(R.id.button_backup_schedule_done);
        phone.top(ActivityBackup.class);
        // Declines the restore offered into the empty app, so that no dialog is left open over the
        // backup screen.
        phone.tapDialogButton(str(R.string.button_cancel)); // no restore into the empty app
        // The device deregistered at log-out is registered again, once.
        assertEquals(1, profile().getJSONObject("user").getJSONArray("remote_devices").length());

        phone.tapText(str(R.string.activity_backup_account));
        // A cancelled delete keeps the backup schedule.
        String schedule = ApplicationPeriodTrackerLite.getBackupSchedule();
        assertFalse(schedule.isEmpty());
        phone.tapText(str(R.string.button_backup_delete));
        phone.tapDialogButton(str(R.string.button_cancel));
        assertEquals(schedule, ApplicationPeriodTrackerLite.getBackupSchedule());
        phone.tapText(str(R.string.button_backup_delete));
        phone.tapDialogButton(str(R.string.button_ok));
        // Back on the sign-up screen the log-in was started from.
        phone.waitFor(ActivityGeneralSignup.class);
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT, UserAccountEngine.getStatus());
        // The new e-mail is now unknown to the server, which shows that the account is deleted
        // rather than merely logged out.
        JSONObject login = new JSONObject(http("POST", api("sessions.json"), "email=" + enc(NEW_EMAIL) + "&password=" + NEW_PASSWORD));
        assertEquals("Invalid Email", login.getJSONObject("response").getString("error_message"));
    }
}
