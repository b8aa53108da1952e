/*
 * Shows one tip post as the header of a list and its comments as the list rows below it, and
 * handles voting, following, marking answered, editing, deleting and reporting that tip. onCreate
 * reads the passed post, feed entry or id and builds the header and adapter. onResume either loads
 * the post by id first, or fills the header, asks for the follow status and loads the first page
 * of comments. Each server action passes a lazily built callback to SocialWebServiceManager and
 * stores the returned request in requestsPerformed under its request-type key; the callback
 * removes that key and then updates the views. The adapter reads the comment list and paging flags
 * through a weak reference and asks for the next page when its loading row is drawn, while tapped
 * link spans reach loadLinkWithURL through ClickHandler.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows a single tip post with its comments.
 */
public class ActivityTip extends SuperActivity {
	
	/**
	 * One listener per kind of server request. Each is created on the first call of its request
	 * method and reused while it is non-null; onPause sets most of them back to null.
	 */
	private SocialWebServiceManagerCallback getFollowStatusCallback;
	private SocialWebServiceManagerCallback fetchCommentsTipCallback;
	private SocialWebServiceManagerCallback markAsUnansweredCallback;
	private SocialWebServiceManagerCallback markAsAnsweredCallback;
	private SocialWebServiceManagerCallback deletePostCallback;
	private SocialWebServiceManagerCallback addHelpfulPostCallback;
	private SocialWebServiceManagerCallback requestToFollowCommentsCallback;
	private SocialWebServiceManagerCallback fetchPostIDCallback;
	private SocialWebServiceManagerCallback unfollowCommentsCallback;

	/**
	 * The tip itself is inflated from list_item_tip and added as the ListView header, so it
	 * scrolls together with the comment rows.
	 */
	private View headerView;
	private View closedView;
	/**
	 * Reads commentsArray, isFinalContents, isStartFetching and requestsPerformed from this
	 * activity to build rows and to trigger paging.
	 */
	private postAdapter adapter;
	private ListView postListView;
	/**
	 * Full-screen overlay shown while a request runs; its touch listener consumes every touch so
	 * nothing underneath reacts in the meantime.
	 */
	private View loadingView;

	/**
	 * Only read by toggleRightBarItemDisplay to pick the top-right button's label and background;
	 * onCreate sets it false.
	 */
	private boolean isPosting;
	/**
	 * True while the first page of comments is loading: the overlay is shown and a response
	 * replaces the list instead of adding to it. The adapter sets it false when its loading row
	 * asks for a later page.
	 */
	private boolean isStartFetching;
	/**
	 * Paging cursor sent with each comments request; null asks for the first page, and each
	 * response replaces it with its "lastDate" value.
	 */
	private String lastDate;

	/**
	 * Full post once known; while it is null, header data and ids come from tipFeed, and tipID is
	 * used to load the post.
	 */
	private SocialPost post;
	private SocialFeed tipFeed;
	private String tipID;
	
	/**
	 * Rows of the comment list, filled page by page by the comments callback and read directly by
	 * postAdapter.
	 */
	private ArrayList<SocialComment> commentsArray;

	/**
	 * False while the server reports more pages; the adapter then adds a loading row and keeps the
	 * last comment row's middle background.
	 */
	private boolean isFinalContents;
	/**
	 * Toggled by each header tap to show or hide the owner's edit/delete controls or the report
	 * button.
	 */
	private boolean isTipItemClicked;
	
	/**
	 * Receives the messages that link spans built with myClickHandler send when tapped, and
	 * forwards the Uri to loadLinkWithURL.
	 */
	private static class ClickHandler extends Handler {
		/**
		 * Weak, so a message still queued does not keep a finished activity reachable; if the
		 * activity is gone the message is dropped.
		 */
		private final WeakReference<ActivityTip> weakRefActivity;

		public ClickHandler(ActivityTip activity) {
			weakRefActivity = new WeakReference<ActivityTip>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				// msg.obj must hold a Uri; any other object makes this cast throw
				// ClassCastException.
				Uri keyURL = (Uri) msg.obj;
				ActivityTip tipActivity = weakRefActivity.get();
				if (tipActivity != null)
					tipActivity.loadLinkWithURL(keyURL);
			}
		}
	};

	/**
	 * One handler per activity instance, shared by the header text and every comment row's link
	 * formatting.
	 */
	private final ClickHandler myClickHandler = new ClickHandler(this);
	
	/**
	 * Server-reported follow state; it picks the follow menu item's title and whether selecting it
	 * follows or unfollows.
	 */
	private boolean isFollowingPost;
	/**
	 * When true, the next options menu is built with only the delete item; set by deleteItem(View)
	 * and cleared by the next item selection.
	 */
	private boolean deleteItem;
	/**
	 * Passed on unchanged to ActivityConversation when a comment row is opened.
	 */
	private String backTitle;

	/**
	 * Pending requests keyed by request-type string. A put with an existing key replaces the older
	 * entry; onPause cancels every entry, and the adapter checks the comments key to avoid
	 * starting a second page request.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tip);
		isFollowingPost = false;
		deleteItem = false;
		
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		
		// Any of the four extras may be missing, leaving its field null; later code chooses
		// between post, tipFeed and tipID depending on which are set.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			post = (SocialPost) b.getParcelable("selected_tip_post");
			tipFeed = (SocialFeed) b.getParcelable("selected_tip_feed");
			tipID = b.getString("selected_tip_id");
			backTitle = b.getString("back_button_title");
		}

		// Starts empty with no paging cursor, so the first comments request asks for the first
		// page.
		commentsArray = new ArrayList<SocialComment>();
		
		isPosting = false;
		isStartFetching = true;
		isFinalContents = true;
		lastDate = null;
		
		isTipItemClicked = false;
		
		adapter = new postAdapter(this);
		
		postListView = (ListView) this.findViewById(R.id.listview_tip_page);
		loadingView = findViewById(R.id.layout_loading);
		
		// swallow all touches while the loading overlay is shown
		loadingView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            return true;
	        }
	    });
		
		// Hidden until a request method makes it visible.
		loadingView.setVisibility(View.INVISIBLE);

		LayoutInflater inflater =  LayoutInflater.from(this);
		// Inflated with no parent; the list takes it as a header further down.
		headerView = inflater.inflate(R.layout.list_item_tip, null);
		headerView.setOnClickListener(new View.OnClickListener() {
			 @Override
	         public void onClick(View v) {
				 onTapHeader(v);
			 }
		});
		
		// A tap on this background opens the poster's profile, while a tap elsewhere on the header
		// runs onTapHeader.
		View imageView  = headerView.findViewById(R.id.view_background);
		imageView.setOnClickListener(new View.OnClickListener() {
			 @Override
	         public void onClick(View v) {
				loadPublicProfile(v);
	         }
		});
		
		// Hidden until updateDisplayWithClosedStatus finds the post closed.
		closedView = headerView.findViewById(R.id.include_conversation_closed);
		closedView.setVisibility(View.GONE);
		
		postListView.addHeaderView(headerView);
		postListView.setHeaderDividersEnabled(false);
		postListView.setAdapter(adapter);
		
		// Stays disabled until the follow-status response arrives and the account is active, so
		// the options menu cannot be opened before isFollowingPost is known.
		Button rightButton =  (Button)findViewById(R.id.button_right_item);
		rightButton.setEnabled(false);
	}

	/**
	 * Runs on every return to the screen, so edits, new comments and skin changes made in other
	 * screens show again. When onActivityResult has just stored an edited post, it runs before
	 * this method, so the header shows the edited text.
	 */
	@Override
	public void onResume() {
		super.onResume();
		applySkin();
		toggleRightBarItemDisplay();
		// Without a post, the post is first loaded by id; its callback then performs the same
		// three steps as the branch below.
		if (post == null) {
			fetchTipForGivenId();
		} else {
			// Paging is reset so the list reloads from the first page, and because isStartFetching
			// is true the response replaces the old comments instead of adding to them.
			isStartFetching = true;
			isFinalContents = true;
			lastDate = null;
			updateTipItem();
			getFollowStatusOfPost();
			fetchCommentsforTip();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		markAsAnsweredCallback = null;
		deletePostCallback = null;
		addHelpfulPostCallback = null;
		requestToFollowCommentsCallback = null;
		fetchPostIDCallback = null;
		fetchCommentsTipCallback = null;
		getFollowStatusCallback = null;
		unfollowCommentsCallback = null;
		// Each request is cancelled before the screen goes away, so no callback updates views
		// while the activity is paused. Callbacks cleared above are rebuilt the next time their
		// request is made. The map is then emptied so that a later fetch is not taken as still
		// pending.
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
			requestsPerformed.clear();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Reads the current skin on each resume and applies it to the title bar and cancel button
	 * backgrounds.
	 */
	@Override
	protected void applySkin() {
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
		this.setBackgroundById(R.id.layout_tip_titlebar);
		this.setBackgroundById(R.id.button_tip_cancel);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The pop animation replaces the default exit transition; it is set after the back
		// handling so it applies to the closing of this screen.
		this.overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	/**
	 * Three menu layouts: delete-only while deleteItem is set, the owner's menu with a mark item,
	 * or the general menu. The mark item reads "unmark" when the post is closed or answered; for
	 * example, an owner's answered post shows the unmark title.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (deleteItem) {
        	inflater.inflate(R.layout.menu_delete_item_setting, menu);
        } else {
        	// isCurrentUser reads post or, failing that, tipFeed, so one of them has to be set
        	// before the menu is built.
        	if (isCurrentUser()) {
        		inflater.inflate(R.layout.menu_tip_withmark_settings, menu);
        		MenuItem markItem = menu.findItem(R.id.item_mark_post);
            	if (isPostClosed() || isPostAnswered()) {
            		markItem.setTitle(R.string.option_unmark_tip);
            	} else {
            		markItem.setTitle(R.string.option_mark_tip);
            	}
        	}
        	else
        		inflater.inflate(R.layout.menu_tip_settings, menu);
        	// Both non-delete layouts contain the follow item, and its title follows
        	// isFollowingPost.
        	MenuItem item = menu.findItem(R.id.item_follow_comments);
        	if (isFollowingPost)
        		item.setTitle(R.string.option_unfollow_comments);
        	else 
        		item.setTitle(R.string.option_follow_comments);
        }
        return true;
	}
	
	/**
	 * Every branch returns true, marking the selection as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The flag is cleared before the item is checked, so the delete-only menu is used once
		// whether the user confirms or picks something else.
		if (deleteItem) {
			deleteItem = false;
			if (item.getItemId() == R.id.item_delete_item) {
				deletePost();
			} else {
				closeOptionsMenu();
			}
		} else {
			if (item.getItemId() == R.id.item_follow_comments) {
				if (isFollowingPost)
					requestToUnfollowComments();
				else {
					requestToFollowComments();
				}
			} else if (isCurrentUser() && item.getItemId() == R.id.item_mark_post) {
				// The action here depends only on isPostClosed: a closed post is reopened with
				// markAsUnanswered and an open one is marked answered.
				if (isPostClosed()) {
					markAsUnanswered();
				} else {
					markAsAnswered();
				}
			} else
				closeOptionsMenu();
		}
	    return true;
	}
	
	/**
	 * Takes the edited tip back from the editor that editPost opens. Only resultCode 1100 with
	 * item_type "tip_type" is acted on, and the requestCode is not checked; with that code, data
	 * and its extras must be non-null.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 1100){
			if (((String)(data.getExtras().getSerializable("item_type")))
					.equalsIgnoreCase("tip_type")) {
				post = (SocialPost) data.getExtras().getParcelable("result");
			}
		}
    }
	
	/**
	 * When user clicks on the "Closed Posts/FAQ" link, open up ActivityClosedPostsFAQ
	 */
	public void onClickFAQ(View v) {
		// Opens the closed-posts FAQ screen with the present animation.
		Intent i = new Intent(this, ActivityClosedPostsFAQ.class);
		startActivity(i);
		this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	/**
	 * @category TOPCLICK
	 * OnClick function for back button
	 * @param v
	 */
	public void backClick (View v) {
        this.onBackPressed();
	}

	/**
	 * @category TOPCLICK
	 * OnClick function for helpful-yes button
	 * @param v
	 */
	public void helpfulYesTapped (View v) {
		Log.d("ActivityTip", "helpfulYesTapped");
		// Votes need an active account whose profile has a first name and an age above zero; a
		// missing name is asked for before the age. An inactive account gets a notice and any
		// other status opens sign-up/login. helpfulNoTapped and editItem use the same gate.
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			UserProfile user = UserAccountEngine.userInfo;

			if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
				this.showCompleteProfileAlert();
			}
			else if (user.getAge() <= 0) {
				this.showCompleteProfileAgeAlert();
			}
			else {
				addHelpfulVote(true);
			}
		}
		else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setCancelable(true);

			AlertDialog alert11 = builder.create();
			alert11.show();
		}
		else {
			Intent intent = new Intent(this, ActivitySignupLogin.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
		}
	}
	
	/**
	 * @category TOPCLICK
	 * OnClick function for helpful-no button
	 * @param v
	 */
	public void helpfulNoTapped (View v) {
		Log.d("ActivityTip", "helpfulNoTapped");
		// Same gate as helpfulYesTapped, but the vote is sent as not helpful.
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			UserProfile user = UserAccountEngine.userInfo;

			if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
				this.showCompleteProfileAlert();
			}
			else if (user.getAge() <= 0) {
				this.showCompleteProfileAgeAlert();
			}
			else {
				addHelpfulVote(false);
			}
		}
		else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setCancelable(true);

			AlertDialog alert11 = builder.create();
			alert11.show();
		}
		else {
			Intent intent = new Intent(this, ActivitySignupLogin.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
		}
	}

	/**
	 * @category TOPCLICK
	 * OnClick function for edit post button
	 * @param v
	 */
	public void editItem(View v) {
		Log.d("ActivityTip", "editItem");
		// Same account and profile gate as the helpful buttons before the editor opens.
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			UserProfile user = UserAccountEngine.userInfo;

			if (user.getFirstName() == null || user.getFirstName().isEmpty()) {
				this.showCompleteProfileAlert();
			}
			else if (user.getAge() <= 0) {
				this.showCompleteProfileAgeAlert();
			}
			else {
				this.editPost();
			}
		}
		else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setCancelable(true);

			AlertDialog alert11 = builder.create();
			alert11.show();
		}
		else {
			Intent intent = new Intent(this, ActivitySignupLogin.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
		}
	}

	/**
	 * @category TOPCLICK
	 * OnClick function for delete post button
	 * @param v
	 */
	public void deleteItem(View v) {
		Log.d("ActivityTip", "deleteItem");
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			// No profile check here: setting the flag and rebuilding the menu makes the menu
			// opened next show only the delete confirmation.
			deleteItem = true;
			this.invalidateOptionsMenu();
	        this.openOptionsMenu();
		}
		else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setCancelable(true);

			AlertDialog alert11 = builder.create();
			alert11.show();
		}
		else {
			Intent intent = new Intent(this, ActivitySignupLogin.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
		}
	}

	/**
	 * @category TOPCLICK
	 * OnClick function for report button
	 * @param v
	 */
	public void reportTapped(View v) {
		// Passes post as it is at tap time, which is still null if the post has not been loaded by
		// id yet.
		Intent i = new Intent(this, ActivityReportAbuse.class);
		i.putExtra("selected_post", post);
		this.startActivity(i);
		this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	public void rightClick (View v) {
		// Opens the menu that onCreateOptionsMenu builds from the current flags.
		this.openOptionsMenu();
	}
	
	/**
	 * load public profile for tip poster
	 */
	private void loadPublicProfile(View v) {

		Intent i = new Intent();
		String uniqueID;

		// The user id comes from post first, then tipID, then tipFeed; when post is null and tipID
		// is set, tipID itself is sent as selected_user.
		if (post != null)
			uniqueID = post.getUserInfo().getUniqueID();
		else if (tipID != null)
			uniqueID = tipID;
		else
			uniqueID = tipFeed.getUserInfo().getUniqueID();

		i.putExtra("selected_user", uniqueID);
		i.setClass(this, ActivityPublicProfile.class);
		this.startActivity(i);

		this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}

	/**
	 * callback when add comment button is clicked
	 * @param v
	 */
	public void addCommentClick (View v) {
		Log.d("ActivityTip", "addCommentClick");
		// Only an active account can add a comment; after the add screen closes, onResume reloads
		// the comments from the first page so a new comment appears.
		if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putParcelable("selected_post", post);
			i.putExtras(b);
			i.setClass(this, ActivityAddNewPost.class);
			this.startActivity(i);
			this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
		else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.dialog_inactive_account_text));
			builder.setPositiveButton(R.string.dialog_delete_OK, null);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setCancelable(true);

			AlertDialog alert11 = builder.create();
			alert11.show();
		}
		else {
			Intent intent = new Intent(this, ActivitySignupLogin.class);
			this.startActivity(intent);
			this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
		}
	}
	
	/**
	 * based on the status of the post, if it is closed, then display the reason to user
	 *
	 */
	private void updateDisplayWithClosedStatus() {
		
		// Looked up in the header, because the add button sits in the tip's list header.
		Button addButton =  (Button)headerView.findViewById(R.id.button_add_comment);
		
		if (isPostClosed()) {
			
			String closedMessage = getString(R.string.closed_by_text);
			
			// An answered post shows the answered message instead of the generic closed-by text.
			if(isPostAnswered())
				closedMessage = getString(R.string.mark_tip_text);
								
			TextView textviewClosed = (TextView) closedView.findViewById(R.id.textview_closed);
			textviewClosed.setText(String.format("%s", closedMessage));
			closedView.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the button's space in the layout, so the header does not shift when
			// a post closes; the closed banner uses GONE when open so it takes no space.
			addButton.setVisibility(View.INVISIBLE);
		} else {
			closedView.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Reports false while post is not loaded, so a tip shown only from tipFeed reads as open.
	 */
	private boolean isPostClosed() {
		boolean isClosed = false;
		if (post != null)
			isClosed = post.isClosed();
		return isClosed;
	}

	private boolean isPostAnswered() {
		boolean isAnswered = false;
		if (post != null)
			isAnswered = post.isAnswered();
		return isAnswered;
	}
	
	/**
	 * Display alert if profile name is not set yet
	 */
	private void showCompleteProfileAlert() {
		
		// The positive button leads to the profile-name screen; when the user comes back, onResume
		// refreshes the header and comments.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.complete_profile_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ActivityTip.this, ActivityUpdateProfileName.class);  
				ActivityTip.this.startActivity(i);  
				ActivityTip.this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			
		});

		AlertDialog alert11 = builder.create();
		alert11.show();
	}
	
	/**
	 * Display alert if profile age is not set yet
	 */
	private void showCompleteProfileAgeAlert() {
		// Same dialog pattern as the name alert, but the positive button opens the age options
		// screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String text = getString(R.string.complete_profile_age_text);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(ActivityTip.this, ActivityAgeOptions.class);  
				ActivityTip.this.startActivity(i);  
				ActivityTip.this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
			}
			
		});

		AlertDialog alert11 = builder.create();
		alert11.show();
	}
	
	/**
	 * is current Tip Post made by current user
	 */
	private boolean isCurrentUser() {
		// The owner id comes from post, or from tipFeed when post is null; one of them must be
		// set.
		String sID;
		if (post != null) {
			sID = post.getUserInfo().getUniqueID();
		} else {
			sID = tipFeed.getUserInfo().getUniqueID();
		}
		// String.matches treats sID as a regular expression and needs the whole current user id to
		// match it.
		if (sID != null && UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getUniqueID().matches(sID))
			return true;
		return false;
	}

	/**
	 * @category Top display
	 * Display label on TOP RIGHT button based on view layout  
	 * @return void
	 */
	private void toggleRightBarItemDisplay() {
		//TOP-right barbutton
		Button topRight = (Button)findViewById(R.id.button_right_item);
		
		// isPosting chooses between a "post" label on a rounded border and an empty label on the
		// settings icon.
		if (isPosting) {
			topRight.setText(this.getString(R.string.post_text));	
			topRight.setBackgroundResource(R.drawable.rounded_border);
		} else {
			topRight.setText("");
			topRight.setBackgroundResource(R.drawable.btn_social_setting);
		}
		topRight.invalidate();
	}

	/*
	 * Refresh comment list view with new data and display with rounded-rec in header
	 * @return void
	 */
	private void refreshCommentsListView() {
		// Hides the overlay and redraws rows after each page of comments.
		loadingView.setVisibility(View.INVISIBLE);
		adapter.notifyDataSetChanged();
		
		RelativeLayout l = (RelativeLayout) headerView.findViewById(R.id.root);
		// With comments below, the header uses a background meant as the top of a joined block;
		// with none, a fully rounded one. For example, 0 comments gives bg_round_white.
		if (commentsArray.size() > 0) {
			l.setBackgroundResource(R.drawable.bg_feed_top);
		} else {
			l.setBackgroundResource(R.drawable.bg_round_white);
		}
		l.invalidate();
	}
	
	private void onTapHeader(View v) {
		// These views are found on the activity, which reaches them inside the attached list
		// header.
		Button report = (Button) findViewById(R.id.button_report);
		LinearLayout editDeleteLayout = (LinearLayout) findViewById(R.id.layout_edit_delete);
		
		// Both controls are hidden first so that only the one matching the owner check can end up
		// visible.
		report.setVisibility(View.GONE);
		editDeleteLayout.setVisibility(View.GONE);
		
		// Each tap flips isTipItemClicked: the first tap shows edit/delete for the owner or report
		// for anyone else, and the next tap hides it again.
		if (isTipItemClicked) {
			isTipItemClicked = false;
			if (isCurrentUser())
				editDeleteLayout.setVisibility(View.GONE);
			else	
				report.setVisibility(View.GONE);
		} else {
			isTipItemClicked = true;
			if (isCurrentUser())
				editDeleteLayout.setVisibility(View.VISIBLE);
			else	
				report.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * init tip item
	 * @return void
	 */
	private void updateTipItem() {
		// Fills the header from post, or from tipFeed while post is null, then applies the closed
		// or answered state.
		Log.d("ActivityTip", "updateTipItem");
		
		String urlString, name, message;
		Date createdTime;
		Map<String, String> includedLinks;
		String uniqueID;
		
		boolean hasMediaItem;
		String mediaURL;
				
		if (post != null) {					
			urlString =  post.getUserInfo().getPhotoURLString();
			name = post.getUserInfo().getDisplayName();
			message = post.getTitle();						
			createdTime = post.getCreatedDate();
			uniqueID = post.getUniqueID();
			
			hasMediaItem = post.hasMediaItem();
			mediaURL = post.getMediumImageURLString();
			
			// Vote counts exist only on the full post; the feed branch hides the vote line
			// instead.
			updateVoteInfo(post.getHelpfulVotesCount(), post.getTotalVotesCount());
	    	includedLinks = post.getIncludedLinks();
		} else {
			urlString =  tipFeed.getUserInfo().getPhotoURLString();
			// Feed entries build the name from first and last name joined by a space, while posts
			// use their display name.
			name = tipFeed.getUserInfo().getFirstName() + " " + tipFeed.getUserInfo().getLastName();
			message = tipFeed.getTitle();	
			createdTime = tipFeed.getCreatedDate();
			uniqueID = tipFeed.getTargetId();
			includedLinks = tipFeed.getLinks();
			
			hasMediaItem = tipFeed.hasMediaItem();
			mediaURL = tipFeed.getMediumImageURLString();
			
			TextView v = (TextView) findViewById(R.id.textView_found_helpful_text);
			v.setVisibility(View.INVISIBLE);
		}
		
		// Final copy of the message that the touch listener below reads to find link positions.
		final String tipMessage = message;

		SmartImageView imageV = (SmartImageView)findViewById(R.id.imageButton_profile);
		imageV.setImageUrl(urlString);
		imageV.setTag(uniqueID);
				
		imageV.setOnClickListener(new View.OnClickListener() {
			 @Override
	         public void onClick(View v) {
				 
	         }
		});
						
		((TextView)findViewById(R.id.textView_username)).setText(name);
	
		TextView contentTextView = (TextView)findViewById(R.id.textView_feed_message);
	
		// Only text with included links gets clickable spans through myClickHandler and a
		// LinkMovementMethod; plain text is set as it is.
		if (includedLinks != null && includedLinks.size()> 0) {
			SpannableString formattedMessage = TextManipulationUtil.formatLinksToReadableAndClickable(message, includedLinks, myClickHandler);
			contentTextView.setText(formattedMessage);
			contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
			
		} else {
			contentTextView.setText(message);
		}
		
		// Lets a tap on plain text act as a tap on the header, while taps on links are left to the
		// TextView.
		contentTextView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {

				// On press the header is shown pressed, and false lets the TextView keep handling
				// the gesture.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN ){
					headerView.setPressed(true);
					return false;
				}
				
				// On release both web-URL spans and app link spans are tested against the touch
				// point.
				if (arg1.getAction() == MotionEvent.ACTION_UP ){
					boolean isClickingURL = false;
					TextView messageTV = ((TextView)arg0);
					URLSpan[] links = messageTV.getUrls();
					Layout layout = messageTV.getLayout();
					if (links != null && links.length > 0) {
						SpannableString messageString = ((SpannableString)messageTV.getText());
						isClickingURL  = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, arg1);
					}	
					boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, arg1, tipMessage);
					
					// A release not on any link is sent to the header as a click, which runs
					// onTapHeader, and consumed; a release on a link returns false so
					// LinkMovementMethod opens it.
					if  (!isClickingURL && !isClickingLink) {
						headerView.performClick();
						headerView.setPressed(true);
						return true;
					}
					return false;
				}
				return false;						
			}
    	});
		
    	SmartImageView mediaImageView =  (SmartImageView)findViewById(R.id.imageview_preview_for_feed);
	    // The media image and its background are cleared and hidden first, so a tip without media
	    // shows no image from an earlier fill.
	    mediaImageView.setImageUrl(null);
	    	    
	    View mediaImageBg = findViewById(R.id.imageview_preview_for_feed_background);
	    mediaImageView.setVisibility(View.GONE);
	    mediaImageBg.setVisibility(View.GONE);

	    if (hasMediaItem) {					    	
	    	mediaImageView.setImageUrl(mediaURL);
	    	mediaImageView.setOnClickListener(new View.OnClickListener() {
				 @Override
		         public void onClick(View v) {
					 
		         }
			});

	    	mediaImageView.setVisibility(View.VISIBLE);
	    	mediaImageBg.setVisibility(View.VISIBLE);
	    }
	    
	    TextView v = (TextView)findViewById(R.id.textView_created_time);
	    // The created time is shown in the shortened form produced by SocialUtility.
	    v.setText(SocialUtility.shortened_displayTimeFromTime(createdTime));
	    
	    headerView.invalidate();
	    // Runs last so the banner and add button match the post's current closed state.
	    updateDisplayWithClosedStatus();
	}
	
	private void updateVoteInfo(int helpfulVotes, int totalVotes) {

		// The format resource gets helpfulVotes first and totalVotes second; with 3 helpful out of
		// 5 votes, 3 fills the first placeholder and 5 the second.
		String text = String.format(this.getString(R.string.found_helpful_text),
				   helpfulVotes, totalVotes);
		((TextView)findViewById(R.id.textView_found_helpful_text)).setText(text);
		
		TextView v = (TextView) findViewById(R.id.textView_found_helpful_text);
		v.setVisibility(View.VISIBLE);
		
		headerView.invalidate();
	}
	
	/**
	 * edit tip, show editor page
	 */
	private void editPost() {
		// Requires a loaded post. Request code 1000 is used, and the edited post returns through
		// onActivityResult.
		Intent i = new Intent(this, ActivityEditor.class);
		i.putExtra("content", post.getTitle());
		i.putExtra("item_id", post.getUniqueID());
		i.putExtra("parent_id", post.getGroupID());
		i.putExtra("item_type", "tip_type");
		startActivityForResult(i, 1000);
		ActivityTip.this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	private void markAsUnanswered() {
		// Reopens the tip on the server. Without a connection, only a dialog is shown and no
		// request is made.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);

			TextView loadingTextView = (TextView)findViewById(R.id.textView_loading);
			loadingTextView.setText(getString(R.string.progress_bar_please_wait));
			
			// The callback is reused while non-null, so it is built only on the first call after
			// creation or onPause.
			if (markAsUnansweredCallback == null) {
				markAsUnansweredCallback = new SocialWebServiceManagerCallback() {
					public void requestComplete(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						loadingView.setVisibility(View.INVISIBLE);
						if (reqType.equalsIgnoreCase("markPostAsUnanswered") && obj != null) {
							// Boolean.valueOf is true only for the text "true" in any letter case;
							// any other response leaves the post and the views unchanged.
							boolean isUnanswered = Boolean.valueOf(obj.toString());
							if (isUnanswered) {
								// On success the post is neither closed nor answered, so the
								// banner hides, the add button returns and the menu title becomes
								// "mark".
								post.setIsClosed(false);
								post.setIsAnswered(false);
								updateDisplayWithClosedStatus();
								invalidateOptionsMenu();
							}
						}
					}

					public void requestFailed(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						loadingView.setVisibility(View.INVISIBLE);
						if (reqType.equalsIgnoreCase("markPostAsUnanswered") ) {
							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder
									(ActivityTip.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				};
			}
			// The id sent is tipID when set, else the post's id, else the feed entry's source id;
			// with none of them set it stays null.
			String uniqueID = null;
			if (tipID != null) {
				Log.d("ActivityConversation", "markPostAsUnanswered");
				uniqueID = tipID;
			} else if (post != null )
				uniqueID = post.getUniqueID();
			else if (tipFeed != null)
				uniqueID = tipFeed.getSourceId();
			PerformNetworkRequest request = SocialWebServiceManager.markPostAsUnanswered(uniqueID, markAsUnansweredCallback);
			// Stored under the same key the callback removes, so onPause can cancel it while it is
			// pending.
			requestsPerformed.put("markPostAsUnanswered", request);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void markAsAnswered() {
		// Mirrors markAsUnanswered, but closes the tip as answered.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);

			TextView loadingTextView = (TextView)findViewById(R.id.textView_loading);
			loadingTextView.setText(getString(R.string.progress_bar_please_wait));
			
			if (markAsAnsweredCallback == null) {
				markAsAnsweredCallback = new SocialWebServiceManagerCallback() {
					public void requestComplete(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						loadingView.setVisibility(View.INVISIBLE);
						if (reqType.equalsIgnoreCase("markPostAsAnswered") && obj != null) {
							boolean isAnswered = Boolean.valueOf(obj.toString());
							if (isAnswered) {
								// Both flags become true, so updateDisplayWithClosedStatus shows
								// the answered message and the menu switches to "unmark".
								post.setIsClosed(isAnswered);
								post.setIsAnswered(isAnswered);
								updateDisplayWithClosedStatus();
								invalidateOptionsMenu();
							}
						}
					}

					public void requestFailed(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						loadingView.setVisibility(View.INVISIBLE);
						if (reqType.equalsIgnoreCase("markPostAsAnswered")) {
							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder
									(ActivityTip.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				};
			}
			// Same id order as markAsUnanswered: tipID, then the post's id, then the feed entry's
			// source id.
			String uniqueID = null;
			if (tipID != null) {
				Log.d("ActivityConversation", "markAsAnswered");
				uniqueID = tipID;
			} else if (post != null)
				uniqueID = post.getUniqueID();
			else if (tipFeed != null)
				uniqueID = tipFeed.getSourceId();
			PerformNetworkRequest request = SocialWebServiceManager.markPostAsAnswered(uniqueID, markAsAnsweredCallback);
			requestsPerformed.put("markPostAsAnswered", request);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	/**
	 *  delete their own post
	 */
	private void deletePost() {
		// Deletes the loaded post and leaves the screen when the server confirms; post must be
		// non-null here.
		Log.d("ActivityTip", "deletePost");
		
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			
			try {
				
				if (deletePostCallback == null) {
					
					deletePostCallback = new SocialWebServiceManagerCallback() {	

						@Override
						public void requestComplete(Object obj, String reqType) {
							requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("deletePostsWithID")) {
								loadingView.setVisibility(View.INVISIBLE);
								// After a confirmed delete the screen closes through
								// onBackPressed, with its pop animation.
								ActivityTip.this.onBackPressed();
							}
						}

						@Override
						public void requestFailed(Object obj, String reqType) {
							requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("deletePostsWithID")) {
								loadingView.setVisibility(View.INVISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);
								String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
								builder.setMessage(text);
								builder.setPositiveButton(R.string.dialog_delete_OK, null);

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							}
						}
					};
				}
				
				
				// Sends the post's id, group id, content type as an integer and title;
				// deletePostsWithID declares UnsupportedEncodingException.
				PerformNetworkRequest request = 
						SocialWebServiceManager.deletePostsWithID(post.getUniqueID(),
								post.getGroupID(), 
								SocialPost.getIntOfContentType(post.getType()), 
								post.getTitle(), 
								deletePostCallback);
				requestsPerformed.put("deletePostsWithID", request);
				
			} catch (UnsupportedEncodingException e) {
				// On an encoding failure the overlay is hidden and no request is stored or message
				// shown.
				loadingView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void addHelpfulVote(boolean helpful) {
		Log.d("ActivityTip", "addHelpfulVote");
		// Sends a helpful or not-helpful vote and shows the counts the server returns.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			
			// The vote target is the post's id, or the feed entry's source id while post is null.
			String s = post != null? post.getUniqueID() : tipFeed.getSourceId();
			
			if (addHelpfulPostCallback == null) {
				
				addHelpfulPostCallback = new SocialWebServiceManagerCallback() {
					public void requestComplete(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("addVoteForPostWithID")) {
							loadingView.setVisibility(View.INVISIBLE);
							
							// The response is read as a map with "votes_count" and
							// "helpful_votes_count"; those values are written into post, which
							// must be loaded, before the vote line is redrawn.
							Map<String, Integer> voteValues = (Map<String, Integer>) obj;
							post.setTotalVotesCount(voteValues.get("votes_count"));
							post.setHelpfulVotesCount(voteValues.get("helpful_votes_count"));
							updateVoteInfo(post.getHelpfulVotesCount(), post.getTotalVotesCount());								
							
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);

							String text = getString(R.string.vote_posted_succesfully);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}

					public void requestFailed(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("addVoteForPostWithID")) {
							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);

							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				};
			}
			
			PerformNetworkRequest request = 
					SocialWebServiceManager.addVoteForPostWithID(s, 
							helpful, addHelpfulPostCallback);
			requestsPerformed.put("addVoteForPostWithID", request);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void requestToFollowComments() {
		Log.d("ActivityTip", "requestToFollowComments");
		// Subscribes the user to new comments on the loaded post.
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			
			try {
				if (requestToFollowCommentsCallback == null) {
					
					requestToFollowCommentsCallback = new SocialWebServiceManagerCallback() {	

						@Override
						public void requestComplete(Object obj, String reqType) {
							requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("followPostWithID")) {
								loadingView.setVisibility(View.INVISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);
								String text = getString(R.string.comments_follow_successful_text);
								builder.setMessage(text);
								builder.setPositiveButton(R.string.dialog_delete_OK, null);

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
								// The follow flag changes only after the server confirms, and the
								// menu is rebuilt so its title becomes "unfollow".
								isFollowingPost = true;
								invalidateOptionsMenu();
							}
						}

						@Override
						public void requestFailed(Object obj, String reqType) {
							requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("followPostWithID")) {
								loadingView.setVisibility(View.INVISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);
								String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
								builder.setMessage(text);
								builder.setPositiveButton(R.string.dialog_delete_OK, null);

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							}
						}
					};
				}
				
				PerformNetworkRequest request = 
						SocialWebServiceManager.followPostWithID(post.getUniqueID(), 
								requestToFollowCommentsCallback);
				requestsPerformed.put("followPostWithID", request);
				
			} catch (UnsupportedEncodingException e) {
				// As in deletePost, an encoding failure only hides the overlay.
				loadingView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void requestToUnfollowComments() {
		
		Log.d("ActivityTip", "requestToUnfollowComments");
		// Reverse of requestToFollowComments, ending with isFollowingPost false and the menu title
		// back to "follow".
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			
			try {
				if (unfollowCommentsCallback == null) {
					unfollowCommentsCallback = new SocialWebServiceManagerCallback() {	

						@Override
						public void requestComplete(Object obj, String reqType) {
							requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("unfollowPostWithID")) {
								loadingView.setVisibility(View.INVISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);
								String text = getString(R.string.comments_unfollow_successful_text);
								builder.setMessage(text);
								builder.setPositiveButton(R.string.dialog_delete_OK, null);

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
								isFollowingPost = false;
								invalidateOptionsMenu();
							}
						}
						@Override
						public void requestFailed(Object obj, String reqType) {
							requestsPerformed.remove(reqType);
							if (reqType.equalsIgnoreCase("unfollowPostWithID")) {
								loadingView.setVisibility(View.INVISIBLE);
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityTip.this);
								String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
								builder.setMessage(text);
								builder.setPositiveButton(R.string.dialog_delete_OK, null);

								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							}
						}
					};
				}
				
				PerformNetworkRequest request = 
						SocialWebServiceManager.unfollowPostWithID(post.getUniqueID(), 
								unfollowCommentsCallback);
				requestsPerformed.put("unfollowPostWithID", request);
				
			} catch (UnsupportedEncodingException e) {
				loadingView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void getFollowStatusOfPost() {
		Log.d("ActivityTip", "getFollowStatusOfPost");
		// Asks the server whether the user follows this post; needs a loaded post.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			if (getFollowStatusCallback == null) {
				
				getFollowStatusCallback = new SocialWebServiceManagerCallback() {	

					@Override
					public void requestComplete(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("getFollowStatusForPostWithID")) {

							loadingView.setVisibility(View.INVISIBLE);
							// The response object must be a Boolean; it sets the menu title
							// through invalidateOptionsMenu.
							Boolean res = (Boolean) obj;
							isFollowingPost = res.booleanValue();
							invalidateOptionsMenu();
							
							Button rightButton =  (Button)findViewById(R.id.button_right_item);
							
							// The top-right menu button is enabled only for an active account, and
							// only once this status is known.
							if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
								rightButton.setEnabled(true);
							}else{
								rightButton.setEnabled(false);
							}
						}
					}
					
					@Override
					public void requestFailed(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("getFollowStatusForPostWithID")) {
						
							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder
									(ActivityTip.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				};
			}
			
			PerformNetworkRequest request = 
				SocialWebServiceManager.getFollowStatusForPostWithID(post.getUniqueID(), 
						getFollowStatusCallback);
			requestsPerformed.put("getFollowStatusForPostWithID", request);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Fetch relevant comments for a given post (TIP)
	 * 
	 */
	private void fetchCommentsforTip() {
		Log.d("ActivityTip", "fetchCommentsforTip");
		// Loads one page of comments, starting after lastDate when it is set.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
			
			// The overlay is shown only for the first page; later pages show the adapter's loading
			// row instead.
			if (isStartFetching)
				loadingView.setVisibility(View.VISIBLE);
					
			if (fetchCommentsTipCallback == null) {
				
				fetchCommentsTipCallback = new SocialWebServiceManagerCallback() {	

					@Override
					public void requestComplete(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("fetchCommentsForPostWithID")) {
							
							loadingView.setVisibility(View.INVISIBLE);
							
							if (obj != null) {
								Map<Object, Object> data = (Map<Object, Object>) obj;
								// The response map holds "shouldLoadMore", "lastDate" and
								// "commentsArray". For example, 20 comments with shouldLoadMore
								// true make isFinalContents false, so the adapter shows 21 rows
								// and requests the next page when row 20 is drawn.
								boolean shouldLoadMore = Boolean.parseBoolean(data.get("shouldLoadMore").toString());
								
								if (shouldLoadMore)
									isFinalContents = false;
								else
									isFinalContents = true;
								
								// On a first-page load the old comments are dropped so the
								// reloaded page replaces them; later pages are appended.
								if (isStartFetching && commentsArray.size() > 0)
									commentsArray.clear();
								
								// The new cursor is stored before the next page can be requested,
								// so the next request continues after this page.
								lastDate = data.get("lastDate").toString();
								ArrayList<SocialComment> commentsTemp =  (ArrayList<SocialComment>) data.get("commentsArray");
					
								commentsArray.addAll(commentsTemp);
								
								refreshCommentsListView();
							}
						}
					}
					
					@Override
					public void requestFailed(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("fetchCommentsForPostWithID")) {
						
							loadingView.setVisibility(View.INVISIBLE);
							// Marking the list final removes the loading row from getCount, so a
							// later redraw does not start another request after a failure.
							isFinalContents = true;
							AlertDialog.Builder builder = new AlertDialog.Builder
									(ActivityTip.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				};
			}
			
			// Registered under the key the adapter checks, which keeps a redrawn loading row from
			// starting a second request.
			PerformNetworkRequest request = 
				SocialWebServiceManager.fetchCommentsForPostWithID(post.getUniqueID(), lastDate, fetchCommentsTipCallback);
			requestsPerformed.put("fetchCommentsForPostWithID", request);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void fetchTipForGivenId() {
		Log.d("ActivityTip", "fetchTipForGivenId");
		// Loads the full post when the screen was opened with only a feed entry or an id.
		if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
			loadingView.setVisibility(View.VISIBLE);
			
			// The feed entry's source id is preferred; tipID is used only when no feed entry was
			// passed.
			String s = tipFeed != null? tipFeed.getSourceId() : tipID;
			
			if (fetchPostIDCallback == null) {
				fetchPostIDCallback = new SocialWebServiceManagerCallback()  {
					public void requestComplete(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("getPostWithID")) {
							loadingView.setVisibility(View.INVISIBLE);
							
							if(obj != null) {
								// With the post now set, the same header fill, follow-status
								// request and comments request as in onResume run; a null response
								// only hides the overlay.
								post = (SocialPost) obj;
								updateTipItem();
								getFollowStatusOfPost();
								fetchCommentsforTip();
							}
						}
					}

					public void requestFailed(Object obj, String reqType) {
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("getPostWithID")) {
							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder
									(ActivityTip.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(R.string.dialog_delete_OK, null);

							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
					}
				};
			}
			PerformNetworkRequest request = 
				SocialWebServiceManager.getPostWithID(s, fetchPostIDCallback);
			requestsPerformed.put("getPostWithID", request);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder
					(ActivityTip.this);
			String text = getString(R.string.no_internet_text);
			builder.setMessage(text);
			builder.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}
	
	private void loadConversationPage(View v) {
		// The row's tag holds its position, set in getView, and it indexes commentsArray.
		int position = Integer.valueOf(v.getTag().toString());
		SocialComment comment = commentsArray.get(position);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putParcelable("selected_comment", comment);
		
		if (backTitle != null)
			b.putString("back_button_title", backTitle);
		
		i.putExtras(b);
		i.setClass(this, ActivityConversation.class);
		startActivity(i);
		
		this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	private void loadUserInfo(View v) {
		// The avatar's tag holds the comment author's UserProfile, set in getView.
		UserProfile  user = (UserProfile) v.getTag();
		
		Intent i = new Intent();
		i.putExtra("selected_user", user.getUniqueID());
		i.setClass(this, ActivityPublicProfile.class);
		startActivity(i);
		
		this.overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	/**
	 * @category Linkify
	 * Decide what to do when user taps on the colored-highlighted text (url/link)
	 * @param url
	 * @return void
	 */
	public void loadLinkWithURL(Uri url) {
		
		String scheme = url.getScheme();
		// For a link such as "Tip_Link:42", the scheme is "Tip_Link" and this part is "42".
		String urlID = url.getSchemeSpecificPart();  //second part of url, ID

		// Schemes are compared ignoring case. Only "http" and "https" open in an outside viewer.
		// Any scheme not listed here opens ActivityConversation, with an id extra only for the
		// known link types.
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
		    Intent intent = new Intent(Intent.ACTION_VIEW, url);
		    startActivity(intent);
		} else if (scheme.equalsIgnoreCase("Survey_Link")) {
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
			i.setClass(this, ActivitySurvey.class);
			startActivity(i);
			
			this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		} else if (scheme.equalsIgnoreCase("SQuestion_Link")) {
			Intent i = new Intent();
			i.putExtra("selected_survey_id", urlID);
			i.putExtra("survey_style", true);
			i.setClass(this, ActivitySurvey.class);
			startActivity(i);
			
			this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		} else if (scheme.equalsIgnoreCase("Tip_Link")) {
			// Opens another ActivityTip with only an id, so that screen loads the post itself in
			// onResume.
			Intent i = new Intent();
			i.putExtra("selected_tip_id", urlID); 
			i.setClass(this, ActivityTip.class);
			startActivity(i);
			
			this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		} else  {	
			// Link types with no matching scheme open the conversation screen with no id extra.
			Intent i = new Intent(this, ActivityConversation.class);
					
			if (scheme.equalsIgnoreCase("Question_Link")) {
				i.putExtra("selected_post_ID", urlID); 
			} else if (scheme.equalsIgnoreCase("Answer_Link")) {
				i.putExtra("selected_answer_ID", urlID); 
			}  else if (scheme.equalsIgnoreCase("SQAnswer_Link")) {
				i.putExtra("selected_answer_ID", urlID); 
			} else if (scheme.equalsIgnoreCase("Comment_Link")) {
				i.putExtra("selected_comment_ID", urlID); 
			}  else if (scheme.equalsIgnoreCase("Conversation_Link")) {
				i.putExtra("selected_conversation_ID", urlID); 
			}
			
			startActivity(i);
			this.overridePendingTransition(R.anim.push_in, R.anim.push_out);
		}
	}
	
	
	/**
	 * Rows are the comments in commentsArray followed, while more pages exist, by one loading row.
	 */
	public static class postAdapter extends BaseAdapter {

		/**
		 * Weak, so the adapter does not keep the activity reachable; each method reads the
		 * activity through it.
		 */
		private final WeakReference<ActivityTip> parentWeakReference;
		
		public postAdapter(ActivityTip activity) {
			parentWeakReference = new WeakReference<ActivityTip>(activity);
		}
		
		public int getCount() {
			ActivityTip tip = parentWeakReference.get();
			int size = tip.commentsArray.size();
			// When more pages exist and at least one comment is loaded, one extra row is added for
			// the loading placeholder. For example, 20 comments with shouldLoadMore true gives 21
			// rows, and position 20 is the placeholder.
			return size + (tip.isFinalContents || size == 0 ? 0 : 1);
		}
	
		/**
		 * The loading row's position returns null.
		 */
		public Object getItem(int position) {
			ActivityTip tip = parentWeakReference.get();
			return (position >= tip.commentsArray.size()) ?
					null : tip.commentsArray.get(position);
		}
	
		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position){
			return 0;
		}
	
		/**
		 * The loading row triggers the next page, while comment rows are built or refilled from
		 * commentsArray.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ActivityTip tip = parentWeakReference.get();
			View currentRowView = convertView;
			
			// This position exists only when getCount added the loading row, that is with at least
			// one comment and more pages to load.
			if (tip.commentsArray.size() > 0 && position == tip.commentsArray.size()) { 
	    		
	    		//loading row at the end, fetches the next page
	    		LayoutInflater inflater =  LayoutInflater.from(tip);
				// A new loading row with a null tag, so it is not reused later as a comment row.
				currentRowView = inflater.inflate(R.layout.list_item_loading,  null);
				currentRowView.setTag(null);
				// Clearing the flag makes the coming response append to the list and keeps the
				// overlay hidden.
				tip.isStartFetching = false;
				// The key is present while a comments request is pending, so redrawing this row
				// does not send a duplicate request.
				if (!tip.requestsPerformed.containsKey("fetchCommentsForPostWithID")) {
					tip.fetchCommentsforTip();
				}
	    	} else {
	    		
	    		// Only rows with a non-null tag are reused; comment rows get their position as tag
	    		// below, while loading rows keep a null tag and are replaced.
	    		if (currentRowView == null || currentRowView.getTag() == null) {
		    		LayoutInflater inflater =  LayoutInflater.from(tip);
					currentRowView = inflater.inflate(R.layout.list_item_comment,  null);
				}
	    		
	    		final View selectedView = currentRowView;
	    		RelativeLayout l = (RelativeLayout) currentRowView.findViewById(R.id.layout_parent);
	    		// With more than one comment, only the last row of a finished list gets the bottom
	    		// background; otherwise rows use the middle one so the loading row continues the
	    		// block. For 3 comments, all loaded: rows 0 and 1 middle, row 2 bottom. A single
	    		// comment uses the bottom background.
	    		if (tip.commentsArray.size() > 1) {
	    			if (position == tip.commentsArray.size() - 1 && tip.isFinalContents) {
	    				l.setBackgroundResource(R.drawable.bg_feed_bottom);
	    			} else {
	    				l.setBackgroundResource(R.drawable.bg_feed_middle);
	    			}
	    		} else {
	    			l.setBackgroundResource(R.drawable.bg_feed_bottom);
	    		}
	    		l.invalidate();
	    		
	    		// A null entry skips the content fill below, so the row keeps what it showed
	    		// before and only its tag and listeners change.
	    		final SocialComment comment = tip.commentsArray.get(position);
	    		if (comment != null) {
	    			SmartImageView imageV = (SmartImageView)currentRowView.findViewById(R.id.imageButton_profile);
	    			imageV.setImageUrl(comment.getUserInfo().getPhotoURLString());
	    			imageV.setTag(comment.getUserInfo());
	    			imageV.setOnClickListener(new View.OnClickListener() {
	    				 @Override
	    		         public void onClick(View v) {
	    					 tip.loadUserInfo(v);
	    		         }
	    			});
	    			
	    			((TextView)currentRowView.findViewById(R.id.textView_username)).setText(comment.getUserInfo().getDisplayName());
	    		
	    			TextView messageTextView = (TextView)currentRowView.findViewById(R.id.textView_feed_message);
	    			
	    			// As in the header, only comments with included links get clickable spans
	    			// through the activity's handler.
	    			if (comment.getIncludedLinks() != null && comment.getIncludedLinks().size() > 0) {
	    				SpannableString formattedMessage = 
	    						TextManipulationUtil.formatLinksToReadableAndClickable(comment.getContent(), 
	    								comment.getIncludedLinks(), tip.myClickHandler);
	    				messageTextView.setText(formattedMessage);
	    				messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
	    				
	    			} else {
	    				messageTextView.setText(comment.getContent());
	    			}
	    			
	    			// Same tap routing as the header text: a release off any link clicks the row,
	    			// which opens the conversation, and a release on a link is left to the
	    			// TextView.
	    			messageTextView.setOnTouchListener(new View.OnTouchListener() {

	    				@Override
	    				public boolean onTouch(View arg0, MotionEvent arg1) {
	    					
	    					if (arg1.getAction() == MotionEvent.ACTION_DOWN ){
	    						selectedView.setPressed(true);
	    						return false;
	    					}
	    					if (arg1.getAction() == MotionEvent.ACTION_UP ){
	    						
	    						boolean isClickingURL = false;
	    						TextView messageTV = ((TextView)arg0);
	    						URLSpan[] links = messageTV.getUrls();
	    						Layout layout = messageTV.getLayout();
	    						if (links != null && links.length > 0) {
	    							SpannableString messageString = ((SpannableString)messageTV.getText());
	    							isClickingURL  = TextManipulationUtil.isTouchingWebURLinTextView(messageString, layout, links, arg1);
	    							
	    						}	
	    						
	    						boolean isClickingLink = TextManipulationUtil.isTouchingLinkinTextView(layout, arg1, comment.getContent());
	    						
	    						if  (!isClickingURL && !isClickingLink) {
	    							selectedView.performClick();
	    							selectedView.setPressed(true);
	    							return true;
	    		                }
	    						return false;
	    					}
	    					return false;

	    				}
	                });
	    			
	    			// Reused rows can still hold an earlier comment's image, so it is cleared and
	    			// hidden before this comment's media is checked.
	    			SmartImageView mediaImageView =  (SmartImageView)currentRowView.findViewById(R.id.imageview_preview_for_feed);
	    		    mediaImageView.setImageUrl(null);
	    		    	    
	    		    View mediaImageBg = currentRowView.findViewById(R.id.imageview_preview_for_feed_background);
	    		    mediaImageView.setVisibility(View.GONE);
	    		    mediaImageBg.setVisibility(View.GONE);

	    		    if (comment.hasMediaItem()) {					    	
	    		    	mediaImageView.setImageUrl(comment.getSmallImageURLString());
	    		    	mediaImageView.setTag(comment);
	        			mediaImageView.setOnClickListener(new View.OnClickListener() {

	    					 @Override
	    			         public void onClick(View v) {

	    			         }
	        			});
	        			
	    		    	mediaImageView.setVisibility(View.VISIBLE);
	    		    	mediaImageBg.setVisibility(View.VISIBLE);
	    		    }
	    		
	    			((TextView)currentRowView.findViewById(R.id.textView_created_time))
	    					.setText(SocialUtility.shortened_displayTimeFromTime(comment.getCreatedDate()));
	    		} 
	    		// The position tag marks the row as reusable and tells loadConversationPage which
	    		// comment was tapped.
	    		currentRowView.setTag(position);     			
	    		currentRowView.setOnClickListener(new View.OnClickListener() {
	    			 @Override
	    	         public void onClick(View v) {
	    				 tip.loadConversationPage(v);
	    	         }
	    		});
	    		// Returning false leaves long presses unconsumed.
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
