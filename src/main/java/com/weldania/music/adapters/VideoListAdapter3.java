/*
 * Backs a list of videos in which each row shows a thumbnail, title, author, duration, view count,
 * a cache label and an animated marker for the video now playing. updateVideos replaces the list
 * and the playlist title together. That title sets the wording of the delete entry and decides
 * whether the option button opens a basic menu. The option button picks one of four menus from two
 * tests: whether the video is cached with both preference flags on, and whether the title names
 * one of three built-in lists. Menu choices are either sent as broadcasts or passed to
 * PlaylistDialogs helpers.
 */
package com.weldania.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.IOActivity;
import com.weldania.music.VideoEntry;
import com.weldania.music.database.VideoRepository;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.IMusicGifImageView;
import com.weldania.music.utils.ImageLoader;
import com.weldania.music.utils.PlaylistDialogs;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class VideoListAdapter3 extends ListBaseAdapter {
	/**
	 * Cast to IOActivity in bind and in the option click, so it must be that activity.
	 */
	private Context context;
    private ArrayList<VideoEntry> videos;
    private ImageLoader imageLoader;
    /**
     * Queried to label the favorite entry of each menu, and passed to the add-to-playlist dialog.
     */
    private VideoRepository favoriteStore;
    /**
     * Starts empty so that the title comparisons in the option click and the delete label work
     * before updateVideos is called.
     */
    private String playlistTitle = "";
    /**
     * Supplies the two flags that control the cache label and the cached menus, and the id of the
     * video now playing.
     */
    private AppPreferences playerState;

    public VideoListAdapter3(Context context) {
        this.context = context;
        imageLoader = new ImageLoader(context);
        favoriteStore = new VideoRepository(context);
        playerState = new AppPreferences(context);
    }

    @Override
    public int getCount() {
        return getVideos() == null ? 0 : getVideos().size();
    }

    @Override
    public Object getItem(int position) {
        return getVideos().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not stay attached to a video when the list
        // changes.
        return position;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.items_listview_videos;
    }

    @Override
    protected ViewHolder createViewHolder() {
        return new VideoViewHolder();
    }

    public ArrayList<VideoEntry> getVideos() {
        return videos;
    }

    /**
     * Keeps the caller's list by reference and sets the title the menus use. Both change before
     * the single redraw.
     */
    public void updateVideos(ArrayList<VideoEntry> videos, String playlistTitle) {
        this.videos = videos;
        this.playlistTitle = playlistTitle;
        notifyDataSetChanged();
    }

    /**
     * Appends into the list last passed to updateVideos, so that caller's list grows too.
     * updateVideos must have run first.
     */
    public void addVideos(ArrayList<VideoEntry> videos) {
        for (VideoEntry video : videos) {
            this.videos.add(video);
        }
        notifyDataSetChanged();
    }

    /**
     * Full menu for an uncached video in a user playlist. Entry order must match the case numbers,
     * because inserting an entry shifts every later case. The favorite label is read when the menu
     * opens. With playlistTitle "Mix", entry 4 reads "Delete from Mix"; with an empty title it
     * reads "Delete from Playlist". Index 8 (Cancel) falls to default.
     */
    public void showVideoMenu(final VideoEntry videoObject, final int position) {
        CharSequence items[] = new CharSequence[]{
                "Play",
                "Add to Playlists",
                "Add Account Playlists",
                favoriteStore.isFavorite(videoObject.getVideoId()) ? "Delete from Favorite" : "Add to Favorite",
                TextUtils.isEmpty(playlistTitle) ? "Delete from Playlist" : "Delete from " + playlistTitle,
                "Video info",
                "Share video",
                "Download ringtone",
                "Cancel"

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(videoObject.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // play
                        Intent intent = new Intent("ase.intent.item.clickplay");
                        // Play sends the whole current list plus the row position, not just the
                        // single video.
                        intent.putParcelableArrayListExtra("listPlayss", videos);
                        intent.putExtra("this.Position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1: // add to playlists
                        // Receives the same repository instance the menu used for its favorite
                        // label.
                        PlaylistDialogs.chooseAddToPlaylistDialog(context, videoObject, favoriteStore);
                        break;
                    case 2: // add to account playlists
                        Intent accountIntent = new Intent("ase.intent.add.video.account");
                        accountIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(accountIntent);
                        break;
                    case 3: // toggle favorite
                        PlaylistDialogs.toggleBookmark(context, videoObject);
                        break;
                    case 4: // delete from playlist
                        // This entry broadcasts the video object itself, not the position.
                        Intent playlistRemoveIntent = new Intent("ase.intent.remove.video.account");
                        playlistRemoveIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(playlistRemoveIntent);
                        break;
                    case 5: // view info
                        Intent infoIntent = new Intent("ase.intent.view.video.info");
                        infoIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(infoIntent);
                        break;
                    case 6: // share
                        PlaylistDialogs.shareVideo(context, videoObject);
                        break;


                    case 7: // download ringtone
                        // Hands off to PlaylistDialogs.openPromoSite; nothing is downloaded in
                        // this class.
                        PlaylistDialogs.openPromoSite(context);
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Same as showVideoMenu except "Delete cached file" sits at index 4. That moves
     * delete-from-playlist to 5 and every later entry up by one, so Cancel lands at 9 and hits
     * default.
     */
    public void showCachedVideoMenu(final VideoEntry videoObject, final int position) {
        CharSequence items[] = new CharSequence[]{
                "Play",
                "Add to Playlists",
                "Add Account Playlists",
                favoriteStore.isFavorite(videoObject.getVideoId()) ? "Delete from Favorite" : "Add to Favorite",
                "Delete cached file",
                TextUtils.isEmpty(playlistTitle) ? "Delete from Playlist" : "Delete from " + playlistTitle,
                "Video info",
                "Share video",
                "Download ringtone",
                "Cancel"

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(videoObject.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // play
                        Intent intent = new Intent("ase.intent.item.clickplay");
                        intent.putParcelableArrayListExtra("listPlayss", videos);
                        intent.putExtra("this.Position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1: // add to playlists
                        PlaylistDialogs.chooseAddToPlaylistDialog(context, videoObject, favoriteStore);
                        break;
                    case 2: // add to account playlists
                        Intent accountIntent = new Intent("ase.intent.add.video.account");
                        accountIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(accountIntent);
                        break;
                    case 3: // toggle favorite
                        PlaylistDialogs.toggleBookmark(context, videoObject);
                        break;
                    case 4: // delete cached file
                        // The remove-file broadcast expects a list, so the single video is wrapped
                        // in a one-item list.
                        ArrayList<VideoEntry> removedVideos = new ArrayList<>();
                        removedVideos.add(videoObject);
                        Intent removeFileIntent = new Intent("ase.intent.remove.file");
                        removeFileIntent.putParcelableArrayListExtra("listRemove", removedVideos);
                        context.sendBroadcast(removeFileIntent);
                        break;
                    case 5: // delete from playlist
                        Intent playlistRemoveIntent = new Intent("ase.intent.remove.video.account");
                        playlistRemoveIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(playlistRemoveIntent);
                        break;
                    case 6: // view info
                        Intent infoIntent = new Intent("ase.intent.view.video.info");
                        infoIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(infoIntent);
                        break;
                    case 7: // share
                        PlaylistDialogs.shareVideo(context, videoObject);
                        break;


                    case 8: // download ringtone
                        PlaylistDialogs.openPromoSite(context);
                        break;


                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Menu for uncached videos in the three built-in lists. It has no delete entries, so info is
     * 4, share 5, ringtone 6 and Cancel 7.
     */
    public void showBasicVideoMenu(final VideoEntry videoObject, final int position) {
        CharSequence items[] = new CharSequence[]{
                "Play",
                "Add to Playlists",
                "Add Account Playlists",
                favoriteStore.isFavorite(videoObject.getVideoId()) ? "Delete from Favorite" : "Add to Favorite",
                "Video info",
                "Share video",
                "Download ringtone",
                "Cancel"

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(videoObject.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: // play
                        Intent intent = new Intent("ase.intent.item.clickplay");
                        intent.putParcelableArrayListExtra("listPlayss", videos);
                        intent.putExtra("this.Position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1: // add to playlists
                        PlaylistDialogs.chooseAddToPlaylistDialog(context, videoObject, favoriteStore);
                        break;
                    case 2: // add to account playlists
                        Intent accountIntent = new Intent("ase.intent.add.video.account");
                        accountIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(accountIntent);
                        break;
                    case 3: // toggle favorite
                        PlaylistDialogs.toggleBookmark(context, videoObject);
                        break;
                    case 4:// view info
                        Intent infoIntent = new Intent("ase.intent.view.video.info");
                        infoIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(infoIntent);
                        break;
                    case 5:// share
                        PlaylistDialogs.shareVideo(context, videoObject);
                        break;


                    case 6: // download ringtone
                        PlaylistDialogs.openPromoSite(context);
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Cached version of the basic menu. "Delete cached file" at 4 moves info to 5, share to 6,
     * ringtone to 7 and Cancel to 8.
     */
    public void showCachedBasicVideoMenu(final VideoEntry videoObject, final int position) {
        CharSequence items[] = new CharSequence[]{
                "Play",
                "Add to Playlists",
                "Add Account Playlists",
                favoriteStore.isFavorite(videoObject.getVideoId()) ? "Delete from Favorite" : "Add to Favorite",
                "Delete cached file",
                "Video info",
                "Share video",
                "Download ringtone",
                "Cancel"

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(videoObject.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //play
                        Intent intent = new Intent("ase.intent.item.clickplay");
                        intent.putParcelableArrayListExtra("listPlayss", videos);
                        intent.putExtra("this.Position", position);
                        context.sendBroadcast(intent);
                        break;
                    case 1: // add to playlists
                        PlaylistDialogs.chooseAddToPlaylistDialog(context, videoObject, favoriteStore);
                        break;
                    case 2: // add to account playlists
                        Intent accountIntent = new Intent("ase.intent.add.video.account");
                        accountIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(accountIntent);
                        break;
                    case 3: // toggle favorite
                        PlaylistDialogs.toggleBookmark(context, videoObject);
                        break;
                    case 4: // delete cached file
                        ArrayList<VideoEntry> removedVideos = new ArrayList<>();
                        removedVideos.add(videoObject);
                        Intent removeFileIntent = new Intent("ase.intent.remove.file");
                        removeFileIntent.putParcelableArrayListExtra("listRemove", removedVideos);
                        context.sendBroadcast(removeFileIntent);
                        break;

                    case 5: // view info
                        Intent infoIntent = new Intent("ase.intent.view.video.info");
                        infoIntent.putExtra("videoObject", videoObject);
                        context.sendBroadcast(infoIntent);
                        break;
                    case 6:// share
                        PlaylistDialogs.shareVideo(context, videoObject);
                        break;


                    case 7: // download ringtone
                        PlaylistDialogs.openPromoSite(context);
                        break;

                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.show();

    }

    /**
     * Holds one row's views, looked up once in initViews and filled again on each bind.
     */
    private class VideoViewHolder implements ViewHolder {
        public IMusicGifImageView gifView;
        public ImageView optionView, thumbView;
        public TextView nameView, authorView, viewCountView, durationView, cacheView;

        @Override
        public void initViews(View v) {
            optionView = (ImageView) v.findViewById(R.id.imgOption);
            thumbView = (ImageView) v.findViewById(R.id.imgThumb);
            nameView = (TextView) v.findViewById(R.id.tvName);
            authorView = (TextView) v.findViewById(R.id.tvAuthor);
            durationView = (TextView) v.findViewById(R.id.tvDuration);
            cacheView = (TextView) v.findViewById(R.id.tvCache);
            viewCountView = (TextView) v.findViewById(R.id.tvViewcount);
            gifView = (IMusicGifImageView) v.findViewById(R.id.imgGif);
        }

        @Override
        public void bind(int position) {
            // getItem indexes the same list, so position must be below getCount.
            final VideoEntry video = (VideoEntry) getItem(position);
            imageLoader.displayImage(video.getThumbnailUrl(), thumbView);
            nameView.setText(video.getTitle());
            authorView.setText(video.getAuthor());
            cacheView.setText("Cached");
            // The duration is formatted as seconds, and the view count gets a "Views :" prefix.
            durationView.setText(TimeUtils.formatDurationSeconds(video.getDuration()));
            viewCountView.setText("Views :" + TimeUtils.formatNumber(video.getViewCount()));
            // The cache label shows only when both preference flags equal 1 and the activity
            // reports the video as cached. Every other case clears it, so a recycled row never
            // keeps an old label.
            if (playerState.getEnable() == 1 && playerState.getDownUp() == 1) {
                boolean isCached = ((IOActivity) context).hasCachedVideo(video.getVideoId());
                if (isCached) {
                    cacheView.setText("Cached");
                } else {
                    cacheView.setText("");
                }
            } else {
                cacheView.setText("");
            }
            // Only the row whose id equals the stored playing id shows the marker. The others use
            // GONE, so the hidden marker takes no space.
            if (video.getVideoId().equals(playerState.getPlayingId())) {
                gifView.setVisibility(View.VISIBLE);
            } else {
                gifView.setVisibility(View.GONE);
            }
            // The cached test runs again at click time instead of reusing the result from bind, so
            // a file cached or removed after the row was drawn still gets the matching menu.
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (playerState.getEnable() == 1 && ((IOActivity) context).hasCachedVideo(video.getVideoId()) && playerState.getDownUp() == 1) {
                        // Titles are matched exactly and case-sensitively. For example, a cached
                        // video in "History" gets showCachedBasicVideoMenu, while the same video
                        // in any other playlist gets showCachedVideoMenu.
                        if (playlistTitle.equals("What To Watch") || playlistTitle.equals("Uploaded") || playlistTitle.equals("History")) {
                            showCachedBasicVideoMenu(video, position);
                        } else {
                            showCachedVideoMenu(video, position);

                        }
                    } else {
                        // Reached when either flag is not 1 or the video is not cached. The same
                        // title test then picks showBasicVideoMenu or showVideoMenu.
                        if (playlistTitle.equals("What To Watch") || playlistTitle.equals("Uploaded") || playlistTitle.equals("History")) {
                            showBasicVideoMenu(video, position);
                        } else {
                            showVideoMenu(video, position);

                        }
                    }
                }
            });
        }
    }
}
