/*
 * Keeps one image file in the app's cache under shared/ and hands it to other apps through content
 * URIs, so they can read it without access to the cache itself. getSharedFilePath names the file
 * for whoever writes it, getSharedFileUri gives the address to put in an intent, and openFile and
 * query answer the app that receives it; insert, delete and update all throw.
 */
package com.altero.pugpig.sharing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the one file the program shares with other apps, read-only.
 */
public class FileSharingProvider extends ContentProvider {
    static final String FileName = "shared_image";

    public static String getSharedFilePath() {
        // With no application context there is no path, so callers have to check for null before
        // writing.
        if (Application.context() == null) return null;
        File folder = new File(Application.context().getCacheDir(), "shared");
        // The folder is made on first use; if it neither exists nor can be made, the path is null
        // as well.
        return folder.isDirectory() || folder.mkdirs() ? new File(folder, FileName).getPath() : null;
    }

    public static Uri getSharedFileUri() {
        // The authority is the package name plus .filesharing, so the URI reaches this provider
        // only if it is registered under that authority.
        return Uri.parse("content://" + Application.context().getPackageName() + ".filesharing/" + FileName);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = getSharedFilePath();
        // Only the last path segment is checked, and the file opens read-only whatever mode is
        // asked for.
        if (path == null || !FileName.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        String path = getSharedFilePath();
        // File.length gives 0 for a file not yet written, so the single row can report a size of
        // 0.
        if (path != null) cursor.addRow(new Object[] {FileName, new File(path).length()});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
