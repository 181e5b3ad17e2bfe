/*
 * Connects the app to Android's sync framework for the provider's authority. onCreate makes one
 * PhSyncAdapter, stored statically and shared by every instance of the service, and onBind hands
 * the framework that adapter's binder; Android runs onCreate before onBind, so the adapter exists
 * by then. The static helpers build extras bundles that differ only in their flags and all route
 * through requestSync, which picks the account and asks ContentResolver to schedule the sync.
 */
package com.tallelor.itemtracker.provider;

import android.accounts.Account;
import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService;
import com.tallelor.trackr.TrackrUser;
import com.tallelor.utility.ActivityUtils;

public class PhSyncService extends Service
{
   /**
    * Lock guarding the static adapter, so creation in onCreate and reading in onBind see the same
    * instance.
    */
   private static final Object adapterSemaphore = new Object();

   private static PhSyncAdapter adapter = null;

   @Override
   public void onCreate()
   {
      synchronized (adapterSemaphore)
      {
         if (adapter == null)
         {
            // Built once per process from the application context, since the static field keeps it
            // beyond this service instance.
            adapter = new PhSyncAdapter(getApplicationContext(), true, true);
         }
      }
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      synchronized (adapterSemaphore)
      {
         return adapter.getSyncAdapterBinder();
      }
   }

   /**
    * Uses the signed-in user's account, else the anonymous account; with no account at all the
    * request is dropped with nothing but a debug log.
    */
   public static void requestSync(Bundle bundle, Context context)
   {
      Account account;
      TrackrUser currentUser = TrackrUser.getCurrentUser(context);
      if (currentUser == null)
      {
         account = PhCrowdAuthenticatorService.getAnonymousAccount(context);
      }
      else
      {
         account = currentUser.getAccount();
      }

      if (Log.isLoggable("PhSyncAdapter", Log.DEBUG))
      {
         Log.d("PhSyncAdapter", "requestSync for " + account);
      }

      if (account != null)
      {
         ContentResolver.requestSync(account, PhContract.AUTHORITY, bundle);
      }
   }

   public static void syncImmediatelyForUi(Activity activity)
   {
      // An invalid activity makes this a no-op; otherwise the application context is passed on
      // rather than the activity.
      if (ActivityUtils.isActivityValid(activity))
      {
         syncImmediatelyForUi(activity.getApplicationContext());
      }
   }

   public static void syncImmediatelyForUi(Context context)
   {
      Bundle bundle = new Bundle();
      bundle.putBoolean("com.tallelor.itemtracker.provider.extra.sync_extra_full", true);
      // Manual lets the sync run despite the user's auto-sync setting and backoff, and expedited
      // asks for it to run first; syncImmediately below omits the manual flag.
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      requestSync(bundle, context);
   }

   public static void syncImmediately(Activity activity)
   {
      if (ActivityUtils.isActivityValid(activity))
      {
         syncImmediately(activity.getApplicationContext());
      }
   }

   public static void syncImmediately(Context context)
   {
      Bundle bundle = new Bundle();
      bundle.putBoolean("com.tallelor.itemtracker.provider.extra.sync_extra_full", true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      requestSync(bundle, context);
   }

   public static void syncOpportunistically(Context context)
   {
      Bundle bundle = new Bundle();
      // Only the app's full-sync flag, so the framework schedules it when it chooses.
      bundle.putBoolean("com.tallelor.itemtracker.provider.extra.sync_extra_full", true);
      requestSync(bundle, context);
   }

   public static void pushImmediatelyLocalToRemote(Activity activity)
   {
      if (ActivityUtils.isActivityValid(activity))
      {
         pushImmediatelyLocalToRemote(activity.getApplicationContext());
      }
   }

   public static void pushImmediatelyLocalToRemote(Context context)
   {
      Bundle bundle = new Bundle();
      // Upload-only request with no full-sync flag, manual and expedited as in
      // syncImmediatelyForUi.
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      requestSync(bundle, context);
   }

   public static void pushOpportunisticallyLocalToRemote(Context context)
   {
      requestSync(getPushLocalToRemoteBundle(), context);
   }

   public static Bundle getPushLocalToRemoteBundle()
   {
      Bundle bundle = new Bundle();
      bundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
      return bundle;
   }
}
