/*
 * Gives typed access to the views of the activity_manage_groups layout and holds a BaseViewModel
 * variable for it. Every static inflate and bind method ends in ViewDataBinding with
 * R.layout.activity_manage_groups and either the caller's component or
 * DataBindingUtil.getDefaultComponent(). The subclass built by the library fills the four final
 * view fields once, in the constructor. getBaseViewModel returns whatever the subclass last stored
 * through setBaseViewModel, and null before that.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

public abstract class ActivityManageGroupsBinding extends ViewDataBinding {
  @NonNull
  public final FloatingActionButton createGroupButton;

  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final RecyclerView rvDeviceList;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * Receives views the subclass has already located. _localFieldCount is the number of observable
   * fields the binding tracks and is passed unchanged to ViewDataBinding.
   */
  protected ActivityManageGroupsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FloatingActionButton createGroupButton, CoordinatorLayout mainContent,
      RecyclerView rvDeviceList, SwipeRefreshLayout swipeRefreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.createGroupButton = createGroupButton;
    this.mainContent = mainContent;
    this.rvDeviceList = rvDeviceList;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  /**
   * The subclass decides whether storing the model also schedules a rebind.
   */
  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  @Nullable
  public BaseViewModel getBaseViewModel() {
    return mBaseViewModel;
  }

  /**
   * With attachToRoot false the parent only supplies layout parameters; with true the inflated
   * tree is added to root.
   */
  @NonNull
  public static ActivityManageGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityManageGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityManageGroupsBinding>inflateInternal(inflater, R.layout.activity_manage_groups, root, attachToRoot, component);
  }

  /**
   * Passes a null parent and false, so the layout's root is neither attached nor given layout
   * parameters from a parent.
   */
  @NonNull
  public static ActivityManageGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityManageGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityManageGroupsBinding>inflateInternal(inflater, R.layout.activity_manage_groups, null, false, component);
  }

  /**
   * Wraps a view that was already inflated; the cast assumes the view came from
   * activity_manage_groups.
   */
  public static ActivityManageGroupsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityManageGroupsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityManageGroupsBinding)bind(component, view, R.layout.activity_manage_groups);
  }
}
