package com.pelronex.api;

import android.util.Log;

import com.pelronex.customPrefs.UserInfo;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {
	
	// Convertirea hash-ului in hexa
	private static String convertToHex(byte[] data) { 
		
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) { 
	        int halfbyte = (data[i] >>> 4) & 0x0F;
	        int two_halfs = 0;
	        do { 
	            if ((0 <= halfbyte) && (halfbyte <= 9)) 
	                buf.append((char) ('0' + halfbyte));
	            else 
	                buf.append((char) ('a' + (halfbyte - 10)));
	            halfbyte = data[i] & 0x0F;
	        } while(two_halfs++ < 1);
	    } 
	    return buf.toString();
	}
	
	//SHA1 hash generator
	public static String SHA1(String text) 
	    throws NoSuchAlgorithmException, UnsupportedEncodingException  { 
	    MessageDigest md;
	    md = MessageDigest.getInstance("SHA-1");
	    byte[] bytes = text.getBytes("UTF-8");
	    md.update(bytes, 0, bytes.length); 
	    byte[] sha1hash = md.digest(); 
	    return convertToHex(sha1hash);
	}
	
	/* Generarea unui id pentru request
	 * utilizand UniqueIdentifier
	 * 128 biti  */
	public static String generateUniqId() { 
	  // With the dashes removed the ID is 32 hex characters.
	  String uniqueId = UUID.randomUUID().toString();
	  return  uniqueId.replaceAll("-", "");
	  }
	/* Constructia unui request 
	* acceptand o suma de variabile numite[String method, boolean overwrite (only for MOVE method), 
	* uniqId - Id request; user, pass, iar params reprezinta un alt array de variabile
	* folosit pentru path, srcpath, dstpath etc.
	*/ 
	public static String buildJsonObject(String method, boolean overwrite, String uniqID, String... params) {
			
		JSONObject jsonData = new JSONObject();	
		try {
			jsonData.accumulate("jsonrpc", "2.0");
			jsonData.accumulate("method", method);
			jsonData.accumulate("id", uniqID);
			JSONObject parametri=new JSONObject();
			// Check daca este user logged in
			int k=2;
			if(UserInfo.getInstance().getLogged())
			{
				k=0;
				parametri.accumulate("user", UserInfo.getInstance().getUsername());
				parametri.accumulate("password", UserInfo.getInstance().getPassword());	
			}
			else
			{
			parametri.accumulate("user", params[0]);
			parametri.accumulate("password", params[1]);
			}
				
			for(int i=k; i< params.length ; i=i+2)
				parametri.accumulate(params[i], params[i+1]);
				
				if (method.equalsIgnoreCase("move")) {
					parametri.accumulate("overwrite", overwrite);
				}
				jsonData.accumulate("params", parametri);
				
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
			
		return jsonData.toString();
	}
		
	private static final String TAG = "ApiHelper";

	/**
	 * The multi-argument URI constructor quotes every "%", so a link rebuilt with it has "%25"
	 * before each escape it already had. This puts those escapes back: "a%2520b" gives "a%20b",
	 * while a lone "%" stays quoted as "%25".
	 */
	public static String keepEscapes(String link) {
		return link.replaceAll("%25([0-9A-Fa-f]{2})", "%$1");
	}

	/* Verificarea JSON raspunsului 
	 * de a fi valid */
	public static String[] isValidResponse(String response, String uniqID) {
			
	// Verificare prezenta raspuns
		String[] result;
		if (response == null) {
			result = new String[]{ApiFacade.MESSAGE_ERROR, ApiFacade.SERVER_ERROR};
		} else {
			try{
				JSONObject o = new JSONObject(response);
				
				// The id is checked first, so a mismatched id gives INVALID_ID even for an error
				// reply. A reply with neither "response" nor "error" throws from the inner catch
				// and ends as SERVER_ERROR.
				String id = o.getString("id");
					if(id.equals(uniqID)) {
						try {
							JSONObject r = o.getJSONObject("response");
							result = new String[]{ApiFacade.OK, r.toString()};
						} catch (JSONException e){
							
							JSONObject r = o.getJSONObject("error");
							String s = r.getString("message");
							Log.v(TAG, s);
							result = new String[]{ApiFacade.MESSAGE_ERROR, s};	
						}						
					}else {
						result = new String[]{ApiFacade.MESSAGE_ERROR, ApiFacade.INVALID_ID};	
					}	
			}catch (JSONException e){
				Log.w(TAG, e.getMessage());
				result = new String[]{ApiFacade.MESSAGE_ERROR, ApiFacade.SERVER_ERROR};
			}
		}
		return result;
		
	}
		
}
