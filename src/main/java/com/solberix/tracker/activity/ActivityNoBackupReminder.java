/*
 * Tells the user that their data has no backup and offers sign-up or log-in, through buttons or
 * through the bold keywords in the message. Each keyword gets a clickable span that posts its own
 * text to clickHandler: the first keyword opens sign-up and any other opens log-in. Both screens
 * are started with request code 8000 and the reminder flag. When a child returns RESULT_OK, this
 * screen closes. A result code of 8000 either offers restore, if the app holds no data, or closes
 * this screen.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Periods;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityNoBackupReminder extends SuperActivity {

	private TextView messageTextView;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_backup_reminder);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_no_backup_reminder_titlebar), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, systemBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		// The body is padded by the bottom system-bar inset, just as the title bar is padded by
		// the top inset.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_body), (v, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, 0, 0, systemBars.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		// Each keyword is later compiled as a regular expression, so it is matched as a pattern,
		// not as literal text.
		ArrayList<String> keyWords = new ArrayList<String>();
		keyWords.add(getString(R.string.first_launch_message_bold1));
		keyWords.add(getString(R.string.no_account_reminder_bold2));
		SpannableString boldString = boldTextWithChars(keyWords,
				getString(R.string.no_account_reminder_message));
		messageTextView = ((TextView) findViewById(R.id.textview_message1));
		messageTextView.setText(boldString);
		// LinkMovementMethod is needed for the keyword spans to receive taps.
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onResume(){
		super.onResume();
		applySkin();
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();

		setBackgroundById(R.id.layout_no_backup_reminder_titlebar);
		setBackgroundById(R.id.button_no_backup_reminder_cancel);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The restore screen is also started with 8000, so its OK result closes this screen
		// through this branch too.
		if (requestCode == 8000 && resultCode == Activity.RESULT_OK) {
			finish();
		} else if (requestCode == 8000 && resultCode == 8000) {
			// The choice is offered only when there are no periods, no pills and no notes. When
			// data already exists, this screen simply closes.
			if(isAppDataEmpty()){
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setMessage(getString(R.string.activity_backup_support_would_you_like));
				alertDialog.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ActivityNoBackupReminder.this, ActivityRestore.class);
						intent.putExtra("loaded_from_no_backup_reminder",true);
						startActivityForResult(intent, 8000);
						dialog.dismiss();
					}
				});
				alertDialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel goes to the home screen and closes the reminder.
						Intent intent = new Intent(ActivityNoBackupReminder.this, ActivityHome.class);
						startActivity(intent);
						dialog.dismiss();
						finish();
					}
				});
				alertDialog.create().show();
			} else {
				finish();
			}
		}
	}

	public void cancelClick(View view){
		onBackPressed();
	}

	public void performSignup(View view){
		doSignup();
	}

	public void performLogin(View view) {
		doLogin();
	}

	private void doSignup(){
		Intent intent = new Intent(this, ActivityNewAccount.class);
		intent.putExtra("loaded_from_no_backup_reminder",true);
		startActivityForResult(intent, 8000);
	}

	private void doLogin(){
		Intent intent = new Intent(this, ActivityLogIn.class);
		intent.putExtra("loaded_from_no_backup_reminder", true);
		startActivityForResult(intent, 8000);
	}

	/**
	 * Collects the bounds of each match as a flat list of start and end values, then adds
	 * clickable, bold and black spans to each pair. A keyword found at 10–16 and at 30–35 gives
	 * [10, 16, 30, 35], so two pairs. A null list returns null.
	 */
	private SpannableString boldTextWithChars(ArrayList<String> keywords, String inputText) {

		ArrayList<Integer> matchStartIndices = new ArrayList<Integer>();
		if (keywords != null) {
			for (String s : keywords) {
				Pattern pattern = Pattern.compile(s);
				Matcher matcher = pattern.matcher(inputText);
				while (matcher.find()) {
					int startIndex = matcher.start();
					int endIndex = matcher.end();
					matchStartIndices.add(startIndex);
					matchStartIndices.add(endIndex);
				}
			}
			SpannableString spannableString = new SpannableString(inputText);
			if (matchStartIndices.size() > 1) {
				for (int i = 0; i < matchStartIndices.size(); i = i + 2) {
					Integer matchStartIndex = matchStartIndices.get(i);
					Integer matchEndIndex = matchStartIndices.get(i + 1);
					spannableString = makeLinkClickable(spannableString,
							matchStartIndex, matchEndIndex,
							inputText.substring(matchStartIndex, matchEndIndex));
					spannableString.setSpan(new StyleSpan(Typeface.BOLD),
							matchStartIndex, matchEndIndex, 0);
					spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),
							matchStartIndex, matchEndIndex, 0);

				}
			}
			return spannableString;
		}
		return null;
	}

	private SpannableString makeLinkClickable(SpannableString spannableString,
											  final int matchStartIndex,
											  final int matchEndIndex,
											  final String matchString) {

		// Adds a span that posts matchString to clickHandler when tapped, with the underline
		// turned off so the keyword looks like plain bold text. A null input returns null.
		if(spannableString != null) {
			ClickableSpan clickableSpan = new ClickableSpan() {

				@Override
				public void onClick(View view) {
					Message msg = new Message();
					msg.obj = matchString;
					clickHandler.sendMessage(msg);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					ds.setUnderlineText(false);
				}
			};
			spannableString.setSpan(clickableSpan, matchStartIndex ,matchEndIndex, 0);

			return spannableString;
		}

		return null;
	}

	public static class ClickHandler extends Handler{
		private final WeakReference<ActivityNoBackupReminder> parentWeakReference;

		public ClickHandler(ActivityNoBackupReminder parent){
			parentWeakReference = new WeakReference<ActivityNoBackupReminder>(parent);
		}

		@Override
		public void handleMessage(Message msg){
			ActivityNoBackupReminder parentActivity = parentWeakReference.get();
			if (msg != null) {
				String loc = msg.obj.toString();
				// Compares with the first keyword, ignoring case. Any other text, such as the
				// second keyword, opens log-in.
				if (loc.equalsIgnoreCase(parentActivity.getString(R.string.first_launch_message_bold1))) {
					parentActivity.doSignup();
				} else {
					parentActivity.doLogin();
				}
			}
		}
	}

	/**
	 * Set when the object is built, so the spans created in onCreate can already post to it.
	 */
	ClickHandler clickHandler = new ClickHandler(this);

	/**
	 * True only when periods, pills and notes are all empty.
	 */
	private boolean isAppDataEmpty() {
		return (Periods.getAllPeriods().size() == 0)
				&& (ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPills().size() == 0)
				&& (ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPtnotes2().size() == 0);
	}

}
