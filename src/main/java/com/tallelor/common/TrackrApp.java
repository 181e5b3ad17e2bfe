/*
 * Holds one process-wide application Context behind a weak reference and routes broadcast
 * registration, sending and unregistering through it, either system-wide through the Context or
 * in-process through LocalBroadcastManager. setAppContext must run before any other method,
 * because every helper calls methods on getAppContext() directly and would throw on a null
 * context.
 */
package com.tallelor.common;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import java.lang.ref.WeakReference;

public class TrackrApp {

    private static final String LOG_TAG = "TrackrApp";
    /**
     * Starts empty, so getAppContext returns null and logs an error until setAppContext stores a
     * context; being weak, the reference does not keep that context alive.
     */
    private static WeakReference<Context> context = new WeakReference<Context>(null);

    public static Context getAppContext() {
        Context ctx = context.get();
        if(ctx == null) {
            Log.e(LOG_TAG, "getAppContext(): Null Application Context detected. Check code immediately!");
        }
        return ctx;
    }

    /**
     * An application object always replaces the stored context, while a ContentProvider supplies
     * one only when none is held, so a provider's context lasts only until an application object
     * is passed; any other object type is ignored.
     */
    public static void setAppContext(Object object) {
        if(object instanceof MultiDexApplication) {
            context = new WeakReference<Context>(((MultiDexApplication) object).getApplicationContext());
        } else if(object instanceof ContentProvider) {
            // change context if app context is null: by design, we want our app context
            // to be set by the application class, not the register providers. Once set, all
            // Content Provider calls will be ignored.
            if(context.get() == null) {
                context = new WeakReference<Context>(((ContentProvider) object).getContext());
            }
        }
    }

    public static void registerGlobalReceiver(BroadcastReceiver receiver, String action)
    {
        getAppContext().registerReceiver(receiver, new IntentFilter(action));
    }

    public static void registerGlobalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        getAppContext().registerReceiver(receiver, filter);
    }

    public static void sendGlobalBroadcast(Intent intent)
    {
        getAppContext().sendBroadcast(intent);
    }

    public static void unregisterGlobalReceiver(BroadcastReceiver receiver)
    {
        getAppContext().unregisterReceiver(receiver);
    }

    /**
     * The local variants deliver only within this process through the LocalBroadcastManager for
     * the stored context, so a receiver must be unregistered through the same variant it was
     * registered with.
     */
    public static void registerLocalReceiver(BroadcastReceiver receiver, String action)
    {
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, new IntentFilter(action));
    }

    public static void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(receiver, filter);
    }

    public static void sendLocalBroadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    public static void unregisterLocalReceiver(BroadcastReceiver receiver)
    {
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(receiver);
    }
}
