/*
 * Lets the user pick a wallpaper from images stored under the app's files directory.
 * findWallpapers builds two parallel URI lists, full image and thumbnail, whose indexes match. The
 * gallery adapter reads the thumbnails, and each selection starts a WallpaperLoader that decodes
 * the full image into the preview. Tapping the set button streams the selected full image to
 * WallpaperManager and finishes with RESULT_OK. The preview bitmap, loader and URI lists are
 * shared with the adapter and loader through package-private fields.
 */
package jp.norvemex.mobileid.installer;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.norvemex.mobileid.installer.util.Util;
import jp.norvemex.mobileid.logging.Logger;

public class WallpaperChooser extends ChameleonActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	
    final Logger log = Logger.forClass(WallpaperChooser.class);

    private Gallery mGallery;
    ImageView mImageView;
    /**
     * The preview currently shown; the loader recycles it before replacing it.
     */
    Bitmap mBitmap;
    /**
     * The loader for the latest selection, or null once it has shown its image.
     */
    WallpaperLoader mLoader;

    /**
     * Blocks a second wallpaper write and is reset on each resume.
     */
    private boolean mIsWallpaperSet;

    ArrayList<Uri> mImageUris;
    ArrayList<Uri> mThumbUris;

    /**
     * An image is kept only if a same-named file exists in the thumbs subfolder, so both lists
     * stay the same length and index-aligned; with no wallpapers directory, both lists are empty.
     */
    private void findWallpapers() {
        mImageUris = new ArrayList<Uri>();
        mThumbUris = new ArrayList<Uri>();

        final File wpDir = new File(getFilesDir(), "wallpapers");
        if(wpDir.exists()) {
            File[] files = wpDir.listFiles(new WallpaperFilter(this, wpDir));
            final File thumbsDir = new File(wpDir, "thumbs");
            for(File f: files) {
                final File tf = new File(thumbsDir, f.getName());
                if(tf.exists()) {
                    mImageUris.add(Uri.parse("file://" + f.getAbsolutePath()));
                    mThumbUris.add(Uri.parse("file://" + tf.getAbsolutePath()));
                } else
                    log.warn(String.format("Not adding wallpaper '%s' -- missing thumbnail!", f.getName()));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        findWallpapers();
        // With no usable wallpapers, the activity finishes before any layout is set, so the view
        // lookups below never run.
        if (mImageUris.size() == 0) {
            Toast.makeText(this, R.string.wallpapers_unavailable, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        setContentView(R.layout.wallpaper_chooser);

        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setAdapter(new ImageAdapter(this, this));
        mGallery.setOnItemSelectedListener(this);
        // Selection callbacks are held back during a fling, so a loader starts when the gallery
        // settles rather than for every item passed.
        mGallery.setCallbackDuringFling(false);

        findViewById(R.id.set).setOnClickListener(this);

        mImageView = (ImageView) findViewById(R.id.wallpaper);
        
        Util.setActionBarTitleToDefaultTypeface(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsWallpaperSet = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task cancelled here does not get onPostExecute, so an unfinished decode is not
        // delivered into the destroyed activity.
        if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
            mLoader.cancel(true);
            mLoader = null;
        }
    }

    private void selectWallpaper(int position) {
        // The flag is set before the I/O, so a second tap during the write is ignored; it stays
        // true after a failure until the next onResume.
        if (mIsWallpaperSet)
            return;
        mIsWallpaperSet = true;

        FileInputStream in = null;
        try {
            WallpaperManager wpm = WallpaperManager.getInstance(this);
            in = new FileInputStream(mImageUris.get(position).getPath());
            // RESULT_OK and finish are reached only if setStream returns without an IOException.
            wpm.setStream(in);
            setResult(RESULT_OK);
            finish();
        } catch (IOException e) {
            log.error("Failed to set wallpaper: " + e);
        } finally {
            // The stream is closed on both success and failure, and close errors are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void onItemSelected(AdapterView parent, View v, int position, long id) {
        // Cancels any unfinished previous loader through WallpaperLoader.cancel, which marks its
        // options cancelled and cancels the task, before starting one for the new position.
        if (mLoader != null && mLoader.getStatus() != AsyncTask.Status.FINISHED) {
            mLoader.cancel();
        }
        mLoader = (WallpaperLoader) new WallpaperLoader(this).execute(position);
    }

    public void onNothingSelected(AdapterView parent) {
    }

    public void onClick(View v) {
        // Uses the gallery's current selection rather than the last loaded preview.
        selectWallpaper(mGallery.getSelectedItemPosition());
    }
}
