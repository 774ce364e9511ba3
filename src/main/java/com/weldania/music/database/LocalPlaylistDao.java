/*
 * Keeps local playlists in a LocalPlaylist table and, through deleteById and parkSongs, also edits
 * their song links in SongAndPlaylist. Each row has an Id_Auto key that SQLite assigns and a
 * separate Id column that callers use to name a playlist. Updates match rows by Id, except
 * updateId, which matches by Id_Auto because it rewrites Id itself. The list reads and getById map
 * columns by position into Playlist2 and swallow failures, giving an empty list or an unfilled
 * Playlist2.
 */
package com.weldania.music.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LocalPlaylistDao {

    private final SQLiteDatabase database;

    public LocalPlaylistDao(SQLiteDatabase database){
        this.database = database;
    }

    public static void createTable(SQLiteDatabase database){
        // Id has no uniqueness constraint, so several rows can share one, and each update by Id
        // then changes all of them.
        String query = "Create Table LocalPlaylist(Id_Auto INTEGER PRIMARY KEY AUTOINCREMENT,Id integer,Name text,Image text,playlistId text,countVideo integer,channelId text)";
        database.execSQL(query);
    }

    public void deleteById(int playlistId){
        try{
            // Both deletes match the same number, removing the playlist along with its song links;
            // if the first throws, the exception is swallowed and the links stay.
            database.delete("LocalPlaylist", "Id = " + playlistId, null);
            database.delete("SongAndPlaylist", "playlistId = " + playlistId, null);
        }
        catch (Exception ex){

        }
    }

    public long insert(Playlist2 playlist){
        ContentValues values = new ContentValues();
        // Id_Auto is left out, so SQLite assigns the next value.
        values.put("Id", playlist.getId());
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("playlistId", playlist.getPlaylistId());
        values.put("countVideo", playlist.getCountVideo());
        values.put("channelId", playlist.getChannelId());
        return database.insertWithOnConflict("LocalPlaylist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<Playlist2> getUserPlaylists(){
        ArrayList<Playlist2> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Same mapping and highest-Id-first order as getAllPlaylists, narrowed by the WHERE
            // clause on playlistId and channelId.
            String query = "SELECT * FROM LocalPlaylist WHERE playlistId = \"\" AND channelId= \"\" ORDER BY Id DESC";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Playlist2 item = new Playlist2();
                    // Indexes 0 to 6 follow the createTable order: Id_Auto, Id, Name, Image,
                    // playlistId, countVideo, channelId.
                    item.setAutoId(cursor.getInt(0));
                    item.setId(cursor.getInt(1));
                    item.setName(cursor.getString(2));
                    item.setImage(cursor.getString(3));
                    item.setPlaylistId(cursor.getString(4));
                    item.setCountVideo(cursor.getInt(5));
                    item.setChannelId(cursor.getString(6));
                    result.add(item);
                } while (cursor.moveToNext());
            }

        } catch (Exception ignored) {
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public ArrayList<Playlist2> getAllPlaylists(){
        ArrayList<Playlist2> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM LocalPlaylist ORDER BY Id DESC";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Playlist2 item = new Playlist2();
                    item.setAutoId(cursor.getInt(0));
                    item.setId(cursor.getInt(1));
                    item.setName(cursor.getString(2));
                    item.setImage(cursor.getString(3));
                    item.setPlaylistId(cursor.getString(4));
                    item.setCountVideo(cursor.getInt(5));
                    item.setChannelId(cursor.getString(6));
                    result.add(item);
                } while (cursor.moveToNext());
            }

        } catch (Exception ignored) {
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Rewrites Name, Image and countVideo of the rows with this Id, leaving Id, playlistId and
     * channelId alone; returns the number of rows changed, 0 when no Id matches.
     */
    public int updateInfo(Playlist2 playlist){
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCountVideo());
        return database.update("LocalPlaylist", values, "Id = ?", new String[] { String.valueOf(playlist.getId()) });
    }
    public int updateImageAndCount(Playlist2 playlist){
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCountVideo());
        return database.update("LocalPlaylist", values, "Id = ?", new String[] { String.valueOf(playlist.getId()) });
    }
    public int updateImage(Playlist2 playlist){
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());
        return database.update("LocalPlaylist", values, "Id = ?", new String[] { String.valueOf(playlist.getId()) });
    }

    public int updateCount(Playlist2 playlist){
        ContentValues values = new ContentValues();
        values.put("countVideo", playlist.getCountVideo());
        return database.update("LocalPlaylist", values, "Id = ?", new String[] { String.valueOf(playlist.getId()) });
    }
    /**
     * Matched by Id_Auto so the row can still be found while its Id column is being replaced.
     */
    public int updateId(Playlist2 playlist){
        ContentValues values = new ContentValues();
        values.put("Id", playlist.getId());
        return database.update("LocalPlaylist", values, "Id_Auto = ?", new String[] { String.valueOf(playlist.getAutoId()) });
    }

    /**
     * Moves the song links of these playlists from their Id to a parking number, -Id_Auto (an Id
     * is never negative), or back. Parked while updateId renumbers them one by one, each
     * playlist keeps its own songs.
     */
    public void parkSongs(List<Playlist2> playlists, boolean park){
        for (Playlist2 playlist : playlists) {
            // Example: a playlist with Id_Auto 7 and Id 3 has its links moved from 3 to -7 when
            // parking, and from -7 to its current Id when unparking, so the list passed for
            // unparking must already carry the new Ids.
            int parked = -playlist.getAutoId();
            database.execSQL("UPDATE SongAndPlaylist SET playlistId = ? WHERE playlistId = ?",
                    new Object[] { park ? parked : playlist.getId(), park ? playlist.getId() : parked });
        }
    }

    public Playlist2 getById(int playlistId){
        Playlist2 playlist = new Playlist2();
        Cursor cursor = null;
        try{
            String query = "SELECT * FROM LocalPlaylist where Id = " + playlistId;
            cursor = database.rawQuery(query, null);
            // When no row has this Id, the Playlist2 built on the first line is returned; when
            // several do, only the first is read.
            if (cursor.moveToFirst()) {
                playlist = new Playlist2(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getInt(5),
                        cursor.getString(6));
                cursor.close();
            }

        }
        catch (Exception ignored){

        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return playlist;
    }

    public boolean existsByName(String playlistName){
        Playlist2 playlist = new Playlist2();
        String query = "SELECT Name FROM LocalPlaylist where Name = ?";
        // The name is bound as an argument; String.valueOf turns a null name into the text null.
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(playlistName) });
        try {
            if (cursor.moveToFirst()) {
                playlist = new Playlist2();
                playlist.setName(cursor.getString(0));
            }
        }
        finally {
            cursor.close();
        }
        // A found row holds a Name equal to the argument, since = compares exactly, so any match
        // gives true.
        return playlist.getName().equals(playlistName);
    }

    public boolean existsByPlaylistId(String playlistId){
        String query = "SELECT Name FROM LocalPlaylist where playlistId like ?";
        // LIKE with % on both sides matches the id anywhere inside the stored value, ignoring
        // ASCII case, and any % or _ in the argument acts as a wildcard; for example abc matches
        // xABCy.
        Cursor cursor = database.rawQuery(query, new String[] { "%" + playlistId + "%" });
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null)
            cursor.close();
        return count > 0;
    }
    public boolean existsByChannelId(String channelId){
        String query = "SELECT Name FROM LocalPlaylist where channelId like ?";
        Cursor cursor = database.rawQuery(query, new String[] { "%" + channelId + "%" });
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null)
            cursor.close();
        return count > 0;
    }
}
