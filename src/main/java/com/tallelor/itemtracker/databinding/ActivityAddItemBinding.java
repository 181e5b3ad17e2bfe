/*
 * Typed, non-null references to the views of the activity_add_item layout, with static factories
 * that inflate that layout or wrap an already inflated tree, plus a bindable OnboardingViewModel
 * slot. The factories go through ViewDataBinding, which builds the concrete generated subclass.
 * That subclass passes each view into the protected constructor, so the fields are set once and
 * never reassigned. Overloads without a component argument fetch DataBindingUtil's default
 * component and forward to the deprecated overloads that take one.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel;

/**
 * Abstract: callers obtain instances from the inflate and bind factories, and the generated
 * subclass implements setOnboardingViewModel.
 */
public abstract class ActivityAddItemBinding extends ViewDataBinding {
  @NonNull
  public final PercentRelativeLayout animationHolder;

  @NonNull
  public final PercentRelativeLayout background;

  @NonNull
  public final PercentRelativeLayout bottomContainer;

  @NonNull
  public final LinearLayout connectedView;

  @NonNull
  public final ImageView connectedViewBackgroundCircle;

  @NonNull
  public final ImageView connectedViewDeviceIcon;

  @NonNull
  public final ImageView connectedViewFab;

  @NonNull
  public final RelativeLayout connectedViewImageContainer;

  @NonNull
  public final TextView connectedViewTextHeader1;

  @NonNull
  public final TextView connectedViewTextHeader2;

  @NonNull
  public final PercentRelativeLayout connectingView;

  @NonNull
  public final PercentRelativeLayout container1;

  @NonNull
  public final ImageView deviceTypeView;

  @NonNull
  public final ImageView dottedLines;

  @NonNull
  public final TextView exitAddItemActivityButton;

  @NonNull
  public final PercentRelativeLayout imageHolder;

  @NonNull
  public final ImageView loader;

  @NonNull
  public final ImageView mobilePhone;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textTitle;

  /**
   * A ViewFlipper shows one of its children at a time; which child is shown is changed through the
   * flipper, not through this binding.
   */
  @NonNull
  public final ViewFlipper viewFlipper;

  /**
   * Starts null. It is written by the subclass's setOnboardingViewModel and read back through
   * getOnboardingViewModel.
   */
  @Bindable
  protected OnboardingViewModel mOnboardingViewModel;

  /**
   * Parameters follow the alphabetical order of the field names, and the generated subclass must
   * pass its views in exactly this order. Many parameters share a type, such as the six
   * PercentRelativeLayout and eight ImageView ones, so a swap would compile and put views in the
   * wrong fields.
   */
  protected ActivityAddItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      PercentRelativeLayout animationHolder, PercentRelativeLayout background,
      PercentRelativeLayout bottomContainer, LinearLayout connectedView,
      ImageView connectedViewBackgroundCircle, ImageView connectedViewDeviceIcon,
      ImageView connectedViewFab, RelativeLayout connectedViewImageContainer,
      TextView connectedViewTextHeader1, TextView connectedViewTextHeader2,
      PercentRelativeLayout connectingView, PercentRelativeLayout container1,
      ImageView deviceTypeView, ImageView dottedLines, TextView exitAddItemActivityButton,
      PercentRelativeLayout imageHolder, ImageView loader, ImageView mobilePhone,
      TextView textDescription, TextView textTitle, ViewFlipper viewFlipper) {
    // ViewDataBinding records the root and component before the view fields are stored; getRoot
    // and later rebinds depend on them.
    super(_bindingComponent, _root, _localFieldCount);
    this.animationHolder = animationHolder;
    this.background = background;
    this.bottomContainer = bottomContainer;
    this.connectedView = connectedView;
    this.connectedViewBackgroundCircle = connectedViewBackgroundCircle;
    this.connectedViewDeviceIcon = connectedViewDeviceIcon;
    this.connectedViewFab = connectedViewFab;
    this.connectedViewImageContainer = connectedViewImageContainer;
    this.connectedViewTextHeader1 = connectedViewTextHeader1;
    this.connectedViewTextHeader2 = connectedViewTextHeader2;
    this.connectingView = connectingView;
    this.container1 = container1;
    this.deviceTypeView = deviceTypeView;
    this.dottedLines = dottedLines;
    this.exitAddItemActivityButton = exitAddItemActivityButton;
    this.imageHolder = imageHolder;
    this.loader = loader;
    this.mobilePhone = mobilePhone;
    this.textDescription = textDescription;
    this.textTitle = textTitle;
    this.viewFlipper = viewFlipper;
  }

  /**
   * The concrete subclass decides whether setting the model triggers a rebind; null is accepted.
   */
  public abstract void setOnboardingViewModel(@Nullable OnboardingViewModel onboardingViewModel);

  /**
   * Returns the last model stored by the setter, or null if none was set.
   */
  @Nullable
  public OnboardingViewModel getOnboardingViewModel() {
    return mOnboardingViewModel;
  }

  /**
   * Inflates activity_add_item under root. With attachToRoot true the tree is added to root; with
   * false, root only supplies layout parameters. DataBindingUtil's default component is null
   * unless one has been registered.
   */
  @NonNull
  public static ActivityAddItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAddItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout for this id and returns the generated binding for it;
    // component may be null.
    return ViewDataBinding.<ActivityAddItemBinding>inflateInternal(inflater, R.layout.activity_add_item, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the caller places binding.getRoot() itself, for example with
   * setContentView.
   */
  @NonNull
  public static ActivityAddItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityAddItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null root with attachToRoot false is what makes this overload parentless.
    return ViewDataBinding.<ActivityAddItemBinding>inflateInternal(inflater, R.layout.activity_add_item, null, false, component);
  }

  /**
   * Wraps a view that was already inflated from activity_add_item instead of inflating a new tree.
   */
  public static ActivityAddItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityAddItemBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind looks up the binding for the given layout id. The cast succeeds when
    // that id maps to this binding type.
    return (ActivityAddItemBinding)bind(component, view, R.layout.activity_add_item);
  }
}
