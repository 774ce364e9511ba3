package com.weldania.music.helper;

import android.content.Context;

import com.weldania.music.utils.AppPreferences;

/**
 * Google OAuth 2.0 settings of the signed-in ("account") part of the app, and the broadcast that
 * announces a sign-in.
 *
 * CLIENT_ID and CLIENT_SECRET are placeholders: they must be replaced by the OAuth client of the
 * app's Google Cloud project (YouTube Data API v3 enabled) before account features can work.
 */
public class AuthConfig {

	/** OAuth client id of the app. Placeholder. */
	public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	/** OAuth client secret of the app. Placeholder. */
	public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/** Google's token endpoint: exchanges a code or a refresh token for an access token. */
	public static final String TOKEN_URL = "https://oauth2.googleapis.com/token";

	/** Google's sign-in page (IOAuthActivity shows it): it sends the browser to REDIRECT_URI with a code. */
	public static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth";

	/** Where the sign-in page sends the browser back; IOAuthActivity catches it and never loads it. */
	public static final String REDIRECT_URI = "http://localhost/oauth2callback";

	/** The account's YouTube data, and its e-mail address and profile. */
	public static final String SCOPES = "https://www.googleapis.com/auth/youtube email profile";

	/** The signed-in user's profile: id, email, name, picture. */
	public static final String USERINFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo";

	/** Ends a token (at logout). */
	public static final String REVOKE_URL = "https://accounts.google.com/o/oauth2/revoke";

	/**
	 * The address asked for one of the addresses above: the service setting (AppPreferences
	 * "serviceUrl") in place of its scheme and host, or the address itself while that is unset.
	 */
	public static String at(Context context, String realUrl) {
		String host = realUrl.substring(0, realUrl.indexOf('/', "https://".length()) + 1);
		return new AppPreferences(context).getServiceUrl(host) + realUrl.substring(host.length());
	}

	/**
	 * Broadcast action sent once the account session is ready (after sign-in or a token refresh).
	 * The activities, VideoInfoFragment and CommentFragment listen for it to resume the action
	 * that needed a sign-in.
	 */
	public static final String LOGIN_SUCCESS_ACTION = "ase.intent.login.success";
}
