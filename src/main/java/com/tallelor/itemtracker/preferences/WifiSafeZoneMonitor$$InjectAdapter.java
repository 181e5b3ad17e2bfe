/*
 * A Dagger binding that builds WifiSafeZoneMonitor and fills its Preferences and Context fields.
 * attach looks up the two bindings by key, getDependencies reports them as member-injection
 * dependencies, and get constructs then injects. attach must run before get or injectMembers,
 * since both read the bindings it sets.
 */
package com.tallelor.itemtracker.preferences;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WifiSafeZoneMonitor$$InjectAdapter extends Binding<WifiSafeZoneMonitor> implements Provider<WifiSafeZoneMonitor>, MembersInjector<WifiSafeZoneMonitor> {
  private Binding<Preferences> prefs;

  private Binding<Context> context;

  public  WifiSafeZoneMonitor$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get builds a new monitor.
    super("com.tallelor.itemtracker.preferences.WifiSafeZoneMonitor", "members/com.tallelor.itemtracker.preferences.WifiSafeZoneMonitor", false, WifiSafeZoneMonitor.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    prefs = (Binding<Preferences>) linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences", WifiSafeZoneMonitor.class, getClass().getClassLoader());
    context = (Binding<Context>) linker.requestBinding("android.content.Context", WifiSafeZoneMonitor.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(prefs);
    injectMembersBindings.add(context);
  }

  @Override
  public WifiSafeZoneMonitor get() {
    // The monitor's constructor also calls DaggerAndroid.inject on itself before injectMembers
    // sets the same two fields.
    WifiSafeZoneMonitor result = new WifiSafeZoneMonitor();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(WifiSafeZoneMonitor object) {
    object.prefs= prefs.get();
    object.context= context.get();
  }

}
