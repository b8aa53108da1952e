/*
 * Runs the social screen: three tabs (following feed, groups, chats) share one fragment container,
 * and the screen reacts to the account and service state. onCreate restores the selected tab,
 * reuses or creates the three fragments by tag, highlights the tab, runs the version and service
 * checks and the user-state checks, and registers local broadcast receivers. onPostResume and the
 * tab clicks attach the fragment for tabSelected, swapping out any other in a single transaction.
 * Network requests are kept in requestsPerformed under their request-type key so onPause can
 * cancel the ones still open.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.SocialEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySocial extends SuperActivity {
	/**
	 * These indexes are the only values tabSelected takes, and the value is saved and restored
	 * through the bundle key "tabSelected".
	 */
	private final int FOLLOWING_TAB_INDEX = 0;
	private final int GROUPS_TAB_INDEX = 1;
	private final int CHATS_TAB_INDEX = 2;
	
	/***** TOP TAB ***/
	private int tabSelected; //0 following, 1 groups, 2 chats
	/*****************/
	
	private FragmentFeed feedsFragment;
	/**
	 * Each fragment is looked up by the same tag the refresh methods use when adding it, so an
	 * instance the framework restores after recreation is reused rather than duplicated.
	 */
	private FragmentGroup groupFragment;
	private FragmentChats chatsFragment;
	
	/**
	 * Kept so the show methods can skip building a second dialog while the same one is still on
	 * screen.
	 */
	private AlertDialog showAgeDialog;
	private AlertDialog showNameDialog;
	
	/**
	 * Full-screen loading overlay. Its touch listener consumes every touch, so the UI beneath
	 * cannot be used while it is visible.
	 */
	private View loadingView;
	private TextView loadingTextView;
	
	/**
	 * Maps a request-type string such as "resendActivation" to its request. Callbacks remove their
	 * own entry. A second request with the same key replaces the stored reference.
	 */
	private Map<String, PerformNetworkRequest> requestsPerformed;
	
	/**
	 * True only on a fresh creation, not a restore. It is cleared after one automatic login
	 * attempt or on any user-state broadcast, so updateSocialUI logs in automatically at most
	 * once.
	 */
	private boolean performForceLoginIfInactive;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_social);

		// Only the tab index is restored. Loading views and tab styling are set up again below for
		// both paths.
		if(savedInstanceState != null) {
			Log.d("ActivitySocial", "savedInstanceState is not null");
			tabSelected = savedInstanceState.getInt("tabSelected");
		}
		else {
			performForceLoginIfInactive = true;
			
			// DEFAULT 
			tabSelected = 0;
			((TextView)findViewById(R.id.tab_social_following)).setBackgroundResource(getResources().getIdentifier(ApplicationPeriodTrackerLite.getSkin()+"bg_tab_selected", "drawable", getPackageName()));
			findViewById(R.id.view_dummy).setBackgroundResource(getResources().getIdentifier(ApplicationPeriodTrackerLite.getSkin()+"bg_tab_selected", "drawable", getPackageName()));
			((TextView)findViewById(R.id.tab_social_following)).setTextColor(Color.WHITE);
			
			
			loadingView = findViewById(R.id.layout_loading);
			loadingView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			loadingView.setVisibility(View.INVISIBLE);
			
			loadingTextView = (TextView) findViewById(R.id.textView_loading);
		}

		// Starts empty on every creation, so requests started by an earlier instance are not
		// tracked here.
		requestsPerformed = new HashMap<String, PerformNetworkRequest>();
		
		FragmentManager fm = getFragmentManager();
		// findFragmentByTag returns a fragment only if the framework re-attached it after
		// recreation. A new instance is created unattached and is added later by a refresh method.
		groupFragment = (FragmentGroup) fm.findFragmentByTag("groupFragment");
		if (groupFragment == null) {
			Log.d("ActivitySocial", "groupFragment is null");

			groupFragment = new FragmentGroup();
		}

		chatsFragment = (FragmentChats) fm.findFragmentByTag("chatsFragment");
		if (chatsFragment == null) {
			Log.d("ActivitySocial", "chatsfragment is null");
			chatsFragment = new FragmentChats();
		}

		feedsFragment = (FragmentFeed) fm.findFragmentByTag("feedsFragment");
		if (feedsFragment == null) {
			Log.d("ActivitySocial", "feedsFragment is null");
			feedsFragment = new FragmentFeed();
		}

		loadingView = findViewById(R.id.layout_loading);
		if (loadingView != null) {
			loadingView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			loadingView.setVisibility(View.INVISIBLE);
		}
		loadingTextView = (TextView) findViewById(R.id.textView_loading);

		TextView tab1 = (TextView) findViewById(R.id.tab_social_following);
		TextView tab2 = (TextView) findViewById(R.id.tab_social_groups);
		TextView tab3 = (TextView) findViewById(R.id.tab_social_chats);

		tab1.setBackgroundColor(Color.TRANSPARENT);
		tab1.setTextColor(Color.BLACK);

		tab2.setBackgroundColor(Color.TRANSPARENT);
		tab2.setTextColor(Color.BLACK);

		tab3.setBackgroundColor(Color.TRANSPARENT);
		tab3.setTextColor(Color.BLACK);

		// Picks the tab view for the current index. An unexpected value falls back to the
		// following tab.
		View v = null;
		switch (tabSelected) {
		case FOLLOWING_TAB_INDEX:
			v = tab1;
			break;
		case GROUPS_TAB_INDEX:
			v = tab2;
			break;
		case CHATS_TAB_INDEX:
			v = tab3;
			break;

		default:
			v = tab1;
			break;
		}

		// Only highlights the tab. The matching fragment is attached in onPostResume.
		updateTabUI(v);
		
		checkForVersionUpdate();
		SocialEngine.checkServiceStatus();
		updateSocialUI();
		
		// One receiver is registered for both actions. onReceive tells them apart by the "message"
		// extra, not by the intent action.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(SocialWebServiceManager.VERSION_STATUS_BROADCAST));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter(SocialWebServiceManager.SERVICE_STATUS_BROADCAST));
		
		LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangedReceiver,
				new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Read back under the same key in onCreate.
		savedInstanceState.putInt("tabSelected", tabSelected);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
		
		Log.d("ActivitySocial", "onResume");
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		Log.d("ActivitySocial", "onPostResume");
		Log.d("ActivitySocial", "tabSelected->"+tabSelected);
		
		// Attaching the fragment here runs each time the activity returns to the foreground. Each
		// refresh method does nothing if its fragment is already added.
		if(tabSelected == FOLLOWING_TAB_INDEX) {
			Log.d("ActivitySocial", "refreshFollowingTab");
			refreshFollowingTab();
		}
		else if(tabSelected == CHATS_TAB_INDEX) {
			Log.d("ActivitySocial", "refreshChatsTab");
			refreshChatsTab();
		}
		else if(tabSelected == GROUPS_TAB_INDEX) {
			Log.d("ActivitySocial", "refreshGroupTabs");
			refreshGroupsTab();
		}
	}


	@Override
	public void onPause() {
		super.onPause();

		// Cancels every request still tracked. The map itself is not cleared here.
		if (requestsPerformed.size() > 0) {
			ArrayList<PerformNetworkRequest> requests = new ArrayList<PerformNetworkRequest>();
			requests.addAll(requestsPerformed.values());

			SocialWebServiceManager.cancelNetworkRequest(requests);
		}
	}

	/**
	 * Both receivers registered in onCreate are removed before the superclass tears down the
	 * activity.
	 */
	public void onDestroy() {

		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangedReceiver);
		super.onDestroy();
	}
	
	// Handles the version status and service status broadcasts.
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null message, or one that matches neither action, is ignored.
			String message = intent.getStringExtra("message");
			Log.d("BroadcastReceiver", "Got message: " + message);
			
			if(message != null && message.equalsIgnoreCase(SocialWebServiceManager.VERSION_STATUS_BROADCAST)) {
				checkForVersionUpdate();
			}
			else if(message != null && message.equalsIgnoreCase(SocialWebServiceManager.SERVICE_STATUS_BROADCAST)) {
				checkForServiceStatus();
			}
		}
	};
	
	private final BroadcastReceiver userStateChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Clearing the flag first means that an inactive status reported by this broadcast
			// does not trigger another automatic login, so login and state change cannot loop.
			performForceLoginIfInactive = false;
			updateSocialUI();
		}
	};

	////////////////////////////////
	// Override methods
	// /////////////////////////////
	@Override
	protected void applySkin() {

		// Reads the current skin prefix into skinName before the background setters use it.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_social_titlebar);
		setBackgroundById(R.id.button_social_cancel);
	}

	////////////////////////////////
	// Events manager
	// /////////////////////////////

	public void homeClick(View v) {
		finish();
	}

	public void profileClick(View v) {
		Intent intent = new Intent(this, ActivityProfile.class);
		startActivity(intent);

		overridePendingTransition(R.anim.push_in, R.anim.push_out);
	}

	public void tabFollowingClick(View v) {
		tabSelected = FOLLOWING_TAB_INDEX;
		setTab(v);
		this.refreshFollowingTab();
	}

	public void tabGroupsClick(View v) {
		tabSelected = GROUPS_TAB_INDEX;
		setTab(v);
		this.refreshGroupsTab();
	}

	public void tabChatsClick(View v) {
		tabSelected = CHATS_TAB_INDEX;
		setTab(v);
		this.refreshChatsTab();
	}

	private void setTab(View v) {

		updateTabUI(v);
	}

	/**
	 * Resets all three tabs to transparent with black text, then highlights v. v must be one of
	 * the tab TextViews because of the cast. The drawable name is the skin prefix followed by
	 * "bg_tab_selected", looked up by name in this package.
	 */
	private void updateTabUI(View v) {

		TextView tab1 = (TextView) findViewById(R.id.tab_social_following);
		TextView tab2 = (TextView) findViewById(R.id.tab_social_groups);
		TextView tab3 = (TextView) findViewById(R.id.tab_social_chats);

		tab1.setBackgroundColor(Color.TRANSPARENT);
		tab1.setTextColor(Color.BLACK);

		tab2.setBackgroundColor(Color.TRANSPARENT);
		tab2.setTextColor(Color.BLACK);

		tab3.setBackgroundColor(Color.TRANSPARENT);
		tab3.setTextColor(Color.BLACK);

		v.setBackgroundResource(getResources().getIdentifier(ApplicationPeriodTrackerLite.getSkin()+"bg_tab_selected", "drawable", getPackageName()));
		((TextView) v).setTextColor(Color.WHITE);
	}
	
	/**
	 * Online, it shows the overlay and sends the request for the backup email, keyed
	 * "resendActivation". Offline, it marks the user as having no internet and refreshes the
	 * current tab, except groups, which gets no refresh.
	 */
	public void resendActivation(View v) {
		Log.d("ActivitySocial", "resendActivation");
		
		if (isConnected()) {
			try {

				loadingView.setVisibility(View.VISIBLE);
				loadingTextView.setText(getString(R.string.progress_bar_please_wait));
				String email = UserAccountEngine.getEmailForBackup();

				SocialWebServiceManagerCallback callback = new SocialWebServiceManagerCallback() {

					@Override
					public void requestComplete(Object obj, String reqType) {

						// Removes the entry under the same key used by the put below, so a
						// finished request is not cancelled later in onPause.
						requestsPerformed.remove(reqType);

						if (reqType.equalsIgnoreCase("resendActivation")) {

							loadingView.setVisibility(View.INVISIBLE);

							SocialHttpResponse resp = (SocialHttpResponse) obj;

							Object status = resp.getBody().get("status");
							// The dialog appears only when the body's "status" equals 200. Any
							// other status just hides the overlay.
							if (((Integer) status).intValue() == 200) {
								AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySocial.this);

								// The email is read again when the response arrives, so the dialog
								// shows the current backup address.
								String email = UserAccountEngine.getEmailForBackup();

								String text = String.format(getString(R.string.resend_activation_alert_text), email);

								builder.setMessage(text);
								builder.setPositiveButton(getString(R.string.button_ok), null);

								AlertDialog dialog = builder.create();
								dialog.show();
							}
						}
					}

					@Override
					public void requestFailed(Object obj, String reqType) {

						requestsPerformed.remove(reqType);

						if (reqType.equalsIgnoreCase("resendActivation")) {

							loadingView.setVisibility(View.INVISIBLE);

							AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySocial.this);

							String text = getString(R.string.social_resend_activation_error);

							builder.setMessage(text);
							builder.setPositiveButton(getString(R.string.button_ok), null);

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				};

				PerformNetworkRequest request = SocialWebServiceManager.resendActivation(email, callback);

				requestsPerformed.put("resendActivation", request);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();

				loadingView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			// We don't have internet connection
			UserAccountEngine.updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
			// Refreshing shows the current tab again after the status change to no internet.
			if (tabSelected == FOLLOWING_TAB_INDEX) {
				refreshFollowingTab();
			}
			else if (tabSelected == CHATS_TAB_INDEX) {
				refreshChatsTab();
			}
			else if (tabSelected == GROUPS_TAB_INDEX) {
				// NOT IMPLEMENTED
			}
		}
	}

	public void loginToDifferentAccount(View v) {
		// Opens the same screen as showLoginSignup.
		Intent intent = new Intent(this, ActivitySignupLogin.class);
		startActivity(intent);

		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}

	public void showLoginSignup(View v) {
		Intent intent = new Intent(this, ActivitySignupLogin.class);
		startActivity(intent);

		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}

	public void signup(View v) {
		Intent intent = new Intent(this, ActivitySignup.class);
		startActivity(intent);

		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}

	public void login(View v) {
		Intent intent = new Intent(this, ActivitySocialLogin.class);
		// The "presented" extra is set to true for the login screen.
		intent.putExtra("presented", true);
		startActivity(intent);

		overridePendingTransition(R.anim.present_in, R.anim.present_out);
	}

	/**
	 * Active user: on the first login only, it sets the flag and opens the welcome screen. On
	 * later calls it checks the profile. Inactive user: it logs in once with the stored email and
	 * password. Any other status changes nothing.
	 */
	private void updateSocialUI() {
		Log.d("ActivitySocial", "updateSocialUI");
		
		// let's get the user state
		User_Status userState = UserAccountEngine.getStatus();

		if (userState == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			if (!ApplicationPeriodTrackerLite.hasUserLoggedInMoreThanOnce()) {
				ApplicationPeriodTrackerLite.sethasUserLoggedInMoreThanOnce();

				Intent i = new Intent(ActivitySocial.this, ActivityWelcome.class);
				startActivity(i);

				overridePendingTransition(R.anim.present_in, R.anim.present_out);
			}
			else {
				UserProfile user = UserAccountEngine.userInfo;

				// A null or empty first name counts as missing. Age is checked only when a name
				// exists, so each call shows at most one of the two prompts. For example, the name
				// "Ana" with age 0 shows only the age prompt.
				if (user.getFirstName() != null && !user.getFirstName().equalsIgnoreCase("")) {
					// we have the first name

					// let's check the age
					if (user.getAge() <= 0) {
						showCompleteProfileAgeAlert();
					}
				} else {
					// we need to ask for the name
					this.showCompleteProfileAlert();
				}
			}
		}
		else if(userState == User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			if(performForceLoginIfInactive) {
				performForceLoginIfInactive = false;
				
				String email = UserAccountEngine.getEmailForBackup();
				String password = UserAccountEngine.getUserPassword();
				
				UserAccountEngine.loginToAccount(email, password);
			}
		}
	}

	/**
	 * Acts only on UPDATE_NEEDED. The description's "message" is a JSON string of texts keyed by
	 * language, and the "en" entry is shown, or an empty message if that key is absent. A
	 * JSONException skips the dialog entirely.
	 */
	private void checkForVersionUpdate() {

		Log.d("ActivitySocial", "checkForVersionUpdate");
		
		SocialEngine.Version_Status status = SocialEngine.getVersionStatus();
		if (status == SocialEngine.Version_Status.PTSENGINE_VERSION_UPDATE_NEEDED) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySocial.this);
			try {
				JSONObject jsonObject = new JSONObject((String) SocialEngine.getVersionUpdateDescription()
						.get("message"));
				String text = jsonObject.optString("en");
				
				builder.setMessage(text);
				// Cancel closes the social screen, so the section cannot be used while an update
				// is required.
				builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivitySocial.this.finish();
					}
				});
				builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Uses the server-provided android_url if it is non-empty. Otherwise it
						// tries the store app's market URI and falls back to the web store page
						// when no activity can handle it.
						String androidURI = (String) SocialEngine.getVersionUpdateDescription().get("android_url");
						if (androidURI != null && androidURI.length() > 0) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(androidURI)));
						}
						else {

							try {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
								startActivity(i);
							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("http://play.google.com/store/apps/details?id=com.solberix.tracker.deluxe")));
							}
						}
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	private void checkForServiceStatus() {

		SocialEngine.Service_Status serviceStatus = SocialEngine.getServiceStatus();
		// Only a DOWN status shows a dialog. Its single button closes the activity, so no cancel
		// path is offered.
		if (serviceStatus == SocialEngine.Service_Status.PTSEGINE_SERVICE_STATUS_DOWN) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySocial.this);
			
				String text = (String) SocialEngine.getServiceStatusDescription().get("message");

				builder.setMessage(text);
				builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						ActivitySocial.this.finish();
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
	}

	/*
	 * Alert dialogs
	 */
	private void showCompleteProfileAlert() {

		// A new dialog is built only if none exists or the previous one was dismissed, so repeated
		// state broadcasts do not stack prompts.
		if (showNameDialog == null || !showNameDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String text = getString(R.string.complete_profile_text);

			builder.setMessage(text);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent i = new Intent(ActivitySocial.this, ActivityUpdateProfileName.class);
					startActivity(i);

					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			});

			showNameDialog = builder.create();
			showNameDialog.show();
		}
	}

	private void showCompleteProfileAgeAlert() {

		// Same guard as the name prompt, using its own field.
		if (showAgeDialog == null || !showAgeDialog.isShowing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			String text = getString(R.string.complete_profile_age_text);

			builder.setMessage(text);
			builder.setNegativeButton(R.string.dialog_btn_cancel, null);
			builder.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent i = new Intent(ActivitySocial.this, ActivityAgeOptions.class);
					startActivity(i);

					overridePendingTransition(R.anim.push_in, R.anim.push_out);
				}
			});

			showAgeDialog = builder.create();
			showAgeDialog.show();
		}
	}

	/**
	 * If the feed is not yet added, one transaction removes whichever other fragments are attached
	 * and adds the feed, so the container holds a single fragment. The tag matches the lookup in
	 * onCreate.
	 */
	public void refreshFollowingTab() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		if (!feedsFragment.isAdded()) {

			
			if (chatsFragment.isAdded()) {
				fragmentTransaction.remove(chatsFragment);
			}
			if (groupFragment.isAdded()) {
				fragmentTransaction.remove(groupFragment);
			}
		
				fragmentTransaction.add(R.id.view_social_fragment_container, feedsFragment, "feedsFragment");
				
				fragmentTransaction.commit();
		}
	}

	public void refreshGroupsTab() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Same swap as the following tab, with groups as the fragment kept in the container.
		if (!groupFragment.isAdded()) {
			Log.d("ActivitySocial", "groups fragment not added let's add");
			if (chatsFragment.isAdded()) {
				fragmentTransaction.remove(chatsFragment);
			}
			if (feedsFragment.isAdded()) {
				fragmentTransaction.remove(feedsFragment);
			}
			fragmentTransaction.add(R.id.view_social_fragment_container, groupFragment, "groupFragment");
			fragmentTransaction.commit();
		}
	}

	private void refreshChatsTab() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// Same swap as the following tab, with chats as the fragment kept in the container.
		if (!chatsFragment.isAdded()) {

			if (feedsFragment.isAdded()) {
				fragmentTransaction.remove(feedsFragment);
			}
			if (groupFragment.isAdded()) {
				fragmentTransaction.remove(groupFragment);
			}
			
			
			fragmentTransaction.add(R.id.view_social_fragment_container, chatsFragment, "chatsFragment");
			fragmentTransaction.commit();
		}
	}

	/**
	 * Delegates to the application-wide connectivity check that resendActivation uses to pick its
	 * path.
	 */
	public boolean isConnected() {

		return ApplicationPeriodTrackerLite.hasInternetConnection();
	}
}
