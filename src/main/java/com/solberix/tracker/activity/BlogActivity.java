/*
 * In-app browser for a page address passed in the blog_url extra. A WebViewClient decides which
 * links stay in the view and which go to other apps. As each page starts it updates the host-name
 * title and the progress bar, and when the page finishes it enables the back and forward arrows
 * from the page history. An address containing unbouncepages is treated as a landing page: the
 * bottom navigation bar is hidden, and only links of the same kind stay in the view. The share
 * button sends the current address as plain text.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.SkinHelper;

public class BlogActivity extends SuperActivity {

    private WebView blogWebView;
    private ProgressBar progressBar;
    private TextView titleTextView;
    /**
     * The address comes from the launching intent and is read by the link rule on every
     * navigation, so it must be set before the first link is followed.
     */
    private String blogURL;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If SuperActivity is re created from a previous saved state, this is the state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_blog_title_bar), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        // The bottom bar is lifted above the navigation bar by a bottom margin equal to the
        // system-bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_blog_bottom_bar), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mLayoutParams.bottomMargin = systemBars.bottom;
            view.setLayoutParams(mLayoutParams);
            return WindowInsetsCompat.CONSUMED;
        });
        // Both arrows start inactive because a fresh view has no history; onPageFinished enables
        // each one as history builds up.
        findViewById(R.id.imagebutton_left).setClickable(false);
        findViewById(R.id.imagebutton_right).setClickable(false);

        progressBar = (ProgressBar) findViewById(R.id.progressbar_loading);
        titleTextView = (TextView) findViewById(R.id.textview_blog_title);

        blogWebView = (WebView) findViewById(R.id.webView_blog_ad);
        WebSettings webSettings = blogWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        blogWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                if (progress == 100) {
                    updateProgress(false);
                }
            }

            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            }
        });

        blogWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // With a landing-page address, a link that also contains unbouncepages loads in
                // place, while any other link falls through to the system.
                if (blogURL.contains("unbouncepages")) {
                    if (url.contains("unbouncepages")) {
                        return false;
                    }
                } else {
                    // For ordinary pages, http and https links load in place; other schemes such
                    // as mailto or tel go to the system.
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) {
                        return false;
                    }
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The link goes to another app only if one can handle it; either way true is
                // returned, so the web view never loads it.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateUI(url, true);
            }

            public void onPageFinished(WebView view, String url) {
                if (view.canGoBack()) {
                    findViewById(R.id.imagebutton_left).setClickable(true);
                } else {
                    findViewById(R.id.imagebutton_left).setClickable(false);
                }

                if (view.canGoForward()) {
                    findViewById(R.id.imagebutton_right).setClickable(true);
                } else {
                    findViewById(R.id.imagebutton_right).setClickable(false);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {

                Log.d("BlogActivity", "url String->" + description);
            }

        });

        // With no extras nothing is loaded, and blogURL stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            blogURL = bundle.getString("blog_url");
            blogWebView.loadUrl(blogURL);

            // A missing or landing-page address hides the bottom bar, because
            // shouldEnableNavigationInPage is true only for a non-null address without
            // unbouncepages.
            if (!shouldEnableNavigationInPage()) {
                findViewById(R.id.layout_blog_bottom_bar).setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onDestroy() {
        blogWebView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        displayLogs("onResume");
        super.onResume();
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void applySkin() {
        skinName = (ApplicationPeriodTrackerLite.getSkin());
        findViewById(R.id.root).setBackgroundColor(
                SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_blog_title_bar);
        setBackgroundById(R.id.imageview_cha_title_logo);
    }

    public void onBackPressed() {
        // Unlike the back key, this leaves the screen directly; homeClick uses it, so the home
        // button skips page history.
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key first steps back through page history and leaves the screen only once there
        // is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && blogWebView.canGoBack()) {
            blogWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void homeClick(View view) {
        onBackPressed();
    }

    public void onLeftClick(View view) {
        if (blogWebView.canGoBack()) {
            blogWebView.goBack();
        }
    }

    public void onRightClick(View view) {
        if (blogWebView.canGoForward()) {
            blogWebView.goForward();
        }
    }

    public void onShareClick(View view) {
        // This shares whatever page is showing now, not the address the screen was opened with.
        String url = blogWebView.getUrl();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    private void updateUI(String url, boolean startStatus) {
        loadURLDomainTitle(url);
        updateProgress(startStatus);
    }

    private void loadURLDomainTitle(String url) {
        // The title shows only the host part of the address, without scheme or path.
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String host = uri.getHost();
            titleTextView.setText(host);
        }
    }

    private void updateProgress(boolean startStatus) {
        if (startStatus)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    private boolean shouldEnableNavigationInPage() {
        return (blogURL != null && !blogURL.contains("unbouncepages"));
    }
}
