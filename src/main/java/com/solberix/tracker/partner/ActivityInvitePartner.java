/*
 * Collects the partner's e-mail address as the first step of the invite flow and passes it to
 * ActivityInvitePartnerPersonalization as the "partner_email" extra. The Next button's enabled
 * state follows the text field on every edit. When the next step returns RESULT_OK under request
 * code 2000, this screen also finishes with RESULT_OK, so a finished invitation closes the whole
 * chain of screens.
 */
package com.solberix.tracker.partner;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityInvitePartner extends SuperActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datashare_invite);
        
        View currentView = findViewById(R.id.layout_ds_invite_titlebar);
        // Pads the title bar by the system-bar top inset so its content sits below the status bar.
        // Returning CONSUMED stops these insets from being passed on to the title bar's children.
        ViewCompat.setOnApplyWindowInsetsListener(currentView, (view, windowInsets) ->
        {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, insets.top, 0, 0);

            return WindowInsetsCompat.CONSUMED;
        });
        
        EditText et = (EditText) findViewById(R.id.edittext_ds_invite_email);
        et.addTextChangedListener(new TextWatcher()
        {
			@Override
			public void afterTextChanged(Editable s) 
			{
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Runs on every edit, so Next always reflects whether the field currently holds
				// any text.
				ActivityInvitePartner.this.enableDisableNext();
			}
        });
	}
	
	@Override
	protected void applySkin()
	{
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
        
        View mainView = findViewById(R.id.root);
        mainView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        
        this.setBackgroundById(R.id.layout_ds_invite_titlebar);
        this.setBackgroundById(R.id.button_ds_invite_back);
        this.setBackgroundById(R.id.button_ds_invite_next);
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
		// 2000 is the request code that onClickNext uses. A cancelled or failed result leaves this
		// screen open so the address can be edited.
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
	
	public void onClickNext(View v)
	{		
		Intent toActivityInvitePartnerPersonalization = new Intent(this, ActivityInvitePartnerPersonalization.class);
		TextView editText = (TextView) this.findViewById(R.id.edittext_ds_invite_email);
		// The text is forwarded exactly as typed, with no trimming or format check at this step.
		String partnerEmail = editText.getText().toString();
		toActivityInvitePartnerPersonalization.putExtra("partner_email", partnerEmail);
		startActivityForResult(toActivityInvitePartnerPersonalization, 2000);
	}
	
	private void enableDisableNext()
	{
		Button doneButton = (Button)findViewById(R.id.button_ds_invite_next);
		
		EditText editText = (EditText) this.findViewById(R.id.edittext_ds_invite_email);
		String email = editText.getText().toString();
		// Any non-empty text, even a single space, enables Next.
		if (email.length() > 0)
		{
			doneButton.setEnabled(true);
		}
		else
		{
			doneButton.setEnabled(false);
		}
	}
}
