/*
 * Fills a raw invitation template and shows the text so it can be copied. The partner's name and
 * email and the user's name come from the launching intent, and the user's email comes from the
 * account. Each placeholder constant is replaced everywhere in the template with String.replace.
 * Each download-link label gains a store address on the next line, and the password placeholder is
 * removed.
 */
package com.solberix.tracker.partner;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SkinHelper;

/**
 * Show the invitation email text so it can be copied and pasted into an email
 * client
 * 
 */
public class ActivityInviteEmailText extends SuperActivity {
	/**
	 * Literal placeholders as they appear in the raw template; each replacement in onCreate needs
	 * an exact match.
	 */
	private final String PARTNER_NAME = "<Your partner’s name>";
	private final String YOUR_NAME = "<Your name>";
	private final String PARTNER_EMAIL = "sample@email.com";
	private final String YOUR_EMAIL = "example@email.com";
	private final String PASSWORD = "password";
	private final String IPHONE_DL_LINK = "iPhone download link:";
	private final String ANDROID_DL_LINK = "Android download link:";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_datashare_invite_emailtext);
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_datashare_titlebar), (v, insets) -> {
			v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		// Bottom padding keeps the last lines of text above the navigation bar.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_content), (v, insets) -> {
			v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		// Empty defaults are used when the intent carries no extras, and the account email is also
		// read only when extras exist.
		String partneraName = "";
		String partnerEmail = "";
		String yourName = "";
		String userEmail = "";
		
		Bundle params = getIntent().getExtras();
		if (params != null) {
			partneraName = params.getString("partner_name");
			partnerEmail = params.getString("partner_email");
			yourName = params.getString("your_name");
			userEmail = UserAccountEngine.getEmailForBackup();
		}

		// replace some key strings with values
		String emailTextContent = CommonUtils.readRawFileContentInsertLineBreak(R.raw.partner_email_invite);
		DisplayLogger.instance().debugLog(true, "InviteEmailText", "emailTextContent->" + emailTextContent);
		emailTextContent = emailTextContent.replace(PARTNER_NAME, partneraName);
		emailTextContent = emailTextContent.replace(PARTNER_EMAIL, partnerEmail);
		emailTextContent = emailTextContent.replace(YOUR_NAME, yourName);
		emailTextContent = emailTextContent.replace(YOUR_EMAIL, userEmail);
		// Every occurrence of the password placeholder text is dropped rather than replaced by a
		// value.
		emailTextContent = emailTextContent.replace(PASSWORD, "");
		// Each label is kept and followed by a newline and the store address, so the address sits
		// on its own line.
		emailTextContent = emailTextContent.replace(IPHONE_DL_LINK,
				"iPhone download link:\nhttps://itunes.apple.com/WebObjects/MZStore.woa/wa/viewSoftware?id=330376830&mt=8");
		emailTextContent = emailTextContent.replace(ANDROID_DL_LINK,
				"Android download link:\nhttps://play.google.com/store/apps/details?id=com.solberix.tracker.lite");

		((TextView) findViewById(R.id.textview_emailtext)).setText(emailTextContent);
	}

	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();

		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_datashare_titlebar);
		setBackgroundById(R.id.button_datashare_back);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The skin is applied on each resume, so a changed theme shows on return to this screen.
		applySkin();
	}

	public void onClickBack(View v) {
		onBackPressed();
	}
}
