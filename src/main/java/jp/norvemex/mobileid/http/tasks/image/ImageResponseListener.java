/*
 * Binds one cache key to a Volley success callback. The raw Object response is cast to Bitmap,
 * which holds because BitmapImageRequest produces bitmaps, and is handed to onGetImageSuccess.
 */
package jp.norvemex.mobileid.http.tasks.image;

import android.graphics.Bitmap;

import com.android.volley.Response;

class ImageResponseListener implements Response.Listener {

	final BitmapImageLoader loader;

	final String cacheKey;

	ImageResponseListener(BitmapImageLoader loader, String cacheKey) {
		this.loader = loader;

		this.cacheKey = cacheKey;
	}

	public void deliverBitmap(Bitmap response) {
		loader.onGetImageSuccess(cacheKey, response);

    }

	@Override
	public void onResponse(Object response) {
		deliverBitmap((Bitmap) response);
	}

}
