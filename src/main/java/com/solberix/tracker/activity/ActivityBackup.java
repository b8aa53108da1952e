/*
 * Runs the backup screen, which shows the signed-in account, the last backup time and the
 * schedule, and drives a manual backup. A backup click writes local data to an XML file and hands
 * it to S3BackupUploader. S3BackupHandler receives the upload outcome and, on success, posts the
 * backup info to the web service; that reply comes back through RequestHandler and ends in
 * processBackupResult. On a 408 or 403 upload error the S3 server time is fetched once and the
 * upload repeated, guarded by the static hasRequestedServerTime flag. Open web requests are
 * tracked in requestsMap so onDestroy can cancel them, and a local user-state broadcast refreshes
 * the account and upgrade views.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.BackupInfo;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PatronSubscriptionEngine;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AppStorageHelper;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.S3BackupUploader;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.WebServiceManager;
import com.solberix.tracker.utils.XmlGenerator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBackup extends ActivityBackupSupport{
	/**
	 * Request code for the restore screen; when that screen returns this same code as its result,
	 * this screen passes it on to its own caller and closes.
	 */
	private static final int RESTORE_CODE = 3000;
    private static final int ACTIVITY_SCHEDULE = 1406;
    /**
     * Static, so it is shared by every instance; reset in onCreate and before each manual backup,
     * and set true once a server-time reply arrives, so a second 408/403 ends in an error instead
     * of another retry.
     */
    private static boolean hasRequestedServerTime;
    /**
     * Holds either "backup_date" on success or "error_message" on failure; written by
     * postBackupInfo and processCorrectResponse, read by processBackupResult.
     */
    private static Map<String, String> backupInfoUploadResult;
    /**
     * Keyed by request name ("postBackupInfo" or "getS3ServerTime"); RequestHandler removes an
     * entry by its request_name once the reply is handled.
     */
    private Map<String, NetworkRequest> requestsMap;
    private ProgressDialog progress;
    /**
     * Each handler holds the activity only through a weak reference, so a message that arrives
     * after the screen is gone finds a cleared reference and is dropped.
     */
    private final S3BackupHandler backupHandler = new S3BackupHandler(this);
    private final RequestHandler requestHandler = new RequestHandler(this);
    private final ClickHandler clickHandler = new ClickHandler(this);
    /**
     * Set when the launching intent has from=login and the account is active; updateAccountStatus
     * consumes it once and removes the extra, so the restore prompt does not reappear on later
     * resumes.
     */
    private boolean fromLogin;
    /**
     * Registered in onCreate and unregistered in onDestroy; it refreshes both views and closes the
     * progress dialog that updateUserState shows while a login or connection is pending.
     */
    private BroadcastReceiver userStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           	updateUpgradeStatus();
            updateUserState();
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }
    };

    /**
     * Each insets listener pads its view by the system bars (title bar at the top, backup text at
     * the bottom) and returns CONSUMED so the insets are not passed further down.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_backup_account_active);

        View titlebar = findViewById(R.id.layout_backup_account_active_titlebar);
        ViewCompat.setOnApplyWindowInsetsListener(titlebar, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemInsets.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        View textBackup = findViewById(R.id.textview_text_backup);
        ViewCompat.setOnApplyWindowInsetsListener(textBackup, (v, insets) -> {
            Insets systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, 0, 0, systemInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // The static fields outlive any one instance, so they are reset for each new screen.
        hasRequestedServerTime = false;
        backupInfoUploadResult = new HashMap();
        requestsMap = new HashMap();
        progress = new ProgressDialog(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(userStateChangeReceiver, new IntentFilter(UserAccountEngine.USER_STATE_BROADCAST));
        fromLogin = false;
        // Deluxe builds hide the upgrade text here; updateUpgradeStatus only touches it on lite
        // builds.
        if (ApplicationPeriodTrackerLite.isDeluxe()) {
            findViewById(R.id.textview_patron_upgrade).setVisibility(View.GONE);
        }
    }

    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_backup_account_active_titlebar);
        setBackgroundById(R.id.button_backup_account_active_back_to_data);
        setBackgroundById(R.id.layout_backup_account_wait_titlebar);
        setBackgroundById(R.id.button_backup_account_wait_data);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * User state is re-read on every resume, so a status change made on another screen is picked
     * up when this one comes back. The email preferences row and its separator show only for
     * English.
     */
    protected void onResume() {
        super.onResume();
        applySkin();
        updateUserState();
        updateUpgradeStatus();
        View viewButton = findViewById(R.id.textview_email_preferences);
        View viewLine = findViewById(R.id.include_separator_email_pref);
        if (CommonUtils.isLanguageEnglish()) {
            viewButton.setVisibility(View.VISIBLE);
            viewLine.setVisibility(View.VISIBLE);
        } else {
            viewButton.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
        }
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onPostResume() {
        super.onPostResume();
        applySkin();
    }

    /**
     * The progress dialog is dismissed before teardown, and the receiver is unregistered so no
     * broadcast reaches a destroyed screen.
     */
    protected void onDestroy() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
            progress = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(userStateChangeReceiver);
        // All tracked requests are cancelled on destroy. Their cancelled replies are ignored by
        // RequestHandler.
        WebServiceManager.cancelAllServerRequests(requestsMap);
        super.onDestroy();
    }

    /**
     * For request code 1222 this screen closes only when the result code is also 1222; any other
     * result returns without refreshing anything.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1222:
                if (resultCode != 1222) {
                    return;
                }
                finish();
                return;
            case RESTORE_CODE /*3000*/:
                if (resultCode == RESTORE_CODE) {
                    setResult(RESTORE_CODE);
                    finish();
                    break;
                }
                break;
        }
        // Reached for the schedule screen and for restore with any result, including after
        // finish() above, so the schedule label is re-read.
        if (requestCode == ACTIVITY_SCHEDULE || requestCode == RESTORE_CODE) {
            ((TextView) findViewById(R.id.text_backup_schedule)).setText(ApplicationPeriodTrackerLite.getBackupSchedule());
        }
    }


    public void backToDataClick(View view) {
        finish();
    }

    public void onClickAccount(View view) {
        startActivityForResult(new Intent(this, ActivityBackupAccountDeleteOrLogOut.class), 1222);
    }

    public void onClickBackupSchedule(View view) {
        Intent intent = new Intent(this, ActivityBackupSchedule.class);
        intent.putExtra("from", "backup");
        startActivityForResult(intent, ACTIVITY_SCHEDULE);
    }

    /**
     * An empty database only shows an alert and nothing is uploaded. Otherwise the retry flag is
     * cleared so each manual backup gets one server-time retry, and the progress dialog stays up
     * until a result arrives.
     */
    public void buckupNowClick(View view) {
        if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.no_data_for_backup_text));
            builder.setPositiveButton(getString(R.string.button_ok), null);
            builder.create().show();
            return;
        }
        hasRequestedServerTime = false;
        progress.setMessage(getString(R.string.progress_bar_backing_up_data));
        progress.show();
        AppStorageHelper.Result generateXMLFileResult = new XmlGenerator().generateXMLFile("temp_backup.xml");
        if (generateXMLFileResult.isSuccessful()) {
            // The null second argument means the first attempt carries no server time; the retry
            // in processCorrectResponse passes the server-time reply instead.
            new S3BackupUploader(backupHandler, (String) null).execute(generateXMLFileResult.getFilePath());
        } else {
            // If XML generation fails, the generator's own message is shown and the upload is
            // skipped.
            showNeutralAlert(getString(R.string.backup_error_title_text), generateXMLFileResult.getErrorMessage(), null);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }
    }

    public void restoreClick(View view) {
        startActivityForResult(new Intent(this, ActivityRestore.class), RESTORE_CODE);
    }

    public void emailPreferencesClick(View view) {
        startActivity(new Intent(this, ActivityEmailPreferences.class));
    }

	/**
	 * message.obj is a map with "fileName", "uniqueName", "s3_result" and, on failure,
	 * "errorMessage". Success needs s3_result "true" and a signed-in profile, and then leads on to
	 * postBackupInfo with the progress dialog still showing.
	 */
	public static class S3BackupHandler extends Handler {
        private final WeakReference<ActivityBackup> parentWeakReference;

        public S3BackupHandler(ActivityBackup activityBackup) {
            parentWeakReference = new WeakReference<>(activityBackup);
        }

        public void handleMessage(Message message) {
            ActivityBackup activityBackup = parentWeakReference.get();
            if (activityBackup != null) {
                if (message != null) {
                    Map map = (Map) message.obj;
                    String fileName = (String) map.get("fileName");
                    String uniqueName = (String) map.get("uniqueName");
                    String s3Result = (String) map.get("s3_result");
                    UserProfile userProfile = UserAccountEngine.userInfo;
                    if (s3Result != null && s3Result.equals("true") && userProfile != null) {
                        activityBackup.postBackupInfo(uniqueName, fileName);
                    } else {
                        String errorMessage = (String) map.get("errorMessage");
                        // An error with no message, or one that is not a 408 or 403, is treated as
                        // a plain failure and is never retried.
                        if (errorMessage == null || (!errorMessage.contains("408 Error") && !errorMessage.contains("403 Error"))) {
                            if (activityBackup.progress != null && activityBackup.progress.isShowing()) {
                                activityBackup.progress.dismiss();
                            }
                            activityBackup.showNeutralAlert(activityBackup.getString(R.string.info), activityBackup.getString(R.string.activity_backup_custom_dialog_there_was), null);
                        } else if (ActivityBackup.hasRequestedServerTime) {
                            if (activityBackup.progress != null && activityBackup.progress.isShowing()) {
                                activityBackup.progress.dismiss();
                            }
                            activityBackup.showNeutralAlert(activityBackup.getString(R.string.backup_error_title_text), activityBackup.getString(R.string.backup_error_message_text), null);
                        } else {
                            // On a 408/403 the S3 server time is requested once and the upload is retried with it
                            NetworkRequest s3ServerTime = WebServiceManager.getS3ServerTime(activityBackup.requestHandler);
                            WebServiceManager.addServerRequest(activityBackup.requestsMap, "getS3ServerTime", s3ServerTime);
                        }
                    }
                } else {
                    activityBackup.showNeutralAlert(activityBackup.getString(R.string.info), activityBackup.getString(R.string.activity_backup_custom_dialog_there_was), null);
                }
            }
        }
    }

    /**
     * Only queues the request, and its reply arrives through RequestHandler. The error path runs
     * here only when building the request throws an IOException; the class name and message are
     * then shown at once through processBackupResult.
     */
    private void postBackupInfo(String uniqueName, String fileName) {
        String errorMessage = "";
        try {
            NetworkRequest postBackupInfo = WebServiceManager.postBackupInfo(uniqueName, fileName, requestHandler);
            WebServiceManager.addServerRequest(requestsMap, "postBackupInfo", postBackupInfo);
        } catch (IOException e) {
            errorMessage = e.getClass().toString() + "\n" + e.getMessage();
        }
        if (!errorMessage.isEmpty()) {
            backupInfoUploadResult.clear();
            backupInfoUploadResult.put("error_message", errorMessage);
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            processBackupResult();
        }
    }

    /**
     * Success needs both a "backup_date" and the backup text view. Otherwise an error alert is
     * shown unless the screen is finishing, using the stored error message or a generic one when
     * that is absent or empty.
     */
    private void processBackupResult() {
        String backupDate = backupInfoUploadResult.get("backup_date");
        if (backupDate == null || findViewById(R.id.textview_text_backup) == null) {
            if (!isFinishing()) {
                String errorMessage = backupInfoUploadResult.get("error_message");
                if (errorMessage == null || errorMessage.isEmpty()) {
                    showNeutralAlert(getString(R.string.error), getString(R.string.activity_backup_custom_dialog_there_was), null);
                    return;
                }
                showNeutralAlert(getString(R.string.error), errorMessage, null);
            }
        } else {
            // The server date is converted and stored, then the label is refreshed from that
            // stored value.
            ApplicationPeriodTrackerLite.setLastBackup(BackupInfo.convertDateTime(backupDate));
            getSetLastBackup();
            Calendar calendar = Calendar.getInstance();
            // A backup on February 1 records day 32 of that year.
            ApplicationPeriodTrackerLite.setMonthlyBackupTAGS(calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR));
            if (!isFinishing()) {
                showNeutralAlert(getString(R.string.info), getString(R.string.backup_successful), null);
            }
        }
    }

    /**
     * Does nothing while no profile is loaded. Otherwise it fills in the account email and
     * schedule and, just after a login, offers a restore once.
     */
    private void updateAccountStatus() {
        UserProfile userProfile = UserAccountEngine.userInfo;
        if (userProfile != null) {
            if (fromLogin) {
                fromLogin = false;
                getIntent().removeExtra("from");
                displayShowBackupListAlert();
            }
            ((TextView) findViewById(R.id.text_account)).setText(userProfile.getEmail());
            ((TextView) findViewById(R.id.text_backup_schedule)).setText(ApplicationPeriodTrackerLite.getBackupSchedule());
        }
    }

    /**
     * The restore offer appears only when the local database is empty; OK opens the restore screen
     * under RESTORE_CODE so its result is handled in onActivityResult.
     */
    private void displayShowBackupListAlert() {
        if (ApplicationPeriodTrackerLite.getDatabaseUtilities().isDBEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.activity_backup_support_would_you_like));
            builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(ActivityBackup.this, ActivityRestore.class);
                    startActivityForResult(intent, RESTORE_CODE);
                    dialogInterface.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * A stored value containing "never" shows the localized never text; any other value is shown
     * after the last-backup label, as "<label> <date>".
     */
    private void getSetLastBackup() {
        TextView textView = (TextView) findViewById(R.id.textview_text_backup);
        if (textView != null) {
            String lastBackup = ApplicationPeriodTrackerLite.getLastBackup();
            if (lastBackup.contains("never")) {
                textView.setText(getString(R.string.activity_backup_custom_dialog_last_backup_never));
                return;
            }
            textView.setText(String.format(Locale.getDefault(), "%s %s", new Object[]{getString(R.string.last_backup), lastBackup}));
        }
    }

    /**
     * Unknown status starts a login with the stored credentials, and connecting status only waits;
     * both show the progress dialog until the user-state broadcast calls this method again.
     */
    private void updateUserState() {
        UserAccountEngine.User_Status status = UserAccountEngine.getStatus();
        if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_UNKNOWN) {
            DisplayLogger.instance().debugLog(true, "Backup", "PTSGENGINE_USER_STATUS_UNKNOWN");
            UserAccountEngine.loginToAccount(UserAccountEngine.getEmailForBackup(), UserAccountEngine.getUserPassword());
            DisplayLogger.instance().debugLog(true, "Backup", "we are logging in");
            progress.setMessage(getString(R.string.progress_bar_please_wait));
            progress.show();
        } else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE) {
            DisplayLogger.instance().debugLog(true, "Backup", "PTSGENGINE_USER_STATUS_ACTIVE");
            getSetLastBackup();
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String string = extras.getString("from");
                // String.matches needs the whole extra to be exactly "login"; a value such as
                // "login2" does not set the flag.
                if (string != null && string.matches("login")) {
                    fromLogin = true;
                }
                updateAccountStatus();
            } else {
                updateAccountStatus();
            }
        } else if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_CONNECTING) {
            DisplayLogger.instance().debugLog(true, "Backup", "PTSGENGINE_USER_STATUS_CONNECTING");
            progress.setMessage(getString(R.string.progress_bar_please_wait));
            progress.show();
        } else if (status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INACTIVE || status == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            DisplayLogger.instance().debugLog(true, "ActivityBackup", "PTSGENGINE_USER_STATUS_INACTIVE -- loading Wait");
            startActivity(new Intent(this, ActivityBackupAccountWait.class));
            finish();
        } else {
            // Any other status closes the screen.
            DisplayLogger.instance().debugLog(true, "Backup", "ERROR");
            finish();
        }
    }

    /**
     * The progress dialog is dismissed on every non-cancelled reply. Status 200 or 201 sends the
     * body text to processCorrectResponse, and any other status goes to processErrorResponse; in
     * both cases the request is then removed from requestsMap by its request_name.
     */
    private static class RequestHandler extends Handler {
        WeakReference<ActivityBackup> parentReference;

        public RequestHandler(ActivityBackup activityBackup) {
            parentReference = new WeakReference<>(activityBackup);
        }

        public void handleMessage(Message message) {
            // REQUEST_CANCELLED messages are dropped, so requests cancelled in onDestroy never reach
            // the response handlers.
            if (message != null && message.what != GeneralHttpClient.REQUEST_CANCELLED) {
                ActivityBackup activityBackup = parentReference.get();
                if (activityBackup != null) {
                    if (!activityBackup.isFinishing() && activityBackup.progress != null && activityBackup.progress.isShowing()) {
                        activityBackup.progress.dismiss();
                    }
                    Map map = (Map) message.obj;
                    // The status is read through toString, so it parses whether the map holds a
                    // number or a string.
                    int intValue = Integer.valueOf(map.get("http_status").toString()).intValue();
                    String valueOf = String.valueOf(map.get("request_name"));
                    if (intValue == 200 || intValue == 201) {
                        activityBackup.processCorrectResponse(map.get("input_stream").toString(), valueOf);
                    } else {
                        activityBackup.processErrorResponse(valueOf);
                    }
                    WebServiceManager.removeServerRequest(activityBackup.requestsMap, valueOf, false);
                }
            }
        }
    }

    /**
     * A postBackupInfo body must hold response.item.backup.created_at. Without "item", the
     * response object's text becomes the error. Without "response", getJSONObject throws and the
     * exception message is stored. The finally block runs processBackupResult on every path, the
     * early return included.
     */
    private void processCorrectResponse(String response, String responseTag) {
        if (responseTag.equalsIgnoreCase("postBackupInfo")) {
            backupInfoUploadResult.clear();
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (!jsonObject.has("response") || !jsonObject.getJSONObject("response").has("item")) {
                    backupInfoUploadResult.put("error_message", jsonObject.getJSONObject("response").toString());
                    return;
                }
                backupInfoUploadResult.put("backup_date", jsonObject.getJSONObject("response").getJSONObject("item").getJSONObject("backup").optString("created_at"));
            } catch (JSONException e) {
                backupInfoUploadResult.put("error_message", e.getMessage());
            } finally {
                processBackupResult();
            }
        } else if (responseTag.equalsIgnoreCase("getS3ServerTime")) {
            // Setting the flag first means any 408/403 from the re-upload below shows the error
            // instead of asking for the time again.
            hasRequestedServerTime = true;
            if (response != null) {
                // The XML is regenerated and uploaded again, this time with the server-time reply
                // passed to the uploader.
                AppStorageHelper.Result xmlFile = new XmlGenerator().generateXMLFile("temp_backup.xml");
                if (xmlFile.isSuccessful()) {
                    new S3BackupUploader(backupHandler, response).execute(xmlFile.getFilePath());
                }
            } else {
                processErrorResponse(responseTag);
            }
        }
    }

    /**
     * Only the two known request names show an alert; any other tag is ignored.
     */
    private void processErrorResponse(String responseTag) {
        if (responseTag.equalsIgnoreCase("postBackupInfo")) {
            showNeutralAlert(getString(R.string.info), getString(R.string.activity_backup_custom_dialog_there_was), null);
        } else if (responseTag.equalsIgnoreCase("getS3ServerTime")) {
            showNeutralAlert(getString(R.string.backup_error_title_text), getString(R.string.backup_error_message_text), null);
        }
    }

    /**
     * The dialog comes from the inherited getDialogNeutral with a single OK button; a null
     * listener adds no action beyond the button's own.
     */
    private void showNeutralAlert(String title, String message, DialogInterface.OnClickListener onClickListener) {
        getDialogNeutral(title, message, getString(R.string.button_ok), onClickListener).show();
    }

    /**
     * Only lite builds act here: patron subscribers have the upgrade text hidden, and everyone
     * else sees it with the highlighted link.
     */
    private void updateUpgradeStatus() {
        if (ApplicationPeriodTrackerLite.isLite()) {
            if (PatronSubscriptionEngine.isPatronSubscriber()) {
                findViewById(R.id.textview_patron_upgrade).setVisibility(View.GONE);
            } else {
                findViewById(R.id.textview_patron_upgrade).setVisibility(View.VISIBLE);
                highlightJoiningPatron();
            }
        }
    }

    /**
     * The highlight phrase is located inside the upgrade message and made clickable, green and
     * bold; if it is not found, the message is shown as plain text. LinkMovementMethod is needed
     * for taps on the clickable span to be delivered, and those go to clickHandler.
     */
    private void highlightJoiningPatron() {
        String string = getString(R.string.account_upgrade_message);
        String string2 = getString(R.string.upgrade_highlight);
        SpannableString spannableString = new SpannableString(string);
        Pair<Integer, Integer> stringLocationIndexes = CommonUtils.getStringLocationIndexes(string2, string);
        if (stringLocationIndexes != null) {
            CommonUtils.makeLinkClickable(spannableString, ((Integer) stringLocationIndexes.first).intValue(), ((Integer) stringLocationIndexes.second).intValue(), clickHandler);
            CommonUtils.highlightWithColor(spannableString, Color.rgb(86, 126, 35), (Integer) stringLocationIndexes.first, (Integer) stringLocationIndexes.second);
            CommonUtils.boldText(spannableString, (Integer) stringLocationIndexes.first, (Integer) stringLocationIndexes.second);
        }
        TextView textView = (TextView) findViewById(R.id.textview_patron_upgrade);
        textView.setText(spannableString);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Every message opens the join screen, whatever its contents.
     */
    private static class ClickHandler extends Handler {

        WeakReference<ActivityBackup> parentReference;

        public ClickHandler(ActivityBackup activityBackup) {
            parentReference = new WeakReference<>(activityBackup);
        }

        public void handleMessage(Message message) {
            parentReference.get().loadJoinPatron();
        }
    }

    /**
     * The join URL is requested with the "settings" source, and the from_settings extra is set to
     * true.
     */
    private void loadJoinPatron() {
        Intent intent = new Intent(this, JoinPatronActivity.class);
        intent.putExtra("join_patron_url", PatronSubscriptionEngine.getJoinPatronURL("settings"));
        intent.putExtra("from_settings", true);
        startActivity(intent);
    }
}
