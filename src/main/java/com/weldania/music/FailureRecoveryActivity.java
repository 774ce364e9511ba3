package com.weldania.music;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.weldania.music.utils.AppPreferences;

/**
 * Base of an activity that hosts a YouTube Android Player API view (IPMainActivity). It handles a
 * failed player initialization: when the user can fix the cause (e.g. the YouTube app is missing,
 * disabled or too old) the API's error dialog is shown, and on return from it the player is
 * initialized again; otherwise the reason is shown as a toast. The subclass handles the successful
 * initialization and says which player view to initialize.
 */
public abstract class FailureRecoveryActivity extends ActionBarActivity implements
		YouTubePlayer.OnInitializedListener {

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider,
			YouTubeInitializationResult errorReason) {
		if (errorReason.isUserRecoverableError()) {
			errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			Toast.makeText(this, "The YouTube player could not start: " + errorReason.toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Retry with a key of the app, as the first initialization did.
			getYouTubePlayerProvider().initialize(new AppPreferences(this).getRandomApiKey(), this);
		}
	}

	/**
	 * The player view (YouTubePlayerFragment or YouTubePlayerView) to initialize again.
	 */
	protected abstract YouTubePlayer.Provider getYouTubePlayerProvider();
}
