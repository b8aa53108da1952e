/*
 * Builds the URLs and form bodies for the app's social web API, starts each call, and turns the
 * JSON reply into model objects or maps handed to a SocialWebServiceManagerCallback. Each request
 * method creates a SocialWebServiceHandler bound to the main Looper, sets the caller's callback on
 * it, runs a PerformNetworkRequest with a SocialHttpClient, and returns that request so the caller
 * can later pass it to cancelNetworkRequest. The earlier methods each write their own handler,
 * while the later ones give a ResultReader lambda to the shared perform, which judges success by
 * one status code and sends any unreadable reply to requestFailed. Most URLs are built on the
 * static hostServer and carry the token read from UserAccountEngine at the moment the method is
 * called.
 */
package com.solberix.tracker.social.activity;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.UserProfile;
import com.solberix.tracker.engines.UserAccountEngine;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.SocialUtility;
import com.solberix.tracker.utils.TextManipulationUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so callers never create an instance; each request keeps its own state
 * in the handler built for it.
 */
public class SocialWebServiceManager {

	/**
	 * Evaluated once, when the class is initialized, so a later change in what
	 * CommonUtils.getHostServer returns is not seen here; every API path below is appended to it
	 * directly, with no separator added.
	 */
	private static String hostServer = CommonUtils.getHostServer();
	public static String SERVICE_STATUS_BROADCAST = "ServiceStatusFetched";
	public static String VERSION_STATUS_BROADCAST = "VersionStatusFetched";

    public static PerformNetworkRequest addPostsForGroupID(String groupID, String postTitle, int postType, Map<String, String> photoDetails, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
        // The form body is URL-encoded field by field, for example a title "Hi there" with type 1
        // gives "post[title]=Hi+there&post[post_type]=1", so spaces and ampersands in user text
        // cannot split fields.
        String postData = "post[title]=" + URLEncoder.encode(postTitle, "UTF-8") + "&post[post_type]=" + URLEncoder.encode(Integer.toString(postType), "UTF-8");
    	
    	// With photo details the body also names the media item, taking "name" and "file_size"
    	// from the map; without them only the title and type are sent.
    	if(photoDetails != null){
    		String name = photoDetails.get("name");
    		String fileSize = photoDetails.get("file_size");
    		postData += "&media_item[name]=" + URLEncoder.encode(name, "UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(fileSize, "UTF-8");
    	}
    	// The group ID goes into the path as given, not encoded, and the token rides in the query
    	// string rather than the body.
    	String serviceAPI = hostServer + String.format("api/v2/groups/%s/posts.json?token=%s", groupID, UserAccountEngine.getAuthToken());
    	
    	// A fresh anonymous handler per request keeps replies from different calls apart; it
    	// reaches the caller only through getCallback, which reads what
    	// setSocialWebServiceManagerCallback stores below.
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			// A cancelled request returns here without calling either requestComplete or
    			// requestFailed, so the caller hears nothing for it.
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			// Only 201 counts as success for this create call; any other status, or no
    			// response at all, reaches requestFailed with null instead of the response.
    			if(response != null && response.getStatusCode() == 201) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				// The parsed reply object sits in the body under "add_data", and the new post
    				// is the object under its "post" key, which is flattened into a map for
    				// SocialPost.
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
    				JSONObject postdict = jsonObj.optJSONObject("post");
    				Map<Object, Object> mapData = getMapOfJSonObject(postdict);
    				SocialPost socialPost = new SocialPost(mapData);
    				if (getCallback() != null){
    					getCallback().requestComplete(socialPost, "addPostsForGroupID");
    				} 
    			}else{
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "addPostsForGroupID");
    				}
    			}
    		}
    	};
    	
    	// The callback is stored before execute starts the request, so it is in place whenever the
    	// reply arrives.
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	// The request name given to the client is the same string later passed to the callback,
    	// letting one callback tell its requests apart.
    	networkRequest.execute(new SocialHttpClient(serviceAPI, postData, "POST", "addPostsForGroupID"));
    	// The request is returned so the caller can keep it, for example in a list given to
    	// cancelNetworkRequest.
    	return networkRequest;
    }

    public static PerformNetworkRequest addCommentForPostWithID(String postID, String commentText, Map<String, String> photoDetails, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	
    	// Same body layout as a new post, with the text under comment[content] and optional media
    	// item fields appended after it.
    	String postData = "comment[content]=" + URLEncoder.encode(commentText, "UTF-8");
    	
    	if(photoDetails != null) {
    		String name = photoDetails.get("name");
    		String fileSize = photoDetails.get("file_size");
    		postData += "&media_item[name]=" + URLEncoder.encode(name, "UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(fileSize, "UTF-8");
    	}
    	// The comment is created under the post's comments collection; the post ID is placed into
    	// the path unencoded.
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/comments.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			// As with posts, only a 201 reply is treated as a created comment.
    			if(response != null && response.getStatusCode() == 201) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
    				// The new comment is read from the "comment" key of the add_data object and
    				// wrapped in a SocialComment.
    				JSONObject postdict = jsonObj.optJSONObject("comment");
    				Map<Object, Object> mapData = getMapOfJSonObject(postdict);
    				SocialComment socialComment = new SocialComment(mapData);
    				if (getCallback() != null){
    					getCallback().requestComplete(socialComment, "addCommentForPostWithID");
    				}
    			} else {
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "addCommentForPostWithID");
    				}
    			} 
    		}
    	};
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, postData, "POST", "addCommentForPostWithID"));
    	return networkRequest;
    }

    public static PerformNetworkRequest addAnswerForPostWithID(String postID, String answerText, Map<String, String> photoDetails, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException{
    	// Logs the call before any work so debug output shows every answer attempt, even one that
    	// fails to encode.
    	DisplayLogger.instance().debugLog(true, "PerformNetworkRequest", "addAnswerForPostWithID");

    	// The answer text goes under answer[content], encoded as UTF-8, with media item fields
    	// appended when a photo map is given.
    	String postData = "answer[content]=" + URLEncoder.encode(answerText, "UTF-8");
    	
    	if(photoDetails != null) {
    		String name = photoDetails.get("name");
    		String fileSize = photoDetails.get("file_size");
    		postData += "&media_item[name]=" + URLEncoder.encode(name, "UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(fileSize, "UTF-8");
    	}
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/answers.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;

    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			// A 201 status marks the answer as created; the reply object is logged before it
    			// is read.
    			if(response != null && response.getStatusCode() == 201) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
    				DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "addAnswerForPostWithID response->" + jsonObj);
    				// The created answer is the object under "answer", turned into a SocialAnswer
    				// for the callback.
    				JSONObject postdict = jsonObj.optJSONObject("answer");
    				Map<Object, Object> mapData = getMapOfJSonObject(postdict);
    				SocialAnswer socialAnswer = new SocialAnswer(mapData);
    				if (getCallback() != null){
    					getCallback().requestComplete(socialAnswer, "addAnswerForPostWithID");
    				}
    			} else {
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "addAnswerForPostWithID");
    				}
    			} 
    		}
    	};
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, postData, "POST", "addAnswerForPostWithID"));
    	return networkRequest;
    }

    public static PerformNetworkRequest getCommunityGuidelines(SocialWebServiceManagerCallback swsmCallback){
    	// A plain GET with no body; only the token is sent as a query parameter.
    	String serviceAPI = hostServer + String.format("api/v2/posts/community_guidelines.json?token=%s", UserAccountEngine.getAuthToken());
    	
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			// Read requests such as this one expect 200 rather than the 201 the create calls
    			// use.
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
    				JSONObject guidelinedict = jsonObj.optJSONObject("guideline");
    				// Starts empty so that, when the guideline has no "body" string, the callback
    				// still completes with an empty text instead of failing.
    				String text = "";
    				try{
    					// getString throws JSONException for a missing body; that exception is
    					// swallowed below, leaving the empty text.
    					text = guidelinedict.getString("body");
    				}
				    catch(JSONException e){
				    	
				    }
    				
    				if (getCallback() != null){
    					getCallback().requestComplete(text, "getCommunityGuidelines");
    				}
    			} else {
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "getCommunityGuidelines");
    				}
    			} 
    		}
    	};
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "getCommunityGuidelines"));
    	return networkRequest;
    	
    }

    
    public static PerformNetworkRequest getRelatedPostsWithText(String text, String groupID, int page, SocialWebServiceManagerCallback swsmCallback) {
    	// Searches only the given group, calling the full form with includeAllGroups false.
    	return getRelatedPostsWithText(text, groupID, false, page, swsmCallback);
    }

    public static PerformNetworkRequest getRelatedPostsWithText(String allText, String groupID, boolean includeAllGroups, int page, SocialWebServiceManagerCallback swsmCallback) {
    	Log.d("SocialWebServiceManager", "getRelatedPostsWithText->" + allText);
    	// Example: group "7" and page 2 give
    	// "api/v2/groups/7/posts/related.json?query=...&page=2&max_answer_type=1&max_post_type=3&token=...";
    	// the search text has its spaces replaced by TextManipulationUtil rather than being fully
    	// URL-encoded.
    	String serviceAPI = hostServer + String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d%s&token=%s", 
    											groupID, TextManipulationUtil.replaceSpaceWithEscapes(allText), page, 
    											"&max_answer_type=1&max_post_type=3", UserAccountEngine.getAuthToken());
    	String relatedPostServiceAPI;
    	// With all groups the same URL gains "&all_groups=1" right after the page number; the
    	// group ID is still part of the path.
    	if(includeAllGroups) {
    		relatedPostServiceAPI = hostServer + String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d&all_groups=1%s&token=%s", 
    											groupID, TextManipulationUtil.replaceSpaceWithEscapes(allText), page,
    											"&max_answer_type=1&max_post_type=3", UserAccountEngine.getAuthToken());
    	} else {
    		// Without all groups the single-group URL built above is the one requested.
    		relatedPostServiceAPI = serviceAPI;
    	}
    	
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				Log.d("SocialWebServiceManager", "getRelatedPostsWithText");
    				// Collects posts, answers and comments in reply order, so the list mixes three
    				// model types and callers must check each element's class.
    				ArrayList<Object> posts = new ArrayList<Object>();
					Map<Object, Object> response_result_dict = response.getBody();
					if(response_result_dict != null){
						JSONObject addData = (JSONObject)response_result_dict.get("add_data");
						// Each item in add_data's "items" array is an object wrapping exactly the
						// model it carries under one of three keys.
						JSONArray arr = addData.optJSONArray("items");
						for(int i = 0; i < arr.length(); i++){
							// Keys are tested in the order post, answer, comment, so an item
							// holding more than one becomes a post; an item with none of them, or
							// one that raises JSONException, is skipped and the rest are still
							// read.
							try {
								JSONObject tempDict = (JSONObject)arr.getJSONObject(i);
								//Check if it is Post
								if(tempDict.optJSONObject("post") != null){
									SocialPost socialPost = new SocialPost(SocialUtility.getMapOfJSonObject(tempDict.optJSONObject("post")));
									posts.add(socialPost);
								}else if(tempDict.optJSONObject("answer") != null){  //Check if it is Answer
									SocialAnswer socialAnswer = new SocialAnswer(SocialUtility.getMapOfJSonObject(tempDict.optJSONObject("answer")));
									posts.add(socialAnswer);
								}else if(tempDict.optJSONObject("comment") != null){  //Check if it is Comment
									SocialComment socialComment = new SocialComment(SocialUtility.getMapOfJSonObject(tempDict.optJSONObject("comment")));
									posts.add(socialComment);
								}
							}
							catch(JSONException e){
								
							}
						}
						// optInt returns 0 when a key is missing, so an absent total or next page
						// shows up as 0 in the result.
						int totalResults = addData.optInt("total_results");
						int nextPage = addData.optInt("next_page");
						// Highlights are flattened one level into a map; nested values stay as
						// JSON objects and arrays.
						Map<Object, Object> highlights = SocialUtility.getMapOfJSonObject(addData.optJSONObject("highlights"));
						
						// Example result for total_results 45 and next_page 3: "items" holds the
						// list, "totalResults" 45, "finalContents" 3, and "highlights" the map.
						Map<Object, Object> dictJSON = new HashMap<Object, Object>();
						dictJSON.put("items", posts);
						dictJSON.put("totalResults", totalResults);
						dictJSON.put("finalContents", nextPage);
						dictJSON.put("highlights", highlights);
						
	    				if (getCallback() != null){
	    						Log.d("SocialWebServiceManager", "getRelatedPostsWithText->requestComplete");
		    					getCallback().requestComplete(dictJSON, "getRelatedPostsWithText");
	    				}
					}
					else{
						// A 200 reply whose body map is null still counts as a failure.
						if (getCallback() != null){
	    					getCallback().requestFailed(null, "getRelatedPostsWithText");
	    				}
					}
    			} 
    			else {
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "getRelatedPostsWithText");
    				}
    			} 
    		}
    	};
    	
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(relatedPostServiceAPI, null, "GET", "getRelatedPostsWithText"));
    	return networkRequest;
    }

    public static PerformNetworkRequest checkLatestServiceVersion(SocialWebServiceManagerCallback swsmCallback) {
    	// Chooses which description file to read; deluxe is tested first, so it wins if both
    	// checks hold.
    	String file_name = "";
    	if(ApplicationPeriodTrackerLite.isDeluxe()){
    		file_name = "deluxe";
    	}else if(ApplicationPeriodTrackerLite.isLite()){
    		file_name = "lite";
    	}
    	
    	// This URL is built on the storage host from CommonUtils.getS3Host and the bucket name,
    	// not on hostServer, and carries no token.
    	final String serviceAPI = String.format(CommonUtils.getS3Host() + "/%s-social-service/service_desc_for_android_%s.json", CommonUtils.getBucket(), file_name);

    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> response_result_dict = response.getBody();
					if(response_result_dict != null){
						JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
						// The useful part of the reply is the object under
						// "social_service_description".
						jsonObj = jsonObj.optJSONObject("social_service_description");
						DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "----checkLatestServiceVersion-> obj" + jsonObj);
						// The description is handed over as a map with String keys and values,
						// built by SocialUtility.
						Map<String, String> mapData = SocialUtility.getMapOfJSonInStringKeys(jsonObj);
						
						if (getCallback() != null){
	    					getCallback().requestComplete(mapData, "checkLatestServiceVersion");
	    				}
					}
					else{
						if (getCallback() != null){
	    					getCallback().requestFailed(null, "checkLatestServiceVersion");
	    				}
					}
    			} 
    			else {
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "checkLatestServiceVersion");
    				}
    			} 
    		}
    	};
    	
    	// Logged just before the request starts, after the handler is ready.
    	Log.d("SocialWebServiceManager", "checkLatestServiceVersion");
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "checkLatestServiceVersion"));
    	return networkRequest;
    }

    public static PerformNetworkRequest checkServiceStatus(SocialWebServiceManagerCallback swsmCallback) {
    	// Like the version check, the status file lives on the storage host and needs no token.
    	final String serviceAPI = String.format(CommonUtils.getS3Host() + "/%s-status/service_status.json", CommonUtils.getBucket());

    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
    				// Only the object under "service_status" is passed on, converted to a
    				// String-to-String map.
    				jsonObj = jsonObj.optJSONObject("service_status");
    				Map<String, String> mapData = SocialUtility.getMapOfJSonInStringKeys(jsonObj);
    				
    				if (getCallback() != null){
    					getCallback().requestComplete(mapData, "checkServiceStatus");
    				}
    			} 
    			else {
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "checkServiceStatus");
    				}
    			} 
    		}
    	};
    	
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "checkServiceStatus"));
    	return networkRequest;
    }

    /**
     * A null list is ignored; an empty one does nothing.
     */
    public static void cancelNetworkRequest(ArrayList<PerformNetworkRequest> requestArray){
    	if(requestArray != null){
    		for(int i=0; i < requestArray.size(); i++){
    			PerformNetworkRequest perfNetRequest = (PerformNetworkRequest)requestArray.get(i);
    			Log.d("SocialWebServiceManager", "cancelNetworkRequest");
    			// Each request gets cancel(true); the handlers above return on a REQUEST_CANCELLED
    			// message without calling the callback.
    			perfNetRequest.cancel(true);
    		}
    	
    	}
    	
    }

    public static PerformNetworkRequest getFAQInformation(String lang, SocialWebServiceManagerCallback swsmCallback) {
    	// A null language still sends the parameter, as "language=" with no value, so the query
    	// shape stays the same.
    	String webService =   null;
    	if(lang != null){
    		webService = "language=" + lang;
    	}else{
    		webService = "language=";
    	}
    	// The token comes first in the query and the language parameter is appended after an
    	// ampersand.
    	final String serviceAPI = hostServer + String.format("api/v2/faqs.json?token=%s&%s", UserAccountEngine.getAuthToken(), webService);
    	
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				ArrayList<Map<String, String>> faqInfo = new ArrayList<Map<String, String>>();
					Log.d("getFAQInformation", "faqInfo->" + faqInfo);
					String question = "";
					String answer = "";
					try{
						// FAQ replies are read from the response's top-level array, not from the
						// body map the other calls use; a null array completes with an empty list.
						JSONArray jSONArray = response.getArrayResponse();
						if(jSONArray != null){
							for(int i = 0; i  < jSONArray.length(); i++){
								// Each element must wrap a "faq" object with "question" and
								// "answer" strings; getJSONObject and getString throw on a missing
								// key.
								JSONObject faq = jSONArray.getJSONObject(i).getJSONObject("faq");
								 question = faq.getString("question");
								 answer = faq.getString("answer");
								 Log.d("SocialWebServiceManager", "getFAQInformation->question->" + question);
								 Log.d("SocialWebServiceManager", "getFAQInformation->answer->" + answer);
								 Map<String, String> dict = new HashMap<String, String>();
								 dict.put("question", question);
								 dict.put("answer", answer);
								 faqInfo.add(dict);
							}
						}
						
						// Reached only after every element was read, so the callback gets the full
						// list or nothing.
						if (getCallback() != null){
	    					getCallback().requestComplete(faqInfo, "getFAQInformation");
	    				}	
					}
					catch(JSONException e){
						// Any missing key fails the whole request, and the questions already read
						// are dropped.
						e.printStackTrace();
						if (getCallback() != null){
	    					getCallback().requestFailed(null, "getFAQInformation");
	    				}
				   }
    			} 
    			else {
    				if (getCallback() != null){
    					getCallback().requestFailed(null, "getFAQInformation");
    				}
    			} 
    		}
    	};
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "getFAQInformation"));
    	return networkRequest;
    	
    }

    public static PerformNetworkRequest getTTCCaregoryGroups(SocialWebServiceManagerCallback swsmCallback){
    	// The query string is built separately and asks for one post type per group through
    	// max_post_types_group=1.
    	String langStr = String.format("?max_post_types_group=1&token=%s", UserAccountEngine.getAuthToken());
    	
    	final String serviceAPI = hostServer + "api/v2/groups/ttc_category_groups.json" + langStr;

    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> map = response.getBody();
    				JSONObject jsonObj = (JSONObject)map.get("add_data");
    				// A 200 reply without an add_data object is reported as failed.
    				if(jsonObj != null){
    					Map<Object, Object> dict = new HashMap<Object, Object>();
    					// The default group is nested twice, under "default_group" and then
    					// "group", before it is flattened into a SocialGroup.
    					JSONObject groupObj = jsonObj.optJSONObject("default_group");
    					groupObj = groupObj.optJSONObject("group");
    					Map<Object, Object> mapData = getMapOfJSonObject(groupObj);
    					SocialGroup defGroup = new SocialGroup(mapData);
    					
    					// A missing "groups" array yields an empty list because the loop condition
    					// checks for null before reading its length.
    					JSONArray groupsJSONArray = jsonObj.optJSONArray("groups");
    					ArrayList<SocialGroup> array = new ArrayList<SocialGroup>();
    					for(int i = 0; groupsJSONArray != null && i  < groupsJSONArray.length(); i++){
    						JSONObject groupItem = groupsJSONArray.optJSONObject(i);
    						// Each array element wraps its group under "group", the same shape as
    						// the default group.
    						JSONObject groupDict = groupItem.optJSONObject("group");
    						mapData = getMapOfJSonObject(groupDict);
    						SocialGroup sGroup = new SocialGroup(mapData);
    						array.add(sGroup);
    					}
    					
    					// The callback gets a map with the single SocialGroup under
    					// "default_group" and the ArrayList under "ttc_groups".
    					dict.put("default_group", defGroup);
    					dict.put("ttc_groups", array);
    					if (getCallback() != null){
    						getCallback().requestComplete(dict, "getTTCCaregoryGroups");
    					}
    				}else{
    					if (getCallback() != null){
	    					getCallback().requestFailed(null, "getTTCCaregoryGroups");
	    				}
    				}
    			}else {
        				if (getCallback() != null){
        					getCallback().requestFailed(null, "getTTCCaregoryGroups");
        				}	
        		}
    		}
    	};
    	
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "getTTCGroupID"));
    	return networkRequest;
	}

    public static PerformNetworkRequest getTTCPremiumFAQ(SocialWebServiceManagerCallback swsmCallback){
    	final String serviceAPI = hostServer + "api/v2/club_ttc_premium_faq.json?token=" + UserAccountEngine.getAuthToken();
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> map = response.getBody();
    				if(map != null){
    					try{
    						// The raw reply under "response_result" is turned to text and parsed
    						// again into a JSONObject, so a body that is not a JSON object raises
    						// JSONException and fails the request.
    						JSONObject jsonObj = new JSONObject(map.get("response_result").toString());
    						jsonObj = jsonObj.optJSONObject("club_ttc_premium_faq");
    						Map<Object, Object> dict = new HashMap<Object, Object>();
    						// optString returns an empty string when there is no "body", so the
    						// map always holds a String under "club_ttc_premium_faq".
    						dict.put("club_ttc_premium_faq", jsonObj.optString("body"));
    						if (getCallback() != null){
    							getCallback().requestComplete(dict, "getTTCPremiumFAQ");
    						}
    						
    					}
    					catch(JSONException e){
    						e.printStackTrace();
    						if (getCallback() != null){
	        					getCallback().requestFailed(null, "getTTCPremiumFAQ");
	        				}
    					}
    				}else{
        				if (getCallback() != null){
        					getCallback().requestFailed(null, "getTTCPremiumFAQ");
        				}	
    				}
    			}else {
        				if (getCallback() != null){
        					getCallback().requestFailed(null, "getTTCPremiumFAQ");
        				}	
        		}
    		}
    	};
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "getTTCPremiumFAQ"));
    	return networkRequest;
	}

    public static PerformNetworkRequest getTTCPremiumPostsFAQ(SocialWebServiceManagerCallback swsmCallback) {
    	final String serviceAPI = hostServer + "api/v2/club_ttc_premium_posts_faq.json?token=" + UserAccountEngine.getAuthToken();
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> map = response.getBody();
    				if(map != null){
    					try{
    						// Same re-parse of "response_result" as the premium FAQ, reading the
    						// "club_ttc_premium_posts_faq" object instead.
    						JSONObject jsonObj = new JSONObject(map.get("response_result").toString());
    						jsonObj = jsonObj.optJSONObject("club_ttc_premium_posts_faq");
    						Map<Object, Object> dict = new HashMap<Object, Object>();
    						// The body text is stored under the same key the reply used, for the
    						// caller to read back by that name.
    						dict.put("club_ttc_premium_posts_faq", jsonObj.optString("body"));
    						if (getCallback() != null){
    							getCallback().requestComplete(dict, "getTTCPremiumPostsFAQ");
    						}
    					}
    					catch(JSONException e){
    						e.printStackTrace();
    						if (getCallback() != null){
	        					getCallback().requestFailed(null, "getTTCPremiumPostsFAQ");
	        				}
    					}
    				}else{
        				if (getCallback() != null){
        					getCallback().requestFailed(null, "getTTCPremiumPostsFAQ");
        				}	
    				}
    			} 
    			else {
        				if (getCallback() != null){
        					getCallback().requestFailed(null, "getTTCPremiumPostsFAQ");
        				}	
        		}
    		}
    	};
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "getTTCPremiumPostsFAQ"));
    	return networkRequest;
	}
        
    public static PerformNetworkRequest addVoteForPostWithID(String postID, boolean helpful, SocialWebServiceManagerCallback swsmCallback) {
    	// The vote is recorded against the post in the path, with the token in the query string.
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/votes.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	// The result holds the post's new "votes_count" and "helpful_votes_count".
    	return perform(serviceAPI, "vote[helpful]=" + (helpful ? 1 : 0), "POST", "addVoteForPostWithID", 201, response -> {
    		// getJSONObject and getInt throw JSONException when the post or either count is
    		// missing, which perform turns into requestFailed.
    		JSONObject postdict = ((JSONObject)response.getBody().get("add_data")).getJSONObject("post");
    		Map<String, Integer> votes = new HashMap<String, Integer>();
    		votes.put("votes_count", postdict.getInt("votes_count"));
    		votes.put("helpful_votes_count", postdict.getInt("helpful_votes_count"));
    		return votes;
    	}, swsmCallback);
    }

    /** Completes with true once the post is marked answered (and so closed). */
    public static PerformNetworkRequest markPostAsAnswered(String postID, SocialWebServiceManagerCallback swsmCallback) {
    	// A PUT with no body; the post's state changes on the server and the reply's content is
    	// not read.
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/mark_answered.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	return perform(serviceAPI, null, "PUT", "markPostAsAnswered", 200, response -> Boolean.TRUE, swsmCallback);
    }

    public static PerformNetworkRequest markPostAsUnanswered(String postID, SocialWebServiceManagerCallback swsmCallback) {
    	// The reverse of markPostAsAnswered, with the same empty body and 200 success code.
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/mark_unanswered.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	return perform(serviceAPI, null, "PUT", "markPostAsUnanswered", 200, response -> Boolean.TRUE, swsmCallback);
    }

    public static PerformNetworkRequest deletePostsWithID(String itemID, String parentID, int contentType, String itemType, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	// The post is addressed through its parent group, so both IDs are needed, placed into the
    	// path unencoded.
    	String serviceAPI = hostServer + String.format("api/v2/groups/%s/posts/%s.json?token=%s", parentID, itemID, UserAccountEngine.getAuthToken());
    	// The DELETE still carries a form body; for example type 2 with item type "a b" gives
    	// "post[post_type]=2&post[title]=a+b", where only the text is encoded.
    	String postData = "post[post_type]=" + contentType + "&post[title]=" + URLEncoder.encode(itemType, "UTF-8");
    	// Success completes with null, so the callback sees only the request name as the sign the
    	// deletion went through.
    	return perform(serviceAPI, postData, "DELETE", "deletePostsWithID", 200, response -> null, swsmCallback);
    }

    public static PerformNetworkRequest followPostWithID(String postID, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	// A POST to "api/v2/posts/<id>/follow.json" built by itemAction.
    	return itemAction("posts", postID, "follow", "followPostWithID", swsmCallback);
    }

    public static PerformNetworkRequest unfollowPostWithID(String postID, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	return itemAction("posts", postID, "unfollow", "unfollowPostWithID", swsmCallback);
    }

    /** Completes with a Boolean: whether the user follows the post's comments. */
    public static PerformNetworkRequest getFollowStatusForPostWithID(String postID, SocialWebServiceManagerCallback swsmCallback) {
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/follow_status.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	// optBoolean returns false when "following" is missing, so such a reply reads as not
    	// following rather than as a failure.
    	return perform(serviceAPI, null, "GET", "getFollowStatusForPostWithID", 200,
    			response -> ((JSONObject)response.getBody().get("add_data")).optBoolean("following"), swsmCallback);
    }

    public static PerformNetworkRequest getPostWithID(String postID, SocialWebServiceManagerCallback swsmCallback) {
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	// Unlike most replies, the post is read straight from the body's "post" key, not from
    	// inside add_data.
    	return perform(serviceAPI, null, "GET", "getPostWithID", 200,
    			response -> new SocialPost(getMapOfJSonObject((JSONObject)response.getBody().get("post"))), swsmCallback);
    }

    /**
     * A null lastDate asks for the first page. The result map holds "commentsArray", "lastDate" (the
     * cursor of the next page) and "shouldLoadMore".
     */
    public static PerformNetworkRequest fetchCommentsForPostWithID(String postID, String lastDate, SocialWebServiceManagerCallback swsmCallback) {
    	// maxDateParam adds nothing for a null or empty cursor, so that call fetches the first
    	// page.
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/comments.json?token=%s%s", postID, UserAccountEngine.getAuthToken(), maxDateParam(lastDate));
    	return perform(serviceAPI, null, "GET", "fetchCommentsForPostWithID", 200, response -> {
    		JSONObject addData = (JSONObject)response.getBody().get("add_data");
    		// Each comment sits under "comment" in its array element; one malformed element fails
    		// the whole page.
    		return pageResult(addData, "commentsArray", readItems(addData.getJSONArray("comments"), "comment", SocialComment::new));
    	}, swsmCallback);
    }

    /** Same paging as fetchCommentsForPostWithID; the posts are under "postsArray". */
    public static PerformNetworkRequest fetchPostsForGroupID(String groupID, String lastDate, SocialWebServiceManagerCallback swsmCallback) {
    	// Built the same way as the comments URL, with the group in the path and the optional
    	// max_date cursor last.
    	String serviceAPI = hostServer + String.format("api/v2/groups/%s/posts.json?token=%s%s", groupID, UserAccountEngine.getAuthToken(), maxDateParam(lastDate));
    	return perform(serviceAPI, null, "GET", "fetchPostsForGroupID", 200, response -> {
    		JSONObject addData = (JSONObject)response.getBody().get("add_data");
    		// A missing "posts" array makes getJSONArray throw, so the page fails rather than
    		// coming back empty.
    		return pageResult(addData, "postsArray", readItems(addData.getJSONArray("posts"), "post", SocialPost::new));
    	}, swsmCallback);
    }

    public static PerformNetworkRequest followGroupWithID(String groupID, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	// A POST to the group's follow action, completing with true on a 200 reply.
    	return itemAction("groups", groupID, "follow", "followGroupWithID", swsmCallback);
    }

    public static PerformNetworkRequest unfollowGroupWithID(String groupID, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	return itemAction("groups", groupID, "unfollow", "unfollowGroupWithID", swsmCallback);
    }

    public static PerformNetworkRequest blockGroupWithID(String groupID, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	// Blocking uses the same POST-without-body shape as following, only with the "block"
    	// action.
    	return itemAction("groups", groupID, "block", "blockGroupWithID", swsmCallback);
    }

    public static PerformNetworkRequest unblockGroupWithID(String groupID, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	return itemAction("groups", groupID, "unblock", "unblockGroupWithID", swsmCallback);
    }

    /** Follows, unfollows, blocks or unblocks a post or group ("posts" or "groups"); completes with true. */
    private static PerformNetworkRequest itemAction(String items, String itemID, String action, String requestName, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	// Unlike the other ID-based URLs, the item ID here is URL-encoded; for example ("groups",
    	// "42", "block") gives "api/v2/groups/42/block.json?token=...".
    	String serviceAPI = hostServer + String.format("api/v2/%s/%s/%s.json?token=%s", items, URLEncoder.encode(itemID, "UTF-8"), action, UserAccountEngine.getAuthToken());
    	// No body is sent and the reply content is ignored; only the 200 status decides the
    	// outcome.
    	return perform(serviceAPI, null, "POST", requestName, 200, response -> Boolean.TRUE, swsmCallback);
    }

    /** Completes with the ArrayList of SocialGroup the user joined (the reply is a top-level array). */
    public static PerformNetworkRequest fetchMyGroups(SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	// The token is URL-encoded into this query, unlike most other URLs in this class.
    	String serviceAPI = hostServer + "api/v2/groups/my_groups.json?token=" + URLEncoder.encode(UserAccountEngine.getAuthToken(), "UTF-8");
    	// The reply is a top-level array of objects each wrapping "group", read through
    	// getArrayResponse.
    	return perform(serviceAPI, null, "GET", "fetchMyGroups", 200, response -> readItems(response.getArrayResponse(), "group", SocialGroup::new), swsmCallback);
    }

    public static PerformNetworkRequest fetchBlockedGroups(SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	String serviceAPI = hostServer + "api/v2/groups/blocked_groups.json?token=" + URLEncoder.encode(UserAccountEngine.getAuthToken(), "UTF-8");
    	// Here the groups come from the body's "groups" entry; if that is not a JSONArray the cast
    	// throws, and perform reports a failure.
    	return perform(serviceAPI, null, "GET", "fetchBlockedGroups", 200, response -> readItems((JSONArray)response.getBody().get("groups"), "group", SocialGroup::new), swsmCallback);
    }

    /** Completes with the SocialHttpResponse, whose body holds the reply's "status". */
    public static PerformNetworkRequest resendActivation(String email, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	String serviceAPI = hostServer + "users/send_activation.json?token=" + UserAccountEngine.getAuthToken();
    	// The caller gets the raw response back and must read the status from its body.
    	return perform(serviceAPI, "email=" + URLEncoder.encode(email, "UTF-8"), "POST", "resendActivation", 200, response -> response, swsmCallback);
    }

    /**
     * The profile map uses the keys of updateUserWithInfo. Completes when the reply's status is 200;
     * otherwise fails with the SocialHttpResponse, whose body holds the "error" per field.
     */
    public static PerformNetworkRequest signup(String email, String password, String passwordConfirmation, Map<String, String> profile, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	String serviceAPI = hostServer + "users.json";
    	// Credentials and the device model are each URL-encoded as separate user[...] fields.
    	String postData = "user[email]=" + URLEncoder.encode(email, "UTF-8") + "&user[password]=" + URLEncoder.encode(password, "UTF-8")
    			+ "&user[password_confirmation]=" + URLEncoder.encode(passwordConfirmation, "UTF-8")
    			+ "&user[device_model]=" + URLEncoder.encode(CommonUtils.getDeviceModel(), "UTF-8");
    	// The device ID is sent only when one is known; otherwise the field is left out.
    	String deviceUUID = ApplicationPeriodTrackerLite.getUUIDDeviceID();
    	if (deviceUUID != null) {
    		postData += "&device_id=" + URLEncoder.encode(deviceUUID, "UTF-8");
    	}
    	// Profile fields are appended after the fixed ones, named by getUserFields; HashMap order
    	// means their order in the body is not fixed.
    	for (Map.Entry<String, String> entry : getUserFields(profile).entrySet()) {
    		postData += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
    	}
    	return perform(serviceAPI, postData, "POST", "signup", 200, response -> {
    		// The body's status is compared as text, so both the number 200 and the string "200"
    		// pass; a missing status becomes "null" and fails.
    		if (!"200".equals(String.valueOf(response.getBody().get("status")))) {
    			// Throwing JSONException hands the refusal to perform, which calls requestFailed
    			// with the response so the per-field errors stay readable.
    			throw new JSONException("signup refused");
    		}
    		return response;
    	}, swsmCallback);
    }

    public static PerformNetworkRequest updateUserWithInfo(Map<String, String> info, SocialWebServiceManagerCallback swsmCallback) {
    	// Updates without a photo, which sends a plain form-encoded PUT.
    	return updateUserWithInfo(info, null, swsmCallback);
    }

    /**
     * The info keys are the screens' names (firstName, lastName, age, birthMonth, birthDay, showAge,
     * ageFilter, gender, city, state, country, biography, twitter, instagram, pinterest, tumblr, blog,
     * userLanguage). With a photo map ("imageType", "imageFilename", "photoData") the update goes as
     * multipart. Completes with the updated container.UserProfile.
     */
    public static PerformNetworkRequest updateUserWithInfo(Map<String, String> info, Map<String, Object> photo, SocialWebServiceManagerCallback swsmCallback) {
    	// The update always targets the signed-in user through "users/me.json".
    	String serviceAPI = hostServer + "users/me.json?token=" + UserAccountEngine.getAuthToken();
    	Map<String, String> fields = getUserFields(info);
    	SocialHttpClient client;
    	// With a photo the client is switched to the PUT_IMAGE verb and given the fields and image
    	// map separately instead of a form string.
    	if (photo != null) {
    		client = new SocialHttpClient(serviceAPI, null, "PUT_IMAGE", "updateUserWithInfo");
    		client.setUserParams(fields);
    		client.setImageParams(photo);
    	} else {
    		String postData = "";
    		try {
    			for (Map.Entry<String, String> entry : fields.entrySet()) {
    				// The ampersand goes only between fields, so two fields give
    				// "user[city]=X&user[gender]=Y" and no field gives an empty body.
    				postData += (postData.length() > 0 ? "&" : "") + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
    			}
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		client = new SocialHttpClient(serviceAPI, postData, "PUT", "updateUserWithInfo");
    	}
    	// This perform overload takes the prepared client, so the photo and plain paths share one
    	// reply handler.
    	return perform(client, "updateUserWithInfo", 200, response -> new UserProfile(
    			getMapOfJSonObject(((JSONObject)response.getBody().get("add_data")).getJSONObject("response"))), swsmCallback);
    }

    /** The screens' profile keys as the server's user[...] fields; null values are left out. */
    private static Map<String, String> getUserFields(Map<String, String> info) {
    	// A null info map yields an empty field map rather than null.
    	Map<String, String> fields = new HashMap<String, String>();
    	if (info != null) {
    		for (Map.Entry<String, String> entry : info.entrySet()) {
    			// Entries with a null value are skipped, so a screen can leave a field unset
    			// without sending it.
    			if (entry.getValue() == null) continue;
    			String key = entry.getKey();
    			// Social handles get a "_username" suffix, for example "twitter" becomes
    			// "user[twitter_username]".
    			if (key.equals("twitter") || key.equals("instagram") || key.equals("pinterest") || key.equals("tumblr")) {
    				key = key + "_username";
    			} else if (key.equals("blog")) {
    				key = "blog_url";
    			} else if (key.equals("userLanguage")) {
    				key = "language";
    			} else {
    				// Any other camelCase key is turned to snake_case: "birthMonth" becomes
    				// "birth_Month" and then "birth_month"; Locale.US keeps the lowercasing the
    				// same on every device.
    				key = key.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US);
    			}
    			// Every key, mapped or not, is wrapped as "user[...]" to match the server's form
    			// field names.
    			fields.put("user[" + key + "]", entry.getValue());
    		}
    	}
    	return fields;
    }

    /** The first page with a null maxDate. The result map holds "feedsArray", "lastDate" and "shouldLoadMore". */
    public static PerformNetworkRequest fetchFollowingFeedWithDate(String maxDate, SocialWebServiceManagerCallback swsmCallback) {
    	// Each feed call differs only in its path and request name; fetchFeed does the rest.
    	return fetchFeed("api/v2/feeds/following.json", maxDate, "fetchFollowingFeedWithDate", swsmCallback);
    }

    public static PerformNetworkRequest fetchChatsFeedWithMaxDate(String maxDate, SocialWebServiceManagerCallback swsmCallback) {
    	return fetchFeed("api/v2/feeds/chats.json", maxDate, "fetchChatsFeedWithMaxDate", swsmCallback);
    }

    private static PerformNetworkRequest fetchFeed(String path, String maxDate, String requestName, SocialWebServiceManagerCallback swsmCallback) {
    	// The optional cursor is appended last so a null or empty maxDate leaves only the token in
    	// the query.
    	String serviceAPI = hostServer + path + "?token=" + UserAccountEngine.getAuthToken() + maxDateParam(maxDate);
    	return perform(serviceAPI, null, "GET", requestName, 200, response -> {
    		JSONObject addData = (JSONObject)response.getBody().get("add_data");
    		// Each feed entry wraps its data under "feed" and becomes a SocialFeed; the page map
    		// also gets the cursor and more-pages flag.
    		return pageResult(addData, "feedsArray", readItems(addData.getJSONArray("feeds"), "feed", SocialFeed::new));
    	}, swsmCallback);
    }

    /** Completes with the member's SocialUserProfile. */
    public static PerformNetworkRequest fetchUserProfileWithID(String userID, SocialWebServiceManagerCallback swsmCallback) {
    	String serviceAPI = hostServer + String.format("api/v2/users/%s.json?token=%s", userID, UserAccountEngine.getAuthToken());
    	// The member is read from add_data's "user" object; a missing one fails the request.
    	return perform(serviceAPI, null, "GET", "fetchUserProfileWithID", 200,
    			response -> new SocialUserProfile(getMapOfJSonObject(((JSONObject)response.getBody().get("add_data")).getJSONObject("user"))), swsmCallback);
    }

    /** Completes with the edited SocialPost. */
    public static PerformNetworkRequest editPostsWithID(String groupID, String postID, String postTitle, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	String serviceAPI = hostServer + String.format("api/v2/groups/%s/posts/%s.json?token=%s", groupID, postID, UserAccountEngine.getAuthToken());
    	// Only the title is sent; the edited post comes back under add_data's "post".
    	return perform(serviceAPI, "post[title]=" + URLEncoder.encode(postTitle, "UTF-8"), "PUT", "editPostsWithID", 200,
    			response -> new SocialPost(getMapOfJSonObject(((JSONObject)response.getBody().get("add_data")).getJSONObject("post"))), swsmCallback);
    }

    public static PerformNetworkRequest reportAbuseForPostWithID(String postID, String reason, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/report_abuse.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	// Reporting creates a report, so success is 201 and the result is simply true.
    	return perform(serviceAPI, "report[reason]=" + URLEncoder.encode(reason, "UTF-8"), "POST", "reportAbuseForPostWithID", 201, response -> Boolean.TRUE, swsmCallback);
    }

    /** Completes with the text of the closed posts FAQ. */
    public static PerformNetworkRequest getClosedPostsFAQ(SocialWebServiceManagerCallback swsmCallback) {
    	String serviceAPI = hostServer + "api/v2/posts/closed_posts_faq.json?token=" + UserAccountEngine.getAuthToken();
    	// optString gives an empty string when the FAQ has no "body", but a missing
    	// "closed_posts_faq" object fails.
    	return perform(serviceAPI, null, "GET", "getClosedPostsFAQ", 200,
    			response -> ((JSONObject)response.getBody().get("add_data")).getJSONObject("closed_posts_faq").optString("body"), swsmCallback);
    }

    /** Completes with the ArrayList of SocialPost the member wrote. */
    public static PerformNetworkRequest fetchPostsForUserID(String userID, SocialWebServiceManagerCallback swsmCallback) {
    	String serviceAPI = hostServer + String.format("api/v2/users/%s/posts.json?token=%s", userID, UserAccountEngine.getAuthToken());
    	// The posts are read from the body's "posts" entry, each element wrapping its post under
    	// "post".
    	return perform(serviceAPI, null, "GET", "fetchPostsForUserID", 200, response -> readItems((JSONArray)response.getBody().get("posts"), "post", SocialPost::new), swsmCallback);
    }

    /** Completes with the ArrayList of SocialConversation (the member's replies). */
    public static PerformNetworkRequest fetchConversationsForUserID(String userID, SocialWebServiceManagerCallback swsmCallback) {
    	String serviceAPI = hostServer + String.format("api/v2/users/%s/conversations.json?token=%s", userID, UserAccountEngine.getAuthToken());
    	// Conversations sit in add_data under "conversations", each element wrapping a
    	// "conversation" object.
    	return perform(serviceAPI, null, "GET", "fetchConversationsForUserID", 200, response -> readItems(
    			((JSONObject)response.getBody().get("add_data")).getJSONArray("conversations"), "conversation", SocialConversation::new), swsmCallback);
    }

    /** Each completes with an ArrayList of SocialUserProfile (the replies are top-level arrays). */
    public static PerformNetworkRequest getFollowingForUserWithID(String userID, SocialWebServiceManagerCallback swsmCallback) {
    	// The user ID is formatted into the path before fetchUsers appends the token.
    	return fetchUsers(String.format("api/v2/users/%s/following.json", userID), "getFollowingForUserWithID", swsmCallback);
    }

    public static PerformNetworkRequest getFollowersForUserWithID(String userID, SocialWebServiceManagerCallback swsmCallback) {
    	return fetchUsers(String.format("api/v2/users/%s/followers.json", userID), "getFollowersForUserWithID", swsmCallback);
    }

    public static PerformNetworkRequest getBlockedUsers(SocialWebServiceManagerCallback swsmCallback) {
    	// Needs no user ID, so the path is fixed.
    	return fetchUsers("api/v2/users/blocked.json", "getBlockedUsers", swsmCallback);
    }

    /**
     * Shared by the three user-list calls: a GET whose top-level array holds objects each wrapping
     * "user".
     */
    private static PerformNetworkRequest fetchUsers(String path, String requestName, SocialWebServiceManagerCallback swsmCallback) {
    	String serviceAPI = hostServer + path + "?token=" + UserAccountEngine.getAuthToken();
    	return perform(serviceAPI, null, "GET", requestName, 200, response -> readItems(response.getArrayResponse(), "user", SocialUserProfile::new), swsmCallback);
    }

    /**
     * Returns either an empty string or "&max_date=" plus the date with its spaces replaced by
     * TextManipulationUtil, so it always belongs after an existing query parameter.
     */
    private static String maxDateParam(String maxDate) {
    	return (maxDate != null && maxDate.length() > 0) ? "&max_date=" + TextManipulationUtil.replaceSpaceWithEscapes(maxDate) : "";
    }

    /**
     * Shared page shape for comments, posts and feeds: the list under the given key plus the
     * paging fields.
     */
    private static Map<Object, Object> pageResult(JSONObject addData, String itemsKey, ArrayList<?> items) {
    	Map<Object, Object> dict = new HashMap<Object, Object>();
    	dict.put(itemsKey, items);
    	// optString returns an empty string when "last_date" is missing; passed back as the next
    	// cursor it makes maxDateParam add nothing.
    	dict.put("lastDate", addData.optString("last_date"));
    	// A missing "should_load_more" reads as false, so the caller stops asking for more pages.
    	dict.put("shouldLoadMore", addData.optBoolean("should_load_more"));
    	return dict;
    }

    /** Makes a model object of the JSON object under key in each element of the array. */
    private interface ItemReader<T> {
    	/**
    	 * The model constructors that take a map, such as SocialPost::new, fit this shape.
    	 */
    	T read(Map<Object, Object> map);
    }

    /**
     * Builds the models in array order from each element's object under key.
     */
    private static <T> ArrayList<T> readItems(JSONArray arr, String key, ItemReader<T> reader) throws JSONException {
    	ArrayList<T> items = new ArrayList<T>();
    	// A null array gives an empty list because the null check comes before the length is read.
    	for (int i = 0; arr != null && i < arr.length(); i++) {
    		// getJSONObject throws JSONException when an element or its key is not an object, and
    		// that stops the whole list.
    		items.add(reader.read(getMapOfJSonObject(arr.getJSONObject(i).getJSONObject(key))));
    	}
    	return items;
    }

    /** Turns a reply counted as success into the object handed to requestComplete. */
    private interface ResultReader {
    	/**
    	 * May throw JSONException, or fail with a runtime error on a bad cast or missing entry;
    	 * perform catches both.
    	 */
    	Object read(SocialHttpResponse response) throws JSONException;
    }

    private static PerformNetworkRequest perform(String serviceAPI, String postData, String verb, String requestName, int successCode, ResultReader reader, SocialWebServiceManagerCallback swsmCallback) {
    	// Wraps the URL, body, verb and name in a new SocialHttpClient and defers to the overload
    	// that takes a client.
    	return perform(new SocialHttpClient(serviceAPI, postData, verb, requestName), requestName, successCode, reader, swsmCallback);
    }

    /**
     * The handling every request above shares: only successCode counts as success, and a reply that
     * can't be read fails. requestFailed gets the SocialHttpResponse (null if there was none).
     */
    private static PerformNetworkRequest perform(SocialHttpClient client, final String requestName, final int successCode, final ResultReader reader, SocialWebServiceManagerCallback swsmCallback) {
    	// One handler per request, bound to the main Looper like the handlers of the older
    	// methods.
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;

    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			Object result = null;
    			// A null response, or any status other than the one expected, is a failure before
    			// the reader runs.
    			boolean succeeded = response != null && response.getStatusCode() == successCode;
    			if (succeeded) {
    				try {
    					// The reader runs only on success and even when no callback is set.
    					result = reader.read(response);
    				} catch (JSONException | RuntimeException e) {
    					e.printStackTrace();
    					succeeded = false;
    				}
    			}
    			// Without a callback the outcome is dropped silently.
    			if (getCallback() != null) {
    				if (succeeded) {
    					getCallback().requestComplete(result, requestName);
    				} else {
    					// Unlike the older handlers, which pass null, the response itself goes to
    					// requestFailed, and it is null only when no reply arrived.
    					getCallback().requestFailed(response, requestName);
    				}
    			}
    		}
    	};
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	// The client is handed to execute as-is, so a client built with image params keeps them.
    	networkRequest.execute(client);
    	return networkRequest;
    }

    /**
     * Copies one level of a JSON object into a map; a null object gives null.
     */
    public static Map<Object, Object> getMapOfJSonObject(JSONObject jsonObj){
    	if(jsonObj != null){
    		Map<Object, Object> dict = null;
        	Iterator<String> iter = jsonObj.keys();
        	// The map is created only when keys could be listed, and stays empty for an object
        	// with no keys.
        	if(iter != null){
        		dict = new HashMap<Object, Object>();
        		while(iter.hasNext()){
        			Object key =iter.next();
        			// opt returns the stored value unchanged, so nested objects and arrays stay
        			// JSONObject or JSONArray, and a JSON null arrives as JSONObject.NULL rather
        			// than Java null.
        			Object value = jsonObj.opt(key.toString());
        			dict.put(key, value);
        		}
        	}
        	return dict;
    	}
    	// Callers pass this null on to model constructors when the JSON object was missing.
    	return null;

    }
}
