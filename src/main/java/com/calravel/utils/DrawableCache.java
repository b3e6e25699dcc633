/*
 * Loads bitmaps by URI from three places: an in-memory WeakHashMap, a file in app-private storage
 * named by the MD5 hex of the URI, and an HTTP download through Httpx. fetchDrawble answers from
 * memory on the caller's thread when it can. Otherwise it starts a DownloadImageTask on the shared
 * thread pool, which tries disk and then the network in the background. The result, possibly null,
 * goes to the handler on the UI thread. A freshly downloaded bitmap is written to disk and put in
 * the memory map.
 */
package com.calravel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.io.Closeables;
import com.calravel.App;
import com.calravel.commons.connection.http.Httpx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;

public class DrawableCache {

	public static final String TAG = "DrawableCache";

	/**
	 * Created lazily and guarded by the class lock; keys are weak, so an entry can disappear once
	 * its URI string is no longer referenced elsewhere.
	 */
	private static WeakHashMap<String, Bitmap> bitmapCacheMap;

	public interface DrawableHandler {
		void handle(Bitmap drawable);
	}

	public static synchronized void fetchDrawble(final String uri, DrawableHandler handler) {

		if (bitmapCacheMap == null) {
			bitmapCacheMap = new WeakHashMap<>();
		}

		if (bitmapCacheMap.containsKey(uri)) {
			Bitmap bitmap = bitmapCacheMap.get(uri);
			if(handler != null) {
				handler.handle(bitmap);
			}
		} else {
			final DownloadImageTask task = new DownloadImageTask(handler);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
		}
	}

	private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private DrawableHandler handler;

		public DownloadImageTask(DrawableHandler handler) {
			this.handler = handler;
		}

		@Override
		protected Bitmap doInBackground(final String... uris) {

			final String uri = uris[0];
			Bitmap bitmap = null;
			InputStream is = null;
			try {
				bitmap = loadBitmapFromDisk(uri);
				if (bitmap == null) {
					is = Httpx.getInputStream(uri);
					bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null) {
						saveBitmapToDisk(bitmap, uri);
						// The map is shared with fetchDrawble, so writes from the worker thread
						// take the same class lock.
						synchronized (DrawableCache.class) {
							bitmapCacheMap.put(uri, bitmap);
						}
					}
				}
			} catch (Throwable throwable) {
				Log.e(TAG, String.format("Failed to download %s", uri), throwable);
			} finally {
				Closeables.closeQuietly(is);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			if (handler != null) {
				handler.handle(result);
			}
		}
	}

	private static Bitmap loadBitmapFromDisk(final String uri) {

		FileInputStream fis = null;
		try {
			// A missing file is the normal cache miss and leads to a null result.
			fis = App.ctx().openFileInput(EncryptionUtils.md5(uri));
		} catch (FileNotFoundException e) {
			Log.v(TAG, "Can't load image from disk");
			e.printStackTrace();
		}
		Bitmap bitmap = null;
		if (fis != null) {
			bitmap = BitmapFactory.decodeStream(fis);
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	private static void saveBitmapToDisk(final Bitmap bitmap, final String uri) {

		FileOutputStream fos = null;
		try {
			fos = App.ctx().openFileOutput(EncryptionUtils.md5(uri), Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			Log.v(TAG, "Can't save image to disk");
			e.printStackTrace();
		}

		try {
			// fos is null when the file could not be opened, which Closeables.close accepts; IO
			// errors on close are swallowed.
			Closeables.close(fos, true);
		} catch (IOException e) {
		}
	}

}
