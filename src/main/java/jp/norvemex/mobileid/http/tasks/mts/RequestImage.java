/*
 * Loads an image through the Volley ImageLoader held by the shared HttpManager and passes the
 * bitmap, its URL and any error to ImageCallbacks.onComplete. call() creates a
 * RequestImageListener that carries the URL, so each callback identifies which image it concerns.
 * Errors become an ErrorDetail with a null bitmap. Successful responses pass the bitmap, or null
 * when the container holds none yet.
 */
package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.mts.callback.ImageCallbacks;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

public class RequestImage
{
    final Logger log;

    Context context;
    ImageCallbacks imageCallbacks;
    final String imageURL;

    public RequestImage(Context context, String imageURL, ImageCallbacks imageCallbacks) {
        this.log = Logger.forClass(RequestImage.class);

        this.context = context;
        this.imageCallbacks = imageCallbacks;
        this.imageURL = imageURL;
    }

    /**
     * Requests the image. The result is handled in the {@link RequestImage.RequestImageListener} object.
     */
    public void call() {
        RequestImage.RequestImageListener listener = new RequestImage.RequestImageListener(RequestImage.this, imageURL);

        final ImageLoader loader = HttpManager.getInstance(context).getImageLoader();

        // ImageLoader may answer from its cache during this call, so the callback can run before
        // call() returns.
        loader.get(imageURL, listener);
    }

    /**
     * The class to manage actions taken after a request-image call.
     *
     */
    static class RequestImageListener
            implements ImageLoader.ImageListener
    {
        /**
         * Kept so the callback can report which URL finished, even when several images are
         * requested through separate listeners.
         */
        private final String imageURL;

        final RequestImage requestImage;

        /**
         * Constructor.
         *
         * @param imageURL - The URL to get the image.
         */
        public RequestImageListener(RequestImage requestImage1, String imageURL)
        {
            requestImage = requestImage1;
            this.imageURL = imageURL;
        }

        @Override
        public void onErrorResponse(VolleyError error)
        {
            requestImage.log.errorWithThrowable("onErrorResponse()", error);
            // The ErrorDetail is built from the Volley error. The status code is logged only when
            // the server replied.
            final ErrorDetail errorDetail = HttpUtils.createResponse(error);
            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null)
            {
                requestImage.log.debug("onErrorResponse() error statusCode:" + networkResponse.statusCode);
            }
            requestImage.imageCallbacks.onComplete(null, imageURL, errorDetail);
        }

        @Override
        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate)
        {
            // Volley's ImageLoader first calls onResponse with isImmediate true and a null bitmap
            // when the image is not cached, then again once it loads. So onComplete can be called
            // twice: first with a null bitmap and null error, then with the bitmap.
            if (imageContainer.getBitmap() != null)
            {
                requestImage.imageCallbacks.onComplete(imageContainer.getBitmap(), imageURL, null);
            }
            else
            {
                requestImage.imageCallbacks.onComplete(null, imageURL, null);
            }
        }
    }
}
