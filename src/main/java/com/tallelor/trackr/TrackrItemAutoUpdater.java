/*
 * Keeps one TrackrItem in sync by observing changes to it and copying matching updates into it
 * with refresh. start registers the observer and, unless a Handler was passed in, starts a
 * dedicated HandlerThread. getObserverHandler lazily builds a Handler on that thread's looper, or
 * returns the given one. stop unregisters, quits the thread and drops the handler. start and stop
 * are synchronized, and isStarted makes repeated calls of either do nothing.
 */
package com.tallelor.trackr;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.tallelor.common.Log;

class TrackrItemAutoUpdater implements TrackrItem.Observer {

    private static final String LOG_TAG = "TrackrItemAutoUpdater";
    private static final String THREAD_NAME = "TrackrItemUpdater";

    private boolean isStarted = false;
    private Handler handler;
    private HandlerThread handlerThread;
    private final TrackrItem item;
    /**
     * When set, it replaces the private thread and is restored by getObserverHandler after stop
     * clears handler.
     */
    private Handler constructorHandler;

    TrackrItemAutoUpdater(TrackrItem item) {
        this.item = item;
    }

    TrackrItemAutoUpdater(TrackrItem item, Handler constructorHandler) {
        this.item = item;
        this.constructorHandler = constructorHandler;
        this.handler = constructorHandler;
    }

    /**
     * Registration happens after the thread starts, so its looper exists if getObserverHandler is
     * called during registration.
     */
    public synchronized void start(Context context) {
        if (!isStarted) {
            Log.d(LOG_TAG, "Starting auto-update for " + item);

            // If the handler was provided via constructor, skip thread creation
            if (null == constructorHandler) {
                handlerThread = new HandlerThread(THREAD_NAME);
                handlerThread.start();
            }
            item.registerObserver(this, context);
            isStarted = true;
        }
    }

    public synchronized void stop() {
        if (isStarted) {
            Log.d(LOG_TAG, "Stopping auto-update for " + item);
            item.unregisterObserver(this);
            if (null != handlerThread) {
                handlerThread.quit();
            }
            // Clearing both lets a later start create a new thread and a new Handler for it.
            handlerThread = null;
            handler = null;
            isStarted = false;
        }
    }

    /**
     * Applies updates only for an item equal to the one this updater owns.
     */
    @Override
    public void onChange(TrackrItem item) {
        if (this.item.equals(item)) {
            Log.d(LOG_TAG, "onChange(" + item + ")");
            this.item.refresh(item);
        }
    }

    @Override
    public Handler getObserverHandler() {
        if (null == handler) {
            if (null != constructorHandler) {
                handler = constructorHandler;
            } else {
                // Needs start to have created the thread; it is built once and reused until stop
                // clears it.
                handler = new Handler(handlerThread.getLooper());
            }
        }
        return handler;
    }
}
