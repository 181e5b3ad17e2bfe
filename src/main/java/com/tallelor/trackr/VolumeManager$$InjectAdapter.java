/*
 * Dagger member-injection binding for VolumeManager: attach looks up the Context and
 * SoundModeAlertPreference bindings by class-name keys, getDependencies reports both as member
 * dependencies, and injectMembers copies their values into the two package-visible fields. attach
 * must run before injectMembers, since the binding fields stay null until then.
 */
package com.tallelor.trackr;

import android.content.Context;

import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VolumeManager$$InjectAdapter extends Binding<VolumeManager> implements MembersInjector<VolumeManager> {
    private Binding<Context> context;
    private Binding<SoundModeAlertPreference> soundModePreferences;

    public VolumeManager$$InjectAdapter() {
        // No provide key, only a members key, and not a singleton, so this binding injects fields
        // of an existing instance.
        super(null, "members/com.tallelor.trackr.VolumeManager", false, VolumeManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", VolumeManager.class, getClass().getClassLoader());
        soundModePreferences = (Binding<SoundModeAlertPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.SoundModeAlertPreference", VolumeManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(context);
        injectMembersBindings.add(soundModePreferences);
    }

    @Override
    public void injectMembers(VolumeManager object) {
        object.context = context.get();
        object.soundModePreferences = soundModePreferences.get();
    }
}
