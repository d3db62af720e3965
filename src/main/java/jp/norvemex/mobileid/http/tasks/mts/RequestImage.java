package jp.norvemex.mobileid.http.tasks.mts;

import android.content.Context;

import com.android.volley.toolbox.ImageLoader;

import jp.norvemex.mobileid.logging.Logger;
import jp.norvemex.mobileid.http.tasks.image.HttpManager;
import jp.norvemex.mobileid.http.tasks.mts.callback.ImageCallbacks;

/**
 * Loads an image through the shared ImageLoader and reports the bitmap or an error to
 * imageCallbacks.
 */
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
     * Requests the image. The result is handled in the {@link RequestImage$RequestImageListener} object.
     */
    public void call() {
        // The listener keeps imageURL so each result can be matched to the request that produced
        // it.
        RequestImage$RequestImageListener listener = new RequestImage$RequestImageListener(RequestImage.this, imageURL);

        final ImageLoader loader = HttpManager.getInstance(context).getImageLoader();

        loader.get(imageURL, listener);
    }
}
