package com.player.media.video.utils;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner (usually an activity) weakly, so pending messages do
 * not keep a finished owner alive. Subclasses override handleMessage and check getOwner() for
 * null.
 */
public abstract class WeakActivityHandler<T> extends Handler {

    private final WeakReference<T> owner;

    public WeakActivityHandler(T owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<T>(owner);
    }

    /**
     * The owner, or null once it has been garbage collected.
     */
    public T getOwner() {
        return owner.get();
    }
}
