/*
 * Injects the Preferences.AppUseCountWithDevices binding into existing CheckUserAndItemsTask
 * objects; it offers no provider, so the graph cannot construct a task itself.
 */
package com.tallelor.itemtracker.utility;

import com.tallelor.itemtracker.preferences.Preferences;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CheckUserAndItemsTask$$InjectAdapter extends Binding<CheckUserAndItemsTask>
    implements MembersInjector<CheckUserAndItemsTask> {
  private Binding<Preferences.AppUseCountWithDevices> appUseCountWithDevicesPref;

  public CheckUserAndItemsTask$$InjectAdapter() {
    // The null provide key leaves only the members key, since a task is built through its own
    // constructor with an activity.
    super(null, "members/com.tallelor.itemtracker.utility.CheckUserAndItemsTask", false, CheckUserAndItemsTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    appUseCountWithDevicesPref = (Binding<Preferences.AppUseCountWithDevices>) linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences$AppUseCountWithDevices", CheckUserAndItemsTask.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appUseCountWithDevicesPref);
  }

  @Override
  public void injectMembers(CheckUserAndItemsTask object) {
    // Reads the binding linked in attach, so attach must have run first.
    object.appUseCountWithDevicesPref = appUseCountWithDevicesPref.get();
  }

}
