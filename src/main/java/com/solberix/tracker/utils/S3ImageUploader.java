/*
 * Uploads one JPEG image stream to S3 as a background task. The object key is built from the
 * parent ID, the unique name and a size word chosen from the image type. onPreExecute defers to
 * the base class, which loads the shared client manager before doInBackground runs on a worker
 * thread. doInBackground returns a string map holding "s3_result" plus either the upload details
 * or an "errorMessage", and the base onPostExecute hands that map to the handler.
 */
package com.solberix.tracker.utils;

import android.os.Handler;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class S3ImageUploader extends S3Uploader
{

    /**
     * Selects the size folder in the key (2 is large, 1 is medium, any other value is small) and
     * is echoed back as "type" on success.
     */
    private int imageType;
    private String uniqueName;
    /**
     * Holds the parentID constructor argument and forms the user folder of the key.
     */
    private String uniqueID;

    /**
     * The uniID argument goes to uniqueName and parentID goes to uniqueID, so the argument order
     * matters to callers.
     */
    public S3ImageUploader(Handler h, String serverTime, int imgType, String parentID, String uniID)
    {
        super(h, serverTime);
        imageType   = imgType;
        uniqueName  = uniID;
        uniqueID    = parentID;
    }

    protected void onPreExecute ()
    {
        super.onPreExecute();
    }

    // This is now running in a background thread, this is the actual method to run in the background.
    protected Map<String, String> doInBackground(Object... params)
    {
        Map<String, String> result = new HashMap<String, String>();

        // Exactly one argument, the image stream, is accepted; any other count yields the plain
        // "Error" map.
        if (params != null && params.length == 1)
        {
            // The cast sits outside the try, so an argument of another type throws instead of
            // producing an error map.
            ByteArrayInputStream fullImageStream = (ByteArrayInputStream)params[0];

            try
            {
                // For example, uniqueID "u1", uniqueName "img7" and imageType 1 give
                // "attachments/users/u1/images/img7/medium".
                String imageKeyPath = String.format("attachments/users/%s/images/%s/%s", uniqueID, this.uniqueName, getStringImageSizeFromType());

                // On a ByteArrayInputStream, available() is the count of unread bytes, so it is
                // taken before the upload consumes the stream; it sets the content length and is
                // reported back as file_size.
                int fileSize = fullImageStream.available();
                ObjectMetadata metaData = new ObjectMetadata();
                metaData.setContentLength(fileSize);
                metaData.setContentType("image/jpeg");

                PutObjectRequest por = new PutObjectRequest(CommonUtils.getBucket(),
                        imageKeyPath, fullImageStream, metaData);
                por.setCannedAcl(CannedAccessControlList.PublicRead);
                // The manager may return no client, and the else branch then reports why using its
                // last validation response.
                AmazonS3Client s3Client = s3ClientMgr.s3();

                if (s3Client != null)
                {
                    Date serverDate = convertStringTimeToDate(serverTime);
                    // Here the offset is in seconds: a device clock 90,000 ms ahead of the server
                    // gives 90, and an unparsable server time gives 0.
                    s3Client.setTimeOffset((int) timeDifference(new Date(), serverDate)/1000);

                    // actual attempt to put the object up on s3 happens here, errors will occur here.
                    s3Client.putObject(por);

                    result.put("type", Integer.toString(imageType));
                    result.put("name", uniqueName);
                    result.put("file_size", Integer.toString(fileSize));
                    result.put("s3_result", Boolean.toString(true));
                }
                else
                {
                    // A 408 timeout is reported separately so callers can tell it apart from other
                    // validation failures.
                    if (s3ClientMgr.getValidateResponse().getResponseCode() == 408)
                    {
                        result.put("errorMessage", "408 Error");
                    }
                    else
                    {
                        result.put("errorMessage", "Response Code");
                    }
                    result.put("s3_result", Boolean.toString(false));
                }
            }
            catch (AmazonServiceException e)
            {
                Log.i("S3ImageUploader", e.getMessage());

                // skewed request time or a 403 is reported as "403 Error"; other failures wipe the credentials.
                String errorCode = e.getErrorCode();

                // Clock skew and 403 responses share the "403 Error" message and keep the stored
                // credentials; any other service error wipes them through the manager.
                if ((errorCode != null && errorCode.contains("RequestTimeTooSkewed")) || (e.getStatusCode() == 403))
                {
                    result.put("errorMessage", "403 Error");
                }
                else
                {
                    result.put("errorMessage", "Exception Error");
                    s3ClientMgr.wipeCredentialsOnAuthError(e);
                }
                result.put("s3_result", Boolean.toString(false));
            }
            catch (Exception ex)
            {
                // Non-service failures, such as a parse or network error, report a generic error
                // and leave the credentials alone.
                result.put("errorMessage", "Exception Error");
                result.put("s3_result", Boolean.toString(false));
            }
        }
        else
        {
            result.put("errorMessage", "Error");
            result.put("s3_result", Boolean.toString(false));
        }

        return result;
    }

    protected void onPostExecute(Map<String, String> result)
    {
        super.onPostExecute(result);
    }

    /**
     * Uses the same mapping as imageType: 2 gives "large", 1 gives "medium", and every other value
     * falls through to "small".
     */
    private String getStringImageSizeFromType ()
    {
        String result = "small";

        switch ( imageType )
        {
            case 2:
                result = "large";
                break;
            case 1:
                result = "medium";
                break;
        }

        return result;
    }
}
