package com.tallelor.itemtracker.crowd;

import com.tallelor.common.utilities.BaseForegroundService;
import com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding for CrowdTrackingService, keyed by class name; it injects two fields and then the
 * BaseForegroundService members.
 */
public final class CrowdTrackingService$$InjectAdapter extends Binding<CrowdTrackingService> implements Provider<CrowdTrackingService>, MembersInjector<CrowdTrackingService> {
    private Binding<AnalyticsHelper> analyticsHelper;
    private Binding<FirstDeviceFoundPreference> firstDeviceFoundPref;
    private Binding<BaseForegroundService> supertype;

    public CrowdTrackingService$$InjectAdapter() {
        // Arguments are the provide key, the members key, not a singleton, and the bound class.
        super("com.tallelor.itemtracker.crowd.CrowdTrackingService", "members/com.tallelor.itemtracker.crowd.CrowdTrackingService", false, CrowdTrackingService.class);
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method is invoked by the Dagger framework: it initializes each of the
     * bindings that are needed to either {@link #get} instances or
     * {@linkplain #injectMembers inject members}.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // These string keys must match the injected field types, or linking fails.
        analyticsHelper = (Binding<AnalyticsHelper>)linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", CrowdTrackingService.class, getClass().getClassLoader());
        firstDeviceFoundPref = (Binding<FirstDeviceFoundPreference>)linker.requestBinding("com.tallelor.trackr.data.preferences.FirstDeviceFoundPreference", CrowdTrackingService.class, getClass().getClassLoader());
        // With mustHaveInjections false and library true, BaseForegroundService may have no
        // injectable members without linking failing.
        supertype = (Binding<BaseForegroundService>)linker.requestBinding("members/com.tallelor.common.utilities.BaseForegroundService", CrowdTrackingService.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method is invoked by the Dagger framework: it collects every binding
     * needed to either {@link #get} instances or {@linkplain #injectMembers inject
     * members}.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(analyticsHelper);
        injectMembersBindings.add(firstDeviceFoundPref);
        injectMembersBindings.add(supertype);
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method is invoked by Dagger to create an instance. It creates the object and then
     * performs a member injection on it.
     */
    @Override public CrowdTrackingService get() {
        // Uses the public no-arg constructor, then injects members.
        CrowdTrackingService result = new CrowdTrackingService();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * <p>This method is invoked by Dagger to inject members into the given bean. It performs the
     * injections specific to the current class and delegates injection of the superclass.
     */
    @Override public void injectMembers(CrowdTrackingService object) {
        // The class's own fields are set before the superclass members.
        object.analyticsHelper = analyticsHelper.get();
        object.firstDeviceFoundPref = firstDeviceFoundPref.get();
        supertype.injectMembers(object);
    }

}
