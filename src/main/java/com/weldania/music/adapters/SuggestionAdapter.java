/*
 * Supplies search suggestions to a CursorAdapter. A non-empty query is sent from the adapter's
 * background filtering hook to a suggestion web service, and the JSON reply becomes the rows of a
 * MatrixCursor. bindView writes each row's name column into an inflated item view.
 */
package com.weldania.music.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.HttpHelper;
import com.player.media.video.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class SuggestionAdapter extends CursorAdapter {
	/** The suggestion service's real host, used while the service setting is unset. */
	public static final String SUGGEST_HOST = "http://suggestqueries.google.com/";
	private Context context;
	private AppPreferences preferences;

	public SuggestionAdapter(Context context) {
		// Starts with a null cursor, so there are no rows until a cursor from a query replaces it.
		super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
		this.context = context;
		this.preferences = new AppPreferences(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		if (c != null) {
			TextView suggestion = (TextView) view.findViewById(R.id.tvSuggestion);
			String query = c.getString(c.getColumnIndex("name"));
			suggestion.setText(query);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.item_menu_windows, null);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence query) {
		// A null or empty query returns a null cursor without going to the network.
		return TextUtils.isEmpty(query) ? null : querySuggestions(context,query.toString());
	}

	@SuppressWarnings("deprecation")
	private Cursor querySuggestions(Context context, String query) {
		// CursorAdapter needs an _id column, and each row fills it with the loop index.
		MatrixCursor cursor = new MatrixCursor(new String[]{"_id","name"});
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("method", "search"));
		pairs.add(new BasicNameValuePair("name", "" + query.trim()));
		try {
			// The query is URL-encoded as UTF-8 and a key from the preferences is added. The base
			// address comes from getServiceUrl.
			String response = HttpHelper.fetchText(String.format(preferences.getServiceUrl(SUGGEST_HOST) + "complete/search?hl=en&ds=yt&client=youtube&hjson=t&cp=1&q=%s&key=%s&format=5&alt=json", URLEncoder.encode(query, "UTF-8"),preferences.getRandomApiKey()));
			JSONArray jsonArray = new JSONArray(response);
			// Reads the second element as an array of arrays and keeps element 0 of each. For
			// example, [["a",…],["b",…]] in that position yields the rows ("0","a") and ("1","b"),
			// with HTML entities decoded.
			JSONArray suggestions = jsonArray.getJSONArray(1);
			for (int i = 0; i < suggestions.length(); i++) {
				JSONArray suggestion = suggestions.getJSONArray(i);
				cursor.addRow(new String[] { "" + i,Html.fromHtml(suggestion.getString(0)).toString()});
			}
		} catch (Exception e) {
			// Any failure, whether network or parse, is only logged. The cursor then comes back
			// empty or holding the rows added before the error.
			e.printStackTrace();
		}
		return cursor;
	}
}
