/*
 * Declares typed, non-null references to the views of the activity_account_settings layout, and
 * static factories that inflate that layout or wrap an already inflated tree through AndroidX data
 * binding. Each factory hands the work to ViewDataBinding, which creates the concrete binding.
 * That binding passes every view into the protected constructor, so the fields are fixed once
 * construction ends. A BaseViewModel can be attached through the abstract setter and read back
 * with getBaseViewModel; the concrete class decides what attaching it does. The overloads without
 * a component argument fetch DataBindingUtil's default component and forward to the deprecated
 * ones that take it.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lb.auto_fit_textview.AutoResizeTextView;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

/**
 * Cannot be instantiated directly. Instances come from the inflate and bind factories below, which
 * return the concrete subclass that implements setBaseViewModel.
 */
public abstract class ActivityAccountSettingsBinding extends ViewDataBinding {
  @NonNull
  public final CardView alertsCard;

  @NonNull
  public final TextView alwaysAlertTitle;

  @NonNull
  public final TextView changeNotifications;

  @NonNull
  public final TextView changePasswordTitle;

  @NonNull
  public final LinearLayout crowdDiscoveryAlertView;

  @NonNull
  public final AutoResizeTextView crowdTracked;

  @NonNull
  public final AutoResizeTextView deviceRings;

  @NonNull
  public final LinearLayout deviceRingsContainer;

  @NonNull
  public final AutoResizeTextView deviceRingsLabel;

  @NonNull
  public final CardView generalCard;

  @NonNull
  public final TextView groups;

  @NonNull
  public final AppBarLayout mainAppbar;

  @NonNull
  public final CollapsingToolbarLayout mainCollapsing;

  @NonNull
  public final View notificationSeparatorView1;

  @NonNull
  public final AutoResizeTextView phoneRings;

  @NonNull
  public final LinearLayout phoneRingsContainer;

  @NonNull
  public final AutoResizeTextView phoneRingsLabel;

  @NonNull
  public final RelativeLayout ringAlwaysContainer;

  @NonNull
  public final Switch ringAlwaysSwitch;

  @NonNull
  public final LinearLayout separationAlertView;

  @NonNull
  public final AutoResizeTextView separationAlerts;

  @NonNull
  public final View separator1;

  @NonNull
  public final View separator2;

  @NonNull
  public final View separator3;

  @NonNull
  public final LinearLayout shakeToSendFeedbackContainer;

  @NonNull
  public final Switch shakeToSendFeedbackModeSwitch;

  @NonNull
  public final AutoResizeTextView shakeToSendFeedbackText;

  @NonNull
  public final TextView signOutTitle;

  @NonNull
  public final CardView statisticsCardView;

  @NonNull
  public final PercentRelativeLayout statisticsView;

  @NonNull
  public final Toolbar toolbarAccountSettings;

  @NonNull
  public final RelativeLayout vibrateItem;

  @NonNull
  public final Switch vibrateModeSwitch;

  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * _localFieldCount is the number of observable fields the subclass watches and is passed
   * straight to ViewDataBinding. The view arguments follow the alphabetical order of the field
   * names, and the subclass must cast and pass its views in exactly this order.
   */
  protected ActivityAccountSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView alertsCard, TextView alwaysAlertTitle, TextView changeNotifications,
      TextView changePasswordTitle, LinearLayout crowdDiscoveryAlertView,
      AutoResizeTextView crowdTracked, AutoResizeTextView deviceRings,
      LinearLayout deviceRingsContainer, AutoResizeTextView deviceRingsLabel, CardView generalCard,
      TextView groups, AppBarLayout mainAppbar, CollapsingToolbarLayout mainCollapsing,
      View notificationSeparatorView1, AutoResizeTextView phoneRings,
      LinearLayout phoneRingsContainer, AutoResizeTextView phoneRingsLabel,
      RelativeLayout ringAlwaysContainer, Switch ringAlwaysSwitch,
      LinearLayout separationAlertView, AutoResizeTextView separationAlerts, View separator1,
      View separator2, View separator3, LinearLayout shakeToSendFeedbackContainer,
      Switch shakeToSendFeedbackModeSwitch, AutoResizeTextView shakeToSendFeedbackText,
      TextView signOutTitle, CardView statisticsCardView, PercentRelativeLayout statisticsView,
      Toolbar toolbarAccountSettings, RelativeLayout vibrateItem, Switch vibrateModeSwitch) {
    // Java requires the super call first. ViewDataBinding records the root view and the component
    // here, and getRoot and later rebinds rely on them.
    super(_bindingComponent, _root, _localFieldCount);
    this.alertsCard = alertsCard;
    this.alwaysAlertTitle = alwaysAlertTitle;
    this.changeNotifications = changeNotifications;
    this.changePasswordTitle = changePasswordTitle;
    this.crowdDiscoveryAlertView = crowdDiscoveryAlertView;
    this.crowdTracked = crowdTracked;
    this.deviceRings = deviceRings;
    this.deviceRingsContainer = deviceRingsContainer;
    this.deviceRingsLabel = deviceRingsLabel;
    this.generalCard = generalCard;
    this.groups = groups;
    this.mainAppbar = mainAppbar;
    this.mainCollapsing = mainCollapsing;
    this.notificationSeparatorView1 = notificationSeparatorView1;
    this.phoneRings = phoneRings;
    this.phoneRingsContainer = phoneRingsContainer;
    this.phoneRingsLabel = phoneRingsLabel;
    this.ringAlwaysContainer = ringAlwaysContainer;
    this.ringAlwaysSwitch = ringAlwaysSwitch;
    this.separationAlertView = separationAlertView;
    this.separationAlerts = separationAlerts;
    this.separator1 = separator1;
    this.separator2 = separator2;
    this.separator3 = separator3;
    this.shakeToSendFeedbackContainer = shakeToSendFeedbackContainer;
    this.shakeToSendFeedbackModeSwitch = shakeToSendFeedbackModeSwitch;
    this.shakeToSendFeedbackText = shakeToSendFeedbackText;
    this.signOutTitle = signOutTitle;
    this.statisticsCardView = statisticsCardView;
    this.statisticsView = statisticsView;
    this.toolbarAccountSettings = toolbarAccountSettings;
    this.vibrateItem = vibrateItem;
    this.vibrateModeSwitch = vibrateModeSwitch;
  }

  /**
   * Implemented by the generated subclass, which accepts null and decides whether anything is
   * refreshed on change.
   */
  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  /**
   * Returns whatever the last setBaseViewModel stored, or null if none has been set.
   */
  @Nullable
  public BaseViewModel getBaseViewModel() {
    return mBaseViewModel;
  }

  /**
   * Inflates activity_account_settings under root. When attachToRoot is true the new tree is added
   * to root; otherwise root only supplies layout parameters. Uses DataBindingUtil's default
   * component, which is null unless one has been registered.
   */
  @NonNull
  public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout id given here and returns the generated binding for it;
    // component may be null.
    return ViewDataBinding.<ActivityAccountSettingsBinding>inflateInternal(inflater, R.layout.activity_account_settings, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the new tree gets no layout parameters from a container and is
   * not attached anywhere. The caller adds binding.getRoot() where it is to appear, for example
   * with setContentView.
   */
  @NonNull
  public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAccountSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false is what makes this overload parentless.
    return ViewDataBinding.<ActivityAccountSettingsBinding>inflateInternal(inflater, R.layout.activity_account_settings, null, false, component);
  }

  /**
   * Wraps an already inflated view instead of inflating one. The view is expected to be the root
   * of an activity_account_settings inflation.
   */
  public static ActivityAccountSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAccountSettingsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // ViewDataBinding.bind looks the binding up by the given layout id. The cast succeeds when
    // that id maps to this binding type.
    return (ActivityAccountSettingsBinding)bind(component, view, R.layout.activity_account_settings);
  }
}
