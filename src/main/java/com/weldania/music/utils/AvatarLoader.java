package com.weldania.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * ImageLoader for user and channel avatars: the picture is cropped to a circle and the
 * placeholder is a grey disc, shown while loading and when there is no usable picture (the
 * drawer passes a dummy URL for the signed-out state to get it).
 */
public class AvatarLoader extends ImageLoader {

	public AvatarLoader(Context context) {
		super(context);
	}

	@Override
	protected Drawable placeholder() {
		ShapeDrawable disc = new ShapeDrawable(new OvalShape());
		disc.getPaint().setColor(0xFFBDBDBD);
		// CircleImageView draws a drawable at its own size: a disc without one shows nothing.
		disc.setIntrinsicWidth(96);
		disc.setIntrinsicHeight(96);
		return disc;
	}

	@Override
	protected String cacheKey(String url) {
		return "avatar:" + url;
	}

	/**
	 * Centre square of the bitmap, cut to a circle.
	 */
	@Override
	protected Bitmap transform(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		float radius = size / 2f;
		canvas.drawCircle(radius, radius, radius, paint);
		return output;
	}
}
