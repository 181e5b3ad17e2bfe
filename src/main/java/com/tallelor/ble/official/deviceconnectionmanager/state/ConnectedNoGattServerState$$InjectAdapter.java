package com.tallelor.ble.official.deviceconnectionmanager.state;

import com.tallelor.utility.analytics.AnalyticsHelper;
import com.tallelor.utils.SystemClock;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject members into {@code ConnectedNoGattServerState}. This binding also directs
 * Dagger to inject members into instances in {@code ConnectedNoGattServerState}'s supertypes.
 */
public final class ConnectedNoGattServerState$$InjectAdapter extends Binding<ConnectedNoGattServerState> implements MembersInjector<ConnectedNoGattServerState> {
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<SystemClock> systemClock;
  private Binding<ConnectedState> supertype;

  public ConnectedNoGattServerState$$InjectAdapter() {
    // The provide key is null because this binding only injects members into existing instances.
    // The state's constructor calls DaggerAndroid.inject itself.
    super(null, "members/com.tallelor.ble.official.deviceconnectionmanager.state.ConnectedNoGattServerState", false, ConnectedNoGattServerState.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", ConnectedNoGattServerState.class, getClass().getClassLoader());
    systemClock = (Binding<SystemClock>) linker.requestBinding("com.tallelor.utils.SystemClock", ConnectedNoGattServerState.class, getClass().getClassLoader());
    // Links ConnectedState's members binding so that fields declared in supertypes are injected
    // too.
    supertype = (Binding<ConnectedState>) linker.requestBinding("members/com.tallelor.ble.official.deviceconnectionmanager.state.ConnectedState", ConnectedNoGattServerState.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are reported, because no constructor dependencies exist.
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(systemClock);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any member fields annotated with &#064;Inject.
   */
  @Override
  public void injectMembers(ConnectedNoGattServerState object) {
    object.analyticsHelper = analyticsHelper.get();
    object.systemClock = systemClock.get();
    // This class's own fields are set first, then the supertype chain injects its fields into the
    // same object.
    supertype.injectMembers(object);
  }

}
