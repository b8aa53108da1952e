/*
 * Checks the notes report sent by email from the Reports screen. With two stored periods and one
 * note, the report goes as plain text in an ACTION_SEND wrapped in a chooser. Once enough long
 * notes push it past 50000 bytes, it goes as an HTML file behind a FileProvider URI instead.
 * awaitExternalIntent takes the running count of intents sent out, so the second send is fetched
 * with 2.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.solberix.tracker.activity.ActivityReports;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.container.Ptnotes2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest extends PeriodJobsBase {
    @Test
    public void emailReportInlineThenAsAttachment() throws Exception {
        int first = daysFromToday(-60);
        // The periods start 28 days apart (-60 and -32), which is the cycle length the report must
        // print for the older one.
        int second = daysFromToday(-32);
        storePeriod(first, daysFromToday(-56));
        storePeriod(second, 0);
        Ptnotes2 note = new Ptnotes2();
        note.setYyyymmdd(daysFromToday(-50));
        note.setRemark("Felt tired after the long run");
        ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(note);
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_settings);
        phone.top(ActivitySettings.class);
        phone.tapText(str(R.string.ui_reports));
        phone.top(ActivityReports.class);

        phone.tapText(str(R.string.ui_email_my_notes));
        Intent chooser = awaitExternalIntent(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(str(R.string.mail_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The newer period opens the body, so periods are listed newest first.
        assertTrue(body, body.startsWith(str(R.string.activity_data_period_start) + ": " + date(second)));
        assertTrue(body, body.contains(str(R.string.activity_data_period_start) + ": " + date(first) + "\n"
                + str(R.string.activity_data_period_end) + ": " + date(daysFromToday(-56)) + "\n"
                + str(R.string.activity_data_cycle) + ": 28\n"));
        assertTrue(body, body.contains("Felt tired after the long run"));
        // A short report carries no stream extra; its whole content is in the text.
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A report over 50000 bytes goes as an attachment through the FileProvider.
        StringBuilder longRemark = new StringBuilder();
        while (longRemark.length() < 1000) longRemark.append("Long walk and a headache. ");
        // Days -59 to -4 give 56 notes of just over 1000 characters each, about 57000 bytes,
        // enough to cross the 50000-byte limit.
        for (int d = -59; d < -3; d++) {
            Ptnotes2 n = new Ptnotes2();
            n.setYyyymmdd(daysFromToday(d));
            n.setRemark(longRemark + "day " + d);
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertNote(n);
        }
        phone.tapText(str(R.string.ui_email_my_notes));
        send = awaitExternalIntent(2).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solberix.tracker.lite.fileprovider", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String html;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        assertTrue(html.length() > 50000);
        assertTrue(html.contains("<b>" + str(R.string.activity_data_cycle) + ": </b>28<br>"));
        // The last note written, day -4, must reach the file, so the long report is not cut short.
        assertTrue(html.contains("day -4 <br>"));
    }
}
