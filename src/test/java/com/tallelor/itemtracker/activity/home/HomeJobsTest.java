/*
 * Drives the home screen and the screens reached from it under Robolectric, with the app's own
 * services wired by hand. startServices builds TrackrService and OfficialService and serves
 * TrackrService's binder to bind requests. deliverStartedServices hands each intent started
 * through startService to the matching service's onStartCommand and records it in startedServices,
 * which the ring and firmware checks read. settle() and waitUntil() alternate between running the
 * main looper, delivering started services and sleeping real time so background threads and
 * platform calls can finish. Every controller created through keep() is ended in reverse order
 * after each test, and tests that talk to the platform first call signInOnPlatform.
 */
package com.tallelor.itemtracker.activity.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Process;
import android.widget.Button;
import android.widget.ImageView;
import com.mapbox.mapboxsdk.style.layers.CircleLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.tallelor.itemtracker.dialog.TrackrConfirmationDialog;
import com.tallelor.itemtracker.provider.PhContract;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.service.LocationService;
import com.tallelor.trackr.data.preferences.SyncPreference;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.concurrent.CountDownLatch;
import org.robolectric.shadows.ShadowBinder;
import android.app.Application;
import android.app.Service;
import android.net.ConnectivityManager;
import android.Manifest;
import android.provider.Settings;
import android.accounts.Account;
import android.accounts.AccountManager;
import androidx.fragment.app.Fragment;
import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.account.PhCrowdAuthenticator;
import com.tallelor.itemtracker.activity.BatteryOrderActivity;
import com.tallelor.itemtracker.activity.BatteryReplacementIssueActivity;
import com.tallelor.itemtracker.dialog.LowBatteryPopupDialog;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.platform.PlatformServer;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.data.preferences.AppUseCountWithDevicesPreference;
import com.tallelor.trackr.data.preferences.RatingRequestPreference;
import org.json.JSONObject;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.activity.IconSelectorActivity;
import com.tallelor.itemtracker.activity.ItemSettingsActivity;
import com.tallelor.itemtracker.service.GCM.GCMListenerService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import org.robolectric.shadows.ShadowContentResolver;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.tallelor.ble.official.OfficialService;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService;
import com.tallelor.itemtracker.activity.LaunchActivity;
import com.tallelor.itemtracker.activity.home.map.MapFragment;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.trackr.data.preferences.VersionCodePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Home screen, search, item settings, icons, battery programme and order page. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    private Application app;
    private String email;
    private TrackrService trackrService;
    /**
     * Set only by startServices; teardown settles the threads only when it is set, and delivery
     * skips OfficialService intents while it is null.
     */
    private OfficialService officialService;
    /** OfficialService's own thread: the service leaves it running after onDestroy. */
    private Looper officialLooper;
    /**
     * Every intent taken from the started-service queue, in order, including ones that no service
     * here receives.
     */
    private final List<Intent> startedServices = new ArrayList<>();
    /**
     * Set by startHome; tests pause, resume or recreate home through it.
     */
    private ActivityController<HomeActivity> homeController;
    /** Local broadcasts outlive a test: everything started here is ended after it. */
    private final List<ComponentController<?, ?>> started = new ArrayList<>();

    @Before
    public void signInWithAcceptedTerms() {
        app = RuntimeEnvironment.getApplication();
        // The host plays no sound files: every alarm sound reads as a short clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Bluetooth reads as on unless a test turns it off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The system keeps the connectivity state as a sticky broadcast.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // System.nanoTime makes the e-mail new for each test, so it never meets a user already on
        // the platform.
        email = "home" + System.nanoTime() + "@example.com";
        // The account type is registered before the account is made with the PIN "pin", which
        // signInOnPlatform later reuses as the platform password.
        PhCrowdAuthenticatorService.registerDefaultAccount(app);
        PhCrowdAuthenticatorService.createAndSetCurrentAccount(app, email, "pin");
        // The terms are accepted for this user as of now and the stored version code is set to the
        // current one, before any screen starts.
        new TosPreference(app).setUserWhoAcceptedTos(email, System.currentTimeMillis());
        new VersionCodePreference(app).setToCurrent();
    }

    @After
    public void endWhatWasStarted() {
        // The services' threads finish what the test started before the services end; every
        // component is ended even when one of them throws, so none outlives the test.
        Throwable first = null;
        // A failure while settling is kept, but the components are still ended.
        try {
            if (officialService != null) settle();
        } catch (Throwable t) {
            first = t;
        }
        // Reverse order ends the last started first, so screens go before the services they bind;
        // anything not an ActivityController is treated as a ServiceController.
        for (int i = started.size() - 1; i >= 0; i--) {
            ComponentController<?, ?> c = started.get(i);
            try {
                if (c instanceof ActivityController) {
                    ((ActivityController<?>) c).pause().stop().destroy();
                } else {
                    ((ServiceController<?>) c).destroy();
                }
            } catch (Throwable t) {
                // Only the first failure is reported; later ones are dropped.
                if (first == null) first = t;
            }
        }
        // Destroying the service leaves this looper running, so it is quit here; quitSafely still
        // lets messages already due run.
        if (officialLooper != null) officialLooper.quitSafely();
        shadowOf(Looper.getMainLooper()).idle();
        // The first failure is rethrown after all cleanup, wrapped so the test reports it.
        if (first != null) throw new AssertionError("teardown", first);
    }

    /**
     * Saves a tracked item with the KEYS icon; with a latitude it also stores a 25-metre GPS fix
     * stamped now. lon is unboxed whenever lat is non-null, so both must be given together.
     */
    private TrackrItem track(String address, String name, Double lat, Double lon) {
        TrackrItem item = new TrackrItem();
        item.setBluetoothAddress(address);
        item.setTrackrId(TrackrItem.convertAddressToTrackrId(address));
        item.setName(name);
        item.setIcon(DefaultIcon.KEYS);
        item.setOwnersEmail(email);
        item.save();
        if (lat != null) {
            Location location = new Location("gps");
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(25);
            location.setTime(System.currentTimeMillis());
            PhProvider.persistLocation(app, item.getTrackrId(), location, System.currentTimeMillis(), false, "self");
        }
        return item;
    }

    /** Plays the system's part for the app's own services: binds TrackrService and delivers started intents. */
    private void startServices() {
        // Each service is kept for teardown; TrackrService's binder is registered so the app's
        // bindService calls for it connect to this instance.
        trackrService = keep(Robolectric.buildService(TrackrService.class)).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TrackrService.class),
                new ComponentName(app, TrackrService.class), trackrService.onBind(null));
        officialService = keep(Robolectric.buildService(OfficialService.class)).create().get();
        // The service's private backgroundHandler gives the looper that teardown must quit.
        officialLooper = ReflectionHelpers.<Handler>getField(officialService, "backgroundHandler").getLooper();
    }

    /**
     * Returns the controller it was given so calls can chain.
     */
    private <C extends ComponentController<?, ?>> C keep(C controller) {
        started.add(controller);
        return controller;
    }

    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(intent);
            // An intent with no component maps to an empty class name, so it is recorded but not
            // delivered, as is one for a service whose field is still null.
            String cls = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            Service target = cls.equals(TrackrService.class.getName()) ? trackrService
                    : cls.equals(OfficialService.class.getName()) ? officialService : null;
            // Each delivery passes flags 0 and start id 1.
            if (target != null) target.onStartCommand(intent, 0, 1);
        }
    }

    /** The app's own looper threads (services, tracker managers, service clients) have nothing due. */
    private static boolean backgroundLoopersIdle() {
        // Only live, non-main threads count; any looper with work due makes the answer false.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
            boolean idle;
            try {
                idle = shadowOf(looper).isIdle(); // nothing due and the thread waiting for more
            } catch (NullPointerException notLoopingYet) {
                // A looper that has not started looping can't be asked through its shadow, so its
                // message queue's own idle state is used instead.
                idle = looper.getQueue().isIdle();
            }
            if (!idle) return false;
        }
        return true;
    }

    /** Runs the main looper, the started services and the app's looper threads until none has work left. */
    private void settle() {
        // A ten-second real-time deadline; past it the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            // The background check runs first and again last in the condition, so a looper that
            // picked up work while the main looper and service queue were checked still keeps the
            // loop going.
            if (backgroundLoopersIdle() && shadowOf(Looper.getMainLooper()).isIdle()
                    && shadowOf(app).peekNextStartedService() == null && backgroundLoopersIdle()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each busy round sleeps 2 ms of real time before trying again.
            pause();
        }
    }

    /** Real time for the background threads (HTTP, tasks): the Robolectric clock stands still meanwhile. */
    private static void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private void waitUntil(BooleanSupplier condition) {
        // Each round moves the main looper clock 50 ms so delayed posts come due, then settles; a
        // post due in 3 s needs at least 60 rounds, within the same ten-second real-time deadline.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
            pause();
        }
    }

    private HomeActivity startHome() {
        // LaunchActivity may start other screens first; those intents are skipped until one names
        // HomeActivity, and the array carries it out of the lambda.
        LaunchActivity launch = keep(Robolectric.buildActivity(LaunchActivity.class)).setup().get();
        final Intent[] next = new Intent[1];
        waitUntil(() -> {
            Intent i = shadowOf(launch).getNextStartedActivity();
            while (i != null && !HomeActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())) {
                i = shadowOf(launch).getNextStartedActivity();
            }
            next[0] = i;
            return i != null;
        });
        // Home is built from the launch screen's own intent and counted ready once its items view
        // is visible.
        homeController = keep(Robolectric.buildActivity(HomeActivity.class, next[0])).setup();
        HomeActivity home = homeController.get();
        waitUntil(() -> home.findViewById(R.id.items_view).getVisibility() == View.VISIBLE);
        return home;
    }

    @Test
    public void homeScreenPagesTheItemsAndMapsTheSelectedOne() {
        // Only Keys has a location, so the map shows one marker at 52.5 while the pager and list
        // show both items.
        track("AA:BB:CC:DD:EE:01", "Keys", 52.5, 13.4);
        track("AA:BB:CC:DD:EE:02", "Wallet", null, null);
        startServices();
        HomeActivity home = startHome();

        ViewPager pager = home.findViewById(R.id.item_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Keys", ((TextView) selector(home).getCurrentPage().getView().findViewById(R.id.textview_title)).getText().toString());

        MapFragment map = (MapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        waitUntil(() -> map.map != null && map.map.getMarkers().size() == 1);
        Marker marker = map.map.getMarkers().get(0);
        assertEquals(52.5, marker.getPosition().getLatitude(), 1e-9);
        assertNotNull(map.map.getSource("trackritems"));

        ListView list = home.findViewById(R.id.item_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Tapping the second list row must move the pager to page 1.
        shadowOf(list).performItemClick(1);
        waitUntil(() -> pager.getCurrentItem() == 1);
    }

    @Test
    public void itemListKeepsItsRowsWhenHomeComesBack() throws Exception {
        track("AA:BB:CC:DD:EE:03", "Keys", null, null);
        track("AA:BB:CC:DD:EE:04", "Wallet", null, null);
        startServices();
        HomeActivity home = startHome();
        ListView list = home.findViewById(R.id.item_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // A one-element array lets the observer count reloads from inside the anonymous class.
        int[] reloads = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                reloads[0]++;
            }
        });
        // Another screen covers home; the app's threads run meanwhile, the main looper does not.
        homeController.pause();
        // Real time passes while home is paused, so the app's threads can finish; after resume at
        // least one reload must come and the list must still hold 2 rows.
        Thread.sleep(300);
        homeController.resume();
        waitUntil(() -> reloads[0] > 0);
        assertEquals(2, list.getAdapter().getCount());
    }

    private int ringLevelsSent(String address, boolean on) {
        // Counts SET_ALERT_LEVEL intents for this address whose level is on (anything but
        // ALERT_LEVEL_OFF) or off, as asked; a missing level reads as 0.
        int n = 0;
        for (Intent i : startedServices) {
            BluetoothDevice d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (OfficialService.ACTION_SET_ALERT_LEVEL.equals(i.getAction()) && d != null && address.equals(d.getAddress())
                    && (i.getIntExtra(OfficialService.EXTRA_ALERT_LEVEL, 0) != OfficialService.ALERT_LEVEL_OFF) == on) n++;
        }
        return n;
    }

    /**
     * The Bluetooth layer reports the tracker connected, after the app's threads have answered the
     * earlier state requests (its own GATT layer, never connected here, answers "disconnected").
     */
    private void reportConnected(BluetoothDevice device) {
        settle();
        Intent connected = new Intent("com.tallelor.ble.action.successfulconnection");
        connected.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        TrackrApp.sendLocalBroadcast(connected);
        settle();
    }

    /** The Bluetooth layer reports readings: ten RSSI samples make one batch of the search. */
    private void reportRssiBatch(BluetoothDevice device, int... rssi) {
        for (int value : rssi) {
            // Readings go straight to OfficialService's RSSI callback with status 0; the main
            // looper is then idled so posted distance changes apply.
            officialService.onReadRemoteRssi(device, value, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchRingsTheTrackerAndFollowsTheTrimmedMeanRssi() {
        TrackrItem keys = track("AA:BB:CC:DD:EE:11", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(keys.getBluetoothAddress());
        reportConnected(device);
        TextView distance = home.findViewById(R.id.textview_item_distance);
        // The page shows this text once the connection is reported, which is when a search can
        // start.
        waitUntil(() -> home.getString(R.string.you_can_now_search_for_your_item).contentEquals(distance.getText()));

        View search = selector(home).getCurrentPage().getView().findViewById(R.id.button_start_searching);
        search.performClick();
        // Starting the search sends exactly one ring-on request and then asks for RSSI readings.
        waitUntil(() -> ringLevelsSent(keys.getBluetoothAddress(), true) == 1);
        waitUntil(() -> startedServices.stream().anyMatch(i -> "com.tallelor.ble.action.readrssi".equals(i.getAction())));

        // Nine close readings and one outlier: only the trimmed mean (-80) reads as close; the plain mean would not.
        int[] closeWithOutlier = {-80, -80, -80, -80, -127, -80, -80, -80, -80, -80};
        // Worked number: the plain mean is (9 × −80 − 127) / 10 = −84.7, while dropping the
        // outlier leaves −80.
        reportRssiBatch(device, closeWithOutlier);
        reportRssiBatch(device, closeWithOutlier);
        assertEquals(home.getString(R.string.close_distance), distance.getText().toString());
        // One batch of −100 still reads close and only a second one reads far, so the distance
        // follows more than the latest batch alone.
        reportRssiBatch(device, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100);
        assertEquals(home.getString(R.string.close_distance), distance.getText().toString());
        reportRssiBatch(device, -100, -100, -100, -100, -100, -100, -100, -100, -100, -100);
        assertEquals(home.getString(R.string.far_away), distance.getText().toString());

        // A second tap ends the search and sends exactly one ring-off request.
        search.performClick();
        waitUntil(() -> ringLevelsSent(keys.getBluetoothAddress(), false) == 1);
    }

    private DeviceSelectorFragment selector(HomeActivity home) {
        return (DeviceSelectorFragment) home.getSupportFragmentManager().findFragmentById(R.id.device_selector_fragment);
    }

    private Intent nextStarted(android.app.Activity from, Class<?> target) {
        Intent i;
        // Drains the screen's started activities, dropping any that aren't the target; fails when
        // none matches.
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && target.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + target.getSimpleName());
    }

    @Test
    public void spottedItemNotificationsMapActionSelectsTheItemAndClearsTheNotification() {
        track("AA:BB:CC:DD:EE:21", "Keys", null, null);
        TrackrItem wallet = track("AA:BB:CC:DD:EE:22", "Wallet", null, null);
        // Wallet is marked lost and notifications are enabled, so the LOSTITEM push for it posts
        // the spotted-item notification.
        wallet.setIsLost(true);
        wallet.save();
        new GCMRegistrationPreference(app).setIsNotificationsEnabled(true);
        Bundle push = new Bundle();
        push.putString("pushType", "LOSTITEM");
        push.putString("trackerID", wallet.getTrackrId());
        push.putString("message", "spotted");
        // The push goes straight to the listener service's onMessageReceived.
        keep(Robolectric.buildService(GCMListenerService.class)).create().get().onMessageReceived("platform", push);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String spottedTag = NotificationUtility.getLostItemTag(wallet.getTrackrId());
        Notification spotted = shadowOf(notifications).getNotification(spottedTag, NotificationUtility.NotificationId.LOST_ITEM_FOUND.getId());
        // The notification's first action holds the intent that opens home on the map; it is read
        // from the pending intent rather than sent.
        Intent seeOnMap = shadowOf(spotted.actions[0].actionIntent).getSavedIntent();

        startServices();
        HomeActivity home = keep(Robolectric.buildActivity(HomeActivity.class, seeOnMap)).setup().get();
        ViewPager pager = home.findViewById(R.id.item_pager);
        // Wallet is the second tracked item, so the pager must land on page 1, and the
        // notification must be gone.
        waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);
        assertNull(shadowOf(notifications).getNotification(spottedTag, NotificationUtility.NotificationId.LOST_ITEM_FOUND.getId()));
    }

    @Test
    public void itemSettingsSaveAndPushOnStopAndThreeTapsRequestTheFirmware() {
        TrackrItem keys = track("AA:BB:CC:DD:EE:31", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();
        home.findViewById(R.id.constraintlayout_settings).performClick();
        // The settings screen is built from the intent home's settings row started.
        ActivityController<ItemSettingsActivity> settingsController =
                keep(Robolectric.buildActivity(ItemSettingsActivity.class, nextStarted(home, ItemSettingsActivity.class))).setup();
        ItemSettingsActivity settings = settingsController.get();
        EditText name = settings.findViewById(R.id.device_name);
        // The name field fills from the item once the screen's load finishes.
        waitUntil(() -> "Keys".contentEquals(name.getText()));
        // The screen polls the tracker's state on a real-time java.util.Timer; the GATT layer, never
        // connected here, would answer "disconnected" whenever the host is slow. Pausing stops it too.
        ReflectionHelpers.<java.util.Timer>getField(settings, "requestItemDataTimer").cancel();
        reportConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(keys.getBluetoothAddress()));
        TextView distance = home.findViewById(R.id.textview_item_distance);
        waitUntil(() -> home.getString(R.string.you_can_now_search_for_your_item).contentEquals(distance.getText()));
        name.setText("Car keys");
        ((CompoundButton) settings.findViewById(R.id.switch_phone_separation_alerts)).setChecked(true);

        View firmware = settings.findViewById(R.id.container_firmware);
        // Two taps on the firmware row send no request; the third sends exactly one.
        firmware.performClick();
        firmware.performClick();
        // Delivering at once proves the first two taps started nothing.
        deliverStartedServices();
        assertEquals(0, firmwareRequests());
        firmware.performClick();
        waitUntil(() -> firmwareRequests() == 1);

        // Stopping the screen saves the new name and alarm switch and requests an upload sync,
        // whose extras are read back from the content resolver's status.
        settingsController.pause().stop();
        TrackrItem saved = TrackrItem.getTrackrItem(keys.getBluetoothAddress());
        assertEquals("Car keys", saved.getName());
        assertTrue(saved.isAudibleAlarmEnabled());
        Bundle push = ShadowContentResolver.getStatus(TrackrUser.getCurrentUser(app).getAccount(),
                "com.tallelor.itemtracker.provider.phprovider").syncExtras;
        assertTrue(push.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD));
    }

    private long firmwareRequests() {
        return startedServices.stream().filter(i -> "com.tallelor.ble.action.firmwareversion".equals(i.getAction())).count();
    }

    @Test
    public void chosenIconIsSavedOnTheItemAndShownOnItsPage() {
        // With no name, the page title falls back to the icon's name, here the keys icon.
        TrackrItem item = track("AA:BB:CC:DD:EE:41", null, null, null);
        startServices();
        HomeActivity home = startHome();
        View page = selector(home).getCurrentPage().getView();
        TextView title = page.findViewById(R.id.textview_title);
        assertEquals(home.getString(R.string.icon_name_keys), title.getText().toString());
        page.findViewById(R.id.imageview_icon).performClick();
        // The picker covers the home screen, which comes back when the picker finishes.
        homeController.pause();
        IconSelectorActivity icons = keep(Robolectric.buildActivity(IconSelectorActivity.class,
                nextStarted(home, IconSelectorActivity.class))).setup().get();
        GridView grid = icons.findViewById(R.id.gridview);
        // Searches the grid's adapter for the wallet icon; without one the index runs past the end
        // and the lookup fails.
        int wallet = 0;
        while (grid.getAdapter().getItem(wallet) != DefaultIcon.WALLET) wallet++;
        grid.setSelection(wallet);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(grid).performItemClick(wallet);
        // Choosing an icon closes the picker and saves it on the item at once; home shows it only
        // after it resumes.
        assertTrue(icons.isFinishing());

        assertEquals(DefaultIcon.WALLET, TrackrItem.getTrackrItem(item.getBluetoothAddress()).getIcon());
        homeController.resume();
        waitUntil(() -> home.getString(R.string.icon_name_wallet).contentEquals(
                ((TextView) selector(home).getCurrentPage().getView().findViewById(R.id.textview_title)).getText()));
    }

    @Test
    public void orderButtonOpensTheOrderPage() {
        track("AA:BB:CC:DD:EE:51", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();
        // The order button and the drawer entry both open URI_ORDER_MORE as an ACTION_VIEW intent.
        home.findViewById(R.id.orderMore).performClick();
        Intent order = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, order.getAction());
        assertEquals(ItemtrackerApplication.URI_ORDER_MORE, order.getData());
        // The main menu drawer offers the same page.
        home.findViewById(R.id.menu_order_more).performClick();
        assertEquals(ItemtrackerApplication.URI_ORDER_MORE, shadowOf(home).getNextStartedActivity().getData());
    }

    /** Signs the account in on the platform: the system's AccountManager caches what the app's authenticator returns. */
    private PlatformServer signInOnPlatform() throws Exception {
        PlatformServer platform = TestPlatform.get();
        // The platform user gets the same PIN as the local account, so the app's authenticator can
        // fetch a token for it.
        platform.addUser(email, "pin", "Home", true);
        Account account = TrackrUser.getCurrentUser(app).getAccount();
        // The token type passed is "phone-halo.appspot.com", the same type it is cached under.
        Bundle token = new PhCrowdAuthenticator(app).getAuthToken(null, account, "phone-halo.appspot.com", null);
        AccountManager.get(app).setAuthToken(account, "phone-halo.appspot.com", token.getString(AccountManager.KEY_AUTHTOKEN));
        // The system asks the authenticator for features; Robolectric's AccountManager answers itself.
        shadowOf(AccountManager.get(app)).setFeatures(account, new String[0]);
        return platform;
    }

    private <T> T shown(HomeActivity home, Class<T> type) {
        // Returns the first fragment of the type, or null when none is shown.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private TrackRAlertDialog dialogTitled(HomeActivity home, int title) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // Matches TrackRAlertDialog fragments by the text of their title view; fails when no
            // dialog shows that title.
            if (f instanceof TrackRAlertDialog && home.getString(title).contentEquals(((TextView) f.getView().findViewById(R.id.title)).getText())) {
                return (TrackRAlertDialog) f;
            }
        }
        throw new AssertionError("no dialog " + home.getString(title));
    }

    @Test
    public void lowBatteryPopupShowsOncePerRangeAndOrdersThroughTheBatteryProgramme() throws Exception {
        PlatformServer platform = signInOnPlatform();
        TrackrItem keys = track("AA:BB:CC:DD:EE:61", "Keys", null, null);
        // 20 locally and 20 on the platform with an order page: the popup shows at start and the
        // icon leads to ordering.
        keys.saveBatteryLevel(20);
        platform.addItem(email, keys.getTrackrId(), "Keys");
        PlatformServer.Tracker tracker = platform.addTracker(keys.getTrackrId());
        tracker.battery = 20;
        tracker.batteryOrderUrl = "https://battery.example/order/" + keys.getTrackrId();
        startServices();
        HomeActivity home = startHome();

        LowBatteryPopupDialog popup = shown(home, LowBatteryPopupDialog.class);
        assertNotNull(popup);
        popup.getView().findViewById(R.id.linearlayout_dismiss).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the item again in the same battery range shows nothing.
        TrackrApp.sendLocalBroadcast(new Intent(DeviceSelectorFragment.ACTION_REQUEST_DEVICE_SELECTED));
        // Re-sending the selection broadcast in the same battery range must not reopen the
        // dismissed popup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(home, LowBatteryPopupDialog.class));

        selector(home).getCurrentPage().getView().findViewById(R.id.imageview_icon).performClick();
        final Intent[] order = new Intent[1];
        // Started activities are polled until one appears, and that first one must be the order
        // screen.
        waitUntil(() -> (order[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(BatteryOrderActivity.class.getName(), order[0].getComponent().getClassName());
        // The platform's order URL is passed in the extra "URL".
        assertEquals(tracker.batteryOrderUrl, order[0].getStringExtra("URL"));
    }

    @Test
    public void lowBatteryPopupClosesWhenThePhoneTurns() throws Exception {
        signInOnPlatform();
        track("AA:BB:CC:DD:EE:62", "Keys", null, null).saveBatteryLevel(20);
        startServices();
        assertNotNull(shown(startHome(), LowBatteryPopupDialog.class));

        // Recreating home, as a rotation does, must not bring the popup back.
        HomeActivity turned = homeController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown(turned, LowBatteryPopupDialog.class));
    }

    @Test
    public void ratingPromptOnTheFourthUseSendsAFiveStarReviewAndOpensTheStore() throws Exception {
        PlatformServer platform = TestPlatform.get();
        AppUseCountWithDevicesPreference uses = new AppUseCountWithDevicesPreference(app);
        // Three recorded uses plus this start make the fourth use.
        for (int i = 0; i < 3; i++) uses.incrementUses();
        // The first check, two days ago, started the clock.
        new RatingRequestPreference(app).setLastRequest(System.currentTimeMillis() - 2 * 86400000L);
        track("AA:BB:CC:DD:EE:71", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();

        // Yes on the rating prompt brings the second prompt; yes there opens the store and sends a
        // rating of 5 with appReviewed "yes".
        dialogTitled(home, R.string.rate_experience).getView().findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialogTitled(home, R.string.write_review).getView().findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(ItemtrackerApplication.Companion.getURL_STORE(), store.getDataString());
        // The platform's received ratings are polled until one carries this e-mail.
        waitUntil(() -> platform.reviews.stream().anyMatch(r -> email.equals(r.optString("email"))));
        JSONObject sent = platform.reviews.stream().filter(r -> email.equals(r.optString("email"))).findFirst().get();
        assertEquals(5.0, sent.getDouble("rating"), 0);
        assertEquals("yes", sent.getString("appReviewed"));
    }

    @Test
    public void leavingTheSplashAndComingBackOpensHomeOnce() {
        track("AA:BB:CC:DD:EE:01", "Keys", 52.5, 13.4);
        startServices();
        // Launch is paused and resumed after its item-count task finished; after resume the field
        // may hold a new task, so the wait runs again.
        ActivityController<LaunchActivity> launch = keep(Robolectric.buildActivity(LaunchActivity.class)).setup();
        waitUntil(() -> countTaskFinished(launch.get()));
        launch.pause().resume();
        waitUntil(() -> countTaskFinished(launch.get()));
        // Three looper seconds let any delayed start come due before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        int homes = 0;
        // Only app-level started activities are read, and exactly one must name HomeActivity.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && HomeActivity.class.getName().equals(i.getComponent().getClassName())) homes++;
        }
        assertEquals(1, homes);
    }

    private static boolean countTaskFinished(LaunchActivity launch) {
        // Reads LaunchActivity's private checkTrackedItemCount task and reports whether it has
        // finished.
        return ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(launch, "checkTrackedItemCount").getStatus() == AsyncTask.Status.FINISHED;
    }

    @Test
    public void homeReturnsToTheStartScreenWhenNoItemIsLeft() {
        TrackrItem keys = track("AA:BB:CC:DD:EE:81", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();
        // The item is removed while another screen is on top; the home screen checks again when it comes back.
        homeController.pause();
        // The last item stops being tracked while home is paused; on resume home finds no item,
        // finishes and starts LaunchActivity.
        TrackrServiceClient.requestStopTrackingItemOnClient(home, keys);
        waitUntil(() -> TrackrItem.getTrackedPeripherals().isEmpty());
        homeController.resume();
        waitUntil(home::isFinishing);
        assertEquals(LaunchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffSnackbarShowsOnceLocationIsAllowedAndOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location access and location services are both set up, so only Bluetooth is off.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        track("AA:BB:CC:DD:EE:91", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();
        // Bluetooth goes off after home started; pausing and resuming makes home check again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        homeController.pause().resume();
        waitUntil(() -> home.findViewById(R.id.snackbar_coordinator).findViewById(R.id.snackbar_text) != null);
        assertEquals(home.getString(R.string.bluetooth_is_disabled),
                ((TextView) home.findViewById(R.id.snackbar_coordinator).findViewById(R.id.snackbar_text)).getText().toString());
    }

    /** Runs the sync the app last requested with the adapter PhSyncService hands the system, as the sync manager does. */
    private void runRequestedSync() throws Exception {
        // The account's last sync request supplies the extras, so the sync runs with what the app
        // asked for.
        Account account = TrackrUser.getCurrentUser(app).getAccount();
        Bundle extras = ShadowContentResolver.getStatus(account, PhContract.AUTHORITY).syncExtras;
        Field adapterField = PhSyncService.class.getDeclaredField("adapter"); // made by an earlier test's service
        adapterField.setAccessible(true);
        // Clearing the static field makes the new service build its own adapter.
        adapterField.set(null, null);
        new SyncPreference(app).setLastTimeSyncedTimeStamp(false, 0); // pushes here are further apart than the app's 5 s
        // Binding with the sync adapter action returns the binder the sync manager would use.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                keep(Robolectric.buildService(PhSyncService.class)).create().get().onBind(new Intent("android.content.SyncAdapter")));
        CountDownLatch done = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // only the system may start a sync
        // The context's onFinished releases the latch; heartbeats are ignored.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                done.countDown();
            }
        }, PhContract.AUTHORITY, account, extras);
        // The calling uid is reset right after startSync so later binder calls aren't seen as the
        // system.
        ShadowBinder.reset();
        // The latch is polled through waitUntil, which keeps the loopers running until onFinished
        // comes.
        waitUntil(() -> done.getCount() == 0);
    }

    @Test
    public void lostModeAsksForNotificationsAndPushesLostAndFoundToThePlatform() throws Exception {
        PlatformServer platform = signInOnPlatform();
        TrackrItem keys = track("AA:BB:CC:DD:EE:A1", "Keys", null, null);
        platform.addItem(email, keys.getTrackrId(), "Keys");
        startServices();
        HomeActivity home = startHome();
        GCMRegistrationPreference notifications = new GCMRegistrationPreference(app);
        // Notifications are off: the home screen asks once, and No keeps them off.
        dialogTitled(home, R.string.permissions_request_push_notifications).getView().findViewById(R.id.negative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No keeps notifications off.
        assertFalse(notifications.areNotificationsEnabled());
        Fragment page = selector(home).getCurrentPage();
        homeController.pause().resume();
        waitUntil(() -> selector(home).getCurrentPage() != page); // each return reloads the pages
        // After the reload no prompt shows again.
        assertNull(shown(home, TrackRAlertDialog.class));

        // A disconnected item offers lost alerts; they need notifications, so the page asks again.
        Button alerts = selector(home).getCurrentPage().getView().findViewById(R.id.button_enable_notifications);
        // The alerts button appears once the disconnected state reaches the page.
        waitUntil(() -> alerts.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.turn_on_alerts), alerts.getText().toString());
        alerts.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes on the second prompt turns notifications on; the confirmation dialog's button then
        // sets lost mode.
        dialogTitled(home, R.string.permissions_request_push_notifications).getView().findViewById(R.id.positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications.areNotificationsEnabled());
        shown(home, TrackrConfirmationDialog.class).getView().findViewById(R.id.button_enable_notifications).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Lost is set locally at once; the requested sync then pushes it to the platform item.
        assertTrue(TrackrItem.getTrackrItem(keys.getBluetoothAddress()).isLost());
        runRequestedSync();
        assertTrue(platform.items(email).get(0).lost);

        assertEquals(home.getString(R.string.turn_off_alerts), alerts.getText().toString());
        // Turning alerts off clears lost locally and, after the next sync, on the platform.
        alerts.performClick();
        assertFalse(TrackrItem.getTrackrItem(keys.getBluetoothAddress()).isLost());
        runRequestedSync();
        assertFalse(platform.items(email).get(0).lost);
    }

    private Bitmap pin(MapFragment map) {
        // The pin's bitmap is read from the marker view; a state change gives a different bitmap
        // object, which the later wait compares by reference.
        return ((BitmapDrawable) ((ImageView) map.mapView.findViewById(R.id.marker_pin)).getDrawable()).getBitmap();
    }

    /** The Bluetooth layer reports the tracker's ring level. */
    private void reportRingLevel(BluetoothDevice device, int level) {
        // The ring level goes out as the Bluetooth layer's local broadcast; the main looper is
        // idled so the pulse view updates.
        Intent update = new Intent("com.tallelor.ble.action.alertupdate");
        update.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        update.putExtra("com.tallelor.ble.extra.ringlevel", level);
        TrackrApp.sendLocalBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapMarkerFollowsConnectionAndRingingAndItsInfoWindowGivesDirections() {
        TrackrItem keys = track("AA:BB:CC:DD:EE:B1", "Keys", 48.2, 16.4);
        startServices();
        HomeActivity home = startHome();
        MapFragment map = (MapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        waitUntil(() -> map.map != null && map.map.getMarkers().size() == 1);
        Marker marker = map.map.getMarkers().get(0);
        // Disconnected and selected: once the camera has flown to the pin, its last-seen window opens.
        waitUntil(marker::isInfoWindowShown);
        View window = map.mapView.findViewById(R.id.info_window);
        assertEquals(home.getString(R.string.map_pin_last_seen), ((TextView) window.findViewById(R.id.title)).getText().toString());
        // With a map app installed, tapping the window asks it for directions to the item.
        ComponentName mapsApp = new ComponentName("com.example.maps", "com.example.maps.Directions");
        // An activity accepting geo URIs is registered, so the directions intent resolves.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mapsApp);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mapsApp, geo);
        window.performClick();
        // The geo URI repeats the fix, e.g. 48.2 and 16.4 with the name Keys give
        // "geo:48.2,16.4?q=48.2,16.4(Keys)".
        assertEquals("geo:48.2,16.4?q=48.2,16.4(Keys)", shadowOf(home).getNextStartedActivity().getDataString());
        Bitmap disconnectedPin = pin(map);
        String circle = "trackritem-radius";
        // The accuracy circle layer "trackritem-radius" uses the disconnected colour.
        assertEquals(PropertyFactory.circleColor(app.getColor(R.color.map_marker_accuracy_radius_disconnected)).value,
                ((CircleLayer) map.map.getLayer(circle)).getCircleColor().value);

        // Connected: the other pin and circle colour, and no window.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(keys.getBluetoothAddress());
        reportConnected(device);
        // Connection changes the pin bitmap, which is awaited before the colour check.
        waitUntil(() -> pin(map) != disconnectedPin);
        assertFalse(marker.isInfoWindowShown());
        assertEquals(PropertyFactory.circleColor(app.getColor(R.color.map_marker_accuracy_radius_connected)).value,
                ((CircleLayer) map.map.getLayer(circle)).getCircleColor().value);

        // Ringing pulses behind the pin until it stops.
        View pulse = map.mapView.findViewById(R.id.marker_background);
        assertEquals(View.GONE, pulse.getVisibility());
        // Level 2 shows the pulse and level 0 hides it.
        reportRingLevel(device, 2);
        assertEquals(View.VISIBLE, pulse.getVisibility());
        reportRingLevel(device, 0);
        assertEquals(View.GONE, pulse.getVisibility());
    }

    @Test
    public void batteryProgrammeOpensTheIssueScreenWhenThePlatformNoLongerReportsALowBattery() throws Exception {
        PlatformServer platform = signInOnPlatform();
        TrackrItem keys = track("AA:BB:CC:DD:EE:C1", "Keys", null, null);
        keys.saveBatteryLevel(20);
        platform.addItem(email, keys.getTrackrId(), "Keys");
        // The platform still has an order page, but its battery reading is no longer low: no free battery.
        PlatformServer.Tracker tracker = platform.addTracker(keys.getTrackrId());
        // 80 is not low although an order URL exists, so tapping the icon opens the issue screen
        // instead of ordering.
        tracker.battery = 80;
        tracker.batteryOrderUrl = "https://battery.example/order/" + keys.getTrackrId();
        startServices();
        HomeActivity home = startHome();

        selector(home).getCurrentPage().getView().findViewById(R.id.imageview_icon).performClick();
        final Intent[] issue = new Intent[1];
        waitUntil(() -> (issue[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(BatteryReplacementIssueActivity.class.getName(), issue[0].getComponent().getClassName());
        BatteryReplacementIssueActivity screen = keep(Robolectric.buildActivity(BatteryReplacementIssueActivity.class, issue[0])).setup().get();
        // The screen's go-back button finishes it.
        screen.findViewById(R.id.button_go_back_to_item).performClick();
        assertTrue(screen.isFinishing());
    }

    private String topSnackbar(HomeActivity home) {
        // Null when no bar is shown.
        TextView text = home.findViewById(R.id.snackbar_coordinator).findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void tapSnackbarAction(HomeActivity home) {
        home.findViewById(R.id.snackbar_coordinator).findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topSnackbarsAskForLocationAccessThenLocationServicesThenInternet() {
        // Location off and no permission granted: the first bar asks for access.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        track("AA:BB:CC:DD:EE:D1", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();
        waitUntil(() -> home.getString(R.string.location_permissions).equals(topSnackbar(home)));
        assertNull(home.findViewById(R.id.snackbar_coordinator).findViewById(R.id.item_pager)); // a bar, not the whole screen
        // The first tap asks for the permission; once refused, the next tap opens the app's settings page.
        tapSnackbarAction(home);
        // The first tap requests fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // Without a grant, coming back shows the same bar and the next tap opens this app's
        // details settings.
        homeController.pause().resume();
        waitUntil(() -> home.getString(R.string.location_permissions).equals(topSnackbar(home)));
        tapSnackbarAction(home);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Once access is granted, the bar changes to the location-services one, which goes when
        // location mode turns on and MODE_CHANGED_ACTION is sent.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        homeController.pause().resume();
        waitUntil(() -> home.getString(R.string.location_service_disabled).equals(topSnackbar(home)));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(topSnackbar(home));

        // No active network plus the connectivity broadcast brings the internet bar.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.no_internet_connection_detected), topSnackbar(home));
    }

    @Test
    public void usersNearbySnackbarCountsThePlatformsTrackersAroundThePhone() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A place no other test uses: two trackers inside the platform's radius, one outside it.
        double latitude = -45.0, longitude = -130.0;
        // Offsets north of the phone at about 111 km per degree: 0.001° ≈ 0.11 km and 0.02° ≈ 2.2
        // km are counted, 0.5° ≈ 56 km is not.
        double[] offsets = {0.001, 0.02, 0.5};
        for (int i = 0; i < offsets.length; i++) {
            PlatformServer.Tracker tracker = TestPlatform.get().addTracker("home-nearby-" + i);
            tracker.latitude = latitude + offsets[i];
            tracker.longitude = longitude;
        }
        // LocationService is bound by hand, so home gets this fix from it.
        LocationService locations = keep(Robolectric.buildService(LocationService.class)).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), locations.onBind(new Intent()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The simulated GPS fix sits exactly at the place the trackers surround.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        track("AA:BB:CC:DD:EE:D2", "Keys", null, null);
        startServices();
        HomeActivity home = startHome();

        // The bar reads gps_users_nearby formatted with the count 2.
        waitUntil(() -> MessageFormat.format(home.getString(R.string.gps_users_nearby), 2).equals(topSnackbar(home)));
        // The count hides by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(topSnackbar(home));
    }
}
