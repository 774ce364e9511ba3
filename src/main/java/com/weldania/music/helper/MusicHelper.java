/*
 * Wraps the YouTube Data API client and page fetching for the app's video, channel, playlist and
 * comment lists. Each search method builds a request on the shared static client and stores that
 * request and its next-page token in instance fields. It maps the results into app entries, then
 * enriches them with a second batched call through fillVideoDetails, fillPlaylistDetails or
 * fillChannelDetails. The matching loadMore method re-runs the stored request with the stored
 * token, so it must follow its search on the same instance. The static getVideoUrls and
 * getVideoUrlsFallback read pages for a video, extract stream descriptions and return stream URLs
 * tagged by Quality. Most failures are caught and printed, so callers usually receive empty or
 * partly filled lists rather than exceptions.
 */
package com.weldania.music.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.weldania.music.VideoEntry;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.VideoInfo;
import com.weldania.music.database.YoutubeComment;
import com.weldania.music.utils.ApiKeyProvider;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;
import com.weldania.music.utils.HttpHelper;
import com.weldania.music.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Instance fields hold per-search paging state, while the client itself is static and shared by
 * all instances, so a root change made through one instance affects every other one.
 */
public class MusicHelper {
	/**
	 * getVideoUrls adds these levels in the order matching streams appear, while
	 * getVideoUrlsFallback always adds High, Medium and Low in that order.
	 */
	public enum Quality{
		High,Medium,Low
	};
	
	/**
	 * The transport and JSON factory are built once per process and reused each time initClient
	 * rebuilds the client.
	 */
	private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
	private static final JsonFactory JSON_FACTORY = new JacksonFactory(); 
	/**
	 * Shared by every instance and by the static helpers, and null until initClient first runs.
	 */
	private static YouTube youtube;
	/** Root URL of the YouTube Data API the client asks, from the service setting. */
	private static String rootUrl = YouTube.DEFAULT_ROOT_URL;
	/**
	 * Shared by the video, channel, playlist and related searches of this instance. Each loadMore
	 * method re-executes whichever query last built it.
	 */
	private YouTube.Search.List searchRequest;
	/**
	 * Built by searchPlaylistsByChannel and re-executed with a new page token by
	 * loadMorePlaylistsByChannel.
	 */
	private YouTube.Playlists.List playlistsRequest;
	/**
	 * Built by searchPlaylistVideos, and re-executed by both loadMorePlaylistItems and
	 * loadMorePlaylistVideos.
	 */
	private YouTube.PlaylistItems.List playlistItemsRequest;
	/**
	 * Next-page token shared by the video, channel and playlist searches, so starting one of them
	 * discards the paging position of any other.
	 */
	private String nextSearchToken = "";
	/**
	 * Shared by playlist-item paging and playlists-by-channel paging, so calling
	 * searchPlaylistsByChannel between searchPlaylistVideos and its loadMore puts a playlists
	 * token under the item request.
	 */
	private String nextPlaylistToken = "";
	/**
	 * Written by the channel, playlist and playlists-by-channel queries; searchVideos writes
	 * videoTotal instead.
	 */
	private int searchTotal = 0;
	/**
	 * Written by searchVideos and searchPlaylistVideos from the total the API reports.
	 */
	private int videoTotal = 0;
	/**
	 * Set to the size of the last page returned by the playlist-video and related-video methods,
	 * not a running count, so after a full first page of 20 videos it holds 20 however many pages
	 * came before.
	 */
	public int index = 0;
	public final long pageSize = 50;
	/**
	 * Next-page token for comment threads, written by searchComments and loadMoreComments.
	 */
	private String nextCommentToken = "";
	private YouTube.CommentThreads.List commentThreadsRequest;
	String cursor = "";
	/**
	 * Kept apart from nextSearchToken, yet loadMoreRelatedVideos pages the shared searchRequest,
	 * so it continues the related list only if no other search has rebuilt searchRequest since
	 * searchRelatedVideos.
	 */
	private String nextRelatedToken = "";
	/**
	 * Reset to 0 at the start of searchRelatedVideos, so a request that fails before its answer
	 * reports zero rather than the previous total.
	 */
	private int relatedTotal = 0;
	/**
	 * Building an instance reads the service setting and prepares the shared client before any
	 * search runs.
	 */
	public MusicHelper(Context context) {
		followServiceSetting(context);
	}
	/**
	 * Points the shared client at the service setting. The static helpers such as
	 * fillChannelDetails have no context: their callers have this done before them.
	 */
	public static void followServiceSetting(Context context) {
		// The configured root is read on every call, so a changed setting takes effect on the next
		// constructor or direct call, and initClient rebuilds the client only when that root
		// differs from the current one.
		rootUrl = new AppPreferences(context).getServiceUrl(YouTube.DEFAULT_ROOT_URL);
		initClient();
	}
	public int getSearchTotal() {
		return searchTotal;
	}
	public void clearSearchTotal() {
		searchTotal = 0;
	}
	public int getVideoTotal() {
		return videoTotal;
	}

	public void clearVideoTotal() {
		videoTotal = 0;
	}
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	/**
	 * Creates the shared static client on first use, and again when the service setting names
	 * another root. Every method calls this, so the static helpers such as fillVideoDetails also
	 * work before any MusicHelper has been built.
	 */
	private static void initClient() {
		// This object is used to make YouTube Data API requests. The last
		// argument is required, but since we don't need anything
		// initialized when the HttpRequest is initialized, we override
		// the interface and provide a no-op function.
		if (youtube == null || !youtube.getRootUrl().equals(rootUrl)) {
			// Reached only when no client exists or its root differs from rootUrl, so repeated
			// calls with an unchanged setting keep reusing one client.
			youtube = new YouTube.Builder(HTTP_TRANSPORT, JSON_FACTORY, new HttpRequestInitializer() {
				public void initialize(HttpRequest request) throws IOException {
				}
			}).setRootUrl(rootUrl).setApplicationName("YouTuber").build();
		}

	}

	/**
	 * Runs a fresh video search and returns the first page of up to 20 entries, enriched by
	 * fillVideoDetails. The order argument selects the sort: 1 is relevance, 2 is date and 3 is
	 * view count, while any other value sets no order, so the API default applies. Failures are
	 * printed, and the list built so far is returned: empty when the request fails, and partial
	 * and unenriched if mapping fails midway.
	 */
	public ArrayList<VideoEntry> searchVideos(String q, String key, int order) {
		ArrayList<VideoEntry> ListItems = new ArrayList<VideoEntry>();
		initClient();
		try {
			// Stored in the instance field so loadMoreVideos can re-run this exact query with the
			// next token.
			searchRequest = youtube.search().list("id,snippet");

			searchRequest.setQ(q);
			searchRequest.setKey(key);
			if (order == 1) {
				searchRequest.setOrder("relevance");
			} else if (order == 2) {
				searchRequest.setOrder("date");
			} else if (order == 3) {
				searchRequest.setOrder("viewCount");
			}
			searchRequest.setType("video");
			// The field mask returns only paging info, the next token and each item's id and
			// snippet, so any other part of the result reads as null.
			searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
			searchRequest.setMaxResults(20L);
			SearchListResponse searchResponse = searchRequest.execute();
			// Null when the answer names no further page.
			nextSearchToken = searchResponse.getNextPageToken();
			// Written to videoTotal, not searchTotal, so getSearchTotal does not reflect video
			// searches.
			videoTotal = (int) searchResponse.getPageInfo().getTotalResults();
			List<SearchResult> searchResultList = searchResponse.getItems();
			if (searchResultList != null) {
				Iterator<SearchResult> iteratorSearchResults = searchResultList
						.iterator();

				while (iteratorSearchResults.hasNext()) {

					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();

					// Double checks the kind is video.
					if (rId.getKind().equals("youtube#video")) {
						VideoEntry entry = new VideoEntry();
						entry.setVideoId(rId.getVideoId());
						entry.setTitle(singleVideo.getSnippet().getTitle());
						ListItems.add(entry);
					}
				}
			}
			// Replaces the id-and-title entries with the same list after one batched videos call
			// has added channel, thumbnail, duration, counts and local download state.
			ListItems = fillVideoDetails(ListItems, key);
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Fetches the next page of whatever query sits in searchRequest, using nextSearchToken, and
	 * must follow searchVideos on the same instance. With no search built, setPageToken throws
	 * NullPointerException before the try. After a channel or playlist search, the video-kind
	 * check drops every result and an empty list comes back. Only IOException is caught, and
	 * videoTotal is not updated.
	 */
	public ArrayList<VideoEntry> loadMoreVideos(String key) {
		ArrayList<VideoEntry> ListItems = new ArrayList<VideoEntry>();

		searchRequest.setPageToken(nextSearchToken);
		try {
			SearchListResponse searchResponse = searchRequest.execute();
			nextSearchToken = searchResponse.getNextPageToken();
			List<SearchResult> searchResultList = searchResponse.getItems();
			if (searchResultList != null) {
				Iterator<SearchResult> iteratorSearchResults = searchResultList
						.iterator();

				while (iteratorSearchResults.hasNext()) {

					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();

					// Double checks the kind is video.
					if (rId.getKind().equals("youtube#video")) {
						VideoEntry entry = new VideoEntry();
						entry.setVideoId(rId.getVideoId());
						entry.setTitle(singleVideo.getSnippet().getTitle());
						ListItems.add(entry);
					}
				}
			}
			ListItems = fillVideoDetails(ListItems, key);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Runs a fresh channel search of up to 20 results and maps each channel into a VideoInfo using
	 * this field layout: thumbnail holds the channel id, description the publish time text, id the
	 * snippet title, and channel the high thumbnail URL. Title holds the channel title, or the
	 * snippet title when that is empty. searchTotal receives the reported total. Service and IO
	 * failures print a message, and the list built so far is returned.
	 */
	public ArrayList<VideoInfo> searchChannels(String q, String key) {
		ArrayList<VideoInfo> ListItems = new ArrayList<VideoInfo>();
		try {
			initClient();
			// Replaces the shared searchRequest, so loadMoreVideos, loadMorePlaylists and
			// loadMoreRelatedVideos called afterwards would page this channel query instead.
			searchRequest = youtube.search().list("id,snippet");
			searchRequest.setQ(q);
			searchRequest.setKey(key);
			searchRequest.setType("channel");
			searchRequest.setMaxResults(20L);

			SearchListResponse searchResponse = searchRequest.execute();
			nextSearchToken = searchResponse.getNextPageToken();
			searchTotal = (int) searchResponse.getPageInfo().getTotalResults();
			List<SearchResult> searchResultList = searchResponse.getItems();

			if (searchResultList != null) {

				Iterator<SearchResult> iteratorSearchResults = searchResultList
						.iterator();

				while (iteratorSearchResults.hasNext()) {
					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();

					// Double checks the kind is channel.
					if (rId.getKind().equals("youtube#channel")) {
						VideoInfo channel = new VideoInfo();
						channel.setThumbnail(rId.getChannelId());
						channel.setDescription(singleVideo.getSnippet()
								.getPublishedAt().toString());
						channel.setId(singleVideo.getSnippet().getTitle());
						channel.setChannel(singleVideo.getSnippet().getThumbnails()
								.getHigh().getUrl());
						// TextUtils.isEmpty treats null and the empty string alike, so both fall
						// back to the snippet title.
						if(!TextUtils.isEmpty(singleVideo.getSnippet().getChannelTitle())){
							channel.setTitle(singleVideo.getSnippet().getChannelTitle());
						}else{
							channel.setTitle(singleVideo.getSnippet().getTitle());
						}
						ListItems.add(channel);

					}
				}
				// Runs only when the answer carried an item list, so a response without items
				// returns an empty list and makes no second request.
				ListItems = fillChannelDetails(ListItems, key);
			}

		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: "
					+ e.getDetails().getCode() + " : "
					+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : "
					+ e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Continues the channel query in searchRequest with nextSearchToken and maps entries as
	 * searchChannels does, except that title takes the channel title with no fallback to the
	 * snippet title. It must follow searchChannels on the same instance. Without a prior search,
	 * the NullPointerException from setPageToken reaches the caller, because only IOException is
	 * caught.
	 */
	public ArrayList<VideoInfo> loadMoreChannels(String key) {
		ArrayList<VideoInfo> ListItems = new ArrayList<VideoInfo>();

		searchRequest.setPageToken(nextSearchToken);
		try {
			SearchListResponse searchResponse = searchRequest.execute();
			nextSearchToken = searchResponse.getNextPageToken();
			List<SearchResult> searchResultList = searchResponse.getItems();
			if (searchResultList != null) {
				Iterator<SearchResult> iteratorSearchResults = searchResultList
						.iterator();

				while (iteratorSearchResults.hasNext()) {

					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();

					// Double checks the kind is channel.
					if (rId.getKind().equals("youtube#channel")) {
						VideoInfo channel = new VideoInfo();
						channel.setThumbnail(rId.getChannelId());
						channel.setDescription(singleVideo.getSnippet()
								.getPublishedAt().toString());
						channel.setId(singleVideo.getSnippet().getTitle());
						channel.setChannel(singleVideo.getSnippet().getThumbnails()
								.getHigh().getUrl());
						channel.setTitle(singleVideo.getSnippet().getChannelTitle());
						ListItems.add(channel);

					}
				}
				ListItems = fillChannelDetails(ListItems, key);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Runs a fresh playlist search of up to 20 results. Each MediaItem gets url set to the high
	 * thumbnail URL, id to the snippet title, image to the playlist id, title to the channel title
	 * and filePath to the formatted publish date. fillPlaylistDetails then finds entries by the id
	 * in image, may overwrite title, and stores the item count in duration.
	 */
	public ArrayList<MediaItem> searchPlaylists(String q, String key) {
		ArrayList<MediaItem> ListItems = new ArrayList<MediaItem>();
		initClient();
		try {
			searchRequest = youtube.search().list("id,snippet");

			searchRequest.setQ(q);
			searchRequest.setKey(key);
			searchRequest.setType("playlist");
			searchRequest.setMaxResults(20L);
			SearchListResponse searchResponse = searchRequest.execute();
			nextSearchToken = searchResponse.getNextPageToken();
			searchTotal = (int) searchResponse.getPageInfo().getTotalResults();
			List<SearchResult> searchResultList = searchResponse.getItems();
			if (searchResultList != null) {
				Iterator<SearchResult> iteratorSearchResults = searchResultList
						.iterator();

				while (iteratorSearchResults.hasNext()) {

					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();

					// Double checks the kind is playlist.
					if (rId.getKind().equals("youtube#playlist")) {

						MediaItem playlist = new MediaItem();
						playlist.setUrl(singleVideo.getSnippet().getThumbnails()
								.getHigh().getUrl());
						playlist.setId(singleVideo.getSnippet().getTitle());
						playlist.setImage(rId.getPlaylistId());
						playlist.setTitle(singleVideo.getSnippet()
								.getChannelTitle());
						// The publish time is turned into text and passed through
						// TimeUtils.formatDate, so filePath carries a display date rather than a
						// file path.
						playlist.setFilePath(TimeUtils.formatDate(singleVideo
								.getSnippet().getPublishedAt().toString()));

						ListItems.add(playlist);
					}
				}
				ListItems = fillPlaylistDetails(ListItems, key);
			}
		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: "
					+ e.getDetails().getCode() + " : "
					+ e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : "
					+ e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Next page of the query in searchRequest, mapped as in searchPlaylists. It must follow
	 * searchPlaylists on the same instance and shares loadMoreVideos' behaviour: a
	 * NullPointerException escapes when no search was built, and only IOException is caught.
	 */
	public ArrayList<MediaItem> loadMorePlaylists(String key) {
		ArrayList<MediaItem> ListItems = new ArrayList<MediaItem>();

		searchRequest.setPageToken(nextSearchToken);
		try {
			SearchListResponse searchResponse = searchRequest.execute();
			nextSearchToken = searchResponse.getNextPageToken();
			List<SearchResult> searchResultList = searchResponse.getItems();
			if (searchResultList != null) {
				Iterator<SearchResult> iteratorSearchResults = searchResultList
						.iterator();

				while (iteratorSearchResults.hasNext()) {

					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();

					// Double checks the kind is playlist.
					if (rId.getKind().equals("youtube#playlist")) {

						MediaItem playlist = new MediaItem();
						playlist.setUrl(singleVideo.getSnippet().getThumbnails()
								.getHigh().getUrl());
						playlist.setId(singleVideo.getSnippet().getTitle());
						playlist.setImage(rId.getPlaylistId());
						playlist.setTitle(singleVideo.getSnippet()
								.getChannelTitle());
						playlist.setFilePath(TimeUtils.formatDate(singleVideo
								.getSnippet().getPublishedAt().toString()));

						ListItems.add(playlist);
					}
				}
				ListItems = fillPlaylistDetails(ListItems, key);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Re-executes playlistItemsRequest with nextPlaylistToken and maps video items into entries.
	 * Unlike loadMorePlaylistVideos, it records no playlist item id and leaves index unchanged.
	 * Every exception is caught and an empty or partial list is returned, including the
	 * NullPointerException raised when no playlist was opened.
	 */
	public ArrayList<VideoEntry> loadMorePlaylistItems(String key) {
		ArrayList<VideoEntry> ListItems = new ArrayList<VideoEntry>();
		try {
			playlistItemsRequest.setPageToken(nextPlaylistToken);
			PlaylistItemListResponse playlistItemResponse = playlistItemsRequest
					.execute();
			nextPlaylistToken = playlistItemResponse.getNextPageToken();
			List<PlaylistItem> playlistItemList = playlistItemResponse
					.getItems();
			if (playlistItemList != null) {
				Iterator<PlaylistItem> iteratorPlaylistItem = playlistItemList
						.iterator();

				while (iteratorPlaylistItem.hasNext()) {
					PlaylistItem singlePlaylistItem = iteratorPlaylistItem
							.next();
					ResourceId rId = singlePlaylistItem.getSnippet()
							.getResourceId();

					// Double checks the kind is video.
					if (rId.getKind().equals("youtube#video")) {
						VideoEntry entry = new VideoEntry();
						entry.setVideoId(rId.getVideoId());
						entry.setTitle(singlePlaylistItem.getSnippet().getTitle());
						ListItems.add(entry);
					}
				}
				ListItems = fillVideoDetails(ListItems, key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Opens a playlist by id and returns its first page of up to 20 videos, each carrying its
	 * playlist item id. The request is kept for the loadMore methods, videoTotal receives the
	 * reported item count, and index receives the size of the returned page.
	 */
	public ArrayList<VideoEntry> searchPlaylistVideos(String playListId, String key) {
		initClient();
		ArrayList<VideoEntry> ListItems = new ArrayList<VideoEntry>();

		try {
			playlistItemsRequest = youtube.playlistItems().list("snippet");
			playlistItemsRequest.setKey(key);
			playlistItemsRequest.setPlaylistId(playListId);
			playlistItemsRequest
					.setFields("pageInfo,nextPageToken,items(id,snippet/title,snippet/resourceId)");
			playlistItemsRequest.setMaxResults(20L);
			PlaylistItemListResponse playlistItemResponse = playlistItemsRequest
					.execute();
			nextPlaylistToken = playlistItemResponse.getNextPageToken();
			videoTotal = (int) playlistItemResponse.getPageInfo()
					.getTotalResults();
			Log.e("IMusicHelperSearchingVideo", "searchChannelItems()----> : "
					+ playlistItemResponse.getPageInfo().getTotalResults());
			List<PlaylistItem> playlistItemList = playlistItemResponse.getItems();
			if (playlistItemList != null) {
				Iterator<PlaylistItem> iteratorPlaylistItem = playlistItemList
						.iterator();

				while (iteratorPlaylistItem.hasNext()) {
					PlaylistItem singlePlaylistItem = iteratorPlaylistItem
							.next();
					ResourceId rId = singlePlaylistItem.getSnippet()
							.getResourceId();

					// Double checks the kind is video.
					if (rId.getKind().equals("youtube#video")) {
						VideoEntry entry = new VideoEntry();
						entry.setVideoId(rId.getVideoId());
						entry.setTitle(singlePlaylistItem.getSnippet().getTitle());
						// The playlist item id, which is distinct from the video id, is kept on
						// the entry.
						entry.setPlaylistItemId(singlePlaylistItem.getId());
						ListItems.add(entry);
					}
				}
				ListItems = fillVideoDetails(ListItems, key);

				// Reached only when the answer carried items, so a failed request leaves index at
				// its previous value.
				setIndex(ListItems.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Continues playlistItemsRequest like loadMorePlaylistItems, but also keeps each playlist item
	 * id and sets index to the size of this page. It must follow searchPlaylistVideos on the same
	 * instance. All exceptions are caught, giving an empty or partial list.
	 */
	public ArrayList<VideoEntry> loadMorePlaylistVideos(String key) {
		ArrayList<VideoEntry> ListItems = new ArrayList<VideoEntry>();

		try {
			playlistItemsRequest.setPageToken(nextPlaylistToken);
			PlaylistItemListResponse playlistItemResponse = playlistItemsRequest
					.execute();
			nextPlaylistToken = playlistItemResponse.getNextPageToken();
			List<PlaylistItem> playlistItemList = playlistItemResponse.getItems();
			if (playlistItemList != null) {
				Iterator<PlaylistItem> iteratorPlaylistItem = playlistItemList
						.iterator();

				while (iteratorPlaylistItem.hasNext()) {
					PlaylistItem singlePlaylistItem = iteratorPlaylistItem
							.next();
					ResourceId rId = singlePlaylistItem.getSnippet()
							.getResourceId();

					// Double checks the kind is video.
					if (rId.getKind().equals("youtube#video")) {
						VideoEntry entry = new VideoEntry();
						entry.setVideoId(rId.getVideoId());
						entry.setTitle(singlePlaylistItem.getSnippet().getTitle());
						entry.setPlaylistItemId(singlePlaylistItem.getId());
						ListItems.add(entry);
					}
				}
				ListItems = fillVideoDetails(ListItems, key);

				setIndex(ListItems.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	// Search playlist by channelId
	public ArrayList<MediaItem> searchPlaylistsByChannel(String channelId, String key) {
		// Builds playlistsRequest for the channel and keeps it for loadMorePlaylistsByChannel. The
		// next token goes to nextPlaylistToken, which playlist-item paging also uses, and the
		// total goes to searchTotal. All exceptions are caught, and the entries mapped so far are
		// returned unenriched.
		initClient();
		ArrayList<MediaItem> ListItems = new ArrayList<MediaItem>();
		try {
			playlistsRequest = youtube.playlists().list("snippet");
			playlistsRequest.setKey(key);
			playlistsRequest.setChannelId(channelId);
			playlistsRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
			playlistsRequest.setMaxResults(20L);
			PlaylistListResponse playlistResponse = playlistsRequest.execute();
			nextPlaylistToken = playlistResponse.getNextPageToken();
			searchTotal = (int) playlistResponse.getPageInfo().getTotalResults();
			List<Playlist> playlistItemList = playlistResponse.getItems();
			if (playlistItemList != null) {
				Iterator<Playlist> iteratorPlaylistItem = playlistItemList.iterator();

				while (iteratorPlaylistItem.hasNext()) {

					Playlist singlePlaylistItem = iteratorPlaylistItem.next();
					String playlistId = singlePlaylistItem.getId();
					String title = singlePlaylistItem.getSnippet().getTitle();
					// Uses the medium thumbnail, where the search-based methods use the high one.
					// A missing thumbnail throws here, ending the loop through the catch below.
					String thumbnail = singlePlaylistItem.getSnippet().getThumbnails().getMedium().getUrl();

					MediaItem playlist = new MediaItem();
					playlist.setUrl(thumbnail);
					playlist.setId(title);
					playlist.setImage(playlistId);
					playlist.setTitle(singlePlaylistItem.getSnippet()
							.getChannelTitle());
					// As in searchPlaylists, filePath receives a formatted date, not a path.
					playlist.setFilePath(TimeUtils.formatDate(singlePlaylistItem
							.getSnippet().getPublishedAt().toString()));

					ListItems.add(playlist);
				}
				ListItems = fillPlaylistDetails(ListItems, key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Continues playlistsRequest with nextPlaylistToken and refreshes searchTotal from this page.
	 * It must follow searchPlaylistsByChannel with no searchPlaylistVideos in between, since that
	 * call rewrites the shared token. All exceptions become an empty or partial list.
	 */
	public ArrayList<MediaItem> loadMorePlaylistsByChannel(String key) {
		ArrayList<MediaItem> ListItems = new ArrayList<MediaItem>();

		try {
			playlistsRequest.setPageToken(nextPlaylistToken);
			PlaylistListResponse playlistItemResponse = playlistsRequest
					.execute();
			nextPlaylistToken = playlistItemResponse.getNextPageToken();
			searchTotal = (int) playlistItemResponse.getPageInfo()
					.getTotalResults();
			List<Playlist> playlistItemList = playlistItemResponse.getItems();
			if (playlistItemList != null) {
				Iterator<Playlist> iteratorPlaylistItem = playlistItemList
						.iterator();
				while (iteratorPlaylistItem.hasNext()) {

					Playlist singlePlaylistItem = iteratorPlaylistItem.next();
					String playlistId = singlePlaylistItem.getId();
					String title = singlePlaylistItem.getSnippet().getTitle();
					String thumbnail = singlePlaylistItem.getSnippet()
							.getThumbnails().getMedium().getUrl();

					MediaItem playlist = new MediaItem();
					playlist.setUrl(thumbnail);
					playlist.setId(title);
					playlist.setImage(playlistId);
					playlist.setTitle(singlePlaylistItem.getSnippet()
							.getChannelTitle());
					playlist.setFilePath(TimeUtils.formatDate(singlePlaylistItem
							.getSnippet().getPublishedAt().toString()));
					ListItems.add(playlist);
				}
				ListItems = fillPlaylistDetails(ListItems, key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	// Comment Search
	public ArrayList<YoutubeComment> searchComments(String videoID, String key) {
		// Fetches up to 50 top-level comment threads, ordered by time, as plain text, and keeps
		// the request for loadMoreComments. Only IOException is caught, so other runtime errors
		// reach the caller.
		ArrayList<YoutubeComment> ListItems = new ArrayList<YoutubeComment>();
		initClient();
		try {
			commentThreadsRequest = youtube.commentThreads()
					.list("snippet")
					.setVideoId(videoID).setTextFormat("plainText")
					.setOrder("time").setMaxResults(50L).setKey(key);

			CommentThreadListResponse commentThreadsResponse = commentThreadsRequest
					.execute();
			nextCommentToken = commentThreadsResponse.getNextPageToken();
			List<CommentThread> videoComments = commentThreadsResponse
					.getItems();

			// An absent item list would throw NullPointerException here, which the IOException
			// catch does not handle.
			if (videoComments.isEmpty()) {
				System.out.println("Can't get video comments.");
			} else {
				for (CommentThread aCommentThread : videoComments) {

					CommentSnippet commentSnippet = aCommentThread
							.getSnippet().getTopLevelComment().getSnippet();
					YoutubeComment comment = new YoutubeComment();
					// The author's profile image URL is stored in the comment's id. Appending ""
					// turns a null value into the text "null" instead of leaving null.
					comment.setId(commentSnippet.getAuthorProfileImageUrl()
							+ "");
					comment.setComment(commentSnippet.getTextDisplay() + "");
					comment.setUserName(commentSnippet.getAuthorDisplayName()
							+ "");
					// The publish time has no such guard, so a missing date throws
					// NullPointerException, which is not caught here.
					comment.setPublishedDate(commentSnippet.getPublishedAt()
							.toString());
					ListItems.add(comment);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Continues the comment request with nextCommentToken and maps threads as searchComments does.
	 * Without a prior searchComments, the NullPointerException from setPageToken is not caught,
	 * since only IOException is.
	 */
	public ArrayList<YoutubeComment> loadMoreComments() {
		ArrayList<YoutubeComment> ListItems = new ArrayList<YoutubeComment>();
		try {
			commentThreadsRequest.setPageToken(nextCommentToken);
			CommentThreadListResponse commentThreadsResponse = commentThreadsRequest
					.execute();
			nextCommentToken = commentThreadsResponse.getNextPageToken();
			List<CommentThread> videoComments = commentThreadsResponse
					.getItems();

			if (videoComments.isEmpty()) {
				System.out.println("Can't get video comments.");
			} else {
				for (CommentThread aCommentThread : videoComments) {

					CommentSnippet commentSnippet = aCommentThread
							.getSnippet().getTopLevelComment().getSnippet();
					YoutubeComment comment = new YoutubeComment();
					comment.setId(commentSnippet.getAuthorProfileImageUrl()
							+ "");
					comment.setComment(commentSnippet.getTextDisplay() + "");
					comment.setUserName(commentSnippet.getAuthorDisplayName()
							+ "");
					comment.setPublishedDate(commentSnippet.getPublishedAt()
							.toString());
					ListItems.add(comment);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return ListItems;
	}
	
	/**
	 * Returns stream URLs for the video named by videoUrl by reading pages whose addresses are
	 * formatted from encoded templates. The first page is parsed by parseStreams when it contains
	 * the marker sig; otherwise the second page is fetched and parsed by parseStreamsAlt. Each
	 * quality level keeps the first stream of that level whose extension contains mp4 or 3gp, so
	 * at most three entries come back.
	 */
	@SuppressLint("DefaultLocale")
    public static List<YoutubeVideo> getVideoUrls(String videoUrl, String sig) {
        List<YoutubeVideo> videos = new ArrayList<YoutubeVideo>();
        String url = String.format(AppUtils.decodeBase64Tagged("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"), videoUrl);
        String urlEmbed = String.format(AppUtils
                .decodeBase64Tagged("aHR0cHM6Ly93d3cueW91dHViZS5jb20vZ2V0X3ZpZGVvX2luZm8/aHRtbDU9MSZ2aWRlb19pZD0lcyZjcG49ZUV3M2dpRFR3UVlEd0xmVCZldXJsPWh0dHBzOi8vZ29vZ2xlLmNvbS52biZlbD1lbWJlZGRlZCZzdHM9MTY2NTcmbGFjdD0xJndpZHRoPTY0MCZoZWlnaHQ9Mzg1JmVpPXlwX1ZWWjd4TkpMOW9BUHVub1NvRHc="),
                videoUrl);
        String pageSource = fetchPage(url);
        ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>();
        // fetchPage returns null on any failure. TextUtils.isEmpty covers both that and an empty
        // body, leaving streams empty, so the method returns an empty list.
        if (!TextUtils.isEmpty(pageSource)) {
            if (pageSource.contains(sig)) {
                streams = parseStreams(pageSource, sig);
            } else {
                pageSource = HttpHelper.fetchText(urlEmbed);
                streams = parseStreamsAlt(pageSource, sig);
            }
        }
        // The parsers return null for a null page, hence the null test beside the empty one.
        if (streams != null && !streams.isEmpty()) {
            // These hold the URL already chosen for each level, and an empty value means the level
            // is still open. Each stream takes at most one branch, and a later stream of an
            // already filled level matches none. Example: streams (mp4, high, A), (3gp, high, B),
            // (mp4, low, C) give High A and Low C, and B is skipped.
            String highHD = "";
            String highStd = "";
            String lowStd = "";
            for (StreamInfo stream: streams) {
                if (TextUtils.isEmpty(highHD) && stream.ext.toLowerCase().contains("mp4") && stream.type.toLowerCase().contains("high")) {
                    highHD = stream.url;
                    if (!TextUtils.isEmpty(stream.url)) {
                        videos.add(new YoutubeVideo(Quality.High, stream.url));
                    }
                } else if (TextUtils.isEmpty(highHD) && stream.ext.toLowerCase().contains("3gp")
                        && stream.type.toLowerCase().contains("high")) {
                    highHD = stream.url;
                    if (!TextUtils.isEmpty(stream.url)) {
                        videos.add(new YoutubeVideo(Quality.High, stream.url));
                    }
                } else if (TextUtils.isEmpty(highStd) && stream.ext.toLowerCase().contains("mp4")
                        && stream.type.toLowerCase().contains("medium")) {
                    highStd = stream.url;
                    if (!TextUtils.isEmpty(stream.url)) {
                        videos.add(new YoutubeVideo(Quality.Medium, stream.url));
                    }
                } else if (TextUtils.isEmpty(highStd) && stream.ext.toLowerCase().contains("3gp")
                        && stream.type.toLowerCase().contains("medium")) {
                    highStd = stream.url;
                    if (!TextUtils.isEmpty(stream.url)) {
                        videos.add(new YoutubeVideo(Quality.Medium, stream.url));
                    }
                } else if (TextUtils.isEmpty(lowStd) && stream.ext.toLowerCase().contains("mp4")
                        && stream.type.toLowerCase().contains("low")) {
                    lowStd = stream.url;
                    if (!TextUtils.isEmpty(stream.url)) {
                        videos.add(new YoutubeVideo(Quality.Low, stream.url));
                    }
                } else if (TextUtils.isEmpty(lowStd) && stream.ext.toLowerCase().contains("3gp")
                        && stream.type.toLowerCase().contains("low")) {
                    lowStd = stream.url;
                    if (!TextUtils.isEmpty(stream.url)) {
                        videos.add(new YoutubeVideo(Quality.Low, stream.url));
                    }
                }
            }
        }
        
        
        return videos;
    }
	
	 private static String fetchPage(String url) {
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpGet httpGet = new HttpGet(url);
	        try {
	            HttpResponse httpResponse = httpClient.execute(httpGet);
	            HttpEntity httpEntity = httpResponse.getEntity();
	            InputStream is = httpEntity.getContent();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	            StringBuilder sb = new StringBuilder();
	            String line = null;
	            while ((line = reader.readLine()) != null) {
	                line = line.replace("\\u0026", "&");
	                sb.append(line);
	            }
	            is.close();
	            return sb.toString();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    
	    /**
	     * Finds the stream descriptions that follow sig in the page. The text starting
	     * sig.length() + 4 characters after the marker runs up to the first quote-comma pair, is
	     * split on commas, and each piece is parsed by parseStream. Only streams with a non-empty
	     * URL are kept. Returns null for a null page, and an empty list when the marker is absent
	     * or found at index 0.
	     */
	    public static ArrayList<StreamInfo> parseStreams(String pagesource, String sig) {
	        ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>();
	        
	            if (pagesource == null) {
	                return null;
	            }
	            try {
	                pagesource.replaceAll("\\u0026", "&");
	                
	                if (!TextUtils.isEmpty(pagesource)) {
	                    int fmtStartIdx = pagesource.indexOf(sig);
	                    if (fmtStartIdx > 0) {
	                        String quote = "\",";
	                        // Example: a 10-character sig found at index 100 makes the tail start
	                        // at index 114. If no quote-comma pair follows, indexOf gives -1,
	                        // substring throws, and the catch returns the still empty list.
	                        String fmtTail = pagesource.substring(fmtStartIdx + sig.length() + 4);
	                        String fmtString = fmtTail.substring(0, fmtTail.indexOf(quote));
	                        if (!TextUtils.isEmpty(fmtString)) {
	                            String[] items = fmtString.split(",");
	                            if (items != null && items.length > 0) {
	                                for (String item: items) {
	                                    StreamInfo streamInfo = parseStream(item);
	                                    if (streamInfo != null && !TextUtils.isEmpty(streamInfo.url)) {
	                                        streams.add(streamInfo);
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        
	        return streams;
	    }

	    /**
	     * Turns one "&"-separated query into a StreamInfo. Each part is URL-decoded and set by the
	     * first test it passes, in this order: a part containing "http" supplies the URL from that
	     * word onward; mp4 or 3gp sets ext; then hd or high, medium, or low or small sets type. A
	     * part holding both "http" and "mp4" only sets the URL. Example:
	     * "quality=hd720&type=video%2Fmp4" gives type high and ext mp4.
	     */
	    private static StreamInfo parseStream(String query) {
	        StreamInfo streamInfo = null;
	        try {
	            streamInfo = new StreamInfo("", "", "");
	            String[] parts = query.split("&");
	            
	            if (parts != null && parts.length > 0) {
	                for (int i = 0; i < parts.length; i++) {
	                    // A malformed percent escape such as "%zz" makes decode throw, and the
	                    // whole stream becomes null through the catch.
	                    parts[i] = URLDecoder.decode(parts[i], "UTF-8");
	                    if (!TextUtils.isEmpty(parts[i])) {
	                        if (parts[i].contains("http")) {
	                            String url = parts[i].substring(parts[i].indexOf("http"));
	                            // Each later http part is placed in front of the URL gathered so
	                            // far, so for parts P1 then P2 the URL becomes P2 followed by P1.
	                            streamInfo.url = new StringBuilder(url).append(streamInfo.url).toString();
	                        } else if (parts[i].contains("mp4")) {
	                            streamInfo.ext = "mp4";
	                        } else if (parts[i].contains("3gp")) {
	                            streamInfo.ext = "3gp";
	                        } else if (parts[i].contains("hd") || parts[i].contains("high")) {
	                            streamInfo.type = "high";
	                        } else if (parts[i].contains("medium")) {
	                            streamInfo.type = "medium";
	                        } else if (parts[i].contains("low") || parts[i].contains("small")) {
	                            streamInfo.type = "low";
	                        }
	                    }
	                }
	            }
	        } catch (Exception e) {
	            streamInfo = null;
	            e.printStackTrace();
	        }
	        return streamInfo;
	    }
	    
	  /**
	   * Variant for the second page. The text starts one character after sig, ends at the first
	   * "&" when that lies past position 0, and splits into entries on the encoded comma "%2C".
	   * Within each entry, the encoded "%26" is turned back into "&" so parseStreamAlt can split
	   * it into fields. Returns null for a null page, and an empty list when the marker is absent
	   * or found at index 0.
	   */
	  public static ArrayList<StreamInfo> parseStreamsAlt(String pagesource, String sig) {
	        ArrayList<StreamInfo> streams = new ArrayList<StreamInfo>();
	        
	            if (pagesource == null) {
	                return null;
	            }
	            try {
	                if (!TextUtils.isEmpty(pagesource)) {
	                    int fmtStartIdx = pagesource.indexOf(sig);

	                    if (fmtStartIdx > 0) {
	                        String fmtString = pagesource.substring(fmtStartIdx + sig.length() + 1);
	                        if (fmtString.indexOf("&") > 0) {
	                            fmtString = fmtString.substring(0, fmtString.indexOf("&"));
	                        }
	                        if (!TextUtils.isEmpty(fmtString)) {
	                            String[] items = fmtString.split("%2C");
	                            if (items != null && items.length > 0) {
	                                for (String item: items) {
	                                    item = item.replace("%26", "&");
	                                    StreamInfo streamInfo = parseStreamAlt(item);
	                                    if (streamInfo != null && !TextUtils.isEmpty(streamInfo.url)) {
	                                        streams.add(streamInfo);
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	        
	        return streams;
	    }

	    /**
	     * Applies the same tests as parseStream, but a URL part replaces any earlier URL instead
	     * of being prepended, and it is decoded a second time to handle pieces encoded twice.
	     * Example: "url=http%253A" becomes "url=http%3A" after the first decode, and the URL part
	     * "http:" after the second.
	     */
	    private static StreamInfo parseStreamAlt(String query) {
	        StreamInfo streamInfo = null;
	        try {
	            streamInfo = new StreamInfo("", "", "");
	            String[] parts = query.split("&");
	            
	            if (parts != null && parts.length > 0) {
	                for (int i = 0; i < parts.length; i++) {
	                    parts[i] = URLDecoder.decode(parts[i], "UTF-8");
	                    if (!TextUtils.isEmpty(parts[i])) {
	                        if (parts[i].contains("http")) {
	                            streamInfo.url = parts[i].substring(parts[i].indexOf("http"));
	                            streamInfo.url = URLDecoder.decode(streamInfo.url, "UTF-8");
	                        } else if (parts[i].contains("mp4")) {
	                            streamInfo.ext = "mp4";
	                        } else if (parts[i].contains("3gp")) {
	                            streamInfo.ext = "3gp";
	                        } else if (parts[i].contains("hd") || parts[i].contains("high")) {
	                            streamInfo.type = "high";
	                        } else if (parts[i].contains("medium")) {
	                            streamInfo.type = "medium";
	                        } else if (parts[i].contains("low") || parts[i].contains("small")) {
	                            streamInfo.type = "low";
	                        }
	                    }
	                }
	            }
	        } catch (Exception e) {
	            streamInfo = null;
	            e.printStackTrace();
	        }
	        return streamInfo;
	    }

	/**
	 * Obtains stream URLs through a remote parser instead of local parsing. The description text
	 * cut from a page is posted as the form field "content", and the JSON reply supplies an "hd"
	 * and an "sd" value. Whenever a non-empty reply arrives, exactly three entries are added: High
	 * from hd, and both Medium and Low from sd, so URLs may be empty. Any failure, including a
	 * reply missing either key, returns an empty list.
	 */
	public static List<YoutubeVideo> getVideoUrlsFallback(String vUrl, String sig) {
		List<YoutubeVideo> videoList = new ArrayList<YoutubeVideo>();
		String url = String.format(AppUtils.decodeBase64Tagged("aHR0cDovL3d3dy55b3V0dWJlLmNvbS93YXRjaDWa8S92PSVz"), vUrl);
		String response = "";
		try {
			String content = HttpHelper.fetchText(url);
			if (content.contains(sig)) {
				// Uses the same sig.length() + 4 offset as parseStreams. The tail is cut only when
				// a quote-comma pair appears past position 0; otherwise the whole tail is sent.
				int start = content.indexOf(sig) + sig.length() + 4;
				content = content.substring(start);
				String endTag = "\",";
				if (content.indexOf(endTag) > 0) {
					content = content.substring(0, content.indexOf(endTag));
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", content));
				response = HttpHelper.httpPost(AppUtils.decodeBase64Marked("aHR0cDovL2lvc2RhdGFtb2JpLmNvbS9zOC9wYXJzZXJsaW5rbXA0L2FwaS9TZXJ2aWNlcy9Zb3V0dWJlLWa8S0xpbmtNcDQ="), params);
			} else {
				String urlEmbed = String.format(AppUtils
						.decodeBase64Tagged("aHR0cHM6Ly93d3cueW91dHViZS5jb20vZ2V0X3ZpZGVvX2luZm8/aHRtbDU9MSZ2aWRlb19pZD0lcyZjcG49ZUV3M2dpRFR3UVlEd0xmVCZldXJsPWh0dHBzOi8vZ29vZ2xlLmNvbS52biZlbD1lbWJlZGRlZCZzdHM9MTY2NTcmbGFjdD0xJndpZHRoPTY0MCZoZWlnaHQ9Mzg1JmVpPXlwX1ZWWjd4TkpMOW9BUHVub1NvRHc="),
						vUrl);
				// This branch does not test for the marker, so when sig is absent indexOf gives -1
				// and the cut starts at sig.length() + 3. A null body throws, and the list comes
				// back empty.
				content = HttpHelper.fetchText(urlEmbed);
				int start = content.indexOf(sig) + sig.length() + 4;
				content = content.substring(start); 
				String endTag = "\",";
				if (content.indexOf(endTag) > 0) {
					content = content.substring(0, content.indexOf(endTag));
				}

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("content", content));
				response = HttpHelper.httpPost(AppUtils.decodeBase64Marked("aHR0cDovL2lvc2RhdGFtb2JpLmNvbS9zOC9wYXJzZXJsaW5rbWa8SXA0L2FwaS9TZXJ2aWNlcy9Zb3V0dWJlSW5mby9MaW5rTXA0SW5mbw=="), params);
			}
			if (!TextUtils.isEmpty(response)) {
				JSONObject jsObj = new JSONObject(response);
				String high = jsObj.getString("hd");
				String low = jsObj.getString("sd");
				// Any value under 8 characters is treated as no URL: a 3-character value becomes
				// empty, while a 12-character one is kept.
				if (high.length() < 8) {
					high = "";
				}
				if (low.length() < 8) {
					low = "";
				}
				videoList.add(new YoutubeVideo(Quality.High, high));
				videoList.add(new YoutubeVideo(Quality.Medium, low));
				videoList.add(new YoutubeVideo(Quality.Low, low));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videoList;
	}

	/**
	 * Looks for a downloaded copy at the external storage path plus "/WonTubeVideo/" plus the
	 * video id plus ".mp4", so id "abc" maps to .../WonTubeVideo/abc.mp4. If the file exists, it
	 * sets the local path and download state 1 and returns true. Otherwise it clears the path,
	 * sets state 0 and returns false. The entry is changed in place either way.
	 */
	public static boolean checkLocalVideo(VideoEntry video) {
		boolean result = true;
		File localDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/WonTubeVideo/");
		String localVideoPath = localDirectory.getAbsolutePath() + "/" + video.getVideoId() + ".mp4";
		if (new File(localVideoPath).exists()) {
			video.setLocalPath(localVideoPath);
			video.setDownloadState(1);
		} else {
			video.setLocalPath("");
			video.setDownloadState(0);
			result = false;
		}
		return result;
	}

	public int getRelatedTotal() {
		return relatedTotal;
	}

	/**
	 * Runs a fresh search for videos related to videoId, 20 per page, enriched by
	 * fillVideoDetails. The request goes into the shared searchRequest, the token into
	 * nextRelatedToken, the total into relatedTotal and the page size into index. Any later search
	 * on this instance replaces the query that loadMoreRelatedVideos would continue.
	 */
	public ArrayList<VideoEntry> searchRelatedVideos(String key, String videoId) {
		ArrayList<VideoEntry> ListItems = new ArrayList<VideoEntry>();
		relatedTotal = 0;
		initClient();
		try {
			searchRequest = youtube.search().list("id,snippet");
			
			searchRequest.setKey(key);
			searchRequest.setRelatedToVideoId(videoId);
			searchRequest.setType("video");
			searchRequest.setFields("pageInfo,nextPageToken,items(id,snippet)");
			searchRequest.setMaxResults(20L);
			SearchListResponse searchResponse = searchRequest.execute();
			nextRelatedToken = searchResponse.getNextPageToken();
			relatedTotal = (int) searchResponse.getPageInfo().getTotalResults();
			List<SearchResult> searchResultList = searchResponse.getItems();
			if (searchResultList != null) {
				Iterator<SearchResult> iteratorSearchResults = searchResultList.iterator();
				while (iteratorSearchResults.hasNext()) {
					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();
					// Double checks the kind is video.
					if (rId.getKind().equals("youtube#video")) {
						VideoEntry entry = new VideoEntry();
						entry.setVideoId(rId.getVideoId());
						entry.setTitle(singleVideo.getSnippet().getTitle());
						ListItems.add(entry);
					}
				}
			}
			ListItems = fillVideoDetails(ListItems, key);
			setIndex(ListItems.size());
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Next page of related videos using nextRelatedToken. It must follow searchRelatedVideos with
	 * no other search on this instance in between. Without a prior search, setPageToken throws
	 * before the try, and only IOException is caught inside it.
	 */
	public ArrayList<VideoEntry> loadMoreRelatedVideos(String key) {
		ArrayList<VideoEntry> ListItems = new ArrayList<VideoEntry>();
		searchRequest.setPageToken(nextRelatedToken);
		try {
			SearchListResponse searchResponse = searchRequest.execute();
			nextRelatedToken = searchResponse.getNextPageToken();
			List<SearchResult> searchResultList = searchResponse.getItems();
			if (searchResultList != null) {
				Iterator<SearchResult> iteratorSearchResults = searchResultList.iterator();
				while (iteratorSearchResults.hasNext()) {
					SearchResult singleVideo = iteratorSearchResults.next();
					ResourceId rId = singleVideo.getId();
					// Double checks the kind is video.
					if (rId.getKind().equals("youtube#video")) {
						VideoEntry entry = new VideoEntry();
						entry.setVideoId(rId.getVideoId());
						entry.setTitle(singleVideo.getSnippet().getTitle());
						ListItems.add(entry);
					}
				}
			}
			ListItems = fillVideoDetails(ListItems, key);
			setIndex(ListItems.size());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ListItems;
	}

	/**
	 * Fills one entry in place using the key from ApiKeyProvider and three requests: the video
	 * snippet, then its channel, then its category. These supply description, channel name and id,
	 * publish date, subscriber count, channel thumbnail and category. Each field is guarded
	 * separately, so a missing value leaves the others. Request failures are printed, and the same
	 * entry is returned.
	 */
	public VideoEntry fillVideoInfo(Context context, VideoEntry video) {
		try {
			initClient();
			YouTube.Videos.List videosRequest = youtube.videos().list("id,snippet");
			videosRequest.setKey(ApiKeyProvider.getApiKey(context));
			videosRequest.setId(video.getVideoId());
			videosRequest.setFields("items(snippet)");
			videosRequest.setMaxResults(20L);
			VideoListResponse videoResponse = videosRequest.execute();
			List<Video> videoList = videoResponse.getItems();
			// An unknown id yields no items, and the entry is returned unchanged without the
			// channel or category requests.
			if (videoList != null && videoList.size() > 0) {
				Video singleVideo = videoList.get(0);
				try {
					video.setDescription(singleVideo.getSnippet().getDescription());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setChannelName(singleVideo.getSnippet().getChannelTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setChannelId(singleVideo.getSnippet().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					video.setPublishedDate(TimeUtils.formatDate(singleVideo.getSnippet()
							.getPublishedAt().toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				

				// Channel info
				ChannelListResponse channelResponse = youtube.channels().list("snippet,statistics")
						.setId(singleVideo.getSnippet().getChannelId())
						.setKey(ApiKeyProvider.getApiKey(context))
						.execute();
				if(channelResponse != null && channelResponse.size() > 0){
					// An exception from this line, outside the inner guards, ends the method
					// through the outer catch, so the category request below is never made.
					Channel singleChannel = channelResponse.getItems().get(0);
					try{
						// Failures here and in the next block are swallowed without printing, so a
						// hidden subscriber count leaves the field as it was.
						video.setSubscriberCount(singleChannel.getStatistics().getSubscriberCount().longValue());
					}catch(Exception e){
						
					}
					try{
						video.setChannelThumbnail(singleChannel.getSnippet().getThumbnails().getHigh().getUrl());
					}catch(Exception e){
						
					}
				}

				// Get Category
				VideoCategoryListResponse categoryResponse = youtube.videoCategories().list("snippet")
						.setId(singleVideo.getSnippet().getCategoryId())
						.setKey(ApiKeyProvider.getApiKey(context))
						.execute();
				// The category lookup sits in its own try, so an empty category list is printed
				// and ignored.
				if (categoryResponse != null) {
					try {
						video.setCategory((categoryResponse.getItems().get(0))
								.getSnippet().getTitle());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return video;
	}

	/**
	 * Enriches the entries in place with one videos request asking for at most 20 results. Its id
	 * parameter lists every entry's video id, each followed by a comma: ids a and b are sent as
	 * "a,b,". Each field is set in its own try, so a missing value skips only that field, and
	 * every updated entry also gets its local download state. The same list is returned,
	 * unenriched if the request fails.
	 */
	public static ArrayList<VideoEntry> fillVideoDetails(ArrayList<VideoEntry> items, String key) {
		try {
			initClient();
			// The parts requested here supply channel and title (snippet), counts (statistics) and
			// duration (contentDetails), matching the setters below.
			YouTube.Videos.List videoRequest = youtube.videos().list("id,snippet,statistics,contentDetails");
			videoRequest.setKey(key);
			String ids = "";
			for (int i = 0; i < items.size(); i++) {
				ids += items.get(i).getVideoId() + ",";
			}
			videoRequest.setId(ids);
			videoRequest.setFields("items(id,snippet,statistics,contentDetails)");
			videoRequest.setMaxResults(20L);
			VideoListResponse videoResponse = videoRequest.execute();
			List<Video> videoList = videoResponse.getItems();
			if (videoList != null && videoList.size() > 0) {
				// Fewer results than requested: match each result to its entry by id
				if (videoList.size() < items.size()) {
					for (int j = 0; j < videoList.size(); j++) {
						Video singleVideo = videoList.get(j);
						for (int index = 0; index < items.size(); index++) {
							if (items.get(index).getVideoId().equals(singleVideo.getId())) {
								try {
									items.get(index).setChannelTitle(singleVideo.getSnippet().getChannelTitle());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									items.get(index).setTitle(singleVideo.getSnippet().getTitle());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									items.get(index).setThumbnailUrl(singleVideo.getSnippet().getThumbnails()
											.getHigh().getUrl().toString());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									items.get(index).setDuration(TimeUtils.parseIsoDuration(singleVideo.getContentDetails().getDuration()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									items.get(index).setViewCount(singleVideo.getStatistics().getViewCount().longValue());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									// The like count arrives as a big integer. Above
									// Integer.MAX_VALUE, for example 3000000000, parseInt throws
									// NumberFormatException, and the entry keeps its previous like
									// count.
									items.get(index).setLikeCount(Integer.parseInt(singleVideo.getStatistics().getLikeCount().toString()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									items.get(index).setDislikeCount(Integer.parseInt(singleVideo.getStatistics().getDislikeCount().toString()));
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									items.get(index).setChannelId(singleVideo.getSnippet().getChannelId());
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									checkLocalVideo(items.get(index));
								} catch (Exception e) {
									e.printStackTrace();
								}
								// Stops at the first entry with that id, so duplicate ids in the
								// list leave later copies unfilled.
								break;
							}
						}
					}
				} else {
					// With as many results as entries, the j-th result is applied to the j-th
					// entry, which relies on the answer keeping the order the ids were sent in.
					for (int j = 0; j < videoList.size(); j++) {
						Video singleVideo = videoList.get(j);
						try {
							items.get(j).setChannelTitle(singleVideo.getSnippet().getChannelTitle());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							items.get(j).setTitle(singleVideo.getSnippet().getTitle());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							items.get(j).setThumbnailUrl(singleVideo.getSnippet().getThumbnails()
									.getHigh().getUrl().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							items.get(j).setDuration(TimeUtils.parseIsoDuration(singleVideo.getContentDetails().getDuration()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							items.get(j).setViewCount(singleVideo.getStatistics().getViewCount().longValue());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							items.get(j).setLikeCount(Integer.parseInt(singleVideo.getStatistics().getLikeCount().toString()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							items.get(j).setDislikeCount(Integer.parseInt(singleVideo.getStatistics().getDislikeCount().toString()));
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							items.get(j).setChannelId(singleVideo.getSnippet().getChannelId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						try {
							checkLocalVideo(items.get(j));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: " + e.getDetails().getCode() + " : " + e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return items;
	}

	/**
	 * Entries are looked up by the playlist id held in getImage. Each playlist returned updates the
	 * entry holding its id; duration receives the playlist's item count.
	 */
	public static ArrayList<MediaItem> fillPlaylistDetails(ArrayList<MediaItem> items, String key) {
		try {
			initClient();
			YouTube.Playlists.List playlistRequest = youtube.playlists().list(
					"id,snippet,contentDetails");
			playlistRequest.setKey(key);
			// Builds the comma-separated id list from each entry's image field, with a trailing
			// comma as in fillVideoDetails.
			String ids = "";
			for (int i = 0; i < items.size(); i++) {
				ids += items.get(i).getImage() + ",";
			}
			playlistRequest.setId(ids);
			playlistRequest.setFields("items(id,snippet,contentDetails)");
			playlistRequest.setMaxResults(20L);
			PlaylistListResponse playlistResponse = playlistRequest.execute();
			List<Playlist> playlistList = playlistResponse.getItems();
			if (playlistList != null && playlistList.size() > 0) {
				for (int j = 0; j < playlistList.size(); j++) {
					Playlist singlePlaylist = playlistList.get(j);
					int index = 0;
					// A linear search for the first entry whose image equals the returned playlist
					// id, so with duplicate ids only the first entry is updated.
					while (index < items.size() && !singlePlaylist.getId().equals(items.get(index).getImage()))
						index++;
					// Index equals the list size only when no entry matched, and such a playlist
					// is skipped.
					if (index == items.size())
						continue;

					try {
						// Title becomes the channel title when present, and otherwise the playlist
						// title.
						if(!TextUtils.isEmpty(singlePlaylist.getSnippet().getChannelTitle())){
							items.get(index).setTitle(singlePlaylist.getSnippet().getChannelTitle());
						}else{
							items.get(index).setTitle(singlePlaylist.getSnippet().getTitle());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// An item count above Integer.MAX_VALUE, or a missing one, throws here and
						// leaves duration unchanged.
						items.get(index).setDuration(Integer.parseInt(singlePlaylist.getContentDetails().getItemCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: " + e.getDetails().getCode() + " : " + e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return items;
	}

	/**
	 * Entries are looked up by the id held in getThumbnail, which the channel searches fill with
	 * the channel id. Each channel returned updates the entry holding its id; an entry whose
	 * channel the answer leaves out keeps its values. Afterwards count holds the video count,
	 * position the view count, duration the subscriber count, and thumbnail is replaced by the
	 * uploads playlist id.
	 */
	public static ArrayList<VideoInfo> fillChannelDetails(ArrayList<VideoInfo> items, String key) {
		try {
			initClient();
			YouTube.Channels.List channelRequest = youtube.channels().list(
					"id,snippet,statistics,contentDetails");
			channelRequest.setKey(key);
			// The lookup key is the channel id that the channel searches put in thumbnail.
			String ids = "";
			for (int i = 0; i < items.size(); i++) {
				ids += items.get(i).getThumbnail() + ",";
			}
			channelRequest.setId(ids);
			channelRequest.setFields("items(id,snippet,statistics,contentDetails)");
			channelRequest.setMaxResults(20L);
			ChannelListResponse channelResponse = channelRequest.execute();
			List<Channel> channelList = channelResponse.getItems();
			if (channelList != null && channelList.size() > 0) {
				for (int j = 0; j < channelList.size(); j++) {
					Channel singleChannel = channelList.get(j);
					int index = 0;
					// A linear search for the first entry whose thumbnail still holds this
					// channel's id.
					while (index < items.size() && !singleChannel.getId().equals(items.get(index).getThumbnail()))
						index++;
					if (index == items.size())
						continue;

					try {
						items.get(index).setCount(Integer.parseInt(singleChannel.getStatistics().getVideoCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						items.get(index).setPosition(singleChannel.getStatistics().getViewCount().longValue());
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						// Replacing thumbnail after the match changes that entry's key, so if the
						// answer repeated a channel, the repeat would match the next entry still
						// holding that id.
						items.get(index).setThumbnail(singleChannel.getContentDetails().getRelatedPlaylists().getUploads());
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						items.get(index).setDuration(singleChannel.getStatistics().getSubscriberCount().longValue());
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (GoogleJsonResponseException e) {
			System.err.println("There was a service error: " + e.getDetails().getCode() + " : " + e.getDetails().getMessage());
		} catch (IOException e) {
			System.err.println("There was an IO error: " + e.getCause() + " : " + e.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return items;
	}

	/**
	 * Holds one parsed stream: ext is "mp4", "3gp" or empty, type is "high", "medium", "low" or
	 * empty, and url is the stream address. The parsers create every instance with empty strings,
	 * so the contains tests in getVideoUrls never meet a null field.
	 */
	private static class StreamInfo {
        public String ext = "";
        public String type = "";
        public String url = "";

        StreamInfo(String ext, String type, String url) {
            this.ext = ext;
            this.type = type;
            this.url = url;
        }
        @Override
        public String toString() {
            return "Video [ext=" + ext + ", type=" + type + ", url=" + url
                    + "]";
        }
    }
}
