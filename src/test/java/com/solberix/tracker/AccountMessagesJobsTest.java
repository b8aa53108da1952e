package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.accountOnServer;
import static com.solberix.tracker.AccountSteps.latestAlertMessage;
import static com.solberix.tracker.AccountSteps.logIn;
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

/** Issue 12 item 1: the code's messages for an e-mail already taken, a wrong password and an unknown e-mail. */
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
        accountOnServer(phone, EMAIL, PASSWORD);
        phone.launch();
        phone.settle(1500);
        phone.tapText(str(R.string.ui_get_started));

        phone.tapText(str(R.string.create_new_account));
        phone.type(R.id.edittext_email, EMAIL);
        phone.type(R.id.edittext_password, "other123");
        phone.type(R.id.edittext_confirm, "other123");
        phone.tap(R.id.button_backup_sign_up_next);
        phone.settle(1000);
        phone.top(ActivityNewAccount.class);
        assertEquals(str(R.string.activity_new_account_email_account), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_ok));
        phone.tap(R.id.button_backup_sign_up_back);
        phone.top(ActivityFirstLaunchSignup.class);

        phone.tapText(str(R.string.login_to_existing));
        logIn(phone, EMAIL, "wrong-password");
        phone.top(ActivityLogIn.class);
        assertEquals(str(R.string.account_wrong_password_error), latestAlertMessage());
        phone.tapDialogButton(str(R.string.button_ok));

        logIn(phone, "nobody@example.org", PASSWORD);
        assertEquals(str(R.string.account_no_email_error), latestAlertMessage());
        phone.tapDialogButton(str(R.string.account_help_text));
        phone.top(ActivityNoAccountHelp.class);
    }
}
