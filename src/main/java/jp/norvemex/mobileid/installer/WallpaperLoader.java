/*
 * Decodes one full-size wallpaper off the UI thread and shows it in the chooser's preview,
 * recycling whichever bitmap it replaces.
 */
package jp.norvemex.mobileid.installer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

class WallpaperLoader extends AsyncTask<Integer, Void, Bitmap> {
    final WallpaperChooser chooser;
    BitmapFactory.Options mOptions;

    WallpaperLoader(WallpaperChooser chooser) {
        this.chooser = chooser;
        mOptions = new BitmapFactory.Options();
        mOptions.inDither = false;
        mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    void cancel() {
        mOptions.requestCancelDecode();
        super.cancel(true);
    }

    protected Bitmap doInBackground(Integer... params) {
        if (isCancelled())
            return null;
        try {
            return BitmapFactory.decodeFile(chooser.mImageUris.get(params[0]).getPath());
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap b) {
        // A failed or skipped decode leaves the current preview in place.
        if (b == null)
            return;

        // A bitmap arriving after cancellation is recycled instead of shown, and the old preview
        // is recycled only once its replacement is ready.
        if (!isCancelled() && !mOptions.mCancel) {
            // Help the GC
            if (chooser.mBitmap != null)
                chooser.mBitmap.recycle();

            final ImageView view = chooser.mImageView;
            view.setImageBitmap(b);

            chooser.mBitmap = b;

            final Drawable drawable = view.getDrawable();
            drawable.setFilterBitmap(true);
            drawable.setDither(true);

            view.postInvalidate();

            // Clearing the field tells onItemSelected and onDestroy there is nothing left to
            // cancel.
            chooser.mLoader = null;
        } else {
            b.recycle();
        }
    }
}
