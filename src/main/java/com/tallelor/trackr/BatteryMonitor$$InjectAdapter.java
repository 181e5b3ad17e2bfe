/*
 * Dagger binding that fills BatteryMonitor's analyticsHelper field. attach looks up the
 * AnalyticsHelper binding through the linker, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies its current value into the object. attach must run before
 * injectMembers.
 */
package com.tallelor.trackr;

import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * "Injects" an instance of AnalyticsHelper to an instance of BatteryMonitor.
 */
public final class BatteryMonitor$$InjectAdapter extends Binding<BatteryMonitor> implements MembersInjector<BatteryMonitor> {
  private Binding<AnalyticsHelper> analyticsHelper;

  public BatteryMonitor$$InjectAdapter() {
    super(null, "members/com.tallelor.trackr.BatteryMonitor", NOT_SINGLETON, BatteryMonitor.class);
  }

  @Override
  public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", BatteryMonitor.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(analyticsHelper);
  }

  @Override
  public void injectMembers(BatteryMonitor object) {
    // Assigns straight to a package-private field, so this class must stay in BatteryMonitor's
    // package.
    object.analyticsHelper = analyticsHelper.get();
  }

}
