package com.tallelor.common.prefs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tallelor.common.Log;

import java.util.HashMap;
import java.util.Map;

public class Preferences {

    private static final String LOG_TAG = "Preferences";

    /**
     * Package-private so PreferencesObserver can reach the content resolver and the provider
     * authority behind this object.
     */
    final Context context;
    final String  authority;
    /**
     * Stored in the file column of every row this object reads or writes, keeping its keys apart
     * from other files under the same authority.
     */
    private final String  fileName;

    public Preferences(Context context, String authority, String fileName)
    {
        this.context   = context;
        this.authority = authority;
        this.fileName  = fileName;
    }

    public Editor edit()
    {
        return new Editor();
    }

    /**
     * Dumps every row under the authority across all files, one bracketed row per line, e.g. {[_id
     * : 1, file : f, lookup : k, data : 1, ]} for a single row; the passed context supplies the
     * resolver, not the field.
     */
    public String getTableContents(Context context) {
        ContentResolver resolver = context.getContentResolver();

        StringBuilder tableContents = new StringBuilder();

        Cursor cursor = resolver.query(PreferencesContract.getBaseUri(authority), null, null, null, null, null );

        tableContents.append("{");
        while (cursor.moveToNext()) {
            tableContents.append("[");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                tableContents.append(cursor.getColumnName(i))
                        .append(" : ")
                        .append(cursor.getString(i))
                        .append(", ");
            }
            tableContents.append("]")
                    .append(System.lineSeparator());
        }

        tableContents.append("}");

        cursor.close();
        return tableContents.toString();
    }

    public boolean getBoolean(String key, boolean defVal)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(PreferencesContract.getBaseUri(authority),
                new String[]{ PreferencesContract.Columns.VALUE },
                PreferencesContract.Columns.KEY +   "=? AND " +
                        PreferencesContract.Columns.FILE.toString() + "=?",
                new String[]{ key, fileName },
                null);

        if (cursor != null) {
            String value = "";
            try {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                    // Editor.putBoolean stores "1" or "0"; any integer above zero reads as true,
                    // so "-3" gives false, while a non-integer such as "yes" is logged and the
                    // default returned.
                    defVal = Integer.parseInt(value) > 0 ? true : false;
                }
            } catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "Corrupted preference value, " + value + " for key, " + key + ". Returning the default value.");
            } finally {
                cursor.close();
            }
        }

        return defVal;
    }

    public long getLong(String key, long defVal)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(PreferencesContract.getBaseUri(authority),
                new String[]{ PreferencesContract.Columns.VALUE },
                PreferencesContract.Columns.KEY +   "=? AND " +
                        PreferencesContract.Columns.FILE.toString() + "=?",
                new String[]{ key, fileName },
                null);
        if (cursor != null) {
            String value = "";
            try {
                if(cursor.moveToFirst()) {
                    value = cursor.getString(0);
                    // A missing row or null cursor leaves defVal untouched; a value written by
                    // putFloat, such as "1.5", fails Long.parseLong and also yields the default.
                    defVal = Long.parseLong(value);
                }
            } catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "Corrupted preference value, " + value + " for key, " + key + ". Returning the default value.");
            } finally {
                cursor.close();
            }
        }

        return defVal;
    }

    public float getFloat(String key, float defVal)
    {
        float returnVal = defVal;
        // A null default lets a missing row be told apart from a stored value; floats share the
        // text form written by putString.
        String value = getString(key, null);
        if (value != null) {
            try {
                returnVal = Float.parseFloat(value);
            } catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "Corrupted preference value, " + value + " for key, " + key + ". Returning the default value.");
            }
        }
        return returnVal;
    }

    // Force set the long value IFF the currentValue matches the value we think it is.
    public boolean forceLong(String key, long currentValue, long newValue) {
        boolean updated = false;
        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = PreferencesContract.getBaseUri(authority);
        ContentValues values = new ContentValues();
        values.put(PreferencesContract.Columns.VALUE, Long.toString(newValue));
        // Compare-and-set: with "5" stored, forceLong(k, 5, 6) writes "6" and returns true, and a
        // second caller still expecting 5 matches no row and gets false. The plain base URI has no
        // lookup parameter, so observers see this change with a null key.
        if (contentResolver.update(uri, values, "lookup=? AND file=? AND data=?",
                new String[]{key, fileName, Long.toString(currentValue)}) > 0) {

            updated = true;

        }

        return updated;
    }

    // Inserts a new row holding the given value for the key
    public boolean forceDefault(String key, long defaultValue) {
        boolean updated = false;
        ContentResolver contentResolver = context.getContentResolver();

        Uri uri = PreferencesContract.getBaseUri(authority);
        ContentValues values = new ContentValues();
        values.put(PreferencesContract.Columns.FILE, fileName);
        values.put(PreferencesContract.Columns.KEY,  key);
        values.put(PreferencesContract.Columns.VALUE,  defaultValue);
        // The unique index on file and lookup makes this insert fail when the key already exists;
        // the provider then builds its URI from row id -1, parseId gives -1 and false is returned,
        // so true means a first write.
        Uri resultUri = contentResolver.insert(uri, values);
        if (resultUri != null) {
            long id = ContentUris.parseId(resultUri);
            if (id >= 0) {
                updated = true;
            }
        }

        return updated;
    }

    public String getString(String key, String defVal)
    {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(PreferencesContract.getBaseUri(authority),
                                              new String[]{ PreferencesContract.Columns.VALUE },
                                              PreferencesContract.Columns.KEY +   "=? AND " +
                                              PreferencesContract.Columns.FILE.toString() + "=?",
                                              new String[]{ key, fileName },
                                              null);

        if (cursor != null) {
            try {
                if(cursor.moveToFirst()) {
                    defVal = cursor.getString(0);
                }
            } catch (Exception exc) {
                Log.w(LOG_TAG, "Corrupted preference value, " + defVal + " for key, " + key + ". Returning the default value.");
            } finally {
                cursor.close();
            }
        }

        return defVal;
    }

    public class Editor
    {
        /**
         * Pending writes keyed by preference key; a later put for the same key replaces the
         * earlier one, so only the last value per key reaches apply.
         */
        private final Map<String, ContentValues> updates = new HashMap<>();

        public void apply()
        {
            int size;
            String[] uriKeys;
            ContentValues[] updateValues;
            // The batch is copied and cleared under the lock, so puts made during the provider
            // calls below go into the next apply rather than being lost or written twice.
            synchronized(this)
            {
                size = updates.size();
                uriKeys = new String[size];
                updateValues = new ContentValues[updates.size()];
                int index = 0;
                for(Map.Entry<String, ContentValues> update : updates.entrySet())
                {
                    uriKeys[index]      = update.getKey();
                    updateValues[index] = update.getValue();
                    ++index;
                }
                updates.clear();
            }

            ContentResolver contentResolver = context.getContentResolver();
            Uri baseUri = PreferencesContract.getBaseUri(authority);

            // One argument array serves every key: slot 0 is overwritten each pass while the file
            // name stays in slot 1.
            String[] selectionArguments = new String[]{ null, fileName };

            for(int index = 0; index < size; ++index)
            {
                selectionArguments[0] = uriKeys[index];
                // UriMatcher ignores the lookup query parameter, but the provider carries it into
                // its change notification, letting observers report which key changed; keys are
                // processed in HashMap order, not put order.
                if(contentResolver.update(baseUri.buildUpon()
                                .appendQueryParameter("lookup", uriKeys[index]).build(),
                        updateValues[index],
                        "lookup=? AND file=?",
                        selectionArguments) < 1) {
                    //since update returns 0 when there are no rows that match
                    //the WHERE condition, lets insert instead

                    updateValues[index].put(PreferencesContract.Columns.KEY, uriKeys[index]);
                    // The insert needs the key and file columns that the update took from its
                    // selection; the provider then tags its notification URI with the key from
                    // these values.
                    updateValues[index].put(PreferencesContract.Columns.FILE, fileName);
                    contentResolver.insert(baseUri, updateValues[index]);
                }
            }
        }

        public synchronized void putBoolean(String key, boolean value)
        {
            ContentValues valueMap = new ContentValues();
            valueMap.put(PreferencesContract.Columns.VALUE, value ? "1" : "0");
            updates.put(key, valueMap);
        }

        public synchronized void putLong(String key, long value)
        {
            ContentValues valueMap = new ContentValues();
            valueMap.put(PreferencesContract.Columns.VALUE, Long.toString(value));
            updates.put(key, valueMap);
        }

        public synchronized void putFloat(String key, float value)
        {
            // The monitor is re-entrant, so the synchronized putString call does not block while
            // this method holds the lock.
            putString(key, Float.toString(value));
        }

        public synchronized void putString(String key, String value)
        {
            ContentValues valueMap = new ContentValues();
            valueMap.put(PreferencesContract.Columns.VALUE, value);
            updates.put(key, valueMap);
        }
    }
}
