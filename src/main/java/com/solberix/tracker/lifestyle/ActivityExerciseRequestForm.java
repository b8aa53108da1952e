/*
 * Form for requesting a new custom exercise: the user types a name and can add a MET value from
 * ActivityExerciseMetInput (request code 200). Submitting while logged out offers sign-in (request
 * code 10001). While logged in, it sends the request through WebServiceManager and registers it
 * under "requestCustomExercise" in LifestyleEngine's requests map. RequestHandler gets the reply,
 * closes the form on HTTP 200 or 201, shows an error dialog otherwise, and removes the request
 * from the map. onPause also removes it.
 */
package com.solberix.tracker.lifestyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.LifestyleEngine;
import com.solberix.tracker.utils.AlertDialogMaker;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.Map;

public class ActivityExerciseRequestForm extends SuperActivity {

	/**
	 * Mirrors the name field. Submit is clickable only while this is non-empty.
	 */
	private String exerciseName;
	/**
	 * Zero means no MET was given, and the field then shows the optional hint.
	 */
	private float metValue;
	/**
	 * Stays null until the MET screen returns, and is sent as it stands.
	 */
	private String metExplanation;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_request_form);

		// apply full-bleed to header bar
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_exercise_submit_titlebar), (v, insets) -> {
			Insets statusBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, statusBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		EditText nameText = (EditText)findViewById(R.id.edittext_exercise_name);
		nameText.addTextChangedListener(this.exerciseNameWatcher);
		
		this.metValue = 0.0f;
		this.exerciseName = "";

	}

	@Override
    public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
		// onActivityResult runs before onResume, so a MET value just returned is shown here.
		updateValues();
		enableDisableSubmitRequest();
	}
	
	@Override
	protected void onPause() {
		// Drops any pending request when the form leaves the foreground.
		WebServiceManager.removeServerRequest(LifestyleEngine.getInstance().getRequestsMap(), 
				"requestCustomExercise", true);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_exercise_submit_titlebar);
        setBackgroundById(R.id.button_exercise_submit_back);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
			this.metValue = data.getExtras().getFloat("met_value");
			this.metExplanation = data.getExtras().getString("met_explanation");
		} else if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
			enableDisableSubmitRequest();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void backClick(View v) {
		onBackPressed();
	}

	public void onClickMET(View v) {
		Intent anIntent = new Intent(this, ActivityExerciseMetInput.class);
		startActivityForResult(anIntent, 200);
	}

	public void onClickSubmitRequest(View v) {
		// Logged-out users get the sign-in prompt and no request is sent.
		if (!ApplicationPeriodTrackerLite.isUserLoggedInStatus())
			showShouldSignedIn();
		else
			requestCustomExercise(exerciseName, metValue, metExplanation);
	}

	private void updateValues() {
		TextView metValueText = (TextView)findViewById(R.id.textview_met_value);
		// For example, 3.5 shows as "3.5", and 0 shows the optional hint text.
		String mv = metValue > 0.0f ? Float.toString(metValue) : getString(R.string.texthint_optional);
		metValueText.setText(mv);
	}
	
	private void requestCustomExercise(String exerciseName, float met, String metExplanation)
	{
		// The reply arrives on requestHandler. Storing the request under its name lets onPause and
		// the handler remove it.
		NetworkRequest req = WebServiceManager.requestCustomExercise(exerciseName, met, metExplanation, requestHandler);		
		WebServiceManager.addServerRequest(LifestyleEngine.getInstance().getRequestsMap(), "requestCustomExercise", req);
	}
	
	private void processCorrectResponse(String requestName, String response) {
		// This is the only request name this form sends.
		if (requestName.equalsIgnoreCase("requestCustomExercise")) {
			finish();
		}
	}
	
	private void processErrorResponse() {
		AlertDialog aDialog = AlertDialogMaker.getNeutralCustomDialog(ActivityExerciseRequestForm.this, "", getString(R.string.activity_backup_custom_dialog_there_was), null);
		aDialog.show();
	}
	
	/**
	 * Static, and holds the activity only weakly, so a pending request does not keep a finished
	 * form alive.
	 */
	private static class RequestHandler extends Handler {
        WeakReference<ActivityExerciseRequestForm> refToActivity;
        public RequestHandler(ActivityExerciseRequestForm o) {
            this.refToActivity = new WeakReference<ActivityExerciseRequestForm>(o);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	ActivityExerciseRequestForm anActivity = refToActivity.get();
            // Cancelled requests are ignored. Otherwise msg.obj is read as a map with
            // "http_status", "request_name" and "input_stream".
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) return;
            Map<String, Object> responseInformation = (Map<String, Object>)msg.obj;
            
            int httpStatusCode = Integer.valueOf(responseInformation.get("http_status").toString());
            String requestName = String.valueOf(responseInformation.get("request_name"));
            String responseString = null;
            
            // Either 200 or 201 counts as success, and success closes the form.
            if (httpStatusCode == 200 || httpStatusCode == 201) {
                responseString = responseInformation.get("input_stream").toString();
                anActivity.processCorrectResponse(requestName, responseString);
            } else {
                anActivity.processErrorResponse();
            }
            // The request is removed from the map after both outcomes.
            WebServiceManager.removeServerRequest(LifestyleEngine.getInstance().getRequestsMap(), requestName, false);
        }
    };
    
    /**
     * Built during field initialisation, with this form as its target.
     */
    private final RequestHandler requestHandler = new RequestHandler(this);
	
	private void showShouldSignedIn() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.submit_login_message));		
		
		builder.setNegativeButton(getString(R.string.button_cancel), null);
		
		builder.setPositiveButton(getString(R.string.sign_in_text), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent anIntent = new Intent(ActivityExerciseRequestForm.this, ActivityLogIn.class);
						// Passed to the login screen, which returns through request code 10001.
						anIntent.putExtra("loaded_from_settings", true);
						startActivityForResult(anIntent, 10001);	
					} });
		builder.create().show();
	}
	
	private final TextWatcher exerciseNameWatcher = new TextWatcher(){
		@Override
		public void afterTextChanged(Editable s) {
			exerciseName = s.toString();
			enableDisableSubmitRequest();
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after){ }
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
	};
	
	private void enableDisableSubmitRequest() {
		// Submit is a text view: clickability and colour together mark it active (black) or
		// inactive (light gray).
		if (exerciseName.length() > 0) {
			findViewById(R.id.textview_submit_request).setClickable(true);
			((TextView)findViewById(R.id.textview_submit_request)).setTextColor(Color.BLACK);
		} else {
			findViewById(R.id.textview_submit_request).setClickable(false);
			((TextView)findViewById(R.id.textview_submit_request)).setTextColor(Color.LTGRAY);	
		}
	}
	
}
