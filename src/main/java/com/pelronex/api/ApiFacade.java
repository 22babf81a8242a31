/*
 * Turns each server operation into a JSON-RPC call and reduces the reply to a String array whose
 * first element is OK or MESSAGE_ERROR. Most methods follow one path: they take a fresh id from
 * ApiHelper.generateUniqId, build the body with ApiHelper.buildJsonObject and send it through
 * ApiExecutor.executeRequest. ApiHelper.isValidResponse then yields {OK, response object text}
 * only when the reply's id matches the request's. Methods that need a value re-check connectivity
 * and pull the "result" field into element 1. signup builds its own body from a text template and
 * checks the reply itself, and login stores the session id in the shared UserInfo.
 */
package com.pelronex.api;

import android.util.Log;

import com.pelronex.customPrefs.UserInfo;
import com.pelronex.helper.MemoryManagerHelper;

import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiFacade {
	
	/**
	 * Element 0 of every returned array is OK or MESSAGE_ERROR; the remaining elements hold the
	 * payload or a message.
	 */
	public static final String OK = "OK";
	/**
	 * SERVER_ERROR and NO_INTERNET are also what ApiExecutor.executeRequest returns in place of a
	 * reply body.
	 */
	public static final String SERVER_ERROR = "Server error!";
	public static final String NO_INTERNET = "No internet connection!";
	public static String MESSAGE_ERROR = "error";
	/**
	 * Returned as the message when a reply's id differs from the request's id.
	 */
	public static final String INVALID_ID = "Invalid request ID!";
	
	private static ApiFacade instance = null;
	private static final String TAG = "ApiFacade";
	MessageDigest sha = null;
	
// Pattern method - singleton
	
	public static ApiFacade getInstance() {
		// Created on the first call; later calls return the same object.
		if (instance == null){
			instance = new ApiFacade();
		}
		return instance;
	}
	// Constructor
	private ApiFacade() {
	}
	// Persistenta - sessionID
	
	public String[] login(String user, String pass) { 		
		
		String uniqID = ApiHelper.generateUniqId();
		// While no user is logged in, buildJsonObject takes user and pass as the credentials. Its
		// loop over further params starts after them, so only those two values are sent.
		String jsonData = ApiHelper.buildJsonObject("login", false, uniqID, user, pass);			
		String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
		 
		// result[1] holds the reply's "response" object as text. For example, {"result":"abc"}
		// stores abc as the session id, and the method then returns {OK, OK}.
		if (result[0].equals(OK)){
			// Connectivity is checked again after a successful reply. If it has dropped by then,
			// NO_INTERNET is returned even though the server already answered.
			if(UserInfo.getInstance().isInternetConnection()==true){
				try {
					JSONObject rezultat = new JSONObject(result[1]); 
					String sessionID = rezultat.getString("result");
					UserInfo.getInstance().setSessionID(sessionID);
					result= new String[]{OK, OK};
					
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
					return new String[]{MESSAGE_ERROR, e.getMessage()};
				}
				
			}else{
				return new String[]{MESSAGE_ERROR, NO_INTERNET};
			}
		} 
		
		return result;
	}
	
	public String[] signup(String pass, String email){
	
		// When offline, no request is built or sent.
		if(UserInfo.getInstance().isInternetConnection()==true){
			String[] result = new String[2];
			// The template contains @@@ twice, so the email fills both the email and login fields;
			// SecretPassword and ReplaceId are the other placeholders.
			String mJSON ="{\"jsonrpc\": \"2.0\", \"method\": \"CreateUser\", \"params\":{" 
							+ "  \"user_info\": {\"birthday\": null,\"forename\": null,\"gender\": null,\"isExistedUser\": null,"
							+ "\"email\":\"@@@\", \"login\": \"@@@\",\"password\": \"SecretPassword\",\"phone\": null,\"surname\": null}," 
							+ "\"pricing_term\": \"646_0\"," 
							+ "\"signup_info\": {\"card\": null,\"invitation\": null,\"invoiceID\": null," 
							+ "\"payerID\": null,\"paymentType\": \"Free\",\"paypal\": null,\"token\": null}}," 
							+ "\"id\": \"ReplaceId\"}";
		
			// valorile se escapeaza pentru a ramane siruri JSON valide
			String quotedEmail = JSONObject.quote(email);
			String quotedPass = JSONObject.quote(pass);
			// JSONObject.quote escapes the text and wraps it in double quotes, and the substring
			// keeps only the escaped inside. For example, an email a"b@x becomes a\"b@x, so the
			// template stays valid JSON.
			mJSON =mJSON.replace("@@@", quotedEmail.substring(1, quotedEmail.length() - 1));
			mJSON=mJSON.replace("SecretPassword",quotedPass.substring(1, quotedPass.length() - 1));
			String mID=ApiHelper.generateUniqId();
			// The id is generated after the template is filled and is compared with the reply's id
			// below.
			mJSON = mJSON.replace("ReplaceId",mID);
		
			// A SERVER_ERROR or NO_INTERNET string here is not JSON, so the parse below fails and
			// the parser's message is returned.
			String mReceivedData =ApiExecutor.getInstance().executeRequest(mJSON);
	
			try {
				JSONObject mRepsonse = new JSONObject(mReceivedData);
				// isNull is true both for a missing error key and for an explicit null, and both
				// count as success.
				if(mRepsonse.isNull("error")){
					String id=mRepsonse.getString("id");
					if(id.equals(mID)){
						// The account hash sits at response.result.accountHash; if any part is
						// missing, JSONException is thrown and handled by the catch.
						String  mResult = mRepsonse.getJSONObject("response").getJSONObject("result").getString("accountHash");
						result[0]="OK";
						result[1]=mResult;
					}
					else{
						// A reply carrying another id is reported with this fixed message rather
						// than INVALID_ID.
						result= new String[]{MESSAGE_ERROR, "Unexpected error try again"} ;
					}
				}
				else{
					Long mCodul = mRepsonse.getJSONObject("error").getLong("code");
					// Code -32602 is reported as an email already in use; any other code is
					// reported by its number.
					if(mCodul==-32602){
								result = new String[]{MESSAGE_ERROR, "The email is already used"} ;
					}
					else{
							result = new String[]{MESSAGE_ERROR, "Eroare cu codul" +mRepsonse.getJSONObject("error").getString("code")} ;
					}
				}	
				
			} catch (JSONException e) {
				return new String[]{MESSAGE_ERROR, e.getMessage()};
			}

			return result;
		}
		else{
			return new String[]{MESSAGE_ERROR, NO_INTERNET};
		}
		
}
	// Metoda pentru obtinerea listei de fisiere			
	public String[] list(String path) {
		
		// Like the other query methods here, this needs UserInfo to report a logged-in user.
		// Otherwise buildJsonObject takes "path" and the path itself as the user and password.
		String uniqID = ApiHelper.generateUniqId();
		String jsonData = ApiHelper.buildJsonObject("list", false, uniqID, "path", path);			
		String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
		
		if (result[0].equals(OK)) {
			if(UserInfo.getInstance().isInternetConnection()==true){
				try {
					JSONObject responseJSON = new JSONObject(result[1]);
					// The result array is returned re-serialized as text; a result that is not an
					// array raises JSONException.
					JSONArray rez = responseJSON.getJSONArray("result"); 
					result= new String[]{OK, rez.toString()};
					
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
					return new String[]{MESSAGE_ERROR, e.getMessage()};
				}
			}else{
				return new String[]{MESSAGE_ERROR, NO_INTERNET};
			}
		}	
		
		return result;
		
	}
		
	
	public String[] listinVirtual(String path,String virtual) {
			
			String uniqID = ApiHelper.generateUniqId();
			// Both path and virtual are sent as key-value pairs after the stored credentials.
			String jsonData = ApiHelper.buildJsonObject("ListInVirtual", false, uniqID, "path", path, "virtual", virtual);			
			String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
			
			if (result[0].equals(OK)) {
				if(UserInfo.getInstance().isInternetConnection()==true){
					try {
						JSONObject responseJSON = new JSONObject(result[1]);
						JSONArray rez = responseJSON.getJSONArray("result"); 
						result= new String[]{OK, rez.toString()};
						
					} catch (JSONException e) {
						Log.d(TAG, e.getMessage());
						return new String[]{MESSAGE_ERROR, e.getMessage()};
					}
				}else{
					return new String[]{MESSAGE_ERROR, NO_INTERNET};
				}
			}	
			
			return result;
			
		}
	
	public String[] logout(String sessionID){
				
				String uniqId = ApiHelper.generateUniqId();
				String jsonData = ApiHelper.buildJsonObject("logout", false, uniqId, "sessionId", sessionID);
				// Returns isValidResponse's array unchanged, so success gives {OK, response object
				// text}. No session state in UserInfo is cleared here.
				String[] result= ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqId);
				 
						
				return result;
	}
	
	public String[] listVirtuals(){
		
		String uniqId = ApiHelper.generateUniqId();
		// No params are sent beyond the credentials.
		String jsonData = ApiHelper.buildJsonObject("listVirtuals", false, uniqId);
		String[] result= ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqId);
		
		if (result[0].equals(OK)) {
			if(UserInfo.getInstance().isInternetConnection()==true){
				try {
					JSONObject responseJSON = new JSONObject(result[1]);
					JSONArray rez = responseJSON.getJSONArray("result"); 
					result= new String[]{OK, rez.toString()};
					
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
					return new String[]{MESSAGE_ERROR, e.getMessage()};
				}
			}else{
				return new String[]{MESSAGE_ERROR, NO_INTERNET};
			}
		}	
		
		return result;
		
	}
	// Metoda pentru redenumirea fisierelor
		 
	public String[] rename(String srcPath, String dstPath, boolean overwrite){
						
				String uniqID = ApiHelper.generateUniqId();
				// Sent as Move. buildJsonObject adds the overwrite flag only when the method name
				// equals move ignoring case, so among these calls only rename passes it to the
				// server.
				String jsonData = ApiHelper.buildJsonObject("Move", overwrite, uniqID, "srcpath", srcPath, "dstpath", dstPath);			
				String[] response = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
				 						
				return response;
	}
			
			
	// Metoda pentru stergerea unor fisiere / directoare					
	public String[] delete(String path) {
		
		String uniqID = ApiHelper.generateUniqId();
		String jsonData = ApiHelper.buildJsonObject("Delete", false, uniqID, "path", path);			
		// Returned as it comes from isValidResponse, with no result field extracted.
		String[] response = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
		 
				
		return response;
			
		}
	
	// Metoda pentru crear director
	public String[] makeNewFolder(String path){
		
		String uniqID = ApiHelper.generateUniqId();
		String jsonData = ApiHelper.buildJsonObject("Makedir", false, uniqID, "path", path);			
		// Returned as it comes from isValidResponse, with no result field extracted.
		String[] response = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
				
		return response;
			
		}
	
	public String[] getDirectLink( String path) {

		String uniqID = ApiHelper.generateUniqId();
		// Calls the server's Download method, whose result is an object that holds the link in
		// "url".
		String jsonData = ApiHelper.buildJsonObject("Download", false, uniqID,  "path", path);			
		String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
		 
		if (result[0].equals(OK)) {
			if(UserInfo.getInstance().isInternetConnection()==true){
				try {
					JSONObject responseJSON = new JSONObject(result[1]);
					String rez = responseJSON.getJSONObject("result").getString("url");
					try{
						URL u = new URL(rez);
						// The multi-argument URI constructor percent-encodes characters that are
						// illegal in a URL, so a path "/my file.txt" becomes "/my%20file.txt". A
						// port of -1 from getPort means none. keepEscapes undoes its quoting of
						// escapes the link already had.
						URI uri = new URI(
								u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
								u.getPath(), u.getQuery(), u.getRef());
						URL url = uri.toURL();
						result = new String[]{OK, ApiHelper.keepEscapes(url.toString())};
					}
					catch(Exception e){
						// A malformed link or a failed rebuild returns MESSAGE_ERROR with the
						// exception's message instead of throwing.
						result = new String[]{MESSAGE_ERROR, e.getMessage()};
					}
					
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
					return new String[]{MESSAGE_ERROR, e.getMessage()};
				}
			}else
			{
				return new String[]{MESSAGE_ERROR, NO_INTERNET};
			}
		}	
		
		return result;
		
	}
	public String[] getSpace(String typeOfSpace){
		
		String uniqID = ApiHelper.generateUniqId();
		// typeOfSpace only selects which fields are read from the reply; the request itself is the
		// same either way.
		String jsonData = ApiHelper.buildJsonObject("GetSpace", false, uniqID);		
		String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
		
		if (result[0].equals(OK)) {
			if(UserInfo.getInstance().isInternetConnection()==true){
				try {
					JSONObject responseJSON = new JSONObject(result[1]);
					JSONObject rez = responseJSON.getJSONObject("result");
					// Any value other than "used" returns {OK, free}, with free kept as the raw
					// server text.
					if(typeOfSpace.equals("used"))
						{
							String used = rez.getString("used");
							String unformattedUsed = used;
							// Elements 1 and 2 are the sizes formatted by MemoryManagerHelper, and
							// elements 3 and 4 are the raw strings. For example, a used value of
							// "2048" stays "2048" in element 3.
							used = MemoryManagerHelper.getInstance().getFileSize(Float.parseFloat(used));
							String total = rez.getString("total");								
							String unformattedTotal = total;
							total = MemoryManagerHelper.getInstance().getFileSize(Float.parseFloat(total));
							result = new String[]{OK, used, total, unformattedUsed, unformattedTotal};
						}
					else{
							String free = rez.getString("free");
							result = new String[]{OK, free};
						}
				} catch (Exception e) {
					// This broad catch also turns a non-numeric size, which makes parseFloat throw
					// NumberFormatException, into MESSAGE_ERROR.
					Log.d(TAG, e.getMessage());
					return new String[]{MESSAGE_ERROR, e.getMessage()};
				}
			}else{
				return new String[]{MESSAGE_ERROR, NO_INTERNET};
			}
		}	
		
		return result;
		
	}
	
	public String[] search(String path, String pattern){
		
		String uniqID = ApiHelper.generateUniqId();
		// The pattern is wrapped in asterisks, so "doc" is sent as "*doc*".
		String jsonData = ApiHelper.buildJsonObject("Search", false, uniqID , "path", path, "pattern",
				"*"+ pattern +"*");			
		String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
		
		if (result[0].equals(OK)) {
			if(UserInfo.getInstance().isInternetConnection()==true){
				try {
					
					JSONObject responseJSON = new JSONObject(result[1]);
					JSONArray rez = responseJSON.getJSONArray("result"); 
					result= new String[]{OK, rez.toString()};
					
				} catch (Exception e) {
					
					Log.d(TAG, e.getMessage());
					return new String[]{MESSAGE_ERROR, e.getMessage()};
				}
			}else{
				return new String[]{MESSAGE_ERROR, NO_INTERNET};
			}
		}	
		
		return result;
		
	}
	
	public String[] shareResource(String path) {

		
		String uniqID = ApiHelper.generateUniqId();
		// Calls GetDirectLink with content-type text/plain. Here the result is the link string
		// itself rather than an object.
		String jsonData = ApiHelper.buildJsonObject("GetDirectLink", false, uniqID, "path", path,
				"content-type", "text/plain");		
		String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
		 
		if (result[0].equals(OK)) {
			if(UserInfo.getInstance().isInternetConnection()==true){
				try {
					JSONObject responseJSON = new JSONObject(result[1]);
					String rez = responseJSON.getString("result");
					try{
						URL u = new URL(rez);
						// The link is rebuilt through URI and passed through keepEscapes, the same
						// way as in getDirectLink.
						URI uri = new URI(
					    u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
					    u.getPath(), u.getQuery(), u.getRef());
						 URL url = uri.toURL();
						 result = new String[]{OK, ApiHelper.keepEscapes(url.toString())};
					}
					catch(Exception e){
							result = new String[]{MESSAGE_ERROR, e.getMessage()};
					}
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
					return new String[]{MESSAGE_ERROR, e.getMessage()};
				}
			}
			else{
				return new String[]{MESSAGE_ERROR, NO_INTERNET};
			}
		}	
		
		return result;
		
	}
	
	public String[] subscriptionExpirationDate(){
				
				String uniqID = ApiHelper.generateUniqId();
				String jsonData = ApiHelper.buildJsonObject("GetSubscriptionExpireDate", false, uniqID);		
				String[] result = ApiHelper.isValidResponse(ApiExecutor.getInstance().executeRequest(jsonData), uniqID);
				
				if (result[0].equals(OK)) {
					if(UserInfo.getInstance().isInternetConnection()==true){
						try {
							
							JSONObject responseJSON = new JSONObject(result[1]);
							// The result must parse as a long and is returned as its decimal
							// string, so 123456 becomes "123456".
							Long rez = responseJSON.getLong("result"); 
							result= new String[]{OK, String.valueOf(rez)};
							
						} catch (Exception e) {
							
							Log.d(TAG, e.getMessage());
							return new String[]{MESSAGE_ERROR, e.getMessage()};
						}
					}else{
						return new String[]{MESSAGE_ERROR, NO_INTERNET};
					}
				}	
				
				return result;
				
	}
	
}
