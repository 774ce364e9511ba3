package com.player.media.video;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.player.media.video.services.PlayerService;
import com.weldania.music.IOActivity;
import com.weldania.music.IPMainActivity;
import com.weldania.music.helper.IMusicMusicPlayer;
import com.weldania.music.utils.AppPreferences;

import java.util.Set;

import server.StandInServer;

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
 * The README's start: launches a launcher activity of the manifest under Robolectric, the host, and
 * prints what its screen shows. Not a test (surefire runs it only when asked with -Dtest=AppHost).
 * -Dscreen=io starts IOActivity, -Dscreen=ip IPMainActivity, anything else MainActivity; with io or ip,
 * -Dsearch=text then searches for the text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        String screen = System.getProperty("screen", "");
        Activity activity = screen.equals("io") ? startIO() : screen.equals("ip") ? startIP() : startMain();
        if (activity != null && !(activity instanceof MainActivity) && System.getProperty("search") != null)
            openSearch(activity).setQuery(System.getProperty("search"), true);
        settle();
        System.out.println(describe(activity));
    }

    /** Opens the YouTube screens' search from the toolbar (the search screen comes up) and gives its box. */
    public static SearchView openSearch(Activity activity) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        MenuItemCompat.expandActionView(item);
        settle();
        return (SearchView) MenuItemCompat.getActionView(item);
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

    /** The YouTube client with its own player service, with the drawer opened. */
    public static IOActivity startIO() {
        offline();
        standIn();
        bind(Robolectric.buildService(IMusicMusicPlayer.class).create().get());
        return startWithDrawer(IOActivity.class);
    }

    /** The YouTube client on the YouTube player, with the drawer opened. */
    public static IPMainActivity startIP() {
        offline();
        standIn();
        return startWithDrawer(IPMainActivity.class);
    }

    public static PlayerService bindPlayerService() {
        return bind(Robolectric.buildService(PlayerService.class).create().get());
    }

    /** Robolectric hands no binder to bindService by itself: the host gives it the real service's. */
    private static <S extends Service> S bind(S service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
        return service;
    }

    /**
     * No outside address may be called: HTTP(S) to any host but this one goes to a local port where
     * nothing listens, so the screens' remote calls fail at once (a local server stays reachable).
     */
    private static void offline() {
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
    }

    /**
     * The remote services of the YouTube screens (YouTube Data API, search suggestions, music
     * catalogue) are answered by the stand-in server of stubs/server, started here; the app's
     * service setting points at it.
     */
    private static void standIn() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setServiceUrl(StandInServer.url());
    }

    /**
     * Lets the screens' loads end: waits for their BackgroundTask threads and runs what they post
     * to the main thread, until none is left.
     */
    public static void settle() {
        boolean busy = true;
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            boolean wasBusy = busy;
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getName().equals("BackgroundTask") && thread.isAlive()) {
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    busy = true;
                }
            // Two quiet rounds running: what a thread posted before it ended has been run too.
            if (!busy && !wasBusy)
                return;
        }
    }

    /** Starts the activity, lets the loads it started on threads of its own end, opens the drawer. */
    private static <A extends Activity> A startWithDrawer(Class<A> type) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        A activity = Robolectric.buildActivity(type).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && !thread.isDaemon())
                try {
                    thread.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
        ShadowLooper.idleMainLooper();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        return activity;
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
