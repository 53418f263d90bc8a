/*
 * Serves local files under a content URI so a picker result can carry them. uriFor appends the
 * file's absolute path to the authority, and getType and openFile read that same path back, so the
 * two must stay in step. Every open is read-only whatever mode is asked, and query, insert, delete
 * and update do nothing.
 */
package com.cydatro.run;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/** The device's part in a pick: serves a file as a content URI, its type from its name. */
public class PickedFiles extends ContentProvider {
    /**
     * Must match the authority the provider is registered under, which ScriptPlayer's pick does
     * with this constant.
     */
    public static final String AUTHORITY = "picked.files";

    public static Uri uriFor(File file) {
        return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
    }

    @Override
    public String getType(Uri uri) {
        // Guessed from the path's extension alone, so "/tmp/a.png" gives image/png and an unknown
        // extension gives null.
        return URLConnection.guessContentTypeFromName(uri.getPath());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
