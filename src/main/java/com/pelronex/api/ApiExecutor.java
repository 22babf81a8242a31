/*
 * Sends the app's requests to the backup server as HTTP POSTs through Apache HttpClient, with one
 * shared instance created on first use. executeRequest posts a JSON-RPC body to the API address
 * and signs it with a Fingerprint header derived from the body. It returns the raw reply text or
 * one of ApiFacade's fixed error strings, and ApiFacade parses whatever comes back. upload and
 * uploadForSync post a file as a multipart form to the upload address, together with the stored
 * username, password and target path, and report success only when the reply is empty.
 * uploadForSync also leaves its client and request in public static fields.
 */
package com.pelronex.api;

import android.util.Log;

import com.pelronex.customPrefs.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ApiExecutor {
	
	// The pelronex.api_url and pelronex.upload_url system properties point the app at another server.
	private static final String API_URL = System.getProperty("pelronex.api_url", "https://api.backup.example/json/");
	private static final String UPLOAD_URL = System.getProperty("pelronex.upload_url", "https://api.backup.example:8443/upload/");
	/**
	 * Prefix of the text that executeRequest hashes for every Fingerprint header.
	 */
	private static final String API_SECRET_CODE = "API_SECRET_PLACEHOLDER";
	/**
	 * Sent as an explicit HOST header on each JSON request, whatever API_URL is set to.
	 */
	private static final String HOST = "api.backup.example";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	
	private ApiExecutor()
	{
		this.client = new DefaultHttpClient();
		
	}

	private static final String TAG = "ApiExecutor";
	

	/**
	 * Returned by deviceRootFolder(); nothing in this class changes it.
	 */
	private String deviceRootFolder = "/Backup Drive";
	private HttpClient client = null;
	private static ApiExecutor instance = null;
	
	/**
	 * Each uploadForSync call sets these to its own client and request, so other code can reach
	 * the latest sync upload. Every call replaces the previous pair, and the client is shut down
	 * when the call ends.
	 */
	public static HttpClient clientForSync;
	public static HttpPost postRequestforSync;

	public String deviceRootFolder()
	{
		return this.deviceRootFolder;
	}
	
	// Pattern method - singleton
	public static ApiExecutor getInstance()
	{
		// Created on the first call and returned unchanged afterwards, so all of ApiFacade's
		// requests go through the same object.
		if (instance == null)
		{
			instance = new ApiExecutor();
		}
		return instance;
	}
	
	/**
	 * Returns the reply body as text, or else ApiFacade.SERVER_ERROR or NO_INTERNET. Neither of
	 * those is JSON, so ApiHelper.isValidResponse turns either one into {error, Server error!}.
	 */
	public String executeRequest(String jsonData)
	{	
		HttpPost request = new HttpPost(API_URL);
		
		request.addHeader("HOST", HOST);
		request.addHeader("Application", "web-site");
		
		try {
			StringEntity entity = new StringEntity(jsonData, "UTF-8");
			request.setEntity(entity);
			// The Fingerprint is the uppercase hex SHA-1 of the secret, a dash and the lowercase
			// hex SHA-1 of the body. That gives 40 characters, and any change to jsonData changes
			// it.
			request.addHeader("Fingerprint", ApiHelper.SHA1(API_SECRET_CODE + "-" + ApiHelper.SHA1(jsonData)).toUpperCase());
		} catch (UnsupportedEncodingException e) {
			// When encoding or hashing fails, the error is only logged and the request still goes
			// out. If encoding failed it has no body or Fingerprint; if hashing failed it has no
			// Fingerprint.
			Log.e(TAG, e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.v(TAG, e.getMessage());
		}
		
		String strResponse = null;
		// Connectivity is checked only after the request is built; when offline, no network call
		// is made at all.
		if(UserInfo.getInstance().isInternetConnection()==true){
			try {
				// A fresh client is created for each request.
				HttpClient mClient = new DefaultHttpClient();
				HttpResponse response = mClient.execute(request);
				strResponse = EntityUtils.toString(response.getEntity(), "UTF-8");
			} catch (ClientProtocolException e) {
				 // Every network failure maps to the same SERVER_ERROR text, so the cause appears
				 // only in the log.
				 strResponse = ApiFacade.SERVER_ERROR;
				Log.d(TAG, "ClientProtocolException: " + e.getMessage());
			} catch (UnknownHostException e) {
				 strResponse = ApiFacade.SERVER_ERROR;
				Log.i(TAG, "UnknownHostException: " + e.getMessage());
			} catch (IOException e) {
				 strResponse = ApiFacade.SERVER_ERROR;
				Log.w(TAG, "IOException: " + e.getMessage());
			}
		}
		else{
			strResponse = ApiFacade.NO_INTERNET;
		}		
		
		return strResponse;
		
	}
	
	/**
	* Metoda care executa un request de tip upload din Android catre server.
	* Fisierul si datele utilizatorului se trimit ca cerere multipart.
	* Intoarce true doar daca serverul raspunde cu un corp gol.
	*/
	public boolean upload(String sdCardPath, String serverPath) {
		
	    // readLine drops line breaks, so a body made only of newlines, such as "\n", also counts
	    // as empty and gives true. Any exception thrown while building, sending or reading gives
	    // false.
	    HttpClient client = new DefaultHttpClient();
	    try {
	    	
	        HttpPost postRequest = new HttpPost (UPLOAD_URL);
	        File file = new File(sdCardPath);
	       
	        MultipartEntity reqEntity = new MultipartEntity(
	                HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
	        
	        // The credentials come from UserInfo at call time, not from the caller.
	        reqEntity.addPart("user", new StringBody(UserInfo.getInstance().getUsername(), UTF8));
	        reqEntity.addPart("password", new StringBody(UserInfo.getInstance().getPassword(), UTF8));
	        // The part headers (the file's name) and the text parts are sent in UTF-8.
	        reqEntity.addPart("path", new StringBody(serverPath, UTF8));
	        // FileBody sends the file under the name taken from the last part of sdCardPath.
	        reqEntity.addPart("file", new FileBody(file));
	        
	        postRequest.setEntity(reqEntity);                
	        
	        HttpResponse response = client.execute(postRequest);
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	           StringBuilder s = new StringBuilder();
	           String sResponse;
	           while ((sResponse = reader.readLine()) != null) {
	        	 s = s.append(sResponse);
	           }
	        if (s.length()==0)
	    	   return true;
	    } catch (Exception e) {
	    	Log.e(e.getClass().getName(), String.valueOf(e.getMessage())); 
	    } finally {
	    	// Closes the connection, and the response stream with it.
	    	client.getConnectionManager().shutdown();
	    }
	 return false;
	}
	
	public boolean uploadForSync(String sdCardPath, String serverPath) {
		
	    // The new client is published in clientForSync before the request runs, and the request
	    // goes into postRequestforSync. The execute call below reads the request back from that
	    // field.
	    HttpClient client = clientForSync = new DefaultHttpClient();
	    try {
	    	
	        postRequestforSync = new HttpPost (UPLOAD_URL);
	        File file = new File(sdCardPath);
	       
	        MultipartEntity reqEntity = new MultipartEntity(
	                HttpMultipartMode.BROWSER_COMPATIBLE, null, UTF8);
	        
	        reqEntity.addPart("user", new StringBody(UserInfo.getInstance().getUsername(), UTF8));
	        reqEntity.addPart("password", new StringBody(UserInfo.getInstance().getPassword(), UTF8));
	        reqEntity.addPart("path", new StringBody(serverPath, UTF8));
	        reqEntity.addPart("file", new FileBody(file));
	        
	        postRequestforSync.setEntity(reqEntity);                
	        
	        HttpResponse response = clientForSync.execute(postRequestforSync);
	        
	        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	           StringBuilder s = new StringBuilder();
	           String sResponse;
	           while ((sResponse = reader.readLine()) != null) {
	        	 s = s.append(sResponse);
	           }
	        if (s.length()==0)
	    	   return true;
	    } catch (Exception e) {
	    	Log.e(e.getClass().getName(), String.valueOf(e.getMessage())); 
	    } finally {
	    	// Closes the connection, and the response stream with it.
	    	client.getConnectionManager().shutdown();
	    }
	 return false;
	}
	

}
