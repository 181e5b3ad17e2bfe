/*
 * Reports whether the app holds a runtime permission by comparing
 * ContextCompat.checkSelfPermission against PERMISSION_GRANTED; each static method checks one
 * permission and keeps no state.
 */
package com.tallelor.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;

public class PermissionChecker
{
   public static boolean isLocationPermissionGranted(Context context)
   {
      boolean isPermissionGranted = false;
      // Only fine location is checked, so a grant of coarse location alone returns false.
      final int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
         isPermissionGranted = true;
      }
      return isPermissionGranted;
   }

   public static boolean isStoragePermissionGranted(Context context)
   {
      boolean isPermissionGranted = false;
      // Only read access is checked; write access to external storage plays no part in the result.
      final int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

      if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
         isPermissionGranted = true;
      }
      return isPermissionGranted;
   }
}
