/*
 * Lets the dependency graph create and fill a GCMRegistrationIntentService: attach looks up the
 * Preferences.GCMRegistration binding by its key, getDependencies reports it as a
 * members-injection dependency, and get builds a new service and injects it.
 */
package com.tallelor.itemtracker.service.GCM;

import com.tallelor.itemtracker.preferences.Preferences;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class GCMRegistrationIntentService$$InjectAdapter extends Binding<GCMRegistrationIntentService>
    implements Provider<GCMRegistrationIntentService>, MembersInjector<GCMRegistrationIntentService> {
  private Binding<Preferences.GCMRegistration> gcmRegistration;

  public GCMRegistrationIntentService$$InjectAdapter() {
    // Passes the provide key, the members-injection key, false for a non-singleton binding, and
    // the service class.
    super("com.tallelor.itemtracker.service.GCM.GCMRegistrationIntentService", "members/com.tallelor.itemtracker.service.GCM.GCMRegistrationIntentService", false, GCMRegistrationIntentService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // attach must run before injectMembers, which reads this binding.
    gcmRegistration = (Binding<Preferences.GCMRegistration>) linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences$GCMRegistration", GCMRegistrationIntentService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(gcmRegistration);
  }

  @Override
  public GCMRegistrationIntentService get() {
    GCMRegistrationIntentService result = new GCMRegistrationIntentService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(GCMRegistrationIntentService object) {
    // Each call asks the binding for a value, so any scoping is left to that binding.
    object.gcmRegistration = gcmRegistration.get();
  }

}
