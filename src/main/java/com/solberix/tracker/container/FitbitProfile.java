/*
 * Holds the Fitbit link state: a status code, an access token, and the enabled import types. The
 * types are kept both as a comma-separated string and as a list, and each method that changes one
 * rebuilds the other. getInstance hands out a shared instance, though the public constructor still
 * allows separate ones.
 */
package com.solberix.tracker.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FitbitProfile {
    private static FitbitProfile instance = null;

    private String token;
    private String enabledTypesString;
    private int status;
    private ArrayList<String> enabledTypesList;

    public FitbitProfile() {
        token = "";
        enabledTypesString = "";
        status = 0;
        enabledTypesList = new ArrayList<String>();
    }

    public static FitbitProfile getInstance() {
        if (instance == null) {
            instance = new FitbitProfile();
        }
        return instance;
    }

    /**
     * status comes from optInt, so a missing key reads as 0. Only status 1 reads the token and
     * types. If enabled_types is absent, the token is already replaced while the list keeps its
     * old contents, and the exception is only printed.
     */
    public void setFitbitInfo(String jsonString) {
        try {
            JSONObject fitbitInfoDetails = new JSONObject(jsonString);
            status = fitbitInfoDetails.optInt("status");

            if(status == 1) {
                token = fitbitInfoDetails.getString("access_token");
                enabledTypesString = fitbitInfoDetails.getString("enabled_types");
                refreshEnabledTypesList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getEnabledTypesString() {
        return enabledTypesString;
    }

    public String[] getAllTypes() {
        return new String[] { "exercise", "nutrition", "sleep", "step", "distance" };
    }

    /**
     * Returns the live internal list, so changes made through it do not update enabledTypesString.
     */
    public ArrayList<String> getEnabledTypesList() {
        return enabledTypesList;
    }

    /**
     * Rebuilds the string from the remaining entries and drops the trailing comma, so removing
     * "exercise" from [exercise, sleep, step] leaves "sleep,step".
     */
    public void removeType(String type) {
        if (isTypeEnabled(type)) {
            enabledTypesList.remove(type);

            StringBuilder enabledTypes = new StringBuilder();
            for (String e : enabledTypesList) {
                enabledTypes.append(e).append(",");
            }
            if (enabledTypes.length() > 0) {
                enabledTypes.delete(enabledTypes.length() - 1, enabledTypes.length());
            }

            enabledTypesString = enabledTypes.toString();
        }
    }

    public void disableFitbitImportSettings() {
        token = "";
        clearEnabledTypes();
    }
    public void clearEnabledTypes() {
        enabledTypesList.clear();
        enabledTypesString = "";
    }

    public boolean isTypeEnabled(String type) {
        // "all" is matched ignoring case and means any type is enabled; other names must match
        // exactly, case included.
        if (type.equalsIgnoreCase("all")) {
            return enabledTypesList.size() > 0;
        }
        return enabledTypesList.size() > 0 && enabledTypesList.contains(type);
    }

    private void refreshEnabledTypesList() {
        enabledTypesList.clear();
        // An empty string leaves the list empty, because splitting "" would add one blank entry.
        if (enabledTypesString.length() > 0) {
            List<String> itemsNew = new LinkedList<String>(Arrays.asList(enabledTypesString.split(",")));
            enabledTypesList.addAll(itemsNew);
        }
    }

}
