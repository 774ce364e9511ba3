package com.player.media.video.entities;

/**
 * A MediaStore playlist (MediaStore.Audio.Playlists row).
 */
public class PlaylistEntry {

    private long id;
    private String name;

    public PlaylistEntry() {
        this(0, "");
    }

    public PlaylistEntry(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
