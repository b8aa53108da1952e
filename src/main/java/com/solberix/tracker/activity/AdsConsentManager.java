package com.solberix.tracker.activity;

import android.content.Context;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.utils.CommonUtils;

/**
 * Shows Ads depend on GDPR Act of EU.
 *
 */
public class AdsConsentManager {

    /**
     * The ad request is created to render non-personalized ads to EU users.
     */
    public static void updateAdsEEAConsentNonPersonalized(Context mContext) {
        CommonUtils.displayLogs(true, "**** AdsConsentManager", "updateAdsEEAConsentNonPersonalized");
        // true requests non-personalized ads for both the main and calendar ad requests.
        ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(true);
        ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(true);
        //Enable consent for mediation SDKs
        ApplicationPeriodTrackerLite.setEEAConsentForMediationSDKs(mContext);
    }

    /**
     * The ad request is created to render personalized ads to EU user who gave the consent on GDPR.
     */
    public static void updateAdsEEAConsentPersonalized(Context mContext) {
        CommonUtils.displayLogs(true, "**** AdsConsentManager", "updateAdsEEAConsentPersonalized");
        // false requests personalized ads for both ad requests. Mediation consent is set the same
        // way in both EEA branches.
        ApplicationPeriodTrackerLite.createAdRequestForEUWithConsent(false);
        ApplicationPeriodTrackerLite.createCalendarAdRequestForEUWithConsent(false);
        //Enable consent for mediation SDKs
        ApplicationPeriodTrackerLite.setEEAConsentForMediationSDKs(mContext);
    }

    /**
     * The ad request is created to render personalized ads even country is not included the GDPR
     */
    public static void updateAdsNotInEEA(Context mContext) {

        CommonUtils.displayLogs(true, "**** AdsConsentManager", "updateAdsNotInEEA");
        // Outside the EEA the requests are built without any consent setting, and mediation SDKs
        // get the non-EEA setting.
        ApplicationPeriodTrackerLite.createAdRequest();
        ApplicationPeriodTrackerLite.createCalendarAdRequest();
        //disable consent for mediation SDKs
        ApplicationPeriodTrackerLite.setNotEEAConsentForMediationSDKs(mContext);

    }
}
