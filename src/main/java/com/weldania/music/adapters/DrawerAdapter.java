/*
 * Feeds an expandable navigation drawer whose groups are title strings and whose children are
 * Genre records looked up by those titles. Group position decides how a child row is drawn: group
 * 0 switches between account and sign-in icons on AppPreferences.isConnected, group 1 uses fixed
 * library icons, and groups 2 and 3 load each child's image and show its number. Group headers
 * show the title and an up or down arrow, and only group 0 also shows an avatar and email. Rows
 * are recycled, so each branch sets the visibility and text it relies on.
 */
package com.weldania.music.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldania.music.database.Genre;
import com.weldania.music.utils.AppPreferences;
import com.weldania.music.utils.AvatarLoader;
import com.weldania.music.utils.ImageLoader;
import com.player.media.video.R;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;

public class DrawerAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groupTitles;
    /**
     * Maps each group title to its child list; every title in groupTitles needs an entry here,
     * since getChild and getChildrenCount read the looked-up list directly.
     */
    private HashMap<String, List<Genre>> childItems;
    private AvatarLoader avatarLoader;
    private ImageLoader imageLoader;
    private AppPreferences sessionManager;
    /**
     * Icons are picked by child position for group 1, so that group can hold at most three
     * children.
     */
    public Integer[] libraryIcons = {
            R.drawable.b_ic_favorites,
            R.drawable.b_ic_perm_group_system_clock,
            R.drawable.b_ic_playlists,
    };

    /**
     * Used for group 0 while signed out; only child position 0 has an icon.
     */
    public Integer[] signInIcons = {
            R.drawable.b_ic_signin,
    };

    /**
     * Used for group 0 while signed in, one icon per child for up to eight children.
     */
    public Integer[] accountIcons = {
            R.drawable.b_ic_what_to_watch,
            R.drawable.b_ic_watch_later,
            R.drawable.b_ic_uploads,
            R.drawable.b_ic_likes,
            R.drawable.b_ic_perm_group_system_clock,
            R.drawable.b_ic_playlists,
            R.drawable.b_ic_subscriptions,
            R.drawable.b_ic_signout,
    };

    public DrawerAdapter(Context context, List<String> titles, HashMap<String, List<Genre>> childItems) {
        this.context = context;
        this.groupTitles = titles;
        this.childItems = childItems;
        imageLoader = new ImageLoader(context);
        avatarLoader = new AvatarLoader(context);
        sessionManager = new AppPreferences(context);
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Two-step lookup: the group position gives a title, the title gives the child list, and
        // the child position indexes into it.
        return this.childItems.get(this.groupTitles.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Genre childItem = (Genre) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_item, null);
        }

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageThumb);
        TextView title = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView count = (TextView) convertView.findViewById(R.id.tvCount);

        // The case numbers tie this method to the order of groupTitles; reordering the titles
        // changes which icon array or image source each group gets.
        switch (groupPosition) {
            case 0:
                // The sign-in state is read on each call, so a redraw after signing in or out
                // swaps icon sets without rebuilding the adapter.
                if (sessionManager.isConnected()) {
                    imageView.setImageResource(accountIcons[childPosition]);
                    title.setText(childItem.getName());
                    count.setText("");
                } else {
                    imageView.setImageResource(signInIcons[childPosition]);
                    title.setText(childItem.getName());
                    count.setText("");
                }
                break;
            case 1:
                imageView.setImageResource(libraryIcons[childPosition]);
                title.setText(childItem.getName());
                count.setText("");
                break;
            case 2:
                imageLoader.displayImage(childItem.getImage(), imageView);
                title.setText(childItem.getName());
                // Concatenating with an empty string turns the number into text; setText with a
                // bare int would be read as a string resource id instead.
                count.setText("" + childItem.getNumber());
                break;
            case 3:
                imageLoader.displayImage(childItem.getImage(), imageView);
                title.setText(childItem.getName());
                count.setText("" + childItem.getNumber());
                break;
            default:
                break;
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.childItems.get(this.groupTitles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groupTitles.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groupTitles.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_expand_items, null);
        }

        TextView lblListHeader = (TextView) convertView
                .findViewById(R.id.tvNameGroup);
        TextView tvMail = (TextView) convertView.findViewById(R.id.tvEmail);
        CircleImageView avatarView = (CircleImageView) convertView.findViewById(R.id.imageThumb);
        ImageView arrowView = (ImageView) convertView.findViewById(R.id.imgDownUp);

        switch (groupPosition) {
            case 0:
                // Set back to visible here because a recycled header from another group may arrive
                // with the avatar hidden.
                avatarView.setVisibility(View.VISIBLE);
                // The email text is always filled in, but it is only made visible while connected.
                tvMail.setText("" + sessionManager.getEmail());
                if (sessionManager.isConnected()) {
                    tvMail.setVisibility(View.VISIBLE);
                    avatarLoader.displayImage(sessionManager.getPicture(), avatarView);
                } else {
                    tvMail.setVisibility(View.GONE);
                    // When signed out, the avatar loader is given a fixed string rather than the
                    // stored picture.
                    avatarLoader.displayImage("www.comv.com", avatarView);
                }
                break;
            case 1:
                tvMail.setVisibility(View.GONE);
                avatarView.setVisibility(View.GONE);
                break;
            case 2:
                tvMail.setVisibility(View.GONE);
                avatarView.setVisibility(View.GONE);
                break;
            case 3:
                tvMail.setVisibility(View.GONE);
                avatarView.setVisibility(View.GONE);
                break;
            default:
                tvMail.setVisibility(View.GONE);
                avatarView.setVisibility(View.GONE);
                break;
        }

        lblListHeader.setText(headerTitle);
        // The arrow follows the expanded state that the list passes in on each redraw.
        if (isExpanded) {
            arrowView.setBackgroundResource(R.drawable.arrow_up);
        } else {
            arrowView.setBackgroundResource(R.drawable.arrow_down);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift when the lists change, so they are not reported as
        // stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
