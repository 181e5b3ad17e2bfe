/*
 * Exercises the content providers and the preference store through the app's ContentResolver and
 * helper classes. Items are inserted keyed by address. Tracker rows are written by persistLocation
 * and appear in the need-push and need-item views. The preference provider's MIME types,
 * forceDefault and change observers are checked. Legacy SharedPreferences are migrated once, and a
 * migration left claimed is finished by the retry job. A hand-built version 5 database is
 * upgraded. Tests that depend on the migration state first reset or overwrite the
 * MIGRATION_VERSION_CODE row, because earlier runs can leave rows in the preference store.
 */
package com.tallelor.itemtracker.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmService;

import com.tallelor.common.TrackrLifeCycleCallbacks;
import com.tallelor.common.prefs.Preferences;
import com.tallelor.itemtracker.db.ItemTrackerDBHelper;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.preferences.CrowdTrackingPreference;
import com.tallelor.trackr.data.preferences.PreferenceObserver;
import com.tallelor.trackr.data.preferences.PrefsProvider;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.trackr.data.preferences.migration.PreferenceMigrator;
import com.tallelor.trackr.data.preferences.migration.PreferenceMigratorJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void insertingAnItemWithAKnownAddressUpdatesThatRow() {
        ContentValues values = new ContentValues();
        values.put("address", "0A:BB:CC:DD:EE:FF");
        values.put("peripheral_name", "Keys");
        // Both inserts use the same address, so the second returns the same row URI and overwrites
        // peripheral_name. The query then expects exactly one row, holding "House keys".
        Uri first = resolver.insert(PhContract.Item.CONTENT_URI, values);
        values.put("peripheral_name", "House keys");
        Uri second = resolver.insert(PhContract.Item.CONTENT_URI, values);

        assertEquals(first, second);
        try (Cursor cursor = resolver.query(PhContract.Item.CONTENT_URI, new String[]{"peripheral_name"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("House keys", cursor.getString(0));
        }
    }

    @Test
    public void locationOfATrackedItemIsStoredAsTrackedAndAwaitsPushAndItem() {
        // The item is saved before its location is persisted, so the tracker id belongs to a
        // stored item.
        TrackrItem item = new TrackrItem();
        item.setBluetoothAddress("0B:BB:CC:DD:EE:FF");
        item.setTrackrId("0000ffee-ddccbb0b");
        item.save(false);
        Location location = new Location("gps");
        location.setLatitude(48.2);
        location.setLongitude(16.4);
        location.setTime(System.currentTimeMillis());
        // The boolean argument set to true is what the need-push row reports below as isTracked 1.
        PhProvider.persistLocation(app, "0000ffee-ddccbb0b", location, System.currentTimeMillis(), true, "phone");

        // Two provider views are opened: trackers awaiting a push and trackers awaiting an item.
        // The try closes both cursors.
        try (Cursor push = resolver.query(PhContract.Tracker.CONTENT_URI_NEED_PUSH, new String[]{"trackerId", "isTracked"}, null, null, null);
             Cursor needItem = resolver.query(PhContract.Tracker.CONTENT_URI_NEED_ITEM, new String[]{"trackerId"}, null, null, null)) {
            assertTrue(push.moveToFirst());
            assertEquals("0000ffee-ddccbb0b", push.getString(0));
            assertEquals(1, push.getInt(1));
            assertEquals(1, needItem.getCount());
        }
    }

    @Test
    public void preferenceStoreKeepsOneRowPerKeyAndNotifiesObservers() {
        // Directory URI of the preference provider. Only the first MIME segment is compared: the
        // list type for the directory, and the single-row type once an id is appended.
        Uri prefs = Uri.parse("content://" + PrefsProvider.AUTHORITY + "/preferences");
        assertEquals(ContentResolver.CURSOR_DIR_BASE_TYPE, resolver.getType(prefs).split("/")[0]);
        assertEquals(ContentResolver.CURSOR_ITEM_BASE_TYPE, resolver.getType(Uri.withAppendedPath(prefs, "1")).split("/")[0]);

        Preferences store = new Preferences(app, PrefsProvider.AUTHORITY, "providers-test");
        // forceDefault writes only when the key has no value yet. It reports true and stores 1 the
        // first time, and false the second time, so the value stays 1 rather than 5.
        assertTrue(store.forceDefault("version", 1));
        assertFalse(store.forceDefault("version", 5));
        assertEquals(1, store.getLong("version", 0));

        CrowdTrackingPreference crowd = new CrowdTrackingPreference(app);
        List<CrowdTrackingPreference> changes = new ArrayList<>();
        // The observer posts to a main-looper Handler, so the change callback arrives only after
        // the looper is idled. Exactly one change is expected, carrying the disabled state.
        PreferenceObserver<CrowdTrackingPreference> observer = new PreferenceObserver<>(crowd, new Handler(Looper.getMainLooper()));
        observer.registerListener(changes::add);
        crowd.setIsEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes.size());
        assertFalse(changes.get(0).isEnabled());
    }

    @Test
    public void legacyPreferencesAreCopiedIntoTheStoreOnce() {
        // Seeds the legacy SharedPreferences with separation alerts off. The delete below removes
        // the migration code row, so migrate() treats the store as not yet migrated.
        app.getSharedPreferences("com.tallelor.prefs", 0).edit()
                .putBoolean("com.tallelor.itemtracker.pref.separation_alerts", false).commit();
        // A first start after the update: the store has no migration code yet.
        resolver.delete(Uri.parse("content://" + PrefsProvider.AUTHORITY + "/preferences"), "lookup=?", new String[]{"MIGRATION_VERSION_CODE"});

        // The first migrate() copies the legacy false into the store.
        new PreferenceMigrator(app).migrate();
        assertFalse(new SeparationAlertsPreference(app).isEnabled());

        // The user turns alerts back on, and a second migrate() must leave that value alone: the
        // legacy copy is not repeated once the migration code is set.
        new SeparationAlertsPreference(app).setIsEnabled(true);
        new PreferenceMigrator(app).migrate();
        assertTrue(new SeparationAlertsPreference(app).isEnabled());
    }

    @Test
    public void aMigrationLeftClaimedByAKilledProcessIsDoneByTheRetryJob() throws Exception {
        // The legacy false waits to be migrated. With the code row claimed, start-up must not copy
        // it; only the retry job does.
        app.getSharedPreferences("com.tallelor.prefs", 0).edit()
                .putBoolean("com.tallelor.itemtracker.pref.separation_alerts", false).commit();
        ContentValues claimed = new ContentValues();  // a process killed while migrating left the code at -2
        claimed.put("data", "-2");
        resolver.update(Uri.parse("content://" + PrefsProvider.AUTHORITY + "/preferences"), claimed,
                "lookup=?", new String[]{"MIGRATION_VERSION_CODE"});

        // The next start waits for that process in vain (about 10 s), gives up and schedules the job.
        ReflectionHelpers.setStaticField(TrackrLifeCycleCallbacks.class, "instance", null);
        // Clearing the JobManager singleton and every JobApi cached proxy lets app.onCreate()
        // build a fresh JobManager against this test's JobScheduler instead of reusing state from
        // an earlier test.
        ReflectionHelpers.setStaticField(JobManager.class, "instance", null);
        for (JobApi api : JobApi.values()) api.invalidateCachedProxy();
        app.onCreate();
        // The store still holds true right after start-up, showing that the legacy false was not
        // copied while the claim stood.
        assertTrue(new SeparationAlertsPreference(app).isEnabled());

        // The system runs the job (startNow: work enqueued for PlatformAlarmService).
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .anyMatch(work -> work.getService().getClassName().equals(PlatformAlarmService.class.getName())));
        // The single migrator job request gives the job id. onHandleWork reads it from the
        // EXTRA_JOB_ID extra, and the method is called through reflection because it is not
        // reachable from the test class.
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(PreferenceMigratorJob.TAG).iterator().next();
        PlatformAlarmService service = Robolectric.buildService(PlatformAlarmService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("EXTRA_JOB_ID", request.getJobId())));
        // The job finishes asynchronously, so the value is polled up to 1500 times with 10 ms
        // sleeps, about 15 s, until the legacy false lands.
        for (int i = 0; i < 1500 && new SeparationAlertsPreference(app).isEnabled(); i++) Thread.sleep(10);
        assertFalse(new SeparationAlertsPreference(app).isEnabled());
    }

    @Test
    public void upgradeFromVersion5MovesLegacyItemsWithTheirIconUriAndLocations() {
        // Starts from a fresh "tracker" database built by hand at schema version 5 with one
        // tracker row, so DatabaseHelper must run the upgrade path from there to 17.
        app.deleteDatabase("tracker");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tracker"), null);
        old.execSQL("CREATE TABLE tracker(_id INTEGER PRIMARY KEY AUTOINCREMENT, trackerId TEXT NOT NULL UNIQUE ON CONFLICT REPLACE, "
                + "battery NUMBER DEFAULT -1, connected BOOLEAN, lastKnownLat DOUBLE, lastKnownLon DOUBLE, "
                + "lastTimeUpdated LONG NOT NULL DEFAULT CURRENT_TIMESTAMP, syncStatus TEXT NOT NULL DEFAULT 'unsynchronized', "
                + "lastLatSyncd DOUBLE, lastLonSyncd DOUBLE, lastTimeSyncd LONG NOT NULL DEFAULT 0, "
                + "isTracked BOOLEAN NOT NULL DEFAULT 0, itemId TEXT, name TEXT, shouldDelete BOOLEAN NOT NULL DEFAULT 0)");
        old.execSQL("INSERT INTO tracker(trackerId) VALUES (?)", new Object[]{"0000ffee-ddccbb0c"});
        old.setVersion(5);
        old.close();
        String iconUri = DefaultIcon.WALLET.getPermanentUri().toString();
        // The ItemTrackerDBHelper database holds the legacy item: address, tracker id, name
        // "Money" and the icon URI. It also holds one location row: the same address, latitude
        // 52.5, longitude 13.4 and a fourth value of 20.0.
        SQLiteDatabase legacy = new ItemTrackerDBHelper(app).getWritableDatabase();
        legacy.execSQL("INSERT INTO peripheral_prefs_table(address, tracker_id, peripheral_name, peripheral_icon, peripheral_type) "
                + "VALUES (?, ?, ?, ?, 0)", new Object[]{"0C:BB:CC:DD:EE:FF", "0000ffee-ddccbb0c", "Money", iconUri});
        legacy.execSQL("INSERT INTO peripheral_location_table VALUES (?, ?, ?, ?)", new Object[]{"0C:BB:CC:DD:EE:FF", 52.5, 13.4, 20.0});
        legacy.close();

        // Opening through DatabaseHelper triggers the upgrade. The legacy item must reach "item"
        // with its icon URI unchanged, and its latitude must reach the tracker row.
        SQLiteDatabase upgraded = new DatabaseHelper(app).getReadableDatabase();

        try (Cursor item = upgraded.query("item", new String[]{"peripheral_icon", "peripheral_name"}, null, null, null, null, null);
             Cursor tracker = upgraded.query("tracker", new String[]{"lastKnownLat"}, null, null, null, null, null)) {
            assertTrue(item.moveToFirst());
            assertEquals(iconUri, item.getString(0));
            assertEquals("Money", item.getString(1));
            assertTrue(tracker.moveToFirst());
            assertEquals(52.5, tracker.getDouble(0), 1e-9);
        }
        assertEquals(17, upgraded.getVersion());
    }
}
