package com.weldania.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The app's own YouTube sign-in screen, started for a result by IOActivity and IPMainActivity
 * (which read no result extras). The sign-in itself is still to come: for now the screen shows its
 * title, and leaving it tells the screens that wait for a sign-in (VideoInfoFragment,
 * CommentFragment) that none happened.
 */
public class IOAuthActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText("Login Youtube");
		setContentView(title);
	}

	@Override
	public void onBackPressed() {
		sendBroadcast(new Intent("ase.intent.canceel.signin.account"));
		super.onBackPressed();
	}
}
