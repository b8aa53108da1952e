package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivitySocialLogin;
import com.solberix.tracker.social.activity.NativeAppInterface;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web community of a patron, from the settings' community row. */
@RunWith(RobolectricTestRunner.class)
public class CommunityPatronJobsTest {
    private static final String EMAIL = "pat@example.org";
    private static final String PASSWORD = "secret12";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void patronVisitsMenuAndTabsFollowsPageLinksAndA401LogsInAgain() throws Exception {
        // She subscribed on her other phone, and logs in here.
        Web.account(phone, EMAIL, PASSWORD, true);
        AccountSteps.logInAtFirstStart(phone, EMAIL, PASSWORD);
        assertTrue(PatronSubscriptionEngine.isPatronSubscriber());

        phone.tap(R.id.textview_home_settings);
        phone.top(ActivitySettings.class);
        phone.tap(phone.top().findViewById(R.id.layout_settings_social));
        TurboLinksSocialActivity social = phone.top(TurboLinksSocialActivity.class);

        // The menu page.
        WebView menu = social.findViewById(R.id.webView_menu);
        assertTrue(Web.load(menu).contains("Groups"));
        assertEquals(200, Web.status);

        // The first tab, following, with its onboarding: "Got it" reloads it without.
        WebView content = TurbolinksSession.getDefault(social).getWebView();
        String first = shadowOf(content).getLastLoadedUrl();
        assertTrue(first, first.contains("following.php?show_onboarding=1&token=" + UserAccountEngine.getAuthToken()));
        assertTrue(Web.load(content).contains("Welcome!"));
        // The visit completed: the menu's following tab is no longer highlighted.
        phone.settle();
        assertTrue(shadowOf(menu).getLastEvaluatedJavascript().contains("remove_highlight_following_tab"));
        Web.tap(content, "Got it");
        phone.settle();
        assertTrue(ApplicationPeriodTrackerLite.hasShownFeedOnboard());
        assertTrue(Web.load(content).contains("No posts yet."));

        // The groups tab from the menu; a group opens on a page of its own.
        Web.tap(menu, "Groups");
        phone.settle();
        assertTrue(shadowOf(content).getLastLoadedUrl().contains("group_menu.php"));
        String groups = Web.load(content);
        String group = groups.replaceAll("(?s).*<li><a href=\"[^\"]*\">([^<]*)</a>.*", "$1");
        Web.tap(content, group);
        TurboLinksActivity page = phone.top(TurboLinksActivity.class);
        assertTrue(shadowOf(content).getLastLoadedUrl().contains("group.php?group_id="));
        assertTrue(Web.load(content).contains("<h1>" + group + "</h1>"));
        phone.tap(R.id.button_tl_cancel);
        phone.top(TurboLinksSocialActivity.class);

        // Her session ended on the server: the chats tab answers 401, and the app logs in again.
        String oldToken = UserAccountEngine.getAuthToken();
        Web.http("POST", Web.api("logout.json"), "token=" + oldToken);
        Web.tap(menu, "Chats");
        phone.settle();
        Web.load(content);
        assertEquals(401, Web.status);
        // The page's log-in link opens the log-in screen, which closes as the app has logged in again.
        Web.tap(content, "Log in");
        assertEquals(ActivitySocialLogin.class.getName(),
                shadowOf(social).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        phone.settleUntil(() -> {
            String token = UserAccountEngine.getAuthToken();
            return token != null && !token.equals(oldToken) && shadowOf(content).getLastLoadedUrl().contains(token);
        });
        phone.top(TurboLinksSocialActivity.class);
        String refreshed = shadowOf(content).getLastLoadedUrl();
        String newToken = Uri.parse(refreshed).getQueryParameter("token");
        assertNotEquals(oldToken, newToken);
        assertTrue(Web.http("GET", Web.api("users/my_profile.json?token=" + newToken), null).contains(EMAIL));
        assertTrue(refreshed.contains("chats.php"));
        assertTrue(Web.load(content).contains("No chats yet."));

        // The page's script asks the app for a fresh token through the bridge; the app logs in and hands it over.
        ((NativeAppInterface) shadowOf(content).getJavascriptInterface("NativeAppInterface"))
                .postMessage("{\"to\":\"native_app\",\"body\":\"{\\\"action\\\":\\\"fetch_new_token\\\"}\"}");
        phone.settleUntil(() -> String.valueOf(shadowOf(content).getLastEvaluatedJavascript()).contains("use_token"));
        String js = shadowOf(content).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"action\":\"use_token\"") && js.contains(UserAccountEngine.getAuthToken()));
        assertNotEquals(newToken, UserAccountEngine.getAuthToken());
    }
}
