/*
 * Holds numeric ids for data-binding variables, and InnerBrLookup in DataBinderMapperImpl maps
 * each id back to its name.
 */
package com.tallelor.itemtracker;

public class BR {
  public static final int _all = 0;

  public static final int baseViewModel = 1;

  public static final int onboardingViewModel = 2;
  
}
