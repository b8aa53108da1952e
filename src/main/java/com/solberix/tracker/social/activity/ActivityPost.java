/*
 * Shows the posts of one social group, passed in the launching intent, as a paged list with
 * options to follow or unfollow, block or unblock, and search the group. onResume registers a
 * local broadcast receiver and, unless the user is returning from a conversation screen, resets
 * the paging state and fetches the first page. Each fetch callback appends posts, or replaces them
 * on a first page, and refreshes the list. The adapter's trailing loading row starts the next
 * page, using the lastDate cursor. Started web requests are kept in requestsPerformed under their
 * request type, removed by their callbacks and cancelled in onPause. Taps on in-text links reach
 * loadLinkWithURL through ClickHandler.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.SocialEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityPost extends SuperActivity {

    /**
     * Group whose posts are shown, read from the "selected_group" extra; its unique ID goes into
     * every web request, and its post settings can hide the add-post button and the follow menu
     * item.
     */
    private SocialGroup group;
    private ListView postListView;
    /**
     * Single adapter instance; it reads postsArray and the paging flags directly, so it must be
     * notified after either changes.
     */
    private postAdapter adapter;
    /**
     * Chooses the follow or unfollow title in the options menu; set from SocialEngine in onCreate,
     * by the broadcast receiver, and by the follow and unfollow success callbacks.
     */
    private boolean isGroupMember;
    /**
     * Posts loaded so far, in the order the server returned them across pages; adapter positions
     * index straight into this list.
     */
    private ArrayList<SocialPost> postsArray;
    private TextView loadingTextView;
    private View loadingView;
    private String backTitle;
    /**
     * The add-post row, added as the list header; its background depends on whether posts follow
     * it.
     */
    private View headerView;

    /**
     * Paging cursor sent with each fetch; null asks for the first page, and each successful
     * response replaces it with its "lastDate" value.
     */
    private String lastDate;
    /**
     * True while the next fetch is a fresh first page: the fetch then shows the full-screen
     * loading overlay and the response clears earlier posts. The adapter sets it false before it
     * fetches further pages.
     */
    private boolean isStartFetching;
    /**
     * True when no further pages are expected, which removes the loading row. It starts true so an
     * empty list shows no loading row until a response reports more posts.
     */
    private boolean isFinalContents;
    /**
     * Set when a standard question opens its conversation screen, so the next onResume keeps the
     * current list instead of reloading; onResume clears it right away, so only one resume is
     * skipped.
     */
    private boolean isFromConversationPage;

    /**
     * Chooses the block or unblock title in the options menu; set from SocialEngine in onCreate,
     * by the receiver and by the block and unblock callbacks.
     */
    private boolean isGroupBlocked;

    /**
     * Pending web requests keyed by request type, such as "fetchPostsForGroupID". Each callback
     * removes its key, the adapter checks the fetch key to avoid starting a second page load, and
     * onPause cancels whatever is left. A new request of the same type replaces the earlier entry.
     */
    private Map<String, PerformNetworkRequest> requestsPerformed;

    /**
     * Receives the five group actions registered in onResume. The "message" extra picks the case:
     * a group-state message re-reads membership, while any other message carries a group in
     * "content" and changes the flags only if that group's ID matches this screen's group,
     * ignoring case.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
            if (b != null) {
                String message = b.getString("message");
                if (message != null && message.equalsIgnoreCase(SocialEngine.GROUP_STATE_BROADCAST)) {
                    if (group != null) {
                        // Membership is read again from SocialEngine instead of from the
                        // broadcast, and the menu is rebuilt so the follow title matches.
                        isGroupMember = SocialEngine.hasJoinedGroupWithID(group.getUniqueID());
                        invalidateOptionsMenu();
                    }
                } else {
                    // Every message other than the group-state one is expected to carry the
                    // affected group under "content".
                    SocialGroup g = (SocialGroup) b.getParcelable("content");
                    if (g.getUniqueID().equalsIgnoreCase(group.getUniqueID())) {

                        // Both flags are set from the single message, so any broadcast for this
                        // group other than a join or an unblock clears membership, and any other
                        // than a block clears the blocked state. A block broadcast therefore also
                        // marks the group as not joined.
                        if (message != null && message.equalsIgnoreCase(SocialEngine.DID_JOIN_GROUP_BROADCAST)) {
                            isGroupMember = true;
                        } else if (message == null || !message.equalsIgnoreCase(SocialEngine.DID_UNBLOCK_GROUP_BROADCAST)) {
                            isGroupMember = false;
                        }
                        if (message != null && message.equalsIgnoreCase(SocialEngine.DID_BLOCK_GROUP_BROADCAST)) {
                            isGroupBlocked = true;
                        } else {
                            isGroupBlocked = false;
                        }
                    }
                    // Runs after every per-group broadcast, whether or not the group matched, so
                    // SocialEngine's joined and blocked group lists are requested again; their
                    // results are not used here.
                    SocialEngine.getMyGroupsList();
                    SocialEngine.getBlockedGroupsList();
                }
            }

        }
    };


    /**
     * Sets up the screen from the intent extras: the membership and blocked flags from
     * SocialEngine, the back-button text, the title, the loading overlay and the list with its
     * header. No posts are fetched here; onResume starts the first fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        // Defaults used when the intent has no extras or no group.
        isGroupMember = false;
        isFromConversationPage = false;
        isGroupBlocked = false;
        requestsPerformed = new HashMap<String, PerformNetworkRequest>();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            backTitle = b.getString("back_button_title");
            group = (SocialGroup) b.getParcelable("selected_group");
            if (group != null) {
                isGroupMember = SocialEngine.hasJoinedGroupWithID(group.getUniqueID());
                isGroupBlocked = SocialEngine.hasBlockedGroupWithID(group.getUniqueID());
                // Logs the group's post-type settings for debugging.
                DisplayLogger.instance().debugLog(true, "ActivityPost", "group settings->" + group.getPostSettings().getPostTypesGroup());
            }
        }

        Button backButton = (Button) findViewById(R.id.button_post_back);
        if (backTitle != null) {
            backButton.setText(backTitle);
        } else {
            // Fallback back-button text when the caller passes no "back_button_title".
            backButton.setText("Social");
        }

        postsArray = new ArrayList<SocialPost>();
        // Paging starts at the first page; onResume sets the same values again before its fetch.
        isStartFetching = true;
        isFinalContents = true;
        lastDate = null;

        TextView t = (TextView) findViewById(R.id.textview_titlebar_post);
        if (group != null) {
            t.setText(group.getName());
        }
        adapter = new postAdapter();
        postListView = (ListView) findViewById(R.id.listview_post_page);

        loadingView = findViewById(R.id.layout_loading);
        // The overlay consumes every touch, so the list beneath cannot be used while a request
        // runs.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        loadingView.setVisibility(View.INVISIBLE);
        loadingTextView = (TextView) findViewById(R.id.textView_loading);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because ListView attaches it as a header.
        headerView = inflater.inflate(R.layout.list_item_add_post, null);
        // The header is added before setAdapter, the order older ListView versions require; it
        // sits above the adapter rows and gets no adapter position.
        postListView.addHeaderView(headerView);
        postListView.setHeaderDividersEnabled(false);
        postListView.setAdapter(adapter);

        Button addPostButton = (Button) headerView.findViewById(R.id.button_add_post);
        // The group's post settings can hide the add-post button; when hidden, no click listener
        // is attached.
        if (group.getPostSettings().getHideNewPost()) {
            addPostButton.setVisibility(View.GONE);
        } else {
            addPostButton.setVisibility(View.VISIBLE);
            addPostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPost(v);
                }
            });
        }

    }

    /**
     * The same receiver is registered once per action, five filters in all, and the whole
     * registration is removed in onPause. The first page is then reloaded unless the user came
     * back from a conversation screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(SocialEngine.DID_JOIN_GROUP_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(SocialEngine.DID_LEAVE_GROUP_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(SocialEngine.GROUP_STATE_BROADCAST));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(SocialEngine.DID_BLOCK_GROUP_BROADCAST));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(SocialEngine.DID_UNBLOCK_GROUP_BROADCAST));

        applySkin();
        // Resetting the cursor and flags makes this fetch a fresh first page that replaces the
        // current posts.
        if (!isFromConversationPage) {
            isStartFetching = true;
            isFinalContents = true;
            lastDate = null;
            fetchPostsOfGroup();
        }
        // Cleared on every resume, so only the resume right after a conversation screen skips the
        // reload.
        isFromConversationPage = false;

    }

    @Override
    public void onStop() {
        super.onStop();


    }

    @Override
    public void onPause() {
        super.onPause();

        // One unregister call removes the receiver for all five actions.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // The pending requests are copied into a list and cancelled together. The map is then
        // emptied so that a later fetch is not taken as still pending.
        if (requestsPerformed.size() > 0) {
            ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
            requests.addAll(requestsPerformed.values());
            SocialWebServiceManager.cancelNetworkRequest(requests);
            requestsPerformed.clear();
        }

    }


    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_post_titlebar);
        setBackgroundById(R.id.button_post_back);

    }

    @Override
    public void onBackPressed() {
        // Pairs the default back behaviour with the pop animations used for this screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    //////////////////////////////////////////
    /////Option Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Called again after each invalidateOptionsMenu, so the titles below always follow the
        // current isGroupMember and isGroupBlocked values.
        inflater.inflate(R.layout.menu_post_settings, menu);

        MenuItem item = menu.findItem(R.id.item_follow_unfollow_group);
        // The follow item is hidden entirely when the group's settings say so; otherwise its title
        // shows the action that is possible now.
        if (group.getPostSettings().getHideFollowGroup()) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            if (isGroupMember) {
                item.setTitle(R.string.option_unfollow_group);
            } else {
                item.setTitle(R.string.option_follow_group);
            }
        }


        MenuItem blockItem = menu.findItem(R.id.item_block_unblock_group);
        // The block item is always visible; its title offers the opposite of the current blocked
        // state.
        if (isGroupBlocked) {

            blockItem.setTitle(R.string.social_option_unblock_group);
        } else {
            blockItem.setTitle(R.string.social_option_block_group);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.item_follow_unfollow_group) {
            if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                UserProfile user = UserAccountEngine.userInfo;
                if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
                    showCompleteProfileAlert();
                } else if (user.getAge() <= 0) {
                    showCompleteProfileAgeAlert();
                } else {
                    if (isGroupMember) {
                        requestToUnfollowGroup();
                    } else {
                        requestToFollowGroup();
                    }

                }
            } else {
                Intent intent = new Intent(this, ActivitySignupLogin.class);
                startActivity(intent);
                overridePendingTransition(R.anim.present_in, R.anim.present_out);
            }

            return true;
        } else if (item.getItemId() == R.id.item_block_unblock_group) {
            // Debug logs that trace the block item and the blocked state it acts on.
            Log.d("onOptionsItemSelected", "item_block_unblock_group");
            if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
                UserProfile user = UserAccountEngine.userInfo;
                if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
                    showCompleteProfileAlert();
                } else if (user.getAge() <= 0) {
                    showCompleteProfileAgeAlert();
                } else {
                    Log.d("onOptionsItemSelected", "isGroupBlocked->" + isGroupBlocked);
                    if (isGroupBlocked) {
                        requestToUnBlockGroup();
                    } else {
                        requestToBlockGroup();
                    }

                }
            } else {
                Intent intent = new Intent(this, ActivitySignupLogin.class);
                startActivity(intent);
                overridePendingTransition(R.anim.present_in, R.anim.present_out);
            }
            return true;
        } else if (item.getItemId() == R.id.item_search_group) {
            loadSearchGroup();

            return true;
        } else {
            closeOptionsMenu();
            return true;
        }
    }

    /**
     * Has the View-parameter signature of a layout click handler and behaves like the system back
     * key.
     */
    public void backClick(View v) {
        onBackPressed();
    }

    /**
     * Opens the options menu from a title-bar button.
     */
    public void clickRightItem(View v) {
        openOptionsMenu();
    }

    /**
     * Opens group search with the current group under "selected_group".
     */
    private void loadSearchGroup() {
        Intent i = new Intent();

        Bundle b = new Bundle();
        b.putParcelable("selected_group", group);
        i.putExtras(b);

        i.setClass(this, ActivitySearchGroup.class);
        startActivity(i);
        overridePendingTransition(R.anim.push_in, R.anim.push_out);
    }

    /**
     * Asks the user to finish their profile; OK opens the name update screen and Cancel just
     * closes the dialog.
     */
    private void showCompleteProfileAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = getString(R.string.complete_profile_text);
        builder.setMessage(text);

        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ActivityPost.this, ActivityUpdateProfileName.class);
                startActivity(i);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
        });

        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        // Create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the user to set an age; OK opens the age options screen and Cancel just closes the
     * dialog.
     */
    private void showCompleteProfileAgeAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String text = getString(R.string.complete_profile_age_text);
        builder.setMessage(text);

        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(ActivityPost.this, ActivityAgeOptions.class);
                startActivity(i);
                overridePendingTransition(R.anim.push_in, R.anim.push_out);
            }
        });

        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        // Create and show the alert dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Static Handler that keeps only a weak reference to the activity, so queued link messages do
     * not keep the screen in memory. Each message carries the tapped link's Uri in obj and is
     * handed to loadLinkWithURL.
     */
    private static class ClickHandler extends Handler {
        private final WeakReference<ActivityPost> weakReference;

        public ClickHandler(ActivityPost post) {
            weakReference = new WeakReference<ActivityPost>(post);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                ActivityPost post = weakReference.get();
                Uri keyURL = (Uri) msg.obj;
                post.loadLinkWithURL(keyURL);
            }
        }
    }

    /**
     * Matches the header background to the list: a top-of-feed shape when posts follow it, and a
     * standalone rounded shape when the list is empty. It then redraws the rows and hides the
     * loading overlay.
     */
    private void refreshPostsListView() {
        LinearLayout l = (LinearLayout) headerView.findViewById(R.id.layout_list_item_add_post);
        if (postsArray.size() > 0) {
            l.setBackgroundResource(R.drawable.bg_feed_top);
        } else {
            l.setBackgroundResource(R.drawable.bg_round_white);
        }
        l.invalidate();
        adapter.notifyDataSetChanged();
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the same account and profile checks as the menu actions. A complete profile with fewer
     * than 5 posts or a quality score under 1.5 goes to the community guidelines first. For
     * example, 10 posts with a score of 1.2 leads to the guidelines, while 5 posts with a score of
     * 1.5 opens the new-post screen directly.
     */
    private void addPost(View v) {

        Log.d("ActivityPost", "addPost");

        if (UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            Intent intent = new Intent(this, ActivitySignupLogin.class);
            startActivity(intent);
            overridePendingTransition(R.anim.present_in, R.anim.present_out);
        } else {
            UserProfile user = UserAccountEngine.userInfo;
            if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
                showCompleteProfileAlert();
            } else if (user.getAge() <= 0) {
                showCompleteProfileAgeAlert();
            } else {
                UserProfile currentUser = UserAccountEngine.userInfo;
                if (currentUser.getPostsCount() < 5 || currentUser.getQualityScore() < 1.5) {
                    Intent intent = new Intent(this, ActivityCommunityGuidelines.class);
                    intent.putExtra("selected_group", group);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                } else {
                    Intent intent = new Intent(this, ActivityAddNewPost.class);
                    intent.putExtra("selected_group", group);
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_in, R.anim.push_out);
                }
            }

        }

    }

    /**
     * Follows the pattern of the other group actions: without a connection it shows a no-internet
     * dialog; otherwise it shows the overlay, starts the request and stores it under its type.
     * Success hides the overlay, clears isGroupBlocked and rebuilds the menu; failure hides the
     * overlay and shows a generic error. An UnsupportedEncodingException while starting the
     * request only hides the overlay.
     */
    private void requestToUnBlockGroup() {
        Log.d("ActivityPost", "requestToUnBlockGroup");

        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            try {

                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        // The entry is removed before the type is checked, so the map never keeps
                        // a request that has finished.
                        requestsPerformed.remove(reqType);

                        if (reqType.equalsIgnoreCase("unblockGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            isGroupBlocked = false;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("unblockGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);

                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            // Create and show the alert dialog
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }

                };
                PerformNetworkRequest request = SocialWebServiceManager.unblockGroupWithID(group.getUniqueID(), callback);
                // Stored under the same string the callbacks compare against, which lets onPause
                // cancel it if the screen goes away first.
                requestsPerformed.put("unblockGroupWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), null);
            // Create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same flow as the unblock request, except that success sets isGroupBlocked to true.
     */
    private void requestToBlockGroup() {
        Log.d("ActivityPost", "requestToBlockGroup");

        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.progress_bar_please_wait));

            try {

                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);

                        if (reqType.equalsIgnoreCase("blockGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            isGroupBlocked = true;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("blockGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);

                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            // Create and show the alert dialog
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }

                };
                PerformNetworkRequest request = SocialWebServiceManager.blockGroupWithID(group.getUniqueID(), callback);
                requestsPerformed.put("blockGroupWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), null);
            // Create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Same flow as the block requests, with its own progress text; success sets isGroupMember to
     * true.
     */
    private void requestToFollowGroup() {
        Log.d("ActivityPost", "requestToFollowGroup");

        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.following_group_progress));

            try {

                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);

                        if (reqType.equalsIgnoreCase("followGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            isGroupMember = true;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("followGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);

                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            // Create and show the alert dialog
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }

                };
                PerformNetworkRequest request = SocialWebServiceManager.followGroupWithID(group.getUniqueID(), callback);
                requestsPerformed.put("followGroupWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), null);
            // Create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Same flow as the follow request, with its own progress text; success sets isGroupMember to
     * false.
     */
    private void requestToUnfollowGroup() {
        Log.d("ActivityPost", "requestToUnfollowGroup");

        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            loadingView.setVisibility(View.VISIBLE);
            loadingTextView.setText(getString(R.string.unfollowing_group_progress));

            try {

                SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

                    @Override
                    public void requestComplete(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);

                        if (reqType.equalsIgnoreCase("unfollowGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            isGroupMember = false;
                            invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void requestFailed(Object obj, String reqType) {
                        requestsPerformed.remove(reqType);
                        if (reqType.equalsIgnoreCase("unfollowGroupWithID")) {
                            loadingView.setVisibility(View.INVISIBLE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                            String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                            builder.setMessage(text);

                            builder.setPositiveButton(R.string.dialog_delete_OK, null);
                            // Create and show the alert dialog
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }

                };
                PerformNetworkRequest request = SocialWebServiceManager.unfollowGroupWithID(group.getUniqueID(), callback);
                requestsPerformed.put("unfollowGroupWithID", request);
            } catch (UnsupportedEncodingException e) {
                loadingView.setVisibility(View.INVISIBLE);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), null);
            // Create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Requests the page after lastDate for this group. The full-screen overlay appears only for a
     * first page; later pages rely on the list's loading row. Unlike the group actions, starting
     * this request handles no UnsupportedEncodingException.
     */
    private void fetchPostsOfGroup() {
        Log.d("ActivityPost", "fetchPostsOfGroup");

        if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
            if (isStartFetching) {
                loadingView.setVisibility(View.VISIBLE);
                loadingTextView.setText(getString(R.string.loading_text));
            }

            SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

                @SuppressWarnings("unchecked")
                @Override
                public void requestComplete(Object obj, String reqType) {
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("fetchPostsForGroupID")) {
                        if (obj != null) {
                            Map<Object, Object> data = (Map<Object, Object>) obj;
                            // The flag is read from the value's text, so only a case-insensitive
                            // "true" counts as true and anything else means this is the last page.
                            boolean shouldLoadMore = Boolean.parseBoolean(data.get("shouldLoadMore").toString());
                            if (shouldLoadMore) {
                                isFinalContents = false;
                            } else {
                                isFinalContents = true;
                            }

                            // A first-page response replaces the list, so a reload in onResume
                            // does not duplicate posts already shown.
                            if (isStartFetching && postsArray.size() > 0) {
                                postsArray.clear();
                            }
                            // The next page request continues from this cursor.
                            lastDate = data.get("lastDate").toString();
                            ArrayList<SocialPost> postsTemp = (ArrayList<SocialPost>) data.get("postsArray");
                            // New posts are appended after the existing ones, keeping earlier
                            // adapter positions valid.
                            postsArray.addAll(postsTemp);

                            refreshPostsListView();

                        }
                    }
                }

                @Override
                public void requestFailed(Object obj, String reqType) {
                    requestsPerformed.remove(reqType);
                    if (reqType.equalsIgnoreCase("fetchPostsForGroupID")) {
                        loadingView.setVisibility(View.INVISIBLE);
                        // Marking the contents final removes the loading row, so the adapter stops
                        // requesting pages after a failure until the next reload in onResume.
                        isFinalContents = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
                        String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
                        builder.setMessage(text);

                        builder.setPositiveButton(R.string.dialog_delete_OK, null);
                        // Create and show the alert dialog
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

            };
            PerformNetworkRequest request = SocialWebServiceManager.fetchPostsForGroupID(group.getUniqueID(), lastDate, callback);
            // Its presence under this key is what stops getView from starting a second page load
            // while this one runs.
            requestsPerformed.put("fetchPostsForGroupID", request);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPost.this);
            String text = getString(R.string.no_internet_text);
            builder.setMessage(text);

            builder.setPositiveButton(getString(R.string.button_ok), null);
            // Create and show the alert dialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The row's tag holds its index into postsArray, set in getView. Tips open ActivityTip; both
     * survey types open ActivitySurvey, with "survey_style" true only for the style question;
     * standard questions open ActivityConversation. Other post types do nothing.
     */
    private void loadPostDetails(View v) {
        int position = Integer.valueOf(v.getTag().toString());
        SocialPost post = postsArray.get(position);

        if (post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_TIP) {
            Intent i = new Intent();

            Bundle b = new Bundle();
            b.putParcelable("selected_tip_post", post);
            b.putString("back_button_title", group.getName());
            i.putExtras(b);

            i.setClass(this, ActivityTip.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_QUESTION || post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION) {
            Intent i = new Intent();

            Bundle b = new Bundle();
            b.putParcelable("selected_survey_post", post);
            b.putString("back_button_title", group.getName());
            b.putBoolean("survey_style", false);

            if (post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_SURVEY_STYLE_QUESTION) {
                b.putBoolean("survey_style", true);
            }

            i.putExtras(b);

            i.setClass(this, ActivitySurvey.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (post.getType() == SocialPost.PTPOST_TYPE.PTPOST_TYPE_STANDARD_QUESTION) {
            // Keeps the list as it is when the user returns from the conversation screen.
            isFromConversationPage = true;
            Intent i = new Intent();

            Bundle b = new Bundle();
            b.putParcelable("selected_post", post);
            b.putString("back_button_title", group.getName());
            i.putExtras(b);

            i.setClass(this, ActivityConversation.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        }
    }

    /**
     * The tag is the UserProfile set on the row's profile image; only its unique ID is passed to
     * the public profile screen.
     */
    private void loadUserInfo(View v) {
        UserProfile user = (UserProfile) v.getTag();
        Intent i = new Intent();
        i.putExtra("selected_user", user.getUniqueID());
        i.setClass(this, ActivityPublicProfile.class);
        startActivity(i);
        overridePendingTransition(R.anim.present_in, R.anim.present_out);
    }


    /**
     * The scheme selects the target screen and the scheme-specific part is the ID passed on. For
     * "Tip_Link:42", urlID is "42". Only the "http" and "https" schemes, compared
     * case-insensitively, open an external viewer.
     */
    private void loadLinkWithURL(Uri url) {

        String scheme = url.getScheme();
        String urlID = url.getSchemeSpecificPart();

        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        } else if (scheme.equalsIgnoreCase("Survey_Link")) {
            Intent i = new Intent();
            i.putExtra("selected_survey_id", urlID);
            i.setClass(this, ActivitySurvey.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (scheme.equalsIgnoreCase("SQuestion_Link")) {
            Intent i = new Intent();
            i.putExtra("selected_survey_id", urlID);
            i.putExtra("survey_style", true);
            i.setClass(this, ActivitySurvey.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else if (scheme.equalsIgnoreCase("Tip_Link")) {
            Intent i = new Intent();
            i.putExtra("selected_tip_id", urlID);
            i.setClass(this, ActivityTip.class);
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);
        } else {
            // Any scheme not handled above opens the conversation screen; an unrecognised scheme
            // adds no ID extra, and SQAnswer links reuse the answer-ID extra.
            Intent i = new Intent(this, ActivityConversation.class);
            if (scheme.equalsIgnoreCase("Question_Link")) {
                i.putExtra("selected_post_ID", urlID);
            } else if (scheme.equalsIgnoreCase("Answer_Link")) {
                i.putExtra("selected_answer_ID", urlID);
            } else if (scheme.equalsIgnoreCase("Comment_Link")) {
                i.putExtra("selected_comment_ID", urlID);
            } else if (scheme.equalsIgnoreCase("Conversation_Link")) {
                i.putExtra("selected_conversation_ID", urlID);
            } else if (scheme.equalsIgnoreCase("SQAnswer_Link")) {
                i.putExtra("selected_answer_ID", urlID);
            }
            startActivity(i);
            overridePendingTransition(R.anim.push_in, R.anim.push_out);

        }

    }

    /**
     * Created together with the activity and passed into the link formatting in getView, so link
     * taps from any row reach this screen.
     */
    private final ClickHandler clickHandler = new ClickHandler(this);

    /**
     * Post Adapter
     */
    public class postAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            int size = postsArray.size();
            // When the server says more posts exist and at least one post is loaded, one extra row
            // beyond the posts is reported; that row shows the loading item. With 10 posts and
            // isFinalContents false the count is 11, and position 10 is the loading row.
            return (size + (isFinalContents || size == 0 ? 0 : 1));
        }

        @Override
        public Object getItem(int position) {
            // The loading row has no item and returns null.
            if (position >= postsArray.size()) {
                return null;
            }
            return postsArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same ID.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View currentRowView = convertView;
            // Reaching the loading row means the list has scrolled to its end, so the next page is
            // requested. getView can run several times for this row, and the key check stops a
            // second fetch while one is pending.
            if (postsArray.size() > 0 && position == postsArray.size()) {
                //Insert loading
                LayoutInflater inflater = LayoutInflater.from(ActivityPost.this);
                currentRowView = inflater.inflate(R.layout.list_item_loading, null);
                // A null tag marks this view as a loading row so it is not recycled into a post
                // row.
                currentRowView.setTag(null);
                isStartFetching = false;
                if (!requestsPerformed.containsKey("fetchPostsForGroupID")) {
                    fetchPostsOfGroup();
                }
            } else {
                // Post rows carry an Integer position tag; views with a null tag or an "add_post"
                // tag are replaced by a newly inflated post row.
                if (currentRowView == null || currentRowView.getTag() == null || currentRowView.getTag().toString().contains("add_post")) {
                    LayoutInflater inflater = LayoutInflater.from(ActivityPost.this);
                    currentRowView = inflater.inflate(R.layout.list_item_post, null);
                }

                final View selectedView = currentRowView;

                //set Background for list_item_feed
                LinearLayout l = (LinearLayout) currentRowView.findViewById(R.id.layout_parent);
                // Picks the row shape. With 3 posts and no more pages, rows 0 and 1 get the middle
                // shape and row 2 the bottom shape. With more pages coming, all three get the
                // middle shape because the loading row follows. A single post always gets the
                // bottom shape.
                if (postsArray.size() > 1) {
                    if (position == postsArray.size() - 1 && isFinalContents) {
                        l.setBackgroundResource(R.drawable.bg_feed_bottom);
                    } else {
                        l.setBackgroundResource(R.drawable.bg_feed_middle);
                    }

                } else {
                    l.setBackgroundResource(R.drawable.bg_feed_bottom);
                }
                l.invalidate();


                final SocialPost post = postsArray.get(position);

                if (post != null) {
                    //Extract user info
                    SmartImageView imageV = (SmartImageView) currentRowView.findViewById(R.id.imageButton_profile);
                    // The profile image carries the poster's UserProfile as its tag, which
                    // loadUserInfo reads on tap.
                    imageV.setImageUrl(post.getUserInfo().getPhotoURLString());
                    imageV.setBackgroundResource(R.drawable.bg_round_transparent);
                    imageV.setTag(post.getUserInfo());
                    imageV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadUserInfo(v);
                        }
                    });


                    TextView t = (TextView) currentRowView.findViewById(R.id.textView_username);
                    t.setText(post.getUserInfo().getDisplayName());


                    TextView messageTextView = (TextView) currentRowView.findViewById(R.id.textView_feed_message);
                    // Posts with included links get a clickable spannable whose in-app links
                    // report through clickHandler; LinkMovementMethod is needed for those spans to
                    // receive taps.
                    if (post.getIncludedLinks() != null && post.getIncludedLinks().size() > 0) {
                        SpannableString formattedMessage = TextManipulationUtil.formatLinksToReadableAndClickable(post.getPostStringByPostType(), post.getIncludedLinks(), clickHandler);
                        messageTextView.setText(formattedMessage);
                        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    } else {
                        messageTextView.setText(post.getPostStringByPostType());
                    }
                    // On ACTION_UP it checks whether the touch hit a web URL span or an in-app
                    // link. If it hit neither, the row's own click runs so the post opens.
                    // Returning false leaves link taps to LinkMovementMethod, and ACTION_DOWN only
                    // sets the pressed state for visual feedback.
                    messageTextView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View arg0, MotionEvent arg1) {
                            if (arg1.getAction() == MotionEvent.ACTION_UP) {
                                boolean isClickingURL = false;
                                TextView messageTV = (TextView) arg0;
                                URLSpan[] links = messageTV.getUrls();
                                Layout layout = messageTV.getLayout();

                                if (links != null && links.length > 0) {
                                    // The text is cast to SpannableString only when URL spans
                                    // exist, which happens only for the formatted text set above.
                                    SpannableString messageString = (SpannableString) messageTV.getText();
                                    isClickingURL = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, arg1);
                                }
                                boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, arg1, post.getPostStringByPostType());

                                // A tap outside any link opens the post itself
                                if (!isClickingURL && !isClickingLink) {
                                    selectedView.performClick();
                                    selectedView.setPressed(true);
                                    return true;
                                }
                                return false;
                            } else if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
                                selectedView.setPressed(true);
                            }
                            return false;
                        }
                    });


                    //Extract image
                    SmartImageView mediaImageView = (SmartImageView) currentRowView.findViewById(R.id.imageview_preview_for_feed);
                    // Rows are recycled, so the previous image and visibility are reset before the
                    // preview is shown again, and only for posts with media.
                    mediaImageView.setImageUrl(null);
                    View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
                    mediaImageView.setVisibility(View.GONE);
                    mediaImageBg.setVisibility(View.GONE);
                    if (post.hasMediaItem()) {
                        mediaImageView.setImageUrl(post.getSmallImageURLString());
                        mediaImageView.setTag(post);
                        // Setting a click listener makes the preview clickable, so taps on it are
                        // consumed and do not open the post.
                        mediaImageView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                            }
                        });
                        mediaImageView.setVisibility(View.VISIBLE);
                        mediaImageBg.setVisibility(View.VISIBLE);
                    }

                    t = (TextView) currentRowView.findViewById(R.id.textView_created_time);
                    // Shows the creation time in SocialUtility's short display form.
                    t.setText(SocialUtility.shortened_displayTimeFromTime(post.getCreatedDate()));


                }
                // The position tag lets loadPostDetails find the post and marks the view as a
                // reusable post row.
                currentRowView.setTag(position);

                currentRowView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadPostDetails(v);
                    }
                });
                // Returning false leaves the long press unconsumed.
                currentRowView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        return false;
                    }
                });
            }

            return currentRowView;
        }
    }


}
