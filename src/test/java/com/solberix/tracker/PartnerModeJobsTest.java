/*
 * Drives partner mode end to end. The static helpers play the owner's app by calling the local
 * server over HTTP, while `partnerLogsInAndAccepts` drives the partner's screens on the simulated
 * phone. `ownerInvites` must run first, because the token and user id it returns are what
 * `ownerUploadsCompanionData` needs to write and register the owner's XML. The invitation must
 * also exist before the partner logs in, since the login step types the password `mailedPassword`
 * finds for the partner. The test then reads the synced rows back from the `Periods` table through
 * `periodStarts`, and checks the home screen and a second upload picked up after a trip to the
 * background.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.PartnerJobsTest.mailedPassword;
import static com.solberix.tracker.PeriodJobsBase.daysFromToday;
import static com.solberix.tracker.Web.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solberix.tracker.activity.ActivityGetStarted;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.partner.ActivityPartnerCreatePassword;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.partner.ActivityPartnerSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Partner (companion) mode; the partner through the screens, the owner's app through the server. */
@RunWith(RobolectricTestRunner.class)
public class PartnerModeJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * The owner's app, played through the server: sign-up, activation, log-in and an invitation of the
     * partner sharing the given data types. Returns {token, user id}.
     */
    static String[] ownerInvites(Phone phone, String owner, String partner, String types) throws Exception {
        // Every owner call goes to the loopback server on the port the phone's server was given.
        String host = "http://127.0.0.1:" + phone.server.getHttpPort() + "/";
        // Signs up with a fixed password, then follows the link in the last mail sent to the
        // owner, which activates the account before the log-in below.
        http("POST", host + "users.json", "user[email]=" + owner + "&user[password]=secret1&user[password_confirmation]=secret1");
        http("GET", phone.server.getStore().lastMailTo(owner).link, null);
        // The session's "response" object carries both the token used on later calls and the user
        // id.
        JSONObject session = new JSONObject(http("POST", host + "sessions.json", "email=" + owner + "&password=secret1"))
                .getJSONObject("response");
        String token = session.getString("token");
        http("POST", host + "api/v2/companion_invitations.json?token=" + token, "companion_invitation[partner_email]=" + partner
                + "&companion_invitation[partner_name]=Sam&companion_invitation[user_name]=Alex&companion_invitation[shared_data_types]="
                + types);
        // The id is read with `get().toString()`, so a numeric or a string id both come back as
        // text; index 0 is the token, index 1 the user id.
        return new String[]{token, session.get("id").toString()};
    }

    /** The owner's app uploads its companion XML to S3 with token-vending-machine credentials and registers it. */
    static void ownerUploadsCompanionData(Phone phone, String[] owner, String xml) throws Exception {
        String host = "http://127.0.0.1:" + phone.server.getHttpPort() + "/";
        String uid = "0123456789abcdef0123456789abcdef";
        String key = "fedcba9876543210fedcba9876543210";
        // Registers a device under this uid and key; the same key then signs the timestamp below.
        http("GET", host + "tvm/registerdevice?uid=" + uid + "&key=" + key, null);
        // The timestamp is ISO 8601 in UTC with milliseconds, and it is the exact text that is
        // signed and sent.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timestamp = iso.format(new Date());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder signature = new StringBuilder();
        // HMAC-SHA256 of the timestamp, written as two lower-case hex digits per byte, so the
        // 32-byte MAC becomes 64 characters.
        for (byte b : mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8))) signature.append(String.format("%02x", b));
        // The JSON answer supplies the `accessKey` and `securityToken` that the PUT below sends as
        // headers.
        JSONObject credentials = new JSONObject(http("GET", host + "tvm/gettoken?uid=" + uid + "&timestamp=" + timestamp
                + "&signature=" + signature, null));

        // A random UUID names the file; the same name is registered with the server after the
        // upload.
        String name = java.util.UUID.randomUUID().toString();
        // The object key is `users/<owner id>/companion_data/<name>.xml` in the server's bucket,
        // so `owner[1]` ties the file to the owner.
        HttpURLConnection put = (HttpURLConnection) new URL(host + "s3/" + com.solberix.tracker.server.ReplacementServer.BUCKET + "/users/" + owner[1]
                + "/companion_data/" + name + ".xml").openConnection();
        put.setRequestMethod("PUT");
        SimpleDateFormat amz = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        amz.setTimeZone(TimeZone.getTimeZone("UTC"));
        // `x-amz-date` uses the compact `yyyyMMdd'T'HHmmss'Z'` form in UTC, not the ISO form used
        // for the signature.
        put.setRequestProperty("x-amz-date", amz.format(new Date()));
        put.setRequestProperty("x-amz-security-token", credentials.getString("securityToken"));
        put.setRequestProperty("Authorization", "AWS4-HMAC-SHA256 Credential=" + credentials.getString("accessKey") + "/s3");
        put.setDoOutput(true);
        put.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request, and it must be 200 before the item is
        // registered.
        assertEquals(200, put.getResponseCode());
        // `file_size` is `xml.length()`, a character count; this matches the byte count because
        // `companionXml` only produces ASCII.
        http("POST", host + "api/v2/companion_data_items.json?token=" + owner[0], "companion_data_item[file_size]=" + xml.length()
                + "&companion_data_item[name]=" + name);
    }

    /** The partner opens the invitation link of the first start, logs in, picks a password and accepts. */
    static void partnerLogsInAndAccepts(Phone phone, String partner) {
        phone.launch();
        phone.waitFor(ActivityGetStarted.class);
        // On the first start, the get-started screen's link leads to the partner log-in rather
        // than to sign-up.
        phone.tapLink(R.id.textView_clickhere);
        phone.top(ActivityPartnerLogin.class);
        phone.type(R.id.edittext_password, mailedPassword(phone, partner));
        phone.type(R.id.edittext_email, partner);
        // The log-in button is checked as enabled only after both the password and the email are
        // filled in.
        assertTrue(phone.top().findViewById(R.id.button_log_in_login).isEnabled());
        phone.tap(R.id.button_log_in_login);
        phone.waitFor(ActivityPartnerCreatePassword.class);
        // The partner replaces the mailed password with one of their own before settings open.
        phone.type(R.id.edittext_partner_createpassword_password, "kiwi5");
        phone.tap(R.id.button_partner_createpassword_done);
        phone.waitFor(ActivityPartnerSettings.class);
        // Settings open with a dialog that must be confirmed before home is shown.
        phone.tapDialogButton(str(R.string.button_ok));
        phone.waitFor(ActivityHome.class);
    }

    /**
     * Builds the owner's companion XML: each start becomes one period element of type 0, so two
     * starts give two elements and no end rows.
     */
    static String companionXml(int... periodStarts) {
        StringBuilder periods = new StringBuilder();
        for (int start : periodStarts) periods.append("<period><yyyymmdd>").append(start).append("</yyyymmdd><type>0</type></period>");
        return "<?xml version=\"1.0\"?>\n<companion_data version=\"1.0\"><db_infos></db_infos><periods>" + periods
                + "</periods><notes></notes></companion_data>\n";
    }

    /**
     * Collects the yyyymmdd of every stored row in ascending order, so it can be compared with
     * lists written oldest first.
     */
    static List<Integer> periodStarts() {
        List<Integer> starts = new ArrayList<>();
        for (Periods period : Periods.getAllPeriods()) starts.add(period.getYyyymmdd());
        Collections.sort(starts);
        return starts;
    }

    @Test
    public void partnerLogsInAcceptsAndGetsTheOwnersLatestDataReadOnly() throws Exception {
        String[] owner = ownerInvites(phone, "owner@example.com", "partner@example.com", "Period,Weight");
        // Two starts, 31 and 3 days ago, are uploaded before the partner has accepted.
        ownerUploadsCompanionData(phone, owner, companionXml(daysFromToday(-31), daysFromToday(-3)));

        partnerLogsInAndAccepts(phone, "partner@example.com");
        // The sync runs in the background, so the test waits until both rows have arrived.
        phone.settleUntil(() -> periodStarts().size() == 2);
        // After acceptance, the first field of the server's sharing record for the owner reads
        // "2", and the app mode is 2.
        assertEquals("2", phone.server.getStore().sharing("owner@example.com")[0]);
        assertEquals(2, ApplicationPeriodTrackerLite.getAppMode());
        assertEquals(Arrays.asList(daysFromToday(-31), daysFromToday(-3)), periodStarts());
        // The latest start was 3 days ago, and the start day counts as day 1, so home shows period
        // day 4.
        assertTrue(phone.texts(), phone.texts().contains(RuntimeEnvironment.getApplication().getString(R.string.home_period_day, 4)));
        // Read-only: no note can be added.
        assertEquals(View.GONE, phone.top().findViewById(R.id.textview_home_add_note).getVisibility());

        // The owner shares newer data; the partner's app takes it when it comes back to the foreground.
        ownerUploadsCompanionData(phone, owner, companionXml(daysFromToday(-59), daysFromToday(-31), daysFromToday(-3)));
        // Coming back to the foreground makes the app fetch again; the wait ends once the third
        // start is stored.
        phone.pressHomeAndReturn();
        phone.settleUntil(() -> periodStarts().size() == 3);
        assertEquals(Arrays.asList(daysFromToday(-59), daysFromToday(-31), daysFromToday(-3)), periodStarts());
    }
}
