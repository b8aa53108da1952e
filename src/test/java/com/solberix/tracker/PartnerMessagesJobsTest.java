/*
 * Tests partner messaging from the partner's side. ownerInvites and partnerLogsInAndAccepts set up
 * an accepted partnership, and the owner is played by posting to the server's companion_messages
 * endpoint with the owner's token. The test checks the unread badge, live delivery while the room
 * is open, sending, editing and deleting, a photo upload, and a profile change. rows reads the
 * room as its adapter renders it and serverMessages reads what the server stored, so each step can
 * be checked at both ends.
 */
package com.solberix.tracker;

import static com.solberix.tracker.AccountSteps.str;
import static com.solberix.tracker.PartnerModeJobsTest.ownerInvites;
import static com.solberix.tracker.PartnerModeJobsTest.partnerLogsInAndAccepts;
import static com.solberix.tracker.Web.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.partner.ActivityPartnerMessageRoom;
import com.solberix.tracker.partner.ActivityPartnerProfile;
import com.solberix.tracker.server.ReplacementServer;
import com.solberix.tracker.social.activity.ActivityChooseSkinIcon;
import com.solberix.tracker.social.activity.ActivityEditName;
import com.solberix.tracker.social.activity.ActivityImageEditor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Partner messages; the partner through the screens, the owner's app through the server. */
@RunWith(RobolectricTestRunner.class)
public class PartnerMessagesJobsTest {
    /**
     * A new simulated phone, with its server, for each test method.
     */
    private final Phone phone = new Phone();

    /**
     * Runs even when the test fails.
     */
    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** The message rows of the room as they show: text, or "[photo]" for a shown picture. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no recycled view, so rows that are
            // scrolled off screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            // A row counts as a photo when its preview image is visible; otherwise its message
            // text is taken.
            boolean photo = row.findViewById(R.id.imageview_preview_for_feed).getVisibility() == View.VISIBLE;
            rows.add(photo ? "[photo]" : ((TextView) row.findViewById(R.id.textView_feed_message)).getText().toString());
        }
        return rows;
    }

    /** The row of a message as it shows, once the user has scrolled to it. */
    private View shownRow(ListView list, int position) {
        // Scrolls with setSelection only when the position is outside the visible range, then
        // settles so that the list lays out its children.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            phone.settle();
        }
        // Turns the adapter position into a child index. For example, with the first visible row
        // at 1, position 3 is child 2. Unlike the views from rows, this view is attached, so taps
        // on it reach the list.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private List<String> serverMessages() {
        List<String> texts = new ArrayList<>();
        for (String[] message : phone.server.getStore().messages("owner@example.com")) {
            // Each stored message is read as sender at index 0, text at 1, and an image key at 2,
            // which is null for a text message.
            texts.add(message[0] + ": " + (message[2] == null ? message[1] : "[photo]"));
        }
        return texts;
    }

    @Test
    public void partnerReadsSendsEditsDeletesSendsAPhotoAndGetsMessagesLive() throws Exception {
        // Only Period is shared; owner[0] is the owner's token, used in the messages URL.
        String[] owner = ownerInvites(phone, "owner@example.com", "partner@example.com", "Period");
        String messages = "http://127.0.0.1:" + phone.server.getHttpPort() + "/api/v2/companion_messages.json?token=" + owner[0];
        partnerLogsInAndAccepts(phone, "partner@example.com");

        // A message written while the partner's app is in the background is unread on home.
        http("POST", messages, "companion_message[content]=Hello+from+Alex");
        phone.pressHomeAndReturn();
        phone.settleUntil(() -> PartnerWebServiceEngine.getInstance().getBadgeNumber() == 1);
        assertEquals(1, PartnerWebServiceEngine.getInstance().getBadgeNumber());

        phone.tap(R.id.layout_home_partner_messages);
        ActivityPartnerMessageRoom room = phone.top(ActivityPartnerMessageRoom.class);
        ListView list = room.findViewById(R.id.listview_partnermessages_page);
        phone.settleUntil(() -> rows(list).size() == 1);
        assertEquals(Arrays.asList("Hello from Alex"), rows(list));
        // Opening the room and loading the message clears the badge.
        assertEquals(0, PartnerWebServiceEngine.getInstance().getBadgeNumber());

        // The owner writes while the room is open: the message arrives live over Pusher.
        phone.settleUntil(() -> phone.server.getStore().listensOnPusher("partner@example.com"));
        http("POST", messages, "companion_message[content]=Are+you+there%3F");
        phone.settleUntil(() -> rows(list).size() == 2);
        assertEquals(Arrays.asList("Hello from Alex", "Are you there?"), rows(list));

        // Sent, edited, deleted.
        phone.type(R.id.editText_send_message, "Hi Alex");
        phone.tap(R.id.textview_send);
        phone.settleUntil(() -> rows(list).size() == 3);
        phone.type(R.id.editText_send_message, "Wrong message");
        phone.tap(R.id.textview_send);
        phone.settleUntil(() -> rows(list).size() == 4);
        // The sent message at index 2 is scrolled into view and tapped to show its edit button;
        // the dialog's text is replaced and saved.
        View row = shownRow(list, 2);
        phone.tap(row);
        phone.tap(row.findViewById(R.id.button_conversation_edit));
        phone.typeInDialog("Hi Alex, see you at 7");
        phone.tapDialogButton(str(R.string.button_save));
        phone.settleUntil(() -> rows(list).contains("Hi Alex, see you at 7"));
        // After the edit, index 3 is still the wrong message; its delete button removes it,
        // leaving three rows.
        row = shownRow(list, 3);
        phone.tap(row);
        phone.tap(row.findViewById(R.id.button_conversation_delete));
        phone.settleUntil(() -> rows(list).size() == 3);
        assertEquals(Arrays.asList("Hello from Alex", "Are you there?", "Hi Alex, see you at 7"), rows(list));
        // The server agrees with the room, and each message carries its sender.
        assertEquals(Arrays.asList("owner@example.com: Hello from Alex", "owner@example.com: Are you there?",
                "partner@example.com: Hi Alex, see you at 7"), serverMessages());

        // A photo from the gallery, cropped in the editor, goes to S3 in three sizes and with a message.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "beach.jpg");
        // A 64 by 48 JPEG written to the app's external cache is returned below as the gallery
        // result.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        phone.tapText(str(R.string.ui_photo));
        phone.tapPopupItem(str(R.string.ui_choose_a_photo));
        phone.allowPermissions();
        // Choosing a photo asks for permissions first; the last outside intent is then answered
        // with RESULT_OK and the file's URI.
        phone.answerExternal(phone.lastExternalIntent(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ActivityImageEditor editor = phone.top(ActivityImageEditor.class);
        // The editor's loading layer must be gone before the right-hand button confirms the crop.
        phone.settleUntil(() -> editor.findViewById(R.id.layout_editor_loading).getVisibility() != View.VISIBLE);
        phone.tap(R.id.button_image_editor_right_item);
        phone.top(ActivityPartnerMessageRoom.class);
        // The room shows its own loading layer while the picture is handled, and send is tapped
        // only after it is gone.
        phone.settleUntil(() -> room.findViewById(R.id.layout_messages_loading).getVisibility() == View.GONE);
        phone.tap(R.id.textview_send);
        phone.settleUntil(() -> rows(list).size() == 4);
        assertEquals(Arrays.asList("Hello from Alex", "Are you there?", "Hi Alex, see you at 7", "[photo]"), rows(list));
        List<String[]> stored = phone.server.getStore().messages("owner@example.com");
        String images = ReplacementServer.BUCKET + "/attachments/users/" + UserAccountEngine.userInfo.getUniqueID() + "/images/"
                + stored.get(stored.size() - 1)[2] + "/";
        for (String size : new String[]{"small", "medium", "large"}) {
            // Each of the three sizes must exist as an object in the bucket.
            assertNotNull(size, phone.server.getStore().object(images + size));
        }

        // The profile: a new name and a skin icon as photo, as the owner's app sees them.
        phone.tapText(str(R.string.ui_profile));
        phone.top(ActivityPartnerProfile.class);
        phone.tapText("Sam");
        phone.top(ActivityEditName.class);
        phone.type(R.id.edittext_companion_name, "Sammy");
        // The new name is entered and saved by going back to the profile.
        phone.tap(R.id.button_edit_name_back);
        phone.top(ActivityPartnerProfile.class);
        phone.tap(R.id.imageButton_partnerprofile);
        phone.tapPopupItem(str(R.string.ui_choose_an_icon));
        phone.top(ActivityChooseSkinIcon.class);
        phone.tap(R.id.ui_icon_nature);
        phone.tap(R.id.button_choose_skin_icon_right_item);
        phone.top(ActivityPartnerProfile.class);
        // Done saves the name and the icon and returns to the message room.
        phone.tap(R.id.button_partnerprofile_done);
        phone.waitFor(ActivityPartnerMessageRoom.class);
        // The owner's view of the partner is read from to_user on the first message in the owner's
        // message list.
        JSONObject partner = new JSONObject(http("GET", messages, null)).getJSONArray("companion_messages")
                .getJSONObject(0).getJSONObject("companion_message").getJSONObject("to_user");
        assertEquals("Sammy", partner.getString("companion_name"));
        // The thumbnail URL must give a non-empty body, and Web.status must be 200 after that
        // call.
        assertTrue(http("GET", partner.getString("companion_profile_thumbnail_url"), null).length() > 0);
        assertEquals(200, Web.status);
    }
}
