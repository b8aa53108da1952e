package com.solberix.tracker.container;

/**
 * Deluxe unlock info from the login response: the device ids and whether their limit is reached.
 */
public class DeluxeUnlockData {
    private static DeluxeUnlockData instance;
    private String deviceIds;
    private boolean limitExceeded;

    public static DeluxeUnlockData getInstance() {
        if (instance == null) {
            instance = new DeluxeUnlockData();
        }

        return instance;
    }

    public void setAttributes(String deviceIds, boolean limitExceeded) {
        this.deviceIds = deviceIds;
        this.limitExceeded = limitExceeded;
    }
}
