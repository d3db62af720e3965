/*
 * Accepts only files directly inside the given wallpapers directory whose names end in .jpg or
 * .png, ignoring letter case, so the thumbs folder itself is not listed.
 */
package jp.norvemex.mobileid.installer;

import java.io.File;
import java.io.FilenameFilter;

class WallpaperFilter implements FilenameFilter {
    final WallpaperChooser chooser;
    final File wpDir;

    WallpaperFilter(WallpaperChooser chooser, File wpDir) {
        this.chooser = chooser;
        this.wpDir = wpDir;
    }

    public boolean accept(File dir, String filename) {
        return dir.equals(wpDir) && (filename.toLowerCase().endsWith(".jpg") ||
                        filename.toLowerCase().endsWith(".png"));
    }
}
