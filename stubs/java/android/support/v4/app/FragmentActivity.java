/*
 * Stand-in for the old support library class of this name (not served; the app is on androidx).
 * Glide 3.8.0 names it in Glide.with overloads and in RequestManagerRetriever, so javac and the
 * class verifier need the name; the app never creates one.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
