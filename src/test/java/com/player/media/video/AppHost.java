package com.player.media.video;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.provider.MediaStore;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import host.MediaStoreProvider;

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
        bindPlayerService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
                        Files.copy(file, to);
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

    /**
     * Lets the app's background work finish, as time passing on a device does: waits for the
     * BackgroundLoader threads and runs what they and the list filters post to the main thread.
     */
    public static void settle() {
        ShadowLooper.idleMainLooper();
        for (int round = 0; round < 20; round++) {
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("BackgroundLoader")) {
                    busy = true;
                    try {
                        thread.join(10000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                } else if (thread instanceof HandlerThread && thread.getName().equals("Filter")
                        && ((HandlerThread) thread).getLooper() != null) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
            ShadowLooper.idleMainLooper();
            if (!busy)
                return;
        }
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
