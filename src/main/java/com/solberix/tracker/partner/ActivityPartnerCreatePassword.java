/*
 * Lets a partner user set a new account password. The Done button is enabled only once the field
 * holds at least four characters. Tapping it shows a loading overlay and sends a change-password
 * request whose reply comes back as a Message to the static RequestHandler. A 200 or 201 reply
 * goes to processCorrectResponse, which stores the returned user parameters and the typed password
 * and then opens partner settings; any other status goes to processErrorResponse, which shows an
 * alert. isProcessingDone blocks duplicate sends, and pending requests kept in requestsMap under
 * "changePassword" are cancelled in onPause.
 */
package com.solberix.tracker.partner;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Setting up the password creation page for the Partner user
public class ActivityPartnerCreatePassword extends SuperActivity {
    // Variables required throughout the class
    private View loadingView;
    /**
     * Set when a change-password request is sent so further Done taps are ignored; cleared
     * when the response is handled or when the screen resumes.
     */
    private boolean isProcessingDone;
    /**
     * Minimum characters needed before Done is enabled: "abc" (length 3) keeps it disabled, while
     * "abcd" (length 4) enables it.
     */
    private final int PASSWORD_MINIMUM_LENGTH = 4;
    /**
     * Pending requests keyed by name: doneClick adds under "changePassword", the handler removes
     * that same key, and onPause cancels whatever is still present.
     */
    private Map<String, NetworkRequest> requestsMap;

    /**
     * Holds the activity only through a WeakReference and is passed to changePassword, so the
     * server reply is delivered to this screen as a Message.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_partner_createpassword);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_partner_createpassword_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply the insets as padding to the view so the header sits below the status bar
            v.setPadding(0, insets.top, 0, 0);
            // Return CONSUMED so the window insets aren't delivered to descendant views.
            return WindowInsetsCompat.CONSUMED;
        });

        // Created before any tap can reach doneClick, which adds to it.
        requestsMap = new HashMap<>();

        loadingView = findViewById(R.id.layout_loading);
        // Enable the done button once the password is long enough
        ((EditText) findViewById(R.id.edittext_partner_createpassword_password)).addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the Done state always follows the current length,
                // including after deletions.
                enableDisableDone();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A request cancelled in onPause produces a REQUEST_CANCELLED message that the handler
        // ignores, so the flag would otherwise stay set and block every later Done tap.
        isProcessingDone = false;
        loadingView.setVisibility(View.GONE);
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops pending requests so no reply is handled while the screen is hidden; the matching
        // cancelled message returns early in handleMessage.
        PartnerWebServiceEngine.getInstance().cancelAllServerRequests(requestsMap);
    }

    @Override
    protected void applySkin() {
        // The current skin name is refreshed on every resume, before the title bar and both
        // buttons get their backgrounds.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_partner_createpassword_titlebar);
        setBackgroundById(R.id.button_partner_createpassword_cancel);
        setBackgroundById(R.id.button_partner_createpassword_done);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void cancelClick(View v) {
        onBackPressed();
    }

    public void doneClick(View v) {
        // Ignores repeat taps while a request is outstanding; the flag is cleared on error, on
        // success and in onResume.
        if (isProcessingDone == false) {
            isProcessingDone = true;
            loadingView.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.textView_loading)).setText(getString(R.string.progress_bar_please_wait));

            // The password is read from the field at tap time; on success the same field is read
            // again to save the password locally.
            NetworkRequest request = UserAccountEngine.changePassword(((EditText) findViewById(R.id.edittext_partner_createpassword_password)).getText().toString(), requestHandler);
            PartnerWebServiceEngine.getInstance().addServerRequest(requestsMap, "changePassword", request);
        }
    }

    private void enableDisableDone() {
        // Check for the minimum length here
        EditText editText_partner_createpassword_password = (EditText) findViewById(R.id.edittext_partner_createpassword_password);
        Button buttonDone = (Button) findViewById(R.id.button_partner_createpassword_done);
        // Uses the EditText's character count, so whitespace counts toward the four-character
        // minimum.
        if (editText_partner_createpassword_password.length() >= PASSWORD_MINIMUM_LENGTH) {
            buttonDone.setEnabled(true);
        } else {
            buttonDone.setEnabled(false);
        }
    }

    /**
     * Static nested class, so it keeps no implicit reference to the activity, only the
     * WeakReference below.
     */
    private static class RequestHandler extends Handler {

        WeakReference<ActivityPartnerCreatePassword> parentReference;

        public RequestHandler(ActivityPartnerCreatePassword activity) {
            parentReference = new WeakReference<ActivityPartnerCreatePassword>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg == null) return;
            // Cancelled requests are dropped without touching isProcessingDone or the overlay;
            // onResume resets both.
            if (msg.what == GeneralHttpClient.REQUEST_CANCELLED) return;
            // msg.obj is read as a map holding "http_status", "request_name" and, on success,
            // "input_stream"; for example "201" parses to 201 and takes the success path.
            Map<String, Object> headers = (Map<String, Object>) msg.obj;
            int httpStatus = Integer.valueOf(headers.get("http_status").toString());
            String requestName = String.valueOf(headers.get("request_name"));

            // Only 200 and 201 count as success; a 400 or 500, for example, leads to the generic
            // error alert.
            if ((httpStatus == 200 || httpStatus == 201)) {

                String inputStream = headers.get("input_stream").toString();

                parentReference.get().processCorrectResponse(inputStream, requestName);
            } else {
                parentReference.get().processErrorResponse(requestName);
            }

            // Runs after either path: hides the overlay and drops the "changePassword" entry so
            // onPause has nothing left to cancel.
            parentReference.get().loadingView.setVisibility(View.GONE);
            PartnerWebServiceEngine.getInstance().removeServerRequest(parentReference.get().requestsMap, "changePassword", true);

        }
    }

    private void processErrorResponse(String requestName) {
        // Cleared so the user can tap Done again after dismissing the alert.
        isProcessingDone = false;

        String message = getString(R.string.social_activity_backup_custom_dialog_there_was);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_delete_OK, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void processCorrectResponse(String inputStream, String requestName) {
        // Saving the password here
        if (requestName.equalsIgnoreCase("changePassword")) {
            try {
                isProcessingDone = false;
                // The body must be a JSON object; a parse failure falls into the catch and shows
                // the same alert as an HTTP error.
                JSONObject jsonObj = new JSONObject(inputStream);

                UserAccountEngine.userInfo.setParameters(SocialUtility.getMapOfJSonObject(jsonObj));

                UserAccountEngine.saveUserPassword(((EditText) findViewById(R.id.edittext_partner_createpassword_password)).getText().toString());

                // Opens partner settings and finishes this screen so Back does not return to it.
                Intent intent = new Intent(this, ActivityPartnerSettings.class);
                startActivity(intent);
                this.finish();

            } catch (JSONException e) {
                e.printStackTrace();
                processErrorResponse(requestName);
            }
        }
    }
}
