/*
 * Base for the list screens. onCreateView first hands any saved Bundle to restoreState, then
 * inflates the layout from getLayoutResId and passes the new view to initView, so subclasses set
 * up their widgets in initView. onAttach keeps the host activity for subclasses.
 */
package com.player.media.video.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseListFragment extends Fragment {

    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        if (state != null) {
            restoreState(state);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        initView(view);

        return view;
    }

    protected void restoreState(final Bundle state) {
    }

    protected abstract void initView(final View view);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    protected abstract int getLayoutResId();

}
