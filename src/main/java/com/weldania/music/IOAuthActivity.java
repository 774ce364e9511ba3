package com.weldania.music;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.weldania.music.helper.AuthConfig;
import com.weldania.music.helper.TokenClient;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.BackgroundTask;
import com.weldania.music.utils.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own YouTube sign-in screen, started for a result by IOActivity and IPMainActivity
 * (which read no result extras). A WebView shows Google's sign-in page for the app's client and
 * scopes; the page's redirect to AuthConfig.REDIRECT_URI brings a code, which is exchanged for the
 * tokens, then the account's profile is read. The session (id, e-mail, name, picture, tokens) is
 * stored where the screens read it, marked connected, announced with LOGIN_SUCCESS_ACTION, and the
 * screen closes. Leaving it, or a refused sign-in, tells the screens that wait for a sign-in
 * (VideoInfoFragment, CommentFragment) that none happened.
 */
public class IOAuthActivity extends AppCompatActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Login Youtube");
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new SignInClient());
		setContentView(webView);
		webView.loadUrl(AuthConfig.at(this, AuthConfig.AUTH_URL) + "?response_type=code"
				+ "&client_id=" + Uri.encode(AuthConfig.CLIENT_ID)
				+ "&redirect_uri=" + Uri.encode(AuthConfig.REDIRECT_URI)
				+ "&scope=" + Uri.encode(AuthConfig.SCOPES) + "&access_type=offline");
	}

	/** Catches the sign-in page's redirect: its code signs in, an error (e.g. access_denied) cancels. */
	class SignInClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith(AuthConfig.REDIRECT_URI)) {
				return false;
			}
			String code = Uri.parse(url).getQueryParameter("code");
			if (TextUtils.isEmpty(code)) {
				cancel();
			} else {
				signIn(code);
			}
			return true;
		}
	}

	private void signIn(final String code) {
		new BackgroundTask(this) {
			JSONObject tokens, profile;

			@Override
			protected void doInBackground() {
				tokens = new TokenClient().exchangeCode(AuthConfig.at(IOAuthActivity.this, AuthConfig.TOKEN_URL),
						AuthConfig.CLIENT_ID, AuthConfig.CLIENT_SECRET, code, AuthConfig.REDIRECT_URI);
				String answer = tokens == null ? "" : HttpHelper.fetchText(AuthConfig.at(IOAuthActivity.this,
						AuthConfig.USERINFO_URL) + "?access_token=" + Uri.encode(tokens.optString("access_token")));
				try {
					profile = TextUtils.isEmpty(answer) ? null : new JSONObject(answer);
				} catch (JSONException e) {
					profile = null;
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				if (profile == null) {
					Toast.makeText(IOAuthActivity.this, "Sign-in failed. Please try again!", Toast.LENGTH_SHORT).show();
					cancel();
					return;
				}
				AppPreferences settings = new AppPreferences(IOAuthActivity.this);
				settings.setId(profile.optString("id"));
				settings.setEmail(profile.optString("email"));
				settings.setName(profile.optString("name"));
				settings.setPicture(profile.optString("picture"));
				settings.setAccessToken(tokens.optString("access_token"));
				settings.setRefreshAccessToken(tokens.optString("refresh_token"));
				settings.setConnected(true);
				sendBroadcast(new Intent(AuthConfig.LOGIN_SUCCESS_ACTION));
				finish();
			}
		}.start();
	}

	private void cancel() {
		sendBroadcast(new Intent("ase.intent.canceel.signin.account"));
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}
}
