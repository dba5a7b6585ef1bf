/*
 * Each picture address is looked up in three places in turn: a map in memory, a file under the
 * app's cache directory named from the address's hash code, and the network. DisplayImage records
 * which address each view asked for last, so a view reused for another picture ignores a late
 * result. A pool of three threads does the file and network work, and a handler on the main looper
 * sets the bitmap.
 */
package Model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows pictures by address: from a memory cache at once, else from a file cache or a download
 * off the main thread, set on the view on the main thread if the view still wants that address.
 * A failed download leaves the view as it was.
 */
public class ImageLoader {
	/**
	 * Synchronized because pool threads write it while the main thread reads it.
	 */
	private final Map<String, Bitmap> memoryCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Weak keys let a view that is gone leave the map; the value is the latest address that view
	 * asked for.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, final ImageView imageView) {
		// Recorded before the cache check, so an earlier pending load for this view finds another
		// address and does not overwrite the picture.
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(url);
				if (loaded == null)
					return;
				memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The file name is the address's hash code as decimal text, so a later request for the
		// same address reads this file instead of downloading.
		File file = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!file.exists()) {
			try {
				URLConnection connection = new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				out.close();
				in.close();
			} catch (IOException e) {
				// Removes a partly written file, so the next request downloads again instead of
				// decoding a cut-off file.
				file.delete();
				return null;
			}
		}
		// decodeFile gives null for a file it cannot decode, and DisplayImage then leaves the view
		// unchanged.
		return BitmapFactory.decodeFile(file.getPath());
	}
}
