/*
 * Middle step of the invite flow: it takes partner_email from the previous screen and asks for the
 * partner's name and the user's own name. It passes all three values as extras to
 * ActivityInvitePartnerDataOptions under request code 2000. Part of the intro message is turned
 * into a colored link, and a tap on it reaches ClickHandler, which opens ActivityInviteEmailText
 * with the same three values. A RESULT_OK from the next step makes this screen finish with
 * RESULT_OK as well.
 */
package com.solberix.tracker.partner;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;

public class ActivityInvitePartnerPersonalization extends SuperActivity
{
	
	private String partnerEmail;
	
	/**
	 * Passed to makeLinkClickable so that a tap on the link reaches viewEmailText. The activity is
	 * held only through a WeakReference.
	 */
	private final ClickHandler clickHandler = new ClickHandler(this);
	private static class ClickHandler extends Handler 
	{
        WeakReference<ActivityInvitePartnerPersonalization> parentReference;

        public ClickHandler(ActivityInvitePartnerPersonalization me) 
        {
        	this.parentReference = new WeakReference<>(me);
        }

        @Override
        public void handleMessage(Message message) 
        {
        	// Any message opens the e-mail text preview; the message contents are not read.
        	this.parentReference.get().viewEmailText();
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datashare_invite_personalization);
        
        View currentView = findViewById(R.id.layout_ds_invite_personalization_titlebar);
        ViewCompat.setOnApplyWindowInsetsListener(currentView, (view, windowInsets) ->
        {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, insets.top, 0, 0);

            return WindowInsetsCompat.CONSUMED;
        });

        
        String message = getString(R.string.settings_datashare_invite_personalization_message);
        String blueText = getString(R.string.settings_datashare_invite_personalization_blue);
        SpannableString ss = new SpannableString(message);
        // Locates blueText inside the message. When the helper returns null, the message is shown
        // with no link and no color.
        Pair<Integer, Integer> stringLocation = CommonUtils.getStringLocationIndexes(blueText, message);
        if (stringLocation != null)
        {
	        CommonUtils.makeLinkClickable(ss, stringLocation.first, stringLocation.second, clickHandler);
	        CommonUtils.highlightWithColor(ss, Color.rgb(63, 155, 200), stringLocation.first, stringLocation.second);
        }
        
        TextView tv = (TextView)findViewById(R.id.textview_ds_invite_personalization_message);
        tv.setText(ss);
        // Without LinkMovementMethod, the clickable span would not respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Defaults to empty when no extras arrived. If extras exist without this key,
        // Bundle.getString returns null instead.
        this.partnerEmail = "";
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) 
        {
        	this.partnerEmail = bundle.getString("partner_email");
        }
	}
	
	@Override
	protected void applySkin()
	{
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
        
        View mainView = findViewById(R.id.root);
        mainView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        
        this.setBackgroundById(R.id.layout_ds_invite_personalization_titlebar);
        this.setBackgroundById(R.id.button_ds_invite_personalization_cancel);
        this.setBackgroundById(R.id.button_ds_invite_personalization_next);
	}
	
	@Override
    protected void onResume() 
	{
        super.onResume();        
        applySkin();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 2000 is the request code that onClickNext uses. Only a RESULT_OK reply closes this
		// screen; any other result leaves it open for edits.
		if (requestCode == 2000)
		{
			if (resultCode == RESULT_OK)
			{
				setResult(RESULT_OK, this.getIntent());
				finish();
			}
		}
	}
	
	public void onClickBack(View v)
	{
		onBackPressed();
	}
	
	/**
	 * Both names are read from the fields at click time without any check, so empty fields are
	 * passed on as empty strings.
	 */
	public void onClickNext(View v)
	{
		Intent toActivityInvitePartnerDataOptions = new Intent(this, ActivityInvitePartnerDataOptions.class);
		
		toActivityInvitePartnerDataOptions.putExtra("partner_email", this.partnerEmail);
		
		TextView editText = (TextView)this.findViewById(R.id.edittext_ds_invite_personalization_partnername);
		String partnerName = editText.getText().toString();
		toActivityInvitePartnerDataOptions.putExtra("partner_name", partnerName);
		
		editText = (TextView)this.findViewById(R.id.edittext_ds_invite_personalization_ownername);
		String yourName = editText.getText().toString();
		toActivityInvitePartnerDataOptions.putExtra("your_name", yourName);
		
		startActivityForResult(toActivityInvitePartnerDataOptions, 2000);
	}
    
	/**
	 * Sends the same three extras as onClickNext but starts the preview without requesting a
	 * result, so returning from it leaves this screen unchanged.
	 */
	private void viewEmailText()
	{
		Intent activityInviteEmailText = new Intent(this, ActivityInviteEmailText.class);
		activityInviteEmailText.putExtra("partner_email", this.partnerEmail);
		
		TextView editText = (TextView)this.findViewById(R.id.edittext_ds_invite_personalization_partnername);
		String partnerName = editText.getText().toString();
		activityInviteEmailText.putExtra("partner_name", partnerName);
		
		editText = (TextView)this.findViewById(R.id.edittext_ds_invite_personalization_ownername);
		String yourName = editText.getText().toString();
		activityInviteEmailText.putExtra("your_name", yourName);
		
		startActivity(activityInviteEmailText);
	}
}
