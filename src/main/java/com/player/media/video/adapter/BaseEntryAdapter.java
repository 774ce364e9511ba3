/*
 * Base for row adapters using the view-holder pattern. Subclasses supply the context, layout id
 * and holder. getView inflates a layout and makes a holder only when no row is recycled, stores
 * the holder in the view's tag, and binds the position on every call.
 */
package com.player.media.video.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseEntryAdapter extends BaseAdapter {

    protected abstract Context getContext();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (null == convertView) {
            convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
            holder = createHolder();
            holder.initViews(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses its tagged holder, so its views are not looked up again.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    protected abstract int getLayoutId();
    protected abstract ViewHolder createHolder();

    protected interface ViewHolder {
        void initViews(View view);
        void bind(int index);
    }
}
