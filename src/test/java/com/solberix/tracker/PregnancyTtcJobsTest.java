/*
 * Drives the pregnancy screens end to end: it sets kilograms, logs a period 70 days back and binds
 * widget 7. It then switches pregnancy mode on and checks the stored due date, the home texts and
 * the widget label. Finally it switches the mode off through the delivered form. Steps depend on
 * their order: the unit must be set before the weight is typed, and the widget must be bound
 * before the mode changes.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityPregnancyDelivered;
import com.solberix.tracker.activity.ActivityPregnancyDone;
import com.solberix.tracker.activity.ActivityPregnancyMode;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pregnancy mode, switched on from a period and off again through its screens. */
@RunWith(RobolectricTestRunner.class)
public class PregnancyTtcJobsTest extends PregnancyTtcJobsBase {

    @Test
    public void pregnancyModeOnFromAPeriodShowsTheWeekThenEndsAsDelivered() throws Exception {
        logInAtStart("mum@example.com", false);
        useKilograms();
        // Seventy days is exactly ten weeks, which is why the home page and the widget later show
        // week 10.
        int periodStart = daysFromToday(-70);
        logPeriodStart(periodStart);
        AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Binding id 7 to the app's widget provider gives Robolectric a view for that id, which
        // getViewFor reads once the mode is on.
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(RuntimeEnvironment.getApplication(), MyWidgetProvider.class));

        // on: the due date is the period start + 280 days, kept as a type-3 row
        openPregnancyMode();
        phone.tap(R.id.toggle_temp);
        int due = addDays(periodStart, 280);
        assertTrue(periodRows().toString(), periodRows().contains("3:" + due));
        assertTrue(phone.texts().contains(CalendarViewUtils.getDateString(due, true)));
        phone.tap(R.id.button_pregnancy_mode_back);
        phone.tap(R.id.button_settings_home);

        // home: week 10 of the pregnancy, and the week and day articles from the server
        phone.top(ActivityHome.class);
        // The week and day articles arrive from the server after the screen opens, so the test
        // waits for both texts before it reads the page.
        phone.settleUntil(() -> phone.texts().contains("Feeling tired") && phone.texts().contains("The first day"));
        String home = phone.texts();
        assertTrue(home, home.contains("Week 10, day "));
        assertTrue(home, home.contains("Week 10\n") && home.contains("Feeling tired") && home.contains("The first day"));
        View widget = shadowOf(widgets).getViewFor(7);
        assertEquals("W10", ((TextView) widget.findViewById(R.id.text_appwidget_pregnancy_weeks)).getText().toString());

        // off: delivered yesterday, a girl of 3.2 kg, her height left at a lone "."
        openPregnancyMode();
        phone.tap(R.id.toggle_temp);
        phone.top(ActivityPregnancyDone.class);
        phone.tapText(str(R.string.ui_delivered));
        phone.top(ActivityPregnancyDelivered.class);
        phone.tap(R.id.layout_delivered_date);
        int birthday = daysFromToday(-1);
        pickDate(birthday);
        phone.type(R.id.edittext_baby_name, "Ada");
        phone.type(R.id.edittext_baby_weight, "3.2");
        // A lone dot is no number; the last assertion expects the stored height to come out as 0.
        phone.type(R.id.edittext_baby_height, ".");
        phone.tap(R.id.radioButton_girl);
        phone.tap(R.id.button_pregnancy_delivered_save);

        phone.top(ActivityPregnancyMode.class);
        assertFalse(PregnancyModeManager.isPregnancyMode());
        assertTrue(phone.texts().contains(str(R.string.pregnancy_mode_message)));
        // The due-date row is gone, and a type-3 row now sits on the birthday after the type-0
        // period row.
        assertEquals("[0:" + periodStart + ", 3:" + birthday + "]", periodRows().toString());
        PregnancyInfo info = Ptnotes2.getNotesForDay(birthday).getPregnancyInfo();
        assertEquals("Ada", info.getBabyName());
        assertEquals(1, info.getBabyGender());
        assertEquals(0, info.getDeliveryStatus());
        // The weight was typed as 3.2 with kilograms chosen, yet 7.05 is expected: 3.2 × 2.2046 ≈
        // 7.05, so the value is kept in pounds.
        assertEquals(7.05f, info.getBabyWeight(), 0.01f);
        assertEquals(0f, info.getBabyHeight(), 0f);
    }

    /**
     * Sets weight to kilograms through Settings, General and the units screen, then backs out
     * twice and goes home, so the home screen is on top for the next step.
     */
    private void useKilograms() {
        phone.tap(R.id.textview_home_settings);
        phone.tapText(str(R.string.ui_general));
        phone.tapText(str(R.string.ui_weight_and_temperature_units));
        phone.tapText(str(R.string.activity_others_weight_kg));
        phone.tapText(str(R.string.button_back));
        phone.tapText(str(R.string.button_back));
        phone.tap(R.id.button_settings_home);
        phone.top(ActivityHome.class);
    }
}
