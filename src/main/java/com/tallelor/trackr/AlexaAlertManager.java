/*
 * Extends TrackrAlertManager so that an alert also shows the ALEXA_FIND_MY_PHONE notification:
 * startAlert posts it and then hands ringing to the superclass, and stopAlert cancels it before
 * the superclass stops ringing. Instances are created only through a Factory, because the
 * constructor is private.
 */
package com.tallelor.trackr;

import android.app.PendingIntent;
import android.content.Intent;

import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.LaunchActivity;

/**
 * Alert manager that also posts the Alexa find-my-phone notification while ringing.
 */
class AlexaAlertManager extends TrackrAlertManager {

    public interface Factory {
        public AlexaAlertManager getInstance(VolumeManager volumeManager, TrackrService trackrService);
    }

    /**
     * Default Factory, which just calls the private constructor.
     */
    static final Factory DEFAULT_FACTORY = new Factory() {
        @Override
        public AlexaAlertManager getInstance(VolumeManager volumeManager, TrackrService trackrService) {
            return new AlexaAlertManager(volumeManager, trackrService);
        }
    };

    private AlexaAlertManager(VolumeManager volumeManager, TrackrService trackrService) {
        super(volumeManager, trackrService);
    }

    /**
     * Posts the notification before ringing starts. A null str is shown as empty text, and the
     * result is whatever the superclass startAlert returns.
     */
    synchronized boolean startAlert(boolean promptArrivedMessage, String str) {
        Intent iLaunch = new Intent(getService(), LaunchActivity.class);
        // clear any activities above an existing LaunchActivity
        iLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id doubles as the request code, and FLAG_ONE_SHOT lets this launch
        // PendingIntent be sent only once.
        PendingIntent piLaunch = PendingIntent.getActivity(getService(),NotificationUtility.NotificationId.ALEXA_FIND_MY_PHONE.getId(),iLaunch,PendingIntent.FLAG_ONE_SHOT);
        Intent stopIntent = new Intent(getService(), TrackrService.class);
        stopIntent.setAction("com.tallelor.trackr.action.stopringingphone");
        // The stop action is delivered to TrackrService as a service start carrying the action
        // string above.
        PendingIntent piStopRinging = PendingIntent.getService(getService(), 0, stopIntent, 0);
        NotificationUtility.postNotification(TrackrApp.getAppContext(),
                NotificationUtility.NotificationId.ALEXA_FIND_MY_PHONE,
                getService().getString(R.string.trackr),
                str != null ? str : "",
                null, null, piLaunch, piStopRinging, null, null, 0);
        // call super for ringing
        return super.startAlert(promptArrivedMessage);
    }

    @Override
    void stopAlert() {
        // remove the notification, then stop the ringer
        NotificationUtility.cancelNotification(TrackrApp.getAppContext(),
                NotificationUtility.NotificationId.ALEXA_FIND_MY_PHONE);
        super.stopAlert();
    }
}
