package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solberix.tracker.activity.ActivityCalendar;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.AdsConsentFormActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Lite edition's consent form, banners and homepage ads, on the ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsConsentJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    private static ConsentStatus consent() {
        return ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).getConsentStatus();
    }

    /** Answers the consent form with this choice, then closes it. */
    private void answerConsentForm(String choice) throws Exception {
        WebView form = phone.waitFor(AdsConsentFormActivity.class).findViewById(R.id.webView_ad);
        assertTrue(Web.load(form).contains("Google"));
        Web.tap(form, choice);
        phone.settle();
        Web.tap(form, "Close");
    }

    @Test
    public void userInTheEeaAnswersTheConsentFormAndNoBannerOrHomepageAdIsServed() throws Exception {
        // The phone is in the EEA.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        AccountSteps.startToHome(phone);

        // Back in the app after a while, the consent form asks; she declines personalised ads.
        phone.pressHomeAndReturn();
        answerConsentForm("No");
        ActivityHome home = phone.top(ActivityHome.class);
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent());
        assertFalse(ApplicationPeriodTrackerLite.getAdsNeedsToGetConsent());
        // The homepage ad engine was asked for ads: none is served, so no bubble and no interstitial.
        assertEquals(View.GONE, home.findViewById(R.id.bubble_home_ad).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_home_interstitial).getVisibility());

        // Settings: a banner that reports no fill hides its strip; the ad personalisation row asks again.
        phone.tap(R.id.textview_home_settings);
        ActivitySettings settings = phone.top(ActivitySettings.class);
        ViewGroup strip = settings.findViewById(R.id.advertisement_layout);
        assertTrue(strip.getChildAt(0) instanceof AdManagerAdView);
        assertEquals(View.GONE, strip.getVisibility());
        phone.tap(settings.findViewById(R.id.layout_ads_gdpr));
        answerConsentForm("Yes");
        phone.top(ActivitySettings.class);
        assertEquals(ConsentStatus.PERSONALIZED, consent());

        // The calendar's banner likewise.
        phone.tap(R.id.button_settings_home);
        phone.tap(phone.top(ActivityHome.class).findViewById(R.id.textview_home_calendar));
        ViewGroup calendarStrip = phone.top(ActivityCalendar.class).findViewById(R.id.layout_ads_container);
        assertTrue(calendarStrip.getChildAt(0) instanceof AdManagerAdView);
        assertEquals(View.INVISIBLE, calendarStrip.getVisibility());
    }
}
