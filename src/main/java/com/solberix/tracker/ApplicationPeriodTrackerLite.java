/*
 * Android Application subclass that also acts as a static hub: the constructor stores the one
 * instance, and nearly every static helper reaches Context and a single private SharedPreferences
 * file through it, so no helper may run before Android has built the application. Most methods are
 * getters and setters for settings kept in that file. Cycle defaults live instead in a database
 * helper that is created on first use. A few methods derive values: average cycle length, whether
 * today is a fertile day, and a key:value string for the home-screen widget. The resume and
 * suspend methods start and stop the engines and, only in the lite package, load or unload a
 * native ad; an app-mode value chooses between the standard and companion keys for the TTC
 * settings.
 */
package com.solberix.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.solberix.tracker.activity.LifecycleHandler;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.PTModulesEngine;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.AmazonClientManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DFPAdViewHelper;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.WidgetUpdater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Implementing Configuration.Provider lets WorkManager take its configuration from this class when
 * first used, rather than from a default initializer.
 */
public class ApplicationPeriodTrackerLite extends MultiDexApplication implements Configuration.Provider {
    public static final String TAG = "PeriodTrackerLite";
    private static final String TAG_MON_SUN_CALENDAR = "tag_mon_sun_calendar";
    private static final String TAG_SHOW_DAY_CYCLE = "tag_show_day_cycle";
    private static final String TAG_HIDE_INTIMACY = "tag_hide_intimacy";
    private static final String TAG_HIDE_OVUL_AND_FERTILE = "tag_hide_ovul_and_fertile";
    public static final String TAG_THEME = "tag_theme";
    public static final String THEME_DEFAULT = "theme_natureg_";
    public static final String DELUXE_EXPORT = "deluxe_export";
    private static final String TAG_CLICKED_CALENDAR_ICON_NAME = "tag_clicked_calendar_icon_name";

    public static final String TAG_TEMPERATURE = "temperature";
    public static final String TAG_WEIGHT = "weight";
    private static final String TAG_FIRST_START = "first_start";
    private static final String TAG_FIRST_TEMP = "first_temp";
    private static final String TAG_FIRST_WEIGHT = "first_weight";
    private static final String TAG_PASSWORD = "password_tag";
    private static final String TAG_PASSWORD_PIN = "password_pin";
    private static final String TAG_SEVEN_DAYS_CHECK = "seven_days_check";
    private static final String TAG_SEVEN_DAYS_CHECK_YEAR = "seven_days_check_year";
    private static final int PTDataShareServiceVersion = 7;
    private static final int SOCIAL_SERVICE_VERSION_NUMBER = 7;
    private static final String TAG_SEVEN_DAYS_PERIOD_EXPIRED = "tag_seven_days_period_expired";
    public static final String TAG_PASSWORD_USER = "password_user_new";
    public static final String TAG_ONLINE_USER = "user_o";
    private static final String TAG_MONTH_CHECK_YEAR = "month_check_year";
    private static final String TAG_MONTH_CHECK_DAY_OF_YEAR = "month_check_day_of_month";
    private static final String TAG_BACKUP_STRING = "tag_backup_string";
    private static final String TAG_SCHEDULE = "schedule";
    private static final String TAG_SECRET_QUESTION = "secret_q";
    private static final String TAG_SECRET_ANSWER = "secret_a";

    //Used to check if major upgrade has happened.
    private static final String TAG_UPDATE = "tag_update";

    private static final String TAG_WIDGET_INFO = "tag_widget_info";

    private static final String TAG_LOCK_LOCALE = "tag_lock_locale";
    private static final String TAG_SET_LOCALE = "tag_set_locale";
    private static final String TAG_MIGRATED_PASSWORD = "migrated_password_status";
    private static final String TAG_LOGIN_STATUS = "user_login_status";

    public static final String TAG_APP_PAUSE = "tag_app_pause";
    /**
     * Starts as true, so the first check before any resume reports the app as coming from the
     * background; it is reset only by applicationGoingToBackground.
     */
    private static boolean isApplicationFromBackground = true;

    /**
     * These activity references and the home-page flag are plain static fields with no lifecycle
     * cleanup here, so whoever sets them must also clear or replace them.
     */
    private static Activity topMostSocialActivity;
    private static Activity appTopMostActivity;
    private static boolean isHomePageInstanceCreated;

    public static final String DEFAULT_CYCLE_LENGTH = "DefaultCycleKey";
    public static final String DEFAULT_PERIOD_LENGTH = "PeriodDaysKey";
    public static final String OVULATION = "DefaultOvulationKey";

    public static final String TAG_ALARMNAME_CUSTOM = "tag_alarmname_custom";
    public static final String TAG_ALARM_CUSTOM = "tag_alarm_custom";

    private static final String TAG_ALARM_PERIOD = "tag_alarm_period";
    private static final String TAG_ALARM_FERTILITY = "tag_alarm_fertility";
    private static final String TAG_ALARM_OVULATION = "tag_alarm_ovulation";

    /**
     * Assigned in the constructor, which Android runs before any component; every static helper
     * below dereferences it and throws NullPointerException if it is still null.
     */
    private static ApplicationPeriodTrackerLite instance;
    /**
     * Created on the first getDatabaseUtilities call and then shared by all the cycle-default
     * getters and setters.
     */
    private static NewDatabaseUtilities databaseUtilities;

    /**
     * Both requests stay null until a create method runs while shouldLoadAds is true, and
     * cleanupAdRequests sets them back to null.
     */
    private static AdManagerAdRequest publisherAdRequest;
    private static AdManagerAdRequest calendarPublisherAdRequest;

    private static AmazonClientManager awsClientManager;
    /**
     * Only incremented and decremented by the methods below, with no bounds check, so an unmatched
     * decrease makes it negative.
     */
    private static int openActivities;

    /**
     * Public and mutable, so any caller can change it at runtime; nothing in this class reads it.
     */
    public static String serverType = "Production";

    public static final int STANDARD_APP_MODE = 0;//When companion is off.
    public static final int DATA_SHARE_APP_MODE = 1;//When user is in the mode sharing his data.
    public static final int COMPANION_APP_MODE = 2;//When user is in companion mode.

    /**
     * Storing the instance here rather than in onCreate makes the static helpers usable as early
     * as possible in the process's life.
     */
    public ApplicationPeriodTrackerLite() {
        instance = this;
    }

    @Override
    public void onCreate() {
        // super.onCreate must run first; the lifecycle handler is then registered once for the
        // whole process, so every activity created later reports to it.
        super.onCreate();
        registerActivityLifecycleCallbacks(new LifecycleHandler());
    }

    /**
     * WorkManager (the widget's WidgetWorker) sets itself up with this on its first use.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Builds a configuration with all defaults: no custom worker factory, executor or logging
        // level is set.
        return new Configuration.Builder().build();
    }

    /**
     * Unsynchronized increment of a static counter; calls are expected from the main thread, where
     * activity lifecycle events arrive.
     */
    public static void increaseOpenActivities() {
        openActivities++;
    }

    public static void decreaseOpenActivities() {
        openActivities--;
    }

    public static int getOpenActivities() {
        return openActivities;
    }

    /**
     * Returns a new array on each call with index 0 for January through index 11 for December,
     * resolved in the current locale's strings.
     */
    public static String[] getMonthsList() {
        return new String[]{getStrFromStringsXML(R.string.january),
                getStrFromStringsXML(R.string.february),
                getStrFromStringsXML(R.string.march),
                getStrFromStringsXML(R.string.april),
                getStrFromStringsXML(R.string.may),
                getStrFromStringsXML(R.string.june),
                getStrFromStringsXML(R.string.july),
                getStrFromStringsXML(R.string.august),
                getStrFromStringsXML(R.string.september),
                getStrFromStringsXML(R.string.october),
                getStrFromStringsXML(R.string.november),
                getStrFromStringsXML(R.string.december)};
    }

    public static String getStrFromStringsXML(int resourceId) {
        // Goes through instance, so it cannot be used from code that runs before the Application
        // constructor.
        return instance.getString(resourceId);
    }

    public static long getAppPaused() {
        // If no pause time was ever saved, the default is the current time, so callers computing
        // "now minus paused" get about zero instead of a huge gap.
        return getSharedPreferences().getLong(TAG_APP_PAUSE, System.currentTimeMillis());
    }

    public static boolean isDeluxe() {
        // The build flavor is told apart only by an exact match on the package name; any other
        // package id yields false.
        return getInstance().getPackageName().equals("com.solberix.tracker.deluxe");
    }

    public static boolean isLite() {
        // Logs its result on every call; shouldLoadAds and resumeTasks go through it, so these
        // logs appear often.
        if (getInstance().getPackageName().equals("com.solberix.tracker.lite")) {
            DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "isLite-> true");
            return true;
        } else {
            DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "isLite-> false");
            return false;
        }
    }

    /**
     * Gives the same answer as isDeluxe; getSkin depends on this check.
     */
    public static boolean isDeluxeMode() {
        if (isDeluxe()) {
            return true;
        } else {
            return false;
        }
    }

    public static void setAppPaused(long appPaused) {
        getSharedPreferences().edit().putLong(TAG_APP_PAUSE, appPaused).apply();
    }

    /**
     * Stores the theme whatever the flavor; getSkin decides whether the stored value is used.
     */
    public static void setSkin(String resource) {
        getSharedPreferences().edit().putString(TAG_THEME, resource).apply();
    }

    public static String getSkin() {
        // Outside the deluxe package the stored theme is ignored and the default is returned, even
        // if an earlier run saved another value.
        if (!isDeluxeMode())
            return THEME_DEFAULT;
        return getSharedPreferences().getString(TAG_THEME, THEME_DEFAULT);
    }

    public static ApplicationPeriodTrackerLite getInstance() {
        return instance;
    }

    /**
     * Returns the previously stored version value and stores the current one.
     */
    public static int getVersion() {
        // Reads the stored value with 0 as default. Any non-negative value, the default included,
        // is then overwritten with the fixed 1730, so the first call on a fresh install returns 0
        // and every later call returns 1730. A stored negative value is returned and left
        // unchanged. Because the method writes as well as reads, a second call in the same session
        // no longer shows the earlier value.
        int toReturn = getSharedPreferences().getInt(TAG_UPDATE, 0);
        if (toReturn >= 0) {
            getSharedPreferences().edit().putInt(TAG_UPDATE, 1730).apply();
        }
        return toReturn;
    }

    public static boolean isFirstStart() {
        return getSharedPreferences().getBoolean(TAG_FIRST_START, true);
    }

    /**
     * Clears the first-start flag, sets the temperature unit through TemperatureWeightUtils, then
     * calls getVersion only for its side effect of stamping the current value, so a later
     * getVersion does not read this install as one that has upgraded from 0.
     */
    public static void setFirstStartFalse() {
        getSharedPreferences().edit().putBoolean(TAG_FIRST_START, false).apply();
        TemperatureWeightUtils.setFahrenheit();
        getVersion();
    }

    /**
     * Read-and-clear: returns true once, on the first call ever, and false after that, because the
     * flag is written false whenever it was true.
     */
    public static boolean isFirstTemp() {
        boolean toReturn;
        toReturn = getSharedPreferences().getBoolean(TAG_FIRST_TEMP, true);
        if (toReturn) {
            getSharedPreferences().edit().putBoolean(TAG_FIRST_TEMP, false).apply();
        }
        return toReturn;
    }

    /**
     * Same one-shot pattern as isFirstTemp, with its own key, so the two flags run independently.
     */
    public static boolean isFirstWeight() {
        boolean toReturn;
        toReturn = getSharedPreferences().getBoolean(TAG_FIRST_WEIGHT, true);
        if (toReturn) {
            getSharedPreferences().edit().putBoolean(TAG_FIRST_WEIGHT, false).apply();
        }
        return toReturn;
    }

    public static String getSecretQuestion() {
        return getSharedPreferences().getString(TAG_SECRET_QUESTION, "");
    }

    public static void setSecretQuestion(String question) {
        getSharedPreferences().edit().putString(TAG_SECRET_QUESTION, question).apply();
    }

    public static void setSecretAnswer(String newPassword) {
        getSharedPreferences().edit().putString(TAG_SECRET_ANSWER, newPassword).apply();
    }

    /**
     * The comparison ignores case, so "Blue" and "blue" both match a stored "BLUE"; the stored
     * answer is kept as the setter received it.
     */
    public static boolean checkQuestion(String password) {
        String savedPassword = getSharedPreferences().getString(TAG_SECRET_ANSWER, "");
        return savedPassword.equalsIgnoreCase(password);
    }

    /**
     * Every helper calls this again rather than caching; all of them share the one file named
     * here, in private mode.
     */
    public static SharedPreferences getSharedPreferences() {
        return instance.getSharedPreferences("PeriodTrackerLite",
                MODE_PRIVATE);
    }

    /**
     * Used for separate preference files such as the credentials file passed to
     * AmazonClientManager; the caller picks the file name and mode.
     */
    public static SharedPreferences getSharedPreferencesOfFile(String filename, int mode) {
        return instance.getSharedPreferences(filename, mode);
    }

    public static boolean isPasswordProtected() {
        return getSharedPreferences().getBoolean(TAG_PASSWORD, false);
    }

    public static String getPasscode() {
        return getSharedPreferences().getString(TAG_PASSWORD_PIN, "");
    }

    /**
     * Writes the flag and the PIN in two separate apply calls. When protection is switched off,
     * only the flag changes and the stored PIN is left as it is.
     */
    public static void setPasswordProtect(boolean b, String passcode) {
        getSharedPreferences().edit().putBoolean(TAG_PASSWORD, b).apply();
        if (b) {
            getSharedPreferences().edit().putString(TAG_PASSWORD_PIN, passcode).apply();
        }
    }

    /**
     * These keys track failed passcode entries: a count, the time the lockout ends, an
     * elapsed-time reading and a counter of reboots seen during a delay.
     */
    private static final String PASSWORD_FAILED_ATTEMPS = "PASSWORD_FAILED_ATTEMPS";
    private static final String PASSWORD_FAILED_DELAY_END_MILLIS = "PASSWORD_FAILED_DELAY_END_MILLIS";
    private static final String PASSWORD_FAILED_DELAY_ELAPSED_TIME = "PASSWORD_FAILED_DELAY_ELAPSED_TIME";
    private static final String PASSWORD_ELAPSED_TIME_REBOOTED = "PASSWORD_ELAPSED_TIME_REBOOTED";

    public static int getPasscodeAttempsNumber() {
        return getSharedPreferences().getInt(PASSWORD_FAILED_ATTEMPS, 0);
    }

    public static void setFailedAttemptsToOpenPasscode(int attempsNumber) {
        getSharedPreferences().edit().putInt(PASSWORD_FAILED_ATTEMPS, attempsNumber).apply();
    }

    public static void setClearFailedAttempToOpenPasscode() {
        setFailedAttemptsToOpenPasscode(0);
    }

    /**
     * A null Calendar stores 0, which getPasscodeDelayTimeEnd reads as "no delay", the same as
     * setClearPasscodeDelayTimeEnd.
     */
    public static void setPasscodeDelayTimeEnd(Calendar date) {
        long timeInMillis = 0;
        if (date != null) {
            timeInMillis = date.getTimeInMillis();
        }
        getSharedPreferences().edit().putLong(PASSWORD_FAILED_DELAY_END_MILLIS, timeInMillis).apply();
    }

    public static void setClearPasscodeDelayTimeEnd() {
        getSharedPreferences().edit().putLong(PASSWORD_FAILED_DELAY_END_MILLIS, 0).apply();
    }

    public static Calendar getPasscodeDelayTimeEnd() {
        long timeInMillis = getSharedPreferences().getLong(PASSWORD_FAILED_DELAY_END_MILLIS, 0);
        // Zero or a negative stored value returns null; any positive value is turned back into a
        // Calendar in the default time zone.
        if (timeInMillis > 0) {
            Calendar tempCalendar = Calendar.getInstance();
            tempCalendar.setTimeInMillis(timeInMillis);
            return tempCalendar;
        }
        return null;
    }

    /**
     * Stores a raw long for the caller to compare against later; this class does not interpret it.
     */
    public static void setRealElapsedTimeForPasscodeDelay(long realElapsedTime) {
        getSharedPreferences().edit().putLong(PASSWORD_FAILED_DELAY_ELAPSED_TIME, realElapsedTime).apply();
    }

    public static long getRealElapsedTimeForPasscodeDelay() {
        return getSharedPreferences().getLong(PASSWORD_FAILED_DELAY_ELAPSED_TIME, 0);
    }

    /**
     * Read-then-write increment; two calls back to back with no other writes give a stored count
     * of the old value plus 2.
     */
    public static void setRebootedRealElapsedTime() {
        int oldValue = getRealElapsedTimeIsRebootedCount();
        getSharedPreferences().edit().putInt(PASSWORD_ELAPSED_TIME_REBOOTED, oldValue + 1).apply();
    }

    public static void setClearRealElapsedTimeIsRebooted() {
        getSharedPreferences().edit().putInt(PASSWORD_ELAPSED_TIME_REBOOTED, 0).apply();
    }

    public static int getRealElapsedTimeIsRebootedCount() {
        return getSharedPreferences().getInt(PASSWORD_ELAPSED_TIME_REBOOTED, 0);
    }

    //Social related information
    private static final String SOCIAL_IS_MODERATOR_MODE = "SOCIAL_IS_MODERATOR_MODE";

    private static final String SOCIAL_USERSTATE = "SOCIAL_USERSTATE";

    /**
     * Stores whatever int UserAccountEngine reports for the current status; getSocialState returns
     * 0 when nothing was saved.
     */
    public static void saveSocialState() {
        int value = UserAccountEngine.getIntOfCurrentStatus();
        getSharedPreferences().edit().putInt(SOCIAL_USERSTATE, value).apply();
    }

    public static int getSocialState() {
        return getSharedPreferences().getInt(SOCIAL_USERSTATE, 0);
    }

    //Onboard popups
    private static final String ONBOARD_GROUP = "ONBOARD_GROUP";
    private static final String ONBOARD_CHAT = "ONBOARD_CHAT";
    private static final String ONBOARD_FEED = "ONBOARD_FEED";

    /**
     * Each onboarding flag defaults to false and can only be set to true here; none of them is
     * ever reset in this class.
     */
    public static boolean hasShownGroupOnboard() {
        return getSharedPreferences().getBoolean(ONBOARD_GROUP, false);
    }

    public static void setHasShownGroupOnboard() {
        getSharedPreferences().edit().putBoolean(ONBOARD_GROUP, true).apply();
    }

    public static boolean hasShownChatOnboard() {
        return getSharedPreferences().getBoolean(ONBOARD_CHAT, false);
    }

    public static void setHasShownChatOnboard() {
        getSharedPreferences().edit().putBoolean(ONBOARD_CHAT, true).apply();
    }

    public static boolean hasShownFeedOnboard() {
        return getSharedPreferences().getBoolean(ONBOARD_FEED, false);
    }

    public static void setHasShownFeedOnboard() {
        getSharedPreferences().edit().putBoolean(ONBOARD_FEED, true).apply();
    }

    private static final String HAS_LOGGED_MORE_THAN_ONCE = "HAS_LOGGED_MORE_THAN_ONCE";

    /**
     * Set-only flag; once true it stays true unless the preferences are cleared.
     */
    public static boolean hasUserLoggedInMoreThanOnce() {
        return getSharedPreferences().getBoolean(HAS_LOGGED_MORE_THAN_ONCE, false);
    }

    public static void sethasUserLoggedInMoreThanOnce() {
        getSharedPreferences().edit().putBoolean(HAS_LOGGED_MORE_THAN_ONCE, true).apply();
    }

    /**
     * Asks ConnectivityManager for the active network and reports true only if one exists and
     * reports itself connected; no active network gives false.
     */
    public static boolean hasInternetConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public static boolean isSocialModerator() {
        return getSharedPreferences().getBoolean(SOCIAL_IS_MODERATOR_MODE, false);
    }

    public static void setIsSocialModerator(boolean isModerator) {
        getSharedPreferences().edit().putBoolean(SOCIAL_IS_MODERATOR_MODE, isModerator).apply();
    }

    public static NewDatabaseUtilities getDatabaseUtilities() {
        // Created once from the application context, so it does not keep any activity alive, and
        // reused by every later call.
        if (databaseUtilities == null) {
            databaseUtilities = new NewDatabaseUtilities(instance.getApplicationContext());
        }
        return databaseUtilities;
    }

    /**
     * Default period length plus the fixed extension; with a default of 5 days the limit is 5 + 7
     * = 12.
     */
    public static int getCurrentPeriodLengthLimit() {
        return (getDefaultPeriodLength() + getCurrentPeriodExtensionDays());
    }

    /**
     * Cycle length, period length and ovulation defaults come from the database helper, not from
     * SharedPreferences, each stored under its own key.
     */
    public static int getDefaultCycleLength() {
        return (getDatabaseUtilities().getDbInfo(DEFAULT_CYCLE_LENGTH));
    }

    /**
     * The overload with a temporary flag passes it to setDbInfo; the two-argument form uses that
     * method's own default handling.
     */
    public static void setDefaultCycleLength(int value, boolean temporary) {
        getDatabaseUtilities().setDbInfo(DEFAULT_CYCLE_LENGTH, value, temporary);
    }

    public static void setDefaultCycleLength(int value) {
        getDatabaseUtilities().setDbInfo(DEFAULT_CYCLE_LENGTH, value);
    }

    public static int getDefaultPeriodLength() {
        return (getDatabaseUtilities().getDbInfo(DEFAULT_PERIOD_LENGTH));
    }

    public static void setDefaultPeriodLength(int value, boolean temporary) {
        getDatabaseUtilities().setDbInfo(DEFAULT_PERIOD_LENGTH, value, temporary);
    }

    public static void setDefaultPeriodLength(int value) {
        getDatabaseUtilities().setDbInfo(DEFAULT_PERIOD_LENGTH, value);
    }

    /**
     * Fixed at 7 days, with no stored setting behind it.
     */
    public static int getCurrentPeriodExtensionDays() {
        return 7;
    }

    public static int getOvulation() {
        return (getDatabaseUtilities().getDbInfo(OVULATION));
    }

    public static void setOvulation(int value, boolean temporary) {
        getDatabaseUtilities().setDbInfo(OVULATION, value, temporary);
    }

    public static void setOvulation(int value) {
        getDatabaseUtilities().setDbInfo(OVULATION, value);
    }


    /**
     * The lock is an int in the database info table: 1 means locked and any other value means
     * unlocked.
     */
    public static boolean isAverageCycleLockedToDefault() {
        return getDatabaseUtilities().getDbInfo("AlwaysDefaultCycleKey") == 1;
    }

    /**
     * Returns whatever UserAccountEngine.userInfo holds at the time of the call; nothing is copied
     * or cached here.
     */
    public static UserProfile getLoggedUser() {
        UserProfile tempUserProfile = UserAccountEngine.userInfo;

        return tempUserProfile;
    }

    public static boolean hasMigratedPassword() {
        return getSharedPreferences().getBoolean(TAG_MIGRATED_PASSWORD, false);
    }

    public static void setHasMigratedPassword(boolean hasMigrated) {
        getSharedPreferences().edit().putBoolean(TAG_MIGRATED_PASSWORD, hasMigrated).apply();
    }

    public static void saveLoginStatusForBackup(String value) {
        getSharedPreferences().edit().putString(TAG_LOGIN_STATUS, value).apply();
    }

    public static String getLoginStatusForBackup() {
        return getSharedPreferences().getString(TAG_LOGIN_STATUS, "");
    }

    /**
     * Maps the boolean onto the 1 or 0 that isAverageCycleLockedToDefault reads back.
     */
    public static void lockAverageCycleLengthToDefault(boolean toLock, boolean temporary) {
        int temp = 0;
        if (toLock) {
            temp = 1;
        }
        getDatabaseUtilities().setDbInfo("AlwaysDefaultCycleKey", temp,
                temporary);
    }

    public static void lockAverageCycleLengthToDefault(boolean toLock) {
        int temp = 0;
        if (toLock) {
            temp = 1;
        }
        getDatabaseUtilities().setDbInfo("AlwaysDefaultCycleKey", temp);
    }

    /**
     * Logging here is switched on while the matching getter logs with the flag off, so only writes
     * show up in the debug log.
     */
    public static void lockLocaleToEN(boolean toLock) {
        DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "lockLocaleToEN->" + toLock);
        getSharedPreferences().edit().putBoolean(TAG_LOCK_LOCALE, toLock).apply();
    }

    public static boolean isLocaleLockedToEN() {
        DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "isLocaleLockedToEN->"+getSharedPreferences().getBoolean(TAG_LOCK_LOCALE, false));
        return getSharedPreferences().getBoolean(TAG_LOCK_LOCALE, false);
    }

    public static void saveLocale(String localeName){
        "".matches(getLocale());
        // Stores the locale name as given; getLocale returns it, or an empty string when none was
        // saved.
        getSharedPreferences().edit().putString(TAG_SET_LOCALE, localeName).apply();
    }

    private static final String CREATED_ACCOUNT = "CREATED_ACCOUNT";

    /**
     * Writes the CREATED_ACCOUNT flag that hasActivationExpired reads.
     */
    public static void setAccountInActive(boolean newValue) {
        getSharedPreferences().edit().putBoolean(CREATED_ACCOUNT, newValue).apply();
    }

    public static boolean hasActivationExpired() {
        // Returns true only when the account status is INVALID and the flag was set true; any
        // other status gives false whatever the flag holds.
        if (UserAccountEngine.getStatus() == UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_INVALID) {
            return getSharedPreferences().getBoolean(CREATED_ACCOUNT, false);
        }
        return false;
    }

    private static final String NO_ACCOUNT_NOTIFICATION = "NO_ACCOUNT_NOTIFICATION";
    private static final String NO_ACCOUNT_NOTIFICATION_LAST_DATE = "NO_ACCOUNT_NOTIFICATION_LAST_DATE";

    public static void setNoAccountNotificationStatusTapped(boolean newValue) {
        getSharedPreferences().edit().putBoolean(NO_ACCOUNT_NOTIFICATION, newValue).apply();
    }

    public static boolean isNoAccountNotificationStatusTapped() {
        return getSharedPreferences().getBoolean(NO_ACCOUNT_NOTIFICATION, false);
    }

    /**
     * The date is a plain int; the getter's default comes from CommonUtils.getTodayYyyyMmDd, so
     * before any value is saved it reports today as the last shown date.
     */
    public static void setNoAccountNoficationLastShownDate(int date) {
        getSharedPreferences().edit().putInt(NO_ACCOUNT_NOTIFICATION_LAST_DATE, date).apply();
    }

    public static int getNoAccountNoficationLastShownDate() {
        int date = getSharedPreferences().getInt(NO_ACCOUNT_NOTIFICATION_LAST_DATE, CommonUtils.getTodayYyyyMmDd());
        return date;
    }

    /**
     * Returns an empty string rather than null when no locale was saved, so callers can compare it
     * without a null check.
     */
    public static String getLocale(){
        String localeToReturn = null;
        localeToReturn = getSharedPreferences().getString(TAG_SET_LOCALE, "");
        DisplayLogger.instance().debugLog(false, "ApplicationPeriodTrackerLite", "getLocale->"+localeToReturn);
        return localeToReturn;
    }

    /**
     * When the average is locked, the stored default is returned with no scan. Otherwise start
     * periods are read newest first and up to three gaps between neighbouring periods are
     * averaged.
     */
    public static int getAverageCycleLength() {
        int averageCycleLength = 0;
        if (isAverageCycleLockedToDefault()) {
            averageCycleLength = getDefaultCycleLength();
        } else {
            // The list is sorted newest first, so index s is always older than index s - 1.
            final ArrayList<Periods> descPeriods = getDatabaseUtilities().getStartPeriodsDesc();
            ArrayList<Integer> cycleLengths = new ArrayList<>();
            int s;
            if (descPeriods.size() > 0) {
                Periods tempPeriod;
                for (s = 0; s < descPeriods.size(); s++) {
                    // Checked before each new period is read, so the average uses at most the
                    // three most recent valid gaps; collecting three needs at least four periods.
                    if (cycleLengths.size() == 3) {
                        break;
                    }

                    tempPeriod = descPeriods.get(s);
                    // A period of type 3 ends the scan, so no older periods are used; if the
                    // newest period has type 3, no gaps are collected and the default cycle length
                    // is returned.
                    if (tempPeriod.getType() == 3) {
                        break;
                    }
                    // Index 0 has no newer neighbour, so gaps begin at index 1, measured from the
                    // older period at s to the newer one at s - 1.
                    if (s > 0) {
                        int tempCycleDifference = 0;
                        tempCycleDifference = PeriodUtils.getCycleLength(tempPeriod.getYyyymmdd(), descPeriods.get(s - 1).getYyyymmdd());
                        // Gaps outside PeriodUtils' valid range are skipped without counting
                        // toward the limit of three, so the scan carries on to older periods.
                        if (!PeriodUtils.isCycleLengthOutsideValidRange(tempCycleDifference)) {
                            cycleLengths.add(tempCycleDifference);
                        }
                    }

                }

                if (cycleLengths.size() > 0) {
                    for (s = 0; s < cycleLengths.size(); s++) {
                        averageCycleLength = averageCycleLength + cycleLengths.get(s);
                    }
                    // Rounds to the nearest day: gaps of 27, 29 and 30 sum to 86, and 86 / 3 =
                    // 28.67 rounds to 29; gaps of 28 and 29 give 28.5, which Math.round makes 29.
                    averageCycleLength = (int) Math.round(averageCycleLength * 1.0 / cycleLengths.size());
                }
                // With no valid gaps the sum stays 0, so this falls back to the stored default
                // cycle length.
                if (averageCycleLength <= 0) {
                    averageCycleLength = getDefaultCycleLength();
                }
            } else {
                // With no start periods at all, the stored default is used directly.
                averageCycleLength = (getDefaultCycleLength());
            }
        }
        return averageCycleLength;
    }

    public static boolean isFertileDay() {
        Calendar today = Calendar.getInstance();
        // Only the latest start or pregnancy record matters; with no record, or a record whose
        // type is not 0, the method returns false.
        Periods lastPeriod = getDatabaseUtilities().getLastStartPregPeriod();
        if (lastPeriod != null) {

            if (lastPeriod.getType() == 0) {
                // The ovulation date for that period depends on whether TTC mode is on, so
                // switching TTC mode can move the fertile window.
                int tempOvulation = PeriodUtils.getOvulationYyyymmddForPeriod(lastPeriod.getYyyymmdd(),
                        isTTCModeEnabled());
                Calendar ovulationDate = CalendarViewUtils.getCalendarFromYyyymmdd(tempOvulation);
                DisplayLogger.instance().debugLog(true, "Lite", "dayDiff->" + tempOvulation);
                // The signed day difference between today and the ovulation date is kept without
                // taking its absolute value, so days before and after ovulation are told apart.
                int dayDiff = CalendarViewUtils.getDifferenceInDaysWithoutAbs(today, ovulationDate);
                DisplayLogger.instance().debugLog(true, "Lite", "dayDiff->" + dayDiff);
                // The window covers the seven signed values from -5 to 1 inclusive: a difference
                // of -3 gives true, while -6 or 2 gives false.
                if (dayDiff >= -5 && dayDiff <= 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * In companion mode only the companion flag counts. In the other modes the standard TTC key
     * must exist and be true, and since getTTCModeStatus defaults to false an absent key also
     * gives false.
     */
    public static boolean isTTCModeEnabled() {
        if (getAppMode() == COMPANION_APP_MODE) {
            return getTTCModeStatus();
        }
        return (doesTTCExist() && getTTCModeStatus());
    }

    /**
     * Parses the string built by getWidgetInfo, in the form "key:value,key:value", into a map.
     * Entries that do not split into exactly two parts, such as ones with an extra colon or an
     * empty segment, are dropped, and a repeated key keeps its last value. An empty string gives
     * an empty map; a null argument throws on the length call.
     */
    public static Map<String, String> convertWidgetInfoToMap(String widgetString){
        Map<String, String> widgetMap = new HashMap<>();
        if(widgetString.length()>0) {
            String[] keysValues = widgetString.split(",");
            for (int i = 0; i<keysValues.length; i++){
                String[] keyWithValue = keysValues[i].split(":");
                if(keyWithValue.length == 2){
                    widgetMap.put(keyWithValue[0], keyWithValue[1]);
                }
            }
        }
        return widgetMap;
    }

    /**
     * Builds the same six keys in both branches, but in a different order, joined with ':' and
     * ','. The result has no trailing comma, because the last entry of each branch omits it.
     */
    public static String getWidgetInfo(){
        Log.d(TAG, "getWidgetInfo");
        StringBuilder widgetDataStringBuilder = new StringBuilder();
        int pregnancyDaysInTotal;
        if(PregnancyModeManager.isPregnancyMode()) {
            widgetDataStringBuilder.append("is_pregnancy_mode");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append("1");
            widgetDataStringBuilder.append(",");

            widgetDataStringBuilder.append("pregnancy_weeks");
            widgetDataStringBuilder.append(":");
            // Counts pregnancy days from a 280-day total: with 100 days to go, 280 - 100 = 180
            // days, written as 25 weeks and 5 days.
            pregnancyDaysInTotal = 280 - (PregnancyModeManager.getDaysToBaby());
            // Clamps only the low end: more than 280 days to go would give a negative count and
            // becomes 0. A negative days-to-baby value gives a total above 280, which is not
            // clamped.
            if(pregnancyDaysInTotal<0){
                pregnancyDaysInTotal = 0;
            }
            // Both operands are ints, so the division already truncates and the cast changes
            // nothing; 180 / 7 is 25 and 180 % 7 is 5.
            widgetDataStringBuilder.append((int) (pregnancyDaysInTotal / 7));
            widgetDataStringBuilder.append(",");

            widgetDataStringBuilder.append("pregnancy_days");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append((int) (pregnancyDaysInTotal % 7));
            widgetDataStringBuilder.append(",");

            widgetDataStringBuilder.append("is_fertile_day");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append("0");
            widgetDataStringBuilder.append(",");

            widgetDataStringBuilder.append("is_period_status");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append("0");
            widgetDataStringBuilder.append(",");

            widgetDataStringBuilder.append("day_count");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append("0");
        }else{
            // Outside pregnancy mode the fertile flag is worked out live by isFertileDay on each
            // call, so the widget string reflects the current date.
            widgetDataStringBuilder.append("is_fertile_day");
            widgetDataStringBuilder.append(":");
            if(ApplicationPeriodTrackerLite.isFertileDay()){
                widgetDataStringBuilder.append("1");
            }else{
                widgetDataStringBuilder.append("0");
            }
            widgetDataStringBuilder.append(",");

            int cycleDay = PeriodUtils.getCycleDayNumber();
            // During the current period, day_count holds the cycle day number; otherwise it holds
            // PeriodUtils' days left, so the same key means different things depending on
            // is_period_status.
            if(PeriodUtils.isCycleDayWithinCurrentPeriodDays(cycleDay)) {
                widgetDataStringBuilder.append("is_period_status");
                widgetDataStringBuilder.append(":");
                widgetDataStringBuilder.append("1");
                widgetDataStringBuilder.append(",");

                widgetDataStringBuilder.append("day_count");
                widgetDataStringBuilder.append(":");
                widgetDataStringBuilder.append(cycleDay);
                widgetDataStringBuilder.append(",");
            }else{
                cycleDay = PeriodUtils.getDaysLeft();
                widgetDataStringBuilder.append("is_period_status");
                widgetDataStringBuilder.append(":");
                widgetDataStringBuilder.append("0");
                widgetDataStringBuilder.append(",");

                widgetDataStringBuilder.append("day_count");
                widgetDataStringBuilder.append(":");
                widgetDataStringBuilder.append(cycleDay);
                widgetDataStringBuilder.append(",");
            }

            // The pregnancy keys are written as zeros so the widget always gets every key,
            // whatever the mode.
            widgetDataStringBuilder.append("is_pregnancy_mode");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append("0");
            widgetDataStringBuilder.append(",");

            widgetDataStringBuilder.append("pregnancy_weeks");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append("0");
            widgetDataStringBuilder.append(",");

            widgetDataStringBuilder.append("pregnancy_days");
            widgetDataStringBuilder.append(":");
            widgetDataStringBuilder.append("0");
        }
        return widgetDataStringBuilder.toString();
    }

    public static void setBackupSchedule(String value) {
        getSharedPreferences().edit().putString(TAG_SCHEDULE, value).apply();
    }

    /**
     * With nothing stored the schedule reads as "Monthly".
     */
    public static String getBackupSchedule() {
        return getSharedPreferences().getString(TAG_SCHEDULE, "Monthly");
    }

    /**
     * Writes 2002, the same value getMonthlyBackupYear returns by default, so a cleared state
     * cannot be told apart from one that was never set; the day value is left as it is.
     */
    public static void clearMonthlyBackup() {
        getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_YEAR, 2002).apply();
    }

    /**
     * Year and day go into two separate apply calls; if the process stops between them only the
     * year may be saved.
     */
    public static void setMonthlyBackupTAGS(int year, int dayOfMonth) {
        getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_YEAR, year).apply();
        getSharedPreferences().edit().putInt(TAG_MONTH_CHECK_DAY_OF_YEAR, dayOfMonth).apply();
    }

    public static int getMonthlyBackupYear() {
        return getSharedPreferences().getInt(TAG_MONTH_CHECK_YEAR, 2002);
    }

    /**
     * Defaults to 3 when unset, to pair with the default year 2002.
     */
    public static int getMonthlyBackupDayOfYear() {
        return getSharedPreferences().getInt(TAG_MONTH_CHECK_DAY_OF_YEAR, 3);
    }

    private static final String USER_LOGGED_IN_FROM_LOGOUT = "USER_LOGGED_IN_FROM_LOGOUT";

    /**
     * Goes through the generic boolean helpers, so the flag defaults to false.
     */
    public static boolean didUserLoginFromLogout() {
        return getBooleanValueFromSharedPreferencesWithFalseDefault(USER_LOGGED_IN_FROM_LOGOUT);
    }

    public static void setDidUserLoginFromLogout(boolean newValue) {
        setBooleanValueToSharedPreferences(USER_LOGGED_IN_FROM_LOGOUT, newValue);
    }

    public static boolean isHideIntimacy() {
        return getSharedPreferences().getBoolean(TAG_HIDE_INTIMACY, false);
    }

    public static boolean isHideOvulAndFertility() {
        return getSharedPreferences().getBoolean(TAG_HIDE_OVUL_AND_FERTILE, false);
    }

    public static void setHideIntimacy(boolean isHidden) {
        getSharedPreferences().edit().putBoolean(TAG_HIDE_INTIMACY, isHidden).apply();
    }

    public static void setHideOvulAndFertility(boolean isHidden) {
        getSharedPreferences().edit().putBoolean(TAG_HIDE_OVUL_AND_FERTILE,
                isHidden).apply();
    }

    /**
     * The type is appended to the base key, so type 2 is stored under "tag_alarm_period2"; each
     * type keeps its own string and unset types read as an empty string.
     */
    public static void setAlarmPeriod(int type, String currentState){
        getSharedPreferences().edit().putString(TAG_ALARM_PERIOD+type, currentState).apply();
    }

    public static String getAlarmPeriod(int type){
        return getSharedPreferences().getString(TAG_ALARM_PERIOD+type, "");
    }

    public static void setAlarmFertility(int type, String currentState){
        getSharedPreferences().edit().putString(TAG_ALARM_FERTILITY+type, currentState).apply();
    }

    public static String getAlarmFertility(int type){
        return getSharedPreferences().getString(TAG_ALARM_FERTILITY+type, "");
    }

    public static void setAlarmOvulation(int type, String currentState){
        getSharedPreferences().edit().putString(TAG_ALARM_OVULATION+type, currentState).apply();
    }

    public static String getAlarmOvulation(int type){
        return getSharedPreferences().getString(TAG_ALARM_OVULATION+type, "");
    }

    public static void setShowDayCycle(boolean isHidden) {
        getSharedPreferences().edit().putBoolean(TAG_SHOW_DAY_CYCLE, isHidden).apply();
    }

    public static boolean isShowDayCycle() {
        return getSharedPreferences().getBoolean(TAG_SHOW_DAY_CYCLE, false);
    }

    /**
     * The seven-days check value and its year are stored separately; both getters return -2 when
     * nothing has been saved.
     */
    public static void setSevenDaysCheck(int value) {
         getSharedPreferences().edit().putInt(TAG_SEVEN_DAYS_CHECK, value).apply();

    }
    public static int getSevenDaysCheck() {
        return getSharedPreferences().getInt(TAG_SEVEN_DAYS_CHECK, -2);
    }

    public static void setSevenDaysCheckYear(int value) {
        getSharedPreferences().edit().putInt(TAG_SEVEN_DAYS_CHECK_YEAR, value).apply();

    }
    public static int getSevenDaysCheckYear() {
        return getSharedPreferences().getInt(TAG_SEVEN_DAYS_CHECK_YEAR, -2);
    }

    public static void setSevenDaysPeriodExpired(boolean value) {
        getSharedPreferences().edit().putBoolean(TAG_SEVEN_DAYS_PERIOD_EXPIRED,
                value).apply();
    }

    public static boolean isSevenDaysPeriodExpired() {
        return getSharedPreferences().getBoolean(TAG_SEVEN_DAYS_PERIOD_EXPIRED, false);
    }

    /**
     * The value is a free-form string; getLastBackup returns the literal "never" until the first
     * one is stored.
     */
    public static void setLastBackup(String value){
        DisplayLogger.instance().debugLog(true, "**** ApplicationPTLite", "setLastBackup->"+value);
        getSharedPreferences().edit().putString(TAG_BACKUP_STRING, value).apply();
    }

    public static String getLastBackup(){
        return getSharedPreferences().getString(TAG_BACKUP_STRING, "never");
    }

    public static boolean isMonSunCalendar() {
        return getSharedPreferences().getBoolean(TAG_MON_SUN_CALENDAR, false);
    }

    public static void setMonSunCalendar(boolean isMonSun) {
        getSharedPreferences().edit().putBoolean(TAG_MON_SUN_CALENDAR, isMonSun).apply();
    }

    /**
     * Created on first call with its own private preference file, kept apart from the main
     * settings file, and reused after that.
     */
    public static AmazonClientManager getAmazonClientMgr() {
        if (awsClientManager == null) {
            awsClientManager = new AmazonClientManager(ApplicationPeriodTrackerLite.getSharedPreferencesOfFile(
                    "com.solberix.tracker.utils.AwsCredentials", Context.MODE_PRIVATE));
        }

        return awsClientManager;
    }

    /**
     * Reports the flag last set by applicationGoingToBackground, and logs on every call.
     */
    public static boolean isFromBackground() {
        DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "isFromBackground()-->"+isApplicationFromBackground);
        return isApplicationFromBackground;
    }

    private static final boolean enableLogger = true;

    /**
     * Only sets the flag; the suspend and resume work is done in performToBackgroundOperation and
     * performResumeOperation.
     */
    public static void applicationGoingToBackground(boolean value) {
        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "applicationGoingToBackground()-->" + value);
        isApplicationFromBackground = value;
    }

    public static void performResumeOperation() {
        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "-------RESUMING------");
        // Tasks resume before the flag is cleared, so anything run during resumeTasks still sees
        // isFromBackground as true.
        resumeTasks();
        applicationGoingToBackground(false);
    }

    public static void performToBackgroundOperation() {
        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "-------SUSPENDING------");
        // Tasks are suspended first and the flag set afterwards, so code run during suspendTasks
        // still sees the app as being in the foreground.
        suspendTasks();
        applicationGoingToBackground(true);
    }

    /**
     * Starts every engine through PTModulesEngine, then, in the lite package only, loads the
     * shared native ad.
     */
    private static void resumeTasks() {
        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "------resumeTasks-----");
        //Resume all the managers, engines
        PTModulesEngine.startEnginges();
        if(isLite()) {
            DFPAdViewHelper.getSharedInstance().loadNativeCustomAd();
        }
    }

    /**
     * Reverses resumeTasks: stops the engines and, in the lite package only, unloads the native
     * ad.
     */
    private static void suspendTasks() {
        DisplayLogger.instance().debugLog(enableLogger, "ApplicationPeriodTrackerLite", "------suspendTasks-----");
        //Suspend all the managers and engines.
        PTModulesEngine.stopEngines();

        if(isLite()) {
            DFPAdViewHelper.getSharedInstance().unloadNativeCustomAd();
        }
    }

    private static final String UUID_FOR_DEVICE_ID = "UUID_FOR_DEVICE_ID";

    public static String getUUIDDeviceID(){
        String uuidForDeviceID = getSharedPreferences().getString(UUID_FOR_DEVICE_ID, null);
        // A random UUID is made only when none is stored, then saved, so the same id is returned
        // on every call until the preferences are cleared.
        if (uuidForDeviceID == null) {

            uuidForDeviceID = UUID.randomUUID().toString();
            getSharedPreferences().edit().putString(UUID_FOR_DEVICE_ID, uuidForDeviceID).apply();
        }

        DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "getUUIDDeviceID: "+uuidForDeviceID);
        return uuidForDeviceID;
    }

    public static boolean isDateFarFromFuture(int yyyymmdd){
        // The int is read as yyyyMMdd text; SimpleDateFormat is lenient by default, so an
        // out-of-range month or day rolls over into a later date instead of failing.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            String dateInStr = Integer.toString(yyyymmdd);
            Date convertedarrivalDate = sdf.parse(dateInStr);
            Calendar beginTime = Calendar.getInstance();
            beginTime.setTimeZone(TimeZone.getDefault());
            // The limit is now plus 30 days, keeping the current time of day, while the parsed
            // date is midnight, so a date exactly 30 days ahead gives false and 31 days ahead
            // gives true.
            beginTime.add(Calendar.DATE, 30);
            Date dateNow = beginTime.getTime();
            // Only a date strictly after the limit counts as far in the future; parse errors or
            // any other exception are caught, printed, and fall through to false.
            return (convertedarrivalDate != null && dateNow != null) && convertedarrivalDate.after(dateNow);
        } catch (ParseException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the first entry equal to alarmTime and reports whether one was found. The list is
     * always written back: an empty list becomes "", which is neither null nor longer than zero,
     * so the else branch stores null and SharedPreferences then removes the key.
     */
    public static boolean removeCustomAlarm(String alarmTime, String key) {
        ArrayList<String> alarmArrayList = getCustomAlarmArray(key);
        boolean toReturn = false;
        DisplayLogger.instance().debugLog(true, "removeCustomAlarm", "alarmName "+alarmTime);

        if(alarmArrayList!=null){
            if (alarmArrayList.contains(alarmTime)) {
                alarmArrayList.remove(alarmTime);
                toReturn = true;
            }
        }

        String convertedAlarmArray = convertCustomArrayListToString(alarmArrayList);
        DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "removeCustomAlarm->convertToString "+convertedAlarmArray);
        if(convertedAlarmArray!=null && convertedAlarmArray.length()>0) {
            getSharedPreferences().edit().putString(key, convertedAlarmArray).apply();
        }else{
            // Writing null through putString removes the key, so getCustomAlarmArray returns null
            // for it afterwards.
            getSharedPreferences().edit().putString(key, null).apply();
        }

        return toReturn;
    }

    /**
     * Adds alarmTime as the newest entry. An existing copy is removed first, so it moves to the
     * end and is never stored twice. Always returns true.
     */
    public static boolean addCustomAlarm(String alarmTime, String key) {
        ArrayList<String> alarmArrayList = getCustomAlarmArray(key);
        if(alarmArrayList==null) {
            alarmArrayList = new ArrayList<>();
            alarmArrayList.add(alarmTime);
        }else{
            if (alarmArrayList.contains(alarmTime)) {
                alarmArrayList.remove(alarmTime);
            }
            alarmArrayList.add(alarmTime);
        }

        String convertedAlarmArray = convertCustomArrayListToString(alarmArrayList);
        DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "addCustomAlarmName->convertToString "+convertedAlarmArray);
        // The list is never null here, so the joined string is never null and the check always
        // passes.
        if(convertedAlarmArray!=null) {
            getSharedPreferences().edit().putString(key, convertedAlarmArray).apply();
        }
        return true;
    }

    /**
     * The stored value is a ';'-joined string. A missing key gives null rather than an empty list,
     * so callers must check for null. An entry that itself contains ';' would come back as two
     * entries.
     */
    public static ArrayList<String> getCustomAlarmArray(String key) {
        String alarmSet = getSharedPreferences().getString(key, null);
        DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "getCustomAlarmArray->alarmSet--"+alarmSet);
        ArrayList<String> alarmArrayList = null;
        if(alarmSet != null) {
            // String.split drops trailing empty strings, so "a;b;" gives the same two entries as
            // "a;b".
            String[] convertedAlarmSet = alarmSet.split(";");
            alarmArrayList = new ArrayList<>();
            for(int i = 0; i<convertedAlarmSet.length; i++){
                DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "getCustomAlarmArray->convertedAlarmSet[i]--"+convertedAlarmSet[i]);
                alarmArrayList.add(convertedAlarmSet[i]);
            }
        }
        return alarmArrayList;
    }

    /**
     * Joins entries with ';', with no separator at the end: ["08:00", "21:30"] becomes
     * "08:00;21:30". An empty list gives "" and a null list gives null.
     */
    public static String convertCustomArrayListToString(ArrayList<String> alarmPeriodCustomArrayList) {
        String alarmCustomConvertedToString = null;
        if(alarmPeriodCustomArrayList!=null) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < alarmPeriodCustomArrayList.size(); i++) {
                DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "convertCustomArrayListToString->adding item--"+alarmPeriodCustomArrayList.get(i));
                stringBuilder.append(alarmPeriodCustomArrayList.get(i));
                stringBuilder.append(";");
            }
            if(stringBuilder.length()>0) {
                // Removes the separator added after the last entry; an empty builder is skipped,
                // since deleteCharAt would throw.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            alarmCustomConvertedToString = stringBuilder.toString();
            DisplayLogger.instance().debugLog(true, "ApplicationPeriodTrackerLite", "convertCustomArrayListToString->convertedString length--"+alarmCustomConvertedToString.length());
        }
        return alarmCustomConvertedToString;

    }

    /**
     * Uses exact string matching on the entries stored under the given key; a missing key gives
     * false.
     */
    public static boolean isCustomAlarmPresent(String newKey, String key) {
        ArrayList<String> alarmArrayList = getCustomAlarmArray(key);
        return alarmArrayList != null && alarmArrayList.contains(newKey);

    }

    public static String getClickedCalendarIconName() {
        return getSharedPreferences().getString(TAG_CLICKED_CALENDAR_ICON_NAME, "");
    }

    public static void setClickedCalendarIconName(String activity) {
        getSharedPreferences().edit().putString(TAG_CLICKED_CALENDAR_ICON_NAME, activity).apply();
    }

    /**
     * Checks only whether the standard key exists, whatever its value; the companion key is never
     * looked at.
     */
    public static boolean doesTTCExist(){
        return getSharedPreferences().contains("TTCModeKey");
    }

    /**
     * The app mode decides which key is read, so the standard and companion TTC settings never
     * overwrite each other.
     */
    public static boolean getTTCModeStatus() {
        if(getAppMode() == COMPANION_APP_MODE){
            return getSharedPreferences().getBoolean("CompanionTTCModeKey", false);
        }else {
            return getSharedPreferences().getBoolean("TTCModeKey", false);
        }
    }

    public static void setTTCModeStatus(boolean value) {
        if(getAppMode() == COMPANION_APP_MODE){
            getSharedPreferences().edit().putBoolean("CompanionTTCModeKey", value).apply();
        }else {
            getSharedPreferences().edit().putBoolean("TTCModeKey", value).apply();
        }
    }

    /**
     * The key is chosen by the caller and stored as given; the TTC update broadcast is sent only
     * when requested.
     */
    public static void setTTCMethodStatus(String key, boolean value, boolean broadCast){
        DisplayLogger.instance().debugLog(true,"ApplicationPeriodTrackerLite","setTTCMethodStatus->"+key);
        getSharedPreferences().edit().putBoolean(key, value).apply();
        if(broadCast) {
            TTCManager.broadcastForAllTTCUpdate("Settings");
        }
    }

    public static boolean getTTCMethodStatus(String key){
        return getSharedPreferences().getBoolean(key, false);
    }

    public static void setShowDayCycleHomePage(boolean value){
        getSharedPreferences().edit().putBoolean("CD_ON_HOMEPAGE_KEY", value).apply();
    }

    public static boolean getShowDayCycleHomePage(){
        return getSharedPreferences().getBoolean("CD_ON_HOMEPAGE_KEY", true);
    }

    public static void setTTCPredictPeriodLuteal(boolean value, boolean skipBroadcastAndWidgetUpdate){
        // In companion mode only the companion key is written, with no broadcast or widget
        // refresh, whatever skipBroadcastAndWidgetUpdate says.
        if(getAppMode() == COMPANION_APP_MODE){
            getSharedPreferences().edit().putBoolean("CompanionTTCPredictUsingLutealKey", value).apply();
        }else {
            getSharedPreferences().edit().putBoolean("TTCPredictUsingLutealKey", value).apply();
            if(!skipBroadcastAndWidgetUpdate) {
                TTCManager.broadcastForAllTTCUpdate("Settings");
                // The widget data is saved to preferences before the update request, so the
                // refreshed widget reads the new values.
                WidgetUpdater.saveAllDataForWidgetToSharedPreferences(getSharedPreferences());
                WidgetUpdater.updateWidgetAfterDataChanges(CommonUtils.getCommonContext());
            }
        }
    }

    public static boolean getTTCPredictPeriodLuteal(){
        if(getAppMode() == COMPANION_APP_MODE){
            return getSharedPreferences().getBoolean("CompanionTTCPredictUsingLutealKey", false);
        }else {
            return getSharedPreferences().getBoolean("TTCPredictUsingLutealKey", false);
        }
    }

    /**
     * Defaults to true when unset, so the bubble shows until it is turned off.
     */
    public static void setTTCBubbleState(boolean state){
        DisplayLogger.instance().debugLog(true,"TTCManager","setTTCBubbleState->"+state);
        getSharedPreferences().edit().putBoolean("ttc_bubble_state", state).apply();
    }

    public static boolean getTTCBubbleState(){
        return getSharedPreferences().getBoolean("ttc_bubble_state",true);
    }

    /**
     * The method name is used as the preferences key with no prefix; the fire-date and
     * settings-info accessors both store strings under the given name, so callers keep their names
     * apart.
     */
    public static String getTTCMethodNotificationFireDate(String methodName){
        String ttcNotificationFireDatesInfo = ApplicationPeriodTrackerLite.getSharedPreferences().
                getString(methodName, "");
        return ttcNotificationFireDatesInfo;
    }

    public static void setTTCMethodNotificationFireDate(String methodName, String value){
        getSharedPreferences().edit().putString(methodName, value).apply();
    }

    public static String getTTCMethodNotificationSettingsInfo(String methodName){
        String ttcNotificationSettingsInfo = ApplicationPeriodTrackerLite.getSharedPreferences().
                getString(methodName, "");
        return ttcNotificationSettingsInfo;
    }

    public static void setTTCMethodNotificationSettingsInfo(String methodName, String value){
        getSharedPreferences().edit().putString(methodName, value).apply();
    }

    /**
     * If the same key already holds a string, SharedPreferences.getBoolean throws
     * ClassCastException, so status keys must not be shared with the string accessors.
     */
    public static boolean getTTCMethodNotificationStatus(String methodName){
        boolean ttcNotificationStatus = ApplicationPeriodTrackerLite.getSharedPreferences().
                getBoolean(methodName, false);
        return ttcNotificationStatus;
    }

    public static void setTTCMethodNotificationStatus(String methodName, boolean value){
        getSharedPreferences().edit().putBoolean(methodName, value).apply();
    }

    /**
     * Same key-as-given storage as the TTC status pair, with a false default.
     */
    public static boolean getNonTTCMethodNotificationStatus(String methodName){
        boolean ttcNotificationStatus = ApplicationPeriodTrackerLite.getSharedPreferences().
                getBoolean(methodName, false);
        return ttcNotificationStatus;
    }

    public static void setNonTTCMethodNotificationStatus(String methodName, boolean value){
        getSharedPreferences().edit().putBoolean(methodName, value).apply();
    }

    /**
     * The pregnancy and fertility-medication notification data use fixed keys and default to an
     * empty string when unset.
     */
    public static String getTTCPregnancyNotificationFireDate(){
        String ttcNotificationFireDatesInfo = ApplicationPeriodTrackerLite.getSharedPreferences().
                getString("pregnancy_notification_firedate", "");
        return ttcNotificationFireDatesInfo;
    }

    public static void setTTCPregnancyNotificationFireDate(String value){
        getSharedPreferences().edit().putString("pregnancy_notification_firedate", value).apply();
    }
    public static String getTTCPregnancyNotificationSettingsInfo(){
        String ttcNotificationSettingsInfo = ApplicationPeriodTrackerLite.getSharedPreferences().
                getString("pregnancy_notification_info", "");
        return ttcNotificationSettingsInfo;
    }

    public static void setTTCPregnancyNotificationSettingsInfo(String value){
        getSharedPreferences().edit().putString("pregnancy_notification_info", value).apply();
    }

    public static String getTTCFertilityMedsNotificationFireDate(){
        String ttcNotificationFireDatesInfo = ApplicationPeriodTrackerLite.getSharedPreferences().
                getString("fert_meds_notification_firedate", "");
        return ttcNotificationFireDatesInfo;
    }

    public static void setTTCFertilityMedsNotificationFireDate(String value){
        getSharedPreferences().edit().putString("fert_meds_notification_firedate", value).apply();
    }
    public static String getTTCFertilityMedsNotificationSettingsInfo(){
        String ttcNotificationSettingsInfo = ApplicationPeriodTrackerLite.getSharedPreferences().
                getString("fert_meds_notification_info", "");
        return ttcNotificationSettingsInfo;
    }

    public static void setTTCFertilityMedsNotificationSettingsInfo(String value){
        getSharedPreferences().edit().putString("fert_meds_notification_info", value).apply();
    }


    /**
     * True only for the ACTIVE status; every other status, including INVALID, gives false.
     */
    public static boolean isUserLoggedInStatus(){
        if(UserAccountEngine.getStatus()== UserAccountEngine.User_Status.PTSGENGINE_USER_STATUS_ACTIVE){
            DisplayLogger.instance().debugLog(true,"ApplicationPeriodTrackerLite","isUserLoggedInStatus true");
            return true;
        }

        DisplayLogger.instance().debugLog(true,"ApplicationPeriodTrackerLite","isUserLoggedInStatus false");

        return false;
    }

    /**
     * Stores the raw mode; getAppMode may report a different mode depending on the language.
     */
    public static void setAppMode(int value){
        DisplayLogger.instance().debugLog(false,"ApplicationPeriodTrackerLite","setAppMode->"+value);
        getSharedPreferences().edit().putInt("app_mode", value).apply();
    }

    public static int getAppMode(){
        int mode = getSharedPreferences().getInt("app_mode",STANDARD_APP_MODE);

        //Data share mode is only used when the language is English.
        if(mode == DATA_SHARE_APP_MODE){
            // Only the value returned is changed; the stored mode stays 1, so switching back to
            // English brings data-share mode back.
            if(!CommonUtils.isLanguageEnglish()){
                mode = STANDARD_APP_MODE;
            }
        }
        DisplayLogger.instance().debugLog(false,"ApplicationPeriodTrackerLite","getAppMode->"+mode);
        return  mode;
    }

    /**
     * A plain stored count with a default of 0; nothing here increments it.
     */
    public static void setCompanionUnreadCount(int count){
        getSharedPreferences().edit().putInt("companion_unread_count", count).apply();
    }

    public static int getCompanionUnreadCount(){
        return getSharedPreferences().getInt("companion_unread_count", 0);
    }

    /**
     * Goes through getAppMode, so the flag is left untouched in standard or companion mode, and
     * also when data-share mode is stored but the language is not English.
     */
    public static void setCompanionDataChangesDetectedForUpload(boolean dataChangeDetected){
        //Only do this if in data sharer mode
        if(getAppMode()==DATA_SHARE_APP_MODE) {
            DisplayLogger.instance().debugLog(true, "**** ApplicationPeriodTrackerLite", "setCompanionDataChangesDetectedForUpload=" + dataChangeDetected);
            getSharedPreferences().edit().putBoolean("companion_data_change_detected", dataChangeDetected).apply();
        }
    }

    public static boolean getCompanionDataChangesDetectedForUpload(){
        return getSharedPreferences().getBoolean("companion_data_change_detected", false);
    }

    public static void setLatestCompanionDataName(String name){
        getSharedPreferences().edit().putString("companion_latest_data_name", name).apply();
    }

    public static String getLatestCompanionDataName(){
        return getSharedPreferences().getString("companion_latest_data_name", "");
    }

    /**
     * The companion backup flag, partner name and partner email are stored as plain strings and
     * booleans, with false or empty defaults.
     */
    public static boolean hasBackedUpCompanionData(){
        return getSharedPreferences().getBoolean("has_backed_up_companion_data", false);
    }

    public static void setHasBackedUpCompanionData(boolean value){
        getSharedPreferences().edit().putBoolean("has_backed_up_companion_data", value).apply();
    }

    public static String getCompanionPartnerName(){
        return getSharedPreferences().getString("companion_partner_name", "");
    }

    public static void setCompanionPartnerName(String name){
        getSharedPreferences().edit().putString("companion_partner_name", name).apply();
    }

    public static String getCompanionPartnerEmail(){
        return getSharedPreferences().getString("companion_partner_email", "");
    }

    public static void setCompanionPartnerEmail(String email){
        getSharedPreferences().edit().putString("companion_partner_email", email).apply();
    }

    /**
     * Both service version numbers are compile-time constants, not stored settings.
     */
    public static int getPTDataShareServiceVersion(){
        return PTDataShareServiceVersion;
    }

    public static int getSocialVersion() {
        return SOCIAL_SERVICE_VERSION_NUMBER;
    }
    //CLEANUP RELATED METHODS
    public static void resetOtherSharedPreferencesSettings() {
        // Empties the secret question and answer, then turns off passcode protection;
        // setPasswordProtect with false leaves the stored PIN as it is.
        setSecretQuestion("");
        setSecretAnswer("");
        setPasswordProtect(false, "");

        // Only an existing TTC key is cleared, so a reset never creates the key, which would make
        // doesTTCExist report true on its own.
        if (doesTTCExist()) {
            setTTCModeStatus(false);
        }

        // Passing true skips the broadcast and widget refresh, since this runs as part of a wider
        // reset.
        setTTCPredictPeriodLuteal(false, true);

    }

    public static void cleanupApp() {
        DisplayLogger.instance().debugLog(true, "**** ApplicationPeriodTrackerLite", "cleanupApp");
        // User data is removed first, then the database info is reset to defaults, then preference
        // settings are reset; the database steps do not depend on the preference reset.
        getDatabaseUtilities().emptyUserData();
        getDatabaseUtilities().setDbInfoValuesToDefault();
        resetOtherSharedPreferencesSettings();

    }
    private static final String FIRST_TIME_LOGIN_KEY = "first_time_login_key";

    /**
     * Defaults to true, so a fresh install counts as a first-time login until the flag is set
     * false.
     */
    public static boolean getFirstTimeLoginStatus(){
        return getSharedPreferences().getBoolean(FIRST_TIME_LOGIN_KEY, true);
    }

    public static void setFirstTimeLoginStatus(boolean firstTime){
        getSharedPreferences().edit().putBoolean(FIRST_TIME_LOGIN_KEY, firstTime).apply();
    }

    /**
     * Outside the lite package nothing is built and any earlier request is kept; on a fresh start
     * that leaves it null.
     */
    public static void createAdRequest() {
        // Creates a new ad request on a per-request basis.
        if (shouldLoadAds()) {
            publisherAdRequest = new AdManagerAdRequest.Builder().build();
        }
    }

    public static void createCalendarAdRequest() {
        // Creates a new ad request on a per-request basis.
        if (shouldLoadAds()) {
            calendarPublisherAdRequest = new AdManagerAdRequest.Builder().build();
        }
    }

    public static void createAdRequestForEUWithConsent(boolean nonPersonalized) {
        // Creates a new ad request on a per-request basis.
        if (shouldLoadAds()) {
            // The network extras bundle with "npa" set to "1" asks for non-personalized ads
            // through the AdMobAdapter; otherwise a plain request is built.
            if (nonPersonalized) {
                Bundle eeaConsentInfo = new Bundle();
                eeaConsentInfo.putString("npa", "1");
                publisherAdRequest = new AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, eeaConsentInfo).build();
            } else {
                publisherAdRequest = new AdManagerAdRequest.Builder().build();
            }
        }
    }

    public static void createCalendarAdRequestForEUWithConsent(boolean nonPersonalized) {
        // Creates a new ad request on a per-request basis.
        if (shouldLoadAds()) {
            if (nonPersonalized) {
                Bundle eeaConsentInfo = new Bundle();
                eeaConsentInfo.putString("npa", "1");
                calendarPublisherAdRequest = new AdManagerAdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, eeaConsentInfo).build();
            } else {
                calendarPublisherAdRequest = new AdManagerAdRequest.Builder().build();
            }
        }
    }

    public static void setEEAConsentForMediationSDKs(Context context){
        JSONObject eeaConsentStatus = new JSONObject();
        ConsentStatus consentStatus = ConsentInformation.getInstance(context)
                .getConsentStatus();
    }

    public static void setNotEEAConsentForMediationSDKs(Context context) {
    }

    /**
     * After this the getters return null even in the lite package, until a create method runs
     * again.
     */
    public static void cleanupAdRequests() {
        publisherAdRequest = null;
        calendarPublisherAdRequest = null;
    }

    /**
     * Outside the lite package this always returns null; inside it, the result is still null if no
     * create method has run since start or cleanup.
     */
    public static AdManagerAdRequest getAdRequest() {
        if (shouldLoadAds()) {
            DisplayLogger.instance().debugLog(true, "**** ApplicationPeriodTrackerLite", "getAdRequest not null");
            return publisherAdRequest;
        }else{
            return null;
        }
    }

    public static AdManagerAdRequest getCalendarAdRequest() {
        if (shouldLoadAds()) {
            DisplayLogger.instance().debugLog(true, "**** ApplicationPeriodTrackerLite", "getCalendarAdRequest not null");
            return calendarPublisherAdRequest;
        } else {
            return null;
        }
    }

    /**
     * Ads depend only on the package check, so every ad method here is a no-op or returns null in
     * the deluxe and other packages.
     */
    public static boolean shouldLoadAds() {
        return isLite();
    }

    /**
     * API level 29 is Android 10, so this is true up to Android 10 and false from Android 11 (API
     * 30) on.
     */
    public static boolean isLessThanAndroidR(){
        return Build.VERSION.SDK_INT <= 29;
    }

    private static final String ADS_NEEDS_CONSENT = "ads_needs_consent";

    /**
     * Defaults to true, so consent counts as needed until it is explicitly set false.
     */
    public static boolean getAdsNeedsToGetConsent() {
        return getSharedPreferences().getBoolean(ADS_NEEDS_CONSENT, true);
    }

    public static void setAdsNeedsToGetConsent(boolean adsNeedConsent) {
        getSharedPreferences().edit().putBoolean(ADS_NEEDS_CONSENT, adsNeedConsent).apply();
    }

    //STORRING DATA in prefrences
    public static void setStringValueToSharedPreferences(String key, String newValue){
        // These generic helpers read and write any key in the main preference file; the getters
        // default to "", 0 or false.
        getSharedPreferences().edit().putString(key, newValue).apply();
    }

    public static String getStringValueFromSharedPreferencesWithEmptyDefault(String key){
        String value = getSharedPreferences().getString(key, "");
        return value;
    }

    /**
     * Reports whether the key is present, whatever its value or type.
     */
    public static boolean doesItemExistInSharedPreferences(String key){
        return getSharedPreferences().contains(key);
    }

    public static void setIntValueToSharedPreferences(String key, int newValue){
        getSharedPreferences().edit().putInt(key, newValue).apply();
    }

    /**
     * A missing key and a stored 0 both give 0; use doesItemExistInSharedPreferences to tell them
     * apart.
     */
    public static int getIntValueFromSharedPreferencesWithEmptyDefault(String key){
        int value = getSharedPreferences().getInt(key, 0);
        return value;
    }

    public static void setBooleanValueToSharedPreferences(String key, boolean newValue){
        getSharedPreferences().edit().putBoolean(key, newValue).apply();
    }

    /**
     * A stored false and a missing key give the same result; several flags above depend on that
     * default.
     */
    public static boolean getBooleanValueFromSharedPreferencesWithFalseDefault(String key){
        boolean value = getSharedPreferences().getBoolean(key, false);
        return value;
    }

    /**
     * Keeps a strong reference to the activity passed in; callers replace it, or pass null, when
     * that activity goes away.
     */
    public static void setTopMostSocialActivity(Activity topmostsocialactivity){
        topMostSocialActivity = topmostsocialactivity;
    }

    public static Activity getTopMostSocialActivity(){
        return topMostSocialActivity;
    }

    /**
     * Same strong-reference rule as the social activity field, for the topmost app activity.
     */
    public static void setAppTopMostActivity(Activity appTopmostActivity){
        appTopMostActivity = appTopmostActivity;
    }

    public static Activity getAppTopMostActivity(){
        return appTopMostActivity;
    }

    /**
     * In-memory only, so the flag starts false again in each new process.
     */
    public static void setIsHomePageCreated(boolean isCreated){
        isHomePageInstanceCreated = isCreated;
    }

    public static boolean getIsHomePageCreated(){
        return isHomePageInstanceCreated;
    }

    /**
     * The stored flag defaults to false, so an untouched install reports false here until the
     * setter stores true.
     */
    public static boolean isCalendarOpenedFirstTime(){
        return getBooleanValueFromSharedPreferencesWithFalseDefault("CALENDAR_FIRST_OPEN");
    }

    public static void setIsCalendarOpenedFirstTime(boolean isFirstTime){
        setBooleanValueToSharedPreferences("CALENDAR_FIRST_OPEN", isFirstTime);
    }

    /**
     * Custom logging is off unless turned on, through the generic boolean helpers.
     */
    public static boolean getCustomLogsEnabled() {
        return getBooleanValueFromSharedPreferencesWithFalseDefault("custom_logs_enabled");
    }

    public static void setCustomLogsEnabled(boolean enabled) {
        setBooleanValueToSharedPreferences("custom_logs_enabled", enabled);
    }
}
