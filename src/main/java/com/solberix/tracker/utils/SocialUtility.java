/*
 * Groups helpers for the social features: JSON-to-map delegation, UTC timestamp parsing, short
 * relative-time labels, a fixed age filter list, square image cropping, a no-internet dialog and
 * building JPEG streams for upload. Cropping writes its output into the static croppedBitmap
 * instead of returning it, so every caller shares that one slot until resetCroppedBitmap clears
 * it. generateStreamToUpload uses the same size type numbers as S3ImageUploader: 2 is the largest,
 * 1 is middle and anything else is smallest.
 */
package com.solberix.tracker.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ParseException;

import com.solberix.tracker.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class SocialUtility {

    /**
     * Holds the last crop result; it is null after a null input, a failed crop or a reset.
     */
    public static Bitmap croppedBitmap;

    public static Map<Object, Object> getMapOfJSonObject(JSONObject jsonObject) {
        return CommonUtils.getMapOfJSonObject(jsonObject);
    }

    public static Map<String, String> getMapOfJSonInStringKeys(JSONObject dataObj) {
        return CommonUtils.getMapOfJSonInStringKeys(dataObj);
    }

    public static Date convertStringTimeToDate(String timestamp) {
        Date date = null;

        // A trailing "Z" becomes " GMT" so the string matches the quoted ' GMT' literal in the
        // pattern, and the parse is fixed to UTC; a string that does not parse gives null.
        String dateStr = timestamp.replace("Z", " GMT");
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss' GMT'");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            date = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String shortened_displayTimeFromTime(Date date) {
        // displays something like, 5d :  2w : 9w : 1m : 15m : 1h : 8h : 24h : 1d : 6d
        if (date == null) {
            return "";
        }

        String text = "";

        Date curDate = new Date();
        // The difference is positive for past dates.
        long diff = curDate.getTime() - date.getTime();

        long diffSeconds = diff / 1000;
        long val;

        // Picks the largest unit whose threshold is met and truncates. For example, 90,000 seconds
        // reaches the day threshold of 86,400 and gives "1d", while 5,400 seconds gives "1h".
        if (diffSeconds >= 7 * 24 * 60 * 60) {
            val = diffSeconds / (7 * 24 * 60 * 60);
            text = "w";
        } else if (diffSeconds >= 24 * 60 * 60) {
            val = diffSeconds / (24 * 60 * 60);
            text = "d";
        } else if (diffSeconds >= 60 * 60) {
            val = diffSeconds / (60 * 60);
            text = "h";
        } else if (diffSeconds >= 60) {
            val = diffSeconds / (60);
            text = "m";
        } else {
            val = diffSeconds;
            text = "s";
        }

        // now if val is a negative number, set the val to 0.
        val = val < 0 ? 0 : val;

        text = val + text;

        return text;
    }


    /**
     * Builds a new list on each call, so callers may modify it; the four ranges stay in ascending
     * order.
     */
    public static ArrayList<String> ageFiltersValues() {
        ArrayList<String> list = new ArrayList<>();
        list.add("13-17");
        list.add("18-24");
        list.add("25-34");
        list.add("35+");
        return list;
    }

    //=============================================================================
    // Generating Bitmaps for image servers
    //=============================================================================
    public static void getCroppedImage(Bitmap bmp, Matrix matrix, float viewWidth, float viewHeight, float scaledBitmapWidth) {
        CustomLogger.saveLog("UtilitiesHelper->getCroppedImage start ");
        if (bmp != null) {
            CustomLogger.saveLog("UtilitiesHelper->bitmap not null ");
            float[] matrixValues = new float[9];
            matrix.getValues(matrixValues);
            float matrixTransX = matrixValues[Matrix.MTRANS_X];
            float matrixTransY = matrixValues[Matrix.MTRANS_Y];
            CustomLogger.saveLog("UtilitiesHelper->createBitmap +");
            // The crop origin undoes the matrix translation in bitmap pixels; for example, scale 2
            // and translation -100 give startX 50.
            int startX = (int) (-matrixTransX / scaledBitmapWidth);
            // Subtracting half the extra view height places the crop square at the vertical center
            // of the view.
            int startY = (int) (-(matrixTransY - (viewHeight - viewWidth) / 2) / scaledBitmapWidth);
            int width = (int) (viewWidth / scaledBitmapWidth);
            // Height is taken from viewWidth as well, so the crop is always square; a 400-wide
            // view at scale 2 gives 200 by 200.
            int height = (int) (viewWidth / scaledBitmapWidth);
            try {
                // createBitmap throws when the rectangle reaches outside the source, and that case
                // leaves croppedBitmap null.
                croppedBitmap = Bitmap.createBitmap(bmp, startX, startY, width, height, null, true);
            } catch (Exception e) {
                croppedBitmap = null;
            }
            CustomLogger.saveLog("UtilitiesHelper->createBitmap -");
        } else {
            croppedBitmap = null;
        }
        CustomLogger.saveLog("UtilitiesHelper->getCroppedImage end ");
    }

    /**
     * Display Dialog for Internet
     *
     */
    public static void showNoInternetDialog(Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(context.getString(R.string.no_internet_text));
        // A null listener means OK only dismisses the dialog.
        alertDialog.setPositiveButton(context.getString(R.string.button_ok),
                null);
        alertDialog.create().show();
    }

    public static void resetCroppedBitmap()
    {
        croppedBitmap = null;
    }


    public static ByteArrayInputStream generateStreamToUpload (int sizeType,
                                                               Bitmap originalBitmap)
    {
        ByteArrayInputStream result = null;
        Bitmap scaledImage = null;

        // 196 is the target for every type other than 1 or 2.
        int bmpSize = 196;

        switch ( sizeType )
        {
            case 2: bmpSize = 1280; break;
            case 1: bmpSize = 640;  break;
        }

        scaledImage = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(originalBitmap, bmpSize, bmpSize);

        // If scaling fails, the method returns null rather than an empty stream.
        if (scaledImage != null)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 gives the least JPEG loss at the cost of a larger upload.
            scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();

            result = new ByteArrayInputStream(bitmapdata);

            // The bytes have already been copied into bitmapdata, so the scaled bitmap can be
            // recycled without affecting the returned stream.
            scaledImage.recycle();

            scaledImage = null;
        }

        return result;
    }
}
