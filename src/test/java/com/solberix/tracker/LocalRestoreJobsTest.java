/*
 * Builds a backup file in the older table layout with SQLite, places it in the backup folder on
 * external storage and restores it from General settings. It then checks that the phone's own
 * period is gone and only the file's periods and note remain. Next it checks that the file chooser
 * reads the folder again each time. Finally it holds an import with a transaction on the app's
 * database, once while the app goes to the background and back and once while the phone rotates.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.awaitAlert;
import static com.solberix.tracker.AccountSteps.latestAlertMessage;
import static com.solberix.tracker.AccountSteps.periodsAndNotes;
import static com.solberix.tracker.AccountSteps.startToHome;
import static com.solberix.tracker.AccountSteps.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.solberix.tracker.activity.ActivityGeneral;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.NewDatabaseUtilities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/**
 * A .backup file of the older (iPhone) format, picked from storage in General settings,
 * replaces the data. (The .zip path through Unzip sits behind dialog 209, which no code shows.)
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRestoreJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** A backup file as the older app wrote it: its tables without the pills, ovulations and Fitbit ones. */
    private static void olderBackupFile(File file) {
        // openOrCreateDatabase fails when the folder is missing, so the folder is made first.
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only these five tables are written, so the restore must cope with the tables the file
        // lacks.
        db.execSQL("CREATE TABLE db_info (pk INTEGER PRIMARY KEY, key TEXT, value TEXT)");
        db.execSQL("CREATE TABLE moods (pk INTEGER PRIMARY KEY, name TEXT, hidden INTEGER, custom INTEGER, image_name TEXT)");
        db.execSQL("CREATE TABLE symptoms (pk INTEGER PRIMARY KEY, name TEXT, value_map TEXT, image_name TEXT, hidden INTEGER, custom INTEGER)");
        db.execSQL("CREATE TABLE periods (pk INTEGER PRIMARY KEY, type INTEGER, date REAL, yyyymmdd INTEGER)");
        db.execSQL("CREATE TABLE ptnotes2 (pk INTEGER PRIMARY KEY, yyyymmdd INTEGER, intimate INTEGER, remark TEXT, weight REAL, temp REAL, symptoms TEXT, moods TEXT)");
        db.execSQL("INSERT INTO db_info (key, value) VALUES (?, ?)", new Object[]{"DefaultCycleKey", "27"});
        db.execSQL("INSERT INTO moods (name, hidden, custom, image_name) VALUES (?, 0, 0, ?)", new Object[]{"Happy", "mood_happy"});
        db.execSQL("INSERT INTO symptoms (name, value_map, image_name, hidden, custom) VALUES (?, ?, ?, 0, 0)", new Object[]{"Cramps", "", "symptom_cramps"});
        // Two period starts 28 days apart, each with type 0 and a date of 0; only the yyyymmdd
        // column carries the day.
        for (int day : new int[]{20240303, 20240331}) {
            db.execSQL("INSERT INTO periods (type, date, yyyymmdd) VALUES (0, 0, ?)", new Object[]{day});
        }
        db.execSQL("INSERT INTO ptnotes2 (yyyymmdd, intimate, remark, weight, temp, symptoms, moods) VALUES (?, 1, ?, 0, 0, '', '')",
                new Object[]{20240305, "from my old phone"});
        db.close();
    }

    @Test
    public void olderBackupFilePickedFromStorageReplacesTheData() {
        // Makes external storage report as mounted, since the backup file is written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startToHome(phone);
        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        db.insertPeriod(new Periods(0, 0, 0, 20250105)); // this phone's own data, to be replaced
        olderBackupFile(new File(Environment.getExternalStorageDirectory(), str(R.string.iphone_backup_directory) + "/mine.backup"));

        phone.tap(R.id.textview_home_settings);
        phone.tapText(str(R.string.ui_general));
        phone.tapText(str(R.string.ui_restore_an_iphone_backup));
        phone.top(ActivityGeneral.class);
        // The menu item first opens a confirm dialog, whose message is checked before import is
        // pressed.
        assertEquals(str(R.string.dialog_import_data_iphone_text), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_import));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "mine.backup"
        awaitAlert(phone, str(R.string.dialog_restore_successful_title));

        // Only the file's two periods and its note remain; the 20250105 period inserted earlier is
        // gone.
        assertEquals(List.of("0:20240303", "0:20240331", "20240305:from my old phone"), periodsAndNotes());
        assertEquals(28, db.getDbInfo("DefaultCycleKey"));

        // Another file in place of the first: the chooser lists that one.
        File folder = new File(Environment.getExternalStorageDirectory(), str(R.string.iphone_backup_directory));
        // With mine.backup deleted, a list kept from the first import would still show it.
        new File(folder, "mine.backup").delete();
        olderBackupFile(new File(folder, "older.backup"));
        phone.tapText(str(R.string.ui_restore_an_iphone_backup));
        phone.tapDialogButton(str(R.string.button_import));
        assertEquals("older.backup", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]));

        // The app goes to the background and back during the import, then the phone turns during
        // another: the first's progress closes when it ends, and the second ends without the screen.
        db.getDatabase().beginTransaction(); // holds the import until both have happened
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        phone.pressHomeAndReturn();
        db.getDatabase().endTransaction();
        awaitAlert(phone, str(R.string.dialog_restore_successful_title));
        // No progress dialog may still be showing after the import that spanned the trip to the
        // background.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
        phone.tapText(str(R.string.ui_restore_an_iphone_backup));
        phone.tapDialogButton(str(R.string.button_import));
        db.getDatabase().beginTransaction();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Written inside the held transaction, so it is stored before the import can go on.
        db.insertPeriod(new Periods(0, 0, 0, 20250105));
        phone.rotate();
        // Marked successful, so the period above is kept when the transaction ends.
        db.getDatabase().setTransactionSuccessful();
        db.getDatabase().endTransaction();
        // Waits for the import to finish, then settles longer so that a late write would show; the
        // same three rows prove the import replaced the period added while it waited.
        phone.settleUntil(() -> periodsAndNotes().size() == 3);
        phone.settle(300);
        assertEquals(List.of("0:20240303", "0:20240331", "20240305:from my old phone"), periodsAndNotes());
    }
}
