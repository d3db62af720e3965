package jp.norvemex.mobileid.http.tasks.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.a.a.a.m;
import com.a.a.a.r;
import com.a.a.p;
import com.a.a.s;

import jp.norvemex.mobileid.logging.Logger;

public class BitmapImageLoader extends m {

	private final Logger logger = Logger.forClass(BitmapImageLoader.class);

	/**
	 * Read by BitmapImageRequest to build request headers.
	 */
	final Context context;

	public BitmapImageLoader(s queue,
			r imageCache, Context context) {
		super(queue, imageCache);

		this.context = context;

	}

	/**
	 * Every image is decoded as RGB_565, at two bytes per pixel; a 1000×1000 image takes 2,000,000
	 * bytes. Both listeners carry cacheKey.
	 */
	@Override
	protected p<Bitmap> a(String requestUrl, int maxWidth, int maxHeight,
			String cacheKey) {

		logger.debug("makeImageRequest(" + requestUrl + ")");

		return new BitmapImageRequest(this, requestUrl, new ImageResponseListener(
				this, cacheKey), maxWidth, maxHeight, Bitmap.Config.RGB_565, new ImageErrorListener(
				this, cacheKey), requestUrl);
	}

}
