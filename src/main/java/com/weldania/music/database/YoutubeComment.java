/*
 * Plain holder for one comment's id, author name, title, text and published date, all kept as
 * strings.
 */
package com.weldania.music.database;

public class YoutubeComment {
    private String id;
    private String userName;
    private String title;
    private String comment;
    private String publishedDate;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPublishedDate() {
        return publishedDate;
    }

    public void setPublishedDate(String publishedDate) {
        this.publishedDate = publishedDate;
    }

    @Override
    public String toString() {
        // Prints userName, title, comment and publishedDate but not id; a field never set prints
        // as null through string concatenation.
        return "YoutubeComment [userName=" + userName + ", title=" + title + ", comment="
                + comment + ", publishedDate=" + publishedDate + "]";
    }

    public void setId(String id){
        this.id = id;
    }
}
