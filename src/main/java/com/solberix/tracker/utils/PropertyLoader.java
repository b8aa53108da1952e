package com.solberix.tracker.utils;

import java.io.InputStream;
import java.util.Properties;

/*
 * Reads the token vending machine settings (AwsCredentials.properties on the class path) that
 * AmazonClientManager uses to get S3 credentials. The system property "tracker.tvm_url" overrides
 * the URL of the file, so runs and tests can point it at the replacement server.
 */
public class PropertyLoader {

    private static PropertyLoader instance = null;

    private String tokenVendingMachineURL = null;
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
            tokenVendingMachineURL = properties.getProperty("tokenVendingMachineURL");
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
        String override = System.getProperty("tracker.tvm_url");
        return override != null ? override : tokenVendingMachineURL;
    }

    public boolean useSSL() {
        return useSSL;
    }
}
