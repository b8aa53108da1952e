/*
 * Static entry points that start and stop the app's feature engines in a fixed order. stopEngines
 * calls CHAEngine.stop so that ad click and view marks are written to preferences.
 */
package com.solberix.tracker.engines;

import com.solberix.tracker.custom_homepage_ad.CHAEngine;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;

public class PTModulesEngine {

    public static void startEnginges() {
        PregnancyModeManager.getInstance().start();
        LifestyleEngine.getInstance().start();
        TTCManager.startTTC();
        PartnerWebServiceEngine.getInstance().start();
        SocialEngine.start();
        UserAccountEngine.connectToPusher();
        startTTCJSUpdate();
        UserAccountEngine.start();

        CHAEngine.getInstance().start();
    }

    public static void stopEngines() {
        TTCManager.stopTTC();
        PartnerWebServiceEngine.getInstance().stop();
        FitbitWebServiceEngine.getInstance().processBeforeAppGoesBackground();
        SocialEngine.stop();
        UserAccountEngine.disConnectFromPusher();
        LifestyleEngine.getInstance().stop();
        PregnancyModeManager.getInstance().stop();
        UserAccountEngine.stop();

        CHAEngine.getInstance().stop();
        PatronSubscriptionEngine.instance().stopEngine();
    }

    /**
     * The TTC files are added first, and only then is the TTC script version update requested.
     */
    private static void startTTCJSUpdate() {
        TTCManager.addTTCFiles();
        TTCManager.getTTCScriptVersionUpdate();
    }
}
