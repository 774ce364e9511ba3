/*
 * Wraps the YouTube Data API for the signed-in account: it reads paged lists of channel playlists,
 * the user's own playlists, subscriptions and the home activity feed, edits playlists and playlist
 * items, manages subscriptions, posts comments and sets video ratings. Most calls first rebuild
 * the client from the stored access token when the account store reports a connection. First-page
 * loaders build a list request, keep it in a field and record nextPageToken, totalResults and
 * count, and the matching loadNext method reuses that stored request with the saved token, so it
 * must follow a first-page call. Playlist edits run inside BackgroundTask subclasses and report
 * through broadcast intents and toasts, while the other calls run on the caller's thread and
 * return their result.
 */
package com.weldania.music.helper;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.PlaylistItemSnippet;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.api.services.youtube.model.PlaylistSnippet;
import com.google.api.services.youtube.model.PlaylistStatus;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoGetRatingResponse;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoRating;
import com.weldania.music.VideoEntry;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.VideoInfo;
import com.weldania.music.utils.ApiKeyProvider;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AppUtils;
import com.weldania.music.utils.BackgroundTask;
import com.weldania.music.utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds a single client and a single set of paging fields, so paging state is shared
 * by every list kind; starting a first page of any kind replaces nextPageToken for all of them.
 */
public class YouTubeDataHelper {
	/**
	 * Transport and JSON factory are created once per instance and reused each time refreshService
	 * builds a new client.
	 */
	final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
	final JsonFactory jsonFactory = new GsonFactory();
	/**
	 * Null until refreshService runs while the store reports a connection. Every use of it sits
	 * inside a try block, so with no client the callers print the exception and return their empty
	 * list or false.
	 */
	private YouTube youTube;
	private Activity activity;
	/**
	 * Page token from the latest list response of any kind; it becomes null when the response has
	 * no next page, and the loadNext methods pass it straight to setPageToken.
	 */
	private String nextPageToken = "";
	/**
	 * Set only from the first page's pageInfo; the loadNext methods leave it unchanged.
	 */
	private int totalResults = 0;
	/**
	 * Number of raw items on the latest page, counted before any filtering, so it can differ from
	 * the size of the returned list. The playlist loaders and loadNextSubscriptions leave it
	 * unchanged.
	 */
	public int count = 0;
	/**
	 * Supplies the connection flag, the access token and the service URL that refreshService
	 * reads.
	 */
	AppPreferences accountStore;

	/**
	 * Stored requests used to resume paging; each is null until its first-page loader runs.
	 * playlistItemsList is shared by uploads, favorites, watch history, likes, watch later and
	 * loadPlaylistVideos, so a loadNext call continues whichever of those ran last.
	 */
	private YouTube.Activities.List activitiesList;
	private YouTube.PlaylistItems.List playlistItemsList;
	private YouTube.Playlists.List playlistsList;
	private YouTube.Subscriptions.List subscriptionsList;

	public YouTubeDataHelper(Activity activity) {
		this.activity = activity;
		accountStore = new AppPreferences(activity);
		// Its lists' details are filled by MusicHelper's static helpers.
		MusicHelper.followServiceSetting(activity);
		// After construction the client exists only if the store already reports a connection;
		// otherwise youTube stays null until a later refreshService finds one.
		refreshService();
	}

	/**
	 * Reports the total recorded by the latest first-page loader, not the number of items fetched
	 * so far.
	 */
	public int getTotalResults() {
		return this.totalResults;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Builds a new client on every call while connected, so each call picks up whatever access
	 * token the store holds at that moment; the credential carries only that token. When not
	 * connected, the previous client, or null, is kept.
	 */
	public void refreshService() {
		if (accountStore.isConnected()) {
			Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod())
					.setAccessToken(accountStore.getAccessToken());
			// The root URL is whatever accountStore.getServiceUrl returns when given the library's
			// default root URL.
			youTube = new YouTube.Builder(httpTransport, jsonFactory, credential)
					.setRootUrl(accountStore.getServiceUrl(YouTube.DEFAULT_ROOT_URL))
					.setApplicationName("ytd-android").build();
		}
	}

	/**
	 * Resolves the signed-in channel's uploads playlist with a channels.list call, reads the first
	 * 25 items of that playlist, keeps only the public ones, and hands the id-only entries to
	 * MusicHelper for their details. A failure is printed and the list as it stands is returned,
	 * so an error before the fill step yields an empty list or entries that hold only ids.
	 */
	public ArrayList<VideoEntry> loadUploads() {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			ChannelListResponse channelResponse = youTube.channels()
					.list("contentDetails").setMine(true).execute();
			// Takes the first channel of the response; a response with no items throws here, and
			// the method returns an empty list.
			Channel defaultChannel = channelResponse.getItems().get(0);
			String uploadsId = defaultChannel.getContentDetails()
					.getRelatedPlaylists().getUploads();
			// Kept in playlistItemsList so loadNextUploads can resume with the same playlist id,
			// parts and page size; the status part is requested only for the privacy check below.
			playlistItemsList = youTube.playlistItems()
					.list("id,contentDetails,status").setPlaylistId(uploadsId)
					.setMaxResults(25L);
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			totalResults = playlistItemResult.getPageInfo().getTotalResults();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				// With the literal first, a missing privacy status just excludes the item. An item
				// with no status object throws instead and ends the loop, which keeps only the
				// entries added before it.
				if ("public".equals(entry.getStatus().getPrivacyStatus())) {
					VideoEntry info = new VideoEntry();
					info.setVideoId(entry.getContentDetails().getVideoId());
					// The playlist item id is kept next to the video id because
					// removeVideoFromPlaylist deletes by this id.
					info.setPlaylistItemId(entry.getId());
					videos.add(info);
				}
			}
			// Details are filled through MusicHelper with the key from ApiKeyProvider rather than
			// through this OAuth client; if that call throws, the id-only entries are returned.
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			// Counts every item on the page, non-public ones included: with 25 items of which 3
			// are private, count is 25 while 22 entries come back.
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Continues the request stored by the last first-page playlist-item loader from nextPageToken.
	 * It does not call refreshService and leaves totalResults as it is. playlistItemsList must
	 * already be set, because setPageToken is called outside the try block.
	 */
	public ArrayList<VideoEntry> loadNextUploads() {
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		playlistItemsList.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				if ("public".equals(entry.getStatus().getPrivacyStatus())) {
					VideoEntry info = new VideoEntry();
					info.setVideoId(entry.getContentDetails().getVideoId());
					info.setPlaylistItemId(entry.getId());
					videos.add(info);
				}
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Same flow as loadUploads for the channel's favorites playlist, but only the id and
	 * contentDetails parts are requested and every item is kept, with no privacy filter.
	 */
	public ArrayList<VideoEntry> loadFavorites() {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			ChannelListResponse channelResponse = youTube.channels()
					.list("contentDetails").setMine(true).execute();
			Channel defaultChannel = channelResponse.getItems().get(0);
			String playlistId = defaultChannel.getContentDetails()
					.getRelatedPlaylists().getFavorites();
			playlistItemsList = youTube.playlistItems()
					.list("id,contentDetails").setPlaylistId(playlistId)
					.setMaxResults(25L);
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			totalResults = playlistItemResult.getPageInfo().getTotalResults();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Resumes playlistItemsList from nextPageToken without a privacy filter. It relies on
	 * whichever first-page playlist-item loader ran last, not on loadFavorites in particular.
	 */
	public ArrayList<VideoEntry> loadNextFavorites() {
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		playlistItemsList.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Same flow as loadFavorites, using the channel's watch-history playlist id from its related
	 * playlists.
	 */
	public ArrayList<VideoEntry> loadWatchHistory() {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			ChannelListResponse channelResponse = youTube.channels()
					.list("contentDetails").setMine(true).execute();
			Channel defaultChannel = channelResponse.getItems().get(0);
			String playlistId = defaultChannel.getContentDetails()
					.getRelatedPlaylists().getWatchHistory();
			playlistItemsList = youTube.playlistItems()
					.list("id,contentDetails").setPlaylistId(playlistId)
					.setMaxResults(25L);
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			totalResults = playlistItemResult.getPageInfo().getTotalResults();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Unlike the other loadNext methods it calls refreshService first. The stored
	 * playlistItemsList was built from the earlier client, so the rebuilt client is only used by
	 * later first-page calls.
	 */
	public ArrayList<VideoEntry> loadNextWatchHistory() {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		playlistItemsList.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Same flow as loadFavorites for the channel's likes playlist. Only contentDetails is read per
	 * item, so no privacy filtering takes place.
	 */
	public ArrayList<VideoEntry> loadLikes() {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			ChannelListResponse channelResponse = youTube.channels()
					.list("contentDetails").setMine(true).execute();
			Channel defaultChannel = channelResponse.getItems().get(0);
			String playlistId = defaultChannel.getContentDetails()
					.getRelatedPlaylists().getLikes();
			playlistItemsList = youTube.playlistItems()
					.list("id,contentDetails").setPlaylistId(playlistId)
					.setMaxResults(25L);
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			totalResults = playlistItemResult.getPageInfo().getTotalResults();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Resumes the shared playlistItemsList from nextPageToken; a call before any first-page
	 * playlist-item loader fails at setPageToken, outside the try block.
	 */
	public ArrayList<VideoEntry> loadNextLikes() {
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		playlistItemsList.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Same flow as loadFavorites for the channel's watch-later playlist, with a page size of 25
	 * and the request kept for loadNextWatchLater.
	 */
	public ArrayList<VideoEntry> loadWatchLater() {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			ChannelListResponse channelResponse = youTube.channels()
					.list("contentDetails").setMine(true).execute();
			Channel defaultChannel = channelResponse.getItems().get(0);
			String playlistId = defaultChannel.getContentDetails()
					.getRelatedPlaylists().getWatchLater();
			playlistItemsList = youTube.playlistItems()
					.list("id,contentDetails").setPlaylistId(playlistId)
					.setMaxResults(25L);
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			totalResults = playlistItemResult.getPageInfo().getTotalResults();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Resumes the shared playlistItemsList from nextPageToken and fills details the same way as
	 * the first-page loaders; totalResults is not touched.
	 */
	public ArrayList<VideoEntry> loadNextWatchLater() {
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		playlistItemsList.setPageToken(nextPageToken);
		try {
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos,
					ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Lists the user's own playlists, 25 per page, and maps each one to a MediaItem whose fields
	 * are reused: id holds the playlist title, image the playlist id, url the medium thumbnail,
	 * filePath the formatted publish date, duration the item count, and downloaded whether the
	 * playlist is private. updatePlaylist and deletePlaylist read these same fields back, so this
	 * mapping must stay in step with them.
	 */
	public ArrayList<MediaItem> loadPlaylists() {
		refreshService();
		ArrayList<MediaItem> playlists = new ArrayList<MediaItem>();
		try {
			// Stored in playlistsList so loadNextPlaylists can resume it.
			playlistsList = youTube
					.playlists()
					.list("id,snippet,status,contentDetails")
					.setMaxResults(25L)
					.setMine(true);
			PlaylistListResponse playlistResponse = playlistsList.execute();
			nextPageToken = playlistResponse.getNextPageToken();
			// The playlist loaders never set count, so it keeps the value from the last video or
			// subscription load.
			this.totalResults = playlistResponse.getPageInfo().getTotalResults();
			
			List<Playlist> items = playlistResponse.getItems();
			// A page without items gives an empty list instead of throwing.
			if (items != null) {
				for (Playlist playlist : items) {
					String playlistId = playlist.getId();
					String title = playlist.getSnippet().getTitle();
					// The medium thumbnail and the publish date are read outside any inner try, so
					// a playlist missing either one throws and ends the whole loop, which keeps
					// only the playlists already added.
					String url = playlist.getSnippet().getThumbnails()
							.getMedium().getUrl();

					MediaItem item = new MediaItem();
					item.setUrl(url);
					item.setId(title);
					item.setImage(playlistId);
					// This first title is replaced by the block below, which uses the channel
					// title when it is non-empty and otherwise falls back to the playlist title.
					item.setTitle(playlist.getSnippet().getChannelTitle());
					item.setFilePath(TimeUtils.formatDate(playlist.getSnippet()
							.getPublishedAt().toString()));

					try {
						if (!TextUtils.isEmpty(playlist.getSnippet()
								.getChannelTitle())) {
							item.setTitle(playlist.getSnippet()
									.getChannelTitle());
						} else {
							item.setTitle(playlist.getSnippet().getTitle());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						// The item count goes through its string form into an int; if it is
						// missing, the error is printed and duration stays unset.
						item.setDuration(Integer.parseInt(playlist
								.getContentDetails().getItemCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Private maps to downloaded true and any other status to false;
					// createPlaylist and updatePlaylist turn downloaded back into private or
					// public.
					if (playlist.getStatus().getPrivacyStatus()
							.equals("private")) {
						item.setDownloaded(true);
					} else {
						item.setDownloaded(false);
					}

					playlists.add(item);

				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }

		return playlists;
	}

	/**
	 * Resumes playlistsList from nextPageToken and maps the items exactly as loadPlaylists does.
	 * setPageToken is inside the try here, so a call before loadPlaylists prints the error and
	 * returns an empty list.
	 */
	public ArrayList<MediaItem> loadNextPlaylists() {
		ArrayList<MediaItem> playlists = new ArrayList<MediaItem>();
		try {
			playlistsList.setPageToken(nextPageToken);
			PlaylistListResponse playlistResponse = playlistsList.execute();
			nextPageToken = playlistResponse.getNextPageToken();

			List<Playlist> items = playlistResponse.getItems();
			if (items != null) {
				for (Playlist playlist : items) {
					String playlistId = playlist.getId();
					String title = playlist.getSnippet().getTitle();
					String url = playlist.getSnippet().getThumbnails()
							.getMedium().getUrl();

					MediaItem item = new MediaItem();
					item.setUrl(url);
					item.setId(title);
					item.setImage(playlistId);
					item.setTitle(playlist.getSnippet().getChannelTitle());
					item.setFilePath(TimeUtils.formatDate(playlist.getSnippet()
							.getPublishedAt().toString()));

					try {
						if (!TextUtils.isEmpty(playlist.getSnippet()
								.getChannelTitle())) {
							item.setTitle(playlist.getSnippet()
									.getChannelTitle());
						} else {
							item.setTitle(playlist.getSnippet().getTitle());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					try {
						item.setDuration(Integer.parseInt(playlist
								.getContentDetails().getItemCount().toString()));
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (playlist.getStatus().getPrivacyStatus()
							.equals("private")) {
						item.setDownloaded(true);
					} else {
						item.setDownloaded(false);
					}

					playlists.add(item);

				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }

		return playlists;
	}

	/**
	 * Inserts a playlist whose title and description both come from item.getId() and whose privacy
	 * comes from item.isDownloaded(). The progress broadcast goes out before the task starts. A
	 * failed insert is only printed, so the reload broadcast is still sent from onMainThread.
	 */
	public void createPlaylist(final MediaItem item) {
		refreshService();
		activity.sendBroadcast(new Intent("ase.intent.enable.youtube.progress"));
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(item.getId());
					playlistSnippet.setDescription(item.getId());
					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (item.isDownloaded()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist youTubePlaylist = new Playlist();
					youTubePlaylist.setSnippet(playlistSnippet);
					youTubePlaylist.setStatus(playlistStatus);
					YouTube.Playlists.Insert playlistInsertCommand = youTube
							.playlists().insert(
									"snippet,status", youTubePlaylist);
					playlistInsertCommand.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				try {
					// Waits one second before sending the reload broadcast, so a reload that
					// follows runs after the insert request has returned.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				YouTubeDataHelper.this.activity.sendBroadcast(new Intent("ase.intent.reload.youtube.playlist"));
			}
		}.start();
	}

	/**
	 * Builds the same playlist as createPlaylist, then passes the inserted playlist's id to
	 * addVideoToPlaylist from inside doInBackground. That call starts its own task, with its own
	 * start and end broadcasts and toast, so the reload broadcast here does not wait for the video
	 * insert. There is no progress broadcast and no pause before the reload.
	 */
	public void createPlaylistWithVideo(final MediaItem item, final VideoEntry entry) {
		refreshService();
		
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(item.getId());
					playlistSnippet.setDescription(item.getId());
					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (item.isDownloaded()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist youTubePlaylist = new Playlist();
					youTubePlaylist.setSnippet(playlistSnippet);
					youTubePlaylist.setStatus(playlistStatus);
					YouTube.Playlists.Insert playlistInsertCommand = youTube
							.playlists().insert(
									"snippet,status", youTubePlaylist);
					Playlist playlistInserted = playlistInsertCommand
							.execute();

					// If the insert throws, this line is skipped and no video is added, but the
					// reload broadcast is still sent.
					addVideoToPlaylist(playlistInserted.getId(), entry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				YouTubeDataHelper.this.activity.sendBroadcast(new Intent("ase.intent.reload.youtube.playlist"));
			}
		}.start();
	}

	/**
	 * Sends a playlists.update for the playlist whose id is stored in item.getImage(). Title and
	 * description are both set to item.getId() and privacy comes from item.isDownloaded(), which
	 * matches the field layout loadPlaylists produces. A failed update is printed, and the reload
	 * is still sent after a one-second pause.
	 */
	public void updatePlaylist(final MediaItem item) {
		activity.sendBroadcast(new Intent("ase.intent.enable.youtube.progress"));
		refreshService();
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					PlaylistSnippet playlistSnippet = new PlaylistSnippet();
					playlistSnippet.setTitle(item.getId());
					playlistSnippet.setDescription(item.getId());
					PlaylistStatus playlistStatus = new PlaylistStatus();
					if (item.isDownloaded()) {
						playlistStatus.setPrivacyStatus("private");
					} else {
						playlistStatus.setPrivacyStatus("public");
					}
					Playlist youTubePlaylist = new Playlist();
					// The playlist id is read from the image field, where loadPlaylists stores it.
					youTubePlaylist.setId(item.getImage());
					youTubePlaylist.setSnippet(playlistSnippet);
					youTubePlaylist.setStatus(playlistStatus);
					YouTube.Playlists.Update playlistUpdateCommand = youTube
							.playlists().update(
									"snippet,status", youTubePlaylist);
					playlistUpdateCommand.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				YouTubeDataHelper.this.activity.sendBroadcast(new Intent("ase.intent.reload.youtube.playlist"));
			}
		}.start();
	}

	/**
	 * Deletes the playlist whose id is held in item.getImage(). After a one-second pause it asks
	 * listeners to reload, whether or not the delete succeeded.
	 */
	public void deletePlaylist(final MediaItem item) {
		refreshService();
		activity.sendBroadcast(new Intent("ase.intent.enable.youtube.progress"));
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					YouTube.Playlists.Delete playlistDeleteCommand = youTube.playlists().delete(item.getImage());
					playlistDeleteCommand.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				YouTubeDataHelper.this.activity.sendBroadcast(new Intent("ase.intent.reload.youtube.playlist"));
			}
		}.start();
	}

	/**
	 * Adds a video to a playlist unless it is already there, with start and end broadcasts around
	 * the work and a toast at the end. The outcome is kept in the anonymous task's fields: exists
	 * is set when the lookup finds the video, and returnedPlaylistItem is set when an insert runs.
	 */
	public void addVideoToPlaylist(final String playlistId, final VideoEntry entry) {
		refreshService();
		activity.sendBroadcast(new Intent("ase.intent.start.video.account"));
		new BackgroundTask(activity) {
			// Starts as an empty item with no id. If the lookup or the insert throws, the id check
			// in onMainThread sees an empty id and shows the failure toast.
			PlaylistItem returnedPlaylistItem = new PlaylistItem();
			boolean exists = false;
			
			@Override
			protected void doInBackground() {
				try {
					// The lookup filters by both playlist id and video id, so any returned item
					// means the video is already in the playlist and no insert is made.
					YouTube.PlaylistItems.List existing = youTube.playlistItems()
							.list("snippet").setPlaylistId(playlistId)
							.setVideoId(entry.getVideoId());
					PlaylistItemListResponse response = existing.execute();
					// A response whose item list is null throws here; the catch leaves exists
					// false and returnedPlaylistItem empty, which reports a failure.
					if (response != null && response.getItems().size() > 0) {
						exists = true;
					} else {
						ResourceId resourceId = new ResourceId();
						resourceId.setKind("youtube#video");
						resourceId.setVideoId(entry.getVideoId());

						PlaylistItemSnippet playlistItemSnippet = new PlaylistItemSnippet();
						playlistItemSnippet.setTitle(entry.getTitle());
						playlistItemSnippet.setPlaylistId(playlistId);
						playlistItemSnippet.setResourceId(resourceId);

						PlaylistItem playlistItem = new PlaylistItem();
						playlistItem.setSnippet(playlistItemSnippet);

						YouTube.PlaylistItems.Insert playlistItemsInsertCommand = youTube
								.playlistItems().insert(
										"snippet,contentDetails", playlistItem);
						returnedPlaylistItem = playlistItemsInsertCommand.execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				YouTubeDataHelper.this.activity.sendBroadcast(new Intent("ase.intent.end.video.account"));
				// Three outcomes: the video was already present, the insert gave no id (any
				// exception included), or the insert returned an id.
				if (exists) {
					AppUtils.showToast(YouTubeDataHelper.this.activity, "This video exitsted");
				} else {
					if (TextUtils.isEmpty(returnedPlaylistItem.getId())) {
		                AppUtils.showToast(YouTubeDataHelper.this.activity, "Add video failed");
					} else {
						AppUtils.showToast(YouTubeDataHelper.this.activity, "Add video successed");
					}
				}
			}
		}.start();
	}

	/**
	 * Deletes by the entry's playlist item id, which the playlist-item loaders copy from
	 * PlaylistItem.getId(); the video id alone does not say which playlist entry to remove. After
	 * a one-second pause it sends the reload broadcast whether or not the delete worked.
	 */
	public void removeVideoFromPlaylist(final VideoEntry item) {
		refreshService();
		activity.sendBroadcast(new Intent("ase.intent.start.video.account"));
		new BackgroundTask(activity) {
			@Override
			protected void doInBackground() {
				try {
					YouTube.PlaylistItems.Delete playlistDeleteCommand = youTube.playlistItems().delete(item.getPlaylistItemId());
					playlistDeleteCommand.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onMainThread() {
				super.onMainThread();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
				YouTubeDataHelper.this.activity.sendBroadcast(new Intent("ase.intent.reload.video.account"));
			}
		}.start();
	}

	/**
	 * Lists the user's subscriptions, 25 per page. Each VideoInfo stores the channel title in id,
	 * the high-size thumbnail URL in channel and the channel id in thumbnail. Each of the three is
	 * read in its own try, so a missing part only leaves that field unset. The list then goes to
	 * MusicHelper.fillChannelDetails with the app's API key.
	 */
	public ArrayList<VideoInfo> loadSubscriptions() {
		refreshService();
		ArrayList<VideoInfo> channels = new ArrayList<VideoInfo>();
		try {
			subscriptionsList = youTube.subscriptions()
					.list("snippet,contentDetails").setMaxResults(25L)
					.setMine(true);
			// The fields mask keeps nextPageToken and pageInfo; without them the paging fields set
			// below would be null, and getTotalResults would throw.
			subscriptionsList.setFields("nextPageToken,pageInfo,items(snippet(resourceId,thumbnails,title),contentDetails)");
			final SubscriptionListResponse subscriptions = subscriptionsList
					.execute();
			nextPageToken = subscriptions.getNextPageToken();
			totalResults = subscriptions.getPageInfo().getTotalResults();
			List<Subscription> items = subscriptions.getItems();
			// With no items an empty list comes back after nextPageToken and totalResults are
			// already updated, and count is left unchanged.
			if (items == null) {
				return channels;
			}
			// Unlike the video loaders, count is set before the loop, from the raw item count.
			setCount(items.size());
			for (Subscription subscription : items) {
				VideoInfo channel = new VideoInfo();
				try {
					channel.setId(subscription.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					channel.setChannel(subscription.getSnippet()
							.getThumbnails().getHigh().getUrl());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					channel.setThumbnail(subscription.getSnippet()
							.getResourceId().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				channels.add(channel);
			}
			// If fillChannelDetails throws, the catch falls through and the unfilled list is
			// returned.
			return MusicHelper.fillChannelDetails(channels, ApiKeyProvider.getApiKey(activity));
		} catch (Exception e) {
            e.printStackTrace();
        }
		
		return channels;
	}

	/**
	 * Resumes subscriptionsList from nextPageToken. It reads the medium thumbnail where
	 * loadSubscriptions reads the high one, and it updates neither count nor totalResults.
	 */
	public ArrayList<VideoInfo> loadNextSubscriptions() {
		ArrayList<VideoInfo> channels = new ArrayList<VideoInfo>();
		try {
			subscriptionsList.setPageToken(nextPageToken);
			SubscriptionListResponse subscriptions = subscriptionsList.execute();
			nextPageToken = subscriptions.getNextPageToken();
			List<Subscription> items = subscriptions.getItems();
			if (items == null) {
				return channels;
			}
			for (Subscription subscription : items) {
				VideoInfo channel = new VideoInfo();
				try {
					channel.setId(subscription.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					channel.setChannel(subscription.getSnippet()
							.getThumbnails().getMedium().getUrl());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					channel.setThumbnail(subscription.getSnippet()
							.getResourceId().getChannelId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				channels.add(channel);
			}
			return MusicHelper.fillChannelDetails(channels, ApiKeyProvider.getApiKey(activity));
		} catch (Exception e) {
            e.printStackTrace();
        }
		
		return channels;
	}

	/**
	 * Reads one page of the home activity feed, takes one video id from each activity, then
	 * fetches all of those videos with a single videos.list call and builds entries from that
	 * response. Entries follow the order of the videos response. Their number can be smaller than
	 * count, which is set from the number of activities.
	 */
	public ArrayList<VideoEntry> loadActivities() {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			activitiesList = youTube.activities().list("snippet,contentDetails");
			activitiesList.setHome(true);
			activitiesList.setMaxResults(25L);
			// The fields mask keeps only each activity's snippet title and its contentDetails,
			// plus the paging fields.
			activitiesList.setFields("nextPageToken,pageInfo,items(snippet(title),contentDetails)");
			ActivityListResponse activities = activitiesList.execute();
			nextPageToken = activities.getNextPageToken();
			totalResults = activities.getPageInfo().getTotalResults();
			
			List<String> listIds = new ArrayList<String>();
			// The loop variable shadows the activity field, so inside the loop activity is the API
			// model object, not the Android Activity.
			for (com.google.api.services.youtube.model.Activity activity : activities.getItems()) {
				String videoId = "";
				try {
					// The activity type is found by searching the string form of contentDetails.
					// upload, recommendation, playlistItem and bulletin are tested in that order,
					// and the first match decides which path supplies the video id.
					if (activity.getContentDetails().toString().contains("upload")) {
						videoId = activity.getContentDetails().getUpload().getVideoId();
					} else if (activity.getContentDetails().toString().contains("recommendation")) {
						videoId = activity.getContentDetails().getRecommendation().getResourceId().getVideoId();
					} else if (activity.getContentDetails().toString().contains("playlistItem")) {
						videoId = activity.getContentDetails().getPlaylistItem().getResourceId().getVideoId();
					} else if (activity.getContentDetails().toString().contains("bulletin")) {
						videoId = activity.getContentDetails().getBulletin().getResourceId().getVideoId();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any other type, or a missing part along the path, leaves an empty string. It
					// is still added, so the id list is as long as the activity list.
					videoId = "";
				}
				listIds.add(videoId);
			}
			
			// The ids are joined with commas, so an empty id shows up as adjacent commas: ids a,
			// empty and b produce a,,b in the request.
			final VideoListResponse response = youTube.videos().list("id,snippet,statistics,contentDetails,status")
					.setId(TextUtils.join(",", listIds)).execute();
			for (Video video : response.getItems()) {
				VideoEntry info = new VideoEntry();
				try {
					info.setVideoId(video.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setChannelTitle(video.getSnippet().getChannelTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setTitle(video.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Uses the high-size thumbnail; if it is missing, the URL stays unset and the
					// entry is still added.
					info.setThumbnailUrl(video.getSnippet().getThumbnails().getHigh().getUrl().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// The duration string from contentDetails, an ISO 8601 duration, is converted
					// by TimeUtils.parseIsoDuration.
					info.setDuration(TimeUtils.parseIsoDuration(video.getContentDetails().getDuration()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// viewCount is turned into a long directly. The like and dislike counts pass
					// through their string forms into ints, so a count beyond the int range throws
					// and leaves that field unset.
					info.setViewCount(video.getStatistics().getViewCount().longValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setLikeCount(Integer.parseInt(video.getStatistics().getLikeCount().toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setDislikeCount(Integer.parseInt(video.getStatistics().getDislikeCount().toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					// checkLocalVideo runs for each entry; if it fails, the error is printed and
					// the entry is still added.
					MusicHelper.checkLocalVideo(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
				videos.add(info);
			}
			
			// count reflects every activity on the page, including those that gave no video id.
			setCount(activities.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}

	/**
	 * Resumes activitiesList from nextPageToken and builds the entries exactly as loadActivities
	 * does; totalResults is left unchanged.
	 */
	public ArrayList<VideoEntry> loadNextActivities() {
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			activitiesList.setPageToken(nextPageToken);
			ActivityListResponse activities = activitiesList.execute();
			nextPageToken = activities.getNextPageToken();
			
			List<String> listIds = new ArrayList<String>();
			for (com.google.api.services.youtube.model.Activity activity : activities.getItems()) {
				String videoId = "";
				try {
					if (activity.getContentDetails().toString().contains("upload")) {
						videoId = activity.getContentDetails().getUpload().getVideoId();
					} else if (activity.getContentDetails().toString().contains("recommendation")) {
						videoId = activity.getContentDetails().getRecommendation().getResourceId().getVideoId();
					} else if (activity.getContentDetails().toString().contains("playlistItem")) {
						videoId = activity.getContentDetails().getPlaylistItem().getResourceId().getVideoId();
					} else if (activity.getContentDetails().toString().contains("bulletin")) {
						videoId = activity.getContentDetails().getBulletin().getResourceId().getVideoId();
					}
				} catch (Exception e) {
					e.printStackTrace();
					videoId = "";
				}
				listIds.add(videoId);
			}
			
			final VideoListResponse response = youTube.videos().list("id,snippet,statistics,contentDetails,status")
					.setId(TextUtils.join(",", listIds)).execute();
			for (Video video : response.getItems()) {
				VideoEntry info = new VideoEntry();
				try {
					info.setVideoId(video.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setChannelTitle(video.getSnippet().getChannelTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setTitle(video.getSnippet().getTitle());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setThumbnailUrl(video.getSnippet().getThumbnails().getHigh().getUrl().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setDuration(TimeUtils.parseIsoDuration(video.getContentDetails().getDuration()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setViewCount(video.getStatistics().getViewCount().longValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setLikeCount(Integer.parseInt(video.getStatistics().getLikeCount().toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					info.setDislikeCount(Integer.parseInt(video.getStatistics().getDislikeCount().toString()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					MusicHelper.checkLocalVideo(info);
				} catch (Exception e) {
					e.printStackTrace();
				}
				videos.add(info);
			}
			setCount(activities.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}
	
	/**
	 * Subscribes to item's channel and returns true when the server echoes the same channel id,
	 * storing the new subscription id in item. An API error whose message contains
	 * subscriptionDuplicate also returns true, so an existing subscription counts as success, but
	 * item's subscription id is then not updated. Other failures return false.
	 */
	public boolean subscribe(VideoEntry item) {
		refreshService();
		boolean result = false;
		try {
			ResourceId resourceId = new ResourceId();
			resourceId.setChannelId(item.getChannelId());
			resourceId.setKind("youtube#channel");

			SubscriptionSnippet subscriptionSnippet = new SubscriptionSnippet();
			subscriptionSnippet.setResourceId(resourceId);

			Subscription subscription = new Subscription();
			subscription.setSnippet(subscriptionSnippet);

			YouTube.Subscriptions.Insert subscriptionInsert = youTube
					.subscriptions().insert(
							"snippet,contentDetails", subscription);
			Subscription newSubscription = subscriptionInsert.execute();
			
			if (newSubscription != null) {
				try {
					item.setSubscriptionId(newSubscription.getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A returned subscription without a snippet or resourceId throws here and reaches
				// the Throwable catch, returning false even though the subscription id may already
				// be stored.
				if (newSubscription.getSnippet().getResourceId().getChannelId()
						.equals(item.getChannelId())) {
					result = true;
				}
			}
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
			// String.valueOf turns a null message into the text null, so this contains check
			// cannot throw.
			result = String.valueOf(e.getMessage()).contains("subscriptionDuplicate");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes by subscription id, such as the one subscribe or checkSubscription stores in an
	 * entry, and returns true only when the delete call returns without an exception.
	 */
	public boolean unsubscribe(final String id) {
		boolean result = false;
		refreshService();
		try {
			youTube.subscriptions().delete(id).execute();
			result = true;
		} catch (GoogleJsonResponseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lists the user's subscriptions filtered to item's channel. Any match returns true and stores
	 * a subscription id in item; if several come back, the last one is kept.
	 */
	public boolean checkSubscription(final VideoEntry item) {
		refreshService();
		boolean result = false;
		try {
			YouTube.Subscriptions.List subscription = youTube.subscriptions()
					.list("snippet");
			SubscriptionListResponse response = subscription.setForChannelId(item.getChannelId()).setMine(true).execute();
			// A response whose item list is null throws here and is caught, giving false.
			if (response != null && response.getItems().size() > 0) {
				for (Subscription sub : response.getItems()) {
					try {
						item.setSubscriptionId(sub.getId());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Posts a new top-level comment thread on the video. It returns true when the text echoed
	 * back, trimmed, equals the sent text, trimmed; content with a trailing space still matches an
	 * echo without it. The one-second sleep holds the calling thread after the insert and before
	 * the comparison.
	 */
	public boolean postComment(final String videoId, final String content) {
		refreshService();
		boolean result = false;
		try {
			CommentSnippet commentSnippet = new CommentSnippet();
			commentSnippet.setTextOriginal(content);

			Comment comment = new Comment();
			comment.setSnippet(commentSnippet);

			CommentThreadSnippet commentThreadSnippet = new CommentThreadSnippet();
			commentThreadSnippet.setTopLevelComment(comment);
			commentThreadSnippet.setVideoId(videoId);

			CommentThread commentThread = new CommentThread();
			commentThread.setSnippet(commentThreadSnippet);

			YouTube.CommentThreads.Insert commentThreadInsert = youTube
					.commentThreads().insert("snippet", commentThread);

			CommentThread returnedCommentThread = commentThreadInsert.execute();
			CommentSnippet returnedSnippet = returnedCommentThread.getSnippet()
					.getTopLevelComment().getSnippet();
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null echoed text throws and is caught, so false is returned even though the insert
			// call returned.
			result = returnedSnippet.getTextOriginal().trim().equals(content.trim());
		} catch (Exception e) {
            e.printStackTrace();
        }

		return result;
	}
	
	/**
	 * Same as the channel playlist loaders, but for any playlist id the caller passes, with every
	 * item kept. It replaces playlistItemsList, so the next playlist-item loadNext call of any
	 * kind continues this playlist.
	 */
	public ArrayList<VideoEntry> loadPlaylistVideos(String playlistId) {
		refreshService();
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			playlistItemsList = youTube.playlistItems().list("id,contentDetails").setPlaylistId(playlistId)
					.setMaxResults(25L);
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			totalResults = playlistItemResult.getPageInfo().getTotalResults();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos, ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return videos;
	}
	
	/**
	 * Resumes the shared playlistItemsList. setPageToken is inside the try here, so with no stored
	 * request it prints the error and returns an empty list.
	 */
	public ArrayList<VideoEntry> loadNextPlaylistVideos() {
		ArrayList<VideoEntry> videos = new ArrayList<VideoEntry>();
		try {
			playlistItemsList.setPageToken(nextPageToken);
			PlaylistItemListResponse playlistItemResult = playlistItemsList
					.execute();
			nextPageToken = playlistItemResult.getNextPageToken();
			List<PlaylistItem> playlistItems = playlistItemResult.getItems();
			for (PlaylistItem entry : playlistItems) {
				VideoEntry info = new VideoEntry();
				info.setVideoId(entry.getContentDetails().getVideoId());
				info.setPlaylistItemId(entry.getId());
				videos.add(info);
			}
			videos = MusicHelper.fillVideoDetails(videos, ApiKeyProvider.getApiKey(activity));
			setCount(playlistItemResult.getItems().size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return videos;
	}
	
	/**
	 * Asks for the user's rating of the entry's video and writes it with setMyRating. When several
	 * ratings come back the last one is kept, and with none the entry keeps its old rating.
	 * Failures are printed and leave the entry unchanged.
	 */
	public void getRatingVideos(VideoEntry entry) {
		refreshService();
		try {
			VideoGetRatingResponse getRatingResponse = youTube.videos()
					.getRating(entry.getVideoId()).execute();
			if (getRatingResponse != null && getRatingResponse.getItems().size() > 0) {
				for (VideoRating item : getRatingResponse.getItems()) {
					String rating = item.getRating();
					entry.setMyRating(rating);
					Log.e("HelperGetData", "getRatingVideos()----> rating: "
							+ rating);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Toggles the like: none or dislike becomes like with the like count raised by one, and like
	 * becomes none with it lowered by one. For an entry rated like with 10 likes, it sends none
	 * and stores 9. Any other rating leaves newRating empty and the count unchanged. getMyRating
	 * must not be null, since it is compared outside the try.
	 */
	public boolean rateLike(VideoEntry entry) {
		refreshService();
		Log.e("HelperGetData",
				"rateLike()--> : ===============LIKE==================");
		Log.e("HelperGetData", "rateLike()11111-->getMyRate : "
				+ entry.getMyRating() + "-->getLike : " + entry.getLikeCount()
				+ "--> getDislike : " + entry.getDislikeCount());
		String newRating = "";
		int like = entry.getLikeCount();
		if (entry.getMyRating().equals("none")) {
			newRating = "like";
			like++;
		} else if (entry.getMyRating().equals("dislike")) {
			newRating = "like";
			like++;
		} else if (entry.getMyRating().equals("like")) {
			newRating = "none";
			like--;
		}

		boolean result = false;
		try {
			// The rate call and then the statistics list call run one after another on the calling
			// thread.
			youTube.videos().rate(entry.getVideoId(), newRating).execute();
			YouTube.Videos.List getRatingRequest = youTube.videos().list("statistics");
			getRatingRequest.setId(entry.getVideoId());
			VideoListResponse getRatingResponse = getRatingRequest.execute();
			// The entry is updated only inside this loop, so a read-back that lists no video
			// leaves it untouched.
			for (Video item : getRatingResponse.getItems()) {
				Log.e("HelperGetData", "rateLike()22222-->getMyRate: "
						+ newRating + "-->getLikeCount : "
						+ item.getStatistics().getLikeCount()
						+ "--> getDislikeCount : "
						+ item.getStatistics().getDislikeCount());
				entry.setMyRating(newRating);
				entry.setLikeCount(like);
				// The like count comes from the local arithmetic above, while the dislike count is
				// taken from the server read-back when it sends one.
				if (item.getStatistics().getDislikeCount() != null)
					entry.setDislikeCount(item.getStatistics().getDislikeCount().intValue());
			}
			// result becomes true only after the read-back. If the statistics call throws, false
			// is returned even though the rate call went through.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Toggles the dislike: none becomes dislike, dislike becomes none, and like becomes dislike
	 * with the local like count lowered by one. For an entry rated like with 10 likes, it sends
	 * dislike and stores 9 likes. The dislike count is never computed locally; any other starting
	 * rating sends an empty rating and leaves the like count unchanged.
	 */
	public boolean rateDislike(VideoEntry entry) {
		refreshService();
		Log.e("HelperGetData",
				"rateDisLike()--> : ================DIS LIKE=================");
		Log.e("HelperGetData", "rateDisLike()11111-->getMyRate : "
				+ entry.getMyRating() + "-->getLike : " + entry.getLikeCount()
				+ "--> getDislike : " + entry.getDislikeCount());
		String newRating = "";
		int like = entry.getLikeCount();
		if (entry.getMyRating().equals("none")) {
			newRating = "dislike";
		} else if (entry.getMyRating().equals("dislike")) {
			newRating = "none";
		} else if (entry.getMyRating().equals("like")) {
			newRating = "dislike";
			like--;
		}

		boolean result = false;
		try {
			youTube.videos().rate(entry.getVideoId(), newRating).execute();
			YouTube.Videos.List getRatingRequest = youTube.videos().list("statistics");
			getRatingRequest.setId(entry.getVideoId());
			VideoListResponse getRatingResponse = getRatingRequest.execute();
			for (Video item : getRatingResponse.getItems()) {
				Log.e("HelperGetData", "rateDisLike()22222-->getMyRate: "
						+ newRating + "-->getLikeCount : "
						+ item.getStatistics().getLikeCount()
						+ "--> getDislikeCount : "
						+ item.getStatistics().getDislikeCount());
				entry.setMyRating(newRating);
				entry.setLikeCount(like);
				// As in rateLike, the dislike count is replaced only when the statistics carry
				// one.
				if (item.getStatistics().getDislikeCount() != null)
					entry.setDislikeCount(item.getStatistics().getDislikeCount().intValue());
			}
			// True once both calls return, even if the read-back listed no video and the entry was
			// left as it was.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
