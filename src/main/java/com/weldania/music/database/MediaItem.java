/*
 * Plain holder for one playable item: string id, title, image and url, an int duration, a file
 * path and a downloaded flag, with no logic beyond getters and setters.
 */
package com.weldania.music.database;

public class MediaItem {
    /**
     * Fields start as empty strings, zero and false, so a fresh item has no null fields until a
     * setter stores one.
     */
    private String id = "";
    private String title = "";
    private String image = "";
    private String url = "";
    private int duration = 0;
    private String filePath = "";
    private boolean downloaded = false;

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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFilePath(String filePath){
        this.filePath = filePath;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
