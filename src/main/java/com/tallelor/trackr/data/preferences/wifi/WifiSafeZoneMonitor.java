/*
 * Tracks whether the wifi network the device is connected to is a saved safe zone that turns
 * alerts off. start registers this receiver for network state broadcasts and this listener with
 * the preference observer, then loads the saved list and reads the current network id. Each
 * broadcast or preference change recomputes the disabled flag from these two inputs. When the flag
 * flips, a link loss alert duration is requested for every tracked peripheral and the single
 * listener is told. Members touched from several paths are guarded by the monitor's lock through
 * synchronized methods.
 */
package com.tallelor.trackr.data.preferences.wifi;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.tallelor.ble.service.PHBleServiceClient;
import com.tallelor.common.TrackrApp;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.preferences.Preference;
import com.tallelor.trackr.data.preferences.PreferenceObserver;

import java.util.List;

/**
 * Monitors the current wifi connection/state. Used to detect
 * when a safe zone wifi network is connected.
 */
public class WifiSafeZoneMonitor extends BroadcastReceiver implements Preference.ChangeListener<WifiSafeZonePreferences>
{
    public interface Listener
    {
        void onWifiSafeZoneIsAlertingDisabledChange();
    }

    /**
     * Guards start and stop, so the receiver and observer listener are registered at most once and
     * stop before any start does nothing.
     */
    private boolean isStarted = false;

    private WifiManager wifiManager;

    private boolean isAlertingDisabled;

    /**
     * -1 stands for no connected network; updateIsAlertingDisabled only looks for a match when the
     * id is 0 or more.
     */
    private int connectedNetworkId = -1;

    private Listener listener;

    private final PreferenceObserver<WifiSafeZonePreferences> preferencesObserver;

    /**
     * Null until updatePreferences first runs; a null list is treated like an empty one, so alerts
     * stay enabled.
     */
    private List<WifiSafeZonePreference> preferenceList;

    public WifiSafeZoneMonitor(Handler handler)
    {
        WifiSafeZonePreferences preferences = new WifiSafeZonePreferences(TrackrApp.getAppContext());
        preferencesObserver = new PreferenceObserver<>(preferences, handler);
    }

    public synchronized void start()
    {
        if (!isStarted)
        {
            isStarted = true;
            wifiManager = (WifiManager) TrackrApp.getAppContext().getApplicationContext()
                    .getSystemService(
                            Context.WIFI_SERVICE);
            // Cleared so a restart does not keep the id from an earlier run until the fresh read
            // below.
            connectedNetworkId = -1;
            IntentFilter filter = new IntentFilter(
                    WifiManager.NETWORK_STATE_CHANGED_ACTION);
            TrackrApp.getAppContext().registerReceiver(this, filter);
            preferencesObserver.registerListener(this);
            // Preferences are loaded before the network id is read; both calls recompute the flag,
            // so the second one sees the full list.
            updatePreferences();
            updateConnectedWifiNetwork();
        }
    }

    public synchronized void stop()
    {
        if (isStarted)
        {
            isStarted = false;
            wifiManager = null;
            TrackrApp.getAppContext().unregisterReceiver(this);
            preferencesObserver.unregisterListener(this);
        }
    }

    public synchronized void setListener(Listener listener)
    {
        this.listener = listener;
    }

    public synchronized boolean isAlertingDisabled()
    {
        return isAlertingDisabled;
    }

    private synchronized void updateIsAlertingDisabled()
    {
        boolean prevDisabled = isAlertingDisabled;
        // Starts false and is set by every entry whose id matches, so with duplicate ids the last
        // match in list order decides.
        isAlertingDisabled = false;
        if (connectedNetworkId >= 0 && preferenceList != null)
        {
            for (WifiSafeZonePreference preference : preferenceList)
            {
                if (preference.getNetworkId() == connectedNetworkId)
                {
                    isAlertingDisabled = preference.shouldDisableAlerts();
                }
            }
        }

        // Only a real change triggers the Bluetooth requests and the callback; for example, moving
        // from one unsaved network to another leaves the flag false and sends nothing.
        if (prevDisabled != isAlertingDisabled)
        {
            setLinkLoss();
            if (listener != null)
            {
                listener.onWifiSafeZoneIsAlertingDisabledChange();
            }
        }

    }

    /**
     * Runs with the monitor lock already held, because its only caller is synchronized;
     * isAlertingDisabled re-enters that lock.
     */
    private void setLinkLoss()
    {
        List<String> peripherals = TrackrItem.getTrackedPeripherals();
        BluetoothAdapter bleAdapter = BluetoothAdapter.getDefaultAdapter();

        if (isAlertingDisabled())
        {
            //set all link loss to disabled
            for(String address : peripherals)
            {
                BluetoothDevice device = bleAdapter.getRemoteDevice(address);
                // A duration of 0 is what is sent while alerting is disabled.
                PHBleServiceClient.requestSetLinkLossAlertDuration(TrackrApp.getAppContext(), device,
                                                                   0);
            }
        }
        else
        {
            //set all link loss to user set time
            for(String address : peripherals)
            {
                TrackrItem item = TrackrItem.getTrackrItem(address);
                TrackrItem.AlertSetting alertSettings = item.getAlertSetting();
                BluetoothDevice device = bleAdapter.getRemoteDevice(address);
                // Restores each item's own link loss duration from its alert settings.
                PHBleServiceClient.requestSetLinkLossAlertDuration(TrackrApp.getAppContext(), device,
                                                                   alertSettings.getLinkLossDuration());
            }
        }
    }

    private synchronized void updatePreferences()
    {
        preferenceList = WifiSafeZonePreferences.get(TrackrApp.getAppContext());
        updateIsAlertingDisabled();
    }

    private synchronized void updateConnectedWifiNetwork()
    {
        connectedNetworkId = -1;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // When no network is connected the id read here is -1, which clears the disabled flag.
        connectedNetworkId = wifiInfo.getNetworkId();
        updateIsAlertingDisabled();
    }

    // wifi connectivity broadcast
    @Override public void onReceive(Context context, Intent intent)
    {
        // The filter only asks for this action, but the check also ignores null or other intents.
        if (intent != null && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction()))
        {
            updateConnectedWifiNetwork();
        }
    }

    @Override
    public void onPreferenceChange(WifiSafeZonePreferences preferences)
    {
        updatePreferences();
    }
}
