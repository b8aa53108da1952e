/*
 * Tests partner data sharing end to end. The owner works through the app's screens, and the test
 * plays the partner by calling the server's HTTP API and reading its store. ownerSignsUpAndSignsIn
 * takes a new owner from first start to the data-share settings, signed in. The test then invites
 * a partner, resends the invitation, changes the shared types, checks that a new weight reaches
 * the server, has the partner accept, and stops sharing. Because uploads and mails come from
 * background work, each step waits with settleUntil or waitFor before it asserts.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.getStarted;
import static com.solberix.tracker.AccountSteps.signUp;
import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.Web.http;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityBackupAlmost;
import com.solberix.tracker.activity.ActivityBackupSchedule;
import com.solberix.tracker.activity.ActivityFirstLaunchSignup;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.partner.ActivityDataShareDetails;
import com.solberix.tracker.partner.CompanionInfo;
import com.solberix.tracker.partner.ActivityDataShareSettings;
import com.solberix.tracker.partner.ActivityInviteEmailText;
import com.solberix.tracker.partner.ActivityInvitePartner;
import com.solberix.tracker.partner.ActivityInvitePartnerDataOptions;
import com.solberix.tracker.partner.ActivityInvitePartnerPersonalization;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Partner sharing, the owner's side through the screens, the partner through the server. */
@RunWith(RobolectricTestRunner.class)
public class PartnerJobsTest {
    /**
     * A new simulated phone, with its server, for each test method.
     */
    private final Phone phone = new Phone();

    /**
     * Runs even when the test fails, so the phone is always shut down.
     */
    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** A new owner signs up from the first start, opens the activation link of the mail and signs in. */
    static void ownerSignsUpAndSignsIn(Phone phone, String email, String password) throws Exception {
        // Ends with the data-share settings on top and the owner signed in, which is what the
        // invite steps expect.
        getStarted(phone);
        phone.top(ActivityFirstLaunchSignup.class);
        signUp(phone, email, password);
        phone.waitFor(ActivityBackupAlmost.class);
        phone.tap(R.id.button_backup_almost_done);
        phone.top(ActivityHome.class);
        // The link in the last mail to this address is fetched over HTTP, as a mail client would,
        // before the owner signs in below.
        http("GET", phone.server.getStore().lastMailTo(email).link, null);

        phone.tap(R.id.textview_home_settings);
        phone.top(ActivitySettings.class);
        phone.tap(R.id.layout_data_share);
        phone.top(ActivityDataShareSettings.class);
        // Inviting needs a signed-in account.
        phone.tap(R.id.textview_datashare_row);
        // The dialog's sign-in button leads to the log-in screen.
        phone.tapDialogButton(str(R.string.sign_in_text));
        phone.top(ActivityLogIn.class);
        phone.type(R.id.edittext_email, email);
        phone.type(R.id.edittext_password, password);
        phone.tap(R.id.button_log_in_login);
        // A successful sign-in lands on the backup schedule screen; backing out returns to
        // data-share settings.
        phone.waitFor(ActivityBackupSchedule.class);
        phone.tap(R.id.button_backup_schedule_back);
        phone.top(ActivityDataShareSettings.class);
    }

    private static String latestCompanionData(Phone phone) {
        List<String> files = phone.server.getStore().companionData("owner@example.com");
        // Returns "" when nothing has been uploaded yet, so settleUntil conditions can call
        // contains on the result without failing.
        return files.isEmpty() ? "" : files.get(files.size() - 1);
    }

    /** The temporary password of the partner's last invitation mail. */
    static String mailedPassword(Phone phone, String partnerEmail) {
        // Takes the run of non-space characters between "password " and the next space. For
        // example, "use password k9x2 to sign in" gives "k9x2". If there is no match, assertTrue
        // fails the test.
        Matcher m = Pattern.compile("password (\\S+) ").matcher(phone.server.getStore().lastMailTo(partnerEmail).text);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void ownerInvitesPartnerResendsChangesTypesUploadsChangesAndStopsSharing() throws Exception {
        ownerSignsUpAndSignsIn(phone, "owner@example.com", "secret1");
        phone.tap(R.id.textview_datashare_row);
        phone.top(ActivityInvitePartner.class);
        phone.type(R.id.edittext_ds_invite_email, "partner@example.com");
        phone.tap(R.id.button_ds_invite_next);
        phone.top(ActivityInvitePartnerPersonalization.class);
        phone.type(R.id.edittext_ds_invite_personalization_partnername, "Sam");
        phone.type(R.id.edittext_ds_invite_personalization_ownername, "Alex");
        phone.tapLink(R.id.textview_ds_invite_personalization_message);
        phone.top(ActivityInviteEmailText.class);
        String mailText = phone.texts();
        // The preview of the invitation text must name both people and both addresses; on failure
        // the whole text is shown as the assertion message.
        for (String part : new String[]{"Sam", "Alex", "partner@example.com", "owner@example.com"}) {
            assertTrue(mailText, mailText.contains(part));
        }
        phone.tap(R.id.button_datashare_back);
        phone.tap(R.id.button_ds_invite_personalization_next);
        phone.top(ActivityInvitePartnerDataOptions.class);
        // Weight is left out of what is shared.
        phone.tapText(str(R.string.text_weight));
        phone.tap(R.id.button_ds_details_done);
        phone.waitFor(ActivityDataShareSettings.class);
        // The upload runs in the background, so the test waits until the server holds any
        // companion data for the owner.
        phone.settleUntil(() -> !phone.server.getStore().companionData("owner@example.com").isEmpty());
        String shared = "Period,Advanced Fertility,Intimacy,Symptoms/Moods,Pills,Lifestyle";
        // The list of shared types lacks Weight, matching the option switched off above.
        assertArrayEquals(new String[]{"1", shared}, phone.server.getStore().sharing("owner@example.com"));
        assertTrue(phone.server.getStore().companionData("owner@example.com").get(0).contains("<companion_data version=\"1.0\">"));
        // Kept so that the resend can be detected by a changed password.
        String firstPassword = mailedPassword(phone, "partner@example.com");

        // Resent: the partner gets a new mail; then Weight is shared as well.
        phone.tap(R.id.textview_datashare_row);
        phone.top(ActivityDataShareDetails.class);
        phone.tapText(str(R.string.ui_resend_invitation));
        // The resend is seen once the last mail to the partner carries a password different from
        // the first.
        phone.settleUntil(() -> !firstPassword.equals(mailedPassword(phone, "partner@example.com")));
        assertNotEquals(firstPassword, mailedPassword(phone, "partner@example.com"));
        // A second tap switches Weight back on; going back saves it, and Weight then appears
        // between Symptoms/Moods and Pills.
        phone.tapText(str(R.string.text_weight));
        phone.tap(R.id.button_ds_details_back);
        phone.waitFor(ActivityDataShareSettings.class);
        shared = "Period,Advanced Fertility,Intimacy,Symptoms/Moods,Weight,Pills,Lifestyle";
        assertArrayEquals(new String[]{"1", shared}, phone.server.getStore().sharing("owner@example.com"));
        // The count before the new weight, so that a later upload can be told apart from the
        // earlier ones.
        int uploaded = phone.server.getStore().companionData("owner@example.com").size();

        // A weight noted today is uploaded when the app goes to the background.
        phone.tap(R.id.button_datashare_back);
        phone.tap(R.id.button_settings_home);
        phone.top(ActivityHome.class);
        phone.tap(R.id.textview_home_add_note);
        phone.top(ActivityAddNote.class);
        phone.tap(R.id.button_add_note_lifestyle);
        phone.type(R.id.edittext_add_note_weight, "61.5");
        phone.tap(R.id.button_add_note_save);
        phone.top(ActivityHome.class);
        // Sending the app to the background and back is what triggers the upload; the wait checks
        // the newest file for the weight element.
        phone.pressHomeAndReturn();
        phone.settleUntil(() -> latestCompanionData(phone).contains("<weight>61.5</weight>"));
        List<String> files = phone.server.getStore().companionData("owner@example.com");
        assertTrue(files.size() > uploaded);
        assertTrue(files.get(files.size() - 1).contains("<weight>61.5</weight>"));

        // The partner accepts in the partner app; the owner then stops sharing.
        String token = new JSONObject(http("POST", "http://127.0.0.1:" + phone.server.getHttpPort() + "/sessions.json",
                "email=partner@example.com&password=" + mailedPassword(phone, "partner@example.com")))
                .getJSONObject("response").getString("token");
        // The token from the partner's session, created with the mailed password, accepts the
        // invitation as the partner app would.
        http("POST", "http://127.0.0.1:" + phone.server.getHttpPort() + "/api/v2/companion_invitations/accept.json?token=" + token, "");
        phone.pressHomeAndReturn();
        // The owner app sees the acceptance only after coming back from the background; the test
        // waits until the status reads 2.
        phone.settleUntil(() -> CompanionInfo.getInstance().getStatus() == 2);
        phone.tap(R.id.textview_home_settings);
        phone.tap(R.id.layout_data_share);
        phone.tap(R.id.textview_datashare_row);
        phone.top(ActivityDataShareDetails.class);
        // The details screen shows the accepted partner's address, formatted into the sharing
        // message string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.settings_datashare_details_sharingmessage,
                "partner@example.com"), ((TextView) phone.top().findViewById(R.id.textview_ds_details_approvednote)).getText().toString());
        phone.tapText(str(R.string.ui_stop_sharing));
        phone.waitFor(ActivityDataShareSettings.class);
        // The row's text has gone back to the invite title, the server no longer has a sharing
        // record, and the app mode reads 0.
        assertEquals(str(R.string.settings_datashare_invite_title),
                ((TextView) phone.top().findViewById(R.id.textview_datashare_row)).getText().toString());
        assertNull(phone.server.getStore().sharing("owner@example.com"));
        assertEquals(0, ApplicationPeriodTrackerLite.getAppMode());
    }
}
