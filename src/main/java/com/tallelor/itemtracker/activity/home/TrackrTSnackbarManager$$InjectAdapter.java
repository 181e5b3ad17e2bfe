/*
 * Fills the injected preference field of TrackrTSnackbarManager for Dagger. attach looks up the
 * preference binding through the linker, getDependencies reports it, and injectMembers copies its
 * value into the field. attach must run before injectMembers, or the binding field is still null.
 */
package com.tallelor.itemtracker.activity.home;

import com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injection binding for {@code TrackrTSnackbarManager}.
 */
public final class TrackrTSnackbarManager$$InjectAdapter extends Binding<TrackrTSnackbarManager> implements MembersInjector<TrackrTSnackbarManager> {
  private Binding<InitialLocationPermissionRequestPreference> permissionsRequestPref;

  public TrackrTSnackbarManager$$InjectAdapter() {
    // A null provide key means this binding only injects fields into existing instances; false
    // marks it as not a singleton.
    super(null, "members/com.tallelor.itemtracker.activity.home.TrackrTSnackbarManager", false, TrackrTSnackbarManager.class);
  }

  @Override public void attach(Linker linker) {
    permissionsRequestPref = (Binding<InitialLocationPermissionRequestPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.InitialLocationPermissionRequestPreference", TrackrTSnackbarManager.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members dependency, since it feeds a field rather than a constructor argument.
    injectMembersBindings.add(permissionsRequestPref);
  }

  @Override public void injectMembers(TrackrTSnackbarManager object) {
    object.permissionsRequestPref = permissionsRequestPref.get();
  }
}
