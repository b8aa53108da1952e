/*
 * Stand-in for Turbolinks Android's TurbolinksSession: one shared WebView (a real
 * android.webkit.WebView, JavaScript on) into which visits load their location. Its WebViewClient
 * calls the adapter back: a finished page gives onPageFinished() and, unless the load failed,
 * visitCompleted(); a network error gives onReceivedError(code); an HTTP error status gives
 * requestFailedWithStatusCode(status); a link followed inside the page is not loaded in place but
 * proposed to the adapter with the action "advance". A visit with restoreWithCachedSnapshot(true)
 * to the location already shown completes without reloading it.
 */
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    private static final String ACTION_ADVANCE = "advance";

    private static TurbolinksSession defaultInstance;

    private final MutableContextWrapper contextWrapper;
    private final WebView webView;
    private TurbolinksAdapter adapter;
    private TurbolinksView view;
    private boolean restoreWithCachedSnapshot;
    /** Location of the last visit that completed, or null after a cold boot. */
    private String shownLocation;
    private boolean loadFailed;

    private TurbolinksSession(Context context) {
        contextWrapper = new MutableContextWrapper(context);
        webView = new WebView(contextWrapper);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new SessionWebViewClient());
    }

    public static TurbolinksSession getDefault(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new TurbolinksSession(context);
        }
        return defaultInstance;
    }

    public static void resetDefault() {
        defaultInstance = null;
    }

    public TurbolinksSession activity(Activity activity) {
        contextWrapper.setBaseContext(activity);
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        this.view = view;
        return this;
    }

    public TurbolinksSession restoreWithCachedSnapshot(boolean restoreWithCachedSnapshot) {
        this.restoreWithCachedSnapshot = restoreWithCachedSnapshot;
        return this;
    }

    public void visit(String location) {
        if (view != null) {
            view.showWebView(webView);
        }
        boolean restore = restoreWithCachedSnapshot && location != null && location.equals(shownLocation);
        restoreWithCachedSnapshot = false;
        if (restore) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.visitCompleted();
                    }
                }
            });
        } else {
            webView.loadUrl(location);
        }
    }

    public void visitProposedToLocationWithAction(String location, String action) {
        if (adapter != null) {
            adapter.visitProposedToLocationWithAction(location, action);
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /** The next visit loads its page afresh, even one asked to restore from the snapshot. */
    public void resetToColdBoot() {
        shownLocation = null;
    }

    private class SessionWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadFailed = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!request.isForMainFrame() || request.isRedirect() || adapter == null) {
                return false;
            }
            adapter.visitProposedToLocationWithAction(request.getUrl().toString(), ACTION_ADVANCE);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (adapter == null) {
                return;
            }
            adapter.onPageFinished();
            if (!loadFailed) {
                shownLocation = url;
                adapter.visitCompleted();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) {
                return;
            }
            loadFailed = true;
            if (adapter != null) {
                adapter.onReceivedError(error.getErrorCode());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (!request.isForMainFrame()) {
                return;
            }
            loadFailed = true;
            if (adapter != null) {
                adapter.requestFailedWithStatusCode(errorResponse.getStatusCode());
            }
        }
    }
}
