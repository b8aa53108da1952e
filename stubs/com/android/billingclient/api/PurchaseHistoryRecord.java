/*
 * Stand-in for Google Play Billing's PurchaseHistoryRecord: a past purchase found by the stand-in
 * BillingClient, kept as its JSON text and signature.
 */
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
