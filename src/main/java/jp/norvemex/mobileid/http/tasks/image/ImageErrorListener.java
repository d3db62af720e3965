/*
 * Binds one cache key to a Volley error callback and passes each failure to
 * BitmapImageLoader.onGetImageError for that key.
 */
package jp.norvemex.mobileid.http.tasks.image;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class ImageErrorListener implements Response.ErrorListener {

	final BitmapImageLoader loader;

	final String cacheKey;

	ImageErrorListener(BitmapImageLoader loader, String cacheKey) {

		this.loader = loader;
		this.cacheKey = cacheKey;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		loader.onGetImageError(cacheKey, error);

	}

}
