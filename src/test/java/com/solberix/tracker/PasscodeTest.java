package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityPasscodeHelp;
import com.solberix.tracker.activity.ActivitySecurity;
import com.solberix.tracker.activity.ActivitySetPasscode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void passcodeIsAskedOnStartAndAfterTheBackgroundRefusesWrongPinsAndTheSecretAnswerSwitchesItOff() throws Exception {
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_settings);
        phone.tapText(app.getString(R.string.ui_security));
        phone.tapText(app.getString(R.string.ui_passcode_help));
        phone.top(ActivityPasscodeHelp.class);
        phone.tap(R.id.button_passcode_hepl_back);

        // Switch on: the PIN twice, then the secret question and answer.
        phone.tap(R.id.toggle_password);
        enterPin("2468");
        enterPin("2468");
        Dialog question = ShadowDialog.getLatestDialog();
        ((EditText) question.findViewById(R.id.dialog_edit_security_question)).setText("First pet?");
        ((EditText) question.findViewById(R.id.dialog_edit_security_answer)).setText("Rex");
        phone.tap(question.findViewById(R.id.button_ok));
        phone.top(ActivitySecurity.class);
        assertTrue(ApplicationPeriodTrackerLite.isPasswordProtected());

        // The app started again from the launcher asks for the PIN before it goes on.
        phone.launch();
        phone.waitFor(ActivitySetPasscode.class);
        enterPin("2468");
        phone.waitFor(ActivitySecurity.class);

        // Back from more than two seconds in the background it asks again; wrong PINs are refused,
        // and the sixth failure blocks the pad for a minute.
        phone.pressHome();
        Thread.sleep(2100);
        phone.returnToApp();
        phone.top(ActivitySetPasscode.class);
        for (int i = 1; i <= 5; i++) enterPin("1111");
        assertEquals(app.getString(R.string.passcode_delay_failed_attempts, 5), phone.text(R.id.textview_failed_attempts));
        enterPin("1111");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.layout_block_view).getVisibility());
        assertEquals(app.getString(R.string.passcode_try_again_1_minute), phone.text(R.id.textview_enter_passcode));
        phone.top(ActivitySetPasscode.class);

        // The secret answer switches the lock off and opens home.
        phone.tap(R.id.imagebutton_reset_password);
        Dialog reset = ShadowDialog.getLatestDialog();
        assertEquals("First pet?", ((TextView) reset.findViewById(R.id.dialog_text_question)).getText().toString());
        ((EditText) reset.findViewById(R.id.dialog_edit_security_answer)).setText("Rex");
        phone.tap(reset.findViewById(R.id.button_reset));
        phone.top(ActivityHome.class);
        assertFalse(ApplicationPeriodTrackerLite.isPasswordProtected());
    }

    /** Taps the digits on the pad; the screen checks the PIN 50 ms after the fourth. */
    private void enterPin(String pin) {
        View pad = phone.top().getWindow().getDecorView();
        for (char digit : pin.toCharArray()) phone.tap(pad.findViewWithTag(String.valueOf(digit)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        phone.settle();
    }
}
