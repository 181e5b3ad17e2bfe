/*
 * Dagger members-injection binding for TransientGattState. attach resolves a SystemClock binding
 * and the GattState members binding through the linker, and getDependencies reports both as
 * members-injection dependencies. injectMembers then sets the clock field and hands the object to
 * the supertype binding for its inherited fields, so attach must run before injectMembers.
 */
package com.tallelor.ble.official.deviceconnectionmanager.state;

import com.tallelor.utils.SystemClock;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TransientGattState$$InjectAdapter extends Binding<TransientGattState> implements MembersInjector<TransientGattState> {
  private Binding<SystemClock> systemClock;
  private Binding<GattState> supertype;

  public TransientGattState$$InjectAdapter() {
    // The null provide key gives this binding no way to construct instances; it only fills fields
    // of objects built elsewhere.
    super(null, "members/com.tallelor.ble.official.deviceconnectionmanager.state.TransientGattState", false, TransientGattState.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    systemClock = (Binding<SystemClock>) linker.requestBinding("com.tallelor.utils.SystemClock", TransientGattState.class, getClass().getClassLoader());
    supertype = (Binding<GattState>) linker.requestBinding("members/com.tallelor.ble.official.deviceconnectionmanager.state.GattState", TransientGattState.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(systemClock);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(TransientGattState object) {
    // The clock is set before the supertype binding runs, so subclass and inherited fields are
    // both filled after one call.
    object.systemClock = systemClock.get();
    supertype.injectMembers(object);
  }

}
