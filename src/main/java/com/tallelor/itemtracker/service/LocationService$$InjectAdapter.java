/*
 * Exposes LocationService to Dagger as both a provider and a members injector. attach asks the
 * Linker for the three preference bindings and for BaseForegroundService's members binding, and
 * getDependencies reports all four as member-injection dependencies. injectMembers fills the three
 * fields and then lets the supertype binding inject the inherited fields; get builds a new
 * instance and runs that same injection. attach must run before get or injectMembers, because
 * every binding field stays null until then.
 */
package com.tallelor.itemtracker.service;

import com.tallelor.common.utilities.BaseForegroundService;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocationService$$InjectAdapter extends Binding<LocationService> implements Provider<LocationService>, MembersInjector<LocationService> {
  private Binding<AlexaRegistrationPreference> alexaRegistrationPref;
  private Binding<UpdateDeviceLocationPreference> updateDeviceLocationPref;
  private Binding<GCMRegistrationPreference> gcmRegistrationPref;
  private Binding<BaseForegroundService> supertype;

  public LocationService$$InjectAdapter() {
    // Registers under the plain key and the members/ key with the singleton flag false, so each
    // get() call constructs a fresh LocationService.
    super("com.tallelor.itemtracker.service.LocationService", "members/com.tallelor.itemtracker.service.LocationService", false, LocationService.class);
  }

  @Override
  public void attach(Linker linker) {
    alexaRegistrationPref = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", LocationService.class, getClass().getClassLoader());
    updateDeviceLocationPref = (Binding<UpdateDeviceLocationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.UpdateDeviceLocationPreference", LocationService.class, getClass().getClassLoader());
    gcmRegistrationPref = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", LocationService.class, getClass().getClassLoader());
    // The members/ key asks only for BaseForegroundService's field injection, not for a way to
    // construct it.
    supertype = (Binding<BaseForegroundService>) linker.requestBinding("members/com.tallelor.common.utilities.BaseForegroundService", LocationService.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(alexaRegistrationPref);
    injectMembersBindings.add(updateDeviceLocationPref);
    injectMembersBindings.add(gcmRegistrationPref);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LocationService get() {
    LocationService result = new LocationService();
    // Fields are set after construction, so the constructor cannot rely on the injected
    // preferences.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LocationService object) {
    object.alexaRegistrationPref = alexaRegistrationPref.get();
    object.updateDeviceLocationPref = updateDeviceLocationPref.get();
    object.gcmRegistrationPref = gcmRegistrationPref.get();
    // The subclass's own fields are set first, then the inherited fields are injected through the
    // superclass binding.
    supertype.injectMembers(object);
  }
}
