/*
 * Runs one account from first start to a finished log-in, driving the app through the Phone and
 * the AccountSteps helpers and checking the results on the server. The sign-up leaves the account
 * inactive; the activation mail is sent again and its link opened; then comes a log-out and a
 * log-in; last, the server profile is read back with the app's token. The steps must run in this
 * order, because each one expects the screen the one before it left on top. UserAccountEngine is
 * static, so it carries the status and token from step to step.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.awaitAlert;
import static com.solberix.tracker.AccountSteps.getStarted;
import static com.solberix.tracker.AccountSteps.latestAlertMessage;
import static com.solberix.tracker.AccountSteps.logIn;
import static com.solberix.tracker.AccountSteps.signUp;
import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.AccountSteps.tapAccountRow;
import static com.solberix.tracker.Web.api;
import static com.solberix.tracker.Web.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solberix.tracker.activity.ActivityBackup;
import com.solberix.tracker.activity.ActivityBackupAccountResend;
import com.solberix.tracker.activity.ActivityBackupAccountWait;
import com.solberix.tracker.activity.ActivityBackupAlmost;
import com.solberix.tracker.activity.ActivityBackupSchedule;
import com.solberix.tracker.activity.ActivityGeneralSignup;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.engines.UserAccountEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** First-launch sign-up, then log-in, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountBackupJobsTest {
    /**
     * The address typed at sign-up, the key for finding her mails in the server store, and the
     * text the backup screen must show once she has logged in.
     */
    private static final String EMAIL = "ann@example.org";
    private static final String PASSWORD = "kiwi5";

    /**
     * JUnit makes a new test instance for each test method, so each test gets a fresh Phone;
     * tearDown shuts it down.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void firstLaunchSignUpActivationAndLogInLeaveTheAccountWithItsTokenOnTheServer() throws Exception {
        getStarted(phone);
        signUp(phone, EMAIL, PASSWORD);
        // Signed up; the log-in that follows finds the account not yet activated.
        phone.waitFor(ActivityBackupAlmost.class);
        // The status is read as soon as the "almost" screen appears; the account is still inactive
        // because no activation link has been opened yet.
        assertEquals(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE, UserAccountEngine.getStatus());
        phone.tap(R.id.button_backup_almost_done);
        phone.top(ActivityHome.class);

        // She has the activation mail sent again and opens the link in it.
        phone.tap(R.id.textview_home_settings);
        tapAccountRow(phone);
        phone.top(ActivityBackupAccountWait.class);
        phone.tapText(str(R.string.activity_backup_account));
        phone.top(ActivityBackupAccountResend.class);
        // The sign-up mail's link is kept before the resend, so the assertNotEquals below shows
        // that the resend produced a new link and did not deliver the old one again.
        String firstLink = phone.server.getStore().lastMailTo(EMAIL).link;
        phone.tap(R.id.button_backup_account_resend);
        // awaitAlert lets the app run until an alert showing this exact message is up; getString
        // puts EMAIL into the formatted message.
        awaitAlert(phone, RuntimeEnvironment.getApplication().getString(R.string.resend_activation_alert_text, EMAIL));
        phone.tapDialogButton(str(R.string.button_ok));
        phone.top(ActivitySettings.class);
        String link = phone.server.getStore().lastMailTo(EMAIL).link;
        assertNotEquals(firstLink, link);
        // A plain GET on the resent link activates the account, and the page it returns says so.
        assertTrue(http("GET", link, null).contains("is active"));

        // Then she logs out and in again.
        tapAccountRow(phone);
        phone.tapText(str(R.string.activity_backup_account));
        phone.tap(R.id.button_backup_account_log_out);
        tapAccountRow(phone);
        // Once logged out, the account row opens the general sign-up screen instead of the account
        // screens seen earlier.
        phone.top(ActivityGeneralSignup.class);
        phone.tapText(str(R.string.login_to_existing));
        logIn(phone, EMAIL, PASSWORD);
        phone.top(ActivityBackupSchedule.class);
        phone.tap(R.id.button_backup_schedule_done);
        phone.top(ActivityBackup.class);
        assertTrue(phone.texts().contains(EMAIL));

        // The server knows the account by the token the app keeps.
        JSONObject profile = new JSONObject(http("GET", api("users/my_profile.json?token=" + UserAccountEngine.getAuthToken()), null));
        assertEquals(EMAIL, profile.getJSONObject("user").getString("email"));

        // She declines the restore offered into the empty app; coming back to the screen does not offer it again.
        awaitAlert(phone, str(R.string.activity_backup_support_would_you_like));
        phone.tapDialogButton(str(R.string.button_cancel));
        phone.pressHomeAndReturn();
        // The latest alert message is the assertion message, so a failure names the alert that
        // came up again.
        assertFalse(latestAlertMessage(), ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
