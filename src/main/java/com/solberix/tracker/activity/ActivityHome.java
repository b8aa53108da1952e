/*
 * Builds the home screen from app-wide managers and refreshes it on every resume. updateValues
 * rebuilds each section, and then any pending notification tap is opened. Receivers for badges,
 * TTC tips, companion data and patron state are registered in onResume and removed in onPause. The
 * two custom-ad load and unload receivers stay registered from onCreate to onDestroy. CHAEngine
 * reports loaded ads through callbacks: a bubble ad goes into bubbleAdView, and an interstitial
 * goes into an InterstitialFragment whose add or remove waits for the next resume while fragment
 * state is saved.
 */
package com.solberix.tracker.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.HealthChallengesDataHandler;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.custom_homepage_ad.ActivityCustomHomeAd;
import com.solberix.tracker.custom_homepage_ad.CHABubbleRelativeLayout;
import com.solberix.tracker.custom_homepage_ad.CHAEngine;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.fragments.InterstitialFragment;
import com.solberix.tracker.partner.ActivityPartnerMessageRoom;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.activity.ActivityTopicDetails;
import com.solberix.tracker.ttc.other.TTCTimelineChart;
import com.solberix.tracker.utils.BadgeView;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.Constants;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.PregnancyModeManagerCallback;
import com.solberix.tracker.utils.RemoteNotificationUtil;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * The main screen: today's period countdown, the TTC timeline and tip, the pregnancy articles, the
 * entries to the other main screens and the custom homepage ads.
 */
public class ActivityHome extends SuperActivity implements CHAEngine.CHAEngineCallback,
        PregnancyModeManagerCallback, InterstitialFragment.InterstitialFragmentCallback {

    /**
     * Shows the bubble ad's message in its colours. It is set to GONE when the bubble is clicked,
     * when ads are hidden or unloaded, and it becomes VISIBLE only in onCustomAdLoaded.
     */
    private CHABubbleRelativeLayout bubbleAdView;
    /**
     * The bubble ad now shown, or null. onClickBubbleAd and onCustomClick act only while it is
     * set, and hideCustomHomePageAds clears it.
     */
    private NativeCustomFormatAd bubbleAd;
    /**
     * The last interstitial accepted. It is compared by reference in
     * onCustomTemplateInterstitialAdLoaded, so the same ad object handed over again is ignored; it
     * is cleared with the bubble ad.
     */
    private NativeCustomFormatAd interstitialAd;
    /**
     * Hosts the interstitial page. It can exist without being added, marked to be added on resume
     * (shouldAddFragment), or marked to be removed on resume (shouldCleanUpFragment). It is set to
     * null once it is actually removed or was never added.
     */
    private InterstitialFragment interstitialFragment;
    /**
     * Created once per screen and replotted on every TTC refresh before its bitmap is taken.
     */
    private TTCTimelineChart ttcTimelineChart;
    private BadgeView partnerMessagesBadgeView;
    private BadgeView healthChallengesBadgeView;
    /**
     * These record which mode-dependent receivers registerReceivers added. unregisterReceivers
     * then removes exactly that set, even if the app mode changed while the screen was resumed.
     */
    private boolean hasRegisteredCompanionReceivers, hasRegisteredStandardDataReceivers;
    /**
     * jumpToHome (CLEAR_TOP) creates a new home before the old one is destroyed.
     */
    private static int homeInstanceCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The title bar takes the status-bar height as top padding, and the content takes the
        // navigation-bar height as bottom padding. Each listener returns CONSUMED, so the insets
        // are not passed on to the children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_home_titlebar), (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_home_content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // ActivitySplash reads this flag to resume the existing home instead of starting another.
        homeInstanceCount++;
        // Set after the count is raised. onDestroy recomputes the flag from the count rather than
        // clearing it outright.
        ApplicationPeriodTrackerLite.setIsHomePageCreated(true);
        // Reaching home ends the first start, so the get-started screen is not shown again. Only
        // done once, because it also sets the default units.
        if (ApplicationPeriodTrackerLite.isFirstStart()) {
            ApplicationPeriodTrackerLite.setFirstStartFalse();
        }

        bubbleAdView = (CHABubbleRelativeLayout) findViewById(R.id.bubble_home_ad);
        partnerMessagesBadgeView = (BadgeView) findViewById(R.id.badgeview_partner_messages);
        healthChallengesBadgeView = (BadgeView) findViewById(R.id.badgeview_health_challenges);
        ttcTimelineChart = new TTCTimelineChart(this, CommonUtils.getDisplayMetrics(this));
        // Initialized here so the health challenges count exists before
        // updateHealthChallengesBadge reads it in the first onResume.
        HealthChallengesDataHandler.getInstance().initialize();

        // An interstitial restored with the screen gets its callback back.
        Fragment restoredFragment = getSupportFragmentManager().findFragmentById(R.id.layout_home_interstitial);
        // After recreation, the fragment manager restores the fragment but not its callback.
        // Without setCallback, dismiss and visit events from a restored interstitial would reach
        // no activity.
        if (restoredFragment instanceof InterstitialFragment) {
            interstitialFragment = (InterstitialFragment) restoredFragment;
            interstitialFragment.setCallback(this);
        }

        // The custom ads are loaded when the app comes to the foreground and unloaded when it
        // goes to the background, while this screen is paused, so these two receivers live as
        // long as the screen.
        CHAEngine.getInstance().setCallback(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(loadCustomAdReceiver,
                new IntentFilter(DFPAdViewHelper.LOAD_NATIVE_CUSTOM_AD_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(unloadCustomAdReceiver,
                new IntentFilter(DFPAdViewHelper.UNLOAD_NATIVE_CUSTOM_AD_BROADCAST));
        // The first foreground load was sent before this screen existed.
        loadCustomHomePageAds();
    }

    @Override
    public void onDestroy() {
        // The count drops before the flag is recomputed. Example: after a CLEAR_TOP jump, a new
        // home has raised the count to 2; the old one's onDestroy brings it to 1, so the flag
        // stays true.
        homeInstanceCount--;
        ApplicationPeriodTrackerLite.setIsHomePageCreated(homeInstanceCount > 0);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadCustomAdReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unloadCustomAdReceiver);
        // Only the last home clears the engine callback. A newer home has already set itself as
        // the callback in its own onCreate, and clearing it here would cut that one off from ad
        // loads.
        if (homeInstanceCount == 0) {
            CHAEngine.getInstance().setCallback(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        // Every section is rebuilt from current data on each resume, not only at creation, so
        // changes made on other screens show when the user returns.
        updateValues();

        // Completes an add that addInterstitialFragment postponed because an ad arrived while the
        // fragment state was saved.
        if (interstitialFragment != null && interstitialFragment.isShouldAddFragment()) {
            addInterstitialFragment();
        }

        // The callback is set only when updatePregnancyArticles would show articles, so
        // fetchingArticlesComplete can redraw them. onPause clears it.
        if (PregnancyModeManager.isPregnancyMode() && CommonUtils.isLanguageEnglish()) {
            PregnancyModeManager.getInstance().setCallback(this);
        }

        // Registered here and removed in onPause, so broadcasts update only a resumed screen.
        // Anything missed while paused is covered by updateValues above.
        registerReceivers();

        processTappedNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause, even when onResume did not set this screen as the callback.
        PregnancyModeManager.getInstance().setCallback(null);
        unregisterReceivers();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_home_titlebar);
    }

    public void onClickPeriodSummary(View v) {
        startActivity(new Intent(this, ActivityPeriodSummary.class));
    }

    public void onClickCalendar(View v) {
        startActivity(new Intent(this, ActivityCalendar.class));
    }

    public void onClickSettings(View v) {
        startActivity(new Intent(this, ActivitySettings.class));
    }

    public void onClickAddNote(View v) {
        Intent intent = new Intent(this, ActivityAddNote.class);
        // The note screen receives, under "inperiod", whether today is a period day.
        intent.putExtra("inperiod", PeriodUtils.isTodayPeriodDay());
        startActivity(intent);
    }

    public void onClickPartnerMessages(View v) {
        startActivity(new Intent(this, ActivityPartnerMessageRoom.class));
    }

    public void onClickHealthChallenges(View v) {
        loadHealthChallenges();
    }

    public void onClickBubbleAd(View v) {
        // Does nothing when no bubble ad is held, for example after hideCustomHomePageAds has run.
        if (bubbleAd != null) {
            // The ad is marked clicked by its ad_id before the click is performed, so
            // onCustomAdLoaded refuses the same ad on later loads.
            CHAEngine.getInstance().setAdAsClicked(getAdText(bubbleAd, "ad_id", ""));
            bubbleAdView.setVisibility(View.GONE);
            // The ad SDK reports the click back through onCustomClick.
            CHAEngine.getInstance().performBubbleAdClick("click_url");
        }
    }

    private void updateValues() {
        updatePeriodInformation();
        updateTTCInformation();
        updatePregnancyArticles();

        boolean isEnglish = CommonUtils.isLanguageEnglish();
        int appMode = ApplicationPeriodTrackerLite.getAppMode();

        // The add-note entry is hidden in companion mode (2) and shown in every other mode.
        findViewById(R.id.textview_home_add_note).setVisibility(appMode != 2 ? View.VISIBLE : View.GONE);

        // Partner messages exist in data share (1) and companion (2) mode, both English only.
        findViewById(R.id.layout_home_partner_messages).setVisibility(isEnglish && (appMode == 1 || appMode == 2) ? View.VISIBLE : View.GONE);
        updatePartnerMessagesBadge();

        // Same conditions as UserAccountEngine.updateHealthChallengesCountWithRegisterRemoteDevice.
        findViewById(R.id.layout_home_health_challenges).setVisibility(ApplicationPeriodTrackerLite.isLite() && isEnglish && appMode != 2 ? View.VISIBLE : View.GONE);
        updateHealthChallengesBadge();
    }

    private void updatePeriodInformation() {
        TextView countdownTextView = (TextView) findViewById(R.id.textview_home_countdown);
        TextView cycleDayTextView = (TextView) findViewById(R.id.textview_home_cycle_day);
        cycleDayTextView.setVisibility(View.GONE);

        if (PregnancyModeManager.isPregnancyMode()) {
            // Days into a 280-day term, counted as the widget counts them.
            int daysPregnant = 280 - PregnancyModeManager.getDaysToBaby();
            // More than 280 days to the baby gives a negative count, which is clamped so the text
            // reads week 0, day 0.
            if (daysPregnant < 0) {
                daysPregnant = 0;
            }
            // Example: 100 days to the baby gives 180 days pregnant, shown as week 25, day 5 (180
            // / 7 = 25, 180 % 7 = 5).
            countdownTextView.setText(getString(R.string.home_pregnancy_week_day, daysPregnant / 7, daysPregnant % 7));
        } else if (Periods.getLastPeriodStart() == null) {
            countdownTextView.setText(R.string.home_no_period);
        } else {
            int cycleDay = PeriodUtils.getCycleDayNumber();
            // Inside the current period's days, the text counts the period day. After them, it
            // shows the days left until the projected next period.
            if (PeriodUtils.isCycleDayWithinCurrentPeriodDays(cycleDay)) {
                countdownTextView.setText(getString(R.string.home_period_day, cycleDay));
            } else {
                countdownTextView.setText(getString(R.string.projected_next_period_text) + ": "
                        + PeriodUtils.getPeriodProjectedDaysLeftString(PeriodUtils.getDaysLeft()));
            }

            // The cycle-day line was hidden at the top of this method and appears only with this
            // setting on. It is therefore never shown in pregnancy mode or when no period is
            // recorded.
            if (ApplicationPeriodTrackerLite.getShowDayCycleHomePage()) {
                cycleDayTextView.setText(getString(R.string.home_cycle_day, cycleDay));
                cycleDayTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateTTCInformation() {
        View ttcLayout = findViewById(R.id.layout_home_ttc);
        // The timeline is drawn from the last period start.
        if (!TTCManager.isTTCModeEnabled() || !TTCManager.canShowTTC() || Periods.getLastPeriodStart() == null) {
            ttcLayout.setVisibility(View.GONE);
            return;
        }
        ttcLayout.setVisibility(View.VISIBLE);

        // The timeline is replotted before the bitmap is read, so the image reflects the current
        // period data.
        ttcTimelineChart.plotTimeline();
        ((ImageView) findViewById(R.id.imageview_home_ttc_timeline)).setImageBitmap(ttcTimelineChart.getChartBitmap());

        TextView tipTextView = (TextView) findViewById(R.id.textview_home_ttc_tip);
        // An empty tip, whether tips are off or the text is empty, hides the view instead of
        // leaving a blank line.
        String tip = TTCManager.shouldDisplayHomepageTips() ? TTCManager.getBubbleText() : "";
        tipTextView.setText(tip);
        tipTextView.setVisibility(tip.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void updatePregnancyArticles() {
        View articlesLayout = findViewById(R.id.layout_home_pregnancy_articles);
        LinearLayout dayArticlesLayout = (LinearLayout) findViewById(R.id.layout_home_day_articles);
        // Old day-article views are removed first. This method runs on every resume and every
        // fetch completion, and would otherwise stack duplicate rows.
        dayArticlesLayout.removeAllViews();

        // PregnancyModeManager fetches the articles only in pregnancy mode and in English.
        if (!PregnancyModeManager.isPregnancyMode() || !CommonUtils.isLanguageEnglish()) {
            articlesLayout.setVisibility(View.GONE);
            return;
        }

        Map<String, String> weekArticle = PregnancyModeManager.getInstance().getWeekArticleContent();
        TextView weekArticleTextView = (TextView) findViewById(R.id.textview_home_week_article);
        // An empty map means there is no week article. Only its row is hidden; the day articles
        // can still show.
        if (weekArticle.isEmpty()) {
            weekArticleTextView.setVisibility(View.GONE);
        } else {
            weekArticleTextView.setText(weekArticle.get("title"));
            // The whole article map goes into the tag, so articleClickListener can read the body
            // and title from the tapped view.
            weekArticleTextView.setTag(weekArticle);
            weekArticleTextView.setOnClickListener(articleClickListener);
            weekArticleTextView.setVisibility(View.VISIBLE);
        }

        ArrayList<Map<String, String>> dayArticles = PregnancyModeManager.getInstance().getDaysArticlesContent();
        for (Map<String, String> dayArticle : dayArticles) {
            TextView dayArticleTextView = new TextView(this);
            dayArticleTextView.setPadding(0, CommonUtils.convertToPixels(8), 0, CommonUtils.convertToPixels(8));
            dayArticleTextView.setText(dayArticle.get("title"));
            dayArticleTextView.setTag(dayArticle);
            dayArticleTextView.setOnClickListener(articleClickListener);
            dayArticlesLayout.addView(dayArticleTextView);
        }

        // The section stays visible when at least one week or day article exists.
        articlesLayout.setVisibility(weekArticle.isEmpty() && dayArticles.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Opens the tapped article's HTML body, as ActivityPregnancyResources does.
     */
    private final View.OnClickListener articleClickListener = new View.OnClickListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void onClick(View v) {
            // Every view given this listener carries the map that updatePregnancyArticles put in
            // its tag.
            Map<String, String> article = (Map<String, String>) v.getTag();
            Intent intent = new Intent(ActivityHome.this, ActivityTopicDetails.class);
            intent.putExtra("topic_detail", article.get("body"));
            intent.putExtra("topic_title", article.get("title"));
            startActivity(intent);
        }
    };

    private void updatePartnerMessagesBadge() {
        partnerMessagesBadgeView.updateBadgeNumber(PartnerWebServiceEngine.getInstance().getBadgeNumber());
    }

    private void updateHealthChallengesBadge() {
        healthChallengesBadgeView.updateBadgeNumber(HealthChallengesDataHandler.getInstance().getHealthChallengesCount());
    }

    private void loadHealthChallenges() {
        // Opens the web screen in health mode (social_mode false). The same path serves the menu
        // tap, the community notification and the interstitial's challenges visit.
        Intent intent = new Intent(this, TurboLinksSocialActivity.class);
        intent.putExtra("from_notification", false);
        intent.putExtra("social_mode", false);
        intent.putExtra("activity_title", getString(R.string.health_text));
        startActivity(intent);
    }

    /**
     * Other screens close themselves while a tapped notification is pending (SuperActivity), so
     * the tap is opened from here.
     */
    private void processTappedNotification() {
        // At most one branch runs per resume, checked in this order. The social tap needs deluxe
        // or patron, and the health taps need the lite build. The first two branches clear their
        // flag before starting the screen, so coming back to home does not reopen it.
        if ((ApplicationPeriodTrackerLite.isDeluxe() || PatronSubscriptionEngine.isPatronSubscriber()) && NotificationsUtils.isSocialNotificationTapped()) {
            NotificationsUtils.setIsSocialNotificationTapped(false);
            Intent intent = new Intent(this, TurboLinksSocialActivity.class);
            intent.putExtra("from_notification", true);
            intent.putExtra("social_mode", true);
            startActivity(intent);
        } else if (ApplicationPeriodTrackerLite.isLite() && RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped()) {
            RemoteNotificationUtil.getInstance().setIsHealthNotificationTapped(false);
            Intent intent = new Intent(this, TurboLinksSocialActivity.class);
            intent.putExtra("from_notification", true);
            intent.putExtra("social_mode", false);
            intent.putExtra("activity_title", getString(R.string.health_text));
            startActivity(intent);
        } else if (ApplicationPeriodTrackerLite.isLite() && RemoteNotificationUtil.getInstance().isHealthCommunityNotificationTapped()) {
            // TurboLinksSocialActivity opens the community page itself when it resumes with the
            // flag still set.
            loadHealthChallenges();
        }
    }

    /*-----------------------------------------------------
     *  BROADCAST RECEIVERS
     */
    private void registerReceivers() {
        // All registrations use this one local manager, so unregisterReceivers can remove each
        // receiver from the same instance.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(ttcHomepageTipReceiver, new IntentFilter(TTCManager.BROADCAST_TTC_HOMEPAGE_TIP_STATE_CHANGED));
        broadcastManager.registerReceiver(healthChallengesCountReceiver, new IntentFilter(Constants.BROADCAST_HEALTH_CHALLENGES_NEEDED_ACTIONS_COUNT_CHANGE));
        broadcastManager.registerReceiver(companionHasLoggedOut, new IntentFilter(PartnerWebServiceEngine.COMPANION_LOGGED_OUT));

        // Companion mode (2) also redraws the whole screen on companion data changes. Data share
        // mode (1) needs only the badge and alert receivers.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
            broadcastManager.registerReceiver(companionDataUpdatedReceiver, new IntentFilter(PartnerWebServiceEngine.COMPANION_DB_UPDATED_NOTIFICATION));
            broadcastManager.registerReceiver(partnerBadgeUpdateReceiver, new IntentFilter(PartnerWebServiceEngine.BADGE_UPDATE_NOTIFICATION));
            broadcastManager.registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter(PartnerWebServiceEngine.COMPANION_ALERT_NOTIFICATION));
            hasRegisteredCompanionReceivers = true;
        } else if (ApplicationPeriodTrackerLite.getAppMode() == 1) {
            broadcastManager.registerReceiver(partnerBadgeUpdateReceiver, new IntentFilter(PartnerWebServiceEngine.BADGE_UPDATE_NOTIFICATION));
            broadcastManager.registerReceiver(getCompanionAlertNotificationReceiver(), new IntentFilter(PartnerWebServiceEngine.COMPANION_ALERT_NOTIFICATION));
            hasRegisteredStandardDataReceivers = true;
        }

        // One receiver takes both the patron purchase and the user state broadcasts. It is
        // registered only in the lite build outside companion mode.
        if (ApplicationPeriodTrackerLite.isLite() && ApplicationPeriodTrackerLite.getAppMode() != 2) {
            IntentFilter patronFilter = new IntentFilter(PatronSubscriptionEngine.PATRON_PURCHASE_FINISH_BROADCAST);
            patronFilter.addAction(UserAccountEngine.USER_STATE_BROADCAST);
            broadcastManager.registerReceiver(patronStateReceiver, patronFilter);
        }
    }

    private void unregisterReceivers() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(ttcHomepageTipReceiver);
        broadcastManager.unregisterReceiver(healthChallengesCountReceiver);
        broadcastManager.unregisterReceiver(companionHasLoggedOut);
        // Each flag is reset as it is read, so the next registerReceivers decides the set afresh
        // from the mode at that time.
        if (hasRegisteredCompanionReceivers) {
            hasRegisteredCompanionReceivers = false;
            broadcastManager.unregisterReceiver(companionDataUpdatedReceiver);
            broadcastManager.unregisterReceiver(partnerBadgeUpdateReceiver);
            broadcastManager.unregisterReceiver(getCompanionAlertNotificationReceiver());
        }
        if (hasRegisteredStandardDataReceivers) {
            hasRegisteredStandardDataReceivers = false;
            broadcastManager.unregisterReceiver(partnerBadgeUpdateReceiver);
            broadcastManager.unregisterReceiver(getCompanionAlertNotificationReceiver());
        }
        // Unregistering a receiver that was not registered does nothing.
        broadcastManager.unregisterReceiver(patronStateReceiver);
    }

    /**
     * Refreshes only the partner badge count, not the rest of the screen.
     */
    private final BroadcastReceiver partnerBadgeUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePartnerMessagesBadge();
        }
    };

    /**
     * Companion data changes can affect every section, so the whole screen is redrawn.
     */
    private final BroadcastReceiver companionDataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateValues();
        }
    };

    private final BroadcastReceiver companionHasLoggedOut = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls jumpToGetStarted only when the database is empty after the companion logs out;
            // otherwise the screen stays as it is.
            if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
                jumpToGetStarted();
            }
        }
    };

    private final BroadcastReceiver ttcHomepageTipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTTCInformation();
        }
    };

    private final BroadcastReceiver healthChallengesCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateHealthChallengesBadge();
        }
    };

    private final BroadcastReceiver patronStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Subscribers get no ads; others get them back.
            loadCustomHomePageAds();
        }
    };

    /**
     * Registered for the screen's whole life, so a foreground load reaches this screen even while
     * another screen is in front.
     */
    private final BroadcastReceiver loadCustomAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCustomHomePageAds();
        }
    };

    private final BroadcastReceiver unloadCustomAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The engine unloads its ads first, then the views are hidden and both ad references
            // cleared.
            CHAEngine.getInstance().unloadCustomHomePageAds();
            hideCustomHomePageAds();
        }
    };

    /*-----------------------------------------------------
     *  CUSTOM HOMEPAGE ADS
     */
    private void loadCustomHomePageAds() {
        // Ads are loaded only when ads are enabled and the user is not a patron subscriber.
        // Otherwise any showing ad is removed, which covers a patron purchase arriving through
        // patronStateReceiver.
        if (ApplicationPeriodTrackerLite.shouldLoadAds() && !PatronSubscriptionEngine.isPatronSubscriber()) {
            CHAEngine.getInstance().loadCustomHomePageAds(this);
        } else {
            hideCustomHomePageAds();
        }
    }

    private void hideCustomHomePageAds() {
        // Both references are cleared, so click handlers do nothing and the next interstitial is
        // not mistaken for the one already showing.
        bubbleAd = null;
        interstitialAd = null;
        bubbleAdView.setVisibility(View.GONE);
        removeInterstitialFragment();
    }

    private static String getAdText(NativeCustomFormatAd ad, String assetName, String defaultValue) {
        CharSequence text = ad.getText(assetName);
        // A missing or empty asset gives defaultValue. For example, an ad without text_color gets
        // "#FFFFFF".
        return text != null && text.length() > 0 ? text.toString() : defaultValue;
    }

    @Override
    public void onCustomAdLoaded(NativeCustomFormatAd ad) {
        // A bubble already clicked is not shown again.
        if (CHAEngine.getInstance().isAdClicked(getAdText(ad, "ad_id", ""))) {
            return;
        }
        bubbleAd = ad;
        bubbleAdView.setParameters(getAdText(ad, "message", ""), getAdText(ad, "text_color", "#FFFFFF"), 14.0f,
                10.0f, getAdText(ad, "background_color", "#E6677A"));
        bubbleAdView.setVisibility(View.VISIBLE);
        // The impression is recorded only after the bubble is actually made visible, not for ads
        // refused as already clicked.
        ad.recordImpression();
    }

    @Override
    public void onCustomTemplateInterstitialAdLoaded(NativeCustomFormatAd ad) {
        // An interstitial is shown once. CHAEngine hands a cached ad over again on every load,
        // and that one is already showing.
        if (ad == interstitialAd || CHAEngine.getInstance().isInterstitialAdViewed(getAdText(ad, "ad_id", ""))) {
            return;
        }
        // Stored before the fragment is touched, so a repeat hand-over of this same ad returns at
        // the check above.
        interstitialAd = ad;
        String urlString = getAdText(ad, "click_url", "");
        String maskColor = getAdText(ad, "mask_color", "");
        // A new ad replaces the page of the one showing.
        if (interstitialFragment != null && interstitialFragment.isAdded() && !interstitialFragment.isShouldCleanUpFragment()) {
            interstitialFragment.loadWebView(urlString, maskColor);
            return;
        }

        Bundle args = new Bundle();
        args.putString("url_string", urlString);
        args.putString("mask_color", maskColor);
        // Reaching here with an added fragment means it is marked for cleanup, so a new fragment
        // is made. A fragment that is not added, for example one waiting for resume, is reused
        // with the new arguments.
        if (interstitialFragment == null || interstitialFragment.isAdded()) {
            interstitialFragment = new InterstitialFragment();
            interstitialFragment.setCallback(this);
        }
        interstitialFragment.setArguments(args);
        addInterstitialFragment();
    }

    @Override
    public void onCustomClick() {
        // The click target comes from the held bubble ad. Nothing opens once hideCustomHomePageAds
        // has cleared it.
        if (bubbleAd != null) {
            Intent intent = new Intent(this, ActivityCustomHomeAd.class);
            intent.putExtra("ad_url", getAdText(bubbleAd, "click_url", ""));
            intent.putExtra("ad_sponsor_url", getAdText(bubbleAd, "sponsor_url", ""));
            startActivity(intent);
        }
    }

    /**
     * A fragment can only be added while the state is not saved; otherwise it is added on the
     * next resume.
     */
    private void addInterstitialFragment() {
        if (getSupportFragmentManager().isStateSaved()) {
            interstitialFragment.setShouldAddFragment(true);
            return;
        }
        // The flag is cleared before committing, so onResume does not add the same fragment a
        // second time.
        interstitialFragment.setShouldAddFragment(false);
        getSupportFragmentManager().beginTransaction().add(R.id.layout_home_interstitial, interstitialFragment).commit();
    }

    /**
     * With the state saved (app in the background), the fragment is removed when it resumes.
     */
    private void removeInterstitialFragment() {
        if (interstitialFragment == null) {
            return;
        }
        // The container is hidden at once, even when the fragment's removal waits for the next
        // resume.
        findViewById(R.id.layout_home_interstitial).setVisibility(View.GONE);
        if (!interstitialFragment.isAdded()) {
            // A fragment that was never added has nothing to remove, so only the reference is
            // dropped.
            interstitialFragment = null;
        } else if (getSupportFragmentManager().isStateSaved()) {
            // onFragmentResumed later removes the marked fragment and drops the reference.
            interstitialFragment.setIsShouldCleanUpFragment(true);
        } else {
            getSupportFragmentManager().beginTransaction().remove(interstitialFragment).commit();
            interstitialFragment = null;
        }
    }

    @Override
    public void onAdDismiss() {
        // Marked viewed before removal, so the engine's viewed check refuses this ad on later
        // loads.
        CHAEngine.getInstance().setInterstitialAdViewed();
        removeInterstitialFragment();
    }

    @Override
    public void onAdLoadingComplete() {
        // The container stays hidden until the interstitial page reports that it has finished
        // loading.
        findViewById(R.id.layout_home_interstitial).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdLoadingError() {
        removeInterstitialFragment();
    }

    @Override
    public void onAdRemove(String adUrl) {
        // Each visit first dismisses the interstitial, which marks it viewed and removes it.
        onAdDismiss();
        Intent intent = new Intent(this, JoinPatronActivity.class);
        // A null URL falls back to the join URL for "home_page".
        intent.putExtra("join_patron_url", adUrl != null ? adUrl : PatronSubscriptionEngine.getJoinPatronURL("home_page"));
        startActivity(intent);
    }

    @Override
    public void onFullscreenVisit(String adUrl) {
        onAdDismiss();
        Intent intent = new Intent(this, FullscreenTurbolinksActivity.class);
        intent.putExtra("intentUrl", adUrl);
        startActivity(intent);
    }

    @Override
    public void onFullscreenVisitWithAuthentication(String adUrl) {
        onAdDismiss();
        Intent intent = new Intent(this, FullscreenWithAuthenticationActivity.class);
        intent.putExtra("intentUrl", adUrl);
        startActivity(intent);
    }

    @Override
    public void onChallengesVisit() {
        onAdDismiss();
        loadHealthChallenges();
    }

    @Override
    public void onFragmentResumed(InterstitialFragment fragment) {
        // Completes a removal that removeInterstitialFragment deferred while the state was saved.
        // The reference is cleared only if it still points to this fragment, because a newer
        // interstitial may have replaced it.
        if (fragment.isShouldCleanUpFragment()) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            if (interstitialFragment == fragment) {
                interstitialFragment = null;
            }
        }
    }

    /*-----------------------------------------------------
     *  PREGNANCY ARTICLES
     */
    @Override
    public void fetchingArticlesComplete(String requestName) {
        // Redraws the articles once a fetch finishes, through the callback set in onResume.
        updatePregnancyArticles();
    }

    @Override
    public void fetchingArticlesFailed(String requestName) {
    }
}
