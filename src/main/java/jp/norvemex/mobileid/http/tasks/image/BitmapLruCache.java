/*
 * LruCache that measures each entry by the bitmap's byte count, so its maximum size is a byte
 * budget, not an entry count. Keys must be Strings and values Bitmaps, or sizeOf throws
 * ClassCastException.
 */
package jp.norvemex.mobileid.http.tasks.image;

import android.graphics.Bitmap;
import android.util.LruCache;

class BitmapLruCache extends LruCache {

	final BitmapMemoryCache owner;

	BitmapLruCache(BitmapMemoryCache owner, int cacheSizeBytes) {

		super(cacheSizeBytes);

		this.owner = owner;
	}

	protected int sizeOfBitmap(String key, Bitmap bitmap) {

		return bitmap.getByteCount();
	}

	@Override
	protected int sizeOf(Object key, Object value) {

		return sizeOfBitmap((String) key, (Bitmap) value);
	}

}
