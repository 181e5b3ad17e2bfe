/*
 * Synchronizes trackers, items and groups between a local content provider and a remote service
 * reached through CrowdClient. onPerformSync skips a run while another is in progress and asks
 * SyncPreference whether to run at all. Anonymous accounts, and accounts with no accepted terms
 * and no login extra, only push tracker data. Other accounts go through
 * handleNonAnonymousAccountSync, which chooses by extras between pushing local trackers and items,
 * or a full pass that also replaces local groups and merges the server item list through
 * saveServerToClient. Pushes mark rows synchronized after accepted responses, and the item pull
 * reports progress with local broadcasts.
 */
package com.tallelor.itemtracker.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.response.CreateItemResponse;
import com.tallelor.itemtracker.crowd.response.RetrieveUsersAndItemsOfGroupResponse;
import com.tallelor.itemtracker.crowd.response.RetrievedItemsOfCurrentUserResponse;
import com.tallelor.itemtracker.crowd.response.UpdateBatchTrackersWithSharedSecret;
import com.tallelor.trackr.DefaultIcon;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItemFactory;
import com.tallelor.trackr.TrackrLocation;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.Group;
import com.tallelor.trackr.data.GroupMember;
import com.tallelor.trackr.data.PersistenceException;
import com.tallelor.trackr.data.Persistor;
import com.tallelor.trackr.data.PlacePersistor;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.SyncPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.LocationUtils;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class PhSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Boolean extra that asks for a complete sync. onPerformSync passes it to SyncPreference and
     * to setLastTimeSyncedTimeStamp. handleNonAnonymousAccountSync routes it to syncAllUserData.
     */
    static final String SYNC_EXTRA_FULL = "com.tallelor.itemtracker.provider.extra.sync_extra_full";
    /**
     * Boolean extra for the sync that follows a login. When true, it routes to syncForLogin. Its
     * mere presence also lets a named account skip the terms check in onPerformSync.
     */
    public static final String SYNC_EXTRA_FOR_LOGIN = "com.tallelor.itemtracker.provider.extra.setownersemails";

    /**
     * Local broadcast actions for the item pull. One reports the total count, one is sent per
     * server item handled, one asks for a reload when local items changed, and a final one reports
     * that loading is done.
     */
    public static final String ACTION_LOADED_ONE_ITEM = "com.tallelor.itemtrackr.loaded_one_item";
    public static final String ACTION_DONE_LOADING_ITEMS = "com.tallelor.itemtrackr.done_loading_items";
    public static final String ACTION_TOTAL_NUMBER_ITEMS = "com.tallelor.itemtrackr.total_num_items";
    public static final String ACTION_RELOAD_ITEMS = "com.tallelor.itemtrackr.reload_items";
    public static final String EXTRA_NUM_ITEMS = "com.tallelor.itemtrackr.num_items_extra";

    /**
     * Projection for tracker rows. latDiff and lonDiff are SQL expressions giving how far the
     * current coordinates are from the last synced ones. They read 0 right after a sync writes
     * lastLatSyncd and lastLonSyncd equal to lastKnownLat and lastKnownLon.
     */
    private static final String[] TRACKER_SYNC_FIELDS = { "_id", "trackerId",
            "lastKnownLat", "lastKnownLon",
            "accuracy", "lastTimeUpdated",
            "battery", "connected",
            "name", "lastTimeSyncd",
            "abs(lastLatSyncd - lastKnownLat) AS latDiff",
            "abs(lastLonSyncd - lastKnownLon) AS lonDiff",
            "isTracked"
    };

    /**
     * Projection used by pushLocalItemsToRemote. The lost column is read as an int, and only 1
     * means lost.
     */
    private static final String[] ITEM_SYNC_FIELDS = { "tracker_id", "peripheral_name",
            "lastUpdated", "peripheral_icon",
            "address", "ownersEmail",
            "lost",
    };

    /**
     * Largest number of trackers sent in one batch request by pushUnsyncedTrackrDataBatch.
     */
    private static final int MAX_TRACKERS = 50;

    public static final String LOG_TAG = "PhSyncAdapter";

    private static final String TRACKER_ITEM_TYPE = "Bluetooth";

    /**
     * Static, so every adapter instance in the process shares it. A sync that starts while another
     * is running returns at once instead of waiting. onPerformSync clears it in a finally block,
     * so a failing sync does not block later ones.
     */
    private static boolean isSyncing = false;

    /**
     * Set by DaggerAndroid.inject in the constructor, through the members injector that assigns
     * each field from its binding.
     */
    @Inject SyncPreference syncPref;
    @Inject GCMRegistrationPreference gcmRegistration;
    @Inject TosPreference tosAcceptancePreference;

    /**
     * Snapshot of one tracker row for a batch update. It is an inner class because toJson reads
     * the adapter's gcmRegistration. id is the local row id, used afterwards to mark the row
     * synced. trackrId is the value sent to the server.
     */
    public class Tracker {
        private double lat, lon;
        private float acc, battery;
        private String trackrId;
        private boolean connected;
        private long lastTimeUpdated;
        private long id;

        public Tracker(long id, String trackrId, float battery, double lat,
                       double lon, float acc, boolean connected, long lastTimeUpdated) {

            this.id = id;
            this.trackrId = trackrId;
            this.battery = battery;
            this.lat = lat;
            this.lon = lon;
            this.acc = acc;
            this.connected = connected;
            this.lastTimeUpdated = lastTimeUpdated;

        }

        public JSONObject toJson() {

            JSONObject result = new JSONObject();

            try {
                result.put("trackerId", trackrId);
                result.put("battery", battery);

                JSONObject loc = new JSONObject();
                loc.put("latitude", lat);
                loc.put("longitude", lon);
                loc.put("accuracy", acc);
                result.put("lastKnownLocation", loc);
                result.put("connected", connected);
                // Sends the age of the last reading rather than a device clock value. For example,
                // lastTimeUpdated 7,000 with a current time of 10,000 gives 3,000.
                result.put("clientTimeDiff", System.currentTimeMillis() -
                        lastTimeUpdated);
                result.put("pushNotToken", gcmRegistration.getGCMToken());
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Failed to create json from: " + this.toString());
            }
            return result;
        }
    }

    /**
     * Item data in the form sent to the server, with the fixed type TRACKER_ITEM_TYPE.
     */
    public class Item {
        private String trackrId, customName, icon;
        private long lastTimeUpdated;

        public Item(String trackrId, long lastTimeUpdated, String customName, String icon) {
            this.trackrId = trackrId;
            this.lastTimeUpdated = lastTimeUpdated;
            this.customName = customName;
            this.icon = icon;
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();

            try {
                result.put("customName", customName);
                result.put("type", TRACKER_ITEM_TYPE);
                result.put("trackerId", trackrId);
                result.put("icon", icon);
                // Computed like clientTimeDiff. For example, lastTimeUpdated 4,000 at a current
                // time of 9,000 gives 5,000.
                result.put("timeElapsedSync", System.currentTimeMillis() -
                        lastTimeUpdated);
            } catch (JSONException e) {
                Log.w(LOG_TAG, "Failed to create json from: " + this.toString());
            }

            return result;
        }
    }

    /**
     * Constructs the adapter, required by the framework
     *
     * @param context             The {@link Context} that is supplied to the adapter when it's framework asks for one
     * @param autoInitialize      whether the sync adapter should automatically initialize its provider
     * @param allowParallelSyncs  whether the sync adapter may run syncs for several accounts in parallel
     */
    public PhSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        // Injection runs during construction, so the three preference fields are set before the
        // framework calls onPerformSync.
        DaggerAndroid.inject(this);
    }

    /**
     * Perform a sync for a single account, called when there is a new sync request.
     * <p/>
     * This is where the communication with the server is started
     *
     * @param account    The {@link Account} that is being synced
     * @param extras     Any {@link Bundle} of information about the sync
     * @param authority  The authority to be synced
     * @param provider   ContentProviderClient A {@link ContentProviderClient} connected to the
     *                   authority requested for this sync
     * @param syncResult The {@link SyncResult} of this sync
     */
    @Override
    public synchronized void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Only do a complete sync when requested via the SYNC_EXTRA part of the extras bundle
        boolean shouldDoCompleteSync = false;
        // Checking containsKey first keeps the default of false when the extra is absent. A value
        // of another type also reads as false.
        if (extras.containsKey(SYNC_EXTRA_FULL)) {
            shouldDoCompleteSync = extras.getBoolean(SYNC_EXTRA_FULL, false);
        }
        // Any one of the three framework flags counts as a forced sync if it is present at all,
        // whatever its value. SyncPreference.shouldSync uses this and the full flag to decide
        // whether to run.
        boolean force = extras.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL)
                || extras.containsKey(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS)
                || extras.containsKey(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF);

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onPerformSync(" + account.name + ") isSyncing: " + isSyncing + " hasUserAcceptedTOU: " +
                    tosAcceptancePreference.hasUserAcceptedTos(account.name) + "\n extras: " + extras.toString());
        }
        // A skipped sync leaves isSyncing and the last-sync timestamp untouched.
        if (isSyncing || !syncPref.shouldSync(shouldDoCompleteSync, force)) {
            return;
        }
        isSyncing = true;
        try {
        AccountManager accountManager = AccountManager.get(getContext());
        boolean isAnonymous = true;
        // hasFeatures with a null callback and handler returns a future, and getResult blocks this
        // sync thread until the authenticator answers. If the lookup throws, isAnonymous stays
        // true, so only tracker data is pushed.
        if (accountManager != null) {

            AccountManagerFuture<Boolean> hasFeature =
                    accountManager.hasFeatures(account, new String[]{"feature_anonymous"}, null, null);
            try {
                isAnonymous = hasFeature.getResult();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to determine if user, " + account + ", is anonymous.", e);
            }
        }
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Syncing data for: " + account.name);

        }
        // Java parses this as isAnonymous || (!accepted && !loginExtraPresent). An anonymous
        // account always takes the push-only path. A named account takes it only when terms are
        // not accepted and the login extra is absent; the extra counts as present even when it is
        // false.
        if (isAnonymous || !tosAcceptancePreference.hasUserAcceptedTos(account.name) && !extras.containsKey(SYNC_EXTRA_FOR_LOGIN)) {
            // not authenticated, can't sync on crowd, do the local stuff. send data to crowdtracking for anonymous users
            pushLocalTrackrsToRemote(true, account, provider);
        } else {
            handleNonAnonymousAccountSync(extras, account, provider);

        }

        // Reached only when the chosen path returns normally. An exception skips this line but
        // still clears isSyncing in the finally block.
        syncPref.setLastTimeSyncedTimeStamp(shouldDoCompleteSync, System.currentTimeMillis());
        } finally {
            isSyncing = false;
        }
        // Sits after the finally block, so it does not run on the early return or when an
        // exception escapes.
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "Completed data for: " + account);
        }
    }

    /**
     * Runs the first match in priority order: login, upload, full, then a manual sync that also
     * ignores settings and backoff. Unlike the force test in onPerformSync, the last branch needs
     * all three flags present and true. Any other combination does nothing, so a plain periodic
     * sync of a named account neither pushes nor pulls.
     */
    private void handleNonAnonymousAccountSync(Bundle extras, Account account, ContentProviderClient provider) {
        if (extras.containsKey(SYNC_EXTRA_FOR_LOGIN) && extras.getBoolean(SYNC_EXTRA_FOR_LOGIN, false)) {
            syncForLogin(account, provider);
        } else if (extras.containsKey(ContentResolver.SYNC_EXTRAS_UPLOAD) &&
                extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false)) {
            pushLocalItemsAndTrackrsToRemote(account, provider);
        } else if (extras.containsKey(SYNC_EXTRA_FULL) && extras.getBoolean(SYNC_EXTRA_FULL, false)) {
            syncAllUserData(account, provider);
        } else if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS, false)
                && extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false)
                && extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_BACKOFF, false)) {
            syncAllUserData(account, provider);
        }
    }

    /**
     * setOwnersEmails fills in missing owner emails before syncAllUserData runs. Both item push
     * steps send only rows whose ownersEmail equals the account name, ignoring case.
     */
    private void syncForLogin(Account account, ContentProviderClient provider) {
        markAllItemsAsNew();
        setOwnersEmails(account);
        syncAllUserData(account, provider);
    }

    /**
     * Pushes before pulling, so local changes reach the server before the server item list is
     * merged back into local storage.
     */
    private void syncAllUserData(Account account, ContentProviderClient provider) {
        pushLocalItemsAndTrackrsToRemote(account, provider);

        pullRemoteGroupItemsAndTrackrsThenSyncWithLocal(account);

        pullRemoteItemsAndTrackrsThenSyncWithLocal(account);
    }

    /**
     * Sends tracker data first, then creates remote items for rows with syncStatus new, then
     * updates rows with syncStatus unsynchronized. Each step catches RemoteException from the
     * provider itself, so a provider failure in one step does not stop the next.
     */
    private void pushLocalItemsAndTrackrsToRemote(Account account, ContentProviderClient provider) {
        Log.d(LOG_TAG, "pushLocalItemsAndTrackrsToRemote(" + account + ")");

        pushLocalTrackrsToRemote(false, account, provider);

        pushLocalNewItemsToRemote(account, provider);
        pushLocalItemsToRemote(account, provider);
    }

    /**
     * Binds to the tracking service, waits on the future for the tracked items, and gives each
     * item that has no owner the lowercased account name, saving it. If the call is interrupted or
     * fails, the list stays null and no item changes. unbind runs after both outcomes.
     */
    private void setOwnersEmails(Account account) {
        TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
        trackrServiceClient.bind(getContext());
        List<TrackrItem> trackedItems = null;
        try {
            Future<List<TrackrItem>> futureTrackedItems = trackrServiceClient.getTrackedItems();
            trackedItems = futureTrackedItems.get();
        } catch (InterruptedException | ExecutionException | RemoteException e) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.w(LOG_TAG, "Unable to get tracked items", e);
            }
        }
        if (trackedItems != null) {
            for (TrackrItem trackrItem : trackedItems) {
                if ((trackrItem.getOwnersEmail() == null)) {
                    trackrItem.setOwnersEmail(account.name.toLowerCase());
                    trackrItem.save(true);
                }
            }
        }
        trackrServiceClient.unbind(getContext());
    }

    /**
     * Walks the addresses from TrackrItem.getTrackedPeripherals and passes each to
     * PhProvider.markItemAsNew.
     */
    private void markAllItemsAsNew() {
        ArrayList<String> trackedPeripherals = TrackrItem.getTrackedPeripherals();
        for (String address : trackedPeripherals) {
            com.tallelor.itemtracker.provider.PhProvider.markItemAsNew(getContext(),address);
        }
    }

    /**
     * showHeaderLog is true only on the push-only path in onPerformSync. The before and after
     * listings are built only at verbose level, because each listTrackers call queries the
     * provider.
     */
    private void pushLocalTrackrsToRemote(boolean showHeaderLog, Account account, ContentProviderClient provider) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            if (showHeaderLog) {
                Log.v(LOG_TAG, "Syncing CrowdTracking data for: " + account);
            }
        }
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            try {
                Log.v(LOG_TAG, "Prior to sync:\n" + com.tallelor.itemtracker.provider.PhProvider
                        .listTrackers(provider));
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't list trackers", e);
            }
        }
        // push up any data changes (location, battery, etc.) for trackers which need it
        pushUnsyncedTrackrDataBatch(provider);

        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            try {
                Log.v(LOG_TAG, "After sync:\n" + com.tallelor.itemtracker.provider.PhProvider
                        .listTrackers(provider));
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Couldn't list trackers", e);
            }
        }
    }

    /**
     * Reads every tracker row the need-push URI returns into memory, then sends them in batches of
     * MAX_TRACKERS. The cursor is closed in the finally block, which runs only after all batches
     * have been sent.
     */
    private void pushUnsyncedTrackrDataBatch(ContentProviderClient provider) {
        Log.d(LOG_TAG, "    pushUnsyncedTrackrDataBatch");
        Cursor c = null;
        try {
            // use the special purpose URI to get Trackers with just the fields we need and only for those which need a push
            c = provider.query(PhContract.Tracker.CONTENT_URI_NEED_PUSH, TRACKER_SYNC_FIELDS, null, null, null);
            if (c == null) {
                Log.w(LOG_TAG, "Failed to query for Trackers which need to be pushed");
            } else {
                int idx = c.getColumnIndex("_id");
                int trackrIdIdx = c.getColumnIndex("trackerId");
                int batteryIdx = c.getColumnIndex("battery");
                int latIdx = c.getColumnIndex("lastKnownLat");
                int lonIdx = c.getColumnIndex("lastKnownLon");
                int accIdx = c.getColumnIndex("accuracy");
                int connIdx = c.getColumnIndex("connected");
                int lastTimeUpdatedIdx = c.getColumnIndex("lastTimeUpdated");
                List<Tracker> trackers = new ArrayList<>();
                while (c.moveToNext()) {
                    String trackerId = c.getString(trackrIdIdx);
                    long id = c.getLong(idx);
                    double lat = c.getDouble(latIdx);
                    double lon = c.getDouble(lonIdx);
                    float acc = c.getFloat(accIdx);
                    int connInt = c.getInt(connIdx);
                    // The connected column is stored as an int, and only 1 counts as connected.
                    boolean connected = connInt == 1 ? true : false;
                    float battery = c.getFloat(batteryIdx);
                    long lastTimeUpdated = c.getLong(lastTimeUpdatedIdx);

                    if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Will update tag " + trackerId + " (" + lat + ", " + lon + "), connected: " + connected + ", battery: " + battery);
                    }

                    trackers.add(new Tracker(id, trackerId, battery, lat, lon, acc, connected, lastTimeUpdated));
                }

                // now do the actual request
                int fromIdx = 0;
                while (fromIdx < trackers.size()) {
                    int toIdx = fromIdx + MAX_TRACKERS;
                    if (toIdx > trackers.size()) {
                        toIdx = trackers.size();
                    }
                    // subList is a view backed by trackers, so the list must not be changed while
                    // a batch is being sent.
                    List<Tracker> p = trackers.subList(fromIdx, toIdx);
                    updateTrackersWithRequestLimit(provider, p);

                    fromIdx = toIdx;
                }
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to query for Trackers which need to be pushed", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Sends one batch. When the response is 200 or 400, every tracker in the batch is marked
     * synchronized with the current time and the coordinates that were sent. Any other code leaves
     * the rows unchanged for a later run.
     */
    private void updateTrackersWithRequestLimit(ContentProviderClient provider, List<Tracker> trackers) {
        try {
            UpdateBatchTrackersWithSharedSecret response = CrowdClient.updateBatchTrackersWithSharedSecret(trackers);
            Log.d(LOG_TAG, "batch pushed " + trackers.size() + " trackers. Response: " + response.getResponseCode());
            // 400 is handled like 200 here, so the rows of a rejected batch are also marked
            // synchronized.
            if (response.getResponseCode() == 200 || response.getResponseCode() == 400) {
                for (PhSyncAdapter.Tracker p : trackers) {
                    ContentValues row = new ContentValues();
                    row.put("syncStatus", "synchronized");
                    row.put("lastTimeSyncd", System.currentTimeMillis());
                    row.put("lastLatSyncd", p.lat);
                    row.put("lastLonSyncd", p.lon);

                    // Writing lastLatSyncd and lastLonSyncd equal to the sent lat and lon makes
                    // latDiff and lonDiff 0 for this row until its location changes.
                    provider.update(ContentUris.withAppendedId(PhContract.Tracker.CONTENT_URI, p.id), row, null, null);
                }
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Failed to query for Trackers which need to be pushed", e);
        }
    }

    /**
     * Replaces this user's local groups with the server's list. All local groups are forgotten,
     * then each server group not flagged deleted is inserted, and its members and tracker ids are
     * fetched and stored. Nothing is forgotten unless both the local read and the server call
     * produced a list, so a failed fetch keeps the old groups.
     */
    private void pullRemoteGroupItemsAndTrackrsThenSyncWithLocal(Account account) {
        Log.d(LOG_TAG, "pullRemoteGroupItemsAndTrackrsThenSyncWithLocal(" + account + ")");

        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        // if no connectivity, give up
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting() ) {
            return;
        }
        TrackrUser trackrUser = new TrackrUser(account);
        String authToken = trackrUser.getAuthToken(getContext());
        Persistor persistor = new Persistor(getContext());

        Set<Group> localGroups = null;
        try{
            localGroups = Group.getGroups(trackrUser.getName(), persistor);
        }
        catch (PersistenceException e){
            Log.w(LOG_TAG, "Error getting groups.", e);
        }

        ArrayList<Group> serverGroups = CrowdClient.retrieveAllGroupsTheUserBelongsTo(authToken);
        Log.d(LOG_TAG, "Got groups from server: " + serverGroups);
        // in the case of groups, we treat the server groups list as short-listed/filtered, (after deleted are removed) dump and reload
        if(localGroups != null && serverGroups != null){
            for(Group localGroup : localGroups ){
                try{
                    localGroup.forget(persistor);
                }
                catch (PersistenceException e){
                    Log.w(LOG_TAG, "Error forgetting groups.", e);
                }
            }
            for(Group serverGroup : serverGroups ){
                Log.v(LOG_TAG, "Persisting group, " + serverGroup.getUuid()+ ", isDeleted: " + serverGroup.isDeleted());
                // Deleted groups are already gone from local storage after the forget loop, so
                // skipping them here is enough to drop them.
                if(!serverGroup.isDeleted()) {
                    Group group = null;
                    try {
                        group = Group.insert(trackrUser.getName(), serverGroup.getUuid(), serverGroup.getName(), serverGroup.getOwnersEmail(), serverGroup.isDeleted(), persistor);
                    }
                    catch (PersistenceException e){
                        Log.w(LOG_TAG, "Could not persist group.", e);
                    }
                    // A group whose insert failed is not filled in. A non-OK member fetch skips
                    // the group, leaving it inserted but with no members or trackers.
                    if (group != null) {
                        RetrieveUsersAndItemsOfGroupResponse retrieveUsersAndItemsOfGroupResponse = CrowdClient.showAllUsersAndItemsInASpecificGroup(
                                serverGroup.getUuid(), authToken);
                        if (retrieveUsersAndItemsOfGroupResponse.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            continue;
                        }
                        if(retrieveUsersAndItemsOfGroupResponse.getGroupMembers() != null) {
                            Collection<GroupMember> groupMembers = new ArrayList<>();
                            groupMembers.addAll(retrieveUsersAndItemsOfGroupResponse.getGroupMembers());
                            try {
                                group.persistGroupMembers(groupMembers, persistor);
                            } catch (PersistenceException e) {
                                Log.w(LOG_TAG, "Unable to set group members.", e);
                            }
                        }
                        if(retrieveUsersAndItemsOfGroupResponse.getTrackerIds() != null) {
                            Collection<String> trackerIds = new ArrayList<>();
                            trackerIds.addAll(retrieveUsersAndItemsOfGroupResponse.getTrackerIds());
                            try {
                                group.persistTrackrs(trackerIds, persistor);
                            } catch (PersistenceException e) {
                                Log.w(LOG_TAG, "Unable to set trackerIds.", e);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Pulls the user's item list and merges it into local tracking. Non-deleted items go through
     * saveServerToClient, deleted ones stop being tracked, and local items missing from the list
     * stop being tracked too. ACTION_DONE_LOADING_ITEMS is sent at the end of every path that
     * returns normally, including no connectivity and a non-OK response.
     */
    private void pullRemoteItemsAndTrackrsThenSyncWithLocal(Account account) {
        Log.d(LOG_TAG, "pullRemoteItemsAndTrackrsThenSyncWithLocal(" + account + ")");

        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        // only pull when there is connectivity
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() ) {

            TrackrUser trackrUser = new TrackrUser(account);
            String authToken = trackrUser.getAuthToken(getContext());
            RetrievedItemsOfCurrentUserResponse response = CrowdClient.retrieveAllItemsOfAUser(authToken);

            int responseCode = response.getResponseCode();
            Log.d(LOG_TAG, "pullRemoteItemsAndTrackrsThenSyncWithLocal result: " + responseCode);
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // A non-OK response reports a total of zero, and no local item is stopped.
                sendNumItemsIntent(0);
            } else {
                // One timestamp for the whole pass, so every item is compared and stamped against
                // the same instant.
                long syncStartTime = System.currentTimeMillis();
                TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
                trackrServiceClient.bind(getContext());
                try {

                boolean shouldReload = false;

                // Sends the total before processing, so listeners can count the
                // ACTION_LOADED_ONE_ITEM events that follow, one per server item.
                sendNumItemsIntent(response.getItems() == null ? 0 : response.getItems().size());

                final ArrayList<String> localItems;
                // An empty or missing list is taken to mean the user has no items, and tracking
                // stops for all items on the client.
                if (response.getItems() == null || response.getItems().isEmpty()) {
                    TrackrServiceClient.requestStopTrackingAllItemsOnClient(getContext());
                } else {
                    // Snapshot of tracked addresses taken before the loop. saveServerToClient
                    // checks it to choose between updating a known item and adding a new one.
                    localItems = TrackrItem.getTrackedPeripherals();

                    for (RetrievedItemsOfCurrentUserResponse.ServerItem item : response.getItems()) {
                        try {
                            final String address = TrackrItem.convertTrackrIdToAddress(item.getTrackrId());
                            // Items whose tracker id converts to no address are skipped but still
                            // counted as loaded.
                            if (address != null && !address.isEmpty()) {
                                if (!item.isDeleted()) {
                                    shouldReload |= saveServerToClient(account, item, address, localItems, syncStartTime);
                                } else {
                                    Log.d(LOG_TAG, "Server device: " + address + " shouldDelete: true ");
                                    shouldReload = true;
                                    // A deleted server item stops tracking of the matching local
                                    // item if one exists, and always requests a reload.
                                    final TrackrItem trackrItem = TrackrItem.getTrackrItem(address);
                                    if (trackrItem != null) {
                                        TrackrServiceClient.requestStopTrackingItemOnClient(getContext(),trackrItem);
                                    }
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            Log.w(LOG_TAG, "Invalid bluetooth address: " + item.getTrackrId());
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Failed to add item", e);
                        }
                        // Sent for every server item whatever its outcome, so the number of events
                        // matches the total sent earlier.
                        sendLoadedOneItem();
                    }

                    // Stops tracking each snapshot address that no server item converts to. For
                    // example, local A and B with a server item only for A stops B. Each local
                    // address rescans the whole server list.
                    for (String localDevice : localItems) {
                        boolean shouldDelete = true;
                        for (int i = 0; i < response.getItems().size(); i++) {
                            if (Objects.equals(TrackrItem.convertTrackrIdToAddress(response.getItems().get(i).getTrackrId()), localDevice)) {
                                shouldDelete = false;
                                break;
                            }
                        }
                        if (shouldDelete) {
                            final TrackrItem trackrItem = TrackrItem.getTrackrItem(localDevice);
                            if (trackrItem != null) {
                                TrackrServiceClient.requestStopTrackingItemOnClient(getContext(), trackrItem);
                            }
                        }
                    }
                }
                // The reload broadcast goes out only if the account is still present on the
                // device.
                if (shouldReload) {
                    boolean isLoggedIn = isUserLoggedIn(account);
                    if (isLoggedIn) {
                        TrackrApp.sendLocalBroadcast(new Intent(ACTION_RELOAD_ITEMS));
                    }
                }

                Log.d(LOG_TAG, "Devices on server after local devices are cleaned up " + (response.getItems() != null ? response.getItems().size() : 0));
                if (Log.isLoggable(PhSyncAdapter.LOG_TAG, Log.DEBUG)) {
                    final ArrayList<String> localDevices = TrackrItem.getTrackedPeripherals();
                    Log.d(LOG_TAG, "Local devices after clean up: " + localDevices.size());
                }
                } finally {
                    // Runs even if processing throws, so the service binding is always released.
                    trackrServiceClient.unbind(getContext());
                }
            }
        }
        TrackrApp.sendLocalBroadcast(new Intent(ACTION_DONE_LOADING_ITEMS));
    }

    private void sendNumItemsIntent(int total) {
        Intent numItemsIntent = new Intent(ACTION_TOTAL_NUMBER_ITEMS);
        numItemsIntent.putExtra(EXTRA_NUM_ITEMS, total);
        TrackrApp.sendLocalBroadcast(numItemsIntent);
    }

    /**
     * Merges a server item into the local items, or starts tracking it if it is not known locally.
     *
     * @return whether the local items changed and should be reloaded
     */
    private boolean saveServerToClient(Account account,
                                       RetrievedItemsOfCurrentUserResponse.ServerItem serverItem,
                                       String serverDevice, final ArrayList<String> clientDevices,
                                       long syncStartTime) throws RemoteException,
            ExecutionException, InterruptedException {
        // Places are written first, on both the known-item and the new-item paths. A persistence
        // error is logged and the merge continues.
        final PlacePersistor placePersistor = new PlacePersistor(getContext());
        try {
            placePersistor.setPlaces(serverItem.getPlaces(), serverItem.getTrackrId());
        } catch (PersistenceException e) {
            Log.e(LOG_TAG, "Unable to set places", e);
        }
        final Date retrievedLastTimeSeenDate;
        Date parsedDate = null;
        try {
            // A missing or unparseable lastTimeSeen leaves the date null, and the code later turns
            // that into a time of 0.
            parsedDate = Log.SERVER_DATE_FORMAT.get().parse(serverItem.getLastTimeSeen());
        } catch (Exception e) {
            Log.w(LOG_TAG, "Unable to parse retrievedLastTimeSeenDate string to date");
        }
        retrievedLastTimeSeenDate = parsedDate;

        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            String lastTimeSeen = (retrievedLastTimeSeenDate != null) ? retrievedLastTimeSeenDate.toString() + " , " + retrievedLastTimeSeenDate.getTime() : "null";
            String location = serverItem.getLastKnownLocation() != null ? serverItem.getLastKnownLocation().getLatitude() + " , " + serverItem.getLastKnownLocation().getLongitude() : "null";
            Log.d(LOG_TAG, "Server trackrId: " + serverItem.getTrackrId() + "\n name: " + serverItem.getName() + "\n address: " + serverDevice + "\n lastTimeSeen: " + lastTimeSeen + "\n location: " + location + "\n isLost: : " + serverItem.isLost() + "\n battery: " + serverItem.getBatteryLevel());
        }

        // server item is already on client
        boolean shouldReloadItems = false;
        // A known address is merged field by field; an unknown one is added as a new tracked item.
        if (clientDevices.contains(serverDevice)) {
            final TrackrItem trackrItem = TrackrItem.getTrackrItem(serverDevice);

            String serverName = serverItem.getName();
            String icon = serverItem.getIconName();
            // With no icon name, the icon is derived from the lowercased server name; otherwise it
            // comes from the icon path.
            DefaultIcon defaultIcon = TextUtils.isEmpty(icon) ? DefaultIcon.fromStringName(serverName != null ? serverName.toLowerCase() : "") : DefaultIcon.fromUriPath(icon);
            // null out name so not user is notified of name change if same as icon
            if (serverName != null && serverName.toLowerCase().equals(icon)) {
                serverName = null;
            }

            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                String lastTimeSeen = (trackrItem.getCachedLastKnownLocation() != null) ? new SimpleDateFormat("h:mm aaa EEE, MMM d").format(trackrItem.getCachedLastKnownLocation().getTime()) : "null";
                String location = trackrItem.getCachedLastKnownLocation() != null ? trackrItem.getCachedLastKnownLocation().getLatitude() + " , " + trackrItem.getCachedLastKnownLocation().getLongitude() : "null";
                Log.d(LOG_TAG, "Local trackrId: " + trackrItem.getTrackrId() + "\n name: " + trackrItem.getName() + "\n address: " + serverDevice + "\n lastTimeSeen: " + lastTimeSeen + "\n location: " + location + "\n isLost: : " + trackrItem.isLost() + "\n battery: " + trackrItem.getBatteryLevel());
            }

            // Name, icon and lost state come from the server only when the local time since
            // update, measured at syncStartTime, exceeds the server's, meaning the server copy is
            // newer. For example, local 60,000 against server 5,000 applies the server values,
            // while 5,000 against 60,000 keeps the local ones.
            long clientDeviceUpdateDiff = trackrItem.getTimeSinceUpdate(syncStartTime);
            boolean trackrItemChanged = false;
            if (clientDeviceUpdateDiff > serverItem.getTimeUpdatedDiff()) {
                if (!Objects.equals(trackrItem.getName(), serverName)) {
                    trackrItem.setName(serverName);
                    trackrItemChanged = true;
                }

                if (!Objects.equals(trackrItem.getIcon(), defaultIcon)) {
                    trackrItem.setIcon(defaultIcon);
                    trackrItemChanged = true;
                }

                boolean lost = trackrItem.isLost();
                if (lost != serverItem.isLost()) {
                    trackrItem.setIsLost(serverItem.isLost());
                    trackrItemChanged = true;
                }

                // Checked after the comparisons but before saving, so a logout during the sync
                // writes nothing for this item and returns false.
                if (!isUserLoggedIn(account)) {
                    Log.w(LOG_TAG, "User is no longer logged in");
                    return false;
                }

                // Saved and marked synced only when some field differed, so an unchanged item does
                // not request a reload.
                if (trackrItemChanged) {
                    trackrItem.save(true);
                    PhProvider.markItemAsSynced(getContext(), serverDevice);
                    shouldReloadItems = true;
                }
            }

            // The location merge reads the tracker row by trackerId through the app's
            // ContentResolver, not the sync's provider client. It runs whether or not the fields
            // above changed.
            ContentResolver contentResolver = getContext().getContentResolver();
            Cursor cursor = contentResolver.query(PhContract.Tracker.CONTENT_URI, TRACKER_SYNC_FIELDS,
                    "trackerId=?", new String[]{trackrItem.getTrackrId()}, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    int idColumn = cursor.getColumnIndex("_id");
                    int lastTimeSyncdColumnIndex = cursor.getColumnIndex("lastTimeSyncd");
                    // Move the cursor to the found tracker
                    if (cursor.moveToFirst()) {
                        long currentId = cursor.getLong(idColumn);
                        String lastSynced = cursor.getString(lastTimeSyncdColumnIndex);
                        long lastTimeSyncd;
                        try {
                            // lastTimeSyncd is read as text. A null or unparseable value counts as
                            // 0, which makes the local elapsed time equal syncStartTime, so the
                            // server location wins unless the server's diff is at least that
                            // large.
                            lastTimeSyncd = Long.parseLong(lastSynced);
                        } catch (NumberFormatException e) {
                            Log.e(LOG_TAG, "String is not in the correct format to be converted to a long.", e);
                            lastTimeSyncd = 0L;
                        }
                        long localLocationElapsed = syncStartTime - lastTimeSyncd;
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, (localLocationElapsed > serverItem.getLastTimeSeenDiff() ? "Server timeSinceUpdate is more-up-to-date: " +
                                    " local: " + localLocationElapsed + " > " + "server: " + serverItem.getLastTimeSeenDiff() :
                                    " Client timeSinceUpdate is more-up-to-date: " +
                                            "local: " + localLocationElapsed + " < server: " + serverItem.getLastTimeSeenDiff()) + "\n " +
                                    (LocationUtils.isProvidedLocationObjectValid(trackrItem.getCachedLastKnownLocation()) ?
                                            "Client has valid location " : "Client has invalid location.") + "\n " +
                                    (retrievedLastTimeSeenDate != null && trackrItem.getCachedLastKnownLocation() != null && trackrItem.getCachedLastKnownLocation().getTime() < retrievedLastTimeSeenDate.getTime() ?
                                            "server timestamp is more-up-to-date" : "client timestamp is more-up-to-date"));
                        }

                        // todo: Consider doing this a better way.
                        //  Steps:
                        // - if server is more up-to-date, reset locally stored changeList to zero.
                        // - update local item with server data
                        // else if client is more-up-to-data, update server item with client data.
                        boolean shouldUpdate = localLocationElapsed > serverItem.getLastTimeSeenDiff();
                        // The server location is taken when the local one is older. For example,
                        // syncStartTime 100,000 and lastTimeSyncd 40,000 give 60,000, which is
                        // above a server diff of 20,000. It is also taken when the item has no
                        // cached location at all.
                        if (!shouldUpdate && trackrItem.getCachedLastKnownLocation() == null) {
                            shouldUpdate = true;
                        }
                        if (shouldUpdate) {

                            TrackrLocation trackrLocation = new TrackrLocation("mostRecentTrackerLocation");
                            trackrLocation.setLatitude(serverItem.getLastKnownLocation().getLatitude());
                            trackrLocation.setLongitude(serverItem.getLastKnownLocation().getLongitude());
                            trackrLocation.setAccuracy(serverItem.getLastKnownLocation().getAccuracy());
                            trackrLocation.setSeenByType(serverItem.getSeenByType());
                            trackrLocation.setSeenByName(serverItem.getSeenByName());
                            // An invalid server location is dropped without a write, and this step
                            // does not flag a reload.
                            if (LocationUtils.isProvidedLocationObjectValid(trackrLocation)) {
                                ContentValues cv = new ContentValues();
                                cv.put("lastTimeUpdated", retrievedLastTimeSeenDate == null ? 0 : retrievedLastTimeSeenDate.getTime());
                                cv.put("lastKnownLat", trackrLocation.getLatitude());
                                cv.put("lastKnownLon", trackrLocation.getLongitude());

                                // Setting the synced coordinates equal to the new ones makes
                                // latDiff and lonDiff 0 for this row, so the pulled location shows
                                // no movement since the last sync.
                                cv.put("lastLatSyncd", trackrLocation.getLatitude());
                                cv.put("lastLonSyncd", trackrLocation.getLongitude());
                                cv.put("accuracy", trackrLocation.getAccuracy());
                                cv.put("isTracked", true);
                                cv.put("battery", serverItem.getBatteryLevel());
                                cv.put("seenByType", trackrLocation.getSeenByType());
                                cv.put("seenByName", trackrLocation.getSeenByName());

                                // update the last time we  synced values
                                cv.put("syncStatus", "synchronized");
                                cv.put("lastTimeSyncd", syncStartTime);

                                // Same account check as above, placed right before the write so a
                                // logout mid-sync leaves the row untouched.
                                if (!isUserLoggedIn(account)) {
                                    Log.w(LOG_TAG, "User is no longer logged in");
                                    return false;
                                }


                                contentResolver.update(ContentUris.withAppendedId(PhContract.Tracker.CONTENT_URI, currentId), cv, null, null);
                                Log.d(LOG_TAG, "Updated trackr: " + trackrItem.getTrackrId() + " , name: " + trackrItem.getName());
                                shouldReloadItems = true;
                            }
                        } else {
                            Log.d(LOG_TAG, "Client is more up to date. Will not update local trackr item with server item.");
                            // todo: update server with client data. Look at item.last time seen and compare it to serverItem.
                        }
                    } else {
                        Log.w(LOG_TAG, "Unable to move cursor's correct tracker column for id, " + trackrItem.getTrackrId());
                    }
                } else {
                    Log.w(LOG_TAG, "Cursor is null or no trackers found with id, " + trackrItem.getTrackrId());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (cursor != null) {
                cursor.close();
            }

        } else  {// should add item from server and start tracking it
            // A new item needs the account to still be present. If it is gone, the method returns
            // false before any Bluetooth lookup.
            if (!isUserLoggedIn(account)) {
                Log.w(LOG_TAG, "User is no longer logged in");
                return false;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
            // caller's loop catches and logs it.
            final BluetoothDevice device = adapter.getRemoteDevice(serverDevice);
            TrackrLocation trackrLocation = new TrackrLocation("mostRecentTrackerLocation");
            trackrLocation.setLatitude(serverItem.getLastKnownLocation().getLatitude());
            trackrLocation.setLongitude(serverItem.getLastKnownLocation().getLongitude());
            trackrLocation.setTime(retrievedLastTimeSeenDate == null ? 0 : retrievedLastTimeSeenDate.getTime());
            trackrLocation.setSeenByType(serverItem.getSeenByType());
            trackrLocation.setSeenByName(serverItem.getSeenByName());
            // trackNewItem is called only for a valid server location. Otherwise the item is not
            // added and false is returned. The icon is chosen by the same rule as for known items.
            if (LocationUtils.isProvidedLocationObjectValid(trackrLocation)) {
                TrackrItemFactory trackrItemFactory = new TrackrItemFactory();
                trackrItemFactory.trackNewItem(device,
                        serverItem.getTrackrId(), serverItem.getName(),
                        TextUtils.isEmpty(serverItem.getIconName()) ? DefaultIcon.fromStringName(serverItem.getName() != null ? serverItem.getName().toLowerCase() : "") : DefaultIcon.fromUriPath(serverItem.getIconName()), serverItem.getOwnersEmail(), syncStartTime,
                        true, serverItem.isLost(),
                        trackrLocation, serverItem.getBatteryLevel(), serverItem.getPlaces());
                shouldReloadItems = true;

            }
        }
        return shouldReloadItems;
    }

    private void sendLoadedOneItem() {
        TrackrApp.sendLocalBroadcast(new Intent(ACTION_LOADED_ONE_ITEM));
    }

    /**
     * Compares account.name with every account on the device, ignoring case. An account removed
     * mid-sync therefore reads as logged out.
     */
    private boolean isUserLoggedIn(Account account){
        boolean isLoggedIn = false;
        final String email = account.name;
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccounts();
        for (Account account2 : accounts) {
            if (account2.name.equalsIgnoreCase(email)) {
                isLoggedIn = true;
                break;
            }
        }

        return isLoggedIn;
    }
    /**
     * Creates remote items for rows with syncStatus new that are not pending deletion and are
     * owned by this account. The auth token is fetched once and threaded through
     * createItemForTracker, which returns null after a 401 so the next row fetches a fresh one. A
     * RemoteException from a local update ends the loop for the remaining rows.
     */
    private void pushLocalNewItemsToRemote(Account account, ContentProviderClient provider) {
        Log.d(LOG_TAG, "    pushLocalNewItemsToRemote: ");

        Cursor cursor = null;
        try {
            String[] selectionArgs = {"new"};
            String selection = "shouldDelete=0 AND " +
                    "syncStatus=?";
            cursor = provider.query(PhContract.Item.CONTENT_URI,
                    PhContract.Item.ALL_COLUMN_KEYS_PERIPHERAL_PREFS, selection, selectionArgs, null);
            if (cursor != null) {
                // The address column gives the device id and tracker_id gives the tracker id. Both
                // are passed because the server gets the tracker id while the local row is marked
                // by address.
                int trackrIdIdx = cursor.getColumnIndex("address");
                int idIdx = cursor.getColumnIndex("tracker_id");
                int nameIdx = cursor.getColumnIndex("peripheral_name");
                int iconIdx = cursor.getColumnIndex("peripheral_icon");
                int latestUpdateIdx = cursor.getColumnIndex("lastUpdated");
                int ownersEmailIdx = cursor.getColumnIndex("ownersEmail");
                String userToken = null;
                while (cursor.moveToNext()) {
                    String deviceId = cursor.getString(trackrIdIdx);
                    String trackrId = cursor.getString(idIdx);
                    String name = cursor.getString(nameIdx);
                    String icon = cursor.getString(iconIdx);
                    long lastUpdate = cursor.getLong(latestUpdateIdx);
                    String ownersEmail = cursor.getString(ownersEmailIdx);
                    icon = DefaultIcon.getUriPathFromUri(Uri.parse(icon));
                    // should only be sending up items user created
                    if (ownersEmail != null && ownersEmail.equalsIgnoreCase(account.name)) {
                        userToken = createItemForTracker(account, userToken, provider, deviceId, trackrId, name, icon, TRACKER_ITEM_TYPE, lastUpdate);
                    }
                }
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Couldn't query/update when pushLocalNewItemsToRemote", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sends updates for rows with syncStatus unsynchronized that are not pending deletion and are
     * owned by this account. It reuses one auth token across rows in the same way as the create
     * path.
     */
    private void pushLocalItemsToRemote(Account account, ContentProviderClient provider) {
        Log.d(LOG_TAG, "    pushLocalItemsToRemote: ");

        Cursor cursor = null;
        try {
            String[] selectionArgs = {"unsynchronized"};
            String selection = "shouldDelete=0 AND " +
                    "syncStatus=?";
            cursor = provider.query(PhContract.Item.CONTENT_URI_NEED_SYNC,
                    ITEM_SYNC_FIELDS, selection, selectionArgs, null);
            if (cursor != null) {
                int idIdx = cursor.getColumnIndex("tracker_id");
                int nameIdx = cursor.getColumnIndex("peripheral_name");
                int iconIdx = cursor.getColumnIndex("peripheral_icon");
                int latestUpdateIdx = cursor.getColumnIndex("lastUpdated");
                int emailIdx = cursor.getColumnIndex("ownersEmail");
                int isLostIdx = cursor.getColumnIndex("lost");
                String userToken = null;
                while (cursor.moveToNext()) {
                    String trackerId = cursor.getString(idIdx);
                    String name = cursor.getString(nameIdx);
                    String icon = cursor.getString(iconIdx);
                    icon = DefaultIcon.getUriPathFromUri(Uri.parse(icon));
                    long lastUpdate = cursor.getLong(latestUpdateIdx);
                    String email = cursor.getString(emailIdx);

                    int isLost = cursor.getInt(isLostIdx);
                    boolean itemLost = isLost == 1;
                    // only update items if email is not null. If its null, it needs to
                    // updated with new email in order to be pushed up
                    if (email != null && email.equalsIgnoreCase(account.name)) {
                        userToken = updateItem(account, userToken, provider, trackerId, name,
                                icon, TRACKER_ITEM_TYPE, lastUpdate, itemLost);
                    }
                }
            }
        } catch (RemoteException e) {
            Log.w(LOG_TAG, "Couldn't query/update when updateItemWithTrackers", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fetches a token only when none was passed in, then sends the update. The row is marked
     * synchronized by tracker_id only on 200. A 401 invalidates the token in AccountManager and
     * returns null, so the caller's next row fetches a new one. 400, 403, 404, 409 and any
     * unlisted code leave the row's status unchanged.
     */
    private String updateItem(Account account, String userToken, ContentProviderClient provider,
                              String trackerId, String name, String icon, String type,
                              long lastUpdate, Boolean isLost) {
        if (userToken == null) {
            TrackrUser trackrUser = new TrackrUser(account);
            userToken = trackrUser.getAuthToken(getContext());
        }
        int responseCode;
        boolean shouldPruneSyncList = false;
        if (userToken != null) {
            responseCode = CrowdClient.updateItem(userToken,
                    trackerId, name, icon, type, lastUpdate, isLost).getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    shouldPruneSyncList = true;
                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Item, " + trackerId + ", updated in the cloud.");
                    }
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    Log.w(LOG_TAG, "Failed to update item, " + trackerId + ", doesn't exist or is already associated to an item");
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    Log.w(LOG_TAG, "Failed to update item, " + trackerId + ", usertoken does not match the item's owner");
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Failed to update item, " + trackerId + ", usertoken doesn't match any existing user.");
                    }
                    AccountManager accountManager = AccountManager.get(getContext());
                    if (accountManager != null) {
                        accountManager.invalidateAuthToken("phone-halo.appspot.com",
                                userToken);
                    }
                    userToken = null;
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "Failed to update item, " + trackerId + ", item not found.");
                    }
                    break;
                case HttpURLConnection.HTTP_CONFLICT:
                    Log.d(LOG_TAG, "Conflict data on client and server");
                    break;
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                Log.w(LOG_TAG, "Failed to get authToken for " + account);
            }
            shouldPruneSyncList = false;
        }

        // A failed local update is only logged, and the row keeps its unsynchronized status even
        // though the server accepted the change.
        if (shouldPruneSyncList) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("syncStatus",
                    "synchronized");
            String selection = "tracker_id=?";
            String[] selectionArgs = {trackerId};
            try {
                provider.update(PhContract.Item.CONTENT_URI, updateValues, selection, selectionArgs);
            } catch (RemoteException e) {
                Log.w(LOG_TAG, "Failed to update local table for item " + trackerId);
            }
        }

        return userToken;
    }

    /**
     * Works like updateItem but for creation. 200 or 201 marks the row with this address
     * synchronized, a 401 invalidates the token and returns null, and other codes only log. Unlike
     * updateItem, a RemoteException from the local update is thrown to the caller.
     */
    private String createItemForTracker(Account account, String userToken, ContentProviderClient provider,
                                        String address, String trackrId, String name, String icon,
                                        String type, long lastUpdate)
            throws RemoteException {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "createItemForTracker(address=" + address + ", trackerId=" + trackrId + ", name=" + name + ", type=" + type + ")");
        }
        if (userToken == null) {
            TrackrUser trackrUser = new TrackrUser(account);
            userToken = trackrUser.getAuthToken(getContext());
        }
        if (userToken != null) {
            CreateItemResponse createItemResponse = CrowdClient.createItemWithTracker(
                    userToken, name, icon, type, trackrId, lastUpdate);

            int responseCode = createItemResponse.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                    if (Log.isLoggable(LOG_TAG, Log.INFO)) {
                        Log.i(LOG_TAG, "Item with trackerId, " + trackrId + ", is now tracked in the cloud.");
                    }

                    ContentValues updateValues = new ContentValues();
                    updateValues.put("syncStatus",
                            "synchronized");
                    // Matched on address here, whereas updateItem matches on tracker_id.
                    String selection = "address=?";
                    String[] selectionArgs = new String[]{address};
                    provider.update(PhContract.Item.CONTENT_URI, updateValues, selection, selectionArgs);
                    break;

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    if (Log.isLoggable(LOG_TAG, Log.WARN)) {
                        Log.w(LOG_TAG, "User not allowed to create Item for tracker, " + trackrId);
                    }
                    AccountManager accountManager = AccountManager.get(getContext());
                    if (accountManager != null) {
                        accountManager.invalidateAuthToken("phone-halo.appspot.com", userToken);
                    }
                    userToken = null;
                    break;
                default:
                    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                        Log.d(LOG_TAG, "Item for Tracker, " + trackrId + ", could not be created. response code: " +
                                createItemResponse.getResponseCode());
                    }
                    break;
            }
        }
        return userToken;
    }
}
