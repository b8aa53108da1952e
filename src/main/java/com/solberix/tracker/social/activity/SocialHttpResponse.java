/*
 * Holds the result of one SocialHttpClient call: the HTTP status plus whichever of token,
 * key-value body or JSON array the parsing filled, with the rest null.
 */
package com.solberix.tracker.social.activity;

import java.util.Map;

import org.json.JSONArray;

public class SocialHttpResponse {
    
    private int statusCode;
    private String token;
    /**
     * Keys are JSON member names or fixed names such as "post", "add_data" or "response_result",
     * depending on the request's format flag.
     */
    private Map<Object, Object> body;
    /**
     * Filled only for list requests whose body parsed as a JSON array.
     */
    private JSONArray arrayResponse;
    
    /**
     * Defaults to status 0 with every field null.
     */
    public SocialHttpResponse() {
        this.statusCode=0;
        this.token=null;
        this.body=null;
        this.arrayResponse=null;
    }
    
    public SocialHttpResponse(int statusCode, String token, Map<Object, Object> body, JSONArray arrayResponse) {
        this.statusCode=statusCode;
        this.token=token;
        this.body=body;
        this.arrayResponse=arrayResponse;
    }
    
    public void setStatusCode(int statusCode) {
        this.statusCode=statusCode;
    }
    
    public int getStatusCode() {
        return this.statusCode;
    }

    public void setBody(Map<Object, Object> body) {
        this.body=body;
    }
    public Map<Object, Object> getBody() {
        return this.body;
    }
    
    public void setJSONArray(JSONArray arrayresponse) {
        this.arrayResponse=arrayresponse;
    }
    public JSONArray getArrayResponse() {
        return this.arrayResponse;
    }
    
    public void setToken(String newToken) {
        this.token=newToken;
    }
    public String getToken() {
        return this.token;
    }
    
}
