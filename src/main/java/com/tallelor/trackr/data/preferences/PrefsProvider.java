/*
 * Supplies the content authority under which every Preference subclass opens its shared store.
 */
package com.tallelor.trackr.data.preferences;

import com.tallelor.common.prefs.PreferencesProvider;

public class PrefsProvider extends PreferencesProvider {

    public static final String AUTHORITY = "com.tallelor.itemtrackr.provider.prefs";

    @Override
    public String getAuthority() {
        return AUTHORITY;
    }

}
