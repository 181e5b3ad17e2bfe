/*
 * Background task that fetches the tracked items from the service client, optionally refreshes
 * each item's cached last known location, and returns the items in the saved order. If the fetch
 * fails, items stays null; the sorter passes a null list through unchanged, so the task's result
 * is null. A task cancelled before it starts also returns null.
 */
package com.tallelor.itemtracker.utility;

import android.os.AsyncTask;
import android.os.RemoteException;

import com.tallelor.common.DaggerAndroid;
import com.tallelor.common.Log;
import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.TrackrServiceClient;
import com.tallelor.trackr.data.preferences.ItemOrderPreference;
import com.tallelor.utility.CollectionsUtil;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

/**
 * Asynchronous task that loads the tracked Trackr items and sorts them by the saved item order.
 */
public abstract class ItemLoader extends AsyncTask<Void, Void, List<TrackrItem>> {
    private final TrackrServiceClient trackrServiceClient;
    private final String logTag;
    @Inject
    ItemOrderPreference itemOrderPref;


    public ItemLoader(TrackrServiceClient trackrServiceClient, String logTag) {
        // Injection runs before anything else, so itemOrderPref is set before doInBackground can
        // use it.
        DaggerAndroid.inject(this);
        this.trackrServiceClient = trackrServiceClient;
        this.logTag = logTag;
    }

    @Override
    protected List<TrackrItem> doInBackground(Void... params) {
        if (isCancelled()) {
            return null;
        }

        List<TrackrItem> items = null;

        try {
            // get() can throw ExecutionException or InterruptedException. Both are caught below
            // along with RemoteException, and each of the three failures leaves items null.
            items = (List<TrackrItem>) CollectionsUtil.emptyIfNull(trackrServiceClient.getTrackedItems().get());
            if (shouldUpdateLastKnownLocation()) {
                for (TrackrItem item : items) {
                    // Cancellation is checked before each item, so a cancelled task stops
                    // refreshing locations but still goes on to sort and return the list.
                    if (isCancelled()) {
                        break;
                    }
                    item.updateCachedLastKnownLocation(trackrServiceClient);
                }//item
            }//if
        } catch (RemoteException e) {
            if (Log.isLoggable(logTag, android.util.Log.WARN)) {
                Log.w(logTag, "Failed to get tracked items: " + e.getMessage(), e);
            }
        } catch (ExecutionException ee) {
            if (Log.isLoggable(logTag, android.util.Log.WARN)) {
                Log.w(logTag, "Failed to get tracked items: " + ee.getMessage(), ee);
            }
        } catch (InterruptedException ie) {
            if (Log.isLoggable(logTag, android.util.Log.WARN)) {
                Log.w(logTag, "Failed to get tracked items: " + ie.getMessage(), ie);
            }
        }

        // When no order is saved yet, isSorted also stores the current one. Otherwise, with a
        // saved order [a, b] and items [b, a, c], the sizes differ, so sortItems returns [a, b, c]
        // and saves that order.
        if (!TrackrItemListSorter.isSorted(items, itemOrderPref)) {
            items = TrackrItemListSorter.sortItems(items, itemOrderPref);
        }

        return items;
    }

    /**
     * Returns false, so no location refresh happens unless a subclass overrides this.
     */
    public boolean shouldUpdateLastKnownLocation() {
        return false;
    }
}
