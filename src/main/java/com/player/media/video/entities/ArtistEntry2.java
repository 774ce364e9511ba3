package com.player.media.video.entities;

/**
 * A plain (id, name) row of the media store. The Genres tab uses it for genres.
 */
public class ArtistEntry2 {

    private long id;
    private String name;

    public ArtistEntry2() {
        this(0, "");
    }

    public ArtistEntry2(long id, String name) {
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
