/*
 * Dagger static injection for NestAuthenticatorService. attach requests the Context binding, and
 * inject writes its value into the service's static context field, which the static account
 * helpers read; attach has to run first.
 */
package com.tallelor.itemtracker.account;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class NestAuthenticatorService$$StaticInjection extends StaticInjection {
  private Binding<Context> context;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", NestAuthenticatorService.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    NestAuthenticatorService.context = context.get();
  }

}
