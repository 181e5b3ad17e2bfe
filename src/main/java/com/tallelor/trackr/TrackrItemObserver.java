/*
 * Watches one TrackrItem for changes to its tracker row and for local alarm-update broadcasts, and
 * pushes refreshed data to registered observers. setItem resolves the tracker row into trackerUri.
 * registerObserver then starts a private handler thread, adds a ContentObserver when trackerUri
 * exists, and always registers the broadcast receiver. Both sources lead to
 * updateAndNotifyObservers. Removing the last observer tears all of this down, so setItem must run
 * before the first registerObserver for tracker row changes to be seen.
 */
package com.tallelor.trackr;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.tallelor.common.Log;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.provider.PhContract;

import java.util.HashSet;
import java.util.Set;

class TrackrItemObserver {
    public static final String LOG_TAG = "ItemObserver";
	public static final String THREAD_NAME_PREFIX = "tio_";
	private final String [] TRACKER_PROJECTION = new String []{"_id"};
	private Uri trackerUri;
	/**
	 * Read and written by the inner receiver's register and unregister so the local receiver is
	 * added at most once per cycle.
	 */
	private boolean isRegistered;
	private TrackrItem item;
	private Context context;
	private Handler handler;
	private HandlerThread handlerThread;
	private ItemObserver itemObserver;
	/**
	 * Going from empty to one observer sets up listening, and going back to empty tears it down;
	 * as a HashSet, an observer added twice is kept once.
	 */
	private final Set<TrackrItem.Observer> observers = new HashSet<TrackrItem.Observer>();
	private final TrackrItemDataUpdateReceiver trackrItemDataUpdateReceiver = new TrackrItemDataUpdateReceiver();

	/**
	 * Instances come only from getInstance, which returns a new object on each call.
	 */
	private TrackrItemObserver() {}
	
	public class TrackrItemDataUpdateReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            TrackrItem trackrItem = (TrackrItem) extras.get(TrackrItem.EXTRA_ITEM);
            // Copies the field to a local so the check and the post use one reference while
            // unregisterObserver may null the field.
            Handler h = handler;
            // Only broadcasts whose item equals the watched one trigger an update, and the work
            // runs on the handler thread.
            if (h != null && item != null && item.equals(trackrItem)) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAndNotifyObservers();
                    }
                });
            }
        }

		public synchronized void register(Context c) {
			if (!isRegistered) {
				isRegistered = true;
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("com.tallelor.trackr.alarmupdated");
				TrackrApp.registerLocalReceiver(trackrItemDataUpdateReceiver, intentFilter);
			}
		}

		public synchronized void unregister(Context c) {
			if (isRegistered) {
				isRegistered = false;
				TrackrApp.unregisterLocalReceiver(trackrItemDataUpdateReceiver);
			}
		}

	}

	private class ItemObserver extends ContentObserver {

		public ItemObserver(Handler handler) {
			super(handler);
		}

        @Override
        public void onChange(boolean selfChange, Uri uri) {
        	updateAndNotifyObservers();
        }
	}

	static TrackrItemObserver getInstance() {
		return new TrackrItemObserver();
	}

	/**
	 * Stores the item even when its tracker ID is empty or no row matches; in those cases
	 * trackerUri keeps whatever value it already had.
	 */
	public synchronized void setItem(TrackrItem trackrItem, Context context) {
		// Don't observe by tracker URI if there's an empty trackr ID
	    if (!TextUtils.isEmpty(trackrItem.getTrackrId())) {
    	    Cursor cursor = context.getContentResolver().query(PhContract.Tracker.CONTENT_URI, TRACKER_PROJECTION,
		        "trackerId=?", new String[] {trackrItem.getTrackrId()}, null);
    	    if (cursor != null) {
	    	    try {
	    		    if (cursor.moveToFirst()) {
				        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
				            Log.d(LOG_TAG, "setItem for id: " + cursor.getLong(0) + ": " + trackrItem);
				        }
	    			    // A tracker row with _id 42 gives the tracker content URI with /42
	    			    // appended.
	    			    trackerUri = ContentUris.withAppendedId(PhContract.Tracker.CONTENT_URI, cursor.getLong(0));
	    		    } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
	    			    Log.w(LOG_TAG, "Couldn't find a Tracker for TrackrItem: " + trackrItem);
                    }
                } finally {
                    cursor.close();
                }
    	    }
        }
		item = trackrItem;
	}

    public synchronized void registerObserver(TrackrItem.Observer obs, Context context) {
    	// The first observer sets up the handler thread, and the content observer when there is a
    	// tracker URI. Later observers share them. The broadcast receiver is registered whatever
    	// trackerUri is.
    	if (observers.isEmpty()) {
    		this.context = context;
    		// unregisterObserver clears the thread, so each new first observer starts a fresh
    		// thread.
    		if (handlerThread == null) {
    			handlerThread = new HandlerThread(getThreadName());
    			handlerThread.start();
    			handler = new Handler(handlerThread.getLooper());
    		}
    		if (trackerUri != null) {
    			itemObserver = new ItemObserver(handler);
    			// Passing true also reports changes to URIs below trackerUri.
    			this.context.getContentResolver().registerContentObserver(trackerUri, true, itemObserver);
    			if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
    				Log.d(LOG_TAG, "Registered contentObserver for " + trackerUri + " for item " + item);
    			}
    		} else {
    			Log.w(LOG_TAG, "No content observer because there is no trackerUri.  This could be because " +
    					"setItem hasn't been called or because this item doesn't have a global tracker ID");
    		}
    	}
    	trackrItemDataUpdateReceiver.register(context);
    	observers.add(obs);
    }

    public synchronized void unregisterObserver(TrackrItem.Observer obs) {
		// Teardown runs whenever the set is empty after removal, including when obs was never
		// registered.
		observers.remove(obs);
		if (observers.isEmpty()) {
			trackrItemDataUpdateReceiver.unregister(context);
			if (itemObserver != null) {
				context.getContentResolver().unregisterContentObserver(itemObserver);
				itemObserver = null;
			}
            if (handlerThread != null) {
                // quit stops the looper and drops tasks still queued on it.
                handlerThread.quit();
                handler = null;
	            handlerThread = null;
            }
            // Clearing context makes any later updateAndNotifyObservers call do nothing.
            context = null;
		}

    }
	
	private void updateAndNotifyObservers() {
        // Checked before taking the lock; null means the observer was torn down, so nothing is
        // posted.
        if (context != null) {
            synchronized (this) {
                // Notify observers
                for (final TrackrItem.Observer observer : observers) {
                    // An observer's own handler is preferred, and null falls back to the shared
                    // handler thread.
                    Handler h = observer.getObserverHandler();
                    if (h == null) {
                        h = handler;
                    }
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            if (item != null) {
                                // Each posted task re-reads the item by address and merges it into
                                // item before onChange, so with two observers the reload runs
                                // twice.
                                item.refresh(TrackrItem.getTrackrItem(item.getBluetoothAddress()));
                                observer.onChange(item);
                            }
                        }
                    });

                }
            }
        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "updateAndNotifyObservers called with null context - probably because there are no registered observers " +
                    "and the handler thread hasn't been totally shut down yet.");
        }
	}

	private static String getThreadName() {
		// Produces tio_ followed by milliseconds since boot, for example tio_123456.
		return THREAD_NAME_PREFIX + SystemClock.uptimeMillis();
	}
}
