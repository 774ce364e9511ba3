/*
 * Settings screen that shows and edits the stored theme color and sleep-timer state, shows the app
 * version, and offers share and rate actions. onCreate reads the version, installs the toolbar,
 * then runs initViews, applyColor and registerActions in that order, because applyColor writes to
 * the color panel that initViews finds. Changes made on screen are written to PlayerSettings and
 * announced by broadcast. The receiver listens for theme color, timer and close actions and
 * re-reads PlayerSettings instead of intent extras; it is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.player.media.video;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.player.media.video.colorpinker.ColorPickerPanelView;
import com.player.media.video.colorpinker.ColorPickerPreference;
import com.player.media.video.fragments.SleepTimerDialog;
import com.player.media.video.utils.PlayerActions;
import com.player.media.video.utils.PlayerSettings;

public class SettingActivity extends AppCompatActivity implements OnClickListener, OnCheckedChangeListener {


    private Toolbar toolbar;

    private PlayerSettings settings;

    private LinearLayout colorLayout, timerLayout;

    private ColorPickerPanelView colorPanel;

    private CheckBox timerCheckBox;

    private RelativeLayout changeTimerLayout;

    private TextView timeText, versionText;

    /**
     * Shown when the package lookup fails; otherwise onCreate replaces it before initViews copies
     * it into versionText.
     */
    private String version = "Version 1.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        settings = new PlayerSettings(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        // If this package's own info cannot be found, the stack trace is printed and the default
        // label is kept.
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
            version ="Version " + info.versionName;

        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        // The getSupportActionBar calls below and in applyColor rely on this toolbar having been
        // installed as the action bar.
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Setting");

        setupActionBar();

        initViews();

        // Must follow initViews, since applyColor also sets colorPanel.
        applyColor(settings.getThemeColor());

        registerActions();
    }

    private void initViews() {

        colorLayout = (LinearLayout) findViewById(R.id.layout_color);
        timerLayout = (LinearLayout) findViewById(R.id.layout_enable_timer);
        colorPanel = (ColorPickerPanelView) findViewById(R.id.new_color_change);
        timerCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        changeTimerLayout = (RelativeLayout) findViewById(R.id.layout_change_timer);

        timeText = (TextView) findViewById(R.id.txt_time_change);
        versionText = (TextView) findViewById(R.id.txt_version);

        versionText.setText(version);

        colorLayout.setOnClickListener(this);
        timerLayout.setOnClickListener(this);
        changeTimerLayout.setOnClickListener(this);

        // The checkbox is set before its listener is attached further down, so this initial
        // setChecked neither writes settings nor sends a broadcast.
        if (settings.isSleepTimerEnabled()) {
            timerCheckBox.setChecked(true);
            timeText.setEnabled(true);
        } else {
            timerCheckBox.setChecked(false);
            timeText.setEnabled(false);
        }

        // Stored minutes become the label, e.g. 30 gives "30 Minutes".
        timeText.setText(settings.getSleepTimerMinutes() + " Minutes");

        timerCheckBox.setOnCheckedChangeListener(this);

        findViewById(R.id.layout_share).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                shareApp();
            }
        });

        findViewById(R.id.layout_rate).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rateApp();
            }
        });

        findViewById(R.id.layout_about).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    /**
     * Builds the app's store page address from the package name and offers it as plain text
     * through the system chooser.
     */
    public void shareApp() {

        String appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_TEXT, appLink);
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, "Send to"));
    }

    /**
     * Uses the same store address as shareApp, but opens it with ACTION_VIEW so the system picks
     * an app to show the page.
     */
    protected void rateApp() {
        String appLink = "https://play.google.com/store/apps/details?id=" + getPackageName();

        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appLink)));
    }

    private void setupActionBar() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * The lint suppressions cover the status bar calls, which only run behind the Lollipop check
     * below.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void applyColor(int color) {

        ColorDrawable colorDrawable = new ColorDrawable(color);

        ColorDrawable color_trans = new ColorDrawable(Color.TRANSPARENT);

        // The theme color sits under a transparent layer, so the action bar shows the theme color.
        LayerDrawable ld = new LayerDrawable(new Drawable[]{colorDrawable, color_trans});

        getSupportActionBar().setBackgroundDrawable(ld);


        // The status bar is recolored only on Lollipop and later. The window must draw system bar
        // backgrounds, and translucent status must be cleared, for setStatusBarColor to take
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }

        // The panel re-reads the stored color instead of using the color argument.
        colorPanel.setColor(settings.getThemeColor());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes the screen; any other item returns false and is left to
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        finish();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.layout_color:
                showColorPicker();
                break;

            // Tapping the timer row sets the checkbox opposite to the stored flag. The change
            // fires onCheckedChanged, which stores the new state and broadcasts it.
            case R.id.layout_enable_timer:

                if (settings.isSleepTimerEnabled()) {
                    timerCheckBox.setChecked(false);
                } else {
                    timerCheckBox.setChecked(true);
                }
                break;

            case R.id.layout_change_timer:

                // While the timer is off, taps on the change-timer row are ignored.
                if (settings.isSleepTimerEnabled())
                    showTimerDialog();
                break;

        }

    }

    public void showTimerDialog() {
        // The tag names this dialog fragment in the fragment manager.
        new SleepTimerDialog().show(getSupportFragmentManager(), "datePicker");

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // The flag is stored before the broadcast below is sent, so a receiver that reads
        // PlayerSettings sees the new state.
        settings.setSleepTimerEnabled(isChecked);

        timeText.setEnabled(isChecked);

        // Unchecking sends the cancel action. Checking sends the update action, which this
        // activity's own receiver also gets, and it refreshes the minutes label.
        if (!isChecked) {
            sendBroadcast(new Intent(PlayerActions.ACTION_SLEEP_TIMER_CANCELED));
        } else
            sendBroadcast(new Intent(PlayerActions.ACTION_SLEEP_TIMER_UPDATED));

    }

    /**
     * In this activity, the toolbar, status bar and panel are repainted only when the receiver
     * gets ACTION_THEME_COLOR_CHANGED and re-applies the stored color.
     */
    public void showColorPicker() {

        ColorPickerPreference colorPickerPreference = new ColorPickerPreference(SettingActivity.this);
        // The alpha slider is enabled before the picker opens, so it starts from the stored color
        // with its alpha. The picker is opened by calling onPreferenceClick directly with a
        // throwaway Preference.
        colorPickerPreference.setAlphaSliderEnabled(true);

        colorPickerPreference.onPreferenceClick(new Preference(SettingActivity.this));

        colorPickerPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {
                        return false;
                    }
                });
    }

    /**
     * Handles the three actions added in registerActions. It calls finish for ACTION_CLOSE and
     * reads PlayerSettings for the other two.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(PlayerActions.ACTION_THEME_COLOR_CHANGED)) {

                applyColor(settings.getThemeColor());
            } else if (intent.getAction().equals(
                    PlayerActions.ACTION_SLEEP_TIMER_UPDATED)) {
                timeText.setText(settings.getSleepTimerMinutes() + " Minutes");
            } else if (intent.getAction().equals(PlayerActions.ACTION_CLOSE)) {
                finish();
            }
        }
    };

    private void registerActions() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlayerActions.ACTION_THEME_COLOR_CHANGED);
        filter.addAction(PlayerActions.ACTION_SLEEP_TIMER_UPDATED);
        filter.addAction(PlayerActions.ACTION_CLOSE);

        // Each onCreate registers this receiver once, and the matching onDestroy unregisters it.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(receiver);
    }

}
