/*
 * Tracks whether the app as a whole is in the foreground by counting activities that have been
 * started but not yet stopped. Going to the foreground is reported at once. Going to the
 * background is reported only after a delay, so a stop quickly followed by another start causes no
 * event. A single shared instance must first be created through init or one of the parameterised
 * get calls; registered listeners are then notified of each transition.
 */
package com.tallelor.common

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler

import java.util.concurrent.CopyOnWriteArrayList

open class TrackrLifeCycleCallbacks : Application.ActivityLifecycleCallbacks {
    companion object {
        val LOG_TAG = "Trackr"
        @SuppressLint("StaticFieldLeak")
        private var instance: TrackrLifeCycleCallbacks? = null
        /**
         * Milliseconds to wait after the last activity stops before the app is treated as
         * backgrounded.
         */
        val CHECK_DELAY: Long = 1000

        fun init(application: Application): TrackrLifeCycleCallbacks {
            if (instance == null) {
                instance = TrackrLifeCycleCallbacks()
                application.registerActivityLifecycleCallbacks(instance)
                Log.v(LOG_TAG, "Registered activity lifecycle callback")
            }
            return instance!!
        }

        fun get(application: Application): TrackrLifeCycleCallbacks? {
            if (instance == null) {
                init(application)
            }
            return instance
        }

        @Throws(Throwable::class)
        fun get(ctx: Context): TrackrLifeCycleCallbacks {
            if (instance == null) {
                val appContext = ctx.applicationContext
                if (appContext is Application) {
                    init(appContext)
                } else {
                    throw IllegalStateException("TrackrLifeCycleCallbacks is not initialised and cannot obtain the Application object")
                }
            }
            return instance!!
        }

        /**
         * Works only after an earlier parameterised init or get call; otherwise it throws.
         */
        fun get(): TrackrLifeCycleCallbacks {
            if (instance == null) {
                throw IllegalStateException(
                    "TrackrLifeCycleCallbacks is not initialised - invoke at least once with parameterised init/get"
                )
            }
            return instance!!
        }
    }

    var isForeground: Boolean = false
    /**
     * Holds the wall-clock time at which the app last came to the foreground, not a duration.
     */
    var timeSpentInForeground: Long = 0

    val isBackground: Boolean
        get() = !isForeground

    /**
     * Rises in onActivityStarted and falls in onActivityStopped. Switching activities keeps it at
     * 1 or more, because the new activity starts before the old one stops.
     */
    private var numberOfActivitiesStarted: Int = 0
    /**
     * The no-argument Handler posts to the looper of the thread that built this instance, so the
     * background check runs on that thread.
     */
    private val handler: Handler = Handler()
    private var check: Runnable? = null

    /**
     * Copy-on-write lets listeners be added or removed while an event is being delivered.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()

    interface Listener {
        fun onBecameForeground(activity: Activity)
        fun onBecameBackground()
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        // A start within CHECK_DELAY of the last stop cancels the pending check. During a
        // rotation, for example, the count goes 1, 0, 1, so no background event is sent.
        if (numberOfActivitiesStarted == 0 && check != null) handler.removeCallbacks(check!!)
        // isForeground stays true in that case, which stops a duplicate foreground event.
        if (numberOfActivitiesStarted == 0 && !isForeground) {
            isForeground = true
            timeSpentInForeground = System.currentTimeMillis()
            Log.v(LOG_TAG, "Trackr App has been brought to the foreground, time: $timeSpentInForeground")
            for (l in listeners) {
                try {
                    l.onBecameForeground(activity)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Listener threw exception!", e)
                }

            }
        }
        numberOfActivitiesStarted += 1
        Log.v(LOG_TAG, "Activity started, time: $timeSpentInForeground\nNumber of Activities in stack: $numberOfActivitiesStarted")
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        numberOfActivitiesStarted -= 1
        if (numberOfActivitiesStarted == 0) {
            // Only one check is kept pending at a time.
            if (check != null) handler.removeCallbacks(check!!)
            // Report the move to the background only after CHECK_DELAY has passed
            check = object : Runnable {
                override fun run() {
                    if (isForeground) {
                        isForeground = false
                        // The local value shadows the field. For example, a foreground start at
                        // 10000 and a run at 15000 give 5000 ms.
                        val timeSpentInForeground = System.currentTimeMillis() - timeSpentInForeground
                        Log.v(LOG_TAG, "Trackr App has been moved to the background after spending $timeSpentInForeground ms in foreground")
                        for (listener in listeners) {
                            try {
                                listener.onBecameBackground()
                            } catch (e: Exception) {
                                Log.e(LOG_TAG, "Listener threw exception!", e)
                            }

                        }
                    } else {
                        Log.i(LOG_TAG, "still foreground")
                    }
                }
            }
            handler.postDelayed(check!!, CHECK_DELAY)
        }
        Log.v(LOG_TAG, "Activity stopped, time: ${System.currentTimeMillis()}\nNumber of Activities in stack: $numberOfActivitiesStarted")
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }
}
