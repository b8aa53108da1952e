/*
 * Sends one HTTP request built from a URL, a method name and a form-encoded or multipart body,
 * then turns a 200 or 201 reply into a SocialHttpResponse shaped by a format flag. executeRequest
 * runs connectToServer, which opens the connection into the conn field and dispatches on
 * requestType to a method that writes the body and reads the status code. It then runs
 * processResponse, which reads that same conn, closes it and, for success codes, hands the text to
 * formatResponse. The multipart path writes userParams fields and then the imageParams picture, so
 * both maps should be set through their setters before executeRequest. An IOException while
 * sending, or a request type no branch knows, yields status 500 with no content.
 */
package com.solberix.tracker.social.activity;

import android.graphics.Bitmap;

import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialHttpClient {

	/**
	 * Target address, parsed into a URL each time connectToServer runs.
	 */
	private String urlString;
	/**
	 * Body sent by the POST, PUT and DELETE paths exactly as given, so it must already be
	 * form-encoded, for example "a=1&b=2"; null means no body.
	 */
	private String params;
	/**
	 * Set by connectToServer and read again by processResponse, so a response can only be
	 * processed after the request on this instance has been sent; executeRequest keeps that order.
	 */
	private HttpURLConnection conn;
	/**
	 * Compared against GET, POST, DELETE, PUT and PUT_IMAGE with String.matches, which needs the
	 * whole string to match; any other value sends nothing and yields 500.
	 */
	private String requestType;
	/**
	 * Used only by the PUT_IMAGE path; it must map "imageType" and "imageFilename" to Strings and
	 * "photoData" to a Bitmap, or the casts in uploadImage fail.
	 */
	private Map<String, Object> imageParams;
	/**
	 * Text fields of the PUT_IMAGE multipart body, written in the map's iteration order; null
	 * writes none.
	 */
	private Map<String, String> userParams;
	/**
	 * Tested with substring checks in formatResponse to pick how the reply body is parsed.
	 */
	private String formatForRequest;

	/**
	 * Both maps start null; only setImageParams and setUserParams fill them.
	 */
	public SocialHttpClient(String url, String parameters, String requestType, String formatFlag) {
		this.params = parameters;
		this.requestType = requestType;
		this.urlString = url;
		// names the request so the response can be parsed accordingly
		this.formatForRequest=formatFlag;
		
		imageParams = null;
		userParams = null;
	}

	public void setParameters(String parameters) {
		this.params = parameters;
	}

	public void setRequestType(String type) {
		this.requestType = type;
	}

	public void setImageParams(Map<String, Object> imageParams) {
		this.imageParams = imageParams;
	}

	public void setUserParams(Map<String, String> userParams) {
		this.userParams = userParams;
	}

	/**
	 * Each call opens a new connection and overwrites conn, then builds the response from it.
	 */
	public SocialHttpResponse executeRequest() {
		DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "executeRequest start->");
		int statusCode = connectToServer();
		return processResponse(statusCode);
	}

	private int connectToServer() {
		DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "connectToServer start->");

		// 500 is the fallback when opening or sending throws an IOException or the request type
		// matches no branch, so callers cannot tell it from a real server 500.
		int responseCode = 500;
		// Create connection depending on request type
		try {
			// Create a new HttpUrlConnection objects
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			// Only the connect phase is limited to 30 seconds; no read timeout is set here, so
			// waiting for the reply uses the connection's default.
			conn.setConnectTimeout(30000);

			if (requestType.matches("GET")) {
				responseCode = getRequest(conn);
			} else if (requestType.matches("POST")) {
				responseCode = postRequest(conn);
			} else if (requestType.matches("DELETE")) {
				responseCode = deleteRequest(conn);
			} else if (requestType.matches("PUT")) {
				responseCode = putRequest(conn);
			} else if (requestType.matches("PUT_IMAGE")) {
				responseCode = putRequestInMultipart(conn);
			}

		} catch (IOException e) {
			// The exception is logged and swallowed; the method still returns the default 500.
			DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "connectToServer-> io " + e.getMessage());
			e.printStackTrace();
		}
		DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "connectToServer-> end :" + responseCode);
		return responseCode;
	}

	/**
	 * Sends params as a form-encoded body; with no params it only connects and writes nothing.
	 */
	private int postRequest(HttpURLConnection client) throws IOException {
		client.setDoOutput(true);
		client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		if (params != null) {
			// write the length of the request
			client.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
			// get the output stream and write the params
			BufferedOutputStream outputStream = new BufferedOutputStream(client.getOutputStream());
			// Content-Length comes from the same getBytes() call with the platform default
			// charset, so header and body agree; "a=1&b=2" gives 7.
			byte[] postParameters = params.getBytes();
			outputStream.write(postParameters);
			// Closing the stream completes the body before getResponseCode waits for the reply.
			outputStream.close();
		} else {
			client.connect();
		}

		// Get the response code
		int responseCode = client.getResponseCode();
		return responseCode;
	}

	/**
	 * Plain GET: params is ignored and no body is written.
	 */
	private int getRequest(HttpURLConnection conn) throws IOException {
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		// Connect
		conn.connect();
		// Get the response code
		int responseCode = conn.getResponseCode();
		return responseCode;
	}

	private int deleteRequest(HttpURLConnection client) throws IOException {
		// Output is enabled only when there is a body to write, so a DELETE without params sends
		// none.
		client.setDoOutput(params != null);
		client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		client.setRequestMethod("DELETE");

		if (params != null) {
			// write the length of the request
			client.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
			// get the output stream and write the params
			BufferedOutputStream outputStream = new BufferedOutputStream(client.getOutputStream());
			byte[] postParameters = params.getBytes();
			outputStream.write(postParameters);
			outputStream.close();
		} else {
			client.connect();
		}

		// Get the response code
		int responseCode = client.getResponseCode();
		return responseCode;
	}

	/**
	 * Same steps as postRequest, but the method is set to PUT before the body is written.
	 */
	private int putRequest(HttpURLConnection client) throws IOException {
		client.setRequestMethod("PUT");
		client.setDoOutput(true);
		client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

		if (params != null) {
			// write the length of the request
			client.setRequestProperty("Content-Length", "" + Integer.toString(params.getBytes().length));
			// get the output stream and write the params
			BufferedOutputStream outputStream = new BufferedOutputStream(client.getOutputStream());
			byte[] postParameters = params.getBytes();
			outputStream.write(postParameters);
			outputStream.close();
		} else {
			client.connect();
		}

		// Get the response code
		int responseCode = client.getResponseCode();
		return responseCode;

	}

	/**
	 * Builds a multipart/form-data PUT by hand: text parts from uploadText, then one image part
	 * from uploadImage, then the closing delimiter.
	 */
	private int putRequestInMultipart(HttpURLConnection conn) throws IOException {

		// The same "*****" boundary is repeated as a local in uploadText and uploadImage; all
		// three must stay equal or the server cannot split the parts.
		String boundary = "*****";
		conn.setUseCaches(false);
		conn.setDoOutput(true);

		conn.setRequestMethod("PUT");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Cache-Control", "no-cache");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		// //////////////////////////////////////////////////
		// write data
		// //////////////////////////////////////////////////
		OutputStream outputStream = conn.getOutputStream();
		DataOutputStream request = new DataOutputStream(outputStream);

		// Write text fields
		uploadText(request);

		// Upload photo
		uploadImage(request);

		// The closing delimiter is the boundary wrapped in double dashes, "--*****--", which ends
		// the whole body.
		String endBoundary = "--" + boundary + "--" + "\r\n";
		request.writeBytes(endBoundary);
		request.flush();
		// Closing the stream finishes the upload before the status code is read.
		request.close();
		// Get the response code
		int responseCode = conn.getResponseCode();
		return responseCode;

	}

	/**
	 * Writes one file part; imageParams must hold the three keys named on the field, since each
	 * lookup is cast without a check.
	 */
	private void uploadImage(DataOutputStream request) throws IOException {

		String name = (String) imageParams.get("imageType");
		String filename = (String) imageParams.get("imageFilename");
		Bitmap bitmap = (Bitmap) imageParams.get("photoData");
		String boundary = "*****";
		String crlf = "\r\n";

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The Bitmap is re-encoded as JPEG at quality 90 into memory, so the whole image is held
		// as a byte array before writing.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		byte[] byteArray = bos.toByteArray();

		StringBuilder photoStringBuilder = new StringBuilder();

		// Send  data
		photoStringBuilder.append("--" + boundary).append(crlf);
		// The imageType value becomes the form field name and imageFilename the file name; no
		// Content-Type header is written for the part.
		photoStringBuilder.append("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"")
				.append(crlf);
		photoStringBuilder.append(crlf);

		// writeBytes keeps only the low byte of each char, so these header lines assume
		// single-byte text, while the image bytes go through write unchanged.
		request.writeBytes(photoStringBuilder.toString());
		request.write(byteArray);
		// Each part ends with CRLF so the next boundary line starts on its own line.
		request.writeBytes(crlf);
	}

	/**
	 * Writes one multipart text part per userParams entry, with the key as field name and the
	 * value as its bytes; nothing is written when the map is null.
	 */
	private void uploadText(DataOutputStream request) throws IOException {

		String crlf = "\r\n";
		String boundary = "*****";

		if (userParams != null) {

			Set<String> keys = userParams.keySet();

			for (String currentKey : keys) {
				String currentValue = userParams.get(currentKey);

				StringBuilder userStringBuilder = new StringBuilder();
				userStringBuilder.append("--" + boundary).append(crlf);
				userStringBuilder.append("Content-Disposition: form-data; name=\"" + currentKey + "\"").append(crlf);
				userStringBuilder.append(crlf);
				request.writeBytes(userStringBuilder.toString());
				// The value is encoded as UTF-8 explicitly, unlike the header lines, so non-ASCII
				// values keep their characters.
				request.write(currentValue.getBytes("utf-8"));
				request.writeBytes(crlf);
			}
		}

	}

	/**
	 * Only 200 and 201 bodies are read; every other code returns a response carrying just the
	 * status, with token, body and array left null.
	 */
	private SocialHttpResponse processResponse(int statusCode) {
		DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "processResponse start->");
		SocialHttpResponse response = null;
		InputStream httpResponseStream = null;
		switch (statusCode) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_CREATED:
		try {
			
			
			// conn is the connection opened by connectToServer for this same request.
			httpResponseStream = conn.getInputStream();

			// if there is data to read
			String line = CommonUtils.convertInputStreamToString(httpResponseStream);
			// An empty body skips parsing and returns only the status.
			if (line.length() > 0) {
				// Convert string to JSON and get token
				response = formatResponse(line, statusCode, formatForRequest);
			} else {
				response = new SocialHttpResponse(statusCode, null, null, null);
			}

		} catch (JSONException json) {
			// A body that fails to parse, or lacks a member formatResponse requires, still returns
			// the original success status with no content.
			response = new SocialHttpResponse(statusCode, null, null, null);
		} catch (IOException io) {
			// A read failure likewise keeps the success status and drops the content.
			response = new SocialHttpResponse(statusCode, null, null, null);
		}

		finally {
			if (httpResponseStream != null)
				try {
					httpResponseStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			// The finally block closes the stream and disconnects on every outcome of the success
			// branch.
			conn.disconnect();
		}
		DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "processResponse end->");

			
			break;

		default:
			response = new SocialHttpResponse(statusCode, null, null, null);
			// Non-success replies are never read; the connection is just released.
			conn.disconnect();
			DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "processResponse end->");
			break;
		}
		return response;
	}
	
	/**
	 * Chooses a parse shape by testing formatForRequest with contains, so a flag holding several
	 * names takes the first matching branch in the order written. The result carries either a
	 * JSONArray, a map with one named entry, a map copied from a "response" object plus its token,
	 * or only the status. Any JSONException propagates to processResponse.
	 */
	private SocialHttpResponse formatResponse(String line, int statusCode, String formatForRequest) throws JSONException{
		 DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "formatResponse start");
         // For these flags the raw body is logged before parsing.
         if (formatForRequest.contains("checkLatestServiceVersion") ||
                 formatForRequest.contains("fetchAnswersForPostID") ||
                 formatForRequest.contains("fetchPostsForGroupID")  ||
                 formatForRequest.contains("removeAnswerAsBest")  ||
                 formatForRequest.contains("chooseAnswerAsBest")) {

             DisplayLogger.instance().debugLog(true, "SocialHttpClient", "line->"+line);
         }
         Map<Object, Object> user = null;
         String token = null;
         JSONObject modelObj = null;
         JSONObject responseObj = null;
		 JSONArray feedJsonArray = null;
         Iterator<?> keys;

         // List flags: the body is expected to be a JSON array, returned through feedJsonArray
         // with a null body map.
         if (formatForRequest.contains("fetchMyGroups") ||
                 formatForRequest.contains("fetchGroupCategories") ||
                 formatForRequest.contains("fetchGroupsWithCategoryID") ||
                 formatForRequest.contains("getFollowingForUserWithID") ||
                 formatForRequest.contains("getFollowersForUserWithID") ||
                 formatForRequest.contains("getBlockedUsers") ||
                 formatForRequest.contains("getFAQInformation") ||
                 formatForRequest.contains("fetchPremiumGroupCategories")){
             DisplayLogger.instance().debugLog(false, "SocialHttpClient", "formatRequest->"+formatForRequest);
             DisplayLogger.instance().debugLog(false, "SocialHttpClient", "formatResponse->line->"+line);

             try {
                 JSONArray arrayFeed = new JSONArray(line);
                 feedJsonArray = arrayFeed;
             } catch (JSONException json) {
                 // A body that is not an array must be an object with a "response" member,
                 // otherwise the JSONException leaves this method.
                 modelObj = new JSONObject(line);
                 responseObj = modelObj.getJSONObject("response");
                 String error = responseObj.optString("error");
                 if (error != null) {
                     statusCode = 500;
                 }

                 DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "formatResponse: json-> "+json.getMessage());
             }

         } else if (formatForRequest.contains("getPostWithID")) {

             modelObj = new JSONObject(line);
             // optJSONObject gives null when "post" is missing or not an object, so the map may
             // hold a null value under "post".
             JSONObject subObj = modelObj.optJSONObject("post");
             user = new HashMap<Object, Object>();
             user.put("post", subObj);

         } else if (formatForRequest.contains("getAnswerWithID")) {

             modelObj = new JSONObject(line);
             // Same shape as the post branch, keyed "answer".
             JSONObject subObj = modelObj.optJSONObject("answer");
             user = new HashMap<Object, Object>();
             user.put("answer", subObj);
         } else if (formatForRequest.contains("getCommentWithID")) {

             modelObj = new JSONObject(line);
             JSONObject subObj = modelObj.optJSONObject("comment");
             user = new HashMap<Object, Object>();
             user.put("comment", subObj);

         } else if (formatForRequest.contains("addPostsForGroupID") ||
                 formatForRequest.contains("addCommentForPostWithID") ||
                 formatForRequest.contains("addAnswerForPostWithID") ||
                 formatForRequest.contains("addConversationForPostID") ||
                 formatForRequest.contains("addConversationForAnswerID") ||
                 formatForRequest.contains("addConversationForCommentID") ||

                 formatForRequest.contains("followGroupWithID") ||
                 formatForRequest.contains("unfollowGroupWithID") ||

                 formatForRequest.contains("followChatsOfAnswerWithID") ||
                 formatForRequest.contains("followChatsOfPostWithID") ||
                 formatForRequest.contains("followChatsOfCommentWithID") ||
                 formatForRequest.contains("followPostWithID") ||
                 formatForRequest.contains("unfollowPostWithID") ||
                 formatForRequest.contains("getFollowStatusForPostWithID") ||

                 formatForRequest.contains("updateUserWithInfo") ||
                 formatForRequest.contains("unfollowUserWithID") ||
                 formatForRequest.contains("fetchUserProfileWithID") ||
                 formatForRequest.contains("blockUserWithID") ||
                 formatForRequest.contains("unblockUserWithID") ||
                 formatForRequest.contains("getRelationshipWithID") ||
                 formatForRequest.contains("followUserWithID") ||


                 formatForRequest.contains("editConversationForCommentWithID") ||
                 formatForRequest.contains("editConversationForAnswerWithID") ||
                 formatForRequest.contains("editConversationForPostWithID") ||

                 formatForRequest.contains("editPostsWithID") ||
                 formatForRequest.contains("editAnswerForPostWithID") ||
                 formatForRequest.contains("editCommentForPostWithID") ||

                 formatForRequest.contains("addVoteForPostWithID") ||
                 formatForRequest.contains("addVoteForAnswerWithID") ||
                 formatForRequest.contains("addVoteForCommentWithID") ||
                 formatForRequest.contains("addVoteForConversationWithID") ||


                 formatForRequest.contains("reportAbuseForConversationWithID") ||
                 formatForRequest.contains("reportAbuseForPostWithID") ||
                 formatForRequest.contains("reportAbuseForAnswerWithID") ||
                 formatForRequest.contains("reportAbuseForCommentWithID") ||

                 formatForRequest.contains("getCommunityGuidelines") ||

                 formatForRequest.contains("getRelatedPostsWithText") ||

                 formatForRequest.contains("getHelpfulPosts") ||

                 formatForRequest.contains("fetchedBlockedUsersForPostWithID") ||
                 formatForRequest.contains("fetchedBlockedUsersForAnswerWithID") ||
                 formatForRequest.contains("fetchedBlockedUsersForCommentWithID") ||

                 formatForRequest.contains("fetchNotifications") ||

                 formatForRequest.contains("checkLatestServiceVersion") ||
                 formatForRequest.contains("checkServiceStatus") ||
                 formatForRequest.contains("getClosedPostsFAQ") ||
                 formatForRequest.contains("markPostAsAnswered") ||
                 formatForRequest.contains("markAnswerAsAnswered") ||
                 formatForRequest.contains("markCommentAsAnswered") ||

                 formatForRequest.contains("fetchPostsForGroupID") ||
                 formatForRequest.contains("fetchAnswersForPostID") ||
                 formatForRequest.contains("fetchCommentsForPostWithID") ||

                 formatForRequest.contains("fetchConversationsForPostID") ||
                 formatForRequest.contains("fetchConversationsForAnswerID") ||
                 formatForRequest.contains("fetchConversationsForCommentID") ||
                 formatForRequest.contains("fetchFollowingFeedWithDate") ||
                 formatForRequest.contains("fetchChatsFeedWithMaxDate")   ||
                 formatForRequest.contains("fetchConversationsForUserID") ||
                 formatForRequest.contains("fetchAnswersFeedForUserID") ||
                 formatForRequest.contains("fetchAllowedUsersForCommentWithID") ||
                 formatForRequest.contains("fetchAllowedUsersForAnswerWithID") ||
                 formatForRequest.contains("getTTCGroupID") ||
                 formatForRequest.contains("getQuestionFAQ") ||
                 formatForRequest.contains("removeAnswerAsBest") ||
                 formatForRequest.contains("chooseAnswerAsBest") ||

                 formatForRequest.contains("blockGroupWithID") ||
                 formatForRequest.contains("unblockGroupWithID")) {

             // These flags get the whole parsed object unchanged under the single key "add_data",
             // so callers read its fields themselves.
             modelObj = new JSONObject(line);
             user = new HashMap<Object, Object>();
             user.put("add_data", modelObj);

         } else if (formatForRequest.contains("joinAnswerWithID") ||
                 formatForRequest.contains("joinCommentWithID") ||
                 formatForRequest.contains("joinPostWithID") ||
                 formatForRequest.contains("leaveAnswerWithID") ||
                 formatForRequest.contains("leaveCommentWithID") ||
                 formatForRequest.contains("leavePostWithID") ||

                 formatForRequest.contains("deleteConversationForCommentWithID") ||
                 formatForRequest.contains("deleteConversationForAnswerWithID") ||
                 formatForRequest.contains("deleteConversationForPostWithID") ||

                 formatForRequest.contains("deletePostsWithID") ||
                 formatForRequest.contains("deleteAnswerForPostWithID") ||
                 formatForRequest.contains("deleteCommentForPostWithID") ||
                 formatForRequest.contains("unsubscribeFromChatsFeedWithEntry")) {

         } else if (formatForRequest.contains("getTTCPremiumPostsFAQ") ||
                 formatForRequest.contains("getTTCPremiumFAQ")) {
             // The join, leave and delete flags above fall into an empty branch, so their body is
             // never parsed and the response holds only the status; these premium FAQ flags
             // instead get the whole object under "response_result".
             modelObj = new JSONObject(line);
             user = new HashMap<Object, Object>();
             user.put("response_result", modelObj);

         } else {

             // Default shape: the body must be an object whose "response" member is an object, or
             // getJSONObject throws.
             modelObj = new JSONObject(line);
             JSONObject subObj = modelObj.getJSONObject("response");

             // optString returns an empty string when "token" is absent, so token is not null on
             // this path.
             token = subObj.optString("token");

             keys = subObj.keys();

             if (keys == null) {
                 DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "formatResponse end");
                 return new SocialHttpResponse(statusCode, token, user, feedJsonArray);
             }

             // Every key of the response object is copied into the map, token included;
             // {"response":{"token":"t1","id":5}} gives token "t1" and body {token=t1, id=5}.
             user = new HashMap<Object, Object>();

             // The loop walks the iterator until it is exhausted; an empty response object leaves
             // the map empty but not null.
             Object currentKey = keys.hasNext() ? keys.next() : null;
             while (currentKey != null) {
                 Object currentValue = subObj.opt(currentKey.toString());
                 user.put(currentKey, currentValue);

                 if (keys.hasNext()) {
                     currentKey = keys.next();
                 } else
                     currentKey = null;
             }
         }
         DisplayLogger.instance().debugLog(true, "**** SocialHttpClient", "formatResponse end");
         // statusCode is the caller's value unless the list branch replaced it with 500.
         return new SocialHttpResponse(statusCode, token, user, feedJsonArray);
	}
	
	

}
