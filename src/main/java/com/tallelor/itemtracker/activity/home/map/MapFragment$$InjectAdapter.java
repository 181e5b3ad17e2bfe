package com.tallelor.itemtracker.activity.home.map;

import androidx.fragment.app.Fragment;

import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code @Injected} members that allow the {@code Injector} to inject dependencies
 * into the annotated members of the {@code MapFragment} class.
 */
public final class MapFragment$$InjectAdapter extends Binding<MapFragment> implements Provider<MapFragment>, MembersInjector<MapFragment> {
  /**
   * Binding for MapFragment's only injected field.
   */
  private Binding<GCMRegistrationPreference> gcmRegistration;
  /**
   * Fragment's members binding is requested with mustHaveInjections false, so Fragment itself
   * needs no injected fields.
   */
  private Binding<Fragment> supertype;

  public MapFragment$$InjectAdapter() {
    // The keys use MapFragment's fully qualified name. The "members/" prefix marks the
    // member-injection key.
    super("com.tallelor.itemtracker.activity.home.map.MapFragment", "members/com.tallelor.itemtracker.activity.home.map.MapFragment", false, MapFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", MapFragment.class, getClass().getClassLoader());
    supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", MapFragment.class, getClass().getClassLoader(), /* mustHaveInjections = */ false, /* library = */ true);
  }

  /**
   * Used internally gather all dependencies of a given binding
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(gcmRegistration);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new instance with its {@code @Inject}ed fields injected.
   */
  @Override
  public MapFragment get() {
    MapFragment mapFragment = new MapFragment();
    // Built with the no-argument constructor, then injected.
    injectMembers(mapFragment);
    return mapFragment;
  }

  /**
   * injects any {@code @Inject}ed fields in the given instance.
   */
  @Override
  public void injectMembers(MapFragment object) {
    // MapFragment's own field is set before the Fragment members are injected.
    object.gcmRegistration = gcmRegistration.get();
    supertype.injectMembers(object);
  }

}
