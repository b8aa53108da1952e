/*
 * Shows one FAQ entry passed by the list screen in the "question" and "answer" extras, with the
 * question upper-cased, and reapplies the current skin on each resume.
 */
package com.solberix.tracker.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.SkinHelper;

import java.util.Locale;

public class ActivityFAQAnswer extends SuperActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_faq_answer);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_faq_answer_titlebar), (v, insets) -> {
			Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, systemBarInsets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		// Uses a bottom margin rather than padding to keep the content above the navigation bar;
		// this needs the view's layout params to be margin params.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_content), (v, insets) -> {
			Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			mlp.bottomMargin = systemBarInsets.bottom;
			v.setLayoutParams(mlp);
			return WindowInsetsCompat.CONSUMED;
		});
		TextView questionTextView = (TextView) findViewById(R.id.textview_question);
		TextView answerTextView = (TextView) findViewById(R.id.textview_answer);
		
		Bundle extras = getIntent().getExtras();
		
		// Without extras both text views keep their layout text.
		if(extras != null) {
			
			String question = extras.getString("question");
			String answer = extras.getString("answer");
			
			questionTextView.setText(question.toUpperCase(Locale.getDefault()));
			answerTextView.setText(answer);
			
		}


	}


	@Override
	protected void applySkin() {

		// Reread on each resume so skin colours chosen elsewhere take effect here.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		View p = findViewById(R.id.root);
		p.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_faq_answer_titlebar);
		setBackgroundById(R.id.button_faq_answer_back);

	}


	
		@Override
		protected void onResume() {
			super.onResume();
			applySkin();		
		} 
	
		//click on back button
		public void backClick(View v) {
			onBackPressed();
		}
		
		@Override
		public void onStop() {		
			super.onStop();		
			
		}
		
		public void onStart() {			
			super.onStart();	

		}

	
}
