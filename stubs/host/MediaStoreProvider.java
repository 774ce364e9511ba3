/*
 * Stand-in for the device's media store (the "media" content provider of MediaStore), which is no part of
 * Robolectric, the host. At start it scans a folder (the external storage root): MP3 files by their ID3v2 text
 * and picture frames, MP4 files by their movie and track headers and their title and cover tags. It answers the
 * queries of utils.MediaQuery and utils.MediaUtils from a small SQLite database and takes the playlist inserts,
 * updates and deletes. Only the URIs and columns the app uses are served.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, ALBUMS = 2, ARTISTS = 3, GENRES = 4, GENRE_MEMBERS = 5, PLAYLISTS = 6,
            PLAYLIST = 7, PLAYLIST_MEMBERS = 8, ALBUM_ART = 9, VIDEO = 10, VIDEO_ITEM = 11;

    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI("media", "external/audio/media", AUDIO);
        URIS.addURI("media", "external/audio/albums", ALBUMS);
        URIS.addURI("media", "external/audio/artists", ARTISTS);
        URIS.addURI("media", "external/audio/genres", GENRES);
        URIS.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        URIS.addURI("media", "external/audio/playlists", PLAYLISTS);
        URIS.addURI("media", "external/audio/playlists/#", PLAYLIST);
        URIS.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        URIS.addURI("media", "external/audio/albumart/#", ALBUM_ART);
        URIS.addURI("media", "external/video/media", VIDEO);
        URIS.addURI("media", "external/video/media/#", VIDEO_ITEM);
    }

    private SQLiteDatabase db;
    private final Map<String, Long> albumIds = new HashMap<>();
    private final Map<String, Long> artistIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, genre_id INTEGER, track INTEGER,"
                + " duration INTEGER, _size INTEGER, date_added INTEGER, is_music INTEGER, art BLOB)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER,"
                + " date_modified INTEGER)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                + " play_order INTEGER)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, artist TEXT,"
                + " duration INTEGER, _size INTEGER, resolution TEXT, width INTEGER, height INTEGER,"
                + " date_added INTEGER, thumb BLOB)");
        scan(Environment.getExternalStorageDirectory());
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            try {
                if (file.isDirectory())
                    scan(file);
                else if (name.endsWith(".mp3"))
                    addAudio(file, Files.readAllBytes(file.toPath()));
                else if (name.endsWith(".mp4"))
                    addVideo(file, Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                // an unreadable file is left out, as the device's scanner does
            }
        }
    }

    private void addAudio(File file, byte[] data) {
        Map<String, Object> tags = id3Frames(data);
        ContentValues values = fileValues(file, tags.get("TIT2"));
        String artist = text(tags.get("TPE1"), "<unknown>");
        String album = text(tags.get("TALB"), "<unknown>");
        values.put("artist", artist);
        values.put("artist_id", idOf(artistIds, artist));
        values.put("album", album);
        values.put("album_id", idOf(albumIds, album));
        values.put("track", number(tags.get("TRCK")));
        values.put("duration", number(tags.get("TLEN")));
        values.put("is_music", 1);
        values.put("art", (byte[]) tags.get("APIC"));
        String genre = text(tags.get("TCON"), null);
        if (genre != null) {
            ContentValues row = new ContentValues();
            row.put("name", genre);
            db.insertWithOnConflict("genres", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            values.put("genre_id", longOf("SELECT _id FROM genres WHERE name = ?", genre));
        }
        db.insert("audio", null, values);
    }

    private void addVideo(File file, byte[] data) {
        Map<String, Object> tags = new HashMap<>();
        mp4Boxes(data, 0, data.length, tags);
        ContentValues values = fileValues(file, tags.get("title"));
        values.put("duration", (Long) tags.get("duration"));
        values.put("width", (Integer) tags.get("width"));
        values.put("height", (Integer) tags.get("height"));
        if (tags.containsKey("width"))
            values.put("resolution", tags.get("width") + "x" + tags.get("height"));
        values.put("thumb", (byte[]) tags.get("covr"));
        db.insert("video", null, values);
    }

    private static ContentValues fileValues(File file, Object title) {
        ContentValues values = new ContentValues();
        String name = file.getName();
        values.put("_data", file.getAbsolutePath());
        values.put("title", text(title, name.substring(0, name.lastIndexOf('.'))));
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        return values;
    }

    private static long idOf(Map<String, Long> ids, String name) {
        Long id = ids.get(name);
        if (id == null)
            ids.put(name, id = (long) ids.size() + 1);
        return id;
    }

    private static String text(Object value, String fallback) {
        return value instanceof String && ((String) value).length() > 0 ? (String) value : fallback;
    }

    /** The leading number of a text frame ("2/12" gives 2), or 0. */
    private static long number(Object value) {
        String digits = text(value, "").replaceAll("^(\\d*).*$", "$1");
        return digits.length() > 0 ? Long.parseLong(digits) : 0;
    }

    private long longOf(String sql, String arg) {
        Cursor cursor = db.rawQuery(sql, new String[]{arg});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- ID3v2 (2.3 and 2.4)

    /** Text frames (T...) as strings and the picture (APIC) as its bytes, by frame id. */
    private static Map<String, Object> id3Frames(byte[] b) {
        Map<String, Object> frames = new HashMap<>();
        if (b.length < 10 || b[0] != 'I' || b[1] != 'D' || b[2] != '3')
            return frames;
        boolean v4 = b[3] >= 4;
        int end = Math.min(b.length, 10 + syncsafe(b, 6));
        int p = 10;
        while (p + 10 <= end && b[p] != 0) {
            String id = new String(b, p, 4, StandardCharsets.ISO_8859_1);
            int size = v4 ? syncsafe(b, p + 4) : ByteBuffer.wrap(b, p + 4, 4).getInt();
            int start = p + 10;
            if (size <= 0 || start + size > end)
                break;
            if (id.equals("APIC"))
                frames.put(id, picture(b, start, start + size));
            else if (id.charAt(0) == 'T')
                frames.put(id, decode(b, b[start], start + 1, start + size).replaceAll("\u0000+$", ""));
            p = start + size;
        }
        return frames;
    }

    private static int syncsafe(byte[] b, int at) {
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    private static String decode(byte[] b, int encoding, int from, int to) {
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        return new String(b, from, to - from, Charset.forName(charsets[encoding & 3]));
    }

    /** APIC: encoding, MIME type\0, picture type, description\0 (\0\0 in UTF-16), picture data. */
    private static byte[] picture(byte[] b, int from, int to) {
        int encoding = b[from];
        int p = from + 1;
        while (p < to && b[p] != 0)
            p++;
        p += 2;
        boolean wide = encoding == 1 || encoding == 2;
        while (p < to && (b[p] != 0 || (wide && b[p + 1] != 0)))
            p += wide ? 2 : 1;
        p += wide ? 2 : 1;
        return p < to ? Arrays.copyOfRange(b, p, to) : null;
    }

    // ---------------------------------------------------------------- MP4 boxes

    /** duration (ms, mvhd), width and height (first video tkhd), title (ilst ©nam) and covr (picture). */
    private static void mp4Boxes(byte[] b, int from, int to, Map<String, Object> tags) {
        ByteBuffer buf = ByteBuffer.wrap(b);
        int p = from;
        while (p + 8 <= to) {
            int size = buf.getInt(p);
            String type = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
            if (size < 8 || p + size > to)
                return;
            int body = p + 8;
            if (type.equals("moov") || type.equals("trak") || type.equals("udta") || type.equals("ilst")) {
                mp4Boxes(b, body, p + size, tags);
            } else if (type.equals("meta")) {
                mp4Boxes(b, body + 4, p + size, tags);
            } else if (type.equals("mvhd")) {
                boolean v1 = b[body] == 1;
                long timescale = buf.getInt(body + (v1 ? 20 : 12));
                long duration = v1 ? buf.getLong(body + 24) : buf.getInt(body + 16) & 0xffffffffL;
                tags.put("duration", duration * 1000 / timescale);
            } else if (type.equals("tkhd") && !tags.containsKey("width")) {
                int width = buf.getInt(p + size - 8) >>> 16;
                int height = buf.getInt(p + size - 4) >>> 16;
                if (width > 0 && height > 0) {
                    tags.put("width", width);
                    tags.put("height", height);
                }
            } else if (type.equals("\u00a9nam") && size > 24) {
                tags.put("title", new String(b, body + 16, size - 24, StandardCharsets.UTF_8));
            } else if (type.equals("covr") && size > 24) {
                tags.put("covr", Arrays.copyOfRange(b, body + 16, p + size));
            }
            p += size;
        }
    }

    // ---------------------------------------------------------------- queries and changes

    /** The table (or subquery) of a URI, and for members the row filter on the URI's id. */
    private String table(Uri uri) {
        switch (URIS.match(uri)) {
            case AUDIO:
                return "audio";
            case ALBUMS:
                return "(SELECT album_id AS _id, album FROM audio GROUP BY album_id)";
            case ARTISTS:
                return "(SELECT artist_id AS _id, artist, COUNT(*) AS number_of_tracks FROM audio"
                        + " GROUP BY artist_id)";
            case GENRES:
                return "genres";
            case GENRE_MEMBERS:
                return "(SELECT _id AS audio_id, * FROM audio)";
            case PLAYLISTS:
            case PLAYLIST:
                return "playlists";
            case PLAYLIST_MEMBERS:
                return "(SELECT m._id, m.playlist_id, m.audio_id, m.play_order, a._data, a.title, a.artist,"
                        + " a.album, a.album_id, a.duration, a._size, a.date_added"
                        + " FROM playlist_map m JOIN audio a ON a._id = m.audio_id)";
            case VIDEO:
                return "video";
            default:
                throw new IllegalArgumentException("not served by the media store stand-in: " + uri);
        }
    }

    /** The column a members or item URI's id narrows the rows by, or null. */
    private static String idColumn(Uri uri) {
        switch (URIS.match(uri)) {
            case GENRE_MEMBERS:
                return "genre_id";
            case PLAYLIST_MEMBERS:
                return "playlist_id";
            case PLAYLIST:
                return "_id";
            default:
                return null;
        }
    }

    private static String where(Uri uri, String selection) {
        String column = idColumn(uri);
        if (column == null)
            return selection;
        return column + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (idColumn(uri) == null)
            return selectionArgs;
        String id = uri.getPathSegments().get(3);
        if (selectionArgs == null)
            return new String[]{id};
        String[] all = new String[selectionArgs.length + 1];
        all[0] = id;
        System.arraycopy(selectionArgs, 0, all, 1, selectionArgs.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = URIS.match(uri);
        if (match == PLAYLISTS)
            return ContentUris.withAppendedId(uri, db.insert("playlists", null, values));
        if (match != PLAYLIST_MEMBERS)
            throw new UnsupportedOperationException("insert into " + uri);
        ContentValues row = new ContentValues(values);
        row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        return ContentUris.withAppendedId(uri, db.insert("playlist_map", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = URIS.match(uri);
        if (match != PLAYLISTS && match != PLAYLIST)
            throw new UnsupportedOperationException("update of " + uri);
        return db.update("playlists", values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (URIS.match(uri)) {
            case PLAYLIST:
                db.delete("playlist_map", "playlist_id = ?", new String[]{uri.getLastPathSegment()});
                return db.delete("playlists", where(uri, selection), args(uri, selectionArgs));
            case PLAYLIST_MEMBERS:
                return db.delete("playlist_map", where(uri, selection), args(uri, selectionArgs));
            case AUDIO:
            case VIDEO:
                return db.delete(table(uri), selection, selectionArgs);
            default:
                throw new UnsupportedOperationException("delete of " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** albumart/<album id>: the album's picture from its tracks' tags. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) != ALBUM_ART)
            throw new FileNotFoundException(uri.toString());
        return open(uri, "SELECT art FROM audio WHERE album_id = ? AND art IS NOT NULL LIMIT 1");
    }

    /** video/media/<id> as an image: the video's thumbnail, as MediaStore.Video.Thumbnails asks for it. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        if (URIS.match(uri) != VIDEO_ITEM || !mimeTypeFilter.startsWith("image/"))
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        ParcelFileDescriptor picture = open(uri, "SELECT thumb FROM video WHERE _id = ? AND thumb IS NOT NULL");
        return new AssetFileDescriptor(picture, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    /** The picture the query finds for the URI's id, through a file in the cache folder. */
    private ParcelFileDescriptor open(Uri uri, String sql) throws FileNotFoundException {
        Cursor cursor = db.rawQuery(sql, new String[]{uri.getLastPathSegment()});
        try {
            if (!cursor.moveToFirst())
                throw new FileNotFoundException("no picture for " + uri);
            File file = new File(getContext().getCacheDir(), "media-" + uri.getPathSegments().get(2) + "-"
                    + uri.getLastPathSegment());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(cursor.getBlob(0));
            } finally {
                out.close();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            cursor.close();
        }
    }
}
