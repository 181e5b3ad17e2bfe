/*
 * Dagger 1 binding that builds a ManageGroupDevicesActivity and fills its persistor field. The
 * linker calls attach first to resolve the Persistor binding. getDependencies then reports that
 * binding as a members-injection dependency. get creates the activity with its no-argument
 * constructor and injectMembers assigns the resolved Persistor, so attach must run before either
 * of them.
 */
package com.tallelor.itemtracker.activity.family;

import com.tallelor.trackr.data.Persistor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing members of ManageGroupDevicesActivity.
 */
@SuppressWarnings("ALL")
public final class ManageGroupDevicesActivity$$InjectAdapter extends Binding<ManageGroupDevicesActivity> implements Provider<ManageGroupDevicesActivity>, MembersInjector<ManageGroupDevicesActivity> {
  private Binding<Persistor> persistor;

  public ManageGroupDevicesActivity$$InjectAdapter() {
    // The class is registered under its plain key and its "members/" key, with the singleton flag
    // false, so every get call returns a fresh activity.
    super("com.tallelor.itemtracker.activity.family.ManageGroupDevicesActivity", "members/com.tallelor.itemtracker.activity.family.ManageGroupDevicesActivity", false, ManageGroupDevicesActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    persistor = (Binding<Persistor>) linker.requestBinding("com.tallelor.trackr.data.Persistor", ManageGroupDevicesActivity.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(persistor);
  }

  @Override
  public ManageGroupDevicesActivity get() {
    ManageGroupDevicesActivity result = new ManageGroupDevicesActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ManageGroupDevicesActivity object) {
    // This throws if attach has not run, because persistor is still null until then.
    object.persistor = persistor.get();
  }

}
