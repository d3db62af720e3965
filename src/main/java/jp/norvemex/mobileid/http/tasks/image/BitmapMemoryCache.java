/*
 * In-memory Volley ImageCache that stores bitmaps in a BitmapLruCache under the key the
 * ImageLoader supplies.
 */
package jp.norvemex.mobileid.http.tasks.image;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

class BitmapMemoryCache implements ImageLoader.ImageCache {

	final HttpManager manager;

	final private LruCache<String, Bitmap> bitmapCache;

	final Context context;

	int memoryClassMb;

	int cacheSizeBytes;

	BitmapMemoryCache(HttpManager httpManager, Context context) {

		this.manager = httpManager;
		this.context = context;

		// The memory class is the per-app heap limit in megabytes. With 64 the cache gets
		// 1024*1024*64/8 = 8,388,608 bytes, and least recently used bitmaps are evicted beyond
		// that.
		memoryClassMb = ((ActivityManager) this.context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

		// an eighth of the app's memory class
		cacheSizeBytes = 1024 * 1024 * memoryClassMb / 8;

		bitmapCache = new BitmapLruCache(this, cacheSizeBytes);

	}

	@Override
	public Bitmap getBitmap(String url) {

		return bitmapCache.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {

		bitmapCache.put(url, bitmap);
	}

}
