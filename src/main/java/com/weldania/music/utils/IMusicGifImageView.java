package com.weldania.music.utils;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * The "now playing" marker of the video rows (R.id.imgGif): an ImageView that the adapters show
 * on the row of the playing video and hide on the others. If the drawable set on it is animated
 * (an animation-list or animated vector from the layout), it runs while the view is visible.
 */
public class IMusicGifImageView extends ImageView {

	public IMusicGifImageView(Context context) {
		super(context);
	}

	public IMusicGifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMusicGifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateAnimation();
	}

	private void updateAnimation() {
		if (isShown()) {
			Drawable drawable = getDrawable();
			if (drawable instanceof Animatable && !((Animatable) drawable).isRunning()) {
				((Animatable) drawable).start();
			}
		} else {
			stopAnimation();
		}
	}

	private void stopAnimation() {
		Drawable drawable = getDrawable();
		if (drawable instanceof Animatable && ((Animatable) drawable).isRunning()) {
			((Animatable) drawable).stop();
		}
	}
}
