/*
 * Lets the dependency graph create ItemSettingsActivity and fill its injected fields. attach looks
 * up a binding for each of the three injected field types and for AppCompatActivity's members,
 * getDependencies reports those four bindings to the graph, and get builds an activity with the
 * no-argument constructor and passes it to injectMembers. attach has to run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.tallelor.itemtracker.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.Binding} that creates {@link ItemSettingsActivity} and injects its members.
 */
public final class ItemSettingsActivity$$InjectAdapter extends Binding<ItemSettingsActivity> implements Provider<ItemSettingsActivity>, MembersInjector<ItemSettingsActivity> {
    private Binding<AnalyticsHelper> analyticsHelper;
    private Binding<SeparationAlertsPreference> separationAlertsPref;
    private Binding<GCMRegistrationPreference> gcmRegistration;

    /**
     * Field injector for AppCompatActivity, so anything injectable declared higher in the class
     * hierarchy is filled as well.
     */
    private Binding<AppCompatActivity> supertype;

    public ItemSettingsActivity$$InjectAdapter() {
        // The first key is used when the activity itself is requested, and the members/ key when
        // only its fields are to be injected; false means every get builds a new activity.
        super("com.tallelor.itemtracker.activity.ItemSettingsActivity", "members/com.tallelor.itemtracker.activity.ItemSettingsActivity", false, ItemSettingsActivity.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {

        analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", ItemSettingsActivity.class, getClass().getClassLoader());
        separationAlertsPref = (Binding<SeparationAlertsPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.SeparationAlertsPreference", ItemSettingsActivity.class, getClass().getClassLoader());
        gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", ItemSettingsActivity.class, getClass().getClassLoader());
        // The members/ prefix asks for AppCompatActivity's field injector rather than a provider
        // of the type.
        supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", ItemSettingsActivity.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are member-injection dependencies; nothing goes into getBindings because the
        // constructor takes no arguments.
        injectMembersBindings.add(analyticsHelper);
        injectMembersBindings.add(separationAlertsPref);
        injectMembersBindings.add(gcmRegistration);
        injectMembersBindings.add(supertype);
    }

    @Override
    public ItemSettingsActivity get() {
        ItemSettingsActivity result = new ItemSettingsActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ItemSettingsActivity object) {
        object.analyticsHelper = analyticsHelper.get();
        object.separationAlertsPref = separationAlertsPref.get();
        object.gcmRegistration = gcmRegistration.get();
        // Runs after this class's own three fields are set.
        supertype.injectMembers(object);
    }

}
