/*
 * Serves as the common base for the app's screens, running shared work at each lifecycle step.
 * onStart counts open activities, asks for the passcode after more than two seconds in the
 * background and may start the ad consent check. onResume applies the saved or forced-English
 * locale and registers local broadcast receivers; onPause records the pause time, unregisters
 * them, cancels pending partner and ping requests and dismisses the tracked dialog. Receivers turn
 * companion and partner broadcasts into alert dialogs, some of which start accept, decline or ping
 * requests whose replies come back through the shared RequestHandler. Ad consent goes from
 * processAdsConsent through the consent status to one of three Mobile Ads initializations, or
 * through a reachability ping to AdsConsentFormActivity.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.engines.PartnerWebServiceEngine;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.lifestyle.ActivityLifestyleOtherSources;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;
import com.solberix.tracker.partner.ActivityPartnerCreatePassword;
import com.solberix.tracker.partner.ActivityPartnerLogin;
import com.solberix.tracker.partner.PartnerWebServiceManager;
import com.solberix.tracker.social.activity.TurboLinksActivity;
import com.solberix.tracker.social.activity.TurboLinksSocialActivity;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.RemoteNotificationUtil;
import com.solberix.tracker.utils.WebServiceManager;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply applySkin and can use the protected dialog, navigation and receiver helpers;
 * all lifecycle overrides call super first, so subclasses overriding them must also call super to
 * keep the passcode, locale and receiver handling.
 */
public abstract class SuperActivity extends AppCompatActivity {
    /**
     * Receivers in these fields are built lazily by their getters and set back to null in onPause
     * after unregistering, so each resume cycle registers a fresh instance.
     */
    private BroadcastReceiver partnerServiceUpdateNotificationReceiver;
    private BroadcastReceiver companionPendingNotificationReceiver;
    private BroadcastReceiver nonEnglishErrorNotificationReceiver;
    private BroadcastReceiver companionAlertNotificationReceiver;
    private BroadcastReceiver fitbitRefreshTokenErrorNotificationReceiver;
    /**
     * Records whether onResume registered the companion pending receiver, because that
     * registration is conditional and onPause must unregister only what was registered.
     */
    private boolean hasRegisteredPendingReceiver;
    /**
     * Each request is stored while in flight so onPause can cancel it; the response handlers set
     * the matching field back to null once a reply arrives.
     */
    private NetworkRequest acceptNetworRequest, declineNetworRequest, pingNetworRequest;
    /**
     * Holds the invite or cycle-alert dialog last shown so onPause can dismiss it instead of
     * leaving it attached to a paused window.
     */
    private AlertDialog currentDialogShowing;
    /**
     * Held in a final field rather than built lazily, so onResume and onPause both see the same
     * instance when the Lite build registers and unregisters it.
     */
    private final BroadcastReceiver showShouldIgnoreMoreCycleAlertReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            DisplayLogger.instance().debugLog(true, "**** SuperActivity", "showShouldIgnoreMoreCycleAlertReceiver");

            showShouldIgnoreMoreCycleDialog();
        }
    };

    /**
     * Starts false and becomes true only in onRestart, so displayLogs passes false until this
     * instance has been restarted at least once.
     */
    protected boolean showLogs;
    /**
     * Not assigned in this class; subclasses set it, and setBackgroundById uses it as the prefix
     * of drawable names.
     */
    protected String skinName;
    /**
     * One handler per activity receives the replies to the accept, decline and ping requests
     * started here and passes them to processCorrectResponse or processErrorResponse.
     */
    final RequestHandler commonRequestHandler = new RequestHandler(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use light status and navigation bar icons for the entire app.
        Window window = getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(false);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(false);
        // setNavigationBarContrastEnforced exists only from API 29, so the version check keeps
        // older devices from calling a missing method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            getWindow().setNavigationBarContrastEnforced(false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        showLogs = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Keep track of the number of open activities.
        ApplicationPeriodTrackerLite.increaseOpenActivities();

        // Get the time the app went into the background.
        long paused = ApplicationPeriodTrackerLite.getAppPaused();
        // onPause stores the current time through setAppPaused; for example a pause at 10,000 ms
        // and a start at 12,500 ms give 2,500 ms, which exceeds 2,000 and shows the passcode
        // screen, while moving between screens normally takes well under two seconds and does not.
        long timeSpent = System.currentTimeMillis() - paused;

        // If the password is required and the time the app spent
        // in the background is greater than 2 seconds, ask
        // the user for a password.
        if (ApplicationPeriodTrackerLite.isPasswordProtected() && timeSpent > 2000) {
            Intent intent = new Intent(this, ActivitySetPasscode.class);
            // SINGLE_TOP reuses the passcode activity if it is already on top instead of stacking
            // a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("state", 4);
            startActivity(intent);
        }

        // The consent check runs only when the activity that last recorded itself as topmost is
        // this one, as when the app returns from the background to the same screen; opening a new
        // screen B from A finds A recorded, skips the check and records B.
        if (ApplicationPeriodTrackerLite.shouldLoadAds()) {
            // Show the consent form.
            if (ApplicationPeriodTrackerLite.getAdsNeedsToGetConsent() && ApplicationPeriodTrackerLite.getAppTopMostActivity() == this
                    && !(this instanceof ActivityGetStarted)
                    && !(this instanceof ActivitySetPasscode)
                    && !(this instanceof AdsConsentFormActivity)
                    && !(this instanceof ActivityFirstLaunchSignup)) {
                processAdsConsent();
            }

            // set this activity as the top most activity, to be used to show the
            // ads consent form
            ApplicationPeriodTrackerLite.setAppTopMostActivity(this);
        }

        DisplayLogger.instance().debugLog(false, "SuperActivity", "onStart system language->" + Locale.getDefault().getLanguage());

        // Save the system locale when it differs from the saved one
        String systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        // The device language is stored whenever it changes, so onResume can restore it when the
        // English lock is not active.
        if (!systemLanguage.equalsIgnoreCase(ApplicationPeriodTrackerLite.getLocale())) {
            ApplicationPeriodTrackerLite.saveLocale(systemLanguage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Close this activity when a social or health notification was tapped.
        if (((ApplicationPeriodTrackerLite.isDeluxe() || PatronSubscriptionEngine.isPatronSubscriber()) && NotificationsUtils.isSocialNotificationTapped()
                || ApplicationPeriodTrackerLite.isLite() && RemoteNotificationUtil.getInstance().isIsHealthNotificationTapped()
                || ApplicationPeriodTrackerLite.isLite() && RemoteNotificationUtil.getInstance().isHealthCommunityNotificationTapped()))
        {
            // getClass() is compared exactly, so subclasses of the exempt activities are still
            // finished; while the tapped flag stays set, each other activity that resumes finishes
            // in turn until an exempt one is reached.
            if (getClass() != ActivityHome.class
                    && getClass() != ActivitySetPasscode.class
                    && getClass() != TurboLinksActivity.class
                    && getClass() != TurboLinksSocialActivity.class
            ) {
                displayLogs("isSocialHealthNotificationTapped-> true");
                finish();
            }
        }

        /*
            If the app language should be locked to English, ensure that the app locale is set to EN.
            Otherwise, set it to the previously saved locale.
         */
        if (ApplicationPeriodTrackerLite.isLocaleLockedToEN()) {
            // Even when locked to English the device language is still saved first, so turning the
            // lock off later restores the user's language.
            Configuration config = getBaseContext().getResources().getConfiguration();

            // Save the device language
            ApplicationPeriodTrackerLite.saveLocale(Resources.getSystem().getConfiguration().locale.getLanguage());

            // Use the EN locale.
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        } else {
            // Builds a Locale from the saved language code and applies it to the base context
            // resources and the process default on every resume.
            Configuration config = getBaseContext().getResources().getConfiguration();
            Locale locale = new Locale(ApplicationPeriodTrackerLite.getLocale());
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // The non-English error and partner service update receivers are registered on every
        // resume; the getters return the cached instances so onPause unregisters the same objects.
        LocalBroadcastManager.getInstance(this).registerReceiver(getPartnerServiceUpdateNotificationReceiver(), new IntentFilter("PTPartnerServiceUpdateNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(getNonEnglishErrorNotificationReceiver(), new IntentFilter("PTNonEnglishCompanionLoginErrorNotification"));
        // The pending invite receiver needs a logged-in user whose companion status is 1; this
        // also guarantees userInfo is non-null when showPasswordOrAcceptDecline reads it.
        if (UserAccountEngine.userInfo != null && UserAccountEngine.userInfo.getCompanionStatus() == 1) {
            LocalBroadcastManager.getInstance(this).registerReceiver(getCompanionPendingNotificationReceiver(), new IntentFilter("PTCompanionPendingNotification"));
            hasRegisteredPendingReceiver = true;
        }

        // ActivityLifestyleOtherSources is excluded because the refresh-token error receiver
        // itself opens that activity.
        if (FitbitWebServiceEngine.getInstance().isShouldListenToRefreshErrorNotification() && !(this instanceof ActivityLifestyleOtherSources)) {
            LocalBroadcastManager.getInstance(this).registerReceiver(getFitbitRefreshTokenErrorNotificationReceiver(), new IntentFilter("PTFitbitRefreshTokenErrorNotification"));
        }

        // Registered only in the Lite build, matching the same check in onPause.
        if (ApplicationPeriodTrackerLite.isLite()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(showShouldIgnoreMoreCycleAlertReceiver, new IntentFilter("ShouldIgnoreMoreCycleAlert"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Timestamp read by onStart of the next activity started to measure time spent in the
        // background.
        ApplicationPeriodTrackerLite.setAppPaused(System.currentTimeMillis());

        // Calling the getters here returns the instances created in onResume; nulling the fields
        // afterwards forces new instances at the next resume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                getPartnerServiceUpdateNotificationReceiver());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getNonEnglishErrorNotificationReceiver());
        partnerServiceUpdateNotificationReceiver = null;
        nonEnglishErrorNotificationReceiver = null;

        // Without this flag onPause could not tell whether the conditional registration in
        // onResume happened.
        if (hasRegisteredPendingReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    getCompanionPendingNotificationReceiver());
            companionPendingNotificationReceiver = null;
            hasRegisteredPendingReceiver = false;
        }

        // Cancelling with true interrupts the requests; RequestHandler ignores REQUEST_CANCELLED
        // messages, so a cancelled request produces no alert after the pause.
        if (acceptNetworRequest != null) {
            acceptNetworRequest.cancel(true);
            acceptNetworRequest = null;
        }

        if (declineNetworRequest != null) {
            declineNetworRequest.cancel(true);
            declineNetworRequest = null;
        }

        if (pingNetworRequest != null) {
            pingNetworRequest.cancel(true);
            pingNetworRequest = null;
        }

        // Only a dialog that is still showing is dismissed and cleared; one already closed by a
        // button keeps its reference until replaced.
        if (currentDialogShowing != null && currentDialogShowing.isShowing()) {
            currentDialogShowing.dismiss();
            currentDialogShowing = null;
        }

        // A non-null field means onResume created and registered this receiver, so it is
        // unregistered and cleared; otherwise nothing was registered.
        if (fitbitRefreshTokenErrorNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(
                    fitbitRefreshTokenErrorNotificationReceiver);
            fitbitRefreshTokenErrorNotificationReceiver = null;
        }

        if (ApplicationPeriodTrackerLite.isLite()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showShouldIgnoreMoreCycleAlertReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with increaseOpenActivities in onStart so the count drops as each activity stops.
        ApplicationPeriodTrackerLite.decreaseOpenActivities();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Walks the view tree under R.id.root to detach drawable callbacks and child views, then
        // requests a garbage collection.
        unbindDrawables(findViewById(R.id.root));
        System.gc();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The length check guards against the empty result array delivered when a permission
        // request is interrupted.
        if (requestCode == 1039 && grantResults.length > 0) {
            int grantResult = grantResults[0];
        }
    }

    protected abstract void applySkin();

    /**
     * Clears each background drawable's callback so the drawable no longer refers back to its
     * view, recursing depth-first through every ViewGroup.
     */
    protected void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            // Children are processed before removeAllViews, because after removal getChildCount
            // would be zero and the subtree would be skipped.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // Some ViewGroup subclasses, such as AdapterView, throw on removeAllViews; the
            // exception is swallowed and their children stay attached.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Views without the given id are skipped; otherwise the view's tag picks which skin drawable
     * becomes its background.
     */
    protected void setBackgroundById(int id) {
        View v = findViewById(id);
        if (v == null)
            return;
        // The drawable name is skinName followed by the tag, so a skinName of "blue_" and a tag of
        // "header" look up "blue_header"; a missing name yields 0, and setBackgroundResource(0)
        // clears the background.
        int backgroundId = getResources().getIdentifier((skinName + v.getTag()), "drawable", getPackageName());
        v.setBackgroundResource(backgroundId);
    }

    /**
     * The first argument becomes the title, the second the body and the third the neutral button
     * label; the dialog is created but not shown, so callers set cancelability and call show.
     */
    protected AlertDialog getDialogNeutral(String message, String text, String showContent, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);

        builder.setMessage(text);
        builder.setNeutralButton(showContent, listener);

        return builder.create();
    }

    /**
     * Same layout as getDialogNeutral with a positive and a negative button; the dialog is
     * returned unshown.
     */
    protected AlertDialog getDialogPositiveNegative(String message, String text, String positiveButtonText, DialogInterface.OnClickListener positiveListener, String negativeButtonText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);

        builder.setMessage(text);
        builder.setPositiveButton(positiveButtonText, positiveListener);
        builder.setNegativeButton(negativeButtonText, negativeListener);

        return builder.create();
    }

    /**
     * The alert text is formatted with the current ignore-cycle day count from DbInfo; the first
     * button opens ActivitySettingsNumbers with type 1 and the cancel button only closes the
     * dialog.
     */
    private void showShouldIgnoreMoreCycleDialog() {
        String text = getString(R.string.ignore_cycle_longer_than_alert_text, DbInfo.getIgnoreMoreCycleDays());
        AlertDialog dialog = getDialogPositiveNegative("", text, getString(R.string.change_ignore_cycle_setting_text), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SuperActivity.this, ActivitySettingsNumbers.class);
                intent.putExtra("type", 1);
                startActivity(intent);
            }
        }, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // Tracked so onPause dismisses it if the activity pauses while it is open.
        currentDialogShowing = dialog;

        // Not cancelable, so the user must choose one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * The notification permission flow runs only when NotificationsUtils reports that the check is
     * still needed, and passes the rationale text to show.
     */
    protected void processNotificationPermission() {
        if (NotificationsUtils.shouldCheckForNotificationPermission()) {
            NotificationsUtils.processNotificationPermission(this, getString(R.string.post_notification_rationale_text));
        }
    }

    /**
     * CLEAR_TOP removes activities above an existing ActivityGetStarted in the task, and finish
     * removes this one as well.
     */
    protected void jumpToGetStarted() {
        Intent intent = new Intent(this, ActivityGetStarted.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Three outcomes from alertType: "already_deleted" logs the user out, "disabled_with_backup"
     * restores the companion backup, and any other value deletes the companion account; the last
     * two share one message.
     */
    private void showCompanionDisabledAlert(String alertType) {
        String message;
        DialogInterface.OnClickListener listener;
        if (alertType.equalsIgnoreCase("already_deleted")) {
            // A partner name N and email E produce "N(E)" followed by the disabled-sharing text.
            message = ApplicationPeriodTrackerLite.getCompanionPartnerName() + "(" + ApplicationPeriodTrackerLite.getCompanionPartnerEmail() + ")" + getString(R.string.companion_disabled_sharing_alert_text);
            listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserAccountEngine.processLogoutResponse();
                    dialog.dismiss();
                }
            };
        } else {
            // the same message is used, and the listener depends
            // on the alert type.
            message = ApplicationPeriodTrackerLite.getCompanionPartnerName() + "(" + ApplicationPeriodTrackerLite.getCompanionPartnerEmail() + ")" + getString(R.string.companion_disabled_sharing_alert_with_backup);
            // Matching is case-insensitive, as with "already_deleted" above.
            if (alertType.equalsIgnoreCase("disabled_with_backup")) {
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PartnerWebServiceEngine.getInstance().restoreBackupForCompanion();
                        dialog.dismiss();
                    }
                };
            } else {
                // we want to disable and delete
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PartnerWebServiceEngine.getInstance().deleteAccount();
                        dialog.dismiss();
                    }
                };
            }
        }

        // Not cancelable, so the listener's logout, restore or delete action always runs when the
        // dialog closes.
        AlertDialog alert = getDialogNeutral("", message, getString(R.string.button_ok),
                listener);
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Shown when a companion login fails because of the language; pressing OK logs out.
     */
    private void showCompanionNonEnglishErrorAlert() {
        DisplayLogger.instance().debugLog(true, "SuperActivity", "shoCompanionNonEnglishErrorAlert");
        AlertDialog alert = getDialogNeutral(getString(R.string.login_error),
                getString(R.string.companion_login_non_english_error), getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DisplayLogger.instance().debugLog(true, "SuperActivity", "jumping to home");
                        // When getAppMode returns 2 the companion session is logged out through
                        // PartnerWebServiceEngine; in any other mode the user account is logged
                        // out.
                        if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
                            PartnerWebServiceEngine.getInstance().logoutCompanion();
                        } else {
                            UserAccountEngine.logoutFromAccount();
                        }
                    }
                });

        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Generic non-cancelable error dialog whose OK button only dismisses it.
     */
    protected void showCompanionErrorAlert(String title, String message) {
        AlertDialog alert = getDialogNeutral(title, message, getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The text comes from the partner engine's service description under "message"; closeActivity
     * decides whether OK also finishes this activity, and the service update receiver passes
     * false.
     */
    protected void showCompanionServiceUpdateAlert(final boolean closeActivity) {
        AlertDialog alert = getDialogNeutral("", PartnerWebServiceEngine.getInstance().getServiceDescription("message"),
                getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (closeActivity)
                            finish();
                    }
                });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * A backup success only needs acknowledging; a restore success names the partner email and
     * deletes the companion account when OK is pressed.
     */
    protected void showBackupRestoreCompanionSuccessfulAlert(boolean isBackup) {
        AlertDialog alertDialog = null;
        if (isBackup) {
            alertDialog = getDialogNeutral("", getString(R.string.backup_companion_data_successful),
                    getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );

        } else {
            alertDialog = getDialogNeutral("", getString(R.string.companion_disabled_sharing_alert_after_restore, ApplicationPeriodTrackerLite.getCompanionPartnerEmail()),
                    getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PartnerWebServiceEngine.getInstance().deleteAccount();
                            dialog.dismiss();
                        }
                    }
            );
        }

        alertDialog.show();
    }

    /**
     * Requires UserAccountEngine.userInfo to be non-null; a companion who must change the password
     * is sent to ActivityPartnerCreatePassword first, otherwise the invite prompt appears.
     */
    protected void showPasswordOrAcceptDecline() {
        DisplayLogger.instance().debugLog(true, "**** SuperActivity", "showPasswordOrAcceptDecline()");
        if (UserAccountEngine.userInfo.getCompanionRequirePasswordChange()) {
            // Marks this activity's result as OK before the password screen starts, for whichever
            // activity started this one for a result.
            setResult(RESULT_OK);
            startActivity(new Intent(SuperActivity.this, ActivityPartnerCreatePassword.class));
        } else {
            showAcceptDeclineAlert();
        }
    }

    /**
     * OK accepts the partner invitation; cancel does not decline directly but opens a second
     * confirmation in showDeclineAlert.
     */
    protected void showAcceptDeclineAlert() {
        DisplayLogger.instance().debugLog(true, "**** SuperActivity", "showAcceptDeclineAlert");
        AlertDialog alert = getDialogPositiveNegative("", getString(R.string.partner_approve_invite_msg), getString(R.string.button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is stored so onPause can cancel it; the reply arrives
                        // through commonRequestHandler under the name "acceptInvitation".
                        acceptNetworRequest = PartnerWebServiceManager.acceptInvitation(commonRequestHandler);
                    }
                }, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first dialog closes on its own when a button is pressed, so only the
                        // decline confirmation stays visible.
                        showDeclineAlert();
                    }
                });

        currentDialogShowing = alert;

        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The positive button carries the "no" label and logs out to the partner login screen; the
     * negative button carries the "yes" label and sends the decline request.
     */
    private void showDeclineAlert() {
        DisplayLogger.instance().debugLog(true, "**** SuperActivity", "showDeclineAlert");
        AlertDialog alert = getDialogPositiveNegative("", getString(R.string.partner_decline_invite_msg), getString(R.string.no_text),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout happens before navigation so the partner login screen opens with
                        // no active account.
                        UserAccountEngine.logoutFromAccount();
                        jumpToPartnerLogin();
                    }
                }, getString(R.string.yes_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored for cancellation in onPause; the reply is handled under the name
                        // "declineInvitation".
                        declineNetworRequest = PartnerWebServiceManager.declineInvitation(commonRequestHandler);
                    }
                });
        currentDialogShowing = alert;
        // Unlike the first invite dialog this one is cancelable, so pressing back dismisses it
        // without logging out or declining.
        alert.setCancelable(true);
        alert.show();
    }

    /**
     * Clears the request field that matches requestName; accept and decline failures show an error
     * alert, and any other name, including the ping, only clears pingNetworRequest, so the consent
     * form is not opened.
     */
    private void processErrorResponse(String message, String requestName) {
        String alertMsg, title = "";
        if (requestName.equalsIgnoreCase("acceptInvitation")) {
            acceptNetworRequest = null;
            alertMsg = getString(R.string.activity_backup_custom_dialog_there_was);
            title = getString(R.string.error);
            if (message != null) {
                try {
                    JSONObject myResponse = new JSONObject(message);
                    JSONObject error = myResponse.getJSONObject("error");
                    // An error body of {"error":{"code":42}} turns the title into the error string
                    // followed by "(42)"; an unparsable body or missing fields leave the plain
                    // error title.
                    title += "(" + error.getInt("code") + ")";
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            showFailureAlertWithTitleAndMessage(title, alertMsg);
        } else if (requestName.equalsIgnoreCase("declineInvitation")) {
            declineNetworRequest = null;
            alertMsg = getString(R.string.activity_backup_custom_dialog_there_was);
            title = getString(R.string.error);
            if (message != null) {
                try {
                    JSONObject myResponse = new JSONObject(message);
                    JSONObject error = myResponse.getJSONObject("error");
                    title += "(" + error.getInt("code") + ")";
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
            showFailureAlertWithTitleAndMessage(title, alertMsg);
        } else {
            // A failed reachability ping ends the consent attempt silently; the consent-needed
            // flag stays set for a later onStart.
            pingNetworRequest = null;
        }

    }

    /**
     * Clears the matching request field, then completes the action: accepting or declining updates
     * the partner engine and goes home unless already there, and a successful ping opens the
     * consent form.
     */
    private void processCorrectResponse(String message, String requestName) {
        if (requestName.equalsIgnoreCase("acceptInvitation")) {
            acceptNetworRequest = null;
            try {
                // If the engine cannot parse the accept reply, the JSONException is reported as an
                // accept failure with no body, giving the plain error title.
                PartnerWebServiceEngine.getInstance().hasAcceptedInvitationFromPartner(message);
                if (!(this instanceof ActivityHome))
                    jumpToHome();
            } catch (JSONException e) {

                e.printStackTrace();
                processErrorResponse(null, requestName);
            }
        } else if (requestName.equalsIgnoreCase("declineInvitation")) {
            declineNetworRequest = null;
            PartnerWebServiceEngine.getInstance().hasDeclinedInvitationFromPartner();
            if (!(this instanceof ActivityHome)) {
                jumpToHome();
            }
            DisplayLogger.instance().debugLog(true, "SuperActivity", "declineInvitation");
        } else if (requestName.equalsIgnoreCase("pingServerIfReachable")) {
            // Reaching the ping host is the precondition for opening AdsConsentFormActivity.
            pingNetworRequest = null;

            //Proceed with displaying the consent form
            proceedWithShowingConsentForm();
        }
    }

    /**
     * Static with a weak reference so queued replies do not keep a destroyed activity alive; a
     * reply that arrives after the activity is collected is dropped.
     */
    private static class RequestHandler extends Handler {
        WeakReference<SuperActivity> parentReference;

        public RequestHandler(SuperActivity parent) {
            this.parentReference = new WeakReference<SuperActivity>(parent);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            // Cancelled requests send REQUEST_CANCELLED and are ignored, so requests cancelled in
            // onPause or showCustomConsentForm cause no handling.
            if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED)
                return;
            SuperActivity parent = this.parentReference.get();
            if (parent != null) {
                Map<String, Object> map = (Map<String, Object>) msg.obj;
                // msg.obj must be a map holding "http_status", "request_name" and, for replies
                // with a body, "input_stream"; the status is parsed from its string form.
                int status = Integer.valueOf(map.get("http_status").toString());
                String requestName = String.valueOf(map.get("request_name"));

                // Both 200 and 201 count as success; every other status goes to
                // processErrorResponse with the body if one exists, or null.
                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
                    String result = map.get("input_stream").toString();
                    parent.processCorrectResponse(result, requestName);
                } else {
                    if (map.get("input_stream") != null) {
                        String errorResponse = map.get("input_stream").toString();
                        parent.processErrorResponse(errorResponse, requestName);
                    } else
                        parent.processErrorResponse(null, requestName);
                }

            }

        }
    }

    /**
     * A null listener still lets the neutral button close the dialog, since AlertDialog buttons
     * dismiss it by default.
     */
    protected void showFailureAlertWithTitleAndMessage(String title, String text) {
        getDialogNeutral(title, text, getString(R.string.button_ok), null).show();
    }

    /**
     * From ActivityHome the login screen is stacked on top so home stays in the back stack; from
     * any other screen CLEAR_TOP and finish remove this activity.
     */
    private void jumpToPartnerLogin() {
        if (this instanceof ActivityHome) {
            startActivity(new Intent(this, ActivityPartnerLogin.class));
        } else {
            Intent intent = new Intent(this, ActivityPartnerLogin.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * CLEAR_TOP brings an existing ActivityHome forward and drops the activities above it, and
     * finish removes this activity too.
     */
    protected void jumpToHome() {
        Intent intent = new Intent(this, ActivityHome.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Dispatches on the "alert_name" extra to one of three alerts; intents without extras, or with
     * an unmatched name, are ignored.
     */
    protected void processErrorCompanionDownload(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String alertName = extras.getString("alert_name");
            if (alertName.equalsIgnoreCase("PTCompanionDisabledAccountNotification")) {
                String alertType = extras.getString("alert_type");
                showCompanionDisabledAlert(alertType);
            } else if (alertName.equalsIgnoreCase("PTPartnerErrorNotification")) {
                String errorTitle = extras.getString("error_title");
                String errorMessage = extras.getString("error_message");
                // An empty or missing error title falls back to the generic error string, while
                // the message is passed through as received.
                if (errorTitle == null || errorTitle.length() == 0)
                    errorTitle = getString(R.string.error);
                showCompanionErrorAlert(errorTitle, errorMessage);
            } else if (alertName.equalsIgnoreCase("PTPartnerOneTimeBackupRestoreCompanionDataSuccessful")) {
                boolean isBackup = extras.getBoolean("is_backup");
                showBackupRestoreCompanionSuccessfulAlert(isBackup);
            }
        }
    }

    /**
     * Lazily creates the receiver that shows the service update alert without closing the
     * activity; the cached instance is what onPause unregisters.
     */
    protected BroadcastReceiver getPartnerServiceUpdateNotificationReceiver() {
        if (partnerServiceUpdateNotificationReceiver == null) {
            partnerServiceUpdateNotificationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    showCompanionServiceUpdateAlert(false);
                }
            };
        }

        return partnerServiceUpdateNotificationReceiver;
    }

    /**
     * Lazily creates the receiver for pending companion invites, which shows the password or
     * accept-decline flow.
     */
    protected BroadcastReceiver getCompanionPendingNotificationReceiver() {
        if (companionPendingNotificationReceiver == null) {
            companionPendingNotificationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    DisplayLogger.instance().debugLog(true, "**** SuperActivity", "companionPendingNotificationReceiver");
                    showPasswordOrAcceptDecline();
                }
            };
        }

        return companionPendingNotificationReceiver;
    }

    /**
     * Lazily creates the receiver that shows the non-English companion login error alert.
     */
    protected BroadcastReceiver getNonEnglishErrorNotificationReceiver() {
        if (nonEnglishErrorNotificationReceiver == null) {
            nonEnglishErrorNotificationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    DisplayLogger.instance().debugLog(true, "**** SuperActivity", "nonEnglishErrorNotificationReceiver");
                    showCompanionNonEnglishErrorAlert();
                }
            };
        }

        return nonEnglishErrorNotificationReceiver;
    }

    /**
     * Lazily creates a receiver that passes each broadcast intent to
     * processErrorCompanionDownload; this class does not register it, so a subclass must register
     * and unregister it.
     */
    protected BroadcastReceiver getCompanionAlertNotificationReceiver() {
        if (companionAlertNotificationReceiver == null) {
            companionAlertNotificationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    DisplayLogger.instance().debugLog(true, "**** SuperActivity", "companionAlertNotificationReceiver");
                    processErrorCompanionDownload(intent);
                }
            };
        }

        return companionAlertNotificationReceiver;
    }

    /**
     * Lazily creates the receiver for refresh-token failures, which opens the lifestyle sources
     * screen.
     */
    protected BroadcastReceiver getFitbitRefreshTokenErrorNotificationReceiver() {
        if (fitbitRefreshTokenErrorNotificationReceiver == null) {
            fitbitRefreshTokenErrorNotificationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Clearing the flag first keeps later resumes from registering this receiver
                    // again, so the failure opens the lifestyle screen only once.
                    FitbitWebServiceEngine.getInstance().setShouldListenToRefreshErrorNotification(false);

                    Intent lifestyleIntent = new Intent(SuperActivity.this, ActivityLifestyleOtherSources.class);
                    lifestyleIntent.putExtra("triggered_refresh_token_failed", true);
                    startActivity(lifestyleIntent);
                }
            };
        }

        return fitbitRefreshTokenErrorNotificationReceiver;
    }

    /**
     * The tag is "**** " followed by the runtime class name, so messages show which subclass
     * logged them.
     */
    protected void displayLogs(String message) {
        String tag = "**** " + this.getClass().getName();
        CommonUtils.displayLogs(showLogs, tag, message);
    }

    /**
     * Asks the consent library for the current status, then either initializes Mobile Ads in the
     * mode matching the user's answer or, with no answer yet, moves toward the consent form.
     */
    protected void processAdsConsent() {
        displayLogs("processAdsConsent");

        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"PUBLISHER_ID_PLACEHOLDER"};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                displayLogs("onConsentInfoUpdated");
                // Inside the EEA or at an unknown location a known answer clears the
                // consent-needed flag before initializing in that mode.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    // Personalized ads consent
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
                        initializedMobileAdsForPersonalizedEEA();
                    }

                    // Non-personalized ads consent
                    else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
                        initializedMobileAdsForNonPersonalizedEEA();
                    }

                    // No consent status - show the consent form
                    else if (consentStatus == ConsentStatus.UNKNOWN) {
                        displayLogs("onConsentInfoUpdated unknown");
                        // The consent-needed flag stays set here; it is cleared only after a
                        // choice is known, so a later onStart of the topmost activity can check
                        // again.
                        showCustomConsentForm();
                    }
                } else {
                    // Not in the EEA
                    ApplicationPeriodTrackerLite.setAdsNeedsToGetConsent(false);
                    // Outside the EEA no form is needed, so the flag is cleared and ads start with
                    // the plain initialization.
                    initializedMobileAds();
                }
            }

            // A failed update leaves the consent-needed flag set, so the check repeats on a later
            // qualifying onStart.
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
            }
        });
    }

    /**
     * With no ad providers, or an empty list, no form is prepared; otherwise the form opens only
     * after the reachability ping succeeds.
     */
    protected void showCustomConsentForm() {
        if (ConsentInformation.getInstance(this).getAdProviders() == null) {
            return;
        }

        if (ConsentInformation.getInstance(this).getAdProviders().isEmpty()) {
            return;
        }

        displayLogs("showCustomConsentForm");
        // Any earlier ping is cancelled first so only the newest request can open the form, and
        // its cancelled reply is ignored by the handler.
        if (pingNetworRequest != null) {
            pingNetworRequest.cancel(true);
            pingNetworRequest = null;
        }

        // The reply comes back under the name "pingServerIfReachable" and is handled in
        // processCorrectResponse or processErrorResponse.
        pingNetworRequest = WebServiceManager.pingServerIfReachable(commonRequestHandler, CommonUtils.getWebSocialUrlHost(), "pingServerIfReachable");
    }

    /**
     * Called only after a successful ping; onStart excludes AdsConsentFormActivity from its
     * consent check, so the form does not trigger another one.
     */
    private void proceedWithShowingConsentForm() {
        displayLogs("proceedWithShowingConsentForm");
        Intent intent = new Intent(this, AdsConsentFormActivity.class);
        startActivity(intent);
    }

    protected void initializedMobileAdsForPersonalizedEEA() {
        displayLogs("initializedMobileAdsForPersonalizedEEA");

        // MobileAds.initialize runs on a new thread and its completion listener posts to the UI
        // thread, where AdsConsentManager stores the personalized EEA result.
        new Thread(() ->
                // Initialize the Google Mobile Ads SDK on a background thread.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        runOnUiThread(() -> {
                            // Update ad consent update configuration for completed consent for personalized ads mode.
                            AdsConsentManager.updateAdsEEAConsentPersonalized(SuperActivity.this);
                        });
                    }
                })
        ).start();
    }

    protected void initializedMobileAdsForNonPersonalizedEEA() {
        displayLogs("initializedMobileAdsForNonPersonalizedEEA");

        // Same threading as the personalized variant; only the AdsConsentManager call differs,
        // recording non-personalized consent.
        new Thread(() ->
                // Initialize the Google Mobile Ads SDK on a background thread.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        runOnUiThread(() -> {
                            // Update ad consent update configuration for completed consent for non-personalized ads mode.
                            AdsConsentManager.updateAdsEEAConsentNonPersonalized(SuperActivity.this);
                        });
                    }
                })
        ).start();
    }

    protected void initializedMobileAds() {
        displayLogs("initializedMobileAds");

        // Same threading again; the completion callback records that no consent form is needed
        // outside the EEA.
        new Thread(() ->
                // Initialize the Google Mobile Ads SDK on a background thread.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        runOnUiThread(() -> {
                            // Do not show the consent to the user because the user is not in the EEA.
                            AdsConsentManager.updateAdsNotInEEA(SuperActivity.this);
                        });
                    }
                })
        ).start();
    }
}
