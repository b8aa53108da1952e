package com.solberix.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test host for web pages: Robolectric's WebView fetches nothing and calls no client back, so this
 * plays the browser engine. It fetches from the replacement server the page a WebView was asked to
 * load and drives that WebView's client as a page load does; a tap on a link of the page goes to the
 * client's shouldOverrideUrlLoading first, as in a real WebView. It also plays another client of the
 * server (a browser opening a mail link, another phone of the same account).
 */
public final class Web {
    /** The status of the last page fetched. */
    public static int status;
    /** The page each WebView shows. */
    private static final Map<WebView, String> pages = new java.util.WeakHashMap<>();

    private Web() {
    }

    public static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(bytes);
        }
        return bytes.toString("UTF-8");
    }

    static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The address of a call of the replacement server's API. */
    static String api(String path) {
        return System.getProperty("tracker.host_server") + path;
    }

    /**
     * An account made on the server by another client (sign-up, the link of the activation mail,
     * log-in) and, when asked, subscribed as a patron from another Android phone. Returns that
     * client's token.
     */
    public static String account(Phone phone, String email, String password, boolean patron) throws Exception {
        http("POST", api("users.json"), "user[email]=" + enc(email) + "&user[password]=" + enc(password)
                + "&user[password_confirmation]=" + enc(password));
        http("GET", phone.server.getStore().lastMailTo(email).link, null);
        String token = new JSONObject(http("POST", api("sessions.json"), "email=" + enc(email) + "&password=" + enc(password)))
                .getJSONObject("response").getString("token");
        if (patron) {
            http("POST", api("api/v2/patron/subscribe.json"), "token=" + token
                    + "&subscription[platform]=android&subscription[purchase_token]=other-phone&subscription[order_id]=GPA.other"
                    + "&subscription[product_id]=com.gpapps.ptracker.patronannually");
        }
        return token;
    }

    /** Loads in the WebView the page it was last asked for: fetched from the server, with its client called back. */
    public static String load(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        String html = http("GET", url, null);
        pages.put(webView, html);
        if (status >= 400) {
            client.onReceivedHttpError(webView, request(url), new WebResourceResponse("text/html", "utf-8", status, "Error",
                    Collections.<String, String>emptyMap(), new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))));
        }
        client.onPageFinished(webView, url);
        return html;
    }

    /** The address of the link with this text on the page last loaded, resolved against the page's address. */
    public static String link(WebView webView, String text) {
        String html = pages.get(webView);
        Matcher m = Pattern.compile("<a href=\"([^\"]*)\">([^<]*)</a>").matcher(html);
        while (m.find()) {
            if (m.group(2).equals(text)) {
                String href = m.group(1).replace("&amp;", "&");
                return href.contains("://") ? href : shadowOf(webView).getLastLoadedUrl().replaceAll("[^/]*$", "") + href;
            }
        }
        throw new AssertionError("no link '" + text + "' on " + html);
    }

    /** Taps the link with this text: the client may take it; if not, the WebView loads it. */
    public static void tap(WebView webView, String text) throws Exception {
        open(webView, link(webView, text));
    }

    /** Follows a link to this address from the page shown (one the server cannot give us). */
    public static void open(WebView webView, String href) throws Exception {
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(href))) {
            webView.loadUrl(href);
            load(webView);
        }
    }

    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
