/*
 * Gives typed access to the thirteen views of the activity_on_boarding_pairing_device layout and
 * holds an OnboardingViewModel variable for it. The static inflate and bind overloads fill in
 * DataBindingUtil.getDefaultComponent() when no component is given, then pass
 * R.layout.activity_on_boarding_pairing_device to ViewDataBinding. The library builds the concrete
 * subclass, and its constructor sets every view field exactly once. The view model is stored
 * through the abstract setter and read back through getOnboardingViewModel, which returns null
 * until something has been stored.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.percentlayout.widget.PercentRelativeLayout;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.OnboardingViewModel;

public abstract class ActivityOnBoardingPairingDeviceBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout background;

  @NonNull
  public final ImageView backgroundCircle;

  @NonNull
  public final PercentRelativeLayout bottomContainer;

  @NonNull
  public final ImageView deviceTypeView;

  @NonNull
  public final ImageView exitButton;

  @NonNull
  public final ImageView fab;

  @NonNull
  public final PercentRelativeLayout imageHolder;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final TextView onboardNameNextButton;

  @NonNull
  public final PercentRelativeLayout scrollContainer;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textDescription2;

  @NonNull
  public final TextView title;

  @Bindable
  protected OnboardingViewModel mOnboardingViewModel;

  /**
   * The parameters come in alphabetical order of field name, not in layout order, so subclasses
   * must pass each view in the matching position. _localFieldCount goes unchanged to
   * ViewDataBinding.
   */
  protected ActivityOnBoardingPairingDeviceBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout background, ImageView backgroundCircle,
      PercentRelativeLayout bottomContainer, ImageView deviceTypeView, ImageView exitButton,
      ImageView fab, PercentRelativeLayout imageHolder, EditText nameInput,
      TextView onboardNameNextButton, PercentRelativeLayout scrollContainer,
      TextView textDescription, TextView textDescription2, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.background = background;
    this.backgroundCircle = backgroundCircle;
    this.bottomContainer = bottomContainer;
    this.deviceTypeView = deviceTypeView;
    this.exitButton = exitButton;
    this.fab = fab;
    this.imageHolder = imageHolder;
    this.nameInput = nameInput;
    this.onboardNameNextButton = onboardNameNextButton;
    this.scrollContainer = scrollContainer;
    this.textDescription = textDescription;
    this.textDescription2 = textDescription2;
    this.title = title;
  }

  /**
   * The subclass implements this and decides whether storing a model also triggers a rebind.
   */
  public abstract void setOnboardingViewModel(@Nullable OnboardingViewModel onboardingViewModel);

  @Nullable
  public OnboardingViewModel getOnboardingViewModel() {
    return mOnboardingViewModel;
  }

  /**
   * With attachToRoot true the inflated tree is added to root; with false root only supplies
   * layout parameters.
   */
  @NonNull
  public static ActivityOnBoardingPairingDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes the caller's component through instead of the default one.
   */
  @NonNull
  @Deprecated
  public static ActivityOnBoardingPairingDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityOnBoardingPairingDeviceBinding>inflateInternal(inflater, R.layout.activity_on_boarding_pairing_device, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attachment, so the root's layout parameters come from no
   * parent.
   */
  @NonNull
  public static ActivityOnBoardingPairingDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityOnBoardingPairingDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityOnBoardingPairingDeviceBinding>inflateInternal(inflater, R.layout.activity_on_boarding_pairing_device, null, false, component);
  }

  /**
   * Binds an existing view using the default component.
   */
  public static ActivityOnBoardingPairingDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The cast assumes the view was inflated from activity_on_boarding_pairing_device.
   */
  @Deprecated
  public static ActivityOnBoardingPairingDeviceBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivityOnBoardingPairingDeviceBinding)bind(component, view, R.layout.activity_on_boarding_pairing_device);
  }
}
