/*
 * Shows the shared default Turbolinks session full screen, starting at the intent's URL if it lies
 * under the social web host and otherwise at the host itself. As the Turbolinks adapter, it routes
 * proposed visits: same-host "advance" opens a TurboLinksActivity for a result, "replace" revisits
 * in place, join_patron links open JoinPatronActivity, and any other URL opens
 * CommonWebViewActivity. savedLocation tracks the page shown and is revisited on restart.
 * reloadContents, set from the child's result, picks a fresh visit over a cached-snapshot restore.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.common.CommonWebViewActivity;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

public class FullscreenTurbolinksActivity extends SuperActivity implements TurbolinksAdapter {

	/**
	 * Extra key used both to read the starting URL here and to pass the target URL to
	 * TurboLinksActivity.
	 */
	private static final String INTENT_URL = "intentUrl";
	/**
	 * URL to revisit on restart; set at creation, by visitCompleted and by "replace" visits, and
	 * cleared on back press.
	 */
	private String savedLocation;
	private TextView titleTextView;
	private TurbolinksView turbolinksView;
	private String TAG = "**** FullscreenTLActivity";
	/**
	 * Set from the result of the request-100 child screen and consumed once in onRestart.
	 */
	private boolean reloadContents = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_turbo_links);

		// The title bar takes the top system-bar inset and the container the bottom one; returning
		// CONSUMED stops these insets from reaching child views.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_tl_titlebar), (v, insets) -> {
			v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_turbolinks_container), (v, insets) -> {
			v.setPadding(0, 0, 0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
			return WindowInsetsCompat.CONSUMED;
		});
		showLogs = true;
		displayLogs("onCreate-->");

		titleTextView = (TextView) findViewById(R.id.textview_tl_title);
	    turbolinksView = (TurbolinksView) findViewById(R.id.turbolinks_view);
		findViewById(R.id.button_tl_cancel).setVisibility(View.GONE);
		findViewById(R.id.button_tl_x).setVisibility(View.VISIBLE);

		WebView webView = TurbolinksSession.getDefault(this).getWebView();
		if (webView != null) {
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			String userAgent = webView.getSettings().getUserAgentString();
			// If the package lookup fails, versionName stays empty and the agent ends with
			// "AndroidPeriodTrackerApp/".
			String versionName = "";
			try {
				versionName = getPackageManager()
						.getPackageInfo(getPackageName(), 0)
						.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			userAgent = userAgent + " AndroidPeriodTrackerApp/" + versionName;
			webView.getSettings().setUserAgentString(userAgent);
		}

		showLogs = true;
		String intentUrl = getIntent().getStringExtra(INTENT_URL);
		// Only URLs starting with the social host are accepted; a null extra or an outside URL
		// such as another site falls back to the host root.
		savedLocation = intentUrl != null && intentUrl.startsWith(CommonUtils.getWebSocialUrlHost()) ? intentUrl : CommonUtils.getWebSocialUrlHost();
		// Binding activity, adapter and view before visiting routes the session's callbacks to
		// this instance.
		TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
    protected void onResume() {
        super.onResume();
    	applySkin();
    }

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onRestart(){
        super.onRestart();
        // onStart marks this instance topmost, so this branch runs only when another social
        // activity took that place meanwhile, such as the child opened by an "advance" visit.
        if (ApplicationPeriodTrackerLite.getTopMostSocialActivity() !=  FullscreenTurbolinksActivity.this ) {
        	// A reload request triggers a plain visit; otherwise restartView restores the cached
        	// snapshot of savedLocation.
        	if (reloadContents) {
        		reloadContents = false;
        		TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(savedLocation);
        	} else {
        		restartView();
        	}
        }
    }
	
	@Override
	public void onStart() {
		super.onStart();
		ApplicationPeriodTrackerLite.setTopMostSocialActivity(FullscreenTurbolinksActivity.this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    protected void applySkin()
    {
    	skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.layout_tl_titlebar);
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 matches the startActivityForResult call for "advance" visits;
		// next_action is matched case-insensitively, and any other or missing value clears the
		// flag.
		if (requestCode == 100 && resultCode == RESULT_OK && data.getExtras() != null) {
			String nextAction = data.getExtras().getString("next_action");
			reloadContents = nextAction != null && nextAction.equalsIgnoreCase("reload");
		}
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
    public void onBackPressed()
    {
		savedLocation = null;
		super.onBackPressed();
    }

	@SuppressWarnings("unused")
	public void homeClick(View button) {
		onBackPressed();
	}
	
	private void handleError(int code) {
		if (code == 401) {
			showErrorMessage(code);
		} else {
			showErrorMessage(code);
		}

	}

	/**
	 * restoreWithCachedSnapshot(true) lets the session show its cached copy of savedLocation
	 * rather than a fresh load.
	 */
	private void restartView() {
		TurbolinksSession.getDefault(this).activity(this).adapter(this).restoreWithCachedSnapshot(true).view(turbolinksView).visit(savedLocation);
	}

	private void showErrorMessage(int code) {
		// Connectivity is checked before the code, so a 404 while offline shows the no-internet
		// text.
		if (!ApplicationPeriodTrackerLite.hasInternetConnection()) {
			showAlertDialogWithOKButton(getString(R.string.no_internet_text));
		} else if (code == 404) {
			showAlertDialogWithOKButton(getString(R.string.social_404_error));
		} else if (code == 401) {
			showAlertDialogWithOKButton (getString(R.string.social_401_error));
		} else {
			// Codes without their own message show the generic error text followed by the number,
			// e.g. "Error 500" if that string reads "Error".
			showAlertDialogWithOKButton(getString(R.string.error) + " " + code);
		}
	}

	private void showAlertDialogWithOKButton(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.error));
		alertDialog.setMessage(message);
		alertDialog.setNeutralButton(getString(R.string.button_ok), null);
		AlertDialog alert = alertDialog.create();
		try {
			alert.show();
		} catch (Exception e) {
			// WindowManager$BadTokenException will be caught and the app would not display
			// the 'Force Close' message
		}
	}

	@Override
	public void onPageFinished() {
		DisplayLogger.instance().debugLog(true, TAG, "onPageFinished-->");
	}

	@Override
	public void onReceivedError(int errorCode) {
		handleError(errorCode);
	}

	@Override
	public void pageInvalidated() {
		DisplayLogger.instance().debugLog(true, TAG, "pageInvalidated-->");
	}

	@Override
	public void requestFailedWithStatusCode(int statusCode) {
		handleError(statusCode);
	}

	@Override
	public void visitCompleted() {
		DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + savedLocation);
		// savedLocation is taken from the WebView's current URL, so it reflects where the visit
		// ended rather than the URL first requested.
		WebView _webView = TurbolinksSession.getDefault(this).getWebView();
		if (_webView != null) {
			String title = _webView.getTitle();
			if (titleTextView != null) {
				titleTextView.setText(title);
			}
			savedLocation = _webView.getUrl();
			DisplayLogger.instance().debugLog(true, TAG, "visitCompleted-->" + savedLocation);
		}

	}

	@Override
	public void visitProposedToLocationWithAction(String savedLocation, String action) {
		DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + savedLocation);
		DisplayLogger.instance().debugLog(true, TAG, "visitProposedToLocationWithAction-->" + action);

		if (savedLocation.startsWith(CommonUtils.getWebSocialUrlHost())) {
			// Actions are matched case-insensitively; same-host proposals with any other action
			// are ignored.
			if (action.equalsIgnoreCase("advance")) {
				Intent intent = new Intent(this, TurboLinksActivity.class);
				intent.putExtra(INTENT_URL, savedLocation);
				intent.putExtra("from_fullscreen_page", true);
				startActivityForResult(intent, 100);
			} else if (action.equalsIgnoreCase("replace")) {
				this.savedLocation = savedLocation;
				TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(this.savedLocation);
			}
		} else {
			if (savedLocation.contains("ptracker://join_patron")) {
				DisplayLogger.instance().debugLog(true, "**** FullscreenTLA","join_patron->"+savedLocation);
				UrlQuerySanitizer parser = new UrlQuerySanitizer(savedLocation);
				String join_patron_url = parser.getValue("url");
				loadJoinPatronPage(join_patron_url);
			} else {
				// All other off-host URLs open in the generic web view activity with no result
				// expected.
				Intent intent = new Intent(this, CommonWebViewActivity.class);
				intent.putExtra("external_url", savedLocation);
				startActivity(intent);
			}
		}
	}

	private void loadJoinPatronPage(String join_patron_url) {
		Intent join_patron_intent = new Intent(this, JoinPatronActivity.class);
		// A null URL falls back to the join-patron URL for "home_page".
		if (join_patron_url != null) {
			DisplayLogger.instance().debugLog(true, "**** FullscreenTLA","loadJoinPatronPage->"+join_patron_url);
			join_patron_intent.putExtra("join_patron_url", join_patron_url);
		} else {
			DisplayLogger.instance().debugLog(true, "**** FullscreenTLA","loadJoinPatronPage-> default");
			join_patron_intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("home_page"));
		}
		startActivity(join_patron_intent);
	}

}
