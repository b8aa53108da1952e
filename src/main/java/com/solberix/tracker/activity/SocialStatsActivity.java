package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.utils.SkinHelper;

public class SocialStatsActivity extends SuperActivity {
    // Members
    private WebView commonWebView;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common_web_view);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_common_webview_titlebar), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, insets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webview_common_webview), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply margin to only bottom - so that nothing else on the page is affected - especially the edge to edge content
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = insets.bottom;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        commonWebView = (WebView) findViewById(R.id.webview_common_webview);
        WebSettings webSettings = commonWebView.getSettings();

        // Enable javascript
        webSettings.setJavaScriptEnabled(true);

        // Enable storage
        webSettings.setDomStorageEnabled(true);

        commonWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress)
            {
            }
        });

        commonWebView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Called when the page starts loading
            }

            public void onPageFinished(WebView view, String url) {
                // Called when the page has finished loading
                if(view.canGoBack() || view.canGoForward()) {

                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Called when an error occurs

            }

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                if(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                    // Just return false
                    return false;
                }
                else if (uri.getScheme().equalsIgnoreCase("ptracker")) {
                    if(uri.getHost().equalsIgnoreCase("join_patron")) {
                        // Get patron URL from settings page
                        String patronURL = PatronSubscriptionEngine.getJoinPatronURL("settings");
                        Intent joinPatronActivity = new Intent(SocialStatsActivity.this, JoinPatronActivity.class);
                        joinPatronActivity.putExtra("join_patron_url", patronURL);
                        joinPatronActivity.putExtra("from_settings", true);
                        startActivity(joinPatronActivity);

                        finish();
                        return true;
                    }
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }

                return true;
            }
        });

        // Get the extras
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Get URL
            String externalURL = extras.getString("request_url");

            showLogs = true;
            displayLogs("external url->" + externalURL);

            // Load url
            commonWebView.loadUrl(externalURL);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set skin
        applySkin();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    // Perform any skin specific code here
    @Override
    protected void applySkin() {
        // Get skin name
        skinName = ApplicationPeriodTrackerLite.getSkin();

        // Get page background color
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(SocialStatsActivity.this));

        // Get title bar layout
        setBackgroundById(R.id.layout_common_webview_titlebar);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && commonWebView.canGoBack()) {
            commonWebView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /*****************************************************************************************************************/
    // Button click methods

    // Action - Click on home icon in top bar
    public void homeClick(View view) {
        onBackPressed();
    }

    // Button click methods
    /*****************************************************************************************************************/
}
