/*
 * Two smoke tests. One reads seeded values from the freshly created database, and the other opens
 * each activity in the app's manifest with the extras its callers pass. Before the loop, the
 * second test logs in an account through the Web test helper, stores two periods, and fetches a
 * community group and a post to pass as extras. Each activity that throws is recorded as its name
 * and root cause instead of stopping the loop, and a single assertion at the end reports them all.
 */
package com.solberix.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.SocialPost;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EveryScreenTest {
    @Test
    public void freshDatabaseIsCreatedFromTheDumpWithItsSeededRows() {
        // One row holds three scalar subqueries: the default cycle value, the Flow Notes value
        // map, and the count of moods that are not custom.
        Cursor c = ApplicationPeriodTrackerLite.getDatabaseUtilities().getReadableDatabase()
                .rawQuery("SELECT (SELECT value FROM db_info WHERE key = 'DefaultCycleKey'), (SELECT value_map FROM symptoms WHERE name = 'Flow Notes'), (SELECT count(*) FROM moods WHERE custom = 0)", null);
        c.moveToFirst();
        assertEquals("28", c.getString(0));
        assertEquals("light,medium,heavy", c.getString(1));
        // Only "at least one" seeded mood is required, not an exact count.
        assertTrue(c.getInt(2) > 0);
        c.close();
    }

    @Test
    public void everyDeclaredActivityOpensWithTheExtrasItsCallersPass() throws Exception {
        // The Phone is local to this test and is shut down in the finally block, even when setup
        // throws.
        Phone phone = new Phone();
        List<String> failed = new ArrayList<>();
        try {
            // What the callers have before they open these screens: a logged-in account, two periods.
            Web.account(phone, "screens@example.com", "secret1", false);
            UserAccountEngine.loginToAccount("screens@example.com", "secret1");
            // Login finishes asynchronously, so the test waits until userInfo is filled in before
            // reading the auth token.
            phone.settleUntil(() -> UserAccountEngine.userInfo != null);
            int today = CommonUtils.getTodayYyyyMmDd();
            // Two periods 28 days apart, so screens that need a previous cycle have one.
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 20240101, 20240101));
            ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPeriod(new Periods(0, 0, 20240129, 20240129));
            // Whichever period the list holds first supplies the yyyymmdd and id that
            // ActivityEditPeriod is given.
            Periods first = Periods.getAllPeriods().get(0);
            // A group and a post of the native community, as the server hands them to the screens that open these.
            String token = "?token=" + UserAccountEngine.getAuthToken();
            // The group is built from the default_group.group object of the category response, the
            // same map form the screens receive.
            SocialGroup group = new SocialGroup(SocialWebServiceManager.getMapOfJSonObject(new JSONObject(Web.http("GET",
                    Web.api("api/v2/groups/ttc_category_groups.json" + token), null)).getJSONObject("default_group").getJSONObject("group")));
            // The post is created on the server and rebuilt from the "post" object of the reply.
            SocialPost post = new SocialPost(SocialWebServiceManager.getMapOfJSonObject(new JSONObject(Web.http("POST",
                    Web.api("api/v2/groups/1/posts.json" + token), "post[title]=Any+tips%3F&post[post_type]=2")).getJSONObject("post")));

            // GET_ACTIVITIES fills in the activities array with every activity the manifest
            // declares.
            ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                try {
                    // asSubclass throws for a class that is not an Activity, and that lands in the
                    // catch below like any other failure.
                    Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                    Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
                    // Each case passes the extras its screen's callers supply. The default case
                    // opens the screen with a bare intent.
                    switch (cls.getSimpleName()) {
                        case "ActivityEditPeriod":
                            intent.putExtra("yyyymmdd", first.getYyyymmdd()).putExtra("id", first.getId());
                            break;
                        case "ActivityAddEditSleep":
                            intent.putExtra("note_yyyymmdd", today);
                            break;
                        case "ActivityExerciseDetail":
                            Exercise exercise = new Exercise();
                            exercise.setPropertiesForStandard(1, Exercise.ComputeMode.AUTO.getIntValue(), 0, 0, 0);
                            intent.putExtra("exercise_info", exercise).putExtra("note_yyyymmdd", today).putExtra("saved_weight", 60f);
                            break;
                        case "ActivityTTCMethodAlertDetails":
                            intent.putExtra("method_type", "OPKTTCMethodKey").putExtra("method_string", "OPK");
                            break;
                        case "ActivityTTCNonMethodAlertDetails":
                            intent.putExtra("alert_type", "pregnancy");
                            break;
                        case "ActivityPost":
                        case "ActivitySearchGroup":
                            intent.putExtra("selected_group", group).putExtra("back_button_title", "Groups");
                            break;
                        case "ActivityTip":
                            intent.putExtra("selected_tip_post", post).putExtra("back_button_title", group.getName());
                            break;
                        case "ActivitySurvey":
                            intent.putExtra("selected_survey_post", post).putExtra("back_button_title", group.getName()).putExtra("survey_style", false);
                            break;
                        case "ActivityConversation":
                            intent.putExtra("selected_post", post).putExtra("back_button_title", group.getName());
                            break;
                        case "ActivityAddTipComment":
                            intent.putExtra("parent_tip_post", post);
                            break;
                        case "ActivityReportAbuse":
                            intent.putExtra("selected_post", post);
                            break;
                        case "ActivityPublicProfile":
                            // The public profile is opened for the post's author.
                            intent.putExtra("selected_user", post.getUserInfo().getUniqueID());
                            break;
                        case "ActivityEditor":
                            intent.putExtra("content", post.getTitle()).putExtra("item_id", post.getUniqueID())
                                    .putExtra("parent_id", post.getGroupID()).putExtra("item_type", "tip_type");
                            break;
                        case "ActivityConfirmation":
                            intent.putExtra("signup_email_address", "screens@example.com");
                            break;
                        case "ActivityManualLocation":
                            intent.putExtra("country", "Italy").putExtra("state", "").putExtra("city", "Rome");
                            break;
                        case "ActivitySocialNetworks":
                            intent.putExtra("pinterest", "").putExtra("blog", "").putExtra("tumblr", "").putExtra("twitter", "ann").putExtra("instagram", "");
                            break;
                        default:
                            break;
                    }
                    // setup takes the activity through create, start and resume, and makes it
                    // visible, so a crash in any of those steps is caught.
                    Activity a = Robolectric.buildActivity(cls, intent).setup().get();
                    assertNotNull(a.getWindow().getDecorView());
                } catch (Throwable t) {
                    Throwable c = t;
                    while (c.getCause() != null) c = c.getCause();
                    failed.add(info.name + ": " + c);
                }
            }
        } finally {
            phone.shutdown();
        }
        // Failures are joined one per line, so a single run lists every screen that did not open.
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
