/*
 * Drives the crowd location path end to end under Robolectric. A simulated GPS location reaches a
 * bound LocationService. The first test then broadcasts a BLE advert: CrowdTrackingService handles
 * it and stores a tracker row waiting to be pushed, at the location the service holds. The second
 * test stores a push token and a pin, and the location goes to the test platform as the device
 * location. In both tests the location service must be started before the event that needs a
 * location, because the stored row and the device update take their latitude from it. Results that
 * arrive asynchronously are awaited by bounded polling with 10 ms sleeps.
 */
package com.tallelor.itemtracker.crowd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.service.LocationService;
import com.tallelor.platform.PlatformServer;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrowdLocationJobsTest {

    /**
     * Provider URI whose rows are trackers the sync still has to push; the first test expects its
     * discovered tracker to appear here.
     */
    private static final Uri TRACKERS_NEEDING_PUSH = Uri.parse("content://com.tallelor.itemtracker.provider.phprovider/tracker/need_push");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void discoveredTrackerAdvertIsStoredAtTheGpsLocationForTheNextSync() throws Exception {
        // Granted before any service is created, because the services built below run with
        // whatever permissions the shadow application holds at that point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The location comes first: the advert is later stored at whatever location the service
        // holds, which the assertion checks as latitude 59.3.
        startLocationServiceWithGpsFix(59.3, 18.1);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("0D:BB:CC:DD:EE:FF");
        Intent discovery = new Intent("com.tallelor.ble.action.ondiscovery");
        discovery.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        discovery.putExtra("com.tallelor.ble.extra.deviceRssi", -60);
        // The advert record is parsed from raw bytes into the extra that the discovery broadcast
        // carries, next to an RSSI of -60.
        discovery.putExtra("com.tallelor.ble.extra.advertisingResponse", AdvertisingResponse.parseResponse(new byte[]{3, 3, 0x3E, 0x0F}));

        TrackrApp.sendLocalBroadcast(discovery);  // as the BLE service reports an advert
        // Idling the main looper delivers the local broadcast, whose receiver starts
        // CrowdTrackingService. The shadow only records that start, so the next lines fetch the
        // recorded intent and run the service by hand.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CrowdTrackingService.class.getName(), started.getComponent().getClassName());
        // Creating the service and calling startCommand with that same intent is what processes
        // the advert, with start id 1.
        Robolectric.buildService(CrowdTrackingService.class, started).create().startCommand(0, 1);

        // The row is written asynchronously, so the URI is polled; try-with-resources closes the
        // cursor that waitForRow hands back.
        try (Cursor tracker = waitForRow(TRACKERS_NEEDING_PUSH)) {
            assertEquals("0000ffee-ddccbb0d", tracker.getString(tracker.getColumnIndex("trackerId")));
            assertEquals(59.3, tracker.getDouble(tracker.getColumnIndex("lastKnownLat")), 1e-9);
        }
    }

    @Test
    public void gpsFixIsSentAsTheDeviceLocationWhenAnAlexaPinAndPushTokenAreStored() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PlatformServer platform = TestPlatform.get();
        String pushToken = "push-location-job";
        // The device is registered on the platform under this token first, so the later location
        // update can be recorded against it; 200 is the expected HTTP status.
        assertEquals(200, CrowdClient.registerDeviceForPush(pushToken, null, null));
        new GCMRegistrationPreference(app).setGCMToken(pushToken);
        new AlexaRegistrationPreference(app).setPin(platform.newAlexaPin());
        new UpdateDeviceLocationPreference(app).setTimeStamp(0);  // the store outlives a test: no update sent yet

        startLocationServiceWithGpsFix(40.4, -3.7);

        // Polls up to 500 times with 10 ms sleeps, about 5 s, until the platform records a
        // latitude for the device registered with the token.
        for (int i = 0; i < 500 && platform.device(pushToken).latitude == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(40.4, platform.device(pushToken).latitude, 1e-9);  // PUT /rest/device/update
    }

    /**
     * Creates LocationService and registers its binder with the shadow application, so bindService
     * calls for that component connect to this instance. Then it pushes one GPS location with 8 m
     * accuracy and the current time through the shadow LocationManager. It idles the main looper
     * so the listeners run. The returned service is not used by either caller.
     */
    private LocationService startLocationServiceWithGpsFix(double latitude, double longitude) {
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(new Intent()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Polls the URI up to 500 times, idling the main looper each round so posted work can run. It
     * returns the first cursor that is positioned on a row, and the caller must close it. An empty
     * cursor is closed before the 10 ms sleep. After about 5 s it throws an AssertionError naming
     * the URI.
     */
    private Cursor waitForRow(Uri uri) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor;
            }
            cursor.close();
            Thread.sleep(10);
        }
        throw new AssertionError("no row in " + uri);
    }
}
