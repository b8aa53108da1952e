/*
 * Drives the custom symptom, mood and pill lists end to end on the simulated phone and checks the
 * database after each screen step. It first checks deletePillFromNotes directly on a seeded note.
 * It then goes through Settings -> General to add a symptom and two moods, adds a pill from the
 * day note, and saves today's note with all three. Next it renames and hides each one through its
 * edit screen and checks that the day note no longer offers them. Last, it deletes each one after
 * confirming its dialog. The ids read back by name after each add are used later to find tagged
 * views and to query the database, so the add steps must run first.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.startToHome;
import static com.solberix.tracker.NoteJobSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.solberix.tracker.activity.ActivityAddNewMood;
import com.solberix.tracker.activity.ActivityAddNewSymptom;
import com.solberix.tracker.activity.ActivityAddNote;
import com.solberix.tracker.activity.ActivityEditPill;
import com.solberix.tracker.activity.ActivityHideShowMoods;
import com.solberix.tracker.activity.ActivityHideShowSymptoms;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityOthersPills;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The symptom, mood and pill lists.
 * (Its own class: the app keeps its database in static state, and each class gets a fresh JVM.)
 */
@RunWith(RobolectricTestRunner.class)
// A tall phone, so what lies below the month or the charts fits on the screen.
@Config(qualifiers = "w400dp-h1600dp")
public class NoteListsJobsTest {
    /**
     * The driver that taps, types, reads shown texts and checks which activity is on top; each
     * test method gets a new one.
     */
    private final Phone phone = new Phone();

    /**
     * JUnit runs this after the test even when an assertion has thrown, so the phone is shut down
     * on failure too.
     */
    @After
    public void tearDown() {
        phone.shutdown();
    }

    /**
     * A custom symptom, mood and pill are added, used in a day note, hidden and
     * renamed, then deleted, which strips them from the note.
     */
    @Test
    public void customSymptomMoodAndPillAreAddedHiddenRenamedAndDeletedWhichStripsThemFromNotes() {
        // Every step below assumes the home screen is on top when this returns.
        startToHome(phone);
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        // Deleting a pill takes from a note only the entries equal to its id.
        Ptnotes2 pills = new Ptnotes2();
        pills.setYyyymmdd(20200101);
        pills.setPills("1,2,12");
        db.insertNote(pills);
        // With pills "1,2,12", removing id 2 leaves "1,12": entry 12 stays even though it contains
        // the digit 2, and the separators close up with no empty entry left behind.
        db.deletePillFromNotes(2);
        assertEquals("1,12", Ptnotes2.getNotesForDay(20200101).getPills());

        // Add: Settings -> General -> the symptom and mood lists.
        openGeneral(phone);
        // From General, the symptom list is opened and then its add screen.
        phone.tapText(string(R.string.ui_show_or_hide_symptoms));
        phone.tapText(string(R.string.activity_add_new_symptom_titlebar));
        ActivityAddNewSymptom newSymptom = phone.top(ActivityAddNewSymptom.class);
        ((EditText) newSymptom.findViewById(R.id.edittext_enter_symptom)).setText("Back ache");
        phone.tap(R.id.symptom03);
        phone.tap(R.id.button_add_new_symptom_save);
        phone.top(ActivityHideShowSymptoms.class);
        assertTrue(phone.texts().contains("Back ache"));
        // The new symptom's id is looked up by name. It builds the "symptom:" tag used to find its
        // row in the day note, and it keys the later database checks.
        int symptomId = Symptoms.getSymptomIdByName("Back ache");
        // Back to General, so that the mood list can be opened from there.
        phone.tap(R.id.button_hide_show_symptoms_back);

        phone.tapText(string(R.string.ui_show_or_hide_moods));
        phone.tapText(string(R.string.activity_add_new_mood_titlebar));
        ActivityAddNewMood newMood = phone.top(ActivityAddNewMood.class);
        ((EditText) newMood.findViewById(R.id.edittext_enter_mood)).setText("Grumpy");
        phone.tap(R.id.button_add_new_mood_save);
        phone.top(ActivityHideShowMoods.class);
        assertTrue(phone.texts().contains("Grumpy"));
        // Read back like the symptom id, for the "mood:" tag and getMoodByID.
        int moodId = db.getMoodIdByName("Grumpy");
        phone.tapText(string(R.string.activity_add_new_mood_titlebar));
        ((EditText) phone.top(ActivityAddNewMood.class).findViewById(R.id.edittext_enter_mood)).setText("Z");
        phone.tap(R.id.button_add_new_mood_save);
        phone.top(ActivityHideShowMoods.class);
        // Matching "\nZ\n" instead of "Z" keeps the check from passing on a Z inside some other
        // shown text.
        assertTrue(phone.texts().contains("\nZ\n"));
        // Goes back screen by screen until home is on top, because the add note button is on the
        // home screen.
        backToHome(phone);

        // The pill is added from the day note; today's note gets all three.
        phone.tap(R.id.textview_home_add_note);
        ActivityAddNote addNote = phone.top(ActivityAddNote.class);
        // The notes section is opened first so that its "pills" row exists and can be found by
        // tag.
        phone.tap(R.id.button_add_note_notes);
        phone.tap(addNote.findViewById(R.id.layout_add_note_notes).findViewWithTag("pills"));
        phone.top(ActivityOthersPills.class);
        phone.tapText(string(R.string.title_activity_activity_add_pill));
        ActivityEditPill editPill = phone.top(ActivityEditPill.class);
        ((EditText) editPill.findViewById(R.id.edit_pill_edittext)).setText("Iron");
        phone.tap(R.id.button_edit_pill_save);
        phone.top(ActivityOthersPills.class);
        assertTrue(phone.texts().contains("Iron"));
        // The pill's id is read after saving, for the "pill:" tag and for comparing with the
        // note's pill list.
        int pillId = Pill.getPillWithName("Iron").getId();
        // Back to the same day note, which is still on the stack under the pill list.
        phone.tap(R.id.button_pills_back);
        phone.top(ActivityAddNote.class);
        phone.tap(R.id.button_add_note_symptoms);
        phone.tap(addNote.findViewById(R.id.layout_add_note_symptoms).findViewWithTag("symptom:" + symptomId));
        // Tapping the symptom row opens a list dialog. Picking the item at index 1 is what the
        // assertion below reads back as ":0" after the id.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        phone.tap(R.id.button_add_note_moods);
        // Moods and pills are switched on with the switch inside their tagged row, not by tapping
        // the row itself.
        phone.tap(addNote.findViewById(R.id.layout_add_note_moods).findViewWithTag("mood:" + moodId).findViewById(R.id.switch_button));
        phone.tap(R.id.button_add_note_notes);
        phone.tap(addNote.findViewById(R.id.layout_add_note_notes).findViewWithTag("pill:" + pillId).findViewById(R.id.switch_button));
        // Saving returns to home, and the note is stored under today's date.
        phone.tap(R.id.button_add_note_save);
        phone.top(ActivityHome.class);
        int today = CommonUtils.getTodayYyyyMmDd();
        Ptnotes2 note = Ptnotes2.getNotesForDay(today);
        // If the symptom id were 7, the stored text would be "7:0"; the mood and pill fields hold
        // only the bare id.
        assertEquals(symptomId + ":0", note.getSymptoms());
        assertEquals("" + moodId, note.getMoods());
        assertEquals("" + pillId, note.getPills());

        // Hide and rename: each opens its edit screen from its list.
        openGeneral(phone);
        phone.tapText(string(R.string.ui_show_or_hide_symptoms));
        phone.tapText("Back ache");
        newSymptom = phone.top(ActivityAddNewSymptom.class);
        ((EditText) newSymptom.findViewById(R.id.edittext_enter_symptom)).setText("Lower back ache");
        // The rename and the hide toggle are applied together by a single save.
        phone.tap(R.id.toggle_show_hid_symptom);
        phone.tap(R.id.button_add_new_symptom_save);
        phone.top(ActivityHideShowSymptoms.class);
        assertEquals("Lower back ache", db.getSymptomForID(symptomId).getName());
        // A hidden flag of 1 means the toggle was flipped once from its shown state.
        assertEquals(1, db.getSymptomForID(symptomId).getHidden());
        phone.tap(R.id.button_hide_show_symptoms_back);
        phone.tapText(string(R.string.ui_show_or_hide_moods));
        phone.tapText("Grumpy");
        newMood = phone.top(ActivityAddNewMood.class);
        ((EditText) newMood.findViewById(R.id.edittext_enter_mood)).setText("Very grumpy");
        phone.tap(R.id.toggle_show_hid_mood);
        phone.tap(R.id.button_add_new_mood_save);
        phone.top(ActivityHideShowMoods.class);
        assertEquals("Very grumpy", db.getMoodByID(moodId).getName());
        assertEquals(1, db.getMoodByID(moodId).getHidden());
        backToHome(phone);
        phone.tap(R.id.textview_home_add_note);
        addNote = phone.top(ActivityAddNote.class);
        phone.tap(addNote.findViewById(R.id.layout_add_note_notes).findViewWithTag("pills"));
        // The pill list is reached again from a new day note; the pill's row there opens its edit
        // screen.
        phone.tapText("Iron");
        editPill = phone.top(ActivityEditPill.class);
        ((EditText) editPill.findViewById(R.id.edit_pill_edittext)).setText("Iron tablet");
        // Hides the pill; the rename and the hide are saved together.
        phone.tap(R.id.switch_hide_pill);
        phone.tap(R.id.button_edit_pill_save);
        phone.top(ActivityOthersPills.class);
        // Looked up by its new name, so this also shows that the rename was stored.
        assertEquals(1, Pill.getPillWithName("Iron tablet").getHidden());
        phone.tap(R.id.button_pills_back);
        // Hidden, none of the three is offered in the day note any more.
        addNote = phone.top(ActivityAddNote.class);
        // findViewWithTag gives null when no row has the tag, so each null means the hidden item
        // is no longer offered.
        assertNull(addNote.findViewById(R.id.layout_add_note_symptoms).findViewWithTag("symptom:" + symptomId));
        assertNull(addNote.findViewById(R.id.layout_add_note_moods).findViewWithTag("mood:" + moodId));
        assertNull(addNote.findViewById(R.id.layout_add_note_notes).findViewWithTag("pill:" + pillId));

        // Delete: the pill from the note's pill list, the symptom and mood from theirs.
        phone.tap(addNote.findViewById(R.id.layout_add_note_notes).findViewWithTag("pills"));
        phone.tapText("Iron tablet");
        // Delete asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        phone.tap(R.id.button_edit_pill_delete);
        phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        phone.top(ActivityOthersPills.class);
        assertFalse(phone.texts().contains("Iron tablet"));
        phone.tap(R.id.button_pills_back);
        // Leaves the day note by its back button, without saving it again.
        phone.tap(R.id.button_add_note_back);
        phone.top(ActivityHome.class);
        openGeneral(phone);
        phone.tapText(string(R.string.ui_show_or_hide_symptoms));
        phone.tapText("Lower back ache");
        // Delete is offered on the symptom's edit screen, which was opened from the list by its
        // new name.
        phone.tap(R.id.layout_delete);
        phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        phone.top(ActivityHideShowSymptoms.class);
        assertFalse(phone.texts().contains("Lower back ache"));
        phone.tap(R.id.button_hide_show_symptoms_back);
        phone.tapText(string(R.string.ui_show_or_hide_moods));
        phone.tapText("Very grumpy");
        phone.tap(R.id.layout_delete);
        phone.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        phone.top(ActivityHideShowMoods.class);
        assertFalse(phone.texts().contains("Very grumpy"));

        // getSymptomIdByName gives -1 when no symptom has that name.
        assertEquals(-1, Symptoms.getSymptomIdByName("Lower back ache"));
        assertNull(db.getMoodByID(moodId));
        assertNull(Pill.getPillWithName("Iron tablet"));
        // Emptied of all three, the note is gone.
        assertNull(Ptnotes2.getNotesForDay(today));
    }

}
