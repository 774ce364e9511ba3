package com.weldania.music.database;

/**
 * A row of the LocalPlaylist table. Three kinds share it: a playlist made by the user
 * (playlistId and channelId both ""), a saved YouTube playlist (playlistId set) and a saved
 * channel (channelId set).
 *
 * autoId is the row key (Id_Auto) that SQLite assigns; id (Id) is the number set by the app, which
 * SongAndPlaylist.playlistId refers to and which orders the list. Strings start as "" and numbers
 * as 0, never null.
 */
public class Playlist2 {
    private int autoId = 0;
    private int id = 0;
    private String name = "";
    private String image = "";
    private String playlistId = "";
    private int countVideo = 0;
    private String channelId = "";

    public Playlist2() {
    }

    public Playlist2(int id, String name, String image, String playlistId, int countVideo, String channelId) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.playlistId = playlistId;
        this.countVideo = countVideo;
        this.channelId = channelId;
    }

    public Playlist2(int autoId, int id, String name, String image, String playlistId, int countVideo, String channelId) {
        this(id, name, image, playlistId, countVideo, channelId);
        this.autoId = autoId;
    }

    public int getAutoId() {
        return autoId;
    }

    public void setAutoId(int autoId) {
        this.autoId = autoId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    /** Number of videos in the playlist (countVideo column). */
    public int getCountVideo() {
        return countVideo;
    }

    public void setCountVideo(int countVideo) {
        this.countVideo = countVideo;
    }

    /** Same value as {@link #getCountVideo()}. */
    public int getVideoCount() {
        return countVideo;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
