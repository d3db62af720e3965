/*
 * Volley ImageLoader whose network requests are BitmapImageRequest objects carrying this app's
 * headers. Results go back through ImageResponseListener and ImageErrorListener to the base
 * loader's success and error handling for the given cache key.
 */
package jp.norvemex.mobileid.http.tasks.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import jp.norvemex.mobileid.logging.Logger;

public class BitmapImageLoader extends ImageLoader {

	private final Logger logger = Logger.forClass(BitmapImageLoader.class);

	/**
	 * Read by BitmapImageRequest.getHeaders to build the request headers.
	 */
	final Context context;

	public BitmapImageLoader(RequestQueue queue,
			ImageLoader.ImageCache imageCache, Context context) {
		super(queue, imageCache);

		this.context = context;

	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
			ImageView.ScaleType scaleType, String cacheKey) {

		logger.debug("makeImageRequest(" + requestUrl + ")");

		// Decodes as RGB_565, two bytes per pixel with no alpha, half the memory of ARGB_8888.
		// requestUrl is passed both as the request URL and as the request's url field.
		return new BitmapImageRequest(this, requestUrl, new ImageResponseListener(
				this, cacheKey), maxWidth, maxHeight, Bitmap.Config.RGB_565, new ImageErrorListener(
				this, cacheKey), requestUrl);
	}

	/**
	 * Redeclared so that ImageResponseListener and ImageErrorListener, in this package, can call
	 * them.
	 */
	@Override
	protected void onGetImageSuccess(String cacheKey, Bitmap response) {
		super.onGetImageSuccess(cacheKey, response);
	}

	@Override
	protected void onGetImageError(String cacheKey, VolleyError error) {
		super.onGetImageError(cacheKey, error);
	}

}
