/*
 * Turns a JSON OAuth token response into a string map holding whichever of access_token,
 * token_type, expires_in, refresh_token and error it contains.
 */
package jp.co.peldarel.dknetlib.util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthResponseParser {
	
	private static final String TAG = "a";

    /**
     * Returns null for a null or unparseable string instead of throwing.
     */
    private static JSONObject parseJson(String str) {
        if (str == null)
            return null;

        JSONObject obj = null;
        try {
            obj = new JSONObject(str);
        } catch (JSONException e) {
        	return null;
        }

        return obj;
    }
	
	/**
	 * Tokenレスポンスを連想配列に変換する
	 * @param response
	 * @return
	 */
	public static HashMap<String, String> parseTokenResponse(String response) {
		HashMap<String, String> map = new HashMap<String, String>();
		JSONObject json = parseJson(response);
		// Null or unparseable input yields an empty map, so callers never get null.
		if (json == null){
			return map;
		}
		
		// If getString throws for one key, copying stops there, but keys already put stay in the
		// returned map.
		try {
			if(json.has("access_token")){
				map.put("access_token", json.getString("access_token"));
			}
			if(json.has("token_type")){
				map.put("token_type", json.getString("token_type"));
			}
			if(json.has("expires_in")){
				map.put("expires_in", json.getString("expires_in"));
			}
			if(json.has("refresh_token")){
				map.put("refresh_token", json.getString("refresh_token"));
			}
			if(json.has("error")){
				map.put("error", json.getString("error"));
			}
			
		} catch (JSONException e) {

		}
        return map;
	}
	
}
