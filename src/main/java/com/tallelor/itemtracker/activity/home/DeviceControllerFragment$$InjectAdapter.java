/*
 * Lets Dagger build and fill a DeviceControllerFragment. attach must run first: it asks the linker
 * for bindings for the analytics helper, the notification preference and the Fragment superclass
 * members. getDependencies then reports those bindings, and injectMembers reads them. get creates
 * a fragment with its no-argument constructor and injects it right away.
 */
package com.tallelor.itemtracker.activity.home;

import androidx.fragment.app.Fragment;

import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger field-injection adapter for {@link DeviceControllerFragment}.
 */
public final class DeviceControllerFragment$$InjectAdapter extends Binding<DeviceControllerFragment> implements Provider<DeviceControllerFragment>, MembersInjector<DeviceControllerFragment> {
  private Binding<AnalyticsHelper> analyticsHelper;
  private Binding<GCMRegistrationPreference> gcmRegistration;
  private Binding<Fragment> supertype;

  public DeviceControllerFragment$$InjectAdapter() {
    super("com.tallelor.itemtracker.activity.home.DeviceControllerFragment", "members/com.tallelor.itemtracker.activity.home.DeviceControllerFragment", false, DeviceControllerFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    analyticsHelper = (Binding<AnalyticsHelper>)linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", DeviceControllerFragment.class, getClass().getClassLoader());
    gcmRegistration = (Binding<GCMRegistrationPreference>)linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", DeviceControllerFragment.class, getClass().getClassLoader());
    // The members/ key asks for a binding that injects Fragment's own fields, so injectMembers can
    // finish with the superclass after setting this class's two fields.
    supertype = (Binding<Fragment>)linker.requestBinding("members/androidx.fragment.app.Fragment", DeviceControllerFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(analyticsHelper);
    injectMembersBindings.add(gcmRegistration);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceControllerFragment get() {
    DeviceControllerFragment result = new DeviceControllerFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceControllerFragment object) {
    // Assigns the two package-private @Inject fields of the fragment directly, with values taken
    // from the bindings at the moment of injection.
    object.analyticsHelper = analyticsHelper.get();
    object.gcmRegistration = gcmRegistration.get();
    supertype.injectMembers(object);
  }

}
