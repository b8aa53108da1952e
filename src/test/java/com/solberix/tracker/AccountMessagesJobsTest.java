/*
 * Creates an account on the server, then drives the first start's sign-up and log-in screens with
 * a taken e-mail, a wrong password and an unknown e-mail. After each attempt it checks which
 * screen is on top and which message the latest alert shows. Each alert is dismissed before the
 * next step, because later steps tap on the screen beneath it.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.awaitAlert;
import static com.solberix.tracker.AccountSteps.getStarted;
import static com.solberix.tracker.AccountSteps.latestAlertMessage;
import static com.solberix.tracker.AccountSteps.logIn;
import static com.solberix.tracker.AccountSteps.signUp;
import static com.solberix.tracker.AccountSteps.str;
import static org.junit.Assert.assertEquals;

import com.solberix.tracker.activity.ActivityFirstLaunchSignup;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.ActivityNoAccountHelp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The code's messages for an e-mail already taken, a wrong password and an unknown e-mail. */
@RunWith(RobolectricTestRunner.class)
public class AccountMessagesJobsTest {
    private static final String EMAIL = "bea@example.org";
    private static final String PASSWORD = "secret12";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void takenEmailWrongPasswordAndUnknownEmailGetTheirMessages() throws Exception {
        // The account must exist first, so that the sign-up below collides with it.
        Web.account(phone, EMAIL, PASSWORD, false);
        getStarted(phone);

        // Uses another password, so only the e-mail can cause the rejection.
        signUp(phone, EMAIL, "other123");
        awaitAlert(phone, str(R.string.activity_new_account_email_account));
        // The alert sits over the sign-up screen, which stays on top until Back is tapped.
        phone.top(ActivityNewAccount.class);
        phone.tapDialogButton(str(R.string.button_ok));
        phone.tap(R.id.button_backup_sign_up_back);
        phone.top(ActivityFirstLaunchSignup.class);

        phone.tapText(str(R.string.login_to_existing));
        logIn(phone, EMAIL, "wrong-password");
        // A wrong password keeps the log-in screen, so the next log-in reuses it.
        phone.top(ActivityLogIn.class);
        assertEquals(str(R.string.account_wrong_password_error), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_ok));

        logIn(phone, "nobody@example.org", PASSWORD);
        assertEquals(str(R.string.account_no_email_error), latestAlertMessage());
        // The unknown-e-mail alert's help button leads to the help screen.
        phone.tapDialogButton(str(R.string.account_help_text));
        phone.top(ActivityNoAccountHelp.class);
    }
}
