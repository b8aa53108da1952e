package com.solberix.tracker.container;

/**
 * TTC enable info from the login response: the device ids and whether their limit is reached.
 */
public class TTCPremiumEnableData {
    private static TTCPremiumEnableData instance;
    private String deviceIds;
    private boolean limitExceeded;

    public static TTCPremiumEnableData getInstance() {
        if (instance == null) {
            instance = new TTCPremiumEnableData();
        }

        return instance;
    }

    public void setAttributes(String deviceIds, boolean limitExceeded) {
        this.deviceIds = deviceIds;
        this.limitExceeded = limitExceeded;
    }
}
