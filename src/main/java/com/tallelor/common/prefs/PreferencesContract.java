/*
 * Shared names for the preferences table, its content URI and MIME types, used by both the client
 * Preferences class and the provider so queries and the schema agree.
 */
package com.tallelor.common.prefs;

import android.content.ContentResolver;
import android.net.Uri;

abstract class PreferencesContract {

    final static String TABLE_NAME = "Prefs";
    final static String URI_PATH = "preferences";
    final static String TYPE          = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.edu.ndsu.cnse.utils.prefs.preference";
    final static String TYPE_MULTIPLE = ContentResolver.CURSOR_DIR_BASE_TYPE  + "/vnd.edu.ndsu.cnse.utils.prefs.preference";

    static Uri getBaseUri(String authority) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .appendPath(URI_PATH)
                .build();
    }

    /**
     * These names match the literal "lookup", "file" and "data" strings in Preferences selections,
     * so renaming one here requires changing those too.
     */
    public interface Columns {
        String ID    = "_id";
        String FILE  = "file";
        String KEY   = "lookup";
        String VALUE = "data";
    }
}
