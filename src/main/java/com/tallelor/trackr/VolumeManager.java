/*
 * Raises one audio stream to its maximum while any caller holds an acquisition, and restores the
 * earlier volume once the last one is released. Each acquisition is a key mapped to the time it
 * was taken. Only the first acquisition into an empty map saves the current volume, plus the
 * interruption filter or ringer mode when the always-ring preference is on, before setting the
 * maximum. Release drops its key and any acquisition older than five minutes, then restores the
 * saved state once the map is empty. Both entry points are synchronized, so the map and saved
 * values change under the instance lock.
 */
package com.tallelor.trackr;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;

import com.tallelor.common.ApiLevelHelper;
import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.utility.ClockSource;
import com.tallelor.utility.ElapsedTimeClockSource;
import com.tallelor.utility.SparseArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Manages acquiring and releasing maximum device volume. The acquisition model allows for
 * multiple modules that may need to use the volume asynchronously.
 */
public class VolumeManager {
    private static final String LOG_TAG = VolumeManager.class.getSimpleName();
    /**
     * 5 x 60 x 1000 = 300,000 ms; acquisitions at least this old are dropped, but only when
     * releaseMaxVolume runs.
     */
    private static final long ACQUISITION_TIMEOUT = 5 * 60 * 1000; // 5 min
    /**
     * Level used instead of any requested level while a wired headset or Bluetooth A2DP is on.
     */
    private static final int MAX_HEADSET_VOLUME = 3;

    private final IfcVolumeLevel volumeLevelManager;
    /**
     * Live acquisitions, from key to the clock time it was taken; an empty map means the volume is
     * not held.
     */
    private final Map<Integer, Long> acquires;

    private int nextKey = 0;
    private int previousVolume;
    private ClockSource clock = new ElapsedTimeClockSource();
    /**
     * Wall-clock time of the last raise to maximum or restore; 0 until the first acquisition.
     */
    private long volumeChangedTimestamp = 0;
    private int previousInterruptionFilter;
    private int previousRingerMode;

    @Inject Context context;
    @Inject SoundModeAlertPreference soundModePreferences;

    VolumeManager(Context context, int stream, int steps) {
        // Injection runs first so context and soundModePreferences are set before any acquire or
        // release; the audio manager is built from the constructor parameter, not the injected
        // field.
        DaggerAndroid.inject(this);
        volumeLevelManager  = new AndroidVolumeManager(context, stream);
        acquires = new SparseArrayMap<>();
    }

    VolumeManager(IfcVolumeLevel levelManager, int steps, Map<Integer, Long> map) {
        DaggerAndroid.inject(this);
        volumeLevelManager = levelManager;
        acquires = map;
    }

    /**
     * Acquires max volume for the stream this manager was initialized with. Uses key locking
     * based on number of acquisitions (will use prev value for subsequent calls).
     *
     * @return A key to be used to release the acquisition.
     */
    synchronized int acquireMaxVolume() {
        int key = nextKey++;
        // Only the first acquisition saves state and raises the volume; nested acquisitions just
        // add a key, so previousVolume is never overwritten with the maximum.
        if (acquires.size() <= 0) {
            if (soundModePreferences.isAlwaysRingPhoneAlert()) {
                if (ApiLevelHelper.isAtLeast(23)) {
                    NotificationManager mNotifyMgr =
                            (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
                    // Without notification policy access the filter is left unchanged; release
                    // checks the same permission before restoring it.
                    if (mNotifyMgr.isNotificationPolicyAccessGranted()) {
                        previousInterruptionFilter = mNotifyMgr.getCurrentInterruptionFilter();
                        mNotifyMgr.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    }
                } else if (soundModePreferences.isAlwaysRingPhoneAlert() && ApiLevelHelper.isAtLeast(21)) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (soundModePreferences.isVibratePhoneModeEnabled()) {
                        previousRingerMode = audioManager.getRingerMode();
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    } else {
                        previousRingerMode = audioManager.getRingerMode();
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
            }
            previousVolume = volumeLevelManager.getVolume();
            volumeChangedTimestamp = System.currentTimeMillis();
            volumeLevelManager.setVolume(volumeLevelManager.getMaxVolume());
        }
        // The timestamp comes from the replaceable clock source, which timeoutAcquires compares
        // against, separate from the wall clock used for volumeChangedTimestamp.
        this.acquires.put(key, clock.getTimeMillis());
        return key;
    }

    /**
     * Releases the acquired max volume.
     *
     * @param key key returned by {@link #acquireMaxVolume()}
     */
    synchronized void releaseMaxVolume(int key) {
        this.acquires.remove(key);
        // Example: key 0 taken at 0 min and key 1 at 1 min; releasing key 1 at 6 min also drops
        // key 0 (6 min old), so the volume is restored. An unknown key removes nothing, and if the
        // map is then empty the restore still runs.
        timeoutAcquires();
        if (this.acquires.size() <= 0) {
            volumeChangedTimestamp = System.currentTimeMillis();
            volumeLevelManager.setVolume(previousVolume);
            if (soundModePreferences.isAlwaysRingPhoneAlert()) {
                if (ApiLevelHelper.isAtLeast(23)) {
                    NotificationManager mNotifyMgr =
                            (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
                    if (mNotifyMgr.isNotificationPolicyAccessGranted()) {
                        mNotifyMgr.setInterruptionFilter(previousInterruptionFilter);
                    }
                } else if (ApiLevelHelper.isAtLeast(21)) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setRingerMode(previousRingerMode);
                }
            }
        }

    }

    void setClockSource(ClockSource clock) {
        this.clock = clock;
    }

    /**
     * Helper class for interfacing with the volume manager actual underlying implementation of
     * setting the volume.
     */
    private class AndroidVolumeManager implements IfcVolumeLevel {
        private final AudioManager audioManager;
        private final int audioStream;

        AndroidVolumeManager(Context context, int stream) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            this.audioStream = stream;
        }

        @Override
        public int getVolume() {
            return audioManager.getStreamVolume(audioStream);
        }

        @Override
        public int getMaxVolume() {
            return audioManager.getStreamMaxVolume(audioStream);
        }

        @Override
        public void setVolume(int newVolume) {
            // Limit the max volume when headphones of any type are in use.
            if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()) {
                // The cap also applies when restoring, so a saved volume of 10 is set to 3 while a
                // headset is on.
                newVolume = MAX_HEADSET_VOLUME;
            }
            // Flags 0 sets the volume without showing the system volume UI.
            audioManager.setStreamVolume(audioStream, newVolume, 0);
        }

    }

    private void timeoutAcquires() {
        long current = clock.getTimeMillis();
        // Collect expired keys first so the map is not modified while iterating it.
        List<Integer> expired = new ArrayList<>();
        for (Map.Entry<Integer, Long> entry : acquires.entrySet()) {
            // An entry exactly 300,000 ms old counts as expired.
            if (current - entry.getValue() >= ACQUISITION_TIMEOUT) {
                int key = entry.getKey();
                Log.w(LOG_TAG, VolumeManager.class.getSimpleName() + " acquisition with key, "
                        + key + ", has timed out.");
                expired.add(key);
            }
        }
        for (Integer key : expired) {
            acquires.remove(key);
        }
    }

    /**
     * Interface to get and set of the {@link VolumeManager} only.
     */
    interface IfcVolumeLevel {
        int getVolume();
        int getMaxVolume();
        void setVolume(int volume);
    }

    long getVolumeChangedTimestamp() {
        return volumeChangedTimestamp;
    }
}
