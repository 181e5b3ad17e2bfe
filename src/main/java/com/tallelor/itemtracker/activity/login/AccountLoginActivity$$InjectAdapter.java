/*
 * Lets the dependency-injection linker build an AccountLoginActivity and fill its four injected
 * fields. The linker first calls attach to resolve a binding for each field type and a members
 * binding for AppCompatActivity. getDependencies then reports all five bindings as
 * members-injection dependencies. get and injectMembers may run only after attach, since they read
 * the bindings it stores, and injectMembers hands the object to the supertype binding last.
 */
package com.tallelor.itemtracker.activity.login;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.tallelor.trackr.data.preferences.FirstDevicePreference;
import com.tallelor.trackr.data.preferences.TosPreference;
import com.tallelor.utility.analytics.AnalyticsHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AccountLoginActivity$$InjectAdapter extends Binding<AccountLoginActivity>
		implements Provider<AccountLoginActivity>, MembersInjector<AccountLoginActivity> {
	private Binding<AnalyticsHelper> analyticsHelper;
	private Binding<FirstDevicePreference> firstDevicePref;
	private Binding<Context> context;
	private Binding<TosPreference> tosPreference;
	private Binding<AppCompatActivity> supertype;

	public AccountLoginActivity$$InjectAdapter() {
		// The first key is the provide key for the class and the second is its members key; false
		// marks the binding as not a singleton.
		super("com.tallelor.itemtracker.activity.login.AccountLoginActivity", "members/com.tallelor.itemtracker.activity.login.AccountLoginActivity", false, AccountLoginActivity.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		analyticsHelper = (Binding<AnalyticsHelper>) linker.requestBinding("com.tallelor.utility.analytics.AnalyticsHelper", AccountLoginActivity.class, getClass().getClassLoader());
		firstDevicePref = (Binding<FirstDevicePreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.FirstDevicePreference", AccountLoginActivity.class, getClass().getClassLoader());
		context = (Binding<Context>) linker.requestBinding("android.content.Context", AccountLoginActivity.class, getClass().getClassLoader());
		tosPreference = (Binding<TosPreference>) linker.requestBinding("com.tallelor.trackr.data.preferences.TosPreference", AccountLoginActivity.class, getClass().getClassLoader());
		// The members/ prefix requests a members injector rather than a provider; false lets the
		// superclass have no injectable members, and true treats it as a library binding.
		supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", AccountLoginActivity.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every dependency goes into the members set and none into the get set, because the
		// activity is built with its no-argument constructor and all its inputs arrive through
		// fields.
		injectMembersBindings.add(analyticsHelper);
		injectMembersBindings.add(firstDevicePref);
		injectMembersBindings.add(context);
		injectMembersBindings.add(tosPreference);
		injectMembersBindings.add(supertype);
	}

	@Override
	public AccountLoginActivity get() {
		// Each call builds a fresh instance, since the binding is not a singleton.
		AccountLoginActivity result = new AccountLoginActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(AccountLoginActivity object) {
		object.analyticsHelper = analyticsHelper.get();
		object.firstDevicePref = firstDevicePref.get();
		object.context = context.get();
		object.tosPreference = tosPreference.get();
		// Runs after the own fields are set so that any injectable members declared on the
		// superclass are filled into the same object.
		supertype.injectMembers(object);
	}
}
