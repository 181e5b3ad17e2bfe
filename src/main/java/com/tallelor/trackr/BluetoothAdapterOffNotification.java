/*
 * Shows and removes the notification that Bluetooth is off, but only while the service tracks at
 * least one item. The main action asks the system to enable Bluetooth, and the second action
 * broadcasts an ignore action. Both PendingIntents use request code 0 and no flags.
 */
package com.tallelor.trackr;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.tallelor.common.NotificationUtility;
import com.tallelor.itemtracker.R;

public class BluetoothAdapterOffNotification {

    private TrackrService trackrService;

    BluetoothAdapterOffNotification(TrackrService trackrService) {
        this.trackrService = trackrService;
    }

    public void postNotification() {
    	// Does nothing when no items are tracked, so an idle service never shows this
    	// notification.
    	if(isOkToNotify()) {
	        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        PendingIntent piEnableBT = PendingIntent.getActivity(trackrService, 0, enableBT, 0);
	
	        Intent ignoreIntent = new Intent("com.tallelor.trackr.action.ignorebtoff");
	        PendingIntent piIgnore = PendingIntent.getBroadcast(trackrService, 0, ignoreIntent, 0);
	        NotificationUtility.postNotification(trackrService,
	                NotificationUtility.NotificationId.BLUETOOTH_ADAPTER_OFF,
	                NotificationUtility.NotificationId.BLUETOOTH_ADAPTER_OFF.name(),
	                trackrService.getString(R.string.bluetooth_off_title),
	                trackrService.getString(R.string.bluetooth_off_message),
	                trackrService.getString(R.string.bluetooth_off_message),
	                Integer.valueOf(com.tallelor.ble.R.drawable.ic_notification),
	                piEnableBT, piIgnore, null, null,1);
    	}
    }

    void cancelNotification() {
    	// Cancels by the id together with its name as tag, matching the name passed when posting.
    	NotificationUtility.cancelNotification(trackrService, NotificationUtility.NotificationId.BLUETOOTH_ADAPTER_OFF,
    	        NotificationUtility.NotificationId.BLUETOOTH_ADAPTER_OFF.name());
    }
    
    boolean isOkToNotify() {
    	// Any non-empty tracked item collection allows the notification, and zero items suppresses
    	// it.
    	return trackrService.getTrackedItems().size() > 0;
    }
}
