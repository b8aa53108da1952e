/*
 * Shows the welcome screen with two ways forward: a get-started button and a link over the tail of
 * an invitation sentence. Each opens a follow-up screen for a result, and this screen closes once
 * either one returns RESULT_OK. onCreate builds the link as spans over the text after the first
 * comma. Taps on it reach clickHere through ClickHandler, which holds the activity only weakly.
 * onResume shows the link only when the English check passes and always paints the page white.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.lang.ref.WeakReference;

public class ActivityGetStarted extends SuperActivity {
	
	private final ClickHandler mClickHandler = new ClickHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getstarted);
		
		// Adjust click here for margin bottom based on system bar insets
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.textView_clickhere), (view, windowInsets) -> {
			Insets navigationbarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
			layoutParams.bottomMargin = navigationbarInsets.bottom;
			view.setLayoutParams(layoutParams);
			return WindowInsetsCompat.CONSUMED;
		});

		// Set status bar text colors
		Window window = getWindow();
		// Light status bars draw dark icons, which stay readable against the white background that
		// applySkin sets.
		WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(true);
		
		SpannableString spannableString = new SpannableString(getString(R.string.get_started_invite));
		
		// The link starts just after the first comma, so "Hello, click here" gives start 6 and end
		// 17. With no comma, indexOf returns -1, the start becomes 0, and the whole string turns
		// into the link.
		int beginningOfString = spannableString.toString().indexOf(",") + 1;
		int endOfString = spannableString.length();
		
		// The link, the blue colour and the underline all cover the same range; the link is handed
		// mClickHandler, which calls clickHere when it handles a message.
		CommonUtils.makeLinkClickable(spannableString, beginningOfString, endOfString, mClickHandler);
		CommonUtils.highlightWithColor(spannableString, Color.BLUE, beginningOfString, endOfString);
		CommonUtils.underlineText(spannableString, beginningOfString, endOfString);
		
		TextView tv = (TextView) findViewById(R.id.textView_clickhere);
		tv.setText(spannableString);
		// Clickable spans in a TextView only receive taps when a LinkMovementMethod is set.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
		
		if(CommonUtils.isLanguageEnglish()) {
			findViewById(R.id.textView_clickhere).setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE rather than GONE keeps the link's space in the layout, so the rest of the
			// page does not shift between languages.
			findViewById(R.id.textView_clickhere).setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		// Background is always white on this page
		findViewById(R.id.root).setBackgroundColor(0xFFFFFFFF);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy()
	{
		DisplayLogger.instance().debugLog(true, "**** GetStarted", "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Both screens are started with request code 10001, so an OK result from either one
		// finishes this screen; any other result leaves it showing.
		if(requestCode == 10001 && resultCode == RESULT_OK)
		{
			finish();
		}
	}
	
	public void onClickGetStarted(View v) {	
    	startActivityForResult(new Intent(this, ActivityFirstLaunchSignup.class), 10001);
    }
    
    public void onClickClickHere(View v) {
    	// No-op; taps on the link are handled by ClickHandler
	}
    
    private void clickHere() {
        startActivityForResult(new Intent(this, ActivityPartnerLogin.class), 10001);
    }
    
    /**
     * The weak reference means a queued message does not keep the activity alive after it is
     * destroyed.
     */
    private static class ClickHandler extends Handler {
		WeakReference<ActivityGetStarted> parentReference;
		
		public ClickHandler(ActivityGetStarted activityGetStarted)
		{
			parentReference = new WeakReference<ActivityGetStarted>(activityGetStarted);
		}
		
		@Override public void handleMessage(Message msg) {
			DisplayLogger.instance().debugLog(true, "ActivityGetStarted", "clickHere");
			// Every message triggers clickHere, whatever its contents.
			parentReference.get().clickHere();
		}
	}
    
}
