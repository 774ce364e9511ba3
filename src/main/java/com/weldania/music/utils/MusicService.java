package com.weldania.music.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.weldania.music.VideoEntry;
import com.weldania.music.database.Genre;
import com.weldania.music.helper.MusicHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the app's own music catalogue (not an Android Service): the genres and artists of the
 * drawer and the songs of each of them, as JSON over HTTP. Every call blocks, so run it off the UI
 * thread; on any failure it returns an empty list.
 *
 * Address: the base URL is the service setting (AppPreferences.getServiceUrl). While that is
 * unset it is {@link #DEFAULT_URL}, a placeholder: the code names no address of the real catalogue.
 *
 * Requests and answers (base ends with "/"):
 * <pre>
 * GET {base}genres                      -> [ {"id":16, "name":"Pop", "image":"http://...", "number":120}, ... ]
 * GET {base}artists                     -> same shape (the drawer's "Artists" group)
 * GET {base}songs?category=16&page=1    -> {"songs":[ {"videoId":"YouTube id", "title":"...", "artist":"...",
 *                                            "thumbnail":"http://...", "duration":215, "views":12345}, ... ],
 *                                           "more":true}
 * </pre>
 * A list may also come as {"items":[...]} or {"data":[...]}, and songs as a bare array (then a
 * full page of {@link #PAGE_SIZE} means there may be more). Pages count from 1. "youtubeId" is
 * accepted for "videoId"; a song without a thumbnail gets YouTube's standard one.
 */
public class MusicService {

	private static final String TAG = "MusicService";

	/** Placeholder for the real catalogue's base URL, which the code does not name (.invalid never resolves). */
	public static final String DEFAULT_URL = "http://music-catalogue.invalid/music/api/";

	/** Songs per page the server is expected to send. */
	public static final int PAGE_SIZE = 20;

	/**
	 * The genres of the catalogue, for the drawer's "Genres" group.
	 */
	public static ArrayList<Genre> getGenres(Context context) {
		return readGroups(context, "genres");
	}

	/**
	 * The artists of the catalogue, for the drawer's "Artists" group.
	 */
	public static ArrayList<Genre> getArtists(Context context) {
		return readGroups(context, "artists");
	}

	/**
	 * One page (from 1) of the songs of a genre or artist. Also records in AppPreferences whether
	 * a further page exists (available 0) or not (1), which VideoListFragment2 reads to page on.
	 * Each song is checked for a downloaded copy (MusicHelper.checkLocalVideo).
	 */
	public static ArrayList<VideoEntry> getSongs(Context context, int categoryId, int page) {
		ArrayList<VideoEntry> songs = new ArrayList<VideoEntry>();
		AppPreferences preferences = new AppPreferences(context);
		boolean more = false;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("category", String.valueOf(categoryId)));
			params.add(new BasicNameValuePair("page", String.valueOf(page)));
			String body = HttpHelper.httpGet(getBaseUrl(context) + "songs", params);
			if (!TextUtils.isEmpty(body)) {
				JSONArray items;
				Object json = new JSONTokener(body).nextValue();
				if (json instanceof JSONObject) {
					JSONObject object = (JSONObject) json;
					items = listOf(object, "songs");
					more = object.optBoolean("more", false);
				} else {
					items = (JSONArray) json;
					more = items.length() >= PAGE_SIZE;
				}
				for (int i = 0; items != null && i < items.length(); i++) {
					JSONObject item = items.optJSONObject(i);
					if (item == null) {
						continue;
					}
					String videoId = item.optString("videoId", item.optString("youtubeId", ""));
					if (TextUtils.isEmpty(videoId)) {
						continue;
					}
					VideoEntry entry = new VideoEntry();
					entry.setVideoId(videoId);
					entry.setTitle(item.optString("title", ""));
					entry.setChannelTitle(item.optString("artist", ""));
					String thumbnail = item.optString("thumbnail", "");
					if (TextUtils.isEmpty(thumbnail)) {
						thumbnail = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
					}
					entry.setThumbnailUrl(thumbnail);
					entry.setDuration(item.optInt("duration", 0));
					entry.setViewCount(item.optLong("views", 0));
					MusicHelper.checkLocalVideo(entry);
					songs.add(entry);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "songs of " + categoryId + " page " + page + ": " + e);
		}
		preferences.setAvailable(more ? 0 : 1);
		return songs;
	}

	/**
	 * The catalogue's base URL, always ending with "/".
	 */
	static String getBaseUrl(Context context) {
		String base = new AppPreferences(context).getServiceUrl(DEFAULT_URL);
		return base.endsWith("/") ? base : base + "/";
	}

	private static ArrayList<Genre> readGroups(Context context, String path) {
		ArrayList<Genre> groups = new ArrayList<Genre>();
		try {
			String body = HttpHelper.fetchText(getBaseUrl(context) + path);
			if (TextUtils.isEmpty(body)) {
				return groups;
			}
			Object json = new JSONTokener(body).nextValue();
			JSONArray items = json instanceof JSONObject ? listOf((JSONObject) json, path) : (JSONArray) json;
			for (int i = 0; items != null && i < items.length(); i++) {
				JSONObject item = items.optJSONObject(i);
				if (item == null || !item.has("id")) {
					continue;
				}
				groups.add(new Genre(item.optInt("id"), item.optString("name", ""),
						item.optString("image", ""), item.optInt("number", 0)));
			}
		} catch (Exception e) {
			Log.w(TAG, path + ": " + e);
		}
		return groups;
	}

	/**
	 * The list of an object answer: under key, "items" or "data".
	 */
	private static JSONArray listOf(JSONObject object, String key) {
		JSONArray list = object.optJSONArray(key);
		if (list == null) {
			list = object.optJSONArray("items");
		}
		if (list == null) {
			list = object.optJSONArray("data");
		}
		return list;
	}
}
