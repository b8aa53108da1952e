package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.solberix.tracker.activity.ActivityBackupSchedule;
import com.solberix.tracker.activity.ActivityGetStarted;
import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.ActivitySettings;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps the job tests share: the first start, the log-in, the patron purchase, and waiting for the app's alerts. */
final class AccountSteps {
    private AccountSteps() {
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String latestAlertMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Lets the program run (a server call may come first) until it shows an alert with this message. */
    static void awaitAlert(Phone phone, String message) {
        phone.settleUntil(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && alert.isShowing() && message.equals(String.valueOf(shadowOf(alert).getMessage()));
        });
        assertEquals(message, latestAlertMessage());
    }

    /** The program's first start, up to the sign-up choices (StartTest checks each screen). */
    static void getStarted(Phone phone) {
        phone.launch();
        phone.waitFor(ActivityGetStarted.class);
        phone.tapText(str(R.string.ui_get_started));
    }

    /** The first start without an account: Get started, Skip, home. */
    static void startToHome(Phone phone) {
        getStarted(phone);
        phone.tapText(str(R.string.ui_skip));
        phone.top(ActivityHome.class);
    }

    /** On the first start's sign-up choices: a new account with this e-mail and password (typed twice). */
    static void signUp(Phone phone, String email, String password) {
        phone.tapText(str(R.string.create_new_account));
        phone.top(ActivityNewAccount.class);
        phone.type(R.id.edittext_email, email);
        phone.type(R.id.edittext_password, password);
        phone.type(R.id.edittext_confirm, password);
        phone.tap(R.id.button_backup_sign_up_next);
    }

    /** The first start: Get started, log in to an existing account, keep the backup schedule, home. */
    static void logInAtFirstStart(Phone phone, String email, String password) {
        getStarted(phone);
        phone.tapText(str(R.string.login_to_existing));
        logIn(phone, email, password);
        phone.top(ActivityBackupSchedule.class);
        phone.tap(R.id.button_backup_schedule_done);
        phone.top(ActivityHome.class);
    }

    /** The account row of the settings screen (its title is the account e-mail or the sign-up text). */
    static void tapAccountRow(Phone phone) {
        TextView title = phone.top(ActivitySettings.class).findViewById(R.id.textview_account);
        phone.tapText(title.getText().toString());
    }

    /** Types the e-mail and password on the log-in screen and signs in; the screen reacts to the server's answer. */
    static void logIn(Phone phone, String email, String password) {
        phone.top(ActivityLogIn.class);
        phone.type(R.id.edittext_email, email);
        phone.type(R.id.edittext_password, password);
        phone.tap(R.id.button_log_in_login);
        phone.settleUntil(() -> UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING);
    }

    /** Buys on the join page shown, in a paid store (only test code sets it): the app is a patron's once the server took it. */
    static void buyPatron(Phone phone) throws Exception {
        WebView page = phone.top(JoinPatronActivity.class).findViewById(R.id.webview_join_patron);
        BillingClient.setTestPaidSku(Constants.patron_product_ids);
        Web.open(page, "https://" + Constants.patron_product_ids + "/");
        phone.settleUntil(PatronSubscriptionEngine::isPatronSubscriber);
    }

    /** The app's periods ("type:yyyymmdd") and notes ("yyyymmdd:remark"), oldest first. */
    static List<String> periodsAndNotes() {
        List<String> found = new ArrayList<>();
        for (Periods p : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPeriodsStartAsc()) {
            found.add(p.getType() + ":" + p.getYyyymmdd());
        }
        for (Ptnotes2 n : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2()) {
            found.add(n.getYyyymmdd() + ":" + n.getRemark());
        }
        return found;
    }
}
