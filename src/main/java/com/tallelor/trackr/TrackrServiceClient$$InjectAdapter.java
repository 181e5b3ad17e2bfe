/*
 * Lets Dagger build and field-inject TrackrServiceClient. attach resolves the
 * SeparationAlertsPreference binding, and getDependencies reports it for graph validation. get
 * builds a client with the no-argument constructor and then calls injectMembers, which sets its
 * separationAlertsPref field from that binding. attach must run before get or injectMembers,
 * because until then the binding field is null.
 */
package com.tallelor.trackr;

import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} for {@link com.tallelor.trackr.TrackrServiceClient}.
 *
 * @see dagger.ObjectGraph#injectStatics
 * @see dagger.ObjectGraph#inject
 * @see dagger.ObjectGraph#newInstance
 */
public final class TrackrServiceClient$$InjectAdapter extends Binding<TrackrServiceClient> implements Provider<TrackrServiceClient>, MembersInjector<TrackrServiceClient> {
  private Binding<SeparationAlertsPreference> separationAlertsPref;

  public TrackrServiceClient$$InjectAdapter() {
    // The false flag marks the binding as not singleton, so each get call builds a new client.
    super("com.tallelor.trackr.TrackrServiceClient", "members/com.tallelor.trackr.TrackrServiceClient", false, TrackrServiceClient.class);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    separationAlertsPref = (Binding<SeparationAlertsPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.SeparationAlertsPreference", TrackrServiceClient.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // It is listed as a members-injection dependency because the value goes into a field, not into
    // a constructor argument.
    injectMembersBindings.add(separationAlertsPref);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TrackrServiceClient get() {
    TrackrServiceClient result = new TrackrServiceClient();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void injectMembers(TrackrServiceClient object) {
    object.separationAlertsPref = separationAlertsPref.get();
  }

}
