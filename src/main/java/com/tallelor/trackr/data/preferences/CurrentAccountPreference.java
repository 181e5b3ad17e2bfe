/*
 * Remembers the current account by name only and resolves it back to an Account from the account
 * manager on each read.
 */
package com.tallelor.trackr.data.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.tallelor.common.prefs.Preferences;
import com.tallelor.itemtracker.account.PhCrowdAuthenticatorService;

public class CurrentAccountPreference extends Preference {

    public static final String KEY = "com.tallelor.itemtracker.pref.current_account";
    private final Context context;

    public CurrentAccountPreference(Context context) {
        super(context);
        this.context = context;
    }

    public Account get() {
        Account currentAccount = null;
        String accountName = preferences.getString(KEY, null);
        // When no name is stored, or the name is empty, the lookup is skipped and null is
        // returned.
        if (!TextUtils.isEmpty(accountName)) {
            Account accounts[] = AccountManager.get(context).getAccountsByType("phone-halo.appspot.com");
            for (Account account : accounts) {
                // The first account of this type whose name matches, ignoring case, is returned;
                // if none matches, for example once the account is gone from the device, the
                // result is null.
                if (accountName.equalsIgnoreCase(account.name)) {
                    currentAccount = account;
                    break;
                }
            }
        }
        return currentAccount;
    }

    public void set(Account account) {
        Preferences.Editor editor = preferences.edit();
        if (account != null) {
            editor.putString(KEY, account.name);
        } else {
            // A null account writes null for the key rather than removing it.
            editor.putString(KEY, null);
        }
        editor.apply();
    }

    public Account getAnonymousAccount() {
        return PhCrowdAuthenticatorService.getAnonymousAccount(context);
    }
}
