package com.tallelor.common.utilities;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

/**
 * A foreground service that works like IntentService: each start's intent is handed, one at a
 * time, to onHandleIntent on a worker thread, and the service stops once the last one is done.
 */
public abstract class BasePendingForegroundService extends BaseForegroundService {

    private final String name;
    private Looper looper;
    private Handler handler;

    public BasePendingForegroundService(String name) {
        this.name = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("BasePendingForegroundService[" + name + "]");
        thread.start();
        looper = thread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * stopSelf(startId) stops the service only when no later start is pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.post(() -> {
            onHandleIntent(intent);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        looper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread. The intent may be null.
     */
    protected abstract void onHandleIntent(Intent intent);
}
