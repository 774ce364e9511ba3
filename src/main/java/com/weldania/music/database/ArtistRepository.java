/*
 * Each method builds an ArtistDao on the shared DatabaseManager handle and passes the call
 * through.
 */
package com.weldania.music.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ArtistRepository {
    private Context context;
    public ArtistRepository(Context context){
        this.context = context;
    }

    public void insertAll(List<Genre> genres){
        ArtistDao dao = new ArtistDao(DatabaseManager.getDatabase(context));
        // getDatabase must run first, because the transaction starts on whatever handle
        // DatabaseManager holds at that moment; the loop's inserts then commit as one unit.
        DatabaseManager.beginTransaction();
        for(int i=0;i<genres.size();i++){
            dao.insert(genres.get(i));
        }
        DatabaseManager.commitTransaction();
    }
    public ArrayList<Genre> getAll(){
        ArtistDao dao = new ArtistDao(DatabaseManager.getDatabase(context));
        return dao.getArtists();
    }
    public boolean hasArtists(){
        ArtistDao dao = new ArtistDao(DatabaseManager.getDatabase(context));
        return dao.hasArtists();
    }
}
