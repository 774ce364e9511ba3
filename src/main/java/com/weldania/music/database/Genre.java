/*
 * Plain holder for an id, name, image and number, used as the row object for both the Genres and
 * Artist tables. Fields start at zero and empty strings, so a no-arg instance can be filled column
 * by column through the setters.
 */
package com.weldania.music.database;

public class Genre {
    private int id = 0;
    private String name = "";
    private String image = "";
    private int number = 0;

    public Genre(){
    }

    public Genre(int id, String name, String image, int number){
        this.id = id;
        this.name = name;
        this.image = image;
        this.number = number;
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

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
