package com.solberix.tracker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Lets the camera app write a captured photo into the app's private files. Whatever is opened
 * through CONTENT_URI is the file selectedNewImage.jpg in getFilesDir(), which the screens read
 * back after the capture.
 */
public class ImageFileContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.solberix.tracker.lite.imagefileprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/selectedNewImage.jpg");
    private static final String FILE_NAME = "selectedNewImage.jpg";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Modes as for ParcelFileDescriptor.parseMode: "w" creates or truncates the file, "r" reads
     * it.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), FILE_NAME);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
