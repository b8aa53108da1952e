/*
 * Gives out an S3 client built from temporary credentials kept in SharedPreferences. Whenever a
 * client is asked for, it first checks that the stored credentials have not expired. Expired
 * credentials are renewed through a token vending machine (anonymous registration, then a token
 * request shifted by a stored time offset) before the client is rebuilt. The client field is
 * shared across threads and is guarded by double-checked locking on this instance. Clearing, which
 * can be triggered by listed AWS error codes, wipes both the stored credentials and the client.
 */
package com.solberix.tracker.utils;

import android.content.SharedPreferences;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.tvmclient.AmazonSharedPreferencesWrapper;
import com.amazonaws.tvmclient.AmazonTVMClient;
import com.amazonaws.tvmclient.Response;

/*
 * Amazon Web Service Client Manager class for S3
 * Manages credentials and retrieves AWS Clients.
 * 
 * This Class also contains Device Registration and Validation
 * ,getting authorized AWS credentials and resolving
 * the time discrepancy between the device and amazon services. 
 * 
 */
public class AmazonClientManager {

    private static final String LOG_TAG = "AmazonClientManager";

    private SharedPreferences sharedPreferences = null;

    /**
     * Volatile so a client built inside the synchronized block is fully visible to threads that
     * read it outside the lock.
     */
    private volatile AmazonS3Client s3Client = null;

    /**
     * Result of the latest validation, kept so callers can see why s3() returned an unusable
     * client.
     */
    private Response validateResponse = null;
    /**
     * Milliseconds? Not stated; it is passed unchanged to getToken when credentials are renewed.
     * It stays 0 until setTimeOffset is called.
     */
    private long timeOffset = 0;

    public AmazonClientManager(SharedPreferences settings) {
        this.sharedPreferences = settings;
    }

    /*
     * Gets the AmazonS3Client instance
     */
    public AmazonS3Client s3() {
        validateResponse = validateCredentials();
        return s3Client;
    }

    public Response getValidateResponse() {
        return validateResponse;
    }
    
    public void setTimeOffset(long time){
    	timeOffset = time;
    }

    /*
     * Checks if there are credentials available
     */
    public boolean hasCredentials() {
        return PropertyLoader.getInstance().hasCredentials();
    }

    /*
     * Checks if the credentials have expired, if they have refreshes them, and
     * initializes the Service clients. This method can be called every time a
     * service is required. A specific call to refresh would be to call this
     * method once before any service client is called.
     */
    public Response validateCredentials() {
        // Returns SUCCESSFUL when nothing needed renewing, otherwise the registration or token
        // response. The expiry check is repeated inside the lock so only one thread renews.
        Response response = Response.SUCCESSFUL;

        if (AmazonSharedPreferencesWrapper.areCredentialsExpired(sharedPreferences)) {
            synchronized (this) {
                if (AmazonSharedPreferencesWrapper
                        .areCredentialsExpired(sharedPreferences)) {
                    Log.i(LOG_TAG, "Credentials were expired.");
                    AmazonTVMClient tvmClient = new AmazonTVMClient(
                            sharedPreferences, PropertyLoader.getInstance()
                            .getTokenVendingMachineURL(),
                            PropertyLoader.getInstance().useSSL());

                    // Registration must succeed before a token is requested. A failed step returns
                    // its response and leaves the existing client untouched.
                    response = tvmClient.anonymousRegister();

                    if (response.requestWasSuccessful()) {
                        response = tvmClient.getToken(timeOffset);

                        if (response.requestWasSuccessful()) {
                            Log.i(LOG_TAG, "Creating New Credentials.");
                            initClients();
                        }

                    }
                }
            }
        } else {
            // Credentials are still valid but no client exists yet, for example on first use or
            // after clearCredentials. It is built once under the lock.
            if (s3Client == null) {
                synchronized (this) {
                    if (s3Client == null) {
                        Log.i(LOG_TAG, "Creating New Credentials.");
                        initClients();
                    }
                }
            }
        }
        return response;
    }

    /*
     * Instantiates and resets the Amazon Web Service Clients
     */
    private void initClients() {
        // Reads the credentials just stored by the vending-machine calls and points the client at
        // the configured host with path-style bucket addressing.
        AWSCredentials credentials = AmazonSharedPreferencesWrapper
                .getCredentialsFromSharedPreferences(sharedPreferences);

        AmazonS3Client client = new AmazonS3Client(credentials);
        client.setEndpoint(CommonUtils.getS3Host());
        client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        s3Client = client;

    }

    /*
     * Clear out the credentials and the S3 client.
     */
    public void clearCredentials() {
        // Locked on the same monitor as validateCredentials, so a wipe cannot interleave with a
        // renewal.
        synchronized (this) {
            AmazonSharedPreferencesWrapper.wipe(sharedPreferences);
            s3Client = null;
        }
    }

    /*
     * Clears the credentials if an authentication exception is thrown by
     * Amazon services
     */
    public boolean wipeCredentialsOnAuthError(AmazonServiceException ex) {
        // A null error code never clears anything. Otherwise an exact, case-sensitive match
        // against any listed code wipes the credentials and returns true, so the next s3() call
        // fetches new ones.
        if (ex.getErrorCode() == null) {
            return false;
        }
        if (ex.getErrorCode().equals("IncompleteSignature")
                || ex.getErrorCode().equals("InternalFailure")
                || ex.getErrorCode().equals("InvalidClientTokenId")
                || ex.getErrorCode().equals("OptInRequired")
                || ex.getErrorCode().equals("RequestExpired")
                || ex.getErrorCode().equals("ServiceUnavailable")
                || ex.getErrorCode().equals("AccessDenied")
                || ex.getErrorCode().equals("BadDigest")
                || ex.getErrorCode().equals("CredentialsNotSupported")
                || ex.getErrorCode().equals("ExpiredToken")
                || ex.getErrorCode().equals("InternalError")
                || ex.getErrorCode().equals("InvalidAccessKeyId")
                || ex.getErrorCode().equals("InvalidPolicyDocument")
                || ex.getErrorCode().equals("InvalidToken")
                || ex.getErrorCode().equals("NotSignedUp")
                || ex.getErrorCode().equals("RequestTimeTooSkewed")
                || ex.getErrorCode().equals("SignatureDoesNotMatch")
                || ex.getErrorCode().equals("TokenRefreshRequired")
                || ex.getErrorCode().equals("AccessFailure")
                || ex.getErrorCode().equals("AuthFailure")
                || ex.getErrorCode().equals("AuthMissingFailure")
                || ex.getErrorCode().equals("InternalError")
                || ex.getErrorCode().equals("RequestExpired")
                || ex.getErrorCode().equals("IncompleteSignature")
                || ex.getErrorCode().equals("InternalFailure")
                || ex.getErrorCode().equals("InvalidClientTokenId")
                || ex.getErrorCode().equals("RequestExpired")
                || ex.getErrorCode().equals("AccessDenied")
                || ex.getErrorCode().equals("AuthFailure")
                || ex.getErrorCode().equals(
                        "AWS.SimpleQueueService.InternalError")
                || ex.getErrorCode().equals("InternalError")
                || ex.getErrorCode().equals("InvalidAccessKeyId")
                || ex.getErrorCode().equals("InvalidSecurity")
                || ex.getErrorCode().equals("InvalidSecurityToken")
                || ex.getErrorCode().equals("MissingClientTokenId")
                || ex.getErrorCode().equals("MissingCredentials")
                || ex.getErrorCode().equals("NotAuthorizedToUseVersion")
                || ex.getErrorCode().equals("RequestExpired")
                || ex.getErrorCode().equals("X509ParseError")) {
            clearCredentials();
            return true;
        }

        return false;
    }

}
