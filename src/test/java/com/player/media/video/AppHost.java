package com.player.media.video;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.player.media.video.services.PlayerService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches the manifest's launcher activity under Robolectric, the host, and
 * prints what its screen shows. Not a test (surefire runs it only when asked with -Dtest=AppHost).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        System.out.println(describe(startMain()));
    }

    /** What the device does for the app: binds PlayerService, then creates and shows MainActivity. */
    public static MainActivity startMain() {
        return startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same for a launch with the given intent (e.g. one carrying extras). */
    public static MainActivity startMain(Intent launch) {
        bindPlayerService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The PlayerService last bound by bindPlayerService. */
    public static PlayerService service;

    /** Robolectric hands no binder to bindService by itself: the host gives it the real service's. */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        Intent intent = new Intent(app, PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PlayerService.class), service.onBind(intent));
        AppHost.service = service;
        return service;
    }

    /**
     * The device's equalizer effect. Robolectric's ShadowEqualizer answers only the band count, and
     * at sdk 35 notes no audio session: the host also answers the level range (-15..+15 dB), each
     * band's centre and a flat level, and keeps the session the app made the effect for.
     * Registered in robolectric.properties.
     */
    @Implements(Equalizer.class)
    public static class HostEqualizer extends ShadowEqualizer {
        private static final int[] CENTRES_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

        /** The equalizer the app made last. */
        public static Equalizer last;
        public int session;
        @RealObject
        private Equalizer equalizer;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            Shadow.invokeConstructor(Equalizer.class, equalizer, ClassParameter.from(int.class, priority),
                    ClassParameter.from(int.class, audioSession));
            session = audioSession;
            last = equalizer;
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer asked = parameter.duplicate().order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            if (asked.getInt(0) == Equalizer.PARAM_LEVEL_RANGE)
                value.putShort((short) -1500).putShort((short) 1500);
            else if (asked.getInt(0) == Equalizer.PARAM_BAND_LEVEL)
                value.putShort((short) 0);
            else if (asked.getInt(0) == Equalizer.PARAM_CENTER_FREQ)
                value.putInt(CENTRES_MILLIHERTZ[asked.getInt(4)]);
            else
                return super.getDefaultParameter(parameter);
            value.flip();
            return Optional.of(value);
        }
    }

    /** Title, then every shown text of the window, list rows marked with "-". */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"\n");
        dump(activity.getWindow().getDecorView(), out, false);
        return out.toString();
    }

    private static void dump(View view, StringBuilder out, boolean inList) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.append(inList ? "  - " : "  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                dump(group.getChildAt(i), out, inList || view instanceof AbsListView);
        }
    }
}
