/*
 * Walks the General settings screens on one Phone and checks each change both in stored values and
 * on the home page. It covers the default cycle and period length through a number-picker dialog,
 * a weight goal across a unit switch, and abstinence mode on the note screen. The period inserted
 * 15 days back is what every home-page text is measured against. tapRow and pick hold the two UI
 * steps the checks share, and the Phone is shut down after each test.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.solberix.tracker.activity.ActivityGeneral;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivitySettingsNumbers;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.TemperatureWeightUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void generalSettingsAreStoredAndChangePredictionsUnitsAndWhatIsShown() {
        AccountSteps.startToHome(phone);
        // A period that started 15 days ago makes today cycle day 16.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0, PeriodJobsBase.daysFromToday(-15)));

        // A default cycle of 30 days moves the next period.
        openGeneral();
        phone.tapText(app.getString(R.string.average_cycle_length_text));
        tapRow(phone.top(ActivitySettingsNumbers.class).findViewById(R.id.textview_default_value));
        // Row 29 of the wheel stands for 30 days, as the next assertion shows; with 15 days gone,
        // that leaves 15 days to the next period.
        pick(29);
        phone.tap(R.id.button_settings_numbers_back);
        assertEquals(30, ApplicationPeriodTrackerLite.getDefaultCycleLength());
        backHome();
        assertTrue(phone.texts().contains("Next period: 15 days left\nCycle day 16\n"));

        // A default period of 10 days makes day 16 a period day; the cycle day leaves the home page.
        openGeneral();
        phone.tapText(app.getString(R.string.ui_show_cycle_day_on_home_page));
        phone.tapText(app.getString(R.string.activity_period_length));
        // The phone turns while the wheel is open: the screen comes back without it.
        tapRow(phone.top().findViewById(R.id.textview_setting_value));
        // After the turn, the recreated screen holds no fragments, so the dialog is opened again
        // before a value is picked.
        assertTrue(((ActivitySettingsNumbers) phone.rotate()).getSupportFragmentManager().getFragments().isEmpty());
        tapRow(phone.top().findViewById(R.id.textview_setting_value));
        // Row 9 gives a period length of 10 days.
        pick(9);
        phone.tap(R.id.button_settings_numbers_back);
        assertEquals(10, ApplicationPeriodTrackerLite.getDefaultPeriodLength());
        backHome();
        assertTrue(phone.texts().contains("Period day 16\n"));
        assertFalse(phone.texts().contains("Cycle day"));

        // A weight goal entered in pounds is shown in kilograms once the unit changes.
        openGeneral();
        phone.tapText(app.getString(R.string.lifestyle_weight_goal));
        phone.type(R.id.edittext_common_number_input_decimal_value, "132");
        phone.tap(R.id.button_common_number_input_back);
        assertEquals("132.00 lbs", phone.text(R.id.textview_weight_goal_value));
        phone.tapText(app.getString(R.string.ui_weight_and_temperature_units));
        tapRow(phone.top().findViewById(R.id.image_view_kilo));
        tapRow(phone.top().findViewById(R.id.image_view_fahrenheit));
        phone.tap(R.id.button_add_new_mood_back);
        // 132 lb × 0.45359 ≈ 59.87, so the same goal is now shown in kilograms.
        assertEquals("59.87 kg", phone.text(R.id.textview_weight_goal_value));
        // Tapping the Fahrenheit icon leaves the temperature unit off Celsius.
        assertFalse(TemperatureWeightUtils.isCelsius());

        // Abstinence mode hides intimacy from the note.
        phone.tapText(app.getString(R.string.ui_abstinence_mode));
        phone.tap(R.id.toggle_hide_intimacy);
        phone.tap(R.id.button_abstinence_mode_back);
        backHome();
        phone.tap(R.id.textview_home_add_note);
        phone.tapText(app.getString(R.string.activity_data_notes));
        assertFalse(phone.texts().contains(app.getString(R.string.activity_legend_intimate)));
    }

    private void backHome() {
        phone.tap(R.id.button_appearance_back);
        phone.tapText(app.getString(R.string.button_back));
        phone.top(ActivityHome.class);
    }

    private void openGeneral() {
        phone.tap(R.id.textview_home_settings);
        phone.tapText(app.getString(R.string.ui_general));
        phone.top(ActivityGeneral.class);
    }

    /** Taps the row a value is shown in. */
    private void tapRow(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        phone.tap(v);
    }

    /** Turns the number wheel of the picker dialog to the given row and saves. */
    private void pick(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker wheel = dialog.findViewById(R.id.numberPicker);
        int old = wheel.getValue();
        // NumberPicker.setValue does not call the value-change listener, so the test calls it by
        // hand with the old and new rows, as a user's turn of the wheel would.
        wheel.setValue(index);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, index);
        phone.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
