/*
 * Lets the user write a comment on a social tip post and send it to the server, closing the screen
 * once the post succeeds. The parent post arrives as a parcelable extra in onCreate. The post
 * button (rightClick) submits the text with that post's unique ID, and the callback hides the
 * loading overlay and either goes back or shows an error dialog. A link picked in
 * ActivityAddLinkToPost comes back through onActivityResult and is appended to the text, and
 * pending requests sit in a map keyed by request type so onPause can cancel them.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityAddTipComment extends SuperActivity {

	/**
	 * Parent post read from the "parent_tip_post" extra; it stays null when the intent carries no
	 * extras, and rightClick reads its unique ID.
	 */
	private SocialPost tip;

	private TextView loadingTextView;
	private View loadingView;
	/**
	 * Pending requests keyed by request type name; the callbacks remove the entry under the
	 * reqType they receive, and a repeated post under the same key replaces the earlier entry.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;

	private SocialFeed feedLinked;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_tip_comment);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			tip = extras.getParcelable("parent_tip_post");
		}

		EditText textView = (EditText) findViewById(R.id.editText_add_tip_comment);
		textView.setSingleLine(false);

		loadingView = findViewById(R.id.layout_loading);
		// Swallow touches while the loading overlay is shown
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// Hidden until a post is in progress; while visible it swallows taps on the form, the post
		// button included.
		loadingView.setVisibility(View.INVISIBLE);

		loadingTextView = (TextView) findViewById(R.id.textView_loading);


		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
	}

	public void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels every request still in the map when the screen leaves the foreground; the values
		// are copied into a list because cancelNetworkRequest takes a list.
		if(requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void applySkin() {
		super.skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_tip_comment_titlebar);
		setBackgroundById(R.id.button_tip_comment_cancel);
		setBackgroundById(R.id.button_tip_comment_post);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0,
				R.anim.dismiss_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only result code 1003 is handled, whatever the request code; the feed's link text is
		// appended after a space, so "Nice tip" becomes "Nice tip " followed by the link.
		if (resultCode == 1003) {
			feedLinked = (SocialFeed) data.getExtras().getParcelable(
					"feed_linked");
			EditText newPost = (EditText) findViewById(R.id.editText_add_tip_comment);
			String newPostText = newPost.getText().toString();
			newPostText = newPostText + " "
					+ SocialFeed.getLinkStringFromFeed(feedLinked);

			newPost.setText(newPostText);

		}
	}

	public void backClick(View header) {
		onBackPressed();
	}

	public void onClickLink(View header) {
		Intent intent;

			// Opens the link picker with request code 2100; its result arrives in
			// onActivityResult.
			intent = new Intent(this, ActivityAddLinkToPost.class);
			startActivityForResult(intent,
					2100);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
	
	}

	public void rightClick(View header) {
		
		// Without a connection only an alert is shown and nothing is sent.
		if (ApplicationPeriodTrackerLite.hasInternetConnection()) {
			
			loadingView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getString(R.string.posting_text));

			EditText newPost = (EditText) findViewById(R.id.editText_add_tip_comment);
		
			String commentText = newPost.getText().toString();
	
			try {
				SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

					@Override
					public void requestComplete(Object response, String reqType) {

						// Dropping the entry first keeps onPause from cancelling a request that
						// has already finished.
						requestsPerformed.remove(reqType);

						if (reqType
								.equalsIgnoreCase("addCommentForPostWithID")) {
							// The overlay is cleared and the screen closed only when a response
							// object came back.
							if (response != null) {
								loadingView.setVisibility(View.INVISIBLE);
								onBackPressed();
							}
						}
					}

					@Override
					public void requestFailed(Object response, String reqType) {

						requestsPerformed.remove(reqType);

						if (reqType
								.equalsIgnoreCase("addCommentForPostWithID")) {
							// stop loading progress bar on screen
							loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder alert = new AlertDialog.Builder(
									ActivityAddTipComment.this);
							String strMessage = getString(R.string.social_activity_backup_custom_dialog_there_was);
							alert.setMessage(strMessage);
							alert.setPositiveButton(R.string.dialog_delete_OK,
									null);
							AlertDialog dialog = alert.create();
							dialog.show();
						}
					}

				};

				Log.d("ActivityAddTipComment", "addCommentForPostWithID");
				// tip must be non-null here, since its unique ID identifies the post being
				// commented on.
				PerformNetworkRequest request = SocialWebServiceManager
						.addCommentForPostWithID(tip.getUniqueID(),
								commentText, null, callback);
				requestsPerformed.put(
						"addCommentForPostWithID",
						request);

			} catch (UnsupportedEncodingException e) {
				// No request was sent, so only the overlay is hidden and no message appears.
				loadingView.setVisibility(View.INVISIBLE);
			}
		}else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			String strTitle = getString(R.string.no_internet_text);
			alert.setMessage(strTitle);
			alert.setPositiveButton(getString(R.string.button_ok), null);

			AlertDialog dialog = alert.create();
			dialog.show();
		}

	}
}
