/*
 * Routes crowd-tracking broadcasts to CrowdTrackingService and switches its own component on or
 * off for boot. Alarm scan broadcasts start the service with a scan action. Discovery broadcasts
 * are forwarded unchanged, so their extras reach the service. Boot and start-if-enabled broadcasts
 * re-arm the repeating alarm. Every path first checks the crowd-tracking preference, so nothing
 * starts once the feature is off. Static helpers change this receiver's enabled state and build
 * the one scan PendingIntent that scheduling and cancelling share.
 */
package com.tallelor.itemtracker.crowd;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.common.utilities.ServiceUtils;

/**
 * Receive Crowd Tracking specific broadcasts and redirect to appropriate service.
 * Ex. a periodic request to forward an action to the service so that a handler can be called on a thread
 */

public class CrowdBroadcastReceiver extends BroadcastReceiver {

    public static final String LOG_TAG = "CrowdBroadcastReceiver";

    private static final String ACTION_SCAN = CrowdTrackingService.ACTION_SCAN;
    private static final String ACTION_START_IF_ENABLED = CrowdTrackingService.ACTION_START_IF_ENABLED;
    private static final String ACTION_ONDISCOVERY = "com.tallelor.ble.action.ondiscovery";

    private class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    }

    /**
     * Marks this receiver's component enabled; DONT_KILL_APP asks the system not to kill the
     * running app for the change. When the PackageManager is null it only logs a warning and
     * changes nothing.
     */
    static void enableOnBoot(Context appContext) {
        ComponentName receiver = new ComponentName(appContext, CrowdBroadcastReceiver.class);
        final PackageManager pm = appContext.getPackageManager();
        if (pm == null) {
            Log.w(LOG_TAG, "Couldn't enableOnBoot because the PackageManager was null.");
        } else {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Mirror of enableOnBoot that marks the component disabled instead.
     */
    static void disableOnBoot(Context appContext) {
        ComponentName receiver = new ComponentName(appContext, CrowdBroadcastReceiver.class);
        final PackageManager pm = appContext.getPackageManager();
        if (pm == null) {
            Log.w(LOG_TAG, "Couldn't disableOnBoot because the PackageManager was null.");
        } else {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    // used to avoid creating duplicate pending intents for alarm based scheduling
    public static PendingIntent getScanningPendingIntent(Context context){
        // Request code 0, this component and the scan action make every call match the same
        // PendingIntent. That is how cancelScheduledScanning removes exactly the alarm that
        // scheduleScanning set.
        context = context.getApplicationContext();
        Intent scanIntent = new Intent(context, CrowdBroadcastReceiver.class);
        scanIntent.setAction(ACTION_SCAN);
        return PendingIntent.getBroadcast(context, 0, scanIntent, 0);
    }

    /**
     * Registers a fresh instance on the app's local broadcast channel for start-if-enabled and
     * discovery actions only. Scan broadcasts arrive instead from the alarm's explicit intent,
     * which names this class.
     */
    public static void selfRegister() {
        IntentFilter tIF = new IntentFilter();
        tIF.addAction(ACTION_START_IF_ENABLED);
        tIF.addAction(ACTION_ONDISCOVERY);
        TrackrApp.registerLocalReceiver(new CrowdBroadcastReceiver(), tIF);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Log.d(LOG_TAG, "onReceive action: " + intent.getAction());


            // Repeating alarms do not survive a reboot, so boot completion re-arms them.
            // Scheduling again with the same PendingIntent replaces the existing alarm rather than
            // adding a second one.
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    || ACTION_START_IF_ENABLED.equals(intent.getAction())) {
                if (CrowdTrackingService.isCrowdTrackingEnabled(context)) {
                    CrowdTrackingService.scheduleScanning(context);
                }

            } else if (ACTION_SCAN.equals(intent.getAction())) {
                // With the preference check, a scan broadcast delivered after crowd tracking was
                // turned off starts nothing.
                if (CrowdTrackingService.isCrowdTrackingEnabled(context)) {
                    Intent scanIntent = new Intent(context, CrowdTrackingService.class);
                    scanIntent.setAction(ACTION_SCAN);
                    ServiceUtils.Companion.startService(context, scanIntent);
                }

            } else if (ACTION_ONDISCOVERY.equals(intent.getAction())) {
                if (CrowdTrackingService.isCrowdTrackingEnabled(context)) {
                    // Retargets the received intent itself at the service, keeping the device,
                    // RSSI and advertising-response extras that onHandleIntent reads.
                    intent.setClass(context, CrowdTrackingService.class);
                    ServiceUtils.Companion.startService(context, intent);
                }
            } else {
                Log.w(LOG_TAG, "onReceive unsupported action: "+intent.getAction());
            }


        } else {
            Log.w(LOG_TAG, "onReceive null intent.");
        }
    }
}
