/*
 * Shows the address passed under "external_url" in an embedded WebView with JavaScript and DOM
 * storage turned on. http and https links keep loading inside the view, while any other scheme is
 * handed to another app through an ACTION_VIEW intent. Each page start writes the page's host into
 * the title bar. Back walks the WebView history before leaving the screen, but the home button
 * does not check that history.
 */
package com.solberix.tracker.common;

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
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.SkinHelper;

public class CommonWebViewActivity extends SuperActivity
{
    private WebView commonWebView;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        // Set the content view
        this.setContentView( R.layout.activity_common_web_view );

        // Apply window inset listener to the titlebar
        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.layout_common_webview_titlebar), (v, windowInsets) -> {
            // Pads the title bar by the top system-bar inset. Returning CONSUMED stops these
            // insets from reaching the title bar's children.
            Insets insets = windowInsets.getInsets( WindowInsetsCompat.Type.systemBars() );
            v.setPadding( 0, insets.top, 0, 0 );
            return WindowInsetsCompat.CONSUMED;
        });

        ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.webview_common_webview), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets( WindowInsetsCompat.Type.systemBars() );
            ViewGroup.MarginLayoutParams layoutParameters = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            // The WebView gets a bottom margin equal to the bottom system-bar inset, so page
            // content is not drawn under that bar.
            layoutParameters.bottomMargin = insets.bottom;
            v.setLayoutParams( layoutParameters );

            return WindowInsetsCompat.CONSUMED;
        });

        // Setup the Web View
        commonWebView = findViewById(R.id.webview_common_webview);
        WebSettings webSettings = commonWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        commonWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        commonWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false lets the WebView load the URL itself, while true makes the
                // WebView skip it.
                boolean returnValue = false;

                Uri target = Uri.parse(url);

                // Check whether it's an external link
                if(target.getScheme().equalsIgnoreCase("http") == true
                    || target.getScheme().equalsIgnoreCase("https") == true)
                    returnValue = false;
                else
                {
                    // A non-web scheme is never loaded in the WebView. If no installed app
                    // resolves the intent, the tap does nothing and the current page stays.
                    returnValue = true;

                    // Check if any application is able to open the url
                    Intent intent = new Intent(Intent.ACTION_VIEW, target);
                    if (intent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(intent);
                    }
                }

                return returnValue;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                // Only the host part is shown, so the title stays the same across pages of one
                // site and changes when a link leads to another host.
                if(uri != null) {
                    ((TextView) CommonWebViewActivity.this.findViewById(R.id.textview_common_webview_title)).setText( uri.getHost() );
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.canGoBack();
                view.canGoForward();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        Bundle bundle = this.getIntent().getExtras();
        // Without extras nothing is loaded and the WebView stays blank.
        if(bundle != null) {
            String url = bundle.getString( "external_url" );

            // Loads the URL in the web browser
            commonWebView.loadUrl( url );
        }
    }

    public void onDestroy()
    {
        super.onDestroy();

        // Detaching the client stops its callbacks, which reach back into this activity, from
        // being called after the screen is destroyed.
        commonWebView.setWebViewClient(null);
    }

    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so the root colour and title-bar background follow whatever skin
        // is current at that moment.
        applySkin();
    }

    public void onPause()
    {
        super.onPause();
    }

    /**
     * Skin related overridden methods
     **/
    protected void applySkin()
    {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        this.findViewById(R.id.root).setBackgroundColor( SkinHelper.getPageBackgroundColor(this) );
        this.setBackgroundById(R.id.layout_common_webview_titlebar);
    }

    /**
     * User interaction related overridden methods
     **/
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && commonWebView.canGoBack()) {
            commonWebView.goBack();
            // Returning true consumes the key, so the activity is not closed while page history
            // remains.
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * User interaction methods
     **/
    public void homeClick(View aView)
    {
        // Calls onBackPressed directly rather than going through onKeyDown, so the WebView history
        // check there is not applied.
        onBackPressed();
    }
}
