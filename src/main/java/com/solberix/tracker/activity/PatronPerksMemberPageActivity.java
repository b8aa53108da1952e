/*
 * Shows a member web page in a WebView, but only after the store's subscription product details
 * have come back, so that local prices can be passed to the page. onCreate sets up the WebView:
 * JavaScript on, the app version added to the user agent, cache and history cleared, a chrome
 * client for fullscreen video, and a client that routes links. If launch extras exist, onCreate
 * starts the product query. The billing listener posts message 0 (a map holding the result code
 * and SKU list) or message 1 (failure) to UIHandler. The handler stores the list on the activity
 * before calling processProductQueryResult, because loadPatronURL builds the final URL from that
 * field, the patron URL extra and the subscription query string.
 */
package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.activity.ActivityTTCNotifications;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;
import com.solberix.tracker.utils.SkinHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shares state between the handler and the page loader: the base URL comes from the launch extras,
 * and the SKU list comes from the billing response.
 */
public class PatronPerksMemberPageActivity extends SuperActivity {
    // Members
    private WebView webView;
    /**
     * Read from the "patron_url" extra in onCreate and used as the base of every URL that
     * loadPatronURL builds.
     */
    private String patronURL;
    /**
     * Assigned only by UIHandler on message 0, just before processProductQueryResult runs, and
     * then iterated by loadPatronURL.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Created while the activity is constructed, so the no-argument Handler binds to that thread's
     * Looper and handles messages there.
     */
    private final UIHandler handler = new UIHandler(this);

    // Static class for UIHandler
    private static class UIHandler extends Handler {
        /**
         * Holds the activity weakly, so a message still queued after the activity is gone does not
         * keep it in memory; get() then returns null and the message is ignored.
         */
        WeakReference<PatronPerksMemberPageActivity> parentRef;

        public UIHandler(PatronPerksMemberPageActivity parentActivity) {
            this.parentRef = new WeakReference<>(parentActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PatronPerksMemberPageActivity thisActivity = this.parentRef.get();

            // Message codes: 0 carries a result map from a successful query, and 1 means the store
            // query failed.
            if (msg.what == 0) {
                // Ensure activity is still alive
                if (thisActivity != null) {
                    Object obj = msg.obj;

                    if (obj != null) {
                        thisActivity.displayLogs("handleMessage->" + obj);

                        // The map is built in fetchProductsFromStore with exactly the keys
                        // "result_code" and "sku_list".
                        Map queryMap = (Map) obj;
                        Object resultCodeObj = queryMap.get("result_code");
                        if (resultCodeObj != null) {
                            // The response code was boxed as an Integer, so toString followed by
                            // parseInt gets back the same int, for example OK gives 0.
                            int resultCode = Integer.parseInt(resultCodeObj.toString());
                            // Must be stored before the next call, because loadPatronURL reads the
                            // field rather than taking a parameter.
                            thisActivity.skuDetailsList = (List) queryMap.get("sku_list");

                            // Process query result
                            thisActivity.processProductQueryResult(resultCode);
                        }
                    }
                }
            } else if (msg.what == 1) {
                // Ensure activity is still alive
                if (thisActivity != null) {
                    // Show error
                    thisActivity.getDialogNeutral("", thisActivity.getString(R.string.activity_backup_custom_dialog_there_was), thisActivity.getString(R.string.button_ok), null).show();
                }
            }
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_patron_perks_member_page);

        // Pads the title bar by the status bar height so it sits below the status bar; consuming
        // the insets stops them reaching the bar's children.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_patron_perks_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Only the bottom margin changes, for example a navigation bar inset of 48 px gives a 48
        // px margin, so the page is not drawn under the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webview_patron_perks), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply margin to only bottom - so that nothing else on the page is affected - especially the edge to edge content
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        webView = findViewById(R.id.webview_patron_perks);
        WebSettings webSettings = webView.getSettings();

        // Enable javascript
        webSettings.setJavaScriptEnabled(true);

        // Set appropriate user agent
        String userAgent = webSettings.getUserAgentString();
        // Stays empty if the package lookup fails, in which case the user agent ends with the app
        // token followed by nothing.
        String appVersionName = "";
        try {
            appVersionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Appended to the WebView's default agent rather than replacing it, so every request sends
        // the normal browser identity plus the installed app version name.
        userAgent += " AndroidPeriodTrackerApp/" + appVersionName;
        webSettings.setUserAgentString(userAgent);

        // Clear cache
        webView.clearCache(true);
        // With history cleared, canGoBack in onKeyDown reflects only pages loaded in this
        // activity.
        webView.clearHistory();

        // Support fullscreen videos
        final FullscreenWebChromeClient fullscreenWebChromeClient = new FullscreenWebChromeClient();
        // Needed for HTML video fullscreen, since WebView only shows fullscreen views that a
        // chrome client adds to the window.
        webView.setWebChromeClient(fullscreenWebChromeClient);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Called when the page starts loading
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Called when the page has finished loading

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Called when an error occurs
            }

            // Returning false lets the WebView load the URL itself; returning true means the URL
            // was handled here or dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent intent;

                // URLs without a scheme skip both branches and go to the ACTION_VIEW handoff at
                // the end.
                if(uri.getScheme() != null) {
                    if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                        // PDF links are handed to an external viewer
                        if(url.contains(".pdf") && !url.contains("unbounce")) {
                            intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(url), "application/pdf");

                            // If no installed app can show PDFs, nothing opens, but true is still
                            // returned, so the WebView does not load the PDF either.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                Intent chooser = Intent.createChooser(intent, "Open File");
                                startActivity(chooser);
                            }

                            return true;
                        }

                        // Any other web link loads in place.
                        return false;
                    }
                    else if (uri.getScheme().contains("ptracker")) {
                            if (uri.getHost().contains("open_nativeapp_page")) {
                                String path = uri.getPath();

                                // A native-page link without a path is consumed with no action.
                                if (path == null)
                                    return true;

                                if (path.contains("/ttc_chart")) {
                                    loadTTCChart();
                                } else if (path.contains("/social_groups")) {
                                    loadSocialGroups();
                                } else if (path.contains("/ttc_smart_notifications_settings")) {
                                    loadTTCNotifications();
                                }
                                else if (path.contains("/calendar_tab")) {
                                    loadCalendar();
                                }
                                else if (path.contains("/health_tab")) {
                                    loadHealthChallenges();
                                }
                                else if (path.contains("/charts_tab")) {
                                    loadCharts();
                                }
                            }

                        // Every ptracker link is consumed, so the WebView never tries to load the
                        // custom scheme, even when nothing was opened.
                        return true;
                    }
                }

                // Remaining schemes, such as mailto or tel, go to the system; if no activity
                // resolves them, they are dropped.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

                return true;
            }
        });

        // Get incoming extras
        Bundle extras = getIntent().getExtras();
        // Without extras there is no base URL and no product fetch, so the page stays blank.
        if (extras != null) {
            // Get patron URL
            patronURL = extras.getString("patron_url");

            // Fetch products to be displayed
            fetchProductsFromStore();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // The skin is reapplied on every resume, so a skin changed on another screen shows when
        // the user returns here.
        super.onResume();
        // Set skin
        applySkin();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // Perform any skin specific code here
    @Override
    protected void applySkin() {
        // Get skin name
        skinName = ApplicationPeriodTrackerLite.getSkin();

        // Get page background color
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(PatronPerksMemberPageActivity.this));

        // Get title bar layout
        setBackgroundById(R.id.layout_patron_perks_titlebar);
    }

    /**
     * Back steps through web history first and closes the activity only when the WebView cannot go
     * back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /*****************************************************************************************************************/
                                        // Custom fullscreen methods for webview

    // An extension of WebChromeClient for use with a WebView. This class is used to handle content
    // from the web that modifies a View in your activity's view hierarchy, such as an HTML <video> element
    public class FullscreenWebChromeClient extends WebChromeClient {
        /**
         * Together these flags hide the status and navigation bars and lay content under them;
         * with IMMERSIVE, the bars stay hidden until the user swipes in from an edge.
         */
        private static final int FULL_SCREEN_SETTING =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE;

        // Callback to notify the WebView when the fullscreen view is dismissed
        private CustomViewCallback mCustomViewCallback;
        // When this object is not null, the video player is playing in fullscreen mode
        private View mCustomView;
        /**
         * Captured before the fullscreen flags are applied, so hiding can restore the exact
         * previous bar state.
         */
        private int mOriginalSystemUiVisibility;

        /**
         * Relies on onShowCustomView having stored the view and callback. It removes the view,
         * restores the bar flags and then clears both fields, so the next show starts fresh.
         */
        @Override
        public void onHideCustomView() {
            // Revert to "normal" screen view
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.removeView(mCustomView);
            decor.setSystemUiVisibility(mOriginalSystemUiVisibility);
            mCustomView = null;
            // Tells the WebView the fullscreen view is gone so it can put the video back inline.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while one view is fullscreen closes the current one instead of
            // stacking another.
            if (mCustomView != null) {
                // Close if it's closable
                onHideCustomView();
                return;
            }
            // Enter fullscreen
            mCustomView = view;
            mCustomViewCallback = callback;
            mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();

            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            // Add content view
            decor.addView(mCustomView,  new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Hide status and nav bars
            getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
        }
    }

    // Custom fullscreen methods for webview
    /*****************************************************************************************************************/

    /*****************************************************************************************************************/
                                                    // Button click methods

    // Action - Click on home icon in top bar
    public void homeClick(View view) {
        // Set Result
        setResult(RESULT_OK);

        // Calls onBackPressed directly rather than going through onKeyDown, so the home icon
        // closes the page even when the WebView has history.
        onBackPressed();
    }

                                                    // Button click methods
    /*****************************************************************************************************************/

    /*****************************************************************************************************************/
                                                    // Store product methods

    // Fetch all products from the store
    private void fetchProductsFromStore() {
        // The product IDs come from the keys of the engine's product information map, and the
        // engine runs the query itself.
        displayLogs("fetchProductsFromStore");

        // Create SKU array list from keys provided
        ArrayList<String> keys = new ArrayList<String>(PatronSubscriptionEngine.getProductInformation().keySet());

        // Fetch products
        PatronSubscriptionEngine.instance().fetchProductsFromStore(keys,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Only an OK response produces message 0; any other code sends message 1,
                        // which shows the generic error dialog.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            Map<String, Object> queryMap = new HashMap<String, Object>();
                            // Stored as a boxed Integer, which the handler turns back into an int.
                            queryMap.put("result_code", billingResult.getResponseCode());
                            queryMap.put("sku_list", skuDetailsList);
                            handler.obtainMessage(0, queryMap).sendToTarget();
                        }
                        else {
                            // The failure message carries no payload because the handler only
                            // shows a fixed dialog.
                            handler.obtainMessage(1, null).sendToTarget();
                        }
                    }
                });
    }

    // Create and return subscription query parameter
    private String getSubscriptionQueryParameter() {
        // Get all necessary subscription data for this user
        String patronSubscriptionCreatedAt = UserAccountEngine.getPatronSubscriptionCreationString();
        // These strings go into the query through %s without encoding, and String.format writes a
        // null value as the text null.
        String patronSubscriptionExpiresAt = UserAccountEngine.getPatronSubscriptionExpiryString();
        String patronSubscriptionPlatform = UserAccountEngine.getPatronSubscriptionPlatform();
        // 1 only when the status is Active; any other status gives 0.
        int isPatronStatusActive = 0;
        if (UserAccountEngine.getPatronStatus() == UserAccountEngine.PTPatronStatus.PTPatronStatusActive)
            isPatronStatusActive = 1;
        // Becomes the text "true" or "false" in the query.
        String isPatronSubscriptionCanceledAtPeriodEnd = Boolean.toString(UserAccountEngine.getPatronSubscriptionCancelAtPeriodEnd());
        String userToken = UserAccountEngine.getAuthToken();

        // 1 when TTC mode is enabled, otherwise 0.
        int ttcModeEnabled = 0;
        if(TTCManager.isTTCModeEnabled())
            ttcModeEnabled = 1;

        // Create query string
        String queryString = String.format(
                Locale.getDefault(),
                "version=2&ttc_mode=%d&patron_subscription_status=%d&patron_subscription_created_at=%s&patron_subscription_expires_at=%s&patron_subscription_platform=%s&patron_subscription_cancelled_at_period_end=%s&authentication_token=%s",
                ttcModeEnabled,
                isPatronStatusActive,
                patronSubscriptionCreatedAt,
                patronSubscriptionExpiresAt,
                patronSubscriptionPlatform,
                isPatronSubscriptionCanceledAtPeriodEnd,
                userToken
        );

        // For example, with TTC mode on and an active subscription, the string starts
        // "version=2&ttc_mode=1&patron_subscription_status=1&" and ends with the auth token.
        return queryString;
    }

    // Load patron URL
    private void loadPatronURL() {
        // Collects each encoded price followed by a comma; the trailing comma is removed below.
        StringBuilder prices = new StringBuilder();

        // Render prices in the right format
        for (SkuDetails productDetails : skuDetailsList) {
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; if it did, that price would just be left out.
            try {
                // Encoding turns a price such as "$4.99" into "%244.99", so two products give
                // "%244.99,%2429.99" after trimming.
                String encodedPrice = URLEncoder.encode(productDetails.getPrice(), "UTF-8");
                prices.append(encodedPrice).append(",");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String finalURL;

        // Append final price to URL
        if (prices.length() > 0) {
            // Removes the last comma, so the list has exactly one separator between prices.
            String fp = prices.deleteCharAt(prices.length() - 1).toString();
            finalURL = patronURL + "?" + getSubscriptionQueryParameter() + "&formatted_prices=" + fp;
        } else {
            // If the SKU list is empty, the formatted_prices parameter is left out entirely.
            finalURL = patronURL + "?" + getSubscriptionQueryParameter();
        }

        // Load patron URL
        webView.loadUrl(finalURL);
    }

    // Process product query result
    private void processProductQueryResult(int resultCode) {
        displayLogs("processProductQueryResult");

        // OK loads the page; any other code shows the cannot-purchase dialog and leaves the
        // WebView empty.
        if(resultCode == BillingClient.BillingResponseCode.OK) {
            // Load patron URL
            loadPatronURL();
        }
        else {
            getDialogNeutral("", getString(R.string.cannot_make_purchases), getString(R.string.button_ok), null).show();
        }
    }

                                                    // Store product methods
    /*****************************************************************************************************************/

    /*****************************************************************************************************************/
                                                    // Direction navigation methods

    private void loadTTCChart() {
        // The chart opens only when at least one period is recorded; otherwise a dialog explains
        // why it cannot.
        List<?> periodDataList = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartAsc();
        if(periodDataList.size() > 0) {
            Intent i = new Intent(PatronPerksMemberPageActivity.this, ActivityTTCChart.class);
            startActivity(i);
        }
        else {
            // Show a dialog here
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.ttc_chart_icon_no_period_msg);
            dialog.setNeutralButton(R.string.button_ok, null);
            dialog.create().show();
        }
    }

    /**
     * Opens the calendar as a separate screen on top of this one.
     */
    private void loadCalendar() {
        Intent i = new Intent(PatronPerksMemberPageActivity.this, ActivityCalendar.class);
        startActivity(i);
    }

    /**
     * Opens the shared social web screen with social mode off and the health title, started for a
     * result with request code 1000.
     */
    private void loadHealthChallenges() {
        Intent webVC = new Intent(PatronPerksMemberPageActivity.this, TurboLinksSocialActivity.class);
        webVC.putExtra("from_notification", false);
        webVC.putExtra("social_mode", false);
        webVC.putExtra("activity_title", getString(R.string.health_text));
        startActivityForResult(webVC, 1000);
    }

    /**
     * Opens the period summary screen for the charts tab link.
     */
    private void loadCharts() {
        Intent charts = new Intent(PatronPerksMemberPageActivity.this, ActivityPeriodSummary.class);
        startActivity(charts);
    }

    /**
     * Opens the TTC smart notification settings screen.
     */
    private void loadTTCNotifications() {
        Intent i = new Intent(PatronPerksMemberPageActivity.this, ActivityTTCNotifications.class);
        startActivity(i);
    }

    /**
     * Reuses the social web screen with social mode on and the groups tab highlighted, started
     * without a result.
     */
    private void loadSocialGroups() {
        Intent webVC = new Intent(PatronPerksMemberPageActivity.this, TurboLinksSocialActivity.class);
        webVC.putExtra("from_notification", false);
        webVC.putExtra("social_mode", true);
        webVC.putExtra("tab_for_highlight", "groups_tab");
        startActivity(webVC);
    }

                                                    // Direction navigation methods
    /*****************************************************************************************************************/
}
