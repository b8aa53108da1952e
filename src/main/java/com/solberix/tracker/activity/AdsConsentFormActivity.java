/*
 * Shows an ads-consent web form built from the consent SDK's list of ad providers and records the
 * user's answer. onCreate joins the provider names and privacy-policy links into query parameters
 * on the consent page address. If there are no providers, it closes the screen at once. Navigation
 * requests from the page act as the answer: consent_yes or consent_no stores personalized or
 * non-personalized status, clears the app's needs-consent flag and starts ads to match, and
 * dismiss_consent closes the screen. Back presses only step through page history.
 */
package com.solberix.tracker.activity;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Extends from SuperActivity.
 * Display Google Ads Consent Form for the EEA users.
 *
 */
public class AdsConsentFormActivity extends SuperActivity {

    private WebView consendFormWebView;
    /**
     * This holds the base page address; onCreate appends the query string once, so after that the
     * field holds the full URL.
     */
    private String consentURL = CommonUtils.getWebSocialUrlStringWithMethod("consent.php");
    private ProgressBar progressBar;
    private TextView titleTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_layout);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_webview_bar), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        // The web view takes top and bottom margins from the system-bar insets, so the form stays
        // clear of the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webView_ad), (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mLayoutParams.bottomMargin = systemBars.bottom;
            mLayoutParams.topMargin = systemBars.top;
            view.setLayoutParams(mLayoutParams);
            return WindowInsetsCompat.CONSUMED;
        });
        findViewById(R.id.layout_webview_bar).setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_webview_loading);
        titleTextView = (TextView) findViewById(R.id.textview_webview_title);

        consendFormWebView = (WebView) findViewById(R.id.webView_ad);
        WebSettings webSettings = consendFormWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        consendFormWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Each callback feeds the bar; at 100 the bar is hidden, and onPageStarted shows
                // it again for the next load.
                progressBar.setProgress(progress);
                if (progress == 100) {
                    updateProgress(false);
                }
            }
        });


        consendFormWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Matches are substring checks made in order, so a URL containing both consent_yes
                // and consent_no counts as yes.
                if (url.contains("consent_yes")) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(AdsConsentFormActivity.this);
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
                    initializedMobileAdsForPersonalizedEEA();
                } else if (url.contains("consent_no")) {
                    ConsentInformation consentInformation = ConsentInformation.getInstance(AdsConsentFormActivity.this);
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
                    initializedMobileAdsForNonPersonalizedEEA();
                } else if (url.contains("dismiss_consent")) {
                    finish();
                }
                // Returning false lets the web view load the URL itself, including after a consent
                // answer or after finish has been called.
                return false;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateUI(url, true);
            }

            public void onPageFinished(WebView view, String url) {
                showLogs = true;
                displayLogs("onPageFinished");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                displayLogs(description);
            }

        });

        StringBuilder adNames = new StringBuilder();
        StringBuilder policiesURLs = new StringBuilder();
        List<AdProvider> adProviders = ConsentInformation.getInstance(this).getAdProviders();
        // A null or empty provider list leaves nothing to ask about, so the screen closes without
        // loading anything.
        if (adProviders != null && adProviders.size() > 0) {
            try {
                for (AdProvider adProvider : adProviders) {
                    String adName = adProvider.getName();
                    String policyURL = adProvider.getPrivacyPolicyUrlString();
                    adNames.append(adName);
                    adNames.append(",");
                    policiesURLs.append(policyURL);
                    policiesURLs.append(",");
                }
                // Every item was followed by a comma, so removing the last character drops the
                // trailing one: A,B, becomes A,B.
                if (adNames.length() > 0) {
                    adNames = adNames.deleteCharAt(adNames.length() - 1);
                }
                if (policiesURLs.length() > 0) {
                    policiesURLs = policiesURLs.deleteCharAt(policiesURLs.length() - 1);
                }

                try {
                    // URLEncoder turns spaces into + and commas into %2C, so names Ad One and Two
                    // become names=Ad+One%2CTwo.
                    String params = "names=" + URLEncoder.encode(adNames.toString(), "UTF-8")
                            + "&policy_urls=" + URLEncoder.encode(policiesURLs.toString(), "UTF-8");
                    consentURL = consentURL + "?" + params;

                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 encoding fails, the query is skipped and the bare page address is
                    // loaded.
                    e.printStackTrace();
                }

                consendFormWebView.loadUrl(consentURL);

            } catch (ClassCastException e) {
                // A ClassCastException while reading providers closes the screen instead of
                // showing a partial form.
                e.printStackTrace();
                finish();
            }
        } else {
            finish();
        }
    }


    @Override
    public void onDestroy() {
        consendFormWebView.destroy();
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
        setBackgroundById(R.id.layout_webview_bar);
    }

    public void onBackPressed() {
        // Back only moves back through page history and never calls the superclass, so this screen
        // closes only through the finish calls elsewhere in this class.
        if (consendFormWebView.canGoBack()) {
            consendFormWebView.goBack();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The hardware back key with page history goes back and is consumed; otherwise the default
        // key handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && consendFormWebView.canGoBack()) {
            consendFormWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void homeClick(View view) {
        onBackPressed();
    }

    private void updateUI(String url, boolean startStatus) {
        updateProgress(startStatus);
    }

    private void loadURLDomainTitle(String url) {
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
}
