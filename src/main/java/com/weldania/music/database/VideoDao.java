/*
 * Maps VideoEntry objects to and from rows of one SQLite table keyed by youtubeId, over a database
 * handed in by the caller. createTable must have run on that database first. Its column order
 * fixes the numeric indexes every reader uses to fill a VideoEntry from SELECT *. Inserts skip
 * duplicates. Reads either list rows filtered and ranked by the favorite or history counters, or
 * probe by a substring LIKE match on youtubeId. getPlaylistVideos also joins SongAndPlaylist rows
 * on songId. The three updates each rewrite a few columns of the row whose youtubeId is exactly
 * equal.
 */
package com.weldania.music.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldania.music.VideoEntry;

import java.util.ArrayList;

/**
 * Reads and writes rows of the videos table.
 */

public class VideoDao {

    /**
     * Caller-supplied handle; this class never opens or closes it, so its lifetime belongs to
     * whoever passes it in.
     */
    private final SQLiteDatabase database;

    /**
     * Column order here is load-bearing, because readers fetch by position: id is index 0,
     * youtubeId 4, favorite 11, history 12 and itemId 14, and adding a column anywhere but the end
     * would shift every getter. Making youtubeId the primary key is what lets insertVideo detect
     * duplicates.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("Create Table videos(" +
                "id integer," +
                "name text," +
                "singer text," +
                "image text," +
                "youtubeId text primary key," +
                "duration integer," +
                "views integer," +
                "likes integer," +
                "dislikes integer," +
                "linkSDc text," +
                "isSave integer," +
                "favorite integer," +
                "history integer," +
                "channelId text," +
                "itemId text)");
    }

    public VideoDao(SQLiteDatabase database) {
        this.database = database;
    }

    // Insert video, ignored if a row with the same youtubeId already exists
    public long insertVideo(VideoEntry video) {
        // Every column is written, so a new row starts with whatever favorite, history and isSave
        // counters the entry already carries.
        ContentValues values = new ContentValues();
        values.put("id", video.getId());
        values.put("name", video.getName());
        values.put("singer", video.getSinger());
        values.put("image", video.getImage());
        values.put("youtubeId", video.getYoutubeId());
        values.put("duration", video.getDuration());
        values.put("views", video.getViews());
        values.put("likes", video.getLikes());
        values.put("dislikes", video.getDislikes());
        values.put("linkSDc", video.getLinkSdc());
        values.put("isSave", video.getIsSave());
        values.put("favorite", video.getFavorite());
        values.put("history", video.getHistory());
        values.put("channelId", video.getChannelId());
        values.put("itemId", video.getItemId());
        // With CONFLICT_IGNORE an existing youtubeId leaves the stored row untouched, counters
        // included, and the call returns -1 instead of a row id; existing videos change only
        // through the update methods.
        return database.insertWithOnConflict("videos", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Returns videos with a positive favorite value, largest first: stored values 3, 0 and 1 give
     * the row with 3, then the row with 1. An empty list comes back when nothing matches, and if
     * the query or a column read throws, the exception is dropped and the rows read so far are
     * returned.
     */
    public ArrayList<VideoEntry> getFavorites() {
        Cursor cursor = null;
        ArrayList<VideoEntry> list = new ArrayList<>();
        try {
            cursor = database.rawQuery("SELECT * FROM videos WHERE favorite > 0 ORDER BY favorite DESC", null);
            // moveToFirst is false on an empty result, which keeps the do-while from reading a row
            // that is not there.
            if (cursor.moveToFirst()) {
                do {
                    VideoEntry videoEntry = new VideoEntry();
                    // Indexes follow the column order in createTable.
                    videoEntry.setId(cursor.getInt(0));
                    videoEntry.setName(cursor.getString(1));
                    videoEntry.setSinger(cursor.getString(2));
                    videoEntry.setImage(cursor.getString(3));
                    videoEntry.setYoutubeId(cursor.getString(4));
                    videoEntry.setDuration(cursor.getInt(5));
                    // views is read as a long while the other counters are ints.
                    videoEntry.setViews(cursor.getLong(6));
                    videoEntry.setLikes(cursor.getInt(7));
                    videoEntry.setDislikes(cursor.getInt(8));
                    videoEntry.setLinkSdc(cursor.getString(9));
                    videoEntry.setIsSave(cursor.getInt(10));
                    videoEntry.setFavorite(cursor.getInt(11));
                    videoEntry.setHistory(cursor.getInt(12));
                    videoEntry.setChannelId(cursor.getString(13));
                    videoEntry.setItemId(cursor.getString(14));
                    list.add(videoEntry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            // Closing in finally releases the cursor on both the normal and the exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    // Get videos with a history value, highest first
    public ArrayList<VideoEntry> getHistory() {
        // Same mapping as getFavorites; rows with history 0 or below are left out, and a video
        // with history 5 is listed before one with history 2.
        Cursor cursor = null;
        ArrayList<VideoEntry> list = new ArrayList<>();
        try {
            // The filter and the sort both use history, so the stored number acts as both flag and
            // rank.
            cursor = database.rawQuery("SELECT * FROM videos WHERE history > 0 ORDER BY history DESC", null);
            if (cursor.moveToFirst()) {
                do {
                    VideoEntry videoEntry = new VideoEntry();
                    videoEntry.setId(cursor.getInt(0));
                    videoEntry.setName(cursor.getString(1));
                    videoEntry.setSinger(cursor.getString(2));
                    videoEntry.setImage(cursor.getString(3));
                    videoEntry.setYoutubeId(cursor.getString(4));
                    videoEntry.setDuration(cursor.getInt(5));
                    videoEntry.setViews(cursor.getLong(6));
                    videoEntry.setLikes(cursor.getInt(7));
                    videoEntry.setDislikes(cursor.getInt(8));
                    videoEntry.setLinkSdc(cursor.getString(9));
                    videoEntry.setIsSave(cursor.getInt(10));
                    videoEntry.setFavorite(cursor.getInt(11));
                    videoEntry.setHistory(cursor.getInt(12));
                    videoEntry.setChannelId(cursor.getString(13));
                    videoEntry.setItemId(cursor.getString(14));
                    list.add(videoEntry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    // Get Video whose youtube Id contains the given id
    public VideoEntry getVideoByYoutubeId(String youtubeId) {
        Cursor cursor = null;
        // Created up front so callers always get an object: with no match, or on an exception, its
        // fields stay at VideoEntry defaults rather than null being returned.
        VideoEntry videoEntry = new VideoEntry();
        try {
            String query = "SELECT * FROM videos WHERE youtubeId like ?";
            // The wrapping % signs make this a substring match, and any % or _ in the argument act
            // as wildcards too. SQLite LIKE ignores ASCII case by default, so "ABC" finds a stored
            // "xabcy". When several ids match, only the first row the cursor yields is used.
            cursor = database.rawQuery(query, new String[]{"%" + youtubeId + "%"});
            if (cursor.moveToFirst()) {
                videoEntry.setId(cursor.getInt(0));
                videoEntry.setName(cursor.getString(1));
                videoEntry.setSinger(cursor.getString(2));
                videoEntry.setImage(cursor.getString(3));
                videoEntry.setYoutubeId(cursor.getString(4));
                videoEntry.setDuration(cursor.getInt(5));
                videoEntry.setViews(cursor.getLong(6));
                videoEntry.setLikes(cursor.getInt(7));
                videoEntry.setDislikes(cursor.getInt(8));
                videoEntry.setLinkSdc(cursor.getString(9));
                videoEntry.setIsSave(cursor.getInt(10));
                videoEntry.setFavorite(cursor.getInt(11));
                videoEntry.setHistory(cursor.getInt(12));
                videoEntry.setChannelId(cursor.getString(13));
                videoEntry.setItemId(cursor.getString(14));
                cursor.close();
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videoEntry;
    }

    /**
     * True when at least one row's youtubeId contains the argument; any exception is printed and
     * gives false.
     */
    public boolean existsVideo(String youtubeId) {
        boolean exists = false;
        // Like getVideoByYoutubeId, this matches any stored youtubeId containing the argument, so a
        // partial id also gives true.
        String query = "SELECT name FROM videos WHERE youtubeId like ?";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{"%" + youtubeId + "%"});
            int count = cursor != null ? cursor.getCount() : 0;
            if (count > 0) exists = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Uses the same substring test and also requires favorite above zero, so true means some
     * containing id is favorited, not necessarily the exact one.
     */
    public boolean isFavorite(String youtubeId) {
        boolean exists = false;
        String query = "SELECT name FROM videos WHERE youtubeId like ? AND favorite >0";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{"%" + youtubeId + "%"});
            int count = cursor != null ? cursor.getCount() : 0;
            if (count > 0) exists = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Same test as isFavorite but on the isSave column.
     */
    public boolean isSaved(String youtubeId) {
        boolean exists = false;
        String query = "SELECT name FROM videos WHERE youtubeId like ? AND isSave >0";
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, new String[]{"%" + youtubeId + "%"});
            int count = cursor != null ? cursor.getCount() : 0;
            if (count > 0) exists = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    // Get videos in playlist
    public ArrayList<VideoEntry> getPlaylistVideos(int playlistId) {
        Cursor cursor = null;
        ArrayList<VideoEntry> list = new ArrayList<>();
        try {
            // playlistId is an int, so the concatenation only ever adds digits. The join compares songId
            // to youtubeId exactly, unlike the LIKE lookups. With SELECT * the 15 videos columns
            // come first. A video listed twice in the playlist appears twice.
            String query = "SELECT * FROM videos INNER JOIN SongAndPlaylist ON youtubeId = songId WHERE playlistId = " + playlistId;
            // There is no ORDER BY, so rows come in whatever order SQLite yields.
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoEntry videoEntry = new VideoEntry();
                    // Indexes 0 to 14 are the videos columns in createTable order; anything past
                    // them comes from SongAndPlaylist.
                    videoEntry.setId(cursor.getInt(0));
                    videoEntry.setName(cursor.getString(1));
                    videoEntry.setSinger(cursor.getString(2));
                    videoEntry.setImage(cursor.getString(3));
                    videoEntry.setYoutubeId(cursor.getString(4));
                    videoEntry.setDuration(cursor.getInt(5));
                    videoEntry.setViews(cursor.getLong(6));
                    videoEntry.setLikes(cursor.getInt(7));
                    videoEntry.setDislikes(cursor.getInt(8));
                    videoEntry.setLinkSdc(cursor.getString(9));
                    videoEntry.setIsSave(cursor.getInt(10));
                    videoEntry.setFavorite(cursor.getInt(11));
                    videoEntry.setHistory(cursor.getInt(12));
                    videoEntry.setChannelId(cursor.getString(13));
                    videoEntry.setItemId(cursor.getString(14));
                    // first column of the joined SongAndPlaylist row
                    videoEntry.setPlaylistRowId(cursor.getInt(15));
                    // Each joined row becomes its own entry, so two entries can share a youtubeId
                    // but differ in playlist row id.
                    list.add(videoEntry);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Overwrites both history and isSave of the row whose youtubeId equals the entry's exactly, so
     * the entry must carry the current isSave value or that value is replaced. Returns the number
     * of rows changed, which is 0 when the id is not stored.
     */
    public int updateHistory(VideoEntry videoEntry) {
        ContentValues values = new ContentValues();
        values.put("history", videoEntry.getHistory());
        values.put("isSave", videoEntry.getIsSave());
        return database.update("videos", values, "youtubeId = ?", new String[]{String.valueOf(videoEntry.getYoutubeId())});
    }

    /**
     * Writes linkSDc and isSave together; other columns, including history and favorite, stay as
     * stored. Returns the count of rows changed.
     */
    public int updateLinkAndSave(VideoEntry video) {
        ContentValues values = new ContentValues();
        values.put("linkSDc", video.getLinkSdc());
        values.put("isSave", video.getIsSave());
        return database.update("videos", values, "youtubeId = ?", new String[]{String.valueOf(video.getYoutubeId())});
    }

    /**
     * Only the favorite column changes; storing 0 takes the video out of getFavorites and makes
     * isFavorite false for it.
     */
    public int updateFavorite(VideoEntry video) {
        ContentValues values = new ContentValues();
        values.put("favorite", video.getFavorite());
        return database.update("videos", values, "youtubeId = ?", new String[]{String.valueOf(video.getYoutubeId())});
    }
}
