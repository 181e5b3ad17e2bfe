/*
 * Robolectric tests that drive the tour, the three-page onboarding and the introduction through
 * real clicks. They check the pager position, which controls are shown or hidden, and which
 * activity each button starts. The tests reuse the `idle` and `signIn` helpers from
 * SettingsJobsTest. The `page` helper finds an attached fragment of an exact class, and
 * `startedClass` reads the class name from the next intent the activity started. Intents are
 * consumed in the order they were started, so each click is followed by its own read.
 */
package com.tallelor.itemtracker.activity;

import static com.tallelor.itemtracker.activity.SettingsJobsTest.idle;
import static com.tallelor.itemtracker.activity.SettingsJobsTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;
import com.tallelor.itemtracker.activity.home.HomeActivity;
import com.tallelor.itemtracker.activity.login.AccountLoginActivity;
import com.tallelor.itemtracker.fragment.ChooseHelpFragment;
import com.tallelor.itemtracker.fragment.CrowdGPSFragment;
import com.tallelor.itemtracker.fragment.RingDeviceFragment;
import com.tallelor.itemtracker.helper.DrawView;
import com.tallelor.trackr.data.preferences.AlexaRegistrationPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The onboarding pages: the tour, the three-page onboarding and the five-page introduction. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobsTest {

    /**
     * The cast holds only because Robolectric builds the application class the manifest declares;
     * any other application class would throw here.
     */
    private final ItemtrackerApplication app = (ItemtrackerApplication) RuntimeEnvironment.getApplication();

    /**
     * Matches with `==` on the class, so a subclass of `type` is not returned. A missing page
     * fails the test with an AssertionError naming that page, not with a later
     * NullPointerException.
     */
    private static <F extends Fragment> F page(FragmentActivity activity, Class<F> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getClass() == type) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("No page " + type.getSimpleName());
    }

    /**
     * `getNextStartedActivity` removes the intent it returns, so successive calls walk through
     * starts in order. If nothing was started, the null intent makes `getComponent` throw.
     */
    private static String startedClass(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void tourLeadsToAddingADeviceFindingWithAlexaOrSigningIn() {
        // Clears any PIN that chooseHelpHidesSignInForAUserAndAlexaOnceRegistered stores, so the
        // Alexa button check below does not depend on test order.
        new AlexaRegistrationPreference(app).setPin(""); // preferences outlive a test
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        tour.findViewById(R.id.next_textview).performClick();
        // The page change is posted to the main looper, so it has to be idled before the pager's
        // current item is read.
        idle();
        assertEquals(1, ((ViewPager) tour.findViewById(R.id.introduction_pager)).getCurrentItem());
        // On the choose page the next control is invisible, leaving its three buttons as the only
        // way on, and the second indicator dot is selected.
        assertEquals(View.INVISIBLE, tour.findViewById(R.id.next_textview).getVisibility());
        assertTrue(tour.findViewById(R.id.second_selector).isSelected());

        View choose = page(tour, ChooseHelpFragment.class).getView();
        choose.findViewById(R.id.add_device_button).performClick();
        assertEquals(ChooseDeviceActivity.class.getName(), startedClass(tour));
        choose.findViewById(R.id.find_with_alexa_button).performClick();
        // The Alexa intent is read directly, not through `startedClass`, because its flow-type
        // extra must also equal "onboarding".
        Intent alexa = shadowOf(tour).getNextStartedActivity();
        assertEquals(AlexaActivity.class.getName(), alexa.getComponent().getClassName());
        assertEquals("onboarding", alexa.getStringExtra("com.tallelor.itemtracker.activity.AlexaActivity.extra.flowtype"));
        choose.findViewById(R.id.sign_in_textview).performClick();
        assertEquals(AccountLoginActivity.class.getName(), startedClass(tour));
    }

    @Test
    public void chooseHelpHidesSignInForAUserAndAlexaOnceRegistered() {
        // With a signed-in account and a stored PIN, both the sign-in link and the Alexa button
        // are GONE. The choose page is looked up without clicking next.
        signIn(app, "tour@example.com");
        new AlexaRegistrationPreference(app).setPin("123456");
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        View choose = page(tour, ChooseHelpFragment.class).getView();
        assertEquals(View.GONE, choose.findViewById(R.id.sign_in_textview).getVisibility());
        assertEquals(View.GONE, choose.findViewById(R.id.find_with_alexa_button).getVisibility());
    }

    @Test
    public void onBoardingRingsOnItsPagesShowsTheCrowdGuideAndEndsAtHome() {
        TrackrOnBoardingActivity onBoarding = Robolectric.buildActivity(TrackrOnBoardingActivity.class).setup().get();
        // Idling after setup lets the pager attach its pages before `page` searches the fragments.
        idle();
        RingDeviceFragment ringDevice = page(onBoarding, RingDeviceFragment.class);
        // The ring image holds an AnimationDrawable that is running while the ring page is shown
        // and stopped once the pager moves away from it.
        AnimationDrawable ringing = (AnimationDrawable)
                ((ImageView) ringDevice.getView().findViewById(R.id.ring_image)).getDrawable();
        assertTrue(ringing.isRunning());

        TextView next = onBoarding.findViewById(R.id.next_textview);
        next.performClick();
        idle();
        assertTrue(!ringing.isRunning());
        // The second click reaches the last page, where next reads "done" and skip is hidden.
        next.performClick();
        idle();
        assertEquals(onBoarding.getString(R.string.done), next.getText().toString());
        assertEquals(View.INVISIBLE, onBoarding.findViewById(R.id.skip_textview).getVisibility());
        ViewGroup map = page(onBoarding, CrowdGPSFragment.class).getView().findViewById(R.id.map_layout);
        // The guide is a DrawView added somewhere among the map layout's children. The OR over all
        // children lets it be found at any index.
        boolean guide = false;
        for (int i = 0; i < map.getChildCount(); i++) {
            guide |= map.getChildAt(i) instanceof DrawView;
        }
        assertTrue(guide);

        next.performClick();
        Intent home = shadowOf(onBoarding).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flag is checked by masking, so other flags set on the intent do not break the
        // comparison.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(onBoarding.isFinishing());
    }

    @Test
    public void introductionLocksTheChoosePageAndSkipsToTheDeviceChooser() {
        // Clicking next reaches the choose page, which hides next. `goToNextFragment` is then
        // called directly in place of a click. On the following page skip is visible, and clicking
        // it starts ChooseDeviceActivity and finishes the introduction.
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        intro.findViewById(R.id.next_textview).performClick();
        idle();
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.next_textview).getVisibility());
        intro.goToNextFragment();
        idle();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.skip_textview).getVisibility());
        intro.findViewById(R.id.skip_textview).performClick();
        assertEquals(ChooseDeviceActivity.class.getName(), startedClass(intro));
        assertTrue(intro.isFinishing());
    }
}
