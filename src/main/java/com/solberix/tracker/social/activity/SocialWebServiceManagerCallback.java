package com.solberix.tracker.social.activity;

/**
 * Result of a SocialWebServiceManager request. requestName is the name of the request method, for
 * example "getFAQInformation".
 */
public interface SocialWebServiceManagerCallback {
    void requestComplete(Object result, String requestName);

    void requestFailed(Object result, String requestName);
}
