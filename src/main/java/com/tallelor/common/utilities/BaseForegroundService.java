package com.tallelor.common.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

import androidx.core.app.NotificationCompat;

import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.R;

/**
 * Base of the services started through ServiceUtils.startService, that is through
 * startForegroundService: each enters the foreground in onCreate, before any onStartCommand, and
 * leaves it in onDestroy. All of them share one notification id, so one notification shows.
 */
public abstract class BaseForegroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(MessagesConstants.FOREGROUND_SERVICE_NOTIFICATION_ID, buildForegroundNotification());
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Uses NotificationUtility's channel. It is created here only when missing, with the same
     * importance NotificationUtility gives it, so its alerts are not quietened.
     */
    private Notification buildForegroundNotification() {
        String channelId = MessagesConstants.TRACKER_LOW_NOTIFICATION_CHANNEL_ID;
        if (ApiLevelHelper.isAtLeast(26)) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }
}
