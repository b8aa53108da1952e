/*
 * Entry screen for partner data sharing in the settings. onResume derives hasPartner from the
 * companion status, where any value above zero counts. It then draws either the partner's email
 * with an invited message, or an invite prompt whose text holds a bold phrase and a tappable link.
 * Tapping the row opens the details screen when a partner exists, and otherwise the invite screen,
 * but only for a logged-in user; others get a sign-in dialog. The link posts through ClickHandler
 * to open partner login, and a successful return from that login closes this screen.
 */
package com.solberix.tracker.partner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;

/**
 * This is the entry point of DataShare functionality on SettingsLayout
 * 
 */

public class ActivityDataShareSettings extends SuperActivity {
    /**
     * Request codes for the invite and standard login screens; onActivityResult acts on neither,
     * and the state is refreshed in onResume instead.
     */
    final private int INVITE_REQUEST_CODE = 2000;
    final private int STANDARD_LOGIN_REQUEST_CODE = 500;

    private boolean hasPartner;
    private final ClickHandler clickHandler = new ClickHandler(ActivityDataShareSettings.this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_datashare_settings);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_datashare_titlebar), (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // A placeholder value; the real one is only known in onResume.
        hasPartner = false;
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_datashare_titlebar);
        setBackgroundById(R.id.button_datashare_back);
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();

        // Recomputed on each resume, so returning from the invite or details screen shows the
        // current state.
        hasPartner = CompanionInfo.getInstance().getStatus() > 0;

        updateUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 10001 is the partner login started from the link; only its successful result closes this
        // screen.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * If no partner invited, goes to ActivityInvitePartner, otherwise to
     * ActivityDataShareDetails
     * 
     * @param v View
     */
    public void onClickRow(View v) {
        // hasPartner holds the value from the last onResume, which runs before any tap can happen.
        if (hasPartner) {
            startActivity(new Intent(this, ActivityDataShareDetails.class));
        } else {
            // If the user is not logged in, cannot invite partner
            if (!ApplicationPeriodTrackerLite.isUserLoggedInStatus()) {
                showShouldSignedIn();
                return;
            }

            startActivityForResult(new Intent(this, ActivityInvitePartner.class), INVITE_REQUEST_CODE);
        }
    }

    /**
     * Close current screen
     * 
     * @param v View
     */
    public void onClickBack(View v) {
        onBackPressed();
    }

    /**
     * Use different UI if there is no partner connected with current user
     * 
     */
    private void updateUI() {
        if (hasPartner) {
            showHasPartner();
        } else {
            showNoPartner();
        }
    }

    private void showHasPartner() {
        String titleString = getString(R.string.settings_datashare_row) + ": " + CompanionInfo.getInstance().getEmail();
        ((TextView) findViewById(R.id.textview_datashare_row)).setText(titleString);
        ((TextView) findViewById(R.id.textview_datashare_row)).setTextColor(Color.BLACK);
        String descString = getString(R.string.settings_datashare_invited_message);
        ((TextView) findViewById(R.id.textview_datashare_message)).setText(descString);
    }

    private void showNoPartner() {
        String titleString = getString(R.string.settings_datashare_invite_title);
        ((TextView) findViewById(R.id.textview_datashare_row)).setText(titleString);
        ((TextView) findViewById(R.id.textview_datashare_row)).setTextColor(Color.rgb(63, 155, 200));

        String descString = getString(R.string.settings_datashare_uninvited_message);
        String blueString = getString(R.string.settings_datashare_uninvited_message_blue);
        String boldString = getString(R.string.settings_datashare_uninvited_message_bold);

        SpannableString ss = new SpannableString(descString);
        // Each pair is where that phrase sits inside the message; a null pair skips its styling.
        Pair<Integer, Integer> boldIndexes = CommonUtils.getStringLocationIndexes(boldString, descString);
        Pair<Integer, Integer> linkIndexes = CommonUtils.getStringLocationIndexes(blueString, descString);
        if (boldIndexes != null)
            CommonUtils.boldText(ss, boldIndexes.first, boldIndexes.second);
        if (linkIndexes != null) {
            // The clickable span sends a message through clickHandler, whose handleMessage opens
            // partner login.
            CommonUtils.makeLinkClickable(ss, linkIndexes.first, linkIndexes.second, clickHandler);
            CommonUtils.highlightWithColor(ss, Color.rgb(63, 155, 200), linkIndexes.first, linkIndexes.second);
            CommonUtils.underlineText(ss, linkIndexes.first, linkIndexes.second);
        }

        TextView descTextView = ((TextView) findViewById(R.id.textview_datashare_message));
        descTextView.setText(ss);
        // Without LinkMovementMethod the TextView would not pass taps on to the clickable span.
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void loginPartner() {
        Intent intent = new Intent(ActivityDataShareSettings.this, ActivityPartnerLogin.class);
        startActivityForResult(intent, 10001);
    }

    /**
     * User has to sign in if he/she hasn't sign in when tries to connect with
     * partner
     * 
     */
    private void showShouldSignedIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.settings_datashare_uninvited_notloggedin));
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        // Sign-in passes loaded_from_settings. Its result is not checked here, and hasPartner is
        // recomputed on resume.
        builder.setPositiveButton(getString(R.string.sign_in_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ActivityDataShareSettings.this, ActivityLogIn.class);
                i.putExtra("loaded_from_settings", true);
                startActivityForResult(i, STANDARD_LOGIN_REQUEST_CODE);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Keeps only a weak reference to the activity, so a queued link message does not hold it in
     * memory.
     */
    private static class ClickHandler extends Handler {
        WeakReference<ActivityDataShareSettings> parentReference;

        public ClickHandler(ActivityDataShareSettings parent) {
            parentReference = new WeakReference<ActivityDataShareSettings>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            parentReference.get().loginPartner();
        }
    }
}
