/*
 * Robolectric tests for the settings screen and for the theme colour as the main screen applies
 * it. openSettings reaches SettingActivity the way a user does: the "more" menu item of
 * MainActivity starts an intent, and that intent builds the activity. It keeps MainActivity in
 * main so colour changes can be checked there. Colour is checked in PlayerSettings and on the main
 * screen's status bar, tab strip, drag view, small player bar and floating button, through
 * assertMainTakes. Sleep-timer state is read from the service's private sleepTimer field by
 * reflection. Every click helper idles the main looper so posted work finishes before asserting.
 */
package com.player.media.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.player.media.video.colorpinker.ColorPickerPanelView;
import com.player.media.video.equalizer.CircularSeekBar;
import com.player.media.video.utils.AppUtils;
import com.player.media.video.utils.PlayerSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The picker swatch is found by this colour, and the main screen's red swatch is expected to
     * store this same value.
     */
    private static final int RED = 0xFFF44336;

    /**
     * Set by openSettings or by a test directly, so main-screen checks can follow a settings
     * change.
     */
    private MainActivity main;

    /** MainActivity's "more" menu, as the user opens the settings. */
    private SettingActivity openSettings() {
        main = AppHost.startMain();
        // The menu click only records the started intent; Robolectric does not launch it, so the
        // activity is built from that intent by hand.
        shadowOf(main).clickMenuItem(R.id.action_more);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Idling the looper runs any work the click posted, such as dialogs and broadcasts, before the
     * caller asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int storedColor() {
        return new PlayerSettings(RuntimeEnvironment.getApplication()).getThemeColor();
    }

    private static int background(Activity activity, int id) {
        // The cast assumes the view's background is a plain ColorDrawable; any other drawable
        // throws.
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static void assertMainTakes(MainActivity main, int color) {
        assertEquals(color, main.getWindow().getStatusBarColor());
        assertEquals(color, background(main, R.id.tabStripMain));
        assertEquals(color, background(main, R.id.dragView));
        assertEquals(color, background(main, R.id.layout_player_small));
        assertEquals(color, ((FloatingActionButton) main.findViewById(R.id.float_button)).getColorNormal());
    }

    /**
     * Depth-first search for the first view whose ColorDrawable background has exactly that
     * colour, checking the view itself before its children; returns null if none matches.
     */
    private static View withBackground(View view, int color) {
        if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() == color)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withBackground(((ViewGroup) view).getChildAt(i), color);
            if (found != null)
                return found;
        }
        return null;
    }

    private static boolean sleepTimerRunning() {
        // A non-null sleepTimer field on the service counts as a running timer.
        return ReflectionHelpers.getField(AppHost.service, "sleepTimer") != null;
    }

    private static AlertDialog openColorPicker(SettingActivity settings) {
        click(settings, R.id.layout_color);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void themeColourRowPicksStoresAndAppliesColour() {
        SettingActivity settings = openSettings();
        AlertDialog picker = openColorPicker(settings);
        // The swatch is found by its background colour and clicked, then the picker's OK button
        // applies the choice.
        withBackground(picker.getWindow().getDecorView(), RED).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(RED, storedColor());
        assertMainTakes(main, RED);
        assertEquals(RED, settings.getWindow().getStatusBarColor());
        // The settings screen's preview panel also shows the new colour.
        assertEquals(RED, ((ColorPickerPanelView) settings.findViewById(R.id.new_color_change)).getColor());
    }

    @Test
    public void mainSwatchStoresAnnouncesAndAppliesColour() {
        main = AppHost.startMain();
        // The red swatch on the main screen stores the colour and broadcasts the change without
        // any dialog.
        main.findViewById(R.id.color_red).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(RED, storedColor());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the last broadcast sent is checked, and it must be the colour-change action.
        assertEquals(AppUtils.ACTION_CHANGE_COLOR, sent.get(sent.size() - 1).getAction());
        assertMainTakes(main, RED);
    }

    @Test
    public void pickerKeepsStoredColoursAlpha() {
        // A stored colour that is not fully opaque must come back unchanged when the picker is
        // confirmed without picking a swatch.
        new PlayerSettings(RuntimeEnvironment.getApplication()).setThemeColor(0x80F44336);
        AlertDialog picker = openColorPicker(openSettings());
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0x80F44336, storedColor());
    }

    @Test
    public void sleepTimerRowTurnsServiceTimerOnAndOff() {
        SettingActivity settings = openSettings();
        CheckBox checkBox = (CheckBox) settings.findViewById(R.id.checkBox1);

        // Clicking the row toggles both the checkbox and the service's timer; the second click
        // turns both off.
        click(settings, R.id.layout_enable_timer);
        assertTrue(checkBox.isChecked());
        assertTrue(sleepTimerRunning());

        click(settings, R.id.layout_enable_timer);
        assertFalse(checkBox.isChecked());
        assertFalse(sleepTimerRunning());

        // Clicking the checkbox itself also starts the timer, not only the row.
        checkBox.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(sleepTimerRunning());
    }

    @Test
    public void changeTimerDialogSetsMinutesShownInRow() {
        SettingActivity settings = openSettings();
        // The timer is enabled first, because the change row opens no dialog while it is off, as
        // the next test shows.
        click(settings, R.id.layout_enable_timer);
        click(settings, R.id.layout_change_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CircularSeekBar) dialog.findViewById(R.id.seek_timer)).setProgress(45);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("45 Minutes", ((TextView) settings.findViewById(R.id.txt_time_change)).getText().toString());
        assertEquals(45, new PlayerSettings(settings).getSleepTimerMinutes());
        // Changing the minutes leaves the timer running.
        assertTrue(sleepTimerRunning());
    }

    @Test
    public void changeTimerIsIgnoredWhileTimerIsOff() {
        SettingActivity settings = openSettings();
        click(settings, R.id.layout_change_timer);
        // With the timer off, no dialog appears at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void shareRateAndVersion() {
        SettingActivity settings = openSettings();
        // The share text and the rate link both point to this store page.
        String storePage = "https://play.google.com/store/apps/details?id=com.player.media.video";

        click(settings, R.id.layout_share);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(storePage, share.getStringExtra(Intent.EXTRA_TEXT));

        click(settings, R.id.layout_rate);
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(storePage, rate.getDataString());

        // The version row shows the app's version name.
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.txt_version)).getText().toString());
    }
}
