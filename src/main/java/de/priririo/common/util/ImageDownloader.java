/*
 * Fills ImageViews from URLs on worker threads through a memory cache shared by all views.
 * download answers from the cache at once or calls forceDownload. forceDownload tags the view with
 * a new BitmapDownloaderTask once cancelPotentialDownload has cleared the old one. The task
 * fetches through downloadBitmap, and onPostExecute checks the tag before setting the image.
 */
package de.priririo.common.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads images into ImageViews off the UI thread and keeps the last loaded ones by URL. The
 * running task is the view's tag, so a recycled view shows only the image it asked for last.
 */
public class ImageDownloader {

	private static final int CACHE_SIZE = 40;

	/**
	 * The map is in access order: every get moves an entry to the end, so when a 41st bitmap is
	 * put, the one unused longest is dropped. The synchronized wrapper is there because tasks put
	 * from worker threads while download reads on the UI thread.
	 */
	private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(
			CACHE_SIZE, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > CACHE_SIZE;
		}
	});

	/**
	 * Shows the image at url in imageView; an empty url leaves the view's placeholder.
	 */
	public void download(String url, ImageView imageView) {
		Bitmap bitmap = cache.get(url);
		if (bitmap == null) {
			forceDownload(url, imageView);
		} else {
			// A cache hit still cancels a task loading another url into this view; otherwise that
			// task's later result would replace this image.
			cancelPotentialDownload(url, imageView);
			imageView.setImageBitmap(bitmap);
		}
	}

	protected void forceDownload(String url, ImageView imageView) {
		if (url == null || "".equals(url.trim())) {
			// Clearing the tag makes a still-running task's onPostExecute skip this view.
			imageView.setTag(null);
			return;
		}

		if (cancelPotentialDownload(url, imageView)) {
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
			imageView.setTag(task);
			task.execute(url);
		}
	}

	/**
	 * Cancels the view's running task unless it loads the same url.
	 * 
	 * @return false if that url is already on its way to the view
	 */
	protected boolean cancelPotentialDownload(String url, ImageView imageView) {
		Object tag = imageView.getTag();
		if (tag instanceof BitmapDownloaderTask) {
			BitmapDownloaderTask task = (BitmapDownloaderTask) tag;
			// task.url is set only once doInBackground starts. A match means the same image is
			// already coming, so no second task starts.
			if (url != null && url.equals(task.url)) {
				return false;
			}
			task.cancel(true);
			imageView.setTag(null);
		}
		return true;
	}

	protected Bitmap downloadBitmap(String url) {
		// The cache is checked again on the worker thread, since another task may have loaded this
		// url meanwhile. A failed fetch is not cached, so a later request tries again.
		Bitmap bitmap = cache.get(url);
		if (bitmap == null) {
			bitmap = AbstractHttpConnector.fetchImage(url);
			if (bitmap != null) {
				cache.put(url, bitmap);
			}
		}
		return bitmap;
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		String url;
		final WeakReference<ImageView> imageViewReference;

		BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			return downloadBitmap(url);
		}

		/**
		 * Sets the bitmap only while the view still waits for this task.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (bitmap != null && imageView != null && imageView.getTag() == this) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
