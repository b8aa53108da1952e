package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.startToHome;
import static com.solberix.tracker.NoteJobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityCalendar;
import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.common.ActivityCommonTextInput;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.ttc.activity.ActivityTTCTemperature;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.widgets.PeriodCalendarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * Day notes through ActivityAddNote, from the calendar and the summary.
 * (Its own class: the app keeps its database in static state, and each class gets a fresh JVM.)
 */
@RunWith(RobolectricTestRunner.class)
// A tall phone, so what lies below the month or the charts fits on the screen.
@Config(qualifiers = "w400dp-h1600dp")
public class DayNotesJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * From the calendar, a note with a symptom and its value, two moods, a weight, a
     * temperature and a remark is saved for the chosen day and shows in the calendar's note list;
     * from the summary's link a note left empty stores no row.
     */
    @Test
    public void dayNoteFromCalendarShowsInNoteListAndAnEmptyNoteFromSummaryStoresNoRow() {
        startToHome(phone);
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -1);
        int chosen = day(month, 9);

        phone.tap(R.id.textview_home_calendar);
        ActivityCalendar calendar = phone.top(ActivityCalendar.class);
        PeriodCalendarView monthView = calendar.findViewById(R.id.calendarview_calendar);
        phone.tap(monthView.findViewById(R.id.imagebutton_cal_back));
        phone.tap(monthView.getCells().get(9));
        phone.tap(R.id.button_calendar_plus);
        ActivityAddNote addNote = phone.top(ActivityAddNote.class);

        Symptoms symptom = null;
        for (Symptoms s : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisibleSymptoms()) {
            if (symptom == null && !Symptoms.isSymptomIdFlow(s.getName())) symptom = s;
        }
        phone.tap(addNote.findViewById(R.id.layout_add_note_symptoms).findViewWithTag("symptom:" + symptom.getId()));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        phone.settle();

        phone.tap(R.id.button_add_note_moods);
        List<Moods> moods = ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisibleMoods();
        for (int i = 0; i < 2; i++) {
            View row = addNote.findViewById(R.id.layout_add_note_moods).findViewWithTag("mood:" + moods.get(i).getId());
            phone.tap(row.findViewById(R.id.switch_button));
        }

        ((EditText) addNote.findViewById(R.id.edittext_add_note_weight)).setText("61.5");

        phone.tap(R.id.button_add_note_lifestyle);
        phone.tap(addNote.findViewById(R.id.layout_add_note_lifestyle).findViewWithTag("temperature"));
        ActivityTTCTemperature temperature = phone.top(ActivityTTCTemperature.class);
        ((EditText) temperature.findViewById(R.id.edittext_temperature)).setText("36.7");
        phone.tapText("12:00 AM");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(0, 30);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        phone.tap(R.id.button_ttc_temperature_home);
        // Reopened, the reading keeps its time.
        phone.tap(addNote.findViewById(R.id.layout_add_note_lifestyle).findViewWithTag("temperature"));
        phone.top(ActivityTTCTemperature.class);
        assertEquals("12:30 AM", phone.text(R.id.textview_time));
        phone.tap(R.id.button_ttc_temperature_home);

        phone.top(ActivityAddNote.class);
        phone.tap(R.id.button_add_note_notes);
        phone.tap(addNote.findViewById(R.id.layout_add_note_notes).findViewWithTag("remark"));
        ActivityCommonTextInput remark = phone.top(ActivityCommonTextInput.class);
        ((EditText) remark.findViewById(R.id.edittext_common_text_input_value)).setText("Slept badly");
        phone.tap(R.id.button_common_text_input_done);
        // Opened again, the remark's screen starts with it, and Done keeps it.
        phone.tap(addNote.findViewById(R.id.layout_add_note_notes).findViewWithTag("remark"));
        remark = phone.top(ActivityCommonTextInput.class);
        assertEquals("Slept badly", ((EditText) remark.findViewById(R.id.edittext_common_text_input_value)).getText().toString());
        phone.tap(R.id.button_common_text_input_done);

        phone.top(ActivityAddNote.class);
        phone.tap(R.id.button_add_note_save);
        phone.top(ActivityCalendar.class);

        Ptnotes2 saved = Ptnotes2.getNotesForDay(chosen);
        assertEquals(symptom.getId() + ":2", saved.getSymptoms());
        assertEquals(moods.get(0).getId() + "," + moods.get(1).getId(), saved.getMoods());
        assertEquals(TemperatureWeightUtils.getWeightForDb(61.5f), saved.getWeight(), 0.01);
        assertEquals(TemperatureWeightUtils.getTemperatureForDb(36.7f), saved.getTemp(), 0.01);
        assertEquals(3000, saved.getTempHHMMSS());
        assertEquals("Slept badly", saved.getRemark());

        // The calendar's note list for the day.
        String listed = phone.texts();
        assertTrue(listed, listed.contains("Slept badly"));
        assertTrue(listed, listed.contains(TranslationHelper.getTranslation(symptom.getName(), calendar)));
        assertTrue(listed, listed.contains("61.5"));
        assertTrue(listed, listed.contains("36.7"));
        // Without patron, Lite locks highlighting a listed note's days: a tap opens the patron page.
        phone.tap(calendar.findViewById(R.id.recyclerview_summary_notes).findViewById(R.id.button_calendar));
        phone.top(JoinPatronActivity.class);
        phone.top().onBackPressed();
        phone.top(ActivityCalendar.class);

        // From the summary's "log today" link, the note opens on its lifestyle tab; left empty, it stores no row.
        phone.tap(R.id.button_calendar_home);
        phone.tap(R.id.textview_home_period_summary);
        ActivityPeriodSummary summary = phone.top(ActivityPeriodSummary.class);
        phone.tapLink((TextView) summaryRow(summary, R.string.activity_charts_temperature).findViewById(R.id.textview_summary));
        addNote = phone.top(ActivityAddNote.class);
        assertEquals(View.VISIBLE, addNote.findViewById(R.id.layout_add_note_lifestyle).getVisibility());
        phone.tap(R.id.button_add_note_save);
        phone.top(ActivityPeriodSummary.class);
        assertNull(Ptnotes2.getNotesForDay(CommonUtils.getTodayYyyyMmDd()));
    }

}
