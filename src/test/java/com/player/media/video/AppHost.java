package com.player.media.video;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.player.media.video.services.PlayerService;
import com.weldania.music.IOActivity;
import com.weldania.music.IPMainActivity;
import com.weldania.music.VideoEntry;
import com.weldania.music.database.DatabaseManager;
import com.weldania.music.helper.IMusicMusicPlayer;
import com.weldania.music.helper.VideoCacher;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.utils.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: launches a launcher activity of the manifest under Robolectric, the host, and
 * prints what its screen shows. Not a test (surefire runs it only when asked with -Dtest=AppHost).
 * -Dscreen=io starts IOActivity, -Dscreen=ip IPMainActivity, anything else MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() {
        String screen = System.getProperty("screen", "");
        System.out.println(describe(screen.equals("io") ? startIO()
                : screen.equals("ip") ? startIP() : startMain()));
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
        newProcess();
        offline();
        // MusicHelper reads a watch page with Apache's DefaultHttpClient, which takes no proxy: the
        // resolver is set to its other parser, which calls out only through HttpHelper.
        new AppPreferences(RuntimeEnvironment.getApplication()).setParserOnline(1);
        // A device's MediaPlayer reports a video's picture size once prepared, Robolectric's none:
        // the host gives the media it provides one.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                ReflectionHelpers.setField(shadow, "videoWidth", 640);
                ReflectionHelpers.setField(shadow, "videoHeight", 360);
            }
        });
        bind(Robolectric.buildService(IMusicMusicPlayer.class).create().get());
        return startWithDrawer(IOActivity.class);
    }

    /** The YouTube client on the YouTube player, with the drawer opened. */
    public static IPMainActivity startIP() {
        newProcess();
        offline();
        return startWithDrawer(IPMainActivity.class);
    }

    /**
     * A video the host provides, saved where the app looks for one (MusicHelper.checkLocalVideo:
     * &lt;external storage&gt;/WonTubeVideo/&lt;id&gt;.mp4; a few bytes stand for the file), with
     * its media info for Robolectric's MediaPlayer and its length for the YouTube player stand-in.
     * Returns the entry a list shows for it.
     */
    public static VideoEntry provideVideo(String youtubeId, String title, int millis) {
        File folder = new File(Environment.getExternalStorageDirectory(), "WonTubeVideo");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, youtubeId + ".mp4"))) {
            out.write(new byte[16]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        VideoEntry entry = new VideoEntry();
        entry.setVideoId(youtubeId);
        entry.setTitle(title);
        MusicHelper.checkLocalVideo(entry);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.getLocalPath()),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
        YouTubePlayerFragment.setVideoLength(youtubeId, millis);
        return entry;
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
     * A start on a device begins a new process: the YouTube client's process-wide database
     * connection and downloader of a start before (in this JVM) are dropped.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "database", null);
        ReflectionHelpers.setStaticField(VideoCacher.class, "instance", null);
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
