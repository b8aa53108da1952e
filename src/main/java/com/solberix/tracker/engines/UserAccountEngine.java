/*
 * Keeps the signed-in account session in static state and drives its network calls. start() either
 * reuses a saved token to fetch the profile or logs in with the stored email and password. Every
 * internally started request reports to the shared RequestHandler, which routes each reply by its
 * request name to a process method; that method clears the matching request field and updates
 * User_Status. Status changes notify other engines and send a local broadcast. A successful login
 * also registers or deletes this device's FCM token on the server, stores patron subscription
 * fields in SharedPreferences, refreshes health-challenge counts and pushes local TTC and
 * pregnancy flags. Logout can chain a device deregistration before the logout call, and passwords
 * and the auth token are stored through KeyStoreManager, falling back to plaintext when encryption
 * fails.
 */
package com.solberix.tracker.engines;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.HealthChallengesDataHandler;
import com.solberix.tracker.container.RemoteDevice;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.lifestyle.FitbitWebServiceEngine;
import com.solberix.tracker.utils.AccountBackupManager;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.GeneralHttpClient;
import com.solberix.tracker.utils.KeyStoreManager;
import com.solberix.tracker.utils.NetworkRequest;
import com.solberix.tracker.utils.NotificationsUtils;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.WebServiceManager;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import static com.solberix.tracker.engines.UserAccountEngine.PTPatronStatus.*;
import static com.solberix.tracker.engines.UserAccountEngine.User_Status.*;

public class UserAccountEngine {

   /**
    * One handler shared by every request this class starts itself. Its handleMessage dispatches on
    * the "request_name" entry of the reply map. Because it is built with the no-argument Handler
    * constructor, it binds to the looper of the thread that first initialises this class.
    */
   private static final RequestHandler requestHandler = new RequestHandler();
   /**
    * Current session state. It may be null until first set; getStatus substitutes UNKNOWN in that
    * case.
    */
   private static User_Status status;
   /**
    * In-memory copy of the auth token. While it is null, getAuthToken reloads it from preferences;
    * stop() sets it back to null, and a successful login overwrites it.
    */
   private static String authenticationToken;
   /**
    * Installed as the JVM-wide CookieHandler just before each login request. This keeps cookies
    * set by the sessions endpoint for later HttpURLConnection calls.
    */
   public static CookieManager globalCookieManager = new CookieManager();
   /**
    * Each field holds one in-flight request so that stop() can cancel it. The matching process
    * method resets the field to null when the reply arrives.
    */
   private static NetworkRequest loginRequest, logoutRequest, registerRequest, deregisterRequest, healthChallengeRequest, updatePatronInfoRequest,getProfileInformationRequest;
   /**
    * Set to true by processLogoutResponse on every completed logout.
    */
   public static boolean shouldSocialProcessLoggedOut = false;
   /**
    * Set by deregisterDeviceAndLogout and cleared by deregisterDeviceFromServer. It is consumed,
    * and reset, by whichever deregister outcome runs first, so one deregister triggers at most one
    * logout request.
    */
   private static boolean logoutAfterDeregister;
   /**
    * Profile built from the login or profile reply. It is null while logged out, while connecting
    * and after a login error.
    */
   public static UserProfile userInfo;
   /**
    * Carries the caller's choice from updateHealthChallengesCountWithRegisterRemoteDevice over to
    * its reply in processHealthNotification.
    */
   private static boolean shouldRegisterRemoteDevice = false;
   private static boolean hasJoinedChallenges;
   /**
    * Days left to activate the account, taken from a 403 login reply. A successful login resets it
    * to 0.
    */
   public static int activationExpirationDaysLeft;
   /**
    * Empty after a 403 or a successful login, and the server's error_message after a 401. Other
    * outcomes leave it unchanged.
    */
   public static String loginError;
   private static String TAG = "**** UserAccountEngine";
   /**
    * Reset to false after every login reply, login error, cancelled request or empty message.
    * Callers that need it must set it before starting a login.
    */
   private static boolean isManualLogin = false;
   /**
    * The Pusher client and its authorizer are created together in connectToPusher and set back to
    * null together in disConnectFromPusher.
    */
   private static Pusher pusher;
   private static HttpAuthorizer authorizer;
   /**
    * getPusherServer chooses one of these three keys by ApplicationPeriodTrackerLite.serverType.
    */
   private static String DEVELOPMENT_PUSHER_KEY = "DEVELOPMENT_PUSHER_KEY_PLACEHOLDER";
   private static String STAGING_PUSHER_KEY = "STAGING_PUSHER_KEY_PLACEHOLDER";
   private static String PRODUCTION_PUSHER_KEY = "PRODUCTION_PUSHER_KEY_PLACEHOLDER";
   /**
    * Credentials of the login in flight. processLoginResponse reads them to persist on a 200 or
    * 403 reply; only loginToAccount assigns them.
    */
   private static String email, password;
   /**
    * Action of the local broadcast sent on status changes. The intent carries no extras, so
    * receivers must read getStatus().
    */
   public static String USER_STATE_BROADCAST = "UserState";

   /**
    * The int codes used to persist a status come from the explicit switches in
    * getIntOfCurrentStatus and getStatusOfIntValue, not from ordinal order. When a value is added,
    * both switches must be changed together.
    */
   public enum User_Status {
      PTSGENGINE_USER_STATUS_UNKNOWN, PTSGENGINE_USER_STATUS_CONNECTING, PTSGENGINE_USER_STATUS_ACTIVE, PTSGENGINE_USER_STATUS_INACTIVE,
      PTSGENGINE_USER_STATUS_INVALID,PTSGENGINE_USER_STATUS_ERROR,PTSGENGINE_USER_STATUS_NOINTERNET,PTSGENGINE_USER_STATUS_LOGGED_OUT

   }

   /**
    * Only assigns and logs. It sends no engine notification and no broadcast; updateUserStatus
    * does both.
    */
   private static void setUserStatus(User_Status userStatus) {
      status = userStatus;
      DisplayLogger.instance().debugLog(false, "UserAccountEngine", "setUserStatus->" + status);
   }

   /**
    * Lazily turns a null status into UNKNOWN, so callers never receive null.
    */
   public static User_Status getStatus() {
      if (status == null){
         status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
      }
      DisplayLogger.instance().debugLog(false, "**** UserAccountEngine", "getUserStatus->" + status);
      return status;
   }

   /**
    * Always notifies the partner, social and fitness engines through updateAppWithStatusUpdate.
    * The local broadcast is sent only when there is no profile, the companion status is 0, or the
    * companion status is positive and the language is English. For example, companion status 2
    * with a non-English language updates the engines but sends no broadcast.
    */
   public static void updateUserStatus(User_Status userStatus){
      DisplayLogger.instance().debugLog(true, "UserAccountEngine", "updateUserStatus->" + userStatus);
      setUserStatus(userStatus);
      updateAppWithStatusUpdate();
      if (userInfo == null || userInfo.getCompanionStatus() == 0 || (userInfo.getCompanionStatus() > 0 && CommonUtils.isLanguageEnglish()) || userInfo == null){
         sendUserStateBroadcast();
      }
   }

   public static void start(){
      // Runs first so that the password read below is in the encrypted form that getUserPassword
      // expects.
      processPasswordMigration();
      if(ApplicationPeriodTrackerLite.hasInternetConnection()){
         // The saved social state is an int code. getStatusOfIntValue maps every value outside 0
         // to 6 to LOGGED_OUT, so only such values take the logged-out branch.
         int social = ApplicationPeriodTrackerLite.getSocialState();
         if(getStatusOfIntValue(social) != PTSGENGINE_USER_STATUS_LOGGED_OUT){
            // check if we have profile info, no need to do login call again
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->has user info");
            String useremail = getEmailForBackup();
            String password = getUserPassword();
            // A non-empty token that is not flagged as expired skips the login call. If the
            // profile reply then returns status 401, processGetProfileResponse sets the flag and
            // falls back to a full login.
            if (getAuthToken().length() > 0 && !hasTokenExpired()){
               getProfileInformation();
            }
            else {
               loginToAccount(useremail, password);
            }
         }
         else{
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "start->user is logged out");
            // Sets status directly, with no broadcast or engine notification, because nothing has
            // been announced yet in this session.
            userInfo = null;
            status = PTSGENGINE_USER_STATUS_LOGGED_OUT;
         }
      }
      else{
         // With no connection, neither the token nor the credentials are tried. The status is
         // announced through updateUserStatus.
         updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_NOINTERNET);
      }
   }

   /**
    * Resets the in-memory session without touching preferences, so a later start() can resume from
    * the stored token or credentials. The status change is not broadcast. Only the seven tracked
    * requests are cancelled; requests handed back to callers, such as signup or changePassword,
    * and the TTC and pregnancy updates keep running.
    */
   public static void stop(){
      status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
      authenticationToken = null;
      if (loginRequest != null){
         loginRequest.cancel(true);
         loginRequest = null;
      }

      if (healthChallengeRequest != null){
         healthChallengeRequest.cancel(true);
         healthChallengeRequest = null;
      }

      if (registerRequest != null){
         registerRequest.cancel(true);
         registerRequest = null;
      }

      if (deregisterRequest != null){
         deregisterRequest.cancel(true);
         deregisterRequest = null;
      }

      if (logoutRequest != null){
         logoutRequest.cancel(true);
         logoutRequest = null;
      }

      if (updatePatronInfoRequest != null){
         updatePatronInfoRequest.cancel(true);
         updatePatronInfoRequest = null;
      }

      if (getProfileInformationRequest != null){
         getProfileInformationRequest.cancel(true);
         getProfileInformationRequest = null;
      }

   }

   // request functions
   //	////////////////////////////////////////////////////////////////
   private static NetworkRequest login(String email, String password)
         throws UnsupportedEncodingException, IllegalCharsetNameException {
      String hostServer = CommonUtils.getHostServer();
      String urlstring = hostServer + "sessions.json";
      String params = "email=" + URLEncoder.encode(email, "UTF-8") + "&password="
            + URLEncoder.encode(password, "UTF-8");
      String uuidDeviceId = ApplicationPeriodTrackerLite.getUUIDDeviceID();
      if (uuidDeviceId != null){
         String deviceOS = String.format("Android %s", Build.VERSION.RELEASE);
         params += "&device_id=" + URLEncoder.encode(uuidDeviceId,"UTF-8") + "&device_model=" + URLEncoder.encode(CommonUtils.getDeviceModel(),"UTF-8") + "&device_os=" + URLEncoder.encode(deviceOS,"UTF-8");

         // get utc
         long gmt = Calendar.getInstance().getTimeInMillis();
         long local = TimeZone.getDefault().getOffset(gmt);
         long offset = local / 1000;
         params += "&utc_offset="+offset;

         // The regex masks every value whose key starts with "password": "password=abc&x=1" is
         // logged as "password=***&x=1".
         DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login params->" + params.replaceAll("(password[^=]*=)[^&]*", "$1***"));
      }
      DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login urlstring->" + urlstring);

      // This local shadows the static loginRequest; loginToAccount stores the returned value in
      // the field.
      NetworkRequest loginRequest = new NetworkRequest(requestHandler);
      loginRequest.execute(new GeneralHttpClient(urlstring, params, "POST", "LOGIN"));
      return loginRequest;
   }

   /**
    * Sends the token as a query parameter with a GET. logoutFromAccount passes a null handler and
    * finishes the logout locally at once, while logoutFromAccountExpectingResponse passes
    * requestHandler so that the reply drives processLogoutResponse.
    */
   private static void logout(Handler handler){
      DisplayLogger.instance().debugLog(true, "**** User Account Engine", "logout->");
      String hostServer = CommonUtils.getHostServer();
      String authToken = getAuthToken();
      String urlstring = hostServer + "logout.json?token=" + authToken;
      logoutRequest = new NetworkRequest(handler);
      logoutRequest.execute(new GeneralHttpClient(urlstring, null, "GET", "LOGOUT"));

   }

   /**
    * The reply goes to the caller's handler, not to requestHandler, so this class keeps no state
    * for signup. The log line is written before device_id and the extra params are added, so
    * neither appears in it. The extra params are appended as given, so the caller must supply an
    * already encoded "key=value&..." string.
    */
   public static NetworkRequest signup(String email, String password, String passwordConfirmation, String params, Handler handler)
         throws UnsupportedEncodingException {
      String hostServer = CommonUtils.getHostServer();
      String urlstring = hostServer + "users.json";

      String signupParams = "user[email]=" + URLEncoder.encode(email, "UTF-8") + "&user[password]=" + URLEncoder.encode(password, "UTF-8") +
               "&user[password_confirmation]=" +  URLEncoder.encode(passwordConfirmation, "UTF-8") + "&user[device_model]=" +
               URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8") + "&user[device_os]=" +
               URLEncoder.encode("Android " + Build.VERSION.RELEASE, "UTF-8");
      DisplayLogger.instance().debugLog(true, "**** UserAccountEngine","signup->"+signupParams.replaceAll("(password[^=]*=)[^&]*", "$1***"));
      String deviceUUID = ApplicationPeriodTrackerLite.getUUIDDeviceID();
      if (deviceUUID != null){
         signupParams += "&device_id="+deviceUUID;
      }
      if (params != null){
         signupParams += "&"+params;
      }

      NetworkRequest signUpRequest = new NetworkRequest(handler);
      signUpRequest.execute(new GeneralHttpClient(urlstring, signupParams, "POST", "SIGNUP"));
      return signUpRequest;
   }

   /**
    * email is the static field assigned only by loginToAccount. When it is null or empty, no
    * request is sent and null is returned. Any exception is printed and also leads to a null
    * return, so callers must check for null.
    */
   public static NetworkRequest deleteAccount(Handler handler){
      NetworkRequest deleteAccountRequest = null;
      if (email != null && email.length() > 0){
         try {
            String hostServer = CommonUtils.getHostServer();
            String authToken = getAuthToken();
            String urlstring = hostServer + "users/remove.json?token=" + authToken;

            deleteAccountRequest = new NetworkRequest(handler);
            deleteAccountRequest.execute(new GeneralHttpClient(urlstring, null, "DELETE", "deleteAccount"));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return deleteAccountRequest;
   }

   /**
    * Every failure, including encoding, is caught, and the method then returns null instead of
    * throwing.
    */
   public static NetworkRequest changePassword(String newPassword, Handler handler){
      NetworkRequest changePasswordRequest = null;
      try {
         String hostServer = CommonUtils.getHostServer();
         String authToken = getAuthToken();
         String urlstring = hostServer + "users/change_password.json?token=" + authToken;
         String params = "user[password]=" + URLEncoder.encode(newPassword, "UTF-8");

         changePasswordRequest = new NetworkRequest(handler);
         changePasswordRequest.execute(new GeneralHttpClient(urlstring, params, "POST", "changePassword"));
      } catch (Exception e) {
         e.printStackTrace();
      }
      return changePasswordRequest;
   }

   /**
    * Unlike changePassword, an encoding failure is thrown to the caller here.
    */
   public static NetworkRequest requestPassword(String email, Handler handler)
         throws UnsupportedEncodingException {
      String hostServer = CommonUtils.getHostServer();
      String authToken = getAuthToken();
      String urlstring = hostServer + "password_resets.json?token=" + authToken;
      String params = "email=" + URLEncoder.encode(email, "UTF-8");

      NetworkRequest passwordRequest = new NetworkRequest(handler);
      passwordRequest.execute(new GeneralHttpClient(urlstring, params, "POST", "REQUESTPASSWORD"));
      return passwordRequest;
   }

   /**
    * Sends only the token, with no body. The server decides what the email change involves.
    */
   public static NetworkRequest resetEmail(Handler handler)
         throws UnsupportedEncodingException {
      String hostServer = CommonUtils.getHostServer();
      String authToken = getAuthToken();
      String urlstring = hostServer + "email_changes.json?token=" + authToken;

      NetworkRequest resetEmailRequest = new NetworkRequest(handler);
      resetEmailRequest.execute(new GeneralHttpClient(urlstring, null, "POST", "resetEmail"));
      return resetEmailRequest;
   }

   public static NetworkRequest resendActivation(String email, Handler handler)
         throws UnsupportedEncodingException {
      String hostServer = CommonUtils.getHostServer();
      String authToken = getAuthToken();
      String urlstring = hostServer + "users/send_activation.json?token=" + authToken;
      String params = "email=" + URLEncoder.encode(email, "UTF-8");

      NetworkRequest resendActivationRequest = new NetworkRequest(handler);
      resendActivationRequest.execute(new GeneralHttpClient(urlstring, params, "POST", "resendActivation"));
      return resendActivationRequest;
   }

   /**
    * Form-body PUT to users/me.json. params must already be encoded. When called internally with
    * requestHandler, the reply is named "updateUserWithInfo", which no branch of
    * processTokenCorrectResponse or processTokenErrorResponse matches, so the reply has no effect
    * here.
    */
   public static NetworkRequest updateUserWithInfo(String params, Handler handler) {
      NetworkRequest updateUserRequest = null;

      try {
         String hostServer = CommonUtils.getHostServer();
         String authToken = getAuthToken();
         String urlstring = hostServer + "users/me.json?token=" + authToken;
         GeneralHttpClient request = new GeneralHttpClient(urlstring, params, "PUT", "updateUserWithInfo");

         // update user with normal info/settings
         updateUserRequest = new NetworkRequest(handler);
         updateUserRequest.execute(request);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return updateUserRequest;
   }

   /**
    * The "PUT_IMAGE" method makes GeneralHttpClient take its fields from the two maps instead of a
    * body string. Failures are caught and give a null return.
    */
   public static NetworkRequest updateUserWithInfo(Map<String, String> userParams, Map<String, Object> imageParams, Handler handler) {
      NetworkRequest updateUserRequest = null;

      try {
         String hostServer = CommonUtils.getHostServer();
         String authToken = getAuthToken();
         String urlstring = hostServer + "users/me.json?token=" + authToken;
         GeneralHttpClient request = new GeneralHttpClient(urlstring, null, "PUT_IMAGE", "updateUserWithInfo");
         request.setImageParams(imageParams);
         request.setUserParams(userParams);

         // update user with image
         updateUserRequest = new NetworkRequest(handler);
         updateUserRequest.execute(request);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return updateUserRequest;
   }

   /////////////////////////////////////////////////////////////////////
   // login request
   public static void loginToAccount(String email, String password) {
      // Returns silently while a login is in flight, so overlapping calls never start a second
      // sessions request.
      if (status == User_Status.PTSGENGINE_USER_STATUS_CONNECTING)
         return;

      // The profile is cleared and CONNECTING is broadcast before any check on the credentials.
      // Engine notifications are not sent for this change.
      userInfo = null;
      status = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
      sendUserStateBroadcast();

      try {
         UserAccountEngine.email = email;
         UserAccountEngine.password = password;

         if ((UserAccountEngine.email != null && UserAccountEngine.email.length() > 0) && (UserAccountEngine.password != null && UserAccountEngine.password.length() > 0)){
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->proceed");
            // Installs the cookie manager before the request, so that the session cookie from the
            // reply is kept.
            CookieHandler.setDefault(globalCookieManager);
            loginRequest = login(UserAccountEngine.email, UserAccountEngine.password);
         }
         else {
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login->set to logged out");
            // With a missing email or password, the status becomes LOGGED_OUT directly, without
            // the engine notifications or broadcast that updateUserStatus would send.
            userInfo = null;
            status = PTSGENGINE_USER_STATUS_LOGGED_OUT;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The login reply nests its fields under "response", and its "status" field carries the
    * outcome. 403 means not activated, 401 means rejected credentials, and 200 means success. Any
    * other code is handled as an error.
    */
   private static void processLoginResponse(String responseString){
      // Cleared first so that stop() does not try to cancel a request that has already finished.
      loginRequest = null;

      try {
         // A reply that is not JSON throws JSONException and reaches the catch. A reply without a
         // "response" object takes the error path.
         JSONObject json = new JSONObject(responseString).optJSONObject("response");

         if (json == null){
            processLoginErrorResponse();
         }else{
            DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "login body->" + json);
            String sStatusCode = json.get("status").toString();

            int statusCode = Integer.valueOf(sStatusCode);
            // account is not activated yet
            if (statusCode == 403){
               // The credentials are copied before being persisted, so that a later start() can
               // log in again while the account is still awaiting activation.
               String savedEmail = email;
               String savedpass = password;

               userInfo = null;
               loginError = "";
               ApplicationPeriodTrackerLite.setAccountInActive(true);
               // A missing days_left_before_expiry throws JSONException, and the catch turns it
               // into ERROR. By then the account has already been marked inactive.
               String activeStatus = json.get("days_left_before_expiry").toString();
               activationExpirationDaysLeft = Integer.valueOf(activeStatus);
               saveEmailForBackup(savedEmail);
               saveUserPassword(savedpass);
               ApplicationPeriodTrackerLite.saveLoginStatusForBackup("403");
               // A backup schedule is set only if none exists, so an existing choice is kept.
               if (ApplicationPeriodTrackerLite.getBackupSchedule().isEmpty()){
                  ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
               }
               ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(true);
               updateUserStatus(PTSGENGINE_USER_STATUS_INACTIVE);

            }else if (statusCode == 401){
               DisplayLogger.instance().debugLog(true, "**** UserAccountEngine","login 401");
               // The stored credentials are left as they were. Only the error text and the status
               // change.
               loginError = json.get("error_message").toString();
               userInfo = null;
               ApplicationPeriodTrackerLite.saveLoginStatusForBackup("401");
               updateUserStatus(PTSGENGINE_USER_STATUS_INVALID);
            }
            else if (statusCode == 200){ // status code 200
               // auth ok, we are good to go
               DisplayLogger.instance().debugLog(true, "**** UserAccountEngine","login successful");
               if (ApplicationPeriodTrackerLite.getFirstTimeLoginStatus())
                  ApplicationPeriodTrackerLite.setFirstTimeLoginStatus(false);

               activationExpirationDaysLeft = 0;

               String savedEmail = email;
               String savedpass = password;
               saveEmailForBackup(savedEmail);
               saveUserPassword(savedpass);
               ApplicationPeriodTrackerLite.saveLoginStatusForBackup("200");
               ApplicationPeriodTrackerLite.setAccountInActive(false);
               // Clearing the flag lets the next start() reuse the new token instead of logging in
               // again.
               setHasTokenExpired(false);
               loginError = "";
               // Builds the profile, stores the token and sets ACTIVE. The credentials are
               // persisted above before this step.
               updateUserAccountWithInfo(json);
            }
            else {
               processLoginErrorResponse();
            }
         }
         // Runs after every parsed outcome, but not when parsing throws, because the catch skips
         // it.
         ApplicationPeriodTrackerLite.saveSocialState();
      }
      catch (JSONException e) {
         e.printStackTrace();
         processLoginErrorResponse();
      }

      // Reset for every outcome, including the error paths, which also reset it.
      UserAccountEngine.setIsManualLogin(false);
   }

   /**
    * Shared by malformed replies, unknown status codes and HTTP failures. It always ends in ERROR
    * with no profile.
    */
   private static void processLoginErrorResponse() {
      loginRequest = null;

      setIsManualLogin(false);

      userInfo = null;
      updateUserStatus(PTSGENGINE_USER_STATUS_ERROR);
   }


   // get profile
   private static void getProfileInformation(){

      // The app version stays empty if the package lookup fails, and the call still goes ahead.
      String params = "";

      String uuidDeviceId = ApplicationPeriodTrackerLite.getUUIDDeviceID();
      String deviceOS = String.format("Android %s", Build.VERSION.RELEASE);
      String appVersion = "";

         // get app version info
         try {
            Context _context = CommonUtils.getCommonContext();
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            appVersion = info.versionName;
         }
         catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
         }
      try {
         // These device fields and utc_offset mirror those sent at login, so the server sees the
         // same device details whether the session was resumed or started by login.
         params = "app_version=" + appVersion + "&device_id=" + URLEncoder.encode(uuidDeviceId, "UTF-8")
               + "&device_model=" + URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8")
               + "&device_os=" + URLEncoder.encode(deviceOS, "UTF-8");

         // get utc
         long gmt = Calendar.getInstance().getTimeInMillis();
         long local = TimeZone.getDefault().getOffset(gmt);
         long offset = local / 1000;
         params += "&utc_offset=" + offset;

      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }

      DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "getProfileInformation params->" + params);

      // The fields travel in the query string after the token. The same string is also passed as
      // params to GeneralHttpClient for this GET.
      String url = CommonUtils.getHostServer() + String.format(Locale.getDefault(),"users/my_profile.json?token=%s&%s",
            getAuthToken(),params);

      // The reply is named "get_profile_info". On a non-2xx status, handleMessage falls back to
      // callToLogin.
      getProfileInformationRequest = new NetworkRequest(requestHandler);
      getProfileInformationRequest.execute(new GeneralHttpClient(url, params, "GET", "get_profile_info"));

   }

   /**
    * A "user" object means the token still works. Otherwise the nested response status decides
    * what happens. A JSONException, for example when neither object is present, is only printed
    * and leaves the status unchanged.
    */
   private static void processGetProfileResponse(String responseString){
      try {
         JSONObject json = new JSONObject(responseString);
         JSONObject user = json.optJSONObject("user");
         if (user != null){
            updateUserAccountWithInfo(user);
            setHasTokenExpired(false);
         }else {
            JSONObject responseJSON = json.getJSONObject("response");
            int responseStatus = responseJSON.getInt("status");
            if (responseStatus == 401){
               // The expired flag keeps start() from reusing this token after a restart until a
               // login succeeds.
               setHasTokenExpired(true);
               // Moving away from CONNECTING ensures that the guard in loginToAccount cannot skip
               // this retry.
               status = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
               String useremail = getEmailForBackup();
               String password = getUserPassword();
               loginToAccount(useremail, password);
            }else {
               updateUserStatus(PTSGENGINE_USER_STATUS_ERROR);
            }
         }
      }
      catch (JSONException e) {
         e.printStackTrace();
      }
   }

   // UpdateUser
   private static void updateUserAccountWithInfo(JSONObject json) {
      Map<Object, Object> userInfoMap = CommonUtils.getMapOfJSonObject(json);
      userInfo = new UserProfile(userInfoMap);

      // The token key is optional. A profile reply without it keeps the current token.
      Object urlObject = userInfoMap.get("token");
      if (urlObject != null) {
         String url = urlObject.toString();
         authenticationToken = url;
         saveAuthToken(url);
      }

      //patron subscription
      if (ApplicationPeriodTrackerLite.isLite()){
         if (userInfoMap.containsKey("patron_info")) {
            try {
               // If patron_info is not a JSONObject, the ClassCastException is caught and the
               // stored patron fields keep their old values.
               setPatronInformation(CommonUtils.getMapOfJSonInStringKeys((JSONObject) userInfoMap.get("patron_info")));
            } catch (ClassCastException e) {
               e.printStackTrace();
            }

         }
         if (userInfoMap.containsKey("joined_challenges")) {
            // Boolean.valueOf gives true only for the text "true", in any case. Any other value
            // gives false.
            hasJoinedChallenges = Boolean.valueOf(userInfoMap.get("joined_challenges").toString());
         }
      }
      // Reads the preference value that setPatronInformation may have just written. Any status
      // other than Active re-checks cached purchases and moves a Weekly backup schedule back to
      // Monthly.
      if (getPatronStatus() != PTPatronStatus.PTPatronStatusActive){
         PatronSubscriptionEngine.instance().queryCachedPurchases();
         if (ApplicationPeriodTrackerLite.getBackupSchedule().equalsIgnoreCase("Weekly")){
            DisplayLogger.instance().debugLog(true, "**** Application", "switch back to Monthly");
            ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
         }
      }

      updateUserStatus(User_Status.PTSGENGINE_USER_STATUS_ACTIVE);
      if (hasJoinedChallenges){
         // update the number of pending challenges
         updateHealthChallengesCountWithRegisterRemoteDevice(false);
      }
      // The language decides the device's push registration: English registers it, and any other
      // language deletes the registration.
      if (CommonUtils.isLanguageEnglish()){
         registerDeviceToServer();
      }
      else {
         deregisterDeviceFromServer();
      }
      // Local TTC and pregnancy modes take precedence; a difference from the server is pushed back
      // to it.
      sendTTCModeStatusChangeIfNeeded(userInfo.getTtcModeStatus());
      sendPregnancyModeStatusChangeIfNeeded(userInfo.getPregnancyModeStatus());
      AccountBackupManager.getInstance().start();
      // Fills in a schedule that logout cleared to "". A schedule that is already set is kept.
      if (ApplicationPeriodTrackerLite.getBackupSchedule().length() == 0){
         ApplicationPeriodTrackerLite.setBackupSchedule("Monthly");
      }

   }

   /**
    * Called on every updateUserStatus, before the broadcast, so these engines see the new status
    * before UI receivers do.
    */
   private static void updateAppWithStatusUpdate(){
      PartnerWebServiceEngine.getInstance().processUserStateChange();
      SocialEngine.receivedUserStateChange();
      FitbitWebServiceEngine.getInstance().processUserStateChange();
   }

   // pusher
   public static Pusher getPusherInstance(){
      return pusher;
   }

   public static HttpAuthorizer getAuthorizer(){
      return authorizer;
   }

   /**
    * Acts only when there is internet and the app mode is 1 or 2. The client and its authorizer
    * are created once and then reused, but connect is called on each invocation.
    * setEncrypted(false) selects the plain WebSocket port from CommonUtils.
    */
   public static void connectToPusher(){
      if (ApplicationPeriodTrackerLite.hasInternetConnection() && (ApplicationPeriodTrackerLite.getAppMode() == 2 || ApplicationPeriodTrackerLite.getAppMode() == 1)){
         if (pusher == null) {
            authorizer = new HttpAuthorizer(CommonUtils.getHostServer() + "auth_pusher");
            PusherOptions options = new PusherOptions().setAuthorizer(authorizer).setHost(CommonUtils.getPusherHost()).setWsPort(CommonUtils.getPusherPort()).setEncrypted(false);
            pusher = new Pusher(getPusherServer(), options);
         }

         pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
               change.getCurrentState().equals(ConnectionState.CONNECTED);
            }

            @Override
            public void onError(String message, String code, Exception e) {
               // Connection errors are only logged; nothing reconnects here.
               DisplayLogger.instance().debugLog(true, "**** SocialEngine","Error");
            }
         }, ConnectionState.ALL);
      }
   }

   /**
    * Both references are set to null, so the next connectToPusher builds a fresh client and
    * authorizer.
    */
   public static void disConnectFromPusher(){
      if (pusher != null) {
         pusher.disconnect();
         pusher = null;
      }

      if (authorizer != null){
         authorizer = null;
      }
   }

   /**
    * serverType is compared case-insensitively. Any value other than Production or Staging selects
    * the development key.
    */
   public static String getPusherServer(){
      if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Production")){
         return PRODUCTION_PUSHER_KEY;

      }else if (ApplicationPeriodTrackerLite.serverType.equalsIgnoreCase("Staging")){
         return STAGING_PUSHER_KEY;
      }
      else {
         return DEVELOPMENT_PUSHER_KEY;
      }
   }

   // logout request
   /////////////////////////////////////////////////////////////////////
   private static void logoutFromAccountExpectingResponse(){

      UserAccountEngine.logout(requestHandler);

   }

   /**
    * The quick path applies only when nothing is registered for push: not Deluxe, not a patron, no
    * server device matching the stored FCM token, app mode not 1, and not mode 2 with companion
    * status 2. For example, a Lite non-patron in mode 0 fires the logout request and cleans up
    * locally without waiting. A Deluxe user always goes through deregistration first, even with no
    * device, and deleteRemoteDevice then sends the logout straight away.
    */
   public static void logoutFromAccount(){
      String deviceToken = ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("FB_CURRENT_TOKEN");
      if (!ApplicationPeriodTrackerLite.isDeluxe() &&
            !PatronSubscriptionEngine.isPatronSubscriber()
            && getRemoteDeviceAssignedId(deviceToken) == null &&
            ApplicationPeriodTrackerLite.getAppMode() != 1 &&
            (ApplicationPeriodTrackerLite.getAppMode() != 2 || userInfo.getCompanionStatus() != 2)

      ) {
         // The request is built from the current token before the cleanup below runs.
         logout(null);
         processLogoutResponse();
      }
      else {
         DisplayLogger.instance().debugLog(true, "**** UserAccountEngine", "logout with deregister first->");
         deregisterDeviceAndLogout();
      }
   }

   /**
    * Local account data is kept on failure, so the user stays signed in locally with an ERROR
    * status.
    */
   private static void processLogoutErrorResponse() {
      logoutRequest = null;

      updateUserStatus(PTSGENGINE_USER_STATUS_ERROR);

   }

   /**
    * Public, so callers can force a local logout. It runs cleanup before announcing LOGGED_OUT, so
    * receivers of the broadcast already see the cleared state.
    */
   public static void processLogoutResponse() {
      DisplayLogger.instance().debugLog(true, "**** User Account Engine", "proceedWithLogout->");
         logoutRequest = null;
         shouldSocialProcessLoggedOut = true;

         cleanupAccountInformation();
         updateUserStatus(PTSGENGINE_USER_STATUS_LOGGED_OUT);
   }

   //cleanup account
   private static void cleanupAccountInformation(){
      DisplayLogger.instance().debugLog(true, "**** User Account Engine", "cleanupAccountInformation->");
      // Clears the credentials held by the app's cloud client manager.
      ApplicationPeriodTrackerLite.getAmazonClientMgr().clearCredentials();
      if (userInfo != null) {
         userInfo.cleanup();
         userInfo = null;
      }
      // Clearing the stored FCM token makes the next registerDeviceToServer fetch a token again.
      ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("FB_CURRENT_TOKEN", "");
      // purge the last backup point on logout
      ApplicationPeriodTrackerLite.setLastBackup("never");
      // An empty schedule is filled back in as Monthly by updateUserAccountWithInfo after the next
      // successful login.
      ApplicationPeriodTrackerLite.setBackupSchedule("");
      // With email and password empty, a later start() or callToLogin reaches loginToAccount's
      // logged-out branch instead of sending a request.
      saveEmailForBackup("");
      saveUserPassword("");
      ApplicationPeriodTrackerLite.saveSocialState();
      ApplicationPeriodTrackerLite.clearMonthlyBackup();
      ApplicationPeriodTrackerLite.setAccountInActive(false);
      resetPatronInformation();
      AccountBackupManager.getInstance().stop();
      ApplicationPeriodTrackerLite.setDidUserLoginFromLogout(true);
      hasJoinedChallenges = false;
      // Also removes WebView session cookies, so pages loaded later do not carry the old login.
      cleanupWebViewCookies();
      // Only the stored copies are cleared here. The in-memory authenticationToken stays until
      // stop() resets it or a login replaces it.
      clearAuthToken();
      setHasTokenExpired(false);
   }

   /**
    * removeAllCookies(null) runs asynchronously with no callback. flush then writes the cookie
    * store to disk.
    */
   private static void cleanupWebViewCookies(){
      android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
      cookieManager.removeAllCookies(null);
      cookieManager.flush();
   }

   /////////////////////////////////////////////////////
   //handle remote device
   public static void registerDeviceToServer(){
      DisplayLogger.instance().debugLog(true, TAG,"registerDeviceToServer");

         if (CommonUtils.isLanguageEnglish()){
            boolean liteHasJoinedChallenges = ApplicationPeriodTrackerLite.isLite() && hasJoinedChallenges;
            boolean isLitePatronSubscriber = ApplicationPeriodTrackerLite.isLite() && PatronSubscriptionEngine.isPatronSubscriber();
            if (ApplicationPeriodTrackerLite.isDeluxe() || isLitePatronSubscriber || liteHasJoinedChallenges || ApplicationPeriodTrackerLite.getAppMode() == 1
                  || (ApplicationPeriodTrackerLite.getAppMode() == 2 && userInfo.getCompanionStatus() == 2)){
               DisplayLogger.instance().debugLog(true, TAG,"registerDeviceToServer successful->");

               String token = ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("FB_CURRENT_TOKEN");
               if (token == null || token.length() == 0) {
                  FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                           @Override
                           public void onComplete(Task<String> task) {
                              // A failed token fetch is only logged. Nothing is stored or sent,
                              // and no retry is scheduled.
                              if (!task.isSuccessful()) {
                                 DisplayLogger.instance().debugLog(true, TAG, "Fetching FCM registration token failed" + task.getException());
                                 return;
                              }
                              else {
                                 // The notification permission check runs only on the success
                                 // path, and on the stored-token path below.
                                 processRemoteNotification();
                                 String token = task.getResult();
                                 if (token != null && token.length() > 0){
                                    ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("FB_CURRENT_TOKEN",token);
                                    DisplayLogger.instance().debugLog(true, TAG,"registerDeviceToServer->token null");
                                    sendRemoteDevice(token);
                                 }
                              }

                           }
                        });
               }
               else {
                  processRemoteNotification();
                  String deviceToken = getRemoteDeviceAssignedId(token);
                  if (deviceToken == null){
                     DisplayLogger.instance().debugLog(true, TAG,"registerDeviceToServer->token null");
                     sendRemoteDevice(token);
                  }
               }
            }
         }

   }

   /**
    * Leaves the permission decision and the broadcast to NotificationsUtils, and only asks when it
    * says to.
    */
   private static void processRemoteNotification(){
      if(NotificationsUtils.shouldCheckForNotificationPermission()){
         NotificationsUtils.sendNotificationPermissionBroadcast();
      }
   }

   /**
    * The request is kept in registerRequest so that stop() can cancel it. Its reply reaches the
    * shared handler.
    */
   public static void sendRemoteDevice(String token){
      registerRequest = WebServiceManager.sendRemoteDevice(token, CommonUtils.getCommonContext().getPackageName(), requestHandler);
   }

   /**
    * Clears any pending logout, so a deregistration caused by the language setting never also logs
    * the user out.
    */
   public static void deregisterDeviceFromServer(){
      DisplayLogger.instance().debugLog(true, TAG,"deregisterDeviceFromServer->");
      logoutAfterDeregister = false;
      deleteRemoteDevice();
   }

   /**
    * Sends no delete request unless the profile lists a device matching the stored FCM token.
    * Otherwise a pending logout goes ahead at once.
    */
   public static void deleteRemoteDevice(){
      DisplayLogger.instance().debugLog(true, TAG,"deleteRemoteDevice->");
      String fcmToken = ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("FB_CURRENT_TOKEN");

      // Uses the stored FCM token to find the server-side device id in the cached profile.
      String remoteID = getRemoteDeviceAssignedId(fcmToken);
      if (remoteID != null) {
         DisplayLogger.instance().debugLog(true, TAG,"deleteRemoteDevice->");
         deregisterRequest = WebServiceManager.deleteRemoteDevice(remoteID, requestHandler);
      }
      else if (logoutAfterDeregister) {
         logoutAfterDeregister = false;
         logoutFromAccountExpectingResponse();
      }
   }

   /**
    * The flag must be set before deleteRemoteDevice, because both the no-device branch and the
    * delete replies read it.
    */
   public static void deregisterDeviceAndLogout(){
      DisplayLogger.instance().debugLog(true, TAG, "deregisterDeviceAndLogout->");
      logoutAfterDeregister = true;
      deleteRemoteDevice();
   }

   /**
    * Returns the id of the first device whose app id equals this package name, whose operating
    * system is "android" and whose token equals pendingToken, all compared case-insensitively. It
    * returns null when there is no profile, no device list or no match.
    */
   public static String getRemoteDeviceAssignedId(String pendingToken){
      ArrayList<RemoteDevice> devices;
      String appId = CommonUtils.getCommonContext().getPackageName();
      if (userInfo != null) {
         devices = userInfo.getRemoteDevices();
         if (devices != null) {
            for (RemoteDevice device : devices) {
               if (device.getAppId().equalsIgnoreCase(appId)
                     && device.getOperatingSystem().equalsIgnoreCase("android")
                     && device.getToken().equalsIgnoreCase(pendingToken)
                     ) {
                  DisplayLogger.instance().debugLog(true, TAG,"getRemoteDeviceASsignedId->"+device.getId());
                  return device.getId(); // found it
               }
            }
         }
      }
      DisplayLogger.instance().debugLog(true, TAG,"getRemoteDeviceASsignedId->null");
      return null; // not found
   }

   /**
    * Uses the iterator's remove so that the list can be changed while looping without a
    * ConcurrentModificationException. It removes every entry with that id; a null id matches
    * nothing.
    */
   public static void removeRemoteDeviceWithId(String rdID){
      DisplayLogger.instance().debugLog(true, TAG,"removeRemoteDeviceWithId->");
      ArrayList<RemoteDevice> devices;
      if (userInfo != null) {
         devices = userInfo.getRemoteDevices();
         if (devices != null) {
            Iterator<RemoteDevice> iterator = devices.iterator();
            while (iterator.hasNext()){
               RemoteDevice device = iterator.next();
               if (device != null && device.getId().equalsIgnoreCase(rdID)){
                  iterator.remove();
               }
            }
         }
      }
   }

   ///////////////////////////////////////////////////////////////////////
   //endpoint functions

   private static void processTokenCorrectResponse(String requestName,String responseString) {
      DisplayLogger.instance().debugLog(true, TAG,"processCorrectResponse->"+requestName);
      DisplayLogger.instance().debugLog(false, TAG,"processCorrectResponse->"+responseString);

      if (requestName.equalsIgnoreCase("sendRemoteDevice")){
         registerRequest = null;
         try {
            JSONObject jsonObject = new JSONObject(responseString);
            // optString yields an empty string when remote_device is missing, and the device is
            // then built from that empty string.
            RemoteDevice rd = new RemoteDevice(jsonObject.optString("remote_device"));

            // need to add to user info
            if (userInfo != null) {
               // The new device is added to the cached profile, so getRemoteDeviceAssignedId finds
               // it without another profile fetch.
               userInfo.getRemoteDevices().add(rd);
            }
         }
         catch (JSONException e) {
            e.printStackTrace();
            processTokenErrorResponse(requestName);
         }

      }
      else if (requestName.equalsIgnoreCase("deleteRemoteDevice")){
         deregisterRequest = null;
         String fcmToken = ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("FB_CURRENT_TOKEN");
         // The deleted id is not carried in the reply, so it is found again from the stored token
         // before being removed from the cached list.
         String rdID = getRemoteDeviceAssignedId(fcmToken);
         removeRemoteDeviceWithId(rdID);
         // A pending logout continues only after the delete has been answered.
         if (logoutAfterDeregister){
            logoutAfterDeregister = false;
            logoutFromAccountExpectingResponse();
         }
      }
   }

   /**
    * A failed delete still lets a pending logout go ahead, so a deregistration error never blocks
    * logging out.
    */
   private static void processTokenErrorResponse(String requestName){
      DisplayLogger.instance().debugLog(true, TAG,"processTokenErrorResponse->"+requestName);
      if (requestName.equalsIgnoreCase("sendRemoteDevice")){
         registerRequest = null;
      }
      else if (requestName.equalsIgnoreCase("deleteRemoteDevice")){
         deregisterRequest = null;
         if (logoutAfterDeregister){
            logoutAfterDeregister = false;
            logoutFromAccountExpectingResponse();
         }
      }
   }

   //handle password encryption
   public static String getUserPassword(){
      String pass = getPasswordForBackup();

      if(ApplicationPeriodTrackerLite.hasMigratedPassword() && pass.length() > 0){
         return KeyStoreManager.getInstance().getDecryptText(pass);
      }
      DisplayLogger.instance().debugLog(true, "UAE","getUserPassword:pass->"+(pass.length() > 0 ? "***" : ""));

      return pass;
   }

   /**
    * Returns true only when the password was stored encrypted. An empty password is stored as is
    * and returns false.
    */
   public static boolean saveUserPassword(String pass){
      DisplayLogger.instance().debugLog(true, "UAE","saveUserPassword:pass->"+(pass.length() > 0 ? "***" : ""));

      String encryptPass = pass;
      if (pass.length() > 0){
         encryptPass = KeyStoreManager.getInstance().getEncryptText(pass);
         DisplayLogger.instance().debugLog(true, "UAE","saveUserPassword:encrypted->"+encryptPass);

         if (encryptPass != null){
            savePasswordForBackup(encryptPass);
            return true;
         }
         else {
            // encryption failed for some reason so just save the original
            encryptPass = pass;
            savePasswordForBackup(encryptPass);
            ApplicationPeriodTrackerLite.setHasMigratedPassword(false);
            return false;
         }
      }

      savePasswordForBackup(encryptPass);
      return false;
   }

   /**
    * Runs on each start() until the flag is set. With stored credentials, the flag becomes the
    * result of saveUserPassword, so a failed encryption is tried again on the next start. Without
    * credentials there is nothing to convert, and the flag is set at once.
    */
   private static void processPasswordMigration(){

      if(!ApplicationPeriodTrackerLite.hasMigratedPassword()){

         String useremail = getEmailForBackup();
         String pass = getPasswordForBackup();

         //re-save the stored password encrypted
         if (useremail.length() > 0 && pass.length() > 0){
            ApplicationPeriodTrackerLite.setHasMigratedPassword(saveUserPassword(pass));
         }
         else {
            ApplicationPeriodTrackerLite.setHasMigratedPassword(true);
         }
      }
   }

   /**
    * Stored under "user_o". An empty value, as written on logout, leads start() into
    * loginToAccount's logged-out branch.
    */
   public static void saveEmailForBackup(String eMail){
      // Store the email for backup
      ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("user_o", eMail);
   }

   public static String getEmailForBackup(){
      return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("user_o");
   }

   /**
    * Holds either ciphertext or plaintext. The migration flag tells getUserPassword which one it
    * is.
    */
   private static void savePasswordForBackup(String password){
      // Store the password
      ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("password_user_new", password);
   }

   private static String getPasswordForBackup(){
      return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("password_user_new");
   }

   //handler
   //////////////////////////////////////////////////////////////
   private static class RequestHandler extends Handler {
      public void handleMessage(Message msg) {
         DisplayLogger.instance()
               .debugLog(true, TAG, "thread->" + (this.getLooper() == Looper.getMainLooper()));

         // Cancelled requests and empty messages only reset the manual-login flag. They do not
         // reset the request fields.
         if (msg == null || msg.what == GeneralHttpClient.REQUEST_CANCELLED) {
            setIsManualLogin(false);
            return;
         }

         int requestStatus = 0;

         // msg.obj must be a Map with the keys request_name, http_status and input_stream; any
         // other object throws ClassCastException here.
         Map<Object, Object> returnMap = (Map<Object, Object>) msg.obj;
         String requestName = String.valueOf(returnMap.get("request_name"));
         Object statusObj = returnMap.get("http_status");
         if (statusObj != null) {
            String statusString = statusObj.toString();
            // A non-numeric http_status throws NumberFormatException here.
            requestStatus = Integer.valueOf(statusString);
         }

         if (requestStatus == HttpURLConnection.HTTP_OK || requestStatus == HttpURLConnection.HTTP_CREATED) {
            String inputStream = String.valueOf(returnMap.get("input_stream"));
            // String.valueOf turns a missing body into the text "null", so this check treats a
            // missing body, or a literal null body, as a failure.
            if (!inputStream.equalsIgnoreCase("null")) {
               if (requestName.equalsIgnoreCase("login")) {
                  processLoginResponse(inputStream);
               }
               else if (requestName.equalsIgnoreCase("logout")) {
                  processLogoutResponse();
               }
               else if (requestName.equalsIgnoreCase("health_notification")) {
                  processHealthNotification(inputStream);
               }
               else if (requestName.equalsIgnoreCase("update_patron_info")) {
                  processUpdatePatronInfoCorrectResponse(inputStream);
               }
               else if (requestName.equalsIgnoreCase("get_profile_info")) {
                  processGetProfileResponse(inputStream);
               }
               else {
                  processTokenCorrectResponse(requestName, inputStream);
               }
            }
            else {
               if (requestName.equalsIgnoreCase("login")) {
                  processLoginErrorResponse();
               }
               else if (requestName.equalsIgnoreCase("logout")) {
                  processLogoutErrorResponse();
               }
               else if (requestName.equalsIgnoreCase("health_notification")) {
                  processHealthNotificationError();
               }
               else {
                  processTokenErrorResponse(requestName);
               }
            }
         }
         else {
            DisplayLogger.instance()
                  .debugLog(true, TAG, "handleMessage:requestStatus->" + requestStatus);
            if (requestName.equalsIgnoreCase("login")) {
               processLoginErrorResponse();
            }
            else if (requestName.equalsIgnoreCase("logout")) {
               processLogoutErrorResponse();
            }
            else if (requestName.equalsIgnoreCase("health_notification")) {
               processHealthNotificationError();
            }
            else if (requestName.equalsIgnoreCase("update_patron_info")) {
               processUpdatePatronInfoErrorResponse();
            }
            else if (requestName.equalsIgnoreCase("get_profile_info")) {
               // A failed profile fetch at the HTTP level falls back to a full login with the
               // stored credentials.
               getProfileInformationRequest = null;
               callToLogin();
            }
            else {
               processTokenErrorResponse(requestName);
            }
         }
      }
   }

   //status helpers
   //////////////////////////////////////////////////////////////
   public static int getIntOfCurrentStatus(){
      int intStatus = 0;
      switch (status){
         case PTSGENGINE_USER_STATUS_UNKNOWN:
            intStatus = 0;
            break;
         case PTSGENGINE_USER_STATUS_CONNECTING:
            intStatus = 1;
            break;
         case PTSGENGINE_USER_STATUS_ACTIVE:
            intStatus = 2;
            break;
         case PTSGENGINE_USER_STATUS_INACTIVE:
            intStatus = 3;
            break;
         case PTSGENGINE_USER_STATUS_INVALID:
            intStatus = 4;
            break;
         case PTSGENGINE_USER_STATUS_ERROR:
            intStatus = 5;
            break;
         case PTSGENGINE_USER_STATUS_NOINTERNET:
            intStatus = 6;
            break;
         default:
            intStatus = 7;
            break;

      }
      return intStatus;
   }

   /**
    * Every value outside 0 to 6, including negatives, maps to LOGGED_OUT. start() relies on this
    * to recognise a logged-out social state.
    */
   public static User_Status getStatusOfIntValue(int intStatus){
      User_Status currentStatus = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
      switch (intStatus){
         case 0:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_UNKNOWN;
            break;
         case 1:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_CONNECTING;
            break;
         case 2:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_ACTIVE;
            break;
         case 3:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_INACTIVE;
            break;
         case 4:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_INVALID;
            break;
         case 5:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_ERROR;
            break;
         case 6:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_NOINTERNET;
            break;
         default:
            currentStatus = User_Status.PTSGENGINE_USER_STATUS_LOGGED_OUT;
            break;
      }
      return currentStatus;
   }

   /**
    * The intent carries no extras. Receivers must call getStatus() to learn the new state.
    */
   private static void sendUserStateBroadcast(){
      DisplayLogger.instance().debugLog(true, TAG, "sendUserStateBroadcast->" + getIntOfCurrentStatus());
      Intent intent = new Intent(USER_STATE_BROADCAST);
      LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
   }

   /**
    * Returns an empty string if encoding fails, but Java guarantees that UTF-8 is supported.
    */
   public static String getEncodedString(String str){
      try {
         String enString = URLEncoder.encode(str, "UTF-8");
         return enString;
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
      return "";
   }

   public static boolean getIsManualLogin(){
      return isManualLogin;
   }

   public static void setIsManualLogin(boolean isLogin){
      isManualLogin = isLogin;
   }

   //patron subscription
   /////////////////////////////////////////////////////////////////////////////////////////
   public enum PTPatronStatus {
      PTPatronStatusNone(0),
      PTPatronStatusActive(1),
      PTPatronStatusExpired(2),
      PTPatronStatusInvalid(3);

      private int intValue;
      private PTPatronStatus(int val)
      {
         this.intValue = val;
      }
      public int getIntValue()
      {
         return this.intValue;
      }
   };

   /**
    * Every unknown code maps to None; for example 0 and 7 both give PTPatronStatusNone.
    */
   public static PTPatronStatus getPatronStatus(int status)
   {
      PTPatronStatus returnValue = PTPatronStatusNone;

      switch (status) {
         case 1:
            returnValue = PTPatronStatusActive;
            break;
         case 2:
            returnValue = PTPatronStatusExpired;
            break;
         case 3:
            returnValue = PTPatronStatusInvalid;
            break;
         default:
            returnValue = PTPatronStatusNone;
            break;
      }

      return returnValue;
   }

   /**
    * Updates only the keys present in the map, so missing keys keep their earlier stored values. A
    * date sent as the text "null" is skipped and also keeps the old value. A non-numeric status
    * throws NumberFormatException, and the boolean fields are true only for "true" in any case.
    */
   public static void setPatronInformation(Map<String, String> patronInformation)
   {
      if (patronInformation != null)
      {
         if (patronInformation.containsKey("patron_subscription_status"))
         {
            UserAccountEngine.PTPatronStatus status = getPatronStatus(Integer.valueOf(patronInformation.get("patron_subscription_status")));
            setPatronStatus(status);
         }
         if (patronInformation.containsKey("patron_subscription_android_free_trial_used"))
         {
            boolean useFreeTrial = Boolean.valueOf(patronInformation.get("patron_subscription_android_free_trial_used"));
            setPatronSubscriptionAndroidFreeTrialUsed(useFreeTrial);
         }
         if (patronInformation.containsKey("patron_subscription_expires_at"))
         {
            String dateString = patronInformation.get("patron_subscription_expires_at");
            if (!dateString.equalsIgnoreCase("null"))
            {
               // If the conversion returns null, the date setter removes the stored date while the
               // raw string is still saved.
               Date expiryDate = SocialUtility.convertStringTimeToDate(dateString);
               setPatronSubscriptionExpiryDate(expiryDate);
               setPatronSubscriptionExpiryString(patronInformation.get("patron_subscription_expires_at"));
            }
         }
         if (patronInformation.containsKey("patron_subscription_created_at"))
         {
            String dateString = patronInformation.get("patron_subscription_created_at");
            if (!dateString.equalsIgnoreCase("null"))
            {
               Date expiryDate = SocialUtility.convertStringTimeToDate(dateString);
               setPatronSubscriptionCreationDate(expiryDate);
               setPatronSubscriptionCreationString(patronInformation.get("patron_subscription_created_at"));
            }
         }
         if (patronInformation.containsKey("patron_subscription_platform"))
         {
            setPatronSubscriptionPlatform(patronInformation.get("patron_subscription_platform"));
         }
         if (patronInformation.containsKey("patron_subscription_cancelled_at_period_end"))
         {
            boolean cancelAtPeriodEnd = Boolean.valueOf(patronInformation.get("patron_subscription_cancelled_at_period_end"));
            setPatronSubscriptionCancelAtPeriodEnd(cancelAtPeriodEnd);
         }
      }
   }

   /**
    * Restores the defaults so that a new account starts clean. Status 0 maps to None, and the null
    * values remove their keys, so the getters return null or an empty string. The platform is
    * stored as "" instead of being removed.
    */
   private static void resetPatronInformation() {
      setPatronStatus(getPatronStatus(0));
      setPatronSubscriptionAndroidFreeTrialUsed(false);
      setPatronSubscriptionExpiryDate(null);
      setPatronSubscriptionCreationDate(null);
      setPatronSubscriptionExpiryString(null);
      setPatronSubscriptionCreationString(null);
      setPatronSubscriptionPlatform("");
      setPatronSubscriptionCancelAtPeriodEnd(false);
   }

   /**
    * Reads the stored code, defaulting to 0, so an account that never received patron info reports
    * None.
    */
   public static PTPatronStatus getPatronStatus()
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      int intValue = permPrefs.getInt("patronStatus", 0);
      return getPatronStatus(intValue);
   }

   private static void setPatronStatus(PTPatronStatus patronStatus)
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      permPrefs.edit().putInt("patronStatus", patronStatus.getIntValue()).apply();
   }

   /**
    * Stored as epoch milliseconds. A missing or zero value gives null.
    */
   public static Date getPatronSubscriptionExpiryDate()
   {
      long dateValue = 0;
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      dateValue = permPrefs.getLong("patronSubscriptionExpiryDate", 0);
      if (dateValue > 0)
         return new Date(dateValue);
      return null;
   }

   /**
    * Passing null removes the key instead of storing 0, and the getter then returns null.
    */
   private static void setPatronSubscriptionExpiryDate(Date expiryDate)
   {
      if (expiryDate != null)
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().putLong("patronSubscriptionExpiryDate", expiryDate.getTime()).apply();
      }
      else
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().remove("patronSubscriptionExpiryDate").apply();
      }
   }

   /**
    * Raw server text kept alongside the parsed date. It is empty when nothing is stored.
    */
   public static String getPatronSubscriptionExpiryString()
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      return permPrefs.getString("patronSubscriptionExpiryString", "");
   }

   /**
    * Passing null removes the key, and the getter then falls back to an empty string.
    */
   private static void setPatronSubscriptionExpiryString(String expiryString)
   {
      if (expiryString != null)
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().putString("patronSubscriptionExpiryString", expiryString).apply();
      }
      else
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().remove("patronSubscriptionExpiryString").apply();
      }
   }

   /**
    * Stored as epoch milliseconds. A missing or zero value gives null.
    */
   public static Date getPatronSubscriptionCreationDate()
   {
      long dateValue = 0;
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      dateValue = permPrefs.getLong("patronSubscriptionCreationDate", 0);
      if (dateValue > 0)
         return new Date(dateValue);
      return null;
   }

   private static void setPatronSubscriptionCreationDate(Date creationDate)
   {
      if (creationDate != null)
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().putLong("patronSubscriptionCreationDate", creationDate.getTime()).apply();
      }
      else
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().remove("patronSubscriptionCreationDate").apply();
      }
   }

   public static String getPatronSubscriptionCreationString()
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      return permPrefs.getString("patronSubscriptionCreationString", "");
   }

   /**
    * Passing null removes the key, and the getter then returns an empty string.
    */
   private static void setPatronSubscriptionCreationString(String expiryString)
   {
      if (expiryString != null)
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().putString("patronSubscriptionCreationString", expiryString).apply();
      }
      else
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().remove("patronSubscriptionCreationString").apply();
      }
   }

   public static String getPatronSubscriptionPlatform()
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      return permPrefs.getString("patronSubscriptionPlatform", "");
   }

   /**
    * Passing null removes the key. resetPatronInformation stores "" instead.
    */
   private static void setPatronSubscriptionPlatform(String platformString)
   {
      if (platformString != null)
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().putString("patronSubscriptionPlatform", platformString).apply();
      }
      else
      {
         SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
         permPrefs.edit().remove("patronSubscriptionPlatform").apply();
      }
   }

   public static boolean getPatronSubscriptionAndroidFreeTrialUsed()
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      return permPrefs.getBoolean("patronSubscriptionAndroidFreeTrialUsed", false);
   }

   /**
    * Written on every call, whether the value is true or false.
    */
   private static void setPatronSubscriptionAndroidFreeTrialUsed(boolean freeTrialPassed)
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      permPrefs.edit().putBoolean("patronSubscriptionAndroidFreeTrialUsed", freeTrialPassed).apply();
   }

   public static boolean getPatronSubscriptionCancelAtPeriodEnd()
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      return permPrefs.getBoolean("patronSubscriptionCancelAtPeriodEnd", false);
   }

   private static void setPatronSubscriptionCancelAtPeriodEnd(boolean cancelValue)
   {
      SharedPreferences permPrefs = ApplicationPeriodTrackerLite.getSharedPreferences();
      permPrefs.edit().putBoolean("patronSubscriptionCancelAtPeriodEnd", cancelValue).apply();
   }

   //health challenges
   /////////////////////////////////////////////////////////////////////////////////////////
   public static void updateHealthChallengesCountWithRegisterRemoteDevice(boolean registerRemoteDevice) {
      if (ApplicationPeriodTrackerLite.getAppMode() != 2 && CommonUtils.isLanguageEnglish()){
         DisplayLogger.instance().debugLog(true, "**** User Account Engine", "updateHealthChallengesCount->");
         shouldRegisterRemoteDevice = registerRemoteDevice;
         String urlstring = CommonUtils.getHostServer() + "users/health_challenge_notifications.json?token=" + getAuthToken();
         healthChallengeRequest = new NetworkRequest(requestHandler);
         healthChallengeRequest.execute(new GeneralHttpClient(urlstring, null, "GET", "health_notification"));
      }
   }

   private static void processHealthNotification(String responseString){
      healthChallengeRequest = null;
      try {
         JSONObject json = new JSONObject(responseString);
         // A missing key throws, and processing stops there with only a stack trace, so the
         // broadcast and any registration below are skipped.
         int count = json.getInt("challenges_needed_actions_count");
         HealthChallengesDataHandler.getInstance().setHealthChallengesCount(count);

         // Tells UI receivers to re-read the count from HealthChallengesDataHandler; the intent
         // carries no extras.
         Intent intent = new Intent("HealthNotificationCountChange");
         LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
         // When registration was requested, joined_challenges is refreshed first, because
         // registerDeviceToServer uses it to decide whether a Lite user needs push.
         if (shouldRegisterRemoteDevice){
            hasJoinedChallenges = json.getBoolean("joined_challenges");
            registerDeviceToServer();
            shouldRegisterRemoteDevice = false;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void processHealthNotificationError() {
      healthChallengeRequest = null;
   }

   // update the user patron status
   public static void updatePatronInfo(){
      if (ApplicationPeriodTrackerLite.getAppMode() == 2) {
         return;
      }

      DisplayLogger.instance().debugLog(true, "**** User Account Engine", "updatePatronInfo->");
      String urlstring = CommonUtils.getHostServer() + "users/my_profile.json?token=" + getAuthToken();
      updatePatronInfoRequest = new NetworkRequest(requestHandler);
      updatePatronInfoRequest.execute(new GeneralHttpClient(urlstring, null, "GET", "update_patron_info"));
   }

   private static void processUpdatePatronInfoCorrectResponse(String responseString) {
      updatePatronInfoRequest = null;
      try {
         JSONObject json = new JSONObject(responseString);
         // A reply without "user" throws JSONException, which is caught, and the stored patron
         // fields stay as they were.
         JSONObject user = json.getJSONObject("user");
         if (user.has("patron_info")) {
            setPatronInformation(CommonUtils.getMapOfJSonInStringKeys((JSONObject) user.get("patron_info")));
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void processUpdatePatronInfoErrorResponse() {
      updatePatronInfoRequest = null;
   }

   //ttc and pregnancy mode sync
   private static void sendTTCModeStatusChangeIfNeeded(int serverTTCStatus){
      int currentTTCStatus = TTCManager.isTTCModeEnabled() ? 1:0;

      if (currentTTCStatus != serverTTCStatus){
         String params = "user[ttc_mode]="+currentTTCStatus;
         updateUserWithInfo(params, requestHandler);
      }
   }

   /**
    * Same rule as the TTC sync: local pregnancy mode 1 against server 0 sends
    * user[pregnancy_mode]=1.
    */
   private static void sendPregnancyModeStatusChangeIfNeeded(int serverPregnancyStatus){
      int currentPregnancyStatus = (PregnancyModeManager.isPregnancyMode()) ? 1:0;

      if (currentPregnancyStatus != serverPregnancyStatus){
         String params = "user[pregnancy_mode]=" + currentPregnancyStatus;
         updateUserWithInfo(params, requestHandler);
      }
   }

   // token helpers
   private static void setHasTokenExpired(boolean expired){
      ApplicationPeriodTrackerLite.setBooleanValueToSharedPreferences("has_token_expired_key",expired);
   }

   private static boolean hasTokenExpired(){
      return ApplicationPeriodTrackerLite.getBooleanValueFromSharedPreferencesWithFalseDefault("has_token_expired_key");
   }

   /**
    * Uses the cached value if there is one. Otherwise it prefers the encrypted preference; when
    * that is empty or decryption returns null, it reads the plaintext preference. The result is
    * cached even when it is empty.
    */
   public static String getAuthToken(){
      if (authenticationToken == null){
         String encryptedToken = ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("pt_encrypted_account_token");
         String unEncryptedToken = null;
         if (encryptedToken.length() > 0){
            unEncryptedToken = KeyStoreManager.getInstance().getDecryptText(encryptedToken);
         }

         if (unEncryptedToken != null){
            authenticationToken = unEncryptedToken;
         }
         else {
            authenticationToken = ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault("pt_account_token");
         }
      }

      return authenticationToken;
   }

   /**
    * Stores the encrypted form when encryption succeeds, and plaintext only on failure. An empty
    * or null token clears only the plaintext key.
    */
   public static void saveAuthToken(String token){
      if (token != null && token.length() > 0){
         String encryptedToken = KeyStoreManager.getInstance().getEncryptText(token);
         if (encryptedToken != null){
            ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("pt_encrypted_account_token",encryptedToken);
         }
         else {
            ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("pt_account_token",token);
         }
      }
      else {
         ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("pt_account_token", "");
      }
   }

   /**
    * Clears both stored forms, so the next uncached getAuthToken finds no token.
    */
   public static void clearAuthToken(){
      ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("pt_account_token", "");
      ApplicationPeriodTrackerLite.setStringValueToSharedPreferences("pt_encrypted_account_token", "");
   }

   /**
    * Logs in again with the stored credentials. It is used when a profile fetch fails at the HTTP
    * level.
    */
   public static void callToLogin(){
      String useremail = getEmailForBackup();
      String password = getUserPassword();
      loginToAccount(useremail, password);
   }

   public static boolean getHasJoinedChallenges(){
      return hasJoinedChallenges;
   }

}
