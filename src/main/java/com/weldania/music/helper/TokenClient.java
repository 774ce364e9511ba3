package com.weldania.music.helper;

import android.text.TextUtils;

import com.weldania.music.utils.HttpHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * OAuth 2.0 token requests of the signed-in part of the app. Blocking: call it off the UI thread.
 */
public class TokenClient {

	/**
	 * The refresh_token grant: POSTs the refresh token with the app's client to tokenUrl and
	 * returns the answer (it carries "access_token"), or null when the request or its answer fails.
	 */
	public JSONObject refreshAccessToken(String tokenUrl, String clientId, String clientSecret,
			String refreshToken) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "refresh_token"));
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		params.add(new BasicNameValuePair("refresh_token", refreshToken));
		return post(tokenUrl, params);
	}

	/**
	 * The authorization_code grant: exchanges the code the sign-in page gave at redirectUri for the
	 * tokens ("access_token", "refresh_token"), or null when the request or its answer fails (a
	 * refused code too).
	 */
	public JSONObject exchangeCode(String tokenUrl, String clientId, String clientSecret, String code,
			String redirectUri) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("client_secret", clientSecret));
		params.add(new BasicNameValuePair("code", code));
		params.add(new BasicNameValuePair("redirect_uri", redirectUri));
		return post(tokenUrl, params);
	}

	private JSONObject post(String tokenUrl, List<NameValuePair> params) {
		String body = HttpHelper.httpPost(tokenUrl, params);
		if (TextUtils.isEmpty(body)) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			return null;
		}
	}
}
