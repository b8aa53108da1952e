/*
 * Holds one shared, lazily created record of a TTC premium subscription: expiration date, status
 * code, transaction id, purchase token and whether TTC is enabled. setParams fills it from a JSON
 * payload, the setters change date and status alone, and cleanup resets it; until the first fill,
 * the string fields are null.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.utils.DisplayLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>TTC Premium Info</p>
 */
public class TTCInfo {
    /**
     * Status codes held in ttcPremiumStatus; only TTC_STATUS_PREMIUM makes isSubscribed true.
     */
    public static final int TTC_STATUS_UNSUBSCRIBED = 0, TTC_STATUS_PREMIUM = 1, TTC_STATUS_EXPIRED = 2, TTC_STATUS_DEACTIVATED = 3;
    private static TTCInfo instance;
    private String ttcPremiumExpirationDate, ttcPremiumTransactionIdentifier, ttcPremiumPurchaseToken;
    private int ttcPremiumStatus;
    private boolean hasEnabledTTC;

    /**
     * Created on first call and then reused by every caller.
     */
    public static TTCInfo getInstance() {
        if (instance == null) {
            instance = new TTCInfo();
        }

        return instance;
    }

    public void setParams(String json) {
        // The payload carries the purchase token, so only its presence is logged
        DisplayLogger.instance().debugLog(true, "TTCInfo", "setParams->" + (json != null ? "received" : "null"));

        // A null payload leaves every field unchanged, and so does malformed JSON, because the
        // constructor throws before any field is assigned.
        if (json != null) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Absent keys fall back to the opt defaults: "" for strings, 0
                // (TTC_STATUS_UNSUBSCRIBED) for status, false for the flag.
                ttcPremiumExpirationDate = jsonObject.optString("ttc_premium_expires_at");
                ttcPremiumStatus = jsonObject.optInt("ttc_premium_status");
                ttcPremiumTransactionIdentifier = jsonObject.optString("ttc_premium_transaction_identifier");
                ttcPremiumPurchaseToken = jsonObject.optString("ttc_premium_purchase_token");
                hasEnabledTTC = jsonObject.optBoolean("has_enabled_ttc");
            } catch (JSONException ignored) { }
        }
    }

    public void setExpirationDate(String date) {
        this.ttcPremiumExpirationDate = date;
    }

    public void setExpirationStatus(int status) {
        this.ttcPremiumStatus = status;
    }

    public String getExpirationDate() {
        return ttcPremiumExpirationDate;
    }

    public int getStatus() {
        return ttcPremiumStatus;
    }

    public String getTransactionId() {
        return ttcPremiumTransactionIdentifier;
    }

    public String getPurchaseToken() {
        return ttcPremiumPurchaseToken;
    }

    public boolean isSubscribed() {
        return ttcPremiumStatus == TTC_STATUS_PREMIUM;
    }

    public boolean hasEnabledTTC() {
        return hasEnabledTTC;
    }

    /**
     * Resets to empty strings rather than null, matching what setParams gives for absent keys.
     */
    public void cleanup() {
        this.ttcPremiumExpirationDate = "";
        this.ttcPremiumStatus = TTC_STATUS_UNSUBSCRIBED;
        this.ttcPremiumTransactionIdentifier = "";
        this.ttcPremiumPurchaseToken = "";
        this.hasEnabledTTC = false;
    }
}
