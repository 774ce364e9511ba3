package com.player.media.video.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable item, audio track or video, as the queue, the lists and the player use it.
 * <p>
 * Numeric values (duration in ms, size in bytes, date in epoch ms) are kept as strings, because
 * the callers parse them with Integer.parseInt / Long.parseLong. They therefore always hold a
 * number and default to "0", also for entries built from a bare file or URI.
 * <p>
 * The thumbnail is not parcelled: whole lists of entries travel through intents, whose size is
 * limited.
 */
public class MusicEntry implements Parcelable {

    private long id;
    private String path = "";
    private String title = "";
    private String artist = "";
    private String album = "";
    private long albumId;
    private String duration = "0";
    private String size = "0";
    private String date = "0";
    private String resolution = "";
    private boolean audio = true;
    private Bitmap thumbnail;

    public MusicEntry() {
    }

    protected MusicEntry(Parcel in) {
        id = in.readLong();
        path = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        albumId = in.readLong();
        duration = in.readString();
        size = in.readString();
        date = in.readString();
        resolution = in.readString();
        audio = in.readByte() != 0;
    }

    public static final Creator<MusicEntry> CREATOR = new Creator<MusicEntry>() {
        @Override
        public MusicEntry createFromParcel(Parcel in) {
            return new MusicEntry(in);
        }

        @Override
        public MusicEntry[] newArray(int size) {
            return new MusicEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeLong(albumId);
        dest.writeString(duration);
        dest.writeString(size);
        dest.writeString(date);
        dest.writeString(resolution);
        dest.writeByte((byte) (audio ? 1 : 0));
    }

    /**
     * Keeps a numeric field parseable: null, empty or non-numeric input becomes "0".
     */
    private static String numeric(String value) {
        if (value == null) {
            return "0";
        }
        value = value.trim();
        if (value.length() == 0) {
            return "0";
        }
        try {
            Long.parseLong(value);
            return value;
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist == null ? "" : artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album == null ? "" : album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    /**
     * Duration in milliseconds, as a numeric string ("0" when unknown).
     */
    public String getDuration() {
        return duration;
    }

    /**
     * The same value as {@link #getDuration()}.
     */
    public String getDurationText() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = numeric(duration);
    }

    /**
     * Size in bytes, as a numeric string ("0" when unknown).
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = numeric(size);
    }

    /**
     * Date (added to the library) in epoch milliseconds, as a numeric string ("0" when unknown).
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = numeric(date);
    }

    /**
     * Video resolution such as "1280x720", or "" when unknown.
     */
    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution == null ? "" : resolution;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isAudio() {
        return audio;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    /**
     * The opposite of {@link #isAudio()}.
     */
    public boolean isVideo() {
        return !audio;
    }
}
