/*
 * First-launch screen offering sign-up, log-in or skip. Sign-up and log-in open their screens for
 * a result with request code 8000 and an extra marking this screen as the origin. onActivityResult
 * goes home on success, or offers a restore screen that reports back under the same code. On the
 * deluxe edition's first start it also shows instructions for moving data over from a separately
 * installed package. The helpers at the end turn matched words in a message into bold, white,
 * clickable spans, and a tap on one is routed through a handler to sign-up or log-in.
 */
package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DisplayLogger;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityFirstLaunchSignup extends SuperActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_first_launch_signup);

		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_first_launch_titlebar), (v, insets) -> {
			Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, systemBarInsets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		// Pads the body by the navigation bar height so its buttons stay above the system bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_body), (v, insets) -> {
			Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, 0, 0, systemBarInsets.bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		// The data-transfer instruction appears only when both checks pass: deluxe edition and
		// first start.
		if(ApplicationPeriodTrackerLite.isDeluxe() && ApplicationPeriodTrackerLite.isFirstStart()) {
			showTransportDataFromFreeInstruction();
		}
			
	}
	
	@Override
	protected void onResume(){		
		super.onResume();
		applySkin();
	}
	
	
	@Override
	protected void applySkin(){
		
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		// Setting background of the top bar
		setBackgroundById(R.id.layout_first_launch_titlebar);
		setBackgroundById(R.id.button_first_launch_cancel);
	}

	
	@Override
	public void onBackPressed() {	
		super.onBackPressed();		
	}
	
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent iwData){
		super.onActivityResult(iRequestCode, iResultCode, iwData);
		// 8000 is the request code for sign-up, log-in and restore alike, so any of them lands
		// here. A result of 1500 or RESULT_OK counts as success; a result of 8000 instead triggers
		// the restore offer.
		if (iRequestCode == 8000 && (iResultCode == 1500 || iResultCode == RESULT_OK)) {
			setResult(RESULT_OK); 
			jumpToHome();
		}
		else if (iRequestCode == 8000 && iResultCode == 8000){
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);  
			alertDialogBuilder.setMessage(getString(R.string.activity_backup_support_would_you_like));
    					   
			alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), new AlertDialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Restore also uses request code 8000, so its result comes back through this
					// same method.
					Intent iNewAccount = new Intent(ActivityFirstLaunchSignup.this,ActivityRestore.class);
					iNewAccount.putExtra("loaded_from_firstlaunchsignup", true);
					startActivityForResult(iNewAccount, 8000);
					
					dialog.dismiss();
				}
				
			});
    					   
			alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel),new AlertDialog.OnClickListener() {
						
				@Override  
				public void onClick(DialogInterface dialog, int which) {
					// Declining the restore still counts as finished setup and goes to the home
					// screen.
					DisplayLogger.instance().debugLog(true, "FirstLaunchSignup", "no restore");
					setResult(RESULT_OK); 
					jumpToHome();
				}  
			});
					
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}	
	
	//click on back button
	public void backClick(View v) {
		onBackPressed();
	}
	
	public void performSkip(View v) {
		setResult(RESULT_OK); 
		Intent iSkip = new Intent(this, ActivityHome.class);
		startActivity(iSkip);
		// Finishing removes this screen, so back from home does not return here.
		finish();
	}
	
	public void performSignup(View v) {
		doSignup();
	}
	
	public void performLogin(View v) {
		doLogin();
	}
	
	
	private void doSignup() {
		
		Intent iNewAccount = new Intent(ActivityFirstLaunchSignup.this,ActivityNewAccount.class);
		iNewAccount.putExtra("loaded_from_firstlaunchsignup", true);
		startActivityForResult(iNewAccount, 8000);
	}
	
	private void doLogin() {
		
		Intent iLogIn = new Intent(ActivityFirstLaunchSignup.this, ActivityLogIn.class);
		iLogIn.putExtra("loaded_from_firstlaunchsignup", true);
		startActivityForResult(iLogIn, 8000);
	}
	
	
	/**
	 * getLaunchIntentForPackage returns null when that package is not installed, and no dialog is
	 * shown then. The activity query also requires at least one activity that resolves the launch
	 * intent.
	 */
	private void showTransportDataFromFreeInstruction() {
		PackageManager pm = getPackageManager();
		Intent launchIntent = pm.getLaunchIntentForPackage("com.solberix.tracker.lite");
        if (launchIntent != null) {
        	int activitiesCount = pm.queryIntentActivities(launchIntent, 0).size();
        	if(activitiesCount > 0) {
        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);  
        		alertDialogBuilder.setMessage(getString(R.string.transport_free_data_to_deluxe_instruction));    	
        		alertDialogBuilder.setPositiveButton(getString(R.string.button_ok), null);		
        		AlertDialog alertDialog = alertDialogBuilder.create();
        		alertDialog.show();
        	}
        }
	}
	
	/**
	 * Each word is compiled as a regular expression, so its special characters act as regex
	 * syntax. Every match is stored as a start and end pair in one flat list; for example, "Sign"
	 * in "Sign up or Sign in" gives [0, 4, 11, 15]. A null word list returns null, and no matches
	 * return the message with no spans.
	 */
	private SpannableString boldTextWithChars(ArrayList<String> alWords, String message) {
		
		ArrayList<Integer> textIndexes = new ArrayList<Integer>();
		
		
		if(alWords != null) {
			int mathcingStart;
			int matchingEnd;
			for(String str : alWords) {
				
				Pattern pattern = Pattern.compile(str);
			    Matcher matcher = pattern.matcher(message);
			    
			    while (matcher.find()) {
			          mathcingStart = matcher.start();
			          matchingEnd = matcher.end();
			          textIndexes.add(mathcingStart);
			          textIndexes.add(matchingEnd);
			    }
			}
			
	        SpannableString ss1=  new SpannableString(message);
			
			// The list always holds whole pairs, so stepping by two always reads a valid start and
			// end.
			if(textIndexes.size() > 1) {
				int start;
				int end;
				for (int a=0; a<(textIndexes.size());a+=2) {
					start = textIndexes.get(a);
					end = textIndexes.get(a+1);
					
					// The matched substring becomes the span's payload, and the click handler
					// compares it to decide where to go.
					ss1 = makeLinkClickable(ss1, start,end,(String) message.substring(start,end));
					ss1.setSpan(new StyleSpan(Typeface.BOLD),start, end, 0);
					ss1.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, 0);
				}	
			}
			return ss1;
			
		}
		
		return null;
	}
	
	/**
	 * Returns null for a null buffer; otherwise it adds the span to the same buffer and returns
	 * it.
	 */
	private SpannableString makeLinkClickable(SpannableString buffer, int iStart, int iEnd, final String matchString) {
		if(buffer != null) {
			ClickableSpan clickable = new ClickableSpan() {
	                 @Override
	                 public void onClick(View view) {
	                     Message msgConfirm = new Message(); 
	                     msgConfirm.obj = matchString; 
	                     clickHandler.sendMessage(msgConfirm);
	                 }

	                 @Override
	                 public void updateDrawState(TextPaint paint) {
	                     // Clears the underline that clickable spans draw by default; the bold and
	                     // white spans set the look instead.
	                     paint.setUnderlineText(false);
	                 }
	        };
	        buffer.setSpan(clickable, iStart, iEnd, 0);
	        return buffer;
		}
		return null;
	}
	
	/**
	 * The matched text is compared case-insensitively with the first bold string: equal opens
	 * sign-up, and any other text opens log-in.
	 */
	@SuppressLint("HandlerLeak")
	Handler clickHandler = new Handler() { 
		
		public void handleMessage(Message msg) { 

			if (msg != null) {
				if (msg.obj.toString().equalsIgnoreCase(getString(R.string.first_launch_message_bold1))) {
					doSignup();
				} else {
					doLogin();
				}
			}
		}
	};
}
