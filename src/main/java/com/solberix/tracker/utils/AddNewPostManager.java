/*
 * Steps a user through posting to the social section as a state machine. Each call to
 * attempNewPost performs one step, either opening an activity for a result or showing a profile
 * alert, and stores the reached state so the next call resumes from it. The order is group
 * selection, then login if the account is not active, then name and age checks, then community
 * guidelines for new or low-scoring posters, and finally the post screen. The activity, group and
 * message set beforehand are shared by all steps, and resetParams returns the flow to its start.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.social.activity.ActivityAddNewPost;
import com.solberix.tracker.social.activity.ActivityCommunityGuidelines;
import com.solberix.tracker.social.activity.ActivitySocialLogin;
import com.solberix.tracker.social.activity.ActivityTTCCategory;
import com.solberix.tracker.social.activity.SocialGroup;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;

import java.lang.ref.WeakReference;

/**
 * Shared singleton, so the flow's state survives between the activities it opens.
 */
public class AddNewPostManager {
	
	private static AddNewPostManager instance;
	
	/**
	 * Steps of the flow. STATE_DONE and STATE_CANCEL have no branch in attempNewPost, so further
	 * calls do nothing until resetParams().
	 */
	public final int STATE_NONE = 0;
	public final int STATE_GROUP_SELECTION = 1;
	public final int STATE_LOGIN = 2;
	public final int STATE_NAME_AGE = 3;
	public final int STATE_GUIDELINES = 4;
	public final int STATE_DONE = 5;
	public final int STATE_CANCEL = 6;
	/**
	 * Results after which a caller drops the post. No step of this flow sets them.
	 */
	public final int noInternetConnection = 7;
	public final int otherErrors = 8;
	
	/**
	 * Held weakly so the manager does not keep the activity alive. get() can return null once it
	 * is collected.
	 */
	private WeakReference<Activity> parentActivityReference;
	private boolean isForTTC;
	private String message;
	private SocialGroup group;
	private int attemptState;
	
	
	public static AddNewPostManager getInstance(){
		if(instance == null)
			instance = new AddNewPostManager();
		
		return instance;
	}
	
	/**
	 * Must be called before attempNewPost, which reads the reference without a check. forTTC is
	 * passed as "for_ttc" to every screen opened.
	 */
	public void setParams(Activity activity, boolean forTTC){
		parentActivityReference = new WeakReference<Activity>(activity);
		isForTTC = forTTC;
	}
	
	public void setMessageParam(String message){
		this.message = message;
	}
	
	public void setGroupParam(SocialGroup group){
		this.group = group;
	}
	
	/**
	 * Clears the per-post data and restarts at STATE_NONE; isForTTC is left as it was.
	 */
	public void resetParams(){
		parentActivityReference = null;
		group = null;
		message = null;
		attemptState = STATE_NONE;
	}
	
	public int getAttemptResult(){
		return attemptState;
	}
	
	/**
	 * Advances one step per call; the state is written after the screen or alert is launched.
	 * Example: an active user with a first name, age 30, 7 posts and quality 1.2 goes from
	 * STATE_GROUP_SELECTION to the guidelines, because the score is below 1.5.
	 */
	public void attempNewPost(){
		Activity activity = parentActivityReference.get();
	
		if(attemptState == STATE_NONE){
			loadGroupSelection(activity);
			attemptState = STATE_GROUP_SELECTION;
		} else if(attemptState == STATE_GROUP_SELECTION){
			// An inactive account is sent to login first. After login, the STATE_LOGIN branch runs
			// the same profile checks without rechecking the status.
			if(UserAccountEngine.getStatus() != UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
				loadLogin(activity);
				attemptState = STATE_LOGIN;
			} else {
				UserProfile profile = UserAccountEngine.userInfo;
				if(profile.getFirstName() == null || profile.getFirstName().length() == 0){
					showCompleteProfileAlert();
					attemptState =  STATE_NAME_AGE;
				} else if(profile.getAge() <=0 ){
					showCompleteProfileAgeAlert();
					attemptState = STATE_NAME_AGE;
				} else if(profile.getPostsCount() < 5 || profile.getQualityScore() < 1.5){
					loadCommGuidelines(activity);
					attemptState = STATE_GUIDELINES;
				} else {
					loadAddNewPost(activity);
					attemptState = STATE_DONE;
				}
			}
		} else if(attemptState == STATE_LOGIN){
			UserProfile profile = UserAccountEngine.userInfo;
			if(profile.getFirstName() == null || profile.getFirstName().length() == 0){
				showCompleteProfileAlert();
				attemptState =  STATE_NAME_AGE;
			} else if(profile.getAge() <=0 ){
				showCompleteProfileAgeAlert();
				attemptState = STATE_NAME_AGE;
			} else if(profile.getPostsCount() < 5 || profile.getQualityScore() < 1.5){
				loadCommGuidelines(activity);
				attemptState = STATE_GUIDELINES;
			} else {
				loadAddNewPost(activity);
				attemptState = STATE_DONE;
			}
			
		} else if(attemptState == STATE_NAME_AGE){
			UserProfile profile = UserAccountEngine.userInfo;
			if(profile.getPostsCount() < 5 || profile.getQualityScore() < 1.5){
				loadCommGuidelines(activity);
				attemptState = STATE_GUIDELINES;
			} else {
				loadAddNewPost(activity);
				attemptState = STATE_DONE;
			}
		} else if(attemptState == STATE_GUIDELINES){
			loadAddNewPost(activity);
			attemptState = STATE_DONE;
		}
	}
	
	/**
	 * Each screen is opened with its own request code: group 6000, login 2000, guidelines 4000,
	 * post 5000.
	 */
	private void loadGroupSelection(Activity activity){
		Intent intent = new Intent(activity,ActivityTTCCategory.class);
		intent.putExtra("for_ttc", isForTTC);
		activity.startActivityForResult(intent, 6000);
		activity.overridePendingTransition( R.anim.present_in, R.anim.present_out);
	}
	
	private void loadLogin(Activity activity){		
		Intent intent = new Intent(activity,ActivitySocialLogin.class);
		intent.putExtra("for_ttc", isForTTC);
		activity.startActivityForResult(intent, 2000);
		activity.overridePendingTransition( R.anim.present_in, R.anim.present_out);
	}
	
	private void loadCommGuidelines(Activity activity){
		Intent intent = new Intent(activity, ActivityCommunityGuidelines.class);
		intent.putExtra("for_ttc", isForTTC);
		activity.startActivityForResult(intent, 4000);
		activity.overridePendingTransition( R.anim.push_in, R.anim.push_out);	
	}
	
	/**
	 * Passes the stored message and group, which may still be null if never set.
	 */
	private void loadAddNewPost(Activity activity){
		Intent intent = new Intent(activity, ActivityAddNewPost.class);
		intent.putExtra("for_ttc", isForTTC);
		intent.putExtra("back_button_title", activity.getString(R.string.ttc_chart_title));
		intent.putExtra("post_message", message);
		intent.putExtra("selected_group", group);
		activity.startActivityForResult(intent, 5000);
		activity.overridePendingTransition( R.anim.push_in, R.anim.push_out);
	}
	
	/**
	 * show() returns at once, so the caller's STATE_NAME_AGE assignment happens before any button
	 * press. Cancel later overwrites it with STATE_CANCEL.
	 */
	private void showCompleteProfileAlert(){
		final Activity parent = parentActivityReference.get();
    	AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(parent.getString(R.string.complete_profile_text));
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	// OK opens TurboLinksSocialActivity without a result code and leaves the state at
        	// STATE_NAME_AGE.
        	Intent intent = new Intent(parent, TurboLinksSocialActivity.class);
            parent.startActivity(intent);
        	 }
        });
		
		// A later setNegativeButton replaces the earlier one, so this listener is the one Cancel
		// uses.
		builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	attemptState = STATE_CANCEL;
            	dialog.cancel();
            }
        });
    	 
		builder.create().show();
	}
	
	/**
	 * Same as showCompleteProfileAlert but with the age message; OK and Cancel behave the same
	 * way.
	 */
	private void showCompleteProfileAgeAlert(){
		final Activity parent = parentActivityReference.get();
    	AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setMessage(parent.getString(R.string.complete_profile_age_text));
		builder.setNegativeButton(R.string.dialog_btn_cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        	Intent intent = new Intent(parent, TurboLinksSocialActivity.class);
            parent.startActivity(intent);
         }
        });
		
		builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	attemptState = STATE_CANCEL;
            	dialog.cancel();
            }
        });
    	 
		builder.create().show();
	}

}
