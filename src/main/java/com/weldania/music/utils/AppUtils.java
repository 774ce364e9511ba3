/*
 * Static helpers with no fields, so nothing is kept between calls. They copy streams, delete
 * files, check connectivity, decode marked base64 text, size a ListView to its rows, find
 * downloaded videos on external storage, choose an API key, read screen and bar sizes, and fill a
 * VideoEntry's stream URLs. The two stream resolvers read parser settings from AppPreferences and
 * fetch YoutubeVideo lists through MusicHelper. They write the High and Medium URLs back into the
 * entry, so callers read them from the entry after a true result.
 */
package com.weldania.music.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.weldania.music.VideoEntry;
import com.weldania.music.helper.MusicHelper;
import com.weldania.music.helper.YoutubeVideo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

public class AppUtils {

	/**
	 * Reads 1 KB chunks until end of stream. Neither stream is flushed or closed here, and an I/O
	 * error is thrown to the caller, whose output then holds only part of the stream.
	 */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {

		byte[] buffer = new byte[1024];
		int len;

		// read may fill fewer than 1024 bytes, so only len bytes are written; -1 marks end of
		// stream.
		while ((len = in.read(buffer, 0, buffer.length)) != -1) {
			out.write(buffer, 0, len);
		}

	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A missing manager or null network list gives false; otherwise the first network found in
		// CONNECTED state returns true.
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();

			if (info != null)
				for (int i = 0; i < info.length; i++)
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
		}

		return false;
	}

	public static String spacesToDashes(String text) {
		// The pattern is a regex, but a lone space has no special meaning: "a b  c" becomes
		// "a-b--c", and tabs stay.
		return text.replaceAll(" ", "-");
	}

	public static String decodeBase64Marked(String data) {

		String decode = "";

		try {

			// Every marker occurrence is stripped first. Bad base64, or null data that fails
			// inside removeMarker, is caught and logged, and the result stays "".
			String clean = AppUtils.removeMarker(data);

			decode = new String(Base64.decode(clean, Base64.DEFAULT), "UTF-8");

		} catch (Exception e) {

			e.printStackTrace();

		}

		return decode;

	}

	public static String removeMarker(String data) {

		// We use Wa8S marker

		data = data.replaceAll("Wa8S", "");
		return data;

	}

	/**
	 * Takes the same steps as decodeBase64Marked and returns the same result for the same input.
	 */
	public static String decodeBase64Tagged(String data) {

		String decode = "";

		try {

			String clean = AppUtils.removeMarker(data);

			decode = new String(Base64.decode(clean, Base64.DEFAULT), "UTF-8");

		} catch (Exception e) {

			e.printStackTrace();
		}

		return decode;

	}

	public static void setListViewHeightToContent(ListView listView) {


		ListAdapter adapter = listView.getAdapter();

		//check adapter if null
		if (adapter == null) {
			return;
		}
		int height = listView.getPaddingTop() + listView.getPaddingBottom();
		//measure height of each item
		for (int i = 0; i < adapter.getCount(); i++) {
			View listItem = adapter.getView(i, null, listView);
			if (listItem instanceof ViewGroup) {
				listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			// measure(0, 0) passes UNSPECIFIED both ways, so each row reports its natural height
			// without the list's width limit; text that would wrap at the real width may be
			// measured as one line.
			listItem.measure(0, 0);
			height += listItem.getMeasuredHeight();
			//get the height of your item
		}

		// sets the height right
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit between rows, so there are count minus one, and never fewer than zero.
		// Example: padding 10 + 10, three rows of 100 px and a 2 px divider give 320 + 4 = 324.
		params.height = height + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
		listView.setLayoutParams(params);



	}

	public static void deleteFile(String path) {

		File file = new File(path);

		if (file.exists()) {

			// A missing file is left alone, and the result of delete is not checked, so a failed
			// delete passes silently.
			file.delete();

		}

		return;

	}


	public static boolean checkLocalVideo(VideoEntry song) {

		boolean isLocal = false;

		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/WonTubeVideo/");
		String localPath = folder.getAbsolutePath() + "/" + song.getVideoId() + ".mp4";

		File file = new File(localPath);

		if (file.exists()) {

			isLocal = true;

			// The entry is only ever marked here, never unmarked, so an entry already marked stays
			// marked if the file is gone.
			song.setLocal(1);
			song.setLocalPath(localPath);

		}

		return isLocal;

	}


	public static void markLocalVideo(VideoEntry song) {

		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/WonTubeVideo/");
		String localPath = folder.getAbsolutePath() + "/" + song.getVideoId() + ".mp4";

		File file = new File(localPath);

		if (file.exists()) {

			song.setLocal(1);
			song.setLocalPath(localPath);

		}

	}


	public static String pickRandomKey(String keyList) {

		String apiKey = keyList;

		// split drops trailing empty strings, so "a,b," has two keys, and entries are not trimmed,
		// so "a, b" can yield " b". A string with no comma, including "", is returned unchanged.
		String[] keys = keyList.split(",");

		if (keys.length > 1) {

			Random random = new Random();

			int i = random.nextInt(keys.length);

			apiKey = keys[i];

		}

		return apiKey;

	}


	public static int getScreenWidth(Context context) {

		// The context is cast to Activity, so any other Context type throws ClassCastException.
		return ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
	}

	public static int getScreenHeight(Context context) {

		return ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
	}


	public static String getDisplayName(VideoEntry song) {

		String name = "";

		if (TextUtils.isEmpty(song.getCustomTitle())) {

			name = song.getTitle();

		} else {

			name = song.getCustomTitle();

		}

		return name;

	}

	public static boolean resolveStreams(Context context, VideoEntry videoEntry) {

		boolean found = true;

		AppPreferences appPref = new AppPreferences(context);

		List<YoutubeVideo> streams = null;

		String id = videoEntry.getVideoId();

		if (!TextUtils.isEmpty(id)) {

			if (appPref.getParserOnline() == 0) {

				// With parser setting 0 the primary parser is tried up to twice, keeping the first
				// non-empty list; any other value makes one fallback call.
				for (int i = 0; i < 2; i++) {

					streams = MusicHelper.getVideoUrls(id, appPref.getSeparatorYT());

					if (streams.size() > 0) {
						break;
					}

				}
			} else {

				streams = MusicHelper.getVideoUrlsFallback(id, appPref.getSeparatorYT());

			}


			// A Low stream fills the Medium slot only until a Medium stream is seen, and a later
			// Medium overwrites it. For [Low L1, Medium M1, Low L2] the medium URL ends as M1; for
			// [Low L1, Low L2] it ends as L2. Among several High streams the last wins.
			boolean isMediumParsed = false;

			for (YoutubeVideo stream : streams) {

				if (stream.getQuality() == MusicHelper.Quality.High) {

					videoEntry.setHighQualityUrl(stream.getUrl());

				} else if (stream.getQuality() == MusicHelper.Quality.Medium) {

					videoEntry.setMediumQualityUrl(stream.getUrl());
					isMediumParsed = true;

				} else if (stream.getQuality() == MusicHelper.Quality.Low) {

					if (!isMediumParsed) {

						videoEntry.setMediumQualityUrl(stream.getUrl());

					}
				}

			}

			// The result only says the list was non-empty; a list with no High, Medium or Low
			// stream still gives true, and the entry's URLs stay as they were.
			if (streams != null && streams.size() > 0) {

				found = true;

			} else {

				found = false;

			}

			return found;

		}

		return false;

	}


	/**
	 * Uses the same mapping as resolveStreams, but ignores the parser setting and calls the
	 * fallback parser once.
	 */
	public static boolean resolveStreamsOnline(Context context, VideoEntry videoEntry) {
		boolean found = false;

		AppPreferences appPref = new AppPreferences(context);

		List<YoutubeVideo> streams = null;

		String id = videoEntry.getVideoId();

		if (!TextUtils.isEmpty(id)) {


			streams = MusicHelper.getVideoUrlsFallback(id, appPref.getSeparatorYT());

			boolean isMediumParsed = false;

			for (YoutubeVideo stream : streams) {

				if (stream.getQuality() == MusicHelper.Quality.High) {

					videoEntry.setHighQualityUrl(stream.getUrl());

				} else if (stream.getQuality() == MusicHelper.Quality.Medium) {

					videoEntry.setMediumQualityUrl(stream.getUrl());
					isMediumParsed = true;

				} else if (stream.getQuality() == MusicHelper.Quality.Low) {

					if (!isMediumParsed) {

						videoEntry.setMediumQualityUrl(stream.getUrl());

					}
				}

			}

			if (streams != null && streams.size() > 0) {

				found = true;

			} else {

				found = false;

			}

			return found;

		}

		return found;
	}


	public static int scaleFor720p(int size) {

		// Multiplying before dividing keeps precision: 1280 gives 720, and 100 gives 72000 / 1280
		// = 56 after truncation.
		return (size * 720) / 1280;
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static int getActionBarHeight(Context context ) {

		int actionBarHeight = 0;
		TypedValue typedValue = new TypedValue();
		// Resolves the theme's actionBarSize and converts that complex dimension to pixels for
		// this display; a theme without it gives 0.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
		}

		Log.e("IMusicUtils", "getSupportActionBarHeight()----> actionBarHeight: " + actionBarHeight);

		return actionBarHeight;
	}

	public static void showToast(Context context,String text){
		Toast.makeText(context,text,Toast.LENGTH_SHORT).show();
	}


	public static String toUcChannelId(String channelId) {

		String prefix = channelId.substring(0, 2);
		String rest = channelId.substring(2);

		// Only the first two characters are checked: "UUabc" becomes "UCabc", and any other prefix
		// is kept. Input shorter than two characters throws StringIndexOutOfBoundsException.
		prefix = prefix.replace("UU", "UC");

		return prefix + rest;

	}


	public static String toUuChannelId(String channelId) {


		String prefix = channelId.substring(0, 2);
		String rest = channelId.substring(2);

		prefix = prefix.replace("UC", "UU");

		return prefix + rest;


	}


}
