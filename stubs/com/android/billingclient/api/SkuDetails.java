/*
 * Stand-in for Google Play Billing's SkuDetails: a product answered by the stand-in BillingClient,
 * with a plain fixed price (9.99 USD, shown as "$9.99").
 */
package com.android.billingclient.api;

public final class SkuDetails {
    private static final long PRICE_AMOUNT_MICROS = 9990000L;
    private static final String PRICE_CURRENCY_CODE = "USD";
    private static final String PRICE = "$9.99";

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return PRICE;
    }

    public long getPriceAmountMicros() {
        return PRICE_AMOUNT_MICROS;
    }

    public String getPriceCurrencyCode() {
        return PRICE_CURRENCY_CODE;
    }
}
