/*
 * Compile-time shim only: Glide 3.8.0 names this old support-library class in overloads of
 * Glide.with, so javac needs the name to pick the overload the app calls. It is never compiled
 * into the app (-implicit:none) and the support library is not on the class path.
 */
package android.support.v4.app;

public class FragmentActivity {
}
