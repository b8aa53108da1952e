/*
 * Opens the skin picker from Settings in the lite app and previews one skin. It checks that Back
 * first hides the preview, that no theme is written to shared preferences and that the default
 * skin stays. A second Back then returns to Settings.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.solberix.tracker.activity.ActivitySelectSkin;
import com.solberix.tracker.activity.ActivitySettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinsTest {
    private final Phone phone = new Phone();
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        phone.shutdown();
    }

    @Test
    public void liteShowsSkinPreviewsButKeepsTheDefaultTheme() {
        AccountSteps.startToHome(phone);
        phone.tap(R.id.textview_home_settings);
        phone.tapText(app.getString(R.string.ui_appearance));
        ActivitySelectSkin skins = phone.top(ActivitySelectSkin.class);

        // Tapping a skin's name opens its preview image over the list rather than applying the
        // skin.
        phone.tapText("Glam Girl");
        assertEquals(View.VISIBLE, skins.findViewById(R.id.skin_preview_image_layout).getVisibility());
        assertNotNull(((ImageView) skins.findViewById(R.id.skin_preview_image)).getDrawable());
        // Back closes the preview first.
        skins.onBackPressed();
        phone.settle();
        assertEquals(View.GONE, skins.findViewById(R.id.skin_preview_image_layout).getVisibility());
        // Only Deluxe stores the chosen theme.
        assertFalse(ApplicationPeriodTrackerLite.getSharedPreferences().contains(ApplicationPeriodTrackerLite.TAG_THEME));
        assertEquals(ApplicationPeriodTrackerLite.THEME_DEFAULT, ApplicationPeriodTrackerLite.getSkin());
        // The first Back only closed the preview, so a second one is needed to leave the screen.
        skins.onBackPressed();
        phone.top(ActivitySettings.class);
    }
}
