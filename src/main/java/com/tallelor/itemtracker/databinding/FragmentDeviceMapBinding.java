/*
 * Gives typed access to the MapView of the fragment_device_map layout. The layout has no
 * variables, so the binding only holds the view reference and the static factories. Each inflate
 * or bind overload without a component fills in DataBindingUtil.getDefaultComponent(), then passes
 * R.layout.fragment_device_map to ViewDataBinding, which builds the concrete subclass.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.mapbox.mapboxsdk.maps.MapView;
import com.tallelor.itemtracker.R;

public abstract class FragmentDeviceMapBinding extends ViewDataBinding {
  @NonNull
  public final MapView mapView;

  /**
   * _localFieldCount is passed unchanged to ViewDataBinding.
   */
  protected FragmentDeviceMapBinding(Object _bindingComponent, View _root, int _localFieldCount,
      MapView mapView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mapView = mapView;
  }

  /**
   * With attachToRoot true the inflated tree is added to root; with false root only supplies
   * layout parameters.
   */
  @NonNull
  public static FragmentDeviceMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDeviceMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentDeviceMapBinding>inflateInternal(inflater, R.layout.fragment_device_map, root, attachToRoot, component);
  }

  /**
   * Inflates with a null parent and no attachment.
   */
  @NonNull
  public static FragmentDeviceMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentDeviceMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentDeviceMapBinding>inflateInternal(inflater, R.layout.fragment_device_map, null, false, component);
  }

  /**
   * Binds an existing view of this layout with the default component.
   */
  public static FragmentDeviceMapBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast assumes the view was inflated from fragment_device_map.
   */
  @Deprecated
  public static FragmentDeviceMapBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentDeviceMapBinding)bind(component, view, R.layout.fragment_device_map);
  }
}
