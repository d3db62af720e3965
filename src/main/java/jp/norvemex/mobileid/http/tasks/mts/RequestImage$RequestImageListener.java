package jp.norvemex.mobileid.http.tasks.mts;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import jp.norvemex.mobileid.http.support.ErrorDetail;
import jp.norvemex.mobileid.http.tasks.util.HttpUtils;

/**
 * The class to manage actions taken after a request-image call.
 *
 */
class RequestImage$RequestImageListener
        implements ImageLoader.ImageListener
{
    private final String imageURL;

    final RequestImage requestImage;

    /**
     * Constructor.
     *
     * @param imageURL - The URL to get the image.
     */
    public RequestImage$RequestImageListener(RequestImage requestImage1, String imageURL)
    {
        requestImage = requestImage1;
        this.imageURL = imageURL;
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        requestImage.log.errorWithThrowable("onErrorResponse()", error);
        final ErrorDetail errorDetail = HttpUtils.createResponse(error);
        NetworkResponse networkResponse = error.networkResponse;
        // The status is logged only when an HTTP response was received.
        if (networkResponse != null)
        {
            requestImage.log.debug("onErrorResponse() error statusCode:" + networkResponse.statusCode);
        }
        requestImage.imageCallbacks.onComplete(null, imageURL, errorDetail);
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate)
    {
        // Volley's ImageLoader may first call this with isImmediate true and a null bitmap while
        // loading continues. So onComplete can run twice, first with a null bitmap and no error.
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
