/*
 * Subscribes the user as a patron: it connects lazily to the billing client, queries subscription
 * products and purchase history, launches the purchase flow and posts each purchased item's token
 * to the app server. Every billing request is wrapped in a Runnable and handed to
 * executeServiceRequest, which runs it now or after a new connection is set up. Results from live
 * updates, cached queries and history all flow into processPurchase or processFailedPurchase. The
 * server reply reaches the static RequestHandler, which calls back into the singleton. The UI
 * learns of each step only through local broadcasts.
 */
package com.solberix.tracker.engines;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.ViewGenerator;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the PurchasesUpdatedListener of every client built in startServiceConnection, so
 * finished purchase flows arrive in onPurchasesUpdated. Obtain it through instance() so that the
 * static RequestHandler calls back into the same object.
 */
public class PatronSubscriptionEngine implements PurchasesUpdatedListener {
    /**
     * Created on the first call to instance() and never reset in this class.
     */
    private static PatronSubscriptionEngine instance;

    /**
     * A fresh client replaces this on each startServiceConnection call; stopEngine ends its
     * connection but keeps the reference.
     */
    private BillingClient billingClient;
    /**
     * Set true only by an OK setup callback; cleared by the disconnect callback and by stopEngine.
     * executeServiceRequest reads it to decide whether to connect before running a request.
     */
    private boolean hasStartedBillingConnection;

    public static final int HANDLE_PRODUCT_QUERY_TASK = 0;
    public static final int HANDLE_PRODUCT_QUERY_ERROR_TASK = 1;
    public static final int HANDLE_PURCHASE_PROGRESS_TASK = 2;
    public static final int HANDLE_PURCHASE_SUCCESS_TASK = 3;
    public static final int HANDLE_PURCHASE_ERROR_TASK = 4;

    /**
     * Values of the "subscribe_status" extra: PURCHASING when startPurchase begins, QUERYING when
     * history is requested, SUBSCRIBING for each purchased item sent to the server, SUCCESS after
     * the server confirms, ERROR for any failure.
     */
    public static final int STATUS_SUCCESS = 3;
    public static final int STATUS_ERROR = 4;
    public static final int STATUS_PURCHASING = 0;
    public static final int STATUS_SUBSCRIBING = 1;
    public static final int STATUS_QUERYING = 2;

    /**
     * Actions of the local broadcasts. The state action carries the status and optional data; the
     * finish action has no extras and is sent only after a confirmed subscription.
     */
    public static final String PATRON_PURCHASE_STATE_BROADCAST = "PatronPurchaseStateBroadcast";
    public static final String PATRON_PURCHASE_FINISH_BROADCAST = "PatronPurchaseFinishBroadcast";

    //<editor-fold desc="General Methods">
    public static PatronSubscriptionEngine instance() {
        if (instance == null) {
            instance = new PatronSubscriptionEngine();
        }
        return instance;
    }

    /**
     * Clearing the flag makes the next request through executeServiceRequest build and connect a
     * new client. Cancelling the pending submission stops a server reply from broadcasting after
     * shutdown.
     */
    public void stopEngine() {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "stopEngine->");
        if (billingClient != null) {
            billingClient.endConnection();
            hasStartedBillingConnection = false;
        }
        if (submitPurchaseTask != null) {
            submitPurchaseTask.cancel(true);
            submitPurchaseTask = null;
        }
    }

    /**
     * Builds a new client on every call, with this engine as purchase listener and pending
     * purchases enabled, then starts connecting. executeOnSuccess runs only on an OK setup code;
     * on any other code it is not run and the flag stays false.
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "startServiceConnection->");
        billingClient = BillingClient.newBuilder(CommonUtils.getCommonContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    hasStartedBillingConnection = true;
                    if (executeOnSuccess != null) executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The connection is restarted on the next request through executeServiceRequest().
                hasStartedBillingConnection = false;
            }
        });
    }

    /**
     * Asks for subscription-type details of the given ids. The caller's listener receives the
     * library result directly and no broadcast is sent for this query.
     */
    public void fetchProductsFromStore(final List<String> skuList, final SkuDetailsResponseListener listener) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "fetchProductsFromStore->");
        Runnable codeToExecute = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = getProductParams(skuList);
                // Reads billingClient when the runnable runs, so after a reconnect it uses the
                // newly built client.
                billingClient.querySkuDetailsAsync(params, listener);
            }
        };

        executeServiceRequest(codeToExecute);
    }

    /**
     * PURCHASING is broadcast before the connection check, so the UI shows progress even while
     * connecting. A launch code other than OK is reported at once as an error. After an OK launch
     * the outcome arrives later in onPurchasesUpdated.
     */
    public void startPurchase(final Activity activity, final SkuDetails selectedProduct) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "startPurchase->");
        broadcastSubscribeState(STATUS_PURCHASING, null);

        Runnable codeToExecute = new Runnable() {
            @Override
            public void run() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(selectedProduct)
                        .build();

                BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
                int responseCode = result.getResponseCode();

                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    processFailedPurchase(responseCode);
                }
            }
        };

        executeServiceRequest(codeToExecute);
    }

    /**
     * Broadcasts QUERYING, then feeds each subscription history record through the same server
     * submission path as a new purchase.
     */
    public void queryPurchaseHistory() {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "queryPurchaseHistory->");
        broadcastSubscribeState(STATUS_QUERYING, null);

        Runnable codeToExecute = new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                        new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(
                            BillingResult billingResult,
                            List<PurchaseHistoryRecord> purchasesList) {

                        // If the code is not OK or the list is null, nothing further is broadcast
                        // after QUERYING.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                && purchasesList != null) {
                            // An empty history is code 100, "no purchases found".
                            if (purchasesList.isEmpty()) {
                                processFailedPurchase(100);
                            }
                            // A record whose JSON cannot be parsed is logged and skipped; the
                            // remaining records are still processed.
                            for (PurchaseHistoryRecord record : purchasesList) {
                                try {
                                    // The rebuilt Purchase takes its state from the record's JSON,
                                    // and processPurchase acts only on the PURCHASED state.
                                    Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                                    processPurchase(purchase);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        };

        executeServiceRequest(codeToExecute);
    }

    /**
     * No QUERYING state is broadcast here. The response goes through onPurchasesUpdated, so cached
     * purchases take the same path as live updates, including the error broadcast for a non-OK
     * code.
     */
    public void queryCachedPurchases() {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "queryCachedPurchases->");

        Runnable codeToExecute = new Runnable() {
            @Override
            public void run() {
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(
                                    BillingResult billingResult, List<Purchase> purchasesList) {

                                // An OK code with an empty list processes nothing and broadcasts
                                // nothing.
                                onPurchasesUpdated(billingResult, purchasesList);
                            }
                        });
            }
        };

        executeServiceRequest(codeToExecute);
    }

    /**
     * Read from shared preferences under patron_promo_code and sent as the promo_code field of
     * every subscription post. sendCorrectResponse clears it after a confirmed subscription.
     */
    public String getPromoCode() {
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault(
                "patron_promo_code");
    }

    public void setPromoCode(final String theCode) {

        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("patron_promo_code",
                theCode);
    }

    /**
     * Each call made while the flag is false starts its own connection, with the runnable as that
     * connection's on-success action.
     */
    private void executeServiceRequest(Runnable runnable) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "executeServiceRequest->");
        if (hasStartedBillingConnection) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * The SUBS type limits the query to subscription products.
     */
    private SkuDetailsParams getProductParams(List<String> skuList) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "getProductParams->" + skuList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        return params.build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine",
                "onPurchasesUpdated->" + purchases);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                processPurchase(purchase);
            }
        } else {
            // Handle any other error code.
            processFailedPurchase(billingResult.getResponseCode());
        }
    }

    /**
     * Purchases in any state other than PURCHASED are ignored without a broadcast. Each purchased
     * item broadcasts SUBSCRIBING and starts a server post that replaces submitPurchaseTask. With
     * several purchases, only the last post is held for cancellation.
     */
    private void processPurchase(Purchase purchase) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "processPurchase->");
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            broadcastSubscribeState(STATUS_SUBSCRIBING, null);

            submitPurchaseTask = submitPurchaseInformation(purchase);
        }
    }

    /**
     * Maps a code to a user message and broadcasts it as an error. 100 uses the no-purchases
     * string and USER_CANCELED the cancelled string. Any other code, such as 3, yields the
     * processing-error string followed by " Error Code: 3".
     */
    private void processFailedPurchase(int responseCode) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "processFailedPurchase->" + responseCode);

        String errorMessage;
        if (responseCode == 100) {
            errorMessage = CommonUtils.getStringOfId(R.string.no_purchases_found);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            errorMessage = CommonUtils.getStringOfId(R.string.purchase_cancelled_text);
        } else {
            errorMessage =
                    CommonUtils.getStringOfId(R.string.processing_subscription_error) +
                            " Error Code: " + responseCode;
        }

        sendWrongResponse(errorMessage);
    }

    /**
     * Handler's no-argument constructor binds to the looper of the thread that first loads this
     * class. That thread must have a looper or construction throws, and every server reply is
     * handled on it.
     */
    private static final RequestHandler requestHandler = new RequestHandler();

    /**
     * The in-flight server post: stopEngine cancels it and RequestHandler sets it to null after
     * each message.
     */
    private NetworkRequest submitPurchaseTask;

    /**
     * Builds a form-encoded POST. The auth token, purchase token, order id and promo code are
     * URL-encoded; the package name and the comma-joined product ids are appended as they are. Any
     * exception while building, for example a null passed to URLEncoder.encode, is logged and null
     * is returned. In that case no request starts and no error is broadcast.
     */
    private NetworkRequest submitPurchaseInformation(Purchase purchase) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine", "submitPurchaseInformation->");
        NetworkRequest task = null;

        String authToken = UserAccountEngine.getAuthToken();
        try {
            String connectionUrl = CommonUtils.getHostServer() + "api/v2/patron/subscribe.json";
            String postData = "subscription[platform]=android&token=" +
                    URLEncoder.encode(authToken, "UTF-8") + "&subscription[purchase_token]=" +
                    URLEncoder.encode(purchase.getPurchaseToken(), "UTF-8") +
                    "&subscription[order_id]=" + URLEncoder.encode(purchase.getOrderId(), "UTF-8") +
                    "&subscription[package_name]=" + CommonUtils.getAppSpecificPackageName() +
                    "&subscription[product_id]=" + getProductIdString(purchase.getSkus()) +
                    "&subscription[promo_code]=" + URLEncoder.encode(getPromoCode(), "UTF-8");

            // Every submission shares the static handler, so all replies are delivered to the
            // singleton.
            task = new NetworkRequest(requestHandler);
            task.execute(new GeneralHttpClient(connectionUrl, postData,
                    "POST", "subscribe"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return task;
    }

    /**
     * Joins the ids with commas and no spaces, e.g. ["a","b"] gives "a,b". A null or empty list
     * gives an empty string.
     */
    private String getProductIdString(ArrayList<String> skus) {
        StringBuilder skuString = new StringBuilder();
        int length;
        if (skus != null) {
            length = skus.size();
        } else {
            length = 0;
        }
        for (int i = 0; i < length; i++) {
            skuString.append(skus.get(i));
            if (i < length - 1) {
                skuString.append(",");
            }
        }
        return skuString.toString();
    }

    /**
     * If the reply is not valid JSON, the helper's null result means nothing is broadcast. On
     * success, status 1 stores the patron fields, registers the device, broadcasts SUCCESS then
     * FINISH and clears the promo code. Status 2 broadcasts the expired-subscription error, and
     * other status values broadcast nothing. A false success flag sends the server's
     * error_message. A missing key throws JSONException, whose message is sent as the error.
     */
    private void sendCorrectResponse(String response) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine",
                "sendCorrectResponse->" + response);
        JSONObject responseJSON = CommonUtils.convertToJSONObject(response);
        if (responseJSON != null) {
            try {
                boolean isSuccesfull = responseJSON.getBoolean("success");

                if (isSuccesfull) {
                    JSONObject data = responseJSON.getJSONObject("data");
                    JSONObject patron_info = data.getJSONObject("patron_info");

                    int patron_subscription_status = patron_info.getInt("patron_subscription_status");
                    if (patron_subscription_status == 1) {
                        UserAccountEngine.setPatronInformation(CommonUtils.getMapOfJSonInStringKeys(patron_info));
                        UserAccountEngine.registerDeviceToServer();
                        broadcastSubscribeState(STATUS_SUCCESS, null);
                        broadcastSubscriptionFinish();

                        // Cleared only after the server confirms, so a failed attempt keeps the
                        // code for a retry.
                        setPromoCode("");
                    } else if (patron_subscription_status == 2) {
                        sendWrongResponse(CommonUtils.getCommonContext().getString(R.string.patron_expired_subscription));
                    }
                } else {
                    String errorMessage = responseJSON.getString("error_message");
                    sendWrongResponse(errorMessage);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendWrongResponse(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Wraps the message as a JSON object with one error_message key, sent as the subscribe_data
     * extra. If the helper returns null, the ERROR state goes out without data.
     */
    private void sendWrongResponse(String errorMessage) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine",
                "sendWrongResponse->" + errorMessage);

        JSONObject data = CommonUtils.createJSONObject("error_message", errorMessage);

        String dataString = null;
        if (data != null) dataString = data.toString();

        broadcastSubscribeState(STATUS_ERROR, dataString);
    }

    /**
     * The status extra is always set; subscribe_data is added only when data is non-null, so
     * receivers must tolerate its absence. LocalBroadcastManager delivers only to receivers
     * registered with it in this process.
     */
    private void broadcastSubscribeState(int status, String data) {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine",
                "broadcastSubscribeState->");

        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine",
                "state->" + status);

        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine",
                "data->" + data);

        Intent intent = new Intent(PATRON_PURCHASE_STATE_BROADCAST);
        intent.putExtra("subscribe_status", status);

        if (data != null) {
            intent.putExtra("subscribe_data", data);
        }

        LocalBroadcastManager.getInstance(
                CommonUtils.getCommonContext()).sendBroadcast(intent);
    }

    /**
     * Sent after the SUCCESS state, so a receiver listening for both sees the state change first.
     */
    private void broadcastSubscriptionFinish() {
        CommonUtils.displayLogs(true, "**** PatronSubscriptionEngine",
                "broadcastSubscriptionFinish->");

        Intent intent = new Intent(PATRON_PURCHASE_FINISH_BROADCAST);

        LocalBroadcastManager.getInstance(
                CommonUtils.getCommonContext()).sendBroadcast(intent);
    }
    //</editor-fold>

    //<editor-fold desc="Convenience Methods">
    public static boolean isPatronSubscriber() {
        return (UserAccountEngine.getPatronStatus() ==
                UserAccountEngine.PTPatronStatus.PTPatronStatusActive);
    }

    /**
     * Inflates the remove-ads row. When the app mode is not 2, it shows fixed text followed by the
     * go_premium string, with that string colored and made clickable; taps are routed to
     * messageHandler through makeLinkClickable. In mode 2 the text view is emptied and hidden.
     */
    public static View getRemoveAdsView(Activity anActivity, final Handler messageHandler) {
        View returnView = ViewGenerator.generateRowViewWithTag(anActivity,
                R.layout.layout_remove_ads, null);

        if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
            SpannableString appendedText;
            CommonUtils.isLanguageEnglish();

            String remove_ads = "Say goodbye to ads";
            String remove_adsLink = CommonUtils.getStringOfId(R.string.go_premium);
            String formatText = "%s %s";

            // The "%s %s" format joins the two parts with one space, e.g. "Say goodbye to ads"
            // plus a link text "Go" gives "Say goodbye to ads Go".
            appendedText = new SpannableString(
                    String.format(Locale.getDefault(),
                            formatText, remove_ads, remove_adsLink));
            Pair<Integer, Integer> subStringIndexes =
                    CommonUtils.getStringLocationIndexes(
                            remove_adsLink,
                            appendedText.toString()
                    );

            // When the helper cannot locate the link text, the sentence is shown without color or
            // link.
            if (subStringIndexes != null) {
                appendedText = CommonUtils.highlightWithColor(
                        appendedText,
                        Color.rgb(122, 158,54),
                        subStringIndexes.first,
                        subStringIndexes.second
                );

                appendedText = CommonUtils.makeLinkClickable(
                        appendedText,
                        subStringIndexes.first,
                        subStringIndexes.second,
                        messageHandler
                );
            }

            TextView remoteAdsLink = (TextView) returnView.findViewById(R.id.textView_remove_ads);
            remoteAdsLink.setText(appendedText);
            // Without LinkMovementMethod, clickable spans in a TextView do not receive taps.
            remoteAdsLink.setMovementMethod(LinkMovementMethod.getInstance());
            remoteAdsLink.setVisibility(View.VISIBLE);
        } else {
            TextView remoteAdsLink = (TextView) returnView.findViewById(R.id.textView_remove_ads);
            remoteAdsLink.setText("");
            remoteAdsLink.setVisibility(View.GONE);
        }

        return returnView;
    }
    //</editor-fold>

    //<editor-fold desc="URL Information">
    public static String getJoinPatronURL(String source) {
        if (TTCManager.isTTCModeEnabled() && CommonUtils.isLanguageEnglish()) {
            return "https://app-site.example/ttc_gopremium.php";
        }

        return getJoinPatronURLFromRemoteConfig(source);
    }

    /**
     * For English, the listed sources get the address with a trailing slash and all other sources
     * get it without. A null source throws in the string switch. Other languages are matched by
     * substring of the locale language code in the order written, so the first match wins, e.g.
     * "de" gives the German page. Unmatched languages fall back to the English page.
     */
    public static String getJoinPatronURLFromRemoteConfig(String source) {
        boolean isEnglishLanguage = CommonUtils.isLanguageEnglish();

        if (isEnglishLanguage) {
            switch (source) {
                case "charts":
                case "calendar":
                case "settings":
                case "ads":
                case "ttc_chart":
                case "ttc_notifications": {
                    return "https://app-site.example/patron/patron_join_english.php/";
                }
            }

            return "https://app-site.example/patron/patron_join_english.php";
        } else {
            String language = Locale.getDefault().getLanguage();
            if (language.contains("zh-rTW")) {
                return "http://unbouncepages.com/joinpatron_chinesetrad/";
            } else if (language.contains("zh")) {
                return "http://unbouncepages.com/joinpatron_chinesesimp/";
            } else if (language.contains("nl")) {
                return "http://unbouncepages.com/joinpatron_dutch/";
            } else if (language.contains("fr")) {
                return "http://unbouncepages.com/joinpatron_french/";
            } else if (language.contains("de")) {
                return "http://unbouncepages.com/joinpatron_german/";
            } else if (language.contains("it")) {
                return "http://unbouncepages.com/joinpatron_italian/";
            } else if (language.contains("ja")) {
                return "http://unbouncepages.com/joinpatron_japanese/";
            } else if (language.contains("ko")) {
                return "http://unbouncepages.com/joinpatron_korean/";
            } else if (language.contains("pt")) {
                return "http://unbouncepages.com/joinpatron_portuguese/";
            } else if (language.contains("ru")) {
                return "http://unbouncepages.com/joinpatron_russian/";
            } else if (language.contains("es")) {
                return "http://unbouncepages.com/joinpatron_spanish/";
            } else if (language.contains("sv")) {
                return "http://unbouncepages.com/joinpatron_swedish/";
            } else {
                return "https://app-site.example/patron/patron_join_english.php";
            }
        }
    }

    /**
     * Uses the same language matching as the join page, with the same order and English fallback,
     * but takes no source.
     */
    public static String getPatronMemberURL() {
        boolean isEnglishLanguage = CommonUtils.isLanguageEnglish();

        if (isEnglishLanguage) {
            return "https://app-site.example/patron_perks_english.php";
        } else {
            String language = Locale.getDefault().getLanguage();

            if (language.contains("zh-rTW")) {
                return "http://unbouncepages.com/patronmember_chinesetrad/";
            } else if (language.contains("zh")) {
                return "http://unbouncepages.com/patronmember_chinesesimp/";
            } else if (language.contains("nl")) {
                return "http://unbouncepages.com/patronmember_dutch/";
            } else if (language.contains("fr")) {
                return "http://unbouncepages.com/patronmember_french/";
            } else if (language.contains("de")) {
                return "http://unbouncepages.com/patronmember_german/";
            } else if (language.contains("it")) {
                return "http://unbouncepages.com/patronmember_italian/";
            } else if (language.contains("ja")) {
                return "http://unbouncepages.com/patronmember_japanese/";
            } else if (language.contains("ko")) {
                return "http://unbouncepages.com/patronmember_korean/";
            } else if (language.contains("pt")) {
                return "http://unbouncepages.com/patronmember_portuguese/";
            } else if (language.contains("ru")) {
                return "http://unbouncepages.com/patronmember_russian/";
            } else if (language.contains("es")) {
                return "http://unbouncepages.com/patronmember_spanish/";
            } else if (language.contains("sv")) {
                return "http://unbouncepages.com/patronmember_swedish/";
            } else {
                return "https://app-site.example/patron_perks_english.php";
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Product Information">
    public static Map<String, String> getProductInformation() {
        String googleProductList = "com.gpapps.ptracker.patronannually";
        String googleProductTime = "12";

        Map<String, String> productInformation = new HashMap<>();

        String[] googleProductListArray = googleProductList.split(",");
        String[] googleProductTimeArray = googleProductTime.split(",");

        for (int i = 0; i < googleProductListArray.length; i++) {
            productInformation.put(googleProductListArray[i], googleProductTimeArray[i]);
        }

        return productInformation;
    }
    //</editor-fold>

    //<editor-fold desc="RequestHandler class">
    private static class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A null or cancelled message skips processing, but still reaches the line that clears
            // submitPurchaseTask.
            if (msg != null && msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                Map results = (Map) msg.obj;

                // The status is parsed from the entry's string form, so it may be stored as an
                // Integer or as a String.
                int httpStatus = Integer.parseInt(results.get("http_status").toString());

                if (httpStatus == HttpURLConnection.HTTP_OK ||
                        httpStatus == HttpURLConnection.HTTP_CREATED) {
                    String responseString = results.get("input_stream").toString();
                    PatronSubscriptionEngine.instance().sendCorrectResponse(responseString);
                } else {
                    PatronSubscriptionEngine.instance().sendWrongResponse("There was a problem subscribing.");
                }
            }

            PatronSubscriptionEngine.instance().submitPurchaseTask = null;
        }
    }
    //</editor-fold>
}
