/*
 * Lists YoutubeComment records as rows of author name, comment text and a relative time, using
 * ListBaseAdapter's inflate-once, bind-on-reuse flow with CommentViewHolder. setComments replaces
 * the backing list and addComments appends to it, each followed by a single redraw.
 */
package com.weldania.music.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.YoutubeComment;
import com.weldania.music.utils.AvatarLoader;
import com.weldania.music.utils.TimeUtils;
import com.player.media.video.R;

import java.util.ArrayList;

public class CommentAdapter extends ListBaseAdapter {
    private Context context;
    private AvatarLoader avatarLoader;
    /**
     * Null until setComments runs; getCount treats null as an empty list.
     */
    private ArrayList<YoutubeComment> comments;

    public CommentAdapter(Context context) {
        this.context = context;
        this.avatarLoader = new AvatarLoader(context);
    }

    @Override
    public int getCount() {
        return getComments() == null ? 0 : getComments().size();
    }

    @Override
    public Object getItem(int position) {
        return getComments().get(position);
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
        return R.layout.item_comment;
    }

    @Override
    protected ViewHolder createViewHolder() {
        return new CommentViewHolder();
    }

    private class CommentViewHolder implements ViewHolder {
        public TextView nameView, commentView, timeView;
        public ImageView thumbView;

        @Override
        public void initViews(View rowView) {
            thumbView = (ImageView) rowView.findViewById(R.id.imgThumb);
            // Text
            nameView = (TextView) rowView.findViewById(R.id.tvName);
            commentView = (TextView) rowView.findViewById(R.id.tvComment);
            timeView = (TextView) rowView.findViewById(R.id.tvTime);
        }

        @Override
        public void bind(int position) {
            final YoutubeComment comment = getComments().get(position);
            // Both the user name and the comment text are trimmed before display, so neither may
            // be null.
            nameView.setText(comment.getUserName().trim());
            commentView.setText(comment.getComment().trim());
            // The published date goes through TimeUtils.timeAgo, giving a relative label rather
            // than the raw date.
            timeView.setText(TimeUtils.timeAgo(comment.getPublishedDate()));
        }
    }

    public ArrayList<YoutubeComment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<YoutubeComment> comments) {
        this.comments = comments;
        notifyDataSetChanged();
    }

    /**
     * Adds to the existing list in place, so setComments must have supplied a non-null list first;
     * the list passed here is only read.
     */
    public void addComments(ArrayList<YoutubeComment> comments) {
        for (YoutubeComment _comment : comments) {
            this.comments.add(_comment);
        }
        notifyDataSetChanged();
    }
}
