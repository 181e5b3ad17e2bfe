/*
 * Declares typed references to the fifteen views of the share-devices dialog layout, plus a
 * bindable BaseViewModel. A concrete subclass locates the views and passes them to the protected
 * constructor, which stores each one once in a final field. Every static inflate and bind overload
 * resolves against R.layout.fragment_share_devices_dialog. The forms without a component argument
 * pass DataBindingUtil's default component on to the deprecated forms that take one.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

public abstract class FragmentShareDevicesDialogBinding extends ViewDataBinding {
  @NonNull
  public final ImageView addNewMemberButton;

  @NonNull
  public final ProgressBar circularProgressBar;

  @NonNull
  public final PercentRelativeLayout etContainer;

  @NonNull
  public final AppCompatEditText etEmail;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView iconBackground;

  @NonNull
  public final RelativeLayout imageContainer;

  @NonNull
  public final TextView message;

  @NonNull
  public final Button negativeButton;

  @NonNull
  public final Button positiveButton;

  @NonNull
  public final RecyclerView rvDeviceList;

  @NonNull
  public final ScrollView scrollContainer;

  /**
   * Root of the dialog layout: the subclass passes slot 0 of its bindings array, which mapBindings
   * fills with the root view.
   */
  @NonNull
  public final ViewFlipper shareDevicesDialogRoot;

  @NonNull
  public final LinearLayout shareItemsAlertDialog;

  @NonNull
  public final TextView title;

  /**
   * Holds the last view model given to setBaseViewModel; it is null until one is set.
   */
  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * Parameters follow the alphabetical order of the field names, not the order of the views in the
   * layout, so a subclass must cast its bindings slots in exactly this sequence. For example,
   * addNewMemberButton comes first even though its slot number is 10.
   */
  protected FragmentShareDevicesDialogBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView addNewMemberButton, ProgressBar circularProgressBar,
      PercentRelativeLayout etContainer, AppCompatEditText etEmail, ImageView icon,
      ImageView iconBackground, RelativeLayout imageContainer, TextView message,
      Button negativeButton, Button positiveButton, RecyclerView rvDeviceList,
      ScrollView scrollContainer, ViewFlipper shareDevicesDialogRoot,
      LinearLayout shareItemsAlertDialog, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addNewMemberButton = addNewMemberButton;
    this.circularProgressBar = circularProgressBar;
    this.etContainer = etContainer;
    this.etEmail = etEmail;
    this.icon = icon;
    this.iconBackground = iconBackground;
    this.imageContainer = imageContainer;
    this.message = message;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.rvDeviceList = rvDeviceList;
    this.scrollContainer = scrollContainer;
    this.shareDevicesDialogRoot = shareDevicesDialogRoot;
    this.shareItemsAlertDialog = shareItemsAlertDialog;
    this.title = title;
  }

  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  @Nullable
  public BaseViewModel getBaseViewModel() {
    return mBaseViewModel;
  }

  @NonNull
  public static FragmentShareDevicesDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component, so this gives the same result as the four-argument
    // form called with that component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentShareDevicesDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object bindingComponent) {
    return ViewDataBinding.<FragmentShareDevicesDialogBinding>inflateInternal(inflater, R.layout.fragment_share_devices_dialog, root, attachToRoot, bindingComponent);
  }

  @NonNull
  public static FragmentShareDevicesDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentShareDevicesDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object bindingComponent) {
    // Passes a null parent and false, so the view is created detached and no parent layout params
    // are applied to its root.
    return ViewDataBinding.<FragmentShareDevicesDialogBinding>inflateInternal(inflater, R.layout.fragment_share_devices_dialog, null, false, bindingComponent);
  }

  public static FragmentShareDevicesDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentShareDevicesDialogBinding bind(@NonNull View view,
      @Nullable Object bindingComponent) {
    // Maps a view that already exists instead of inflating one; the cast assumes the view came
    // from fragment_share_devices_dialog.
    return (FragmentShareDevicesDialogBinding)bind(bindingComponent, view, R.layout.fragment_share_devices_dialog);
  }
}
