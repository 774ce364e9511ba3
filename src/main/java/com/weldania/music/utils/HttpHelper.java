package com.weldania.music.utils;

import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Blocking HTTP calls that return the response body as text. Call them off the UI thread.
 *
 * On any failure (bad address, no network, timeout, a status other than 2xx) the result is "",
 * never null, so callers test it with isEmpty.
 */
public class HttpHelper {

	private static final String TAG = "HttpHelper";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 20000;
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

	/**
	 * GET url and return the body.
	 */
	public static String fetchText(String url) {
		return request("GET", url, null);
	}

	/**
	 * GET url with params appended as a URL-encoded query string (params may be null or empty)
	 * and return the body.
	 */
	public static String httpGet(String url, List<NameValuePair> params) {
		String query = encodeParams(params);
		if (query.length() > 0) {
			url = url + (url.indexOf('?') >= 0 ? "&" : "?") + query;
		}
		return request("GET", url, null);
	}

	/**
	 * POST params as an application/x-www-form-urlencoded (UTF-8) form and return the body.
	 */
	public static String httpPost(String url, List<NameValuePair> params) {
		return request("POST", url, encodeParams(params));
	}

	private static String encodeParams(List<NameValuePair> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (NameValuePair pair : params) {
				if (pair == null || pair.getName() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
		}
		return sb.toString();
	}

	private static String request(String method, String url, String formBody) {
		if (url == null || url.length() == 0) {
			return "";
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestProperty("User-Agent", USER_AGENT);
			if (formBody != null) {
				byte[] body = formBody.getBytes("UTF-8");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				connection.setFixedLengthStreamingMode(body.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				Log.w(TAG, method + " -> HTTP " + status);
				return "";
			}
			InputStream in = connection.getInputStream();
			try {
				return readText(in, charsetOf(connection.getContentType()));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, method + " failed: " + e);
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readText(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int len;
		while ((len = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, len);
		}
		try {
			return buffer.toString(charset);
		} catch (UnsupportedEncodingException e) {
			return buffer.toString("UTF-8");
		}
	}

	/**
	 * The charset parameter of a Content-Type header, UTF-8 when absent.
	 */
	private static String charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String param = part.trim();
				if (param.toLowerCase().startsWith("charset=")) {
					String charset = param.substring("charset=".length()).trim().replace("\"", "");
					if (charset.length() > 0) {
						return charset;
					}
				}
			}
		}
		return "UTF-8";
	}
}
