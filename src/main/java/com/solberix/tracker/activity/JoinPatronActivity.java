/*
 * Hosts a web page that sells a patron subscription and turns taps on its links into store
 * purchases. On create it asks PatronSubscriptionEngine for product details; when the store
 * answers OK, UIHandler stores the list and loadURL opens the page with the product ids and
 * localized prices as query parameters. Links whose host matches a product id start a purchase, or
 * a sign-in prompt if no user is logged in. Purchase progress arrives as local broadcasts that
 * processMembershipState turns into UIHandler messages, which update the loading overlay, show
 * errors or close the screen. The activity finishes whenever the user is active and already a
 * patron subscriber.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("ALL")
public class JoinPatronActivity extends SuperActivity
{
    /**
     * Used for both the log-in and the new-account screens; onActivityResult only calls super, so
     * their results are not acted on here.
     */
    private final static int REQUEST_CODE_LOGGED_IN = 10001;

    private View loadingView;
    private TextView loadingTextView;
    /**
     * Maps each product id to an integer-valued string; the key set is what gets queried from the
     * store, and the value is the month divisor read by getFactor.
     */
    Map<String, String> productInformation;

    private WebView webView;
    /**
     * Taken from the join_patron_url extra; loadURL appends the product query string before
     * loading it.
     */
    private String url;
    /**
     * Filled by UIHandler when the product query finishes; getProductDetail searches it when a
     * link is tapped.
     */
    private List<SkuDetails> skuDetailsList;

    /** Broadcast receiver for purchase events */
    private final BroadcastReceiver purchaseMembershipStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("purchaseMembershipStateReceiver onReceive");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Registered in onCreate and unregistered in onDestroy, so purchase updates are
                // still received while the activity is paused behind another screen.
                int membershipState = bundle
                        .getInt("subscribe_status");
                String msg = bundle.getString("subscribe_data");
                processMembershipState(membershipState, msg);
            }
        }
    };

    /** Broadcast receiver for user state changes */
    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered only between onResume and onPause, so a login or subscription change made
            // while visible closes the page at once.
            if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE
                    && PatronSubscriptionEngine.isPatronSubscriber()) {
                finish();
            }
        }
    };


    /**
     * Created on the main thread, so messages posted from store callbacks and receivers are
     * handled on the UI thread.
     */
    private final UIHandler handler = new UIHandler(this);
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_patron);

        View titleBarView = findViewById(R.id.layout_join_patron_titlebar);
        // Pushes the title bar below the status bar by padding it with the top system-bar inset;
        // returning CONSUMED stops the insets reaching its children.
        ViewCompat.setOnApplyWindowInsetsListener(titleBarView, (v, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0, topInset, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        View webViewContainer = findViewById(R.id.webview_join_patron);
        // Sets the WebView's bottom margin to the bottom system-bar inset; for example, a 48 px
        // navigation bar gives a 48 px margin so the page ends above it.
        ViewCompat.setOnApplyWindowInsetsListener(webViewContainer, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = systemInsets.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

        showLogs = true;

        // Listens on the action the purchase engine broadcasts; status and data extras are read by
        // the receiver above.
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseMembershipStateReceiver,
                new IntentFilter("PatronPurchaseStateBroadcast"));

        productInformation = PatronSubscriptionEngine.getProductInformation();
        loadingView = findViewById(R.id.include_loading);
        loadingView.setBackgroundColor(Color.WHITE);
        loadingTextView = findViewById(R.id.textView_loading);
        View progressContainer = loadingView.findViewById(R.id.layout_progress);
        progressContainer.setBackgroundColor(Color.parseColor("#ffffff"));

        webView = (WebView) findViewById(R.id.webview_join_patron);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Appends the app marker and versionName to the default user agent; if the package lookup
        // fails, version stays empty and the agent ends with "AndroidPeriodTrackerApp/".
        String ua = settings.getUserAgentString();
        String version = "";
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        settings.setUserAgentString(ua + " " + "AndroidPeriodTrackerApp" + "/" + version);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                displayLogs("shouldOverrideUrlLoading->" + url);
                Uri uri = Uri.parse(url);
                if (uri.getScheme() != null && (uri.getScheme().equalsIgnoreCase("http")
                        || uri.getScheme().equalsIgnoreCase("https")))
                {
                    if (url.contains("com.gpapps.restorepurchase")) {
                        PatronSubscriptionEngine.instance().queryPurchaseHistory();
                        return true;
                    }

                    SkuDetails skuDetails = getProductDetail(uri.getHost());
                    if (skuDetails != null) {
                        if (UserAccountEngine.userInfo == null) {
                            showShouldSignIn();
                        }
                        else {
                            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                            // UrlQuerySanitizer returns null when the parameter is absent, so a
                            // link without promo_code stores null as the promo code.
                            String promo_code = sanitizer.getValue("promo_code");
                            PatronSubscriptionEngine.instance().setPromoCode(promo_code);
                            attemptPurchase(skuDetails);
                        }
                        return true;
                    }
                    return false;
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(intent);
                    }
                    return true;
                }
            }

            // Hides the overlay once the page has loaded; the overlay was shown during the store
            // query and is shown again only by purchase progress.
            public void onPageFinished(WebView view, String url) {
                loadingView.setVisibility(View.GONE);
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            url = bundle.getString("join_patron_url");
        }
        
        // show the loading view while the products are fetched from the store
        loadingView.setVisibility(View.VISIBLE);

        // An existing patron never triggers the store query, since the activity closes first.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE
                && PatronSubscriptionEngine.isPatronSubscriber()) {
            finish();
        }
        else {
            fetchProductsFromStore();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseMembershipStateReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        applySkin();

        // Pairs with the unregister in onPause so this receiver is active only while the page is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE
                && PatronSubscriptionEngine.isPatronSubscriber()) {
            finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);

    }

    @Override
    protected void applySkin()
    {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_join_patron_titlebar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back walks the WebView history first and only leaves the activity when there is no page
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void homeClick(View view)
    {
        onBackPressed();
    }

    private void fetchProductsFromStore() {
        displayLogs("fetchProductsFromStore");
        // Queries the ids from productInformation. Only OK responses are posted to UIHandler,
        // packed as the response code plus the list; other responses post no message.
        PatronSubscriptionEngine.instance().fetchProductsFromStore(getProductIds(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("result_code", billingResult.getResponseCode());
                    map.put("sku_list", skuDetailsList);
                    handler.obtainMessage(UIHandler.PRODUCT_QUERY_FINISHED, map).sendToTarget();
                }
            }
        });
    }

    private void loadURL() {
        displayLogs("loadURL");

        // Three parallel comma-separated lists are built in the same product order, so the page
        // can match entries by position.
        StringBuilder product_ids = new StringBuilder();
        StringBuilder formatted_prices = new StringBuilder();
        StringBuilder formatted_per_month_prices = new StringBuilder();
        for (SkuDetails details : skuDetailsList) {
            String productId = null;
            try {
                productId = details.getSku();
                product_ids.append(details.getSku());
                product_ids.append(",");

                // Encoding the price turns any comma inside it, as in "1,99 €", into %2C so it
                // cannot clash with the list separator.
                formatted_prices.append(URLEncoder.encode(details.getPrice(), "UTF-8"));
                formatted_prices.append(",");

                // Converts micros to units and divides by the product's factor; for example,
                // 35,990,000 micros with factor 12 gives 35.99 / 12 ≈ 2.999, formatted below as
                // about 3.00 in the product's currency.
                double monthPrice = (double) (details.getPriceAmountMicros() / 1000000.0F) / getFactor(productId);
                Currency currency = Currency.getInstance(details.getPriceCurrencyCode());
                // Uses the device locale for the number layout but the SKU's own currency code for
                // the symbol.
                NumberFormat format = NumberFormat.getCurrencyInstance();
                format.setCurrency(currency);
                String perMonthPrice = format.format(monthPrice);

                formatted_per_month_prices.append(URLEncoder.encode(perMonthPrice, "UTF-8"));
                formatted_per_month_prices.append(",");

                showLogs = true;
                displayLogs("perMonthPrice->" + perMonthPrice);
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Trims the trailing comma from each list; with no products the URL is loaded without any
        // parameters.
        if (product_ids.length() > 0) {
            product_ids = product_ids.deleteCharAt(product_ids.length() - 1);
            formatted_prices = formatted_prices.deleteCharAt(formatted_prices.length() - 1);
            formatted_per_month_prices = formatted_per_month_prices.deleteCharAt(formatted_per_month_prices.length() - 1);

            String _product_ids = product_ids.toString();
            String _formatted_prices = formatted_prices.toString();
            String _formatted_per_month_prices = formatted_per_month_prices.toString();

            // show_free_trial is 1 only when the account has not yet used the Android free trial.
            int checkForFreeTrial = UserAccountEngine.getPatronSubscriptionAndroidFreeTrialUsed() ? 0 : 1;
            String parameters = String.format(Locale.getDefault(), "product_ids=%s&formatted_prices=%s&formatted_per_month_prices=%s&show_free_trial=%d", _product_ids, _formatted_prices, _formatted_per_month_prices, checkForFreeTrial);
            // The parameters become the URL's query string.
            url += "?" + parameters;
        }

        webView.loadUrl(url);
    }

    private int getFactor(String sku) {
        // Throws NumberFormatException if the sku has no entry or its value is not an integer.
        return Integer.parseInt(productInformation.get(sku));
    }

    private List<String> getProductIds() {
        // Copies the key set so the engine receives an independent list of ids.
        return new ArrayList<String>(productInformation.keySet());
    }

    private SkuDetails getProductDetail(String sku) {
        // The match ignores case, so a host differing from the product id only in letter case
        // still selects that product.
        for(SkuDetails details : skuDetailsList) {
            if (details.getSku().equalsIgnoreCase(sku)) {
                return details;
            }
        }
        return null;
    }

    private void attemptPurchase(SkuDetails product)
    {
        displayLogs("attemptPurchase->Purchasing");
        // Only the overlay text changes here; the overlay is made visible when
        // processPurchaseProgress runs.
        loadingTextView.setText(R.string.purchasing);

        PatronSubscriptionEngine.instance().startPurchase(this, product);
    }

    /**
     * Offers cancel, log in with loaded_from_settings false, or create an account with
     * loaded_from_settings true; both accounts screens share REQUEST_CODE_LOGGED_IN.
     */
    private void showShouldSignIn() {
        displayLogs("showShouldSignIn");

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.login_to_proceed));
        builder.setNeutralButton(getString(R.string.button_cancel), null);

        builder.setNegativeButton(getString(R.string.login_to_existing), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent = new Intent(JoinPatronActivity.this, ActivityLogIn.class);
                intent.putExtra("loaded_from_settings", false);
                startActivityForResult(intent, REQUEST_CODE_LOGGED_IN);
            }
        });

        builder.setPositiveButton(getString(R.string.create_new_account), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                Intent intent = new Intent(JoinPatronActivity.this, ActivityNewAccount.class);
                intent.putExtra("loaded_from_settings", true);
                startActivityForResult(intent, REQUEST_CODE_LOGGED_IN);
            }
        });

        builder.create().show();
    }

    private void processMembershipState(int status, String msg)
    {
        displayLogs("processMembershipState");

        // 3: purchase finished, 4: error data, anything else: progress state
        if (status == 3) {
            handler.obtainMessage(UIHandler.PURCHASE_RESULT, Integer.valueOf(status)).sendToTarget();
        }
        else if (status == 4) {
            handler.obtainMessage(UIHandler.SUBSCRIPTION_ERROR, msg).sendToTarget();
        }
        else {
            handler.obtainMessage(UIHandler.SUBSCRIBING, Integer.valueOf(status)).sendToTarget();
        }
    }

    private void processPurchaseProgress(int progress) {
        displayLogs("processPurchaseProgress");

        String progressMsg;
        // Status 1 shows the subscribing text; 0 and every other progress value show purchasing.
        switch (progress) {
            case 0:
                progressMsg = getString(R.string.purchasing);
                break;
            case 1:
                progressMsg = getString(R.string.subscribing);
                break;
            default :
                progressMsg = getString(R.string.purchasing);
                break;
        }
        loadingTextView.setText(progressMsg);
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * A finished purchase closes the page; no confirmation is shown here.
     */
    private void processPurchaseResult() {
        displayLogs("processPurchaseResult");
        finish();
    }

    private void processPurchaseError(String error) {
        displayLogs("processPurchaseError");
        // The overlay is hidden even when there is no message to show, so the page is usable again
        // after any error.
        loadingView.setVisibility(View.GONE);
        if (error != null) {
            getDialogNeutral("", error, getString(R.string.button_ok), null).show();
        }
    }

    private void processProductQueryResult(int responseCode) {
        displayLogs("processProductQueryResult");
        // Only OK loads the page; any other code shows the cannot-purchase dialog and leaves the
        // URL unloaded.
        if (responseCode == BillingResponseCode.OK) {
            loadURL();
        }
        else {
            getDialogNeutral("", getString(R.string.cannot_make_purchases), getString(R.string.button_ok), null).show();
        }
    }

    /**
     * Static with a weak reference so queued messages do not keep a destroyed activity alive.
     */
    private static class UIHandler extends Handler
    {
        static final int PRODUCT_QUERY_FINISHED = 0;
        static final int SUBSCRIBING = 2;
        static final int PURCHASE_RESULT = 3;
        static final int SUBSCRIPTION_ERROR = 4;

        WeakReference<JoinPatronActivity> parentRef;

        public UIHandler(JoinPatronActivity activity)
        {
            this.parentRef = new WeakReference<JoinPatronActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            JoinPatronActivity activity = parentRef.get();
            // Messages are skipped when the activity has been collected or carry no payload.
            if (activity != null && msg.obj != null)
            {
                activity.displayLogs("handleMessage->" + msg.obj);

                if (msg.what == PURCHASE_RESULT)
                {
                    activity.processPurchaseResult();
                }
                else if (msg.what == PRODUCT_QUERY_FINISHED) {
                    Map<String, Object> map = (Map<String, Object>) msg.obj;
                    // The code is read back through toString and parsed, since the map stores it
                    // as an Object.
                    int responseCode = Integer.parseInt(map.get("result_code").toString());
                    activity.skuDetailsList = (List<SkuDetails>) map.get("sku_list");
                    activity.processProductQueryResult(responseCode);
                }
                else if (msg.what == SUBSCRIPTION_ERROR) {
                    // The error payload is the raw subscribe_data string, parsed as JSON to pull
                    // out its error_message field.
                    String msgText = CommonUtils.getStringValue("error_message",
                            CommonUtils.convertToJSONObject(msg.obj.toString()));
                    activity.processPurchaseError(msgText);
                }
                else if (msg.what == SUBSCRIBING) {
                    // The boxed status from processMembershipState is parsed back to an int to
                    // pick the progress text.
                    int progress = Integer.parseInt(msg.obj.toString());
                    activity.processPurchaseProgress(progress);
                }
            }
        }
    }
}
