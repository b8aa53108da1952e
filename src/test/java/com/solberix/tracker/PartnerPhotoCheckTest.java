/*
 * Checks two ways a photo reaches the partner profile. First, a 7 x 5 PNG is uploaded to the
 * server as a multipart form by another client before this phone logs in. Once her invitation
 * makes the phone share her data, the profile downloads that photo and shows it. Second, the test
 * plays the camera: it writes a 9 x 4 JPEG to the content URI the capture intent carries, then
 * answers the intent. The profile must then show the new size, which tells the two photos apart.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.solberix.tracker.activity.ActivityHome;
import com.solberix.tracker.partner.ActivityDataShareSettings;
import com.solberix.tracker.partner.ActivityInvitePartner;
import com.solberix.tracker.partner.ActivityInvitePartnerDataOptions;
import com.solberix.tracker.partner.ActivityInvitePartnerPersonalization;
import com.solberix.tracker.partner.ActivityPartnerMessageRoom;
import com.solberix.tracker.partner.ActivityPartnerProfile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * The SmartImageView stand-in where the program uses it on a screen it reaches:
 * the partner profile of a member who shares her data shows her photo from the replacement server;
 * and ImageFileContentProvider: a photo the camera writes through it is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerPhotoCheckTest {
    /**
     * Both values are used to create the account on the server and again to log in on the phone.
     */
    private static final String EMAIL = "mia@example.org";
    private static final String PASSWORD = "secret12";

    private final Phone phone = new Phone();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    /** Her other phone sets her profile photo (a 7 x 5 PNG). */
    private static void uploadPhotoFromOtherPhone(String token) throws Exception {
        // A zero-filled RGB image, so all black; only its size matters, and the profile assertions
        // check it.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The server address comes from the `tracker.host_server` system property, and the token
        // comes from `Web.account`.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("tracker.host_server") + "users/me.json?token=" + token).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The multipart boundary declared here must match the "--XyZ" markers written into the
        // body below.
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"user[companion_photo]\"; filename=\"me.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(png.toByteArray());
            // The closing marker adds "--" after the boundary to end the form.
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The upload must succeed before the phone logs in, so the photo is already on the server
        // when the profile opens.
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void partnerProfileShowsHerPhotoFromTheServer() throws Exception {
        // The account is created and the photo set before the first start; the log-in then happens
        // through the screens.
        uploadPhotoFromOtherPhone(Web.account(phone, EMAIL, PASSWORD, false));
        AccountSteps.logInAtFirstStart(phone, EMAIL, PASSWORD);

        // She invites her partner, which makes this phone share her data.
        phone.tap(R.id.textview_home_settings);
        phone.tap(R.id.layout_data_share);
        phone.top(ActivityDataShareSettings.class);
        phone.tap(R.id.textview_datashare_row);
        phone.top(ActivityInvitePartner.class);
        phone.type(R.id.edittext_ds_invite_email, "sam@example.org");
        // The invitation takes the partner's email, then both names, then accepts the data options
        // as offered.
        phone.tap(R.id.button_ds_invite_next);
        phone.top(ActivityInvitePartnerPersonalization.class);
        phone.type(R.id.edittext_ds_invite_personalization_partnername, "Sam");
        phone.type(R.id.edittext_ds_invite_personalization_ownername, "Mia");
        phone.tap(R.id.button_ds_invite_personalization_next);
        phone.top(ActivityInvitePartnerDataOptions.class);
        phone.tap(R.id.button_ds_details_done);
        phone.waitFor(ActivityDataShareSettings.class);
        // Goes back through settings to home, where the partner messages row is reached.
        phone.tap(R.id.button_datashare_back);
        phone.tap(R.id.button_settings_home);
        phone.top(ActivityHome.class);

        // Messages, then her profile: the photo is downloaded from the server and shown.
        phone.tap(R.id.layout_home_partner_messages);
        phone.top(ActivityPartnerMessageRoom.class);
        phone.tapText(AccountSteps.str(R.string.ui_profile));
        ImageView photo = phone.top(ActivityPartnerProfile.class).findViewById(R.id.imageButton_partnerprofile);
        // The download finishes on another thread, so the test waits for a bitmap drawable; the
        // assertion fails the test if there still isn't one.
        phone.settleUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
        assertTrue(photo.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // A 7 x 5 bitmap matches the uploaded PNG, showing that the image is the one from the
        // server.
        assertEquals(7, shown.getWidth());
        assertEquals(5, shown.getHeight());

        // A new photo taken with the camera: the camera writes through ImageFileContentProvider.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        phone.tap(R.id.imageButton_partnerprofile);
        phone.tapPopupItem(AccountSteps.str(R.string.ui_take_a_photo));
        // The capture intent is recorded rather than carried out, so the test can act as the
        // camera.
        Intent camera = phone.lastExternalIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writing to the intent's `EXTRA_OUTPUT` URI through the content resolver goes through
        // `ImageFileContentProvider`, as a real camera would.
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver()
                .openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(9, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data intent, so the app has to read the photo from the URI it
        // handed out.
        phone.answerExternal(camera, Activity.RESULT_OK, null);
        // Waiting for width 9 tells the new 9 x 4 photo apart from the 7 x 5 one already shown.
        phone.settleUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 9);
        assertEquals(4, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
    }
}
