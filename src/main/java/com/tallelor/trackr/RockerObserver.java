package com.tallelor.trackr;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Reports volume changes of one audio stream, such as a press of the volume rocker. Volume changes
 * are written to the system settings, so an observer of those settings is told; the stream's volume
 * is then compared with the last one seen. Callbacks run on the main thread.
 */
public class RockerObserver {

    public interface Listener {
        void onVolumeChanged(int streamType, int index);
    }

    private final Context context;
    private final AudioManager audioManager;
    private ContentObserver observer;

    public RockerObserver(Context context) {
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Replaces any observation already started.
     */
    public synchronized void start(final int streamType, final Listener listener) {
        stop();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            private int lastIndex = audioManager.getStreamVolume(streamType);

            @Override
            public void onChange(boolean selfChange) {
                int index = audioManager.getStreamVolume(streamType);
                // A change already queued when stop ran is dropped.
                if (observer == this && index != lastIndex) {
                    lastIndex = index;
                    listener.onVolumeChanged(streamType, index);
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public synchronized void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
