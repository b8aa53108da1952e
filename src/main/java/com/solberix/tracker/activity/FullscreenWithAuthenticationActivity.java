/*
 * Shows web pages in a Turbolinks session on a fullscreen screen, but makes the first visit only
 * after the user account reports an active, signed-in state. A local broadcast of user-state
 * changes drives updateChangeInStatus, which does one of three things: makes that first visit with
 * the auth token added, pushes a fresh token into the page, or reloads the page after a 401. Pages
 * ask for a new token through a JavaScript bridge whose messages reach ResponseHandler. That
 * handler sets a flag and starts a login, and the state broadcast that follows completes the
 * exchange. Proposed link visits are routed by target: same-host advances open a separate activity
 * for a result, replaces load here, join-patron links open the patron screen and anything else
 * opens a generic web view.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.NativeAppInterface;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenWithAuthenticationActivity extends SuperActivity implements TurbolinksAdapter {
    private String TAG = "**** FWAuthentication";

    private TurbolinksView turbolinksView;
    /**
     * Extra key that carries the page URL into this activity and into the TurboLinksActivity
     * started from here.
     */
    private final static String INTENT_URL = "intentUrl";
    /**
     * Current page URL. It starts from the launch intent or the social host, is updated from the
     * web view after each completed visit and is cleared when going back.
     */
    private String savedLocation;
    /**
     * Set by ResponseHandler just before a login call, and consumed by the next active-state
     * broadcast, which then sends the new token to the page.
     */
    private boolean didFetchToken;
    /**
     * Set by handleError on a 401 before a login call, and consumed by the next active-state
     * broadcast, which then reloads the page with the new token.
     */
    private boolean didReceive401Error;
    /**
     * True from onCreate until the first onPause. It limits the no-internet and error dialogs to
     * the first showing of the screen.
     */
    private boolean isActivityJustCreated;
    private boolean didVisitStartPage;
    /**
     * Set by onActivityResult when the child page asks for a reload, and read once in onRestart.
     */
    private boolean reloadContents = false;

    /**
     * Every user-state broadcast re-runs the state machine in updateChangeInStatus.
     */
    private final BroadcastReceiver userStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateChangeInStatus();
        }
    };
    /**
     * Holds the activity only weakly, so queued bridge messages do not keep a destroyed activity
     * alive.
     */
    private final ResponseHandler responseHandler = new ResponseHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_turbo_links);

        // The title bar takes the top system-bar inset and the content container takes the bottom
        // one. Returning CONSUMED stops these insets from also reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_tl_titlebar), (v, windowInsets) -> {
            v.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_turbolinks_container), (v, windowInsets) -> {
            v.setPadding(0, 0, 0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        findViewById(R.id.button_tl_cancel).setVisibility(View.GONE);
        findViewById(R.id.button_tl_x).setVisibility(View.VISIBLE);

        turbolinksView = (TurbolinksView) findViewById(R.id.turbolinks_view);
        showLogs = true;

        // The web view belongs to the shared default session, so the settings, user agent and
        // bridge set here stay on it for any later visit.
        WebView webView = TurbolinksSession.getDefault(this).getWebView();
        if (webView != null) {
            webView.getSettings().setAllowFileAccess(false);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            String baseUserAgent = webView.getSettings().getUserAgentString();

            // If the package lookup fails, versionName stays empty and the user agent ends with
            // "AndroidPeriodTrackerLiteApp/".
            String versionName = "";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String customID = "AndroidPeriodTrackerLiteApp" + "/" + versionName;
            String updatedUserAgent = baseUserAgent + " " + customID;
            webView.getSettings().setUserAgentString(updatedUserAgent);

            NativeAppInterface anInterface = new NativeAppInterface();
            anInterface.setResponseHandler(responseHandler);
            // Exposes the bridge to page scripts as window.NativeAppInterface. Its calls reach
            // this activity through responseHandler.
            webView.addJavascriptInterface(anInterface, "NativeAppInterface");
        }

        showLogs = true;
        // When the intent has no URL, the screen starts at the social host itself.
        savedLocation = getIntent().getStringExtra(INTENT_URL) != null ? getIntent().getStringExtra(INTENT_URL) : CommonUtils.getWebSocialUrlHost();

        // Registered before the first status check so that later state changes are not missed. It
        // is unregistered in onDestroy and in onBackPressed.
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangedReceiver,
                new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));

        isActivityJustCreated = true;

        // Handles the case where the account is already active at creation; otherwise the first
        // visit waits for a broadcast.
        updateChangeInStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DisplayLogger.instance().debugLog(true, "**** TLSocialActivity", "onDestroy");
        unregisterReceivers();

        ApplicationPeriodTrackerLite.setTopMostSocialActivity(null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        displayLogs("onRestart");

        // The default session is shared, so it is reattached here only when another social
        // activity became top-most in the meantime. After a child reported "reload" the page is
        // revisited in full; otherwise it is restored from the cached snapshot.
        if (ApplicationPeriodTrackerLite.getTopMostSocialActivity() != this) {
            if (reloadContents) {
                reloadContents = false;
                TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);
            } else {
                restartView();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recorded here so the comparison in onRestart can tell whether another social screen took
        // over the session.
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        displayLogs("onStop");
    }

    @Override
    protected void onResume() {
        super.onResume();

        applySkin();
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityJustCreated = false;
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_tl_titlebar);
    }

    @Override
    protected void onActivityResult(int currentRequestCode, int resultCode, Intent data) {
        super.onActivityResult(currentRequestCode, resultCode, data);

        // Code 100 matches the startActivityForResult call in visitProposedToLocationWithAction.
        // The flag is reset first, then set only when the extra next_action equals "reload",
        // ignoring case.
        if (currentRequestCode == 100
                && resultCode == Activity.RESULT_OK) {
            displayLogs("onActivityResult->TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE");

            reloadContents = false;
            if (data.getExtras() != null) {
                String actionMessage = data.getExtras().getString("next_action");

                if (actionMessage != null && actionMessage.equalsIgnoreCase("reload")) {
                    reloadContents = true;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        savedLocation = null;
        unregisterReceivers();
        finish();
    }

    //region Click Listeners
    public void homeClick(View view) {
        onBackPressed();
    }
    //endregion

    //region Private Methods
    private void updateChangeInStatus() {
        // Branch order matters. Until the start page is visited, both token flags stay set. After
        // that, a pending token fetch is served before a pending 401 reload, and the other flag
        // waits for the next active broadcast.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE && UserAccountEngine.userInfo != null) {
            if (!didVisitStartPage) {
                didVisitStartPage = true;
                visitLinkInTurbolinks(savedLocation);
            } else if (didFetchToken) {
                didFetchToken = false;
                sendNewToken();
            } else if (didReceive401Error) {
                didReceive401Error = false;
                refreshPageFrom401Error();
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING || UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
            displayLogs("updateChangeInStatus:CONNECTING");
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {
            displayLogs("updateChangeInStatus:NO INTERNET");
            // Shown only on the first showing, so later connectivity broadcasts do not repeat the
            // dialog.
            if (isActivityJustCreated) {
                showOKAlertDialog(getString(R.string.error), getString(R.string.no_internet_text), null);
                displayLogs("updateChangeInStatus:no internet");
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ERROR) {

            displayLogs("updateChangeInStatus:ERROR");
            if (isActivityJustCreated) {
                showOKAlertDialog(getString(R.string.login_failed_text), getString(R.string.activity_backup_custom_dialog_there_was), null);
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {

            // Unlike the no-internet and error cases, this dialog appears at any time, and
            // pressing OK closes the screen.
            showOKAlertDialog(getString(R.string.error), getString(R.string.dialog_inactive_account), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FullscreenWithAuthenticationActivity.this.onBackPressed(); // finish current activity
                }
            });
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            // Same as the inactive case: shown at any time, and OK closes the screen.
            showOKAlertDialog(getString(R.string.error), getString(R.string.activity_log_in_invalid_email), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FullscreenWithAuthenticationActivity.this.onBackPressed(); // finish current activity
                }
            });
        }
    }

    private void visitLinkInTurbolinks(String location) {
        Uri.Builder uriBuilder = Uri.parse(location).buildUpon();
        if (isSocialHostUrl(location)) {
            uriBuilder.appendQueryParameter("token", UserAccountEngine.getAuthToken());
        }
        String locationWithToken = uriBuilder.build().toString();

        showLogs = true;
        TurbolinksSession.getDefault(FullscreenWithAuthenticationActivity.this)
                .activity(this)
                .adapter(FullscreenWithAuthenticationActivity.this)
                .view(turbolinksView)
                .visit(locationWithToken);
    }

    private String getUrlStringWithMethod(String stringToAppend) {
        return CommonUtils.getWebSocialUrlStringWithMethod(stringToAppend);
    }

    private boolean isSocialHostUrl(String location) {
        if (location == null) {
            return false;
        }
        Uri uri = Uri.parse(location);
        Uri hostUri = Uri.parse(CommonUtils.getWebSocialUrlHost());
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(hostUri.getScheme())
                && uri.getHost() != null && uri.getHost().equalsIgnoreCase(hostUri.getHost())
                && uri.getPort() == hostUri.getPort();
    }

    private void showOKAlertDialog(String titleMessage, String message, DialogInterface.OnClickListener onClickListener) {
        showDialog(getDialogNeutral(titleMessage, message, getString(R.string.button_ok), onClickListener));
    }

    /**
     * Nothing is shown once the activity is finishing, so dialogs are not attached to a closing
     * window.
     */
    private void showDialog(AlertDialog alertDialog) {
        if (!isFinishing()) {
            alertDialog.show();
        }
    }


    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangedReceiver);

    }

    /**
     * A 401 is not shown to the user. It triggers a login, and the resulting active broadcast
     * reloads the page with the new token. Every other code becomes an error dialog.
     */
    private void handleError(int statusCode) {
        if (statusCode == 401) {
            didReceive401Error = true;
            UserAccountEngine.callToLogin();
        } else {
            showErrorMessage(statusCode);
        }
    }

    /**
     * restoreWithCachedSnapshot(true) lets the session show its cached copy of savedLocation
     * instead of waiting for a fresh load.
     */
    private void restartView() {
        TurbolinksSession.getDefault(this).
                activity(this)
                .adapter(this)
                .restoreWithCachedSnapshot(true)
                .view(turbolinksView)
                .visit(savedLocation);
    }

    /**
     * Missing connectivity takes priority over the status code. A 404 has its own text, and any
     * other code is shown as the error label followed by the number, for example "<error> 500".
     */
    private void showErrorMessage(int errorCode) {
        if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
            showAlertDialogWithOKButton(getString(R.string.no_internet_text));
        } else {
            if (errorCode == 404) {
                showAlertDialogWithOKButton(getString(R.string.social_404_error));
            } else {
                showAlertDialogWithOKButton(getString(R.string.error) + " " + errorCode);
            }
        }
    }

    private void showAlertDialogWithOKButton(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);

        builder.setNeutralButton(getString(R.string.button_ok), null);
        AlertDialog alert = builder.create();

        // Any exception from show is swallowed, so a failed dialog never crashes the screen.
        try {
            alert.show();
        } catch (Exception ex) {

        }
    }


    private void loadJoinPatronPage(String url) {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        // When no url came with the join link, the default join URL for "home_page" is used.
        if (url != null) {
            DisplayLogger.instance().debugLog(true, "**** FullscreenTLA", "loadJoinPatronPage->" + url);
            intent.putExtra("join_patron_url", url);
        } else {
            DisplayLogger.instance().debugLog(true, "**** FullscreenTLA", "loadJoinPatronPage-> default");
            intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("home_page"));
        }
        startActivity(intent);
    }

    //endregion
    //region TurbolinksAdapter Methods
    @Override
    public void onPageFinished() {
        DisplayLogger.instance().debugLog(true, TAG, "onPageFinished-->");
    }

    @Override
    public void onReceivedError(int errorCode) {
        handleError(errorCode);
    }

    @Override
    public void pageInvalidated() {
        DisplayLogger.instance().debugLog(true, TAG, "pageInvalidated-->");
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        handleError(statusCode);
    }

    @Override
    public void visitCompleted() {
        DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + savedLocation);
        WebView webView = TurbolinksSession.getDefault(this).getWebView();
        // The title and savedLocation come from the web view after the visit, so later restarts
        // and 401 reloads use the page the user actually reached, including any redirect.
        if (webView != null) {
            String webviewTitle = webView.getTitle();
            TextView titleTextView = (TextView) findViewById(R.id.textview_tl_title);
            if (titleTextView != null) {
                titleTextView.setText(webviewTitle);
            }
            savedLocation = webView.getUrl();
            DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + savedLocation);
        }

    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + location);
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + action);

        // This is a plain string-prefix test, unlike the parsed scheme, host and port test in
        // isSocialHostUrl. "advance" opens a separate activity with request code 100, "replace"
        // loads in this session, and any other action does nothing.
        if (location.startsWith(CommonUtils.getWebSocialUrlHost())) {

            if (action.equalsIgnoreCase("advance")) {
                Intent intent = new Intent(this, TurboLinksActivity.class);
                intent.putExtra(INTENT_URL, location);
                intent.putExtra("social_mode", false);
                intent.putExtra("from_fullscreen_page", false);
                this.startActivityForResult(intent, 100);

            } else if (action.equalsIgnoreCase("replace")) {
                savedLocation = location;
                TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);
            }
        } else if (location.contains("ptracker://join_patron")) {
            DisplayLogger.instance().debugLog(true, "**** FullscreenTLA", "join_patron->" + location);
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(location);
            String value = sanitizer.getValue("url");
            loadJoinPatronPage(value);
        } else {
            // Any other location opens in the generic web view activity instead of this session.
            Intent intent = new Intent(this, CommonWebViewActivity.class);
            intent.putExtra("external_url", location);
            startActivity(intent);
        }
    }


    //endregion
    private static class ResponseHandler extends Handler {

        private WeakReference<FullscreenWithAuthenticationActivity> parentRef;

        public ResponseHandler(FullscreenWithAuthenticationActivity parentActivity) {
            parentRef = new WeakReference<>(parentActivity);
        }

        @Override
        public void handleMessage(Message message) {
            FullscreenWithAuthenticationActivity parentActivity = parentRef.get();
            // message.obj is cast to JSONObject. The expected shape is
            // {"to":"native_app","body":"<JSON text>"}, where the body's action is
            // "fetch_new_token".
            if (message != null && parentActivity != null) {
                JSONObject msgDataObject = (JSONObject) message.obj;
                DisplayLogger.instance().debugLog(true, "**** TL", "after response handleMessage->" + msgDataObject);

                String toString = CommonUtils.getStringValue("to", msgDataObject);
                if (toString.equalsIgnoreCase("native_app")) {
                    String bodyString = CommonUtils.getStringValue("body", msgDataObject);
                    JSONObject bodyObject = CommonUtils.convertToJSONObject(bodyString);
                    if (bodyObject != null) {
                        String actionString = CommonUtils.getStringValue("action", bodyObject);
                        String dataString = CommonUtils.getStringValue("data", bodyObject);

                        if (actionString != null && actionString.equalsIgnoreCase("fetch_new_token")) {
                            // The flag must be set before the login call, so the active broadcast
                            // that follows takes the sendNewToken branch.
                            parentActivity.didFetchToken = true;
                            UserAccountEngine.callToLogin();
                        }
                    }
                }
            }
        }
    }

    public void sendNewToken() {
        DisplayLogger.instance().debugLog(true, TAG, "sendNewToken-->");

        // Builds {"to":"content_webview","body":{"action":"use_token","data":{"token":<auth
        // token>}}} and passes it to the page's postMessage.
        JSONObject parentJO  =  new JSONObject();
        JSONObject bodyJO  = new JSONObject();
        JSONObject dataJO  = new JSONObject();

        try {
            dataJO.put("token", UserAccountEngine.getAuthToken());

            bodyJO.put("action", "use_token");
            bodyJO.put("data", dataJO);

            parentJO.put("to", "content_webview");
            parentJO.put("body", bodyJO);

            String evaluateString = "javascript: postMessage ("+parentJO.toString()+")";

            WebView webView = TurbolinksSession.getDefault(this).getWebView();
            // The token is sent only while the web view is on the social host, so other origins
            // never receive it.
            if (!isSocialHostUrl(webView.getUrl())) {
                return;
            }
            webView.evaluateJavascript(evaluateString, null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public  void refreshPageFrom401Error(){
        String tempLocation = savedLocation;
        // The path without the query becomes the base, and each original parameter is appended
        // again in its original order.
        String subString = tempLocation.indexOf("?") >= 0 ? savedLocation.substring(0, tempLocation.indexOf("?")) : tempLocation;
        Uri.Builder builder = Uri.parse(subString).buildUpon();

        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Accepts every parameter name and keeps every character except NUL in the values, so only
        // the token parameter differs from the original URL.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.parseUrl(savedLocation);
        List<UrlQuerySanitizer.ParameterValuePair> parameterList = sanitizer.getParameterList();
        boolean isSocialHost = isSocialHostUrl(savedLocation);
        for(UrlQuerySanitizer.ParameterValuePair pair : parameterList){
            if(isSocialHost && pair.mParameter.equalsIgnoreCase("token")){
                builder.appendQueryParameter("token",UserAccountEngine.getAuthToken());
            }else{
                builder.appendQueryParameter(pair.mParameter,pair.mValue);
            }
        }

        savedLocation = builder.build().toString();
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);

    }
}
