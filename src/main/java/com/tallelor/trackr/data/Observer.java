/*
 * Base class that ties a subclass's chosen URI to a ContentObserver. start registers it and stop
 * unregisters it, and every change notification is passed to onChangeObserved.
 */
package com.tallelor.trackr.data;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public abstract class Observer {
    private ContentResolver contentResolver;
    private ImplObserver observer;

    /**
     * Does nothing while already started, so repeated calls never register a second observer.
     * Being synchronized keeps start and stop from interleaving.
     */
    public final synchronized void start(Persistor persistor, Handler handler) {
        if (observer == null) {
            observer = new ImplObserver(handler);
            contentResolver = persistor.getContext().getContentResolver();
            // With notifyForDescendants set to false, changes on child URIs do not trigger the
            // observer.
            contentResolver.registerContentObserver(getObservedUri(persistor), false, observer);
        }
    }

    public final synchronized void stop() {
        if (observer != null) {
            contentResolver.unregisterContentObserver(observer);
            observer = null;
            // Clearing both fields lets a later start register again.
            contentResolver = null;
        }
    }

    protected abstract Uri getObservedUri(Persistor persistor);
    protected abstract void onChangeObserved();

    private class ImplObserver extends ContentObserver {
        public ImplObserver(Handler handler) {
            super(handler);
        }

        /**
         * Both onChange overloads ignore their arguments and end up in the same callback. They run
         * on the handler given to start.
         */
        @Override
        public void onChange(boolean selfChange) {
            onChangeObserved();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            onChangeObserved();
        }
    }
}
