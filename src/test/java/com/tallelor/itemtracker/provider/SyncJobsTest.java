/*
 * Runs PhSyncAdapter the way the system sync manager would. runSync binds PhSyncService, calls
 * startSync through the binder as the system uid, and idles the main looper until onFinished
 * arrives. The first test seeds the test platform and the local provider with items in different
 * states, then requests an immediate sync. It checks what was pushed and pulled, the progress
 * broadcasts, the stored groups, and the TrackrService requests to track or untrack items. The
 * second test shows that for a user who has not accepted the terms, only tracker locations are
 * pushed. signIn must run before any sync, since it creates the account and the tokens the
 * adapter's requests use.
 */
package com.tallelor.itemtracker.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tallelor.itemtracker.TestPlatform;
import com.tallelor.itemtracker.account.PhCrowdAuthenticator;
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.platform.PlatformServer;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrService;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.trackr.data.preferences.SyncPreference;
import com.tallelor.trackr.data.preferences.TosPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncPushesLocalChangesAndPullsPlatformItems() throws Exception {
        PlatformServer platform = TestPlatform.get();
        String email = "sync-job@example.com";
        Account account = signIn(platform, email, true);
        // Tracker 01 exists only on the platform, with a location, the item "Keys" and membership
        // in a new group. The sync is expected to pull it and ask TrackrService to track it.
        PlatformServer.Tracker onPlatform = platform.addTracker("0000ffee-ddccbb01");
        onPlatform.latitude = 47.6;
        onPlatform.longitude = -122.3;
        onPlatform.lastTimeUpdated = System.currentTimeMillis();
        platform.addItem(email, onPlatform.id, "Keys");
        // The group is created through the client with the user's token. The platform's copy is
        // then found by id to add the tracker, because createGroup only takes member addresses.
        String groupId = CrowdClient.createGroup("token-" + email, "Family",
                new ArrayList<>(Collections.singletonList("kid@example.com"))).getGroupId();
        for (PlatformServer.Group group : platform.groups()) {
            if (group.id.equals(groupId)) group.trackerIds.add(onPlatform.id);
        }
        // Item 02 is "Bag" on the platform. Locally it is saved, marked as synced, then renamed
        // "Backpack" with save(true), so the sync has a changed item to update.
        platform.addItem(email, "0000ffee-ddccbb02", "Bag");
        localItem("02:BB:CC:DD:EE:FF", "0000ffee-ddccbb02", "Bag", email).save(false);
        PhProvider.markItemAsSynced(app, "02:BB:CC:DD:EE:FF");
        localItem("02:BB:CC:DD:EE:FF", "0000ffee-ddccbb02", "Backpack", email).save(true);
        // Item 03 exists only locally and gets a persisted location, so the sync should create it
        // and push its tracker location. Item 04 belongs to another owner, and the sync is
        // expected to ask TrackrService to untrack it.
        localItem("03:BB:CC:DD:EE:FF", "0000ffee-ddccbb03", "Wallet", email).save(false);
        localItem("04:BB:CC:DD:EE:FF", "0000ffee-ddccbb04", "Gone", "someone-else@example.com").save(false);
        PhProvider.persistLocation(app, "0000ffee-ddccbb03", location(47.1, -122.1), System.currentTimeMillis(), true, "phone");

        List<String> actions = listen();
        // syncImmediately only records a request in the shadow ContentResolver. The test checks
        // there is exactly one, then replays its extras through runSync.
        PhSyncService.syncImmediately(app);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, PhContract.AUTHORITY);
        assertEquals(1, status.syncRequests);
        runSync(account, status.syncExtras);

        // The platform list follows the order of addition: index 0 is "Keys", index 1 the renamed
        // "Bag" and index 2 the newly created "Wallet".
        assertEquals("Backpack", platform.items(email).get(1).name);               // PUT /rest/item/{trackerId}
        assertEquals("Wallet", platform.items(email).get(2).name);                 // POST /rest/item
        assertEquals(47.1, platform.tracker("0000ffee-ddccbb03").latitude, 1e-9);  // PUT /rest/tracker/batch/secure
        // Expected order: one total-count action, three loaded-one-item actions, then reload, then
        // done.
        assertEquals(Arrays.asList(PhSyncAdapter.ACTION_TOTAL_NUMBER_ITEMS, PhSyncAdapter.ACTION_LOADED_ONE_ITEM,
                PhSyncAdapter.ACTION_LOADED_ONE_ITEM, PhSyncAdapter.ACTION_LOADED_ONE_ITEM, PhSyncAdapter.ACTION_RELOAD_ITEMS,
                PhSyncAdapter.ACTION_DONE_LOADING_ITEMS), actions);
        // Groups are read back through the local Persistor, showing the sync stored the group
        // name, its one member and its single tracker id.
        Group group = Group.getGroups(email, new Persistor(app)).iterator().next();  // GET /rest/group, /rest/group/{id}
        assertEquals("Family", group.getName());
        assertEquals("kid@example.com", group.getGroupMembers(new Persistor(app)).iterator().next().getEmailAddress());
        assertEquals(Collections.singletonList(onPlatform.id), new ArrayList<>(group.getTrackrIds(new Persistor(app))));
        TrackrItem pulled = startedFor(TrackrService.ACTION_TRACK_ITEM);
        assertEquals("01:BB:CC:DD:EE:FF", pulled.getBluetoothAddress());
        assertEquals("Keys", pulled.getName());
        assertEquals("04:BB:CC:DD:EE:FF", startedFor("com.tallelor.trackr.action.untrackitemonclient").getBluetoothAddress());
    }

    /** The item of the one TrackrService request with this action. */
    private TrackrItem startedFor(String action) {
        // Scans every recorded service start. A second intent with the same action fails the
        // assertion, and null is returned when none matches.
        TrackrItem found = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (action.equals(intent.getAction())) {
                assertEquals(null, found);
                found = intent.getParcelableExtra("com.tallelor.trackr.extra.trackritem");
            }
        }
        return found;
    }

    @Test
    public void userWhoHasNotAcceptedTheTermsOnlyPushesTrackers() throws Exception {
        PlatformServer platform = TestPlatform.get();
        String email = "sync-no-terms@example.com";
        // This user's location is persisted with the tracked flag false. The sync is expected to
        // push only that tracker location, create no platform item and send no progress broadcast.
        Account account = signIn(platform, email, false);
        localItem("05:BB:CC:DD:EE:FF", "0000ffee-ddccbb05", "Umbrella", email).save(false);
        PhProvider.persistLocation(app, "0000ffee-ddccbb05", location(46.5, 7.4), System.currentTimeMillis(), false, "phone");
        List<String> actions = listen();

        runSync(account, fullSyncExtras());

        assertEquals(46.5, platform.tracker("0000ffee-ddccbb05").latitude, 1e-9);
        assertTrue(platform.items(email).isEmpty());
        assertTrue(actions.isEmpty());
    }

    /**
     * Extras with the full-sync flag set, passed straight to runSync because this test records no
     * sync request.
     */
    private static Bundle fullSyncExtras() {
        Bundle extras = new Bundle();
        extras.putBoolean("com.tallelor.itemtracker.provider.extra.sync_extra_full", true);
        return extras;
    }

    /**
     * Builds an item in memory only; each caller decides whether and how to save it.
     */
    private TrackrItem localItem(String address, String trackerId, String name, String owner) {
        TrackrItem item = new TrackrItem();
        item.setBluetoothAddress(address);
        item.setTrackrId(trackerId);
        item.setName(name);
        item.setOwnersEmail(owner);
        return item;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Adds the user on the platform with password "pw" and the token "token-" plus the email. It
     * creates the Android account and stores the same token in AccountManager, so the adapter's
     * requests can authenticate. The terms flag is set on the platform user and, when true, also
     * recorded locally through TosPreference.
     */
    private Account signIn(PlatformServer platform, String email, boolean acceptedTerms) {
        PlatformServer.User user = platform.addUser(email, "pw", "nick", true);
        user.termsAccepted = acceptedTerms;
        user.tokens.add("token-" + email);
        Account account = PhCrowdAuthenticatorService.createAndSetCurrentAccount(app, email, "pw");
        AccountManager.get(app).setAuthToken(account, PhCrowdAuthenticator.ACCOUNT_TYPE, "token-" + email);
        // The system asks PhCrowdAuthenticator for features; Robolectric's AccountManager answers itself.
        shadowOf(AccountManager.get(app)).setFeatures(account, new String[0]);
        if (acceptedTerms) {
            new TosPreference(app).setUserWhoAcceptedTos(email, 1L);
        }
        return account;
    }

    /**
     * Registers a local receiver for the four progress actions and returns the list it appends to.
     * Actions are added in the order they are delivered, which happens while the main looper is
     * idled.
     */
    private List<String> listen() {
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{PhSyncAdapter.ACTION_TOTAL_NUMBER_ITEMS, PhSyncAdapter.ACTION_LOADED_ONE_ITEM,
                PhSyncAdapter.ACTION_DONE_LOADING_ITEMS, PhSyncAdapter.ACTION_RELOAD_ITEMS}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        return actions;
    }

    /** Runs the adapter PhSyncService hands the system, as the sync manager does. */
    static void runSync(Account account, Bundle extras) throws Exception {
        // Each test is a new process: drop the adapter an earlier test's service made.
        Field adapterField = PhSyncService.class.getDeclaredField("adapter");
        adapterField.setAccessible(true);
        adapterField.set(null, null);
        // The preference store's static helper outlives a test: no earlier sync in this "process".
        SyncPreference syncPreference = new SyncPreference(RuntimeEnvironment.getApplication());
        syncPreference.setLastTimeSyncedTimeStamp(true, 0);
        syncPreference.setLastTimeSyncedTimeStamp(false, 0);
        // Binding with the SyncAdapter action returns the binder the system would get. asInterface
        // wraps it, so startSync goes through the ISyncAdapter stub as a real sync would.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(PhSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // onFinished counts the latch down, and it is the only signal used that the sync ended;
        // heartbeats are ignored.
        CountDownLatch done = new CountDownLatch(1);
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // only the system may start a sync
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                done.countDown();
            }
        }, PhContract.AUTHORITY, account, extras);
        // The calling uid is reset as soon as startSync returns, so later binder calls in the test
        // do not run as the system.
        ShadowBinder.reset();
        // Waits up to 1000 rounds of 10 ms, about 10 s, idling the main looper between rounds so
        // work the adapter posts there can proceed.
        for (int i = 0; i < 1000 && !done.await(10, TimeUnit.MILLISECONDS); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last idle delivers broadcasts and service starts queued just before onFinished,
        // before the assertion checks that the latch reached zero.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("sync finished", done.getCount() == 0);
    }
}
