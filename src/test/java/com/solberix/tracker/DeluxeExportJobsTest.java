package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.utils.XmlGenerator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Lite-to-Deluxe export. Nothing in the program starts ActivitySponsor, which
 * builds the export; its intent carries XmlGenerator's backup XML as "export" with "deluxe_export".
 * This build is Lite: its splash, given that intent, stops at the edition check and imports nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DeluxeExportJobsTest {
    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void theExportHoldsTheBackupXmlAndTheLiteSplashDoesNotImportIt() {
        AccountSteps.startToHome(phone);

        // A period of hers (as the period screens store it) goes into the export's backup XML.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 0.0, 20240301));
        String export = new XmlGenerator().getBackupString();
        assertTrue(export, export.contains("<backup version=\"1.0\">") && export.contains("20240301"));

        // With the period gone here, the export reaches this app's launcher: the Lite edition imports nothing.
        ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePeriod(Periods.getAllPeriods().get(0));
        Bundle extras = new Bundle();
        extras.putBoolean("deluxe_export", true);
        extras.putString("export", export);
        phone.launch(extras);
        phone.waitFor(ActivityHome.class);
        assertFalse(ApplicationPeriodTrackerLite.isDeluxe());
        assertEquals(0, Periods.getAllPeriods().size());
    }
}
