/*
 * Shows the community guidelines text, fetched through SocialWebServiceManager with this activity
 * as the callback, in one of three modes set by the launching intent. In standalone mode (no
 * group, not TTC), the right button reads Done and simply dismisses. With a "selected_group", Next
 * opens ActivityAddNewPost, and this screen finishes once that activity returns OK. In TTC mode,
 * Back returns result 10000. Pending requests live in requestsPerformed, keyed by request name;
 * onPause cancels them and records whether the guidelines fetch was among them, and onResume
 * refetches in that case.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityCommunityGuidelines extends SuperActivity implements SocialWebServiceManagerCallback {
    private Button backButton;
    private View loadingView;

    private SocialGroup group;
    /**
     * Requests still in flight, keyed by the same name the callbacks receive, so requestComplete
     * and requestFailed can remove their own entry.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;
    private boolean isForTTC;
    /**
     * Set by onActivityResult when ActivityAddNewPost returns OK; the following onResume then
     * finishes this activity.
     */
    private boolean isFromAddNewPost;
    /**
     * True when onPause cancelled the guidelines fetch; onResume clears it before refetching.
     */
    private boolean guidelinesCancelled;
    private Button rightButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_guidelines);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_community_titlebar),
                (view, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    view.setPadding(0, insets.top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_scrollview),
                (view, windowInsets) -> {
                    Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    view.setPadding(0, 0, 0, insets.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });

        TextView termsText = findViewById(R.id.textview_terms);
        TextManipulationUtil.underlineTextForTextView(termsText);
        termsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ActivityCommunityGuidelines.this.getString(R.string.tos_eula_url)));
                startActivity(browserIntent);
            }
        });

        backButton = (Button) findViewById(R.id.button_community_back);
        rightButton = (Button) findViewById(R.id.button_community_right);

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if (extras != null) {
            group = extras.getParcelable("selected_group");
            isForTTC = extras.getBoolean("for_ttc");
        }

        // Standalone mode hides Back and labels the right button Done. Any launch with a group or
        // for TTC shows Back and labels the right button Next.
        if (group == null && !isForTTC) {
            backButton.setVisibility(View.INVISIBLE);
            rightButton.setText(getString(R.string.button_done));
        } else {
            backButton.setVisibility(View.VISIBLE);
            rightButton.setText(getString(R.string.button_next));

            // Only TTC relabels Back; with a group, the layout's own back text is kept.
            if (isForTTC) {
                backButton.setText(getString(R.string.button_back));
            }
        }

        loadingView = findViewById(R.id.layout_loading);
        loadingView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch stops taps from reaching the views under the loading
                // overlay while it is visible.
                return true;
            }

        });
        loadingView.setVisibility(View.INVISIBLE);

        requestsPerformed = new HashMap<String, PerformNetworkRequest>();
        isFromAddNewPost = false;

        fetchGuidelines();
    }

    @Override
    public void onResume() {
        super.onResume();
        applySkin();

        // When returning from ActivityAddNewPost, onActivityResult runs before onResume, so this
        // check sees the flag set there.
        if (isFromAddNewPost) {
            finish();
        } else if (guidelinesCancelled) {
            guidelinesCancelled = false;
            fetchGuidelines();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Outstanding requests are cancelled on pause and their map entries removed; the guidelines
        // are fetched again on resume.
        if (requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
            // This must be read before clear() empties the map. It stays unchanged when the map is
            // empty and is false when only other requests were pending.
            guidelinesCancelled = requestsPerformed.containsKey("getCommunityGuidelines");
            requestsPerformed.clear();
        }
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_community_titlebar);
        setBackgroundById(R.id.button_community_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Mirrors the mode chosen in onCreate: a standalone screen slides out with dismiss_out,
        // while a pushed one pops.
        if (group == null && !isForTTC) {
            overridePendingTransition(0, R.anim.dismiss_out);
        } else {
            overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 20) {
                isFromAddNewPost = true;
            }
        }
    }

    @Override
    public void requestComplete(Object response, String requestName) {
        // Removing the entry first means a later onPause will not cancel a finished request or
        // mark the guidelines as cancelled.
        requestsPerformed.remove(requestName);
        loadingView.setVisibility(View.INVISIBLE);

        if (requestName.equalsIgnoreCase("getCommunityGuidelines")) {
            // The response is shown through toString(), so whatever object the manager delivers is
            // displayed as its string form.
            String guidelines = response.toString();
            TextView guidelinesText = (TextView) findViewById(R.id.textview_guidelines);
            guidelinesText.setText(guidelines);
            guidelinesText.invalidate();
        }
    }

    @Override
    public void requestFailed(Object response, String requestName) {
        requestsPerformed.remove(requestName);
        loadingView.setVisibility(View.INVISIBLE);

        if (requestName.equalsIgnoreCase("getCommunityGuidelines")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
            builder.setPositiveButton(R.string.dialog_delete_OK, null);
            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        }
    }

    public void backClick(View view) {
        if (isForTTC) {
            // TTC callers receive result 10000 with the launching intent; the other modes set no
            // result here.
            setResult(10000, getIntent());
        }

        onBackPressed();
    }

    public void doneClick(View view) {
        // A TTC launch without a group falls through to the else branch and goes back without the
        // 10000 result that backClick sets.
        if (group != null) {
            Intent i = new Intent(this, ActivityAddNewPost.class);
            i.putExtra("selected_group", group);
            i.putExtra("back_button_title", "Guidelines");
            i.putExtra("from_guidelines", true);
            startActivityForResult(i, 20);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else {
            onBackPressed();
        }
    }

    /**
     * When offline, only an alert is shown and nothing is stored in requestsPerformed, so a later
     * pause does not trigger an automatic refetch.
     */
    private void fetchGuidelines() {
        Log.d("CommGuidelines", "fetchGuidelines");
        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);

            PerformNetworkRequest request = SocialWebServiceManager.getCommunityGuidelines(this);
            requestsPerformed.put("getCommunityGuidelines", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_internet_text));
            builder.setPositiveButton(getString(R.string.button_ok), null);
            AlertDialog errorDialog = builder.create();
            errorDialog.show();
        }
    }
}
