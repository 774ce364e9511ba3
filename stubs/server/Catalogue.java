/*
 * Stand-in data of StandInServer (the YouTube Data API v3, the suggestion service and the music
 * catalogue, none of which can be reached here): the videos, channels, playlists, comments,
 * categories, genres and artists of data.json, and the operations that filter, order and page them
 * into the answers those services give.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import server.StandInServer.ApiError;

class Catalogue {

	/** Songs per page of the catalogue. */
	static final int SONG_PAGE = 20;

	static class Channel {
		String id, title, description, publishedAt;
		long subscribers;
		boolean closed;
		List<Video> videos = new ArrayList<Video>();
	}

	static class Video {
		String id, title, description, publishedAt, duration, category;
		long views, likes, dislikes;
		boolean dislikesHidden;
		int genre;
		Channel channel;
	}

	static class Playlist {
		String id, title, description, publishedAt;
		Channel channel;
		List<Video> videos = new ArrayList<Video>();
	}

	static class Comment {
		String id, author, text, publishedAt;
		long likes;
		Video video;
	}

	/** A genre or an artist of the catalogue: one id space for both. */
	static class Group {
		int id;
		String name;
		List<Video> songs = new ArrayList<Video>();
	}

	private final Map<String, String> categories = new LinkedHashMap<String, String>();
	final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
	final Map<String, Video> videos = new LinkedHashMap<String, Video>();
	final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
	final List<Comment> comments = new ArrayList<Comment>();
	private final List<Group> genres = new ArrayList<Group>();
	private final List<Group> artists = new ArrayList<Group>();
	/** The one account of Account (data.json's "account"). */
	JsonObject account;

	static Catalogue load() {
		try {
			Reader in = new InputStreamReader(Catalogue.class.getResourceAsStream("data.json"), "UTF-8");
			try {
				return new Catalogue(new JsonParser().parse(in).getAsJsonObject());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new IllegalStateException("stand-in data: " + e, e);
		}
	}

	private Catalogue(JsonObject json) {
		for (Map.Entry<String, JsonElement> c : json.getAsJsonObject("categories").entrySet())
			categories.put(c.getKey(), c.getValue().getAsString());
		for (JsonElement e : json.getAsJsonArray("channels")) {
			JsonObject o = e.getAsJsonObject();
			Channel c = new Channel();
			c.id = text(o, "id");
			c.title = text(o, "title");
			c.description = text(o, "description");
			c.publishedAt = text(o, "publishedAt");
			c.subscribers = o.get("subscribers").getAsLong();
			c.closed = o.has("closed");
			channels.put(c.id, c);
		}
		for (JsonElement e : json.getAsJsonArray("videos")) {
			JsonObject o = e.getAsJsonObject();
			Video v = new Video();
			v.id = text(o, "id");
			v.title = text(o, "title");
			v.description = text(o, "description");
			v.publishedAt = text(o, "publishedAt");
			v.duration = text(o, "duration");
			v.category = text(o, "category");
			v.views = o.get("views").getAsLong();
			v.likes = o.get("likes").getAsLong();
			v.dislikesHidden = !o.has("dislikes");
			v.dislikes = v.dislikesHidden ? 0 : o.get("dislikes").getAsLong();
			v.genre = o.get("genre").getAsInt();
			v.channel = channels.get(text(o, "channel"));
			v.channel.videos.add(v);
			videos.put(v.id, v);
		}
		for (Channel c : channels.values())
			sort(c.videos, "date");
		for (JsonElement e : json.getAsJsonArray("playlists")) {
			JsonObject o = e.getAsJsonObject();
			Playlist p = new Playlist();
			p.id = text(o, "id");
			p.title = text(o, "title");
			p.description = text(o, "description");
			p.publishedAt = text(o, "publishedAt");
			p.channel = channels.get(text(o, "channel"));
			for (JsonElement id : o.getAsJsonArray("videos"))
				p.videos.add(videos.get(id.getAsString()));
			playlists.put(p.id, p);
		}
		for (JsonElement e : json.getAsJsonArray("comments")) {
			JsonObject o = e.getAsJsonObject();
			Comment c = new Comment();
			c.id = "Ugz" + comments.size() + "AaABAg";
			c.video = videos.get(text(o, "video"));
			c.author = text(o, "author");
			c.text = text(o, "text");
			c.publishedAt = text(o, "publishedAt");
			c.likes = o.get("likes").getAsLong();
			comments.add(c);
		}
		for (JsonElement e : json.getAsJsonArray("genres")) {
			Group g = group(e.getAsJsonObject());
			for (Video v : videos.values())
				if (v.genre == g.id)
					g.songs.add(v);
			genres.add(g);
		}
		for (JsonElement e : json.getAsJsonArray("artists")) {
			Group a = group(e.getAsJsonObject());
			a.songs.addAll(channels.get(text(e.getAsJsonObject(), "channel")).videos);
			artists.add(a);
		}
		account = json.getAsJsonObject("account");
		for (Group g : genres)
			sort(g.songs, "viewCount");
		for (Group a : artists)
			sort(a.songs, "viewCount");
	}

	private static Group group(JsonObject o) {
		Group g = new Group();
		g.id = o.get("id").getAsInt();
		g.name = text(o, "name");
		return g;
	}

	static String text(JsonObject o, String key) {
		return o.get(key).getAsString();
	}

	// ---- YouTube Data API v3 ----

	/** search.list: q, type, order, channelId, relatedToVideoId, maxResults, pageToken. */
	JsonObject search(Map<String, String> q) {
		Set<String> parts = parts(q, "id", "snippet");
		String[] terms = terms(q.get("q"));
		Set<String> types = new HashSet<String>(Arrays.asList(value(q, "type", "video,channel,playlist").split(",")));
		String order = value(q, "order", "relevance");
		String channelId = q.get("channelId");
		Video related = null;
		if (q.containsKey("relatedToVideoId")) {
			related = videos.get(q.get("relatedToVideoId"));
			if (!types.equals(Collections.singleton("video")))
				throw new ApiError(400, "invalidSearchFilter", "relatedToVideoId needs type=video");
			if (related == null)
				throw new ApiError(404, "videoNotFound", "The video identified by relatedToVideoId was not found");
		}
		List<Hit> hits = new ArrayList<Hit>();
		if (types.contains("video"))
			for (Video v : videos.values()) {
				int score = score(terms, v.title, v.description, v.channel.title);
				if (related != null && score >= 0)
					score = v == related ? -1 : relatedness(related, v);
				if (score >= 0 && (channelId == null || channelId.equals(v.channel.id)))
					hits.add(new Hit(score, v.publishedAt, v.views, v.title, searchResult(v, parts)));
			}
		if (types.contains("channel"))
			for (Channel c : channels.values()) {
				int score = score(terms, c.title, c.description, c.title);
				if (score >= 0 && (channelId == null || channelId.equals(c.id)))
					hits.add(new Hit(score, c.publishedAt, views(c), c.title, searchResult(c, parts)));
			}
		if (types.contains("playlist"))
			for (Playlist p : playlists.values()) {
				int score = score(terms, p.title, p.description, p.channel.title);
				if (score >= 0 && (channelId == null || channelId.equals(p.channel.id)))
					hits.add(new Hit(score, p.publishedAt, 0, p.title, searchResult(p, parts)));
			}
		Collections.sort(hits, Hit.order(order));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Hit h : hits)
			items.add(h.item);
		return page("youtube#searchListResponse", items, q, 5, 50);
	}

	/** videos.list by id (a comma list; empty entries are skipped). */
	JsonObject videos(Map<String, String> q) {
		Set<String> parts = parts(q, "id", "snippet", "contentDetails", "statistics", "status");
		needsOne(q, "id", "chart");
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (q.containsKey("id")) {
			for (String id : ids(q))
				if (videos.containsKey(id))
					items.add(video(videos.get(id), parts));
			return all("youtube#videoListResponse", items);
		}
		// The chart's value and regionCode are ignored, so every video comes back, most viewed
		// first; the API accepts only chart=mostPopular and answers per region.
		List<Video> popular = new ArrayList<Video>(videos.values());
		sort(popular, "viewCount");
		for (Video v : popular)
			items.add(video(v, parts));
		return page("youtube#videoListResponse", items, q, 5, 50);
	}

	/** channels.list by id; a closed channel (data.json's "closed"), still found by search, is left out. */
	JsonObject channels(Map<String, String> q) {
		Set<String> parts = parts(q, "id", "snippet", "contentDetails", "statistics");
		needsOne(q, "id", "forUsername");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (String id : ids(q))
			if (channels.containsKey(id) && !channels.get(id).closed)
				items.add(channel(channels.get(id), parts));
		// Matches the channel's title, case-insensitively; the API's forUsername matches a
		// channel's legacy YouTube username, not its title.
		for (Channel c : channels.values())
			if (c.title.equalsIgnoreCase(value(q, "forUsername", "")))
				items.add(channel(c, parts));
		return all("youtube#channelListResponse", items);
	}

	/** playlists.list by id or by channelId (paged). */
	JsonObject playlists(Map<String, String> q) {
		Set<String> parts = parts(q, "id", "snippet", "contentDetails", "status");
		needsOne(q, "id", "channelId");
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (q.containsKey("id")) {
			for (String id : ids(q)) {
				Playlist p = playlist(id);
				if (p != null)
					items.add(playlist(p, parts));
			}
			return all("youtube#playlistListResponse", items);
		}
		for (Playlist p : playlists.values())
			if (p.channel.id.equals(q.get("channelId")))
				items.add(playlist(p, parts));
		return page("youtube#playlistListResponse", items, q, 5, 50);
	}

	/** playlistItems.list by playlistId (a channel's "UU…" uploads too), optionally of one videoId. */
	JsonObject playlistItems(Map<String, String> q) {
		Set<String> parts = parts(q, "id", "snippet", "contentDetails", "status");
		needsOne(q, "playlistId", "id");
		Playlist p = playlist(value(q, "playlistId", ""));
		if (p == null)
			throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (int i = 0; i < p.videos.size(); i++)
			if (!q.containsKey("videoId") || p.videos.get(i).id.equals(q.get("videoId")))
				items.add(playlistItem(p, i, parts));
		return page("youtube#playlistItemListResponse", items, q, 5, 50);
	}

	/** commentThreads.list by videoId: order time (newest first) or relevance, searchTerms. */
	JsonObject commentThreads(Map<String, String> q) {
		Set<String> parts = parts(q, "id", "snippet", "replies");
		needsOne(q, "videoId", "allThreadsRelatedToChannelId", "id");
		List<Comment> found = new ArrayList<Comment>();
		Set<String> ids = new HashSet<String>(ids(q));
		String terms = value(q, "searchTerms", "").toLowerCase(Locale.ROOT);
		for (Comment c : comments)
			if ((c.video.id.equals(q.get("videoId")) || c.video.channel.id.equals(q.get("allThreadsRelatedToChannelId"))
					|| ids.contains(c.id)) && c.text.toLowerCase(Locale.ROOT).contains(terms))
				found.add(c);
		final boolean relevance = "relevance".equals(q.get("order"));
		Collections.sort(found, new Comparator<Comment>() {
			@Override
			public int compare(Comment a, Comment b) {
				return relevance && a.likes != b.likes ? Long.compare(b.likes, a.likes)
						: b.publishedAt.compareTo(a.publishedAt);
			}
		});
		boolean html = !"plainText".equals(q.get("textFormat"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Comment c : found)
			items.add(commentThread(c, parts, html));
		return page("youtube#commentThreadListResponse", items, q, 20, 100);
	}

	/** videoCategories.list by id, or all of them for a regionCode. */
	JsonObject videoCategories(Map<String, String> q) {
		parts(q, "id", "snippet");
		needsOne(q, "id", "regionCode");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Map.Entry<String, String> c : categories.entrySet())
			if (!q.containsKey("id") || ids(q).contains(c.getKey())) {
				JsonObject snippet = new JsonObject();
				snippet.addProperty("channelId", "UCBR8-60-B28hp2BmDPdntcQ");
				snippet.addProperty("title", c.getValue());
				snippet.addProperty("assignable", true);
				JsonObject item = resource("youtube#videoCategory", c.getKey());
				item.add("snippet", snippet);
				items.add(item);
			}
		return all("youtube#videoCategoryListResponse", items);
	}

	/** activities.list of a channelId: its uploads, newest first. */
	JsonObject activities(Map<String, String> q) {
		Set<String> parts = parts(q, "id", "snippet", "contentDetails");
		needsOne(q, "channelId");
		Channel c = channels.get(q.get("channelId"));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Video v : c == null ? new ArrayList<Video>() : c.videos) {
			JsonObject item = upload(v, parts);
			if (parts.contains("snippet"))
				item.getAsJsonObject("snippet").addProperty("channelTitle", c.title);
			items.add(item);
		}
		return page("youtube#activityListResponse", items, q, 5, 50);
	}

	/** The upload of a video as an activities.list item, with the parts asked for. */
	static JsonObject upload(Video v, Set<String> parts) {
		JsonObject item = resource("youtube#activity", "A" + v.id);
		if (parts.contains("snippet")) {
			JsonObject snippet = snippet(v.publishedAt, v.channel.id, v.title, v.description, v.id);
			snippet.addProperty("type", "upload");
			item.add("snippet", snippet);
		}
		if (parts.contains("contentDetails")) {
			JsonObject upload = new JsonObject();
			upload.addProperty("videoId", v.id);
			JsonObject details = new JsonObject();
			details.add("upload", upload);
			item.add("contentDetails", details);
		}
		return item;
	}

	// ---- suggestions and catalogue ----

	/**
	 * Completions of a typed text, as the suggestion service gives them ([text, [[suggestion, 0],
	 * ...], {}]): artist, channel, playlist and song names that start with the text come first, then
	 * those with a word starting with it; the more viewed first, at most 10.
	 */
	JsonArray suggestions(String typed) {
		final String text = typed.trim().toLowerCase(Locale.ROOT);
		final Map<String, Long> phrases = new LinkedHashMap<String, Long>();
		for (Video v : videos.values()) {
			String song = v.title.contains(" (") ? v.title.substring(0, v.title.indexOf(" (")) : v.title;
			add(phrases, song.replace(" - ", " "), v.views);
			add(phrases, v.channel.title, v.views);
		}
		for (Group a : artists)
			add(phrases, a.name, views(a.songs));
		for (Playlist p : playlists.values())
			add(phrases, p.title, views(p.videos));
		List<String> found = new ArrayList<String>();
		for (String p : phrases.keySet())
			if (!text.isEmpty() && (p.startsWith(text) || p.contains(" " + text)))
				found.add(p);
		Collections.sort(found, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				boolean pa = a.startsWith(text), pb = b.startsWith(text);
				return pa != pb ? (pa ? -1 : 1) : Long.compare(phrases.get(b), phrases.get(a));
			}
		});
		JsonArray list = new JsonArray();
		for (String s : found.subList(0, Math.min(10, found.size()))) {
			JsonArray entry = new JsonArray();
			entry.add(new JsonPrimitive(s));
			entry.add(new JsonPrimitive(0));
			list.add(entry);
		}
		JsonArray answer = new JsonArray();
		answer.add(new JsonPrimitive(typed));
		answer.add(list);
		answer.add(new JsonObject());
		return answer;
	}

	private static void add(Map<String, Long> phrases, String phrase, long views) {
		String p = phrase.toLowerCase(Locale.ROOT);
		phrases.put(p, (phrases.containsKey(p) ? phrases.get(p) : 0) + views);
	}

	/** The catalogue's genres or artists: [{"id","name","image","number"}], number = their songs. */
	JsonArray groups(boolean ofGenres) {
		JsonArray list = new JsonArray();
		for (Group g : ofGenres ? genres : artists) {
			JsonObject o = new JsonObject();
			o.addProperty("id", g.id);
			o.addProperty("name", g.name);
			o.addProperty("image", g.songs.isEmpty() ? "" : thumbnail(g.songs.get(0).id, "hqdefault"));
			o.addProperty("number", g.songs.size());
			list.add(o);
		}
		return list;
	}

	/** A page (from 1) of a genre's or artist's songs, most viewed first: {"songs":[...],"more"}. */
	JsonObject songs(int category, int page) {
		List<Video> songs = new ArrayList<Video>();
		for (Group g : genres)
			if (g.id == category)
				songs = g.songs;
		for (Group a : artists)
			if (a.id == category)
				songs = a.songs;
		int from = Math.max(0, (page - 1) * SONG_PAGE), to = Math.min(songs.size(), from + SONG_PAGE);
		JsonArray list = new JsonArray();
		for (Video v : songs.subList(Math.min(from, to), to)) {
			JsonObject o = new JsonObject();
			o.addProperty("videoId", v.id);
			o.addProperty("title", v.title);
			o.addProperty("artist", artistOf(v));
			o.addProperty("thumbnail", thumbnail(v.id, "hqdefault"));
			o.addProperty("duration", seconds(v.duration));
			o.addProperty("views", v.views);
			list.add(o);
		}
		JsonObject answer = new JsonObject();
		answer.add("songs", list);
		answer.addProperty("more", to < songs.size());
		return answer;
	}

	private String artistOf(Video v) {
		for (Group a : artists)
			if (a.songs.contains(v))
				return a.name;
		return v.channel.title;
	}

	static int seconds(String iso) {
		int total = 0, n = 0;
		for (char ch : iso.toCharArray())
			if (Character.isDigit(ch))
				n = n * 10 + (ch - '0');
			else {
				total += ch == 'H' ? n * 3600 : ch == 'M' ? n * 60 : ch == 'S' ? n : 0;
				n = 0;
			}
		return total;
	}

	// ---- resources ----

	private JsonObject searchResult(Video v, Set<String> parts) {
		JsonObject item = searchItem("youtube#video", "videoId", v.id);
		if (parts.contains("snippet")) {
			JsonObject snippet = snippet(v.publishedAt, v.channel.id, v.title, v.description, v.id);
			snippet.addProperty("channelTitle", v.channel.title);
			snippet.addProperty("liveBroadcastContent", "none");
			item.add("snippet", snippet);
		}
		return item;
	}

	private JsonObject searchResult(Channel c, Set<String> parts) {
		JsonObject item = searchItem("youtube#channel", "channelId", c.id);
		if (parts.contains("snippet")) {
			JsonObject snippet = snippet(c.publishedAt, c.id, c.title, c.description, cover(c.videos));
			snippet.addProperty("channelTitle", c.title);
			snippet.addProperty("liveBroadcastContent", "none");
			// A channel without uploads shows YouTube's default avatar in each size.
			if (c.videos.isEmpty())
				for (String size : new String[] {"default", "medium", "high"}) {
					JsonObject avatar = new JsonObject();
					avatar.addProperty("url", "https://yt3.ggpht.com/a/default-user=s240-c-k-c0x00ffffff-no-rj");
					snippet.getAsJsonObject("thumbnails").add(size, avatar);
				}
			item.add("snippet", snippet);
		}
		return item;
	}

	private JsonObject searchResult(Playlist p, Set<String> parts) {
		JsonObject item = searchItem("youtube#playlist", "playlistId", p.id);
		if (parts.contains("snippet")) {
			JsonObject snippet = snippet(p.publishedAt, p.channel.id, p.title, p.description, cover(p.videos));
			snippet.addProperty("channelTitle", p.channel.title);
			snippet.addProperty("liveBroadcastContent", "none");
			item.add("snippet", snippet);
		}
		return item;
	}

	private static JsonObject searchItem(String kind, String key, String id) {
		JsonObject ref = new JsonObject();
		ref.addProperty("kind", kind);
		ref.addProperty(key, id);
		JsonObject item = new JsonObject();
		item.addProperty("kind", "youtube#searchResult");
		item.add("id", ref);
		return item;
	}

	JsonObject video(Video v, Set<String> parts) {
		JsonObject item = resource("youtube#video", v.id);
		if (parts.contains("snippet")) {
			JsonObject snippet = snippet(v.publishedAt, v.channel.id, v.title, v.description, v.id);
			snippet.addProperty("channelTitle", v.channel.title);
			snippet.addProperty("categoryId", v.category);
			snippet.addProperty("liveBroadcastContent", "none");
			item.add("snippet", snippet);
		}
		if (parts.contains("contentDetails")) {
			JsonObject details = new JsonObject();
			details.addProperty("duration", v.duration);
			// dimension, definition and caption are fixed for every video; the API reports them
			// per video, for example sd for standard-definition uploads.
			details.addProperty("dimension", "2d");
			details.addProperty("definition", "hd");
			details.addProperty("caption", "false");
			item.add("contentDetails", details);
		}
		if (parts.contains("statistics")) {
			// The API sends these 64-bit counts as strings.
			JsonObject stats = new JsonObject();
			stats.addProperty("viewCount", String.valueOf(v.views));
			stats.addProperty("likeCount", String.valueOf(v.likes));
			// A video without "dislikes" in data.json is answered as the API answers since 2021.
			if (!v.dislikesHidden)
				stats.addProperty("dislikeCount", String.valueOf(v.dislikes));
			stats.addProperty("favoriteCount", "0");
			stats.addProperty("commentCount", String.valueOf(commentsOf(v)));
			item.add("statistics", stats);
		}
		if (parts.contains("status"))
			item.add("status", status());
		return item;
	}

	JsonObject channel(Channel c, Set<String> parts) {
		JsonObject item = resource("youtube#channel", c.id);
		if (parts.contains("snippet")) {
			// The channel's thumbnails are those of its newest upload, or none without uploads;
			// the API gives the channel's own avatar picture.
			JsonObject snippet = snippet(c.publishedAt, null, c.title, c.description, cover(c.videos));
			item.add("snippet", snippet);
		}
		if (parts.contains("contentDetails")) {
			JsonObject related = new JsonObject();
			related.addProperty("uploads", uploadsId(c));
			JsonObject details = new JsonObject();
			details.add("relatedPlaylists", related);
			item.add("contentDetails", details);
		}
		if (parts.contains("statistics")) {
			JsonObject stats = new JsonObject();
			stats.addProperty("viewCount", String.valueOf(views(c)));
			// Sent exactly as stored; the API rounds public subscriber counts to three significant
			// figures.
			stats.addProperty("subscriberCount", String.valueOf(c.subscribers));
			stats.addProperty("hiddenSubscriberCount", false);
			stats.addProperty("videoCount", String.valueOf(c.videos.size()));
			item.add("statistics", stats);
		}
		return item;
	}

	JsonObject playlist(Playlist p, Set<String> parts) {
		JsonObject item = resource("youtube#playlist", p.id);
		if (parts.contains("snippet")) {
			JsonObject snippet = snippet(p.publishedAt, p.channel.id, p.title, p.description, cover(p.videos));
			snippet.addProperty("channelTitle", p.channel.title);
			// An empty playlist shows YouTube's "no thumbnail" picture in each size.
			if (p.videos.isEmpty())
				for (String size : new String[] {"default", "medium", "high"}) {
					JsonObject none = new JsonObject();
					none.addProperty("url", "https://i.ytimg.com/img/no_thumbnail.jpg");
					snippet.getAsJsonObject("thumbnails").add(size, none);
				}
			item.add("snippet", snippet);
		}
		if (parts.contains("contentDetails")) {
			JsonObject details = new JsonObject();
			details.addProperty("itemCount", p.videos.size());
			item.add("contentDetails", details);
		}
		if (parts.contains("status"))
			item.add("status", status());
		return item;
	}

	JsonObject playlistItem(Playlist p, int position, Set<String> parts) {
		Video v = p.videos.get(position);
		JsonObject item = resource("youtube#playlistItem", p.id + "." + v.id);
		if (parts.contains("snippet")) {
			// The item's publishedAt is the playlist's own; the API gives the time the video was
			// added to the list.
			JsonObject snippet = snippet(p.publishedAt, p.channel.id, v.title, v.description, v.id);
			snippet.addProperty("channelTitle", p.channel.title);
			snippet.addProperty("playlistId", p.id);
			snippet.addProperty("position", position);
			JsonObject ref = new JsonObject();
			ref.addProperty("kind", "youtube#video");
			ref.addProperty("videoId", v.id);
			snippet.add("resourceId", ref);
			item.add("snippet", snippet);
		}
		if (parts.contains("contentDetails")) {
			JsonObject details = new JsonObject();
			details.addProperty("videoId", v.id);
			details.addProperty("videoPublishedAt", v.publishedAt);
			item.add("contentDetails", details);
		}
		if (parts.contains("status"))
			item.add("status", status());
		return item;
	}

	static JsonObject commentThread(Comment c, Set<String> parts, boolean html) {
		JsonObject item = resource("youtube#commentThread", c.id);
		if (parts.contains("snippet")) {
			// Only &, < and > are escaped; the API's textDisplay also turns links and line breaks
			// into HTML.
			String shown = html ? c.text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : c.text;
			JsonObject inner = new JsonObject();
			inner.addProperty("videoId", c.video.id);
			inner.addProperty("textDisplay", shown);
			inner.addProperty("textOriginal", c.text);
			inner.addProperty("authorDisplayName", c.author);
			inner.addProperty("authorProfileImageUrl", "https://yt3.ggpht.com/a/default-user=s48-c-k-c0x00ffffff-no-rj");
			inner.addProperty("canRate", true);
			// viewerRating is always none and canRate always true, whatever the caller did; the
			// API reports the authorized viewer's own rating of the comment.
			inner.addProperty("viewerRating", "none");
			inner.addProperty("likeCount", c.likes);
			inner.addProperty("publishedAt", c.publishedAt);
			inner.addProperty("updatedAt", c.publishedAt);
			JsonObject top = resource("youtube#comment", c.id);
			top.add("snippet", inner);
			JsonObject snippet = new JsonObject();
			snippet.addProperty("videoId", c.video.id);
			snippet.add("topLevelComment", top);
			snippet.addProperty("canReply", true);
			// The replies part is accepted but no replies are ever sent and the count is always 0;
			// the API sends a thread's replies with that part.
			snippet.addProperty("totalReplyCount", 0);
			snippet.addProperty("isPublic", true);
			item.add("snippet", snippet);
		}
		return item;
	}

	static JsonObject resource(String kind, String id) {
		JsonObject item = new JsonObject();
		item.addProperty("kind", kind);
		item.addProperty("id", id);
		return item;
	}

	static JsonObject snippet(String publishedAt, String channelId, String title, String description,
			String thumbnailOf) {
		JsonObject snippet = new JsonObject();
		snippet.addProperty("publishedAt", publishedAt);
		if (channelId != null)
			snippet.addProperty("channelId", channelId);
		snippet.addProperty("title", title);
		snippet.addProperty("description", description);
		JsonObject thumbnails = new JsonObject();
		if (thumbnailOf != null) {
			thumbnails.add("default", image(thumbnailOf, "default", 120, 90));
			thumbnails.add("medium", image(thumbnailOf, "mqdefault", 320, 180));
			thumbnails.add("high", image(thumbnailOf, "hqdefault", 480, 360));
		}
		snippet.add("thumbnails", thumbnails);
		return snippet;
	}

	private static JsonObject image(String videoId, String name, int width, int height) {
		JsonObject image = new JsonObject();
		image.addProperty("url", thumbnail(videoId, name));
		image.addProperty("width", width);
		image.addProperty("height", height);
		return image;
	}

	private static String thumbnail(String videoId, String name) {
		return "https://i.ytimg.com/vi/" + videoId + "/" + name + ".jpg";
	}

	/**
	 * Only privacyStatus, always public; a video's status in the API also carries fields such as
	 * uploadStatus, license and embeddable.
	 */
	private static JsonObject status() {
		JsonObject status = new JsonObject();
		status.addProperty("privacyStatus", "public");
		return status;
	}

	// ---- rules ----

	/** A playlist by id; "UU" + the rest of a channel's id is that channel's uploads, newest first. */
	private Playlist playlist(String id) {
		if (playlists.containsKey(id))
			return playlists.get(id);
		Channel c = id.startsWith("UU") ? channels.get("UC" + id.substring(2)) : null;
		if (c == null)
			return null;
		Playlist uploads = new Playlist();
		uploads.id = id;
		uploads.title = "Uploads from " + c.title;
		uploads.description = "";
		uploads.publishedAt = c.publishedAt;
		uploads.channel = c;
		uploads.videos = c.videos;
		return uploads;
	}

	static String uploadsId(Channel c) {
		return "UU" + c.id.substring(2);
	}

	private static String cover(List<Video> videos) {
		return videos.isEmpty() ? null : videos.get(0).id;
	}

	private int commentsOf(Video v) {
		int n = 0;
		for (Comment c : comments)
			if (c.video == v)
				n++;
		return n;
	}

	private static long views(Channel c) {
		return views(c.videos);
	}

	private static long views(List<Video> videos) {
		long n = 0;
		for (Video v : videos)
			n += v.views;
		return n;
	}

	/** The words of a query; none matches everything. */
	private static String[] terms(String query) {
		List<String> terms = new ArrayList<String>();
		for (String t : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			if (!t.isEmpty())
				terms.add(t);
		return terms.toArray(new String[0]);
	}

	/**
	 * How well an item matches: each word must appear in its title (3), channel (2) or description
	 * (1), the points adding up; -1 when a word appears nowhere.
	 */
	private static int score(String[] terms, String title, String description, String channel) {
		int score = 0;
		for (String t : terms) {
			int here = (title.toLowerCase(Locale.ROOT).contains(t) ? 3 : 0)
					+ (channel.toLowerCase(Locale.ROOT).contains(t) ? 2 : 0)
					+ (description.toLowerCase(Locale.ROOT).contains(t) ? 1 : 0);
			if (here == 0)
				return -1;
			score += here;
		}
		return score;
	}

	/** How related a video is to another: same channel 3, same genre 2, same category 1, -1 if none. */
	private static int relatedness(Video to, Video v) {
		int score = (v.channel == to.channel ? 3 : 0) + (v.genre == to.genre ? 2 : 0)
				+ (v.category.equals(to.category) ? 1 : 0);
		return score > 0 ? score : -1;
	}

	static void sort(List<Video> list, final String order) {
		Collections.sort(list, new Comparator<Video>() {
			@Override
			public int compare(Video a, Video b) {
				return order.equals("date") ? b.publishedAt.compareTo(a.publishedAt) : Long.compare(b.views, a.views);
			}
		});
	}

	/** One search hit with what the orders compare. */
	private static class Hit {
		final int score;
		final String date, title;
		final long views;
		final JsonObject item;

		Hit(int score, String date, long views, String title, JsonObject item) {
			this.score = score;
			this.date = date;
			this.views = views;
			this.title = title;
			this.item = item;
		}

		/** relevance: score, then views; date: newest first; viewCount: most viewed; title: A-Z. */
		static Comparator<Hit> order(final String order) {
			if (!Arrays.asList("relevance", "date", "viewCount", "title", "rating", "videoCount").contains(order))
				throw new ApiError(400, "invalidSearchOrder", "Invalid value for order: " + order);
			return new Comparator<Hit>() {
				@Override
				public int compare(Hit a, Hit b) {
					if (order.equals("date"))
						return b.date.compareTo(a.date);
					if (order.equals("title"))
						return a.title.compareToIgnoreCase(b.title);
					if (order.equals("relevance") && a.score != b.score)
						return b.score - a.score;
					// rating and videoCount are accepted but sort like viewCount here, most viewed
					// first; the API orders them by rating and by a channel's number of uploads.
					return Long.compare(b.views, a.views);
				}
			};
		}
	}

	// ---- parameters and paging ----

	/** The part parameter, checked against the parts a resource has. */
	static Set<String> parts(Map<String, String> q, String... known) {
		if (!q.containsKey("part"))
			throw new ApiError(400, "required", "Required parameter: part");
		Set<String> parts = new LinkedHashSet<String>(Arrays.asList(q.get("part").split(",")));
		for (String p : parts)
			if (!Arrays.asList(known).contains(p))
				throw new ApiError(400, "unknownPart", p);
		return parts;
	}

	static void needsOne(Map<String, String> q, String... filters) {
		for (String f : filters)
			if (q.containsKey(f))
				return;
		throw new ApiError(400, "missingRequiredParameter",
				"No filter selected. Expected one of: " + Arrays.toString(filters));
	}

	/** The id parameter's comma list, empty entries (as in "a,b,") dropped. */
	static List<String> ids(Map<String, String> q) {
		List<String> ids = new ArrayList<String>();
		for (String id : value(q, "id", "").split(","))
			if (!id.trim().isEmpty() && !ids.contains(id.trim()))
				ids.add(id.trim());
		return ids;
	}

	static String value(Map<String, String> q, String key, String fallback) {
		return q.containsKey(key) ? q.get(key) : fallback;
	}

	static int number(Map<String, String> q, String key, int fallback) {
		try {
			return q.containsKey(key) ? Integer.parseInt(q.get(key)) : fallback;
		} catch (NumberFormatException e) {
			throw new ApiError(400, "invalidParameter", "Invalid value for " + key);
		}
	}

	/** A whole list (lookups by id): no paging. */
	static JsonObject all(String kind, List<JsonObject> items) {
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", kind);
		answer.add("pageInfo", pageInfo(items.size(), items.size()));
		JsonArray array = new JsonArray();
		for (JsonObject item : items)
			array.add(item);
		answer.add("items", array);
		return answer;
	}

	/**
	 * One page of a list: maxResults items (the API's default and limit given) from the offset the
	 * pageToken names, with the tokens of the next and previous pages where there are some.
	 */
	static JsonObject page(String kind, List<JsonObject> items, Map<String, String> q, int size, int limit) {
		int perPage = number(q, "maxResults", size);
		if (perPage < 0 || perPage > limit)
			throw new ApiError(400, "invalidParameter", "Invalid value for maxResults: " + perPage);
		int from = 0;
		String token = value(q, "pageToken", "");
		if (!token.isEmpty()) {
			from = token.matches("CA[0-9]{1,6}Q") ? Integer.parseInt(token.substring(2, token.length() - 1)) : -1;
			if (from < 0 || from > items.size())
				throw new ApiError(400, "invalidPageToken", "The request specifies an invalid page token.");
		}
		int to = Math.min(items.size(), from + perPage);
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", kind);
		if (to < items.size())
			answer.addProperty("nextPageToken", "CA" + to + "Q");
		if (from > 0)
			answer.addProperty("prevPageToken", "CA" + Math.max(0, from - perPage) + "Q");
		answer.add("pageInfo", pageInfo(items.size(), perPage));
		JsonArray array = new JsonArray();
		for (JsonObject item : items.subList(from, to))
			array.add(item);
		answer.add("items", array);
		return answer;
	}

	private static JsonObject pageInfo(int total, int perPage) {
		JsonObject info = new JsonObject();
		info.addProperty("totalResults", total);
		info.addProperty("resultsPerPage", perPage);
		return info;
	}
}
