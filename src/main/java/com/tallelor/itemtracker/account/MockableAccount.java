/*
 * Subclasses Account to wrap another Account: it copies that account's name and type into itself
 * and keeps the original, which getAccount returns. getName follows nested wrappers down to the
 * innermost account's name. CREATOR rebuilds a wrapper around an Account read from a parcel.
 */
package com.tallelor.itemtracker.account;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

class MockableAccount extends Account {
  public static final Parcelable.Creator<MockableAccount> CREATOR = new Parcelable
    .Creator<MockableAccount>() {
    public MockableAccount createFromParcel(Parcel in) {
      return new MockableAccount(Account.CREATOR.createFromParcel(in));
    }

    public MockableAccount[] newArray(int size) {
      return new MockableAccount[size];
    }
  };
  final Account account;

  MockableAccount(Account account) {
    super(account.name, account.type);
    this.account = account;
  }

  public Account getAccount() {
    return account;
  }

  @Override
  public String toString() {
    return "MockableAccount{" +
      "name=" + getName() +
      "type=" + account.type + "}";
  }

  public String getName() {
    if (account instanceof MockableAccount) {
      return ((MockableAccount) account).getName();
    }
    return account.name;
  }
}
