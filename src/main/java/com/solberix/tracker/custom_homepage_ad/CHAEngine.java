/*
 * Loads two custom-format native ads through the ads SDK AdLoader: a bubble ad and an
 * interstitial-style template ad. Each ad is cached in a field and handed to the single registered
 * callback. Later load calls re-deliver the cached ad instead of requesting a new one. start must
 * run before the clicked/viewed queries, because it fills the two static JSONObject maps from
 * SharedPreferences; stop writes them back. unloadCustomHomePageAds destroys and clears both
 * cached ads, so the next load call goes to the network again.
 */
package com.solberix.tracker.custom_homepage_ad;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CHAEngine {

    private final String TAG = "**** " + CHAEngine.class.getSimpleName();
    /**
     * Created lazily by getInstance. The constructor is public, so other instances can exist, but
     * every instance shares the static clicked/viewed maps below.
     */
    private static CHAEngine instance;

    //keys are adIds, value is whether that ad was clicked
    private static JSONObject adIdsObject;
    /**
     * Keyed by the interstitial's "ad_id" text, with the value true once viewed. It is persisted
     * under INTERSTITIAL_VIEWED_ID_KEY, just as adIdsObject is persisted under ADUNIT_KEY.
     */
    private static JSONObject interstitialIdsObject;

    private static final String ADUNIT_KEY = "CHA_ADUNIT_ID_KEY";
    private static final String INTERSTITIAL_VIEWED_ID_KEY = "CHA_INTERSTITIAL_VIEWED_ID_KEY";

    /**
     * A null value means no bubble ad is loaded or it was unloaded; that is the signal for
     * createCustomAdTemplate to issue a new request.
     */
    private NativeCustomFormatAd customFormatAd;
    private NativeCustomFormatAd interstitialTemplateAd;

    /**
     * Only one listener is held. Each setCallback call replaces the previous one, and every load
     * path reports to whichever listener is current.
     */
    private CHAEngineCallback callback;

    //  Interface that will be used for notifying the listener when custom format ads are loaded or clicked.
    public interface CHAEngineCallback {
        void onCustomAdLoaded(NativeCustomFormatAd bubbleAd);
        void onCustomTemplateInterstitialAdLoaded(NativeCustomFormatAd interstitialAd);
        void onCustomClick();
    }

    public static CHAEngine getInstance() {

        if (instance == null) {
            instance = new CHAEngine();
        }
        return instance;
    }

    public CHAEngine() {

    }

    /**
     * Replaces both in-memory maps with the persisted copies. Any unsaved marks from before this
     * call are lost, so it belongs at engine startup, paired with stop.
     */
    public void start() {
        readBubbleAdIds();
        readInterstitialAdIds();
    }

    /**
     * Marks made through setAdAsClicked and setInterstitialAdViewed live only in memory until this
     * call writes them to SharedPreferences.
     */
    public void stop() {
        saveBubbleAdIds();
        saveInterstitialAdIds();
    }

    public void setCallback(CHAEngineCallback callback) {
        DisplayLogger.instance().debugLog(true, TAG, "setCallback" + callback);
        this.callback = callback;
    }

    // creates templateAd if not exist and return if already exist
    public void loadCustomHomePageAds(Context context) {

        DisplayLogger.instance().debugLog(true, "**** CHAEngine", "loadCustomHomePageAds->" + customFormatAd);
        DisplayLogger.instance().debugLog(true, "**** CHAEngine", "loadCustomHomePageAds->" + interstitialTemplateAd);

        // The two requests are independent. Each one either starts an asynchronous load or
        // immediately reports its cached ad, so the callback may fire for one format before the
        // other.
        createCustomAdTemplate(context);
        createInterstitialAdTemplate(context);

    }

    private void createCustomAdTemplate(Context context) {
        if (customFormatAd == null) {

            String adUnitID = "/YOUR_NETWORK_CODE/custom_homepage_ad_android2";
            // TTC mode is checked first, so when both TTC and pregnancy mode are on, the TTC ad
            // unit is used.
            if (TTCManager.isTTCModeEnabled()) {
                adUnitID = "/YOUR_NETWORK_CODE/custom_homepage_ad_ttc_android";
            }
            else if (PregnancyModeManager.isPregnancyMode()) {
                adUnitID = "/YOUR_NETWORK_CODE/custom_homepage_ad_pregnancy_android";
            }

            AdLoader.Builder builder = new AdLoader.Builder(context, adUnitID);

            builder.forCustomFormatAd("YOUR_BUBBLE_CUSTOM_FORMAT_ID", new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                @Override
                public void onCustomFormatAdLoaded(NativeCustomFormatAd ad) {
                    DisplayLogger.instance().debugLog(true, TAG, "onCustomAdLoaded");
                    // The ad is stored before the callback is notified, so any later
                    // loadCustomHomePageAds call takes the cached branch instead of loading again.
                    customFormatAd = ad;
                    if (callback != null) {
                        callback.onCustomAdLoaded(ad);
                    }
                }

            }, new NativeCustomFormatAd.OnCustomClickListener() {
                @Override
                public void onCustomClick(NativeCustomFormatAd ad, String assetName) {
                    callback.onCustomClick();
                }
            })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                        }
                    })
                    .build()
                    .loadAd(new AdManagerAdRequest.Builder().build());

        } else {
            // The cached path calls back synchronously within loadCustomHomePageAds, unlike the
            // network path, which calls back later from the SDK.
            if (callback != null) {
                callback.onCustomAdLoaded(customFormatAd);
            }
        }
    }

    private void createInterstitialAdTemplate(Context context) {
        if (interstitialTemplateAd == null) {

            String templateId = "/YOUR_NETWORK_CODE/custom_homepage_interstitial_ad_android3";
            if (TTCManager.isTTCModeEnabled()) {
                templateId = "/YOUR_NETWORK_CODE/custom_homepage_interstitial_ad_ttc_android";
            }
            else if (PregnancyModeManager.isPregnancyMode()) {
                templateId = "/YOUR_NETWORK_CODE/custom_homepage_interstitial_ad_pregnancy_android";
            }

            AdLoader.Builder builder = new AdLoader.Builder(context, templateId);

            // The click listener is null, so clicks on this format never reach
            // callback.onCustomClick; only the bubble ad reports clicks.
            builder.forCustomFormatAd("YOUR_INTERSTITIAL_CUSTOM_FORMAT_ID", new NativeCustomFormatAd.OnCustomFormatAdLoadedListener() {
                        @Override
                        public void onCustomFormatAdLoaded(NativeCustomFormatAd ad) {
                            DisplayLogger.instance().debugLog(true, TAG, "onCustomTemplateAdLoaded interstitial");

                            interstitialTemplateAd = ad;
                            if (callback != null) {
                                callback.onCustomTemplateInterstitialAdLoaded(ad);
                            }
                        }

                    }, null)
                            .withAdListener(new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    // After a failure, interstitialTemplateAd stays null, so the
                                    // next loadCustomHomePageAds call requests the interstitial
                                    // again.
                                    DisplayLogger.instance().debugLog(true, TAG, "onAdFailedToLoad code->" + adError.getCode());

                                }
                            })
                            .build()
                            .loadAd(new AdManagerAdRequest.Builder().build());

        } else {
            if (callback != null) {
                callback.onCustomTemplateInterstitialAdLoaded(interstitialTemplateAd);
            }
        }
    }

    /**
     * Puts a locally built NativeCustomFormatAd in the interstitial cache and delivers it straight
     * to the callback, with no network request. Its getText returns fixed text for keys containing
     * "ad_id" or "click_url", and empty text for any other key.
     */
    public void loadNewInterstitialAdTest() {
        interstitialTemplateAd = new NativeCustomFormatAd() {

            @Override
            public void destroy() {

            }

            @Nullable
            @Override
            public CharSequence getText(@NonNull String key) {

                // The test is contains rather than equals, so any key that includes "ad_id"
                // matches, including the exact key read by setInterstitialAdViewed.
                if (key.contains("ad_id")) {
                    return "test_id_1";
                }
                else if (key.contains("click_url")) {
                    return "https://test-ads.example/test_interstitial_ads/interstitial_ad4.html";
                }

                return "";
            }

            @Nullable
            @Override
            public NativeAd.Image getImage(@NonNull String key) {
                return null;
            }

            @Nullable
            @Override
            public DisplayOpenMeasurement getDisplayOpenMeasurement() {
                return null;
            }

            @Nullable
            @Override
            public MediaContent getMediaContent() {
                return null;
            }

            @Override
            public void performClick(@NonNull String key) {

            }

            @Override
            public void recordImpression() {

            }

            @NonNull
            @Override
            public String getCustomFormatId() {
                return "";
            }

            @NonNull
            @Override
            public List<String> getAvailableAssetNames() {
                return Collections.emptyList();
            }

        };

        callback.onCustomTemplateInterstitialAdLoaded(interstitialTemplateAd);
    }

    /**
     * After the ads are destroyed, both fields are nulled, so the next loadCustomHomePageAds
     * builds new requests, which also picks up any change in TTC or pregnancy mode.
     */
    public void unloadCustomHomePageAds() {
        if (customFormatAd != null) {
            customFormatAd.destroy();
        }
        customFormatAd = null;

        if (interstitialTemplateAd != null) {
            interstitialTemplateAd.destroy();
        }
        interstitialTemplateAd = null;

        DisplayLogger.instance().debugLog(true, TAG, "unloadCustomHomePageAds->interstitialTemplateAd->" + interstitialTemplateAd);

    }

    /**
     * Never returns null. A missing preference, an empty value or malformed JSON all yield a new
     * empty JSONObject.
     */
    private JSONObject readFromSharedPreferences(String preferenceName) {

        String temp = ApplicationPeriodTrackerLite.getSharedPreferences().getString(preferenceName, "");
        if (temp.length() > 0) {
            try {
                return new JSONObject(temp);
            } catch (JSONException e) {
                e.printStackTrace();
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    /**
     * A null map, meaning start never ran, leaves the stored preference unchanged. apply writes
     * asynchronously.
     */
    private void saveToSharedPreferences(String preferenceName, JSONObject jsonObject) {

        if (jsonObject != null) {
            String content = jsonObject.toString();
            ApplicationPeriodTrackerLite.getSharedPreferences().edit().putString(preferenceName, content).apply();
        }
    }

    /**
     * optBoolean gives false for an id that was never marked and for a value that is not a
     * boolean.
     */
    public boolean isAdClicked(String id) {
        return adIdsObject.optBoolean(id);
    }

    public void setAdAsClicked(String id) {
        try {
            adIdsObject.put(id, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The string is passed unchanged as the key to performClick on the cached bubble ad.
     */
    public void performBubbleAdClick(String clickUrl) {
        customFormatAd.performClick(clickUrl);
    }

    private void readBubbleAdIds() {
        adIdsObject = readFromSharedPreferences(ADUNIT_KEY);
    }

    private void saveBubbleAdIds() {
        saveToSharedPreferences(ADUNIT_KEY, adIdsObject);
    }

    public boolean isInterstitialAdViewed(String id) {
        return interstitialIdsObject.optBoolean(id);
    }

    /**
     * The id comes from the cached interstitial's "ad_id" text. Nothing is recorded when no
     * interstitial is cached or that text is null.
     */
    public void setInterstitialAdViewed() {
        if (interstitialTemplateAd != null && interstitialTemplateAd.getText("ad_id") != null) {
            String id = interstitialTemplateAd.getText("ad_id").toString();
            try {
                interstitialIdsObject.put(id, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void readInterstitialAdIds() {
        interstitialIdsObject = readFromSharedPreferences(INTERSTITIAL_VIEWED_ID_KEY);
    }

    private void saveInterstitialAdIds() {
        saveToSharedPreferences(INTERSTITIAL_VIEWED_ID_KEY, interstitialIdsObject);
    }

    public void loadTestInterstitialAds() {
    }

}
