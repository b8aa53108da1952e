/*
 * Fills each lifestyle section of yesterday's note through its own settings screen: a default
 * sleep entry, a water tap, a calorie entry, goals for calories and steps, and a running exercise.
 * It then saves the note and checks the stored Lifestyle values and goals. The summary screen
 * shows the steps goal, while the other charts stay locked behind the patron offer. Each section
 * is reached by tapping a tagged row on the add-note screen and left with its back button, which
 * returns to that screen for the next section.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityCommonNumberInput;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.lifestyle.ActivityAddEditSleep;
import com.solberix.tracker.lifestyle.ActivityExerciseDetail;
import com.solberix.tracker.lifestyle.ActivityExercises;
import com.solberix.tracker.lifestyle.ActivityExercisesSettings;
import com.solberix.tracker.lifestyle.ActivityExercisesWeightInput;
import com.solberix.tracker.lifestyle.ActivityNutritionSettings;
import com.solberix.tracker.lifestyle.ActivitySleepSettings;
import com.solberix.tracker.lifestyle.ActivityStepsSettings;
import com.solberix.tracker.lifestyle.ActivityWaterIntakeSettings;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.StandardExercise;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Lifestyle logging; the exercise catalogue and the Fitbit import are ExerciseCatalogueJobsTest and FitbitJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class LifestyleJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void lifestyleEntriesGoIntoTheDaysNoteAndTheGoalScreensStoreTheirGoals() {
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_add_note);
        phone.top(ActivityAddNote.class);
        // Yesterday, so the sleep screen offers its full default night (22:00 to 07:00).
        phone.tap(R.id.imagebutton_add_note_previous);
        phone.tap(R.id.button_add_note_lifestyle);

        // Rows on the lifestyle screens carry tags such as "sleep", "water" and "add", and are
        // found through tagged rather than by resource id.
        phone.tap(tagged("sleep"));
        phone.top(ActivitySleepSettings.class);
        phone.tap(tagged("add"));
        phone.top(ActivityAddEditSleep.class);
        // Pressing done without editing keeps the default night, which the stored 9 hours of sleep
        // below rely on.
        phone.tap(R.id.button_add_edit_sleep_done);
        phone.top(ActivitySleepSettings.class);
        phone.tap(R.id.button_sleep_settings_back);

        phone.tap(tagged("water"));
        phone.top(ActivityWaterIntakeSettings.class);
        phone.tap(tagged("2"));
        phone.tap(R.id.button_water_settings_back);

        phone.tap(tagged("nutrition"));
        phone.top(ActivityNutritionSettings.class);
        phone.tap(tagged("add"));
        // An intake entry of 1800 calories, separate from the goal edited next.
        phone.type(R.id.edittext_common_number_input_value, "1800");
        phone.tap(R.id.button_common_number_input_done);
        // The goal shows its starting value of 2000.0 before any change.
        phone.tapText("Goal: 2000.0 cal >");
        // Typed with a comma, the decimal field still gives 1850.5, both on screen and in DbInfo.
        phone.type(R.id.edittext_common_number_input_decimal_value, "1850,5");
        phone.tap(R.id.button_common_number_input_back);
        assertTrue(phone.texts().contains("Goal: 1850.5 cal >"));
        assertEquals(1850.5f, DbInfo.getCalorieIntakeGoal(), 0);
        phone.tapText("Goal: 1850.5 cal >");
        // A second edit of the goal; 1900 is what must be stored at the end, so the later value
        // replaces the earlier one.
        phone.type(R.id.edittext_common_number_input_decimal_value, "1900");
        phone.tap(R.id.button_common_number_input_back);
        assertTrue(phone.texts().contains("Goal: 1900.0 cal >"));
        phone.tap(R.id.button_nutrition_settings_back);

        phone.tap(tagged("steps"));
        phone.top(ActivityStepsSettings.class);
        // The steps goal starts at 5000 and takes a whole number, shown with no decimals.
        phone.tapText("Goal: 5000 Steps >");
        phone.top(ActivityCommonNumberInput.class);
        phone.type(R.id.edittext_common_number_input_value, "8000");
        phone.tap(R.id.button_common_number_input_back);
        assertTrue(phone.texts().contains("Goal: 8000 Steps >"));
        phone.tap(R.id.button_step_settings_back);

        // Exercise: a weight for the calorie calculator, then 30 minutes of running (MET 7).
        phone.tap(tagged("exercise"));
        phone.top(ActivityExercisesSettings.class);
        phone.tap(R.id.layout_calorie_calculator);
        phone.top(ActivityExercisesWeightInput.class);
        // The weight is entered in pounds, 60 here, which the calorie check below converts to
        // kilograms (about 95.25 calories for the run).
        phone.type(R.id.edittext_weight, "60");
        phone.tap(R.id.button_exercises_weight_input_back);
        // (the exercise catalogue is the one the server offered at the start)
        phone.settleUntil(() -> StandardExercise.getNameForExercise(2).equals("Running"));
        phone.tap(tagged("add"));
        phone.top(ActivityExercises.class);
        phone.tapText("Running");
        phone.top(ActivityExerciseDetail.class);
        phone.type(R.id.edittext_detail_minutes_performed_value, "30");
        phone.tap(R.id.button_exercise_detail_done);
        phone.top(ActivityExercisesSettings.class);
        phone.tap(R.id.button_exercises_back);

        phone.top(ActivityAddNote.class);
        String shown = phone.texts();
        assertTrue(shown, shown.contains("9:00 of sleep") && shown.contains("24 fl oz Water")
                && shown.contains("1800.0 calories consumed") && shown.contains("Running - 95.0 calories"));
        phone.tap(R.id.button_add_note_save);
        phone.top(ActivityHome.class);

        Calendar yesterday = CommonUtils.getTodayCalendar();
        yesterday.add(Calendar.DATE, -1);
        Lifestyle saved = Ptnotes2.getNotesForDay(CalendarViewUtils.getYyyymmddFromCalendar(yesterday)).getLifestyleNote();
        // 22:00 to 07:00 is 9 hours, stored in seconds: 32400.
        assertEquals(9 * 3600, saved.getTotalSleep());
        assertEquals(24, saved.getTotalWaterAmount());
        assertEquals(1800f, saved.getTotalCaloriesConsumed(), 0);
        Exercise running = saved.getExerciseNoteList().get(0);
        assertEquals("Running", running.getName());
        assertEquals(30f, running.getMinutes(), 0);
        // MET 7 x 60 lbs (27.2 kg) x 0.5 h
        assertEquals(7 * 60 / 2.20462262f * 0.5f, running.getCalories(), 0.01f);
        assertEquals(8000, DbInfo.getStepsGoal());
        assertEquals(1900f, DbInfo.getCalorieIntakeGoal(), 0);

        // The summary shows the steps goal (sleep, water, nutrition and exercise stay patron charts); the steps chart too.
        phone.tap(R.id.textview_home_period_summary);
        assertTrue(phone.texts().contains("Your goal is 8000 steps a day."));
        // The locked-chart text shows that the other lifestyle charts need the patron
        // subscription.
        assertTrue(phone.texts().contains(AccountSteps.str(R.string.patron_unlock_chart)));
        phone.tap(tagged("Steps"));
        assertTrue(phone.texts().contains("Your daily goal is 8000."));
    }

    /** The view of the top activity with this tag (the rows the lifestyle screens build carry tags). */
    static View tagged(Phone phone, Object tag) {
        // Searches the whole window of the top activity, so a tag on any row of the screen is
        // found.
        View v = phone.top().getWindow().getDecorView().findViewWithTag(tag);
        // Fails here with the tag and the activity's name, instead of passing null on to a tap.
        if (v == null) throw new AssertionError("no view tagged " + tag + " on " + phone.top().getClass().getSimpleName());
        return v;
    }

    /**
     * Instance shortcut bound to this test's own phone.
     */
    private View tagged(Object tag) {
        return tagged(phone, tag);
    }
}
