/*
 * Gives typed access to the RecyclerView of the fragment_manage_group_members layout and holds a
 * BaseViewModel variable. Every inflate and bind overload without a component uses
 * DataBindingUtil.getDefaultComponent(), then passes R.layout.fragment_manage_group_members to
 * ViewDataBinding, which builds the concrete subclass. The subclass stores the model through
 * setBaseViewModel; getBaseViewModel returns it, or null before any model is stored.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

public abstract class FragmentManageGroupMembersBinding extends ViewDataBinding {
  /**
   * The list view, assigned once in the constructor.
   */
  @NonNull
  public final RecyclerView rvDeviceList;

  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * _localFieldCount goes unchanged to ViewDataBinding.
   */
  protected FragmentManageGroupMembersBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerView rvDeviceList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.rvDeviceList = rvDeviceList;
  }

  /**
   * The subclass decides whether storing a model also schedules a rebind.
   */
  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  @Nullable
  public BaseViewModel getBaseViewModel() {
    return mBaseViewModel;
  }

  /**
   * With attachToRoot true the inflated tree is added to root; with false root only supplies
   * layout parameters.
   */
  @NonNull
  public static FragmentManageGroupMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentManageGroupMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentManageGroupMembersBinding>inflateInternal(inflater, R.layout.fragment_manage_group_members, root, attachToRoot, component);
  }

  /**
   * Inflates with a null parent and no attachment.
   */
  @NonNull
  public static FragmentManageGroupMembersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentManageGroupMembersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentManageGroupMembersBinding>inflateInternal(inflater, R.layout.fragment_manage_group_members, null, false, component);
  }

  public static FragmentManageGroupMembersBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast assumes the view came from fragment_manage_group_members.
   */
  @Deprecated
  public static FragmentManageGroupMembersBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (FragmentManageGroupMembersBinding)bind(component, view, R.layout.fragment_manage_group_members);
  }
}
