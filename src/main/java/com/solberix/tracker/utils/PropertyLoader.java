package com.solberix.tracker.utils;

import java.io.InputStream;
import java.util.Properties;

/*
 * The token vending machine settings that AmazonClientManager uses to get S3 credentials: the URL
 * is the tvm_url setting, useSSL comes from AwsCredentials.properties on the class path.
 */
public class PropertyLoader {

    private static PropertyLoader instance = null;

    private boolean useSSL = false;

    public static PropertyLoader getInstance() {
        if (instance == null) {
            instance = new PropertyLoader();
        }
        return instance;
    }

    private PropertyLoader() {
        try {
            Properties properties = new Properties();
            InputStream in = PropertyLoader.class.getResourceAsStream("/AwsCredentials.properties");
            if (in != null) {
                properties.load(in);
                in.close();
            }
            useSSL = Boolean.parseBoolean(properties.getProperty("useSSL"));
        } catch (Exception e) {
            DisplayLogger.instance().debugLog(true, "PropertyLoader", "Unable to read AwsCredentials.properties: " + e);
        }
    }

    /*
     * True when a token vending machine URL is set, so credentials can be fetched.
     */
    public boolean hasCredentials() {
        String url = getTokenVendingMachineURL();
        return url != null && url.length() > 0;
    }

    public String getTokenVendingMachineURL() {
        return CommonUtils.getSetting("tvm_url");
    }

    public boolean useSSL() {
        return useSSL;
    }
}
