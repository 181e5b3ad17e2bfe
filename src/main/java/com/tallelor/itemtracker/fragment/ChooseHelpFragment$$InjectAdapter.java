package com.tallelor.itemtracker.fragment;

import androidx.fragment.app.Fragment;

import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding is a solution for how to construct an instance of a key. We pass constructor and field
 * injection keys to the Binding constructor to describe what this binding injects.
 */
public final class ChooseHelpFragment$$InjectAdapter extends Binding<ChooseHelpFragment> implements MembersInjector<ChooseHelpFragment>, Provider<ChooseHelpFragment> {
    private Binding<AlexaRegistrationPreference> alexaRegistrationPref;
    private Binding<AnalyticsHelper> analyticsHelper;
    private Binding<Fragment> supertype;

    public ChooseHelpFragment$$InjectAdapter() {
        // Provide key is the class name; the members key adds the "members/" prefix. False marks
        // it as not a singleton.
        super("com.tallelor.itemtracker.fragment.ChooseHelpFragment", "members/com.tallelor.itemtracker.fragment.ChooseHelpFragment", false,ChooseHelpFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        // Bindings are looked up by fully qualified key. ChooseHelpFragment is passed as the class
        // requiring them.
        alexaRegistrationPref = (Binding<AlexaRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.AlexaRegistrationPreference", ChooseHelpFragment.class, getClass().getClassLoader());
        analyticsHelper = (Binding<AnalyticsHelper>)
            linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", ChooseHelpFragment.class, getClass().getClassLoader());
        // Fragment's member binding is requested without requiring injectable fields, so the
        // supertype step always has a binding to call.
        supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", ChooseHelpFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Register the fields this binding's instances will inject. This method is
     * used to assemble all of the bindings for the object graph.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three are field or supertype injections. getBindings stays empty because the
        // constructor takes no arguments.
        injectMembersBindings.add(alexaRegistrationPref);
        injectMembersBindings.add(analyticsHelper);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of ChooseHelpFragment.
     */
    @Override public ChooseHelpFragment get() {
        ChooseHelpFragment result = new ChooseHelpFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}Inject annotated fields in the given instance.
     */
    @Override public void injectMembers(ChooseHelpFragment object) {
        // Each get() returns whatever the binding provides. Field order does not matter, but both
        // are set before superclass injection.
        object.alexaRegistrationPref = alexaRegistrationPref.get();
        object.analyticsHelper = analyticsHelper.get();
        supertype.injectMembers(object);
    }
}
