/*
 * Shows the user's social profile screen and switches between logged-out, awaiting-activation,
 * connecting, no-internet and active panels according to the UserAccountEngine status. onResume
 * registers a local receiver for user-state broadcasts and redraws the screen. onPause unregisters
 * the receiver, detaches the logout handler and cancels any network requests still held in
 * requestsPerformed. For an active user the profile panel is filled from
 * UserAccountEngine.userInfo, and button handlers open related screens, confirm logout or resend
 * the activation email. Logout finishes through a static Handler that holds only a weak reference,
 * so it does nothing while the activity is paused.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.SocialUtility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ActivityProfile extends SuperActivity {
	
	/**
	 * These four panels overlap in the container layout, and each branch of refreshProfileDisplay
	 * makes exactly one of them visible.
	 */
	private View loggedOut;
	private View waitingForActivation;
	private View profile;
	private View noInternet;
	/**
	 * A full-screen overlay shown while connecting, logging out or resending activation;
	 * loadingTextView holds its message, which refreshProfileDisplay also reads back.
	 */
	private View loadingView;
	private TextView loadingTextView;
	/** Social network performed requests references that should be cancelled when the activity exits */
	private Map<String, PerformNetworkRequest> requestsPerformed;
	/**
	 * Labels for the static rows below the profile; each row's index in this list becomes its view
	 * tag, which didSelectItemInList reads.
	 */
	private ArrayList<String> profileList;
	
	//local broadcast
		private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		      @Override
		      public void onReceive(Context context, Intent intent) {
		    	  // Any broadcast matching the filter registered in onResume triggers a redraw for
		    	  // the current status; the intent's contents are not read.
		    	  refreshProfileDisplay();
		      }
		  };
	
	/**
	 * Built once with this activity; its weak reference is cleared in onPause and replaced in
	 * onResume, so logout messages reach only a resumed activity.
	 */
	private final LogoutHandler logoutHandler = new LogoutHandler(this);
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_container);
		loggedOut =  findViewById(R.id.include_profile_general_authentication);
		waitingForActivation =  findViewById(R.id.include_profile_waitingforactivation);
		profile =  findViewById(R.id.include_profile);
		noInternet = findViewById(R.id.include_profile_no_internet);
		loadingView = findViewById(R.id.layout_loading);
		loadingView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning true consumes every touch while the overlay is shown, so the panels
				// underneath cannot be tapped during a pending operation.
				return true;
			}
		});
		loadingView.setVisibility(View.INVISIBLE);
		loadingTextView = (TextView) findViewById(R.id.textView_loading);
		// Keyed by request type, so a new "resendActivation" request replaces the earlier entry;
		// entries are removed only by the request callbacks.
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		
		//iterate profile rows
		profileList = new ArrayList<String>();
		// This is the only row, so it gets tag 0.
		profileList.add(getString(R.string.about_ptracker_social_text));
		iterateProfileRows();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause cleared the previous reference, so a fresh one is needed here before any later
		// logout message can update this screen.
		this.logoutHandler.parentReference = new WeakReference<ActivityProfile>(this);
		//local broadcast
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			      new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		applySkin();
		// Redrawing after registering picks up any status change broadcast while the receiver was
		// unregistered.
		refreshProfileDisplay();
	}
	
	@Override
	public void onStop() {
    	super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_profile_container_titlebar);
		setBackgroundById(R.id.button_profile_back);
		setBackgroundById(R.id.button_profile_right_item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so broadcasts are handled only while the
		// activity is in the foreground.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		this.logoutHandler.clearParent();
		// The map values are copied into a list for cancellation; the map itself is not cleared
		// here.
		if(requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());
			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}
	
	/**
	 * Rebuilds the static rows from profileList: the container is emptied, one vertical
	 * LinearLayout is added, and a row and a separator are inflated for each label.
	 */
	private void iterateProfileRows() {
		  Log.d("ActivityProfile", "iterateProfileRows");
		  LinearLayout layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
		  LayoutInflater inflaterStatic = getLayoutInflater();
		  
		
		  //cycle for user static data
		  View rowViewStatic=null;
		  View separatorViewStatic = null;
		  LinearLayout mainStatic = new LinearLayout(this);
		  mainStatic.setOrientation(LinearLayout.VERTICAL);
		  mainStatic.removeAllViews();
		  layoutForInflateStatic.removeAllViews();
		  layoutForInflateStatic.addView(mainStatic);
		  int i=0;
		  for(String profileItem : profileList) {
			  // With a null root the inflated row is returned unattached and is added to
			  // mainStatic by hand.
			  rowViewStatic = inflaterStatic.inflate(R.layout.list_item_generic, null, true);
			  //set position as tag
			  rowViewStatic.setTag(i);
			  rowViewStatic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						didSelectItemInList(v);
					}
			  });

			  TextView textView = (TextView) rowViewStatic.findViewById(R.id.textview_generic_name);
			  textView.setText(profileItem);
			  mainStatic.addView(rowViewStatic);
			  separatorViewStatic = inflaterStatic.inflate(R.layout.separator_line_lightgray, null, true);
			  mainStatic.addView(separatorViewStatic);
			  i++;
			
		  }
		  
		  // Drops the separator after the last row, so two labels end up as row, separator, row.
		  mainStatic.removeView(separatorViewStatic);
	  }
	
	private void refreshProfileDisplay() {
		Log.d("ActivityProfile", "refreshProfileDisplay");
		// Clears a leftover "logging in" overlay; if the status is still connecting, the branch
		// below sets it again.
		if(loadingTextView.getText().toString().equalsIgnoreCase(getString(R.string.logging_in_progress))){
			this.loadingTextView.setText(getString(R.string.loading_text));
			loadingView.setVisibility(View.INVISIBLE);
		}
		
		Button rightButton = (Button) findViewById(R.id.button_profile_right_item);
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			this.loggedOut.setVisibility(View.INVISIBLE);
			this.waitingForActivation.setVisibility(View.INVISIBLE);
			this.profile.setVisibility(View.VISIBLE);
			this.noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.VISIBLE);
			//update ui with current user data
			updateUserInfo();
		} else
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
			this.loadingTextView.setText(getString(R.string.logging_in_progress));
			loadingView.setVisibility(View.VISIBLE);
			this.loggedOut.setVisibility(View.INVISIBLE);
			this.waitingForActivation.setVisibility(View.INVISIBLE);
			this.profile.setVisibility(View.VISIBLE);
			this.noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		} else	
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			this.loggedOut.setVisibility(View.INVISIBLE);
			this.waitingForActivation.setVisibility(View.VISIBLE);
			this.profile.setVisibility(View.INVISIBLE);
			this.noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		} else 
		if(UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET) {
			this.loggedOut.setVisibility(View.INVISIBLE);
			this.waitingForActivation.setVisibility(View.INVISIBLE);
			this.profile.setVisibility(View.INVISIBLE);
			this.noInternet.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		} else {
			// Any status not matched above, including a null status, falls through to the
			// logged-out panel; the text view lookup is null-checked before it is set.
			TextView textView = (TextView) loggedOut.findViewById(R.id.button_background);
			if (textView != null) {
				textView.setText(getString(R.string.logged_out_profile_text));
			}
			this.loggedOut.setVisibility(View.VISIBLE);
			this.waitingForActivation.setVisibility(View.INVISIBLE);
			this.profile.setVisibility(View.INVISIBLE);
			this.noInternet.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Called only from the active branch of refreshProfileDisplay and reads
	 * UserAccountEngine.userInfo directly, so it expects that user to be set.
	 */
	private void updateUserInfo() {
		UserProfile currentUser = UserAccountEngine.userInfo;
		Log.d("ActivityProfile", "updateUserInfo:currentUser->"+currentUser);
		
		SmartImageView imageV = (SmartImageView) findViewById(R.id.imageButton_profile);
		imageV.setImageUrl(currentUser.getPhotoURLString());
		
		TextView textViewUsername = (TextView) findViewById(R.id.textView_username);
		textViewUsername.setText(currentUser.getDisplayName());
		
		// Builds "age, city, state, country", leaving out empty parts; the age is shown only if it
		// is positive and showAge is true.
		String ageLocationText = "";
		if(currentUser.getAge() > 0 && currentUser.showAge()){
			ageLocationText = currentUser.getAge() + ", ";
		}
		if(currentUser.getCity() != null && currentUser.getCity().length() >0) {
			ageLocationText =  ageLocationText+ currentUser.getCity() + ", ";
		}
		
		if(currentUser.getState() != null && currentUser.getState().length() >0) {
			ageLocationText =  ageLocationText+ currentUser.getState() + ", ";
		}
		
		if(currentUser.getCountry() != null && currentUser.getCountry().length() >0) {
			ageLocationText =  ageLocationText+ currentUser.getCountry() + ", ";
		}
		
		// Every piece ends with ", ", so the last two characters are cut: age 30 with only country
		// X gives "30, X, ", which becomes "30, X".
		if(ageLocationText.length() > 0) {
			ageLocationText = ageLocationText.substring(0, ageLocationText.length()-2);
		}
		
		TextView textViewAgeLocation = (TextView) findViewById(R.id.textView_profile_location);
		textViewAgeLocation.setText(ageLocationText);
		
		
		//set user biography
		if(currentUser.getBiography() != null){
		    // The biography is passed through a UTF-8 encoder and decoded back into a String.
		    Charset charset = Charset.forName("UTF-8");
		    CharsetEncoder encoder = charset.newEncoder();
		    CharBuffer uCharBuffer = CharBuffer.wrap(currentUser.getBiography());
		    String biographyText = "";
			try {
				// The encoder throws CharacterCodingException on input it cannot map, such as an
				// unpaired surrogate; biographyText then stays "", and that empty text is shown.
				ByteBuffer bbuf = encoder.encode(uCharBuffer);
		        if(currentUser.getBiography() != null) {
		        	// only the encoded bytes up to the limit are valid
		        	biographyText = new String(bbuf.array(), 0, bbuf.limit(), charset);
		        }else {
		        	biographyText = "";
		        }
			} catch (CharacterCodingException e) {
				e.printStackTrace();
			}
			
			// The view is updated only when a biography exists, so a null biography leaves the
			// view's previous text in place.
			TextView textViewBiography = (TextView) findViewById(R.id.textView_profile_description);
			textViewBiography.setText(biographyText);
		}
		
		
		//set posts count
		TextView textViewPosts = (TextView) findViewById(R.id.textView_post_count);
		// Concatenating with an empty string turns each count into text, so setText gets a
		// CharSequence rather than a number.
		textViewPosts.setText(""+currentUser.getPostsCount());
		
		//set following count
		TextView textViewFollowings = (TextView) findViewById(R.id.textView_following_count);
		textViewFollowings.setText(""+currentUser.getFollowingCount());

		//set followers count
		TextView textViewFollowers = (TextView) findViewById(R.id.textView_followers_count);
		textViewFollowers.setText(""+currentUser.getFollowersCount());

		//set conversations count
		TextView textViewReplies = (TextView) findViewById(R.id.textView_replies_count);
		textViewReplies.setText(""+currentUser.getConversationsCount());
		
		//set age filter values
		if(currentUser.getAgeFilter() != null && currentUser.getAgeFilter().size() < 4) {
			ArrayList<String> ages = SocialUtility.ageFiltersValues();
			StringBuilder ageValues = new StringBuilder();
			Iterator<String> it = currentUser.getAgeFilter().iterator();
			String ageFilterValue;
			String ageItem;
			while(it.hasNext()){
				ageFilterValue = it.next();
				if(ageFilterValue == null) continue;
				if(ageFilterValue.equals("null")) continue;
				// Each entry is a decimal index into SocialUtility.ageFiltersValues: ["0","2"]
				// gives ages[0] + ", " + ages[2]. A non-numeric entry makes Integer.valueOf throw
				// NumberFormatException.
				ageItem = ages.get(Integer.valueOf(ageFilterValue));
				ageValues.append(ageItem);
				ageValues.append(", ");
			}
			
			if(ageValues.length() > 0){
				// Removes the trailing comma and space, e.g. "A, B, " becomes "A, B".
				ageValues.setLength(ageValues.length()-2);
				TextView textViewAgeFilter = (TextView) findViewById(R.id.textView_age_filter_value);
				textViewAgeFilter.setText(ageValues.toString());
			}else {
				TextView textViewAgeFilter = (TextView) findViewById(R.id.textView_age_filter_value);
				textViewAgeFilter.setText("");
			}
		}else {
			TextView textViewAgeFilter = (TextView) findViewById(R.id.textView_age_filter_value);
			textViewAgeFilter.setText(getString(R.string.age_filter_all_text));
		}
	}
	
	private void didSelectItemInList(View v) {
		Log.d("ActivityProfile", "didSelectItemInList");
		// The tag was stored as an Integer and is parsed back from its string form; row 0 and
		// every other position open ActivityAboutSocial.
		int rowPosition = Integer.valueOf(v.getTag().toString());
		switch (rowPosition) {
		case 0:
			Intent i = new Intent(this, ActivityAboutSocial.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;

		default:
			i = new Intent(this, ActivityAboutSocial.class);
			startActivity(i);
			overridePendingTransition(R.anim.push_in, R.anim.push_out);
			break;
		}
	}
	
	/**
	 * These navigation handlers start their screen with the push transition and ignore the View
	 * argument.
	 */
	public void loadAgeFilter(View v) {
		Intent intent = new Intent(this, ActivityAgeFilter.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void editProfile(View v) {
		Intent intent = new Intent(this, ActivityEditProfile.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showPost(View v) {
		Intent intent = new Intent(this, ActivityUserPost.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showReplies(View v) {
		Intent i = new Intent();
		i.setClass(this, ActivityUserConversations.class);
		startActivity(i);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showFollowing(View v) {
		Intent intent = new Intent(this, ActivityFollowing.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void showFollowers(View v) {
		Intent intent = new Intent(this, ActivityFollower.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void loadBlockedUsers(View v) {
		Intent i = new Intent(this, ActivityBlockedUsers.class);
		startActivity(i);
		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}
	
	public void backClick(View v) {
		onBackPressed();
	}
	
	/**
	 * Asks for confirmation first, with a different message when TTC mode is on; cancelling only
	 * closes the dialog.
	 */
	public void logout(View v) {
		Log.d("ActivityProfile", "logout");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(TTCManager.isTTCModeEnabled()){
			builder.setMessage(getString(R.string.logging_out_message_with_ttc));
		}else {
			builder.setMessage(getString(R.string.logging_out_message));
		}
		builder.setPositiveButton(getString(R.string.logout_text), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int which) {
			        	   ActivityProfile.this.loadingTextView.setText(getString(R.string.logging_out_text));
			        	   loadingView.setVisibility(View.VISIBLE);
			        	   UserAccountEngine.logoutFromAccount();
			        	   // The message is queued on the handler and processed after this click
			        	   // returns; it hides the overlay and, since obj is true, redraws for the
			        	   // new status.
			        	   logoutHandler.sendMessage(logoutHandler.obtainMessage(0, true));
			           }
		});
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		//display dialog
		AlertDialog dialog = builder.create();
		// Any exception from show is swallowed, in which case no dialog appears and the user stays
		// logged in.
		try {
			dialog.show();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Both this method and loginToDifferentAccount open the signup/login screen with the present
	 * transition.
	 */
	public void showLoginSignup(View v) {
		Intent intent = new Intent(this, ActivitySignupLogin.class);
		startActivity(intent);
		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	public void loginToDifferentAccount(View v) {
		Intent intent = new Intent(this, ActivitySignupLogin.class);
		startActivity(intent);
		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}
	
	/**
	 * With a connection, this shows the overlay and sends a request tracked under
	 * "resendActivation". Without one, it sets the status to no-internet and redraws, which shows
	 * the no-internet panel.
	 */
	public void resendActivation(View v) {
		Log.d("ActivityProfile", "resendActivation");
		if(ApplicationPeriodTrackerLite.hasInternetConnection()) {
			try {
				this.loadingView.setVisibility(View.VISIBLE);
				loadingTextView.setText(getString(R.string.progress_bar_please_wait));
				String email = UserAccountEngine.getEmailForBackup();
				SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {
					
					@Override
					public void requestComplete(Object obj, String reqType) {
						// Removing the finished request first means onPause will not try to cancel
						// it later.
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("resendActivation")) {
							ActivityProfile.this.loadingView.setVisibility(View.INVISIBLE);					
							SocialHttpResponse resp = (SocialHttpResponse) obj;
							Object statusValue = resp.getBody().get("status");
							// The success alert is shown only when the body's status is 200; any
							// other status just hides the overlay.
							if(((Integer)statusValue).intValue() == 200){
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivityProfile.this);
								String email = UserAccountEngine.getEmailForBackup();
								String text = String.format(getString(R.string.resend_activation_alert_text), email);
								builder.setMessage(text);
								builder.setPositiveButton(getString(R.string.button_ok), null);
								//display dialog
								AlertDialog dialog = builder.create();
								try {
									dialog.show();
								} catch (Exception e) {
									
								}
							}		
						}
					}
					
					@Override
					public void requestFailed(Object obj, String reqType) {
						// On failure the overlay is hidden and a generic error alert is shown
						// instead.
						requestsPerformed.remove(reqType);
						if (reqType.equalsIgnoreCase("resendActivation")) {
							ActivityProfile.this.loadingView.setVisibility(View.INVISIBLE);
							AlertDialog.Builder builder = new AlertDialog.Builder(ActivityProfile.this);
							String text = getString(R.string.social_activity_backup_custom_dialog_there_was);
							builder.setMessage(text);
							builder.setPositiveButton(getString(R.string.button_ok), null);
							//display dialog
							AlertDialog dialog = builder.create();
							try {
								dialog.show();
							} catch (Exception e) {
								
							}
						}
					}
				};
				PerformNetworkRequest request = SocialWebServiceManager.resendActivation(email, callback);
				requestsPerformed.put("resendActivation", request);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				this.loadingView.setVisibility(View.INVISIBLE);
			}
		}else {
			UserAccountEngine.updateUserStatus(UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
			refreshProfileDisplay();
		}	
	}
	
	/**
	 * Static and holding only a weak reference, so a queued message does not keep the activity
	 * alive.
	 */
	private static class LogoutHandler extends Handler {
		
		private WeakReference<ActivityProfile> parentReference;
		
		public LogoutHandler(ActivityProfile parent) {
			parentReference = new WeakReference<ActivityProfile>(parent);
		}
		
		/**
		 * After this, handleMessage ignores every message for this handler until the activity
		 * sets the reference again in onResume.
		 */
		public void clearParent() {
			parentReference.clear();
		}

		@Override
		public void handleMessage(Message msg) {
			// get returns null after clearParent or after the activity is collected; the message
			// is then dropped and the overlay is left as it was.
			ActivityProfile parent = parentReference.get();
			if(parent != null) {
				
				parent.loadingView.setVisibility(View.INVISIBLE);
				// The message carries a Boolean; false only hides the overlay, and true also
				// redraws the panels for the current status.
				Boolean successLogout = (Boolean) msg.obj;
				if(successLogout){
					parent.refreshProfileDisplay();
				}
			}
		}
	}
}
