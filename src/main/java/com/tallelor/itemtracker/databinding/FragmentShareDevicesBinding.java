/*
 * Declares typed references to the views of the share-devices layout and the ways to obtain a
 * binding for it. Each inflate overload ends in inflateInternal with
 * R.layout.fragment_share_devices, and each bind overload maps a view that already exists. The
 * forms without a component argument only add DataBindingUtil's default component. The views are
 * fixed in the constructor, while the BaseViewModel reference can change later through the
 * abstract setter that a subclass implements.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

public abstract class FragmentShareDevicesBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar circularProgressBar;

  @NonNull
  public final TextView header;

  @NonNull
  public final RecyclerView rvDeviceList;

  @NonNull
  public final ViewFlipper shareDevicesRoot;

  @NonNull
  public final LinearLayout shareItemsAlertDialog;

  @NonNull
  public final View view;

  /**
   * Holds the last view model passed to setBaseViewModel; it is null until one is set, and
   * getBaseViewModel returns it unchanged.
   */
  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * Receives views the subclass has already located and stores each one once; _localFieldCount
   * tells the base class how many observable fields to track.
   */
  protected FragmentShareDevicesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar circularProgressBar, TextView header, RecyclerView rvDeviceList,
      ViewFlipper shareDevicesRoot, LinearLayout shareItemsAlertDialog, View view) {
    super(_bindingComponent, _root, _localFieldCount);
    this.circularProgressBar = circularProgressBar;
    this.header = header;
    this.rvDeviceList = rvDeviceList;
    this.shareDevicesRoot = shareDevicesRoot;
    this.shareItemsAlertDialog = shareItemsAlertDialog;
    this.view = view;
  }

  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  @Nullable
  public BaseViewModel getBaseViewModel() {
    return mBaseViewModel;
  }

  @NonNull
  public static FragmentShareDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component, so this gives the same result as the four-argument
    // form called with that component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentShareDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<FragmentShareDevicesBinding>inflateInternal(inflater, R.layout.fragment_share_devices, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static FragmentShareDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentShareDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Passes a null parent and false, so the new view is not attached, and no layout params from a
    // parent are applied to its root.
    return ViewDataBinding.<FragmentShareDevicesBinding>inflateInternal(inflater, R.layout.fragment_share_devices, null, false, bindingComponent);
  }

  public static FragmentShareDevicesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentShareDevicesBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // Maps an existing view against this layout instead of inflating a new one; the cast assumes
    // the view came from fragment_share_devices.
    return (FragmentShareDevicesBinding)bind(bindingComponent, view, R.layout.fragment_share_devices);
  }
}
