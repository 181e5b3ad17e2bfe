/*
 * Drives the launch screen, which on every resume decides whether the user sees the start screen
 * with register, sign in and sign out options, or a splash that moves on to HomeActivity once
 * tracked items are known to exist. onResume binds the service client, starts the permission and
 * service intents, then either removes old accounts and draws the start screen or syncs and runs
 * CheckTrackedItemCountTask. That task either posts a delayed skipActivity or falls back to
 * showStartScreen. startScreenHasBeenShown and isRegistered are shared between onResume, onPause
 * and showStartScreen; the reload broadcast reruns the count task. Sign out runs through one or
 * two dialogs into LocalSignOutTask, which restarts this activity on success.
 */
package com.tallelor.itemtracker.activity

import android.accounts.AccountManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.gms.iid.InstanceID
import com.tallelor.common.ApiLevelHelper
import com.tallelor.common.DaggerAndroid
import com.tallelor.common.Log
import com.tallelor.common.PermissionChecker
import com.tallelor.common.TrackrApp
import com.tallelor.common.utilities.ServiceUtils
import com.tallelor.itemtracker.ItemtrackerApplication
import com.tallelor.itemtracker.R
import com.tallelor.itemtracker.activity.home.HomeActivity
import com.tallelor.itemtracker.activity.login.AccountLoginActivity
import com.tallelor.itemtracker.activity.login.SignOutTask
import com.tallelor.itemtracker.crowd.CrowdClient
import com.tallelor.itemtracker.dialog.TrackRAlertDialog
import com.tallelor.itemtracker.dialog.tos.TosCheckerUtil
import com.tallelor.itemtracker.provider.PhSyncService
import com.tallelor.itemtracker.service.GCM.VerifyAlexaIntentService
import com.tallelor.trackr.TrackrItem
import com.tallelor.trackr.TrackrService
import com.tallelor.trackr.TrackrServiceClient
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference
import com.tallelor.trackr.data.preferences.TosPreference
import com.tallelor.trackr.data.preferences.VersionCodePreference
import com.tallelor.utility.analytics.AnalyticsHelper

import java.io.IOException

import javax.inject.Inject

class LaunchActivity : AppCompatActivity() {

    companion object {

        val LOG_TAG = "LaunchActivity"
        val NOTIFICATION_PERMISSIONS_TAG = "notificationspermissions"

        /**
         * Read in onCreate; when true on API 23 and above, the permission screen is opened right
         * away.
         */
        val EXTRA_IS_FIRST_TIME = "isFirstTime"

    }

    @Inject
    lateinit var alexaRegistrationPref: AlexaRegistrationPreference
    @Inject
    lateinit var tosPreference: TosPreference
    @Inject
    lateinit var analyticsHelper: AnalyticsHelper
    @Inject
    lateinit var gcmRegistration: GCMRegistrationPreference
    @Inject
    lateinit var versionCodePref: VersionCodePreference


    private var alexaSignOutWarning: TrackRAlertDialog? = null
    private var signOutDialog: TrackRAlertDialog? = null
    /**
     * Holds at most one running count task; onResume, onPause and reloadReceiver cancel the old
     * one before replacing or dropping it.
     */
    private var checkTrackedItemCount: CheckTrackedItemCountTask? = null
    private var removeAlexaTask: RemoveAlexaTask? = null
    private var localSignOutTask: LocalSignOutTask? = null

    /**
     * True while reloadReceiver is registered; it keeps register and unregister paired between
     * showStartScreen and onPause.
     */
    private var isRegistered = false
    /**
     * Reset on every onResume so that showStartScreen builds the views at most once per resume.
     */
    private var startScreenHasBeenShown = false

    /**
     * Bound in onResume and unbound in onPause, and handed to LocalSignOutTask.
     */
    val trackrServiceClient = TrackrServiceClient()

    /**
     * Main-looper handler used only for the delayed skip, so onPause can drop the pending skip
     * with removeCallbacksAndMessages(null).
     */
    private val skipHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the @Inject fields are set before any lifecycle
        // callback reads them.
        DaggerAndroid.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        overridePendingTransition(R.anim.bottom_slide_up, R.anim.fadeout)
        intent?.let {
            if (it.getBooleanExtra(EXTRA_IS_FIRST_TIME, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(Intent(this, PermissionActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Must stay paired with the unbind in onPause.
        trackrServiceClient.bind(applicationContext)
        startScreenHasBeenShown = false

        // On API 23 and above, a missing location permission opens PermissionActivity on every
        // resume, on top of any launch made in onCreate.
        if (ApiLevelHelper.isAtLeast(Build.VERSION_CODES.M)) {
            if (!PermissionChecker.isLocationPermissionGranted(this)) {
                startActivity(Intent(this, PermissionActivity::class.java))
            }
        }
        // A stored alexa pin triggers a verification request to VerifyAlexaIntentService on each
        // resume.
        val currentAlexaPin = alexaRegistrationPref.getPin()
        if (currentAlexaPin.isNotEmpty()) {
            val verifyAlexaIntent = Intent(this, VerifyAlexaIntentService::class.java)
            verifyAlexaIntent.action = "com.tallelor.service.gcm.verifyalexaintentservice.action.verify"
            ServiceUtils.startService(this, verifyAlexaIntent)
        }

        // On each resume TrackrService is started with its stop-ringing-phone action.
        val trackrServiceIntent = Intent(this, TrackrService::class.java)
        trackrServiceIntent.action = "com.tallelor.trackr.action.stopringingphone"
        ServiceUtils.startService(this, trackrServiceIntent)

        // Must be read before setToCurrent at the end of onResume, or a new install could never be
        // detected.
        val noVersionCodeStored = versionCodePref.get() == VersionCodePreference.V0_NEW_USER
        val trackrUser = TrackrUser.getCurrentUser(applicationContext)
        val currentAlexaPref = alexaRegistrationPref.getPin()
        val isCurrentAlexaNull = currentAlexaPref.isEmpty()

        // A new install, or no signed-in user and no alexa pin, goes to the start screen. For
        // example, a user who has signed out but still has a pin takes the else branch and gets
        // the splash and item count check instead.
        if (noVersionCodeStored || (trackrUser == null && isCurrentAlexaNull)) {
            removeOldAccounts()
            showStartScreen()
        } else {
            // The splash stays up and the main view stays hidden until CheckTrackedItemCountTask
            // decides between skipping and showing the start screen.
            PhSyncService.syncImmediately(this)

            findViewById<FrameLayout>(R.id.splash_screen_layout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.act_launch_cl_main_view).visibility = View.GONE

            // Cancelling first means only the newest task can act, because onPostExecute returns
            // early when cancelled.
            checkTrackedItemCount?.cancel(true)
            checkTrackedItemCount = CheckTrackedItemCountTask()
            checkTrackedItemCount?.execute()
        }
        // Stores the current version code, so the next resume no longer counts as a new install.
        versionCodePref.setToCurrent()
    }

    override fun onPause() {
        // The count task, the pending delayed skip and the receiver are all dropped so that
        // nothing can navigate or redraw while the activity is paused.
        checkTrackedItemCount?.cancel(true)
        skipHandler.removeCallbacksAndMessages(null)
        if (isRegistered) {
            TrackrApp.unregisterLocalReceiver(reloadReceiver)
            isRegistered = false
        }
        trackrServiceClient.unbind(applicationContext)
        super.onPause()
    }

    override fun onStop() {
        // dismissAllowingStateLoss is used because onStop can run after the state has been saved,
        // when a plain dismiss is not allowed.
        signOutDialog?.dismissAllowingStateLoss()
        signOutDialog = null
        // Cancelling stops LocalSignOutTask.onPostExecute from restarting the activity or showing
        // a toast after the activity has stopped.
        localSignOutTask?.cancel(true)
        localSignOutTask = null
        super.onStop()
    }

    /**
     * Opens HomeActivity and finishes this activity only when the background TOS check passes;
     * otherwise the screen is left as it is.
     */
    internal fun skipActivity() {
        val context = this
        if (TosCheckerUtil.isTosAcceptedBackgroundCheck(tosPreference, context)) {
            // Skip onboarding steps and continue directly to the mainscreen.
            val homeScreenIntent = Intent(context, HomeActivity::class.java)
            startActivity(homeScreenIntent)
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            finish()
        }
    }

    /**
     * Shows the start screen once, with register and sign in options when no TRACKr user is signed in, and the
     * main and sign out buttons otherwise. The alexa view is only shown for a signed in user with an alexa pin.
     */
    private fun showStartScreen() {
        // Guards against a second build when reloadReceiver or a late count result calls this
        // again in the same resume.
        if (!startScreenHasBeenShown) {


            // The receiver is registered only once the start screen is visible, so a later
            // done-loading broadcast reruns the tracked item check and can still trigger the skip.
            if (!isRegistered) {
                val filter = IntentFilter("com.tallelor.itemtrackr.done_loading_items")
                TrackrApp.registerLocalReceiver(reloadReceiver, filter)
                isRegistered = true
            }

            findViewById<FrameLayout>(R.id.splash_screen_layout).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.act_launch_cl_main_view).visibility = View.VISIBLE

            val trackrUser = TrackrUser.getCurrentUser(applicationContext)
            val currentAlexaPin = alexaRegistrationPref.getPin()

            //if we have an alexa pin and a trackr user, show the connected view
            if (!currentAlexaPin.isEmpty() && trackrUser != null) {
                findViewById<LinearLayout>(R.id.act_launch_view_alexa).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.act_launch_view_alexa).visibility = View.GONE
            }

            // With no user, only the register and sign in container is visible; with a user, only
            // the main and sign out buttons are.
            if (trackrUser == null) {
                findViewById<LinearLayout>(R.id.act_launch_register_sign_in_container).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.act_launch_main_button).visibility = View.GONE
                findViewById<Button>(R.id.act_launch_button_signOut).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.act_launch_register_sign_in_container).visibility = View.GONE
                findViewById<Button>(R.id.act_launch_button_signOut).visibility = View.VISIBLE
                findViewById<AppCompatButton>(R.id.act_launch_main_button).visibility = View.VISIBLE
            }

            // The listeners are attached each time the screen is built, replacing any earlier ones
            // on the same views.
            findViewById<AppCompatButton>(R.id.act_launch_main_button).setOnClickListener {
                startActivity(Intent(this, ChooseDeviceActivity::class.java))
            }

            findViewById<LinearLayout>(R.id.act_launch_view_alexa).setOnClickListener {
                startActivity(Intent(this, AlexaSettingsActivity::class.java))
            }

            findViewById<Button>(R.id.act_launch_button_register).setOnClickListener {
                val loginScreenIntent = Intent(this, AccountLoginActivity::class.java)
                loginScreenIntent.putExtra("login_screen", AccountLoginActivity.AccountScreens.REGISTER.name)
                loginScreenIntent.putExtra("EXTRA_GO_TO_CHOOSE_DEVICE", true)
                // NO_HISTORY keeps the login screen out of the back stack once the user leaves it.
                loginScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                startActivity(loginScreenIntent)
            }

            findViewById<Button>(R.id.act_launch_button_signIn).setOnClickListener {
                val loginScreenIntent = Intent(this, AccountLoginActivity::class.java)
                loginScreenIntent.putExtra("login_screen", AccountLoginActivity.AccountScreens.LOGIN.name)
                loginScreenIntent.putExtra("EXTRA_GO_TO_CHOOSE_DEVICE", true)
                loginScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                startActivity(loginScreenIntent)
            }

            findViewById<Button>(R.id.act_launch_button_signOut).setOnClickListener {
                startSignOutDialog()
            }
            startScreenHasBeenShown = true
        }
    }

    /**
     * Remove any old accounts except the anonymous crowd tracker account, then reset the alexa registration
     */
    private fun removeOldAccounts() {
        val accountManager = AccountManager.get(this)
        // Each account of this type is removed except the one whose name matches the crowd tracker
        // name, compared without case.
        for (acc in accountManager.getAccountsByType("phone-halo.appspot.com")) {
            if (acc.name.equals("Anonymous Crowd Tracker", ignoreCase = true)) {
                continue
            }
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "Removing: " + acc.name)
            }
            // The removal is requested with no callback or handler, so its result is not checked
            // here.
            accountManager.removeAccount(acc, null, null)
        }
        // The alexa reset runs after the removal requests, in the background, whatever the account
        // count was, including zero.
        removeAlexaTask = RemoveAlexaTask()
        removeAlexaTask?.execute()
    }

    /**
     * Shows the sign out confirmation; it does nothing while the activity is finishing, and any
     * earlier dialog is dismissed first, so only one exists at a time.
     */
    private fun startSignOutDialog() {
        if (!isFinishing()) {
            if (signOutDialog != null) {
                signOutDialog?.dismiss()
                signOutDialog = null
            }
            signOutDialog = TrackRAlertDialog()
            signOutDialog?.run {
                setTitle(this@LaunchActivity.getString(R.string.sign_out))
                setMessage(this@LaunchActivity.getString(R.string.sign_out_message))

                // Yes goes through the alexa warning only when a registration exists; otherwise
                // sign out starts at once.
                setPositiveButton(this@LaunchActivity.getString(R.string.yes)) { _, _ ->
                    // if we're registered, warn user ONLY if we're registered. no other reason to do so.
                    if (alexaRegistrationPref.isRegistered()) {
                        startAlexaSignOutWarningDialog()
                    } else {
                        onConfirmSignOut()
                    }
                }
                setNegativeButton(this@LaunchActivity.getString(android.R.string.cancel)) { _, _ ->
                    signOutDialog?.let {
                        it.dismiss()
                        signOutDialog = null
                    }
                }
            }
            // Shown with a null tag through the support fragment manager, so the dialog is tied to
            // this activity's fragments.
            signOutDialog?.show(supportFragmentManager, null)
        }
    }

    /**
     * Ask the user if they really want to sign out of TRACKr if they first want to reset and wipe out all Alexa
     * registration
     */
    private fun startAlexaSignOutWarningDialog() {
        if (!isFinishing()) {
            // Same single-instance rule as the sign out dialog: an existing warning is dismissed
            // and cleared before a new one is built.
            if (alexaSignOutWarning != null) {
                alexaSignOutWarning?.dismiss()
                alexaSignOutWarning = null
            }
            alexaSignOutWarning = TrackRAlertDialog()
            alexaSignOutWarning?.run {
                setTitle(this@LaunchActivity.getString(R.string.sign_out))
                setMessage(this@LaunchActivity.getString(R.string.signing_out_alexa_warning))

                setPositiveButton(this@LaunchActivity.getString(R.string.yes)) { _, _ ->
                    onConfirmSignOut()
                }
                setNegativeButton(this@LaunchActivity.getString(android.R.string.cancel)) { _, _ ->
                    alexaSignOutWarning?.let {
                        it.dismiss()
                        alexaSignOutWarning = null
                    }
                }
            }
            alexaSignOutWarning?.show(supportFragmentManager, null)
        }
    }

    /**
     * Starts the sign out; it cancels any earlier sign out task so that only one result reaches
     * onSignOutCompleted.
     */
    internal fun onConfirmSignOut() {
        localSignOutTask?.cancel(true)
        localSignOutTask = null
        // The two false flags are shouldDisconnectTrackrUserFromDevice and
        // shouldRequestStopTrackingAllItems, so neither action is requested.
        localSignOutTask = LocalSignOutTask(LOG_TAG, applicationContext, trackrServiceClient, analyticsHelper,
                alexaRegistrationPref, false, false)
        localSignOutTask?.execute()
    }

    /**
     * Runs only after a successful LocalSignOutTask.
     */
    internal fun onSignOutCompleted() {
        //dismiss any dialogs we were showing
        signOutDialog?.dismiss()
        signOutDialog = null
        // Starting a new LaunchActivity and finishing this one makes the onResume checks run again
        // with the signed-out state.
        startActivity(Intent(this, LaunchActivity::class.java))
        finish()
    }

    /**
     * Decides in the background whether any peripheral is tracked, then either schedules the skip
     * or shows the start screen.
     */
    private inner class CheckTrackedItemCountTask : AsyncTask<Void, Void, Boolean>() {
        override fun doInBackground(vararg voids: Void): Boolean? {
            // Returns true when at least one peripheral is tracked: three tracked items give true,
            // zero gives false.
            return if (!isCancelled) TrackrItem.getTrackedPeripherals().size > 0 else false
        }

        /**
         * A cancelled task returns early, so a replaced or paused task never skips or redraws;
         * result is never null here, because doInBackground always returns a non-null value.
         */
        override fun onPostExecute(result: Boolean?) {
            if (isCancelled) {
                return
            }
            //skip the start screen if items are already tracked
            if (result!!) {
                // Keeps the splash up for 2000 ms before trying to skip. This callback is
                // cancelled by onPause.
                skipHandler.postDelayed(Runnable {
                    //check tos when skipping
                    skipActivity()
                }, 2000)
            } else {
                // With nothing tracked, the splash is replaced by the start screen.
                showStartScreen()
            }
        }
    }


    /**
     * Adds the UI result handling to SignOutTask; the seven constructor arguments are passed
     * through unchanged.
     */
    private inner class LocalSignOutTask (logTag: String,
                                          context: Context,
                                          serviceClient: TrackrServiceClient,
                                          analyticsHelper: AnalyticsHelper,
                                          alexaRegistrationPreference: AlexaRegistrationPreference,
                                          shouldDisconnectTrackrUserFromDevice: Boolean,
                                          shouldRequestStopTrackingAllItems: Boolean) : SignOutTask(logTag, context,
                                                                                                serviceClient,
                                                                                                analyticsHelper,
                                                                                                alexaRegistrationPreference,
                                                                                                shouldDisconnectTrackrUserFromDevice,
                                                                                                shouldRequestStopTrackingAllItems) {

        /**
         * super.onPostExecute runs first, and nothing else happens if the task was cancelled, for
         * example by onStop.
         */
        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)

            if (!isCancelled) {
                if (aBoolean!!) {
                    onSignOutCompleted()
                } else {
                    // The toast uses the application context, so showing it does not depend on the
                    // activity's window.
                    Toast.makeText(TrackrApp.getAppContext(), R.string.failed_to_sign_out, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Records a single analytics event, only after a reset that returned 200.
     */
    private fun sendUnpairAlexaAnalytics() {
        analyticsHelper.addEvent("Device State",
                "Disconnected",
                "alexa")
    }

    /**
     * Sends the GCM registration token to the TRACKR server to reset the alexa registration of this device
     */
    private inner class RemoveAlexaTask : AsyncTask<Void, Void, Int>() {
        /**
         * Returns the HTTP response code from the reset, 0 as the starting value, or -1 when the
         * task was cancelled before it started work.
         */
        override fun doInBackground(vararg voids: Void): Int? {
            var responseCode: Int? = 0
            if (!isCancelled) {
                val gcmRegID: String?
                val instanceID = InstanceID.getInstance(this@LaunchActivity)
                val authorizedEntity = ItemtrackerApplication.TRACKR_GOOGLE_SERVICES_PROJECT_NUMBER
                val scope = "GCM"
                // An IOException while getting the token is logged and turns the token into null;
                // the reset request is still sent with that null value.
                gcmRegID = try {
                    instanceID.getToken(authorizedEntity, scope, null)
                } catch (e: IOException) {
                    Log.w(LOG_TAG, "Could not get token instance")
                    null
                }

                // The response code is logged at verbose level and passed on to onPostExecute.
                responseCode = CrowdClient.resetAlexaIDFromDevice(gcmRegID)
                Log.v(LOG_TAG, "Token REST post response for Alexa is  " + responseCode)
            } else {
                responseCode = -1 // cancelled
            }

            return responseCode
        }

        /**
         * Only a 200 clears the stored pin and sends the analytics event. Any other code, such as
         * 0, -1 or 500, keeps the pin, so the next onResume still sees it.
         */
        override fun onPostExecute(response: Int?) {
            if (!isCancelled) {
                if (response != null) {
                    if (response == 200) {
                        sendUnpairAlexaAnalytics()
                        alexaRegistrationPref.setPin("")
                    }
                }
            }
        }
    }

    /**
     * Listens for the done-loading-items action while the start screen is up.
     */
    private val reloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if ("com.tallelor.itemtrackr.done_loading_items" == intent.action) {
                // Any running count task is replaced by a fresh one, so only the count taken after
                // loading finished is acted on.
                checkTrackedItemCount?.cancel(true)
                checkTrackedItemCount = CheckTrackedItemCountTask()
                checkTrackedItemCount?.execute()
            }
        }
    }
}
