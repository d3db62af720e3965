package jp.norvemex.mobileid.http.tasks.image;

import android.graphics.Bitmap;

import com.a.a.a.u;
import com.a.a.m;
import com.a.a.t;
import com.a.a.v;

import java.util.Map;

import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * url receives the same requestUrl that BitmapImageLoader passes to the parent.
 */
class BitmapImageRequest extends u {

	final BitmapImageLoader loader;

	final String url;

	BitmapImageRequest(BitmapImageLoader loader, String requestUrl,
			v listener, int maxWidth, int maxHeight,
			Bitmap.Config decodeConfig, com.a.a.u errorListener, String url) {
		super(requestUrl, listener, maxWidth, maxHeight, decodeConfig,
				errorListener);

		this.loader = loader;
		this.url = url;

	}

	@Override
	protected t<Bitmap> a(m response) {

		return super
				.a(response);
	}

	@Override
	public Map<String, String> g() {

		return HttpUtils.getRequestHeaders(loader.context);
	}

}
