/*
 * Manages the SongAndPlaylist link table, where each row ties a playlist number to a song id. The
 * table has no key, so insertIfAbsent keeps duplicate pairs out instead of a constraint doing it;
 * delete and exists both match on the full pair.
 */
package com.weldania.music.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SongAndPlaylistDao {

    private final SQLiteDatabase database;

    public SongAndPlaylistDao(SQLiteDatabase database){
        this.database = database;
    }

    public static void createTable(SQLiteDatabase database){
        String query = "Create Table SongAndPlaylist(playlistId integer,songId text)";
        database.execSQL(query);
    }

    public void insertIfAbsent(SongPlaylistEntry entry){
        // A single statement both checks and inserts, so adding the pair (3, abc) twice leaves one
        // row.
        String query = "INSERT INTO SongAndPlaylist SELECT ?, ? WHERE NOT EXISTS(SELECT * FROM SongAndPlaylist WHERE playlistId = ? AND songId = ?)";
        String songId = String.valueOf(entry.getSongId());
        database.execSQL(query, new Object[] { entry.getPlaylistId(), songId, entry.getPlaylistId(), songId });
    }

    public void delete(SongPlaylistEntry entry){
        try{
            // Removes every row with this pair; a failure is swallowed.
            database.delete("SongAndPlaylist", "playlistId = ? AND songId = ?", new String[] { String.valueOf(entry.getPlaylistId()), String.valueOf(entry.getSongId()) });
        }
        catch (Exception ignored){
        }
    }

    public boolean exists(int playlistId, String songId){
        SongPlaylistEntry item = new SongPlaylistEntry();
        String query = "SELECT * FROM SongAndPlaylist WHERE playlistId = ? AND songId = ?";
        Cursor cursor = database.rawQuery(query, new String[] { String.valueOf(playlistId), String.valueOf(songId) });
        try {
            if (cursor.moveToFirst()) {
                item = new SongPlaylistEntry(cursor.getInt(0), cursor.getString(1));
            }
        }
        finally {
            cursor.close();
        }
        // With no matching row, the comparison runs against the entry's default values.
        return item.getPlaylistId() == playlistId && item.getSongId().equals(songId);
    }

}
