/*
 * Binds methods marked with OnClick or OnLongClick to views by id through reflection. A register
 * call scans the listener's declared methods. For each annotated method it resolves the ids
 * against an Activity or a root View, then installs a click or long-click listener that invokes
 * the method with the tapped view. Ids that resolve to nothing are skipped, so registration only
 * reaches views that already exist.
 */
package com.tallelor.utility;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.tallelor.utility.annotations.OnClick;
import com.tallelor.utility.annotations.OnLongClick;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class EventRegistrar {

    private static final String LOG_TAG = EventRegistrar.class.getSimpleName();

    /**
     * Holds one lookup root, set by whichever constructor was used; a resolver built from a null
     * View throws NullPointerException on lookup.
     */
    private static class IdResolver {
        private Activity activityResolver;
        private View viewResolver;

        IdResolver(View v) {
            this.viewResolver = v;
        }

        IdResolver(Activity a) {
            this.activityResolver = a;
        }

        public View findViewById(int resId) {
            return (activityResolver != null ? activityResolver.findViewById(resId) :
                    viewResolver.findViewById(resId));
        }
    }

    /**
     * Registers a listener for annotated events
     * @param activity - the Activity whose id is used to lookup views
     * @param listener - the listener that has annotated methods
     * @return true if successful
     */
    public static boolean register(final Activity activity, final Object listener) {
        // Always true when it completes, because each helper returns true unconditionally; the &&
        // only makes click binding run before long-click binding.
        return _registerOnClick(activity, listener) && _registerOnLongClick(activity, listener);
    }

    /**
     * Registers a listener for annotated events
     * @param view - the View whose id is used to lookup views
     * @param listener - the listener that has annotated methods
     * @return true if successful
     */
    public static boolean register(final View view, final Object listener) {
        return _registerOnClick(view, listener) && _registerOnLongClick(view, listener);
    }

    /**
     * Registers the view as a listener for annotated events
     * @param view the view
     * @return true if successful
     */
    public static boolean register(final View view) {
        // The view is both the lookup root and the listener, so its own class must declare the
        // annotated methods; findViewById on a View also matches the view itself.
        return register(view, view);
    }

    /**
     * Registers a listener for annotated events
     * @param activity - the Activity whose id is used to lookup views
     * @return true if successful
     */
    public static boolean register(final Activity activity) {
        // The Activity is both the lookup root and the listener whose declared methods are
        // scanned.
        return register(activity, activity);
    }

    private static boolean _registerOnLongClick(final Activity activity, final Object listener) {
        // Runs once for each OnLongClick method, building a fresh resolver each time.
        _findAnnotatedMethods(listener, new MethodFoundCallback() {
            @Override
            public void setListener(final Method method, final Annotation annotation) {
                OnLongClick oc = (OnLongClick) annotation;
                IdResolver resolver = new IdResolver(activity);
                Collection<View> views = _getViews(oc.value(), resolver);
                _registerLongClickListeners(views, method, listener);
            }
        }, OnLongClick.class);
        return true;
    }

    private static boolean _registerOnLongClick(final View view, final Object listener) {
        _findAnnotatedMethods(listener, new MethodFoundCallback() {
            @Override
            public void setListener(final Method method, final Annotation annotation) {
                OnLongClick oc = (OnLongClick) annotation;
                IdResolver resolver = new IdResolver(view);
                Collection<View> views = _getViews(oc.value(), resolver);
                _registerLongClickListeners(views, method, listener);
            }
        }, OnLongClick.class);
        return true;
    }

    private static boolean _registerOnClick(final Activity activity, final Object listener) {
        _findAnnotatedMethods(listener, new MethodFoundCallback() {
            @Override
            public void setListener(final Method method, final Annotation annotation) {
                OnClick oc = (OnClick) annotation;
                IdResolver resolver = new IdResolver(activity);
                Collection<View> views = _getViews(oc.value(), resolver);
                _registerClickListeners(views, method, listener);
            }
        }, OnClick.class);
        return true;
    }

    private static boolean _registerOnClick(final View view, final Object listener) {
        _findAnnotatedMethods(listener, new MethodFoundCallback() {
            @Override
            public void setListener(final Method method, final Annotation annotation) {
                OnClick oc = (OnClick) annotation;
                IdResolver resolver = new IdResolver(view);
                Collection<View> views = _getViews(oc.value(), resolver);
                _registerClickListeners(views, method, listener);
            }
        }, OnClick.class);
        return true;
    }

    /**
     * Ids that find no view are skipped without error, and the HashSet drops a view listed twice
     * so it is bound only once per method.
     */
    private static Collection<View> _getViews(int[] ids, IdResolver resolver) {
        Set<View> vs = new HashSet<View>();
        for (int id : ids) {
            View v = resolver.findViewById(id);
            if (v != null) {
                vs.add(v);
            }
        }
        return vs;
    }

    private static void _registerClickListeners(Iterable<View> views, final Method method, final Object listener) {

        for (View v : views) {

            // Replaces any earlier click listener, so if two methods name the same id, the one met
            // last in getDeclaredMethods order wins, and that order is unspecified.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    try {
                        // The annotated method must take exactly one View argument; any other
                        // signature makes invoke throw IllegalArgumentException, which neither
                        // catch block handles.
                        method.invoke(listener, v);
                    } catch (IllegalAccessException e) {
                        com.tallelor.common.Log.e(LOG_TAG, "An exception was thrown while calling the observer's method" + Log.getStackTraceString(e));
                    } catch (InvocationTargetException e) {
                        // An exception thrown by the handler arrives wrapped in
                        // InvocationTargetException and is logged, not rethrown.
                        com.tallelor.common.Log.e(LOG_TAG, "The observer method threw the following exception: " + Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    private static void _registerLongClickListeners(Iterable<View> views, final Method method, final Object listener) {

        for (View v : views) {

            v.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(final View v) {
                    // Returns true even when the call failed, so every long press is reported as
                    // consumed.
                    try {
                        method.invoke(listener, v);
                    } catch (IllegalAccessException e) {
                        com.tallelor.common.Log.e(LOG_TAG, "An exception was thrown while calling the observer's method" + Log.getStackTraceString(e));
                    } catch (InvocationTargetException e) {
                        com.tallelor.common.Log.e(LOG_TAG, "The observer method threw the following exception: " + Log.getStackTraceString(e));
                    }
                    // event consumed
                    return true;
                }
            });
        }
    }

    private static void _findAnnotatedMethods(Object obj, MethodFoundCallback callback, Class<? extends Annotation> annClass) {

        // getDeclaredMethods lists only methods declared on the runtime class itself, non-public
        // ones included but inherited ones excluded; a non-public method invoked without
        // setAccessible fails with IllegalAccessException at click time.
        for (Method m : obj.getClass().getDeclaredMethods()) {
            Annotation a = m.getAnnotation(annClass);
            if (a != null) {
                callback.setListener(m, a);
            }
        }
    }

    /**
     * Lets each register variant decide which listener kind to install for a found method and its
     * annotation.
     */
    private static interface MethodFoundCallback {

        void setListener(final Method m, final Annotation a);
    }

}
