/*
 * Lets the user pick a sleep-timer length from 0 to 120 minutes on a circular seek bar. The bar
 * and the label start at the minutes saved in PlayerSettings. The listener tracks every change in
 * selectedMinutes. OK saves the minutes, turns the timer on, broadcasts ACTION_SLEEP_TIMER and
 * shows a toast, while Cancel saves nothing.
 */
package com.player.media.video.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.player.media.video.R;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;
import com.player.media.video.equalizer.CircularSeekBar;

public class SleepTimerDialog extends DialogFragment {

	private PlayerSettings prefs;
	/**
	 * ARGB colour ints passed straight to the seek bar setters.
	 */
	private int accentColor = 0x8000AAFF;
	private int circleColor = 0xFFB4B4B4;
	private int pointerColor = 0xFF00AAFF;
	/**
	 * Starts at the saved value, so pressing OK without moving the bar saves the same minutes
	 * again and still enables the timer.
	 */
	int selectedMinutes = 0;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildDialog(getActivity());
	}

	private Dialog buildDialog(final FragmentActivity activity) {
		prefs = new PlayerSettings(activity);
		selectedMinutes = prefs.getSleepTimerMinutes();

		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_timer_sleep, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setTitle("Time sleep");
		builder.setView(view);
		final TextView minuteText = (TextView) view.findViewById(R.id.txt_minute);
		minuteText.setText(""+prefs.getSleepTimerMinutes());
		final CircularSeekBar bar = (CircularSeekBar) view.findViewById(R.id.seek_timer);
		bar.setPointerColor(pointerColor);
		bar.setPointerHaloColor(accentColor);
		bar.setPointerAlphaOnTouch(accentColor);
		bar.setCircleColor(circleColor);
		bar.setCircleProgressColor(accentColor);
		// The bar's progress is used as minutes unchanged, so 45 on the bar means 45 minutes.
		bar.setMax(120);
		// Set before the listener is attached, so any callback this fires cannot reach minuteText.
		bar.setProgress(prefs.getSleepTimerMinutes());
		
		bar.setOnSeekBarChangeListener(new CircularSeekBar.OnProgressChangeListener() {

			@Override
			public void onStopTracking(CircularSeekBar seekBar) {

			}

			@Override
			public void onStartTracking(CircularSeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(CircularSeekBar seekBar, int progress,
                                          boolean fromUser) {
				minuteText.setText(progress + "");
				selectedMinutes = progress;
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the minutes and the enabled flag before broadcasting, so a receiver that
				// reads PlayerSettings on ACTION_SLEEP_TIMER sees the new values.
				prefs.setSleepTimerMinutes(selectedMinutes);
				prefs.setSleepTimerEnabled(true);
				activity.sendBroadcast(new Intent(PlayerActions.ACTION_SLEEP_TIMER));
				
				Toast.makeText(
                        activity,
                        activity.getResources().getString(R.string.app_name) + " will be turned off after "
                                + selectedMinutes + " minutes", Toast.LENGTH_SHORT)
                        .show();
			}
		});

		// The empty handler only lets the button dismiss the dialog; no setting changes.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}
	
}
