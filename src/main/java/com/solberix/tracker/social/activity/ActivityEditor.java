/*
 * Save sends the edited text through send, and the server's reply goes to sent, which returns it
 * to the caller and closes the screen. A failure shows a dialog and keeps the screen open for
 * another try. A subclass reuses the screen by overriding those two steps, as ActivityReportAbuse
 * does. A request still running is cancelled on pause.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

import java.io.UnsupportedEncodingException;

/**
 * Edits the text ("content") of a post ("item_id", in the group "parent_id"). Once the server has
 * it, the edited SocialPost goes back as "result" with result code 1100, along with the caller's
 * "item_type". ActivityReportAbuse sends its text the same way.
 */
public class ActivityEditor extends SuperActivity {

	private PerformNetworkRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editor);
		((EditText) findViewById(R.id.edittext_editor)).setText(getIntent().getStringExtra("content"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (request != null) {
			request.cancel(true);
		}
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		setBackgroundById(R.id.layout_editor_titlebar);
		setBackgroundById(R.id.button_editor_back);
		setBackgroundById(R.id.button_editor_save);
	}

	public void backClick(View v) {
		onBackPressed();
	}

	public void saveClick(View v) {
		String content = ((EditText) findViewById(R.id.edittext_editor)).getText().toString();
		try {
			// Each Save starts a new request, and only the latest is kept in request for
			// cancelling.
			request = send(content, new SocialWebServiceManagerCallback() {
				@Override
				public void requestComplete(Object obj, String reqType) {
					sent(obj);
				}

				@Override
				public void requestFailed(Object obj, String reqType) {
					new AlertDialog.Builder(ActivityEditor.this)
							.setMessage(R.string.social_activity_backup_custom_dialog_there_was)
							.setPositiveButton(R.string.dialog_delete_OK, null).show();
				}
			});
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	protected PerformNetworkRequest send(String content, SocialWebServiceManagerCallback callback) throws UnsupportedEncodingException {
		return SocialWebServiceManager.editPostsWithID(getIntent().getStringExtra("parent_id"), getIntent().getStringExtra("item_id"), content, callback);
	}

	/**
	 * The reply must be a SocialPost, and "item_type" is passed back unchanged from the Intent
	 * that started this screen.
	 */
	protected void sent(Object reply) {
		Intent result = new Intent();
		result.putExtra("item_type", getIntent().getStringExtra("item_type"));
		result.putExtra("result", (SocialPost) reply);
		setResult(1100, result);
		finish();
	}
}
