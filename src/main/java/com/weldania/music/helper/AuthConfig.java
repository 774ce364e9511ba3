package com.weldania.music.helper;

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

	/**
	 * Broadcast action sent once the account session is ready (after sign-in or a token refresh).
	 * The activities, VideoInfoFragment and CommentFragment listen for it to resume the action
	 * that needed a sign-in.
	 */
	public static final String LOGIN_SUCCESS_ACTION = "ase.intent.login.success";
}
