/*
 * A single Robolectric test covering Wi-Fi safe zones. A saved network is marked as a safe zone in
 * WifiSafeZonesActivity, and WifiSafeZoneMonitor is then checked while connected to it and after
 * moving to another network. `connectTo` swaps the connection info the shadow WifiManager reports.
 * `linkLossRequested` polls the services the application started for the link-loss request and
 * returns its level.
 */
package com.tallelor.itemtracker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tallelor.itemtracker.R;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.preferences.wifi.WifiSafeZoneMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiSafeZonesJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkMarkedAsSafeZoneTurnsLinkLossAlertsOffWhileConnected() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiConfiguration home = new WifiConfiguration();
        // The SSID is stored in quotes, and the list shows it as "Home" without them.
        home.SSID = "\"Home\"";
        // `addNetwork` returns the id used to connect. `homeId + 1` serves later as a different
        // network.
        int homeId = wifi.addNetwork(home);
        TrackrItem item = new TrackrItem();
        item.setBluetoothAddress("0E:BB:CC:DD:EE:FF");
        item.setTrackrId("0000ffee-ddccbb0e");
        // A saved item gives the monitor an alert setting whose link-loss duration it can request.
        item.save(false);

        WifiSafeZonesActivity activity = Robolectric.buildActivity(WifiSafeZonesActivity.class,
                new Intent(app, WifiSafeZonesActivity.class)).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // `populateItems` lays out the adapter's rows so that `getChildAt(0)` returns the first
        // network's row.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("Home", ((TextView) row.findViewById(R.id.name_input)).getText().toString());
        ((Switch) row.findViewById(R.id.disable)).setChecked(true);

        // The connection is set before `start`, so the monitor sees the safe zone at once:
        // alerting is disabled and the requested link-loss level is 0.
        connectTo(wifi, homeId);
        WifiSafeZoneMonitor monitor = new WifiSafeZoneMonitor(new Handler(Looper.getMainLooper()));
        monitor.start();
        assertTrue(monitor.isAlertingDisabled());
        assertEquals(0, linkLossRequested());

        connectTo(wifi, homeId + 1);
        // Changing the connection alone is not enough. The broadcast, delivered by idling the
        // looper, makes the monitor re-check, after which alerting is back on with the item's
        // duration.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(monitor.isAlertingDisabled());
        assertEquals(item.getAlertSetting().getLinkLossDuration(), linkLossRequested());
        monitor.stop();
    }

    private static void connectTo(WifiManager wifi, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The link-loss duration of the next request to the BLE service (sent from its own thread). */
    private int linkLossRequested() throws InterruptedException {
        // Polls up to 500 times and sleeps 10 ms only when no intent is queued. Unrelated service
        // intents are drained without waiting, so the wait is capped at about 5 seconds. A
        // matching intent without the level extra yields -1.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && "com.tallelor.ble.action.devicelinkloss".equals(intent.getAction())) {
                return intent.getIntExtra("com.tallelor.ble.extra.ringlevel", -1);
            }
            if (intent == null) {
                Thread.sleep(10);
            }
        }
        throw new AssertionError("no link-loss request");
    }
}
