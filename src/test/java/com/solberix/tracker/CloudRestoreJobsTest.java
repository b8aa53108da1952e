/*
 * Seeds a logged-in account with two periods and two notes, backs them up, empties the database
 * and restores them along two routes. The first route is the restore button on the backup screen.
 * The second is the restore offered right after logging out and back in. Each route must bring
 * back a list equal to the snapshot taken before the backup. restoreTheOnlyBackup handles the
 * shared pick, confirm and dismiss steps, and only the screen left on top differs between routes.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.awaitAlert;
import static com.solberix.tracker.AccountSteps.logIn;
import static com.solberix.tracker.AccountSteps.logInAtFirstStart;
import static com.solberix.tracker.AccountSteps.periodsAndNotes;
import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.AccountSteps.tapAccountRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.solberix.tracker.activity.ActivityBackup;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityRestore;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A cloud backup of two periods and notes, restored into the emptied app, gives them back. */
@RunWith(RobolectricTestRunner.class)
public class CloudRestoreJobsTest {
    private static final String EMAIL = "eve@example.org";
    private static final String PASSWORD = "secret12";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void backupListedChosenDownloadedAndImportedGivesTheDataBack() throws Exception {
        Web.account(phone, EMAIL, PASSWORD, false);
        logInAtFirstStart(phone, EMAIL, PASSWORD);
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        db.insertPeriod(new Periods(0, 0, 0, 20250105));
        db.insertPeriod(new Periods(0, 0, 0, 20250202));
        db.insertNote(new Ptnotes2(0, 20250110, 1, "cramps today", 0, 0, "", "", "", 0, 0, 0, 0, 0, ""));
        db.insertNote(new Ptnotes2(0, 20250205, 0, "tired", 0, 0, "", "", "", 0, 0, 0, 0, 0, ""));
        // Two periods plus two notes make 4 entries; the later equals checks compare whole lists,
        // so restored content and order must match this snapshot.
        List<String> saved = periodsAndNotes();
        assertEquals(4, saved.size());

        phone.tap(R.id.textview_home_settings);
        tapAccountRow(phone);
        phone.top(ActivityBackup.class);
        phone.tapText(str(R.string.ui_back_up_now));
        awaitAlert(phone, str(R.string.backup_successful));
        phone.tapDialogButton(str(R.string.button_ok));

        // Only the local database is emptied; the uploaded copy stays, so the restore has
        // something to prove.
        db.emptyDatabase();
        assertTrue(periodsAndNotes().isEmpty());

        phone.tapText(str(R.string.button_restore));
        // From the backup screen, the import ends with home on top.
        restoreTheOnlyBackup(ActivityHome.class);
        assertEquals(saved, periodsAndNotes());

        // Emptied again, she logs out and in and takes the restore offered after the log-in.
        db.emptyDatabase();
        phone.tap(R.id.textview_home_settings);
        tapAccountRow(phone);
        phone.tapText(str(R.string.activity_backup_account));
        phone.tapText(str(R.string.button_backup_log_out));
        phone.tapDialogButton(str(R.string.logout_text));
        tapAccountRow(phone);
        phone.tapText(str(R.string.login_to_existing));
        logIn(phone, EMAIL, PASSWORD);
        // After logging in, the schedule screen's done button leads to the restore offer awaited
        // next.
        phone.tap(R.id.button_backup_schedule_done);
        awaitAlert(phone, str(R.string.activity_backup_support_would_you_like));
        phone.tapDialogButton(str(R.string.button_ok));
        // By this route the import leaves the settings screen on top instead.
        restoreTheOnlyBackup(ActivitySettings.class);
        assertEquals(saved, periodsAndNotes());
    }

    /** Picks the one backup the restore screen lists and confirms it; the import leaves the given screen on top. */
    private void restoreTheOnlyBackup(Class<? extends Activity> backTo) {
        ViewGroup list = phone.waitFor(ActivityRestore.class).findViewById(R.id.main_layout);
        // The restore list fills asynchronously, so the loopers run until at least one row exists
        // before counting.
        phone.settleUntil(() -> list.getChildCount() > 0);
        // Only the single "back up now" above has run for this account, so exactly one row is
        // expected.
        assertEquals(1, list.getChildCount());
        phone.tap(list.getChildAt(0));
        // The first OK confirms the chosen backup; the second, after the import notice, dismisses
        // it.
        phone.tapDialogButton(str(R.string.button_ok));
        awaitAlert(phone, str(R.string.activity_restore_custom_dialog_data_has_been_imported));
        phone.tapDialogButton(str(R.string.button_ok));
        phone.top(backTo);
    }
}
