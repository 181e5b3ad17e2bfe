/*
 * Dagger provider binding that builds NestAuthenticatorService with its no-argument constructor.
 * It injects no instance fields, so get returns the new object unchanged.
 */
package com.tallelor.itemtracker.account;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NestAuthenticatorService$$InjectAdapter extends Binding<NestAuthenticatorService> implements Provider<NestAuthenticatorService> {

  public NestAuthenticatorService$$InjectAdapter() {
    super("com.tallelor.itemtracker.account.NestAuthenticatorService", "members/com.tallelor.itemtracker.account.NestAuthenticatorService", false, NestAuthenticatorService.class);
  }


  @Override
  public NestAuthenticatorService get() {
    NestAuthenticatorService result = new NestAuthenticatorService();
    return result;
  }

}
