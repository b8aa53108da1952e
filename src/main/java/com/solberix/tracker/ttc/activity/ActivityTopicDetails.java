/*
 * Shows a topic's HTML body in a WebView and its title in the title bar, both taken from the
 * "topic_detail" and "topic_title" extras. Insets keep the title bar below the status bar and the
 * page above the navigation bar, the skin is reapplied on every resume, and the back button simply
 * closes the screen.
 */
package com.solberix.tracker.ttc.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityTopicDetails extends SuperActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_topic_details);

        // Pads the title bar by the top system-bar inset.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_topic_details_titlebar), (v, windowInsets) ->
        {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        // Gives the WebView a bottom margin equal to the bottom system-bar inset, so the end of
        // the page stays above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webView_topic), (v, windowInsets) ->
        {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = bars.bottom;
            v.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });

		Bundle bundle = getIntent().getExtras();
		// Without extras, both the WebView and the title keep their layout defaults.
		if(bundle != null) 
    	{
    		String topicDetail = bundle.getString("topic_detail");
    		WebView topicWebView = (WebView)findViewById(R.id.webView_topic);
    		// Concatenation turns a missing extra into the text "null" rather than passing null to
    		// loadDataWithBaseURL.
    		topicWebView.loadDataWithBaseURL(null, ""+topicDetail, "text/html", "UTF-8", null);

    		// If the title extra is missing, the title bar keeps the text set in the layout.
    		String title = bundle.getString("topic_title");
    		if(title != null)
    		{
    			TextView titleTextView = (TextView)findViewById(R.id.textview_titlebar_topic);
    			titleTextView.setText(title);
    		}
    	}
	}
	

	@Override
	public void onResume() 
	{
		super.onResume();
		
		applySkin();
	}
	
	
	@Override
	public void onStop() 
	{
		super.onStop();
	}
	
 
	@Override
	public void onPause() 
	{
		super.onPause();
	}	
	
	
	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		// The page background comes from SkinHelper for the current skin, in addition to the
		// skinned title bar and back button.
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_topic_details_titlebar);
		setBackgroundById(R.id.button_topic_details_back);		
	}	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}	
	

	public void backClick(View _view)
	{
		onBackPressed();
	}
}
