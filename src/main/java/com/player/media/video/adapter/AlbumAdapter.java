/*
 * List adapter for albums. Each row shows the album name and cover art loaded from the media
 * store, plus a menu of playback actions. BaseEntryAdapter inflates row_album and calls
 * AlbumViewHolder.bind with a position, and bind reads that index from the list given to
 * setAlbums. Menu choices pass the album id with TYPE_ALBUM to PlayerActions.
 */
package com.player.media.video.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.media.video.R;
import com.player.media.video.entities.Album;
import com.player.media.video.utils.PlayerActions;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class AlbumAdapter extends BaseEntryAdapter {
	
	private Context context;
	
	/**
	 * Null until setAlbums is called; getCount treats null as an empty list.
	 */
	private ArrayList<Album> albums;
	
	@Override
	public Object getItem(int position) {
		return getAlbum(position);
	}

	public AlbumAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return (getAlbums() == null) ? 0 : getAlbums().size();
	}

	/**
	 * No bounds check, so position must be below getCount.
	 */
	public Album getAlbum(int position) {
		return getAlbums().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	protected Context getContext() {
		return context;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.row_album;
	}

	@Override
	protected ViewHolder createHolder() {
		return new AlbumViewHolder();
	}

	public ArrayList<Album> getAlbums() {
		return albums;
	}

	/**
	 * Keeps the given list and asks attached views to redraw from it.
	 */
	public void setAlbums(ArrayList<Album> albums) {
		this.albums = albums;
		notifyDataSetChanged();
	}

    private class AlbumViewHolder implements ViewHolder {

        ImageView coverImage;

        TextView albumName;

        ImageView coverBackground;

        ImageView menuButton;

        @Override
        public void initViews(View view) {
            coverImage = (ImageView) view.findViewById(R.id.img_cover);
            albumName = (TextView) view.findViewById(R.id.txt_album);
            coverBackground = (ImageView) view.findViewById(R.id.img_cover_background);
            menuButton = (ImageView) view.findViewById(R.id.img_menu);
        }

        @Override
        public void bind(int index) {
            final Album album = albums.get(index);

            albumName.setText("" + album.getName());

            Bitmap bitmap = null;
            try {

                // Cover art is looked up by appending the album id to the media store's album-art
                // URI, e.g. id 42 becomes .../albumart/42.
                final Uri artworkUri = Uri.parse("content://media/external/audio/albumart");

                Uri uri = ContentUris.withAppendedId(artworkUri,
                        album.getId());

                ContentResolver res = context.getContentResolver();
                // The image is decoded synchronously on the thread that calls bind.
                bitmap = MediaStore.Images.Media.getBitmap(res, uri);

                // Scaled to exactly 300 by 300 with filtering, whatever the source's aspect ratio.
                bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);

            } catch (FileNotFoundException exception) {
                // the album has no artwork
            } catch (Exception e) {
            }

            // Any failed load leaves bitmap null, and then the layout's default picture is set.
            if (bitmap != null) {

                coverImage.setImageBitmap(bitmap);
            } else {
                coverImage.setImageResource(R.drawable.default_img_audio);
            }

            // The listener is replaced on every bind, so a recycled row opens the menu for its
            // current album.
            menuButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOptions(context, album);
                }
            });
        }
    }

    public void showOptions(Context context, final Album album) {

        // The index order here is the order the switch below relies on: 0 shuffle, 1 play next, 2
        // queue, 3 playlist.
        final CharSequence[] items = {"Shuffle", "Play Next", "Add to Queue", "Add to Playlist"};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(album.getName());

        builder.setCancelable(true);

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:
                        PlayerActions.shuffle(context, album.getId(),
                                PlayerActions.TYPE_ALBUM);
                        break;
                    case 1:
                        PlayerActions.playNext(context, album.getId(),
                                PlayerActions.TYPE_ALBUM);
                        break;
                    case 2:
                        PlayerActions.addToQueue(context, album.getId(),
                                PlayerActions.TYPE_ALBUM);
                        break;
                    case 3:
                        PlayerActions.addToPlaylist(context, album.getId(),
                                PlayerActions.TYPE_ALBUM);
                        break;
                }
                dialog.dismiss();
            }
        });

        // Cancel has no listener, so it only closes the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

	
}
