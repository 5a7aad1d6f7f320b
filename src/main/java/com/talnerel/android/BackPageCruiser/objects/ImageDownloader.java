package com.talnerel.android.BackPageCruiser.objects;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads list thumbnails off the main thread. Rows are recycled, so an image is shown only if its
 * view's tag still holds the url it was loaded for.
 */
public class ImageDownloader {

	public void download(String url, ImageView view) {
		// On the pool rather than the serial executor, so thumbnails do not hold up page loads.
		new DownloadTask(url, view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final ImageView view;

		DownloadTask(String url, ImageView view) {
			this.url = url;
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				InputStream stream = new URL(url).openStream();
				try {
					return BitmapFactory.decodeStream(stream);
				} finally {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null && url.equals(view.getTag()))
				view.setImageBitmap(bitmap);
		}
	}
}
