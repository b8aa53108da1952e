package com.solberix.tracker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.ActivitySettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Steps the account and backup job tests share: screens to go through, and what other clients see on the server. */
final class AccountSteps {
    private AccountSteps() {
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String latestAlertMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** What another client (a browser opening a mail link, another phone) gets from the server. */
    static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }

    static String api(String path) {
        return System.getProperty("tracker.host_server") + path;
    }

    static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /** An account made and activated from another phone and the link in its mail. */
    static void accountOnServer(Phone phone, String email, String password) throws Exception {
        http("POST", api("users.json"), "user[email]=" + encode(email) + "&user[password]=" + encode(password)
                + "&user[password_confirmation]=" + encode(password));
        assertTrue(http("GET", phone.server.getStore().lastMailTo(email).link, null).contains("is active"));
    }

    /** The account row of the settings screen (its title is the account e-mail or the sign-up text). */
    static void tapAccountRow(Phone phone) {
        TextView title = phone.top(ActivitySettings.class).findViewById(R.id.textview_account);
        phone.tapText(title.getText().toString());
    }

    /** Types the e-mail and password on the log-in screen and signs in. */
    static void logIn(Phone phone, String email, String password) {
        phone.top(ActivityLogIn.class);
        phone.type(R.id.edittext_email, email);
        phone.type(R.id.edittext_password, password);
        phone.tap(R.id.button_log_in_login);
        phone.settle(1500);
    }
}
