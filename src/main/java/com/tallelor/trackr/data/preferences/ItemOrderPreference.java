/*
 * Persists a user-chosen item order as one comma-joined string of tracker ids.
 */
package com.tallelor.trackr.data.preferences;

import android.content.Context;
import android.text.TextUtils;

import com.tallelor.common.prefs.Preferences;
import com.tallelor.trackr.TrackrItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ItemOrderPreference extends com.tallelor.trackr.data.preferences.Preference {


    public static final String KEY = "item_order";
    public static final String DEFAULT_VALUE = "";
    private static final String[] KEYS = {KEY};

    public ItemOrderPreference(Context context) {
        super(context);
    }

    public void setOrder(List<TrackrItem> items) {
        List<String> ids = new ArrayList<>();
        for (TrackrItem item : items) {
            ids.add(item.getTrackrId());
        }
        // Ids "a", "b" and "c" become "a,b,c"; an empty list stores "", which getOrder reports as
        // null.
        String value = TextUtils.join(",", ids);
        set(value);
    }


    public List<String> getOrder() {
        String value = preferences.getString(KEY, DEFAULT_VALUE);
        if (!value.isEmpty()) {
            // "a,b,c" splits back into three ids; the list from Arrays.asList is fixed-size, so
            // callers cannot add to it or remove from it.
            return Arrays.asList(TextUtils.split(value, ","));
        } else {
            return null;
        }
    }

    public void set(String value) {
        Preferences.Editor editor = preferences.edit();
        editor.putString(KEY, value);
        editor.apply();
    }

    /**
     * Limits PreferenceObserver notifications for this preference to changes of "item_order".
     */
    @Override
    public String[] getMonitoredKeys() {
        return KEYS;
    }
}
