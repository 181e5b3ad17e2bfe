/*
 * Boots the app under Robolectric, builds LaunchActivity through its full lifecycle and prints
 * every visible, non-empty text under the content view. It then checks that a start with no
 * signed-in user shows the register and sign-in block, while the sign-out button and the splash
 * layout stay GONE.
 */
package com.tallelor.itemtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallelor.itemtracker.activity.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app in its host and prints what the start screen shows (README: start command). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndShowsTheSignedOutStartScreen() {
        // The runner creates the Application from the manifest before the test runs, so this
        // confirms the tests run against the app's own subclass.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ItemtrackerApplication);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();

        View root = activity.findViewById(android.R.id.content);
        StringBuilder shown = new StringBuilder();
        collectVisibleTexts(root, shown);
        System.out.println("LaunchActivity shows:\n" + shown);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.act_launch_register_sign_in_container).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.act_launch_button_signOut).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.splash_screen_layout).getVisibility());
    }

    /**
     * Depth-first walk that returns at the first view that is not VISIBLE, so a GONE or INVISIBLE
     * parent hides its whole subtree. Any TextView subclass, a Button for example, prints under
     * its simple class name, and views with empty text add nothing.
     */
    static void collectVisibleTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  [").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectVisibleTexts(group.getChildAt(i), out);
            }
        }
    }
}
