/*
 * Account authenticator for one account type. It gives the caller either a cached or freshly
 * fetched auth token, or an intent for AccountLoginActivity when it has none. getAuthToken first
 * checks the token cache; if the cache is empty, it logs in again through CrowdClient with the
 * stored password, and clears that password when the login response code is 401. Accounts are
 * marked anonymous by a user-data flag, which setAccountAsAnnonymous writes and both hasFeatures
 * and getFirstExistingAnnonymousAccount read. Edit, update and label requests throw
 * UnsupportedOperationException.
 */
package com.tallelor.itemtracker.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.activity.login.AccountLoginActivity;
import com.tallelor.itemtracker.crowd.CrowdClient;
import com.tallelor.itemtracker.crowd.response.UserTokenResponse;

/*
  This is the actual authenticator.
 */
public class PhCrowdAuthenticator extends AbstractAccountAuthenticator {
  public static final String ACCOUNT_TYPE = "phone-halo.appspot.com";
  public static final String NAME_ANONYMOUS_ACCOUNT = "Anonymous Crowd Tracker";
  public static final String FEATURE_ANONYMOUS = "feature_anonymous";
  public static final String USER_DATA_ANONYMOUS_ID = "user_data_anonymous_id";
  public static final String LOG_TAG = "PhCrowdAuthenticator";
  /**
   * Only this exact string counts as anonymous; any other stored value, or none, reads as not
   * anonymous.
   */
  private static final String FEATURE_ANONYMOUS_IS_VALUE = "true";
  public final Context context;

  public PhCrowdAuthenticator(Context context) {
    super(context);
    this.context = context;
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                           String authTokenType, String[] requiredFeatures, Bundle options)
    throws NetworkErrorException {
    // No account is added here: the returned bundle holds only the login intent, with the caller's
    // response attached under the standard key.
    final Intent intent = new Intent(context, AccountLoginActivity.class);
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }

  @Override
  public Bundle confirmCredentials(
    AccountAuthenticatorResponse response, Account account, Bundle options)
    throws NetworkErrorException {
    return null;
  }

  @Override
  public Bundle getAuthToken(final AccountAuthenticatorResponse response,
                             final Account account, final String authTokenType,
                             final Bundle options) throws NetworkErrorException {
    final AccountManager accountManager = AccountManager.get(context);
    // The wrapper supplies getName, while AccountManager calls receive the original account
    // through getAccount.
    final MockableAccount mockableAccount = new MockableAccount(account);

    String authToken = null;
    UserTokenResponse loginResponse = null;

    if (accountManager != null) {

      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "getAuthToken for " + mockableAccount.getName());
      }
      // An empty cached token is treated like a missing one and leads to a fresh login.
      authToken = accountManager.peekAuthToken(mockableAccount.getAccount(), authTokenType);
      if (authToken == null || authToken.isEmpty()) {
        String oldPin = accountManager.getPassword(mockableAccount.getAccount());
        // With no stored password no login is tried, and the method goes on to return the login
        // intent.
        if (oldPin != null && !oldPin.isEmpty()) {

          // The stored password is sent as the PIN. loginResponse is kept so that its response
          // code can be checked if no token comes back.
          loginResponse = CrowdClient.getUserToken(mockableAccount.getName(), oldPin);
          authToken = loginResponse.getUserToken();
          if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            if (authToken != null) {
              Log.v(LOG_TAG, "Got authToken.");
            } else {
              Log.v(LOG_TAG, "Authentication failed for user: " + mockableAccount.getName());
            }
          }

        } else if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
          Log.d(LOG_TAG, "User, " + mockableAccount.getName() + ", has cleared password.");
        }
      } else {
        if (Log.isLoggable(LOG_TAG, Log.VERBOSE)) {
          Log.v(LOG_TAG, "Had cached authToken");
        }
      }
    } else {
      Log.w(LOG_TAG, "AccountManager is null in getAuthToken.");
    }
    // On success the bundle carries the name from getName, so a wrapped account reports its
    // innermost name.
    if (authToken != null && !authToken.isEmpty()) {
      if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
        Log.d(LOG_TAG, "Have authtoken for " + mockableAccount.getName());
      }
      final Bundle loginResult = new Bundle();
      loginResult.putString(AccountManager.KEY_ACCOUNT_NAME, mockableAccount.getName());
      loginResult.putString(AccountManager.KEY_ACCOUNT_TYPE, mockableAccount.type);
      loginResult.putString(AccountManager.KEY_AUTHTOKEN, authToken);
      return loginResult;
    }
    if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
      Log.d(LOG_TAG, "Do not have authtoken for " + mockableAccount.getName());
    }
    // loginResponse is non-null only if a login was attempted, and that requires a non-null
    // accountManager, so this call has a manager. Clearing the password after a 401 makes the next
    // request skip the login attempt and go straight to the login intent.
    if (loginResponse != null && loginResponse.getResponseCode() == 401) {
      accountManager.clearPassword(mockableAccount.getAccount());
    }

    // A null manager, a missing password, a failed login and an empty token all end here alike.
    return getLoginBundle(mockableAccount, response);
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

  @Override
  public Bundle hasFeatures(final AccountAuthenticatorResponse ignoredResponse,
                            final Account account, final String[] ignoredFeatures) {
    final AccountManager accountManager = AccountManager.get(context);
    // Answers only whether the account carries the anonymous flag, whatever features were asked
    // for; a null manager throws instead of returning a bundle.
    if (accountManager != null) {
      final String anonAccount = accountManager.getUserData(account, FEATURE_ANONYMOUS);

      final boolean result = FEATURE_ANONYMOUS_IS_VALUE.equals(anonAccount);

      final Bundle resultBundle = new Bundle();
      resultBundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, result);
      return resultBundle;
    }
    throw new UnsupportedOperationException("No context");
  }

  public static void setAccountAsAnnonymous(AccountManager accountManager, final Account account) {
    accountManager.setUserData(account, FEATURE_ANONYMOUS, FEATURE_ANONYMOUS_IS_VALUE);
  }

  /**
   * Returns the first flagged account in the order getAccountsByType gives, or null when no
   * account is flagged.
   */
  static Account getFirstExistingAnnonymousAccount(final AccountManager accountManager) {
    for (Account accountUser : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
      final String anonUser =
        accountManager.getUserData(accountUser, FEATURE_ANONYMOUS);
      if (FEATURE_ANONYMOUS_IS_VALUE.equals(anonUser)) {
        return accountUser;
      }
    }
    return null;
  }

  /**
   * Builds the same intent as addAccount, plus the name from getName under KEY_ACCOUNT_NAME.
   */
  Bundle getLoginBundle(MockableAccount account, AccountAuthenticatorResponse response) {
    final Intent intent = new Intent(context, AccountLoginActivity.class);
    intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.getName());
    final Bundle bundle = new Bundle();
    bundle.putParcelable(AccountManager.KEY_INTENT, intent);
    return bundle;
  }
}
