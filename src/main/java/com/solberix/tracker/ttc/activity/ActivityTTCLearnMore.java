/*
 * Plays an about-TTC video. onCreate asks the host server, using the user's auth token, for JSON
 * holding the video URL, and the answer reaches processResponse through TTCVideoHandler.
 * processResponse starts playback with that URL at once. It also starts a background check of the
 * URL without following redirects, and that check's result reaches playVideo again through
 * TTCGettingLinkHandler. Both handlers hold only weak references, so a pending message does not
 * keep a closed activity alive.
 */
package com.solberix.tracker.ttc.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTTCLearnMore extends SuperActivity {
    /**
     * Both handlers are built with no looper argument while the activity is constructed, so they
     * bind to the main thread. Their messages can therefore touch views.
     */
    private final TTCVideoHandler videoHandler = new TTCVideoHandler(this);
    private final TTCGettingLinkHandler linkHandler = new TTCGettingLinkHandler(this);
    private VideoView ttcAboutVideoView;
    private NetworkRequest netRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ttc_learnmore);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_titlebar), (v, insets) -> {
            Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, statusBarInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        ttcAboutVideoView = (VideoView) findViewById(R.id.videoView_about_ttc);
        getVideo();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_ttc_titlebar);
        setBackgroundById(R.id.button_ttc_home);
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void homeClick(View v) {
        onBackPressed();
    }

    private void getVideo() {
        final String toStringUrl = CommonUtils.getHostServer() + "api/v2/ttc/about_video_url.json?token=" + UserAccountEngine.getAuthToken();
        DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "getVideo->");
        netRequest = new NetworkRequest(videoHandler);
        // The response, tagged "TTC_VIDEO", arrives in TTCVideoHandler.handleMessage.
        netRequest.execute(new GeneralHttpClient[]{new GeneralHttpClient(toStringUrl, null, "GET", "TTC_VIDEO")});
    }

    private void processResponse(String response) {
        try {
            // If the body is not valid JSON, the exception is swallowed and no video plays.
            final JSONObject res = new JSONObject(response);

            // resolve a possible redirect of the video URL without following it automatically
            new Thread() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        // optString returns "" for a missing key. new URL("") then throws
                        // MalformedURLException, an IOException, so no message is sent.
                        String url = res.optString("about_video_url");

                        URL client = new URL(url);
                        connection = (HttpURLConnection) client.openConnection();

                        connection.setInstanceFollowRedirects(false);
                        connection.connect();
                        int responseCode = connection.getResponseCode();

                        String redirectedUrl = connection.getHeaderField("Location");
                        Message msg = new Message();

                        // Only a 302 counts as a redirect: a 302 sends the Location header, a 200
                        // sends the original URL, and any other code, such as 301, sends null.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                            msg.obj = redirectedUrl;
                        else if (responseCode == HttpURLConnection.HTTP_OK)
                            msg.obj = url;
                        else
                            msg.obj = null;

                        // The worker thread cannot touch views, so the URL is handed to the
                        // main-thread handler.
                        linkHandler.sendMessage(msg);
                    } catch (IOException e) {
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }

                }
            }.start();

            // Playback starts at once with the unchecked URL, without waiting for the thread. A
            // later message from the check calls playVideo again and replaces the source.
            playVideo(res.optString("about_video_url"));
        } catch (JSONException e) {
        }
    }

    private void playVideo(String url) {
        DisplayLogger.instance().debugLog(true, "ActivityTTCLearnMore", "video url->" + url);

        // Sets the height to 1.5 times the current width, so a width of 720 px gives 1080 px.
        // Before the view has been laid out, the width is 0 and so is the height.
        float newHeight = 1.5F * ttcAboutVideoView.getWidth();
        ViewGroup.LayoutParams params = ttcAboutVideoView.getLayoutParams();
        params.height = (int) newHeight;

        // Any failure while setting up playback is only printed, and focus and the prepared
        // listener are still set afterwards.
        try {
            MediaController mc = new MediaController(this);
            mc.setAnchorView(ttcAboutVideoView);
            Uri video = Uri.parse(url);
            ttcAboutVideoView.setMediaController(mc);
            ttcAboutVideoView.setVideoURI(video);
            ttcAboutVideoView.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ttcAboutVideoView.requestFocus();
        // start() is called again once the media is prepared, so playback begins even if the
        // earlier start() came before preparation finished.
        ttcAboutVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            // Play the video once it is prepared
            @Override
            public void onPrepared(MediaPlayer mp) {
                ttcAboutVideoView.start();
            }
        });
    }

    private static class TTCGettingLinkHandler extends Handler {
        private final WeakReference<ActivityTTCLearnMore> parentRef;

        public TTCGettingLinkHandler(ActivityTTCLearnMore parent) {
            parentRef = new WeakReference<ActivityTTCLearnMore>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj can be null when the redirect check got a status other than 200 or 302, and
            // that null is passed on to playVideo.
            if (msg != null) {
                String url = (String) msg.obj;
                ActivityTTCLearnMore parent = parentRef.get();
                if (parent != null) {
                    parent.playVideo(url);
                }
            }
        }
    }

    private static class TTCVideoHandler extends Handler {
        private final WeakReference<ActivityTTCLearnMore> parentRef;

        public TTCVideoHandler(ActivityTTCLearnMore parent) {
            parentRef = new WeakReference<ActivityTTCLearnMore>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // Cancelled requests are ignored. Any other message is expected to carry a map
                // with "http_status" and "input_stream" entries.
                if (msg.what != GeneralHttpClient.REQUEST_CANCELLED) {
                    ActivityTTCLearnMore parent = parentRef.get();
                    Map<String, String> resultMap = (Map<String, String>) msg.obj;
                    int status = Integer.valueOf(resultMap.get("http_status"));
                    // Only 200 and 201 bodies are parsed; any other status leaves the video
                    // unplayed.
                    if (status == 200 || status == 201) {
                        String result = resultMap.get("input_stream");

                        if (parent != null) {
                            parent.processResponse(result);
                        }
                    }

                    if (parent != null) {
                        // Clears the request reference after any response that was not cancelled,
                        // but only while the activity is still reachable.
                        parent.netRequest = null;
                    }
                }
            }
        }
    }


}
