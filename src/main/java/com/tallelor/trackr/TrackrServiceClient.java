/*
 * Gives app code a client for TrackrService. bind starts the service, registers the listener,
 * creates a one-thread executor and asks the inner ServiceConnection to bind. unbind reverses this
 * and lets tasks already on the executor finish before disconnecting. Instance methods that need a
 * binding throw RemoteException when unbound; otherwise they hand requests to the manager, some
 * directly and some through the executor with a Future result. The manager keeps requests in
 * per-kind ordered sets until the binder is connected, then sends and clears them, and callers
 * reading the tracked-items list wait on its monitor until the connection arrives. Static request
 * methods skip binding and send intents or delegate to PHBleServiceClient.
 */
package com.tallelor.trackr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.tallelor.ble.service.PHBleServiceClient;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.utilities.ServiceUtils;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class TrackrServiceClient
{
	public static final String LOG_TAG = "TrackrService";
	/**
	 * Set by bind and cleared by unbind under this client's lock. It is separate from the
	 * manager's own isBound, which tracks the Android service binding.
	 */
	private boolean isBound = false;
	/**
	 * Read only by isSeparationAlertsEnabled, which reports this locally held preference instead
	 * of asking the service.
	 */
	@Inject SeparationAlertsPreference separationAlertsPref;
	private final TrackrServiceManager trackrServiceManager = new TrackrServiceManager();
	private final TrackrServiceListener trackrServiceListener;

	/**
	 * Exists only between bind and unbind; unbind sets it back to null.
	 */
	private ExecutorService executor;

	public TrackrServiceClient()
	{
        DaggerAndroid.inject(this);
		trackrServiceListener = new TrackrServiceListener();
	}

	public synchronized void bind(Context context)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "register, isBound: " + isBound);
		}
		// Repeated bind calls do nothing until unbind, and the method lock makes this check and
		// the setup below one atomic step.
		if (!isBound)
		{
			Context applicationContext = context.getApplicationContext();
			// The service is started with the application context, while listener registration and
			// binding below use the caller's context.
			ServiceUtils.Companion.startService(applicationContext, new Intent(applicationContext, TrackrService.class));
			trackrServiceListener.register(context);
            // One worker thread with an unbounded FIFO queue, so submitted tasks run one at a time
            // in submission order; unbind relies on this to run the disconnect after all earlier
            // tasks.
            executor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			isBound = true;
			// Binding completes asynchronously, so requests made before onServiceConnected wait in
			// the manager's queues.
			trackrServiceManager.connect(context);
		}
	}

	public synchronized boolean isConnected()
	{
		// consider it connected if isBound && trackrService != null
		return isBound && trackrServiceManager.isConnected();
	}

	// Facility methods.
	public static void requestTrackItem(Context context, TrackrItem trackrItem)
	{
        // A null item is ignored here, whereas the three-argument overload sends the intent with
        // whatever item it gets.
        if(trackrItem != null) {
            requestTrackItem(context, trackrItem, false);
        }
	}

    /**
     * Works without bind: the request goes to TrackrService as an intent, and this returns before
     * the service acts on it.
     */
    public static void requestTrackItem(Context context, TrackrItem trackrItem, boolean isFromServer) {
        Intent intent = new Intent("com.tallelor.trackr.action.trackitem");
        intent.setClass(context, TrackrService.class);
        intent.putExtra("com.tallelor.trackr.extra.trackritem", trackrItem);
        intent.putExtra("com.tallelor.trackr.extra.trackritem.isfromserver", isFromServer);
        ServiceUtils.Companion.startService(context, intent);
    }

    public static void requestStopTrackingItemOnClientAndServer(Context context, TrackrItem trackrItem)
	{
		// Same intent pattern as requestTrackItem, without the isFromServer extra.
		Intent intent = new Intent("com.tallelor.trackr.action.untrackitemonclientandserver");
		intent.setClass(context, TrackrService.class);
		intent.putExtra("com.tallelor.trackr.extra.trackritem", trackrItem);
        ServiceUtils.Companion.startService(context, intent);
	}

	public static void requestStopTrackingAndResetAllItemsOnClient(Context context)
	{
		Intent intent = new Intent("com.tallelor.trackr.action.untrackallitemsonclientandserver");
		intent.setClass(context, TrackrService.class);
        ServiceUtils.Companion.startService(context, intent);
	}

    public static void requestStopTrackingItemOnClient(Context context, TrackrItem trackrItem)
    {
        Intent intent = new Intent("com.tallelor.trackr.action.untrackitemonclient");
        intent.setClass(context, TrackrService.class);
        intent.putExtra("com.tallelor.trackr.extra.trackritem", trackrItem);
        ServiceUtils.Companion.startService(context, intent);
    }

    public static void requestStopTrackingAllItemsOnClient(Context context)
    {
        Intent intent = new Intent("com.tallelor.trackr.action.untrackallitemsonclient");
        intent.setClass(context, TrackrService.class);
        ServiceUtils.Companion.startService(context, intent);
    }

	/**
	 * Unlike getTrackedItems, this runs on the caller's thread and can block inside the manager
	 * until the service connects.
	 */
	public int getTrackedItemsCount() throws RemoteException
	{
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Log.v(LOG_TAG, "getTrackedItemsCount, isBound: " + isBound);
        }
        if (!isBound)
        {
            throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
        }
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
        {
            Log.v(LOG_TAG, "Running getTrackedItemsCount, isBound: " + isBound);
        }
        try {
            return trackrServiceManager.getTrackedItems().size();
        }
        catch(Exception e) {
            // Every failure, including the manager's IllegalStateException when its binding is
            // gone, is logged and reported as a count of 0.
            Log.w(LOG_TAG, "Failed to get tracked items", e);
            return 0;
        }
	}

	public Future<List<TrackrItem>> getTrackedItems() throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "getTrackedItems, isBound: " + isBound);
		}
		if (!isBound)
		{
			// Thrown before the executor is touched, since the executor is null while unbound.
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		// The task may block the single worker until the service connects, which delays every task
		// queued after it. On failure the Future holds an empty list rather than an exception.
		return executor.submit(new Callable<List<TrackrItem>>() {
            @Override
            public List<TrackrItem> call() {
                if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
                    Log.v(LOG_TAG, "Running getTrackedItems, isBound: " + isBound);
                }
                try {
                    return trackrServiceManager.getTrackedItems();
                }
                catch(Exception e) {
                    Log.w(LOG_TAG, "Failed to get tracked items", e);
                    return new ArrayList<TrackrItem>();
                }
            }
        });
	}

	public void setItemConnectionStateListener(TrackrItemConnectionStateListener trackrItemConnectionStateListener)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "setItemConnectionStateListener");
		}
		// The listener object lives as long as this client, so callbacks can be set before bind or
		// after unbind.
		trackrServiceListener.setConnectionStateListener(trackrItemConnectionStateListener);
	}

	public void setItemAlertListener(TrackrItemAlertListener trackrItemAlertListener)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "setItemAlertListener");
		}
		trackrServiceListener.setAlertListener(trackrItemAlertListener);
	}

	public void setFirmwareVersionListener(TrackrItemFirmwareVersionListener trackrItemFirmwareListener)
	{
		Log.v(LOG_TAG, "setFirmwareVersionListener");
		trackrServiceListener.setFirmwareVersionListener(trackrItemFirmwareListener);
	}

	public void requestItemConnectionState(TrackrItem trackrItem) throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "requestItemConnectionState(" + trackrItem + "), isBound: " + isBound);
		}
		if (!isBound)
		{
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		// Runs on the caller's thread. If the service is not connected yet, the item waits in the
		// manager's queue and is sent from onServiceConnected.
		trackrServiceManager.queueConnectionStateUpdate(trackrItem);
	}

	public void setItemRssiListener(TrackrItemRssiListener trackrItemRssiListener)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "setItemRssiListener");
		}
		trackrServiceListener.setRssiListener(trackrItemRssiListener);
	}

	public void requestItemRssiUpdate(TrackrItem trackrItem) throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "requestItemRssiUpdate(" + trackrItem + "), isBound: " + isBound);
		}
		if (!isBound)
		{
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		trackrServiceManager.queueRssiUpdate(trackrItem);
	}

	public void requestAlertUpdate(TrackrItem trackrItem) throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "requestAlertUpdate(" + trackrItem + "), isBound: " + isBound);
		}
		if (!isBound)
		{
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register fist.");
		}
		trackrServiceManager.queueAlertUpdate(trackrItem);
	}

	public static void requestDiscoverDevices(Context context)
	{
		PHBleServiceClient.requestDiscoverDevices(context);
	}

	public static void requestCancelDiscoverDevices(Context context)
	{
		PHBleServiceClient.requestCancelDiscoverDevices(context);
	}

	public void setDiscoveryListener(TrackrItemDiscoveryListener trackrItemDiscoveryListener)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "setDiscoveryListener");
		}
		trackrServiceListener.setDiscoveryListener(trackrItemDiscoveryListener);
	}

	public void requestFirmwareVersion(TrackrItem trackrItem) throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "requestFirmwareVersion(" + trackrItem + "), isBound: " + isBound);
		}
		if (!isBound)
		{
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register fist.");
		}
		// Sent at once when connected; otherwise the item stays in the manager's firmware queue.
		trackrServiceManager.queueFirmwareVersion(trackrItem);
	}

	public void requestEnablePremiumFeatures(TrackrItem trackrItem) throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "requestEnablePremiumFeatures(" + trackrItem + "), isBound: " + isBound);
		}
		if (!isBound)
		{
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register fist.");
		}
		trackrServiceManager.queueRequestEnablePremiumFeatures(trackrItem);
	}

	public Future<Boolean> setItemAlertSetting(final TrackrItem trackrItem, final TrackrItem.AlertSetting alertSetting) throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "setItemAlertSetting(" + trackrItem + ", " + alertSetting + "), isBound: " + isBound);
		}
		if (!isBound)
		{
			// Thrown before the item is changed, so an unbound call leaves the item's setting
			// untouched.
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		// The setting is stored on the item right away; the device is updated on the executor.
		trackrItem.setAlertSetting(alertSetting);
		// THREE_RINGS queues a link-loss write to the device, like every other alert setting.
		if (alertSetting == TrackrItem.AlertSetting.THREE_RINGS) {
			// The Future becomes true once the item is queued in the manager, not when the device
			// has applied the setting.
			return executor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
						Log.v(LOG_TAG, "Running setItemAlertSetting(" + trackrItem + ", " + alertSetting + "), isBound: " + isBound);
					}
					trackrServiceManager.queueAlertSettingsUpdate(trackrItem);
					return true;
				}
			});
		} else {
			return executor.submit(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
						Log.v(LOG_TAG, "Running setItemAlertSetting(" + trackrItem + ", " + alertSetting + "), isBound: " + isBound);
					}
					trackrServiceManager.queueAlertSettingsUpdate(trackrItem);
					return true;
				}
			});
		}
	}

	public Future<Boolean> startItemAlert(final TrackrItem trackrItem) throws RemoteException
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "startItemAlert(" + trackrItem + ")");
		}
		if (!isBound)
		{
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		// Start and stop both go through the single-thread executor, so they reach the manager in
		// the order they were called; true means queued, not performed.
		return executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "Running startItemAlert(" + trackrItem + "), isBound: " + isBound);
				}
				trackrServiceManager.queueStartAlert(trackrItem);
				return true;
			}
		});
	}

	public Future<Boolean> stopItemAlert(final TrackrItem trackrItem) throws RemoteException {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "stoptItemAlert(" + trackrItem + ")");
		}
		if (!isBound) {
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		return executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "Running stoptItemAlert(" + trackrItem + "), isBound: " + isBound);
				}
				trackrServiceManager.queueStopAlert(trackrItem);
				return true;
			}
		});
	}

	public void setIsSeparationAlertsEnabled(final boolean isEnabled) throws RemoteException {
		if (!isBound) {
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		// The returned Future is discarded, so callers can neither wait for this update nor see
		// whether it failed.
		executor.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				trackrServiceManager.queueSetIsSeparationAlertsEnabled(isEnabled);
				return null;
			}
		});
	}

	public boolean isSeparationAlertsEnabled() {
		// Needs no bind and does not consult the service.
		return separationAlertsPref.isEnabled();
	}

	public Future<TrackrLocation> getMostRecentLocation(final Context context, final TrackrItem trackrItem) throws RemoteException {
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
			Log.v(LOG_TAG, "getMostRecentLocation, isBound: " + isBound);
		}
		if (!isBound) {
			throw new RemoteException(TrackrServiceClient.class.getSimpleName() + " is not bound.  Call register first.");
		}
		return executor.submit(new Callable<TrackrLocation>() {
			@Override
			public TrackrLocation call() throws Exception {
				if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
					Log.v(LOG_TAG, "Running getMostRecentLocation, isBound: " + isBound);
				}
				// Reads the local provider by the item's id; only the executor thread is used, not
				// the service connection.
				return PhProvider.getMostRecentLocation(context, trackrItem.getTrackrId());
			}
		});
	}

	public synchronized void unbind(final Context context)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "unregister, isBound: " + isBound);
		}
		if (isBound)
		{
			// The steps run in order: unregister the listener, queue a disconnect task behind any
			// pending tasks, then shut down. Shutdown still runs the queued tasks but refuses new
			// ones.
			trackrServiceListener.unregister(context);
			executor.submit(new Runnable()
			{
				@Override
				public void run()
				{
					onExecutorCompleted(context);
				}
			});
			executor.shutdown();
			// Dropping the reference lets a later bind create a fresh executor while the old one
			// drains its queue.
			executor = null;
			// Cleared while this lock is still held, so onExecutorCompleted, which needs the same
			// lock, sees false unless bind has run again in between.
			isBound = false;
		}
	}

	private synchronized void onExecutorCompleted(Context context)
	{
		if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
		{
			Log.v(LOG_TAG, "onExecutorCompleted, isBound: " + isBound);
		}
		// If bind ran again before this task, the connection is kept for the new binding. For
		// example, unbind then an immediate bind leaves isBound true here, and disconnect is
		// skipped.
		if (!isBound)
		{
			trackrServiceManager.disconnect(context);
		}
	}

	/**
	 * Holds the remote binder and one pending queue per request kind. Every queue and dequeue
	 * method synchronizes on this manager, whose monitor also wakes callers waiting for the
	 * connection.
	 */
	private class TrackrServiceManager implements ServiceConnection
	{
		private ITrackrService trackrService;
		/**
		 * Records whether bindService was requested. disconnect and onServiceDisconnected clear
		 * it.
		 */
		private boolean isBound = false;

		/**
		 * A LinkedHashSet keeps request order and collapses repeat requests for an equal item into
		 * one entry. For example, A, B, A queued while disconnected are sent as A, B.
		 */
		private final Set<TrackrItem> queuedConnectionStateRequests = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedRssiRequests = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedBatteryRequests = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedAlertRequests = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedFirmwareVersion = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedEnablePremiumFeaturesRequests = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedAlertSettingRequests = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedAlertSettingReadRequests = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedItemsToStartAlert = new LinkedHashSet<TrackrItem>();
		private final Set<TrackrItem> queuedItemsToStopAlert = new LinkedHashSet<TrackrItem>();
		/**
		 * null means no change is pending. A newer value overwrites an unsent one, so only the
		 * latest setting is sent.
		 */
		private Boolean isSeparationAlertsEnabled = null;

		public synchronized void connect(Context context)
		{
			if (!isBound)
			{
				isBound = true;
				// BIND_AUTO_CREATE creates the service if needed, and the binder arrives later in
				// onServiceConnected.
				context.bindService(new Intent(context, TrackrService.class), this, Context.BIND_AUTO_CREATE);
			}
		}

		public synchronized void disconnect(Context context)
		{
			if (isBound)
			{
				isBound = false;
				context.unbindService(this);
			}
		}

		public synchronized boolean isConnected()
		{
			return trackrService != null;
		}

		private synchronized void dequeueConnectionStateRequests()
		{
			// While disconnected, the queue is left as is for a later flush. Once connected, every
			// item is sent, a RemoteException for one item is logged and the loop goes on, and the
			// queue is cleared afterwards, so failed items are not retried.
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedConnectionStateRequests)
				{
					try
					{
						trackrService.requestItemConnectionStateUpdate(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request connection state update for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedConnectionStateRequests.clear();
			}
		}

		private synchronized void dequeueRssiRequests()
		{
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedRssiRequests)
				{
					try
					{
						trackrService.requestItemRssiUpdate(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request RSSI update for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedRssiRequests.clear();
			}
		}

		private synchronized void dequeueAlertRequests()
		{
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedAlertRequests)
				{
					try
					{
						trackrService.requestAlertUpdate(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request alert update for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedAlertRequests.clear();
			}
		}

		private synchronized void dequeueAlertSettingsUpdate()
		{
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedAlertSettingRequests)
				{
					try
					{
						trackrService.updateAlertSettingOnDevice(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request alert settings update for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedAlertSettingRequests.clear();
			}
		}

		private synchronized void dequeueAlertSettingsRead()
		{
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedAlertSettingReadRequests)
				{
					try
					{
						trackrService.requestLinkLossReadOnDevice(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request alert settings read for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedAlertSettingReadRequests.clear();
			}
		}

		private synchronized void dequeueFirmwareVersion()
		{
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedFirmwareVersion)
				{
					try
					{
						trackrService.requestFirmwareVersion(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request firmare version for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedFirmwareVersion.clear();
			}
		}

		private synchronized void dequeueStopAlerts () {
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedItemsToStopAlert)
				{
					try
					{
						trackrService.requestStopAlert(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request stop alert for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedItemsToStopAlert.clear();
			}
		}

		private synchronized void dequeueStartAlerts()
		{
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedItemsToStartAlert)
				{
					try
					{
						trackrService.requestStartAlert(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request start alert for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedItemsToStartAlert.clear();
			}
		}

		public synchronized void dequeueSetIsSeparationAlertsEnabled() {
			if (isConnected()) {
				// The pending flag is sent once and reset to null even if the call failed.
				if (isSeparationAlertsEnabled != null) {
					try {
						trackrService.setIsSeparationAlertsEnabled(isSeparationAlertsEnabled);
					} catch (RemoteException exception) {
						if (Log.isLoggable(LOG_TAG, Log.WARN)) {
							Log.w(LOG_TAG, "Couldn't request set isSeparationAlertsEnabled to " + isSeparationAlertsEnabled + ": " + exception.getMessage(), exception);
						}
					}
					isSeparationAlertsEnabled = null;
				}
			}
		}

		private synchronized void dequeueEnablePremiumFeatures()
		{
			if (isConnected())
			{
				for (TrackrItem trackrItem : queuedEnablePremiumFeaturesRequests)
				{
					try
					{
						trackrService.requestEnablePremiumFeatures(trackrItem);
					}
					catch (RemoteException exception)
					{
						if (Log.isLoggable(LOG_TAG, Log.WARN))
						{
							Log.w(LOG_TAG, "Couldn't request premium features toggle request for item, " + trackrItem + ": " + exception.getMessage(), exception);
						}
					}
				}
				queuedEnablePremiumFeaturesRequests.clear();
			}
		}

		@Override
		public synchronized void onServiceConnected(ComponentName name, IBinder service)
		{
			// After this assignment isConnected reports true, so the dequeue calls below actually
			// send.
			trackrService = ITrackrService.Stub.asInterface(service);
			// perform requests
			dequeueConnectionStateRequests();
			dequeueRssiRequests();
			dequeueSetIsSeparationAlertsEnabled();
			dequeueStartAlerts();
			dequeueStopAlerts();
			dequeueAlertRequests();
			// Wakes threads blocked in getTrackedItems or updateTrackedItems on this monitor.
			notifyAll();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// With trackrService cleared, new requests queue again; with isBound cleared, later
			// tracked-item reads throw IllegalStateException instead of waiting.
			isBound = false;
			trackrService = null;
		}

		public synchronized void queueConnectionStateUpdate(TrackrItem trackrItem)
		{
			queuedConnectionStateRequests.add(trackrItem);
			dequeueConnectionStateRequests();
		}

		public synchronized void queueRssiUpdate(TrackrItem trackrItem)
		{
			queuedRssiRequests.add(trackrItem);
			dequeueRssiRequests();
		}

		public synchronized void queueAlertUpdate(TrackrItem trackrItem)
		{
			queuedAlertRequests.add(trackrItem);
			dequeueAlertRequests();
		}

		public synchronized void queueAlertSettingsUpdate(TrackrItem trackrItem)
		{
			// add returns false when the item is already queued, and re-adding would keep its old
			// position. For example, [A, B] with A requested again becomes [B, A].
			if (!queuedAlertSettingRequests.add(trackrItem))
			{
				// we need to do this so the last requested setting is the last thing
				// in the queue and gets processed in the order it was requested
				queuedAlertSettingRequests.remove(trackrItem);
				queuedAlertSettingRequests.add(trackrItem);
			}
			dequeueAlertSettingsUpdate();
		}

		public synchronized void queueAlertSettingsRead(TrackrItem trackrItem)
		{
			if (!queuedAlertSettingReadRequests.add(trackrItem))
			{
				// we need to do this so the last requested setting is the last thing
				// in the queue and gets processed in the order it was requested
				queuedAlertSettingReadRequests.remove(trackrItem);
				queuedAlertSettingReadRequests.add(trackrItem);
			}
			dequeueAlertSettingsRead();
		}

		public synchronized void queueFirmwareVersion(TrackrItem trackrItem)
		{
			queuedFirmwareVersion.add(trackrItem);
			dequeueFirmwareVersion();
		}

		public synchronized void queueRequestEnablePremiumFeatures(TrackrItem trackrItem)
		{
			queuedEnablePremiumFeaturesRequests.add(trackrItem);
			dequeueEnablePremiumFeatures();
		}

		public synchronized void queueSetIsSeparationAlertsEnabled(boolean isEnabled) {
			isSeparationAlertsEnabled = isEnabled;
			dequeueSetIsSeparationAlertsEnabled();
		}

		public synchronized void queueStartAlert(TrackrItem trackrItem)
		{
			// remove the other requests because the last processed call needs to be the the last call requested
			queuedItemsToStopAlert.remove(trackrItem);
			// Example: with stop(A) pending, start(A) removes A from the stop queue and adds it
			// here, so only the start is sent.
			queuedItemsToStartAlert.add(trackrItem);
			dequeueStartAlerts();
		}

		public synchronized void queueStopAlert(TrackrItem trackrItem)
		{
			// remove the other requests because the last processed call needs to be the the last call requested
			queuedItemsToStartAlert.remove(trackrItem);
			queuedItemsToStopAlert.add(trackrItem);
			dequeueStopAlerts();
		}

		public synchronized List<TrackrItem> getTrackedItems() throws InterruptedException, RemoteException
		{
			// Waits on this monitor until onServiceConnected calls notifyAll. wait releases the
			// lock, so that synchronized callback can run meanwhile.
			while (!isConnected())
			{
				if (!isBound)
				{
					// When no binding is requested, no connection would ever end the wait, so this
					// throws instead.
					throw new IllegalStateException("TrackrService is not bound.");
				}
				wait();
			}
			// Calls the service's updateTrackedItems before reading the list. Its wait loop passes
			// at once, because the connection was just checked under the same lock.
			updateTrackedItems();
			return trackrService.getTrackedItems();
		}

		private synchronized void updateTrackedItems() throws InterruptedException, RemoteException {
			while (!isConnected())
			{
				if (!isBound)
				{
					throw new IllegalStateException("TrackrService is not bound.");
				}
				wait();
			}
			trackrService.updateTrackedItems();
		}
	}
}
