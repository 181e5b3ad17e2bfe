/*
 * Dagger binding that creates TourActivity instances and injects their AnalyticsHelper and
 * GCMRegistrationPreference fields. The linker must call attach before get or injectMembers can
 * run, because attach resolves the two field bindings and the FragmentActivity members binding
 * that those methods read. getDependencies reports all three bindings as members-injection
 * dependencies, and injectMembers assigns both fields before passing the object on to the
 * superclass injector.
 */
package com.tallelor.itemtracker.activity;

import androidx.fragment.app.FragmentActivity;

import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TourActivity$$InjectAdapter extends Binding<TourActivity> implements Provider<TourActivity>, MembersInjector<TourActivity> {
    private Binding<AnalyticsHelper> analyticsHelper;
    private Binding<GCMRegistrationPreference> gcmRegistration;
    private Binding<FragmentActivity> supertype;

    public TourActivity$$InjectAdapter() {
        // The provider key is paired with the members key, and the false flag makes this a
        // non-singleton binding, so each get call returns a newly built activity.
        super("com.tallelor.itemtracker.activity.TourActivity", "members/com.tallelor.itemtracker.activity.TourActivity", false, TourActivity.class);
    }

    @Override // dagger.internal.Binding
    public void attach(Linker linker) {
        this.analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", TourActivity.class, getClass().getClassLoader());
        this.gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", TourActivity.class, getClass().getClassLoader());
        // The trailing false and true flags accept a superclass that has no injectable fields of
        // its own.
        supertype = (Binding<FragmentActivity>) linker.requestBinding("members/androidx.fragment.app.FragmentActivity", TourActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override // dagger.internal.Binding
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this.analyticsHelper);
        injectMembersBindings.add(this.gcmRegistration);
        injectMembersBindings.add(this.supertype);
    }

    @Override // javax.inject.Provider
    public TourActivity get() {
        TourActivity result = new TourActivity();
        injectMembers(result);
        return result;
    }

    @Override // dagger.MembersInjector
    public void injectMembers(TourActivity object) {
        object.analyticsHelper = this.analyticsHelper.get();
        object.gcmRegistration = this.gcmRegistration.get();
        // The superclass injector runs last, after both of this class's fields have been set.
        this.supertype.injectMembers(object);
    }
}
