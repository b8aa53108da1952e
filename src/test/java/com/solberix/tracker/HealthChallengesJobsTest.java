/*
 * Signs a new account in at first start and opens the health challenges from home. It checks that
 * the menu WebView and the Turbolinks content WebView load their pages, then joins one challenge
 * through the web pages. Back on home, the challenge badge goes from empty to "1" once the app has
 * been to the background and back.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Health challenges, from the home screen, and the challenge count on home. */
@RunWith(RobolectricTestRunner.class)
public class HealthChallengesJobsTest {
    private static final String EMAIL = "hana@example.org";
    private static final String PASSWORD = "secret12";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * Reads the badge view's private badgeNumber field by reflection; it is an empty string while
     * no challenge is counted.
     */
    private String badge() {
        return ReflectionHelpers.getField(phone.top().findViewById(R.id.badgeview_health_challenges), "badgeNumber");
    }

    @Test
    public void memberJoinsAChallengeOnTheHealthPagesAndHomeCountsIt() throws Exception {
        Web.account(phone, EMAIL, PASSWORD, false);
        AccountSteps.logInAtFirstStart(phone, EMAIL, PASSWORD);
        // The account is a plain member, not a patron subscriber.
        assertFalse(PatronSubscriptionEngine.isPatronSubscriber());
        assertEquals("", badge());

        phone.tap(R.id.layout_home_health_challenges);
        TurboLinksSocialActivity health = phone.top(TurboLinksSocialActivity.class);
        assertTrue(phone.texts().contains(AccountSteps.str(R.string.health_text)));
        WebView menu = health.findViewById(R.id.webView_menu);
        assertTrue(shadowOf(menu).getLastLoadedUrl().contains("health_menu.php"));
        assertTrue(Web.load(menu).contains("Challenge feed"));

        // The challenges page; one challenge opens on a page of its own, where she joins it.
        WebView content = TurbolinksSession.getDefault(health).getWebView();
        assertTrue(shadowOf(content).getLastLoadedUrl().contains("health_home2.php"));
        String challenges = Web.load(content);
        // With (?s) and a greedy leading .*, this captures the link text of the last linked list
        // item on the page, not the first.
        String title = challenges.replaceAll("(?s).*<li><a href=\"[^\"]*\">([^<]*)</a>.*", "$1");
        Web.tap(content, title);
        phone.top(TurboLinksActivity.class);
        assertTrue(Web.load(content).contains("<h1>" + title + "</h1>"));
        Web.tap(content, "Join");
        phone.top(TurboLinksActivity.class);
        assertTrue(Web.load(content).contains("You joined this challenge."));

        // Back home, and again after a while in the background: the server counts the challenge.
        String back = AccountSteps.str(R.string.button_back);
        // Three backs lead from the challenge page through the health screens to home, which the
        // next check confirms.
        phone.tapText(back);
        phone.tapText(back);
        phone.tapText(back);
        phone.top(ActivityHome.class);
        phone.pressHomeAndReturn();
        // The count is only updated after the return from the background, so this polls instead of
        // asserting at once.
        phone.settleUntil(() -> "1".equals(badge()));
        assertEquals("1", badge());
    }
}
