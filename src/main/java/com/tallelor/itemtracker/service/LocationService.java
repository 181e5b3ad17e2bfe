/*
 * Runs a service that obtains the device location, either from the fused provider or by falling
 * back to the platform GPS provider, and keeps the best fix seen so far. Each better fix is
 * announced as a local broadcast posted to a dedicated handler thread, and can also be sent to the
 * crowd server when the preferences allow it. Bound clients call startLocationRequest to get a
 * request id with a deadline. The deadlines live in a map that checkTimeouts sweeps, sending a
 * timeout broadcast for each expired id. When nothing is pending and no client is bound, a
 * 30-second timer stops the service.
 */
package com.tallelor.itemtracker.service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.SparseLongArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.PermissionChecker;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.BaseForegroundService;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference;
import com.tallelor.utility.LocationUtils;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class LocationService extends BaseForegroundService {

	@Inject
	AlexaRegistrationPreference alexaRegistrationPref;
	@Inject
	UpdateDeviceLocationPreference updateDeviceLocationPref;
	@Inject
	GCMRegistrationPreference gcmRegistrationPref;

	final static String ACTION_ON_LOCATION_UPDATE = "com.tallelor.itemtracker.service.location_service.action_onlocation";
	final static String ACTION_TIMEOUT = "com.tallelor.itemtracker.service.location_service.action_timeout";
	final static String ACTION_HAS_LOCATION = "com.tallelor.itemtracker.service.location_service.action_haslocation";
	static final String EXTRA_LOCATION = "com.tallelor.itemtracker.service.location_service.extra_location";
	static final String EXTRA_REQUEST_ID = "com.tallelor.itemtracker.service.location_service.extra_request";

	public static final String LOG_TAG = "LocationService";

	public static final String BROADCAST_THREAD_NAME = "LocationServiceBroadcast";

	/**
	 * Fixes whose timestamp differs from the wall clock by more than one day get their time
	 * replaced.
	 */
	public static final long KNOWN_BAD_OFFSET = TimeUnit.DAYS.toMillis(1);

	public static final long LOCATION_UPDATE_INTERVAL = 10000;
	public static final long LOCATION_UPDATE_FASTEST_INTERVAL = 1000;

	/**
	 * Idle grace period before stopSelf once no timeouts are pending and no client is bound.
	 */
	public static final long SERVICE_ALIVE_TIME = 30000;

	private final ServiceInterface mBinder = new ServiceInterface();

	private final GooglePlayConnectionManager googlePlayConnectionManager = new GooglePlayConnectionManager();

	/**
	 * Every broadcast is posted here, so sending never runs on the calling thread, which may hold
	 * the service lock or be a timer or listener callback.
	 */
	private final HandlerThread broadcastThread = new HandlerThread(BROADCAST_THREAD_NAME);
	private Handler broadcastThreadHandler;

	private GoogleApiClient googleApiClient;
	private final LocationListenerImpl locationListener = new LocationListenerImpl();
	private LocationRequest locationRequest;

	/**
	 * Maps request id to its expiry as SystemClock.uptimeMillis() plus the delay, so wall-clock
	 * changes do not move deadlines.
	 */
	private final SparseLongArray timeouts = new SparseLongArray();
	private final Timer timeoutTimer = new Timer();
	/**
	 * Recreated rather than reused because a cancelled Timer cannot schedule again; null means no
	 * idle stop is armed.
	 */
	private Timer stopServiceTimer;

	// This is the best location we have discovered
	private Location bestLocation = null;
	/**
	 * Set only on the LocationManager path so that onDestroy knows to remove those updates.
	 */
	private boolean isUsingBasicGps = false;
	/**
	 * Once true, startLocationRequest throws RemoteException instead of issuing ids.
	 */
	private boolean cantGetLocation = false;

	/**
	 * While true, checkTimeouts will not arm the idle stop timer.
	 */
	private boolean isBound = false;

	public synchronized void onCreate() {
		DaggerAndroid.inject(this);
		if (Log.isLoggable(LOG_TAG, Log.INFO)) {
			Log.i(LOG_TAG, "onCreate");
		}
		super.onCreate();
		// getLooper blocks until the started thread has a looper, and the handler must exist
		// before startGettingLocation, because a listener callback may post a broadcast right
		// away.
		broadcastThread.start();
		final Looper threadLooper = broadcastThread.getLooper();
		if (threadLooper == null) {
			throw new IllegalStateException("broadcastThread.getLooper() returned null.");
		}
		broadcastThreadHandler = new Handler(threadLooper);

		startGettingLocation();
	}

	public synchronized void onDestroy() {
		// Location teardown runs only while location permission is granted; the timeout timer and
		// broadcast thread are always stopped.
		if (PermissionChecker.isLocationPermissionGranted(this)) {

			if (Log.isLoggable(LOG_TAG, Log.INFO)) {
				Log.i(LOG_TAG, "onDestroy");
			}
			if (stopServiceTimer != null) {
				stopServiceTimer.cancel();
			}
			if (googleApiClient != null) {
				if (googleApiClient.isConnected()) {
					LocationServices.FusedLocationApi.removeLocationUpdates(
							googleApiClient, locationListener);
				}
				if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
					googleApiClient.disconnect();
				}
			}
			if (isUsingBasicGps) {
				isUsingBasicGps = false;
				final LocationManager locationManager = (LocationManager)
						getSystemService(Context.LOCATION_SERVICE);
				if (locationManager != null) {
					if (PermissionChecker.isLocationPermissionGranted(this)) {
						locationManager.removeUpdates(locationListener);
					} else {
						Log.w(LOG_TAG, "Location permission is required.");
					}
				}
			}
		}
		// Runs whatever the permission state is; quitSafely still delivers broadcasts already
		// queued before the looper stops.
		timeoutTimer.cancel();
		broadcastThread.quitSafely();
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "onStartCommand");
		}
		// With nothing pending, this arms the idle stop, so a started but unused service ends
		// after SERVICE_ALIVE_TIME.
		checkTimeouts();
		return START_STICKY;
	}

	/**
	 * Binding cancels any armed idle stop, and clearing the field lets checkTimeouts arm a new one
	 * later.
	 */
	public synchronized IBinder onBind(Intent intent) {
		isBound = true;
		if (stopServiceTimer != null) {
			stopServiceTimer.cancel();
			stopServiceTimer = null;
		}
		return mBinder;
	}

	@Override
	public synchronized void onRebind(Intent intent) {
		isBound = true;
		if (stopServiceTimer != null) {
			stopServiceTimer.cancel();
			stopServiceTimer = null;
		}
	}

	@Override
	public synchronized boolean onUnbind(Intent intent) {
		isBound = false;
		checkTimeouts();
		return true;
	}

	/**
	 * Prefers the fused provider. Without Google Play services it uses GPS, and if that is
	 * impossible it marks cantGetLocation and stops.
	 */
	private void startGettingLocation() {

		// If a user has denied location access, then just stop the service
		if (PermissionChecker.isLocationPermissionGranted(this)) {

			if (isGooglePlayAvailable()) {
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "startGettingLocation with Google Play");
				}
				googleApiClient = new GoogleApiClient.Builder(this)
						.addApi(LocationServices.API)
						.addConnectionCallbacks(googlePlayConnectionManager)
						.addOnConnectionFailedListener(googlePlayConnectionManager).build();
				locationRequest = LocationRequest.create();
				// Balanced-power updates every 10 s, accepted as often as every 1 s.
				locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
				locationRequest.setInterval(LOCATION_UPDATE_INTERVAL);
				locationRequest.setFastestInterval(LOCATION_UPDATE_FASTEST_INTERVAL);
				// A client that is already connected will not call onConnected again, so it is
				// invoked directly.
				if (googleApiClient.isConnected()) {
					googlePlayConnectionManager.onConnected(null);
				} else {
					googleApiClient.connect();
				}
			} else {
				final LocationManager locationManager = (LocationManager) getSystemService(
						Context.LOCATION_SERVICE);
				if (locationManager != null) {
					if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
						Log.v(LOG_TAG, "startGettingLocation with GPS");
					}
					isUsingBasicGps = true;
					if (PermissionChecker.isLocationPermissionGranted(this)) {
						// GPS updates with a minimum of 1000 ms between fixes and a minimum
						// distance of 0 m.
						locationManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER,
								1000, 0, locationListener);
					} else {
						Log.w(LOG_TAG, "Location permission required");
						cantGetLocation = true;
						stopSelf();
					}
				} else {
					Log.w(LOG_TAG,
							"Couldn't get location service - probably no GPS on this device.");
					cantGetLocation = true;
					stopSelf();
				}
			}
		} else {
			stopSelf();
		}
	}

	/**
	 * Example: a delay of 5000 at uptime 100000 stores expiry 105000, and the check fires about 50
	 * ms later, near 105050. That margin makes the uptime >= expiry test pass rather than land
	 * just short.
	 */
	private synchronized void scheduleTimeout(int requestId, long delayMs) {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "scheduleTimeout(" + requestId + ", " + delayMs + ")");
		}
		if (stopServiceTimer != null) {
			stopServiceTimer.cancel();
		}
		timeouts.append(requestId, SystemClock.uptimeMillis() + delayMs);
		timeoutTimer.schedule(new TimerTask() {
			public void run() {
				checkTimeouts();
			}
		}, delayMs + 50);
	}

	/**
	 * Drops pending requests without sending timeout broadcasts, then lets checkTimeouts arm the
	 * idle stop.
	 */
	private synchronized void clearTimeouts() {
		timeouts.clear();
		checkTimeouts();
	}

	/**
	 * Broadcasts and removes every expired request, then either arms the idle stop (none pending,
	 * unbound, no timer yet) or cancels it (some still pending).
	 */
	private synchronized void checkTimeouts() {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "checkTimeouts, timeouts.size: " + timeouts.size());
		}
		for (int i = 0; i < timeouts.size(); i++) {
			int requestId = timeouts.keyAt(i);
			long expiryTime = timeouts.get(requestId);
			if (SystemClock.uptimeMillis() >= expiryTime) {
				sendRequestTimeout(requestId);
				timeouts.delete(requestId);
				// The next entry has shifted into this index
				i--;
			}
		}
		if (timeouts.size() <= 0) {
			if (!isBound && (stopServiceTimer == null)) {
				stopServiceTimer = new Timer();
				stopServiceTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						if (Log.isLoggable(LOG_TAG, Log.INFO)) {
							Log.i(LOG_TAG, "Service alive time has expired.");
						}
						stopSelf();
					}
				}, SERVICE_ALIVE_TIME);
			}
		} else if (stopServiceTimer != null) {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) {
				Log.w(LOG_TAG, "checkTimeouts has timeouts, but stopServiceTimer was not null");
			}
			stopServiceTimer.cancel();
			stopServiceTimer = null;
		}
	}

	private void sendRequestTimeout(final int requestId) {
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Log.d(LOG_TAG, "sendRequestTimeout(" + requestId + ")");
		}
		// The request id travels in EXTRA_REQUEST_ID so that receivers can match the timeout to
		// their startLocationRequest result.
		broadcastThreadHandler.post(() -> {
			Intent intent = new Intent(ACTION_TIMEOUT);
			intent.putExtra(EXTRA_REQUEST_ID, requestId);
			TrackrApp.sendLocalBroadcast(intent);
		});
	}

	private void sendLocationUpdate() {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "sendLocationUpdate(), bestLocation: " + bestLocation);
		}
		broadcastThreadHandler.post(() -> {
			Intent intent = new Intent(ACTION_ON_LOCATION_UPDATE);
			// bestLocation is read when the runnable runs on the broadcast thread, not when it is
			// posted, so the value sent is whatever is current then.
			intent.putExtra(EXTRA_LOCATION, bestLocation);
			TrackrApp.sendLocalBroadcast(intent);
		});
	}

	private void sendHasLocation() {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "sendHasLocation(), bestLocation: " + bestLocation);
		}
		broadcastThreadHandler.post(() -> {
			Intent intent = new Intent(ACTION_HAS_LOCATION);
			intent.putExtra(EXTRA_LOCATION, bestLocation);
			TrackrApp.sendLocalBroadcast(intent);
		});
	}

	/**
	 * Only ConnectionResult.SUCCESS counts as available; the error text is looked up only when
	 * WARN logging is enabled.
	 */
	private boolean isGooglePlayAvailable() {
		final int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
		if (ConnectionResult.SUCCESS == status) {
			return true;
		} else {
			if (Log.isLoggable(LOG_TAG, Log.WARN)) {
				ConnectionResult result = new ConnectionResult(status, null);
				int errorCode = result.getErrorCode();
				Log.w(LOG_TAG,
						GoogleApiAvailability.getInstance().getErrorString(errorCode));
			}
			return false;
		}
	}

	/**
	 * Good enough means a fix exists and reports an accuracy; the accuracy value itself is not
	 * checked.
	 */
	private boolean isLocationGoodEnough() {
		final Location location = bestLocation;
		return location != null && location.hasAccuracy();
	}

	// ===============================================================================================
	// Inner Classes
	// ===============================================================================================

	private class GooglePlayConnectionManager implements GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener {

		/**
		 * Ensures requestLocationUpdates is issued once per connection; it is reset on failure or
		 * suspension so that a later onConnected requests again.
		 */
		private boolean hasRequested = false;

		public GooglePlayConnectionManager() {
		}

		public synchronized void onConnected(Bundle bundle) {
			if (PermissionChecker.isLocationPermissionGranted(LocationService.this)) {
				// Always make sure we get and use a last location.
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "GooglePlay.onConnected, hasRequested: "
							+ hasRequested + ", bundle: " + bundle);
				}
				if (PermissionChecker.isLocationPermissionGranted(LocationService.this)) {
					Location lastLocation = LocationServices.FusedLocationApi
							.getLastLocation(googleApiClient);
					// The last known fix goes through the normal listener path, where it is
					// validated and compared like any other update.
					locationListener.onLocationChanged(lastLocation);
					if (!hasRequested) {
						hasRequested = true;
						LocationServices.FusedLocationApi.requestLocationUpdates(
								googleApiClient, locationRequest, locationListener);
					}
				} else {
					Log.w(LOG_TAG, "Location permission is required.");
					stopSelf();
				}
			}
		}

		public synchronized void onConnectionFailed(ConnectionResult result) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onConnectionFailed for Google Play");
			}
			hasRequested = false;
		}

		public synchronized void onConnectionSuspended(int i) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onConnectionFailed for Google Play");
			}
			hasRequested = false;
		}
	}

	private class LocationListenerImpl implements LocationListener,
			android.location.LocationListener {

		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "onStatusChanged(" + provider + ", " +
						status + ", " + extras + ")");
			}
		}

		public void onProviderEnabled(String provider) {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "onProviderEnabled(" + provider + ")");
			}
		}

		public void onProviderDisabled(String provider) {
			if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
				Log.v(LOG_TAG, "onProviderDisabled(" + provider + ")");
			}
		}

		/**
		 * A valid fix that beats bestLocation replaces it, triggers the broadcasts, clears
		 * timeouts once it is good enough, and may be sent to the crowd server.
		 */
		public void onLocationChanged(final Location location) {
			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				Log.d(LOG_TAG, "onLocationChanged(" + location
						+ "), bestLocation: " + bestLocation);
			}
			if (LocationUtils.isProvidedLocationObjectValid(location)) {
				boolean hadNoBestLocation = (bestLocation == null);
				if (LocationUtils.isBetterLocation(location, bestLocation)) {
					// Example: a fix stamped two days ago differs by 172800000 ms, which exceeds
					// 86400000 ms, so its time becomes now.
					if (Math.abs(location.getTime() - System.currentTimeMillis()) >
							KNOWN_BAD_OFFSET) {
						// Use current time if the time is disparate
						location.setTime(System.currentTimeMillis());
					}
					bestLocation = location;
					if (Log.isLoggable(LOG_TAG, Log.INFO)) {
						Log.i(LOG_TAG, "new bestLocation: " + bestLocation);
					}
					// ACTION_HAS_LOCATION is sent only for the first best fix;
					// ACTION_ON_LOCATION_UPDATE follows every improvement.
					if (hadNoBestLocation) {
						sendHasLocation();
					}
					sendLocationUpdate();
					if (isLocationGoodEnough()) {
						// A usable fix satisfies every pending request, so their deadlines are
						// dropped and no timeout broadcasts go out.
						clearTimeouts();
					}
					// Sends the fix only when the update preference is due, a PIN is stored and
					// push registration exists. The network call runs on the AsyncTask pool, and
					// the timestamp is saved only on HTTP 200.
					if (isLocationGoodEnough() && updateDeviceLocationPref.shouldSendUpdate() &&
							!alexaRegistrationPref.getPin().isEmpty() &&
							gcmRegistrationPref.isRegistered()) {
						String pushToken = gcmRegistrationPref.getGCMToken();
						if (pushToken != null) {
							AsyncTask.execute(new Runnable() {
								@Override
								public void run() {
									int location_code = CrowdClient
											.updateDeviceLocation(pushToken, location);
									if (location_code == HttpURLConnection.HTTP_OK) {
										updateDeviceLocationPref
												.setTimeStamp(System.currentTimeMillis());
									}
								}
							});
						}
					}
				}
			} else if (Log.isLoggable(LOG_TAG, Log.INFO)) {
				Log.w(LOG_TAG, "onLocationChanged(" + location
						+ ") returned null or invalid location");
			}
		}
	}

	/**
	 * Binder handed to clients; startLocationRequest registers a deadline and returns its id.
	 */
	private class ServiceInterface extends ILocationService.Stub {

		private int nextRequestId = 0;

		public ServiceInterface() {
			super();
		}

		public synchronized int startLocationRequest(long timeoutMillis) throws RemoteException {
			if (cantGetLocation) {
				throw new RemoteException("Can't get location on this device.");
			}
			// The mask keeps ids in 0..16777215 and wraps them: when nextRequestId reaches
			// 16777216, the id becomes 0 again.
			int requestId = (nextRequestId++) & 0xFFFFFF;
			if (Log.isLoggable(LOG_TAG, Log.INFO)) {
				Log.i(LOG_TAG, "startLocationRequest(" + timeoutMillis
						+ "), requestId: " + requestId);
			}
			scheduleTimeout(requestId, timeoutMillis);
			return requestId;
		}

		/**
		 * Returns null until the first valid fix has been accepted.
		 */
		public Location getBestLocation() throws RemoteException {
			return bestLocation;
		}
		
		public boolean isBestLocationGoodEnough() {
			return isLocationGoodEnough();
		}
	}
}
