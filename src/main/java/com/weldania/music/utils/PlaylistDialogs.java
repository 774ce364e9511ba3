package com.weldania.music.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.player.media.video.R;
import com.weldania.music.VideoEntry;
import com.weldania.music.database.DatabaseManager;
import com.weldania.music.database.LocalPlaylistRepository;
import com.weldania.music.database.MediaItem;
import com.weldania.music.database.Playlist2;
import com.weldania.music.database.SongAndPlaylistDao;
import com.weldania.music.database.SongPlaylistEntry;
import com.weldania.music.database.VideoInfo;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.helper.YouTubeDataHelper;

import java.util.ArrayList;

/**
 * The dialogs and one-tap actions of the video, playlist and channel menus.
 *
 * Local side (SQLite through the repositories): favourites, the user's own playlists and the
 * YouTube playlists and channels saved into the playlist list. Every change of the local playlist
 * list sends "ase.intent.refresh.playlist"; a favourite toggle sends "ase.intent.added.bookmark"
 * or "ase.intent.removed.bookmark".
 *
 * Account side (the signed-in user's YouTube playlists): the dialogs collect the input and hand
 * it to YouTubeDataHelper, which runs the request and reports through its own broadcasts and
 * toasts. An account playlist travels as a MediaItem as YouTubeDataHelper.loadPlaylists fills it:
 * id = title, image = playlist id, downloaded = private.
 *
 * The context must be an Activity (dialogs are shown in it).
 */
public class PlaylistDialogs {

	/** Outside site behind the "Download ringtone" menu item. */
	public static final String PROMO_URL = "http://app.toneshub.com/?cid=YOUR_CID";

	/** Address shared for a video. */
	private static final String WATCH_URL = "https://www.youtube.com/watch?v=";

	// ---------------------------------------------------------------- local playlists

	/**
	 * Asks for a name and creates an empty user playlist.
	 */
	public static void showCreatePlaylistDialog(final Context context, final LocalPlaylistRepository playlists) {
		showNameDialog(context, "New playlist", "", new NameListener() {
			@Override
			public void onName(String name) {
				createUserPlaylist(context, playlists, name);
			}
		});
	}

	/**
	 * Asks for a new name of a local playlist.
	 */
	public static void showRenamePlaylistDialog(final Context context, final Playlist2 playlist,
			final LocalPlaylistRepository playlists) {
		showNameDialog(context, "Rename playlist", playlist.getName(), new NameListener() {
			@Override
			public void onName(String name) {
				if (name.equals(playlist.getName())) {
					return;
				}
				if (playlists.existsByName(name)) {
					AppUtils.showToast(context, "A playlist named \"" + name + "\" already exists");
					return;
				}
				playlist.setName(name);
				playlists.updateInfo(playlist);
				context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
			}
		});
	}

	/**
	 * Asks before deleting a local playlist (with its song links).
	 */
	public static void confirmDeletePlaylist(final Context context, final LocalPlaylistRepository playlists,
			final Playlist2 playlist) {
		confirm(context, "Delete playlist", "Delete \"" + playlist.getName() + "\"?", new Runnable() {
			@Override
			public void run() {
				playlists.deleteById(playlist.getId());
				AppUtils.showToast(context, "Playlist deleted");
				context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
			}
		});
	}

	/**
	 * Saves a YouTube playlist (as the search lists fill MediaItem: id = title, image = playlist
	 * id, url = thumbnail, duration = number of videos) into the local playlist list.
	 */
	public static void addPlaylist(Context context, MediaItem item) {
		LocalPlaylistRepository playlists = new LocalPlaylistRepository(context);
		if (TextUtils.isEmpty(item.getImage())) {
			return;
		}
		if (playlists.existsByPlaylistId(item.getImage())) {
			AppUtils.showToast(context, "This playlist is already in Playlists");
			return;
		}
		playlists.insert(new Playlist2(nextPlaylistId(context, playlists), item.getId(), item.getUrl(),
				item.getImage(), item.getDuration(), ""));
		AppUtils.showToast(context, "Added to Playlists");
		context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
	}

	/**
	 * Saves a channel (as the search and subscription lists fill VideoInfo: id = title, channel =
	 * thumbnail, thumbnail = uploads playlist id, count = number of videos) into the local
	 * playlist list.
	 */
	public static void addPlaylistItem(Context context, VideoInfo channel) {
		LocalPlaylistRepository playlists = new LocalPlaylistRepository(context);
		if (TextUtils.isEmpty(channel.getThumbnail())) {
			AppUtils.showToast(context, "This channel cannot be saved");
			return;
		}
		if (playlists.existsByChannelId(channel.getThumbnail())) {
			AppUtils.showToast(context, "This channel is already in Playlists");
			return;
		}
		playlists.insert(new Playlist2(nextPlaylistId(context, playlists), channel.getId(), channel.getChannel(),
				"", channel.getCount(), channel.getThumbnail()));
		AppUtils.showToast(context, "Added to Playlists");
		context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
	}

	/**
	 * Lets the user pick one of their playlists (or make a new one) and adds the video to it. The
	 * video is stored in the videos table first, since a playlist lists its videos from there.
	 */
	public static void chooseAddToPlaylistDialog(final Context context, final VideoEntry video,
			final VideoRepository videos) {
		final LocalPlaylistRepository playlists = new LocalPlaylistRepository(context);
		final ArrayList<Playlist2> userPlaylists = playlists.getUserPlaylists();
		ArrayList<String> names = new ArrayList<String>();
		for (Playlist2 playlist : userPlaylists) {
			names.add(playlist.getName());
		}
		choosePlaylist(context, "Add to Playlists", names, new ChoiceListener() {
			@Override
			public void onChoice(int which) {
				if (which < userPlaylists.size()) {
					addToPlaylist(context, videos, playlists, userPlaylists.get(which), video);
				} else {
					showNameDialog(context, "New playlist", "", new NameListener() {
						@Override
						public void onName(String name) {
							Playlist2 created = createUserPlaylist(context, playlists, name);
							if (created != null) {
								addToPlaylist(context, videos, playlists, created, video);
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Asks before taking a video (as VideoRepository.getPlaylistVideos read it, with the playlist
	 * in playlistRowId) out of its local playlist.
	 */
	public static void confirmRemoveFromPlaylist(final Context context, final VideoEntry video) {
		confirm(context, "Delete from Playlist", "Remove \"" + video.getTitle() + "\" from this playlist?",
				new Runnable() {
					@Override
					public void run() {
						SongAndPlaylistDao links = new SongAndPlaylistDao(DatabaseManager.getDatabase(context));
						links.delete(new SongPlaylistEntry(video.getPlaylistRowId(), video.getVideoId()));
						LocalPlaylistRepository playlists = new LocalPlaylistRepository(context);
						Playlist2 playlist = playlists.getById(video.getPlaylistRowId());
						if (!TextUtils.isEmpty(playlist.getName())) {
							playlist.setCountVideo(Math.max(0, playlist.getCountVideo() - 1));
							playlists.updateCount(playlist);
						}
						AppUtils.showToast(context, "Removed from playlist");
						context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
					}
				});
	}

	// ---------------------------------------------------------------- favourites, share, promo

	/**
	 * Adds the video to the favourites (newest on top) or takes it out.
	 */
	public static void toggleBookmark(Context context, VideoEntry video) {
		VideoRepository videos = new VideoRepository(context);
		if (videos.isFavorite(video.getVideoId())) {
			video.setFavorite(0);
			videos.updateFavorite(video);
			AppUtils.showToast(context, "Removed from Favorites");
			context.sendBroadcast(new Intent("ase.intent.removed.bookmark"));
		} else {
			AppPreferences preferences = new AppPreferences(context);
			// Favourites are listed by this value, highest first.
			ArrayList<VideoEntry> favorites = videos.getFavorites();
			int top = favorites.isEmpty() ? 0 : favorites.get(0).getFavorite();
			int order = Math.max(preferences.getCountF(), top) + 1;
			preferences.setCountF(order);
			video.setFavorite(order);
			// Inserts the row if the video is not stored yet; an existing row keeps its values,
			// so the favourite value is written separately.
			videos.saveVideo(video);
			videos.updateFavorite(video);
			AppUtils.showToast(context, "Added to Favorites");
			context.sendBroadcast(new Intent("ase.intent.added.bookmark"));
		}
	}

	/**
	 * Offers the video's YouTube address to the apps that share text.
	 */
	public static void shareVideo(Context context, VideoEntry video) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, video.getTitle());
		share.putExtra(Intent.EXTRA_TEXT, video.getTitle() + "\n" + WATCH_URL + video.getVideoId());
		startActivity(context, Intent.createChooser(share, "Share video"));
	}

	/**
	 * Opens the ringtone site ("Download ringtone").
	 */
	public static void openPromoSite(Context context) {
		startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(PROMO_URL)));
	}

	// ---------------------------------------------------------------- account playlists

	/**
	 * Asks for the name and privacy of a new playlist of the signed-in account.
	 */
	public static void showCreatePlaylistWithPrivacyDialog(Context context, final YouTubeDataHelper helper) {
		showPlaylistDialog(context, "New YouTube playlist", "", false, new PlaylistListener() {
			@Override
			public void onPlaylist(String name, boolean isPrivate) {
				helper.createPlaylist(accountPlaylist(name, isPrivate, ""));
			}
		});
	}

	/**
	 * Edits the name and privacy of a playlist of the signed-in account.
	 */
	public static void showEditPlaylistDialog(Context context, final YouTubeDataHelper helper, final MediaItem item) {
		showPlaylistDialog(context, "Edit playlist", item.getId(), item.isDownloaded(), new PlaylistListener() {
			@Override
			public void onPlaylist(String name, boolean isPrivate) {
				helper.updatePlaylist(accountPlaylist(name, isPrivate, item.getImage()));
			}
		});
	}

	/**
	 * Asks before deleting a playlist of the signed-in account.
	 */
	public static void confirmDeletePlaylistInfo(Context context, final YouTubeDataHelper helper, final MediaItem item) {
		confirm(context, "Delete playlist", "Delete \"" + item.getId() + "\" from your YouTube account?",
				new Runnable() {
					@Override
					public void run() {
						helper.deletePlaylist(item);
					}
				});
	}

	/**
	 * Lets the user pick one of the account's playlists (or make a new one) for the video.
	 */
	public static void chooseVideoPlaylistDialog(final Context context, final VideoEntry video,
			final YouTubeDataHelper helper, final ArrayList<MediaItem> accountPlaylists) {
		final ArrayList<MediaItem> choices = accountPlaylists == null ? new ArrayList<MediaItem>() : accountPlaylists;
		ArrayList<String> names = new ArrayList<String>();
		for (MediaItem playlist : choices) {
			names.add(playlist.getId());
		}
		choosePlaylist(context, "Add to YouTube playlist", names, new ChoiceListener() {
			@Override
			public void onChoice(int which) {
				if (which < choices.size()) {
					helper.addVideoToPlaylist(choices.get(which).getImage(), video);
				} else {
					showPlaylistDialog(context, "New YouTube playlist", "", false, new PlaylistListener() {
						@Override
						public void onPlaylist(String name, boolean isPrivate) {
							helper.createPlaylistWithVideo(accountPlaylist(name, isPrivate, ""), video);
						}
					});
				}
			}
		});
	}

	/**
	 * Asks before taking a video (with its playlistItemId) out of an account playlist.
	 */
	public static void confirmDeleteVideo(Context context, final YouTubeDataHelper helper, final VideoEntry video) {
		confirm(context, "Delete from Playlist", "Remove \"" + video.getTitle() + "\" from this YouTube playlist?",
				new Runnable() {
					@Override
					public void run() {
						helper.removeVideoFromPlaylist(video);
					}
				});
	}

	// ---------------------------------------------------------------- helpers

	private interface NameListener {
		void onName(String name);
	}

	private interface PlaylistListener {
		void onPlaylist(String name, boolean isPrivate);
	}

	private interface ChoiceListener {
		/** which is the chosen playlist's index, or the count of playlists for "+ New playlist". */
		void onChoice(int which);
	}

	/**
	 * Lists the playlists by name with "+ New playlist" last, and tells which one was tapped.
	 */
	private static void choosePlaylist(Context context, String title, ArrayList<String> names,
			final ChoiceListener listener) {
		CharSequence[] items = names.toArray(new CharSequence[names.size() + 1]);
		items[names.size()] = "+ New playlist";
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				listener.onChoice(which);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * A playlist of the account as YouTubeDataHelper's write operations take it.
	 */
	private static MediaItem accountPlaylist(String name, boolean isPrivate, String playlistId) {
		MediaItem item = new MediaItem();
		item.setId(name);
		item.setDownloaded(isPrivate);
		item.setImage(playlistId);
		return item;
	}

	/**
	 * Creates a user playlist, or tells why not and returns null.
	 */
	private static Playlist2 createUserPlaylist(Context context, LocalPlaylistRepository playlists, String name) {
		if (playlists.existsByName(name)) {
			AppUtils.showToast(context, "A playlist named \"" + name + "\" already exists");
			return null;
		}
		Playlist2 playlist = new Playlist2(nextPlaylistId(context, playlists), name, "", "", 0, "");
		playlists.insert(playlist);
		AppUtils.showToast(context, "Playlist \"" + name + "\" created");
		context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
		return playlist;
	}

	/**
	 * A playlist number (LocalPlaylist.Id) not used yet and above all others, so the new playlist
	 * is listed first. The last one given out is kept in AppPreferences.
	 */
	private static int nextPlaylistId(Context context, LocalPlaylistRepository playlists) {
		AppPreferences preferences = new AppPreferences(context);
		int top = preferences.getCountP();
		for (Playlist2 playlist : playlists.getAllPlaylists()) {
			top = Math.max(top, playlist.getId());
		}
		int id = top + 1;
		preferences.setCountP(id);
		return id;
	}

	private static void addToPlaylist(Context context, VideoRepository videos, LocalPlaylistRepository playlists,
			Playlist2 playlist, VideoEntry video) {
		SongAndPlaylistDao links = new SongAndPlaylistDao(DatabaseManager.getDatabase(context));
		if (links.exists(playlist.getId(), video.getVideoId())) {
			AppUtils.showToast(context, "This video is already in " + playlist.getName());
			return;
		}
		videos.saveVideo(video);
		links.insertIfAbsent(new SongPlaylistEntry(playlist.getId(), video.getVideoId()));
		playlist.setCountVideo(playlist.getCountVideo() + 1);
		// The first video added gives the playlist its picture.
		if (TextUtils.isEmpty(playlist.getImage())) {
			playlist.setImage(video.getThumbnailUrl());
		}
		playlists.updateImageAndCount(playlist);
		AppUtils.showToast(context, "Added to " + playlist.getName());
		context.sendBroadcast(new Intent("ase.intent.refresh.playlist"));
	}

	private static void confirm(Context context, String title, String message, final Runnable onYes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onYes.run();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	private static void showNameDialog(Context context, String title, String name, final NameListener listener) {
		showPlaylistDialog(context, title, name, null, new PlaylistListener() {
			@Override
			public void onPlaylist(String value, boolean isPrivate) {
				listener.onName(value);
			}
		});
	}

	/**
	 * Asks for a playlist name and, unless isPrivate is null (a local playlist), its privacy.
	 */
	private static void showPlaylistDialog(final Context context, String title, String name, Boolean isPrivate,
			final PlaylistListener listener) {
		final EditText input = new EditText(context);
		input.setSingleLine(true);
		input.setHint("Playlist name");
		input.setText(name);
		input.setSelection(input.getText().length());
		final CheckBox privacy = isPrivate == null ? null : new CheckBox(context);
		if (privacy != null) {
			privacy.setText("Private");
			privacy.setChecked(isPrivate);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setView(padded(context, input, privacy));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String value = input.getText().toString().trim();
				dialog.dismiss();
				if (value.length() == 0) {
					AppUtils.showToast(context, "Please enter a playlist name");
					return;
				}
				listener.onPlaylist(value, privacy != null && privacy.isChecked());
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * The dialog's input views in a padded column.
	 */
	private static LinearLayout padded(Context context, EditText input, CheckBox option) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad / 2, pad, 0);
		layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		if (option != null) {
			layout.addView(option);
		}
		return layout;
	}

	private static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppUtils.showToast(context, "No app can open this");
		}
	}
}
