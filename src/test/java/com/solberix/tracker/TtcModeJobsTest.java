/*
 * Follows the TTC switch in settings through three cases. When signed out, it asks the user to
 * sign in; while pregnancy mode is on, it reports the conflict; once signed in and not pregnant,
 * it shows the first-time message, enrols on the server and turns TTC on. The account is made on
 * the server beforehand, and enrolment is checked both in the app's TTCInfo and in the profile the
 * server returns. The test then switches on the fertility monitor method and checks that the
 * learn-more video address comes from the server.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.latestAlertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;
import android.widget.VideoView;

import com.solberix.tracker.activity.ActivityBackup;
import com.solberix.tracker.activity.ActivityPregnancyDone;
import com.solberix.tracker.container.TTCInfo;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.ttc.activity.ActivityTTCLearnMore;
import com.solberix.tracker.ttc.activity.ActivityTTCMethod;
import com.solberix.tracker.ttc.activity.ActivityTTCMethodDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TTC mode switched on from the settings (account and pregnancy checks), enrolment and methods. */
@RunWith(RobolectricTestRunner.class)
public class TtcModeJobsTest extends PregnancyTtcJobsBase {
    private static final String EMAIL = "hope@example.com";

    @Test
    public void ttcNeedsAnAccountAndNoPregnancyThenEnrolsAndStoresTheMethods() throws Exception {
        // The account exists on the server, but the app has not logged in, so the first switch tap
        // takes the signed-out branch.
        Web.account(phone, EMAIL, PASSWORD, false);
        AccountSteps.startToHome(phone);

        // Signed out: the switch asks to sign in and stays off; signing in from there comes back.
        ActivitySettingsTTC settings = openTTCSettings();
        phone.tap(R.id.switch_ttc_mode);
        assertEquals(str(R.string.ttc_turn_on_not_signed_up_message), latestAlertMessage());
        assertFalse(((Switch) settings.findViewById(R.id.switch_ttc_mode)).isChecked());
        phone.tapDialogButton(str(R.string.sign_in_text));
        // After log-in, the done button of the backup schedule leads to the backup screen, and
        // back returns to TTC settings.
        AccountSteps.logIn(phone, EMAIL, PASSWORD);
        phone.tap(R.id.button_backup_schedule_done);
        phone.top(ActivityBackup.class);
        back();
        phone.top(ActivitySettingsTTC.class);
        assertTrue(ApplicationPeriodTrackerLite.isUserLoggedInStatus());
        assertFalse(TTCManager.isTTCModeEnabled());
        phone.tap(R.id.button_ttc_home);

        // Pregnant: the switch says the modes conflict and goes back off.
        phone.tapText(str(R.string.activity_pregnancy_mode_titlebar));
        // toggle_temp turns pregnancy mode on here; tapped again below, it turns it off, which
        // opens ActivityPregnancyDone.
        phone.tap(R.id.toggle_temp);
        phone.tap(R.id.button_pregnancy_mode_back);
        phone.tap(R.id.trying_to_conceive);
        // trying_to_conceive opens TTC settings again, so the activity is fetched anew before its
        // switch is checked.
        settings = phone.top(ActivitySettingsTTC.class);
        phone.tap(R.id.switch_ttc_mode);
        assertEquals(str(R.string.pregnancy_ttc_mode_conflict_alert), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_ok));
        assertFalse(((Switch) settings.findViewById(R.id.switch_ttc_mode)).isChecked());
        phone.tap(R.id.button_ttc_home);
        phone.tapText(str(R.string.activity_pregnancy_mode_titlebar));
        phone.tap(R.id.toggle_temp);
        phone.top(ActivityPregnancyDone.class);
        // Answering not pregnant ends pregnancy mode, which clears the conflict for the next try.
        phone.tapText(str(R.string.ui_not_pregnant));
        phone.tap(R.id.button_pregnancy_mode_back);

        // Signed in and not pregnant: the first enable (English) asks, enrols on the server and turns TTC on.
        phone.tap(R.id.trying_to_conceive);
        phone.top(ActivitySettingsTTC.class);
        phone.tap(R.id.switch_ttc_mode);
        assertEquals(str(R.string.ttc_first_time_text), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_ok));
        // Enrolment goes to the server and back, so the test waits until TTCInfo reports it before
        // checking.
        phone.settleUntil(TTCInfo.getInstance()::hasEnabledTTC);
        assertTrue(TTCManager.isTTCModeEnabled());
        assertTrue(TTCInfo.getInstance().hasEnabledTTC());
        // The server's own profile is read with the app's token and must show has_enabled_ttc; the
        // whole profile is the failure message.
        JSONObject profile = new JSONObject(Web.http("GET", Web.api("users/my_profile.json?token=" + UserAccountEngine.getAuthToken()), null));
        assertTrue(profile.toString(), profile.getJSONObject("user").getJSONObject("ttc_info").getBoolean("has_enabled_ttc"));

        // Methods: the first four are on from the start; the fertility monitor is switched on.
        assertEquals("BBT, OPK, " + str(R.string.activity_others_fertility_cervix), phone.text(R.id.textview_ttc_method_value));
        phone.tapText(str(R.string.ui_methods));
        phone.top(ActivityTTCMethod.class);
        assertEquals(str(R.string.off_text), phone.text(R.id.textview_fertility_monitor_value));
        phone.tapText(str(R.string.ui_fertility_monitor));
        phone.top(ActivityTTCMethodDetails.class);
        // Turning the method on here and going back sets the methods row to on and adds FM to the
        // summary.
        phone.tap(R.id.switch_method);
        phone.tap(R.id.button_ttc_home);
        assertEquals(str(R.string.on_text), phone.text(R.id.textview_fertility_monitor_value));
        phone.tap(R.id.button_ttc_home);
        assertTrue(ApplicationPeriodTrackerLite.getTTCMethodStatus(TTCManager.FM_KEY));
        assertEquals("BBT, OPK, " + str(R.string.activity_others_fertility_cervix) + ", FM", phone.text(R.id.textview_ttc_method_value));

        // Learn more plays the video whose address the server gives.
        phone.tapText(str(R.string.ui_learn_more));
        VideoView video = phone.top(ActivityTTCLearnMore.class).findViewById(R.id.videoView_about_ttc);
        // The video URI is set only after the server answers, so the test waits for it.
        phone.settleUntil(() -> shadowOf(video).getVideoURIString() != null);
        assertEquals(Web.api("files/videos/ttc_about.mp4"), shadowOf(video).getVideoURIString());
        phone.tap(R.id.button_ttc_home);
        // The two home taps climb back to the screen whose TTC row must now read on.
        phone.tap(R.id.button_ttc_home);
        assertEquals(str(R.string.on_text), phone.text(R.id.textview_ttc_value));
    }
}
