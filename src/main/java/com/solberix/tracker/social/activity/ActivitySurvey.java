package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.solberix.tracker.R;

/**
 * Shows a survey post ("selected_survey_post"), or the one fetched by "selected_survey_id" when a
 * survey link was tapped. "survey_style" marks a survey-style question; "back_button_title" names
 * the screen it was opened from.
 */
public class ActivitySurvey extends ActivityConversation {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.textview_conversation_title)).setText(
				intent.getBooleanExtra("survey_style", false) ? R.string.ui_question : R.string.ui_survey);
		postID = intent.getStringExtra("selected_survey_id");
		SocialPost post = intent.getParcelableExtra("selected_survey_post");
		if (post != null) {
			show(post);
		}
	}
}
