/*
 * Shows a web page through the shared default TurbolinksSession. The URL comes from the
 * "intentUrl" extra, or the social host, and an auth token is added to it. Each "advance" visit to
 * the social host starts a new instance of this activity for a result, so pages stack as
 * activities; a child can answer "next_action"="reload" so the parent revisits savedLocation when
 * it restarts. savedLocation is the shared notion of the current page: visitLocation,
 * visitCompleted and restartView write it, and revisits and notification checks read it. File
 * uploads go through FullscreenWebChromeClient.onShowFileChooser, an optional permission request,
 * openFileUploadChooser and finally onActivityResult, which hands the chosen URIs back to the
 * stored WebView callback.
 */
package com.solberix.tracker.social.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.ImageFileContentProvider;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TurboLinksActivity extends SuperActivity implements TurbolinksAdapter {

    private TurbolinksView turbolinksView;
    private FullscreenWebChromeClient fullscreenWebChromeClient;
    /**
     * Pending WebView file-chooser callback, stored by onShowFileChooser; onActivityResult, a
     * permission denial or a back press answers it and sets it back to null.
     */
    private ValueCallback<Uri[]> imagePathCallback;
    /**
     * Current page URL: set with the token appended by visitLocation, replaced by the WebView URL
     * in visitCompleted, and captured by restartView during an upload; used for revisits and for
     * comparing notification targets.
     */
    private String savedLocation;
    private ValueCallback<Uri> imageBeforeLollipopCallback;
    /**
     * Request code for child instances of this activity; onActivityResult reads their
     * "next_action" extra.
     */
    public final static int TL_ACTIVITY_REQUEST_CODE = 100;
    public static final int LOLI_UPLOAD_FILE_REQUEST_CODE = 1888;
    public static final int UPLOAD_FILE_REQUEST_CODE = 2888;
    private LinearLayout disabledLayout;
    private TextView titleTextView;
    /**
     * "file:" URI of the temporary camera file on API levels below 30; set by getCameraIntent and
     * cleared once the chooser result is handled.
     */
    private String photoPath;
    /**
     * Set when a child returns "next_action"="reload"; onRestart reads it once and clears it
     * before revisiting.
     */
    private boolean reloadContents;
    private static final String INTENT_URL = "intentUrl";
    /**
     * Hidden WebView that loads notification "open_page.php" URLs; it never shows the resulting
     * page itself, because its client redirects every navigation into Turbolinks.
     */
    private WebView otherRequestsWebView;
    /**
     * True from the moment a chosen image is delivered until the next proposed visit, so
     * restartView keeps the page instead of restoring a snapshot.
     */
    private boolean isUploadingImage = false;
    private String TAG = "****TLActivity";
    private final int PERMISSION_EXTERNAL = 13;
    /**
     * Both flags come from the launching intent and are copied into every child intent, so a whole
     * stack of pages shares the same mode.
     */
    private boolean isSocialMode = true;
    private boolean isFromFullscreenPage = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbo_links);

        View topUIView = findViewById(R.id.layout_tl_titlebar);

        // The title bar gets top padding equal to the system-bar inset; returning CONSUMED stops
        // the insets from being dispatched further into that view's children.
        ViewCompat.setOnApplyWindowInsetsListener(topUIView, (v, windowInsets) -> {
            v.setPadding(
                    0,
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top,
                    0,
                    0);
            return WindowInsetsCompat.CONSUMED;
            });

        View bottomUIView = findViewById(R.id.layout_turbolinks_container);
        // The page container gets bottom padding equal to the system-bar inset, so content stays
        // clear of the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(bottomUIView, (v, windowInsets) -> {
            v.setPadding(
                    0,
                    0,
                    0,
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return WindowInsetsCompat.CONSUMED;
        });


        showLogs = true;
        displayLogs("onCreate-->");

        disabledLayout = (LinearLayout) findViewById(R.id.layout_temporary);
        // Returning true consumes every touch the overlay receives; onRestart shows this overlay
        // for 750 ms.
        disabledLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                return true;
            }
        });

        // Missing keys keep the defaults: social mode on, and not opened from a fullscreen page.
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null) {
            if (bundle.containsKey("social_mode")) {
                isSocialMode = bundle.getBoolean("social_mode");
            }
            if (bundle.containsKey("from_fullscreen_page")) {
                isFromFullscreenPage = bundle.getBoolean("from_fullscreen_page");
            }
        }

        titleTextView = (TextView) findViewById(R.id.textview_tl_title);

        otherRequestsWebView = (WebView) findViewById(R.id.webview_requests);
        // Handles the hidden WebView that notification URLs are loaded into.
        otherRequestsWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                displayLogs("otherRequestsWebView:onPageFinished->" + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Each URL this WebView tries to load becomes a Turbolinks "advance" proposal;
            // visitProposedToLocationWithAction then decides where it opens. Returning true stops
            // the hidden WebView from loading it itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                displayLogs("otherRequestsWebView: shouldOverrideUrlLoading-->" + url);
                TurbolinksSession.getDefault(TurboLinksActivity.this)
                        .activity(TurboLinksActivity.this)
                        .adapter(TurboLinksActivity.this)
                        .view(turbolinksView)
                        .visitProposedToLocationWithAction(url, "advance");
                return true;
            }
        });

        turbolinksView = (TurbolinksView) findViewById(R.id.turbolinks_view);
        fullscreenWebChromeClient = new FullscreenWebChromeClient();
        // The session is the shared default, so these WebView settings apply to every instance of
        // this activity.
        WebView webView = TurbolinksSession.getDefault(this).getWebView();
        if (webView != null) {
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        showLogs = true;
        // The extra set by visitProposedToLocationWithAction takes priority; the first screen of a
        // stack falls back to the social host root.
        String url = getIntent().getStringExtra(INTENT_URL) != null
                ? getIntent().getStringExtra(INTENT_URL)
                : CommonUtils.getWebSocialUrlHost();

        displayLogs("oncreate: allowing visit");
        visitLocation(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();

        // The WebView is shared, so the resumed instance claims the chrome client; this makes
        // file-chooser and fullscreen callbacks land in this instance's fields.
        TurbolinksSession.getDefault(this).getWebView().setWebChromeClient(fullscreenWebChromeClient);

        // Registered here and unregistered in onPause, so only the foreground instance reacts to
        // "GoBackPreviousPageNotification" and closes itself.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                goBackPreviousPageReceiver, new IntentFilter("GoBackPreviousPageNotification"));

        showLogs = true;
        // Only the first tapped-notification flag that is set gets handled. Each flag is cleared
        // before processing, so a later resume does not replay it.
        if (!isFromFullscreenPage) {
            if (NotificationsUtils.isSocialNotificationTapped()) {
                NotificationsUtils.setIsSocialNotificationTapped(false);
                processNotificationEvent();
            } else if (RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped()) {
                RemoteNotificationUtil.getInstance().setIsHealthNotificationTapped(false);
                processNotificationEvent();
            } else if (RemoteNotificationUtil.getInstance().isHealthCommunityNotificationTapped()) {
                RemoteNotificationUtil.getInstance().setHealthCommunityNotificationTapped(false);
                processHealthCommunityNotificationEvent();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goBackPreviousPageReceiver);
    }

    @Override

    protected void onRestart() {
        super.onRestart();

        // onStart records each starting instance as top-most, and onRestart runs before onStart.
        // If another instance is still recorded here, this one is coming back from a child page:
        // it reloads if asked to, otherwise it restores.
        if (ApplicationPeriodTrackerLite.getTopMostSocialActivity() != this) {
            if (this.reloadContents) {
                displayLogs("reloadContents");
                this.reloadContents = false;
                this.revisitLink();
            } else {
                displayLogs("restore");
                this.restartView();
            }
        } else {
            // Returning from a non-social screen, such as the image chooser: the touch-blocking
            // overlay shows briefly and then hides itself.
            this.disabledLayout.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    disabledLayout.setVisibility(View.GONE);
                }
            }, 750);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ApplicationPeriodTrackerLite.setTopMostSocialActivity(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs only when the application's open-activity counter reads 0. In health mode the
        // workout page is paused first; in both modes the heartbeat task is stopped and the push
        // connection is closed.
        if (ApplicationPeriodTrackerLite.getOpenActivities() == 0) {
            if (!isSocialMode) {
                sendPauseWorkout();
            }
            TurboLinksSocialActivity.stopHeartBeatRepeatingTask();
            disconnectPusher();
        }
    }

    @Override
    protected void applySkin() {

        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_tl_titlebar);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Child-page result: reloadContents is reset, then set again only if the extras say
        // "reload" (case-insensitive). The early return keeps this result away from the chooser
        // handling below.
        if (requestCode == TL_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
            displayLogs("onActivityResult->TL_ACTIVITY_REQUEST_CODE");
            this.reloadContents = false;
            if (data == null || data.getExtras() == null) {
                return;
            }
            String action = data.getExtras().getString("next_action");
            if (action != null && action.equalsIgnoreCase("reload")) {
                this.reloadContents = true;
            }
            return;
        }

        // Beyond this point only the image chooser result matters; any other request code, such as
        // 1000 from the settings screen, is ignored.
        if (!(requestCode == LOLI_UPLOAD_FILE_REQUEST_CODE)) {
            return;
        }
        if (resultCode == RESULT_OK) {
            if (this.imagePathCallback != null) {
                Uri[] selectedUri = null;
                // Null data means the camera wrote to its EXTRA_OUTPUT target. On API 30 and above
                // the image is looked for as "selectedNewImage.jpg" in the app files dir; below
                // that, photoPath from getCameraIntent is used.
                if (data == null) {
                    // Photo capture
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        File file = new File(getFilesDir(), "selectedNewImage.jpg");
                        if (file.exists()) {
                            Uri capturedImageUri = Uri.fromFile(file);
                            selectedUri = new Uri[]{capturedImageUri};
                        }
                    } else {
                        if (this.photoPath != null) {
                            selectedUri = new Uri[]{Uri.parse(this.photoPath)};
                        }
                    }

                } else {
                    // A gallery pick carries a data string. Without one, photoPath is tried, then
                    // the files-dir image; if none exists, selectedUri stays null.
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        // Image from Gallery
                        selectedUri = new Uri[]{Uri.parse(dataString)};
                    } else if (this.photoPath != null) {
                        selectedUri = new Uri[]{Uri.parse(this.photoPath)};
                    } else {
                        File file = new File(getFilesDir(), "selectedNewImage.jpg");
                        if (file.exists()) {
                            Uri capturedImageUri = Uri.fromFile(file);
                            selectedUri = new Uri[]{capturedImageUri};
                        }

                    }
                }
                // Marks an upload in progress, so a restart during the upload saves the URL rather
                // than restoring a cached snapshot.
                this.isUploadingImage = true;

                // A null selectedUri reaches the page as no selection, the same as a cancel.
                this.imagePathCallback.onReceiveValue(selectedUri);
                this.imagePathCallback = null;
                photoPath = null;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Answering with null ends the WebView's file request, so the page can ask again
            // later; result codes other than OK and CANCELED leave the callback pending.
            if (this.imagePathCallback != null) {
                this.imagePathCallback.onReceiveValue(null);
            }
            this.imagePathCallback = null;
            photoPath = null;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage permission result for a chooser request from onShowFileChooser: if granted, the
        // chooser opens; otherwise the page receives no file.
        if (requestCode == PERMISSION_EXTERNAL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFileUploadChooser();
            } else {
                this.imagePathCallback.onReceiveValue(null);
                this.imagePathCallback = null;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Any pending file request is answered before leaving, and savedLocation is cleared.
        if (this.imagePathCallback != null) {
            this.imagePathCallback.onReceiveValue(null);
            this.imagePathCallback = null;
        }
        savedLocation = null;
        super.onBackPressed();
    }

    public void homeClick(View view){
        onBackPressed();
    }

    /**
     * Sends the disconnect script from TurbolinksSocialHelper through loadUrl on the shared
     * WebView, if one exists.
     */
    private void disconnectPusher() {

        if (TurbolinksSession.getDefault(this).getWebView() != null) {

            String jsString = TurbolinksSocialHelper.getDisconnectPusherJSString();
            DisplayLogger.instance().debugLog(true,"**** TLSocialFragment", "disconnectPusher:jsstring->"+jsString);

            TurbolinksSession.getDefault(this).getWebView().loadUrl(jsString);
        }
    }

    /**
     * Puts fullscreen web content, such as video, over the whole window. The view is added to the
     * decor view and the system bars are hidden; on hide, the view is removed and the saved UI
     * visibility is put back.
     */
    public class FullscreenWebChromeClient extends WebChromeClient {
        /**
         * Layout-stable, hidden navigation, fullscreen and immersive flags, combined so that both
         * bars are hidden while the content fills the screen.
         */
        private static final int FULL_SCREEN_SETTING = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE;
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalSystemUiVisibility;

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            this.mCustomView = null;
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second show request while a view is already shown only hides the current one; the
            // new view is not added.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            this.mCustomViewCallback = callback;
            // The current visibility is saved before it changes, so onHideCustomView can restore
            // it exactly.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            // The callback is stored before any branch, so permission handling and
            // onActivityResult can answer it later.
            imagePathCallback = filePathCallback;

            // On API 30 and above no storage permission is checked. Below that, both read and
            // write must already be granted; otherwise a request for write permission goes out
            // with a rationale, and onRequestPermissionsResult continues the flow.
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                openFileUploadChooser();
            } else {
                if (CommonUtils.isReadExternalPermissionGranted(TurboLinksActivity.this) &&
                        CommonUtils.isWriteExternalPermissionGranted(TurboLinksActivity.this)) {
                    openFileUploadChooser();
                } else {
                    CommonUtils.showPermissionRequest(TurboLinksActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_EXTERNAL,
                            getString(R.string.open_gallery_rationale_text));
                }
            }

            // Returning true tells the WebView the request is handled and that the stored callback
            // will be called.
            return true;
        }
    }

    private void openFileUploadChooser() {
        Intent getCameraIntent;
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        getCameraIntent = getCameraIntent();
        Intent[] intentArray;
        if(getCameraIntent != null) {
            intentArray = new Intent[]{getCameraIntent};
        }else{
            intentArray = new Intent[0];
        }

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, galleryIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        startActivityForResult(chooserIntent, LOLI_UPLOAD_FILE_REQUEST_CODE);
    }

    /**
     * createTempFile adds generated characters between the "PT_temp_social" prefix and ".jpg", so
     * each call gives a new file in the app's external pictures dir.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "PT_temp_social";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Returns null when there is no camera hardware, or when the temp file cannot be created below
     * API 30. On API 30 and above the output goes to ImageFileContentProvider.CONTENT_URI. Below
     * that, the output is the temp file, and its "file:" path is kept in photoPath for
     * onActivityResult; if no camera app resolves, the intent is returned without an output
     * target.
     */
    private Intent getCameraIntent() {
        Intent cameraIntent = null;
        if (CommonUtils.hasCameraHardware(this)) {

            if (android.os.Build.VERSION.SDK_INT >= 30) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "captured_image.jpg");
                cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageFileContentProvider.CONTENT_URI);
            } else {

                cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                    File imageFile = null;
                    try {
                        imageFile = createImageFile();
                        cameraIntent.putExtra("PhotoPath", photoPath);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    if (imageFile == null) {
                        return null;
                    } else {
                        photoPath = "file:" + imageFile.getAbsolutePath();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                    }
                }
            }
        }
        return cameraIntent;
    }

    /**
     * 401 is only logged. Every other code reaches showErrorMessage.
     */
    private void handleError(int errorCode) {
        if (errorCode == 401) {
            displayLogs("handleError-->"+errorCode);
        } else {
            displayLogs("showErrorMessage-->"+errorCode);
            showErrorMessage(errorCode);
        }
    }

    /**
     * While an upload is in progress, only the current URL is recorded, so the page and its form
     * state are not reloaded. Otherwise savedLocation is revisited from the cached snapshot.
     */
    private void restartView() {

        if (this.isUploadingImage) {
            if (TurbolinksSession.getDefault(this).getWebView() != null) {
                savedLocation = TurbolinksSession.getDefault(this).getWebView().getUrl();
            }
        } else {
            this.visitLocationWithRestore();
        }
    }

    /**
     * No connection wins over any code. After that come 404, then 401, and then a generic message
     * with an empty title: for example, code 500 shows the error string followed by " 500".
     */
    private void showErrorMessage(int errorCode) {

        if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
            this.showAlertDialogWithOKButton(getString(R.string.error), getString(R.string.no_internet_text));
        } else if (errorCode == 404) {
            this.showAlertDialogWithOKButton(getString(R.string.error), getString(R.string.social_404_error));
        } else if (errorCode == 401) {
            this.showAlertDialogWithOKButton(getString(R.string.error), getString(R.string.social_401_error));
        } else {
            this.showAlertDialogWithOKButton("", getString(R.string.error) + " " + errorCode);
        }
    }

    private void showAlertDialogWithOKButton(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.button_ok), null);
        AlertDialog alertDialog = builder.create();
        // Any exception from show() is ignored, so the dialog just does not appear.
        try {
            alertDialog.show();
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing if savedLocation is null; visitLocation adds the token again.
     */
    private void revisitLink() {
        displayLogs("revisitLink");
        if (savedLocation != null) {
            displayLogs("revisitLink: savedLocation-->" + savedLocation);
            this.visitLocation(savedLocation);
        }
    }

    /**
     * The URL is rebuilt by TurbolinksSocialHelper.uriBuilderWithoutToken and then gets "token"
     * set to the current auth token; that full URL becomes savedLocation and is visited in this
     * activity's TurbolinksView.
     */
    private void visitLocation(String url) {

        Uri.Builder uriBuilder = TurbolinksSocialHelper.uriBuilderWithoutToken(Uri.parse(url));
        uriBuilder.appendQueryParameter("token", UserAccountEngine.getAuthToken());
        savedLocation = uriBuilder.build().toString();

        displayLogs("visitLocation->" + url);

        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);
    }

    /**
     * Visits savedLocation, asking Turbolinks to show its cached snapshot of the page if it has
     * one.
     */
    private void visitLocationWithRestore() {
        TurbolinksSession.getDefault(this)
            .activity(this)
            .adapter(this)
            .restoreWithCachedSnapshot(true)
            .view(turbolinksView)
            .visit(savedLocation);
    }

    /**
     * In social mode, the notification data is compared with savedLocation; only a different
     * target loads "open_page.php" with the notification query in the hidden WebView. That
     * WebView's redirect then becomes an "advance" proposal. The social FCM data is cleared either
     * way.
     */
    private void processNotificationEvent() {

        if (isSocialMode) {
            displayLogs("processNotificationEvent socialMode");
            Map<String, String> dataMap = NotificationsUtils.getSocialNotificationData();
            boolean isSameURL = TurbolinksSocialHelper.isCurrentLocationShowingNotification(dataMap, savedLocation);

            if (!isSameURL) {
                String webUrlString = CommonUtils.getWebSocialUrlStringWithMethod("open_page.php");
                String queryString = TurbolinksSocialHelper.getQueryParametersForNotificationVisit(dataMap);
                String finalURLRequest = TurbolinksSocialHelper.urlStringByAddingQueryString(webUrlString, queryString);
                otherRequestsWebView.loadUrl(finalURLRequest);
            }

            NotificationsUtils.clearFCMObject();

        } else {
            displayLogs("processNotificationEvent healthMode");
            // In health mode, only a notification with a challenge_id is acted on and cleared;
            // without one, the health FCM data stays.
            Object challengeId = RemoteNotificationUtil.getInstance().getHealthFCMDataDetail("challenge_id");
            if (challengeId != null) {
                String challenge_id = challengeId.toString();
                // For example, a challenge_id of 42 gives "challenge_id=42", which is added to the
                // "challenge.php" URL.
                String queryString = String.format(Locale.getDefault(), "challenge_id=%s", challenge_id);
                String webUrlString = CommonUtils.getWebSocialUrlStringWithMethod("challenge.php");
                String finalURLRequest = TurbolinksSocialHelper.urlStringByAddingQueryString(webUrlString,queryString );
                // The comparison ignores case. A matching URL means the challenge is already on
                // screen, so no visit is proposed.
                if (!finalURLRequest.equalsIgnoreCase(savedLocation)) {
                    TurbolinksSession.getDefault(this).activity(this)
                            .adapter(this)
                            .view(turbolinksView)
                            .visitProposedToLocationWithAction(finalURLRequest, "advance");
                }
                RemoteNotificationUtil.getInstance().clearHealthFCMObject();
            }
        }
    }

    /**
     * Loads "open_page.php" with the community notification's query in the hidden WebView, which
     * turns the resulting navigation into a Turbolinks proposal; the community FCM data is then
     * cleared.
     */
    private void processHealthCommunityNotificationEvent() {
        displayLogs("processHealthCommunityNotificationEvent");

        String webUrlString = CommonUtils.getWebSocialUrlStringWithMethod("open_page.php");
        String queryString = RemoteNotificationUtil.getInstance().getQueryParametersFromCommunityNotification();
        String finalURLRequest = TurbolinksSocialHelper.urlStringByAddingQueryString(webUrlString, queryString);

        otherRequestsWebView.loadUrl(finalURLRequest);

        RemoteNotificationUtil.getInstance().clearHealthCommunityFCMObject();
    }

    /**
     * Posts {"to":"content_webview","body":{"action":"pause_workout","data":""}} to the page
     * through postMessage in the shared WebView.
     */
    private void sendPauseWorkout() {
        displayLogs("sendPauseWorkout");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "pause_workout");
            jsonObject.put("data", "");

            JSONObject eventJsonObject = new JSONObject();
            eventJsonObject.put("to", "content_webview");
            eventJsonObject.put("body", jsonObject);

            String eventString = "javascript: postMessage (" + eventJsonObject + ")";

            TurbolinksSession.getDefault(this).getWebView().evaluateJavascript(eventString, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The broadcast intent becomes this activity's result, so the parent's onActivityResult can
     * read "next_action" from its extras; onBackPressed then closes this screen.
     */
    private void processPreviousPageMessage(Intent intent) {
        displayLogs("processPreviousPageMessage");
        setResult(Activity.RESULT_OK, intent);
        this.onBackPressed();
    }

    private final BroadcastReceiver goBackPreviousPageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLogs("goBackPreviousPageReceiver->onReceive");
            processPreviousPageMessage(intent);
        }
    };

    @Override
    public void onPageFinished() {
        DisplayLogger.instance().debugLog(true,TAG, "onPageFinished-->");
    }

    /**
     * WebView load errors and HTTP status failures both go through handleError.
     */
    @Override
    public void onReceivedError(int errorCode) {
        displayLogs("onReceivedError");
        handleError(errorCode);
    }

    @Override
    public void pageInvalidated() {
        DisplayLogger.instance().debugLog(true,TAG, "pageInvalidated-->");
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        DisplayLogger.instance().debugLog(true,TAG, "requestFailedWithStatusCode-->"+statusCode);
        handleError(statusCode);
    }

    /**
     * The title bar takes the page title, and savedLocation takes the URL the WebView actually
     * ended on.
     */
    @Override
    public void visitCompleted() {
        WebView webView = TurbolinksSession.getDefault(this).getWebView();
        if (webView != null) {
            String title = webView.getTitle();
            if (this.titleTextView != null) {
                this.titleTextView.setText(title);
            }

            savedLocation = webView.getUrl();
            DisplayLogger.instance().debugLog(true,TAG, "visitCompleted-->"+savedLocation);
        }
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {

        DisplayLogger.instance().debugLog(true,TAG, "visitProposedToLocationWithAction-->"+location);
        DisplayLogger.instance().debugLog(true,TAG, "visitProposedToLocationWithAction-->"+action);
        if (location.startsWith(CommonUtils.getWebSocialUrlHost())) {
            if (action.equalsIgnoreCase("advance")) {
                // The child gets the target URL plus both mode flags, so it behaves like its
                // parent; TL_ACTIVITY_REQUEST_CODE lets it ask for a reload when it returns.
                Intent intent = new Intent(this, TurboLinksActivity.class);
                intent.putExtra("social_mode", isSocialMode);
                intent.putExtra(INTENT_URL, location);
                intent.putExtra("from_fullscreen_page", isFromFullscreenPage);
                startActivityForResult(intent, TurboLinksActivity.TL_ACTIVITY_REQUEST_CODE);
            } else {
                if (action.equalsIgnoreCase("replace")) {
                    this.visitLocation(location);
                }
            }
        } else if (location.contains("community-guidelines" )){
            Intent intent = new Intent(this, ActivityCommunityGuidelines.class);
            startActivity(intent);
        } else if(location.equalsIgnoreCase("ptracker://open_push_settings")){
            String name = CommonUtils.getAppSpecificPackageName();

            Intent appSettingsIntent = new Intent();
            try {
                // Opens this app's system details page. An ActivityNotFoundException is only
                // printed, and request code 1000 is not handled in onActivityResult.
                appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + name);
                appSettingsIntent.setData(uri);
                startActivityForResult(appSettingsIntent, 1000);
            }
            catch (ActivityNotFoundException activityNotFoundException){
                activityNotFoundException.printStackTrace();
            }
        } else if(location.equalsIgnoreCase("ptracker://join_patron")){
            Intent intent = new Intent(this, JoinPatronActivity.class);
            String url = PatronSubscriptionEngine.getJoinPatronURL("settings");
            intent.putExtra("join_patron_url",url);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, CommonWebViewActivity.class);
            intent.putExtra("external_url", location);
            startActivity(intent);
        }
        // Any proposal ends an upload session, so the next restart restores the page normally.
        this.isUploadingImage = false;
    }
}
