/*
 * Shows tracked items as pins on a Google map and keeps each pin in step with the item's
 * connection state, its last known location, the phone's location and the current selection.
 * onResume binds the tracker and location clients, starts an item load whose result replaces every
 * ItemMarker, registers a selection receiver and starts a timer that asks PhSyncService to sync;
 * onPause undoes these. Each ItemMarker owns one map Marker and a MarkerState; each event returns
 * the next state, and a newly returned state's onEntry sets icon, visibility and camera. The
 * markers map and currentMarker are shared between the UI thread, the timer thread and service
 * callbacks, so most fragment methods that touch them synchronize on the fragment. Pins are
 * created only once both the item list and the GoogleMap exist, whichever arrives last.
 */
package com.tallelor.itemtracker.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.service.LocationService;
import com.tallelor.itemtracker.service.LocationServiceClient;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItemConnectionStateListener;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.common.Log;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

/**
 * The fragment is itself the listener for connection-state changes, phone location results and
 * item changes, so the clients set up in onActivityCreated and onResume call straight back into
 * its methods.
 */
public class MapFragment extends Fragment implements TrackrItemConnectionStateListener, LocationServiceClient.Listener, TrackrItem.Observer {

    private static final String LOG_TAG = "MapFragment";
    /**
     * 300,000 ms between pull requests for all items.
     */
    private static long SYNC_REQUEST_PERIOD_ALL_ITEMS = 5 * 60 * 1000; // 5 mins
    /**
     * 10,000 ms between sync requests for the selected item.
     */
    private static long SYNC_REQUEST_PERIOD_CURRENT_ITEM = 10 * 1000; // 10 seconds
    /**
     * Zoom level used both when centring on the phone and when centring on a selected pin.
     */
    private static int CAMERA_ZOOM = 16;

    private final TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
    /**
     * One ItemMarker per loaded item, keyed by the TrackrItem itself, so lookups rely on
     * TrackrItem equality; most accesses hold the fragment lock.
     */
    private final Map<TrackrItem, ItemMarker> markers = new HashMap<>();
    private final LocationServiceClient locationServiceClient = new LocationServiceClient();
    private final ItemSelectorReceiver itemSelectorReceiver = new ItemSelectorReceiver();

    /**
     * Null until onMapReady; pin creation and camera moves check it first.
     */
    private GoogleMap map;
    /**
     * Null until onActivityCreated; getObserverHandler hands it to item observers.
     */
    private Handler mainThreadHandler;
    private ItemLoader itemLoader;
    /**
     * Rebuilt on each onResume and cancelled in onPause; a cancelled Timer cannot take new tasks,
     * so a fresh one is needed every time.
     */
    private Timer syncRequestTimer;
    /**
     * Pin of the selected item, or null when nothing is selected or the selected item is not on
     * the map; while null, phone locations move the camera.
     */
    private ItemMarker currentMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_map, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handler on the main looper, so work posted through it runs on the UI thread.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        trackrServiceClient.setItemConnectionStateListener(this);
        com.google.android.gms.maps.MapFragment mapFragment = (com.google.android.gms.maps.MapFragment) getChildFragmentManager().findFragmentById(R.id.google_map_fragment);
        if (mapFragment == null) {
            // Fall back to the fragment manager this fragment belongs to
            mapFragment = (com.google.android.gms.maps.MapFragment) getFragmentManager().findFragmentById(R.id.google_map_fragment);
        }

        if (mapFragment != null) {
            // The map arrives later through onMapReady; until then map stays null and no pins are
            // drawn.
            mapFragment.getMapAsync(new GoogleMapCallback());
        } else {
            Log.e(LOG_TAG, "Null mapFragment");
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        // Started as well as bound, so the location service is not held only by this fragment's
        // binding.
        getActivity().startService(new Intent(getActivity(), LocationService.class));
        trackrServiceClient.bind(getActivity());
        // Observers dropped in onPause are restored for pins that survived the pause; the loader
        // started next replaces them once it finishes.
        for (TrackrItem item : markers.keySet()) {
            item.registerObserver(this, getActivity());
        }
        itemLoader = new ItemLoader();
        itemLoader.execute();
        // The listener is set before bind so that onLocationServiceConnected and later results
        // reach this fragment.
        locationServiceClient.setListener(this);
        locationServiceClient.bind(getActivity());
        locationServiceClient.requestLocation();
        itemSelectorReceiver.register(getActivity());
        syncRequestTimer = new Timer();
        // Both tasks run on the timer's own thread, not the UI thread; this one fires after 3,000
        // ms and then every 300,000 ms.
        syncRequestTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                requestCrowdUpdate();
            }
        }, 3000, SYNC_REQUEST_PERIOD_ALL_ITEMS);
        // Fires after 3,000 ms and then every 10,000 ms; it requests nothing while no item is
        // selected.
        syncRequestTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                requestCrowdUpdateForCurrentItem();
            }
        }, 3000, SYNC_REQUEST_PERIOD_CURRENT_ITEM);
    }

    @Override
    public synchronized void onPause() {
        // Cancelling the timer stops both sync tasks; nulling it lets onResume build a new one.
        if (syncRequestTimer != null) {
            syncRequestTimer.cancel();
            syncRequestTimer = null;
        }
        // unregister is guarded inside the receiver, so calling it when registration never
        // happened does nothing.
        itemSelectorReceiver.unregister(getActivity());
        locationServiceClient.setListener(null);
        locationServiceClient.unbind(getActivity());
        trackrServiceClient.unbind(getActivity());
        // A loader cancelled here skips its onPostExecute work, so a pause mid-load leaves the
        // current pins untouched.
        if (itemLoader != null) {
            itemLoader.cancel(true);
        }
        for (TrackrItem item : markers.keySet()) {
            item.unregisterObserver(this);
        }
        super.onPause();
    }

    /**
     * Runs on the UI thread via the selection receiver. Looks up the selected item's pin, which is
     * null for an item not on the map, then lets every pin pick its own next state, so the old
     * selection leaves its current state and the new one enters it in one pass.
     */
    public synchronized void onItemSelected(TrackrItem item) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onItemSelected(" + item + ")");
        }
        currentMarker = markers.get(item);

        for (ItemMarker itemMarker : markers.values()) {
            itemMarker.onItemSelected(item);
        }
    }

    /**
     * Called by the tracker service client; the change is posted to the UI thread because it
     * alters pins and may move the camera. CONNECTING is handled like DISCONNECTED, so a pin only
     * takes the connected look once the link is up; items without a pin are only logged.
     */
    @Override
    public synchronized void onConnectionStateUpdate(TrackrItem item, TrackrItem.ConnectionState connectionState) {
        final ItemMarker itemMarker = markers.get(item);
        if (itemMarker != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (connectionState) {
                        case CONNECTED:
                            itemMarker.onConnected();
                            break;
                        case DISCONNECTED:
                        case CONNECTING:
                            itemMarker.onDisconnected();
                            break;
                    }
                }
            });
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Item not on map onConnectionStateUpdate: " + item);
        }
    }

    /**
     * Item observer callback: re-reads the item's last known location through
     * ItemMarker.onItemLocationUpdate, which may move the pin or reopen its info window.
     */
    @Override
    public void onChange(TrackrItem item) {
        ItemMarker itemMarker = markers.get(item);
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onChange(" + item + "): has marker: " + (itemMarker != null));
        }
        if (itemMarker != null) {
            itemMarker.onItemLocationUpdate();
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Item not on map onItemLocationUpdate: " + item);
        }
    }

    @Override
    public Handler getObserverHandler() {
        return mainThreadHandler;
    }

    /**
     * Posted to the UI thread because it moves the camera and pins. A fix at exactly (0,0) is
     * treated as no fix and never centres the camera. Every pin then receives the phone location;
     * only connected states act on it.
     */
    @Override
    public void onReceiveLocation(final Location location) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onReceiveLocation(" + location + ")");
        }
        if (location != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only zoom to the device location while no item is selected
                    if (currentMarker == null) {
                        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "No currentMarker onReceiveLocation so we'll zoom to the current android location.");
                        }
                        if (map != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), CAMERA_ZOOM));
                        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                            Log.d(LOG_TAG, "map is null onReceiveLocation or location is 0,0");
                        }
                    }
                    // The posted runnable runs outside the fragment lock, so it takes the lock
                    // before walking the markers map.
                    synchronized (MapFragment.this) {
                        for (ItemMarker item : markers.values()) {
                            item.onAndroidLocationUpdate(location);
                        }
                    }
                }
            });
        }
    }

    /**
     * Failure is only logged; camera and pins keep their last positions.
     */
    @Override
    public void onLocationFailed() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onLocationFailed");
        }
    }

    /**
     * A location the service already holds is pushed through the same path as a fresh result, so
     * the map can centre without waiting for a new fix.
     */
    @Override
    public void onLocationServiceConnected() {
        Location bestLocation = locationServiceClient.getBestLocation();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onLocationServiceConnected(), bestLocation: " + bestLocation);
        }
        if (bestLocation != null) {
            onReceiveLocation(bestLocation);
        }
    }

    /**
     * Same handling as onLocationServiceConnected, for when the service reports that it has a
     * location.
     */
    @Override
    public void onHasLocation() {
        Location bestLocation = locationServiceClient.getBestLocation();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onHasLocation(), bestLocation: " + bestLocation);
        }
        if (bestLocation != null) {
            onReceiveLocation(bestLocation);
        }
    }

    /**
     * Runs on the timer thread and asks the sync service to pull updates for all items.
     */
    private void requestCrowdUpdate() {
        Bundle extras = new Bundle();
        extras.putBoolean("com.tallelor.itemtracker.provider.extra.shouldpull", true);
        PhSyncService.requestSync(extras);
    }

    private void requestCrowdUpdateForCurrentItem() {
        // The id is read under the fragment lock because currentMarker changes on the UI thread;
        // the sync request itself is made after the lock is released.
        String currentTrackrId = null;
        synchronized (this) {
            if (currentMarker != null) {
                TrackrItem currentTrackrItem = currentMarker.getItem();
                if (currentTrackrItem != null) {
                    currentTrackrId = currentTrackrItem.getTrackrId();
                }
            }
        }
        // A null or empty id means nothing is selected or the item has no id, and then no sync is
        // requested.
        if (!TextUtils.isEmpty(currentTrackrId)) {
            Bundle currentItemBundle = new Bundle();
            currentItemBundle.putString("com.tallelor.itemtracker.provider.extra.shouldpulltrackerid", currentTrackrId);
            currentItemBundle.putBoolean("com.tallelor.itemtracker.provider.extra.syncitems", true);
            PhSyncService.requestSync(currentItemBundle);
        }
    }

    /**
     * Linear search mapping a map Marker back to its ItemMarker for the info window adapter;
     * returns null for pins not created here or already destroyed.
     */
    private synchronized ItemMarker getItemMarker(Marker marker) {
        for (ItemMarker itemMarker : markers.values()) {
            if (itemMarker.isForMarker(marker)) {
                return itemMarker;
            }
        }
        return null;
    }

    /**
     * Drops every item: observers are unregistered and, when a map exists, pins are removed. Runs
     * before a new item list is added so no stale observer or pin remains.
     */
    private synchronized void clear() {
        for (ItemMarker marker : markers.values()) {
            marker.getItem().unregisterObserver(this);
            if (map != null) {
                // Without a map no ItemMarker has a state, so there is no pin to remove.
                marker.destroy();
            }
        }
        markers.clear();
    }

    /**
     * Order matters: the entry is stored first so initMarkers can create its pin, then its
     * location is applied, and only then is the observer registered, so onChange finds the entry.
     */
    private synchronized void add(ItemMarker itemMarker) {
        TrackrItem item = itemMarker.getItem();
        markers.put(item, itemMarker);
        // init skips pins that already have a state, so earlier entries are unaffected.
        initMarkers();
        // Does nothing while the map is missing, because the pin has no state yet.
        itemMarker.onItemLocationUpdate();
        item.registerObserver(this, getActivity());
    }

    /**
     * Called after each add and from onMapReady, which covers whichever of the item list and the
     * map arrives last.
     */
    private synchronized void initMarkers() {
        if (map != null) {
            for (ItemMarker marker : markers.values()) {
                marker.init(map);
            }
        }
    }

    /**
     * Loads items through the tracker service client using the shared loader base; its result
     * replaces the whole pin set.
     */
    private class ItemLoader extends com.tallelor.itemtracker.utility.ItemLoader {

        public ItemLoader() {
            super(trackrServiceClient, LOG_TAG);
        }

        @Override
        protected void onPostExecute(List<TrackrItem> items) {
            // Skipped when onPause cancelled the load, so a stale result never overwrites the
            // pins; an empty list leaves the map with no pins.
            if (!isCancelled()) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Loading " + items.size() + " ItemMarkers onto the map.");
                }
                clear();
                for (TrackrItem item : items) {
                    add(new ItemMarker(item));
                }
            }
        }

    }

    /**
     * Couples one TrackrItem to its pin. state is null until init runs with a map and again after
     * destroy, and every event method does nothing while it is null. Old and new states are
     * compared by identity, and onEntry runs only when a new object is returned.
     */
    private class ItemMarker {

        private static final double DEFAULT_LAT = 0.0;
        private static final double DEFAULT_LON = 0.0;

        private final TrackrItem item;

        private MarkerState state;

        public ItemMarker(TrackrItem item) {
            this.item = item;
        }

        public TrackrItem getItem() {
            return item;
        }

        /**
         * False while no pin exists, so getItemMarker skips entries not yet drawn.
         */
        public boolean isForMarker(Marker marker) {
            return (state != null && marker != null && marker.equals(state.getMarker()));
        }

        /**
         * Delegates to the state; null before init or after destroy.
         */
        public View getInfoWindow() {
            return (state != null) ? state.getInfoWindow(getActivity()) : null;
        }

        /**
         * Only the first call with a map creates a pin. With no cached location the pin starts at
         * (0,0); DefaultState's onEntry hides it either way until a connection update picks a real
         * state.
         */
        public synchronized void init(GoogleMap map) {
            if (state == null) {
                Marker marker;
                Location lastKnownLocation = item.getCachedLastKnownLocation();
                double startLat = DEFAULT_LAT;
                double startLon = DEFAULT_LON;
                if (lastKnownLocation != null) {
                    startLat = lastKnownLocation.getLatitude();
                    startLon = lastKnownLocation.getLongitude();
                    marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(startLat, startLon)));
                } else {
                    marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(startLat, startLon)));
                }
                // Every pin starts in DefaultState, which records the selection until the first
                // connection update.
                state = new DefaultState(marker, item);
                state.onEntry(getActivity(), map);
            }
        }

        public synchronized void onConnected() {
            // Example: DisconnectedNotSelectedState returns a new ConnectedNotCurrentState here,
            // so its onEntry sets the connected icon and hides the pin; ConnectedCurrentState
            // returns itself and nothing is redone.
            if (state != null) {
                MarkerState prevState = state;
                state = state.onConnected();
                if (prevState != state) {
                    state.onEntry(getActivity(), map);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onConnected, " + item.getBluetoothAddress() + " [" + prevState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            }
        }

        public synchronized void onDisconnected() {
            // Disconnected states return themselves here, so a repeated DISCONNECTED or CONNECTING
            // event does not zoom again.
            if (state != null) {
                MarkerState prevState = state;
                state = state.onDisconnected();
                if (prevState != state) {
                    state.onEntry(getActivity(), map);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onDisconnected, " + item.getBluetoothAddress() + " [" + prevState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            }
        }

        /**
         * Refreshes the item's cached location from the tracker service and then hands the cached
         * value to the state; a failed refresh is logged and the older cached value is used.
         */
        public synchronized void onItemLocationUpdate() {
            if (state != null) {
                try {
                    item.updateCachedLastKnownLocation(trackrServiceClient);
                } catch (RemoteException | ExecutionException | InterruptedException e) {
                    Log.w(LOG_TAG, "Failed to updated lastKnownLocation for item", e);
                }
                state.onItemLocationUpdate(item.getCachedLastKnownLocation(), map);
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onItemLocationUpdate, " + item.getBluetoothAddress() + " [" + state.getClass().getSimpleName() + "]");
                }
            }
        }

        /**
         * Forwards the phone location; only connected states act on it.
         */
        public synchronized void onAndroidLocationUpdate(Location location) {
            if (state != null) {
                state.onAndroidLocationUpdate(location, map);
            }
        }

        /**
         * Called for every pin on each selection; each state compares the selected item with its
         * own, moving the previous current pin to a not-current state and the selected one to a
         * current state.
         */
        public synchronized void onItemSelected(TrackrItem item) {
            if (state != null) {
                MarkerState prevState = state;
                state = state.onItemSelected(item);
                if (prevState != state) {
                    state.onEntry(getActivity(), map);
                }
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "onItemSelected, " + item.getBluetoothAddress() + " [" + prevState.getClass().getSimpleName() + "] -> [" + state.getClass().getSimpleName() + "]");
                }
            }
        }

        /**
         * Removes the pin from the map and clears the state, so later events are ignored.
         */
        public synchronized void destroy() {
            if (state != null) {
                state.destroy();
                state = null;
            }
        }

    }

    /**
     * Base of the pin state machine: each subclass sets icon and visibility on entry, builds the
     * info window and picks the next state for connection and selection events. Marker and item
     * pass from state to state, while currentLatLng and currentTime start afresh in each new state
     * object.
     */
    private static abstract class MarkerState {

        /**
         * Pin icons created lazily on first use and shared by all states and all pins.
         */
        private static BitmapDescriptor iconConnected;
        private static BitmapDescriptor iconDisconnected;

        protected final TrackrItem item;
        protected final Marker marker;

        /**
         * Last position applied to the pin; null when none is known yet.
         */
        private LatLng currentLatLng;
        /**
         * Time of the last fix that reopened the info window; 0 in each new state.
         */
        private long currentTime;

        protected MarkerState(Marker marker, TrackrItem item) {
            this.marker = marker;
            this.item = item;
            // Seeds currentLatLng from the pin so a new state can zoom at once; the position is
            // taken only when both latitude and longitude are non-zero.
            LatLng markerLatLng = marker.getPosition();
            if (markerLatLng.latitude != 0 && markerLatLng.longitude != 0) {
                currentLatLng = markerLatLng;
            }
        }

        public final Marker getMarker() {
            return marker;
        }

        public abstract MarkerState onConnected();

        public abstract MarkerState onDisconnected();

        public abstract MarkerState onItemSelected(TrackrItem item);

        protected abstract void onEntry(Context context, GoogleMap map);

        protected abstract View getInfoWindow(Activity activity);

        public final void destroy() {
            marker.remove();
        }

        /**
         * Moves the pin only for a new non-(0,0) position, and reopens the info window only for a
         * strictly newer fix. Example: with currentTime 0, a fix with time 5000 reopens it; a
         * second fix with time 5000 does not.
         */
        public synchronized void onItemLocationUpdate(Location location, GoogleMap map) {

            if (hasLocationChanged(location)) {
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                marker.setPosition(currentLatLng);
            }
            if (hasTimeChanged(location)) {
                currentTime = location.getTime();
                marker.showInfoWindow();
            }
        }

        /**
         * A null fix or one at exactly (0,0) never counts as moved; with no earlier position any
         * other fix counts, otherwise the coordinates must differ. Example: earlier (51.5, -0.1)
         * and fix (51.5, -0.1) gives false; fix (51.6, -0.1) gives true.
         */
        protected boolean hasLocationChanged(Location location) {
            boolean locationHasChanged = false;
            if (location != null && (location.getLatitude() != 0 || location.getLongitude() != 0)) {
                if (currentLatLng != null) {
                    locationHasChanged = !(location.getLatitude() == currentLatLng.latitude && location.getLongitude() == currentLatLng.longitude);
                } else {
                    locationHasChanged = true;
                }
            }
            return locationHasChanged;
        }

        /**
         * A null fix or a time of 0 is ignored.
         */
        protected boolean hasTimeChanged(Location location) {
            boolean timeChanged = false;
            if (location != null && location.getTime() != 0) {
                timeChanged = currentTime < location.getTime();
            }
            return timeChanged;
        }

        /**
         * The base ignores the phone location; connected states override this.
         */
        public synchronized void onAndroidLocationUpdate(Location location, GoogleMap map) {
            // Override as needed
        }

        /**
         * Centres the camera at CAMERA_ZOOM on the pin, shows it and opens its info window, but
         * only for a known non-(0,0) position; otherwise it only logs.
         */
        protected void zoomToMarker(GoogleMap map) {
            if (currentLatLng != null && (currentLatLng.latitude != 0 || currentLatLng.longitude != 0)) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Zooming to " + currentLatLng);
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, CAMERA_ZOOM));
                marker.setVisible(true);
                marker.showInfoWindow();
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "Can't zoomToMarker because currentLatLng is null or has 0,0 coordinates");
                }
            }
        }

        protected static BitmapDescriptor getIconConnected() {
            if (iconConnected == null) {
                iconConnected = BitmapDescriptorFactory.fromResource(R.drawable.pin_connected);
            }
            return iconConnected;
        }

        protected static BitmapDescriptor getIconDisconnected() {
            if (iconDisconnected == null) {
                iconDisconnected = BitmapDescriptorFactory.fromResource(R.drawable.pin_disconnected);
            }
            return iconDisconnected;
        }

        /**
         * Inflated without a parent; each caller fills in or hides the title and subtitle.
         */
        protected static View getDefaultInfoWindow(Activity activity) {
            View view = activity.getLayoutInflater().inflate(R.layout.map_info_window, null);
            return view;
        }

    }

    /**
     * Starting state: pin hidden, default info window, and it only records whether this item is
     * selected so the first connection event can choose the current or not-current variant.
     */
    private static class DefaultState extends MarkerState {

        private boolean isSelected = false;

        public DefaultState(Marker marker, TrackrItem item) {
            super(marker, item);
        }

        @Override
        protected void onEntry(Context context, GoogleMap map) {
            marker.setVisible(false);
        }

        @Override
        protected View getInfoWindow(Activity activity) {
            return null;
        }

        @Override
        public MarkerState onConnected() {
            return (isSelected) ? new ConnectedCurrentState(marker, item) : new ConnectedNotCurrentState(marker, item);
        }

        @Override
        public MarkerState onDisconnected() {
            return (isSelected) ? new DisconnectedCurrentState(marker, item) : new DisconnectedNotSelectedState(marker, item);
        }

        @Override
        public MarkerState onItemSelected(TrackrItem item) {
            // Stays in this state and only the flag changes, so no onEntry runs.
            isSelected = this.item.equals(item);
            return this;
        }

    }

    /**
     * Selected item that is not connected: disconnected icon, pin shown and camera following it.
     */
    private static class DisconnectedCurrentState extends MarkerState {

        protected DisconnectedCurrentState(Marker marker, TrackrItem item) {
            super(marker, item);
        }

        @Override
        protected void onEntry(Context context, GoogleMap map) {
            marker.setIcon(getIconDisconnected());
            // zoomToMarker also makes the pin visible; with no known position the pin keeps its
            // earlier visibility.
            zoomToMarker(map);
        }

        @Override
        public synchronized void onItemLocationUpdate(Location location, GoogleMap map) {
            // Measured before super, because super stores the new position and a later check would
            // report no change.
            boolean locationHasChanged = hasLocationChanged(location);
            super.onItemLocationUpdate(location, map);
            if (locationHasChanged) {
                zoomToMarker(map);
            }
        }

        /**
         * Title hidden; with a non-(0,0) cached location the subtitle shows the formatted
         * last-seen time, but times of 3000 or less leave the layout's subtitle text; with no
         * valid location the subtitle is blanked.
         */
        @Override
        protected View getInfoWindow(Activity activity) {
            View view = getDefaultInfoWindow(activity);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            title.setVisibility(View.GONE);

            Location lastKnownLocation = item.getCachedLastKnownLocation();
            boolean hasValidLocation = lastKnownLocation != null &&
                    (lastKnownLocation.getLatitude() != 0 || lastKnownLocation.getLongitude() != 0);

            if (hasValidLocation) {
                // Calculate and format the last seen time
                long lastSeenTime = lastKnownLocation.getTime();
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "last location time: " + (new Date(lastSeenTime)) + ": " + lastSeenTime);
                }
                if (lastSeenTime > 3000) {
                    SimpleDateFormat sdf = new SimpleDateFormat(activity.getString(R.string.map_pin_last_seen_date_format));
                    subtitle.setText(MessageFormat.format(activity.getString(R.string.map_pin_last_seen), sdf.format(new Date(lastSeenTime))));
                }

            } else {
                subtitle.setText("");
            }
            return view;
        }

        @Override
        public MarkerState onConnected() {
            return new ConnectedCurrentState(marker, item);
        }

        @Override
        public MarkerState onDisconnected() {
            return this;
        }

        @Override
        public MarkerState onItemSelected(TrackrItem item) {
            // A different selection moves this pin to the hidden not-selected state; reselecting
            // the same item keeps this object and avoids another zoom.
            return (this.item.equals(item)) ? this : new DisconnectedNotSelectedState(marker, this.item);
        }

    }

    /**
     * Unselected item that is not connected: disconnected icon, pin hidden.
     */
    private static class DisconnectedNotSelectedState extends MarkerState {

        protected DisconnectedNotSelectedState(Marker marker, TrackrItem item) {
            super(marker, item);
        }

        @Override
        protected void onEntry(Context context, GoogleMap map) {
            marker.setIcon(getIconDisconnected());
            marker.setVisible(false);
        }

        /**
         * Same last-seen rules as DisconnectedCurrentState, with the item's name as the title.
         */
        @Override
        protected View getInfoWindow(Activity activity) {
            View view = getDefaultInfoWindow(activity);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            title.setText(item.getName());

            Location lastKnownLocation = item.getCachedLastKnownLocation();
            boolean hasValidLocation = lastKnownLocation != null &&
                    (lastKnownLocation.getLatitude() != 0 || lastKnownLocation.getLongitude() != 0);

            if (hasValidLocation) {
                // Calculate and format the last seen time
                long lastSeenTime = lastKnownLocation.getTime();
                if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                    Log.d(LOG_TAG, "last location time: " + (new Date(lastSeenTime)) + ": " + lastSeenTime);
                }
                if (lastSeenTime > 3000) {
                    SimpleDateFormat sdf = new SimpleDateFormat(activity.getString(R.string.map_pin_last_seen_date_format));
                    subtitle.setText(MessageFormat.format(activity.getString(R.string.map_pin_last_seen), sdf.format(new Date(lastSeenTime))));
                }
            } else {
                subtitle.setText("");
            }
            return view;
        }

        @Override
        public MarkerState onConnected() {
            return new ConnectedNotCurrentState(marker, item);
        }

        @Override
        public MarkerState onDisconnected() {
            return this;
        }

        @Override
        public MarkerState onItemSelected(TrackrItem item) {
            // Selecting this item turns it into the visible current pin, whose onEntry zooms to
            // it.
            return (this.item.equals(item)) ? new DisconnectedCurrentState(marker, this.item) : this;
        }

    }

    /**
     * Selected item while connected: connected icon, pin shown, camera on it, info window open.
     */
    private static class ConnectedCurrentState extends MarkerState {

        public ConnectedCurrentState(Marker marker, TrackrItem item) {
            super(marker, item);
        }

        @Override
        protected void onEntry(Context context, GoogleMap map) {
            marker.setIcon(getIconConnected());
            marker.setVisible(true);
            zoomToMarker(map);
            marker.showInfoWindow();
        }

        @Override
        public synchronized void onItemLocationUpdate(Location location, GoogleMap map) {
            // Captured before super for the same reason as in DisconnectedCurrentState.
            boolean locationHasChanged = hasLocationChanged(location);
            super.onItemLocationUpdate(location, map);
            if (locationHasChanged) {
                zoomToMarker(map);
            }
        }

        /**
         * The phone location is applied as the item's location, so the pin and camera follow the
         * phone while connected.
         */
        @Override
        public synchronized void onAndroidLocationUpdate(Location location, GoogleMap map) {
            onItemLocationUpdate(location, map);
        }

        /**
         * Title hidden; the subtitle shows the connected text instead of a last-seen time.
         */
        @Override
        protected View getInfoWindow(Activity activity) {
            View view = getDefaultInfoWindow(activity);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            title.setVisibility(View.GONE);
            subtitle.setText(activity.getString(R.string.connected));
            return view;
        }

        @Override
        public MarkerState onConnected() {
            return this;
        }

        @Override
        public MarkerState onDisconnected() {
            return new DisconnectedCurrentState(marker, item);
        }

        @Override
        public MarkerState onItemSelected(TrackrItem item) {
            return (this.item.equals(item)) ? this : new ConnectedNotCurrentState(marker, this.item);
        }
    }

    /**
     * Unselected connected item: connected icon and pin hidden, but its position still follows the
     * phone.
     */
    private static class ConnectedNotCurrentState extends MarkerState {

        public ConnectedNotCurrentState(Marker marker, TrackrItem item) {
            super(marker, item);
        }

        @Override
        protected void onEntry(Context context, GoogleMap map) {
            marker.setIcon(getIconConnected());
            marker.setVisible(false);
        }

        @Override
        public synchronized void onAndroidLocationUpdate(Location location, GoogleMap map) {
            // Moves the hidden pin with the phone without zooming, so it is in place if the item
            // is selected later.
            onItemLocationUpdate(location, map);
        }

        /**
         * Title is the item name; subtitle is the connected text.
         */
        @Override
        protected View getInfoWindow(Activity activity) {
            View view = getDefaultInfoWindow(activity);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
            title.setText(item.getName());
            subtitle.setText(activity.getString(R.string.connected));
            return view;
        }

        @Override
        public MarkerState onConnected() {
            return this;
        }

        @Override
        public MarkerState onDisconnected() {
            return new DisconnectedNotSelectedState(marker, item);
        }

        @Override
        public MarkerState onItemSelected(TrackrItem item) {
            return (this.item.equals(item)) ? new ConnectedCurrentState(marker, this.item) : this;
        }

    }

    /**
     * Forwards selection broadcasts to onItemSelected. isRegistered keeps register and unregister
     * from running twice, since Android throws when unregistering a receiver that is not
     * registered.
     */
    private class ItemSelectorReceiver extends BroadcastReceiver {
        private boolean isRegistered = false;

        public synchronized void register(Context context) {
            // The request broadcast must follow registerReceiver, or an immediate answer on the
            // itemselected action would be missed.
            if (!isRegistered) {
                isRegistered = true;

                IntentFilter filter = new IntentFilter("com.tallelor.itemtracker.action.itemselected");
                context.registerReceiver(this, filter);

                // Request item selection broadcast
                context.sendBroadcast(new Intent("com.tallelor.itemtracker.action.requestitemselected"));
            }
        }

        public synchronized void unregister(Context context) {
            if (isRegistered) {
                isRegistered = false;
                context.unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions and a null intent are ignored; a missing item extra becomes a null
            // selection.
            if (intent != null && "com.tallelor.itemtracker.action.itemselected".equals(intent.getAction())) {
                TrackrItem item = intent.getParcelableExtra("com.tallelor.itemtracker.extra.item");
                onItemSelected(item);
            }
        }

    }

    /**
     * Receives the map; the camera callback methods only log.
     */
    private class GoogleMapCallback implements GoogleMap.CancelableCallback, OnMapReadyCallback {

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Stored before initMarkers, so pins for items loaded before the map arrived are
            // created now.
            map = googleMap;
            // The adapter maps each Marker back to its ItemMarker and lets the current state build
            // the window; a null view leaves the map to its default window.
            map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoWindow(Marker marker) {
                    ItemMarker item = getItemMarker(marker);
                    return (item != null) ? item.getInfoWindow() : null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }
            });
            initMarkers();
        }

        @Override
        public void onFinish() {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "map animate onFinish");
            }
        }

        @Override
        public void onCancel() {
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "map animate onCancel");
            }
        }

    }

}
