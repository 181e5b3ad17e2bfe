/*
 * Android service that returns a NestAuthenticator binder, plus static helpers that check for,
 * fetch, create, update and remove accounts of one account type through AccountManager. The
 * helpers read the statically injected context, so static injection must run before any of them is
 * called.
 */
package com.tallelor.itemtracker.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tallelor.itemtracker.R;

import javax.inject.Inject;

public class NestAuthenticatorService extends Service {
    @Inject
    static Context context;

    private NestAuthenticator authenticator;

    /**
     * Returns true when at least one account of the type exists; returns false when there is none
     * or when AccountManager.get returns null.
     */
    public static boolean hasNestAccount() {
        boolean retval = false;

        AccountManager am = AccountManager.get(context);
        if (am != null) {
            Account accounts[] = am.getAccountsByType("nest.phone-halo.com");
            if (accounts.length > 0)
                retval = true;
        }

        return retval;
    }

    /**
     * Reuses the first existing account and overwrites its password with pin. Otherwise it adds a
     * new account named from a string resource, with pin as the password. The result is null only
     * when no AccountManager is available.
     */
    public static Account getNestAccount(String pin) {
        Account retval = null;

        AccountManager am = AccountManager.get(context);
        if (am != null) {
            Account accounts[] = am.getAccountsByType("nest.phone-halo.com");
            if (accounts.length > 0) {
                retval = accounts[0];

                // keep the pin in the system updated
                am.setPassword(retval, pin);
            } else {
                retval = new Account(context.getString(R.string.nest_account_name), "nest.phone-halo.com");
                am.addAccountExplicitly(retval, pin, new Bundle());
            }
        }

        return retval;
    }

    /**
     * A lookup only: it never creates an account and returns null when none exists.
     */
    public static Account getNestAccount() {
        Account retval = null;

        AccountManager am = AccountManager.get(context);
        if (am != null) {
            Account accounts[] = am.getAccountsByType("nest.phone-halo.com");
            if (accounts.length > 0) {
                retval = accounts[0];
            }
        }

        return retval;
    }


    /**
     * Removes every account of the type; with a null callback and handler, the removals are
     * started but not awaited.
     */
    public static void removeNestAccount() {
        AccountManager am = AccountManager.get(context);
        if (am != null) {
            Account accounts[] = am.getAccountsByType("nest.phone-halo.com");
            for (Account a : accounts)
                am.removeAccount(a, null, null);
        }
    }

    @Override
    public void onCreate() {
        // The system calls onCreate before onBind, so authenticator is set by the time its binder
        // is returned.
        authenticator = new NestAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
