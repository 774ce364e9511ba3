/*
 * Lists VideoEntry records as rows with a thumbnail, title, author, duration, view count, a cache
 * label and a playing indicator, using ListBaseAdapter's inflate-once, bind-on-reuse flow. The
 * options button opens one of two dialogs, chosen by the same cache test used for the label.
 * Dialog choices either call PlaylistDialogs helpers or send broadcasts named by action strings
 * that carry the video, the whole list or a list of videos to delete. moveVideo reorders the list
 * and swaps the stored position values of every row it passes, saving each through VideoRepository
 * and then broadcasting a refresh.
 */
package com.weldania.music.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

public class VideoAdapter extends ListBaseAdapter {

    private Context context;
    private ImageLoader imageLoader;
    /**
     * Supplies the two flags that gate cache display and the id of the video now playing.
     */
    private AppPreferences preferences;
    private VideoRepository bookmarks;
    /**
     * Backing list; null until setVideos, and the same list is sent with play broadcasts and
     * reordered by moveVideo.
     */
    private ArrayList<VideoEntry> videos;

    public VideoAdapter(Context context) {
        this.context = context;
        this.imageLoader = new ImageLoader(context);
        // Each adapter opens its own VideoRepository, used for playlist choices and for saving
        // order changes.
        this.bookmarks = new VideoRepository(context);
        preferences = new AppPreferences(context);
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

    private class VideoViewHolder implements ViewHolder {
        public TextView nameView, authorView, durationView, viewCountView, cacheView;
        public IMusicGifImageView gifView;
        public ImageView thumbView, optionView;

        @Override
        public void initViews(View rowView) {
            optionView = (ImageView) rowView.findViewById(R.id.imgOption);
            thumbView = (ImageView) rowView.findViewById(R.id.imgThumb);
            // Text
            nameView = (TextView) rowView.findViewById(R.id.tvName);
            authorView = (TextView) rowView.findViewById(R.id.tvAuthor);
            durationView = (TextView) rowView.findViewById(R.id.tvDuration);
            cacheView = (TextView) rowView.findViewById(R.id.tvCache);
            viewCountView = (TextView) rowView.findViewById(R.id.tvViewcount);
            gifView = (IMusicGifImageView) rowView.findViewById(R.id.imgGif);
        }

        @Override
        public void bind(int position) {
            final int pos = position;
            final VideoEntry video = getVideos().get(pos);
            imageLoader.displayImage(video.getThumbnail(), thumbView);
            nameView.setText(video.getTitle());
            authorView.setText(video.getAuthor());
            durationView.setText(TimeUtils.formatDurationSeconds(video.getDuration()));
            viewCountView.setText("Views :"+ TimeUtils.formatNumber(video.getViewCount()) );
            cacheView.setText("Cached");

            // The cache label is shown only when both preference flags equal 1 and the activity
            // reports a cached file for this id; in that case the context must be an IOActivity,
            // since it is cast to one.
            if (preferences.getEnable() == 1 && preferences.getDownUp() == 1
                   ) {
                if (((IOActivity) context).hasCachedVideo(video.getYoutubeId())) {
                    cacheView.setText("Cached");
                }  else{
                        cacheView.setText("");
                }
            } else{
                cacheView.setText("");
            }
            // Only the row whose id equals the stored playing id shows the animated indicator;
            // every other row hides it, so a reused row never keeps it.
            if (video.getYoutubeId().equals(preferences.getPlayingId())) {
                gifView.setVisibility(View.VISIBLE);
            } else{
                gifView.setVisibility(View.GONE);
            }
            optionView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The test is repeated at click time, so the dialog matches the cache state
                    // then rather than when the row was bound. Because the cast comes before the
                    // getDownUp check, the context must be an IOActivity whenever the enable flag
                    // is 1.
                    if (preferences.getEnable() == 1 && ((IOActivity) context).hasCachedVideo(video.getYoutubeId()) &&
                            preferences.getDownUp() == 1) {
                        showCachedOptionsDialog(video, pos);
                    } else {
                        showOptionsDialog(video, pos);
                    }
                }
            });
        }
    }

    public ArrayList<VideoEntry> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoEntry> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public void showOptionsDialog(final VideoEntry video, final int position) {
        // Nine entries; the switch handles indexes 0 to 6, while 7 and 8 fall through to default,
        // which only dismisses.
        final CharSequence[] items = {"Play", "Add to Playlists", "Add Account Playlists", "Delete from Favorite",
                "Video info", "Share video", "Download ringtone","Long Click to Change Order", "Cancel"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(video.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent playIntent =  new Intent("ase.intent.item.clickplay");
                        // Play sends the whole current list together with the tapped position.
                        playIntent.putParcelableArrayListExtra("listPlayss",videos);
                        playIntent.putExtra("this.Position", position);
                        context.sendBroadcast(playIntent);
                        break;

                    case 1:
                        PlaylistDialogs.chooseAddToPlaylistDialog(context, video, bookmarks);
                        break;

                    case 2:
                        Intent intent = new Intent("ase.intent.add.video.account");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;

                    case 3:
                        // The "Delete from Favorite" entry calls toggleBookmark with the video.
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;

                    case 4:
                        Intent infoIntent = new Intent("ase.intent.view.video.info");
                        infoIntent.putExtra("videoObject", video);
                        context.sendBroadcast(infoIntent);
                        break;

                    case 5:
                        PlaylistDialogs.shareVideo(context, video);
                        break;

                    case 6:
                        // Index 6, "Download ringtone", calls openPromoSite.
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

    public void showCachedOptionsDialog(final VideoEntry video, final int position) {
        // Same menu with "Delete cached file" inserted at index 4, so every later entry sits one
        // index higher than in showOptionsDialog: video info is 5 here but 4 there. Each switch
        // must stay aligned with its own array.
        final CharSequence[] items = {"Play", "Add to Playlists", "Add Account Playlists", "Delete from Favorite",
                "Delete cached file", "Video info", "Share video", "Download ringtone", "Long Click to Change Order", "Cancel"
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(video.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent playIntent = new Intent("ase.intent.item.clickplay");
                        playIntent.putParcelableArrayListExtra("listPlayss", videos);
                        playIntent.putExtra("this.Position",position);
                        context.sendBroadcast(playIntent);
                        break;

                    case 1:
                        PlaylistDialogs.chooseAddToPlaylistDialog(context, video, bookmarks);
                        break;

                    case 2:

                        Intent intent = new Intent("ase.intent.add.video.account");
                        intent.putExtra("videoObject", video);
                        context.sendBroadcast(intent);
                        break;

                    case 3:
                        PlaylistDialogs.toggleBookmark(context, video);
                        break;

                    case 4:
                        // The deletion broadcast carries a list holding just this one video.
                        ArrayList<VideoEntry> removedVideos = new ArrayList<VideoEntry>();
                        removedVideos.add(video);
                        Intent removeIntent = new Intent("ase.intent.remove.file");
                        removeIntent.putParcelableArrayListExtra("listRemove", removedVideos);
                        context.sendBroadcast(removeIntent);
                        break;

                    case 5:
                        Intent infoIntent = new Intent("ase.intent.view.video.info");
                        infoIntent.putExtra("videoObject", video);
                        context.sendBroadcast(infoIntent);
                        break;

                    case 6:
                        PlaylistDialogs.shareVideo(context, video);
                        break;

                    case 7:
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

    public void moveVideo(int fromPosition, int toPosition) {

        if (videos != null && videos.size() > 0) {
            // fromPosition and toPosition are list indexes; the position values swapped below are
            // VideoEntry fields that VideoRepository stores.
            VideoEntry videoFrom = videos.get(fromPosition);

            // When fromPosition equals toPosition, the else branch runs with no iterations, so
            // only videoFrom is saved unchanged, the refresh is sent and the row is put back where
            // it was.
            if (fromPosition > toPosition) {
                // Moving up: videoFrom swaps values with each row above it, down to toPosition.
                // Each shifted row is saved as soon as it changes.
                for (int i = fromPosition - 1; i >= toPosition; i--) {
                    // Worked example, rows A, B, C holding values 10, 20, 30, moving index 2 to 0:
                    // C swaps with B (C 20, B 30), then with A (C 10, A 20), so once C is saved
                    // the order by value is C, A, B.
                    int storedPosition = videoFrom.getPosition();
                    VideoEntry videoTo = videos.get(i);

                    videoFrom.setPosition(videoTo.getPosition());
                    videoTo.setPosition(storedPosition);

                    bookmarks.updateFavorite(videoTo);
                }
            } else {
                // Moving down mirrors the upward case: videoFrom takes the value of each row below
                // it in turn, and each of those rows takes videoFrom's previous value and is
                // saved.
                for (int i = fromPosition + 1; i <= toPosition; i++) {
                    int storedPosition = videoFrom.getPosition();
                    VideoEntry videoTo = videos.get(i);

                    videoFrom.setPosition(videoTo.getPosition());
                    videoTo.setPosition(storedPosition);

                    bookmarks.updateFavorite(videoTo);
                }
            }
            // videoFrom is saved once, after its final value is known. The refresh broadcast goes
            // out before the in-memory list is reordered.
            bookmarks.updateFavorite(videoFrom);
            context.sendBroadcast(new Intent("ase.intent.refresh.bookmark"));

            // Removing and reinserting at toPosition gives the same order in memory as the new
            // position values; toPosition is an index in the list after removal.
            videos.remove(videoFrom);
            videos.add(toPosition, videoFrom);


            notifyDataSetChanged();
        }
    }


}
