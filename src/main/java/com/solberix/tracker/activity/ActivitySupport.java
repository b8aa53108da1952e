/*
 * Support screen whose handlers each send the user to one outside destination: the FAQ screen, a
 * store listing, an email-style share, a suggestion form, or the shared in-app web screen for the
 * blog, about, terms and privacy pages. Each handler receives the clicked View but never reads it.
 * Skin colours are reapplied on every resume.
 */
package com.solberix.tracker.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.utils.SkinHelper;

/* *
 * Shows the support information like Eula, TellFriends etc.
 */
public class ActivitySupport extends SuperActivity {

	private static final int REQ_CODE_TELL_A_FRIEND = 1333;

	/* Sets the layout and pads the title bar below the system bars. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support);
		// The title bar is padded only at the top, by the system-bar inset, so it sits below the
		// status bar; returning CONSUMED keeps the insets from reaching the bar's children.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_support_titlebar), (view, insets) -> {
			Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			view.setPadding(0, systemBars.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
	}

	public void eulaClick(View view) {}

	public void emailClick(View view) {
		// Opens the FAQ screen rather than an email app, and flags with from_support that it was
		// reached from here.
		Intent intent = new Intent(this, ActivityFAQ.class);
		intent.putExtra("from_support", true);
		startActivity(intent);
	}

	public void backClick(View view) {
		onBackPressed();
	}

	public void writeReviewClick(View view) {

		try {
			Intent showMarketIntent;
			// The store link follows the running build: the deluxe package when isDeluxe is true,
			// otherwise the lite one.
			if (ApplicationPeriodTrackerLite.isDeluxe()) {
				showMarketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.solberix.tracker.deluxe"));
			} else {
				showMarketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.solberix.tracker.lite"));
			}
			startActivity(showMarketIntent);
		} catch (ActivityNotFoundException e) {
			// When no app can open a market: link, the exception is only printed and the tap shows
			// nothing.
			e.printStackTrace();
		}
	}

	public void tellFriendClick(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email-style messages.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.support_tell_title));
		// The body is the localized text, a blank line, then three fixed store links, one per
		// line.
		intent.putExtra(Intent.EXTRA_TEXT, String.format("%s\n\n%s",
				getString(R.string.support_tell_body), "iOS: https://appstore.com/periodtrackerlite\n" + "Android: https://market.android.com/details?id=com.solberix.tracker.lite\n" + "Amazon: https://www.amazon.com/Period-Tracker/dp/B006E6NWTK"));
		Intent chooser = Intent.createChooser(intent, "");
		startActivityForResult(chooser, REQ_CODE_TELL_A_FRIEND);
	}

	public void onClickMakeSuggestion(View view) {
		Uri uri = Uri.parse("https://forms.gle/SuggestionFormPlaceholder");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void blogClick(View view) {
		// The blog, about, terms and privacy handlers all open the same web view screen and pass
		// the page address under the external_url key.
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		intent.putExtra("external_url", "https://apps-maker.example/blog");
		startActivity(intent);
	}

	public void aboutClick(View view) {
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		intent.putExtra("external_url", "https://apps-maker.example/");
		startActivity(intent);
	}

	public void termsOfServiceClick(View view) {
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		intent.putExtra("external_url", getString(R.string.tos_eula_url));
		startActivity(intent);
	}

	public void privacyPolicyClick(View view) {
		Intent intent = new Intent(this, CommonWebViewActivity.class);
		intent.putExtra("external_url", getString(R.string.privacy_policy_url));
		startActivity(intent);
	}

	@Override
	protected void applySkin() {
		// Paints the root with the current skin's page colour before styling the title bar and
		// back button; onResume calls this, so a skin changed while away shows on return.
		skinName = (ApplicationPeriodTrackerLite.getSkin());
		findViewById(R.id.root).setBackgroundColor(
				SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_support_titlebar);
		setBackgroundById(R.id.button_support_back);
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
