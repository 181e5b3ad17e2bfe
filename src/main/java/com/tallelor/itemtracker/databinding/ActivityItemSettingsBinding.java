/*
 * Declares the typed view holder for the item settings screen layout: one final field per view
 * with an id, plus a slot for a BaseViewModel. Callers get an instance through the static inflate
 * or bind methods, which hand the layout resource to the data binding library. The library then
 * builds the concrete subclass, which casts each mapped view and passes it to the protected
 * constructor in a fixed parameter order. The view model is stored through the abstract setter and
 * read back through getBaseViewModel.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lb.auto_fit_textview.AutoResizeTextView;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

/**
 * Abstract so that the layout-specific wiring (which slot fills which field, dirty tracking) lives
 * in ActivityItemSettingsBindingImpl, while callers hold this type.
 */
public abstract class ActivityItemSettingsBinding extends ViewDataBinding {
  @NonNull
  public final Button buttonCustomizeAlerts;

  @NonNull
  public final TextView buttonStopTracking;

  @NonNull
  public final CoordinatorLayout container;

  @NonNull
  public final RelativeLayout containerBattery;

  @NonNull
  public final RelativeLayout containerCrowdLocateNotifications;

  @NonNull
  public final RelativeLayout containerCustomizeAlerts;

  @NonNull
  public final RelativeLayout containerDeviceSeparationAlerts;

  @NonNull
  public final LinearLayout containerFirmware;

  @NonNull
  public final RelativeLayout containerIcon;

  @NonNull
  public final RelativeLayout containerPhoneSeparationAlerts;

  @NonNull
  public final LinearLayout containerPremiumFeatures;

  @NonNull
  public final RelativeLayout containerRingPhone;

  @NonNull
  public final LinearLayout containerVersion;

  /**
   * An EditText, so its content is user-editable; nothing in this class reads or writes it.
   */
  @NonNull
  public final EditText deviceName;

  @NonNull
  public final TextView headerBattery;

  @NonNull
  public final LinearLayout headerCrowdLocateNotifications;

  @NonNull
  public final LinearLayout headerDeviceSeparationAlerts;

  @NonNull
  public final LinearLayout headerPhoneSeparationAlerts;

  @NonNull
  public final RelativeLayout headerPremiumFeatures;

  @NonNull
  public final LinearLayout headerRingPhone;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView iconBattery;

  @NonNull
  public final TextView labelCustomizeAlerts;

  @NonNull
  public final TextView labelVersion;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SeekBar sliderCustomizeAlerts;

  @NonNull
  public final Space spacerFirmware;

  @NonNull
  public final ProgressBar spinnerFirmware;

  @NonNull
  public final TextView subtitleDeviceSeparationAlerts;

  @NonNull
  public final TextView subtitlePhoneSeparationAlerts;

  @NonNull
  public final TextView subtitleRingPhone;

  @NonNull
  public final Switch switchCrowdLocateNotifications;

  @NonNull
  public final Switch switchDeviceSeparationAlerts;

  @NonNull
  public final Switch switchPhoneSeparationAlerts;

  @NonNull
  public final TextView titleCrowdLocateNotifications;

  @NonNull
  public final TextView titleCustomizeAlerts;

  @NonNull
  public final TextView titleDeviceSeparationAlerts;

  @NonNull
  public final TextView titlePhoneSeparationAlerts;

  @NonNull
  public final TextView titlePremiumFeatures;

  @NonNull
  public final TextView titleRingPhone;

  /**
   * Typed as AutoResizeTextView from an external library, so changing this id's view type in the
   * layout means changing this field type and the matching cast in the subclass together.
   */
  @NonNull
  public final AutoResizeTextView valueBattery;

  @NonNull
  public final TextView valueFirmware;

  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * Parameter order must match the argument order in ActivityItemSettingsBindingImpl, which casts
   * one bindings slot per parameter. Swapping two parameters of the same type (for example two
   * RelativeLayouts) would still compile but would silently wire the wrong view.
   */
  protected ActivityItemSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button buttonCustomizeAlerts, TextView buttonStopTracking, CoordinatorLayout container,
      RelativeLayout containerBattery, RelativeLayout containerCrowdLocateNotifications,
      RelativeLayout containerCustomizeAlerts, RelativeLayout containerDeviceSeparationAlerts,
      LinearLayout containerFirmware, RelativeLayout containerIcon,
      RelativeLayout containerPhoneSeparationAlerts, LinearLayout containerPremiumFeatures,
      RelativeLayout containerRingPhone, LinearLayout containerVersion, EditText deviceName,
      TextView headerBattery, LinearLayout headerCrowdLocateNotifications,
      LinearLayout headerDeviceSeparationAlerts, LinearLayout headerPhoneSeparationAlerts,
      RelativeLayout headerPremiumFeatures, LinearLayout headerRingPhone, ImageView icon,
      ImageView iconBattery, TextView labelCustomizeAlerts, TextView labelVersion,
      ProgressBar progressBar, SeekBar sliderCustomizeAlerts, Space spacerFirmware,
      ProgressBar spinnerFirmware, TextView subtitleDeviceSeparationAlerts,
      TextView subtitlePhoneSeparationAlerts, TextView subtitleRingPhone,
      Switch switchCrowdLocateNotifications, Switch switchDeviceSeparationAlerts,
      Switch switchPhoneSeparationAlerts, TextView titleCrowdLocateNotifications,
      TextView titleCustomizeAlerts, TextView titleDeviceSeparationAlerts,
      TextView titlePhoneSeparationAlerts, TextView titlePremiumFeatures, TextView titleRingPhone,
      AutoResizeTextView valueBattery, TextView valueFirmware) {
    // _localFieldCount is the number of observable fields the library tracks for this binding; the
    // subclass passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonCustomizeAlerts = buttonCustomizeAlerts;
    this.buttonStopTracking = buttonStopTracking;
    this.container = container;
    this.containerBattery = containerBattery;
    this.containerCrowdLocateNotifications = containerCrowdLocateNotifications;
    this.containerCustomizeAlerts = containerCustomizeAlerts;
    this.containerDeviceSeparationAlerts = containerDeviceSeparationAlerts;
    this.containerFirmware = containerFirmware;
    this.containerIcon = containerIcon;
    this.containerPhoneSeparationAlerts = containerPhoneSeparationAlerts;
    this.containerPremiumFeatures = containerPremiumFeatures;
    this.containerRingPhone = containerRingPhone;
    this.containerVersion = containerVersion;
    this.deviceName = deviceName;
    this.headerBattery = headerBattery;
    this.headerCrowdLocateNotifications = headerCrowdLocateNotifications;
    this.headerDeviceSeparationAlerts = headerDeviceSeparationAlerts;
    this.headerPhoneSeparationAlerts = headerPhoneSeparationAlerts;
    this.headerPremiumFeatures = headerPremiumFeatures;
    this.headerRingPhone = headerRingPhone;
    this.icon = icon;
    this.iconBattery = iconBattery;
    this.labelCustomizeAlerts = labelCustomizeAlerts;
    this.labelVersion = labelVersion;
    this.progressBar = progressBar;
    this.sliderCustomizeAlerts = sliderCustomizeAlerts;
    this.spacerFirmware = spacerFirmware;
    this.spinnerFirmware = spinnerFirmware;
    this.subtitleDeviceSeparationAlerts = subtitleDeviceSeparationAlerts;
    this.subtitlePhoneSeparationAlerts = subtitlePhoneSeparationAlerts;
    this.subtitleRingPhone = subtitleRingPhone;
    this.switchCrowdLocateNotifications = switchCrowdLocateNotifications;
    this.switchDeviceSeparationAlerts = switchDeviceSeparationAlerts;
    this.switchPhoneSeparationAlerts = switchPhoneSeparationAlerts;
    this.titleCrowdLocateNotifications = titleCrowdLocateNotifications;
    this.titleCustomizeAlerts = titleCustomizeAlerts;
    this.titleDeviceSeparationAlerts = titleDeviceSeparationAlerts;
    this.titlePhoneSeparationAlerts = titlePhoneSeparationAlerts;
    this.titlePremiumFeatures = titlePremiumFeatures;
    this.titleRingPhone = titleRingPhone;
    this.valueBattery = valueBattery;
    this.valueFirmware = valueFirmware;
  }

  /**
   * Left abstract so the subclass decides what setting the model does; the implementation only
   * stores the reference.
   */
  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  @Nullable
  public BaseViewModel getBaseViewModel() {
    return mBaseViewModel;
  }

  @NonNull
  public static ActivityItemSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityItemSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.activity_item_settings and lets the library construct the binding; the
    // explicit type argument fixes the return type of inflateInternal.
    return ViewDataBinding.<ActivityItemSettingsBinding>inflateInternal(inflater, R.layout.activity_item_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityItemSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityItemSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and false attach: the caller attaches the root itself, for example through
    // setContentView.
    return ViewDataBinding.<ActivityItemSettingsBinding>inflateInternal(inflater, R.layout.activity_item_settings, null, false, component);
  }

  /**
   * Wraps an already inflated view instead of inflating; the view should come from
   * activity_item_settings.
   */
  public static ActivityItemSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityItemSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // Delegates to ViewDataBinding.bind with this layout id and casts the result, assuming the
    // library returns the binding class registered for that layout.
    return (ActivityItemSettingsBinding)bind(component, view, R.layout.activity_item_settings);
  }
}
