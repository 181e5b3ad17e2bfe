/*
 * Declares the view fields and the bindable base view model for the choose-device layout, plus
 * static factories that build a binding from a LayoutInflater or from an existing View. Every
 * factory ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.activity_choose_device. The overloads without a component argument forward
 * DataBindingUtil's default component to the deprecated ones that take it. A subclass fills the
 * final view fields through the protected constructor and implements setBaseViewModel, while
 * getBaseViewModel returns whatever that setter stored in the shared field.
 */
package com.tallelor.itemtracker.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.viewmodels.BaseViewModel;

/**
 * Most device entries are exposed as a RelativeLayout frame, an ImageView and a TextView title.
 * The wallet entry has a button and a text instead of an image and a title, and one entry also
 * carries a separator View.
 */
public abstract class ActivityChooseDeviceBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout alexaFrame;

  @NonNull
  public final ImageView alexaImage;

  @NonNull
  public final View alexaSeparator;

  @NonNull
  public final TextView alexaTitle;

  @NonNull
  public final RelativeLayout barcFrame;

  @NonNull
  public final ImageView barcImage;

  @NonNull
  public final TextView barcTitle;

  @NonNull
  public final RelativeLayout bravoFrame;

  @NonNull
  public final ImageView bravoImage;

  @NonNull
  public final TextView bravoTitle;

  @NonNull
  public final RelativeLayout crossFrame;

  @NonNull
  public final ImageView crossImage;

  @NonNull
  public final TextView crossTitle;

  @NonNull
  public final RelativeLayout eksterFrame;

  @NonNull
  public final ImageView eksterImage;

  @NonNull
  public final TextView eksterTitle;

  @NonNull
  public final RelativeLayout issaraFrame;

  @NonNull
  public final ImageView issaraImage;

  @NonNull
  public final TextView issaraTitle;

  @NonNull
  public final RelativeLayout keyportFrame;

  @NonNull
  public final ImageView keyportImage;

  @NonNull
  public final TextView keyportTitle;

  @NonNull
  public final LinearLayout mainChooseDeviceScreen;

  @NonNull
  public final RelativeLayout pixelFrame;

  @NonNull
  public final ImageView pixelImage;

  @NonNull
  public final TextView pixelTitle;

  @NonNull
  public final RelativeLayout protecaFrame;

  @NonNull
  public final ImageView protecaImage;

  @NonNull
  public final TextView protecaTitle;

  /**
   * A ViewFlipper; in the implementation it is the view in binding slot 0, whose tag is cleared in
   * the constructor.
   */
  @NonNull
  public final ViewFlipper scrollContainer;

  @NonNull
  public final RelativeLayout spotFrame;

  @NonNull
  public final ImageView spotImage;

  @NonNull
  public final TextView spotTitle;

  @NonNull
  public final RelativeLayout stickerFrame;

  @NonNull
  public final ImageView stickerImage;

  @NonNull
  public final TextView stickerTitle;

  @NonNull
  public final RelativeLayout ultionFrame;

  @NonNull
  public final ImageView ultionImage;

  @NonNull
  public final TextView ultionTitle;

  @NonNull
  public final ImageView walletButton;

  @NonNull
  public final RelativeLayout walletFrame;

  @NonNull
  public final TextView walletText;

  @NonNull
  public final ScrollView worksWithTrackrScreen;

  @NonNull
  public final RelativeLayout wwtkrFrame;

  @NonNull
  public final ImageView wwtkrImage;

  @NonNull
  public final TextView wwtkrTitle;

  @Bindable
  protected BaseViewModel mBaseViewModel;

  /**
   * Parameters follow the alphabetical order of the field names, so a subclass must pass its views
   * in exactly this order. A view of the same type passed in the wrong position lands in the wrong
   * field without any error. The local field count goes straight to ViewDataBinding and sets how
   * many observable fields the binding can watch.
   */
  protected ActivityChooseDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout alexaFrame, ImageView alexaImage, View alexaSeparator, TextView alexaTitle,
      RelativeLayout barcFrame, ImageView barcImage, TextView barcTitle,
      RelativeLayout bravoFrame, ImageView bravoImage, TextView bravoTitle,
      RelativeLayout crossFrame, ImageView crossImage, TextView crossTitle,
      RelativeLayout eksterFrame, ImageView eksterImage, TextView eksterTitle,
      RelativeLayout issaraFrame, ImageView issaraImage, TextView issaraTitle,
      RelativeLayout keyportFrame, ImageView keyportImage, TextView keyportTitle,
      LinearLayout mainChooseDeviceScreen, RelativeLayout pixelFrame, ImageView pixelImage,
      TextView pixelTitle, RelativeLayout protecaFrame, ImageView protecaImage,
      TextView protecaTitle, ViewFlipper scrollContainer, RelativeLayout spotFrame,
      ImageView spotImage, TextView spotTitle, RelativeLayout stickerFrame, ImageView stickerImage,
      TextView stickerTitle, RelativeLayout ultionFrame, ImageView ultionImage,
      TextView ultionTitle, ImageView walletButton, RelativeLayout walletFrame, TextView walletText,
      ScrollView worksWithTrackrScreen, RelativeLayout wwtkrFrame, ImageView wwtkrImage,
      TextView wwtkrTitle) {
    // The @NonNull on each field is not checked here; it holds only as long as the caller passes a
    // view for every parameter.
    super(_bindingComponent, _root, _localFieldCount);
    this.alexaFrame = alexaFrame;
    this.alexaImage = alexaImage;
    this.alexaSeparator = alexaSeparator;
    this.alexaTitle = alexaTitle;
    this.barcFrame = barcFrame;
    this.barcImage = barcImage;
    this.barcTitle = barcTitle;
    this.bravoFrame = bravoFrame;
    this.bravoImage = bravoImage;
    this.bravoTitle = bravoTitle;
    this.crossFrame = crossFrame;
    this.crossImage = crossImage;
    this.crossTitle = crossTitle;
    this.eksterFrame = eksterFrame;
    this.eksterImage = eksterImage;
    this.eksterTitle = eksterTitle;
    this.issaraFrame = issaraFrame;
    this.issaraImage = issaraImage;
    this.issaraTitle = issaraTitle;
    this.keyportFrame = keyportFrame;
    this.keyportImage = keyportImage;
    this.keyportTitle = keyportTitle;
    this.mainChooseDeviceScreen = mainChooseDeviceScreen;
    this.pixelFrame = pixelFrame;
    this.pixelImage = pixelImage;
    this.pixelTitle = pixelTitle;
    this.protecaFrame = protecaFrame;
    this.protecaImage = protecaImage;
    this.protecaTitle = protecaTitle;
    this.scrollContainer = scrollContainer;
    this.spotFrame = spotFrame;
    this.spotImage = spotImage;
    this.spotTitle = spotTitle;
    this.stickerFrame = stickerFrame;
    this.stickerImage = stickerImage;
    this.stickerTitle = stickerTitle;
    this.ultionFrame = ultionFrame;
    this.ultionImage = ultionImage;
    this.ultionTitle = ultionTitle;
    this.walletButton = walletButton;
    this.walletFrame = walletFrame;
    this.walletText = walletText;
    this.worksWithTrackrScreen = worksWithTrackrScreen;
    this.wwtkrFrame = wwtkrFrame;
    this.wwtkrImage = wwtkrImage;
    this.wwtkrTitle = wwtkrTitle;
  }

  /**
   * Abstract so the subclass decides what storing a model does; the implementation only keeps the
   * reference.
   */
  public abstract void setBaseViewModel(@Nullable BaseViewModel baseViewModel);

  @Nullable
  public BaseViewModel getBaseViewModel() {
    // Returns null before any model has been set.
    return mBaseViewModel;
  }

  /**
   * Uses the default component; with attachToRoot true the inflated view is also added to root, as
   * with LayoutInflater.inflate.
   */
  @NonNull
  public static ActivityChooseDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Takes a caller-supplied component; the overload above routes here with the default one.
   */
  @NonNull
  @Deprecated
  public static ActivityChooseDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.activity_choose_device and returns its binding, typed by
    // the explicit type argument.
    return ViewDataBinding.<ActivityChooseDeviceBinding>inflateInternal(inflater, R.layout.activity_choose_device, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attaching, through the overload below.
   */
  @NonNull
  public static ActivityChooseDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityChooseDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false, the inflated view gets no layout parameters from a parent and
    // is not attached, so the caller must add it.
    return ViewDataBinding.<ActivityChooseDeviceBinding>inflateInternal(inflater, R.layout.activity_choose_device, null, false, component);
  }

  /**
   * Binds a view already inflated from this layout, using the default component.
   */
  public static ActivityChooseDeviceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityChooseDeviceBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind looks up the binding for this view and layout id, and the result is
    // cast to this type.
    return (ActivityChooseDeviceBinding)bind(component, view, R.layout.activity_choose_device);
  }
}
