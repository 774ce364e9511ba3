/*
 * Stores artist rows in an Artist table shaped like the Genres table, reusing Genre as the row
 * object. createTable runs once, when the database file is first built; afterwards a DAO wraps an
 * open SQLiteDatabase handle, insert writes one Genre as a row, getArtists reads the rows back as
 * Genre objects and hasArtists reports whether any row exists.
 */
package com.weldania.music.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ArtistDao {

    private final SQLiteDatabase database;

    public ArtistDao(SQLiteDatabase database){
        this.database = database;
    }

    public static void createTable(SQLiteDatabase database){
        String query = "Create Table Artist(id integer primary key,name text,image text,number integer)";
        database.execSQL(query);
    }

    public long insert(Genre genre){
        ContentValues values = new ContentValues();
        values.put("id", genre.getId());
        values.put("name", genre.getName());
        values.put("image", genre.getImage());
        values.put("number", genre.getNumber());
        // With CONFLICT_IGNORE an id already present keeps its old row, and the call returns -1
        // instead of a row id.
        return database.insertWithOnConflict("Artist", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<Genre> getArtists(){
        ArrayList<Genre> result = new ArrayList<>();
        Cursor cursor = null;
        try{
            String query = "SELECT * FROM Artist";
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    Genre item = new Genre();
                    // Columns are read by position, which works because SELECT * returns them in
                    // the order createTable declares: id, name, image, number.
                    item.setId(cursor.getInt(0));
                    item.setName(cursor.getString(1));
                    item.setImage(cursor.getString(2));
                    item.setNumber(cursor.getInt(3));
                    result.add(item);
                } while (cursor.moveToNext());
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    public boolean hasArtists(){
        Cursor cursor = null;
        try{
            String query = "SELECT id FROM Artist";
            cursor = database.rawQuery(query, null);
            // Returning inside try still runs the finally block, so the cursor is closed on this
            // path as well.
            if (cursor.getCount() > 0) {
                return true;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }
}
