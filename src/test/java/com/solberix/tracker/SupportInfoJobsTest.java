/*
 * Walks one route through the support screens on a Phone: from home into settings and support,
 * then the FAQ list that comes from the server and one of its answers. It goes on to the e-mail
 * intent the app hands out, the blog web page, and last the other-apps page opened from settings.
 * Each step goes back with the back button before the next one, so the order of taps decides which
 * screen is on top when the next label is tapped.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;

import com.solberix.tracker.activity.ActivityFAQ;
import com.solberix.tracker.activity.ActivityFAQAnswer;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.ActivitySupport;
import com.solberix.tracker.activity.BlogActivity;
import com.solberix.tracker.common.CommonWebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Support, the FAQs from the server, the support e-mail and the information pages. */
@RunWith(RobolectricTestRunner.class)
public class SupportInfoJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void faqAnswerSupportMailAndPagesFromSupportAndSettings() throws Exception {
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_settings);
        phone.tapText(str(R.string.button_support));
        phone.top(ActivitySupport.class);

        // The FAQs come from the server; one answer is shown.
        phone.tapText(str(R.string.ui_faq_and_email_support));
        phone.top(ActivityFAQ.class);
        // The question is tapped only after settleUntil sees its text, because the FAQ list is
        // filled from the server and is not there at first.
        phone.settleUntil(() -> phone.texts().contains("How do I back up my data?"));
        phone.tapText("How do I back up my data?");
        phone.top(ActivityFAQAnswer.class);
        // The answer screen shows the question in upper case, then a newline, then the answer, all
        // in one text.
        assertTrue(phone.texts().contains("HOW DO I BACK UP MY DATA?\nCreate an account, then tap Backup now in Settings."));
        phone.tapText(str(R.string.button_back));

        // The support e-mail carries the device details.
        phone.tapText(str(R.string.ui_still_need_help_email_us));
        // The intent the app launched carries the mail inside it as EXTRA_INTENT, so the send
        // intent is read from that extra.
        Intent mail = phone.lastExternalIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(str(R.string.activity_support_email_subject_lite), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the end of the body is checked: device maker and model, OS release, and the
        // versionName that the top activity's package manager reports for the app's own package.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nOS: " + Build.VERSION.RELEASE + "\nPtracker: " + phone.top().getPackageManager()
                .getPackageInfo(phone.top().getPackageName(), 0).versionName));
        phone.tapText(str(R.string.button_back));

        // The blog page opens in the app's web view.
        phone.tapText(str(R.string.ui_blog));
        WebView page = phone.top(CommonWebViewActivity.class).findViewById(R.id.webview_common_webview);
        assertEquals("https://apps-maker.example/blog", shadowOf(page).getLastLoadedUrl());
        phone.tapText(str(R.string.button_back));
        // Two backs are needed: the first leaves the web view and the second leaves support, so
        // settings is on top again for the check below.
        phone.tapText(str(R.string.button_back));

        // Settings' other-apps row opens the in-app browser.
        phone.top(ActivitySettings.class);
        phone.tapText(str(R.string.ui_other_apps));
        // The result of findViewById is cast to WebView so that shadowOf returns the web view
        // shadow, whose last loaded URL is compared.
        assertEquals("http://landing.example/", shadowOf((WebView) phone.top(BlogActivity.class).findViewById(R.id.webView_blog_ad)).getLastLoadedUrl());
    }
}
