/*
 * Shows a trying-to-conceive chart in a WebView and lets the user change the charted period,
 * compare two periods, move the coverline and share the chart as an image. After the page at
 * TTCManager.TTC_CHART_HTML_URL finishes loading, selectedPeriods, the notes built by getTTCParams
 * and an options object are passed to TTCModule.load_chart; the shouldRefresh flag decides when
 * refreshChart reloads that page. Sharing is a chain: the JavaScript image count arrives through
 * the local broadcast handled by imageCountReceiver, every image is then requested, and each image
 * arrives through didChartImageLoadedReceiver. stitchImage joins the images side by side, and
 * shareChart either sends the result by email or hands it to AddNewPostManager for a social post.
 * Ads and lock icons follow the patron subscription state, which is refreshed through broadcasts
 * registered in onResume.
 */
package com.solberix.tracker.ttc.chart;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewAssetLoader;

import com.amazonaws.util.json.JSONException;
import com.amazonaws.util.json.JSONObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.ttc.other.TTCOvulationsUpdateManager;
import com.solberix.tracker.ttc.other.TTCWebView;
import com.solberix.tracker.utils.AddNewPostManager;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.CustomNumberPickerFragment;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.SocialUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

public class ActivityTTCChart extends SuperActivity
{
    /**
     * Request code passed to showPermissionRequest and matched in onRequestPermissionsResult to
     * reopen the share sheet once the permission is granted.
     */
    private static final int PERMISSION_EXTERNAL = 10;
    /**
     * Gates refreshChart: the WebView page is reloaded only while this is true, and refreshChart
     * resets it, so screens that leave it false (the key screen, the share sheet) come back
     * without a reload.
     */
    private boolean shouldRefresh;
    private TextView selectedPeriodTextView;
    private TextView prevPeriodTextView;
    private TextView nextPeriodTextView;
    /**
     * Start periods from the database, read once in onCreate; selectedPeriodIndex indexes it, and
     * "previous" moves to a higher index.
     */
    private ArrayList<Periods> list;
    private CustomNumberPickerFragment pickerFragment;
    /**
     * Position in list of the single charted period; changed by the arrows and by the picker, and
     * kept in range only because the arrow at each end is hidden.
     */
    private int selectedPeriodIndex;
    private View shareView;
    private boolean isShareViewShown;
    private TTCWebView ttcWebView;
    /**
     * Number of chart images expected for the current share, taken from imageCountReceiver; sizes
     * imageDataContainer and ends the collection in saveImageData.
     */
    private int imageCount;
    private String[] imageDataContainer;
    /**
     * Next free slot in imageDataContainer; reset to 0 by refreshChartVariables before each batch
     * of requests.
     */
    private int pageNumber;
    private AddNewPostManager newPostManager;
    private boolean sharingToSocial;
    private View loadingView;
    /**
     * Share target picked on the share sheet: 0 for email, 1 for the social post; stitchImage
     * squares the image only for 1, and shareChart branches on it.
     */
    private int selectedIndex;
    private String ttcPostMessage;
    /**
     * Dates as yyyymmdd ints; one entry draws a single cycle (coverline can be moved), two entries
     * draw compare mode with the arrows hidden and the picker disabled.
     */
    private ArrayList<Integer> selectedPeriods;
    private final boolean enableLogger = true;

    /**
     * Holds the activity only through a WeakReference, so the remove-ads view that keeps this
     * handler does not keep a finished activity alive; every message opens the join patron page,
     * whatever its contents.
     */
    private static class ClickHandler extends Handler
    {
        WeakReference<ActivityTTCChart> parentReference;

        public ClickHandler(ActivityTTCChart parentReference)
        {
            this.parentReference = new WeakReference<>(parentReference);
        }

        @Override
        public void handleMessage(Message msg)
        {
            ActivityTTCChart parentActivity = this.parentReference.get();
            if(parentActivity != null)
            {
                parentActivity.loadJoinPatronPage();
            }
        }
    }
    private final ClickHandler clickHandler;

    /**
     * The handler is built in the constructor so it already exists when processAdView passes it to
     * the remove-ads view.
     */
    public ActivityTTCChart() {
        super();
        this.clickHandler = new ClickHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ttc_chart);

        // set the padding based on the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_chart_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_chart), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, insets.bottom);

            // The share options container is padded from this same listener, so it gets its bottom
            // inset only when layout_ttc_chart receives insets.
            View shareViewContainer = findViewById(R.id.layout_chart_share_container);
            shareViewContainer.setPadding(0, 0, 0, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.include_ads), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Outside deluxe mode the compare row is shown, and the social share row only when the
        // language is English; in deluxe mode social sharing is always shown and the compare row
        // keeps its layout visibility.
        if(!ApplicationPeriodTrackerLite.isDeluxeMode()) {
            this.findViewById(R.id.include_compare_separator).setVisibility(View.VISIBLE);
            this.findViewById(R.id.layout_compare).setVisibility(View.VISIBLE);

            if (CommonUtils.isLanguageEnglish()) {
                this.findViewById(R.id.layout_share_social_container).setVisibility(View.VISIBLE);
                this.findViewById(R.id.include_share_social_separator).setVisibility(View.VISIBLE);
            } else {
                this.findViewById(R.id.layout_share_social_container).setVisibility(View.GONE);
                this.findViewById(R.id.include_share_social_separator).setVisibility(View.GONE);
            }
        } else {
            this.findViewById(R.id.layout_share_social_container).setVisibility(View.VISIBLE);
            this.findViewById(R.id.include_share_social_separator).setVisibility(View.VISIBLE);
        }

        selectedPeriodIndex = 0;
        shouldRefresh = true;
        selectedPeriods = new ArrayList<>();
        sharingToSocial = false;
        isShareViewShown = false;
        // The list is read once here; periods added later are not picked up until the activity is
        // created again.
        list = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsDesc();


        selectedPeriodTextView = findViewById(R.id.textview_ttc_chart_periods_charted);
        prevPeriodTextView = findViewById(R.id.textview_prev_period);
        nextPeriodTextView = findViewById(R.id.textview_next_period);
        int color = SkinHelper.getSelectedThemeSkinColor();
        selectedPeriodTextView.setTextColor(color);
        prevPeriodTextView.setTextColor(color);
        nextPeriodTextView.setTextColor(color);

        // Starts with the last pregnancy-related start period when one exists; otherwise
        // selectedPeriods stays empty and updateDateForCharting leaves the period text as it is.
        Periods pregPeriod = ApplicationPeriodTrackerLite.getDatabaseUtilities().getLastStartPregPeriod();
        if(pregPeriod != null){
            selectedPeriods.add(pregPeriod.getYyyymmdd());
        }

        ttcWebView = (TTCWebView) findViewById(R.id.webview_ttc);
        // Returning false leaves every touch to the WebView's own handling.
        ttcWebView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Serves URLs under /assets/ from the app's assets; both shouldInterceptRequest overloads
        // go through this loader, so the string-URL callback behaves the same as the request-based
        // one.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        ttcWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                return assetLoader.shouldInterceptRequest(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart","url->" + url);

                DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart","TTCManager.TTC_CHART_HTML_URL->" + TTCManager.TTC_CHART_HTML_URL);
                // Only the chart page triggers load_chart; any other page that finishes loading in
                // this WebView is ignored.
                if(url.equalsIgnoreCase(TTCManager.TTC_CHART_HTML_URL)) {
                    String params = getTTCParams();

                    JSONObject options = new JSONObject();
                    try {
                        options.put("platform", "android");
                        options.put("kind", "ttc");
                        // Two or more selected periods, for example 20230101 and 20230201, select
                        // "compare"; a single period selects "continuous".
                        options.put("mode", selectedPeriods.size() >= 2 ? "compare" : "continuous");
                        options.put("start_chart_on", 0);
                        options.put("fixed_height", false);
                    } catch (JSONException e)  {e.printStackTrace();}

                    Object[] args = {selectedPeriods, params, options};
                    ttcWebView.runJavascriptFunction("TTCModule.load_chart", args);
                }
            }
        });

        loadingView = findViewById(R.id.include_loading_ttc_chart);
        // Black at alpha 200 of 255 dims the chart while the share images are collected.
        loadingView.setBackgroundColor(Color.argb(200, 0, 0, 0));
        // Returning true consumes every touch, so the controls under the loading overlay cannot be
        // used until it is hidden.
        loadingView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        shareView = findViewById(R.id.layout_chart_share_options);

        // These two receivers are registered here and removed in onDestroy, so image responses are
        // still handled while the activity is paused, unlike the patron receivers registered in
        // onResume.
        LocalBroadcastManager.getInstance(this).registerReceiver(didChartImageLoadedReceiver, new IntentFilter("TTCChartImageLoaded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(imageCountReceiver, new IntentFilter("TTCChartImageCount"));
    }

    @Override
    protected void onResume()
    {
        // Runs after onActivityResult, so a comparison picked there is already in selectedPeriods
        // when the text and chart are refreshed below.
        super.onResume();
        applySkin();

        updateNextPrevArrows();

        TextView bubbleText = (TextView) findViewById(R.id.textview_ttc_chart_bubble_msg);
        if (TTCManager.shouldDisplayHomepageTips()) {
            bubbleText.setText(TTCManager.getBubbleText());
            bubbleText.setVisibility(View.VISIBLE);
        } else {
            bubbleText.setVisibility(View.GONE);
        }

        View moveContainer = findViewById(R.id.layout_ttc_chart_move_container);
        TextView moveTextView = (TextView) findViewById(R.id.textview_ttc_chart_move);
        // Moving the coverline is allowed only when exactly one period is charted; otherwise the
        // row is greyed out and does not take clicks.
        if(isCoverlineEnabled()) {
            moveContainer.setClickable(true);
            moveTextView.setTextColor(Color.BLACK);
        } else {
            moveContainer.setClickable(false);
            moveTextView.setTextColor(Color.LTGRAY);
        }
        moveContainer.invalidate();
        moveTextView.invalidate();

        updateInternetConnectionStatus();
        updateDateForCharting();
        setSelectedPeriodTextViewClickStatus();
        // Reloads the page only if shouldRefresh was set, for example by a compare result or after
        // the coverline screen.
        refreshChart();

        // sharingToSocial is set by shareChart's social branch, so returning here continues the
        // post, or drops it if the last attempt failed.
        if(sharingToSocial)
        {
            attemptToPostToSocial();
        }

        updateRowsWithLock();

        // Load ads if it should
        if(ApplicationPeriodTrackerLite.shouldLoadAds()) {
            processAdView();
            DFPAdViewHelper.getSharedInstance().resumeAdView(this.adView);
        }

        // Registered only for the lite app outside app mode 2; onPause checks the same condition,
        // so each registration is paired with one unregistration.
        if (ApplicationPeriodTrackerLite.isLite() && 
                ApplicationPeriodTrackerLite.getAppMode() != 2) {
            LocalBroadcastManager.getInstance(this).registerReceiver(this.userStateChangeReceiver,
                    new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
            LocalBroadcastManager.getInstance(this).registerReceiver(this.patronPurchaseResultReceiver,
                    new IntentFilter("PatronPurchaseFinishBroadcast"));
        }
    }

    @Override
    public void onPause()
    {
        DFPAdViewHelper.getSharedInstance().pauseAdView(this.adView);

        if(ApplicationPeriodTrackerLite.getAppMode() != 2 &&
            ApplicationPeriodTrackerLite.isLite()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.userStateChangeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.patronPurchaseResultReceiver);
        }
        
        super.onPause();
    }

    @Override
    protected void applySkin()
    {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        View root = findViewById(R.id.root);
        root.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        setBackgroundById(R.id.layout_ttc_chart_titlebar);
        setBackgroundById(R.id.button_ttc_chart_back);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Compare screen result: the two chosen dates replace the selection and are ordered by
        // sortDates before onResume reloads the chart.
        if(requestCode == 1001
                && resultCode == 1002) {
            shouldRefresh = true;
            selectedPeriods = data.getExtras().getIntegerArrayList("selected_period_charted");

            sortDates();

        } else if(resultCode == 2000 && requestCode == 6000) {
            // The social group picked for the pending post is passed to the post manager.
            SocialGroup group = (SocialGroup) data.getExtras().get("selected_social_group");
            newPostManager.setGroupParam(group);

        } else if(resultCode == 10000) {
            DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart","cancel sharing");
            sharingToSocial = false;
            SocialUtility.croppedBitmap = null;
            newPostManager.resetParams();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(newPostManager != null) {
            // newPostManager is created only when a chart is shared to social, so it may still be
            // null here.
            newPostManager.resetParams();
        }

        // Be sure change the following code whenever different chart is used
        LocalBroadcastManager.getInstance(this).unregisterReceiver(didChartImageLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(imageCountReceiver);

        // Destroy any ads on this page
        if(DFPAdViewHelper.getSharedInstance().performDestroyAdView(this.adView)) {
            this.adView = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open share sheet and only leaves the screen when no sheet is shown.
        if(isShareViewShown)
        {
            hideShareView();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch(requestCode)
        {
            case PERMISSION_EXTERNAL:
            {
                // A denied or empty result does nothing; the user has to tap share again.
                if(grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    attemptToShareChart();
                }
            }
            break;
        }
    }

    public void homeClick(View view)
    {
        // Deletes the last shared screenshot before leaving the screen.
        cleanupScreenshot();

        onBackPressed();
    }

    public void onClickMoveCoverline(View view)
    {
        // Requires exactly one selected period, which also guarantees that get(0) below exists.
        if(! isCoverlineEnabled()) {
            return ;
        }

        Intent intent = new Intent(this, ActivityTTCChartSettingsMoveCoverline.class);
        intent.putExtra("selected_period", selectedPeriods.get(0));
        startActivity(intent);

        // Setting the flag makes onResume reload the chart when the coverline screen returns.
        shouldRefresh = true;
    }

    public void onClickCompare(View view)
    {
        // Patrons get the compare screen, whose result comes back through request code 1001;
        // everyone else is sent to the join patron page with source "ttc_chart".
        if(PatronSubscriptionEngine.isPatronSubscriber()) {
            Intent intent = new Intent(this, ActivityTTCChartSettingsCompare.class);
            intent.putExtra("selected_period_charted", selectedPeriods);
            startActivityForResult(intent, 1001);

        } else {
            Intent intent = new Intent(this, JoinPatronActivity.class);
            intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ttc_chart"));
            startActivity(intent);
        }
    }

    public void onClickShare(View view)
    {
        // Lite users without a patron subscription are sent to the join page instead of the share
        // sheet.
        if(ApplicationPeriodTrackerLite.isLite() &&
                !PatronSubscriptionEngine.isPatronSubscriber()) {
            loadJoinPatronPage();
        } else {
            // From Android 11 no storage permission is checked; below it, both read and write must
            // already be granted, and otherwise only the write permission is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    attemptToShareChart();
            } else if(CommonUtils.isWriteExternalPermissionGranted(this) && CommonUtils.isReadExternalPermissionGranted(this)) {
                attemptToShareChart();
            } else {
                CommonUtils.showPermissionRequest(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        PERMISSION_EXTERNAL,
                        getString(R.string.open_gallery_rationale_text));
            }
        }
    }

    public void onClickKey(View view)
    {
        startActivity(new Intent(this, ActivityTTCChartSettingsKey.class));
        // Cleared so the chart is not reloaded when the key screen returns.
        shouldRefresh = false;
    }

    /**
     * Email sharing: records target 0, blocks the screen with the loading overlay and asks the
     * page for its image count; imageCountReceiver continues the chain.
     */
    public void onClickShareEmail(View view)
    {
        hideShareView();
        selectedIndex = 0;
        loadingView.setVisibility(View.VISIBLE);
        getChartImageCount();
    }

    /**
     * Same chain as email sharing but with target 1, which makes stitchImage square the image for
     * a social post.
     */
    public void onClickShareSocial(View view)
    {
        hideShareView();
        selectedIndex = 1;
        loadingView.setVisibility(View.VISIBLE);
        getChartImageCount();
    }

    public void onClickShareCancel(View view)
    {
        hideShareView();
    }

    public void onClickPreviousPeriod(View view)
    {
        // A higher index is an earlier period; updateNextPrevArrows hides this arrow at the last
        // index, so the index cannot run past the list.
        selectedPeriodIndex++;
        updatePeriodCharted();
        updateNextPrevArrows();
        shouldRefresh = true;
        refreshChart();
    }

    public void onClickPeriod(View view)
    {
        showDatePicker();
    }

    public void onClickNextPeriod(View view)
    {
        // Moves toward index 0; the next arrow is hidden at index 0, so the index never goes
        // negative through this path.
        selectedPeriodIndex--;
        updatePeriodCharted();
        updateNextPrevArrows();
        shouldRefresh = true;
        refreshChart();
    }

    /**
     * Checks run in order: one period or compare mode hides both arrows, which also covers a
     * one-item list where index 0 is both ends. For a list of 3, index 0 shows only previous,
     * index 2 shows only next and index 1 shows both.
     */
    private void updateNextPrevArrows()
    {
        if(list.size() == 1 || selectedPeriods.size() == 2)
        {
            prevPeriodTextView.setVisibility(View.INVISIBLE);
            nextPeriodTextView.setVisibility(View.INVISIBLE);
        }
        else if(selectedPeriodIndex == 0)
        {
            prevPeriodTextView.setVisibility(View.VISIBLE);
            nextPeriodTextView.setVisibility(View.INVISIBLE);
        }
        else if(selectedPeriodIndex == list.size() - 1)
        {
            nextPeriodTextView.setVisibility(View.VISIBLE);
            prevPeriodTextView.setVisibility(View.INVISIBLE);
        }
        else
        {
            prevPeriodTextView.setVisibility(View.VISIBLE);
            nextPeriodTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In compare mode the period text cannot open the picker, because the picker selects a single
     * period.
     */
    private void setSelectedPeriodTextViewClickStatus()
    {
        if(selectedPeriods.size() == 2)
        {
            selectedPeriodTextView.setClickable(false);
        }
        else
        {
            selectedPeriodTextView.setClickable(true);
        }
    }

    /*
    WebView download image
     */
    private void getChartImageCount()
    {
        JSONObject options = new JSONObject();
        try {
            options.put("platform", "android");
        } catch (JSONException e)  {e.printStackTrace();}

        Object[] args = {options};
        ttcWebView.runJavascriptFunction("TTCModule.get_chart_images_count", args);
    }

    /**
     * Resets the collection state before any request is sent, then asks for images 0 to count-1;
     * saveImageData stores the replies in arrival order, not by the index requested.
     */
    private void getChartImages(int totalImageCount)
    {
        imageCount = totalImageCount;
        refreshChartVariables();
        JSONObject options = new JSONObject();
        try {
            options.put("platform", "android");
        } catch (JSONException e)  {e.printStackTrace();}

        for(int i = 0; i < imageCount; i++) {
            Object[] args = {i, options};
            ttcWebView.runJavascriptFunction("TTCModule.get_chart_image", args);
        }
    }

    private void hideShareView()
    {
        // The flag is cleared at once so back presses act normally, while the container becomes
        // GONE only when the slide-out animation ends.
        isShareViewShown = false;

        Animation hideAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.present_out);
        hideAnimation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        findViewById(R.id.layout_chart_share_container).setVisibility(View.GONE);
                    }
                });
        shareView.startAnimation(hideAnimation);
    }

    private void updateInternetConnectionStatus()
    {
        // update no internet connection
        TextView noInternetTextView = (TextView) findViewById(R.id.textview_ttc_chart_no_internet);
        if(!ApplicationPeriodTrackerLite.hasInternetConnection()) {
            noInternetTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            noInternetTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the dates with "-", drops the trailing "-" and turns each remaining "-" into a line
     * break. For dates A and B the text "A-B" becomes "A\nB", with A coloured blue up to endIndex
     * and B orange from endIndex + 1; a single date has no separator, so endIndex is -1 and no
     * colour is applied.
     */
    private void updateDateForCharting()
    {
        StringBuilder dateStringBuilder = new StringBuilder();
        for(int i = 0; i < selectedPeriods.size(); i++)
        {
            dateStringBuilder.append(CalendarViewUtils.getDateString(selectedPeriods.get(i), true));
            dateStringBuilder.append("-");
        }
        DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart","dateStringBuilder->" + dateStringBuilder);

        if(selectedPeriods.size() > 0) {
            dateStringBuilder.deleteCharAt(dateStringBuilder.length() - 1);
            String destStr = dateStringBuilder.toString();
            int endIndex = destStr.indexOf("-");
            destStr = destStr.replace("-", "\n");

            SpannableString ss = new SpannableString(destStr);
            if(endIndex != -1) {
                ss = CommonUtils.highlightWithColor(ss, Color.rgb(0x08, 0x00, 0xd6), 0, endIndex);
                ss = CommonUtils.highlightWithColor(ss, Color.rgb(0xff, 0x7f, 0x00), endIndex + 1, destStr.length());
            }

            selectedPeriodTextView.setText(ss);
        }
    }

    /**
     * For two dates, a negative difference from getDifferenceInDaysWithoutAbs(first, second) makes
     * the first date move to the end, swapping the pair; a single date is only logged.
     */
    private void sortDates()
    {
        if(selectedPeriods.size() > 1) {
            int date1 = Integer.valueOf(selectedPeriods.get(0).toString());
            int date2 = Integer.valueOf(selectedPeriods.get(1).toString());

            Calendar calendar1 = CalendarViewUtils.getCalendarFromYyyymmdd(date1);
            Calendar calendar2 = CalendarViewUtils.getCalendarFromYyyymmdd(date2);

            int differences = CalendarViewUtils.getDifferenceInDaysWithoutAbs(calendar1,
                    calendar2);

            if (differences < 0) { //swap
                selectedPeriods.remove(0);
                selectedPeriods.add(date1);
            }

            DisplayLogger.instance().debugLog(enableLogger, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(0));
            DisplayLogger.instance().debugLog(enableLogger, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(1));
        }
        else
        {
            DisplayLogger.instance().debugLog(enableLogger, "sortDates", "selectedPeriods 1->" + selectedPeriods.get(0));
        }
    }

    /**
     * startupWebView loads the chart page, and the data is injected later by onPageFinished.
     */
    private void refreshChart() {
        if (shouldRefresh) {
            ttcWebView.startupWebView(TTCManager.TTC_CHART_HTML_URL);
            shouldRefresh = false;
        }
    }

    /**
     * Builds the notes for each selected cycle, last selected first. A cycle ends the day before
     * the next period start, for example next start 20230301 gives 20230228 as Calendar handles
     * the month change; with no later period the end is passed as 0.
     */
    private String getTTCParams()
    {
        ArrayList<String> notes = new ArrayList<String>();

        for (int i = selectedPeriods.size() - 1; i >= 0; i--) {
            int selectedLineDate = selectedPeriods.get(i);
            Periods nextPeriod = Periods.getPeriodStartAfterPeriodStartDate(selectedLineDate);
            int nextCycleDate = 0;
            if (nextPeriod != null) {
                Calendar date = CalendarViewUtils.getCalendarFromYyyymmdd(nextPeriod.getYyyymmdd());
                date.add(Calendar.DAY_OF_MONTH, -1);
                nextCycleDate = CalendarViewUtils.getYyyymmddFromCalendar(date);
            }

            ArrayList<String> values = TTCOvulationsUpdateManager.getInstance().notesForTTCEvaluation(selectedLineDate, nextCycleDate, true);
            if (values != null && values.size() > 0) {
                notes.addAll(values);
            }
        }

        return TTCManager.formatTTCDataParams(notes);
    }

    private boolean isCoverlineEnabled()
    {
        // Coverline editing needs exactly one charted cycle.
        return (selectedPeriods.size() == 1);
    }

    /**
     * The screenshot is deleted through its uri, and the shared uri is cleared even when no
     * file was recorded.
     */
    private void cleanupScreenshot()
    {
        // Remove screenshot
        if( TTCManager.screenshotUri != null)
        {
            // Content URIs such as those returned by MediaStore are deleted through the resolver;
            // any other URI is treated as a file path.
            if ("content".equals(TTCManager.screenshotUri.getScheme())) {
                getContentResolver().delete(TTCManager.screenshotUri, null, null);
            } else {
                File file = new File(TTCManager.screenshotUri.getPath());
                file.delete();
            }
        }

        // Cleared in every case, so a later shareChart never deletes the same image again.
        TTCManager.screenshotUri = null;
    }

    private void refreshChartVariables()
    {
        // Setting the container to null makes saveImageData allocate a new array sized to the new
        // imageCount.
        imageDataContainer = null;
        pageNumber = 0;
    }

    private final BroadcastReceiver didChartImageLoadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts without extras or without response_data are ignored and leave the loading
            // overlay shown.
            if(intent.getExtras() != null) {
                String responseData = intent.getExtras().getString("response_data");

                if (responseData != null) {
                    DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "pageNumber->" + pageNumber);

                    saveImageData(responseData);
                }
            }
        }
    };

    /**
     * Stores each reply in the next slot and stitches once the count is reached; with imageCount
     * 3, the third reply triggers stitchImage.
     */
    private void saveImageData(String data)
    {
        if(imageDataContainer == null)
        {
            imageDataContainer = new String[imageCount];
        }
        imageDataContainer[pageNumber] = data;
        pageNumber++;

        if(pageNumber == imageCount)
        {
            stitchImage();
        }
    }

    private void stitchImage()
    {
        DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart","stitchImage");

        /* Below code generates images and stitch them together */
        Bitmap[] bitmaps = new Bitmap[imageCount];
        int totalWidth = 0;
        int maxHeight = 0;
        for(int i = 0; imageDataContainer != null && i < imageDataContainer.length; i++)
        {
            // Drops everything up to and including the first comma, so only the Base64 payload is
            // decoded; without a comma indexOf gives -1 and the whole string is kept.
            String data = imageDataContainer[i].substring(imageDataContainer[i].indexOf(",") + 1);

            byte[] decodedString = Base64.decode(data, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            totalWidth += decodedByte.getWidth();
            // The canvas height is taken from the last decoded image, while the widths are summed
            // because the images are placed side by side.
            maxHeight = decodedByte.getHeight();

            bitmaps[i] = decodedByte;
        }

        // for new post image.. we need square shape
        boolean resizeForNewPost = false;
        float top = 0;
        float left = 0;
        // Social posts need a square. With a total width of 1200 and a height of 400, top becomes
        // (1200 - 400) / 2 = 400 and the height becomes 1200; the halving is integer division
        // before the float assignment.
        if(selectedIndex == 1) {
            resizeForNewPost = true;
            if(totalWidth > maxHeight || totalWidth == maxHeight) {
                top = (totalWidth - maxHeight) / 2; // centralize the image
                maxHeight = totalWidth;
            }
            else if (maxHeight > totalWidth) {
                left = (maxHeight - totalWidth) / 2 ; // centralize the image
                totalWidth = maxHeight;
            }
        }

        Bitmap resultBitmap = Bitmap.createBitmap(totalWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        // The white fill shows in the padding added to square the image.
        canvas.drawColor(Color.WHITE);

        for(int i = 0; i < bitmaps.length; i++) {
            Bitmap bitmap = bitmaps[i];
            // Each image is drawn at the running left offset and the shared top offset, so the
            // images line up in one row centred inside the square when one is used.
            canvas.drawBitmap(bitmap, left, top, null);
            left += bitmap.getWidth();
        }

        if(resizeForNewPost) {
            // A 640 by 640 size is requested only for social posts; email shares keep the full
            // stitched size.
            int reqWidth = 640;
            int reqHeight = 640;
            resultBitmap = BitmapManipulatorUtil.decodeSampledBitmapFromBitmap(resultBitmap, reqWidth, reqHeight);
        }

        shareChart(resultBitmap);
    }

    private void shareChart(Bitmap bitmap)
    {
        DisplayLogger.instance().debugLog(enableLogger, "TTCChart", "bitmap->" + bitmap);
        // The previous screenshot is removed first, so only the latest shared image is kept in
        // MediaStore through TTCManager.screenshotUri.
        cleanupScreenshot();

        TTCManager.screenshotUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "chart_image", null));

        loadingView.setVisibility(View.GONE);

        StringBuilder stringBuilder = new StringBuilder();
        // The text reads "<cycle label>: <first date>" and adds " and <second date>" in compare
        // mode.
        stringBuilder.append(getString(R.string.chart_bar_cycle) +  ": ");
        stringBuilder.append(CalendarViewUtils.getDateString(selectedPeriods.get(0), true));
        if(selectedPeriods.size() > 1)
        {
            stringBuilder.append(" and ");
            stringBuilder.append(CalendarViewUtils.getDateString(selectedPeriods.get(1), true));
        }

        ttcPostMessage = stringBuilder.toString();

        // Email sharing opens a chooser with the stored image, subject and message; the social
        // branch hands the bitmap through SocialUtility.croppedBitmap and sets sharingToSocial so
        // onResume continues the post.
        if(selectedIndex == 0) {
            String subject = getString(R.string.ttc_share_chart_subject);
            String message = getString(R.string.ttc_share_chart_message) + "\n" + ttcPostMessage;

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, TTCManager.screenshotUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareIntent.setType("image/png");

            startActivity(Intent.createChooser(shareIntent, "Send To"));
        }
        else {
            if(newPostManager == null) {
                newPostManager = AddNewPostManager.getInstance();
            }
            // The shared manager instance is reset before new parameters are set, so values from
            // an earlier post are not carried over.
            newPostManager.resetParams();
            newPostManager.setParams(this, true);
            sharingToSocial = true;
            SocialUtility.croppedBitmap = bitmap;
            newPostManager.setMessageParam(ttcPostMessage);
            newPostManager.attempNewPost();
        }
    }

    /**
     * Only reached while sharingToSocial is true, which shareChart sets after creating
     * newPostManager. A no-connection or other-error result ends the share and clears its state;
     * any other result tries to post again.
     */
    private void attemptToPostToSocial()
    {
        DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart", "attemptToPostToSocial->" + newPostManager.noInternetConnection);

        if(newPostManager.getAttemptResult() == newPostManager.noInternetConnection ||
                    newPostManager.getAttemptResult() == newPostManager.otherErrors)
        {
            sharingToSocial = false;
            SocialUtility.croppedBitmap = null;
            newPostManager.resetParams();
        } else {
            newPostManager.attempNewPost();
        }
    }

    private final BroadcastReceiver imageCountReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getExtras() != null)
            {
                // A missing or non-numeric count is read as 0; zero or fewer images, or a
                // broadcast without extras, hide the overlay and end the share.
                String tempCount = intent.getExtras().getString("response_data");
                int count = 0;
                try {
                    count = Integer.valueOf(tempCount);
                } catch (NumberFormatException e) {}

                DisplayLogger.instance().debugLog(enableLogger, "ActivityTTCChart","imageCount->" + count);
                if (count > 0)
                {
                    getChartImages(count);
                }
                else
                {
                    loadingView.setVisibility(View.GONE);
                }
            }
            else
            {
                loadingView.setVisibility(View.GONE);
            }
        }
    };

    private void attemptToShareChart()
    {
        View parentView = findViewById(R.id.layout_chart_share_container);
        // The container has to be visible before the animation starts, or the sheet would animate
        // while hidden.
        parentView.setVisibility(View.VISIBLE);
        // hidden button by default, must be visible here
        Animation showAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.present_in);

        shareView.startAnimation(showAnimation);
        isShareViewShown = true;
        // Cleared so coming back to this screen during sharing does not reload the chart.
        shouldRefresh = false;
    }

    private void showDatePicker()
    {
        // The fragment and its values are built once, so the picker keeps the period list read in
        // onCreate; confirming copies its index into selectedPeriodIndex and reloads the chart.
        if( pickerFragment == null) {
            pickerFragment = new CustomNumberPickerFragment();
            this.pickerFragment.setParameters(this, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedPeriodIndex = pickerFragment.getSelectedValueIndex();
                    updatePeriodCharted();
                    updateNextPrevArrows();
                    shouldRefresh = true;
                    refreshChart();
                }
            });
            pickerFragment.setDisplayValues(generateSelectionArray());
            pickerFragment.setWrapSelectorWheel(false);
        }

        // Skips showing when the fragment is already added, so quick repeated taps do not show it
        // twice.
        if( ! pickerFragment.isAdded()) {
            pickerFragment.setSelectedValueIndex(selectedPeriodIndex);
            pickerFragment.show(getSupportFragmentManager(), "periodPicker");
        }
    }

    /**
     * Keeps the order of list, so the picker's selected index is also an index into list.
     */
    private String[] generateSelectionArray()
    {
        int index = 0;
        String[] selectionValues = new String[list.size()];
        for(Periods period : list)
        {
            selectionValues[index++] = CalendarViewUtils.getDateString(period.getYyyymmdd(), true);
        }

        return selectionValues;
    }

    private void updatePeriodCharted()
    {
        // Replaces any comparison with the single period at selectedPeriodIndex, which leaves
        // compare mode.
        if(list.size() > 0 ) {
            Periods period = list.get(selectedPeriodIndex);
            if (period != null) {
                selectedPeriods.clear();
                selectedPeriods.add(period.getYyyymmdd());
            }
        }
        selectedPeriodTextView.setText(CalendarViewUtils.getDateString(selectedPeriods.get(0), true));
    }

    private void updateRowsWithLock()
    {
        // Lock icons are handled only in the lite app: both are hidden and shown again only for
        // non-patrons.
        if(ApplicationPeriodTrackerLite.isLite())
        {
            findViewById(R.id.imageView_lock_compare).setVisibility(View.GONE);
            findViewById(R.id.imageView_lock_share).setVisibility(View.GONE);

            if (!PatronSubscriptionEngine.isPatronSubscriber())
            {
                findViewById(R.id.imageView_lock_compare).setVisibility(View.VISIBLE);
                findViewById(R.id.imageView_lock_share).setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadJoinPatronPage()
    {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        // Opens the join page with source "ads", the same page the remove-ads view opens through
        // clickHandler.
        intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
        startActivity(intent);
    }

    /**
     * Called from both patron receivers, so buying a subscription removes the ads and lock icons
     * without leaving the screen.
     */
    private void updateUIForPatronSubscription()
    {
        if(ApplicationPeriodTrackerLite.shouldLoadAds()) {
            processAdView();
        }
        updateRowsWithLock();
    }

    // DFP Ads
    private AdManagerAdView adView;

    private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUIForPatronSubscription();
        }
    };

    private void processAdView() {
        final LinearLayout adsContainer = (LinearLayout) findViewById(R.id.include_ads);
        // Patrons get no ad space: the container is hidden and any existing ad view is removed and
        // destroyed.
        if (PatronSubscriptionEngine.isPatronSubscriber()) {
            adsContainer.setVisibility(View.GONE);

            if (this.adView != null) {
                adsContainer.removeAllViews();
                this.adView.destroy();
                this.adView = null;
            }
        } else if(adsContainer != null && this.adView == null) {
            // Generate a new ad view if none exists yet
            final DFPAdViewHelper adHelper = DFPAdViewHelper.getSharedInstance();
            this.adView = adHelper.generateAdView(
                this, adHelper.getAdID(false));

            this.adView.setLayoutParams(adsContainer.getLayoutParams());

            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ActivityTTCChart.this.showLogs = true;
                    ActivityTTCChart.this.displayLogs("onAdLoaded");

                    // The container is shown only after an ad loads and hidden again when loading
                    // fails.
                    adsContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    ActivityTTCChart.this.displayLogs("ad failed to load");
                    adsContainer.setVisibility(View.GONE);
                }
            });

            adsContainer.addView(this.adView);

            // Add the patron remove ads view
            adsContainer.addView(PatronSubscriptionEngine.getRemoveAdsView(this, this.clickHandler));

            AdManagerAdRequest request = ApplicationPeriodTrackerLite.getAdRequest();
            // No ad is requested when the application returns no request; the ad view still stays
            // in the container.
            if (request != null) {
                this.adView.loadAd(request);
            }
        }
    }
}
