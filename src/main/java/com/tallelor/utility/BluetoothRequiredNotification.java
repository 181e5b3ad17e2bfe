/*
 * Posts a fixed notification through the given OfficialService telling the user that Bluetooth is
 * required; the service supplies both the context and the notification manager.
 */
package com.tallelor.utility;

import android.app.NotificationManager;
import android.content.Context;
import androidx.core.app.NotificationCompat;

import com.tallelor.ble.R;
import com.tallelor.ble.official.OfficialService;
import com.tallelor.common.utilities.MessagesConstants;

public class BluetoothRequiredNotification
{
   OfficialService officialService;

   /**
    * A fixed id, so each post replaces the previous Bluetooth notice instead of stacking copies.
    */
   final static int NOTIFICATION_ID = 5379;

   public BluetoothRequiredNotification(OfficialService officialService)
   {
      this.officialService = officialService;
   }

   public void postNotification()
   {
      NotificationManager nm = 
            (NotificationManager) officialService.getSystemService(Context.NOTIFICATION_SERVICE);

      // OfficialService has created this channel for its foreground notification.
      NotificationCompat.Builder nb =
            new NotificationCompat.Builder(officialService, MessagesConstants.TRACKER_LOW_NOTIFICATION_CHANNEL_ID);
      // The text is a hard-coded English string, not a resource, so it is shown the same in every
      // locale.
      nb.setContentTitle("Bluetooth is required");
      nb.setContentText("TrackR does not support devices without Bluetooth");
      nb.setSmallIcon(R.drawable.ic_notification);

      nm.notify(NOTIFICATION_ID, nb.build());
   }
}
