/*
 * Feeds a list view with VideoEntry rows, taking the list from setVideos and extending it through
 * addVideos, while ListBaseAdapter supplies the layout and holder calls. Each bind fills one row,
 * shows a "Cached" label and a playing indicator from AppPreferences and the hosting IOActivity,
 * and wires the row's option button. The button opens an eight-entry menu, or a nine-entry one
 * with "Delete cached file" when caching is enabled and the activity reports the video as cached.
 * Menu choices send broadcasts carrying the video or the list, or call PlaylistDialogs helpers.
 * The context must be an IOActivity, and setVideos must be called with a list before addVideos.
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

public class VideoListAdapter2 extends ListBaseAdapter {

    private ImageLoader imageLoader;
    private Context context;
    /**
     * The list given to setVideos, held by reference; null until then, which getCount reports as
     * zero rows.
     */
    private ArrayList<VideoEntry> videos;

    private VideoRepository favoriteStore;
    private AppPreferences playerPrefs;

    /**
     * Builds the loader, repository and preferences once from the same context; they are shared by
     * all rows and both menus.
     */
    public VideoListAdapter2(Context context) {
        this.context = context;
        imageLoader = new ImageLoader(context);
        favoriteStore = new VideoRepository(context);
        playerPrefs = new AppPreferences(context);
    }

    public int getCount() {
        // A null list yields zero rows, so nothing is requested before setVideos.
        return getVideos() == null ? 0 : getVideos().size();
    }

    public Object getItem(int position) {
        // No check here: position must be below getCount, or ArrayList throws
        // IndexOutOfBoundsException.
        return getVideos().get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so it changes when entries before it are added or removed.
        return position;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    @Override
    protected int getLayoutId() {
        // The ids used in initViews must all exist in this layout; a missing one gives a null
        // field and bind then throws.
        return R.layout.items_listview_videos;
    }

    @Override
    protected ViewHolder createViewHolder() {
        return new VideoViewHolder();
    }

    public ArrayList<VideoEntry> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<VideoEntry> videos) {
        this.videos = videos;
        // Redraws at once, so a new list, or null, takes effect immediately.
        notifyDataSetChanged();
    }

    /**
     * Adds each video to the list held from setVideos, which is the caller's own list object, and
     * throws NullPointerException if that list or the argument is null. A single
     * notifyDataSetChanged after the loop refreshes once for the batch, e.g. two added videos take
     * getCount from 5 to 7 in one redraw.
     */
    public void addVideos(ArrayList<VideoEntry> videos) {
        for (VideoEntry video : videos) {
            this.videos.add(video);
        }
        notifyDataSetChanged();
    }


    /**
     * Caches the row's child views and fills them for each position; both menus and the label rely
     * on the outer adapter's preferences and context.
     */
    private class VideoViewHolder implements ViewHolder {

        public ImageView optionButton;
        public ImageView thumbView;
        public TextView nameView;
        public TextView authorView;
        public TextView durationView;
        public TextView cacheView;
        public TextView viewCountView;
        public IMusicGifImageView gifView;

        /**
         * Resolves each child view once so bind can reuse the references.
         */
        @Override
        public void initViews(View v) {
            optionButton = (ImageView) v.findViewById(R.id.imgOption);
            thumbView = (ImageView) v.findViewById(R.id.imgThumb);
            nameView = (TextView) v.findViewById(R.id.tvName);
            authorView = (TextView) v.findViewById(R.id.tvAuthor);
            durationView = (TextView) v.findViewById(R.id.tvDuration);
            cacheView = (TextView) v.findViewById(R.id.tvCache);
            viewCountView = (TextView) v.findViewById(R.id.tvViewcount);
            gifView = (IMusicGifImageView) v.findViewById(R.id.imgGif);
        }

        /**
         * Sets every field of the row from the entry at position, so nothing from an entry shown
         * earlier in the same row can remain.
         */
        @Override
        public void bind(final int position) {
            final VideoEntry video = (VideoEntry) getItem(position);
            imageLoader.displayImage(video.getThumbnailUrl(), thumbView);
            nameView.setText(video.getTitle());
            authorView.setText(video.getAuthor());
            cacheView.setText("Cached");

            durationView.setText(TimeUtils.formatDurationSeconds(video.getDuration()));
            viewCountView.setText("Views :" + TimeUtils.formatNumber(video.getViewCount()));

            // The label reads "Cached" only when the enable and down-up preferences both equal 1
            // and the activity reports this id as cached; any other case blanks it, replacing the
            // text set above. Since the preferences are checked first, hasCachedVideo is skipped
            // unless both equal 1.
            if(playerPrefs.getEnable() == 1 && playerPrefs.getDownUp() == 1){
                if (((IOActivity) context).hasCachedVideo(video.getVideoId())) {
                    cacheView.setText("Cached");
                } else {
                    cacheView.setText("");
                }
            } else {
                cacheView.setText("");
            }

            // getVideoId must not be null. A null playing id simply hides the indicator, since
            // equals(null) is false.
            if (video.getVideoId().equals(playerPrefs.getPlayingId())) {
                gifView.setVisibility(View.VISIBLE);
            } else {
                gifView.setVisibility(View.GONE);
            }


            // Replaces any listener from an earlier bind, so the button acts on the video and
            // position captured in this call.
            optionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Uses the same three conditions as the label but in another order, so
                    // hasCachedVideo runs whenever enable is 1, even when down-up is not.
                    if(playerPrefs.getEnable() == 1 && ((IOActivity) context).hasCachedVideo(video.getVideoId()) &&playerPrefs.getDownUp()==1){
                        showCachedOptionsDialog(video,position);
                    } else {
                        showOptionsDialog(video, position);
                    }


                }
            });
        }
    }

    /**
     * Eight entries; the tapped index goes directly into the switch, so the items array and the
     * case numbers must change together. The favorite label is chosen once from
     * favoriteStore.isFavorite when the menu is built and is not refreshed by toggleBookmark.
     */
    public void showOptionsDialog(final VideoEntry video, final int position) {

        final Context mContext = getContext();
        final CharSequence[] items = {"Play",
                "Add to Playlists",
                "Add Account Playlists",
                (favoriteStore.isFavorite(video.getVideoId()) ? "Delete from Favorite" : "Add to Favorite"),
                "Video info",
                "Share video",
                "Download ringtone",
                "Cancel"};


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(video.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Sends the whole current list plus the tapped position rather than the
                        // single video; receivers find them only under these exact extra keys.
                        Intent iPlay = new Intent("ase.intent.item.clickplay");
                        iPlay.putParcelableArrayListExtra("listPlayss", videos);
                        iPlay.putExtra("this.Position", position);
                        mContext.sendBroadcast(iPlay);

                        break;
                    case 1:
                        PlaylistDialogs.chooseAddToPlaylistDialog(mContext, video, favoriteStore);
                        break;
                    case 2:
                        //Add Account Playlists
                        Intent iAdd = new Intent("ase.intent.add.video.account");
                        // VideoEntry is Parcelable, as putParcelableArrayListExtra requires, so it
                        // can ride as a single extra under "videoObject".
                        iAdd.putExtra("videoObject", video);
                        mContext.sendBroadcast(iAdd);

                        break;
                    case 3:
                        PlaylistDialogs.toggleBookmark(mContext, video);
                        break;
                    case 4:
                        //Video info
                        Intent iGet = new Intent("ase.intent.view.video.info");
                        iGet.putExtra("videoObject", video);
                        mContext.sendBroadcast(iGet);

                        break;
                    case 5:
                        PlaylistDialogs.shareVideo(mContext, video);
                        break;
                    case 6:
                        PlaylistDialogs.openPromoSite(mContext);
                        break;
                    // Index 7 is "Cancel"; it does nothing itself, and the dismiss below closes
                    // the menu.
                    case 7:

                        break;
                }
                // Runs after every case, including any index that matches no case.
                dialog.dismiss();
            }

        });

        builder.show();



    }


    /**
     * Nine entries: "Delete cached file" sits at index 4, so "Video info" moves from 4 to 5,
     * "Share video" from 5 to 6, "Download ringtone" from 6 to 7 and "Cancel" from 7 to 8 compared
     * with showOptionsDialog.
     */
    public void showCachedOptionsDialog(final VideoEntry video, final int position) {
        final Context mContext = getContext();

        final CharSequence[] items = {"Play",
                "Add to Playlists",
                "Add Account Playlists",
                (favoriteStore.isFavorite(video.getVideoId()) ? "Delete from Favorite" : "Add to Favorite"),
                "Delete cached file",
                "Video info",
                "Share video",
                "Download ringtone",
                "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(video.getTitle());
        builder.setCancelable(true);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        Intent iPlay = new Intent("ase.intent.item.clickplay");
                        iPlay.putParcelableArrayListExtra("listPlayss", videos);
                        iPlay.putExtra("this.Position", position);
                        mContext.sendBroadcast(iPlay);

                        break;
                    case 1:
                        PlaylistDialogs.chooseAddToPlaylistDialog(mContext, video, favoriteStore);
                        break;
                    case 2:
                        //Add Account Playlists
                        Intent iAdd = new Intent("ase.intent.add.video.account");
                        iAdd.putExtra("videoObject", video);
                        mContext.sendBroadcast(iAdd);

                        break;
                    case 3:
                        PlaylistDialogs.toggleBookmark(mContext, video);
                        break;
                    case 4:
                        // Wraps the one video in a single-element list because the removal
                        // broadcast carries a parcelable list under "listRemove".
                        ArrayList<VideoEntry> removedVideos = new ArrayList<VideoEntry>();
                        removedVideos.add(video);
                        Intent iRemove = new Intent("ase.intent.remove.file");
                        iRemove.putParcelableArrayListExtra("listRemove", removedVideos);
                        mContext.sendBroadcast(iRemove);
                        break;
                    case 5:
                        //Video info
                        Intent iGet = new Intent("ase.intent.view.video.info");
                        iGet.putExtra("videoObject", video);
                        mContext.sendBroadcast(iGet);

                        break;
                    case 6:
                        PlaylistDialogs.shareVideo(mContext, video);
                        break;
                    case 7:
                        PlaylistDialogs.openPromoSite(mContext);
                        break;
                    case 8:

                        break;
                }
                // Closes the menu whichever entry was tapped.
                dialog.dismiss();
            }

        });
        builder.show();
    }

}
