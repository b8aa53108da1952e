package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.EditText;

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

/** The TTC chart shared to the community: group, guidelines, the new post with the chart's image on the server. */
@RunWith(RobolectricTestRunner.class)
public class ShareToCommunityTest extends PregnancyTtcJobsBase {
    private static final String EMAIL = "share@example.com";

    @Test
    public void theChartGoesToTheCommunityAsANewPostWithItsImage() throws Exception {
        // A patron who named herself and gave her age in the community on her other phone.
        String token = Web.account(phone, EMAIL, PASSWORD, true);
        Web.http("PUT", Web.api("users/me.json?token=" + token), "user[first_name]=Ann&user[last_name]=Lee&user[age]=31");
        AccountSteps.logInAtFirstStart(phone, EMAIL, PASSWORD);
        WebView web = chartOfFirstCycle(daysFromToday(-40), daysFromToday(-12));

        // Share on the community: the page's images, as its script makes them.
        shareChart(web, loadedChartCall(web), R.string.ui_share_on_social_media);

        // The group: the server's default TTC group is ticked.
        phone.top(ActivityTTCCategory.class);
        assertTrue(phone.texts().contains("TTC over 35"));
        phone.tap(R.id.button_ttc_category_right_item);

        // Logged in with fewer than 5 posts: the guidelines first.
        phone.top(ActivityCommunityGuidelines.class);
        assertTrue(phone.text(R.id.textview_guidelines).startsWith("Be kind."));
        phone.tap(R.id.button_community_right);

        // The new post holds the chart's cycle; posting uploads its image and adds the post.
        ActivityAddNewPost newPost = phone.top(ActivityAddNewPost.class);
        String message = ((EditText) newPost.findViewById(R.id.editText_add_post)).getText().toString();
        assertTrue(message, message.startsWith(str(R.string.chart_bar_cycle)));
        phone.tap(R.id.button_add_post_right_item);
        phone.waitFor(ActivityTTCChart.class);

        // What other members find in the group.
        String word = message.split("[^A-Za-z]+")[0];
        JSONArray items = new JSONObject(Web.http("GET", Web.api("api/v2/groups/1/posts/related.json?query="
                + URLEncoder.encode(word, "UTF-8") + "&token=" + token), null)).getJSONArray("items");
        assertEquals(1, items.length());
        JSONObject post = items.getJSONObject(0).getJSONObject("post");
        assertEquals(message, post.getString("title"));
        assertEquals(1, post.getLong("group_id"));
        String image = post.getJSONObject("media_item").getString("large_url");
        assertNotNull(phone.server.getStore().object(image.substring(image.indexOf("/s3/") + 4)));
    }
}
