/*
 * Gives callers locations from LocationService by binding to it over ILocationService and
 * listening for its local broadcasts. bind must come first: it starts the binding and registers
 * the receiver, and unbind undoes both. requestLocation either answers at once with a good-enough
 * fix or starts a remote request whose outcome arrives later as an update or timeout broadcast.
 * All results go to the single Listener. A request made before the binding completes is remembered
 * and replayed in onServiceConnected.
 */
package com.tallelor.itemtracker.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.IBinder;
import android.os.RemoteException;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.utility.LocationUtils;

/**
 *
 * This class is used as a kind of bridge between the service that provides locations
 * and anyone who wants a location.
 *
 */
public class LocationServiceClient extends BroadcastReceiver implements ServiceConnection {

    private static final String LOG_TAG = "LocationService";

    private static final String ACTION_LOCATION_UPDATE = "com.tallelor.itemtracker.service.location_service.action_onlocation";
    private static final String ACTION_TIMEOUT = "com.tallelor.itemtracker.service.location_service.action_timeout";
    private static final String ACTION_HAS_LOCATION = "com.tallelor.itemtracker.service.location_service.action_haslocation";
    private static final String EXTRA_LOCATION = "com.tallelor.itemtracker.service.location_service.extra_location";
    private static final String EXTRA_REQUEST = "com.tallelor.itemtracker.service.location_service.extra_request";

    /**
     * isBound stops bind from binding or registering the receiver twice; shouldRequestLocation
     * records a request made while service was still null.
     */
    private boolean isBound = false;
    private boolean shouldRequestLocation = false;

    /**
     * Id returned by the last startLocationRequest; timeout broadcasts carrying any other id are
     * ignored.
     */
    private int requestId;

    private ILocationService service;
    private Listener listener;

    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Binding is asynchronous, so service stays null and isConnected stays false until
     * onServiceConnected runs. BIND_AUTO_CREATE starts LocationService if it is not already
     * running.
     */
    public synchronized void bind( Context context ) {

        if( !isBound ) {
            isBound = true;
            context.bindService( new Intent( context, LocationService.class), this, Context.BIND_AUTO_CREATE);

            IntentFilter filter = new IntentFilter();
            filter.addAction( ACTION_LOCATION_UPDATE );
            filter.addAction( ACTION_TIMEOUT );
            filter.addAction( ACTION_HAS_LOCATION);
            TrackrApp.registerLocalReceiver( this, filter );
        }
    }

    /**
     * Unregisters the receiver and drops the service reference, so later calls fall back to their
     * not-connected paths. Calling it when not bound does nothing.
     */
    public synchronized void unbind( Context context ) {
        if( isBound ) {
            isBound = false;

            TrackrApp.unregisterLocalReceiver( this );
            context.unbindService( this );
            service = null;
        }
    }

    public synchronized boolean isConnected(){
        return (service != null);
    }

    /**
     * Returns true only when an up-to-date location was handed to the listener synchronously.
     * Otherwise it starts a remote request and returns false, with the answer arriving through
     * onReceive. While not connected, it flags the request for onServiceConnected and also returns
     * false.
     */
    public synchronized boolean requestLocation(){
        boolean requested = false;

        if( service != null ) {
            Location location = getUpToDateLocation();
            if (LocationUtils.isProvidedLocationObjectValid(location)) {
                if( listener != null ){
                    listener.onReceiveLocation(location);
                }
                requested = true;
            } else {
                try {
                    // building a request
                    final long timeout = 1000l * 60l * 3l;
                    // 1000 * 60 * 3 = 180000 ms, a three-minute timeout; the returned id is kept
                    // so the matching ACTION_TIMEOUT broadcast can be recognised.
                    requestId = service.startLocationRequest(timeout);

                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }
        } else {
            shouldRequestLocation = true;
        }
        return requested;
    }

    /**
     * Returns the service's best location only when the service reports it good enough, and null
     * otherwise; getBestLocation below skips that check.
     */
    public synchronized Location getUpToDateLocation() {
        Location location = null;
        if( service != null ) {
            try {
                if (service.isBestLocationGoodEnough()) {
                    location = service.getBestLocation();
                }
            } catch (RemoteException e) {
                onRemoteException(e);
            }
        }
        return location;
    }

    public synchronized Location getBestLocation() {
        Location location = null;
        if( service != null ) {
            try {
                location = service.getBestLocation();
            } catch (RemoteException e) {
                onRemoteException(e);
            }
        }
        return location;
    }

    @Override
    public synchronized void onServiceConnected( ComponentName name, IBinder iBinder ) {
        // Turns the binder into the AIDL proxy. A deferred request is replayed before the listener
        // hears onLocationServiceConnected, so a cached fix can reach onReceiveLocation first.
        this.service = ILocationService.Stub.asInterface( iBinder );
        if( shouldRequestLocation ){
            shouldRequestLocation = false;
            requestLocation();
        }
        if( listener != null ){
            listener.onLocationServiceConnected();
        }
    }

    @Override
    public synchronized void onServiceDisconnected( ComponentName componentName ) {
        // Clearing service makes isConnected report false until the service connects again.
        isBound = false;
        service = null;
    }

    /**
     * Every remote failure reaches the listener as onLocationFailed, the same callback used for
     * invalid locations and matching timeouts.
     */
    public synchronized void onRemoteException( RemoteException e ) {
        Log.w(LOG_TAG, "Failure on LocationService connection", e);
        if( listener != null ){
            listener.onLocationFailed();
        }
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        if( intent != null ) {
            // An update calls onReceiveLocation when the Location passes LocationUtils validation,
            // and onLocationFailed otherwise.
            if( ACTION_LOCATION_UPDATE.equals( intent.getAction() ) ) {
                Location location = intent.getParcelableExtra( EXTRA_LOCATION );

                if( LocationUtils.isProvidedLocationObjectValid( location ) ) {

                    if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Location, " + location.getLatitude() + ", " + location.getLongitude()
                                + " received.");
                    }
                    if( listener != null ) {
                        listener.onReceiveLocation(location);
                    }
                } else {
                    if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Null location received.");
                    }
                    if( listener != null ) {
                        listener.onLocationFailed();
                    }
                }

            } else if( ACTION_TIMEOUT.equals( intent.getAction() ) ) {
                int timedOutId = -1; // a missing extra matches no request
                if( intent.hasExtra( EXTRA_REQUEST ) ){
                    timedOutId = intent.getIntExtra( EXTRA_REQUEST, -1);
                }

                // Only a timeout for the latest request id fails the listener; a timeout for any
                // other id is only logged.
                if( requestId == timedOutId ) {
                    if( Log.isLoggable( LOG_TAG, android.util.Log.VERBOSE ) ) {
                        Log.v(LOG_TAG, "Location request timed out.");
                    }
                    // TODO can we distinguish between this and service connected but waiting on location?
                    if( listener != null ){
                        listener.onLocationFailed();
                    }
                } else {
                    if( Log.isLoggable( LOG_TAG, android.util.Log.VERBOSE ) ) {
                        Log.v(LOG_TAG, "Location request with id, " + timedOutId
                                + ", timed out, but my request id is " + requestId);
                    }
                }

            } else if( ACTION_HAS_LOCATION.equals( intent.getAction() ) ) {
                // Only signals that the service holds a valid fix: the listener gets onHasLocation
                // without the location itself, and an invalid one is dropped silently.
                Location location = intent.getParcelableExtra(EXTRA_LOCATION);

                if( LocationUtils.isProvidedLocationObjectValid(location) ) {

                    if (Log.isLoggable(LOG_TAG, android.util.Log.VERBOSE)) {
                        Log.v(LOG_TAG, "Service has location " + location.getLatitude() + ", "
                                + location.getLongitude());
                    }
                    if( listener != null ){
                        listener.onHasLocation();
                    }
                }
            }
        } else {
            Log.w( LOG_TAG, "DeviceLocationUpdater.LocationServiceManager.onReceive, " +
                    "but null intent");
        }
    }

    /**
     * Callbacks run while the client's lock is held when they come from requestLocation,
     * onServiceConnected or onRemoteException, but not when they come from onReceive, which is not
     * synchronized.
     */
    public interface Listener {
        void onLocationServiceConnected();
        void onReceiveLocation(Location location);
        void onLocationFailed();
        public void onHasLocation();
    }
}
