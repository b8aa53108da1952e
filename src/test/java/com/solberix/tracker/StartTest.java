/*
 * Drives a first launch on a Robolectric Phone: the get-started screen, then the sign-up screen,
 * which is skipped, ending on the home screen. It then checks that the application's static
 * first-start flag is cleared and the home page is marked as created.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solberix.tracker.activity.ActivityFirstLaunchSignup;
import com.solberix.tracker.activity.ActivityGetStarted;
import com.solberix.tracker.activity.ActivityHome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        // The Phone is shut down after every test, pass or fail, because JUnit runs @After even
        // when the test method throws.
        phone.shutdown();
    }

    @Test
    public void firstStartShowsGetStartedThenSkipReachesHomeAndEndsTheFirstStart() {
        phone.launch();
        phone.settle(1500);
        phone.top(ActivityGetStarted.class);
        phone.tapText(RuntimeEnvironment.getApplication().getString(R.string.ui_get_started));
        phone.top(ActivityFirstLaunchSignup.class);
        phone.tapText(RuntimeEnvironment.getApplication().getString(R.string.ui_skip));
        phone.top(ActivityHome.class);
        assertFalse(ApplicationPeriodTrackerLite.isFirstStart());
        assertTrue(ApplicationPeriodTrackerLite.getIsHomePageCreated());
    }
}
