package com.solberix.tracker.social.activity;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialWebServiceManager {

	/**
	 * Read once when the class loads, so a later change to the host in CommonUtils does not reach
	 * requests built here. Every path is appended without a leading slash, so the stored host is
	 * expected to end in one.
	 */
	private static String hostServer = CommonUtils.getHostServer();
	public static String SERVICE_STATUS_BROADCAST = "ServiceStatusFetched";
	public static String VERSION_STATUS_BROADCAST = "VersionStatusFetched";

    public static PerformNetworkRequest addPostsForGroupID(String groupID, String postTitle, int postType, Map<String, String> photoDetails, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
        // URLEncoder encodes spaces as '+', and the bracketed keys are sent literally. For
        // example, title "Hi there" with type 2 gives "post[title]=Hi+there&post[post_type]=2".
        String postData = "post[title]=" + URLEncoder.encode(postTitle, "UTF-8") + "&post[post_type]=" + URLEncoder.encode(Integer.toString(postType), "UTF-8");
    	
    	// The photo map must hold both "name" and "file_size" when it is given. Passing null sends
    	// a post with no media fields.
    	if(photoDetails != null){
    		String name = photoDetails.get("name");
    		String fileSize = photoDetails.get("file_size");
    		postData += "&media_item[name]=" + URLEncoder.encode(name, "UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(fileSize, "UTF-8");
    	}
    	// groupID and the token go into the URL as given, without encoding.
    	String serviceAPI = hostServer + String.format("api/v2/groups/%s/posts.json?token=%s", groupID, UserAccountEngine.getAuthToken());
    	
    	// The handler is bound to the main looper, so handleMessage and the callbacks it fires run
    	// on the main thread, whatever thread the request itself ran on.
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			// A cancelled request returns before any callback runs, so the caller hears
    			// neither requestComplete nor requestFailed. Every handler in this class starts
    			// with the same check.
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			// Creation calls count only 201 as success. A 200 or any other status, or a null
    			// response, is reported through requestFailed with a null payload.
    			if(response != null && response.getStatusCode() == 201) {
    				Map<Object, Object> response_result_dict = response.getBody();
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
    	
    	// The callback is attached before execute, so it is already in place when the response
    	// message is handled. The returned request lets callers collect it for
    	// cancelNetworkRequest.
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, postData, "POST", "addPostsForGroupID"));
    	return networkRequest;
    }

    public static PerformNetworkRequest addCommentForPostWithID(String postID, String commentText, Map<String, String> photoDetails, SocialWebServiceManagerCallback swsmCallback) throws UnsupportedEncodingException {
    	
    	String postData = "comment[content]=" + URLEncoder.encode(commentText, "UTF-8");
    	
    	if(photoDetails != null) {
    		String name = photoDetails.get("name");
    		String fileSize = photoDetails.get("file_size");
    		postData += "&media_item[name]=" + URLEncoder.encode(name, "UTF-8") + "&media_item[file_size]=" + URLEncoder.encode(fileSize, "UTF-8");
    	}
    	String serviceAPI = hostServer + String.format("api/v2/posts/%s/comments.json?token=%s", postID, UserAccountEngine.getAuthToken());
    	
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 201) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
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
    	// Logs with the tag "PerformNetworkRequest" when the answer request is built.
    	DisplayLogger.instance().debugLog(true, "PerformNetworkRequest", "addAnswerForPostWithID");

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
    			if(response != null && response.getStatusCode() == 201) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
    				// Logs the whole "add_data" object of a successful answer response.
    				DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "addAnswerForPostWithID response->" + jsonObj);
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
    	String serviceAPI = hostServer + String.format("api/v2/posts/community_guidelines.json?token=%s", UserAccountEngine.getAuthToken());
    	
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			// Read endpoints count only 200 as success.
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> response_result_dict = response.getBody();
    				JSONObject jsonObj = (JSONObject)response_result_dict.get("add_data");
    				JSONObject guidelinedict = jsonObj.optJSONObject("guideline");
    				String text = "";
    				// A guideline without "body" still reports requestComplete, carrying an empty
    				// string.
    				try{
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
    	// Searches only the given group. Use the overload with includeAllGroups to search across
    	// groups.
    	return getRelatedPostsWithText(text, groupID, false, page, swsmCallback);
    }

    public static PerformNetworkRequest getRelatedPostsWithText(String allText, String groupID, boolean includeAllGroups, int page, SocialWebServiceManagerCallback swsmCallback) {
    	Log.d("SocialWebServiceManager", "getRelatedPostsWithText->" + allText);
    	// Built for every call, but sent only when includeAllGroups is false. For groupID "12" and
    	// page 2 the query reads
    	// "...groups/12/posts/related.json?query=...&page=2&max_answer_type=1&max_post_type=3&token=...".
    	String serviceAPI = hostServer + String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d%s&token=%s", 
    											groupID, TextManipulationUtil.replaceSpaceWithEscapes(allText), page, 
    											"&max_answer_type=1&max_post_type=3", UserAccountEngine.getAuthToken());
    	String relatedPostServiceAPI;
    	if(includeAllGroups) {
    		// Same URL with "&all_groups=1" placed after the page number.
    		relatedPostServiceAPI = hostServer + String.format("api/v2/groups/%s/posts/related.json?query=%s&page=%d&all_groups=1%s&token=%s", 
    											groupID, TextManipulationUtil.replaceSpaceWithEscapes(allText), page,
    											"&max_answer_type=1&max_post_type=3", UserAccountEngine.getAuthToken());
    	} else {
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
    				ArrayList<Object> posts = new ArrayList<Object>();
					Map<Object, Object> response_result_dict = response.getBody();
					if(response_result_dict != null){
						JSONObject addData = (JSONObject)response_result_dict.get("add_data");
						JSONArray arr = addData.optJSONArray("items");
						for(int i = 0; i < arr.length(); i++){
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
						// optInt yields 0 when "total_results" or "next_page" is absent.
						// Highlights are null when missing, because getMapOfJSonObject returns
						// null for a null object.
						int totalResults = addData.optInt("total_results");
						int nextPage = addData.optInt("next_page");
						Map<Object, Object> highlights = SocialUtility.getMapOfJSonObject(addData.optJSONObject("highlights"));
						
						Map<Object, Object> dictJSON = new HashMap<Object, Object>();
						dictJSON.put("items", posts);
						dictJSON.put("totalResults", totalResults);
						// Callers find the next page number under the key "finalContents", not
						// "next_page".
						dictJSON.put("finalContents", nextPage);
						dictJSON.put("highlights", highlights);
						
	    				if (getCallback() != null){
	    						Log.d("SocialWebServiceManager", "getRelatedPostsWithText->requestComplete");
		    					getCallback().requestComplete(dictJSON, "getRelatedPostsWithText");
	    				}
					}
					else{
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
    	String file_name = "";
    	// When the build is neither deluxe nor lite, file_name stays empty and the URL ends in
    	// "service_desc_for_android_.json".
    	if(ApplicationPeriodTrackerLite.isDeluxe()){
    		file_name = "deluxe";
    	}else if(ApplicationPeriodTrackerLite.isLite()){
    		file_name = "lite";
    	}
    	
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
						jsonObj = jsonObj.optJSONObject("social_service_description");
						DisplayLogger.instance().debugLog(true, "SocialWebServiceManager", "----checkLatestServiceVersion-> obj" + jsonObj);
						// The result is a map with string keys, built from the
						// "social_service_description" object.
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
    	
    	Log.d("SocialWebServiceManager", "checkLatestServiceVersion");
    	socialWebServiceHandler.setSocialWebServiceManagerCallback(swsmCallback);
    	PerformNetworkRequest networkRequest = new PerformNetworkRequest(socialWebServiceHandler);
    	networkRequest.execute(new SocialHttpClient(serviceAPI, null, "GET", "checkLatestServiceVersion"));
    	return networkRequest;
    }

    public static PerformNetworkRequest checkServiceStatus(SocialWebServiceManagerCallback swsmCallback) {
    	// Reads a static status file named from the bucket and sent without a token. The URL does
    	// not use hostServer.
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

    public static void cancelNetworkRequest(ArrayList<PerformNetworkRequest> requestArray){
    	// A null list is ignored. Each request receives cancel(true), and the list itself is left
    	// unchanged, so the caller decides whether to clear it.
    	if(requestArray != null){
    		for(int i=0; i < requestArray.size(); i++){
    			PerformNetworkRequest perfNetRequest = (PerformNetworkRequest)requestArray.get(i);
    			Log.d("SocialWebServiceManager", "cancelNetworkRequest");
    			perfNetRequest.cancel(true);
    		}
    	
    	}
    	
    }

    public static PerformNetworkRequest getFAQInformation(String lang, SocialWebServiceManagerCallback swsmCallback) {
    	String webService =   null;
    	// A null lang still sends the parameter, with an empty value. For example, "en" gives
    	// "...faqs.json?token=T&language=en" and null gives "...&language=".
    	if(lang != null){
    		webService = "language=" + lang;
    	}else{
    		webService = "language=";
    	}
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
						// This endpoint returns a top-level JSON array, so the result is read
						// through getArrayResponse rather than getBody. A null array completes
						// with an empty list.
						JSONArray jSONArray = response.getArrayResponse();
						if(jSONArray != null){
							for(int i = 0; i  < jSONArray.length(); i++){
								// Each element must wrap a "faq" object holding both "question"
								// and "answer".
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
						
						if (getCallback() != null){
	    					getCallback().requestComplete(faqInfo, "getFAQInformation");
	    				}	
					}
					catch(JSONException e){
						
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
    	// The token is the only parameter besides max_post_types_group.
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
    				if(jsonObj != null){
    					Map<Object, Object> dict = new HashMap<Object, Object>();
    					// The result map holds the default group under "default_group" and the
    					// list of groups under "ttc_groups".
    					JSONObject groupObj = jsonObj.optJSONObject("default_group");
    					groupObj = groupObj.optJSONObject("group");
    					Map<Object, Object> mapData = getMapOfJSonObject(groupObj);
    					SocialGroup defGroup = new SocialGroup(mapData);
    					
    					JSONArray groupsJSONArray = jsonObj.optJSONArray("groups");
    					ArrayList<SocialGroup> array = new ArrayList<SocialGroup>();
    					// A missing "groups" array yields an empty list rather than a failure.
    					for(int i = 0; groupsJSONArray != null && i  < groupsJSONArray.length(); i++){
    						JSONObject groupItem = groupsJSONArray.optJSONObject(i);
    						JSONObject groupDict = groupItem.optJSONObject("group");
    						mapData = getMapOfJSonObject(groupDict);
    						SocialGroup sGroup = new SocialGroup(mapData);
    						array.add(sGroup);
    					}
    					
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
    	// The token is appended as the only query parameter.
    	final String serviceAPI = hostServer + "api/v2/club_ttc_premium_faq.json?token=" + UserAccountEngine.getAuthToken();
    	SocialWebServiceHandler socialWebServiceHandler = new SocialWebServiceHandler(Looper.getMainLooper()) {
    		// Same handling as getTTCPremiumFAQ, but reading the "club_ttc_premium_posts_faq"
    		// object.
    		@Override
			public void handleMessage(Message msg) {
    			if(msg.what == com.solberix.tracker.utils.GeneralHttpClient.REQUEST_CANCELLED)
    				return;
    			
    			SocialHttpResponse response = (SocialHttpResponse)msg.obj;
    			if(response != null && response.getStatusCode() == 200) {
    				Map<Object, Object> map = response.getBody();
    				if(map != null){
    					try{
    						// These FAQ endpoints parse the raw "response_result" text instead of
    						// the "add_data" object. Text that does not parse as JSON is reported
    						// through requestFailed.
    						JSONObject jsonObj = new JSONObject(map.get("response_result").toString());
    						jsonObj = jsonObj.optJSONObject("club_ttc_premium_faq");
    						Map<Object, Object> dict = new HashMap<Object, Object>();
    						// optString gives an empty string when "body" is absent.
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
    						JSONObject jsonObj = new JSONObject(map.get("response_result").toString());
    						jsonObj = jsonObj.optJSONObject("club_ttc_premium_posts_faq");
    						Map<Object, Object> dict = new HashMap<Object, Object>();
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
        
    /**
     * Copies the object's top-level keys into a HashMap. Values are stored exactly as opt returns
     * them, so nested objects and arrays stay JSON types and JSON null appears as JSONObject.NULL.
     * A null argument gives null, and an empty object gives an empty map.
     */
    public static Map<Object, Object> getMapOfJSonObject(JSONObject jsonObj){
    	if(jsonObj != null){
    		Map<Object, Object> dict = null;
        	Iterator<String> iter = jsonObj.keys();
        	if(iter != null){
        		dict = new HashMap<Object, Object>();
        		while(iter.hasNext()){
        			// The keys are strings from the JSON object and cannot repeat, so put never
        			// overwrites an earlier entry.
        			Object key =iter.next();
        			Object value = jsonObj.opt(key.toString());
        			dict.put(key, value);
        		}
        	}
        	return dict;
    	}
    	return null;

    }
}
