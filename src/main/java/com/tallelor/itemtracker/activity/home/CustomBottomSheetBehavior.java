/*
 * Wraps the Material bottom-sheet behavior so that the sheet claims touches only after
 * setAllowUserDragging(true) has been called. Both constructors start with dragging turned off.
 */
package com.tallelor.itemtracker.activity.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {


  private boolean mAllowUserDragging;

  public CustomBottomSheetBehavior(){
    super();
    mAllowUserDragging = false;
  }

  public CustomBottomSheetBehavior(Context context, AttributeSet attrs){
    super(context, attrs);
    mAllowUserDragging = false;
  }

  public void setAllowUserDragging(boolean allowedDragging){
    mAllowUserDragging = allowedDragging;
  }

  /**
   * Returning false means the behavior never takes the touch stream from the CoordinatorLayout, so
   * touches do not start a drag of the sheet.
   */
  @Override
  public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
    if (mAllowUserDragging){
      return super.onInterceptTouchEvent(parent, child, event);
    } else {
      return false;
    }
  }

}
