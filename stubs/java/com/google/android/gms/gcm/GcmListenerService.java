// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GcmListenerService, play-services-gcm):
// a Service that takes a downstream message as the system delivers it (action
// com.google.android.c2dm.intent.RECEIVE, the sender in the "from" extra, the data in the other extras)
// and calls onMessageReceived(from, data) on a background thread, then stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Called with the sender id and the message's data. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        // Only data messages (no message_type, or "gcm") reach onMessageReceived.
        String type = extras == null ? null : extras.getString("message_type");
        if (extras == null || !ACTION_RECEIVE.equals(intent.getAction()) || (type != null && !"gcm".equals(type))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Bundle data = new Bundle(extras);
        final String from = data.getString("from");
        // The transport's own keys are not part of the message data.
        data.remove("from");
        data.remove("collapse_key");
        data.remove("message_type");
        for (String key : extras.keySet()) {
            if (key.startsWith("google.")) {
                data.remove(key);
            }
        }
        executor.execute(() -> {
            try {
                onMessageReceived(from, data);
            } finally {
                main.post(() -> stopSelf(startId));
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
