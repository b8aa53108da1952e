/*
 * Runs a four-digit passcode screen in one of four modes taken from the launching Intent: choosing
 * a new code, confirming it, unlocking on explicit entry, and unlocking on resume. Digit taps
 * build the pin string and star the slots in pins, and the fourth digit schedules
 * validatePasscode, which relaunches this activity for confirmation, saves the code with a secret
 * question, or checks it against the stored passcode. Wrong entries raise a persisted failure
 * count that maps to growing lockouts, shown by a touch-swallowing overlay and a countdown. The
 * lockout end is judged by the local clock, or, once a stored reboot count reaches 5, by a time
 * fetched from the server through RequestHandler; onPause cancels both the timer and pending
 * requests.
 */
package com.solberix.tracker.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ActivitySetPasscode extends SuperActivity {

	/**
	 * Intent extra key that selects the mode; when it is absent, onCreate falls back to
	 * STATE_SET_FIRST.
	 */
	public static final String TAG_STATE = "state";
	public static final int STATE_SET_FIRST = 1;
	public static final int STATE_SET_SECOND = 2;
	public static final int STATE_ENTER = 3;
	public static final int STATE_RESUME = 4;
	
	private TextView enterPasscodeTextView;
	private TextView failedAttemptsTextView;
	private LinearLayout blockLayout;
	
	/**
	 * Digits typed so far; length counts them and doubles as the index into pins of the most
	 * recently starred slot.
	 */
	private String pin;
	private int length;
	private TextView[] pins;
	private int state;
	/**
	 * Intent extra that carries the first entry over to the confirmation screen.
	 */
	private final String TAG_PIN = "pin";
	
	/**
	 * In-flight server requests keyed by name, so onPause can cancel them and RequestHandler can
	 * drop finished ones.
	 */
	private Map<String, NetworkRequest> requestsMap;
	private final RequestHandler requestHandler = new RequestHandler(this);
	private CountDownTimer countDownTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_passcode);

        final View titlebar = findViewById(R.id.layout_set_passcode_titlebar);
        // The title bar gets top padding for the status bar and the numpad gets a bottom margin
        // for the navigation bar; returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(titlebar, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        final View numpad = findViewById(R.id.layout_numpad);
        ViewCompat.setOnApplyWindowInsetsListener(numpad, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            params.bottomMargin = bars.bottom;
            v.setLayoutParams(params);
            return WindowInsetsCompat.CONSUMED;
        });

		enterPasscodeTextView = (TextView) findViewById(R.id.textview_enter_passcode);
		failedAttemptsTextView = (TextView) findViewById(R.id.textview_failed_attempts);
		requestsMap = new HashMap<String, NetworkRequest>();
		blockLayout = (LinearLayout) findViewById(R.id.layout_block_view);
		// While the overlay is visible, returning true keeps taps from reaching the keypad beneath
		// it.
		blockLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// consume all touches while blocked
				return true;
			}
		});
		
		// Size 5 with slots 1 to 4 used, so the value of length after an increment names the slot
		// to star directly; index 0 stays null.
		pins = new TextView[5];
		pins[1] = (TextView) findViewById(R.id.passcode_1);
		pins[2] = (TextView) findViewById(R.id.passcode_2);
		pins[3] = (TextView) findViewById(R.id.passcode_3);
		pins[4] = (TextView) findViewById(R.id.passcode_4);
		state = getIntent().getIntExtra(TAG_STATE, STATE_SET_FIRST);

		pin = "";
		length = 0;
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		setBackgroundById(R.id.layout_set_passcode_titlebar);
		setBackgroundById(R.id.button_set_passcode_back);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		applySkin();
		
		// onResume runs on every return to the screen, so in the unlock modes the lockout is
		// re-evaluated each time; the back button is hidden and the reset button shown.
		if(state == STATE_RESUME || state == STATE_ENTER){
			((TextView) findViewById(R.id.textview_title)).setText(R.string.passcode_enter);
			findViewById(R.id.imagebutton_reset_password).setVisibility(View.VISIBLE);
			findViewById(R.id.button_set_passcode_back).setVisibility(View.GONE);
			checkForPasscodeDelay();
		}else{
			findViewById(R.id.button_set_passcode_back).setVisibility(View.VISIBLE);
			startEnterPasswordStatus();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		cancelCountDownTimer();
		WebServiceManager.cancelAllServerRequests(requestsMap);
	}
	
	@Override
	public void onBackPressed(){
		// In the unlock modes back is swallowed, so the lock cannot be dismissed that way.
		if(state != STATE_ENTER && state != STATE_RESUME){
			super.onBackPressed();
		}
	}
	
	public void backClick(View v){
		onBackPressed();
	}

	public void deleteNumClick(View view) {
		// For length 1 to 4 the last digit is dropped and its slot cleared before the decrement;
		// with length 3, pins[3] is cleared and length becomes 2. At 0 nothing happens.
		if (length > 0 && length < 5) {
			pin = pin.substring(0, pin.length() - 1);
			pins[length].setText("");
			length--;
		}
	}

	public void passcodeNumClick(View view) {
		// The digit comes from the tapped view's tag string.
		String input = (String) view.getTag();
		pin += input;
		length++;
		
		// Only lengths 1 to 4 have a slot to star.
		if (length < pins.length) {
			pins[length].setText("*");
			if(length == 4){
				// Posting with a 50 ms delay returns control to the UI first, so the fourth star
				// can be drawn before validation finishes the activity or opens a dialog.
				delayHandler.postDelayed(new Runnable() {			
					@Override
					public void run() {
						validatePasscode();
					}
				}, 50);
			}
		} 
	}

	/**
	 * Created during construction on the main thread, so posted runnables run on that thread.
	 */
	final Handler delayHandler = new Handler();
	
	private void validatePasscode() {
		// The first entry relaunches this activity in STATE_SET_SECOND with the pin attached, and
		// finishing this one keeps it off the back stack.
		if(state == STATE_SET_FIRST){
			Intent intent = new Intent(this, ActivitySetPasscode.class);
			intent.putExtra(TAG_STATE, STATE_SET_SECOND);
			intent.putExtra(TAG_PIN, pin);
			startActivity(intent);
			finish();
		}else if(state == STATE_SET_SECOND){
			String first = getIntent().getStringExtra(TAG_PIN);
			// On a match a secret-question dialog opens; protection is switched on with the pin
			// only when both question and answer are non-empty, and each empty field shows its own
			// info dialog.
			if(pin.equals(first)){
				Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_set_secret_question);
				dialog.setTitle(R.string.dialog_security_title);
		
				final EditText editQuestion = (EditText) dialog.findViewById(R.id.dialog_edit_security_question);
				final EditText editAnswer = (EditText) dialog.findViewById(R.id.dialog_edit_security_answer);
				final Button okButton = (Button) dialog.findViewById(R.id.button_ok);
				Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
		
				okButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						boolean valid = true;
						String question = editQuestion.getText().toString();
						if(question.equals("")){
							valid = false;
							getDialogNeutral(getString(R.string.info), getString(R.string.please_enter_question), 
									getString(R.string.button_ok), null).show();
						}
						
						String answer = editAnswer.getText().toString();
						if(answer.equals("")){
							valid = false;
							getDialogNeutral(getString(R.string.info), getString(R.string.please_enter_answer  ), 
									getString(R.string.button_ok), null).show();
						}
			
						if (valid) {
							ApplicationPeriodTrackerLite.setSecretQuestion(question);
							ApplicationPeriodTrackerLite.setSecretAnswer(answer);
							
							ApplicationPeriodTrackerLite.setPasswordProtect(true, pin);
							dialog.dismiss();
							ApplicationPeriodTrackerLite.setAppPaused(System.currentTimeMillis());
							finish();		//back to home screen or where we were before when turn on passcode
						}
					}
				});
				
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				dialog.show();
			}else{
				// On a mismatch, the dialog's OK button restarts the flow from the first entry.
				showDoesNotMatchPasscodeDialog();
			}
		}else if(state == STATE_ENTER){
			String passcode = ApplicationPeriodTrackerLite.getPasscode();
			// A wrong code counts as a failure; a right one clears all lockout state and returns
			// result 1222 to the caller before finishing.
			if(!pin.equals(passcode)){
				processErrorAttempts();
			}else{
				// correct password
				processCorrectAttempt();
				setResult(1222);
				finish();
			}
		}else if(state == STATE_RESUME){
			String passcode = ApplicationPeriodTrackerLite.getPasscode();
			if(!pin.equals(passcode)){
				processErrorAttempts();
			}else{
				// Resume unlock also refreshes the pause timestamp but sets no result code.
				ApplicationPeriodTrackerLite.setAppPaused(System.currentTimeMillis());
				processCorrectAttempt();
				finish();
			}
		}
	}
	
	/**
	 * Resets the typed pin and blanks star slots 1 to 4.
	 */
	public void clearNums(){
		pin = "";
		length = 0;
		for(int i = 1 ; i < 5 ; i++){
			pins[i].setText("");
		}
	}
	
	/**
	 * Shows the stored secret question. An empty answer gives an info dialog, a wrong one closes
	 * the dialog and shows an error, and a right one turns protection off with an empty pin,
	 * clears lockout state and opens ActivityHome.
	 */
	public void resetPassword(View v){
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_reset_password);
		dialog.setTitle(R.string.dialog_reset_password_title);

		final EditText editAnswer = (EditText) dialog.findViewById(R.id.dialog_edit_security_answer);
		Button resetButton = (Button) dialog.findViewById(R.id.button_reset);
		Button cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
		TextView textQuestion = (TextView) dialog.findViewById(R.id.dialog_text_question);
		textQuestion.setText(ApplicationPeriodTrackerLite.getSecretQuestion());

		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String answer = editAnswer.getText().toString();
				if(answer.equals("")){
					getDialogNeutral(getString(R.string.info), getString(R.string.please_enter_answer), 
							getString(R.string.button_ok), null).show();
				}else if(!ApplicationPeriodTrackerLite.checkQuestion(answer)){
					dialog.dismiss();
					showAnswerNoMatchDialog();
				}else{
					ApplicationPeriodTrackerLite.setPasswordProtect(false, "");
					dialog.dismiss();
					processCorrectAttempt();
					Intent intent = new Intent(ActivitySetPasscode.this, ActivityHome.class);
					startActivity(intent);
					finish();		//back home screen
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Locked view: overlay on, try-again text for the given minutes, and the stored failure count.
	 */
	private void startDelayStatus(int delayInMinute){
		showBlockingView(true);
		showTryAgainMessage(delayInMinute);
		showHideFailedAttempt(ApplicationPeriodTrackerLite.getPasscodeAttempsNumber());
	}
	
	/**
	 * Ready-to-enter view; passing 0 hides the failure count.
	 */
	private void startEnterPasswordStatus(){
		showBlockingView(false);
		showEnterPasscode();
		showHideFailedAttempt(0);
	}
	
	/**
	 * A count of 1 uses the singular text, more than 1 the plural text with the count, and 0 or
	 * less hides the view.
	 */
	private void showHideFailedAttempt(int numberFailedAttempts){
		if(numberFailedAttempts > 0){
			if(numberFailedAttempts == 1){
				failedAttemptsTextView.setText(getString(R.string.passcode_delay_failed_attempt));
			}else{
				failedAttemptsTextView.setText(getString(R.string.passcode_delay_failed_attempts, numberFailedAttempts));
			}
			failedAttemptsTextView.setVisibility(View.VISIBLE);
		}else{
			failedAttemptsTextView.setVisibility(View.GONE);
		}
	}
	
	private void showBlockingView(boolean active){
		if(active) blockLayout.setVisibility(View.VISIBLE);
		else blockLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 0 or 1 minute gives the one-minute text, up to 60 gives minutes, and above 60 rounds up to
	 * whole hours: 720 gives 12 hours, while 61 is 1 hour 1 minute and gives 2.
	 */
	private void showTryAgainMessage(int delayInMinute){
		String message = null;
		if(delayInMinute == 1 || delayInMinute == 0){
			message = getString(R.string.passcode_try_again_1_minute);
		}else if(delayInMinute <= 60){
			message = getString(R.string.passcode_try_again_in_minutes, delayInMinute);
		}else{
			int hours = delayInMinute / 60;
			int minutes = delayInMinute % 60;
			if(minutes > 0) hours++;
			message = getString(R.string.passcode_try_again_in_hours, hours);
		}
		enterPasscodeTextView.setText(message);
	}

	private void showEnterPasscode(){
		enterPasscodeTextView.setText(R.string.passcode_enter);
	}

	private void showAnswerNoMatchDialog(){
		getDialogNeutral(getString(R.string.error), getString(R.string.answer_no_match), 
				getString(R.string.button_ok), null).show();
	}
	
	private void showDoesNotMatchPasscodeDialog(){
		getDialogNeutral(getString(R.string.error), getString(R.string.passcode_no_match), 
				getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadActivityToReEnterPasscode();
			}
		}).show();
	}

	/**
	 * Opens a fresh first-entry screen and finishes this one.
	 */
	private void loadActivityToReEnterPasscode(){
		Intent intent = new Intent(this, ActivitySetPasscode.class);
		intent.putExtra(TAG_STATE, STATE_SET_FIRST);
		intent.putExtra(TAG_PIN, pin);
		startActivity(intent);
		finish();
	}
	
	private void checkForPasscodeDelay(){
		// In server-time mode, a connection triggers an asynchronous fetch whose result reaches
		// processDelayForToday through RequestHandler. Offline, the full delay for the current
		// count is shown and no countdown starts.
		if(isCurrentDateFromServer()){
			if(ApplicationPeriodTrackerLite.hasInternetConnection()){
				getCurrentDateFromS3();
			}else{
				int delayInMinute = getDelayInMinute();
				startDelayStatus(delayInMinute);
			}
		}else{
			Calendar today = Calendar.getInstance();
			processDelayForToday(today);
		}
	}
	
	/**
	 * With no stored end time there is no lockout and the entry view appears. An exact_time
	 * lockout shows the remaining minutes and runs a countdown. An elapse_time lockout shows the
	 * full delay for the count with no timer.
	 */
	private void processDelayForToday(Calendar currentTime){
		Pair<String, Boolean> delayResultVsType = null;
		Calendar endDelay = ApplicationPeriodTrackerLite.getPasscodeDelayTimeEnd();
		if(endDelay != null){
			delayResultVsType = isPasswordStillHasDelay(currentTime, endDelay);
		}
		boolean stillHasDelay = false;
		String delayType = "";
		if(delayResultVsType != null){
			delayType = delayResultVsType.first;
			stillHasDelay = delayResultVsType.second;
		}
		if(stillHasDelay){
			if(delayType.equalsIgnoreCase("exact_time")){
				long remainingTimeInMS = getDelayRemaining(currentTime, endDelay);
				// The cast applies before the division, and 720 minutes is 43,200,000 ms, within
				// int range; 150,000 ms truncates to 2 minutes.
				int delayInMinute = (int) remainingTimeInMS / (1000 * 60);
				startDelayStatus(delayInMinute);
				activateCountDownTimer(currentTime, endDelay);
				
			}else{
				int delayInMinute = getDelayInMinute();
				startDelayStatus(delayInMinute);
			}
		}else{
			startEnterPasswordStatus();
		}
	}
	
	private boolean isCurrentDateFromServer(){
		// True once the stored reboot count reaches 5.
		return ApplicationPeriodTrackerLite.getRealElapsedTimeIsRebootedCount() >= 5;
	}
	
	/**
	 * The reply arrives in RequestHandler under the name getS3ServerTime; registering it lets
	 * onPause cancel it.
	 */
	private void getCurrentDateFromS3(){
		NetworkRequest networkRequest = WebServiceManager.getS3ServerTime(requestHandler, "getS3ServerTime");
		WebServiceManager.addServerRequest(requestsMap, "getS3ServerTime", networkRequest);		
	}

	/**
	 * Returns the lockout type and whether it still holds. A current time before the end gives
	 * exact_time. Otherwise the stored elapsed-realtime stamp catches a wall clock moved forward:
	 * with count 8 (15 minutes) and only 5 real minutes passed, the result is elapse_time and
	 * still locked.
	 */
	private Pair<String, Boolean> isPasswordStillHasDelay(Calendar currentTime, Calendar endDelay){
		boolean result = false;
		String type = "exact_time";
		int delayInMinutes = getDelayInMinute();
		if(currentTime.before(endDelay)){
			type = "exact_time";
			result = true;
		}else{
			// check by elapsed time
			long realElapsedTimeForPasscodeDelay = ApplicationPeriodTrackerLite.getRealElapsedTimeForPasscodeDelay();
			long timePasscodeDelayEnd = SystemClock.elapsedRealtime() - realElapsedTimeForPasscodeDelay;
			// A negative difference means the elapsed clock restarted, that is, the device
			// rebooted; at 10 or more failures the reboot is recorded, and the result stays
			// unlocked.
			if(timePasscodeDelayEnd < 0){
				// device was rebooted
				if(ApplicationPeriodTrackerLite.getPasscodeAttempsNumber() >= 10){
					ApplicationPeriodTrackerLite.setRebootedRealElapsedTime();
				}
			}else{
				// 720 minutes is 43,200,000 ms, which fits in int.
				if(timePasscodeDelayEnd < delayInMinutes * 1000 * 60){
					type = "elapse_time";
					result = true;
				}
			}
		}
		return new Pair<String, Boolean>(type, result);
	}
	
	/**
	 * Maps the failure count to minutes: below 6 gives 0, 6 gives 1, 7 gives 5, 8 gives 15, 9
	 * gives 60, and 10 or more gives 720.
	 */
	private int getDelayInMinute(){
		int delayInMinute = 0;
		int numberAttemps = ApplicationPeriodTrackerLite.getPasscodeAttempsNumber();
		if(numberAttemps == 6){
			delayInMinute = 1;
		}else if(numberAttemps == 7){
			delayInMinute = 5;
		}else if(numberAttemps == 8){
			delayInMinute = 15;
		}else if(numberAttemps == 9){
			delayInMinute = 60;	
		}else if(numberAttemps >= 10){
			delayInMinute = 60 * 12;
		}
		return delayInMinute;
	}
	
	/**
	 * A null argument yields 0, which activateCountDownTimer treats as nothing to count.
	 */
	private long getDelayRemaining(Calendar currentTime, Calendar endDelay){
		long miliSecond = 0;
		if(currentTime != null && endDelay != null){
			miliSecond = endDelay.getTimeInMillis() - currentTime.getTimeInMillis();
		}
		return miliSecond;
	}
	
	/**
	 * Ticks every second; on finish it drops the field and returns to the entry view. Nothing
	 * starts unless time remains.
	 */
	private void activateCountDownTimer(Calendar currentTime, Calendar endDelay){
		final long remainingTimeInMS = getDelayRemaining(currentTime, endDelay);
		if(remainingTimeInMS > 0){
			countDownTimer = new CountDownTimer(remainingTimeInMS, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					// The message is redrawn on every tick with the remaining whole minutes.
					if(millisUntilFinished > 0){
						// For example, 119,000 ms left truncates to 1 and shows the one-minute
						// text.
						showTryAgainMessage((int) (millisUntilFinished / (60 * 1000)));
					}
				}
				
				@Override
				public void onFinish() {
					countDownTimer = null;
					startEnterPasswordStatus();
				}
			}.start();
		}
	}
	
	/**
	 * Called from onPause; onResume runs checkForPasscodeDelay again, which restarts the countdown
	 * if the lockout still holds.
	 */
	private void cancelCountDownTimer(){
		if(countDownTimer != null){
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
	
	/**
	 * Raises the stored failure count; count 5 becomes 6, which gives a 1-minute delay. The end is
	 * stored both as a wall-clock time and as an elapsed-realtime stamp so isPasswordStillHasDelay
	 * can check both. Below 6 failures only the count is shown, and the typed digits are cleared
	 * in either case.
	 */
	private void processErrorAttempts(){
		int numberOfAttemptsToOpen = ApplicationPeriodTrackerLite.getPasscodeAttempsNumber();
		int delayForNextTry = numberOfAttemptsToOpen + 1;
		ApplicationPeriodTrackerLite.setFailedAttemptsToOpenPasscode(delayForNextTry);
		int delayInMinute = getDelayInMinute();
		if(delayInMinute > 0){
			Calendar currentTime = Calendar.getInstance();
			// endDelay and currentTime are the same object, so add moves both.
			Calendar endDelay = currentTime;
			endDelay.add(Calendar.MINUTE, delayInMinute);
			ApplicationPeriodTrackerLite.setPasscodeDelayTimeEnd(endDelay);
			ApplicationPeriodTrackerLite.setRealElapsedTimeForPasscodeDelay(SystemClock.elapsedRealtime());
			startDelayStatus(delayInMinute);
			// The countdown is measured from a fresh current time to the stored end.
			activateCountDownTimer(Calendar.getInstance(), endDelay);
		}else{
			showHideFailedAttempt(delayForNextTry);
		}
		clearNums();
	}
	
	/**
	 * Clears the end time, failure count and reboot count, which also leaves server-time mode.
	 */
	private void processCorrectAttempt(){
		ApplicationPeriodTrackerLite.setClearPasscodeDelayTimeEnd();
		ApplicationPeriodTrackerLite.setClearFailedAttempToOpenPasscode();
		ApplicationPeriodTrackerLite.setClearRealElapsedTimeIsRebooted();
	}
	
	/**
	 * A null body is handled as a failed request; a body that fails to parse into a Date leaves
	 * the screen as it is.
	 */
	private void processCorrectResponse(String requestName, String response){
		DisplayLogger.instance().debugLog(false, "***** ActivitySetPasscode", "processCorrectResponse->"+requestName);
		DisplayLogger.instance().debugLog(true, "***** ActivitySetPasscode", "processCorrectResponse->"+response);
		if(requestName.equalsIgnoreCase("getS3ServerTime")){
			if(response != null){
				Date currentTimeES = WebServiceManager.convertServerStringTimeToDate(response);
				if(currentTimeES != null){
					Calendar currentTime = Calendar.getInstance();
					currentTime.setTime(currentTimeES);
					processDelayForToday(currentTime);
				}
			}else{
				processErrorResponse(requestName);
			}
		}
	}
	
	/**
	 * When the server request fails, the full delay for the current count is shown without a
	 * timer.
	 */
	private void processErrorResponse(String requestName){
		DisplayLogger.instance().debugLog(true, "***** ActivitySetPasscode", "processErrorResponse->"+requestName);
		if(requestName.equalsIgnoreCase("getS3ServerTime")){
			int delayInMinute = getDelayInMinute();
			startDelayStatus(delayInMinute);
		}
	}
	
	/**
	 * Static with a weak reference, so queued messages do not hold a finished activity.
	 */
	private static class RequestHandler extends Handler{
		WeakReference<ActivitySetPasscode> parentWeakReference;
		
		public RequestHandler(ActivitySetPasscode parentWeak){
			parentWeakReference = new WeakReference<ActivitySetPasscode>(parentWeak);
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			ActivitySetPasscode parent = parentWeakReference.get();
			// Requests cancelled in onPause arrive here and are ignored.
			if(msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED){
				DisplayLogger.instance().debugLog(true, "***** Partner Engine", "request has been cancelled->");
				return;
			}
			
			Map<String, Object> outputMap = (Map<String, Object>) msg.obj;
			// The result map carries http_status, request_name and input_stream; 200 or 201 counts
			// as success, and the request entry is removed from requestsMap afterwards.
			int status = Integer.valueOf(outputMap.get("http_status").toString());
			String requestName = String.valueOf(outputMap.get("request_name"));
			if(status == 200 || status == 201){
				parent.processCorrectResponse(requestName, outputMap.get("input_stream").toString());
			}else{
				parent.processErrorResponse(requestName);
			}
			WebServiceManager.removeServerRequest(parent.requestsMap, "getS3ServerTime", false);
		}
	}
}
