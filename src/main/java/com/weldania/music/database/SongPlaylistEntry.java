/*
 * Read-only pairing of a playlist number and a song id, matching one SongAndPlaylist row; the
 * no-arg form holds zero and an empty id.
 */
package com.weldania.music.database;

public class SongPlaylistEntry {
    private int playlistId = 0;
    private String songId = "";

    public SongPlaylistEntry(){}

    public SongPlaylistEntry(int playlistId, String songId){
        this.playlistId = playlistId;
        this.songId = songId;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public String getSongId() {
        return songId;
    }

}
