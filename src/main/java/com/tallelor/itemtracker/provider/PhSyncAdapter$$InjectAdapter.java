/*
 * Injects PhSyncAdapter's three preference fields through a Dagger members-injection binding.
 * attach looks up each preference binding by its key through the Linker. getDependencies reports
 * the three bindings as members-injection dependencies. injectMembers then copies each binding's
 * instance into the adapter's matching @Inject field. attach must run before injectMembers,
 * because the binding fields stay null until then.
 */
package com.tallelor.itemtracker.provider;

import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.SyncPreference;
import com.tallelor.trackr.data.preferences.TosPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class PhSyncAdapter$$InjectAdapter extends Binding<PhSyncAdapter> implements MembersInjector<PhSyncAdapter> {
  private Binding<SyncPreference> syncPref;
  private Binding<GCMRegistrationPreference> gcmRegistration;
  private Binding<TosPreference> tosAcceptancePreference;

  public PhSyncAdapter$$InjectAdapter() {
    // The key starts with members/ and no provides key is given (null), so this binding only fills
    // fields of an existing PhSyncAdapter and creates no instance. NOT_SINGLETON means it is not
    // shared as a single instance.
    super(null, "members/com.tallelor.itemtracker.provider.PhSyncAdapter", NOT_SINGLETON, PhSyncAdapter.class);
  }

  @Override @SuppressWarnings("unchecked") public void attach(Linker linker) {
    syncPref = (Binding<SyncPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.SyncPreference", PhSyncAdapter.class, getClass().getClassLoader());
    gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", PhSyncAdapter.class, getClass().getClassLoader());
    tosAcceptancePreference = (Binding<TosPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.TosPreference", PhSyncAdapter.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(syncPref);
    injectMembersBindings.add(gcmRegistration);
    injectMembersBindings.add(tosAcceptancePreference);
  }

  @Override public void injectMembers(PhSyncAdapter object) {
    object.syncPref = syncPref.get();
    object.gcmRegistration = gcmRegistration.get();
    object.tosAcceptancePreference = tosAcceptancePreference.get();
  }

}
