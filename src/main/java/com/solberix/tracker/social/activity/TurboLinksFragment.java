/*
 * Hosts a Turbolinks web session inside a fragment, keeping one TurbolinksView per tab key and
 * adding the current auth token to each URL loaded through loadTurbolinks. The fragment is its own
 * Turbolinks adapter. visitProposedToLocationWithAction sends links on the social host either to a
 * new TurboLinksActivity or to an in-place reload. It turns "ptracker" scheme links into native
 * login, signup, logout, onboarding and patron actions, and opens other links in in-app web
 * screens. visitCompleted reads the finished URL to broadcast logout and notification-highlight
 * events or to redirect to a challenge page. A nested WebChromeClient handles fullscreen video and
 * the page's file chooser, whose result returns through onActivityResult to the stored page
 * callback.
 */
package com.solberix.tracker.social.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TurboLinksFragment extends Fragment implements TurbolinksAdapter {

    private final String TAG = "**** TurboLinksFragment";
    /**
     * Passed to the host activity's startActivityForResult, so the login result arrives in the
     * activity's onActivityResult, not this fragment's.
     */
    public static final int SOCIAL_LOGIN_REQUEST = 1500;
    public static final int SOCIAL_SIGNUP_REQUEST = 2500;
    public static final int UPLOAD_FILE_REQUEST_CODE = 2888;
    /**
     * The only request code this fragment's onActivityResult handles; openFileUploadChooser starts
     * the image chooser with it.
     */
    public static final int LOLI_UPLOAD_FILE_REQUEST_CODE = 1888;
    /**
     * Extra key under which the next page's URL is handed to a new TurboLinksActivity.
     */
    private static final String INTENT_URL = "intentUrl";
    /**
     * Request code for the storage permission prompt used before Android R; the answer is expected
     * back through externalStorageReadPermission.
     */
    public static final int PERMISSION_EXTERNAL = 2000;
    private View fragmentView;
    private TurbolinksView turbolinksView;
    /**
     * Tab key to view cache, created in onCreate; a revisited tab gets its old view back, so its
     * page state survives tab switches.
     */
    private Map<String, TurbolinksView> savedTurbolinksViewMap;
    /**
     * Null until createNativeAppInterfaceWithHandler runs; onCreateView exposes it to page
     * JavaScript, and onDestroy destroys and clears it.
     */
    private NativeAppInterface nativeAppInterface;
    private FullscreenWebChromeClient fullscreenWebChromeClient;
    /**
     * Last URL loaded, always carrying the token query parameter added by loadTurbolinks;
     * restartedView, revisitLink and refreshPageFrom401Error reload from it.
     */
    private String location;
    /**
     * Pending WebView file chooser callback; each path hands it one value, results or null, and
     * then clears it so the page can open the chooser again.
     */
    private ValueCallback<Uri[]> imagePathCallback;
    private ValueCallback<Uri> imageBeforeLollipopCallback;
    /**
     * "file:" URI of the temporary camera file created before Android R; onActivityResult falls
     * back to it when the result intent carries no data.
     */
    private String photoPath;
    /**
     * Set once chooser results reach the page; while set, restartedView does not reload. It is
     * cleared by the next proposed visit or by switchingTabs.
     */
    private boolean isUploadingImage;
    /**
     * Set when the file chooser opens; cleared on cancel or by restartedView, so returning from
     * the chooser keeps the page instead of reloading it.
     */
    private boolean isSelectingFileUpload;
    /**
     * True only between onStart and onStop; load errors are shown only while it is true.
     */
    private boolean isViewVisible;
    /**
     * Set by a restore load so the visitCompleted that follows skips the highlight broadcasts;
     * visitCompleted clears it after each visit.
     */
    private boolean didRestoreContent;
    /**
     * Chooses the Lite user agent suffix and is passed to child TurboLinksActivity screens; it
     * must be set before onCreateView to affect the user agent.
     */
    private boolean isSocialMode = true;
    /**
     * One-shot flag: the first matching visitCompleted clears it whether or not a challenge id is
     * found.
     */
    private boolean isLaunchedFromNotification;
    // Photo picker launcher
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the
                // photo picker.
                if (uri != null) {
                    Log.d("PhotoPicker", "Selected URI: " + uri);
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            });
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.activity_turbolinks_fragment, container, false);
        // Created here but attached to the web view only in onResume.
        this.fullscreenWebChromeClient = new TurboLinksFragment.FullscreenWebChromeClient();

        // The user agent is the web view's current string plus an app marker, e.g. a Lite build in
        // social mode gets "... AndroidPeriodTrackerLiteAppLegacySocial/<versionName>".
        WebView webView = TurbolinksSession.getDefault(getActivity()).getWebView();
        if (webView != null) {
            String oldUserAgent = webView.getSettings().getUserAgentString();
            String versionName = "";
            // If the package lookup fails, versionName stays empty and the suffix ends at the
            // slash.
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                versionName = pInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String userAgent;

            if (ApplicationPeriodTrackerLite.isLite()) {
                if (isSocialMode) {
                    userAgent = oldUserAgent + " AndroidPeriodTrackerLiteAppLegacySocial/" + versionName;
                }
                else {
                    userAgent = oldUserAgent + " AndroidPeriodTrackerLiteApp/" + versionName;
                }
            }
            else {
                userAgent = oldUserAgent + " AndroidPeriodTrackerApp/" + versionName;
            }
            webView.getSettings().setUserAgentString(userAgent);
            DisplayLogger.instance().debugLog(true, TAG, "onCreateView-->" + nativeAppInterface);
            // Page scripts reach the native side under the name NativeAppInterface, so
            // createNativeAppInterfaceWithHandler must already have run; onDestroyView removes the
            // same name.
            webView.addJavascriptInterface(nativeAppInterface, "NativeAppInterface");

        }

        // With a non-empty "url_string" argument, the page loads at once into a view cached under
        // the key "following"; otherwise nothing loads until visitLinkFromTabClick.
        Bundle args = getArguments();
        if (args != null) {
            String strUrl = args.getString("url_string");
            if (strUrl != null && strUrl.length() > 0){
                createTurbolinksView("following");
                loadTurbolinks(strUrl, false);
            }
        }

        return fragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view cache must exist before onCreateView, which may call createTurbolinksView.
        savedTurbolinksViewMap = new HashMap<>();
        location = null;
        // The old default session's cache is cleared and cold-booted, then resetDefault discards
        // it, so the getDefault calls made later start from a new session.
        TurbolinksSession.getDefault(getActivity()).getWebView().clearCache(true);
        TurbolinksSession.getDefault(getActivity()).resetToColdBoot();
        TurbolinksSession.resetDefault();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayLogger.instance().debugLog(true, TAG,"onResume");
        // The chrome client is attached only while resumed, and onPause detaches it, so fullscreen
        // and file chooser callbacks reach this fragment only between the two.
        TurbolinksSession.getDefault(getActivity()).getWebView().setWebChromeClient(fullscreenWebChromeClient);
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayLogger.instance().debugLog(true, TAG,"onStart");
        isViewVisible = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        DisplayLogger.instance().debugLog(true, TAG,"onStop");
        isViewVisible = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        DisplayLogger.instance().debugLog(true, TAG,"onPause");
        TurbolinksSession.getDefault(getActivity()).getWebView().setWebChromeClient(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DisplayLogger.instance().debugLog(true, TAG,"onDestroyView");
        // Matches the name added in onCreateView, so a recreated view can add the interface again.
        TurbolinksSession.getDefault(getActivity()).getWebView().removeJavascriptInterface("NativeAppInterface");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DisplayLogger.instance().debugLog(true, TAG,"onDestroy");
        // Runs before the native interface is destroyed, while the shared web view can still run
        // the page's disconnect script.
        disconnectPusher();
        if (nativeAppInterface != null){
            nativeAppInterface.destroy();
            nativeAppInterface = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the image chooser result is handled here; the login and signup results go to the
        // host activity.
        if (requestCode == LOLI_UPLOAD_FILE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri[] results = null;

                if (imagePathCallback != null) {
                    // No data usually means the camera wrote the picture: on Android R and later
                    // the code checks for selectedNewImage.jpg in the app files directory, and
                    // before R it uses photoPath from getCameraIntent.
                    if (data == null) {
                        // If there is not data, then we may have taken a photo
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            File newImageFile = new File(getActivity().getFilesDir(), "selectedNewImage.jpg");
                            if (newImageFile.exists()) {
                                results = new Uri[]{Uri.fromFile(newImageFile)};
                            }
                        }
                        else {
                            if (photoPath != null) {
                                results = new Uri[]{Uri.parse(photoPath)};
                            }
                        }
                    } else {
                        // A gallery pick gives a data string; an intent without one falls back to
                        // photoPath first and then to the files-directory image.
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else {
                            if (photoPath != null) {
                                results = new Uri[]{Uri.parse(photoPath)};
                            }
                            else {
                                    File newImageFile = new File(getActivity().getFilesDir(), "selectedNewImage.jpg");
                                    if (newImageFile.exists()) {
                                        results = new Uri[]{Uri.fromFile(newImageFile)};
                                    }
                            }
                        }
                    }
                    // Set even when results stays null, which the page receives as no selection;
                    // isSelectingFileUpload stays set on this path and restartedView clears it.
                    isUploadingImage = true;
                    imagePathCallback.onReceiveValue(results);
                    imagePathCallback = null;
                    photoPath = null;
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (imagePathCallback != null) {
                    imagePathCallback.onReceiveValue(null);
                }
                imagePathCallback = null;
                photoPath = null;
                isSelectingFileUpload = false;
            }
        }
    }

    /**
     * Must run before onCreateView, where the interface is handed to the web view.
     */
    public void createNativeAppInterfaceWithHandler(Handler handler) {
        nativeAppInterface = new NativeAppInterface();
        nativeAppInterface.setResponseHandler(handler);
    }

    //To add file upload functionality
    public class FullscreenWebChromeClient extends WebChromeClient {
        /**
         * Immersive, stable-layout flags that hide both the status bar and the navigation bar
         * while a page shows video fullscreen.
         */
        private static final int FULL_SCREEN_SETTING = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        private View mCustomView;
        private int mOriginalSystemUiVisibility;

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(this.mCustomView);
            // Restores the flags saved in onShowCustomView, then tells the WebView the custom view
            // is gone.
            getActivity().getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            this.mCustomView = null;
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // A second show request while a view is already shown closes the current one instead
            // of stacking another.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mCustomViewCallback = callback;
            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            // Saved before the fullscreen flags are applied, so onHideCustomView can put the old
            // state back.
            this.mOriginalSystemUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
            getActivity().getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is stored for onActivityResult or externalStorageReadPermission to
            // answer later.
            imagePathCallback = filePathCallback;
            isSelectingFileUpload = true;
            // From Android R on, the chooser opens without a storage permission check; earlier
            // versions need read and write permission, or the request is made and the chooser
            // waits for externalStorageReadPermission.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                openFileUploadChooser();
            }
            else {
                if (CommonUtils.isReadExternalPermissionGranted(getActivity()) && CommonUtils.isWriteExternalPermissionGranted(getActivity())) {
                    openFileUploadChooser();
                } else {
                    CommonUtils.showPermissionRequest(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_EXTERNAL, getString(R.string.open_gallery_rationale_text));
                }
            }
            // Returning true tells the WebView that the app will call filePathCallback itself.
            return true;
        }
    }

    private void openFileUploadChooser() {
        // Offers openable images from any picker, with the camera added as an extra choice when
        // getCameraIntent returns one; without a camera, the empty array leaves only the pickers.
        Intent i = new Intent("android.intent.action.GET_CONTENT");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        //Camera part
        Intent cameraIntent = getCameraIntent();
        Intent[] cameraIntents;
        if (cameraIntent != null){
            cameraIntents = new Intent[]{cameraIntent};
        }else{
            cameraIntents = new Intent[]{};
        }
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        chooser.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);

        startActivityForResult(chooser, LOLI_UPLOAD_FILE_REQUEST_CODE);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }
    private Intent getCameraIntent() {
        if (CommonUtils.hasCameraHardware(getActivity())) {
            // On Android R and later, the capture output goes to the app's content provider URI;
            // no resolve check is made and photoPath is left as it is.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                String fileName = "captured_image.jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
                return intent;
            }
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    cameraIntent.putExtra("PhotoPath", photoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // Recorded as a "file:" URI so onActivityResult can give it to the page when
                    // the camera returns no data.
                    photoPath = "file:" + photoFile.getAbsolutePath();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } else {
                    // If the file could not be created, no camera option is offered in the
                    // chooser.
                    cameraIntent = null;
                }
            }
            return cameraIntent;
        }
        else{
            return null;
        }
    }
    @Override
    public void onPageFinished() {
    }

    @Override
    public void onReceivedError(final int errorCode) {
        DisplayLogger.instance().debugLog(true, TAG, "onReceivedError");
        // Errors that arrive while the fragment is stopped are dropped without a message.
        if (isViewVisible) {
            handleError(errorCode);
        }
    }

    @Override
    public void requestFailedWithStatusCode(final int statusCode) {
        DisplayLogger.instance().debugLog(true, TAG, "requestFailedWithStatusCode");
        if (isViewVisible) {
            handleError(statusCode);
        }
    }

    @Override
    public void visitCompleted() {
        DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->");
        // The decision uses the web view's final URL, not the URL that was requested.
        WebView wv = TurbolinksSession.getDefault(getActivity()).getWebView();
        if (wv != null) {
            DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + wv.getUrl());
            String locationString = wv.getUrl();
            Uri uri = Uri.parse(wv.getUrl());
            // The whole query must be "action=logout", ignoring case; "?action=logout&x=1" does
            // not match, so a logout page with more parameters will not trigger the broadcast.
            if (uri != null && uri.getQuery() != null && uri.getQuery().equalsIgnoreCase("action=logout")) {
                //Broadcast logout
                UserAccountEngine.shouldSocialProcessLoggedOut = false;
                // The cold boot makes the next visit do a full load, so no page from the logged-in
                // session is reused.
                rebootTLSession();
                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                Intent i = new Intent("TURBO_LINKS_NATIVE_LOGOUT_DONE");
                mLocalBroadcastManager.sendBroadcast(i);
            } else if (locationString.contains("following.php") && !didRestoreContent) {
                //Remove highlight on Following Notification icon
                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                Intent i = new Intent("RemoveFollowingHighlightNotification");
                mLocalBroadcastManager.sendBroadcast(i);
            } else if (locationString.contains("chats.php") && !didRestoreContent) {
                //Remove highlight on Chat Notification icon
                LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                Intent i = new Intent("RemoveChatHighlightNotification");
                mLocalBroadcastManager.sendBroadcast(i);
            } else if ((locationString.contains("health_home.php") || locationString.contains("health_home2.php")
                    || locationString.contains("challenge.php")) && isLaunchedFromNotification) {
                //Redirect to Challenge Page
                isLaunchedFromNotification = false;
                // The challenge id comes from the stored notification payload; with id 42 the
                // query becomes "challenge_id=42", which is added to the challenge.php URL.
                Object challengeIDObj = RemoteNotificationUtil.getInstance().getHealthFCMDataDetail("challenge_id");
                if (challengeIDObj != null) {
                    String challengeID = challengeIDObj.toString();
                    String urlString = String.format(Locale.getDefault(), "challenge_id=%s", challengeID);
                    String challengeURLString = TurbolinksSocialHelper.urlStringByAddingQueryString(CommonUtils.getWebSocialUrlStringWithMethod("challenge.php"), urlString);
                    // The payload is cleared before the visit so the redirect happens only once.
                    RemoteNotificationUtil.getInstance().clearHealthFCMObject();
                    // Goes through visitLink, so on the social host the "advance" action opens the
                    // challenge in a new TurboLinksActivity.
                    visitLink(challengeURLString, "advance");
                }
            }
        }
        // Cleared after each completed visit, so only the first visit after a restore skips the
        // highlight broadcasts.
        didRestoreContent = false;
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + location);
        DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + action);
        // Links on the social host stay in Turbolinks: "advance" opens a new TurboLinksActivity
        // with request code 100, "replace" reloads here with a fresh token, and any other action
        // is ignored.
        Uri uri = Uri.parse(location);
        if (isSocialHostLocation(location, uri)) {
            DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction after token-->" + location);
            if (action.equalsIgnoreCase("advance")) {
                Intent intent = new Intent(getActivity(), TurboLinksActivity.class);
                intent.putExtra(INTENT_URL, location);
                intent.putExtra("social_mode", isSocialMode);
                getActivity().startActivityForResult(intent, 100);
            } else if (action.equalsIgnoreCase("replace")) {
                loadTurbolinks(location, false);
            }
        }
        else
        {
            if (uri.getScheme().contains("ptracker")) {
                if (uri.getHost().equalsIgnoreCase("sign_up")) {
                    //Broadcast login
                    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                    // Listeners are told that a native login is starting before the signup screen
                    // opens.
                    Intent i = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                    mLocalBroadcastManager.sendBroadcast(i);
                    Intent intent = new Intent(getActivity(), ActivityNewAccount.class);
                    intent.putExtra("from_social_signup", true);
                    getActivity().startActivityForResult(intent, SOCIAL_SIGNUP_REQUEST);
                } else if (uri.getHost().equalsIgnoreCase("login_in")) {
                    //Broadcast login
                    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                    Intent i = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                    mLocalBroadcastManager.sendBroadcast(i);
                    Intent intent = new Intent(getActivity(), ActivitySocialLogin.class);
                    intent.putExtra("presented", true);
                    getActivity().startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
                } else if (uri.getHost().equalsIgnoreCase("login_in_or_sign_up")) {
                    //Broadcast login
                    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                    Intent i = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                    mLocalBroadcastManager.sendBroadcast(i);
                    Intent intent = new Intent(getActivity(), ActivitySignupLogin.class);
                    intent.putExtra("from_social_signup", true);
                    getActivity().startActivityForResult(intent, SOCIAL_SIGNUP_REQUEST);
                } else if (uri.getHost().equalsIgnoreCase("resend_activation")) {
                    //Resend activation link
                    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                    Intent i = new Intent("TURBO_LINKS_REQUEST_RESEND");
                    mLocalBroadcastManager.sendBroadcast(i);
                } else if (uri.getHost().equalsIgnoreCase("login_with_different_account")) {
                    //Broadcast login
                    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
                    Intent i = new Intent("TURBO_LINKS_NATIVE_LOGIN");
                    mLocalBroadcastManager.sendBroadcast(i);
                    Intent intent = new Intent(getActivity(), ActivitySignupLogin.class);
                    intent.putExtra("from_social_signup", true);
                    getActivity().startActivityForResult(intent, SOCIAL_SIGNUP_REQUEST);
                } else if (uri.getHost().equalsIgnoreCase("logout")) {
                    logout();
                } else if (uri.getHost().equalsIgnoreCase("hide_following_onboarding")) {
                    //Hide Following Onboarding
                    ApplicationPeriodTrackerLite.setHasShownFeedOnboard();
                    String followingURLString = CommonUtils.getWebSocialUrlStringWithMethod("following.php");
                    visitLink(followingURLString, "replace");
                }
                else if (uri.getHost().equalsIgnoreCase("hide_groups_onboarding")) {
                    //Hide Groups Onboarding
                    ApplicationPeriodTrackerLite.setHasShownGroupOnboard();
                    String followingURLString = CommonUtils.getWebSocialUrlStringWithMethod("group_menu.php");
                    visitLink(followingURLString, "replace");
                }
                else if (uri.getHost().equalsIgnoreCase("hide_chats_onboarding")) {
                    //Hide Chats Onboarding
                    ApplicationPeriodTrackerLite.setHasShownChatOnboard();
                    String followingURLString = CommonUtils.getWebSocialUrlStringWithMethod("chats.php");
                    visitLink(followingURLString, "replace");
                }
                else if (uri.getHost().equalsIgnoreCase("join_patron")) {
                    Intent intent = new Intent(getActivity(), JoinPatronActivity.class);
                    // Opens the patron screen with the join URL for the "settings" source.
                    intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
                    startActivity(intent);
                }
            }
            else if (location.contains("community-guidelines")) {
                //Open the community guidelines page
                Intent intent = new Intent(getActivity(), ActivityCommunityGuidelines.class);
                startActivity(intent);

            }
            else
            {
                //if not, open web page
                Intent intent = new Intent(getActivity(), CommonWebViewActivity.class);
                intent.putExtra("external_url", location);
                startActivity(intent);
            }
        }
        // Any proposed visit ends the upload state, so a later restartedView reloads the page
        // again.
        isUploadingImage = false;
    }

    private boolean isSocialHostLocation(String location, Uri uri) {
        String base = CommonUtils.getWebSocialUrlHost();
        if (base == null || !location.startsWith(base)) {
            return false;
        }
        Uri baseUri = Uri.parse(base);
        return baseUri.getHost() != null
                && baseUri.getHost().equalsIgnoreCase(uri.getHost())
                && baseUri.getPort() == uri.getPort();
    }

    //Load new page and switching tab
    private void loadTurbolinks(String strURL, boolean isRestoreState) {
        DisplayLogger.instance().debugLog(true, TAG, "loadTurbolinks-->" + strURL);
        // The token comes from UserAccountEngine each time, so a reload after login or a token
        // change uses the current value.
        Uri uri = Uri.parse(strURL);
        Uri.Builder b = TurbolinksSocialHelper.uriBuilderWithoutToken(uri);
        b.appendQueryParameter("token", UserAccountEngine.getAuthToken());
        uri = b.build();
        // Stored with the token, so later reloads from location have a query string that
        // refreshPageFrom401Error can split.
        location = uri.toString();
        // A restore asks Turbolinks to show the cached snapshot first; both branches need
        // turbolinksView, so createTurbolinksView must have run.
        if (isRestoreState) {
            didRestoreContent = true;
            TurbolinksSession.getDefault(getActivity())
                    .activity(getActivity())
                    .adapter(this)
                    .restoreWithCachedSnapshot(true)
                    .view(turbolinksView)
                    .visit(location);
        } else {
            TurbolinksSession.getDefault(getActivity())
                    .activity(getActivity())
                    .adapter(this)
                    .view(turbolinksView)
                    .visit(location);
        }
    }

    public void visitLinkFromTabClick(String location, String key) {
        DisplayLogger.instance().debugLog(true, TAG, "visitLinkFromTabClick-->" + location);
        // The tab's view is swapped in before loading, so the page renders into that tab's own
        // view.
        createTurbolinksView(key);
        loadTurbolinks(location, false);
    }

    public void visitLink(String location, String action) {
        // Routed through the session's proposal path, so the link passes through this fragment's
        // visitProposedToLocationWithAction like a link tapped in the page.
        TurbolinksSession.getDefault(getActivity())
                .activity(getActivity())
                .adapter(this)
                .view(turbolinksView)
                .visitProposedToLocationWithAction(location, action);
    }

    private void handleError(int error) {
        // A 401 becomes a broadcast for listeners instead of a dialog; every other code goes to
        // showErrorMessage.
        if (error == 401) {
            // Unauthorised access. Notify listeners
            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext());
            Intent i = new Intent("Receive401ErrorNotification");
            mLocalBroadcastManager.sendBroadcast(i);

        } else {
            showErrorMessage(error);
        }
    }

    private void showErrorMessage(int error) {
        DisplayLogger.instance().debugLog(true, TAG, "showErrorMessage-->" + error);
        try {
            // A missing connection takes priority over the code; e.g. a 500 with a connection
            // shows the error string followed by "500".
            if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
                //alert no internet connection
                showNoInternetDialog();
            } else if (error == 404) {
                showAlertDialogWithOKButton(getString(R.string.social_404_error));
            } else if (error == 401) {
                showAlertDialogWithOKButton(getString(R.string.social_401_error));
            } else {
                showAlertDialogWithOKButton(getString(R.string.error) + " " + error);
            }
        } catch (Exception e) {
        }
    }

    private void showNoInternetDialog() {
        showAlertDialogWithOKButton(getString(R.string.no_internet_text));
    }

    private void showAlertDialogWithOKButton(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);

        // A null listener means the button only closes the dialog.
        builder.setNeutralButton(getString(R.string.button_ok), null);
        AlertDialog alertDialog = builder.create();
        // Showing can throw if the activity is going away; the message is then dropped.
        try {
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    private void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The TTC mode has its own logout warning text.
        if (TTCManager.isTTCModeEnabled()){
            builder.setMessage(getString(R.string.logging_out_message_with_ttc));
        }
        else{
            builder.setMessage(getString(R.string.logging_out_message));
        }
        builder.setPositiveButton(getString(R.string.logout_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // App mode 0 logs out of the user account; any other mode logs out the companion
                // through the partner service.
                if(ApplicationPeriodTrackerLite.getAppMode() != 0) {
                    PartnerWebServiceEngine.getInstance().logoutCompanion();
                } else {
                    UserAccountEngine.logoutFromAccount();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        AlertDialog alertDialog = builder.create();
        try {
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    public void setIsLaunchedFromNotification(boolean isLaunchedFromNotification) {
        this.isLaunchedFromNotification = isLaunchedFromNotification;
    }

    public void rebootTLSession(){
        // Forces the next visit to do a full page load instead of a Turbolinks snapshot.
        TurbolinksSession.getDefault(getActivity()).resetToColdBoot();
    }

    public void externalStorageReadPermission(boolean isGranted) {
        // Expects a chooser callback stored by onShowFileChooser; on denial the page gets null so
        // its file input is released.
        if (isGranted) {
            openFileUploadChooser();
        }else {
            imagePathCallback.onReceiveValue(null);
            imagePathCallback = null;
        }
    }

    public void restartedView() {
        DisplayLogger.instance().debugLog(true, TAG, "-->restartedView");
        // A normal return reloads location from its cached snapshot, which needs an earlier load;
        // after a file chooser the page is kept and only its current URL is recorded.
        if (!isUploadingImage && !isSelectingFileUpload) {
            loadTurbolinks(location, true);
        } else {
            //get the current url
            if (TurbolinksSession.getDefault(getActivity()).getWebView() != null) {
                location = TurbolinksSession.getDefault(getActivity()).getWebView().getUrl();
            }
            isSelectingFileUpload = false;
        }
    }

    @Override
    public void pageInvalidated() {
    }

    public void switchingTabs() {
        //In case of switching tabs, cancel uploading images
        isUploadingImage = false;
    }

    public void disconnectPusher() {
        //Disconnect Pusher
        WebView webView = TurbolinksSession.getDefault(getActivity()).getWebView();
        if (webView != null) {
            // loadUrl with a javascript: string runs the helper's disconnect script in the current
            // page.
            String javaScriptString = TurbolinksSocialHelper.getDisconnectPusherJSString();
            DisplayLogger.instance().debugLog(true, "**** TLSocialFragment", "disconnectPusher:jsstring->" + javaScriptString);
            TurbolinksSession.getDefault(getActivity()).getWebView().loadUrl(javaScriptString);
        }
    }

    private void createTurbolinksView(String keyString) {
        LinearLayout tlContainerLayout = fragmentView.findViewById(R.id.layout_turbolinks_container);
        // A new key gets a new view, and the old view leaves the container but stays cached; a
        // known key swaps its cached view back in. Keys "following", "chats", "following" create
        // two views and reuse the first.
        TurbolinksView tv = savedTurbolinksViewMap.get(keyString);
        DisplayLogger.instance().debugLog(true, TAG, "createTurbolinksView-->" + tv);
        if (tv == null) {
            //Remove previous turbolinks view
            if (turbolinksView != null) {
                tlContainerLayout.removeView(turbolinksView);
                turbolinksView = null;
            }
            turbolinksView = new TurbolinksView(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            turbolinksView.setLayoutParams(lp);
            tlContainerLayout.addView(turbolinksView);
            setTLViewForTab(keyString, turbolinksView);
        } else {
            //Check if the selected view is different from the previous one
            if (turbolinksView != tv) {
                tlContainerLayout.removeView(turbolinksView);
                turbolinksView = tv;
                // Layout params are reset on each reattach so the view fills the container again.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                turbolinksView.setLayoutParams(lp);
                tlContainerLayout.addView(turbolinksView);
            }
        }
    }

    private void setTLViewForTab(String key, TurbolinksView tlView) {
        savedTurbolinksViewMap.put(key, tlView);
    }

    private String makePlaceholders(int len) {
        StringBuilder sb = new StringBuilder(len * 2 - 1);
        sb.append("?");
        for (int i = 1; i < len; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }

    public void revisitLink() {
        // Does nothing before the first load, when location is still null.
        if (location != null) {
            // revisit URL
            loadTurbolinks(location, false);
        }
    }

    public void setSocialMode(boolean isSocialMode) {
        // Read when the user agent is built in onCreateView and when child screens are opened.
        this.isSocialMode = isSocialMode;
    }

    public void sendPauseWorkout() {
        DisplayLogger.instance().debugLog(true, TAG, "sendPauseWorkout-->");
        // Sending message "pause_workout"
        JSONObject msgDataWrapper = new JSONObject();
        JSONObject messageObj = new JSONObject();
        try {
            messageObj.put("action", "pause_workout");
            messageObj.put("data", "");

            msgDataWrapper.put("to", "content_webview");
            msgDataWrapper.put("body", messageObj);
            final String js = "javascript: postMessage (" +msgDataWrapper + ")";
            TurbolinksSession.getDefault(getActivity()).getWebView().evaluateJavascript(js, null);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendNewToken() {
        DisplayLogger.instance().debugLog(true, TAG, "sendNewToken-->");
        // Sending message "token"
        JSONObject msgDataWrapper = new JSONObject();
        JSONObject messageObj = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // Same envelope with action "use_token"; with a null token, org.json drops the key, so
            // data becomes an empty object.
            dataObject.put("token", UserAccountEngine.getAuthToken());
            messageObj.put("action", "use_token");
            messageObj.put("data", dataObject);

            msgDataWrapper.put("to", "content_webview");
            msgDataWrapper.put("body", messageObj);
            final String js = "javascript: postMessage (" +msgDataWrapper.toString() + ")";
            TurbolinksSession.getDefault(getActivity()).getWebView().evaluateJavascript(js, null);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void refreshPageFrom401Error() {
        String currentURL = location;
        // Needs a "?" in location, which holds for URLs loaded through loadTurbolinks; the path
        // before it is kept and the query is rebuilt.
        Uri uri = Uri.parse(currentURL.substring(0, currentURL.indexOf("?")));
        Uri.Builder b = uri.buildUpon();
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        sanitizer.setAllowUnregisteredParamaters(true);
        // Parameters of any name are kept, with values sanitized only to drop NUL characters.
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.parseUrl(currentURL);
        List<UrlQuerySanitizer.ParameterValuePair> values = sanitizer.getParameterList();
        for (UrlQuerySanitizer.ParameterValuePair pvp : values) {
            // The token parameter takes the current auth token and other parameters are copied in
            // order, e.g. "chats.php?id=5&token=old" becomes "chats.php?id=5&token=new".
            if (pvp.mParameter.equalsIgnoreCase("token")) {
                String authToken = UserAccountEngine.getAuthToken();
                b.appendQueryParameter("token", authToken);
            } else {
                b.appendQueryParameter(pvp.mParameter, pvp.mValue);
            }
        }
        uri = b.build();
        location = uri.toString();
        // Visits directly instead of calling loadTurbolinks, so didRestoreContent is not set and
        // the page loads without the cached snapshot.
        TurbolinksSession.getDefault(getActivity())
                .activity(getActivity())
                .adapter(this)
                .view(turbolinksView)
                .visit(location);
    }

}
