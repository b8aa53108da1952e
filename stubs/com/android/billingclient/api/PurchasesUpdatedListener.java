/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener: receives the outcome of a launched
 * purchase flow from the stand-in BillingClient.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
