package com.tallelor.itemtracker.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

/*
  Authenticator of the Nest account. NestAuthenticatorService adds the account itself and keeps
  the PIN as its password; that PIN is the account's auth token.
 */
public class NestAuthenticator extends AbstractAccountAuthenticator {
  public final Context context;

  public NestAuthenticator(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    throw new UnsupportedOperationException();
  }

  /**
   * Accounts are only added through NestAuthenticatorService, so there is nothing to start here.
   */
  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                           String authTokenType, String[] requiredFeatures, Bundle options) {
    return null;
  }

  @Override
  public Bundle confirmCredentials(
    AccountAuthenticatorResponse response, Account account, Bundle options) {
    return null;
  }

  /**
   * Returns the stored PIN as the token, or an error bundle when no PIN is stored.
   */
  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                             String authTokenType, Bundle options) {
    final String pin = AccountManager.get(context).getPassword(account);
    final Bundle result = new Bundle();
    if (pin != null && !pin.isEmpty()) {
      result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
      result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
      result.putString(AccountManager.KEY_AUTHTOKEN, pin);
    } else {
      result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
      result.putString(AccountManager.KEY_ERROR_MESSAGE, "No PIN stored for " + account.name);
    }
    return result;
  }

  @Override
  public String getAuthTokenLabel(final String ignoredAuthTokenType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle updateCredentials(final AccountAuthenticatorResponse ignoredResponse,
                                  final Account account, final String ignoredAuthTokenType,
                                  final Bundle ignoredOptions) {
    throw new UnsupportedOperationException();
  }

  /**
   * The account has no optional features, so only an empty request is met.
   */
  @Override
  public Bundle hasFeatures(final AccountAuthenticatorResponse ignoredResponse,
                            final Account account, final String[] features) {
    final Bundle result = new Bundle();
    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
    return result;
  }
}
