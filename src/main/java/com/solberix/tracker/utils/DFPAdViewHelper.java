/*
 * Creates Ad Manager banner views and passes their pause, resume and destroy calls through, and
 * asks other parts of the app to load or unload the custom native ad by sending local broadcasts.
 * One shared instance comes from getSharedInstance. Callers build a view with generateAdView and
 * the unit from getAdID, then pause, resume and finally destroy it through this helper, and each
 * of those calls ignores a null view.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;

/**
 * Utility class to handle setup and lifecycle of the DFP Banner Ad View.
 */

public class DFPAdViewHelper {

    private static DFPAdViewHelper sharedInstance;

    public static DFPAdViewHelper getSharedInstance() {
        // Built on the first call and reused by every later call.
        if(null == sharedInstance) {
            sharedInstance = new DFPAdViewHelper();
        }

        return sharedInstance;
    }

    public AdManagerAdView generateAdView(Context context, String adID) {
        DisplayLogger.instance().debugLog(true, "**** AdManagerAdView", "generateAdView");
        AdManagerAdView dfpAdView = new AdManagerAdView(context);

        dfpAdView.setAdSizes(AdSize.BANNER);

        dfpAdView.setAdUnitId(adID);

        return dfpAdView;
    }

    public String getAdID(boolean isRetina) {
        String adUnitId;
        // isRetina is not consulted, so every call returns the calendar banner unit.
        adUnitId = Constants.ads_dfp_bannerview_calendar_unit_id;
        return adUnitId;
    }

    /**
     * Local broadcasts stay inside the app process, so receivers must register for these exact
     * action strings through LocalBroadcastManager.
     */
    public static final String LOAD_NATIVE_CUSTOM_AD_BROADCAST = "LoadNativeCustomAdBroadcast";
    public static final String UNLOAD_NATIVE_CUSTOM_AD_BROADCAST = "UnloadNativeCustomAdBroadcast";

    public void loadNativeCustomAd() {
        Intent intent = new Intent(LOAD_NATIVE_CUSTOM_AD_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().
                getApplicationContext()).sendBroadcast(intent);
    }

    public void unloadNativeCustomAd() {
        Intent intent = new Intent(UNLOAD_NATIVE_CUSTOM_AD_BROADCAST);
        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().
                getApplicationContext()).sendBroadcast(intent);
    }

    public void resumeAdView(AdManagerAdView dfpAdView) {
        if (null != dfpAdView) {
            dfpAdView.resume();
        }
    }

    public void pauseAdView(AdManagerAdView dfpAdView) {
        if (null != dfpAdView) {
            dfpAdView.pause();
        }
    }

    public boolean performDestroyAdView(AdManagerAdView dfpAdView) {
        boolean adDestroyed = false;

        if (null != dfpAdView) {

            dfpAdView.destroy();
            // True only when a view was passed in, which tells callers whether anything was
            // destroyed.
            adDestroyed = true;
        }

        return adDestroyed;
    }
}
