/*
 * Maps a content URI to a file in the app's external cache folder by its last path segment and
 * opens it read-only. UpdateAPKManager.install builds such a URI for a downloaded package and
 * grants the installer read access to it. The query, type, insert, delete and update calls return
 * null or 0.
 */
package com.BraraFen.Android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the app update that UpdateAPKManager downloaded into the external cache folder,
 * read-only, to the system installer. Nothing else in it does anything.
 */
public class ApkProvider extends ContentProvider {
    /**
     * Must match the authority in the URI that UpdateAPKManager.install builds.
     */
    static final String AUTHORITY = "com.BraraFen.Android.apk";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the last segment counts, so a URI ending in /game.apk opens game.apk straight in
        // the cache folder, whatever comes before it. A missing file makes open throw
        // FileNotFoundException.
        File apk = new File(getContext().getExternalCacheDir(), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
