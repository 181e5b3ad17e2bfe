/*
 * Shows the user's tracked items as markers on a Mapbox map and keeps them current while the
 * fragment is resumed. onResume binds the item service and location service, registers two local
 * broadcast receivers, starts an ItemLoader and schedules a periodic sync; onPause undoes each of
 * these and clears the map and the markers. Markers are placed only once both the map is ready and
 * items are loaded: onMapReady and the loader's onPostExecute both call initMarkers, and whichever
 * runs when map, adapter and markers all exist does the work. Service, location, alert and
 * item-change callbacks look up the item's ItemMarker in the shared markers map and post the
 * marker work to the UI thread.
 */
package com.tallelor.itemtracker.activity.home.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.plugins.locationlayer.LocationLayerPlugin;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.services.android.telemetry.permissions.PermissionsManager;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.ServiceUtils;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.dialog.TrackRAlertDialog;
import com.tallelor.itemtracker.provider.PhSyncService;
import com.tallelor.itemtracker.service.LocationService;
import com.tallelor.itemtracker.service.LocationServiceClient;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrItemAlertListener;
import com.tallelor.trackr.TrackrItemConnectionStateListener;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.utility.ActivityUtils;
import com.tallelor.utility.LocationUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Registers itself as listener for item connection state and alerts in onActivityCreated, for
 * device location in onResume, and as observer of each loaded item in add.
 */
public class MapFragment extends Fragment implements TrackrItemConnectionStateListener, TrackrItemAlertListener, LocationServiceClient.Listener, TrackrItem.Observer {

    static final String LOG_TAG = "MapFragment";
    /**
     * Period in milliseconds between crowd sync requests; it is read each time onResume schedules
     * the timer, so a change takes effect from the next resume.
     */
    public static long SYNC_REQUEST_PERIOD_ALL_ITEMS = 30000;

    /**
     * Set in onCreateView; later lifecycle methods forward their calls to it.
     */
    public MapView mapView;
    /**
     * Null until MapBoxCallback.onMapReady runs; clear and initMarkers check it before touching
     * the map.
     */
    public MapboxMap map;
    private ItemLoader itemLoader;
    /**
     * Passed to every ItemLoader, so loading items goes through the same client that onResume
     * binds and onPause unbinds.
     */
    final TrackrServiceClient trackrServiceClient = new TrackrServiceClient();
    /**
     * Keyed by TrackrItem, so callbacks find a marker only when the item they receive is equal to
     * the loaded one. A concurrent map is used because callbacks that post to the UI thread read
     * it from the thread they arrive on, while add and clear change it.
     */
    private final Map<TrackrItem, ItemMarker> markers = new ConcurrentHashMap<>();
    private final LocationServiceClient locationServiceClient = new LocationServiceClient();
    private final ItemSelectorReceiver itemSelectorReceiver = new ItemSelectorReceiver();
    private final StopAnimationListener stopAnimationListener = new StopAnimationListener();
    /**
     * Set in initMarkers once a non-empty marker set has been put on the map and reset in onPause;
     * it stops initMarkers from running twice and gates forwarding selections to markers.
     */
    private boolean haveItemsBeenInitializedOnMap = false;
    /**
     * Last selected item that had a marker; used to reselect it after markers are initialized and
     * to decide when connection changes should show or hide the location layer.
     */
    private TrackrItem currentItem;
    /**
     * Created in onMapReady only when location permission is granted, so it may stay null; every
     * use checks for that.
     */
    private LocationLayerPlugin locationPlugin;
    /**
     * Created in onResume and cancelled and set to null in onPause, so at most one timer exists
     * per resumed period.
     */
    private Timer syncRequestTimer;

    @Inject
    GCMRegistrationPreference gcmRegistration;
    /**
     * Built on the main looper and handed to items through getObserverHandler; null before
     * onActivityCreated.
     */
    private Handler mainThreadHandler;
    /**
     * Created in onMapReady when the activity is valid; initMarkers will not run without it, and
     * onDestroyView recycles it.
     */
    private ItemMarkerViewAdapter itemMarkerViewAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Field injection here fills gcmRegistration through the generated inject adapter.
        DaggerAndroid.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_device_map, viewGroup, false);

        mapView = view.findViewById(R.id.mapView);
        if (mapView != null) {
            // The MapView must receive the saved state before the map is requested; MapBoxCallback
            // later stores the ready map in the map field.
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new MapBoxCallback());
        } else {
            Log.w(LOG_TAG, "Null mapFragment");
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Handler and listeners are set up once per activity creation, before onResume binds the
        // service that will call them.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        trackrServiceClient.setItemConnectionStateListener(this);
        trackrServiceClient.setItemAlertListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The plugin exists only after onMapReady has run with permission, so on the first start
        // it is usually absent.
        if (locationPlugin != null) {
            locationPlugin.onStart();
        }
        mapView.onStart();
    }

    /**
     * Synchronized with onPause and the marker methods so setup and teardown of listeners, timer
     * and markers cannot interleave.
     */
    @Override
    public synchronized void onResume() {
        super.onResume();
        mapView.onResume();
        stopAnimationListener.bind();

        ServiceUtils.Companion.startService(getActivity(), new Intent(getActivity(), LocationService.class));

        // fire off our asynch tasks to load the items and markers and bind to the service
        trackrServiceClient.bind(getActivity());

        // Re-registers this fragment as observer for any items still in markers.
        for(TrackrItem item : markers.keySet()) {
            item.registerObserver(this, getActivity());
        }

        // A fresh loader runs on every resume; its onPostExecute replaces all markers with the
        // loaded items.
        itemLoader = new ItemLoader();
        itemLoader.execute();

        // The listener is set before binding so onLocationServiceConnected and location updates
        // reach this fragment.
        locationServiceClient.setListener(this);
        locationServiceClient.requestLocation();
        locationServiceClient.bind(getActivity());

        // bind to device selector watcher
        itemSelectorReceiver.register(getActivity());

        // set up sync timer
        syncRequestTimer = new Timer();
        // First crowd sync runs 3000 ms after resume, then every SYNC_REQUEST_PERIOD_ALL_ITEMS ms
        // (30000 by default); the task runs on the Timer's own thread, not the UI thread.
        syncRequestTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                requestCrowdUpdate();
            }
        }, 3000, SYNC_REQUEST_PERIOD_ALL_ITEMS);
    }

    @Override
    public synchronized void onPause() {
        // stop the timer
        if(syncRequestTimer != null) {
            // Cancelling stops future sync runs; clearing the field lets the next onResume create
            // a new timer.
            syncRequestTimer.cancel();
            syncRequestTimer = null;
        }

        stopAnimationListener.unbind();

        // unbind and unregister the device selection watcher
        itemSelectorReceiver.unregister(getActivity());

        // unbind from location service
        locationServiceClient.setListener(null);
        locationServiceClient.unbind(getActivity());

        // unbind from the service
        trackrServiceClient.unbind(getActivity());

        // cancel any pending item load
        if (itemLoader != null) {
            // Dropping the reference means the next onResume starts a new loader rather than
            // reusing this one.
            itemLoader.cancel(true);
            itemLoader = null;
        }

        // Reset so that initMarkers places the markers again after the next load.
        haveItemsBeenInitializedOnMap = false;
        // unregister us as a change observer on all trackr items
        for (TrackrItem item : markers.keySet()) {
            item.unregisterObserver(this);
        }

        // Destroys all markers on the map, unregisters item observers and empties markers, so a
        // resumed fragment starts from a fresh load.
        clear(map);

        // The MapView is paused only after all markers and listeners have been torn down.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (locationPlugin != null) {
            locationPlugin.onStop();
        }
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter exists only if onMapReady created it, hence the null check.
        if(itemMarkerViewAdapter != null)
            itemMarkerViewAdapter.recycle();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    //For response to item spotted
    public void goToLostItem(TrackrItem item) {
        // Asks the home screen, by local broadcast, to select this item. setComponent(null)
        // removes the explicit component set by the constructor, so the intent is delivered by
        // action to registered local receivers.
        Intent foundMapIntent = new Intent(getActivity(), HomeActivity.class);
        foundMapIntent.setAction("com.tallelor.itemtracker.action.requestselectitem");
        foundMapIntent.putExtra("com.tallelor.itemtracker.extra.item", item);
        foundMapIntent.setComponent(null);
        TrackrApp.sendLocalBroadcast(foundMapIntent);
    }

    /**
     * Builds a dialog the user cannot dismiss, so one of the two buttons must be chosen: the
     * positive one selects the item on the map through goToLostItem, the negative one clears the
     * lost flag, saves the item and pushes local changes to the remote store at once. A null item
     * only logs a warning.
     */
    public void showLostItemSpottedDialog(final TrackrItem item) {
        if (item != null) {
            final TrackRAlertDialog foundItemDialog = new TrackRAlertDialog();

            foundItemDialog.setTitle(getString(R.string.your_item_was_spotted));
            foundItemDialog.setMessage(getString(R.string.item_spotted_message, item.getName()));
            foundItemDialog.setPositiveButton(getString(R.string.see_map_location),
                    (dialogInterface, i) -> goToLostItem(item));
            foundItemDialog.setNegativeButton(getString(R.string.mark_item_found),
                    (dialogInterface, i) -> {
                        item.setIsLost(false);
                        item.save();
                        PhSyncService.pushImmediatelyLocalToRemote(getActivity());
                    });
            // Set Not dismissible
            foundItemDialog.setNotDismissible();
            foundItemDialog.show(getActivity().getSupportFragmentManager(), null);
        } else {
            Log.w(LOG_TAG, "onResume: spotted item is null");
        }
    }

    /**
     * Reuses the shared item loader with this fragment's service client and log tag, and turns its
     * result into map markers.
     */
    public class ItemLoader extends com.tallelor.itemtracker.utility.ItemLoader {

        ItemLoader() {
            super(trackrServiceClient, LOG_TAG);
        }

        /**
         * A null result leaves existing markers untouched. Otherwise all current markers are
         * cleared, one ItemMarker is added per item, and initMarkers places them; if the map is
         * not ready yet, onMapReady places them later.
         */
        @Override
        protected void onPostExecute(List<TrackrItem> trackrItems) {
            if (trackrItems != null) {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, "Loading " + trackrItems.size() + " ItemMarkers onto the map.");
                clear(map);
                for (TrackrItem item : trackrItems) {
                    add(new ItemMarker(MapFragment.this, item));
                }
                initMarkers();
            }
        }

        /**
         * Always asks the loader to update the last known location.
         */
        @Override
        public boolean shouldUpdateLastKnownLocation() {
            return true;
        }
    }

    /**
     * Called for each selection broadcast. If the item has a marker it becomes currentItem, and
     * the location layer is hidden (mode 0) when the marker's state is ConnectedState and shown
     * (mode 4) otherwise. An item without a marker leaves currentItem unchanged. Markers are told
     * of the selection only after they have been placed on the map.
     */
    public synchronized void onItemSelected(final TrackrItem item) {
        final ItemMarker itemMarker = markers.get(item);

        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d("DeviceSelectorFrag", "MapFragment.onItemSelected(" + item + ") when current markers: "
                    + (itemMarker != null ? itemMarker.toString() : "are null"));
        if (itemMarker != null) { // remember the currentItem if we need it later
            currentItem = itemMarker.getItem();
            if (itemMarker.getState() != null && itemMarker.getState() instanceof ConnectedState) {
                toggleLocationPlugin(false);
            } else {
                toggleLocationPlugin(true);
            }
        }

        if (haveItemsBeenInitializedOnMap) {
            for (final ItemMarker marker : markers.values()) {
                marker.onItemSelected(item);
            }
        }
    }

    /**
     * The marker is looked up on the calling thread and the work is posted to the UI thread. The
     * location layer is toggled only when the update's id equals currentItem's id; Objects.equals
     * makes two null ids count as equal. CONNECTED hides the layer, DISCONNECTED and CONNECTING
     * show it, and any other state does nothing.
     */
    @Override
    public synchronized void onConnectionStateUpdate(final TrackrItem item, final TrackrItem.ConnectionState connectionState) {
        ItemMarker marker = markers.get(item);
        if (marker != null && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                switch (connectionState) {
                    case DISCONNECTED:
                    case CONNECTING:
                        Log.d(LOG_TAG, "ConnectionStateUpdate for TrackrItem: " + item.getName() + " CONNECTING/DISCONNECTED");
                        // show the location circle
                        if (currentItem != null) {
                            if (Objects.equals(item.getTrackrId(), currentItem.getTrackrId())) {
                                toggleLocationPlugin(true);
                            }
                        }
                        marker.onDisconnected();
                        break;
                    case CONNECTED:
                        Log.d(LOG_TAG, "ConnectionStateUpdate for TrackrItem: " + item.getName() + " CONNECTED");
                        if (currentItem != null) {
                            if (Objects.equals(item.getTrackrId(), currentItem.getTrackrId())) {
                                toggleLocationPlugin(false);
                            }
                        }
                        marker.onConnected();
                        break;

                }
            });
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                Log.d(LOG_TAG, "Item not on map onConnectionStateUpdate: " + item);
        }
    }

    /**
     * Alert state 2 starts the marker's ringing animation and 0 stops it; other values are
     * ignored, and items without a marker are skipped.
     */
    @Override
    public void onAlertUpdate(final TrackrItem item, final int alertState) {
        final ItemMarker itemMarker = markers.get(item);
        if (itemMarker != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (alertState) {
                        case 2:
                            itemMarker.onStartRinging();
                            break;
                        case 0:
                            itemMarker.onStopRinging();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Item changes become a location update on that item's marker; items not on the map are only
     * logged.
     */
    @Override
    public void onChange(TrackrItem item) {
        if (item != null) {
            final ItemMarker marker = markers.get(item);
            if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                Log.v(LOG_TAG, "onChange(" + item + "): has marker: " + (marker != null));
            }
            if (marker != null) {
                marker.onItemLocationUpdate(getActivity());
            } else {
                if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                    Log.d(LOG_TAG, "Item not on map onItemLocationUpdate: " + item);
            }
        }
    }

    @Override
    public Handler getObserverHandler() {
        // Returns null before onActivityCreated has created the handler.
        return mainThreadHandler;
    }

    /**
     * Invalid locations, and locations arriving when the fragment has no activity, are dropped.
     * Valid ones are posted to the UI thread, where they move the location layer if it exists and
     * go to every marker so each can react to the device position.
     */
    @Override
    public void onReceiveLocation(final Location location) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onReceiveLocation(" + (LocationUtils.isProvidedLocationObjectValid(location) ? location.getLatitude() + ", " + location.getLongitude() : "null"));
        }
        if (LocationUtils.isProvidedLocationObjectValid(location) && getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (locationPlugin != null) {
                    locationPlugin.forceLocationUpdate(location);
                }
                for (ItemMarker marker : markers.values()) {
                    marker.onAndroidLocationUpdate(getActivity(), location);
                }
            });
        }
    }

    @Override
    public void onLocationFailed() {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            Log.d(LOG_TAG, "onLocationFailed");
    }

    @Override
    public void onLocationServiceConnected() {
        // On connecting, the service's best known location is pushed through onReceiveLocation so
        // the map does not wait for a fresh fix.
        Location bestLocation = locationServiceClient.getBestLocation();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onLocationServiceConnected(), bestLocation: " + bestLocation);
        if (LocationUtils.isProvidedLocationObjectValid(bestLocation)) {
            onReceiveLocation(bestLocation);
        }
    }

    @Override
    public void onHasLocation() {
        // Same path as onLocationServiceConnected, triggered when the service reports it has a
        // location.
        Location bestLocation = locationServiceClient.getBestLocation();
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.d(LOG_TAG, "onHasLocation(), bestLocation: " + bestLocation);
        if (LocationUtils.isProvidedLocationObjectValid(bestLocation)) {
            onReceiveLocation(bestLocation);
        }
    }

    /**
     * Linear search over the markers by tracker id; returns null when no item matches or when the
     * id is null, and items with a null id are skipped.
     */
    MarkerState getState(String idString) {
        for (TrackrItem item : markers.keySet()) {
            String itemId = item.getTrackrId();
            if (itemId != null && itemId.equals(idString)) {
                return markers.get(item).getState();
            }
        }
        return null;
    }

    /**
     * Called from the sync timer's thread.
     */
    private void requestCrowdUpdate() {
        PhSyncService.syncImmediately(getActivity());
    }

    /**
     * Maps a Mapbox marker back to its ItemMarker by asking each one; returns null when none
     * claims it, for which the info window adapter logs a warning.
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
     * Callers pass the map field. When the map is ready, selection is cleared first, then each
     * marker's item stops being observed and the marker is destroyed, and finally all map
     * annotations are removed. When the map is not ready only the collection is emptied.
     */
    private synchronized void clear(MapboxMap map) {
        if (this.map != null) {
            map.deselectMarkers();
            for (ItemMarker marker : markers.values()) {
                marker.getItem().unregisterObserver(this);
                marker.destroy(map);
            }
            map.clear();
        }
        markers.clear();
    }

    /**
     * An item equal to one already present replaces its marker; the fragment starts observing the
     * item right away.
     */
    private synchronized void add(ItemMarker marker) {
        final TrackrItem item = marker.getItem();
        markers.put(item, marker);
        item.registerObserver(this, getActivity());
    }

    /**
     * Runs only when the map, the marker view adapter and the not-yet-initialized flag all allow
     * it. The flag is set only for a non-empty set, so a load that returns no items leaves the
     * next load free to initialize. Each marker is bound to the map, and the one for currentItem
     * is reselected.
     */
    private void initMarkers() {
        if (map != null && !haveItemsBeenInitializedOnMap && itemMarkerViewAdapter != null) {
            if (markers.size() > 0) {
                haveItemsBeenInitializedOnMap = true;
            }
            for (final ItemMarker marker : markers.values()) {
                marker.init(map, mapView, itemMarkerViewAdapter.getMarkerUpdater());
                // reselect the current item once its marker is initialized
                if (marker.getItem().equals(currentItem)) {
                    marker.onItemSelected(currentItem);
                }
            }
        }
    }

    @SuppressWarnings({"MissingPermission"})
    private void enableLocationPlugin() {
        // Without location permission no plugin is created and every later toggle is a no-op; a
        // new plugin starts in mode 4, the mode toggleLocationPlugin uses for showing.
        if (getActivity() != null && PermissionsManager.areLocationPermissionsGranted(getActivity())) {
            locationPlugin = new LocationLayerPlugin(mapView, map, null);
            locationPlugin.setLocationLayerEnabled(4);
        }
    }

    /**
     * Switches between mode 4 (shouldShow) and mode 0 (hide), setting the mode only when it
     * differs from the current one.
     */
    private void toggleLocationPlugin(boolean shouldShow) {
        if (locationPlugin == null) {
            return;
        }

        if (shouldShow) {
            if (locationPlugin.getLocationLayerMode() != 4) {
                locationPlugin.setLocationLayerEnabled(4);
            }
        } else {
            if (locationPlugin.getLocationLayerMode() != 0) {
                locationPlugin.setLocationLayerEnabled(0);
            }
        }
    }

    /**
     * Receives the ready map; its camera animation callbacks only log.
     */
    private class MapBoxCallback implements MapboxMap.CancelableCallback, OnMapReadyCallback {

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

        /**
         * The map field is set first because enableLocationPlugin and initMarkers both require it.
         */
        @Override
        public void onMapReady(MapboxMap mapboxMap) {
            map = mapboxMap;
            enableLocationPlugin();

            View markerDistanceView = mapView.getRootView().findViewById(R.id.textview_item_distance);
            if (markerDistanceView != null) {
                // Padding leaves room above for the distance view. Example: map height 1000 and
                // view height 100 give paddingY 900, top padding 100 + 270 = 370 and bottom
                // padding 135.
                float paddingY = map.getHeight() - markerDistanceView.getHeight();
                float magicPaddingTop = markerDistanceView.getHeight() + 0.3F * paddingY;
                float magicPaddingBottom = paddingY * 0.15F;
                map.setPadding(0, (int) magicPaddingTop, 0, (int) magicPaddingBottom);
            }

            // With no valid activity, no adapter is created and markers are never placed for this
            // map.
            if (ActivityUtils.isFragmentsActivityValid(MapFragment.this)) {
                itemMarkerViewAdapter = new ItemMarkerViewAdapter(MapFragment.this);
                map.getMarkerViewManager().addMarkerViewAdapter(itemMarkerViewAdapter);

                initMarkers();

                // Wraps the marker's own info view in a vertical wrap-content layout; an info view
                // of null gives an empty layout, and an unknown marker returns null.
                map.setInfoWindowAdapter(
                        marker -> {
                            ItemMarker itemMarker = getItemMarker(marker);
                            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
                                Log.d(LOG_TAG, "getInfoWindow for " + itemMarker);
                            if (itemMarker != null) {
                                LinearLayout viewInfoLayout =
                                        new LinearLayout(getActivity());
                                viewInfoLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                                );
                                viewInfoLayout.setOrientation(LinearLayout.VERTICAL);
                                if (itemMarker.getInfoWindow() != null) {
                                    viewInfoLayout.addView(itemMarker.getInfoWindow());
                                }
                                return viewInfoLayout;
                            }
                            Log.w(LOG_TAG, " item is null, returning blank infowindow");
                            return null;
                        });
                // Both sides are display names in the default locale, so a French device compares
                // "français" with Locale.FRENCH's display language and gets {name_fr}. Languages
                // not listed, or a style without this layer, keep the style's default labels.
                Layer countryLabelLayer = mapboxMap.getLayer("country-label-lg");
                String defaultLanguage = Locale.getDefault().getDisplayLanguage();
                Locale spainSpanish = new Locale("es", "ES");
                Locale ru = new Locale("ru", "");
                Locale pt = new Locale("pt", "");


                if (countryLabelLayer != null) {
                    if (defaultLanguage.equalsIgnoreCase(Locale.ENGLISH.getDisplayLanguage())) {
                        countryLabelLayer.setProperties(PropertyFactory.textField("{name_en}"));
                    } else if (defaultLanguage.equalsIgnoreCase(spainSpanish.getDisplayLanguage())) {
                        countryLabelLayer.setProperties(PropertyFactory.textField("{name_es}"));
                    } else if (defaultLanguage.equalsIgnoreCase(Locale.FRENCH.getDisplayLanguage())) {
                        countryLabelLayer.setProperties(PropertyFactory.textField("{name_fr}"));
                    } else if (defaultLanguage.equalsIgnoreCase(ru.getDisplayLanguage())) {
                        countryLabelLayer.setProperties(PropertyFactory.textField("{name_ru}"));
                    } else if (defaultLanguage.equalsIgnoreCase(Locale.GERMAN.getDisplayLanguage())) {
                        countryLabelLayer.setProperties(PropertyFactory.textField("{name_de}"));
                    } else if (defaultLanguage.equalsIgnoreCase(Locale.JAPANESE.getDisplayLanguage())) {
                        countryLabelLayer.setProperties(PropertyFactory.textField("{name_ja}"));
                    } else if (defaultLanguage.equalsIgnoreCase(pt.getDisplayLanguage())) {
                        countryLabelLayer.setProperties(PropertyFactory.textField("{name_pt}"));
                    }
                }
            }
        }
    }

    /**
     * Receives item selection broadcasts and selects the item on the map
     */
    private class ItemSelectorReceiver extends BroadcastReceiver {

        /**
         * Guards against registering or unregistering the receiver twice.
         */
        private boolean registered = false;

        /**
         * After registering, requests the current selection by broadcast so this receiver learns
         * which item is selected without waiting for the next change.
         */
        public synchronized void register(Context context) {
            if (!registered) {
                registered = true;
                IntentFilter itemSelectedFilter = new IntentFilter("com.tallelor.itemtracker.action.itemselected");
                TrackrApp.registerLocalReceiver(this, itemSelectedFilter);

                Intent intent = new Intent("com.tallelor.itemtracker.action.requestitemselected");
                TrackrApp.sendLocalBroadcast(intent);
            }
        }

        public synchronized void unregister(Context context) {
            if (registered) {
                registered = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        /**
         * Forwards the item extra of a selection broadcast to onItemSelected; other actions are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.tallelor.itemtracker.action.itemselected".equals(intent.getAction())) {
                TrackrItem selectedItem = intent.getParcelableExtra("com.tallelor.itemtracker.extra.item");
                onItemSelected(selectedItem);
            }
        }
    }

    /**
     * Stops the ringing animation of the marker for the item named in a stop-animation broadcast;
     * bound in onResume and unbound in onPause.
     */
    private class StopAnimationListener extends BroadcastReceiver {

        private boolean isBound = false;

        /**
         * The intent needs the stop-animation action and an item extra that matches a marker on
         * the map; otherwise nothing happens.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.tallelor.itemtracker.action.stopanimation")) {
                if (intent.hasExtra("com.tallelor.itemtracker.extra.item")) {
                    TrackrItem deviceToApplyAction = intent.getParcelableExtra("com.tallelor.itemtracker.extra.item");
                    if (deviceToApplyAction != null) {
                        final ItemMarker markerToApplyAction = markers.get(deviceToApplyAction);
                        if (markerToApplyAction != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    markerToApplyAction.onStopRinging();
                                }
                            });
                        }
                    }
                }
            }
        }

        /**
         * Idempotent: unregisters only if bind registered it.
         */
        public synchronized void unbind() {
            if (isBound) {
                isBound = false;
                TrackrApp.unregisterLocalReceiver(this);
            }
        }

        /**
         * Idempotent: a second call while bound does nothing.
         */
        public synchronized void bind() {
            if (!isBound) {
                isBound = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.tallelor.itemtracker.action.stopanimation");
                TrackrApp.registerLocalReceiver(this, filter);
            }
        }
    }

}
