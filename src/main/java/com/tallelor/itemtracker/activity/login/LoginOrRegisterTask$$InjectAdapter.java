package com.tallelor.itemtracker.activity.login;

import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.trackr.data.preferences.GCMRegistrationPreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for
 * {@code com.tallelor.itemtracker.activity.login.LoginOrRegisterTask}.
 */
public final class LoginOrRegisterTask$$InjectAdapter extends Binding<LoginOrRegisterTask> implements MembersInjector<LoginOrRegisterTask> {
	private Binding<AnalyticsHelper> analyticsHelper;
	private Binding<GCMRegistrationPreference> gcmRegistration;
	private Binding<FirstDevicePreference> firstDevicePref;
	private Binding<TosPreference> tosPreference;

	public LoginOrRegisterTask$$InjectAdapter() {
		// Members-only binding: there is no provide key and it is not a singleton, so every task
		// gets its own injection.
		super(null, "members/com.tallelor.itemtracker.activity.login.LoginOrRegisterTask", NOT_SINGLETON, LoginOrRegisterTask.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method is invoked by the Dagger framework and should not be directly invoked by client
	 * code.
	 */
	@Override public void attach(Linker linker) {
		// Each key string must be the fully qualified name of the field's type, or the linker
		// cannot resolve the binding.
		analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", LoginOrRegisterTask.class, getClass().getClassLoader());
		gcmRegistration = (Binding<GCMRegistrationPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.GCMRegistrationPreference", LoginOrRegisterTask.class, getClass().getClassLoader());
		firstDevicePref = (Binding<FirstDevicePreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.FirstDevicePreference", LoginOrRegisterTask.class, getClass().getClassLoader());
		tosPreference = (Binding<TosPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.TosPreference", LoginOrRegisterTask.class, getClass().getClassLoader());
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method is invoked by the Dagger framework and should not be directly invoked by client
	 * code.
	 */
	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// These go in injectMembersBindings because they fill fields, not constructor parameters.
		injectMembersBindings.add(analyticsHelper);
		injectMembersBindings.add(gcmRegistration);
		injectMembersBindings.add(firstDevicePref);
		injectMembersBindings.add(tosPreference);
	}

	/**
	 * {@inheritDoc}
	 *
	 * <p>This method is invoked by the Dagger framework and should not be directly invoked by client
	 * code.
	 */
	@Override public void injectMembers(LoginOrRegisterTask object) {
		// The field names must match those on LoginOrRegisterTask. Assignments happen inside
		// DaggerAndroid.inject, during the task's constructor.
		object.analyticsHelper = analyticsHelper.get();
		object.gcmRegistration = gcmRegistration.get();
		object.firstDevicePref = firstDevicePref.get();
		object.tosPreference = tosPreference.get();
	}

}
