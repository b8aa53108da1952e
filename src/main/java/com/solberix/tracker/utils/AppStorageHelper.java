/*
 * Writes a byte array to a file in the app's cache and returns a Result that holds either a
 * FileProvider content URI plus the file path, or the text of the exception that stopped the
 * write. attemptStoreToCacheFile uses the internal cache when canAllocateSpace reports room for
 * it. Otherwise it falls back to the external cache when that is mounted and has room. Any failure
 * is wrapped in an error Result through createErrorResult.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class AppStorageHelper {

    /**
     * I/O problems never escape: each exception inside the try becomes an error Result whose
     * message is the exception's toString. A null data array throws at data.length, which sits
     * before the try.
     */
    public static Result attemptStoreToCacheFile(String fileName, byte[] data) {
        Result storeResult;
        Context context = CommonUtils.getCommonContext();
        int dataSize = data.length;
        try {

            File cacheFile;
            // The internal cache is preferred; the external cache is tried only when the internal
            // storage lacks allocatable space.
            if (canAllocateInternalCacheSpace(dataSize)) {
                cacheFile = new File(context.getCacheDir(), fileName);
            } else if (isExternalStorageWritable() && canAllocateExternalCacheSpace(dataSize)) {
                cacheFile = new File(context.getExternalCacheDir(), fileName);
            } else {
                // no space available; opening the stream below fails and yields an error result
                cacheFile = null;
            }
            // A file with the same name is overwritten. The content URI is built only after the
            // bytes are written, and try-with-resources closes the stream after the Result is
            // built.
            try (FileOutputStream cacheOutStream = new FileOutputStream(cacheFile)) {
                cacheOutStream.write(data);

                Uri outputUri = FileProvider.getUriForFile(context, "com.solberix.tracker.lite.fileprovider", cacheFile);
                storeResult = Result.successResultBuilder(outputUri, cacheFile.getPath());
            }

        } catch (Exception e) {
            storeResult = createErrorResult(e.toString());
        }
        return storeResult;
    }

    private static boolean canAllocateInternalCacheSpace(long spaceRequired) {
        return canAllocateSpace(spaceRequired, STORAGE_TYPE.INTERNAL);
    }

    private static boolean canAllocateExternalCacheSpace(long spaceRequired) {
        return canAllocateSpace(spaceRequired, STORAGE_TYPE.EXTERNAL);
    }

    /**
     * Before Android O no check is made and this always returns true, so the caller writes to the
     * internal cache. From O on, StorageManager reports how many bytes it could allocate on the
     * volume: the default UUID for internal storage, or the volume holding the external cache
     * directory. An IOException counts as no space.
     */
    private static boolean canAllocateSpace(long spaceRequired, STORAGE_TYPE storageType) {
        boolean canAllocate = true;
        Context context = CommonUtils.getCommonContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                long allocatableBytes;
                if (storageType == STORAGE_TYPE.INTERNAL) {
                    allocatableBytes = storageManager.getAllocatableBytes(StorageManager.UUID_DEFAULT);
                } else {
                    // requireNonNull throws NullPointerException when the external cache directory
                    // is unavailable; that is not an IOException, so it escapes here and is caught
                    // in attemptStoreToCacheFile.
                    allocatableBytes = storageManager.getAllocatableBytes(storageManager.getUuidForPath(Objects.requireNonNull(context.getExternalCacheDir())));
                }
                // The comparison is strict, so 1000 allocatable bytes reject 1000 bytes of data.
                canAllocate = allocatableBytes > spaceRequired;
            } catch (IOException ioException) {
                canAllocate = false;
            }
        }
        return canAllocate;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        // Only MEDIA_MOUNTED passes; a read-only mount reports a different state and fails the
        // check.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static Result createErrorResult(String errorMessage) {
        return Result.errorResultBuilder(errorMessage);
    }

    private enum STORAGE_TYPE {
        INTERNAL, EXTERNAL
    }

    /**
     * Built only by the two factory methods and has no setters; on success errorMessage stays
     * empty, and on failure the URI stays null and the path empty.
     */
    public static class Result {
        private Uri outputFileUri = null;
        private String errorMessage = "";
        private String filePath = "";
        private Boolean isSuccessful = false;

        private Result() {

        }

        public static Result successResultBuilder(Uri fileUri, String outputFilePath) {
            Result res = new Result();
            res.outputFileUri = fileUri;
            res.filePath = outputFilePath;
            res.isSuccessful = true;
            return res;
        }

        public static Result errorResultBuilder(String errorMessage) {
            Result res = new Result();
            res.errorMessage = errorMessage;
            res.isSuccessful = false;
            return res;
        }

        public Uri getOutputFileUri() {
            return outputFileUri;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isSuccessful() {
            return isSuccessful;
        }

        public String getFilePath()
        {
            return filePath;
        }
    }

}
