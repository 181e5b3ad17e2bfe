package com.tallelor.utility.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that should respond when a view with one of the given ids is clicked.
 *
 * <b>Example</b>
 * <pre>
 *  {@code @}OnClick(R.id.my_button)
 *  public void myButtonWasClicked(View button) {
 *      ...
 *  }
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick { int[] value(); }
