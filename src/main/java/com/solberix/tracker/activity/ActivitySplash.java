/*
 * Launch screen that decides which screen comes next. In deluxe builds, an "export" string sent
 * with the "deluxe_export" extra is written to a temporary file and handed to xmlToDatabase
 * together with requestHandler; an IMPORT_XML_DATABASE message reaching the handler opens a result
 * dialog whose OK button continues. Otherwise, extras from a tapped notification are copied into
 * NotificationsUtils or RemoteNotificationUtil by tag, a first start opens the get-started page,
 * and a background timer calls startNextActivity. That method goes through the passcode screen
 * when a password is set, and proceedToHome either finishes or launches the home screen.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.utils.DataChangeManager;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class ActivitySplash extends Activity{
	
	/**
	 * Splash length in milliseconds; the timer threads count up in 500 ms sleeps until they reach
	 * it.
	 */
	public static int SPLASH_TIME = 1000;

	/**
	 * Sent as the "state" extra so the passcode screen unlocks the app; the CODE values below are
	 * the request codes and the result codes expected back.
	 */
	private static final int STATE_UNLOCK_APP = 3;
	private static final int CODE_UNLOCK_PASSWORD = 1444;
	private static final int CODE_UNLOCK_SUCCESS = 1222;
	private static final int CODE_GET_STARTED = 1510;
	private static final int CODE_GET_STARTED_RESULT = 1500;
	
	/**
	 * Set only by processImport; onCreate starts a timer only while it is null.
	 */
	private AlertDialog dialog;

	private final RequestHandler requestHandler = new RequestHandler(this);
	
	/**
	 * Holds the activity through a weak reference so a pending message does not keep a destroyed
	 * activity alive; if the reference has been cleared, the message is dropped.
	 */
	private static class RequestHandler extends Handler{
		WeakReference<ActivitySplash> parentReference;

		public RequestHandler(ActivitySplash parent){
			parentReference = new WeakReference<ActivitySplash>(parent);
		}
		
		@Override
		public void handleMessage(Message message){
			if (message==null || message.what == GeneralHttpClient.REQUEST_CANCELLED){
				return;
			}

			ActivitySplash parent = parentReference.get();
			if (parent != null && message.what == GeneralHttpClient.IMPORT_XML_DATABASE){
				// The text of the message object carries the import result.
				parent.processImport(message.obj.toString());
			}
		}
	};
	
	private void processImport(String success){
		// Boolean.valueOf gives true only for "true", ignoring case; any other text counts as a
		// failed import.
		Boolean suc = Boolean.valueOf(success);
		final Boolean succ = suc;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			// Listeners are told of new data only after a successful import; the app continues
			// either way.
			if (succ) DataChangeManager.databaseHasUpdated();
			
			// start the app
			startNextActivity();
		}});
		if (suc){
			builder.setTitle(getString(R.string.activity_splash_success));
			builder.setMessage(getString(R.string.activity_splash_successfully_imported));
		} else {
			// A failed import shows only an error message, with no title.
			builder.setMessage(getString(R.string.activity_restore_custom_dialog_error_import));
		}
		
		dialog = builder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		// Detail notifications for flavours separately
		if(ApplicationPeriodTrackerLite.isDeluxe()){
			Intent intent = this.getIntent();
			if(intent.getBooleanExtra("deluxe_export", false)){
				String export = intent.getStringExtra("export");
				try{
					// The export text is written to a temporary file and read back as a stream for
					// the XML import, and the file is then deleted.
					BufferedWriter writer = new BufferedWriter(new FileWriter("/data/data/com.solberix.tracker.deluxe/temp.tmp"));
					writer.write(export);
					writer.flush();
					writer.close();
					
					File f = new File("/data/data/com.solberix.tracker.deluxe/temp.tmp");
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					ApplicationPeriodTrackerLite.getDatabaseUtilities().xmlToDatabase(reader, requestHandler);
					f.delete();
					// the import result dialog starts the app
					return;
				} catch (IOException e){
					// On a write or read error, the code falls through to the splash timer and
					// skips the first-start check.
					e.printStackTrace();
				}
			}
			else {
				// Every extra is copied when the tag marks a social notification.
				if (intent.getExtras() != null && NotificationsUtils.isTagSocialWebTag(intent.getStringExtra("tag"))){
					NotificationsUtils.setIsSocialNotificationTapped(true);
					Bundle bundle = getIntent().getExtras();
					Object key;
					for(String k : bundle.keySet()){
						key = bundle.get(k);
						NotificationsUtils.setFCMDataDetail(k, key);
					}
				}
				
				// First start is checked only when no export was passed.
				if (ApplicationPeriodTrackerLite.isFirstStart()){
					// show get started page
					loadGetStartedPage();
					return;
				}
			}
		}
		else{
			Intent intent = this.getIntent();
			Bundle b = intent.getExtras();
			// Checking if its a FCM notification.
			if(b != null){
				String tag = intent.getStringExtra("tag");
				if(tag != null){
					if (NotificationsUtils.isTagSocialWebTag(tag)) {
						// In non-deluxe builds, social notification details are kept only for
						// patron subscribers.
						if(PatronSubscriptionEngine.isPatronSubscriber()){
							NotificationsUtils.setIsSocialNotificationTapped(true);
							Bundle bundle = b;
							Object key;
							for(String k : bundle.keySet()){
								key = bundle.get(k);
								NotificationsUtils.setFCMDataDetail(k, key);
							}
						}
					} else if (RemoteNotificationUtil.getInstance().isTagHealthNotification(tag)) {
						RemoteNotificationUtil.getInstance().setIsHealthNotificationTapped(true);
						Bundle bundle = b;
						Object key;
						for(String k : bundle.keySet()){
							key = bundle.get(k);
							RemoteNotificationUtil.getInstance().setHealthFCMDataDetail(k, key);
						}
					}
					else if (RemoteNotificationUtil.getInstance().isTagHealthCommunityNotification(tag)) {
						RemoteNotificationUtil.getInstance().setHealthCommunityNotificationTapped(true);
						Bundle bundle = b;
						Object key;
						for(String k : bundle.keySet()){
							key = bundle.get(k);
							RemoteNotificationUtil.getInstance().setHealthCommunityFCMDataDetail(k, key);
						}
					}
				}
			}
			
			if (ApplicationPeriodTrackerLite.isFirstStart()){
				// show get started page
				loadGetStartedPage();
				return;
			}
		}
		
		// A tapped social or health notification with an existing home screen takes the short
		// path; the health-community flag is not part of this test.
		if(ApplicationPeriodTrackerLite.getIsHomePageCreated() && (NotificationsUtils.isSocialNotificationTapped() || RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped())){
			// Shorten the splash wait when a notification was tapped.
			if (dialog == null){
				new Thread(){
					@Override public void run(){
						// Starting at 1000 means that, with SPLASH_TIME at 1000, the loop is
						// skipped and the next screen starts at once.
						int wait = 1000;
						while (wait < SPLASH_TIME){
							try {
								sleep(500);
								wait += 500;
							} catch(InterruptedException e){
							}
						}
						startNextActivity();
					}
				}.start();
			}
			
		} else {
			// start the counting thread
			if (dialog == null){
				new Thread(){
					@Override public void run(){
						// Two 500 ms sleeps reach SPLASH_TIME; an interrupted sleep adds nothing
						// and is retried.
						int wait = 0;
						while (wait < SPLASH_TIME){
							try {
								sleep(500);
								wait += 500;
							} catch(InterruptedException e){
							}
						}
						startNextActivity();
					}
				}.start();
			}
		}
		
	}

	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	/**
	 * A password-protected app waits for the passcode screen's result, and onActivityResult
	 * continues only on CODE_UNLOCK_SUCCESS.
	 */
	private void startNextActivity(){
		if (ApplicationPeriodTrackerLite.isPasswordProtected()){
			// go to the setpasscode screen
			Intent intent = new Intent(this, ActivitySetPasscode.class);
			intent.putExtra("state", STATE_UNLOCK_APP);
			startActivityForResult(intent, CODE_UNLOCK_PASSWORD);
		} else {
			// and finish
			proceedToHome();
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code starts nothing.
		if (requestCode == CODE_UNLOCK_PASSWORD){
			if (resultCode == CODE_UNLOCK_SUCCESS){
				proceedToHome();
			}
		}else if(requestCode == CODE_GET_STARTED && resultCode == CODE_GET_STARTED_RESULT){
			loadHomeActivity();
		}
	}
	
	/**
	 * Logs the check and returns whether a home screen has already been created.
	 */
	private boolean shouldResumeExistingHome(){
		DisplayLogger.instance().debugLog(true, "ActivitySplash", "shouldResumeExistingHome");
		boolean isHomeExisting = ApplicationPeriodTrackerLite.getIsHomePageCreated();
		return isHomeExisting;
	}
	
	/**
	 * When a home screen already exists the splash only finishes, without starting another;
	 * otherwise a new home screen is launched.
	 */
	private void proceedToHome(){
		DisplayLogger.instance().debugLog(true, "ActivitySplash", "proceedToHome");
		if(shouldResumeExistingHome()){
			finish();
		}else{
			loadHomeActivity();
		}
	}
	
	private void loadHomeActivity() {
		Intent intent = new Intent(this, ActivityHome.class);
		startActivity(intent);
		finish();
	}

	/**
	 * The get-started page is opened for a result, and the splash calls finish right after
	 * starting it.
	 */
	private void loadGetStartedPage(){
		Intent intent = new Intent(ActivitySplash.this, ActivityGetStarted.class);
		startActivityForResult(intent, CODE_GET_STARTED);
		finish();
	}
}
