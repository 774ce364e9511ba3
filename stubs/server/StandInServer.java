/*
 * Stand-in for the outside services of the YouTube screens, none of which can be reached here: the
 * YouTube Data API v3 (search, videos, channels, playlists, playlistItems, commentThreads,
 * videoCategories and activities, as far as the app asks for them), the search suggestion service
 * and the app's music catalogue (genres, artists and their songs). One HTTP server on 127.0.0.1
 * answers them all from the data file it ships (data.json, next to this class): it filters, orders
 * and pages that data for each request, in the JSON shapes the real services use. Google's sign-in
 * and the account's own requests are Account's (see there).
 *
 * Point the app's service setting (AppPreferences "serviceUrl") at url().
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandInServer implements HttpHandler {

	private static String url;

	private static Account account;
	private static StandInServer handler;

	private Catalogue data;

	private StandInServer(Catalogue data) {
		this.data = data;
	}

	/** The stand-in account's access tokens end, as an hour passing does (its refresh token stays). */
	public static void expireTokens() {
		url();
		account.expireTokens();
	}

	/** Forgets what was changed: the data and the account as data.json has them, none signed in. */
	public static synchronized void reset() {
		url();
		handler.data = Catalogue.load();
		account = new Account(handler.data);
	}

	/**
	 * Starts the server once (later calls return the same one) and gives its base URL, e.g.
	 * "http://127.0.0.1:40123/". Its threads are daemons: they never keep a JVM alive.
	 */
	public static synchronized String url() {
		if (url == null) {
			try {
				final HttpServer server = HttpServer.create(
						new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				Catalogue data = Catalogue.load();
				account = new Account(data);
				handler = new StandInServer(data);
				server.createContext("/", handler);
				server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "stand-in");
						thread.setDaemon(true);
						return thread;
					}
				}));
				// The dispatcher thread takes the daemon flag of the thread that starts it.
				Thread starter = new Thread(new Runnable() {
					@Override
					public void run() {
						server.start();
					}
				});
				starter.setDaemon(true);
				starter.start();
				starter.join();
				url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			} catch (IOException | InterruptedException e) {
				throw new IllegalStateException("stand-in server: " + e, e);
			}
		}
		return url;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonElement body;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			// Google's client sends its request bodies gzipped.
			String sent = new String(readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
					? new java.util.zip.GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()), "UTF-8");
			if (path.equals("/o/oauth2/auth")) {
				// The sign-in page: the one account signs in at once and goes back to the app.
				exchange.getResponseHeaders().set("Location", account.authorize(q));
				exchange.sendResponseHeaders(302, -1);
				exchange.close();
				return;
			}
			body = answer(exchange.getRequestMethod(), path, q, sent,
					exchange.getRequestHeaders().getFirst("Authorization"));
			if (body == null) {
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
				return;
			}
		} catch (ApiError e) {
			status = e.code;
			body = e.toJson();
		} catch (RuntimeException e) {
			status = 500;
			body = new ApiError(500, "backendError", String.valueOf(e)).toJson();
		}
		byte[] bytes = new Gson().toJson(body).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JsonElement answer(String method, String path, Map<String, String> q, String sent, String authorization) {
		if (path.equals("/token"))
			return account.token(query(sent));
		if (path.equals("/o/oauth2/revoke"))
			return account.revoke(q);
		if (path.equals("/oauth2/v2/userinfo"))
			return account.userinfo(q, authorization);
		if (path.startsWith("/youtube/v3/")) {
			String resource = path.substring("/youtube/v3/".length());
			if (account.asks(method, resource, q))
				return account.answer(method, resource, q,
						sent.isEmpty() ? new JsonObject() : new JsonParser().parse(sent).getAsJsonObject(), authorization);
			JsonObject list;
			if (resource.equals("search"))
				list = data.search(q);
			else if (resource.equals("videos"))
				list = data.videos(q);
			else if (resource.equals("channels"))
				list = data.channels(q);
			else if (resource.equals("playlists"))
				list = data.playlists(q);
			else if (resource.equals("playlistItems"))
				list = data.playlistItems(q);
			else if (resource.equals("commentThreads"))
				list = data.commentThreads(q);
			else if (resource.equals("videoCategories"))
				list = data.videoCategories(q);
			else if (resource.equals("activities"))
				list = data.activities(q);
			else
				throw new ApiError(404, "notFound", "Not Found");
			return q.containsKey("fields") ? Fields.apply(list, q.get("fields")) : list;
		}
		if (path.equals("/complete/search"))
			return data.suggestions(q.containsKey("q") ? q.get("q") : "");
		if (path.equals("/genres"))
			return data.groups(true);
		if (path.equals("/artists"))
			return data.groups(false);
		if (path.equals("/songs"))
			return data.songs(Catalogue.number(q, "category", 0), Catalogue.number(q, "page", 1));
		throw new ApiError(404, "notFound", "Not Found");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			out.write(chunk, 0, n);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (pair.length() > 0)
					q.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An error answer in the API's shape: {"error":{"code","message","errors":[{"reason",...}]}}. */
	static class ApiError extends RuntimeException {
		final int code;
		final String reason;

		ApiError(int code, String reason, String message) {
			super(message);
			this.code = code;
			this.reason = reason;
		}

		JsonObject toJson() {
			JsonObject detail = new JsonObject();
			detail.addProperty("domain", "youtube.parameter");
			detail.addProperty("reason", reason);
			detail.addProperty("message", getMessage());
			JsonArray errors = new JsonArray();
			errors.add(detail);
			JsonObject error = new JsonObject();
			error.add("errors", errors);
			error.addProperty("code", code);
			error.addProperty("message", getMessage());
			JsonObject body = new JsonObject();
			body.add("error", error);
			return body;
		}
	}

	/**
	 * The API's "fields" parameter: a comma list of paths ("a/b"), each optionally followed by a
	 * sub-selection in brackets, e.g. "pageInfo,nextPageToken,items(id,snippet/title)". Only the
	 * fields named stay in the answer; in an array the selection applies to each element.
	 */
	static class Fields {
		static JsonElement apply(JsonElement value, String mask) {
			int[] at = {0};
			Map<String, Object> tree = parse(mask.replace(" ", ""), at);
			if (at[0] != mask.replace(" ", "").length())
				throw new ApiError(400, "invalidParameter", "Invalid field selection " + mask);
			return select(value, tree);
		}

		/** name -> null (the whole value) or the name's own selection. */
		@SuppressWarnings("unchecked")
		private static Map<String, Object> parse(String s, int[] at) {
			Map<String, Object> tree = new LinkedHashMap<String, Object>();
			while (at[0] < s.length() && s.charAt(at[0]) != ')') {
				Map<String, Object> node = tree;
				String name = "";
				while (true) {
					int start = at[0];
					while (at[0] < s.length() && "/,()".indexOf(s.charAt(at[0])) < 0)
						at[0]++;
					name = s.substring(start, at[0]);
					if (name.isEmpty())
						throw new ApiError(400, "invalidParameter", "Invalid field selection " + s);
					if (at[0] < s.length() && s.charAt(at[0]) == '/') {
						at[0]++;
						Object child = node.get(name);
						if (!(child instanceof Map)) {
							child = new LinkedHashMap<String, Object>();
							node.put(name, child);
						}
						node = (Map<String, Object>) child;
					} else
						break;
				}
				if (at[0] < s.length() && s.charAt(at[0]) == '(') {
					at[0]++;
					node.put(name, parse(s, at));
					if (at[0] >= s.length() || s.charAt(at[0]) != ')')
						throw new ApiError(400, "invalidParameter", "Invalid field selection " + s);
					at[0]++;
				} else
					node.put(name, null);
				if (at[0] < s.length() && s.charAt(at[0]) == ',')
					at[0]++;
			}
			return tree;
		}

		@SuppressWarnings("unchecked")
		private static JsonElement select(JsonElement value, Map<String, Object> tree) {
			if (value.isJsonArray()) {
				JsonArray out = new JsonArray();
				for (JsonElement e : value.getAsJsonArray())
					out.add(select(e, tree));
				return out;
			}
			if (!value.isJsonObject())
				return value;
			JsonObject in = value.getAsJsonObject(), out = new JsonObject();
			for (Map.Entry<String, Object> field : tree.entrySet())
				if (in.has(field.getKey()))
					out.add(field.getKey(), field.getValue() == null ? in.get(field.getKey())
							: select(in.get(field.getKey()), (Map<String, Object>) field.getValue()));
			return out;
		}
	}

}
