/*
 * Fetches one of two FAQ texts from the web service and shows it in a text view; the
 * "ttc_faq_type" extra picks which request is sent. The outstanding request is held in request.
 * onPause cancels it and sets requestPending, and onResume sends it again. Both callbacks clear
 * the handle, so a finished request is not sent again. A failure shows either a no-internet dialog
 * or a general error dialog.
 */
package com.solberix.tracker.ttc.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.social.activity.PerformNetworkRequest;
import com.solberix.tracker.social.activity.SocialWebServiceManager;
import com.solberix.tracker.social.activity.SocialWebServiceManagerCallback;

import java.util.Map;

public class ActivityTTCPremiumFAQ extends SuperActivity implements SocialWebServiceManagerCallback
{
	/**
	 * Non-null only while a request is outstanding.
	 */
	private PerformNetworkRequest request;
	private String urlType;
	private boolean requestPending;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ttc_premium_faq);
        // Pads the title bar by the top system-bar inset so it clears the status bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_premium_faq), (v, windowInsets) ->
        {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        // Gives the content a bottom margin equal to the bottom system-bar inset, so the text does
        // not run under the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_ttc_premium_faq_content), (v, windowInsets) ->
        {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = bars.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

		Bundle bundle = getIntent().getExtras();
		// Without extras no request is ever made, and the text view keeps its layout text.
		if(bundle != null) 
		{
			urlType = bundle.getString("ttc_faq_type");
			
			requestFAQ();
		}
	}	
    
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_ttc_premium_faq);
		setBackgroundById(R.id.button_ttc_premium_faq);
	}

	
	@Override
	protected void onResume() 
	{
		super.onResume();

		applySkin();

		if(requestPending)
		{
			requestPending = false;
			requestFAQ();
		}
	}
	
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// A request cancelled here is made again on resume.
		if(request != null)
		{
			request.cancel(true);
			request = null;
			requestPending = true;
		}
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Plays no animation for the screen being revealed and plays dismiss_out on this one as it
		// closes.
		overridePendingTransition(0, R.anim.dismiss_out);   
	}	

	
	public void homeClick(View _view) 
    {
    	onBackPressed();
    }
	
	private void requestFAQ()
	{
		// Any type other than "ttc_post", compared without regard to case, loads the general FAQ.
		if(urlType.equalsIgnoreCase("ttc_post"))
		{
			requestTTCPremiumPostFAQ();
		}
		else
		{
			requestTTCPremiumFAQ();
		}
	}
	
	private void requestTTCPremiumPostFAQ()
	{
		request = SocialWebServiceManager.getTTCPremiumPostsFAQ(this);
	}
	
	private void requestTTCPremiumFAQ()
	{
		request = SocialWebServiceManager.getTTCPremiumFAQ(this);
	}


	/**
	 * The request parameter names the call that finished and hides the field, which is why the
	 * handle is cleared through this.request.
	 */
	@Override
	public void requestComplete(Object result, String request) 
	{
		Log.d("ActivityTTCPremiumFAQ", "requestComplete");
		
		this.request = null;
		
		// The request name selects which key of the result map holds the text; for example,
		// "getTTCPremiumPostsFAQ" reads "club_ttc_premium_posts_faq".
		String key = "";
		if(request.equalsIgnoreCase("getTTCPremiumPostsFAQ"))
		{
			key = "club_ttc_premium_posts_faq";
		}
		else if(request.equalsIgnoreCase("getTTCPremiumFAQ"))
		{
			key = "club_ttc_premium_faq";
		}
		
		// A null result leaves the previously shown text unchanged.
		if(result != null)
		{
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>)result;
			String response = map.get(key);
			TextView faqTextView = (TextView) findViewById(R.id.textview_ttc_premium_faq_details);
			faqTextView.setText(response);
		}
	}


	@Override
	public void requestFailed(Object result, String request) 
	{
		this.request = null;
		
		// Connectivity is checked after the failure to choose which of the two messages to show.
		if(!ApplicationPeriodTrackerLite.hasInternetConnection())
    	{
    		AlertDialog.Builder noInternetDialog = new AlertDialog.Builder(this);
    		noInternetDialog.setMessage(getString(R.string.no_internet_text));
    		noInternetDialog.setPositiveButton(getString(R.string.button_ok), null);
    		noInternetDialog.create().show();
    	}
    	else
    	{
	        AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
	        errorDialogBuilder.setMessage(getString(R.string.social_activity_backup_custom_dialog_there_was));
	        errorDialogBuilder.setPositiveButton(R.string.dialog_delete_OK, null);            
	        
	        AlertDialog errorDialog = errorDialogBuilder.create();
	        
	        // Any exception thrown by show is swallowed, so a dialog that cannot be shown does not
	        // end the screen.
	        try
	        {
	        	errorDialog.show(); 
	        }
	        catch(Exception ex)
	        {
	        	//do nothing
	        }
    	}
	}
}
