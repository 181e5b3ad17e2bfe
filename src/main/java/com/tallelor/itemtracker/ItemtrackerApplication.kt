/*
 * Bootstraps the app process and keeps the signed-in account honest. onCreate builds the
 * dependency graph and injects preferences, then sets up crash reporting, the default account,
 * lifecycle tracking, background jobs, receivers, shake-to-feedback and the help-desk SDK. The
 * class registers itself as a lifecycle listener, so each return to the foreground re-checks on a
 * background thread whether the stored account still exists on the server. If the server says it
 * does not, the user is logged out: the stored user is deleted, the daily terms job is cancelled,
 * item tracking stops and, while visible, the app restarts at the launch screen.
 */
package com.tallelor.itemtracker

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.evernote.android.job.JobManager
import com.linkedin.android.shaky.Shaky
import com.tallelor.common.DaggerAndroid
import com.tallelor.common.Log
import com.tallelor.common.NotificationUtility
import com.tallelor.common.TopExceptionHandler
import com.tallelor.common.TrackrApp
import com.tallelor.common.TrackrLifeCycleCallbacks
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService
import com.tallelor.itemtracker.activity.LaunchActivity
import com.tallelor.itemtracker.crowd.CrowdBroadcastReceiver
import com.tallelor.itemtracker.crowd.CrowdClient
import com.tallelor.itemtracker.crowd.response.UserTokenResponse
import com.tallelor.itemtracker.dialog.tos.TosCheckDailyJob
import com.tallelor.itemtracker.dialog.tos.TosCheckerUtil
import com.tallelor.trackr.TrackrReceiver
import com.tallelor.trackr.TrackrServiceClient
import com.tallelor.trackr.TrackrUser
import com.tallelor.trackr.data.preferences.ShakeToSendFeedbackPreference
import com.tallelor.trackr.data.preferences.TosPreference
import com.tallelor.trackr.data.preferences.migration.PreferenceMigrator
import com.tallelor.trackr.data.preferences.migration.PreferenceMigratorJob
import com.tallelor.trackr.jobs.TrackrJobCreator
import com.tallelor.utility.feedback.TrackrShakeDelegate
import com.zendesk.sdk.model.access.AnonymousIdentity
import com.zendesk.sdk.model.access.Identity
import com.zendesk.sdk.network.impl.ZendeskConfig
import io.fabric.sdk.android.Fabric
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Foreground and background callbacks arrive through TrackrLifeCycleCallbacks once onCreate has
 * added this instance as a listener.
 */
open class ItemtrackerApplication : MultiDexApplication(), TrackrLifeCycleCallbacks.Listener {
    /**
     * Holds the subscription from the latest token check; each new check overwrites it, and the
     * chain's doFinally disposes whatever it holds when a check ends.
     */
    private var eventLogoutDisposable: Disposable? = null
    /**
     * Stays null until onCreate creates it; its enabled state is seeded from
     * shakeToSendFeedbackPreference.
     */
    var shakeDelegate: TrackrShakeDelegate? = null

    /**
     * Filled by inject() in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var shakeToSendFeedbackPreference: ShakeToSendFeedbackPreference

    @Inject
    lateinit var tosAcceptancePreference: TosPreference

    /**
     * Runs on every transition to the foreground; the cast below means the foreground activity
     * must be an AppCompatActivity or a ClassCastException is thrown.
     */
    override fun onBecameForeground(activity: Activity) {
        requestVerifyIfUserTokenIsValidAsync()
        if (!TosCheckerUtil.isTosAcceptedForegroundCheck(
                tosAcceptancePreference,
                activity as AppCompatActivity,
                null
            )
        ) {
        }
    }

    /**
     * Open so a subclass can replace the injection step; it is only called after createGraph has
     * built the graph.
     */
    open fun inject() {
        DaggerAndroid.inject(this)
    }

    override fun onBecameBackground() {

    }

    override fun onCreate() {
        super.onCreate()
        TrackrApp.setAppContext(this)

        // The graph must exist before inject(), and inject() must run before anything reads the
        // injected preferences, such as the shake setting further down.
        DaggerAndroid.createGraph(TrackRModule(this))
        inject()

        // Replaces the class-name default held in PACKAGE_NAME with the real package name.
        PACKAGE_NAME = applicationContext.packageName
        // Runs after injection, so overrides can rely on injected fields.
        initForBuildType()

        Thread.setDefaultUncaughtExceptionHandler(
            TopExceptionHandler()
        )

        Fabric.with(this, Crashlytics())

        PhCrowdAuthenticatorService.registerDefaultAccount(this)

        TrackrLifeCycleCallbacks.init(this)
        TrackrLifeCycleCallbacks.get().addListener(this)

        // The job creator has to be attached before any job is scheduled, including the migration
        // fallback and initJobs below.
        JobManager.create(this).addJobCreator(TrackrJobCreator())
        // A RuntimeException during migration does not stop startup; the migration is retried
        // later as a scheduled job.
        try {
            PreferenceMigrator(this).migrate()
        } catch (e: RuntimeException) {
            PreferenceMigratorJob.scheduleJob()
        }
        initJobs()
        TrackrReceiver.selfRegister()
        CrowdBroadcastReceiver.selfRegister()
        shakeDelegate = TrackrShakeDelegate("bugreports@itemfinder.example")
        // Shaky gets the delegate unconditionally; the stored preference then decides whether
        // shaking actually triggers feedback.
        Shaky.with(this, shakeDelegate!!)
        shakeDelegate?.setIsEnabled(shakeToSendFeedbackPreference.isEnabled)


        ZendeskConfig.INSTANCE.init(
            this,
            ZENDESK_URL,
            resources.getString(R.string.zendesk_application_id),
            resources.getString(R.string.zendesk_oauth_client_id)
        )

        // An anonymous identity means help-desk requests carry no user details.
        val identity: Identity = AnonymousIdentity.Builder().build()
        ZendeskConfig.INSTANCE.setIdentity(identity)

    }


    private fun initJobs() {
        // The daily terms check is scheduled only when a user is signed in. logOutUser cancels it
        // after removing a user.
        if (TrackrUser.getCurrentUser(this) != null) {
            TosCheckDailyJob.schedule()
        }
    }


    /**
     * defer postpones verifyUserTokenIsValid until subscription, so its blocking network call runs
     * on the io scheduler rather than the caller's thread, and completion is observed on the main
     * thread. Any exception from the check reaches onError and is only logged, leaving the user
     * signed in.
     */
    fun requestVerifyIfUserTokenIsValidAsync() {
        val observable = Observable.defer {
            verifyUserTokenIsValid()
            Observable.just(Unit)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { eventLogoutDisposable?.dispose() }

        eventLogoutDisposable =
                observable.subscribeBy(
                    onError = { error ->
                        Log.w(
                            TAG,
                            "Was unable to delete account from account manager",
                            error.fillInStackTrace()
                        )
                    },
                    onComplete = {
                        if (Log.isLoggable(TAG, Log.VERBOSE)) {
                            Log.v(
                                TAG,
                                "requestVerifyIfUserTokenIsValidAsync() onComplete"
                            )
                        }
                    }
                )
    }


    /**
     * Logs the current user out and posts a notification if the server reports
     * that the stored account no longer exists.
     */
    private fun verifyUserTokenIsValid() {
        val am = AccountManager.get(this)
        val user = TrackrUser.getCurrentUser(this)
        if (user != null) {
            val account = user.account
            if (account != null) {
                if (am != null) {
                    val password = am.getPassword(account)
                    // A missing or empty saved password skips the server call, and the user stays
                    // signed in.
                    if (password != null && !password.isEmpty()) {
                        // Blocking call; it is reached only through
                        // requestVerifyIfUserTokenIsValidAsync, which keeps it off the main
                        // thread.
                        val response: UserTokenResponse = CrowdClient.getUserToken(account.name, password)
                        // Only a response flagged as a nonexistent user triggers logout; every
                        // other response leaves the account untouched.
                        if (response.isUnexistingUser) {
                            logOutUser()
                            // Needs the context set by TrackrApp.setAppContext in onCreate; the !!
                            // throws if it is missing.
                            NotificationUtility.postNotification(
                                TrackrApp.getAppContext()!!,
                                NotificationUtility.NotificationId.LOG_OUT,
                                getString(R.string.login_failed),
                                getString(R.string.crowd_login_no_user),
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                0
                            )
                        }
                    } else {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(
                                TAG,
                                "User, " + account.name + ", has wrong/cleared password."
                            )
                        }
                    }
                } else {
                    Log.w(TAG, "AccountManager is null in getAuthToken for verifyUserTokenIsValid()")
                }
            }
        }
    }

    /**
     * Called from the token check on the io thread. The new activity is started from the
     * application context, which requires FLAG_ACTIVITY_NEW_TASK, and FLAG_ACTIVITY_CLEAR_TASK
     * drops the existing back stack so signed-in screens cannot be returned to.
     */
    private fun logOutUser() {
        val currentUser = TrackrUser.getCurrentUser(applicationContext)
        if (currentUser != null) {
            currentUser.delete(applicationContext)
            TosCheckDailyJob.cancelJob()
            TrackrServiceClient.requestStopTrackingAllItemsOnClient(applicationContext)
            // When the app is in the background, no screen is launched; the next normal start
            // takes over.
            if (TrackrLifeCycleCallbacks.get().isForeground) {
                val intent =
                    Intent(applicationContext, LaunchActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    /**
     * Empty hook here; called once from onCreate after injection.
     */
    open fun initForBuildType() {}

    companion object {
        const val TAG = "ItemTrackrApp"
        val URL_FAQ = "https://www.itemfinder.example/faq"
        val URL_STORE = "market://details?id=com.tallelor.itemtracker"
        @JvmField val URI_ORDER_MORE = Uri.parse("https://www.itemfinder.example/order/")
        @JvmField val URI_TRACKR_HOME = Uri.parse("https://www.itemfinder.example/")
        val CAMPAIGN = "utm_campaign"
        val TRACKR_GOOGLE_SERVICES_PROJECT_NUMBER = "YOUR_GOOGLE_PROJECT_NUMBER"
        private val ZENDESK_URL = "https://helpdesk.example"
        /**
         * Holds the class simple name until onCreate replaces it with the package name.
         */
        var PACKAGE_NAME = ItemtrackerApplication::class.simpleName.toString()
    }
}
