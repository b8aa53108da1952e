/*
 * Stands in for com.amazonaws.tvmclient.AmazonSharedPreferencesWrapper of the AWS token vending machine
 * client (not served by a registry), with the members AmazonClientManager calls: keeps the temporary AWS
 * credentials the TVM issued in the app's SharedPreferences.
 */
package com.amazonaws.tvmclient;

import android.content.SharedPreferences;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;

import java.util.Date;

public class AmazonSharedPreferencesWrapper {

    private static final String AWS_ACCESS_KEY = "AWS_ACCESS_KEY";
    private static final String AWS_SECRET_KEY = "AWS_SECRET_KEY";
    private static final String AWS_SECURITY_TOKEN = "AWS_SECURITY_TOKEN";
    private static final String AWS_EXPIRATION_DATE = "AWS_EXPIRATION_DATE";

    /** True when no credentials are stored or they have run out. */
    public static boolean areCredentialsExpired(SharedPreferences sharedPreferences) {
        if (sharedPreferences.getString(AWS_ACCESS_KEY, null) == null) {
            return true;
        }
        return sharedPreferences.getLong(AWS_EXPIRATION_DATE, 0) <= new Date().getTime();
    }

    public static AWSCredentials getCredentialsFromSharedPreferences(SharedPreferences sharedPreferences) {
        String accessKey = sharedPreferences.getString(AWS_ACCESS_KEY, null);
        if (accessKey == null) {
            return null;
        }
        return new BasicSessionCredentials(accessKey, sharedPreferences.getString(AWS_SECRET_KEY, null),
                sharedPreferences.getString(AWS_SECURITY_TOKEN, null));
    }

    public static void wipe(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().remove(AWS_ACCESS_KEY).remove(AWS_SECRET_KEY).remove(AWS_SECURITY_TOKEN)
                .remove(AWS_EXPIRATION_DATE).commit();
    }

    static void storeCredentialsInSharedPreferences(SharedPreferences sharedPreferences, String accessKey,
                                                    String secretKey, String securityToken, long expiration) {
        sharedPreferences.edit().putString(AWS_ACCESS_KEY, accessKey).putString(AWS_SECRET_KEY, secretKey)
                .putString(AWS_SECURITY_TOKEN, securityToken).putLong(AWS_EXPIRATION_DATE, expiration).commit();
    }
}
