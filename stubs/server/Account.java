/*
 * Stand-in for Google's sign-in and for the signed-in part of the YouTube Data API v3, neither of
 * which can be reached here. It holds one account (data.json's "account": its profile, channel,
 * related lists, playlists and subscriptions) and answers for it:
 * - OAuth 2.0: the authorization page (o/oauth2/auth) signs the account in at once and redirects
 *   to the redirect_uri with a one-time code; the token endpoint (token) exchanges a code it gave
 *   (authorization_code) or the refresh token (refresh_token) for an access token and refuses
 *   anything else (400 invalid_grant); o/oauth2/revoke forgets a token; oauth2/v2/userinfo gives
 *   the profile.
 * - YouTube: channels (mine), playlists (mine, insert, update, delete), playlistItems of the
 *   account's lists (list, insert, delete), subscriptions (mine, forChannelId, insert, delete),
 *   activities (home: the subscribed channels' uploads), videos/rate and videos/getRating,
 *   commentThreads insert. Each needs a valid bearer token (401 otherwise) and changes the data
 *   for real while the server runs.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Catalogue.Channel;
import server.Catalogue.Comment;
import server.Catalogue.Playlist;
import server.Catalogue.Video;
import server.StandInServer.ApiError;

class Account {

	private final Catalogue data;
	private final JsonObject profile;
	private final Channel channel = new Channel();
	/** The related lists (uploads, likes, favorites, watchHistory, watchLater), then the own playlists. */
	private final Map<String, Playlist> related = new LinkedHashMap<String, Playlist>();
	private final Map<String, Playlist> playlists = new LinkedHashMap<String, Playlist>();
	private final Map<String, String> privacy = new HashMap<String, String>();
	private final Set<String> privateVideos = new HashSet<String>();
	private final List<Channel> subscriptions = new ArrayList<Channel>();
	private final Map<String, String> ratings = new HashMap<String, String>();
	private final Set<String> codes = new HashSet<String>();
	private final Set<String> accessTokens = new HashSet<String>();
	private String refreshToken;
	private int serial;

	Account(Catalogue data) {
		this.data = data;
		JsonObject a = data.account;
		profile = new JsonObject();
		for (String key : new String[] {"id", "email", "name", "picture"})
			profile.addProperty(key, Catalogue.text(a, key));
		profile.addProperty("verified_email", true);
		JsonObject c = a.getAsJsonObject("channel");
		channel.id = Catalogue.text(c, "id");
		channel.title = Catalogue.text(c, "title");
		channel.description = Catalogue.text(c, "description");
		channel.publishedAt = Catalogue.text(c, "publishedAt");
		channel.subscribers = c.get("subscribers").getAsLong();
		String[][] lists = {{"uploads", "UU" + channel.id.substring(2)}, {"likes", "LL"}, {"favorites", "FL" + channel.id.substring(2)},
				{"watchHistory", "HL"}, {"watchLater", "WL"}};
		for (String[] list : lists)
			related.put(list[0], list(list[1], list[0], a.getAsJsonArray(list[0])));
		for (JsonElement e : a.getAsJsonArray("privateUploads"))
			privateVideos.add(e.getAsString());
		for (JsonElement e : a.getAsJsonArray("playlists")) {
			JsonObject o = e.getAsJsonObject();
			Playlist p = list(Catalogue.text(o, "id"), Catalogue.text(o, "title"), o.getAsJsonArray("videos"));
			playlists.put(p.id, p);
			privacy.put(p.id, Catalogue.text(o, "privacy"));
		}
		for (JsonElement e : a.getAsJsonArray("subscriptions"))
			subscriptions.add(data.channels.get(e.getAsString()));
		for (Video v : related.get("likes").videos)
			ratings.put(v.id, "like");
	}

	private Playlist list(String id, String title, JsonArray videos) {
		Playlist p = new Playlist();
		p.id = id;
		p.title = title;
		p.description = "";
		p.publishedAt = channel.publishedAt;
		p.channel = channel;
		for (JsonElement v : videos)
			p.videos.add(data.videos.get(v.getAsString()));
		return p;
	}

	// ---- OAuth 2.0 ----

	/** The authorization page: the account signs in at once; where it sends the browser. */
	synchronized String authorize(Map<String, String> q) {
		if (!"code".equals(q.get("response_type")) || !q.containsKey("client_id") || !q.containsKey("redirect_uri"))
			throw new ApiError(400, "invalid_request", "response_type=code, client_id and redirect_uri are required");
		String code = "4/code" + (++serial);
		codes.add(code);
		// The state parameter is not carried over to the redirect, and client_id and redirect_uri
		// are only checked for presence; Google's page sends state back on the redirect_uri when
		// the request gave one, and accepts only a registered client and redirect URI.
		return q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?") + "code=" + code;
	}

	synchronized JsonObject token(Map<String, String> form) {
		String grant = Catalogue.value(form, "grant_type", "");
		boolean known = grant.equals("authorization_code") ? codes.remove(Catalogue.value(form, "code", ""))
				: grant.equals("refresh_token") && refreshToken != null && refreshToken.equals(form.get("refresh_token"));
		// Only the presence of client_id is checked; Google's token endpoint also checks the
		// client secret and, for a code, that redirect_uri matches the one the code was issued
		// for.
		if (!known || !form.containsKey("client_id"))
			throw new ApiError(400, "invalid_grant", "Bad Request");
		JsonObject answer = new JsonObject();
		String access = "ya29.stand-in-" + (++serial);
		accessTokens.add(access);
		answer.addProperty("access_token", access);
		// The figure is fixed and nothing enforces it: an access token stays valid here until
		// expireTokens or revoke clears it.
		answer.addProperty("expires_in", 3599);
		answer.addProperty("token_type", "Bearer");
		if (grant.equals("authorization_code")) {
			// Each code exchange replaces the single refresh token, so earlier refresh tokens stop
			// working here; Google keeps several refresh tokens per account and client.
			refreshToken = "1//refresh-" + (++serial);
			answer.addProperty("refresh_token", refreshToken);
		}
		return answer;
	}

	/** Revokes a token: an access token, or the refresh token and every access token with it. */
	synchronized JsonObject revoke(Map<String, String> q) {
		String token = Catalogue.value(q, "token", "");
		// Revoking an access token here leaves the refresh token working; Google's revoke endpoint
		// also revokes the refresh token that access token belongs to.
		if (token.equals(refreshToken)) {
			refreshToken = null;
			accessTokens.clear();
		} else if (!accessTokens.remove(token))
			throw new ApiError(400, "invalid_token", "Token expired or revoked");
		return new JsonObject();
	}

	/** Access tokens end: the host's clock passing their hour. */
	synchronized void expireTokens() {
		accessTokens.clear();
	}

	synchronized JsonObject userinfo(Map<String, String> q, String authorization) {
		signedIn(q, authorization);
		return profile;
	}

	private void signedIn(Map<String, String> q, String authorization) {
		String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7)
				: q.get("access_token");
		if (token == null || !accessTokens.contains(token))
			throw new ApiError(401, "authError", "Invalid Credentials");
	}

	// ---- YouTube Data API, for the account ----

	/** Whether the request is the account's: it names "mine", "home" or the like, writes, rates or reads an own list. */
	synchronized boolean asks(String method, String resource, Map<String, String> q) {
		for (String own : new String[] {"mine", "home", "myRating", "managedByMe", "forChannelId"})
			if (q.containsKey(own))
				return true;
		if (resource.equals("playlistItems") && q.containsKey("playlistId"))
			for (Playlist p : related.values())
				if (p.id.equals(q.get("playlistId")))
					return true;
		return !method.equals("GET") || resource.startsWith("videos/") || resource.equals("subscriptions")
				|| (resource.equals("playlistItems") && playlists.containsKey(q.get("playlistId")));
	}

	/** Answers an account request; null stands for 204 No Content. */
	synchronized JsonElement answer(String method, String resource, Map<String, String> q, JsonObject body,
			String authorization) {
		signedIn(q, authorization);
		String call = method + " " + resource;
		if (call.equals("GET channels"))
			return channels(q);
		if (call.equals("GET playlists"))
			return myPlaylists(q);
		if (call.equals("POST playlists") || call.equals("PUT playlists"))
			return savePlaylist(method.equals("POST"), q, body);
		if (call.equals("DELETE playlists")) {
			if (playlists.remove(Catalogue.value(q, "id", "")) == null)
				throw new ApiError(404, "playlistNotFound", "Playlist not found");
			return null;
		}
		if (call.equals("GET playlistItems"))
			return items(q);
		if (call.equals("POST playlistItems"))
			return addItem(q, body);
		if (call.equals("DELETE playlistItems"))
			return removeItem(Catalogue.value(q, "id", ""));
		if (call.equals("GET subscriptions"))
			return subscriptions(q);
		if (call.equals("POST subscriptions"))
			return subscribe(q, body);
		if (call.equals("DELETE subscriptions")) {
			Channel c = data.channels.get(Catalogue.value(q, "id", "").replaceFirst("^sub\\.", ""));
			if (!subscriptions.remove(c))
				throw new ApiError(404, "subscriptionNotFound", "Subscription not found");
			return null;
		}
		if (call.equals("GET activities"))
			return home(q);
		if (call.equals("POST videos/rate"))
			return rate(q);
		if (call.equals("GET videos/getRating"))
			return getRating(q);
		if (call.equals("POST commentThreads"))
			return comment(q, body);
		throw new ApiError(403, "forbidden", "Not allowed: " + call);
	}

	private JsonObject channels(Map<String, String> q) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails", "statistics");
		JsonObject item = Catalogue.resource("youtube#channel", channel.id);
		if (parts.contains("snippet"))
			item.add("snippet", Catalogue.snippet(channel.publishedAt, null, channel.title, channel.description, null));
		// The statistics part is accepted but never filled in for the account's channel, whereas
		// the API sends the channel's counts.
		if (parts.contains("contentDetails")) {
			JsonObject ids = new JsonObject();
			for (Map.Entry<String, Playlist> list : related.entrySet())
				ids.addProperty(list.getKey(), list.getValue().id);
			JsonObject details = new JsonObject();
			details.add("relatedPlaylists", ids);
			item.add("contentDetails", details);
		}
		return Catalogue.all("youtube#channelListResponse", new ArrayList<JsonObject>(Arrays.asList(item)));
	}

	private JsonObject myPlaylists(Map<String, String> q) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails", "status");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Playlist p : playlists.values())
			items.add(playlist(p, parts));
		return Catalogue.page("youtube#playlistListResponse", items, q, 5, 50);
	}

	private JsonObject playlist(Playlist p, Set<String> parts) {
		JsonObject item = data.playlist(p, parts);
		if (parts.contains("status"))
			item.getAsJsonObject("status").addProperty("privacyStatus", privacy.get(p.id));
		return item;
	}

	private JsonObject savePlaylist(boolean insert, Map<String, String> q, JsonObject body) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails", "status");
		Playlist p = insert ? list("PLs4mR1v3rsN3w" + (++serial), "", new JsonArray())
				: playlists.get(body.has("id") ? body.get("id").getAsString() : "");
		if (p == null)
			throw new ApiError(404, "playlistNotFound", "Playlist not found");
		if (!body.has("snippet") || !body.getAsJsonObject("snippet").has("title"))
			throw new ApiError(400, "playlistTitleRequired", "The playlist title is required");
		p.title = body.getAsJsonObject("snippet").get("title").getAsString();
		p.description = body.getAsJsonObject("snippet").has("description")
				? body.getAsJsonObject("snippet").get("description").getAsString() : "";
		JsonObject status = body.getAsJsonObject("status");
		privacy.put(p.id, status != null && status.has("privacyStatus") ? status.get("privacyStatus").getAsString() : "public");
		playlists.put(p.id, p);
		return playlist(p, parts);
	}

	private Playlist ownList(String id) {
		for (Playlist p : related.values())
			if (p.id.equals(id))
				return p;
		if (playlists.containsKey(id))
			return playlists.get(id);
		throw new ApiError(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found.");
	}

	private JsonObject items(Map<String, String> q) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails", "status");
		Playlist p = ownList(Catalogue.value(q, "playlistId", ""));
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (int i = 0; i < p.videos.size(); i++)
			if (!q.containsKey("videoId") || p.videos.get(i).id.equals(q.get("videoId"))) {
				JsonObject item = data.playlistItem(p, i, parts);
				if (parts.contains("status") && privateVideos.contains(p.videos.get(i).id))
					item.getAsJsonObject("status").addProperty("privacyStatus", "private");
				items.add(item);
			}
		return Catalogue.page("youtube#playlistItemListResponse", items, q, 5, 50);
	}

	private JsonObject addItem(Map<String, String> q, JsonObject body) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails", "status");
		JsonObject snippet = body.getAsJsonObject("snippet");
		// snippet.position is ignored and the video always goes at the end; the API inserts at the
		// given position when one is sent.
		Playlist p = ownList(snippet.get("playlistId").getAsString());
		Video v = data.videos.get(snippet.getAsJsonObject("resourceId").get("videoId").getAsString());
		if (v == null)
			throw new ApiError(404, "videoNotFound", "Video not found");
		p.videos.add(v);
		return data.playlistItem(p, p.videos.size() - 1, parts);
	}

	private JsonElement removeItem(String id) {
		int dot = id.lastIndexOf('.');
		Playlist p = ownList(dot < 0 ? "" : id.substring(0, dot));
		for (Video v : p.videos)
			if (v.id.equals(id.substring(dot + 1))) {
				// Item ids here are playlistId.videoId, so for a video listed twice this removes
				// its first entry; the API gives each playlist item its own id.
				p.videos.remove(v);
				return null;
			}
		throw new ApiError(404, "playlistItemNotFound", "Playlist item not found");
	}

	private JsonObject subscriptions(Map<String, String> q) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Channel c : subscriptions)
			if (!q.containsKey("forChannelId") || Arrays.asList(q.get("forChannelId").split(",")).contains(c.id))
				items.add(subscription(c, parts));
		return Catalogue.page("youtube#subscriptionListResponse", items, q, 5, 50);
	}

	private JsonObject subscription(Channel c, Set<String> parts) {
		JsonObject item = Catalogue.resource("youtube#subscription", "sub." + c.id);
		if (parts.contains("snippet")) {
			JsonObject snippet = Catalogue.snippet(c.publishedAt, channel.id, c.title, c.description,
					c.videos.isEmpty() ? null : c.videos.get(0).id);
			JsonObject ref = new JsonObject();
			ref.addProperty("kind", "youtube#channel");
			ref.addProperty("channelId", c.id);
			snippet.add("resourceId", ref);
			item.add("snippet", snippet);
		}
		if (parts.contains("contentDetails")) {
			JsonObject details = new JsonObject();
			details.addProperty("totalItemCount", c.videos.size());
			// Always 0 here; the API counts the channel's items that are new since the
			// subscription was last read.
			details.addProperty("newItemCount", 0);
			details.addProperty("activityType", "all");
			item.add("contentDetails", details);
		}
		return item;
	}

	private JsonObject subscribe(Map<String, String> q, JsonObject body) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails");
		Channel c = data.channels.get(body.getAsJsonObject("snippet").getAsJsonObject("resourceId").get("channelId").getAsString());
		if (c == null)
			throw new ApiError(404, "publisherNotFound", "Channel not found");
		if (subscriptions.contains(c))
			throw new ApiError(400, "subscriptionDuplicate", "The subscription already exists");
		subscriptions.add(c);
		return subscription(c, parts);
	}

	/** The home feed: the uploads of the subscribed channels, newest first. */
	private JsonObject home(Map<String, String> q) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "contentDetails");
		List<Video> feed = new ArrayList<Video>();
		for (Channel c : subscriptions)
			feed.addAll(c.videos);
		Catalogue.sort(feed, "date");
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (Video v : feed)
			items.add(Catalogue.upload(v, parts));
		return Catalogue.page("youtube#activityListResponse", items, q, 5, 50);
	}

	/** videos.rate: like, dislike or none; the video's counts and the Liked list follow. */
	private JsonElement rate(Map<String, String> q) {
		Video v = data.videos.get(Catalogue.value(q, "id", ""));
		String rating = Catalogue.value(q, "rating", "");
		if (v == null)
			throw new ApiError(404, "videoNotFound", "Video not found");
		if (!Arrays.asList("like", "dislike", "none").contains(rating))
			throw new ApiError(400, "invalidRating", "Invalid rating " + rating);
		String was = ratings.containsKey(v.id) ? ratings.get(v.id) : "none";
		v.likes += (rating.equals("like") ? 1 : 0) - (was.equals("like") ? 1 : 0);
		v.dislikes += (rating.equals("dislike") ? 1 : 0) - (was.equals("dislike") ? 1 : 0);
		ratings.put(v.id, rating);
		related.get("likes").videos.remove(v);
		if (rating.equals("like"))
			related.get("likes").videos.add(0, v);
		return null;
	}

	private JsonObject getRating(Map<String, String> q) {
		List<JsonObject> items = new ArrayList<JsonObject>();
		for (String id : Catalogue.ids(q)) {
			JsonObject item = new JsonObject();
			item.addProperty("videoId", id);
			item.addProperty("rating", ratings.containsKey(id) ? ratings.get(id) : "none");
			items.add(item);
		}
		JsonObject answer = Catalogue.all("youtube#videoGetRatingResponse", items);
		answer.remove("pageInfo");
		return answer;
	}

	/** commentThreads.insert: a top-level comment by the account, shown first among the video's. */
	private JsonObject comment(Map<String, String> q, JsonObject body) {
		Set<String> parts = Catalogue.parts(q, "id", "snippet", "replies");
		JsonObject snippet = body.getAsJsonObject("snippet");
		Video v = data.videos.get(snippet.get("videoId").getAsString());
		JsonObject top = snippet.getAsJsonObject("topLevelComment").getAsJsonObject("snippet");
		if (v == null || !top.has("textOriginal") || top.get("textOriginal").getAsString().trim().isEmpty())
			throw new ApiError(400, "invalidCommentMetadata", "The comment needs a video and a text");
		Comment c = new Comment();
		c.id = "Ugz" + data.comments.size() + "AaABAg";
		c.video = v;
		c.author = profile.get("name").getAsString();
		c.text = top.get("textOriginal").getAsString();
		// The timestamp comes from a counter, not the clock; the API gives the moment the comment
		// was posted.
		c.publishedAt = String.format("2099-01-01T00:%02d:00.000Z", ++serial % 60);
		data.comments.add(c);
		return Catalogue.commentThread(c, parts, true);
	}
}
