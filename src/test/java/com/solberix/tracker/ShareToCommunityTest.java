package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.activity.ActivityPeriodSummary;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.social.activity.ActivityAddNewPost;
import com.solberix.tracker.social.activity.ActivityCommunityGuidelines;
import com.solberix.tracker.social.activity.ActivityTTCCategory;
import com.solberix.tracker.ttc.chart.ActivityTTCChart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Issue 14: the TTC chart shared to the community: group, guidelines, the new post with the chart's image on the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareToCommunityTest extends PregnancyTtcJobsBase {
    private static final String EMAIL = "share@example.com";

    @Test
    public void theChartGoesToTheCommunityAsANewPostWithItsImage() throws Exception {
        // A patron who named herself and gave her age in the community on her other phone.
        String token = Web.account(phone, EMAIL, PASSWORD, true);
        String host = System.getProperty("tracker.host_server");
        Web.http("PUT", host + "users/me.json?token=" + token, "user[first_name]=Ann&user[last_name]=Lee&user[age]=31");
        CommunityPatronJobsTest.logInAtFirstStart(phone, EMAIL, PASSWORD);
        int a = daysFromToday(-40);
        logPeriodStart(a);
        logPeriodStart(daysFromToday(-12));
        logCycleNotes(a);
        turnOnTTC();

        phone.tap(R.id.textview_home_period_summary);
        phone.top(ActivityPeriodSummary.class);
        phone.tapText(str(R.string.trying_to_conceive));
        ActivityTTCChart chart = phone.top(ActivityTTCChart.class);
        phone.tap(R.id.textview_prev_period);
        WebView web = chart.findViewById(R.id.webview_ttc);
        assertEquals(TTCManager.TTC_CHART_HTML_URL, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, TTCManager.TTC_CHART_HTML_URL);
        String chartCall = shadowOf(web).getLastLoadedUrl();

        // Share on the community: the page's images, as its script makes them.
        phone.tapText(str(R.string.ui_share));
        phone.tapText(str(R.string.ui_share_on_social_media));
        String countCall = shadowOf(web).getLastLoadedUrl();
        answer(web, only(runInNode(ttcFolder(), "ttc_chart.html", chartCall, countCall), "set_chart_images_count"));
        String imageCall = shadowOf(web).getLastLoadedUrl();
        answer(web, only(runInNode(ttcFolder(), "ttc_chart.html", chartCall, countCall, imageCall), "set_chart_image"));

        // The group: the server's default TTC group is ticked.
        phone.top(ActivityTTCCategory.class);
        assertTrue(phone.texts().contains("TTC over 35"));
        phone.tap(R.id.button_ttc_category_right_item);

        // Logged in with fewer than 5 posts: the guidelines first.
        phone.top(ActivityCommunityGuidelines.class);
        assertTrue(((TextView) phone.top().findViewById(R.id.textview_guidelines)).getText().toString().startsWith("Be kind."));
        phone.tap(R.id.button_community_right);

        // The new post holds the chart's cycle; posting uploads its image and adds the post.
        ActivityAddNewPost newPost = phone.top(ActivityAddNewPost.class);
        String message = ((EditText) newPost.findViewById(R.id.editText_add_post)).getText().toString();
        assertTrue(message, message.startsWith(str(R.string.chart_bar_cycle)));
        phone.tap(R.id.button_add_post_right_item);
        phone.settleUntil(() -> phone.top() instanceof ActivityTTCChart);
        phone.top(ActivityTTCChart.class);

        // What other members find in the group.
        String word = message.split("[^A-Za-z]+")[0];
        JSONArray items = new JSONObject(Web.http("GET", host + "api/v2/groups/1/posts/related.json?query="
                + URLEncoder.encode(word, "UTF-8") + "&token=" + token, null)).getJSONArray("items");
        assertEquals(1, items.length());
        JSONObject post = items.getJSONObject(0).getJSONObject("post");
        assertEquals(message, post.getString("title"));
        assertEquals(1, post.getLong("group_id"));
        String image = post.getJSONObject("media_item").getString("large_url");
        assertNotNull(phone.server.getStore().object(image.substring(image.indexOf("/s3/") + 4)));
    }

    private static List<JSONObject> only(List<JSONObject> run, String call) {
        List<JSONObject> calls = new ArrayList<>();
        for (JSONObject o : run) {
            if (call.equals(o.optString("call"))) {
                calls.add(o);
            }
        }
        return calls;
    }
}
