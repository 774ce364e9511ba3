/*
 * Gives callers playlist storage without touching SQL: each method opens a LocalPlaylistDao on the
 * shared DatabaseManager handle and forwards the call. Inserts and updates drop the DAO's row id
 * or changed-row count, so a write that hits no row goes unreported.
 */
package com.weldania.music.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalPlaylistRepository {
    private Context context;
    public LocalPlaylistRepository(Context context){
        this.context = context;
    }

    /**
     * Also removes the playlist's entries from SongAndPlaylist.
     */
    public void deleteById(int playlistId){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.deleteById(playlistId);
    }

    public void insert(Playlist2 playlist){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.insert(playlist);
    }
    public ArrayList<Playlist2> getUserPlaylists(){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        return dao.getUserPlaylists();
    }

    public ArrayList<Playlist2> getAllPlaylists(){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        return dao.getAllPlaylists();
    }
    public void updateInfo(Playlist2 playlist){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.updateInfo(playlist);
    }

    public void updateImageAndCount(Playlist2 playlist){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.updateImageAndCount(playlist);
    }
    public void updateImage(Playlist2 playlist){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.updateImage(playlist);
    }
    public void updateCount(Playlist2 playlist){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.updateCount(playlist);
    }
    /**
     * Renumbering runs between parkSongs(list, true) and parkSongs(list, false); otherwise a new
     * Id equal to another playlist's old Id would mix their song links.
     */
    public void updateId(Playlist2 playlist){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.updateId(playlist);
    }

    /**
     * The list passed when unparking must hold the same Id_Auto values as when parking.
     */
    public void parkSongs(List<Playlist2> playlists, boolean park){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        dao.parkSongs(playlists, park);
    }

    /**
     * Returns whatever the DAO builds, including an unfilled Playlist2 when no row has this Id.
     */
    public Playlist2 getById(int playlistId){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        return dao.getById(playlistId);
    }

    public boolean existsByName(String playlistName){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        return dao.existsByName(playlistName);
    }
    /**
     * True when the stored playlistId merely contains this text, not only on an exact match.
     */
    public boolean existsByPlaylistId(String playlistId){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        return dao.existsByPlaylistId(playlistId);
    }
    public boolean existsByChannelId(String channelId){
        LocalPlaylistDao dao = new LocalPlaylistDao(DatabaseManager.getDatabase(context));
        return dao.existsByChannelId(channelId);
    }
}
