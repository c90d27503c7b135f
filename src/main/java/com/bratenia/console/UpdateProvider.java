/*
 * Serves a file from the app's cache directory to the package installer through a content URI.
 * Only openFile and getType do real work; query, insert, update and delete return null or zero and
 * change nothing.
 */
package com.bratenia.console;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Hands the downloaded update in the cache folder to the package installer
// (content://com.bratenia.console.updates/update.apk).
public class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI's last path segment names the file inside the cache directory.
        File f = new File(getContext().getCacheDir(), uri.getLastPathSegment());
        // The file is opened read-only whatever mode the caller passes.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Every URI reports the APK MIME type, which matches the type on the installer intent.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
}
