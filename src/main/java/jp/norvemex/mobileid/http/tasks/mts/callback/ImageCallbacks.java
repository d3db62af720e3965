package jp.norvemex.mobileid.http.tasks.mts.callback;

import android.graphics.Bitmap;

import jp.norvemex.mobileid.http.support.ErrorDetail;

/**
 * Receives the result of one image request. The image, its name and any error arrive in a single
 * call.
 */
public interface ImageCallbacks {

    /**
     * method will be called after image request completion.
     *
     * @param image       the requested image
     * @param imageName   name of the image
     * @param errorDetail error is provided if there is a http error
     */
    void onComplete(Bitmap image, String imageName, ErrorDetail errorDetail);
}
