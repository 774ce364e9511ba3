package com.player.media.video.entities;

/**
 * A MediaStore album: its id (used for the album art URI and for the album's tracks) and its
 * name.
 */
public class Album {

    private long id;
    private String name;

    public Album() {
        this(0, "");
    }

    public Album(long id, String name) {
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
