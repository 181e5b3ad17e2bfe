/*
 * Runs a bound service that exposes PhCrowdAuthenticator's binder, and provides static helpers for
 * accounts of its type. registerDefaultAccount adds the fixed anonymous account once, flags it as
 * anonymous and turns on automatic sync for it. createAndSetCurrentAccount adds or reuses a named
 * account, stores the PIN as its password and records it as the current account.
 * getAnonymousAccount looks up the flagged account. The authenticator is created in onCreate, so
 * onBind relies on onCreate having run first.
 */
package com.tallelor.itemtracker.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.tallelor.common.Log;
import com.tallelor.trackr.data.preferences.CurrentAccountPreference;

public class PhCrowdAuthenticatorService extends Service {
  public static final String LOG_TAG = "PhAuthService";
  private PhCrowdAuthenticator authenticator;


  @Override
  public void onCreate() {
    authenticator = new PhCrowdAuthenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return authenticator.getIBinder();
  }

  public static void registerDefaultAccount(Context context) {
    final AccountManager accountManager = AccountManager.get(context);
    if (accountManager != null) {
      final Account[] existingAccounts = accountManager.getAccountsByType(PhCrowdAuthenticator.ACCOUNT_TYPE);
      boolean alreadyDefined = false;
      for (Account existingAccount : existingAccounts) {
        // Names are compared without regard to case, so an existing account whose name differs
        // only in case counts as the default and nothing is added.
        if (existingAccount.name.equalsIgnoreCase(PhCrowdAuthenticator.NAME_ANONYMOUS_ACCOUNT)) {
          alreadyDefined = true;
          if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Account, " + existingAccount.name + ", already exists.");
          }
        }
      }
      if(!alreadyDefined) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
          Log.d(LOG_TAG, "Default account does not exist, creating new anonymous account..");
        }
        final Account account = new Account(PhCrowdAuthenticator.NAME_ANONYMOUS_ACCOUNT, PhCrowdAuthenticator.ACCOUNT_TYPE);
        accountManager.addAccountExplicitly(account, "password", null);
        // The flag is set right after the account is added because getAnonymousAccount matches
        // accounts by this flag, not by name.
        PhCrowdAuthenticator.setAccountAsAnnonymous(accountManager, account);
        Log.v(LOG_TAG, "setAccountAsAnonymous");
        // Sync is turned on globally and for this account's provider authority, and the account is
        // marked syncable.
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(account, "com.tallelor.itemtracker.provider.phprovider", true);
        ContentResolver.setIsSyncable(account, "com.tallelor.itemtracker.provider.phprovider", 1);
      }
    } else {
      Log.w(LOG_TAG, "accountManager is null");
    }
  }

  public static Account createAndSetCurrentAccount(Context context, String username, String adminPin) {
    // Lower-casing first makes mixed-case input map to a single account name; a null username
    // throws here.
    username = username.toLowerCase();
    Account account = new Account(username, PhCrowdAuthenticator.ACCOUNT_TYPE);
    final AccountManager accountManager = AccountManager.get(context);
    boolean success = false;
    if (accountManager != null) {
      // If adding fails, an existing account with the same name, compared without regard to case,
      // is reused and given the new PIN as its password. If none is found, success stays false and
      // the unregistered new Account is still returned.
      if (accountManager.addAccountExplicitly(account, adminPin, null)) {
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
          Log.d(LOG_TAG, "Account, " + username + ", created.");
        }
        success = true;
      } else {
        final Account[] existingAccounts = accountManager.getAccountsByType(PhCrowdAuthenticator.ACCOUNT_TYPE);
        for (Account existingAccount : existingAccounts) {
          if (existingAccount.name.equalsIgnoreCase(account.name)) {
            if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
              Log.d(LOG_TAG, "Account, " + username + ", already exists.");
            }
            accountManager.setPassword(existingAccount, adminPin);
            account = existingAccount;
            success = true;
            break;
          }
        }
      }
      // Only a created or reused account becomes the current account and gets sync turned on.
      if (success) {
        final CurrentAccountPreference cap = new CurrentAccountPreference(context);
        cap.set(account);
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(account, "com.tallelor.itemtracker.provider.phprovider", true);
        ContentResolver.setIsSyncable(account, "com.tallelor.itemtracker.provider.phprovider", 1);

        if (Log.isLoggable(LOG_TAG, Log.INFO)) {
          Log.i(LOG_TAG, "New user, " + username + ", created and set to current user");
        }
      } else if (Log.isLoggable(LOG_TAG, Log.WARN)) {
        Log.w(LOG_TAG, "Failed to setItems user for email: " + username);
      }
    } else {
      Log.w(LOG_TAG, "Null AccountManager", new Exception());
    }

    return account;
  }

  public static Account getAnonymousAccount(Context context) {
    final AccountManager accountManager = AccountManager.get(context);
    Account anonymousAccount = null;
    if (accountManager != null) {
      anonymousAccount = PhCrowdAuthenticator.getFirstExistingAnnonymousAccount(accountManager);
    }
    return anonymousAccount;
  }
}
