/*
 * Decodes an image on a background thread, scaled down toward a requested size, and hands the
 * resulting Bitmap, or null, to a Handler as the obj of a Message. The decode mode is set through
 * a constructor or setDecodeType before execute, and it picks between a file path and a content
 * Uri. Both decoders first read only the image bounds, ask BitmapManipulatorUtil for an
 * inSampleSize, and then decode the pixels with that sample size.
 */
package com.solberix.tracker.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class BitmapDownloaderTask extends AsyncTask<Object, Void, Bitmap> {

    /**
     * Decode mode values; doInBackground treats PATH as a file path and any other value as a Uri.
     */
    public static final int PATH = 10, URI = 11;
    private Handler resultHandler;
    private int decodeType;

    public BitmapDownloaderTask(int type, Handler resultHandler){
        this.decodeType = type;
        this.resultHandler = resultHandler;
    }

    public BitmapDownloaderTask(Handler resultHandler){
        this.resultHandler = resultHandler;
        decodeType = PATH;
    }

    /**
     * Only affects a run if called before execute, because doInBackground reads the field when it
     * starts.
     */
    public void setDecodeType(int type) {
        this.decodeType = type;
    }

    /**
     * Expects params in this order: height, width, then the source, which is either a String path
     * or a Uri followed by a ContentResolver. The sizes go through toString, so an Integer or a
     * numeric String both work, and anything else throws NumberFormatException. Height comes first
     * here, but the decoders take width first, and the calls below pass them in that order.
     */
    @Override
    protected Bitmap doInBackground(Object... params) {
        int targetHeight = (Integer.valueOf(params[0].toString()));
        int targetWidth = (Integer.valueOf(params[1].toString()));
        if(decodeType == PATH){
            return decodeSampledBitmapFromResource((String)params[2], targetWidth, targetHeight);
        }else{
            return decodeBitmapFromUri((Uri)params[2], targetWidth, targetHeight, (ContentResolver)params[3]);
        }

    }

    /**
     * Runs on the UI thread after doInBackground; with no handler the bitmap is simply dropped.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        if (resultHandler != null) {
            Message message = resultHandler.obtainMessage();
            message.obj = result;
            resultHandler.sendMessage(message);
        }
    }

    public Bitmap decodeSampledBitmapFromResource(String path,
                                                  int reqWidth, int reqHeight) {
        // A null path, a missing file or an empty file (length 0) all fall through to a null
        // result.
        if(path != null){
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File file = new File(path);
            long imageFileLength = file.length();
            if(file.exists() && imageFileLength > 0){
                try{
                    BitmapFactory.decodeFile(path, options);
                    options.inSampleSize = BitmapManipulatorUtil.calculateInSampleSize(
                            options, reqWidth, reqHeight);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    return BitmapFactory.decodeFile(path, options);
                }catch(OutOfMemoryError e){
                    return null;
                }
            }
        }
        return null;
    }

    public Bitmap decodeBitmapFromUri(Uri uri,
                                      int reqWidth, int reqHeight, ContentResolver resolver) {
        Bitmap image = null;
        // An IOException from opening the Uri, such as a missing file, is swallowed and leaves
        // image null.
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            ParcelFileDescriptor parcelFileDescriptor =
                    resolver.openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            if(uri != null){
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                options.inSampleSize = BitmapManipulatorUtil.calculateInSampleSize(
                        options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            }
            // The descriptor is closed only after both decode passes have finished with it.
            parcelFileDescriptor.close();
        }catch(IOException e){}
        return image;
    }


}
