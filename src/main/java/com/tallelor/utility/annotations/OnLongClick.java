package com.tallelor.utility.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that should respond when a view with one of the given ids is held down.
 *
 * <b>Example</b>
 * <pre>
 *  {@code @}OnLongClick(R.id.my_button)
 *  public void myButtonWasHeld(View button) {
 *      ...
 *  }
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnLongClick {
    /**
     * View ids that trigger the method. RUNTIME retention keeps them readable through reflection.
     */
    int[] value();
}
