/*
 * Lets the user turn Fitbit data import on or off for one information type, or for all of them,
 * and handles the browser redirect that ends authorization. onCreate picks one of three entries: a
 * launching extra holding the type, an extra flagging a refresh-token failure, or a deep-link URI
 * whose status and enabled_types parameters set the toggle or raise an error dialog. Toggle clicks
 * send authorize or disable requests through FitbitWebServiceEngine, tracked in requestsMap by
 * request name, and RequestHandler routes each reply to processCorrectResponse or
 * processErrorResponse by HTTP status. A successful authorization opens the returned URL in a
 * browser and finishes this activity, and two static fields carry the chosen type and the
 * refresh-failure state over to the instance that receives the redirect.
 */
package com.solberix.tracker.lifestyle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Switch;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.ActivityLogIn;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.container.FitbitProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.WebServiceManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLifestyleOtherSources extends SuperActivity
{
	/**
	 * Every request sent from this screen reports back through this handler, which holds the
	 * activity only weakly.
	 */
	public final RequestHandler requestHandler = new RequestHandler(this);
	/**
	 * Pending requests keyed by the name also passed to the engine, so the handler can remove an
	 * entry by the request_name in the reply and onPause can cancel whatever is still in flight.
	 */
	private Map<String, NetworkRequest> requestsMap;
	private View loadingView;
	private String informationType;
	/**
	 * Static so the chosen type survives the finish() that follows a successful authorize request
	 * and can be read by the new instance created for the redirect.
	 */
	public static String currentlySelectedInformationType;
	private BroadcastReceiver fitbitRefreshTokenErrorNotificationReceiver;
	/**
	 * Set by processRefreshErrorTokenActions and cleared only when a type arrives in the launching
	 * extra.
	 */
	private static boolean isTriggeredByRefreshTokenFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lifestyle_other_sources);

		// Pads the title bar by the system-bar top inset so it sits below the status bar;
		// returning CONSUMED stops the insets from reaching the bar's children.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_other_sources_titlebar), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		loadingView = findViewById(R.id.layout_other_sources_loading);
		// Each launch branch below hides the spinner again; when the intent has neither extra nor
		// data, none runs and the spinner stays visible.
		loadingView.setVisibility(View.VISIBLE);

		requestsMap = new HashMap<String, NetworkRequest>();

		Intent intent = getIntent();
		if (intent.hasExtra("information_type"))
		{
			loadingView.setVisibility(View.GONE);

			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				informationType = extras.getString("information_type");
				currentlySelectedInformationType = extras.getString("information_type");
				// A type chosen here starts a normal authorization, so an earlier refresh-token
				// failure no longer applies to the redirect.
				isTriggeredByRefreshTokenFailed = false;

				Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
				// The toggle starts from the locally stored Fitbit profile, not from the server.
				fitbitToggle.setChecked(FitbitProfile.getInstance().isTypeEnabled(informationType));
			}
		}
		else if (intent.hasExtra("triggered_refresh_token_failed"))
		{
			// Disables the toggle and shows the re-authorize or disable choice before any redirect
			// can arrive.
			processRefreshErrorTokenActions();
			loadingView.setVisibility(View.GONE);
		}
		else if (intent.getData() != null)
		{
			// This flag is static, so it outlives the instance that set it, until a type is chosen
			// again. After a refresh-token failure, the deep-link return takes this branch. With
			// an empty type, the "All" check fails, and enabledTypes.contains("") is true for any
			// non-null value, so the toggle turns on whenever enabled_types is present.
			if (ActivityLifestyleOtherSources.isTriggeredByRefreshTokenFailed)
			{
				informationType = "";
			}
			else if (informationType == null)
			{
				// Authorizing finishes this instance, so the browser redirect arrives in a new one
				// whose field is still null. The static copy saved from the launching extra
				// bridges that gap. If the process was killed meanwhile, that copy is gone too and
				// the type is left empty, as after a refresh-token failure.
				informationType = currentlySelectedInformationType == null ? "" : currentlySelectedInformationType;
			}

			loadingView.setVisibility(View.GONE);

			Uri data = intent.getData();
			String status = data.getQueryParameter("status");

			// Only status "1" counts as success; a missing parameter falls to the error branch
			// with an empty message.
			if (status != null && status.equalsIgnoreCase("1"))
			{
				String enabledTypes = data.getQueryParameter("enabled_types");

				// For "All", any non-empty enabled_types list means the connection is on.
				if (informationType.equalsIgnoreCase("All"))
				{
					if (enabledTypes != null && enabledTypes.length() >0)
					{
						Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
						fitbitToggle.setChecked(true);
					}
					else
					{
						Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
						fitbitToggle.setChecked(false);
					}
				}
				else
				{
					// A substring test on the raw parameter: with type "Sleep" and enabled_types
					// "Sleep,Steps", contains returns true and the toggle turns on.
					if (enabledTypes != null && enabledTypes.contains(informationType))
					{
						Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
						fitbitToggle.setChecked(true);
					}
					else
					{
						Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
						fitbitToggle.setChecked(false);
					}
				}
			}
			else
			{
				// Status values other than "2", "3" and "4", including a missing one, show the
				// failure title with an empty message.
				String dialogMessage = "";

				if ("2".equalsIgnoreCase(status))
				{
					dialogMessage = getString(R.string.fitbit_access_denied);
				}
				else if ("3".equalsIgnoreCase(status))
				{
					dialogMessage = getString(R.string.fitbit_account_taken);
				}
				else if ("4".equalsIgnoreCase(status))
				{
					dialogMessage = getString(R.string.fitbit_invalid_token);
				}

				getDialogNeutral(getString(R.string.fitbit_import_failed), dialogMessage, getString(R.string.button_ok),  new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
			}
		}

		Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
		fitbitToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// No signed-in user means no request can be made, so the click only offers the
				// sign-in screen.
				if (UserAccountEngine.userInfo == null)
				{
					getDialogPositiveNegative("", getString(R.string.fitbit_sign_in_message), getString(R.string.button_cancel), null, getString(R.string.sign_in_text), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent intent = new Intent(ActivityLifestyleOtherSources.this, ActivityLogIn.class);
							intent.putExtra("loaded_from_settings", true);
							// Request code 10001 returns to onActivityResult, which only passes it
							// on to the superclass, so this screen does not refresh after signing
							// in.
							startActivityForResult(intent, 10001);
							ActivityLifestyleOtherSources.this.overridePendingTransition(0, R.anim.dismiss_out);
						}
					}).show();

					// The click has already flipped the switch on, so it is turned back off until
					// the user signs in.
					Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
					fitbitToggle.setChecked(false);
				}
				else
				{
					Switch fitbitToggle = findViewById(R.id.toggle_fitbit);

					// A Switch toggles its checked state before calling the click listener, so
					// this reads the state the user just chose.
					if (fitbitToggle.isChecked()) // fitbit enabled toggle is on
					{
						try
						{
							NetworkRequest request = FitbitWebServiceEngine.getInstance().requestAuthorizeFitbit(requestHandler, "requestAuthorizeFitbit", informationType);
							WebServiceManager.addServerRequest(requestsMap, "requestAuthorizeFitbit", request);
							// The spinner stays up until RequestHandler delivers the reply; an
							// authorize success finishes the activity instead of hiding it.
							loadingView.setVisibility(View.VISIBLE);
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}

					}
					else // fitbit enabled toggle is off
					{
						// "all" is compared without case, matching the "All" check used for
						// redirects.
						if (informationType.equalsIgnoreCase("all"))
						{
							try
							{
								NetworkRequest request = FitbitWebServiceEngine.getInstance().requestDisableFitbitAll(requestHandler, "requestDisableFitbitAll");
								WebServiceManager.addServerRequest(requestsMap, "requestDisableFitbitAll", request);
								loadingView.setVisibility(View.VISIBLE);
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
						else
						{
							try
							{
								NetworkRequest request = FitbitWebServiceEngine.getInstance().requestDisableFitbitType(requestHandler, "requestDisableFitbitType", informationType);
								WebServiceManager.addServerRequest(requestsMap, "requestDisableFitbitType", request);
								loadingView.setVisibility(View.VISIBLE);
							}
							catch (UnsupportedEncodingException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		});

		fitbitRefreshTokenErrorNotificationReceiver = getFitbitRefreshTokenErrorNotificationReceiver();
		// Registered for as long as the activity exists and removed in onDestroy; the receiver
		// runs processRefreshErrorTokenActions when the engine broadcasts this action.
		LocalBroadcastManager.getInstance(this).registerReceiver(fitbitRefreshTokenErrorNotificationReceiver,
				new IntentFilter("PTFitbitRefreshTokenErrorNotification"));
	}

	@Override
	public void onDestroy()
	{
		// The null check covers an onCreate that stopped before the receiver was created.
		if(fitbitRefreshTokenErrorNotificationReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(fitbitRefreshTokenErrorNotificationReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied on every resume, not only in onCreate, so a skin changed on another screen shows
		// on return.
		applySkin();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Cancels every tracked request when the screen pauses, including an authorization still
		// waiting for its URL.
		WebServiceManager.cancelAllServerRequests(requestsMap);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void applySkin()
	{
		// skinName is refreshed from the application before the background calls below run.
		skinName = ApplicationPeriodTrackerLite.getSkin();

		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
		setBackgroundById(R.id.layout_other_sources_titlebar);
		setBackgroundById(R.id.button_other_sources_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void backClick(View view)
	{
		onBackPressed();
	}

	private void processCorrectResponse(String inputStream, String requestName)
	{
		// The authorize reply carries the provider's consent URL; the browser opens it and this
		// instance finishes, so the redirect URI reaches a fresh instance through onCreate.
		if (requestName.equalsIgnoreCase("requestAuthorizeFitbit"))
		{
			try
			{
				JSONObject jsonObject = new JSONObject(inputStream);

				String url = jsonObject.getString("url");

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				finish();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (requestName.equalsIgnoreCase("requestDisableFitbitAll"))
		{
			// Disable replies hide the spinner first, so it goes away even when the JSON fails to
			// parse.
			loadingView.setVisibility(View.GONE);

			try
			{
				JSONObject jsonObject = new JSONObject(inputStream);

				Boolean disable = jsonObject.getBoolean("disable");
				// The local profile changes only when the server reports "disable" as true; a
				// false value leaves it as it was.
				if (disable == true)
				{
					FitbitWebServiceEngine.getInstance().processDisableAllSuccessResponseFromUser();
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if (requestName.equalsIgnoreCase("requestDisableFitbitType"))
		{
			loadingView.setVisibility(View.GONE);

			try
			{
				JSONObject jsonObject = new JSONObject(inputStream);

				Boolean disable = jsonObject.getBoolean("disable");
				if (disable == true)
				{
					// Uses the instance's informationType, the same type sent in
					// requestDisableFitbitType.
					FitbitWebServiceEngine.getInstance().processDisableSuccessResponseFromUser(informationType);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void processErrorResponse(String requestName, int statusCode)
	{
		loadingView.setVisibility(View.GONE);

		if (requestName.equalsIgnoreCase("requestAuthorizeFitbit"))
		{
			// 401 prompts a new sign-in, 500 shows a generic failure alert, and any other code
			// shows no dialog; in every case the toggle is turned back off.
			if (statusCode == 401) // token errors, relogin popup
			{
				getDialogPositiveNegative("", getString(R.string.fitbit_sign_in_message), getString(R.string.button_cancel),
						null, getString(R.string.sign_in_text), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(ActivityLifestyleOtherSources.this, ActivityLogIn.class);
						intent.putExtra("loaded_from_settings", true);
						startActivityForResult(intent, 10001);
						ActivityLifestyleOtherSources.this.overridePendingTransition(0, R.anim.dismiss_out);
					}
				}).show();
			}
			else if (statusCode == 500) // server error
			{
				String messageText = getString(R.string.activity_backup_custom_dialog_there_was);

				showFailureAlertWithTitleAndMessage(getString(R.string.error), messageText);
			}

			Switch fitbitToggle = findViewById(R.id.toggle_fitbit);
			fitbitToggle.setChecked(false);

		}
		else if (requestName.equalsIgnoreCase("requestDisableFitbitType") || requestName.equalsIgnoreCase("requestDisableFitbitAll"))
		{
			// The toggle is not restored here and stays off as the user left it.
			getDialogNeutral("", getString(R.string.fitbit_disabled_failed), getString(R.string.button_ok), null).show();
		}
	}

	private void showFitbitRefreshTokenFailedError()
	{
		// The first button sends a disable-all request; the second starts authorization with an
		// empty type, which the redirect branch of onCreate then treats as a refresh-failure
		// return.
		AlertDialog alertDialog =
				getDialogPositiveNegative("",
						getString(R.string.fitbit_refresh_token_failed),
						getString(R.string.disabled_text),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									NetworkRequest request = FitbitWebServiceEngine.getInstance()
											.requestDisableFitbitAll(requestHandler, "requestDisableFitbitAll");
									WebServiceManager.addServerRequest(requestsMap, "requestDisableFitbitAll", request);
									loadingView.setVisibility(View.VISIBLE);
								}
								catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
							}
						},
						getString(R.string.continue_text),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									NetworkRequest request = FitbitWebServiceEngine.getInstance()
											.requestAuthorizeFitbit(requestHandler, "requestAuthorizeFitbit", "");
									WebServiceManager.addServerRequest(requestsMap, "requestAuthorizeFitbit", request);
									loadingView.setVisibility(View.VISIBLE);
								}
								catch (UnsupportedEncodingException e)
								{
									e.printStackTrace();
								}
							}
						});

		// Dismissing the dialog without choosing closes the screen, since the toggle has been
		// disabled and nothing else can be done here.
		alertDialog.setCancelable(true);
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		alertDialog.show();
	}

	@Override
	protected BroadcastReceiver getFitbitRefreshTokenErrorNotificationReceiver()
	{
		// Created once per instance and reused, so onCreate registers and onDestroy unregisters
		// the same object.
		if(this.fitbitRefreshTokenErrorNotificationReceiver == null) {
			this.fitbitRefreshTokenErrorNotificationReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					// Tells the engine to stop listening for further refresh errors before this
					// screen handles this one.
					FitbitWebServiceEngine.getInstance().setShouldListenToRefreshErrorNotification(false);
					processRefreshErrorTokenActions();
				}
			};
		}

		return this.fitbitRefreshTokenErrorNotificationReceiver;
	}

	private void processRefreshErrorTokenActions()
	{
		findViewById(R.id.toggle_fitbit).setEnabled(false);
		// Static so the instance that receives the browser redirect after re-authorizing sees it
		// and uses an empty type.
		ActivityLifestyleOtherSources.isTriggeredByRefreshTokenFailed = true;
		showFitbitRefreshTokenFailedError();
	}

	private static class RequestHandler extends Handler
	{
		WeakReference<ActivityLifestyleOtherSources> weakReference;

		public RequestHandler(ActivityLifestyleOtherSources context)
		{
			// A weak reference lets the activity be collected while a request is still pending.
			weakReference = new WeakReference<ActivityLifestyleOtherSources>(context);
		}

		@Override
		public void handleMessage(Message message)
		{
			ActivityLifestyleOtherSources activity = weakReference.get();

			// Cancelled requests, such as those cancelled in onPause, are dropped without touching
			// the activity.
			if (message == null || message.what == GeneralHttpClient.REQUEST_CANCELLED)
			{
				return;
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> networkResponse = (Map<String, Object>) message.obj;

			// The status is read through toString, so a stored 201 becomes "201" and then 201,
			// which counts as success along with 200.
			int httpStatusCode = Integer.valueOf(networkResponse.get("http_status").toString());
			String requestName = String.valueOf(networkResponse.get("request_name"));
			if (httpStatusCode == 200 || httpStatusCode == 201)
			{
				activity.processCorrectResponse(networkResponse.get("input_stream").toString(), requestName);
			}
			else
			{
				activity.processErrorResponse(requestName, httpStatusCode);
			}

			// The entry is removed after dispatch by the request_name in the reply, whichever
			// handler ran.
			WebServiceManager.removeServerRequest(activity.requestsMap, requestName, false);
		}
	}
}
