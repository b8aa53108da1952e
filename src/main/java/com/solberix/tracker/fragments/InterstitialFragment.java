package com.solberix.tracker.fragments;

import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.RoundedWebView;

public class InterstitialFragment extends Fragment {
    private static final String TAG = "**** InterstitialFragment";

    /**
     * Implemented by the host; onFragmentResumed hands it this fragment on every resume.
     */
    public interface InterstitialFragmentCallback {
        void onAdDismiss();
        void onAdLoadingComplete();
        void onAdLoadingError();
        void onAdRemove(String adUrl);
        void onFullscreenVisit(String adUrl);
        void onFullscreenVisitWithAuthentication(String adUrl);
        void onChallengesVisit();
        void onFragmentResumed(InterstitialFragment fragment);
    }

    /**
     * Null until setCallback and cleared again in onDestroy, so every call site checks it first.
     */
    private InterstitialFragmentCallback callback;
    private boolean shouldCleanUpFragment = false;
    private boolean shouldAddFragment = false;
    /**
     * Reset to false by each loadWebView and set true in onPageFinished.
     */
    private boolean hasSuccesfullLoadedPage;
    /**
     * Reset per load in loadWebView, set by either error callback, and read once in onPageFinished
     * to pick the callback.
     */
    private boolean hasLoadingError = false;
    private RoundedWebView webView;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the delayed close-button task runs there.
     */
    private final Handler timerHandler = new Handler();
    private final WebViewClient webViewClient = new android.webkit.WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view_, String url) {

            DisplayLogger.instance().debugLog(true,TAG, "shouldOverrideUrlLoading->" + url);

            // intercept the ptracker:// links of the ad page and forward them to the callback.
            if(url.startsWith("ptracker://dismiss_ad")) {
                DisplayLogger.instance().debugLog(true, TAG, "dismiss_ad->");
                if(callback != null)
                    callback.onAdDismiss();
            } else if(url.startsWith("ptracker://join_patron")) {
                DisplayLogger.instance().debugLog(true, TAG, "join_patron->");
                // getValue returns null when the link has no "url" parameter, and that null is
                // passed on to onAdRemove.
                UrlQuerySanitizer aduqs = new UrlQuerySanitizer(url);
                String patronUrl = aduqs.getValue("url");
                if(callback != null)
                    callback.onAdRemove(patronUrl);
            } else if(url.startsWith("ptracker://visit_challenges")) {
                DisplayLogger.instance().debugLog(true, TAG, "visit_challenges->");
                if(callback != null)
                    callback.onChallengesVisit();
            } else if(url.startsWith("ptracker://visit_fullscreen")) {
                UrlQuerySanitizer aduqs = new UrlQuerySanitizer(url);
                String fullscreenUrl = aduqs.getValue("url");
                // This matches "authenticate" in the link before its query or in a parameter
                // name, never inside a parameter's value.
                boolean authenticate = url.split("\\?", 2)[0].contains("authenticate");
                for(UrlQuerySanitizer.ParameterValuePair pair : aduqs.getParameterList()) {
                    if(pair.mParameter != null && pair.mParameter.contains("authenticate"))
                        authenticate = true;
                }
                if(authenticate) {
                    DisplayLogger.instance().debugLog(true, TAG, "visit_fullscreen_authenticate->");
                    if(callback != null)
                        callback.onFullscreenVisitWithAuthentication(fullscreenUrl);
                } else {
                    DisplayLogger.instance().debugLog(true, TAG, "visit_fullscreen->");
                    if(callback != null)
                        callback.onFullscreenVisit(fullscreenUrl);
                }
            }

            // return true to prevent any loading from the a tag.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            DisplayLogger.instance().debugLog(true, TAG, "onPageFinished" + url);

            // onPageFinished also runs after a failed load, which is why the error flag, not this
            // call alone, decides between success and error.
            hasSuccesfullLoadedPage = true;
            if(callback != null) {
                if(hasLoadingError) {
                    callback.onAdLoadingError();
                } else {
                    callback.onAdLoadingComplete();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This only records the failure; the host hears of it when onPageFinished runs.
            DisplayLogger.instance().debugLog(true, TAG, "onReceivedError" + failingUrl);
            hasLoadingError = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // This also fires for subresources, so a 4xx or 5xx on an image or script makes
            // onPageFinished report a loading error for the whole ad.
            DisplayLogger.instance().debugLog(true, TAG, "onReceivedHttpError" + view.getUrl()); // 4xx and 5xx

            DisplayLogger.instance().debugLog(true, TAG, "onReceivedHttpError-> " + errorResponse.getReasonPhrase()); // 4xx and 5xx
            DisplayLogger.instance().debugLog(true, TAG, "onReceivedHttpError-> " + errorResponse.getStatusCode()); // 4xx and 5xx

            hasLoadingError = true;

        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        DisplayLogger.instance().debugLog(true, TAG, "onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_interstitial, container, false);

        // These defaults apply only when no arguments were set; a Bundle missing either key yields
        // null instead.
        String url_string = "";
        String mask_color = "";

        Bundle args = getArguments();
        if(args != null) {
            url_string = args.getString("url_string");
            mask_color = args.getString("mask_color");
        }

        webView = view.findViewById(R.id.webview_interstitial);

        // The client is installed before loadWebView so the first page load and its links already
        // go through it.
        if(webView != null) {
            // resize Web view
            ViewGroup.LayoutParams layout = webView.getLayoutParams();
            // With a 1080 px wide device and a 2000 px tall screen, the view becomes 864 by 1440
            // px, since the products are truncated to int.
            layout.width = (int) (CommonUtils.getDeviceWidth() * 0.8);
            layout.height = (int) (CommonUtils.getScreenHeight() * 0.72);

            WebSettings webSettings = webView.getSettings();
            // DOM storage and JavaScript are switched on so the ad page's scripts and web storage
            // can run.
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);

            // intercept the links clicked inside the ad page.
            webView.setWebViewClient(webViewClient);
            // load webview with desired url.
            loadWebView(url_string, mask_color);
        }

        // handle the background click
        view.findViewById(R.id.layout_roundedweb_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // performClick runs for every touch event (down, move and up), not just the final
                // up.
                v.performClick();
                // return true for events not to propagate further.
                return true;
            }
        });

        // handle close action.
        Button closeButton = view.findViewById(R.id.button_close);
        // The close button sends the same onAdDismiss as a dismiss_ad link.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback != null)
                    callback.onAdDismiss();
            }
        });

        // The pending show is removed in onDestroyView, so it cannot run against a torn-down view.
        timerHandler.postDelayed(() -> closeButton.setVisibility(View.VISIBLE), 4000); // 4 seconds

        DisplayLogger.instance().debugLog(true, TAG, "onCreateView->" + (url_string));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayLogger.instance().debugLog(true,TAG, "onCreate");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayLogger.instance().debugLog(true,TAG,"onActivityCreated");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayLogger.instance().debugLog(true,TAG, "onResume");

        if(callback != null) {
            // The host receives the fragment reference again on every resume, not only the first.
            callback.onFragmentResumed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        DisplayLogger.instance().debugLog(true,TAG, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        DisplayLogger.instance().debugLog(true,TAG,"onStop");
    }

    @Override
    public void onPause() {
        super.onPause();
        DisplayLogger.instance().debugLog(true,TAG,"onPause");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DisplayLogger.instance().debugLog(true,TAG,"onDestroyView");

        // Passing null removes every pending task, including the delayed close-button show.
        timerHandler.removeCallbacksAndMessages(null);

        if(webView != null) {
            // The client is detached before destroy so no further page events reach this fragment;
            // nulling the field makes later loadWebView calls do nothing.
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DisplayLogger.instance().debugLog(true,TAG,"onDestroy");

        // onDestroyView normally runs first and has already nulled webView, so this branch usually
        // does nothing; clearing callback drops any events that arrive later.
        if(webView != null)
            webView.setWebViewClient(null);

        callback = null;
    }

    // setters----------------------------------------------------------------------------
    public void setCallback(InterstitialFragmentCallback callback) {
        // May be called before or after the view exists; events raised while it is null are
        // dropped.
        this.callback = callback;
    }

    /**
     * Can be called again to show a new page; the flags are reset so a previous load's error does
     * not leak into the next result. Before onCreateView or after onDestroyView webView is null
     * and nothing loads.
     */
    public void loadWebView(String url_string, String mask_color) {
        DisplayLogger.instance().debugLog(true,TAG, "loadWebView->" + url_string);

        if(webView != null) {
            hasSuccesfullLoadedPage = false;
            hasLoadingError = false;
            webView.setMaskColor(mask_color);
            webView.loadUrl(url_string);
            webView.invalidate();
        }
    }

    // getters and setters-----------------------------------------------------------------
    public boolean isShouldCleanUpFragment() {
        // Both flags are only stored here for the host to set and read back; nothing in this class
        // acts on them.
        return shouldCleanUpFragment;
    }

    public void setIsShouldCleanUpFragment(boolean shouldCleanUpFragment) {
        this.shouldCleanUpFragment = shouldCleanUpFragment;
    }

    public boolean isShouldAddFragment() {
        return shouldAddFragment;
    }

    public void setShouldAddFragment(boolean shouldAddFragment) {
        this.shouldAddFragment = shouldAddFragment;
    }
}
