/*
 * Stand-in for Google Play Billing's PurchaseHistoryResponseListener: receives the purchase
 * history found by the stand-in BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
