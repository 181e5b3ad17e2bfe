/*
 * Turns child clipping on or off for a view and for each ViewGroup above it, then puts the old
 * values back. The set call returns the previous flags, and the restore call consumes them.
 */
package com.tallelor.utility;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class AnimUtils
{
	 public static List<Boolean> setAncestralClipping(View v, boolean flag)
	 {
		 return setAncestralClipping(v, flag, new ArrayList<Boolean>()) ;
	 }
	 
	 
	 private static  List<Boolean> setAncestralClipping(View v, boolean flag, List<Boolean> lSaveState)
	 {
		 if (v instanceof ViewGroup)
		 {
			 ViewGroup vg = (ViewGroup) v ;
			 lSaveState.add(vg.getClipChildren()) ;
			 vg.setClipChildren(flag);
		 }
		 ViewParent vp = v.getParent();
		 if (vp!=null && vp instanceof ViewGroup)
		 {
			 setAncestralClipping((ViewGroup)vp, flag, lSaveState) ;
		 }
		 
		 return lSaveState ;
	 }
	 
	 
	 public static void restoreAncestralClipping(View v, List<Boolean> lSaveState)
	 {
		 if (v instanceof ViewGroup)
		 {
			 ViewGroup vg = (ViewGroup) v ;
			 // Flags are read from the front, in the same view-upward order they were saved, so
			 // the ancestor chain must be unchanged since saving; each list can be used only once.
			 vg.setClipChildren(lSaveState.remove(0)) ;
			 
		 }
		 ViewParent vp = v.getParent() ;
		
		 if (vp!=null && vp instanceof ViewGroup)
		 {
			 restoreAncestralClipping((ViewGroup)vp, lSaveState) ;
		 }
	 }
	 
}
