/*
 * Runs the settings screen: it picks a lite or deluxe layout, sends each row tap to another screen
 * (some with request codes that onActivityResult handles), and refreshes row visibility, on/off
 * values, the ad bar and the patron row on every resume. onResume registers local broadcast
 * receivers and onPause unregisters them under matching conditions, so the two methods must stay
 * in step. In lite mode it shows the account photo: updateAccountImage uses the profile's cached
 * bitmap or starts a download through WebServiceManager, and the reply comes back through
 * RequestHandler. hasAccountImage and savedUserEmail are the shared state that decides when that
 * photo must be reloaded.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.consent.ConsentInformation;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.engines.UserAccountEngine.User_Status;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;
import com.solberix.tracker.partner.ActivityDataShareSettings;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.ttc.activity.ActivitySettingsTTC;
import com.solberix.tracker.utils.BadgeView;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ActivitySettings extends SuperActivity {
	/**
	 * Used twice: as the request code for the backup page and as the result code that page must
	 * return for this screen to finish.
	 */
	private static final int RESTORE_CODE = 3000;
	/**
	 * Request code for the patron member page; a RESULT_OK reply refreshes patron info.
	 */
	private static final int PATRON_PERKS_CODE = 1029;
	/**
	 * Becomes true once a bitmap is placed in the account image view. While it is true,
	 * updateAccountImage returns at once, so clearing it is the only way to force a reload.
	 */
	private boolean hasAccountImage = false;
	/**
	 * Backup email recorded while the account was active, or empty otherwise. On restart it is
	 * compared with the current email to spot an account change.
	 */
	private String savedUserEmail = "";
	private BadgeView activateAccountBadgeView;
	/**
	 * In-flight requests keyed by request name. It is created only in lite mode, so only lite-mode
	 * paths may pass it to WebServiceManager.
	 */
	private Map<String, NetworkRequest> requestsMap;
	private AdManagerAdView adView;
	/**
	 * Passed to the remove-ads view so a tap there can open the join-patron page.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);
	/**
	 * Any message opens the join-patron page. The activity is held weakly, so a queued message
	 * does not keep a finished screen alive; if the screen is gone, the message is dropped.
	 */
	private static class ClickHandler extends Handler {
		WeakReference<ActivitySettings> parentReference;
		public ClickHandler(ActivitySettings parent) {
			parentReference = new WeakReference<ActivitySettings>(parent);
		}
		@Override
		public void handleMessage(Message message) {
			ActivitySettings parent = parentReference.get();
			if (parent != null) {
				parent.loadJoinPatronPage();
			}
		}
	}
	
	/**
	 * Reacts to account-state broadcasts. Once status is no longer CONNECTING, it clears the image
	 * flag and records the email: the backup email when ACTIVE, empty otherwise. The patron UI and
	 * the photo are refreshed even while connecting, and the badge in every edition.
	 */
	private final BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ApplicationPeriodTrackerLite.isLite()) {
				if (UserAccountEngine.getStatus() != User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
					displayLogs("userStateChangeReceiver->finished logging in");
					hasAccountImage = false;
					if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
						savedUserEmail = UserAccountEngine.getEmailForBackup();
					}else{
						savedUserEmail = "";
					}
					displayLogs("onRestart saved->" + savedUserEmail);
				}
				updateUIForPatronSubscription();
				updateAccountImage();
			}
			
			updateAccountBadgeIconVisibility();
		}
	};
	
	/**
	 * Registered only in lite mode and only when app mode is not 2, the same conditions under
	 * which onPause unregisters it.
	 */
	private final BroadcastReceiver patronPurchaseResultReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUIForPatronSubscription();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ApplicationPeriodTrackerLite.isLite()) {
			setContentView(R.layout.activity_settings);
		} else {
			setContentView(R.layout.activity_settings_deluxe);
		}
		// Pads the ad bar and the content by the bottom system-bar inset. Returning CONSUMED stops
		// child views from applying the inset a second time.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.advertisement_layout), (layout, insets) -> {
			Insets systemWindows = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			layout.setPadding(0, 0, 0, systemWindows.bottom);
			findViewById(R.id.layout_content).setPadding(0, 0, 0, systemWindows.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		// Pushes the title bar below the status bar by the top system-bar inset.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_settings_titlebar), (layout, insets) -> {
			layout.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		
		activateAccountBadgeView = (BadgeView)findViewById(R.id.badgeview_activate_account);
		// The badge number is fixed at 1; updateAccountBadgeIconVisibility only toggles whether it
		// shows.
		activateAccountBadgeView.updateBadgeNumber(1);
		
		// The map must exist before updateAccountImage can start a download.
		if (ApplicationPeriodTrackerLite.isLite()) {
			requestsMap = new HashMap<>();
			if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
				savedUserEmail = UserAccountEngine.getEmailForBackup();
			}
			
			updateAccountImage();
		}
		
		// Any non-null goal_page extra opens the general settings screen on top; its value is not
		// read further.
		Bundle incomingBundle = this.getIntent().getExtras();
		
		if (incomingBundle != null) {
			String goalPage = incomingBundle.getString("goal_page");
			if (goalPage != null) {
				Intent intentGoal = new Intent(this, ActivityGeneral.class);
				startActivity(intentGoal);
			}
		}
		
	}

	@Override
	public void onDestroy() {
		// adView is cleared only when the helper reports that it destroyed it.
		if (ApplicationPeriodTrackerLite.isLite()) {
			if (DFPAdViewHelper.getSharedInstance().performDestroyAdView(adView)) {
				adView = null;
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		View vtrying_to_conceive = findViewById(R.id.trying_to_conceive);
		View vIncludeSeparatorTTC = findViewById(R.id.include_separator_ttc);
		
		boolean isLite = ApplicationPeriodTrackerLite.isLite();
		boolean isDeluxe = ApplicationPeriodTrackerLite.isDeluxe();
		boolean isEnglish = CommonUtils.isLanguageEnglish();
		
		// The TTC row always shows in lite, in deluxe only for English, and is hidden in any other
		// case.
		if (isLite || (isDeluxe && isEnglish)) {
			vtrying_to_conceive.setVisibility(View.VISIBLE);
			vIncludeSeparatorTTC.setVisibility(View.VISIBLE);
		} else {
			vtrying_to_conceive.setVisibility(View.GONE);
			vIncludeSeparatorTTC.setVisibility(View.GONE);
		}

		if (CommonUtils.isLanguageEnglish()) {
			findViewById(R.id.layout_data_share).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.layout_data_share).setVisibility(View.GONE);
		}
		
		// processAdView runs before resumeAdView so that the view it creates on the first resume
		// is the one that gets resumed.
		if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
			processAdPersonalizationRowAppearance();
			
			processAdView();
			
			DFPAdViewHelper.getSharedInstance().resumeAdView(adView);
		}

		if (ApplicationPeriodTrackerLite.isLite()) {
			if (CommonUtils.isLanguageEnglish()) {
				findViewById(R.id.layout_settings_social).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.layout_settings_social).setVisibility(View.GONE);
			}
			
			TextView textviewAccount = (TextView) findViewById(R.id.textview_account);
			
			// With an email, the title shows it and the subtitle joins the account label and the
			// backup-and-restore label with ", ". With an empty email, the title gets the account
			// label and the subtitle only the backup-and-restore label.
			String string = UserAccountEngine.getEmailForBackup();
			String subtitleText;
			if (string.length() > 0) {
				textviewAccount.setText(string);
				subtitleText =  String.format(Locale.getDefault(), "%s, %s", getString(R.string.activity_backup_account), getString(R.string.backup_and_restore));
			} else {
				textviewAccount.setText(R.string.activity_backup_account);
				subtitleText = String.format(Locale.getDefault(), "%s", getString(R.string.backup_and_restore));
			}
			
			((TextView)findViewById(R.id.textview_account_subtitle)).setText(subtitleText);
			
			processPatronRowAppearance();
			
			processTTCModeView();
			
			// These registration conditions mirror the unregistration conditions in onPause;
			// change both together.
			if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
				LocalBroadcastManager.getInstance(this).registerReceiver(patronPurchaseResultReceiver, 
						new IntentFilter("PatronPurchaseFinishBroadcast"));
			}
		}
		
		if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
			LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver,
					new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
		}
		
		// Runs on every resume, so values changed on sub-screens show when the user comes back.
		updateValues();
	}	

	@Override
	public void onPause() {
		super.onPause();
		
		if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
			DFPAdViewHelper.getSharedInstance().pauseAdView(adView);
		}
		
		if (ApplicationPeriodTrackerLite.isLite()) {
			// Cancels downloads started by getAccountImage while the screen is paused.
			WebServiceManager.cancelAllServerRequests(requestsMap);
			
			if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(patronPurchaseResultReceiver);
			}
		}
		
		if (ApplicationPeriodTrackerLite.getAppMode() != 2) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case RESTORE_CODE:
			// The backup page closes settings only when it returns RESTORE_CODE as its result.
			if (resultCode == RESTORE_CODE) {
				finish();
			}
			break;
		case PATRON_PERKS_CODE:
			if (resultCode == RESULT_OK) {
				UserAccountEngine.updatePatronInfo();
			}
			break;
		// 10001 is shared by the data-share, TTC, login and new-account screens. Any result other
		// than RESULT_CANCELED closes settings.
		case 10001:
			if (resultCode != RESULT_CANCELED) {
				finish();
			}
			break;
		
		default:
			break;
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
	public void onRestart() {
		super.onRestart();

		if (ApplicationPeriodTrackerLite.isLite()) {
			// Re-checks the account photo in case the account changed while this screen was
			// stopped.
			processAccountImageAfterRestart();
		}
	}

	/**
	 * Empty email or logged out opens signup; INACTIVE opens the wait screen; any other status
	 * opens backup. For example, an email with status CONNECTING goes to backup.
	 */
	public void onClickAccount(View v) {
		User_Status status = UserAccountEngine.getStatus();
		String emailForBackup = UserAccountEngine.getEmailForBackup();
		if (emailForBackup.length() == 0 || status == User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT) {
			Intent intent = new Intent(this, ActivityGeneralSignup.class);
			startActivity(intent);
		} else if (status == User_Status.PTSGENGINE_USER_STATUS_INACTIVE) {
			Intent intentWait = new Intent(this, ActivityBackupAccountWait.class);
	    	startActivity(intentWait);
		}else{
			loadBackupPage();
		}
	}

	public void securityClick(View view) {
		Intent intent = new Intent(this, ActivitySecurity.class);
		startActivity(intent);
	}

	public void onClickGeneral(View v) {
		Intent intent = new Intent(this, ActivityGeneral.class);
		startActivity(intent);
	}

	public void onClickReport(View v) {
		Intent intent = new Intent(this, ActivityReports.class);
		startActivity(intent);
	}

	public void onClickDataShare(View v) {
		Intent intent = new Intent(this, ActivityDataShareSettings.class);
		startActivityForResult(intent, 10001);
	}

	public void onClickPregnancy(View v) {
		Intent intent = new Intent(this, ActivityPregnancyMode.class);
		startActivity(intent);
	}

	public void supportClick(View v) {
		Intent intent = new Intent(this, ActivitySupport.class);
		startActivity(intent);
	}

	public void notificationsClick(View v) {
		Intent intent = new Intent(this, ActivityNotifications.class);
		startActivity(intent);
	}

	public void otherAppsClick(View v) {
		Intent intent = new Intent(this, BlogActivity.class);
		String lemonadeBlogURL = "http://landing.example/";
		intent.putExtra("blog_url", lemonadeBlogURL);
		startActivity(intent);
	}

	/**
	 * In lite, subscribers or English users open TTC and others get the join-patron page. In
	 * deluxe, only English opens TTC; a tap in any other language does nothing.
	 */
	public void onClickTTC(View v) {
		if (ApplicationPeriodTrackerLite.isLite()) {
			if (PatronSubscriptionEngine.isPatronSubscriber() || CommonUtils.isLanguageEnglish()) {
				Intent intent = new Intent(this, ActivitySettingsTTC.class);
				startActivityForResult(intent, 10001);
			} else {
				loadJoinPatronPage();
			}
		} else {
			if (CommonUtils.isLanguageEnglish()) {
				Intent intent = new Intent(this, ActivitySettingsTTC.class);
				startActivityForResult(intent, 10001);
			}
		}
	}

	public void homeClick(View v) {
		onBackPressed();
	}

	@Override
	protected void applySkin() {
		// skinName is refreshed from the app's current skin before backgrounds are applied, so a
		// skin chosen on another screen shows on resume.
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_settings_titlebar);
		setBackgroundById(R.id.button_settings_home);
	}

	private void updateValues() {
		TextView textviewPregnancyValue = (TextView) findViewById(R.id.textview_pregnancy_value);
		// INVISIBLE rather than GONE keeps the row's space when the value is hidden outside deluxe
		// mode.
		textviewPregnancyValue.setVisibility(View.INVISIBLE);
		if (ApplicationPeriodTrackerLite.isDeluxeMode()) {
			textviewPregnancyValue.setText(getString(PregnancyModeManager.isPregnancyMode() ? R.string.on_text : R.string.off_text));
			textviewPregnancyValue.setVisibility(View.VISIBLE);
		}
		
		TextView textviewSecurityValue = (TextView) findViewById(R.id.textview_security_value);
		textviewSecurityValue.setText(getString(ApplicationPeriodTrackerLite.isPasswordProtected() ? R.string.on_text
				: R.string.off_text));

		TextView textviewNotificationsValue = (TextView) findViewById(R.id.textview_notifications_value);
		textviewNotificationsValue.setText(getString(NotificationsUtils.hasSavedAlerts() ? R.string.on_text : R.string.off_text));

		TextView textviewTTCValue = (TextView) findViewById(R.id.textview_ttc_value);
		DisplayLogger.instance().debugLog(true, "ActivitySettings", "updateValues:ttc status->" + TTCManager.isTTCModeEnabled());
		textviewTTCValue.setText(getString(TTCManager.isTTCModeEnabled() ? R.string.on_text : R.string.off_text));
		// Refreshing the badge here keeps it correct even when no state broadcast arrived.
		updateAccountBadgeIconVisibility();
	}

	private void loadBackupPage() {
		Intent intent = new Intent(this, ActivityBackup.class);
		startActivityForResult(intent, RESTORE_CODE);
	}

	public void appearanceClick(View view) {
		Intent intent = new Intent(this, ActivitySelectSkin.class);
		startActivity(intent);
	}
	
	/**
	 * Subscribers open the member page with PATRON_PERKS_CODE; everyone else opens the join page
	 * tagged "settings", with no result expected.
	 */
	public void onClickPatron(View view) {
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			Intent intent = new Intent(this, PatronPerksMemberPageActivity.class);
			intent.putExtra("patron_url", PatronSubscriptionEngine.getPatronMemberURL());
			intent.putExtra("from_settings", true);
			startActivityForResult(intent, PATRON_PERKS_CODE);
		} else {
			Intent intent = new Intent(this, JoinPatronActivity.class);
			intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
			intent.putExtra("from_settings", true);
			startActivity(intent);
		}
	}
	
	public void connectedHealthClick(View view) {
		Intent intent = new Intent(this, ActivityLifestyleOtherSources.class);
		intent.putExtra("information_type", "All");
		// Request code 100 has no case in onActivityResult, so its result falls through to default
		// and is ignored.
		startActivityForResult(intent, 100);
	}

	public void adsPersonalizationClick(View view) {
		if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
			showCustomConsentForm();
		}
	}
	
	/**
	 * For subscribers, the cached profile photo and the flag are cleared before the social screen
	 * opens, so the photo is fetched again later. Non-subscribers see the stats page instead.
	 */
	public void socialClick(View view) {
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			resetAccountPhotoBitmapValues();
			Intent intent = new Intent(this, TurboLinksSocialActivity.class);
			intent.putExtra("from_notification", false);
			startActivity(intent);
		} else {
			loadSocialStats();
		}
	}
	
	public void lemonadeBlogClick(View view) {
		Intent intent = new Intent(this, BlogActivity.class);
		String lemonadeBlogURL = "http://www.blog.example";
		intent.putExtra("blog_url", lemonadeBlogURL);
		startActivity(intent);
	}
	
	/**
	 * Skipped while CONNECTING; the state receiver handles that case when connecting ends. The
	 * emails are compared ignoring case, so a saved "A@x" and a current "a@x" match and nothing
	 * resets. Logging out makes current empty, which resets and reloads the photo.
	 */
	private void processAccountImageAfterRestart() {
		if (UserAccountEngine.getStatus() != User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
			String current  = "";
			if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
				current = UserAccountEngine.getEmailForBackup();
			}
			
			displayLogs("onRestart current->" + current);
			displayLogs("onRestart saved->" + savedUserEmail);
			
			if (!current.equalsIgnoreCase(savedUserEmail)) {
				savedUserEmail = current;
				hasAccountImage = false;
			}
			
			updateAccountImage();
		}
	}
	
	private void loadSocialStats() {
		Intent intent = new Intent(this, SocialStatsActivity.class);
        // The stats address is the social web host plus a fixed PHP path.
        String requestURL = CommonUtils.getWebSocialUrlHost() + "/ptsocial_stats.php";
        intent.putExtra("request_url", requestURL);
        startActivity(intent);
	}
	
	/**
	 * Cancel has no listener and only dismisses. Login passes false for loaded_from_settings and
	 * new account passes true; both use 10001, so a non-cancelled result closes settings.
	 */
	private void showShouldSignIn() {
		displayLogs("showShouldSignIn");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.login_to_proceed));
		
		builder.setNeutralButton(getString(R.string.button_cancel), null);
		
		builder.setNegativeButton(getString(R.string.login_to_existing), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(ActivitySettings.this, ActivityLogIn.class);
				intent.putExtra("loaded_from_settings", false);
				startActivityForResult(intent, 10001);
			}
		});
		
		builder.setPositiveButton(getString(R.string.create_new_account), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(ActivitySettings.this, ActivityNewAccount.class);
	            intent.putExtra("loaded_from_settings", true);
	        	startActivityForResult(intent, 10001);
	            }
	        });
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void processAdPersonalizationRowAppearance() {
		boolean adsNeedsConsent = ApplicationPeriodTrackerLite.getAdsNeedsToGetConsent();
		// Shows the row only for non-subscribers, when the consent flag is false, and when the
		// consent library places the user in the EEA or an unknown location.
		boolean shouldShowGatherConsent = !PatronSubscriptionEngine.isPatronSubscriber() && !adsNeedsConsent && ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
		shouldShowPersonalizationRow(shouldShowGatherConsent);
	}
	
	private void shouldShowPersonalizationRow(boolean flag) {
		if (flag) {
			findViewById(R.id.include_separator_ads_gdpr).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_ads_gdpr).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.include_separator_ads_gdpr).setVisibility(View.GONE);
			findViewById(R.id.layout_ads_gdpr).setVisibility(View.GONE);
		}
	}
	
	private void loadJoinPatronPage() {
		Intent intent = new Intent(this, JoinPatronActivity.class);
		// Tagged "ads", unlike the "settings" tag used by onClickPatron.
		intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("ads"));
		startActivity(intent);
	}
	
	private void processPatronRowAppearance() {
		TextView textviewPatronTitle = (TextView)findViewById(R.id.textview_patron);
		TextView textviewPatronDescription = (TextView)findViewById(R.id.textview_patron_description);
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			textviewPatronTitle.setText(R.string.your_patron_perks);
			textviewPatronDescription.setText(R.string.settings_patron_description);
		} else {
			textviewPatronTitle.setText(R.string.settings_patron_title_text);
			textviewPatronDescription.setText(R.string.settings_join_patron_description);
		}
	}
	
	/**
	 * Called by both receivers so the ad bar and the patron row follow purchase and account
	 * changes without a resume.
	 */
	private void updateUIForPatronSubscription() {
		if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
			processAdView();
			processAdPersonalizationRowAppearance();
		}
		
		processPatronRowAppearance();
	}
	
	private void processTTCModeView() {
		// The lock icon is the inverse of the condition that lets onClickTTC open TTC in lite.
		if (PatronSubscriptionEngine.isPatronSubscriber() || CommonUtils.isLanguageEnglish()) {
			findViewById(R.id.imageView_lock_ttc).setVisibility(View.GONE);
		} else {
			findViewById(R.id.imageView_lock_ttc).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Subscribers get the bar hidden and any ad view removed and destroyed. For others, the view
	 * is built only while adView is null, so repeated calls from onResume and the receivers do not
	 * stack views. The listener shows the bar on load and hides it on failure. Without an ad
	 * request, the view stays added but never loads.
	 */
	private void processAdView() {
		final LinearLayout adsLayout = (LinearLayout) findViewById(R.id.advertisement_layout);
		if (PatronSubscriptionEngine.isPatronSubscriber()) {
			adsLayout.setVisibility(View.GONE);
			
			if (adView != null) {
				adsLayout.removeAllViews();
				adView.destroy();
				adView = null;
			}
		} else {
			if(adView == null){
				String adID = DFPAdViewHelper.getSharedInstance().getAdID(false);
				adView = DFPAdViewHelper.getSharedInstance().generateAdView(this, adID);
				adView.setLayoutParams(adsLayout.getLayoutParams());
				adView.setAdListener(new AdListener(){
					@Override
					public void onAdLoaded() {
						adsLayout.setVisibility(View.VISIBLE);
					}
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						adsLayout.setVisibility(View.GONE);
					}
				});
				adsLayout.addView(adView);
				
				// The remove-ads view sits after the ad and sends taps to clickHandler.
				adsLayout.addView(PatronSubscriptionEngine.getRemoveAdsView(this, clickHandler));
				
				AdManagerAdRequest adRequest = ApplicationPeriodTrackerLite.getAdRequest();
				
				if(adRequest != null) {
					adView.loadAd(adRequest);
				}
			}
		}
	}
	
	/**
	 * The badge is hidden only for an ACTIVE account; every other status shows it.
	 */
	private void updateAccountBadgeIconVisibility() {
		if (UserAccountEngine.getStatus() == User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
			activateAccountBadgeView.setVisibility(View.GONE);
		} else {
			activateAccountBadgeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Order of sources: the profile's cached bitmap, then a download from its photo URL, and with
	 * no profile the bundled account drawable. A download leaves hasAccountImage false until
	 * RequestHandler receives the bitmap.
	 */
	private void updateAccountImage() {
		if (hasAccountImage) {
			return;
		}
		
		UserProfile userProfile = UserAccountEngine.userInfo;
		if (userProfile != null) {
			Bitmap bitmap = userProfile.getPhotoBitmap();
			if (bitmap != null) {
				setAccountImageBitmap(bitmap);
			} else {
				String downloadURL = userProfile.getPhotoURLString();
				getAccountImage(downloadURL);
			}
		} else {
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.settings_account);
			setAccountImageBitmap(bitmap);
		}
	}
	
	private void getAccountImage(String downloadURL) {
		// "downloadBitmap" is both the map key and the request name that RequestHandler matches on
		// the reply.
		NetworkRequest client = WebServiceManager.getBackup(downloadURL, requestHandler, "downloadBitmap");
		WebServiceManager.addServerRequest(requestsMap, "downloadBitmap", client);
	}
	
	private RequestHandler requestHandler = new RequestHandler(this);
	private static class RequestHandler extends Handler {
		WeakReference<ActivitySettings> parentReference;
		public RequestHandler(ActivitySettings parent) {
			parentReference = new WeakReference<ActivitySettings>(parent);
		}

		@Override
		public void handleMessage(Message message) {
			// Null and cancelled messages are ignored, as are replies that arrive after the
			// activity is gone.
			if (message == null || message.what == GeneralHttpClient.REQUEST_CANCELLED) {
				return;
			}

			ActivitySettings parent = parentReference.get();
			if (parent == null) {
				return;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) message.obj;

			int httpStatus = Integer.valueOf(map.get("http_status").toString());
			String requestName = String.valueOf(map.get("request_name"));

			// Only a 200 reply for downloadBitmap with a non-null bitmap is used. The bitmap is
			// stored in the profile only if the profile has none, so an existing cached one is
			// kept, but the view still shows the downloaded bitmap.
			if (httpStatus == 200 && requestName.equalsIgnoreCase("downloadBitmap")) {
				Bitmap downloadedBitmap = (Bitmap) map.get("bitmap_downloaded");
				if (downloadedBitmap != null) {
					UserProfile userProfile = UserAccountEngine.userInfo;
					if (userProfile != null) {
						if (userProfile.getPhotoBitmap() == null) {
							userProfile.setPhotoBitmap(downloadedBitmap);
						}
					}
					
					parent.setAccountImageBitmap(downloadedBitmap);
				}
			}

			// The request is removed from the map whatever the outcome, including non-200 replies.
			WebServiceManager.removeServerRequest(parent.requestsMap, requestName, false);
		}
	}
	
	private void setAccountImageBitmap(Bitmap bitmap) {
		// A null bitmap changes nothing and leaves the flag false. The flag becomes true even if
		// the image view is not found in the current layout.
		if (bitmap != null) {
			RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(this.getResources(), bitmap);
			// A 50 value converted to pixels rounds the corners.
			roundedBitmapDrawable.setCornerRadius(CommonUtils.convertToPixels(50));
			roundedBitmapDrawable.setAntiAlias(true);
			ImageView imageViewAccount = (ImageView) findViewById(R.id.imageview_account_lite);
			if (imageViewAccount != null) imageViewAccount.setImageDrawable(roundedBitmapDrawable);
			hasAccountImage = true;
		}
	}
	
	/**
	 * Clears both the profile's cached photo and the flag, so the next updateAccountImage
	 * downloads it again.
	 */
	private void resetAccountPhotoBitmapValues() {
		UserProfile userProfile = UserAccountEngine.userInfo;
		if (userProfile != null) {
			userProfile.setPhotoBitmap(null);
		}
		hasAccountImage = false;
	}
}
