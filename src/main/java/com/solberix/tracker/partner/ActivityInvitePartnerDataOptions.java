/*
 * Final step of the partner invite flow: it shows a checklist of data categories that can be
 * shared, then sends a createInvitation request. The request is built from the partner e-mail,
 * partner name and own name received as extras, plus the chosen categories. The request is tracked
 * in requestsMap under "createInvitation" through PartnerWebServiceEngine. RequestHandler receives
 * the HTTP outcome, routes it to processCorrectResponse or processErrorResponse, and then removes
 * the entry. onPause cancels the tracked requests and remembers whether an invitation was in
 * flight, so that onResume can send it again. On success the activity finishes with RESULT_OK,
 * which the earlier screens pass back in turn.
 */
package com.solberix.tracker.partner;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInvitePartnerDataOptions extends SuperActivity
{
	
	private static final String TAG = "DataOptions";
	private LinearLayout container;
    private View loadingView;
    
    /**
     * Labels of the eight categories. A label's index is also its index in selectedOptionsIndexes
     * and the tag of its row view.
     */
    private ArrayList<String> dataOptions;
    /**
     * Selection flags parallel to dataOptions. Its length must equal dataOptions.size(), because
     * invitePartner indexes both with the same loop.
     */
    private boolean[] selectedOptionsIndexes;
    
    private String inviteParamPartnerEmail;
    private String inviteParamPartnerName;
    private String inviteParamYourName;
    
    /**
     * Comma-joined labels sent with the invitation. It is kept so that processCorrectResponse can
     * pass the very same value to hasInvitedPartner.
     */
    private String chosenDataTypesString;
    
    /**
     * Pending requests keyed by request name. "createInvitation" is the only key this activity
     * adds.
     */
    private Map<String, NetworkRequest> requestsMap;
    /**
     * Set by onPause when an invitation was still tracked at that moment; read and cleared by
     * onResume.
     */
    private boolean invitePendingOnPause = false;
    private final RequestHandler requestHandler = new RequestHandler(this);
    
    /**
     * Delivers network replies on the handler's thread. It holds the activity only through a
     * WeakReference, so the handler does not keep the activity reachable.
     */
    private static class RequestHandler extends Handler 
	{
        WeakReference<ActivityInvitePartnerDataOptions> parentReference;

        public RequestHandler(ActivityInvitePartnerDataOptions me) 
        {
        	this.parentReference = new WeakReference<>(me);
        }

        @Override
        public void handleMessage(Message message) 
        {
            if (message != null) 
            {
                // A cancelled request produces no callback and no map removal here.
                if (message.what != GeneralHttpClient.REQUEST_CANCELLED) 
                {
                    // The message object is read as a map with "http_status", "request_name" and
                    // an optional "input_stream" entry. That entry's toString() becomes the
                    // response text, or the text stays null when the entry is absent.
                    Map<String, Object> responseObject = (Map<String, Object>) message.obj;
                    int httpStatus = Integer.valueOf(responseObject.get("http_status").toString());
                    String requestName = String.valueOf(responseObject.get("request_name"));
                    String responseStr = null;

                    Object obj = responseObject.get("input_stream");

                    if (obj != null) 
                    {
                        responseStr = obj.toString();
                    }
                    
                    // Only 200 and 201 count as success. Any other status, for example 409, goes
                    // to processErrorResponse along with its body.
                    if ((httpStatus == 200) || (httpStatus == 201)) 
                    {
                    	this.parentReference.get().processCorrectResponse(responseStr, requestName);
                    } 
                    else 
                    {
                    	this.parentReference.get().processErrorResponse(responseStr, requestName);
                    }
                    
                    // The entry is removed after either branch has run.
                    PartnerWebServiceEngine partnerWSEngine = PartnerWebServiceEngine.getInstance();
                    partnerWSEngine.removeServerRequest(this.parentReference.get().requestsMap, requestName, false);
                }
            }
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datashare_details);
        
        View currentView = findViewById(R.id.layout_ds_details_titlebar);
        ViewCompat.setOnApplyWindowInsetsListener(currentView, (view, windowInsets) ->
        {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0, insets.top, 0, 0);

            return WindowInsetsCompat.CONSUMED;
        });
        
        container = (LinearLayout) findViewById(R.id.layout_options_container);
        this.loadingView = findViewById(R.id.layout_loading);
        
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) 
        {
        	this.inviteParamPartnerEmail = bundle.getString("partner_email");
        	this.inviteParamPartnerName = bundle.getString("partner_name");
        	this.inviteParamYourName = bundle.getString("your_name");
        }
        
        dataOptions = new ArrayList<String>();
        
        // This order fixes the indexes used by selectedOptionsIndexes and the row tags. It also
        // fixes the order of labels in chosenDataTypesString.
        dataOptions.add(getString(R.string.activity_calendar_period));   //idx-0
        dataOptions.add(getString(R.string.advanced_fertility_text));    //idx-1
        dataOptions.add(getString(R.string.intimacy_text));              //idx-2
        dataOptions.add(getString(R.string.text_symptoms) + "/" + getString(R.string.text_moods));//idx-3
        dataOptions.add(getString(R.string.text_weight));                //idx-4
        dataOptions.add(getString(R.string.activity_others_pills));      //idx-5
        dataOptions.add(getString(R.string.lifestyle_text));             //idx-6
        dataOptions.add(getString(R.string.notes_text));                 //idx-7
        
        // Every category starts selected except notes at index 7.
        selectedOptionsIndexes = new boolean[8];
        selectedOptionsIndexes[0] = true;
        selectedOptionsIndexes[1] = true;
        selectedOptionsIndexes[2] = true;
        selectedOptionsIndexes[3] = true;
        selectedOptionsIndexes[4] = true;
        selectedOptionsIndexes[5] = true;
        selectedOptionsIndexes[6] = true;
        selectedOptionsIndexes[7] = false;
        
        this.requestsMap = new HashMap<>();
	}
	
	@Override
	protected void applySkin()
	{
		this.skinName = ApplicationPeriodTrackerLite.getSkin();
        
        View mainView = findViewById(R.id.root);
        mainView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        
        this.setBackgroundById(R.id.layout_ds_details_titlebar);
        this.setBackgroundById(R.id.button_ds_details_back);
        this.setBackgroundById(R.id.button_ds_details_done);
	}
	
	@Override
    protected void onResume() 
	{
        super.onResume();        
        applySkin();
        
        // Done depends only on selectedOptionsIndexes, so it can be set before the rows exist.
        enableDisableDone();
        
        showDuringInviteUI();
        
        // Called on each resume. Rows are inflated only on the first pass; later passes only
        // redraw the checkmarks from the stored flags.
        fillUpOptions();
        
        // An invitation cancelled by onPause is sent again.
        if (invitePendingOnPause)
        {
        	invitePendingOnPause = false;
        	invitePartner();
        }
    }
	
	@Override
    protected void onPause() 
	{
        super.onPause();
        
        PartnerWebServiceEngine partnerWS = PartnerWebServiceEngine.getInstance();
        // Read before cancelAllServerRequests runs, so the flag reflects whether the invitation
        // was pending when the screen paused.
        invitePendingOnPause = requestsMap.containsKey("createInvitation");
        partnerWS.cancelAllServerRequests(requestsMap);
    }
    
	public void onClickDone(View v)
	{
		invitePartner();
	}
	
	public void onClickBack(View v)
	{
		onBackPressed();
	}
	
	private void showDuringInviteUI()
	{
		View pendingView = findViewById(R.id.layout_ds_details_pending);
		pendingView.setVisibility(View.GONE);
		
		View activeView = findViewById(R.id.layout_ds_details_active);
		activeView.setVisibility(View.GONE);
		
		Button backButton = (Button)findViewById(R.id.button_ds_details_done);
		backButton.setVisibility(View.VISIBLE);
	}
	
	private void fillUpOptions()
	{
		String option;
		View optionView;
		
		// each option row is followed by a separator, so rows sit at every second child
		for (int i=0, j=0; ((container != null) && (i < dataOptions.size())); i++, j+=2)
		{
			// Row i sits at child 2*i; for example, row 3 is child 6.
			optionView = container.getChildAt(j);
			// A null child means this row has not been built yet. Once it exists, the code skips
			// straight to refreshing its checkmark.
			if (optionView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(ActivityInvitePartnerDataOptions.this);
				
				optionView = (View)inflater.inflate(R.layout.list_item_generic_checkmark, null);
				// The tag stores the row index, which the click listener and selectDeselectOption
				// read back.
				optionView.setTag(i);
				
				option = dataOptions.get(i);
				
				TextView optionTextView = (TextView)optionView.findViewById(R.id.textview_generic_name_bold);
				optionTextView.setText(option);
				optionTextView.setTypeface(null, Typeface.NORMAL);
				
				RelativeLayout.LayoutParams optionTextLP = (RelativeLayout.LayoutParams)optionTextView.getLayoutParams();
				// Density is scaled before truncating to int, so at density 1.5 the margin is 30
				// px.
				optionTextLP.leftMargin = (int)(CommonUtils.getDensity() * 20);
				
				DisplayLogger.instance().debugLog(true, TAG, "position->" + i);
				
				optionView.setOnClickListener(
					new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							int position = Integer.valueOf(v.getTag().toString());
							
							// Clicks on index 0, the period category, are ignored, so it stays
							// selected. Because of this, enableDisableDone always finds at least
							// one flag set.
							if (position > 0)
							{
								// The stored flag is flipped before the redraw, so
								// selectDeselectOption reads the new value.
								saveSelectDeselectOption(position);
								selectDeselectOption(v);
								
								enableDisableDone();
							}
						}
					}
				);
				container.addView(optionView);
				// No separator follows the last row. With eight labels the container holds 15
				// children: rows at even indexes 0 to 14 and separators between them.
				if (i < (this.dataOptions.size()-1))
				{
					View separatorView = inflater.inflate(R.layout.separator_line_lightgray, null);
					container.addView(separatorView);
				}
			}
			selectDeselectOption(optionView);
		}
	}
	
	private boolean isOptionSelected(int position)
	{
		boolean isSelected = selectedOptionsIndexes[position];
		return isSelected;
	}
	
	/**
	 * Shows or hides the checkmark image of the given row according to the flag at the index
	 * stored in its tag. A null view is ignored.
	 */
	private void selectDeselectOption(View v)
	{
		if (v != null)
		{
			int position = Integer.valueOf(v.getTag().toString());
			boolean isSelected = isOptionSelected(position);
			ImageView iv = (ImageView)v.findViewById(R.id.imageview_selected_item);
			if (isSelected)
			{
				iv.setVisibility(View.VISIBLE);
			}
			else
			{
				iv.setVisibility(View.GONE);
			}
		}
	}
	
	private void saveSelectDeselectOption(int position)
	{
		boolean currentValue = selectedOptionsIndexes[position];
		boolean changedValue = !currentValue;
		selectedOptionsIndexes[position] = changedValue;
	}
	
	/**
	 * Enables Done when at least one category flag is set; the scan stops at the first true flag.
	 */
	private void enableDisableDone()
	{
		Button doneButton = (Button)findViewById(R.id.button_ds_details_done);
		boolean isOneSelected = false;
		for (boolean item : selectedOptionsIndexes)
		{
			if (item == true)
			{
				isOneSelected = true;
				break;
			}
		}
		
		if (isOneSelected)
		{
			doneButton.setEnabled(true);
		}
		else
		{
			doneButton.setEnabled(false);
		}
	}
	
	/**
	 * Shows the loading overlay, joins the selected labels in list order with commas, and hands a
	 * createInvitation request to the engine. With the default flags, the string holds the seven
	 * labels that come before notes.
	 */
	private void invitePartner()
	{
		this.loadingView.setVisibility(View.VISIBLE);
		
		String option;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i < dataOptions.size(); i++)
		{
			option = dataOptions.get(i);
			if (selectedOptionsIndexes[i] == true)
			{
				sb.append(option);
				sb.append(",");
			}
		}
		//remove the last ,
		if (sb.length() > 0)
		{
			// Drops the trailing comma. The length check prevents deleteCharAt(-1) when nothing
			// was appended.
			sb.deleteCharAt(sb.length()-1);
		}
		
		this.chosenDataTypesString = sb.toString();
		
		PartnerWebServiceEngine partnerWSEngine = PartnerWebServiceEngine.getInstance();
		NetworkRequest networkRequest = PartnerWebServiceManager.createInvitation(this.inviteParamPartnerName, this.inviteParamPartnerEmail, this.inviteParamYourName, chosenDataTypesString, requestHandler);
		// It is registered under "createInvitation", the key that onPause checks to decide whether
		// to resend.
		partnerWSEngine.addServerRequest(this.requestsMap, "createInvitation", networkRequest);
	}
	
	private void processCorrectResponse(String responseStr, String requestName)
    {
		// The overlay is hidden for any request name, even one this method does not handle.
		loadingView.setVisibility(View.GONE);
		
        if (requestName.equalsIgnoreCase("createInvitation"))
        {
        	try
        	{
        		JSONObject responseJsonObject = new JSONObject(responseStr);
        		
        		PartnerWebServiceEngine partnerWSEngine = PartnerWebServiceEngine.getInstance();
        		// Records the invitation with the server's companion_info text and the same
        		// category string that was sent. optString yields an empty string when the field
        		// is absent.
        		partnerWSEngine.hasInvitedPartner(responseJsonObject.optString("companion_info"), this.chosenDataTypesString);
        		if (UserAccountEngine.userInfo != null)
    			{
    				UserAccountEngine.userInfo.setCompanionName(this.inviteParamYourName);
    			}
        		
            	// The upload and finish run only after the invitation and companion name are
            	// stored. RESULT_OK then lets ActivityInvitePartnerPersonalization and
            	// ActivityInvitePartner finish in turn.
            	PartnerWebServiceEngine.getInstance().uploadCompanionData();
            	setResult(RESULT_OK, this.getIntent());
            	finish();
        	}
        	catch (JSONException ex)
        	{
        		ex.printStackTrace();
        		// A success body that is not valid JSON is reported as a failure with no body,
        		// which ends in the generic alert.
        		processErrorResponse(null, requestName);
        	}
        } 
    }
	
	private void processErrorResponse(String responseStr, String requestName)
	{
		DisplayLogger.instance().debugLog(true, "**** ActivityInvitePartnerDataOptions", "processErrorResponse->response=" + responseStr);
		loadingView.setVisibility(View.GONE);
		
		String title = getString(R.string.error);
		
		if (requestName.equalsIgnoreCase("createInvitation"))
        {
			try
			{
				// a missing body is parsed as empty so it ends in the generic error alert
				JSONObject jsonObject = new JSONObject(responseStr == null ? "" : responseStr);
				// Expects a body shaped like {"error":{"code":N}}. A missing error object or code
				// throws JSONException and shows the generic alert, with no code in the title.
				JSONObject jsonObjectError = jsonObject.getJSONObject("error");
				int code = jsonObjectError.getInt("code");
				// These three codes raise specific alerts; any other code raises the generic
				// alert.
				if (code == -1002)
				{
					// The invited address is placed in front of the message text.
					String message = this.inviteParamPartnerEmail + " " + getString(R.string.settings_datashare_invite_has_account_error_message);
					showFailureAlertWithTitleAndMessage(title, message);
				}
				else if (code == -1001)
				{
					String message = getString(R.string.partner_invalid_email_error);
					showFailureAlertWithTitleAndMessage(title, message);
				}
				else if (code == -1003)
				{
					String message = getString(R.string.activity_backup_custom_dialog_there_was);
					// The title is followed by the code in parentheses, for example title(-1003).
					showFailureAlertWithTitleAndMessage(title + "(" + code + ")", message);
				}
				else
				{
					String message = getString(R.string.activity_backup_custom_dialog_there_was);
					showFailureAlertWithTitleAndMessage(title + "(" + code + ")", message);
				}
			}
			catch (JSONException ex)
			{
				ex.printStackTrace();
				String message = getString(R.string.activity_backup_custom_dialog_there_was);
				showFailureAlertWithTitleAndMessage(title, message);
			}
        }
	}
}
