/*
 * Uploads one local backup file to an S3 bucket on a background thread and reports the outcome to
 * a Handler. onPreExecute gets the shared client manager and gives it the client-minus-server
 * clock offset. doInBackground builds an object key under the user's ID, uploads with a newly
 * computed offset and returns a string map. onPostExecute, or onCancelled, then posts a message to
 * resultHandler. The result map always holds s3_result as "true" or "false", plus uniqueName and
 * fileName on success or errorMessage on failure.
 */
package com.solberix.tracker.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.engines.UserAccountEngine;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/*
 * This class is used to upload backup to S3 Cloud
 */

public class S3BackupUploader extends AsyncTask<String, Void, Map<String, String>> {

    private Handler resultHandler;
    /**
     * The two-argument constructor sets objectKeyGroup to empty rather than null. objectKeyGroup
     * chooses both the key folder and the message code.
     */
    private String serverTime, objectKeyGroup;
    private AmazonClientManager s3ClientMgr;

    public S3BackupUploader(Handler resultHandler, String serverTime) {
        this.resultHandler = resultHandler;
        this.serverTime = serverTime;
        this.objectKeyGroup = "";
    }

    public S3BackupUploader(Handler resultHandler, String serverTime, String objectKeyGroup){
        this.resultHandler = resultHandler;
        this.serverTime = serverTime;
        this.objectKeyGroup = objectKeyGroup;
    }

    @Override
    protected void onPreExecute() {
        // Get S3 client manager
        this.s3ClientMgr = ApplicationPeriodTrackerLite.getAmazonClientMgr();
        Date serverTime = this.convertStringTimeToDate(this.serverTime);
        Date clientTime = new Date();

        // The offset is in milliseconds and is positive when the device clock runs ahead of the
        // server. It is 0 if either time is missing.
        int timeOffset = (int) this.timeDifference(clientTime, serverTime);
        this.s3ClientMgr.setTimeOffset(timeOffset);

    }

    @Override
    protected Map<String, String> doInBackground(String... arg) {
        Map<String,String> response = new HashMap<String,String>();
        String fileName = null;
        Boolean isS3Result = true;
        // Only exactly one argument, the local file path, is accepted. Anything else returns a
        // failure map without contacting S3.
        if ((arg != null) && (arg.length == 1)) {
            fileName = arg[0];
        } else {
            response.put("errorMessage","Error");
            response.put("s3_result", Boolean.toString(false));
            return response;
        }

        String fileUniqueName = UUID.randomUUID().toString();
        try {
            String objectkey;
            String folder = "backups";
            if(!this.objectKeyGroup.isEmpty()){
                folder = this.objectKeyGroup;
            }

            // With the default group the key is users/<uniqueID>/backups/<uuid>.xml, and a group
            // such as "companion_data" replaces backups. The random UUID makes each upload's key
            // distinct.
            objectkey = "users/" + UserAccountEngine.userInfo.getUniqueID() +"/" + folder + "/" +fileUniqueName + ".xml";

            PutObjectRequest por = new PutObjectRequest(CommonUtils.getBucket(), objectkey, new File(fileName));

            AmazonS3Client s31 = this.s3ClientMgr.s3(); // prepares connection with S3 server
            if (s31 != null) {
                // The offset is recomputed because time has passed since onPreExecute. It is
                // passed in whole seconds, so a device 90,000 ms ahead gives 90.
                Date serverTime = this.convertStringTimeToDate(this.serverTime);
                Date clientTime = new Date();

                int timeOffset = (int) this.timeDifference(clientTime, serverTime);
                s31.setTimeOffset(timeOffset/1000);

                s31.putObject(por); // uploads the user's Backup to S3 Cloud Storage
                // Obtain the file's unique name.
                response.put("uniqueName", fileUniqueName);
                response.put("fileName", fileName);
                response.put("s3_result", Boolean.toString(isS3Result));
            } else {
                isS3Result = false;
                // A null client is reported as "408 Error" when the manager's validation response
                // code is 408, and as "Response Code" otherwise.
                if (this.s3ClientMgr.getValidateResponse().getResponseCode() == 408){
                    response.put("errorMessage","408 Error");
                }else{
                    response.put("errorMessage", "Response Code");
                }

                response.put("s3_result", Boolean.toString(isS3Result));
            }
        } catch (AmazonServiceException ex) { // AWS Exception
            DisplayLogger.instance().debugLog(true,"**** S3BackupUploader", "Exception message-->" + ex.getMessage());
            // Clock skew or HTTP 403 is reported as "403 Error" without wiping credentials. Any
            // other service error makes the manager call wipeCredentialsOnAuthError.
            if ((ex.getErrorCode() != null && ex.getErrorCode().contains("RequestTimeTooSkewed")) || ex.getStatusCode() == 403){
                response.put("errorMessage","403 Error");
            }else{
                response.put("errorMessage", "Exception Error");
                this.s3ClientMgr.wipeCredentialsOnAuthError(ex);
            }

            response.put("s3_result", Boolean.toString(false));

        } catch (Exception exception) {
            response.put("errorMessage", exception.toString());
            response.put("s3_result", Boolean.toString(false));
        }
        return response;
    }

    @Override
    protected void onCancelled() {
        DisplayLogger.instance().debugLog(true,"**** S3BackupUploader", "onCancelled");
        this.resultHandler.sendEmptyMessage(GeneralHttpClient.REQUEST_CANCELLED);
    }

    @Override
    protected void onPostExecute(Map<String, String> response) {
        DisplayLogger.instance().debugLog(true,"**** S3BackupUploader", "onPostExecute");
        Message msg = new Message();
        // Companion uploads, matched case-insensitively, get their own message code so the
        // receiver can tell the two kinds of result apart.
        if(this.objectKeyGroup.equalsIgnoreCase("companion_data")){
            msg.what = GeneralHttpClient.S3_COMPANION_BACKUP_UPLOADER;
        }else {
            msg.what = GeneralHttpClient.S3_BACKUP_UPLOADER;
        }
        msg.obj = response;
        resultHandler.sendMessage(msg);
        DisplayLogger.instance().debugLog(true,"**** S3BackupUploader", "sendingMessage");
    }

    private Date convertStringTimeToDate(String sTime){
        DisplayLogger.instance().debugLog(true,"**** S3BackupUploader", "sTime->" + sTime);
        return WebServiceManager.convertServerStringTimeToDate(sTime);
    }

    private long timeDifference(Date clientTime, Date serverTime){
        if (clientTime == null || serverTime == null)
            return 0;
        return clientTime.getTime() - serverTime.getTime();
    }
}
