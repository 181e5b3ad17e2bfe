/*
 * Turns Wi-Fi connection changes into a switch for link-loss alerts. While the connected network
 * matches a stored safe zone marked to disable alerts, each tracked peripheral's link-loss alert
 * duration is set to 0; otherwise each gets its item's own duration back. start registers for
 * network-state broadcasts and preference changes, loads the zone list and reads the current
 * network, and stop undoes both registrations. Each update recomputes isAlertingDisabled, and only
 * when the value flips does it push durations through PHBleServiceClient and notify the optional
 * Listener.
 */
package com.tallelor.itemtracker.preferences;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.tallelor.ble.service.PHBleServiceClient;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.common.DaggerAndroid;

import java.util.List;

import javax.inject.Inject;

public class WifiSafeZoneMonitor extends BroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Inject Preferences prefs;

    @Inject Context context;

    public WifiSafeZoneMonitor()
    {
        // Fields are injected here, so context and prefs are set before start uses them.
        DaggerAndroid.inject(this);
    }

    public interface Listener
    {
        void onWifiSafeZoneIsAlertingDisabledChange();
    }

    private boolean isStarted = false;
    private WifiManager wifiManager;
    /**
     * -1 means no connected network; updateIsAlertingDisabled skips matching for any negative id.
     */
    private int connectedNetworkId = -1;
    private List<WifiSafeZonePreference> preferenceList;
    /**
     * Result of the last update; only a change in it triggers setLinkLoss and the listener.
     */
    private boolean isAlertingDisabled;
    private Listener listener;

    public synchronized void start()
    {
        // Repeated start calls do nothing until stop, so the receiver and listener are each
        // registered once.
        if (!isStarted)
        {
            isStarted = true;
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            connectedNetworkId = -1;
            final IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(this, filter);
            prefs.registerOnChangeListener(this);
            // The zone list is loaded before the network is read, so the match made when the
            // network is read has a list to check.
            updatePreferences();
            updateConnectedWifiNetwork();
        }
    }

    /**
     * isAlertingDisabled is reset to false and each item's own duration is restored; start reads
     * the connected network again.
     */
    public synchronized void stop()
    {
        if (isStarted)
        {
            isStarted = false;
            wifiManager = null;
            context.unregisterReceiver(this);
            prefs.unregisterOnChangeListener(this);
            connectedNetworkId = -1;
            updateIsAlertingDisabled();
        }
    }

    public synchronized void setListener(final Listener listener)
    {
        this.listener = listener;
    }

    public synchronized boolean isAlertingDisabled()
    {
        return isAlertingDisabled;
    }

    private synchronized void updateIsAlertingDisabled()
    {
        final boolean wasAlertingDisabled = isAlertingDisabled;
        // Starting from false means that no network, or a network with no matching zone, leaves
        // alerts enabled.
        isAlertingDisabled = false;

        if (connectedNetworkId >= 0 && preferenceList != null)
        {
            for (WifiSafeZonePreference preference : preferenceList)
            {
                // The loop does not break, so if several entries share the id, the last one
                // decides.
                if (preference.getNetworkId() == connectedNetworkId)
                {
                    isAlertingDisabled = preference.shouldDisableAlerts();
                }
            }
        }

        // Only a flip sends BLE requests and the callback, so repeated broadcasts for the same
        // network send nothing.
        if (wasAlertingDisabled != isAlertingDisabled)
        {
            setLinkLoss();

            if (listener != null)
            {
                listener.onWifiSafeZoneIsAlertingDisabledChange();
            }
        }
    }

    private void setLinkLoss()
    {
        final List<String> trackedPeripherals = TrackrItem.getTrackedPeripherals();

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Calling the synchronized getter here works because Java locks are reentrant and the
        // callers already hold the instance lock.
        if (isAlertingDisabled())
        {
            for (String address : trackedPeripherals)
            {
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // A duration of 0 is what silences the alert on each device.
                PHBleServiceClient.requestSetLinkLossAlertDuration(context, device, 0);
            }
        }
        else
        {
            for (String address : trackedPeripherals)
            {
                final TrackrItem trackrItem = TrackrItem.getTrackrItem(address);
                // Each item's AlertSetting supplies the duration to restore.
                final TrackrItem.AlertSetting alertSetting = trackrItem.getAlertSetting();
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                PHBleServiceClient.requestSetLinkLossAlertDuration(context, device, alertSetting.getLinkLossDuration());
            }
        }
    }

    private synchronized void updatePreferences()
    {
        preferenceList = WifiSafeZonePreferences.get(context);
        updateIsAlertingDisabled();
    }

    private synchronized void updateConnectedWifiNetwork()
    {
        connectedNetworkId = -1;
        final WifiInfo currentWifi = wifiManager.getConnectionInfo();
        // getNetworkId returns -1 when no network is connected, which the update treats as no
        // match.
        connectedNetworkId = currentWifi.getNetworkId();
        updateIsAlertingDisabled();
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // The connection is read again through WifiManager instead of from the intent's
            // extras.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
            {
                updateConnectedWifiNetwork();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
    {
        // Only the "WifiSafeZonePrefs" key reloads the zone list; changes to other keys in the
        // shared file are ignored.
        if ("WifiSafeZonePrefs".equals(key))
        {
            updatePreferences();
        }
    }
}
