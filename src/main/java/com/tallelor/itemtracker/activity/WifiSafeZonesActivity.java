/*
 * Shows the stored Wi-Fi safe-zone preferences, one row per network with a switch that sets
 * whether alerts are disabled on it. On each resume, if Wi-Fi is on, every configured network on
 * the device that the store does not yet contain is added to WifiSafeZonePreferences. The adapter
 * is then refilled from that store and sorted by label, ignoring case. Switch changes in a row are
 * written straight back to the store through addOrUpdate, so the store, not the adapter, holds the
 * lasting state.
 */
package com.tallelor.itemtracker.activity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.data.preferences.wifi.WifiSafeZonePreference;
import com.tallelor.trackr.data.preferences.wifi.WifiSafeZonePreferences;

import java.util.Comparator;
import java.util.List;

public class WifiSafeZonesActivity extends AppCompatActivity {
    private static final String LOG_TAG = "WifiSafeZonesActivity";
    private TextView enableHeader;
    private ListView safeZoneNetworkListView;
    private PreferencesArrayAdapter safeZoneAdapter;
    private SafeZonesComparator comparator = new SafeZonesComparator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_safe_zones);
        enableHeader = findViewById(R.id.enable_header);
        safeZoneNetworkListView = findViewById(R.id.list);
        safeZoneAdapter = new PreferencesArrayAdapter(this, R.layout.adapter_wifi_safe_zones);
        safeZoneNetworkListView.setAdapter(safeZoneAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is cleared first because it is refilled on every resume; without this, each
        // return to the screen would list the entries again.
        safeZoneAdapter.clear();
        WifiManager wifiMgr = (WifiManager) TrackrApp.getAppContext().getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        // Networks are imported only while Wi-Fi is enabled; otherwise the list shows only what is
        // already stored.
        if(wifiMgr.isWifiEnabled()) {
            List<WifiConfiguration> list = wifiMgr.getConfiguredNetworks();
            for(WifiConfiguration item : list) {
                WifiSafeZonePreference pref = new WifiSafeZonePreference(item, null);
                // New preferences are added only when missing, so a stored entry and its alert
                // setting are not overwritten by the fresh one built from the configuration.
                if(!WifiSafeZonePreferences.get(this).contains(pref)) {
                    WifiSafeZonePreferences.addOrUpdate(pref, this);
                }
            }
        }
        safeZoneAdapter.addAll(WifiSafeZonePreferences.get(getApplicationContext()));
        safeZoneAdapter.sort(comparator);
        // The enable header appears only when there is at least one row beneath it.
        if(safeZoneAdapter.isEmpty()) {
            enableHeader.setVisibility(View.GONE);
        } else {
            enableHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds a row's label and switch in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        TextView label;
        Switch aSwitch;
    }

    private class PreferencesArrayAdapter extends ArrayAdapter<WifiSafeZonePreference> {

        PreferencesArrayAdapter(Context context, int res) {
            super(context, res);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final WifiSafeZonePreference pref = getItem(position);
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adapter_wifi_safe_zones, parent, false);
                holder = new ViewHolder();
                holder.label = convertView.findViewById(R.id.name_input);
                holder.aSwitch = convertView.findViewById(R.id.disable);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.label.setText(pref != null ? pref.getLabel() : getString(R.string.not_available));
            // The old listener is detached before setChecked, so restoring a recycled row's state
            // does not fire the previous row's listener and write that preference with the wrong
            // value.
            holder.aSwitch.setOnCheckedChangeListener(null);
            holder.aSwitch.setChecked(pref != null && pref.shouldDisableAlerts());
            holder.aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position was captured when the row was bound; if the adapter has since
                    // shrunk, for example after the clear in onResume, the toggle is only logged
                    // and nothing is saved.
                    if (position < safeZoneAdapter.getCount()) {
                        if (pref != null) {
                            pref.setShouldDisableAlerts(isChecked);
                            WifiSafeZonePreferences.addOrUpdate(pref, getApplicationContext());
                        }
                    } else {
                        if (Log.isLoggable(LOG_TAG, android.util.Log.DEBUG)) {
                            Log.d(LOG_TAG, "Index out of range");
                        }
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * Orders rows by label after lowercasing both sides, so "home" sorts before "Office" because
     * "home" is less than "office".
     */
    static class SafeZonesComparator implements Comparator<WifiSafeZonePreference> {

        @Override
        public int compare(WifiSafeZonePreference one, WifiSafeZonePreference two) {         //Lexicographical compare two items on the getLabel()
            return one.getLabel().toLowerCase().compareTo(two.getLabel().toLowerCase());
        }
    }
}
