/*
 * Drives the add-exercise screens of the lifestyle note through one Phone, in phases that must run
 * in order. First the catalogue is read offline from the assets. Then the server's list is taken
 * after the app comes back online from the background. Then a custom exercise request is made,
 * which needs a sign-in first. Last, 30 minutes of the newer list's "Running" are logged with no
 * weight stored, so the weight screen comes up before the calories can be worked out.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solberix.tracker.container.StandardExercise;
import com.solberix.tracker.lifestyle.ActivityExerciseDetail;
import com.solberix.tracker.lifestyle.ActivityExerciseMetInput;
import com.solberix.tracker.lifestyle.ActivityExerciseRequestForm;
import com.solberix.tracker.lifestyle.ActivityExercises;
import com.solberix.tracker.lifestyle.ActivityExercisesWeightInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The exercise catalogue; its own class, as LifestyleEngine is a static singleton. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseCatalogueJobsTest {
    /**
     * A new Phone for each test, released in tearDown.
     */
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void theBundledListThenTheServersNewerListAndACustomExerciseRequestReachesTheServer() throws Exception {
        Web.account(phone, "runner@example.com", "secret1", false);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be put back once the offline phase is done.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The first start is offline: the list comes from the app's assets.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_add_note);
        phone.tap(R.id.button_add_note_lifestyle);
        phone.tap(LifestyleJobsTest.tagged(phone, "exercise"));
        phone.tap(LifestyleJobsTest.tagged(phone, "add"));
        phone.top(ActivityExercises.class);
        String bundled = phone.texts();
        assertTrue(bundled, bundled.contains("Walking, slow pace") && bundled.contains("Hiking"));

        // Online again, the app back from the background takes the server's newer list.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        phone.pressHomeAndReturn();
        // Polls until catalogue entry 2 is named "Running", which shows the server's list has
        // replaced the bundled one; reading the list any earlier would still show "Hiking".
        phone.settleUntil(() -> StandardExercise.getNameForExercise(2).equals("Running"));
        // Leaving the selector and opening it again makes the screen show the list as it now
        // stands.
        phone.tap(R.id.button_exercise_selector_back);
        phone.tap(LifestyleJobsTest.tagged(phone, "add"));
        phone.top(ActivityExercises.class);
        String newer = phone.texts();
        assertTrue(newer, newer.contains("Running") && newer.contains("Swimming") && !newer.contains("Hiking"));

        // A custom exercise: the form asks for the account, then sends the request.
        phone.tap(R.id.textview_category_cannot_find);
        phone.top(ActivityExerciseRequestForm.class);
        phone.type(R.id.edittext_exercise_name, "Rock climbing");
        phone.tapText(AccountSteps.str(R.string.texthint_optional));
        phone.top(ActivityExerciseMetInput.class);
        phone.type(R.id.edittext_met_value, "8.0");
        phone.type(R.id.edittext_met_explanation, "Compendium code 17120");
        phone.tapText(AccountSteps.str(R.string.button_back));
        phone.top(ActivityExerciseRequestForm.class);
        phone.tap(R.id.textview_submit_request);
        // The first submit, made while signed out, only brings up the sign-in dialog; the check
        // below finds a single request, so nothing was sent before the second submit.
        phone.tapDialogButton(AccountSteps.str(R.string.sign_in_text));
        AccountSteps.logIn(phone, "runner@example.com", "secret1");
        phone.tap(R.id.button_backup_schedule_back);
        phone.top(ActivityExerciseRequestForm.class);
        phone.tap(R.id.textview_submit_request);
        phone.waitFor(ActivityExercises.class);
        List<String[]> requests = phone.server.getStore().customExerciseRequests();
        assertEquals(1, requests.size());
        // The fields come in this order: account email, exercise name, MET value, explanation; the
        // MET keeps the typed text "8.0".
        assertArrayEquals(new String[]{"runner@example.com", "Rock climbing", "8.0", "Compendium code 17120"}, requests.get(0));

        // No weight is known yet: the minutes ask for one, and the calories follow once it is back (MET 7, 132 lb, 0.5 h).
        phone.tapText("Running");
        phone.top(ActivityExerciseDetail.class);
        phone.type(R.id.edittext_detail_minutes_performed_value, "30");
        phone.tapDialogButton(AccountSteps.str(R.string.button_ok));
        phone.top(ActivityExercisesWeightInput.class);
        phone.type(R.id.edittext_weight, "132");
        phone.tap(R.id.button_exercises_weight_input_back);
        phone.top(ActivityExerciseDetail.class);
        // 132 lb / 2.20462262 = 59.87 kg, times MET 7 = 419.1, times 0.5 h = 209.6, shown as 210.
        assertEquals("210", phone.text(R.id.textview_calories_burned_value));
        phone.tap(R.id.button_exercise_detail_done);
        assertTrue(phone.texts().contains("Running\n(30 minutes)\n210"));
    }
}
