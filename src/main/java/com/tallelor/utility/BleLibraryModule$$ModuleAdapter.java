/*
 * Adapts BleLibraryModule to Dagger's object graph: it lists the seven state classes whose members
 * the module may inject, creates the module instance, and registers a single binding that serves
 * SystemClock by calling the module's provideSystemClock. The key strings must match the fully
 * qualified type names exactly, since the graph finds bindings by these keys.
 */
package com.tallelor.utility;

import com.tallelor.utils.SystemClock;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

public final class BleLibraryModule$$ModuleAdapter extends ModuleAdapter<BleLibraryModule> {
  /**
   * The members/ prefix marks keys for injecting the fields of each listed class, unlike the bare
   * SystemClock key used as a provision key below.
   */
  private static final String[] INJECTS = { "members/com.tallelor.ble.official.deviceconnectionmanager.state.BindingState", "members/com.tallelor.ble.official.deviceconnectionmanager.state.BindingGattServerConnectedState", "members/com.tallelor.ble.official.deviceconnectionmanager.state.ConnectedNoGattServerState", "members/com.tallelor.ble.official.deviceconnectionmanager.state.DisconnectingState", "members/com.tallelor.ble.official.deviceconnectionmanager.state.DiscoveringServicesState", "members/com.tallelor.ble.official.deviceconnectionmanager.state.DiscoveringServicesGattServerConnectedState", "members/com.tallelor.ble.official.deviceconnectionmanager.state.TransientGattState",  };
  private static final Class<?>[] STATIC_INJECTIONS = { };
  private static final Class<?>[] INCLUDES = { };

  public BleLibraryModule$$ModuleAdapter() {
    // The flags mirror the module annotation: no overriding, complete=false and library=true, so
    // unresolved dependencies and unused bindings are tolerated when the graph is checked.
    super(com.tallelor.utility.BleLibraryModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false, true);
  }

  @Override
  public com.tallelor.utility.BleLibraryModule newModule() {
    return new com.tallelor.utility.BleLibraryModule();
  }

  @Override
  public void getBindings(BindingsGroup map, BleLibraryModule module) {
    map.contributeProvidesBinding("com.tallelor.utils.SystemClock", new ProvideSystemClockProvidesAdapter(module));
  }

  /**
   * A {@code ProvidesBinding} which constructs instances of {@code com.tallelor.utils.SystemClock}
   * by invoking {@code BleLibraryModule.provideSystemClock()}.
   */
  public static final class ProvideSystemClockProvidesAdapter extends ProvidesBinding<com.tallelor.utils.SystemClock> implements Provider<com.tallelor.utils.SystemClock> {
    private final BleLibraryModule module;

    public ProvideSystemClockProvidesAdapter(BleLibraryModule module) {
      // false means not a singleton binding: Dagger calls the module method on each get, and any
      // reuse of one clock comes from that method itself.
      super("com.tallelor.utils.SystemClock", false, "com.tallelor.utility.BleLibraryModule", "provideSystemClock");
      this.module = module;
      // Marks the binding as library-provided so it is not reported when nothing in the graph uses
      // it.
      setLibrary(true);
    }

    @Override
    public com.tallelor.utils.SystemClock get() {
      return module.provideSystemClock();
    }
  }
}
