/*
 * Builds and field-injects DeviceControllerFragment for Dagger's runtime graph. attach looks up
 * the AnalyticsHelper binding, getDependencies reports it as a members dependency, and get creates
 * a fragment and fills its field through injectMembers. attach must run first, because the binding
 * stays null until then.
 */
package com.tallelor.itemtracker.fragment;

import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding Binding} for {@link com.tallelor.itemtracker.fragment.DeviceControllerFragment DeviceControllerFragment}.
 */
public final class DeviceControllerFragment$$InjectAdapter extends Binding<DeviceControllerFragment> implements Provider<DeviceControllerFragment>, MembersInjector<DeviceControllerFragment> {
  private Binding<AnalyticsHelper> analyticsHelper;

  public DeviceControllerFragment$$InjectAdapter() {
    // The fragment's class name is the provision key, and the members/ name is the field-injection
    // key; false means not a singleton, so each get returns a new fragment.
    super("com.tallelor.itemtracker.fragment.DeviceControllerFragment", "members/com.tallelor.itemtracker.fragment.DeviceControllerFragment", false, DeviceControllerFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", DeviceControllerFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(analyticsHelper);
  }

  @Override
  public DeviceControllerFragment get() {
    DeviceControllerFragment result = new DeviceControllerFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceControllerFragment object) {
    object.analyticsHelper = analyticsHelper.get();
  }

}
