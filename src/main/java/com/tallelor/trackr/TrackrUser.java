/*
 * Wraps one Android account and keeps weekly usage counters in that account's AccountManager user
 * data. It also handles account removal, password updates and blocking auth-token retrieval. Each
 * counter getter writes 0 under a missing key, runs the weekly reset check, then parses the stored
 * string, so any read can zero every counter. Increment methods go through those getters, write
 * the new value back and send a local broadcast for the account settings screen. getCurrentUser
 * builds an instance from the account saved in CurrentAccountPreference, and delete clears that
 * preference when it removes that account.
 */
package com.tallelor.trackr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.tallelor.common.Log;
import com.tallelor.common.NotificationUtility;
import com.tallelor.common.TrackrApp;
import com.tallelor.itemtracker.R;
import com.tallelor.trackr.data.preferences.CurrentAccountPreference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class TrackrUser {
    public static final String LOG_TAG = "TrackrUser";
    private static final String DEVICE_ALERT_COUNT = "deviceAlertCount";
    private static final String PHONE_ALERT_COUNT = "phoneAlertCount";
    private static final String SEPARATION_ALERT_COUNT = "separationAlertCount";
    private static final String CROWD_FOUND_ITEMS_COUNT = "crowdTrackedCount";
    private static final String USAGE_STATS_LAST_RESET = "lastReset";
    private static final int DEFAULT_COUNT = 0;
    /**
     * Evaluated once when the class loads, so getLastReset fills a missing or zero reset time with
     * the class-load time rather than the time of the call.
     */
    private static final long DEFAULT_TIME = System.currentTimeMillis();
    /**
     * 7 days x 24 h x 3600 s x 1000 ms = 604,800,000 ms, which fits in an int; shouldReset
     * compares elapsed milliseconds against it.
     */
    private static final int RESET_TIME = 604800000; // One week
    /**
     * Request code for the sign-in PendingIntent; with FLAG_UPDATE_CURRENT a matching pending
     * intent from an earlier failure is kept with its extras replaced.
     */
    private static final int REQUEST_CODE_AUTH = 2793;

    private final Account account;

    public static TrackrUser getCurrentUser(Context c) {
        CurrentAccountPreference currentAccountPreference = new CurrentAccountPreference(c);
        // Null when no account is stored, in which case getCurrentUser returns null and callers
        // must check for it.
        Account currentAccount = currentAccountPreference.get();
        if (currentAccount != null) {
            return new TrackrUser(currentAccount);
        } else {
            return null;
        }
    }

    public TrackrUser(Account account) {
        this.account = account;
    }

    public int getDeviceAlertCount(Context c) {
        // A missing key is seeded with 0 before the reset check, so Integer.parseInt below never
        // receives null for this key; the other three getters repeat the pattern.
        if (AccountManager.get(c).getUserData(account, DEVICE_ALERT_COUNT) == null) {
            AccountManager.get(c).setUserData(account, DEVICE_ALERT_COUNT, Integer.toString(DEFAULT_COUNT));
        }

        // If more than a week has passed, this zeroes all four counters and restamps the reset
        // time, so the value returned can be 0 even when a higher count was stored.
        shouldReset(c);

        return Integer.parseInt(AccountManager.get(c).getUserData(account, DEVICE_ALERT_COUNT));
    }

    public int getPhoneAlertCount(Context c) {
        if (AccountManager.get(c).getUserData(account, PHONE_ALERT_COUNT) == null) {
            AccountManager.get(c).setUserData(account, PHONE_ALERT_COUNT, Integer.toString(DEFAULT_COUNT));
        }

        shouldReset(c);

        return Integer.parseInt(AccountManager.get(c).getUserData(account, PHONE_ALERT_COUNT));
    }

    public int getSeparationAlertCount(Context c) {
        if (AccountManager.get(c).getUserData(account, SEPARATION_ALERT_COUNT) == null) {
            AccountManager.get(c).setUserData(account, SEPARATION_ALERT_COUNT, Integer.toString(DEFAULT_COUNT));
        }

        shouldReset(c);

        return Integer.parseInt(AccountManager.get(c).getUserData(account, SEPARATION_ALERT_COUNT));
    }

    public int getCrowdTrackedCount(Context c) {
        if(AccountManager.get(c).getUserData(account, CROWD_FOUND_ITEMS_COUNT) == null) {
            AccountManager.get(c).setUserData(account, CROWD_FOUND_ITEMS_COUNT, Integer.toString(DEFAULT_COUNT));
        }

        shouldReset(c);

        return Integer.parseInt(AccountManager.get(c).getUserData(account, CROWD_FOUND_ITEMS_COUNT));
    }

    private long getLastReset(Context c) {
        // A missing value or a stored 0 falls through and is replaced by DEFAULT_TIME, which is
        // also persisted so later calls read it back.
        if((AccountManager.get(c).getUserData(account, USAGE_STATS_LAST_RESET)) != null){
            long value = Long.parseLong(AccountManager.get(c).getUserData(account, USAGE_STATS_LAST_RESET));
            if (value != 0) {
                return value;
            }
        }
        AccountManager.get(c).setUserData(account, USAGE_STATS_LAST_RESET, Long.toString(DEFAULT_TIME));
        return DEFAULT_TIME;
    }

    void incrementDeviceAlertCount(Context c) {
        // Reading through the getter seeds the key and applies any weekly reset first; e.g. a
        // stored 5 with the last reset eight days ago is zeroed, so the value written is 1, not 6.
        int alertCount = getDeviceAlertCount(c);
        ++alertCount;
        AccountManager.get(c).setUserData(account, DEVICE_ALERT_COUNT, Integer.toString(alertCount));
        // The local broadcast lets the account settings screen refresh after each change; the
        // other increment methods send the same action.
        TrackrApp.sendLocalBroadcast(new Intent("com.tallelor.itemtracker.accountsettings.update_ui"));
    }

    void incrementPhoneAlertCount(Context c) {
        int alertCount = getPhoneAlertCount(c);
        ++alertCount;
        AccountManager.get(c).setUserData(account, PHONE_ALERT_COUNT, Integer.toString(alertCount));
        TrackrApp.sendLocalBroadcast(new Intent("com.tallelor.itemtracker.accountsettings.update_ui"));
    }

    void incrementSeparationAlertCount(Context c) {
        int alertCount = getSeparationAlertCount(c);
        ++alertCount;
        AccountManager.get(c).setUserData(account, SEPARATION_ALERT_COUNT, Integer.toString(alertCount));
        TrackrApp.sendLocalBroadcast(new Intent("com.tallelor.itemtracker.accountsettings.update_ui"));
    }

    public void incrementCrowdTrackedCount(Context c) {
        int alertCount = getCrowdTrackedCount(c);
        ++alertCount;
        AccountManager.get(c).setUserData(account, CROWD_FOUND_ITEMS_COUNT, Integer.toString(alertCount));
        TrackrApp.sendLocalBroadcast(new Intent("com.tallelor.itemtracker.accountsettings.update_ui"));
    }

    private void shouldReset(Context context) {
        long currentTime = System.currentTimeMillis();

        // Elapsed time must be strictly greater than a week, so exactly 604,800,000 ms does not
        // reset; e.g. last reset at 1,000 and now at 604,801,001 gives 604,800,001, which triggers
        // resetData.
        if (currentTime - getLastReset(context) > RESET_TIME) {
            resetData(context);
        }
    }

    private void resetData(Context context) {
        // Records the current time as the reset time.
        AccountManager.get(context).setUserData(account, USAGE_STATS_LAST_RESET, Long.toString(System.currentTimeMillis()));
        // All four counters return to DEFAULT_COUNT together, so every counter covers the same
        // window since the stored reset time.
        AccountManager.get(context).setUserData(account, DEVICE_ALERT_COUNT, Integer.toString(DEFAULT_COUNT));
        AccountManager.get(context).setUserData(account, PHONE_ALERT_COUNT, Integer.toString(DEFAULT_COUNT));
        AccountManager.get(context).setUserData(account, SEPARATION_ALERT_COUNT, Integer.toString(DEFAULT_COUNT));
        AccountManager.get(context).setUserData(account, CROWD_FOUND_ITEMS_COUNT, Integer.toString(DEFAULT_COUNT));
    }


    public String getName() {
        return account.name;
    }

    public Account getAccount() {
        return account;
    }

    public void delete(Context context) {
        // Cancels pending or running sync for this account on the provider authority before the
        // account is removed.
        ContentResolver.cancelSync(account, "com.tallelor.itemtracker.provider.phprovider");
        AccountManager am = AccountManager.get(context);
        if (am != null) {
            final CurrentAccountPreference currentAccountPreference = new CurrentAccountPreference(context);
            Account current = currentAccountPreference.get();
            String currentAccount = current != null ? current.name : null;
            // Names are compared ignoring case; with no stored account currentAccount is null,
            // equalsIgnoreCase returns false and the preference is left untouched.
            if (account.name.equalsIgnoreCase(currentAccount)) {
                currentAccountPreference.set(null);
            }
            // removeAccountExplicitly exists from API 22 and removes the account directly; older
            // releases use the asynchronous removeAccount with no callback or handler, so its
            // outcome is not awaited.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                am.removeAccountExplicitly(account);
            } else {
                am.removeAccount(account, null, null);
            }
        }
    }

    public void setPassword(Context context, String password) {
        final AccountManager am = AccountManager.get(context);
        if (am != null) {
            am.setPassword(account, password);

            // The INFO message is only written when the isLoggable check passes for this tag.
            if (Log.isLoggable(LOG_TAG, android.util.Log.INFO)) {
                Log.i(LOG_TAG, "Updated password for user " + account.name);
            }
        } else {
            Log.w(LOG_TAG, "AccountManager is null in updatePasswordAndFinish");
        }
    }

    public String getAuthToken(Context context) {
        // Uses a 15-second limit for the blocking token request.
        return getAuthToken(context, 15, TimeUnit.SECONDS);
    }

    @SuppressWarnings("deprecation")
    public String getAuthToken(Context context, long time, TimeUnit timeUnit) {
        final AccountManager am = AccountManager.get(context);
        String authToken = null;
        if (am != null) {
            // With notifyAuthFailure false, an authenticator that needs user input returns an
            // intent in the bundle instead of a token, which is handled below.
            AccountManagerFuture<Bundle> f = am.getAuthToken(account, "phone-halo.appspot.com", Bundle.EMPTY, false, null, null);
            try {
                // Blocks the calling thread for up to the given time while the authenticator
                // responds.
                Bundle res = f.getResult(time, timeUnit);
                if (res == null) {
                    Log.w(LOG_TAG, "Null result bundle getting authToken for " + account.name);
                    return authToken;
                }
                if (!res.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    // No token: if the authenticator supplied a sign-in intent, it is wrapped in a
                    // PendingIntent and posted as a sign-in notification; either way the method
                    // returns null.
                    if (res.containsKey(AccountManager.KEY_INTENT)) {
                        Intent intent = res.getParcelable(AccountManager.KEY_INTENT);
                        PendingIntent pIntent = PendingIntent.getActivity(context, REQUEST_CODE_AUTH, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationUtility.postNotification(
                                TrackrApp.getAppContext(),
                                NotificationUtility.NotificationId.LOGIN_AUTH,
                                context.getString(R.string.sign_in),
                                context.getString(R.string.crowd_login_failed),
                                null,
                                null,
                                pIntent,
                                null,
                                null,
                                null,
                                0);
                    }
                } else {
                    authToken = res.getString(AccountManager.KEY_AUTHTOKEN);
                    // A token whose trimmed, lower-cased text is "null" (e.g. " NULL ") is
                    // invalidated in the AccountManager cache and not returned, so the next
                    // request goes back to the authenticator.
                    if (authToken != null && "null".equals(authToken.trim().toLowerCase())) {
                        Log.w(LOG_TAG, "authToken for user, " + account.name + "is equal to 'null'.");
                        am.invalidateAuthToken("phone-halo.appspot.com", authToken);
                        authToken = null;
                    }
                }
            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                // Cancellation, I/O and authenticator errors are logged, and the method returns
                // null.
                Log.w(LOG_TAG, "Unable to get authToken for " + account.name, e);
            }
        } else {
            Log.w(LOG_TAG, "Null AccountManager");
        }
        // Non-null only when the result bundle held a token other than the text "null".
        return authToken;
    }
}
