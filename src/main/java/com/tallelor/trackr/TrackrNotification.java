/*
 * Builds and posts one system notification for a tracked item. The caller supplies the title,
 * notification id and optional tap and dismiss intents, and postNotification fills the text and
 * large icon from the item. Nothing is posted until postNotification is called, and it can be
 * called again to post the same notification anew.
 */
package com.tallelor.trackr;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.tallelor.itemtracker.R;

public class TrackrNotification
{
   private Context context;
   private TrackrItem item;
   private String title;
   private int id;
   private PendingIntent onClickPendingIntent;
   private PendingIntent onDeletePendingIntent;
   /**
    * Fixed ids, so posting with one of them again replaces the notification already shown under it
    * instead of adding another.
    */
   public static final int SEPARATION_ALERT_NOTIFICATION_ID = 2693;
   public static final int FIND_MY_PHONE_NOTIFICATION_ID = 6315;

   /**
    * Generates a notification, without regard to if that notification's settings are on or off
    */
   public TrackrNotification(@NonNull Context context, @NonNull String title,
                             @NonNull TrackrItem item, @NonNull int id,
                             PendingIntent onClickPendingIntent, PendingIntent onDeletePendingIntent)
   {
      this.context = context;
      this.title = title;
      this.item = item;
      this.id = id;
      this.onClickPendingIntent = onClickPendingIntent;
      this.onDeletePendingIntent = onDeletePendingIntent;
   }

   public void postNotification()
   {
      NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationCompat.Builder nb = new NotificationCompat.Builder(context);

      // Falls back to the icon's default name when the item has no name of its own.
      String name = item.getName() == null ? item.getIcon().getDefaultName(context) : item.getName();
      Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                                                      item.getIcon().getResourceIdGreen());
      nb.setContentTitle(title);
      nb.setContentText(name);
      nb.setSmallIcon(R.drawable.ic_notification);
      nb.setLargeIcon(largeIcon);
      // Either intent may be null; a null intent is simply not set, so tapping or dismissing then
      // starts nothing.
      if (onClickPendingIntent != null) {
         nb.setContentIntent(onClickPendingIntent);
      }

      if (onDeletePendingIntent != null) {
         nb.setDeleteIntent(onDeletePendingIntent);
      }
      // Auto-cancel removes the notification when the user taps it.
      nb.setAutoCancel(true);

      // Posting under an id already shown replaces that notification.
      nm.notify(id, nb.build());
   }
}
