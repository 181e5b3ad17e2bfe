/*
 * Serves the preferences table through a ContentProvider: a subclass names the authority, the
 * constructor maps <authority>/preferences to the whole table and <authority>/preferences/<number>
 * to one row, and each operation runs SQL through a SQLiteOpenHelper shared by every instance in
 * the process. Single-row URIs fold the row id into the selection and fall through to the table
 * path. Successful writes notify the resolver, with inserts and key-changing updates tagging the
 * URI with a lookup parameter that PreferencesObserver turns into the changed key.
 */
package com.tallelor.common.prefs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;

public abstract class PreferencesProvider extends ContentProvider {

    private static final String LOG_TAG = "PrefProvider";

    public interface UriCode {
        int PREFS = 1000;
        int PREF = 1001;
    }

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private Uri baseUri;
    /**
     * Static, so the first onCreate creates it with that provider's context and later instances
     * reuse it.
     */
    private static PreferencesDbHelper dbHelper;

    public PreferencesProvider() {
        // getAuthority is called during construction, so an implementation must return its value
        // without relying on subclass fields, which are not yet initialised.
        uriMatcher.addURI(getAuthority(), PreferencesContract.URI_PATH, UriCode.PREFS);
        uriMatcher.addURI(getAuthority(), PreferencesContract.URI_PATH + "/#", UriCode.PREF);
    }

    @Override
    public boolean onCreate() {
        if(dbHelper == null){
            dbHelper = new PreferencesDbHelper(getContext());
        }
        return true;
    }

    public static String getDbName() {
        return PreferencesDbHelper.DB_NAME;
    }

    /**
     * Defines a content authority, which should be unique for the application (provider may be
     * shared, but only by one authority). It makes sense to use package name here.
     * @return Content authority (used for the application internal provider)
     */
    public abstract String getAuthority();

    /**
     * Cached after the first call; insert uses it to build the row URIs it returns.
     */
    public Uri getBaseUri() {
        if (baseUri == null) {
            baseUri = PreferencesContract.getBaseUri(getAuthority());
        }
        return baseUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            case UriCode.PREF:
                boolean hasSelection = selection != null && !selection.isEmpty();
                // The row id becomes the first placeholder and any caller selection is wrapped in
                // parentheses; for .../preferences/7 with selection "file=?" and arguments
                // ["main"], the query becomes "_id=? AND (file=?)" with ["7", "main"].
                selection = PreferencesContract.Columns.ID + "=?" + (hasSelection ? " AND (" + selection + ")" : "");
                String[] newArgs;
                if(selectionArgs == null) {
                    newArgs = new String[1];
                } else if (hasSelection) {
                    newArgs = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, newArgs, 1, newArgs.length - 1);
                } else {
                    newArgs = new String[1];
                }
                newArgs[0] = Long.toString(ContentUris.parseId(uri));
                selectionArgs = newArgs;
            // The single-row case has no break and continues here with its rewritten selection and
            // arguments.
            case UriCode.PREFS:
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "query, '" + selection + "', " + Arrays.toString(selectionArgs));
                }
                return db.query(PreferencesContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        }
        // Unmatched URIs give a null cursor rather than an exception.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // The table URI gets the directory MIME type and a single-row URI the item type; anything
        // else gives null.
        switch (uriMatcher.match(uri)) {
            case UriCode.PREFS:
                return PreferencesContract.TYPE_MULTIPLE;
            case UriCode.PREF:
                return PreferencesContract.TYPE;
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri insertUri = null;
        // Only the table URI accepts inserts; any other URI returns null without touching the
        // database or notifying.
        switch (uriMatcher.match(uri)) {
            case UriCode.PREFS:
                if(Log.isLoggable(LOG_TAG, Log.DEBUG)){
                    Log.d(LOG_TAG, "insert, " + values.toString());
                }
                // SQLiteDatabase.insert returns -1 when the row is rejected, for example a
                // duplicate file and lookup pair, and that -1 still goes into the returned and
                // notified URI; Preferences.forceDefault reads it to tell the insert failed.
                long rowId = db.insert(PreferencesContract.TABLE_NAME, null, values);
                insertUri = ContentUris.withAppendedId(getBaseUri(), rowId);

                if(values.containsKey(PreferencesContract.Columns.KEY)) {
                    //if there is a "lookup" column, append the query parameter
                    insertUri = insertUri.buildUpon()
                            .appendQueryParameter("lookup", values.getAsString(PreferencesContract.Columns.KEY)).build();
                }
        }
        if(insertUri != null && getContext() != null){
           ContentResolver resolver = getContext().getContentResolver();
            if(resolver != null){
                resolver.notifyChange(insertUri, null);
            }
        }
        return insertUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletions = 0;
        switch (uriMatcher.match(uri)) {
            case UriCode.PREF:
                boolean hasSelection = selection != null && !selection.isEmpty();
                selection = PreferencesContract.Columns.ID + "=?" + (hasSelection ? " AND (" + selection + ")" : "");
                String[] newArgs;
                if(selectionArgs == null) {
                    newArgs = new String[1];
                } else if (hasSelection) {
                    newArgs = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, newArgs, 1, newArgs.length - 1);
                } else {
                    newArgs = selectionArgs;
                }
                newArgs[0] = Long.toString(ContentUris.parseId(uri));
                selectionArgs = newArgs;
            case UriCode.PREFS:
                deletions = db.delete(PreferencesContract.TABLE_NAME, selection, selectionArgs);
        }

        // Observers are told only when rows were actually removed, with the caller's URI as given,
        // so no lookup parameter is added here.
        if(deletions > 0 && getContext() != null) {
            ContentResolver resolver = getContext().getContentResolver();
            if(resolver != null){
                resolver.notifyChange(uri, null);
            }
        }
        return deletions;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updates = 0;
        switch (uriMatcher.match(uri)) {
            case UriCode.PREF:
                boolean hasSelection = selection != null && !selection.isEmpty();
                selection = PreferencesContract.Columns.ID + "=?" + (hasSelection ? " AND (" + selection + ")" : "");
                String[] newArgs;
                if(selectionArgs == null) {
                    newArgs = new String[1];
                } else if (hasSelection) {
                    newArgs = new String[selectionArgs.length + 1];
                    System.arraycopy(selectionArgs, 0, newArgs, 1, newArgs.length - 1);
                } else {
                    newArgs = new String[1];
                }
                newArgs[0] = Long.toString(ContentUris.parseId(uri));
                selectionArgs = newArgs;
            case UriCode.PREFS:
                if(Log.isLoggable(LOG_TAG,Log.DEBUG)){
                    Log.d(LOG_TAG, "update, '" + selection + "', " + Arrays.toString(selectionArgs) + ", " + values);
                }
                updates = db.update(PreferencesContract.TABLE_NAME, values, selection, selectionArgs);
        }

        // Updates that change the key tag the notification with the new key; otherwise the
        // caller's URI passes through unchanged, which is how Editor.apply's lookup parameter
        // reaches observers while forceLong's plain URI carries none.
        if(updates > 0) {
            if(values.containsKey(PreferencesContract.Columns.KEY)){
                //if lookup is updated, append the lookup parameter to the uri
                uri = uri.buildUpon().appendQueryParameter("lookup",
                        values.getAsString(PreferencesContract.Columns.KEY)).build();
            }
            if(getContext() != null) {
                ContentResolver resolver = getContext().getContentResolver();
                if(resolver != null){
                    resolver.notifyChange(uri, null);
                }
            }
        }
        return updates;
    }
}
