/*
 * Volley image request that decodes like ImageRequest but sends the headers returned by
 * HttpUtils.getRequestHeaders for the loader's context.
 */
package jp.norvemex.mobileid.http.tasks.image;

import android.graphics.Bitmap;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

class BitmapImageRequest extends ImageRequest {

	final BitmapImageLoader loader;

	final String url;

	BitmapImageRequest(BitmapImageLoader loader, String requestUrl,
			Response.Listener listener, int maxWidth, int maxHeight,
			Bitmap.Config decodeConfig, Response.ErrorListener errorListener, String url) {
		super(requestUrl, listener, maxWidth, maxHeight, decodeConfig,
				errorListener);

		this.loader = loader;
		this.url = url;

	}

	@Override
	protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {

		return super
				.parseNetworkResponse(response);
	}

	/**
	 * Volley asks for headers when the request is sent, so they are built anew for each request
	 * rather than stored.
	 */
	@Override
	public Map<String, String> getHeaders() {

		return HttpUtils.getRequestHeaders(loader.context);
	}

}
