/*
 * Records the phone's location against a peripheral address each time it handles an intent
 * carrying that address and a connected flag. The handler takes a location from
 * LocationServiceClient at once when one is current and writes it through
 * PhProvider.persistLocation; otherwise it requests one and blocks on this object's monitor until
 * onReceiveLocation or onLocationFailed calls notifyAll. device and isConnected are set by the
 * handler and read by those callbacks, and every method touching them is synchronized on this,
 * which lets wait() release the monitor so the callbacks can enter. The client is bound in
 * onCreate and unbound in onDestroy.
 */
package com.tallelor.itemtracker.service;

import android.content.Intent;
import android.location.Location;

import com.tallelor.common.Log;
import com.tallelor.common.utilities.BasePendingForegroundService;
import com.tallelor.itemtracker.provider.PhProvider;
import com.tallelor.utility.LocationUtils;

public class DeviceLocationUpdater extends BasePendingForegroundService implements
                                                                        LocationServiceClient.Listener
{
   public final static String EXTRA_ADDRESS = "com.tallelor.itemtracker.service.devicelocation.extra_address";

   public final static String EXTRA_IS_CONNECTED = "com.tallelor.itemtracker.service" + "" + "" +
      ".devicelocation.extra_isconnected";

   public static final long LOCATION_TIMEOUT = 180000L;

   public static final String THREAD_NAME = "DeviceLocUpdater";

   public static final String LOG_TAG = "DeviceLocationUpdater";

   private final LocationServiceClient locationServiceClient = new LocationServiceClient();

   private String device;

   private boolean isConnected;

   public DeviceLocationUpdater()
   {
      super(THREAD_NAME);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      if (Log.isLoggable(LOG_TAG, Log.DEBUG))
      {
         Log.d(LOG_TAG, "onCreate");
      }
      locationServiceClient.setListener(this);
      locationServiceClient.bind(this);
   }

   @Override
   protected synchronized void onHandleIntent(Intent intent)
   {
      if (intent == null || !intent.hasExtra(DeviceLocationUpdater.EXTRA_ADDRESS) || !intent.hasExtra(DeviceLocationUpdater.EXTRA_IS_CONNECTED))
      {
         // Got an intent without either address or isConnected.  We can't do anything of value without them.
         Log.w(LOG_TAG, "DeviceLocationUpdater started with intent missing either EXTRA_ADDRESS or EXTRA_IS_CONNECTED");
         return;
      }
      this.device = intent.getStringExtra(DeviceLocationUpdater.EXTRA_ADDRESS);
      // Defaults to false, though the check above already requires the extra to be present.
      this.isConnected = intent.getBooleanExtra(DeviceLocationUpdater.EXTRA_IS_CONNECTED, false);
      if (Log.isLoggable(LOG_TAG, Log.DEBUG))
      {
         Log.d(LOG_TAG, "onHandleIntent, device: " + device + ", isConnected: " + isConnected);
      }

      Location location = locationServiceClient.getUpToDateLocation();
      if (location == null)
      {
         // Wait until a location arrives or the request fails; both paths call notifyAll()
         locationServiceClient.requestLocation();
         try
         {
            // Untimed wait; the handler resumes only after a notifyAll from persistLocation or
            // onLocationFailed, or an interrupt, which is logged and ends the handler without a
            // location.
            wait();
         }
         catch (InterruptedException e)
         {
            Log.w(LOG_TAG, "Interrupted waiting for location.", e);
         }

      }
      else
      {
         // True bypasses the connected check, so a location already at hand is written even when
         // isConnected is false.
         persistLocation(location, true);
      }
   }

   @Override
   public void onDestroy()
   {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG))
      {
         Log.d(LOG_TAG, "onDestroy");
      }
      locationServiceClient.unbind(this);
      super.onDestroy();
   }

   @Override
   public synchronized void onLocationFailed()
   {
      try
      {
         if (Log.isLoggable(LOG_TAG, Log.WARN))
         {
            Log.w(LOG_TAG, "Failed to get location update for " + device);
         }
      }
      finally
      {
         notifyAll();
      }
   }

   @Override
   public void onLocationServiceConnected()
   {
      if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
      {
         Log.v(LOG_TAG, "onLocationServiceConnected");
      }
   }

   @Override
   public void onHasLocation()
   {
      if (Log.isLoggable(LOG_TAG, Log.VERBOSE))
      {
         Log.v(LOG_TAG, "onHasLocation");
      }
   }

   @Override
   public synchronized void onReceiveLocation(Location location)
   {
      // Ignores the passed location and re-reads the client's up-to-date one; only when that is
      // non-null does persistLocation run and, through its finally, wake the waiting handler.
      Location bestLocation = locationServiceClient.getUpToDateLocation();
      if (bestLocation != null)
      {
         persistLocation(bestLocation, false);
      }
      else if (Log.isLoggable(LOG_TAG, Log.DEBUG))
      {
         Log.d(LOG_TAG, "onReceive location, but not good enough: " + location);
      }
   }

   private synchronized void persistLocation(Location location, boolean bypassIsConnectedCheck)
   {
      try
      {
         if (LocationUtils.isProvidedLocationObjectValid(location))
         {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG))
            {
               Log.d(LOG_TAG, "persistLocation(" + location + ") for " + device +
                  ", isBound: " + isConnected);
            }
            // Example with isConnected false: reached from onHandleIntent the location is written;
            // reached from onReceiveLocation it is skipped, yet the waiter is still notified.
            if (bypassIsConnectedCheck || isConnected)
            {
               PhProvider.persistLocation(this, device, location, System.currentTimeMillis
                  (), isConnected, "USER");
            }
         }
         else
         {
            Log.w(LOG_TAG, "persistLocation for " + device + " for invalid location: " + location);
         }
      }
      finally
      {
         // Runs for valid, invalid and skipped locations alike, so the blocked handler resumes in
         // each case.
         notifyAll();
      }
   }
}
