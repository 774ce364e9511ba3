package com.player.media.video;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.MediaStore;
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
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.api.services.youtube.YouTube;
import com.player.media.video.services.PlayerService;
import com.weldania.music.IOActivity;
import com.weldania.music.IOAuthActivity;
import com.weldania.music.IPMainActivity;
import com.weldania.music.VideoEntry;
import com.weldania.music.database.DatabaseManager;
import com.weldania.music.helper.IMusicMusicPlayer;
import com.weldania.music.helper.VideoCacher;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.utils.AppPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import host.MediaStoreProvider;

import server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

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
        if (activity != null && !(activity instanceof MainActivity) && System.getProperty("signin") != null) {
            ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.expandListview);
            drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
            signIn(activity);
        }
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

    /**
     * What the device does for the app: gives it its media, binds PlayerService, then creates and shows
     * MainActivity and lets the tabs' background loads finish.
     */
    public static MainActivity startMain() {
        setupMedia();
        return launchMain();
    }

    /** Binds PlayerService, creates and shows MainActivity, and lets the tabs' background loads finish. */
    public static MainActivity launchMain() {
        return startMain(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same for a launch with the given intent (e.g. one carrying extras). */
    public static MainActivity startMain(Intent launch) {
        bindPlayerService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        return activity;
    }

    /** The device's media: the files of src/test/resources/media in the storage root, and the media store. */
    public static void setupMedia() {
        try {
            Path from = Paths.get(AppHost.class.getResource("/media").toURI());
            Path root = Environment.getExternalStorageDirectory().toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path to = root.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file))
                        Files.createDirectories(to);
                    else
                        Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot lay out the media folder", e);
        }
        setupMediaStore();
    }

    /**
     * The media store stand-in (authority "media") over the storage root, and for each file it knows the
     * duration it reports, which Robolectric's MediaPlayer needs before it plays the file.
     */
    public static void setupMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (Uri table : new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI}) {
            Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table,
                    new String[]{"_data", "duration"}, null, null, null);
            while (cursor.moveToNext())
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cursor.getString(0)),
                        new ShadowMediaPlayer.MediaInfo(cursor.getInt(1), 0));
            cursor.close();
        }
    }

    /** The system makes the activity again (a rotation, a restored process): gives the new one. */
    public static <A extends Activity> A recreate(A activity) {
        ActivityController<A> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        controller.recreate();
        settle();
        return controller.get();
    }

    /**
     * Lets the app's background work finish, as time passing on a device does: waits for the
     * BackgroundTask threads (BackgroundLoader's too) and runs what they and the list filters post to
     * the main thread, until none is left.
     */
    public static void settle() {
        boolean busy = true;
        for (int round = 0; round < 50; round++) {
            ShadowLooper.idleMainLooper();
            boolean wasBusy = busy;
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("BackgroundTask") && thread.isAlive()) {
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    busy = true;
                } else if (thread instanceof HandlerThread && thread.getName().equals("Filter")
                        && ((HandlerThread) thread).getLooper() != null) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
            // Two quiet rounds running: what a thread posted before it ended has been run too.
            if (!busy && !wasBusy)
                return;
        }
    }

    /** The players and the notification work on threads of their own: waits up to five seconds for them. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean())
                return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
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
        standIn();
        bind(Robolectric.buildService(IMusicMusicPlayer.class).create().get());
        return startWithDrawer(IOActivity.class, null);
    }

    /** The YouTube client on the YouTube player, with the drawer opened. */
    public static IPMainActivity startIP() {
        return startIP(null);
    }

    /** Same, launched with this intent (a launcher's extras, e.g. "strVersionApp"). */
    public static IPMainActivity startIP(Intent launch) {
        newProcess();
        offline();
        standIn();
        return startWithDrawer(IPMainActivity.class, launch);
    }

    /**
     * The browser of the sign-in screen the activity started (IOAuthActivity; Robolectric's WebView
     * loads nothing): asks the stand-in for the page the WebView was given, and hands the redirect
     * it answers (the redirect URI with a code) to the screen's WebViewClient, as a browser does.
     * Returns the sign-in screen once its sign-in has ended.
     */
    public static IOAuthActivity signIn(Activity activity) {
        IOAuthActivity auth = openSignIn(activity);
        WebView page = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        try {
            HttpURLConnection get = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
            get.setInstanceFollowRedirects(false);
            get.getResponseCode();
            return redirect(auth, get.getHeaderField("Location"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Shows the sign-in screen the activity started. */
    public static IOAuthActivity openSignIn(Activity activity) {
        return Robolectric.buildActivity(IOAuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** The sign-in page sends the browser of the sign-in screen to this address. */
    public static IOAuthActivity redirect(IOAuthActivity auth, String url) {
        WebView page = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        settle();
        return auth;
    }

    /** The PlayerService last bound by bindPlayerService. */
    public static PlayerService service;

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
        return service = bind(Robolectric.buildService(PlayerService.class).create().get());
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
     * connection, downloader and Data API client of a start before (in this JVM) are dropped.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(DatabaseManager.class, "database", null);
        ReflectionHelpers.setStaticField(VideoCacher.class, "instance", null);
        ReflectionHelpers.setStaticField(MusicHelper.class, "youtube", null);
        ReflectionHelpers.setStaticField(MusicHelper.class, "rootUrl", YouTube.DEFAULT_ROOT_URL);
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
        AppPreferences settings = new AppPreferences(RuntimeEnvironment.getApplication());
        // Each test's app is new: it meets the stand-in as data.json has it.
        if (!StandInServer.url().equals(settings.getServiceUrl(null)))
            StandInServer.reset();
        settings.setServiceUrl(StandInServer.url());
    }

    /** Starts the activity, lets the loads it started on threads of its own end, opens the drawer. */
    private static <A extends Activity> A startWithDrawer(Class<A> type, Intent launch) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        A activity = Robolectric.buildActivity(type, launch).setup().get();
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

    /**
     * MediaStore.Images.Media.getBitmap as a device has it: decodes what the media store gives for the URI
     * (Robolectric's own shadow makes up a bitmap for any URI). Registered in robolectric.properties.
     */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceImages {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * MediaStore.Video.Thumbnails.getThumbnail as a device has it: the video's picture from the media store,
     * asked for as "image/*" (the sdk's ImageDecoder under Robolectric cannot read it from a file
     * descriptor). Registered in robolectric.properties.
     */
    @Implements(MediaStore.Video.Thumbnails.class)
    public static class DeviceThumbnails {
        @Implementation
        protected static Bitmap getThumbnail(ContentResolver resolver, long id, int kind,
                                             BitmapFactory.Options options) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            try (AssetFileDescriptor picture = resolver.openTypedAssetFileDescriptor(uri, "image/*", new Bundle());
                 InputStream in = picture.createInputStream()) {
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                return null;
            }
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
