/*
 * Declares the typed view holder for the manage group screen layout: twelve final view fields,
 * including an app bar, tabs, a swipe-refresh container and a CustomViewPager, plus a
 * BaseViewModel slot. The static inflate and bind methods pass R.layout.activity_manage_group to
 * the data binding library, which builds the concrete subclass. That subclass then casts each
 * mapped view into the protected constructor in parameter order.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.family.customviews.CustomViewPager;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

public abstract class ActivityManageGroupBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TextView groupTitle;

  @NonNull
  public final TextView heading;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final CollapsingToolbarLayout mainCollapsing;

  /**
   * Root of the layout: the subclass fills it from slot 0 of the mapped views.
   */
  @NonNull
  public final CoordinatorLayout mainContent;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Typed as the app's own CustomViewPager, so the cast in the subclass depends on the layout
   * declaring that class for this id.
   */
  @NonNull
  public final CustomViewPager viewpager;

  /**
   * Null until the subclass's setBaseViewModel stores a value; getBaseViewModel returns it as is.
   */
  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * Several parameters share a type (groupTitle and heading are both TextView), so reordering them
   * here without changing the subclass's argument order would compile yet swap the views.
   */
  protected ActivityManageGroupBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appbar, FloatingActionButton fab, TextView groupTitle, TextView heading,
      ImageView icon, LinearLayout main, CollapsingToolbarLayout mainCollapsing,
      CoordinatorLayout mainContent, SwipeRefreshLayout swipeRefreshLayout, TabLayout tabs,
      Toolbar toolbar, CustomViewPager viewpager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appbar = appbar;
    this.fab = fab;
    this.groupTitle = groupTitle;
    this.heading = heading;
    this.icon = icon;
    this.main = main;
    this.mainCollapsing = mainCollapsing;
    this.mainContent = mainContent;
    this.swipeRefreshLayout = swipeRefreshLayout;
    this.tabs = tabs;
    this.toolbar = toolbar;
    this.viewpager = viewpager;
  }

  /**
   * Implemented by ActivityManageGroupBindingImpl, which only stores the reference.
   */
  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  @Nullable
  public BaseViewModel getBaseViewModel() {
    return mBaseViewModel;
  }

  @NonNull
  public static ActivityManageGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityManageGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityManageGroupBinding>inflateInternal(inflater, R.layout.activity_manage_group, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityManageGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityManageGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and false attach: the caller attaches the root itself, such as through
    // setContentView.
    return ViewDataBinding.<ActivityManageGroupBinding>inflateInternal(inflater, R.layout.activity_manage_group, null, false, component);
  }

  /**
   * Wraps an existing view instead of inflating; it should be the root of activity_manage_group.
   */
  public static ActivityManageGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityManageGroupBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityManageGroupBinding)bind(component, view, R.layout.activity_manage_group);
  }
}
