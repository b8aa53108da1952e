/*
 * Stands in for com.amazonaws.tvmclient.Response of the AWS token vending machine client (not served by a
 * registry), with the members AmazonClientManager and the uploaders call: the outcome of a TVM request.
 */
package com.amazonaws.tvmclient;

public class Response {

    public static final Response SUCCESSFUL = new Response(200, "successful");

    private final int responseCode;
    private final String responseMessage;

    public Response(int responseCode, String responseMessage) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    String getResponseMessage() {
        return responseMessage;
    }

    public boolean requestWasSuccessful() {
        return responseCode == 200;
    }
}
