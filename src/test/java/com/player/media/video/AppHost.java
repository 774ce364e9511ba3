package com.player.media.video;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.player.media.video.services.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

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
        return startMain(bindPlayerService());
    }

    /** Starts MainActivity with the given service bound. */
    public static MainActivity startMain(PlayerService service) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Robolectric hands no binder to bindService by itself: the host gives it the real service's. */
    public static PlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        Intent intent = new Intent(app, PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, PlayerService.class), service.onBind(intent));
        return service;
    }

    /**
     * The host's video surface: Robolectric's SurfaceView holder has no Surface, a device's has one
     * once the view is laid out. Registered in robolectric.properties.
     */
    @Implements(SurfaceView.class)
    public static class ShadowVideoSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return holder;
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
