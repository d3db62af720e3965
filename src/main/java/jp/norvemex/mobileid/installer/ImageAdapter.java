/*
 * Feeds the wallpaper gallery: each row is an ImageView showing the decoded thumbnail file at the
 * same index in the chooser's thumbnail list, so the item count follows that list's size.
 */
package jp.norvemex.mobileid.installer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

class ImageAdapter extends BaseAdapter {
    final WallpaperChooser chooser;

    private final LayoutInflater mLayoutInflater;

    ImageAdapter(WallpaperChooser chooser, WallpaperChooser context) {
        this.chooser = chooser;
        mLayoutInflater = context.getLayoutInflater();
    }

    public int getCount() {
        return chooser.mThumbUris.size();
    }

    /**
     * Position doubles as both item and id, and the chooser's URI list is only read here.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image;

        // Reuses the recycled view when the gallery offers one, and inflates a new one only when
        // none is given.
        if (convertView == null) {
            image = (ImageView) mLayoutInflater.inflate(R.layout.wallpaper_item, parent,
                    false);
        } else {
            image = (ImageView) convertView;
        }

        // Decoding runs on the UI thread for each bind; a missing or unreadable file yields null,
        // which clears the image and is logged below.
        Bitmap thumb = BitmapFactory.decodeFile(chooser.mThumbUris.get(position).getPath());
        image.setImageBitmap(thumb);

        Drawable thumbDrawable = image.getDrawable();
        // Dither is set only when both the bitmap and the resulting drawable exist.
        if (thumb != null && thumbDrawable != null) {
            thumbDrawable.setDither(true);
        } else {
            chooser.log.error(String.format("Error decoding thumbnail uri=%s for wallpaper #%d",
                    chooser.mThumbUris.get(position), position));
        }

        return image;
    }
}
