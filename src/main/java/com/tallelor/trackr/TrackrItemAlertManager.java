/*
 * Runs the phone-side alerts for one tracked item: a phone ring driven by the item's button, and a
 * separation alert that starts after a delay and only if every gate passes. Delayed work goes
 * through the Handler: StartAlertTask starts the separation alert, stopRingingRunnable ends a
 * ring, and checkAlerting keeps rescheduling itself until alertStopTime is reached. alertStopTime
 * is shared state; Long.MAX_VALUE marks a running phone ring. bind must run before separation
 * alerts, since it creates the Wi-Fi safe-zone monitor and registers the observer that reloads the
 * alarm sound when the item changes.
 */
package com.tallelor.trackr;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.trackr.data.preferences.wifi.WifiSafeZoneMonitor;
import com.tallelor.utility.ClockSource;
import com.tallelor.utility.ElapsedTimeClockSource;
import com.tallelor.utility.analytics.AnalyticsHelper;

import java.io.IOException;

import javax.inject.Inject;

public class TrackrItemAlertManager extends TrackrAlertManager {

    private static final String LOG_TAG = "ItemAlertManager";

    /**
     * Sentinel with no deadline: while alertStopTime holds it, checkAlerting never stops the
     * sound, and stopOnlyPhoneAlert treats the alert as a phone ring.
     */
    private static final long ALERT_STOP_TIME_PHONE_ALERT = Long.MAX_VALUE;

    /**
     * Minimum gap between separation alerts that actually played, 180,000 ms.
     */
    private static final int SEPARATION_ALERT_INTERVAL = 1000 * 60 * 3; // 3 minutes

    /**
     * Default Factory that simply calls the constructor, so callers can swap in another Factory.
     */
    static final TrackrItemAlertManager.Factory DEFAULT_FACTORY = new Factory() {
        @Override
        public TrackrItemAlertManager getInstance(TrackrItem item, VolumeManager volumeManager, Handler handler, TrackrService service) {
            return new TrackrItemAlertManager(item, volumeManager, handler, service);
        }
    };

    enum AlertType {
        PHONE,
        SEPARATION
    }

    private TrackrItem item;
    private final Handler handler;
    private ItemObserver itemObserver;
    private WifiSafeZoneMonitor wifiSafeZoneMonitor;
    /**
     * Elapsed-time clock by default; setClockSource can replace it, and every timestamp and
     * deadline below reads from it.
     */
    private ClockSource clockSource = new ElapsedTimeClockSource();
    private StartAlertTask startAlertTask;
    /**
     * Set only when a separation alert really started playing. Starting at 0 lets the first alert
     * through once the clock reads at least 180,000 ms.
     */
    private long separationAlertTimestamp = 0L;
    /**
     * Clock time of the last button press; onButtonUp measures the hold from it.
     */
    private long ringTimestamp = 0L;

    @Inject
    SoundModeAlertPreference soundModePreferences;

    @Inject
    SeparationAlertsPreference separationAlertsPrefs;

    @Inject
    AnalyticsHelper analyticsHelper;

    TrackrItemAlertManager(TrackrItem item, VolumeManager volumeManager, Handler handler, TrackrService service) {
        super(volumeManager, service);
        // Fills the three @Inject fields before the null check, so a null item fails after
        // injection has already run.
        DaggerAndroid.inject(this);

        this.item = item;
        if (item == null) {
            throw new NullPointerException("Item is null in TrackrItemAlertManager");
        }
        this.handler = handler;
    }

    @Override
    public void bind() {
        // Loads the item's alarm sound into the superclass player before monitoring begins.
        super.bind(item.getPlayableAudibleAlarmUri());

        // Monitor and observer are created only once and kept across unbind, so a later bind
        // reuses them, and a monitor set through setWifiSafeZoneMonitor is never replaced.
        if (wifiSafeZoneMonitor == null) {
            wifiSafeZoneMonitor = new WifiSafeZoneMonitor(new Handler());
        }
        wifiSafeZoneMonitor.start();

        if (itemObserver == null) {
            itemObserver = new ItemObserver(getService());
        }
        item.registerObserver(itemObserver, getService());
    }

    /**
     * Replaces the clock used for ring lengths, separation intervals and stop deadlines.
     */
    void setClockSource(ClockSource clockSource) {
        this.clockSource = clockSource;
    }

    /**
     * Only takes effect if it is called before bind creates a monitor.
     */
    void setWifiSafeZoneMonitor(WifiSafeZoneMonitor m) {
        wifiSafeZoneMonitor = m;
    }

    @Override
    public void unbind() {
        // Stops the monitor and detaches the observer; both objects are kept for the next bind.
        super.unbind();

        if (wifiSafeZoneMonitor != null) {
            wifiSafeZoneMonitor.stop();
        }

        if (null != itemObserver) {
            item.unregisterObserver(itemObserver);
        }
    }

    /**
     * Absolute clock time at which checkAlerting ends the sound; Long.MAX_VALUE during a phone
     * ring.
     */
    private long alertStopTime;
    /**
     * Nominal ring length in ms for a short button press; onButtonUp pads a short press up to this
     * length.
     */
    private static int DEFAULT_PHONE_ALERT_LENGTH = 5000;
    /*
     * Delay before the actual start of the separation alert.
     */
    private static int START_ALERT_DELAY = 8000;

    /**
     * Keeps the alarm sound in step with the item's settings when the item reports a change.
     */
    private class ItemObserver implements TrackrItem.Observer {

        Context context;

        ItemObserver(Context context) {
            this.context = context;

        }

        @Override
        public void onChange(TrackrItem item) {
            Log.d(LOG_TAG, "ItemObserver.onChange");
            try {
                // Ignores notifications for other items, going by equals.
                if (TrackrItemAlertManager.this.item == null || !TrackrItemAlertManager.this.item.equals(item)) {
                    return;
                }
                TrackrItemAlertManager.this.item = item;
                // Stores the new item object and reloads its current alarm sound into the player;
                // an IOException only logs a warning and keeps the old sound.
                setupMediaPlayer(context, item.getPlayableAudibleAlarmUri());
            } catch (IOException e) {
                Log.w(LOG_TAG, "Could not change alarm uri");
            }
        }

        @Override
        public Handler getObserverHandler() {
            return null;
        }
    }

    /**
     * PHONE starts ringing at once with no stop deadline. SEPARATION only schedules
     * StartAlertTask, and only after passing every gate in turn: Bluetooth enabled, item alarm
     * enabled, separation alerts enabled, no Wi-Fi safe zone, interval elapsed. Either way it then
     * arms the stop check.
     */
    synchronized void startAlert(AlertType alertType) {
        switch (alertType) {
            case PHONE:
                Log.i(LOG_TAG, "Starting Phone alert for " + item.getTrackrId());
                // Marks this as a phone ring, so checkAlerting will not end it and
                // stopOnlyPhoneAlert is allowed to.
                alertStopTime = ALERT_STOP_TIME_PHONE_ALERT;
                TrackrUser user = TrackrUser.getCurrentUser(getService());
                if (null != user) {
                    user.incrementPhoneAlertCount(getService());
                }
                broadcastOnAlerting();

                analyticsHelper.addEvent("Device Interactions", "Device Ring Phone", "On");

                sendFindMyPhoneNotification();

                // Vibration follows the user's sound-mode preference.
                super.startAlert(soundModePreferences.isVibratePhoneModeEnabled());
                break;
            case SEPARATION:

                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    if (item.isAudibleAlarmEnabled()) {
                        if (separationAlertsPrefs.isEnabled()) {
                            if (!wifiSafeZoneMonitor.isAlertingDisabled()) {
                                if (separationAlertIntervalOk()) {
                                    // Handle duplicate StartAlertTask runs
                                    if (null != startAlertTask) {
                                        // Cancels an already pending start, so repeated separation
                                        // events within the 8,000 ms delay leave one pending start
                                        // and restart the delay.
                                        handler.removeCallbacks(startAlertTask);
                                        startAlertTask = null;
                                    }


                                    startAlertTask = new StartAlertTask();
                                    Log.i(LOG_TAG, "Scheduling requested phone separation alert for " + item.getTrackrId());

                                    // The alert starts START_ALERT_DELAY (8,000 ms) later;
                                    // stopAlert or stopOnlyPhoneAlert can still cancel it before
                                    // then.
                                    handler.postDelayed(startAlertTask, START_ALERT_DELAY);
                                } else {
                                    Log.d(LOG_TAG, "Separation alert for " + item.getTrackrId() + ", but " +
                                            "alerting is disabled due to an alert happening within the last " +
                                            SEPARATION_ALERT_INTERVAL + " ms.");
                                }
                            } else {
                                Log.d(LOG_TAG, "Separation alert for " + item.getTrackrId() + ", but " +
                                        "alerting is disabled due to wifi safe zone.");
                            }
                        } else {
                            Log.d(LOG_TAG, "Separation alert for " + item.getTrackrId() + ", but " +
                                    "silent mode is on.");
                        }
                    } else {
                        Log.d(LOG_TAG, "Separation alert for " + item.getTrackrId() + ", but " +
                                "audible alarm is disabled.");
                    }
                } else {
                    Log.d(LOG_TAG, "Separation alert for " + item.getTrackrId() + ", but " +
                            "bluetooth was disabled.");
                }

                // Schedule a check that stops the alert once its duration has passed.
                if (alertStopTime == ALERT_STOP_TIME_PHONE_ALERT) {
                    // Runs even when a gate blocked the alert. It swaps a phone ring's unlimited
                    // deadline for a finite one: with a 30 s duration at clock 100,000, the
                    // deadline is 100,000 + 30,000 + 8,000 = 138,000.
                    alertStopTime = clockSource.getTimeMillis() + (item.getAudibleAlarmDuration() * 1000) + START_ALERT_DELAY;
                }

                // The first check fires after this delay; checkAlerting then reschedules itself
                // against alertStopTime.
                scheduleCheckAlerting(item.getAudibleAlarmDuration() + START_ALERT_DELAY);
        }
    }

    /**
     * Posted to the Handler by startAlert; it runs the synchronized startSeparationAlert once the
     * delay ends.
     */
    private class StartAlertTask implements Runnable {
        @Override
        public void run() {
            startSeparationAlert();
        }
    }

    private synchronized void startSeparationAlert() {
        // A notification, the interval timestamp and a fresh deadline counted from the actual
        // start are set only if the superclass reports that playback began.
        if (super.startAlert(soundModePreferences.isVibratePhoneModeEnabled())) {
            sendSeparationAlertNotification();
            Log.d(LOG_TAG,
                    "Separation alert for " + item.getTrackrId() + ", duration: " + item
                            .getAudibleAlarmDuration() * 1000);
            separationAlertTimestamp = clockSource.getTimeMillis();
            alertStopTime = clockSource.getTimeMillis() + (item.getAudibleAlarmDuration() * 1000);
        } else {
            Log.d(LOG_TAG, "Separation alert for " + item.getTrackrId() + ", but media player did not start playback.");
        }
        // The user's separation-alert count rises and the alerting broadcast goes out even when
        // playback did not start.
        TrackrUser user = TrackrUser.getCurrentUser(getService());
        if (null != user) {
            user.incrementSeparationAlertCount(getService());
        }
        broadcastOnAlerting();
    }

    /**
     * Only items allowed to ring the phone react. Besides the ring, a stop is posted after 10,000
     * ms as a backstop in case no button-up arrives.
     */
    void onButtonDown() {
        if (item.canRingPhone()) {
            ringTimestamp = clockSource.getTimeMillis();
            startAlert(AlertType.PHONE);
            handler.postDelayed(stopRingingRunnable, DEFAULT_PHONE_ALERT_LENGTH * 2); //Add some extra to make sure alarm stops
        }
    }

    /**
     * Replaces the backstop stop with one based on how long the button was held.
     */
    void onButtonUp() {
        if (item.canRingPhone()) {
            handler.removeCallbacks(stopRingingRunnable);
            long totalRingTime = clockSource.getTimeMillis() - ringTimestamp;
            // Held 6,000 ms: the ring stops now. Held 2,000 ms: a stop is posted 3,000 ms later,
            // so the ring lasts the full 5,000 ms.
            if (totalRingTime > DEFAULT_PHONE_ALERT_LENGTH) { // Button held longer than the default alert length
                stopOnlyPhoneAlert();
                ringTimestamp = 0L;
            } else {
                handler.postDelayed(stopRingingRunnable, DEFAULT_PHONE_ALERT_LENGTH - totalRingTime);
            }
        }
    }

    /**
     * Acts only while alertStopTime still holds the phone sentinel. Once a separation alert has
     * set a finite deadline, this leaves it alone.
     */
    void stopOnlyPhoneAlert() {
        Log.d(LOG_TAG, "stopPhoneAlert() " + item.getTrackrId());
        if (alertStopTime == ALERT_STOP_TIME_PHONE_ALERT) {
            // Cancel any pending StartAlertTask
            if (null != startAlertTask) {
                handler.removeCallbacks(startAlertTask);
                startAlertTask = null;
            }
            super.stopAlert();
            clearFindMyPhoneNotification();
        }
    }

    /**
     * Shared by the backstop and the padded stop, so removeCallbacks in onButtonUp can cancel
     * whichever one is pending.
     */
    private Runnable stopRingingRunnable = () -> {
        stopOnlyPhoneAlert();
        ringTimestamp = 0L;
    };

    /**
     * Ends any alert without checking its kind: it cancels a pending separation start, clears the
     * find-my-phone notification and stops the sound. The separation notification is left for
     * clearSeparationAlertNotification.
     */
    @Override
    void stopAlert() {
        Log.d(LOG_TAG, "stopAlert()" + item.getTrackrId());

        // Cancel any pending StartAlertTask
        if (null != startAlertTask) {
            handler.removeCallbacks(startAlertTask);
            startAlertTask = null;
        }
        clearFindMyPhoneNotification();
        super.stopAlert();
    }

    private void scheduleCheckAlerting(long time) {
        handler.postDelayed(this::checkAlerting, time);
    }

    /**
     * Polling loop on the Handler. At clock 130,000 with a deadline of 138,000, it reposts itself
     * for 8,000 ms; at or past the deadline it stops the sound and ends the loop.
     */
    private synchronized void checkAlerting() {
        if (clockSource.getTimeMillis() >= alertStopTime) {
            Log.d(LOG_TAG, "Alerting has completed its duration. now: " + clockSource
                    .getTimeMillis() + ", stop time: " + alertStopTime);
            super.stopAlert();
        } else {
            scheduleCheckAlerting(alertStopTime - clockSource.getTimeMillis());
        }
    }

    /**
     * Sends a local broadcast carrying the item, for in-app listeners.
     */
    private void broadcastOnAlerting() {
        Intent i = new Intent("com.tallelor.trackr.action.onalerting");
        i.putExtra("com.tallelor.trackr.extra.trackritem", item);
        TrackrApp.sendLocalBroadcast(i);
    }

    /**
     * Last played alert at 1,000,000 and clock now 1,100,000: the gap of 100,000 is below 180,000,
     * so the alert is suppressed.
     */
    private boolean separationAlertIntervalOk() {
        return (clockSource.getTimeMillis() - separationAlertTimestamp) >= (SEPARATION_ALERT_INTERVAL);
    }

    private void sendSeparationAlertNotification() {
        Intent notificationIntent = new Intent(getService(), HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setAction("com.tallelor.itemtracker.action.requestselectitem");
        notificationIntent.putExtra("com.tallelor.itemtracker.extra.item", item);
        // Adding item.hashCode() to the request code gives each item its own PendingIntent,
        // because Android ignores extras when matching PendingIntents.
        PendingIntent contentIntent = PendingIntent.getActivity(getService(),
                NotificationUtility.NotificationId.SEPARATION_ALERT.getId() + item.hashCode(), notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        // Dismissing the notification sends the stop-ringing action for this item to
        // TrackrService.
        Intent deleteIntent = new Intent(getService(), TrackrService.class);
        deleteIntent.setAction("com.tallelor.trackr.action.stopringingphone");
        deleteIntent.putExtra("com.tallelor.trackr.extra.trackritem", item);
        PendingIntent deletePendingIntent =
                PendingIntent.getService(getService(), NotificationUtility.NotificationId.SEPARATION_ALERT.getId() + item.hashCode(), deleteIntent, 0);
        NotificationUtility.postNotification(TrackrApp.getAppContext(), NotificationUtility.NotificationId.SEPARATION_ALERT,
                NotificationUtility.getSeparationAlertTag(item.getTrackrId()),
                getService().getString(R.string.trackr_separation_alert), item.getName(), null,
                item.getIcon().getResourceIdGreen(), contentIntent, deletePendingIntent, null, null, 0);
    }

    /**
     * Tapping it brings HomeActivity forward with FLAG_ACTIVITY_CLEAR_TOP; its tag includes the
     * tracker id, so each item has its own notification.
     */
    private void sendFindMyPhoneNotification() {
        Intent notificationIntent = new Intent(getService(), HomeActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(getService(),
                NotificationUtility.NotificationId.FIND_MY_PHONE.getId(), notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);
        NotificationUtility.postNotification(TrackrApp.getAppContext(), NotificationUtility.NotificationId.FIND_MY_PHONE,
                NotificationUtility.getFindMyPhoneTag(item.getTrackrId()),
                getService().getString(R.string.trackr), item.getName(), null,
                item.getIcon().getResourceIdGreen(), contentIntent, null, null, null, 0);
    }

    /**
     * Package-visible so callers can remove the separation notification, which stopAlert does not
     * clear.
     */
    void clearSeparationAlertNotification() {
        NotificationUtility.cancelNotification(TrackrApp.getAppContext(),
                NotificationUtility.NotificationId.SEPARATION_ALERT,
                NotificationUtility.getSeparationAlertTag(item.getTrackrId()));
    }

    private void clearFindMyPhoneNotification() {
        NotificationUtility.cancelNotification(TrackrApp.getAppContext(),
                NotificationUtility.NotificationId.FIND_MY_PHONE,
                NotificationUtility.getFindMyPhoneTag(item.getTrackrId()));
    }


    static public interface Factory {
        TrackrItemAlertManager getInstance(TrackrItem item, VolumeManager volumeManager, Handler handler, TrackrService service);
    }
}
