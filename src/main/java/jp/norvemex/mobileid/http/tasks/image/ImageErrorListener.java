package jp.norvemex.mobileid.http.tasks.image;

import com.a.a.aa;
import com.a.a.u;

/**
 * Passes the error back to the loader with the cache key of the failed request.
 */
class ImageErrorListener implements u {

	final BitmapImageLoader loader;

	final String cacheKey;

	ImageErrorListener(BitmapImageLoader loader, String cacheKey) {

		this.loader = loader;
		this.cacheKey = cacheKey;
	}

	@Override
	public void onErrorResponse(aa error) {
		loader.a(cacheKey, error);

	}

}
