/*
 * Injects the Preferences dependency into NestSettingsListener's prefs field through a Dagger
 * members-injection binding. attach() must run before injectMembers(), because it resolves the
 * Preferences binding that injectMembers() reads.
 */
package com.tallelor.itemtracker.nest;

import com.tallelor.itemtracker.preferences.Preferences;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Provides dependencies for {@link NestSettingsListener}.
 */
public final class NestSettingsListener$$InjectAdapter extends Binding<NestSettingsListener> implements MembersInjector<NestSettingsListener> {
    private Binding<Preferences> prefs;

    public NestSettingsListener$$InjectAdapter() {
        // A null provide key together with the members key makes this binding inject members only;
        // false marks it as not a singleton.
        super(null, "members/com.tallelor.itemtracker.nest.NestSettingsListener", false, NestSettingsListener.class);
    }

    @Override
    public void attach(Linker linker) {
        prefs = (Binding<Preferences>) linker.requestBinding("com.tallelor.itemtracker.preferences.Preferences", NestSettingsListener.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(prefs);
    }

    @Override
    public void injectMembers(NestSettingsListener object) {
        object.prefs = prefs.get();
    }
}
