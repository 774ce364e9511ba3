/*
 * Gives callers a Context-based entry point to the video table. Each method gets a database from
 * DatabaseManager, wraps it in a fresh VideoDao and forwards its arguments unchanged. No state is
 * kept between calls except the Context. The void save and update methods drop the DAO's return
 * value, so an ignored duplicate insert or an update matching no row passes without any signal.
 */
package com.weldania.music.database;

import android.content.Context;

import com.weldania.music.VideoEntry;

import java.util.ArrayList;

/**
 * Opens the database for each call and delegates to VideoDao.
 */
public class VideoRepository {

    /**
     * Only used to obtain the database on each call.
     */
    private Context context;

    public VideoRepository(Context context) {
        this.context = context;
    }

    /**
     * An already stored youtubeId is left unchanged; use updateHistory, updateLinkAndSave or
     * updateFavorite to change it.
     */
    public void saveVideo(VideoEntry video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        videoDao.insertVideo(video);
    }

    public ArrayList<VideoEntry> getFavorites() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.getFavorites();
    }

    public ArrayList<VideoEntry> getHistory() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.getHistory();
    }

    /**
     * Returns the same result as getHistory, through the same DAO call.
     */
    public ArrayList<VideoEntry> getHistoryVideos() {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.getHistory();
    }

    /**
     * Substring match, so a partial id also counts as present.
     */
    public boolean hasVideo(String youtubeId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.existsVideo(youtubeId);
    }

    public boolean isFavorite(String youtubeId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.isFavorite(youtubeId);
    }

    public boolean isSaved(String youtubeId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.isSaved(youtubeId);
    }

    /**
     * Never null; an unmatched id yields an entry with default fields.
     */
    public VideoEntry getVideoByYoutubeId(String youtubeId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.getVideoByYoutubeId(youtubeId);
    }

    public ArrayList<VideoEntry> getPlaylistVideos(int playlistId) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        return videoDao.getPlaylistVideos(playlistId);
    }


    /**
     * Writes isSave as well as history, so pass an entry holding its current isSave.
     */
    public void updateHistory(VideoEntry videoEntry) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        videoDao.updateHistory(videoEntry);
    }

    public void updateLinkAndSave(VideoEntry video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        videoDao.updateLinkAndSave(video);
    }

    public void updateFavorite(VideoEntry video) {
        VideoDao videoDao = new VideoDao(DatabaseManager.getDatabase(context));
        videoDao.updateFavorite(video);
    }
}
