/*
 * Hosts a social or health web screen made of three parts: a menu WebView at the top, a second
 * WebView that sends POSTs and notification page loads, and a TurboLinksFragment that shows the
 * page content. The account status from UserAccountEngine drives updateUI. On the first active
 * status it loads the menu, picks the start page and adds the fragment; later active statuses
 * forward a new token or a 401 refresh to the fragment. Menu link taps are intercepted and turned
 * into fragment visits with query strings for each tab. Local broadcasts and ResponseHandler,
 * which the fragment's native interface feeds, carry messages between the web pages and native
 * code. While the account is active, a static heartbeat task posts to the server every ten
 * minutes.
 */
package com.solberix.tracker.social.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TurboLinksSocialActivity extends SuperActivity {

    /**
     * Built once when the class loads. loadMenuURL appends the moderation and color query
     * parameters to these on every load, so the constants themselves stay bare.
     */
    private static final String MENU_URL = CommonUtils.getWebSocialUrlStringWithMethod("menu.php");
    private static final String HEALTH_MENU_URL = CommonUtils.getWebSocialUrlStringWithMethod("health_menu.php");
    /**
     * 10 * 60 * 1000 = 600,000 milliseconds, the delay the heartbeat runnable waits before posting
     * itself again.
     */
    private static final int TEN_MINUTES_INTERVAL = 10 * 60 * 1000;
    /**
     * Public broadcast action names. ResponseHandler sends GO_BACK_PREVIOUS_PAGE_NOTIFICATION, and
     * onCreate registers receivers for the other three, so other components can drive this screen
     * by sending them.
     */
    public static final String GO_BACK_PREVIOUS_PAGE_NOTIFICATION = "GoBackPreviousPageNotification";
    public static final String REMOVE_CHAT_HIGHLIGHT_NOTIFICATION = "RemoveChatHighlightNotification";
    public static final String REMOVE_FOLLOWING_HIGHLIGHT_NOTIFICATION = "RemoveFollowingHighlightNotification";
    public static final String RECEIVE_401_ERROR_NOTIFICATION = "Receive401ErrorNotification";
    /**
     * Maps a skin name, as returned by getSkin, to the value sent as the color query parameter of
     * the menu URL. onCreate fills it, and loadMenuURL falls back to a default for skins not
     * listed.
     */
    private final Map<String, String> bgTitleColor = new HashMap<>();
    private WebView menuWebView;
    /**
     * Handles the switch_account POSTs and the open_page notification loads. Its client intercepts
     * each navigation this WebView would make and turns it into a fragment visit instead.
     */
    private WebView postReceiverWebView;
    /**
     * Overlay that swallows touches. onRestart shows it briefly when this activity is still the
     * top-most social activity.
     */
    private LinearLayout disabledLayout;
    private TurboLinksFragment turboLinksFragment;
    /**
     * True for the social screens and false for the health screens. The social_mode extra can
     * override it in onCreate, and it selects the menu URL, the start page and how notifications
     * are handled.
     */
    private boolean isSocialMode = true;
    private boolean isActivityVisible;
    private NetworkRequest resendActivationRequest;
    private boolean isLaunchedFromNotification;
    /**
     * Static, so a single heartbeat is shared across instances. startHeartBeatRepeatingTask checks
     * repeatingHandlerTask for null, so a second active status or a second activity does not start
     * a second loop.
     */
    private static Handler repeatingHandler;
    private static Runnable repeatingHandlerTask;
    private boolean isActivityJustCreated;
    /**
     * Makes updateUI load the menu and start page only once. Later active statuses take the token
     * or 401 branches instead.
     */
    private boolean didLoadStartPage;
    /**
     * Set by onActivityResult when the child screen returns next_action=reload, and consumed once
     * by onRestart.
     */
    private boolean reloadContents = false;
    /**
     * Holds the tab_for_highlight extra. Only the value groups_tab has an effect: it opens the
     * group menu and highlights the groups tab. It is cleared after the first menu page finishes
     * loading.
     */
    private String tabForHighlight = "";
    /**
     * These two flags are set just before UserAccountEngine.callToLogin. The next active status
     * seen by updateUI consumes them and tells the fragment to send the new token or refresh after
     * the 401.
     */
    private boolean didFetchToken;
    private boolean didReceive401Error;
    /**
     * Both handlers hold the activity only through a WeakReference, so a message still pending
     * after the activity is gone is simply dropped.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);
    private final ResponseHandler responseHandler = new ResponseHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbolinks_social);

        View titleBarView = findViewById(R.id.layout_tl_social_titlebar);
        // The title bar takes the top system-bar inset as padding and the fragment container takes
        // the bottom one. Returning CONSUMED stops the insets from being applied again to their
        // children.
        ViewCompat.setOnApplyWindowInsetsListener(titleBarView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        View fragmentContainer = findViewById(R.id.view_social_fragment_container);
        ViewCompat.setOnApplyWindowInsetsListener(fragmentContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // getBoolean returns false for a missing key, so from_notification defaults to false.
        // social_mode is read only when present, so that the default of true survives when the
        // extra is absent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isLaunchedFromNotification = bundle.getBoolean("from_notification");
            if (bundle.containsKey("social_mode")) {
                isSocialMode = bundle.getBoolean("social_mode");
            }

            if (bundle.containsKey("tab_for_highlight")) {
                tabForHighlight = bundle.getString("tab_for_highlight");
            }

            // The layout's own title stays in place unless the caller passes activity_title.
            String title = bundle.getString("activity_title");
            if (title != null) {
                TextView titleTextView = findViewById(R.id.textview_tl_social_title);
                titleTextView.setText(title);
            }
        }

        disabledLayout = findViewById(R.id.layout_temporary);
        // Returning true consumes every touch, so the views underneath get no input while this
        // overlay or the progress layout is visible. performClick keeps the click reported for
        // accessibility.
        disabledLayout.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }

        });

        findViewById(R.id.layout_progress).setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }

        });

        showLogs = true;

        // The keys are skin names. loadMenuURL looks up the current skinName here, and any skin
        // not listed gets the default color.
        bgTitleColor.put("theme_beachyg_", "33ade3");
        bgTitleColor.put("theme_fantasyg_", "381B5E");
        bgTitleColor.put("theme_girlyg_", "4A261C");
        bgTitleColor.put("theme_glamg_", "996359");
        bgTitleColor.put("theme_glowg_", "0F2272");
        bgTitleColor.put("theme_holidayg_", "33ADE3");
        bgTitleColor.put("theme_luxg_", "33C7E3");
        bgTitleColor.put("theme_natureg_", "4A8000");
        bgTitleColor.put("theme_outdoorsyg_", "0082AB");
        bgTitleColor.put("theme_partyg_", "78478F");
        bgTitleColor.put("theme_retrog_", "007DB2");
        bgTitleColor.put("theme_stageg_", "3D2E29");

        // skinName must be set before updateUI runs, because loadMenuURL reads it. The fragment is
        // only created here: visitLinkInFragment adds it on the first visit and passes the URL and
        // action as arguments. The fragment's native interface posts page messages to
        // responseHandler.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        turboLinksFragment = new TurboLinksFragment();
        turboLinksFragment.setSocialMode(isSocialMode);
        turboLinksFragment.createNativeAppInterfaceWithHandler(responseHandler);

        // Registered here and unregistered in onBackPressed or onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangedReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(loggedOutOfWebSocialSuccessfulyUpdateReceiver, new IntentFilter("TURBO_LINKS_NATIVE_LOGOUT_DONE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(requestResendActivationNotificationReceiver, new IntentFilter("TURBO_LINKS_REQUEST_RESEND"));
        LocalBroadcastManager.getInstance(this).registerReceiver(removeChatHighlightReceiver, new IntentFilter(REMOVE_CHAT_HIGHLIGHT_NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(removeFollowingHighlightReceiver, new IntentFilter(REMOVE_FOLLOWING_HIGHLIGHT_NOTIFICATION));
        LocalBroadcastManager.getInstance(this).registerReceiver(received401ErrorReceiver, new IntentFilter(RECEIVE_401_ERROR_NOTIFICATION));

        // Must be set before updateUI at the end of onCreate, so the first no-internet or error
        // status shows its dialog. It is cleared after the start page load and in onPause, which
        // stops those dialogs from appearing later.
        isActivityJustCreated = true;
        isActivityVisible = true;

        // JavaScript must be on, because the highlight methods and ResponseHandler call
        // postMessage through evaluateJavascript. LOAD_NO_CACHE makes each reload fetch the page
        // fresh after the moderation flags or color change.
        menuWebView = findViewById(R.id.webView_menu);
        WebSettings settings = menuWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        menuWebView.setVisibility(View.VISIBLE);
        menuWebView.setWebViewClient(new WebViewClient() {
            // Every navigation in the menu is cancelled by returning true and is routed to
            // parseAndVisitMenuURLString, so the menu page itself never leaves its URL.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                parseAndVisitMenuURLString(url);
                return true;
            }

            // The groups highlight is applied here because the script needs the menu page loaded.
            // Clearing tabForHighlight keeps later menu reloads, such as after an account switch,
            // from repeating the visit.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (isSocialMode && tabForHighlight.length() > 0 && tabForHighlight.equalsIgnoreCase("groups_tab")) {
                    String urlString = getUrlStringWithMethod("group_menu.php");
                    urlString = getCompleteFollowingTabUrlString(urlString);
                    visitLinkInFragment(urlString, "replace", true, "following");
                    highlightGroupsTabInMenu();
                    tabForHighlight = "";
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });

        postReceiverWebView = findViewById(R.id.webview_post_requests);
        // A navigation whose URL contains "following" reloads the menu, so it picks up a changed
        // moderator flag, and replaces the fragment's page with the completed following URL. Any
        // other URL is pushed with "advance" on top of the current page.
        postReceiverWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("following")) {
                    loadMenuURL();
                    String urlString = getCompleteFollowingTabUrlString(url);
                    visitLinkInFragment(urlString, "replace", false, "");
                } else {
                    visitLinkInFragment(url, "advance", false, "following");
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }
        });
        // Runs last because it needs the fragment, the receivers and both WebViews set up.
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receivers may already be gone after onBackPressed, and LocalBroadcastManager ignores
        // a receiver that is not registered. The fragment is removed only if it was added, and
        // menuWebView is nulled, which is why the highlight methods check isDestroyed.
        DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "onDestroy");
        unregisterReceivers();
        if (turboLinksFragment != null && turboLinksFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(turboLinksFragment).commit();
            turboLinksFragment = null;
        }

        if (menuWebView != null) {
            menuWebView.stopLoading();
            menuWebView.setWebViewClient(null);
            menuWebView = null;
        }

        // Clears the top-most registration, so onRestart in another social activity no longer sees
        // this instance.
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        displayLogs("onRestart");
        // onRestart runs before onStart, so the top-most value here is whichever social activity
        // started last. If that was another activity, this one reloads or restarts its fragment
        // view; if it is still this one, the overlay blocks input for 750 ms.
        if (ApplicationPeriodTrackerLite.getTopMostSocialActivity() != this) {
            if (turboLinksFragment.isAdded()) {
                if (reloadContents) {
                    displayLogs("onRestart->reload");
                    // Reset before revisiting, so one reload result causes exactly one reload.
                    reloadContents = false;
                    turboLinksFragment.revisitLink();
                } else {
                    turboLinksFragment.restartedView();
                }
            }
        } else {
            disabledLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    disabledLayout.setVisibility(View.GONE);
                }
            }, 750);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        isActivityVisible = true;
        // Registers as top-most on every start; onRestart and onDestroy compare against or clear
        // this value.
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        displayLogs("onStop");
        isActivityVisible = false;

        // Acts only when the application's open-activity count is zero. It then stops the
        // heartbeat and disconnects the fragment's push connection, and in health mode it also
        // pauses the workout first.
        if (ApplicationPeriodTrackerLite.getOpenActivities() == 0) {
            stopHeartBeatRepeatingTask();
            if (isSocialMode) {
                if (turboLinksFragment.isAdded()) {
                    turboLinksFragment.disconnectPusher();
                }
            } else {
                if (turboLinksFragment.isAdded()) {
                    turboLinksFragment.sendPauseWorkout();
                    turboLinksFragment.disconnectPusher();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        // Each tapped flag is cleared before its event is handled, so a tap is processed once. At
        // most one event is handled per resume, checked in the order social, health, health
        // community.
        if (NotificationsUtils.isSocialNotificationTapped()) {
            NotificationsUtils.setIsSocialNotificationTapped(false);
            processNotificationEvent();
        } else if (RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped()) {
            RemoteNotificationUtil.getInstance().setIsHealthNotificationTapped(false);
            processNotificationEvent();
        } else if (RemoteNotificationUtil.getInstance().isHealthCommunityNotificationTapped()) {
            RemoteNotificationUtil.getInstance().setHealthCommunityNotificationTapped(false);
            processHealthCommunityNotificationEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        isActivityJustCreated = false;
        // Cancelling the request makes RequestHandler receive REQUEST_CANCELLED, which it ignores,
        // so the progress layout is hidden here instead.
        if (resendActivationRequest != null) {
            resendActivationRequest.cancel(true);
            resendActivationRequest = null;
            hideProgressViewLayout();
        }
    }

    @Override
    protected void applySkin() {
        setBackgroundById(R.id.layout_tl_social_titlebar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // reloadContents is reset on every successful result and set to true only when next_action
        // equals "reload", ignoring case; onRestart then acts on it.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                displayLogs("onActivityResult->TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE");
                reloadContents = false;
                if (data.getExtras() != null) {
                    String nextAction = data.getExtras().getString("next_action");
                    if (nextAction != null && nextAction.equalsIgnoreCase("reload")) {
                        reloadContents = true;
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Receivers are removed first so no broadcast reaches the finishing activity.
        // stopHeartBeatRepeatingTask is static, so it stops the heartbeat for every instance.
        unregisterReceivers();

        menuWebView.clearCache(true);
        stopHeartBeatRepeatingTask();
        this.finish();
    }

    public void homeClick(View view) {
        // In health mode the caller receives RESULT_OK before the screen closes; in social mode no
        // result is set.
        if (!isSocialMode) {
            setResult(RESULT_OK);
        }
        this.onBackPressed();
    }

    private void parseAndVisitMenuURLString(String urlString) {
        String tabInFocus;

        if (urlString.equalsIgnoreCase("ptracker://switch_to_moderator_account")) {
            ApplicationPeriodTrackerLite.setIsSocialModerator(true);
            switchAccountType(true);
        } else if (urlString.equalsIgnoreCase("ptracker://switch_to_user_account")) {
            ApplicationPeriodTrackerLite.setIsSocialModerator(false);
            switchAccountType(false);
        } else {
            tabInFocus = "following";
            if (urlString.contains("following")) {
                urlString = getCompleteFollowingTabUrlString(urlString);
            } else if (urlString.contains("abuse_report")) {
                tabInFocus = "abuse_report";
                urlString = getCompleteFollowingTabUrlString(urlString);
            } else if (urlString.contains("chats")) {
                tabInFocus = "chats";
                urlString = getCompleteChatsTabUrlString(urlString);
            } else if (urlString.contains("group_menu")) {
                tabInFocus = "group_menu";
                urlString = getCompleteGroupTabUrlString(urlString);
            } else if (urlString.contains("more_menu")) {
                tabInFocus = "more_menu";
                urlString = getCompleteMoreMenuTabUrlString(urlString);
            } else if (urlString.contains("health_menu")) {
                // These tabs are visited with the URL unchanged. Unmatched URLs are still visited,
                // with an empty tab name.
                tabInFocus = "health_menu";
            } else if (urlString.contains("profile")) {
                tabInFocus = "profile";
            } else if (urlString.contains("health_home2")) {
                tabInFocus = "health_home2";
            } else if (urlString.contains("challenge_feed")) {
                tabInFocus = "challenge_feed";
            } else {
                tabInFocus = "";
            }

            visitLinkInFragment(urlString, "replace", true, tabInFocus);
        }
    }

    private void sendPostRequestToWebview(WebView webView, String urlString, String postString) {
        if (webView == null) {
            return;
        }

        // getBytes uses the platform default charset. An empty string sends an empty body.
        webView.postUrl(urlString, postString.getBytes());
    }

    private void updateUI() {

        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            // Called on every active status. startHeartBeatRepeatingTask does nothing while a task
            // exists, so the heartbeat is not duplicated.
            startHeartBeatRepeatingTask();
            // After onDestroy the fragment is null, and a late status broadcast must not touch it.
            if (turboLinksFragment == null) {
                return;
            }
            if (!didLoadStartPage) {
                loadMenuURL();
                isActivityJustCreated = false;
                didLoadStartPage = true;
                if (isSocialMode) {
                    String urlString;

                    // Start page choice: groups_tab opens the group menu under the following tab,
                    // moderator mode opens abuse_report, and everyone else gets the following
                    // feed.
                    if (tabForHighlight.length() > 0 && tabForHighlight.equalsIgnoreCase("groups_tab")) {
                        urlString = getUrlStringWithMethod("group_menu.php");
                        urlString = getCompleteFollowingTabUrlString(urlString);
                        visitLinkInFragment(urlString, "replace", true, "following");
                        highlightGroupsTabInMenu();
                    } else if (isInModeratorMode()) {
                        urlString = getUrlStringWithMethod("abuse_report.php");
                        visitLinkInFragment(urlString, "replace", true, "abuse_report");
                    } else {
                        urlString = getUrlStringWithMethod("following.php");
                        urlString = getCompleteFollowingTabUrlString(urlString);
                        visitLinkInFragment(urlString, "replace", true, "following");
                    }

                    // Handled after the start page is queued, so the notification's open_page
                    // navigation arrives on top of it. The flag is cleared so a later pass does
                    // not repeat it.
                    if (isLaunchedFromNotification) {
                        isLaunchedFromNotification = false;
                        processNotificationEvent();
                    }
                } else {
                    // In health mode the fragment handles the notification launch itself, and the
                    // start page is health_home2 with no tab.
                    turboLinksFragment.setIsLaunchedFromNotification(isLaunchedFromNotification);
                    String urlString = getUrlStringWithMethod("health_home2.php");
                    visitLinkInFragment(urlString, "replace", false, "");

                }
            } else if (didFetchToken) {
                didFetchToken = false;
                turboLinksFragment.sendNewToken();
            } else if (didReceive401Error) {
                didReceive401Error = false;
                turboLinksFragment.refreshPageFrom401Error();
            }

            // Runs on every active status. On the first pass the fragment was only just committed,
            // and commit is asynchronous, so isAdded can still be false then.
            if (turboLinksFragment.isAdded()) {
                turboLinksFragment.rebootTLSession();
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING || UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
            //Do nothing. Some operation is in progress
            displayLogs("updateChangeInStatus:CONNECTING");
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {
            //There is no internet. Show a dialog
            if (isActivityJustCreated) {
                // Shown only during creation. Pressing OK closes the activity, because the screen
                // cannot work offline.
                displayLogs("updateChangeInStatus:no internet");
                String title = getString(R.string.error);
                String message = getString(R.string.no_internet_text);
                DialogInterface.OnClickListener noInternetOKHandler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                };

                showOKAlertDialog(title, message, noInternetOKHandler);
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ERROR) {
            //Error connecting to server. Show a dialog
            if (isActivityJustCreated) {
                // The dialog has no handler, so dismissing it leaves the activity open.
                String title = getString(R.string.login_failed_text);
                String message = getString(R.string.activity_backup_custom_dialog_there_was);

                showOKAlertDialog(title, message, null);
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            //The account is inactive. Show a dialog
            String title = getString(R.string.error);
            // Unlike the no-internet and error dialogs, the inactive and invalid dialogs appear on
            // any status change, not only during creation.
            String message = getString(R.string.dialog_inactive_account);
            DialogInterface.OnClickListener accountInactiveOKHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onBackPressed();
                }
            };

            showOKAlertDialog(title, message, accountInactiveOKHandler);
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            //The account is invalid. Show a dialog
            String title = getString(R.string.error);
            String message = getString(R.string.activity_log_in_invalid_email);
            DialogInterface.OnClickListener accountInvalidOKHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    onBackPressed();
                }
            };

            showOKAlertDialog(title, message, accountInvalidOKHandler);
        } else {
            /* Any other status closes this activity */
            stopHeartBeatRepeatingTask();
            // Any other status closes this activity; logged out, for example, falls here.
            onBackPressed();
        }
    }

    private void switchAccountType(boolean forModerator) {
        String urlString;

        if (forModerator) {
            // The hidden WebView posts the switch with for_moderator set to 1 or 0. Its client
            // then handles whatever navigation results.
            urlString = getUrlStringWithMethod("switch_account.php") + "?for_moderator=1";

        } else {
            urlString = getUrlStringWithMethod("switch_account.php") + "?for_moderator=0";
        }

        String emptyPostString = "";
        sendPostRequestToWebview(postReceiverWebView, urlString, emptyPostString);
    }

    private void visitLinkInFragment(String urlString, String action, boolean fromTabClick, String tabName) {
        // If the fragment is not added yet, the URL and action travel as arguments and the
        // fragment is added; fromTabClick and tabName are ignored on that path. Otherwise a tab
        // click uses visitLinkFromTabClick followed by switchingTabs, and any other visit uses
        // visitLink with "replace" or "advance".
        showLogs = true;
        if (!turboLinksFragment.isAdded()) {
            displayLogs("visitLinkInFragment:fragment not added->" + urlString);
            Bundle args = new Bundle();
            args.putString("url_string", urlString);

            args.putString("action", action);
            turboLinksFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.view_social_fragment_container, turboLinksFragment, "turboLinksFragment");
            transaction.commit();
        } else {
            displayLogs("visitLinkInFragment:fragment added->" + urlString);
            if (fromTabClick) {
                turboLinksFragment.visitLinkFromTabClick(urlString, tabName);
                turboLinksFragment.switchingTabs();
            } else {
                turboLinksFragment.visitLink(urlString, action);
            }
        }
    }

    private void loadMenuURL() {
        String urlString;

        if (menuWebView != null) {
            // The social menu gets for_moderator=1 for a moderator in moderator mode,
            // can_moderate=1 for a user who can moderate but is not in that mode, and
            // can_moderate=0 otherwise, including when userInfo is null. The health menu gets no
            // moderation parameter.
            if (isSocialMode) {
                urlString = MENU_URL;
                if (UserAccountEngine.userInfo != null) {
                    if (UserAccountEngine.userInfo.isCanModerate()) {
                        if (ApplicationPeriodTrackerLite.isSocialModerator()) {
                            urlString += "?for_moderator=1";
                        } else {
                            urlString += "?can_moderate=1";
                        }
                    } else {
                        urlString += "?can_moderate=0";
                    }
                } else {
                    urlString += "?can_moderate=0";
                }
            } else {
                urlString = HEALTH_MENU_URL;
            }

            String bgColor = bgTitleColor.get(skinName);
            if (bgColor == null) {
                bgColor = "4A8000";
            }

            // The color is joined with & or ? depending on what the URL already holds. For
            // example, a non-moderator with skin theme_partyg_ gets
            // MENU_URL?can_moderate=0&color=78478F.
            if (urlString.contains("?")) {
                urlString += "&color=" + bgColor;
            } else {
                urlString += "?color=" + bgColor;
            }

            menuWebView.loadUrl(urlString);
        }
    }

    private void highlightGroupsTabInMenu() {
        JSONObject responseBody;

        // Builds {"to":"menu_webview","body":"select_groups_tab"}, the same shape ResponseHandler
        // forwards, and passes it to postMessage in the menu page.
        responseBody = new JSONObject();
        try {
            responseBody.put("to", "menu_webview");
            responseBody.put("body", "select_groups_tab");
            String jsString = "javascript: postMessage (" + responseBody.toString() + ")";
            DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "handleMessage: jsstring->" + jsString);
            menuWebView.evaluateJavascript(jsString, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void clearFollowingHighlight() {
        JSONObject responseBody;

        // onDestroy nulls menuWebView, so a broadcast reaching a destroyed activity would otherwise
        // dereference null.
        if (isDestroyed()) {
            return;
        }

        // Posts remove_highlight_following_tab to the menu page, using the same message shape as
        // the groups highlight.
        responseBody = new JSONObject();
        try {
            responseBody.put("to", "menu_webview");
            responseBody.put("body", "remove_highlight_following_tab");
            String jsString = "javascript: postMessage (" + responseBody.toString() + ")";
            DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "handleMessage: jsstring->" + jsString);
            menuWebView.evaluateJavascript(jsString, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void clearChatHighlight() {
        JSONObject responseBody;

        if (isDestroyed()) {
            return;
        }

        // Posts remove_highlight_chat_tab to the menu page. The isDestroyed guard above is there
        // for the same reason as in clearFollowingHighlight.
        responseBody = new JSONObject();
        try {
            responseBody.put("to", "menu_webview");
            responseBody.put("body", "remove_highlight_chat_tab");
            String jsString = "javascript: postMessage (" + responseBody.toString() + ")";
            DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "handleMessage: jsstring->" + jsString);
            menuWebView.evaluateJavascript(jsString, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String completeTabURLStringForNotActiveState(String urlString) {
        // Inactive accounts get inactive=1; logged-out or invalid accounts get logged_out=1. Any
        // other status returns the URL unchanged.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "inactive=1");
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT || UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "logged_out=1");
        }

        return urlString;
    }

    private String getCompleteFollowingTabUrlString(String urlString) {
        // An active user who has not yet seen the feed onboarding gets only show_onboarding=1.
        // Everyone else gets the status parameters, which leave an active user's URL unchanged.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && !ApplicationPeriodTrackerLite.hasShownFeedOnboard()) {
            // Show onboard
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "show_onboarding=1");
        } else {
            urlString = completeTabURLStringForNotActiveState(urlString);
        }
        return urlString;
    }

    private String getCompleteChatsTabUrlString(String urlString) {
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && !ApplicationPeriodTrackerLite.hasShownChatOnboard()) {
            // Show onboard
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "show_onboarding=1");
        } else {
            urlString = completeTabURLStringForNotActiveState(urlString);
        }
        return urlString;
    }

    private String getCompleteGroupTabUrlString(String urlString) {
        // Unlike the following and chats tabs, the group tab never gets the inactive or logged-out
        // parameters.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && !ApplicationPeriodTrackerLite.hasShownGroupOnboard()) {
            // Show onboard
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, "show_onboarding=1");
        }
        return urlString;
    }

    private String getCompleteMoreMenuTabUrlString(String urlString) {
        return completeTabURLStringForNotActiveState(urlString);
    }

    private void requestResendActivation() {
        // The progress layout is shown before the request starts. It is hidden again by
        // RequestHandler, by onPause on cancel, or here if encoding fails. With no connection,
        // only the dialog appears and no request is sent.
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            try {
                showProgressViewLayout();
                resendActivationRequest = UserAccountEngine.resendActivation(UserAccountEngine.getEmailForBackup(), requestHandler);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                displayLogs("requestResendActivation");
                hideProgressViewLayout();
            }
        } else {
            String title = getString(R.string.error);
            String message = getString(R.string.no_internet_text);
            showOKAlertDialog(title, message, null);
        }
    }

    private String getUrlStringWithMethod(String method) {
        return CommonUtils.getWebSocialUrlStringWithMethod(method);
    }

    private void processCorrectResponse(String dataString, String viewTag) {
        JSONObject jsObject;
        JSONObject responseObject;

        try {
            // Expects a body like {"response":{"status":200}}. Only the resendActivation tag is
            // handled. A status other than 200, a missing status (optInt returns 0) or unparseable
            // JSON all show the error dialog.
            jsObject = new JSONObject(dataString);
            responseObject = jsObject.getJSONObject("response");

            if (viewTag.equalsIgnoreCase("resendActivation")) {
                if (responseObject.optInt("status") == 200) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TurboLinksSocialActivity.this);
                    String email = UserAccountEngine.getEmailForBackup();
                    builder.setMessage(getString(R.string.resend_activation_alert_text,
                            email));
                    builder.setPositiveButton(getString(R.string.button_ok), null);
                    showDialog(builder.create());
                } else {
                    processErrorResponse(viewTag);
                }
            }
        } catch (JSONException e) {
            processErrorResponse(viewTag);
        }
    }

    private void processErrorResponse(String viewTag) {
        if (viewTag.equalsIgnoreCase("resendActivation")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TurboLinksSocialActivity.this);
            builder.setMessage(getString(R.string.social_resend_activation_error));
            builder.setPositiveButton(getString(R.string.button_ok), null);
            showDialog(builder.create());
        }
    }

    private void showOKAlertDialog(String title, String message, DialogInterface.OnClickListener okHandler) {
        AlertDialog alertDialog = getDialogNeutral(title, message, getString(R.string.button_ok), okHandler);
        showDialog(alertDialog);
    }

    private void showDialog(AlertDialog alertDialog) {
        // Dialogs are skipped while the activity is finishing, so none is shown on a closing
        // window.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2000: {
                boolean granted = false;
                // An empty grantResults array, such as after a cancelled prompt, counts as denied.
                // The fragment receives the result either way.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }

                turboLinksFragment.externalStorageReadPermission(granted);
            }
            break;
        }
    }

    private void unregisterReceivers() {
        // This can run twice, once from onBackPressed and once from onDestroy; the second time the
        // receivers are simply not found.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loggedOutOfWebSocialSuccessfulyUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(requestResendActivationNotificationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeChatHighlightReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(removeFollowingHighlightReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(received401ErrorReceiver);
    }

    private boolean isInModeratorMode() {
        boolean moderator = false;

        // True only when user info exists, the user can moderate and the moderator flag is set.
        // This is the same test loadMenuURL uses for for_moderator=1.
        if (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.isCanModerate()) {
            moderator = ApplicationPeriodTrackerLite.isSocialModerator();
        }

        return moderator;
    }

    /**
     * Every account status broadcast reruns updateUI, so login results, token refreshes and
     * logouts all pass through the status branches.
     */
    private final BroadcastReceiver userStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI();
        }
    };

    private final BroadcastReceiver loggedOutOfWebSocialSuccessfulyUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBackPressed();
        }
    };

    private final BroadcastReceiver requestResendActivationNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestResendActivation();
        }
    };

    private final BroadcastReceiver removeChatHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("removeChatHighlightReceiver:onReceive");
            clearChatHighlight();
        }
    };

    private final BroadcastReceiver removeFollowingHighlightReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("removeFollowingHighlightReceiver:onReceive");
            clearFollowingHighlight();
        }
    };

    private final BroadcastReceiver received401ErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("received401ErrorReceiver:onReceive");
            // The flag is set before login, so a later status broadcast that finds the account
            // active makes updateUI call refreshPageFrom401Error.
            didReceive401Error = true;
            UserAccountEngine.callToLogin();
        }
    };

    /**
     * msg.obj is a JSONObject with a "to" key. For menu_webview, the whole object goes to the menu
     * page's postMessage. For native_app, "body" is itself a JSON string, for example
     * {"action":"fetch_new_token"}, and its action selects a native step.
     */
    private static class ResponseHandler extends Handler {
        private WeakReference<TurboLinksSocialActivity> parentRef;

        public ResponseHandler(TurboLinksSocialActivity theParent) {
            parentRef = new WeakReference<>(theParent);
        }

        @Override
        public void handleMessage(Message msg) {
            JSONObject responseBody;
            TurboLinksSocialActivity thisActivity;

            if (msg == null) {
                return;
            }

            thisActivity = parentRef.get();
            if (thisActivity == null) {
                return;
            }

            responseBody = (JSONObject) msg.obj;
            DisplayLogger.instance().debugLog(true, "**** TL", "after response handleMessage->" + responseBody);

            String to = CommonUtils.getStringValue("to", responseBody);
            if (to.equalsIgnoreCase("menu_webview")) {
                String jsString = "javascript: postMessage (" + responseBody + ")";
                DisplayLogger.instance().debugLog(true, "**** TL", "handleMessage: jsstring->" + jsString);
                thisActivity.menuWebView.evaluateJavascript(jsString, null);
            } else if (to.equalsIgnoreCase("native_app")) {
                String encodedBody = CommonUtils.getStringValue("body", responseBody);
                JSONObject actionMessage = CommonUtils.convertToJSONObject(encodedBody);

                if (actionMessage != null) {
                    String action = CommonUtils.getStringValue("action", actionMessage);
                    String data = CommonUtils.getStringValue("data", actionMessage);
                    // go_back_previous_page is rebroadcast with its next_action so that listeners
                    // elsewhere can go back. fetch_new_token sets didFetchToken and logs in again,
                    // so updateUI later sends the token.
                    if (action != null && action.equalsIgnoreCase("go_back_previous_page")) {
                        JSONObject dataJson = CommonUtils.convertToJSONObject(data);
                        String nextAction = CommonUtils.getStringValue("next_action", dataJson);

                        Intent intent = new Intent(GO_BACK_PREVIOUS_PAGE_NOTIFICATION);
                        intent.putExtra("next_action", nextAction);
                        LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
                    } else if (action != null && action.equalsIgnoreCase("fetch_new_token")) {
                        thisActivity.didFetchToken = true;
                        UserAccountEngine.callToLogin();
                    }
                }
            }
        }
    }

    /**
     * msg.obj is a map with http_status, request_name and input_stream. Status 200 or 201 is
     * treated as success. Cancelled requests return before the progress layout is hidden, because
     * onPause already hid it.
     */
    private static class RequestHandler extends Handler {
        WeakReference<TurboLinksSocialActivity> parentReference;

        public RequestHandler(TurboLinksSocialActivity parent) {
            parentReference = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
                // Request was cancelled, no need to show message.
                return;
            }

            TurboLinksSocialActivity parent = parentReference.get();
            if (parent == null) {
                return;
            }

            parent.displayLogs("handleMessage");
            parent.hideProgressViewLayout();
            Map<String, Object> responseMap = (Map<String, Object>) msg.obj;
            int httpStatusCode = Integer.valueOf(responseMap.get("http_status").toString());
            String viewTag = String.valueOf(responseMap.get("request_name"));
            if ((httpStatusCode == 200) || (httpStatusCode == 201)) {
                parent.processCorrectResponse(responseMap.get("input_stream").toString(), viewTag);
            } else {
                parent.processErrorResponse(viewTag);
            }

            // Cleared after every handled response, so onPause does not cancel a request that has
            // already finished.
            parent.resendActivationRequest = null;
        }
    }

    private void processNotificationEvent() {
        // In social mode the notification data becomes the query of open_page.php, loaded in the
        // hidden WebView. Its client turns the resulting navigation into a fragment visit. The
        // stored notification is cleared so the same one is not opened twice.
        if (isSocialMode) {
            displayLogs("processNotificationEvent");
            Map<String, String> notificationMap = NotificationsUtils.getSocialNotificationData();

            String urlString = getUrlStringWithMethod("open_page.php");
            urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, TurbolinksSocialHelper.getQueryParametersForNotificationVisit(notificationMap));
            postReceiverWebView.loadUrl(urlString);
            NotificationsUtils.clearFCMObject();
        } else {
            displayLogs("processNotificationEvent healthMode");
            // In health mode only notifications with a challenge_id do anything. Their challenge
            // page is pushed with "advance", and the stored notification is cleared only in that
            // case.
            Object challengeIDObject = RemoteNotificationUtil.getInstance().getHealthFCMDataDetail("challenge_id");
            if (challengeIDObject != null) {
                String challengeID = challengeIDObject.toString();
                String queryStringForChallenge = String.format(Locale.getDefault(), "challenge_id=%s", challengeID);
                String urlString = CommonUtils.getWebSocialUrlStringWithMethod("challenge.php");
                String encodedUrlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, queryStringForChallenge);
                visitLinkInFragment(encodedUrlString, "advance", false, "");
                RemoteNotificationUtil.getInstance().clearHealthFCMObject();
            }
        }
    }

    private void processHealthCommunityNotificationEvent() {
        displayLogs("processHealthCommunityNotificationEvent");

        // Takes the same hidden-WebView route as social notifications, whatever the current mode.
        String urlString = getUrlStringWithMethod("open_page.php");
        String params = RemoteNotificationUtil.getInstance().getQueryParametersFromCommunityNotification();
        urlString = TurbolinksSocialHelper.urlStringByAddingQueryString(urlString, params);
        postReceiverWebView.loadUrl(urlString);
        RemoteNotificationUtil.getInstance().clearHealthCommunityFCMObject();
    }

    private void sendHeartBeatRequest() {
        displayLogs("sendHeartBeatRequest");
        // Fire-and-forget POST to the heartbeat endpoint. No handler is passed, so the response
        // does not reach this activity.
        String urlString = CommonUtils.getHostServer() + "heartbeat";
        new NetworkRequest(null).execute(new GeneralHttpClient(urlString, null, "POST", "heartbeat"));
    }

    private void startHeartBeatRepeatingTask() {
        if (repeatingHandlerTask == null) {
            // The Handler binds to the calling thread's looper. run() is called directly, so the
            // first heartbeat is sent at once and each later one 600,000 ms after the previous.
            repeatingHandler = new Handler();
            displayLogs("startHeartBeatRepeatingTask");
            repeatingHandlerTask = new Runnable() {
                @Override
                public void run() {
                    sendHeartBeatRequest();

                    repeatingHandler.postDelayed(repeatingHandlerTask, TEN_MINUTES_INTERVAL);
                }
            };

            repeatingHandlerTask.run();
        }
    }

    /**
     * Public and static so other code can stop the shared heartbeat. Nulling the task lets the
     * next start create a fresh loop.
     */
    public static void stopHeartBeatRepeatingTask() {
        if (repeatingHandlerTask != null) {
            DisplayLogger.instance().debugLog(true, "TLSocialActivity", "stopHeartBeatRepeatingTask");
            repeatingHandler.removeCallbacks(repeatingHandlerTask);
            repeatingHandlerTask = null;
        }
    }

    private void showProgressViewLayout() {
        displayLogs("showProgressViewLayout");
        // This layout consumes all touches (see onCreate), so input is blocked while the resend
        // request runs.
        findViewById(R.id.layout_progress).setVisibility(View.VISIBLE);
    }

    private void hideProgressViewLayout() {
        displayLogs("hideProgressViewLayout");
        findViewById(R.id.layout_progress).setVisibility(View.GONE);
    }
}
