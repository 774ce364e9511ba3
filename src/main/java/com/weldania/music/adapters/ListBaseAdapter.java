package com.weldania.music.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class ListBaseAdapter extends BaseAdapter {

    protected abstract Context getContext();

    protected abstract int getLayoutId();

    protected abstract ViewHolder createViewHolder();
    /*inflates the row layout once and reuses its holder afterwards*/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A null parent means the row root's layout_* attributes are not applied, so rows get
            // the list's default layout params.
            convertView = LayoutInflater.from(getContext()).inflate(getLayoutId(), null);
            holder = createViewHolder();
            holder.initViews(convertView);
            convertView.setTag(holder);
        } else {
            // Recycled rows must come from this adapter because the tag is cast to ViewHolder.
            // bind runs on every call, so it must reset every view it touches.
            holder = (ViewHolder) convertView.getTag();
        }
        //Binding holder, synchronizing data
        holder.bind(position);
        return convertView;
    }

    /*Holder for ListView*/
    protected interface ViewHolder {

        // init View of instance
        void initViews(View view);
        // set data of Views
        void bind(int position);
    }

}
