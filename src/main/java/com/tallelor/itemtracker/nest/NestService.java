/*
 * Keeps the stored structure settings in step with the live home/away feed. On start it looks up
 * the Nest account and requests that account's auth token on a private handler thread. run()
 * receives the token and authenticates a Firebase reference, onAuthSuccess subscribes to value
 * events at the root, and each onDataChange rebuilds the structure list and writes it through
 * NestPreferences.AlertSettings.set. Any failure along this chain stops the service, and
 * authentication errors also invalidate the cached token so that the next start asks the
 * authenticator again.
 */
package com.tallelor.itemtracker.nest;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.tallelor.itemtracker.account.NestAuthenticatorService;
import com.tallelor.common.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NestService extends Service implements AccountManagerCallback<Bundle>, Firebase.AuthListener, ValueEventListener {

    public static final String LOG_TAG = "NestService";

    public static final String THREAD_NAME = "NestService";

    private static final String NEST_BASE_URL = "https://developer-api.nest.com";

    /**
     * Thread whose looper receives the AccountManager callback; start() creates it and onDestroy()
     * quits it.
     */
    private HandlerThread handlerThread;

    /**
     * Guards against repeated onStartCommand calls launching a second token request on the same
     * instance.
     */
    private boolean isStarted = false;

    private Firebase firebase;

    /**
     * Kept after the token request so that deauthorize() can invalidate the same token; each run
     * of start() resets it to null.
     */
    private String accessToken;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (!isStarted) {
            isStarted = true;
            start();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which repeats
        // the token request and the subscription.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onDestroy()");
        }
        // Releases what start() and onAuthSuccess() set up; firebase stays null when no token was
        // ever obtained.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (firebase != null) {
            firebase.removeEventListener(this);
        }
    }

    private synchronized void start() {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "start()");
        }
        accessToken = null;
        Account account = NestAuthenticatorService.getNestAccount();
        if (account != null) {
            AccountManager accountManager = AccountManager.get(this);
            if (accountManager != null) {
                if (handlerThread != null) {
                    Log.w(LOG_TAG, "handlerThread is not null.  this shouldn't ever happen.");
                    handlerThread.quit();
                }
                handlerThread = new HandlerThread(THREAD_NAME);
                handlerThread.start();
                // The false flag means no notification is raised when the user must act first; in
                // that case the result lacks KEY_AUTHTOKEN and run() stops the service. The
                // callback runs on the handler thread's looper, not the main thread.
                accountManager.getAuthToken(account,
                        "nest.phone-halo.com",
                        null,
                        false,
                        this,
                        new Handler(handlerThread.getLooper()));
            }
        } else {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
                Log.d(LOG_TAG, "No nest user");
            }
            stopSelf();
        }
    }

    @Override
    public void run(AccountManagerFuture<Bundle> accountManagerFuture) {
        if (accountManagerFuture != null) {
            Bundle authTokenBundle;
            try {
                authTokenBundle = accountManagerFuture.getResult();
                Firebase.setAndroidContext(getApplicationContext());
                if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    accessToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if (!TextUtils.isEmpty(accessToken)) {
                        firebase = new Firebase(NEST_BASE_URL);
                        firebase.auth(accessToken, this);
                    } else {
                        Log.w(LOG_TAG, "Empty or null auth token");
                        stopSelf();
                    }
                } else {
                    Log.w(LOG_TAG, "No auth token included.");
                    stopSelf();
                }
            } catch (OperationCanceledException e) {
                Log.w(LOG_TAG, "Canceled getting Nest auth token", e);
                stopSelf();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Failed getting Nest auth token", e);
                stopSelf();
            } catch (AuthenticatorException e) {
                Log.w(LOG_TAG, "Authenticator didn't respond to get Nest auth token", e);
                stopSelf();
            }
        }
    }

    @Override
    public void onAuthError(FirebaseError firebaseError) {
        Log.w(LOG_TAG, "Firebase authentication error: " + firebaseError);
        switch (firebaseError.getCode()) {
            case -7: // invalid token
                Log.w(LOG_TAG, "Firebase token is invalid.");
                deauthorize();
                break;
            case -6: // expired token
                Log.w(LOG_TAG, "Firebase token expired.");
                deauthorize();
                break;
            default:
                Log.w(LOG_TAG, "Firebase error: " + firebaseError.getCode() + ", '" + firebaseError.getMessage() + "'");
                deauthorize();
                break;
        }
    }

    @Override
    public void onAuthSuccess(Object o) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "onAuthSuccess(" + o + ")");
        }
        firebase.addValueEventListener(this);
    }

    @Override
    public void onAuthRevoked(FirebaseError firebaseError) {
        Log.w(LOG_TAG, "Firebase authentication revoked.");
        deauthorize();
    }

    /**
     * Invalidating the cached token makes the next getAuthToken call go back to the authenticator
     * instead of reusing the rejected token.
     */
    private void deauthorize() {
        AccountManager am = AccountManager.get(this);
        am.invalidateAuthToken("nest.phone-halo.com", accessToken);
        stopSelf();
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            Log.v(LOG_TAG, "onDataChange(" + dataSnapshot.getValue() + ")");
        }
        DataSnapshot structuresSnapshot = dataSnapshot.child("structures");
        List<NestPreferences.AlertSettings.StructureSettings> oldStructuresSettings = NestPreferences.AlertSettings.get(this);
        List<NestPreferences.AlertSettings.StructureSettings> newStructureSettings = new ArrayList<>();
        for (DataSnapshot structureSnapshot : structuresSnapshot.getChildren()) {
            DataSnapshot nameSnapshot = structureSnapshot.child("name");
            if (nameSnapshot != null && nameSnapshot.getValue() != null) {
                NestPreferences.AlertSettings.StructureSettings structureSettings = new NestPreferences.AlertSettings.StructureSettings();
                structureSettings.id = structureSnapshot.getKey();
                structureSettings.structureName = nameSnapshot.getValue().toString();
                DataSnapshot awaySnapshot = structureSnapshot.child("away");
                Object awayValue = awaySnapshot.getValue();
                structureSettings.homeAwayStatus = awayValue != null ? awayValue.toString() : null;
                structureSettings.disableSeparationAlertWhenAtHome = true;
                // Copies the flag from the stored record with the same id, so the stored choice
                // survives each refresh while the name and status come from the feed.
                for (NestPreferences.AlertSettings.StructureSettings oldStructureSettings : oldStructuresSettings) {
                    if (structureSettings.id.equals(oldStructureSettings.id)) {
                        structureSettings.disableSeparationAlertWhenAtHome = oldStructureSettings.disableSeparationAlertWhenAtHome;
                    }
                }
                // Only structures with thermostats or smoke/CO alarms are kept. Any other stored
                // record, together with its flag, is dropped by the write below.
                if (structureSnapshot.child("thermostats").getValue() != null
                        || structureSnapshot.child("smoke_co_alarms").getValue() != null) {
                    newStructureSettings.add(structureSettings);
                }
            }
        }
        // This write broadcasts start or stop and resets the link-loss durations on every data
        // change.
        NestPreferences.AlertSettings.set(this, newStructureSettings);
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
            for (NestPreferences.AlertSettings.StructureSettings settings : newStructureSettings) {
                Log.v(LOG_TAG, "  " + settings.id + ": " + settings.structureName
                        + ", " + settings.homeAwayStatus
                        + ", disableAlerts: " + settings.disableSeparationAlertWhenAtHome);
            }
        }
    }

    @Override
    public void onCancelled(FirebaseError firebaseError) {
        Log.w(LOG_TAG, "onCancelled(" + firebaseError + ")");
        stopSelf();
    }
}
