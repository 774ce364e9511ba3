/*
 * Plain holder for a track: id, name, image, description, date and url, all strings with getters
 * and setters and no checks.
 */
package com.weldania.music.database;

public class TrackInfo {
    /**
     * There are no initializers, so each field is null until its setter runs; date is kept as text
     * and never parsed here.
     */
    private String id;
    private String name;
    private String image;
    private String description;
    private String date;
    private String url;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
