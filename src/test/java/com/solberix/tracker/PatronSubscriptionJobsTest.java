/*
 * Takes a member who is not a patron from the settings community row to the server's stats page,
 * whose link opens the join page. It checks that the join page's URL carries the store product,
 * its price and the free-trial flag. A purchase in the unpaid store ends cancelled and a restore
 * finds nothing; `patronInfoOnServer` confirms the server still reports status 0.
 * `AccountSteps.buyPatron` then completes a paid purchase, and both the server and the app report
 * her as a patron. Her perks page carries status 1 and can open a native screen.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivityCalendar;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.PatronPerksMemberPageActivity;
import com.solberix.tracker.activity.SocialStatsActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Joining the patrons, from the community row of a member who is not one. */
@RunWith(RobolectricTestRunner.class)
public class PatronSubscriptionJobsTest {
    private static final String EMAIL = "june@example.org";
    private static final String PASSWORD = "secret12";
    /**
     * The product id appears in the join URL's `product_ids` and also serves as the host of the
     * purchase link opened below.
     */
    private static final String SKU = "com.gpapps.ptracker.patronannually";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * Reads her profile from the server with the app's current auth token, so the patron status is
     * checked on the server and not only in the app.
     */
    private JSONObject patronInfoOnServer() throws Exception {
        return new JSONObject(Web.http("GET", Web.api("users/my_profile.json?token=" + UserAccountEngine.getAuthToken()), null))
                .getJSONObject("user").getJSONObject("patron_info");
    }

    @Test
    public void memberSeesTheJoinPageBuysUnpaidRestoresNothingThenAPaidStoreMakesHerAPatron() throws Exception {
        Web.account(phone, EMAIL, PASSWORD, false);
        AccountSteps.logInAtFirstStart(phone, EMAIL, PASSWORD);
        phone.tap(R.id.textview_home_settings);
        phone.top(ActivitySettings.class);

        // Not a patron: the community row shows the server's stats page, whose link leads to the join page.
        phone.tap(phone.top().findViewById(R.id.layout_settings_social));
        WebView stats = phone.top(SocialStatsActivity.class).findViewById(R.id.webview_common_webview);
        // The stats page must have loaded before the join link in it is tapped by its text.
        assertTrue(Web.load(stats).contains("members"));
        Web.tap(stats, "Become a patron to join");
        JoinPatronActivity join = phone.top(JoinPatronActivity.class);

        // The join page is shown with the store's product and its prices.
        WebView page = join.findViewById(R.id.webview_join_patron);
        Uri shown = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // Only scheme, authority and path are compared with the engine's join URL for the
        // "settings" origin; the query parameters are checked one by one below.
        assertEquals(PatronSubscriptionEngine.getJoinPatronURL("settings"), shown.getScheme() + "://" + shown.getAuthority() + shown.getPath());
        assertEquals(SKU, shown.getQueryParameter("product_ids"));
        assertEquals("$9.99", shown.getQueryParameter("formatted_prices"));
        assertEquals("1", shown.getQueryParameter("show_free_trial"));

        // Buying in the unpaid store ends cancelled; restoring finds nothing.
        Web.open(page, "https://" + SKU + "/");
        AccountSteps.awaitAlert(phone, str(R.string.purchase_cancelled_text));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The restore link is opened through the same page, and the store has no purchases to
        // return.
        Web.open(page, "https://app-site.example/patron/com.gpapps.restorepurchase");
        AccountSteps.awaitAlert(phone, str(R.string.no_purchases_found));
        // The loading overlay must be hidden again once the restore has ended.
        assertEquals(View.GONE, join.findViewById(R.id.include_loading).getVisibility());
        assertFalse(PatronSubscriptionEngine.isPatronSubscriber());
        // Status 0 on the server confirms that neither the cancelled buy nor the restore was
        // reported as a purchase.
        assertEquals(0, patronInfoOnServer().getInt("patron_subscription_status"));
        phone.top(JoinPatronActivity.class);

        // In a paid store (test code only) the purchase reaches the server; she is a patron.
        AccountSteps.buyPatron(phone);
        assertEquals(1, patronInfoOnServer().getInt("patron_subscription_status"));
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());
        ActivitySettings settings = phone.top(ActivitySettings.class);
        // Once she is a patron, the settings row that led to the join page is labelled with her
        // perks instead.
        assertEquals(str(R.string.your_patron_perks),
                ((TextView) settings.findViewById(R.id.textview_patron)).getText().toString());

        // Her perks page; its link to a native page opens the calendar.
        phone.tapText(str(R.string.your_patron_perks));
        WebView perks = phone.top(PatronPerksMemberPageActivity.class).findViewById(R.id.webview_patron_perks);
        // The perks page is loaded with the server's status 1 in its query.
        assertEquals("1", Uri.parse(shadowOf(perks).getLastLoadedUrl()).getQueryParameter("patron_subscription_status"));
        // A link with the app's own scheme opens the calendar tab instead of loading in the web
        // view.
        Web.open(perks, "ptracker://open_nativeapp_page/calendar_tab");
        phone.top(ActivityCalendar.class);
    }
}
