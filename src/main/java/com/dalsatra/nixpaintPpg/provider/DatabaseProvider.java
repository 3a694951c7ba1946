/*
 * Exposes the app's database tables through a content provider, where the last path segment of
 * each URI names the table. Every operation gets its database from the helper assigned in
 * onCreate. Every successful write calls notifyChange on the request URI, and query registers its
 * cursor on that URI, so open cursors hear about later writes. bulkInsert accepts only two table
 * names and writes all of its rows in one transaction.
 */
package com.dalsatra.nixpaintPpg.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class DatabaseProvider extends ContentProvider {
    /**
     * Assigned in onCreate; every operation reads the database through it, so no call can run
     * before onCreate.
     */
    InteriorDatabase helper;
    private final static String TAG = DatabaseProvider.class.getCanonicalName();
    @Override
    public boolean onCreate() {
        helper = InteriorDatabase.getInstance(getContext().getApplicationContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = helper.getDatabase();
        Cursor cursor;
        cursor = database.query(true,uri.getLastPathSegment(),projection,selection,selectionArgs,null,null, sortOrder, null);
        // Registers the cursor on this URI, so a notifyChange from a write to the same URI tells
        // its observers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = helper.getDatabase();
        int count = 0;
        String table = uri.getLastPathSegment();
        try {
            count = database.update(table,values,selection,selectionArgs);
            // Observers are notified only if the update did not throw; a failure is logged and
            // rethrown to the caller.
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage(),e);
            throw e;
        }
        return count;
    }

    @Override
    public int bulkInsert (Uri uri, ContentValues[] values) {
        // allows for multiple sets of values to be commit as one transaction
        String table = null;
        // Only these two table names are accepted; any other segment returns -1 without touching
        // the database.
        if (uri.getLastPathSegment().equals("library_list")) {
            table = "library_list";
        } else if (uri.getLastPathSegment().equals("schemes_list")) {
            table = "schemes_list";
        }
        if (table == null) {
            return -1;
        }
        SQLiteDatabase database = helper.getDatabase();
        // setTransactionSuccessful before endTransaction commits all the inserts together;
        // endTransaction without that mark rolls them back.
        database.beginTransaction();
        for (ContentValues value : values) {
            // The result of each insert is not checked, so the method returns the length of the
            // array passed in.
            database.insert(table,null,value);
        }
        database.setTransactionSuccessful();
        database.endTransaction();
        getContext().getContentResolver().notifyChange(uri, null);
        return values.length;
    }

    @Override
    public Uri insert(Uri uri, final ContentValues values) {
        SQLiteDatabase database = helper.getDatabase();
        // -1 is both SQLiteDatabase.insert's failure result and the value left when an exception
        // is caught, so either case returns null without notifying.
        long row = -1;
        String table = uri.getLastPathSegment();
        try {
            row = database.insert(table, null,values);
        } catch (Exception e) {
            Log.e(TAG,e.getMessage(),e);
        }
        if (row != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            // For example, row 7 inserted through .../library_list returns .../library_list/7.
            return ContentUris.withAppendedId(uri,row);
        } else {
            return null;
        }

    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = helper.getDatabase();
        String table = uri.getLastPathSegment();
        int count = 0;
        try {
            // Unlike update, an exception here is logged and swallowed, which returns 0 and skips
            // the notification.
            count = database.delete(table,selection,selectionArgs);
            getContext().getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(),e);
        }
        return count;
    }
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
