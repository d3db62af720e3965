package com.android.volley.toolbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

/**
 * Decodes the response into a Bitmap, optionally bounded by maxWidth and maxHeight. Zero for
 * either side leaves that side unbounded. Decoding never upscales, because scaling only happens
 * when the decoded bitmap is larger than the target.
 */
public class BitmapRequest extends Request<Bitmap> {
    /** Timeout in milliseconds for image requests */
    private static final int IMAGE_TIMEOUT_MS = 1000;

    /** Number of retries for image requests */
    private static final int IMAGE_MAX_RETRIES = 2;

    /** Backoff multiplier for image requests */
    private static final float IMAGE_BACKOFF_MULT = 2f;

    private final Response.Listener<Bitmap> listener;
    private final Bitmap.Config decodeConfig;
    private final int maxWidth;
    private final int maxHeight;

    private static final Object LOCK = new Object();

    /**
     * Creates a new image request, decoding to a maximum specified width and
     * height. If both width and height are zero, the image will be decoded to
     * its natural size. If one of the two is nonzero, that dimension will be
     * clamped and the other one will be set to preserve the image's aspect
     * ratio. If both width and height are nonzero, the image will be decoded to
     * be fit in the rectangle of dimensions width x height while keeping its
     * aspect ratio.
     *
     * @param url URL of the image
     * @param listener Listener to receive the decoded bitmap
     * @param maxWidth Maximum width to decode this bitmap to, or zero for none
     * @param maxHeight Maximum height to decode this bitmap to, or zero for
     *            none
     * @param decodeConfig Format to decode the bitmap to
     * @param errorListener Error listener
     */
    public BitmapRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                                   Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(0, url, errorListener);
        // The timeout, retry and backoff constants are handed to DefaultRetryPolicy here and used
        // nowhere else in this class.
        setRetryPolicy(new DefaultRetryPolicy(IMAGE_TIMEOUT_MS, IMAGE_MAX_RETRIES, IMAGE_BACKOFF_MULT));
        this.listener = listener;
        this.decodeConfig = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.LOW;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary Maximum size of the primary dimension (i.e. width for
     *        max width), or zero to maintain aspect ratio with secondary
     *        dimension
     * @param maxSecondary Maximum size of the secondary dimension, or zero to
     *        maintain aspect ratio with primary dimension
     * @param actualPrimary Actual size of the primary dimension
     * @param actualSecondary Actual size of the secondary dimension
     */
    private static int resolveDimension(final int maxPrimary, final int maxSecondary,
            final int actualPrimary, final int actualSecondary) {
        // If no dominant value at all, just return the actual.
        int resized = actualPrimary;

        if (maxPrimary == 0 && maxSecondary == 0) {
            resized = actualPrimary;

            // If primary is unspecified, scale primary to match secondary's scaling ratio.
        } else if (maxPrimary == 0) {
            // Example: an actual size of 400x200 with a secondary limit of 100 gives a ratio of
            // 0.5, so the primary becomes 200. The int cast truncates toward zero.
            final double ratio = (double) maxSecondary / (double) actualSecondary;
            resized = (int) (actualPrimary * ratio);

        } else if (maxSecondary == 0) {
            // Only the primary side is bounded, so the limit is taken as is, even when it exceeds
            // the actual size. For example, a limit of 800 on a 400-wide image yields 800.
            resized = maxPrimary;

        } else {
            // Example: an actual size of 400x200 with limits of 300x100 gives a ratio of 0.5 and a
            // secondary of 150, which exceeds 100, so the primary becomes 100 / 0.5 = 200. The
            // swapped call for the height yields 100, giving 200x100.
            final double ratio = (double) actualSecondary / (double) actualPrimary;
            resized = maxPrimary;

            // If the scaled secondary exceeds its maximum, fit to the secondary instead
            if ((resized * ratio) > maxSecondary) {
                resized = (int) (maxSecondary / ratio);
            }
        }
        return resized;
    }

    /**
     * Returns the largest power of two sample size that still decodes the
     * image to at least maxWidth x maxHeight.
     *
     * @param encodedWidth the natural width of the image
     * @param encodedHeight the natural height of the image
     * @param maxWidth the desired width
     * @param maxHeight the desired height
     */
    static int calculateInSampleSize(final int encodedWidth, final int encodedHeight,
            final int maxWidth, final int maxHeight) {
        // Taking the smaller ratio keeps both sides at or above their targets. Example: 1000x800
        // decoded to 200x100 gives r = min(5, 8) = 5, so sampleSize goes 1, 2, 4 and stops before
        // 8, decoding to 250x200.
        final double w = encodedWidth;
        final double h = encodedHeight;

        //Compute the division ratio we can afford on the best side
        final double r = Math.min(w / maxWidth, h / maxHeight);

        // Decode to the nearest power of two scaling factor.
        float sampleSize = 1;

        //Double while r allows it
        while (sampleSize * 2 <= r) {
            sampleSize *= 2;
        }

        return (int) sampleSize;
    }

    /**
     * Decodes the response data into a bitmap, scaling it down if a maximum
     * size is set.
     */
    private Response<Bitmap> decodeBitmap(final NetworkResponse response) {
        final byte[] data = response.data;
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap decodedBitmap;

        // With no bounds, the image is decoded once at full size in decodeConfig.
        if ((maxWidth == 0) && (maxHeight == 0)) {
            opts.inPreferredConfig = decodeConfig;
            decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } else {
            // If we have to resize this image, first get the natural bounds.
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, no pixels are allocated. Only outWidth and outHeight
            // are filled in for the sizing below.
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            final int actualWidth = opts.outWidth;
            final int actualHeight = opts.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            final int desiredWidth = resolveDimension(maxWidth, maxHeight, actualWidth, actualHeight);
            // The arguments are swapped so that the height is the primary dimension for this call.
            final int desiredHeight = resolveDimension(maxHeight, maxWidth, actualHeight, actualWidth);


            // Decode to the nearest power of two scaling factor.
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = calculateInSampleSize(actualWidth, actualHeight, desiredWidth,
                    desiredHeight);
            // inJustDecodeBounds was cleared above, so this pass returns pixels.
            final Bitmap tempBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null
                    && (tempBitmap.getWidth() > desiredWidth || tempBitmap.getHeight() > desiredHeight)) {
                // Power-of-two sampling only gets within a factor of two of the target, so the
                // exact fit is done with a filtered scale. The intermediate bitmap is then
                // recycled to release its pixels right away.
                decodedBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight,
                        true);
                tempBitmap.recycle();
            } else {
                decodedBitmap = tempBitmap;
            }
        }

        // A null result means the data could not be decoded. It becomes an error result built from
        // the response.
        if (decodedBitmap == null) {
            return Response.error(new ParseError(response));
        } else {
            return Response.success(decodedBitmap, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(final NetworkResponse response) {
        // Serialize all decodes on a global lock.
        synchronized (LOCK) {
            try {
                return decodeBitmap(response);
            } catch (OutOfMemoryError e) {
                // The OutOfMemoryError is turned into an error result instead of propagating. The
                // lock is released when the synchronized block exits.
                VolleyLog.e("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                return Response.error(new ParseError(e));
            }
        }
    }

    @Override
    protected void deliverResponse(final Bitmap response) {
        // Delivers the bitmap to the listener given at construction.
        listener.onResponse(response);
    }
}
