/*
 * Plain holder for a video: string id, title, thumbnail, channel and description, an int count,
 * and long position and duration.
 */
package com.weldania.music.database;

public class VideoInfo {
    /**
     * Each field starts as an empty string or zero, so getters on a fresh object return no nulls.
     */
    private String id = "";
    private String title = "";
    private String thumbnail = "";
    private String channel = "";
    private int count = 0;
    private String description = "";
    /**
     * position and duration are long while count is int, so these two can hold values beyond the
     * int range.
     */
    private long position = 0;
    private long duration = 0;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public void setPosition(long position){
        this.position = position;
    }
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
