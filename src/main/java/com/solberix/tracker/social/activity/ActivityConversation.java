/*
 * Shows a name and a message for the post or comment handed in the Intent, or fetches the post
 * when only its id is given. onCreate shows a parcelled post, or else a parcelled comment.
 * onResume asks for "selected_post_ID" only while nothing is shown, and onPause cancels that
 * request. Both paths end in the private show(name, text), whose shown flag stops further fetches.
 */
package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Shows the post ("selected_post") or comment ("selected_comment") a conversation is about. From
 * a link it gets only an id: "selected_post_ID" is fetched; "selected_answer_ID",
 * "selected_comment_ID" and "selected_conversation_ID" have no request here. ActivitySurvey shows a
 * survey the same way.
 */
public class ActivityConversation extends SuperActivity {

	/**
	 * Protected so a subclass can use it; while it is null, onResume fetches nothing.
	 */
	protected String postID;
	private boolean shown;
	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);

		Bundle b = getIntent().getExtras();
		if (b != null) {
			SocialPost post = b.getParcelable("selected_post");
			SocialComment comment = b.getParcelable("selected_comment");
			postID = b.getString("selected_post_ID");
			// The caller may relabel the back button; without this extra the layout's label stays.
			if (b.getString("back_button_title") != null) {
				((Button) findViewById(R.id.button_conversation_back)).setText(b.getString("back_button_title"));
			}
			// A post is shown in preference to a comment when both are passed.
			if (post != null) {
				show(post);
			} else if (comment != null) {
				show(comment.getUserInfo().getDisplayName(), comment.getContent());
			}
		}
	}

	protected void show(SocialPost post) {
		show(post.getUserInfo().getDisplayName(), post.getPostStringByPostType());
	}

	private void show(String name, String text) {
		shown = true;
		((TextView) findViewById(R.id.textview_conversation_username)).setText(name);
		((TextView) findViewById(R.id.textview_conversation_message)).setText(text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// A failed fetch leaves shown false, so the next resume tries again; once anything is
		// shown, no request is made.
		if (!shown && postID != null) {
			request = SocialWebServiceManager.getPostWithID(postID, new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					show((SocialPost) obj);
				}

				@Override
				public void requestFailed(Object obj, String reqType) {
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// request stays null when a post or comment came parcelled in and no fetch was started.
		if (request != null) {
			request.cancel(true);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_conversation_titlebar);
		setBackgroundById(R.id.button_conversation_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
