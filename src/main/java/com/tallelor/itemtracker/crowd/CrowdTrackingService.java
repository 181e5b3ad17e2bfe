/*
 * Runs crowd tracking as a foreground service. An alarm-driven scan asks the BLE client to
 * discover devices, and each discovery that advertises the expected service adds a tracker id to a
 * pending set. Once a location is available, every pending id is written to the content provider
 * with that position and marked unsynchronized. Intents, scan messages, batch writes and the
 * delayed stop all run in order on one HandlerThread created in onCreate. The inner
 * LocationManager binds a location client on a discovery and posts the batch update when a usable
 * location arrives or the request times out. The service stops itself a few seconds after location
 * work ends with nothing pending, pushing local changes first.
 */
package com.tallelor.itemtracker.crowd;

import android.app.AlarmManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;

import com.tallelor.ble.gap.AdvertisingResponse;
import com.tallelor.ble.service.PHBleServiceClient;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.BaseForegroundService;
import com.tallelor.common.utilities.ServiceUtils;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.service.LocationServiceClient;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.trackr.data.preferences.CrowdTrackingPreference;
import com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference;
import com.tallelor.utility.LocationUtils;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Discovers nearby trackers during periodic scans and updates their stored positions
 * with the device's current location.
 */
public class CrowdTrackingService extends BaseForegroundService {

    public static final String LOG_TAG = "CrowdTrackingService";

    public static final String ACTION_SCAN = "com.tallelor.itemtracker.crowd.action.scan";
    public static final String ACTION_START_IF_ENABLED = "com.tallelor.itemtracker.crowd.action.startifenabled";

    /**
     * 300000 ms. It is passed to setInexactRepeating, so the system may shift each firing.
     */
    public static final int SCAN_INTERVAL = 5 * 60 * 1000; // 5 minutes in ms

    /**
     * Delay in ms before the queued stop runs. An intent that arrives within these 4 s cancels the
     * stop in onStartCommand.
     */
    public static final int WAIT_FOR_BROADCASTS_INTERVAL = 4000;

    public static final String THREAD_NAME = "CrowdTracking";

    private Looper looper;
    private ServiceHandler serviceHandler;
    private LocationManager locationManager;

    /**
     * Tracker ids waiting for a location, guarded by synchronizing on the set itself. Because it
     * is a set, repeated discoveries of one tracker produce one row per batch.
     */
    private final Set<String> trackersToUpdate;

    @Inject
    AnalyticsHelper analyticsHelper;

    @Inject
    public FirstDeviceFoundPreference firstDeviceFoundPref;

    /**
     * Both runnables are built once here because removeCallbacks matches by instance; a new lambda
     * for each post could not cancel an earlier one.
     */
    public CrowdTrackingService() {
        super();

        // "this" reference is okay in this case
        updateTrackrsRunnable = this::updateBatchTrackrs;

        // "this" reference is okay in this case
        stopSelfRunnable = () -> {
            // Just to make sure that anything that needs pushing still gets pushed if the service is stopped early.
            PhSyncService.pushOpportunisticallyLocalToRemote(getApplicationContext());
            stopSelf();
        };

        trackersToUpdate = new HashSet<>();
    }

    // repeat approximately every 5 minutes, waking the device if needed
    static void scheduleScanning(Context context) {
        // A start time of 0 on the elapsed-realtime clock is already in the past, so the first
        // firing is due at once. When there is no AlarmManager, scheduling is skipped without a
        // log.
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, SCAN_INTERVAL, CrowdBroadcastReceiver.getScanningPendingIntent(context));
        }
    }

    static void cancelScheduledScanning(Context context) {
        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            // Cancelling needs an equal PendingIntent, which getScanningPendingIntent rebuilds
            // from the same action, component and request code.
            alarmMgr.cancel(CrowdBroadcastReceiver.getScanningPendingIntent(context));
        }
    }

    public static void enableCrowdTracking(Context context) {
        Log.i(LOG_TAG, "enableCrowdTracking");
        Context appCtx = context.getApplicationContext();

        CrowdTrackingPreference crowdTrackingPreference = new CrowdTrackingPreference(appCtx);
        // The flag is written first because the receiver, onHandleIntent and the handler all check
        // it before acting.
        crowdTrackingPreference.setIsEnabled(true);

        // Enable CrowdBroadcastReceiver to restart from system boot
        CrowdBroadcastReceiver.enableOnBoot(appCtx);

        // Enable alarms for the CrowdBroadcastReceiver to start scanning
        scheduleScanning(appCtx);

        final Intent scanIntent = new Intent(appCtx, CrowdTrackingService.class);
        scanIntent.setAction(ACTION_SCAN);
        // Also starts a scan directly on the service, independent of the alarm broadcast reaching
        // the receiver.
        ServiceUtils.Companion.startService(appCtx, scanIntent);
    }

    public static void disableCrowdTracking(Context context) {
        Log.i(LOG_TAG, "disableCrowdTracking");
        Context appCtx = context.getApplicationContext();

        CrowdTrackingPreference crowdTrackingPreference = new CrowdTrackingPreference(appCtx);
        // Clearing the flag first means the receiver and onHandleIntent ignore any scan or start
        // broadcast that is still delivered.
        crowdTrackingPreference.setIsEnabled(false);

        // Disable CrowdBroadcastReceiver from starting on boot
        CrowdBroadcastReceiver.disableOnBoot(appCtx);

        // Cancel any scheduled alarms to start the CrowdBroadcastReceiver
        cancelScheduledScanning(appCtx);

        // Stop this service if it's running
        final Intent trackingIntent = new Intent(appCtx, CrowdTrackingService.class);
        // stopService ends the service even while a delayed stop or a batch update is queued;
        // onDestroy then drops those queued callbacks.
        appCtx.stopService(trackingIntent);
    }

    public static boolean isCrowdTrackingEnabled(Context context) {
        // Read on every receiver broadcast and every non-discovery intent, so a change takes
        // effect on the next delivery.
        CrowdTrackingPreference crowdTrackingPreference = new CrowdTrackingPreference(context);
        return crowdTrackingPreference.isEnabled();
    }

    /**
     * Run on the same thread as handleMessage() from the ServiceHandler
     */
    private void updateBatchTrackrs() {
        final ContentResolver cr = getContentResolver();
        // After a timeout, hasAcceptableLocation() reports true. A timed-out request therefore
        // lands in the inner branch, where an invalid location clears the pending ids.
        if (locationManager.hasAcceptableLocation()) {
            final Location location = locationManager.getLocation();
            if (LocationUtils.isProvidedLocationObjectValid(location)) {
                // One timestamp and one position are shared by every row written in this call, so
                // all trackers found before this fix get the same time and coordinates.
                final long usedTimeSnapshot = System.currentTimeMillis();
                final double lat = location.getLatitude();
                final double lng = location.getLongitude();
                final float accuracy = location.getAccuracy();

                Log.d(LOG_TAG, "Updating " + trackersToUpdate.size() + " Trackrs at time: "
                        + Log.SERVER_DATE_FORMAT.get().format(new Date(usedTimeSnapshot))
                        + " using acceptable " + location);
                // Each pass copies and clears the set under its lock, then builds the batch
                // outside the lock. Ids added by another thread during a write are picked up by
                // the next pass. For example, three pending ids give one pass of three operations;
                // the set is then empty and the loop ends.
                while (!trackersToUpdate.isEmpty()) {
                    ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                    String[] usedTrackerIds;
                    synchronized (trackersToUpdate) {
                        usedTrackerIds = new String[trackersToUpdate.size()];
                        trackersToUpdate.toArray(usedTrackerIds);
                        trackersToUpdate.clear();
                    }

                    for (String usedTrackerId : usedTrackerIds) {
                        if (usedTrackerId != null) {
                            if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
                                Log.v(LOG_TAG, "    TrackerID: " + usedTrackerId);

                            ContentValues cv = new ContentValues();
                            cv.put("trackerId", usedTrackerId);
                            cv.put("lastKnownLat", lat);
                            cv.put("lastKnownLon", lng);
                            cv.put("accuracy", accuracy);
                            cv.put("lastTimeUpdated", usedTimeSnapshot);
                            // Marks the row for the sync service, which stopSelfRunnable asks to
                            // push before the service stops.
                            cv.put("syncStatus", "unsynchronized");
                            // A null operation skips only that id; the rest of the batch is still
                            // applied.
                            ContentProviderOperation operation = PhProvider.getInsertOrUpdateTrackrOperation(cr, cv);
                            if (operation != null) {
                                operations.add(operation);
                            } else {
                                Log.w(LOG_TAG, "Unable to build a Trackr ContentProviderOperation for the given TrackrId: " + usedTrackerId);
                            }
                        }
                    }


                    try {
                        // The authority string must match the provider's. On either failure the
                        // whole batch is lost, because its ids were already removed from the set.
                        cr.applyBatch("com.tallelor.itemtracker.provider.phprovider", operations);
                    } catch (RemoteException e) {
                        Log.w(LOG_TAG, "Failed to batch update trackrs. A RemoteException was encountered while attempting to communicate with a remote provider.");
                    } catch (OperationApplicationException e) {
                        Log.w(LOG_TAG, "Failed to batch update trackrs. Application failed.");
                    }

                    Log.d(LOG_TAG, " Number of trackrs left to update: " + trackersToUpdate.size());
                }
            } else {
                // A timeout with no valid location clears the pending ids so the service can stop.
                // An invalid location without a timeout keeps them for a later callback.
                if (locationManager.hasTimedOut()) {
                    Log.w(LOG_TAG, "Acceptable location could not be found because Location Manager timed out.");
                    synchronized (trackersToUpdate) {
                        trackersToUpdate.clear();
                    }
                } else {
                    Log.w(LOG_TAG, "Failed to update trackers because provided Location is invalid");
                }
            }
        } else {
            if (locationManager.hasTimedOut()) {
                Log.w(LOG_TAG, "Acceptable location could not be found because Location Manager timed out.");
            } else {
                Log.w(LOG_TAG, "Failed to update trackers, No acceptable location yet.");
            }
        }

        // Runs on every path, failures included, so the service can stop once location work ends.
        stopSelfIfAppropriate();
    }

    /**
     * Run on the ServiceHandler thread after updating Trackrs. Schedules the service to stop after a short delay
     * once location handling is done and no trackers are left to process.
     */
    private void stopSelfIfAppropriate() {
        //will only stop once location has failed or updated items
        boolean okayToExit =
                (locationManager == null) || locationManager.isDone();


        // okayToExit is true only after a good location or a timeout, so the service stays up
        // while a location is still being fetched.
        boolean thereAreStillTrackersToProcess = false;
        synchronized (trackersToUpdate) {
            thereAreStillTrackersToProcess = !trackersToUpdate.isEmpty();
        }

        // Removing before postDelayed keeps at most one stop pending and restarts the 4000 ms
        // countdown each time work finishes.
        if (okayToExit && !thereAreStillTrackersToProcess) {
            if (serviceHandler != null) {
                serviceHandler.removeCallbacks(stopSelfRunnable);
                serviceHandler.postDelayed(stopSelfRunnable, WAIT_FOR_BROADCASTS_INTERVAL);
            }
        }
    }


    @Override
    public void onCreate() {
        // Injection runs before super.onCreate(), so the injected fields are already set when the
        // base class's onCreate runs.
        DaggerAndroid.inject(this);
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();

        // One background-priority thread handles intents, scan messages, batch updates and the
        // delayed stop in sequence. Calls to deviceDiscovered and updateBatchTrackrs that arrive
        // through this handler therefore never overlap.
        HandlerThread thread = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        // Created after serviceHandler, because its callbacks post updates to that handler.
        locationManager = new LocationManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(LOG_TAG, "onStartCommand, action: " + ((intent != null) ? intent.getAction() : "null"));

        if (intent == null) {
            // restarted by the system without an intent
            return START_STICKY;
        }

        if (serviceHandler != null) {
            // A new intent cancels any pending delayed stop, so the service stays alive for the
            // new work. The intent itself is handled later on the handler thread.
            serviceHandler.removeCallbacks(stopSelfRunnable);
            serviceHandler.post(new OnHandleIntentRunnable(intent));
        }

        return START_STICKY;
    }

    private void onHandleIntent(Intent intent) {
        // This literal matches the receiver's discovery action, and the receiver forwards the
        // whole intent with its extras. A missing rssi extra reads as 0.
        if ("com.tallelor.ble.action.ondiscovery".equals(intent.getAction())) {
            deviceDiscovered((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                    intent.getIntExtra("com.tallelor.ble.extra.deviceRssi", 0),
                    (AdvertisingResponse) intent.getParcelableExtra("com.tallelor.ble.extra.advertisingResponse"));

            // since the discovery is probably a position updater
            locationManager.requestLocation();
        } else {
            if (isCrowdTrackingEnabled(CrowdTrackingService.this)) {
                // obtainMessage returns null for any action other than scan and start-if-enabled,
                // so such intents are dropped with no message sent.
                Message scanMessage = serviceHandler.obtainMessage(intent);
                if (scanMessage != null) {
                    serviceHandler.sendMessage(scanMessage);
                }
            } else {
                Log.i(LOG_TAG, "Crowd tracking is disabled, will stopSelf.");
                // Stops the whole service, not just this start request; onDestroy clears the
                // queued callbacks.
                stopSelf();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        if (serviceHandler != null) {
            // a null token removes all pending callbacks and messages
            serviceHandler.removeCallbacksAndMessages(null);
        }
        // will clean up the HandlerThread
        looper.quit();

        // Unbinds the location client that requestLocation bound on discovery.
        if (locationManager != null) {
            locationManager.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null gives binding clients no interface; the service is driven only by started
        // intents.
        return null;
    }

    /**
     * Run on a different thread and called from the Message handler
     */
    synchronized void scanForDevices() {
        // Nothing is returned here. Discovered devices reach the service as discovery-action
        // intents handled by onHandleIntent.
        Log.d(LOG_TAG, "Starting discovery.");
        PHBleServiceClient.requestDiscoverDevices(getApplicationContext());
        TrackrApp.sendLocalBroadcast(new Intent("com.tallelor.trackr.action.updateconnecteddevices"));
    }

    public void deviceDiscovered(BluetoothDevice device, int rssi, AdvertisingResponse advertisingResponse) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
            Log.v(LOG_TAG, "deviceDiscovered(" + device + ", " + rssi + ", " + advertisingResponse + ")");

        // Only advertisements that list this service id are treated as trackers; all other devices
        // are ignored.
        if (advertisingResponse.hasAdvertisedService("0F3E")) {
            String usedTrackerId = TrackrItem.convertAddressToTrackrId(device.getAddress());
            if (usedTrackerId != null) {
                synchronized (trackersToUpdate) {
                    // The stat and the first-find check run only for ids not already pending. A
                    // tracker seen in several scans before the next batch counts once; after a
                    // batch clears the set, a later sighting counts again.
                    if (!trackersToUpdate.contains(usedTrackerId)) {
                        Log.d(LOG_TAG, "Found Tracker: " + usedTrackerId);

                        // Increment crowd tracked stat
                        // Basically check if we have a Trackr with this address or not.
                        if (!TrackrItem.getTrackedPeripherals().contains(device.getAddress())) {
                            // This should only happen once
                            if (firstDeviceFoundPref.shouldSendNotification()) {
                                firstDeviceFoundPref.setDeviceFound();
                                NotificationUtility.postNotification(TrackrApp.getAppContext(),
                                        NotificationUtility.NotificationId.FIRST_FIND, getString(R.string.trackr),
                                        getString(R.string.first_find_content), null, null, null, null, null, null, 0);
                            }
                            // Counts only devices whose address is not among the tracked
                            // peripherals. With no current user, the increment is skipped.
                            TrackrUser currentUser = TrackrUser.getCurrentUser(getApplicationContext());
                            if (currentUser != null) {
                                currentUser.incrementCrowdTrackedCount(this);
                            }
                        }

                        // Add it to the list
                        trackersToUpdate.add(usedTrackerId);
                    }
                }
            }
        }
    }

    /**
     * Posted and removed by instance on serviceHandler: the update runs updateBatchTrackrs, and
     * the stop pushes local changes and then calls stopSelf.
     */
    private Runnable updateTrackrsRunnable;
    private Runnable stopSelfRunnable;

    /**
     * Start processing on command and handle any un-acceptable locations or timeouts
     */
    private class ServiceHandler extends Handler {

        /**
         * Message codes for scan and start-if-enabled; WHAT_START_IF_ENABLED works out to 1026.
         */
        private static final int WHAT_SCAN = 1024;
        private static final int WHAT_START_IF_ENABLED = WHAT_SCAN + 2;

        ServiceHandler(Looper serviceLooper) {
            super(serviceLooper);
        }

        /**
         * Overloads Handler.obtainMessage(int) to map an intent's action to a message. Scan
         * messages carry the intent's extras, and a null intent or any other action yields null.
         */
        final Message obtainMessage(Intent intent) {
            if (intent != null) {
                if (ACTION_SCAN.equals(intent.getAction())) {
                    Message msg = obtainMessage(WHAT_SCAN);
                    msg.setData(intent.getExtras());
                    return msg;

                } else if (ACTION_START_IF_ENABLED.equals(intent.getAction())) {
                    Message msg = obtainMessage(WHAT_START_IF_ENABLED);
                    return msg;
                }
            }
            return null;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SCAN:
                    scanForDevices();
                    break;

                case WHAT_START_IF_ENABLED:
                    // Re-arms the repeating alarm only while crowd tracking is still enabled.
                    if (isCrowdTrackingEnabled(CrowdTrackingService.this)) {
                        scheduleScanning(CrowdTrackingService.this);
                    }
                    break;
            }
        }
    }

    /**
     * Used to notify this client when to connect to the location manager server, or
     * if a new location has been received.
     */
    private class LocationManager implements LocationServiceClient.Listener {
        private final LocationServiceClient locationServiceClient = new LocationServiceClient();
        /**
         * Both flags latch: nothing in this class resets them. After the first good location or
         * timeout, that state and the stored location stay for the life of this service instance.
         */
        private boolean hasAcceptableLocation = false;
        private boolean hasTimedOut = false;
        private Location location;

        /**
         * Registers this class as the listener of the LocationServiceClient
         */
        LocationManager() {
            locationServiceClient.setListener(this);
        }

        synchronized boolean hasAcceptableLocation() {
            Log.v(LOG_TAG, "hasAcceptableLocation(), acceptable: " + hasAcceptableLocation + ", hasTimedOut: " + hasTimedOut);
            // A timeout counts as acceptable and latches the flag, which lets isDone() end the
            // service even with no location.
            if (hasTimedOut) {
                hasAcceptableLocation = true;
            }
            return hasAcceptableLocation;
        }

        synchronized boolean hasTimedOut() {
            return hasTimedOut;
        }

        public synchronized boolean isDone() {
            return hasAcceptableLocation();
        }

        public Location getLocation() {
            return location;
        }

        synchronized void requestLocation() {
            // Work continues in onLocationServiceConnected once the client reports the connection.
            locationServiceClient.bind(CrowdTrackingService.this);
        }

        private void startRequestLocationUpdates() {
            Location cachedLoc = locationServiceClient.getUpToDateLocation();
            // A valid cached location is used at once. Otherwise a fresh request is made, and the
            // answer comes back through onReceiveLocation or onHasLocation, or through
            // onLocationFailed on timeout.
            if (LocationUtils.isProvidedLocationObjectValid(cachedLoc)) {
                onGoodEnoughLocation(cachedLoc);
            } else {
                locationServiceClient.requestLocation();
            }
        }

        /**
         * Stores an acceptable location and schedules the trackers update
         */
        private void onGoodEnoughLocation(Location loc) {
            Log.d(LOG_TAG, "onGoodEnoughLocation(" + loc + ")");

            location = loc;
            hasAcceptableLocation = true;

            if (serviceHandler != null) {
                // Removing before posting collapses a burst of location callbacks into one pending
                // update run.
                serviceHandler.removeCallbacks(updateTrackrsRunnable);
                serviceHandler.post(updateTrackrsRunnable);
            }
        }

        @Override
        public void onLocationFailed() {
            Log.d(LOG_TAG, "Location updates timed out.");
            hasTimedOut = true;

            if (serviceHandler != null) {
                // The update still runs after a failure, so pending ids can be cleared and the
                // service can stop.
                serviceHandler.removeCallbacks(updateTrackrsRunnable);
                serviceHandler.post(updateTrackrsRunnable);
            }
        }

        synchronized void disconnect() {
            locationServiceClient.unbind(CrowdTrackingService.this);
        }

        // notification that it is safe to call any methods of your location service
        @Override
        public void onLocationServiceConnected() {
            Log.v(LOG_TAG, "onLocationServiceConnected");
            startRequestLocationUpdates();
        }

        // notification that a location update has been received.
        // It might be in the form of a cached location or a new location broadcast
        @Override
        public void onReceiveLocation(Location location) {
            // Reads the client's current location and ignores an invalid one, so the flags stay
            // unchanged until a valid fix or a timeout arrives.
            Location loc = locationServiceClient.getUpToDateLocation();
            if (LocationUtils.isProvidedLocationObjectValid(loc)) {
                onGoodEnoughLocation(loc);
            }
        }

        // notification that the location service has received a location and has it ready for use upon request for it
        @Override
        public void onHasLocation() {
            Location loc = locationServiceClient.getUpToDateLocation();
            if (LocationUtils.isProvidedLocationObjectValid(loc)) {
                onGoodEnoughLocation(loc);
            }
        }

    }

    private class OnHandleIntentRunnable implements Runnable {
        private Intent intent;

        OnHandleIntentRunnable(Intent intent) {
            // Carries the intent onto the handler thread, so onHandleIntent runs there after
            // onStartCommand has removed the stop callback.
            this.intent = intent;
        }

        @Override
        public void run() {
            onHandleIntent(intent);
        }
    }

}
