package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.accountOnServer;
import static com.solberix.tracker.AccountSteps.latestAlertMessage;
import static com.solberix.tracker.AccountSteps.logIn;
import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.AccountSteps.tapAccountRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.solberix.tracker.activity.ActivityBackup;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityRestore;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Issue 12 item 4: a cloud backup of two periods and notes, restored into the emptied app, gives them back. */
@RunWith(RobolectricTestRunner.class)
public class CloudRestoreJobsTest {
    private static final String EMAIL = "eve@example.org";
    private static final String PASSWORD = "secret12";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    private static List<String> data() {
        List<String> found = new ArrayList<>();
        for (Periods p : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartAsc()) {
            found.add(p.getType() + ":" + p.getYyyymmdd());
        }
        for (Ptnotes2 n : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2()) {
            found.add(n.getYyyymmdd() + ":" + n.getRemark());
        }
        return found;
    }

    @Test
    public void backupListedChosenDownloadedAndImportedGivesTheDataBack() throws Exception {
        accountOnServer(phone, EMAIL, PASSWORD);
        phone.launch();
        phone.settle(1500);
        phone.tapText(str(R.string.ui_get_started));
        phone.tapText(str(R.string.login_to_existing));
        logIn(phone, EMAIL, PASSWORD);
        phone.tap(R.id.button_backup_schedule_done);
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        db.insertPeriod(new Periods(0, 0, 0, 20250105));
        db.insertPeriod(new Periods(0, 0, 0, 20250202));
        db.insertNote(new Ptnotes2(0, 20250110, 1, "cramps today", 0, 0, "", "", "", 0, 0, 0, 0, 0, ""));
        db.insertNote(new Ptnotes2(0, 20250205, 0, "tired", 0, 0, "", "", "", 0, 0, 0, 0, 0, ""));
        List<String> saved = data();
        assertEquals(4, saved.size());

        phone.tap(R.id.textview_home_settings);
        tapAccountRow(phone);
        phone.top(ActivityBackup.class);
        phone.tapText(str(R.string.ui_back_up_now));
        phone.settle(3000);
        assertEquals(str(R.string.backup_successful), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_ok));

        db.emptyDatabase();
        assertTrue(data().isEmpty());

        phone.tapText(str(R.string.button_restore));
        phone.settle(1000);
        ViewGroup list = phone.top(ActivityRestore.class).findViewById(R.id.main_layout);
        assertEquals(1, list.getChildCount());
        phone.tap(list.getChildAt(0));
        phone.tapDialogButton(str(R.string.button_ok));
        phone.settle(3000);
        assertEquals(str(R.string.activity_restore_custom_dialog_data_has_been_imported), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_ok));
        phone.top(ActivityHome.class);
        assertEquals(saved, data());
    }
}
