/*
 * Stand-in for Google Play Billing's BillingClient (the SkuDetails-era API): there is no Play Store
 * here, so this client connects at once, answers product queries with the products asked for, and
 * answers UNPAID: a launched purchase flow ends with USER_CANCELED and no purchase is ever found.
 *
 * setTestPaidSku(String) is the one switch to a paid store. ONLY TEST CODE (src/test) MAY CALL IT;
 * nothing in src/main may call it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** Result code of a call made while the client is not connected. */
    private static final int SERVICE_DISCONNECTED = -1;

    /** Sku owned in the paid test store, or null for the unpaid store (the default). */
    private static volatile String testPaidSku;

    /**
     * TEST CODE ONLY. A non-null sku turns the store paid: that sku is found as a PURCHASED
     * subscription by the purchase queries, and a launched purchase flow ends PURCHASED for the
     * product launched. Null (the default) is the unpaid store.
     */
    public static void setTestPaidSku(String sku) {
        testPaidSku = sku;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.purchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connected = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : SERVICE_DISCONNECTED;
        final List<SkuDetails> details = new ArrayList<SkuDetails>();
        if (connected && params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(new BillingResult(code), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(SERVICE_DISCONNECTED);
        }
        final String paidSku = testPaidSku;
        final String sku = params.getSkuDetails().getSku();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (purchasesUpdatedListener == null) {
                    return;
                }
                if (paidSku == null) {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(
                            new BillingResult(BillingResponseCode.OK),
                            Collections.singletonList(newPurchase(sku)));
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : SERVICE_DISCONNECTED;
        final List<PurchaseHistoryRecord> records = new ArrayList<PurchaseHistoryRecord>();
        String paidSku = testPaidSku;
        if (connected && paidSku != null) {
            Purchase purchase = newPurchase(paidSku);
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(new BillingResult(code), records);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final int code = connected ? BillingResponseCode.OK : SERVICE_DISCONNECTED;
        final List<Purchase> purchases = new ArrayList<Purchase>();
        String paidSku = testPaidSku;
        if (connected && paidSku != null) {
            purchases.add(newPurchase(paidSku));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(code), purchases);
            }
        });
    }

    /** A PURCHASED subscription of the sku, as the paid test store reports it. */
    private Purchase newPurchase(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.TEST-" + UUID.randomUUID());
            json.put("packageName", context.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "test-token-" + UUID.randomUUID());
            return new Purchase(json.toString(), "");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
