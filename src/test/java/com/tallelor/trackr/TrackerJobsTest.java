/*
 * Exercises the tracker jobs end to end: adding through the screens, discovery, connection state,
 * alerts, battery and firmware reads, separation alarms, the Bluetooth-off notification and stop
 * tracking. The test acts as the system. pump drains the loopers and turns each started-service
 * intent for TrackrService or OfficialService into one real instance, which is kept in services so
 * that later starts reach it again. All other starts are recorded in otherStarts. Robolectric
 * shadows play the tracker: advertise feeds scan results, acceptConnection gives the newest GATT
 * client its services and reports it connected, and serverReady and trackerWritesAlertLevel drive
 * the GATT server held by OfficialService. The shared client, item and services fields are set by
 * helpers and read by later steps, and stopServices tears everything down after each test.
 */
package com.tallelor.trackr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallelor.ble.base.UUIDS;
import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.itemtracker.activity.ItemSettingsActivity;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.itemtracker.service.DeviceLocationUpdater;
import com.tallelor.itemtracker.service.LocationService;
import com.tallelor.ble.official.OfficialService;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrLifeCycleCallbacks;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.provider.PhContract;
import com.tallelor.platform.PlatformServer;
import com.tallelor.trackr.data.preferences.CurrentAccountPreference;
import com.tallelor.itemtracker.crowd.CrowdBroadcastReceiver;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.AddItemActivity;
import com.tallelor.itemtracker.activity.ChooseDeviceActivity;
import com.tallelor.itemtracker.activity.OnboardingNameItemActivity;
import com.tallelor.itemtracker.activity.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trackers over Bluetooth. Robolectric's Bluetooth shadows play the tracker and the phone's
 * Bluetooth stack; the test plays the system where it starts the app's services.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobsTest {

    private final ItemtrackerApplication app = (ItemtrackerApplication) RuntimeEnvironment.getApplication();
    /** Services 1802 and 0F3E, name "tkr". */
    private static final byte[] ADVERTISEMENT = {5, 0x03, 0x02, 0x18, 0x3E, 0x0F, 4, 0x09, 't', 'k', 'r'};
    /** Services 1802, 0F3E and b5a3 (a Spot), name "tkr". */
    private static final byte[] SPOT_ADVERTISEMENT = {7, 0x03, 0x02, 0x18, 0x3E, 0x0F, (byte) 0xA3, (byte) 0xB5, 4, 0x09, 't', 'k', 'r'};
    /**
     * Shadowed default adapter; tests set its state and take remote devices from it, whose GATT
     * clients latestGatt reads.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * One controller per service class, created on the first start; the Binder in
     * bluetoothAndLocationOn and gattServer read their instances from here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Starts of the app's other services, kept for the assertions. */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Incremented before each startCommand, so every start gets a new start ID as the system would
     * give.
     */
    private int startId;
    /** Set once the test has destroyed the services: later starts reach none of them. */
    private boolean servicesDestroyed;

    /**
     * LocalBroadcastManager and TrackrLifeCycleCallbacks are process singletons that outlive the
     * test's Application: each test starts with fresh ones holding this app's registrations, as a
     * new process would.
     */
    @Before
    public void freshProcessSingletons() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Removes any TrackrReceiver already registered on this application before selfRegister
        // registers one, so a broadcast is not handled twice.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.getBroadcastReceiver() instanceof TrackrReceiver) app.unregisterReceiver(w.getBroadcastReceiver());
        }
        TrackrReceiver.selfRegister();
        CrowdBroadcastReceiver.selfRegister();
        // Clearing the static instance lets init build a new one for this app, with the app added
        // as its listener.
        ReflectionHelpers.setStaticField(TrackrLifeCycleCallbacks.class, "instance", null);
        TrackrLifeCycleCallbacks.Companion.init(app).addListener(app);
    }

    @Before
    public void bluetoothAndLocationOn() {
        // Bluetooth on, fine location granted and high-accuracy location mode form the starting
        // state of every test.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Bindings to TrackrService reach the instance the harness created (BIND_AUTO_CREATE).
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TrackrService.class),
                new ComponentName(app, TrackrService.class), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        // Looked up on each bind instead of captured here, because TrackrService
                        // is created only later when pump delivers its start; until then a bind
                        // yields null.
                        ServiceController<? extends Service> trackrService = services.get(TrackrService.class);
                        return trackrService == null ? null : (IInterface) trackrService.get().onBind(null);
                    }
                });
        // The alarm volume starts at 2, so phoneRings, which compares it with the maximum, is
        // false until the app raises it.
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // Any media source reports a duration of 60 000 ms, so the app's ring sound can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @After
    public void stopServices() {
        // Unbinds, destroys each service and then sets servicesDestroyed, so starts delivered by
        // the final pump are dropped in start().
        client.unbind(app);
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        servicesDestroyed = true;
        pump();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void addATrackerFromChooseDeviceToHome() {
        String address = "C0:FF:EE:00:01:01";
        AddItemActivity add = addThroughScreens(address, "Keys");

        // The add flow should save the item under its Bluetooth address, with the typed name and
        // the sticker type chosen on ChooseDeviceActivity.
        TrackrItem saved = TrackrItem.getTrackrItem(address);
        assertEquals("Keys", saved.getName());
        assertEquals(TrackrItem.DeviceType.STICKER, saved.getDeviceType());
        ViewFlipper flipper = add.findViewById(R.id.view_flipper);
        // The flipper on its connected view means the add screen saw the connection that
        // acceptConnection reported.
        assertEquals(add.findViewById(R.id.connected_view), flipper.getCurrentView());

        add.findViewById(R.id.exit_add_item_activity_button).performClick();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(add).getNextStartedActivity()).setup().get();
        // pump lets HomeActivity load its items before shows searches its view tree for the name.
        pump();
        assertTrue(shows(home.getWindow().getDecorView(), "Keys"));
    }

    @Test
    public void discoveryReportsATrackerAdvertisingB5a3AsASpot() {
        Map<String, TrackrItem.DeviceType> found = new HashMap<>();
        // Records each discovered address with the type the app assigned to it.
        client.setDiscoveryListener((discovered, rssi) -> found.put(discovered.getBluetoothAddress(), discovered.getDeviceType()));
        advertise("C0:FF:EE:00:0A:01", ADVERTISEMENT);
        advertise("C0:FF:EE:00:0A:02", SPOT_ADVERTISEMENT);
        // Binding starts TrackrService through the harness; serverReady and six simulated seconds
        // follow the discovery request, as in connectTracker.
        client.bind(app);
        TrackrServiceClient.requestDiscoverDevices(app);
        pump();
        serverReady();
        advance(Duration.ofSeconds(6));
        assertEquals(TrackrItem.DeviceType.SPOT, found.get("C0:FF:EE:00:0A:02"));
        assertEquals(TrackrItem.DeviceType.STICKER, found.get("C0:FF:EE:00:0A:01"));
    }

    @Test
    public void connectionLinkLossAndReconnectReachTheAppAndRecordTheLocation() throws Exception {
        List<String> states = new ArrayList<>();
        client.setItemConnectionStateListener((item, state) -> states.add(state.name()));
        // A real LocationService bound through the shadow, so the app's bind reaches it and the
        // fixes from gpsFix are delivered to it.
        LocationService location = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), location.onBind(null));
        gpsFix(59.3);
        BluetoothGatt gatt = connectTracker("C0:FF:EE:00:02:01", null);
        assertEquals("CONNECTED", states.get(states.size() - 1));
        // runLocationUpdate returns the latitude and the connected flag: the connected tracker is
        // recorded at the last fix, 59.3, with flag 1.
        assertArrayEquals(new double[]{59.3, 1}, runLocationUpdate(), 1e-9);

        gpsFix(59.4);
        // The shadow reports the link as dropped; the listener should see DISCONNECTED, and the
        // next update records 59.4 with flag 0.
        shadowOf(gatt).notifyDisconnection(item.getBluetoothAddress());
        pump();
        assertEquals("DISCONNECTED", states.get(states.size() - 1));
        assertArrayEquals(new double[]{59.4, 0}, runLocationUpdate(), 1e-9);

        acceptConnection(item.getBluetoothAddress());
        // Reconnecting opens a second GATT client to the same device, and acceptConnection serves
        // that newest one.
        assertEquals(2, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
        assertEquals("CONNECTED", states.get(states.size() - 1));
    }

    @Test
    public void ringStopReadAlertAndRssi() throws Exception {
        BluetoothGatt gatt = connectTracker("C0:FF:EE:00:03:01", null);
        List<Integer> alerts = new ArrayList<>();
        client.setItemAlertListener((item, level) -> alerts.add(level));
        client.setItemRssiListener((item, rssi) -> alerts.add(rssi));

        // get() waits on the returned future. Start then leaves level 2 in the immediate-alert
        // characteristic, and stop leaves 0.
        client.startItemAlert(item).get();
        pump();
        assertArrayEquals(new byte[]{2}, characteristic(gatt, UUIDS.IMMEDIATE_ALERT_SERVICE_UUID).getValue());
        client.requestAlertUpdate(item);
        pump();
        client.stopItemAlert(item).get();
        pump();
        assertArrayEquals(new byte[]{0}, characteristic(gatt, UUIDS.IMMEDIATE_ALERT_SERVICE_UUID).getValue());

        shadowOf(gatt).setRssi(-42);
        client.requestItemRssiUpdate(item);
        pump();
        // Both listeners share one list. The start and the requested update each report level 2,
        // stop reports 0, and the RSSI request reports -42, in that order.
        assertEquals(Arrays.asList(2, 2, 0, -42), alerts);
    }

    @Test
    public void batteryNotificationsAndFirmwareReachTheItemAndItsSettings() throws Exception {
        BluetoothGatt gatt = connectTracker("C0:FF:EE:00:04:01", null);
        BluetoothGattCharacteristic level = gatt.getService(UUIDS.BATTERY_SERVICE_UUID)
                .getCharacteristic(UUIDS.BATTERY_LEVEL_CHARACTERISTIC_UUID);
        // Ten notified readings from 91 to 100; the stored battery level is expected to be 90
        // after them.
        for (int raw = 91; raw <= 100; raw++) {
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, level, new byte[]{(byte) raw});
        }
        pump();
        assertEquals(90, TrackrItem.getTrackrItem(item.getBluetoothAddress()).getBatteryLevel());

        ItemSettingsActivity settings = openItemSettings(item.getBluetoothAddress());
        // Three clicks on the firmware row; afterwards both the shown value and the one PhProvider
        // stored should be the 1.2.3 that acceptConnection put on the device information service.
        for (int i = 0; i < 3; i++) settings.findViewById(R.id.container_firmware).performClick();
        pump();
        assertEquals("1.2.3", ((TextView) settings.findViewById(R.id.value_firmware)).getText().toString());
        assertEquals("1.2.3", PhProvider.getFirmwareVersion(app, item.getTrackrId()));
    }

    @Test
    public void separationAlertsSwitchedOnForANewTrackerProgramItAndAlarmThePhoneUntilDismissed() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3)); // no separation alert in the first 3 minutes after boot
        signIn("two-trackers@example.com"); // signed out, the add screens reset the trackers already added
        String address = "C0:FF:EE:00:05:01";
        addThroughScreens(address, "Gym bag");
        BluetoothGatt gatt = latestGatt(address);
        item = TrackrItem.getTrackrItem(address);
        ItemSettingsActivity settings = openItemSettings(address);
        settings.findViewById(R.id.switch_device_separation_alerts).performClick();
        settings.findViewById(R.id.switch_phone_separation_alerts).performClick();
        ((SeekBar) settings.findViewById(R.id.slider_customize_alerts)).setProgress(12);
        pump();
        BluetoothGattCharacteristic linkLoss = characteristic(gatt, UUIDS.LINKLOSS_SERVICE_UUID);
        // With device alerts on, the tracker's link-loss alert level holds 1; the client switch
        // then turns it to 0 and back to 1.
        assertArrayEquals(new byte[]{1}, linkLoss.getValue());
        // The client binds only now; addThroughScreens already started TrackrService, which the
        // Binder hands out.
        client.bind(app);
        pump();
        client.setIsSeparationAlertsEnabled(false);
        pump();
        assertArrayEquals(new byte[]{0}, linkLoss.getValue());
        client.setIsSeparationAlertsEnabled(true);
        pump();
        assertArrayEquals(new byte[]{1}, linkLoss.getValue());

        separateAndDismiss(gatt, item);

        // A second tracker's alert is dismissed through its own notification.
        String second = "C0:FF:EE:00:05:02";
        addThroughScreens(second, "Drone case");
        BluetoothGatt secondGatt = latestGatt(second);
        openItemSettings(second).findViewById(R.id.switch_phone_separation_alerts).performClick();
        pump();
        separateAndDismiss(secondGatt, TrackrItem.getTrackrItem(second));
    }

    /** The tracker goes out of range: the phone rings until its separation notification is swiped away. */
    private void separateAndDismiss(BluetoothGatt gatt, TrackrItem separated) throws Exception {
        shadowOf(gatt).notifyDisconnection(separated.getBluetoothAddress());
        // Nine simulated seconds after the drop, the phone should be ringing at full alarm volume.
        advance(Duration.ofSeconds(9));
        assertTrue(phoneRings());
        Notification alert = shadowOf(notifications()).getNotification(
                NotificationUtility.getSeparationAlertTag(separated.getTrackrId()),
                NotificationUtility.NotificationId.SEPARATION_ALERT.getId());
        // Sending the deleteIntent acts as swiping the notification away, after which the ringing
        // must stop.
        alert.deleteIntent.send();
        pump();
        assertFalse(phoneRings());
    }

    @Test
    public void trackerRingsThePhoneUntilReleasedOrAVolumeKeyIsPressed() throws Exception {
        connectTracker("C0:FF:EE:00:06:01", null);
        trackerWritesAlertLevel(2);
        assertTrue(phoneRings());
        Thread.sleep(1100); // VolumeManager's own change is ignored for a second of wall-clock time
        // Lowers the alarm volume as a volume key would and announces the settings change; the app
        // should stop ringing and leave the volume at the 2 set in bluetoothAndLocationOn.
        audio().setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        pump();
        assertEquals(2, audio().getStreamVolume(AudioManager.STREAM_ALARM));

        // Level 1 also rings the phone; level 0 releases it, and five simulated seconds later the
        // volume is no longer at maximum.
        trackerWritesAlertLevel(1);
        assertTrue(phoneRings());
        trackerWritesAlertLevel(0);
        advance(Duration.ofSeconds(5));
        assertFalse(phoneRings());
    }

    @Test
    public void anItemSavedAsNotRingingThePhoneStaysSilent() throws Exception {
        // Inserts a tracker table row for the item's ID before tracking starts; the item is then
        // saved with phone ringing turned off.
        connectTracker("C0:FF:EE:00:06:02", i -> {
            ContentValues tracker = new ContentValues();
            tracker.put("trackerId", i.getTrackrId());
            app.getContentResolver().insert(PhContract.Tracker.CONTENT_URI, tracker);
        });
        TrackrItem saved = TrackrItem.getTrackrItem(item.getBluetoothAddress());
        saved.setCanRingPhone(false);
        saved.save();
        pump();
        trackerWritesAlertLevel(2);
        assertFalse(phoneRings());
    }

    @Test
    public void bluetoothOffNotificationComesGoesAndCanBeIgnored() throws Exception {
        connectTracker("C0:FF:EE:00:07:01", null);
        NotificationUtility.NotificationId id = NotificationUtility.NotificationId.BLUETOOTH_ADAPTER_OFF;
        // bluetooth() changes the shadow adapter and broadcasts the change. Off should post the
        // notification tagged with the ID's name, and on should cancel it.
        bluetooth(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        assertNotNull(shadowOf(notifications()).getNotification(id.name(), id.getId()));
        bluetooth(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON);
        assertNull(shadowOf(notifications()).getNotification(id.name(), id.getId()));

        bluetooth(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF);
        // After it is dismissed through deleteIntent, the notification stays gone even though the
        // adapter is still off.
        shadowOf(notifications()).getNotification(id.name(), id.getId()).deleteIntent.send();
        pump();
        assertNull(shadowOf(notifications()).getNotification(id.name(), id.getId()));
    }

    @Test
    public void stopTrackingDeletesTheItemUnpairsTheTrackerAndClosesTheScreen() throws Exception {
        String email = "stop-tracking@example.com";
        signIn(email);
        // A one-element array, so the setup lambda can hand back the platform item it created.
        PlatformServer.Item[] onPlatform = new PlatformServer.Item[1];
        BluetoothGatt gatt = connectTracker("C0:FF:EE:00:08:01",
                i -> onPlatform[0] = TestPlatform.get().addItem(email, i.getTrackrId(), "Bag"));

        ItemSettingsActivity settings = openItemSettings(item.getBluetoothAddress());
        settings.findViewById(R.id.button_stop_tracking).performClick();
        pump();
        // The dialog is the last fragment added, and whichever of its two positive buttons is
        // shown confirms it.
        View dialog = settings.getSupportFragmentManager().getFragments()
                .get(settings.getSupportFragmentManager().getFragments().size() - 1).getView();
        (dialog.findViewById(R.id.positive).isShown() ? dialog.findViewById(R.id.positive)
                : dialog.findViewById(R.id.positive2)).performClick();
        pump();
        assertTrue(settings.isFinishing());
        assertTrue(onPlatform[0].deleted);
        assertNull(TrackrItem.getTrackrItem(item.getBluetoothAddress()));
        // Stop tracking is expected to leave level 3 in the tracker's immediate-alert
        // characteristic.
        assertArrayEquals(new byte[]{3}, characteristic(gatt, UUIDS.IMMEDIATE_ALERT_SERVICE_UUID).getValue());

        // After three simulated seconds the GATT client should be closed, and no live thread named
        // "BleD " plus the address should remain.
        advance(Duration.ofSeconds(3));
        assertTrue(shadowOf(gatt).isClosed());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName(), thread.getName().equals("BleD " + item.getBluetoothAddress()) && thread.isAlive());
        }
    }

    @Test
    public void aQuickStopAndStartKeepsTheAppInTheForeground() {
        ActivityController<ChooseDeviceActivity> screen = Robolectric.buildActivity(ChooseDeviceActivity.class).setup();
        // A stop immediately followed by a start; two seconds later the lifecycle callbacks should
        // still report the app in the foreground.
        screen.pause().stop();
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(TrackrLifeCycleCallbacks.Companion.get().isForeground());
    }

    @Test
    public void aGattServerThatFailedToOpenIsReopenedWhenATrackerConnects() throws Exception {
        item = new TrackrItem(adapter.getRemoteDevice("C0:FF:EE:00:09:01"), AdvertisingResponse.parseResponse(ADVERTISEMENT));
        TrackrServiceClient.requestTrackItem(app, item);
        pump();
        // Two failed service additions, each followed by three simulated seconds; the app should
        // then hold no server, and it should open one again when the tracker connects.
        for (int attempt = 0; attempt < 2; attempt++) {
            BluetoothGattServer server = gattServer();
            shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_FAILURE,
                    server.getService(UUIDS.IMMEDIATE_ALERT_SERVICE_UUID));
            advance(Duration.ofSeconds(3));
        }
        assertNull(gattServer());
        advance(Duration.ofSeconds(3));
        acceptConnection(item.getBluetoothAddress());
        assertNotNull(gattServer());
    }

    // ------------------------------------------------------------------ helpers

    private final TrackrServiceClient client = new TrackrServiceClient();
    /**
     * Set by connectTracker and some tests, then read by later helpers such as runLocationUpdate
     * and trackerWritesAlertLevel.
     */
    private TrackrItem item;

    /**
     * Tracks a tracker as the add screen does (the bound client starts TrackrService) and lets it
     * connect once OfficialService allows connecting.
     */
    private BluetoothGatt connectTracker(String address, java.util.function.Consumer<TrackrItem> setup) throws Exception {
        // Built from the same advertisement bytes a scan would carry, and stored in item for the
        // steps that follow.
        item = new TrackrItem(adapter.getRemoteDevice(address), AdvertisingResponse.parseResponse(ADVERTISEMENT));
        item.setName("Bag");
        // setup runs before tracking starts, for example to add a platform item or a tracker row
        // for this ID.
        if (setup != null) setup.accept(item);
        client.bind(app);
        // The order matters: the track request, a pump that creates the services, the GATT server
        // reported ready, six simulated seconds, and then the connection the app opened is
        // accepted.
        TrackrServiceClient.requestTrackItem(app, item);
        pump();
        serverReady();
        advance(Duration.ofSeconds(6));
        return acceptConnection(address);
    }

    /** Adds a tracker as a new user does: ChooseDeviceActivity, naming it, and the add screen until it connects. */
    private AddItemActivity addThroughScreens(String address, String itemName) {
        // Advertised before the screens open, so the add screen's scan can find it.
        advertise(address, ADVERTISEMENT);
        ChooseDeviceActivity choose = Robolectric.buildActivity(ChooseDeviceActivity.class).setup().get();
        choose.findViewById(R.id.sticker_frame).performClick();
        OnboardingNameItemActivity name = Robolectric.buildActivity(OnboardingNameItemActivity.class,
                shadowOf(choose).getNextStartedActivity()).setup().get();
        ((EditText) name.findViewById(R.id.name_input)).setText(itemName);
        name.findViewById(R.id.onboard_name_next_button).performClick();
        AddItemActivity add = Robolectric.buildActivity(AddItemActivity.class,
                shadowOf(name).getNextStartedActivity()).setup().get();
        // Same ending as connectTracker: the services are created, the server is reported ready,
        // time passes and the tracker accepts the connection.
        pump();
        serverReady();
        advance(Duration.ofSeconds(6));
        acceptConnection(address);
        return add;
    }

    /** The user has signed in: a platform account with its token, the app's current account. */
    private void signIn(String email) {
        // The platform account holds the same token the phone account carries, so requests signed
        // with it are accepted.
        TestPlatform.get().addUser(email, "secret1", "nick", true).tokens.add("signed-in-token");
        Account account = new Account(email, "phone-halo.appspot.com");
        AccountManager.get(app).addAccountExplicitly(account, "secret1", null);
        AccountManager.get(app).setAuthToken(account, "phone-halo.appspot.com", "signed-in-token");
        new CurrentAccountPreference(app).set(account);
    }

    private ItemSettingsActivity openItemSettings(String address) {
        ItemSettingsActivity settings = Robolectric.buildActivity(ItemSettingsActivity.class,
                new Intent(app, ItemSettingsActivity.class)
                        .putExtra(ItemSettingsActivity.EXTRA_ITEM_ADDRESS, address)).setup().get();
        pump();
        return settings;
    }

    /** The latest GATT client the app opened to the tracker. */
    private BluetoothGatt latestGatt(String address) {
        // Every connect attempt adds a GATT client to the shadow device, and the last one is the
        // newest.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The phone's alarm plays at full volume while it rings (the alarm volume starts at 2). */
    private boolean phoneRings() {
        // Tests read full alarm volume as the phone ringing; the volume starts at 2.
        return audio().getStreamVolume(AudioManager.STREAM_ALARM) == audio().getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    /** The system reports an adapter state change. */
    private void bluetooth(int previous, int state) {
        // State and enabled flag are both set before the broadcast, so code that checks the
        // adapter on receipt sees the new state.
        shadowOf(adapter).setState(state);
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        pump();
    }

    /** LocationService's GPS provider reports a fix. */
    private void gpsFix(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(18.1);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // Wall-clock time and elapsed realtime are both taken from the current clocks, so the fix
        // carries present timestamps.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        pump();
    }

    /**
     * Runs the latest DeviceLocationUpdater start for the tracker as the system would and returns
     * what it recorded in the tracker table: latitude and connected flag.
     */
    private double[] runLocationUpdate() throws InterruptedException {
        // The last matching start in otherStarts wins, so after a reconnect the newest update for
        // this tracker runs; starts are matched on the tracker ID in EXTRA_ADDRESS.
        Intent start = null;
        for (Intent i : otherStarts) {
            if (i.getComponent().getClassName().equals(DeviceLocationUpdater.class.getName())
                    && item.getTrackrId().equals(i.getStringExtra(DeviceLocationUpdater.EXTRA_ADDRESS))) start = i;
        }
        ServiceController<DeviceLocationUpdater> updater =
                Robolectric.buildService(DeviceLocationUpdater.class, start).create().startCommand(0, 1);
        // Waits up to 500 rounds of 10 ms, about 5 seconds, for stopSelf; it reads the table
        // whether or not that came.
        for (int i = 0; i < 500 && !shadowOf(updater.get()).isStoppedBySelf(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        updater.destroy();
        try (Cursor row = app.getContentResolver().query(PhContract.Tracker.CONTENT_URI,
                new String[]{"lastKnownLat", "connected"}, "trackerId=?", new String[]{item.getTrackrId()}, null)) {
            // Returns the row for the tracker ID as latitude and connected flag, or null when no
            // row exists.
            return row.moveToFirst() ? new double[]{row.getDouble(0), row.getInt(1)} : null;
        }
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, java.util.UUID service) {
        // The immediate-alert and link-loss services both carry the alert-level characteristic, so
        // the service UUID chooses between them.
        return gatt.getService(service).getCharacteristic(UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID);
    }


    private static boolean shows(View view, String text) {
        // Depth-first search of the view tree. A matching TextView counts only if it is shown, and
        // a hidden match does not end the search.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ the tracker's part

    /** The tracker advertises (ADVERTISEMENT, or SPOT_ADVERTISEMENT for a Spot). */
    private void advertise(String address, byte[] advertisement) {
        // The result carries RSSI -60 and timestamp 0; the scanner shadow hands it to scans the
        // app starts.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address),
                ScanRecord.parseFromBytes(advertisement), -60, 0));
    }

    /**
     * The tracker exposes its services (immediate alert, link loss, device information with
     * firmware 1.2.3, battery with notifications) and accepts the connection of the latest GATT
     * client the app opened.
     */
    private BluetoothGatt acceptConnection(String address) {
        BluetoothGatt gatt = latestGatt(address);
        // Alert-level characteristics accept both writes with and without a response.
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        addService(gatt, UUIDS.IMMEDIATE_ALERT_SERVICE_UUID, UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID, write, null);
        // Link loss starts at a readable level of 0; battery starts at 80, readable and notifying.
        addService(gatt, UUIDS.LINKLOSS_SERVICE_UUID, UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID,
                write | BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{0});
        addService(gatt, UUIDS.DEVICE_INFORMATION_SERVICE_UUID, UUIDS.FIRMWARE_REVISION_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, "1.2.3".getBytes());
        BluetoothGattCharacteristic battery = addService(gatt, UUIDS.BATTERY_SERVICE_UUID,
                UUIDS.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{80});
        // The client configuration descriptor lets the app enable notifications, and
        // allowCharacteristicNotification lets the shadow deliver them.
        battery.addDescriptor(new BluetoothGattDescriptor(UUIDS.CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(gatt).allowCharacteristicNotification(battery);
        // The connection is reported only after the services exist, so a discovery the app runs on
        // connect finds them all.
        shadowOf(gatt).notifyConnection(address);
        pump();
        return gatt;
    }

    private static BluetoothGattCharacteristic addService(BluetoothGatt gatt, java.util.UUID service,
                                                          java.util.UUID characteristic, int properties, byte[] value) {
        // Each service holds one characteristic with read and write permission; its properties
        // decide whether it is read, written or notifies.
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (value != null) c.setValue(value);
        s.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(s);
        return c;
    }

    /** The tracker writes an alert level to the phone's GATT server (its button). */
    private void trackerWritesAlertLevel(int level) {
        BluetoothGattServer server = gattServer();
        // A write request from the tracker's device with request ID 1, offset 0 and no response
        // needed, carrying the level as one byte.
        shadowOf(server).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice(item.getBluetoothAddress()), 1,
                server.getService(UUIDS.IMMEDIATE_ALERT_SERVICE_UUID).getCharacteristic(UUIDS.ALERT_LEVEL_CHARACTERISTIC_UUID),
                false, false, 0, new byte[]{(byte) level});
        pump();
    }

    /** The phone's stack reports the GATT server's Immediate Alert service as added. */
    private void serverReady() {
        BluetoothGattServer server = gattServer();
        shadowOf(server).getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS,
                server.getService(UUIDS.IMMEDIATE_ALERT_SERVICE_UUID));
    }

    private BluetoothGattServer gattServer() {
        // OfficialService keeps its GATT server in a private manager field, and reflection reads
        // the server it currently holds, or null when there is none; OfficialService must already
        // have been started.
        Object manager = ReflectionHelpers.getField(services.get(OfficialService.class).get(), "mServerManager");
        return ReflectionHelpers.getField(manager, "mBluetoothGattServer");
    }

    // ------------------------------------------------------------------ the system's part

    /**
     * Runs the app until it rests: the loopers, the app's own threads, and the service starts
     * it asks for (TrackrService and OfficialService are created and started as the system would).
     */
    private void pump() {
        // Stops after four quiet rounds in a row or after 400 rounds. A busy round starts over
        // without sleeping, and a quiet round sleeps 10 ms so app threads can post work.
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 4; i++) {
            boolean busy = deliverServiceStarts();
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only live, non-idle loopers other than the main one are idled, and any of them
                // marks the round as busy.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    busy = true;
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException e) {
                        // A looper that quit between the check and the idle (a tracker's thread
                        // closing) is at rest; any other failure stands.
                        if (!ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) throw e;
                    }
                }
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 0 : 10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void advance(Duration duration) {
        pump();
        // Pumps first so pending work is scheduled at the current time, then runs the main
        // looper's delayed tasks for the duration, then pumps the work those caused.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump();
    }

    private boolean deliverServiceStarts() {
        boolean any = false;
        Intent intent;
        // Drains the whole start queue: TrackrService and OfficialService become real instances,
        // and every other start is only recorded.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            if (name.equals(TrackrService.class.getName())) {
                start(TrackrService.class, intent);
            } else if (name.equals(OfficialService.class.getName())) {
                start(OfficialService.class, intent);
            } else {
                otherStarts.add(intent);
            }
        }
        return any;
    }

    private <T extends Service> void start(Class<T> type, Intent intent) {
        // After stopServices no service is created or started again.
        if (servicesDestroyed) return;
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        // The first start creates the service, and later starts reuse it with a new start ID, as
        // the system does for a running service.
        if (controller == null) {
            controller = Robolectric.buildService(type, intent);
            services.put(type, controller);
            controller.create();
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
