/*
 * Declares a Dagger module that supplies the SystemClock used by the seven connection state
 * classes it lists for injection. It returns one NativeSystemClock, created on the first request
 * and handed out again on every later one.
 */
package com.tallelor.utility;

import com.tallelor.ble.official.deviceconnectionmanager.state.BindingGattServerConnectedState;
import com.tallelor.ble.official.deviceconnectionmanager.state.BindingState;
import com.tallelor.ble.official.deviceconnectionmanager.state.ConnectedNoGattServerState;
import com.tallelor.ble.official.deviceconnectionmanager.state.DisconnectingState;
import com.tallelor.ble.official.deviceconnectionmanager.state.DiscoveringServicesGattServerConnectedState;
import com.tallelor.ble.official.deviceconnectionmanager.state.DiscoveringServicesState;
import com.tallelor.ble.official.deviceconnectionmanager.state.TransientGattState;
import com.tallelor.utils.NativeSystemClock;
import com.tallelor.utils.SystemClock;

import dagger.Module;
import dagger.Provides;

/**
 * complete=false lets dependencies of the listed classes be met by other modules in the same
 * graph.
 */
@Module(library = true, complete = false, injects = {
      BindingState.class,
      BindingGattServerConnectedState.class,
      ConnectedNoGattServerState.class,
      DisconnectingState.class,
      DiscoveringServicesState.class,
      DiscoveringServicesGattServerConnectedState.class,
      TransientGattState.class
})
public class BleLibraryModule
{
   // Static, so all module instances and graphs share one clock; it is null until the first
   // provideSystemClock call.
   static NativeSystemClock systemClock;

   @Provides
   public SystemClock provideSystemClock()
   {
      if (systemClock == null) {
         systemClock = new NativeSystemClock();
      }
      return systemClock;
   }

}
