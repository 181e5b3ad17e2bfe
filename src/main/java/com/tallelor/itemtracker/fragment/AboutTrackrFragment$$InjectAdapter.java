package com.tallelor.itemtracker.fragment;

import androidx.fragment.app.Fragment;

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
public final class AboutTrackrFragment$$InjectAdapter extends Binding<AboutTrackrFragment> implements MembersInjector<AboutTrackrFragment>, Provider<AboutTrackrFragment> {
    private Binding<AnalyticsHelper> analyticsHelper;
    private Binding<Fragment> supertype;

    public AboutTrackrFragment$$InjectAdapter() {
        // Provide key is the class name; the members key adds the "members/" prefix. False marks
        // it as not a singleton.
        super("com.tallelor.itemtracker.fragment.AboutTrackrFragment", "members/com.tallelor.itemtracker.fragment.AboutTrackrFragment", false,AboutTrackrFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        analyticsHelper = (Binding<AnalyticsHelper>)
            linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", AboutTrackrFragment.class, getClass().getClassLoader());
        // Asks for Fragment's member-injection binding without requiring it to have injectable
        // fields. This lets the superclass step run even when it injects nothing.
        supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", AboutTrackrFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Register the fields this binding's instances will inject. This method is
     * used to assemble all of the bindings for the object graph.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are used only for field injection. getBindings stays empty because the
        // no-arg constructor takes no dependencies.
        injectMembersBindings.add(analyticsHelper);
        injectMembersBindings.add(supertype);
    }

    /**
     * Returns a fully injected instance of AboutTrackrFragment.
     */
    @Override public AboutTrackrFragment get() {
        // Built with the no-arg constructor, then filled by injectMembers like any externally
        // created instance.
        AboutTrackrFragment result = new AboutTrackrFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@literal @}Inject annotated fields in the given instance.
     */
    @Override public void injectMembers(AboutTrackrFragment object) {
        object.analyticsHelper = analyticsHelper.get();
        // Own fields are set first, then the superclass binding injects anything declared on
        // Fragment.
        supertype.injectMembers(object);
    }
}
