package com.weldania.music.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from URLs into ImageViews off the UI thread (thumbnails of the list rows and of the
 * info screen). Decoded bitmaps are kept in a memory cache shared by all loaders, keyed by URL, so
 * a row scrolled back into view shows at once.
 *
 * While loading, and when the URL is empty or the download fails, the view shows a placeholder.
 * Views are recycled by the lists, so each view remembers the URL it last asked for and a late
 * result for an older URL is dropped.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 20000;

	/** Largest side a decoded image keeps; larger images are subsampled. */
	private static final int MAX_SIDE = 640;

	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
	private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	protected final Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	/**
	 * Shows the image at url in imageView: at once from the cache, else after a background
	 * download. An empty url or a failed download leaves the placeholder.
	 */
	public void displayImage(final String url, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		imageView.setTag(url);
		if (TextUtils.isEmpty(url)) {
			imageView.setImageDrawable(placeholder());
			return;
		}
		final String key = cacheKey(url);
		Bitmap cached = MEMORY_CACHE.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(placeholder());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = download(url);
				if (bitmap != null) {
					bitmap = transform(bitmap);
				}
				if (bitmap != null) {
					MEMORY_CACHE.put(key, bitmap);
				}
				final Bitmap result = bitmap;
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been rebound to another URL meanwhile.
						if (!url.equals(imageView.getTag())) {
							return;
						}
						if (result != null) {
							imageView.setImageBitmap(result);
						} else {
							imageView.setImageDrawable(placeholder());
						}
					}
				});
			}
		});
	}

	/**
	 * What the view shows while loading and on failure.
	 */
	protected Drawable placeholder() {
		return new ColorDrawable(0xFFBDBDBD);
	}

	/**
	 * Applied to each downloaded bitmap before it is cached and shown.
	 */
	protected Bitmap transform(Bitmap bitmap) {
		return bitmap;
	}

	/**
	 * Cache key of url; subclasses that transform bitmaps use their own keys.
	 */
	protected String cacheKey(String url) {
		return url;
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setInstanceFollowRedirects(true);
			int status = connection.getResponseCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try {
				AppUtils.copyStream(in, buffer);
			} finally {
				in.close();
			}
			byte[] data = buffer.toByteArray();

			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
				sample *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			Log.w(TAG, "cannot load " + url + ": " + e);
			return null;
		} catch (OutOfMemoryError e) {
			MEMORY_CACHE.evictAll();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
