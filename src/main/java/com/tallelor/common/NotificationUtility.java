/*
 * Posts and cancels status-bar notifications keyed by a fixed set of enum ids, each mapped to a
 * number. Both post methods get a builder from createNotificationChannel, which on Android 8.0 and
 * later first registers one shared channel. They then fill in title, text, expanded text, icons,
 * intents, actions and priority, and hand the result to the NotificationManager. The tagged
 * variants identify a notification by tag plus id, so several notifications of one kind can be
 * shown and canceled separately. The tag helpers build such tags from an enum name and the
 * caller's string.
 */
package com.tallelor.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtility {
    private static final String LOG_TAG = "NotificationUtility";
    /**
     * Every notification uses this one channel id, whatever its NotificationId.
     */
    private static final String TRACKR_LOW_NOTIFICATION_CHANNEL_ID = "trackr_low_notification_id";

    private static NotificationCompat.Builder createNotificationChannel(Context context, NotificationId notificationId) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name is the enum name of whichever id triggered the call, such
            // as LOW_BATTERY, and its importance is fixed at default.
            NotificationChannel notificationChannel = new NotificationChannel(TRACKR_LOW_NOTIFICATION_CHANNEL_ID, notificationId.name(), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, TRACKR_LOW_NOTIFICATION_CHANNEL_ID);
        } else {
            // Before Android 8.0 there are no channels, so the builder is made without one.
            builder = new NotificationCompat.Builder(context);
        }
        return builder;
    }

    /**
     * Builds and displays a notification through the {@link NotificationManager} and the
     * {@link NotificationCompat.Builder}.
     *
     * @param context          the context
     * @param notificationId   One of the enumerated NotificationIds
     * @param contentTitle     the title of the notification
     * @param contentText      the main text of the notification
     * @param bigText          another layer of bigText if necessary
     * @param icon             resource of the large icon
     * @param pendingIntent    fired when the notification is clicked
     * @param secondPendingIntent fired when the notification is dismissed
     * @param action           if it has an action
     * @param secondAction     if it has a second action
     * @param importance       the notification priority
     */
    public static void postNotification(Context context, NotificationId notificationId, String contentTitle, String contentText, String bigText, Integer icon, PendingIntent pendingIntent, PendingIntent secondPendingIntent, NotificationCompat.Action action, NotificationCompat.Action secondAction, int importance) {
        // The steps below are repeated in the tagged overload, and only the final notify call
        // differs between the two.
        Log.d(LOG_TAG, "postNotification: " + notificationId);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createNotificationChannel(context, notificationId);

        // With no bigText, the expanded view repeats contentText.
        if (bigText == null)
            bigText = contentText;

        if (icon != null) {
            // icon is a drawable resource id, decoded to a bitmap for the large icon. A null icon
            // leaves only the small icon.
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), icon);
            builder.setLargeIcon(largeIconBitmap);
        }

        if (pendingIntent != null)
            builder.setContentIntent(pendingIntent);
        if (secondPendingIntent != null)
            builder.setDeleteIntent(secondPendingIntent);
        if (action != null)
            builder.addAction(action);
        if (secondAction != null)
            builder.addAction(secondAction);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        builder.setSmallIcon(R.drawable.ic_notification);
        // Auto-cancel removes the notification once the user taps it.
        builder.setAutoCancel(true);
        // importance is a NotificationCompat PRIORITY_* value, which systems before 8.0 use. On
        // 8.0 and later, the channel's importance governs instead.
        builder.setPriority(importance);
        // Only priorities above PRIORITY_DEFAULT (0), that is HIGH (1) or MAX (2), add the default
        // vibration.
        if (importance > NotificationCompat.PRIORITY_DEFAULT)
            builder.setDefaults(Notification.DEFAULT_VIBRATE);

        // Posting again with the same NotificationId replaces the earlier notification, because
        // the numeric id is the key.
        mNotificationManager.notify(notificationId.getId(), builder.build());
    }

    // Post Notification which includes tags
    public static void postNotification(Context context, NotificationId notificationId, String tag, String contentTitle, String contentText, String bigText, Integer icon, PendingIntent pendingIntent, PendingIntent secondPendingIntent, NotificationCompat.Action action, NotificationCompat.Action secondAction, int importance) {
        Log.d(LOG_TAG, "postNotification: " + notificationId + ", with tag: " + tag);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = createNotificationChannel(context, notificationId);

        if (bigText == null) {
            bigText = contentText;
        }

        if (icon != null) {
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), icon);
            builder.setLargeIcon(largeIconBitmap);
        }

        if (pendingIntent != null)
            builder.setContentIntent(pendingIntent);
        if (secondPendingIntent != null)
            builder.setDeleteIntent(secondPendingIntent);
        if (action != null)
            builder.addAction(action);
        if (secondAction != null)
            builder.addAction(secondAction);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setAutoCancel(true);
        builder.setPriority(importance);
        if (importance > NotificationCompat.PRIORITY_DEFAULT)
            builder.setDefaults(Notification.DEFAULT_VIBRATE);

        // Here the key is the tag and id pair. For example, tags "FIND_MY_PHONE: a" and
        // "FIND_MY_PHONE: b", both under id 1000, show as two notifications.
        mNotificationManager.notify(tag, notificationId.getId(), builder.build());
    }

    public static void cancelNotification(Context context, NotificationId notificationId) {
        Log.d(LOG_TAG, "cancelNotification: " + notificationId);
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the untagged notification with this id. A tagged one needs the overload
        // given the same tag.
        nMgr.cancel(notificationId.getId());
    }

    public static void cancelNotification(Context context, NotificationId notificationId, String tag) {
        Log.d(LOG_TAG, "cancelNotification: ID: " + notificationId + "\nTag: " + tag);
        NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(tag, notificationId.getId());
    }

    /**
     * Example: getFindMyPhoneTag("a") returns "FIND_MY_PHONE: a", since an enum constant converts
     * to its name.
     */
    public static String getFindMyPhoneTag(String tag) {
        return NotificationId.FIND_MY_PHONE + ": " + tag;
    }

    public static String getSeparationAlertTag(String tag) {
        return NotificationId.SEPARATION_ALERT + ": " + tag;
    }

    public static String getLowBatteryAlertTag(String tag) {
        return NotificationId.LOW_BATTERY + ": " + tag;
    }

    public static String getLostItemTag(String tag) {
        return NotificationId.LOST_ITEM_FOUND + ": " + tag;
    }

    public enum NotificationId {
        FIND_MY_PHONE,
        SEPARATION_ALERT,
        BLUETOOTH_REQUIRED,
        ALEXA_FIND_MY_PHONE,
        ALEXA_MESSAGE,
        ALEXA_EXPIRED,
        LOW_BATTERY,
        BLUETOOTH_ADAPTER_OFF,
        LOGIN_AUTH,
        FIRST_FIND,
        LOST_ITEM_FOUND,
        LOG_OUT;

        public int getId() {
            // Ids run from 1000 for FIND_MY_PHONE to 1011 for LOG_OUT. Inserting or reordering
            // constants shifts every later id.
            return this.ordinal() + 1000;
        }
    }
}
