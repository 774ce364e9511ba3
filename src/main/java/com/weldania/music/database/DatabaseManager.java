/*
 * Holds one process-wide SQLiteDatabase that the repositories borrow, opening it through a private
 * SQLiteOpenHelper on first use or after it has been closed. beginTransaction and
 * commitTransaction act on that same static handle, so they only take effect once getDatabase has
 * opened it.
 */
package com.weldania.music.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {
    private static SQLiteDatabase database;
    private static SQLiteOpenHelper helper;
    public static synchronized SQLiteDatabase getDatabase(Context ctx){
        // synchronized keeps two threads from building separate helpers; if opening fails, the
        // error is printed and the previous handle, possibly null, is returned.
        if (database == null || !database.isOpen()){
            try{
                helper = new DatabaseHelper(ctx);
                database = helper.getWritableDatabase();
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return database;
    }

    public static void beginTransaction(){
        if(database != null && database.isOpen()){
            database.beginTransaction();
        }
    }
    public static void commitTransaction(){
        if(database != null && database.isOpen()){
            // Marking success before endTransaction is what makes SQLite commit rather than roll
            // back.
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, "PlayerTubeDB", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created, making the five tables listed
            // here in one pass.
            GenreDao.createTable(db);
            ArtistDao.createTable(db);
            LocalPlaylistDao.createTable(db);
            SongAndPlaylistDao.createTable(db);
            VideoDao.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
