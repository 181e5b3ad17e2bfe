/*
 * Receives GCM push messages and turns each one into a local action: a notification, a
 * TrackrService command, a data sync or a token check. onMessageReceived drops a message unless it
 * has a push type, a user is signed in and that user has accepted the terms of service. It then
 * sends the message by type to one handler. The handlers share the injected preferences, and the
 * lost-item and low-battery paths draw PendingIntent request codes from the stored notification
 * count. Injection in onCreate must finish before any message is handled.
 */
package com.tallelor.itemtracker.service.GCM

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.google.android.gms.gcm.GcmListenerService
import com.google.android.gms.iid.InstanceID
import com.tallelor.common.DaggerAndroid
import com.tallelor.common.Log
import com.tallelor.common.NotificationUtility
import com.tallelor.common.TrackrApp
import com.tallelor.common.utilities.ServiceUtils
import com.tallelor.itemtracker.ItemtrackerApplication
import com.tallelor.itemtracker.R
import com.tallelor.itemtracker.activity.LaunchActivity
import com.tallelor.itemtracker.activity.home.HomeActivity
import com.tallelor.itemtracker.crowd.CrowdClient
import com.tallelor.itemtracker.provider.PhSyncService
import com.tallelor.trackr.TrackrItem
import com.tallelor.trackr.TrackrService
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference
import com.tallelor.trackr.data.preferences.NotificationCountPreference
import com.tallelor.trackr.data.preferences.TosPreference

import java.io.IOException
import java.net.HttpURLConnection

import javax.inject.Inject

class GCMListenerService : GcmListenerService() {

    /**
     * The three preferences are injected in onCreate. Reading any of them before injection throws
     * UninitializedPropertyAccessException, because they are lateinit.
     */
    @Inject
    lateinit var gcmRegistration: GCMRegistrationPreference
    @Inject
    lateinit var tosAcceptancePreference: TosPreference
    @Inject
    lateinit var notificationCount: NotificationCountPreference

    // Returns the current count and then advances it, so every pending intent gets its own request code
    private val andThenIncrementNotificationCount: Int
        get() = notificationCount.count.also { notificationCount.incrementCount() }

    override fun onCreate() {
        // Injection runs before super.onCreate so that the preference fields are set before the
        // base service can start delivering messages.
        DaggerAndroid.inject(this)
        super.onCreate()
    }

    override fun onMessageReceived(from: String?, data: Bundle?) {
        // The push type is read from the bundle. Messages without one are ignored below.
        val pushType = data!!.getString(KEY_PUSH_TYPE)
        val user = TrackrUser.getCurrentUser(this)
        if (pushType == null) {
            return
        }
        if (user == null) {
            return
        }
        val userProfile = user.name

        // Terms acceptance is stored per profile name, so a user who has not accepted gets no push
        // handling at all. These checks come before logging, so ignored messages are never logged.
        if (!tosAcceptancePreference.hasUserAcceptedTos(userProfile)) {
            return
        }
        if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
            Log.i(LOG_TAG, "onMessageReceived" + data.toString())
        }

        // The type is uppercased before matching, so "lowBattery" and "LOWBATTERY" both reach
        // lowBatteryMessage. An unmatched type is only logged as a warning.
        when (pushType.toUpperCase()) {
            ALEXA_PUSH_ID_ALEXA_FMP -> alexaFMP(data)
            ALEXA_MESSAGE -> alexaMessage(data)
            ALEXA_PUSH_ID_ALEXA_SMP -> alexaSMP()
            LOW_BATTERY -> lowBatteryMessage(data)
            LOST_ITEM -> lostItemMessage(data)
            LOG_OUT -> logoutMessage(data)
            else -> Log.w(LOG_TAG, "Received unknown pushType: $pushType, data: $data")
        }
    }

    fun alexaFMP(data: Bundle) {
        // Long.valueOf throws NumberFormatException if the timeStamp entry is missing or not
        // numeric.
        val timeStamp = java.lang.Long.valueOf(data.getString(KEY_TIME_STAMP))

        val instanceId = InstanceID.getInstance(this)
        var token: String? = null
        // If getToken throws IOException, token stays null and verifyTimeStamp is still called
        // with it.
        try {
            token = instanceId.getToken(
                    ItemtrackerApplication.TRACKR_GOOGLE_SERVICES_PROJECT_NUMBER,
                    "GCM",
                    null)
        } catch (ioe: IOException) {
            Log.w(LOG_TAG, "Unable to get GCM token")
        }

        // Only an HTTP 200 answer goes on. Any other code posts nothing and does not ring the
        // phone.
        val responseCode = CrowdClient.verifyTimeStamp(token, timeStamp)
        if (responseCode == HttpURLConnection.HTTP_OK) {
            val launchActivityIntent = Intent(this, LaunchActivity::class.java)
            launchActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The notification id doubles as the request code. FLAG_ONE_SHOT lets this content
            // intent fire once.
            val contentIntent = PendingIntent.getActivity(this,
                    NotificationUtility.NotificationId.ALEXA_FIND_MY_PHONE.id,
                    launchActivityIntent,
                    PendingIntent.FLAG_ONE_SHOT)
            val intent = Intent(this,
                    TrackrService::class.java)
            intent.action = "com.tallelor.trackr.action.stopringingphone"

            // This PendingIntent sends the stopringingphone action to TrackrService, the same
            // action alexaSMP sends. It is passed to postNotification next to the content intent.
            val stopRingingIntent = PendingIntent.getService(this, 0,
                    intent, 0)

            val message = data.getString(KEY_MESSAGE)
            // A missing message becomes an empty string, both here and in alexaMessage.
            NotificationUtility.postNotification(TrackrApp.getAppContext()!!,
                    NotificationUtility.NotificationId.ALEXA_FIND_MY_PHONE,
                    getString(R.string.trackr),
                    message ?: "",
                    null,
                    null,
                    contentIntent,
                    stopRingingIntent,
                    null,
                    null,
                    0)

            // start the Trackr service in the background to ring the phone
            val ringPhoneAsyncIntent = Intent(this, TrackrService::class.java)
            // The ring command is started after the notification is posted. The push message goes
            // along under EXTRA_MESSAGE.
            ringPhoneAsyncIntent.action = "com.tallelor.trackr.action.ringphoneviaalexa"
            ringPhoneAsyncIntent.putExtra(EXTRA_MESSAGE, message)
            ServiceUtils.startService(this, ringPhoneAsyncIntent)
        }
    }

    /**
     * Stops ringing from a push, without the timestamp verification that alexaFMP needs before it
     * starts ringing.
     */
    fun alexaSMP() {
        val stopRingingPhoneAsyncIntent =
                Intent(this, TrackrService::class.java)
        stopRingingPhoneAsyncIntent.action =
                "com.tallelor.trackr.action.stopringingphone"
        ServiceUtils.startService(this, stopRingingPhoneAsyncIntent)
    }

    /**
     * Posts a plain notification with the push text and no intents or actions, at priority 0.
     */
    private fun alexaMessage(data: Bundle) {
        val message = data.getString(KEY_MESSAGE)
        NotificationUtility.postNotification(TrackrApp.getAppContext()!!,
                NotificationUtility.NotificationId.ALEXA_MESSAGE,
                getString(R.string.trackr),
                message ?: "",
                null,
                null,
                null,
                null,
                null,
                null,
                0)
    }


    private fun lowBatteryMessage(data: Bundle) {
        // The sync is requested before any validation, so it runs even when the push is later
        // dropped as empty or not owned.
        PhSyncService.syncImmediately(applicationContext)

        val trackrId = data.getString(TRACKR_ID)
        val message = data.getString(KEY_MESSAGE)

        // TextUtils.isEmpty treats null and "" alike, so either missing field ends the handler.
        if (TextUtils.isEmpty(trackrId) || TextUtils.isEmpty(message)) {
            return
        }

        // The push carries a Trackr id, but items are looked up by the address converted from it.
        // The notification is only posted to the item's owner.
        val item = TrackrItem.getTrackrItem(TrackrItem.convertTrackrIdToAddress(trackrId))
        if (item == null || !item.isOwner(TrackrUser.getCurrentUser(this))) {
            return
        }

        // The notifications-enabled preference gates only the notification, not the sync above.
        if (gcmRegistration.areNotificationsEnabled()) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.action = "com.tallelor.itemtracker.action.requestselectitem"
            intent.putExtra("com.tallelor.itemtracker.extra.item", item)
            intent.putExtra(LOW_BATTERY, item.trackrId)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The request code comes from the counter getter, so each push gets a distinct
            // PendingIntent. FLAG_CANCEL_CURRENT then only replaces an intent with the same code.
            val pIntent = PendingIntent.getActivity(this,
                    andThenIncrementNotificationCount,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT)
            // The tag comes from trackrId, so low-battery notifications for different items carry
            // different tags under the same LOW_BATTERY id.
            NotificationUtility.postNotification(TrackrApp.getAppContext()!!,
                    NotificationUtility.NotificationId.LOW_BATTERY,
                    NotificationUtility.getLowBatteryAlertTag(trackrId),
                    getString(R.string.trackr),
                    message!!,
                    message,
                    item.icon.resourceIdGreen,
                    pIntent,
                    null,
                    null,
                    null,
                    NotificationCompat.PRIORITY_HIGH)
        }
    }

    private fun lostItemMessage(data: Bundle) {
        val trackrId = data.getString(TRACKR_ID)
        val message = data.getString(KEY_MESSAGE)

        if (TextUtils.isEmpty(trackrId) || TextUtils.isEmpty(message)) {
            Log.w(LOG_TAG, "Unable to parse lost item push type")
            return
        }

        val item = TrackrItem.getTrackrItem(TrackrItem.convertTrackrIdToAddress(trackrId))
        // The item must still be flagged lost. A push for an item already marked found is dropped
        // silently.
        if (item == null || !item.isLost
                || !item.isOwner(TrackrUser.getCurrentUser(this))) {
            return
        }

        if (gcmRegistration.areNotificationsEnabled()) {
            val intent = Intent(this, HomeActivity::class.java)
            // Tapping the notification opens HomeActivity with the lost-item-found action, while
            // the map action below uses the select-item action.
            intent.action = "com.tallelor.itemtracker.activity.home.map.MapFragment.showLostItemFoundDialog"
            intent.putExtra("com.tallelor.trackr.extra.trackritem", item)
            intent.putExtra(LOST_ITEM, item.getTrackrId())
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // This call and the two later ones each read and advance the counter in turn. If
            // incrementCount adds one, a count of 7 gives request codes 7, 8 and 9 to the tap, map
            // and mark-found intents.
            val pIntent = PendingIntent.getActivity(this,
                    andThenIncrementNotificationCount,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT)

            val mapIntent = Intent(this, HomeActivity::class.java)
            mapIntent.action = "com.tallelor.itemtracker.action.requestselectitem"
            mapIntent.putExtra("com.tallelor.itemtracker.extra.item", item)
            mapIntent.putExtra(LOST_ITEM, item.getTrackrId())
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val mapPendingIntent = PendingIntent.getActivity(this,
                    andThenIncrementNotificationCount,
                    mapIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT)
            val seeLocationAction = NotificationCompat.Action(
                    R.drawable.ic_mapicon,
                    getString(R.string.see_map_location),
                    mapPendingIntent)

            // Mark found goes to TrackrService, not an activity, so the action works without
            // opening the app.
            val markFoundIntent = Intent(this, TrackrService::class.java)
            markFoundIntent.action = "com.tallelor.trackr.action.stoplostnotificationsforitem"
            markFoundIntent.putExtra("com.tallelor.trackr.extra.trackritem", item)
            val markFoundPendingIntent = PendingIntent.getService(
                    this,
                    andThenIncrementNotificationCount,
                    markFoundIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT)
            val markFoundAction = NotificationCompat.Action(
                    R.drawable.ic_done,
                    getString(R.string.mark_found),
                    markFoundPendingIntent)

            // Any earlier spotted notification for this item, matched by the same id and tag, is
            // cancelled before the new one is posted.
            NotificationUtility.cancelNotification(
                    this,
                    NotificationUtility.NotificationId.LOST_ITEM_FOUND,
                    NotificationUtility.getLostItemTag(item.getTrackrId()))
            // The same formatted item_spotted_message string is passed for both text arguments.
            NotificationUtility.postNotification(
                    this@GCMListenerService,
                    NotificationUtility.NotificationId.LOST_ITEM_FOUND,
                    NotificationUtility.getLostItemTag(item.getTrackrId()),
                    getString(R.string.your_item_was_spotted),
                    getString(R.string.item_spotted_message,
                            item.name),
                    getString(R.string.item_spotted_message,
                            item.name),
                    item.icon.resourceIdGreen,
                    pIntent,
                    null,
                    seeLocationAction,
                    markFoundAction,
                    NotificationCompat.PRIORITY_HIGH)
        }
    }

    /**
     * A logout push does not sign the user out here. It asks the application to check the user's
     * token asynchronously.
     */
    private fun logoutMessage(data: Bundle) {
        val message = data.getString(KEY_MESSAGE)
        (applicationContext as ItemtrackerApplication).requestVerifyIfUserTokenIsValidAsync()
    }

    companion object {
        const val LOG_TAG = "GCMListenerService"

        /**
         * Extra key under which alexaFMP hands the push message to TrackrService.
         */
        const val EXTRA_MESSAGE = "com.tallelor.itemtracker.service.GCM.GCMListenerService.extra_message"
        const val KEY_MESSAGE = "message"
        const val KEY_PUSH_TYPE = "pushType"
        const val KEY_TIME_STAMP = "timeStamp"

        /**
         * Push type values are compared against the uppercased push type, so they must stay
         * uppercase to ever match.
         */
        const val ALEXA_PUSH_ID_ALEXA_FMP = "ALEXAFMP"
        const val ALEXA_PUSH_ID_ALEXA_SMP = "ALEXASMP"
        const val ALEXA_MESSAGE = "MESSAGE"
        const val LOW_BATTERY = "LOWBATTERY"
        const val LOST_ITEM = "LOSTITEM"
        const val LOG_OUT = "LOGOUT"
        /**
         * Bundle key for the item id in LOWBATTERY and LOSTITEM pushes. LOW_BATTERY and LOST_ITEM
         * also serve as extra keys on the HomeActivity intents.
         */
        const val TRACKR_ID = "trackerID"
    }
}
