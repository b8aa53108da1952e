/*
 * Offers sign-up through ActivityNewAccount or login through ActivitySocialLogin, and passes the
 * outcome back to its own caller. Both are started with request code 8000 and the
 * from_social_signup extra. A child's OK result finishes this screen with RESULT_OK, and a child's
 * cancel ends it with RESULT_CANCELED. A child result code of 8000 only sets
 * isResumingFromSignupLogin; onResume, which follows onActivityResult, then cancels and leaves.
 */
package com.solberix.tracker.social.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityNewAccount;
import com.solberix.tracker.activity.SuperActivity;

public class ActivitySignupLogin extends SuperActivity {

	private String sourceActivityClassName;
	/**
	 * Set when a child returns result code 8000; onResume reads it.
	 */
	private boolean isResumingFromSignupLogin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_signuplogin);
	    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_welcome_titlebar), (v, insets) -> {
	        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
	        v.setPadding(0, systemBars.top, 0, 0);
	        return WindowInsetsCompat.CONSUMED;
	    });
	        
		isResumingFromSignupLogin = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
		
		// Android delivers onActivityResult before onResume, so the flag set there is already
		// visible here.
		if(isResumingFromSignupLogin) {
			setResult(RESULT_CANCELED);
			onBackPressed();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		// title bar
		setBackgroundById(R.id.layout_welcome_titlebar);
		
		// title bar buttons
		setBackgroundById(R.id.button_sign_up_login_cancel);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // See which child activity is calling us back.
	  super.onActivityResult(requestCode, resultCode, data);
	  // This is checked before the request code, so result 8000 from any child takes this branch.
	  if (resultCode == 8000) {
		  isResumingFromSignupLogin = true;
	  } else if(requestCode == 8000 && resultCode == RESULT_OK) {
		  setResult(RESULT_OK);
		  finish();
	  } else if(requestCode == 8000 && resultCode == RESULT_CANCELED) {
		  setResult(RESULT_CANCELED);
		  onBackPressed();
	  }
	}
	
	public void cancelClick(View v) {
		setResult(RESULT_CANCELED);
		onBackPressed();
	}
	
	public void signupClick(View v) {
		Log.d("ActivitySignupLogin", "signupClick");
	    Intent i = new Intent(this, ActivityNewAccount.class);
		i.putExtra("from_social_signup", true);
	    // Request code 8000 routes the child's reply to the branches in onActivityResult.
	    startActivityForResult(i, 8000);
	}
	
	public void loginClick(View v) {
		Log.d("ActivitySignupLogin", "loginClick");
		Intent i = new Intent(this, ActivitySocialLogin.class);
	    i.putExtra("presented", true);
		i.putExtra("from_social_signup", true);
	    startActivityForResult(i, 8000);
	}
}
