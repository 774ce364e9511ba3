package com.player.media.video.entities;

/**
 * A MediaStore artist with the number of tracks the store lists for it.
 */
public class ArtistEntry {

    private long id;
    private String name;
    private int trackCount;

    public ArtistEntry() {
        this(0, "", 0);
    }

    public ArtistEntry(long id, String name, int trackCount) {
        this.id = id;
        this.name = name;
        this.trackCount = trackCount;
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

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }
}
