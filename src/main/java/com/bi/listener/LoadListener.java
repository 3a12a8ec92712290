/*
 * Loads a local image when Universal Image Loader reports that loading started. It checks a shared
 * static bitmap cache, then decodes the file path, then falls back to an asset stream with the
 * same name. It caches whatever it decoded, shows it in the view and calls its own
 * onLoadingComplete. The other callbacks are empty hooks for subclasses to override.
 */
package com.bi.listener;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.bi.Util;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class LoadListener implements ImageLoadingListener {
	//Shared in-memory bitmap cache
	private static LruMemoryCache cache = new LruMemoryCache(4 * 1024 * 1024) {
		protected void onRemove(Bitmap bitmap) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	};
	String filename;
	private File file;

	public LoadListener(String filename) {
		this.filename = filename;
		this.file = filename != null ? new File(filename) : null;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {

		if (filename != null) {

			// The key is the path string of file; a null filename skips all loading.
			Bitmap bitmap = cache.get("" + file);
			System.out.println("Cache:" + file + ":" + bitmap);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile("" + file);

				if (bitmap == null) {
					InputStream stream = Util.getAsset(filename);
					if (stream != null) {
						try {
							bitmap = BitmapFactory.decodeStream(stream);
						} finally {
							try {
								stream.close();
							} catch (IOException e) {
							}
						}
					}
				}

				if (bitmap != null) {
					cache.put("" + file, bitmap);
				}
			}

			// A non-null view is cast to ImageView, so only ImageViews may be passed here.
			if (bitmap != null && view != null) {
				((ImageView) view).setImageBitmap(bitmap);
			}
			if (bitmap != null) {
				onLoadingComplete(imageUri, view, bitmap);
			}
		}
	}

	@Override
	public void onLoadingComplete(String s, View view, Bitmap bitmap) {

	}

	@Override
	public void onLoadingCancelled(String s, View view) {

	}

	@Override
	public void onLoadingFailed(String s, View view, FailReason failReason) {

	}
}
