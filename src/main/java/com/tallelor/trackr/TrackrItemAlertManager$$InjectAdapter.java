/*
 * Supplies Dagger members injection for TrackrItemAlertManager. attach asks the Linker for
 * bindings of the sound-mode preference, the separation-alerts preference, the analytics helper
 * and the members binding of the superclass TrackrAlertManager. getDependencies reports all four
 * as members-injection dependencies. injectMembers copies the three values into the object's
 * package-visible fields and then lets the superclass binding fill inherited members. attach must
 * run before injectMembers, because the four binding fields stay null until then.
 */
package com.tallelor.trackr;

import com.tallelor.trackr.data.preferences.SeparationAlertsPreference;
import com.tallelor.trackr.data.preferences.SoundModeAlertPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TrackrItemAlertManager$$InjectAdapter extends Binding<TrackrItemAlertManager> implements MembersInjector<TrackrItemAlertManager> {
	private Binding<SoundModeAlertPreference> soundModePreferences;
	private Binding<SeparationAlertsPreference> separationAlertsPrefs;
	private Binding<AnalyticsHelper> analyticsHelper;
	private Binding<TrackrAlertManager> supertype;

	public TrackrItemAlertManager$$InjectAdapter() {
		// The provide key is null, so this binding only injects members into existing instances
		// and cannot construct one; the false marks it as not a singleton.
		super(null, "members/com.tallelor.trackr.TrackrItemAlertManager", false,
				TrackrItemAlertManager.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		soundModePreferences = (Binding<SoundModeAlertPreference>) linker.requestBinding(
				"com.tallelor.trackr.data.preferences.SoundModeAlertPreference",
				TrackrItemAlertManager.class, getClass().getClassLoader());
		separationAlertsPrefs = (Binding<SeparationAlertsPreference>) linker.requestBinding(
				"com.tallelor.trackr.data.preferences.SeparationAlertsPreference",
				TrackrItemAlertManager.class, getClass().getClassLoader());
		analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding(
				"com.tallelor.utility.analytics.AnalyticsHelper",
				TrackrItemAlertManager.class, getClass().getClassLoader());
		// The superclass is requested by its members key, with false meaning it need not have
		// injectable members of its own.
		supertype = (Binding<TrackrAlertManager>) linker.requestBinding(
				"members/com.tallelor.trackr.TrackrAlertManager",
				TrackrItemAlertManager.class, getClass().getClassLoader(), false,
				true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(soundModePreferences);
		injectMembersBindings.add(separationAlertsPrefs);
		injectMembersBindings.add(analyticsHelper);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(TrackrItemAlertManager object) {
		object.soundModePreferences = soundModePreferences.get();
		object.separationAlertsPrefs = separationAlertsPrefs.get();
		object.analyticsHelper = analyticsHelper.get();
		// Subclass fields are set first, then the superclass binding handles the members declared
		// in TrackrAlertManager.
		supertype.injectMembers(object);
	}
}
