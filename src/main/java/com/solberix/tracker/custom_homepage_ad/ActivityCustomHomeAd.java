package com.solberix.tracker.custom_homepage_ad;

import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.JoinPatronActivity;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.utils.DisplayLogger;

public class ActivityCustomHomeAd extends SuperActivity {
    private WebView adWebView;
    private String adUrl;
    /**
     * Read from the "ad_sponsor_url" extra and loaded by onAdvertiserHereClick; it stays null when
     * the activity starts without extras.
     */
    private String adSponsorUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_home_ad);

        // Handle system bar insets for edge-to-edge mode
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_cha_title_bar), (v, insets) -> {
            // Only the top inset is applied to the title bar, and returning CONSUMED keeps the
            // insets from being dispatched further down to its children.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_cha_bottom_bar), (v, insets) -> {
            // The bottom bar mirrors the title bar and takes only the bottom inset.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Both navigation buttons start disabled because there is no history yet; onPageFinished
        // enables them once navigation creates some.
        findViewById(R.id.imagebutton_left).setClickable(false);
        findViewById(R.id.imagebutton_right).setClickable(false);

        adWebView = findViewById(R.id.webView_cha_ad);
        adWebView.getSettings().setJavaScriptEnabled(true);
        adWebView.getSettings().setDomStorageEnabled(true);

        adWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        adWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlValue) {
                // The marker is matched anywhere in the URL. The "url" query parameter comes back
                // null when absent, and loadJoinPatronPage then substitutes a default. Returning
                // true stops the WebView from trying to load the custom scheme itself.
                if (urlValue.contains("ptracker://join_patron")) {
                    DisplayLogger.instance().debugLog(true, "**** ActivityCustomHomeAd", "join_patron->" + urlValue);

                    UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer(urlValue);
                    String joinPatronUrl = urlQuerySanitizer.getValue("url");
                    loadJoinPatronPage(joinPatronUrl);
                    return true;
                } else {
                    // Returning false lets the WebView load every other link in place.
                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs after every finished load, because each navigation can change whether
                // back or forward is possible.
                View imageButtonLeft = findViewById(R.id.imagebutton_left);
                if (adWebView.canGoBack()) {
                    if (imageButtonLeft != null) {
                        imageButtonLeft.setClickable(true);
                    }
                } else {
                    if (imageButtonLeft != null) {
                        imageButtonLeft.setClickable(false);
                    }
                }

                View imageButtonRight = findViewById(R.id.imagebutton_right);
                if (adWebView.canGoForward()) {
                    if (imageButtonRight != null) {
                        imageButtonRight.setClickable(true);
                    }
                } else {
                    if (imageButtonRight != null) {
                        imageButtonRight.setClickable(false);
                    }
                }
            }
        });

        // Without extras nothing is loaded, and both adUrl and adSponsorUrl stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            adUrl = extras.getString("ad_url");
            adSponsorUrl = extras.getString("ad_sponsor_url");
            adWebView.loadUrl(adUrl);
        }
    }

    @Override
    protected void onResume() {
        displayLogs("onResume");
        super.onResume();
        // The skin is reapplied on every resume, after super.onResume, so a skin changed elsewhere
        // shows when the user returns.
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        // Only the title bar and its logo are re-skinned; the bottom bar keeps the background from
        // its layout.
        setBackgroundById(R.id.layout_cha_title_bar);
        setBackgroundById(R.id.imageview_cha_title_logo);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps through the WebView history first and falls through to the default
        // handling, which leaves the activity, only when no history remains.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && adWebView.canGoBack()) {
            adWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unlike the back key, this leaves immediately without stepping back through the WebView
     * history.
     */
    public void homeClick(View view) {
        onBackPressed();
    }

    public void onLeftClick(View view) {
        if (adWebView.canGoBack()) {
            adWebView.goBack();
        }
    }

    public void onRightClick(View view) {
        if (adWebView.canGoForward()) {
            adWebView.goForward();
        }
    }

    public void onShareClick(View view) {
        // The page currently shown is shared, which may differ from adUrl after the user has
        // navigated.
        String shareUrl = adWebView.getUrl();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    public void onAdvertiserHereClick(View view) {
        adWebView.loadUrl(adSponsorUrl);
    }

    /**
     * A "url" parameter from the ad link wins; otherwise PatronSubscriptionEngine supplies a URL
     * keyed to the "home_page" source.
     */
    private void loadJoinPatronPage(String join_patron_url) {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        if (join_patron_url != null) {
            intent.putExtra("join_patron_url", join_patron_url);
        } else {
            intent.putExtra("join_patron_url",
                    PatronSubscriptionEngine.getJoinPatronURL("home_page"));
        }
        startActivity(intent);
    }
}
