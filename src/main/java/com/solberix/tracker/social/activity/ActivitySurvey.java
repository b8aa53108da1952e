package com.solberix.tracker.social.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.util.ArrayList;

/**
 * Shows a survey post ("selected_survey_post"), or the one fetched by "selected_survey_id" when a
 * survey link was tapped. "survey_style" marks a survey-style question; "back_button_title" names
 * the screen it was opened from.
 */
public class ActivitySurvey extends SuperActivity {

	private SocialPost post;
	private String surveyID;
	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);

		boolean surveyStyle = false;
		Bundle b = getIntent().getExtras();
		if (b != null) {
			post = b.getParcelable("selected_survey_post");
			surveyID = b.getString("selected_survey_id");
			surveyStyle = b.getBoolean("survey_style");
			if (b.getString("back_button_title") != null) {
				((Button) findViewById(R.id.button_survey_back)).setText(b.getString("back_button_title"));
			}
		}
		((TextView) findViewById(R.id.textview_survey_title)).setText(surveyStyle ? R.string.ui_question : R.string.ui_survey);

		if (post != null) {
			showPost();
		}
	}

	private void showPost() {
		((TextView) findViewById(R.id.textview_survey_username)).setText(post.getUserInfo().getDisplayName());
		((TextView) findViewById(R.id.textview_survey_question)).setText(post.getPostStringByPostType());
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// Opened from a link: the post is fetched by its id.
		if (post == null && surveyID != null) {
			request = SocialWebServiceManager.getPostWithID(surveyID, new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					post = (SocialPost) obj;
					showPost();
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
		if (request != null) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.add(request);
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_survey_titlebar);
		setBackgroundById(R.id.button_survey_back);
	}

	public void backClick(View v) {
		onBackPressed();
	}
}
